/*
 * Edits a cell with an editable combo box whose choices are rebuilt each time editing starts, from
 * the values the driver collects for either the edited column or a column named in its
 * EditorParams. In the combo's text field, Enter advances the table row and commits, and Escape
 * cancels; both go through actionPerformed. The inner TDropDownEditor replaces the text with the
 * first printable key typed. An edit started by the mouse sets IgnoreFirstKeypress, which
 * pre-counts one key so that replacement is skipped.
 */
package controls.editors;

import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import selvelia.table.TScrollTable;

public class TDropDownListEditor
  extends AbstractCellEditor implements TableCellEditor, ActionListener
{
  TScrollTable table = null;
  TDropDownEditor DropDownList;
  TAspectDriver AspectDriver;
  /**
   * Set by isCellEditable after enough mouse clicks and cleared as soon as the next edit starts.
   */
  boolean IgnoreFirstKeypress = false;

  public TDropDownListEditor(TAspectDriver driver)
  {
    // Setup as a standard functional area drop down table cell editor...
    this.AspectDriver = driver;
    DropDownList = new TDropDownEditor();
    DropDownList.setEditable(true);
    // Both bindings are on the combo's text field, because WHEN_FOCUSED fires only for the focused
    // component, and while typing that is the text field.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
    KeyStroke CancelEditKeyStroke =
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
    ((JComponent) DropDownList.getEditor().getEditorComponent())
        .registerKeyboardAction(this, "StopEditing", keyStroke,
                                JComponent.WHEN_FOCUSED);
    ((JComponent) DropDownList.getEditor().getEditorComponent())
        .registerKeyboardAction(this, "CancelEditing",
                                CancelEditKeyStroke,
                                JComponent.WHEN_FOCUSED);
  }

  @Override
  public boolean isCellEditable(EventObject e)
  {
    if (e instanceof MouseEvent)
    {
      int clickcount = ((MouseEvent) e).getClickCount();
      if (clickcount >= TMainWin.Application.getTokenValueAsInt("$EditClickCount"))
      {
        IgnoreFirstKeypress = true;
        return true;
      }
      else
        return false;
    }
    else
      return true;
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // KeyCount 0 lets the first typed key replace the text. KeyCount 1, after a mouse start, makes
    // that first key count as the second, so it is handled normally.
    DropDownList.KeyCount=0;
    if (IgnoreFirstKeypress)
    {
      DropDownList.KeyCount = 1;
      IgnoreFirstKeypress = false;
    }
    // Saved so Enter can advance rows later. The table must be a TScrollTable or this cast throws.
    this.table = (TScrollTable) table;
    TDriverStructRecord DSRec = AspectDriver.getDriverStructRecord(column);
    TDriverStructRecord DSRecParams = DSRec; // Default to the editing column's own record...
    // The record must exist, because EditorParams is read without a null check. For example,
    // EditorParams "Status" fills the list from the column named "Status", or, failing that, the
    // one described as "Status". An empty EditorParams uses the edited column's own values.
    if (DSRec.EditorParams.length()>0)
    {
      // Retrieve the editor params column definition record...
      DSRecParams = AspectDriver.getDriverStructRecord(DSRec.EditorParams); // By column name...
      if (DSRecParams == null)
        DSRecParams = AspectDriver.getDriverStructRecordFromDescription(DSRec.EditorParams); // By column description...
    }
    // If neither lookup finds a record, the items from the previous edit stay in the list.
    if (DSRecParams != null)
    {
      DropDownList.removeAllItems();
      ArrayList list = AspectDriver.makeCollectionOfValues(DSRecParams);
      for (int i=0;i<list.size();i++)
      {
        DropDownList.addItem((String) list.get(i));
      }
    }
    // Set after the list is filled, so the cell's current value shows when editing begins.
    DropDownList.setSelectedItem(value);
    return DropDownList;
  }

  public Object getCellEditorValue()
  {
    // Returns the text field's content, so free text that is not in the list is accepted.
    Object obj = DropDownList.getEditor().getItem();
    return obj;
  }

  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getActionCommand().equalsIgnoreCase("StopEditing"))
    {
      // Enter moves the table to the next row before committing. Escape only cancels.
      if (this.table != null)
        this.table.advanceRow();
      this.stopCellEditing();
    }
    else if (ae.getActionCommand().equalsIgnoreCase("CancelEditing"))
      this.cancelCellEditing();
  }

  public class TDropDownEditor extends JComboBox
  {
    private int KeyCount = 0;

    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
                                        int condition, boolean pressed)
    {
      // Counted on every key binding call, so only the first call since editing began can replace
      // the text.
      KeyCount++;
      if (KeyCount == 1)
      {
        StringBuilder key = new StringBuilder();
        char keychar = e.getKeyChar();

        // From space through 'z', the key becomes the whole field text with the caret after it,
        // and the event is consumed. Keys outside that range get normal handling.
        if (keychar >= 32 && keychar <= 122)
        {
          key.append(keychar);
          getModel().setSelectedItem(key.toString());
          getEditor().setItem(key.toString());
          ((JTextComponent) getEditor().getEditorComponent())
              .setCaretPosition(1);
          return true;
        }
      }

      return super.processKeyBinding(ks, e, condition, pressed);
    }
  }
}
