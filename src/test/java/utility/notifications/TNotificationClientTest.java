package utility.notifications;

import static org.junit.jupiter.api.Assertions.*;

import aspect.CorePackage;

import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utility.TScriptSocket;
import utility.backoffice.invutil;

// The notification client's reads on its direct socket. Needs a display.
class TNotificationClientTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application()
    {
        CorePackage.load(dir);
    }

    /** a server that closes the link between notifications or inside one: the client drops the socket to open a new one */
    @Test
    void aDirectSocketClosedByTheServerIsDisposed() throws Exception
    {
        TNotificationClient client = new TNotificationClient();
        for (int sent : new int[] {0, 10})
        {
            try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                TNotificationClient.DirectSocket = new TScriptSocket(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
                try (Socket server = listener.accept())
                {
                    DataOutputStream out = new DataOutputStream(server.getOutputStream());
                    if (sent > 0)
                    {
                        out.writeInt(100);
                        out.write(new byte[sent]);
                    }
                    out.flush();
                }
                client.getNotifications();
                assertNull(TNotificationClient.DirectSocket, sent + " of the notification's bytes sent");
            }
        }
    }

    /** the minute's memory check keeps the caches while the heap can still grow far past what it holds now */
    @Test
    void theMemoryCheckKeepsTheCachesWhileTheHeapHasRoom()
    {
        invutil.hashConvertSize.put("item|store|case|each", Double.valueOf(12));
        new TNotificationClient().checkMemory();
        assertTrue(invutil.hashConvertSize.containsKey("item|store|case|each"));
    }

    /** a notification whose attachment the server cuts short: the client drops the socket instead of waiting on it for ever */
    @Test
    void anAttachmentCutShortByTheServerDisposesTheDirectSocket() throws Exception
    {
        TNotification sent = new TNotification("N1", "sender1", "receiver1", TNotification.NOTIFICATION_TEXT, "Text=report", -1, "", "", new Date(), "", 5);
        sent.AttachedFilename = "report.txt";
        sent.OriginalFilename = "report.txt";
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            TNotificationClient.DirectSocket = new TScriptSocket(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
            try (Socket accepted = listener.accept())
            {
                TScriptSocket server = new TScriptSocket(accepted);
                Thread serving = new Thread(() -> {
                    server.writeZipString(sent.toSendString(), true);
                    server.readZipString(false);  // the client's receipt
                    server.writeInt(100, false);
                    server.writeString("0123456789", true);
                    try
                    {
                        accepted.shutdownOutput();
                    }
                    catch (Exception e)
                    {
                    }
                });
                serving.start();
                assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new TNotificationClient().getNotifications());
                assertNull(TNotificationClient.DirectSocket);
            }
        }
    }
}
