/*
 * Shows one record of a data driver in a scroll dialog and returns the dialog's result string. A
 * caller either passes a driver descriptor, and executeDialog then opens the driver itself and
 * disposes it afterwards, or passes an open driver that the caller keeps owning. While
 * executeDialog runs, the instance sits on a static stack so code reached from inside the dialog
 * can find it through getCurrentDialog. The navigation callbacks move the dialog between filtered
 * record positions.
 */
package aspect;

import drivers.aspect.TAspectDriver;

import java.awt.Cursor;
import java.util.Stack;

import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.TScrollDialog;
import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.dialogpanel.TScrollDialogPanelEvent;
import selvelia.dialogpanel.TScrollDialogPanelListenerInterface;

public class TExecDialog implements TScrollDialogPanelListenerInterface{
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application = MainWin.Application;
	
	TAspectDriver AspectDriver = null;       
	TAppDriversObject AppDriversObj = null;
	TScrollDialog D = null;
	String ReturnValue = "";
	int AbsoluteRecord = 0;
	
	/**
	 * True when executeDialog must create the driver from AppDriversObj and dispose it before
	 * returning.
	 */
	boolean OwnDriver = false;
	
	public TExecDialog(TAppDriversObject dspObj, int rec)
	{
		AppDriversObj = dspObj;
		AbsoluteRecord = rec;
		OwnDriver = true;
	}
	
	/**
	 * The caller keeps ownership of d; the descriptor is looked up by the driver's ID so the
	 * dialog can be built from it.
	 */
	public TExecDialog(TAspectDriver d, int rec)
	{
		AspectDriver = d;
		AppDriversObj = Application.AppDrivers.getAppDriversObject(AspectDriver.getDriverID());
		AbsoluteRecord = rec;
		OwnDriver = false;
	}
	
	public void dispose()
	{
	}
	
	/**
	 * Holds the dialogs whose executeDialog is in progress; a dialog opened from inside another
	 * sits on top, so getCurrentDialog finds the innermost.
	 */
	private static Stack stackCurrentDialog = new Stack();
	
	public static TExecDialog getCurrentDialog()
	{
		if (stackCurrentDialog.size()==0)
			return null;
		else 
			return (TExecDialog)stackCurrentDialog.peek();
	}
	
	/**
	 * D is only assigned inside executeDialog, so this and executeDriverCommand need that call to
	 * have built the dialog.
	 */
	public TScrollDialogPanel getScrollDialogPanel()
	{
		return D.getScrollDialogPanel();
	}
	
	public void executeDriverCommand(String functionName, String parameters)
	{
		AspectDriver.executeDriverCommand(D.ScrollDialogPanel, functionName, parameters);
	}
	
	public String getReturnValue()
	{
		return ReturnValue;
	}
	
	public String executeDialog()
	{
		int rec = 0;
		
		if (MainWin.Desktop!=null)
			MainWin.getCursor();
		
		if (MainWin.Desktop!=null)
			MainWin.Desktop.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (OwnDriver)
			AspectDriver = new TAspectDriver(Application, AppDriversObj, 1, true, "");
	
		if (MainWin.Desktop!=null)
			MainWin.Desktop.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		
		stackCurrentDialog.push(this);

		// An empty driver gets a fresh record placed at filtered position 0, so there is a row to
		// show. Otherwise the absolute record is mapped to its position in the filtered list, and
		// a negative result takes the error branch.
		if (AspectDriver.getAbsoluteRecordCount()==0)
		{
			rec = AspectDriver.initializeNewRecord();
			AspectDriver.addToFilterList(0, 0);
		}
		else
		{
			rec = AspectDriver.getFilteredIndex(AbsoluteRecord);
		}
		
		if (rec >= 0)
		{
			D = new TScrollDialog(MainWin,"Test Dialog",Application,AspectDriver,AppDriversObj.DialogIDStart.toString(),AppDriversObj,1);
			
			D.createGui();
			D.getScrollDialogPanel().addScrollDialogPanelListener(this);	

		    D.transferValues(rec, 0);
			D.execute();
			
			ReturnValue = D.getReturnValue();
		
			
			D.dispose();
		}
		else
		{
			ReturnValue = "Invalid record number when executing dialog.";
			MainWin.appendToLog("TExecDialog","executeDialog",Thread.currentThread(),null, 3,ReturnValue);
		}
		
		// Popped on both the success and the error path, before an owned driver is disposed.
		stackCurrentDialog.pop();
		
		if (OwnDriver)
			AspectDriver.dispose();
		
		return ReturnValue;
	}

	public void ok(){}
	public void cancel(){}

	public void close(String s){}
	
	public void beginTransferValues(TScrollDialogPanel obj, int rec){}
	public void endTransferValues(TScrollDialogPanel obj, int rec){}
	public boolean canClose()
	{
		return true;
		
	}

	public void scrollDialogPanelEventOccurred(TScrollDialogPanelEvent evt) {}
	
	/**
	 * Positions are filtered indices from 0 to getRecordCount()-1; with 5 records and the dialog
	 * on 4, nothing moves.
	 */
	public void nextRecord()
	{
		int x = D.getRecordNumber();
		if (x<(AspectDriver.getRecordCount()-1))
		{
			x++;
			D.transferValues(x, 0);
		}
	}
	
	public void previousRecord()
	{
		int x = D.getRecordNumber();
		if (x>0)
		{
			x--;
			D.transferValues(x, 0);
		}
	}
	
	public void firstRecord()
	{
		if(D.getRecordNumber()>0)
			D.transferValues(0, 0);
	}
	
	public void lastRecord()
	{
		if (D.getRecordNumber()<(AspectDriver.getRecordCount()-1))
		{
			int x = AspectDriver.getRecordCount()-1;
			D.transferValues(x, 0);
		}
	}
	
	/**
	 * Takes an absolute record number and converts it to the filtered index the dialog works with.
	 */
	public void gotoRecord(int rec)
	{
		int f = AspectDriver.getFilteredIndex(rec);
		D.transferValues(f, 0);
	}
}
