package utility;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class statisticsTest
{
    @Test
    void aWalkThatEndsBeyondTheTopPriceCountsInTheTopRow()
    {
        // 200 steps of mean 10 end near 2000, past the table's top price of 1000
        double[][] rows = statistics.calcStrikeProbabilities(10, 1, 200, 1, 0);
        assertEquals(1000d, rows[0][0]);
        assertEquals(100d, rows[0][7]);
    }

    @Test
    void aRegressionOverOnePointIsTheFlatLineThroughIt()
    {
        assertEquals("0.0,7.0", statistics.linearRegression(new double[] {5, 7, 9}, 1, 1));
    }
}
