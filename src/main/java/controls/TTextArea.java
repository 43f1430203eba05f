/*
 * Scroll pane that wraps a JTextArea supplied by the caller so the pair acts as one control. Text,
 * rows, caret, tooltip, size and background calls are passed to the inner area, and the border is
 * drawn as the viewport border. The area's document is a TTextFieldLimitLength capped at
 * MaxLength. The pane listens to that document and resets the row count to the line count after
 * every insert or removal, so the area's height follows its content.
 */
package controls;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TTextArea extends JScrollPane implements DocumentListener {

  public String ControlID;
  public JTextArea textArea = null;
  public int MinLength = -1;
  public int MaxLength = -1;

  //-------------------------------------------------------
  public TTextArea(JTextArea textArea, StringBuilder pvControlID, int pvMinLength, int pvMaxLength) {
    // JScrollPane's constructor can call the overridden setOpaque, setBackground, invalidate or
    // revalidate before the textArea field is assigned below, which is why those methods check for
    // null.
    super(textArea, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
    ControlID = pvControlID.toString();
    MinLength = pvMinLength;
    MaxLength = pvMaxLength;
    this.textArea = textArea;
    this.textArea.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    // Uses a label's font so the area matches the labels around it rather than using the text-area
    // default.
    this.textArea.setFont(new JLabel().getFont());
    this.textArea.setWrapStyleWord(true);
    this.textArea.setLineWrap(true);
    TTextFieldLimitLength doc = new TTextFieldLimitLength(MaxLength);
    this.textArea.setDocument(doc);
    // The listener goes on the new document; a listener on the area's old document would no longer
    // fire.
    doc.addDocumentListener(this);
    // Goes through the overridden setBorder, so the etched border becomes the viewport border.
    setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
  }

  //-------------------------------------------------------
  public Dimension getPreferredSize() {
    return super.getPreferredSize();
  }

  //-------------------------------------------------------
  public void setPreferredSize(Dimension dimension) {
    super.setPreferredSize(dimension);
    // The size is set on the area too, so the area and the pane report the same size.
    textArea.setPreferredSize(dimension);
  }

  //-------------------------------------------------------
  public Dimension getMaximumSize() {
    return super.getMaximumSize();
  }

  //-------------------------------------------------------
  public void setMaximumSize(Dimension dimension) {
    super.setMaximumSize(dimension);
    textArea.setMaximumSize(dimension);
  }

  //-------------------------------------------------------
  public Dimension getMinimumSize() {
    return super.getMinimumSize();
  }

  //-------------------------------------------------------
  public void setMinimumSize(Dimension dimension) {
    super.setMinimumSize(dimension);
    textArea.setMinimumSize(dimension);
  }

  //-------------------------------------------------------
  public void setOpaque(boolean flag) {
    super.setOpaque(flag);
    // The viewport stays transparent whatever the flag, so only the area's own opacity decides
    // what is painted behind the text.
    getViewport().setOpaque(false);
    if (textArea != null) {
      textArea.setOpaque(flag);
    }
  }

  //-------------------------------------------------------
  public void setBackground(Color color) {
    getViewport().setBackground(color);
    if (textArea != null) {
      textArea.setBackground(color);
    }
  }

  //-------------------------------------------------------
  public void setBorder(Border border) {
    // The pane's own border is never replaced; setBorder and getBorder both use the viewport
    // border.
    setViewportBorder(border);
  }

  //-------------------------------------------------------
  public Border getBorder() {
    return getViewportBorder();
  }

  //-------------------------------------------------------
  public void setCaretPosition(int position) {
    textArea.setCaretPosition(position);
  }

  //-------------------------------------------------------
  public void setRows(int rows) {
    textArea.setRows(rows);
  }

  //-------------------------------------------------------
  public void setText(String text) {
    textArea.setText(text);
    // Revalidates the pane so the layout picks up any size change from the new text.
    super.revalidate();
  }

  //-------------------------------------------------------
  public String getText() {
    return textArea.getText();
  }

  //-------------------------------------------------------
  public void setToolTipText(String text) {
    textArea.setToolTipText(text);
  }

  //-------------------------------------------------------
  public void invalidate() {
    if (textArea != null) {
      textArea.invalidate();
    }
    super.invalidate();
  }

  //-------------------------------------------------------
  public void revalidate() {
    if (textArea != null) {
      textArea.revalidate();
    }
    super.revalidate();
  }

  //---------------------------------------------------------------------------
  public void changedUpdate(DocumentEvent de) {
  }

  //---------------------------------------------------------------------------
  public void insertUpdate(DocumentEvent de) {
    // Example: pressing Enter in three lines of text makes getLineCount 4, so the area is set to 4
    // rows; soft-wrapped lines are not counted.
    textArea.setRows(textArea.getLineCount());
  }

  //---------------------------------------------------------------------------
  public void removeUpdate(DocumentEvent de) {
    textArea.setRows(textArea.getLineCount());
  }

}
