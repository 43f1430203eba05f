package utility;

import agent.TAction;
import agent.TActionList;
import agent.TSensor;
import agent.TSensorList;

import aspect.Aspect;
import aspect.TLocalPrefs;
import aspect.TMainWin;
import cache.TCacheWidget;

import com.amazonaws.services.s3.model.S3Object;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TAspectFile;
import drivers.files.TBinaryFile;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import org.apache.commons.net.ftp.FTPFile;
import org.w3c.dom.Document;

import pub.exec;
import resources.TAppDriversObject;
import resources.TApplication;

import scripts.TExecScript;
import scripts.TExecScriptDriver;

import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.aws.s3;
import utility.backoffice.invutil;
import utility.counters.TCounterEvent;
import utility.counters.TEventCounter;
import utility.ftp.TFtpClient;
import utility.notifications.TNotification;
import utility.notifications.TNotificationClient;
import utility.notifications.TNotificationServer;
import utility.notifications.TNotificationTrace;
import utility.security.TPasswordService;
import utility.sql.TSqlDatabase;
import utility.sql.TSqlField;
import utility.taskscheduler.TScheduledTask;
import utility.taskscheduler.TTaskScheduler;

public class TFormulaEvaluator 
{

		private TMainWin MainWin = Aspect.MainWin;
		private TApplication Application;
		private TDriverStruct DriverStruct;
		public static Date DtMemPeak = new Date(0);
		public static long MemPeak = 0;
		private long ScriptInstance;
		public static int SystemDayOfYear = -1;
		public TExecScriptDriver ExecScriptDriver;
		private Hashtable hashFtpClient;
		private static Hashtable hashTaskSchedulers = new Hashtable();
		public static Hashtable hashCounter = new Hashtable();
		
		public static TNotificationServer NotificationServer = null;
		private static TNotificationClient NotificationClient = null;
		public static TNotificationTrace NotificationTrace = null;
		

		private static boolean EnableNotificationServer = true;
		

		
		
		private static TBinaryFile drvDataMsg = null;
		private static int DataMsgDayOfYear = -1;
		private static TDriverStructRecord DSRecDataMsgHashID = null;
		private static TDriverStructRecord DSRecDataMsgIPAddress = null;
		private static TDriverStructRecord DSRecDataMsgOrganization = null;
		private static TDriverStructRecord DSRecDataMsgDataType = null;
		private static TDriverStructRecord DSRecDataMsgData = null;
		

		private class TExecAgentThread extends Thread 
		{
			private String Cmd = "";
			private Object result;
			public TExecAgentThread(String cmd) 
			{
				super("TExecAgentThread");
				Cmd = cmd;
			}

			public void run() 
			{
				result = new TFormulaEvaluator().getFormulaValue(Cmd);
			}
			
			public Object getResult()
			{
				if (result instanceof String)
					return ((String)result).trim();
				return result;
			}

		}
		
		
	    public Object applyFunctionSub3(Hashtable VarTable, int FunctionID, ArrayList arParams, int index, int substringIndex, StringBuilder Formula, TDriverStructRecord DriverStructRecord)
	    {
	        Object ReturnValue = null;

	        int ParamCount = arParams.size();
	  
	      switch (FunctionID)
	      {
	      
			//ftpgetFileNames
			case 533:
			{
				ReturnValue = null;
				if (ParamCount > 4)
				{
					String Session = convertToString(VarTable.get(arParams.get(0)));
					String Delim = convertToString(VarTable.get(arParams.get(1)));
					String Dir = convertToString(VarTable.get(arParams.get(2)));
					String Pattern = convertToString(VarTable.get(arParams.get(3)));
					boolean IncludeHidden = convertToBoolean(VarTable.get(arParams.get(4)));
					ReturnValue = TFtpClient.getFileNames(Session, Dir, Pattern, IncludeHidden, Delim);
				}
				break;
			}
	      	

			//ftpconnect(<Session>,<Server>,<Username>,<Password>,<Passive>,<Timeout>)
	        case 534:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0))).toUpperCase();
		            String Server = convertToString(VarTable.get(arParams.get(1)));
		            String Username = convertToString(VarTable.get(arParams.get(2)));
		            String Password = convertToString(VarTable.get(arParams.get(3)));
		            boolean Passive = true;
		            if (ParamCount > 4)
		            	Passive = convertToBoolean(VarTable.get(arParams.get(4)));
		            int Timeout = -1;
		            if (ParamCount > 5)
		            	Timeout = (int)convertToNumber(VarTable.get(arParams.get(5)));

		            
		            if (getFtpClient(Session) != null)
		            {
	            		ReturnValue = "Error: Ftp client is already open: " + Session;
		            	break;
		            }
		            
		            TFtpClient ftpClient = new TFtpClient(Server, Username, Password, Passive, 0, Timeout);
		            if (ftpClient.isConnected())
		            {
		            	if (hashFtpClient == null)
		            		hashFtpClient = new Hashtable();
		            	hashFtpClient.put(Session, ftpClient);		            	
		            	ReturnValue = "Ok";
		            }
		            else
		            {
		            	ftpClient.dispose();
	            		ReturnValue = "Error: Could not open ftp connection to " + Server;
		            }
	            }
	            break;
	        }

			//ftpdisconnect(<Session>)
	        case 535:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpDisconnect cannot find ftp client: " + Session;
		            	break;
		            }
		            hashFtpClient.values().remove(ftpClient);
		            ftpClient.dispose();
	            }
	            break;
	        }

			//ftpChangeDir(<Session>,<Dirname>)
	        case 536:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String Directory = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpChangeDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	if (Directory.equalsIgnoreCase(".."))
		            		ReturnValue = ftpClient.changeToParentDirectory() ? "Ok" : "Error";
		            	else
		            		ReturnValue = ftpClient.changeWorkingDirectory(Directory) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpListFiles(<Session>)
	        case 537:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpListFiles cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	FTPFile[] ftpFiles = ftpClient.listFiles();
		            	StringBuilder strDirList = new StringBuilder();
		            	for (int i = 0; i < ftpFiles.length; i++)
		            	{
		            		if (ftpFiles[i].isFile())
		            		{
		            			if (strDirList.length() > 0)
		            				strDirList.append("\n");
		            			strDirList.append(ftpFiles[i].getName() +
		            				"\t" + ftpFiles[i].getSize() +
		            				"\t" + ftpFiles[i].getTimestamp().getTime().getTime());
		            		}
		            	}
	            		ReturnValue = strDirList.toString();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpStoreFile(<Session>,<Source file>,<Remote file>)
	        case 538:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFile = convertToString(VarTable.get(arParams.get(1)));
		            String RemoteFile = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpStoreFile cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.uploadFile(SourceFile, RemoteFile) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpRetrieveFile(<Session>,<Source file>,<Remote file>)
	        case 539:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFile = convertToString(VarTable.get(arParams.get(1)));
		            String RemoteFile = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpRetrieveFile cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	TFile f = new TFile(SourceFile);
		            	f.validatePathToFile(true);
		            	ReturnValue = ftpClient.downloadFile(RemoteFile, SourceFile) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpDeleteFile(<Session>,<File>)
	        case 540:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFile = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpDeleteFile cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.deleteFile(SourceFile) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpMkDir(<Session>,<Dir>)
	        case 541:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String Dir = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpMkDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.makeDirectory(Dir) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpListDir(<Session>)
	        case 542:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpListDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.listSubdirNamesString();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			
			//ftpRmDir(<Session>,<SubDir>)
	        case 543:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SubDir = convertToString(VarTable.get(arParams.get(1)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpRmDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.removeDirectory(SubDir) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			
			//ftpRename(<Session>,<SourceName>,<TargetName>)
	        case 544:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String SourceName = convertToString(VarTable.get(arParams.get(1)));
		            String TargetName = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpRename cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.rename(SourceName, TargetName) ? "Ok" : "Error";
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpGetWorkingDir(<Session>)
	        case 545:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpGetWorkingDir cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	ReturnValue = ftpClient.printWorkingDirectory();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpGetReplyCode(<Session>,<ReturnString>)
	        case 546:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            boolean ReturnString = false;
		            if (ParamCount > 1)
		            	ReturnString = convertToBoolean(VarTable.get(arParams.get(1)));

		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpGetReplyCode cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	if (ReturnString)
		            		ReturnValue = ftpClient.getReplyString();
		            	else
		            		ReturnValue = new Double(ftpClient.getReplyCode());
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//ftpCommand(<Session>,<DoCommand>,<CommandArgs>)
	        case 547:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Session = convertToString(VarTable.get(arParams.get(0)));
		            String DoCommand = convertToString(VarTable.get(arParams.get(1)));
		            String CommandArgs = null;
		            if (ParamCount > 2)
		            	CommandArgs = convertToString(VarTable.get(arParams.get(2)));
		            TFtpClient ftpClient = getFtpClient(Session);
		            if (ftpClient == null)
		            {
		            	ReturnValue = "Error: ftpCommand cannot find ftp client: " + Session;
		            	break;
		            }
		            try
		            {
		            	String[] s = ftpClient.doCommandAsStrings(DoCommand, CommandArgs);
		            	StringBuilder strReturn = new StringBuilder();
		            	if (s != null)
		            		for (int i = 0; i < s.length; i++)
		            			strReturn.append(s[i] + "\n");
		            	else
		            		strReturn.append(ftpClient.getReplyString());
		            	ReturnValue = strReturn.toString();
		            }
		            catch (Exception e)
		            {
		            	ReturnValue = "Error: " + e.toString();
		            }
	            }
	            break;
	        }

			//fileMove(<SourceFile>,<DestFile>,<ReplaceIfExists>)
	        case 548:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String SourceFile = convertToString(VarTable.get(arParams.get(0)));
		            String TargetFile = convertToString(VarTable.get(arParams.get(1)));
		            boolean ReplaceIfExists = false;
		            if (ParamCount > 2)
		            	ReplaceIfExists = convertToBoolean(VarTable.get(arParams.get(2)));

		            File fSrc = new File(SourceFile);
		            File fTarget = new File(TargetFile);
		            if (fTarget.isDirectory())
		            {
		            	//Copy file to target directory
		            	String[] strPath = dosutil.splitPath(SourceFile);
		            	TargetFile = dosutil.addTrailingSlash(TargetFile) + strPath[2] + strPath[3];
		            	fTarget = new File(TargetFile);
		            }

		            if (!fSrc.exists())
		            {
		            	ReturnValue = "Error in fileMove.  " + SourceFile + " does not exist";
		            	break;
		            }

		            if (fSrc.isDirectory())
		            {
		            	ReturnValue = "Error in fileMove.  " + SourceFile + " is a directory";
		            	break;
		            }
		            
		            if (ReplaceIfExists == false && fTarget.exists())
		            {
		            	ReturnValue = "Error in fileMove.  " + TargetFile + " already exists";
		            	break;
		            }

		            dosutil.copyFile(SourceFile, TargetFile, 0, false, "", "", "");
		            if (fTarget.exists() && fTarget.length() == fSrc.length())
		            {
		            	//Copy is ok
		            	dosutil.deleteFile(SourceFile);
		            	ReturnValue = "ok";
		            }
		            else
		            {
		            	ReturnValue = "Error in fileMove.  Could not delete " + SourceFile;
		            }
	            }
	            break;
	        }

			
			
			//clearHashArray(<ArrayName>)
	        case 549:
	        {
	        	ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String ArrayName = convertToString(VarTable.get(arParams.get(0)));
		            ArrayList hashArray = getHashArray(ArrayName, false);
		            if (hashArray != null)
		            {
		            	hashArray.clear();
		            	ReturnValue = Boolean.TRUE;
		            }
		            else
		            	ReturnValue = Boolean.FALSE;
	        	}
	            break;
	        }

			//clearHashTable(<TableName>)
	        case 550:
	        {
	        	ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String TableName = convertToString(VarTable.get(arParams.get(0)));
		            Hashtable ht = getHashHashtable(TableName, true);
		            if (ht != null)
		            {
		            	ht.clear();
		            	ReturnValue = Boolean.TRUE;
		            }
		            else
		            	ReturnValue = Boolean.FALSE;
	            }
	            break;
	        }


			//refresh()
	        case 551:
	        {
	        	if (ParamCount == 0)
	            	ReturnValue = Boolean.TRUE;
	        	else
		            ReturnValue = convertToBoolean(VarTable.get(arParams.get(0)));
	            break;
	        }


			//fileConcat(<TargetFile>,<SourceFiles>,<SkipBytes>)
	        case 552:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String TargetFile = convertToString(VarTable.get(arParams.get(0)));
		            String SourceFiles = convertToString(VarTable.get(arParams.get(1)));
		            int SkipBytes = 0;
		            if (ParamCount > 2)
		            	SkipBytes = (int)convertToNumber(VarTable.get(arParams.get(2)));
		            int FileCount = 0;
		            try
		            {
		            	RandomAccessFile fTarget = new RandomAccessFile(TargetFile, "rwd");
		            	fTarget.setLength(0L);
		            	String[] arSourceFiles = charutil.getSubStringArray(SourceFiles, '|', true);
		            	if (arSourceFiles != null)
		            	{
		            		for (int i = 0; i < arSourceFiles.length; i++)
		            		{
		            			File fSrc = new File(arSourceFiles[i]);
		            			if (fSrc.exists() && !fSrc.isDirectory() && fSrc.length() > SkipBytes)
		            			{
		            				RandomAccessFile fSource = new RandomAccessFile(arSourceFiles[i], "r");
		            				fSource.seek(SkipBytes);
		            				byte[] bytes = new byte[(int)fSource.length() - SkipBytes];
		            				fSource.read(bytes);
		            				fSource.close();
		            				fTarget.write(bytes);
		            				FileCount++;
		            			}
		            		}
		            	}
		            	fTarget.close();
		            }
		            catch (Exception e)
		            {
		            	MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), e, 4,
		            			"Error in fileConcat: " + e.toString());
		            }
		            ReturnValue = new Double(FileCount);
	            }
	            break;
	        }


			//Writes the driver structure of a script driver to a file
	        case 553:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String DriverID = convertToString(VarTable.get(arParams.get(0))).toUpperCase();
		            String FileName = convertToString(VarTable.get(arParams.get(1)));
		            TAspectDriver scriptDriver = getScriptDriver(DriverID);
		            if (scriptDriver != null)
		            {
		            	scriptDriver.DriverStruct.write_to_file(FileName);
		            	ReturnValue = "ok";
		            }
	            }
	            break;
	        }


			//getCompanyInfo(<Params>)
	        case 554:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Params = convertToString(VarTable.get(arParams.get(0)));
		            String strCompanyID = charutil.getParamValue(Params, "CompanyID", '&');
		            String strPollPass = charutil.getParamValue(Params, "PollPass", '&');
		            if (NotificationServer == null)
		            	ReturnValue = "";
		            else
		            	ReturnValue = TNotificationServer.Notification_ServerSide.getCompanyInfo(strCompanyID, strPollPass);
	            }
	            break;
	        }


			//Counts the occurrences of a substring, case insensitive
	        case 555:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String Source = convertToString(VarTable.get(arParams.get(0))).toUpperCase();
		            String Search = convertToString(VarTable.get(arParams.get(1))).toUpperCase();
		            int Count = 0;
		            for (int i = Source.indexOf(Search, 0); i >= 0; i = i < Source.length() - 1 ? Source.indexOf(Search, i + 1) : -1)
		            	Count++;
		            ReturnValue = (double)Count;
	            }
	            break;
	        }


			//taskLastExecuted(<ID>,taskName)
	        case 556:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskLastExecuted();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }


			//taskLastResultMessage(<ID>,taskName)
	        case 557:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskLastResultMessage();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }
	      

			//taskNextExecTime(<ID>,taskName)
	        case 558:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? new Date(0) : task.getNextExecTime();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }

			//taskConditionalExpression(<ID>,taskName)
	        case 559:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskConditionalExpression();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }

			//taskStateFunction(<ID>,taskName)
	        case 560:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskState_Function();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }

			//taskDescription(<ID>,taskName)
	        case 561:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = task == null ? "Not enabled" : task.getTaskDescription();
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }
	      
			//taskGetField(<ID>,taskName,Field)
	        case 562:
	        {
            	ReturnValue = null;

	            if (ParamCount > 2)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	String Field = convertToString(VarTable.get(arParams.get(2)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		TScheduledTask task = ((TTaskScheduler)TaskScheduler).getTask(TaskName);
	            		ReturnValue = convertFieldTypeToFormulaType(task.getField(Field));
	            	}
	            	else
	            	{
	            		System.out.println("isTaskEnabled: cannot locate task scheduler with ID " + SchedulerID);
	            	}
	            	
	            }
	            break;
	        }


			//setSocketParams(<ParamString>)
	        case 563:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String Params = convertToString(VarTable.get(arParams.get(0)));
	                TExecScript.setSocketParams(ScriptInstance, Params);
	            }
	            break;
	        }


			//getTaskTooltip(<ID>,taskName)
	        case 564:
	        {
            	ReturnValue = null;

	            if (ParamCount > 1)
	            {
	            	String SchedulerID = convertToString(VarTable.get(arParams.get(0)));
	            	String TaskName = convertToString(VarTable.get(arParams.get(1)));
	            	Object TaskScheduler = hashTaskSchedulers.get(SchedulerID.toUpperCase());
	            	if (TaskScheduler != null)
	            	{
	            		String strToolTip = ((TTaskScheduler)TaskScheduler).getTaskTooltip(TaskName);
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "\n", "<br>");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "\r", "");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "&#33;", "||quot||");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "\"", "||quot||");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip, "&#39;", "||apos||");
	            		strToolTip = charutil.replaceAllSubstrings(strToolTip,  "'", "||apos||");
	            		ReturnValue = "onMouseOver=\"javascript:showTooltip(event,\'" + strToolTip + "\',10,10);\"" +
	            				" onMouseOut=\"javascript:showTooltip(event,\'\',0,0);\"";
	            	}
	            }
	            break;
	        }
	

			//escapeForXML(<String>)
	        case 565:
	        {
            	ReturnValue = null;

	            if (ParamCount > 0)
	            {
	            	StringBuilder SourceString = new StringBuilder(convertToString(VarTable.get(arParams.get(0))));
	            	
	            	StringBuilder TargetString = new StringBuilder();
	            	int i = 0;
	            	while (i < SourceString.length())
	            	{
	            		char c  = SourceString.charAt(i);
	            		switch (c)
	            		{
		            		case '&':
		            			if (i < SourceString.length() - 4)
		            			{
		            				if (SourceString.charAt(i+3) != ';' && SourceString.charAt(i+4) != ';')
		            				{
		            					TargetString.append(SourceString.charAt(i) + " ");
		            				}
		            				else
		            				{
		            					//leave the ampersand of an entity
		                				TargetString.append(SourceString.charAt(i));
		            				}
		            			}
		            			break;
		            			
		            		case ',':
		            		case ';':
		            		case '|':
		            		case '_':
		            		case '~':
		            		case '\\':
		            		case '(':
		            		case ')':
		            		case '[':
		            		case ']':
		            		case '*':
		            		case '/':
		            		case '+':
		            		case '-':
		            		case '=':
		            		case '^':
	            				TargetString.append(SourceString.charAt(i) + " ");
		            			break;

		            		case '<':
	            				TargetString.append("&lt;");
		            			break;
		            			
		            		case '>':
	            				TargetString.append("&gt;");
		            			break;
		            			
		            		default:
		                		TargetString.append(SourceString.charAt(i));
	            		}
	            		i++;
	            	}

	            	ReturnValue = TargetString.toString();
	            }

	            break;
	        }


			//setHomeDirectory(<Directory>)
	        case 566:
	        {
            	ReturnValue = null;

	            if (ParamCount > 0)
	            {
	            	String Directory = convertToString(VarTable.get(arParams.get(0)));
	            	Directory = dosutil.addTrailingSlash(Directory);
	            	Application.HomeDirectory = Directory;
	            	TLocalPrefs prefs = new TLocalPrefs();
	            	prefs.setHomeDirectory(Directory);
	            	prefs.dispose();
	            	
	            	if (MainWin.getLogDriver() != null)
	            		MainWin.getLogDriver().dispose();
	            	MainWin.openLogDriver();

	            	//Reload the task scheduler tasks
				    Enumeration en = hashTaskSchedulers.keys();
				    while (en.hasMoreElements())
				    {
				    	Object key = en.nextElement();
				    	TTaskScheduler taskScheduler = (TTaskScheduler)hashTaskSchedulers.get(key);
				    	taskScheduler.loadTasks();
				    }
				    
				    ReturnValue = "ok";
	            }
	            break;
	        }
	      

			//getHotSpots(<Document>)
	        case 567:
	        {
            	ReturnValue = null;

	            if (ParamCount > 0)
	            {
	            	String Document = convertToString(VarTable.get(arParams.get(0)));
	            	Document = Document.toUpperCase();
	            	
	            	StringBuilder sbHS = new StringBuilder();
	            	int i0 = 0;
	            	int i1 = -1;
	            	i1 = Document.indexOf("<WIDGET NAME=");
	            	int i = i1;
	            	while (i >= 0)
	            	{
	            		int i2 = Document.indexOf("NAME=", i);
	            		int i3 = Document.indexOf(">", i);
		            	int i4 = Document.indexOf("</WIDGET", i);
	            		if (sbHS.length() > 0) 
	            			sbHS.append("\n");
	            		sbHS.append(Integer.toString(i2) + "," + Integer.toString(i3) + "," + Integer.toString(i4));
	            		
	            		i0 = i + 1;
	            		i = Document.indexOf("<WIDGET NAME=", Math.max(i0, i4));
	            	}
				    
				    ReturnValue = sbHS.toString();
	            }
	            break;
	        }


			//LogDataMessage(<DataMessage>)
	        case 568:
	        {
            	ReturnValue = null;

            	if (ParamCount > 0) {
            		String DataMessage = convertToString(VarTable.get(arParams.get(0)));
	            	updateSystemDayOfYear();
            		//Pass to datamsg driver
            		if (drvDataMsg == null || DataMsgDayOfYear != SystemDayOfYear) {
            			MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),null,3,"initializing data message driver");
            			if (drvDataMsg != null)
            				drvDataMsg.dispose();
            			TAppDriversObject appDrvObj = Application.AppDrivers.getAppDriversObject("Aspect_Support_DataMsg");
            			TAppDriversObject appDrvObjTemp = new TAppDriversObject(appDrvObj);
            			appDrvObjTemp.FileName = new StringBuilder((String)getFormulaValue(appDrvObjTemp.FileName.toString()));
            			drvDataMsg = new TBinaryFile(Application, appDrvObjTemp, 1, false);
            			
            			try {
	      	               drvDataMsg.makeEditableFile();	
	      	               DSRecDataMsgHashID = drvDataMsg.DriverStruct.getField("Hash_ID");
	      	               DSRecDataMsgIPAddress = drvDataMsg.DriverStruct.getField("IP_Address");
	      	               DSRecDataMsgOrganization = drvDataMsg.DriverStruct.getField("Organization");
	      	               DSRecDataMsgDataType = drvDataMsg.DriverStruct.getField("DataType");
	      	               DSRecDataMsgData = drvDataMsg.DriverStruct.getField("Data");
            			} catch (Exception e) {
            				MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),null,4,
	      "Error initializing data message driver: " + e.toString());
            			}
            			
            			DataMsgDayOfYear = SystemDayOfYear;
            		}
            		
            		if (drvDataMsg != null && drvDataMsg.isValid()) {
            			String[] DataMsgParams = charutil.getSubStringArray(DataMessage, '&', true);
            			
            			int MsgRecno = drvDataMsg.initializeNewRecord(true);
            			drvDataMsg.putField(DSRecDataMsgHashID, MsgRecno, charutil.getParamValue(DataMsgParams, "HashID"));
            			drvDataMsg.putField(DSRecDataMsgIPAddress, MsgRecno, charutil.getParamValue(DataMsgParams, "RemoteIP"));
            			drvDataMsg.putField(DSRecDataMsgOrganization, MsgRecno, charutil.getParamValue(DataMsgParams, "Organization"));
            			drvDataMsg.putField(DSRecDataMsgDataType, MsgRecno, new Integer(charutil.ival(charutil.getParamValue(DataMsgParams, "DataType"))));
            			drvDataMsg.putField(DSRecDataMsgData, MsgRecno, charutil.getParamValue(DataMsgParams, "Data"));
            			drvDataMsg.clearWriteBuffer();
            		}
            		else
            			MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),null,4,
	      "Cannot record data message.  Driver is null or invalid");
            			
        			ReturnValue = "ok";
            	}
	            break;
	        }
	      
			//initChangeLog()
	        case 569:{
            	updateSystemDayOfYear();
    	        ReturnValue = "ok";
	            break;
	        }


			//isComputerConnected(<HashIDs>)
	        case 570:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
		            String HashIDs = convertToString(VarTable.get(arParams.get(0)));
		            String[] arHashIDs = charutil.getSubStringArray(HashIDs, '|', true);
		            if (arHashIDs != null && arHashIDs.length != 0)
		            {
		            	StringBuilder sbResult = new StringBuilder();
		            	for (int i = 0; i < arHashIDs.length; i++)
		            		sbResult.append("|false");
		            	sbResult.deleteCharAt(0);
		            	if (MainWin.isRunningOnServer())
		            	{
		            		if (TNotificationServer.hashDirectSocket != null)
		            		{
		            			sbResult.setLength(0);
		            			for (int i = 0; i < arHashIDs.length; i++)
		            			{
		            				if (TNotificationServer.hashDirectSocket.containsKey(arHashIDs[i]))
		            					sbResult.append("|true");
		            				else
		            					sbResult.append("|false");
		            			}
		            			sbResult.deleteCharAt(0);
		            		}
		            	}
		            	else
		            	{
		            		//Ask the server
		            		String Server = "https://" + Application.getTokenValue("AspectServerIP1");
		            		String Url = Server + "/?Network=Aspect_Support&ID=isComputerConnected&HashID=" + HashIDs;
		            		sbResult.setLength(0);
		            		sbResult.append(getFormulaValue("fileGetContent(\"" + Url + "\")"));
		            	}
		            	ReturnValue = sbResult.toString();
		            }
		            else
		            	ReturnValue = false;
	            }
	            break;
	        }


			//Exports the driver structure of a script driver
	        case 571:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String DriverID = convertToString(VarTable.get(arParams.get(0)));
		            String FileName = convertToString(VarTable.get(arParams.get(1)));
		            TAspectDriver scriptDriver = getScriptDriver(DriverID);
		            if (scriptDriver != null)
		            {
		            	scriptDriver.exportDriverStruct(FileName);
		            	ReturnValue = "ok";
		            }
	            }
	            break;
	        }


			//Rewrites a file through a temporary copy
	        case 572:
	        {
	            if (ParamCount > 1)
	            {
		            String FileName = convertToString(VarTable.get(arParams.get(0)));
		            int CopyMode = (int)convertToNumber(VarTable.get(arParams.get(1)));
		            String TempFile = Application.getTemporaryFiles() + TPasswordService.generateSalt(8) + ".$$$";
		            if (dosutil.copyFile(FileName, TempFile, CopyMode) == 1)
		            {
		            	dosutil.copyFile(TempFile, FileName, false);
		            	dosutil.deleteFile(TempFile);
		            }
		            else
		            	ReturnValue = "error";
	            }
	            //falls through
	        }

			//Returns true unless the name starts with "__"
	        case 573:
	        {
	            if (ParamCount > 0)
	            {
		            String Name = convertToString(VarTable.get(arParams.get(0)));
		            ReturnValue = new Boolean(!Name.startsWith("__"));
	            }
	            break;
	        }


			//Seconds since program start
	        case 574:
	        {
	        	long Now = new Date().getTime();
	        	ReturnValue = new Double((Now - TMainWin.ProgramStartTime.getTime()) / 1000L);
	            break;
	        }


			//CPU time of this process in seconds
	        case 575:
	        {
	        	String[] arLines = charutil.getSubStringArray(charutil.replaceAllSubstrings(dosutil.listProcesses(), "\r", ""), '\n', false);
	        	int Seconds = 0;
	        	if (arLines != null && arLines.length > 0)
	        	{
	        		String Header = arLines[0].trim();
	        		if (Header.length() == 0 && arLines.length > 1)
	        			Header = arLines[1].trim();
	        		int CpuTimeCol = charutil.get_substring_index("CPU Time", Header, ',');
	        		int PidCol = charutil.get_substring_index("PID", Header, ',');
	        		int winPID = dosutil.getWinPID();
	        		if (CpuTimeCol >= 0 && PidCol >= 0)
	        		{
	        			for (int i = 0; Seconds == 0 && i < arLines.length; i++)
	        			{
	        				String[] arCols = charutil.getSubStringArray(arLines[i], ',', true);
	        				if (arCols != null && arCols.length > CpuTimeCol && arCols.length > PidCol
	        						&& charutil.ival(arCols[PidCol]) == winPID)
	        				{
	        					String[] arTime = charutil.getSubStringArray(arCols[CpuTimeCol], ':', true);
	        					if (arTime != null && arTime.length > 2)
	        						Seconds = charutil.ival(arTime[0]) * 3600 + charutil.ival(arTime[1]) * 60 + charutil.ival(arTime[2]);
	        				}
	        			}
	        		}
	        	}
	        	ReturnValue = new Double(Seconds);
	            break;
	        }


			//Terminates NTVDM processes unless Aspect6 is running (or Force is set)
	        case 576:
	        {
	        	boolean Force = ParamCount > 0 ? convertToBoolean(VarTable.get(arParams.get(0))) : false;
	        	String[] arLines = charutil.getSubStringArray(charutil.replaceAllSubstrings(dosutil.listProcesses(), "\r", ""), '\n', false);
	        	if (arLines != null && arLines.length > 0)
	        	{
	        		String Header = arLines[0].trim();
	        		if (Header.length() == 0 && arLines.length > 1)
	        			Header = arLines[1].trim();
	        		int ImageCol = charutil.get_substring_index("Image Name", Header, ',');
	        		int TitleCol = charutil.get_substring_index("Window Title", Header, ',');
	        		int PidCol = charutil.get_substring_index("PID", Header, ',');
	        		if (ImageCol >= 0 && TitleCol >= 0 && PidCol >= 0)
	        		{
	        			boolean Aspect6Running = false;
	        			for (int i = 0; !Aspect6Running && i < arLines.length; i++)
	        			{
	        				String[] arCols = charutil.getSubStringArray(arLines[i], ',', true);
	        				if (arCols != null && arCols.length > ImageCol
	        						&& arCols[ImageCol].toUpperCase().startsWith("NTVDM")
	        						&& arCols.length > TitleCol
	        						&& arCols[TitleCol].toUpperCase().indexOf("ASPECT") >= 0)
	        					Aspect6Running = true;
	        			}
	        			if (Aspect6Running && !Force)
	        			{
	        				ReturnValue = "Aspect6 is running";
	        				break;
	        			}
	        			StringBuilder sbResult = new StringBuilder();
	        			int Terminated = 0;
	        			for (int i = 0; i < arLines.length; i++)
	        			{
	        				String[] arCols = charutil.getSubStringArray(arLines[i], ',', true);
	        				if (arCols != null && arCols.length > ImageCol
	        						&& arCols.length > TitleCol
	        						&& arCols.length > PidCol
	        						&& arCols[ImageCol].toUpperCase().startsWith("NTVDM")
	        						&& arCols[TitleCol].toUpperCase().indexOf("RCS") < 0)
	        				{
	        					int pid = charutil.ival(arCols[PidCol]);
	        					if (pid > 0)
	        					{
	        						String TaskKill = charutil.replaceChar(dosutil.addTrailingSlash(System.getenv("windir")), '/', '\\') + "system32\\taskkill.exe";
	        						String Args = "/T /F /PID " + pid;
	        						String Command = TaskKill + " " + Args + "," + dosutil.addTrailingSlash(System.getenv("windir")) + ",30";
	        						String Msg = "Terminate process: " + arCols[ImageCol] + ":" + pid + " Result: " + exec.launchApplication(Command);
	        						MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null, 3, Msg);
	        						sbResult.append("\n" + Msg);
	        						Terminated++;
	        					}
	        				}
	        			}
	        			sbResult.append("\nTerminated " + Integer.toString(Terminated) + " processes");
	        			if (sbResult.length() > 0)
	        				sbResult.deleteCharAt(0);
	        			ReturnValue = sbResult.toString();
	        		}
	        	}
	        	else
	        		ReturnValue = "Could not list processes.";
	            break;
	        }


			//Time of memory peak
	        case 577:
	        {
	        	ReturnValue = DtMemPeak;
	            break;
	        }

			//Memory peak in thousands of bytes
	        case 578:
	        {
	        	ReturnValue = new Double((int)(MemPeak / 1000L));
	            break;
	        }

			//clearActivityLog()
	        case 579:{
	        	boolean result = MainWin.clearActivityLog();
            	ReturnValue = new Boolean(result);
	            break;
	        }


	      
			//enumProperties()
	        case 580:{
            	ReturnValue = null;

            	Enumeration en = System.getProperties().propertyNames();
            	StringBuilder strProps = new StringBuilder();
            	while (en.hasMoreElements())
            		strProps.append("," + (String)en.nextElement());
            	
            	if (strProps.length() > 0)
            	{
            		strProps.deleteCharAt(0);
            	}
            	ReturnValue = strProps.toString();
	            break;
	        }
	      

			//getProperty(<PropName>)
	        case 581:{
            	ReturnValue = null;

	            if (ParamCount > 0) {
	            	String PropName = convertToString(VarTable.get(arParams.get(0)));
	            	String PropValue = System.getProperty(PropName);
	            	ReturnValue = PropValue;
	            }
	            break;
	        }
	      
			//NotificationServerConnected()
	        case 582:{
            	ReturnValue = null;

	            if (NotificationClient == null)
		        	ReturnValue = Boolean.FALSE;
	      	    else
			        ReturnValue = new Boolean(NotificationClient.isConnected());

	            break;
	        }
	      

			//aesDecrypt(<String>,<Key>)
	        case 583:{
            	ReturnValue = null;

	            if (ParamCount > 0) {
	            	String encBytes = convertToString(VarTable.get(arParams.get(0)));
	            	String Key = "";

	            	if (ParamCount > 1)
	            		Key = convertToString(VarTable.get(arParams.get(1)));

	            	try
	            	{
	            		ReturnValue = charutil.decrypt(encBytes, Key);
	            	}
	            	catch (Exception e)
	            	{
	    				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), e, 4,
	    						"Error in decrypt()");
	            	}
	            }
	            break;
	        }
	      

			//aesEncrypt(<String>,<Key>)
	        case 584:{
            	ReturnValue = null;

	            if (ParamCount > 0) {
	            	String cleartxt = convertToString(VarTable.get(arParams.get(0)));
	            	String Key = "";

	            	if (ParamCount > 1)
	            		Key = convertToString(VarTable.get(arParams.get(1)));

	            	try
	            	{
	            		ReturnValue = charutil.encrypt(cleartxt, Key);
	            	}
	            	catch (Exception e)
	            	{
	    				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), e, 4,
	    						"Error in encrypt()");
	            	}
	            }
	            break;
	        }
	      

			//sqlGetFields(<DriverType>,<Credentials>,<TableName>) or sqlGetFields(<Server>,<DriverType>,<Param>,<Param>,<TableName>)
	        case 585:{
            	ReturnValue = null;

	            String TableName = "";
	            TSqlDatabase sqlDatabase = null;
	            if (ParamCount == 3)
	            {
	            	int driverType = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String Credentials = convertToString(VarTable.get(arParams.get(1)));
	            	TableName = convertToString(VarTable.get(arParams.get(2)));
	            	
	            	sqlDatabase = new TSqlDatabase(driverType, "Cred=" + Credentials);
	            }
	            else if (ParamCount == 5)
	            {
	            	String serverName = convertToString(VarTable.get(arParams.get(0)));
	            	int driverType = (int)convertToNumber(VarTable.get(arParams.get(1)));
	            	String databaseName = convertToString(VarTable.get(arParams.get(2)));
	            	String credentials = convertToString(VarTable.get(arParams.get(3)));
	            	TableName = convertToString(VarTable.get(arParams.get(4)));
	            	
	            	sqlDatabase = new TSqlDatabase(serverName, driverType, databaseName, credentials);
	            }
	            
	            if (sqlDatabase != null)
	            {
	            	if (sqlDatabase.isValid())
	            	{
		            	TSqlField[] sqlFields = sqlDatabase.getFields(TableName);
		            	StringBuilder sbLine = new StringBuilder();
		            	for (int i = 0; i < sqlFields.length; i++)
		            	{
		            		sbLine.append(sqlFields[i].toString() + "\n");
		            	}
		            	ReturnValue = sbLine.toString();
	            	}
	            }            

	            break;
	        }


			//Runs script lines once for each parameter set
	        case 586:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String ParamSets = convertToString(VarTable.get(arParams.get(0)));
		            String ScriptLines = convertToString(VarTable.get(arParams.get(1)));
		            String ParamSetDelimiter = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : ",";
		            String ScriptDelimiter = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))) : ",";
		            String[] arParamSets = charutil.getSubStringArray(ParamSets, ParamSetDelimiter.charAt(0), true);
		            if (arParamSets != null && arParamSets.length > 0)
		            {
		            	String[] arScript = charutil.getSubStringArray(ScriptLines, '|', true);
		            	if (arScript != null && arScript.length > 0)
		            	{
		            		for (int i = 0; i < arScript.length; i++)
		            			arScript[i] = charutil.replaceChar(arScript[i], '\'', '"');
		            		Hashtable htDriverValues = ExecScriptDriver == null ? null : ExecScriptDriver.getScriptDriverValues();
		            		for (int i = 0; i < arParamSets.length; i++)
		            		{
		            			String ScriptID = TMainWin.Application.AppScripts.addScript(arScript, ScriptDelimiter);
		            			TExecScript script = new TExecScript(ScriptID, null, this);
		            			script.setParameters(arParamSets[i]);
		            			script.setScriptDriverValues(htDriverValues);
		            			script.start();
		            			while (script.isAlive() && !script.isFinished())
		            			{
		            				Thread.yield();
		            				if (Math.random() < .1)
		            				{
		            					try
		            					{
		            						Thread.sleep(1L);
		            					}
		            					catch (Exception e)
		            					{
		            					}
		            				}
		            			}
		            			htDriverValues = script.getScriptDriverValues();
		            			Enumeration en = htDriverValues.keys();
		            			while (en.hasMoreElements())
		            				htDriverValues.get((String)en.nextElement());
		            			ReturnValue = script.getScriptResult();
		            			TMainWin.Application.AppScripts.removeScript(ScriptID);
		            		}
		            	}
		            }
	            }
	            break;
	        }


			//Defines a script variable with a default value if it does not exist
	        case 587:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
		            String VarName = convertToString(VarTable.get(arParams.get(0)));
		            if (getVariableValue(VarTable, new StringBuilder(VarName), false, 0, 0, Formula) == null)
		            {
		            	String DefaultValue = convertToString(VarTable.get(arParams.get(1)));
		            	String VarType = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : "text";
		            	int FieldType = 3;
		            	if (VarType.equalsIgnoreCase("bool"))
		            		FieldType = 1;
		            	else if (VarType.equalsIgnoreCase("number"))
		            		FieldType = 9;
		            	else if (VarType.equalsIgnoreCase("time"))
		            		FieldType = 21;
		            	Object FieldValue = objectutil.convertStringToFieldType(FieldType, DefaultValue, 0);
		            	ExecScriptDriver.putField(VarName, 0, FieldValue);
		            }
		            ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }


			//getCurrentBusinessDay(<RolloverTime>)
	        case 588:
	        {
	        	String RolloverTime;
	        	if (ParamCount > 0)
	        		RolloverTime = convertToString(VarTable.get(arParams.get(0)));
	        	else
	        	{
	        		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	        		if (RolloverTime.trim().length() == 0)
	        			RolloverTime = "00:00";
	        	}
	        	ReturnValue = dateutil.getCurrentBusinessDay(RolloverTime);
	            break;
	        }


			//getLastBusinessDay(<RolloverTime>)
	        case 589:
	        {
	        	String RolloverTime;
	        	if (ParamCount > 0)
	        		RolloverTime = convertToString(VarTable.get(arParams.get(0)));
	        	else
	        	{
	        		try
	        		{
	        			RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	        			if (RolloverTime.trim().length() == 0)
	        				RolloverTime = "00:00";
	        		}
	        		catch (Exception e)
	        		{
	        			RolloverTime = "00:00";
	        		}
	        	}
	        	ReturnValue = dateutil.getLastBusinessDay(RolloverTime);
	            break;
	        }


			//getCurrentWeekStart(<WeekStartDay>,<RolloverTime>)
	        case 590:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getCurrentWeekStart(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//getLastWeekStart(<WeekStartDay>,<RolloverTime>)
	        case 591:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getLastWeekStart(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//getCurrentWeekEnd(<WeekStartDay>,<RolloverTime>)
	        case 592:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getCurrentWeekEnd(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//getLastWeekEnd(<WeekStartDay>,<RolloverTime>)
	        case 593:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	int WeekStartDay = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String RolloverTime;
	            	if (ParamCount > 1)
	            		RolloverTime = convertToString(VarTable.get(arParams.get(1)));
	            	else
	            	{
	            		RolloverTime = TMainWin.Application.getTokenValue("Aspect_BackOffice_Rollover_Time").substring(11, 16);
	            		if (RolloverTime.trim().length() == 0)
	            			RolloverTime = "00:00";
	            	}
	            	ReturnValue = dateutil.getLastWeekEnd(RolloverTime, WeekStartDay);
	            }
	            break;
	        }


			//Flushes the log driver
	        case 594:
	        {
	        	MainWin.getLogDriver().flushBuffer();
	        	ReturnValue = "ok";
	            break;
	        }


			//Returns the connect message of a sql database
	        case 595:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	int driverType = (int)convertToNumber(VarTable.get(arParams.get(0)));
	            	String ConnectParams = convertToString(VarTable.get(arParams.get(1)));
	            	TSqlDatabase sqlDatabase = new TSqlDatabase(driverType, ConnectParams);
	            	ReturnValue = sqlDatabase.getConnectMsg();
	            	sqlDatabase.dispose();
	            }
	            break;
	        }


			//dumpState(<Params>)
	        case 596:
	        {
	        	String Params = convertToString(VarTable.get(arParams.get(0)));
	        	ReturnValue = MainWin.dumpState("TFormulaEvaluator", Params);
	            break;
	        }


			//Writes to the notification trace
	        case 597:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0 && NotificationTrace != null)
	            {
	            	String Text = convertToString(VarTable.get(arParams.get(0)));
	            	NotificationTrace.writeToFile(Text);
	            	ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }

			
			//getCustomerField(<CompanyID>,<FieldName>)
	        case 598:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
            		String strReturn;
	            	String hashID = convertToString(VarTable.get(arParams.get(0)));
	            	String FieldName = convertToString(VarTable.get(arParams.get(1)));
	            	if (NotificationServer == null)
	            		strReturn = "NotificationServer not started";
	            	else
	            		strReturn = NotificationServer.getCustomerField(hashID,FieldName);
	            	if (strReturn == null)
	            		strReturn = "Error.  Record not found";
	            	ReturnValue = strReturn;
	            }
	            break;
	        }		      

			//ftpSetMode(<ID>,<Mode>)
	        case 599:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
	            	String Session = convertToString(VarTable.get(arParams.get(0)));
	            	String Mode = convertToString(VarTable.get(arParams.get(1)));
        			TFtpClient ftpClient = getFtpClient(Session);
        			if (ftpClient == null)
        			{
		            	ReturnValue = "Error: ftpSetMode cannot find ftp client: " + Session;
	            		break;
	            	}
	            	
	            	try
	            	{
	            		if (Mode.equalsIgnoreCase("ascii"))
	            			ReturnValue = new Boolean(ftpClient.ascii());
	            		else if (Mode.equalsIgnoreCase("binary"))
	            			ReturnValue = new Boolean(ftpClient.binary());
	    	            else
	    	            {
		            		ReturnValue = "Error.  Invalid mode: " + Mode;
		    				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null, 4,
		    						(String)ReturnValue);
	    	            }
	            	}
	            	catch (Exception e)
	            	{
	            		ReturnValue = "Error: " + e.toString();
	            	}
	            }
	            break;
	        }		      
			
	        	
			//arrayToHTML(<Array>,<ElemDelimiter>,<RowDelimiter>,<ColHeader>,<Class>,<ColFormat>,<RowFormat>)
	        case 600:{
            	ReturnValue = null;

	            if (ParamCount > 2) 
	            {
	            	String strArray = convertToString(VarTable.get(arParams.get(0)));
	            	String ElemDelim = "";
	            	String RowDelim = "";
	            	char cElemDelim = '|';
	            	char cRowDelim = '=';
	            	
	            	if (ParamCount > 1)
	            	{
		            	ElemDelim = convertToString(VarTable.get(arParams.get(1)));
	            		if (ElemDelim.length() > 0)
	            			cElemDelim = ElemDelim.charAt(0);
	            	}
	            	if (ParamCount > 2)
	            	{
	            		RowDelim = convertToString(VarTable.get(arParams.get(2)));
	            		if (RowDelim.length() > 0)
	            			cRowDelim = RowDelim.charAt(0);
	            	}
	            	
	            	StringBuilder sbHTML = new StringBuilder();
	            	sbHTML.append("<table");

		            if (ParamCount > 4)
		            	sbHTML.append(" class=\"" + convertToString(VarTable.get(arParams.get(4))) + "\"");

		            sbHTML.append(">");
	            	
	            	String ColFormat = "";
	            	String RowFormat = "";
	            	
	            	if (ParamCount > 5)
	            		ColFormat = convertToString(VarTable.get(arParams.get(5)));
	            	if (ParamCount > 6)
	            		RowFormat = convertToString(VarTable.get(arParams.get(6)));
	            	
            		String[] RowJust = charutil.getSubStringArray(ColFormat, cRowDelim, false);
            		if (RowJust == null) RowJust = new String[0];
	            	
	            	String[] ColJust = charutil.getSubStringArray(RowFormat, cRowDelim, false);
	            	if (ColJust == null) ColJust = new String[0];
	            	
	            	if (ParamCount > 3)
	            	{
	            		String ColHdr = convertToString(VarTable.get(arParams.get(3)));
	            		String[] strHdr = charutil.getSubStringArray(ColHdr, cRowDelim, true);
	            		if (strHdr != null)
	            		{
	            			sbHTML.append("<tr>");
	            			for (int i = 0; i < strHdr.length; i++)
	            			{
	            				sbHTML.append("<th ");
	            				if (RowJust.length > i)
	            					sbHTML.append(" align=" + RowJust[i]);
	            				else
	            					sbHTML.append(" align='left' ");
	            				sbHTML.append(" valign='bottom'>" + strHdr[i] + "</th>");	            				
	            			}
	            			sbHTML.append("</tr>");
	            		}
	            	}	            
	            		            	
	            	String[] arr = charutil.getSubStringArray(strArray, cElemDelim, true);
	            	if (arr != null)
	            	{
		            	for (int i = 0; i < arr.length; i++)
		            	{
		            		String[] rowArr = charutil.getSubStringArray(arr[i], cRowDelim, true);
		            		if (rowArr != null)
		            		{
		            			sbHTML.append("<tr>");
		            			for (int j = 0; j < rowArr.length; j++)
		            			{
		            				sbHTML.append("<td");
		            				
		            				if (ColJust.length > j)
		            					sbHTML.append(" align=" + ColJust[j]);
		            				sbHTML.append(">" + rowArr[j] + "</td>");
		            			}
		            			sbHTML.append("</tr>");
		            		}
	            		}	            			
	            	}
	            		
            		sbHTML.append("</table>");

	            	ReturnValue = sbHTML.toString();
            		
	            }
	            break;
	        }		      

			//prefixString(<String>,<Prefix>,<Suffix>)
	        case 601:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
	            	String strArray = convertToString(VarTable.get(arParams.get(0)));
	            	String Prefix = "";
	            	String Suffix = "";
	            	
	            	if (ParamCount > 1)
	            		Prefix = convertToString(VarTable.get(arParams.get(1)));
	            	if (ParamCount > 2)
	            		Suffix = convertToString(VarTable.get(arParams.get(2)));
	        		char cElemDelim = ',';
	            	
	            	StringBuilder sbPrefix = new StringBuilder();
		            String[] arr = charutil.getSubStringArray(strArray, cElemDelim, false);
		            if (arr != null)
		            {
	            		for (int i = 0; i < arr.length; i++)
	            		{
            				sbPrefix.append("," + Prefix + arr[i] + Suffix);
	            		}
	            		if (sbPrefix.length() > 0)
	            			sbPrefix.deleteCharAt(0);
		            }
		            ReturnValue = sbPrefix.toString();
	            }
	            break;
	        }		      
				            	
	            	
			//decodeAllNotifications()
	        case 602:{
                ReturnValue = TNotification.toHtmlTable();

                break;
	        }		      
						            	
	            	
			//initializeContainers()
	        case 603:{
    	        System.out.println("TFormulaEvaluator:initializeContainers()");
    	        TCacheWidget.resetContainer();

    	        ReturnValue = "Ok";

                break;
	        }		      
						            	
	            	
			//getWidget(<DocumentID>,<WidgetName>,<ContainerItemID>,<Params>,<Source>)
	        case 604:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
            		StringBuilder sbOutput = new StringBuilder();				            		
	            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
					String DocID = convertToString(VarTable.get(arParams.get(0)));
					sbFormula.append("DocumentID=" + DocID);

					String Widget = convertToString(VarTable.get(arParams.get(1)));
					sbFormula.append("&Widget=" + Widget);
					
					if (ParamCount > 2)
					{
						String ID = convertToString(VarTable.get(arParams.get(2))).trim();
						if (ID.length() > 0)
							sbFormula.append("&ContainerItemID=" + ID);
					}
					
					if (ParamCount > 3)
					{
						String strParams = convertToString(VarTable.get(arParams.get(3))).trim();
						sbFormula.append("&" + strParams);
					}

					if (ParamCount > 4)
					{
						String Source = convertToString(VarTable.get(arParams.get(4))).trim();
						sbFormula.append("&Source=" + Source);
					}
					
					sbFormula.append("\")");

					//Compile/exec the result and append it to out buffer
					evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);

					ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
	            }
	            break;
	        }		      
						            	
	            	
			//getDictionary()
	        case 605:{
            	ReturnValue = TDriverStruct.writeProfileSummary();

	            break;
	        }		      
						            	
	            	
			//getDictionaryRecord(<FileName>)
	        case 606:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
	            	String fileName = convertToString(VarTable.get(arParams.get(0)));
	            	ReturnValue = TDriverStruct.writeProfileDetail(fileName);
	            }
	            break;
	        }		      
	            	
	            	
			//getSensorValue(<Name>,<Params>,<Source>)
	        case 607:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String strReturn;
            		String SensorName = convertToString(VarTable.get(arParams.get(0)));
            		String Params = "";
            		if (ParamCount > 1)
            			Params = convertToString(VarTable.get(arParams.get(1)));
					if (Params.length() > 0)
						Params = charutil.replaceAllSubstrings(Params, "\r\n", "");
            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 2)
            			sSource = convertToString(VarTable.get(arParams.get(2))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TSensor sensor = TSensorList.getSensor(SensorName);
            			if (sensor != null)
            			{
            				waitForThreadCount();
            				strReturn = sensor.getValue(Params);
            			}
            			else
            			{
            				strReturn = "Error: Invalid sensor in getSensorValue: " + SensorName;
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4,
            						strReturn);
            			}
            			ReturnValue = strReturn;
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "getAgentSensorValue");
						sbFormula.append("&SensorName=" + SensorName);
						sbFormula.append("&SensorParams=" + charutil.replaceAllSubstrings(Params, "&", "^"));
						sbFormula.append("&Source=" + sSource);
						
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);

						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
		            
	            }
	            break;
	        }		      
						            	
	            	
			//getSensorDescription(<Name>,<Section>,<Html>,<Source>)
	        case 608:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String strReturn;
            		String SensorName = convertToString(VarTable.get(arParams.get(0)));
            		String sSection = "";
            		if (ParamCount > 1)
            			sSection = convertToString(VarTable.get(arParams.get(1)));
            		boolean bHtml = false;
            		if (ParamCount > 2)
            			bHtml = convertToBoolean(VarTable.get(arParams.get(2)));

            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 3)
            			sSource = convertToString(VarTable.get(arParams.get(3))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TSensor sensor = TSensorList.getSensor(SensorName);
            			if (sensor != null)
            			{
            				if (sSection.equalsIgnoreCase("Description"))
            				{
                				strReturn = sensor.getDescription().trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Params"))
            				{
                				strReturn = sensor.getParams(bHtml);
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Returns"))
            				{
                				strReturn = sensor.getReturns();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("All"))
            				{
            					//No html option
                				strReturn = "<b>Description</b><br><br>" + sensor.getDescription().trim();
                				strReturn = strReturn + "<br><br><b>Params</b><br><br>" + sensor.getParams(bHtml).trim();
                				strReturn = strReturn + "<br><br><b>Returns</b><br><br>" + sensor.getReturns().trim();
		            			ReturnValue = charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            			}
            			else
            			{
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3,
            						"Invalid sensor in getSensorDescription: " + SensorName);
            			}
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "getAgentSensorDescription");
						sbFormula.append("&Name=" + SensorName);
						sbFormula.append("&Section=" + sSection);
						sbFormula.append("&html=" + Boolean.toString(bHtml));
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();				            		
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);
						
						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
	            }

	            break;
	        }		      

			//execAgentAction(<Name>,<Params>,<Source>)
	        case 609:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String ActionName = convertToString(VarTable.get(arParams.get(0)));
            		String Params = "";
            		if (ParamCount > 1)
            			Params = convertToString(VarTable.get(arParams.get(1)));
					if (Params.length() > 0)
						Params = charutil.replaceAllSubstrings(Params, "\r\n", "");
            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 2)
            			sSource = convertToString(VarTable.get(arParams.get(2))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TAction a = TActionList.getAction(ActionName);
            			
            			if (a != null)
            			{
            				ReturnValue = a.execAction(Params).trim();
            			}
            			else
            			{
            				ReturnValue = "Error: Invalid action in execAgentAction: " + ActionName;
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4,
            						(String)ReturnValue);
            				Throwable e = new Throwable();
            				e.printStackTrace();
            			}
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "execAgentAction");
						sbFormula.append("&ActionName=" + ActionName);
						sbFormula.append("&ActionParams=" + charutil.replaceAllSubstrings(Params, "&", "^"));
						sbFormula.append("&Source=" + sSource);
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();				            		
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);

						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
		            
	            }

	            break;
	        }		      
						            	
	            	
			//getAgentActionDescription(<Name>,<Section>,<Html>,<Source>)
	        case 610:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String ActionName = convertToString(VarTable.get(arParams.get(0)));
            		String sSection = "";
            		if (ParamCount > 1)
            			sSection = convertToString(VarTable.get(arParams.get(1)));
            		boolean bHtml = false;
            		if (ParamCount > 2)
            			bHtml = convertToBoolean(VarTable.get(arParams.get(2)));

            		String strHashID = Application.getTokenValue("AspectHashID");
            		String sSource = strHashID;
            		if (ParamCount > 3)
            			sSource = convertToString(VarTable.get(arParams.get(3))).trim();
            		
            		if (sSource.equalsIgnoreCase(strHashID))
            		{
            			TAction a = TActionList.getAction(ActionName);
            			String strReturn;
            			if (a != null)
            			{
            				if (sSection.equalsIgnoreCase("Description"))
            				{
                				strReturn = a.getDescription().trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Params"))
            				{
                				strReturn = a.getParams(bHtml).trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("Returns"))
            				{
                				strReturn = a.getReturns().trim();
                				ReturnValue = bHtml ? strReturn : charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            				else if (sSection.equalsIgnoreCase("All"))
            				{
                				strReturn = "<b>Description</b><br><br>" + a.getDescription().trim();
                				strReturn = strReturn + "<br><br><b>Params</b><br><br>" + a.getParams(bHtml).trim();
                				strReturn = strReturn + "<br><br><b>Returns</b><br><br>" + a.getReturns().trim();
	            				ReturnValue = charutil.replaceAllSubstrings(strReturn, "\r\n", "<br>");
            				}
            			}
            			else
            			{
            				strReturn = "Invalid action in getAgentActionDescription: " + ActionName;
            				MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3, strReturn);
            			}
            		}
            		else
            		{
            			//Query the source agent through the notification queries widget
		            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
						String DocID = "K4Ui6j3Y1rwlvukPkOqn25Em";
						sbFormula.append("DocumentID=" + DocID);

						String Widget = "Notification Queries";
						sbFormula.append("&Widget=" + Widget);
						sbFormula.append("&query=" + "getAgentActionDescription");
						sbFormula.append("&Name=" + ActionName);
						sbFormula.append("&Section=" + sSection);
						sbFormula.append("&html=" + Boolean.toString(bHtml));
						sbFormula.append("\")");

						StringBuilder sbOutput = new StringBuilder();				            		
						evaluateFunction(VarTable, sbOutput, sbFormula, index, substringIndex, null, DriverStructRecord);
						
						ReturnValue = convertToString(VarTable.get(sbOutput.toString())).trim();
            		}
	            }

	            break;
	        }		      
						            	
	            	
			//fileSetReadOnly(<Filename>,<Set>)
	        case 611:{
            	ReturnValue = null;

	            if (ParamCount > 1) 
	            {
            		String fullFile = convertToString(VarTable.get(arParams.get(0)));
            		boolean bReadOnly = convertToBoolean(VarTable.get(arParams.get(1)));

            		File f = new File(fullFile);
            		if (f.exists() && !f.isDirectory())
            		{
            			if (bReadOnly)
            			{
            				f.setReadOnly();
            				ReturnValue = Boolean.TRUE;
            			}
            			else if (!f.canWrite())
            			{
            				//Need to copy then delete and rename
            				String sDrive = dosutil.getFileDrive(fullFile);
            				String sPath = dosutil.getFileDir(fullFile);
            				String tempName = sDrive + sPath + TPasswordService.generateSalt(4) + ".$$$";
            				String result = dosutil.copyFile(fullFile, tempName, 0, false, "", "", "");
            				if (result.equalsIgnoreCase("ok"))
            				{
            					if (dosutil.deleteFile(fullFile))
            					{
            				        File fTemp = new File(tempName);
            						fTemp.renameTo(f);
            						ReturnValue = Boolean.TRUE;
            					}
            					else
            					{
            						String errMsg = "Error in fileSetReadOnly: Unable to delete " + fullFile;
            						MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3, errMsg);
            						ReturnValue = Boolean.FALSE;

            					}
            				}
            				else
            				{
        						String errMsg = "Error in fileSetReadOnly: " + result;
        						MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 3, errMsg);
        						ReturnValue = Boolean.FALSE;
            				}
            			}
            			else
            			{
            				//file is already writeable
            				ReturnValue = Boolean.TRUE;
            			}
            		}
            		else
            			ReturnValue = Boolean.FALSE;
		            
	            }

	            break;
	        }		      
						            	
	            	
			//Records the status of an agent
	        case 612:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String strClient = convertToString(VarTable.get(arParams.get(0)));

            		getAgentStatus().recordAgentStatus(strClient);
	            	
        			ReturnValue = "ok";
	            }

	            break;
	        }		      
						            	
	            	
			//Reports the status of an agent
	        case 613:{
            	ReturnValue = null;

	            if (ParamCount > 5) 
	            {
            		String Port = convertToString(VarTable.get(arParams.get(0)));
            		String CanonicalName = convertToString(VarTable.get(arParams.get(1)));
                	int Status = (int)convertToNumber(VarTable.get(arParams.get(2)));
            		String KioskName = convertToString(VarTable.get(arParams.get(3)));
            		String OwnerID = convertToString(VarTable.get(arParams.get(4)));
            		String AgentVersion = convertToString(VarTable.get(arParams.get(5)));
            		boolean HasChanges = false;
            		if (ParamCount > 6)
            			HasChanges = convertToBoolean(VarTable.get(arParams.get(6)));
                	int MinsUntilNextPoll = 0;
                	if (ParamCount > 7)
                		MinsUntilNextPoll = (int)convertToNumber(VarTable.get(arParams.get(7)));
            		String RequestParams = "";
            		if (ParamCount > 8)
            			RequestParams = convertToString(VarTable.get(arParams.get(8)));

            		//Keep only the script parameters, joined with '~'
            		String AgentScripts = "";
            		if (RequestParams.length() > 0)
            		{
            			String[] arRequestParams = charutil.getSubStringArray(RequestParams, '&', true);
            			if (arRequestParams != null && arRequestParams.length > 0)
            			{
            				for (int i = 0; i < arRequestParams.length; i++)
            				{
            					int j = arRequestParams[i].indexOf("=");
            					if (j >= 0)
            					{
            						String strName = arRequestParams[i].substring(0, j);
            						if ("EXECAGENTSCRIPT|USER-AGENT|REMOTEIP|DOCUMENTID|WIDGET|CONTAINERITEMID|ISMOBILEDOC"
            								.indexOf(strName.toUpperCase()) < 0)
            						{
            							String strValue = arRequestParams[i].length() > j + 1 ? arRequestParams[i].substring(j + 1) : "";
            							if (AgentScripts.length() > 0)
            								AgentScripts = AgentScripts + "~";
            							AgentScripts = AgentScripts + strName + "=" + strValue;
            						}
            					}
            				}
            			}
            		}
            		
            		getAgentStatus().reportAgentStatus(Port, CanonicalName, Status, KioskName, OwnerID, AgentVersion, HasChanges, MinsUntilNextPoll, AgentScripts);
			        	
        			ReturnValue = "ok";
	            }

	            break;
	        }		      
						            	
	            	
			//execAgentScript(<DocumentID>,<Widget>,<Params>,<Source>,<Wait>)
	        case 614:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
	            	StringBuilder sbFormula = new StringBuilder("getWidget(\"");
	            	boolean Wait = true;
					if (ParamCount == 1)
					{
						String strCommands = convertToString(VarTable.get(arParams.get(0)));
						String[] arCommands = charutil.getSubStringArray(strCommands, '&', false);
						if (arCommands == null)
						{
							ReturnValue = null;
							break;
						}
						for (int i = 0; i < arCommands.length; i++)
						{
							int j = arCommands[i].indexOf('=');
							if (j > 0)
							{
								String strName = arCommands[i].substring(0,j);
								String strValue = j + 1 < arCommands[i].length() ? arCommands[i].substring(j+1) : "";	
							    if (!strName.equalsIgnoreCase("network") && !strName.equalsIgnoreCase("ID") &&
							    	!strName.equalsIgnoreCase("user-agent") && !strName.equalsIgnoreCase("cookie"))
								{
									if (strName.equalsIgnoreCase("wait"))
										Wait = charutil.boolval(strValue);
									else
										sbFormula.append("&" + arCommands[i]);
								}
							}
						}
						sbFormula.append("&ContainerItemID=AgentScript&ExecAgentScript=true");
					}
					else
					{
						String DocID = convertToString(VarTable.get(arParams.get(0)));
						sbFormula.append("DocumentID=" + DocID);

						String Widget = convertToString(VarTable.get(arParams.get(1)));
						sbFormula.append("&Widget=" + Widget);
						
						sbFormula.append("&ContainerItemID=AgentScript&ExecAgentScript=true");
						
						if (ParamCount > 2)
						{
							String strParams = convertToString(VarTable.get(arParams.get(2))).trim();
							sbFormula.append("&" + strParams);
						}

						if (ParamCount > 3)
						{
							String Source = convertToString(VarTable.get(arParams.get(3))).trim();
							sbFormula.append("&Source=" + Source);
						}

						Wait = ParamCount > 4 ? convertToBoolean(VarTable.get(arParams.get(4))) : true;
					}
					
					sbFormula.append("\")");

					boolean Connected = NotificationClient == null ? false : NotificationClient.isConnected();
					String strSource = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))).trim()
							: Application.getTokenValue("AspectHashID");
					if (strSource.trim().length() == 0)
						strSource = Application.getTokenValue("AspectHashID");
					if (!Connected && !strSource.equalsIgnoreCase(Application.getTokenValue("AspectHashID")))
					{
						ReturnValue = "Error: Cannot exec remote agent because not connected to server";
						break;
					}

					if (Wait)
					{
						TExecAgentThread thread = new TExecAgentThread(sbFormula.toString());
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
						while (thread.isAlive())
						{
							Thread.yield();
							if (Math.random() < .1)
							{
								try
								{
									Thread.sleep(1L);
								}
								catch (Exception e)
								{
									
								}
							}
						}
						ReturnValue = thread.getResult();
					}
					else
					{
						String formula = sbFormula.toString();
						Thread BackThread = new Thread()
						{
							public void run() 
							{
								new TFormulaEvaluator().getFormulaValue(formula);
							}
						};
						BackThread.setPriority(Thread.MIN_PRIORITY);
						BackThread.start();
						ReturnValue = "ok";
					}
		            
	            }

	            break;
	        }		      
						            	
	            	
			//dirCreate(<Directory>,<ForceCreate>)
	        case 615:{
            	ReturnValue = null;

	            if (ParamCount > 0) 
	            {
            		String DirName = convertToString(VarTable.get(arParams.get(0)));
            		boolean ForceCreate = false;
            		if (ParamCount > 1)
                		ForceCreate = convertToBoolean(VarTable.get(arParams.get(1)));
		            
            		File dir = new File(DirName);
            		if (!dir.exists())
            		{
            			if (ForceCreate)
            			{
            				if (dir.mkdirs())
            					ReturnValue = Boolean.TRUE;
            				else
            					ReturnValue = Boolean.FALSE;
            			}
            			else
            				ReturnValue = Boolean.FALSE;
            		}
            		else
            		{
            			if (dir.isDirectory())
                       		ReturnValue = Boolean.TRUE;
            			else
                    		ReturnValue = Boolean.FALSE;
            		}
            		            		
	            }

	            break;
	        }

			//refreshAspectAgentObjects()
	        case 616: {
            	TActionList.updateActionList(true);

        	break;
	    }      

			//refreshAspectAgentSensors()
	        case 617:{
            	TSensorList.updateSensorList(true);
	            break;
	        }		      

			//distanceBetweenNumericCoords(<X1>,<X2>)
	        case 618: {
            	ReturnValue = null;
	            if (ParamCount > 1) 
	            {
	            double point1 = Double.valueOf(convertToNumber(VarTable.get(arParams.get(0))));
	            double point2 = Double.valueOf(convertToNumber(VarTable.get(arParams.get(1))));
     		   ReturnValue = 69.172 * Math.abs(point1 - point2);
	            }
            	break;
        	}	        	
            
			//distanceBetweenGeoCoords(<X1>,<X2>,<Latitude>)
	     case 619: {
            	ReturnValue = null;
	            if (ParamCount > 2) 
	            {
	            double point1 = convertToNumber(VarTable.get(arParams.get(0)));
	            double point2 = convertToNumber(VarTable.get(arParams.get(1)));
     		    double point3 = convertToNumber(VarTable.get(arParams.get(2)));
     		   ReturnValue = Math.acos(Math.toRadians(point3))*69.172*Math.abs(point1-point2);
	            }
            	break;
	        }


			//Image tag for an image on the image host
	        case 620:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String ImageName = convertToString(VarTable.get(arParams.get(0)));
	            	String Attributes = ParamCount > 1 ? convertToString(VarTable.get(arParams.get(1))) : "";
	            	ReturnValue = "<img src=\"" + Application.getTokenValue("ImageHostUrl") + ImageName + "\" " + Attributes + ">";
	            }
	            break;
	        }


			//Loads an XML document
	        case 621:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	getXmlDocument(convertToString(VarTable.get(arParams.get(0))),
	            			convertToString(VarTable.get(arParams.get(1))));
	            	ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }


			//Returns matching elements of a loaded XML document, delimited by '|'
	        case 622:
	        {
	            ReturnValue = null;
	            if (ParamCount > 3)
	            {
	            	String XmlID = convertToString(VarTable.get(arParams.get(0)));
	            	String ElementName = convertToString(VarTable.get(arParams.get(1)));
	            	String KeyName = convertToString(VarTable.get(arParams.get(2)));
	            	String KeyValue = convertToString(VarTable.get(arParams.get(3)));
	            	Document xmlDocument = getXmlDocument(XmlID, null);
	            	if (xmlDocument != null)
	            	{
	            		String[] elements = xmlutil.getElements(xmlDocument, ElementName, KeyName, KeyValue);
	            		if (elements == null)
	            		{
	            			ReturnValue = "";
	            			break;
	            		}
	            		StringBuilder sbElements = new StringBuilder();
	            		for (int i = 0; i < elements.length; i++)
	            			sbElements.append('|' + elements[i]);
	            		if (sbElements.length() > 0)
	            			sbElements.deleteCharAt(0);
	            		ReturnValue = sbElements.toString();
	            	}
	            	else
	            		Aspect.MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null,
	            				4, "Cannot open XML file: " + XmlID);
	            }
	            break;
	        }


			//Adds to the package list
	        case 623:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String PackageName = convertToString(VarTable.get(arParams.get(0)));
	            	MainWin.addToPackageList(PackageName);
	            }
	            break;
	        }


			//Tests whether the items of one list are in another
	        case 624:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String List1 = convertToString(VarTable.get(arParams.get(0)));
	            	String List2 = convertToString(VarTable.get(arParams.get(1)));
	            	char cDelim1 = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))).charAt(0) : ',';
	            	char cDelim2 = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))).charAt(0) : ',';
	            	String[] arList1 = charutil.getSubStringArray(List1, cDelim1, true);
	            	String[] arList2 = charutil.getSubStringArray(List2, cDelim2, true);
	            	if (arList1 != null && arList2 != null)
	            		ReturnValue = new Boolean(charutil.inSet(arList1, arList2));
	            	else
	            		ReturnValue = Boolean.FALSE;
	            }
	            break;
	        }


			//Township/range/section of a coordinate
	        case 625:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	ReturnValue = geocode.getTRS(convertToNumber(VarTable.get(arParams.get(0))),
	            			convertToNumber(VarTable.get(arParams.get(1))),
	            			ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : "NAD83");
	            }
	            break;
	        }


			//Tests whether a script driver is valid
	        case 626:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	TAspectDriver scriptDriver = getScriptDriver(convertToString(VarTable.get(arParams.get(0))));
	            	if (scriptDriver != null)
	            		ReturnValue = scriptDriver.isValid();
	            	else
	            		ReturnValue = false;
	            }
	            break;
	        }


			//Most recent modification time of the matching files
	        case 627:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String FileSpec = charutil.replaceAllSubstrings(convertToString(VarTable.get(arParams.get(0))), "*.*", "*");
	            	boolean bRecurse = ParamCount > 1 ? convertToBoolean(VarTable.get(arParams.get(1))) : false;
	            	boolean bOption = ParamCount > 2 ? convertToBoolean(VarTable.get(arParams.get(2))) : false;
	            	int Option = ParamCount > 3 ? (int)convertToNumber(VarTable.get(arParams.get(3))) : 0;
	            	String Filter = ParamCount > 4 ? convertToString(VarTable.get(arParams.get(4))) : "";
	            	String[] arFiles;
	            	if (ParamCount > 4)
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(FileSpec, 1, bRecurse, bOption, Option, Filter), '|', false);
	            	else
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(0, FileSpec, 1, bRecurse, bOption, Option), '|', false);
	            	if (arFiles != null)
	            	{
	            		if (arFiles.length == 0)
	            		{
	            			ReturnValue = new Date(0L);
	            			break;
	            		}
	            		long LastModified = 0L;
	            		for (int i = 0; i < arFiles.length; i++)
	            			LastModified = Math.max(LastModified, new File(arFiles[i]).lastModified());
	            		ReturnValue = new Date(LastModified);
	            	}
	            	else
	            		ReturnValue = new Date(0L);
	            }
	            break;
	        }


			//Seconds since the most recent modification of the matching files
	        case 628:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String FileSpec = charutil.replaceAllSubstrings(convertToString(VarTable.get(arParams.get(0))), "*.*", "*");
	            	boolean bRecurse = ParamCount > 1 ? convertToBoolean(VarTable.get(arParams.get(1))) : false;
	            	boolean bOption = ParamCount > 2 ? convertToBoolean(VarTable.get(arParams.get(2))) : false;
	            	int Option = ParamCount > 3 ? (int)convertToNumber(VarTable.get(arParams.get(3))) : 0;
	            	String Filter = ParamCount > 4 ? convertToString(VarTable.get(arParams.get(4))) : "";
	            	String[] arFiles;
	            	if (ParamCount > 4)
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(FileSpec, 1, bRecurse, bOption, Option, Filter), '|', false);
	            	else
	            		arFiles = charutil.getSubStringArray(dosutil.listMatchingFiles(0, FileSpec, 1, bRecurse, bOption, Option), '|', false);
	            	if (arFiles != null)
	            	{
	            		if (arFiles.length == 0)
	            		{
	            			ReturnValue = new Double(-1.0);
	            			break;
	            		}
	            		long LastModified = 0L;
	            		for (int i = 0; i < arFiles.length; i++)
	            			LastModified = Math.max(LastModified, new File(arFiles[i]).lastModified());
	            		ReturnValue = new Double((new Date().getTime() - LastModified) / 1000L);
	            	}
	            	else
	            		ReturnValue = new Double(-1.0);
	            }
	            break;
	        }


			//True if the name starts with "__" or "#"
	        case 629:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Name = convertToString(VarTable.get(arParams.get(0)));
	            	ReturnValue = !Name.startsWith("__") && !Name.startsWith("#") ? Boolean.FALSE : Boolean.TRUE;
	            }
	            break;
	        }


			//True unless the name starts with "__" or "#"
	        case 630:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Name = convertToString(VarTable.get(arParams.get(0)));
	            	ReturnValue = !Name.startsWith("__") && !Name.startsWith("#") ? Boolean.TRUE : Boolean.FALSE;
	            }
	            break;
	        }


			//Reads a value from Aspect_Preferences
	        case 631:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String PrefName = convertToString(VarTable.get(arParams.get(0)));
	            	String DefaultValue = ParamCount > 1 ? convertToString(VarTable.get(arParams.get(1))) : "";
	            	TAspectDriver aspDriver = new TAspectDriver("Aspect_Preferences", 1, true, false, "");
	            	int RecNum = aspDriver.getMatchingRecordAbsolute("(Name=\"" + PrefName + "\")", 0);
	            	if (RecNum >= 0)
	            		ReturnValue = convertToString(aspDriver.getFieldAbsolute("Value", RecNum));
	            	else
	            		ReturnValue = DefaultValue;
	            	aspDriver.dispose();
	            }
	            break;
	        }


			//Writes a value to Aspect_Preferences
	        case 632:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String PrefName = convertToString(VarTable.get(arParams.get(0)));
	            	String PrefValue = convertToString(VarTable.get(arParams.get(1)));
	            	TAspectDriver aspDriver = new TAspectDriver("Aspect_Preferences", 1, true, false, "");
	            	int RecNum = aspDriver.getMatchingRecordAbsolute("(Name=\"" + PrefName + "\")", 0);
	            	if (RecNum < 0)
	            	{
	            		RecNum = aspDriver.initializeNewRecord();
	            		aspDriver.putFieldAbsolute("Name", RecNum, PrefName);
	            	}
	            	aspDriver.putFieldAbsolute("Value", RecNum, PrefValue);
	            	ReturnValue = PrefValue;
	            	aspDriver.dispose();
	            }
	            break;
	        }


			//Map tile column of a longitude at a zoom level
	        case 633:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	convertToNumber(VarTable.get(arParams.get(0)));
	            	double Longitude = convertToNumber(VarTable.get(arParams.get(1)));
	            	int Zoom = (int)convertToNumber(VarTable.get(arParams.get(2)));
	            	int TileX = (int)Math.floor((256.0 * Math.pow(2.0, Zoom - 1)
	            			+ Longitude * (256.0 * Math.pow(2.0, Zoom) / 360.0)) / 256.0);
	            	ReturnValue = new Double(TileX);
	            }
	            break;
	        }


			//Map tile row of a latitude at a zoom level
	        case 634:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	double Latitude = convertToNumber(VarTable.get(arParams.get(0)));
	            	convertToNumber(VarTable.get(arParams.get(1)));
	            	double Zoom = (int)convertToNumber(VarTable.get(arParams.get(2)));
	            	double SinLat = Math.min(Math.max(Math.sin(Latitude * 3.141592653589793 / 180.0), -0.9999), 0.9999);
	            	int TileY = (int)Math.floor((256.0 * Math.pow(2.0, Zoom - 1.0) + 0.5
	            			* Math.log((1.0 + SinLat) / (1.0 - SinLat)) * (-256.0 * Math.pow(2.0, Zoom) / 6.283185307179586))
	            			/ 256.0);
	            	ReturnValue = new Double(TileY);
	            }
	            break;
	        }


			//Validates the header of a data file
	        case 635:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String FileName = convertToString(VarTable.get(arParams.get(0)));
	            	String StructName = convertToString(VarTable.get(arParams.get(1)));
	            	boolean bOption = ParamCount > 2 ? convertToBoolean(VarTable.get(arParams.get(2))) : false;
	            	TDriverStruct driverStruct = TDriverStruct.getDriverStruct(StructName);
	            	ReturnValue = new Double(TAspectFile.validateFileHeader(FileName, driverStruct.getRecordSize(), bOption));
	            }
	            break;
	        }


			//Full path of a store data file
	        case 636:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String FileName = convertToString(VarTable.get(arParams.get(0)));
	            	String StoreID = convertToString(VarTable.get(arParams.get(1)));
	            	String Suffix = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))) : "";
	            	String DefaultFile = ParamCount > 3 ? convertToString(VarTable.get(arParams.get(3))) : "";
	            	if (StoreID.length() != 0 && !StoreID.startsWith("#"))
	            	{
	            		String StoreDir = convertToString(getFormulaValue("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\""
	            				+ StoreID + "\",0)"));
	            		if (StoreDir.length() == 0)
	            		{
	            			ReturnValue = "";
	            			break;
	            		}
	            		StoreDir = dosutil.addTrailingSlash(StoreDir);
	            		String FullFile;
	            		if (Suffix.length() > 0 && !Suffix.startsWith("#"))
	            			FullFile = StoreDir + FileName + "." + Suffix + ".bin";
	            		else
	            		{
	            			FullFile = StoreDir + FileName;
	            			if (FullFile.toUpperCase().indexOf(".BIN") < 0)
	            				FullFile = FullFile + ".bin";
	            		}
	            		ReturnValue = FullFile;
	            	}
	            	else
	            		ReturnValue = DefaultFile.startsWith("#") ? "" : dosutil.getFileDrive(DefaultFile) + dosutil.getFileDir(DefaultFile) + FileName;
	            }
	            break;
	        }


			//Formats a size as text or as an html table
	        case 637:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	String Quantity = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String QtyFormat = ParamCount > 4 ? charutil.replaceChar(convertToString(VarTable.get(arParams.get(1))), '|', ',')
	            			: "0.00";
	            	double Prefix = convertToNumber(VarTable.get(arParams.get(2)));
	            	String PrefixFormat = charutil.replaceChar(convertToString(VarTable.get(arParams.get(3))), '|', ',');
	            	String Description = convertToString(VarTable.get(arParams.get(4)));
	            	boolean PlainText = ParamCount > 5 ? convertToBoolean(VarTable.get(arParams.get(5))) : false;
	            	NumberFormat nf = NumberFormat.getInstance();
	            	String strHtml = "<table class='format_size'><tr>";
	            	String strText = "";
	            	if (Quantity.length() > 0)
	            	{
	            		((DecimalFormat)nf).applyPattern(QtyFormat);
	            		if (PlainText)
	            			strText = strText + nf.format(charutil.dval(Quantity)) + " ";
	            		else
	            		{
	            			int Width = 0;
	            			for (int i = 0; i < QtyFormat.length(); i++)
	            				if (QtyFormat.charAt(i) == '#' || QtyFormat.charAt(i) == '0')
	            					Width += 6;
	            			strHtml = strHtml + "<td style='width:" + Integer.toString(Width)
	            					+ "px; border:none;margin 0px;padding:0px' class='format_size_quantity'>"
	            					+ nf.format(charutil.dval(Quantity)) + "</td>";
	            			strHtml = strHtml + "<td style='width:10px;margin:0px;padding:0px;border:none'>&nbsp;</td>";
	            		}
	            	}
	            	if (Prefix != 1.0 || !PrefixFormat.equalsIgnoreCase("#.##"))
	            	{
	            		((DecimalFormat)nf).applyPattern(PrefixFormat);
	            		if (PlainText)
	            			strText = strText + nf.format(Prefix) + "-";
	            		else
	            		{
	            			int Width = 0;
	            			for (int i = 0; i < PrefixFormat.length(); i++)
	            				if (PrefixFormat.charAt(i) == '#' || PrefixFormat.charAt(i) == '0')
	            					Width += 6;
	            			strHtml = strHtml + "<td style='width:" + Integer.toString(Width)
	            					+ "px; border:none;margin 0px;padding:0px' class='format_size_prefix'>"
	            					+ nf.format(Prefix) + "-</td>";
	            		}
	            	}
	            	if (PlainText)
	            		ReturnValue = strText + Description;
	            	else
	            		ReturnValue = strHtml + "<td style='border:none;margin:0px;padding:0px' class='format_size_description'>"
	            				+ Description + "</td>" + "</tr></table>";
	            }
	            break;
	        }


			//convertSize(<ItemID>,<Param>,<Qty>,<FromPrefix>,<FromSizeID>,<ToPrefix>,<ToSizeID>)
	        case 638:
	        {
	            ReturnValue = null;
	            if (ParamCount > 6)
	            {
	            	String ItemID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String ItemParam = convertToString(VarTable.get(arParams.get(1))).trim();
	            	double Qty = convertToNumber(VarTable.get(arParams.get(2)));
	            	if (Double.isNaN(Qty))
	            	{
	            		System.out.println("Invalid FromAmount: " + VarTable.get(arParams.get(2)));
	            		Qty = 0.0;
	            	}
	            	if (Qty == 0.0)
	            		Qty = 1.0;
	            	double FromPrefix = convertToNumber(VarTable.get(arParams.get(3)));
	            	String FromSizeID = convertToString(VarTable.get(arParams.get(4))).trim();
	            	double ToPrefix = convertToNumber(VarTable.get(arParams.get(5)));
	            	String ToSizeID = convertToString(VarTable.get(arParams.get(6))).trim();
	            	Double dResult = invutil.convertSize(ItemID, ItemParam, Qty, FromPrefix, FromSizeID, ToPrefix, ToSizeID);
	            	if (Double.isNaN(dResult.doubleValue()))
	            	{
	            		invutil.recordErrorInConvertSize(ItemID,
	            				"Error in convertSize (nan): ItemID=" + ItemID + "Qty=" + Qty + " FromPrefix="
	            				+ FromPrefix + " FromSizeID=" + FromSizeID + " ToPrefix=" + ToPrefix
	            				+ " ToSizeID=" + ToSizeID);
	            		ReturnValue = new Double(0.0);
	            		break;
	            	}
	            	ReturnValue = dResult;
	            }
	            break;
	        }


			//calcLegitimateUsage(<MenuItemID>,<Param>,<Qty>,<Param>,<Param>,<Driver>)
	        case 639:
	        {
	            ReturnValue = null;
	            if (ParamCount > 5)
	            {
	            	String MenuItemID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String ItemParam = convertToString(VarTable.get(arParams.get(1))).trim();
	            	double Qty = convertToNumber(VarTable.get(arParams.get(2)));
	            	if (Double.isNaN(Qty))
	            	{
	            		MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4,
	            				"Error in calcLegitimateUsage: Qty is NAN. MenuItemID=" + MenuItemID);
	            	}
	            	ReturnValue = invutil.calcLegitimateUsage(MenuItemID, ItemParam, Qty,
	            			convertToNumber(VarTable.get(arParams.get(3))),
	            			convertToString(VarTable.get(arParams.get(4))).trim(),
	            			getScriptDriver(convertToString(VarTable.get(arParams.get(5))).trim()), null, null);
	            }
	            break;
	        }


			//calcPrice
	        case 640:
	        {
	            ReturnValue = null;
	            if (ParamCount > 5)
	            {
	            	ReturnValue = invutil.calcPrice(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			convertToString(VarTable.get(arParams.get(1))).trim(),
	            			convertToDate(VarTable.get(arParams.get(2))), convertToNumber(VarTable.get(arParams.get(3))),
	            			convertToNumber(VarTable.get(arParams.get(4))),
	            			convertToString(VarTable.get(arParams.get(5))).trim(),
	            			ParamCount > 6 ? getScriptDriver(convertToString(VarTable.get(arParams.get(6))).trim()) : null);
	            }
	            break;
	        }


			//crc(<String>)
	        case 641:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            	ReturnValue = charutil.crc(convertToString(VarTable.get(arParams.get(0))));
	            break;
	        }


			//Keeps only the digits of a string
	        case 642:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Source = convertToString(VarTable.get(arParams.get(0)));
	            	StringBuilder sbDigits = new StringBuilder();
	            	for (int i = 0; i < Source.length(); i++)
	            	{
	            		char c = Source.charAt(i);
	            		if (c >= '0' && c <= '9')
	            			sbDigits.append(c);
	            	}
	            	ReturnValue = sbDigits.toString();
	            }
	            break;
	        }


			//dumpPendingNotifications()
	        case 643:
	        {
	        	if (NotificationServer == null)
	        		ReturnValue = "Cannot dump pending notifications because notification server is not initialized";
	        	else
	        		ReturnValue = TNotificationServer.Notification_ServerSide.dumpPendingNotifications();
	            break;
	        }


			//Lists the S3 buckets
	        case 644:
	        {
	        	String[] arBuckets = s3.listBuckets();
	        	if (arBuckets == null)
	        	{
	        		ReturnValue = "";
	        		break;
	        	}
	        	StringBuilder sbBuckets = new StringBuilder();
	        	for (int i = 0; i < arBuckets.length; i++)
	        	{
	        		if (sbBuckets.length() > 0)
	        			sbBuckets.append(",");
	        		sbBuckets.append(arBuckets[i]);
	        	}
	        	ReturnValue = sbBuckets.toString();
	            break;
	        }


			//Lists the keys of an S3 bucket
	        case 645:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Bucket = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String[] arKeys;
	            	if (ParamCount > 1)
	            		arKeys = s3.listKeys(Bucket, convertToString(VarTable.get(arParams.get(1))).trim());
	            	else
	            		arKeys = s3.listKeys(Bucket);
	            	if (arKeys == null)
	            	{
	            		ReturnValue = "";
	            		break;
	            	}
	            	StringBuilder sbKeys = new StringBuilder();
	            	for (int i = 0; i < arKeys.length; i++)
	            	{
	            		if (sbKeys.length() > 0)
	            			sbKeys.append(",");
	            		sbKeys.append(arKeys[i]);
	            	}
	            	ReturnValue = sbKeys.toString();
	            }
	            break;
	        }


			//Writes the AWS credentials file, keeping a backup of the old one
	        case 646:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String AccessKeyID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String SecretKey = convertToString(VarTable.get(arParams.get(1))).trim();
	            	String HomeDir = dosutil.addTrailingSlash(System.getProperty("user.home"));
	            	String CredFile = HomeDir + ".aws/credentials";
	            	String BackupFile = HomeDir + ".aws/credentials_" + dateutil.formatDate(new Date(), "MMddyyyy_HHmmss");
	            	String Content = "";
	            	String NewContent = "";
	            	if (dosutil.fileExists(CredFile))
	            	{
	            		dosutil.copyFile(CredFile, BackupFile, false);
	            		Content = charutil.replaceAllSubstrings(TAsciiInput.getEntireFile(CredFile), "\r\n", "\n");
	            	}
	            	String[] arLines = charutil.getSubStringArray(Content.trim(), '\n', false);
	            	if (arLines == null)
	            	{
	            		String Header = "[default]\r\n" + "aws_access_key_id = " + AccessKeyID + "\r\n";
	            		TAsciiOutput.writeContent(CredFile, Header + "aws_secret_access_key = " + SecretKey + "\r\n");
	            		ReturnValue = Boolean.TRUE;
	            		break;
	            	}
	            	boolean KeyIDWritten = false;
	            	boolean SecretWritten = false;
	            	for (int i = 0; i < arLines.length; i++)
	            	{
	            		String[] arPair = charutil.getSubStringArray(arLines[i], '=', true);
	            		if (arPair != null && arPair.length > 1)
	            		{
	            			if (!KeyIDWritten && arPair[0].trim().equalsIgnoreCase("aws_access_key_id"))
	            			{
	            				NewContent = NewContent + "aws_access_key_id = " + AccessKeyID + "\r\n";
	            				KeyIDWritten = true;
	            			}
	            			else if (!SecretWritten && arPair[0].trim().equalsIgnoreCase("aws_secret_access_key"))
	            			{
	            				NewContent = NewContent + "aws_secret_access_key = " + SecretKey + "\r\n";
	            				SecretWritten = true;
	            			}
	            			else
	            				NewContent = NewContent + arLines[i] + "\r\n";
	            		}
	            		else
	            			NewContent = NewContent + arLines[i] + "\r\n";
	            	}
	            	if (!KeyIDWritten)
	            		NewContent = NewContent + "aws_access_key_id = " + AccessKeyID + "\r\n";
	            	if (!SecretWritten)
	            		NewContent = NewContent + "aws_secret_access_key = " + SecretKey + "\r\n";
	            	TAsciiOutput.writeContent(CredFile, NewContent);
	            	ReturnValue = Boolean.TRUE;
	            }
	            break;
	        }


			//Reads the AWS credentials file
	        case 647:
	        {
	        	String HomeDir = dosutil.addTrailingSlash(System.getProperty("user.home"));
	        	String Content = charutil.replaceAllSubstrings(TAsciiInput.getEntireFile(HomeDir + ".aws/credentials"),
	        			"\r\n", "\n");
	        	String AccessKeyID = "";
	        	String SecretKey = "";
	        	String[] arLines = charutil.getSubStringArray(Content, '\n', true);
	        	if (arLines != null)
	        	{
	        		for (int i = 0; i < arLines.length; i++)
	        		{
	        			String[] arPair = charutil.getSubStringArray(arLines[i], '=', true);
	        			if (arPair != null && arPair.length > 1)
	        			{
	        				if (arPair[0].trim().equalsIgnoreCase("aws_access_key_id"))
	        					AccessKeyID = arPair[1].trim();
	        				if (arPair[0].trim().equalsIgnoreCase("aws_secret_access_key"))
	        					SecretKey = arPair[1].trim();
	        			}
	        		}
	        	}
	        	ReturnValue = AccessKeyID + "," + SecretKey;
	            break;
	        }


			//Downloads an S3 object
	        case 648:
	        {
	            ReturnValue = null;
	            if (ParamCount > 2)
	            {
	            	String Bucket = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String Key = convertToString(VarTable.get(arParams.get(1))).trim();
	            	String TargetFile = convertToString(VarTable.get(arParams.get(2))).trim();
	            	S3Object s3Object = s3.getObject(Bucket, Key);
	            	ReturnValue = s3Object == null ? Boolean.FALSE : new Boolean(s3.downloadObject(s3Object, TargetFile));
	            }
	            break;
	        }


			//Last modification time of an S3 object
	        case 649:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	S3Object s3Object = s3.getObject(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			convertToString(VarTable.get(arParams.get(1))).trim());
	            	ReturnValue = s3Object == null ? new Date(0L) : s3.getLastModified(s3Object);
	            }
	            break;
	        }


			//Length of an S3 object
	        case 650:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	S3Object s3Object = s3.getObject(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			convertToString(VarTable.get(arParams.get(1))).trim());
	            	ReturnValue = s3Object == null ? 0.0 : (double)s3.getLength(s3Object);
	            }
	            break;
	        }


			//Aspect6 integer ID of a string
	        case 651:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String ID = convertToString(VarTable.get(arParams.get(0))).trim();
	            	ReturnValue = new Double(Aspect6IntID.getID(ID));
	            }
	            break;
	        }


			//counterCreate(<CounterName>,<Ttl>)
	        case 652:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	ReturnValue = counterCreate(convertToString(VarTable.get(arParams.get(0))).trim(),
	            			(long)convertToNumber(VarTable.get(arParams.get(1))));
	            }
	            break;
	        }


			//counterAddEvent(<CounterName>,<Description>,<Metadata>)
	        case 653:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String Description = ParamCount > 1 ? convertToString(VarTable.get(arParams.get(1))).trim() : "";
	            	String Metadata = ParamCount > 2 ? convertToString(VarTable.get(arParams.get(2))).trim() : "";
	            	ReturnValue = new Boolean(counterAddEvent(CounterName, Description, Metadata));
	            }
	            break;
	        }


			//counterCountEvents(<CounterName>,<From>,<To>)
	        case 654:
	        case 655:
	        case 656:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	if (ParamCount == 1)
	            		ReturnValue = new Double(counterCountEvents(CounterName));
	            	else if (ParamCount == 2)
	            	{
	            		double From = convertToNumber(VarTable.get(arParams.get(1)));
	            		ReturnValue = new Double(counterCountEvents(CounterName, (long)From));
	            	}
	            	else if (ParamCount == 3)
	            	{
	            		double From = convertToNumber(VarTable.get(arParams.get(1)));
	            		double To = convertToNumber(VarTable.get(arParams.get(2)));
	            		ReturnValue = new Double(counterCountEvents(CounterName, (long)From, (long)To));
	            	}
	            }
	            break;
	        }


			//counterDispose(<CounterName>)
	        case 657:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	ReturnValue = new Boolean(counterDispose(CounterName));
	            }
	            break;
	        }


			//getCounterInfo(<CounterName>,<OutputFile>)
	        case 658:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String OutputFile = convertToString(VarTable.get(arParams.get(1))).trim();
	            	System.out.println("getCounterInfo String1=" + CounterName + " String2=" + OutputFile);
	            	StringBuilder sbInfo = new StringBuilder();
	            	Enumeration en = hashCounter.keys();
	            	while (en.hasMoreElements())
	            	{
	            		String Key = (String)en.nextElement();
	            		if (CounterName.length() != 0 && !CounterName.equalsIgnoreCase(Key))
	            			continue;
	            		TEventCounter counter = (TEventCounter)hashCounter.get(Key);
	            		counter.removeExpiredEvents();
	            		for (int i = 0; i < counter.arEvents.size(); i++)
	            		{
	            			TCounterEvent event = (TCounterEvent)counter.arEvents.get(i);
	            			sbInfo.append(TPasswordService.generateSalt(4) + "\t");
	            			sbInfo.append(counter.getCounterName() + "\t");
	            			sbInfo.append(Long.toString(counter.getTtl()) + "\t");
	            			sbInfo.append(dateutil.formatDate(new Date(event.getTime()), "MM-dd-yyyy HH:mm:ss:SSS") + "\t");
	            			String Description = charutil.removeChar(charutil.removeChar(charutil.removeChar(event.getDescription(),
	            					'\r'), '\t'), '\n');
	            			sbInfo.append(Description + "\t");
	            			sbInfo.append(event.getMetadata() + "\t\r\n");
	            		}
	            	}
	            	dosutil.deleteFile(OutputFile);
	            	TAsciiOutput output = new TAsciiOutput(OutputFile, '\0', false);
	            	output.writeData(sbInfo.toString());
	            	output.dispose();
	            	ReturnValue = "ok";
	            }
	            break;
	        }


			//counterExists(<CounterName>)
	        case 659:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String CounterName = convertToString(VarTable.get(arParams.get(0))).trim();
	            	ReturnValue = new Boolean(counterExists(CounterName));
	            }
	            break;
	        }


			//getExternalIP()
	        case 660:
	        {
	        	ReturnValue = netutil.getExternalIP();
	            break;
	        }

			//getLocalIP()
	        case 661:
	        {
	        	ReturnValue = netutil.getLocalIP();
	            break;
	        }

			//getLocalHostName()
	        case 662:
	        {
	        	ReturnValue = netutil.getLocalHostName();
	            break;
	        }


			//Status of the notification server loop
	        case 663:
	        {
	        	if (!EnableNotificationServer)
	        	{
	        		ReturnValue = "Error: EnableNotificationServer=false";
	        		break;
	        	}
	        	if (!MainWin.isRunningOnServer())
	        	{
	        		ReturnValue = "Error: Not running on server";
	        		break;
	        	}
	        	long Elapsed = new Date().getTime() - TNotificationServer.tmNotificationServerLastLoop.getTime();
	        	if (Elapsed < 60000L)
	        		ReturnValue = "Ok: " + Long.toString(Elapsed) + "ms since execute";
	        	else
	        		ReturnValue = "Error: " + Long.toString(Elapsed) + "ms since execute";
	            break;
	        }


			//Status of the notification client loop
	        case 664:
	        {
	        	long Now = new Date().getTime();
	        	long Elapsed = Now - TNotificationClient.tmNotificationClientLastLoop.getTime();
	        	if (Elapsed < 60000L)
	        		ReturnValue = "Ok: " + Long.toString(Elapsed) + "ms since execute";
	        	else
	        		ReturnValue = "Error: " + Long.toString(Elapsed) + "ms since execute";
	            break;
	        }


			//Milliseconds since program start
	        case 665:
	        {
	        	long Now = new Date().getTime();
	        	ReturnValue = Now - TMainWin.ProgramStartTime.getTime();
	            break;
	        }


			//Replaces single quotes with double quotes (\' stays a single quote) and %1..%n with the parameters
	        case 666:
	        {
	            ReturnValue = null;
	            if (ParamCount > 0)
	            {
	            	String Source = convertToString(VarTable.get(arParams.get(0))).trim();
	            	String Marker = TPasswordService.generateSalt(8);
	            	String Result = charutil.replaceAllSubstrings(charutil.replaceChar(charutil.replaceAllSubstrings(Source,
	            			"\\'", Marker), '\'', '"'), Marker, "'");
	            	for (int i = 1; i < ParamCount; i++)
	            	{
	            		String Value = convertToString(VarTable.get(arParams.get(i))).trim();
	            		Result = charutil.replaceAllSubstrings(Result, "%" + i, Value);
	            	}
	            	ReturnValue = Result;
	            }
	            break;
	        }


			//getHomePage(<Params>)
	        case 667:
	        {
	        	String Params = ParamCount > 0 ? convertToString(VarTable.get(arParams.get(0))).trim() : "";
	        	String strCompanyID = charutil.getParamValue(Params, "CompanyID", '&');
	        	String strUserAgent = charutil.getParamValue(Params, "user-agent", '&');
	        	String strRemoteIP = charutil.getParamValue(Params, "RemoteIP", '&');
	        	boolean IsMobile = charutil.boolval(charutil.getParamValue(Params, "Mobile", '&'));
	        	MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3,
	        			"getHomePage: CompanyID=" + strCompanyID + " RemoteIP=" + strRemoteIP + " IsMobile=" + IsMobile
	        			+ " User-agent=" + strUserAgent);
	        	if (MainWin.isRunningOnServer())
	        		ReturnValue = "Network=Greenlight&ID=getWidget&DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Computers In Company&CompanyID="
	        				+ strCompanyID + "&RemoteIP=" + strRemoteIP + "&user-agent=" + strUserAgent;
	        	else if (MainWin.isSupport())
	        		ReturnValue = "Network=Greenlight&ID=getWidget&DocumentID=M2HDPGX49Sct3l6etItu5n1J&Widget=Support Home 2015&RemoteIP="
	        				+ strRemoteIP + "&user-agent=" + strUserAgent;
	        	else
	        		ReturnValue = "Network=Greenlight&ID=getWidget&DocumentID=h0BE4ziTlLytqKxtWLMy5CVY&Widget=BackOffice Home 2015&RemoteIP="
	        				+ strRemoteIP + "&user-agent=" + strUserAgent;
	            break;
	        }


			//tokenize(<String>,<Option>)
	        case 668:
	        {
	            ReturnValue = null;
	            if (ParamCount > 1)
	            {
	            	ReturnValue = charutil.tokenize(convertToString(VarTable.get(arParams.get(0))),
	            			Boolean.valueOf(convertToBoolean(VarTable.get(arParams.get(1)))));
	            }
	            break;
	        }

	        default:break;

	      }
	      return ReturnValue;
	    }

}
