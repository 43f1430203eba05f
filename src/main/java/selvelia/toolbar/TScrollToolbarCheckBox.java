/*
 * Toolbar check box bound to a boolean token. Its initial state comes from the token, and update
 * follows later token changes. Clicks go to the shared toolbar listener, which writes
 * getControlValue back to the token.
 */
package selvelia.toolbar;

import aspect.Aspect;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.objectutil;

public class TScrollToolbarCheckBox extends JCheckBox implements TScrollToolbarControlInterface {
  private TApplication Application;
  private TAppToolbarObject AppToolbarObject;

  public TScrollToolbarCheckBox(TScrollToolbar oToolbar, TAppToolbarObject oAppToolbarObject, TActionObject oAction) {
    super(oAction);

    Application = Aspect.MainWin.Application;
    AppToolbarObject = oAppToolbarObject;

    if (!AppToolbarObject.DisplayText) {
      setText("");
    }
    else if (AppToolbarObject.LabelText.length() > 0) {
      setText(AppToolbarObject.LabelText);
    }

    // set font, size, style and color
    if ((!AppToolbarObject.FontName.equalsIgnoreCase("default")) || (AppToolbarObject.FontSize != 0) || (AppToolbarObject.FontStyle != Font.PLAIN)) {
      objectutil.setFont(this, AppToolbarObject.FontName, AppToolbarObject.FontSize, AppToolbarObject.FontStyle);
      setForeground(new Color(AppToolbarObject.FontColor));
    }

    if (AppToolbarObject.LeftMargin > 0) {
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, AppToolbarObject.LeftMargin, 0, 0, oToolbar.getBackground()), this.getBorder()));
    }

    if (AppToolbarObject.AssociatedToken.length() > 0) {
      // The box is only ever selected here; when the token is false or unset, it keeps its default
      // unselected state.
      if (Application.getTokenValueAsBool(AppToolbarObject.AssociatedToken)) {
        setSelected(true);
      }
    }

    // Without this listener a click would change only the box and not the token.
    this.addActionListener(oToolbar.getToolbarListener());
  }

  public boolean isTokenControl() {
    return false;
  }

  public void update(String strTokenID, String strTokenValue) {
    // Any value other than "true" in any letter case, including an empty string, clears the box.
    if (strTokenValue.equalsIgnoreCase("true")) {
      setSelected(true);
    }
    else {
      setSelected(false);
    }
  }

  public String getTokenID() {
    return AppToolbarObject.AssociatedToken;
  }

  public String getControlValue() {
    // Returns "true" or "false" so the toolbar listener can compare the result with the token's
    // text.
    if (isSelected())
      return "true";
    else
      return "false";
  }

  public TAppToolbarObject getAppToolbarObject() {
    return AppToolbarObject;
  }
}
