/*
 * Shows a cell as a TButton driven by a new TButtonAction built each time editing starts. The
 * action carries the label formula's result, the column's EditorDriverCommand and raw
 * EditorParams, an "ActionType" of 31, and an optional icon from the icon formula. Clicking the
 * button passes the action itself to the main window's executeActionObject. The editor is always
 * editable and returns null as its value, so the cell's data is not changed.
 */
package controls.editors;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TButton;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

import utility.TFormulaEvaluator;
import utility.imageutil;

public class TExecDraroTiaCellEditor extends AbstractCellEditor implements TableCellEditor
{
  /**
   * Read from Aspect.MainWin once, when the editor is created.
   */
  TMainWin MainWin = Aspect.MainWin;
  TAspectDriver AspectDriver;
  TDriverStructRecord DSRec = null;
  TFormulaEvaluator FormulaEvaluator = null;
  JButton button;
  Border unselectedBorder = null;
  Border selectedBorder = null;
  String ButtonLabel = "";
  int EditingRow = -1;

  public TExecDraroTiaCellEditor(TAspectDriver aspectDriver)
  {
    super();
    this.AspectDriver = aspectDriver;

    this.selectedBorder = BorderFactory.createRaisedBevelBorder();
    this.unselectedBorder = BorderFactory.createRaisedBevelBorder();
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
  {
    // A new action for each edit means no name, icon or parameters carry over from an earlier row.
    TButtonAction action = new TButtonAction();

    // With no struct record, button is not reassigned, so the component returned is the one from
    // the previous edit, or null if there was none.
    DSRec = AspectDriver.getDriverStructRecord(column);
    if (DSRec != null)
    {
      FormulaEvaluator = new TFormulaEvaluator(AspectDriver.getFormulaEvaluator());
      EditingRow = row;

      // Set the action to the correct command object...
      action.putValue("ActionType", new Integer(31));

      // Cleared every edit so that a null label result gives an empty label rather than the
      // previous row's.
      this.ButtonLabel = "";
      if (DSRec.EditorLabel.length() > 0)
      {
        Object rtnobj = FormulaEvaluator.getFormulaValue(DSRec.EditorLabel,
                                                         AspectDriver.getAbsoluteDiskIndex(EditingRow), EditingRow);
        if (rtnobj != null)
        {
          this.ButtonLabel = FormulaEvaluator.convertToString(rtnobj);
          action.putValue(Action.NAME, this.ButtonLabel);
        }
      }
      action.putValue(Action.SHORT_DESCRIPTION, "");
      action.putValue(Action.LONG_DESCRIPTION, "");
      // Unlike the label and icon, the command and the parameters are passed as stored, without
      // formula evaluation.
      action.putValue("ActionDraroTia", DSRec.EditorDriverCommand);
      action.putValue("ActionParameters", DSRec.EditorParams);

      if (DSRec.EditorIcon.length() > 0)
      {
        Object rtnobj =
            FormulaEvaluator.getFormulaValue(DSRec.EditorIcon,
                                             AspectDriver.getAbsoluteDiskIndex(EditingRow), EditingRow);
        if (rtnobj != null)
          action.setIcon(FormulaEvaluator.convertToString(rtnobj));
      }

      // Create the button and specify its label position using the action properties set above...
      button = new TButton(action);
      // The TButton is built from the action; its text is then set from ButtonLabel, which is
      // empty when the formula gave nothing.
      button.setHorizontalAlignment(SwingConstants.CENTER);
      button.setText(this.ButtonLabel);
      // Codes 0 left, 1 centre, 2 right, 3 leading, 4 trailing; other values keep the TButton's
      // own default.
      switch (DSRec.EditorLabelPosition)
      {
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
        default:
          break;
      }
    }
    return button;
  }

  @Override
  public boolean isCellEditable(EventObject e)
  {
    return true;
  }

  public Object getCellEditorValue()
  {
    return null;
  }

  public class TButtonAction extends AbstractAction
  {
    public void setIcon(String ipath)
    {
      // An empty path, or an image that cannot be loaded, leaves the action without an icon. The
      // same icon is stored for the enabled and disabled keys, so both states look alike.
      if (ipath.length() > 0)
      {
        Image iconimage = imageutil.getScaledImage(this.getClass(), ipath, -1, -1);
        if (iconimage != null)
        {
          ImageIcon icon = new ImageIcon(iconimage);
          this.putValue(Action.SMALL_ICON, icon);
          this.putValue("EnabledIcon", icon);
          this.putValue("DisabledIcon", icon);
        }
      }
    }

    public void actionPerformed(ActionEvent e)
    {
      // Hands this action, with every key put on it above, to the main window to run.
      MainWin.executeActionObject(this, null);
    }
  }
}
