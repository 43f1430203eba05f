/*
 * Holds one table or view row from getTables: catalog, schema, name, type and remarks. Only
 * classes in this package can create it.
 */
package utility.sql;

public class TSqlTable
   {
   //Data
   String Cat     = "";
   String Schema  = "";
   String Name    = "";
   String Type    = "";
   String Remarks = "";

   //Constructor
   TSqlTable(String cat,String schema,String name,String type,String remarks)
      {
      Cat     = cat;
      Schema  = schema;
      Name    = name;
      Type    = type;
      Remarks = remarks;
      }

   public String getTableName()
      {
      return(Name);
      }
   }
/*
catalog
schema
name
type
remarks
 */
