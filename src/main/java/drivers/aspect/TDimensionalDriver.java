/*
 * Builds a pivot-style view over the records of an embedded driver. makeEditableFile must run
 * first. It reads the driver parameters, opens or reuses the embedded driver, and groups embedded
 * records into distinct Y and X value combinations. It then rebuilds this driver's structure with
 * Y dimension fields, one measurement column per X combination, and total and controllables
 * columns. Each row of this driver is one Y combination. getField, putField and the external-data
 * methods map a row and column to the embedded records shared by the row's Y combination and the
 * column's X combination, then read, sum or write through them, caching values in hCachedValues.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.objectutil;

public class TDimensionalDriver extends TAbstractDriver {
	/**
	 * Shared main window, used here only to log parameter errors at level 4.
	 */
	private static TMainWin MainWin=Aspect.MainWin;

	/**
	 * Collects debug() text while Debug is on; dispose writes the whole buffer to a temporary
	 * file.
	 */
	StringBuilder DebugLog = new StringBuilder();

	/**
	 * Cache of getField results keyed "record|FullID", for example "3|DimEast7Amount". Null
	 * results are never stored. putField, clearBuffer and dispose empty it.
	 */
	private Hashtable	hCachedValues			=new Hashtable();

	/**
	 * Starts true; a "Debug" entry in the driver parameters replaces it before the embedded driver
	 * is opened.
	 */
	boolean				Debug					=true;

	/**
	 * Source of all data: either a system driver found by EmbedDriverID or one opened in
	 * makeEditableFile. dispose disposes it.
	 */
	TAspectDriver	dEmbed					=null;
	String[]			YDimension				=null;
	String[]			XDimension				=null;
	String[]			XDimensionName				=null;	//This is used when @ is used for formatting fields

	String[]			Measurement				=null;
	/**
	 * Field IDs from the "-Measurement" parameter. They are used both when Measurement is filled
	 * in automatically and when excluding names afterwards.
	 */
	String[]			ExcludeMeasurement		=null;

	/**
	 * One entry per distinct combination of Y field values; an entry's position is the record
	 * number this driver exposes.
	 */
	TValuesCollection	YValues					=new TValuesCollection();
	/**
	 * One entry per distinct combination of X field values; each entry becomes one column per
	 * measurement.
	 */
	TValuesCollection	XValues					=new TValuesCollection();

	long				cCacheRead				=0;	//The number of times that we have read from the hashtable
	/**
	 * Memo of getEmbeddedFieldIndex results keyed "FullID&record". Unlike hCachedValues,
	 * clearBuffer and putField leave it as it is.
	 */
	Hashtable hEmbeddedFieldIndex=new Hashtable();
	/**
	 * Call and cache-hit counters that only feed the debug messages.
	 */
	int cgetEmbeddedFieldIndex=0;
	int cgetEmbeddedFieldIndexGotHash=0;

	/**
	 * The structure stays empty until makeEditableFile runs.
	 */
	public TDimensionalDriver(TApplication iApplication,TAppDriversObject iAppDriversObject,int iMode,boolean iWriteLock){
		super(iApplication,iAppDriversObject,iMode,iWriteLock);
	}
	/**
	 * Returns 1 after rebuilding the structure. Returns 0, with the error logged, when the
	 * parameters are missing or when YDim or EmbedDriverID is absent. The steps run in a fixed
	 * order: parse, open the embedded driver, resolve measurements, group the records into Y and X
	 * combinations, then append fields. Field offsets and indexes depend on that order.
	 */
	public int makeEditableFile(){
		//Parse driver parameters
		String[] arParams=charutil.getSubStringArray(AppDriversObject.DriverParams,'|',false);
		if(arParams==null){MainWin.appendToLog("TDimensionalDriver","makeEditableFile",Thread.currentThread(),null,4,"Error: Missing driver params");return 0;}

		String EmbedDriverID="";
		String EmbedParams="";
		String EmbedFilter="true";

		for(int i=0;i<arParams.length;i++){
			int pos=arParams[i].indexOf("=");
			debug("TDimensionalDriver: arParams["+i+"]="+arParams[i]);
			// Entries without '=' are skipped silently.
			if(pos>=0){
				String arg=arParams[i].substring(0,pos);
				String val=arParams[i].substring(pos+1);
				if(arg.equalsIgnoreCase("XDim")){
					XDimension=charutil.getSubStringArray(val,',',false);
					//Enable intro fields to be formatted as a text label for presentation
					if(XDimension!=null){
						XDimensionName=new String[XDimension.length];
						for(int j=0;j<XDimension.length;j++){
							String sDimensionName=XDimension[j];
							String sFieldID=XDimension[j];
							// "Year@YearLabel" gives XDimension[j]="Year" and
							// XDimensionName[j]="YearLabel". Without '@' both hold the same ID,
							// and the later X loop tests for that equality to decide whether a
							// label field is in use.
							int atpos=XDimension[j].indexOf("@");
							if(atpos>=0){
								sFieldID=XDimension[j].substring(0,atpos);
								sDimensionName=XDimension[j].substring(atpos+1);
								XDimension[j]=sFieldID;
							}
							XDimensionName[j]=sDimensionName;
						}
					}
				}else if(arg.equalsIgnoreCase("YDim")){
					YDimension=charutil.getSubStringArray(val,',',false);
				}else if(arg.equalsIgnoreCase("Measurement")){
					Measurement=charutil.getSubStringArray(val,',',false);
				}else if(arg.equalsIgnoreCase("-Measurement")){
					ExcludeMeasurement=charutil.getSubStringArray(val,',',false);
				}else if(arg.equalsIgnoreCase("EmbedDriverID")){
					EmbedDriverID=val;
				}else if(arg.equalsIgnoreCase("EmbedFilter")){
					EmbedFilter=val;
				}else{
					// Any key that is not recognised is forwarded to the embedded driver as
					// "key=value". Debug is forwarded too, and also applied here.
					if(EmbedParams.length()>0){EmbedParams=EmbedParams+"|";}
					EmbedParams=EmbedParams+arg+"="+val;
					if(arg.equalsIgnoreCase("Debug")){
						Debug=charutil.boolval(val);
						System.out.println("TDimensionalDriver set debug="+Debug);
					}
				}
			}
		}

		// Both checks run before returning, so a caller sees every missing setting in one log
		// pass.
		boolean bError=false;
		if(YDimension==null||YDimension.length==0){
			MainWin.appendToLog("TDimensionalDriver","makeEditableFile",Thread.currentThread(),null,4,"Error: Missing YDim");
			bError=true;
		}
		if(EmbedDriverID.length()==0){
			MainWin.appendToLog("TDimensionalDriver","makeEditableFile",Thread.currentThread(),null,4,"Error: Missing EmbedDriverID");
			bError=true;
		}
		if(bError){return 0;}
		//Remove spaces around field names
		for(int i=0;i<YDimension.length;i++){YDimension[i]=YDimension[i].trim();}
		if(XDimension!=null){
			for(int i=0;i<XDimension.length;i++){XDimension[i]=XDimension[i].trim();}
		}

		//Use the embedded driver if it is already open as a system driver, otherwise open it
		EmbedDriverID=EmbedDriverID.trim();
		// A driver already open as a system driver is reused as it is. EmbedFilter is applied only
		// to a driver opened here.
		dEmbed=TFormulaEvaluator.getSystemDriver(EmbedDriverID,true);
		if(dEmbed==null){
			if(Debug){debug("Opening embedded driver: "+EmbedDriverID+" Params: "+EmbedParams);}
			dEmbed=new TAspectDriver(EmbedDriverID,Mode,true,false,EmbedParams);
			dEmbed.setActiveFilter(EmbedFilter,true);
		}else{
			if(Debug){debug("Found embedded driver opened as a system driver: "+EmbedDriverID);}
		}

		// With no Measurement list, every embedded field becomes a measurement unless it is a Y or
		// X dimension (compared case-insensitively) or is listed in ExcludeMeasurement. The fields
		// keep the order of the embedded structure.
		if(Measurement==null||Measurement.length==0){
			//Populate Measurement with all additional fields not in YDimension and XDimension
			Hashtable hNotDimensional=new Hashtable();
			for(int i=0;i<YDimension.length;i++){
				hNotDimensional.put(YDimension[i].toUpperCase(),YDimension[i]);
			}
			if(XDimension!=null){
				for(int i=0;i<XDimension.length;i++){
					hNotDimensional.put(XDimension[i].toUpperCase(),XDimension[i]);
				}
			}
			String sList="";
			TDriverStructRecord DSRec;
			for(int i=0;i<dEmbed.DriverStruct.FieldColl.size();i++){
				DSRec=(TDriverStructRecord)dEmbed.DriverStruct.FieldColl.get(i);
				if(!hNotDimensional.containsKey(DSRec.FullID.toUpperCase())){
					boolean bExclude=false;
					if(ExcludeMeasurement!=null){
						//Check exclusion list
						for(int j=0;j<ExcludeMeasurement.length;j++){
							if(DSRec.FullID.equalsIgnoreCase(ExcludeMeasurement[j])){
								bExclude=true;
							}
						}
					}
					if(!bExclude){
						if(sList.length()>0){sList=sList+",";}
						sList=sList+DSRec.FullID;
					}
				}
			}
			Measurement=charutil.getSubStringArray(sList,',',false);
			if(Debug){debug("Measurement was undefined.  Added fields: "+sList);}
		}

		if(Measurement!=null){
			for(int i=0;i<Measurement.length;i++){
				Measurement[i]=Measurement[i].trim();
				// A name the embedded structure lacks is matched against consolidated horizontal
				// fields by the text after their first '_'. For example, "Sales.Amount" resolves
				// to "consolidatedhorzdriver_Sales.Amount". When several fields match, the last
				// one in structure order wins.
				if(dEmbed.DriverStruct.getField(Measurement[i])==null){
					//Missing BUT possibly this is a consolidated horizontal driver specification of the form:
					//consolidatedhorzdriver_GROUPID that has a long field ID of consolidatedhorzdriver_GROUPID.FIELDID
					int posunderscore;
					TDriverStructRecord DSRec;
					for(int j=0;j<dEmbed.DriverStruct.FieldColl.size();j++){
						DSRec=(TDriverStructRecord)dEmbed.DriverStruct.FieldColl.get(j);
						if(DSRec.FullID.toUpperCase().startsWith("CONSOLIDATEDHORZDRIVER")){
							posunderscore=DSRec.FullID.indexOf('_');
							if(posunderscore>0&&DSRec.FullID.substring(posunderscore+1).equalsIgnoreCase(Measurement[i])){
								Measurement[i]=DSRec.FullID;
							}
						}
					}
				}
			}
		}

		//Remove excluded measurements if listed in the driver parameters
		if(ExcludeMeasurement!=null&&Measurement!=null){
			ArrayList arMeasurement=new ArrayList();
			for(int i=0;i<Measurement.length;i++){
				boolean bExclude=false;
				// Once any exclusion list exists, names starting with "__CONSOLIDATEDVERTDRIVER__"
				// are always dropped, whatever the list holds.
				if(Measurement[i].toUpperCase().startsWith("__CONSOLIDATEDVERTDRIVER__")){
					bExclude=true;
				}else{
					for(int j=0;!bExclude&&j<ExcludeMeasurement.length;j++){
						String sCompare=Measurement[i];
						// Consolidated horizontal names are compared by their final part.
						// "consolidatedhorzdriver_Sales.Amount" is cut after '_' to "Sales.Amount"
						// and after '.' to "Amount", so "-Measurement=Amount" excludes it.
						if(sCompare.toUpperCase().startsWith("CONSOLIDATEDHORZDRIVER")){
							int posunderscore=sCompare.indexOf('_');
							if(posunderscore>0){sCompare=sCompare.substring(posunderscore+1);}
							int poscomma=sCompare.indexOf('.');
							if(poscomma>0){sCompare=sCompare.substring(poscomma+1);}
						}
						if(sCompare.equalsIgnoreCase(ExcludeMeasurement[j])){
							bExclude=true;
						}
					}
				}
				if(!bExclude){arMeasurement.add(Measurement[i]);}
			}
			Measurement=new String[arMeasurement.size()];
			for(int i=0;i<arMeasurement.size();i++){
				Measurement[i]=(String)arMeasurement.get(i);
			}
		}
		for(int i=0;i<Measurement.length;i++){
		}
		// The row and column combinations are built from every record the embedded driver
		// currently counts, so its active filter limits what appears.
		int cRecords=dEmbed.getRecordCount();
		if(Debug){debug("Adding value combinations from embedded driver");debug("Record count of embedded driver: "+cRecords);}
		//Add YValues
		if(Debug){debug("Adding value for Y dimension");}
		System.out.println("Adding values for Y dimension cRecords="+cRecords+" YDim len="+YDimension.length);
		// Each embedded record adds its Y values; addRecord merges equal values and keeps the
		// absolute disk index. For example, records with Region East, West, East give two rows,
		// with East holding two record indexes. A null value only triggers a structure export for
		// diagnosis; the null is still grouped.
		for(int i=0;i<cRecords;i++){
			ArrayList arValues=new ArrayList();
			ArrayList arValuesDescriptions=new ArrayList();
			for(int j=0;j<YDimension.length;j++){
				Object objTemp=dEmbed.getField(YDimension[j],i);
				if(objTemp==null){
					System.out.println("Got null for dEmbed.getField("+YDimension[j]+","+i+")");
					//Write out DSRec
					String sDebugFilename=Application.getTemporaryFiles()+"DimDriverDriverStruct.csv";
					dEmbed.exportDriverStruct(sDebugFilename);
					System.out.println("Structure written to "+sDebugFilename);
				}

				arValues.add(objTemp);
				arValuesDescriptions.add(YDimension[j]);
			}
			// For Y combinations the raw values also serve as the value descriptions.
			YValues.addRecord(arValuesDescriptions,arValues,dEmbed.getAbsoluteDiskIndex(i),arValues,YDimension);
		}
		String arXDimensionDescripions[]=null;
		if(XDimension!=null){
			if(Debug){debug("Adding value for X dimension");}
			for(int i=0;i<cRecords;i++){
				ArrayList arValues=new ArrayList();
				ArrayList arValuesDescriptions=new ArrayList();
				ArrayList arOriginalValuesDescriptions=new ArrayList();
				ArrayList arDimensionFieldIDs=new ArrayList();
				for(int j=0;j<XDimension.length;j++){
					Object objTemp=dEmbed.getField(XDimension[j],i);
					arValues.add(objTemp);
					// With no label, the dimension field's own value is formatted with its
					// pattern, or the default pattern for its type. The result serves as both the
					// displayed and the original description.
					if(XDimension[j].equals(XDimensionName[j])){
						arDimensionFieldIDs.add(XDimension[j]);
						//Format for presentation if this value has associated formatting data
						TDriverStructRecord DSRec=dEmbed.getDriverStruct().getField(XDimensionName[j]);
						String sDescription="";
						if(DSRec!=null){
							String sPattern=DSRec.FormatPattern;
							if(sPattern.length()==0){sPattern=objectutil.getDefaultPattern(DSRec.FieldType);}
							sDescription=objectutil.applyPattern(objTemp,sPattern);
						}else{sDescription="Cannot locate field: "+XDimensionName[j];}
						arValuesDescriptions.add(sDescription);
						arOriginalValuesDescriptions.add(sDescription);
					}else{
						//Use the format name as the descriptive header in the pivot table and drill down data
						TDriverStructRecord DSRec=dEmbed.getDriverStruct().getField(XDimensionName[j]);
						String sDescription="";
						if(DSRec!=null){
							String sPattern=DSRec.FormatPattern;
							if(sPattern.length()==0){sPattern=objectutil.getDefaultPattern(DSRec.FieldType);}
							sDescription=objectutil.applyPattern(objTemp,sPattern);
						}else{sDescription="Cannot locate field: "+XDimensionName[j];}
						// With a label, the original description is the dimension value formatted
						// with the label field's pattern. The displayed description is the label
						// field's own value for the same record. Combinations merge by raw Values
						// only, so descriptions come from the first record seen in each
						// combination.
						arOriginalValuesDescriptions.add(sDescription);
						arDimensionFieldIDs.add(XDimensionName[j]);
						objTemp=dEmbed.getField(XDimensionName[j],i);
						DSRec=dEmbed.getDriverStruct().getField(XDimensionName[j]);
						sDescription="";
						if(DSRec!=null){
							String sPattern=DSRec.FormatPattern;
							if(sPattern.length()==0){sPattern=objectutil.getDefaultPattern(DSRec.FieldType);}
							sDescription=objectutil.applyPattern(objTemp,sPattern);
						}else{sDescription="Cannot locate field: "+XDimensionName[j];}
						arValuesDescriptions.add(sDescription);
					}
				}
				XValues.addRecord(arDimensionFieldIDs,arValues,dEmbed.getAbsoluteDiskIndex(i),arValuesDescriptions,XDimension,arOriginalValuesDescriptions);
			}
			//Get subfield descriptions
			arXDimensionDescripions=new String[XDimension.length];
			for(int i=0;i<XDimension.length;i++){
				arXDimensionDescripions[i]=dEmbed.getDriverStructRecord(XDimensionName[i]).Description;
			}
		}

		//Rebuild the driver structure from the embedded driver's fields
		DriverStruct.FieldColl.clear();

		//Add YDimension dimension fields
		int iAbsoluteIndex=0;
		int iPhysicalIndex=0;
		int offset=0;
		if(Debug){debug("Adding Y-Dimension fields to driverstruct");}
		for(int i=0;i<YDimension.length;i++){
			dEmbed.getDriverStructRecord(YDimension[i]);
			TDriverStructRecord DSRec=dEmbed.getDriverStructRecord(YDimension[i]);
			// Y fields are copies of the embedded fields with their formulas removed. Measurement
			// records the embedded field ID that getField reads through.
			TDriverStructRecord DSRecDst=new TDriverStructRecord(DSRec);	//clones this structure
			DSRecDst.Measurement=YDimension[i];	//Required so getField can find the field name in the embedded driver
			DSRecDst.IsCalculated=false;
			DSRecDst.Formula="";
			DSRecDst.IsVirtual=false;

			DSRecDst.Offset=offset;DSRecDst.AbsoluteIndex=iAbsoluteIndex;DSRecDst.PhysicalIndex=iPhysicalIndex;
			offset+=DSRecDst.DataSize*DSRecDst.ArraySize;
			iAbsoluteIndex++;
			if(!DSRecDst.IsVirtual){iPhysicalIndex++;}

			DriverStruct.FieldColl.add(DSRecDst);
			// Each appended field is registered twice: by upper-cased FullID and by upper-cased
			// description with backslashes turned into spaces. Both maps point at the field's
			// position in FieldColl.
			DriverStruct.HashFields.put(DSRecDst.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
			String sDescription=DSRecDst.Description.toUpperCase();
			sDescription=charutil.replaceChar(sDescription,'\\',' ');
			DriverStruct.HashDescriptions.put(sDescription,new Integer(DriverStruct.FieldColl.size()-1));
			if(Debug){debug("Add field YDimension["+i+"]="+" Measurement="+DSRecDst.Measurement+" ID="+DSRecDst.FullID+" Description="+DSRecDst.Description);}
		}
		//Load the controllables driver IDs from an external structure driver if one is set
		TAspectDriver StructDriver=null;
		TDriverStructRecord DSRec;
		String sExternalStructDriver="";
		String DriverParams=dEmbed.getDriverParams();
		Hashtable hExternalStructContent=new Hashtable();
		// An EXTERNALSTRUCTDRIVER entry in the embedded driver's parameters names a system driver.
		// Each of its rows is indexed by upper-cased Controllables_Driver_ID, and a repeated ID
		// keeps the last row index.
		if(DriverParams.toUpperCase().indexOf("EXTERNALSTRUCTDRIVER")>=0){
			//Get field and location
			sExternalStructDriver=charutil.getElementValue(DriverParams,"EXTERNALSTRUCTDRIVER",'|');
			if(sExternalStructDriver.length()>0){
				StructDriver=TFormulaEvaluator.getSystemDriver(sExternalStructDriver);
				for(int i=0;i<StructDriver.getRecordCount();i++){
					String ControllablesDriverID=(String)StructDriver.getField("Controllables_Driver_ID",i);
					String FieldID=(String)StructDriver.getField("FieldID",i);
					//Keep the record index so the field can be fetched from the structure driver later
					hExternalStructContent.put(ControllablesDriverID.toUpperCase(),new Integer(i));
				}
			}
		}
		//Add the measurement fields, one per X value combination when X dimensions are given
		if(Debug){debug("Adding X-Dimension fields to driverstruct");}
		// Without X dimensions there is one column per measurement, keeping the embedded field's
		// ID and description.
		if(XDimension==null){
			for(int i=0;i<Measurement.length;i++){
				TDriverStructRecord DSRecSource=dEmbed.getDriverStructRecord(Measurement[i]);
				String ControllablesDriverID=DSRecSource.ControllablesDriverID;
				TDriverStructRecord DSRecDst=new TDriverStructRecord(DSRecSource);	//clones this structure
				DSRecDst.Measurement=Measurement[i];
				DSRecDst.IsCalculated=false;
				DSRecDst.IsVirtual=false;

				DSRecDst.Offset=offset;DSRecDst.AbsoluteIndex=iAbsoluteIndex;DSRecDst.PhysicalIndex=iPhysicalIndex;
				offset+=DSRecDst.DataSize*DSRecDst.ArraySize;
				iAbsoluteIndex++;
				if(!DSRecDst.IsVirtual){iPhysicalIndex++;}

				DriverStruct.FieldColl.add(DSRecDst);
				DriverStruct.HashFields.put(DSRecDst.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
				String sDescription=DSRecDst.Description.toUpperCase();
				sDescription=charutil.replaceChar(sDescription,'\\',' ');
				DriverStruct.HashDescriptions.put(sDescription,new Integer(DriverStruct.FieldColl.size()-1));
				if(Debug){debug("Add field XValue=null"+" Measurement="+Measurement[i]+" ID="+DSRecDst.FullID+" Description="+DSRecDst.Description);}
				//There should be only one repeat of a field in an external structure driver
				if(ControllablesDriverID.length()>0&&hExternalStructContent.containsKey(ControllablesDriverID.toUpperCase())){
					// In this layout only the row indexed for the controllables ID is used. The
					// extra field's ID gets the measurement ID as a prefix, and $m$ in its formula
					// is replaced, unquoted, by the measurement's FullID.
					DSRec=addControllablesExternalStructField(StructDriver,((Integer)hExternalStructContent.get(ControllablesDriverID.toUpperCase())).intValue());
					if(DSRec!=null){
						//NOTE: $M$ should be replaced with the field name in order to handle multiple measurements
						DSRec.ID=DSRecDst.ID+DSRec.ID;	//The new ID is probably a calculated field based on an underlying measurement
						DSRec.FullID=DSRecDst.FullID+DSRec.FullID;
						DSRec.Description=DSRec.Description+"<br>"+DSRecDst.Description;
						DSRec.Formula=charutil.replaceAllSubstrings(DSRec.Formula,"$m$",DSRecDst.FullID);
						DSRec.Offset=offset;DSRec.AbsoluteIndex=iAbsoluteIndex;DSRec.PhysicalIndex=iPhysicalIndex;

						DriverStruct.FieldColl.add(DSRec);
						DriverStruct.HashFields.put(DSRec.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));

						StringBuilder stemp=new StringBuilder();
						stemp.setLength(0);stemp.append(DSRec.Description.toUpperCase());
						charutil.replace_char(stemp,stemp,'\\',' ');
						DriverStruct.HashDescriptions.put(stemp.toString(),new Integer(DriverStruct.FieldColl.size()-1));

						offset+=DSRec.DataSize*DSRec.ArraySize;
						iAbsoluteIndex++;
						iPhysicalIndex++;
					}
				}
			}
		}else{

			// For each measurement, this appends one column per X combination, then an optional
			// horizontal total, then any controllables fields. Column order is therefore
			// measurement-major.
			for(int m=0;m<Measurement.length;m++){
				String sUnrolledSum="";	//Sum of the numeric fields of this measurement, used as the formula of the horizontal total field
				for(int y=0;y<XValues.size();y++){
					TValueCombination VC=(TValueCombination)XValues.get(y);
					TDriverStructRecord DSRecSource=dEmbed.getDriverStructRecord(Measurement[m]);
					String ControllablesDriverID=DSRecSource.ControllablesDriverID;
					TDriverStructRecord DSRecDst=new TDriverStructRecord(DSRecSource);	//clones this structure
					// For values ["East", 7] getFieldID gives "DimEast_7", so ID is
					// "DimEast_7_Amount". FullID keeps only ASCII letters and digits, giving
					// "DimEast7Amount", which is also the HashFields key after upper-casing.
					DSRecDst.ID=VC.getFieldID()+"_"+Measurement[m];
					DSRecDst.FullID=VC.getFieldID()+"_"+Measurement[m];
					StringBuilder sb=new StringBuilder();
					for(int p=0;p<DSRecDst.FullID.length();p++){
						char c=DSRecDst.FullID.charAt(p);
						if((c>='0'&&c<='9')||(c>='A'&&c<='Z')||(c>='a'&&c<='z')){
							sb.append(c);
						}
					}
					DSRecDst.FullID=sb.toString();
					// With several measurements the header stacks the combination text above the
					// measurement description, for example "East<br>7<br>Amount". With one
					// measurement only the combination text is shown.
					if(Measurement.length>1){
						DSRecDst.Description=VC.getDescription()+"<br>"+DSRecDst.Description;
					}else{
						DSRecDst.Description=VC.getDescription();
					}
					DSRecDst.IsCalculated=false;
					if(!DSRecDst.SubtotalAsFormula){DSRecDst.Formula="";}	//Used by subtotal fields with visible flag = false
					DSRecDst.IsVirtual=false;
					DSRecDst.Measurement=Measurement[m];	//Used to fetch values from embedded driver
					// DimensionValues links the column to its X combination; getEmbeddedFieldIndex
					// intersects that combination's records with the row's records.
					DSRecDst.DimensionalValues=VC.getValues();
					DSRecDst.DimensionValues=VC;

					DSRecDst.Offset=offset;DSRecDst.AbsoluteIndex=iAbsoluteIndex;DSRecDst.PhysicalIndex=iPhysicalIndex;
					offset+=DSRecDst.DataSize*DSRecDst.ArraySize;
					iAbsoluteIndex++;
					if(!DSRecDst.IsVirtual){iPhysicalIndex++;}

					DriverStruct.FieldColl.add(DSRecDst);
					DriverStruct.HashFields.put(DSRecDst.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));

					String sDescription=DSRecDst.Description.toUpperCase();
					sDescription=charutil.replaceChar(sDescription,'\\',' ');
					DriverStruct.HashDescriptions.put(sDescription,new Integer(DriverStruct.FieldColl.size()-1));

					// Numeric columns are chained into the total formula, for example
					// "DimEast7Amount+DimWest7Amount".
					if(objectutil.isNumberField(DSRecDst.FieldType)){
						if(sUnrolledSum.length()>0){sUnrolledSum=sUnrolledSum+"+";}
						sUnrolledSum=sUnrolledSum+DSRecDst.FullID;
					}

					if(Debug){debug("Add field XValue["+y+"]="+VC.toString()+" Measurement="+Measurement[m]+" ID="+DSRecDst.FullID+" Description="+DSRecDst.Description);}

					// Here every struct-driver row with a matching Controllables_Driver_ID adds a
					// field, so one column can gain several. $m$ is replaced by the quoted column
					// FullID and $dimvalue$ by the combination's getValues text, such as East_7.
					if(ControllablesDriverID.length()>0&&hExternalStructContent.containsKey(ControllablesDriverID.toUpperCase())){
						for(int i=0;i<StructDriver.getRecordCount();i++){
							String sEnumeratedControllablesDriverID=(String)StructDriver.getField("Controllables_Driver_ID",i);
							if(sEnumeratedControllablesDriverID.equalsIgnoreCase(ControllablesDriverID)){
								DSRec=addControllablesExternalStructField(StructDriver,((Integer)i).intValue());
								if(DSRec!=null){
									//NOTE: $m$ should be replaced with the field name in order to handle multiple measurements
									DSRec.ID=DSRecDst.ID+DSRec.ID;	//The new ID is probably a calculated field based on an underlying measurement
									DSRec.FullID=DSRecDst.FullID+DSRec.FullID;
									DSRec.Description=DSRec.Description+"<br>"+DSRecDst.Description;
									//$M$ is quoted relative to the unquoted $dimvalue$
									DSRec.Formula=charutil.replaceAllSubstrings(DSRec.Formula,"$m$",'"'+DSRecDst.FullID+'"');
									DSRec.Formula=charutil.replaceAllSubstrings(DSRec.Formula,"$dimvalue$",VC.getValues());
									DSRec.Offset=offset;DSRec.AbsoluteIndex=iAbsoluteIndex;DSRec.PhysicalIndex=iPhysicalIndex;
									DSRec.DimensionalValues=VC.getValues();

									DriverStruct.FieldColl.add(DSRec);
									DriverStruct.HashFields.put(DSRec.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
									StringBuilder stemp=new StringBuilder();
									stemp.setLength(0);stemp.append(DSRec.Description.toUpperCase());
									charutil.replace_char(stemp,stemp,'\\',' ');
									DriverStruct.HashDescriptions.put(stemp.toString(),new Integer(DriverStruct.FieldColl.size()-1));

									offset+=DSRec.DataSize*DSRec.ArraySize;
									iAbsoluteIndex++;
									iPhysicalIndex++;
								}
							}
						}
					}
				}
				//If the field is a number, then add a subtotal HORIZONTAL formula that is unrolled in to column ID's
				//of all horizontal dimensions and the accumulator formula formed earlier
				if(sUnrolledSum.length()>0){
					TDriverStructRecord DSRecSource=dEmbed.getDriverStructRecord(Measurement[m]);
					String ControllablesDriverID=DSRecSource.ControllablesDriverID;
					TDriverStructRecord DSRecDst=new TDriverStructRecord(DSRecSource);	//clones this structure
					String sOriginalDescription=DSRecDst.Description;
					DSRecDst.ID="";
					DSRecDst.Description="";
					// The loop joins the X dimension IDs and descriptions; the ID is then set to
					// the DimTotal_ form, so only the joined description reaches the header.
					for(int j=0;j<XDimension.length;j++){
						if(j>0){DSRecDst.ID=DSRecDst.ID+"_";DSRecDst.Description=DSRecDst.Description+" ";}
						DSRecDst.ID=DSRecDst.ID+XDimension[j];
						DSRecDst.Description=DSRecDst.Description+arXDimensionDescripions[j];
					}
					DSRecDst.ID="DimTotal_"+charutil.replaceSubstring(sOriginalDescription,"<br>"," ");	//Only one valid dimension field per ID
					DSRecDst.Description="Total "+DSRecDst.Description+" "+sOriginalDescription;
					DSRecDst.FullID=DSRecDst.ID;
					DSRecDst.IsCalculated=true;
					DSRecDst.Formula="";
					DSRecDst.Html_Permit_Editing=false;
					DSRecDst.IsVirtual=true;
					DSRecDst.Formula=sUnrolledSum;
					DSRecDst.IsPivotTotal=true;
					DSRecDst.Offset=offset;
					DSRecDst.AbsoluteIndex=iAbsoluteIndex;
					DSRecDst.PhysicalIndex=iPhysicalIndex;
					offset+=DSRecDst.DataSize*DSRecDst.ArraySize;
					iAbsoluteIndex++;
					if(!DSRecDst.IsVirtual){iPhysicalIndex++;}
					DriverStruct.FieldColl.add(DSRecDst);
					DriverStruct.HashFields.put(DSRecDst.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
					String sDescription=DSRecDst.Description.toUpperCase();
					sDescription=charutil.replaceChar(sDescription,'\\',' ');
					DriverStruct.HashDescriptions.put(sDescription,new Integer(DriverStruct.FieldColl.size()-1));
					if(ControllablesDriverID.length()>0&&hExternalStructContent.containsKey(ControllablesDriverID.toUpperCase())){
						for(int i=0;i<StructDriver.getRecordCount();i++){
							String sEnumeratedControllablesDriverID=(String)StructDriver.getField("Controllables_Driver_ID",i);
							if(sEnumeratedControllablesDriverID.equalsIgnoreCase(ControllablesDriverID)){
								DSRec=addControllablesExternalStructField(StructDriver,((Integer)i).intValue());
								if(DSRec!=null){
									//NOTE: $M$ should be replaced with the field name in order to handle multiple measurements
									DSRec.ID=DSRecDst.ID+DSRec.ID;	//The new ID is probably a calculated field based on an underlying measurement
									DSRec.FullID=DSRecDst.FullID+DSRec.FullID;
									DSRec.Description=DSRec.Description+"<br>"+DSRecDst.Description;
									DSRec.Formula=charutil.replaceAllSubstrings(DSRec.Formula,"$m$",'"'+DSRecDst.FullID+'"');
									DSRec.Offset=offset;DSRec.AbsoluteIndex=iAbsoluteIndex;DSRec.PhysicalIndex=iPhysicalIndex;

									DriverStruct.FieldColl.add(DSRec);
									DriverStruct.HashFields.put(DSRec.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
									StringBuilder stemp=new StringBuilder();
									stemp.setLength(0);stemp.append(DSRec.Description.toUpperCase());
									charutil.replace_char(stemp,stemp,'\\',' ');
									DriverStruct.HashDescriptions.put(stemp.toString(),new Integer(DriverStruct.FieldColl.size()-1));

									offset+=DSRec.DataSize*DSRec.ArraySize;
									iAbsoluteIndex++;
									iPhysicalIndex++;
								}
							}
						}
					}
				}
			}
			//Now add columns for filter group totals for each filter level, for each column, and for each measurement field
			for(int m=0;m<Measurement.length;m++){
				for(int y=0;y<XValues.size();y++){
					TValueCombination VC=(TValueCombination)XValues.get(y);
					for(int p=0;p<VC.DimensionFieldIDs.size();p++){
						String sDimValKey="";
						for(int q=0;q<=p;q++){
							sDimValKey=sDimValKey+VC.ValuesDescriptions.get(q)+"|";
						}
						sDimValKey=sDimValKey+Measurement[m];
						int cMatch=0;
						//Count the number of times that these value combinations exist
						for(int y2=0;y2<XValues.size();y2++){
							TValueCombination VC2=(TValueCombination)XValues.get(y2);
							String sDimValKey2="";
							for(int q2=0;q2<=p;q2++){
								sDimValKey2=sDimValKey2+VC2.ValuesDescriptions.get(q2)+"|";
							}
							sDimValKey2=sDimValKey2+Measurement[m];
							if(sDimValKey2.equals(sDimValKey)){cMatch++;}
						}
						//If more than one combination matches, then add another total field that calculates the total
						if(cMatch>1){
							//FieldID and Description are based on all the values up to this depth
							String sFieldID="DimTtl";
							String sDescription2="";
							for(int g=0;g<=p;g++){
								if(g>0){sFieldID=sFieldID+"_";sDescription2=sDescription2+" ";}
								sFieldID=sFieldID+VC.Values.get(g);
								sDescription2=sDescription2+objectutil.convertToString(VC.ValuesDescriptions.get(g));
							}
							sFieldID=sFieldID+"_"+Measurement[m];
							// The same prefix is reached from several columns; the HashFields
							// check keeps it to a single total field.
							boolean bExists=(boolean)DriverStruct.HashFields.containsKey(sFieldID.toUpperCase());
							if(!bExists){
								//The formula adds all the matching combinations of fields using getDimValue
								TDriverStructRecord DSRecSource=dEmbed.getDriverStructRecord(Measurement[m]);
								TDriverStructRecord DSRecDst=new TDriverStructRecord(DSRecSource);	//clones this structure
								DSRecDst.ID=sFieldID;
								DSRecDst.FullID=sFieldID;

								DSRecDst.Description="Total "+sDescription2+" "+DSRecDst.Description;

								DSRecDst.IsCalculated=true;
								DSRecDst.Formula="";
								DSRecDst.Html_Permit_Editing=false;
								DSRecDst.IsVirtual=true;
								// The formula lists the field=value filters down to depth p, for
								// example getDimValue(Amount,"Year=A"). It uses the dimension
								// field IDs and the original value descriptions, not the label
								// text.
								DSRecDst.Formula="getDimValue("+Measurement[m];
								for(int q2=0;q2<=p;q2++){
									DSRecDst.Formula=DSRecDst.Formula+",\""+VC.DimensionFieldIDs.get(q2)+"="+VC.OriginalValuesDescriptions.get(q2)+"\"";
								}
								DSRecDst.Formula=DSRecDst.Formula+')';
								DSRecDst.IsPivotTotal=true;

								DSRecDst.Offset=offset;DSRecDst.AbsoluteIndex=iAbsoluteIndex;DSRecDst.PhysicalIndex=iPhysicalIndex;
								offset+=DSRecDst.DataSize*DSRecDst.ArraySize;
								iAbsoluteIndex++;
								if(!DSRecDst.IsVirtual){iPhysicalIndex++;}

								DriverStruct.FieldColl.add(DSRecDst);
								DriverStruct.HashFields.put(DSRecDst.FullID.toUpperCase(),new Integer(DriverStruct.FieldColl.size()-1));
								String sDescription=DSRecDst.Description.toUpperCase();
								sDescription=charutil.replaceChar(sDescription,'\\',' ');
								DriverStruct.HashDescriptions.put(sDescription,new Integer(DriverStruct.FieldColl.size()-1));
							}
						}
					}
				}
			}
		}
		// The structure driver is only needed while fields are built. Both the embedded and the
		// rebuilt structures are then written to temporary files for inspection.
		if(StructDriver!=null){StructDriver.dispose();StructDriver=null;}
		dEmbed.DriverStruct.write_to_file(TMainWin.Application.getTemporaryFiles()+"TDimensionalDriver_EmbeddedDriverStruct.txt");
		DriverStruct.write_to_file(TMainWin.Application.getTemporaryFiles()+"TDimensionalDriver_DriverStruct.txt");
		return 1;
	}
	/**
	 * Turns row i of the external structure driver into a new field record, or null when its Used
	 * flag is false or its FieldID is blank. The optional attribute columns are read only when the
	 * structure driver defines them. The caller sets the ID prefix, formula substitutions, offsets
	 * and indexes. Boolean and String columns are cast directly, so other types in them would
	 * throw.
	 */
	public TDriverStructRecord addControllablesExternalStructField(TAspectDriver StructDriver,int i){
		int cFields=StructDriver.getRecordCount();
		//The system external struct driver is list-based and not field-based
		//Each field in the record should be multiplied by each controllables field ID
		//displayed (the Used flag in the external struct driver)
		boolean bUsed=(boolean)((Boolean)StructDriver.getField("Used",i)).booleanValue();
		if(!bUsed){return null;}
		String sFieldID=(String)(String)StructDriver.getField("FieldID",i);
		if(sFieldID.trim().length()<=0){return null;}
		TDriverStructRecord DSRec1st=new TDriverStructRecord();
		DSRec1st.ID=sFieldID;
		DSRec1st.FullID=sFieldID;
		DSRec1st.Description=(String)(String)StructDriver.getField("Description",i);
		DSRec1st.Visible=(boolean)((Boolean)StructDriver.getField("Visible",i)).booleanValue();
		DSRec1st.IsCalculated=(boolean)((Boolean)StructDriver.getField("IsCalculated",i)).booleanValue();
		DSRec1st.IsVirtual=(boolean)((Boolean)StructDriver.getField("IsVirtual",i)).booleanValue();
		DSRec1st.FieldType=(int)objectutil.convertToNumber(StructDriver.getField("FieldType",i));
		DSRec1st.ArraySize=(int)objectutil.convertToNumber(StructDriver.getField("ArraySize",i));
		if(StructDriver.getDriverStruct().getField("Is_External")!=null){
			DSRec1st.External_Data_Is_External=(boolean)((Boolean)StructDriver.getField("Is_External",i)).booleanValue();
			DSRec1st.External_Data_Filename=(String)(String)StructDriver.getField("External_Data_Filename",i);
			DSRec1st.External_Data_Key=(String)(String)StructDriver.getField("External_Data_Key",i);
		}
		if(StructDriver.getDriverStruct().getField("Fixed_Width_Length")!=null){

			DSRec1st.Fixed_Width_Length=(int)objectutil.convertToNumber(StructDriver.getFieldAbsolute("Fixed_Width_Length",i));
			DSRec1st.Fixed_Width_Padding_Direction=(int)objectutil.convertToNumber(StructDriver.getFieldAbsolute("Fixed_Width_Padding_Direction",i));
			DSRec1st.Fixed_Width_Padding_Character=(int)objectutil.convertToNumber(StructDriver.getFieldAbsolute("Fixed_Width_Padding_Character",i));

		}
		//Add additional metadata fields from this external structure driver
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_IsFormula")!=null){
			DSRec1st.Formula=(String)(String)StructDriver.getField("Aspect_Structures_IsFormula",i);
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_Html_Section_Header")!=null){
			DSRec1st.HtmlSectionStart=(String)(String)StructDriver.getField("Aspect_Structures_Html_Section_Header",i);
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_Html_Allow_Editing")!=null){
			DSRec1st.Html_Permit_Editing=(boolean)((Boolean)StructDriver.getField("Aspect_Structures_Html_Allow_Editing",i)).booleanValue();
		}
		if(StructDriver.getDriverStruct().getField("Enable_Html_Section_Breaks")!=null){
			DSRec1st.Html_Enable_Sections=(boolean)((Boolean)StructDriver.getField("Enable_Html_Section_Breaks",i)).booleanValue();
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_CalcSubtotal")!=null){
			DSRec1st.CalcSubtotal=(boolean)((Boolean)StructDriver.getField("Aspect_Structures_CalcSubtotal",i)).booleanValue();
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_Subtotal_As_Formula")!=null){
			DSRec1st.SubtotalAsFormula=(boolean)((Boolean)StructDriver.getField("Aspect_Structures_Subtotal_As_Formula",i)).booleanValue();
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_Pattern")!=null){
			DSRec1st.FormatPattern=(String)(String)StructDriver.getField("Aspect_Structures_Pattern",i);
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_Suppress_Zeros")!=null){
			DSRec1st.SuppressZeros=(boolean)((Boolean)StructDriver.getField("Aspect_Structures_Suppress_Zeros",i)).booleanValue();
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_DefaultValueOnInsert")!=null){
			DSRec1st.DefaultOnInsert=(String)(String)StructDriver.getField("Aspect_Structures_DefaultValueOnInsert",i);
		}
		if(StructDriver.getDriverStruct().getField("Html")!=null){
			DSRec1st.Html=(String)(String)StructDriver.getField("html",i);
		}
		if(StructDriver.getDriverStruct().getField("Aspect_Structures_HtmlEdit_Attributes")!=null){
			DSRec1st.HtmlEditAttributes=(String)(String)StructDriver.getField("Aspect_Structures_HtmlEdit_Attributes",i);
		}

		// The data size comes from the field type alone; the array size is the one read above.
		DSRec1st.DataSize=getFieldSize(DSRec1st.FieldType);
		DSRec1st.IsExternalStructField=true;	//Marks fields taken from the external structure driver
		return DSRec1st;
	}
	/**
	 * The debug log is written first; the caches and both value collections are cleared after the
	 * base class is disposed.
	 */
	public void dispose(){
		//Write DebugLog to a file
		TAsciiOutput.writeContent(TMainWin.Application.getTemporaryFiles()+"TDimensionalDriver.$$$",DebugLog.toString());
		super.dispose();

		hCachedValues.clear();
		clearBuffer();
		dEmbed.dispose();
		XValues.clear();
		YValues.clear();
	}
	/**
	 * Synchronized, so clearing the value cache waits for any other synchronized call on this
	 * driver.
	 */
	public synchronized void clearBuffer(){
		hCachedValues.clear();
	}
	public void debug(String sText){
		// The length is checked before appending, so the log can pass 100000 characters by one
		// message.
		if(DebugLog.length()<100000){DebugLog.append(sText+"\r\n");}//Limit the log to about 100000 characters
	}

	/**
	 * For example, 3 embedded records with Regions East, West, East give 2 records here.
	 */
	public int getRecordCount(){
		//By returning the size of the Y values, this will correctly return the number of records that
		//can be evaluated based on the sorted values
		return YValues.size();
	}
	/**
	 * A row counts as deleted only when it maps to exactly one embedded record that the embedded
	 * file reports deleted. Rows merging several records are never reported deleted.
	 */
	public boolean isDeleted(int i,StringBuilder formula){
		boolean bDeleted=false;
		TValueCombination VC=(TValueCombination)YValues.get(i);
		if(VC.Records.size()==1){
			int iPhysical=((Integer)VC.Records.get(0)).intValue();
			bDeleted=dEmbed.F.isDeleted(iPhysical,formula);
		}
		//Return true if it is a unique row and the unique row is flagged as deleted
		return bDeleted;
	}
	public boolean isInFilter(int i,StringBuilder formula){
		//Always return true except when the filter flag is set
		if(formula.length()==0){return true;}
		// The filter formula is evaluated against this driver's record i; any result that is not
		// Boolean true excludes the row.
		Object oTemp=FormulaEvaluator.getFormulaValue(formula,i,0);
		if(oTemp instanceof Boolean&&((Boolean)oTemp).booleanValue()){
			return true;
		}
		return false;
	}
	/**
	 * Fields taken from the external structure use the base behaviour. Other fields ask the
	 * embedded file about each matching record. The result is "" when the records name different
	 * files and null when no record matches.
	 */
	public String getExternalDataFilename(TDriverStructRecord iDSRec,int iRecord){
		String sFilename=null;
		if(iDSRec.IsExternalStructField){
			sFilename=super.getExternalDataFilename(iDSRec,iRecord);
		}else{
			TDriverStructRecord DSRec=getEmbeddedDSRec(iDSRec);
			int[] arRecords=getEmbeddedFieldIndex(iDSRec,iRecord);
			for(int i=0;i<arRecords.length;i++){
				String sTempFilename=dEmbed.F.getExternalDataFilename(DSRec,arRecords[i]);
				if(i==0){sFilename=sTempFilename;}
				if(!sTempFilename.equals(sFilename)){
					//There is more than one filename
					return "";
				}
			}
		}
		return sFilename;
	}
	/**
	 * Same rule as getExternalDataFilename: one shared key, "" when the keys differ, null when
	 * nothing matches.
	 */
	public String getExternalDataKey(TDriverStructRecord iDSRec,int iRecord){
		String sKey=null;
		if(iDSRec.IsExternalStructField){
			sKey=super.getExternalDataKey(iDSRec,iRecord);
		}else{
			TDriverStructRecord DSRec=getEmbeddedDSRec(iDSRec);
			int[] arRecords=getEmbeddedFieldIndex(iDSRec,iRecord);
			for(int i=0;i<arRecords.length;i++){
				String sTempKey=dEmbed.F.getExternalDataKey(DSRec,arRecords[i]);
				if(i==0){sKey=sTempKey;}
				if(!sTempKey.equals(sKey)){
					//There is more than one Key.
					return "";
				}
			}
		}
		return sKey;
	}
	/**
	 * A single shared value is returned. A null from any record, a difference between records, a
	 * missing embedded field or no matching records all give null.
	 */
	public Object getExternalData(TDriverStructRecord iDSRec,int iRecord){
		Object oData=null;
		if(iDSRec.IsExternalStructField){
			oData=super.getExternalData(iDSRec,iRecord);
		}else{
			TDriverStructRecord DSRec=getEmbeddedDSRec(iDSRec);
			if(DSRec==null){return null;}
			int[] arRecords=getEmbeddedFieldIndex(iDSRec,iRecord);
			for(int i=0;i<arRecords.length;i++){
				Object oTempData=dEmbed.F.getExternalData(DSRec,arRecords[i]);
				if(i==0){oData=oTempData;}
				if(oTempData==null||!oTempData.equals(oData)){
					//There is more than one value.
					return null;
				}
			}
		}
		return oData;
	}
	/**
	 * A write goes ahead only when all matching records agree on a non-empty filename and key. It
	 * then goes to the first matching record alone; for example, a row covering records 4 and 9
	 * writes through record 4.
	 */
	public boolean putExternalData(TDriverStructRecord iDSRec,int iRecord,Object oData){
		boolean bSuccess=false;
		if(iDSRec.IsExternalStructField){
			bSuccess=super.putExternalData(iDSRec,iRecord,oData);
		}else{
			String sFilename=getExternalDataFilename(iDSRec,iRecord);
			if(sFilename!=null&&sFilename.length()>0&&getExternalDataKey(iDSRec,iRecord).length()>0){
				//The field has a filename and it is possible to write the data based on the first record off the matching records
				TDriverStructRecord DSRec=getEmbeddedDSRec(iDSRec);
				int[] arRecords=getEmbeddedFieldIndex(iDSRec,iRecord);
				if(arRecords.length>0){
					bSuccess=dEmbed.F.putExternalData(DSRec,arRecords[0],oData);
				}
			}
		}
		return bSuccess;
	}
	public boolean deleteExternalData(TDriverStructRecord iDSRec,int iRecord){
		//Follows the convention of putExternalData
		boolean bSuccess=false;
		if(iDSRec.IsExternalStructField){
			bSuccess=super.deleteExternalData(iDSRec,iRecord);
		}else{
			String sFilename=getExternalDataFilename(iDSRec,iRecord);
			if(sFilename!=null&&sFilename.length()>0&&getExternalDataKey(iDSRec,iRecord).length()>0){
				//The field has a filename and it is possible to delete the data based on the first record off the matching records
				TDriverStructRecord DSRec=getEmbeddedDSRec(iDSRec);
				int[] arRecords=getEmbeddedFieldIndex(iDSRec,iRecord);
				if(arRecords.length>0){
					bSuccess=dEmbed.F.deleteExternalData(DSRec,arRecords[0]);
				}
			}
		}
		return bSuccess;
	}
	public TDriverStructRecord getEmbeddedDSRec(TDriverStructRecord iDSRec){
		// Measurement holds the embedded field ID that every column copied from an embedded field
		// was given during makeEditableFile.
		String sFieldID=iDSRec.Measurement;
		if(sFieldID.length()==0){
			System.out.println("Debug2017 DimensionalDriver DSRec.FullID="+iDSRec.FullID+" FiedlID="+iDSRec.Measurement);
			System.out.println("Debug2017 DimensionalDriver returns "+dEmbed.getDriverStructRecord(sFieldID));
		}
		//Not cached because this code isn't called very often
		return dEmbed.getDriverStructRecord(sFieldID);
	}
	/**
	 * Returns the absolute embedded record indexes shared by row i and the column's X combination,
	 * kept in the row's order. For example, Y records [3,5,8] and X records [5,8,12] give [5,8]. A
	 * column without an X combination gets every row record. Rows past the end and external
	 * structure fields return an empty array that is not memoized.
	 */
	public int[] getEmbeddedFieldIndex(TDriverStructRecord DSRec,int i){
		//Given the dimensional values, return the intersection of values from the embedded driver
		cgetEmbeddedFieldIndex++;
		String sKey=DSRec.FullID+"&"+Integer.toString(i);
		if(hEmbeddedFieldIndex.containsKey(sKey)){
			cgetEmbeddedFieldIndexGotHash++;
			if(Debug){debug("getEmbeddedFieldIndex Hash:"+cgetEmbeddedFieldIndexGotHash+" of "+cgetEmbeddedFieldIndex);}
			return (int[])(int[])hEmbeddedFieldIndex.get(sKey);
		}
		if(Debug){debug("getEmbeddedFieldIndex "+cgetEmbeddedFieldIndex+"\t"+DSRec.FullID+"\t"+i);}
		if(i>=YValues.size()){
			return new int[0];	//The embedded driver is responsible for returning null at this point
		}
		if(DSRec.IsExternalStructField){
			//Do not incorporate Y dimension
			return new int[0];
		}
		TValueCombination YDim=(TValueCombination)YValues.get(i);	//May be multiple values combined into one key (duplicate records)
		TValueCombination XDim=(TValueCombination)DSRec.DimensionValues;
		if(Debug){
			String sTemp="Y Records: ";
			for(int y=0;y<YDim.Records.size();y++){
				if(y>0){sTemp=sTemp+",";}
				sTemp=sTemp+((Integer)YDim.Records.get(y)).intValue();
			}
			debug(sTemp);
			StringBuilder sbTemp=new StringBuilder();
			sbTemp.append("X Records: ");
			if(XDim==null){
				sbTemp.append("No dimensions");
			}else{
				for(int y=0;y<XDim.Records.size();y++){
					if(y>0){sbTemp.append(",");}
					sbTemp.append(((Integer)XDim.Records.get(y)).intValue());
				}
			}
			debug(sbTemp.toString());
		}
		//Intersect Records in DimensionValues with Records in YValues
		int cRecord;
		boolean bFound;
		int R2;
		ArrayList arIntersect=new ArrayList();
		// The membership test scans the X list for each Y record, so the cost grows with the
		// product of both list sizes until the result is memoized.
		for(int y=0;y<YDim.Records.size();y++){
			cRecord=((Integer)YDim.Records.get(y)).intValue();
			if(XDim!=null){
				bFound=false;
				for(int x=0;!bFound&&x<XDim.Records.size();x++){
					R2=((Integer)XDim.Records.get(x)).intValue();
					if(R2==cRecord){bFound=true;arIntersect.add(new Integer(cRecord));}
				}
			}else{
				//Without X dimensions every Y record matches
				arIntersect.add(new Integer(cRecord));
			}
		}
		int[] arRet=new int[arIntersect.size()];
		for(int x=0;x<arIntersect.size();x++){
			arRet[x]=((Integer)arIntersect.get(x)).intValue();
		}
		hEmbeddedFieldIndex.put(sKey,arRet);
		return arRet;
	}
	/**
	 * Combines the values of several embedded records into one value. A numeric field with
	 * CalcSubtotal is summed, skipping nulls, or is evaluated from the column formula when
	 * SubtotalAsFormula is set. Any other field returns the common non-null value. When the values
	 * differ (strings compared without case) it returns "???", and when every value is null it
	 * returns null.
	 */
	public Object getConsolidatedValue(TDriverStructRecord iDSRec,int iAbsoluteRecord,int[] ar){
		Object oRet=null;
		int cFieldID=0;
		double total;
		Object oTemp;
		TDriverStructRecord DSRec=getEmbeddedDSRec(iDSRec);
		if(objectutil.isNumberField(DSRec.FieldType)&&DSRec.CalcSubtotal){
			total=0;
			//Get the formula associated with the field based on iDSRec
			if(DSRec.SubtotalAsFormula){
				total=TFormulaEvaluator.convertToNumber(FormulaEvaluator.getFormulaValue(iDSRec.Formula,iAbsoluteRecord,-1,DSRec));
			}else{
				for(int i=0;i<ar.length;i++){
					cFieldID=ar[i];
					oTemp=dEmbed.getFieldAbsolute(DSRec,cFieldID);
					if(oTemp!=null){
						//All fields are numeric if it gets here
						total=total+objectutil.convertToNumber(oTemp);
						if(Debug){debug("getField added value to total: "+objectutil.convertToNumber(oTemp)+" new total: "+total);}
					}else{
						if(Debug){debug("getField could not add null value to total");}
					}
				}
			}
			// The sum is converted to the column's type: 10 plus null plus 2.5 gives 12.5, which
			// becomes Integer 12 for types 2 and 4–7, Float for 8 and Double for 9 or 12. Any
			// other type leaves the result null.
			switch(iDSRec.FieldType){
			case 2: case 4: case 5: case 6: case 7: oRet=new Integer(new Double(total).intValue()); break;
			case 8: oRet=new Float(total); break;
			case 9: case 12: oRet=new Double(total); break;
			}
		}else{
			//A consolidated value will represent all original values with associated rows
			for(int i=0;i<ar.length;i++){
				cFieldID=ar[i];
				oTemp=dEmbed.getFieldAbsolute(DSRec,cFieldID);
				if(oTemp!=null){
					if(oRet==null){oRet=oTemp;}
					//All fields must all be the same for the field to be consolidated in a non-CalcSubtotal field
					if(oRet instanceof String&&oTemp instanceof String){
						if(!((String)oRet).equalsIgnoreCase((String)oTemp)){
							System.out.println("getField could not combine values[1] FieldiID="+iDSRec.ID+" Obj1="+objectutil.convertToString(oTemp)+" ("+oTemp.getClass().getName()+") Obj2="+objectutil.convertToString(oRet)+" ("+oRet.getClass().getName()+")");
							if(Debug){debug("getField could not combine values[1] Obj1="+objectutil.convertToString(oTemp)+" ("+oTemp.getClass().getName()+") Obj2="+objectutil.convertToString(oRet)+" ("+oRet.getClass().getName()+")");}
							return "???";
						}
					}else{
						if(!oRet.equals(oTemp)){
							System.out.println("getField could not combine values[2] FieldID="+iDSRec.ID+" Obj1="+objectutil.convertToString(oTemp)+" ("+oTemp.getClass().getName()+") Obj2="+objectutil.convertToString(oRet)+" ("+oRet.getClass().getName()+")");
							if(Debug){debug("getField could not combine values[2] FieldID="+iDSRec.ID+" Obj1="+objectutil.convertToString(oTemp)+" ("+oTemp.getClass().getName()+") Obj2="+objectutil.convertToString(oRet)+" ("+oRet.getClass().getName()+")");}
							return "???";
						}
					}
				}else{
					if(Debug){debug("getField could not add null value to total");}
				}
			}
		}
		return oRet;
	}

	/**
	 * Lookup order: cache; calculated field; external token or calculated external field; then the
	 * embedded records for the row and column. A "$D:" embedded formula is evaluated here;
	 * otherwise zero, one or several records decide the result. Each non-null result is cached.
	 */
	public Object getField(TDriverStructRecord DSRec,int i){
		Object oRet=null;
		if(DSRec.FullID.equalsIgnoreCase("Dim0ControllablesAmountNet Sales")){
			System.out.println("TDimensionalDriver getField DSRec.ID="+DSRec.FullID+" Record="+i);
		}
		if(Debug){
			debug("==================================================");
			debug("getField DSRec.ID="+DSRec.FullID+" Record="+i);}
		//---------------------------------------
		String sCacheKey=Integer.toString(i)+"|"+DSRec.FullID;
		oRet=hCachedValues.get(sCacheKey);
		if(oRet!=null){
			if(Debug){debug("getField returning value from hashtable: "+objectutil.convertToString(oRet)+" type: "+oRet.getClass().getName());}
			cCacheRead++;
			return oRet;
		}
		//---------------------------------------
		//Try to get field value without getEmbeddedFieldIndex
		if(DSRec.IsCalculated){
			oRet=calculateField(DSRec,i);
			if(oRet!=null){
				hCachedValues.put(sCacheKey,oRet);
			}
			if(Debug){debug("getField returning calculated value1: "+objectutil.convertToString(oRet)+" type: "+(oRet==null?"null":oRet.getClass().getName()));}
			return oRet;
		}else{
			if(Debug){
				if(Debug){debug("not a calculated field");}
			}
		}

		// External structure fields that are neither tokens nor calculated fall through; their
		// record list is empty, so they give 0 or null below.
		if(DSRec.IsExternalStructField){
			//This is an external structure.  Get value by calculating formula or using token
			if(DSRec.IsToken){
				//This field is a token in the system that can be read directly from the parent application
				String sToken=TMainWin.Application.getTokenValue(DSRec.ID);
				oRet=objectutil.convertStringToFieldType(DSRec.FieldType,sToken,0);
				if(oRet!=null){
					hCachedValues.put(sCacheKey,oRet);
				}
				if(Debug){debug("getField returning externalstruct field1: "+objectutil.convertToString(oRet)+" type: "+oRet.getClass().getName());}
				return oRet;
			}else if(DSRec.IsCalculated){
				oRet=calculateField(DSRec,i);
				if(oRet!=null){
					hCachedValues.put(sCacheKey,oRet);
				}
				if(Debug){debug("getField returning externalstruct field2: "+objectutil.convertToString(oRet)+" type: "+oRet.getClass().getName());}
				return oRet;
			}

		}
		//---------------------------------------

		if(Debug){debug("getting interesting records");}

		//Get array of valid input source records based on x and y values
		int arRecords[]=getEmbeddedFieldIndex(DSRec,i);
		//Get the underlying field from the embedded driver
		String sFieldID=DSRec.Measurement;
		TDriverStructRecord DSRecEmbedded=dEmbed.getDriverStructRecord(sFieldID);
		if(DSRecEmbedded==null){
			if(Debug){debug("getField cannot locate embedded DSRec for "+DSRec.FullID);}
			return null;
		}else{
			if(Debug){debug("getField EmbeddedDSRec FullID="+DSRecEmbedded.FullID);}
		}
		if(Debug){debug("getField intersecting values count="+arRecords.length);}
		if(Debug){
			if(arRecords.length>0){
				String sDebug="";
				for(int k=0;k<arRecords.length;k++){
					if(k>0){sDebug=sDebug+",";};
					sDebug=sDebug+Integer.toString(arRecords[k]);
				}
				if(Debug){debug("getField Intersecting records: "+sDebug);}
			}
		}
		//Special formula support to $d$ from an embedded formula
		if(DSRecEmbedded.Formula.toUpperCase().startsWith("$D:")){//need to process the formula with DSRec as the current structure
			DSRec.Formula=DSRecEmbedded.Formula.substring(3);	//Strip the "$D:" prefix
			oRet=calculateField(DSRec,i);
			if(oRet!=null){
				hCachedValues.put(sCacheKey,oRet);
			}
			if(Debug){debug("getField returning $D value: "+objectutil.convertToString(oRet)+" type: "+(oRet==null?"null":oRet.getClass().getName()));}
			return oRet;
		} //End of special formula support to $d$ from an embedded formula
		if(arRecords.length==0){
			//There are no matching intersecting records
			if(objectutil.isNumberField(DSRecEmbedded.FieldType)&&DSRecEmbedded.CalcSubtotal){
				if(Debug){if(Debug){debug("getField returns 0 for number field because there are no associated records");}}
				oRet=(Object)(Integer)0;
				return oRet;
			}else{
				if(Debug){if(Debug){debug("getField returns null because there are no associated records. Field: "+DSRec.FullID+" Record: "+i);}}
				return null;
			}
		}else if(arRecords.length==1){
			//There is a unique row
			int iAbsolute=arRecords[0];
			if(Debug&&Debug){debug("Calling getFieldAbsolute for FieldID="+DSRecEmbedded.ID+" Is External="+DSRecEmbedded.External_Data_Is_External+" External key="+DSRecEmbedded.External_Data_Key+" External filename="+DSRecEmbedded.External_Data_Filename);}
			// A single matching record returns its raw embedded value without any type conversion.
			oRet=dEmbed.getFieldAbsolute(DSRecEmbedded,iAbsolute);
			if(Debug&&Debug){debug("getField returns unique value for FieldID:"+sFieldID+" R="+iAbsolute+" Obj="+objectutil.convertToString(oRet));}
			if(oRet!=null){
				hCachedValues.put(sCacheKey,oRet);
			}
			return oRet;
		}
		oRet=getConsolidatedValue(DSRec,i,arRecords);
		if(Debug&&Debug){debug("getField returns "+objectutil.convertToString(oRet));}
		if(oRet!=null){
			hCachedValues.put(sCacheKey,oRet);
		}
		return oRet;
	}
	/**
	 * A write reaches the embedded driver only when the row and column resolve to exactly one
	 * record; otherwise it returns 0. The whole value cache is cleared first, because totals and
	 * other cached columns may depend on the changed value. The result is whatever
	 * putFieldAbsolute returns.
	 */
	public int putField(TDriverStructRecord DSRec,int i,Object obj){
		if(Debug){
			debug("==================================================");
			debug("putField DSRec.ID="+DSRec.FullID+" Record="+i+" Obj="+objectutil.convertToString(obj));}
		//If it is a unique row, set the field value
		int iRet=0;
		//Get the underlying field from the embedded driver
		String sFieldID=DSRec.Measurement;
		TDriverStructRecord DSRecEmbedded=dEmbed.getDriverStructRecord(sFieldID);
		//Get array of valid input source records based on x and y values
		int arRecords[]=getEmbeddedFieldIndex(DSRec,i);
		if(Debug){debug("putField EmbeddedDSRec FullID="+DSRecEmbedded.FullID);}
		if(Debug){debug("putField intersecting values count="+arRecords.length);}
		if(Debug){
			if(arRecords.length>0){
				String sDebug="";
				for(int k=0;k<arRecords.length;k++){
					if(k>0){sDebug=sDebug+",";};
					sDebug=sDebug+Integer.toString(arRecords[k]);
				}
				debug("putField Intersecting records: "+sDebug);
			}
		}
		if(arRecords.length==1){
			//There is a unique row; clear the cached values first
			hCachedValues.clear();
			int iAbsolute=arRecords[0];
			iRet=dEmbed.putFieldAbsolute(DSRecEmbedded,iAbsolute,obj);
			return iRet;
		}
		return 0;
	}
	/**
	 * Builds a length-prefixed key from the values and hashes it with charutil.crc. For example,
	 * ["ab", 5] becomes "2:AB1:5". Strings are upper-cased, so combinations match without regard
	 * to case. A null and an empty string both add "0:", and an empty list returns "" without
	 * hashing.
	 */
	public static String getValuesCRC(ArrayList values){
		String sTemp;
		String sValue="";
		Object obj;
		for(int i=0;i<values.size();i++){
			sTemp="";
			obj=values.get(i);
			if(obj!=null){
				if(obj instanceof String){
					sTemp=((String)obj).toUpperCase();
				}else{
					sTemp=obj.toString();
				}
			}
			sValue=sValue+sTemp.length()+":"+sTemp;
		}
		if(sValue.length()==0){return "";}
		return charutil.crc(sValue);
	}
	/**
	 * One distinct combination of dimension values, together with the absolute embedded record
	 * indexes that share it. Descriptions, ValuesDescriptions and OriginalValuesDescriptions run
	 * parallel to Values.
	 */
	public class TValueCombination {
		public ArrayList Descriptions=new ArrayList();
		public ArrayList ValuesDescriptions=new ArrayList();
		public ArrayList OriginalValuesDescriptions=new ArrayList();
		public ArrayList DimensionFieldIDs=new ArrayList();
		public ArrayList Values=new ArrayList();
		public String ValuesCRC="";
		ArrayList Records=new ArrayList();	//Physical records contained in this combination.
		/**
		 * The given lists are kept by reference, not copied, and the first record index is stored.
		 * Dimension field IDs come from the array, so for X combinations they are the XDimension
		 * IDs.
		 */
		public TValueCombination(ArrayList iDescriptions,ArrayList iValues,int iAbsolute,ArrayList iValuesDescriptions,String[] iDimensionFieldIDs,ArrayList iOriginalValuesDescriptions){
			Values=iValues;
			ValuesCRC=getValuesCRC(iValues);
			Descriptions=iDescriptions;
			ValuesDescriptions=iValuesDescriptions;
			OriginalValuesDescriptions=iOriginalValuesDescriptions;
			Records.add(new Integer(iAbsolute));
			if(iDimensionFieldIDs!=null){
				for(int i=0;i<iDimensionFieldIDs.length;i++){
					DimensionFieldIDs.add(iDimensionFieldIDs[i]);
				}
			}
		}
		public void addRecordNumber(int iRecord){
			Records.add(new Integer(iRecord));
		}
		/**
		 * Joins the value descriptions with "<br>", for example "East<br>7". The loop length
		 * follows Values, so ValuesDescriptions must be at least as long.
		 */
		public String getDescription(){
			String sTemp="";
			String sTemp2="";
			for(int i=0;i<Values.size();i++){
				if(i>0){sTemp=sTemp+"<br>";}
				sTemp2=objectutil.convertToString(ValuesDescriptions.get(i));
				sTemp=sTemp+sTemp2;
			}
			return sTemp;
		}
		/**
		 * Joins raw values with '_', for example "East_7". This text replaces $dimvalue$ in
		 * controllables formulas.
		 */
		public String getValues(){
			//Uniquely identifies the combination of values
			//Does NOT uniquely identify the record if there are multiple rows represent the same descriptions with
			//different key values....
			String sTemp="";
			for(int i=0;i<Values.size();i++){
				if(i>0){sTemp=sTemp+"_";}
				String sTemp2=objectutil.convertToString(Values.get(i));
				sTemp=sTemp+sTemp2;
			}
			return sTemp;
		}
		/**
		 * Gives "Dim" plus the values joined by '_', for example "DimEast_7". The column builder
		 * appends the measurement and then strips every character that is not a letter or a digit.
		 */
		public String getFieldID(){
			String sTemp="Dim";
			for(int i=0;i<Values.size();i++){
				if(i>0){sTemp=sTemp+"_";}
				String sTemp2=objectutil.convertToString(Values.get(i));
				sTemp=sTemp+sTemp2;
			}
			return sTemp;
		}
		public String toString(){
			StringBuilder sbTemp=new StringBuilder();
			sbTemp.append("TValueCombination: ");
			sbTemp.append("FieldIDs [");
			for(int i=0;i<DimensionFieldIDs.size();i++){
				if(i>0){sbTemp.append(',');}
				sbTemp.append(objectutil.convertToString(DimensionFieldIDs.get(i)));
			}
			sbTemp.append("] Values [");
			for(int i=0;i<Values.size();i++){
				if(i>0){sbTemp.append(',');}
				sbTemp.append(objectutil.convertToString(Values.get(i)));
			}
			sbTemp.append("] Records [");
			for(int i=0;i<Records.size();i++){
				if(i>0){sbTemp.append(',');}
				sbTemp.append(Integer.toString(((Integer)Records.get(i)).intValue()));
			}
			sbTemp.append("]");
			return sbTemp.toString();
		}
	}
	/**
	 * Combinations are stored in first-seen order. Each addition scans the whole list by CRC, so
	 * building the list takes time quadratic in the number of distinct combinations.
	 */
	public class TValuesCollection extends ArrayList{
	//Distinct value combinations found in the embedded driver
		public TValueCombination addRecord(ArrayList iDescriptions,ArrayList iValues,int iAbsolute,ArrayList iValuesDescriptions,String[] iDimensionFieldIDs){
			// This overload is used for Y combinations: the value descriptions are also stored as
			// the original descriptions.
			return addRecord(iDescriptions,iValues,iAbsolute,iValuesDescriptions,iDimensionFieldIDs,iValuesDescriptions);
		}
		public TValueCombination addRecord(ArrayList iDescriptions,ArrayList iValues,int iAbsolute,ArrayList iValuesDescriptions,String[] iDimensionFieldIDs,ArrayList iOriginalValuesDescriptions){
			TValueCombination VC=null;
			// A record whose values hash the same as an existing combination only adds its index
			// there. Descriptions from later records are not used.
			VC=findMatchingValueCombination(iValues);
			if(VC==null){
				VC=new TValueCombination(iDescriptions,iValues,iAbsolute,iValuesDescriptions,iDimensionFieldIDs,iOriginalValuesDescriptions);
				if(Debug){debug("addRecord added new element: "+VC.toString()+" Size="+size());}
				add(VC);
			}else{
				VC.addRecordNumber(iAbsolute);	//Associate this record with the combination
				if(Debug){debug("addRecord returns existing element: "+VC.toString()+" Size="+size());}
			}
			return VC;
		}
		public TValueCombination findMatchingValueCombination(ArrayList iValues){
		    //Return the first combination that matches the values represented by the array iValues
			String sValuesCRC=getValuesCRC(iValues);
		    for(int i=0;i<size();i++){
		    	TValueCombination VC=(TValueCombination)get(i);
		    	if(VC.ValuesCRC.equals(sValuesCRC)){return VC;}
		    }
		    return null;
		}
	}
}
