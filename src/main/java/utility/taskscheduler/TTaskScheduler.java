/*
 * Runs tasks that are defined as records of a data driver, checking them on a 30-second Swing
 * timer and also running them on demand. Each tick reloads the task list if a reload was
 * requested. It then starts one low-priority worker thread, which asks every enabled task whether
 * it is due and launches a TExecTaskThread for each task that is. The tick handler, the workers
 * and the public methods all share the arTasks list and the driver records. A reload is only
 * requested by loadTasks and is actually done at the start of a later tick. Running instances
 * register in a static table keyed by a random ID, and dispose must be called to detach the timer
 * and the driver.
 */
package utility.taskscheduler;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TAsciiCsvFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppActionObject;
import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.transport.TTransport;

/**
 * A task scheduler
 */
public class TTaskScheduler implements ActionListener {
	/**
	 * Read once when the class loads, so Aspect.MainWin must already be set before the class is
	 * first used.
	 */
	static private TMainWin MainWin = Aspect.MainWin;			// reference to main window
	static private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTTaskScheduler");
	static private TApplication Application = MainWin.Application;
	/**
	 * Also chooses special behaviour: "TaskScheduler" runs notification tests on each tick, and
	 * "Aspect_File_Set" sets the FileSetTaskExecuted token after each launch.
	 */
	private String DriverID = "";							// id of driver defining scheduled tasks
	public TAspectDriver AspectDriver = null;				// connection to data set
	/**
	 * Holds only tasks whose getIsEnabled() was true at the last reload. It is rebuilt by
	 * processloadTasksRequest and read by the worker thread and the lookup methods.
	 */
	private ArrayList arTasks = new ArrayList();			// list of tasks (TScheduledTasks)
	private boolean Enabled = false;						// true if enabled
	/**
	 * Set by actionPerformed before the worker thread starts and cleared by that thread or by an
	 * early return, so at most one worker per instance runs at a time.
	 */
	private boolean ExecutingTasks = false;					// true if executing tasks
	private long tmLastExecution = 0;						// time of last task execution
	private String LastMessage = "Initialized";				// last message
	private java.util.Date dtInitialized = new java.util.Date();  // date task scheduler was initialized
	/**
	 * Key of this instance in hashTaskScheduler and the scheduler ID passed to scripts started by
	 * TExecTaskThread.
	 */
	private String ID = TPasswordService.generateSalt(24);  // unique id
	private javax.swing.Timer CallbackTimer = null;			// callback timer
	/**
	 * Static, so it records the latest tick of any instance that got past the initialization wait.
	 */
	public static long tmLastCallbackTimerEvent = 0;		// time of last callback timer firing
	/**
	 * Counts pending reload requests; any value above zero makes the next tick reload, and
	 * processloadTasksRequest resets it to 0 or 1.
	 */
	private int RequestLoadTasks = 0;						// loadTasks requested
	/**
	 * When true, each task launch waits for that task (and, for scripts, the script thread) to end
	 * before the next task is checked.
	 */
	private boolean RunExclusive = false;					// true to run this task exclusive of other tasks
	
	/**
	 * Shared by all instances, it gives the per-pass average written to the
	 * TaskSchedulerActionPerformed* application tokens.
	 */
	private static long cExecutingTasks = 0;				// number of executions of this function
	private static long TotalElapsedTime = 0;				// total elapsed time
	private long cExecutingTasksThis = 0;					// number of executions of this function by this task scheduler
	private long TotalElapsedTimeThis = 0;					// total elapsed time by this task scheduler
	/**
	 * Registry read by getTaskScheduler; entries are added at the end of the constructor and
	 * removed by dispose.
	 */
	static private Hashtable hashTaskScheduler = new Hashtable();	// hashtable of active task scheduler ids
	/**
	 * Becomes true on the first tick after the AspectCommonCachedWidgetsComplete token reads
	 * "yes"; until then ticks do nothing.
	 */
	boolean bProgramInitialized = false;
	
	/**
	 * initialize a task scheduler with the specified driver
	 */
	public TTaskScheduler(String DriverID, boolean Enabled, boolean RunExclusive) {
		// CallbackTimer is an instance field and still null here, so each new scheduler starts its
		// own timer with this instance as listener.
		if (CallbackTimer == null) {
			CallbackTimer = new javax.swing.Timer((int)(1000*30), this);  // fire every 30 seconds
			CallbackTimer.start();
		} else {
			CallbackTimer.addActionListener(this);
		}
		this.DriverID = DriverID;
		this.Enabled = Enabled;
		this.RunExclusive = RunExclusive;
		// Opens the task definition data set; setActiveFilter("true", true) below selects every
		// record.
		AspectDriver = new TAspectDriver(this.DriverID, 1, true, false, "");
		AspectDriver.setActiveFilter("true", true);  // load all
		
		if (Debug) System.out.println("TaskScheduler initialized.  ID=" + ID + " Driver=" + this.DriverID);
		if (Enabled) {
			MainWin.appendToLog("TTaskScheduler", "init", Thread.currentThread(), null, 3, "Starting task scheduler (" + DriverID + ")");
			// loadTasks only raises RequestLoadTasks, so the tasks are actually read on the first
			// timer tick after initialization completes.
			loadTasks();
		}
		hashTaskScheduler.put(ID, this);
	}

	
	/**
	 * deactivate this task scheduler
	 */
	public void dispose() {
		// Removes the registry entry, closes the driver and detaches the timer; a worker or task
		// thread that is already running is not stopped.
		hashTaskScheduler.remove(ID);
		AspectDriver.dispose();
		CallbackTimer.removeActionListener(this);
		CallbackTimer.stop();
		arTasks.clear();
		if (Debug) System.out.println("TaskScheduler terminated.  ID=" + ID + " Driver=" + DriverID);
	}

	
	/**
	 * get the task scheduler stats as HTML
	 */
	static public String toHtmlStats() {
		// Builds one HTML table row per scheduler and a totals row, using the getters on each
		// instance.
		StringBuilder StrBld = new StringBuilder();
		// getInstance returns a SimpleDateFormat in practice, which the cast relies on to apply
		// the millisecond pattern.
		DateFormat df = DateFormat.getInstance();
		((SimpleDateFormat)df).applyPattern("MM-dd-yyyy HH:mm:ss:SSS");
		int cTotalTasks = 0;
		int cTotalExecutions = 0;
		long TotalTime = 0;

		StrBld.append("<table>\n");
		StrBld.append("\t<tr><th align='left'>Driver</th><th align='left'>Enabled</th><th align='left'>Exclusive</th><th align='left'>Tasks</th><th align='left'>Loops</th><th align='left'>Avg Time (ms)</th><th align='left'>Last Execution</th><th align='left'>Last Message</th></tr>\n");
		//get list of all task schedulers from the formula evaluator
		java.util.Hashtable hashTaskSchedulers = utility.TFormulaEvaluator.getTaskSchedulers();
		// The rows come from TFormulaEvaluator's table of schedulers, not from this class's
		// hashTaskScheduler.
		for (Enumeration e = hashTaskSchedulers.keys() ; e.hasMoreElements() ;) {
			String ID1 = (String) e.nextElement();
			TTaskScheduler TaskScheduler = (TTaskScheduler) hashTaskSchedulers.get(ID1);
			StrBld.append("\t<tr><td>" + TaskScheduler.getDriverID() + "</td>");
			StrBld.append("\t<td>" + TaskScheduler.isEnabled() + "</td>");
			StrBld.append("\t<td>" + TaskScheduler.getRunExclusive() + "</td>");
			StrBld.append("\t<td align='right'>" + TaskScheduler.arTasks.size() + "</td>");
			StrBld.append("\t<td align='right'>" + TaskScheduler.getExecutionCount() + "</td>");
			StrBld.append("\t<td align='right'>" + TaskScheduler.getAverageElapsedTime() + "</td>");
			// A scheduler that has never ticked shows tmLastExecution 0, which formats as the
			// epoch date.
			StrBld.append("\t<td>" + df.format(TaskScheduler.getLastExecutionTime()) + "</td>");
			StrBld.append("\t<td>" + TaskScheduler.getLastMessage() + "</td></tr>\n");
			cTotalTasks = cTotalTasks + TaskScheduler.arTasks.size();
			cTotalExecutions = (int) (cTotalExecutions + TaskScheduler.getExecutionCount());
			TotalTime = TotalTime + TaskScheduler.getTotalElapsedTime();
		}
		//add totals line
		if (cTotalExecutions > 0) {
			StrBld.append("\t<tr><td>Total</td>");
			StrBld.append("\t<td>&nbsp;</td>");
			StrBld.append("\t<td>&nbsp;</td>");
			StrBld.append("\t<td align='right'>" + cTotalTasks + "</td>");
			StrBld.append("\t<td align='right'>" + cTotalExecutions + "</td>");
			StrBld.append("\t<td align='right'>" + (int)(TotalTime/cTotalExecutions) + "</td>");
			StrBld.append("\t<td>&nbsp;</td>");
			StrBld.append("\t<td>&nbsp;</td></tr>\n");
		}
		StrBld.append("</table>\n");
		return StrBld.toString();
	}	
	
	
	/**
	 * get the number of tasks executed by this task scheduler
	 */
	public long getExecutionCount() {
		// Counts completed worker passes of this scheduler, not individual task runs.
		return cExecutingTasksThis;
	}
	
	/**
	 * get the total elapsed time of tasks executed by this task scheduler.
	 */
	public long getTotalElapsedTime() {
		return TotalElapsedTimeThis;
	}
	
	/**
	 * get the average elapsed time of tasks executed by this task scheduler
	 */
	public long getAverageElapsedTime() {
		// Returns 0 before any pass, avoiding division by zero; otherwise integer milliseconds per
		// pass, rounded down.
		if (cExecutingTasksThis == 0) return 0;
		return TotalElapsedTimeThis / cExecutingTasksThis;
	}
	
	/**
	 * set the run exclusive status of the task scheduler
	 * when run exclusive is true a new task will not be started until
	 * the currently running task has completed.
	 */
	public void setRunExclusive(boolean b) {
		// Read by the worker loop and by running task threads, so the change affects launches that
		// have not yet reached their wait.
		RunExclusive = b;
	}

	
	/**
	 * get the id of the driver from which tasks are defined
	 */
	public String getDriverID() {
		return DriverID;
	}
	

	/**
	 * set the enabled value
	 */
	public void setEnabled(boolean NewValue) {
		// Enabling requests a reload for the next tick. Disabling leaves arTasks as is; ticks then
		// return early with "Not enabled".
		Enabled = NewValue;
		if (Enabled) loadTasks();
	}
	
	
	/**
	 * get the enabled setting
	 */
	public boolean isEnabled() {
		return Enabled;
	}

	
	/**
	 * get the last message
	 */
	public String getLastMessage() {
		return LastMessage;
	}
	
	
	/**
	 * get the date and time of the last execution of a task
	 */
	public java.util.Date getLastExecutionTime() {
		// Returns a new Date each call; the time is set by actionPerformed when a tick passes the
		// enabled check.
		return new java.util.Date(tmLastExecution);
	}
	
	/**
	 * get the run exclusive status
	 */
	public boolean getRunExclusive() {
		return RunExclusive;
	}
	
	
	/**
	 * get the list of enabled task indexes, separated by pipe characters
	 */
	public String getEnabledTasks() {
		// Scans every physical record by absolute index, so indices match putFieldAbsolute
		// positions. Both TaskEnabled and used must hold Boolean values; for example, records 0
		// and 3 qualifying give "0|3".
		StringBuilder bld = new StringBuilder();
		int cPhysicalRecordCount = AspectDriver.getAbsoluteRecordCount();
		for (int r = 0; r < cPhysicalRecordCount; r++) {
			Boolean b = (Boolean) AspectDriver.getFieldAbsolute("TaskEnabled", r);
			if (b.booleanValue()) {
				b = (Boolean) AspectDriver.getFieldAbsolute("used", r);
				if (b.booleanValue()) {
					if (bld.length() > 0) bld.append("|");
					bld.append(Integer.toString(r));
				}
			}
		}
		return bld.toString();
	}
	
	
	/**
	 * set the list of enabled tasks, separated by pipes
	 */
	public void setEnabledTasks(String ls) {
		// Only turns TaskEnabled on for the listed indices; other records are not cleared, and the
		// in-memory task list changes only after a later reload.
		String sar[] = charutil.getSubStringArray(ls, '|', true);
		if (sar != null) {
			for (int i=0; i < sar.length; i++) {
				AspectDriver.putFieldAbsolute("TaskEnabled", charutil.ival(sar[i]), Boolean.TRUE);
			}
		}
	}
	
	
	/**
	 * get the task info and load into the aspect driver
	 */
	public void getTaskInfo(TAspectDriver Driver) {
		// Appends one new record to the given driver for each currently loaded task, copying its
		// schedule, last result and content fields.
		for (int t=0; t < arTasks.size(); t++) {
			TScheduledTask Task = (TScheduledTask) arTasks.get(t);
			int r = Driver.initializeNewRecord();
			Driver.putFieldAbsolute("DriverID", r, DriverID);
			Driver.putFieldAbsolute("TaskName", r, Task.getTaskName());
			Driver.putFieldAbsolute("Category1", r, Task.getTaskCategory1());
			Driver.putFieldAbsolute("Category2", r, Task.getTaskCategory2());
			Driver.putFieldAbsolute("TaskDescription", r, Task.getTaskDescription());
			Driver.putFieldAbsolute("TaskEventType", r, Task.getTaskEventType());
			Driver.putFieldAbsolute("TaskTarget", r, Task.getTaskTarget());
			Driver.putFieldAbsolute("TaskParams", r, Task.getTaskParams());
			Driver.putFieldAbsolute("TaskInitialStartTime", r, Task.TaskInitialStartTime);
			Driver.putFieldAbsolute("TaskLastExecuted", r, Task.getTaskLastExecuted());
			Driver.putFieldAbsolute("TaskNextExecution", r, Task.getNextExecTime());
			Driver.putFieldAbsolute("TaskIntervalType", r, Task.TaskIntervalType);
			Driver.putFieldAbsolute("TaskYearsBetweenExecution", r, Task.TaskYearsBetweenExecution);
			Driver.putFieldAbsolute("TaskMonthsBetweenExecution", r, Task.TaskMonthsBetweenExecution);
			Driver.putFieldAbsolute("TaskDaysBetweenExecution", r, Task.TaskDaysBetweenExecution);
			Driver.putFieldAbsolute("TaskHoursBetweenExecution", r, Task.TaskHoursBetweenExecution);
			Driver.putFieldAbsolute("TaskMinutesBetweenExecution", r, Task.TaskMinutesBetweenExecution);
			Driver.putFieldAbsolute("TaskSecondsBetweenExecution", r, Task.TaskSecondsBetweenExecution);
			Driver.putFieldAbsolute("TaskResult", r, Task.TaskResult);
			Driver.putFieldAbsolute("TaskFinish_Time", r, Task.TaskFinish_Time);
			Driver.putFieldAbsolute("TaskMessage", r, Task.TaskMessage);
			Driver.putFieldAbsolute("TaskAltName", r, Task.TaskAltName);
			Driver.putFieldAbsolute("TaskLast_State", r, Task.TaskLast_State);
			Driver.putFieldAbsolute("TaskContent", r, Task.TaskContent);
			Driver.putFieldAbsolute("TaskLast_Content_Update", r, Task.TaskLast_Content_Update);
			Driver.putFieldAbsolute("TaskContent_Is_External", r, Task.TaskContent_Is_External);
			// These fields are copied only when the target driver's structure defines them, so a
			// smaller result structure still works.
			if (Driver.DriverStruct.containsField("Post_To_Ftp_Host")) Driver.putFieldAbsolute("Post_To_Ftp_Host", r, Task.getField("Post_To_Ftp_Host"));
			if (Driver.DriverStruct.containsField("Post_To_Ftp_Enabled")) Driver.putFieldAbsolute("Post_To_Ftp_Enabled", r, Task.getField("Post_To_Ftp_Enabled"));
			if (Driver.DriverStruct.containsField("Post_To_Ftp_Filename")) Driver.putFieldAbsolute("Post_To_Ftp_Filename", r, Task.getField("Post_To_Ftp_Filename"));
			if (Driver.DriverStruct.containsField("Post_To_Email_Enabled")) Driver.putFieldAbsolute("Post_To_Email_Enabled", r, Task.getField("Post_To_Email_Enabled"));
			if (Driver.DriverStruct.containsField("Post_To_Email_AddressTo")) Driver.putFieldAbsolute("Post_To_Email_AddressTo", r, Task.getField("Post_To_Email_AddressTo"));
			if (Driver.DriverStruct.containsField("Post_To_Email_AsAttachment")) Driver.putFieldAbsolute("Post_To_Email_AsAttachment", r, Task.getField("Post_To_Email_AsAttachment"));
			if (Driver.DriverStruct.containsField("Post_To_Email_Body")) Driver.putFieldAbsolute("Post_To_Email_Body", r, Task.getField("Post_To_Email_Body"));
			if (Driver.DriverStruct.containsField("Post_To_Email_Subject")) Driver.putFieldAbsolute("Post_To_Email_Subject", r, Task.getField("Post_To_Email_Subject"));
			if (Driver.DriverStruct.containsField("Post_To_File_Enabled")) Driver.putFieldAbsolute("Post_To_File_Enabled", r, Task.getField("Post_To_File_Enabled"));
			if (Driver.DriverStruct.containsField("Post_To_File_Filename")) Driver.putFieldAbsolute("Post_To_File_Filename", r, Task.getField("Post_To_File_Filename"));
			if (Driver.DriverStruct.containsField("Post_To_File_Overwrite")) Driver.putFieldAbsolute("Post_To_File_Overwrite", r, Task.getField("Post_To_File_Overwrite"));
			if (Driver.DriverStruct.containsField("TaskPost_To_Email_FileExt")) Driver.putFieldAbsolute("TaskPost_To_Email_FileExt", r, Task.getField("TaskPost_To_Email_FileExt"));
			if (Driver.DriverStruct.containsField("TaskLast_State_Check")) Driver.putFieldAbsolute("TaskLast_State_Check", r, Task.getField("TaskLast_State_Check"));
			if (Driver.DriverStruct.containsField("TaskLastResultMessage")) Driver.putFieldAbsolute("TaskLastResultMessage", r, Task.getField("TaskLastResultMessage"));
			if (Driver.DriverStruct.containsField("TaskState_Expression_Description")) Driver.putFieldAbsolute("TaskState_Expression_Description", r, Task.getField("TaskState_Expression_Description"));
			if (Driver.DriverStruct.containsField("TaskConditional_Expression_Description")) Driver.putFieldAbsolute("TaskConditional_Expression_Description", r, Task.getField("TaskConditional_Expression_Description"));
			if (Driver.DriverStruct.containsField("Elapse_Time_Eval_Condition")) Driver.putFieldAbsolute("Elapse_Time_Eval_Condition", r, Task.getField("Elapse_Time_Eval_Condition"));
			if (Driver.DriverStruct.containsField("Elapse_Time_Eval_State")) Driver.putFieldAbsolute("Elapse_Time_Eval_State", r, Task.getField("Elapse_Time_Eval_State"));
			if (Driver.DriverStruct.containsField("Specific_Day_Of_Month")) Driver.putFieldAbsolute("Specific_Day_Of_Month", r, Task.getField("Specific_Day_Of_Month"));

			// The three expression fields are stored without a leading "=", for example "=a+b"
			// becomes "a+b"; null values are left unset.
			String s = (String) Task.getField("TaskConditional_Expression");
			if (s != null) {
				if (s.startsWith("=")) s = s.substring(1);
				Driver.putFieldAbsolute("TaskConditional_Expression", r, s);
			}
			
			s = (String) Task.getField("TaskState_Function");
			if (s != null) {
				if (s.startsWith("=")) s = s.substring(1);
				Driver.putFieldAbsolute("TaskState_Function", r, s);
			}
			
			s = (String) Task.getField("TaskExpression");
			if (s != null) {
				if (s.startsWith("=")) s = s.substring(1);
				Driver.putFieldAbsolute("TaskExpression", r, s);
			}
			
		}
	}
	
	
	/**
	 * set task params
	 */
	public String setTaskParams(String sTaskName, boolean bCreateNew, String sParams) {
		
		// Prints each physical record's name and enabled flag to the console before and after the
		// update.
		int cPhysicalRecordCount = AspectDriver.getAbsoluteRecordCount();
		for (int r = 0; r < cPhysicalRecordCount; r++) {
			System.out.println(r + ": " + AspectDriver.getFieldAbsolute("TaskName", r) + " " + AspectDriver.getFieldAbsolute("TaskEnabled", r));
		}
		
		
		// Finds the first absolute record whose TaskName equals the given name in double quotes.
		// Without bCreateNew, a missing task returns an error message instead of "ok".
		String sFilter = "TaskName=\"" + sTaskName + "\"";
		int intRecord = AspectDriver.getMatchingRecordAbsolute(sFilter, 0);
		System.out.println("setTaskParams: intRecord=" + intRecord + " sFilter=" + sFilter);
		if (intRecord < 0) {
			if (!bCreateNew) {
				String msg = "Error in setTaskParams.  Task named " + sTaskName + " does not exist";
				System.out.println(msg);
				return msg;
			}
			//create new task
			intRecord = AspectDriver.initializeNewRecord(AspectDriver.AppDriverObj.InsertMode, -1);
			AspectDriver.putFieldAbsolute("TaskName", intRecord, sTaskName);
			System.out.println("setTaskParams: created new task: intRecord=" + intRecord);
		}
		// Marks the record as used, the second condition getEnabledTasks checks besides
		// TaskEnabled.
		AspectDriver.putFieldAbsolute("used", intRecord, Boolean.TRUE);
		// sParams is a comma list of field=value pairs. Extra "=" pieces are rejoined into the
		// value, so "TaskExpression=x=1" sets TaskExpression to "x=1". Pieces without "=" are
		// skipped.
		String sar[] = charutil.getSubStringArray(sParams, ',', true);
		if (sar != null) {
			for (int i=0; i < sar.length; i++) {
				String sar2[] = charutil.getSubStringArray(sar[i], '=', true);
				if ((sar2 != null) && (sar2.length > 1)) {
					String sParam = sar2[1];
					for (int i2=2; i2 < sar2.length; i2++) {
						sParam = sParam + "=" + sar2[i2]; 
					}
					// Unknown field names are logged and ignored. Known ones have their text
					// converted to the field's declared type before being stored.
					TDriverStructRecord FieldDef = AspectDriver.getDriverStruct().getField(sar2[0]);
					if (FieldDef == null) {
						String msg = "Invalid field in setTaskParams: " + sar2[0];
						MainWin.appendToLog("TTaskScheduler", "setTaskParams", Thread.currentThread(), null, 4, msg);
					} else {
						System.out.println("Setting task field: " + FieldDef.ID + " = " + sParam + " r=" + intRecord);
						Object o = objectutil.convertStringToFieldType(FieldDef.FieldType, sParam, -1);
						AspectDriver.putFieldAbsolute(sar2[0], intRecord, o);
					}
				}
			}
		}
		// Called after all puts so the changed record is handled before the reload request.
		AspectDriver.clearWriteBuffer();
		
		System.out.println("setTaskParams: TaskEnabled=" + AspectDriver.getFieldAbsolute("TaskEnabled", intRecord));

		cPhysicalRecordCount = AspectDriver.getAbsoluteRecordCount();
		for (int r = 0; r < cPhysicalRecordCount; r++) {
			System.out.println(r + ": " + AspectDriver.getFieldAbsolute("TaskName", r) + " " + AspectDriver.getFieldAbsolute("TaskEnabled", r));
		}
		
		
		//reload tasks so this change takes effect
		loadTasks();
		
		return "ok";
	}
	
	
	/**
	 * get a task
	 */
	public TScheduledTask getTask(String sTaskName) {
		// Case-insensitive search of loaded tasks only, so tasks that were disabled at the last
		// reload return null.
		for (int t=0; t < arTasks.size(); t++) {
			TScheduledTask Task = (TScheduledTask) arTasks.get(t);
			if (Task.getTaskName().equalsIgnoreCase(sTaskName)) return Task;
		}
		return null;
	}
	
	/**
	 * get the task tooltip
	 */
	public String getTaskTooltip(String sTaskName) {
		//locate task record
		String sFilter = "TaskName=\"" + sTaskName + "\"";
		// Reads from the driver records rather than arTasks, so it also works for tasks that are
		// not currently loaded.
		int r = AspectDriver.getMatchingRecordAbsolute(sFilter, 0);
		if (r < 0) {
			String msg = "Error in getTaskTooltip.  Task named '" + sTaskName + "' not found'";
			MainWin.appendToLog("TTaskScheduler", "getTaskTooltip", Thread.currentThread(), null, 4, msg);
			return "";
		}
		String sTaskExpresion = (String) AspectDriver.getFieldAbsolute("TaskExpression", r);
		String sTaskState_Function = (String) AspectDriver.getFieldAbsolute("TaskState_Function", r);
		String sTaskConditional_Expression = (String) AspectDriver.getFieldAbsolute("TaskConditional_Expression", r);
		String sTooltipWithToken = (String) AspectDriver.getFieldAbsolute("tooltipWithToken", r);
		// A record without a tooltip template gives an empty string. The three expression fields
		// are expected to be non-null, since startsWith is called on them.
		if (sTooltipWithToken == null) return "";
		if (sTaskExpresion.startsWith("=")) sTaskExpresion = sTaskExpresion.substring(1);
		if (sTaskState_Function.startsWith("=")) sTaskState_Function = sTaskState_Function.substring(1);
		if (sTaskConditional_Expression.startsWith("=")) sTaskConditional_Expression = sTaskConditional_Expression.substring(1);
		//now replace < with #60
		sTaskExpresion = charutil.replaceAllSubstrings(sTaskExpresion, "<", "#60");
		sTaskState_Function = charutil.replaceAllSubstrings(sTaskState_Function, "<", "#60");
		sTaskConditional_Expression = charutil.replaceAllSubstrings(sTaskConditional_Expression, "<", "#60");
		//now replace > with #62
		sTaskExpresion = charutil.replaceAllSubstrings(sTaskExpresion, ">", "#62");
		sTaskState_Function = charutil.replaceAllSubstrings(sTaskState_Function, ">", "#62");
		sTaskConditional_Expression = charutil.replaceAllSubstrings(sTaskConditional_Expression, ">", "#62");
		String sTooltip = charutil.replaceSubstring(sTooltipWithToken, "~TaskState_Function~", sTaskState_Function);
		sTooltip = charutil.replaceSubstring(sTooltip, "~TaskExpression~", sTaskExpresion);
		sTooltip = charutil.replaceSubstring(sTooltip, "~TaskConditional_Expression~", sTaskConditional_Expression);
		return sTooltip;
	}
	
	/**
	 * get true if task is defined
	 */
	public boolean isTaskDefined(String sTaskName) {
		TScheduledTask Task = getTask(sTaskName);
		if (Task == null) return false;
		return true;
	}
	
	/**
	 * get true if task is enabled
	 */
	public boolean isTaskEnabled(String sTaskName) {
		// Tests membership in arTasks, which after a reload holds only enabled tasks, so the
		// answer reflects the state at the last reload.
		for (int t=0; t < arTasks.size(); t++) {
			TScheduledTask Task = (TScheduledTask) arTasks.get(t);
			if (Task.getTaskName().equalsIgnoreCase(sTaskName)) return true;
		}
		return false;
	}
	
	
	/**
	 * enable or disable a task
	 */
	public String enableTask(String sTaskName, boolean bEnable) {
		//locate task record
		String sFilter = "TaskName=\"" + sTaskName + "\"";
		// Writes the flag to the driver record; the loaded task list changes only when the
		// requested reload runs on a later tick.
		int r = AspectDriver.getMatchingRecordAbsolute(sFilter, 0);
		if (r < 0) {
			String msg = "Error in enableTask.  Task named '" + sTaskName + "' not found'";
			MainWin.appendToLog("TTaskScheduler", "enableTask", Thread.currentThread(), null, 4, msg);
			return msg;
		}
		AspectDriver.putFieldAbsolute("TaskEnabled", r, bEnable);
		loadTasks();  // reload tasks so that the enable change takes effect
		return "ok";
	}
	
	
	/**
	 * execute a specific task immediately on demand
	 */
	public String execTask(String sTaskName) {
		// Only loaded tasks can be run. The manual flag keeps the next scheduled time unchanged,
		// and the method returns "ok" as soon as the thread starts, without waiting for it.
		TScheduledTask Task = getTask(sTaskName);
		if (Task == null) {
			String msg = "Error in execTask.  Task not found: " + sTaskName;
			MainWin.appendToLog("TTaskScheduler", "recordTaskResult", Thread.currentThread(), null, 4, msg);
			return msg;
		}
		TExecTaskThread T = new TExecTaskThread(Task, true);
		T.start();
		if (DriverID.equalsIgnoreCase("Aspect_File_Set")) Application.setTokenValue("FileSetTaskExecuted", Long.toString((new java.util.Date()).getTime()));
		return "ok";
	}
	
	
	/**
	 * get the task current content
	 */
	public String getTaskContent(String sTaskName) {
		TScheduledTask Task = getTask(sTaskName);
		if (Task == null) return null;
		// stateChanged returns a new state or null. Only on a change is the state saved and the
		// task run, and the caller is blocked until that thread ends so the content returned below
		// is current.
		String sState = Task.stateChanged();
		if (sState != null) {
			Task.setTaskLast_State(sState);
			//queue task for content to be updated, but wait for it to update
			TExecTaskThread T = new TExecTaskThread(Task, true);
			T.start();
			while (T.isAlive()) {
				Thread.yield();
				// Yields on each spin and sleeps 1 ms on about one spin in ten.
				if (Math.random() < .1) try { Thread.sleep(1);} catch (Exception e) {};
			}
		}
		return Task.getTaskContent();
	}
	
	
	/**
	 * set the tasks flag to force load tasks next time through
	 * multiple requests are only processed once in order to avoid lots of
	 * loadTasks() requests without execution in between
	 */
	public void loadTasks() {
		MainWin.appendToLog("TTaskScheduler", "processloadTasksRequest", Thread.currentThread(), null, 3, "TTaskScheduler:" + DriverID + " loadTasks requested");
		// Several calls before the next tick cause only one reload, since any count above zero
		// triggers it.
		RequestLoadTasks++;
	}


	/**
	 * process a request to load tasks
	 */
	public void processloadTasksRequest() {
		MainWin.appendToLog("TTaskScheduler", "processloadTasksRequest", Thread.currentThread(), null, 3, "TTaskScheduler:" + DriverID + " processloadTasksRequest started. RequestLoadTasks=" + RequestLoadTasks);
		// If another thread calls loadTasks while this reload runs, the count will differ
		// afterwards and the reload is repeated on the next tick.
		int iCurrentLoadTasksV = RequestLoadTasks;  // capture current count in case it changes in this loop
		try {
			// Old tasks are keyed by upper-cased name so timing data can be matched
			// case-insensitively to the rebuilt tasks.
			Hashtable hTasks = new Hashtable();  // list of existing tasks, so we can transfer next execution time to the reloaded tasks
			for (int t=0; t < arTasks.size(); t++) {
				TScheduledTask Task = (TScheduledTask) arTasks.get(t);
				hTasks.put(Task.getTaskName().toUpperCase(), Task);
			}
			AspectDriver.clearBuffer();
			// a text file is held in memory: read it again as it now stands
			if (AspectDriver.F instanceof TAsciiCsvFile) AspectDriver.F.makeEditableFile();
			AspectDriver.setActiveFilter("true", true);
			// arTasks is emptied before rebuilding. An exception below leaves it holding only the
			// tasks added before the failure.
			arTasks.clear();
			for (int r=0; r < AspectDriver.getRecordCount(); r++) {
				// Each task is built from the underlying file at the record's absolute disk index,
				// not from the filtered position r.
				TScheduledTask Task = new TScheduledTask(AspectDriver.F, AspectDriver.getAbsoluteDiskIndex(r));
				if (Task.getIsEnabled()) {
					//Transfer next execution time to this task from the old task, and a later run it recorded
					if (hTasks.containsKey(Task.getTaskName().toUpperCase())) {
						TScheduledTask OldTask = (TScheduledTask) hTasks.get(Task.getTaskName().toUpperCase());
						// Keeps the old next-run time so a reload does not reset the schedule. The
						// later of the two last-run dates is kept, so a run recorded only in
						// memory is not lost.
						Task.TaskNextExecution = OldTask.TaskNextExecution;
						java.util.Date dtRan = OldTask.getTaskLastExecuted();
						if (dtRan != null && (Task.getTaskLastExecuted() == null || dtRan.after(Task.getTaskLastExecuted()))) Task.setTaskLastExecuted(dtRan);
					}
					arTasks.add(Task);
				}
			}
		} catch(Exception e) {
			MainWin.appendToLog("TTaskScheduler", "processloadTasksRequest", Thread.currentThread(), null, 3, "TTaskScheduler:" + DriverID + " processloadTasksRequest " + e.toString());
			e.printStackTrace();
		}
		//if loadtasks has been requested (i.e., another thread has put the load in the queue) then do not clear counter
		if (RequestLoadTasks == iCurrentLoadTasksV) RequestLoadTasks = 0;  else RequestLoadTasks = 1;
		MainWin.appendToLog("TTaskScheduler", "processloadTasksRequest", Thread.currentThread(), null, 3, "TTaskScheduler:" + DriverID + " processloadTasksRequest complete. RequestLoadTasks=" + RequestLoadTasks);
	}
	

	/**
	 * record the result of a task
	 * content is updated only when content is supplied and the driver defines a TaskContent field
	 */
	public boolean recordResult(String sTaskName, int intResult, String sMessage, String sContent) {
		// The name must exist both as a driver record and as a loaded task; if several loaded
		// tasks match, the last one in the list is used.
		if (AspectDriver.getMatchingRecordAbsolute("TaskName=\"" + sTaskName + "\"", 0) < 0) {
			MainWin.appendToLog("TTaskScheduler", "recordTaskResult", Thread.currentThread(), null, 4, "Invalid task name in recordTaskResult: " + sTaskName);
			return false;
		}
		TScheduledTask SchedTask = null;
		for (int t=0; t < arTasks.size(); t++) {
			TScheduledTask Task = (TScheduledTask) arTasks.get(t);
			if (Task.TaskName.equalsIgnoreCase(sTaskName)) {
				SchedTask = Task;
			}
		}
		if (SchedTask == null) {
			System.out.println("Cannot locate task named " + sTaskName + " in recordResult()");
			return false;
		}
		java.util.Date tmFinish = new java.util.Date();
		SchedTask.setTaskResult(intResult);
		SchedTask.setTaskFinish_Time(tmFinish);
		SchedTask.setTaskMessage(sMessage);
		// Content, state and the result message are updated and the task's transport run only when
		// content is given and the driver defines TaskContent; result, finish time and message are
		// always set.
		if ((sContent != null) && (AspectDriver.isFieldDefined("TaskContent"))) {
			SchedTask.setTaskContent(sContent);
			SchedTask.setTaskLast_Content_Update(tmFinish);
			SchedTask.setTaskLast_State(SchedTask.getCurrentState());
			SchedTask.setTaskLastResultMessage(sMessage);
			SchedTask.executeTransport();
		}
		return true;
	}
	
	
	/**
	 * get a task scheduler by its id
	 */
	static public TTaskScheduler getTaskScheduler(String ID) {
		// Returns null for IDs that were never registered or that dispose has removed.
		TTaskScheduler TaskScheduler = (TTaskScheduler) hashTaskScheduler.get(ID);
		return TaskScheduler;
	}
	
	
	/**
	 * @see java.awt.event.ActionListener.actionPerformed(ActionEvent)
	 * handler for timer events
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		//wait until initialization is complete
		if (!bProgramInitialized) {
			// The token value is expected to be non-null; any value other than "yes" makes the
			// tick return without doing anything.
			String s = MainWin.Application.getTokenValue("AspectCommonCachedWidgetsComplete");
			if (!s.equalsIgnoreCase("yes")) {
				return;
			}
			bProgramInitialized = true;
		}
		tmLastCallbackTimerEvent = (new java.util.Date()).getTime();  
		// Notification tests run on every tick of the "TaskScheduler" driver, before the enabled
		// and busy checks; the server test runs only when running on the server.
		if (DriverID.equalsIgnoreCase("TaskScheduler")) {
			if (MainWin.isRunningOnServer()) (new utility.TFormulaEvaluator()).testNotificationServer();
			(new utility.TFormulaEvaluator()).testNotificationClient();
		}
		
		//do not run if already running
		if (ExecutingTasks) {
			LastMessage = "Already executing tasks";
			return;
		}
		ExecutingTasks = true;
		
		if (Debug) System.out.println("TaskScheduler executing.  ID=" + ID + " Driver=" + DriverID);
		if (!Enabled) {
			LastMessage = "Not enabled";
			ExecutingTasks = false;
			return;
		}  // not enabled
		// Recorded before the reload and thread checks, so it marks the last tick that got past
		// the enabled check, even if no task ran.
		tmLastExecution = (new java.util.Date()).getTime();
		// Reloading happens here on the timer thread, before the worker starts, so the worker
		// always sees a fully rebuilt list.
		if (RequestLoadTasks > 0) processloadTasksRequest();
		if (arTasks.size() == 0) {
			if (Debug) MainWin.appendToLog("TTaskScheduler", "actionPerformed", Thread.currentThread(), null, 10, "There are no tasks enabled for execution by the task scheduler (" + DriverID + ")");
			LastMessage = "No tasks to execute";
			ExecutingTasks = false;
			return;
		}
		
		// With 25 or more active threads the tick is skipped entirely; the worker repeats this
		// check per task below.
		if (Thread.activeCount() >= 25) {
			MainWin.appendToLog("TTaskScheduler", "actionPerformed", Thread.currentThread(), null, 3, "TTaskScheduler:" + DriverID + " actionPerformed aborting because threads exceed 30");
			System.out.println("Not dumping state");
			LastMessage = "Too many threads: " + Integer.toString(Thread.activeCount());
			ExecutingTasks = false;
			return;
		}

		LastMessage = "Executing tasks";
		// The task checks run on a minimum-priority thread so the Swing event thread that delivers
		// timer ticks is not held.
		Thread T = new Thread() {
			@Override
			public void run() {
				//check each task
				java.util.Date tmStartExec = new java.util.Date();
				for (int t=0; t < arTasks.size(); t++) {
					if (Thread.activeCount() <= 25) {
						TScheduledTask Task = (TScheduledTask) arTasks.get(t);
						if (Task.shouldExecute()) {
							
							//defer to another local instance of the same home directory listening on a lower port
							int iMyPort = MainWin.MultipleInstanceCheck.getListeningOnPort();
							// Asks other local instances that share this home directory which
							// ports have the scheduler enabled; the reply is a pipe-separated port
							// list.
							String sEnabledTasks = MainWin.MultipleInstanceCheck.sendLocalMessage("=isTaskSchedulerEnabled(\"" + Application.getHomeDir() + "\")", true, 100, false);
							if (sEnabledTasks.length() > 0) {
								String[] sar = charutil.getSubStringArray(sEnabledTasks, '|', true);
								if (sar != null) {
									for (int i=0; i < sar.length; i++) {
										int iOtherPort = charutil.ival(sar[i]);
										// For example, own port 8081 and reply "8080|8082": 8080
										// is lower, so this instance requests a reload and stops
										// the pass. The remaining tasks are not checked and the
										// pass counters are not updated.
										if ((iOtherPort > 0) && (iOtherPort < iMyPort)) {
											loadTasks();  // set flag to reload tasks
											ExecutingTasks = false;
											LastMessage = "Deferring to another instance";
											return;
										}
									}
								}
							}
							
							//wait if we need to for thread count to decrease
							TFormulaEvaluator.waitForThreadCount();
							
							// Scheduled launch: the thread's constructor advances the next
							// execution time, so the task is not due again on the next tick.
							TExecTaskThread T = new TExecTaskThread(Task, false);
							T.start();
							if (RunExclusive) {
								LastMessage = "Waiting for exclusive task to complete";
								while (T.isAlive()) {
									Thread.yield();
									if (Math.random() < .1) try { Thread.sleep(1);} catch (Exception e) {};
								}
							}
							if (DriverID.equalsIgnoreCase("Aspect_File_Set")) Application.setTokenValue("FileSetTaskExecuted", Long.toString((new java.util.Date()).getTime()));  // set flag for file set system to know that a task has been executed locally
						}
					} else {
						MainWin.appendToLog("TTaskScheduler", "actionPerformed", Thread.currentThread(), null, 10, "Skipping scheduled task because thread count is exceeded.  Count=" + Thread.activeCount());
					}
				}
				// Counts the pass and its elapsed milliseconds for all schedulers and for this
				// one. cExecutingTasks was just incremented, so the average below never divides by
				// zero.
				cExecutingTasks++;
				//Increment time on this task schedule
				cExecutingTasksThis++;
				long TaskTime = (new java.util.Date()).getTime() - tmStartExec.getTime();
				TotalElapsedTime = TotalElapsedTime + TaskTime;
				TotalElapsedTimeThis = TotalElapsedTimeThis + TaskTime;
				//Set count and average time per execution in system tokens
				Application.setTokenValue("TaskSchedulerActionPerformedCount", Long.toString(cExecutingTasks));
				Application.setTokenValue("TaskSchedulerActionPerformedAverageTime", Long.toString(TotalElapsedTime/cExecutingTasks));
				LastMessage = "Executing tasks complete.";
				ExecutingTasks = false;
			}
		};
		LastMessage = "Starting thread to execute tasks";
		T.setPriority(Thread.MIN_PRIORITY);
		T.setName("ExecTasks-" + DriverID);
		T.start();
	}

	
	/**
	 * thread to execute a scheduled task
	 */
	class TExecTaskThread extends Thread {
		TScheduledTask ScheduledTask = null;
		boolean ManualExec = false;  // true if task is being executed manually
		java.util.Date tmStart = new java.util.Date();
		
		/**
		 * The thread is named after the task's driver and task name. Setting the last-executed
		 * time here, before start, means even a thread that fails records the attempt.
		 */
		public TExecTaskThread(TScheduledTask ScheduledTask, boolean ManualExec) {
			super("Task_" + ScheduledTask.getDriverID() + "-" + ScheduledTask.getTaskName());
			this.ScheduledTask = ScheduledTask;
			this.ScheduledTask.setTaskLastExecuted(new java.util.Date());
			this.ManualExec = ManualExec;
			// Manual runs keep the existing next execution time, so on-demand execution does not
			// shift the schedule.
			if (!this.ManualExec) this.ScheduledTask.setNextExecTime();
			this.setPriority(Thread.MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			// One script instance number is used in the log entries written before and after this
			// run, and is passed to scripts.
			long ScriptInstance = TExecScript.getNewScriptInstance();
			MainWin.appendToLog("TTaskScheduler", "run", Thread.currentThread(), null, 13, ScheduledTask.getTaskName(), DriverID, ScheduledTask.getTaskName(), 1, ManualExec, 0, ScriptInstance);
			// The event type selects the action: 0 runs an application action object, 1 a named
			// script, 2 a transport, 3 a formula; other values do nothing and write no end entry.
			if (ScheduledTask.getTaskEventType() == 0) {
				TAppActionObject AppAction = Application.AppAction.getAppActionObject(ScheduledTask.getTaskTarget());
				MainWin.executeActionObject(AppAction.ActionObject, null);
				MainWin.appendToLog("TTaskScheduler", "run", Thread.currentThread(), null, 14, ScheduledTask.getTaskName(), DriverID, ScheduledTask.getTaskName(), 1, ManualExec, (new java.util.Date().getTime()) - tmStart.getTime(), ScriptInstance);
			} else if (ScheduledTask.getTaskEventType() == 1) {
				if (Application.AppScripts.isResourceDefined(ScheduledTask.getTaskTarget())) {
					TExecScript ExecScript = new TExecScript(ScheduledTask.getTaskTarget(), null, null);
					String sParams = ScheduledTask.getTaskParams();
					// Parameters are passed only when non-empty; getTaskParams is expected to
					// return non-null.
					if (sParams.length() > 0) ExecScript.setParameters(sParams);
					ExecScript.setScheduledTask(ID, ScheduledTask.getTaskName(), ManualExec, ScriptInstance);
					ExecScript.start();
					// In exclusive mode this thread waits until the script ends, so the
					// scheduler's wait on this thread also covers the script and the end log entry
					// includes the script's time.
					if (RunExclusive) {
						while (ExecScript.isAlive()) {
							Thread.yield();
							if (Math.random() < .1) try { Thread.sleep(1);} catch (Exception e) {};
						}
					}
					MainWin.appendToLog("TTaskScheduler", "run", Thread.currentThread(), null, 14, ScheduledTask.getTaskName(), DriverID, ScheduledTask.getTaskName(), 1, ManualExec, (new java.util.Date().getTime()) - tmStart.getTime(), ScriptInstance);
				} else {
					// An unknown script name is logged and no end entry with elapsed time is
					// written.
					MainWin.appendToLog("TTaskScheduler", "init", Thread.currentThread(), null, 4, "Invalid script \"" + ScheduledTask.getTaskTarget() + "\" while executing task " + ScheduledTask.getTaskName() + " in driver " + DriverID);
				}
			} else if (ScheduledTask.getTaskEventType() == 2) {
				TTransport.execTransport(ScheduledTask.getTaskTarget(), ScheduledTask.getTaskParams());
				MainWin.appendToLog("TTaskScheduler", "run", Thread.currentThread(), null, 14, ScheduledTask.getTaskName(), DriverID, ScheduledTask.getTaskName(), 1, ManualExec, (new java.util.Date().getTime()) - tmStart.getTime(), ScriptInstance);
			} else if (ScheduledTask.getTaskEventType() == 3) {  // formula
				//first resolve token values before evaluation
				String sExpressionResolved = MainWin.Application.parse_tokens(ScheduledTask.getTaskExpression());
				TFormulaEvaluator FormulaEvaluator = new TFormulaEvaluator();
				FormulaEvaluator.TaskSchedulerID = DriverID;
				FormulaEvaluator.TaskSchedulerTaskName = ScheduledTask.getTaskName();
				String sResult = TFormulaEvaluator.convertToString(FormulaEvaluator.getFormulaValue(sExpressionResolved, -1, -1));
				//record results in task
				java.util.Date tmFinish = new java.util.Date();
				// A formula run always records result 1 and "Updated content" with the finish
				// time, whatever value the formula returns.
				ScheduledTask.setTaskResult(1);
				ScheduledTask.setTaskFinish_Time(tmFinish);
				ScheduledTask.setTaskMessage("Updated content");
				MainWin.appendToLog("TTaskScheduler", "run", Thread.currentThread(), null, 14, ScheduledTask.getTaskName() + ":" + sResult, DriverID, ScheduledTask.getTaskName(), 1, ManualExec, (new java.util.Date().getTime()) - tmStart.getTime(), ScriptInstance);
				if ((sResult != null) && (AspectDriver.isFieldDefined("TaskContent"))) {
					ScheduledTask.setTaskContent(sResult);
					ScheduledTask.setTaskLast_Content_Update(tmFinish);
					ScheduledTask.setTaskLast_State(ScheduledTask.getCurrentState());
					// Results under 128 characters become the last result message; longer ones
					// record "Executed." instead, while the full text is still stored as content.
					if (sResult.length() < 128) ScheduledTask.setTaskLastResultMessage(sResult);  else ScheduledTask.setTaskLastResultMessage("Executed.");
					ScheduledTask.executeTransport();
				}
			}
		}
		
	}

	
}
