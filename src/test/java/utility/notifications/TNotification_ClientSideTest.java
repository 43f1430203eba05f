package utility.notifications;

import static org.junit.jupiter.api.Assertions.*;

import aspect.CorePackage;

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
        CorePackage.load(dir);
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
