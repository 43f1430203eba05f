/*
 * Edits date and time table cells with one TDateSpinner whose display format is fixed when the
 * editor is built from a column's struct record. The spinner is given the cell value when editing
 * starts, and its value is returned unchanged as the edited result. A mouse only starts an edit
 * after the configured "$EditClickCount" clicks.
 */
package controls.editors;

import aspect.TMainWin;

import controls.TDateSpinner;

import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import utility.dateutil;

public class TDateSpinnerCellEditor extends AbstractCellEditor implements TableCellEditor
{
  private TDateSpinner DateSpinner = null;
  private TDriverStructRecord DSRec = null;

  public TDateSpinnerCellEditor(TDriverStructRecord DSRec)
  {
    super();

    // Define the date spinner editor parameters...
    SimpleDateFormat sdf = null;
    this.DSRec = DSRec;
    // An explicit FormatPattern takes priority, and it must not be null. Otherwise the field type
    // picks one of dateutil's standard formats, with types 13 and 21 sharing format 2. Any other
    // type leaves sdf null when the spinner is built.
    if (this.DSRec.FormatPattern.length() > 0)
      sdf = new SimpleDateFormat(this.DSRec.FormatPattern);
    else
    {
      switch (this.DSRec.FieldType)
      {
        case 10: sdf = dateutil.getDateTimeFormat(0); break;
        case 13: sdf = dateutil.getDateTimeFormat(2); break;
        case 18: sdf = dateutil.getDateTimeFormat(1); break;
        case 21: sdf = dateutil.getDateTimeFormat(2); break;
      }
    }
    DateSpinner = new TDateSpinner(sdf);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    DateSpinner.setValue(value);
    return DateSpinner;
  }

  @Override
  public boolean isCellEditable(EventObject e)
  {
    if (e instanceof MouseEvent)
    {
      int clickcount = ((MouseEvent) e).getClickCount();
      // A click count below the token's value rejects the mouse event. Non-mouse events always
      // start editing.
      if (clickcount >= TMainWin.Application.getTokenValueAsInt("$EditClickCount"))
        return true;
      else
        return false;
    }
    else
      return true;
  }

  public Object getCellEditorValue()
  {
    return DateSpinner.getValue();
  }
}
