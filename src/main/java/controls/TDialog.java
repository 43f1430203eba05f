package controls;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/** Dialog that calls escPressed() and enterPressed() when Esc or Enter is pressed in it. */
public class TDialog extends JDialog
{
   public TDialog(Frame owner, String title, boolean modal)
   {
      super(owner, title, modal);

      getRootPane().registerKeyboardAction(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            escPressed();
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

      getRootPane().registerKeyboardAction(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            enterPressed();
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
   }

   /** Called when Esc is pressed; subclasses override it. */
   public void escPressed() {}

   /** Called when Enter is pressed; subclasses override it. */
   public void enterPressed() {}
}
