package utility.taskscheduler;

import aspect.Aspect;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.dosutil;
import utility.objectutil;
import utility.transport.TTransport;
import utility.transport.TTransportRecord;

/**
 * One task record of a task scheduler driver, read from the record at a disk index.
 * The schedule starts at TaskInitialStartTime.  TaskIntervalType 0 runs the task once,
 * 2 runs it on Specific_Day_Of_Month every TaskMonthsBetweenExecution months at the time of day
 * of the start time, and any other value repeats it every years/months/days/hours/minutes/seconds
 * given by the Task...BetweenExecution fields, counted from the start time.
 * Results and states set on the task are written back to its record.
 */
public class TScheduledTask {
	private TDriverInterface F = null;						// driver holding the task record
	private int DiskIndex = -1;								// disk index of the task record

	public String TaskName = "";
	public String TaskAltName = "";
	public Date TaskInitialStartTime = null;				// first execution
	public Date TaskNextExecution = null;					// next execution, null if none
	public int TaskIntervalType = 1;
	public int TaskYearsBetweenExecution = 0;
	public int TaskMonthsBetweenExecution = 0;
	public int TaskDaysBetweenExecution = 0;
	public int TaskHoursBetweenExecution = 0;
	public int TaskMinutesBetweenExecution = 0;
	public int TaskSecondsBetweenExecution = 0;
	public int TaskResult = 0;
	public Date TaskFinish_Time = null;
	public String TaskMessage = "";
	public String TaskLast_State = "";
	public String TaskContent = "";
	public Date TaskLast_Content_Update = null;
	public boolean TaskContent_Is_External = false;
	private Date TaskLastExecuted = null;
	private String TaskLastResultMessage = "";
	private int SpecificDayOfMonth = 0;

	/**
	 * read the task in the record at DiskIndex of the driver
	 */
	public TScheduledTask(TDriverInterface F, int DiskIndex) {
		this.F = F;
		this.DiskIndex = DiskIndex;
		TaskName = getString("TaskName");
		TaskAltName = getString("TaskAltName");
		TaskInitialStartTime = getDate("TaskInitialStartTime");
		TaskIntervalType = getInt("TaskIntervalType");
		TaskYearsBetweenExecution = getInt("TaskYearsBetweenExecution");
		TaskMonthsBetweenExecution = getInt("TaskMonthsBetweenExecution");
		TaskDaysBetweenExecution = getInt("TaskDaysBetweenExecution");
		TaskHoursBetweenExecution = getInt("TaskHoursBetweenExecution");
		TaskMinutesBetweenExecution = getInt("TaskMinutesBetweenExecution");
		TaskSecondsBetweenExecution = getInt("TaskSecondsBetweenExecution");
		SpecificDayOfMonth = getInt("Specific_Day_Of_Month");
		TaskResult = getInt("TaskResult");
		TaskFinish_Time = getDate("TaskFinish_Time");
		TaskMessage = getString("TaskMessage");
		TaskLast_State = getString("TaskLast_State");
		TaskContent = getString("TaskContent");
		TaskLast_Content_Update = getDate("TaskLast_Content_Update");
		TaskContent_Is_External = objectutil.convertToNumber(getField("TaskContent_Is_External")) != 0;
		TaskLastExecuted = getDate("TaskLastExecuted");
		TaskLastResultMessage = getString("TaskLastResultMessage");
		// a task runs at the first scheduled time after its last execution; one never run is due at its start
		if (TaskInitialStartTime != null)
			TaskNextExecution = getNextExecTime(TaskLastExecuted != null ? TaskLastExecuted : new Date(TaskInitialStartTime.getTime() - 1));
	}

	/**
	 * get a field of the task record, null when the driver does not define it
	 */
	public Object getField(String FieldID) {
		if (F == null || !F.isFieldDefined(FieldID)) return null;
		TAspectDriver AspectDriver = F.getAspectDriver();
		if (AspectDriver != null) return AspectDriver.getFieldAbsolute(FieldID, DiskIndex);
		return F.getField(FieldID, DiskIndex);
	}

	private String getString(String FieldID) {
		Object o = getField(FieldID);
		return o == null ? "" : objectutil.convertToString(o).trim();
	}

	private int getInt(String FieldID) {
		return (int) objectutil.convertToNumber(getField(FieldID));
	}

	private Date getDate(String FieldID) {
		Object o = getField(FieldID);
		return (o instanceof Date && ((Date) o).getTime() > 0) ? (Date) o : null;
	}

	/**
	 * write a value to the task record, converted to the type of the field
	 */
	private void putField(String FieldID, Object Value) {
		if (F == null || Value == null || !F.isFieldDefined(FieldID)) return;
		TDriverStructRecord DSRec = F.getDriverStructRecord(FieldID);
		if (!(Value instanceof String) && !(Value instanceof Date))
			Value = objectutil.convertStringToFieldType(DSRec.FieldType, objectutil.convertToString(Value), DiskIndex);
		TAspectDriver AspectDriver = F.getAspectDriver();
		if (AspectDriver != null) AspectDriver.putFieldAbsolute(DSRec, DiskIndex, Value);
		else F.putField(DSRec, DiskIndex, Value);
	}

	public String getTaskName() { return TaskName; }
	public String getTaskCategory1() { return getString("Category1"); }
	public String getTaskCategory2() { return getString("Category2"); }
	public String getTaskDescription() { return getString("TaskDescription"); }
	/** 0 action, 1 script, 2 transport, 3 formula */
	public int getTaskEventType() { return getInt("TaskEventType"); }
	public String getTaskTarget() { return getString("TaskTarget"); }
	public String getTaskParams() { return getString("TaskParams"); }
	public String getTaskExpression() { return stripEquals(getString("TaskExpression")); }
	public String getTaskConditionalExpression() { return stripEquals(getString("TaskConditional_Expression")); }
	public String getTaskState_Function() { return stripEquals(getString("TaskState_Function")); }
	public Date getTaskLastExecuted() { return TaskLastExecuted; }
	public String getTaskLastResultMessage() { return TaskLastResultMessage; }
	public String getTaskContent() { return TaskContent; }

	private static String stripEquals(String s) {
		return s.startsWith("=") ? s.substring(1) : s;
	}

	/**
	 * true if the task is enabled and its record is in use
	 */
	public boolean getIsEnabled() {
		Object used = getField("used");
		return objectutil.convertToNumber(getField("TaskEnabled")) != 0 && (used == null || objectutil.convertToNumber(used) != 0);
	}

	/**
	 * get the id of the driver holding the task
	 */
	public String getDriverID() {
		TAspectDriver AspectDriver = F == null ? null : F.getAspectDriver();
		return AspectDriver == null ? "" : AspectDriver.getDriverID();
	}

	/**
	 * get the time of the next execution, null when the task is not to run again
	 */
	public Date getNextExecTime() {
		return TaskNextExecution;
	}

	/**
	 * set the next execution to the first scheduled time after now
	 */
	public void setNextExecTime() {
		TaskNextExecution = getNextExecTime(new Date());
	}

	/**
	 * get the first scheduled time after the given time, null if there is none
	 */
	Date getNextExecTime(Date After) {
		if (TaskInitialStartTime == null) return null;
		long tmAfter = After.getTime();
		if (TaskInitialStartTime.getTime() > tmAfter) return TaskInitialStartTime;
		if (TaskIntervalType == 0) return null;
		GregorianCalendar cal = new GregorianCalendar();
		if (TaskIntervalType == 2) {
			int Months = Math.max(1, TaskMonthsBetweenExecution);
			for (int k = 0; ; k += Months) {
				cal.setTime(TaskInitialStartTime);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.add(Calendar.MONTH, k);
				cal.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(1, SpecificDayOfMonth), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
				if (cal.getTimeInMillis() > tmAfter) return cal.getTime();
			}
		}
		int Months = TaskYearsBetweenExecution * 12 + TaskMonthsBetweenExecution;
		long msFixed = ((TaskDaysBetweenExecution * 24L + TaskHoursBetweenExecution) * 60L + TaskMinutesBetweenExecution) * 60000L + TaskSecondsBetweenExecution * 1000L;
		if (Months <= 0 && msFixed <= 0) return null;
		// start from the slot before the given time when the interval has a fixed length
		long k = Months > 0 ? 1 : (tmAfter - TaskInitialStartTime.getTime()) / msFixed;
		while (true) {
			cal.setTime(TaskInitialStartTime);
			cal.add(Calendar.MONTH, (int) (k * Months));
			cal.add(Calendar.DATE, (int) (k * TaskDaysBetweenExecution));
			cal.setTimeInMillis(cal.getTimeInMillis() + k * (msFixed - TaskDaysBetweenExecution * 86400000L));
			if (cal.getTimeInMillis() > tmAfter) return cal.getTime();
			k++;
		}
	}

	/**
	 * true if the task is due and its conditional expression, if any, is true;
	 * a due task whose condition is false waits for its next scheduled time
	 */
	public boolean shouldExecute() {
		if (TaskNextExecution == null || TaskNextExecution.getTime() > System.currentTimeMillis()) return false;
		String sCondition = getTaskConditionalExpression();
		if (sCondition.length() == 0) return true;
		long tmStart = System.currentTimeMillis();
		boolean b = TFormulaEvaluator.convertToBoolean(new TFormulaEvaluator().getFormulaValue(Aspect.MainWin.Application.parse_tokens(sCondition)));
		putField("Elapse_Time_Eval_Condition", new Long(System.currentTimeMillis() - tmStart));
		if (!b) setNextExecTime();
		return b;
	}

	/**
	 * get the current state: the value of the state function, empty when there is none
	 */
	public String getCurrentState() {
		String sFunction = getTaskState_Function();
		if (sFunction.length() == 0) return "";
		long tmStart = System.currentTimeMillis();
		String sState = TFormulaEvaluator.convertToString(new TFormulaEvaluator().getFormulaValue(Aspect.MainWin.Application.parse_tokens(sFunction)));
		putField("Elapse_Time_Eval_State", new Long(System.currentTimeMillis() - tmStart));
		putField("TaskLast_State_Check", new Date());
		return sState;
	}

	/**
	 * get the current state if it differs from the last recorded state, else null
	 */
	public String stateChanged() {
		String sState = getCurrentState();
		return sState.equals(TaskLast_State) ? null : sState;
	}

	public void setTaskLastExecuted(Date dt) { TaskLastExecuted = dt; putField("TaskLastExecuted", dt); }
	public void setTaskResult(int i) { TaskResult = i; putField("TaskResult", new Integer(i)); }
	public void setTaskFinish_Time(Date dt) { TaskFinish_Time = dt; putField("TaskFinish_Time", dt); }
	public void setTaskMessage(String s) { TaskMessage = s; putField("TaskMessage", s); }
	public void setTaskContent(String s) { TaskContent = s; putField("TaskContent", s); }
	public void setTaskLast_Content_Update(Date dt) { TaskLast_Content_Update = dt; putField("TaskLast_Content_Update", dt); }
	public void setTaskLast_State(String s) { TaskLast_State = s; putField("TaskLast_State", s); }
	public void setTaskLastResultMessage(String s) { TaskLastResultMessage = s; putField("TaskLastResultMessage", s); }

	/**
	 * post the task content to the file, ftp host and e-mail recipients enabled in the task
	 */
	public void executeTransport() {
		if (isSet("Post_To_File_Enabled")) {
			String sFilename = Aspect.MainWin.Application.parse_tokens(getString("Post_To_File_Filename"));
			try {
				FileOutputStream out = new FileOutputStream(sFilename, !isSet("Post_To_File_Overwrite"));
				out.write(TaskContent.getBytes("UTF-8"));
				out.close();
			} catch (Exception e) {
				Aspect.MainWin.appendToLog("TScheduledTask", "executeTransport", Thread.currentThread(), e, 4, "Error posting task " + TaskName + " to file " + sFilename);
			}
		}
		boolean bFtp = isSet("Post_To_Ftp_Enabled");
		boolean bEmail = isSet("Post_To_Email_Enabled");
		if (!bFtp && !bEmail) return;
		String sExt = getString("TaskPost_To_Email_FileExt");
		File f = dosutil.createTempFile(sExt.length() > 0 ? sExt : "txt");
		if (f == null) return;
		TAsciiOutput.writeContent(f.getPath(), TaskContent);
		if (bFtp) {
			TTransportRecord tr = new TTransportRecord(null, "");
			tr.Description = "Task " + TaskName;
			tr.ID = TaskName;
			tr.TransportMethod = 5;
			tr.FTPHost = getString("Post_To_Ftp_Host");
			tr.Destination = getString("Post_To_Ftp_Filename");
			tr.Source = f.getPath();
			TTransport.addTransport(tr);
		}
		if (bEmail) {
			boolean bAttach = isSet("Post_To_Email_AsAttachment");
			TTransportRecord tr = new TTransportRecord(null, "");
			tr.Description = "Task " + TaskName;
			tr.ID = TaskName;
			tr.TransportMethod = 10;
			tr.Destination = getString("Post_To_Email_AddressTo");
			tr.EmailSubject = getString("Post_To_Email_Subject");
			tr.EmailBody = getString("Post_To_Email_Body") + (bAttach ? "" : "\n" + TaskContent);
			tr.Source = bAttach ? f.getPath() : "";
			TTransport.addTransport(tr);
		}
	}

	private boolean isSet(String FieldID) {
		return objectutil.convertToNumber(getField(FieldID)) != 0;
	}
}
