/*
 * Paints integer table cells with one shared TSlider whose range is fixed at construction. For
 * each cell, the slider gets a cached selection or background matte border and light-gray colors,
 * then takes the cell's value. It also extends AbstractCellEditor, reporting the slider's current
 * position as the editor value.
 */
package controls.renderers;

import controls.TSlider;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import selvelia.table.TScrollTable;

public class TSliderRenderer extends AbstractCellEditor implements TableCellRenderer
	{
	TScrollTable				Table;
	public			TSlider						Slider;
	boolean					IsBordered;
				Border					unselectedBorder	= null;
				Border					selectedBorder		= null;
public TSliderRenderer(TScrollTable table,boolean isbordered,int minval,int maxval)
	{
	Table=table;
	IsBordered=isbordered;
	Slider=new TSlider("",minval,maxval);
	}

/**
 * Returns the slider's current position, which is whatever value was last rendered or set on it.
 */
@Override public Object getCellEditorValue() {return new Integer(Slider.getValue()); }

public java.awt.Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected, boolean hasFocus,int row,int column)
	{
	// Set border
	if (IsBordered)
		{
		// Only selected cells without focus get the selection-colored border; the others get the
		// background-colored one.
		if (isSelected && !hasFocus)
			{
			if (selectedBorder == null)
				{
				selectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getSelectionBackground());
				}
			Slider.setBorder(selectedBorder);
			Slider.setBackground(Color.lightGray);
			Slider.setForeground(Color.lightGray);
			}
		else
			{
			if (unselectedBorder == null)
				{
				unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getBackground());
				}
			Slider.setBorder(unselectedBorder);
			Slider.setBackground(Color.lightGray);
			Slider.setForeground(Color.lightGray);
			}
		}
     // Runs even when unbordered, so the background is light gray in every case.
     Slider.setBackground(Color.lightGray);
     	// now get actual value
	int n=0;
	// Integer, Short, Long and Byte are converted with intValue(), which truncates a Long outside
	// the int range. Null and any other type give 0.
	if (value instanceof Integer) n=((Integer)value).intValue();
	if (value instanceof Short) n=((Short)value).intValue();
	if (value instanceof Long) n=((Long)value).intValue();
	if (value instanceof Byte) n=((Byte)value).intValue();
	Slider.setValue(n);
	return Slider;
	}

} // public class TSliderRenderer extends AbstractCellEditor implements TableCellRenderer {
