/*
 * Statistics of the correlation between two data series over a date range. Both series are read
 * through DataSeriesUtility.getSeriesValues on the same date grid, so the values pair by position.
 */
package investing.DataSeries;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

public class TSeriesCorrelation
{
     /**
      * Returns the statistic of the correlation between field FieldID1 of SeriesID1 and field
      * FieldID2 of SeriesID2 from StartDate to EndDate, sampled at Interval ("day" when empty):
      * 0 Pearson correlation, 1 Spearman rank correlation, 2 Kendall tau, 3 covariance,
      * 4 significance (two-sided p-value) of the Pearson correlation. NaN when fewer than three
      * pairs of values exist.
      */
     public static Object getCorrelationStat(String SeriesID1, String SeriesID2, Date StartDate, Date EndDate, String Interval,
                                             String FieldID1, String FieldID2, int Stat)
     {
          if (Interval.length() == 0)
               Interval = "day";
          ArrayList ar1 = DataSeriesUtility.getSeriesValues(SeriesID1, StartDate, EndDate, Interval, FieldID1);
          ArrayList ar2 = DataSeriesUtility.getSeriesValues(SeriesID2, StartDate, EndDate, Interval, FieldID2);
          int n = Math.min(ar1.size(), ar2.size());
          double[] x = new double[n];
          double[] y = new double[n];
          for (int i = 0; i < n; i++)
          {
               x[i] = ((TSeriesValuesObj) ar1.get(i)).DoubleValue();
               y[i] = ((TSeriesValuesObj) ar2.get(i)).DoubleValue();
          }
          return new Double(getCorrelationStat(x, y, Stat));
     }

     /**
      * The statistic of getCorrelationStat for paired values.
      */
     static double getCorrelationStat(double[] x, double[] y, int Stat)
     {
          if (x.length < 3)
               return Double.NaN;
          switch (Stat)
          {
               case 0:
                    return new PearsonsCorrelation().correlation(x, y);
               case 1:
                    return new SpearmansCorrelation().correlation(x, y);
               case 2:
                    return new KendallsCorrelation().correlation(x, y);
               case 3:
                    return new Covariance().covariance(x, y);
               case 4:
                    double[][] data = new double[x.length][2];
                    for (int i = 0; i < x.length; i++)
                    {
                         data[i][0] = x[i];
                         data[i][1] = y[i];
                    }
                    return new PearsonsCorrelation(data).getCorrelationPValues().getEntry(0, 1);
               default:
                    return Double.NaN;
          }
     }
}
