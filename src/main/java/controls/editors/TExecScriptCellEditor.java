/*
 * Shows a cell of a driver-backed table as a button whose caption and icon come from formulas, and
 * runs a script when the button is pressed. When editing starts, getTableCellEditorComponent looks
 * up the column's TDriverStructRecord and keeps it in DSRec. It then evaluates that record's label
 * and icon formulas for the row, using a fresh copy of the driver's formula evaluator. The
 * button's listener later reads the same DSRec to find the script, so the script that runs belongs
 * to the column most recently prepared for editing.
 */
package controls.editors;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import utility.TFormulaEvaluator;
import utility.imageutil;

// ######################## TExecScriptCellEditor ########################

public class TExecScriptCellEditor extends AbstractCellEditor implements TableCellEditor
{
   /**
    * Supplies the column records, the evaluator that each edit copies, and the mapping from a
    * table row to its absolute disk index.
    */
   TAspectDriver AspectDriver;
   /**
    * Record of the column being edited; replaced on every getTableCellEditorComponent call and
    * read when the button is pressed.
    */
   TDriverStructRecord DSRec = null;
   TFormulaEvaluator FormulaEvaluator = null;
   JButton button;
   javax.swing.border.Border unselectedBorder = null;
   javax.swing.border.Border selectedBorder = null;
   /**
    * Row from the last edit whose column had a record; it stays -1 until such an edit happens.
    */
   int EditingRow = -1;

   // ********************** TExecScriptCellEditor **********************

   public TExecScriptCellEditor(TAspectDriver aspectdriver)
      {
      AspectDriver = aspectdriver;
      button = new JButton();
      button.addActionListener(new buttonActionListener());
      selectedBorder = BorderFactory.createRaisedBevelBorder();
      unselectedBorder = BorderFactory.createRaisedBevelBorder();
      }

   // ********************** getTableCellEditorComponent **********************

   public Component getTableCellEditorComponent(
                                                JTable table,
                                                Object value,
                                                boolean isSelected,
                                                int row,
                                                int column
                                               )
      {
      // One button serves every cell, so its caption and icon are cleared first; otherwise a cell
      // with an empty or null formula would show the previous cell's.
      button.setText("");
      button.setIcon(null);
      button.setHorizontalAlignment(SwingConstants.CENTER);
      button.setMargin(new java.awt.Insets(0, 0, 0, 0));

      // When the column has no record, DSRec becomes null, so the button is returned blank and a
      // press runs nothing.
      DSRec = AspectDriver.getDriverStructRecord(column);

      if (DSRec != null)
         {
         // Each edit gets its own evaluator, built from the driver's current one.
         FormulaEvaluator = new TFormulaEvaluator(AspectDriver.getFormulaEvaluator());
         EditingRow = row;

         // An empty label formula, or one that yields null, leaves the caption empty.
         if (DSRec.EditorLabel.length() > 0)
            {
            Object value2 = FormulaEvaluator.getFormulaValue(
                                                             DSRec.EditorLabel,
                                                             AspectDriver.getAbsoluteDiskIndex(EditingRow),
                                                             EditingRow);

            if (value2 != null)
               {
               String s = TFormulaEvaluator.convertToString(value2);
               button.setText(s);
               }
            }

         if (DSRec.EditorIcon.length() > 0)
            {
            Object value2 = FormulaEvaluator.getFormulaValue(
                                                             DSRec.EditorIcon,
                                                             AspectDriver.getAbsoluteDiskIndex(EditingRow),
                                                             EditingRow);

            if (value2 != null)
               {
               // The icon formula's result, converted to text, names the image to load.
               javax.swing.ImageIcon icon = imageutil.getIcon(this, TFormulaEvaluator.convertToString(value2), "");
               button.setIcon(icon);
               }

            // Values 0 to 4 pick LEFT, CENTER, RIGHT, LEADING and TRAILING. Any other value keeps
            // the text position from an earlier edit, because the button is reused. The position
            // is set only when the column has an icon formula.
            switch (DSRec.EditorLabelPosition)
               {
               case 0: button.setHorizontalTextPosition(SwingConstants.LEFT);    break;
               case 1: button.setHorizontalTextPosition(SwingConstants.CENTER);  break;
               case 2: button.setHorizontalTextPosition(SwingConstants.RIGHT);   break;
               case 3: button.setHorizontalTextPosition(SwingConstants.LEADING); break;
               case 4: button.setHorizontalTextPosition(SwingConstants.TRAILING);break;
               }
            }
         }
      
      return button;
      }

   // ********************** isCellEditable **********************

   public boolean isCellEditable(EventObject eventobject)
      {
      // Every event starts editing, a single click included, so the button appears and can be
      // pressed at once.
      return true;
      }

   // ********************** getCellEditorValue **********************

   public Object getCellEditorValue()
      {
      // The button reports no cell value; it only triggers a script.
      return null;
      }

   // ======================== buttonActionListener ========================

   public class buttonActionListener implements java.awt.event.ActionListener
   {

   // ********************** buttonActionListener **********************

   public void actionPerformed(java.awt.event.ActionEvent actionevent)
      {
      // The record's script text is tokenized by the application and then handed to the main
      // window to run.
      if (DSRec != null)
         Aspect.MainWin.executeScript(TMainWin.Application.parse_tokens(DSRec.EditorScript));
      }

   }
}
