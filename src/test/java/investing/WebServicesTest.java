package investing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import aspect.Aspect;
import aspect.CorePackage;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TPackage;
import drivers.network.TNetworkMonitorWebAddressWrapper;
import drivers.network.TNetworkMonitorWebAddressWriter;

import pub.exec;

import selvelia.table.TScrollTablePanel;

import stubs.TWebServices;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.netutil;
import utility.transport.TTransport;
import utility.whois.TWhoIs;

// The web-service jobs (FRED, Alpha Vantage, SEC EDGAR, whois, TimeWorks, the external-IP check, the
// package server, a map task's page) run through the program's formula functions and classes against
// stubs.TWebServices started here on free ports, its data written by the test; the core package's
// tokens are pointed at those ports. The media job plays a WAV written here (skipped when no audio
// line opens). Needs a display.
class WebServicesTest
{
    @TempDir
    static File dir;
    static File data;
    static String http;

    @BeforeAll
    static void application() throws Exception
    {
        CorePackage.load(dir);
        String core = "file://" + WebServicesTest.class.getResource("/packages/aspect/core/").getPath();
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 3, core + "tokens.asp");
        // the certificate the program's start extracts and uses as its key and trust store
        Aspect.MainWin.Application.AspectCoreUrl = core.replace("core/", "");
        Aspect.MainWin.Application.ExecDirectory = dir.getPath() + "/";
        Aspect.MainWin.extractSSLCertificate();

        data = new File(dir, "web");
        write(data, "fred/Prices/CPI.csv", "DATE,Consumer prices\n2024-01-01,100\n2024-02-01,101.5\n2024-03-01,102\n");
        write(data, "fred/Prices/PPI.csv", "DATE,Producer prices\n2024-01-01,90\n");
        write(data, "fred/Prices/Energy/OIL.csv", "DATE,Oil\n2024-01-01,70\n");
        write(data, "fred/Rates/FF.csv", "DATE,Funds rate\n2024-01-01,5\n");
        write(data, "edgar/1234/0001234-24-000001.txt", "<ownershipDocument><issuer><issuerCik>1234</issuerCik>"
            + "<issuerName>Acme Corp</issuerName><issuerTradingSymbol>ACME</issuerTradingSymbol></issuer><reportingOwner>"
            + "<rptOwnerCik>5678</rptOwnerCik><rptOwnerName>Doe Jane</rptOwnerName></reportingOwner><nonDerivativeTable>"
            + "<nonDerivativeTransaction><transactionDate><value>2024-01-05</value></transactionDate>"
            + "<transactionShares><value>250</value></transactionShares></nonDerivativeTransaction>"
            + "</nonDerivativeTable></ownershipDocument>\n");
        write(data, "whois.txt", "198.51.100.0|198.51.100.255|Example Net|EXNET|US\n");
        write(data, "timeworks/clients.txt", "acme\ts3cret\n");
        write(data, "timeworks/acme/employees.csv", "EmployeeCode,Name\nE1,Ann\n");
        write(data, "timeworks/acme/punches.csv", "E1,2024-01-09,08:00,in\nE1,2024-01-09,10:00,out\nE1,2024-01-20,08:00,in\n");

        int port = freePorts();
        Thread server = new Thread(() -> {
            try
            {
                TWebServices.main(new String[] {Integer.toString(port), data.getPath()});
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        http = "http://127.0.0.1:" + port;
        String[] tokens = {"FredApiUrl", http + "/fred", "SecEdgarUrl", http + "/Archives/edgar/data/", "WhoIsServer", "127.0.0.1:" + (port + 2),
            "TimeWorksApiServer", "localhost:" + (port + 1), "TimeWorksAuthServer", "localhost:" + (port + 1),
            "ExternalIPCheckUrl", http + "/Aspect7/getipaddress.shtml", "AlphaVantageApiUrl", http + "/alphavantage/query", "AspectServerIP1a", "127.0.0.1:" + port, "GoogleMapUrl", http + "/map?q="};
        for (int i = 0; i < tokens.length; i += 2)
            Aspect.MainWin.Application.setTokenValue(tokens[i], tokens[i + 1]);
        // a table of places for the map task; the FRED and Alpha Vantage series lists
        String table = ",0,0,,0,0,0,0,0,0,0,,";
        CorePackage.resource(dir, 5, "drivers.asp", "10,,,,0,Places,Test_Places,Test_Place,{homedir}places.csv" + table + "4\n");
        CorePackage.resource(dir, 4, "struct.asp", "10,,,,0,Place,Test_Place,MapServerURL,false,false,11,255,,,Address\n");
        CorePackage.resource(dir, 6, "collctn.asp", "10,,,,0,Alpha Vantage series,Investing_Alpha_Vantage_Time_Series_Observation_ID,0,,,0,0,0,\"ACME,Acme Corp\"\n"
            + "20,,,,0,FRED series,Investing_Fred_Time_Series_Observation_ID_No_Sort,0,,,0,0,0,\"CPI,Consumer prices,GCPI,Goods prices\"\n");
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 6, core + "collctn.asp");
        waitFor(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port + 2))
            {
                return true;
            }
            catch (Exception e)
            {
                return false;
            }
        });
    }

    // a port whose next two are free too (HTTP, HTTPS, whois)
    private static int freePorts() throws Exception
    {
        while (true)
            try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1);
                 ServerSocket c = new ServerSocket(a.getLocalPort() + 2))
            {
                return a.getLocalPort();
            }
            catch (java.io.IOException e)
            {
                // taken: try another
            }
    }

    private static void write(File base, String name, String text) throws Exception
    {
        File f = new File(base, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static Object eval(String formula)
    {
        return new TFormulaEvaluator(Aspect.MainWin.Application, null, null).getFormulaValue(formula);
    }

    private static HashSet<String> items(Object joined)
    {
        return new HashSet<String>(Arrays.asList(String.valueOf(joined).split("\\|")));
    }

    private static void waitFor(BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean(), "done within 10 s");
    }

    @Test
    void fredCategoriesAndTheSeriesOfACategoryComeFromTheService()
    {
        assertEquals(new HashSet<String>(Arrays.asList("Prices=Prices", "Rates=Rates", "Prices/Energy=Energy")),
            items(eval("getFredCategories(\"0\",true)")));
        assertEquals(new HashSet<String>(Arrays.asList("Consumer prices", "Producer prices")), items(eval("getFredSeriesInCategory(\"Prices\")")));
    }

    @Test
    void aForm4IsReadFromEdgarIntoIssuerOwnerAndTransactionFields() throws Exception
    {
        String form = String.valueOf(eval("secGetForm4Data(\"1234\",\"0001234-24-000001\")"));
        assertTrue(form.startsWith("IssuerCIK=1234&IssuerName=Acme Corp&IssuerTradingSymbol=ACME&RptOwnerCIK=5678&RptOwnerName=Doe Jane"
            + "&TransactionType=nonDerivativeTransaction"), form);
        assertTrue(form.contains("Date=2024-01-05") && form.contains("Shares=250"), form);
        // a filing cut off inside a comment is read up to the comment
        String filed = new String(Files.readAllBytes(new File(data, "edgar/1234/0001234-24-000001.txt").toPath()));
        write(data, "edgar/1234/0001234-24-000003.txt", filed + "<!-- remar");
        assertEquals(form, eval("secGetForm4Data(\"1234\",\"0001234-24-000003\")"));
    }

    @Test
    void whoisNamesTheOrganisationWhoseRangeHoldsTheAddress()
    {
        Properties p = TWhoIs.getWhoIs("198.51.100.7");
        assertEquals("Example Net", p.getProperty("WHOISORGNAME").trim());
        assertEquals("US", p.getProperty("WHOISCOUNTRY").trim());
    }

    @Test
    void aTimeWorksPunchCountsInTheTimecardSummaryOfItsWeek()
    {
        String webToken = String.valueOf(eval("createJWT(\"client=acme&key=s3cret\")"));
        assertTrue(webToken.matches("[0-9a-f]{32}"), webToken);
        assertEquals("ok", eval("timeworksAddPunch(\"acme\",\"" + webToken + "\",\"E1\",\"Bar\",parsedate(\"01-10-2024 09:00\",\"MM-dd-yyyy HH:mm\"),"
            + "parsedate(\"01-10-2024 13:30\",\"MM-dd-yyyy HH:mm\"))"));
        // a punch with a token the service refuses is not recorded, and says so
        assertEquals("Error: 401", eval("timeworksAddPunch(\"acme\",\"expired\",\"E1\",\"Bar\",parsedate(\"01-11-2024 09:00\",\"MM-dd-yyyy HH:mm\"),"
            + "parsedate(\"01-11-2024 10:00\",\"MM-dd-yyyy HH:mm\"))"));
        // 2 h on the 9th and 4.5 h punched on the 10th; the 20th lies in another week
        String summary = String.valueOf(eval("timeworksTimecardSummary(\"acme\",\"" + webToken + "\",parsedate(\"01-12-2024\",\"MM-dd-yyyy\"))"));
        assertTrue(summary.contains("\"EmployeeId\":\"E1\",\"PeriodStart\":\"2024-01-08\",\"PeriodEnd\":\"2024-01-14\",\"Hours\":6.5"), summary);
        // the generic call sends the web token to the endpoint it is given
        assertEquals("[{\"EmployeeCode\":\"E1\",\"Name\":\"Ann\"}]", eval("timeworksAPI(\"acme\",\"" + webToken + "\",\"/api/acme/employees\",\"get\")"));
    }

    @Test
    void anHttpGetFollowsARedirectWithTheHostOfTheNewLocation() throws Exception
    {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        server.createContext("/", e -> {
            byte[] host = String.valueOf(e.getRequestHeaders().getFirst("Host")).getBytes("UTF-8");
            if (e.getRequestURI().getPath().equals("/old"))
                e.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/new");
            e.sendResponseHeaders(e.getRequestURI().getPath().equals("/old") ? 302 : 200, host.length);
            e.getResponseBody().write(host);
            e.close();
        });
        server.start();
        try
        {
            assertEquals("127.0.0.1", eval("httpGet(\"127.0.0.1:" + port + "\",\"/old\")"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void aPageIsReadOverHttpThroughTheCoreGetScript()
    {
        assertEquals("127.0.0.1", TAsciiInput.getContentUsingHttp(http + "/myip").trim());
        // over TLS only by the host name that the server's certificate names (localhost)
        String https = "https://" + Aspect.MainWin.Application.getTokenValue("TimeWorksApiServer") + "/api/acme/employees";
        assertTrue(TAsciiInput.getContentUsingHttp(https).contains("Authorization has been denied"));
        assertFalse(TAsciiInput.getContentUsingHttp(https.replace("localhost", "127.0.0.1")).contains("Authorization"));
    }

    @Test
    void aFileSentToTheAspectServerIsFetchedBackAndPostedToALibraryByTransports() throws Exception
    {
        write(dir, "outbox/report.txt", "Totals: 42\n");
        // used, Enabled, ID, Description, TransportMethod, Source, Exclude, Destination, then the 47th field Aspect_Server
        String server = ",".repeat(39) + "\"" + http.substring(7) + "\"\n";
        write(dir, "aspecttransport.csv", "true,true,TSend,Send,13,\"{homedir}outbox/report.txt\",,inbox" + server
            + "true,true,TFetch,Fetch,14,\"" + http + "/aspectserver/inbox/report.txt\",,\"{homedir}back/report.txt\"" + server
            + "true,true,TLibrary,Library,15,\"{homedir}outbox/report.txt\",,LIB1" + server);
        for (String id : new String[] {"TSend", "TFetch", "TLibrary"})
            assertEquals("ok", TTransport.execTransport(id, ""));
        assertEquals("Totals: 42\n", new String(Files.readAllBytes(new File(data, "aspectserver/inbox/report.txt").toPath())));
        assertEquals("Totals: 42\n", new String(Files.readAllBytes(new File(dir, "back/report.txt").toPath())));
        assertEquals("Totals: 42\n", new String(Files.readAllBytes(new File(data, "aspectserver/library/LIB1/report.txt").toPath())));
        // each transport's queue row holds its success (Result 1) and the script's result
        TAspectDriver queue = new TAspectDriver("Aspect_Transport_Queue", 1, false, false, "");
        for (int r = 0; r < 3; r++)
            assertEquals(1, queue.getField("Result", r), String.valueOf(queue.getField("Message", r)));
        queue.dispose();
    }

    @Test
    void theExternalAddressIsTheOneTheCheckServiceSeesAgainRightAfterAFailedCheck() throws Exception
    {
        String url = Aspect.MainWin.Application.getTokenValue("ExternalIPCheckUrl"), server = Aspect.MainWin.Application.getTokenValue("AspectServerIP1");
        netutil.ExternalIPAddress = null;
        Aspect.MainWin.Application.setTokenValue("ExternalIPCheckUrl", "http://127.0.0.1:1/");
        Aspect.MainWin.Application.setTokenValue("AspectServerIP1", "127.0.0.1:1");
        assertEquals("", netutil.getExternalIP());
        Aspect.MainWin.Application.setTokenValue("ExternalIPCheckUrl", url);
        Aspect.MainWin.Application.setTokenValue("AspectServerIP1", server);
        java.lang.reflect.Field last = netutil.class.getDeclaredField("dtLastExternalIPCheck");
        last.setAccessible(true);
        last.set(null, new java.util.Date(0)); // the failed check lies more than 30 s back
        assertEquals("127.0.0.1", netutil.getExternalIP());
        assertEquals("127.0.0.1", netutil.getExternalIP());
        // a check page that holds no address is passed over for the server's answer
        netutil.ExternalIPAddress = null;
        Aspect.MainWin.Application.setTokenValue("ExternalIPCheckUrl", http + "/Archives/edgar/data/1234/0001234-24-000001.txt");
        Aspect.MainWin.Application.setTokenValue("AspectServerIP1", http.substring(7));
        assertEquals("127.0.0.1", netutil.getExternalIP());
        Aspect.MainWin.Application.setTokenValue("ExternalIPCheckUrl", url);
        Aspect.MainWin.Application.setTokenValue("AspectServerIP1", server);
    }

    @Test
    void anEdgarFilingMissingAtFirstIsReadOnceItIsFiled() throws Exception
    {
        String form = "secGetTextForm(\"1234\",\"0001234-24-000002\")", report = "secGetReport(\"1234\",\"0001234-24-000002\",2)";
        assertTrue(String.valueOf(eval(form)).startsWith("Error"));
        assertEquals("", eval("secGetForm4Data(\"1234\",\"0001234-24-000002\")"));
        assertEquals("", eval(report));
        write(data, "edgar/1234/0001234-24-000002.txt", "<SEC-DOCUMENT>filed</SEC-DOCUMENT>\n");
        write(data, "edgar/1234/000123424000002/R2.htm", "<html>R2</html>\n");
        assertEquals("<SEC-DOCUMENT>filed</SEC-DOCUMENT>\n", new String(Files.readAllBytes(new File((String) eval(form)).toPath())));
        assertEquals("<html>R2</html>\n", new String(Files.readAllBytes(new File((String) eval(report)).toPath())));
    }

    @Test
    void aVisitedSiteIsWrittenWithTheOrganisationWhoseRangeHoldsItsAddress() throws Exception
    {
        TNetworkMonitorWebAddressWriter writer = new TNetworkMonitorWebAddressWriter();
        writer.updateList(new TNetworkMonitorWebAddressWrapper("198.51.100.9", 2000, new java.util.Date(), true), 0);
        writer.start();
        waitFor(() -> writer.updateList(null, 2) == null);
        writer.dispose();
        String sites = new String(Files.readAllBytes(new File(dir, "netmonitor_websites.csv").toPath()));
        assertTrue(sites.startsWith("\"198.51.100.9\"") && sites.contains(",\"Example Net\",\"EXNET\",\"198.51.100.0 - 198.51.100.255\",\"US\""), sites);
    }

    @Test
    void aPackageMissingHereIsFetchedFromThePackageServerVerifiedAndLoaded() throws Exception
    {
        new File(data, "packages").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "packages/demo_pkg.zip"))))
        {
            zip.putNextEntry(new ZipEntry("tokens.asp"));
            zip.write("10,,,,0,Demo_Package_Token,from the server,false\r\n".getBytes("UTF-8"));
        }
        String zip = dir.getPath() + "/packages/demo_pkg.zip";
        write(dir, "packages.csv", "\"demo_pkg\",\"Demo\",true,false,1,\"" + zip + "\",true,\"" + http + "/Aspect7/packages/demo_pkg.zip\",\"\",\"\"\r\n");
        Aspect.MainWin.loadOtherPackages(false);
        assertTrue(TPackage.verifyPackage(zip));
        assertEquals("from the server", Aspect.MainWin.Application.getTokenValue("Demo_Package_Token"));
        // the server's .mod answer (modified|size) now matches the local copy
        TAspectDriver list = new TAspectDriver("PackageWrapper", 0, false, true, "");
        assertEquals(2, new TPackage(list, 0).updatePackage(new StringBuilder(), false));
    }

    @Test
    void theMapTaskOpensTheMapPageOfTheSelectedRecordsAddress() throws Exception
    {
        write(data, "maps/places.txt", "Helena Montana|46.5891|-112.0391|State capital\nBillings Montana|45.78|-108.5|Largest city\n");
        write(dir, "places.csv", "\"Helena  Montana|USA\"\r\n");
        TAspectDriver places = new TAspectDriver(Aspect.MainWin.Application, Aspect.MainWin.Application.AppDrivers.getAppDriversObject("Test_Places"), 1, true, "");
        TScrollTablePanel panel = new TScrollTablePanel(Aspect.MainWin, null, Aspect.MainWin.Application, places.AppDriverObj, places);
        panel.Table.setRowSelectionInterval(0, 0);
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            places.F.executeDriverCommand(panel.Table, "drarotia.common.TDraroTiaGoogleMap", "");
            waitFor(() -> out.toString().contains("Launching http"));
        }
        finally
        {
            System.setOut(console);
        }
        // pub.exec.launchViewer names the URL it hands to rundll32
        String url = out.toString().replaceAll("(?s).*Launching (http\\S*).*", "$1");
        assertEquals(http + "/map?q=Helena%20Montana%2cUSA", url);
        String page = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
        assertTrue(page.contains("<td>46.5891</td>") && page.contains("1 place(s) found"), page);
    }

    @Test
    void anAlphaVantageSeriesIsFetchedAndItsDatesAndNextExDividendAreRead() throws Exception
    {
        write(data, "alphavantage/ACME.csv", "timestamp,open,high,low,close,adjusted_close,volume,dividend_amount,split_coefficient\n"
            + "2024-03-28,10,11,9,10.5,10.5,1000,0.0000,1.0\n2024-04-01,10,11,9,10.6,10.6,1200,0.2500,1.0\n"
            + "2024-07-01,11,12,10,11.5,11.5,900,0.2500,1.0\n2024-07-03,11,12,10,11.8,11.8,800,0.0000,1.0\n");
        // fetched by the series' refresh driver; the service answers newest first
        assertEquals("ok", eval("updateSeriesDriver(\"ACME\")"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.parse("2024-07-03"), eval("getLastDateInSeries(\"ACME\",false)"));
        assertEquals(day.parse("2024-03-28"), eval("getFirstDateInSeries(\"ACME\",false)"));
        // the next ex-dividend date lies as far after the newest dividend as that one after the one before
        assertEquals(day.parse("2024-09-30"), eval("getExDividendDate(\"ACME\",false)"));
        // a newer row in the series file: each lookup sees it, whichever of them read the file first
        File local = new File(investing.DataSeries.DataSeriesInfo.getAlphaVantageFilename("ACME"));
        String rows = new String(Files.readAllBytes(local.toPath()), "UTF-8");
        int header = rows.indexOf('\n') + 1;
        Files.write(local.toPath(), (rows.substring(0, header) + "2024-10-01,12,13,11,12.5,12.5,700,0.2500,1.0\n" + rows.substring(header)).getBytes("UTF-8"));
        assertEquals(day.parse("2024-03-28"), eval("getFirstDateInSeries(\"ACME\",false)"));
        assertEquals(day.parse("2024-10-01"), eval("getLastDateInSeries(\"ACME\",false)"));
        assertEquals(day.parse("2025-01-01"), eval("getExDividendDate(\"ACME\",false)"));
    }

    @Test
    void aFredSeriesIsFetchedByItsRefreshDriverOnceADayAndReadWithEveryDayAdded() throws Exception
    {
        assertEquals("ok", eval("updateDependentDriver(\"Investing_Fred_Time_Series\",\"SeriesID=CPI\",false)"));
        assertEquals("Ok: Driver is already up to date", eval("updateDependentDriver(\"Investing_Fred_Time_Series\",\"SeriesID=CPI\",false)"));
        // a day between two observations takes the earlier one's value; the mean skips the added days
        assertEquals(101.5, ((Number) eval("getSeriesValue(\"CPI\",parsedate(\"02-15-2024\",\"MM-dd-yyyy\"))")).doubleValue(), 1e-9);
        assertEquals(101.1667, ((Number) eval("getSeriesMean(\"CPI\",parsedate(\"01-01-2024\",\"MM-dd-yyyy\"),parsedate(\"03-01-2024\",\"MM-dd-yyyy\"))")).doubleValue(), 1e-4);
    }

    @Test
    void daysAfterTheLastDateOfASeriesCountNeitherWhenFirstReadNorWhenCached() throws Exception
    {
        write(data, "fred/Prices/Energy/GCPI.csv", "DATE,Goods prices\n2024-01-01,100\n2024-02-01,104\n2024-03-01,106\n");
        assertEquals("ok", eval("updateDependentDriver(\"Investing_Fred_Time_Series\",\"SeriesID=GCPI\",false)"));
        // the series file has every day up to today; the range ends 60 days later
        String end = new SimpleDateFormat("MM-dd-yyyy").format(new java.util.Date(System.currentTimeMillis() + 60 * 86400000L));
        String mean = "getSeriesMean(\"GCPI\",parsedate(\"01-01-2024\",\"MM-dd-yyyy\"),parsedate(\"" + end + "\",\"MM-dd-yyyy\"))";
        assertEquals(103.3333, ((Number) eval(mean)).doubleValue(), 1e-4);
        assertEquals(103.3333, ((Number) eval(mean)).doubleValue(), 1e-4);
    }

    @Test
    void aWavFilePlaysInAMediaWindowThatClosesAtItsEnd() throws Exception
    {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format))
        {
            line.open(format);
        }
        catch (Exception e)
        {
            assumeTrue(false, "no audio line opens (ALSA without a device wants ~/.asoundrc: pcm.!default { type null })");
        }
        // a PCM WAV file of 0.4 s of a 440 Hz sine
        byte[] pcm = new byte[6400];
        for (int i = 0; i < pcm.length / 2; i++)
        {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File wav = new File(dir, "tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);

        exec.playMedia(wav.getPath());
        // the window shows when the player is realized and closes at the end of the media
        waitFor(() -> shown(wav.getPath()));
        waitFor(() -> !shown(wav.getPath()));
    }

    private static boolean shown(String title)
    {
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals(title) && f.isVisible())
                return true;
        return false;
    }
}
