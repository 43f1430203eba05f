/*
 * Slider that writes its current value, as a decimal string, to the application token named by
 * ControlID each time the value changes; an empty ControlID turns this off.
 */
package controls;

import aspect.TMainWin;

import java.awt.Graphics;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TSlider extends JSlider implements ChangeListener {

  public String ControlID;

  //-------------------------------------------------------
  public TSlider(String pvControlID, int min, int max) {
    super(min, max);
    ControlID = pvControlID;
    addChangeListener(this);
    setMajorTickSpacing((max - min) / 10);
    setMajorTickSpacing((max - min) / 100);
    // Transparent, so the container's background shows behind the track.
    setOpaque(false);
  }

  //-------------------------------------------------------
  public void stateChanged(ChangeEvent e) {
    if (ControlID.length() > 0) {
      // Runs on every change of the model, including each step while the knob is dragged.
      TMainWin.Application.setTokenValue(ControlID,
              Integer.toString(getValue()));
    }
  }

  //-------------------------------------------------------
  public void paint(Graphics g) {
    super.paint(g);
  }

  //-------------------------------------------------------
  public void update(Graphics g) {
    paint(g);
  }

}
