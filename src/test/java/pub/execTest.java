package pub;

import static org.junit.jupiter.api.Assertions.*;

import aspect.CorePackage;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import resources.TAppDriversObject;

// pub.exec's methods as an action of type 2 calls them, through TMainWin.execClassMethod. Needs a display.
class execTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application()
    {
        CorePackage.load(dir);
    }

    // forRecords runs the method once a record, then lets go of the file it opened
    @Test
    void forRecordsRunsTheMethodForEachRecordAndClosesTheFile() throws Exception
    {
        File file = new File(dir, "prefs.bin");
        TAppDriversObject ob = new TAppDriversObject("(\"" + file + "\")", "LocalPrefs");
        ob.FileType = 1;
        TAspectDriver prefs = new TAspectDriver(TMainWin.Application, ob, 1, false, "");
        prefs.putFieldAbsolute("HomeDirectory", prefs.initializeNewRecord(), "/one/");
        prefs.dispose();
        TMainWin.execClassMethod("pub.exec.forRecords(\"(\" + quote(\"" + file + "\") + \")\",\"LocalPrefs\",1,\"pub.exec.setTokenValue(\" + quote(\"Exec_Home\"),quote(\"[HomeDirectory]\") + \")\")");
        assertEquals("/one/", TMainWin.Application.getTokenValue("Exec_Home"));
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
        {
            assertFalse(fds.anyMatch(fd -> { try { return Files.readSymbolicLink(fd).equals(file.toPath()); } catch (Exception e) { return false; } }));
        }
    }

    // each calendar day runs once, also over the night the clocks go back an hour
    @Test
    void forDatesRunsTheMethodOnceForEachDay()
    {
        TimeZone zone = TimeZone.getDefault();
        PrintStream out = System.out;
        ByteArrayOutputStream echoed = new ByteArrayOutputStream();
        try
        {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            System.setOut(new PrintStream(echoed, true));
            TMainWin.execClassMethod("pub.exec.forDates(\"10-31-2020\",\"11-02-2020\",\"MM-dd\",\"pub.exec.echo(\" + quote(\"[$Date];\") + \")\")");
        }
        finally
        {
            System.setOut(out);
            TimeZone.setDefault(zone);
        }
        assertEquals("10-31;11-01;11-02;", echoed.toString());
    }
}
