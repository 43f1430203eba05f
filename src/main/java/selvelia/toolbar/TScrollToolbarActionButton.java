/*
 * Toolbar button that runs a supplied action and styles itself from a toolbar object: fixed size,
 * a replacement icon, label text, font, left margin and alignment. It tracks no token state:
 * update does nothing and getControlValue returns an empty string, although getTokenID still
 * reports the configured associated token.
 */
package selvelia.toolbar;

import aspect.Aspect;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class TScrollToolbarActionButton extends JButton implements TScrollToolbarControlInterface {
  private TApplication Application;
  private TAppToolbarObject AppToolbarObject;

  public TScrollToolbarActionButton(TScrollToolbar oToolbar, TAppToolbarObject oAppToolbarObject, TActionObject oAction) {
    super(oAction);

    Application = Aspect.MainWin.Application;
    AppToolbarObject = oAppToolbarObject;

    setMargin(new Insets(0, 0, 0 ,0));

    // The size is fixed only when both width and height are non-zero; otherwise the look and feel
    // sizes the button.
    if ((AppToolbarObject.Width != 0) && (AppToolbarObject.Height != 0)) {
      Dimension dim = new Dimension(AppToolbarObject.Width, AppToolbarObject.Height);
      setPreferredSize(dim);
      setMinimumSize(dim);
      setMaximumSize(dim);
    }

    Icon oIcon = null;
    // The image name is first evaluated as a formula, then token references in the result are
    // replaced, and the icon is set on the action the button displays.
    if (AppToolbarObject.ImageName.length() > 0) { // an alternative image name specified
      TFormulaEvaluator oFormulaEvaluator = new TFormulaEvaluator();
      String strImageName = objectutil.convertToString(oFormulaEvaluator.getFormulaValue(AppToolbarObject.ImageName, 0, 0));
      oAction.setIcon(Application.parse_tokens(strImageName), "");
    }

    // The cast assumes the icon is an ImageIcon. Making this button the image observer lets an
    // animated image repaint on it, and flush drops cached image data.
    oIcon = getIcon();
    if (oIcon != null) {
      ((ImageIcon)oIcon).setImageObserver(this);
      ((ImageIcon)oIcon).getImage().flush();
    }

    // With text hidden, the label is cleared only when an icon exists, so a button without an icon
    // keeps the action's text.
    if (!AppToolbarObject.DisplayText) {
      if (oIcon != null) {
        setText("");
      }
    }
    else if (AppToolbarObject.LabelText.length() > 0)
      setText(charutil.wrapAsHtml(AppToolbarObject.LabelText));

    // set font, size, style and color
    if ((!AppToolbarObject.FontName.equalsIgnoreCase("default")) || (AppToolbarObject.FontSize != 0) || (AppToolbarObject.FontStyle != Font.PLAIN)) {
      // Font and color are applied only when some setting differs from the defaults, which are
      // name "default", size 0 and plain style.
      objectutil.setFont(this, AppToolbarObject.FontName, AppToolbarObject.FontSize, AppToolbarObject.FontStyle);
      setForeground(new Color(AppToolbarObject.FontColor));
    }

    if (AppToolbarObject.LeftMargin > 0) {
      // A matte border in the toolbar's background color wraps the existing border, leaving a
      // blank gap of LeftMargin pixels on the left.
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, AppToolbarObject.LeftMargin, 0, 0, oToolbar.getBackground()), this.getBorder()));
    }
  }

  public boolean isTokenControl() {
    // Returning false means adding this button never marks the toolbar as holding token controls.
    return false;
  }

  public void update(String strTokenID, String strTokenValue) {
  }

  public String getTokenID() {
    return AppToolbarObject.AssociatedToken;
  }

  public String getControlValue() {
    return "";
  }

  public TAppToolbarObject getAppToolbarObject() {
    return AppToolbarObject;
  }

  // maps the toolbar alignment codes onto Swing constants; unknown codes are ignored
  public void setHorizontalTextAlignment(int iAlignment) {
    switch (iAlignment) {
      case 0 :
      case 3 :
        setHorizontalAlignment(SwingConstants.CENTER);
        break;
      case 1 :
        setHorizontalAlignment(SwingConstants.LEFT);
        break;
      case 2 :
        setHorizontalAlignment(SwingConstants.RIGHT);
        break;
      case 4 :
        setHorizontalAlignment(SwingConstants.LEADING);
        break;
      case 5 :
        setHorizontalAlignment(SwingConstants.TRAILING);
        break;
    }
  }
  public void setVerticalTextAlignment(int iAlignment) {
    switch (iAlignment) {
      case 0 :
      case 3 :
        setVerticalAlignment(SwingConstants.CENTER);
        break;
      case 1 :
        setVerticalAlignment(SwingConstants.TOP);
        break;
      case 2 :
        setVerticalAlignment(SwingConstants.BOTTOM);
        break;
    }
  }
  public void setHorizontalIconAlignment(int iAlignment) {
    // Each code sets the text on the side opposite the icon: code 1 puts the text on the right, so
    // the icon sits on the left. Codes 0 and 3 center the text, and unknown codes are ignored.
    switch (iAlignment) {
      case 0 :
      case 3 :
        setHorizontalTextPosition(SwingConstants.CENTER);
        break;
      case 1 :
        setHorizontalTextPosition(SwingConstants.RIGHT);
        break;
      case 2 :
        setHorizontalTextPosition(SwingConstants.LEFT);
        break;
      case 4 :
        setHorizontalTextPosition(SwingConstants.TRAILING);
        break;
      case 5 :
        setHorizontalTextPosition(SwingConstants.LEADING);
        break;
    }
  }

  public void setVerticalIconAlignment(int iAlignment) {
    // As with the horizontal codes, code 1 places the text below so the icon is on top, and code 2
    // does the reverse.
    switch (iAlignment) {
      case 0 :
      case 3 :
        setVerticalTextPosition(SwingConstants.CENTER);
        break;
      case 1 :
        setVerticalTextPosition(SwingConstants.BOTTOM);
        break;
      case 2 :
        setVerticalTextPosition(SwingConstants.TOP);
        break;
    }
  }
}
