package investing;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import investing.options.option_calculations;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utility.TFormulaEvaluator;

// The gain functions of the core package's function list, run through TFormulaEvaluator as a
// driver's evaluator runs them. The main window needs a display (xvfb-run).
class GainFormulasTest
{
    @BeforeAll
    static void application()
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        if (Aspect.MainWin.Application.AppFunction == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 12,
                "file://" + GainFormulasTest.class.getResource("/packages/aspect/core/function.asp").getPath());
    }

    private static double eval(String formula)
    {
        return ((Number) new TFormulaEvaluator(Aspect.MainWin.Application, null, null).getFormulaValue(formula)).doubleValue();
    }

    @Test
    void anFxGainIsThePriceMoveTimesTheUnits()
    {
        assertEquals(100, eval("fxGain(\"EUR/USD\",1.10,1.20,1000,\"USD\")"), 1e-9);
        assertEquals(0.1, eval("fxGain(\"EUR-USD\",1.10,1.20,1000)"), 1e-9);
    }

    @Test
    void anOptionTradeGainPricesEachRateWindowWithItsOwnDatesAndRates()
    {
        double[] windows = option_calculations.calculateTradeGain(30, 110, 100, "C", "E", 5, 0, 0, 1,
            "01-01-2021", "01-01-2022", 20, 20, 20, 1, "07-01-2021", "01-01-2022", 30, 25, 25, 1, "", "", 0, 0, 0, 1, false, null);
        assertEquals(windows[0], eval("calculateTradeGain(30,110,100,\"C\",\"E\",5,0,\"01-01-2021\",\"01-01-2022\",20,20,"
            + "\"07-01-2021\",\"01-01-2022\",30,25)"), 1e-9);
        // with the first window alone, the gain is that window's
        assertEquals(windows[1], eval("calculateTradeGain(30,110,100,\"C\",\"E\",5,0,\"01-01-2021\",\"01-01-2022\",20,20)"), 1e-9);
    }
}
