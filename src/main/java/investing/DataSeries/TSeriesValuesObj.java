/*
 * Holds one dated value of a series, with a flag for added dates; objects are ordered by date
 * only.
 */
package investing.DataSeries;

import utility.objectutil;

public class TSeriesValuesObj implements Comparable
{
    long date;
    Object Value;
    boolean IsAddedDate = false;

    public TSeriesValuesObj(long _date, Object _Value)
    {
        date = _date;
        Value = _Value;
    }

    public TSeriesValuesObj(long _date, Object _Value, boolean _IsAddedDate)
    {
        date = _date;
        Value = _Value;
        IsAddedDate = _IsAddedDate;
    }

    public double DoubleValue()
    {
        if (Value instanceof Double)
            return ((Double) Value);
        return objectutil.convertToNumber(Value);
    }

    @Override
    public int compareTo(Object obj)
    {
        if (date < ((TSeriesValuesObj) obj).date) {
            return -1;
        } else if (date > ((TSeriesValuesObj) obj).date) {
            return 1;
        } else {
            return 0;
        }
    }
        
}
