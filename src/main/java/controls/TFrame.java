package controls;

import javax.swing.JFrame;

/** Top-level application frame; the main window and the owner of the program's dialogs. */
public class TFrame extends JFrame
{
   public TFrame(String title)
   {
      super(title);
   }
}
