package drivers;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import aspect.Aspect;
import aspect.CorePackage;
import aspect.TMainWin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.sun.net.httpserver.HttpServer;

import drivers.aspect.TAspectDriver;

import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import scripts.TExecScript;

import stubs.TFileServers;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;

// The jobs that talk to outside hosts, run through the program's own driver commands, drivers and
// formula functions against servers on this machine: GreenMail (SMTP and POP3), Apache FtpServer and
// MINA sshd (FTP and SFTP on their standard ports, which needs root), S3Proxy, MariaDB (skipped when
// none answers on 127.0.0.1:3306) and a socat pseudo-terminal pair (skipped without socat). The
// accounts come from the core package's EmailAccounts and FTPAccounts drivers. Needs a display.
class OutsideHostsTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application() throws Exception
    {
        CorePackage.load(dir);
        // the account of the mail gateway script, set in one's own package as README says
        CorePackage.resource(dir, 3, "tokens.asp", "94000,,,,0,Aspect_Mail_Gateway_Account,Local,false\n");
        String table = ",0,0,,0,0,0,0,0,0,0,,";
        CorePackage.resource(dir, 5, "drivers.asp", "10,,,,0,Outbox,Test_Outbox,Test_Mail," + table + "22\n"
            + "20,,,,0,Inbox,Test_Inbox,Test_Mail," + table + "22\n"
            + "30,,,,0,Transfers,Test_Transfers,Test_Transfer," + table + "22\n"
            + "40,,,,0,MariaDB,Test_MySql,Test_Contact,(\"Name=aspect|Host=127.0.0.1|Table=contacts|User=aspect|Pass=aspect\")" + table + "30\n"
            + "50,,,,0,ODBC,Test_Odbc,Test_Contact,(\"Name=aspect|Table=contacts|User=aspect|Pass=aspect\")" + table + "29\n"
            + "60,,,,0,Serial,Test_Serial,Test_Serial," + table + "26\n"
            // DeleteMask Name="gone", PackOnClose
            + "97000,,,,0,MariaDB packed,Test_MySql_Packed,Test_Contact,(\"Name=aspect|Host=127.0.0.1|Table=contacts|User=aspect|Pass=aspect\"),0,0,,0,0,0,0,Name=\"gone\",0,0,,30,0,true\n");
        StringBuilder struct = new StringBuilder();
        int n = 0;
        for (String f : "EmailAccount,EmailAddressTo,EmailAddressFrom,EmailSubject,EmailBody,EmailAttachment".split(","))
            struct.append(n += 10).append(",,,,0,Mail,Test_Mail,").append(f).append(",false,false,11,255,,,").append(f).append("\n");
        struct.append(n += 10).append(",,,,0,Mail,Test_Mail,EmailSentDate,false,false,13,1,,,Sent\n");
        for (String f : "FileName,FtpRemoteFileName,FTPAccount".split(","))
            struct.append(n += 10).append(",,,,0,Transfer,Test_Transfer,").append(f).append(",false,false,11,255,,,").append(f).append("\n");
        // KeyField is the 68th field of a structure row
        struct.append(n += 10).append(",,,,0,Contact,Test_Contact,ID,false,false,6,1,,,ID,false,false,,1,1")
            .append(",".repeat(53)).append("true\n");
        struct.append(n += 10).append(",,,,0,Contact,Test_Contact,Name,false,false,11,40,,,Name,false,false,,1,1\n");
        struct.append(n += 10).append(",,,,0,Serial,Test_Serial,Byte,false,false,6,1,,,Byte\n");
        CorePackage.resource(dir, 4, "struct.asp", struct.toString());
    }


    private static Object eval(String formula)
    {
        return new TFormulaEvaluator(Aspect.MainWin.Application, null, null).getFormulaValue(formula);
    }

    private static File write(String name, String text) throws Exception
    {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String read(File f)
    {
        try
        {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean(), "done within 10 s");
    }

    // A new record of a driver, its fields given as name, value pairs.
    private static void record(TAspectDriver driver, String... fields)
    {
        int r = driver.F.initializeNewRecord(true);
        for (int i = 0; i < fields.length; i += 2)
            driver.F.putField(fields[i], r, fields[i + 1]);
    }

    private static GreenMail mailServer() throws Exception
    {
        write("emailaccounts.csv", "Local,127.0.0.1,me,secret,me@localhost,0,false,127.0.0.1,me,secret,false\n");
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(3025, "127.0.0.1", "smtp"), new ServerSetup(3110, "127.0.0.1", "pop3")});
        mail.start();
        mail.setUser("me@localhost", "me", "secret");
        System.setProperty("mail.smtp.port", "3025");
        System.setProperty("mail.pop3.port", "3110");
        return mail;
    }

    @Test
    void aMailSentFromATableRecordIsReceivedBackIntoATable() throws Exception
    {
        GreenMail mail = mailServer();
        try
        {
            TAspectDriver outbox = new TAspectDriver("Test_Outbox", 1, false, true, "");
            record(outbox, "EmailAccount", "Local", "EmailAddressTo", "me@localhost", "EmailSubject", "Invoice",
                "EmailBody", "Amount due: 10", "EmailAttachment", "");
            Object unsent = outbox.F.getField("EmailSentDate", 0);
            outbox.F.executeDriverCommand(null, "drarotia.common.TDraroTiaEmailSend", "Selection=All,Records=All");
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            waitFor(() -> !Objects.equals(unsent, outbox.F.getField("EmailSentDate", 0)));

            TAspectDriver inbox = new TAspectDriver("Test_Inbox", 1, false, true, "");
            inbox.F.executeDriverCommand(null, "drarotia.common.TDraroTiaEmailReceive", "AttachDir=" + dir + ",EmailAccount=Local");
            waitFor(() -> inbox.F.getRecordCount() == 1 && "Amount due: 10".equals(inbox.F.getField("EmailBody", 0)));
            assertEquals("Invoice", inbox.F.getField("EmailSubject", 0));
            assertEquals("me@localhost", inbox.F.getField("EmailAddressFrom", 0));
            // POPLeaveMail false: the message is deleted from the server
            waitFor(() -> mail.getReceivedMessages().length == 0);
        }
        finally
        {
            mail.stop();
        }
    }

    @Test
    void theSendmailFunctionSendsThroughANamedAccount() throws Exception
    {
        GreenMail mail = mailServer();
        try
        {
            assertEquals("Ok", eval("sendmail(\"Local\",\"me@localhost;bob@localhost\",\"Report\",\"Sales: 3\",\"\",\"\",\"\",true)"));
            // one copy for each address of the list
            assertEquals(2, mail.getReceivedMessages().length);
            assertEquals("Report", mail.getReceivedMessages()[0].getSubject());
        }
        finally
        {
            mail.stop();
        }
    }

    @Test
    void aFileGoesToAnFtpHostFromATableRecordAndComesBackByTheFtpTransferFunction() throws Exception
    {
        write("ftpaccounts.csv", "Local,127.0.0.1,me,secret,true,0\n");
        File home = new File(dir, "ftp");
        home.mkdirs();
        FtpServer server = TFileServers.startFtp(21, "me", "secret", home);
        try
        {
            File local = write("report.txt", "total 42");
            TAspectDriver transfers = new TAspectDriver("Test_Transfers", 1, false, true, "");
            record(transfers, "FileName", local.getPath(), "FtpRemoteFileName", "/out/report.txt", "FTPAccount", "Local");
            transfers.F.executeDriverCommand(null, "drarotia.common.TDraroTiaFtpTransfer", "Direction=Send,Selection=All,Records=All");
            File sent = new File(home, "out/report.txt");
            waitFor(() -> "total 42".equals(read(sent)));

            File back = new File(dir, "back/report.txt");
            assertEquals("ok", eval("ftpTransfer(\"Local\",\"" + back + "\",\"/out/report.txt\",\"receive\")"));
            assertEquals("total 42", read(back));
            // a name with no extension, into folders not made yet
            write("ftp/out/README", "read me");
            File readme = new File(dir, "in/new/README");
            assertEquals("ok", eval("ftpTransfer(\"Local\",\"" + readme + "\",\"/out/README\",\"receive\")"));
            assertEquals("read me", read(readme));
            // a file read by its ftp address with the account in it, through the temporary folder
            // that the program makes at its start
            new File(TMainWin.Application.getTokenValue("Temporary_Files")).mkdirs();
            assertEquals("total 42", TAsciiInput.getEntireFile("ftp://me:secret@127.0.0.1/out/report.txt"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    void theSftpFunctionsListAndFetchAFileOfAnSftpHost() throws Exception
    {
        File home = new File(dir, "sftp");
        write("sftp/data.txt", "north,12");
        SshServer server = TFileServers.startSftp(22, "me", "secret", home);
        try
        {
            String list = (String)eval("sftpListFiles(\"127.0.0.1\",\"me\",\"secret\",\"/\")");
            assertTrue(Arrays.asList(list.split(";")).contains("data.txt"), list);
            File got = new File(dir, "got.txt");
            assertEquals(Boolean.TRUE, eval("sftpDownloadFile(\"127.0.0.1\",\"me\",\"secret\",\"/\",\"data.txt\",\"" + got + "\")"));
            assertEquals("north,12", read(got));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    void anObjectInAnS3StoreIsListedAndDownloadedByTheS3Functions() throws Exception
    {
        BlobStore store = ContextBuilder.newBuilder("transient").credentials("key", "secret").build(BlobStoreContext.class).getBlobStore();
        store.createContainerInLocation(null, "reports");
        store.putBlob("reports", store.blobBuilder("2024/jan.csv").payload("a,b").build());
        S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "key", "secret").build();
        proxy.start();
        String userHome = System.getProperty("user.home");
        try
        {
            waitFor(() -> proxy.getState().equals("STARTED"));
            System.setProperty("user.home", dir.getPath());
            System.setProperty("aspect.s3.endpoint", "http://127.0.0.1:" + proxy.getPort());
            assertEquals(Boolean.TRUE, eval("awsWriteCredentials(\"key\",\"secret\")"));
            assertEquals("2024/jan.csv", eval("s3ListKeys(\"reports\",\"2024\")"));
            File target = new File(dir, "s3/jan.csv");
            assertEquals(Boolean.TRUE, eval("s3Download(\"reports\",\"2024/jan.csv\",\"" + target + "\")"));
            assertEquals("a,b", read(target));
        }
        finally
        {
            System.setProperty("user.home", userHome);
            proxy.stop();
        }
    }

    // The MySQL type (30) connects by host and name; the ODBC type (29) goes through the stand-in
    // JDBC-ODBC driver, which hands the DSN on to the database named by aspect.odbc.url.
    @ParameterizedTest
    @ValueSource(strings = {"Test_MySql", "Test_Odbc"})
    void aMariaDbTableOpensInTheSqlDriverAndAnEditedRowReachesTheDatabase(String driverID) throws Exception
    {
        assumeTrue(answers(3306), "no MariaDB on 127.0.0.1:3306");
        System.setProperty("aspect.odbc.url", "jdbc:mysql://127.0.0.1:3306/{DSN}?sessionVariables=sql_mode=ANSI_QUOTES");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/aspect", "aspect", "aspect");
             Statement s = c.createStatement())
        {
            s.execute("drop table if exists contacts");
            s.execute("create table contacts (ID int primary key, Name varchar(40))");
            s.execute("insert into contacts values (2,'Bob'),(1,'Ann')");
            TAspectDriver contacts = new TAspectDriver(driverID, 1, false, true, "");
            assertEquals(2, contacts.F.getRecordCount());
            assertEquals("Bob", contacts.F.getField("Name", 1));
            contacts.F.putField("Name", 0, "Anna");
            // an update the database refuses (a name that must be unique) reports no success
            s.execute("alter table contacts add unique (Name)");
            assertEquals(0, contacts.F.putField("Name", 1, "Anna"));
            contacts.dispose();
            ResultSet rs = s.executeQuery("select Name from contacts where ID=1");
            assertTrue(rs.next());
            assertEquals("Anna", rs.getString(1));
        }
    }

    // pub.exec.exportCamaData as an action calls it: each table of DSN RaCama (user test) through the ODBC stand-in
    @Test
    void theCamaExportWritesEachTableOfItsOdbcSourceToAFileOfTheHomeDirectory() throws Exception
    {
        assumeTrue(answers(3306), "no MariaDB on 127.0.0.1:3306");
        System.setProperty("aspect.odbc.url", "jdbc:mysql://127.0.0.1:3306/{DSN}?sessionVariables=sql_mode=ANSI_QUOTES");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/RaCama", "test", "test");
             Statement s = c.createStatement())
        {
            s.execute("drop table if exists parcels");
            s.execute("create table parcels (GeoCode varchar(18), Owner varchar(40))");
            s.execute("insert into parcels values ('04-1234','Bob|Jones')");
        }
        TMainWin.execClassMethod("pub.exec.exportCamaData()");
        assertEquals("GeoCode|Owner\r\n04-1234|BobJones\r\n", read(new File(Aspect.MainWin.Application.getHomeDir(), "MontanaMagic/cama/export/Parcels.txt")));
    }

    @Test
    void aRowMarkedDeletedInAMariaDbTableIsTheOnlyOneRemovedWhenTheTableCloses() throws Exception
    {
        assumeTrue(answers(3306), "no MariaDB on 127.0.0.1:3306");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/aspect", "aspect", "aspect");
             Statement s = c.createStatement())
        {
            s.execute("drop table if exists contacts");
            s.execute("create table contacts (ID int primary key, Name varchar(40))");
            s.execute("insert into contacts values (1,'Ann'),(2,'Bob'),(3,'Cy'),(4,'Di')");
            TAspectDriver contacts = new TAspectDriver("Test_MySql_Packed", 1, true, true, "");
            contacts.F.putField("Name", 1, "gone");
            contacts.dispose();
            ResultSet rs = s.executeQuery("select group_concat(Name order by ID) from contacts");
            assertTrue(rs.next());
            assertEquals("Ann,Cy,Di", rs.getString(1));
        }
    }

    private static boolean answers(int port)
    {
        try (Socket s = new Socket())
        {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    void theSerialPortDriverReadsTheBytesSentToItsPort() throws Exception
    {
        assumeTrue(new File("/usr/bin/socat").canExecute(), "no socat for a pseudo-terminal pair");
        File port = new File(dir, "ttyV0");
        File peer = new File(dir, "ttyV1");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        try
        {
            waitFor(() -> port.exists() && peer.exists());
            System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
            TAspectDriver serial = new TAspectDriver("Test_Serial", 0, false, true, "");
            assertNotEquals("ok", serial.F.executeDriverCommand(null, "openSerialPort", port.getPath() + "x"), "no such port");
            assertEquals("ok", serial.F.executeDriverCommand(null, "openSerialPort", port.getPath()));
            Files.write(peer.toPath(), new byte[] {0x41, (byte)0xC8});
            waitFor(() -> serial.F.getRecordCount() == 2);
            assertEquals(0x41, serial.F.getField("Byte", 0));
            assertEquals(0xC8, serial.F.getField("Byte", 1));
            serial.F.executeDriverCommand(null, "closeSerialPort", "");
            // opened again while open, and opened by another driver once this one is disposed
            assertEquals("ok", serial.F.executeDriverCommand(null, "openSerialPort", port.getPath()));
            assertEquals("ok", serial.F.executeDriverCommand(null, "openSerialPort", port.getPath()));
            serial.dispose();
            TAspectDriver next = new TAspectDriver("Test_Serial", 0, false, true, "");
            assertEquals("ok", next.F.executeDriverCommand(null, "openSerialPort", port.getPath()));
            next.dispose();
        }
        finally
        {
            socat.destroy();
        }
    }

    @Test
    void anFtpSessionOpenedWithATimeoutConnectsOnTheFtpPort() throws Exception
    {
        File home = new File(dir, "ftpsession");
        home.mkdirs();
        FtpServer server = TFileServers.startFtp(21, "me", "secret", home);
        try
        {
            // the sessions belong to one evaluator, as to a script's
            TFormulaEvaluator script = new TFormulaEvaluator(Aspect.MainWin.Application, null, null);
            assertEquals("Ok", script.getFormulaValue("ftpconnect(\"Timed\",\"127.0.0.1\",\"me\",\"secret\",true,10000)"));
            assertEquals("/", script.getFormulaValue("ftpGetWorkingDir(\"Timed\")"));
            script.getFormulaValue("ftpdisconnect(\"Timed\")");
        }
        finally
        {
            server.stop();
        }
    }

    // Integer (6) and float (8) fields of a new row take DefaultOnInsert formulas, whose values are doubles.
    @Test
    void aRowInsertedIntoASqlTableTakesItsIntegerAndFloatDefaultsFromFormulas() throws Exception
    {
        assumeTrue(answers(3306), "no MariaDB on 127.0.0.1:3306");
        CorePackage.resource(dir, 5, "drivers_priced.asp", "96000,,,,0,Prices,Test_Priced,Test_Price,(\"Name=aspect|Host=127.0.0.1|Table=priced|User=aspect|Pass=aspect\"),0,0,,0,0,0,0,0,0,0,,30\n");
        CorePackage.resource(dir, 4, "struct_priced.asp", "96000,,,,0,Price,Test_Price,ID,false,false,6,1,,,ID,false,false,,1,1,,,,,,3+4" + ",".repeat(47) + "true\n"
            + "96010,,,,0,Price,Test_Price,Price,false,false,8,1,,,Price,false,false,,1,1,,,,,,5/2\n");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/aspect", "aspect", "aspect");
             Statement s = c.createStatement())
        {
            s.execute("drop table if exists priced");
            s.execute("create table priced (ID int primary key, Price float)");
            TAspectDriver prices = new TAspectDriver("Test_Priced", 1, false, true, "");
            prices.F.initializeNewRecord(true);
            prices.dispose();
            ResultSet rs = s.executeQuery("select ID, Price from priced");
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertEquals(2.5, rs.getDouble(2));
        }
    }

    // Keys are ordered as text, so key 42 goes between 3 and 5: its defaults go to its own row.
    @Test
    void aRowInsertedBetweenTwoSqlRowsTakesItsDefaultsAndLeavesTheNextRowAlone() throws Exception
    {
        assumeTrue(answers(3306), "no MariaDB on 127.0.0.1:3306");
        CorePackage.resource(dir, 5, "drivers_between.asp", "96100,,,,0,Between,Test_Between,Test_Between,(\"Name=aspect|Host=127.0.0.1|Table=between24|User=aspect|Pass=aspect\"),0,0,,0,0,0,0,0,0,0,,30\n");
        CorePackage.resource(dir, 4, "struct_between.asp", "96100,,,,0,Between,Test_Between,ID,false,false,6,1,,,ID,false,false,,1,1,,,,,,42" + ",".repeat(47) + "true\n"
            + "96110,,,,0,Between,Test_Between,Qty,false,false,6,1,,,Qty,false,false,,1,1,,,,,,10+2\n");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/aspect", "aspect", "aspect");
             Statement s = c.createStatement())
        {
            s.execute("drop table if exists between24");
            s.execute("create table between24 (ID int primary key, Qty int)");
            s.execute("insert into between24 values (3,1),(5,2)");
            TAspectDriver rows = new TAspectDriver("Test_Between", 1, false, true, "");
            rows.AspectDriverFilter.applySortAndFilter(); // the shown rows, as in a table window
            assertEquals(2, rows.getFieldAbsolute("Qty", 1));
            assertEquals(1, rows.initializeNewRecord());
            // the row read before keeps its place in the shown rows, and row 1 is the new one
            assertEquals(Arrays.asList(12, 5), Arrays.asList(rows.getFieldAbsolute("Qty", 1), rows.getField("ID", 1)));
            rows.dispose();
            ResultSet rs = s.executeQuery("select group_concat(concat(ID,':',Qty) order by ID) from between24");
            assertTrue(rs.next());
            assertEquals("3:1,5:2,42:12", rs.getString(1));
        }
    }

    @Test
    void anFtpAndAMailTransportRunThroughTheTransportQueue() throws Exception
    {
        write("ftpaccounts.csv", "Local,127.0.0.1,me,secret,true,0\n");
        File home = new File(dir, "ftphome");
        home.mkdirs();
        File report = write("queued/report.txt", "total 7");
        // used, Enabled, ID, Description, TransportMethod, Source, Exclude, Destination, then from the 17th
        // field FTPAccount and from the 22nd EmailAccount and EmailSubject
        write("aspecttransport.csv", "true,true,TFtp,Ftp,5,\"" + report + "\",,/,,,,,,,,,Local\n"
            + "true,true,TMail,Mail,10,\"" + report + "\",,monthly-totals-for-the-accounts-department@localhost,,,,,,,,,,,,,,Local,Totals\n");
        FtpServer server = TFileServers.startFtp(21, "me", "secret", home);
        GreenMail mail = mailServer();
        try
        {
            assertEquals("ok", utility.transport.TTransport.execTransport("TFtp", ""));
            assertEquals("total 7", read(new File(home, "report.txt")));
            assertEquals("ok", utility.transport.TTransport.execTransport("TMail", ""));
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            assertEquals("Totals", mail.getReceivedMessages()[0].getSubject());
            // the queue's messages keep the whole result (over 127 characters with its markup), with no
            // line for a script that isn't there
            String queue = read(new File(dir, "aspect_transport_queue.csv"));
            assertTrue(queue.contains("Ok. Mail sent to: monthly-totals-for-the-accounts-department@localhost</td></tr>"), queue);
            assertFalse(queue.contains("Pre-script"), queue);
        }
        finally
        {
            mail.stop();
            server.stop();
        }
    }

    // An e-mail transport with no account ("0") goes to the gateway script GreenLight_sendMail_Client,
    // which sends through the account of token Aspect_Mail_Gateway_Account: the body's & comes back
    // from //ampersand//, the BodyFilename part is cut off, and the source files "a;b" are attached.
    @Test
    void aTransportMailWithNoAccountIsSentThroughTheGatewayScriptsAccount() throws Exception
    {
        File a = write("gate/a.txt", "first"), b = write("gate/b.txt", "second");
        write("aspecttransport.csv", "true,true,TGate,Gate,10,\"" + a + ";" + b + "\",,me@localhost,,,,,,,,,,,,,,0,Salt,\"Salt & pepper\"\n");
        GreenMail mail = mailServer();
        try
        {
            assertEquals("ok", utility.transport.TTransport.execTransport("TGate", ""));
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            assertEquals("Salt", mail.getReceivedMessages()[0].getSubject());
            MimeMultipart parts = (MimeMultipart)mail.getReceivedMessages()[0].getContent();
            assertEquals("Salt & pepper", parts.getBodyPart(0).getContent());
            assertEquals(3, parts.getCount());
            assertEquals("a.txt", parts.getBodyPart(1).getFileName());
            assertEquals("second", parts.getBodyPart(2).getContent());
        }
        finally
        {
            mail.stop();
        }
    }

    // A copy transport whose row is a library document (45th field) runs script Library_appendHistory after
    // each attempt, which keeps a row of {homedir}library_history.csv: time, type 10, the ID and the result.
    @Test
    void eachAttemptOfALibraryDocumentTransportIsARowOfTheLibraryHistory() throws Exception
    {
        String row = "true,true,TLib,Letter,1,\"%s\",,\"" + dir + "/copy.txt\"" + ",".repeat(37) + "true\n";
        File history = new File(dir, "library_history.csv");
        write("aspecttransport.csv", String.format(row, write("letter.txt", "Dear Ann")));
        assertEquals("ok", utility.transport.TTransport.execTransport("TLib", ""));
        waitFor(() -> Objects.toString(read(history)).contains("\n"));
        write("aspecttransport.csv", String.format(row, new File(dir, "missing.txt")));
        assertEquals("ok", utility.transport.TTransport.execTransport("TLib", ""));
        waitFor(() -> read(history).split("\n").length == 2);
        String[] rows = read(history).split("\n");
        assertTrue(rows[0].contains(",10,\"TLib\",\"Letter: Ok."), rows[0]);
        assertTrue(rows[1].contains(",10,\"TLib\",\"Letter: Source not found"), rows[1]);
    }

    // A page's method=post form runs script Aspect_Core_Http_Post with the arguments THtmlViewer gives:
    // host, path, form data, port, timeout and the https flag; the script returns the reply's body.
    @Test
    void theFormPostScriptPostsTheFormDataAndReturnsTheReplysBody() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", x -> {
            byte[] reply = (x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        try
        {
            TExecScript post = new TExecScript("Aspect_Core_Http_Post", null, null);
            post.setParameters(new String[] {"127.0.0.1", "/form", "name=Ann&city=Oslo", "" + server.getAddress().getPort(), "10000", "false"});
            post.executeScript();
            assertEquals("POST name=Ann&city=Oslo", post.getScriptResult());
        }
        finally
        {
            server.stop(0);
        }
    }

    // A GET form's script Aspect_Core_Http_Get reads the reply through THttpResponse: a line that
    // arrives in two packets is read whole, and a chunk size may carry an extension.
    @Test
    void theFormGetScriptReadsAChunkedReplySentInPieces() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            Thread reply = new Thread(() -> {
                try (Socket s = server.accept())
                {
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chun".getBytes("UTF-8"));
                    Thread.sleep(300);
                    s.getOutputStream().write("ked\r\n\r\n5;name=x\r\nHello\r\n0\r\n\r\n".getBytes("UTF-8"));
                    Thread.sleep(300);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            reply.start();
            TExecScript get = new TExecScript("Aspect_Core_Http_Get", null, null);
            get.setParameters(new String[] {"127.0.0.1", "/form", "name=Ann", "" + server.getLocalPort(), "10000", "false"});
            get.executeScript();
            assertEquals("Hello", get.getScriptResult());
            reply.join();
        }
    }

    // A copy transport whose Destination is a driver's ID copies to that driver's file, its {homedir} filled in.
    @Test
    void aCopyTransportToADriverIdWritesTheDriversFile() throws Exception
    {
        write("aspecttransport.csv", "true,true,TPrefs,Prefs,1,\"" + write("prefs.csv", "Theme,dark") + "\",,Aspect_Preferences\n");
        assertEquals("ok", utility.transport.TTransport.execTransport("TPrefs", ""));
        assertEquals("Theme,dark", read(new File(dir, "preferences.csv")));
    }

    // A POP3 server that drops the line when the first message is read: the receive command
    // connects again and reads on. The DELE commands sent at the end are kept.
    @Test
    void aMessageThatFailsIsLeftOnTheServerAndLeaveMailKeepsTheOthers() throws Exception
    {
        write("emailaccounts.csv", "Kept,,,,,0,false,127.0.0.1,me,secret,true\nCleared,,,,,0,false,127.0.0.1,me,secret,false\n");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            System.setProperty("mail.pop3.port", "" + server.getLocalPort());
            for (String account : new String[] {"Kept", "Cleared"})
            {
                StringBuilder deleted = new StringBuilder();
                Thread pop = new Thread(() -> {
                    for (int session = 0; session < 2; session++)
                        try (Socket s = server.accept())
                        {
                            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                            s.getOutputStream().write("+OK\r\n".getBytes());
                            for (String line; (line = in.readLine()) != null && !(session == 0 && line.matches("(TOP|RETR) 1.*")); )
                            {
                                if (line.startsWith("DELE"))
                                    deleted.append(line).append(';');
                                String reply = line.equals("CAPA") ? "-ERR" : line.startsWith("STAT") ? "+OK 2 100"
                                    : line.matches("(TOP|RETR) .*") ? "+OK\r\nSubject: mail\r\n\r\nbody\r\n." : "+OK";
                                s.getOutputStream().write((reply + "\r\n").getBytes());
                                if (line.equals("QUIT"))
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                });
                pop.start();
                TAspectDriver inbox = new TAspectDriver("Test_Inbox", 1, false, true, "");
                inbox.F.executeDriverCommand(null, "drarotia.common.TDraroTiaEmailReceive", "AttachDir=" + dir + ",EmailAccount=" + account);
                pop.join(20000);
                waitFor(() -> "".equals(Aspect.MainWin.Application.getTokenValue("$EmailTransferStatus")));
                assertEquals(account.equals("Kept") ? "" : "DELE 2;", deleted.toString(), account);
                inbox.dispose();
            }
        }
    }
}
