package controls.htmlviewer;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.CorePackage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs a display (xvfb-run).
class THtmlViewerTest
{
    @TempDir
    static File dir;

    private static final String PAGE = "<html><body><a href=\"http://script.Aspect_Core_Hello\">hello</a></body></html>";

    private static String clickScriptLink(THtmlViewer viewer) throws Exception
    {
        Aspect.MainWin.Application.setTokenValue("Aspect_Core_Status", "none");
        viewer.processHyperlink(new HyperlinkEvent(viewer, HyperlinkEvent.EventType.ACTIVATED, new URL("http://script.Aspect_Core_Hello")));
        for (int i = 0; i < 30 && Aspect.MainWin.Application.getTokenValue("Aspect_Core_Status").equals("none"); i++)
            Thread.sleep(100);
        return Aspect.MainWin.Application.getTokenValue("Aspect_Core_Status");
    }

    // A script link runs the script in the program's own page, not in a page fetched from a web server.
    @Test
    void scriptLinksRunInLocalPagesOnly() throws Exception
    {
        CorePackage.load(dir);
        THtmlViewer viewer = new THtmlViewer(new THtmlEditorPane("text/html", ""));

        viewer.setText(PAGE, false, true);
        assertEquals("Set by a script", clickScriptLink(viewer));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> { e.sendResponseHeaders(200, PAGE.length()); e.getResponseBody().write(PAGE.getBytes()); e.close(); });
        server.start();
        try
        {
            viewer.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html", true, true);
            assertEquals("none", clickScriptLink(viewer));
        }
        finally
        {
            server.stop(0);
        }
    }
}
