/*
 * Provides an editable toolbar text field bound to one application token. It starts with the
 * token's current value, shows each new value passed to update, and returns its text as the
 * control value. The toolbar's shared listener is attached for both action and focus events.
 */
package selvelia.toolbar;

import aspect.TMainWin;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import utility.objectutil;

/* TScrollToolbarTextBox contains code for the text field which displays a scrolling window token value.
 */

public class TScrollToolbarTextBox extends JTextField implements TScrollToolbarControlInterface
  {
  private TApplication Application=TMainWin.Application;
  private TAppToolbarObject AppToolbarObject;
  
  public TScrollToolbarTextBox(TScrollToolbar toolbar,TAppToolbarObject button,TActionObject actionobj)
    {
    AppToolbarObject=button;

    // The initial text comes from the AssociatedToken's current value.
    setText(Application.getTokenValue(AppToolbarObject.AssociatedToken));
    
    Dimension size;
    // If either Width or Height is 0, the field uses 200 by 20.
    if (AppToolbarObject.Width!=0 && AppToolbarObject.Height!=0) size=new Dimension(AppToolbarObject.Width,AppToolbarObject.Height);
    else size=new Dimension(200,20);
       
    // Preferred, minimum and maximum are all set to the same size, so the field keeps that size.
    this.setPreferredSize(size);
    this.setMinimumSize(size);
    this.setMaximumSize(size);
       
    if (!AppToolbarObject.FontName.equalsIgnoreCase("default") || AppToolbarObject.FontSize!=0 || AppToolbarObject.FontStyle!=0)
      {
      objectutil.setFont(this,AppToolbarObject.FontName,AppToolbarObject.FontSize,AppToolbarObject.FontStyle);
      this.setForeground(new Color(AppToolbarObject.FontColor));
      }

    // The margin is a matte strip in the toolbar's background, outside the field's own border.
    if (AppToolbarObject.LeftMargin>0)
      this.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createMatteBorder(0,AppToolbarObject.LeftMargin,0,0,toolbar.getBackground()),
                     this.getBorder()));
       
    this.setAction(actionobj);
    // A JTextField fires action events on Enter. Together with focus events, this lets the
    // toolbar's listener see the edited text.
    this.addActionListener(toolbar.getToolbarListener());
    this.addFocusListener(toolbar.getToolbarListener());
    }

  // Interface methods
  
  public boolean isTokenControl()
    {
    return false;
    }

  public void update(String tokenname,String tokenvalue)
    {
    // Shows the new token value.
    setText(tokenvalue);
    }
  
  public String getTokenID()
    {
    return AppToolbarObject.AssociatedToken;
    }

  public String getControlValue()
    {
    // The current text, which may differ from the token until the listener handles it.
    return this.getText();
    }
    
  public TAppToolbarObject getAppToolbarObject()
    {
    return AppToolbarObject;
    }
  }
