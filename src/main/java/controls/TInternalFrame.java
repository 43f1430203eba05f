package controls;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * Desktop window that listens to its own internal-frame events. Subclasses override the event
 * methods they need; the others do nothing.
 */
public class TInternalFrame extends JInternalFrame implements InternalFrameListener
{
   public TInternalFrame(String title)
   {
      super(title, true, true, true, true);
      addInternalFrameListener(this);
   }

   /** Maximizes or restores the frame; a vetoed change is ignored. */
   public void setMaximum(boolean maximum)
   {
      try
      {
         super.setMaximum(maximum);
      }
      catch (PropertyVetoException e)
      {
      }
   }

   public void internalFrameActivated(InternalFrameEvent e) {}

   public void internalFrameClosed(InternalFrameEvent e) {}

   public void internalFrameClosing(InternalFrameEvent e) {}

   public void internalFrameDeactivated(InternalFrameEvent e) {}

   public void internalFrameDeiconified(InternalFrameEvent e) {}

   public void internalFrameIconified(InternalFrameEvent e) {}

   public void internalFrameOpened(InternalFrameEvent e) {}
}
