package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Hashtable;
import java.util.Stack;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import resources.TAppDriversObject;

public class TUndoManager {
	TMainWin MainWin = Aspect.MainWin;
	//Operator structure is controlled by driver
	TDriverInterface driver = null;
	TAppDriversObject AppDriversObject = null; 
	
	Stack stackUndo = new Stack();
	Stack stackRedo = new Stack();	
	Hashtable DisabledThreads = new Hashtable();
	
	boolean InUndoOperation = false;
	boolean Debug = false;
	
	boolean IsRecording = true;
	
	public TUndoManager(TDriverInterface useDriver) {
		AppDriversObject = useDriver.getAppDriversObject();
		Debug = MainWin.Application.getTokenValueAsBool("DebugTUndoManager");
		
		driver = useDriver;
		
		if (Debug) MainWin.appendToLog("TUndoManager", "<init>", Thread.currentThread(), null, 10, "Undo manager initialized for " + getDriverName() + " (" + driver.getFileName() + ")");
	} //constructor
	
	public void dispose() {
		stackUndo.clear(); stackRedo.clear();
		DisabledThreads.clear();	
	} //dispose
	
	public String getDriverName() {
		if (AppDriversObject == null) return "Unknown driver";
		return AppDriversObject.Description.toString();
	} //getDriverName
	
	public void enableUndoActionTypes() {
		//builds undo/redo strings
		JMenu MainMenuEdit = null;
		
		MainWin.Application.AppAction.enableDriverCommand("undo", stackUndo.size() > 0);
		MainWin.Application.AppAction.enableDriverCommand("redo", stackRedo.size() > 0);
		
		if (MainWin.MainMenu != null) {
			for (int iMenu=0; MainMenuEdit == null && iMenu < MainWin.MainMenu.getMenuCount(); iMenu++) {
				if (MainWin.MainMenu.getMenu(iMenu).getText().equalsIgnoreCase("Edit")) {
					MainMenuEdit = MainWin.MainMenu.getMenu(iMenu);
					//now that the main menu has been found, go through each item and match the name of the action
					for (int iSubmenu=0; iSubmenu < MainMenuEdit.getItemCount(); iSubmenu++) {
						JMenuItem mi = MainMenuEdit.getItem(iSubmenu);
						if (mi != null) {
							//find undo and redo commands in submenu
							String sTextUpper = mi.getText().toUpperCase();
							if (sTextUpper.startsWith("UNDO")) {
								mi.setText("Undo " + getUndoDescription());
							} //if
							else if (sTextUpper.startsWith("REDO")) {
								mi.setText("Redo " + getRedoDescription());
							} //else if
						} //if
					} //for Submenu
				} //if
			} //for MainMenu					
		} //if
	} //enableUndoActionTypes
	
	public void disableForThread(String sThreadName, boolean bDisableForThread) {
		if (bDisableForThread) {
			//create entry for thread to disable
			if (!DisabledThreads.contains(sThreadName))
				DisabledThreads.put(sThreadName, sThreadName);				
		} //if
		else {
			//remove disabled status if thread exists
			if (DisabledThreads.contains(sThreadName))
				DisabledThreads.remove(sThreadName);
		}
	} //disableForThread
	
	public boolean isRecording() {
		return IsRecording;
	} //isRecording
	
	public void setUndoRecording(boolean bRecord) {
		IsRecording = bRecord;
		if (Debug) MainWin.appendToLog("TUndoManager", "setUndoRecording", Thread.currentThread(), null, 10, "Undo recording set to " + new Boolean(IsRecording).toString() + " for " + getDriverName() + " (" + driver.getFileName() + ")");
	} //setUndoRecording
	
	public boolean getUndoRecording() {
		return IsRecording;
	} //getUndoRecording
	
	public void beginNewUndoOperation(String sDescription) {
		//begin the grouping of undo events into a single operation
		
		//don't add undo operations if one is currently being added
		if (InUndoOperation) return;
		
		if (Debug) MainWin.appendToLog("TUndoManager", "beginNewUndoOperation", Thread.currentThread(), null, 10, "Begin undo operation - " + sDescription);
		
		stackUndo.add(new TUndoOperation(sDescription));
		stackRedo.clear();
		enableUndoActionTypes();
	} //beginNewUndoOperation
	
	public void addUndoEvent(String FieldID, int iRecord, Object OriginalValue, Object NewValue) {
		//add the event to the operation begun last; none while an operation is played back or for a disabled thread
		if (InUndoOperation || stackUndo.size() == 0 || DisabledThreads.containsKey(Thread.currentThread().getName())) return;
		
		((TUndoOperation)stackUndo.peek()).addUndoEvent(FieldID, iRecord, OriginalValue, NewValue);
	} //addUndoEvent
	
	public String getUndoDescription() {
		if (stackUndo.size() == 0) return "";
		
		return ((TUndoOperation)stackUndo.peek()).Description;
	} //getUndoDescription
	
	public String getRedoDescription() {
		if (stackRedo.size() == 0) return "";
		
		return ((TUndoOperation)stackRedo.peek()).Description;
	} //getRedoDescription
	
	public void removeLastUndo() {
		//if the last undo operation is no longer valid, remove it
		if (stackUndo.size() > 0) stackUndo.pop();
	} //removeLastUndo
	
	public void clear() {
		stackUndo.clear(); stackRedo.clear();
		enableUndoActionTypes();
	} //clear
	
	public void undo(boolean bUndoOperation) { //redo on false
		InUndoOperation = true;
		TUndoOperation op;
		
		Stack stackSource, stackDest;
		
		if (bUndoOperation) {
			stackSource = stackUndo;
			stackDest = stackRedo;
		} //if
		else {
			stackSource = stackRedo;
			stackDest = stackUndo;	
		} //else
		
		if (stackSource.size() > 0) {
			//get operation
			op = (TUndoOperation) stackSource.pop();
			
			//create copy of operation, but reverse original values
			TUndoOperation RedoOp = new TUndoOperation(op.Description);
			
			//undo/redo each event starting from last
			while (op.stackUndoEvent.size() > 0) {
				TUndoEvent te = (TUndoEvent) op.stackUndoEvent.pop();
				
				//process log event
		 		driver.putField(te.FullID, te.Record, te.OriginalValue); //calcs write buffer if different
				RedoOp.addUndoEvent(te.FullID, te.Record, te.NewValue, te.OriginalValue);
			} //while
			
			//push opposite operation to other stack (if redo, to undo stack, and vice versa)
			stackDest.push(RedoOp);
		} //if
		
		enableUndoActionTypes();
		
		InUndoOperation = false;
	} //undo
	
	public void undo() {
		if (Debug) MainWin.appendToLog("TUndoManager", "undo", Thread.currentThread(), null, 10, "Undoing event");
		
		undo(true);
	} //undo
	
	public void redo() {
		if (Debug) MainWin.appendToLog("TUndoManager", "redo", Thread.currentThread(), null, 10, "Redoing event");
		
		undo(false);
	} //redo
	
	public class TUndoEvent {
		int Record;
		int cRecords; //used for insert
		String FullID;
		Object OriginalValue;
		Object NewValue;
		
		public TUndoEvent(String FieldID, int iRecord, Object OrigValue, Object NewValue) {
			Record = iRecord;
			cRecords = driver.getRecordCount(); //for insert/delete
			FullID = FieldID;
			OriginalValue = OrigValue;
			this.NewValue = NewValue;
		} //constructor
	} //TUndoEvent
	
	public class TUndoOperation {		
		String Description;
		Stack stackUndoEvent = new Stack();
		
		public TUndoOperation(String ActionDescription) {
			Description = ActionDescription;
		} //constructor
		
		public void addUndoEvent(String FieldID, int iRecord, Object OriginalValue, Object NewValue) {
			TUndoEvent te = new TUndoEvent(FieldID, iRecord, OriginalValue, NewValue);
			stackUndoEvent.push(te);
		} //addUndoEvent
	} //TUndoOperation
	
}
