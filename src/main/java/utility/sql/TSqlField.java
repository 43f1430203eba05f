/*
 * Describes one table column: name, label, type code, precision and scale, plus type and class
 * names. getFields fills it through the setters; the string constructor reads back the seven
 * comma-separated values in the order toString writes them.
 */
package utility.sql;

import utility.charutil;

public class TSqlField
   {
   //Data
   String Name          = "";
   String Label         = "";
   String SqlTypeName   = "";
   String JavaClassName = "";
   int SqlType          = -1;
   int Precision        = -1;
   int Scale            = -1;

   //Constructor
   public TSqlField() {}
   /**
    * Expects the seven values in toString's order; the last three are converted to integers with
    * charutil.ival.
    */
   public TSqlField(String s)
      {
      String[] values = charutil.getSubStringArray(s,',',false);
      Name          = values[0];
      Label         = values[1];
      SqlTypeName   = values[2];
      JavaClassName = values[3];
      SqlType       = charutil.ival(values[4]);
      Precision     = charutil.ival(values[5]);
      Scale         = charutil.ival(values[6]);
      }

   //Methods
   public void setName(String x) { Name = x; }
   public void setLabel(String x) { Label = x; }
   public void setSqlType(int x) { SqlType = x; }
   public void setPrecision(int x) { Precision = x; }
   public void setScale(int x) { Scale = x; }

   public String getName() { return(Name); } 
   public String getLabel() { return(Label); } 
   public int getSqlType() { return(SqlType); }
   public int getPrecision() { return(Precision); } 
   public int getScale() { return(Scale); } 
   
   @Override
   public String toString()
      {
      return(Name + "," + Label + "," + SqlTypeName + "," + JavaClassName + "," +  SqlType + "," + Precision + "," + Scale);
      }
   }
