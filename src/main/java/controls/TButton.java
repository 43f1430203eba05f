package controls;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Derived from JButton, with rollover enabled
 */
public class TButton extends JButton
{
    /**
    * Button driven by an action
    * @param A the action for this button
    */
    public TButton(Action A)
    {
        super(A);

        setRolloverEnabled(true);
    }
}
