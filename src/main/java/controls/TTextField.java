/*
 * Opaque single-line text field whose document drops any insert that would take its length past
 * pvMaxLength.
 */
package controls;

import javax.swing.JTextField;

public class TTextField extends JTextField {

  public String ControlID = null;

  //-------------------------------------------------------
  public TTextField(String pvControlID, int pvMaxLength) {
    super();
    setOpaque(true);
    ControlID = pvControlID;
    setDocument(new TTextFieldLimitLength(pvMaxLength));
  }

}
