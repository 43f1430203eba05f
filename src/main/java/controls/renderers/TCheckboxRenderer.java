/*
 * Renders table cells as a shared JCheckBox whose checked state comes from a Boolean cell value.
 * Alignment and text position come from numeric codes in the column's TDriverStructRecord. The
 * caption comes from a label formula, which is run through the application's token parser and then
 * rendered as HTML.
 */
package controls.renderers;

import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utility.TFormulaEvaluator;

public class TCheckboxRenderer implements TableCellRenderer 
{
	JCheckBox checkbox;
	TAspectDriver AspectDriver;

	boolean isBordered;
	Border unselectedBorder = null;
	Border selectedBorder = null;

	public TCheckboxRenderer(boolean isBordered, TAspectDriver itemtablemodel) 
	{
		this.isBordered = isBordered;
		AspectDriver = itemtablemodel;
		checkbox = new JCheckBox();
		checkbox.setOpaque(true);
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		StringBuilder sb = new StringBuilder();

		// These defaults apply when no record exists; with a record, the label-position switches
		// below replace them.
		checkbox.setHorizontalAlignment(SwingConstants.LEFT);
		checkbox.setVerticalAlignment(SwingConstants.CENTER);
		checkbox.setIcon(null);
		checkbox.setText("");
		
		// A null or non-Boolean value shows the box unchecked.
		if (value != null && value instanceof Boolean)
		   checkbox.setSelected(((Boolean)value).booleanValue());
		else
		   checkbox.setSelected(false);


		TDriverStructRecord dr = AspectDriver.getDriverStructRecord(table.convertColumnIndexToModel(column));
		if (dr != null)
		{
			// Here codes 0 and 1 both put the text to the right of the box, whereas in
			// TButtonRenderer code 0 centres it.
			switch(dr.RendererHorzIconPosition)
			{
				case 0:
				case 1:
					checkbox.setHorizontalTextPosition(SwingConstants.RIGHT);
					break;

				case 2:
					checkbox.setHorizontalTextPosition(SwingConstants.LEFT);
					break;

				case 3:
					checkbox.setHorizontalTextPosition(SwingConstants.CENTER);
					break;

				case 4:
					checkbox.setHorizontalTextPosition(SwingConstants.TRAILING);
					break;

				case 5:
					checkbox.setHorizontalTextPosition(SwingConstants.LEADING);
					break;
			}

			switch(dr.RendererVertIconPosition)
			{
				case 0:
				case 3:
					checkbox.setVerticalTextPosition(SwingConstants.CENTER);
					break;

				case 1:
					checkbox.setVerticalTextPosition(SwingConstants.BOTTOM);
					break;
						
				case 2:
					checkbox.setVerticalTextPosition(SwingConstants.TOP);
					break;
			}



			TFormulaEvaluator eval = AspectDriver.getFormulaEvaluator();

			switch(dr.RendererHorzLabelPosition)
			{
				case 0:
				case 3:
					checkbox.setHorizontalAlignment(SwingConstants.CENTER);
					break;

				case 1:
					checkbox.setHorizontalAlignment(SwingConstants.LEFT);
					break;
				case 2:
					checkbox.setHorizontalAlignment(SwingConstants.RIGHT);
					break;
				case 4:
					checkbox.setHorizontalAlignment(SwingConstants.LEADING);
					break;
				case 5:
					checkbox.setHorizontalAlignment(SwingConstants.TRAILING);
					break;
			}

			switch(dr.RendererVertLabelPosition)
			{
				case 0:
				case 3:
					checkbox.setVerticalAlignment(SwingConstants.CENTER);
					break;

				case 1:
					checkbox.setVerticalAlignment(SwingConstants.TOP);
					break;
				case 2:
					checkbox.setVerticalAlignment(SwingConstants.BOTTOM);
					break;
			}

			if (dr.RendererLabel != null && dr.RendererLabel.length() > 0)
			{
				Object o = eval.getFormulaValue(dr.RendererLabel, AspectDriver.getAbsoluteDiskIndex(row), row);
				if (o != null)
				{
					String origtext = TFormulaEvaluator.convertToString(o);
					// Tokens are resolved before the "<html>" prefix is added, which makes Swing
					// render the caption as HTML markup.
					String newtext = TMainWin.Application.parse_tokens(origtext);
					checkbox.setText("<html>"+newtext);
				}
			}
		}


		if (isBordered) 
		{
			// Selected cells without focus get a 1-pixel matte border in the selection colour, and
			// all others one in the table background. Each border is created on first use and then
			// cached, so later changes to the table's colours are not picked up.
			if (isSelected && !hasFocus) 
			{
				if (selectedBorder == null)
					selectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getSelectionBackground());
				checkbox.setBorder(selectedBorder);
			} 
			else 
			{
				if (unselectedBorder == null)
					unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getBackground());
				checkbox.setBorder(unselectedBorder);
			}
		}

		return checkbox;
	}

}
