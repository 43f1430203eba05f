package utility.session;

import static org.junit.jupiter.api.Assertions.*;

import aspect.CorePackage;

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
        CorePackage.load(dir);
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
