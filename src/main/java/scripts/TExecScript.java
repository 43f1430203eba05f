package scripts;

import agent.TAgentProfiler;
import agent.TAgentProfilerObj;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;

import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import performance.TPerformanceScriptMark;

import resources.TAppDriversObject;
import resources.TAppScriptsObject;
import resources.TApplication;

import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.TScriptSocket;
import utility.charutil;
import utility.dateutil;
import utility.notifications.TNotificationServer;
import utility.objectutil;
import utility.taskscheduler.TTaskScheduler;

public class TExecScript extends Thread{
 static private TMainWin MainWin = Aspect.MainWin;
 public boolean Debug = TMainWin.Application.getTokenValueAsBool("DebugTExecScript");
 private TApplication Application = TMainWin.Application;
 static private ArrayList arRunningScripts = new ArrayList();
 private ArrayList arScriptCommands = null;
 private ArrayList arListeners = null;
 private Socket socket = null;
 private String SocketName = "";                 //name of the socket
 private String ScriptID = "";                   //script ID being executed
 private String ScriptName = "Undefined";        //script name
 private TFormulaEvaluator AltFormulaEvaluator = null;     //formula evaluator to reference in the script
 private static String ExecScriptDriverID = "ExecScriptDriver";
 private TExecScriptDriver ExecScriptDriver;
 private boolean Terminate = false;            //whether the script is being terminated
 private int Suspend = 0;                      //whether the script is suspended
 private Object ScriptResult = null;           //the returned result of the script
 private java.util.Date tmStart = new java.util.Date();                        //time the script starts
 public String TaskSchedulerID = null;                                                  //if this was started via the task scheduler, then set this
 public String TaskSchedulerTaskName = null;                                            //if this was started via the task scheduler, then set this
 private int TaskResult = 0;                            //if this was started via the task scheduler, then set the result of TaskResult...
 private String TaskMessage = null;                                                     //if this was started via the task scheduler, then set TaskResult message...
 public boolean TaskManual = false;                                                     //if this was started via the task scheduler, then set whether this is a manual task
 private long TaskInstance = 0;   //instance of task executing, if any
 private String[] arParams = null;
 private String SocketParams = "";
 public TExecScriptCommandSet CommandSet = null;                          //command set being executed
 private boolean IsInitialized = false;
 private boolean IsFinished = false;
 private boolean IsStarted = false;
 private static boolean IsSuspending = false;
 private static long cInstance = 0;   //total number of script instances created
 private long ScriptInstance=0;       //instance of script
 private static boolean bInitProfiler = true;    //on first cycle decide whether to wipe the profiler file
 private static RandomAccessFile fProfile = null;    //file receiving profiling data
 private int ProfileThreadCount = Thread.activeCount();
 private int ProfileScriptCount = arRunningScripts.size();
 private static StringBuilder sProfileWriteBuffer = new StringBuilder();

 private TScrollTable ScrollTable = null;      //set if script is being associated with a scrolltable and must be passed the scrolltable

 private Hashtable hScriptDriverValues = null; //if set, then this hashtable is used to pre-initialize the TExecScriptDriver before script begins execution

 TExecScriptCommand ExecScriptCommand = null;  //current command being executed
 String DebugStatus = "Not initialized";
 
 
 /**
 * Creates a script thread for the given script ID
 */
 public TExecScript(String id, TScrollTable scrolltable, TFormulaEvaluator altformulaevaluator){
  super("TExecScript-" + id);
  this.setPriority(Thread.MIN_PRIORITY);
   
  //reset the script profiler file if the support server package is present
  if (bInitProfiler) {
   ArrayList arPackages = MainWin.getPackageIDs();
   for (int i=0;i < arPackages.size();i++) {
    if (((String) arPackages.get(i)).equalsIgnoreCase("Aspect_Support_Server")) {
     try {
      fProfile = new RandomAccessFile(TMainWin.Application.getHomeDir() + "script_profiler.dta","rwd");
      fProfile.setLength(0);
     } catch (Exception ex) {
      System.out.println("Error initializing script profiler file: " + ex.toString());
     }
    }
   }
   bInitProfiler = false;
  }
  
  //if a scrolltable has been provided, set it here
  this.ScrollTable = scrolltable;
  
  //set scriptID and arguments if using shorthand format
  this.ScriptID = id;
  if (this.ScriptID.indexOf('/') >= 0) {
   this.ScriptID = "";
   String strCommand = id;
   String[] arTemp = charutil.getSubStringArray(strCommand,'/',true);
   if (arTemp != null && arTemp.length > 0) {
    this.ScriptID = arTemp[0];
    if (arTemp.length > 1 && arTemp[1].length() > 0) {
     arTemp[1] = arTemp[1].substring(1);
     StringBuilder sb = new StringBuilder();
     for (int i=1;i < arTemp.length;i++) {
      sb.append(arTemp[i]);
      if (i < arTemp.length - 1)
       sb.append("/");
     }
     strCommand = sb.toString();
     arTemp = charutil.getSubStringArray(strCommand,'&',true);
     setParameters(arTemp);
    }
   }
  }
  
  //fetch the script commands
  this.arScriptCommands = Application.AppScripts.getResourceElements(this.ScriptID);
  if (this.arScriptCommands.size() == 0) {
   MainWin.appendToLog("TExecScript","init",Thread.currentThread(),null,4,"The script with the ID '" + id + "' is either undefined or contains no commands.");
   Throwable t = new Throwable();
   t.printStackTrace();
  }
  
  synchronized (TExecScript.class) {
   cInstance ++; //get new instance of the script
   this.ScriptInstance = cInstance;
  }
  
  //get script name
  if (arScriptCommands.size() > 0) {
   this.ScriptName = ((TAppScriptsObject) arScriptCommands.get(0)).ScriptName;
  }
  
  this.AltFormulaEvaluator = altformulaevaluator;
  addToRunningScripts(this);
 }
 
 //fetch next script instance without starting new
 static synchronized public long getNewScriptInstance() {
  cInstance ++;
  return cInstance;
 }
 
 public void setScheduledTask(String strTaskSchedulerID, String strTaskSchedulerTaskName, boolean bManual, long lTaskInstance) {
  this.TaskSchedulerID = strTaskSchedulerID;
  this.TaskSchedulerTaskName = strTaskSchedulerTaskName;
  this.TaskManual = bManual;
  this.TaskInstance = lTaskInstance;
 }
 
 static synchronized public void addToRunningScripts(TExecScript execscript) {
  arRunningScripts.add(execscript);
 }
 
 static synchronized public void removeFromHashedScripts(TExecScript execscript) {
  if (arRunningScripts.contains(execscript))
   arRunningScripts.remove(execscript);
 }
 
 //terminate a specific script or all active scripts
 static synchronized public int terminateScript(String strID) {
  int iResult = 0;
  int i = 0;
  while (i < arRunningScripts.size()) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(i);
   if (strID == null || execscript.ScriptID.equalsIgnoreCase(strID)) {
    execscript.terminate();
    arRunningScripts.remove(execscript);
    iResult ++;
   }
   else {
    i++;
   }
  }
  return iResult;
 }
 
 static synchronized public int suspendScript(String strID, boolean bSuspend, long lScriptInstance) {
  //number returned is the number of scripts suspended... -1 if method fails because of a recursive call by multiple threads
  
  if (IsSuspending)
   return -1;
  IsSuspending = true;
  
  int iResult = 0;
  int y = 0;
  int i = arRunningScripts.size();
  while (y < i) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   if ((strID == null || execscript.ScriptID.equalsIgnoreCase(strID)) && (lScriptInstance == 0 || execscript.ScriptInstance != lScriptInstance)) {
    if (bSuspend)
     execscript.Suspend ++;
    else {
     execscript.Suspend --;
     if (execscript.Suspend < 0)
      execscript.Suspend = 0;
    }
    iResult ++;
   }
   y++;
  }
  
  IsSuspending = false;
  return iResult;
 }
 
 //true if the running script has been terminated
 static synchronized public boolean isTerminated(String strScriptID) {
  int i = arRunningScripts.size();
  for (int y = 0;y < i;y++) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   if (execscript.ScriptID.equalsIgnoreCase(strScriptID)) {
    if (execscript.Terminate)
     return true;
    else
     return false;
   }
  }
  return false;   //not found, so it cannot be terminated
 }
 
 //true, if a scriptinstance is supended
 static synchronized public boolean isSuspended(long lScriptInstance) {
  int i = arRunningScripts.size();
  for (int y = 0;y < i;y++) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   if (execscript.ScriptInstance == lScriptInstance) {
    if (execscript.Suspend > 0)
     return true;
    else
     return false;
   }
  }
  return false;   //not found, so it cannot be suspended
 }
 
 static public boolean setInitialized(long lScriptInstance) {
  int i = arRunningScripts.size();
  for (int y = 0;y < i;y++) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   if (execscript.ScriptInstance == lScriptInstance) {
    execscript.IsInitialized = true;
    return true;
   }
  }
  return false;
 }
 
 public boolean isInitialized() {
  return this.IsInitialized;
 }
 
 public boolean isFinished() {
  return this.IsFinished;
 }
 
 public boolean isStarted() {
  return this.IsStarted;
 }
 
 //Remove scripts that are not alive, but the thread has failed
 static synchronized public void removeTerminatedScripts() {
  int i = 0;
  while (i < arRunningScripts.size()) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(i);
   if (execscript.isStarted() && ! execscript.isAlive() && ! execscript.isFinished()) {
    try {
     arRunningScripts.remove(execscript);
    } catch (Exception ex) {
     System.out.println("caught exception while removing terminated script");
    }
    MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,4,"Error: Removed terminated script: " + execscript.ScriptID);
   }
   else {
    i++;
   }
  }
 }
 
 //Counts the number of scripts matching the specified script id
 static synchronized public int countScripts(String strID) {
  removeTerminatedScripts();
  int iResult = 0;
  int y=0;
  while (y < arRunningScripts.size()) {
   boolean bMatch = false;
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   if (strID == null || execscript.ScriptID.equalsIgnoreCase(strID))
    bMatch = true;
   else if (strID.length() > 6 && execscript.ScriptID.length() > 6 && strID.startsWith("%") && execscript.ScriptID.startsWith("%") && strID.charAt(5) == '_' && execscript.ScriptID.charAt(5) == '_' && execscript.ScriptID.substring(6).equalsIgnoreCase(strID.substring(6)))
    bMatch = true;
   if (bMatch) {
    iResult ++;
   }
   y++;
  }
  return iResult;
 }
 
 //Counts all the scripts running
 static public int countScripts() {
  removeTerminatedScripts();
  return arRunningScripts.size();
 }
 
 //Counts the scripts matching the specified script id (with wildcard support) for which the given formula evaluates to true in the script's formula evaluator
 static synchronized public int countScripts(String strSearchID, String strFormula) {
  removeTerminatedScripts();
  int iResult = 0;
  int y=0;
  while (y < arRunningScripts.size()) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   boolean bMatch = false;
   //check #1: id matching without wildcard
   if (strSearchID == null || execscript.ScriptID.equalsIgnoreCase(strSearchID))
    bMatch = true;
   //check #2: id match with wildcard
   else if (strSearchID.length() > 6 && execscript.ScriptID.length() > 6 && strSearchID.startsWith("%") && execscript.ScriptID.startsWith("%") && strSearchID.charAt(5) == '_' && execscript.ScriptID.charAt(5) == '_' && execscript.ScriptID.substring(6).equalsIgnoreCase(strSearchID.substring(6)))
    bMatch = true;
   //evaluate the formula in the script's formula evaluator - if it returns true, then it is a match
   if (bMatch && ! execscript.Terminate && execscript.ExecScriptDriver != null) {
    TFormulaEvaluator fe = execscript.ExecScriptDriver.getFormulaEvaluator();
    if (fe != null) {
     Object ret = fe.getFormulaValue(strFormula, -1, -1);
     if (ret instanceof Boolean && (Boolean) ret)
      iResult ++;
    }
   }
   y++;
  }
  return iResult;
 }
 
 static public String getRunningScriptIDs() {
  removeTerminatedScripts();
  StringBuilder sbResult = new StringBuilder();
  
  int i = arRunningScripts.size();
  for (int y = 0;y < i;y++) {
   if (y < arRunningScripts.size()) {
    TExecScript execscript = (TExecScript) arRunningScripts.get(y);
    String[] arTemp = charutil.getSubStringArray(execscript.getName(),'&',true);
    if (arTemp != null && arTemp.length > 0) {
     if (sbResult.length() > 0)
      sbResult.append("|");
     sbResult.append(arTemp[0]);
    }
   }
  }
  return sbResult.toString();
 }
 
 static public String getRunningScripts(boolean bLong) {
  removeTerminatedScripts();
  StringBuilder sb = new StringBuilder();
  StringBuilder sbResult = new StringBuilder();
  StringBuilder sbDate = new StringBuilder();
  String strTemp;
  
  for (int y = 0;y < arRunningScripts.size();y++) {
   if (sb.length() > 0)
    sb.append("\n");
   TExecScript execscript = (TExecScript) arRunningScripts.get(y);
   
   sbResult.setLength(0);
   strTemp = charutil.removeChar(execscript.getName(),'\t');
   if (strTemp.toUpperCase().startsWith("GREENLIGHT_PROCESSCONTAINERHTML"))
    strTemp = charutil.removeChar(strTemp.substring(0,Math.min(strTemp.length(),512)) + "...",'\"');
   if (bLong) {
    if (strTemp.toUpperCase().indexOf("GREENLIGHT_CLIENT_LISTENER_START") < 0) {
     if (execscript.Suspend > 0)
      sbResult.append("Suspend\t");
     else
      sbResult.append("Active\t");
     sbResult.append(dateutil.formatDate(execscript.getTimeStart(),"MM-dd-yyyy HH:mm:ss:SSS") + "&nbsp;-&nbsp;" + Long.toString(new java.util.Date().getTime() - execscript.getTimeStart().getTime()) + "ms\t");
     if (strTemp.equalsIgnoreCase("GreenLight_Client_Listener_Socket")) {
      strTemp += " Instance: " + Long.toString(execscript.ScriptInstance);
      try {
       Object oValue = execscript.ExecScriptDriver.FormulaEvaluator.getFormulaValue("strClientContent",0,0);
       if (!oValue.equals("strClientContent"))
        strTemp += " " + (String) oValue;
      } catch (Exception ex) {
      }
     }
     sbResult.append(strTemp + "\t");
     charutil.replaceAllSubstrings(sbResult,sbResult,"\n","");
    }
   }
   else {
    sbResult.append(strTemp + "\t");
    sbResult.append(Long.toString(execscript.ScriptInstance) + "\t");
    if (execscript.Suspend > 0)
     sbResult.append("Suspended-" + Integer.toString(execscript.Suspend) + "\t");
    else
     sbResult.append("Active\t");
    charutil.replaceAllSubstrings(sbResult,sbResult,"\n","");
    sbResult.append(new java.util.Date().getTime() - execscript.getTimeStart().getTime() + "\t");
    sbResult.append(Long.toString(execscript.getTimeStart().getTime()));
   }
   
   sb.append(sbResult);
  }
  
  charutil.replaceAllSubstrings(sb,sb,"<","&lt;");
  charutil.replaceAllSubstrings(sb,sb,">","&gt;");
  return sb.toString();
 }
 
 public java.util.Date getTimeStart() {
  return this.tmStart;
 }
 
 //returns TExecScript with specified instance
 static public TExecScript getScript(long lScriptInstance) {
  for (int i=0;i < arRunningScripts.size();i++) {
   TExecScript execscript = (TExecScript) arRunningScripts.get(i);
   if (execscript.ScriptInstance == lScriptInstance)
    return execscript;
  }
  return null;
 }
 
 //returns String array containing the current command and the debug status
 static public String[] getCurrentCommand(long lScriptInstance) {
  String[] arResult = {"null","Script not found"};
  TExecScript execscript = getScript(lScriptInstance);
  if (execscript == null)
   return arResult;
  arResult[0] = (execscript.ExecScriptCommand == null) ? "null" : execscript.ExecScriptCommand.strCommand;
  arResult[1] = execscript.DebugStatus;
  return arResult;
 }
 
 //Yield control to another thread... if successful, then returns true
 static public boolean scriptYield(long lScriptInstance) {
  for (int i=0;i < arRunningScripts.size();i++) {
   if (((TExecScript) arRunningScripts.get(i)).ScriptInstance == lScriptInstance) {
    for (int y=0;y < 100;y++) {
     yield();
    }
    return true;
   }
  }
  return false;
 }
 
 //Sleep for specified number of mseconds
 static public boolean scriptSleep(long lScriptInstance, long lTime) {
  for (int i=0;i < arRunningScripts.size();i++) {
   if (((TExecScript) arRunningScripts.get(i)).ScriptInstance == lScriptInstance) {
    try {
     sleep(lTime);
    } catch (Exception ex) {
    }
    return true;
   }
  }
  return false;
 }
 
 //set the socket connection structure
 public void setSocket(Socket sckt, String strName) {
  this.socket = sckt;
  SocketName = strName;
 }
 
 //set the script's return value
 static public void setScriptResult(long lScriptInstance, Object res) {
  TExecScript execscript = getScript(lScriptInstance);
  if (execscript != null)
   execscript.ScriptResult = res;
 }
 
 //Sets socketparams with listener data, to be included in the log message when the script completes
 static public void setSocketParams(long lScriptInstance, String strValue) {
  TExecScript execscript = getScript(lScriptInstance);
  if (execscript != null)
   execscript.SocketParams = strValue;
 }
 
 //set the script's task result value
 static public void setTaskResult(long lScriptInstance, int iResult, String strMessage) {
  TExecScript execscript = getScript(lScriptInstance);
  if (execscript != null) {
   execscript.TaskResult = iResult;
   execscript.TaskMessage = strMessage;
  }
  else {
   MainWin.appendToLog("TExecScript","setTaskResult",Thread.currentThread(),null,4,"Error in setTaskResult.  Cannot locate script to record result: " + strMessage);
  }
 }
 
 public Object getScriptResult() {
  return this.ScriptResult;
 }
 
 //Top level of control for the script execution
 public void executeScript() {
  start();  //starting a thread and executing it sequentially but separately.
  generatethread_loop : while (isAlive()) {
   if (!IsFinished) {
    yield();
    if (Math.random() < .1) { //periodic sleep
     try {
      Thread.sleep(1);
     } catch (Exception ex) {
     }
    }
   }
   else {
    break generatethread_loop;
   }
  }
 }

 //terminate the script's execution
 public void terminate() {
  this.Terminate = true;
 }
 
 //Sets the thread name
 public void setThreadName() {
  StringBuilder sb = new StringBuilder(this.ScriptID);
  String strTemp = "";

  if (arParams != null) {
   for (int i=0;i < arParams.length;i++) {
    sb.append("&" + arParams[i]);
   }
  }
  
  //if arguments not specified and short script name, then dynamically add script content to the name
  if (sb.toString().trim().equalsIgnoreCase(this.ScriptID) && sb.length() < 7 && this.arScriptCommands != null && this.arScriptCommands.size() > 0) {
   int iServerSockets = 0;
   for (int y=0;sb.length() < 128 && y < arScriptCommands.size();y++) {
    strTemp = ((TAppScriptsObject) arScriptCommands.get(y)).Command.trim();
    if (strTemp.length() > 0) {
     sb.append(" //" + strTemp + "//");
    }
   }
  }
  charutil.replaceAllSubstrings(sb,sb,"&","//amp//");
  charutil.replaceAllSubstrings(sb,sb,"//amp//","&amp;");
  charutil.replaceAllSubstrings(sb,sb,"<","&lt;");
  charutil.replaceAllSubstrings(sb,sb,"\"","&#34;");
  charutil.replaceAllSubstrings(sb,sb,"'","&#39;");
  
  if (sb.length() > 128) {
   sb.setLength(128);
   sb.append("...");
  }
  setName(sb.toString());
 }
 
 //Set the parameters
 public void setParameters(String[] arValues) {
  this.arParams = arValues;
  setThreadName();
 }
 
 //Set a single parameter
 public void setParameters(String strValue) {
  if (this.arParams == null) {
   this.arParams = new String[1];
  }
  this.arParams[0] = strValue;
  setThreadName();
 }
 
 //get param string
 public String getParamString() {
  if (this.arParams == null)
   return "";
  StringBuilder sb = new StringBuilder();
  for (int i=0;i < this.arParams.length;i++) {
   sb.append("&" + this.arParams[i]);
  }
  sb.deleteCharAt(0);
  return sb.toString();
 }
 
 //Hashtable child is copied into the script driver before script execution begins
 public void setScriptDriverValues(Hashtable hash) {
  this.hScriptDriverValues = hash;
 }
 
 //get hashtable containing script driver values after the script finishes execution or is terminated
 public Hashtable getScriptDriverValues() {
  return this.hScriptDriverValues;
 }
 
 public void setDebug(boolean b) {
  this.Debug = b;
 }
 
 public void run(){
  this.IsStarted = true;
  DebugStatus = "Status-1";
  java.util.Date dt=null;
  setThreadName();
  
  String strScriptID = this.ScriptID;
  if (strScriptID.length() > 6 && strScriptID.charAt(5) == '_')
   strScriptID = strScriptID.substring(6);
  TPerformanceScriptMark mark = new TPerformanceScriptMark(strScriptID,getParamString());  //destroyed at end of execution
  TFormulaEvaluator.Performance.addMark(mark);
  
  if (Debug) {
   MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,3,"Executing script: '" + this.ScriptName + "'");
   MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"Lines in script: " + this.arScriptCommands.size());
   for (int y=0;y < this.arScriptCommands.size();y++) {
    TAppScriptsObject script = (TAppScriptsObject) this.arScriptCommands.get(y);
    MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,Integer.toString(y) + "] " + script.Command);
   }
  }
  
  TAppDriversObject appDrivers = Application.AppDrivers.getAppDriversObject(ExecScriptDriverID);
  if (appDrivers == null) {
   MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,4,"Cannot locate script driver with ID of " + ExecScriptDriverID);
   return;
  }
  
  //initialize script driver...
  ExecScriptDriver = new TExecScriptDriver(Application,appDrivers,1,false);
  //copy in hashtable content of script driver, if provided
  if (hScriptDriverValues != null) {
   Enumeration eKeys = hScriptDriverValues.keys();
   while (eKeys.hasMoreElements()) {
    String strKey = (String) eKeys.nextElement();
    Object oValue = hScriptDriverValues.get(strKey);
    ExecScriptDriver.putField(strKey,0,oValue);
   }
  }
  
  DebugStatus = "Status-2";
  
  //update script driver with any command line parameters
  String strValue;
  StringBuilder sbArgs = new StringBuilder();
  if (arParams != null) {
   for (int i=0;i < arParams.length;i++) {
    ExecScriptDriver.putField("Arg" + Integer.toString(i+1),0,arParams[i]);
    if (sbArgs.length() > 0) {
     sbArgs.append("&");
    }
    sbArgs.append(arParams[i]);
   }
   //store all script args joined with & into Args
   ExecScriptDriver.putField("Args",0,sbArgs.toString());
  }
  
  DebugStatus = "Status-3";
  
  //provide scrolltable into the formula evaluator if the script requires it...
  if (ScrollTable != null) {
   ExecScriptDriver.getFormulaEvaluator().addAdditionalScriptDriver("$ActiveDriver",ScrollTable.AspectDriver);
  }
  
  DebugStatus = "Status-4";
  
  //register the script ID and instance with the formula evaluator
  ExecScriptDriver.getFormulaEvaluator().setScriptID(ScriptID,ScriptInstance);
  
  DebugStatus = "Status-5";
  
  //initialize the aspectdriver which is used with the formulaevaluator
  ExecScriptDriver.setAspectDriver(new TAspectDriver(Application,ExecScriptDriver.getAppDriversObject(),ExecScriptDriver,false,false));

  DebugStatus = "Status-6";
  
  //Add In alternative formula evaluator if specified
  if (AltFormulaEvaluator != null) {
   ExecScriptDriver.getFormulaEvaluator().setAltFormulaEvaluator(AltFormulaEvaluator);
  }

  DebugStatus = "Status-7";
  
  //Add in socket session if specified
  if (socket != null) {
   ExecScriptDriver.getFormulaEvaluator().addSocket(socket,SocketName);
  }
  
  DebugStatus = "Status-8";
  
  //construct the command set
  CommandSet = new TExecScriptCommandSet(this.ScriptID, ExecScriptDriver,this.arScriptCommands);
  
  //turn on profiling when the command set's profile expression evaluates to true
  boolean bProfile = false;
  String strProfileCommand = CommandSet.getProfileCommand();
  if (strProfileCommand.length() > 0) {
   Object oValue = ExecScriptDriver.getFormulaEvaluator().getFormulaValue(strProfileCommand,-1,-1);
   if (oValue instanceof Boolean)
    bProfile = (Boolean) oValue;
  }
  
  DebugStatus = "Status-9";
  
  //no commands that need initialization... immediately send back ready flag
  if (! CommandSet.getContainsInitializer()) {
   IsInitialized = true;
  }
  
  DebugStatus = "Status-10";
  
  String strParams = this.getParamString();
  //..get script ID without instance modifier
  String strLogScriptID = ExecScriptDriver.getFormulaEvaluator().getScriptIDForLog();
  MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,15,strLogScriptID,"","",0,false,strLogScriptID,(int) ScriptInstance,0,strParams,0);
  java.util.Date tm = new java.util.Date();
  long lExpr = 0;
  int iExprNest = 0;
  
  //get the agent profiler
  TAgentProfiler agentProfiler = TFormulaEvaluator.getAgentProfiler();
  TAgentProfilerObj agentProfilerObj = null;
  
  int i2 = 0;
  try {
   ExecScriptCommand = CommandSet.nextCommand();
   
   while (! Terminate && ExecScriptCommand != null) {
    
    DebugStatus = "Status-Loop " + Integer.toString(i2++);
    
    if (ExecScriptCommand.getCommand().indexOf("::node,") >= 0) {
     agentProfilerObj = agentProfiler.nodeExecuted(ExecScriptCommand.getCommand(),agentProfilerObj);
     ExecScriptCommand = CommandSet.nextCommand();
    }
    else {
     //wait while suspended, unless terminated
     while (Suspend > 0 && ! Terminate) {
      try {
       Thread.sleep(1000);
       if (Debug)
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Suspended");
      } catch (Exception ex) { }
     }
     if (! Terminate) {
      
      dt = new java.util.Date();

      if (ExecScriptCommand.isAssignment()) {

       String strVariable = ExecScriptCommand.getVariableName();
       String strExpression = ExecScriptCommand.getExpression();

       if (Debug) {
       }
       if (Debug) {
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Executing: " + ExecScriptCommand.getCommand());
       }

       //evalulate expression for this command
       Object oResult;
       try {
        oResult = ExecScriptDriver.FormulaEvaluator.getFormulaValue(strExpression,0,0);
        if (strExpression.toUpperCase().indexOf("SCRIPTEXEC") >= 0 || iExprNest > 0) {
         lExpr += (new java.util.Date().getTime() - dt.getTime());
         iExprNest = 0;
        }
        else if (strVariable.equalsIgnoreCase("sGreenlightIndirect") && objectutil.convertToString(oResult).toUpperCase().indexOf("SCRIPTEXEC") >= 0) {
         iExprNest = 1;
        }
       } catch (Exception ex) {
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"Error in script command: " + ExecScriptCommand.getCommand());
        throw ex;
       }
       if (Debug) {
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Result: " + oResult);
       }
       if (Debug && oResult == null) {
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Null returned in " + strExpression);
       }
       int iType = ExecScriptCommand.getCommandType();

       //only plain assignments with a result are recorded
       if (iType == 0 && oResult != null) {
        ExecScriptDriver.putField(strVariable,0,oResult);
        if (Debug) {
         MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Recorded: " + oResult + " in " + strVariable);
        }
       }
      }
      else {
       if (Debug)
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Flow control: " + ExecScriptCommand.getCommand());
      }

      Thread.yield();

      //setup for next command
      if (bProfile) {
       TExecScriptCommand cmd = ExecScriptCommand;
       ExecScriptCommand = CommandSet.nextCommand();
       CommandSet.updateProfile(cmd, dt, new java.util.Date());
      }
      else {
       ExecScriptCommand = CommandSet.nextCommand();
      }

      if (Debug) {
       if (ExecScriptCommand == null)
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] No more commands.");
       else
        MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] Got next command: " + ExecScriptCommand.getCommand());
      }
     }
    }
   }
  } catch (Exception ex) {
   MainWin.appendToLog("TExecScript","run",Thread.currentThread(),ex,10,"Exception in script " + ScriptID);
  }
  
  DebugStatus = "Status-11";
   
  if (Debug) {
   MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,10,"[script] All commands executed.");
  }

  strValue = strParams;
  //append listener params to script params
  if (SocketParams.length() > 0)
   strValue += "&" + SocketParams;
  int iElapsed = (int) (new java.util.Date().getTime() - tm.getTime());
  MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,16,strLogScriptID,"","",0,false,strLogScriptID,(int) ScriptInstance,iElapsed,strValue,(int) lExpr);

  //if profiling was turned on, output profiler results
  if (bProfile) {
   String strTemp = ScriptID;
   if (strTemp.length() > 6 && strTemp.charAt(5) == '_')
    strTemp = strTemp.substring(6);
   String strTempPath = TMainWin.Application.getTemporaryFiles();
   //special logic to add on client ID and client widget if this is a listener
   if (strTemp.equalsIgnoreCase("GreenLight_Client_Listener_Socket")) {
    String strClientID = objectutil.convertToString(ExecScriptDriver.getField("strClientID",0));
    String strClientContent = objectutil.convertToString(ExecScriptDriver.getField("strClientContent",0));
    String strWidget = charutil.getParamValue(strClientContent,"Widget",'&');
    String strContainerItemID = charutil.getParamValue(strClientContent,"ContainerItemID",'&');
    if (strClientID.length() > 0)
     strClientID = "_" + strClientID;
    if (strWidget.length() > 0)
     strWidget = "_" + strWidget;
    if (strContainerItemID.length() > 0)
     strContainerItemID = "_" + strContainerItemID;
    strTemp = charutil.replaceAllSubstrings("cmdprofile_" + strTemp + strClientID + strWidget + strContainerItemID + ".$$$","/","_");
    strTemp = charutil.replaceAllSubstrings(strTemp,"\\","_");
    strTempPath += strTemp;
   }
   else {
    //if the id contains an action or sensor, then strip down to the ID in the nested parameter
    if (strTemp.toUpperCase().indexOf(":ACTION=") >= 0) {
     strTemp = charutil.getParamValue(strTemp,"Action",':');
    }
    if (strTemp.toUpperCase().indexOf(":SENSOR=") >= 0) {
     strTemp = charutil.getParamValue(strTemp,"Sensor",':');
    }
    strTempPath += "cmdprofile_" + strTemp + ".$$$";
   }
   //get rid of illegal characters with filename
   strTempPath = charutil.removeChar(strTempPath,'\r');
   strTempPath = charutil.removeChar(strTempPath,'\n');
   strTempPath = charutil.replaceAllSubstrings(strTempPath,"  "," "); //replaces double spaces with a single space
   strTempPath = charutil.replaceAllSubstrings(strTempPath," ","_"); //replaces spaces with _
   strTempPath = charutil.replaceAllSubstrings(strTempPath,"\t","_"); //replaces tabs with _
   strTempPath = charutil.replaceAllSubstrings(strTempPath,"\"","");
   strTempPath = charutil.replaceAllSubstrings(strTempPath,"'","");
   CommandSet.outputProfile(strTempPath);
  }
  
  //if profile log is being used, output an entry
  if (fProfile != null) {
   DebugStatus = "Status-12";
   char[] cProfile = new char[277];
   String strTemp = ScriptID;
   
   char[] cSource = dateutil.formatDate(tmStart,"HHmmss").toCharArray();  //time   6
   System.arraycopy(cSource,0,cProfile,0,6);
   cSource = strTemp.toCharArray();
   System.arraycopy(cSource,0,cProfile,6,Math.min(128,strTemp.length()));  //script ID  128
   StringBuilder sbClientID = new StringBuilder();
   if (ScriptID.equalsIgnoreCase("GreenLight_Client_Listener_Socket")) {
    Object oValue = ExecScriptDriver.getField("strClientID",0);
    if (oValue == null)
     oValue = ExecScriptDriver.getField("strClientContent",0);
    sbClientID.append((String) oValue);
   }
   if (ScriptID.equalsIgnoreCase("GreenLight_getxmlHttpRequest"))
    sbClientID.append(ExecScriptDriver.getField("strUrl",0));
   if (ScriptID.equalsIgnoreCase("Aspect_Common_getCachedWidget"))
    sbClientID.append(ExecScriptDriver.getField("strName",0));
   if (ScriptID.equalsIgnoreCase("GreenLight_processContainerHtml")) {
    sbClientID.append((String) ExecScriptDriver.getField("strContent",0));
   }
   if (ScriptID.equalsIgnoreCase("Library_getDocumentContent")) {
    sbClientID.append((String) ExecScriptDriver.getField("strID",0));
   }
   if (ScriptID.equalsIgnoreCase("Aspect_Common_getContainerWidgetItem")) {
    sbClientID.append((String) ExecScriptDriver.getField("strWidget",0));
    sbClientID.append(" - " + (String) ExecScriptDriver.getField("strItemID",0));
    sbClientID.append(" - Text=" + Boolean.toString((Boolean) ExecScriptDriver.getField("bText",0)));
   }
   if (ScriptID.indexOf('.') >= 0) {
    for (int y=0;y < 5 && y < this.arScriptCommands.size();y++) {
     strTemp = ((TAppScriptsObject) this.arScriptCommands.get(y)).Command;
     sbClientID.append(strTemp + " ");
    }
   }
   if (sbClientID.toString().trim().length() == 0) {
    sbClientID.append(charutil.replaceAllSubstrings(getName(),ScriptID,""));
   }
   cSource = sbClientID.toString().toCharArray();
   System.arraycopy(cSource,0,cProfile,6+128,Math.min(128,sbClientID.length()));  // 128
   cSource = Long.toString(new java.util.Date().getTime() - tmStart.getTime()).toCharArray();
   System.arraycopy(cSource,0,cProfile,6+128+128,Math.min(6,cSource.length));  //6
   cSource = Long.toString(ProfileScriptCount).toCharArray();
   System.arraycopy(cSource,0,cProfile,6+128+128+6,Math.min(3,cSource.length));  //3
   cSource = Integer.toString(ProfileThreadCount).toCharArray();
   System.arraycopy(cSource,0,cProfile,6+128+128+6+3,Math.min(3,cSource.length));  //3
   cSource = Integer.toString(TFormulaEvaluator.getQueuedSocketCount()).toCharArray();
   System.arraycopy(cSource,0,cProfile,6+128+128+6+3+3,Math.min(3,cSource.length));  //3
   for (int y=0;y < cProfile.length;y++) {
    switch (cProfile[y]) {
     case '<':
      cProfile[y] = '[';
      break;
     case '>':
      cProfile[y] = '[';
      break;
     case '{':
      cProfile[y] = '[';
      break;
     case '}':
      cProfile[y] = '[';
      break;
     default:
      break;
    }
   }
   
   writeToProfileFile(new String(cProfile));
   DebugStatus = "Status-13";
  }
  
  DebugStatus = "Status-14";
  
  //dispose of the command set before the script driver
  CommandSet.dispose();
  
  DebugStatus = "Status-15";
  
  //save script driver values just in case we need to provide them to the parent... and dispose of the script driver
  hScriptDriverValues = new Hashtable();
  TDriverStruct driverStruct = ExecScriptDriver.getDriverStruct();
  for (int i=0;i < driverStruct.getFieldCount();i++) {
   String strID = driverStruct.getFieldID(i);
   Object oValue = ExecScriptDriver.getField(strID,0);
   if (oValue != null) {
    hScriptDriverValues.put(strID,oValue);
   }
  }
  
  if (ScriptID.equalsIgnoreCase("GreenLight_Client_Listener_Socket")) {
   mark.Params = objectutil.convertToString(ExecScriptDriver.getField("strClientContent",0));
   mark.SocketRequestNetwork = charutil.getParamValue(mark.Params,"Network",'&');
   mark.SocketRequestID = charutil.getParamValue(mark.Params,"ID",'&');
   mark.SocketIPAddress = objectutil.convertToString(ExecScriptDriver.getField("strIPAddress",0));
   //a client's direct socket (socketConnect) stays open and is handed on to the notification server
   if (mark.SocketRequestID.equalsIgnoreCase("socketConnect") && TFormulaEvaluator.NotificationServer != null) {
    TScriptSocket DirectSocket = ExecScriptDriver.getFormulaEvaluator().getScriptSocket(SocketName,true);
    if (DirectSocket != null) {
     DirectSocket.setDisposeOnClose(false);
     if (TNotificationServer.hashDirectSocket == null)
      TNotificationServer.hashDirectSocket = new Hashtable();
     Object OldSocket = TNotificationServer.hashDirectSocket.put(charutil.getParamValue(mark.Params,"HashId",'&'),DirectSocket);
     if (OldSocket != null && OldSocket != DirectSocket)
      ((TScriptSocket) OldSocket).dispose();
    }
   }
  }

  //remove random and user-agent values from the request parameters
  strValue = mark.Params.toUpperCase();
  if (strValue.length() > 0 && (strValue.indexOf("RANDOM") >= 0 || strValue.indexOf("USER-AGENT") >= 0)) {
   StringBuilder sb = new StringBuilder();
   String[] arTemp = charutil.getSubStringArray(mark.Params,'&',true);
   for (int y=0;y < arTemp.length;y++) {
    if (arTemp[y].toUpperCase().indexOf("RANDOM") < 0 && arTemp[y].toUpperCase().indexOf("USER-AGENT") < 0)
     sb.append("&" + arTemp[y]);
   }
   if (sb.length() > 0)
    sb.deleteCharAt(0);
   mark.Params = sb.toString();
  }
  
  //for return parameters, fix any embedded carriage controls
  mark.Params = charutil.replaceAllSubstrings(mark.Params,"\r","<br>");
  
  ExecScriptDriver.dispose();
  
  DebugStatus = "Status-16";
  removeFromHashedScripts(this);
  arScriptCommands.clear();
  
  DebugStatus = "Status-17";
  //Record task result in associated task, if present
  if (this.TaskSchedulerID != null) {
   TTaskScheduler taskscheduler = TTaskScheduler.getTaskScheduler(this.TaskSchedulerID);
   if (taskscheduler != null) {
    //if TaskMessage is null then set it to the script result string value
    if (TaskMessage == null)
     TaskMessage = objectutil.convertToString(this.ScriptResult);
    taskscheduler.recordResult(this.TaskSchedulerTaskName,TaskResult,TaskMessage,objectutil.convertToString(this.ScriptResult));
   }
   //append log that this task completed... with a default message if none was returned
   if (TaskMessage == null || TaskMessage.trim().length() == 0)
    TaskMessage = "Script did not return a message: " + ScriptID;
   MainWin.appendToLog("TExecScript","run",Thread.currentThread(),null,3,TaskMessage,TaskSchedulerID,TaskSchedulerTaskName,TaskResult,TaskManual,0L,this.TaskInstance);
  }
  
  DebugStatus = "Status-18";
  IsFinished = true;
  
  mark.destroy();
 }
 
 static public void resetProfiler() {
  if (fProfile != null) {
   try {
    fProfile.setLength(0);
   } catch (Exception ex) {
   }
  }
 }
 
 synchronized public void writeToProfileFile(String strInfo) {
  synchronized (sProfileWriteBuffer) {
   sProfileWriteBuffer.append(strInfo);
   if (sProfileWriteBuffer.length() > 32768) {
    try {
     fProfile.writeBytes(sProfileWriteBuffer.toString());
     sProfileWriteBuffer.setLength(0);
    } catch (Exception ex2) {
     System.out.println("Error writing to script profiler: " + ex2.toString());
    }
   }
  }
 }
 
}
