/*
 * Stores a table as rows of string cells and looks up one cell by a column name or index and a key
 * value in another column. addRow starts a row and addValue appends to the latest row, creating
 * one if needed.
 */
package utility.html;

import java.util.ArrayList;

public class TParsedTable {
	ArrayList TR = new ArrayList();
	TTableRow CurrentRow = null;
	
	public TParsedTable() {}
	
	public void addRow() {
		CurrentRow = new TTableRow();
		TR.add(CurrentRow);
	}
	
	public void addValue(String value, boolean is_header) {
		if (CurrentRow == null)
			addRow();
		// The row's header flag follows the most recent cell added to it.
		CurrentRow.IsHeader = is_header;
		CurrentRow.Cells.add( value);
	}
	
	/*
	 * Returns the cell of column sColumn (or index xColumn if >= 0) in the rows whose column xValueColumn
	 * matches sValue; all matches joined by "^" if bReturnAll, else the first one; null if none.
	 */
	public String getCellValue(String sColumn, int xColumn, String sValue, int xValueColumn, boolean bReturnAll) {
		// The header scan does not stop at the first header row, so the last header row containing
		// the name sets the column. Example: header [id,name] and rows [1,a], [2,b]; asking for
		// "name" where column 0 equals "2" gives "b". Any row whose key cell matches is used,
		// header rows included.
		int xC = -1;
		if (xColumn >= 0)
			xC = xColumn;
		else {
			for (int i = 0; i < TR.size(); i++) {
				TTableRow tr  = (TTableRow) TR.get(i);
				if (tr.IsHeader) {
					for (int c = 0; c < tr.Cells.size(); c++) {
						String cell = (String) tr.Cells.get(c);
						if (cell.equalsIgnoreCase(sColumn)) {
							xC = c;
							break;
						}
					}
				}
			}
		}
		
		if (xC < 0)
			return null;
		String sfound = "";
		boolean bStopScan = false;
		
		for (int i = 0; i < TR.size(); i++) {
			TTableRow tr  = (TTableRow) TR.get(i);
			if (tr.Cells.size() > xValueColumn) {
				if ( ((String) tr.Cells.get(xValueColumn)).equalsIgnoreCase(sValue)) {
					if (tr.Cells.size() > xC) {
						if (sfound.length() > 0)
							sfound = sfound + "^";
						sfound = sfound + (String) tr.Cells.get(xC);
						bStopScan = true;
						if (!bReturnAll)
							break;
					} else {
						System.out.println("getTableValue index out of range.  Cells size=" + tr.Cells.size() + " Column=" + xC);
					}
				}
			}
		}
		if (!bStopScan)
			return null;
		else
			return sfound;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TR.size(); i++) {
			sb.append(Integer.toString(i) + "	");
			TTableRow tr  = (TTableRow) TR.get(i);
			if (tr.IsHeader)
				sb.append("h");
			sb.append("	");
			for (int c = 0; c < tr.Cells.size(); c++)
				sb.append("[cell " + Integer.toString(c) + "] " + tr.Cells.get(c) + "	");
			sb.append("\r\n");
		}
		return sb.toString();
	}
	
	public class TTableRow {
		boolean IsHeader = false;
		ArrayList Cells = new ArrayList();
		
		public TTableRow() {
			
		}
	}
}
