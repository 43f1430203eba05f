/*
 * A Swing action that carries an icon pair and reports itself to the main window when it fires.
 * setIcon loads the normal image and stores it as the small icon and as the enabled icon. The
 * disabled icon falls back to that same image when its own name is empty or fails to load.
 * actionPerformed does nothing unless a main window was given to the constructor.
 */
package resources;

import aspect.TMainWin;

import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import utility.imageutil;

public class TActionObject extends AbstractAction {

  private TMainWin MainWin = null;

  public TActionObject( ) {
    super( );
  }

  public TActionObject(TMainWin win) {
    super( );

    MainWin = win;
  }

  /**
   * An empty mainIcon, or one whose scaled image comes back null, leaves all three icon values
   * unset. A non-empty mainIcon requires a non-null disabledIcon, since its length is read.
   */
  public void setIcon(String mainIcon, String disabledIcon) {
    if (mainIcon.length( ) > 0) {
      Image imageIcon = imageutil.getScaledImage(this.getClass( ), mainIcon, -1, -1);
      if (imageIcon != null) {
        ImageIcon icon = new ImageIcon(imageIcon);
        putValue(Action.SMALL_ICON, icon);                                      //default icon
        putValue("EnabledIcon", icon);                                          //default enabled icon
        if (disabledIcon.length( ) > 0) {                                       //if disabled icon supplied
          imageIcon = imageutil.getScaledImage(this.getClass( ), disabledIcon, -1, -1);
          if (imageIcon != null)
            putValue("DisabledIcon", new ImageIcon(imageIcon));
          else
            putValue("DisabledIcon", icon);                                     //disabled icon using default icon
        } else
          putValue("DisabledIcon", icon);                                       //icon pair
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (MainWin != null)
      MainWin.actionObjectSelected(this);
  }
}
