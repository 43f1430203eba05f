/*
 * A check box that carries a caption and, when built from two builders, an identifier string. It
 * reports its checked state by asking Swing for its selected objects.
 */
package controls;

import javax.swing.JCheckBox;

public class TCheckBox extends JCheckBox
{
    /**
     * Set only by the two-builder constructor; the other constructors leave it null.
     */
    public String ControlID;

    //----------------------------------------------------------------------------
    // Constructor for TCheckBox
    //----------------------------------------------------------------------------
    public TCheckBox()
    {
        super();
    }

    //----------------------------------------------------------------------------
    // Constructor for TCheckBox
    //----------------------------------------------------------------------------
    public TCheckBox(String Caption)
    {
        super(Caption);
    }

    //----------------------------------------------------------------------------
    // Constructor for TCheckBox
    //----------------------------------------------------------------------------
    public TCheckBox(StringBuilder AControlID, StringBuilder ACaption)
    {
        super(ACaption.toString());
        // The caption and the identifier are kept as strings, so later edits to either builder do
        // not reach the box.
        ControlID = AControlID.toString();
    }
    //----------------------------------------------------------------------------
    // CheckboxChecked
    //----------------------------------------------------------------------------
    public boolean isChecked()
    {
        // AbstractButton returns null when unchecked, and otherwise a one-element array holding
        // the label text. True is reported only when that element is non-null.
        Object[] oSelected = getSelectedObjects();
        if (oSelected == null || oSelected[0] == null)
            return false;
        else
            return true;
    }
}
