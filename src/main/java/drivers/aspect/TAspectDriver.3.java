package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;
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
import drivers.files.TBinaryFile;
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
import java.util.Date;
import java.util.Hashtable;
import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import scripts.TExecScript;

import selvelia.filtertree.TScrollFilterTree;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.table.TScrollTable;

import utility.TDriverDependency;
import utility.TDriverDependencyQueue;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TAspectDriver
{
	static private TMainWin MainWin=Aspect.MainWin;
	public TDriverStruct DriverStruct;
	public TAspectDriverFilter AspectDriverFilter;
	
	public TAppDriversObject AppDriverObj;
	public TDriverInterface F;
	public TSubtotalsDriver SubtotalsDriver;
	private boolean IsValid;
	private boolean DisposeOnClose;
	private Hashtable hashRangeTotals;
	public StringBuilder strDriverParams;

	// Copies into this driver's structure the fields of the source driver's
	// structure that it doesn't have yet.
	//
	// Only fields that don't already exist in the target are added from the source
	// Fields in the target that already exist in the source are not changed.
	//
	// Keep in mind that the driver instance you are calling is the target object

	public void copyDriverStruct(TAspectDriver srcDriver)
	{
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
	
	static private TDriverDependencyQueue DependencyQueue=null;
	static public TDriverDependencyQueue getDependencyQueue()
	{
		if (DependencyQueue==null)
		{
			DependencyQueue=new TDriverDependencyQueue();
		}
		return DependencyQueue;
	}

	private void checkDependencies(TAppDriversObject appDriver,String strType)
	{
		if (strType.toUpperCase().indexOf("NODEPEND") >= 0 )
		{
			System.out.println("checkDependencies: aborting because nodepend set for " + this.AppDriverObj.DriverID.toString()+ " "+strType);
			return;
		}
		
		long lStartCheck=(new Date()).getTime();

		String strDependencyID=TDriverDependency.getDependencyID(this.AppDriverObj.DriverID.toString(),strType);
		String strLastCall=TDriverDependency.getLastDependencyState(strDependencyID);
		String strLastSource=TDriverDependency.getLastDependencySourceState(strDependencyID);
		String strCall=TDriverDependency.getCurrentDependencyState(appDriver.DriverID.toString(),strType);
		String strSource=TDriverDependency.getCurrentDependencySourceState(appDriver.DriverID.toString(),strType,false);
		boolean bDoUpdate=false;
		
		
		//check if update needed;  check the call differently from the source
		if (!strLastCall.equals(strCall))
		{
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
				DependencyQueue=new TDriverDependencyQueue();
			}
			
			//Put id on queue
			String strQueuedID=DependencyQueue.addToQueue(strDependencyID);

			//If there are updates to this driver & the same state being processed then wait until they are complete	
			boolean bWaitedForPrior=false;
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
				long lScriptInstance=TExecScript.getNewScriptInstance();
				MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 24, "Update dependent driver: "+strDependencyID,appDriver.DriverID.toString(),strType,0,lScriptInstance,strCall,strLastSource,strSource,strLastSource);
				
				//do the update
				long lStart=(new Date()).getTime();
				String strResult=TDriverDependency.updateDriver(appDriver.DriverID.toString(),strType);
				long lFinish=(new Date()).getTime();
				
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
				counterAddEvent("Update Dependent Driver", "DriverID="+appDriver.DriverID.toString()+"&DriverParams="+strDriverParams+"&ElapsedTime="+(lFinish-lStart));
				
				TDriverDependency.recordDependencyState(appDriver.DriverID.toString(),strType,strCall,strSource,strResult,lFinish-lStart);
			}
			else
			{
				MainWin.appendToLog("TAspectDriver", "checkDependencies", Thread.currentThread(), null, 3, "Updated dependent driver updated by prior call: "+strDependencyID+" Params: "+strType);
			}
			
			//After update (or wait for update) remove from queue
			DependencyQueue.removeFromQueue(strQueuedID);
		}
	}

	static private String CounterName=null;
	static public void counterAddEvent(String strEvent,String strCategory)
	{
		if (CounterName==null)
		{
			CounterName="ASPECTDRIVER";
			TFormulaEvaluator.counterCreate(CounterName,3600000L);
		}
		TFormulaEvaluator.counterAddEvent(CounterName,strEvent,strCategory);
	}

	
	static public TDriverInterface openDriver(TApplication app, TAppDriversObject appDriver, int MAX_NUM_OF_RECORDS, boolean AllowEdits)
	{
		return openDriver(app,appDriver,MAX_NUM_OF_RECORDS,AllowEdits,"");
	}
	
	static public TDriverInterface openDriver(TApplication app, TAppDriversObject appSrcDriver, int MAX_NUM_OF_RECORDS, boolean AllowEdits,String strDriverParams)
	{
		TDriverInterface F=null;
		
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
		appDriver.FileName.setLength(0);
		appDriver.FileName.append(MainWin.Application.parse_tokens(strFN));		
		appDriver.DriverParams=strDriverParams;

		if (MainWin.Application.getTokenValueAsBool("DebugTAspectDriver"))
		{
			MainWin.appendToLog("TAspectDriver","openDriver",Thread.currentThread(),null,10,"Opening Driver: "+appSrcDriver.DriverID + " filename: "+appDriver.FileName + " Params: "+strDriverParams+" Original source name: "+appSrcDriver.FileName);
		}
			
		try 
		{

			switch (appSrcDriver.FileType)
			{
				case 28:
					F=new THtmlDocumentDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
					break;
			case 1:
				F = new TBinaryFile(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 2:
				F = new TAspectFile(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 3:
				F = new TDbaseDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 4:
				F = new TAsciiCsvFile(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 5:
				F = new TFixedWidthFile(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 6:
				F = new TUnformattedText(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 7:
				F = new TTokenDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 8:
				F = new TDisplaysFile(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 9:
				F = new TLiveData(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 10:
				app.parse_tokens(appDriver.RemoteDriverID);
				F = new TSocketDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);	
				break;
			case 12:
				F = new TSocketConnectionTest(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);	
				break;
			case 13:
				F = new TEditDialogsDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 16:
				F = new TSystemPropertiesDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 17:
				F = new TAsciiFileReader(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 18:
				F = new TParagonDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 20:
				F = new TPackageDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 21:
				F = new TEditStructuresDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 22:
				F = new TBinaryBuffer(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 23:
				F = new TConsolidatedHorzDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 24:
				F = new TConsolidatedVertDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 26:
				F = new TSerialPort(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 27:	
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
				F = new TMashupDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 35:
				F = new TBinaryFileBuffer(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 36:
				F = new TAspectFileBuffer(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 29:
				F = new TOdbcDatabase(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits,appSrcDriver.FileType);
				break;
			case 30:
				F = new TOdbcDatabase(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits,appSrcDriver.FileType);
				break;
			case 37:
				F = new TOdbcDatabase(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits, appSrcDriver.FileType);
				break;
			case 38:
				F = new TExternalDataDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 32:
				F = new TPivotTableDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;		
			case 33:
				F = new TCacheDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 34:
				F = new TFilespecDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
				break;
			case 39:
				F = new TDimensionalDriver(app,appDriver, MAX_NUM_OF_RECORDS,AllowEdits);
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
			System.out.println("TAspectDriver Driver is null for "+appSrcDriver.DriverID);
		}
		
		return F;
	}


	//Sets the driver and filter for the object
	public void setDriver(TDriverInterface F)
	{
		this.F = F;
		this.DriverStruct=this.F.getDriverStruct();
		AspectDriverFilter = new TAspectDriverFilter(this);

		//filtered drivers force the filter to be evaluated
		if (F.isFiltered())
			AspectDriverFilter.setForceFilterEvaluation(true);
		
	}

	public void enableSubtotals()
	{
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
		
		if (
				AppDriverObj.UnparsedID.equalsIgnoreCase("Driver_Displays_Columns") || 
				AppDriverObj.UnparsedID.equalsIgnoreCase("Driver_Displays_Rows") || 
				AppDriverObj.UnparsedID.equalsIgnoreCase("Driver_Displays_Subtotals"))
				return true;
		
		return false;
	}
	
}
