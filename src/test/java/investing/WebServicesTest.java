package investing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pub.exec;

import stubs.TWebServices;

import utility.TFormulaEvaluator;
import utility.netutil;
import utility.whois.TWhoIs;

// The web-service jobs (FRED, SEC EDGAR, whois, TimeWorks, the external-IP check) run through the
// program's formula functions and classes against stubs.TWebServices started here on free ports, its
// data written by the test; the core package's tokens are pointed at those ports. The media job plays
// a WAV written here (skipped when no audio line opens). Needs a display.
class WebServicesTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application() throws Exception
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        String core = "file://" + WebServicesTest.class.getResource("/packages/aspect/core/").getPath();
        if (Aspect.MainWin.Application.AppMain == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 0, core + "main.asp");
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 3, core + "tokens.asp");
        if (Aspect.MainWin.Application.AppFunction == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 12, core + "function.asp");
        Aspect.MainWin.setHomeDir(dir.getPath() + "/");
        // the certificate the program's start extracts and uses as its key and trust store
        Aspect.MainWin.Application.AspectCoreUrl = core.replace("core/", "");
        Aspect.MainWin.Application.ExecDirectory = dir.getPath() + "/";
        Aspect.MainWin.extractSSLCertificate();

        File data = new File(dir, "web");
        write(data, "fred/Prices/CPI.csv", "DATE,Consumer prices\n2024-01-01,100\n");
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
        String http = "http://127.0.0.1:" + port;
        String[] tokens = {"FredApiUrl", http + "/fred", "SecEdgarUrl", http + "/Archives/edgar/data/", "WhoIsServer", "127.0.0.1:" + (port + 2),
            "TimeWorksApiServer", "localhost:" + (port + 1), "TimeWorksAuthServer", "localhost:" + (port + 1),
            "ExternalIPCheckUrl", http + "/Aspect7/getipaddress.shtml"};
        for (int i = 0; i < tokens.length; i += 2)
            Aspect.MainWin.Application.setTokenValue(tokens[i], tokens[i + 1]);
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
    void aForm4IsReadFromEdgarIntoIssuerOwnerAndTransactionFields()
    {
        String form = String.valueOf(eval("secGetForm4Data(\"1234\",\"0001234-24-000001\")"));
        assertTrue(form.startsWith("IssuerCIK=1234&IssuerName=Acme Corp&IssuerTradingSymbol=ACME&RptOwnerCIK=5678&RptOwnerName=Doe Jane"
            + "&TransactionType=nonDerivativeTransaction"), form);
        assertTrue(form.contains("Date=2024-01-05") && form.contains("Shares=250"), form);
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
        // 2 h on the 9th and 4.5 h punched on the 10th; the 20th lies in another week
        String summary = String.valueOf(eval("timeworksTimecardSummary(\"acme\",\"" + webToken + "\",parsedate(\"01-12-2024\",\"MM-dd-yyyy\"))"));
        assertTrue(summary.contains("\"EmployeeId\":\"E1\",\"PeriodStart\":\"2024-01-08\",\"PeriodEnd\":\"2024-01-14\",\"Hours\":6.5"), summary);
    }

    @Test
    void theExternalAddressIsTheOneTheCheckServiceSees()
    {
        assertEquals("127.0.0.1", netutil.getExternalIP());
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
