/*
 * Table model that reads cells, titles and row counts from a TAspectDriver and writes edits back
 * through it. Each edit opens an undo step, stores the value, recalculates subtotals and
 * calculated columns, notifies the table and any registered views, and rebuilds the filter tree
 * when the edited field feeds it. It also drives an optional record dialog, built on first use
 * from the drivers settings, that moves between records by saving its controls into the current
 * row, selecting the new row in the table and loading that row into the controls.
 */
package selvelia.table;

import aspect.TMainWin;

import controls.TTable;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.TScrollDialog;
import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.dialogpanel.TScrollDialogPanelEvent;
import selvelia.dialogpanel.TScrollDialogPanelListenerInterface;

import utility.charutil;

// Used by the JTable to display the contents of a TAspectDriver

public class TScrollTableModel extends AbstractTableModel implements TScrollDialogPanelListenerInterface

{
	private TMainWin MainWin;
	private JComponent Parent;
	public TScrollDialog D = null;
	public TScrollTable scrollTable;
	public TAspectDriver AspectDriver;
  	private TAppDriversObject AppDriversObject;
  	private TApplication Application;
	/**
	 * Height of the tallest header in lines; kept current by the model listener added in the
	 * constructor.
	 */
	public int LinesInHeader = 0;
	public ArrayList arScrollTableView= null;
	/**
	 * Each view's model, in the same order as arScrollTableView, rebuilt whenever a view is added.
	 */
	public TScrollTableModel[] arViewModels = null;
	private boolean Debug = false;
	/**
	 * When true the driver's last record is hidden from the table.
	 */
	public boolean WizardTempRecordExists = false;
	
	public TScrollTableModel(TMainWin theMainWin, JComponent theParent, TApplication theApplication, TAppDriversObject theAppDriversObject, TAspectDriver theAspectDriver)
	{
		MainWin = theMainWin;
		Parent = theParent;
		Application = theApplication;
		AppDriversObject = theAppDriversObject; 
		AspectDriver = theAspectDriver;
		
		Debug = Application.getTokenValueAsBool("DebugTScrollTableModel");
		
		LinesInHeader = getMaxLinesInHeader();  

		this.addTableModelListener(new TableModelHandler());   
	}
	
	public synchronized void setTable(TScrollTable stable)
	{
		scrollTable = stable;
	}

	public synchronized void addScrollTableView(TScrollTableView v)
	{
		if (arScrollTableView == null)
			arScrollTableView = new ArrayList();
		
		arScrollTableView.add(v);
		arViewModels = new TScrollTableModel[arScrollTableView.size()];

		for (int i=0;i<arScrollTableView.size();i++)
		{
			TScrollTableView sv = (TScrollTableView) arScrollTableView.get(i);
			arViewModels[i] = sv.getTableModel();
		}
	}

	public synchronized int getColumnCount() 
	{ 
		return AspectDriver.getFieldCount();  
	}

	public synchronized int getRowCount() 
	{ 
		int RC = 0;
		String d = "";
		
		if (AspectDriver == null)
		{
			RC = 0;
		}
		
		else
		{
			RC = AspectDriver.getRecordCount();
			// For example 10 driver records with a wizard record give 9 rows.
			if (WizardTempRecordExists)
				RC = RC - 1; // Save the final record for a wizard
		}
		
		if (Debug)
		{
			d = "Row count = " + RC;
			if (AspectDriver == null)
				d = d + " (Driver=null)";
			
			MainWin.appendToLog("TScrollTableModel","getRowCount",Thread.currentThread(),null,10,d);
		}
		
		return RC;
	}
	
	public synchronized String getColumnName(int columnIndex) 
	{ 
 		// A backslash in a field description marks a header line break, so Unit\Price becomes a
 		// two-line title.
 		return AspectDriver.getFieldDescription(columnIndex).replace('\\','\n'); 
	}
 	
	public synchronized Class getColumnClass(int columnIndex) 
	{ 
		// The class is taken from the value in row 0, so it is null when that value is null.
		Object cellValue = getValueAt(0, columnIndex); 
		
		if (cellValue != null)
			return cellValue.getClass();
			
		return null;
	}
	

	/**
	 * Counts the newlines in each column title plus one and keeps the maximum, never below 1;
	 * titles with 0, 1 and 2 newlines give 3.
	 */
	public synchronized int getMaxLinesInHeader()
	{
		int Ln;
		int RC = 1;
		String Str;
		
		for(int col = 0; col < getColumnCount(); col++)
		{			
			Str = getColumnName(col);
			
			Ln = 1;
			
			for(int Idx = 0 ; Idx < Str.length() ; Idx++)
			{				
				if (Str.charAt(Idx) == '\n')
					Ln = Ln + 1;
			}
			
			RC = Math.max(RC, Ln);
		}

		return RC;
	}
	
	/**
	 * Edits are refused on subtotal rows, on tables or drivers that are not editable, and on
	 * unknown or non-editable fields; a calculated field is editable only when its editor type is
	 * 5.
	 */
	public synchronized boolean isCellEditable(int rowIndex, int columnIndex) 
	{ 
		if (AspectDriver.isSubtotal(rowIndex))
			return false;
		
		if (AspectDriver.AspectDriverFilter.ActiveAppTablesObj.CanEdit == false)
			return false;	   	 
		
    	if (!(AspectDriver.isWriteable()))
   			return false;

   		TDriverStructRecord DR = AspectDriver.getDriverStructRecord(columnIndex);

   		if (DR == null)
   			return false;
   		
   		if (DR.IsEditable == false)
   			return false;
   		
 	  	if (DR.IsCalculated == true)
 	  	{
 	  		if (DR.EditorType == 5)
 	  	 		return true;
 	  		
 	  		return false;
 	  	}
 	  		
     	 return true;
	 }	
 
	public synchronized Object getValueAt(int rowIndex, int columnIndex)
	{
	    return AspectDriver.getField( rowIndex, columnIndex );
	}
 
	public synchronized void setValueAt(Object value, int rowIndex, int columnIndex) 
	{
		// The undo step is opened before the write, named after the column title.
		AspectDriver.beginNewUndoOperation("Edit Cell (" + getColumnName(columnIndex) + ")");
		
		int Result = AspectDriver.putField( rowIndex, columnIndex, value );

		// A negative result from putField stops here, so nothing is recalculated or repainted.
		if ( Result < 0 )
		    return;

		updateCalculatedCells();

		fireTableDataChanged();

		TDriverStructRecord DR = AspectDriver.getDriverStructRecord(columnIndex);
		
		// The field ID is upper-cased before asking whether the filter tree depends on it.
		if (AspectDriver.isFilterTreeNode(DR.ID.toUpperCase()))
			 scrollTable.refreshFilterTree();

	}
	
	public synchronized void updateCalculatedCells()
	{
	    // the subtotal rows are summed again from the detail rows as they now stand
	    if (AspectDriver.SubtotalsDriver != null)
	    {
	        // Subtotal rows are taken out of the filtered list before recalculating and added back
	        // after, so the list shows the new sums.
	        AspectDriver.AspectDriverFilter.removeFromFilteredList(1);
	        AspectDriver.SubtotalsDriver.calculateSubtotals();
	        AspectDriver.AspectDriverFilter.addSubtotalsToFilteredList();
	    }
	    // Each row of every calculated column is announced as updated to the view models only;
	    // this model itself is refreshed by the fireTableDataChanged in setValueAt.
	    for (int calculatedCol = 0; calculatedCol < getColumnCount(); calculatedCol++)
	    {
			TDriverStructRecord DR = AspectDriver.getDriverStructRecord(calculatedCol);
			
			if (DR.IsCalculated)
			{
				for(int rrow=0;rrow<getRowCount();rrow++)
				{
					if (arScrollTableView != null)
					{	
						for (int i=0;i<arViewModels.length;i++)
						{
							arViewModels[i].fireTableCellUpdated(rrow, calculatedCol);
						}
					}
				}
			}
	    }
	}

	public synchronized void initializeDialog()
	{
		// No dialog is built when charutil.nullstr reports the DialogIDStart setting, leaving D
		// null.
		if (charutil.nullstr(AppDriversObject.DialogIDStart))
			return;
	
		D = new TScrollDialog(MainWin, "Test Dialog", Application, AspectDriver, AppDriversObject.DialogIDStart.toString(), AppDriversObject, 1);
		D.createGui();
		// This model listens to the dialog panel, though its listener methods below do nothing.
		D.getScrollDialogPanel().addScrollDialogPanelListener(this);
	}

	public synchronized void disposeDialog()
	{
		if (D != null)
		{
			D.dispose();
		}
	}

	public synchronized boolean isDialogDefined()
	{
		if (D == null)
			return false;
		
		return true;
	}
	
	public synchronized String executeDialog(int RecNo, TTable TStable)
	{
		// The dialog is built on first use; when the settings define none this returns ok without
		// showing anything.
		if (D == null)
			initializeDialog();

		if (D == null)
    		return "ok";

		// 0 = transfer data to controls
		D.transferValues(RecNo,0);
		D.execute();

		String RC = D.getReturnValue();
		
		if (RC.equalsIgnoreCase("ok"))
		{
		}
		
		return RC;
	}

	// TScrollDialogPanelListenerInterface
	public synchronized void ok(){};
	public synchronized void cancel(){};
	public synchronized void close(String w){};
	public  synchronized void beginTransferValues(TScrollDialogPanel dp, int METHOD){};
	public  synchronized void endTransferValues(TScrollDialogPanel dp, int METHOD){};
	public synchronized void scrollDialogPanelEventOccurred(TScrollDialogPanelEvent event){};

 	/**
 	 * Requires the dialog to exist. On the last row nothing happens; otherwise the controls are
 	 * saved into the current row, the next row is selected in the table and loaded into the
 	 * controls.
 	 */
 	public synchronized void nextRecord()
	{
		int RecNo = D.getRecordNumber();

		if (RecNo >= (getRowCount() - 1))
			return;

		// 1 = transfer controls to data
		D.transferValues(RecNo,1); 		

		RecNo++;

		scrollTable.setSelectedRow(RecNo,true);
		D.transferValues(RecNo,0); 		
	}
	
	public synchronized void previousRecord()
	{
		int RecNo = D.getRecordNumber();
		
		if (RecNo <= 0)
			return;

		
		D.transferValues(RecNo,1); 		
			
		RecNo--;

		scrollTable.setSelectedRow(RecNo,true);		
		D.transferValues(RecNo,0); 		
	}
	
	/**
	 * Uses the same save, select and load steps as nextRecord, jumping to row 0 unless already
	 * there.
	 */
	public synchronized void firstRecord()
	{
		int RecNo = D.getRecordNumber();

		if (RecNo <= 0)
			return;

		
		D.transferValues(RecNo,1); 		
			
		RecNo = 0;

		scrollTable.setSelectedRow(RecNo,true);		
		D.transferValues(RecNo,0); 		
	}
	
	public synchronized void lastRecord()
	{
		int RecNo = D.getRecordNumber();

		if (RecNo >= (getRowCount() - 1))
			return;

		
		D.transferValues(RecNo, 1);
			
		RecNo = getRowCount() - 1;

		scrollTable.setSelectedRow(RecNo,true);		
		D.transferValues(RecNo, 0); 		
	}
	
	public synchronized void gotoRecord(int RecNo)
	{
		// RecNo is an absolute driver record; it is mapped to its row in the filtered list, and a
		// negative result means the record is not shown, which is only logged.
		int ri = AspectDriver.getFilteredIndex(RecNo);

		if (ri >= 0)
		{
			scrollTable.setSelectedRow(ri,true);		
			D.transferValues(ri,0);
		}
		
		else
		{
			MainWin.appendToLog("TScrollTableModel","gotoRecord",Thread.currentThread(),null,4,"Invalid absolute record number - " + RecNo);
		}

	}

	private class TableModelHandler implements TableModelListener 
	{
      public synchronized void tableChanged(TableModelEvent tme) 
      { 
	     LinesInHeader = getMaxLinesInHeader();    
      }
	}
}
