/*
 * Presents one table of a SQL database as a record-oriented driver. Records are addressed by an
 * integer index into an in-memory list of key values, and single fields are read and written by
 * SQL against that list. The constructor parses the connection parameters and the key field names.
 * makeEditableFile then connects, matches the driver's fields to the table's columns and loads the
 * sorted key list, and getField, putField, initializeNewRecord and packRecords rely on that list.
 * Reads go through a cache keyed by record index and field ID, which successful writes, new
 * records and deletions clear. Update and per-field select statements are prepared once per field
 * ID and reused.
 */
package drivers.other;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.charutil;
import utility.dateutil;
import utility.memory;
import utility.objectutil;
import utility.sql.TSqlDatabase;

public class TOdbcDatabase extends TAbstractDriver
{
    
    /**
     * Shared log window taken from Aspect when the class loads; every log call in this driver goes
     * through it.
     */
    private static TMainWin                      MainWin = Aspect.MainWin;
    
    /**
     * Created in the constructor according to the file type; it stays null for file types other
     * than 29, 30 and 37.
     */
    TSqlDatabase    SqlDb = null;
    /**
     * Key field IDs in driver-structure order. A key's position here is also its slot in
     * TValuesObj.KeyValues and its parameter offset in the update statement.
     */
    String[]        arKeyFields = null;
    /**
     * Comma-joined, double-quoted key IDs, for example "ID","LINE", pasted directly into select
     * lists and order-by clauses.
     */
    String          sKeyFields = "";
    /**
     * Holds one TValuesObj per record, kept sorted by TValuesObj.compareTo so binarySearch works
     * on it. A record's index in this list is the recNum used by getField, putField and
     * packRecords.
     */
    ArrayList       KeyValuesColl = new ArrayList();
    
    String dbName = "";
    String dbHost = "";
    String dbPort = "";
    String dbTable = "";
    String dbUser = "";
    String dbPassword = "";
    String dbUrl = "";
    String dbFilter = "";
    /**
     * Either " Where <filter> " or empty; appended after the table name in every select.
     */
    String sWhere = "";
    
    /**
     * Chooses identifier quoting and date formats in the SQL built here, while the constructor
     * picks the connection form from AppDriversObject.FileType.
     */
    private int         DriverType = -1;
    
    /**
     * Value cache keyed by "recNum|fieldID", for example "5|PRICE" for field PRICE of record 5.
     */
    private Hashtable   hashedFields = new Hashtable();
    
    
    /**
     * Quoted, comma-joined list of the driver columns found in the table; set by makeEditableFile
     * and used only by the queries for tables without keys.
     */
    private String      sOrderBy = "";
    /**
     * Set once duplicate keys are seen while loading; putField refuses every write after that.
     */
    private boolean     bInvalidKeys = false;
    private boolean bInvalidKeysWarningIssued = false;
    
    /**
     * Cleared when the column list or the key list cannot be read.
     */
    private boolean     IsValid = true;        
    
    /**
     * Prepared update and select statements, keyed by field ID and reused for every later call on
     * that field.
     */
    Hashtable           hashPrepPutStmt = new Hashtable();
    Hashtable           hashPrepGetStmt = new Hashtable();
    
    
    /*------------------------------------------------------------
      Constructor
    */
    public TOdbcDatabase(TApplication app, TAppDriversObject dro, int runMode, boolean readOnly, int driverType)
   {
        super(app, dro, runMode, readOnly);
        
        DriverType = driverType;

	    // Spaces are swapped for newlines before the '|'-separated parameters are parsed, and
	    // swapped back in each value, so a value keeps its spaces; a newline already in the string
	    // comes back as a space.
	    String sParams = charutil.replaceChar(AppDriversObject.FileName.toString(), ' ', '\n');
	    
        dbName = charutil.replaceChar(charutil.getParamValue(sParams,"Name",'|'), '\n', ' ');
        dbHost = charutil.replaceChar(charutil.getParamValue(sParams,"Host",'|'), '\n', ' ');
        dbPort = charutil.replaceChar(charutil.getParamValue(sParams,"Port",'|'), '\n', ' ');
        dbTable = charutil.replaceChar(charutil.getParamValue(sParams,"Table",'|'), '\n', ' ');
        dbUser = charutil.replaceChar(charutil.getParamValue(sParams,"User",'|'), '\n', ' ');
        dbPassword = charutil.replaceChar(charutil.getParamValue(sParams,"Pass",'|'), '\n', ' ');
        dbFilter = charutil.replaceChar(charutil.getParamValue(sParams,"Filter",'|'), '\n', ' ');
        dbUrl = charutil.replaceChar(charutil.getParamValue(sParams,"Url",'|'), '\n', ' ');

		System.out.println("dbName="+dbName);
		System.out.println("dbHost="+dbHost);
		System.out.println("dbPort="+dbPort);
		System.out.println("dbTable="+dbTable);
		System.out.println("dbUser="+dbUser);
		System.out.println("dbPassword="+(dbPassword.length() > 0 ? "****" : ""));
		System.out.println("dbFilter="+dbFilter);
		System.out.println("dbUrl="+dbUrl);
		
		// A blank filter adds no where clause; a non-blank one is inserted verbatim into selects
		// and, in putField, after an AND.
		if (dbFilter.trim().length() > 0)
		{
			sWhere = " Where "+dbFilter+" ";
		}
		
        // The connection form depends on file type 29, 30 or 37; any other type leaves SqlDb null.
        switch (AppDriversObject.FileType)
        {
            case 29:
                SqlDb = new TSqlDatabase(dbName, 0, dbUser, dbPassword);
                break;
                
            case 30:
                SqlDb = new TSqlDatabase(dbHost, dbPort, dbName, 1, dbUser, dbPassword, dbUrl);
                break;
                
            case 37:
                SqlDb = new TSqlDatabase(2, AppDriversObject.FileName.toString());
                break;
            default:
        }

        // build a comma-delimited string of key-fields
        sKeyFields = "";
        
		// Key IDs are collected in driver-structure order, so key fields A then B give "A","B".
		// That order fixes the column order in queries and the comparison order of keys.
		for (int i=0; i < DriverStruct.FieldColl.size(); i++)
	    {
            TDriverStructRecord structRec = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
            
            if (structRec.KeyField == true)
            {
                if (sKeyFields.length() > 0)
                {
                    sKeyFields += ",";
                }
                sKeyFields += "\""+structRec.ID+"\"";
            }
            
        }
        
        if (sKeyFields.length() > 0)
        {
            // The quoted list is split into arKeyFields by charutil.getSubStringArray.
            arKeyFields = charutil.getSubStringArray(sKeyFields, ',', true);
        }
        else
        {
            // An empty array rather than null keeps the length checks elsewhere working. With no
            // keys, records are identified by row position, and putField refuses writes.
            arKeyFields = new String[0];
            
            MainWin.appendToLog("TOdbcDatabase", "init", Thread.currentThread(), null, 4, "No key fields defined for table \""+dbTable+"\" in database \""+dbName+"\"");
        }
	    
   }

    
    /**
     * Clears the key list and the cache, then disposes the database object.
     */
    public synchronized void dispose()
    {
        KeyValuesColl.clear();
        hashedFields.clear();
        
        SqlDb.dispose();
    }
    
    
    /*------------------------------------------------------------
      Connect to the database and make sure all the driver fields
      exist as columns in the table
    */
    public synchronized int makeEditableFile() throws IOException
	{

        // A failed connect returns 0 before any state changes; IsValid is set true only after a
        // successful connect.
        if (SqlDb.connect() == true)
        {
        	System.out.println("TOdbcDatabase.makeEditableFile connect=true");
            IsValid = true;
        } else {
        	System.out.println("TOdbcDatabase.makeEditableFile connect=false");
            return 0;
        }
	
        StringBuilder sbAppendFields = new StringBuilder();
        
        MainWin.appendToLog("TOdbcDatabase", "makeEditableFile", Thread.currentThread(), null, 3, "makeEditableFile calling getFieldNames()");
		
        // The column names of the table are used both to check the driver fields and to build
        // sOrderBy.
        String[] arDbFields = SqlDb.getFieldNames(dbTable);
        
        // A missing column list marks the driver invalid and stops before any column is added.
        if (arDbFields == null)
        {
	    	MainWin.appendToLog("TOdbcDatabase", "makeEditableFile", Thread.currentThread(), null, 3, "makeEditableFile getFieldNames is null");
            IsValid = false;
            return 0;
        } else {
	    	MainWin.appendToLog("TOdbcDatabase", "makeEditableFile", Thread.currentThread(), null, 3, "makeEditableFile getFieldNames is not null,  Len="+arDbFields.length);
        	
        }

        // make sure all the driver fields exist in the database
        for (int i=0; i < DriverStruct.FieldColl.size(); i++)
        {
            TDriverStructRecord structRec = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
            
            // Virtual and calculated fields have no column in the table and are skipped.
            if ((structRec.IsVirtual == false) && (structRec.IsCalculated == false))
            {
                boolean bFound = false;
                
                if (arDbFields != null)
                {
                    for (int f=0; f<arDbFields.length; f++)
                    {
                        // Names match ignoring case, and the loop keeps scanning after a match.
                        if (arDbFields[f].equalsIgnoreCase(structRec.ID))
                        {
                            bFound = true;
                        }
                    }
                }
    
                if (bFound == true)
                {
                    // Found columns are appended with a leading comma; fields A and B give
                    // ,"A","B".
                    sbAppendFields.append(",\""+structRec.ID+"\"");
                }
                
                if (bFound == false)
                {
                    // A driver whose ID starts with POS in any letter case never gets a column
                    // added; the first missing column ends the method with 0.
                    if (AppDriversObject.DriverID.toString().toUpperCase().startsWith("POS"))
                    {
                        MainWin.appendToLog("TOdbcDatabase", "makeEditableFile", Thread.currentThread(), null, 4, "Cannot locate field \""+structRec.ID+"\" in table \""+dbTable+"\" in database \""+dbName+"\" and not creating one because it appears to be a POS driver");
                        return 0;
                    } else {
                        System.out.println("adding new field named \""+structRec.ID+"\" to database \""+dbName+"\"");
                        
                        // A new column is created from the field's type and array size, but it is
                        // not added to sOrderBy.
                        SqlDb.addColumn(dbTable, structRec.ID, structRec.FieldType, structRec.ArraySize);
                    }
                }
            }
            
        }
        
        if (sbAppendFields.length() > 0)
        {
            // Drops the leading comma, so ,"A","B" becomes "A","B".
            sbAppendFields.deleteCharAt(0);
        }
        
        sOrderBy = sbAppendFields.toString();
        
        // The keys are loaded after sOrderBy is set, because the query for a table without keys
        // orders by it.
        getKeyValuesCollection();
        
        // getKeyValuesCollection clears IsValid when its query fails, and this check turns that
        // into a 0 result.
        if (IsValid == false)
        {
            return 0;
        }
        
		return 1;
	}
	
	public boolean isValid()
	{
        System.out.println("TOdbcDatabase.isValid = "+IsValid);
	    return IsValid;
	}
	
	
    /*------------------------------------------------------------
      Check whether any key fields are defined
    */
    public boolean keysDefined()
    {
        // True only when at least one key field is defined; TValuesObj uses it to choose between
        // key and position ordering.
        if ((arKeyFields != null) && (arKeyFields.length > 0))
        {
            return true;
        }
        
        return false;
    }
    
    
	/*------------------------------------------------------------
	  Get the number of records
	*/
	public int getRecordCount()
	{
	    // Counts the entries in the key list, not the table rows, so duplicate-key rows dropped at
	    // load time are not included.
	    return KeyValuesColl.size();
	}
	

	/*------------------------------------------------------------
        insert all the keys in order which correspond to all the elements
        NOTE: if no keys are defined, the first field of the table is
        selected and records are identified by their position
	*/
	private void getKeyValuesCollection()
	{

        String          sSql = "select ";
        String          sql = "";
		int 			nDuplicateKeys = 0;
		

        KeyValuesColl.clear();
        
        // Without keys, the first driver field is selected and rows come back in sOrderBy order,
        // so a record's index is its row position in that order.
        if (arKeyFields.length == 0)
        {
            // choose the first field in the table as the key
            String field1 = ((TDriverStructRecord)DriverStruct.getDriverStructRecord(0)).ID;
            
            // Quoting depends on DriverType: 37 quotes only the column, 30 quotes nothing, and any
            // other type quotes both the column and the table.
            if (DriverType == 37)
            {
                sql = (sSql+"\""+field1+"\" from "+dbTable+sWhere+" order by "+sOrderBy);
            } else if (DriverType == 30) {
                sql = (sSql+field1+" from "+dbTable+sWhere+" order by "+sOrderBy);
            } else {
                sql = (sSql+"\""+field1+"\" from \""+dbTable+"\""+sWhere+" order by "+sOrderBy);
            }
        } else {
            // database is defined as having explicit keys, so create a sql command based on the keys
            if (DriverType == 30)
            {
                for (int i=0; i < arKeyFields.length; i++)
                {
                    if (i > 0)
                    {
                        sSql += ",";
                    }
                   
                    sSql += arKeyFields[i];
                }
                
                sql = (sSql+" from "+dbTable+sWhere);
            } else {
                for (int i=0; i < arKeyFields.length; i++)
                {
                    if (i > 0)
                    {
                        sSql += ",";
                    }
                   
                    sSql += "\""+arKeyFields[i]+"\"";
                }
                
                if (DriverType == 37)
                {
                    sql = (sSql+" from "+dbTable+sWhere);
                } else {
                    sql = (sSql+" from \""+dbTable+"\""+sWhere);
                }
            }
        }         
        
		Statement result = null;
		try
		{
            // make a key array for each unique record in the database, in ascii sort order
            result = SqlDb.createStatement();
            result.executeQuery(sql);
            
            ResultSet rs = result.getResultSet();
            
            if (rs != null)
            {
                int values;
                // The column count tells TValuesObj whether a value column follows the keys; here
                // there is none, so FieldValue stays empty.
                int columnCount = rs.getMetaData().getColumnCount();
    
                
                // values counts the rows and becomes each record's dbIndex.
                for (values=0; rs.next(); values++)
                {
                    TValuesObj valueRec = new TValuesObj(rs, columnCount, values);
                    
                    int pos = -1;
                    // Insertion point from binarySearch. With keys "A","C" loaded, "B" returns -2,
                    // and abs(-2+1) = 1 places it between them. Without keys, dbIndex grows with
                    // each row, so with 3 entries the search returns -4 and the row goes to index
                    // 3, the end.
                    pos = Collections.binarySearch(KeyValuesColl, valueRec);
                    
                    if (pos < 0)
                    {
                        KeyValuesColl.add(Math.abs((pos + 1)), valueRec);
                    } else {
                        // A row whose key equals one already in the list is counted and dropped,
                        // so the record count can be lower than the table's row count.
                        nDuplicateKeys++;
                    }
                    
                }
            } else {
                MainWin.appendToLog("TOdbcDatabase", "getKeyValuesCollection", Thread.currentThread(), null, 4, "Error: Got null resultset in getKeyValuesCollection in database "+dbTable);
            }
			
            result.close();
            
            if (nDuplicateKeys > 0)
            {
                MainWin.appendToLog("TOdbcDatabase", "getKeyValuesCollection", Thread.currentThread(), null, 4, "Warning: Keys do not define unique records in table \""+dbTable+"\" in database \""+dbName+"\" ("+nDuplicateKeys+" duplicate records)");
                // Flags the keys as not unique, which blocks every later putField.
                bInvalidKeys = true;
            }
		}
	 
		catch (Exception e) 
		{
		    MainWin.appendToLog("TOdbcDatabase", "getKeyValuesCollection", Thread.currentThread(), e, 4, "Error in getValuesColl in table \""+dbTable+"\" in database \""+dbName+"\". "+e.toString());
		    // Any failure, including a RuntimeException from TValuesObj, marks the driver invalid
		    // and can leave the list partly filled.
		    IsValid = false;
		}
		finally
		{
		    // Closes the statement on the exception path as well; closing a JDBC Statement that is
		    // already closed has no effect.
		    try
		    {
		        if (result != null)
		        {
		            result.close();
		        }
		    }
		    catch (Exception e2)
		    {
		    }
		}

	}
	
	
	
	/*------------------------------------------------------------
	  Clear the cached field values
	*/
	public synchronized void clearBuffer()
	{
        // Only cached values are dropped; the prepared statements in hashPrepPutStmt and
        // hashPrepGetStmt are kept.
        hashedFields.clear();
	}

    
    /*------------------------------------------------------------
      Check to see if the specified field ID is defined as a key
    */
    public boolean isKeyField(String sFieldID)
    {
        // Compares IDs ignoring case, so "id" matches a key declared as "ID".
        for (int i=0; i < arKeyFields.length; i++)
        {
            if (arKeyFields[i].equalsIgnoreCase(sFieldID) == true)
            {
                return true;
            }
        }

        return false;
    }
    

    /*------------------------------------------------------------
      initialize keys and optionally set a default value using the calculated field feature that already exists for virtual and calculated fields
    */
    public synchronized int initializeNewRecord(boolean bValuesFromCalc)
    {
        // A first pass sizes the arrays. Key fields always count, and non-key fields with a
        // DefaultOnInsert formula count only when bValuesFromCalc is true.
        int elementsToInit = 0;
        
        /////////////////////////
        // build a sql insert string
        for (int i=0; i < DriverStruct.FieldColl.size(); i++)
        {
            TDriverStructRecord structRec = (TDriverStructRecord)DriverStruct.FieldColl.get(i); 
            
            if (structRec.KeyField == true)
            {
                elementsToInit++;
            } else if ((structRec.DefaultOnInsert.length() > 0) && (bValuesFromCalc == true)) {
                elementsToInit++;
            }    
        }
        
        // With nothing to insert, it logs and returns the current size, which is the index one
        // past the last record.
        if (elementsToInit == 0)
        {
            MainWin.appendToLog("TOdbcDatabase", "initializeNewRecord", Thread.currentThread(), null, 4, "Error adding record to database.  No fields to initialize in "+dbName);
            return KeyValuesColl.size();
        }
        
        // The no-argument constructor leaves KeyValues sized to the key count but unfilled; the
        // loop below fills the key slots.
        TValuesObj valueRec = new TValuesObj();

        /////////////////////////
        // initialize the new record
        String[] arFields = new String[elementsToInit];
        String[] arValues = new String[elementsToInit];
        
        int z = 0;
        
        // build a sql insert string
        for (int i=0; i < DriverStruct.FieldColl.size(); i++)
        {
            TDriverStructRecord structRec = (TDriverStructRecord)DriverStruct.FieldColl.get(i); 

            // A key's DefaultOnInsert is evaluated even when bValuesFromCalc is false. Without an
            // evaluator or a formula, the key is inserted as an empty string.
            if (structRec.KeyField == true)
            {
                arFields[z] = structRec.ID;

                arValues[z] = "";
                
                
                /////////////////////////
                // check for calculated key fields and initialize value array if they are calculated
                if (FormulaEvaluator != null)
                {
                    if (structRec.DefaultOnInsert.length() > 0)
                    {
                        // The formula is evaluated for record number KeyValuesColl.size(), the
                        // index one past the last existing record, and the result is converted to
                        // text by field type.
                        Object oValue = FormulaEvaluator.getFormulaValue(structRec.DefaultOnInsert, KeyValuesColl.size(), 0);

                        arValues[z] = objectutil.convertFieldTypeToString(structRec.FieldType, oValue);
                    }
                }
                
                
                /////////////////////////
                // see if the new record fielded is tagged as a key field.  If so initialize the keys array
                for (int q=0; q < arKeyFields.length; q++)
                {
                    // The key value is copied into the slot matching the key's position in
                    // arKeyFields, so the in-memory entry sorts the same way a loaded row would.
                    if (arKeyFields[q].equalsIgnoreCase(structRec.ID) == true)
                    {
                        valueRec.KeyValues[q] = arValues[z];
                    }
                }

                z++;

            } else if ((structRec.DefaultOnInsert.length() > 0) && (bValuesFromCalc == true)) {
            
                // A non-key default goes only into the insert. It is not held in memory, and
                // getField later reads it from the table.
                arFields[z] = structRec.ID;

                arValues[z] = "";
              
                /////////////////////////
                // check for calculated key fields and initialize value array if they are calculated
                if (FormulaEvaluator != null)
                {
                    if (structRec.DefaultOnInsert.length() > 0)
                    {
                        Object oValue = FormulaEvaluator.getFormulaValue(structRec.DefaultOnInsert, KeyValuesColl.size(), 0);

                        arValues[z] = objectutil.convertFieldTypeToString(structRec.FieldType, oValue);
                    }
                }
                
                
                /////////////////////////
                // see if the new record fielded is tagged as a key field.  If so initialize the keys array
                for (int q=0; q < arKeyFields.length; q++)
                {
                    if (arKeyFields[q].equalsIgnoreCase(structRec.ID) == true)
                    {
                        valueRec.KeyValues[q] = arValues[z];
                    }
                }

                z++;
                
            }
        }
        
        // insert the record in the database
        SqlDb.addRecord(dbTable, arFields, arValues);
        
        // find the position for the new element
        valueRec.dbIndex = KeyValuesColl.isEmpty() ? 0 : ((TValuesObj)KeyValuesColl.get(KeyValuesColl.size()-1)).dbIndex + 1;
        // dbIndex is one more than that of the last list entry, or 0 for an empty list; it decides
        // placement only when no keys are defined, where the record goes last. With keys "A","C",
        // a new key "B" returns -2 and becomes position 1.
        int newRecordPosition = Collections.binarySearch(KeyValuesColl, valueRec);
        
        if (newRecordPosition < 0)
        {
            // add the ValuesObject at the next array slot
            newRecordPosition = Math.abs(newRecordPosition + 1);
            KeyValuesColl.add(newRecordPosition, valueRec);
            // Inserting shifts the indices of every later record, so values cached by index would
            // point to the wrong rows.
            hashedFields.clear(); // the cached values are kept by record index
        } else {
            // The row has already been added to the table; the list is left unchanged and the
            // position of the equal existing entry is returned.
            MainWin.appendToLog("TOdbcDatabase", "initializeNewRecord", Thread.currentThread(), null, 4, "Duplicate key found in initializeNewRecord in "+dbTable);
        }
        
        
        // The caller receives the index under which the new record is now addressed.
        return newRecordPosition;
    }
    

    /*------------------------------------------------------------
      Put a field's value into the edit file at the appropriate location
    */
    public synchronized int putField(TDriverStructRecord structRecord, int recNum, Object fieldValueObj)
    {
        String          sql;

        
        ///////////////////////////
        // do checks for loading data errors
        if (bInvalidKeys == true)
        {
            MainWin.appendToLog("TOdbcDatabase", "putField", Thread.currentThread(), null, 4, "Cannot write to table \""+dbTable+"\" because keys are not unique in "+dbName);
            return 0;
        }
        
        if (arKeyFields.length == 0)
        {
            MainWin.appendToLog("TOdbcDatabase", "putField", Thread.currentThread(), null, 4, "Cannot write to table \""+dbTable+"\" because no key fields are defined in "+dbName);
            return 0;
        }
        
        // Mode 1 is the only mode in which writes are accepted.
        if (Mode != 1)
        {
            MainWin.appendToLog("TOdbcDatabase", "putField", Thread.currentThread(), null, 4, "Cannot write to table \""+dbTable+"\" because database \""+dbName+"\" opened in read-only mode");
            return 0;
        }


        if (structRecord == null)
        {
            MainWin.appendToLog("TOdbcDatabase", "putField", Thread.currentThread(), null, 4, "Invalid field pointer writing value: "+objectutil.convertToString(fieldValueObj)+" in table \""+dbTable+"\" in database \""+dbName+"\"");
            return 0;
        }
        
        // Token fields are stored as text in the application's token store, and 1 is returned
        // without touching the table.
        if (structRecord.IsToken == true)
        {
            String sTokenValue = objectutil.convertFieldTypeToString(structRecord.FieldType, fieldValueObj);
            
            TMainWin.Application.setTokenValue(structRecord.ID, sTokenValue);
            
            return 1;
        }
        
        if (structRecord.IsVirtual == true)
        {
            return 0;
        }
        
        // A null value is never written; it returns 0.
        if (fieldValueObj == null)
        {
            return 0;
        }
        
		
		
		// recNum must be a valid index into KeyValuesColl; this lookup sits outside the try, so a
		// bad index throws to the caller.
		TValuesObj valueRec = (TValuesObj)KeyValuesColl.get(recNum);
        
        
        /////////////////////////
        // use the prepared statement which can be reused (it is always the same except for the value to update)
        PreparedStatement pStmt = (PreparedStatement)hashPrepPutStmt.get(structRecord.ID);
        
        if (pStmt == null)
        {
            sql = "update "+dbTable+" set "+"\""+structRecord.ID+"\""+"=? where ";
                
            
            for (int k=0; k < arKeyFields.length; k++)
            {
                if (k > 0)
                {
                    sql += " and ";
                }
                
                sql += "(\""+arKeyFields[k]+"\""+"=?)";
            }
            
            // For DriverType 30, every double quote is removed before the filter is appended, so
            // quotes inside the filter are kept.
            if (DriverType == 30)
            {
                sql = charutil.removeChar(sql, '\"');
            }
            
            if (dbFilter.length() > 0)
            {
                // The filter limits the update to rows the driver loaded in the first place.
                sql += " AND "+dbFilter;
            }
            
            pStmt = SqlDb.prepareStatement(sql);
            
            hashPrepPutStmt.put(structRecord.ID, pStmt);
        }
        
        
        try
        {
            String sNewValue = null;
            
            if (fieldValueObj instanceof Date) 
            {
                // Dates are formatted as yyyy-MM-dd HH:mm:ss for DriverType 30 and MM-dd-yyyy
                // HH:mm:ss otherwise; other values are converted by field type, and all are bound
                // as strings.
                sNewValue = dateutil.formatDate((Date)fieldValueObj, DriverType == 30 ? "yyyy-MM-dd HH:mm:ss" : "MM-dd-yyyy HH:mm:ss");
            } else {
                sNewValue = objectutil.convertFieldTypeToString(structRecord.FieldType, fieldValueObj);
            }
            
            // set the prepared statement fields with this iteration's values
            pStmt.setObject(1, sNewValue);
            
            
            for (int h=0; h < arKeyFields.length; h++)
            {
                // Key parameters start at 2, because parameter 1 is the new value; their values
                // come from the in-memory entry, not from the table.
                pStmt.setObject((h+2), valueRec.KeyValues[h]);
            }
            
            
            // After a successful update, the whole cache is cleared, not only this field, and
            // Modified is set.
            pStmt.executeUpdate(); 
            
                
            // clear the field cache
            clearBuffer();
            
            
            Modified = true;

        }
        
		catch (Exception e) 
        {
		    // Any SQL or conversion failure is logged and reported as 0.
		    MainWin.appendToLog("TOdbcDatabase", "putField", Thread.currentThread(), e, 4, "Error in putField");
		    return 0;
        }

        
        return 1;
    }
    
	

	/*------------------------------------------------------------
	  Read a value from the table at the specified index 
	*/
	public synchronized Object getField(TDriverStructRecord structRecord, int recNum)
	{
        String          sql = "";
		ResultSet 		rs;
        Object          fieldValue = null;
        
        // A null field descriptor gives null without any lookup.
        if (structRecord == null)
        {
            return null;
        }
        
        // Token fields are read from the application's token store and skip the cache.
        if (structRecord.IsToken == true)
        {
            String sTokenValue = TMainWin.Application.getTokenValue(structRecord.ID);
            
            return objectutil.convertStringToFieldType(structRecord.FieldType, sTokenValue, 0);
        }

        
        // first, check to see if data is already in a buffer.  Clear the buffer as soon as
        // data is written to the database and the clearBuffer() method is called
        Object oCachedValue = null;
        
        // The cache key combines index and ID, for example "12|PRICE" for record 12.
        String  sHashID = Integer.toString(recNum)+"|"+structRecord.ID;
        
        oCachedValue = hashedFields.get(sHashID);
            
        if (oCachedValue != null)
        {
            return oCachedValue;
        }
        
        // Virtual and calculated fields need no SQL; a virtual field that is not calculated
        // returns null here.
        if ((structRecord.IsVirtual == true) || (structRecord.IsCalculated == true))
        {
            if (structRecord.IsCalculated == true)
            {
                fieldValue = calculateField(structRecord, recNum);
                
                if (fieldValue == null)
                {
                    // A calculation that yields null is replaced by the error value for the field
                    // type.
                    fieldValue = objectutil.getErrorValue(structRecord.FieldType);
                    System.out.println("********* set dbase field to "+fieldValue.toString()+" for "+structRecord.ID+" R="+recNum);
                }
            }

            
            // Calculated values are cached only when BufferOn is true and the field allows it; if
            // available memory is below 10000000, the whole cache is cleared instead.
            if (BufferOn == true)
            {
                if (fieldValue != null)
                {
                    if (structRecord.NoBuffer == false)
                    {
                        // make sure there's enough memory before putting into a hash
                        if (memory.getAvailableMemory() < 10000000)
                        {
                            hashedFields.clear();
                        } else {
                            hashedFields.put(sHashID,fieldValue);
                        }
                    }
                }
            }
            
            return fieldValue;
        }

        
        // Key fields are answered from the in-memory key list without a query and are not cached.
        if (isKeyField(structRecord.ID) == true)
        {
            TValuesObj  valueRec = (TValuesObj)KeyValuesColl.get(recNum);

        
            // if the value is a primary key, return the value directly instead of searching the db
            if ((structRecord.FieldType == 10) || (structRecord.FieldType == 13) || (structRecord.FieldType == 18) || (structRecord.FieldType == 21))
            {
                if (valueRec.getKeyValue(structRecord.ID).length() > 0)
                {
                    fieldValue = dateutil.parseDate(valueRec.getKeyValue(structRecord.ID), "yyyy-MM-dd HH:mm:ss");
                } else {
                    fieldValue = new Date(0);
                }

            } else {
                // Other key types are converted from their stored text, with recNum passed to the
                // conversion.
                fieldValue = objectutil.convertStringToFieldType(structRecord.FieldType, valueRec.getKeyValue(structRecord.ID), recNum);
            }

            return fieldValue;
        }



        
        /////////////////////////////
        // use a prepared statement which can be reused in all future iterations for this field
        PreparedStatement pStmt = (PreparedStatement)hashPrepGetStmt.get(structRecord.ID);
        
        if (pStmt == null)
        {
            if (arKeyFields.length == 0)
            {
                if (DriverType == 37)
                {
                    sql = "select \""+structRecord.ID+"\" from "+dbTable+sWhere+" order by "+sOrderBy;
                } else if (DriverType == 30) {
                    // DriverType 30 leaves the column unquoted and strips the quotes from the
                    // order-by list.
                    sql = "select "+structRecord.ID+" from "+dbTable+sWhere+" order by "+charutil.removeChar(sOrderBy, '\"');
                } else {
                    sql = "select \""+structRecord.ID+"\" from "+"\""+dbTable+"\""+sWhere+" order by "+sOrderBy;
                }
            } else {
                if (DriverType == 37)
                {
                    sql = ("select "+sKeyFields+","+"\""+structRecord.ID+"\""+" from "+dbTable+sWhere+" order by "+sKeyFields);
                } else if (DriverType == 30) {
                    sql = ("select "+charutil.removeChar(sKeyFields,'\"')+","+structRecord.ID+" from "+dbTable+sWhere+" order by "+sKeyFields);
                } else {
                    sql = ("select "+sKeyFields+","+"\""+structRecord.ID+"\""+" from "+"\""+dbTable+"\""+sWhere+" order by "+sKeyFields);
                }

            }
            
            // For DriverType 30, any double quotes still in the statement, including those in the
            // order by and the filter, become single quotes.
            if (DriverType == 30)
            {
                sql = charutil.replaceChar(sql, '\"', '\'');
            }
            
            pStmt = SqlDb.prepareStatement(sql);
        
            hashPrepGetStmt.put(structRecord.ID, pStmt);
        }
        


        
        try
        {
            // The query returns the field for every row, not only for recNum.
            rs = pStmt.executeQuery();
                
            if (rs == null)
            {
                return null;
            }

            
            int columns = rs.getMetaData().getColumnCount();
            
            int nRecCount = 0;
            
            // Each row is located in KeyValuesColl by binarySearch: by its key values when keys
            // exist, otherwise by its row position nRecCount.
            for (nRecCount=0; rs.next(); nRecCount++)
            {
                
                // get this record's individual set of key values
                TValuesObj valueRec = new TValuesObj(rs, columns, nRecCount);

                
                // find the SqlData index position by searching the table's ValuesColl
                int skey_index = Collections.binarySearch(KeyValuesColl, valueRec);
                    
                if (skey_index >= 0)
                {
                    Object oDestValue = null;
                    
                    // An empty date text, or a parse that yields null, becomes new Date(0), so
                    // date fields never come back null from here.
                    if ((structRecord.FieldType == 10) || (structRecord.FieldType == 13) || (structRecord.FieldType == 18) || (structRecord.FieldType == 21))
                    {
                        if (valueRec.FieldValue.length() > 0)
                        {
                            oDestValue = dateutil.parseDate(valueRec.FieldValue, "yyyy-MM-dd HH:mm:ss");
                        } else {
                            oDestValue = null;
                        }
                        
                        if (oDestValue == null)
                        {
                            oDestValue = new Date(0);
                        }
                        
                    } else {
                        oDestValue = objectutil.convertStringToFieldType(structRecord.FieldType, valueRec.FieldValue, skey_index);
                    }


                    // put data in buffer
                    hashedFields.put(Integer.toString(skey_index)+"|"+structRecord.ID,oDestValue);
                    
                    
                    // Only the value for the requested index is returned.
                    if (skey_index == recNum)
                    {
                        // this is it! send it back
                        fieldValue = oDestValue;
                    }

                } else {
                    // A row whose keys are not in the list is reported, together with a dump of
                    // the whole list, and skipped.
                    System.out.println("Error in getField.  Cannot find record for "+valueRec.toString()+" Collection size: "+KeyValuesColl.size()+" Index="+skey_index);
                    
                    for (int o=0; o<KeyValuesColl.size(); o++)
                    {
                        TValuesObj vobj = (TValuesObj)KeyValuesColl.get(o);
                        System.out.println("\t"+o+"\t"+vobj.toString());
                    }
                }


            }

            
            // A null result, for example when recNum matched no row, is logged before null is
            // returned.
            if (fieldValue == null)
            {
                String  sErrMsg = "Error reading odbc field in table:"+dbTable+" ID:"+structRecord.ID+" Record="+recNum;
                MainWin.appendToLog("TOdbcDatabase", "getField", Thread.currentThread(), null, 4, sErrMsg);
            }
            

        }
        
		catch (Exception e) 
		{
		    // A query failure is logged and gives null.
		    MainWin.appendToLog("TOdbcDatabase", "getField", Thread.currentThread(), e, 4, "Error in SQL getField in "+dbTable);
		    return null;
        }
        
        return fieldValue;
    }
    
    
	/*------------------------------------------------------------
	  Pack recs: delete the records that are marked as deleted
	 
	  Parameters:
		   flags - deletion flags checked by isDeleted()
	*/
	public synchronized void packRecords(StringBuilder flags)
	{
		// Deleting requires Mode 1, like putField.
		if (Mode != 1)
		{
            MainWin.appendToLog("TOdbcDatabase", "putField", Thread.currentThread(), null, 4, "Cannot pack records in database named "+dbName+" opened in read-only mode");
			return;
		}

        // delete the marked records from the file
        for (int rec=0; rec < KeyValuesColl.size(); )
        {

            if (isDeleted(rec, flags) == true)
            {
                TValuesObj  valueRec = (TValuesObj)KeyValuesColl.get(rec);
                
                // Rows are deleted from the table by their key values, taken from the in-memory
                // entry.
                SqlDb.deleteRecord(dbTable, arKeyFields, valueRec.getKeyValues());

                KeyValuesColl.remove(rec);
                // Each removal shifts indices, so the index-keyed cache is cleared every time.
                hashedFields.clear(); // the cached values are kept by record index
            } else {
                rec++;
            }
        }
	}

	
	
	/*------------------------------------------------------------
	  Class to hold the string values for a single record  (there will
      be an array of these, sorted by primary key, in the open table)


	*/
    private class TValuesObj implements Comparable
    {
        // An array of key values for this record (empty array for no key fields)
        String[]    KeyValues = new String[arKeyFields.length];

        // The key fieldValue value from db
        String      FieldValue = "";

        // The original index position where this record was found in the database
        int         dbIndex = -1;
        

        /*------------------------------------------------------------
         *  Constructor
         *
         * Populate an ordered array of key values for the driver struct object with each array element containing the value for a key defined for this driver
         * The rs must be pointing to a valid record before calling this method.
        */
        TValuesObj(ResultSet rs, int resultSetColumns, int recordNumber)
        {
            // Reads the current row. Without keys, column 1 is the value. With keys, columns 1 to
            // n are the keys in arKeyFields order, and column n+1, if present, holds the field
            // value. dbIndex is the row's position in the result.
            dbIndex = recordNumber;
            
            try
            {  
                if (keysDefined() == false)
                {
                    /////////////////////////////////////
                    // record any value if no keys are defined
                    FieldValue = rs.getString(1);
                    if (FieldValue == null)
                    {
                        FieldValue = "";
                    }
                    
                } else {
                    /////////////////////////////////////
                    // load the keys array with key values
                    for (int z=0; z < arKeyFields.length; z++)
                    {
                        // SQL NULL is stored as "", so compareTo never meets a null loaded key.
                        KeyValues[z] = rs.getString(z+1);
                        if (KeyValues[z] == null)
                        {
                            KeyValues[z] = "";
                        }
                    }


                    // The key-list query has only the key columns, so FieldValue stays ""; the
                    // getField query adds one column after the keys.
                    if (resultSetColumns > arKeyFields.length)
                    {
                        /////////////////////////////////////
                        // there is at least one additional field value defined and this is the value for the field
                        FieldValue = rs.getString(1+arKeyFields.length);
                        if (FieldValue == null)
                        {
                            FieldValue = "";
                        }
                        
                        // print any values beyond the key and field columns
                        if (DriverType == 30)
                        {
                            // Columns beyond the value column are only printed, and only for
                            // DriverType 30.
                            for (int i=arKeyFields.length+2; i <= resultSetColumns; i++)
                            {
                                System.out.println("Additional value ("+i+")="+rs.getString(i));
                            }
                        }
                    }
                }
                
            }
            
            catch (Exception e) 
            {
                System.out.println("Error initializing TValuesObj: "+e.toString());
                // Errors are rethrown unchecked; the catch blocks in getKeyValuesCollection and
                // getField turn them into an invalid driver or a null result.
                throw new RuntimeException(e);
            }
        }

        
        /*------------------------------------------------------------
         *  Constructor with no args used to initialize a new record
        */
        TValuesObj()
        {
            
        }
        
        
        /*------------------------------------------------------------
          Get the value of the specified key field
        */
        public String getKeyValue(String sFieldID)
        {
            // Matching ignores case; a field that is not a key gives null.
            for (int i=0; i < arKeyFields.length; i++)
            {
                if (arKeyFields[i].equalsIgnoreCase(sFieldID) == true)
                {
                    return KeyValues[i];
                }
            }
            
            return null;
        }
        
        /**
         * Returns the array itself, so callers see the same key values this entry holds.
         */
        public String[] getKeyValues()
        {
            return KeyValues;
        }
        
    
        
        /*------------------------------------------------------------
         *  For debugging, it shows the recno	

        */
        public String toString()
        {
            // Produces text such as: Index: 3, then a tab, then Keys: a, b FieldValue: x.
            StringBuilder sResult = new StringBuilder();
        
            sResult.append("Index: "+dbIndex+"\t");
            sResult.append("Keys: ");

            for (int f=0; f<KeyValues.length; f++)
            {
                if (f>0)
                {
                    sResult.append(", ");
                }

                sResult.append(KeyValues[f]);
            }
            
            sResult.append(" FieldValue: "+FieldValue);
            
            return sResult.toString();
            
        }

        /*------------------------------------------------------------
         *  Compare records in the collection

        */
        public int compareTo(Object o)
        {
            // Without keys, records order by dbIndex, which is their row position from the query.
            if (keysDefined() == false)
            {
                if (dbIndex < ((TValuesObj) o).dbIndex)
                {
                    return -1;
                }
                
                if (dbIndex > ((TValuesObj) o).dbIndex)
                {
                    return 1;
                }
                
                return 0;
            }
            
            // With keys, records compare key by key in arKeyFields order as case-insensitive text.
            // Numbers therefore sort as text: ("a","2") against ("A","10") ties on the first key,
            // then "2" is greater than "10" because '2' is greater than '1'.
            for (int f=0; f<KeyValues.length; f++)
            {
                int cmp = KeyValues[f].compareToIgnoreCase(((TValuesObj) o).KeyValues[f]);
        
                if (cmp != 0)
                {
                    return cmp;
                }
            }
            
            return 0;
        }        
        
    }

}
