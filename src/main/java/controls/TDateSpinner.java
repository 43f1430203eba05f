/*
 * A date spinner whose editor formats dates with a pattern, taken either from dateutil for a
 * numeric selector or from a supplied SimpleDateFormat. Opacity, background and tooltip calls go
 * to the editor's text field, and for the first two also to its parent, rather than to the spinner
 * itself. getTextField returns null when the editor is not a DefaultEditor.
 */
package controls;

import java.awt.Color;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import utility.dateutil;

public class TDateSpinner extends JSpinner
{
    /**
     * Set only by the first constructor; the format constructor leaves it null.
     */
    public String ControlID = null;

    //----------------------------------------------------------------------------
    // Constructor for TDateSpinner
    //----------------------------------------------------------------------------
    public TDateSpinner(String AControlID, int ADateTime)
    {
        // Use dateTime model
        super(new SpinnerDateModel());
        // A SpinnerDateModel built with no arguments starts at the current time and has no lower
        // or upper bound.
        ControlID = AControlID;

        // Use dateTime formatting
        setEditor(new DateEditor(this, dateutil.getDateTimeFormat(ADateTime).toPattern()));
    }
        
    //----------------------------------------------------------------------------
    // Constructor for TDateSpinner
    //----------------------------------------------------------------------------
    public TDateSpinner(SimpleDateFormat mySimpleDateFormat)
    {
        // Use dateTime model
        super(new SpinnerDateModel());

        // Use dateTime formatting
        setEditor(new DateEditor(this, mySimpleDateFormat.toPattern()));
    }

    //----------------------------------------------------------------------------
    // link in the transparency of our parent
    //----------------------------------------------------------------------------
    @Override
    public void setOpaque(boolean arg0)
    {
        // The superclass is not called, so the spinner's own opacity is left as it was; only the
        // text field and its enclosing editor change.
        if(getTextField()!=null)
        {
            getTextField().setOpaque(arg0);
            ((JComponent)getTextField().getParent()).setOpaque(arg0);
        }
    }

    //----------------------------------------------------------------------------
    // link in the background of our parent
    //----------------------------------------------------------------------------
    @Override
    public void setBackground(Color arg0)
    {
        if(getTextField()!=null)
        {
            getTextField().setBackground(arg0);    
            ((JComponent)getTextField().getParent()).setBackground(arg0);
        }
    }

    //----------------------------------------------------------------------------
    // getTextField
    //----------------------------------------------------------------------------
    public JFormattedTextField getTextField()
    {
        // Retrieve the editor component
        JComponent editor = getEditor();
        // The DateEditor installed by both constructors is a DefaultEditor, so the else branch is
        // reached only if another editor is set later.
        if (editor instanceof DefaultEditor)
        {
            // Access the text field
            return ((DefaultEditor)editor).getTextField();
        }
        else
        {
            System.out.println("Unexpected editor type: "+
                    getEditor().getClass() + " isn't a descendant of DefaultEditor");
            return null;
        }
    }


    @Override
    public void setToolTipText(String text)
    {
        // The tooltip goes on the text field only; the spinner's own tooltip is left unchanged.
        getTextField().setToolTipText(text);
    }
}
