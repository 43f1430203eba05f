/*
 * Plain document that accepts an insert only when the whole string fits within limit characters.
 */
package controls;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TTextFieldLimitLength extends PlainDocument {

  private int limit;
  private boolean toUppercase = false;

  //-------------------------------------------------------
  public TTextFieldLimitLength(int limit) {
    super();
    this.limit = limit;
  }

  //-------------------------------------------------------
  public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
    if (str == null) {
      return;
    }
    // All or nothing: with limit 5 and "abc" present, pasting "def" would make 6 characters, so
    // nothing is inserted and no error is raised.
    if (getLength() + str.length() <= limit) {
      if (toUppercase) {
        str = str.toUpperCase();
      }
      super.insertString(offset, str, attr);
    }
  }
}
