/*
 * Shows a fixed text label on a scrolling window toolbar. The constructor fills the text from the
 * toolbar object or the action description and applies font, alignment, size and left margin.
 * After that the label never changes through the toolbar interface. It reports no token and an
 * empty value. Its alignment setters map the same numeric codes as the toolbar buttons.
 */
package selvelia.toolbar;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import resources.TAppActionObject;
import resources.TAppToolbarObject;

import utility.objectutil;

public class TScrollToolbarLabel extends JLabel implements TScrollToolbarControlInterface
  {
  private TAppToolbarObject AppToolbarObject;
  private TAppActionObject AppActionObject;

  public TScrollToolbarLabel(TScrollToolbar toolbar,TAppToolbarObject button,TAppActionObject actionobj)
    {
    AppToolbarObject=button;
    AppActionObject=actionobj;

    // LabelText wins when it is not empty; otherwise the action's Description is used. If there is
    // no LabelText and no action, the label has no text.
    if (AppToolbarObject.LabelText.length()>0) this.setText(AppToolbarObject.LabelText);
    else if (actionobj!=null) this.setText(actionobj.Description);

    // Unlike the buttons, the label applies the font settings and colour unconditionally, even
    // when they are all defaults.
    objectutil.setFont(this,AppToolbarObject.FontName,AppToolbarObject.FontSize,AppToolbarObject.FontStyle);
    this.setForeground(new Color(AppToolbarObject.FontColor));

    // Defaults of left and centre, which the alignment setters below can override.
    this.setHorizontalAlignment(SwingConstants.LEFT);
    this.setVerticalAlignment(SwingConstants.CENTER);

    // Size is fixed only when Width and Height are both nonzero; otherwise the label keeps its
    // natural size.
    if (AppToolbarObject.Width!=0 && AppToolbarObject.Height!=0)
      {
      Dimension size=new Dimension(AppToolbarObject.Width,AppToolbarObject.Height);
      this.setPreferredSize(size);
      this.setMaximumSize(size);
      }

    // A matte strip of LeftMargin pixels in the toolbar's background colour, outside the existing
    // border, spaces the label from the control before it.
    if (AppToolbarObject.LeftMargin>0)
      this.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createMatteBorder(0,AppToolbarObject.LeftMargin,0,0,toolbar.getBackground()),
                     this.getBorder()));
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
    // Always empty, even when AssociatedToken is set on the toolbar object.
    return "";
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

  // TScrollToolbarLabel-specific methods. Each maps a toolbar alignment code to a Swing constant.

  public void setHorizontalTextAlignment(int alignment)
    {
    // Codes 0 and 3 centre the text, 1 is left, 2 right, 4 leading and 5 trailing; unknown codes
    // change nothing.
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
    // Codes 0 and 3 give centre, 1 gives top and 2 gives bottom.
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
    // The code names the icon's side, so the text is placed opposite: code 2, for example, sets
    // the text to the LEFT, putting the icon on the right.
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
    // Code 1 moves the text to the bottom, leaving the icon above it; code 2 does the opposite.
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
