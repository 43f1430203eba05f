package controls.htmlviewer;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// THtmlInclude reads the application through the main window, so this needs a display (xvfb-run).
class THtmlContentTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void mainWindow()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
    }

    private static File write(String name, String text) throws Exception
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void pageFromAFileGetsItsIncludesAndConstantsAndLosesCharsetAndScripts() throws Exception
    {
        File part = write("part.html", "<b>included</b>");
        File page = write("page.html", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
            + "<SCRIPT type=\"text/javascript\">if (a > b) alert('x');\n</script></head><body>"
            + "<constant name:__Who__; value:\"World\">Hello __Who__, <include type:file; name:" + part.getPath() + ">"
            + " and __Who__ again</body></html>");

        THtmlContent content = new THtmlContent(page.toURI().toString());
        String processed = content.getProcessedContent();
        assertTrue(processed.contains("<body>Hello World, <b>included</b> and World again</body>"), processed);
        assertTrue(processed.contains("<script") || processed.contains("<SCRIPT"));

        content.removeCharset();
        assertEquals("<html><head></head><body>Hello World, <b>included</b> and World again</body></html>",
                     content.removeScripts());
    }

    @Test
    void constantsWaitForALaterPassWhenNotResolved()
    {
        String page = "<constant name:__N__; value:\"1\">n=__N__";
        assertEquals(page, new THtmlContent(page, false).getProcessedContent("IsMobileDoc=false", false));
        assertEquals("n=1", new THtmlContent(page, false).getProcessedContent("", true));
    }

    @Test
    void aQuotedAngleBracketDoesNotEndTheTag()
    {
        String page = "<constant name:__Rule__; value:\"a>b\">[__Rule__]";
        assertEquals("[a>b]", new THtmlContent(page).getProcessedContent());
    }

    @Test
    void textThatIsNoLocationIsTheContentItself()
    {
        assertEquals("plain words", new THtmlContent("plain words").getProcessedContent());
        assertEquals("", new THtmlContent(new File(dir, "missing.html").toURI().toString()).getProcessedContent());
    }
}
