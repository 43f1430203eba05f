package cache;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.notifications.TNotification;
import utility.objectutil;
import utility.security.TPasswordService;

/**
 *  This class is used to cache a remote driver.
 *
 */
public class TCacheDriver extends TBinaryFile implements TDriverInterface
{
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = MainWin.Application;

	//  Cache owner to notify when request is fullfilled
	TCacheObj CacheObj = null;

	//  This is the identifier of the server that is going to write the data
	String HashID = "";

	
	/**
	 *  Construct the cached driver.
	 */
	public TCacheDriver(TApplication app, TAppDriversObject obj, int Mode, boolean Editable) throws IOException
	{
		super(app, obj, 1, Editable);

		System.out.println("TCacheDriver ID=" + obj + " Params=" + obj.DriverParams);
	}


	/**
	 *  Called when driver is destroyed.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
	}


	/**
	 *  Set HashID and base class method does the rest
	 */
	@Override
	public synchronized int makeEditableFile() throws IOException
	{
		//  Server that will write data
		HashID = charutil.getParamValue(getDriverParams(), "HashID", '|');

		//  Call base class
		super.makeEditableFile();
		return 0;
	}


	/**
	 *  Add data to cache and notify cache object on server
	 */
	public boolean updateCache()
	{
		if (TCacheObj.DebugCache)
		{
			MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache started");
		}

		//  Construct data record to send to server for processing
		StringBuilder sb = new StringBuilder();

		//  Version of notification text
		sb.append("1.0\n");

		//  ID of driver being processed
		sb.append(AppDriversObject.DriverID + "\n");

		//  Key expression used to update driver
		sb.append(getKeyExpression() + "\n");

		//  Driver parameters
		sb.append(getDriverParams() + "\n");

		//  List of requested fields (^ delimited)
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < DriverStruct.FieldColl.size(); i++)
		{
			TDriverStructRecord fld = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
			if (fld.IsCalculated == false && fld.IsVirtual == false)
			{
				//  Add identifier to list
				list.add(fld.ID);

				//  Add ID to notification message
				if (list.size() > 1)
				{
					sb.append("^");
				}
				sb.append(fld.ID);
			}
		}
		sb.append("\n");

		//  Put filter in next line
		String filter = charutil.getParamValue(getDriverParams(), "filter", '|');
		if (filter.length() > 0)
		{
			sb.append(filter);
		}
		else
		{
			sb.append("true");
		}
		sb.append("\n");

		//  Transfer ArrayList to string[]
		String[] fields = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{ 
			fields[i] = list.get(i);
		}

		//  Initialize hashtable to receive collection records
		Hashtable<String,Integer> ht = new Hashtable<String,Integer>();

		//  Enumerate all records in cache file and calculate checksum for each record
		if (TCacheObj.DebugCache)
		{
			MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache contains " + getRecordCount() + " records");
		}

		//  Read all cached records and calculate checksum
		for (int i = 0; i < getRecordCount(); i++)
		{
			//  Only the first record for each key value is kept; records with a blank
			//  or duplicate key value are reset to their delete defaults.
			String keyvalue = getKeyValue(i).toUpperCase(); 
			if (keyvalue.trim().length() > 0)
			{
				if (ht.containsKey(keyvalue))
				{
					MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache removing duplicate record with key=" + keyvalue);
					for (int j = 0; j < DriverStruct.FieldColl.size(); j++)
					{
						TDriverStructRecord fld = (TDriverStructRecord) DriverStruct.FieldColl.get(j);
						super.putField(fld, i, objectutil.convertStringToFieldType(fld.FieldType, fld.DefaultOnDelete, i));
					}
				}
				else
				{
					//  Track this key value in the hashtable
					ht.put(keyvalue, new Integer(i));

					int checksum = getCheckSum(i, fields);
					sb.append(getKeyValue(i) + "^" + Integer.toString(checksum) + "\n");
				}
			}
			else
			{
				MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 4, "TCacheDriver:updateCache: removing record with blank key value in driver " + AppDriversObject.DriverID.toString());
				for (int j = 0; j < DriverStruct.FieldColl.size(); j++)
				{
					TDriverStructRecord fld = (TDriverStructRecord) DriverStruct.FieldColl.get(j);
					super.putField(fld, i, objectutil.convertStringToFieldType(fld.FieldType, fld.DefaultOnDelete, i));
				}
			}
		}


		if (TCacheObj.DebugCache)
		{
			MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache sending notification");

			if (Application.getDevelopmentMode() == 0)
			{
                String filepath = Application.getHomeDir() + "cachedata\\cachedriver_request_" + dateutil.formatDate(new Date(), "MMddyyyy_HHmmss") + ".txt";
				MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache notification request written to " + filepath);
				TAsciiOutput.writeContent(filepath, sb.toString());
			}
		}

		//  Create notification object and wait for Client
		String salt = TPasswordService.generateSalt(16);
		TNotification n = new TNotification(salt, 
											Application.getAspectHashID(), 
											CacheObj.HashID, 
											TNotification.NOTIFICATION_REQUESTDRIVERDATA, 
			                                sb.toString(), 
			                                -1, 
			                                "", 
			                                "", 
			                                new Date(), 
			                                TNotification.encryptPassword(), 
			                                5);

		//  Send request to the client handler
		TFormulaEvaluator.getNotificationClient().addProxyRequest(CacheObj, n, "");
		if (TCacheObj.DebugCache)
		{
			MainWin.appendToLog("TCacheDriver", "update", Thread.currentThread(), null, 10, "TCacheDriver: Waiting for response");
		}

		//  Wait for a response to the driver request
		boolean success = false;
		int secs = 0;
		Date timestamp = CacheObj.Updated;
        while (secs < TCache.CacheTimeoutSeconds && success == false)
		{
			if (CacheObj.Updated.getTime() == timestamp.getTime())
			{
				//  May have timed out
				try { Thread.sleep(1000); } catch (Exception err) { }
				secs = secs + 1;
			}
			else
			{
				//  We have our answer
				success = true;
			}
		}

		//  Update local data as necessary
		if (success)
		{
			if (TCacheObj.DebugCache)
			{
				MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache got response CachID=" + CacheObj.ID);
				if (Application.getDevelopmentMode() == 0)
				{
					TAsciiOutput.writeContent(Application.getHomeDir() + "cachedata\\cachedriver_response_" + dateutil.formatDate(new Date(), "MMddyyyy_HHmmss") + ".txt", CacheObj.getContent());
				}
			}

			//  Create a collection of the incoming data
			TDataCollection col = new TDataCollection(DriverStruct, CacheObj.getContent());

			//  Now the hashtable contains all key values in local file - use it to update records
			if (TCacheObj.DebugCache)
			{
				MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache initialized key values collection with " + ht.size() + " values from existing records");
			}

			Hashtable<String,ArrayList<TDataObject>> table = col.getRecords();
			col.getFieldIDs(); 
			if (TCacheObj.DebugCache)
			{
				MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache found " + table.size() + " records in notification");
			}

			//  Local table of field records by field ID
			Hashtable<String,TDriverStructRecord> flds = new Hashtable<String,TDriverStructRecord>();
						
			//  Enumerate all records in the collection
			Enumeration e = table.keys();
			int recsAdded  = 0;
			int recsUpdated = 0;
			while (e.hasMoreElements())
			{
				//  Get existing record if key value is already in the local hashtable, otherwise create a new one
				String keyval = ((String) e.nextElement()).toUpperCase();
				int index = (ht.containsKey(keyval)) ? (Integer.valueOf(ht.get(keyval).toString())).intValue() : -1;
				if (index < 0)
				{
					//  Create a new record
					index = initializeNewCacheRecord();
					recsAdded = recsAdded + 1;

					//  Track the new key value
					ht.put(keyval, new Integer(index));
				}
				else
				{
					//  We found an existing record
					recsUpdated = recsUpdated + 1;
				}

				//  Get all values for this key value
				ArrayList<TDataObject> vals = table.get(keyval);
				for (int i = 0; i < vals.size(); i++)
				{
					TDataObject colobj = vals.get(i);
					String fldid = colobj.getFieldID().toUpperCase();
						
					//  Get field record from hashtable
					TDriverStructRecord fld = flds.get(fldid);
					if (fld == null)
					{
						//  If we didn't find it then get it and save it for next time
						fld = DriverStruct.getField(fldid);
						flds.put(fldid, fld);
					}

					//  Update it directly in base class
					super.putField(fld, index, colobj.getValue());
				}
			}

			if (TCacheObj.DebugCache)
			{
				MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache updated: " + recsUpdated + " added: " + recsAdded);
			}
		}
		else
		{
			MainWin.appendToLog("TCacheDriver", "updateCache", Thread.currentThread(), null, 10, "TCacheDriver:updateCache timed out");
		}

		return true;
	}


	/**
	 *  Create a new record, reusing a deleted one when allowed, and apply the insert defaults.
	 */
	public synchronized int initializeNewCacheRecord()
	{
		//  Initialize field to blank new expression value
		StringBuilder value = new StringBuilder();

		//  If driver is configured for key reuse then reuse deleted records in file
		int intReuseKey = 0;
		boolean foundInFile = false;
		if (AppDriversObject != null && AppDriversObject.InsertMode == 0)
		{
			//  Start scanning at the last new record position
			int i = intNewRecordSeed;
			int end = getRecordCount();

			//  Scan for a deleted record
			while (foundInFile == false && i < end)
			{
				if (isDeleted(i))
				{
					intReuseKey = i;
					foundInFile = true;
				}
				
				i = i + 1;
			}

			//  Clear active record buffer
			this.clearBuffer();
		}

		//  If no deleted records found or no key reuse then assign a new record number
		if (foundInFile == false)
		{
			//  Append new record at end of file
			intReuseKey = getRecordCount();
		}

		intNewRecordSeed = intReuseKey;

		//  Create new blank record
		putRecord(intReuseKey, new byte[RecordSize]);

		//  Cache number of fields
		int intFieldCnt = DriverStruct.FieldColl.size();

		//  Enumerate fields
		for (int i = 0; i < intFieldCnt; i++)
		{
			//  Get field
			TDriverStructRecord fld = (TDriverStructRecord) DriverStruct.FieldColl.get(i);

			//  IsVirtual fields do not have values
			if (fld.IsVirtual == false)
			{
				//  Do not default field if there is no default value
				if (fld.DefaultOnInsert.length() > 0)
				{
					//  intitialize string buffer to blank
					value.setLength(0);

					//  Evaluate the default formula
					if (FormulaEvaluator != null)
					{
						if (fld.DefaultOnInsert.length() > 0)
						{
							Object temp = FormulaEvaluator.getFormulaValue(fld.DefaultOnInsert, intReuseKey, 0);
							if (temp != null)
							{
								value.append(TFormulaEvaluator.convertToString(temp));
							}
						}
					}

					//  Initialize object from driver default values
					Object temp = objectutil.convertStringToFieldType(fld.FieldType, value.toString(), intReuseKey);
					if (temp == null)
					{
						//  Default value could not be converted to the field type
						System.out.println("Error converting " + fld.FullID);
					}
					super.putField(fld, intReuseKey, temp);
				}
			}
		}

		return intReuseKey;
	}


	/**
	 *  Overridden to add written field values to the cache
	 */
	@Override
	public synchronized int putField(TDriverStructRecord fld, int intRecord, Object value)
	{
		//  Get flag indicating operation on VirtualIndex
		boolean virtindex = (fld.ID.equalsIgnoreCase("VirtualIndex"));

		//  Process incoming value as normal
		int rc = super.putField(fld, intRecord, value);

		//  Check returned value
		if (rc == 0)
		{
			//  If an error occurred then this field value was never updated and is
			//  not a candidate for updating the cache.
			MainWin.appendToLog("TCacheDriver", "putField", Thread.currentThread(), null, 10, "TCacheDriver:putField An error occurred writing field: " + fld.ID);
		}
		else
		{
			//  Add data to cache if it is not a VirtualIndex operation
			if (virtindex == false)
			{
				MainWin.appendToLog("TCacheDriver", "putField", Thread.currentThread(), null, 10, "TCacheDriver:putField adding data to cache");

				//  Add field to current cache object
				TFormulaEvaluator.getCache().addData(HashID, "", 
										             AppDriversObject.DriverID.toString(),
				                                     getDriverParams(), 
										             getKeyValue(intRecord), 
										             fld.ID,
										             fld.FieldType, 
										             value);
			}
		}

		return rc;
	}


} // class end
