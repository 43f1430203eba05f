package drivers.aspect;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.CorePackage;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drivers opened from their resource object, and the CSV export of a driver's table. Needs a display.
class TAspectDriverTest
{
    @TempDir
    static File dir;

    @BeforeAll
    static void application() throws Exception
    {
        CorePackage.load(dir);
        CorePackage.resource(dir, 5, "drivers.asp", "10,,,,0,Notes,Test_Notes,Test_Notes,{homedir}notes.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false\n"
            + "30,,,,0,Table,Test_Table,Test_Notes,{homedir}table.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false\n"
            + "40,,,,0,Prices,Test_Prices,Test_Prices,{homedir}prices.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false\n"
            + "50,,,,0,Rising,Test_Rising,Test_Prices,{homedir}rising.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false\n"
            + "20,,,,0,Scripted,Test_Scripted,Test_Notes,(\"ScriptDriver(Test_Open)\"),0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false\n");
        CorePackage.resource(dir, 4, "struct.asp", "10,,,,0,Notes,Test_Notes,Title,false,false,11,40,,,Title,false,false,,1,1\n"
            + "20,,,,0,Prices,Test_Prices,Price,false,false,9,1,,,Price,false,false,,1,1\n");
        CorePackage.resource(dir, 10, "scripts.asp", "10,,,,0,Test_Open,Test_Open,return(\"NoSuchDriver\")\n");
    }


    /** a script driver whose script names no open driver is an invalid driver */
    @Test
    void aScriptDriverNamingNoOpenDriverIsInvalid()
    {
        TAspectDriver driver = new TAspectDriver(Aspect.MainWin.Application,
            Aspect.MainWin.Application.AppDrivers.getAppDriversObject("Test_Scripted"), 1, false, "");
        assertFalse(driver.isValid());
    }

    /** a comma kept with ",|" stays in its quoted column, other commas are dropped */
    @Test
    void theCsvExportQuotesTextThatKeepsAComma() throws Exception
    {
        TAspectDriver driver = new TAspectDriver("Test_Notes", 1, false, false, "");
        int r = driver.initializeNewRecord();
        driver.putFieldAbsolute("Title", r, "Smith,| John, Jr");
        File csv = new File(dir, "notes.csv");
        driver.exportHtmlToCsv(csv.getPath(), false, "", "", false, false, "", 0, 0, "", new Hashtable(), "", "", "", null);
        driver.dispose();
        assertEquals("\"Title\"\r\n\"Smith, John Jr\"\r\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    }

    /** the table window's export (filtered records) keeps a text holding the delimiter in its column */
    @Test
    void theTableExportQuotesAValueHoldingTheDelimiter() throws Exception
    {
        TAspectDriver driver = new TAspectDriver("Test_Table", 1, false, false, "");
        driver.putFieldAbsolute("Title", driver.initializeNewRecord(), "Smith, John");
        File csv = new File(dir, "table.csv");
        driver.exportToAscii(csv.getPath(), "", false, false, false, true, 0, true, false);
        driver.dispose();
        assertEquals("\"Smith, John\"\r\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    }

    // A driver of Test_Prices holding the given prices, one record each.
    private static TAspectDriver prices(String driverID, double... values)
    {
        TAspectDriver driver = new TAspectDriver(driverID, 1, false, false, "");
        for (double v : values)
            driver.putFieldAbsolute("Price", driver.initializeNewRecord(), new Double(v));
        return driver;
    }

    /** rsi() of a window that only rises is 100 */
    @Test
    void theRsiOfOnlyRisingPricesIs100()
    {
        TAspectDriver driver = prices("Test_Rising", 10, 11, 12);
        assertEquals(100.0, driver.getFormulaEvaluator().getFormulaValue("rsi(Price,3,true)", 2, 2));
        driver.dispose();
    }

    /** a price written through putField (the record dialog's path) or CopyRecordTo is seen by the next rsi() */
    @Test
    void rsiSeesPricesWrittenThroughPutFieldOrCopyRecordTo()
    {
        TAspectDriver driver = prices("Test_Prices", 10, 9, 8);
        assertEquals(0.0, driver.getFormulaEvaluator().getFormulaValue("rsi(Price,3,true)", 2, 2));
        driver.putField("Price", 1, new Double(12));
        assertEquals(37.5, (Double) driver.getFormulaEvaluator().getFormulaValue("rsi(Price,3,true)", 2, 2), 1e-9);
        // CopyRecordTo(source, 0, target, 1) over an existing record
        driver.copyRecordToDriver(0, driver, 1);
        assertEquals(0.0, driver.getFormulaEvaluator().getFormulaValue("rsi(Price,3,true)", 2, 2));
        driver.dispose();
    }
}
