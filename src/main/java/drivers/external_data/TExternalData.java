package drivers.external_data;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import utility.charutil;
import utility.objectutil;

public class TExternalData {
	public static TExternalData ExternalData = null;
	private TMainWin MainWin = Aspect.MainWin;
	Hashtable hashExternalDataObj = new Hashtable();
	
	public static TExternalData getInstance() {
		if (ExternalData == null) {
			ExternalData = new TExternalData();
		}
		return ExternalData;
	}
	
	public void removeRequestor(Object requestor) {
		Enumeration keys = hashExternalDataObj.keys();
		
		// remove this requestor from the External Data Objects
		while (keys.hasMoreElements()) {
			String filename = (String)keys.nextElement();
			// get the external data object
			TExternalDataObj obj = (TExternalDataObj)hashExternalDataObj.get(filename);

			// remove this requestor
			obj.removeRequestor(requestor);

			// no more requestors, dispose of the external data object
			if (obj.getRequestorCount() == 0) {
				obj.dispose();
				hashExternalDataObj.remove(filename);
			}
		}
	}
	
	public TExternalDataObj getExternalDataObj(Object o, String filename) {
		// normalize the filename as the key: upper case with backslashes
		String key = charutil.replaceChar(filename.toUpperCase(), '/', '\\');
		
		// look for the instance in the list of file objs
		TExternalDataObj obj = (TExternalDataObj)hashExternalDataObj.get(key);
		
		// make a new instance
		if (obj == null) {
			obj = new TExternalDataObj(filename);
			hashExternalDataObj.put(key, obj);
		}
		
		// register this requestor
		obj.addRequestor(o);

		return obj;
	}

	
	public void closeExternalDataObj(Object o, String filename) {
		// normalize the filename: upper case with backslashes
		filename = charutil.replaceChar(filename.toUpperCase(), '/', '\\');

		TExternalDataObj obj = (TExternalDataObj)hashExternalDataObj.get(filename);
		obj.removeRequestor(o);

		// dispose of the external data object when it has no more clients
		if (obj.getRequestorCount() == 0) {
			obj.dispose();
			hashExternalDataObj.remove(filename);
		}
	}
	
	/*********************************************************************
	 * 	Public Interface
	 */
	public String getField(Object o, String filename, String hashID, String fieldID, String key) {
		String retval = getExternalDataObj(o, filename).getField(hashID, fieldID, key);

		// Temporary objects are removed immediately.
		if (o == null) {
			closeExternalDataObj(o, filename);
		}

		// add logging as necessary
		if (fieldID.equalsIgnoreCase("POFood"))
			System.out.println("TExternalData.getField [" + hashID + "]\tFieldID:[" + fieldID + "]\tKey:[" + key + "]\tData:[" + retval + "]\t" + filename);
		// -----------------------
		return retval;
	}
	
	/***
	 * putField
	 * @return   boolean: success/failure
	 */
	public boolean putField(Object o, String filename, String hashID, String fieldID, String key, String data) {
		// add logging as necessary
		if (fieldID.equalsIgnoreCase("POFood"))
			System.out.println("TExternalData.putField [" + hashID + "]\tFieldID:[" + fieldID + "]\tKey:[" + key + "]\tData:[" + data + "]\t" + filename);
		// -----------------------

		TExternalDataObj obj = getExternalDataObj(o, filename);

		MainWin.appendToLog("TExternalData","putField",Thread.currentThread(),null,10, "TExternalData: putField: "+obj.toString());
		boolean retval = obj.putField(hashID, fieldID, key, data);

		// if no owner is specified make sure this object is not kept hanging around.
		if (o == null) {
			closeExternalDataObj(o, filename);
		}

		return retval;
	}

	/**
	 * Delete the record specified by the hashID, fieldID and key
	 */
	public boolean deleteField(Object o, String filename, String hashID, String fieldID, String key) {
		TExternalDataObj obj = getExternalDataObj(o, filename);
		MainWin.appendToLog("TExternalData","putField",Thread.currentThread(),null,10, "TExternalData: deleteField: "+obj.toString());
		boolean retval = obj.deleteField(hashID, fieldID, key);
		
		if (o == null) {
			closeExternalDataObj(o, filename);
		}
		return retval;
	}
	
	/*********************************************************************
	 * 	Inner Class: TExternalDataObj
	 */
	private class TExternalDataObj {
		// a list of requestors that are currently using this HashTable
		ArrayList arRequestors = new ArrayList();
		TAspectDriver driver;
		TExternalDataDriver externalDriver;
		String Filename;
		boolean IsDisposing = false;

		// -------------------------------
		TExternalDataObj(String filename) {
			this.Filename = filename;
			driver = new TAspectDriver("Aspect_External_Data", 
					1, true, false,
					"Filename="+Filename);
			externalDriver = (TExternalDataDriver)driver.F;
		}

		public void dispose() {
			if (IsDisposing) {
				return;
			}
			IsDisposing = true;

			arRequestors.clear();
			driver.dispose();
		}

		public void addRequestor(Object o) {
			if (o == null)
				return;

			if (!arRequestors.contains(o)) {
				arRequestors.add(o);
			} 
		}

		public boolean removeRequestor(Object o) {
			boolean retval = true;
			if (arRequestors.contains(o)) {
				arRequestors.remove(o);
			} else {
				retval = false;
			}

			return retval;
		}

		public int getRequestorCount() {
			return arRequestors.size();
		}

		public String getField(String hashID, String fieldID, String key) {
			// an empty hashID falls back to the application's hash ID
			String id;
			if (hashID.trim().length() > 0)
				id = hashID;
			else
				id = MainWin.Application.getAspectHashID();

			String data = objectutil.convertToString(externalDriver.getField(id, fieldID, key));
			if (key.toUpperCase().indexOf("POHOLIDAY") >= 0)
				System.out.println("TExternalDataObj getField: HashID="+hashID+" FieldID="+fieldID+" Key="+key+" Data="+data+" Filename="+Filename);
			return data;
		}

		public boolean putField(String hashID, String fieldID, String key, String data) {
			if (key.toUpperCase().indexOf("POHOLIDAY") >= 0)
				System.out.println("TExternalDataObj putField: HashID="+hashID+" FieldID="+fieldID+" Key="+key+" Data="+data+" Filename="+Filename);
			
			if (hashID.trim().length() == 0)
				hashID = MainWin.Application.getAspectHashID();
			
			return externalDriver.putField(hashID, fieldID, key, data) == 1 ? true : false;
		}
		
		public boolean deleteField(String hashID, String fieldID, String key) {
			System.out.println("TExternalDataObj deleteField: HashID="+hashID+" FieldID="+fieldID+" Key="+key+" Filename="+Filename);
			if (hashID.trim().length() == 0)
				hashID = MainWin.Application.getAspectHashID();
			
			return externalDriver.deleteRecord(hashID, fieldID, key);
		}
		
		public String toString() {
			String s = "Requestors: "+getRequestorCount();
			s = s + " Filename: "+Filename;
			return s;
		}
	}
}
