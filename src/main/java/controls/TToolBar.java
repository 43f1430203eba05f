/*
 * Toolbar with a painted border, zero margins and rollover buttons; dispose detaches every
 * component it holds.
 */
package controls;

import java.awt.Insets;

import javax.swing.JToolBar;

public class TToolBar extends JToolBar {

  //-------------------------------------------------------
  public TToolBar(String name, int orientation) {
    super(name, orientation);
    setBorderPainted(true);
    setMargin(new Insets(0, 0, 0, 0));
    setRollover(true);
  }

  //-------------------------------------------------------
  public void dispose() {
    removeAll();
  }
}
