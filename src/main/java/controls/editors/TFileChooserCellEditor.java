/*
 * Edits a table cell that holds a file name, through a file chooser opened from a button.
 * getTableCellEditorComponent stores the cell's current name in FileName. Pressing the button
 * opens the chooser on that name and keeps the chosen name if the dialog is approved. Editing then
 * ends, and the table reads FileName back through getCellEditorValue.
 */
package controls.editors;

import aspect.TMainWin;

import controls.TFileChooser;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

// ######################## TFileChooserCellEditor ########################

public class TFileChooserCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
   JButton button;
   TFileChooser FileChooser;
   /**
    * Name passed to the chooser and returned to the table; it changes only when the dialog returns
    * 0.
    */
   String FileName = "";

   // ********************** TFileChooserCellEditor **********************

   public TFileChooserCellEditor(int i)
      {
      button = new JButton();
      button.setActionCommand("edit");
      button.addActionListener(this);
      button.setBorderPainted(false);

      FileChooser = new TFileChooser();

      // The selection mode comes straight from the constructor argument.
      FileChooser.setFileSelectionMode(i);
      }

   // ********************** isCellEditable **********************

   public boolean isCellEditable(EventObject eventobject)
      {
      // A mouse event needs at least as many clicks as the application's $EditClickCount token;
      // with 2, a single click does not start editing. Keyboard and all other events always start
      // it.
      if (eventobject instanceof MouseEvent)
         if (((MouseEvent)eventobject).getClickCount() >= TMainWin.Application.getTokenValueAsInt("$EditClickCount"))
            return true;
         else
            return false;

      return true;
      }

   // ********************** getCellEditorValue **********************

   public Object getCellEditorValue()
      {
      return FileName;
      }

   // ********************** actionPerformed **********************

   public void actionPerformed(ActionEvent actionevent)
      {
      if ("edit".equals(actionevent.getActionCommand()))
         {
         // With an empty name, the chooser keeps whatever selection it already had.
         if (FileName.length() > 0)
            FileChooser.setSelectedFile(new File(FileName));

         // Only a result of 0 takes the chooser's file name; any other result keeps the name the
         // cell started with.
         switch (FileChooser.showOpenDialog(button))
            {
            case 0:
               FileName = FileChooser.getFileName();
               break;

            default: ;
            }
         
         // Editing stops whichever way the dialog closed, so a cancelled dialog writes the
         // original name back to the table.
         fireEditingStopped();
         }

      else
         {
         // Any other command copies the chooser's current name without opening a dialog or ending
         // the edit.
         FileName = FileChooser.getFileName();
         }

      return;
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
      // The cell value is expected to be a String.
      FileName = (String)obj;
      return button;
      }
}
