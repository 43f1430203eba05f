/*
 * Wraps one open data driver, held in F, and adds structure handling, filtering, subtotals, cached
 * statistics and HTML, CSV, RSS and binary export, so callers can read and write records either by
 * filtered position or by absolute disk index. The constructors resolve a driver definition, may
 * run a dependency update through a shared queue, and obtain F from openDriver or from a script
 * driver's result. They then apply transpose and external-structure parameters and build a
 * TSubtotalsDriver and a TAspectDriverFilter, which maps filtered positions to disk indexes.
 * Absolute indexes below F.getRecordCount() are detail rows read from F; indexes at or above it
 * are subtotal rows read from SubtotalsDriver after that count is subtracted. Writes invalidate
 * the per-instance caches hashDeleted, hashRangeTotals and hashIndicators and stamp
 * RecordLastModified when that field exists. The dependency queue, the getField profile table and
 * the event counter name are static and shared by every instance.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;
import java.util.Hashtable;
import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import scripts.TExecScript;
import utility.TDriverDependencyQueue;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;
import drivers.files.TBinaryFile;
import java.util.Date;
import java.util.Enumeration;
import utility.security.TPasswordService;
import cache.TCacheDriver;
import collections.TComboBoxColl;
import drivers.consolidated.TConsolidatedHorzDriver;
import drivers.consolidated.TConsolidatedVertDriver;
import drivers.consolidated.TMashupDriver;
import drivers.external_data.TExternalDataDriver;
import drivers.files.TAsciiCsvFile;
import drivers.files.TAspectFile;
import drivers.files.TAspectFileBuffer;
import drivers.files.TBinaryBuffer;
import drivers.files.TBinaryFileBuffer;
import drivers.files.TDbaseDriver;
import drivers.files.TFixedWidthFile;
import drivers.files.TUnformattedText;
import drivers.other.THtmlDocumentDriver;
import drivers.other.TLiveData;
import drivers.other.TOdbcDatabase;
import drivers.other.TParagonDriver;
import drivers.other.TSocketConnectionTest;
import drivers.other.TSystemPropertiesDriver;
import drivers.serial.TSerialPort;
import java.util.ArrayList;
import selvelia.filtertree.TScrollFilterTree;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.table.TScrollTable;
import utility.TDriverDependency;
import java.io.RandomAccessFile;
import java.util.Collections;
import utility.TFile;
import javax.swing.JComponent;
import utility.asciifiles.TAsciiOutput;
import utility.statistics;
import aspect.TExecDialog;
import cache.TDataCollection;
import utility.THtmlTag;
import java.text.NumberFormat;
import resources.TAppDisplaysObject;
import javax.swing.JOptionPane;
import resources.TAppActionObject;
import utility.asciifiles.TAsciiInput;

/**
 * Hosts an open Aspect driver
 *
 */
public class TAspectDriver 
{
  /**
   * Read once when the class loads. Every instance and every static helper logs and reaches the
   * application through it, and the instance field initializer below dereferences it on each
   * construction, so Aspect.MainWin has to be set before the first TAspectDriver is created.
   */
  private static TMainWin MainWin = Aspect.MainWin;
  /**
   * Read from the DebugTAspectDriver token each time an instance is built. The static openDriver
   * cannot see this field and reads the same token again itself before it logs an open.
   */
  private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTAspectDriver"); 
	public TApplication 				Application;							// this instance's TApplication object
	public TDriverStruct				DriverStruct;							// this instance's driver structure object
	public TAspectDriverFilter	AspectDriverFilter = null;		// Selection filter object
	public TAppDriversObject		AppDriverObj = null;					// TAppDriversObject describing this driver
	/**
	 * The first and third constructors append the token-parsed or raw definition file name here
	 * once. Because it is appended to rather than replaced, writing it a second time would join
	 * the two names.
	 */
	public StringBuilder				FileName = new StringBuilder();				// driver file path
	/**
	 * Set by every constructor and by setDriver. Most methods call it without a null test, so a
	 * wrapper whose open failed (isValid() returns false) should not be used for record access.
	 */
	public TDriverInterface			F = null;							// open and active driver object
	
	/**
	 * Created by the first two constructors and by enableSubtotals; the constructor that takes a
	 * driver ID never creates one. Accessors treat absolute index n at or above the raw count c as
	 * subtotal row n - c. For example, with 100 detail records, absolute index 103 is subtotal row
	 * 3.
	 */
	public	TSubtotalsDriver		SubtotalsDriver = null;			// Subtotals driver
	
	/**
	 * Only the first element found for the token-parsed TableID is kept. The first constructor
	 * sets it whenever a definition exists; the other two set it only when filtering is requested,
	 * so it can stay null.
	 */
	public TAppTablesObject			DefaultAppTablesObj = null;	// default table for filter staging record
	/**
	 * Looked up after the structure is final. When the structure defines RecordLastModified, every
	 * put method writes the current Date into that field of the record it has just written.
	 */
	private TDriverStructRecord	DSRecLastModified = null;		// Date modified field
	/**
	 * Cleared when the driver is missing or invalid, when makeEditableFile throws or leaves the
	 * driver invalid, or when dispose fails. It is never set back to true.
	 */
	private boolean							IsValid = true;							// True if opened OK, false otherwise
	/**
	 * When false, setActiveFilter logs a message and returns without changing the filter, so the
	 * driver's records are shown unfiltered.
	 */
	public  boolean							ApplyFilter = true;					// True if driver is already filtered
																					// and the filtered record list is to be used
	private boolean							DisposeOnClose = true;			// True to dispose of connection object on close
	
	/**
	 * Maps an Integer absolute index to a Boolean deleted state and is filled by
	 * isAbsoluteIndexDeleted. Each write removes the written record's entry so it is read again,
	 * and clearBuffer empties the whole table.
	 */
	private Hashtable						hashDeleted = new Hashtable();// deleted records id set
	/**
	 * Holds calcRangeTotals arrays keyed by field, index mode, filter and range. Any put, delete,
	 * record copy into this driver or clearBuffer clears the whole table, because one changed
	 * value can alter any cached total.
	 */
	private Hashtable						hashRangeTotals = new Hashtable();

	/**
	 * The pipe-separated name=value parameters given to the constructor, for example
	 * 'Transpose=true|TransposeID=Code'. The constructors scan it for script constants and
	 * transpose options, and checkDependencies reports it in its event counter.
	 */
	public StringBuilder strDriverParams = new StringBuilder();
	
	private static Hashtable hashCoreDrivers = new Hashtable(); 
 // list of core data driver IDs
	private static String CounterName = null;
	/**
	 * Shared by every instance and created on first need. It lets threads that open the same
	 * dependency ID at the same time wait for one running update instead of each repeating it.
	 */
	private static TDriverDependencyQueue DependencyQueue = null;
	
	/**
	 * A per-instance cache from a field ID, exactly as the caller passed it, to its structure
	 * record; it is used by getDriverStructRecord(String). Failed lookups are not cached, so a
	 * missing field is searched for and reported again on every call.
	 */
	private Hashtable HashDriverStruct = new Hashtable();
	
	/**
	 * A static table of TProfilegetFieldObj entries keyed by
	 * 'DRIVERID|method|subtotalFlag|FIELDID'. recordFieldProfile adds to it from every wrapper,
	 * clearFieldProfileHashtable empties it, and writeGetFieldProfile dumps it to a file.
	 */
	private static Hashtable hashProfileGetField = new Hashtable();
	private static String  getFieldHashID = "";
	/**
	 * Starts true and is never reassigned in this class, so every getField, getFieldAbsolute and
	 * HTML read is timed with new Date() and recorded in the shared profile table.
	 */
	private static boolean bProfileGetField = true;
	private static int LLL = 0;
	/**
	 * Created on the first offset() call. It maps a column key (the column name, plus 'Absolute'
	 * and/or 'Negative') to a list of that column's values, already converted to formula types and
	 * filled from one end of the table.
	 */
	Hashtable hashOffset = null;
	/**
	 * The record count the hashOffset lists were filled for. offset() empties every list as soon
	 * as the current count differs, so added or removed records never return values shifted by the
	 * change.
	 */
	int HashOffsetRecordCount = -1;
	
	/**
	 * Created by the first calcCorrelaiton call and keyed by all seven of its arguments. The put
	 * and delete methods do not clear it; it is only added to here.
	 */
	private Hashtable hashCorrelation = null;
	
	// XML array indices for RSS items
	public static int RSSITEM_TITLE       = 0;
	/**
	 * Slot numbers in the four-element array that getRSSFeed builds. They are public, static and
	 * non-final, and getRSSFeed both stores and reads each field through the same constant.
	 */
	public static int RSSITEM_DESCRIPTION = 1;
	public static int RSSITEM_LINK        = 2;
	public static int RSSITEM_MODIFIED    = 3;
	
	/**
	 * Caches computed indicator series (sma, rsi, std, ema, macd, rana, McLellan and montecarlo)
	 * under an upper-cased key made of the indicator, field, periods and index mode. Every put
	 * method, copyRecordToDriver, undo and redo set it to null, so every series is rebuilt after
	 * data changes.
	 */
	Hashtable hashIndicators = null;	// Index of time series descriptions
	
	/**
	 * Default constructor
	 * @param pApplication - TApplication object
	 * @param pTAppDriversObject - TAppDriversObject to open
	 * @param pDriver - open driver
	 * @param aApplyFilter - if true, apply the active filter defined in the driver file
	 * if false, all records in the driver file will be used
	 * @param pbInitDriver - Initialize the driver record
	 */
	public TAspectDriver(TApplication pApplication, TAppDriversObject pTAppDriversObject, TAbstractDriver pDriver, boolean aApplyFilter, boolean pbInitDriver ) 
	{
	  // A scratch buffer handed to parse_tokens, first for the definition's file name and later
	  // for its TableID.
	  StringBuilder FilePath = new StringBuilder();
	  // The check receives an empty parameter string, so the dependency ID is built from the
	  // driver ID alone and NODEPEND cannot be used to skip the check here.
	  AppDriverObj = pTAppDriversObject;
    // Check any dependencies
    if( AppDriverObj.Check_Dependencies )
      checkDependencies( pTAppDriversObject, "" );

		// A mashup definition, and below a consolidated definition, is replaced by a private copy.
		// Later edits made through AppDriverObj, such as clearing VirtualIndexField, then affect
		// only this wrapper and not the definition the caller passed.
		if( AppDriverObj.FileType == 27  && AppDriverObj.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup") )
			AppDriverObj = new TAppDriversObject( AppDriverObj);
    
    // Consolidated horizontal and vertical drivers are matched by ID, ignoring case, and their
    // copy has VirtualIndexField emptied.
    if( AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverHorz") || AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverVert") )
    {
      AppDriverObj = new TAppDriversObject( AppDriverObj);
      AppDriverObj.VirtualIndexField = "";   // no virtual index for these drivers
    }

		// Parse paramaterized file name if applicable
		if( AppDriverObj != null )
		{
		  
			// FileName receives the token-parsed name here, whereas the TAppDriversObject
			// constructor stores the raw definition name.
			pApplication.parse_tokens(FilePath, AppDriverObj.FileName);
			FileName.append(FilePath);
		}
		Application = pApplication;
		ApplyFilter = aApplyFilter;
		
		// The caller's driver is adopted as it is. This constructor calls neither openDriver,
		// makeEditableFile nor F.isValid(), so IsValid stays true.
		F = pDriver;

		// With pbInitDriver a new structure is built from the definition's StructureIndex and
		// DriverParams; otherwise the structure the driver already holds is used.
		if( pbInitDriver )  // Init a new driver struct, otherwise use the driver's existing struct
			DriverStruct = new TDriverStruct(pApplication,AppDriverObj.StructureIndex.toString(), AppDriverObj.DriverParams);
		else
			DriverStruct = F.getDriverStruct();
		
		if( F!=null)
		{
			// Registers this wrapper with the driver, and finds the optional RecordLastModified
			// field that the put methods stamp.
			F.setAspectDriver(this);
			
			DSRecLastModified = F.getDriverStructRecord("RecordLastModified");
		}
		// default table online record object
		if( AppDriverObj != null )
		{
			Application.parse_tokens(FilePath, AppDriverObj.TableID );
			// Only the first table resource whose ID matches the parsed TableID is used as the
			// default table.
			DefaultAppTablesObj = (TAppTablesObject)Application.AppTables.getResourceElements(FilePath.toString()).get(0);
		}
		
		// Subtotals and the filter are created last, after F, DriverStruct and the default table
		// are set, so each receives a fully populated wrapper.
		SubtotalsDriver = new TSubtotalsDriver( this );
		
		// Create AspectDriverFilter based on this Aspect Driver
		AspectDriverFilter = new TAspectDriverFilter(this);
		
		// A driver that reports itself as already filtered forces filter evaluation. loadDisplay
		// then loads the default display, which has the empty name, with true as its second
		// argument.
		if( F.isFiltered() )	AspectDriverFilter.setForceFilterEvaluation(true);
		AspectDriverFilter.loadDisplay("", true);
	}

  /**
   * Default constructor
   * @param pApplication - TApplication object
   * @param pTAppDriversObject - TAppDriversObject to open
   * @param runMode - open mode passed to openDriver
   * @param aApplyFilter - if true, apply the active filter defined in the driver file
   * if false, all records in the driver file will be used
   * @param driverParams - Extra Driver parameters
   */
	public TAspectDriver(TApplication pApplication, TAppDriversObject pTAppDriversObject, int runMode, boolean aApplyFilter, String driverParams	)
	{
    // Only a diagnostic: when filtering is requested and the definition's ResourceIndex is
    // negative, the value is printed, and the definition is still opened.
    if( aApplyFilter && pTAppDriversObject.ResourceIndex<0)
      System.out.println(" !!! ResourceIndex = " + pTAppDriversObject.ResourceIndex);
		
	  TAspectDriver SF = null;
		StringBuilder FilePath = new StringBuilder();

    // FileName gets the raw definition file name here, without token parsing.
    AppDriverObj = pTAppDriversObject;
		ApplyFilter = aApplyFilter;
		Application = pApplication;
		FileName.append(pTAppDriversObject.FileName);
		
    // Check any dependencies
    if( AppDriverObj.Check_Dependencies && driverParams.toUpperCase().indexOf("NODEPEND") < 0)
      checkDependencies( AppDriverObj, driverParams );

		// openDriver's type-27 branch overwrites the DriverID and UnparsedID of the definition it
		// receives and may register that definition in AppDrivers. Passing it a private copy keeps
		// those edits off the caller's mashup definition.
		if( AppDriverObj.FileType == 27  && AppDriverObj.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup") )
			AppDriverObj = new TAppDriversObject( AppDriverObj);

		strDriverParams.append(driverParams);
		// default table online record object
		if( ApplyFilter )
		{
			// The default table is resolved only when filtering is on; with aApplyFilter false
			// DefaultAppTablesObj stays null.
			Application.parse_tokens(FilePath, AppDriverObj.TableID );
			DefaultAppTablesObj = (TAppTablesObject)Application.AppTables.getResourceElements(FilePath.toString()).get(0);
		}

		// A file name containing SCRIPTDRIVER, in any case, is treated as a formula. Each
		// name=value parameter becomes a '#name' constant of a new evaluator, and the formula's
		// result is the real driver name tested below.
		StringBuilder strDrvName = new StringBuilder(AppDriverObj.FileName.toString());
		if( strDrvName.toString().toUpperCase().indexOf("SCRIPTDRIVER")>=0 )
		{
      TFormulaEvaluator tfe = new TFormulaEvaluator(pApplication);
      
			if( strDriverParams.length()>0)
			{
				// Parameters are split on '|' and then on '='. Pieces after the second are joined
				// back with '=', so a value may contain '='; for example 'Filter=a=b' gives
				// '#Filter' the value 'a=b'. Entries without '=' are ignored.
				String[] driverParamsArray = charutil.getSubStringArray(strDriverParams, '|', false );
				if( driverParamsArray != null )
					for( int i=0;i<driverParamsArray.length;i++)
					{
						String[] thisParamArray = charutil.getSubStringArray(driverParamsArray[i], '=', false );
						if( thisParamArray != null )
							if( thisParamArray.length >= 2 )
							{
								// Check if there is an "=" sign in this param (it should be used as a value)
								for( int j=2;j<thisParamArray.length;j++)
									thisParamArray[1] += "="+thisParamArray[j];
								tfe.setConstant( "#" + thisParamArray[0], thisParamArray[1] );
							}
					}
			}
			
			// The formula is evaluated at record 0 and row 0, and its result replaces strDrvName
			// as text.
			Object oDrvName = tfe.getFormulaValue(strDrvName.toString(),0,0);
			strDrvName = new StringBuilder(TFormulaEvaluator.convertToString( oDrvName ));
		}
		// A driver name of the form ScriptDriver(<script>), in any case, runs the text between the
		// parentheses as a script. substring(13, length-1) drops the 13 characters of
		// 'SCRIPTDRIVER(' and the closing ')', so 'ScriptDriver(abc)' yields 'abc'.
		if( strDrvName.toString().toUpperCase().startsWith("SCRIPTDRIVER(") )
		{
			// Get the contents of the script driver
			String strDriver = strDrvName.substring(13, strDrvName.length()-1);
			TExecScript exs = new TExecScript( strDriver, null, null);
			// The script receives the driver parameters with every '|' changed to '&', so
			// 'A=1|B=2' becomes 'A=1&B=2'.
			exs.setParameters(charutil.replaceChar(strDriverParams.toString(), '|', '&'));
			exs.executeScript();
			
			// The script's result names an already open system driver. Its F is shared with this
			// wrapper instead of being opened again, and its DisposeOnClose setting is copied so
			// that only the owning setting decides whether F is disposed.
			SF = TFormulaEvaluator.getSystemDriver( objectutil.convertToString( exs.getScriptResult() ) );
			if( SF != null )
			{
				F = SF.F;
				DisposeOnClose = SF.DisposeOnClose;
			}
		}
		else
		{
			// The usual path builds the concrete driver for this definition's file type with
			// AllowEdits false and passes on the parameters.
			F = openDriver( Application, AppDriverObj, runMode, false, driverParams);
		}
		if( F != null )
		{
			// An invalid driver only clears IsValid; every setup step below is skipped, so
			// AspectDriverFilter, SubtotalsDriver and DriverStruct stay null.
			if( !F.isValid() )
				IsValid = false;
			else
			{
				try
				{
					// makeEditableFile runs only on a driver opened here, never on one borrowed
					// from a script driver.
					if( SF == null )
						F.makeEditableFile();

					DriverStruct = F.getDriverStruct();
				}
				catch( Exception e )
				{
					// Failures while preparing the driver are logged at level 4 with the
					// description and file name, and the wrapper is marked invalid. Setup still
					// continues below with whatever DriverStruct was set.
					MainWin.appendToLog("TAspectDriver", "init", Thread.currentThread(), e, 4, "Error initializing driver: " + AppDriverObj.Description + " with filename: " + F.getFileName());
					e.printStackTrace();
					IsValid = false;
				}
				
				//checkTransposeParam
				if( strDriverParams.toString().toUpperCase().indexOf("TRANSPOSE")>=0)
				{
					// Transpose options come from the same parameter string: Transpose,
					// TransposeID, TransposeName and TransposeFields, with names matched ignoring
					// case. The TRANSPOSE substring test is only a quick check; the driver is
					// transposed only when Transpose itself parses as true. Example:
					// 'Transpose=true|TransposeID=Code|TransposeName=Month|TransposeFields=Q1,Q2'.
					boolean bTranspose = false;
					String transposeOnFieldID = "";
					String transposeFieldNameField = "";
					String transposeFieldValueFields = "";
					String[] driverParamsArray = charutil.getSubStringArray(strDriverParams, '|', false );
					if( driverParamsArray != null )
						for( int i=0;i<driverParamsArray.length;i++)
						{
							String[] thisParamArray = charutil.getSubStringArray(driverParamsArray[i], '=', false );
							if( thisParamArray != null )
								if( thisParamArray.length >= 2 )
								{
									// Check if there is an "=" sign in this param (it should be used as a value)
									for( int j=2;j<thisParamArray.length;j++)
										thisParamArray[1] += "="+thisParamArray[j];
									
									if( thisParamArray[0].equalsIgnoreCase("Transpose"))
										bTranspose = charutil.boolval( thisParamArray[1] );
									if( thisParamArray[0].equalsIgnoreCase("TransposeID"))
										transposeOnFieldID = thisParamArray[1];
									if( thisParamArray[0].equalsIgnoreCase("TransposeName"))
										transposeFieldNameField = thisParamArray[1];
									if( thisParamArray[0].equalsIgnoreCase("TransposeFields"))
										transposeFieldValueFields = thisParamArray[1];
								}
						}
					
					if( bTranspose )
					{
						System.out.println("TAspectDriver creating transposed driver1");
						// The opened driver is wrapped in a TTransposeDriver and DriverStruct is
						// taken from the wrapper, so all later reads, lookups and external fields
						// use the transposed structure.
						F = new TTransposeDriver(F,	transposeOnFieldID, transposeFieldNameField, transposeFieldValueFields);
						DriverStruct = F.getDriverStruct();
					}
				}
						
				// External driverstruct
				if( AppDriverObj.ExternalDriverstruct.trim().length()>0 )
					addExternalDriverStruct( AppDriverObj.ExternalDriverstruct, driverParams );

				// The field is looked up after transposition and after external structure fields
				// are added, so it refers to the final structure.
				DSRecLastModified = F.getDriverStructRecord("RecordLastModified");

				// A positive MaxRecords on the definition is passed to the driver. Zero or a
				// negative value leaves the driver's own limit in place.
				if( AppDriverObj.MaxRecords>0)
					F.setMaxRecords( AppDriverObj.MaxRecords );

        // When the driver has a virtual index field, its values are renumbered to 0..n-1 on open;
        // validateVirtualIndices returns early for drivers that are not writeable.
        if( getVirtualIndexField()!=null)
          validateVirtualIndices();

				// The renumbering above writes through F, so the modified flag is cleared
				// afterwards and those writes are not reported by isModified or packed on dispose.
				F.setModified(false);
				F.setAspectDriver(this);

				// This constructor always creates a TSubtotalsDriver, even when F was borrowed
				// from a script driver.
				SubtotalsDriver = new TSubtotalsDriver( this );
				// Create AspectDriverFilter based on this Aspect Driver
				AspectDriverFilter = new TAspectDriverFilter(this);
				if( F.isFiltered() )
					AspectDriverFilter.setForceFilterEvaluation(true);
				
				// A driver opened here loads the default display and runs the query. A borrowed
				// driver loads without the query, then copies the source wrapper's active filter,
				// sort options and filtered list, so this wrapper shows the same rows in the same
				// order as the source.
				if( SF == null )
					AspectDriverFilter.loadDisplay("", true);
				else
				{
					AspectDriverFilter.loadDisplay("", false);
					AspectDriverFilter.setActiveFilter( SF.getActiveFilter(), false);

					// Sort options
					String strSortCriteria = SF.getSortOptions();
					// Sort options come back as one '|'-separated string and are split back into
					// the array setSortOptions expects; an empty string keeps the display's own
					// sort.
					if( strSortCriteria.length()>0 )
					{
						String[] strArray = charutil.getSubStringArray(strSortCriteria, '|', true);
						if( strArray != null && strArray.length >0)
							AspectDriverFilter.setSortOptions(strArray,false);
					}
					// Filtered list
					AspectDriverFilter.setFilteredList( SF.getAspectDriverFilter().getFilteredList() );
				}

				// Field descriptions containing {FieldID} tokens are resolved once the structure
				// is final, including the external structure fields.
				replaceTokensInFieldDescriptions();
			}
		}
		else
		{
			// A null driver means openDriver found no matching file type, or its driver
			// constructor threw. The wrapper stays invalid and nothing else is set up.
			System.out.println("Invalid file error while opening driver:"+AppDriverObj.DriverID);
			IsValid = false;
		}
	}
	
	
  /**
   * Constructor using driver ID value
   * @param driverID - ID of the driver to open
   * @param runMode - open mode passed to openDriver
   * @param aApplyFilter - if true, apply the active filter defined in the driver file
   * if false, all records in the driver file will be used
   * @param bInitDriver - Initialize the driver record
   * @param driverParams - Extra Driver parameters
   */
  public TAspectDriver(String driverID, int runMode, boolean aApplyFilter, boolean bInitDriver, String driverParams)
  {
    // Looks the definition up by ID in the main application's driver list. An unknown ID is logged
    // and leaves IsValid false with F null; no other field is set.
    Application = MainWin.Application;
    AppDriverObj = Application.AppDrivers.getAppDriversObject( driverID );

    ApplyFilter = aApplyFilter;
    // Unlike the TAppDriversObject constructor, the parameters are stored before the dependency
    // check, so checkDependencies can report them in its event counter.
    strDriverParams.append(driverParams);
    if( AppDriverObj==null )
    {
      MainWin.appendToLog("TAspectDriver", "init", Thread.currentThread(), null, 4, "TAspectDriver: Invalid driver ID: "+driverID);
      IsValid = false;
    }
    else
    {
      // Check any dependencies
      if( AppDriverObj.Check_Dependencies && driverParams.toUpperCase().indexOf("NODEPEND") < 0)
        checkDependencies( AppDriverObj, driverParams );

      TAspectDriver SF = null;
      StringBuilder FilePath = new StringBuilder();

    // Mashup and consolidated definitions get a private copy before any edit, as in the first
    // constructor. The consolidated copy has its virtual index cleared.
    if( AppDriverObj.FileType == 27  && AppDriverObj.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup") )
			AppDriverObj = new TAppDriversObject( AppDriverObj);
    
    if( AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverHorz") || AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverVert") )
    {
      AppDriverObj = new TAppDriversObject( AppDriverObj);
      AppDriverObj.VirtualIndexField = "";   // no virtual index for these drivers
    }
	// FileName takes the file name of the definition copy, still unparsed.
	FileName.append(AppDriverObj.FileName);

      // default table online record object
      if( ApplyFilter )
      {
        Application.parse_tokens(FilePath, AppDriverObj.TableID );
        DefaultAppTablesObj = (TAppTablesObject)Application.AppTables.getResourceElements(FilePath.toString()).get(0);
      }
      
      StringBuilder strDrvName = new StringBuilder(AppDriverObj.FileName.toString());
      
      // Script driver names are resolved exactly as in the TAppDriversObject constructor: the
      // parameters become '#name' constants, the name formula is evaluated, and a
      // ScriptDriver(...) result runs the named script.
      if( strDrvName.toString().toUpperCase().indexOf("SCRIPTDRIVER")>=0 )
      {
        TFormulaEvaluator tfe = new TFormulaEvaluator(MainWin.Application);

        if( strDriverParams.length()>0)
        {
          String[] driverParamsArray = charutil.getSubStringArray(strDriverParams, '|', false );
          if( driverParamsArray != null )
            for( int i=0;i<driverParamsArray.length;i++)
            {
              String[] thisParamArray = charutil.getSubStringArray(driverParamsArray[i], '=', false );
              if( thisParamArray != null )
                if( thisParamArray.length >= 2 )
                {
                  // Check if there is an "=" sign in this param (it should be used as a value)
                  for( int j=2;j<thisParamArray.length;j++)
                    thisParamArray[1] += "="+thisParamArray[j];
                  tfe.setConstant( "#" + thisParamArray[0], thisParamArray[1] );
                }
            }
        }

        Object oDrvName = tfe.getFormulaValue(strDrvName.toString(),0,0);
        strDrvName = new StringBuilder(TFormulaEvaluator.convertToString( oDrvName ));
      }
      if( strDrvName.toString().toUpperCase().startsWith("SCRIPTDRIVER(") )
      {
        // Get the contents of the script driver
        String strDriver = strDrvName.substring(13, strDrvName.length()-1);
        
        // Wait on the formula evaluator's thread count before running the script
        TFormulaEvaluator.waitForThreadCount();
        
        // Run the script
        TExecScript exs = new TExecScript(strDriver, null, null);
        // The script receives the parameters with '|' turned into '&'. Before the script runs, the
        // code waits on the formula evaluator's thread count.
        exs.setParameters(charutil.replaceChar(strDriverParams.toString(), '|', '&'));
        exs.executeScript();

        // Get the result from the script
        String scriptResult = objectutil.convertToString( exs.getScriptResult() );

        // Convert the script result into a driver
        SF = TFormulaEvaluator.getSystemDriver( scriptResult );
        // A failed script lookup is only logged, together with the script result and parameters. F
        // stays null, so the null test further down marks the wrapper invalid.
        if (SF == null) {
          MainWin.appendToLog("TAspectDriver", "init",
                              Thread.currentThread(), null,
                              4,
                              "Error opening script driver with ID " + driverID +
                              " Driver Name=" + scriptResult +
                              " Driver Params=" + strDriverParams.toString());
        } else {
          // When this definition names a virtual index field, it is copied into the definition of
          // the wrapper currently registered on the borrowed driver, so getVirtualIndexField-based
          // code sees the same field there.
          F = SF.F;
          DisposeOnClose = SF.DisposeOnClose;
          if(AppDriverObj.VirtualIndexField.trim().length()>0 && F.getAspectDriver() != null )
            F.getAspectDriver().AppDriverObj.VirtualIndexField = AppDriverObj.VirtualIndexField;
          // The parameters are also pushed into the borrowed driver's formula evaluator:
          // 'DriverParams' holds the whole string and each name gets a '#name' constant. Names
          // already defined there are left alone, so values set by the script stay as they are.
          TFormulaEvaluator fe = F.getFormulaEvaluator();
          if( fe != null && driverParams.length()>0)
          {
            fe.setConstant("DriverParams", driverParams);
            String[] pListArray = charutil.getSubStringArray(driverParams, '|', false);
            if( pListArray != null )
            {
              for( int i=0; i<pListArray.length;i++)
              {
                int nEqPos = pListArray[i].indexOf("=");
                // nEqPos > 0 skips entries that have no '=' or that start with '='. Everything
                // after the first '=' is the value, so 'Filter=a=b' sets '#Filter' to 'a=b'.
                if( nEqPos>0 && nEqPos<pListArray[i].length())
                {
                  String strParam = pListArray[i].substring(0, nEqPos);
                  String strValue = pListArray[i].substring(nEqPos+1);
                  if( fe.getConstant("#"+strParam) == null )
                  {
                    fe.setConstant("#"+strParam, strValue);
                    // DimDriverParams is split further on '^' into its own '#name' constants,
                    // again only for names not yet defined. For example
                    // 'DimDriverParams=Cube=Sales^Level=2' adds '#Cube' and '#Level'.
                    if( strParam.equalsIgnoreCase("DimDriverParams"))
                    {
                      String[] pDimDrvrArray = charutil.getSubStringArray(strValue, '^', false);
                      if( pDimDrvrArray != null )
                      {
                        for( int j=0; j<pDimDrvrArray.length;j++)
                        {
                          int nDimEqPos = pDimDrvrArray[j].indexOf("=");
                          // Here nDimEqPos >= 0 also accepts an entry such as '=x', which gives an
                          // empty name and therefore the constant '#'.
                          if( nDimEqPos>=0 && nDimEqPos<pDimDrvrArray[j].length())
                          {
                            String strDimParam = pDimDrvrArray[j].substring(0,nDimEqPos);
                            String strDimValue = pDimDrvrArray[j].substring(nDimEqPos+1);
                            
                            // Set formula evaluator constant
                            if( fe.getConstant("#"+strDimParam) == null )
                              fe.setConstant("#"+strDimParam, strDimValue);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        // The usual path opens the definition through openDriver with AllowEdits false.
        F = openDriver( Application, AppDriverObj, runMode, false, driverParams);
      }
      
      if( F != null )
      {
        if( !F.isValid() )
          IsValid = false;
        else
        {
          try
          {
            if( SF == null )
              F.makeEditableFile();
            // makeEditableFile can leave the driver invalid, so validity is tested again before
            // the structure is taken; if it is invalid, DriverStruct stays null.
            if (!F.isValid()) {
              IsValid = false;
            } else {
              DriverStruct = F.getDriverStruct();
            }
          }
          catch( Exception e )
          {
            MainWin.appendToLog("TAspectDriver", "init", Thread.currentThread(), e, 4, "Error initializing driver1: " + AppDriverObj.Description + " with filename: " + F.getFileName());
            IsValid = false;
          }

          //checkTransposeParam
          if( strDriverParams.toString().toUpperCase().indexOf("TRANSPOSE")>=0)
          {
            boolean bTranspose = false;
            String transposeOnFieldID = "";
            String transposeFieldNameField = "";
            String transposeFieldValueFields = "";
            String[] driverParamsArray = charutil.getSubStringArray(strDriverParams, '|', false );
            if( driverParamsArray != null )
              for( int i=0;i<driverParamsArray.length;i++)
              {
                String[] thisParamArray = charutil.getSubStringArray(driverParamsArray[i], '=', false );
                if( thisParamArray != null )
                  if( thisParamArray.length >= 2 )
                  {
                    // Check if there is an "=" sign in this param (it should be used as a value)
                    for( int j=2;j<thisParamArray.length;j++)
                      thisParamArray[1] += "="+thisParamArray[j];
                    
                    if( thisParamArray[0].equalsIgnoreCase("Transpose"))
                      bTranspose = charutil.boolval( thisParamArray[1] );
                    if( thisParamArray[0].equalsIgnoreCase("TransposeID"))
                      transposeOnFieldID = thisParamArray[1];
                    if( thisParamArray[0].equalsIgnoreCase("TransposeName"))
                      transposeFieldNameField = thisParamArray[1];
                    if( thisParamArray[0].equalsIgnoreCase("TransposeFields"))
                      transposeFieldValueFields = thisParamArray[1];
                  }
              }
            
            if( bTranspose )
            {
              F = new TTransposeDriver(F,	transposeOnFieldID, transposeFieldNameField, transposeFieldValueFields);
              DriverStruct = F.getDriverStruct();
            }
          }
          
          // External driverstruct
          if( AppDriverObj.ExternalDriverstruct.trim().length()>0 )
            addExternalDriverStruct( AppDriverObj.ExternalDriverstruct, driverParams );
          
          // Unlike the TAppDriversObject constructor, the remaining setup runs only while IsValid
          // is still true. No TSubtotalsDriver is created here, so SubtotalsDriver stays null
          // until enableSubtotals is called.
          if( IsValid )
          {
            DSRecLastModified = F.getDriverStructRecord("RecordLastModified");

            if( getVirtualIndexField()!=null)
              validateVirtualIndices();

            F.setModified(false);
            F.setAspectDriver(this);

            // Create AspectDriverFilter based on this Aspect Driver
            AspectDriverFilter = new TAspectDriverFilter(this);
            if( F.isFiltered() )
              AspectDriverFilter.setForceFilterEvaluation(true);

            // For a borrowed driver the display loads without the query and then takes the source
            // wrapper's filter, sort options and filtered list, as in the other constructor.
            if( SF != null )
            {
              AspectDriverFilter.loadDisplay("", false);
              AspectDriverFilter.setActiveFilter( SF.getActiveFilter(), false);
              
              // Sort options
              String strSortCriteria = SF.getSortOptions();
              if( strSortCriteria.length()>0 )
              {
                String[] strArray = charutil.getSubStringArray(strSortCriteria, '|', true);
                if( strArray != null && strArray.length >0)
                  AspectDriverFilter.setSortOptions(strArray,false);
              }
              // Filtered list
              AspectDriverFilter.setFilteredList( SF.getAspectDriverFilter().getFilteredList() );
            }
            else
              AspectDriverFilter.loadDisplay("", true);
          }
        }
          
        // Runs whenever F is non-null, even after IsValid became false; a null DriverStruct makes
        // the method fall back to F.getDriverStruct().
        replaceTokensInFieldDescriptions();
      }
      else
      {
        System.out.println("Invalid file error while opening driver:"+AppDriverObj.DriverID);
        IsValid = false;
      }
      
    }
  }



  public Date getTimeOpened()
  {
    return F.getTimeOpened();
  }

  public int getPhysicalRecordSize()
  {
    // The cast requires F to be a TAbstractDriver; any other TDriverInterface throws
    // ClassCastException here.
    TAbstractDriver abs = (TAbstractDriver)F;
    return abs.getPhysicalRecordSize();
  }

  /**
   * Replaces {FIELDID} tokens in field descriptions with the descriptions of the fields they name.
   * The first pass collects every description without '{', keyed by upper-cased FullID. The second
   * pass detects a token by upper-casing the description and substitutes each matching key. For
   * example, 'Tax for {SHIP_STATE}' becomes 'Tax for State' when field SHIP_STATE is described as
   * 'State'. Only one level is resolved, because a description that still contains tokens is never
   * used as a replacement.
   */
  public void replaceTokensInFieldDescriptions()
  {
//    {Grid_Order} {Invoice_Number}<br/><Invoice Information/>
//    {Sales_Tax}<br/>State: <u>{Ship_To_State}</u>
//    <br/>Tax Rate: <input type="text" name="salesTax" value="{ZIP|UTAH}" size="6"/>

    Hashtable H = new Hashtable();
    // Falls back to the driver's own structure when this wrapper has none, as happens after
    // makeEditableFile fails in the driver ID constructor.
    TDriverStruct DS = DriverStruct;
    if ( DS == null )
      DS = F.getDriverStruct();
    if ( DS != null )
    {
      //-- first, load the Hashtable with all of the descriptions without
      //-- any { in them (tokens).
      for ( int i = 0; i < DS.FieldColl.size(); i++ )
      {
        TDriverStructRecord DSR = (TDriverStructRecord)DS.FieldColl.get(i);
        // Only token-free descriptions become replacement values.
        if ( DSR.Description.indexOf('{') < 0 )
          H.put(DSR.FullID.toUpperCase(), DSR.Description);
      }

      for ( int I = 0; I < DS.FieldColl.size(); I++ )
      {
        TDriverStructRecord DSR = (TDriverStructRecord)DS.FieldColl.get(I);
        if ( DSR.Description.indexOf("{") < 0 )
          continue;

        // Every collected key is tested against every tokenized description, so the cost grows
        // with the number of plain fields times the number of tokenized ones.
        Enumeration E = H.keys();
        while ( E.hasMoreElements() )
        {
          String key = (String)E.nextElement();
          if ( DSR.Description.toUpperCase().indexOf("{"+key+"}") >= 0 )
          {
            String replacement = (String)H.get(key);
            DSR.Description = charutil.replaceAllSubstrings(DSR.Description, "{"+key+"}", replacement);
          }
        }

      }
    }
  }

  /**
   * Opens the driver named by fileName as a list of field definitions, one record per field, and
   * appends each used field to DriverStruct as an external, structure-only field. After the loop,
   * field indexes and the driver's RecordSize are recomputed from the enlarged structure.
   */
  private void addExternalDriverStruct(String fileName, String driverParams)
  {
    // 'nodepend' and 'Transpose=true' are removed from the parameters, so the structure driver
    // runs its dependency check and is not transposed, while the other parameters reach it
    // unchanged.
    String s1 = charutil.replaceAllSubstrings(driverParams, "nodepend", "");
    s1 = charutil.replaceAllSubstrings(s1, "Transpose=true", "");
    // A FILENAME parameter is still passed on; it is only logged as a warning, because it also
    // reaches the structure driver.
    if ( s1.toUpperCase().indexOf("FILENAME=") >= 0 )
    {
      MainWin.appendToLog("TAspectDriver", "addExternalDriverStruct", Thread.currentThread(), null, 4,"Warning: Passing Filename parameter to external structure driver.");
    }

    // Opened through the driver ID constructor with run mode 1, filtering on and no init; it is
    // disposed once every field has been copied.
    TAspectDriver externalDriver = new TAspectDriver(fileName, 1, true, false, s1);

    // Uses the absolute count, so every record of the structure driver is read regardless of its
    // filter.
    int fieldCount = externalDriver.getAbsoluteRecordCount();
    for ( int i = 0; i < fieldCount; i++ )
    {
      // The Boolean cast unboxes directly, so a null Used value throws NullPointerException.
      // Fields with an empty ID and fields of type 23 are skipped next.
      if ( (Boolean)externalDriver.getFieldAbsolute("Used", i) == true )
      {
        String id           = (String)externalDriver.getFieldAbsolute("FieldID", i);
        int    fieldType    = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("FieldType", i));
//-- skip fields without an ID and fields of type 23.
if ( (id.trim().length() <= 0) || (fieldType == 23) )
  continue;

        TDriverStructRecord DSR = new TDriverStructRecord();
        DSR.ID          = id;
        DSR.FullID      = id;
        String desc     = (String)externalDriver.getFieldAbsolute("Description", i);
        // A description starting with '=' is a formula and is replaced by its evaluated value
        // through the static TFormulaEvaluator.eval.
        if ( desc.startsWith("=") == true )
          desc = objectutil.convertToString(TFormulaEvaluator.eval(desc));
        DSR.Description = desc;
        DSR.Visible     = (Boolean)externalDriver.getFieldAbsolute("Visible", i);
        DSR.IsCalculated= (Boolean)externalDriver.getFieldAbsolute("IsCalculated", i);
        DSR.IsVirtual   = (Boolean)externalDriver.getFieldAbsolute("IsVirtual", i);

        DSR.FieldType   = fieldType;
        DSR.ArraySize   = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("ArraySize", i));
// Optional attributes: each one is copied only when the structure driver has the column it comes
// from, so structure files without those columns still load with the record's default values.
if ( externalDriver.getDriverStruct().getField("Is_External") != null )
{
        DSR.External_Data_Is_External= (Boolean)externalDriver.getFieldAbsolute("Is_External", i);
        DSR.External_Data_Filename   = (String)externalDriver.getFieldAbsolute("External_Data_Filename", i);
        DSR.External_Data_Key        = (String)externalDriver.getFieldAbsolute("External_Data_Key", i);
}
if ( externalDriver.getDriverStruct().getField("Fixed_Width_Length") != null )
{
       DSR.Fixed_Width_Length            = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Length", i));
       DSR.Fixed_Width_Padding_Direction = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Direction", i));
       DSR.Fixed_Width_Padding_Character = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Character", i));
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_IsFormula") != null )
{
        DSR.Formula = (String)externalDriver.getFieldAbsolute("Aspect_Structures_IsFormula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Section_Header") != null )
{
          DSR.HtmlSectionStart = (String)externalDriver.getFieldAbsolute("Aspect_Structures_Html_Section_Header", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Allow_Editing") != null )
{
          DSR.Html_Permit_Editing = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_Html_Allow_Editing", i);
}
if ( externalDriver.getDriverStruct().getField("Enable_Html_Section_Breaks") != null )
{
          DSR.Html_Enable_Sections = (Boolean)externalDriver.getFieldAbsolute("Enable_Html_Section_Breaks", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_CalcSubtotal") != null )
{
          DSR.CalcSubtotal = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_CalcSubtotal", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Subtotal_As_Formula") != null )
{
          DSR.SubtotalAsFormula = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_Subtotal_As_Formula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Pattern") != null )
{
          DSR.FormatPattern = (String)externalDriver.getFieldAbsolute("Aspect_Structures_Pattern", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Suppress_Zeros") != null )
{
          DSR.SuppressZeros = (Boolean)externalDriver.getFieldAbsolute("Aspect_Structures_Suppress_Zeros", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_DefaultValueOnInsert") != null )
{
          DSR.DefaultOnInsert = (String)externalDriver.getFieldAbsolute("Aspect_Structures_DefaultValueOnInsert", i);
}
if ( externalDriver.getDriverStruct().getField("Html") != null )
      DSR.Html = (String)externalDriver.getFieldAbsolute("html", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_HtmlEdit_Attributes") != null )
      DSR.HtmlEditAttributes = (String)externalDriver.getFieldAbsolute("Aspect_Structures_HtmlEdit_Attributes", i);
if ( externalDriver.getDriverStruct().getField("TD_Class") != null )
      DSR.TDClass = (String)externalDriver.getFieldAbsolute("TD_Class", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Tooltip") != null )
      DSR.Tooltip = (String)externalDriver.getFieldAbsolute("Aspect_Structures_Tooltip", i);

        // The data size follows from the field type; Offset and PhysicalIndex are assigned later,
        // when updateFieldIndices recomputes the layout.
        DSR.DataSize    = TAbstractDriver.getFieldSize(DSR.FieldType);
        DSR.IsExternalStructField = true;

        // Each new field is registered three ways: appended to FieldColl, in HashFields under its
        // upper-cased FullID, and in HashDescriptions under its upper-cased description with
        // backslashes turned into spaces. A later field with the same ID or description replaces
        // the earlier map entry.
        DriverStruct.FieldColl.add(DSR);
        DriverStruct.HashFields.put(DSR.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));

        StringBuilder dsrDesc = new StringBuilder();
        dsrDesc.setLength(0);
        dsrDesc.append(DSR.Description.toUpperCase());
        charutil.replace_char(dsrDesc,dsrDesc,'\\',' ');
        DriverStruct.HashDescriptions.put(dsrDesc.toString(), new Integer(DriverStruct.FieldColl.size()-1));
      }
    }
    externalDriver.dispose();
    TAbstractDriver abs = (TAbstractDriver)F;
    // updateFieldIndices returns the new record size, which is written into the driver. F must be
    // a TAbstractDriver for this cast.
    abs.RecordSize = DriverStruct.updateFieldIndices();
  }
  

  /**
   * Same copying as the file-based version, but from an already open driver read through its
   * filter. Only its filtered rows contribute, fields of type 23 are not skipped, '=' descriptions
   * use an evaluator bound to this wrapper, and the source driver is left open for the caller to
   * dispose.
   */
  public void addExternalDriverStruct(TAspectDriver externalDriver)
  {
    int fieldCount = externalDriver.getRecordCount();
    TFormulaEvaluator FE = null;
    for ( int i = 0; i < fieldCount; i++ )
    {
      if ( (Boolean)externalDriver.getField("Used", i) == true )
      {
        String id       = (String)externalDriver.getField("FieldID", i);
        int fieldType   = (int)objectutil.convertToNumber(externalDriver.getField("FieldType", i));
        if ( id.trim().length() <= 0 )
          continue;

        TDriverStructRecord DSR = new TDriverStructRecord();
        DSR.ID          = id;
        DSR.FullID      = id;
        String desc     = (String)externalDriver.getField("Description", i);
        if ( desc.startsWith("=") == true )
        {
          // One evaluator is created when the first formula description appears and is reused for
          // the rest.
          if ( FE == null )
          {
            FE = new TFormulaEvaluator();
            FE.setAspectDriver(this);
          }
          desc = objectutil.convertToString(FE.getFormulaValue(desc));
        }
        DSR.Description = desc;
        DSR.Visible     = (Boolean)externalDriver.getField("Visible", i);
        DSR.IsCalculated= (Boolean)externalDriver.getField("IsCalculated", i);
        DSR.IsVirtual   = (Boolean)externalDriver.getField("IsVirtual", i);

        DSR.FieldType   = fieldType;
        DSR.ArraySize   = (int)objectutil.convertToNumber(externalDriver.getField("ArraySize", i));
if ( externalDriver.getDriverStruct().getField("Is_External") != null )
{
        DSR.External_Data_Is_External= (Boolean)externalDriver.getField("Is_External", i);
        DSR.External_Data_Filename   = (String)externalDriver.getField("External_Data_Filename", i);
        DSR.External_Data_Key        = (String)externalDriver.getField("External_Data_Key", i);
}
if ( externalDriver.getDriverStruct().getField("Fixed_Width_Length") != null )
{
       DSR.Fixed_Width_Length            = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Length", i));
       DSR.Fixed_Width_Padding_Direction = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Direction", i));
       DSR.Fixed_Width_Padding_Character = (int)objectutil.convertToNumber(externalDriver.getFieldAbsolute("Fixed_Width_Padding_Character", i));
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_IsFormula") != null )
{
        DSR.Formula = (String)externalDriver.getField("Aspect_Structures_IsFormula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Section_Header") != null )
{
          DSR.HtmlSectionStart = (String)externalDriver.getField("Aspect_Structures_Html_Section_Header", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Html_Allow_Editing") != null )
{
          DSR.Html_Permit_Editing = (Boolean)externalDriver.getField("Aspect_Structures_Html_Allow_Editing", i);
}
if ( externalDriver.getDriverStruct().getField("Enable_Html_Section_Breaks") != null )
{
          DSR.Html_Enable_Sections = (Boolean)externalDriver.getField("Enable_Html_Section_Breaks", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_CalcSubtotal") != null )
{
          DSR.CalcSubtotal = (Boolean)externalDriver.getField("Aspect_Structures_CalcSubtotal", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Subtotal_As_Formula") != null )
{
          DSR.SubtotalAsFormula = (Boolean)externalDriver.getField("Aspect_Structures_Subtotal_As_Formula", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Pattern") != null )
{
          DSR.FormatPattern = (String)externalDriver.getField("Aspect_Structures_Pattern", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Suppress_Zeros") != null )
{
          DSR.SuppressZeros = (Boolean)externalDriver.getField("Aspect_Structures_Suppress_Zeros", i);
}
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_DefaultValueOnInsert") != null )
{
          DSR.DefaultOnInsert = (String)externalDriver.getField("Aspect_Structures_DefaultValueOnInsert", i);
}
if ( externalDriver.getDriverStruct().getField("Html") != null )
      DSR.Html = (String)externalDriver.getField("html", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_HtmlEdit_Attributes") != null )
      DSR.HtmlEditAttributes = (String)externalDriver.getField("Aspect_Structures_HtmlEdit_Attributes", i);
if ( externalDriver.getDriverStruct().getField("TD_Class") != null )
      DSR.TDClass = (String)externalDriver.getField("TD_Class", i);
if ( externalDriver.getDriverStruct().getField("Aspect_Structures_Tooltip") != null )
      DSR.Tooltip = (String)externalDriver.getField("Aspect_Structures_Tooltip", i);

        DSR.DataSize    = TAbstractDriver.getFieldSize(DSR.FieldType);
        DSR.IsExternalStructField = true;

        DriverStruct.FieldColl.add(DSR);
        DriverStruct.HashFields.put(DSR.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));

        StringBuilder dsrDesc = new StringBuilder();
        dsrDesc.setLength(0);
        dsrDesc.append(DSR.Description.toUpperCase());
        charutil.replace_char(dsrDesc,dsrDesc,'\\',' ');
        DriverStruct.HashDescriptions.put(dsrDesc.toString(), new Integer(DriverStruct.FieldColl.size()-1));
      }
    }
    TAbstractDriver abs = (TAbstractDriver)F;
    abs.RecordSize = DriverStruct.updateFieldIndices();
  }

  /**
   * Appends a new field with defaults: type 3, array size 1, visible, calculated and virtual, with
   * its ID as description. attrs is then applied. Only if attrs turns IsVirtual off does the field
   * get storage in the record.
   */
  public void addField(String fieldID, String attrs)
  {
    TDriverStructRecord DSR = new TDriverStructRecord();
    DSR.ID          = fieldID;
    DSR.FullID      = fieldID;
    DSR.DataSize    = TAbstractDriver.getFieldSize(DSR.FieldType);
    DSR.IsExternalStructField = true;

    DSR.DataSize      = TAbstractDriver.getFieldSize(DSR.FieldType);
    // AbsoluteIndex is the position the field will have once it is appended to the end of
    // FieldColl.
    DSR.AbsoluteIndex = DriverStruct.FieldColl.size();
    DSR.Description   = fieldID;
    DSR.Visible       = true;
    DSR.IsCalculated  = true;
    DSR.IsVirtual     = true;
    DSR.FieldType   = 3;
    DSR.ArraySize   = 1;

    DriverStruct.FieldColl.add(DSR);
    DriverStruct.HashFields.put(DSR.FullID.toUpperCase(), new Integer(DriverStruct.FieldColl.size()-1));

    StringBuilder dsrDesc = new StringBuilder();
    dsrDesc.setLength(0);
    dsrDesc.append(DSR.Description.toUpperCase());
    charutil.replace_char(dsrDesc,dsrDesc,'\\',' ');
    DriverStruct.HashDescriptions.put(dsrDesc.toString(), new Integer(DriverStruct.FieldColl.size()-1));

    // attrs is a comma list such as 'FieldType=int,IsVirtual=false,Description=Qty'; see
    // setFieldAttributes for the names it accepts.
    setFieldAttributes(fieldID, attrs);

    //-- a physical field is placed after all preceding physical fields.
    TDriverStructRecord DSRAux = getDriverStructRecord(fieldID);
    // A stored field is placed after every earlier stored field. For example, earlier stored
    // fields of 4x1 and 10x2 bytes give Offset 24 and PhysicalIndex 2, and the record grows by
    // DataSize*ArraySize.
    if ( DSRAux.IsVirtual == false )
    {
      int offset = 0;
      int index = 0;
      // The loop stops before the last element, which is the field just added, so that field is
      // not counted in its own offset.
      for ( int i = 0; i < DriverStruct.FieldColl.size()-1; i++ )
      {
        TDriverStructRecord prior = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
        if ( prior.IsVirtual == false )
        {
          offset += prior.DataSize*prior.ArraySize;
          index ++;
        }
      }
      DSRAux.Offset = offset;
      DSRAux.PhysicalIndex = index;
      DriverStruct.RecordSize += DSRAux.DataSize*DSRAux.ArraySize;
      TAbstractDriver abs = (TAbstractDriver)F;
      abs.RecordSize = DriverStruct.RecordSize;
      // A binary file keeps a buffer sized for the record, so the buffer is rebuilt for the larger
      // record size.
      if ( F instanceof TBinaryFile )
      {
        TBinaryFile tbf = (TBinaryFile)F;
        tbf.initializeBuffer();
      }
    }
  }

  /**
   * Parses comma-separated name=value pairs and applies each known name to the field, ignoring
   * case. A comma inside a value is written as '\,'; during the split it is swapped for a random
   * salt string, which is then turned back into a plain comma. Values wrapped in double quotes
   * lose them, and a Formula value is stored with a leading '='. Unknown names, pairs without '=',
   * and unknown FieldType words are logged or printed and skipped. An unknown field ID is logged
   * and nothing changes.
   */
  public void setFieldAttributes(String fieldID, String _Attr)
  {
    TDriverStructRecord DSR = getDriverStructRecord(fieldID);
    if ( DSR != null )
    {
      String guid = TPasswordService.generateSalt(4);
      String tempStringToSplit = charutil.replaceAllSubstrings(_Attr, "\\,", guid);//-- temporarily escape escaped commas
      String strAry[] = charutil.getSubStringArray(tempStringToSplit, ',', true);
      if ( strAry != null )
      {
        for ( int i = 0; i < strAry.length; i++ )
        {
          strAry[i] = charutil.replaceAllSubstrings(strAry[i], guid, ",");
          int idx = strAry[i].indexOf('=');
          if ( idx < 0 )
          {
            System.out.println("Error: setFieldAttributes FieldID="+fieldID);
            System.out.println(" _Attr="+_Attr);
            continue;
          }
          String property   = strAry[i].substring(0, idx);
          String strValue = "";
          if ( idx < strAry[i].length() )
            strValue = strAry[i].substring(idx+1);
          String value = strValue;
          if ( value.startsWith("\"") && value.endsWith("\"") )
            value = charutil.removeQuotes(value);
          if ( property.equalsIgnoreCase("Description") )
            DSR.Description = value;
          else
          if ( property.equalsIgnoreCase("Visible") )
            DSR.Visible = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("IsCalculated") )
            DSR.IsCalculated = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("IsVirtual") )
            DSR.IsVirtual = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("FieldType") )
          {
             // FieldType words map to type codes: number or double 9, int 7, date, datetime or
             // time 21, boolean 19, char 3. DataSize is recomputed afterwards even for an unknown
             // word, from the unchanged type.
             if ( value.equalsIgnoreCase("number") || value.equalsIgnoreCase("double") )
              DSR.FieldType = 9;
            else
            if ( value.equalsIgnoreCase("int") )
              DSR.FieldType = 7;
            else
            if ( value.equalsIgnoreCase("date") || value.equalsIgnoreCase("datetime") || value.equalsIgnoreCase("time") )
              DSR.FieldType = 21;
            else
            if ( value.equalsIgnoreCase("boolean") )
              DSR.FieldType = 19;
            else
            if ( value.equalsIgnoreCase("char") )
              DSR.FieldType = 3;
            else
            {
              MainWin.appendToLog("TAspectDriver", "setFieldAttributes", Thread.currentThread(), null, 4,"Error: setFieldAttributes: Invalid FieldType: "+strAry[i]);
            }
            DSR.DataSize = TAbstractDriver.getFieldSize(DSR.FieldType);
          }
          else
          if ( property.equalsIgnoreCase("ArraySize") )
            DSR.ArraySize = charutil.ival(value);
          else
          if ( property.equalsIgnoreCase("Formula") )
            DSR.Formula = "="+value;
          else
          if ( property.equalsIgnoreCase("CalcSubtotal") )
            DSR.CalcSubtotal = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("SubtotalAsFormula") )
            DSR.SubtotalAsFormula = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("FormatPattern") )
            DSR.FormatPattern = value;
          else
          if ( property.equalsIgnoreCase("SuppressZeros") )
            DSR.SuppressZeros = charutil.boolval(value);
          else
          if ( property.equalsIgnoreCase("TDClass") )
            DSR.TDClass = value;
          else
          {
            MainWin.appendToLog("TAspectDriver", "setFieldAttributes", Thread.currentThread(), null, 4,"Error: setFieldAttributes: Invalid attribute: "+strAry[i]);
          }
        }
      }
    }
    else
    {
      MainWin.appendToLog("TAspectDriver", "setFieldAttributes", Thread.currentThread(), null, 4,"Error: setFieldAttributes: FieldID does not exist: "+fieldID);
    }
  }



	// Copies into this driver's structure the fields of the source driver's
	// structure that it doesn't have yet.
	//
	// Only fields that don't already exist in the target are added from the source
	// Fields in the target that already exist in the source are not changed.
	//
	// Keep in mind that the driver instance you are calling is the target object

	public void copyDriverStruct(TAspectDriver srcDriver)
	{
		// Source fields are compared by FullID through getField. A field missing from this
		// structure is copied into a new record, registered in FieldColl, HashFields and
		// HashDescriptions, and placed in the record layout when it is stored.
		TDriverStructRecord curSrcField, curRecord = null;
		
		TDriverStruct srcStruct = srcDriver.getDriverStruct();
		
		for (int i = 0; i < srcStruct.FieldColl.size(); i++)
		{
			curSrcField = (TDriverStructRecord) srcStruct.FieldColl.get(i);
			
			//Skip field that is already in the collection
			if (this.DriverStruct.getField(curSrcField.FullID) == null)
			{
				curRecord = new TDriverStructRecord(curSrcField);

				System.out.println("Adding field: " + curRecord.FullID);

				this.DriverStruct.FieldColl.add(curRecord);
				this.DriverStruct.HashFields.put(curRecord.FullID.toUpperCase(), new Integer(this.DriverStruct.FieldColl.size() - 1));
				
				StringBuilder strDescript = new StringBuilder();
				strDescript.setLength(0);
				strDescript.append(curRecord.Description.toUpperCase());
				charutil.replace_char(strDescript,strDescript, '\\', ' ');
				this.DriverStruct.HashDescriptions.put(strDescript.toString(), new Integer(this.DriverStruct.FieldColl.size() - 1));

				//Only physical fields take space in the record; virtual fields are read only
				if (!curRecord.IsVirtual)
				{
					//Determine offset and physical index
					int offset = 0;
					int physicalIndex = 0;
					// Offset trace: with earlier stored fields of 8x1 and 2x3 bytes, the new field
					// gets Offset 14 and PhysicalIndex 2. Virtual fields are skipped in both
					// counts.
					for (int j = 0; j < this.DriverStruct.FieldColl.size()-1; j++)
					{
		            	TDriverStructRecord record = (TDriverStructRecord)this.DriverStruct.FieldColl.get(j);			            	
		            	//Virtual fields are defined by a formula.
		            	if (!record.IsVirtual)
		            	{
			            	//Add on the size of the field times the size of the array
			        		offset += record.DataSize  * record.ArraySize;
			        		physicalIndex++;
		            	}
					}
					
					curRecord.Offset = offset;
					curRecord.PhysicalIndex = physicalIndex;
							
					//Increment record size and reinitialize the buffer of binary files
					this.DriverStruct.RecordSize += (curRecord.DataSize  * curRecord.ArraySize);
					((TAbstractDriver)F).RecordSize= this.DriverStruct.RecordSize;
					// Every copied stored field makes a binary file rebuild its buffer, so copying
					// many fields rebuilds it once per field.
					if (F instanceof TBinaryFile)
					{
						((TBinaryFile)F).initializeBuffer();	
					}
				}
			}
			else
			{				
				System.out.println("Field already exists: " + curSrcField.FullID);
			}
			
		}
	}
	/**
	 * Returns the shared queue, creating it on the first call; checkDependencies creates it the
	 * same way when needed.
	 */
	static public TDriverDependencyQueue getDependencyQueue()
	{
		if (DependencyQueue==null)
		{
			DependencyQueue=new TDriverDependencyQueue();
		}
		return DependencyQueue;
	}

	/**
	 * Decides whether the dependent driver must be refreshed and, if so, runs
	 * TDriverDependency.updateDriver once even when several threads open the same dependency at
	 * the same time. An update is needed when the call state or the source state differs from the
	 * last recorded pair for the dependency ID. The ID is queued; a thread that finds earlier
	 * running updates for it waits until they finish, then re-reads the source state and skips its
	 * own update when that state still equals the one it captured first. The result and elapsed
	 * time are logged, counted and recorded, and the queue entry is removed.
	 */
	private void checkDependencies(TAppDriversObject appDriver,String strType)
	{
		// strType carries the driver parameters; NODEPEND anywhere in them, in any case, ends the
		// check at once.
		if (strType.toUpperCase().indexOf("NODEPEND") >= 0 )
		{
			System.out.println("checkDependencies: aborting because nodepend set for " + this.AppDriverObj.DriverID.toString()+ " "+strType);
			return;
		}
		
		long lStartCheck=(new Date()).getTime();

		// The dependency ID comes from this wrapper's AppDriverObj, while the current states come
		// from appDriver. Every constructor passes the same definition for both.
		String strDependencyID=TDriverDependency.getDependencyID(this.AppDriverObj.DriverID.toString(),strType);
		String strLastCall=TDriverDependency.getLastDependencyState(strDependencyID);
		String strLastSource=TDriverDependency.getLastDependencySourceState(strDependencyID);
		String strCall=TDriverDependency.getCurrentDependencyState(appDriver.DriverID.toString(),strType);
		String strSource=TDriverDependency.getCurrentDependencySourceState(appDriver.DriverID.toString(),strType,false);
		boolean bDoUpdate=false;
		
		
		//check if update needed;  check the call differently from the source
		if (!strLastCall.equals(strCall))
		{
			// The call state is compared first, and the source state only when the call states
			// match; either difference triggers the update.
			bDoUpdate=true;
		}
		else
		if (!strLastSource.equals(strSource))
		{
			bDoUpdate=true;
		}
		if (bDoUpdate)
		{
			//The dependency queue prevents the same update from being issued more than once at the same time
			if (DependencyQueue==null)
			{
				// The queue is created here if getDependencyQueue has not run yet.
				DependencyQueue=new TDriverDependencyQueue();
			}
			
			//Put id on queue
			String strQueuedID=DependencyQueue.addToQueue(strDependencyID);

			//If there are updates to this driver & the same state being processed then wait until they are complete	
			boolean bWaitedForPrior=false;
			// Busy-waits with Thread.yield, sleeping 1 ms on roughly one pass in ten, until no
			// earlier update of the same ID is still running.
			while (DependencyQueue.countPriorRunningUpdates(strQueuedID) > 0)
			{
				bWaitedForPrior=true;
				Thread.yield();
				if (Math.random() < .1)
				{
					try
					{
						Thread.sleep(1); //avoid concurrent issues starting at the same millisecond
					}
					catch(Exception e)
					{
						
					}
				}
			}
			
			// bWaitedForPrior means another thread was already updating this dependency when this
			// one queued its ID.
			if (bWaitedForPrior)
			{
				TDriverDependency.getLastDependencyState(strDependencyID);
				TDriverDependency.getLastDependencySourceState(strDependencyID);
				TDriverDependency.getCurrentDependencyState(appDriver.DriverID.toString(),strType);
				
				bDoUpdate=true;
				//skip the update when the source state is unchanged by the prior call
				if (strSource.equals(TDriverDependency.getCurrentDependencySourceState(appDriver.DriverID.toString(),strType)))
				{
					bDoUpdate=false;
				}
				System.out.println("Waited for prior call.  ExecuteUpdate="+bDoUpdate);
			}

			if (bDoUpdate)
			{
				// The start log entry (level 24) and the finish entries (level 25) carry the same
				// script instance number, so they can be matched in the log.
				long lScriptInstance=TExecScript.getNewScriptInstance();
				MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 24, "Update dependent driver: "+strDependencyID,appDriver.DriverID.toString(),strType,0,lScriptInstance,strCall,strLastSource,strSource,strLastSource);
				
				//do the update
				long lStart=(new Date()).getTime();
				String strResult=TDriverDependency.updateDriver(appDriver.DriverID.toString(),strType);
				long lFinish=(new Date()).getTime();
				
				// A result that starts with OK after trimming, in any case, is success, and the
				// call state is read again. Any other result records '-1' as the call state, so
				// the next check finds a mismatch and updates again.
				if (strResult.trim().toUpperCase().startsWith("OK"))
				{
					strCall=TDriverDependency.getCurrentDependencyState(appDriver.DriverID.toString(),strType);
					MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 25, "Updated dependent driver: "+strDependencyID,appDriver.DriverID.toString(),strType,lFinish-lStart,lScriptInstance,strCall,"","","");
				}
				else
				{
					strCall="-1";
					MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 25, "Error: Update dependent driver failed: "+strDependencyID,appDriver.DriverID.toString(),strType,lFinish-lStart,lScriptInstance,"-1","","","");
					MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 25, "Error: Update dependent driver result: "+strResult,appDriver.DriverID.toString(),strType,lFinish-lStart,lScriptInstance,"-1","","","");
					//The dependency error might be because store id is not defined on the run control
					if (strType.toUpperCase().indexOf("__STOREID__") >= 0)
					{
						System.out.println("Undefined StoreID in update dependent driver: "+appDriver.DriverID.toString());
						System.out.println("Change update expression to return OK when store is not defined");
					}
				}
				// Counted under ASPECTDRIVER with the category
				// 'DriverID=..&DriverParams=..&ElapsedTime=..'. DriverParams is this wrapper's
				// field, which is still empty when the TAppDriversObject constructor reaches this
				// check.
				counterAddEvent("Update Dependent Driver", "DriverID="+appDriver.DriverID.toString()+"&DriverParams="+strDriverParams+"&ElapsedTime="+(lFinish-lStart));
				
				// The recorded states become the 'last' states compared at the top of the next
				// check for this dependency ID.
				TDriverDependency.recordDependencyState(appDriver.DriverID.toString(),strType,strCall,strSource,strResult,lFinish-lStart);
			}
			else
			{
				// When waiting showed that another thread's update already covered this state,
				// only a level-3 log entry is written, and the queue entry is still removed.
				MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 3, "Updated dependent driver updated by prior call: "+strDependencyID+" Params: "+strType);
			}
			
			//After update (or wait for update) remove from queue
			DependencyQueue.removeFromQueue(strQueuedID);
		}
	}
	/**
	 * Creates the ASPECTDRIVER counter on first use, passing 3600000L to counterCreate, then adds
	 * one event with the given name and category.
	 */
	static public void counterAddEvent(String strEvent,String strCategory)
	{
		if (CounterName==null)
		{
			CounterName="ASPECTDRIVER";
			TFormulaEvaluator.counterCreate(CounterName,3600000L);
		}
		TFormulaEvaluator.counterAddEvent(CounterName,strEvent,strCategory);
	}

	
	static public TDriverInterface openDriver(TApplication app, TAppDriversObject appDriver, int runMode, boolean AllowEdits)
	{
		// Overload with an empty parameter string, so no '#name' constants are set and no
		// VirtualIndex override happens.
		return openDriver(app,appDriver,runMode,AllowEdits,"");
	}
	
	/**
	 * Builds the concrete driver for a definition's FileType. It works on a copy of the definition
	 * in which StructureIndex and RemoteDriverID have their tokens parsed and FileName is
	 * evaluated as a formula, with the parameters available as 'Params' and '#name' constants. It
	 * returns null for a file type with no case, or when the driver constructor throws, which is
	 * logged. The parameters are then pushed into the new driver's own formula evaluator.
	 */
	static public TDriverInterface openDriver(TApplication app, TAppDriversObject appSrcDriver, int runMode, boolean AllowEdits,String strDriverParams)
	{
		TDriverInterface F=null;
		
		// All parsed values go into this copy. The source definition is changed only by the
		// type-27 mashup branch below.
		TAppDriversObject appDriver=new TAppDriversObject(appSrcDriver);

		//Parse the tokens of the structure index
		app.parse_tokens(appDriver.StructureIndex,appDriver.StructureIndex);

		//Parse out the driver id to handle cases where the driver id is defined by a formula
		appDriver.RemoteDriverID=app.parse_tokens(appDriver.RemoteDriverID);
		
		//extract the params and assign them to unique tokens; this is so token values can be 
		//created in the run control and retrieved when the driver is opened
		TFormulaEvaluator f=new TFormulaEvaluator(app);
		if (strDriverParams.length()>0)
		{
			// 'Params' holds the whole string, and each name=value also becomes '#name', with
			// extra '=' pieces joined back into the value. A VirtualIndex parameter replaces the
			// copy's VirtualIndexField, for example 'VirtualIndex=SortOrder'.
			f.setConstant("Params",strDriverParams);		//this is generic
			String strParams[]=charutil.getSubStringArray(strDriverParams,'|',false);
			if (strParams!=null)
			{
				for (int i=0;i<strParams.length;i++)
				{
					String strParam[]=charutil.getSubStringArray(strParams[i], '=', false);
					if (strParam!=null && strParam.length >= 2)
					{
						for (int ii=2;ii<strParam.length;ii++)
						{
							strParam[1]=strParam[1]+"="+strParam[ii];
						}
						
						//fields starting with # denote driver parameter fields
						f.setConstant("#"+strParam[0], strParam[1]);
						
						//See if this is a virtual index definition parameter
						if (strParam[0].equalsIgnoreCase("VirtualIndex"))
						{
							System.out.println("Set virtual index field = " + strParam[1]);
							appDriver.VirtualIndexField=strParam[1];
						}
					}
				}
			}
		}
		//Evaluate the filename formula and parse its tokens
		String strFN=TFormulaEvaluator.convertToString(f.getFormulaValue(appDriver.FileName, 0, 0));
		// The evaluated file name is token-parsed again with the main application rather than with
		// app, and it replaces the copy's FileName.
		appDriver.FileName.setLength(0);
		appDriver.FileName.append(MainWin.Application.parse_tokens(strFN));		
		// The raw parameter string reaches the driver constructor through DriverParams on the
		// copy.
		appDriver.DriverParams=strDriverParams;

		if (MainWin.Application.getTokenValueAsBool("DebugTAspectDriver"))
		{
			MainWin.appendToLog("TAspectDriver","openDriver",Thread.currentThread(),null,10,"Opening Driver: "+appSrcDriver.DriverID + " filename: "+appDriver.FileName + " Params: "+strDriverParams+" Original source name: "+appSrcDriver.FileName);
		}
			
		try 
		{

			// The switch tests the source definition's FileType. Codes with no case, for example
			// 0, 11, 14, 15, 19, 25 or any code above 39, leave F null.
			switch (appSrcDriver.FileType)
			{
				case 28:
					F=new THtmlDocumentDriver(app,appDriver, runMode,AllowEdits);
					break;
			case 1:
				F = new TBinaryFile(app,appDriver, runMode,AllowEdits);
				break;
			case 2:
				F = new TAspectFile(app,appDriver, runMode,AllowEdits);
				break;
			case 3:
				F = new TDbaseDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 4:
				F = new TAsciiCsvFile(app,appDriver, runMode,AllowEdits);
				break;
			case 5:
				F = new TFixedWidthFile(app,appDriver, runMode,AllowEdits);
				break;
			case 6:
				F = new TUnformattedText(app,appDriver, runMode,AllowEdits);
				break;
			case 7:
				F = new TTokenDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 8:
				F = new TDisplaysFile(app,appDriver, runMode,AllowEdits);
				break;
			case 9:
				F = new TLiveData(app,appDriver, runMode,AllowEdits);
				break;
			case 10:
				app.parse_tokens(appDriver.RemoteDriverID);
				F = new TSocketDriver(app,appDriver, runMode,AllowEdits);	
				break;
			case 12:
				F = new TSocketConnectionTest(app,appDriver, runMode,AllowEdits);	
				break;
			case 13:
				F = new TEditDialogsDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 16:
				F = new TSystemPropertiesDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 17:
				F = new TAsciiFileReader(app,appDriver, runMode,AllowEdits);
				break;
			case 18:
				F = new TParagonDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 20:
				F = new TPackageDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 21:
				F = new TEditStructuresDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 22:
				F = new TBinaryBuffer(app,appDriver, runMode,AllowEdits);
				break;
			case 23:
				F = new TConsolidatedHorzDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 24:
				F = new TConsolidatedVertDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 26:
				F = new TSerialPort(app,appDriver, runMode,AllowEdits);
				break;
			case 27:	
				// For the common mashup definition, both the source and the copy take the
				// evaluated file name as their DriverID and UnparsedID. The source is added to
				// AppDrivers when no driver with that name is registered yet, so later lookups by
				// that name find it.
				if (appSrcDriver.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup"))
				{
					appSrcDriver.DriverID.setLength(0);
					appSrcDriver.DriverID.append(appDriver.FileName);
					appSrcDriver.UnparsedID=appDriver.FileName.toString();
					
					appDriver.DriverID.setLength(0);
					appDriver.DriverID.append(appDriver.FileName);
					appDriver.UnparsedID=appDriver.FileName.toString();
					if (Aspect.MainWin.Application.AppDrivers.getAppDriversObject(appDriver.FileName)==null)
					{
						Aspect.MainWin.Application.AppDrivers.ResourceColl.add(appSrcDriver);
					}					
				}
				F = new TMashupDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 35:
				F = new TBinaryFileBuffer(app,appDriver, runMode,AllowEdits);
				break;
			case 36:
				F = new TAspectFileBuffer(app,appDriver, runMode,AllowEdits);
				break;
			case 29:
				// Types 29, 30 and 37 all open TOdbcDatabase, which is also given the file type.
				F = new TOdbcDatabase(app,appDriver, runMode,AllowEdits,appSrcDriver.FileType);
				break;
			case 30:
				F = new TOdbcDatabase(app,appDriver, runMode,AllowEdits,appSrcDriver.FileType);
				break;
			case 37:
				F = new TOdbcDatabase(app,appDriver, runMode,AllowEdits, appSrcDriver.FileType);
				break;
			case 38:
				F = new TExternalDataDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 32:
				F = new TPivotTableDriver(app,appDriver, runMode,AllowEdits);
				break;		
			case 31:
				F = new drivers.network.TNetworkMonitor(app,appDriver, runMode,AllowEdits);
				break;
			case 33:
				F = new TCacheDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 34:
				F = new TFilespecDriver(app,appDriver, runMode,AllowEdits);
				break;
			case 39:
				F = new TDimensionalDriver(app,appDriver, runMode,AllowEdits);
				break;
				
			}
		}
		catch(Exception e)
		{
			MainWin.appendToLog("TAspectDriver","openDriver",Thread.currentThread(),e,4,"Error opening driver.");
			e.printStackTrace();
		}
		//Pass the driver params on to the driver's own formula evaluator
		if (F != null)
		{
			// Unlike the first parameter loop, this one skips entries whose value contains '='
			// (more than two pieces), so 'Filter=a=b' sets no '#Filter' on the driver's own
			// evaluator.
			TFormulaEvaluator f1 = F.getFormulaEvaluator();
			if (f1 != null && strDriverParams.length()>0)
			{
				f1.setConstant("DriverParams",strDriverParams);
				String strParams[]=charutil.getSubStringArray(strDriverParams,'|',false);
				if (strParams!=null)
				{
					for (int i=0;i<strParams.length;i++)
					{
						String strParam[]=charutil.getSubStringArray(strParams[i], '=', false);
						if (strParam!=null && strParam.length==2)
						{
							//fields starting with # denote driver parameter fields
							f1.setConstant("#"+strParam[0], strParam[1]);
						}
					}
				}
			}
		}
		else
		{
			// Only printed; the caller receives null and has to handle it.
			System.out.println("TAspectDriver Driver is null for "+appSrcDriver.DriverID);
		}
		
		return F;
	}


	//Sets the driver and filter for the object
	public void setDriver(TDriverInterface F)
	{
		// Replaces the driver and the structure and builds a fresh filter without loading a
		// display. SubtotalsDriver is left as it was, and the previous filter is replaced without
		// being disposed.
		this.F = F;
		this.DriverStruct=this.F.getDriverStruct();
		AspectDriverFilter = new TAspectDriverFilter(this);

		//filtered drivers force the filter to be evaluated
		if (F.isFiltered())
			AspectDriverFilter.setForceFilterEvaluation(true);
		
	}

	public void enableSubtotals()
	{
		// Subtotals need a column list, so when none is loaded the display is first built from the
		// structure. The new TSubtotalsDriver is also handed to the filter, so the wrapper and the
		// filter use the same object.
		if ((this.AspectDriverFilter.ColumnList == null) || (this.AspectDriverFilter.ColumnList.size() == 0))
		{
			AspectDriverFilter.initializeDisplayFromStructure();
		}
		SubtotalsDriver = new TSubtotalsDriver(this);
		this.AspectDriverFilter.SubtotalsDriver = this.SubtotalsDriver;
	}


	public void setDisposeOnClose(boolean dispose)
	{
		DisposeOnClose=dispose;
	}
	public boolean getDisposeOnClose()
	{
		return DisposeOnClose;
	}
	
	public void dispose()
	{
		// The filter is disposed and range totals are cleared even when DisposeOnClose is false;
		// in that case only F is left open, for the wrapper that owns it.
		if (AspectDriverFilter != null)
			AspectDriverFilter.dispose();

		hashRangeTotals.clear();
		
		if (DisposeOnClose)
		{
			if (F != null)
			{
				try
				{
					//When aspect is closing delete records are not packed
					if (!MainWin.IsClosing)
					{
						// Deleted records are packed only when F was modified, the definition has
						// PackOnClose and the filter has a DeleteFilter, and never while the main
						// window is closing. Any exception marks the wrapper invalid and is
						// otherwise ignored.
						if (F.isModified())
						{
							if (AppDriverObj.PackOnClose && AspectDriverFilter.DeleteFilter!=null)
							{
								F.packRecords(AspectDriverFilter.DeleteFilter);
							}
						}
					}
					F.dispose();
				}
				catch (Exception e)
				{
					IsValid = false;
				}
			}
		}
	}

	public void exportDriverStruct(String strToken)
	{
		// 'console', in any case, prints the fields for debugging; any other value is used as the
		// output file name.
		if (strToken.equalsIgnoreCase("console"))
		{
			DriverStruct.outputFieldsForDebugging();
		}
		else
		{
			DriverStruct.write_to_file(strToken);
		}
	}

	public String getDriverID()
	{
		if (AppDriverObj != null)
			return AppDriverObj.DriverID.toString();
		else
			return null;
	}
	public String getDriverParams()
	{
		return F.getDriverParams();
	}
	
	public String getDriverParams(int row)
	{
		// A consolidated vertical driver can return per-row parameters; every other driver returns
		// its single parameter string for any row.
		if (F instanceof TConsolidatedVertDriver)
		{
			return ((TConsolidatedVertDriver)F).getDriverParams(row);
		}
		return F.getDriverParams();
	}
	
	public TFormulaEvaluator getFormulaEvaluator()
	{
		return F.getFormulaEvaluator();
	}
	public void setDriverParams(String strFilespecString)
	{
		F.setDriverParams(strFilespecString);
	}

	public TAspectDriverFilter getAspectDriverFilter(){
		return AspectDriverFilter;
	}
	
	public int updateSourceFile()
	{
		return F.updateSourceFile();
	}

	public boolean isModified()
	{
		return F.isModified();
	}
	public void setModified(boolean bModified)
	{
		F.setModified(bModified);
	}
	public Date getFileModified()
	{
		return this.F.getFileModified();

	}

	public boolean verifySaveChanges()
	{
		return this.F.verifySaveChanges();
	}

	public int executeTimerEvent(TScrollTable vft)
	{
		return this.F.executeTimerEvent(vft);
	}

	public boolean isValid(){
		return IsValid;
	}
	public boolean isWriteable()
	{
		// Requires F to be a TAbstractDriver; any other driver type throws ClassCastException.
		return ((TAbstractDriver)F).isWriteable();
	}
	
	public int getMaxRecords() {
		return F.getMaxRecords();
	}

	public void createUndoManager(){
		F.createUndoManager();
	}

	public void f_create()
	{
		// After the file is created the filtered list is rebuilt, so filtered positions match the
		// new file.
		F.f_create();
		AspectDriverFilter.initializeFilteredList();	
	}

	public void setScrollFilterTree(TScrollFilterTree ScrollFilterTree)
	{
		AspectDriverFilter.FilterTree= ScrollFilterTree;
	}

	public void setScrollSubtotalTree(TScrollSubtotalTree ScrollSubtotalTree)
	{
		AspectDriverFilter.SubtotalTree=ScrollSubtotalTree;
	}

	/**
	 * Finds the display text for a stored key in the field's lookup collection, built with the
	 * field's Formula as filter and the external hashtable. Returns '' when there is no
	 * collection, and otherwise whatever getValueOfKey returns, which callers treat as possibly
	 * null.
	 */
	public Object convertFieldValueToComboboxString(TDriverStructRecord fsr,Object val,int iRecordNum)
	{
		Object retval = null;
		TComboBoxColl cbc = getComboBoxColl(fsr.FullID,fsr.Formula,getFormulaEvaluator(),true,false,iRecordNum);

		if (cbc != null)
		{
			retval = cbc.getValueOfKey(val);
		}
		else
		{
			retval = new String("");
		}
		return retval;
	}

	/**
	 * Reverse lookup: finds the stored key for a displayed text and converts it to the field's
	 * type. Returns null when there is no collection or the text is unknown. strFullID must name
	 * an existing field, because its structure record is used without a null test.
	 */
	public Object convertComboboxStringToFieldValue(String strFullID,Object strCombo,int iRecordNum)
	{
		TDriverStructRecord fsr = DriverStruct.getField(strFullID);
		String strRetval = null;
		TComboBoxColl cbc = getComboBoxColl(strFullID,fsr.Formula,getFormulaEvaluator(),false,false,iRecordNum);

		if (cbc != null)
		{
			strRetval = cbc.getKeyOfValue(strCombo);
		}
		
		if (strRetval != null)
		{
			return objectutil.convertStringToFieldType(fsr.FieldType,strRetval,-1);
		}
		else
		{
			return null;
		}
	}
		
	public TDriverStruct getDriverStruct() 
	{
		return DriverStruct;	
	}
	
	public int getFieldCount(){		
		// The count comes from the filter, so it reflects the loaded display's columns rather than
		// the full structure.
		return AspectDriverFilter.getFieldCount();
	}
	
	public TAppTablesObject getAppTablesObject(){
		return AspectDriverFilter.ActiveAppTablesObj;
	}
	
	public String getDisplayName(){
		return AspectDriverFilter.DisplayName.toString();
	}
	
	public ArrayList getSupportedDriverCommands()
	{
		return F.getSupportedDriverCommands();
	}

	public boolean isDisplayOptionsFile(){
		
		// True only for the three display definition drivers, compared on the unparsed ID ignoring
		// case.
		if (
				AppDriverObj.UnparsedID.equalsIgnoreCase("Driver_Displays_Columns") || 
				AppDriverObj.UnparsedID.equalsIgnoreCase("Driver_Displays_Rows") || 
				AppDriverObj.UnparsedID.equalsIgnoreCase("Driver_Displays_Subtotals"))
				return true;
		
		return false;
	}


    
    
    /**
     * One row of the getField profile: a call count and total milliseconds per driver, method,
     * subtotal flag and field. toString gives the CSV line that writeGetFieldProfile writes, for
     * example 'SALES,getField,false,AMOUNT,12,30'.
     */
    public class TProfilegetFieldObj 
    {
        String DriverID = "";
        String FieldID = "";
        String Method = "";
        boolean IsSubtotal = false;
        int Count = 0;
        /**
         * An int total; the compound assignment in recordFieldProfile narrows each long elapsed
         * time into it.
         */
        int Duration = 0;
        
        TProfilegetFieldObj(String ADriverID, String AMethod, boolean ASubtotal, String AFieldID)
        {
            DriverID = ADriverID;
            FieldID = AFieldID;
            Method = AMethod;
            IsSubtotal = ASubtotal;            
        }
        
        public String toString()
        {
           return DriverID  + "," +
                  Method    + "," +
                  IsSubtotal + "," +              
                  FieldID    + "," +
                  Integer.toString(Count)  + "," + 
                  Integer.toString(Duration);
        }      
    }

    
    

    
    public int mouseClickedOnTableHeader(int AFieldIndex, boolean ATotal)
    {
        // Converts the displayed column index to the structure index before the driver sorts or
        // reacts, because the driver works with structure positions.
        AFieldIndex = AspectDriverFilter.getAbsoluteFieldIndex(AFieldIndex);

        return F.mouseClickedOnTableHeader(AFieldIndex, ATotal, DriverStruct);
    }

    public int getSortDirection(int AFieldIndex)
    {
        return AspectDriverFilter.getSortDirection(AFieldIndex);
    }


    public void addSortOption(int AFieldIndex, boolean AOperator)
    {
        AspectDriverFilter.addSortOption(AFieldIndex, AOperator);
    }

    public String getSortOptions()
    {
        return AspectDriverFilter.getSortOptions();
    }

    public void setSortOptions(String[] AFieldNames, boolean AOperator)
    {
        AspectDriverFilter.setSortOptions(AFieldNames, AOperator);
    }

    public void applySortAndFilter()
    {
        AspectDriverFilter.applySortAndFilter();
    }

    public void setDisplayColumns(String[] AFieldsToDisplay)
    {
        AspectDriverFilter.setDisplayColumns(AFieldsToDisplay);
    }


    public void loadDisplay(String ADisplayName)
    {
        AspectDriverFilter.loadDisplay(ADisplayName, true);
    }


    public void initializeFilteredList()
    {
        AspectDriverFilter.initializeFilteredList();
    }

    public synchronized boolean isDeleted(int AFilteredRecordNum)
    {
        // Maps the filtered position to its disk index first, so the deleted-state cache is always
        // keyed by absolute index.
        return isAbsoluteIndexDeleted(getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    public synchronized boolean isAbsoluteIndexDeleted(int AAbsoluteRecordNum)
    {
        // This local shadows the field and comes from F, so the DeleteMask tested is the one the
        // driver itself holds.
        TAppDriversObject AppDriverObj = F.getAppDriversObject();

        // Drivers other than TConsolidatedVertDriver that have an empty DeleteMask never have
        // deleted records, and nothing is cached for them.
        if ((!(F instanceof TConsolidatedVertDriver))
                && (AppDriverObj.DeleteMask.length()==0))
        {
            return false;
        }

        Integer IRecord = new Integer(AAbsoluteRecordNum);
        Boolean Result;

        // Cached results are dropped one record at a time by the put methods and
        // deleteRecordAbsolute, and all at once by clearBuffer.
        if (hashDeleted.containsKey(IRecord))
        {
            Result = (Boolean)hashDeleted.get(IRecord);
            return Result.booleanValue();
        }
        else
        {
            boolean bResult = F.isDeleted(AAbsoluteRecordNum, AppDriverObj.DeleteMask);
            Result = new Boolean(bResult);
            hashDeleted.put(IRecord, Result);
           return Result.booleanValue() ;
        }
    }

    public String getKeyValue(int AFilteredRecordNum)
    {
        return F.getKeyValue(this.getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    public String getKeyValue(String AHeaderKey, int AFilteredRecordNum)
    {
        return F.getKeyValue(AHeaderKey, this.getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    public String getKeyExpression()
    {
        return F.getKeyExpression();
    }


    public int getCheckSum(int AFilteredRecordNum)
    {
        return F.getCheckSum(this.getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    
    public int getCheckSum(int AFilteredRecordNum, String ACalcFields[])
    {
        return F.getCheckSum(this.getAbsoluteDiskIndex(AFilteredRecordNum), ACalcFields);
    }

    public void setActiveFilter(String AFilterID, boolean ARunQuery)
    {
        // Each refusal (no filter object, a null filter ID, or filtering turned off) is logged at
        // level 4 and leaves the current filter in place.
        if (AspectDriverFilter==null)
        {
        	MainWin.appendToLog("TAspectDriver", "setActiveFilter",Thread.currentThread(), null, 4, "AspectDriverFilter;is null in setActiveFilter for "+AppDriverObj.DriverID);
            return;
        }

        if (AFilterID==null)
        {
            MainWin.appendToLog("TAspectDriver", "setActiveFilter",Thread.currentThread(), null, 4, "AFilter;is null in setActiveFilter for "+AppDriverObj.DriverID);
            return;
        }

        if (!ApplyFilter)
        {
            MainWin.appendToLog("TAspectDriver", "setActiveFilter",Thread.currentThread(), null, 4, "ApplyFilter is false in setActiveFilter for "+AppDriverObj.DriverID);
            return;
        }

        AspectDriverFilter.setActiveFilter(AFilterID, ARunQuery);
    }

    public String getActiveFilter()
    {
        return AspectDriverFilter.getActiveFilter();
    }


    public synchronized boolean isInFilter(int AFilteredRecordNum, StringBuilder AFilterToApply)
    {
        // 'true', in any case, matches everything without touching the driver. Detail rows must
        // pass the definition's BaseFilter, when one is set, before the requested filter is
        // tested. Subtotal rows are tested by SubtotalsDriver, and negative indexes, like subtotal
        // rows without a subtotals driver, never match.
        if (AFilterToApply.toString().equalsIgnoreCase("true"))
        {
            return true;
        }

        int AAbsoluteRecordNum  = getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {
            if (AppDriverObj.BaseFilter.trim().length() == 0)
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else if (F.isInFilter(AAbsoluteRecordNum, AppDriverObj.BaseFilter))
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else
            {
                return false;
            }
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            return SubtotalsDriver.isInFilter(AAbsoluteRecordNum, AFilterToApply);
        }
        else
        {
            return false;
        }
    }
    
    public synchronized boolean isInFilter(int AFilteredRecordNum, String AFilterToApply)
    {
    	return isInFilter(AFilteredRecordNum, new StringBuilder(AFilterToApply));
    }
    

    public synchronized boolean isInFilterAbsolute(int AAbsoluteRecordNum, StringBuilder AFilterToApply)
    {
        // Same rules as isInFilter, but the index is already absolute and 'true' gets no shortcut,
        // so the driver evaluates it.
        int ARawRecordCount = F.getRecordCount();
       
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {
            if (AppDriverObj.BaseFilter.trim().length() == 0)
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else if (F.isInFilter(AAbsoluteRecordNum, AppDriverObj.BaseFilter))
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else
            {
                return false;
            }
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            return SubtotalsDriver.isInFilter(AAbsoluteRecordNum, AFilterToApply);
        }
        else
        {
            return false;
        }       
    }

    public synchronized int getMatchingRecordAbsolute(String AFilterToApply, int AOffset)
    {   
        // The search is done entirely by F and returns an absolute index; no BaseFilter or
        // deletion test is applied here.
        return F.getMatchingRecord(AFilterToApply, AOffset);
    }

    public int getMatchingRecord(String AFilterToApply)
    {
        return getMatchingRecord(AFilterToApply, 0);
    }

    public int getMatchingRecord(String AFilterToApply, int AOffset)
    {
        StringBuilder filterAppender = new StringBuilder(AFilterToApply);
        // A linear scan over filtered positions starting at AOffset (a negative offset counts as
        // 0) that skips deleted records and returns the first match, or -1. getRecordCount() is
        // read again on every step.
        int i=((AOffset > 0) ? AOffset : 0 );
        while(i < this.getRecordCount())
        {
            if (!isDeleted(i) && this.isInFilter(i, filterAppender))
            {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int addToFilterList(int AFilteredRecordNum1, int AFilteredRecordNum2)
    {
        return AspectDriverFilter.addToFilterList(AFilteredRecordNum1, AFilteredRecordNum2);
    }

    public int addToFilterList(int AAbsoluteRecordNum)
    {
        return AspectDriverFilter.addToFilterList(AAbsoluteRecordNum);
    }

    public int removeFromFilterList(int AFilteredRecordNum)
    {
        return AspectDriverFilter.removeFromFilterList(AFilteredRecordNum);
    }



    public int getFilteredIndex(int AAbsoluteRecordNum)
    {
        return AspectDriverFilter.getFilteredIndex(AAbsoluteRecordNum);
    }

    public int getAbsoluteDiskIndex(int AFilterRecordNum)
    {
        return AspectDriverFilter.getAbsoluteDiskIndex(AFilterRecordNum);
    }

    public int getAbsoluteFieldIndex(int AFilterFieldIndex)
    {
        return AspectDriverFilter.getAbsoluteFieldIndex(AFilterFieldIndex);
    }


    public boolean isFilterTreeNode(String AFilterID)
    {
        return DriverStruct.isFilterTreeNode(AFilterID);
    }

    public synchronized TDriverStructRecord getDriverStructRecord(int AFieldIndex)
    {
        // The displayed column index is mapped to the structure index before the structure record
        // is looked up.
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return DriverStruct.getDriverStructRecord(AFieldIndex);
    }

    public synchronized TDriverStructRecord getDriverStructRecord(String AFieldID)
    {
        // Checks this wrapper's cache first, then DriverStruct.getField. On a miss it prints a
        // stack trace, logs the ID, lists every field's ID and FullID, and returns null. Keys are
        // stored as given, so 'amount' and 'AMOUNT' are cached as separate entries.
        TDriverStructRecord Result = (TDriverStructRecord) HashDriverStruct.get(AFieldID);

        if (Result != null)
        {
            return Result;
        }
        else
        {
            Result = DriverStruct.getField(AFieldID);
            if (Result==null)
            {
                (new Throwable()).printStackTrace();
                MainWin.appendToLog("TAspectDriver", "getDriverStructRecord",Thread.currentThread(), null, 3, "Cannot locate field with ID=" + AFieldID + " in driver " + AppDriverObj.DriverID);
                System.out.println("Available fields are:");
                       for(int i=0;i<DriverStruct.FieldColl.size();i++)                    
                       {
                           TDriverStructRecord R = (TDriverStructRecord) DriverStruct.FieldColl.get(i);                                       
                           System.out.println("Field " + i + ": [" + R.ID + "]\t[" + R.FullID + "]");
                       }
                
            }
            else
                HashDriverStruct.put(AFieldID, Result);
            return Result;
        }
    }

    public synchronized TDriverStructRecord getDriverStructRecordFromDescription(String AFieldDescr)
    {
         return DriverStruct.getFieldFromDescription(AFieldDescr);
    }


    public String getFieldID(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return DriverStruct.getFieldID(AFieldIndex);
    }



    public String getFieldDescription(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        // The structure's description is passed to F along with the index, and F's answer is what
        // is returned.
        return F.getFieldDescription(AFieldIndex, DriverStruct.getFieldDescription(AFieldIndex));
    }

    public String getFieldNotes(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return F.getFieldTooltip(AFieldIndex, DriverStruct.getFieldTooltip(AFieldIndex));
    }



    public int getRecordCount()
    {
        // The filter's count, which can include subtotal rows and excludes filtered-out records,
        // so it can differ from getAbsoluteRecordCount in either direction.
        return AspectDriverFilter.getRecordCount();
    }
    
    public synchronized int getAbsoluteRecordCount()
    {
        return F.getRecordCount();
    }

    public void clearBuffer()
    {
        // The local caches are cleared together with the driver buffer, so deleted flags and range
        // totals are recomputed from fresh data.
        F.clearBuffer();
        hashDeleted.clear();
        hashRangeTotals.clear();
    }

    public void clearWriteBuffer()
    {
        F.clearWriteBuffer();
    }


    public Integer getMinValue(TDriverStructRecord AFieldStructRecord, int ARecordIndex)
    {
        // The filtered position is mapped to a disk index before the driver computes the value.
        return F.getMinValue(AFieldStructRecord, AspectDriverFilter.getAbsoluteDiskIndex(ARecordIndex));
    }

    public Integer getMaxValue(TDriverStructRecord AFieldStructRecord, int ARecordIndex)
    {
        return F.getMaxValue(AFieldStructRecord, AspectDriverFilter.getAbsoluteDiskIndex(ARecordIndex));
    }

    public ArrayList makeCollectionOfValues(TDriverStructRecord AFieldStructRecord)
    {
        // Returns the distinct non-empty string forms of a field over all absolute records,
        // sorted. Records are skipped as deleted only when the filter has a DeleteFilter. For
        // example, values B, A, B, C give [A, B, C].
        ArrayList NewArrayList = new ArrayList();
        int ACount = F.getRecordCount();
        Object AElement;

        for (int z = 0; z < ACount; z++)
        {
            if (AspectDriverFilter.DeleteFilter != null && this.isAbsoluteIndexDeleted(z))
            {
                //Do nothing
            }
            else
            {
                AElement = getFieldAbsolute(AFieldStructRecord, z);
               
                String AElementStr = objectutil.convertFieldTypeToString(AFieldStructRecord.FieldType, AElement);
                if (AElementStr.length() > 0)
                {
                    int NdxValue = Collections.binarySearch(NewArrayList, AElementStr);

                    if (NdxValue < 0)
                    {
                        // binarySearch returns -(insertion point)-1 for a missing value, so
                        // abs(idx+1) is the insertion point; an idx of -3 inserts at position 2
                        // and keeps the list sorted.
                        NewArrayList.add(Math.abs(NdxValue + 1), AElementStr);
                    }
                }
            }
        }
        return NewArrayList;
    }

    public boolean isSubtotalKeyDefined(TDriverStructRecord AFieldStructRecord, int AFilteredRecordNum)
    {

        // Indexes below the raw count are detail rows and always count as defined. The index is
        // compared as given, without mapping through the filter.
        if (AFilteredRecordNum < F.getRecordCount())
        {

            return true;
        }
        else if (SubtotalsDriver == null)
        {
            return true;
        }
        else
        {
            return SubtotalsDriver.isSubtotalKeyDefined(AFieldStructRecord, (AFilteredRecordNum-F.getRecordCount() ) );
        }
    }


    public boolean isDetail(int AFilteredRecordNum)
    {
        // Compares the position as given with the raw count, without filter mapping.
        if (AFilteredRecordNum < F.getRecordCount())
        {

            return true;
        }
        else
        {
		return false;
        }
    }

    public boolean isSubtotal(int AFilteredRecordNum)
    {
        int ARawRecordCount = F.getRecordCount();
        
        // Maps through the filter first; an absolute index at or beyond the raw count is a
        // subtotal row.
        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        if (AAbsoluteRecordNum < ARawRecordCount)
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    public int getSubtotalLevel(int AFilteredRecordNum)
    {
        // -1 means a detail row, or no subtotals at all. Otherwise the subtotals driver gives the
        // level of row (absolute index - raw count); for example absolute 105 with 100 detail
        // records asks for subtotal row 5.
        if (SubtotalsDriver==null)
        {
            return -1;
        }
        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum < ARawRecordCount)
        {
            return -1;
        }
        else
        {
            return SubtotalsDriver.getSubtotalLevel(AAbsoluteRecordNum - ARawRecordCount);
        }
    }

     public int getSubtotalLevelAbsolute(int AAbsoluteRecordNum)
    {
        // Same as getSubtotalLevel but without filter mapping.
        if (SubtotalsDriver==null)
        {
            return -1;
        }
        
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum < ARawRecordCount)
        {
            return -1;
        }
        else
        {
            return SubtotalsDriver.getSubtotalLevel(AAbsoluteRecordNum - ARawRecordCount);
        }
    }

     public boolean isGrandTotalAbsolute(int AAbsoluteRecordNum)
     {
         // False without subtotals and for detail rows; otherwise the subtotals driver decides for
         // row (index - raw count).
         if (SubtotalsDriver==null)
         {
             return false;
         }

         int ARawRecordCount = F.getRecordCount();
         if (AAbsoluteRecordNum < ARawRecordCount)
         {
             return false;
         }
         else
         {
             return SubtotalsDriver.isGrandTotal(AAbsoluteRecordNum - ARawRecordCount);
         }
     }
     
    public boolean isFieldDefined(String AFieldID)
    {
        return F.isFieldDefined(AFieldID);
    }

    public synchronized Object getField(String AFieldID, int AFilteredRecordNum)
    {
        // An unknown field ID returns null without logging.
        TDriverStructRecord AFieldStructRecord = DriverStruct.getField(AFieldID);

        if (AFieldStructRecord==null)
        {
            return null;
        }

        return getField(AFieldStructRecord, AFilteredRecordNum);
    }

    public static void clearFieldProfileHashtable()
    {
       TAspectDriver.hashProfileGetField.clear();
    }
    
    
    public static void writeGetFieldProfile() 
    {
    	
    	// Writes one CSV line per profiled signature to getFieldProfile.$$$ in the application's
    	// temporary files folder, replacing any previous file. Lines come out in the Hashtable's
    	// enumeration order. Errors are printed and otherwise ignored.
    	String FileName = TMainWin.Application.getTemporaryFiles() + "getFieldProfile.$$$";
        StringBuilder buffer = new StringBuilder();
      
                      
        Enumeration keyenum =  hashProfileGetField.keys();    
        
        while (keyenum.hasMoreElements())
        {
            String key = (String)keyenum.nextElement();
            TProfilegetFieldObj Obj = (TProfilegetFieldObj)hashProfileGetField.get(key);
            buffer.append(Obj.toString() + "\r\n");
        }                            
        
        
        byte byteArray[] = new byte[buffer.length()];
        
        for(int i=0;i<buffer.length();i++)
        {
            // Each char is cast to a byte, so only its low 8 bits are written; characters above
            // 255 change value.
            byteArray[i] = (byte)buffer.charAt(i);
        }
        
        try
        {            
            TFile F=new TFile(FileName);
            F.validatePathToFile(true);
                    
            if (F.exists() )
            {
                    F.delete();
            }
            
            // 'rwd' mode writes file content through to the storage device as each write is made.
            RandomAccessFile randFile = new RandomAccessFile(FileName, "rwd");
            randFile.write(byteArray);
            randFile.close();
        }
        catch(Exception error)
        {
            System.out.println("TAspectDriver.writeGetFieldProfile: " + error);
        }
    }
    
    
    
    public synchronized void recordFieldProfile(String FieldID, String MethodName, boolean IsSubTotal, long Duration)
    {
               // Adds one call and its elapsed milliseconds to the shared entry for this driver,
               // method, subtotal flag and field, creating the entry on first use. It returns
               // early when profiling is off or F has no definition.
               if (!bProfileGetField)
               {
                   return;                                      
               }

               if (this.F.getAppDriversObject()==null)
               {
                  return;                                     
               }
               
               // The signature upper-cases the driver and field, for example
               // 'SALES|getField|false|AMOUNT', so entries differing only in case merge.
               String Signature = F.getAppDriversObject().DriverID.toString().toUpperCase() + "|" +
                                  MethodName +  "|" +
                                  IsSubTotal + "|" +
                                  FieldID.toUpperCase()  ;

               TProfilegetFieldObj Obj=null;
               
               if (hashProfileGetField.containsKey(Signature))
               {
                 Obj =  (TProfilegetFieldObj) hashProfileGetField.get(Signature);
               }
               else
               {
                  Obj = new TProfilegetFieldObj(this.F.getAppDriversObject().DriverID.toString(), MethodName, IsSubTotal, FieldID);
                  hashProfileGetField.put(Signature, Obj);                
               }
               
               Obj.Count++;
               Obj.Duration += Duration;                     
               return;    
    }
    
    public synchronized Object getField(TDriverStructRecord DriverStructRecord, int AFilteredRecordNum)
    {
        // Main value read by filtered position. Detail rows come from F, through getExternalData
        // for external-data fields. Subtotal rows come from SubtotalsDriver at the absolute index
        // minus the raw count, and anything else stays null. String results are then recased when
        // FormatPattern is lowercase, uppercase, titlecase or sentencecase; other patterns are not
        // applied here. Each call is timed into the profile table.
        Object Result = null;
        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();

        long startTime=0;
        
        if (bProfileGetField)
        {        
            Date StartDate = new Date();
            startTime = StartDate.getTime();
        }
        
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {            
            if (DriverStructRecord.External_Data_Is_External)
            {
                Result = F.getExternalData(DriverStructRecord, AAbsoluteRecordNum);
            }
            else
            {
                Result = F.getField(DriverStructRecord, AAbsoluteRecordNum);
            }
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            Result = SubtotalsDriver.getField(DriverStructRecord, AAbsoluteRecordNum - ARawRecordCount);

            if (!DriverStructRecord.CalcSubtotal)
            {
                if (Result instanceof String)
                {                
                }
            }
        }

        if ((Result instanceof String) && (DriverStructRecord.FormatPattern.length() > 0))
        {
            if (DriverStructRecord.FormatPattern.equalsIgnoreCase("lowercase"))
            {
                Result = ((String)Result).toLowerCase();                
            }
            else if (DriverStructRecord.FormatPattern.equalsIgnoreCase("uppercase"))
            {
                Result = ((String)Result).toUpperCase();
            }
            else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("titlecase") )
            {
                Result = charutil.toTitleCase((String)Result);                                
            }
            else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("sentencecase"))
            {
                Result = charutil.toSentenceCase((String)Result);
            }
        }

        if (bProfileGetField)
        {
            Date StartDate = new Date();
            long endTime = StartDate.getTime();
            long Duration = endTime-startTime;
            recordFieldProfile(DriverStructRecord.FullID, "getField", false,Duration);
        }

        return Result;
    }


    public synchronized Object getField(int AFilteredRecordNum, int AFilterFieldIndex)
    {

        Object Result = null;

        // Table-cell read by filtered record and displayed column. Detail rows use
        // F.getFieldForTable, and a null result returns the field type's error value at once,
        // skipping lookup and casing. Subtotal strings of fields without CalcSubtotal are
        // formatted by SubtotalsDriver.formatDisplayString.
        int AFieldIndex = AspectDriverFilter.getAbsoluteFieldIndex(AFilterFieldIndex);


        // An out-of-range field index is only printed; the FieldColl.get that follows then throws
        // IndexOutOfBoundsException.
        if (AFieldIndex < 0 || AFieldIndex >= DriverStruct.FieldColl.size())
        {
            System.out.println("FieldIndex=" + AFieldIndex + " ARecordIndex=" + AFilteredRecordNum + " AFieldIndex=" + AFilterFieldIndex + " Driverstruct size=" + DriverStruct.FieldColl.size());

        }

        TDriverStructRecord DriverStructRecord = (TDriverStructRecord) DriverStruct.FieldColl.get(AFieldIndex);



        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {
            Result = F.getFieldForTable(DriverStructRecord, AAbsoluteRecordNum);

            if (Result==null)
            {
                Result = objectutil.getErrorValue(DriverStructRecord.FieldType);
                return Result;
            }
            
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            Result = SubtotalsDriver.getField(DriverStructRecord, AAbsoluteRecordNum - ARawRecordCount);
            if (!DriverStructRecord.CalcSubtotal)
            {
                if (Result instanceof String)
                {
                    Result = SubtotalsDriver.formatDisplayString(AAbsoluteRecordNum - ARawRecordCount, (String) Result);
                }
            }
        }
            
        // Lookup fields are turned into their display text. When the lookup yields null, the raw
        // value's string is used, or '' when the raw value is null too.
        if (DriverStructRecord.IsLookup)
        {
          if (getFormulaEvaluator()!=null)
          {
            // The evaluator is pointed at the absolute record before the lookup list is resolved.
            getFormulaEvaluator().setAltRecordNumber(AAbsoluteRecordNum);
          }

          Object ResultStr = Result;
          Result = this.convertFieldValueToComboboxString(DriverStructRecord, Result, AFilteredRecordNum);

          if (Result == null)
          {
              if (ResultStr == null)
              {
                  Result = new String("");
              }
              else
              {
                  Result = ResultStr.toString();
              }
          }
        }

        if ((Result instanceof String) && (DriverStructRecord.FormatPattern.length() > 0))
        {
		if (DriverStructRecord.FormatPattern.equalsIgnoreCase("lowercase"))
		{
		    Result = ((String)Result).toLowerCase();                
                }
                else if (DriverStructRecord.FormatPattern.equalsIgnoreCase("uppercase"))
                {
                    Result = ((String)Result).toUpperCase();
                }
		else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("titlecase") )
		{
		    Result = charutil.toTitleCase((String)Result);                                
                }
		else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("sentencecase"))
                {
                    Result = charutil.toSentenceCase((String)Result);
                }           
         }        

        return Result;
    }
    
    public synchronized Object getFieldAbsoluteWithLookup(TDriverStructRecord DriverStructRecord, int AAbsoluteRecordIndex)
    {
        // Returns getFieldAbsolute's value directly; no lookup translation is applied here.
        return getFieldAbsolute(DriverStructRecord, AAbsoluteRecordIndex);
    }
    
    

    public synchronized Object getFieldForHtml(TDriverStructRecord DriverStructRecord, int AFilteredRecordNum)
    {
        // Same as the three-argument form with htmlOff false, so any Html formula is evaluated.
        return getFieldForHtml(DriverStructRecord, AFilteredRecordNum, false);
    }

// Purpose: Provides access to driver metadata and data through one consistent API



	// Maps the record position through the filter and evaluates the field's html formatting
	public synchronized Object getFieldForHtml(TDriverStructRecord DSRec, int RecordPosition, boolean htmlOff) {
			// A field with an Html formula, when htmlOff is false, is rendered by evaluating that
			// formula; otherwise the stored value is read. The formula is evaluated by the
			// evaluator that owns the row: consolidated vertical, consolidated horizontal and
			// dimensional drivers first map the row to an embedded driver and record.
			Object Value = null;
			int Record = AspectDriverFilter.getAbsoluteDiskIndex(RecordPosition);
			int ExternalRecordCount = this.F.getRecordCount();
			boolean bHtml = DSRec.Html.length() > 0;
			long tStart = (bProfileGetField?(new Date()).getTime():0);

			bHtml = bHtml && !htmlOff;

		 	if (Record >= 0 && Record < ExternalRecordCount) { // Table data
		 		if (bHtml) {
					Date tHtmlStart = new Date();

					// Vertical consolidation: the embedded driver's evaluator and record for this
					// row are used, with the filtered position as the row argument.
					if (F instanceof TConsolidatedVertDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedVertDriver) this.F).getFormulaEvaluator(Record);
						int EmbeddedRecord = ((TConsolidatedVertDriver) this.F).geTEmbeddedDriverRecord(Record);
						Value = FEvaluator.getFormulaValue(DSRec.Html,EmbeddedRecord,RecordPosition);
					} else if (F instanceof TConsolidatedHorzDriver) {
						// Horizontal consolidation resolves the embedded driver per field. Without
						// an evaluator the outer evaluator is used, and a negative embedded record
						// is printed and leaves Value null.
						TFormulaEvaluator FEvaluator = ((TConsolidatedHorzDriver) this.F).getFormulaEvaluator(DSRec,Record);

						if (FEvaluator != null) {
							int EmbeddedRecord = ((TConsolidatedHorzDriver) this.F).getEmbeddedDriverRecord(DSRec, Record);

							if (EmbeddedRecord >= 0) {
								Value = FEvaluator.getFormulaValue(DSRec.Html,EmbeddedRecord,RecordPosition);
							} else {
								System.out.println("getEmbeddedDriverRecord from "+this.F.getAppDriversObject().DriverID.toString()+" for ID="+DSRec.FullID+" r="+Record+" returns "+EmbeddedRecord);
							}
						} else {
							Value = F.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record,RecordPosition);
						}
					} else if (F instanceof TDimensionalDriver) {
                        // Dimensional driver: no embedded fields uses the outer evaluator, one
                        // uses the embedded driver's evaluator at that index, and more than one
                        // asks the driver for a consolidated value.
                        int[] aEmbed = ((TDimensionalDriver) this.F).getEmbeddedFieldIndex(DSRec, Record);

                        if (aEmbed.length == 0) {
                            Value = F.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record,RecordPosition);
                        } else if (aEmbed.length == 1) {
                            Value = ((TDimensionalDriver) this.F).dEmbed.getFormulaEvaluator().getFormulaValue(DSRec.Html,aEmbed[0],RecordPosition);
                        } else {
                            Value = ((TDimensionalDriver) this.F).getConsolidatedValue(DSRec,Record,aEmbed);
                        }
					} else {
				 		Value = F.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record,RecordPosition);
					}

					// Per-field counters of Html evaluations and their total milliseconds, kept on
					// the structure record itself.
					DSRec.cFormatHtml ++;
					DSRec.cFormatHtmlMs += (new Date()).getTime() - tHtmlStart.getTime();
			 	} else {
				 	if (DSRec.External_Data_Is_External) {
					 	Value = F.getExternalData(DSRec, Record);
				 	} else {
				 		Value = F.getField(DSRec, Record);
				 	}
			 	}
		 	} else { // Record is beyond the end of the external database; check to see if it is a subtotal
				// Subtotal rows evaluate the Html formula in the subtotals evaluator only when the
				// stored subtotal value is not null; otherwise Value stays null.
				if (SubtotalsDriver != null) {
		 			if (Record >= ExternalRecordCount) {
		 				Value = SubtotalsDriver.getField(DSRec, Record - ExternalRecordCount);

		 				if (Value != null) {

		 					if (bHtml) {
								Value = SubtotalsDriver.getFormulaEvaluator().getFormulaValue(DSRec.Html,Record - ExternalRecordCount,Record - ExternalRecordCount);
							}
						}
					}
				}
			}

			// Lookup translation applies only when no Html formula was used, so Html output is
			// never replaced by lookup text.
			if (DSRec.IsLookup && !bHtml) {
                if (this.getFormulaEvaluator() != null)
                    this.getFormulaEvaluator().setAltRecordNumber(Record);

				Object oTemp = Value;
				Value = convertFieldValueToComboboxString(DSRec, Value, RecordPosition);
				if (Value == null) {
					if (oTemp == null) {
						Value = new String("");
					} else {
						Value = oTemp.toString();
					}
				}
			}

			String fp;

				// A transposed driver gives a pattern per record; every other driver uses the
				// field's FormatPattern.
				if (F instanceof TTransposeDriver) {
					fp = ((TTransposeDriver) F).getPattern(Record);
				} else {
				 	fp = DSRec.FormatPattern;
				}

			if (fp.length() > 0) {

				// With a pattern, a zero number is blanked when SuppressZeros is set; otherwise
				// applyPattern formats the value into text.
				if (objectutil.isNumberField(DSRec.FieldType) && objectutil.isZero(Value) && DSRec.SuppressZeros) {
					Value = "";
				} else {
					Value = objectutil.applyPattern(Value, fp);
				}
		 	}

			if (bProfileGetField) {
				// Recorded as a subtotal read when the absolute record lies beyond the detail
				// rows.
				recordFieldProfile(DSRec.FullID,"getFieldForHtml",Record >= ExternalRecordCount,(new Date()).getTime() - tStart);
			}

			return Value;
	}

	// Evaluates the section start html of a field for the given record position
	public synchronized Object getHtmlForSection(TDriverStructRecord DSRec, int RecordPosition, boolean bHtmlSectionStart) {
			// Like getFieldForHtml, but the formula is the field's HtmlSectionStart and is used
			// only when bHtmlSectionStart is set and it is not empty. Dimensional drivers are not
			// special-cased, external data is not consulted, and subtotal formulas get -1 as their
			// row argument. A non-empty FormatPattern is always applied, with no zero suppression.
			Object Value = null;
			int Record = AspectDriverFilter.getAbsoluteDiskIndex(RecordPosition);
			int ExternalRecordCount = this.F.getRecordCount();
			boolean bHtml = false;
			String htmlSection = "";
			
			if (bHtmlSectionStart && DSRec.HtmlSectionStart.length() > 0) {
				bHtml = true;
				htmlSection = DSRec.HtmlSectionStart;
			}
	
		 	if (Record >= 0 && Record < ExternalRecordCount) { // native field data
		 		if (bHtml) {
					if (F instanceof TConsolidatedVertDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedVertDriver) this.F).getFormulaEvaluator(Record);
						int EmbeddedRecord = ((TConsolidatedVertDriver) this.F).geTEmbeddedDriverRecord(Record);
						Value = FEvaluator.getFormulaValue(htmlSection,EmbeddedRecord,RecordPosition);
					} else if (F instanceof TConsolidatedHorzDriver) {
						TFormulaEvaluator FEvaluator = ((TConsolidatedHorzDriver) this.F).getFormulaEvaluator(DSRec,Record);
	
						if (FEvaluator != null) {
							int EmbeddedRecord = ((TConsolidatedHorzDriver) this.F).getEmbeddedDriverRecord(DSRec, Record);
	
							if (EmbeddedRecord >= 0) {
								Value = FEvaluator.getFormulaValue(htmlSection,EmbeddedRecord,RecordPosition);
							} else {
								System.out.println("getEmbeddedDriverRecord from "+this.F.getAppDriversObject().DriverID.toString()+" for ID="+DSRec.FullID+" r="+Record+" returns "+EmbeddedRecord);
							}
						} else {
							Value = F.getFormulaEvaluator().getFormulaValue(htmlSection,Record,RecordPosition);
						}
					} else {
				 		Value = F.getFormulaEvaluator().getFormulaValue(htmlSection,Record,RecordPosition);
					}
	
			 	} else {
			 		Value = F.getField(DSRec, Record);
			 	}
		 	} else { // Record is beyond the end of the external database; check to see if it is a subtotal
				if (SubtotalsDriver != null) {
		 			if (Record >= ExternalRecordCount) {

						if (bHtml) {
							Value = SubtotalsDriver.getFormulaEvaluator().getFormulaValue(htmlSection,Record - ExternalRecordCount,-1);
						} else {
		 					Value = SubtotalsDriver.getField(DSRec, Record - ExternalRecordCount);
						}
					}
				}
			}
	
			if (DSRec.IsLookup && !bHtml) {
                if (this.getFormulaEvaluator() != null)
                    this.getFormulaEvaluator().setAltRecordNumber(Record);

				Object oTemp = Value;
				Value = convertFieldValueToComboboxString(DSRec, Value, RecordPosition);
				if (Value == null) {
					if (oTemp == null) {
						Value = new String("");
					} else {
						Value = oTemp.toString();
					}
				}
			}
	
			if (DSRec.FormatPattern.length() > 0) {
				Value = objectutil.applyPattern(Value, DSRec.FormatPattern);
		 	}
	
			return Value;
	}

	/**
	 * Absolute-index variant: there is no filter mapping, only vertical consolidation gets its own
	 * evaluator, and external-data fields are read with getField instead of getExternalData. The
	 * absolute index also serves as the row position for the formula and the lookup.
	 */
	public synchronized Object getFieldForHtmlAbsolute(TDriverStructRecord DSRec, int Record) {
		Object Value = null;
		int RecordPosition = Record;
		int ExternalRecordCount = this.F.getRecordCount();
		boolean bHtml = DSRec.Html.length() > 0;
		long tStart = (bProfileGetField?(new Date()).getTime():0);

	 	if (Record >= 0 && Record < ExternalRecordCount) {
	 		if (bHtml) {
		 		TFormulaEvaluator FEvaluator = F.getFormulaEvaluator();

				if (F instanceof TConsolidatedVertDriver) {
					 FEvaluator = ((TConsolidatedVertDriver) F).getFormulaEvaluator(Record);
				}

				Value = FEvaluator.getFormulaValue(DSRec.Html,Record, RecordPosition);
		 	} else {
			 	Value = F.getField(DSRec, Record);
		 	}
		} else { // if it is beyond the outer limit, check to see if it is a subtotal
			if (SubtotalsDriver != null) {
		 		if (Record >= ExternalRecordCount) {
					Value = SubtotalsDriver.getField(DSRec, Record - ExternalRecordCount);
	
					// Subtotal strings are left as returned here; unlike the table-cell read, they
					// are not formatted by the subtotals driver.
					if (!DSRec.CalcSubtotal && Value instanceof String) {
					}
				}
			}
		}

		if (DSRec.IsLookup && !bHtml) {
            if (this.getFormulaEvaluator() != null)
                this.getFormulaEvaluator().setAltRecordNumber(Record);

			Object oTemp = Value;
			Value = convertFieldValueToComboboxString(DSRec, Value, RecordPosition);
			if (Value == null) {
				if (oTemp == null) {
					Value = new String("");
				} else {
					Value = oTemp.toString();
				}
			}
		}
 		
 		if (DSRec.FormatPattern.length() > 0) {
			Value = objectutil.applyPattern(Value, DSRec.FormatPattern);
	 	}
	
		if (bProfileGetField) {
			recordFieldProfile(DSRec.FullID,"getFieldForHtmlAbsolute",Record >= ExternalRecordCount,(new Date()).getTime() - tStart);
		}

	 	return Value;
	}

	public synchronized Object getFieldAbsolute(String SID, int Record) {
        TDriverStructRecord DSRec;

		// An unknown field ID returns null.
		DSRec = DriverStruct.getField(SID);
		if (DSRec == null) {
			return null;
		} else {
			return getFieldAbsolute(DSRec, Record);
		}
	}

	public synchronized Object getFieldAbsolute(TDriverStructRecord DSRec, int Record) {
		Object Value = null;

		// Absolute read: indexes below the raw count come from F, others from SubtotalsDriver at
		// index minus raw count, or stay null without one. Negative indexes pass the first test
		// and go to F unchanged. Strings are recased by FormatPattern as in getField.
		if (DSRec == null) {
			return Value;
		}

		long tStart = (bProfileGetField?(new Date()).getTime():0);

		if (Record < F.getRecordCount()) {
	 		if (DSRec.External_Data_Is_External) {
			 	Value = F.getExternalData(DSRec, Record);
		 	} else {
		 		Value = F.getField(DSRec, Record);
		 	}
		} else { // if it is beyond the outer limit, check to see if it is a subtotal
			if (SubtotalsDriver != null) {
				Value = SubtotalsDriver.getField(DSRec, Record - F.getRecordCount());
			}
		}

		if (Value instanceof String) {
	 		if (DSRec.FormatPattern.length() > 0) {
	 			if (DSRec.FormatPattern.equalsIgnoreCase("lowercase")) {
	 				Value = (((String) Value)).toLowerCase();
					} else if (DSRec.FormatPattern.equalsIgnoreCase("uppercase")) {
                        Value = (((String) Value)).toUpperCase();
					} else if (DSRec.FormatPattern.equalsIgnoreCase("titlecase")) {
                        Value = charutil.toTitleCase((String) Value);
					} else if (DSRec.FormatPattern.equalsIgnoreCase("sentencecase")) {
                        Value = charutil.toSentenceCase((String) Value);
	            	}
	            }
	        }

		if (bProfileGetField) {
			recordFieldProfile(DSRec.FullID,"getFieldAbsolute",Record < F.getRecordCount(),(new Date()).getTime() - tStart);
		}

		return Value;
	}

	public synchronized int putField(String SID, int Record, Object Value) {
		TDriverStructRecord DSRec;

		DSRec = (TDriverStructRecord) DriverStruct.getField(SID);
		// An unknown ID is logged at level 4 and returns -1 without writing.
		if (DSRec != null) {
			return putField(DSRec, Record, Value);
		}

		MainWin.appendToLog("TAspectDriver","putField",Thread.currentThread(),null,4,"Attempt to write to an invalid field: "+SID);

		return -1;
	}

    public synchronized int putField(TDriverStructRecord DSRec, int Record, Object Value) {
		// Writes by filtered position. A null Value writes nothing and returns -1. External-data
		// fields go to putExternalData (1 on success, 0 on failure); other fields return
		// F.putField's result.
		if (DSRec == null) {
			System.out.println("TAspectDriver.putField(TDriverStructRecord,int,Object) - attempting to put a field to an invalid field ID");
			return -1;
		}

		if (Value != null) {
			Record = AspectDriverFilter.getAbsoluteDiskIndex(Record);

			int iReturn = -1;

            if (DSRec.External_Data_Is_External) {
                System.out.println("TAspectDriver calling putExternalData for Field ID="+DSRec.FullID);
                if (F.putExternalData(DSRec, Record, Value)) {
                    iReturn = 1;
                } else {
                    iReturn = 0;
                }
            } else {
                iReturn = F.putField(DSRec,Record,Value);
            }

			// The written record's deleted-cache entry is dropped, range totals and indicator
			// series are cleared, and RecordLastModified, if defined, is stamped with the current
			// time.
			hashDeleted.remove(new Integer(Record));
			hashRangeTotals.clear();
			hashIndicators = null;

			if (DSRecLastModified != null) {
				F.putField(DSRecLastModified,Record,new Date());
			}
			return iReturn;
		}
		return -1;
	}

	public synchronized int putField(int index, int FieldNum, Object Value) {
		TDriverStructRecord DSRec;

		// Writes a displayed column of a filtered row. Unlike the other put methods, a null Value
		// is passed on to the driver, and a position that maps to a negative disk index returns
		// -1.
		int FilteredFieldNum = AspectDriverFilter.getAbsoluteFieldIndex(FieldNum);

		DSRec = (TDriverStructRecord) DriverStruct.FieldColl.get(FilteredFieldNum);

		int Record = AspectDriverFilter.getAbsoluteDiskIndex(index);

		if (DSRec == null) {
			System.out.println("TAspectDriver.putField(int,int,Object) - attempting to put a field to an invalid field ID");
			return -1;
		}

		if (Record < 0) {
			return -1;
		}

		// a unique boolean may be true in one record only, so clear it everywhere first
		if (DSRec.IsUniqueBoolean && !DSRec.IsCalculated && !DSRec.IsToken) {
			// A unique boolean (not calculated, not a token) being set to true is first set false
			// in every absolute record, so afterwards only this record holds true.
			if (Value instanceof Boolean) {
				if (((Boolean) Value).booleanValue()) {
					Boolean Value_false = new Boolean(false);
					int j_end = F.getRecordCount();

					for (int j = 0; j < j_end; j ++ ) {
						F.putField(DSRec, j, Value_false);
					}
				}
			}
		}

		int iReturn;

		// External data returns 1 or 0; any other field returns the driver's result. Caches and
		// the modified stamp are handled afterwards, as in the other put methods.
		if (DSRec.External_Data_Is_External) {
            if (F.putExternalData(DSRec, Record, Value)) {
				iReturn = 1;
			} else {
				iReturn = 0;
			}
		} else {
			iReturn = F.putField(DSRec,Record,Value);
		}

		hashDeleted.remove(new Integer(Record));
		hashRangeTotals.clear();
		hashIndicators = null;

		if (DSRecLastModified != null) {
			F.putField(DSRecLastModified, Record,new Date());
		}

		return iReturn;
	}

	public synchronized int putFieldAbsolute(String SID, int Record, Object Value) {
		TDriverStructRecord DSRec;

		// An unknown ID is logged with the driver ID and returns -1.
		DSRec = (TDriverStructRecord) DriverStruct.getField(SID);

		if (DSRec == null) {
			MainWin.appendToLog("TAspectDriver","putFieldAbsolute",Thread.currentThread(),null,4,"Error: Invalid field ID in putFieldAbsolute(): "+SID+" in driver: "+AppDriverObj.DriverID);
			return -1;
		}

		return putFieldAbsolute(DSRec, Record, Value);
	}

	public synchronized int putFieldAbsolute(TDriverStructRecord DSRec, int Record, Object Value) {

		// Same as putField(TDriverStructRecord, int, Object), but Record is already an absolute
		// index, so no filter mapping is done.
		if (Value != null) {
			int iReturn = -1;

            if (DSRec.External_Data_Is_External) {
            	
               System.out.println("TAspectDriver calling putExternalData for Field ID="+DSRec.FullID);
                
                if (F.putExternalData(DSRec, Record, Value)) {
                    iReturn = 1;
                } else {
                    iReturn = 0;
                }
            } else {
                iReturn = F.putField(DSRec,Record,Value);
            }

			hashDeleted.remove(new Integer(Record));
			hashRangeTotals.clear();
			hashIndicators = null;

			if (DSRecLastModified != null) {
				F.putField(DSRecLastModified, Record,new Date());
			}
			return iReturn;
        }
		return -1;
	}

	// Returns the value of a column a number of records away, caching the column's values
	public synchronized Object offset(int Record, int OffsetBy, String OffsetCol, boolean Absolute, int FallbackRecord) {
		// Returns the value of OffsetCol, OffsetBy records away from Record, through a per-column
		// cache filled from one end of the table. Negative offsets cache from record 0 forward, so
		// list element k is record k. Non-negative offsets cache from the last record backward, so
		// element k is record cRec-1-k. Later calls whose target lies nearer the starting end are
		// answered from the list without reading the driver.
		int cRec = Absolute ? getAbsoluteRecordCount():getRecordCount();

		if (cRec != HashOffsetRecordCount) { // if the database has grown or shrunk, delete the cached version
			if (hashOffset != null) {
				Enumeration EnumOffset = hashOffset.keys();
				Object HashKey;
				ArrayList a;
				while (EnumOffset.hasMoreElements()) {
					HashKey = EnumOffset.nextElement();
					a = (ArrayList) hashOffset.get(HashKey);
					a.clear();
					hashOffset.remove(HashKey);
				}
			}

			HashOffsetRecordCount = cRec;
		}

		boolean bDebug = false;

		if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") started");}

		int TargetRecord;

		if (Absolute) {
			TargetRecord = Record + OffsetBy;
			if (bDebug) {System.out.println("TargetRecord="+TargetRecord);}
		} else {
			// Record is an absolute index. In filtered mode it is first mapped to its filtered
			// position, and FallbackRecord is used when the record is not in the filtered list.
			int iTemp = getFilteredIndex(Record);

			if (iTemp < 0 && FallbackRecord >= 0) {
				iTemp = FallbackRecord;
			}

			TargetRecord = iTemp + OffsetBy;
			if (bDebug) {System.out.println("getFilteredIndex(Record)="+getFilteredIndex(Record)+" TargetRecord="+TargetRecord);}
		}

		// define the array

		String HashKey = OffsetCol;
		int RequiredElements;
		int TargetElement;

		// Separate caches exist for absolute versus filtered mode and negative versus non-negative
		// direction, for example 'PRICEAbsoluteNegative'.
		if (Absolute) {
			HashKey = HashKey + "Absolute";
		}

		if (OffsetBy < 0) {
			HashKey = HashKey + "Negative";
		}

		ArrayList a = null;

		if (hashOffset == null) {
			hashOffset = new Hashtable();
			a = new ArrayList();
			hashOffset.put(HashKey,a);
		} else {
			if (hashOffset.containsKey(HashKey)) {
				a = (ArrayList) hashOffset.get(HashKey);
			} else {
				a = new ArrayList();
				hashOffset.put(HashKey,a);
			}
		}

		// negative offsets cache from the first record forward, positive ones from the last record backward
		if (OffsetBy < 0) {
			// Trace with cRec 10 and Record 6: OffsetBy -2 gives TargetRecord 4, RequiredElements
			// 5 and TargetElement 4. OffsetBy 2 gives TargetRecord 8, RequiredElements 2 and
			// TargetElement 1, so the list is [record 9, record 8].
			RequiredElements = TargetRecord+1;
			TargetElement = TargetRecord;
		} else {
			RequiredElements = cRec - TargetRecord;
			TargetElement = cRec - TargetRecord  - 1;
		}

		// The column may be named by field ID or by description; both lookups use the upper-cased
		// name.
		TDriverStructRecord DSRec = getDriverStructRecord(OffsetCol.toUpperCase());

		if (DSRec == null) {
			DSRec = getDriverStructRecordFromDescription(OffsetCol.toUpperCase());
		}

		// An unknown column pads its cache list with nulls and returns null.
		if (DSRec == null) {
			Object oNullVal = null;

			while (a.size() <= RequiredElements) {
				a.add(oNullVal);
			}

			System.out.println("offset cannot find field "+OffsetCol);
			return oNullVal;
		}

		// A target before the first record, or at or after the last, returns the field type's
		// error value without touching the cache.
		if (TargetRecord < 0) {

			if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns errorvalue1: "+objectutil.getErrorValue(DSRec.FieldType));}

			return objectutil.getErrorValue(DSRec.FieldType);
		} else {
			if (TargetRecord >= cRec) {

				if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns errorvalue2: "+objectutil.getErrorValue(DSRec.FieldType));}

				return objectutil.getErrorValue(DSRec.FieldType);
			}
		}

		if (a.size() > TargetElement) {

			if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns cache value: "+a.get(TargetElement));}

			return a.get(TargetElement);
		} else {
			if (bDebug) {System.out.println("***offset a.size="+a.size()+" RecordCount="+cRec+" Record="+Record+" TargetRecord="+TargetRecord+" Absolute="+Absolute+" RequiredElements="+RequiredElements+" TargetElement="+TargetElement);}
		}

		// Each pass reads the next record from the starting end and stores it converted to formula
		// type. The index is a.size() for negative offsets and cRec-a.size()-1 otherwise.
		while (a.size() < RequiredElements) { // fill the cache up to the required element
			int Index;
			Object Value;

			if (OffsetBy < 0) {
				Index = a.size();
			} else {
				Index = cRec - a.size() - 1;
			}

			if (Absolute) {
				// Absolute mode reads by absolute index; filtered mode reads by filtered position.
				Value = getFieldAbsolute(DSRec, Index);
			} else {
				Value = getField(DSRec, Index);
			}
			Value = TFormulaEvaluator.convertFieldTypeToFormulaType(Value);
			if (bDebug) {System.out.println("add a.size="+a.size()+" Index="+Index);}
			a.add(Value);
		}

		if (bDebug) {System.out.println("offset("+Record+","+OffsetBy+","+OffsetCol+","+Absolute+") returns "+a.get(TargetElement));}

		return a.get(TargetElement);
	}

    public synchronized String copyDriver(TAspectDriver AspectDrv) {
        return F.copyDriver(AspectDrv.F, null, null);
    }

    public synchronized String copyDriver(TAspectDriver AspectDrv, String[] aCols, String[] aOut) {
        return F.copyDriver(AspectDrv.F, aCols, aOut);
    }



    /**
     *  Copies one record to another driver.  Fields whose ID doesn't exist in the
     *  target driver are skipped.
     */
    public int copyRecordToDriver(int SourceRecordIndex, TAspectDriver pTargetDriver,
            int TargetRecordIndex) {

      // A negative TargetRecordIndex adds a new record to the target, filled with the target's
      // insert defaults, and that new index is returned.
      int CurrentIndex = TargetRecordIndex;
      if (TargetRecordIndex < 0) {    // If we are doing an add, initialize a record.
        CurrentIndex = pTargetDriver.initializeNewRecord();
      }

      // A whole record is copied only between binary drivers (TBinaryBuffer or TBinaryFile) with
      // the same StructureID, whose byte layouts match. Any other pair is copied field by field,
      // matched by ID.
      if ( !(  (F instanceof TBinaryBuffer || F instanceof TBinaryFile) &&
              (pTargetDriver.F instanceof TBinaryBuffer || pTargetDriver.F instanceof TBinaryFile) &&
              DriverStruct.StructureID.equalsIgnoreCase(pTargetDriver.DriverStruct.StructureID) )
          )
      {
        // Simple copy by field, used when either source or target are not binary driver types of one structure
        for ( int i = 0; i < DriverStruct.FieldColl.size(); i++) {
          TDriverStructRecord pSourceREcord = (TDriverStructRecord)
                  DriverStruct.FieldColl.get(i);
          TDriverStructRecord pTargetStructRecord =
                  pTargetDriver.DriverStruct.getField( pSourceREcord.ID );
          // Only target fields that exist and are stored (not virtual, calculated or token) are
          // written. When the types differ, the value passes through its string form, from the
          // source type to the target type.
          if (pTargetStructRecord != null  &&
                  !pTargetStructRecord.IsVirtual  &&
                  !pTargetStructRecord.IsCalculated  &&
                  !pTargetStructRecord.IsToken) {

            // Source values are read from F by the given index, so SourceRecordIndex is not mapped
            // through this wrapper's filter, and no Html or casing is applied.
            Object oSourceFieldvalue = F.getField( pSourceREcord, SourceRecordIndex );
            if (oSourceFieldvalue != null) {  // only copy if value isn't null
              if (pSourceREcord.FieldType != pTargetStructRecord.FieldType) {
                // Use conversion
                String sValue =
                  objectutil.convertFieldTypeToString(pSourceREcord.FieldType,
                                                      oSourceFieldvalue);
                Object oTargetFieldvalue =
                  objectutil.convertStringToFieldType(pTargetStructRecord.FieldType,
                                                      sValue,
                                                      CurrentIndex);

                pTargetDriver.F.putField(pTargetStructRecord,
                                         CurrentIndex,
                                         oTargetFieldvalue);

              }
              else {
                // No conversion
                pTargetDriver.F.putField(pTargetStructRecord, CurrentIndex, oSourceFieldvalue);
              }
            }
          }
        }
      }
      else {  // Copy the whole record between binary drivers
        // In mode 1 the source's write buffer is cleared before its raw record is read.
        if (F.getMode() == 1)
          F.clearWriteBuffer();

        pTargetDriver.F.putRecord( CurrentIndex, F.getRecord(SourceRecordIndex) );

      }

      // The target's caches are reset. The writes went straight to the target's F, not through its
      // put methods, so RecordLastModified is not stamped.
      pTargetDriver.hashDeleted.remove(new Integer(CurrentIndex));
      pTargetDriver.hashRangeTotals.clear();
      pTargetDriver.hashIndicators = null;

      return CurrentIndex;
    }


    /**
     * Initializes a new record using the application's insert mode
     * @return int The index of the new record
     */
    synchronized public int initializeNewRecord() {
      // Uses the definition's InsertMode, or 1 when there is no definition.
      if (AppDriverObj == null)
        return initializeNewRecord(1, 0);
      return initializeNewRecord(AppDriverObj.InsertMode, 0);
    }

  /**
   * @param iInsertMode Insert mode of the new record (not used by this method)
   * @param RowNum int  Row number passed to the formula evaluator
   * @return int Return index of added record
   */
    synchronized public int initializeNewRecord(int iInsertMode, int RowNum) {

      if (F instanceof TTokenDriver)
        return 0;      // Token drivers always use record 0

      StringBuilder SBInformation = new StringBuilder();
      Object oNewFieldvalue;
      TDriverStructRecord pDriverStructRecord;

      // The driver creates the record and returns its absolute index.
      int NewIndex = F.initializeNewRecord(false);
      // an SQL table keeps its rows in key order: the shown rows after the new one move down one
      if (F instanceof TOdbcDatabase && AspectDriverFilter.FilteredList != null)
        for (Object o : AspectDriverFilter.FilteredList) {
          // Only detail entries (RecordType 0) at or after the new index move down; for example, a
          // new index of 5 turns shown disk indexes 5 and 7 into 6 and 8.
          TAspectDriverFilter.TAspectDriverObj shown = (TAspectDriverFilter.TAspectDriverObj) o;
          if (shown.RecordType == 0 && shown.AbsoluteDiskIndex >= NewIndex)
            shown.AbsoluteDiskIndex++;
        }

      // Process a four-gl formula calculation for every field in the driver
      TFormulaEvaluator FormulaEvaluator = F.getFormulaEvaluator();

      // Each stored field with a DefaultOnInsert formula is evaluated for the new record, with
      // RowNum as the row argument, and written. Key fields of a TOdbcDatabase are skipped.
      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        pDriverStructRecord = (TDriverStructRecord) DriverStruct.FieldColl.get(x);

        // If this is a data record (not a fake, computed emulation) AND
        // If there is a four-gl default value here, evaluate the default
        if ( !pDriverStructRecord.IsVirtual &&
             pDriverStructRecord.DefaultOnInsert.length() > 0  &&
             !( F instanceof TOdbcDatabase  && pDriverStructRecord.KeyField )
          ) {

          SBInformation.setLength(0);

          oNewFieldvalue = FormulaEvaluator.getFormulaValue(pDriverStructRecord.DefaultOnInsert,
                                                            NewIndex, RowNum);

          // A null formula result becomes an empty string, which is then converted to the field
          // type.
          if (oNewFieldvalue != null)
            SBInformation.append(TFormulaEvaluator.convertToString(oNewFieldvalue));

          oNewFieldvalue = objectutil.convertStringToFieldType(pDriverStructRecord.FieldType,
              SBInformation.toString(), NewIndex);

          F.putField(pDriverStructRecord, NewIndex, oNewFieldvalue);
        }

      }

      return NewIndex;
    }


    /**
     * VisibleRecordIndex is an index in the filtered list.
     */
    public int deleteRecord(int VisibleRecordIndex) {
      // Maps the filtered position to its disk index first.
      return deleteRecordAbsolute(AspectDriverFilter.getAbsoluteDiskIndex(VisibleRecordIndex));
    }

    /**
     * Marks a record deleted by writing each field's DefaultOnDelete value, converted to the field
     * type, rather than removing it, and always returns 1. For a TOdbcDatabase every non-key field
     * is written. For other drivers, external-data fields without an external file name have their
     * data deleted and ordinary fields get the default.
     */
    public int deleteRecordAbsolute(int AbsoluteRecordIndex) {

      TDriverStructRecord pDriverStructRecord;

      Object DefaultFieldvalue;

      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        pDriverStructRecord = (TDriverStructRecord)DriverStruct.FieldColl.get(x);

          if (F instanceof TOdbcDatabase) {
            // If the current field is not a KeyField, update to default.
            if (!pDriverStructRecord.KeyField) {

              DefaultFieldvalue = objectutil.convertStringToFieldType(pDriverStructRecord.FieldType,
                  pDriverStructRecord.DefaultOnDelete,
                  AbsoluteRecordIndex);

              // Update value in the file
              F.putField(pDriverStructRecord, AbsoluteRecordIndex, DefaultFieldvalue);
            }
          }  // end if ODBC Database
          else {
            if (pDriverStructRecord.External_Data_Is_External ) {
              System.out.println("TAspectDriver foundexternal data: " +
                  pDriverStructRecord.FullID);
              // Only delete external data that has no external file name
              if (pDriverStructRecord.External_Data_Filename.trim().length() == 0) {
                System.out.println("TAspectDriver deleting external data: " +
                    pDriverStructRecord.FullID);
                F.deleteExternalData(pDriverStructRecord, AbsoluteRecordIndex);
              }
            }
            else {
              DefaultFieldvalue = objectutil.convertStringToFieldType(pDriverStructRecord.FieldType,
                  pDriverStructRecord.DefaultOnDelete,
                  AbsoluteRecordIndex);

              // Update value in the file
              F.putField(pDriverStructRecord, AbsoluteRecordIndex, DefaultFieldvalue);
            }
          }  // End if/else if tag

      }

      // Forget any deleted mark kept for this record
      hashDeleted.remove(new Integer(AbsoluteRecordIndex));

      // Cached range totals are no longer valid
      hashRangeTotals.clear();

      // The driver is notified only after every field has been written.
      F.notifyRecordDelete();
      return 1;
    }

    /**
     *  Deletes every record in the filtered list and returns the number processed.
     */
    public int deleteActiveRecords() {
      // Visits filtered positions 0 to count-1, with the count taken before the loop; the return
      // value is the number of positions visited, whatever deleteRecord returned.
      int RecordsProcessed = 0;
      int RecordCount = getRecordCount();
      for (int x=0; x < RecordCount; x++) {
        deleteRecord(x);
        RecordsProcessed++;
      }

      return RecordsProcessed;
    }



    /**
     * Swaps two records given by their indexes in the filtered list.
     */
    public void swapRecords( int TempIndex1, int TempIndex2 ) {

      // Both filtered positions are mapped to disk indexes before the driver swaps them.
      int AbsoluteDiskIndex1 = AspectDriverFilter.getAbsoluteDiskIndex(TempIndex1);
      int AbsoluteDiskIndex2 = AspectDriverFilter.getAbsoluteDiskIndex(TempIndex2);
      F.swapRecords( AbsoluteDiskIndex1, AbsoluteDiskIndex2 );

    }


    /**
     * Perform a swap of the virtual indexed sort id fields in a recordset that has that field
     * element
     * @param AbsoluteDiskIndex int Filtered list index for first record to swap
     * @param Row2SwapWith int Filtered list index for second record
     */
    public void swapVirtualIndexField(int AbsoluteDiskIndex, int Row2SwapWith) {
      // Exchanges the virtual index values of the two rows instead of moving data, so a view
      // sorted by that field shows them swapped. The values are cast to Integer, so the field must
      // hold Integer values. Without a virtual index field nothing happens.
      TDriverStructRecord vsr = getVirtualIndexField();
      if (vsr == null)
        return;

      int IndexOrder1 = AspectDriverFilter.getAbsoluteDiskIndex(AbsoluteDiskIndex);
      int IndexOrder2 = AspectDriverFilter.getAbsoluteDiskIndex(Row2SwapWith);

      // Do the swap:
      Integer IntTemp = (Integer)getFieldAbsolute(vsr, IndexOrder1);
      // Each putFieldAbsolute stamps RecordLastModified and clears the caches for its record.
      putFieldAbsolute( vsr,
          IndexOrder1,
          (Integer)getFieldAbsolute(vsr, IndexOrder2) );
      putFieldAbsolute(vsr ,
          IndexOrder2,
          IntTemp);
    }


    /**
     *  Execute an arbitrary driver command without conventional parsing.
     */
    public String executeDriverCommand(JComponent aspectComponent, String cmd, String args) {
      return F.executeDriverCommand(aspectComponent, cmd, args);
    }

    /**
     * Return true if the given command is already running
     * @param sCommand String
     */
    public boolean isDraroTiaRunning(String sCommand)
    {
      return F.isDraroTiaRunning(sCommand);
    }

    /**
     * Issue a message to driver
     * @param cmd String Command
     * @param args String that is passed as parameter info
     */
    public void sendDraroTiaMsg(String cmd, String args) {
      F.sendDraroTiaMsg(cmd, args);
    }


    public void beginNewUndoOperation(String ledgerentrytext) {
      F.beginNewUndoOperation(ledgerentrytext);
    }

    /**
     * Turns undo recording on or off.
     */
    public void setUndoRecording(boolean iNewVal) {
      F.setUndoRecording(iNewVal);
    }

    public void removeLastUndo() {
      F.removeLastUndo();
    }
    public void undo() {
      // After the driver undoes a step, the indicator series are dropped and the filtered list is
      // rebuilt, because record values and membership may have changed.
      F.undo();
      hashIndicators = null;
      initializeFilteredList();
    }

    public void redo() {
      // Same follow-up as undo: drops the indicator series and rebuilds the filtered list.
      F.redo();
      hashIndicators = null;
      initializeFilteredList();
    }


    public double[] calcRangeTotals(String FieldID, boolean IsAbsoluteIndexes,
        String Filter, int RecordStart, int RecordEnd) {
      // Wraps the ID in a StringBuilder and uses the overload that does the work and caching.
      return calcRangeTotals( new StringBuilder(FieldID), IsAbsoluteIndexes, Filter, RecordStart, RecordEnd );
    }

    /**
     * For the given field, sum and count the fields between RecordStart and RecordEnd
     * returns 10 item array where:
     * 0-Count; 1-sum; 2-average; 3-standard deviation; 4-min; 5-max, 6-First, 7=Last,
     * 8-slope, 9-intercept
     *
     * If RecordStart or RecordEnd < 0 does whole file
     */
    public double[] calcRangeTotals(StringBuilder FieldID, boolean IsAbsoluteIndexes,
        String Filter, int RecordStart, int RecordEnd) {

      // Results are cached under a key of all five arguments, for example 'AMOUNT|false||0|-1'. A
      // cached array is returned as the same object, so a caller that changes it also changes the
      // cached result.
      double dResults[] = new double[10];
      boolean IsFiltered = false,
          IsFirst = true;
      StringBuilder SBCriteria = new StringBuilder(Filter);
      Object oValue;
      double dValue;

      // Find hashed value (if any)
      String HashString = new StringBuilder().append(FieldID)
                                .append("|")
                                .append(IsAbsoluteIndexes)
                                .append("|")
                                .append(Filter)
                                .append("|")
                                .append( RecordStart )
                                .append("|")
                                .append(RecordEnd)
                                .toString();
      Object oHashResults = hashRangeTotals.get( HashString );
      if (oHashResults != null)
        return (double[])oHashResults;


      // In the case where there is a spcific filter--no filter=all recs
      if (Filter.trim().length() != 0)
        IsFiltered = true;

      // Determine RecordCount from either abolute or temp index
      TDriverStructRecord pDriverStructRecord = DriverStruct.getField(FieldID);
      // An unknown field is only printed; its all-zero array, apart from the average, is still
      // cached and returned.
      if ( pDriverStructRecord != null ) {

        int RecordCount = getRecordCount();

        // Filtered mode counts the filter's rows, absolute mode the driver's raw records;
        // FieldValues is sized by that count.
        if (IsAbsoluteIndexes)
          RecordCount = F.getRecordCount();

        // Sums for the linear trend calculation
        int Count = 0;
        double SUMY = 0.0,
            SUMX = 0.0,
            SUMXX = 0.0,
            SUMXY = 0.0,
            Slope = 0.0d,
            intercept = 0.0d;

        double FieldValues[] = new double[ RecordCount ];

        // Default to whole file if RecordStart < 0 or RecordEnd < 0;
        // Convert from inclusive to exclusive index.
        RecordStart = (RecordStart < 0) ? 0 : RecordStart;
        // Trace over 10 records: start -1 and end -1 scan 0..9; start 2 and end 4 scan 2, 3 and 4,
        // because the end is inclusive.
        RecordEnd = (RecordEnd < 0) ? RecordCount : RecordEnd + 1;

        int AbsoluteDiskIndex;

        for ( int x = RecordStart; x < RecordEnd; x++ ) {

          AbsoluteDiskIndex = x;

          if (!IsAbsoluteIndexes)
            AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(x);

          // Without a filter every record in range is used, deleted ones included; with a filter,
          // a record must match it and must not be deleted.
          if ( (IsFiltered == false)  ||
              ( F.isInFilter( AbsoluteDiskIndex, SBCriteria ) &&
                 !isAbsoluteIndexDeleted(AbsoluteDiskIndex)
              )
             )  {

            oValue = getFieldAbsolute( pDriverStructRecord, AbsoluteDiskIndex );
            dValue = objectutil.convertToNumber( oValue );
            FieldValues[Count] = dValue;

            dResults[0] += 1;
            dResults[1] += dValue;

            // Get the value of the first and last record
            if (x == 0)
              dResults[6] = dValue;
            // First and Last are set only when the scanned index is 0 or RecordCount-1 and that
            // record passes the filter.
            if (x == RecordCount - 1)
              dResults[7] = dValue;

            if (IsFirst) {
              IsFirst = false;
              dResults[4] = dValue;
              dResults[5] = dValue;
            }
            else {
              dResults[4] = Math.min( dResults[4], dValue );
              dResults[5] = Math.max( dResults[5], dValue );
            }

            // Count also serves as the x value for the trend, so the first used record has x=1,
            // the next x=2, and so on.
            Count++;
            SUMY += dValue;
            SUMX += Count;
            SUMXY += Count * dValue;
            SUMXX += Count * Count;

          }
        }

        // Least squares: slope = (nΣxy - ΣxΣy)/(nΣxx - (Σx)²) and intercept = (Σy - slope·Σx)/n.
        // For y = 2, 4, 6 at x = 1, 2, 3: Σx 6, Σy 12, Σxy 28, Σxx 14, so slope (84-72)/(42-36) =
        // 2 and intercept 0. A zero denominator, for one point or none, sets the slope to 0.
        Slope = Count * SUMXY - SUMX * SUMY;
        Slope /= ( Count * SUMXX - SUMX * SUMX );
        if ( (Count * SUMXX - SUMX * SUMX) == 0.0 )
          Slope = 0.0;
        if ( Count == 0.0 )
          intercept = 0;
        else
          intercept = ( SUMY - Slope * SUMX ) / Count;

        dResults[8] = Slope;
        dResults[9] = intercept;

        // The standard deviation covers only the first Count values collected.
        dResults[3] = statistics.stddev( FieldValues, Count );
      } // end if pDriverStructRecord found
      else
      {
        System.out.println( "Invalid field ID in calcRangeTotals: " + FieldID);
      }

      // Average = sum/count through divby, for an unknown field as well.
      dResults[2] = charutil.divby( dResults[1], dResults[0] );

      // Cache the results
      hashRangeTotals.put( HashString, dResults );


      return dResults;
    }

    /**
     *  Calculates the correlation between two fields over a record range, optionally
     *  filtered, with the second field read Offset records further on.
     *  Results are cached.
     */
    public double calcCorrelaiton(String FieldID1, String FieldID2, boolean IsAbsolute,
                                  String Filter, int RecordRangeStart, int RecordRangeEnd,
                                  int Offset) {

      // Correlates FieldID1 at each record with FieldID2 Offset records later; for example, Offset
      // 1 pairs value 1 of row 3 with value 2 of row 4. Results are cached per argument set, and
      // -1 is returned when either field is unknown.
      boolean IsFiltered = false;
      StringBuilder SBFilter = new StringBuilder(Filter);

      if (Filter.trim().length() != 0)
         IsFiltered = true;

      // Find hashed value (if any)
      String HashString = new StringBuilder().append(FieldID1)
                                .append("|")
                                .append(FieldID2)
                                .append("|")
                                .append(IsAbsolute)
                                .append("|")
                                .append(Filter)
                                .append("|")
                                .append(RecordRangeStart)
                                .append("|")
                                .append(RecordRangeEnd)
                                .append("|")
                                .append(Offset).toString();
      if (hashCorrelation != null) {
        Object oHashResults = hashCorrelation.get( HashString );
        if (oHashResults != null)
          return ( (Double) oHashResults).doubleValue();
      }

      TDriverStructRecord pDSR1 = DriverStruct.getField(FieldID1);
      TDriverStructRecord pDSR2 = DriverStruct.getField(FieldID2);

      if (pDSR1 == null || pDSR2 == null) {
        if (pDSR1 == null)
          System.out.println("Invalid field ID in calcCorrelaiton: " + FieldID1 );
        if (pDSR2 == null)
          System.out.println("Invalid field ID in calcCorrelaiton: " + FieldID2 );
        return -1f;
      }

      int RecordCount = (IsAbsolute) ? F.getRecordCount() : this.getRecordCount();

      Object oValue, oXfactor;
      double dValue, dXfactor;

      // Default to whole range if RecordRangeStart < 0 or RecordRangeEnd < 0
      RecordRangeStart = (RecordRangeStart < 0) ? 0 : RecordRangeStart;
      // A given end is inclusive, so each array has one more slot than the scanned range.
      RecordRangeEnd = (RecordRangeEnd < 0) ? RecordCount : RecordRangeEnd + 1;

      int AbsoluteDiskIndex;
      int x;


      double array1[] = new double[RecordRangeEnd - RecordRangeStart + 1];
      double array2[] = new double[RecordRangeEnd - RecordRangeStart + 1];
      int CurrentRecord = 0;
      for ( x = RecordRangeStart; x < RecordRangeEnd; x++ ) {

        AbsoluteDiskIndex = x;
        if (!IsAbsolute)
          AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(x);

        // Offset forward by Offset records
        int AbsoluteDiskIndexX = AbsoluteDiskIndex;
        // Filtered mode maps the shifted filtered position; absolute mode simply adds Offset.
        if (Offset != 0) {
          if (IsAbsolute)
            AbsoluteDiskIndexX += Offset;
          else
            AbsoluteDiskIndexX = AspectDriverFilter.getAbsoluteDiskIndex(x + Offset);
        }


        // If correct filter, include the record for X and Y value
        if ( (IsFiltered == false) ||
              (F.isInFilter(AbsoluteDiskIndex, SBFilter) &&
               !isAbsoluteIndexDeleted(AbsoluteDiskIndex)
              )
          ) {
            // Get the values of both fields
            oValue = getFieldAbsolute( pDSR1, AbsoluteDiskIndex );
            // The filter and deletion tests apply to the first record only; the offset record is
            // read whatever its state.
            oXfactor = getFieldAbsolute( pDSR2, AbsoluteDiskIndexX );


            dValue = objectutil.convertToNumber( oValue );
            dXfactor = objectutil.convertToNumber( oXfactor );

            array1[CurrentRecord] = dValue;
            array2[CurrentRecord] = dXfactor;

            CurrentRecord++;
         }
      }

      // Print the values of small ranges
      if (RecordRangeEnd - RecordRangeStart < 5){
        System.out.println("calcCorrelaiton FieldID1=" + FieldID1 + " FiueldID2=" + FieldID2 +
                           " IsAbsolute=" + IsAbsolute + " AFilter=" + Filter +
                           " RecordStart=" + RecordRangeStart + " RecordEnd=" + RecordRangeEnd);
        for (x=0; x < CurrentRecord; x++) {
          System.out.print("\tv1[" + x + "]=" + array1[x]);
        }
        System.out.println();
        for (x=0; x < CurrentRecord; x++) {
          System.out.print("\tv2[" + x + "]=" + array2[x]);
        }
        System.out.println();
      }


      double dCorrelation = statistics.correlation( array1, array2, CurrentRecord );

      // Remember the results
      if (hashCorrelation == null) hashCorrelation = new Hashtable();
      hashCorrelation.put(HashString, new Double(dCorrelation));

      return dCorrelation;
    }

    /**
     * Calculate slope, intercept, or the value of a point on a trend line for a subtotal field
     * @param FieldID String the field id of the subtotaled field
     * @param level int	The subtotal level for the X axis on the trend line
     * @param lineindex int The index of the chart line
     * @param calctype char 'M': slope; 'B': intercept; otherwise: current lineindex value
     * @return double	The value
     * Depending on the cacl type, the function returns the Y value for the chart line on the trend line.
     */
    synchronized public double calculateLinearTrendForSubtotal(String FieldID, int level, int lineindex, char calctype) {
      // Without subtotals, or for an unknown field, the result is 0.
      if (SubtotalsDriver == null)
        return 0;

      TDriverStructRecord pDriverStructRecordOriginal = DriverStruct.getField( FieldID);
      if (pDriverStructRecordOriginal == null)
        return 0;

      // Initialize points in the calculation
      int NumDetailRecords = F.getRecordCount();
      int x = 0;
      double sumY = 0, sumX = 0, sumxx = 0.0, sumXY = 0;
      double slope = 0;
      double intercept = 0;
      int pointindex = 0;

      // Walks the filtered rows and uses only subtotal rows of the requested level, numbered x =
      // 1, 2, ... in display order. pointindex takes the x of the row whose subtotal index equals
      // lineindex, or stays 0 when there is none.
      for (int traverse = 0; traverse < getRecordCount(); traverse++) {
        if (getSubtotalLevel(traverse) == level) {
          int AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(traverse);

          Object oValue = SubtotalsDriver.getField(pDriverStructRecordOriginal, AbsoluteDiskIndex - NumDetailRecords);
          if (oValue != null) {
            double dValue = objectutil.convertToNumber( oValue );
            x++;
            sumY += dValue;
            sumX += x;
            sumXY += x * dValue;
            sumxx += x * x;

            if (AbsoluteDiskIndex - NumDetailRecords == lineindex)
              pointindex = x;
          }
        } // end if subtotal level matches
      } // end for records record count

      // Same least-squares formulas as calcRangeTotals. Level values 10, 20, 30 give slope 10 and
      // intercept 0, and with lineindex at x=2 the default result is 10·2 + 0 = 20.
      slope = x*sumXY - sumX*sumY;
      slope /= (x*sumxx - sumX*sumX);
      if ((x*sumxx - sumX*sumX) == 0)
        slope = 0;
      if (x == 0)
        intercept = 0;
      else
        intercept = (sumY - slope*sumX)/x;

      // Return the appropriate value
      if (calctype == 'M')
        return slope;
      if (calctype == 'B')
        return intercept;
      return (intercept + ((double)pointindex)*slope);
    }

    public Hashtable getHashComboBoxColl() {
      return F.getHashComboBoxColl();
    }

    public void setHashComboBoxColl(Hashtable ComboBoxCollection) {
      F.setHashComboBoxColl(ComboBoxCollection);
    }

    public void initCollections() {
      F.initCollections();
    }

    public TComboBoxColl getComboBoxColl(String FieldID, String Filter,
        TFormulaEvaluator FormulaEvaluator, boolean UseExternalHashtable, boolean IgnorePopulated, int CurrentRecordRow) {

      // This overload always passes false for IgnorePopulated; the StringBuilder overload passes
      // the caller's value on.
      int AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(CurrentRecordRow);
      return F.getComboBoxColl(FieldID, new StringBuilder(Filter),
          FormulaEvaluator, UseExternalHashtable, false, AbsoluteDiskIndex);
    }

    public TComboBoxColl getComboBoxColl(String FieldID, StringBuilder SBFilter,
        TFormulaEvaluator FormulaEvaluator, boolean UseExternalHashtable, boolean IgnorePopulated, int CurrentRecordRow) {

      int AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(CurrentRecordRow);
      return F.getComboBoxColl(FieldID, SBFilter,
          FormulaEvaluator, UseExternalHashtable, IgnorePopulated, AbsoluteDiskIndex);
    }

    public TComboBoxColl getComboBoxColl(String FieldID, String Filter,
        TFormulaEvaluator FormulaEvaluator, boolean UseExternalHashtable, int CurrentRecordRow) {

      // This overload gives the driver CurrentRecordRow without filter mapping.
      return F.getComboBoxColl(FieldID, Filter,
        FormulaEvaluator, UseExternalHashtable, CurrentRecordRow);
    }

    /**
     * Adds a driver to a consolidated driver; logs an error if F is not a consolidated driver
     */
    public void addConsolidatedDriver(String DriverDescription, String DriverName, String DriverID, String DriverData, String VirtualCalcField) {
      // After a driver is added, DriverStruct is read again from F so the consolidated columns it
      // gained are visible. Any other driver type only logs an error.
      if (F instanceof TConsolidatedHorzDriver) {
        ((TConsolidatedHorzDriver)F).addDriver(DriverDescription, DriverName, DriverID, DriverData, VirtualCalcField);
        DriverStruct = F.getDriverStruct();
      }
      else if (F instanceof TConsolidatedVertDriver) {
        ((TConsolidatedVertDriver)F).addDriver(DriverDescription, DriverName, DriverID, DriverData);
        DriverStruct = F.getDriverStruct();
      }
      else {
        MainWin.appendToLog("TAspectDriver",
                            "addConsolidatedDriver",
                            Thread.currentThread(),
                            null,
                            4,
                            "Attempting to add driver '" + DriverDescription + "' to a driver that is not a consolidated driver.");
      }

    }



    /**
     * Write either the filtered or all points out to an ASCII file using the driver id in a specified struct (can be empty) or the driver struct
     * @param AsciiFullFileName String
     * @param DriverStructDescription String Driver struct to use if not the default struct
     * @param WriteIDs boolean
     * @param WriteDescriptions boolean
     * @param WriteTypes boolean
     * @param WriteVirtualFields boolean
     * @param beDelimiter int Delimiter code, e.g. comma
     * @param FilterPoints boolean Filtered or all records
     * @param AlwaysDelimitStrings boolean
     * @return String Error message
     */
    public String exportToAscii(String AsciiFullFileName, String DriverStructDescription,
                                boolean WriteIDs, boolean WriteDescriptions, boolean WriteTypes,
                                boolean WriteVirtualFields, int beDelimiter, boolean FilterPoints,
                                boolean AlwaysDelimitStrings ) {

      // Filtered export is written row by row in exportToAsciiFiltered. The unfiltered case hands
      // all of F to TAsciiCsvFile.exportFile.
      if (FilterPoints) {
        return exportToAsciiFiltered(AsciiFullFileName, DriverStructDescription,
            WriteIDs, WriteDescriptions, WriteTypes,
            WriteVirtualFields, beDelimiter, AlwaysDelimitStrings);
      }

      TDriverStruct DStruct = null;
      // A non-empty DriverStructDescription loads another structure that chooses and orders the
      // output columns.
      if (DriverStructDescription.length() > 0)
        DStruct = new TDriverStruct(Application, DriverStructDescription);

      return TAsciiCsvFile.exportFile(F, AsciiFullFileName, DStruct, WriteDescriptions, WriteIDs,
                                      WriteTypes, WriteVirtualFields, beDelimiter);
    }

    /**
     * Doing the Ascii export on filter records
     */
    public String exportToAsciiFiltered(String AsciiFullFileName, String DriverStructDescription,
                                boolean WriteIDs, boolean WriteDescriptions, boolean WriteTypes,
                                boolean WriteVirtualFields, int beDelimiter,
                                boolean AlwaysDelimitStrings ) {
      // Writes optional header lines (descriptions, IDs, type names) and then one line per
      // filtered row, always returning 'ok'. Columns follow DStruct; RecordPairs maps each DStruct
      // column to the index of the same field in the driver's own structure, and a negative entry
      // writes an empty cell.
      StringBuilder  SBLogData = new StringBuilder();
      char ccDelimiter = TAsciiCsvFile.getDelimiter(beDelimiter);
      String sReturn = "ok";

      TDriverStruct DStruct = null;
      if (DriverStructDescription.length() > 0)
        DStruct = new TDriverStruct(Application, DriverStructDescription);

      TAsciiOutput pASCIIFile;
      if (AlwaysDelimitStrings)
        pASCIIFile = new TAsciiOutput(AsciiFullFileName, ccDelimiter, true);
      else
        pASCIIFile = new TAsciiOutput(AsciiFullFileName, ccDelimiter, false);

      TDriverStruct pOriginalDriverStruct = F.getDriverStruct();
      if (DStruct == null)
        DStruct = pOriginalDriverStruct;

      // Write descriptions, full Id's or types if specified
      if (WriteDescriptions) {
        for (int x=0; x<DStruct.FieldColl.size(); x++) {
          TDriverStructRecord pDSR = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDSR.IsVirtual) {
            // Description and ID headers are written with the quoting flag on; type names are not.
            pASCIIFile.writeString(pDSR.Description, true);
          }
        }
        pASCIIFile.write_crlf();
      }
      if (WriteIDs) {
        for (int x=0; x<DStruct.FieldColl.size(); x++) {
          TDriverStructRecord pDSR = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDSR.IsVirtual) {
            pASCIIFile.writeString(pDSR.FullID, true);
          }
        }
        pASCIIFile.write_crlf();
      }
      if (WriteTypes) {
        for (int x=0; x<DStruct.FieldColl.size(); x++) {
          TDriverStructRecord pDSR = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDSR.IsVirtual) {
            pASCIIFile.writeString(TAbstractDriver.getFieldTypeName(pDSR.FieldType), false);
          }
        }
        pASCIIFile.write_crlf();
      }

      ArrayList RecordPairs = DStruct.getAssociatedRecords(pOriginalDriverStruct);

      int RecordCount = getRecordCount();

      TDriverStructRecord pDriverStructRecord;
      String sFieldPattern;
      String sFieldValue;
      for (int CurrentRecord = 0; CurrentRecord < RecordCount; CurrentRecord++) {

        // Step through fields and pull in from unfiltered
        for (int x = 0; x < DStruct.FieldColl.size(); x++) {
          // Determine if output virtual fields
          pDriverStructRecord = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDriverStructRecord.IsVirtual) {
            int IntFieldValue = ((Integer) RecordPairs.get(x)).intValue();
            if (IntFieldValue >= 0) {
              // The value is read with the driver's own structure record and the filtered row, so
              // it includes subtotal rows in the filter.
              Object oValue = getField( (TDriverStructRecord) pOriginalDriverStruct.FieldColl.get(
                  IntFieldValue), CurrentRecord);
              sFieldPattern = pDriverStructRecord.FormatPattern;
              if (sFieldPattern.length() == 0)
                sFieldPattern = objectutil.getDefaultPattern(pDriverStructRecord.FieldType);
              sFieldValue = objectutil.applyPattern(oValue, sFieldPattern);
              // Each value is formatted with the column's pattern or the type default, and the
              // quoting flag is set only when it contains the delimiter.
              pASCIIFile.writeString(sFieldValue, sFieldValue.indexOf(ccDelimiter) >= 0);
            }
            else {
              pASCIIFile.writeString("", false);
            }
          }
        }

        pASCIIFile.write_crlf();
      }

      pASCIIFile.dispose();

      return sReturn;
    }

/**
 * Aspect specific driver wrapper for raw drivers
 */


	// Aspect specific support routines
	public synchronized boolean addToViews()
	{

		// Opens the common views driver, finds or creates the type-3 view record for this driver
		// and display name, and shows it in an edit dialog. A record created here is deleted again
		// when the dialog does not return 'ok'. The view tree is refreshed only after 'ok'.
		boolean okClicked = false;
		TAspectDriver views = new TAspectDriver("Aspect_Common_Views", 1,
				true, false, "");// Add new views to this collection
									// when defining a new aspect view
		String newRecDescr = F.getAppDriversObject().Description.toString() + " - "
							+ this.AspectDriverFilter.DisplayName.toString();
		// Search expression, for example (View_Type=3) and (Target="SALES") and
		// (Display_Name="Default").
		String viewExpr = new StringBuilder("(").append("View_Type").append("=")
				.append("3").append(")").append(" and (")
				.append("Target").append("=\"").append(F.getAppDriversObject().DriverID)
				.append("\")").append(" and (").append("Display_Name").append("=\"")
				.append(this.AspectDriverFilter.DisplayName.toString()).append("\")").toString();
		int AbsIdx = views.getMatchingRecordAbsolute(viewExpr, 0);
		boolean createdNew = false;
		if (AbsIdx < 0)
		{
			AbsIdx = views.initializeNewRecord();
			createdNew = true;
			views.putFieldAbsolute("View_Type", AbsIdx, "3");
			views.putFieldAbsolute("Target", AbsIdx,
					F.getAppDriversObject().DriverID.toString());
			views.putFieldAbsolute("Display_Name", AbsIdx,
					this.AspectDriverFilter.DisplayName.toString());
			views.putFieldAbsolute("Description", AbsIdx, newRecDescr);
		}
		// The record is added to the views driver's filtered list before the dialog opens on it.
		views.addToFilterList(AbsIdx, 0);
		TExecDialog view = new TExecDialog(views, AbsIdx);
		String rc = view.executeDialog();
		if (rc.equalsIgnoreCase("ok"))
		{
			okClicked = true;
		}
		else
		{
			if (createdNew == true)
			{
				views.deleteRecordAbsolute(AbsIdx);
			}
		}
		views.dispose();
		// once the view is written
		if (okClicked)
			MainWin.refreshViewTree();
		return okClicked;
	}

	/**
	 * Get HTML includes for DHTML components to be included in aspect HTML files
	 * @param _driverID
	 *            replaces $DriverID$ in the include (upper case)
	 * @param fieldsEditable
	 *            selects the editable driver include template
	 * @return the include content
	 */
	public static String getDriverIncludeTag(String _driverID, boolean fieldsEditable)
	{
		// Fetches the include template from the cache (the editable or the read-only container)
		// and replaces $DriverID$ with the upper-cased driver ID.
		String src = "";
		String containerItemID = "driver_include";
		if (fieldsEditable == true)
		{
			containerItemID = "driver_include_editable";
		}

		String urlParms = "DocumentID=77NaWu0FhKDKXL7C70JpnKmy"
				+ "&Widget=Templates&Text=true&ContainerItemID=" + containerItemID;
		src = TFormulaEvaluator.getCache()
				.getCachedContent(0, MainWin.Application.getAspectHashID(), urlParms, false,
						"", "");
		src = charutil.replaceAllSubstrings(src, "$DriverID$", _driverID.toUpperCase());
		return src;
	}

	public static String getDefaultDialog(TAspectDriver F)
	{
		// Builds a tabbed HTML edit dialog from the cached dialog template. There is one tab per
		// distinct non-empty DialogTab value, in first-seen field order, and each tab holds a
		// table with one row per field on it. Calculated or non-editable fields get a named span,
		// lookups an htmlSelect include, and other fields an input from formatHtmlValue holding
		// record 0's value.
		System.out.println("TAspectDriver getDefaultDialog");
		String htmlFile = "DocumentID=77NaWu0FhKDKXL7C70JpnKmy"
				+ "&Widget=Templates&ContainerItemID=driver_include_dialog&Text=true";
		String tmp = TFormulaEvaluator.getCache()
				.getCachedContent(0, MainWin.Application.getAspectHashID(), htmlFile, false,
						"", "");
		String result = tmp.toString();
		result = charutil.replaceAllSubstrings(result, "$DriverID$",
				F.AppDriverObj.DriverID.toString().toUpperCase());

		// $TabID$ and $TabDescription$ are filled in per tab below; the rest of each string is
		// written as it is.
		String dialogTabTemplate = "\t\t\t\t\t<td><span onClick=\"showTab(this,'__salt__$TabID$')\">$TabDescription$</span></td>";
		String tabTemplate = "\t\t<!-- $TabDescription$ -->\r\n\t\t<div ID=\"__salt__$TabID$\" class=\"DialogTabContent\">\r\n$tabcontent$\r\n\t\t</div>";

		String tabs = "";
		String tabsContent = "";

		// get an array list of all of the tabs to be populated
		ArrayList dialogTabs = new ArrayList();
		for (int j = 0; j < F.DriverStruct.FieldColl.size(); j++)
		{
			String tabName = ((TDriverStructRecord) F.DriverStruct.FieldColl.get(j)).DialogTab
					.trim();
			if ((tabName.length() > 0) && (!dialogTabs.contains(tabName)))
			{
				dialogTabs.add(tabName);
			}
		}

		// for each tab name, create a table with tr, td, etc and tabRows.
		for (int j = 0; j < dialogTabs.size(); j++)
		{
			String thisTab = (String) dialogTabs.get(j);
			// Spaces in a tab name become underscores in the element ID, so 'Ship To' becomes
			// 'Ship_To'.
			String tabID = charutil.replaceAllSubstrings(thisTab, " ", "_");
			String tabStr = dialogTabTemplate;
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabID$", tabID);
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabDescription$", thisTab);
			tabs = new StringBuilder(tabs).append(tabStr).toString();
			if (j < (dialogTabs.size() - 1))
			{
				tabs = new StringBuilder(tabs).append("\r\n").toString();
			}

			THtmlTag table = new THtmlTag("table");
			table.setProperty("style", "width:100%");

			// loop through and get all rows
			for (int k = 0; k < F.DriverStruct.FieldColl.size(); k++)
			{
				TDriverStructRecord record = (TDriverStructRecord) F.DriverStruct.FieldColl
						.get(k);
				String recordTabName = record.DialogTab.trim();
				if (recordTabName.equalsIgnoreCase(thisTab))
				{
					THtmlTag tr = new THtmlTag("tr");
					THtmlTag td1 = new THtmlTag("td");
					td1.setProperty("content", record.Description);
					THtmlTag td2 = new THtmlTag("td");
					if ((record.IsCalculated == true) || (record.IsEditable == false))
					{
						THtmlTag span = new THtmlTag("span");
						span.setProperty("name", record.FullID);
						td2.addContent(span);
					}
					else
					{
						if (record.IsLookup)
						{
							String includeString = "<!include type:expression; expression:htmlSelect(\"$CollectionID$\",\"$FieldID$\",\"\",\"style=\"+quote(\"width:100%;max-width:__TextFieldWidth__\")+\" onChange=\"+quote(\"submitDialogCell(this)\"))>";
							includeString = (charutil.replaceAllSubstrings(
									charutil.replaceAllSubstrings(includeString,
											"$CollectionID$", record.CollectionID),
									"$FieldID$", record.FullID));
							td2.addContent(includeString);
						}
						else
						{
							// Record 0 is read through the filter to give the input its starting
							// value.
							THtmlTag input = F.formatHtmlValue(record,
									F.getFieldForHtml(record, 0), 0, k, -1, -1, true);
							input.setProperty("onChange", "submitDialogCell(this)");
							input.setProperty("name", record.FullID);

							if (!objectutil.isBooleanField(record.FieldType))
							{
								if (objectutil.isNumberField(record.FieldType))
								{
									input.setProperty("style",
											"width:100%;max-width:__NumberFieldWidth__");
								}
								else
								{
									input.setProperty("style",
											"width:100%;max-width:__TextFieldWidth__");
								}
							}
							td2.addContent(input);
						}
					}
					// For boolean fields place input next to description and eliminate second <td> tag
					if (!objectutil.isBooleanField(record.FieldType))
					{
						tr.addContent(td1.toString());
						tr.addContent(td2.toString());
					}
					else
					{
						// A boolean row is one cell with colspan 2 that holds the checkbox
						// followed by the description.
						td2.addContent(" " + td1.getContent());
						td2.setProperty("colspan", "2");
						tr.addContent("\t\t\t\t\t" + td2.toString());
					}
					table.addContent(tr.toString());
				}
			}
			tabStr = tabTemplate;
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabDescription$", thisTab);
			tabStr = charutil.replaceAllSubstrings(tabStr, "$TabID$", tabID);
			String content = table.toString();

			// Fix indenting along with line feed/carriage return
			String rep = "%^%";
			// Each tag is first replaced by a marker, and the marker then by the indented tag, so
			// every '<tr>' ends up as four tabs, '<tr>' and a line break.
			content = charutil.replaceAllSubstrings(content,
					"<table style=\"width:100%\">", rep);
			content = charutil.replaceAllSubstrings(content, rep,
					"\t\t\t<table style=\"width:100%\">\r\n");
			content = charutil.replaceAllSubstrings(content, "</table>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t</table>");
			content = charutil.replaceAllSubstrings(content, "<tr>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t\t<tr>\r\n");
			content = charutil.replaceAllSubstrings(content, "</tr>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t\t</tr>\r\n");
			content = charutil.replaceAllSubstrings(content, "<td>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "\t\t\t\t\t<td>");
			content = charutil.replaceAllSubstrings(content, "</td>", rep);
			content = charutil.replaceAllSubstrings(content, rep, "</td>\r\n");

			tabStr = charutil.replaceAllSubstrings(tabStr, "$tabcontent$", content);

			// now add the content for this tab to the tabsContent
			tabsContent = new StringBuilder(tabsContent).append(tabStr).append("\r\n").toString();
			if (j < (dialogTabs.size() - 1))
			{
				tabsContent = new StringBuilder(tabsContent).append("\r\n").toString();
			}
		}

		// now substitute the tabs and the tabsContent into the template file
		result = charutil.replaceAllSubstrings(result, "$Tabs$", tabs);
		result = charutil.replaceAllSubstrings(result, "$TabsContent$", tabsContent);
		return result;
	}

	public THtmlTag formatHtmlValue(TDriverStructRecord record, Object V, int AbsoluteIndex,
			int ArrayIndex, int MAXWIDTH, int MAXLENGTH, boolean permitEditing)
	{
		// Renders one value as an HTML element. The value is first formatted with the field's
		// pattern or the type default. Read-only output is a text element; editable output is a
		// checkbox for booleans, a select for lookups, a textarea when ArraySize exceeds 128, and
		// an input otherwise.
		String pattern = record.FormatPattern;
		if (pattern.length() == 0)
		{
			pattern = objectutil.getDefaultPattern(record.FieldType);
		}

		String tmp = objectutil.applyPattern(V, pattern);
		String[] styleArray = null;
		String[] attributeName = null;
		String[] attributeValue = null;
		boolean widthSpecified = false;
		boolean textAlignSpecified = false;
		boolean styleSpecified = false;

		if (record.HtmlEditAttributes.length() > 0)
		{
			String styleString = record.HtmlEditAttributes;
			// HtmlEditAttributes is a space-separated list of name=value pairs, or a formula
			// starting with '=' that produces one; {FieldID} in the formula becomes the field's
			// FullID before evaluation.
			if (styleString.startsWith("="))
			{
				String styleFormula = charutil.replaceAllSubstrings(styleString,
						"{FieldID}", record.FullID);
				styleString = objectutil.convertToString(
						F.getFormulaEvaluator().getFormulaValue(styleFormula,
								getAbsoluteDiskIndex(AbsoluteIndex), -1));
			}
			String[] attrib = charutil.getSubStringArray(styleString, ' ',
					true);
			if ((attrib != null) && (attrib.length > 0))
			{
				attributeName = new String[attrib.length];
				attributeValue = new String[attrib.length];
				for (int i = 0; i < attrib.length; i++)
				{
					int pos = attrib[i].indexOf('=');
					// Entries without '=', or starting with '=', set no name or value.
					if (pos > 0)
					{
						attributeName[i] = attrib[i].substring(0, pos);
						attributeValue[i] = charutil.removeQuotes(attrib[i].substring(pos + 1));
						// widthSpecified is set by a width attribute or any value mentioning
						// WIDTH, such as style="width:80px"; it suppresses the default widths and
						// date classes below.
						if ((attributeName[i].equalsIgnoreCase("width"))
								|| (attributeValue[i].toUpperCase().indexOf("WIDTH") >= 0))
							widthSpecified = true;
						if (attributeValue[i].toUpperCase().indexOf("TEXT-ALIGN") >= 0)
							textAlignSpecified = true;
						if (attributeName[i].equalsIgnoreCase("style"))
							styleSpecified = true;
					}
				}

			}
		}

		// Read-only output: zero numbers with SuppressZeros, and empty text, become &nbsp;. Both
		// branches then build the same text element.
		if (permitEditing == false)
		{
			if (objectutil.isNumberField(record.FieldType)
					&& objectutil.isZero(V)
					&& (record.SuppressZeros == true))
			{
				tmp = "&nbsp;";
			}
			if (tmp.length() == 0)
			{
				tmp = "&nbsp;";
			}
			if ((tmp.toUpperCase().indexOf("<INPUT") < 0)
					&& (tmp.toUpperCase().indexOf("<TEXTAREA") < 0))
			{
				THtmlTag tag = new THtmlTag("text");
				tag.addContent(tmp);
				if (attributeName != null)
				{
					for (int i = 0; i < attributeName.length; i++)
					{
						tag.setProperty(attributeName[i], attributeValue[i]);
					}
				}
				return tag;
			}
			else
			{
				THtmlTag tag = new THtmlTag("text");
				tag.addContent(tmp);
				if (attributeName != null)
				{
					for (int i = 0; i < attributeName.length; i++)
					{
						tag.setProperty(attributeName[i], attributeValue[i]);
					}
				}
				return tag;
			}
		}

		if (objectutil.isBooleanField(record.FieldType))
		{
			THtmlTag tag = new THtmlTag("input");
			tag.setProperty("name", record.FullID);
			tag.setProperty("type", "checkbox");
			tag.setProperty("value", tmp);
			if (attributeName != null)
			{
				for (int i = 0; i < attributeName.length; i++)
				{
					tag.setProperty(attributeName[i], attributeValue[i]);
				}
			}
			boolean checked = false;
			// The checked state comes from a Boolean value, or from boolval of the value's string
			// form.
			if (V instanceof Boolean)
			{
				checked = ((Boolean) V).booleanValue();
			}
			else
			{
				checked = charutil.boolval(objectutil.convertToString(V));
			}
			if (checked == true)
			{
				tag.setProperty("checked", "checked");
			}
			return tag;
		}

		// Lookups rendered as a pull down list
		if (record.IsLookup == true)
		{
			THtmlTag tag = new THtmlTag("select");
			tag.setProperty("name", record.FullID);
			if (attributeName != null)
			{
				for (int i = 0; i < attributeName.length; i++)
				{
					tag.setProperty(attributeName[i], attributeValue[i]);
				}
			}
			String collectionID = record.FullID;
			// The lookup list uses the field's Formula as filter, for the row given by
			// AbsoluteIndex, and is rendered with the current text selected.
			TComboBoxColl collection = this.getComboBoxColl(collectionID, 
					new StringBuilder(record.Formula), this.getFormulaEvaluator(), false, false, AbsoluteIndex);
			if (collection != null)
			{
				String option = collection.toHtmlSelect(tmp);
				tag.setProperty("content", option);
			}
			return tag;
		}

		// long text fields rendered as a text area
		if (record.ArraySize > 128)
		{
			THtmlTag tag = new THtmlTag("textarea");
			if (attributeName != null)
			{
				for (int i = 0; i < attributeName.length; i++)
				{
					tag.setProperty(attributeName[i], attributeValue[i]);
				}
			}
			tag.addContent(tmp);
			return tag;
		}

		// Default render as a text input
		THtmlTag tag = new THtmlTag("input");
		tag.setProperty("name", record.FullID);
		// Field type 26 becomes a password input; number fields get a number input with a random
		// 4-character ID.
		if (record.FieldType == 26)
		{
			tag.setProperty("type", "password");
		}
		else if (objectutil.isNumberField(record.FieldType))
		{
			tag.setProperty("type", "number");

			tag.setProperty("ID", TPasswordService.generateSalt(4).toString());
		}
		else if (objectutil.isDateField(record.FieldType))
		{
			// Don't display zero date use default for date field
			if (record.FormatPattern.equalsIgnoreCase("MM-dd-yyyy HH:mm"))
			{
				tag.setProperty("type", "text");
			}
			else
			{
				tag.setProperty("type", "text");
			}
			// A Date at time 0, or a date string ending in '1969', is written as an empty value.
			if (V instanceof Date)
			{
				Date x = (Date) V;
				if (x.getTime() == 0)
					tmp = "";
			}
			else if (V instanceof String)
			{
				String x = V.toString();
				if (x.endsWith("1969"))
					tmp = "";
			}
		}
		else
		{
			tag.setProperty("type", "text");
		}

		tag.setProperty("onkeydown", "return keyDown(event,this);");
		if (attributeName != null)
		{
			for (int i = 0; i < attributeName.length; i++)
			{
				tag.setProperty(attributeName[i], attributeValue[i]);
			}
		}

		// Number inputs show empty for zero and have commas removed, so '1,250.00' becomes
		// '1250.00'.
		if (objectutil.isNumberField(record.FieldType))
		{
			tag.setProperty("class", "DefaultNumberInput");
			if (charutil.dval(tmp) == 0)
				tmp = "";
			tmp = charutil.removeChar(tmp, ',');
		}
		else if (objectutil.isDateField(record.FieldType))
		{
			if (widthSpecified == false)
			{
				if (record.FormatPattern.equalsIgnoreCase("MM-dd-yyyy"))
				{
					tag.setProperty("class", "DefaultDateInput");
				}
				else if (record.FormatPattern.equalsIgnoreCase("HH:mm:ss"))
				{
					tag.setProperty("class", "DefaultTimeInput");
				}
				else
				{
					tag.setProperty("class", "DefaultDateTimeInput");
				}
			}
		}
		else
		{
			// Other text inputs default to 150px wide, added after any existing style, unless a
			// width was given.
			String style = (tag.getProperty("style") == null) ? "width:150px" : tag
					.getProperty("style") + ";" + "width:150px";
			if (widthSpecified == false)
			{
				tag.setProperty("style", style);
			}
		}
		if ((objectutil.isNumberField(record.FieldType) == false)
				&& (objectutil.isDateField(record.FieldType) == false))
		{
			// maxlength is written only for text fields, and only when MAXLENGTH is positive.
			if (MAXLENGTH > 0)
			{
				tag.setProperty("maxlength", MAXLENGTH);
			}
		}
		tag.setProperty("value", tmp);
		return tag;
	}// end formatHtml

	public String getEmbeddedFieldInfo(int AbsoluteIndex, int action, String[] fields,
			Hashtable overRideValue)
	{
		// Builds one comma-separated entry per known field in fields, skipping unknown IDs. Action
		// 0 gives FullIDs, 1 type codes, 2 stored values (or overRideValue entries, '' when
		// missing), 3 format patterns, 4 Html values, and 5 rendered HTML elements. Null fields
		// give ''.
		if (fields == null)
			return "";
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			TDriverStructRecord record = (TDriverStructRecord) this.DriverStruct
					.getField(fields[i]);
			if (record == null)
				continue;
			switch (action)
			{
			case 0: // FULLID
				// Commas inside an ID are written as //comma// so the list still splits correctly
				// on commas.
				buff.append(","
						+ charutil.replaceAllSubstrings(record.FullID, ",", "//comma//"));
				break;
			case 1: // FIELDTYPE
				buff.append("," + Integer.toString(record.FieldType));
				break;
			case 2: // SAVEVALUE
			case 4: // SAVEHTMLVALUE
			case 5: // INITVALUE
				Object v = null;
				String out = "";

				if (action == 2)
				{
					if (overRideValue != null)
					{
						v = overRideValue.get(record.FullID);
						if (v == null)
							v = "";
					}
					else
						v = this.getField(record, AbsoluteIndex);

					out = objectutil
							.convertFieldTypeToString(record.FieldType, v);

				}
				else if (action == 4)
				{
					v = this.getFieldForHtml(record, AbsoluteIndex);
					out = objectutil
							.convertFieldTypeToString(record.FieldType, v);
				}
				else
				{ // action = 5
					// Subtotal rows, non-editable fields and non-lookup fields use their Html
					// value; editable lookups on detail rows use the raw stored key.
					if ((this.getSubtotalLevel(AbsoluteIndex) >= 0)
							|| (record.Html_Permit_Editing == false)
							|| (record.IsLookup == false))
					{
						v = this.getFieldForHtml(record, AbsoluteIndex);
					}
					else
					{
						v = this.getField(record, AbsoluteIndex);
					}
					boolean editFields = record.Html_Permit_Editing;
					THtmlTag tag = formatHtmlValue(record, v, AbsoluteIndex,
							record.AbsoluteIndex, 0, record.ArraySize, editFields);
					if (editFields == true)
					{
						tag.setProperty("onChange", "submitTableCell(this)");
					}
					out = tag.toString();
				}

				// Values are escaped with %%name%% markers so the list stays one comma-separated
				// line; '\r\n' is replaced before a lone '\r' or '\n', so a CRLF becomes a single
				// %%crlf%%. For example 'a,b' is sent as 'a%%comma%%b'.
				out = charutil.replaceAllSubstrings(out, ",", "%%comma%%");
				out = charutil.replaceAllSubstrings(out, "\r\n", "%%crlf%%");
				out = charutil.replaceAllSubstrings(out, "\r", "%%crlf%%");
				out = charutil.replaceAllSubstrings(out, "\n", "%%crlf%%");
				out = charutil.replaceAllSubstrings(out, "\"", "%%quot%%");
				out = charutil.replaceAllSubstrings(out, "'", "%%apos%%");
				out = charutil.replaceAllSubstrings(out, "<", "%%lt%%");
				out = charutil.replaceAllSubstrings(out, ">", "%%gt%%");
				out = charutil.replaceAllSubstrings(out, "{", "%%leftbrace%%");
				out = charutil.replaceAllSubstrings(out, "}", "%%rightbrace%%");
				buff.append("," + out);

				break;
			case 3: // FORMATPATTERN
				// Formula patterns send an empty entry. Other patterns have commas turned into '|'
				// and '#' into '9', so '#,##0.00' becomes '9|990.00'.
				if ((record.FormatPattern.startsWith("=")))
				{
					buff.append(",");
				}
				else
				{
					String pattern = charutil
							.replaceAllSubstrings(record.FormatPattern.trim(), ",", "|");
					pattern = charutil.replaceAllSubstrings(pattern, "#", "9");
					buff.append("," + pattern);
				}
				break;
			}
		}
		// Drops the leading comma added before the first entry.
		if (buff.length() > 0)
			buff.deleteCharAt(0);
		return buff.toString();
	}

	/**
	 * Fills overRideValue with the default values of a new record.
	 * 
	 * @param fields
	 * @param overRideValue
	 * @return the encoded key value, then "|", then the embedded field info of
	 *         the given fields
	 */
	public String getNewRecordDefaults(String[] fields, Hashtable overRideValue)
	{
		// Fills overRideValue with the insert default of each stored field. Calculated, virtual or
		// default-less fields get their type's error value; the rest have DefaultOnInsert
		// evaluated at index getRecordCount(), one past the last record, and converted to the
		// field type. Those values also become constants of a private evaluator, which computes
		// the new record's key expression.
		TFormulaEvaluator formulaEval = new TFormulaEvaluator();
		for (int i = 0; i < F.getDriverStruct().FieldColl.size(); i++)
		{
			TDriverStructRecord record = (TDriverStructRecord) F.getDriverStruct().FieldColl
					.get(i);
			if ((record.IsCalculated == true) || (record.IsVirtual == true)
					|| (record.DefaultOnInsert.trim().length() <= 0))
			{
				Object V = objectutil.getErrorValue(record.FieldType);
				overRideValue.put(record.FullID, V);
				continue;
			}

			String formula = record.DefaultOnInsert;
			String formattedValue = objectutil.convertToString(F.getFormulaEvaluator().getFormulaValue(formula, F.getRecordCount(), -1));
			Object V = objectutil.convertStringToFieldType(record.FieldType, formattedValue, -1);
			formulaEval.setConstant(record.FullID, V);
			overRideValue.put(record.FullID, V);
		}

		String key = TFormulaEvaluator.convertToString(formulaEval.getFormulaValue(this.getKeyExpression(),
				F.getRecordCount(), -1));
		// A key expression that is just a disk index is replaced by a generated key of the form
		// DISKINDEX^<driver ID>^<random 6-character salt>.
		if ("|DISKINDEX|ID_RESERVED_DISKINDEX|ID_RESERVED_EMBEDDED_DISKINDEX|"
				.indexOf(("|" + this.getKeyExpression().toUpperCase() + "|")) >= 0)
		{
			key = "DISKINDEX^" + this.AppDriverObj.DriverID.toString() + "^"
					+ TPasswordService.generateSalt(6);
		}
		// '|' in the key is escaped as //pipe// because '|' separates the key from the field info
		// in the result.
		key = charutil.replaceAllSubstrings(key, "|", "//pipe//");
		String embdFldInfo = getEmbeddedFieldInfo(-1, 2, fields, overRideValue);
		return key + "|" + embdFldInfo.toString();
	}

	// get a rowindex of a value
	public int getAbsoluteRecordFromKeyvalue(String keyvalue)
	{
		// DISKINDEX^ keys are decoded by TDataCollection.getDiskIndex. Any other key is found by
		// matching '(keyExpr)="value"' against all records. Returns -1, and logs it, when nothing
		// is found.
		int absoluteRecord = -1;
		if (keyvalue.toUpperCase().startsWith("DISKINDEX^"))
		{
			absoluteRecord = TDataCollection.getDiskIndex(keyvalue);
			if (absoluteRecord < 0)
			{
				MainWin.appendToLog("TAspectDriver", "getAbsoluteRecordFromKeyvalue", Thread
						.currentThread(), null, 4, "Cannot locate record with keyvalue="
						+ keyvalue);
			}
		}
		else
		{
			String expr = new StringBuilder("(").append(this.getKeyExpression()).append(")")
					.append("=").append("\"").append(keyvalue).append("\"").toString();
			absoluteRecord = this.getMatchingRecordAbsolute(expr, 0);
			if (absoluteRecord < 0)
			{
				MainWin.appendToLog("TAspectDriver", "getAbsoluteRecordFromKeyvalue", Thread
						.currentThread(), null, 4, "Cannot locate record with keyvalue="
						+ keyvalue + " Filter=" + expr);
			}
		}
		return absoluteRecord;
	}



    public String getRecordValues(String[] fieldNames, String[] keyValues, String navigatorField) {
        // For each key produces one line 'key|values|navigator|footer': values are the stored
        // values (action 2), navigator the formatted navigatorField value or empty, and footer the
        // rendered HTML (action 5). Lines are joined with '\n', and '|' and line feeds inside the
        // parts are escaped.
        StringBuilder outbuffer = new StringBuilder();
        TDriverStructRecord navfrec = DriverStruct.getField(navigatorField);
        int i;
        for (i = 0; i < keyValues.length; i++) {
            int recinx = -1;
            if (keyValues[i].toUpperCase().startsWith("DISKINDEX^")) {
                recinx = TDataCollection.getDiskIndex(keyValues[i]);
                if (recinx < 0) {
                    MainWin.appendToLog("TAspectDriver", "getRecordValues", Thread.currentThread(), null, 4, "Cannot locate record with keyvalue=" + keyValues[i]);
                }
            } else if (keyValues[i].indexOf('"') >= 0) {
                MainWin.appendToLog("TAspectDriver", "getRecordValues", Thread.currentThread(), null, 4, "Cannot locate record with keyvalue=" + keyValues[i]);
            } else {
                String filter = "(" + getKeyExpression() + ")=" + "\"" + keyValues[i] + "\"";
                recinx = getMatchingRecordAbsolute(filter, 0);
                if (recinx < 0) {
                    MainWin.appendToLog("TAspectDriver", "getRecordValues", Thread.currentThread(), null, 4, "Cannot locate record with keyvalue=" + keyValues[i] + " Filter=" + filter);
                }
            }
            if (recinx >= 0) {
                //get the values for each field
                String colvalue = getEmbeddedFieldInfo(recinx, 2, fieldNames, null);
                String footer = getEmbeddedFieldInfo(recinx, 5, fieldNames, null);
                colvalue = charutil.replaceAllSubstrings(colvalue, "|", "%%pipe%%");
                colvalue = charutil.replaceAllSubstrings(colvalue, "\n", "%%linefeed%%");
                outbuffer.append("\n");
                outbuffer.append(keyValues[i]+"|");
                outbuffer.append(colvalue);
                if (navfrec != null) {
                    String navvalue = objectutil.convertFieldTypeToString(navfrec.FieldType, getFieldAbsolute(navfrec, recinx));
                    navvalue = charutil.replaceAllSubstrings(navvalue, "\"", "%%quot%%");
                    outbuffer.append("" + "|" + navvalue);
                } else {
                    outbuffer.append("|");
                }
                footer = charutil.replaceAllSubstrings(footer, "|", "%%pipe%%");
                footer = charutil.replaceAllSubstrings(footer, "\n", "%%linefeed%%");
                outbuffer.append("|" + footer);
            }
        }
        if (outbuffer.length() > 0) outbuffer.deleteCharAt(0);  // remove initial record separator
        System.out.println("TAspectDriver.getRecordValues=" + outbuffer.toString());
        return outbuffer.toString();
    }
	
    public THtmlTag getSelectDisplayControl(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo) {
        THtmlTag selectdiv = new THtmlTag("li");
        selectdiv.setProperty("class", "TableHeaderSelectDisplay");
        // SELECTDISPLAY and EDITDISPLAY default to true when absent. The select is always written,
        // hidden with display:none when SELECTDISPLAY is false, and the edit icon appears only
        // when both are true.
        boolean showselecttoggle = displayinfo.containsKey("SELECTDISPLAY") ? charutil.boolval(charutil.removeQuotes((String) displayinfo.get("SELECTDISPLAY"))) : true;
        boolean showeditdialog = displayinfo.containsKey("EDITDISPLAY") ? charutil.boolval(charutil.removeQuotes((String) displayinfo.get("EDITDISPLAY"))) : true;
        THtmlTag seldisplay = new THtmlTag("select");
        seldisplay.setProperty("content", displayencoder.toHtmlSelect());
        seldisplay.setProperty("id", "SelectDisplay1" + servlet.toLowerCase());
        seldisplay.setProperty("onChange", "displaySelected1(this,'" + servlet.toLowerCase() + "',false)");
        if (showselecttoggle) {
            seldisplay.setProperty("style", "width:300px");
            selectdiv.append(seldisplay);
        } else {
            seldisplay.setProperty("style", "display:none");
            selectdiv.append(seldisplay);
        }
        if (showselecttoggle && showeditdialog) {
            THtmlTag dialog = new THtmlTag("div");
            dialog.setProperty("id", "display_" + servlet.toLowerCase());
            dialog.setProperty("onClick", "openDisplayDialog('" + servlet.toLowerCase() + "',this)");
            dialog.setProperty("class", "DisplayDialogIconEditDisplay");
            selectdiv.append(dialog);
        }
        return selectdiv;
    }

    public THtmlTag getTableMenu(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo) {

        // Builds the table's popup menu: the fixed Refresh, Customize, Print, Export and Info
        // items, then custom items from the MENU option, then FAQ, How To and Video items.
        THtmlTag content = new THtmlTag("ul");

        THtmlTag item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('refreshTable','" + servlet.toLowerCase() + "')");
        item.addContent("Refresh");
        content.append(item);

        boolean showeditdialog = displayinfo.containsKey("EDITDISPLAY") ? charutil.boolval(charutil.removeQuotes((String) displayinfo.get("EDITDISPLAY"))) : true;
        if (showeditdialog) {
            item = new THtmlTag("li");
            item.setProperty("onclick", "tableMenuitemSelected('openDisplayDialog','" + servlet.toLowerCase() + "')");
            item.addContent("Customize");
            content.append(item);
        }

        item = new THtmlTag("li");
        item.addContent("<hr>");
        content.append(item);

        item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('printTable','" + servlet.toLowerCase() + "')");
        item.addContent("Print");
        content.append(item);

        item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('exportTable','" + servlet.toLowerCase() + "')");
        item.addContent("Export");
        content.append(item);

        item = new THtmlTag("li");
        item.setProperty("onclick", "tableMenuitemSelected('debugAttributes','" + servlet.toLowerCase() + "')");
        item.addContent("Info");
        content.append(item);

        if (displayinfo.containsKey("MENU")) {
            String menustr = charutil.removeQuotes((String) displayinfo.get("MENU"));
            String menuitems[] = charutil.getSubStringArray(menustr, ',', true);
            if (menuitems != null && menuitems.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);

                for (int i = 0; i < menuitems.length; i++) {
                    // each entry is either "separator" or "caption|function"
                    String[] menuitem = charutil.getSubStringArray(menuitems[i], '|', true);
                    if (menuitem != null && menuitem.length > 0) {
                        // An entry with one part other than 'separator', or with more than two
                        // parts, is ignored.
                        if (menuitem.length == 1 && menuitem[0].equalsIgnoreCase("separator")) {
                            item = new THtmlTag("li");
                            item.addContent("<hr>");
                            content.append(item);
                        } else if (menuitem.length == 2) {
                            item = new THtmlTag("li");
                            item.setProperty("onclick", "tableMenuitemSelected('" + menuitem[1] + "','" + servlet.toLowerCase() + "')");
                            item.addContent(menuitem[0]);
                            content.append(item);
                        }
                    }
                }
            }
        }

        String f = "";
        // FAQ, procedure and video lists come from the options, or otherwise from the #Faq,
        // #Procedure and #Video evaluator constants.
        if (displayinfo.containsKey("FAQ")) {
            f = charutil.removeQuotes((String) displayinfo.get("FAQ"));
        } else if (getFormulaEvaluator().getConstant("#Faq") != null) {
            f = objectutil.convertToString(getFormulaEvaluator().getConstant("#Faq"));
        }
        if (f.length() > 0) {
            String[] faqlist = charutil.getSubStringArray(f, ',', true);
            if (faqlist != null && faqlist.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);
                for (int i = 0; i < faqlist.length; i++) {
                    String supporttaskinfo = TFormulaEvaluator.getSupportTaskInfo(faqlist[i]);
                    // Each support task info string is split on '^' into collection number, area
                    // and description.
                    String faqcollno = charutil.getElement(supporttaskinfo, 0, '^');
                    String faqarea = charutil.getElement(supporttaskinfo, 1, '^');
                    String faqdescription = charutil.getElement(supporttaskinfo, 2, '^');
                    // '&' in FAQ titles is escaped as &amp;; How To titles are written as they
                    // come.
                    String title = "FAQ: " + charutil.replaceAllSubstrings(faqdescription, "&", "&amp;");
                    item = new THtmlTag("li");
                    item.setProperty("onclick", "inspectFAQ('" + faqlist[i] + "','" + faqcollno + "','" + faqarea + "','" + title + "')");
                    item.addContent(title);
                    content.append(item);
                }
            }
        }

        String p = "";
        if (displayinfo.containsKey("PROCEDURE")) {
            p = charutil.removeQuotes((String) displayinfo.get("PROCEDURE"));
        } else if (getFormulaEvaluator().getConstant("#Procedure") != null) {
            p = objectutil.convertToString(getFormulaEvaluator().getConstant("#Procedure"));
        }
        if (p.length() > 0) {
            String[] prclist = charutil.getSubStringArray(p, ',', true);
            if (prclist != null && prclist.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);
                for (int i = 0; i < prclist.length; i++) {
                    String supporttaskinfo = TFormulaEvaluator.getSupportTaskInfo(prclist[i]);
                    String proccollno = charutil.getElement(supporttaskinfo, 0, '^');
                    String procarea = charutil.getElement(supporttaskinfo, 1, '^');
                    String procdescription = charutil.getElement(supporttaskinfo, 2, '^');
                    String title = "How To: " + procdescription;
                    item = new THtmlTag("li");
                    item.setProperty("onclick", "inspectProcedure('" + prclist[i] + "','" + proccollno + "','" + procarea + "','" + title + "')");
                    item.addContent(title);
                    content.append(item);
                }
            }
        }

        String v = "";
        if (displayinfo.containsKey("VIDEO")) {
            v = charutil.removeQuotes((String) displayinfo.get("VIDEO"));
        } else if (getFormulaEvaluator().getConstant("#Video") != null) {
            v = objectutil.convertToString(getFormulaEvaluator().getConstant("#Video"));
        }
        if (v.length() > 0) {
            String[] vidlist = charutil.getSubStringArray(v, ',', true);
            if (vidlist != null && vidlist.length > 0) {
                item = new THtmlTag("li");
        		item.addContent("<hr>");
        		content.append(item);
                for (int i = 0; i < vidlist.length; i++) {
                    String title = "Video: " + TFormulaEvaluator.getVideoTitle(vidlist[i]);
                    item = new THtmlTag("li");
                    item.setProperty("onclick", "openVideoView('','" + vidlist[i] + "','" + title + "')");
                    item.addContent(title);
                    content.append(item);
                }
            }
        }

        return content;
    }

    public THtmlTag oldgetTableMenu(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo) {

        // Builds an Options drop-down from the MENU option as raw HTML inside a list item; each
        // item calls its function with the lower-cased servlet name. exportToHtml places this in
        // the table header, and it always ends with &nbsp;.
        THtmlTag menucontainer = new THtmlTag("li");
        menucontainer.setProperty("class", "TableHeaderMenu");

        if (displayinfo.containsKey("MENU")) {
            String menustr = charutil.removeQuotes((String) displayinfo.get("MENU"));
            String menuitems[] = charutil.getSubStringArray(menustr, ',', true);
            if (menuitems != null && menuitems.length > 0) {
                StringBuilder menuelements = new StringBuilder();

                menuelements.append("<ul class='dmenu' style='display:inline-block'>");
                menuelements.append("\t<li class='dmenu'>");
                menuelements.append("\t\t<span class='dmenu' onclick=\"javascript:menuOpen('menu" + servlet.toLowerCase() + "')\" _onmouseover=\"menuOpen('menu458074')\" onmouseout=\"menuSetTimeout()\">Options</span>");
                menuelements.append("\t\t<div class='dmenu' id='menu" + servlet.toLowerCase() + "' onmouseover=\"menuCancelTimeout()\" onmouseout=\"menuSetTimeout()\" isMenu='true'>");
                for (int i = 0; i < menuitems.length; i++) {
                    String[] menuitem = charutil.getSubStringArray(menuitems[i], '|', true);
                    if (menuitem != null && menuitem.length > 0) {
                        if (menuitem.length == 1 && menuitem[0].equalsIgnoreCase("separator")) {
                            menuelements.append("\t\t\t<span class='dmenuitem'>--------------------</span>");
                        } else if (menuitem.length == 2) {
                            menuelements.append("\t\t\t<span class='dmenuitem' onclick=\"" + menuitem[1] + "('" + servlet.toLowerCase() + "')\">" + menuitem[0] + "</span>");
                        }
                    }
                }
                menuelements.append("\t\t</div>");
                menuelements.append("\t</li>");
                menuelements.append("</ul>");

                THtmlTag menu = new THtmlTag("text");
                menu.setProperty("content", menuelements.toString());

                menucontainer.append(menu);
            }
        }
        menucontainer.addContent("&nbsp;");

        return menucontainer;
    }

    public THtmlTag getTableRecordCount(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo, int recordrangefrom, int recordrangeto, boolean showrecordcount) {
        THtmlTag paging = new THtmlTag("li");
        paging.setProperty("class", "TableRecordCount");
        THtmlTag paginginfo = new THtmlTag("span");
        paginginfo.setProperty("class", "TableRecordCountSpan");
        // Shows 'from+1 - to of count', so range 0..25 of 120 rows reads '1 - 25 of 120'; the
        // count is the filtered record count.
        paginginfo.setProperty("content", ((Integer) (recordrangefrom + 1)).toString() + " - " + ((Integer) (recordrangeto)).toString() + " of " + ((Integer) (getRecordCount())).toString());
        if (!showrecordcount) paging.setProperty("style", "display:none");
        paging.append(paginginfo);
        return paging;
    }

    public THtmlTag getTableTimestamp(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo, boolean showtimestamp, boolean showtimestampcount) {
        THtmlTag timestampcontainer = new THtmlTag("li");
        timestampcontainer.setProperty("class", "TableTimestampContainer");
        THtmlTag timestamp = new THtmlTag("span");
        timestamp.setProperty("ID", "table_updated_" + servlet.toLowerCase());
        // The timestamp span starts empty and is filled on the client through its table_updated_
        // ID.
        if (showtimestamp) {
            timestamp.setProperty("class", "TableTimestamp");
        } else {
            timestamp.setProperty("class", "TableTimestampHidden");
        }
        timestamp.setProperty("content", "");
        if (!showtimestampcount) timestampcontainer.setProperty("style", "display:none");
        timestampcontainer.append(timestamp);
        return timestampcontainer;
    }

    public THtmlTag getTableControlIcons(String servlet, TDriverDisplay displayencoder, Hashtable displayinfo, String graphconfiguration, int recordcount, int pagesize, boolean hasnoparentrelationship, boolean hasfurtherpermissions, boolean iseditallowed) {

        StringBuilder temp = new StringBuilder();
        THtmlTag controlcontainer = new THtmlTag("li");

        controlcontainer.setProperty("class", "TableControls");

        temp.setLength(0);

        THtmlTag dmenuparent = new THtmlTag("ul");
        dmenuparent.setProperty("class", "TableControlsUL");

        // exportToHtml passes bCanAdd, bCanDelete and bCanSelect as the last three arguments, so
        // the add icon follows bCanAdd and the delete icon needs both bCanDelete and bCanSelect.
        if (hasnoparentrelationship) {
            THtmlTag addrec = new THtmlTag("li");
            addrec.setProperty("class", "TableIconAdd");
            addrec.setProperty("onclick", "insertTableRecord('" + servlet.toLowerCase() + "')");
            dmenuparent.append(addrec);
        }

        if (hasfurtherpermissions && iseditallowed) {
            THtmlTag deleterec = new THtmlTag("li");
            deleterec.setProperty("class", "TableIconDelete");
            deleterec.setProperty("onclick", "deleteTableRecords('" + servlet.toLowerCase() + "')");
            dmenuparent.append(deleterec);
        }

        // The graph icon appears unless the configuration is empty or '0'.
        if (graphconfiguration.length() > 0 && !graphconfiguration.equalsIgnoreCase("0")) {
            THtmlTag graph = new THtmlTag("li");
            graph.setProperty("onClick", "displayChart1('" + servlet.toLowerCase() + "',this)");
            graph.setProperty("class", "TableIconGraph");
            dmenuparent.append(graph);
        }

        // paging controls only when the records do not fit on one page
        if (pagesize > 0 && recordcount > pagesize) {
            // For example, 120 records with a page size of 25 show the first, previous, next and
            // last icons.
            THtmlTag first = new THtmlTag("li");
            first.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','first','','true')");
            first.setProperty("class", "TableIconFirst");
            dmenuparent.append(first);

            THtmlTag prev = new THtmlTag("li");
            prev.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','prev','','true')");
            prev.setProperty("class", "TableIconPrev");
            dmenuparent.append(prev);

            THtmlTag next = new THtmlTag("li");
            next.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','next','','true')");
            next.setProperty("class", "TableIconNext");
            dmenuparent.append(next);

            THtmlTag last = new THtmlTag("li");
            last.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','last','','true')");
            last.setProperty("class", "TableIconLast");
            dmenuparent.append(last);

        }

        THtmlTag refresh = new THtmlTag("li");
        refresh.setProperty("onClick", "refreshTable('" + servlet.toLowerCase() + "','refresh','','true')");
        refresh.setProperty("class", "TableIconRefresh");
        dmenuparent.append(refresh);

        THtmlTag menu = new THtmlTag("li");
        menu.setProperty("onClick", "showTableMenu(this,'" + servlet.toLowerCase() + "')");
        menu.setProperty("class", "TableIconMenu");
        dmenuparent.append(menu);

        controlcontainer.append(dmenuparent);

        return controlcontainer;
    }	



  /**
   * Collects exportToHtml output in memory. Strings that are blank after trimming are dropped, and
   * the quoting variant wraps a value in double quotes without escaping it.
   */
  public class TExportHtmlOutput {
    StringBuilder sContent = new StringBuilder();

    public void writeString(String sValue) {
      if (sValue.trim().length() > 0) {
        sContent.append(sValue);
      }
    }

    public void writeString(String sValue, boolean checkWhiteSpace) {
      if (sValue.trim().length() > 0) {
        if (checkWhiteSpace) {
          sContent.append('"' + sValue + '"');
        }
        else {
          sContent.append(sValue);
        }
      }
    }

    public void write_crlf() {
      sContent.append("\r\n");
    }

    public String getContent() {
      return sContent.toString();
    }

  }

  /**
   * Renders the filtered rows as an HTML table together with its controls, dialogs and client
   * metadata. Behaviour is driven by the options table (CANEDIT, CANADD, EMBEDVALUES, VER and
   * others), and PREPAREEMAIL in the versioned ID strips interaction for email. Sorted fields with
   * sections enabled insert section header rows, and each row carries its key, subtotal level,
   * embedded values and a CRC.
   */
  public synchronized String exportToHtml(String sPassword,
      boolean bClassPrefixedByColumn, String sTableClass, String sStyle,
      boolean bTHead, boolean bBorder, String sCaption, int nStartRecord,
      int nMaxRecords, String sTableID, Hashtable options,
      String sDocumentID, String sWidget, String sContainerItemID,
      TDriverDisplay display, String sTableIDPlusVersion) {
    // Makes sure a column list exists: the default display is loaded when the filtered list is
    // empty, and otherwise one is built from the structure.
    if (AspectDriverFilter.ColumnList == null) {
      if (AspectDriverFilter.FilteredList.size() == 0) {
        AspectDriverFilter.loadDisplay("", true);
      }
      if (AspectDriverFilter.ColumnList == null) {
        AspectDriverFilter.initializeDisplayFromStructure();
      }
    }

    TAppDisplaysObject column;
    TDriverStructRecord field;
    String key;
    String value;

    // Fields on which we have to start new sections
    String sSortFields[] = null;

    ArrayList sectionRecord = new ArrayList();

    // Fields beginning with __TABLEROW
    TDriverStructRecord rowFields[];
    ArrayList rowFieldList = new ArrayList();

    boolean sectionCollapse = false;
    String sectionID = "";

    // The table class is used as the column class prefix.  If bClassPrefixedByColumn is set, the cells get the
    // class <tableclass>_<columnid>, so you can specify column-specific formatting.
    String columnClassPrefix = sTableClass.toLowerCase();

    THtmlTag tag;
    StringBuilder sTDclass;

    String sError = "";
    int maxRecords;
    int countRecords = getRecordCount();
    // The last row written (exclusive): start 20 and max 25 over 30 rows writes rows 20..29, and
    // nMaxRecords <= 0 writes to the end.
    maxRecords = nMaxRecords > 0 ? Math.min(countRecords, nStartRecord + nMaxRecords) : countRecords;
    int countColumns;

    NumberFormat numberFormat;

    // The record index used for the select list; it is also used afterwards when evaluating cell classes outside the row loop.
    int nSelectRecordIndex = 0;

    Date dNow = new Date();

    String sLoadingImageUrl = Application.getTokenValue("ImageHostUrl");

    // Create an array indexed just as the columns in the column list, so we don't have to do a lookup every record later.
    TDriverStructRecord column_field[] = new TDriverStructRecord[AspectDriverFilter.ColumnList.size()];
    // column_field runs parallel to ColumnList; a column whose StructureFieldID is not in the
    // structure holds null.
    for (int i = 0; i < AspectDriverFilter.ColumnList.size(); i++) {
      column = (TAppDisplaysObject) AspectDriverFilter.ColumnList.get(i);
      column_field[i] = (TDriverStructRecord) DriverStruct.getField(column.StructureFieldID);
    }
    countColumns = column_field.length;

    int nFieldCollIndex;
    for (nFieldCollIndex = 0; nFieldCollIndex < DriverStruct.FieldColl.size(); nFieldCollIndex++) {
      TDriverStructRecord dsRec = (TDriverStructRecord) DriverStruct.FieldColl.get(nFieldCollIndex);
      // Fields whose ID starts with __TABLEROW become row attributes named by the rest of the ID
      // after its first 10 characters, so __TABLEROWcolor becomes 'color'.
      if (dsRec.ID.toUpperCase().startsWith("__TABLEROW")) {
        rowFieldList.add(dsRec);
      }
    }

    rowFields = new TDriverStructRecord[rowFieldList.size()];
    for (int i = 0; i < rowFieldList.size(); i++) {
      rowFields[i] = (TDriverStructRecord) rowFieldList.get(i);
    }

    // Sort fields with Html_Enable_Sections start a new section header whenever their value
    // changes.
    sSortFields = AspectDriverFilter.getSortFields();

    if (sSortFields != null) {
      for (int i = 0; i < sSortFields.length; i++) {
        field = (TDriverStructRecord) DriverStruct.getField(sSortFields[i]);
        if (field.Html_Enable_Sections) {
          sectionRecord.add(field);
        }
      }
    }
    else {
      System.out.println("no sort fields defined for driver: " + AppDriverObj.DriverID);
    }


    boolean bFilterForSubtotal = display.subtotalsOnly();
    String sSubtotalFieldList = "";

    // In subtotal-only mode a column is shown only if it subtotals (CalcSubtotal or
    // SubtotalAsFormula) or is a break field. Break fields are held as '|A||B|' for indexOf tests
    // on '|ID|'.
    if (bFilterForSubtotal) {
      String[] subtotalFieldList = display.getSubtotalFields();
      if (subtotalFieldList != null) {
        for (int i = 0; i < subtotalFieldList.length; i++) {
          sSubtotalFieldList += "|" + subtotalFieldList[i] + "|";
        }
      }
      sSubtotalFieldList = sSubtotalFieldList.toUpperCase();
    }

    // Get the necessary options
    boolean bCanSelect = (options.containsKey("CANSELECT")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANSELECT"))));
    boolean bCanAdd = (options.containsKey("CANADD")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANADD"))));
    if (display.subtotalsOnly()) {   // we can't add records to a subtotaled table.
      bCanAdd = false;
    }

    boolean bCanDelete = (options.containsKey("CANDELETE")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANDELETE"))));
    boolean bCanEdit = (options.containsKey("CANEDIT")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("CANEDIT"))));

    boolean bDialogOnly = (options.containsKey("DIALOGONLY")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("DIALOGONLY"))));

    String sInsertPosition = (options.containsKey("INSERTPOSITION")) ?
        charutil.removeQuotes((String) options.get("INSERTPOSITION")) :
        "TOP";
    // An email rendering (PREPAREEMAIL=TRUE in the versioned table ID) turns off editing,
    // deleting, adding and selecting.
    boolean bPrepareEmail = (sTableIDPlusVersion.toUpperCase().indexOf("PREPAREEMAIL=TRUE") >= 0);
    if (bPrepareEmail) {
      bCanEdit = false;
      bCanDelete = false;
      bCanAdd = false;
      bCanSelect = false;
    }

    boolean bIsDisplayed = true;
    if (options.containsKey("STYLE")) {
      if (((String) options.get("STYLE")).toUpperCase().indexOf("DISPLAY:NONE") >= 0) {
        bIsDisplayed = false;
      }
    }

    // Get the Inspect Menu - first from the export options, otherwise from the #InspectMenu constant.
    boolean bInspectMenu = false;
    TDriverInspect inspectMenu = null;
    String sInspectMenu;
    // Inspect menu: the INSPECTMENU option wins, and the #InspectMenu evaluator constant is used
    // otherwise; email renderings get none.
    if (bPrepareEmail == false) {
      sInspectMenu = "";
      if (options.containsKey("INSPECTMENU")) {
        bInspectMenu = charutil.removeQuotes((String) options.get("INSPECTMENU")).trim().length() > 0;
        if (bInspectMenu) {
          sInspectMenu = charutil.removeQuotes((String) options.get("INSPECTMENU")).trim();
          inspectMenu = new TDriverInspect(sInspectMenu);
        }
      }
      if (bInspectMenu == false) {
        if (getFormulaEvaluator().getConstant("#InspectMenu") != null) {
          sInspectMenu = objectutil.convertToString(getFormulaEvaluator().getConstant("#InspectMenu"));
          if (sInspectMenu.length() > 0) {
            inspectMenu = new TDriverInspect(sInspectMenu);
            bInspectMenu = true;
          }
        }
      }
    }

    // Subtotal-only displays are not editable.
    if (display.subtotalsOnly()) {
      bCanEdit = false;
    }

    boolean bCanCloseDialog;
    if (options.containsKey("CANCLOSEDIALOG")) {
      bCanCloseDialog = charutil.boolval(charutil.removeQuotes((String) options.get("CANCLOSEDIALOG")));
    }
    else {
      bCanCloseDialog = true;
    }

    boolean bReadOnly;
    if (options.containsKey("READONLY")) {
      bReadOnly = charutil.boolval(charutil.removeQuotes((String) options.get("READONLY")));
    }
    else {
      bReadOnly = false;
    }

    boolean bAllFieldsVisible;
    if (options.containsKey("ALLFIELDSVISIBLE")) {
      bAllFieldsVisible = charutil.boolval(charutil.removeQuotes((String) options.get("ALLFIELDSVISIBLE")));
    }
    else {
      bAllFieldsVisible = false;
    }

    boolean bIsMobileDoc = (options.containsKey("ISMOBILEDOC")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("ISMOBILEDOC"))));

    boolean bRefreshOnInterval = (options.containsKey("REFRESHONINTERVAL")) &&
        (charutil.boolval(charutil.removeQuotes((String) options.get("REFRESHONINTERVAL"))));

    boolean bTimeStamp;
    if (options.containsKey("TIMESTAMP")) {
      bTimeStamp = charutil.boolval(charutil.removeQuotes((String) options.get("TIMESTAMP")));
    }
    else {
      bTimeStamp = true;
    }

    boolean bDisplayDialog;
    if (options.containsKey("DISPLAYDIALOG")) {
      bDisplayDialog = charutil.boolval(charutil.removeQuotes((String) options.get("DISPLAYDIALOG")));
    }
    else {
      bDisplayDialog = true;
    }

    // If we are emailing the display, we don't need the dialog or the timestamp.
    if (bPrepareEmail) {
      bTimeStamp = false;
      bDisplayDialog = false;
    }

    // Determine the key description
    String kfDescription = "ID";
    TDriverStructRecord kFieldDS = null;
    // KEYDESCRIPTION names the field shown as each row's readable key; the default field ID is
    // 'ID'.
    if (options.containsKey("KEYDESCRIPTION")) {
      kfDescription = charutil.removeQuotes((String) options.get("KEYDESCRIPTION"));
    }  // Field in which to look for the readable key description
    kFieldDS = (TDriverStructRecord) DriverStruct.getField(kfDescription);

    // The select, edit and inspect columns widen the colspan used by full-width rows.
    int nCountColumns = countColumns;
    if (bCanSelect) {
      nCountColumns += 1;
    }
    if (bCanEdit) {
      nCountColumns += 1;
    }
    if (bInspectMenu) {
      nCountColumns += 1;
    }

    Hashtable htLastSectionValues = new Hashtable();
    String sPathToCache = Application.getTokenValue("packageurl_greenlight");
    StringBuilder rowCRCsTotal;

    // Write the table parms as a data element on the page.
    TExportHtmlOutput srv = new TExportHtmlOutput();
    if (options.containsKey("VER")) {
      if (charutil.dval(charutil.removeQuotes((String) options.get("VER"))) == 2) {
        // VER selects the wrapper div; version 2 adds position:initial.
        srv.writeString("<div ID='div" + sTableID.toLowerCase() + "' class='OuterTableDiv' ' style='display:block;position:initial'>", false);
      }
      else {
        srv.writeString("<div ID='div" + sTableID.toLowerCase() + "' class='OuterTableDiv' ' style='display:block'>", false);
      }
      srv.write_crlf();
    }
    else {
      System.out.println("Ver not specified");
    }

    if (bInspectMenu) {
      srv.writeString(inspectMenu.getInspectMenuHtml(this, sTableID.toLowerCase()));
    }

    if (bPrepareEmail == false) {
      if (bDisplayDialog) {
        srv.writeString("<div ID='div" + sTableID.toLowerCase() + "pageargs' style='display:none'>__PageArgs__</div>", false);
        srv.write_crlf();
      }
    }

    boolean bTableMenu = true;
    if (options.containsKey("TABLEMENU")) {
      bTableMenu = charutil.boolval(charutil.removeQuotes((String) options.get("TABLEMENU")));
    }
    if (bPrepareEmail == false) {
      if (bTableMenu) {
        THtmlTag menuDiv = new THtmlTag("div");
        menuDiv.setProperty("ID", "TableMenu" + sTableID.toLowerCase());
        menuDiv.setProperty("class", "TableMenu");
        menuDiv.setProperty("style", "display:none");
        menuDiv.append(getTableMenu(sTableID, display, options));
        srv.writeString(menuDiv.toString());
        srv.write_crlf();
      }
    }

    // Write the dialog box for editing records
    String genericEditDialogID = "GenericEdit" + sTableID.toLowerCase();
    String EditDialogID = "";
    String originalEditDialogID = "";

    String cachedDialog = "";
    // ORIGINALEDITDIALOGID takes precedence over EDITDIALOGID.
    if (options.containsKey("ORIGINALEDITDIALOGID")) {
      EditDialogID = charutil.removeQuotes((String) options.get("ORIGINALEDITDIALOGID"));
      originalEditDialogID = EditDialogID;
    }
    else if (options.containsKey("EDITDIALOGID")) {
      EditDialogID = charutil.removeQuotes((String) options.get("EDITDIALOGID"));
      originalEditDialogID = EditDialogID;
    }

    if ((bCanEdit || bDialogOnly) && (bRefreshOnInterval == false) && (!EditDialogID.equalsIgnoreCase("none")))  // a referenced dialog is read from the cache, otherwise a generic dialog is built
    {
      // A referenced dialog is 'documentID|widget|containerID|dialogID' with an optional fifth
      // child ID. 'D|W|C|Edit' replaces __DialogID__ with 'Edit' and uses 'Edit' as the dialog ID,
      // while 'D|W|C|Edit|X' uses 'X' and 'EditX'.
      if ((EditDialogID.length() > 0) && (!EditDialogID.toUpperCase().startsWith("GENERIC"))) {
        String documentID;
        String widget;
        String containerID;

        String idStrings[] = charutil.getSubStringArray(EditDialogID, '|', true);
        if (idStrings != null && idStrings.length >= 4) {
          documentID = idStrings[0];
          widget = idStrings[1];
          containerID = idStrings[2];
          String getPath = "DocumentID=" + documentID +
              "&Widget=" + widget +
              "&ContainerItemID=" + containerID +
              "&text=true";

          cachedDialog =
              TFormulaEvaluator.getCache().getCachedContent(0,
                  Application.getAspectHashID(),
                  getPath,
                  false,
                  "",
                  "");

          if (idStrings.length == 5) {
            // OK, we have the Dialog's HashID (a child dialog was selected)
            cachedDialog = charutil.replaceAllSubstrings(cachedDialog, "__DialogID__", idStrings[4]);
            EditDialogID = idStrings[3] + idStrings[4];
          }
          else {
            cachedDialog = charutil.replaceAllSubstrings(cachedDialog, "__DialogID__", idStrings[3]);
            EditDialogID = idStrings[3];
          }
          srv.writeString(cachedDialog);
          srv.write_crlf();
        }
      }
      else {
        // Generic dialog: its ID is stored back into options, so the EditDialogID attribute
        // written below names it.
        EditDialogID = genericEditDialogID;
        originalEditDialogID = EditDialogID;
        options.put("EDITDIALOGID", EditDialogID);
        tag = new THtmlTag("div");
        tag.setProperty("ID", EditDialogID);
        tag.setProperty("class", "default_table_dialog");
        tag.setProperty("style", "height:auto; width:100%; max-width:500px; display:none; padding:5px");
        THtmlTag subTag = new THtmlTag("div");
        subTag.setProperty("class", "EditDialogCloseIcon");
        subTag.setProperty("onClick", "setVisible('" + EditDialogID + "',false)");
        tag.addContent(subTag);
        THtmlTag table = new THtmlTag("table");
        table.setProperty("style", "width:100%");
        THtmlTag subTable = new THtmlTag("tr");
        subTag = new THtmlTag("td");
        subTag.setProperty("content", "<b>Edit Record</b>");
        subTable.addContent(subTag.toString());
        table.addContent(subTable.toString());
        subTable = new THtmlTag("table");
        // Every editable, non-calculated field gets a row whose input holds record 0's value.
        for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
          if ((((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).IsEditable) &&
              (!((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).IsCalculated)) {
            THtmlTag subTag0 = new THtmlTag("tr");
            subTag = new THtmlTag("td");
            subTag.setProperty("content", ((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).Description);
            subTag0.addContent(subTag.toString());
            subTag = new THtmlTag("td");
            THtmlTag valueTag = formatHtmlValue((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl),
                getFieldForHtml((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl), 0),
                0, nFieldCollIndex, -1, -1, true);
            valueTag.setProperty("onChange", "submitDialogCell(this)");
            valueTag.setProperty("name", ((TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl)).FullID);
            subTag.addContent(valueTag);
            subTag0.addContent(subTag.toString());
            subTable.addContent(subTag0.toString());
          }
        }
        tag.addContent(subTable.toString());
        srv.writeString(tag.toString());
        srv.write_crlf();
      }
    }

    TDriverStructRecord ds;
    boolean bEmbed = false;
    String[] parms = null;
    String sEmbedValues = "";
    if (options.containsKey("EMBEDVALUES")) {
      sEmbedValues = charutil.removeQuotes((String) options.get("EMBEDVALUES")).trim();
    }
    // The embedded field list starts with EMBEDVALUES and then gains fields named in the cached
    // dialog, external and editable stored fields, key fields, and fields with a delete default;
    // duplicates are avoided by testing for ',ID,'.
    if (bCanEdit || bCanAdd || (sEmbedValues.length() > 0) || bDialogOnly) {
      // --- Determine which fields to include in the Embedded Values - need the key and all fields for editing
      StringBuilder sb = new StringBuilder();
      if (options.containsKey("EMBEDVALUES")) {
        sb.append(sEmbedValues);
      }
      else {
        System.out.println("No EmbedValues parameter specified");
      }

      // --- Add any fields in the dialog box, so that you don't have to add fields to the embed field list when you paste the dialog in from the library ----
      if (cachedDialog.length() > 0) {
        // Field names are found by scanning the upper-cased dialog for NAME=".."; names starting
        // with '_' are ignored, unknown names are reported in sError, and names that are not full
        // IDs produce a warning.
        String upperCachedDialog = cachedDialog.toUpperCase();
        String sFieldID;
        int pos, pos2;
        pos = -1;
        do {
          pos = upperCachedDialog.indexOf("NAME=\"", pos + 1);
          if (pos >= 0) {
            pos2 = upperCachedDialog.indexOf("\"", pos + 6);
            if (pos2 >= 0) {
              sFieldID = upperCachedDialog.substring(pos + 6, pos2);
              if (!sFieldID.startsWith("_")) {
                ds = DriverStruct.getField(sFieldID);
                if (ds == null) {
                  sError += "Invalid field in dialog.  Begin name with an underscore to suppress this message. " +
                      sFieldID + "<br>";
                  MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                      null, 4, "Invalid field in dialog: " + sFieldID);
                }
                else {
                  if (!sFieldID.equalsIgnoreCase(ds.FullID)) {
                    sError += "Use full ID - " + ds.FullID + " in dialog<br>";
                    MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                        null, 4, "Use full ID - " + ds.FullID + " in dialog");
                  }

                  // if this field is a unique field (not in the list), add it.
                  if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.FullID.toUpperCase() + ",") < 0) {
                    sb.append("," + ds.FullID);
                  }
                }
              }
            }
          }
        }
        while (pos > 0);

        // Now check the single-quoted name attributes
        pos = -1;
        // Single-quoted names are handled the same way, except that unknown ones are not reported.
        do {
          pos = upperCachedDialog.indexOf("NAME='", pos + 1);
          if (pos >= 0) {
            pos2 = upperCachedDialog.indexOf("'", pos + 6);
            if (pos2 >= 0) {
              sFieldID = upperCachedDialog.substring(pos + 6, pos2);
              ds = DriverStruct.getField(sFieldID);
              if (ds != null) {
                if (!sFieldID.equalsIgnoreCase(ds.FullID)) {
                  sError += "Use full ID - " + ds.FullID + " in dialog<br>";
                  MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                      null, 4, "Use full ID - " + ds.FullID + " in dialog");
                }

                // if this field is a unique field (not in the list), add it.
                if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.FullID.toUpperCase() + ",") < 0) {
                  sb.append("," + ds.FullID);
                }
              }
            }
          }
        }
        while (pos > 0);

        // Now check the Select dialog field
        // EXPRESSION:HTMLSELECT("tablenumberDefault","ISACTIVEDEFAULT","ID","DESCRIPTION",1, "Table Number","100",1))
        pos = -1;
        do {
          // For htmlSelect includes the field ID is the second quoted argument, read between the
          // first ',"' and the next quote.
          pos = upperCachedDialog.indexOf("EXPRESSION:HTMLSELECT(", pos + 1);
          if (pos >= 0) {
            pos = upperCachedDialog.indexOf(",\"", pos + 1);
            if (pos > 0) {
              pos2 = upperCachedDialog.indexOf("\"", pos + 2);
              if (pos2 >= 0) {
                sFieldID = upperCachedDialog.substring(pos + 2, pos2);
                ds = (TDriverStructRecord) DriverStruct.getField(sFieldID);
                if (ds != null) {
                  if (!sFieldID.equalsIgnoreCase(ds.FullID)) {
                    sError += "Use full ID - " + ds.FullID + " in dialog<br>";
                    MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
                        null, 4, "Use full ID - " + ds.FullID + " in dialog");
                  }

                  // if this field is a unique field (not in the list), add it.
                  if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.FullID.toUpperCase() + ",") < 0) {
                    sb.append("," + ds.FullID);
                  }
                }
              }
            }
          }
        }
        while (pos > 0);
      }

      // Add all external and editable fields that are not calculated
      for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
        ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl);

        // A field not yet listed is added when it is external and not calculated, or stored and
        // editable.
        if (sb.indexOf("," + ds.ID) < 0) {   // field does not exist in list.  Skip the field if it is calculated, add otherwise.
          if (ds.IsExternalStructField && (ds.IsCalculated == false)) {
            sb.append("," + ds.ID);
          }
          else if (ds.IsCalculated == false) {
            if (ds.Html_Permit_Editing || ds.IsEditable) {
              sb.append("," + ds.ID);
            }
          }
        }
      }  // next field

      // Make sure the fields of the key expression are embedded.
      String keyFields[] = getFormulaEvaluator().getFieldIDsInExpression(F.getKeyExpression());
      // An expression whose fields cannot be extracted is reported; otherwise every key field is
      // appended if it is missing.
      if ((keyFields == null) || (keyFields.length <= 0)) {
        if (sError.length() > 0)
          sError += "<br>";
        sError += "No fields in key: " + F.getKeyExpression();
      }
      else {
        String sEmbed = sb.toString().toUpperCase() + ",";
        for (int x = 0; x < keyFields.length; x++) {
          if (sEmbed.indexOf("," + keyFields[x].toUpperCase() + ",") < 0) {
            sb.append("," + keyFields[x]);
            sEmbed = sb.toString().toUpperCase() + ",";
          }
        }
      }

      for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
        ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl);
        // Fields with a DefaultOnDelete and no external file are embedded as well; the same set is
        // listed in aspectOnDelete.
        if ((ds.DefaultOnDelete.length() > 0) && ((ds.External_Data_Is_External == false) ||
            (ds.External_Data_Filename.trim().length() == 0))) {
          if ((sb.toString().toUpperCase() + ",").indexOf("," + ds.ID.toUpperCase() + ",") < 0) {
            sb.append("," + ds.ID);
          }
        }
      }  // next Field Description

      if (sb.length() > 0) {
        bEmbed = true;
        if (sb.charAt(0) == ',') {
          sb.deleteCharAt(0);
        }
        parms = charutil.getSubStringArray(sb.toString(), ',', true);
      }
    }

    if (F.getKeyExpression().trim().length() == 0) {
      sError += "Missing key expression";
      MainWin.appendToLog("TAspectDriver", "exportToHtml", Thread.currentThread(),
          null, 4,
          "Missing key expression in driver " + F.getAppDriversObject().DriverID.toString());
    }

    String sDisplayOptionsCRC = "";
    // The display options dialog lists visible fields filtered by INCLUDEFIELDS or EXCLUDEFIELDS
    // (matched on upper-cased ID), plus hidden fields marked ' [hidden]' when ALLFIELDSVISIBLE is
    // true. Each entry is 'Description^FullID'.
    if ((bDisplayDialog) && (options.containsKey("VER"))) {
      ArrayList fieldList;
      ArrayList includeList = null;
      ArrayList excludeList = null;
      String[] fieldMask;
      TDriverStructRecord dsRec;

      if (options.containsKey("INCLUDEFIELDS")) {
        fieldMask = charutil.getSubStringArray(
            charutil.removeQuotes((String) options.get("INCLUDEFIELDS")).toUpperCase(), ',', true);
        if (fieldMask != null) {
          if (fieldMask.length > 0) {
            includeList = new ArrayList();
            for (int x = 0; x < fieldMask.length; x++) {
              includeList.add(fieldMask[x]);
            }
          }
        }
      }
      if (options.containsKey("EXCLUDEFIELDS")) {
        fieldMask = charutil.getSubStringArray(
            charutil.removeQuotes((String) options.get("EXCLUDEFIELDS")).toUpperCase(), ',', true);
        if (fieldMask != null) {
          if (fieldMask.length > 0) {
            excludeList = new ArrayList();
            for (int x = 0; x < fieldMask.length; x++) {
              excludeList.add(fieldMask[x]);
            }
          }
        }
      }

      fieldList = new ArrayList();

      // use the include and exclude lists to determine which columns to display
      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        dsRec = (TDriverStructRecord) DriverStruct.FieldColl.get(x);
        if (dsRec.Visible) {
          if (includeList == null) {
            if (excludeList == null) {
              fieldList.add(dsRec.Description.trim() + "^" + dsRec.FullID);
            }
            else {
              if (!excludeList.contains(dsRec.ID.toUpperCase())) {
                fieldList.add(dsRec.Description.trim() + "^" + dsRec.FullID);
              }
            }
          }
          else {
            if (includeList.contains(dsRec.ID.toUpperCase())) {
              fieldList.add(dsRec.Description.trim() + "^" + dsRec.FullID);
            }
          }
        }
        else {
          if (bAllFieldsVisible) {
            fieldList.add(dsRec.Description.trim() + " [hidden]" + "^" + dsRec.FullID);
          }
        }
      }

      String[] columns = new String[fieldList.size()];
      for (int x = 0; x < fieldList.size(); x++) {
        columns[x] = (String) fieldList.get(x);
      }

      ArrayList nonPivotableFieldList;
      ArrayList pivotableFieldList;

      String[] pivotableFields = null;
      nonPivotableFieldList = new ArrayList();   // numeric fields
      pivotableFieldList = new ArrayList();      // pivot name and pivot total fields
      // Pivot name and pivot total fields are the pivotable fields; other numeric non-lookup
      // fields are the possible pivot values.
      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        dsRec = (TDriverStructRecord) DriverStruct.FieldColl.get(x);
        if ((dsRec.IsPivotNameField) || (dsRec.IsPivotTotal)) {
          pivotableFieldList.add(dsRec.FullID);
        }
        else if ((dsRec.IsLookup == false) && (objectutil.isNumberField(dsRec.FieldType))) {
          nonPivotableFieldList.add(dsRec.FullID);
        }
      }
      pivotableFields = new String[pivotableFieldList.size()];
      for (int x = 0; x < pivotableFieldList.size(); x++) {
        pivotableFields[x] = (String) pivotableFieldList.get(x);
      }

      String[] nonPivotableFields = new String[nonPivotableFieldList.size()];
      for (int x = 0; x < nonPivotableFieldList.size(); x++) {
        nonPivotableFields[x] = (String) nonPivotableFieldList.get(x);
      }

      String sSelectRecordsJS = "";
      String sHtml;
      sHtml = display.toHtmlDialog(sTableID.toLowerCase(), columns, pivotableFields, nonPivotableFields);

      // With a key description field, $SelectRecord$ becomes a select of the shown rows (value =
      // key, text = description); otherwise it becomes empty.
      if (kFieldDS != null) {
        TComboBoxColl cboRows = new TComboBoxColl(true, maxRecords - nStartRecord + 1);
        Object rawKeyValue;

        for (nSelectRecordIndex = nStartRecord;
             nSelectRecordIndex < maxRecords;
             nSelectRecordIndex++) {
          rawKeyValue = getField(kFieldDS, nSelectRecordIndex);
          if (rawKeyValue != null) {
            if (kFieldDS.IsLookup) { // determine what to send as the description.
              rawKeyValue = convertFieldValueToComboboxString(kFieldDS, rawKeyValue, nSelectRecordIndex);
            }
            if (rawKeyValue != null) {
              cboRows.add(getKeyValue(nSelectRecordIndex), rawKeyValue);
            }
          }
        }

        sSelectRecordsJS = cboRows.toHtmlSelect("");
        sHtml = charutil.replaceAllSubstrings(sHtml, "$SelectRecord$", sSelectRecordsJS);
        if (bCanCloseDialog) {
          sHtml = charutil.replaceAllSubstrings(sHtml, "$CanCloseDialog$", "inline");
        }
        else {
          sHtml = charutil.replaceAllSubstrings(sHtml, "$CanCloseDialog$", "none");
        }
      }
      else {
        sHtml = charutil.replaceAllSubstrings(sHtml, "$SelectRecord$", sSelectRecordsJS);
      }

      // The dialog's CRC goes on the table tag even when the dialog text itself is left out on
      // interval refreshes.
      sDisplayOptionsCRC = charutil.crc(sHtml);
      if (bRefreshOnInterval == false) { // if we are refreshing regularly, no need to send text for dialog options.
        srv.writeString(sHtml, false);
        srv.write_crlf();
      }
    }

    if (options.containsKey("TITLE")) {
      StringBuilder sMessage = new StringBuilder();
      sMessage.setLength(0);
      sMessage.append(charutil.removeQuotes((String) options.get("TITLE")));
      srv.writeString(sMessage.toString(), false);
      srv.write_crlf();
    }

    // Write the errors
    if (bDisplayDialog) {
      StringBuilder sMessage = new StringBuilder();
      sMessage.append("<div ID='TableError" + sTableID.toLowerCase() + "' class='errortextbold' style='width:auto;height:auto'>");
      sMessage.append(sError);
      sMessage.append("</div>");
      srv.writeString(sMessage.toString(), false);
      srv.write_crlf();
    }

    // Write the start of the table.  Also note the 'Fields' we are including in the tag, so the client side knows which fields to embed when it grabs the values.
    tag = new THtmlTag("table");
    if (!bPrepareEmail) {
      tag.setProperty("class", sTableClass.toLowerCase());
    }
    tag.setProperty("aspectclass", sTableClass.toLowerCase());
    tag.setProperty("id", sTableID.toLowerCase());
    tag.setProperty("aspectid", sTableID.toLowerCase());
    tag.setProperty("style", sStyle.toLowerCase());
    tag.setProperty("aspectstyle", sStyle.toLowerCase());
    tag.setProperty("aspectdisplay_metadata", display.getMetadata());
    tag.setProperty("aspectDisplayOptionsCRC", sDisplayOptionsCRC);
    if (bBorder) {
      tag.setProperty("border", "1");
    }
    else {
      tag.setProperty("border", "0");
    }

    StringBuilder sb;
    if (!bPrepareEmail) {
      if (options.containsKey("VER")) {
        Enumeration parmList = options.keys();
        while (parmList.hasMoreElements()) {
          key = (String) parmList.nextElement();
          if (!key.equalsIgnoreCase("fields") &&
              (!key.equalsIgnoreCase("ID")) &&
              (!key.equalsIgnoreCase("StartRecord")) &&

              (!key.toUpperCase().startsWith("XDISPLAY")) &&
              (!key.toUpperCase().startsWith("XEXTERNAL")))
          {
            value = charutil.removeQuotes((String) options.get(key));
            if (key.equalsIgnoreCase("EditDialogID")) {
              tag.setProperty("EditDialogID", EditDialogID);
              tag.setProperty("aspectEditDialogID", EditDialogID);
              tag.setProperty("aspectOriginalEditDialogID", originalEditDialogID);
            }
            else if (key.equalsIgnoreCase("Filter")) {
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
              tag.setProperty("aspectFilterActive", charutil.replaceAllSubstrings(display.getFilter(), "\"", "'"));
            }
            else if (key.equalsIgnoreCase("Params")) {
              // Params keeps the caller's value with its metadata element set to the display's;
              // ParamsActive carries the driver's current parameters, without 'opening=true' for
              // dimensional drivers.
              value = charutil.setElementValue(value, "metadata", display.getMetadata(), '|');
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
              value = getDriverParams();
              if (F instanceof TDimensionalDriver) {
                value = charutil.replaceAllSubstrings(value, "opening=true", "");
              }
              tag.setProperty("aspectParamsActive", value);
              tag.setProperty("ParamsActive", value);
            }
            else if (key.equalsIgnoreCase("State")) {
              // State becomes 'crc(source+state)' with double quotes turned into single quotes,
              // and '+' is escaped as %2B; source '=a' and state '=b' give 'crc(a%2Bb)'.
              if (AppDriverObj.State_Expression.trim().length() > 0) {
                String srcExpr = charutil.replaceChar(AppDriverObj.Source_State_Expression, '"', '\'');
                if (srcExpr.startsWith("=")) {
                  srcExpr = srcExpr.substring(1);
                }
                String stateExpr = charutil.replaceChar(AppDriverObj.State_Expression, '"', '\'');
                if (stateExpr.startsWith("=")) {
                  stateExpr = stateExpr.substring(1);
                }
                value = "crc(" + srcExpr + "+" + stateExpr + ")";
              }

              value = charutil.replaceAllSubstrings(value, "+", "%2B");
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
            }
            else if ((key.equalsIgnoreCase("AspectParamsActive")) ||
                (key.equalsIgnoreCase("ParamsActive"))) {
              value = getDriverParams();
              if (F instanceof TDimensionalDriver) {
                value = charutil.replaceAllSubstrings(value, "opening=true", "");
              }
              tag.setProperty("ParamsActive", value);
              tag.setProperty("aspectParamsActive", value);
            }
            else if (bEmbed && key.equalsIgnoreCase("EMBEDVALUES")) {
              sb = new StringBuilder();
              for (int xField = 0; xField < parms.length; xField++) {
                if (sb.length() > 0) {
                  sb.append(",");
                }
                sb.append(parms[xField]);
              }
              value = sb.toString();

              tag.setProperty("EMBEDVALUES", value);
              tag.setProperty("aspectEMBEDVALUES", value);
            }
            else if (key.equalsIgnoreCase("Display_Metadata")) {
              tag.setProperty("DISPLAY_METADATA", display.getMetadata());
            }
            else if (key.equalsIgnoreCase("ChartType")) {
              tag.setProperty("aspectChartType", display.getChartType());
            }
            else {
              tag.setProperty(key, value);
              tag.setProperty("aspect" + key, value);
            }
          }
        }    // next Key

        // Add the state string
        if (AppDriverObj.Check_Dependencies && (!options.containsKey("STATE")))
        {
          tag.setProperty("STATE", charutil.replaceChar(AppDriverObj.Source_State_Expression, '"', '\''));
          tag.setProperty("aspectSTATE", charutil.replaceChar(AppDriverObj.Source_State_Expression, '"', '\''));
        }
        tag.setProperty("aspectDocumentID", sDocumentID);
        tag.setProperty("aspectWidget", sWidget);
        tag.setProperty("aspectContainerItemID", sContainerItemID);
        tag.setProperty("aspectKeyExpression", F.getKeyExpression());
        tag.setProperty("aspectStartRecord", Integer.toString(nStartRecord));
        tag.setProperty("aspectDriverStructID", F.getAppDriversObject().DriverID.toString());

        // ----------- Write the Fields
        sb = new StringBuilder();
        for (int x = 0; x < countColumns; x++) {
          sb.append("," + column_field[x].FullID);
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectFields", sb.toString());

        // Write the field types
        sb = new StringBuilder();
        for (int x = 0; x < countColumns; x++) {
          sb.append("," + Integer.toString(column_field[x].FieldType));
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectFieldType", sb.toString());

        // Loop through the fields - add all pivot name and total fields to the pivot fields, and all other numeric non-lookup fields to the possible pivot values
        sb = new StringBuilder();
        StringBuilder pivotable = new StringBuilder();
        for (int xfieldColl = 0; xfieldColl < DriverStruct.FieldColl.size(); xfieldColl++) {
          ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xfieldColl);
          if (ds.IsPivotNameField || ds.IsPivotTotal) {
            sb.append("," + ds.FullID);
          }
          else if ((ds.IsLookup == false) && (objectutil.isNumberField(ds.FieldType))) {
            pivotable.append("," + ds.FullID);
          }
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectPivotFields", sb.toString());

        if (pivotable.length() > 0) {
          pivotable.deleteCharAt(0);
        }
        tag.setProperty("aspectPossiblePivotValues", pivotable.toString());

        // The format patterns as a comma delimited string
        sb = new StringBuilder();
        for (int x = 0; x < countColumns; x++) {
          // The commas in the pattern are replaced by a vertical bar (|).
          if (column_field[x].FormatPattern.startsWith("=")) {
            sb.append(",");  // we are using an expression to set the pattern.
          }
          else {
            sb.append("," + charutil.replaceAllSubstrings(column_field[x].FormatPattern, ",", "|"));
          }
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }

        sb = new StringBuilder();
        String defaultDeleteValue;
        // aspectOnDelete lists 'ID^type^value' for each field with a delete default, joined with
        // '|', with values evaluated at record 0.
        for (int xFieldColl = 0; xFieldColl < DriverStruct.FieldColl.size(); xFieldColl++) {
          ds = (TDriverStructRecord) DriverStruct.FieldColl.get(xFieldColl);
          if ((ds.DefaultOnDelete.length() > 0) && ((ds.External_Data_Is_External == false) ||
              (ds.External_Data_Filename.trim().length() == 0))) {
            defaultDeleteValue = objectutil.convertToString(
                F.getFormulaEvaluator().getFormulaValue(ds.DefaultOnDelete, 0, -1));
            sb.append("|" + ds.ID + "^" + Integer.toString(ds.FieldType) + "^" + defaultDeleteValue);
          }
        }
        if (sb.length() > 0) {
          sb.deleteCharAt(0);
        }
        tag.setProperty("aspectOnDelete", sb.toString());
      }
    }
    else {
      // An email table gets the caller's STYLE plus collapsed borders; a leading '=' is dropped.
      if (options.containsKey("STYLE")) {
        String tableStyle = charutil.removeQuotes((String) options.get("STYLE")) +
            ";border-collapse:collapse;border-top:none;border-right:none;border-bottom:none;border-left:none";
        if (tableStyle.startsWith("=")) {
          tableStyle = tableStyle.substring(1);
        }
        System.out.println("=============== sStyle=" + tableStyle);
        tag.setProperty("style", tableStyle);
      }
      tag.setProperty("aspectChartType", display.getChartType());
    }

    // Determine if there is a virtual index field
    TDriverStructRecord virtualIndexDS = getVirtualIndexField();
    if (bPrepareEmail == false) {
      // The patterns, IDs and types of the embedded fields come in the same order as each row's
      // aspectAllValues entries.
      tag.setProperty("aspectAllFieldPattern", getEmbeddedFieldInfo(-1, 3, parms, null));
      if (bEmbed) {
        tag.setProperty("aspectAllFieldID", getEmbeddedFieldInfo(-1, 0, parms, null));
      }
      if (bEmbed) {
        tag.setProperty("aspectAllFieldType", getEmbeddedFieldInfo(-1, 1, parms, null));
      }

      if (virtualIndexDS != null) {
        tag.setProperty("aspectVirtualIndex", virtualIndexDS.FullID);
      }
    }

    srv.writeString(tag.getOpeningTag(), false);
    srv.write_crlf();

    // Write the table controls
    if (bPrepareEmail == false) {
      StringBuilder sb2 = new StringBuilder();

      boolean bTableControls;
      // TABLECONTROLS, RECORDCOUNT and TIMESTAMP default to true.
      if (options.containsKey("TABLECONTROLS")) {
        bTableControls = charutil.boolval(charutil.removeQuotes((String) options.get("TABLECONTROLS")));
      }
      else {
        bTableControls = true;
      }

      boolean bRecordCount;
      if (options.containsKey("RECORDCOUNT")) {
        bRecordCount = charutil.boolval(charutil.removeQuotes((String) options.get("RECORDCOUNT")));
      }
      else {
        bRecordCount = true;
      }

      boolean bTimeStampOption;
      if (options.containsKey("TIMESTAMP")) {
        bTimeStampOption = charutil.boolval(charutil.removeQuotes((String) options.get("TIMESTAMP")));
      }
      else {
        bTimeStampOption = true;
      }

      if (bTableControls) {
        if (options.containsKey("VER")) {
          THtmlTag thead = new THtmlTag("thead");
          thead.setProperty("print", "false");
          THtmlTag subTag0 = new THtmlTag("tr");
          THtmlTag subTag1 = new THtmlTag("th");
          subTag1.setProperty("colspan", Integer.toString(nCountColumns));
          subTag1.setProperty("style", "margin:0px;padding:0px;border:none");
          THtmlTag subTag2 = new THtmlTag("table");
          subTag2.setProperty("border", "0");
          subTag2.setProperty("cellspacing", "0");
          subTag2.setProperty("cellpadding", "0");
          subTag2.setProperty("class", "table_controls");
          THtmlTag tdTables = getSelectDisplayControl(sTableID, display, options);
          THtmlTag tdTableMenu = oldgetTableMenu(sTableID, display, options);
          THtmlTag tdRecordCount = getTableRecordCount(sTableID, display, options, nStartRecord, maxRecords, bRecordCount);
          THtmlTag tdTableTimestamp = getTableTimestamp(sTableID, display, options, bTimeStamp, bTimeStampOption);
          THtmlTag tdTableControlIcons = getTableControlIcons(sTableID, display, options, display.getChartType(),
              countRecords, nMaxRecords,
              bCanAdd, bCanDelete, bCanSelect);

          // The mobile layout stacks the display select, options menu and icons in three rows;
          // otherwise one row holds the select, the count and timestamp, and the icons.
          if (bIsMobileDoc) {
            THtmlTag tr = new THtmlTag("tr");
            tr.append(tdTables);
            subTag2.append(tr);
            tr = new THtmlTag("tr");
            tr.append(tdTableMenu);
            subTag2.append(tr);
            tr = new THtmlTag("tr");
            tr.append(tdTableControlIcons);
            subTag2.append(tr);
          }
          else {
            THtmlTag tr = new THtmlTag("tr");
            THtmlTag td = new THtmlTag("td");
            td.setProperty("class", "TableHeaderTD");
            td.setProperty("style", "padding:0px;margin:0px;border:none");
            THtmlTag tmpTag = new THtmlTag("ul");
            tmpTag.setProperty("class", "TableHeaderUL");
            tmpTag.append(tdTables);
            THtmlTag thl;
            {
              thl = new THtmlTag("li");
              thl.setProperty("class", "TableHeaderLISub1");
              THtmlTag liTag = new THtmlTag("ul");
              liTag.setProperty("class", "TableHeaderULSub1");
              liTag.append(tdRecordCount);
              liTag.append(tdTableTimestamp);
              thl.append(liTag);
              tmpTag.append(thl);
            }

            tmpTag.append(tdTableControlIcons);
            td.append(tmpTag);
            tr.append(td);
            subTag2.append(tr);
          }
          subTag1.append(subTag2);
          subTag0.append(subTag1);
          thead.append(subTag0);

          tag = thead;
          sb2.append(tag.toString() + "\r\n");

          srv.writeString(sb2.toString(), false);
          srv.write_crlf();
        }
      }
    }

    // Build the column header HTML; it is written once here, or repeated below each section header.
    THtmlTag subTag;
    String sValue;
    Object objValue;
    String tooltip;
    tag = null;
    StringBuilder columnHeaderHtml = new StringBuilder();
    // The column header is built unless this is an email rendering of a hidden, non-editable
    // table, which also writes no rows.
    if (((bPrepareEmail) && (bIsDisplayed == false) && (bCanEdit == false)) == false) {
      if (bTHead) {
        THtmlTag thead = new THtmlTag("thead");
        thead.setProperty("class", sTableClass.toLowerCase());
        thead.setProperty("valign", "bottom");
        // Without sections the header is wrapped in a thead once; with sections it is repeated
        // under each last-level section header, with ~headerid~ and ~headerstyle~ filled in.
        if (sectionRecord.size() == 0) {
          columnHeaderHtml.append(thead.getOpeningTag() + "\r\n");  // print the thead because there are no sections.
        }

        THtmlTag subTag1 = new THtmlTag("TR");
        subTag1.setProperty("class", sTableClass.toLowerCase());
        subTag1.setProperty("valign", "bottom");
        if (bPrepareEmail == false)
          subTag1.setProperty("headerid", "~headerid~");
        if (bPrepareEmail == false)
          subTag1.setProperty("IsTableHeader", "true");
        subTag1.setProperty("style", "~headerstyle~");
        columnHeaderHtml.append(subTag1.getOpeningTag() + "\r\n");

        if (bCanSelect) {
          subTag = new THtmlTag("TH");
          subTag.setProperty("content", "<input ID='SelectRecords" + sTableID.toLowerCase() + "' type='checkbox' onClick=\"selectTableRecords('" + sTableID.toLowerCase() + "',this,'~headerid~')\">");
          subTag.setProperty("align", "center");
          subTag.setProperty("style", "text-align:center");
          subTag.setProperty("name", "selectrecord");
          subTag.setProperty("class", "selectRecordTH");
          columnHeaderHtml.append(subTag.toString());
        }
        if (bInspectMenu) {
          subTag = new THtmlTag("TH");
          subTag.setProperty("name", "inspectrecord");
          subTag.setProperty("class", "inspectRecordTH");
          subTag.setProperty("valign", "bottom");
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "inspectRecordTHDiv");
          subTag.append(tmpTag);
          columnHeaderHtml.append(subTag.toString());
        }
        if (bCanEdit && (!EditDialogID.equalsIgnoreCase("none")) && (bIsMobileDoc == false)) {
          subTag = new THtmlTag("TH");
          subTag.setProperty("name", "editrecord");
          subTag.setProperty("class", "OpenEditDialogTH");
          subTag.setProperty("valign", "bottom");
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "OpenEditDialogTHDiv");
          subTag.append(tmpTag);
          columnHeaderHtml.append(subTag.toString());
        }

        for (int x = 0; x < countColumns; x++) {
          if ((bFilterForSubtotal == false)    // not filtering for subtotal or if so, the calculate subtotal is turned on or it is on the break by list
              || (column_field[x].CalcSubtotal || column_field[x].SubtotalAsFormula)
              || (sSubtotalFieldList.indexOf("|" + column_field[x].ID.toUpperCase() + "|") >= 0)) {
            value = charutil.replaceAllSubstrings(column_field[x].Description, "\\", " ");
            if (column_field[x].Tooltip.length() > 0) {
              // Tooltip quotes become ||quot|| and ||apos|| markers and newlines become <br>, so
              // the text fits inside the single-quoted JavaScript argument.
              tooltip = column_field[x].Tooltip;
              tooltip = charutil.replaceAllSubstrings(tooltip, "\n", "<br>");
              tooltip = charutil.replaceAllSubstrings(tooltip, "\r", "");
              tooltip = charutil.replaceAllSubstrings(tooltip, "&#33;", "||quot||");
              tooltip = charutil.replaceAllSubstrings(tooltip, "\"", "||quot||");
              tooltip = charutil.replaceAllSubstrings(tooltip, "&#39;", "||apos||");
              tooltip = charutil.replaceAllSubstrings(tooltip, "'", "||apos||");
              value = "<span onMouseOver=\"javascript:showTooltip(event,'" + tooltip + "',10,10);\" onMouseOut=\"javascript:showTooltip(event,'',0,0);\"" + ">" + value + "</span>";
            }

            subTag = new THtmlTag("TH");
            if (column_field[x].TDClass.length() > 0) {
              sValue = charutil.replaceAllSubstrings(column_field[x].TDClass, "{FieldID}", column_field[x].ID);
              // The class formula is evaluated at the row left in nSelectRecordIndex by the
              // select-list loop: its end value, or 0 when that loop did not run.
              objValue = F.getFormulaEvaluator().getFormulaValue(sValue, getAbsoluteDiskIndex(nSelectRecordIndex), -1);
              sTDclass = new StringBuilder();
              if (objValue != null) {
                sTDclass.append(objectutil.convertToString(objValue));
              }
              subTag.setProperty("class", sTDclass.toString());
            }
            else if (bClassPrefixedByColumn) {
              subTag.setProperty("class", columnClassPrefix + "_" + column_field[x].ID.toLowerCase());
            }

            if (!bClassPrefixedByColumn) {
              // Label position 0 centres numbers and left-aligns everything else; 1 and 4 align
              // left, 2 and 5 right, and 3 centre.
              switch (column_field[x].RendererHorzLabelPosition) {
                case 0: // automatic: numbers are centered, others are left-aligned
                  if (objectutil.isNumberField(column_field[x].FieldType)) {
                    subTag.setProperty("align", "center");
                  }
                  else {
                    subTag.setProperty("align", "left");
                  }
                  break;
                case 1:
                case 4:
                  subTag.setProperty("align", "left");
                  break;
                case 2:
                case 5:
                  subTag.setProperty("align", "right");
                  break;
                case 3:
                  subTag.setProperty("align", "center");
                  break;
                default:
                  break;
              }  // end of horizontal label position switch

              subTag.setProperty("valign", "bottom");
              subTag.setProperty("style", "vertical-align:bottom");
            }
            else {
              subTag.setProperty("valign", "bottom");
              subTag.setProperty("style", "vertical-align:bottom");
            }

            if (bPrepareEmail) {
              subTag.setProperty("style", subTag.getProperty("style") + ";background-color:white; vertical-align:bottom; border:none; padding:2px 10px 2px 3px;");
            }
            subTag.setProperty("content", value);
            columnHeaderHtml.append(subTag.toString());
          }
        }

        columnHeaderHtml.append(subTag1.getClosingTag());  // </tr></thead>

        if (sectionRecord.size() == 0) {
          columnHeaderHtml.append(thead.getClosingTag() + "\r\n");  // print the thead because there are no sections.
        }
      }
    }
    // With sections but no records the header is written once, with its ~headerid~ and
    // ~headerstyle~ markers left in place.
    if (sectionRecord.size() == 0) {   // we add the ID so that we can subtotal per entire table when we have no sections
      srv.writeString(charutil.replaceAllSubstrings(columnHeaderHtml.toString(), "~headerid~", "NoHeaders"), false);
      srv.write_crlf();
    }
    else if (countRecords == 0) {     // no sections when no records
      srv.writeString(columnHeaderHtml.toString(), false);
      srv.write_crlf();
    }

    numberFormat = NumberFormat.getInstance();

    srv.writeString("<tbody class=\"" + sTableClass.toLowerCase() + "\">", false);  // start a body section before we start writing records.

    // This section adds the template row, to be used when we hit Insert,
    // so that the 'row' appears immediately on the screen where the record will appear in the table.
    int subtotalID = -1;
    if (bPrepareEmail == false) {
      if (bCanAdd && !bReadOnly && !bFilterForSubtotal) {
        // Add hidden row, styled to not display, to use as the source for the InsertRecord function.
        tag = new THtmlTag("tr");
        tag.setProperty("ID", "InsertTemplate" + sTableID.toLowerCase());
        tag.setProperty("istemplate", "true");

        tag.setProperty("style", "display:none");

        // The template row's key and values come from getNewRecordDefaults, split at the first
        // '|'.
        Hashtable hCRCs = new Hashtable();
        String sValues = getNewRecordDefaults(parms, hCRCs);
        int xK = sValues.indexOf("|");
        tag.setProperty("KeyValue", sValues.substring(0, xK));
        tag.setProperty("aspectAllValues", sValues.substring(xK + 1));
        tag.setProperty("aspectsubtotallevel", subtotalID);
        tag.setProperty("IsInitialized", "true");

        // Add the _TableRow fields as properties of the row.
        for (int xField = 0; xField < rowFields.length; xField++) {
          TDriverStructRecord tmpDS = rowFields[xField];
          key = tmpDS.ID.substring(10);
          value = objectutil.convertToString(getField(tmpDS, nSelectRecordIndex));
          if ((key.trim().length() > 0) && (value.trim().length() > 0)) {
            tag.setProperty(key, value);
          }
        }

        // The template's VirtualIndex is 0 for inserts at the top, and the next index when
        // INSERTPOSITION is bottom.
        if (virtualIndexDS != null) {
          int n = 0;
          if (sInsertPosition.equalsIgnoreCase("bottom")) {
            n = getNextVirtualIndex();
          }
          tag.setProperty("VirtualIndex", Integer.toString(n));
        }

        // ----------------------------------------------------------------------------------
        if (bCanSelect) {
          THtmlTag subtag2 = new THtmlTag("TD");
          subtag2.setProperty("name", "selectrecord");
          subtag2.setProperty("content", "<input type='checkbox' align='center'>");
          subtag2.setProperty("valign", "center");
          subtag2.setProperty("align", "center");
          subtag2.setProperty("style", "text-align:center");
          subtag2.setProperty("class", "selectRecordTD");
          tag.addContent(subtag2);
        }
        if (bInspectMenu) {
          THtmlTag subtag2 = new THtmlTag("TD");
          subtag2.setProperty("name", "inspectrecord");
          subtag2.setProperty("class", "inspectRecordTD");

          String sa = TPasswordService.generateSalt(8);
          subtag2.setProperty("ID", sa);
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "inspectRecordTDDiv");
          tmpTag.setProperty("onClick", "showInspectMenu('" + sa + "','" + sTableID.toLowerCase() + "')");
          subtag2.append(tmpTag);
          tag.addContent(subtag2);
        }
        if (bCanEdit && (!EditDialogID.equalsIgnoreCase("none")) && (bIsMobileDoc == false)) {
          THtmlTag subtag2 = new THtmlTag("TD");
          subtag2.setProperty("name", "editrecord");
          subtag2.setProperty("class", "OpenEditDialogTD");
          THtmlTag tmpTag = new THtmlTag("div");
          tmpTag.setProperty("class", "OpenEditDialogTDDiv");
          tmpTag.setProperty("onClick", "showTableEditDialog(this)");
          subtag2.append(tmpTag);
          tag.addContent(subtag2);
        }

        for (int xField = 0; xField < countColumns; xField++) {
          subTag = new THtmlTag("TD");
          sb = new StringBuilder();

          if (bClassPrefixedByColumn) {
            sb.append(columnClassPrefix + "_" + column_field[xField].ID.toLowerCase() +
                " subtotal" + Integer.toString(subtotalID));
          }
          else {
            sb.append(columnClassPrefix);
          }
          if (column_field[xField].TDClass.length() > 0) {
            sValue =
                charutil.replaceAllSubstrings(column_field[xField].TDClass, "{FieldID}", column_field[xField].ID);
            objValue = F.getFormulaEvaluator().getFormulaValue(sValue, getAbsoluteDiskIndex(nSelectRecordIndex), -1);
            if (objValue != null) {
              sb.append(objectutil.convertToString(objValue));
            }
          }

          if (!bClassPrefixedByColumn) {
            switch (column_field[xField].RendererHorzLabelPosition) {
              case 0: // automatic: numbers are centered, others are left-aligned
                if (objectutil.isNumberField(column_field[xField].FieldType)) {
                  subTag.setProperty("align", "center");
                }
                else {
                  subTag.setProperty("align", "left");
                }
                break;
              case 1:
              case 4:
                subTag.setProperty("align", "left");
                break;
              case 2:
              case 5:
                subTag.setProperty("align", "right");
                break;
              case 3:
                subTag.setProperty("align", "center");
                break;
              default:
                break;
            }  // end of horizontal label position switch

            switch (column_field[xField].RendererVertLabelPosition) {
              case 2:
                subTag.setProperty("valign", "bottom");
                break;
              case 3:
                subTag.setProperty("valign", "center");
                break;
              default:
                break;
            } // end of vertical label position switch
          }
          else {
            subTag.setProperty("valign", "top");
          }

          ds = (TDriverStructRecord) column_field[xField];

          // if embedded DS Field
          if ((F instanceof TDimensionalDriver) && (!column_field[xField].IsExternalStructField)) {
            ds = ((TDimensionalDriver) F).getEmbeddedDSRec((TDriverStructRecord) column_field[xField]);
          }

          boolean bEditable = ds.Html_Permit_Editing && (bCanEdit);

          // Use the default value of the new record for this field.
          Object fo = hCRCs.get(ds.FullID);
          THtmlTag subtag2;

          if (ds.IsLookup) {
            subtag2 = new THtmlTag("text");
          }
          else {
            subtag2 = formatHtmlValue(ds, fo, 0, xField, -1, ds.ArraySize, bEditable);
          }

          if (bEditable) {
            if (objectutil.isDateField(ds.FieldType)) {
              subtag2.setProperty("onChange", "validateDateInput(this);submitTableCell(this);");
            }
            else {
              subtag2.setProperty("onChange", "submitTableCell(this)");
            }
            subtag2.setProperty("onkeydown", "return keyDown(event,this);");
          }
          subTag.addContent(subtag2);

          if ((column_field[xField].FormatPattern.trim().length() > 0) &&
              (!column_field[xField].FormatPattern.startsWith("=")) && (bPrepareEmail == false)) {
            subTag.setProperty("pattern", column_field[xField].FormatPattern);
          }
          if (bPrepareEmail == false) {
            subTag.setProperty("CellIndex", Integer.toString(xField));
          }

          // Number fields are right aligned.
          if ((column_field[xField].IsLookup == false) &&
              (objectutil.isNumberField(column_field[xField].FieldType))) {
            subTag.setProperty("style", "text-align:right;");
            subTag.setProperty("align", "right");
          }
          else if (column_field[xField].RendererHorzLabelPosition == 0) {
            subTag.setProperty("style", "text-align:left;");
            subTag.setProperty("align", "left");
          }

          tag.addContent(subTag);
        }
        srv.writeString(tag.toString(), false);
        srv.write_crlf();
      }
    }

    String sKey;
    String ts;

    rowCRCsTotal = new StringBuilder();  // Collect the row CRCs; the CRC of all rows is written after the table.
    boolean bSkipRows = (bPrepareEmail) && (bIsDisplayed == false) && (!bCanEdit);
    if (bSkipRows == false) {
      // Loop through the records and print the rows
      for (int i = nStartRecord; i < maxRecords; i++) {
        // Section headers: each section field's Html value is compared with the last one written,
        // and a change, or the first row, writes a header row spanning every column.
        for (int xSection = 0; xSection < sectionRecord.size(); xSection++) {
          sKey = ((TDriverStructRecord) sectionRecord.get(xSection)).FullID;
          ds = (TDriverStructRecord) sectionRecord.get(xSection);
          String sSectionValue = objectutil.convertFieldTypeToString(ds.FieldType, getFieldForHtml(ds, i));
          String sLastSectionValue = (String) htLastSectionValues.get(sKey);

          // Insert a new section header if the value of the section field has changed
          if ((sLastSectionValue == null) || (sSectionValue == null) || (sSectionValue.equalsIgnoreCase(sLastSectionValue) == false)) {
            if (sSectionValue != null) {
              htLastSectionValues.put(sKey, sSectionValue);
            }
            // The section ID is 'FIELD|TableHeader|<key>' with backslashes and slashes removed;
            // the rows below carry it as headerid, and the header's click handler toggles rows by
            // it.
            sectionID = charutil.removeChar(charutil.removeChar(sKey + "|TableHeader|" + getKeyValue(i), '\\'), '/');

            sectionCollapse = ((TDriverStructRecord) sectionRecord.get(xSection)).HtmlCollapseSection;  // collapse the entire section

            Object jSectionFO = getHtmlForSection(ds, i, true);
            String jSectionPattern = ds.FormatPattern;
            if (jSectionPattern.length() == 0) {
              jSectionPattern = objectutil.getDefaultPattern(ds.FieldType);
            }
            String jSection = objectutil.applyPattern(jSectionFO, jSectionPattern);
            String sSection = "<span class=\"hyperlink\" style=\"text-decoration:none\" onClick=\"toggleTableRows('" + sTableID.toLowerCase() + "','" + sectionID + "')\">" + jSection + "</span>";

            THtmlTag tr = new THtmlTag("tr");
            tr.setProperty("class", "section");

            if (bPrepareEmail == false) {
              tr.setProperty("issectionheader", "true");
            }
            if (bPrepareEmail == false) {
              tr.setProperty("headerid", sectionID);
            }
            tr.setProperty("headerkey", sKey + "|" + getKeyValue(i));

            tr.setProperty("style", "border:none;");

            tag = new THtmlTag("TD");
            tag.setProperty("colspan", nCountColumns);
            tag.setProperty("style", "padding-left:0px; border:none;");

            tag.setProperty("content", sSection);
            tr.addContent(tag);
            srv.writeString(tr.toString(), false);
            srv.write_crlf();

            // Write the column header below the last section header, hidden if the section is collapsed.
            if (xSection == (sectionRecord.size() - 1)) {
              // After the last section field the column header is repeated, hidden when that
              // section is collapsed.
              ts = charutil.replaceAllSubstrings(columnHeaderHtml.toString(), "~headerid~", sectionID);
              if (sectionCollapse) {
                ts = charutil.replaceAllSubstrings(ts, "~headerstyle~", "display:none");
              }
              else {
                ts = charutil.replaceAllSubstrings(ts, "~headerstyle~", "");
              }

              srv.writeString(ts, false);
              srv.write_crlf();
            }
          }
        }  // next section field

        tag = new THtmlTag("tr");

        // These tags identify the record.
        if (bPrepareEmail == false) {
          // Subtotal rows use the subtotals driver's key for their subtotal index and get no click
          // handler; detail rows use the record key.
          if (isSubtotal(i)) {
            tag.setProperty("KeyValue", SubtotalsDriver.getKeyValue(AspectDriverFilter.getAbsoluteDiskIndex(i) - F.getRecordCount()));
          }
          else {
            tag.setProperty("KeyValue", getKeyValue(i));
            tag.setProperty("onclick", "tableRowClicked(this)");
          }
        }

        if (virtualIndexDS != null) {
          objValue = getField(virtualIndexDS, i);
          tag.setProperty("VirtualIndex", objectutil.convertFieldTypeToString(virtualIndexDS.FieldType, objValue));
        }

        if (sectionRecord.size() == 0) {
          if (bPrepareEmail == false) {
            tag.setProperty("headerid", "NoHeaders");  // used to add all records in all table, so that we can subtotal
          }
        }
        else {
          if (bPrepareEmail == false) {
            tag.setProperty("headerid", sectionID);
          }
        }

        // If there are _TABLEROW fields, create properties for them
        for (int xField = 0; xField < rowFields.length; xField++) {
          TDriverStructRecord tmpDS = rowFields[xField];
          key = tmpDS.ID.substring(10);
          String tmpValue = objectutil.convertToString(getField(tmpDS, i));
          if ((key.trim().length() > 0) && (tmpValue.trim().length() > 0)) {
            tag.setProperty(key, tmpValue);
          }
        }

        if (sectionCollapse) {
          tag.setProperty("style", tag.getProperty("style") + ";display:none");
        }

        int subtotalLevel = getSubtotalLevel(i);
        if (bPrepareEmail == false) {

          tag.setProperty("AspectSubtotalLevel", subtotalLevel);
          if (isSubtotal(i))    {
            tag.setProperty("IsGrandTotal",
                Boolean.toString(
                    isGrandTotalAbsolute(
                        AspectDriverFilter.getAbsoluteDiskIndex(i))));
            tag.setProperty("SubtotalIndex",
                Integer.toString(
                    AspectDriverFilter.getAbsoluteDiskIndex(i) - F.getRecordCount()));
          }

          // Determine the key description
          if (kFieldDS != null) {
            Object fco = getField(kFieldDS, i);
            if (fco != null) {
              if (kFieldDS.IsLookup) { // determine what to send as the description.
                fco = convertFieldValueToComboboxString(kFieldDS, fco, i);
              }
              if (fco != null) {
                tag.setProperty("keydescription", objectutil.convertToString(fco));
              }
              else {
                tag.setProperty("keydescription", "Record " + Integer.toString(i));
              }
            }
          }
          else {
            tag.setProperty("keydescription", "Record " + Integer.toString(i));
          }
        }

        if (bCanSelect) {
          subTag = new THtmlTag("TD");
          if (subtotalLevel < 0) {
            subTag.setProperty("name", "selectrecord");
            subTag.setProperty("valign", "center");
            subTag.setProperty("align", "center");
            subTag.setProperty("style", "text-align:center");
            subTag.setProperty("class", "selectRecordTD");
            subTag.setProperty("content", "<input type='checkbox'>");
          }
          else {
            subTag.setProperty("name", "selectrecord");
            subTag.setProperty("content", "&nbsp;");
          }
          tag.addContent(subTag);
        }

        if (bInspectMenu) {
          subTag = new THtmlTag("TD");
          subTag.setProperty("name", "inspectrecord");
          subTag.setProperty("class", "inspectRecordTD");
          String sa = TPasswordService.generateSalt(8);
          subTag.setProperty("ID", sa);
          int tp = 0;
          // Each inspect item is checked for this record. Enabled items, and disabled ones not set
          // to hide, write their params, title, description and an enabled flag as attributes
          // keyed by item ID, and the clickable div appears only when at least one was written.
          for (int itemCount = 0; itemCount < inspectMenu.menuItemCount(); itemCount++) {

            // Check security for this inspect menu item
            int yI = AspectDriverFilter.getAbsoluteDiskIndex(i);
            boolean bMenuItemEnabled = inspectMenu.isEnabled(this, yI, itemCount);
            boolean bHide = inspectMenu.hideWhenDisabled(itemCount);
            if ((bMenuItemEnabled) || (bHide == false)) {  // Write the drill parms (even if disabled)
              subTag.setProperty("InspectParams" + inspectMenu.getMenuItemID(itemCount),
                  inspectMenu.getMenuItemParams(this, yI, itemCount));
              subTag.setProperty("InspectTitle" + inspectMenu.getMenuItemID(itemCount),
                  inspectMenu.getMenuItemViewTitle(this, yI, itemCount));
              subTag.setProperty("InspectDescription" + inspectMenu.getMenuItemID(itemCount),
                  inspectMenu.getMenuItemDescription(this, yI, itemCount));

              // Write an indication of whether of not this choice is enabled
              if (bMenuItemEnabled)    {
                subTag.setProperty("InspectEnabled" + inspectMenu.getMenuItemID(itemCount), "true");
              }
              else {
                subTag.setProperty("InspectEnabled" + inspectMenu.getMenuItemID(itemCount), "false");
              }
              tp++;
            }
          }   // next InspectMenu Item

          if (tp > 0) {
            THtmlTag tmpTag = new THtmlTag("div");
            tmpTag.setProperty("class", "inspectRecordTDDiv");
            tmpTag.setProperty("onClick", "showInspectMenu('" + sa + "','" + sTableID.toLowerCase() + "')");
            subTag.append(tmpTag);
          }

          // If there are no menu items for this record, the div is not written, but the cell still is.
          tag.addContent(subTag);
        }  // end of the inspect menu cell
        if (bCanEdit && (!EditDialogID.equalsIgnoreCase("none")) && (bIsMobileDoc == false)) {
          subTag = new THtmlTag("TD");
          if (subtotalLevel < 0) {
            subTag.setProperty("name", "editrecord");
            subTag.setProperty("class", "OpenEditDialogTD");
            THtmlTag tmpTag = new THtmlTag("div");
            tmpTag.setProperty("class", "OpenEditDialogTDDiv");
            tmpTag.setProperty("onClick", "showTableEditDialog(this)");
            subTag.append(tmpTag);
          }
          else {
            subTag.setProperty("name", "editrecord");
            subTag.addContent("&nbsp;");
          }
          tag.addContent(subTag);
        }

        // Add all values
        if ((subtotalLevel < 0) && (bEmbed)) {
          // Detail rows embed their stored values, with double quotes written as //quote//.
          tag.setProperty("aspectAllValues", charutil.replaceAllSubstrings(getEmbeddedFieldInfo(i, 2, parms, null), "\"", "//quote//"));
        }

        // Output the values for each column
        for (int x = 0; x < countColumns; x++) {
          if ((bFilterForSubtotal == false)    // not filtering for subtotal or if so, the calculate subtotal is turned on or it is on the break by list
              || (column_field[x].CalcSubtotal || column_field[x].SubtotalAsFormula)
              || (sSubtotalFieldList.indexOf("|" + column_field[x].ID.toUpperCase() + "|") >= 0)) {
            subTag = new THtmlTag("TD");

            String sClass = columnClassPrefix;
            if (bClassPrefixedByColumn) {
              sClass = sClass + "_" + column_field[x].ID.toLowerCase();
            }

            boolean bHasClass = column_field[x].TDClass.length() > 0;
            if (bHasClass) {
              sValue =
                  charutil.replaceAllSubstrings(column_field[x].TDClass, "{FieldID}", column_field[x].ID);
              objValue = F.getFormulaEvaluator().getFormulaValue(sValue, getAbsoluteDiskIndex(i), -1);

              if (objValue != null) {
                sClass = objectutil.convertToString(objValue);
              }
            }

            // Subtotal cells append '_subtotal' and the level to their class, for example
            // 'sales_amount_subtotal1'.
            if (isSubtotal(i)) {
              sClass += "_subtotal";
            }
            if (subtotalLevel >= 0) {
              sClass += Integer.toString(subtotalLevel);
            }
            if ((bClassPrefixedByColumn) || (bHasClass) || (isSubtotal(i))) {
              subTag.setProperty("class", sClass);
            }

            // Write the horizontal and vertical alignment for the display values.
            if (!bClassPrefixedByColumn) {
              switch (column_field[x].RendererHorzLabelPosition) {
                case 0: // automatic: numbers are centered, others are left-aligned
                  if (objectutil.isNumberField(column_field[x].FieldType)) {
                    subTag.setProperty("align", "center");
                  }
                  else {
                    subTag.setProperty("align", "left");
                  }
                  break;
                case 1:
                case 4:
                  subTag.setProperty("align", "left");
                  break;
                case 2:
                case 5:
                  subTag.setProperty("align", "right");
                  break;
                case 3:
                  subTag.setProperty("align", "center");
                  break;
                default:
                  break;
              }  // end of horizontal label position switch

              switch (column_field[x].RendererVertLabelPosition) {
                case 2:
                  subTag.setProperty("valign", "bottom");
                  break;
                case 3:
                  subTag.setProperty("valign", "center");
                  break;
                default:
                  break;
              }  // end of vertical label position switch
            }
            else {
              subTag.setProperty("valign", "top");
            }

            // Add the special attributes to the table cell.
            if (column_field[x].TDAttributes.length() > 0) {
              // TDAttributes is a formula whose result is split on spaces into attributes for the
              // cell.
              Object fo = F.getFormulaEvaluator().getFormulaValue(column_field[x].TDAttributes, getAbsoluteDiskIndex(i), -1);
              if (fo != null) {
                String[] props = charutil.getSubStringArray(objectutil.convertToString(fo), ' ', false);
                subTag.setProperties(props);
              }
            }

            Object foVal;
            // Editable lookup cells get the raw key, formula-pattern cells the stored value, and
            // all other cells the Html value.
            if ((subtotalLevel < 0) && (column_field[x].Html_Permit_Editing) && (bCanEdit) && (column_field[x].IsLookup)) {
              foVal = getField(column_field[x], i);
            }
            else if (column_field[x].FormatPattern.startsWith("=")) {
              foVal = getField(column_field[x], i);
            }
            else {
              foVal = getFieldForHtml(column_field[x], i);
            }

            if (foVal != null) {

              ds = (TDriverStructRecord) column_field[x];

              // if embedded DS Field
              if ((F instanceof TDimensionalDriver) && (!column_field[x].IsExternalStructField)) {
                if (!column_field[x].IsCalculated) {
                  TDriverStructRecord ds2 = ((TDimensionalDriver) F).getEmbeddedDSRec((TDriverStructRecord) column_field[x]);
                  if (ds2 != null) {
                    ds = ds2;
                  }
                }
              }

              // A cell is editable only on detail rows of an editable, non-read-only table whose
              // field has Html_Permit_Editing.
              boolean bEditable = ds.Html_Permit_Editing && (bCanEdit) && (subtotalLevel < 0) && (bReadOnly == false);
              THtmlTag oTag = formatHtmlValue(ds, foVal, i, x, -1, ds.ArraySize, bEditable);

              if (bEditable) {

                if (objectutil.isDateField(ds.FieldType)) {
                  oTag.setProperty("onChange", "validateDateInput(this);submitTableCell(this)");
                }
                else {
                  oTag.setProperty("onChange", "submitTableCell(this)");
                }
                oTag.setProperty("onkeydown", "return keyDown(event,this);");
              }
              subTag.addContent(oTag);
            }

            // Add the format pattern for this field, so that the client can use the pattern without another round trip.
            if ((column_field[x].FormatPattern.trim().length() > 0) &&
                (!column_field[x].FormatPattern.startsWith("=")) && (bPrepareEmail == false)) {
              subTag.setProperty("pattern", column_field[x].FormatPattern);
            }

            if (bPrepareEmail == false) {
              subTag.setProperty("CellIndex", Integer.toString(x));
            }

            if ((column_field[x].IsLookup == false) &&
                (objectutil.isNumberField(column_field[x].FieldType))) {
              subTag.setProperty("style", "text-align:right;");
              subTag.setProperty("align", "right");
            }
            else if (column_field[x].RendererHorzLabelPosition == 0) {
              subTag.setProperty("style", "text-align:left;");
              subTag.setProperty("align", "left");
            }

            if (bPrepareEmail) {
              subTag.setProperty("style", subTag.getProperty("style") + ";vertical-align:top; border-width:1px; border-style:solid; border-color:#b8b8b8; padding:2px 10px 2px 3px;");
            }

            tag.addContent(subTag);
          }
        }

        // Each row's CRC is set on the row and collected; the CRC of all the row CRCs goes into a
        // hidden span after the table.
        String sCRC = tag.getCRC();
        if (bPrepareEmail == false) {
          tag.setProperty("crc", sCRC);
        }
        rowCRCsTotal.append(sCRC);

        srv.writeString(tag.toString(), false);
        srv.write_crlf();
      }  // Next record
    }

    srv.writeString("</tbody>", false);
    srv.write_crlf();

    srv.writeString("</table>", false);
    srv.write_crlf();

    if (options.containsKey("VER")) {
      srv.writeString("</div>", false);
      srv.write_crlf();
    }

    srv.writeString("<span style=\"display:none\" ID=\"" + sTableID + "CRC" + "\">" +
        charutil.crc(rowCRCsTotal.toString()) + "</span>", false);
    srv.write_crlf();

    // Ends with a ContainsTextFields<tableID> constant listing the column IDs joined with '+'.
    String nameValuePair = "<constant name:ContainsTextFields" + sTableID + "; value:\"";
    for (int xField = 0; xField < countColumns; xField++) {
      if (xField > 0) {
        nameValuePair += "+";
      }
      nameValuePair += column_field[xField].ID;
    }
    srv.writeString(nameValuePair + "\">", false);
    srv.write_crlf();

    return srv.getContent();
  }      // end of exportToHtml



  @SuppressWarnings("unchecked")
	public class TVirtualIndexSortObj implements Comparable{
    int DiskIndex;  //ThisRecord Disk record number
    int VirtualIndex; //This index value in the virtual index field
    public TVirtualIndexSortObj(int DiskIndex, int VirtualIndex){
      this.DiskIndex=DiskIndex;
      this.VirtualIndex=VirtualIndex;
    }
    /**
     * Orders by virtual index and then by disk index. It never returns 0, so
     * Collections.binarySearch never finds a match and always yields an insertion point.
     */
    public int compareTo(Object o){
      if (VirtualIndex==((TVirtualIndexSortObj)o).VirtualIndex){
        if (DiskIndex<((TVirtualIndexSortObj)o).DiskIndex){
          return -1;
        }else{
          return 1;
        }
      }else{
        if (VirtualIndex<((TVirtualIndexSortObj)o).VirtualIndex){
          return -1;
        }else{
          return 1;
        }
      }
    }
  }

  //-----------------------------------------------------------------
  //exports to CSV data that exists in a driver DriverTable
  public synchronized String exportHtmlToCsv(String OutputFileName, boolean ExportDetail,
      String GroupName, String AGroupID,
      boolean Sort, boolean SortAscend, String SortField, int NumPerPage,
      int CurrentPage, String WhereClause, Hashtable POSTHashTable,
      String SessionID, String AppPath, String AppName, TDriverDisplay DriverDisplay){

    // Writes the current display's columns for every filtered row, subtotal rows included, to a
    // CSV file and always returns 'ok'.
    int ArraySize=getRecordCount();
    int AbsLow=ArraySize;
    int afieldCount=AspectDriverFilter.ColumnList.size();
    int recNo=0;
    Object FieldObj;
    new Date();
    TDriverStructRecord[] DSRecords=new TDriverStructRecord[AspectDriverFilter.ColumnList.size()];
    //Init the AspectFields
    for (int i=0; i<afieldCount;i++){
      TAppDisplaysObject DisplayObj=(TAppDisplaysObject)AspectDriverFilter.ColumnList.get(i);
      DSRecords[i]=DriverStruct.getField(DisplayObj.StructureFieldID);
    }

    //CreateFile
    TAsciiOutput out=new TAsciiOutput(OutputFileName, ',', false);
    boolean should_write_header=true;

    // The header is skipped when the POST Params hold DimDriverParams whose ExportHeader element
    // is false.
    Enumeration e1=POSTHashTable.keys();
    while (e1.hasMoreElements()){
      String s=(String)e1.nextElement();
      if (s.equalsIgnoreCase("Params")){
        String params_str=charutil.removeQuotes((String)POSTHashTable.get(s));
        //The derived/subclassed TDriverTable sets the params for DimDriverParams
        params_str=charutil.getElementValue(params_str, "DimDriverParams", '|');
        if (params_str.length()>0){
          String tmp_str=charutil.getElementValue(params_str, "ExportHeader",'^');
          if (tmp_str.length()>0){
           should_write_header=charutil.boolval(tmp_str);
          }
        }
      }
    }
if (should_write_header){
    //Write Headers
    for (int i=0; i<afieldCount;i++){
      System.out.println("field="+i+" DSRec.ID="+DSRecords[i].FullID+" Description="+DSRecords[i].Description);
      out.writeString(charutil.replaceAllSubstrings(DSRecords[i].Description, "\\", " "), true);
    }
  out.write_crlf();
}

    NumberFormat FormatNumDouble=NumberFormat.getInstance();

    //Rows/Records
    for (int recNo2=0; recNo2<ArraySize; recNo2++){
      int THIS_SUBTOTAL_LEVEL=getSubtotalLevel(recNo2);
      for (int fieldNo=0; fieldNo<afieldCount;fieldNo++){
        FieldObj=null;
        // Every branch reads getField, so lookup and subtotal cells export their stored values
        // before formatting.
        if (THIS_SUBTOTAL_LEVEL<0){
          if ((DSRecords[fieldNo].Html_Permit_Editing)
            && (DSRecords[fieldNo].IsLookup==true)){
            FieldObj=getField(DSRecords[fieldNo], recNo2);
          }else{
            FieldObj=getField(DSRecords[fieldNo], recNo2);
          }
        }else{
          FieldObj=getField(DSRecords[fieldNo], recNo2);
        }
        String pattern=DSRecords[fieldNo].FormatPattern;
        if (pattern.length()==0){
          pattern=objectutil.getDefaultPattern(DSRecords[fieldNo].FieldType);
        }
        String str=objectutil.applyPattern(FieldObj, pattern);

        //",|" marks a comma to keep; it is swapped for a temporary token while the other commas are removed
        String unique_temp_string_for_commas=TPasswordService.generateSalt(4);

        // Trace with salt X: 'a,|b,c' becomes 'aXb,c', then 'aXbc' once commas are removed, then
        // 'a,bc', and is quoted when the field is a char field.
        str=charutil.replaceAllSubstrings(str, ",|", unique_temp_string_for_commas);
        str=charutil.removeHtmlTags(str);
        str=charutil.removeChar(str, '"');
        str=charutil.removeChar(str, ',');
        boolean force_double_quoting=false;
        if (objectutil.isCharField(DSRecords[fieldNo].FieldType)){
          if (str.indexOf(unique_temp_string_for_commas)>=0){
            force_double_quoting=true;
          }
        }
        str=charutil.replaceAllSubstrings(str, unique_temp_string_for_commas, ",");
        // A value ending in CRLF is written without it and the line is ended there, which adds a
        // line break inside the row.
        if (str.endsWith("\r\n")){
          out.writeString(str.substring(0, str.length()-2), force_double_quoting);
          out.write_crlf();
        }else{
          out.writeString(str, force_double_quoting);
        }
      }
      out.write_crlf();
    }
    out.dispose();
    System.out.println("exportHtmlToCsv complete");
    return "ok";
  }

  //-----------------------------------------------------------------
  //The rss item fields we want should be named:
  //RSSTitle, RSSDescription, RSSLink, RSSModified
  public synchronized String getRSSFeed(String paramstring){
    // Builds an RSS document from the rss_template.txt under the core package URL token. The
    // channel title, description, link and image come from the '&'-separated paramstring, and
    // there is one item per filtered row from the four RSS fields, each wrapped in CDATA.
    TDriverStructRecord[] dsrec_ary=new TDriverStructRecord[4];
    // getDriverStructRecord logs, and prints the field list, for each missing field before the
    // null test below.
    dsrec_ary[TAspectDriver.RSSITEM_TITLE]=this.getDriverStructRecord("RSSTitle");
    dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION]=this.getDriverStructRecord("RSSDescription");
    dsrec_ary[TAspectDriver.RSSITEM_LINK]=this.getDriverStructRecord("RSSLink");
    dsrec_ary[TAspectDriver.RSSITEM_MODIFIED]=this.getDriverStructRecord("RSSModified");

    if ((dsrec_ary[TAspectDriver.RSSITEM_TITLE]==null)
      ||(dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION]==null)
      ||(dsrec_ary[TAspectDriver.RSSITEM_LINK]==null)
      ||(dsrec_ary[TAspectDriver.RSSITEM_MODIFIED]==null)){
      return "Error: Cannot locate RSS fields.  Required fields are: RSSTitle, RSSDescription, RSSLink and RSSModified";
    }

    String rss_template_fullpath=MainWin.Application.getTokenValue("packageurl_aspect_software_net_core")+"core/doc/rss_template.txt";

    String rss_buf=TAsciiInput.getContent(rss_template_fullpath);
    String[] paramstring_ary=charutil.getSubStringArray(paramstring, '&', true);
    String ch_title=toCData(charutil.getParamValue(paramstring_ary, "title"));
    String ch_description=toCData(charutil.getParamValue(paramstring_ary, "description"));
    String ch_link=toCData(charutil.getParamValue(paramstring_ary, "link"));
    String ch_image_url=toCData(charutil.getParamValue(paramstring_ary, "imagelink"));
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_title$", ch_title);
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_description$", ch_description);
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_link$", ch_link);
    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$channel_image_url$", ch_image_url);

    StringBuilder rss_int_data=new StringBuilder();
    int recordcount=getRecordCount();
    for (int rowidx=0; rowidx<recordcount; rowidx++){
      THtmlTag item_htmltag=new THtmlTag("item");
      THtmlTag title_htmltag=new THtmlTag("title");
      title_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_TITLE].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_TITLE], rowidx))));

      THtmlTag desc_htmltag=new THtmlTag("description");
      desc_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_DESCRIPTION], rowidx))));

      THtmlTag link_htmltag=new THtmlTag("link");
      link_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_LINK].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_LINK], rowidx))));

      THtmlTag modified_htmltag=new THtmlTag("pubDate");
      modified_htmltag.setProperty("content", toCData(objectutil.convertFieldTypeToString(dsrec_ary[TAspectDriver.RSSITEM_MODIFIED].FieldType, getFieldForHtml(dsrec_ary[TAspectDriver.RSSITEM_MODIFIED], rowidx))));

      item_htmltag.addContent("\r\n"+title_htmltag.toString());
      item_htmltag.addContent("\r\n"+desc_htmltag.toString());
      item_htmltag.addContent("\r\n"+link_htmltag.toString());
      item_htmltag.addContent("\r\n"+modified_htmltag.toString()+"\r\n");
      rss_int_data.append(item_htmltag.toString()+"\r\n\r\n");
    }

    rss_buf=charutil.replaceAllSubstrings(rss_buf, "$rss_items$", rss_int_data.toString());
    return rss_buf;

  }

  //wraps text in a CDATA section, splitting any "]]>" it contains across two sections
  private static String toCData(String text){
    // Trace: 'a]]>b' becomes '<![CDATA[a]]]]><![CDATA[>b]]>'. String.valueOf turns a null text
    // into 'null'.
    return "<![CDATA["+String.valueOf((Object)text).replace("]]>", "]]]]><![CDATA[>")+"]]>";
  }



  //-----------------------------------------------------------------
  // writes the records to the file named as a binary driver of this structure keeps them, RecordSize bytes a
  // record, encrypted with the key when one is given
  public void export_to_binary(StringBuilder outputbuf, String encryption_key){
    // The records are copied into a TBinaryBuffer of this definition, and the first
    // count*RecordSize bytes of its array are written through TEncryptedOutputStream. Write errors
    // are logged, and the buffer is disposed either way.
    TBinaryBuffer buffer=new TBinaryBuffer(Application, AppDriverObj, 1, false);
    buffer.copyDriver(F, null, null);
    new TFile(outputbuf.toString()).validatePathToFile(true);
    try {
      java.io.OutputStream out=new utility.security.TEncryptedOutputStream(new java.io.FileOutputStream(outputbuf.toString()), encryption_key);
      out.write(buffer.arBuffer, 0, buffer.getRecordCount()*buffer.RecordSize);
      out.close();
    } catch (java.io.IOException e) {
      MainWin.appendToLog("TAspectDriver", "export_to_binary", Thread.currentThread(), e, 4, "Error writing file: "+outputbuf);
    }
    buffer.dispose();
  }

  //-----------------------------------------------------------------
  public synchronized TDriverStructRecord getVirtualIndexField(){
    return F.getVirtualIndexField();
  }

  public int getNextVirtualIndex(){
    return F.getNextVirtualIndex();
  }

  public synchronized void createUnusedVirtualIndex(int virtualIndexValue){
    // Opens a gap at virtualIndexValue by adding 1 to every record's virtual index at or above it:
    // 0, 1, 2, 3 with value 2 becomes 0, 1, 3, 4. Values must be Integer, and the writes go
    // straight to F without stamping or clearing caches.
    TDriverStructRecord dsrec=getVirtualIndexField();
    if (dsrec==null){
      return;
    }else{
      for (int i=0; i<F.getRecordCount(); i++){
        Integer val=(Integer)F.getField(dsrec, i);
        if (val.intValue()>=virtualIndexValue){
          F.putField(dsrec, i, new Integer(val.intValue()+1));
        }
      }
    }
    return;
  }

  /**
   * When records are deleted, VirtualIndex field values may no longer be sequential
   * Method attempts to set all VirtualIndex values so they remain sequentially valid
   * NOTE: this requires ReadWrite only
   */
  @SuppressWarnings("unchecked")
	public synchronized void validateVirtualIndices(){
    if (!isWriteable()){
      return;
    }
    TDriverStructRecord dsrec=getVirtualIndexField();
    if (dsrec==null){
      return;
    }
    //debug display info
    if (this.AppDriverObj.DriverID.toString().toUpperCase().indexOf("GREENLIGHT")>=0){
      MainWin.appendToLog("TAspectDriver", "validateVirtualIndices", Thread.currentThread(), null, 3,
        "validateVirtualIndices for "+AppDriverObj.DriverID.toString()+" Virtual Index:"+dsrec.FullID+" Params: "+getDriverParams());
    }

    //need speed processing - turn undo recording off
    boolean undo_recording_is_on=F.getUndoRecording();
    // Undo recording is paused while renumbering, so the rewrite stays out of the undo history,
    // and restored afterwards.
    F.setUndoRecording(false);

    //create sort array
    ArrayList vindex_ary=new ArrayList(F.getRecordCount());

    // Sorted insertion through binarySearch. Trace: disks 0..3 holding indexes 5, 2, 5, 9 sort to
    // disks 1, 0, 2, 3, which are then given 0, 1, 2, 3.
    for (int i=0; i<F.getRecordCount();i++){
      Integer idox_val=(Integer)F.getField(dsrec, i);
      TVirtualIndexSortObj vindex_obj=new TVirtualIndexSortObj(i, idox_val.intValue());
      int idx=Collections.binarySearch(vindex_ary, vindex_obj);
      int insertion_point_idx=Math.abs(idx+1);
      vindex_ary.add(insertion_point_idx, vindex_obj);
    }
    //Write sorted index backinto FieldID
    //Array record 2  in disk record 8 .. get virtual index field for that disk record #8 .. set value as 2
    int virtual_index=0;
    for (int i=0; i<vindex_ary.size(); i++){
      TVirtualIndexSortObj vindex_obj=(TVirtualIndexSortObj)vindex_ary.get(i);
      F.putField(dsrec, vindex_obj.DiskIndex, new Integer(virtual_index));
      virtual_index++;
    }
    //restore the previous undo recording state
    F.setUndoRecording(undo_recording_is_on);
  }

  public void showMaxRecordsReachedMessage(){
    // Shows a modal Swing message naming the driver's maximum record count; the call returns once
    // the user closes it.
    JOptionPane.showMessageDialog(null,
         "The maximum number of records allowed is "+ F.getMaxRecords()+".",
         "Information...", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Runs the driver's ExecuteOnOpenMethod, ExecuteOnOpenAction and ExecuteOnOpenScript in turn,
   * stopping when a method returns false or an action fails
   */
  public static void executeDriverPreActions(TAppDriversObject appDriverObj){
    StringBuilder calc_buf=new StringBuilder(); //used to build strings and then passed by reference into the helper methods
    boolean abort_activation=false;
    int i;
    //Run ExecuteOnOpenMethod
    if (appDriverObj.ExecuteOnOpenMethod.length()>0){
      // Method names are token-parsed and split on '|'. A method that returns Boolean false stops
      // the remaining methods, actions and script; null or non-Boolean results continue.
      MainWin.Application.parse_tokens(calc_buf, appDriverObj.ExecuteOnOpenMethod);
      String[] method_str_ary=charutil.getSubStringArray(calc_buf, '|', true);
      if (method_str_ary!=null){
        for (i=0; (!abort_activation)&&(i<method_str_ary.length); i++){
          Object retval=MainWin.execClassMethod(method_str_ary[i]);
          if ((retval!=null)&&(retval instanceof Boolean)){
            boolean bval=((Boolean)retval).booleanValue();
            if (!bval){
              abort_activation=true;
            }
          }
        }
      }
    }

    //Run ExecuteOnOpenAction
    if ((!abort_activation)&&(appDriverObj.ExecuteOnOpenAction.length()>0)){
      MainWin.Application.parse_tokens(calc_buf, appDriverObj.ExecuteOnOpenAction);
      String[] action_ary=charutil.getSubStringArray(calc_buf, '|', true);
      if (action_ary!=null){
        for (i=0; (!abort_activation)&&(i<action_ary.length); i++){
          // Unknown action IDs are skipped; an action whose execution returns false stops what
          // remains.
          TAppActionObject appActionObject=MainWin.Application.AppAction.getAppActionObject(action_ary[i]);
          if ((appActionObject!=null)&&(!MainWin.executeActionObject(appActionObject.ActionObject, null))){
            abort_activation=true;
          }
        }
      }
    }

    //Run ExecuteOnOpenScript
    if ((!abort_activation)&&(appDriverObj.ExecuteOnOpenScript.length()>0)){
      // The script runs on its own thread. With WaitForScript the caller spins until it ends,
      // sleeping 1 ms on roughly one pass in ten.
      TExecScript o=new scripts.TExecScript(appDriverObj.ExecuteOnOpenScript, null, null);
      o.start();
      if (appDriverObj.WaitForScript){
        while(o.isAlive()){
          Thread.yield();
          if (Math.random()<.1){
            try { Thread.sleep(1); }catch (Exception ez){}
          }
        }
      }
    }
    return;
  }

  //--------------------------------------------------------------------------
  //Simple Moving average on any existing numeric dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getSma(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    //see if already calculated
    String sma_token=("sma"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    // Returns the simple moving average at recno, computing the whole series on first use and
    // caching it; a position beyond the series gives -1. Positions are filtered unless
    // use_filter_presort_direction_only is true, in which case they are absolute.
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(sma_token)){
        ArrayList sma_ary=(ArrayList)hashIndicators.get(sma_token);
        if (recno<sma_ary.size()){
          return ((Double)sma_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList sma_ary=calculateSimpleMovingAverage(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(sma_token, sma_ary);
    if (recno<sma_ary.size()){
      return ((Double)sma_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //Simple moving average helper method
  public ArrayList calculateSimpleMovingAverage(String fieldID, int periods, boolean use_filter_presort_direction_only){
    // A sliding window of the last periods values; until it fills, the average covers only the
    // values seen so far. Periods 3 over 2, 4, 6, 8 gives 2, 3, 4, 6. periods must be at least 1,
    // because 0 creates an empty array and the store at index -1 throws.
    int i,j;
    double[] sma_vals=new double[periods];
    ArrayList sma_ary=new ArrayList();
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    double sum_val, average_val;
    for (i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        sma_vals[j]=sma_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      sma_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        actual_periods_calculated++;
      }
      sum_val=0;
      for (j=0; j<actual_periods_calculated; j++){
        sum_val=sum_val+sma_vals[(periods-1)-j];
      }
      average_val=sum_val/actual_periods_calculated;
      sma_ary.add(new Double(average_val));
    }
    return sma_ary;
  }

  //-----------------------------------------------------------------
  //rsi on any dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getRSI(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    //see if already calculated
    String rsi_token=("rsi"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    // Same caching as getSma, under an 'RSI' key.
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(rsi_token)){
        ArrayList rsi_ary=(ArrayList)hashIndicators.get(rsi_token);
        if (recno<rsi_ary.size()){
          return ((Double)rsi_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList rsi_ary=calculateRelativeStrengthIndex(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(rsi_token, rsi_ary);
    if (recno<rsi_ary.size()){
      return ((Double)rsi_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //rsi helper method
  public ArrayList calculateRelativeStrengthIndex(String fieldID, int periods, boolean use_filter_presort_direction_only){
    // Gains and losses are relative changes between neighbouring window values, (v - prior)/prior,
    // skipping priors of 0. RS = average gain / average loss and RSI = 100 - 100/(1+RS). Over 10,
    // 11, 10 the changes are +0.1 and -0.0909, so RS is 1.1 and RSI is about 52.4. Gains with no
    // losses give 100, and no changes give 0.
    int i,j;
    double[] rsi_vals=new double[periods];
    ArrayList rsi_ary=new ArrayList();
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    for (i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        rsi_vals[j]=rsi_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      rsi_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        actual_periods_calculated++;
      }
      //calculate rsi
      double numerator=0;
      int numerator_num_items=0;
      double denominator=0;
      int denominator_num_items=0;
      double period_gain=0;
      //rsi=100-[100/(1+RS)]
      //RS=AvUI/AvDI
      //AvUI=avg relative gain over the periods
      //AvDI=avg relative loss over the periods
      for (j=0; j<actual_periods_calculated-1; j++){
        double period_val=rsi_vals[(periods-1)-j];
        double prior_period_val=rsi_vals[(periods-1)-(j+1)];
        if (prior_period_val!=0){
          double period_gain_precalc=(period_val-prior_period_val)/prior_period_val;
          if (period_gain_precalc>0){
            numerator_num_items++;
            numerator+=period_gain_precalc;
          }else if (period_gain_precalc<0){
            denominator_num_items++;
            denominator+=Math.abs(period_gain_precalc);
          }
        }
      }
      numerator=(numerator_num_items==0)?0:numerator/numerator_num_items;
      denominator=(denominator_num_items==0)?0:denominator/denominator_num_items;
      double RS=(denominator==0)?((numerator==0)?0:Double.POSITIVE_INFINITY):numerator/denominator;
      double rsi_val=100-(100/(1+RS));
      rsi_ary.add(new Double(rsi_val));
    }
    return rsi_ary;
  }

  //-----------------------------------------------------------------
  //std on any dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getStd(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    //see if already calculated
    String std_token=("std"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    // Same caching as getSma, under an 'STD' key.
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(std_token)){
        ArrayList std_ary=(ArrayList)hashIndicators.get(std_token);
        if (recno<std_ary.size()){
          return ((Double)std_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList std_ary=calculateStandardDeviation(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(std_token, std_ary);
    if (recno<std_ary.size()){
      return ((Double)std_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //std helper method
  public ArrayList calculateStandardDeviation(String fieldID, int periods, boolean use_filter_presort_direction_only){
    // Rolling standard deviation of the last periods values (fewer at the start), copied newest
    // first into vals_ary and computed by statistics.stddev.
    int i,j;
    double[] std_vals=new double[periods];
    double[] vals_ary=new double[periods];
    ArrayList std_ary=new ArrayList();
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    for (i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        std_vals[j]=std_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      std_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        actual_periods_calculated++;
      }
      //calc std deviation
      for (j=0; j<actual_periods_calculated; j++){
        vals_ary[j]=std_vals[(periods-1)-j];
      }
      double stdval=statistics.stddev(vals_ary, actual_periods_calculated);
      std_ary.add(new Double(stdval));
    }
    return std_ary;
  }


  //-----------------------------------------------------------------
  //Exponential moving average on any existing numeric dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getEma(String fieldID, int recno, int periods, boolean use_filter_presort_direction_only){
    // A negative recno prints and returns -1 before the cache is touched.
    if (recno<0){
      System.out.println("getEma FieldID="+fieldID+" Record="+recno+" Periods="+periods+" Absolute="+use_filter_presort_direction_only);
      return -1;
    }
    //see if already calculated
    String ema_token=("ema"+fieldID+Integer.toString(periods)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(ema_token)){
        ArrayList ema_ary=(ArrayList)hashIndicators.get(ema_token);
        if (recno<ema_ary.size()){
          return ((Double)ema_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList ema_ary=calculateExponentialMovingAverage(fieldID, periods, use_filter_presort_direction_only);
    hashIndicators.put(ema_token, ema_ary);
    if (recno<ema_ary.size()){
      return ((Double)ema_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //Exponential moving average helper method
  public ArrayList calculateExponentialMovingAverage(String fieldID, int periods, boolean use_filter_presort_direction_only){
    // k = 2/(periods+1). The first periods outputs are simple averages, and after that ema =
    // (value - previous)·k + previous. Periods 3 (k 0.5) over 2, 4, 6, 8 gives 2, 3, 4, then
    // (8-4)·0.5 + 4 = 6.
    int j;
    double[] ema_vals=new double[periods];
    ArrayList ema_ary=new ArrayList();
    double k_constant=2/(double)(periods+1);
    TDriverStructRecord dsrec=DriverStruct.getField(fieldID);
    int effective_recordcount=(use_filter_presort_direction_only)?getAbsoluteRecordCount():getRecordCount();
    Object obj;
    int actual_periods_calculated=0;
    double sum_val, average_val;
    for (int i=0; i<effective_recordcount; i++){
      //shift the window left; the newest value goes in the last slot
      for (j=0; j<periods-1; j++){
        ema_vals[j]=ema_vals[j+1];
      }
      obj=(use_filter_presort_direction_only)?getFieldAbsolute(fieldID, i):getField(fieldID, i);
      double objnum=objectutil.convertToNumber(obj);
      ema_vals[periods-1]=objnum;
      if (actual_periods_calculated<periods){
        //until the window is full, use the simple average
        actual_periods_calculated++;
        sum_val=0;
        for (j=0; j<actual_periods_calculated; j++){
          sum_val=sum_val+ema_vals[(periods-1)-j];
        }
        average_val=sum_val/actual_periods_calculated;
        ema_ary.add(new Double(average_val));
      }else{
        double yesterday_ema_val=((Double)ema_ary.get(ema_ary.size()-1)).doubleValue();
        average_val=((ema_vals[periods-1]-yesterday_ema_val)*k_constant)+yesterday_ema_val;
        ema_ary.add(new Double(average_val));
      }
    }
    return ema_ary;
  }

  //-----------------------------------------------------------------
  //MACD on any existing numeric dim driverstruct record.
  //The calculated series is cached in hashIndicators.
  public double getMacd(String fieldID, int recno, int periods1, int periods2, boolean use_filter_presort_direction_only){
    //MACD = periods1 MA minus periods2 MA

    //see if already calculated
    String macd_token=("macd"+fieldID+Integer.toString(periods1)+Integer.toString(periods2)+Boolean.toString(use_filter_presort_direction_only)).toUpperCase();
    // Cached under one 'MACD' key per pair of periods.
    if (hashIndicators==null){
      hashIndicators=new Hashtable();
    }else{
      if (hashIndicators.containsKey(macd_token)){
        ArrayList macd_ary=(ArrayList)hashIndicators.get(macd_token);
        if (recno<macd_ary.size()){
          return ((Double)macd_ary.get(recno)).doubleValue();
        }else return -1;
      }
    }
    ArrayList macd_ary=calculateMacd(fieldID, periods1, periods2, use_filter_presort_direction_only);
    hashIndicators.put(macd_token, macd_ary);
    if (recno<macd_ary.size()){
      return ((Double)macd_ary.get(recno)).doubleValue();
    }else return -1;
  }

  //-----------------------------------------------------------------
  //MACD helper method
  public ArrayList calculateMacd(String fieldID, int periods1, int periods2, boolean use_filter_presort_direction_only){
    // Both series have one entry per record, so position i of each refers to the same record. For
    // example, averages 6 and 4 give 2.
    ArrayList ma_ary1=calculateSimpleMovingAverage(fieldID, periods1, use_filter_presort_direction_only);
    ArrayList ma_ary2=calculateSimpleMovingAverage(fieldID, periods2, use_filter_presort_direction_only);
    ArrayList macd_ary=new ArrayList();
    for (int i=0; i<ma_ary1.size(); i++){
      double ma1=((Double)ma_ary1.get(i)).doubleValue();
      double ma2=((Double)ma_ary2.get(i)).doubleValue();
      macd_ary.add(new Double(ma1-ma2));
    }
    return macd_ary;
  }



    /**
     *
     * @param FieldID String
     * @param RecordID int
     * @param Periods int
     * @param Absolute boolean
     * @return double
     */
    public double getRana(String FieldID, int RecordID, int Periods, boolean
                          Absolute) {
        // A negative RecordID prints and returns -1; otherwise the series is cached under a 'RANA'
        // key.
        if (RecordID < 0) {
            System.out.println("getRana FieldID=" + FieldID + " Record=" +
                               RecordID + " Periods=" + Periods + " Absolute=" +
                               Absolute);
            return -1;
        }
        String hashid = "rana" + FieldID + Integer.toString(Periods) +
            Boolean.toString(Absolute);
        hashid = hashid.toUpperCase();
        if (hashIndicators == null) {
            hashIndicators = new Hashtable();
        }

        ArrayList alResults;
        if (hashIndicators.containsKey(hashid)) {
            alResults = (ArrayList) hashIndicators.get(hashid);
            if (alResults.size() > RecordID)
                return ( ( (Double) alResults.get(RecordID)).doubleValue());
            else
                return ( -1);
        }

        alResults = calculateRana(FieldID, Periods, Absolute);
        hashIndicators.put(hashid, alResults);
        if (alResults.size() > RecordID)
            return ( ( (Double) alResults.get(RecordID)).doubleValue());
        else
            return ( -1);
    }

    /**
     *
     * @param FieldID String
     * @param Periods int
     * @param Absolute boolean
     * @return ArrayList
     */
    public ArrayList calculateRana(String FieldID, int Periods, boolean Absolute) {
        // Once the window holds Periods values, the absolute upward and downward steps between
        // neighbours are summed and (up - down)/(up + down) is returned, from -1 when all fall to
        // 1 when all rise; before the window fills, or when flat, the result is 0. Periods 3 over
        // 5, 7, 6 gives up 2, down 1, result 1/3.
        double[] pricelist = new double[Periods];
        ArrayList alResult = new ArrayList();

        DriverStruct.getField(FieldID);
        int RecordCount = Absolute ? getAbsoluteRecordCount() : getRecordCount();
        double price = 0;
        double UpCh = 0;
        double DownCh = 0;
        int pricecount = 0;
        for (int i = 0; i < RecordCount; i++) {
            for (int j = 0; j < Periods - 1; j++) {
                pricelist[j] = pricelist[j + 1];
            }
            Object obj = Absolute ? getFieldAbsolute(FieldID, i) :
                getField(FieldID, i);
            price = objectutil.convertToNumber(obj);
            pricelist[Periods - 1] = price;

            if (pricecount < Periods) {
                pricecount++;
            }
            if (pricecount >= Periods) {

                UpCh = 0;
                DownCh = 0;
                for (int j = 0; j < pricecount - 1; j++) {
                    double pbase = pricelist[Periods - j - 2];
                    double pcurrent = pricelist[Periods - j - 1];
                    double change = pcurrent - pbase;
                    if (change > 0)
                        UpCh = UpCh + change;
                    else
                        DownCh = DownCh + Math.abs(change);
                }

                price = (UpCh + DownCh) == 0 ? 0 : (UpCh - DownCh) /
                    (UpCh + DownCh);
                alResult.add(new Double(price));
            } else {
                alResult.add(new Double(0));
            }
        }
        return (alResult);
    }

    public double getMcClellan(String FieldID, int RecordID, int Shortlim, int
                               Longlim,
                               boolean Absolute) {
        // Unlike getRana, there is no negative-RecordID check; the series is cached under a
        // 'MCLELLAN' key.
        String hashid = "McLellan" + FieldID + Integer.toString(Shortlim) +
            Integer.toString(Longlim) + Boolean.toString(Absolute);
        hashid = hashid.toUpperCase();
        if (hashIndicators == null) {
            hashIndicators = new Hashtable();
        }
        ArrayList alResults;
        if (hashIndicators.containsKey(hashid)) {
            alResults = (ArrayList) hashIndicators.get(hashid);
            if (alResults.size() > RecordID)
                return ( ( (Double) alResults.get(RecordID)).doubleValue());
            else
                return ( -1);
        }

        alResults = calculateMcLellan(FieldID, Shortlim, Longlim, Absolute);
        hashIndicators.put(hashid, alResults);
        if (alResults.size() > RecordID)
            return ( ( (Double) alResults.get(RecordID)).doubleValue());
        else
            return ( -1);
    }

    public ArrayList calculateMcLellan(String FieldID, int Shortlim, int Longlim,
                                       boolean Absolute) {
        // The short EMA minus the long EMA at each position; for example 6 and 4.5 give 1.5.
        ArrayList customEMAshort = calculateExponentialMovingAverage(FieldID,
            Shortlim, Absolute);
        ArrayList customEMAlong = calculateExponentialMovingAverage(FieldID,
            Longlim, Absolute);
        ArrayList alResult = new ArrayList();
        for (int i = 0; i < customEMAshort.size(); i++) {
            double custommcll = ( (Double) customEMAshort.get(i)).doubleValue();
            double longemavalue = ( (Double) customEMAlong.get(i)).doubleValue();
            custommcll = custommcll - longemavalue;
            alResult.add(new Double(custommcll));
        }
        return (alResult);
    }

    /**
     *
     * @param FieldID String
     * @param RecordID int
     * @param Periods int
     * @param Limit int
     * @param Absolute boolean
     * @return ArrayList of two values
     */
    public ArrayList getMonteCarlo(String FieldID, int RecordID, int Periods, int
                                   Limit,
                                   boolean Absolute) {
        // Returns the two-element list for that position, or null beyond the series.
        String hashid = "montecarlo" + FieldID + Integer.toString(Periods) +
            Integer.toString(Limit) + Boolean.toString(Absolute);
        hashid = hashid.toUpperCase();
        if (hashIndicators == null) {
            hashIndicators = new Hashtable();
        }
        ArrayList alResults;
        if (hashIndicators.containsKey(hashid)) {
            alResults = (ArrayList) hashIndicators.get(hashid);
            if (alResults.size() > RecordID)
                return ( (ArrayList) alResults.get(RecordID));
            else
                return (null);
        }
        alResults = calculateMonteCarlo(FieldID, Periods, Limit, Absolute);
        hashIndicators.put(hashid, alResults);
        if (alResults.size() > RecordID)
            return ( (ArrayList) alResults.get(RecordID));
        else
            return (null);
    }

    /**
     *
     * @param FieldID String
     * @param Periods int
     * @param Limit int
     * @param Absolute boolean
     * @return ArrayList  ArList<ArrayList   <[0],[1]>>
     */

    public ArrayList calculateMonteCarlo(String FieldID, int Periods, int Limit,
                                         boolean Absolute) {
        // Once the window is full, takes the Periods-1 differences between neighbours, their mean
        // and standard deviation, and passes them with Limit and 1000 to statistics.montecarlo,
        // keeping the first two results. Periods 3 over 1, 3, 4 gives differences 2 and 1 with
        // mean 1.5. Earlier positions get [0, 0].
        double[] pricelist = new double[Periods];
        ArrayList alResult = new ArrayList();

        DriverStruct.getField(FieldID);
        int RecordCount = Absolute ? getAbsoluteRecordCount() : getRecordCount();
        double price = 0;
        int pricecount = 0;
        for (int i = 0; i < RecordCount; i++) {
            for (int j = 0; j < Periods - 1; j++) {
                pricelist[j] = pricelist[j + 1];
            }
            Object obj = Absolute ? getFieldAbsolute(FieldID, i) :
                getField(FieldID, i);
            price = objectutil.convertToNumber(obj);
            pricelist[Periods - 1] = price;

            if (pricecount < Periods) {
                pricecount++;
            }
            if (pricecount >= Periods) {
                double deltaprice[] = new double[pricelist.length - 1];
                for (int j = 0; j < deltaprice.length; j++) {
                    deltaprice[j] = pricelist[j + 1] - pricelist[j];
                }
                double stdev = statistics.stddev(deltaprice);
                double mean = statistics.mean(deltaprice);
                double montecarlo[] = statistics.montecarlo(mean, stdev, Limit,
                    1000);
                ArrayList calcarray = new ArrayList();
                calcarray.add(new Double(montecarlo[0]));
                calcarray.add(new Double(montecarlo[1]));
                alResult.add(calcarray);
            } else {
                ArrayList calcarray = new ArrayList();
                calcarray.add(new Double(0));
                calcarray.add(new Double(0));
                alResult.add(calcarray);
            }
        }
        return (alResult);
    }

}
