/*
 * Shows and edits an aspect driver's records in a Swing table. Each column's editor, renderer,
 * width and colors come from its field record, and record and cell commands (insert, delete, move,
 * clipboard copy and paste, search, replace, undo) run against the driver. Commands arrive as
 * focused key bindings, menu action strings, driver command names or a right-click popup. Most
 * commands stop the active edit, change the driver, then fire a model event that tableChanged uses
 * to restore the selection. Widths and editors are rebuilt lazily in doLayout whenever
 * InitializeColumnWidths and InitializeEditors are set, and a timer, the filter and subtotal trees
 * and shutDownTable all share the driver.
 */
package selvelia.table;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import controls.TComboBox;
import controls.TProgressBar;
import controls.TTable;
import controls.editors.TCheckBoxCellEditor;
import controls.editors.TColorEditor;
import controls.editors.TDateSpinnerCellEditor;
import controls.editors.TDisplaysRowsDropDownEditor;
import controls.editors.TDropDownListEditor;
import controls.editors.TExecActionCellEditor;
import controls.editors.TExecDraroTiaCellEditor;
import controls.editors.TExecScriptCellEditor;
import controls.editors.TFileChooserCellEditor;
import controls.editors.TNumberSpinnerCellEditor;
import controls.editors.TSliderEditor;
import controls.editors.TStringCellEditor;
import controls.editors.TTextAreaCellEditor;
import controls.renderers.TButtonRenderer;
import controls.renderers.TCheckboxRenderer;
import controls.renderers.TColorRenderer;
import controls.renderers.TDateSpinnerCellRenderer;
import controls.renderers.TFormulaCellRenderer;
import controls.renderers.TImageCellRenderer;
import controls.renderers.TLabelRenderer;
import controls.renderers.TMeterRenderer;
import controls.renderers.TNumberRenderer;
import controls.renderers.TScriptCommandRenderer;
import controls.renderers.TSliderRenderer;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDisplaysFile;
import drivers.aspect.TDriverStructRecord;

import extensions.SwingWorker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import resources.TAppActionObject;
import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import scripts.TExecScript;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.filtertree.TScrollFilterTree;
import selvelia.filtertree.TScrollFilterTreeNode;
import selvelia.filtertree.TScrollFilterTreeNodeEvent;
import selvelia.filtertree.TScrollFilterTreeNodeListenerInterface;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.subtotaltree.TScrollSubtotalTreeNode;
import selvelia.subtotaltree.TScrollSubtotalTreeNodeEvent;
import selvelia.subtotaltree.TScrollSubtotalTreeNodeListenerInterface;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;

/**
 * Besides being the table, the class is its own ActionListener: each keyboard binding registered
 * in the constructor carries a command string that actionPerformed compares case-insensitively.
 * The focus listener methods are empty.
 */
public class TScrollTable extends TTable implements ActionListener,FocusListener {
	private TMainWin MainWin=Aspect.MainWin;
	/**
	 * Read once from the application token DebugTScrollTable when the table is created.
	 */
	private boolean Debug=TMainWin.Application.getTokenValueAsBool("DebugTScrollTable");
	public TAspectDriver AspectDriver=null;
	TApplication Application;
	TAppDriversObject AppDriversObject;
	TScrollTablePanel ScrollTablePanel;
	TScrollFilterTree FilterTree=null;
	TScrollSubtotalTree SubtotalTree=null;
	Font fontDetail=null;
	Font fontSubtotal=null;
	public MouseListener popupListener;
	/**
	 * Combo boxes looked up by field ID in getCellEditor. When a lookup column has no formula and
	 * an entry is found, that combo box is reused as the editor instead of a new one being built.
	 */
	Hashtable hashComboBox=new Hashtable();
	Timer CallbackTimer=null;
	/**
	 * Count of timer callbacks in flight. ScrollTableTimerListener skips a tick while it is above
	 * zero and raises it before scheduling the work, and executeTimerCallback lowers it when the
	 * work ends, so a new callback is not started while one is pending.
	 */
	int cCallbacks=0;
	/**
	 * Row and column of the last search hit. findNextMatch continues after this cell only while
	 * the selected row still equals LastFindRow, and -1 makes the next search start from the top.
	 */
	int LastFindRow=-1;
	int LastFindCol=-1;  
	/**
	 * Set by refreshTable and the display-loading methods. doLayout checks these flags, rebuilds
	 * column widths and editors, and clears them, so the work happens once per layout after a
	 * change.
	 */
	public boolean InitializeColumnWidths=true;
	public boolean InitializeEditors=true;
	private boolean DebugShowEntry=false;
	/**
	 * Lets shutDownTable run its body only on the first call.
	 */
	boolean IsShutDown=false;
	/**
	 * Set when the user drags a column. updateDisplayColumnOrder writes the column order back to
	 * the filter only while this is set, then clears it.
	 */
	boolean ColumnsHaveMoved=false;
	/**
	 * Stops refreshTable from being entered again while a refresh is under way.
	 */
	boolean IsRefreshing=false;
	/**
	 * Set by a column move or a subtotal tree change. shutDownTable saves the current display only
	 * when this is true, so an untouched layout is not rewritten on close.
	 */
	boolean SaveDisplayOnClose=false;
    TScrollSubtotalTreeNodeListenerInterface SubtotalTreeListener=null;
    TScrollFilterTreeNodeListenerInterface FilterTreeListener=null;
	/**
	 * Most of the editors and renderers below are created on first use in getCellEditor and
	 * getCellRenderer and then shared by every cell of their kind, except where those methods
	 * build a fresh one on each call.
	 */
	TSliderEditor SliderEditor=null;
	TColorEditor ColorEditor=null;
	TDropDownListEditor DropDownListEditor=null;
	TTextAreaCellEditor TextAreaEditor=null;
	
	TSliderRenderer SliderRenderer=null;
	TColorRenderer ColorRenderer=null;
	TMeterRenderer MeterRenderer=null;
	TImageCellRenderer ImageRenderer=null;
	TFormulaCellRenderer FormulaRenderer=null;
	TButtonRenderer ButtonRenderer=null;
	TLabelRenderer LabelRenderer=null;
	TLabelRenderer HtmlLabelRenderer=null;
	TScriptCommandRenderer ScriptCommandRenderer=null;
	
	private boolean InitializingColumnWidths=false;
	/**
	 * Colors built from the table object in the constructor. prepareRenderer and prepareEditor
	 * paint cells from these, and swap selection foreground and background for the current cell.
	 */
	public Color colorTableBackground,colorTableForeground,colorSelectionForeground,colorSelectionBackground;
	public Color colorSubtotalBackground,colorSubtotalForeground;
	public Color colorSubtotalSelectedBackground,colorSubtotalSelectedForeground;
/**
 * The column model is replaced and the listeners are attached before the driver fields are stored.
 * The remaining setup reads selection mode, colors, grid, margins and fonts from the driver's
 * table object, so aspectDriver must not be null.
 */
public TScrollTable(TApplication application,TAppDriversObject appDriversObject,TAspectDriver aspectDriver,TScrollTablePanel scrollTablePanel) {
	super();
	setColumnModel(new TScrollTableColumnModel());
	popupListener=new PopupListener();
	addMouseListener(popupListener);
	SubtotalTreeListener=new TSubtotalTreeListener();
	FilterTreeListener=new TFilterTreeListener();
	getColumnModel().addColumnModelListener(new TColumnModelListener());
	int nSelectionMode;
	
	// With this property false, the cell editor stays open when focus moves to another component.
	// The commands below close it explicitly through stopEditing before they change data.
	putClientProperty("terminateEditOnFocusLost",Boolean.FALSE);
	addFocusListener(this);
	// Each key code and modifier pair gets a command name. The bindings use WHEN_FOCUSED, so they
	// fire only while the table itself holds focus, and actionPerformed receives the name as its
	// action command.
	KeyStroke escapeKey = KeyStroke.getKeyStroke(27,0,false); 
	KeyStroke ctrlLeftKey = KeyStroke.getKeyStroke(37,2,false); 
	KeyStroke ctrlRightKey = KeyStroke.getKeyStroke(39,2,false); 
	KeyStroke ctrlUpKey = KeyStroke.getKeyStroke(38,2,false); 
	KeyStroke ctrlDownKey = KeyStroke.getKeyStroke(40,2,false); 
	KeyStroke insertNoDialogKey = KeyStroke.getKeyStroke(155,3,false); 
	KeyStroke cutCellsKey = KeyStroke.getKeyStroke(84,2,false); 
	KeyStroke deleteCellsKey = KeyStroke.getKeyStroke(88,2,false); 
	KeyStroke copyCellsKey = KeyStroke.getKeyStroke(67,2,false); 
	KeyStroke pasteCellsKey = KeyStroke.getKeyStroke(86,2,false); 
	KeyStroke insertKey = KeyStroke.getKeyStroke(155,0,false); 
	KeyStroke deleteKey = KeyStroke.getKeyStroke(127,0,false); 
	KeyStroke copyRecordsKey = KeyStroke.getKeyStroke(67,3,false); 
	KeyStroke insertCopiedRecordsKey = KeyStroke.getKeyStroke(86,3,false); 
	KeyStroke searchAgainKey = KeyStroke.getKeyStroke(114,0,false); 
	KeyStroke undoKey = KeyStroke.getKeyStroke(8,2,false); 
	KeyStroke moveUpKey = KeyStroke.getKeyStroke(38,3,false); 
	KeyStroke moveDownKey = KeyStroke.getKeyStroke(40,3,false); 
	KeyStroke duplicateKey = KeyStroke.getKeyStroke(85,2,false); 
	KeyStroke editRecordKey = KeyStroke.getKeyStroke(69,2,false); 
	KeyStroke searchKey = KeyStroke.getKeyStroke(83,2,false); 
	KeyStroke displayOptionsKey = KeyStroke.getKeyStroke(89,2,false); 
	KeyStroke appendKey = KeyStroke.getKeyStroke(155,2,false); 
	// Registering this object as the listener routes every binding into actionPerformed. A name
	// that actionPerformed does not compare against produces no action there.
	registerKeyboardAction(this,"Escape",escapeKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CtrlLeft",ctrlLeftKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CtrlRight",ctrlRightKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CtrlUp",ctrlUpKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CtrlDown",ctrlDownKey,JComponent.WHEN_FOCUSED);
	
	registerKeyboardAction(this,"Append",appendKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"InsertNoDialog",insertNoDialogKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CutCells",cutCellsKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"DeleteCells",deleteCellsKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CopyCells",copyCellsKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"PasteCells",pasteCellsKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"Insert",insertKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"Delete",deleteKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"CopyRecords",copyRecordsKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"InsertCopiedRecords",insertCopiedRecordsKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"SearchAgain",searchAgainKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"Undo",undoKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"MoveUp",moveUpKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"MoveDown",moveDownKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"Duplicate",duplicateKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"Edit Record",editRecordKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"Search",searchKey,JComponent.WHEN_FOCUSED);
	registerKeyboardAction(this,"DisplayOptions",displayOptionsKey,JComponent.WHEN_FOCUSED);
	
	Application=application;
	AppDriversObject=appDriversObject;
	AspectDriver=aspectDriver;
	ScrollTablePanel=scrollTablePanel;
    TAppTablesObject tableObj=AspectDriver.getAppTablesObject();
	// The table object's mode code maps 0 to one contiguous range, 1 to several ranges, and any
	// other value to a single row. selectAll later treats codes below 2 as the modes that allow
	// ranges.
	switch (tableObj.ListSelectionMode) {
	case 0:
		nSelectionMode=ListSelectionModel.SINGLE_INTERVAL_SELECTION;
		break;
	case 1:
		nSelectionMode=ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
		break;
	default:
		nSelectionMode=ListSelectionModel.SINGLE_SELECTION;
		break;
	}
    getSelectionModel().setSelectionMode(nSelectionMode);
	// Without AutoResize, columns keep their own widths and the table can scroll sideways.
	// initColumnWidths may still switch a resize mode on later.
	if (!tableObj.AutoResize)
	    setAutoResizeMode(AUTO_RESIZE_OFF);

	colorTableBackground=new Color(tableObj.TableBackground);
	colorTableForeground=new Color(tableObj.TableForeground);
	colorSelectionForeground=new Color(tableObj.SelectionForeground);
	colorSelectionBackground=new Color(tableObj.SelectionBackground);
	colorSubtotalBackground=new Color(tableObj.SubtotalBackground);
	colorSubtotalForeground=new Color(tableObj.SubtotalForeground);
	colorSubtotalSelectedBackground=new Color(tableObj.SubtotalSelectedBackground);
	colorSubtotalSelectedForeground=new Color(tableObj.SubtotalSelectedForeground);
	
	setBackground(colorTableBackground);
	setForeground(colorTableForeground);
	setSelectionBackground(colorSelectionBackground);
	setSelectionForeground(colorSelectionForeground);
	
	
	if (tableObj.SingleCellSelect)
		setCellSelectionEnabled(true);
	setShowHorizontalLines(tableObj.HorizontalGridLines);
	setShowVerticalLines(tableObj.VerticalGridLines);
	setGridColor(new Color(tableObj.GridColor));

	// Spacing follows the grid settings. With vertical lines, the column margin is raised to at
	// least 1 so the line has room; without them it is 0 whatever was configured. For example,
	// ColumnMargin 0 with lines gives 1, and ColumnMargin 4 without lines gives 0. Rows follow the
	// same rule with the horizontal settings.
	int nCol=tableObj.ColumnMargin;
	if (tableObj.VerticalGridLines) {
		if (nCol<=0)
			nCol=1;
	}
	else
		nCol=0;
	int nRow=tableObj.RowMargin;
	if (tableObj.HorizontalGridLines) {
		if (nRow<=0)
			nRow=1;
	}
	else
		nRow=0;
	setIntercellSpacing(new Dimension(nCol,nRow));

	// These are the fonts prepareRenderer applies to detail and subtotal rows. If the detail font
	// is null, prepareRenderer later takes it from the first rendered component.
	fontDetail=objectutil.makeFont(tableObj.FontName,tableObj.FontStyle,tableObj.FontSize);
	fontSubtotal=objectutil.makeFont(tableObj.SubtotalFontName,tableObj.SubtotalFontStyle,tableObj.SubtotalFontSize);
	setOpaque(true);
}

/**
 * The owning panel holds the window, so the Close and Escape commands go through it.
 */
public void closeWindow() {
	ScrollTablePanel.closeWindow();
}

/**
 * The order of steps matters. The editor is stopped and the dialog disposed before the save
 * prompt, and the display is saved before the driver is disposed. The timer is stopped before
 * dispose so no tick calls into the disposed driver. While the main window itself is closing, the
 * prompt, the display save and the close handlers are all skipped.
 */
public void shutDownTable() {
	int nDebug=0;
	if (IsShutDown)
		return;
	IsShutDown=true;
  if (nDebug!=0)  System.out.println("\t\tshutDownTable: stopEditing()");
	stopEditing();
	if (nDebug!=0)  System.out.println("\t\tshutDownTable: dispose dialog");
	getTableModel().disposeDialog();
	if (!Aspect.MainWin.IsClosing) {
		if (AspectDriver.isModified()) {
			// When verifySaveChanges returns false, the modified flag is cleared. That flag is
			// checked again after dispose, so it also decides whether the close handlers below
			// run.
			if (!AspectDriver.verifySaveChanges())
				AspectDriver.setModified(false);
		}
	    if (SaveDisplayOnClose) {
	    	// The dragged column order must be pushed into the filter before saveCurrentDisplay,
	    	// or the saved display would not include it.
	    	updateDisplayColumnOrder();
	    	AspectDriver.AspectDriverFilter.saveCurrentDisplay(true);
	    }
	}		
    if (nDebug!=0)  System.out.println("\t\tshutDownTable: kill timer");
	if (CallbackTimer!=null)
		CallbackTimer.stop();
    if (nDebug!=0)  System.out.println("\t\tshutDownTable: dispose Aspect driver");
	AspectDriver.dispose();
	if (!Aspect.MainWin.IsClosing) {
		if (AspectDriver.isModified()) {
			// The close method, action and script settings are token-expanded here, before the
			// worker starts. The method and action strings may each hold several entries separated
			// by '|', run in order, and the script ID starts one TExecScript. An empty string
			// skips that kind of handler.
			final String strMethod=Application.parse_tokens(AppDriversObject.ExecuteOnCloseMethod.toString());
			final String strActionID=Application.parse_tokens(AppDriversObject.ExecuteOnCloseAction);
			final String  strScriptID=Application.parse_tokens(AppDriversObject.ExecuteOnCloseScript);
			// construct returns null at once; all handler work is done in finished.
			final SwingWorker worker=new SwingWorker() {
			     public Object construct() {
					return null;
			     }
			     public void finished() {
					if (strMethod.length()>0) {
						String strMeth;
						String strVal[]=charutil.getSubStringArray(strMethod,'|',true);
						if (strVal!=null) {
							for (int nVal=0;nVal<strVal.length;nVal++) {
								strMeth=strVal[nVal];
								TMainWin.execClassMethod(strMeth);
							}
						}
					}
					if (strActionID.length()>0) {
						String strID;
						String strVal[]=charutil.getSubStringArray(strActionID,'|',true);
						if (strVal!=null) {
							for (int nVal=0;nVal<strVal.length;nVal++) {
								strID=strVal[nVal];
								// Action IDs that do not resolve to an action object are skipped.
								TAppActionObject appActionObject=Application.AppAction.getAppActionObject(strID);
								if (appActionObject!=null)
									MainWin.executeActionObject(appActionObject.ActionObject,null);
							}
						}
					}
					if (strScriptID.length()>0) {
						TExecScript ExecScript=new TExecScript(strScriptID,null,null);
						ExecScript.start();
					}
		         }
			  };
		      worker.start();
			}
		}
  if (nDebug!=0)  System.out.println("\t\tshutDownTable: complete");
}

/**
 * The opacity is passed on to the header and, when it is a component, to the header's default
 * renderer, so a transparent table also gets a transparent header. When the table has no header,
 * only the table changes.
 */
public void setOpaque(boolean isOpaque) {
	super.setOpaque(isOpaque);
	if (getTableHeader()!=null) {
		getTableHeader().setOpaque(isOpaque);
		TableCellRenderer Renderer=getTableHeader().getDefaultRenderer();
		if (Renderer!=null) {
		   if (Renderer instanceof JComponent)
			   ((JComponent)Renderer).setOpaque(isOpaque);
		}
	}
}
/**
 * Called before a display is saved. Sort options and subtotal selections are copied from the table
 * on every call, while the column order is copied only after a move has been recorded.
 */
public void updateDisplayColumnOrder() {
    if (ColumnsHaveMoved) {
    	AspectDriver.AspectDriverFilter.updateColumnOrderFromTable(getColumnModel());
       	ColumnsHaveMoved=false;
    }
    AspectDriver.AspectDriverFilter.updateSortOptionsFromTable();
    AspectDriver.AspectDriverFilter.updateSubtotalSelectionsFromTable();
}

public TScrollTablePanel getScrollTablePanel() {
	return ScrollTablePanel;
}
public TScrollTableModel getTableModel(){
	if (DebugShowEntry)	 System.out.println("TScrollTable.getTableModel");
	return (TScrollTableModel)getModel();
}
/**
 * Clamps a row into 0..rowCount-1. On an empty table the result is -1, because the upper clamp
 * runs last: 5 becomes -1, and -3 becomes 0 and then -1.
 */
public int ensureRowIsValid(int nRow) {
	int nValueRow=nRow;
	int nRowCount=getRowCount();
	if (nValueRow<0)
		nValueRow=0;
	if (nValueRow>=nRowCount)
	    nValueRow=nRowCount-1;
	return nValueRow;
}
/**
 * Same clamping for view columns; with no columns the result is -1.
 */
public int ensureColumnIsValid(int nColumn) {
	int nValueColumn=nColumn;
	int nColumnCount=getColumnCount();
	if (nValueColumn<0)
		nValueColumn=0;
	if (nValueColumn>=nColumnCount)
	   nValueColumn=nColumnCount-1;
	return nValueColumn;
}
/**
 * A negative clamped row, which only happens on an empty table, leaves the selection unchanged.
 * Passing -1 as the column lets scrollToCell pick the column.
 */
public void setSelectedRow(int nRow,boolean updateScroll) {
	int nValueRow=ensureRowIsValid(nRow);
	if (nValueRow>=0) {
		setRowSelectionInterval(nValueRow,nValueRow);
		if (updateScroll)
		   scrollToCell(nValueRow,-1);
	}
}
public void setSelectedColumn(int nColumn,boolean updateScroll) {
	int nValueColumn=ensureColumnIsValid(nColumn);
	setColumnSelectionInterval(nValueColumn,nValueColumn);
	if (updateScroll)
	   scrollToCell(-1,nValueColumn);
}
/**
 * Only the first and last entries are used, and everything between them is selected, so {2, 5, 9}
 * selects columns 2 through 9. An empty array leaves the selection as it is.
 */
public void setSelectedColumns(int nColumns[]) {
	int n1=0;
	int n2=0;
	int nCount=nColumns.length;
	if (nCount>0) {
		n1=ensureColumnIsValid(nColumns[0]);
		n2=n1;
		if (nCount>1)
			n2=ensureColumnIsValid(nColumns[nCount-1]);
		setColumnSelectionInterval(n1,n2);
	}
}

/**
 * Rows follow the same rule: {1, 4} selects rows 1 to 4 as one range, and entries in between are
 * not looked at.
 */
public void setSelectedRows(int nRows[]) {
	int n1=0;
	int n2=0;
	int nCount=nRows.length;
	if (nCount>0) {
		n1=ensureRowIsValid(nRows[0]);
		n2=n1;
		if (nCount>1)
			n2=ensureRowIsValid(nRows[nCount-1]);
		setRowSelectionInterval(n1,n2);
	}
}
/**
 * Row selections made through this method, including those from tableChanged, setSelectedRows and
 * the paste methods, have both ends clamped to the existing rows first.
 */
public void setRowSelectionInterval(int rowIndex1,int rowIndex2) {
	super.setRowSelectionInterval(ensureRowIsValid(rowIndex1),ensureRowIsValid(rowIndex2));
}
public void setSelectedRows(int nSelStart,int nSelEnd) {
	setRowSelectionInterval(ensureRowIsValid(nSelStart),ensureRowIsValid(nSelEnd));
	
}
/**
 * A negative row or column means "use the current selection". When no column is selected, the
 * column at the viewport's left edge is used. Inside a JViewport the scroll is deferred with
 * invokeLater, and the rectangle's x is set to the viewport's current x so only the vertical
 * position changes; the method returns early in that case.
 */
public void scrollToCell(int nRow,int nColumn) {
	int nValueRow;
	int nValueColumn;

	nValueRow=nRow;
	if (nValueRow<0)
		nValueRow=getSelectedRow();
	nValueRow=ensureRowIsValid(nValueRow);
	
	nValueColumn=nColumn;
	if (nValueColumn<0)
		nValueColumn=getSelectedColumn();
	if (nValueColumn<0) {
		if (getParent() instanceof JScrollPane)
			nValueColumn=columnAtPoint(((JScrollPane)getParent()).getViewport().getViewPosition());
		else if (getParent() instanceof JViewport) {
			Point pnt=((JViewport)getParent()).getViewPosition();
			final Rectangle rect=getCellRect(nValueRow,columnAtPoint(pnt),false);
			rect.x=pnt.x;
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	          	  scrollRectToVisible(rect);
	            }
			});
			return;
		}
	}
	nValueColumn=ensureColumnIsValid(nValueColumn);
	scrollRectToVisible(getCellRect(nValueRow,nValueColumn,false));
}
public void addScrollTableView(TScrollTableView view) {
	if (DebugShowEntry)	 System.out.println("TScrollTable.addScrollTableView");
	getTableModel().addScrollTableView(view);
}
/**
 * The selected row and row count are read before super.tableChanged, which can reset the
 * selection. The row is then put back, clamped to that count: row 10 with 6 rows restores row 5,
 * and no selection restores row 0. applyTableDisplay runs on every model event, so the timer and
 * row height follow the active table object.
 */
public void tableChanged(TableModelEvent e) {
	if (DebugShowEntry)	 System.out.println("TScrollTable.tableChanged");
	int nRow=getSelectedRow();
	int nRowCount=getModel().getRowCount();
	super.tableChanged(e);
	applyTableDisplay();
	if (nRowCount>0) {
		if (nRow>=nRowCount)
			nRow=nRowCount-1;
		if (nRow<0)
			nRow=0;
		setRowSelectionInterval(nRow,nRow);
	}
}
/**
 * CallbackTime is in seconds and is multiplied by 1000 for the Swing timer, so 5 gives a 5000 ms
 * delay. The timer is created once and only re-timed later, and a value of 0 or below stops it.
 * Row height is set only when it is positive and differs from the current height, so repeated
 * model events do not trigger a needless resize.
 */
public void applyTableDisplay() {
	if (DebugShowEntry)	 System.out.println("TScrollTable.applyTableDisplay");
	if (AspectDriver==null)
		return;
	TAppTablesObject tableObj=AspectDriver.AspectDriverFilter.ActiveAppTablesObj;
	
	if (tableObj.CallbackTime>0) {
		if (CallbackTimer==null) {
			CallbackTimer=new Timer(tableObj.CallbackTime*1000,new ScrollTableTimerListener());
		}
		else
			CallbackTimer.setDelay(tableObj.CallbackTime*1000);
		CallbackTimer.start();
	}
	else
		if (CallbackTimer!=null)
			CallbackTimer.stop();

	if (tableObj.TableRowHeight>0) {
		if (getRowHeight()!=tableObj.TableRowHeight)
			setRowHeight(tableObj.TableRowHeight);
	}

}
/**
 * Synchronized on the table. With DebugShowEntry set, a stack trace shows what triggered each
 * paint.
 */
public synchronized void paint(Graphics grfx) {
	if (DebugShowEntry) {
     Throwable err=new Throwable();
     err.printStackTrace();
	 System.out.println("TScrollTable.paint");
	}
	 super.paint(grfx);
}
public void update(Graphics grfx) {
	if (DebugShowEntry)	 System.out.println("TScrollTable.update");
	paint(grfx);
}
/**
 * Opens the model's record dialog for the selected row and returns the key the dialog ended with,
 * or an empty string when no row is selected.
 */
public String executeDialog() {
	String strKey="";
	int nRow=getSelectedRow();

	if (nRow>=0) {
		strKey=getTableModel().executeDialog(nRow,this); //execute the dialog for TABLE
	}
	return strKey;
}
public String executeDialog(int nRow) {
	String strKey="";
	strKey=getTableModel().executeDialog(nRow,this); //execute the dialog for TABLE
	return strKey;
}
/**
 * Commits the active edit through its editor. Most commands call this first so a half-typed value
 * is saved before records are changed, moved or reloaded.
 */
public void stopEditing() {
	if (isEditing()) {
		TableCellEditor editor=getCellEditor();
		editor.stopCellEditing();
	}
}
/**
 * Combo boxes used as editors get setReturnKey(true) when editing ends or is cancelled, and
 * getCellEditor sets it false again on reuse. Focus goes back to the table so its keyboard
 * bindings work again.
 */
public void editingCanceled(ChangeEvent e) {
	Component Comp=getEditorComponent();
	if (DebugShowEntry)	 System.out.println("TScrollTable.editingCanceled");
	if (Comp instanceof TComboBox) 
		((TComboBox)Comp).setReturnKey(true);
	super.editingCanceled(e);
	requestFocus();
}
/**
 * The column is saved before super.editingStopped and restored afterwards without scrolling, so
 * the cell cursor stays on the edited column.
 */
public void editingStopped(ChangeEvent e) {
	Component Comp=getEditorComponent();
	if (DebugShowEntry)	 System.out.println("TScrollTable.editingStopped");
	if (Comp instanceof TComboBox) 
		((TComboBox)Comp).setReturnKey(true);
	int nCol=getSelectedColumn();
	super.editingStopped(e);
	setSelectedColumn(nCol,false);
	requestFocus();
}
/**
 * Moves down one row, keeping the column. On the last row, or with no row selected, nothing
 * happens.
 */
public void advanceRow() {
	int nRow=getSelectedRow();
	int nCol=getSelectedColumn();
	if (nRow>=0&&nRow<(getRowCount()-1)) {
		setSelectedRow(nRow+1,false);
		setSelectedColumn(nCol,false);
		scrollToCell(nRow+1,nCol);
	}
}
/**
 * Moves right, wrapping to column 0 of the next row: with 4 columns, cell (2,3) goes to (3,0). On
 * the last column of the last row, the column still resets to 0 but the row stays, because
 * advanceRow does nothing there.
 */
public void advanceColumn() {
	int nRow=getSelectedRow();
	int nCol=getSelectedColumn();
	if (nCol<(getColumnCount()-1)) {
		setSelectedColumn(nCol+1,false);
		scrollToCell(nRow,nCol+1);
	}
	else {
		setSelectedColumn(0,false);
		advanceRow();
	}
}

/**
 * Moves left, wrapping to the last column of the previous row. At column 0 of row 0, the selection
 * goes to the last column of row 0.
 */
public void previousColumn() {
	int nRow=getSelectedRow();
	int nCol=getSelectedColumn();
	if (nCol>0) {
		setSelectedColumn(nCol-1,false);
		scrollToCell(nRow,nCol-1);
	}
	else {
		setSelectedColumn(getColumnCount()-1,false);
		if (nRow>0)
		  nRow--;
		setSelectedRow(nRow,false);
		scrollToCell(nRow,getColumnCount()-1);
	}
}
/**
 * A move ends any edit first so the editor is not left over a column that has shifted. The flags
 * make updateDisplayColumnOrder store the new order and shutDownTable save the display.
 */
public void columnMoved(TableColumnModelEvent e) {
	if (isEditing())
		cellEditor.stopCellEditing();
	ColumnsHaveMoved=true;
	SaveDisplayOnClose=true;
	super.columnMoved(e);
}
/**
 * A column width change likewise ends the active edit before the table is laid out again.
 */
public void columnMarginChanged(ChangeEvent e) {
	if (isEditing())
		cellEditor.stopCellEditing();
	super.columnMarginChanged(e);
}

protected boolean processKeyBinding(KeyStroke ks,KeyEvent e,int condition,boolean pressed) {
	// key strokes with the Alt modifier are left to other components
	if ((ks.getModifiers()&8)>0)
		return false;
	// Other keystrokes go through normal Swing processing, which includes the bindings registered
	// in the constructor.
	return super.processKeyBinding(ks,e,condition,pressed);
}
/**
 * Sets a default editor and renderer on each view column from its field type; the same index c
 * addresses both the column and its field record. doLayout runs this after each structure change,
 * and field types not listed keep the table's defaults.
 */
public void initializeEditors() {
	if (DebugShowEntry) System.out.println("TScrollTable.initializeEditors");
	for (int c=0;c<getColumnCount();c++) {
		 TableColumn Column=getColumnModel().getColumn(c);
		 TDriverStructRecord DSR=AspectDriver.getDriverStructRecord(c);
		 if (DSR!=null) {
		      switch (DSR.FieldType) {
		       case 2:             //spinner
		       case 5:
		       case 6:
		       case 7:
		       case 4:
		    	    // Integer bounds come from the formula evaluator, evaluated at row 0 and
		    	    // column 0. When the driver has no evaluator, they are parsed as plain
		    	    // integers instead. A formula that yields null leaves the bound at 0.
		    	    int nMin=0;
		    	    int nMax=0;
		    	    int nStep=0;
		       	    TFormulaEvaluator FormulaEvaluator=AspectDriver.getFormulaEvaluator();
		       	    if (FormulaEvaluator!=null) {
		      			Object objVal=FormulaEvaluator.getFormulaValue(DSR.MinValue,0,0);
		      			if (objVal!=null)
		      				nMin=(int)TFormulaEvaluator.convertToNumber(objVal);
		      			objVal=FormulaEvaluator.getFormulaValue(DSR.MaxValue,0,0);
		      			if (objVal!=null)
		      				nMax=(int)TFormulaEvaluator.convertToNumber(objVal);
		      			objVal=FormulaEvaluator.getFormulaValue(DSR.StepValue,0,0);
		      			if (objVal!=null)
		      				nStep=(int)TFormulaEvaluator.convertToNumber(objVal);
		      		}
		       	    else {
		       		    nMin=charutil.ival(DSR.MinValue);			 
		       		    nMax=charutil.ival(DSR.MaxValue);			 
		       		    nStep=charutil.ival(DSR.StepValue);			 
		       	    }
		       		// A maximum below the minimum is raised to the minimum. Min and max both 0
		       		// means no range was given, so the maximum becomes the largest value the field
		       		// type holds. A step of 0 becomes 1. For example, MinValue "5", MaxValue "2"
		       		// and StepValue "0" give the range 5..5 with step 1.
		       		if (nMax<nMin)
		       			nMax=nMin;
		       		if (nMin==0&&nMax==0)
		       			nMax=TAbstractDriver.getMaxFieldValue(DSR.FieldType);
		       		if (nStep==0)
		       			nStep=1;
		       		Column.setCellEditor(new TNumberSpinnerCellEditor(nMin,nMax,nStep));
					if (!DSR.IsLookup)
						Column.setCellRenderer(new TNumberRenderer(true,AspectDriver));
					else
						Column.setCellRenderer(new TLabelRenderer(true,AspectDriver,false));
		       		break;
		       case 8:
		       case 9:
		       case 12:
		    	    double dblMin=0.0;
		    	    double dblMax=0.0;
		    	    double dblStep=0.0;
		       	    TFormulaEvaluator formulaEvaluator=AspectDriver.getFormulaEvaluator();
		       	    if (formulaEvaluator!=null) {
		      			Object objVal=formulaEvaluator.getFormulaValue(DSR.MinValue,0,0);
		      			if (objVal!=null)
		      				dblMin=TFormulaEvaluator.convertToNumber(objVal);
		      			objVal=formulaEvaluator.getFormulaValue(DSR.MaxValue,0,0);
		      			if (objVal!=null)
		      				dblMax=TFormulaEvaluator.convertToNumber(objVal);
		      			objVal=formulaEvaluator.getFormulaValue(DSR.StepValue,0,0);
		      			if (objVal!=null)
		      				dblStep=TFormulaEvaluator.convertToNumber(objVal);
		      		}
		       	    else {
		       		    dblMin=charutil.dval(DSR.MinValue);			 
		       		    dblMax=charutil.dval(DSR.MaxValue);			 
		       		    dblStep=charutil.dval(DSR.StepValue);			 
		       	    }
		       		// Decimal fields are repaired the same way, except that a step of 0 becomes
		       		// 0.01. So min 0, max 0 and step 0 give 0 up to the type's maximum in steps of
		       		// 0.01.
		       		if (dblMax<dblMin)
		       			dblMax=dblMin;
		       		if (dblMin==0&&dblMax==0)
		       			dblMax=TAbstractDriver.getMaxFieldValue(DSR.FieldType);
		       		if (dblStep==0)
		       			dblStep=1.0/100.0;
		       		Column.setCellEditor(new TNumberSpinnerCellEditor(dblMin,dblMax,dblStep));
					Column.setCellRenderer(new TNumberRenderer(true,AspectDriver));
		       		break;
		       case 1:				// checkbox
		       case 19:				// checkbox
		       case 25:				// checkbox
		        Column.setCellEditor(new TCheckBoxCellEditor(true,AspectDriver));
		        Column.setCellRenderer(new TCheckboxRenderer(true,AspectDriver));
		        break;
		       case 10:				// date
		       case 13:				// date
		       case 18:				// date
		       case 21:				// date
				      Column.setCellEditor(new TDateSpinnerCellEditor(DSR));
				      Column.setCellRenderer(new TDateSpinnerCellRenderer(true,DSR));
		        break;
		       case 3:
		       case 11:
		       case 22:
		       case 24:
		       case 26:
		    	   // String length limit: a MaxValue of 0 means the full ArraySize; otherwise the
		    	   // smaller of MaxValue and ArraySize is used, and type 24 is held one below
		    	   // ArraySize. For example, MaxValue 40 with ArraySize 30 gives 30, or 29 for
		    	   // type 24.
		    	   int nMaxLen=0;
		           TFormulaEvaluator fe=AspectDriver.getFormulaEvaluator();
		           if (fe!=null) {
		        	   	Object objVal=fe.getFormulaValue(DSR.MaxValue,0,0);
		        	   	if (objVal!=null)
		      				nMaxLen=(int)TFormulaEvaluator.convertToNumber(objVal);
		           }
		           else
		        	   nMaxLen=charutil.ival(DSR.MaxValue);
		    	   if (nMaxLen==0)
		    		   nMaxLen=DSR.ArraySize;
		    	   else
		    		   nMaxLen=Math.min(nMaxLen,DSR.ArraySize);
		    	   if (DSR.FieldType==24)
		    		   nMaxLen=Math.min(nMaxLen,DSR.ArraySize-1);
				   Column.setCellEditor(new TStringCellEditor(nMaxLen,fontDetail));
				   Column.setCellRenderer(new TLabelRenderer(true,AspectDriver,false));
				   break;
		       default:
		    	   break;
		      }
		 }
	}
}

/**
 * The column-level renderer from super is kept as the fallback. The view column is mapped to its
 * model index before the field record is read, so moved columns keep their own renderer.
 * RendererType then picks a specialised renderer, most of them created on first use and shared by
 * all cells of that type.
 */
public TableCellRenderer getCellRenderer(int nRow,int nCol) {
	TableCellRenderer renderer;
	renderer=super.getCellRenderer(nRow,nCol);
	TableColumn Column=getColumnModel().getColumn(nCol);
	if (Column==null)
		return renderer;
	int nModelCol=Column.getModelIndex();
	TDriverStructRecord DSR=AspectDriver.getDriverStructRecord(nModelCol);
	if (DSR==null)
		return renderer;
	if (DSR.RendererType==8) {
		if (LabelRenderer==null) 
			LabelRenderer=new TLabelRenderer(true,AspectDriver,false);
		return LabelRenderer;
	}
	if (DSR.RendererType==9) {
		if (ScriptCommandRenderer==null) 
			ScriptCommandRenderer=new TScriptCommandRenderer(true,AspectDriver,false);
		return ScriptCommandRenderer;
	}
	if (DSR.RendererType==7) {
		if (HtmlLabelRenderer==null) 
			HtmlLabelRenderer=new TLabelRenderer(true,AspectDriver,true);
		return HtmlLabelRenderer;
	}
	if (DSR.RendererType==6) {
		if (ButtonRenderer==null) 
			ButtonRenderer=new TButtonRenderer(true,AspectDriver);
		return ButtonRenderer;
	}
	if (DSR.RendererType==5) {
		if (FormulaRenderer==null) 
			FormulaRenderer=new TFormulaCellRenderer(true,AspectDriver);
		return FormulaRenderer;
	}
	// The image renderer is sized from the height of the row that first needs it and is not
	// resized for later rows.
	if (DSR.RendererType==4) {
		if (ImageRenderer==null) 
	    	ImageRenderer=new TImageCellRenderer(true,getRowHeight(nRow));
		return ImageRenderer;
	}
	// Slider bounds start from the formula evaluator when there is one. They are then replaced by
	// the driver's per-row minimum and maximum where those are not null, so the row's own value
	// wins over the formula. A maximum below the minimum is raised to it. A new slider renderer is
	// built on each call, since the bounds are taken per row.
	if (DSR.RendererType==3) {
		double dblMin=0.0;
		double dblMax=0.0;
	   	TFormulaEvaluator formulaEvaluator=AspectDriver.getFormulaEvaluator();
	   	if (formulaEvaluator!=null) {
			Object objVal=formulaEvaluator.getFormulaValue(DSR.MinValue,0,0);
			if (objVal!=null)
				dblMin=TFormulaEvaluator.convertToNumber(objVal);
			objVal=formulaEvaluator.getFormulaValue(DSR.MaxValue,0,0);
			if (objVal!=null)
				dblMax=TFormulaEvaluator.convertToNumber(objVal);
		}
   	    Integer obj=AspectDriver.getMinValue(DSR,nRow);
        if (obj!=null)
        	dblMin=obj;
   	    obj=AspectDriver.getMaxValue(DSR,nRow);
        if (obj!=null)
     	   dblMax=obj;
        if (dblMax<dblMin)
        	dblMax=dblMin;
		SliderRenderer=new TSliderRenderer(this,true,(int)dblMin,(int)dblMax);
		return SliderRenderer;
	}
	if (DSR.RendererType==1) {
		double dblMin=0.0;
		double dblMax=0.0;
	   	TFormulaEvaluator formulaEvaluator=AspectDriver.getFormulaEvaluator();
	   	if (formulaEvaluator!=null) {
			Object objVal=formulaEvaluator.getFormulaValue(DSR.MinValue,0,0);
			if (objVal!=null)
				dblMin=TFormulaEvaluator.convertToNumber(objVal);
			objVal=formulaEvaluator.getFormulaValue(DSR.MaxValue,0,0);
			if (objVal!=null)
				dblMax=TFormulaEvaluator.convertToNumber(objVal);
		}
   	    Integer obj=AspectDriver.getMinValue(DSR,nRow);
        if (obj!=null)
        	dblMin=obj;
   	    obj=AspectDriver.getMaxValue(DSR,nRow);
        if (obj!=null)
     	   dblMax=obj;
        if (dblMax<dblMin)
        	dblMax=dblMin;
		// The meter renderer is shared, so its range is reset on every call to the bounds of the
		// row being drawn.
		if (MeterRenderer==null)
			MeterRenderer=new TMeterRenderer(true,(int)dblMin,(int)dblMax);
		else {
			MeterRenderer.setMinimum((int)dblMin);
			MeterRenderer.setMaximum((int)dblMax);
		}
		return MeterRenderer;
	}
	if (DSR.RendererType==2) {
		if (ColorRenderer==null) 
	    	ColorRenderer=new TColorRenderer(true);
		return ColorRenderer;
	}
	// For columns with no special renderer type, a number renderer takes its decimal places, zero
	// suppression and any format pattern from the field. The pattern is applied last, after the
	// digit settings.
	if (renderer instanceof TNumberRenderer) {
		((TNumberRenderer)renderer).setMinimumFractionDigits(DSR.Decimals);
		((TNumberRenderer)renderer).setMaximumFractionDigits(DSR.Decimals);
		((TNumberRenderer)renderer).setSuppressZeros(DSR.SuppressZeros);
	    if (DSR.FormatPattern.length()>0)
	    	((TNumberRenderer)renderer).applyPattern(DSR.FormatPattern);
	}
	return renderer;
}


/**
 * Colors and font are applied after super.prepareRenderer, overriding what the renderer set.
 * Subtotal rows use the subtotal font and colors when details are shown, which is always the case
 * when there is no subtotal tree. Other rows use the detail font and, unless the renderer is a
 * color, button or meter renderer, the table or selection colors.
 */
public Component prepareRenderer(TableCellRenderer renderer,int nRow,int nCol) {
	if (renderer==null)
		return null;
	Component Comp=super.prepareRenderer(renderer,nRow,nCol);
	boolean RowSelected=isRowSelected(nRow);
	boolean ColSelected=isColumnSelected(nCol);
	boolean ShowDetails=true;
	if (Comp==null)
		return null;
	if (fontDetail==null)
		fontDetail=Comp.getFont();
	if (SubtotalTree!=null)
		ShowDetails=SubtotalTree.showDetails();
	if (ShowDetails&&AspectDriver.isSubtotal(nRow)) {
		if (fontSubtotal!=null)
			Comp.setFont(fontSubtotal);
		if (RowSelected) {
			Comp.setBackground(colorSubtotalSelectedBackground);
			Comp.setForeground(colorSubtotalSelectedForeground);
		}
		else {
			Comp.setBackground(colorSubtotalBackground);
			Comp.setForeground(colorSubtotalForeground);
		}
	}
	else {
		if (fontDetail!=null)
			Comp.setFont(fontDetail);
		  if (!(renderer instanceof TColorRenderer)&&!(renderer instanceof TButtonRenderer)&&!(renderer instanceof TMeterRenderer)) {
			if (RowSelected) {
				if (isOpaque()) {
					// The cell that is in both the selected row and the selected column gets the
					// selection colors swapped, so the current cell stands out within a
					// highlighted row. The opaque and non-opaque branches set the same colors.
					if (ColSelected) {
						Comp.setBackground(colorSelectionForeground);
						Comp.setForeground(colorSelectionBackground);
					}
					else {
						Comp.setBackground(colorSelectionBackground);
						Comp.setForeground(colorSelectionForeground);
					}
				}
				else
				if (ColSelected) {
					Comp.setBackground(colorSelectionForeground);
					Comp.setForeground(colorSelectionBackground);
				}
				else {
					Comp.setBackground(colorSelectionBackground);
					Comp.setForeground(colorSelectionForeground);
				}
			}
			else {
				Comp.setBackground(colorTableBackground);
				Comp.setForeground(colorTableForeground);
			}
		}
	}
	// On a non-opaque table, only cells of a selected row outside the selected column are painted
	// opaque. Unselected cells and the current cell let the table background show through, and
	// cells drawn by the color renderer are left as they are.
	if (!isOpaque()&&Comp instanceof JComponent&&!(renderer instanceof TColorRenderer)) {
		if (RowSelected) {
			if (ColSelected)
				((JComponent)Comp).setOpaque(false);
			else 
				((JComponent)Comp).setOpaque(true);
	     }
		else
			((JComponent)Comp).setOpaque(false);
	}
   return Comp;
}

/**
 * Chooses the editor by the field's EditorType, with the view column mapped to its model index.
 * Lookup fields first get a combo box editor, but later checks replace it. Types 5, 8, 9, 3 and 10
 * overwrite the chosen editor, and types 1, 2, 6 and 4 (on string fields) return at once. Anything
 * left over falls back to the table's default editor.
 */
public TableCellEditor getCellEditor(int nRow,int nCol) {
	TableCellEditor editor=null;
	TComboBox ComboBox=null;
	boolean UseLookupFilter=false;
	if (DebugShowEntry)	 System.out.println("TScrollTable.getCellEditor");
	int nModelCol=getColumnModel().getColumn(nCol).getModelIndex();
	TDriverStructRecord DSR=AspectDriver.getDriverStructRecord(nModelCol);
	if (DSR.IsLookup) {
	   String strID=AspectDriver.getFieldID(nModelCol);
	   UseLookupFilter=(!charutil.nullstr(DSR.Formula));
	   // A lookup with a formula rebuilds its list on each edit, with the evaluator pointed at
	   // this row's absolute record through setAltRecordNumber, so the choices can depend on the
	   // row. Without a formula, a cached combo box for the field ID is reused and its return-key
	   // flag is cleared.
	   if (!UseLookupFilter) {
		   ComboBox=(TComboBox)hashComboBox.get(strID);
		   if (ComboBox!=null)
		      ComboBox.setReturnKey(false);
	   }
	   if (ComboBox==null) {
		   TFormulaEvaluator formulaEvaluator=AspectDriver.getFormulaEvaluator();
		   formulaEvaluator.setAltRecordNumber(AspectDriver.getAbsoluteDiskIndex(nRow));
	       TComboBoxColl ComboBoxColl=AspectDriver.getComboBoxColl(strID,DSR.Formula,formulaEvaluator,false,false,nRow); 
	       if (ComboBoxColl!=null) {
	     	  ComboBox=new TComboBox(ComboBoxColl,DSR.FieldType);
	       }
	       else {
	     	  System.out.println("ComboBoxColl is null in getCellEditor() ID="+strID);
	       }
	   }
	   if (ComboBox!=null) {
		   if (DSR.EditorType==7)
		      ComboBox.setEditable(true);
	       // The popup listener lets a right click on the open combo box still show the context
	       // menu.
	       ComboBox.addMouseListener(popupListener);
	       editor=new DefaultCellEditor(ComboBox);
	       // The click count that starts editing comes from the $EditClickCount token and is
	       // raised to at least 1.
	       int nClickCount=Application.getTokenValueAsInt("$EditClickCount");
	       if (nClickCount<1)
	    	   nClickCount=1;
	       ((DefaultCellEditor)editor).setClickCountToStart(nClickCount);
	   }
	}
	if (DSR.EditorType==5)
		editor=new TExecActionCellEditor(AspectDriver);
	if (DSR.EditorType==8)
		editor=new TExecDraroTiaCellEditor(AspectDriver);
    if (DSR.EditorType==9)
		editor=new TExecScriptCellEditor(AspectDriver);
    if (DSR.EditorType==3)
		editor=new TFileChooserCellEditor(JFileChooser.FILES_ONLY);
    if (DSR.EditorType==10)
		editor=new TFileChooserCellEditor(JFileChooser.DIRECTORIES_ONLY);

	// Slider bounds are parsed from MinValue and MaxValue, then replaced by the driver's per-row
	// values where those are not null. The single slider editor is reused and retuned for the row
	// on later calls.
	if (DSR.EditorType==1) {
		int nMin=charutil.ival(DSR.MinValue);
		int nMax=charutil.ival(DSR.MaxValue);
        Integer obj=AspectDriver.getMinValue(DSR,nRow);
        if (obj!=null)
     	   nMin=obj.intValue();
        obj=AspectDriver.getMaxValue(DSR,nRow);
        if (obj!=null)
     	   nMax=obj.intValue();
        if (nMax<nMin)
     	   nMax=nMin;
		if (SliderEditor==null) {
			SliderEditor=new TSliderEditor(this,DSR,nRow,true,nMin,nMax);
		}
		else
			SliderEditor.updateEditor(DSR,nRow,nMin,nMax);
		return SliderEditor;
	}
	if (DSR.EditorType==2) {
		if (ColorEditor==null) 
			ColorEditor=new TColorEditor();
		return ColorEditor;
	}
	// Fields Aspect_Displays_Filter_Value_1 and _2 of the Driver_Displays_Rows driver get a
	// drop-down built from the client driver's field whose ID is stored in this row's
	// Aspect_Displays_Rows_Structure_FieldID column. Other string fields get a new drop-down list
	// editor.
	if (DSR.EditorType==4&&TAbstractDriver.isString(DSR.FieldType)) {
		if (AppDriversObject.DriverID.toString().equalsIgnoreCase("Driver_Displays_Rows")&&(DSR.ID.equalsIgnoreCase("Aspect_Displays_Filter_Value_1")||DSR.ID.equalsIgnoreCase("Aspect_Displays_Filter_Value_2"))) {
			TAspectDriver aspectDriver=((TDisplaysFile)AspectDriver.F).ClientDriver;
			TDriverStructRecord strecField=AspectDriver.DriverStruct.getField("Aspect_Displays_Rows_Structure_FieldID");
			String strID=(String)AspectDriver.getField(strecField,nRow);
			TDriverStructRecord strec=aspectDriver.DriverStruct.getField(strID);
			return new TDisplaysRowsDropDownEditor(aspectDriver,strec);
		}
		else {
			DropDownListEditor=new TDropDownListEditor(AspectDriver);
			return DropDownListEditor;
		}
	}
	if (DSR.EditorType==6) 
		return new TTextAreaCellEditor(DSR.ArraySize,fontDetail);
	// The table's own default editor also gets the $EditClickCount click count when it is a
	// DefaultCellEditor.
	if (editor==null) {
		editor=super.getCellEditor(nRow,nCol);
		if (editor instanceof DefaultCellEditor) {
			int nClickCount=Application.getTokenValueAsInt("$EditClickCount");
			if (nClickCount<1)
		    	nClickCount=1;
			((DefaultCellEditor)editor).setClickCountToStart(nClickCount);
		}
	}
	return editor;
}

/**
 * Edit components get the same font and colors as the renderers, so the current cell keeps its
 * swapped colors while it is being edited. On a non-opaque table they are made transparent first.
 */
public Component prepareEditor(TableCellEditor editor,int nRow,int nColumn) {
	if (DebugShowEntry)	System.out.println("TScrollTable.prepareEditor");
	Component Comp=super.prepareEditor(editor,nRow,nColumn);
	boolean RowSelected=isRowSelected(nRow);
	boolean ColSelected=isColumnSelected(nColumn);
	if (fontDetail!=null)
		Comp.setFont(fontDetail);
	if (Comp instanceof JComponent&&!isOpaque()) {
	   ((JComponent)Comp).setOpaque(false);
	   Comp.setForeground(colorTableForeground);
	}
	if (fontDetail!=null)
		Comp.setFont(fontDetail);
	if (RowSelected) {
		if (ColSelected) {
			Comp.setBackground(colorSelectionForeground);
			Comp.setForeground(colorSelectionBackground);
		}
		else {
			Comp.setBackground(colorSelectionBackground);
			Comp.setForeground(colorSelectionForeground);
		}
	}
	else {
		Comp.setBackground(colorTableBackground);
		Comp.setForeground(colorTableForeground);
	}
	// Focus is requested through invokeLater so it happens after JTable has added the component
	// for the edit. The request goes to the inner text field of string, drop-down and number
	// spinner editors, so typing goes straight into it.
	if (editor instanceof TStringCellEditor) {
		final Component C=Comp;
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		((TStringCellEditor.TStringEditor)C).requestFocusInWindow();
            }
		});
	}
	if (editor instanceof TDropDownListEditor) {
		final Component C=Comp;
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		((JComboBox)C).getEditor().getEditorComponent().requestFocusInWindow();
            }
		});

	}
	if(Comp instanceof TNumberSpinnerCellEditor.TNumberSpinner) {
		final Component C=Comp;
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		((TNumberSpinnerCellEditor.TNumberSpinner)C).getTextField().requestFocusInWindow();
            }
		});

	} 
	
 return Comp;
}
public String getColumnName(int nCol) {
	  return getTableModel().getColumnName(nCol);
}
/**
 * Sizes each column from its header text and a sample of cell contents, caps over-wide columns,
 * then spreads spare width. It returns without changes when the model and the column model
 * disagree on the column count.
 */
public void initColumnWidths() {
	
	  InitializingColumnWidths=true;
      TProgressBar ProgressBar=null;
      int cRows;
      TScrollTableModel Model=(TScrollTableModel)getModel();
      TableCellRenderer renderer=getTableHeader().getDefaultRenderer();
      String strLine;
      StringBuilder strHeader=new StringBuilder();
      StringBuilder strSubHeader=new StringBuilder();
      int nWidthTotal=0;
       if (DebugShowEntry)	 
    	   System.out.println("TScrollTable.initColumnWidths");
      setAutoResizeMode(AUTO_RESIZE_OFF);
  	  String strFormatting="Formatting ";
      if (AppDriversObject!=null)
    	 strFormatting+=AppDriversObject.Description;
	  cRows=Model.getRowCount();
	  // sample rows spread over the whole table
	  int nSampleDistance=cRows/30;
	  // With the sample loop below stopping after 5 rows, 300 rows give a step of 10 and sample
	  // rows 0, 10, 20, 30 and 40, while 3 rows give a step of 1 and sample rows 0, 1 and 2.
	  if (nSampleDistance<1)
		  nSampleDistance=1;
      if (Model.getColumnCount()!=((TScrollTableColumnModel)getColumnModel()).getTableColumnCount()) {
    	  return;
      }
      for (int col=0;col<Model.getColumnCount();col++) {    // for each column...
         TableColumn Column=getColumnModel().getColumn(col);
         if (Column==null)
        	 continue;
         //---------------calculate the col width based on the header title-----------------
         strHeader.setLength(0);
         strHeader.append(getModel().getColumnName(col));
         strLine="";
         // A header may hold several lines separated by '\n'. The longest line plus two spaces is
         // what gets measured, so "Structure\nField ID" is measured as "Structure  ".
         while (!charutil.nullstr(strHeader)) {
 		   charutil.getsubstring(strSubHeader,strHeader,0,'\n',true);
  		   if (strSubHeader.length()>strLine.length())
  			   strLine=strSubHeader.toString()+"  ";
         }
         Component hdcomp=renderer.getTableCellRendererComponent(this,strLine,false,false,0,0);		   //get cell renderer based on the header title
         // Adds 10 pixels of padding beyond the renderer's preferred width.
         int nHeaderWidth=hdcomp.getPreferredSize().width+10;			   // width based on the header title
         TDriverStructRecord DSR=AspectDriver.getDriverStructRecord(col);
         
         int nCellWidth=0;
         // Columns with these two header texts get a fixed cell width of 50 and are not sampled.
         if (getModel().getColumnName(col).equals("Structure\nField ID")||getModel().getColumnName(col).equals("Structure Field")) {
      	   nCellWidth=50;
         }
         else {
	         // The renderer for row 0 is used for all samples, so per-row renderers such as the
	         // slider take row 0's bounds here.
	         TableCellRenderer cellRenderer=getCellRenderer(0,col);               //get cell renderer
	         int cRowsProcessed=0;
	         for (int row=0;cRowsProcessed<5&&row<cRows;row+=nSampleDistance) {	                   // find widest cell of up to 5 sampled rows...
	        	 cRowsProcessed++;
	             Component cellcomp=prepareRenderer(cellRenderer,row,col);
	             if (cellcomp!=null) {	
	            	int nWidth=cellcomp.getPreferredSize().width+10;
	            	int nHeight=cellcomp.getPreferredSize().height;
	            	// Per-sample adjustments: lookups add 15, and renderer type 7 is divided by
	            	// how many cell heights fit in a row, so a 60-pixel row and a 20-pixel cell
	            	// divide by 3. Type 8 is held to four times the table's average column width.
	            	// The field's minimum and maximum widths clamp the result last.
	            	if (DSR.IsLookup)
	              	   nWidth+=15;
		    		if (DSR.RendererType==7&&nHeight>0&&getRowHeight()/nHeight>0) 
		    			nWidth=nWidth/(getRowHeight()/nHeight);
		    		if (DSR.RendererType==8) {
		    			int nMaxScriptWidth=(int)charutil.divby(getWidth(),Model.getColumnCount())*4;
		    			if (nWidth>nMaxScriptWidth)
		    					nWidth=nMaxScriptWidth;
		    		}
				    if (DSR.MinimumCellWidth>0&&nWidth<DSR.MinimumCellWidth) 
				    	nWidth=DSR.MinimumCellWidth;
				    if (DSR.MaximumCellWidth>0&&nWidth>DSR.MaximumCellWidth) 
				    	nWidth=DSR.MaximumCellWidth;
				    nCellWidth=Math.max(nCellWidth,nWidth);
	         	}
	         }
         }
         // The wider of the header and cell widths gets 10% more, rounded down: header 80 and cell
         // 120 give 132. The next loop caps any column at two thirds of the summed width, so one
         // long column cannot take the whole view.
         int nColWidth=(int)Math.floor((Math.max(nHeaderWidth,nCellWidth)*1.1));
         if (Column!=null)
           Column.setPreferredWidth(nColWidth);
         nWidthTotal+=nColWidth;
      }
      int nMaxWidth=(int)(nWidthTotal*.66);
      for (int col=0;col<Model.getColumnCount();col++) {    // for each column...
    	 TableColumn Column=getColumnModel().getColumn(col);
    	 if (Column!=null) {
           if (Column.getPreferredWidth()>nMaxWidth)
               Column.setPreferredWidth(nMaxWidth);
    	 }
      }
      nWidthTotal=0;
      for (int col=0;col<Model.getColumnCount();col++) {    // for each column...
    	 TableColumn Column=getColumnModel().getColumn(col);
    	 if (Column!=null) {
    	    nWidthTotal+=Column.getPreferredWidth();
    	 }
      }
      Rectangle rectTable;
      Rectangle rectET;
      rectTable=getBounds();
      rectET=ScrollTablePanel.getBounds();
      // When AutoResize is on, or the columns fit inside the panel, subsequent-column resizing is
      // switched on and the gap between table width and total is spread. Each column gets
      // floor(gap/columns); while a remainder is left, its current value is also added and it
      // steps toward zero. For example, a gap of 10 over 3 columns adds 4, 3 and 3.
      if (AspectDriver.AspectDriverFilter.ActiveAppTablesObj.AutoResize||nWidthTotal<rectET.width) {
    	  setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    	  int nSpaceNeeded=rectTable.width-nWidthTotal;
    	  int nSlotWidth=(int)Math.floor((nSpaceNeeded/(double)(Model.getColumnCount())));
    	  int nRem=0;
    	  if (Model.getColumnCount()>0)
    	     nRem=nSpaceNeeded%(Model.getColumnCount());
    	  for (int col=0;col<Model.getColumnCount();col++) {    // for each column...
        	 TableColumn Column=getColumnModel().getColumn(col);
        	 if (Column!=null) {
               Column.setPreferredWidth((Column.getPreferredWidth()+nSlotWidth));
               if (nRem!=0) {
                  Column.setPreferredWidth(Column.getPreferredWidth()+nRem);
                  if (nRem<0)
                	  nRem++;
                  else
                	  nRem--;
               }
        	 }
          }
       }       
      if (ProgressBar!=null)
    	  ProgressBar.dispose();
      InitializingColumnWidths=false;
}

/**
 * The cell is captured first because the data change fired below resets the selection through
 * tableChanged. Column and row are restored afterwards, and the filter tree is rebuilt from the
 * updated data.
 */
public String editRecord() {
	int nRow=getSelectedRow();
	int nCol=getSelectedColumn();
	stopEditing();
	String strKey=executeDialog();
	getTableModel().fireTableDataChanged();
	requestFocus();
	scrollToCell(nRow,nCol);
	if (nCol>=0)
		setColumnSelectionInterval(nCol,nCol);
	setRowSelectionInterval(nRow,nRow);
	refreshFilterTree();
	return strKey;

}
/**
 * Returns "Cancel" when inserting is not allowed and "cancel" when the record limit is reached.
 * Otherwise it returns the dialog's key, which stays "ok" when no dialog runs. The record is
 * created in the driver first, and it is deleted again, together with its undo entry, when the key
 * is anything but ok.
 */
public String insertRecord(boolean fAppend,boolean fActivateWizard)	{
	int nAbsolute;
	int nMaxRecords;
	String strKey="ok";
	boolean ExecuteWizardOver=false;
	int nRow;
	int nRowOld;
	Integer objIndexTrial=null;
	TDriverStructRecord DSRVIndex=null;
	
	stopEditing();
	if (!AspectDriver.AspectDriverFilter.ActiveAppTablesObj.CanInsert)
		return "Cancel";
	
	nAbsolute=-1;
	nMaxRecords=AspectDriver.getMaxRecords();
	strKey="ok";
	ExecuteWizardOver=getTableModel().isDialogDefined();
	if (nMaxRecords>0&&AspectDriver.getAbsoluteRecordCount()>=nMaxRecords) {
		AspectDriver.showMaxRecordsReachedMessage();
		return "cancel";
	}
	if (DebugShowEntry)	 System.out.println("TScrollTable.insertRecord");
	AspectDriver.beginNewUndoOperation("Insert Record");
	DSRVIndex=AspectDriver.getVirtualIndexField();
	nRowOld=getSelectedRow();
	// The selected row's virtual index is read before the new record is created. An insert later
	// gives this index to the new record.
	if (DSRVIndex!=null&&nRowOld>=0)
	   objIndexTrial=(Integer)AspectDriver.getField(DSRVIndex,nRowOld);
	nAbsolute=AspectDriver.initializeNewRecord(AppDriversObject.InsertMode,nRowOld);
	// With a dialog defined, the new record is added at the end of the filter list just long
	// enough for the dialog to show it, flagged as a wizard temp record. It is removed again
	// whatever the dialog returns.
	if (fActivateWizard&&ExecuteWizardOver) {
		int cDisplayFileRecords=AspectDriver.addToFilterList(nAbsolute,-1);
		getTableModel().WizardTempRecordExists=true;
		strKey=executeDialog(cDisplayFileRecords);
		AspectDriver.removeFromFilterList(nAbsolute);
		getTableModel().WizardTempRecordExists=false;
	}
	if (strKey.equalsIgnoreCase("ok")) {
		// Appending takes the next virtual index. Inserting gives the new record the selected
		// row's index after calling createUnusedVirtualIndex with it, and falls back to the next
		// index when no row was selected.
		if (DSRVIndex!=null) {
			if (fAppend)
				objIndexTrial=new Integer(AspectDriver.getNextVirtualIndex());
			else {
				 if (objIndexTrial!=null)
					 AspectDriver.createUnusedVirtualIndex(objIndexTrial);
				 else 
					 objIndexTrial=new Integer(AspectDriver.getNextVirtualIndex());
			}
			AspectDriver.putFieldAbsolute(DSRVIndex,nAbsolute,objIndexTrial);
		}
		// The record is appended with -1, placed at the old row for an insert, or placed by the
		// one-argument form after a wizard.
		if (fAppend)
			nRow=AspectDriver.addToFilterList(nAbsolute,-1);
		else
		if (ExecuteWizardOver)
			nRow=AspectDriver.addToFilterList(nAbsolute);
		else
			nRow=AspectDriver.addToFilterList(nAbsolute,nRowOld);
		// The selection is set before and after fireTableDataChanged, because that event resets it
		// through tableChanged. Only the second call scrolls the new row into view.
		getTableModel().fireTableRowsInserted(nRow,nRow);
		setSelectedRow(nRow,false);						//get the newly inserted row highlighted
		getTableModel().fireTableDataChanged();
		setSelectedRow(nRow,true);						//get the newly inserted row highlighted
	}
	else {
		AspectDriver.deleteRecordAbsolute(nAbsolute);
		AspectDriver.removeLastUndo();
	}
	return strKey;
}
/**
 * Asks once, worded for one or several rows, then deletes each selected row by its view index. The
 * filtered list is rebuilt afterwards so the view matches the remaining records. Returns false
 * when deleting is not allowed, nothing is selected, or the user does not confirm.
 */
public boolean deleteRecords() {
	String strKey;
	int nRow;
	boolean fRecordDeleted;
	int nRowDel[];
	
	stopEditing();
	if (!AspectDriver.AspectDriverFilter.ActiveAppTablesObj.CanDelete)
		return false;
	fRecordDeleted=false;
	nRowDel=getSelectedRows();
	if (nRowDel.length==0)
		return fRecordDeleted;
	strKey="Delete this record?";
	if (nRowDel.length>1)
		strKey="Delete these records?";
	int n=MainWin.showConfirmDialog(null,strKey,"Confirm...",JOptionPane.YES_NO_OPTION);
	if (n!=JOptionPane.YES_OPTION)
		return fRecordDeleted;
	AspectDriver.beginNewUndoOperation("Delete Records");
	TProgressBar ProgressBar=null;
	
	for (int n1=0;n1<nRowDel.length;n1++) {
		nRow=nRowDel[n1];
		AspectDriver.deleteRecord(nRow);
		if (ProgressBar!=null)
			ProgressBar.increment();
	}
	if (ProgressBar!=null)
		ProgressBar.dispose();
	AspectDriver.initializeFilteredList();
	getTableModel().fireTableDataChanged();
	refreshFilterTree();
	return true;
}
/**
 * Swaps the record with the one above, along with the virtual index field. Returns 1 when a swap
 * happened and 0 for row 0.
 */
public int moveRowUp(int nRow) {
	int nRet=0;
	if (nRow>0) {
		AspectDriver.swapRecords(nRow,nRow-1);
		AspectDriver.swapVirtualIndexField(nRow,nRow-1);
		nRet=1;
	}
return nRet;
}

/**
 * Rows are moved in ascending order, so each fills the slot freed by the one before it: rows 3, 4,
 * 5 become 2, 3, 4, and the row that was at 2 ends up at 5. Nothing moves when the first selected
 * row is 0, though an undo operation is still opened.
 */
public void moveSelectionUp() {
	stopEditing();
	int nRows[]=getSelectedRows();
	int nRowCount=nRows.length;
	AspectDriver.beginNewUndoOperation("Move Selection Up");
	if (nRowCount>0&&nRows[0]>0) {
		for (int n=0;n<nRowCount;n++) {
			moveRowUp(nRows[n]);
		}
   		setSelectedRows(nRows[0]-1,nRows[nRowCount-1]-1);  // move the selection up by one
		scrollToCell(nRows[0]-1,-1);
	}
	return ;
}
public int moveRowDown(int nRow) {
	int nRet=0;
	if (nRow<getTableModel().getRowCount()-1) {
		AspectDriver.swapRecords(nRow,nRow+1);
		AspectDriver.swapVirtualIndexField(nRow,nRow+1);
		nRet=1;
	}
	return nRet;
}
/**
 * Rows move in descending order for the same reason. Scrolling to the last row plus two keeps one
 * row below the block in view, and scrollToCell clamps this at the table end.
 */
public void moveSelectionDown() {
	int nRows[];
	int nRowCount;
	stopEditing();
	AspectDriver.beginNewUndoOperation("Move Selection Down");
	nRows=getSelectedRows();
	nRowCount=nRows.length;
	if (nRowCount>0&&nRows[nRowCount-1]<getRowCount()-1) {
		for (int n=nRowCount-1;n>=0;n--) {
			moveRowDown(nRows[n]);
		}
		scrollToCell(nRows[nRowCount-1]+2,-1);
		setSelectedRows(nRows[0]+1,nRows[nRowCount-1]+1);    // move the selection down by one
	}
}
public void cutRecords() {
	stopEditing();
	copyRecords();
	deleteRecords();
}
/**
 * Builds tab-separated text: a header line of field FullIDs that leaves out calculated and virtual
 * fields, then one line per selected row, with null values written as empty cells. pasteRecords
 * reads this header to match values to fields by ID.
 */
public void copyRecords() {
	String strInfo;
	StringBuilder strTmp;
	ArrayList RecordList;
	TDriverStructRecord DSR;

	stopEditing();
	RecordList=new ArrayList();
	strTmp=new StringBuilder();
	int nRows[]=getSelectedRows();
	int nRowCount=getSelectedRowCount();
	int nlen=AspectDriver.DriverStruct.FieldColl.size();
	for (int n=0;n<nlen;n++) {
		DSR=(TDriverStructRecord)AspectDriver.DriverStruct.FieldColl.get(n);
		if (DSR.IsCalculated||DSR.IsVirtual)
			continue;
		RecordList.add(DSR);
	}
	for (int n=0;n<RecordList.size();n++) {
		DSR=(TDriverStructRecord)RecordList.get(n);
		strTmp.append(DSR.FullID);
		if (n<(RecordList.size()-1))	
		  strTmp.append("\t");
	}
	strTmp.append("\n");
	for (int n=0;n<nRowCount;n++) {
		for (int nn=0;nn<RecordList.size();nn++) {
			DSR=(TDriverStructRecord)RecordList.get(nn);
			Object objValue=AspectDriver.getField(DSR,nRows[n]);
			if (objValue!=null)
				strTmp.append(objectutil.convertFieldTypeToString(DSR.FieldType,objValue));
			if (nn<(RecordList.size()-1))	
				strTmp.append("\t");
		}
		strTmp.append("\n");
	}
	strInfo=strTmp.toString();
	StringSelection stringSelection=new StringSelection(strInfo);
	Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
	clipboard.setContents(stringSelection,stringSelection);
}
/**
 * Works through the system clipboard, so the copied text replaces whatever the clipboard held.
 */
public void duplicateRecords() {
	stopEditing();
	copyRecords();
	pasteRecords(true);
}
/**
 * Pastes lines in the copyRecords format. If no name in the first line matches a field of this
 * driver, a message is shown and nothing is pasted. Insert mode creates one record per line at the
 * paste row, pushing later rows down. Overwrite mode writes over rows from the first selected row
 * on and creates records once it runs past the end. With no selection, pasting starts after the
 * last row.
 */
public void pasteRecords(boolean fInsert) {
	int nPos;
	int nAbsolute;
	String strTok;
	String strTok2;
	String strTmp[];
	TDriverStructRecord dsr;
	int nMaxRecords;
	boolean MaxReached=false;
	Object obj;
	stopEditing();
	strTmp=null;
	nMaxRecords=-1;
	strTok=null;
	int nRows[]=getSelectedRows();
	 int nIndex=-1;
	nMaxRecords=AspectDriver.getMaxRecords();
	if (!AspectDriver.AspectDriverFilter.ActiveAppTablesObj.CanEdit) {
		JOptionPane.showMessageDialog(null,"This table does not permit editing.","Information",JOptionPane.INFORMATION_MESSAGE);
		return;
	}
	if (nMaxRecords>0&&AspectDriver.getAbsoluteRecordCount()>=(nMaxRecords)) {
		JOptionPane.showMessageDialog(null,"The maximum number of records allowed is "+nMaxRecords+".","Information...",JOptionPane.INFORMATION_MESSAGE);
		return ;
	}
	AspectDriver.beginNewUndoOperation("Paste Records");
	TDriverStructRecord DSRVIndex=AspectDriver.getVirtualIndexField();
	// Virtual indexes start from the first selected row's index, or from one below the next free
	// index when nothing is selected, and rise by one for each new record.
	if (DSRVIndex!=null)
		nIndex=AspectDriver.getNextVirtualIndex()-1;
	int nRow=getTableModel().getRowCount();
	if (nRows.length>0) {
		nRow=nRows[0];
		if (DSRVIndex!=null)
			nIndex=((Integer)AspectDriver.getField(DSRVIndex,nRow)).intValue();   // take the paste position index record
	}
	try {
		String strVal=(String)Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this).getTransferData(DataFlavor.stringFlavor);
		StringTokenizer parse=new StringTokenizer(strVal,"\n");
		if (parse.hasMoreTokens()) {
			strTmp=charutil.getSubStringArray(parse.nextToken(),'\t',true);    // get the first line
		}
		boolean fFoundField=false;

		for (int n1=0;n1<strTmp.length;n1++) {
			dsr=AspectDriver.getDriverStructRecord(strTmp[n1]);
			if (dsr!=null)
				fFoundField=true;
		}
		if (!fFoundField)
			JOptionPane.showMessageDialog(null,"No valid records were found on the clipboard.","Information",JOptionPane.INFORMATION_MESSAGE);
		while (fFoundField&&!MaxReached&&parse.hasMoreTokens()) {    // enter loop for all lines after line 1
			strTok=parse.nextToken();
			// Blank lines are skipped without using a row.
			if (strTok.trim().length()>0) {
				if (fInsert) {
					nAbsolute=AspectDriver.initializeNewRecord(AppDriversObject.InsertMode,nRow);
					AspectDriver.addToFilterList(nAbsolute,nRow);
					if (DSRVIndex!=null) {
						AspectDriver.createUnusedVirtualIndex(nIndex);
						AspectDriver.putField(DSRVIndex,nRow,new Integer(nIndex));
						nIndex++;
					}
				}
				else {
				  // In overwrite mode, a new record is added at the end only once the paste runs
				  // past the last row. Existing rows keep their own virtual index, which becomes
				  // the base for any new records after them.
				  if (nRow>=getTableModel().getRowCount()) {
					nAbsolute=AspectDriver.initializeNewRecord(AppDriversObject.InsertMode,nRow);
					AspectDriver.addToFilterList(nAbsolute,-1);
					if (DSRVIndex!=null) {
						AspectDriver.createUnusedVirtualIndex(nIndex+1);
						AspectDriver.putField(DSRVIndex,nRow,new Integer(nIndex+1));
						nIndex++;
					}
				  }
				  else 
					if (DSRVIndex!=null)
						nIndex=((Integer)AspectDriver.getField(DSRVIndex,nRow)).intValue();
				}
				// Subtotal rows are not written but still use up a line. Calculated, virtual and
				// DoNotPaste fields, and the virtual index field itself, are never taken from the
				// clipboard, so pasted records keep the indexes set above. Values beyond the
				// header's length are ignored.
				if (!AspectDriver.isSubtotal(nRow)) {
					String strFields[]=charutil.getSubStringArray(strTok,'\t',false);
					for (int n1=0;n1<strFields.length&&n1<strTmp.length;n1++) {
						dsr=AspectDriver.getDriverStructRecord(strTmp[n1]);
						if (dsr!=null&&!dsr.IsCalculated&&!dsr.IsVirtual&&!dsr.DoNotPaste&&(DSRVIndex==null||!dsr.FullID.equalsIgnoreCase(DSRVIndex.FullID))) {
							nPos=-1;
							strTok2=strFields[n1];
							obj=objectutil.convertStringToFieldType(dsr.FieldType,strTok2,nPos);
							AspectDriver.putField(dsr,nRow,obj);
						}
					}
				}
				nRow=nRow+1;
				// The record limit is checked after each line, so the paste stops after the line
				// that reaches it.
				if (nMaxRecords>0&&AspectDriver.getAbsoluteRecordCount()>=nMaxRecords) {
					AspectDriver.showMaxRecordsReachedMessage();
					MaxReached=true;
				}
			}
		}
	}
	catch (Exception exc) {
		// An empty or non-text clipboard ends up here. The model is still refreshed below, so
		// records created before the error are shown.
		exc.printStackTrace();
		JOptionPane.showMessageDialog(null,"The clipboard does not contain records that can be pasted.","Information",JOptionPane.INFORMATION_MESSAGE);
	}
	getTableModel().fireTableDataChanged();
	return;
}
public void cutCells() {
	copyCells();
	deleteCells();
}
/**
 * Clears each selected cell by writing the field type's error value. Calculated cells are
 * recomputed before the refresh so dependent values follow. The selection is then restored as one
 * rectangle from the first to the last selected row and column.
 */
public void deleteCells() {
	stopEditing();
	TDriverStructRecord dsr;
	int nRow=getSelectedRow();
	int nCol=getSelectedColumn();
	int nRows[]=getSelectedRows();
	int nCols[]=getSelectedColumns();
	int nColCount=getSelectedColumnCount();
	int nRowCount=getSelectedRowCount();
	if (nRows.length==0||nCols.length==0)
		return ;
	AspectDriver.beginNewUndoOperation("Delete Cells");
	for (int n=0;n<nRowCount;n++) {
		for (int nn=0;nn<nColCount;nn++) {
			 dsr=AspectDriver.getDriverStructRecord(nCols[nn]);
			 Object obj=objectutil.getErrorValue(dsr.FieldType);
			 AspectDriver.putField(nRows[n],nCols[nn],obj);
		}
	}
	getTableModel().updateCalculatedCells();
	getTableModel().fireTableDataChanged();
	scrollToCell(nRows[0],nCols[0]);
	setColumnSelectionInterval(nCols[0],nCols[nCols.length-1]);
	setRowSelectionInterval(nRows[0],nRows[nRows.length-1]);
}
/**
 * Copies the selected cells as their displayed values, with tabs between columns and a newline
 * after each row, which is the shape pasteCells reads. Selecting again afterwards turns the
 * selection into the range from the first to the last selected row and column.
 */
public void copyCells() {
	String strInfo;
	StringBuilder strTmp;
	stopEditing();
	strTmp=new StringBuilder();
	int nRow=getSelectedRow();
	int nCol=getSelectedColumn();
	int nRows[]=getSelectedRows();
	int nCols[]=getSelectedColumns();
	int nColCount=getSelectedColumnCount();
	int nRowCount=getSelectedRowCount();
	if (nRows.length==0||nCols.length==0)
		return ;
	for (int n=0;n<nRowCount;n++) {
		for (int nn=0;nn<nColCount;nn++) {
			Object objValue=getValueAt(nRows[n],nCols[nn]);
			strTmp.append(objectutil.convertToString(objValue));
			if (nn<(nColCount-1))	strTmp.append("\t");
		}
		strTmp.append("\n");
	}
	strInfo=strTmp.toString();
	StringSelection stringSelection=new StringSelection(strInfo);
	Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
	clipboard.setContents(stringSelection,stringSelection);
	setSelectedRows(nRows);
	setSelectedColumns(nCols);
	scrollToCell(nRow,nCol);
}
/**
 * Pastes from the top-left selected cell downwards. The number of clipboard lines is taken as
 * strRow.length-1, and when more rows are selected than that, the lines repeat: 2 counted lines
 * over 5 selected rows give A, B, A, B, A. Subtotal rows are skipped without using up a line, and
 * pasting stops at the last table row.
 */
public void pasteCells() {
	stopEditing();
	int nAnchorRow=getSelectedRows()[0];
	int nRow=getSelectedRows()[0];
	int nAnchorCol=getSelectedColumns()[0];
	int nCol=nAnchorCol;
	int nColCount=getTableModel().getColumnCount();
	int nRowCount=getTableModel().getRowCount();
	int nSelRowCount=getSelectedRowCount();
	int nSelColCount=getSelectedColumnCount();
	int nRowsPasted=0;
	Object obj;
	String strClip;
	if (!AspectDriver.AspectDriverFilter.ActiveAppTablesObj.CanEdit) {
		JOptionPane.showMessageDialog(null,"This table does not permit editing.","Information",JOptionPane.INFORMATION_MESSAGE);
		return;
	}
	AspectDriver.beginNewUndoOperation("Paste Cells");
	try {
		Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable clipString=clipboard.getContents(this);
		strClip=(String)clipString.getTransferData(DataFlavor.stringFlavor);
		String strRow[]=charutil.getSubStringArray(strClip,'\n',true);
		int nRepeat=strRow.length-1;
		if (nSelRowCount>nRepeat)
			nRepeat=nSelRowCount;
		// clipboard rows are repeated to fill the selected rows
		int nRepeatRow=0;
		for (;nRowsPasted<nRepeat&&nRow<nRowCount;nRow++) {
		   if (!AspectDriver.isSubtotal(nRow)) {
				String strVal[];
				strVal=charutil.getSubStringArray(strRow[nRepeatRow],'\t',true);   // tab delimited cells
				if (strVal!=null) {
					nCol=nAnchorCol;
					int cPastes=0;
					// Values go right from the anchor column and stop at the last table column.
					// Only editable, non-calculated fields are written, and lookup fields turn the
					// shown text back into the stored value through
					// convertComboboxStringToFieldValue.
					for (int n1=0;n1<strVal.length&&nCol<nColCount;n1++,nCol++,cPastes++) { 
						TDriverStructRecord dsr=AspectDriver.getDriverStructRecord(nCol);
						if (dsr!=null&&dsr.IsEditable&&!dsr.IsCalculated) {
						   if (dsr.IsLookup)
							  obj=AspectDriver.convertComboboxStringToFieldValue(dsr.FullID,strVal[cPastes],nRow);
						   else
							  obj=objectutil.convertStringToFieldType(dsr.FieldType,strVal[cPastes],-1);
						   AspectDriver.putField(nRow,nCol,obj);
						}
					}
				}
				nRowsPasted++;
				// The repeat index wraps after the last counted line, so the lines cycle while
				// selected rows remain.
				if (++nRepeatRow>=strRow.length-1)
					nRepeatRow=0;
			}
		}
	}
	catch (Exception exc) {
		exc.printStackTrace();
		JOptionPane.showMessageDialog(null,"The clipboard does not contain cells that can be pasted.","Information",JOptionPane.INFORMATION_MESSAGE);
	}
	// Calculated cells are recomputed and the selection is reduced to the anchor cell even when an
	// exception ended the paste.
	getTableModel().updateCalculatedCells();
	getTableModel().fireTableDataChanged();
	scrollToCell(nAnchorRow,nAnchorCol);
	setColumnSelectionInterval(nAnchorCol,nAnchorCol);
	setRowSelectionInterval(nAnchorRow,nAnchorRow);
}
/**
 * Editing stops first so a pending cell value is committed before the driver undoes its last
 * operation.
 */
public void undo() {
	stopEditing();
	AspectDriver.undo();
	getTableModel().fireTableDataChanged();
	requestFocus();
}
public void redo()
{
	stopEditing();
	AspectDriver.redo();
	getTableModel().fireTableDataChanged();
	requestFocus();
}
/**
 * Case-insensitive substring search for the $Search token over each cell's field string. It
 * continues from the cell after the last hit only while the selected row is still the hit's row,
 * moving to column 0 of the next row after the last column; otherwise it starts at row 0, column
 * 0. It stops at the table end without wrapping and stores the hit in LastFindRow and LastFindCol.
 */
public boolean findNextMatch()
{
	String strVal=Application.getTokenValue("$Search");
	int nLastRow=getSelectedRow();
	int nLastCol=0;
	int nRows=getTableModel().getRowCount();
	int nCols=getTableModel().getColumnCount();
	if (nLastRow==LastFindRow) {
		nLastCol=LastFindCol+1;
		if (nLastCol>=nCols) {
			nLastRow++;
			nLastCol=0;
		}
	}
	else {
		nLastRow=0;
		nLastCol=0;
	}
	if (nLastRow<0) nLastRow=0;
	if (nLastRow>=nRows) nLastRow=0;
	strVal=strVal.toUpperCase();
	for (int n1=nLastRow;n1<nRows;n1++) {
		for (int n2=nLastCol;n2<nCols;n2++) {
			TDriverStructRecord dsr=AspectDriver.getDriverStructRecord(n2);
			Object obj=getValueAt(n1,n2);
			String strFirst=objectutil.convertFieldTypeToString(dsr.FieldType,obj);
			strFirst=strFirst.toUpperCase();
			int i=strFirst.indexOf(strVal);
			if (i>=0) {
				setSelectedRow(n1,false);
				setSelectedColumn(n2,false);
				scrollToCell(n1,n2);
				LastFindRow=n1;
				LastFindCol=n2;
				return true;
			}
		}
		nLastCol=0;
	}
	return false;
}
public void search()
{
	stopEditing();
	String strKey=TMainWin.executeDialog("SearchDialog");
	requestFocus();
	if(!strKey.equalsIgnoreCase("ok")) return;
	Application.AppCollections.addToSearchHistory(Application.getTokenValue("$Search"));
	LastFindRow=-1;
	LastFindCol=-1;
	// After the reset, the first call starts at row 0, column 0, whether or not a row is selected.
	if (!findNextMatch())  
		if (!findNextMatch())
			JOptionPane.showMessageDialog(null,"Record not found.","Information...",JOptionPane.INFORMATION_MESSAGE);
}
/**
 * When nothing more is found, the last hit is forgotten and the search runs again from the top, so
 * repeated searches wrap around.
 */
public void searchAgain()
{
	if (!findNextMatch()) {
		LastFindRow=-1;
		LastFindCol=-1;
		if (!findNextMatch())
			JOptionPane.showMessageDialog(null,"Record not found.","Information...",JOptionPane.INFORMATION_MESSAGE);
	}
}
/**
 * Pattern.quote and quoteReplacement make both texts literal, so "a.b" or "$1" are not read as
 * regex syntax. A cell is written back only when its text actually changed, converted to the field
 * type with the row's absolute disk index. An empty search text changes nothing.
 */
public void replace()
{
	String strKey;
	stopEditing();
	strKey=TMainWin.executeDialog("ReplaceDialog");
	if(!strKey.equalsIgnoreCase("ok")) return;
	// the text is replaced, ignoring case, in every editable cell where findNextMatch finds it
	String strFind=Application.getTokenValue("$Search");
	String strReplace=java.util.regex.Matcher.quoteReplacement(Application.getTokenValue("$Replace"));
	AspectDriver.beginNewUndoOperation("Replace");
	for (int n1=0;strFind.length()>0&&n1<getTableModel().getRowCount();n1++) {
		for (int n2=0;n2<getTableModel().getColumnCount();n2++) {
			if (!getTableModel().isCellEditable(n1,n2))
				continue;
			TDriverStructRecord dsr=AspectDriver.getDriverStructRecord(n2);
			String strFirst=objectutil.convertFieldTypeToString(dsr.FieldType,getTableModel().getValueAt(n1,n2));
			String strNew=strFirst.replaceAll("(?i)"+java.util.regex.Pattern.quote(strFind),strReplace);
			if (!strNew.equals(strFirst))
				AspectDriver.putField(n1,n2,objectutil.convertStringToFieldType(dsr.FieldType,strNew,AspectDriver.getAbsoluteDiskIndex(n1)));
		}
	}
	getTableModel().fireTableDataChanged();
}
/**
 * Mode codes below 2 are the two range modes set up in the constructor; in single-row mode a
 * message is shown instead.
 */
public void selectAll()
{
	if (AspectDriver.DefaultAppTablesObj.ListSelectionMode<2)
		setSelectedRows(0,getRowCount()-1);
	else
	   JOptionPane.showMessageDialog(null,"Multiple selections are not available in this display.","Information...",JOptionPane.INFORMATION_MESSAGE);
}
public void gotoLineStart()
{
	setSelectedColumn(0,true);
}
public void gotoLineEnd()
{
	setSelectedColumn(getColumnCount()-1,true);
	
}
public void editNote() {
}

public boolean getIsRefreshing() {
	return IsRefreshing;
}

/**
 * The flag only guards this call itself, since it is cleared before the deferred structure change
 * runs. The driver buffer is cleared and the display reapplied, and the two flags make the next
 * doLayout rebuild widths and editors for the new columns.
 */
public void refreshTable() {
	if (IsRefreshing)
		return;
	IsRefreshing=true;
	stopEditing();
	AspectDriver.clearBuffer();
	AspectDriver.AspectDriverFilter.applyDisplay(true);
	InitializeColumnWidths=true;
	InitializeEditors=true;
    javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
     	  getTableModel().fireTableStructureChanged();
        }
	});
	IsRefreshing=false;
}
/**
 * Marks rows 0 through the driver's record count as updated, or uses the model's count when there
 * is no driver, then resizes and repaints the header.
 */
public void redrawTable() {
	int nRowCount=getTableModel().getRowCount();
	if (AspectDriver!=null)
		nRowCount=AspectDriver.getRecordCount();
	getTableModel().fireTableRowsUpdated(0,nRowCount);
    getTableHeader().resizeAndRepaint();
}

/**
 * The column list is copied before the dialog so that a cancelled dialog can put it back. The
 * current display, including any moved columns, is saved first, and the panel is published through
 * TDisplaysFile.ActiveTabelPanel for the dialog. After OK, the chosen display is loaded later on
 * the event queue, with widths and editors rebuilt.
 */
public void editDisplayOptions() {
	StringBuilder strbDialog=new StringBuilder();
	ArrayList PreChangeColumns=new ArrayList();
	for (int n=0;n<AspectDriver.AspectDriverFilter.ColumnList.size();n++)
		PreChangeColumns.add(AspectDriver.AspectDriverFilter.ColumnList.get(n));
	updateDisplayColumnOrder();
	AspectDriver.AspectDriverFilter.saveCurrentDisplay(true);
	Application.parse_tokens(strbDialog,"{Driver_Displays_Dialog}");
	TDisplaysFile.ActiveTabelPanel=ScrollTablePanel;
	String s=TMainWin.executeDialog(strbDialog.toString());
	Aspect.MainWin.paintComponents(Aspect.MainWin.getGraphics());
	Application.setTokenValue("$SelveLiaUpdateDisplayCollections","");
	if (s.equalsIgnoreCase("ok")) {
 		javax.swing.SwingUtilities.invokeLater(new Runnable() {
 	        public void run() {
 	     	  StringBuilder DisplayName=new StringBuilder();

 	     	  Application.getTokenValue(DisplayName,"$SelveLiaDisplayName");
 	     	  AspectDriver.loadDisplay(DisplayName.toString());
 	     	  InitializeColumnWidths=true;
 	     	  InitializeEditors=true;
 	     	  getTableModel().fireTableStructureChanged();
 	        }
		});
	}
	else {
		// restore the columns as they were before the dialog
		AspectDriver.AspectDriverFilter.ColumnList.clear();
		for (int n=0;n<PreChangeColumns.size();n++)
			AspectDriver.AspectDriverFilter.ColumnList.add(PreChangeColumns.get(n));
	}
}
/**
 * Loads the display named by $SelveLiaDisplayName at once. The structure change then makes
 * doLayout rebuild widths and editors.
 */
public void loadDisplayOptions() {
    StringBuilder DisplayName=new StringBuilder();
	stopEditing();
	Application.getTokenValue(DisplayName,"$SelveLiaDisplayName");
	AspectDriver.loadDisplay(DisplayName.toString());
	InitializeColumnWidths=true;
	InitializeEditors=true;
	getTableModel().fireTableStructureChanged();
}

/**
 * Exports through the driver to the file picked in CommonSelectFile; nothing happens unless the
 * dialog returns ok.
 */
public void exportToAscii() {
	String strFile,strKey;

	strKey=TMainWin.executeDialog("CommonSelectFile",0);
	if (strKey.equalsIgnoreCase("ok")) {
		strFile=Application.getTokenValue("$CommonSelectFileName");
		AspectDriver.exportToAscii(strFile,AspectDriver.AppDriverObj.StructureIndex.toString(),true,true,true,true,0,true,false);
	}
}

/**
 * Exports to a temporary .csv file and opens it in an external viewer. A failed launch is printed
 * and otherwise ignored.
 */
public void loadAsSpreadsheet()
{
   File file=dosutil.createTempFile("csv");
    AspectDriver.exportToAscii(file.getAbsolutePath(),AspectDriver.AppDriverObj.StructureIndex.toString(),true,true,true,true,0,true,false);
    try {
        pub.exec.launchViewer(file.getAbsolutePath());
    }
    catch (Exception exc)
    {
        System.out.println(exc.toString());
    }
}
/**
 * Starts from the driver's command list and removes what the active table object forbids: edit
 * commands without CanEdit, insert commands without CanInsert, and delete commands without
 * CanDelete. Undo and Redo are removed only when all three are off. Removal works on the list the
 * driver returned.
 */
public ArrayList getSupportedDriverCommands() {

	TAppTablesObject tableObj=AspectDriver.AspectDriverFilter.ActiveAppTablesObj;
	ArrayList SupportedDriverCommands=AspectDriver.getSupportedDriverCommands();
	if (!tableObj.CanEdit) {
		int nIndex=SupportedDriverCommands.indexOf("Edit");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("MoveUp");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("MoveDown");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("PasteCells");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("Replace");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
	}
	if (!tableObj.CanInsert) {
		int nIndex=SupportedDriverCommands.indexOf("InsertRecord");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("AppendRecord");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("DuplicateRecords");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("InsertCopiedRecords");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
	}
	if (!tableObj.CanDelete) {
		int nIndex=SupportedDriverCommands.indexOf("Delete");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("CutRecords");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
	}
	if (!tableObj.CanEdit&&!tableObj.CanInsert&&!tableObj.CanDelete) {
		int nIndex=SupportedDriverCommands.indexOf("Undo");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
		nIndex=SupportedDriverCommands.indexOf("Redo");
		if (nIndex>=0)
			SupportedDriverCommands.remove(nIndex);
	}
	return SupportedDriverCommands;
}
/**
 * Command names are compared case-insensitively. AddToViews and any name not listed go to the
 * driver, which receives this table as the caller. Focus returns to the table afterwards.
 */
public void executeDriverCommand(String command,String argument) {
	if (command.equalsIgnoreCase("InsertRecord")) 	
		insertRecord(false,true);
	else
	if (command.equalsIgnoreCase("AppendRecord")) 	
		insertRecord(true,true);
	else 
	if (command.equalsIgnoreCase("CutRecords")) 	
		cutRecords();
	else 
		if (command.equalsIgnoreCase("Delete")) 	
			deleteRecords();
	else 
		if (command.equalsIgnoreCase("DuplicateRecords")) 	
			duplicateRecords();
	else 
		if (command.equalsIgnoreCase("Edit")) 	
			editRecord();
	else 
		if (command.equalsIgnoreCase("InsertCopiedRecords")) 	
			pasteRecords(true);
	else
		if (command.equalsIgnoreCase("MoveUp")) 	
			moveSelectionUp();
	else 
		if (command.equalsIgnoreCase("MoveDown")) 	
			moveSelectionDown();
	else 
		if (command.equalsIgnoreCase("PasteCells")) 	
			pasteCells();
	else 
		if (command.equalsIgnoreCase("PasteRecords")) 	
			pasteRecords(false);
	else 
		if (command.equalsIgnoreCase("Search")) 	
			search();
	else 
		if (command.equalsIgnoreCase("Replace")) 	
			replace();
	else 
		if (command.equalsIgnoreCase("CopyRecords")) 	
			copyRecords();
	else 
		if (command.equalsIgnoreCase("CopyCells")) 	
			copyCells();
	else 
		if (command.equalsIgnoreCase("CutCells")) 	
			cutCells();
	else 
		if (command.equalsIgnoreCase("DeleteCells")) 	
			deleteCells();
	else 
		if (command.equalsIgnoreCase("Note")) 	
			editNote();
	else 
		if (command.equalsIgnoreCase("Display")) 	
			editDisplayOptions();
	else 
		if (command.equalsIgnoreCase("LoadDisplay")) 	
			loadDisplayOptions();
	else 
		if (command.equalsIgnoreCase("Undo")) 	
			undo();
	else 
		if (command.equalsIgnoreCase("Redo")) 	
			redo();
	else 
		if (command.equalsIgnoreCase("RefreshTable")) 	
			refreshTable();
	else 
		if (command.equalsIgnoreCase("LoadAsSpreadsheet")) 	
			loadAsSpreadsheet();
	else 
		if (command.equalsIgnoreCase("ExportToAscii")) 	
			exportToAscii();
		else 
			if (command.equalsIgnoreCase("AddToViews")) {
				getTableModel().AspectDriver.addToViews();
			}
			else {
				getTableModel().AspectDriver.executeDriverCommand(this,command,argument);
			}
	requestFocus();
}
public void sendDraroTiaMsg(String command,String argument) {
	getTableModel().AspectDriver.sendDraroTiaMsg(command,argument);
}
/**
 * Adds only a debug print of the final selection once it stops adjusting, and the local Debug
 * switch is 0.
 */
public void valueChanged(ListSelectionEvent e) {
	int Debug=0;
	if (DebugShowEntry)	System.out.println("TScrollTable.valueChanged");
	super.valueChanged(e);
	if (!e.getValueIsAdjusting()) {
		if (Debug!=0) {
			int selectedRows[]=getSelectedRows();
			System.out.print("Table value changed: ");
			for (int n=0;n<selectedRows.length;n++)
				System.out.print(selectedRows[n]);
			System.out.println();
		}
	}
}
/**
 * Runs the deferred setup before super.doLayout lays out the columns. Width setup is skipped while
 * TMainWin.InShowGui is set, and its flag stays up so a later layout does the work; editors are
 * built regardless.
 */
public void doLayout() {
	if (DebugShowEntry)	System.out.println("TScrollTable.doLayout");
	if (InitializeColumnWidths&&!TMainWin.InShowGui) {
		 initColumnWidths();
		 InitializeColumnWidths=false;
	}
	if (InitializeEditors) {
		 initializeEditors();
		 InitializeEditors=false;
	}
	super.doLayout();
}
/**
 * The root is named after the driver's description, and node changes come back through
 * FilterTreeListener.
 */
public TScrollFilterTree initializeFilterTree() {
	if (DebugShowEntry)	System.out.println("TScrollTable.initializeFilterTree");
	FilterTree=new TScrollFilterTree(new TScrollFilterTreeNode(AppDriversObject.Description.toString(),true),FilterTreeListener,AspectDriver);
	return FilterTree;
}
/**
 * SubtotalTree is also read by prepareRenderer to decide whether subtotal styling applies.
 */
public TScrollSubtotalTree initializeSubtotalTree() {
	if (DebugShowEntry)	System.out.println("TScrollTable.initializeSubtotalTree");
	TScrollSubtotalTreeNode top=new TScrollSubtotalTreeNode(-1,"Totals by...",-1,false,null,true);
	SubtotalTree=new TScrollSubtotalTree(top,SubtotalTreeListener,AspectDriver);
	return SubtotalTree;
}
public void refreshFilterTree() {
	if (FilterTree!=null)
		FilterTree.initializeTree();
}
public void refreshSubtotalTree() {
	if (SubtotalTree!=null)
		SubtotalTree.initializeTree();
}
/**
 * Runs for each timer tick through ScrollTableTimerListener. The buffer is cleared so redrawTable
 * shows current driver data, and the counter is lowered so the next tick may run.
 */
public void executeTimerCallback() {
	AspectDriver.executeTimerEvent(this);
	AspectDriver.clearBuffer();
	redrawTable();
	cCallbacks--;
}
/**
 * Handles menu labels and keyboard command names, often with two spellings for one action. Escape
 * closes the window like Close. An empty command, CtrlHome and CtrlEnd do nothing, and unmatched
 * names are ignored.
 */
public void actionPerformed(ActionEvent e) {
	String str=e.getActionCommand();
	if (str.equalsIgnoreCase("Insert Record")||str.equalsIgnoreCase("Insert"))
		insertRecord(false,true);
	else
	if (str.equalsIgnoreCase("Delete Record")||str.equalsIgnoreCase("Delete"))
		deleteRecords();
	else
	if (str.equalsIgnoreCase("Edit Record")||str.equalsIgnoreCase("Edit"))
		editRecord();
	else
	if (str.equalsIgnoreCase("MoveUp")||str.equalsIgnoreCase("Move Up"))
		moveSelectionUp();
	else
	if (str.equalsIgnoreCase("MoveDown")||str.equalsIgnoreCase("Move Down"))
		moveSelectionDown();
	else 	
	if (str.equalsIgnoreCase("Cut Record")||str.equalsIgnoreCase("Cut"))
		cutRecords();
	else
	if (str.equalsIgnoreCase("Copy Record")||str.equalsIgnoreCase("CopyRecords")||str.equalsIgnoreCase("Copy"))
		copyRecords();
	else
	if (str.equalsIgnoreCase("Paste Over Record"))
		pasteRecords(false);
	else
	if (str.equalsIgnoreCase("Copy Cells")||str.equalsIgnoreCase("CopyCells"))
		copyCells();
	else
		if (str.equalsIgnoreCase("Paste Cells")||str.equalsIgnoreCase("PasteCells"))
			pasteCells();
	else
		if (str.equalsIgnoreCase("Paste Record")||str.equalsIgnoreCase("InsertCopiedRecords")||str.equalsIgnoreCase("Paste"))
			pasteRecords(true);
	else
		if (str.equalsIgnoreCase("Close"))
			closeWindow();
	else
		if (str.equalsIgnoreCase("Escape"))
			closeWindow();
	else
		if (str.equalsIgnoreCase("Display Options")||str.equalsIgnoreCase("DisplayOptions"))
			editDisplayOptions();
	else
		if (str.equalsIgnoreCase("Append Record")||str.equalsIgnoreCase("Append"))
			insertRecord(true,true);
	else
		if (str.equalsIgnoreCase("Undo"))
			undo();
	else
		if (str.equalsIgnoreCase("Redo"))
			redo();
	else
		if (str.equalsIgnoreCase("Search"))
			search();
	else
		if (str.equalsIgnoreCase("")) {
			// empty command is ignored
		}
	else
		if (str.equalsIgnoreCase("SearchAgain"))
			searchAgain();
	else
		if (str.equalsIgnoreCase("CtrlLeft"))
			gotoLineStart();
	else
		if (str.equalsIgnoreCase("CtrlRight"))
			gotoLineEnd();
	else
		if (str.equalsIgnoreCase("CtrlHome")||str.equalsIgnoreCase("CtrlEnd")) {
			// not handled here
		}
    else
		if (str.equalsIgnoreCase("Duplicate Record")||str.equalsIgnoreCase("Duplicate"))
    		duplicateRecords();
	else
		if (str.equalsIgnoreCase("Cut Cells")||str.equalsIgnoreCase("CutCells"))
    		cutCells();
	else
		if (str.equalsIgnoreCase("DeleteCells"))
    		deleteCells();
	else
		if (str.equalsIgnoreCase("Add To Views"))
    		getTableModel().AspectDriver.addToViews();
}
public void focusGained(FocusEvent arg0) {
}

public void focusLost(FocusEvent arg0) {
}

/**
 * Skips a tick while an earlier callback has not finished. Otherwise it counts itself in and
 * leaves the work to the worker's finished method, which calls executeTimerCallback.
 */
class ScrollTableTimerListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
		if (DebugShowEntry)	System.out.println("TScrollTable.TimerListener.actionPerformed");
		if (cCallbacks>0)
			return;
 		cCallbacks++;
		final SwingWorker worker=new SwingWorker() {
		     public Object construct() {
				return null;
		     }
		     public void finished() {
		    	 executeTimerCallback();
	         }
		  };
		  worker.start();
		
	}
}
/**
 * A right press moves the selection to the clicked cell only when no row, or a single different
 * row, is selected. A multi-row selection therefore survives for the context menu.
 */
class PopupListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
    	if (DebugShowEntry)	{ System.out.println("TScrollTable.PopupListener.mousePressed");}
    	
        if (e.getButton()==MouseEvent.BUTTON3) {
        	int nSelectedRowCount=getSelectedRowCount();
        	if (nSelectedRowCount<=1) {
	        	int nRow=rowAtPoint(e.getPoint());
	        	int nCol=columnAtPoint(e.getPoint());
	        	if (nSelectedRowCount==0||(nSelectedRowCount==1&&nRow!=getSelectedRow())) {
	        		setSelectedRow(nRow,false);
	        		setSelectedColumn(nCol,false);
	        		scrollToCell(nRow,nCol);
	        	}
        	}
        }
        maybeShowPopup(e);
    }
    /**
     * Popups are checked on both press and release because isPopupTrigger becomes true on
     * different events on different platforms.
     */
    public void mouseReleased(MouseEvent e) {
    	if (DebugShowEntry)	{ System.out.println("TScrollTable.PopupListener.mouseReleased");}
        maybeShowPopup(e);
    }

    /**
     * No menu is shown when the driver has no ContextMenu. The table is passed to the menu builder
     * only when the panel sits in a TScrollDialogPanel; otherwise the menu is built with no
     * target.
     */
    private void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
			if (charutil.nullstr(AppDriversObject.ContextMenu)) 
				return;
	    	requestFocus();
            JPopupMenu popup;
            if (ScrollTablePanel.Parent instanceof TScrollDialogPanel)
            	popup=Application.AppMenu.createPopupMenu(AppDriversObject.ContextMenu.toString(),TScrollTable.this);
            else
            	popup=Application.AppMenu.createPopupMenu(AppDriversObject.ContextMenu.toString(),null);
            if (popup!=null)
                popup.show(e.getComponent(),e.getX(),e.getY());
        }
    }
}
/**
 * Ignored while a tree builder instance exists or the tree is initialising, so building the tree
 * does not refilter the table. Otherwise the filtered list is rebuilt under a wait cursor and the
 * model refreshed.
 */
class TFilterTreeListener implements TScrollFilterTreeNodeListenerInterface {
	public void filterTreeNodeChanged(TScrollFilterTreeNodeEvent e) {
  	  if (TScrollFilterTree.cFilterTreeBuilderInstance>0)
		  return;
	  if (FilterTree.InitializingTree)
		  return;
	  Cursor OldCursor;
	  stopEditing();
	  OldCursor=getCursor();
	  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  AspectDriver.AspectDriverFilter.initializeFilteredList();
	  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	  getTableModel().fireTableDataChanged();
	}
}
/**
 * Group type 0 rebuilds the filtered list when selected and calls removeFromFilteredList(0) when
 * cleared; other group types add subtotals. The filter tree is rebuilt, and the display is marked
 * to be saved on close.
 */
class TSubtotalTreeListener implements TScrollSubtotalTreeNodeListenerInterface {
	public void subtotalTreeNodeChanged(TScrollSubtotalTreeNodeEvent e) {
		stopEditing();
		TScrollSubtotalTreeNode node=e.getSource();
		boolean fAdd=node.isSelected();
		if (node.GroupType==0) {
			if (fAdd)
				AspectDriver.AspectDriverFilter.initializeFilteredList();
			else
				AspectDriver.AspectDriverFilter.removeFromFilteredList(0);
		}
		else
			AspectDriver.AspectDriverFilter.addSubtotalsToFilteredList();
		getTableModel().fireTableDataChanged();
		if (FilterTree!=null) {
			FilterTree.initializeTree();
		}
		SaveDisplayOnClose=true;
	}
}

/**
 * All callbacks are empty; column moves and margin changes are handled by the JTable overrides
 * above.
 */
class TColumnModelListener implements TableColumnModelListener {
	public void columnAdded(TableColumnModelEvent h) {
	}

	public void columnMarginChanged(ChangeEvent h) {
	}

	public void columnMoved(TableColumnModelEvent h) {
	}

	public void columnRemoved(TableColumnModelEvent h) {
	}

	public void columnSelectionChanged(ListSelectionEvent h) {
	}
    
  }
}
