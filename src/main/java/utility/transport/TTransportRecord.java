/*
 * Wraps one row of a transport table held by a TAspectDriver and reads or writes that row's fields
 * by name. setRecord picks the row, and every getter and setter then goes through driver.getField
 * or driver.putField at that row, so setRecord must be called before working with any row other
 * than 0. Source and destination strings are token-parsed by the application, and may also be
 * resolved through an app drivers object or an "=" formula. getSourceFilename builds the list of
 * files to transfer by running getFileList over the Source field and again over the Exclude field,
 * then subtracting the second list from the first. appendMessage adds timestamped HTML table rows
 * to the Message field as a running log.
 */
package utility.transport;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.util.ArrayList;
import java.util.Date;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;

public class TTransportRecord
{
	/**
	 * These statics are set once when the class loads, from Aspect.MainWin, so MainWin and its
	 * Application must already exist before this class is first used, and changing the debug token
	 * later has no effect here.
	 */
	private static TMainWin MainWin=Aspect.MainWin;
	private static TApplication Application=MainWin.Application;
	private static boolean Debug=MainWin.Application.getTokenValueAsBool("DebugTTransportRecord");
	public String Description="";
	public String ID="";
	public int TransportMethod=0;
	public String EmailAccount="";
	public String Destination="";
	public String EmailSubject="";
	public String EmailBody="";
	public String EmailBodyFileName="";
	public String Source="";
	public int Maximum_Attempts=0;
	public int Minutes_Between_Attempts=0;
	public boolean Delete_Source_After_Execute=false;
	public boolean isLibraryDocument=false;
	public String Library_Client_ID="";
	public String FTPAccount="";
	public String FTPHost="";
	public String FTPUserName="";
	public String FTPPassword="";
	public boolean FTPPassive=false;
	public int OverwriteOption=0;
	TAspectDriver driver;
	/**
	 * Row index passed to every driver field access; it stays 0 until setRecord changes it.
	 */
	int RecordNumber=0;  /* should align to record no in driver */
	/**
	 * Filled by the constructor with the "Params" constant and one "#name" constant per parameter
	 * pair.
	 */
	TFormulaEvaluator FormulaEvaluator=null;
	/**
	 * Highest valid Result code: results 0 to 3 index arResultString, so 0 is Pending and 3 is
	 * Expired.
	 */
	static public int MaxResult=3;
	static public String[] arResultString={"Pending","Success","Fail","Expired"};
	
	/**
	 * For AParams "a=1|b=2" this sets Params to "a=1|b=2", #a to "1" and #b to "2". A piece that
	 * does not split into exactly two parts on '=' is skipped. An empty string only creates the
	 * evaluator, and a null one throws at length().
	 */
	public TTransportRecord(TAspectDriver aDriver,String AParams){
		  driver=aDriver;
		  FormulaEvaluator=new TFormulaEvaluator();
		  if (AParams.length()>0){
			  FormulaEvaluator.setConstant("Params",AParams);
			  String[] ar=charutil.getSubStringArray(AParams,'|',false);
			  if (ar!=null){
				  for(int i=0;i<ar.length;i++){
					  String[] ar2=charutil.getSubStringArray(ar[i],'=',false);
					  if (ar2!=null&&ar2.length==2){
						  FormulaEvaluator.setConstant("#"+ar2[0],ar2[1]);
					  }
				  }
			  }
		  }
	}
	public void setRecord(int ARecord){
		RecordNumber=ARecord;
	}
	public String getID(){
		return (String)this.driver.getField("ID",RecordNumber);
	}
	public String getTransportID(){
		return (String)this.driver.getField("TransportID",RecordNumber);
	}
	public String getDescription(){
		return (String)this.driver.getField("Description",RecordNumber);
	}
	/**
	 * The unboxing casts in this and the other typed getters throw NullPointerException if the
	 * field is null, and ClassCastException if it holds another type.
	 */
	public int getTransportMethod(){
		return (Integer)driver.getField("TransportMethod",RecordNumber);
	}
	public boolean getRecurseDirectories(){
		return (Boolean)driver.getField("RecurseDirectories",RecordNumber);
	}
	public boolean getMove(){
		return (Boolean)driver.getField("Move",RecordNumber);
	}
	public boolean getAppend(){
		return (Boolean)driver.getField("Append",RecordNumber);
	}
	public String getSource(){
		String tmp=(String)driver.getField("Source",RecordNumber);
		return Application.parse_tokens(tmp);
	}
	public String getSourceBaseFilename(){
		/* resolves the source through an app driver object or a formula, then parses its tokens */
		String tmp=getSource();
		// If the token-parsed source names an app drivers object, that object's FileName replaces
		// it. A value beginning with "=" is then evaluated as a formula. Either way the string
		// goes through parse_tokens a second time, since getSource already parsed it once.
		TAppDriversObject rec=Application.AppDrivers.getAppDriversObject(tmp);
		if (rec!=null) tmp=rec.FileName.toString();
		if (tmp.startsWith("=")){
			TFormulaEvaluator fe=new TFormulaEvaluator();
			Object O = fe.getFormulaValue(tmp,0,0);
			tmp=objectutil.convertToString(O);
			return Application.parse_tokens(tmp);
		}
		else{ return Application.parse_tokens(tmp); }
	}
	public String[] getFileList(String ASource){
		/* This gets an array of files from a source string, the source string can have the form "path;path;path" and must handle this and resolve wildcards */
		TAppDriversObject rec=Application.AppDrivers.getAppDriversObject(ASource);
		String tmp;
		String[] arReturn=null;
		String dir;
		// The recurse flag comes from the current row, so a call for the Exclude list also uses
		// the Source row's setting.
		boolean recurse=getRecurseDirectories();
		boolean hiddenfiles=false;
		// inc hidden files

		System.out.println("TTransportRecord ASource="+ASource);
		// An app drivers object's FileName goes through the formula evaluator whether or not it
		// starts with "=". It is returned as a single entry, with no ';' splitting or wildcard
		// expansion.
		if(rec!=null){
			dir=rec.FileName.toString();
			TFormulaEvaluator fe=new TFormulaEvaluator();
			Object O = fe.getFormulaValue(dir,0,0);
			dir=objectutil.convertToString(O);
			dir=Application.parse_tokens(dir);
			arReturn=new String[1];
			arReturn[0]=dir;
			System.out.println("Returning source from AppDriversObj: "+arReturn[0]);
		}
		else{
			if (ASource.startsWith("=")){
				TFormulaEvaluator fe=new TFormulaEvaluator();
				Object O = fe.getFormulaValue(ASource,0,0);
				tmp=objectutil.convertToString(O);
				tmp=Application.parse_tokens(tmp);
			}
			else{
				tmp=Application.parse_tokens(ASource);
			}
			String[] arForSource=charutil.getSubStringArray(tmp,';',true);
			if (arForSource!=null&&arForSource.length>0){
				for(int senum=0;senum<arForSource.length;senum++){ /* senum = source list enumeration */
					System.out.println("TTransportRecord arSource[i]="+arForSource[senum]);
					String[] arTmp; // plural for wildcard
					System.out.println("TTransportRecord formatURL="+dosutil.formatURL(arForSource[senum]));
					// Entries whose formatted URL begins with FILE count as local paths. Their
					// forward slashes become backslashes, and listMatchingFiles expands wildcards
					// into a '|'-joined string that is split back into names.
					if (dosutil.formatURL(arForSource[senum].toUpperCase()).startsWith("FILE")){
						arForSource[senum]=charutil.replaceChar(arForSource[senum],'/','\\');
						String tmp2=dosutil.listMatchingFiles(0,arForSource[senum],1,recurse,hiddenfiles,0);
						System.out.println("TTransportRecord listMatchingFiles="+tmp2);
						arTmp=charutil.getSubStringArray(tmp2,'|',true);
						
					}
					else{
						// Any other entry, such as a remote URL, is kept as one unexpanded item.
						arTmp=new String[1]; // plural for wildcard
						arTmp[0]=arForSource[senum];
						System.out.println("TTransportRecord source is a URL");							
					}
					if (arTmp!=null&&arTmp.length>0){
						// Batches are appended in order. The first one sizes the array exactly.
						// After that, an existing length of 2 plus a batch of 3 gives insertpoint
						// 2 and newsize 5, and the copy fills slots 2 to 4.
						int newsize=0;
						int insertpoint=0;
						if(arReturn==null){
							arReturn=new String[arTmp.length];
						}
						else{
							insertpoint=arReturn.length;
							newsize=arReturn.length+arTmp.length;
							arReturn=(String[])charutil.arrayGrow(arReturn,newsize);
						}
						System.arraycopy(arTmp,0,arReturn,insertpoint,arTmp.length);
					}

				}
			}
			else System.out.println("TTranspotrRecord arSource=null");
		}
		// Stays null when no entry produced any names, so callers must handle null as well as an
		// empty array.
		return arReturn;
	}

	public String[] getSourceFilename(){
		/*
			Returns the source file list with every file from the exclude list removed.
		*/
		String source=getSource();
		String exclude=getExclude();
		String[] arResult=getFileList(source);
		System.out.println("TTransportRecord Source="+source+ " Exclude="+exclude);
		if (arResult==null) System.out.println("TTransportRecord arSource=null");
		else{
			System.out.println("TTransportRecord arSource len="+arResult.length);
			for (int i=0;i<arResult.length;i++)System.out.print(i+"\t"+arResult[i]);
			System.out.println();
		}
		// A null source list is returned as is, and the Exclude field is not read.
		if (arResult==null){
			return arResult;
		}
		else{
			// The Exclude field goes through the same expansion, so it may also hold ';' lists and
			// wildcards. Matching uses exact string equality, so an excluded path must come out
			// spelled exactly as in the source list. Source order and duplicates are kept.
			String[] arExcludeList=getFileList(exclude);
			ArrayList ExcludeList = new ArrayList();
			if (arExcludeList!=null){
				for(int i=0;i<arExcludeList.length;i++) {ExcludeList.add(arExcludeList[i]);}
			}
			ArrayList FullList = new ArrayList();				
			for(int i=0;i<arResult.length;i++){
				if (!ExcludeList.contains(arResult[i])) FullList.add(arResult[i]);
			}
			String[] arReturn= new String[FullList.size()];
			for(int i=0;i<FullList.size();i++){
				arReturn[i]=(String)FullList.get(i);
			}
			System.out.println("TTransportRecord arReturn len="+arReturn.length);
			for (int i=0;i<arReturn.length;i++)System.out.print(i+"\t"+arReturn[i]);
			System.out.println();
			return arReturn;
		}
	}
	
	public String getExclude(){
		return (String)driver.getField("Exclude",RecordNumber);
	}
	public String getDestination(){
		String tmp=(String)driver.getField("Destination",RecordNumber);
		return Application.parse_tokens(tmp);
	}
	public String getDestinationFilename(){
		String tmp=getDestination();
		// Resolves the destination the same way getSourceBaseFilename resolves the source: app
		// drivers object first, then an "=" formula, then token parsing.
		TAppDriversObject rec=Application.AppDrivers.getAppDriversObject(tmp);
		if (rec!=null) tmp=rec.FileName.toString();

		if (tmp.startsWith("=")){
			TFormulaEvaluator fe=new TFormulaEvaluator();
			Object O = fe.getFormulaValue(tmp,0,0);
			tmp=objectutil.convertToString(O);
			return Application.parse_tokens(tmp);
		}
		else return Application.parse_tokens(tmp);	
	}
	public String getAspectServer(){
		return (String)driver.getField("Aspect_Server",RecordNumber);
		
	}
	public String getFTPAccount(){
		return (String)driver.getField("FTPAccount",RecordNumber);
	}
	public String getFTPHost(){
		return (String)driver.getField("FTPHost",RecordNumber);
	}
	public String getFTPUserName(){
		return (String)driver.getField("FTPUserName",RecordNumber);
	}
	public String getFTPPassword(){
		return (String)driver.getField("FTPPassword",RecordNumber);
	}

	public boolean getFTPPassive(){
		return (Boolean)driver.getField("FTPPassive",RecordNumber);
	}
	public int getOverwriteOptions(){
		return (Integer)driver.getField("TransportOverwriteOptions",RecordNumber);
	}	
	/**
	 * Stores the duration in the current row; the unit is whatever the caller measured.
	 */
	public void setFtpTransferDuration(int AValue){
		driver.putField("FtpTransferDuration",RecordNumber,AValue);
	}
	/**
	 * Each call adds one row holding the date, the time and SMessage. The previous log is kept and
	 * the new row is concatenated after it. If the field is null, Java string concatenation starts
	 * the log with the text "null".
	 */
	public void appendMessage(String SMessage){
		Date dt=new Date();
		String Message = "<tr><td valign='top'>" + dateutil.formatDate(dt,"MM-dd-yy") + "&nbsp;" + dateutil.formatDate(dt,"HH:mm:ss") + "</td><td valign='top'>" + SMessage + "</td></tr>";
		String CurrentMessage=(String)driver.getField("Message",RecordNumber);
		CurrentMessage+=Message;
		driver.putField("Message",RecordNumber,CurrentMessage);   
	}
	/////////////EMAIL//////////////////////
	public String getEmailAccount(){
		return (String)driver.getField("EmailAccount",RecordNumber);
	}
	public String getEmailSubject(){
		return (String)driver.getField("EmailSubject",RecordNumber);
	}
	public String getEmailBody(){
		return (String)driver.getField("EmailBody",RecordNumber);
	}

	public String getEmailBodyFileName(){
		return (String)driver.getField("EmailBodyFileName",RecordNumber);
	}

	/**
	 * The recipient is the Destination field after token parsing, so email and file transports
	 * share that column.
	 */
	public String getEmailToAddress(){
		return this.getDestination();
	}
	public boolean getZipIncludePaths(){
		return (Boolean)driver.getField("ZipIncludePaths",RecordNumber);
	}
	public String getZipBaseDirectory(){
		return (String)driver.getField("ZipBaseDirectory",RecordNumber);
	}
	public String getExecScriptBefore(){
		return (String)driver.getField("ExecScriptBefore",RecordNumber);
	}
	public String getExecScriptBeforeArgs(){
		return (String)driver.getField("ExecScriptBeforeArgs",RecordNumber);
	}

	public String getExecScriptAfter(){
		return (String)driver.getField("ExecScriptAfter",RecordNumber);
	}
	public String getExecScriptAfterArgs(){
		return (String)driver.getField("ExecScriptAfterArgs",RecordNumber);
	}

	public String getMergeSourceFilter(){
		return (String)driver.getField("MergeSourceFilter",RecordNumber);
	}	
	public String getMergeDestFilter(){
		return (String)driver.getField("MergeDestFilter",RecordNumber);
	}
	public String getMergeKeyFields(){
		return (String)driver.getField("MergeKeyFields",RecordNumber);
	}
	public String getMergeFieldsToMerge(){
		return (String)driver.getField("MergeFieldsToMerge",RecordNumber);
	}
	public String getMergeAliasFields(){
		return (String)driver.getField("MergeAliasFields",RecordNumber);
	}
	public int getDelimiter(){
		return (Integer)driver.getField("AsciiDelimiter",RecordNumber);
	}
	public String getExportStructure(){
		return (String)driver.getField("ExportStructure",RecordNumber);
	}
	public boolean getExportFieldDescriptions(){
		return (Boolean)driver.getField("ExportFieldDescriptions",RecordNumber);
	}	
	public boolean getExportFieldIDs(){
		return (Boolean)driver.getField("ExportFieldIDs",RecordNumber);
	}
	public boolean getExportFieldDataTypes(){
		return (Boolean)driver.getField("ExportFieldDataTypes",RecordNumber);
	}
	public boolean getExportVirtualFields(){
		return (Boolean)driver.getField("ExportVirtualFields",RecordNumber);
	}
	/**
	 * Both passwords are token-parsed, whereas getFTPPassword returns the raw field.
	 */
	public String getSourcePassword(){
		return Application.parse_tokens((String)driver.getField("SrcPassword",RecordNumber));
	}
	public String getDestinationPassword(){
		return Application.parse_tokens((String)driver.getField("DestPassword",RecordNumber));
	}

	/**
	 * Maximum_Attempts, Attempts_Made, the minutes or hours between attempts and
	 * Time_Of_Last_Attempt hold the retry state in the row; callers update it through
	 * setAttemptsMade and setTimeOfLastAttempt.
	 */
	public int getMaximumAttempts(){
		return (Integer)this.driver.getField("Maximum_Attempts",RecordNumber);
	}
	public int getAttemptsMade(){
		return (Integer)this.driver.getField("Attempts_Made",RecordNumber);
	}
	public int getHoursBetweenAttempts(){
		return (Integer)this.driver.getField("Hours_Between_Attempts",RecordNumber);
	}
	public int getMinutesBetweenAttempts(){
		return (Integer)this.driver.getField("Minutes_Between_Attempts",RecordNumber);
	}
	public void setAttemptsMade(int AValue){
		driver.putField("Attempts_Made",RecordNumber,AValue);
	}
	public int getResult(){
		return (Integer)this.driver.getField("Result",RecordNumber);
	}
	/**
	 * Expected values are 0 to MaxResult, so arResultString[getResult()] gives a readable status.
	 */
	public void setResult(int AValue){
		driver.putField("Result",RecordNumber,AValue);
	}
    public boolean getDeleteSourceAfterExecute(){
    	return (Boolean)this.driver.getField("Delete_Source_After_Execute",RecordNumber);
    }
    public boolean getisLibraryDocument(){
        return (Boolean)this.driver.getField("isLibraryDocument",RecordNumber);
    }
	public Date getTimeOfLastAttempt(){
		return (Date)this.driver.getField("Time_Of_Last_Attempt",RecordNumber);
	}
	public void setTimeOfLastAttempt(Date AValue){
		driver.putField("Time_Of_Last_Attempt",RecordNumber,AValue);
	}
}
