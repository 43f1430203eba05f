package utility.notifications;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
}
