/*
 * Holds records keyed by the value of a key expression, each record being a list of typed field
 * values, and moves them between three forms. They are built with addField or parsed from text by
 * the constructor, serialized back to text by toString, and written into a driver table by
 * writeToDriver. The text form is line based: version, a random token, the key expression, a
 * caret-joined field list, then one line per record whose fields are written as index=value and
 * escaped by tokenize. A static map, loaded from and appended to a file, remembers record
 * positions for keys starting with DISKINDEX^, with entries expiring after DiskIndexTtl.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;

public class TDataCollection {
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = TMainWin.Application;

	/**
	 * Maps each record's key value to an ArrayList of TDataObject. Hashtable keeps no insertion
	 * order, so toString and writeToDriver visit records in hash order.
	 */
	private Hashtable hashRecords = new Hashtable();
	/**
	 * Shared by all instances: maps an upper-cased disk-index key to a record position. It stays
	 * null until getDiskIndex, putDiskIndex or writeDiskIndexHashtable first loads it.
	 */
	private static Hashtable hDiskIndexRecord = null;
	/**
	 * Resolved once by getDiskIndexFilename and reused afterwards.
	 */
	private static String DiskIndexFilename = null;
	/**
	 * 24*60*60*1000 = 86,400,000 ms; older disk-index entries are dropped when the file is loaded
	 * or rewritten.
	 */
	private static long DiskIndexTtl = 24*60*60*1000;  /* Time in ms */
	/**
	 * Upper-cased field IDs, each held at most once. A field's position in this list is the index
	 * written as "index=value" by toString, so the order defines the serialized field numbers.
	 */
	ArrayList arFieldID = new ArrayList();
	String KeyExpression = "";
	String TableID = "";
	/**
	 * Written as the first line by toString; the parsing constructor replaces it with the version
	 * read from its input.
	 */
	String sVersion = "1.0";

	/**
	 * Creates an empty collection to be filled through addField. An empty KeyExpression makes
	 * toString return "", and writeToDriver builds its record search filter from it.
	 */
	public TDataCollection(String KeyExpr) {
		KeyExpression = KeyExpr;
		if (TCacheObj.DebugCache)
			MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3,
					"TDataCollection initialized with KeyExpression="+KeyExpr);
	}

	/**
	 * Same as the one-argument constructor, also keeping a table ID that only getTableID reads
	 * back.
	 */
	public TDataCollection(String KeyExpr, String TblID) {
		KeyExpression = KeyExpr;
		TableID = TblID;
		if (TCacheObj.DebugCache)
			MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3,
					"TDataCollection initialized with KeyExpression="+KeyExpr);
	}

	/**
	 * Parses the text produced by toString. For example, with field line "NAME^CITY", the record
	 * line "K1^0=Smith^1=Oslo" stores key K1 with NAME=Smith and CITY=Oslo, each typed from
	 * DriverStruct. A bad index, a field unknown to DriverStruct or a pair without '=' is logged
	 * and skipped, but the rest of the record is still stored.
	 */
	public TDataCollection(TDriverStruct DriverStruct, String InputData) {
		if (TCacheObj.DebugCache)
			MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3,
					"TDataCollection initialized with DriverStruct and data");

		TDriverStructRecord FieldInfo;
		String sData;
		String sTemp;
		String sToken;
		String sFieldID;
		String sValue;
		String[] sa = null,
				 saRecord = null,
				 saFields = null;
		int n = 0,
			i = 0,
			j = 0,
			FieldType = 0,
			FieldIndex = -1;
		ArrayList arData;

		sData = InputData;
		sa = charutil.getSubStringArray(sData, '\n', false);
		// At least four lines are needed for the header; records start at index 4, so exactly four
		// lines gives an empty collection. Exactly three lines (no field list) is also accepted as
		// empty, and anything shorter is logged as invalid.
		if (sa != null && sa.length > 3) {
			sVersion = sa[i++];
			sToken = sa[i++];
			KeyExpression = sa[i++];
			sTemp = sa[i++];
			// Positions in this list are the indices used in the record lines' index=value pairs.
			saFields = charutil.getSubStringArray(sTemp, '^', true);

			if (TCacheObj.DebugCache)
				MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3,
				"TDataCollection Version="+sVersion+" Token="+sToken+" KeyExpression="+KeyExpression+
				" Record count="+(sa.length-4)+" Field count="+saFields.length);

			/********************************************************
			*  Fetch each line, and extract each field
			*********************************************************/
			for (i = 4; i < sa.length; i++) {
				sData = sa[i];
				// Element 0 is the escaped key; every later element is an index=value pair.
				saRecord = charutil.getSubStringArray(sData, '^', false);
				if (saRecord != null && saRecord.length > 0) {
					arData = new ArrayList();
					sTemp = saRecord[0];
					// Keys and values were escaped with the token from the second line, so the
					// same token decodes them here.
					String sKeyValue = tokenize(sTemp, sToken, false);
					for (j = 1; j < saRecord.length; j++) {
						sTemp = saRecord[j];
						// n > 0 requires a non-empty index before the first '='; anything after
						// it, including further '=' signs, is kept as the value.
						n = sTemp.indexOf('=');
						if (n > 0) {
							sFieldID = sTemp.substring(0, n);
							sValue = sTemp.substring(n+1);
							// If parsing fails FieldIndex stays -1, which the range check below
							// rejects.
							FieldIndex = -1; //initialize to an invalid value
							try { FieldIndex = Integer.parseInt(sFieldID); } catch (Exception ex) { MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 4, "Error parsing field index: "+FieldIndex+" in record ["+(i-4)+"]"); }
							if (FieldIndex >= 0 && FieldIndex < saFields.length) {
								sFieldID = saFields[FieldIndex];
								FieldInfo = DriverStruct.getField(sFieldID);
								if (FieldInfo != null) {
									// Only fields found in DriverStruct are registered, so
									// arFieldID lists the fields actually loaded rather than the
									// full header list.
									if (!arFieldID.contains(sFieldID.toUpperCase()))
										arFieldID.add(sFieldID.toUpperCase());
									FieldType = FieldInfo.FieldType;
									// Decoding happens only after splitting on '^' and '=', so
									// escaped delimiters inside a value survive the split.
									sValue = tokenize(sValue,sToken,false);
									TDataObject DataObject = new TDataObject(sFieldID, FieldType, sValue);
									arData.add(DataObject);
								} else
									MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 4, "Invalid field ID: "+sFieldID+" in record ["+(i-4)+"]");
							} else
								MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 4, "Invalid field index: "+FieldIndex+" in record ["+(i-4)+"]");
						} else
							MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 4, "Invalid data: "+saRecord[j]+" in record ["+i+"]");
					}
					// A later line with the same key replaces the earlier record instead of
					// merging with it.
					hashRecords.put(sKeyValue, arData);
				} else
					MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 4, "Invalid record ["+i+"] in collection");
			}

			if (TCacheObj.DebugCache)
				MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3, "TDataCollection: Parsed "+hashRecords.size()+" records");

		} else if (sa != null && sa.length == 3) {
			//No records in collection
			if (TCacheObj.DebugCache)
				MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3, "TDataCollection: No data included in constructor.");
		} else {
			MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 4, "TDataCollection: Invalid data in constructor");
		}

		return;
	}



	public String getTableID() { return TableID; }

	/**
	 * Appends one field value to the record for KeyValue, creating the record on first use. A
	 * FieldID repeated under the same key is appended again rather than replacing the old entry,
	 * so writeToDriver writes both in list order. FieldID must not be null because it is
	 * upper-cased.
	 */
	public void addField(String KeyValue, String FieldID, int FieldType, Object Value) {
		ArrayList arData = null;

		if (!arFieldID.contains(FieldID.toUpperCase()))
			arFieldID.add(FieldID.toUpperCase());

		if (hashRecords.containsKey(KeyValue))
			arData = (ArrayList)hashRecords.get(KeyValue);
		else {
			arData = new ArrayList();
			hashRecords.put(KeyValue, arData);
		}

		TDataObject DataObject = new TDataObject(FieldID, FieldType, Value);
		arData.add(DataObject);
	}

	public int getRecordCount() {
		return hashRecords.size();
	}


	/**
	 * Returns the collection's own table, so changes made by the caller change this collection.
	 */
	public Hashtable getRecords() {
		return hashRecords;
	}

	/**
	 * Returns the live list whose order sets the serialized field indices.
	 */
	public ArrayList getFieldIDs() {
		return arFieldID;
	}


	/**
	 * Produces the text that the parsing constructor reads: four header lines, then one line per
	 * record with escaped key and escaped index=value pairs. With an empty KeyExpression it logs
	 * and returns "".
	 */
	public String toString() {
		StringBuilder StrBuf;
		ArrayList arData;
		TDataObject DataObject;
		Enumeration RecordKeys;
		String KeyValue,
			   Token;


		if (KeyExpression.trim().length() == 0) {
			MainWin.appendToLog("TDataCollection", "init", Thread.currentThread(), null, 3,
								"TDataCollection.toString() no Key Exprssion defined");
			return "";
		}

		StrBuf = new StringBuilder();
		StrBuf.append(sVersion + "\n");
		// A fresh token is generated on each call, so repeated calls on unchanged data give
		// different text; the reader takes the token from this second line.
		Token = TPasswordService.generateSalt(4);
		StrBuf.append(Token + "\n");
		StrBuf.append(KeyExpression + "\n");
		for (int i = 0; i < arFieldID.size(); i++) {
			if (i > 0)
				StrBuf.append("^");
			StrBuf.append((String)arFieldID.get(i));
		}
		StrBuf.append("\n");

		RecordKeys = hashRecords.keys();
		while (RecordKeys.hasMoreElements()) {
			KeyValue = (String)RecordKeys.nextElement();
			// Escaping keeps quotes, carets, equals signs and line breaks inside keys and values
			// from breaking the line and field structure.
			StrBuf.append(tokenize(KeyValue,Token,true));
			arData = (ArrayList)hashRecords.get(KeyValue);
			for (int i = 0; i < arData.size(); i++) {
				DataObject = (TDataObject)arData.get(i);
				// The field's position in arFieldID is written instead of its name; with arFieldID
				// [NAME, CITY], a CITY value "Oslo" becomes "^1=Oslo". The value text comes from
				// TDataObject.toString.
				StrBuf.append("^"+arFieldID.indexOf(DataObject.FieldID.toUpperCase())+"="+tokenize(DataObject.toString(),Token,true));
			}
			StrBuf.append("\n");
		}

		return StrBuf.toString();
	}



	/**
	 * Replaces six delimiters with Token followed by a short tag, or reverses that. With token T,
	 * "a=b" encodes to "aTeqb". When encoding, "\r\n" is handled before a lone "\n" or "\r", so a
	 * CRLF becomes a single crlf tag. When decoding, crlf is restored before lf and cr; doing cr
	 * first would turn "Tcrlf" into "\r" followed by "lf".
	 */
	public static String tokenize(String str, String Token, boolean Encode) {
		StringBuilder StrBuf = new StringBuilder(str);

		if (Encode) {
			charutil.replaceAllSubstrings(StrBuf, StrBuf, "\"", Token+"qu");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, "^", Token+"ca");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, "=", Token+"eq");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, "\r\n", Token+"crlf");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, "\n", Token+"lf");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, "\r", Token+"cr");
		} else {
			charutil.replaceAllSubstrings(StrBuf, StrBuf, Token+"qu", "\"");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, Token+"ca", "^");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, Token+"eq", "=");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, Token+"crlf", "\r\n");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, Token+"lf", "\n");
			charutil.replaceAllSubstrings(StrBuf, StrBuf, Token+"cr", "\r");
		}

		return StrBuf.toString();
	}


	/**
	 * Built on first call from the application's home directory, or a fixed Windows path when no
	 * Application exists, and cached in the static field.
	 */
	private static String getDiskIndexFilename() {
		if (DiskIndexFilename != null)
			return DiskIndexFilename;

		if (Application == null)
			DiskIndexFilename = "c:\\aspect7\\temporary_files\\diskindex_lookup.txt";
		else
			DiskIndexFilename = Application.getHomeDir()+"temporary_files/diskindex_lookup.txt";

		return DiskIndexFilename;
	}


	/**
	 * Rebuilds the static map from the file. Each line is "KEY,position", and the key must split
	 * on '|' into exactly three parts, the third being an insertion time in ms. Lines younger than
	 * DiskIndexTtl are kept; for example, an age of 90,000,000 ms exceeds 86,400,000 and is
	 * discarded. Lines without a comma are skipped without output. The file is then rewritten,
	 * which purges expired lines.
	 */
	private static void initDiskIndexHashtable() {
		String[] a;
		String s,
				 sKey;
		String[] saKey;
		int r,
			n;
		long tnow = new java.util.Date().getTime();
		long tInserted = 0;


		//Clear the hash table if it has been previously initialized
		if (hDiskIndexRecord != null)
			hDiskIndexRecord.clear();
		// A new table is assigned before any reading, so the map is non-null even if the file is
		// missing.
		hDiskIndexRecord = new Hashtable();

		if (new File(getDiskIndexFilename()).exists()) {
			System.out.println("DiskIndex Hashtable exists");
			s = TAsciiInput.getEntireFile(getDiskIndexFilename());
			a = charutil.getSubStringArray(s, '\n', false);

			for (int i = 0; i < a.length; i++) {
				n =  a[i].indexOf(',');
				System.out.println("a["+i+"]="+a[i] + " n="+n);
				if (n >= 0) {
					sKey = a[i].substring(0,n);
					saKey = charutil.getSubStringArray(sKey, '|', false);
					if (saKey != null && saKey.length == 3) {
						tInserted = charutil.lval(saKey[2]);

						r = charutil.ival(a[i].substring(n+1));
						if (tnow-tInserted < DiskIndexTtl) { //if not expired
							hDiskIndexRecord.put(sKey, new Integer(r));
							System.out.println("added diskindex lookup: "+sKey+"\t"+r);
						} else {
							System.out.println("discarded diskindex lookup: "+sKey+"\t"+r);
						}
					} else
						System.out.println("Invalid key: "+a[i]);
				}
			}

			// The map is already assigned here, so writeDiskIndexHashtable does not call back into
			// this method.
			writeDiskIndexHashtable();
		} else
			System.out.println("DiskIndex Hashtable does not exist");
	}


	/**
	 * Overwrites the disk-index file with the in-memory entries whose time part is newer than now
	 * minus DiskIndexTtl. Keys that do not split into three '|' parts stay in memory but are left
	 * out of the file. The file order follows hash order.
	 */
	private static void writeDiskIndexHashtable() {
		Enumeration e;
		String sKey;
		String[] saKey;
		long tCreated= 0;
		long tnow = new java.util.Date().getTime();
		StringBuilder StrBuf = new StringBuilder();
		int r;

		if (hDiskIndexRecord == null)
			initDiskIndexHashtable();

		if (hDiskIndexRecord == null)
			return;

		e = hDiskIndexRecord.keys();
		while (e.hasMoreElements()) {
			sKey = (String)e.nextElement();
			saKey = charutil.getSubStringArray(sKey, '|', false);
			if (saKey != null && saKey.length==3) {
				tCreated = charutil.lval(saKey[2]);
				r = (Integer)hDiskIndexRecord.get(sKey);
				if (tCreated > tnow-DiskIndexTtl)
					StrBuf.append(sKey+","+Integer.toString(r)+"\n");
			}
		}

		TAsciiOutput.writeContent(getDiskIndexFilename(), StrBuf.toString());

		return;
	}


	/**
	 * Upper-cases the key so lookups ignore case, matching putDiskIndex. It returns -1 when the
	 * key is absent, which writeToDriver treats as "create a new record". The map is loaded from
	 * disk on first use.
	 */
	public static int getDiskIndex(String sKey) {
		if (hDiskIndexRecord == null)
			initDiskIndexHashtable();

		sKey = sKey.toUpperCase();

		// Check for key already existing in cache
		if (hDiskIndexRecord.containsKey(sKey))
			return (Integer)hDiskIndexRecord.get(sKey);

		return -1;
	}


	/**
	 * Stores the position in memory and appends "KEY,position" to the file. Mode "rwd" makes each
	 * write go synchronously to the device. Errors are printed and swallowed, so the in-memory
	 * entry can exist without its line on disk.
	 */
	public static void putDiskIndex(String sKey, int r) {
		if (hDiskIndexRecord == null)
			initDiskIndexHashtable();

		sKey = sKey.toUpperCase();

		hDiskIndexRecord.put(sKey, new Integer(r));
		String sLine = sKey+","+Integer.toString(r);


		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(getDiskIndexFilename(),"rwd");
			// Seeking to the current length appends to the file instead of overwriting its first
			// bytes.
			f.seek(f.length());
			f.writeBytes(sLine+"\n");
		} catch (Exception ex) {
			System.out.println("Error writing notification server log: "+ex.toString());
		} finally {
			if (f != null)
				try { f.close(); } catch (Exception ex) { System.out.println("Error writing notification server log: "+ex.toString()); }
		}

		return;
	}


	/**
	 * Opens the driver named by DriverID with the given auth, delegates to the other
	 * writeToDriver, and disposes the driver in finally even if writing throws. It returns true
	 * only when the driver is valid and no field write failed; an invalid driver gives false
	 * without writing.
	 */
	public boolean writeToDriver(String DriverID, String sUserAuth, boolean RemoveData) {
		if (TCacheObj.DebugCache)
			MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
				"\t\tTDataCollection opening driver: "+DriverID+" Params="+sUserAuth);

		TAspectDriver Driver = new TAspectDriver(DriverID, 1, false, false, sUserAuth);
		boolean Success = false;
		try {
			if (Driver.isValid())
				Success = (writeToDriver(Driver, RemoveData) == 0);
		} finally {
			Driver.dispose();
		}

		return Success;
	}


	/**
	 * Synchronized on this collection. For each record it finds or creates the driver position r,
	 * writes every field at r, optionally drops the record, flushes, runs the driver's
	 * _DataSubmitted script if one exists, and checks that a new record's key evaluates back to
	 * its key value. It returns 0, or -1 if any putFieldAbsolute returned 0; writing continues
	 * after such a failure.
	 */
	public synchronized int writeToDriver(TAspectDriver Driver, boolean RemoveData) {
		TDataObject DataObject;
		ArrayList arData;
		String KeyValue;
		Enumeration RecordKeys;
		int r = -1;
		boolean NewRecord = false;
		Integer Rec = null;
		Hashtable hashKeyValues = new Hashtable();


		if (TCacheObj.DebugCache) {
			MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
				"\t\tTDataCollection.writeToDriver started RemoveData="+RemoveData);
			// When cache debugging is on, prints the current call stack to show what triggered the
			// write.
			new Throwable().printStackTrace();
		}

		StringBuilder sbField, sbValue;
		boolean Scripted;
		String sScriptID, sRecord, sUserAuth, sFieldValue;


		int Result = 0;

		if (TCacheObj.DebugCache)
			MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
					"\t\tTDataCollection.writeToDriver hashRecords contains "+hashRecords.size()+" entries");


		//Iterate through all records in collection
		RecordKeys = hashRecords.keys();
		while (RecordKeys.hasMoreElements()) {
			KeyValue = (String)RecordKeys.nextElement();
			if (TCacheObj.DebugCache)
				MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
						"\t\tTDataCollection.writeToDriver got KeyValue: "+KeyValue);

			arData = (ArrayList)hashRecords.get(KeyValue);

			if (arData == null) {
				if (TCacheObj.DebugCache)
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
							"\t\tTDataCollection.writeToDriver arData is null");
			} else {
				if (TCacheObj.DebugCache)
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
							"\t\tTDataCollection.writeToDriver arData contains "+arData.size()+" entries");
			}

			//For each element in received PreFilter record, see if record KeyValue already exists
			r = -1;
			NewRecord = false;

			/***************
			* Check for DISKINDEX definition
			*****************/
			if (KeyValue.toUpperCase().startsWith("DISKINDEX^")) {
				r = getDiskIndex(KeyValue);
				if (r < 0) { // Record does not exist
					// The new position is stored at once so that later writes with the same key
					// reuse this record.
					r = Driver.initializeNewRecord();
					putDiskIndex(KeyValue, r);
					NewRecord = true;
					if (TCacheObj.DebugCache)
						MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
								"\t\tTDataCollection.writeToDriver could not locate record.  Added new record using diskindex r="+r);
				} else { // Record exists
					if (TCacheObj.DebugCache)
						MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
								"\t\tTDataCollection.writeToDriver located existing diskindex record at r="+r);
				}

				// If the driver defines the reserved disk-index fields, each is set to r converted
				// to that field's type.
				TDriverStructRecord DriverStructRecord = Driver.F.getDriverStruct().getField("ID_RESERVED_DISKINDEX");
				if (DriverStructRecord != null) {
					Driver.putFieldAbsolute(DriverStructRecord, r, objectutil.convertStringToFieldType(DriverStructRecord.FieldType,Integer.toString(r),r));
				}
				DriverStructRecord = Driver.F.getDriverStruct().getField("ID_RESERVED_EMBEDDED_DISKINDEX");
				if (DriverStructRecord != null) {
					Driver.putFieldAbsolute(DriverStructRecord, r, objectutil.convertStringToFieldType(DriverStructRecord.FieldType,Integer.toString(r),r));
				}
			} else if (hashKeyValues.containsKey(KeyValue)) {
				Rec = (Integer)hashKeyValues.get(KeyValue);
				r = Rec.intValue();
				if (TCacheObj.DebugCache)
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
							"\t\tTDataCollection.writeToDriver located record in hashKeyValues.  r="+r);
			} else { //Get record from driver table
				// Builds a filter of the form (KEYEXPR)="value". Each double quote in the key is
				// replaced with "+chr(34)+" so the quoted literal stays closed; a key Ab"c becomes
				// "Ab"+chr(34)+"c".
				String sExpr = "("+KeyExpression+")="+"\""+charutil.replaceAllSubstrings(KeyValue, "\"", "\"+chr(34)+\"")+"\"";
				// A negative result means no record matched, so a new one is initialised.
				r = Driver.getMatchingRecordAbsolute(sExpr, 0);
				if (r < 0) { //if KeyValue does not exist,
					//Add new record
					r = Driver.initializeNewRecord();
					NewRecord = true;
					if (TCacheObj.DebugCache)
						MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
								"\t\tTDataCollection.writeToDriver could not locate record using filter: "+sExpr+"  Added new record r="+r);
				} else {
					if (TCacheObj.DebugCache)
						MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
								"\t\tTDataCollection.writeToDriver located record using expression: "+sExpr+" r="+r);
				}
				hashKeyValues.put(KeyValue, new Integer(r));
			}


			/*****************************************
			* Always Initialize scripting variables
			*******************************************/
			sScriptID = Driver.AppDriverObj.DriverID.toString()+"_DataSubmitted";
			Scripted = false;
			sbField = null;
			sbValue = null;
			if (Application.AppScripts.isResourceDefined(sScriptID)) {
				if (TCacheObj.DebugCache)
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
							"\t\tTDataCollection.writeToDriver executing "+sScriptID);
				Scripted = true;
				sbField = new StringBuilder();
				sbValue = new StringBuilder();
			} else
				if (TCacheObj.DebugCache)
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
							"\t\tTDataCollection.writeToDriver did not find "+sScriptID);


			/******************************************
			* Iterate through all fields of r record
			*******************************************/
			for (int n = 0; n < arData.size(); n++) {
				DataObject = (TDataObject)arData.get(n);

				// Any field whose ID contains DISKINDEX receives the position r in place of its
				// stored value. A putFieldAbsolute result of 0 counts as a failure.
				if (DataObject.FieldID.toUpperCase().indexOf("DISKINDEX") >= 0) { //write the record index instead of the stored value
					if (TCacheObj.DebugCache)
						MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
								"\t\tTDataCollection.writeToDriver skipping field: "+DataObject.FieldID+" Value="+DataObject.Value);
					if (Driver.putFieldAbsolute(DataObject.FieldID, r, objectutil.convertStringToFieldType(DataObject.FieldType, Integer.toString(r),-1)) == 0) //use updated index
						Result = -1;
				} else {
					if (TCacheObj.DebugCache)
						MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 3,
								"\t\tTDataCollection.writeToDriver writing field: "+DataObject.FieldID+" Value="+DataObject.Value);
					if (Driver.putFieldAbsolute(DataObject.FieldID, r, DataObject.Value) == 0)
						Result = -1;
				}

				if (Scripted) {
					// Builds '|'-prefixed lists for the script. "&" is replaced before "|" so
					// values cannot split the "&"-separated parameters or the '|' lists; "a|b&c"
					// becomes "a//pipe//b//amp//c".
					sbField.append("|"+DataObject.FieldID);
					sFieldValue = objectutil.convertFieldTypeToString(DataObject.FieldType, DataObject.Value);

					if (DataObject.FieldID.toUpperCase().indexOf("DISKINDEX") >= 0)
						sFieldValue = Integer.toString(r);
					sFieldValue = charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(sFieldValue,"&","//amp//"), "|","//pipe//");
					sbValue.append("|"+sFieldValue);
				}
			}

			// The record is removed only after all of its fields have been written.
			if (RemoveData) {
				arData.clear();
				hashRecords.remove(KeyValue);
			}

			// For a new record whose key expression does not use DISKINDEX, the key expression is
			// evaluated on the written record. A mismatch (ignoring case) is logged because it
			// means not all fields forming the key were supplied, so a later lookup by this key
			// value may not find the record.
			if (NewRecord && KeyExpression.toUpperCase().indexOf("DISKINDEX") < 0) {
				Driver.getFormulaEvaluator();
				String s = TFormulaEvaluator.convertToString(Driver.getFormulaEvaluator().getFormulaValue(KeyExpression, r, -1));
				if (!s.equalsIgnoreCase(KeyValue)) {
					System.out.println("Key of new record does not match.  Calculated="+s+" Recorded="+KeyValue);
					String sErrMsg = "ERROR: Key value not fully initialized when adding new record in driver: "+Driver.AppDriverObj.DriverID.toString();
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 4, "\t\t"+sErrMsg);
					MainWin.appendToLog("TDataCollection", "writeToDriver", Thread.currentThread(), null, 4, "\t\t"+"If embedded fields are explicity specified, make sure fields used in the keyexpression are included");
				}
			}

			// Flushes after every record, so each record is written to the source before its
			// script runs and before the next key is looked up.
			Driver.clearWriteBuffer();
			Driver.updateSourceFile();

			if (Scripted) {
				//Load system driver for use within scripts
				sUserAuth = TPasswordService.generateSalt(8);

				// Add driver to hash table (remove later)
				TFormulaEvaluator fe = new TFormulaEvaluator();
				TFormulaEvaluator.addSystemDriver(sUserAuth,Driver);

				// Remove first "|" char
				if (sbField.length() > 0)
					sbField.deleteCharAt(0);
				if (sbValue.length() > 0)
					sbValue.deleteCharAt(0);
				// For r=5 with NAME=Smith and CITY=Oslo this gives "Driver=" plus the salt, then
				// "&r=5&Fields=NAME|CITY&Values=Smith|Oslo".
				sRecord = "Driver="+sUserAuth+"&r="+Integer.toString(r)+"&Fields="+sbField.toString()+"&Values="+sbValue.toString();

				TExecScript ExecObj = new TExecScript(sScriptID, null, fe);
				ExecObj.setParameters(sRecord);
				ExecObj.executeScript();

				TFormulaEvaluator.removeSystemDriver(sUserAuth);  //Remove driver from hashtable
			}
		}

		return Result;
	}
}
