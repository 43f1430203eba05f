package utility;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.CorePackage;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import investing.options.option_calculations;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scripts.TExecScript;

// Formulas run through TFormulaEvaluator with the function names of the core package's
// function.asp, as a driver's evaluator runs them. The main window needs a display (xvfb-run).
class TFormulaEvaluatorTest
{
    @BeforeAll
    static void application()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        if (Aspect.MainWin.Application.AppFunction == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 12,
                "file://" + TFormulaEvaluatorTest.class.getResource("/packages/aspect/core/function.asp").getPath());
    }

    @TempDir
    static File dir;


    private static Object eval(String formula)
    {
        return new TFormulaEvaluator(Aspect.MainWin.Application, null, null).getFormulaValue(formula);
    }

    @Test
    void operatorsFollowTheirPrecedenceLevelsAndRunLeftToRightWithinOne()
    {
        assertEquals(14.0, eval("2+3*4"));
        assertEquals(20.0, eval("(2+3)*4"));
        assertEquals(3.0, eval("10-4-3"));
        assertEquals(8.0, eval("8/2*2"));
        assertEquals(26.0, eval("2 * 3 + 4 * 5"));
        // & and | bind tighter than * and +, ~ tighter still: 1+(2&3)*2
        assertEquals(5.0, eval("1+2&3*2"));
        assertEquals(3.0, eval("1|2"));
        assertEquals(-6.0, eval("~5"));
        assertEquals(-2.0, eval("-5+3"));
    }

    @Test
    void comparisonsComeAfterArithmeticAndWordOperatorsJoinParenthesisedTerms()
    {
        assertEquals(Boolean.TRUE, eval("1+1=2"));
        assertEquals(Boolean.TRUE, eval("2<=2"));
        assertEquals(Boolean.FALSE, eval("3<>3"));
        assertEquals(Boolean.TRUE, eval("\"abc\"<\"abd\""));
        assertEquals(Boolean.FALSE, eval("(1<2) and (3>4)"));
        assertEquals(Boolean.TRUE, eval("(1<2) OR (3>4)"));
        assertEquals(Boolean.TRUE, eval("not(2>3)"));
    }

    @Test
    void quotedTextKeepsItsOperatorsSpacesCommasAndParentheses()
    {
        assertEquals("a+b", eval("\"a+b\""));
        assertEquals("abcd", eval("\"ab\" + \"cd\""));
        assertEquals("a b", eval("\"a b\""));
        assertEquals("x,(y", eval("concat(\"x,\",\"(y\")"));
        assertEquals("5 apples", eval("2+3+\" apples\""));
    }

    @Test
    void unknownFunctionsAndMismatchedParenthesesGiveNull()
    {
        assertNull(eval("noSuchFunction(1)"));
        assertNull(eval("abs(1"));
    }

    @Test
    void mathsFunctions()
    {
        assertEquals(2.0, eval("round(2.5)"));
        assertEquals(2.0, eval("mod(-7,3)"));
        assertEquals(9.0, eval("max(abs(-9),4)"));
    }

    @Test
    void textFunctions()
    {
        assertEquals("he", eval("left(\"hello\",2)"));
        assertEquals("el", eval("substring(\"hello\",1,3)"));
        assertEquals("007", eval("padLeft(\"7\",3,\"0\")"));
        assertEquals(",", eval("char(0x2C)"));
        assertEquals("A=1;PWD=*", eval("setElementValue(\"A=1;PWD=x\",\"PWD\",\"*\",\";\")"));
    }

    @Test
    void dateFunctions()
    {
        assertEquals(1.0, eval("weekday(parsedate(\"01-05-2020\",\"MM-dd-yyyy\"))"));
        assertEquals(2020.0, eval("year(parsedate(\"01-05-2020\",\"MM-dd-yyyy\"))"));
        assertEquals(1.0, eval("dateNumber(parsedate(\"01-02-1970\",\"MM-dd-yyyy\"))"));
    }

    @Test
    void timeIntervalGivesTheStartOfTheWeekAskedForAndSkipsACallWithoutThePosition()
    {
        String nov20 = "parsedate(\"11-20-2026\",\"MM-dd-yyyy\")";
        // from the first week back, the week one further back (offset 3), from its start
        assertEquals(new java.util.GregorianCalendar(2026, 10, 7).getTime(), eval("TimeInterval(1,2," + nov20 + ",3,\"start\")"));
        assertNull(eval("TimeInterval(1,2," + nov20 + ")"));
        // as with too few arguments, the call is skipped: no exception is printed
        java.io.PrintStream stderr = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(printed));
        try
        {
            assertNull(eval("TimeInterval(1,2," + nov20 + ",3)"));
        }
        finally
        {
            System.setErr(stderr);
        }
        assertEquals("", printed.toString());
    }

    @Test
    void ifEvaluatesOnlyTheBranchItTakes()
    {
        assertEquals("b", eval("if(1>2,\"a\",\"b\")"));
        assertEquals(Boolean.FALSE, eval("if(1>2,\"a\")"));
        assertEquals("a", eval("if(2>1,\"a\",noSuchFunction(1))"));
        // a nonzero number is true, zero false
        assertEquals("a", eval("if(3,\"a\",\"b\")"));
        assertEquals(Boolean.TRUE, eval("not(0)"));
    }

    @Test
    void functionsGivenTheirArgumentsUnevaluated()
    {
        assertEquals("\"width:100%\"", eval("quote(\"width:100%\")"));
        assertEquals("\"1+2\"", eval("quote(1+2)"));
    }

    @Test
    void lookupOfAKeyListedTwiceGivesTheFirstEntryAsTheOtherEqualsSearchesDo() throws Exception
    {
        CorePackage.resource(dir, 6, "collctn.asp", "10,,,,0,Duplicate keys,Test_Duplicate_Keys,0,,,0,0,0,\"A,first,B,other,a,second\"\n");
        assertEquals("first", eval("lookup(\"Test_Duplicate_Keys\",\"a\")"));
    }

    @Test
    void aScriptReturnsItsValueToTheScriptThatRanIt() throws Exception
    {
        CorePackage.resource(dir, 5, "drivers.asp", "10,,,,0,Script variables,ExecScriptDriver,ExecScriptDriver,,0,0,,0,0,0,0,0,0,0,,0,0,false\n");
        CorePackage.resource(dir, 4, "struct.asp", "10,,,,0,Script variables,ExecScriptDriver,InitializeDouble,false,false,9,1,,,InitializeDouble\n"
            + "20,,,,0,Script variables,ExecScriptDriver,InitializeString,false,false,11,255,,,InitializeString\n");
        CorePackage.resource(dir, 13, "tables.asp", "1,,,,0,; default table\n");
        CorePackage.resource(dir, 10, "scripts.asp", "10,,,,0,Inner,Inner,x=2+3\n20,,,,0,Inner,Inner,return(x*2)\n"
            + "30,,,,0,Outer,Outer,\"y=execScript(\"Inner\",true)\"\n40,,,,0,Outer,Outer,return(y+1)\n50,,,,0,Outer,Outer,return(0)\n");
        TExecScript script = new TExecScript("Outer", null, null);
        script.executeScript();
        assertEquals(11.0, script.getScriptResult());
    }

    @Test
    void fileNameFunctionsReturnTheDriveFolderNameAndExtensionTheyAreNamedFor()
    {
        assertEquals("c:", eval("fileDrive(\"c:/in/x/a.txt\")"));
        assertEquals("/tmp/x/ff/", eval("filedirectory(\"/tmp/x/ff/a.txt\")"));
        assertEquals("\\in\\x\\", eval("filedirectory(\"c:\\in\\x\\a.txt\")"));
        assertEquals("x", eval("filedirectory(\"c:/in/x/a.txt\",2)"));
        assertEquals("a", eval("filename(\"c:/in/x/a.txt\")"));
        assertEquals(".txt", eval("fileextension(\"c:/in/x/a.txt\")"));
        // a dot in a folder is no extension of a file that has none
        assertEquals("readme", eval("filename(\"c:/in/x.v2/readme\")"));
        assertEquals("", eval("fileextension(\"c:/in/x.v2/readme\")"));
    }

    // coupons and principal are discounted by the same years: a par bond, 6% paid twice a year, 3 years
    @Test
    void bondDurationDiscountsThePrincipalByYears()
    {
        assertEquals(2.7968, (Double) eval("calculateBondDuration(2,6,3)"), 1e-4);
    }

    // the last of the cycle starts (12/05/2021) is where cycle 7, the last one, ends
    @Test
    void theLastBusinessCycleEndsAtTheLastCycleStart()
    {
        assertEquals(dateutil.parseDate("12/05/2021", "MM/dd/yyyy"), eval("getBusinessCycleEndDate(7)"));
    }

    // monthly payments step one month each; a count of payments that splits no year evenly gives none
    @Test
    void aDistributionStringHasOneEntryPerPaymentOverTheDates()
    {
        String monthly = (String) assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
            () -> eval("getDistributionString(\"01-01-2020\",\"12-31-2020\",12,12,1)"));
        assertEquals(12, monthly.split("\\|").length);
        assertTrue(monthly.startsWith("01-01-2020,1.0|02-01-2020,1.0|"));
        assertEquals("", assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
            () -> eval("getDistributionString(\"01-01-2020\",\"12-31-2020\",0,12,1)")));
    }

    // gain, gain percent of the wager, that gain a year over the days, and the gain over its standard deviation
    @Test
    void aWeightedGainIsPricedAgainstTheWagerAndTheSpreadOfTheOutcomes()
    {
        assertEquals("10.00,10.00,365.00,1.00", eval("calcWeightedGain(100,10,0.5,20,0.5,0)"));
    }

    @Test
    void anFxGainIsThePriceMoveTimesTheUnits()
    {
        assertEquals(100, (Double) eval("fxGain(\"EUR/USD\",1.10,1.20,1000,\"USD\")"), 1e-9);
        assertEquals(0.1, (Double) eval("fxGain(\"EUR-USD\",1.10,1.20,1000)"), 1e-9);
    }

    @Test
    void anOptionTradeGainPricesEachRateWindowWithItsOwnDatesAndRates()
    {
        double[] windows = option_calculations.calculateTradeGain(30, 110, 100, "C", "E", 5, 0, 0, 1,
            "01-01-2021", "01-01-2022", 20, 20, 20, 1, "07-01-2021", "01-01-2022", 30, 25, 25, 1, "", "", 0, 0, 0, 1, false, null);
        assertEquals(windows[0], (Double) eval("calculateTradeGain(30,110,100,\"C\",\"E\",5,0,\"01-01-2021\",\"01-01-2022\",20,20,"
            + "\"07-01-2021\",\"01-01-2022\",30,25)"), 1e-9);
        // with the first window alone, the gain is that window's
        assertEquals(windows[1], (Double) eval("calculateTradeGain(30,110,100,\"C\",\"E\",5,0,\"01-01-2021\",\"01-01-2022\",20,20)"), 1e-9);
    }

    @Test
    void tradeStatsPriceEachLegWithItsOwnTypeAndVolatility()
    {
        String leg = "100,100,10,10,60,5,";
        Object call20 = eval("calculateTradeStats(" + leg + "\"call\",\"european\",20,0,0,1)");
        Object put40 = eval("calculateTradeStats(" + leg + "\"put\",\"european\",40,0,0,1)");
        Object call30 = eval("calculateTradeStats(" + leg + "\"call\",\"european\",30,0,0,1)");
        assertEquals(call20 + "," + put40 + "," + call30, eval("calculateTradeStats(" + leg + "\"call\",\"european\",20,0,0,1,"
            + "\"\",\"\",0,0,0,1,\"put\",\"european\",40,0,0,1,\"call\",\"european\",30,0,0,1)"));
    }

    // profile(true) starts the function profiler; profile(false) writes the calls it counted to the
    // core package's driver Aspect_Function_Profiler and stops it.
    @Test
    void profileFalseWritesTheFunctionCallsCountedSinceProfileTrue()
    {
        CorePackage.load(dir);
        assertEquals(Boolean.TRUE, eval("profile(true)"));
        assertEquals(3.0, eval("abs(-1)+abs(-2)"));
        assertEquals(Boolean.FALSE, eval("profile(false)"));
        eval("abs(-3)");
        TAspectDriver stats = new TAspectDriver("Aspect_Function_Profiler", 1, false, false, "");
        int calls = -1;
        for (int r = 0; r < stats.F.getRecordCount(); r++)
            if (((Number)stats.F.getField("Function_Index", r)).intValue() == 1)
                calls = ((Number)stats.F.getField("Count", r)).intValue();
        stats.dispose();
        assertEquals(2, calls, "abs (function 1) was called twice while profiling");
    }

    // a position at or past the end grows the list, empty items filling any gap
    @Test
    void setElementAtOrPastTheEndGrowsTheList()
    {
        assertEquals("a,b,X", eval("setElement(\"a,b\",\"X\",2)"));
        assertEquals("a,b,,X", eval("setElement(\"a,b\",\"X\",3)"));
        assertEquals("X", eval("setElement(\"\",\"X\",0)"));
    }

    @Test
    void listAndTextFunctionsReadTheirOwnArguments()
    {
        assertEquals("xxabc", eval("trimLeadingChar(\"xxabc\",\"a\")"));
        // values 1 to 3 of 10,20,30,40,50
        assertEquals(30.0, eval("getAverage(\"10,20,30,40,50\",1,3)"));
        assertEquals(30.0, eval("getMedian(\"10,20,30,40,50\",1,3)"));
        assertEquals(Math.sqrt(200.0 / 3), (Double) eval("getSTDdev(\"10,20,30,40,50\",1,3)"), 1e-9);
    }

    // an ampersand near the end is kept, spaced as elsewhere, and an entity's stays as it is
    @Test
    void escapeForXMLKeepsAnAmpersandNearTheEnd()
    {
        assertEquals("A& B", eval("escapeForXML(\"A&B\")"));
        assertEquals("a&lt; ", eval("escapeForXML(\"a&lt;\")"));
    }
}
