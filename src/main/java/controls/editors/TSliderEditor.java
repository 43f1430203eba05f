/*
 * Edits integer cells with a slider that writes each movement straight into the table model,
 * without waiting for editing to stop. getTableCellEditorComponent records the cell's row and
 * column and positions the slider. stateChanged then uses those coordinates for every change.
 * updateEditor lets the owner reuse one editor for another record and range.
 */
package controls.editors;

import drivers.aspect.TDriverStructRecord;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

// ######################## TSliderEditor ########################

public class TSliderEditor extends AbstractCellEditor implements TableCellEditor, ChangeListener
{
/**
 * Table whose model receives each slider value as it changes.
 */
selvelia.table.TScrollTable Table;
public controls.TSlider Slider;
boolean IsBordered;
javax.swing.border.Border unselectedBorder = null;
javax.swing.border.Border selectedBorder = null;
TDriverStructRecord DSRec;
int Record;
/**
 * Row and Col of the cell last passed for editing; both are 0 before the first edit.
 */
int Row;
int Col;

	// ********************** TSliderEditor **********************

	public TSliderEditor(
                                     selvelia.table.TScrollTable table,
                                     TDriverStructRecord dsrec,
                                     int i,
                                     boolean flag,
                                     int minvalue,
                                     int maxvalue
                                    )
	{
	Table = table;
	IsBordered = flag;
        DSRec = dsrec;
        Record = i;

        // When there is no record, the slider gets an empty ID.
        String s = "";
         
        if (dsrec != null)
           s = DSRec.FullID;

	Slider = new controls.TSlider(s, minvalue, maxvalue);
	Slider.addChangeListener(this);
	}

	// ********************** updateEditor **********************

	public void updateEditor(TDriverStructRecord dsrec, int i, int minvalue, int maxvalue)
	{
        // The slider's current value is left alone here; the next getTableCellEditorComponent sets
        // it.
        DSRec = dsrec;
        Record = i;
	Slider.setMinimum(minvalue);
	Slider.setMaximum(maxvalue);
	}

	// ********************** stateChanged **********************

	public void stateChanged(ChangeEvent changeevent)
	{
        // Without a record, changes stay in the slider until the table reads getCellEditorValue.
        if (DSRec != null)
           {
           Table.getTableModel().setValueAt(new Integer(Slider.getValue()), Row, Col);
           }

	return;
	}

	// ********************** getCellEditorValue **********************

	public Object getCellEditorValue()
	{
	return new Integer(Slider.getValue());
	}

	// ********************** getTableCellEditorComponent **********************

	public Component getTableCellEditorComponent(
	                                             JTable jtable,
	                                             Object obj,
	                                             boolean flag,
	                                             int i,
	                                             int j
	                                            )
	{
	// Row and Col are stored before setValue, because setValue can fire stateChanged, which writes
	// to these coordinates.
	Row = i;
	Col = j;
        // Any value that is not an Integer, Short, Long or Byte, null included, puts the slider at
        // 0. A Long is truncated by intValue.
        int i2 = 0;

	if (obj instanceof Integer)
	   i2 = ((Integer)obj).intValue();

	if (obj instanceof Short)
	   i2 = ((Short)obj).intValue();

	if (obj instanceof Long)
	   i2 = ((Long)obj).intValue();

	if (obj instanceof Byte)
	   i2 = ((Byte)obj).intValue();

	Slider.setValue(i2);
	return Slider;
	}
}
