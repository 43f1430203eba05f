package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;

import investing.asset_pricing.TAsset;

import org.junit.jupiter.api.Test;

class financialTest
{
    @Test
    void knownValues()
    {
        assertEquals(907.029478, financial.pv(0.05, 1000, 2), 1e-6);
        assertEquals(1102.5, financial.fv(0.05, 1000, 2), 1e-9);
        assertEquals(1126.825030, financial.compound(1000, 0.12, 1, 12), 1e-6);
        assertEquals(1000 / Math.sqrt(1.21), financial.pv(0.21, 1000, 0.5), 1e-9);
    }

    @Test
    void assetDiscountsItsDistributionsAndFindsItsGrowthRate()
    {
        TAsset a = new TAsset(new GregorianCalendar(2020, 0, 1).getTime(), new GregorianCalendar(2022, 0, 1).getTime());
        a.setStartValue(100);
        a.setEndValue(121);
        assertEquals(100, a.presentValue(0.1), 1e-9);
        assertEquals(0.1, a.getCagr(), 0.001);
        // payments written as "MM-dd-yyyy,amount|..." and read back: one now, one a year on
        a.setDistributions(TAsset.getDistributionString(a.StartDate, new GregorianCalendar(2021, 0, 1).getTime(), 1, 10, 1));
        assertEquals(10 + 10 / 1.1, a.getTotalDistributionPresentValue(0.1), 1e-9);
    }
}
