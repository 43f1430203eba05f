package investing.options;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class option_calculationsTest
{
    @Test
    void blackScholesAndBinomialPrices()
    {
        // S=100, K=100, one year, r=5%, vol=20%
        assertEquals(10.4506, option_calculations.calculateOptionPrice1(100, "Call", 365, 5, 20, 100, 0), 1e-4);
        assertEquals(5.5735, option_calculations.calculateOptionPrice1(100, "put", 365, 5, 20, 100, 0), 1e-4);
        // early exercise is worth something for a put, nothing for a call without dividends
        assertEquals(6.09, option_calculations.calculateOptionPrice1(100, "P", 365, 5, 20, 100, 1), 0.01);
        assertEquals(10.45, option_calculations.calculateOptionPrice1(100, "C", 365, 5, 20, 100, 1), 0.01);
        assertEquals(5, option_calculations.calculateOptionPrice1(95, "P", 0, 5, 20, 100, 0), 0);
    }

    @Test
    void premiumsAndTradeGain()
    {
        assertEquals(-200, option_calculations.calculateNetPremium("Buy", 100, 3, 1, "Sell", 105, 1, 1, "", 0, 0, 0, "", 0, 0, 0), 1e-9);
        double[] g = option_calculations.calculateTradeGain(0, 100, 100, "C", "E", 5, 0, 0, 1,
            "01-01-2021", "01-01-2022", 20, 20, 20, 1, "", "", 0, 0, 0, 0, "", "", 0, 0, 0, 0, false, null);
        assertEquals(0, g[0], 1e-9);
        g = option_calculations.calculateTradeGain(30, 110, 100, "C", "E", 5, 0, 0, 2,
            "01-01-2021", "01-01-2022", 20, 20, 20, 1, "01-01-2021", "01-01-2022", 20, 30, 30, 1, "", "", 0, 0, 0, 0, true, null);
        assertTrue(g[1] < 0 && g[2] < g[1]);
        assertEquals((g[1] + g[2]) / 2, g[0], 1e-9);
    }

    @Test
    void spreadsAreNamedStandardizedAndCosted()
    {
        assertEquals("Bull Call Spread", option_spread.getSpreadDescription("XYZ", "Sell", "Call", 105, 1, 2, 30, 0, 0,
            "XYZ", "Buy", "Call", 100, 3, 2, 30, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0));
        assertEquals("+1C100@30 -1C105@30", option_spread.standardizeSpread("XYZ", "Sell", "Call", 105, 1, 2, 30, 0, 0,
            "XYZ", "Buy", "Call", 100, 3, 2, 30, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0));
        assertEquals("Iron Condor", option_spread.getSpreadDescription("X", "Buy", "Put", 90, 1, 1, 30, 0, 0,
            "X", "Sell", "Put", 95, 2, 1, 30, 0, 0, "X", "Sell", "Call", 105, 2, 1, 30, 0, 0, "X", "Buy", "Call", 110, 1, 1, 30, 0, 0));
        // iron condor: 5 wide, 2 credit, so 3 at risk per share
        assertEquals(300, option_spread.cashRequired("X", "Buy", "Put", 90, 1, 1, 30, 0, 0,
            "X", "Sell", "Put", 95, 2, 1, 30, 0, 0, "X", "Sell", "Call", 105, 2, 1, 30, 0, 0, "X", "Buy", "Call", 110, 1, 1, 30, 0, 0), 1e-9);
        assertEquals(Double.POSITIVE_INFINITY, option_spread.cashRequired("X", "Sell", "Call", 100, 2, 1, 30, 0, 0,
            "", "", "", 0, 0, 0, 0, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0), 0);
        // the condor breaks even at 93 and 107; the one nearer 100.5 is 107
        assertEquals(107, option_spread.breakeven(100.5, "X", "Buy", "Put", 90, 1, 1, 30, 0, 0,
            "X", "Sell", "Put", 95, 2, 1, 30, 0, 0, "X", "Sell", "Call", 105, 2, 1, 30, 0, 0, "X", "Buy", "Call", 110, 1, 1, 30, 0, 0), 1e-9);
        assertEquals(103, option_spread.breakeven(100, "X", "Buy", "Call", 100, 3, 1, 30, 0, 0,
            "", "", "", 0, 0, 0, 0, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0, "", "", "", 0, 0, 0, 0, 0, 0), 1e-9);
    }
}
