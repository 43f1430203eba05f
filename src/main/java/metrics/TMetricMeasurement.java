/*
 * Holds one metric measurement: metric ID, timestamp, data type and textual result, all set by the
 * constructor.
 */
package metrics;

import java.util.Date;

public class TMetricMeasurement {
    public String MetricID;
    public Date Time;
    public String Result;
    public String DataType;

    public TMetricMeasurement(String metricID,Date time,String datatype,String result)
    {
        MetricID=metricID;
        Time=time;
        DataType=datatype;
        Result=result;
    }



}
