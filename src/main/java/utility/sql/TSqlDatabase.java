/*
 * Opens one JDBC connection per instance for one of four numbered database types, then offers
 * table and column lookups, insert, delete and add-column helpers, and an HTML dump of a table
 * over that connection. Every constructor stores its settings in fields, calls initClass to load
 * the driver class chosen by dbType, and only if that works calls connect to build a URL and open
 * the connection. isValid reports the combined outcome and getConnectMsg the last status or
 * exception text. The later methods all share the connection field, and dispose closes it. A
 * static cache keyed by name remembers existence probes, each made with a short-lived instance.
 */
package utility.sql;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.netutil;

public class TSqlDatabase
   {
   /**
    * Captured once when the class loads, so later changes to Aspect.MainWin are not seen; some
    * paths print to System.out when it is null.
    */
   private static TMainWin MainWin = Aspect.MainWin;

   //Data
   String dbName           = "";
   /**
    * Selects the driver class and URL format: 0 is the JDBC-ODBC bridge, 1 MySQL, 2 iAnywhere and
    * 3 Sybase; any other value loads no driver.
    */
   int    dbType           = -1;
   String dbUser           = "";
   String dbPass           = "";
   /**
    * When non-blank, connect uses this URL as is instead of the one it builds.
    */
   String dbOverrideUrl    = null;
   String dbEng            = "";
   String dbDriver         = "";
   String dbLog            = "";
   /**
    * Name of a credential record that the params constructor reads through TAspectDriver instead
    * of taking settings from params.
    */
   String dbCred           = "";
   String dbHost           = "";
   String dbPort           = "";
   String dbFilename       = "";
   boolean IsValid         = false;
   /**
    * Set only when connect succeeds; dispose uses it to report how long the connection was open.
    */
   Date    dtConnect       = null;
   Connection connection   = null;
   /**
    * Stays "Undefined" until initClass fails or connect ends, then holds "Connected." or the
    * exception text.
    */
   String ConnectMsg       = "Undefined";

   //Constructor
   public TSqlDatabase(String name,int type,String user,String pass) //with user and pass
      {
      dbName = name;
      dbType = type;
      dbUser = user;
      dbPass = pass;
      //Load the drivers
      IsValid = initClass();
      // connect runs only after the driver class loaded, so IsValid ends true only when both steps
      // succeed; the other constructors follow the same two steps.
      if(IsValid)
         IsValid = connect();
      }

   /**
    * Same as the first constructor, but a non-blank url replaces whatever connect would build from
    * the type.
    */
   public TSqlDatabase(String name,int type,String user,String pass,String url) //with name, user, and pass
      {
      dbName = name;
      dbType = type;
      dbUser = user;
      dbPass = pass;
      dbOverrideUrl = url;
      //Load the drivers
      IsValid = initClass();
      if(IsValid)
         IsValid = connect();
      }

   /**
    * Host and port are used only when building a type 1 URL; a blank port becomes 3306 there.
    */
   public TSqlDatabase(String host,String port,String name,int type,String user,String pass,String url) //when connecting to MySql
      {
      dbHost = host;
      dbPort = port;
      dbName = name;
      dbType = type;
      dbUser = user;
      dbPass = pass;
      dbOverrideUrl = url;
      //Load the drivers
      IsValid = initClass();
      if(IsValid)
         IsValid = connect();
      }

   public TSqlDatabase(int type,String params) //with params
      {
      //Hide the password before logging the params
      String maskedParams = params == null ? null : params.replaceAll("(?i)(Pass=)[^|]*","$1[hidden]");
      MainWin.appendToLog("TSqlDatabase","init3",Thread.currentThread(),null,3,"Params=" + maskedParams);
      
      dbType = type;

      //Get credentials from params
      dbCred = charutil.getParamValue(params,"Cred",'|');
      // A non-empty Cred makes the credential record the only source of settings; every other key
      // in params is then ignored.
      if(dbCred.length() > 0)
         {
         TAspectDriver Driver = new TAspectDriver(dbCred,0,true,false,"");
         // If the record cannot be read, the error is logged and setup continues with the default
         // empty settings, so connect usually fails later.
         if(Driver.isValid())
            {
            dbName = (String)Driver.getField("dbName",0);
            dbHost = (String)Driver.getField("dbHost",0);
            dbPort = (String)Driver.getField("dbPort",0);
            dbUser = (String)Driver.getField("dbUser",0);
            dbPass = (String)Driver.getField("dbPass",0);
            dbOverrideUrl = (String)Driver.getField("dbUrl",0);
            dbEng = (String)Driver.getField("dbEng",0);
            dbDriver = (String)Driver.getField("dbDriver",0);
            dbLog = (String)Driver.getField("dbLog",0);
            // All fields are copied out before the driver is released, because nothing reads it
            // afterwards.
            Driver.dispose();
            }
         else
            MainWin.appendToLog("TSqlDatabase","init",Thread.currentThread(),null,4,"Error reading credentials: " + dbCred);
         }
      else
         {
         dbName = charutil.getParamValue(params,"Name",'|');
         dbHost = charutil.getParamValue(params,"Host",'|');
         dbPort = charutil.getParamValue(params,"Port",'|');
         dbUser = charutil.getParamValue(params,"User",'|');
         dbPass = charutil.getParamValue(params,"Pass",'|');
         dbOverrideUrl = charutil.getParamValue(params,"Url",'|');
         dbEng = charutil.getParamValue(params,"Eng",'|');
         dbDriver = charutil.getParamValue(params,"Driver",'|');
         dbLog = charutil.getParamValue(params,"Log",'|');
         }

      //Adaptive Server Anywhere 9.0 is connected through the Sybase driver
      if(dbDriver.equalsIgnoreCase("Adaptive Server Anywhere 9.0"))
         dbType = 3;

      //Load the drivers
      IsValid = initClass();
      if(IsValid)
         IsValid = connect();
      }

   /**
    * Loads the driver class named for dbType so that DriverManager can use it in connect. A dbType
    * outside 0 to 3 leaves the class name empty, so Class.forName throws, the failure is logged,
    * ConnectMsg gets the exception text and false is returned.
    */
   public boolean initClass()
      {
      //Assume failure
      boolean result = false;
      String dbDriver = "";
      try
         {
         //Load the jdbc driver class
         switch(dbType)
            {
            case 0:
               dbDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
               break;
            case 1:
               dbDriver = "org.gjt.mm.mysql.Driver";
               break;
            case 2:
               dbDriver = "ianywhere.ml.jdbcodbc.jdbc3.IDriver";
               break;
            case 3:
               dbDriver = "com.sybase.jdbc3.jdbc.SybDriver";
               break;
            }
         Class.forName(dbDriver);
         result = true;
         }
      catch(Exception e)
         {
         MainWin.appendToLog("TSqlDatabase","initClass",Thread.currentThread(),e,4,"Error initializing ODBC driver.");
         ConnectMsg = e.toString();
         }

      //Return 
      return(result);
      }

   public boolean isValid()
      {
      return(IsValid);
      }

   /**
    * Closes the connection if one was opened. A close failure is logged with the milliseconds
    * since connect, or 0 when no connect time was recorded.
    */
   public void dispose()
      {
      if(connection != null)
         {
         try
            {
            connection.close();
            }
         catch(Exception e)
            {
            long cTime = 0L;
            if(dtConnect != null)
               {
               Date dtClose = new Date();
               cTime = dtClose.getTime() - dtConnect.getTime();
               }
            MainWin.appendToLog("TSqlDatabase","dispose",Thread.currentThread(),e,4,"Error closing connection to database: " + dbName + " Connect time: " + cTime + " ms " + e.toString());
            // The Throwable is never thrown; it only prints the current call stack so the log
            // shows who called dispose.
            Throwable t = new Throwable();
            t.printStackTrace();
            }
         }
      }

   /**
    * Builds a JDBC URL from dbType and the connection fields, lets a non-blank override URL
    * replace it, logs it with the password masked and opens the connection. Returns false when no
    * URL can be formed or the driver refuses, and sets ConnectMsg to match.
    */
   public boolean connect()
      {
      //Assume no valid url
      String url = "";

      if(dbType == 0)
         {
         //format for ODBC is jdbc:odbc:dsn
         url = "jdbc:odbc:" + dbName;
         }
      else if(dbType == 1)
         {
         //format is jdbc:mysql://host:port/database
         url = "jdbc:mysql:";
         if(dbHost.trim().length() > 0)
            {
            if(!dbHost.startsWith("//"))
               url += "//";

            url += dbHost;

            //If no port provided in hostname
            if(dbHost.indexOf(":") < 0)
               {
               if(dbPort.trim().length() == 0)
                  url += ":3306";
               else
                  url += (":" + dbPort);
               }

            url += ("/" + dbName);
            }
         else
            url += dbName;
         }
      else if(dbType == 2)
         {
         // A blank driver falls back to "SQL Anywhere 11", and a blank engine falls back to "sql"
         // plus the local host name. Credentials go into the URL only when a user is set.
         String drv = dbDriver.trim().length() > 0 ? dbDriver : "SQL Anywhere 11";
         String eng = dbEng.trim().length() > 0 ? dbEng : "sql" + netutil.getLocalHostName();
         url = "jdbc:ianywhere:driver=" + drv + ";DSN=" + dbName + ";ENG=" + eng;
         if(dbUser.trim().length() > 0)
            url += ";UID=" + dbUser + ";PWD=" + dbPass;
         if(dbLog.trim().length() > 0)
            url += (";log=" + dbLog);
         }
      else if(dbType == 3)
         {
         // Type 3 always targets this fixed local address; the user and password are passed
         // separately to getConnection.
         url = "jdbc:sybase:Tds:localhost:2638";
         }

      //Override url
      if(dbOverrideUrl != null && dbOverrideUrl.trim().length() > 0)
         url = dbOverrideUrl;

      //Create formula to hide password
      TFormulaEvaluator ev = new TFormulaEvaluator();
      // Only maskedUrl, with its PWD element set to [hidden] through the formula call using ';' as
      // separator, is ever logged; url itself keeps the password for getConnection.
      String maskedUrl = (String)ev.getFormulaValue("setElementValue(\"" + url + "\",\"PWD\",\"[hidden]\",\";\")");

      //If no url
      if(url.length() == 0)
         {
         // Reached for an unknown dbType with no override URL. ConnectMsg is left as it was.
         MainWin.appendToLog("TSqlDatabase","connect",Thread.currentThread(),null,4,"Error connecting to database. No Url");
         return(false);
         }

      //Be announcing
      MainWin.appendToLog("TSqlDatabase","connect",Thread.currentThread(),null,3,"Database url: " + maskedUrl);

      //Now try to connect
      try
         {
         //Get the connection
         if(dbType == 2)
            {
            // Type 2 already carries UID and PWD inside the URL, so no separate credentials are
            // passed.
            connection = DriverManager.getConnection(url);
            }
         else if(dbType == 3)
            {
            connection = DriverManager.getConnection(url,dbUser,dbPass);
            }
         else
            {
            connection = DriverManager.getConnection(url,dbUser,dbPass);
            }

         //Be announcing
         MainWin.appendToLog("TSqlDatabase","connect",Thread.currentThread(),null,3,"Connected to database.");
         //Record the connect time
         dtConnect = new Date();
         //Update the connect mgs
         ConnectMsg = "Connected.";
         //Return true
         return(true);
         }
      catch(Exception e)
         {
         // MainWin can be null if Aspect.MainWin was not set when the class loaded, so the error
         // falls back to standard output.
         if(MainWin != null)
            MainWin.appendToLog("TSqlDatabase","connect",Thread.currentThread(),e,4,"Error connecting to database. " + maskedUrl);
         else
            System.out.println(e);
         //Update the connect mgs
         ConnectMsg = e.toString();
         //Return false
         return(false);
         }
      }

   public String getConnectMsg( )
      {
      return(ConnectMsg);
      }

   /**
    * Returns null instead of throwing, including when no connection was opened; callers must check
    * the result.
    */
   public Statement createStatement()
      {
      try
         {
         return(connection.createStatement());
         }
      catch(Exception e)
         {
         MainWin.appendToLog("TSqlDatabase","createStatement",Thread.currentThread(),e,4,"Error in createStatement in database: " + dbName);
         return(null);
         }
      }

   /**
    * Same contract as createStatement: null on any failure, with the error logged.
    */
   public PreparedStatement prepareStatement(String sql)
      {
      try
         {
         return(connection.prepareStatement(sql));
         }
      catch(Exception e)
         {
         MainWin.appendToLog("TSqlDatabase","prepareStatement",Thread.currentThread(),e,4,"Error in prepareStatement in database: " + dbName);
         return(null);
         }
      }

   /**
    * Lists every table and view in all catalogs and schemas through driver metadata, using the "%"
    * name pattern. Returns an empty array when there are none and null when the metadata call
    * fails, for example with no connection.
    */
   public TSqlTable[] getTables()
      {
      //Assume failure
      TSqlTable[] result = null;

      try
         {
         // Get object for metadata.
         DatabaseMetaData dbmd = connection.getMetaData();
         final ResultSet rs1 = dbmd.getTables(null,null,"%",new String[] { "TABLE","VIEW" }); // Table types
         final ResultSetMetaData rs2 = rs1.getMetaData();
         final int columnCount = rs2.getColumnCount();
         final ArrayList tables = new ArrayList();
         while(rs1.next())
            {
            TSqlTable t = new TSqlTable(rs1.getString("TABLE_CAT"),
                                        rs1.getString("TABLE_SCHEM"),
                                        rs1.getString("TABLE_NAME"),
                                        rs1.getString("TABLE_TYPE"),
                                        rs1.getString("REMARKS"));
            tables.add(t);
            }
         // Copies the raw ArrayList into a typed array so callers get TSqlTable[] without casting.
         result = new TSqlTable[tables.size()];
         for(int i=0; i<tables.size(); i++)
            result[i] = (TSqlTable)tables.get(i);
         tables.clear();
         }
      catch(Exception e)
         {
         if(MainWin != null)
            MainWin.appendToLog("TSqlDatabase","getTables",Thread.currentThread(),e,4,"Error connecting to database. " + dbName);
         else
            System.out.println(e);
         }

      //Return
      return(result);
      }

   /**
    * Returns null, not an empty array, when getTables fails, so callers can tell failure from an
    * empty database.
    */
   public String[] getTableNames()
      {
      //Assume failure
      String[] result = null;

      //Get tables
      TSqlTable[] tables = getTables();
      if(tables == null)
         return(null);
      
      //Otherwise create names
      result = new String[tables.length];
      for(int i=0; i<tables.length; i++)
         result[i] = tables[i].Name;
      
      //Return
      return(result);
      }

   /**
    * Checks the name case-insensitively against every table and view, ignoring schema. Any name
    * containing "V_R_" in any case returns true without querying.
    */
   public boolean tableExists(String name)
      {
      //Also allow tables that contain v_r_
      if(name.toUpperCase().indexOf("V_R_") >= 0)
         return(true);
      
      //Parse out schema if present
      String tableName = name;
      // Only the text after the first dot is compared: "dbo.Orders" checks "Orders", and "a.b.c"
      // checks "b.c".
      int i = name.indexOf(".");
      if(i >= 0)
         tableName = name.substring(i+1);
      
      //Log it
      MainWin.appendToLog("TSqlDatabase","tableExists",Thread.currentThread(),null,3,"Checking for table: " + tableName);
      
      //Assume failure
      boolean result = false;
      
      //Get table list
      TSqlTable[] tables = getTables();
      if(tables != null)
         {
         for(i=0; i<tables.length; i++)
            {
            if(tables[i].getTableName().equalsIgnoreCase(tableName))
               {
               result = true;
               break;
               }
            }
         }

      //Return
      return(result);
      }

   /**
    * Maps a numeric field type code and length to column type text for ALTER TABLE. Examples: (3,
    * 40) gives "varchar(40)"; 1, 19 or 25 give "varchar(5)" whatever the length; 8 gives "double"
    * when dbType is 1 and "float" for types 0, 2 and 3. Codes marked unsupported, codes not
    * listed, and the float or datetime groups under a dbType outside 0 to 3 all return null.
    */
   public String getSqlFieldType(int type,int length)
      {
      //Assume failure
      String result = null;

      switch(type)
         {
         case 1:
         case 19:
         case 25:
            result = "varchar(5)";
            break;
         case 2:
            result = "smallint";
            break;
         case 3:
         case 11:
         case 24:
         case 26:
            result = "varchar(" + Integer.toString(length) + ")";
            break;
         case 4:
         case 5:
         case 6:
         case 7:
            result = "int";
            break;
         case 8:
         case 9:
         case 12:
            switch(dbType)
               {
               case 0:
                  result = "float";
                  break;
               case 1:
                  result = "double";
                  break;
               case 2:
                  result = "float";
                  break;
               case 3:
                  result = "float";
                  break;
               }
            break;
         case 10:
         case 13:
         case 18:
         case 21:
            switch(dbType)
               {
               case 0:
                  result = "datetime";
                  break;
               case 1:
                  result = "datetime";
                  break;
               case 2:
                  result = "datetime";
                  break;
               case 3:
                  result = "datetime";
                  break;
               }
            break;
         
         case 15:
         case 16:
         case 20:
         case 22:
         case 23:
            //Unsupported
            result = null;
            break;
         }

      //Return
      return(result);
      }

   /**
    * Adds one column with ALTER TABLE. For example ("orders","qty",4,0) runs "ALTER TABLE orders
    * ADD qty int". Returns false without running anything when there is no connection or the type
    * code maps to null.
    */
   public boolean addColumn(String tableName,String fieldName,int fieldType,int fieldLength)
      {
      //Be assuming
      boolean result = false;

      //If there does not appear to be a connection
      if(connection == null)
         return(false);
      
      String typeString = getSqlFieldType(fieldType,fieldLength);

      if(typeString != null)
         {
         try
            {
            //Create the statment
            Statement statement = connection.createStatement();

            String cmdStr = "ALTER TABLE " + tableName + " ADD " + fieldName + " " + typeString;
            //Execute it
            int r = statement.executeUpdate(cmdStr);
            System.out.println("Result [" + r + "] for " + cmdStr);
            //Close statement
            statement.close();
            //Update result
            result = true;
            }
         catch(Exception e)
            {
            if(MainWin != null)
               MainWin.appendToLog("TSqlDatabase","addColumn",Thread.currentThread(),e,4,"Error getting record count");
            else
               System.out.println("Error in addColumn: " + e.toString());
            }
         }

      //Return
      return(result);
      }

   /**
    * Builds one placeholder per key name, so {"id","name"} gives "INSERT INTO t (id,name) VALUES
    * (?,?)". objs[i] is bound to parameter i+1 by setObject, so objs needs at least as many
    * entries as keyNames. Any failure is logged and returns false.
    */
   public boolean addRecord(String tableName,String[] keyNames,Object[] objs)
      {
      //Assume failure
      boolean result = false;

      //If there does not appear to be a connection
      if(connection == null)
         return(false);
      
      //Number of elements
      int n = keyNames.length;

      try
         {
         //Create the statement with place holders
         String cmdStr = "INSERT INTO " + tableName + " (";
         for(int i=0; i<n; i++)
            {
            cmdStr += keyNames[i];
            if(i < n-1)
               cmdStr += ",";
            }
         cmdStr += ") VALUES (";
         for(int i=0; i<n; i++)
            {
            cmdStr += (i < n-1) ? "?," : "?";
            }
         cmdStr += ")";
         //Now create the prepared statement
         PreparedStatement statement = connection.prepareStatement(cmdStr);
         //Now add obj values for each key
         for(int i=0; i<n; i++)
            statement.setObject(i+1,objs[i]);
         //Execute it
         statement.executeUpdate();
         //Close statement
         statement.close();
         //This was a success
         result = true;
         }
      catch(Exception e)
         {
         if(MainWin != null)
            MainWin.appendToLog("TSqlDatabase","execStatement",Thread.currentThread(),e,4,"Error in addRecord");
         else
            System.out.println("Error in addRecord: " + e.toString());
         }

      //Return
      return(result);
      }

   /**
    * Joins one condition per key with AND, so {"a","b"} gives "DELETE FROM t WHERE (a=?) AND
    * (b=?)". Every value is bound as a string, and keyValues needs as many entries as keyNames.
    */
   public boolean deleteRecord(String tableName,String[] keyNames,String[] keyValues)
      {
      //Assume failure
      boolean result = false;

      //If there does not appear to be a connection
      if(connection == null)
         return(false);
      
      try
         {
         String cmdStr = "DELETE FROM " + tableName + " WHERE ";
         for(int i=0; i<keyNames.length; i++)
            {
            if(i > 0)
               cmdStr += " AND ";
            cmdStr += "(" + keyNames[i] + "=?)";
            }
         //Create the statment with the key values as parameters
         PreparedStatement statement = connection.prepareStatement(cmdStr);
         for(int i=0; i<keyNames.length; i++)
            statement.setString(i+1,keyValues[i]);
         //Execute it
         statement.executeUpdate();
         //Close statement
         statement.close();
         //Update result
         result = true;
         }
      catch(Exception e)
         {
         if(MainWin != null)
            MainWin.appendToLog("TSqlDatabase","deleteRecord",Thread.currentThread(),e,4,"Error deleting record");
         else
            System.out.println("Error in deleteRecord: " + e.toString());
         }

      //Return
      return(result);
      }

   /**
    * Types 1, 2 and 3 ask the driver for its identifier quote, falling back to '"' when blank, and
    * quote each dot-separated part, doubling any quote inside. With a backtick, "sales.orders"
    * becomes `sales`.`orders`. Other types wrap the whole name, dots included, in double quotes.
    */
   private String quoteTableName(String tableName) throws SQLException
      {
      if(!(dbType == 2 || dbType == 3 || dbType == 1))
         return("\"" + tableName.replace("\"","\"\"") + "\"");
      String q = connection.getMetaData().getIdentifierQuoteString();
      if(q == null || q.trim().length() == 0)
         q = "\"";
      q = q.trim();
      // The -1 limit keeps empty parts, so "a." still yields two quoted parts, the second one
      // empty.
      String[] parts = tableName.split("\\.",-1);
      StringBuilder sb = new StringBuilder();
      for(int i=0; i<parts.length; i++)
         {
         if(i > 0)
            sb.append(".");
         sb.append(q).append(parts[i].replace(q,q + q)).append(q);
         }
      return(sb.toString());
      }

   /**
    * Reads only the metadata of a "select * from" query to describe each column, without reading
    * rows. Returns null when there is no connection or the query fails, and leaves the type and
    * class names at their defaults.
    */
   public TSqlField[] getFields(String tableName)
      {
      if(connection == null)
         return(null);

      //Assume failure
      TSqlField[] result = null;

      try
         {
         //Create a statement to dump all the recrods in the table
         Statement statement = connection.createStatement();
         String sql = "select * from " + quoteTableName(tableName);
         statement.executeQuery(sql);
         //Get the record set
         ResultSet rs = statement.getResultSet();
         //Get the metadata
         if(rs != null)
            {
            //Get the metadate
            ResultSetMetaData rsmd = rs.getMetaData();
            //If metadata ok
            if(rsmd != null)
               {
               // Metadata columns are numbered from 1, so column i+1 fills array slot i.
               result = new TSqlField[rsmd.getColumnCount()];
               for(int i=0; i<result.length; i++)
                  {
                  result[i] = new TSqlField();
                  result[i].setName(rsmd.getColumnName(i+1));
                  result[i].setLabel(rsmd.getColumnLabel(i+1));
                  result[i].setSqlType(rsmd.getColumnType(i+1));
                  result[i].setPrecision(rsmd.getPrecision(i+1));
                  result[i].setScale(rsmd.getScale(i+1));
                  }
               }
            }
         //Close the statment
         statement.close();
         }
      catch(Exception e)
         {
         MainWin.appendToLog("TSqlDatabase","getFields",Thread.currentThread(),e,4,"Error getting fields in table");
         }

      //Return
      return(result);
      }

   /**
    * Passes on null from getFields after logging it, so callers must check for it.
    */
   public String[] getFieldNames(String tableName)
      {
      TSqlField[] fields = getFields(tableName);
      if(fields == null)
         {
         MainWin.appendToLog("TSqlDatabase","getFieldNames",Thread.currentThread(),null,3,"getFieldNames result is null");
         
         return(null);
         }

      String[] result = new String[fields.length];
      for(int i=0; i<fields.length; i++)
         result[i] = fields[i].getName();
      return(result);
      }
   
   /**
    * Renders the table as HTML rows: a header of column labels, then up to numRecordsToDisplay
    * rows, or all rows when that value is negative (0 gives only the header). Null values become
    * &nbsp; cells. On any failure the partial HTML is discarded and a plain error message is
    * returned instead.
    */
   public String dumpToHtml(String tableName,int numRecordsToDisplay)
      {
      //First of all, validate that the table exists
      if(!tableExists(tableName))
         {
         return("Cannot dumpRecords for " + tableName + " because table does not exist");
         }

      StringBuilder sb = new StringBuilder();
      sb.append("<table>");
      try
         {
         //Create a statement to dump all the records in the table
         String sql = "select * from " + quoteTableName(tableName);
         MainWin.appendToLog("TSqlDatabase","dumpToHtml",Thread.currentThread(),null,3,"Select statement: " + sql);
         // Uses createStatement, which returns null on failure; the resulting exception lands in
         // the catch below and becomes the error text.
         Statement statement = createStatement();
         statement.executeQuery(sql);
         //Get the record set
         ResultSet rs = statement.getResultSet();
         //Get the metadata
         if(rs != null)
            {
            //Get the metadate
            ResultSetMetaData rsmd = rs.getMetaData();
            //If metadata ok
            if(rsmd != null)
               {
               //Get the number of columns
               int numColumns = rsmd.getColumnCount();
               //Write the field names
               sb.append("<tr>");
               for(int i=0; i<numColumns; i++)
                  {
                  sb.append("<th align='left'>" + rsmd.getColumnLabel(i+1) + "</th>");
                  }
               sb.append("</tr>");
               //Write the data records
               int numRecords = 0;
               while(rs.next() && (numRecordsToDisplay < 0 || numRecords < numRecordsToDisplay))
                  {
                  //Write the record as a table row
                  sb.append("<tr>");
                  for(int i=0; i<numColumns; i++)
                     {
                     Object value = rs.getObject(i+1);
                     if(value == null)
                        sb.append("<td>&nbsp;</td>");
                     else
                        {
                        sb.append("<td>" + value.toString() + "</td>");
                        }
                     }
                  sb.append("</tr>");
                  //Increment the number of records
                  numRecords++;
                  }
               }
            //If metadata is null
            else
               {
               MainWin.appendToLog("TSqlDatabase","dumpToHtml",Thread.currentThread(),null,4,"Resultset metadata is null");
               sb.setLength(0);
               sb.append("Error: Resultset metadata is null");
               }
            //if resultset is null
            }
         else
            {
            MainWin.appendToLog("TSqlDatabase","dumpToHtml",Thread.currentThread(),null,4,"Resultset is null");
            sb.setLength(0);
            sb.append("Error: Resultset is null");
            }
         //Close the statment
         statement.close();
         }
      catch(Exception e)
         {
         MainWin.appendToLog("TSqlDatabase","dumpToHtml",Thread.currentThread(),e,4,"Error in dumpToHtml");
         sb.setLength(0);
         sb.append("Error in dumpToHtml" + e.toString());
         }

      //Return
      return(sb.toString());
      }

   /**
    * Maps each upper-cased database name to its probe, so names differing only in case share one
    * entry. The type, user and password of the first call for a name are kept for every later
    * call.
    */
   private static Hashtable hashDatabaseExists = new Hashtable();

   /**
    * Returns the cached existence for the name, probing again only when that entry's recheck
    * interval has passed.
    */
   public static boolean databaseExists(String name,int type,String user,String pass)
      {
      //Assume failure
      boolean result = false;

      //First of all check the hash to see if we have a result already
      TDatabaseExists de = null;
      if(hashDatabaseExists.containsKey(name.toUpperCase()))
         de = (TDatabaseExists)hashDatabaseExists.get(name.toUpperCase());
      else
         {
         //Create the object to check existence
         de = new TDatabaseExists(name,type,user,pass);
         hashDatabaseExists.put(name.toUpperCase(),de);
         }

      //Return existence
      return(de.exists());
      }
   
   /**
    * Remembers one database's connection settings and the outcome of its last probe.
    */
   private static class TDatabaseExists
      {
      //Data
      String  Name        = "";
      String  User        = "";
      String  Pass        = "";
      /**
       * Starts at 0 so the time since the epoch always exceeds the interval, forcing a probe on
       * the first call.
       */
      long    dtLastCheck = 0;
      int     Type        = 0;
      boolean Exists      = false;
      
      TDatabaseExists(String name,int type,String user,String pass)
         {
         Name = name;
         Type = type;
         User = user;
         Pass = pass;
         }
      
      long getTimeSinceCheck()
         {
         Date dtNow = new Date();
         return(dtNow.getTime() - dtLastCheck);
         }
         
      /**
       * Rechecks after 10 minutes when the database last existed and after 1 minute when it did
       * not. A probe opens a full instance, holds it for a second, then disposes it, so the caller
       * blocks for at least that long.
       */
      boolean exists()
         {
         //Set the check time depending on whether we last checked that it existed
         long checkTime = Exists ? 10*60*1000  : 1*60*1000;
 
         //If our check interval is exceeded
         if(getTimeSinceCheck() > checkTime)
            {
            //Assume failure
            boolean result = false;

            //Make connection
            TSqlDatabase db = new TSqlDatabase(Name,Type,User,Pass);
            result = new Boolean(db.isValid());
            try
               {
               Thread.sleep(1000);
               }
            catch(Exception ee){}
            db.dispose();
            db = null;
            //Save the existence
            Exists = result;
            //Update the last check time
            Date dtNow = new Date();
            dtLastCheck = dtNow.getTime();
            }
         
         //Return last existence
         return(Exists);
         }
      }
   
   }
