/*
 * JTable that listens to its own mouse events. Each handler only prints the event name, with the
 * click count for clicks and releases, when Debug is true.
 */
package controls;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;

public class TTable extends JTable implements MouseListener {

  /**
   * When true, each mouse event writes one line to standard output.
   */
  private boolean Debug = false;

  //-------------------------------------------------------
  public TTable() {
    super();
    // Registers the table as its own listener, so the handlers below run for clicks anywhere on
    // the table.
    addMouseListener(this);
  }

  //------------------------------------------------------
  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
    }
    if (Debug){
        System.out.println("mouseClicked " + e.getClickCount());
    }
  }

  //------------------------------------------------------
  public void mouseEntered(MouseEvent e) {
    if (Debug){
        System.out.println("mouseEntered");
    }
  }

  //------------------------------------------------------
  public void mouseExited(MouseEvent e) {
    if (Debug){
        System.out.println("mouseExited");
    }
  }

  //------------------------------------------------------
  public void mousePressed(MouseEvent e) {
    if (Debug){
        System.out.println("mousePressed");
    }
  }

  //------------------------------------------------------
  public void mouseReleased(MouseEvent e) {
    if (e.getClickCount() == 2) {
    }
    if (Debug){
        System.out.println("mouseReleased " + e.getClickCount());
    }
  }
}
