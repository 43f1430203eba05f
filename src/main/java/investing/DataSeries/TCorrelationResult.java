/*
 * The correlation of one compared series with a base series: the compared series ID, the
 * correlation coefficient, the number of paired values and the date of the first pair. Results
 * sort by correlation, highest first.
 */
package investing.DataSeries;

public class TCorrelationResult implements Comparable
{
     public String SeriesID;
     public double Correlation;
     public int Count;
     public long FirstDate;

     public TCorrelationResult(String _SeriesID, double _Correlation, int _Count, long _FirstDate)
     {
          SeriesID = _SeriesID;
          Correlation = _Correlation;
          Count = _Count;
          FirstDate = _FirstDate;
     }

     @Override
     public int compareTo(Object obj)
     {
          return Double.compare(((TCorrelationResult) obj).Correlation, Correlation);
     }
}
