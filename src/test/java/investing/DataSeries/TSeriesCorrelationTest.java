package investing.DataSeries;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class TSeriesCorrelationTest
{
    @Test
    void statisticsOfPairedValues()
    {
        double[] x = { 1, 2, 3, 4, 5 };
        double[] cubed = { 1, 8, 27, 64, 125 };
        double[] down = { 5, 4, 3, 2, 1 };
        assertEquals(1, TSeriesCorrelation.getCorrelationStat(x, new double[] { 3, 5, 7, 9, 11 }, 0), 1e-12);
        assertTrue(TSeriesCorrelation.getCorrelationStat(x, cubed, 0) < 0.99);
        assertEquals(1, TSeriesCorrelation.getCorrelationStat(x, cubed, 1), 1e-12);
        assertEquals(-1, TSeriesCorrelation.getCorrelationStat(x, down, 2), 1e-12);
        assertEquals(-2.5, TSeriesCorrelation.getCorrelationStat(x, down, 3), 1e-12);
        assertTrue(TSeriesCorrelation.getCorrelationStat(x, cubed, 4) < 0.05);
        assertTrue(Double.isNaN(TSeriesCorrelation.getCorrelationStat(new double[] { 1, 2 }, new double[] { 2, 1 }, 0)));
    }

    @Test
    void resultsInsertedByBinarySearchStayHighestFirst()
    {
        ArrayList ar = new ArrayList();
        double[] r = { 0.2, -0.8, 0.9, 0.2, -0.1 };
        for (int i = 0; i < r.length; i++)
        {
            TCorrelationResult o = new TCorrelationResult("S" + i, r[i], 10, 0L);
            ar.add(Math.abs(Collections.binarySearch(ar, o) + 1), o);
        }
        assertEquals("S2", ((TCorrelationResult) ar.get(0)).SeriesID);
        assertEquals(-0.8, ((TCorrelationResult) ar.get(4)).Correlation, 0);
        assertEquals(0.2, ((TCorrelationResult) ar.get(2)).Correlation, 0);
    }
}
