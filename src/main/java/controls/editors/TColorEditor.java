package controls.editors;

import aspect.TMainWin;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import utility.TFormulaEvaluator;

// ######################## TColorEditor ########################
// Edits a colour stored as an RGB number: the cell becomes a button that opens a colour chooser.

public class TColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
   JButton button;
   Color CurrentColor = Color.white;

   public TColorEditor()
      {
      button = new JButton();
      button.setActionCommand("edit");
      button.addActionListener(this);
      button.setBorderPainted(false);
      }

   public boolean isCellEditable(EventObject eventobject)
      {
      if (eventobject instanceof MouseEvent)
         return ((MouseEvent)eventobject).getClickCount() >= TMainWin.Application.getTokenValueAsInt("$EditClickCount");

      return true;
      }

   public Object getCellEditorValue()
      {
      return new Integer(CurrentColor.getRGB() & 0xFFFFFF);
      }

   public void actionPerformed(ActionEvent actionevent)
      {
      Color color = JColorChooser.showDialog(button, "Select Color", CurrentColor);
      if (color != null)
         {
         CurrentColor = color;
         fireEditingStopped();
         }
      else
         fireEditingCanceled();
      }

   public Component getTableCellEditorComponent(JTable jtable, Object value, boolean flag, int i, int j)
      {
      if (value != null)
         CurrentColor = new Color((int)TFormulaEvaluator.convertToNumber(value));
      button.setBackground(CurrentColor);
      return button;
      }
}
