/*
 * Keeps the list of collection resource records and turns a collection ID into a TComboBoxColl of
 * index/value pairs. getCollection builds the list directly through createCollection until the
 * "Aspect_Initialized" token reads "true". After that it asks the formula evaluator's cache for a
 * serialized copy and decodes it. createCollection maps reserved names to the make* builders; any
 * other ID reads index and value fields from the driver records, then optionally from a remote
 * host, then adds the record's fixed extra elements. Field lists for StructureFields2–4, keyed by
 * formula text, are cached in instance fields until clearCache resets them, and search history
 * lives in an instance list.
 */
package resources;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import gnu.io.CommPortIdentifier;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;

/**
 * Extends TAppBase, whose ResourceColl holds the TAppCollectionsObject records and whose
 * Application reference gives the builders access to the other resource lists.
 */
public class TAppCollections extends TAppBase
{
	/**
	 * Copied from the static Aspect.MainWin when the instance is built and used for logging and
	 * driver pre-actions; a later change to Aspect.MainWin is not seen here.
	 */
	private TMainWin							MainWin = Aspect.MainWin;

	/**
	 * Terms added by addToSearchHistory, in first-seen order, with case-insensitive duplicates
	 * dropped; makeSearchHistoryCollection lists them.
	 */
	private ArrayList<String>					arSearchHistory = new ArrayList<String>();
	private ArrayList<String>					arReplaceHistory = new ArrayList<String>();
	/**
	 * Set by makeSearchHistory... makeStructureFieldCollection to the first all-structures result
	 * it builds; clearCache sets it back to null.
	 */
	private TComboBoxColl						StructureFieldCollection = null;
	/**
	 * createCollection sets this to false at its start, so its debug logging depends on that
	 * assignment, not on any earlier value.
	 */
	private boolean								Debug = false;

	// These are for StructureField Collections 2-4 
	private TComboBoxColl						StructureFieldCollection2 = null;
	/**
	 * Formula text, compared case-insensitively, that StructureFieldCollection2 was built for;
	 * clearCache resets it to "", so an empty formula then matches and returns the null field.
	 */
	private String								StructureFieldCollection2ID = "";
	private TComboBoxColl						StructureFieldCollection3 = null;
	private String								StructureFieldCollection3ID = "";
	private TComboBoxColl						StructureFieldCollection4 = null;
	private String								StructureFieldCollection4ID = "";
	/**
	 * Total milliseconds spent in the cached branch of getCollection, summed across all instances
	 * because the field is static; the += is not synchronized.
	 */
	private static long 						elapsedCacheColl = 0;
	
	private static long 						elapsedOrigColl = 0;

//=================================================================================================
	public TAppCollections(TApplication AOwner)
	{
		super(AOwner);
	}

	// Creates an instance of the AppObject for this resource.
	public Object create_resource_object(String AUnparsedID, TApplication ALocApplPtr, int AFileType, int Astatus, long AModDate, long ASize, StringBuilder AData, String[] data_list)
	{
		// Sets the token to the current time in milliseconds before each record is built, so code
		// reading "TAppCollections_Updated" sees a new value whenever a collection record is
		// created.
		ALocApplPtr.setTokenValue("TAppCollections_Updated", Long.toString(new Date().getTime()));	
		return new TAppCollectionsObject(AUnparsedID, ALocApplPtr, AFileType, Astatus, AModDate, ASize, AData, data_list);
	}

//=================================================================================================
	public String getResourceDescription() { return "Collections"; }

//=================================================================================================
	public String getResourceName() { return "AppCollctnFile"; }

//=================================================================================================
	public int required_fields() { return 16; }

//=================================================================================================
	public TAppCollectionsObject getAppCollectionsObject(String AID)
	{
		// Linear scan for the first record whose CollectionID matches AID regardless of case;
		// returns null when none matches. AID is the receiver of equalsIgnoreCase, so a null AID
		// throws NullPointerException.
		TAppCollectionsObject Result = null;
		TAppCollectionsObject resObj = null;

		int size = ResourceColl.size();
		for (int i = 0; i < size; i++)
		{
			resObj = (TAppCollectionsObject)ResourceColl.get(i);
			if (AID.equalsIgnoreCase(resObj.CollectionID.toString()))
			{
				Result = resObj;
				break;
			}
		}
		return Result;
	}

//=================================================================================================
	public synchronized String addCollection(String ADescription, String ADriverID, String AValueFieldName, String AIndexFieldName)
	{
		String Result = "";
		
		TAppCollectionsObject newObj = null;
		
		// The new ID comes from TPasswordService.generateSalt(5) and is not compared with existing
		// IDs here. The method is synchronized on this instance, sharing a lock with
		// removeCollection; getAppCollectionsObject does not take that lock.
		Result = TPasswordService.generateSalt(5);
		newObj = new TAppCollectionsObject(Result, ADescription, ADriverID, AValueFieldName, AIndexFieldName);
		ResourceColl.add(newObj);

		return Result;
	}
	
//=================================================================================================
	public synchronized boolean removeCollection(String ACollectionID)
	{
		boolean Result = false;
		
		// The index only advances when nothing is removed, so adjacent matches are all caught. For
		// IDs [A, a, B] and ACollectionID "A": remove at 0 gives [a, B], index 0 matches again,
		// remove gives [B], then i becomes 1 and the loop ends, returning true.
		for (int i = 0; i < ResourceColl.size(); )
		{
			TAppCollectionsObject resObj = (TAppCollectionsObject)ResourceColl.get(i);
			if (resObj.CollectionID.toString().equalsIgnoreCase(ACollectionID))
			{
				ResourceColl.remove(i);
				Result = true;
			}
			else
			{
				i++;
			}
		}
		return Result;
	}

//=================================================================================================
	public void clearCache()
	{
		// Each cached list is cleared and dropped, and its ID is reset to "". The next
		// StructureFields2–4 request therefore rebuilds the list from the driver structure.
		if (StructureFieldCollection != null)
		{
			StructureFieldCollection.clear();
			StructureFieldCollection = null;
		}
		
		if (StructureFieldCollection2 != null)
		{
			StructureFieldCollection2.clear();
			StructureFieldCollection2 = null;
			StructureFieldCollection2ID = "";
		}

		if (StructureFieldCollection3 != null)
		{
			StructureFieldCollection3.clear();
			StructureFieldCollection3 = null;
			StructureFieldCollection3ID = "";
		}

		if (StructureFieldCollection4 != null)
		{
			StructureFieldCollection4.clear();
			StructureFieldCollection4 = null;
			StructureFieldCollection4ID = "";
		}
	}

//=================================================================================================
	public TComboBoxColl getCollection(String ACollectionID)
	{
		// Convenience overload with no filter, no evaluator, blank driver parameters and no system
		// driver.
		return getCollection(ACollectionID, null, null, false, "", "");
	}
	
//=================================================================================================
	public TComboBoxColl getCollection(String ACollectionID, String AFilter, String ADriverParams)
	{
		// Wraps AFilter in a new StringBuilder, and new StringBuilder(null) throws
		// NullPointerException, so this overload needs a non-null filter. Use the one-argument
		// form when there is none.
		return getCollection(ACollectionID, new StringBuilder(AFilter), null, false, ADriverParams, "");
	}

//=================================================================================================
	public TComboBoxColl getCollection(String ACollectionID, StringBuilder AFilter, TFormulaEvaluator AFormEval, boolean AIsMainSearch, String ADriverParams, String ASystemDriver)		// AFilter and AFormEval may be null, ASystemDriver may be blank
	{
		TComboBoxColl Result = null;
		
		// Before the application reports itself initialized, lists are built directly. This path
		// also serves reserved names such as Fonts that may have no stored record.
		if (!TMainWin.Application.getTokenValue("Aspect_Initialized").equalsIgnoreCase("true"))
		{
			Result = createCollection(ACollectionID, AFilter, AFormEval, ADriverParams, ASystemDriver);			
		}
		else
		{
			String DataReference = "";
			String HashID = "";
			String ServerID = "";
			String SessionID = "";
			int cacheLevel = 5;
			boolean IsCachedObjInitialized = false;
			TAppCollectionsObject collObj = null;
			
			Date StartTime = new Date();
			
			collObj = getAppCollectionsObject(ACollectionID);
			// On the cached path every ID, including reserved names, must match a stored record.
			// Otherwise the error is logged at level 4 and an empty collection is returned rather
			// than null.
			if (collObj == null)
			{	
				// Collection does not exist.
				MainWin.appendToLog("TAppCollections", "getCollection", Thread.currentThread(), null, 4, "Invalid collection ID: " + ACollectionID);
				return new TComboBoxColl(false, 100);
			}
			
			HashID = TMainWin.Application.getTokenValue("AspectHashID");
	
			// The key is shaped like a query string. For ID "Colors", no filter, blank params and
			// system driver, and TTL 60 it reads
			// "CollectionID=Colors&Filter=&DriverParams=&SystemDriverName=&CacheTtl=60".
			StringBuilder key = new StringBuilder();
			key.append("CollectionID=" + ACollectionID);
			if (AFilter == null)
			{
				key.append("&Filter=");
			}
			else
			{
				key.append("&Filter=" + AFilter);
				// When an evaluator is present, the filter formula's current value is also
				// appended. The same formula text then gives a separate cache entry for each value
				// it evaluates to.
				if (AFormEval != null && AFilter.length() > 0)
				{
					Object val = AFormEval.getVariableValue(null, AFilter, true, AFormEval.getAltRecordNumber(), 0, null);
					if (val != null)
					{
						key.append("&EvalFilter=" +  objectutil.convertToString(val));
					}	
				}
			}
			key.append("&DriverParams=" + ADriverParams);
			key.append("&SystemDriverName=" + ASystemDriver);
			// The record's TTL is part of the key, so changing a collection's TTL also changes
			// which cache entry is used.
			key.append("&CacheTtl=" + Integer.toString(collObj.TTL));

			DataReference = key.toString();
	
			// The key string is replaced by the content the cache returns. From here DataReference
			// holds the serialized pairs, not the key.
			DataReference = TFormulaEvaluator.getCache().getCachedContent(cacheLevel, HashID, DataReference, IsCachedObjInitialized, ServerID, SessionID, null, "", "", AFormEval);

			// Cached content is a '|' separated list of index=value pairs with escaped separators.
			Result = new TComboBoxColl(false, 100);
			// Each '|' element is split at its first '='. Elements with no '=' or with '=' at
			// position 0 are skipped (x > 0). For "1=Red|2=a%equal%b|=x" the result is (1, Red)
			// and (2, a=b).
			String[] elements = charutil.getSubStringArray(DataReference, '|', false);
			if (elements != null)
			{
				for (int i = 0; i < elements.length; i++)
				{
					int x = elements[i].indexOf('=');
					if (x > 0)
					{
						String key1 = elements[i].substring(0, x);
						// The escape tokens are undone in a fixed order (%pipe%, then %equal%,
						// then %qt%), the same for both key and value.
						key1 = charutil.replaceAllSubstrings(key1, "%pipe%", "|");
						key1 = charutil.replaceAllSubstrings(key1, "%equal%", "=");
						key1 = charutil.replaceAllSubstrings(key1, "%qt%", "\"");
						
						String v = "";
						// x comes from indexOf on the same string, so x + 1 never exceeds the
						// length and this test holds. An element such as "5=" yields key "5" with
						// an empty value.
						if (elements[i].length() >= x + 1)
						{
							v = elements[i].substring(x + 1);
							v = charutil.replaceAllSubstrings(v, "%pipe%", "|");
							v = charutil.replaceAllSubstrings(v, "%equal%", "=");
							v = charutil.replaceAllSubstrings(v, "%qt%", "\"");
						}
				
						Result.add(key1, v);
					}
				}
			}
			// Only the cached branch adds to the timing total; direct builds are not counted.
			Date Elapsed = new Date();
			elapsedCacheColl += (Elapsed.getTime() - StartTime.getTime());
		}
		return Result;
	}

//=================================================================================================
	public TComboBoxColl createCollection(String ACollectionID, StringBuilder AFilter, TFormulaEvaluator AFormEval, String ADriverParams, String ASystemDriver)		// AFilter, AFormEval may be null, ASystemDriver may be blank 
	{
		
		TComboBoxColl Result = null;
		Object v = null;
		TAspectDriver AspectDriver = null;
		String Index = "";
		TAppCollectionsObject collObj = null;
		TAppDriversObject drvObj = null;
		TDriverStructRecord ValField = null;
		TDriverStructRecord IndexField = null;
		TFormulaEvaluator FormEval = null;
		int Len = 0;
		boolean SystemDriverUsed = false;
		StringBuilder msg = new StringBuilder();
		StringBuilder ElementsString = new StringBuilder();
		StringBuilder IndexStr = new StringBuilder();
		StringBuilder FilterStr = new StringBuilder();
		
		// Forces the debug logging in this method off for every call, whatever an earlier call
		// left in the field.
		Debug = false;
		
		if (Debug)
		{
			msg.append("TAppCollections:createCollection[" + ACollectionID + "] started.");
			if (AFilter != null && AFilter.length() > 0)
			{
				msg.append(" (Filter = " + AFilter + ")");
			}
			MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 10, msg.toString());
			msg.setLength(0);
		}
		
		// Reserved names may have no stored record. In that case collObj is null and DoSort stays
		// true.
		collObj = getAppCollectionsObject(ACollectionID);
		
		// Sort codes seen in this method: 0 builds unsorted, 3 keeps sorting after the driver
		// rows, 4–6 set descending order, and 2 or 5 place additional elements by position.
		boolean DoSort = true;
		if (collObj != null && collObj.Sort == 0)
		{
			DoSort = false;
		}
		
		// get_substring_index gives the position of the ID in this '|' list, and a negative value
		// sends it down the driver path. Case numbers must follow list order exactly; for example
		// "SerialPorts" is position 22 and "AllStructureFieldsWithSelect" is 35.
		int int1 = charutil.get_substring_index(ACollectionID, "Fonts|FontStyle|ResourceActions|ResourceCollections|ResourceCollectionsParsed|ResourceDialogs|ResourceDrivers|ResourceDriversParsed|ResourceToolbars|ActionTypes|StructureFields|SearchHistory|ReplaceHistory|ResourceDriversLookupStructure|ResourceTables|ResourceMenus|ResourceDriverStruct|ResourceDriverStructParsed|ResourceDraroTia|ResourceScripts|Printers|ResourceReports|SerialPorts|StructureFields2|StructureFields3|StructureFields4|StructureFields5|StructureFields5WithSelect|ResourceFunctions|ResourceFunctionsUsage|ResourceTokens|Counters|YDimensionFields|XDimensionFields|MeasurementFields|AllStructureFieldsWithSelect", '|');
		
		if (Debug)
		{
			MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 10, "TAppCollections:createCollection Int1=" + int1);
		}
		
		if (int1 >= 0)
		{
			switch(int1)
			{
			case 0:
				Result = makeFontCollection(DoSort);
				break;
			case 1:
				Result = makeFontStyleCollection(DoSort);
				break;
			case 2:
				Result = makeResourceActionCollection(DoSort);			
				break;
			case 3:
				Result = makeResourceCollectionsCollection(DoSort, false);
				break;
			case 4:
				Result = makeResourceCollectionsCollection(DoSort, true);
				break;
			case 5:
				Result = makeResourceDialogsCollection(DoSort);
				break;
			case 6:
				Result = makeResourceDriversCollection(DoSort, false);
				break;
			case 7:
				Result = makeResourceDriversCollection(DoSort, true);
				break;		
			case 8:
				Result = makeResourceToolbarsCollection(DoSort);
				break;		
			case 9:
				Result = makeActionTypeCollection(DoSort);
				break;
			case 10:
				Result = makeStructureFieldCollection(DoSort, AFormEval, AFilter);
				break;
			case 11:
				Result = makeSearchHistoryCollection(DoSort);
				break;
			case 12:
				Result = makeReplaceHistoryCollection(DoSort);
				break;
			case 13:
				Result = makeResourceDriversLookupStructure(DoSort);
				break;
			case 14:
				Result = makeResourceTablesCollection(DoSort);
				break;
			case 15:
				Result = makeResourceMenusCollection(DoSort);
				break;
			case 16:
				Result = makeResourceDriverStructCollection(DoSort, false);
				break;
			case 17:
				Result = makeResourceDriverStructCollection(DoSort, true);
				break;
			case 18:
				Result = makeResourceDraroTiaCollection(DoSort);
				break;
			case 19:
				Result = makeResourceScriptsCollection(DoSort);
				break;
			case 20:
				Result = makePrinterCollection(DoSort);
				break;
			case 21:
				Result = makeResourceReportsCollection(DoSort);
				break;
			case 22:
				Result = makeSerialPortCollection(DoSort);
				break;
			// Cases 23–25 call toString on AFilter without a null check, so these names need a
			// non-null filter holding the driver or structure ID.
			case 23:
				Result = makeStructureFieldCollection2(DoSort, AFilter);
				break;
			case 24:
				Result = makeStructureFieldCollection3(DoSort, AFilter);
				break;
			case 25:
				Result = makeStructureFieldCollection4(DoSort, AFilter);
				break;
			case 26:
				Result = makeStructureFieldCollection5(DoSort, AFormEval, AFilter);
				break;
			case 27:
				Result = makeStructureFieldCollection5(DoSort, AFormEval, AFilter);
				// insert takes a position, index and value. This puts a "-- Select --" entry with
				// index 0 at the top of the list built for case 26.
				Result.insert(0, 0, "-- Select --");
				break;
			case 28:
				Result = makeResourceFunctionsCollection(DoSort);
				break;
			case 29:
				Result = makeResourceFunctionsUsageCollection(DoSort);
				break;
			case 30:
				Result = makeResourceTokensCollection(DoSort);
				break;
			case 31:
				Result = makeCounterCollection(DoSort);
				break;
			case 32:
				// A null filter becomes "" here, which makeDimensionalFieldsCollection treats as
				// "return an empty list".
				Result = makeDimensionalFieldsCollection("Y", DoSort, AFormEval, AFilter == null ? "" : AFilter.toString());
				break;
			case 33:
				Result = makeDimensionalFieldsCollection("X", DoSort, AFormEval, AFilter == null ? "" : AFilter.toString());
				break;
			case 34:
				Result = makeDimensionalFieldsCollection("M", DoSort, AFormEval, AFilter == null ? "" : AFilter.toString());
				break;
			case 35:
				// With a blank filter, makeStructureFieldCollection would list the fields of every
				// structure. This case returns an empty collection instead.
				if (AFilter == null || AFilter.toString().trim().length() == 0)
				{
					Result = new TComboBoxColl(DoSort, 1);
				}
				else
				{
					Result = makeStructureFieldCollection(DoSort, AFormEval, AFilter);
					Result.insert(0, 0, "-- Select --");
				}
				break;
			}
		}
		else	
		{
			// Normal driver-based collection.
			if (collObj == null)
			{	
				// Collection does not exist.
				MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "Invalid collection ID: " + ACollectionID);
			}

			// With no stored record, Result stays null and null is returned. This differs from the
			// cached path, which returns an empty collection.
			if (collObj != null)
			{
				Result = new TComboBoxColl(DoSort, 100);
				
				// Descending order is set before any rows are added.
				if (collObj.Sort == 4 || collObj.Sort == 5 || collObj.Sort == 6)
				{
					Result.setSortDescending(true);
				}

				if (AFilter != null)
				{
					// Copies a trimmed form of the caller's filter into FilterStr; an absent
					// filter leaves it empty, which disables the per-call filter test below.
					charutil.trimstr(FilterStr, AFilter);
				}
				
				if (Debug)
				{
					MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] creating collection from file");
				}

				// With no DriverID, no driver is opened, but the host fetch and the additional
				// elements further down still apply.
				if (!charutil.nullstr(collObj.DriverID))
				{
					AspectDriver = null;
					
					boolean HaveValidSystemDriver = false;
					
					// ASystemDriver is trimmed without a null check, so callers must pass ""
					// rather than null; the shorter overloads do.
					if (ASystemDriver.trim().length() > 0)
					{
						HaveValidSystemDriver = true;
					}

					if (HaveValidSystemDriver)
					{
						// Marks the driver as coming from TFormulaEvaluator.getSystemDriver so
						// that the dispose call after the record loop skips it.
						SystemDriverUsed = true;
						
						if (Debug)
						{

							MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] using system driver: " + ASystemDriver);
						}
						
						AspectDriver = TFormulaEvaluator.getSystemDriver(ASystemDriver, false);
						if (AspectDriver == null)
						{
							System.out.println("Error opening system driver named " + ASystemDriver + " while creating collection: " + ACollectionID);
						}
					}
					else
					{
						String HashID = null;
				    	// A '|' is prepended so a HashID parameter at the very start also matches,
				    	// and the text is upper-cased so case does not matter. For example,
				    	// "HashID=ab|X=1" becomes "|HASHID=AB|X=1".
				    	if (("|" + ADriverParams.toUpperCase()).indexOf("|HASHID=") >= 0)
				    	{
				    		// The value is read from the original parameters, so its case is kept.
				    		HashID = charutil.getParamValue(ADriverParams, "HashID", '|');
				    	}
				    	
				    	if (HashID != null)
				    	{
				    		System.out.println("Opening collection " + ACollectionID + " using cache driver.  HashID=" + HashID);
							if (Debug)
							{
								MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] using cache driver: " + collObj.DriverID.toString() + " HashID: " + HashID);
							}
				    		// The cache driver is opened through the formula evaluator's cache.
				    		// SystemDriverUsed stays false, so it is disposed after the records
				    		// are read.
				    		AspectDriver = TFormulaEvaluator.getCache().openCacheDriver(HashID, collObj.DriverID.toString(), 1, ADriverParams);
				    	}
				    	else
				    	{
				    		if (Application.AppDrivers != null)
				    		{
				    			drvObj = Application.AppDrivers.getAppDriversObject(collObj.DriverID);
				    		}

				    		if (Debug)
				    		{
								MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] using driver: " + drvObj.DriverID);
				    		}

				    		if (drvObj != null)
				    		{
			    	            if (Debug)
				    			{
				    				MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] executeDriverPreActions");
				    			}

				    			// Pre-actions for the driver record run before the driver object
				    			// is constructed.
				    			MainWin.executeDriverPreActions(drvObj);
				    			
				    			if (Debug)
				    			{
				    				MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] executeDriverPreActions complete");         
				    			}
				    			
				    			if (Debug)
				    			{
				    				// Open Driver
				    				MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] opening driver: " + drvObj.DriverID);
				    			}

				    			// The driver will need to be disposed after we are done with it.
								try
								{
									// A constructor failure is logged and leaves AspectDriver
									// null. The record loop is then skipped, but the host and
									// additional-element steps still run.
									AspectDriver = new TAspectDriver(Application, drvObj, 1, false, ADriverParams);
								}
								catch (Exception e)
								{
									MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:Error opening driver: " + drvObj.DriverID.toString() + ": " + e.toString());
									if (AspectDriver != null)
									{
										AspectDriver.dispose();
										AspectDriver = null;
									}
								}
								
				    			if (Debug)
				    			{
				    				MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 3, "TAppCollections:createCollection[" + ACollectionID + "] opening driver: " + drvObj.DriverID + " complete");
				    			}

				    			if (AspectDriver != null)
				    			{
									// The collection driver should not record undo information.
									AspectDriver.setUndoRecording(false);
				    				
				    				// An invalid driver is only reported on standard output; the
				    				// non-null driver still goes on to the record loop.
				    				boolean DriverOpen = AspectDriver.isValid();
					    			if (!DriverOpen)
					    			{
										System.out.println("Error opening driver with ID=" + drvObj.DriverID + " while creating collection: " + ACollectionID + " Filename=" + drvObj.FileName + " DriverParams=" + ADriverParams);
					    			}
				    			}
				    		}
				    		else
				    		{
				    			System.out.println("Cannot locate driver with ID=" + collObj.DriverID + " while creating collection: " + ACollectionID);						
				    		}
				    	}
					}
					
					if (AspectDriver != null)
					{
						if (Debug)
						{
							MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] adding values");
						}
						
						// Linking the caller's evaluator and record number lets formulas evaluated
						// by the collection driver refer to the caller's current record.
						FormEval = AspectDriver.getFormulaEvaluator();
						
						// Let the driver's formulas refer to the caller's evaluator and current record.
						if (FormEval != null && AFormEval != null)
						{
							FormEval.setAltFormulaEvaluator(AFormEval);
							FormEval.setAltRecordNumber(AFormEval.getAltRecordNumber());
						}
						
						// Both field names come from the collection record. If either is missing,
						// the driver's structure is printed for diagnosis and no rows are added,
						// but the driver is still disposed.
						ValField = AspectDriver.DriverStruct.getField(collObj.ValueFieldName);
						IndexField = AspectDriver.DriverStruct.getField(collObj.IndexFieldName);
					
						if (ValField == null || IndexField == null)
						{
							if (ValField == null)
							{
								System.out.println("Cannot find structure record for value field:" + collObj.ValueFieldName + " while creating collection " + ACollectionID + " with filter [" + AFilter + "]");
							}
							
							if (IndexField == null)
							{
								System.out.println("Cannot find structure record for index field:" + collObj.IndexFieldName + " while creating collection " + ACollectionID + " with filter [" + AFilter + "]");
							}
							
							AspectDriver.DriverStruct.outputFieldsForDebugging();
						}
						else
						{
							Len = AspectDriver.getRecordCount();
							
							if (Debug)
							{
								MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] Len=" + Len);
							}

							// lastTm is set once before the loop. Progress is measured from the
							// start of the loop: at record 3000, if 25 seconds have passed, a
							// progress line is printed.
							Date dt = new Date();
							long lastTm = dt.getTime();
							long tm = 0;
							
							for (int recno = 0; recno < Len; recno++)
							{
								if (recno % 1000 == 0)
								{
									tm = new Date().getTime() - lastTm;
									if (tm > 20000)
									{
										System.out.println("TAppCollections.createCollection CollectionID=" + ACollectionID + " Elapsed=" + tm + " Record " + recno + " of " + Len);
									}
								}
								
								if (Debug && recno % 100 == 0)
								{
									MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] Adding value " + recno + " of " + Len);
								}
								// Deleted records, null fields and blank strings are skipped.
								// Non-blank string fields are passed through the application's
								// token parser before use.
								if (!AspectDriver.isDeleted(recno) )
								{	
									Object val = AspectDriver.getField(ValField, recno);
									v = AspectDriver.getField(IndexField, recno);
									
									if (val != null && v != null)
									{
										boolean Continue = false;
										
										if (val instanceof String)
										{
											if (charutil.nullstr((String)val))
											{
												Continue = true;	// To prohibit null collection values
											}
											else
											{
												val = Application.parse_tokens((String)val);
											}
										}

										if (v instanceof String)
										{
											if (charutil.nullstr((String)v))
											{
												Continue = true;	// To prohibit null collection values
											}
											else
											{
												v = Application.parse_tokens((String)v);
											}
										}
										
										if (!Continue)
										{
											// The offset is applied only to Byte, Short, Integer,
											// Float and Double indexes; any other type is left as
											// read. The byte and short casts wrap, so a Byte 127
											// with offset 1 becomes -128.
											if (collObj.IndexOffset != 0)
											{
												if (v instanceof Byte)
												{
													v = (byte)(((Byte)v).byteValue() + collObj.IndexOffset);
												}
												else if (v instanceof Short)
												{
													v = (short)(((Short)v).shortValue()  + collObj.IndexOffset);
												}
												else if (v instanceof Integer)
												{
													v = ((Integer)v).intValue() + collObj.IndexOffset;
												}
												else if (v instanceof Float)
												{
													v = ((Float)v).floatValue() + collObj.IndexOffset;
												}
												else if (v instanceof Double)
												{
													v = ((Double)v).doubleValue() + collObj.IndexOffset;
												}
											}
		
											// Either the FilterMask must not be set (meaning there is no collection filter)
											// or the Index must be in the filter.
											
											if (collObj.FilterMask.length() == 0 || AspectDriver.isInFilter(recno, collObj.FilterMask))
											{
												// Also, either AFilter must be blank or else the Index must be in it.
												
												if (FilterStr == null || FilterStr.length() == 0 || AspectDriver.isInFilter(recno, FilterStr))
												{
													// A row is added, index first, only when it passes
													// both the record's FilterMask and the caller's
													// filter; an empty mask or filter lets every row
													// through.
													Result.add(v, val);
												}
											}
										}
									}
								}
								
								// About one record in ten pauses for a millisecond so long reads
								// leave time for other threads; an interrupt during the pause is
								// ignored.
								if (Math.random() < .1)		// Yield 10% of the time
								{
									try
									{
										Thread.sleep(1);
									}
									catch (Exception e)
									{
									}
								}
							}

							if (Debug)
							{
								MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] all values added");
							}
						}

						// Drivers opened here, including cache drivers, are disposed once their
						// rows are read; a system driver is left open.
						if (!SystemDriverUsed)
						{
							// If some other driver, you need to close it.							
							AspectDriver.dispose();
						}
					}
				}
				else 
				{
					if (Debug)
					{
						MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] AspectDriver is null");
					}
				}
			
				// Only Sort code 3 leaves sorting switched on. With any other code it is turned
				// off here, before the host rows and additional elements are added.
				if (collObj.Sort != 3)
				{
					Result.setSort(false);
				}
				
				// Pull the elements from a different computer via HTTP if a HOST has been specified.
				if (collObj.Host.trim().length() > 0)
				{
					if (Debug)
					{
						MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] getting collection from host: " + collObj.Host);
					}

					// RemoteID, when not blank, replaces the local ID in the request sent to the
					// host.
					String rID = ACollectionID;
					if (collObj.RemoteID.trim().length() > 0)
					{
						rID = collObj.RemoteID;
					}
					
					// Host may contain tokens, which are resolved before it is split.
					String host = TMainWin.Application.parse_tokens(collObj.Host);
					
					
					TExecScript scr = new TExecScript("Aspect_Core_Http_Get", null, new TFormulaEvaluator());
					String[] params = new String[6];
					
					String server = host;
					String port = "80";
					// "server:8080" gives server "server" and port "8080". Without a colon, or
					// with a colon at position 0, the whole string is the server and port stays
					// "80".
					if (host.indexOf(':') > 0)
					{
						String[] hostPort = charutil.getSubStringArray(host, ':', true);
						if (hostPort != null && hostPort.length > 1)
						{
							server = hostPort[0];
							port = hostPort[1];
						}
					}
					
					params[0] = server;
					params[1] = "/";										// Path
					// The request always uses path "/" and this fixed query string, with only the
					// collection ID varying.
					params[2] = "Network=GreenLight&ID=getCollection&CollectionID=" + rID;		// QueryString
					params[3] = port;									// Port
					params[4] = "120000";									// Timeout
					// The last parameter is the string "true" or "false", taken from the record's
					// Secure flag.
					params[5] = "false";
					if (collObj.Secure)
					{
						params[5] = "true";
					}
					
					scr.setParameters(params);
					// The script runs to completion before its result is read, so this call blocks
					// the caller for as long as the request takes.
					scr.executeScript();	// This is a synchronous call
					Object scrReturnVal = scr.getScriptResult();

					if (scrReturnVal != null)
					{
						// The reply is read as '|'-separated index=value pairs. Items that split
						// into fewer than two parts are dropped, and none of getCollection's
						// %pipe%/%equal%/%qt% unescaping is applied.
						String[] elements = charutil.getSubStringArray((String)scrReturnVal, '|', true);
						if (elements != null)
						{
							for (int i = 0; i < elements.length; i++)
							{
								String[] element = charutil.getSubStringArray(elements[i], '=', true);
								if (element != null && element.length > 1)
								{
									Result.add(element[0], element[1]);
								}
							}
						}
					}
				}	
				
				if (Debug)
				{
					MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] adding additional elements");
				}
				// AdditionalElements holds comma-separated pairs of index and value. Each
				// getsubstring call removes the next item, which is what lets the loop end.
				// "0,None,99,Other" yields (0, None) and (99, Other).
				charutil.strcpy(ElementsString, collObj.AdditionalElements);
				while (!charutil.nullstr(ElementsString))
				{
					charutil.getsubstring(IndexStr, ElementsString, 0, ',', true);
					// The index text is also read as a number. That number is the insert position
					// used for Sort codes 2 and 5.
					int ind = charutil.ival(IndexStr);
					Index = IndexStr.toString();
					charutil.getsubstring(IndexStr, ElementsString, 0, ',', true);
					if (Debug)
					{
						MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] adding " + Index + "=" + IndexStr.toString());
					}
					// A pair whose value is blank is skipped, though its index has already been
					// consumed.
					if (!charutil.nullstr(IndexStr))
					{
						if (collObj.Sort == 2 || collObj.Sort == 5)
						{
							// With Sort 2 or 5, "0,None" is inserted at position 0, ahead of the
							// driver rows; with any other code it is appended.
							Result.insert(ind, Index, IndexStr.toString());
						}								
						else
						{
							Result.add(Index, IndexStr.toString());
						}						
					}
				}
			}
		}
		
		if (Debug)
		{
			MainWin.appendToLog("TAppCollections", "makeCollection", Thread.currentThread(), null, 4, "TAppCollections:createCollection[" + ACollectionID + "] complete");
		}

		return Result;
	}

	//=================================================================================================
	public TComboBoxColl makePrinterCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;

		Result = new TComboBoxColl(ADoSort, 100);
		
		
		// Passing null for both the flavor and the attributes asks javax.print for every print
		// service. Each service name serves as both index and value.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		int len = 0;
		if (services != null)
		{
			len = services.length;
			String n = "";
			for (int i = 0; i < len; i++)
			{
				n = services[i].getName();
				Result.add(n, n);
			}
		}
		return Result;
	}

	//=================================================================================================
	public TComboBoxColl makeFontCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;

		Result = new TComboBoxColl(ADoSort, 100);

		GraphicsEnvironment gEnv = null;
		gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();

		Font[] allFonts = null;
				
		try
		{
			// If the font list cannot be read, an empty collection is returned and no "Default"
			// entry is added.
			allFonts = gEnv.getAllFonts();
		}
		catch (Exception e)
		{
			return Result;
		}
				
		String name = "";
		for (int i = 0; i < allFonts.length; i++)
		{
			name = allFonts[i].getName();
			Result.add(name, name);
		}

		// "Default" is inserted at position 0 after all font names are added.
		Result.insert(0, "Default", "Default");
		
		return Result;
	}

	//=================================================================================================
	public TComboBoxColl makeFontStyleCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;

		// Keys 0–3 match java.awt.Font's PLAIN, BOLD, ITALIC and BOLD|ITALIC style values.
		Result = new TComboBoxColl(ADoSort, 4);

		Result.add("0", "Plain");
		Result.add("1", "Bold");
		Result.add("2", "Italic");
		Result.add("3", "Bold Italic");

		return Result;
	}

	
//=================================================================================================
	public TComboBoxColl makeActionTypeCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;

		// Action codes are stored as strings and are not contiguous. A new action type needs its
		// code here to appear in the list.
		Result = new TComboBoxColl(ADoSort, 33);

		Result.add("0", "-- None --");
		Result.add("1", "Execute another action");
		Result.add("2", "Execute function");
		Result.add("3", "Set token");
		Result.add("4", "System Command");
		Result.add("5", "Open Table Window");
		Result.add("11", "Window - Close");
		Result.add("13", "Window - Cascade");
		Result.add("14", "Window - Tile");
		Result.add("15", "Window - Close All");
		Result.add("16", "Reload Resources");
		Result.add("17", "Execute Dialog");
		Result.add("28", "Launch External Viewer");
		Result.add("29", "Play Media");
		Result.add("31", "Execute Driver Command");
		Result.add("38", "Launch External Application");
		Result.add("39", "Driver Command Message");
		Result.add("40", "Execute Script");
		Result.add("41", "Open Report Window");
		Result.add("42", "Load Desktop");
		
		return Result;
	}

	//=================================================================================================
	public TComboBoxColl makeResourceActionCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppActionObject obj = null;
		Result = new TComboBoxColl(ADoSort, 100);
		
		// The "0" key gives a "-- None --" choice ahead of the resource entries; most resource
		// builders below do the same.
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppAction.ResourceColl.size(); i++)
		{
			obj = (TAppActionObject)Application.AppAction.ResourceColl.get(i);
			Result.add(obj.UnparsedID, obj.Description);
		}  
		return Result;
	}

	//=================================================================================================
	public TComboBoxColl makeResourceCollectionsCollection(boolean ADoSort, boolean AUseCollectionID)
	{
		TComboBoxColl Result = null;
		TAppCollectionsObject obj = null;
		Result = new TComboBoxColl(ADoSort, 100);
		
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppCollections.ResourceColl.size(); i++)
		{
			obj = (TAppCollectionsObject)Application.AppCollections.ResourceColl.get(i);
			// The flag selects whether entries are keyed by CollectionID
			// ("ResourceCollectionsParsed") or by UnparsedID ("ResourceCollections").
			if (AUseCollectionID)
			{
				Result.add(obj.CollectionID, obj.Description);
			}
			else
			{
				Result.add(obj.UnparsedID, obj.Description);
			}
		}
		return Result;
	}
	//=================================================================================================
	public TComboBoxColl makeResourceDialogsCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppDialogsObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppDialogs.ResourceColl.size(); i++)
		{
			obj = (TAppDialogsObject)Application.AppDialogs.ResourceColl.get(i);
			Result.add(obj.UnparsedID, obj.Description);
		}
		return Result;
	}
	//=================================================================================================
	public TComboBoxColl makeResourceTablesCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppTablesObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppTables.ResourceColl.size(); i++)
		{
			obj = (TAppTablesObject)Application.AppTables.ResourceColl.get(i);
			Result.add(obj.UnparsedID, obj.Description);
		}  
		return Result;
	}
	
	//=================================================================================================
	public TComboBoxColl makeResourceReportsCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppReportsObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);
		// Reports are keyed by ReportID, not UnparsedID.
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppReports.ResourceColl.size(); i++)
		{
			obj = (TAppReportsObject)Application.AppReports.ResourceColl.get(i);
			Result.add(obj.ReportID, obj.Description);
		}  
		return Result;
	}

	//=================================================================================================
	public TComboBoxColl makeResourceMenusCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppMenuObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);
		// Menus have no description here, so UnparsedID is both index and value.
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppMenu.ResourceColl.size(); i++)
		{
			obj = (TAppMenuObject)Application.AppMenu.ResourceColl.get(i);
			Result.add(obj.UnparsedID, obj.UnparsedID);
		}  
		return Result;
	}
	
	//=================================================================================================
		public TComboBoxColl makeResourceDriversCollection(boolean ADoSort, boolean AUseDriverID)
		{
			TComboBoxColl Result = null;
			TAppDriversObject obj = null;

			Result = new TComboBoxColl(ADoSort, 100);
			Result.add("0", "-- None --");
			for (int i = 0; i < Application.AppDrivers.ResourceColl.size(); i++)
			{
				obj = (TAppDriversObject)Application.AppDrivers.ResourceColl.get(i);
				// The flag selects DriverID ("ResourceDriversParsed") or UnparsedID
				// ("ResourceDrivers") as the index.
				if (AUseDriverID)
				{
					Result.add(obj.DriverID, obj.Description);
				}
				else
				{
					Result.add(obj.UnparsedID, obj.Description);
				}
			}  
			return Result;
		}
		
//=================================================================================================
	public TComboBoxColl makeResourceFunctionsCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppFunctionObject obj = null;

		// Functions are keyed by their numeric FunctionID as a string, with no "-- None --" entry;
		// the usage list below uses the same keys.
		Result = new TComboBoxColl(ADoSort, 100);

		for (int i = 0; i < Application.AppFunction.ResourceColl.size(); i++)
		{
			obj = (TAppFunctionObject)Application.AppFunction.ResourceColl.get(i);
			Result.add(Integer.toString(obj.FunctionID), obj.FunctionName);
		}
		return Result;
	}


//=================================================================================================
	public TComboBoxColl makeResourceFunctionsUsageCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppFunctionObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);

		for (int i = 0; i < Application.AppFunction.ResourceColl.size(); i++)
		{
			obj = (TAppFunctionObject)Application.AppFunction.ResourceColl.get(i);
			Result.add(Integer.toString(obj.FunctionID), obj.Usage);
		}
		return Result;
	}

	
//=================================================================================================
	public TComboBoxColl makeResourceDraroTiaCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppDraroTiaObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);

		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppDraroTia.ResourceColl.size(); i++)
		{
			obj = (TAppDraroTiaObject)Application.AppDraroTia.ResourceColl.get(i);
			Result.add(obj.ID, obj.Description);
		}
		return Result;
	}
	
//=================================================================================================
	public TComboBoxColl makeResourceDriverStructCollection(boolean ADoSort, boolean AUseStructureID)
	{
		TComboBoxColl Result = null;
		TAppDriverStructObject obj = null;

		Result = new TComboBoxColl(ADoSort, 100);
		// The flag selects StructureID ("ResourceDriverStructParsed") or UnparsedID
		// ("ResourceDriverStruct") as the index.
		Result.add("0", "-- None --");
		for (int i = 0; i < Application.AppDriverStruct.ResourceColl.size(); i++)
		{
			obj = (TAppDriverStructObject)Application.AppDriverStruct.ResourceColl.get(i);
			
			if (AUseStructureID)
			{
				Result.add(obj.StructureID, obj.StructureDescription);
			}
			else
			{
				Result.add(obj.UnparsedID, obj.StructureDescription);
			}
		}  
		return Result;
	}

//=================================================================================================
	public TComboBoxColl makeResourceToolbarsCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppToolbarObject toolbar = null;

		Result = new TComboBoxColl(ADoSort, 100);
		Result.add("0", "-- none --");
		for (int i = 0; i < Application.AppToolbar.ResourceColl.size(); i++)
		{
			toolbar = (TAppToolbarObject)Application.AppToolbar.ResourceColl.get(i);
			// Toolbars with a blank ID or blank description are left out.
			if (toolbar.UnparsedID.length() > 0 && toolbar.Description.length() > 0)
			{
				Result.add(toolbar.UnparsedID, toolbar.Description);
			}
		}

		return Result;
	}

//=================================================================================================
	public TComboBoxColl makeResourceScriptsCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppScriptsObject scripts = null;

		Result = new TComboBoxColl(ADoSort, 100);
		Result.add("0", "-- none --");
		for (int i = 0; i < Application.AppScripts.ResourceColl.size(); i++)
		{
			scripts = (TAppScriptsObject)Application.AppScripts.ResourceColl.get(i);
			// Scripts with a blank name or ID are left out; scripts are keyed by ScriptID.
			if (scripts.ScriptName.length() > 0 && scripts.ScriptID.length() > 0)
			{
				Result.add(scripts.ScriptID, scripts.ScriptName);
			}
		}
		return Result;
	}

	
	//=================================================================================================
	public TComboBoxColl makeResourceTokensCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppMainObject MainResourceRecord = null;
		TAppTokenObject TokenResourceRecord = null;

		// Main tokens are added first, then the separate token list. Value.toString is called on
		// each, so a null Value throws NullPointerException.
		Result = new TComboBoxColl(ADoSort, 100);
		for ( Object ref : ((ArrayList<TAppMainObject>)Application.AppMain.ResourceColl) )
		{
			MainResourceRecord = (TAppMainObject)ref;
			Result.add(MainResourceRecord.TokenID, MainResourceRecord.Value.toString());
		}

		for ( Object ref : ((ArrayList<TAppTokenObject>)Application.AppToken.ResourceColl) )
		{
			TokenResourceRecord = (TAppTokenObject)ref;
			Result.add(TokenResourceRecord.TokenID, TokenResourceRecord.Value.toString());
		}
		
		return Result;
	}

//=================================================================================================
	public TComboBoxColl makeCounterCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		Result = new TComboBoxColl(ADoSort, 100);

		// The counter names come from the keys of the formula evaluator's counter table; their
		// order follows that enumeration.
		Enumeration e = TFormulaEvaluator.getCounters().keys();
		String name = "";
		while (e.hasMoreElements())
		{
			name = (String)e.nextElement();
			Result.add(name, name);
		}
		return Result;
	}
	
	//=================================================================================================
	public TComboBoxColl makeDimensionalFieldsCollection(String quadrant, boolean ADoSort, TFormulaEvaluator AFormulaEvaluator, String AFormula)
	{
		TComboBoxColl Result = null;
		String StructureID = "";
		Object v = null;
		
		System.out.println(")" + "makeDimensionalFieldsCollection AFilter=" + AFormula);
		Result = new TComboBoxColl(ADoSort, 100);

		// A blank formula returns an empty list. A null evaluator also ends empty because
		// StructureID stays "".
		if (AFormula.trim().length() == 0)
		{
			return Result;	
		}
		
		if (AFormulaEvaluator != null)
		{
			v = AFormulaEvaluator.getVariableValue(null, new StringBuilder(AFormula), true, AFormulaEvaluator.getAltRecordNumber(), 0, null);
		}
		if (v != null)
		{
			StructureID = objectutil.convertToString(v);
		}

		System.out.println(")" + "makeDimensionalFieldsCollection StructureID=" + StructureID);
		// An ID with no structure elements is tried as a driver ID, and that driver's
		// StructureIndex is used in its place.
		if (StructureID.trim().length() > 0 && Application.AppDriverStruct.getResourceElements(StructureID).size() == 0)
		{
			// This is probably a driverID that needs to be converted to a structure ID.
			TAppDriversObject driver = Application.AppDrivers.getAppDriversObject(StructureID);
			if (driver != null)
			{
				StructureID = driver.StructureIndex.toString();
				System.out.println(")" + "makeDimensionalFieldsCollection getting StructureID from DriverID.  StructureID=" + StructureID);
			}
			else
			{
				System.out.println(")" + "makeDimensionalFieldsCollection getting StructureID from DriverID.  AppDriversObject=null");
			}
		}
		
		if (StructureID.trim().length() > 0 && Application.AppDriverStruct.getResourceElements(StructureID).size() > 0)
		{
			TDriverStructRecord fld = null;
			
			// Every field of the resolved structure is listed as FullID mapped to Description.
			TDriverStruct DriverStruct = new TDriverStruct(Application, StructureID);
			for (int i = 0; i < DriverStruct.FieldColl.size(); i++)
			{
				fld = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
				Result.add(fld.FullID, fld.Description);
			}
		}
		System.out.println(")" + "makeDimensionalFieldsCollection returning collection with " + Result.size() + " elements");
		return Result;
	}
	
//=================================================================================================
	public TComboBoxColl makeStructureFieldCollection(boolean ADoSort, TFormulaEvaluator AFormulaEvaluator, StringBuilder AFormula)
	{
		TComboBoxColl Result = null;
		Hashtable<String, Object> processed = new Hashtable<String, Object>();
		Object v = null;
		StringBuilder param = new StringBuilder();
		boolean foundStructureID = true;
		String StructureID = "";

		// The result is created before the formula is checked, so every path returns a non-null
		// collection.
		Result = new TComboBoxColl(ADoSort, 100);

		if (charutil.nullstr(AFormula))
		{
			foundStructureID = false;
		}
				
		// AFormula should be either a driver ID or a structure ID - neither should contain a '('
		if (AFormulaEvaluator != null && AFormula != null && AFormula.length() > 0)
		{
			// The formula is evaluated with the evaluator's alternate record number; its value, as
			// a string, is the structure or driver ID.
			v = AFormulaEvaluator.getVariableValue(null, AFormula, true, AFormulaEvaluator.getAltRecordNumber(), 0, null);
			if (v != null)
			{
				StructureID = objectutil.convertToString(v);
			}
		}
				
		// As in makeDimensionalFieldsCollection, an ID with no structure elements is looked up as
		// a driver and replaced by that driver's StructureIndex.
		if (StructureID.trim().length() > 0 && Application.AppDriverStruct.getResourceElements(StructureID).size() == 0)
		{
			// This is probably a driverID that needs to be converted to a structure ID.
			TAppDriversObject driver = Application.AppDrivers.getAppDriversObject(StructureID);
			if (driver != null)
			{
				StructureID = driver.StructureIndex.toString();
			}
		}		

		TDriverStructRecord fld = null;
		TAppDriverStructObject objDs = null;
		
		// With an ID, only the first record matching it regardless of case is read, and the method
		// returns there without caching. With no ID, every structure is read once.
		for (int i = 0; i < Application.AppDriverStruct.ResourceColl.size(); i++)
		{
			objDs = (TAppDriverStructObject)Application.AppDriverStruct.ResourceColl.get(i);
			// Hashtable.contains tests values, not keys. Each entry stores the ID as both key and
			// value, so this acts as a key check, and it is case-sensitive.
			if (!processed.contains(objDs.StructureID))
			{
				if (StructureID.length() == 0 || objDs.StructureID.equalsIgnoreCase(StructureID))
				{
					TDriverStruct DriverStruct = new TDriverStruct(Application, objDs.StructureID);
					for (int j = 0; j < DriverStruct.FieldColl.size(); j++)
					{
						fld = (TDriverStructRecord)DriverStruct.FieldColl.get(j);
						Result.add(fld.FullID, fld.Description);
					}  
					
					if (StructureID.length() > 0)
					{
						return Result;
					}
					else
					{
						processed.put(objDs.StructureID, objDs.StructureID);
					}
				}
			}
		}
		
		// Only the all-structures result, or a result where no structure matched, reaches this
		// point, and it is kept only if nothing is cached yet.
		if (StructureFieldCollection == null)
		{
			StructureFieldCollection = Result; 
		}
		return Result;
	}

//=================================================================================================
	public TComboBoxColl makeStructureFieldCollection2(boolean ADoSort, StringBuilder AFormula)
	{
		TComboBoxColl Result = null;
		
		// A cache hit returns the same object as the earlier call, so every caller shares it. The
		// sort flag also comes from the first build, not from this call.
		if (AFormula.toString().equalsIgnoreCase(StructureFieldCollection2ID))
		{
			Result = StructureFieldCollection2;
		}
		else
		{
			TDriverStructRecord fld = null;
			Result = new TComboBoxColl(ADoSort, 100);

			String driverID = AFormula.toString();
			// The formula text is used as-is as the ID for TDriverStruct, without evaluation.
			TDriverStruct DriverStruct = new TDriverStruct(Application, driverID);
			System.out.println("got driverstruct size=" + DriverStruct.FieldColl.size());
			for (int j = 0; j < DriverStruct.FieldColl.size(); j++)
			{
				fld = (TDriverStructRecord)DriverStruct.FieldColl.get(j);
				
				String v = fld.Description;
				// Only descriptions starting with '<' are escaped: "<b>Qty</b>" becomes
				// "&lt;b&gt;Qty&lt;/b&gt;", while "Qty <x>" is left as it is.
				if (v.startsWith("<"))
				{
					// Filter out generic html that might be passed in a description.  The results of this collection might be put into html, this 
					// will ensure invalid html doesn't end up being inserted as a description.
					v = charutil.replaceAllSubstrings(v, "<", "&lt;");
					v = charutil.replaceAllSubstrings(v, ">", "&gt;");
				}
				
				Result.add(fld.FullID, v);
			}
			
			// The ID and list are stored together, so the next call with the same text, in any
			// case, skips the rebuild.
			StructureFieldCollection2ID = AFormula.toString();
			StructureFieldCollection2 = Result;

		}
		
		return Result;
	}

//=================================================================================================
	public TComboBoxColl makeStructureFieldCollection3(boolean ADoSort, StringBuilder AFormula)
	{
		TComboBoxColl Result = null;
		// Same caching and escaping as makeStructureFieldCollection2, with its own cache fields.
		if (AFormula.toString().equalsIgnoreCase(StructureFieldCollection3ID))
		{
			Result = StructureFieldCollection3;
		}
		else
		{
		
			Result = new TComboBoxColl(ADoSort, 100);
			
			String driverID = AFormula.toString();

			TDriverStructRecord fld = null;
			TDriverStruct DriverStruct = new TDriverStruct(Application, driverID);
			for (int j = 0; j < DriverStruct.FieldColl.size(); j++) 
			{
				fld = (TDriverStructRecord)DriverStruct.FieldColl.get(j);
				
				// Calculated and virtual fields are left out, so the list holds only fields the
				// structure stores directly.
				if (!fld.IsCalculated && !fld.IsVirtual)
				{
					String v = fld.Description;
					if (v.startsWith("<"))
					{
						// Filter out generic html that might be passed in a description.  The results of this collection might be put into html, this 
						// will ensure invalid html doesn't end up being inserted as a description.
						v = charutil.replaceAllSubstrings(v, "<", "&lt;");
						v = charutil.replaceAllSubstrings(v, ">", "&gt;");
					}
					
					Result.add(fld.FullID, v);
				}
			}
			
			StructureFieldCollection3ID = AFormula.toString();
			StructureFieldCollection3 = Result;

		}
		return Result;
	}

//=================================================================================================
	public TComboBoxColl makeStructureFieldCollection4(boolean ADoSort, StringBuilder AFormula)
	{
		TComboBoxColl Result = null;
		
		// Same caching and escaping as makeStructureFieldCollection2, with its own cache fields.
		if (AFormula.toString().equalsIgnoreCase(StructureFieldCollection4ID))
		{
			Result = StructureFieldCollection4;
		}
		else
		{
			
			Result = new TComboBoxColl(ADoSort, 100);
			
			String driverID = AFormula.toString();

			TDriverStructRecord fld = null;
			TDriverStruct DriverStruct = new TDriverStruct(Application, driverID);
			for (int j = 0; j < DriverStruct.FieldColl.size(); j++) 
			{
				fld = (TDriverStructRecord)DriverStruct.FieldColl.get(j);
				
				// Only lookup fields are listed.
				if (fld.IsLookup)
				{
					String v = fld.Description;
					if (v.startsWith("<"))
					{
						// Filter out generic html that might be passed in a description.  The results of this collection might be put into html, this 
						// will ensure invalid html doesn't end up being inserted as a description.
						v = charutil.replaceAllSubstrings(v, "<", "&lt;");
						v = charutil.replaceAllSubstrings(v, ">", "&gt;");
					}
					
					Result.add(fld.FullID, v);
				}
			}
			
			StructureFieldCollection4ID = AFormula.toString();
			StructureFieldCollection4 = Result;

		}
		return Result;
	}

	
//=================================================================================================
	public TComboBoxColl makeStructureFieldCollection5(boolean ADoSort, TFormulaEvaluator AFormEval, StringBuilder AFormula)
	{
		TComboBoxColl Result = null;
		Hashtable<String, Object> processed; /* of String */
		Object v = null;
		StringBuilder param = new StringBuilder();
		boolean foundStructureID = true;
		String StructureID = "";

		Result = new TComboBoxColl(ADoSort, 100);
		processed = new Hashtable<String, Object>();
		
		if (charutil.nullstr(AFormula))
		{
			foundStructureID = false;
		}
				
		// AFormula should be a formula that evaluates to a driver's structureID.
		if (AFormEval != null && AFormula != null && AFormula.length() > 0)
		{
			// Unlike makeStructureFieldCollection, the value is not tried as a driver ID; it must
			// match a StructureID.
			v = AFormEval.getVariableValue(null, AFormula, true, AFormEval.getAltRecordNumber(), 0, null);
			if (v != null)
			{
				StructureID = objectutil.convertToString(v);
			}
		}
				
		TDriverStructRecord fld = null;
		TAppDriverStructObject objDs = null;
		
		// Same loop as makeStructureFieldCollection, except that a match ends with break and
		// nothing is cached.
		for (int i = 0; i < Application.AppDriverStruct.ResourceColl.size(); i++)
		{
			objDs = (TAppDriverStructObject)Application.AppDriverStruct.ResourceColl.get(i);
			if (!processed.contains(objDs.StructureID))
			{
				if (StructureID.length() == 0 || objDs.StructureID.equalsIgnoreCase(StructureID))
				{
					TDriverStruct DriverStruct = new TDriverStruct(Application, objDs.StructureID);
					for (int j = 0; j < DriverStruct.FieldColl.size(); j++) 
					{
						fld = (TDriverStructRecord)DriverStruct.FieldColl.get(j);

						// Hidden fields are left out. Each visible field carries its Tooltip as a
						// third item.
						if (fld.Visible)
						{
							Result.add(fld.FullID, fld.Description, fld.Tooltip);
						}
					}  

					if (StructureID.length() > 0)
					{
						break;
					}
					else
					{
						processed.put(objDs.StructureID, objDs.StructureID);
					}
				}
			}
		}
		
		return Result;
	}

	
//=================================================================================================
	public TComboBoxColl makeResourceDriversLookupStructure(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		TAppDriversObject obj  = null;

		Result = new TComboBoxColl(ADoSort, 100);
		for (int i = 0; i < Application.AppDrivers.ResourceColl.size(); i++)
		{
			obj = (TAppDriversObject)Application.AppDrivers.ResourceColl.get(i);
			// Maps each driver's UnparsedID to its UnparsedStructId.
			Result.add(obj.UnparsedID, obj.UnparsedStructId);
		}
	  return Result;
	}

	//=================================================================================================
   public TComboBoxColl makeSerialPortCollection(boolean ADoSort)
   {
	   TComboBoxColl Result = null;

      CommPortIdentifier portId = null;
      Enumeration portList = null;

      Result = new TComboBoxColl(ADoSort, 100);

      // Ports are enumerated through the gnu.io CommPortIdentifier API. Each port name is both
      // index and value.
      portList = CommPortIdentifier.getPortIdentifiers();

      while(portList.hasMoreElements())
      {
         portId = (CommPortIdentifier)portList.nextElement();
         Result.add(portId.getName(), portId.getName());
      }

      return Result;
   }

//=================================================================================================
	public void addToSearchHistory(String ASearchTerm)
	{
		// The check ignores case, so the first spelling of a term is kept. The list has no size
		// limit and no locking.
		boolean found = false;
		for (int i = 0; i < arSearchHistory.size(); i++)
		{
			if (arSearchHistory.get(i).equalsIgnoreCase(ASearchTerm))
			{
				found = true;
				break;
			}
		}
		
		if (!found)
		{
			arSearchHistory.add(ASearchTerm);
		}
	}
	
//=================================================================================================
	public TComboBoxColl makeSearchHistoryCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		// Entries appear in the order they were first added, with the term as both index and
		// value.
		Result = new TComboBoxColl(ADoSort, 100);

		for (int i = 0; i < arSearchHistory.size(); i++)
		{
			String ss = arSearchHistory.get(i);
			Result.add(ss, ss);
		}
		
		return Result;
	}
	
//=================================================================================================
	public TComboBoxColl makeReplaceHistoryCollection(boolean ADoSort)
	{
		TComboBoxColl Result = null;
		Result = new TComboBoxColl(ADoSort, 100);
      
		for (int i = 0; i < arReplaceHistory.size(); i++)
		{
			String ss = arReplaceHistory.get(i);
			Result.add(ss, ss);
		}
		return Result;
	}

//=================================================================================================
	 public boolean isResourceDefined(String ACollectionID)
	 {
		 boolean Result = false;
	 
		 TAppCollectionsObject collObj = null;
		 
		 // Same case-insensitive match as getAppCollectionsObject. Here the stored ID is the
		 // receiver, so a null ACollectionID returns false instead of throwing.
		 for (int i = 0; i < ResourceColl.size(); i++)
		 {
			 collObj = (TAppCollectionsObject)ResourceColl.get(i);
			 if (collObj.CollectionID.toString().equalsIgnoreCase(ACollectionID))
			 {
				Result = true;
				break;
			 }
		 }
		 return Result;
	}
	

}
