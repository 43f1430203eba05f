/*
 * Treats each cell value as a formula string, evaluates it for the row with the driver's formula
 * evaluator, and shows the result in a shared opaque label. The result's type sets the alignment,
 * and when bordered the selection state sets the border and colours.
 */
package controls.renderers;

import drivers.aspect.TAspectDriver;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utility.TFormulaEvaluator;

public class TFormulaCellRenderer implements TableCellRenderer 
{
	JLabel label;
	TAspectDriver AspectDriver;

	boolean isBordered;
	Border unselectedBorder = null;
	Border selectedBorder = null;

	public TFormulaCellRenderer(boolean isBordered, TAspectDriver itemtablemodel) 
	{
		this.isBordered = isBordered;
		AspectDriver = itemtablemodel;
		label = new JLabel();
		label.setOpaque(true);
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
	   // Clearing first means a non-string or empty value renders as a blank cell.
	   label.setText("");

	   if (value instanceof String && ((String)value).length() > 0)
	   {
	    TFormulaEvaluator eval = AspectDriver.getFormulaEvaluator();
	    // The absolute index comes from AspectDriverFilter here, while the other renderers call
	    // getAbsoluteDiskIndex on the driver itself.
	    Object o = eval.getFormulaValue((String)value, AspectDriver.AspectDriverFilter.getAbsoluteDiskIndex(row), row);
		if (o != null)
		{
		 label.setText(o.toString());
		 // Strings align left and Doubles right; any other result type keeps the alignment left by
		 // the previous cell, since alignment is never reset.
		 if (o instanceof String)
		   label.setHorizontalAlignment(SwingConstants.LEFT);
         if (o instanceof Double)
		   label.setHorizontalAlignment(SwingConstants.RIGHT);
		}
	   }
		// Without isBordered no border or colours are set, so selection is not highlighted.
		if (isBordered) 
		{
			if (isSelected && !hasFocus) 
			{
				if (selectedBorder == null)
					selectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getSelectionBackground());
				label.setBorder(selectedBorder);
				label.setBackground(table.getSelectionBackground());
				label.setForeground(table.getSelectionForeground());
			} 
			else 
			{
				if (unselectedBorder == null)
					unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getBackground());
				label.setBorder(unselectedBorder);
				label.setBackground(table.getBackground());
				label.setForeground(table.getForeground());
			}
		}
		return label;
	}

}
