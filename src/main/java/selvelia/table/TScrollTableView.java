/*
 * Adds another view onto a TScrollTable that shares the main table's model and column model, so
 * rows, column order and widths match in every cell of the panel grid.
 */
package selvelia.table;

import aspect.TMainWin;

import java.awt.Graphics;

import javax.swing.event.TableModelEvent;

import resources.TAppTablesObject;

public class TScrollTableView extends TScrollTable {
	
	public TScrollTableView(TScrollTable parentTable, int location, TMainWin win, TScrollTablePanel parentPanel) {
		super(parentTable.Application, parentTable.AppDriversObject, parentTable.AspectDriver, parentPanel);
		ParentTable = parentTable;
		Location = location;
		setModel(ParentTable.getTableModel());
		// Locations: 0 = lower left pane, 1 = upper right pane, 2 = lower right pane.
		switch(Location) {
		case 0:
			setTableHeader(null);
			break;
		case 1:
			setTableHeader(new TScrollTableHeader(getTableHeader().getColumnModel(), this));
			break;
		case 2:
			setTableHeader(null);
			break;
		default:
			break;
		}
		// Set after the header, so JTable also hands the shared column model to the header and it
		// tracks the main table's columns.
		setColumnModel(ParentTable.getColumnModel());
	}	
	
	@Override
	public void tableChanged(TableModelEvent evt) {
		super.tableChanged(evt);
	}

	@Override
	public void applyTableDisplay() {
		if(AspectDriver == null) {
			return;
		}
		TAppTablesObject tbo = AspectDriver.AspectDriverFilter.ActiveAppTablesObj;
		// Row height comes from the active tables object; zero or a negative value keeps the
		// current height.
		if (tbo.TableRowHeight > 0)
			setRowHeight(tbo.TableRowHeight);
	}

	@Override
	public void initializeEditors() {
	}

	@Override
	public void initColumnWidths() {
	}

@Override
// Views do no layout of their own.
public void doLayout() {
}
TScrollTable ParentTable;
int Location;

@Override
public void paint(Graphics pg) {
	super.paint(pg);
}

@Override
public void update(Graphics g) {
	super.update(g);
}


}
