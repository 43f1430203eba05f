package controls.editors;

import aspect.TMainWin;

import controls.TTextFieldLimitLength;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

// ######################## TTextAreaCellEditor ########################
// Edits a long text in a wrapping text area limited to a maximum length; Esc cancels the edit.

public class TTextAreaCellEditor extends AbstractCellEditor implements TableCellEditor
{
   JTextArea TextArea;
   JScrollPane ScrollPane;

   public TTextAreaCellEditor(int maxLength, Font font)
      {
      TextArea = new JTextArea();
      TextArea.setDocument(new TTextFieldLimitLength(maxLength));
      TextArea.setLineWrap(true);
      TextArea.setWrapStyleWord(true);
      if (font != null)
         TextArea.setFont(font);
      TextArea.registerKeyboardAction(new ActionListener()
         {
         public void actionPerformed(ActionEvent e)
            {
            cancelCellEditing();
            }
         }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
      ScrollPane = new JScrollPane(TextArea);
      }

   public boolean isCellEditable(EventObject eventobject)
      {
      if (eventobject instanceof MouseEvent)
         return ((MouseEvent)eventobject).getClickCount() >= TMainWin.Application.getTokenValueAsInt("$EditClickCount");

      return true;
      }

   public Object getCellEditorValue()
      {
      return TextArea.getText();
      }

   public Component getTableCellEditorComponent(JTable jtable, Object value, boolean flag, int i, int j)
      {
      TextArea.setText(value == null ? "" : value.toString());
      return ScrollPane;
      }
}
