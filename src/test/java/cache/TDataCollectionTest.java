package cache;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.CorePackage;

import drivers.aspect.TAspectDriver;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// A collection received from the cache written into a driver, a write through a cache driver, and
// the cache's content files. Needs a display.
class TDataCollectionTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application() throws Exception
    {
        CorePackage.load(dir);
        CorePackage.resource(dir, 5, "drivers.asp", "10,,,,0,Names,Test_Names,Test_Names,{homedir}names.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false\n"
            + "20,,,,0,Cached names,Test_Cached,Test_Names,{homedir}cached.dta,0,0,,0,0,0,0,0,0,0,,33,0,false,,,,0,,0,0,0,0,0,false,,false\n");
        CorePackage.resource(dir, 4, "struct.asp", "10,,,,0,Names,Test_Names,Name,false,false,11,20,,,Name,false,false,,1,1\n"
            + "20,,,,0,Names,Test_Names,Qty,false,false,6,1,,,Qty,false,false,,1,1\n");
        CorePackage.resource(dir, 10, "scripts.asp", "10,,,,0,Other,Other,return(0)\n");
    }


    private static int write(TAspectDriver driver, String key, int qty)
    {
        String data = "1.0\n~~\nName\nName^Qty\n" + key + "^0=" + key + "^1=" + qty + "\n";
        return new TDataCollection(driver.getDriverStruct(), data).writeToDriver(driver, false);
    }

    /** a key that holds a quote finds its record again */
    @Test
    void aReceivedRecordUpdatesTheRecordOfItsKey()
    {
        TAspectDriver driver = new TAspectDriver("Test_Names", 1, false, false, "");
        assertTrue(driver.isValid());
        assertEquals(0, write(driver, "Pipe 6~~qu=15cm", 1));
        assertEquals(0, write(driver, "Pipe 6~~qu=15cm", 2));
        assertEquals(1, driver.getRecordCount());
        assertEquals("Pipe 6\"=15cm", driver.getFieldAbsolute("Name", 0));
        assertEquals(2, driver.getFieldAbsolute("Qty", 0));
        driver.dispose();
    }

    /** a field written through a cache driver, whose data goes to another machine's cache, reports success */
    @Test
    void aFieldWrittenThroughTheCacheDriverReportsSuccess()
    {
        TAspectDriver driver = new TAspectDriver("Test_Cached", 1, false, false, "HashID=Elsewhere");
        assertTrue(driver.isValid());
        int r = driver.initializeNewRecord();
        assertEquals(1, driver.putFieldAbsolute("Name", r, "Jo"));
        driver.dispose();
    }

    /** content stored without compression, as on a server, reads back as it was written */
    @Test
    void contentStoredUncompressedReadsBackAsWritten()
    {
        TCacheObj.DebugCache = true;
        try
        {
            TCacheObj content = new TCacheObj(TCacheObj.TypeWidget, "Here", "Widget=Prices", 0);
            assertTrue(content.setContent("Price: 5 \u20ac, caf\u00e9"));
            assertEquals("Price: 5 \u20ac, caf\u00e9", content.getContent());
        }
        finally
        {
            TCacheObj.DebugCache = false;
        }
    }
}
