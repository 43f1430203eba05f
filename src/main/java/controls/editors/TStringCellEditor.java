/*
 * Edits text cells in a length-limited text field. The field clears its old text when editing
 * begins with a typed character, and moves down a row on Enter. The outer editor keeps one
 * TStringEditor and returns its text to the table. Each time editing starts, it gives the field
 * the cell's text, the table, and the text to restore on Escape. IgnoreFirstKeypress presets
 * KeyCount, so an edit started by mouse keeps the existing text when the first key arrives.
 */
package controls.editors;

import aspect.TMainWin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

// ######################## TStringCellEditor ########################

public class TStringCellEditor extends AbstractCellEditor implements TableCellEditor
{
   TStringEditor StringEditor;
   /**
    * Set by a mouse-started edit and cleared by the next getTableCellEditorComponent.
    */
   boolean IgnoreFirstKeypress = false;

   // ********************** TStringCellEditor **********************

   public TStringCellEditor(int i, java.awt.Font font)
      {
      StringEditor = new TStringEditor(i, font);
      StringEditor.setText("");
      }

   // ********************** isCellEditable **********************

   public boolean isCellEditable(EventObject eventobject)
      {
      // A mouse event must reach the application's $EditClickCount; keys and other events always
      // start editing.
      if (eventobject instanceof MouseEvent)
         if (((MouseEvent)eventobject).getClickCount() >= TMainWin.Application.getTokenValueAsInt("$EditClickCount"))
            {
            IgnoreFirstKeypress = true;
            return true;
            }

         else
            return false;

      return true;
      }

   // ********************** getCellEditorValue **********************

   public Object getCellEditorValue()
      {
      return StringEditor.getText();
      }

   // ********************** getTableCellEditorComponent **********************

   public Component getTableCellEditorComponent(
                                                JTable jtable,
                                                Object value,
                                                boolean flag,
                                                int i,
                                                int j
                                               )
      {
      // Starting at 0 lets the first key clear the text; a preset of 1 skips that, since clearing
      // happens only when the count reaches exactly 1.
      StringEditor.KeyCount = 0;

      if (IgnoreFirstKeypress == true)
         {
         StringEditor.KeyCount = 1;
         IgnoreFirstKeypress = false;
         }

      StringEditor.setTable((selvelia.table.TScrollTable)jtable);
      // The original text is saved before setText, so Escape can put it back.
      StringEditor.setOriginalText((String)value);

      // A null cell shows as an empty field.
      if (value == null)
         StringEditor.setText("");

      else
         StringEditor.setText((String)value);

      return StringEditor;
      }

   // ======================== TStringEditor ========================

   public class TStringEditor extends JTextField implements ActionListener
   {
   private selvelia.table.TScrollTable table = null;
   /**
    * Font from the constructor; once it is non-null, it overrides any later setFont call.
    */
   private java.awt.Font font;
   private StringBuilder OriginalText = new StringBuilder();
   private int KeyCount = 0;

   // ********************** TStringEditor **********************

   public TStringEditor(int i, java.awt.Font font)
      {
      this.font = font;

      if (this.font != null)
         setFont(this.font);

      // The constructor argument i sizes the field's document.
      setDocument(new controls.TTextFieldLimitLength(i));

      // Enter maps to StopEditing and Escape to CancelEditing.
      KeyStroke keystroke = KeyStroke.getKeyStroke(10, 0, false);
      KeyStroke keystroke1 = KeyStroke.getKeyStroke(27, 0, false);
      registerKeyboardAction(this, "StopEditing", keystroke, 0);
      registerKeyboardAction(this, "CancelEditing", keystroke1, 0);
      }

   // ********************** setTable **********************

   public void setTable(selvelia.table.TScrollTable scrolltable)
      {
      table = scrolltable;
      }

   // ********************** setFont **********************

   public void setFont(java.awt.Font font)
      {
      // JTextField's own construction calls setFont before this field is assigned, and that call
      // uses the font passed in. After construction, a non-null constructor font wins over any
      // font the table or look and feel supplies.
      if (this.font != null)
         super.setFont(this.font);

      else
         super.setFont(font);

      return;
      }

   // ********************** setOriginalText **********************

   public void setOriginalText(String s)
      {
      OriginalText.setLength(0);
      OriginalText.append(s);
      }

   // ********************** actionPerformed **********************

   public void actionPerformed(ActionEvent actionevent)
      {
      if (actionevent.getActionCommand().equalsIgnoreCase("StopEditing"))
         {
         // stopCellEditing resolves to the enclosing editor, since JTextField has no such method;
         // the table then reads getText.
         stopCellEditing();

         if (table != null)
            table.advanceRow();
         }

      else if (actionevent.getActionCommand().equalsIgnoreCase("CancelEditing"))
         {
         // Restoring the text before cancelling leaves the field showing the original value.
         setText(OriginalText.toString());
         cancelCellEditing();
         }

      return;
      }

   // ********************** processKeyBinding **********************

   protected boolean processKeyBinding(KeyStroke keystroke, KeyEvent keyevent, int i, boolean flag)
      {
      KeyCount ++;

      if (KeyCount == 1)
         {
         char c = keyevent.getKeyChar();

         // The range runs from space to 'z', so 'A' clears the text but '{' or an accented letter
         // does not. Returning true consumes this call. Later calls get normal handling because
         // KeyCount has passed 1.
         if ((c >= ' ') && (c <= 'z')) // first printable character
            {
            setText("");
            setCaretPosition(0);
            return true;
            }
         }

      return super.processKeyBinding(keystroke, keyevent, i, flag);
      }
   }
}
