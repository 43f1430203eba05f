package controls;

import java.awt.Component;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;

import selvelia.dialogpanel.TScrollDialogPanel;
import selvelia.table.TScrollTablePanel;
import selvelia.toolbar.TScrollToolbar;

/**
 * The main window's desktop. The internal frames (table, report and preview windows) float on it;
 * behind them a TDesktopNavigator fills the desktop, docks the desktop toolbars and shows the
 * background dialog panel of the DefaultNavigator driver.
 */
public class TDesktopPane extends JDesktopPane
{
   public TFrame Parent;
   public TScrollDialogPanel DesktopPanel = null;
   private TDesktopNavigator Navigator;

   public TDesktopPane(TFrame parent)
   {
      super();
      Parent = parent;
      Navigator = new TDesktopNavigator(parent);
      add(Navigator, FRAME_CONTENT_LAYER);
   }

   /** @return the panel behind the frames that holds the desktop toolbars and the background panel */
   public JPanel getContentPanel()
   {
      return Navigator;
   }

   /** Replaces the background panel with the dialog panel of the given driver. */
   public void addBackgroundPanel(String driverID)
   {
      Navigator.addBackgroundPanel(driverID);
      DesktopPanel = Navigator.DesktopPanel;
      resizeComponents();
   }

   /** Disposes the background panel and its driver. */
   public void removeBackgroundPanel()
   {
      Navigator.removeBackgroundPanel();
      DesktopPanel = null;
      resizeComponents();
   }

   /** @return the desktop toolbar with the given ID, or null */
   public TScrollToolbar getToolbar(String toolbarID)
   {
      Component[] components = Navigator.getComponents();
      for (int i = 0; i < components.length; i++)
      {
         if (components[i] instanceof TScrollToolbar && ((TScrollToolbar)components[i]).ID.equalsIgnoreCase(toolbarID))
            return (TScrollToolbar)components[i];
      }
      return null;
   }

   public TScrollTablePanel getTablePanelWithDriverID(String driverID)
   {
      return Navigator.getTablePanelWithDriverID(driverID);
   }

   /** Fits the background content to the desktop and lays it out again. */
   public void resizeComponents()
   {
      Navigator.setBounds(0, 0, getWidth(), getHeight());
      Navigator.resizeComponents();
      Navigator.revalidate();
      Navigator.repaint();
   }

   public void doLayout()
   {
      super.doLayout();
      Navigator.setBounds(0, 0, getWidth(), getHeight());
   }

   /** Reloads the background panel from its driver. */
   public void refreshDesktop()
   {
      String driverID = Navigator.getDriverID();
      if (driverID != null)
         addBackgroundPanel(driverID);
   }

   /** Shows the background panel's record again, so its lists follow changed data. */
   public void updateComboBoxCollections()
   {
      if (DesktopPanel != null)
         DesktopPanel.transferValues(DesktopPanel.getRecordNumber(), 0);
   }

   public void dispose()
   {
      removeBackgroundPanel();
   }
}
