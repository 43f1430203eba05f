package utility.notifications;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.CorePackage;
import aspect.TMainWin;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TNotificationTest
{
    @BeforeAll
    static void application()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
    }

    static TNotification received(int type, String data, String password)
    {
        return new TNotification("n1", "sender", "me", type, data, -1, "", "", new Date(), TNotification.encryptPassword(password), 5);
    }

    @Test
    void aTaskOrAContainerItemAskedForWithAnotherSitesPasswordIsRefused()
    {
        assertNotEquals(TNotification.encryptPassword(), TNotification.encryptPassword("other site"));
        assertFalse(received(TNotification.NOTIFICATION_EXECTASK, "TaskName=Nightly", "other site").processNotificationExecTask());
        assertFalse(received(TNotification.NOTIFICATION_PROCESSITEM, "content=Sales today", "other site").processNotificationProcessItem());
    }

    @Test
    void aDamagedFileTransferIsAnsweredWithAnErrorAndLeavesNoDecryptedCopy(@TempDir File dir) throws Exception
    {
        CorePackage.load(dir);
        // what came is no zip, or is gone before it is read
        File attached = new File(dir, "transfer.$$$");
        Files.write(attached.toPath(), "cut short".getBytes());
        for (File f : new File[] { attached, new File(dir, "gone.$$$") })
        {
            TNotification n = received(TNotification.NOTIFICATION_RECEIVEDFILES, "Files=1&Manifest=report.txt|" + dir + "/report.txt|0", "");
            n.AttachedFilename = f.getPath();
            assertFalse(n.processNotificationReceivedFiles());
        }
        assertArrayEquals(new String[0], new File(Aspect.MainWin.Application.getTemporaryFiles()).list((d, name) -> name.startsWith("synch_")));
    }

    @Test
    void receivedFilesAreWrittenInsideTheLocalFilespecsFolderOnly(@TempDir File dir) throws Exception
    {
        CorePackage.load(dir);
        File attached = new File(dir, "transfer.$$$");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(attached)))
        {
            for (String name : new String[] { "a.txt", "b.txt" })
            {
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        new File(dir, "in").mkdirs();
        new File(dir, "out").mkdirs();
        TNotification n = received(TNotification.NOTIFICATION_RECEIVEDFILES, "Files=2&LocalFilespec=" + dir + "/in/*.txt&Manifest=a.txt|" + dir + "/in/a.txt|0\nb.txt|" + dir + "/out/b.txt|0", "");
        n.AttachedFilename = attached.getPath();
        assertTrue(n.processNotificationReceivedFiles());
        assertEquals("a.txt", new String(Files.readAllBytes(new File(dir, "in/a.txt").toPath())));
        assertFalse(new File(dir, "out/b.txt").exists());
    }
}
