/*
 * Edits numeric table cells with a spinner. Starting an edit by typing a digit replaces the value,
 * and Enter, Tab and Shift+Tab commit the value and move through the table. The outer editor keeps
 * one TNumberSpinner, hands it the table and cell value whenever editing starts, and returns the
 * spinner's model value. isCellEditable and getTableCellEditorComponent share IgnoreFirstKeypress:
 * an edit started by mouse presets the spinner's KeyCount, so processKeyBinding never treats a key
 * as a fresh value. An edit started by a key lets that first key replace the number.
 */
package controls.editors;

import aspect.TMainWin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

import utility.charutil;

// ######################## TNumberSpinnerCellEditor ########################

public class TNumberSpinnerCellEditor extends AbstractCellEditor implements TableCellEditor, ChangeListener
{
   TNumberSpinner NumberSpinner;
   /**
    * Set when a mouse event starts editing; the next getTableCellEditorComponent reads it and
    * clears it.
    */
   boolean IgnoreFirstKeypress = false;

   // ********************** TNumberSpinnerCellEditor **********************

   public TNumberSpinnerCellEditor(int minvalue, int maxvalue, int stepvalue)
      {
      // The minimum also serves as the starting value; the real cell value replaces it each time
      // editing starts.
      NumberSpinner = new TNumberSpinner(minvalue, minvalue, maxvalue, stepvalue);
      }

   // ********************** TNumberSpinnerCellEditor **********************

   public TNumberSpinnerCellEditor(double minvalue, double maxvalue, double stepvalue)
      {
      NumberSpinner = new TNumberSpinner(minvalue, minvalue, maxvalue, stepvalue);
      }

   // ********************** isCellEditable **********************

   public boolean isCellEditable(EventObject eventobject)
      {
      // Same click-count rule as the other editors; a mouse start also arms IgnoreFirstKeypress.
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
      return NumberSpinner.getValue();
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
      // A KeyCount of 0 lets the next key replace the value. A preset of 1 skips this, because
      // processKeyBinding acts only when the count reaches exactly 1.
      NumberSpinner.KeyCount = 0;

      if (IgnoreFirstKeypress == true)
         {
         NumberSpinner.KeyCount = 1;
         IgnoreFirstKeypress = false;
         }

      // The table must be a TScrollTable, or the cast throws ClassCastException.
      NumberSpinner.setTable((selvelia.table.TScrollTable)jtable);
      javax.swing.SpinnerNumberModel spinnernumbermodel = (javax.swing.SpinnerNumberModel)NumberSpinner.getModel();
      // SpinnerNumberModel rejects a null or non-numeric value with IllegalArgumentException.
      NumberSpinner.setValue(obj);
      // Removing before adding keeps one registration of this listener, however many times editing
      // starts.
      NumberSpinner.removeChangeListener(this);
      NumberSpinner.addChangeListener(this);
      return NumberSpinner;
      }

   // ********************** stateChanged **********************

   public void stateChanged(ChangeEvent changeevent)
      {
      }

   // ======================== TNumberSpinner ========================

   public class TNumberSpinner extends JSpinner implements ActionListener
   {
   /**
    * Table that is asked to move its selection after a commit; while it is null, no movement
    * happens.
    */
   private selvelia.table.TScrollTable table = null;
   /**
    * Both constructors store the bounds as doubles, so processKeyBinding can compare either kind
    * the same way.
    */
   public double MinValue;
   public double MaxValue;
   public double StepValue;
   private boolean IsFloatingPoint = false;
   /**
    * Counts processKeyBinding calls since editing began; only the first call can replace the
    * value.
    */
   private int KeyCount = 0;

   // ********************** TNumberSpinner **********************

   public TNumberSpinner(int original, int minval, int maxval, int stepval)
      {
      int o = original;
      MinValue = minval;
      MaxValue = maxval;
      StepValue = stepval;

      // Both clamps keep the SpinnerNumberModel constructor from throwing, since the value must
      // lie within min..max. For example, min 5 and max 3 gives a model of 5..5 with value 5.
      if (o < MinValue)
         o = (int)MinValue;

      if (MaxValue < MinValue)
         MaxValue = MinValue;

      setModel(new javax.swing.SpinnerNumberModel(o, (int)MinValue, (int)MaxValue, stepval));
      // The "#" pattern shows whole numbers with no grouping and no decimals.
      setEditor(new JSpinner.NumberEditor(this, "#"));

      // Key codes 10, 27 and 9 are Enter, Escape and Tab, and modifier 1 is Shift. The keys are
      // bound on the text field because it holds focus while editing.
      KeyStroke keystroke = KeyStroke.getKeyStroke(10, 0, false);
      KeyStroke keystroke1 = KeyStroke.getKeyStroke(27, 0, false);
      KeyStroke keystroke2 = KeyStroke.getKeyStroke(9, 0, false);
      KeyStroke keystroke3 = KeyStroke.getKeyStroke(9, 1, false);
      getTextField().registerKeyboardAction(this, "StopEditing", keystroke, 0);
      getTextField().registerKeyboardAction(this, "CancelEditing", keystroke1, 0);
      getTextField().registerKeyboardAction(this, "TabPressed", keystroke2, 0);
      getTextField().registerKeyboardAction(this, "ShiftTabPressed", keystroke3, 0);
      }

   // ********************** TNumberSpinner **********************

   public TNumberSpinner(double original, double minval, double maxval, double stepval)
      {
      // Allows '.' as the first key in processKeyBinding.
      IsFloatingPoint = true;
      double o = original;
      MinValue = minval;
      MaxValue = maxval;
      StepValue = stepval;

      if (o < MinValue)
         o = MinValue;

      if (MaxValue < MinValue)
         MaxValue = MinValue;

      setModel(new javax.swing.SpinnerNumberModel(o, MinValue, MaxValue, stepval));
      DecimalFormat decimalformat = new DecimalFormat();
      decimalformat.setMinimumFractionDigits(2);
      decimalformat.setMaximumFractionDigits(2);
      // The pattern comes from a DecimalFormat fixed at two fraction digits, so 3.5 shows as 3.50.
      setEditor(new JSpinner.NumberEditor(this, decimalformat.toPattern()));

      KeyStroke keystroke = KeyStroke.getKeyStroke(10, 0, false);
      KeyStroke keystroke1 = KeyStroke.getKeyStroke(27, 0, false);
      KeyStroke keystroke2 = KeyStroke.getKeyStroke(9, 0, false);
      KeyStroke keystroke3 = KeyStroke.getKeyStroke(9, 1, false);
      getTextField().registerKeyboardAction(this, "StopEditing", keystroke, 0);
      getTextField().registerKeyboardAction(this, "CancelEditing", keystroke1, 0);
      getTextField().registerKeyboardAction(this, "TabPressed", keystroke2, 0);
      getTextField().registerKeyboardAction(this, "ShiftTabPressed", keystroke3, 0);
      }

   // ********************** setOpaque **********************

   public void setOpaque(boolean flag)
      {
      // getTextField returns null when the editor is not a DefaultEditor, and then nothing
      // changes. The field's parent panel gets the same setting, so transparency shows through
      // both.
      if (getTextField() != null)
         {
         getTextField().setOpaque(flag);
         ((JComponent)getTextField().getParent()).setOpaque(flag);
         }

      return;
      }

   // ********************** setTable **********************

   public void setTable(selvelia.table.TScrollTable scrolltable)
      {
      table = scrolltable;
      }

   // ********************** getTextField **********************

   public JFormattedTextField getTextField()
      {
      JComponent jcomponent = getEditor();

      if (jcomponent instanceof JSpinner.DefaultEditor)
         return ((JSpinner.DefaultEditor)jcomponent).getTextField();

      else
         return null;
      }

   // ********************** processKeyBinding **********************

   protected boolean processKeyBinding(KeyStroke keystroke, KeyEvent keyevent, int i, boolean flag)
      {
      // Counted on every call, whichever key it is.
      KeyCount ++;

      if (KeyCount == 1)
         {
         StringBuilder buffer = new StringBuilder();
         char c = keyevent.getKeyChar();
         boolean flag1 = true;

         // Only a digit, a minus sign, or '.' in floating-point mode can replace the value; every
         // other key goes to normal handling.
         if (c == '-' || (c >= '0' && c <= '9') || (c == '.' && IsFloatingPoint == true))
            {
            buffer.append(c);
            boolean valid = true;

            // A minus sign is accepted only when the range allows negatives; with MinValue 0 it is
            // rejected.
            if (c == '-')
               {
               if (MinValue >= 0)
                  valid = false;
               }

            else
               {
               // A single digit is checked against the range. With 0..5, '7' is rejected and the
               // old value stays.
               int ival = charutil.ival(buffer);
               if (ival < MinValue || ival > MaxValue)
                  valid = false;
               }

            if (valid == true)
               {
               // The new number is stored in the same wrapper type the model already holds, so the
               // model keeps its number class.
               double d = charutil.dval(buffer);
               Object obj = getModel().getValue();

               if (obj instanceof Byte)
                  getModel().setValue(new Byte((byte)d));

               else if (obj instanceof Short)
                  getModel().setValue(new Short((short)d));

               else if (obj instanceof Integer)
                  getModel().setValue(new Integer((int)d));

               else if (obj instanceof Long)
                  getModel().setValue(new Long((long)d));

               else if (obj instanceof Double)
                  getModel().setValue(new Double(d));

               // The field shows only the typed character, with the caret after it so later keys
               // append. For example, '4' then '2' commits 42. Returning true consumes this key.
               getTextField().setText(buffer.toString());
               getTextField().setCaretPosition(1);
               return true;
               }
            }
         }

      return super.processKeyBinding(keystroke, keyevent, i, flag);
      }

   // ********************** actionPerformed **********************

   public void actionPerformed(ActionEvent actionevent)
      {
      String s = actionevent.getActionCommand();

      if (s.equalsIgnoreCase("StopEditing") || s.equalsIgnoreCase("TabPressed") || s.equalsIgnoreCase("ShiftTabPressed"))
         {
         try
            {
            // The typed text is parsed into the model before editing stops, so getCellEditorValue
            // returns the new number. A parse failure is swallowed: the model keeps its last valid
            // value and editing still stops.
            commitEdit();
            }

         catch (Exception exception)
            {   
            }

         // stopCellEditing and cancelCellEditing resolve to the enclosing editor, since JSpinner
         // declares neither.
         stopCellEditing();

         if (table != null)
            {
            // Tab moves to the next column, Shift+Tab to the previous one, and Enter to the next
            // row.
            if (s.equalsIgnoreCase("TabPressed"))
               table.advanceColumn();

            else if (s.equalsIgnoreCase("ShiftTabPressed"))
               table.previousColumn();

            else
               table.advanceRow();
            }
         }

      else if (s.equalsIgnoreCase("CancelEditing"))
         {
         KeyCount = 0;
         cancelCellEditing();
         }

      return;
      }
   }
}
