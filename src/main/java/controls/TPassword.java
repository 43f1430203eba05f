/*
 * Password field that checks its length in two ways. Its document rejects any insert that would
 * take it past MaxLength. An input verifier runs when focus tries to leave, and it shows an error
 * dialog and keeps focus while the text is shorter than MinLength or longer than MaxLength.
 */
package controls;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import utility.charutil;

public class TPassword extends JPasswordField {

  //attributes
  public String ControlID;
  int MinLength = 0;
  int MaxLength = 0;

  //-------------------------------------------------------
  public TPassword(StringBuilder pvControlID, int pvMinLength, int pvMaxLength) {
    super();
    ControlID = pvControlID.toString();
    MinLength = pvMinLength;
    MaxLength = pvMaxLength;
    setInputVerifier(new FormattedTextFieldVerifier());
    setDocument(new TTextFieldLimitLength(MaxLength));
  }

  //-------------------------------------------------------
  public class FormattedTextFieldVerifier extends InputVerifier {
    /**
     * Set while the modal error dialog is open; a verify call made during that time returns true,
     * so a second dialog is not stacked on the first.
     */
    private boolean DisplayingMessage = false;

    public boolean verify(JComponent input) {
      if (DisplayingMessage)
        return true;
      JPasswordField pf = (JPasswordField) input;
      // getPassword returns a char array; it is copied into a String here only to measure its
      // length.
      String sText = new String(pf.getPassword());
      StringBuilder sMessage = new StringBuilder();
      //check minimum length
      if (sText.length() < MinLength) {
        DisplayingMessage = true;
        charutil.strcpy(sMessage, "Must be at least ");
        charutil.strcat(sMessage, Integer.toString(MinLength));
        charutil.strcat(sMessage, " characters long.");
        JOptionPane.showMessageDialog(null, sMessage, "Problem...",
                JOptionPane.ERROR_MESSAGE);
        DisplayingMessage = false;
        // Returning false tells Swing to keep focus in this field. Example: MinLength 6 and text
        // "abc" shows "Must be at least 6 characters long."
        return false;
      }
      //check maximum length
      if (sText.length() > MaxLength) {
        DisplayingMessage = true;
        charutil.strcpy(sMessage, "May be a maximum of ");
        charutil.strcat(sMessage, Integer.toString(MaxLength));
        charutil.strcat(sMessage, " characters long.");
        JOptionPane.showMessageDialog(null, sMessage, "Problem...",
                JOptionPane.ERROR_MESSAGE);
        DisplayingMessage = false;
        return false;
      }
      return true;
    }
  }
}
