package utility.notifications;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TNotification_ClientSideTest
{
    @TempDir
    File dir;

    @Test
    void aDeliveryConfirmationTakesEveryPendingCopyOfTheNotificationOffTheQueue()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        String core = "file://" + getClass().getResource("/packages/aspect/core/").getPath();
        if (Aspect.MainWin.Application.AppMain == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 0, core + "main.asp");
        if (Aspect.MainWin.Application.AppFunction == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 12, core + "function.asp");
        if (Aspect.MainWin.Application.AppDrivers == null || Aspect.MainWin.Application.AppDrivers.getAppDriversObject("GreenLight_Notification_Client") == null)
        {
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 5, core + "drivers.asp");
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 4, core + "struct.asp");
        }
        Aspect.MainWin.setHomeDir(dir.getPath() + "/");
        TNotification sent = new TNotification("resent1", "me", "friend", TNotification.NOTIFICATION_TEXT, "Text=hello", -1, "", "", new Date(), TNotification.encryptPassword(), 5);
        // sent again before its delivery was confirmed
        TNotification_ClientSide.sendNotification(sent);
        TNotification_ClientSide.sendNotification(sent);
        TNotification_ClientSide client = new TNotification_ClientSide();
        TNotification confirmed = new TNotification(sent.ID, "friend", sent.From, TNotification.NOTIFICATION_DELIVERY_CONFIRMED, "12192026 101010", -1, "", "", new Date(), "", 5);
        confirmed.IsValid = true;
        client.addNotification(confirmed);
        assertEquals(0, TNotification_ClientSide.arPendingNotifications.stream().filter(o -> ((TNotification)o).ID.equals(sent.ID)).count());
    }
}
