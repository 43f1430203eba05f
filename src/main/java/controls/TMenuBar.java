package controls;

import javax.swing.JMenuBar;

/** Menu bar built by TAppMenu for the main window and the internal frames. */
public class TMenuBar extends JMenuBar
{
}
