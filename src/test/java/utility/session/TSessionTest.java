package utility.session;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The browser sessions the session manager keeps in the core package's driver Aspect_Session. Needs a display.
class TSessionTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        String core = "file://" + TSessionTest.class.getResource("/packages/aspect/core/").getPath();
        if (Aspect.MainWin.Application.AppMain == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 0, core + "main.asp");
        if (Aspect.MainWin.Application.AppDrivers == null || Aspect.MainWin.Application.AppDrivers.getAppDriversObject("Aspect_Session") == null)
        {
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 5, core + "drivers.asp");
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 4, core + "struct.asp");
        }
        // the evaluator that opens the driver starts the cache, whose scheduler opens a table
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 7, core + "displays.asp");
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 13, core + "tables.asp");
        if (Aspect.MainWin.Application.AppFunction == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 12, core + "function.asp");
        Aspect.MainWin.setHomeDir(dir.getPath() + "/");
    }

    /** a session opened again from its file, as at the next start, goes on counting its accesses */
    @Test
    void aSessionReadBackFromItsFileKeepsItsAccessCount()
    {
        TSession sessions = new TSession();
        sessions.openSessionDriver();
        TSessionObj opened = sessions.addSession("hash1", "", "Browser/1.0", "127.0.0.1", "browser1");
        sessions.getSession(opened.getID());
        sessions.getSession(opened.getID());

        TSession reopened = new TSession();
        reopened.openSessionDriver();
        TSessionObj read = reopened.getSession(opened.getID());
        assertNotSame(opened, read);
        assertEquals(3, read.getAccessCount());
        assertNotNull(read.getLastAccess());
    }
}
