/*
 * Turns a table cell into a push button that runs an application action for the row being edited.
 * getTableCellEditorComponent resets one shared JButton and evaluates the column's label and icon
 * formulas for the row. It also stores the struct record, a new formula evaluator and the row in
 * fields. The button's listener later reads those fields to expand the action ID, evaluate
 * parameters for that row, and run the action through the main window. getCellEditorValue returns
 * null, so the cell's value is never changed.
 */
package controls.editors;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

import resources.TActionObject;
import resources.TAppActionObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.imageutil;

public class TExecActionCellEditor extends AbstractCellEditor implements TableCellEditor
{
  TAspectDriver AspectDriver;
  /**
   * DSRec, FormulaEvaluator and EditingRow are written at the start of each edit and read by the
   * button listener, so a click always uses the most recent edit's settings.
   */
  TDriverStructRecord DSRec = null;
  TFormulaEvaluator FormulaEvaluator = null;
  JButton button;
  Border unselectedBorder = null;
  Border selectedBorder = null;
  /**
   * Stays -1 until the first edit that has a struct record.
   */
  int EditingRow = -1;

  public TExecActionCellEditor(TAspectDriver aspectDriver)
  {
    super();
    this.AspectDriver = aspectDriver;
    this.button = new JButton();
    this.button.addActionListener(new buttonActionListener());

    this.selectedBorder = BorderFactory.createRaisedBevelBorder();
    this.unselectedBorder = BorderFactory.createRaisedBevelBorder();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // The same button serves every row, so text, icon, alignment and margins are reset before this
    // column's settings are applied.
    button.setText("");
    button.setIcon(null);
    button.setHorizontalAlignment(SwingConstants.CENTER);
    button.setMargin(new Insets(0, 0, 0, 0)); // Set margins so font, image and button size is maximized...

    // With no record the button stays blank, and a click does nothing, because the listener checks
    // DSRec for null.
    DSRec = AspectDriver.getDriverStructRecord(column);
    if (DSRec != null)
    {
      FormulaEvaluator = new TFormulaEvaluator(AspectDriver.getFormulaEvaluator());
      EditingRow = row;

      // EditorLabel is a formula, evaluated for the editing row; a null result leaves the button
      // text empty.
      if (DSRec.EditorLabel.length() > 0)
      {
        Object rtnobj = FormulaEvaluator.getFormulaValue(DSRec.EditorLabel,
                                                         AspectDriver.getAbsoluteDiskIndex(EditingRow), EditingRow);
        if (rtnobj != null)
        {
          String labelText = FormulaEvaluator.convertToString(rtnobj);
          button.setText(labelText);
        }
      }

      // The label position is only set when an icon formula exists, since it places the text
      // relative to the icon. Without one, the previous edit's position remains.
      if (DSRec.EditorIcon.length() > 0)
      {
        Object rtnobj =
            FormulaEvaluator.getFormulaValue(DSRec.EditorIcon,
                                             AspectDriver.getAbsoluteDiskIndex(EditingRow), EditingRow);
        if (rtnobj != null)
        {
          ImageIcon icon = imageutil.getIcon(this, FormulaEvaluator.convertToString(rtnobj), "");
          button.setIcon(icon);
        }

        // Set horizontal text position...
        switch (DSRec.EditorLabelPosition)
        {
          // Codes 0 left, 1 centre, 2 right, 3 leading, 4 trailing; any other value keeps the
          // previous position.
          case 0:
            button.setHorizontalTextPosition(SwingConstants.LEFT);
            break;
          case 1:
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            break;
          case 2:
            button.setHorizontalTextPosition(SwingConstants.RIGHT);
            break;
          case 3:
            button.setHorizontalTextPosition(SwingConstants.LEADING);
            break;
          case 4:
            button.setHorizontalTextPosition(SwingConstants.TRAILING);
            break;
        }
      }
    }
    return button;
  }

  @Override
  public boolean isCellEditable(EventObject e)
  {
    // Any event, including a single click, starts editing, so one click reaches the button.
    return true;
  }

  public Object getCellEditorValue()
  {
    // The editor runs actions only and never supplies a new cell value.
    return null;
  }

  /* ActionListener for the JButton object */
  public class buttonActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      if (DSRec != null)
      {
        TApplication application = TMainWin.Application;
        // Tokens in the action ID are expanded before the lookup. An ID that finds no action makes
        // the click do nothing.
        String ActionID = application.parse_tokens(DSRec.EditorActionID);
        System.out.println("EditorActionID = " + DSRec.EditorActionID);
        TAppActionObject action = application.AppAction.getAppActionObject(ActionID);
        if (action != null)
        {
          System.out.println("EditorParams=" + DSRec.EditorParams);
          // EditorParams is a formula evaluated for the row stored at edit start. Its text is put
          // into the found action's Params before the action object is built. An empty formula or
          // a null result leaves Params as it was.
          if (DSRec.EditorParams.length() > 0)
          {
            Object rtnobj =
                FormulaEvaluator.getFormulaValue(DSRec.EditorParams,
                                                 AspectDriver.getAbsoluteDiskIndex(EditingRow), EditingRow);
            if (rtnobj != null)
            {
              action.Params = FormulaEvaluator.convertToString(rtnobj);
            }
          }

          // The action object is built from the looked-up action and then run by the main window.
          TActionObject act = action.makeActionObject(application);
          Aspect.MainWin.executeActionObject(act, null);
        }
      }
    }
  }
}
