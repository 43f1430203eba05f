package drivers.external_data;

import static org.junit.jupiter.api.Assertions.*;

import aspect.CorePackage;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// External field data kept in its file through the core driver Aspect_External_Data. Needs a display.
class TExternalDataDriverTest
{
    @TempDir
    File dir;

    /** a key and data outside plain ASCII read back whole once the file is opened again */
    @Test
    void textOutsideAsciiReadsBackWhole()
    {
        CorePackage.load(dir);
        String file = new File(dir, "notes.adn").getPath();
        // with no requestor each call opens the file and closes it again
        assertTrue(TExternalData.getInstance().putField(null, file, "H1", "Note", "clé", "café 10€"));
        assertEquals("café 10€", TExternalData.getInstance().getField(null, file, "H1", "Note", "clé"));
    }
}
