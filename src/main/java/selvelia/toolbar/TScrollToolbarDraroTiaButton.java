/*
 * Builds a toolbar button from a TAppToolbarObject and the action it triggers. The button takes
 * its first text and icon from the action. The constructor may then evaluate an icon formula,
 * choose between icon and label text, apply any font and left margin, and finally make sure the
 * button shows something. The interface methods report it as a non-token control whose value is
 * always empty. The alignment setters translate numeric toolbar codes into Swing constants.
 */
package selvelia.toolbar;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.Color;
import java.awt.Dimension;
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
import utility.objectutil;

public class TScrollToolbarDraroTiaButton extends JButton implements TScrollToolbarControlInterface
  {
  private TAppToolbarObject AppToolbarObject;
  private TMainWin MainWin=Aspect.MainWin;
  private TApplication Application=TMainWin.Application;

  public TScrollToolbarDraroTiaButton(TScrollToolbar toolbar, TAppToolbarObject button, TActionObject actionobj)
    {
    // Passing the action to JButton lets the button take its text, icon and enabled state from the
    // action.
    super(actionobj);
    AppToolbarObject=button;
    int model_has_imageIcon=0;

    // Zero insets let the icon or text use the whole button area.
    this.setMargin(new Insets(0,0,0,0));

    // Set preferred and minimum size
    if (AppToolbarObject.Width!=0 && AppToolbarObject.Height!=0)
      {
      Dimension size=new Dimension(AppToolbarObject.Width,AppToolbarObject.Height);
      this.setPreferredSize(size);
      this.setMinimumSize(size);
      }

    // ImageName is a formula. Its value is converted to a string, and tokens in that string are
    // replaced before the result is given to the action as the icon name.
    if (AppToolbarObject.ImageName.length()>0)
      {
      TFormulaEvaluator formula_evaluator=new TFormulaEvaluator();
      Object value=formula_evaluator.getFormulaValue(AppToolbarObject.ImageName,0,0);
      String icon_name=objectutil.convertToString(value);
      icon_name=Application.parse_tokens(icon_name);
      actionobj.setIcon(icon_name,"");
      }

    // The casts below require the button's icon to be an ImageIcon.
    Icon icon=this.getIcon();
    if (icon!=null)
      {
      ((ImageIcon) icon).setImageObserver(this);
      ((ImageIcon) icon).getImage().flush();
      // Making the button the image observer lets an animated image repaint it; the flag records
      // that the button has an image.
      model_has_imageIcon=1;
      }

    // With DisplayText off, the text is cleared only when there is an icon, so a button without
    // one keeps the action's text. With DisplayText on and an empty LabelText, the action's text
    // also stays.
    if (!AppToolbarObject.DisplayText)
      {
      // No text display
      if (icon!=null) this.setText("");
      }
    else if (AppToolbarObject.LabelText.length()>0) this.setText(AppToolbarObject.LabelText);

    // Font and foreground colour change only when at least one font setting is not the default.
    if (!AppToolbarObject.FontName.equalsIgnoreCase("default") || AppToolbarObject.FontSize!=0 || AppToolbarObject.FontStyle!=0)
      {
      objectutil.setFont(this,AppToolbarObject.FontName,AppToolbarObject.FontSize,AppToolbarObject.FontStyle);
      this.setForeground(new Color(AppToolbarObject.FontColor));
      }

    // The left margin is a matte strip in the toolbar's background colour, placed outside the
    // button's own border.
    if (AppToolbarObject.LeftMargin>0)
      this.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createMatteBorder(0,AppToolbarObject.LeftMargin,0,0,toolbar.getBackground()),
                     this.getBorder()));

    // Runs last so that it sees the final text. A button with no image and blank text is logged
    // and given placeholder text so that it is never empty.
    if (model_has_imageIcon==0 && this.getText().trim().length()==0)
      {
      MainWin.appendToLog("TScrollToolbarDraroTiaButton","init",Thread.currentThread(),null,4,
                          "Toolbar button with ID "+AppToolbarObject.UnparsedID+" has neither a text label or icon.");
      this.setText("Unlabelled button");
      }
    }

  // Interface methods

  public boolean isTokenControl()
    {
    return false;
    }

  public void update(String tokenname,String tokenvalue)
    {
    // Not a token control, nothing happens
    return;
    }

  public String getTokenID()
    {
    // Returns the configured token even though isTokenControl reports false.
    return AppToolbarObject.AssociatedToken;
    }

  public String getControlValue()
    {
    // Not a token control. Return an empty string.
    return "";
    }

  public TAppToolbarObject getAppToolbarObject()
    {
    return AppToolbarObject;
    }

  // Button-specific methods. Each maps a toolbar alignment code to a Swing constant.

  public void setHorizontalTextAlignment(int alignment)
    {
    // Codes 0 and 3 centre the text, 1 is left, 2 right, 4 leading and 5 trailing; any other code
    // leaves the alignment unchanged.
    switch (alignment)
      {
      case 0:
      case 3:
        this.setHorizontalAlignment(SwingConstants.CENTER);
        break;
      case 1:
        this.setHorizontalAlignment(SwingConstants.LEFT);
        break;
      case 2:
        this.setHorizontalAlignment(SwingConstants.RIGHT);
        break;
      case 4:
        this.setHorizontalAlignment(SwingConstants.LEADING);
        break;
      case 5:
        this.setHorizontalAlignment(SwingConstants.TRAILING);
        break;
      }
    }

  public void setVerticalTextAlignment(int alignment)
    {
    // Codes 0 and 3 centre, 1 is top and 2 bottom; others are ignored.
    switch (alignment)
      {
      case 0:
      case 3:
        this.setVerticalAlignment(SwingConstants.CENTER);
        break;
      case 1:
        this.setVerticalAlignment(SwingConstants.TOP);
        break;
      case 2:
        this.setVerticalAlignment(SwingConstants.BOTTOM);
        break;
      }
    }

  public void setHorizontalIconAlignment(int alignment)
    {
    // The code gives the icon's side, so the text goes to the opposite side. Code 1 puts the text
    // on the RIGHT, which leaves the icon on the left, and codes 4 and 5 swap leading and trailing
    // the same way.
    switch (alignment)
      {
      case 0:
      case 3:
        this.setHorizontalTextPosition(SwingConstants.CENTER);
        break;
      case 1:
        this.setHorizontalTextPosition(SwingConstants.RIGHT);
        break;
      case 2:
        this.setHorizontalTextPosition(SwingConstants.LEFT);
        break;
      case 4:
        this.setHorizontalTextPosition(SwingConstants.TRAILING);
        break;
      case 5:
        this.setHorizontalTextPosition(SwingConstants.LEADING);
        break;
      }
    }

  public void setVerticalIconAlignment(int alignment)
    {
    // Code 1 puts the text at the BOTTOM so the icon sits on top, and code 2 does the reverse.
    switch (alignment)
      {
      case 0:
      case 3:
        this.setVerticalTextPosition(SwingConstants.CENTER);
        break;
      case 1:
        this.setVerticalTextPosition(SwingConstants.BOTTOM);
        break;
      case 2:
        this.setVerticalTextPosition(SwingConstants.TOP);
        break;
      }
    }
  }
