/*
 * Puts the application in the system tray with an icon, a tooltip and an AWT popup menu built from
 * the application's SystemTrayMenu definition. Activating the icon shows or hides the main window.
 * Choosing a menu item looks up the menu object and action with the item's label, then runs that
 * action. The tray and icon are held in static fields, so showBalloon can post notifications from
 * anywhere once one instance has been built.
 */
package aspect;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import pub.exec;

import resources.TActionObject;
import resources.TAppMenuObject;

import utility.dosutil;

public class TSystemTrayIcon implements ActionListener, ItemListener
{
    TMainWin MainWin;
    /**
     * Static so that showBalloon can reach the icon without an instance. Both fields stay null
     * until a constructor runs.
     */
    static SystemTray tray = null;
    static TrayIcon ti;

    public TSystemTrayIcon(final TMainWin mainWin)
    {
        MainWin = mainWin;

        try
        {
            tray = SystemTray.getSystemTray();
        }
        catch (Exception ex)
        {
            System.out.println("Error initializing system tray: " + ex.toString());
        }
        // The major version: 8 from the specification version 1.8, 17 from 17.
        int ver = Integer.parseInt(System.getProperty("java.specification.version").replaceFirst("^1\\.", ""));
        if (ver >= 5)
            System.setProperty("javax.swing.adjustPopupLocationToFit","false");

        // The popup is built with this object handed in as the listener, and menu selections are
        // handled in actionPerformed.
        PopupMenu popupMenu = mainWin.Application.AppMenu.createNoSwingPopupMenu("SystemTrayMenu", this);

        ImageIcon img = null;
        // Outside a jar the icon is loaded from the file system
        if (mainWin.Application.AspectCoreUrl.toUpperCase().indexOf(".JAR")<0)
        {
            StringBuilder fname=new StringBuilder();
            // findFile fills fname with the location of the image, which is then opened as a URL.
            dosutil.findFile(fname, mainWin.Application, "/images/pyramid32x32.gif");
            try
            {
                URL urll=new URL(fname.toString());
                img = new ImageIcon(urll);
            }
            catch (Exception ex)
            {
                mainWin.appendToLog("TSystemTrayIcon", "init", Thread.currentThread(), null, 4, "Cannot load tray icon image: " + ex.toString());
                img = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
            }
        }
        else
        {
            img = new ImageIcon(Aspect.class.getResource("/images/pyramid32x32.gif"));
        }

        if (img.getImage()==null)
        {
            mainWin.appendToLog("TSystemTrayIcon", "init", Thread.currentThread(), null, 4, "Initializing tray icon with null image");
        }
        else
        {
            mainWin.appendToLog("TSystemTrayIcon", "init", Thread.currentThread(), null, 3, "Initializing tray icon with " + img.getImage().toString());
        }
        ti = new TrayIcon(img.getImage(), "Aspect Software", popupMenu);
        ti.setImageAutoSize(true);
        // Each action event on the icon flips the window: a hidden window is shown, and a visible
        // one is hidden.
        ti.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean vv = MainWin.isVisible();
                MainWin.setVisible(!vv);
            }
        });
        // If getSystemTray failed above, tray is still null here, and the resulting exception is
        // only printed, leaving the application without an icon.
        try
        {
            tray.add(ti);
        }
        catch (Exception ex)
        {
            System.out.println("TSystemTrayIcon: " + ex.toString());
        }
    }

    /**
     * Does nothing before a constructor has created the icon. msgtype is matched without regard to
     * case, and any value other than the three names shows no balloon.
     */
    public static void showBalloon(String title, String msg, String msgtype)
    {
        if (ti == null)
            return;
        if (msgtype.equalsIgnoreCase("Information"))
            ti.displayMessage(title, msg, TrayIcon.MessageType.INFO);
        else if (msgtype.equalsIgnoreCase("Warning"))
            ti.displayMessage(title, msg, TrayIcon.MessageType.WARNING);
        else if (msgtype.equalsIgnoreCase("Error"))
            ti.displayMessage(title, msg, TrayIcon.MessageType.ERROR);
    }

    protected String getClassName(Object o)
    {
        // For example, a.b.C gives C. A name without dots gives lastIndexOf -1, so substring(0)
        // returns the whole name.
        String classString = o.getClass().getName();
        int dotIndex = classString.lastIndexOf(".");
        return classString.substring(dotIndex + 1);
    }

    public void actionPerformed(ActionEvent evt)
    {
        // The item label doubles as the menu object's name. The label _shutdown is reserved for
        // ending the program; for any other label, the menu object's Parameters name the action
        // object to run.
        MenuItem source = (MenuItem)(evt.getSource());
        String methodName = source.getLabel();
        if (methodName.equalsIgnoreCase("_shutdown"))
        {
            exec.terminate();
        }
        else
        {
            TAppMenuObject amo = MainWin.Application.AppMenu.getAppMenuObjectByName(methodName);
            if (amo != null)
            {
                TActionObject ao = MainWin.Application.AppAction.getActionObject(amo.Parameters);
                if (ao != null)
                    MainWin.executeActionObject(ao , null);
                else
                {
                    System.out.println("got AppActionobject for " + methodName);
                }
            }
            else
                System.out.println("Cannot locate AppMenuObj with name " + methodName);
        }
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Only prints a diagnostic describing the item and its new selection state; no application
        // state changes.
        JMenuItem source = (JMenuItem)(e.getSource());
        String s =
            "Item event detected."
            + "\n"
            + "    Event source: " + source.getText()
            + " (an instance of " + getClassName(source) + ")"
            + "\n"
            + "    New state: "
            + ((e.getStateChange() == ItemEvent.SELECTED) ?
              "selected":"unselected");
        System.out.println(s);
  }
}
