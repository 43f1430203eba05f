package investing.DataSeries;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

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

    @Test
    void indexGrowthRateDividesEachCloseByTheIndexOfItsOwnDate()
    {
        Date then = new Date(0L);
        Date now = new Date(365 * 86400000L);
        ArrayList ar = new ArrayList(Collections.nCopies(366, new TDataSeriesObj(then, 10)));
        ar.set(365, new TDataSeriesObj(now, 30));
        Hashtable hashIndex = new Hashtable();
        hashIndex.put(then.getTime(), new TDataSeriesObj(then, 100));
        hashIndex.put(now.getTime(), new TDataSeriesObj(now, 200));
        assertEquals(2, DataSeriesUtilityOriginal.getCAGR(ar, 365, 1), 1e-12);
        assertEquals(0.5, DataSeriesUtilityOriginal.getCAGR(ar, 365, 1, hashIndex), 1e-12);
        hashIndex.remove(then.getTime());
        assertNull(DataSeriesUtilityOriginal.getCAGR(ar, 365, 1, hashIndex));
    }
}
