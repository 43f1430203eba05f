package utility.http;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

// The request a script socket reads from its peer.
class THttpRequestTest
{
    /** a multipart form's fields are found by their names, a plain field and an uploaded file alike */
    @Test
    void aMultipartFormGivesEachFieldUnderItsName() throws Exception
    {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"field1\"\r\n\r\nhello\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.xml\"\r\nContent-Type: text/xml\r\n\r\n<a/>\r\n--XyZ--\r\n";
        String head = "POST /form HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length() + "\r\n\r\n";
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket accepted = listener.accept())
        {
            OutputStream out = client.getOutputStream();
            out.write((head + body).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            THttpRequest request = new THttpRequest(accepted);
            assertEquals("Ok", request.receive());
            assertEquals("hello", request.getArgumentValue("field1"));
            assertEquals("<a/>", request.getArgumentValue("upload"));
        }
    }
}
