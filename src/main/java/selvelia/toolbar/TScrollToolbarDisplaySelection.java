/*
 * Provides a toolbar combo box listing display entries filtered by the current file ID token. The
 * constructor sizes, styles and binds the box to its action. Token changes arrive through
 * update(String,String), which decides whether to rebuild the list through update(). Each rebuild
 * detaches the action while the items are replaced and reattaches it afterwards, so that refilling
 * the list is not passed to the action as a user choice.
 */
package selvelia.toolbar;

import aspect.TMainWin;

import collections.TComboBoxColl;

import controls.TComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.BorderFactory;

import resources.TActionObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import selvelia.TSelveLia;

import utility.objectutil;

/* TScrollToolbarDisplaySelection contains code for the display selection combo box
 *     on a scrolling window toolbar.
 */

public class TScrollToolbarDisplaySelection extends TComboBox implements TScrollToolbarControlInterface
  {
  private TAppToolbarObject AppToolbarObject;
  private TApplication Application=TMainWin.Application;
  private Component Parent;

  public TScrollToolbarDisplaySelection(TScrollToolbar toolbar,TAppToolbarObject button,TActionObject actionobj,Component parent,TComboBoxColl colls,int RequiredDataType)
    {
    super(colls,RequiredDataType);
    AppToolbarObject=button;
    // Kept so that token updates can tell a main-window toolbar from one on a TSelveLia window.
    Parent = parent;

    Dimension size;
    // Both Width and Height must be nonzero to be used; if either is 0 the box falls back to 200
    // by 20.
    if (AppToolbarObject.Width!=0 && AppToolbarObject.Height!=0) size=new Dimension(AppToolbarObject.Width,AppToolbarObject.Height);
    else size=new Dimension(200,20);

    // The font, and the foreground colour with it, are set only when some font setting differs
    // from "default" or 0.
    if (!AppToolbarObject.FontName.equalsIgnoreCase("default") || AppToolbarObject.FontSize!=0 || AppToolbarObject.FontStyle!=0)
      {
      objectutil.setFont(this,AppToolbarObject.FontName,AppToolbarObject.FontSize,AppToolbarObject.FontStyle);
      this.setForeground(new Color(AppToolbarObject.FontColor));
      }

    this.setPreferredSize(size);
    this.setMaximumSize(size);
    this.setAction(actionobj);

    // A matte strip LeftMargin pixels wide, painted in the toolbar's background, sits outside the
    // existing border and so reads as empty space.
    if (AppToolbarObject.LeftMargin>0)
      this.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createMatteBorder(0,AppToolbarObject.LeftMargin,0,0,toolbar.getBackground()),
                     this.getBorder()));
    }

  // Interface methods

  public boolean isTokenControl()
    {
    return true;

    }

  public void update()
    {
    String ID = Application.getTokenValue("$SelveLiaFileID");
    // With no file ID there is nothing to filter by, so the list and the action stay as they are.
    if (ID.length()==0) return;

    Action action = this.getAction();
    this.setAction(null);

    String displaycollname = Application.getTokenValue("Collection_Display_Names");
    String comboboxinitkey = Application.getTokenValue("$SelveLiaDisplayName");
    StringBuilder coll_filter = new StringBuilder();
    // An ID of 17, for example, gives the filter parse(Aspect_Displays_Resource_DriverID)=17.
    coll_filter.append("parse(Aspect_Displays_Resource_DriverID)="+ID);
    TComboBoxColl collection=Application.AppCollections.getCollection(displaycollname, coll_filter, null, false, "", "");
    this.setComboBoxColl(collection,comboboxinitkey);
    this.setAction(action);
    }

  // Interface method. Refreshes the display selection when a relevant token changes.
  public void update(String tokenname,String tokenvalue)
    {
    Action action = this.getAction();
    this.setAction(null);

    // An empty token value changes nothing. Token names are matched ignoring case.
    if (tokenvalue.length()>0)
      {
      if (tokenname.equalsIgnoreCase("$SelveLiaDisplayName") ||
          tokenname.equalsIgnoreCase("$SelveLiaFileID"))
        {
        // Parents of any other type never refresh on these two tokens.
        if (Parent instanceof TMainWin)
          {
          update();
          }
        else if (Parent instanceof TSelveLia)
          {
          if (((TSelveLia)Parent).isSelected()) update();
          }
        }
      else if (tokenname.equalsIgnoreCase("$SelveLiaUpdateDisplayCollections"))
        {
        this.update();
        }
      }

    this.setAction(action);
    }

  public String getTokenID()
    {
    return AppToolbarObject.AssociatedToken;
    }

  public String getControlValue()
    {
    // The cast requires the combo box keys to be Strings.
    return (String) this.getSelectedKey();
    }

  public TAppToolbarObject getAppToolbarObject()
    {
    return AppToolbarObject;
    }



  }
