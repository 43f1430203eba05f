/*
 * Edits a boolean table cell with one reused TCheckBox whose state, layout and label are set up
 * again each time editing starts. getTableCellEditorComponent copies the cell value into the
 * checkbox. When the driver has a struct record for the column, it maps that record's numeric
 * position codes onto Swing constants and evaluates the label formula for the row. isCellEditable
 * only lets a mouse start an edit after the application's "$EditClickCount" clicks, and
 * getCellEditorValue reads the checkbox back as a Boolean when editing ends.
 */
package controls.editors;

import aspect.TMainWin;

import controls.TCheckBox;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

import utility.TFormulaEvaluator;

public class TCheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor
{
  /**
   * One checkbox is shared by every row this editor edits, so each edit must reset any property
   * that an earlier row may have changed.
   */
  TCheckBox checkbox;
  TAspectDriver AspectDriver;
  boolean isBordered;
  Border unselectedBorder = null;
  /**
   * Built from the table's selection background on the first bordered edit, then reused for every
   * later edit.
   */
  Border selectedBorder = null;

  public TCheckBoxCellEditor(boolean isBordered, TAspectDriver aspectDriver)
  {
    super();
    this.isBordered = isBordered;
    this.AspectDriver = aspectDriver;
    this.checkbox = new TCheckBox();
    // Opaque so the checkbox paints its own background over the cell instead of letting the table
    // show through.
    this.checkbox.setOpaque(true);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    StringBuilder msg = new StringBuilder();

    // Reset alignment, icon and text first, because the shared checkbox still holds whatever the
    // last edited row set.
    checkbox.setHorizontalAlignment(SwingConstants.LEFT);
    checkbox.setVerticalAlignment(SwingConstants.CENTER);
    checkbox.setIcon(null);
    checkbox.setText("");
    // The value is cast straight to Boolean, so the column must hold Boolean values; null or any
    // other type throws here.
    checkbox.setSelected(((Boolean) value).booleanValue());

    // Records are looked up by the column index passed in. With no record the checkbox keeps the
    // left and centre defaults set above and an empty label.
    TDriverStructRecord DSRec = AspectDriver.getDriverStructRecord(column);
    if (DSRec != null)
    {
      // Set horizontal text and icon position...
      switch (DSRec.RendererHorzIconPosition)
      {
        // Codes 0 and 1 both put the text to the right of the box, and code 2 puts it on the left.
        // Unlisted codes keep the text position from the previous edit.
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
        default:
          break;
      }

      // Set vertical text and icon position...
      switch (DSRec.RendererVertIconPosition)
      {
        // The vertical codes are numbered differently from the horizontal ones: 0 and 3 centre the
        // text, 1 puts it below the box and 2 puts it above.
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
        default:
          break;
      }

      // Set horizontal label alignment...
      TFormulaEvaluator feval =
          new TFormulaEvaluator(AspectDriver.getFormulaEvaluator());
      // Label alignment codes: 0 and 3 centre, 1 left, 2 right, 4 leading, 5 trailing. Any other
      // value keeps the LEFT alignment set at the top.
      switch (DSRec.RendererHorzLabelPosition)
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

      // Set vertical label alignment...
      switch (DSRec.RendererVertLabelPosition)
      {
        // 0 and 3 centre, 1 top, 2 bottom. Other values keep the CENTER alignment set at the top.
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

      // The label is a formula evaluated for this row, using both the absolute disk index and the
      // view row, so each row can show its own text.
      if (DSRec.RendererLabel != null && DSRec.RendererLabel.length() > 0)
      {
        Object rtnobj = feval.getFormulaValue(DSRec.RendererLabel,
                                              AspectDriver.getAbsoluteDiskIndex(row), row);
        if (rtnobj != null)
        {
          // Parse the tokens in the checkbox text string...
          String buttonText = TMainWin.Application.parse_tokens(feval.convertToString(rtnobj));
          // The "<html>" prefix makes Swing render the token-expanded text as HTML, so the label
          // can carry markup.
          checkbox.setText("<html>"+buttonText);
        }
      }
    }

    // While editing, only the selected border is ever applied, whatever isSelected says.
    if (isBordered)
    {
      if (this.selectedBorder == null)
      {
        selectedBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, table
                                                                     .getSelectionBackground());
      }
      checkbox.setBorder(selectedBorder);
    }
    return checkbox;
  }

  @Override
  public boolean isCellEditable(EventObject e)
  {
    if (e instanceof MouseEvent)
    {
      int clickcount = ((MouseEvent) e).getClickCount();
      // For example, with "$EditClickCount" set to 2 a single click returns false and a double
      // click returns true. Keyboard and other non-mouse events always start editing.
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
    // Returns the checkbox's current state as a new Boolean object on every call.
    return new Boolean(checkbox.isSelected());
  }
}
