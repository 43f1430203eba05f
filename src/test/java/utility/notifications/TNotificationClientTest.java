package utility.notifications;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utility.TScriptSocket;
import utility.backoffice.invutil;

// The notification client's reads on its direct socket. Needs a display.
class TNotificationClientTest
{
    @BeforeAll
    static void application()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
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
}
