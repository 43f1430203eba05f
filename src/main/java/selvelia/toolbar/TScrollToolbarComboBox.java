/*
 * Toolbar combo box bound to a token that holds the key of the chosen entry. At construction, the
 * token either selects the matching entry or, when blank, is filled with the first key.
 * Afterwards, selections go to the shared toolbar listener, which writes the selected key back to
 * the token. update ignores token changes, so later writes from elsewhere do not move the
 * selection.
 */
package selvelia.toolbar;

import aspect.Aspect;

import collections.TComboBoxColl;

import controls.TComboBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.objectutil;

public class TScrollToolbarComboBox extends TComboBox implements TScrollToolbarControlInterface {
  private TApplication Application;
  private TAppToolbarObject AppToolbarObject;

  public TScrollToolbarComboBox(TScrollToolbar oToolbar, TAppToolbarObject oAppToolbarObject, TActionObject oAction, TComboBoxColl oComboBoxColl, int iDefaultPosition) {
    super(oComboBoxColl, iDefaultPosition);

    Application = Aspect.MainWin.Application;
    AppToolbarObject = oAppToolbarObject;

    if (AppToolbarObject.AssociatedToken.length() > 0) {
      String strValue = Application.getTokenValue(AppToolbarObject.AssociatedToken);
      // A blank or whitespace-only token is set to the first key; when the collection yields no
      // first key, the token stays blank.
      if (strValue.trim().length() == 0) {
        strValue = ComboBoxColl.getKeyOfIndex(0);
        if (strValue != null)
          Application.setTokenValue(AppToolbarObject.AssociatedToken, strValue);
      }
      else {
        setSelectedIndex(ComboBoxColl.getArrayIndexOfKey(strValue));
      }
    }

    Dimension oDimension;
    if ((AppToolbarObject.Width != 0) && (AppToolbarObject.Height != 0)) {
      oDimension = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
    } else {
      // Unless both dimensions are set, the box is 200 by 20 pixels. Only the preferred and
      // maximum sizes are set, so a layout may still shrink it.
      oDimension = new Dimension(200, 20);
    }
    setPreferredSize(oDimension);
    setMaximumSize(oDimension);

    // set font, size, style and color
    if ((!AppToolbarObject.FontName.equalsIgnoreCase("default")) || (AppToolbarObject.FontSize != 0) || (AppToolbarObject.FontStyle != Font.PLAIN)) {
      objectutil.setFont(this, AppToolbarObject.FontName, AppToolbarObject.FontSize, AppToolbarObject.FontStyle);
      setForeground(new Color(AppToolbarObject.FontColor));
    }

    if (AppToolbarObject.LeftMargin > 0) {
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, AppToolbarObject.LeftMargin, 0, 0, oToolbar.getBackground()), this.getBorder()));
    }

    // The action and listeners are attached after the initial selection, so that selection does
    // not reach the toolbar listener.
    this.setAction(oAction);
    this.addActionListener(oToolbar.getToolbarListener());
    this.addItemListener(oToolbar.getToolbarListener());
  }

  public boolean isTokenControl() {
    return false;
  }

  public void update(String strTokenID, String strTokenValue) {
  }

  public String getTokenID() {
    return AppToolbarObject.AssociatedToken;
  }

  public String getControlValue() {
    // Returns the selected entry's key, not its display text, cast to String.
    return (String)this.getSelectedKey();
  }

  public TAppToolbarObject getAppToolbarObject() {
    return AppToolbarObject;
  }
}
