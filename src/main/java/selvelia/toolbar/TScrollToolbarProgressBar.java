/*
 * Places a progress bar on a scrolling window toolbar, styled and sized from its
 * TAppToolbarObject. The bar ignores token updates and reports no token and an empty value.
 */
package selvelia.toolbar;

import aspect.TMainWin;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

public class TScrollToolbarProgressBar extends JProgressBar implements TScrollToolbarControlInterface
  {
  private TAppToolbarObject AppToolbarObject;
  private TApplication Application=TMainWin.Application;

  public TScrollToolbarProgressBar(TScrollToolbar toolbar,TAppToolbarObject button,TActionObject actionobj)
    {
    AppToolbarObject=button;

    // Opacity is required for the gray background to be painted.
    setOpaque(true);
    setBackground(Color.gray);

    // The left margin is a background-coloured matte strip outside the bar's own border.
    if (AppToolbarObject.LeftMargin>0)
      this.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createMatteBorder(0,AppToolbarObject.LeftMargin,0,0,toolbar.getBackground()),
                     this.getBorder()));

    // The bar gets a fixed size only if Width and Height are both nonzero.
    if (AppToolbarObject.Width!=0 && AppToolbarObject.Height!=0)
      {
      Dimension size=new Dimension(AppToolbarObject.Width,AppToolbarObject.Height);
      this.setPreferredSize(size);
      this.setMaximumSize(size);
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

  }
