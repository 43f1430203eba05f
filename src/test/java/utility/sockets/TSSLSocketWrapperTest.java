package utility.sockets;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

// The driver server and the socket driver poll available() between commands and then read a command
// with blocking reads.
class TSSLSocketWrapperTest
{
    @Test
    void aCommandThatComesAfterAnEmptyPollIsReadWhole() throws Exception
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept())
        {
            TSSLSocketWrapper socket = new TSSLSocketWrapper(Aspect.MainWin.Application, client);
            assertFalse(socket.available());
            new Thread(() -> {
                try
                {
                    Thread.sleep(200);
                    new DataOutputStream(peer.getOutputStream()).writeInt(13);
                }
                catch (Exception e) {}
            }).start();
            assertEquals(13, socket.readCommand());
            assertTrue(socket.isConnected());
        }
    }
}
