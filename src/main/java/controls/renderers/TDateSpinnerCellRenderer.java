package controls.renderers;

import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utility.dateutil;

/**
 Renderer for a date Table cell, formatted the way TDateSpinnerCellEditor edits it.
*/

public class TDateSpinnerCellRenderer extends JLabel implements TableCellRenderer
	{
	boolean				isBordered;
	Border				unselectedBorder		= null;
	Border				selectedBorder			= null;
	SimpleDateFormat	DateFormat				= null;

	public TDateSpinnerCellRenderer(boolean ib, TDriverStructRecord DSRec) {
		super();
		isBordered=ib;
		setOpaque(true);
		if (DSRec.FormatPattern.length() > 0)
			DateFormat = new SimpleDateFormat(DSRec.FormatPattern);
		else {
			switch (DSRec.FieldType) {
				case 10: DateFormat = dateutil.getDateTimeFormat(0); break;
				case 13: DateFormat = dateutil.getDateTimeFormat(2); break;
				case 18: DateFormat = dateutil.getDateTimeFormat(1); break;
				case 21: DateFormat = dateutil.getDateTimeFormat(2); break;
			}
		}
	}
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof Date && DateFormat != null)
			setText(DateFormat.format((Date)value));
		else
			setText(value==null ? "" : value.toString());
		if (isBordered) {
			if (isSelected && !hasFocus) {
				if (selectedBorder == null)
					selectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getSelectionBackground());
				setBorder(selectedBorder);
			} else {
				if (unselectedBorder == null)
					unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getBackground());
				setBorder(unselectedBorder);
			}
		}
		return this;
	}
} // public class TDateSpinnerCellRenderer extends JLabel implements TableCellRenderer {
