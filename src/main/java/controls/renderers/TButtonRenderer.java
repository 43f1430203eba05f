/*
 * A table cell renderer that shows a button only in the table's selected row and a blank label in
 * every other row. Each column's TDriverStructRecord supplies formulas for the button's text and
 * icon, which the driver's formula evaluator computes for that row. The record's numeric position
 * codes are mapped to Swing alignment and text-position constants. One JButton is shared by every
 * cell, so each call resets its state before applying the record.
 */
package controls.renderers;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utility.TFormulaEvaluator;
import utility.imageutil;

public class TButtonRenderer implements TableCellRenderer 
{
	JButton button;
	/**
	 * This label is returned unchanged for every cell outside the selected row, so those cells
	 * paint empty.
	 */
	JLabel label;
	TAspectDriver AspectDriver;

	boolean isBordered;
	Border unselectedBorder = null;
	Border selectedBorder = null;

	Color colorBackground;
	Color colorForeground;

	public TButtonRenderer(boolean isBordered, TAspectDriver itemtablemodel) 
	{
		// The look-and-feel colours are read once here and applied on every render.
		colorBackground = UIManager.getColor("Button.background");
		colorForeground = UIManager.getColor("Button.foreground");
		this.isBordered = isBordered;
		AspectDriver = itemtablemodel;
		button = new JButton();
		button.setOpaque(true);
		label = new JLabel();
		// Both borders are the same kind of raised bevel, so selection and focus never change how
		// the border looks.
		selectedBorder = BorderFactory.createRaisedBevelBorder();
		unselectedBorder = BorderFactory.createRaisedBevelBorder();
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		// The cell value is never used; everything the button shows comes from the column record.
		if (table.getSelectedRow() != row)
			return label;

		// These resets are needed because the button is shared; without them, text or an icon from
		// the previous cell would carry over.
		button.setText("");
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setIcon(null);


		// The record is looked up by model column index; a null record leaves a blank, centred
		// button.
		TDriverStructRecord dr = AspectDriver.getDriverStructRecord(table.convertColumnIndexToModel(column));
		if (dr != null)
		{
			TFormulaEvaluator eval = AspectDriver.getFormulaEvaluator();

			if (dr.RendererLabel != null && dr.RendererLabel.length() > 0)
			{
				// The formula gets both the absolute disk index and the view row.
				Object o = eval.getFormulaValue(dr.RendererLabel, AspectDriver.getAbsoluteDiskIndex(row), row);
				if (o != null)
				{
					String label = TFormulaEvaluator.convertToString(o);
					button.setText(label);
				}
			}

			// Codes 0 and 3 both centre the text; any unlisted code keeps the CENTER set during
			// the reset above.
			switch(dr.RendererHorzLabelPosition)
			{
				case 0:
				case 3:
					button.setHorizontalAlignment(SwingConstants.CENTER);
					break;

				case 1:
					button.setHorizontalAlignment(SwingConstants.LEFT);
					break;
				case 2:
					button.setHorizontalAlignment(SwingConstants.RIGHT);
					break;
				case 4:
					button.setHorizontalAlignment(SwingConstants.LEADING);
					break;
				case 5:
					button.setHorizontalAlignment(SwingConstants.TRAILING);
					break;
			}

			// Vertical alignment is not reset beforehand, so an unlisted code keeps whatever the
			// previous cell set.
			switch(dr.RendererVertLabelPosition)
			{
				case 0:
				case 3:
					button.setVerticalAlignment(SwingConstants.CENTER);
					break;

				case 1:
					button.setVerticalAlignment(SwingConstants.TOP);
					break;
				case 2:
					button.setVerticalAlignment(SwingConstants.BOTTOM);
					break;
			}


			if (dr.RendererIcon != null && dr.RendererIcon.length() > 0)
			{
				Object o = eval.getFormulaValue(dr.RendererIcon, AspectDriver.getAbsoluteDiskIndex(row), row);
				if (o != null)
				{
					String path = TFormulaEvaluator.convertToString(o);
					// The icon's target height is the row height minus 10, so a 30-pixel row asks
					// for a 20-pixel image, with width passed as -1.
					Image image = imageutil.getScaledImage(this.getClass(), path, -1, table.getRowHeight()-10);
					ImageIcon icon = image == null ? null : new ImageIcon(image);
					if (icon != null)
					{
						button.setIcon(icon);
						icon.setImageObserver(button);
					}
				}


				// These codes give the icon's side: 1 puts the text RIGHT so the icon sits on the
				// left, and 2 does the reverse.
				switch(dr.RendererHorzIconPosition)
				{
					case 0:
					case 3:
						button.setHorizontalTextPosition(SwingConstants.CENTER);
						break;

					case 1:
						button.setHorizontalTextPosition(SwingConstants.RIGHT);
						break;

					case 2:
						button.setHorizontalTextPosition(SwingConstants.LEFT);
						break;

					case 4:
						button.setHorizontalTextPosition(SwingConstants.TRAILING);
						break;

					case 5:
						button.setHorizontalTextPosition(SwingConstants.LEADING);
						break;
				}

				// Code 1 puts the text BOTTOM so the icon sits above it, and 2 puts it below.
				switch(dr.RendererVertIconPosition)
				{
					case 0:
					case 3:
						button.setVerticalTextPosition(SwingConstants.CENTER);
						break;

					case 1:
						button.setVerticalTextPosition(SwingConstants.BOTTOM);
						break;
						
					case 2:
						button.setVerticalTextPosition(SwingConstants.TOP);
						break;
				}
			}
		}


		// When bordered, every branch ends up with the same bevel; when not bordered, the button
		// keeps its default border.
		if (isBordered) 
		{
			if (isSelected) 
			{
				if (hasFocus)
					button.setBorder(unselectedBorder);
				else
					button.setBorder(selectedBorder);
			} 
			else 
			{
				button.setBorder(unselectedBorder);
			}
		}

		button.setForeground(colorForeground);
		button.setBackground(colorBackground);
		return button;
	}

}
