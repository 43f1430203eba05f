/*
 * One daily record of a data series: its date in milliseconds and its prices, volume, dividend and
 * split coefficient. A FRED series holds one value per date, kept in every price field. Records
 * written out use the FRED tab-separated and Alpha Vantage comma-separated layouts that the
 * readers in DataSeriesUtilityOriginal parse, with the added-date flag as a last column.
 */
package investing.DataSeries;

import java.util.Date;

import utility.dateutil;

public class TDataSeriesObj
{
     public long Date;
     public double Open;
     public double High;
     public double Low;
     public double Close;
     public double Adjusted_Close;
     public long Volume;
     public double Dividend;
     public double Split_Coefficient;
     /** true for a record inserted to fill a date missing from the series */
     public boolean IsAddedDate = false;

     /** a single-value (FRED) record */
     public TDataSeriesObj(Date _Date, double Value)
     {
          this(_Date, Value, Value, Value, Value, Value, 0, 0, 0);
     }

     public TDataSeriesObj(Date _Date, double _Open, double _High, double _Low, double _Close, double _Adjusted_Close,
                           long _Volume, double _Dividend, double _Split_Coefficient)
     {
          Date = _Date.getTime();
          Open = _Open;
          High = _High;
          Low = _Low;
          Close = _Close;
          Adjusted_Close = _Adjusted_Close;
          Volume = _Volume;
          Dividend = _Dividend;
          Split_Coefficient = _Split_Coefficient;
     }

     /** a copy of a record's prices on another date, marked as an added date */
     public TDataSeriesObj(Date _Date, TDataSeriesObj From)
     {
          this(_Date, From.Open, From.High, From.Low, From.Close, From.Adjusted_Close, 0, 0, 0);
          IsAddedDate = true;
     }

     public static String getFredHeader()
     {
          return "DATE\tVALUE\tIS_ADDED_DATE";
     }

     public String toFredString()
     {
          return dateutil.formatDate(new Date(Date), "yyyy-MM-dd") + "\t" + Close + "\t" + IsAddedDate;
     }

     public static String getAlphaVantageHeader()
     {
          return "timestamp,open,high,low,close,adjusted_close,volume,dividend_amount,split_coefficient,is_added_date";
     }

     public String toAlphaVantageString()
     {
          return dateutil.formatDate(new Date(Date), "yyyy-MM-dd") + "," + Open + "," + High + "," + Low + "," + Close + ","
               + Adjusted_Close + "," + Volume + "," + Dividend + "," + Split_Coefficient + "," + IsAddedDate;
     }
}
