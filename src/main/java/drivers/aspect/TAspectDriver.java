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

/**
 * Hosts an open Aspect driver
 *
 */
public class TAspectDriver 
{
  private static TMainWin MainWin = Aspect.MainWin;
  private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTAspectDriver"); 
	public TApplication 				Application;							// this instance's TApplication object
	public TDriverStruct				DriverStruct;							// this instance's driver structure object
	public TAspectDriverFilter	AspectDriverFilter = null;		// Selection filter object
	public TAppDriversObject		AppDriverObj = null;					// TAppDriversObject describing this driver
	public StringBuilder				FileName = new StringBuilder();				// driver file path
	public TDriverInterface			F = null;							// open and active driver object
	
	public	TSubtotalsDriver		SubtotalsDriver = null;			// Subtotals driver
	
	public TAppTablesObject			DefaultAppTablesObj = null;	// default table for filter staging record
	private TDriverStructRecord	DSRecLastModified = null;		// Date modified field
	private boolean							IsValid = true;							// True if opened OK, false otherwise
	public  boolean							ApplyFilter = true;					// True if driver is already filtered
																					// and the filtered record list is to be used
	private boolean							DisposeOnClose = true;			// True to dispose of connection object on close
	
	private Hashtable						hashDeleted = new Hashtable();// deleted records id set
	private Hashtable						hashRangeTotals = new Hashtable();

	public StringBuilder strDriverParams = new StringBuilder();
	
	private static Hashtable hashCoreDrivers = new Hashtable(); 
 // list of core data driver IDs
	private static String CounterName = null;
	private static TDriverDependencyQueue DependencyQueue = null;
	
	private Hashtable HashDriverStruct = new Hashtable();
	
	private static Hashtable hashProfileGetField = new Hashtable();
	private static String  getFieldHashID = "";
	private static boolean bProfileGetField = true;
	private static int LLL = 0;
	Hashtable hashOffset = null;
	int HashOffsetRecordCount = -1;
	
	private Hashtable hashCorrelation = null;
	
	// XML array indices for RSS items
	public static int RSSITEM_TITLE       = 0;
	public static int RSSITEM_DESCRIPTION = 1;
	public static int RSSITEM_LINK        = 2;
	public static int RSSITEM_MODIFIED    = 3;
	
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
	  StringBuilder FilePath = new StringBuilder();
	  AppDriverObj = pTAppDriversObject;
    // Check any dependencies
    if( AppDriverObj.Check_Dependencies )
      checkDependencies( pTAppDriversObject, "" );

		if( AppDriverObj.FileType == 27  && AppDriverObj.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup") )
			AppDriverObj = new TAppDriversObject( AppDriverObj);
    
    if( AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverHorz") || AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverVert") )
    {
      AppDriverObj = new TAppDriversObject( AppDriverObj);
      AppDriverObj.VirtualIndexField = "";   // no virtual index for these drivers
    }

		// Parse paramaterized file name if applicable
		if( AppDriverObj != null )
		{
		  
			pApplication.parse_tokens(FilePath, AppDriverObj.FileName);
			FileName.append(FilePath);
		}
		Application = pApplication;
		ApplyFilter = aApplyFilter;
		
		F = pDriver;

		if( pbInitDriver )  // Init a new driver struct, otherwise use the driver's existing struct
			DriverStruct = new TDriverStruct(pApplication,AppDriverObj.StructureIndex.toString(), AppDriverObj.DriverParams);
		else
			DriverStruct = F.getDriverStruct();
		
		if( F!=null)
		{
			F.setAspectDriver(this);
			
			DSRecLastModified = F.getDriverStructRecord("RecordLastModified");
		}
		// default table online record object
		if( AppDriverObj != null )
		{
			Application.parse_tokens(FilePath, AppDriverObj.TableID );
			DefaultAppTablesObj = (TAppTablesObject)Application.AppTables.getResourceElements(FilePath.toString()).get(0);
		}
		
		SubtotalsDriver = new TSubtotalsDriver( this );
		
		// Create AspectDriverFilter based on this Aspect Driver
		AspectDriverFilter = new TAspectDriverFilter(this);
		
		if( F.isFiltered() )	AspectDriverFilter.setForceFilterEvaluation(true);
		AspectDriverFilter.loadDisplay("", true);
	}

  /**
   * Default constructor
   * @param pApplication - TApplication object
   * @param pTAppDriversObject - TAppDriversObject to open
   * @param driverType - driver type passed to openDriver
   * @param aApplyFilter - if true, apply the active filter defined in the driver file
   * if false, all records in the driver file will be used
   * @param driverParams - Extra Driver parameters
   */
	public TAspectDriver(TApplication pApplication, TAppDriversObject pTAppDriversObject, int driverType, boolean aApplyFilter, String driverParams	)
	{
    if( aApplyFilter && pTAppDriversObject.ResourceIndex<0)
      System.out.println(" !!! ResourceIndex = " + pTAppDriversObject.ResourceIndex);
		
	  TAspectDriver SF = null;
		StringBuilder FilePath = new StringBuilder();

    AppDriverObj = pTAppDriversObject;
		ApplyFilter = aApplyFilter;
		Application = pApplication;
		FileName.append(pTAppDriversObject.FileName);
		
    // Check any dependencies
    if( AppDriverObj.Check_Dependencies && driverParams.toUpperCase().indexOf("NODEPEND") < 0)
      checkDependencies( AppDriverObj, driverParams );

		if( AppDriverObj.FileType == 27  && AppDriverObj.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup") )
			AppDriverObj = new TAppDriversObject( AppDriverObj);

		strDriverParams.append(driverParams);
		// default table online record object
		if( ApplyFilter )
		{
			Application.parse_tokens(FilePath, AppDriverObj.TableID );
			DefaultAppTablesObj = (TAppTablesObject)Application.AppTables.getResourceElements(FilePath.toString()).get(0);
		}

		StringBuilder strDrvName = new StringBuilder(AppDriverObj.FileName.toString());
		if( strDrvName.toString().toUpperCase().indexOf("SCRIPTDRIVER")>=0 )
		{
      TFormulaEvaluator tfe = new TFormulaEvaluator(pApplication);
      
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
			TExecScript exs = new TExecScript( strDriver, null, null);
			exs.setParameters(charutil.replaceChar(strDriverParams.toString(), '|', '&'));
			exs.executeScript();
			
			SF = TFormulaEvaluator.getSystemDriver( objectutil.convertToString( exs.getScriptResult() ) );
			F = SF.F;
			DisposeOnClose = SF.DisposeOnClose;
		}
		else
		{
			F = openDriver( Application, AppDriverObj, driverType, false, driverParams);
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

					DriverStruct = F.getDriverStruct();
				}
				catch( Exception e )
				{
					MainWin.appendToLog("TAspectDriver", "init", Thread.currentThread(), e, 4, "Error initializing driver: " + AppDriverObj.Description + " with filename: " + F.getFileName());
					e.printStackTrace();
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
						System.out.println("TAspectDriver creating transposed driver1");
						F = new TTransposeDriver(F,	transposeOnFieldID, transposeFieldNameField, transposeFieldValueFields);
						DriverStruct = F.getDriverStruct();
					}
				}
						
				// External driverstruct
				if( AppDriverObj.ExternalDriverstruct.trim().length()>0 )
					addExternalDriverStruct( AppDriverObj.ExternalDriverstruct, driverParams );

				DSRecLastModified = F.getDriverStructRecord("RecordLastModified");

				if( AppDriverObj.MaxRecords>0)
					F.setMaxRecords( AppDriverObj.MaxRecords );

        if( getVirtualIndexField()!=null)
          validateVirtualIndices();

				F.setModified(false);
				F.setAspectDriver(this);

				SubtotalsDriver = new TSubtotalsDriver( this );
				// Create AspectDriverFilter based on this Aspect Driver
				AspectDriverFilter = new TAspectDriverFilter(this);
				if( F.isFiltered() )
					AspectDriverFilter.setForceFilterEvaluation(true);
				
				if( SF == null )
					AspectDriverFilter.loadDisplay("", true);
				else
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

				replaceTokensInFieldDescriptions();
			}
		}
		else
		{
			System.out.println("Invalid file error while opening driver:"+AppDriverObj.DriverID);
			IsValid = false;
		}
	}
	
	
  /**
   * Constructor using driver ID value
   * @param driverID - ID of the driver to open
   * @param driverType - driver type passed to openDriver
   * @param aApplyFilter - if true, apply the active filter defined in the driver file
   * if false, all records in the driver file will be used
   * @param bInitDriver - Initialize the driver record
   * @param driverParams - Extra Driver parameters
   */
  public TAspectDriver(String driverID, int driverType, boolean aApplyFilter, boolean bInitDriver, String driverParams)
  {
    Application = MainWin.Application;
    AppDriverObj = Application.AppDrivers.getAppDriversObject( driverID );

    ApplyFilter = aApplyFilter;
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

    if( AppDriverObj.FileType == 27  && AppDriverObj.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup") )
			AppDriverObj = new TAppDriversObject( AppDriverObj);
    
    if( AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverHorz") || AppDriverObj.DriverID.toString().equalsIgnoreCase("ConsDriverVert") )
    {
      AppDriverObj = new TAppDriversObject( AppDriverObj);
      AppDriverObj.VirtualIndexField = "";   // no virtual index for these drivers
    }
	FileName.append(AppDriverObj.FileName);

      // default table online record object
      if( ApplyFilter )
      {
        Application.parse_tokens(FilePath, AppDriverObj.TableID );
        DefaultAppTablesObj = (TAppTablesObject)Application.AppTables.getResourceElements(FilePath.toString()).get(0);
      }
      
      StringBuilder strDrvName = new StringBuilder(AppDriverObj.FileName.toString());
      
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
        exs.setParameters(charutil.replaceChar(strDriverParams.toString(), '|', '&'));
        exs.executeScript();

        // Get the result from the script
        String scriptResult = objectutil.convertToString( exs.getScriptResult() );

        // Convert the script result into a driver
        SF = TFormulaEvaluator.getSystemDriver( scriptResult );
        if (SF == null) {
          MainWin.appendToLog("TAspectDriver", "init",
                              Thread.currentThread(), null,
                              4,
                              "Error opening script driver with ID " + driverID +
                              " Driver Name=" + scriptResult +
                              " Driver Params=" + strDriverParams.toString());
        } else {
          F = SF.F;
          DisposeOnClose = SF.DisposeOnClose;
          if(AppDriverObj.VirtualIndexField.trim().length()>0 && F.getAspectDriver() != null )
            F.getAspectDriver().AppDriverObj.VirtualIndexField = AppDriverObj.VirtualIndexField;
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
                if( nEqPos>0 && nEqPos<pListArray[i].length())
                {
                  String strParam = pListArray[i].substring(0, nEqPos);
                  String strValue = pListArray[i].substring(nEqPos+1);
                  if( fe.getConstant("#"+strParam) == null )
                  {
                    fe.setConstant("#"+strParam, strValue);
                    if( strParam.equalsIgnoreCase("DimDriverParams"))
                    {
                      String[] pDimDrvrArray = charutil.getSubStringArray(strValue, '^', false);
                      if( pDimDrvrArray != null )
                      {
                        for( int j=0; j<pDimDrvrArray.length;j++)
                        {
                          int nDimEqPos = pDimDrvrArray[j].indexOf("=");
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
        F = openDriver( Application, AppDriverObj, driverType, false, driverParams);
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
          }
        }
          
        replaceTokensInFieldDescriptions();
      }
      else
      {
        System.out.println("Invalid file error while opening driver:"+AppDriverObj.DriverID);
        IsValid = false;
      }
      
    }
  }
	
}
