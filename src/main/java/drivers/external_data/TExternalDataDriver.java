package drivers.external_data;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

public class TExternalDataDriver extends TAbstractDriver {

	private TMainWin MainWin = Aspect.MainWin;

	public RandomAccessFile F;
	private boolean writeFailed = false;
	// records in file order, and the same records indexed by data ID
	ArrayList arFields = new ArrayList();
	Hashtable hashDataID = new Hashtable();

	public TExternalDataDriver(TApplication Application,
			TAppDriversObject AppDriverObj, int DriverMode,
			boolean AspectUnique) {
		super(Application, AppDriverObj, DriverMode, AspectUnique);
	}

	public void dispose() {
		arFields.clear();
		hashDataID.clear();
		
		try {
			F.close();
		} catch (Exception e) {
			MainWin.appendToLog("TExternalDataDriver","dispose",Thread.currentThread(),e,3,"Error closing file: "+FileName);
		}
	}

	public int makeEditableFile() {
		try {
			F = new RandomAccessFile(FileName, "rwd");
		} catch (Exception e) {
			MainWin.appendToLog("TExternalDataDriver","dispose",Thread.currentThread(),e,3,"Error opening file: "+FileName);
			return -1;
		} 
		
		initializeHashtable();
		return 1;
	}

	public int getRecordCount() {return arFields.size();}

	/*********************************************************************
	 * 	Implement TransportData
	 */

	/** Store each record in a list, and the offset of the record
	 * to make things faster by not needing to re-read the data the first
	 * time through.
	 */
	public boolean initializeHashtable() {
		arFields.clear();
		hashDataID.clear();

		try {
			F.seek(0);
			byte buffer[] = new byte[4];
			byte buffb[] = new byte[65535];
			while (F.getFilePointer() < F.length()) {
				// Save off the offset so that we can read it quickly
				// if it is needed again
				int offset = (int)F.getFilePointer();

				// Read the HashID - HashID is a fixed 9 char string field
				StringBuilder HashID = new StringBuilder();
				F.read(buffb, 0, 9);
				for (int t = 0; t < 9; t++)
					HashID.append((char)buffb[t]);

				// Read the Field_ID
				StringBuilder FieldID = new StringBuilder();
				int len = F.readInt();
				F.read(buffb, 0, len);
				FieldID.append(new String(buffb, 0, len, StandardCharsets.UTF_8));

				// Read the Key
				StringBuilder sKey = new StringBuilder();
				len = F.readInt();
				F.read(buffb, 0, len);
				sKey.append(new String(buffb, 0, len, StandardCharsets.UTF_8));

				// Read the Data
				StringBuilder Data = new StringBuilder();
				len = F.readInt();
				F.read(buffb, 0, len);
				Data.append(new String(buffb, 0, len, StandardCharsets.UTF_8));
				// Create the in-memory representation of the record
				TExternalDataObj obj = new TExternalDataObj(arFields.size(),offset,HashID.toString(), FieldID.toString(), sKey.toString(), Data.toString());
				// Add the record to the record list
				arFields.add(obj);
				// Add the record to the hash table so that we can find it without hitting the disk
				hashDataID.put(obj.getDataID(), obj);
			}
		} catch(Exception e) {
			MainWin.appendToLog("TExternalDataDriver","readRecordHeaders",Thread.currentThread(),e,4,"Error initializing TExternalDataDriver: "+FileName);
			return false;
		}

		return true;
	}

	public TExternalDataObj addRecord(TExternalDataObj obj) {
		arFields.add(obj);
		hashDataID.put(obj.getDataID(),obj);
		obj.Index = arFields.size()-1;
		try {
			obj.Offset = (int)F.length();
		} catch (Exception e) {
			obj.Offset = -1;
			MainWin.appendToLog("TExternalDataDriver","addRecord",Thread.currentThread(),e,4,"Error setting offset");
		}
		System.out.println("addRecord: "+obj.toString());
		return obj;
	}

	public void writeRecord(TExternalDataObj obj) {
		writeFailed = false;
		try {
			F.seek(obj.Offset);
			F.writeBytes(obj.getHashID());
			F.writeInt(obj.getFieldIDLength());
			F.write(obj.getFieldID().getBytes(StandardCharsets.UTF_8));
			F.writeInt(obj.getKeyLength());
			F.write(obj.getKey().getBytes(StandardCharsets.UTF_8));
			F.writeInt(obj.getDataLength());
			F.write(obj.getData().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			writeFailed = true;
			MainWin.appendToLog("TExternalDataDriver","writeRecord",Thread.currentThread(),e,4,"Error in writeRecord");
		}
	}
	
	public void deleteRecord(TExternalDataObj obj) {
		hashDataID.remove(obj.getDataID());
		obj.setHashID("*DELETED*");
		writeRecord(obj);
	}
	
	public boolean deleteRecord(String hashID, String fieldID, String key) {
		TExternalDataObj search = new TExternalDataObj(hashID, fieldID, key);
		TExternalDataObj obj = (TExternalDataObj)hashDataID.get(search.getDataID());
		if (obj == null)
			return false;
		deleteRecord(obj);
		return true;
	}
	
	public Object getField(String hashID, String fieldID, String key) {
		TExternalDataObj search = new TExternalDataObj(hashID, fieldID, key);
		TExternalDataObj obj = (TExternalDataObj)hashDataID.get(search.getDataID());
		if (obj == null)
			return null;
		return getField(DriverStruct.getField("Data"),obj.getIndex());
	}

	/**********************************************************************
	 * 	Public Interface
	 */
	public Object getField(TDriverStructRecord fldDef, int record) {
		Object ret = null;

		// Used advance notification of index out of bounds.
		if ((record < arFields.size())) {
			TExternalDataObj obj = (TExternalDataObj)arFields.get(record);

			if (fldDef.ID.equalsIgnoreCase("DataID"))
				ret = obj.getDataID();
			else if (fldDef.ID.equalsIgnoreCase("Index"))
				ret = new Integer(obj.getIndex());
			else if (fldDef.ID.equalsIgnoreCase("Offset"))
				ret = new Integer(obj.getOffset());
			else if (fldDef.ID.equalsIgnoreCase("HashID"))
				ret = obj.getHashID();
			else if (fldDef.ID.equalsIgnoreCase("FieldID_Length"))
				ret = new Integer(obj.getFieldIDLength());
			else if (fldDef.ID.equalsIgnoreCase("FieldID"))
				ret = obj.getFieldID();
			else if (fldDef.ID.equalsIgnoreCase("Key_Length"))
				ret = new Integer(obj.getKeyLength());
			else if (fldDef.ID.equalsIgnoreCase("Key"))
				ret = obj.getKey();
			else if (fldDef.ID.equalsIgnoreCase("Data_Length"))
				ret = new Integer(obj.getDataLength());
			else if (fldDef.ID.equalsIgnoreCase("Data"))
				ret = obj.getData();
			else {
				MainWin.appendToLog("TExternalDataDriver","getField",Thread.currentThread(),null,4,"Unrecognized Field ID in getField: "+fldDef.ID);
			}
		} else {
			// IN this case the record was out of bounds, so return a null to signal error
			MainWin.appendToLog("TExternalDataDriver","getField",Thread.currentThread(),null,4,"Record is out of bounds: "+record);
		}
		return ret;
	}
	public int putField(String hashID, String fieldID, String key, String data) {
		TExternalDataObj search = new TExternalDataObj(hashID, fieldID, key);
		TExternalDataObj obj = (TExternalDataObj)hashDataID.get(search.getDataID());
		// If the record has not been added, add it
		if (obj == null) {
			// Offset not defined until adding to the list
			obj = new TExternalDataObj(-1,-1,hashID, fieldID, key, data);
			addRecord(obj);
		}
		return putField(DriverStruct.getField("Data"),obj.getIndex(),data);
		
	}
	public int putField(TDriverStructRecord fldDef, int record, Object colObj) {
		// An appropriate error level to return for most problems found with
		// incoming data
		int retval = -1;

		// Validate that the FieldDef is correct - some fields are not writeable
		if ((fldDef.ID.equalsIgnoreCase("DATA"))||
				(fldDef.ID.equalsIgnoreCase("HashID"))) {

			// Get the record from the list
			TExternalDataObj obj = (TExternalDataObj)arFields.get(record);

			// delete the record by clearing the HashID
			if (((String)colObj).length() == 0) {
				deleteRecord(obj);
				retval = writeFailed ? -1 : 1;
			} else {
				// make the change.
				TExternalDataObj orig = obj.duplicate();
				if (fldDef.ID.equalsIgnoreCase("DATA"))
					obj.setData((String)colObj);
				else if (fldDef.ID.equalsIgnoreCase("HashID")) {
					hashDataID.remove(orig.getDataID());
					obj.setHashID((String)colObj);
					hashDataID.put(obj.getDataID(), obj);
				}

				// If the record size changed, delete and add the record
				// to the file, that is much easier than resizing all the records
				if (obj.getSize() != orig.getSize()) {
					deleteRecord(orig);
					arFields.set(orig.getIndex(), orig);
					addRecord(obj);
				}
				writeRecord(obj);
				retval = writeFailed ? -1 : 1;
			}

		} else {
			MainWin.appendToLog("TExternalDataDriver","putField",Thread.currentThread(),null,3,"Unrecognized field ID in putField: "+fldDef.ID);
			retval = 0;
		}

		return retval;
	}

	/**
	 * An internal representation of the record data
	 */
	private class TExternalDataObj {
		int Index = -1;
		int Offset = -1;
		StringBuilder HashID = new StringBuilder();
		StringBuilder FieldID = new StringBuilder();
		StringBuilder sKey = new StringBuilder();
		StringBuilder Data = new StringBuilder();

		TExternalDataObj(String HashID, String FieldID, String sKey) {
			// Setup the data that is part of the hash table key
			this.HashID.append(HashID);
			// Fix the hashid if they are different lengths.
			if (this.HashID.length()>9)
				this.HashID.setLength(9);
			while (this.HashID.length()<9)
				this.HashID.append(" ");
			this.FieldID.append(FieldID);
			this.sKey.append(sKey);
		}
		TExternalDataObj(int Index, int Offset, String HashID, String FieldID, String Key, String Data) {
			this.Index = Index;
			this.Offset = Offset;
			this.HashID.append(HashID);
			// Fix the hashid if they are different lengths.
			if (this.HashID.length()>9)
				this.HashID.setLength(9);
			while (this.HashID.length()<9)
				this.HashID.append(" ");
			this.FieldID.append(FieldID);
			this.sKey.append(Key);
			this.Data.append(Data);
		}
		/**
		 * Create a new object that is a duplicate of this object
		 * @return TExternalDataObj
		 */
		TExternalDataObj duplicate() {
			TExternalDataObj copy = new TExternalDataObj(Index, Offset, HashID.toString(), FieldID.toString(), sKey.toString(), Data.toString());
			return copy;
		}
		/**
		 * Return the length of the fieldID data in the file, in UTF-8 bytes
		 * @return int
		 */
		int getFieldIDLength()	  { return getFieldID().getBytes(StandardCharsets.UTF_8).length; }
		int getKeyLength()		  { return getKey().getBytes(StandardCharsets.UTF_8).length; }
		int getDataLength()		  { return getData().getBytes(StandardCharsets.UTF_8).length; }
		
		/**
		 * Calculate how large &quot;this&quot; record is so that we can tell if we need to change it
		 * @return int Size of the record
		 */
		int getSize() 
		{   // 3 integers to hold the length of the fields
			int s = HashID.length() + 4 + 
			getFieldIDLength() + 4 +
			getKeyLength() + 4 +
			getDataLength();
			return s;
		}
		/**
		 * Return the unique hash table key
		 * @return HashID + FieldID + sKey
		 */
		String getDataID() {
			return getHashID()+"|"+FieldID.toString()+"|"+sKey.toString();
		}
		int getIndex()	  { return Index; }
		int getOffset()	  { return Offset; }
		void setHashID(String HashID)	  { 
			this.HashID.setLength(0);
			this.HashID.append(HashID);
			// Fix the hashid if they are different lengths.
			if (this.HashID.length() > 9)
				this.HashID.setLength(9);
			while (this.HashID.length() < 9)
				this.HashID.append(" ");
		}
		String getHashID()	  { return HashID.toString();}
		String getFieldID()	  { return FieldID.toString();}
		String getKey()		{ return sKey.toString();}
		void setData(String Data)	  { 
			this.Data.setLength(0);
			this.Data.append(Data);
		}
		String getData()	  { return Data.toString();}
		public String toString() {
			String s = "Index: "+Index;
			s = s + " Offset: "+Offset;
			s = s + " HashID: "+HashID.toString();
			s = s + " FieldID "+FieldID.toString();
			s = s + " Key: "+sKey.toString();
			s = s + " Data "+Data.toString().substring(0, Math.min( Data.length(), 24 ));
			return s;
		}
	}
}
