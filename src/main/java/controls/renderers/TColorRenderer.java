package controls.renderers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utility.TFormulaEvaluator;

/**
 Renderer for a Table cell whose value is a colour stored as an RGB number: the cell is filled with it.
*/

public class TColorRenderer extends JLabel implements TableCellRenderer
	{
	boolean				isBordered;
	Border				unselectedBorder		= null;
	Border				selectedBorder			= null;

	public TColorRenderer(boolean ib) {
		super();
		isBordered=ib;
		setOpaque(true);
	}
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setBackground(value==null ? table.getBackground() : new Color((int)TFormulaEvaluator.convertToNumber(value)));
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
} // public class TColorRenderer extends JLabel implements TableCellRenderer {
