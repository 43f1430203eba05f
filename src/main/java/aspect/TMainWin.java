package aspect;

import controls.TConsole;
import controls.TDesktopNavigator;
import controls.TDesktopPane;
import controls.TFrame;
import controls.TInternalFrame;
import controls.TMenuBar;
import controls.TToolBar;
import controls.ui.WrappedToolTipUI;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TPackage;

import extensions.TClassLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import networking.TNetworkSettings;
import networking.dnsserver.TDnsServerSocket;
import networking.driverserver.TDriverServer;
import networking.nameserver.TNameServer;

import pub.exec;

import telmevik.TTelmeVik;

import resources.TActionObject;
import resources.TAppAction;
import resources.TAppActionObject;
import resources.TAppDriversObject;
import resources.TAppMainObject;
import resources.TAppReportsObject;
import resources.TAppTablesObject;
import resources.TAppTokenObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import scripts.TExecScript;

import selvelia.TScrollDialog;
import selvelia.TSelveLia;
import selvelia.filtertree.TScrollFilterTree;
import selvelia.filtertree.TScrollFilterTreeNode;
import selvelia.filtertree.TScrollFilterTreeNodeEvent;
import selvelia.filtertree.TScrollFilterTreeNodeListenerInterface;
import selvelia.table.TScrollTable;
import selvelia.table.TScrollTablePanel;
import selvelia.toolbar.TScrollToolbar;
import selvelia.toolbar.TScrollToolbarDraroTiaButton;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.imageutil;
import utility.netutil;
import utility.objectutil;
import utility.taskscheduler.TTaskScheduler;

public class TMainWin
   extends TFrame
   implements ActionListener, TScrollFilterTreeNodeListenerInterface
{
   static public final String VERSION = "7.1129";
   static public boolean      AllConnectionsLocal  = false;

   public TMultipleInstanceCheck MultipleInstanceCheck = null;
   ArrayList arSelveLiaDriversToShow = new ArrayList();     // Drivers of scroll windows waiting to be shown on the event dispatching thread.

   static public int       NextWindowID  = 0;                 // Counter used for assigning window ID values.
   static public final int MAINWIN_NONE   = 0;
   static public final int MAINWIN_MDI    = 1;
   static public final int MAINWIN_DIALOG = 2;
   static public final int MAINWIN_FRAME  = 3;
   static public final int MAINWIN_APPLET = 4;

   static public TApplication      Application       = null;                 // Parent application driver.
   static public TDesktopPane      Desktop           = null;
   static public TDesktopNavigator DesktopNavigator  = null;   // View Tree panel
   static public TDesktopNavigator DesktopMessageLog = null;   // Message log panel of the desktop window
   static public TMenuBar          MainMenu;                   // Application Menu Bar.
   static private TSystemTrayIcon  SystemTrayIcon    = null;

   static public TNetworkSettings NetworkSettings  = null;
   static public String           OriginalUserDir  = null;
   static public TDriverServer  DriverServer       = null;
   static public TNameServer    NameServer         = null;
   static public TTaskScheduler TaskScheduler      = null;
   static private TConsole        Console          = null;
   static private Image LargeLogo = null;
   static private Image SmallLogo = null;
   // Settings from local prefs
   static public boolean RunInSystemTray           = false;    // Run in system tray
   static public boolean AllowMultipleInstances     = false;    // Allow multiple instances
   static public boolean StartAutomatically         = false;    // Start automatically
   static public boolean StartMinimized             = false;    // Start minimized
   static public boolean EnableTaskScheduler        = false;    // Enable task scheduler
   public static boolean StartNameServer            = false;    // Enable name server.
   public static boolean StartDriverServer          = false;    // Enable driver server.
   public static int DriverServerPort               = 0;        // Port of the driver server.
   public static boolean IsClosing                  = false;
   public static boolean CloseConsoleAfterLoading   = true;     // Set from TLocalPrefs
   public static boolean VerboseMode                = false;    // Display verbose messages.
   public static boolean IsReloading                = false;    // Reloading application from configuration
   public static int MainWinType             = MAINWIN_MDI;   // Type of main display window.
   public  static boolean       IsRestart          = false;

   private static TActivityLogWriter LogDriver = null;
   private static int                LogDriverDayOfYear = -1;
   public static String AspectServerIP             = "";
   public static String AspectServerPort           = "";
   public static String AspectSSLServerPort        = "";
   public  static Date   ProgramStartTime     = new Date();
   public static Boolean RunningOnServer          = null;
   public static Boolean DevelopmentMode          = null;
   private static Boolean IsAspectServer          = null;          // Lazy instantiated predicate

   private static ArrayList arPackageID        = new ArrayList();
   private static ArrayList arDefinedPackageID = new ArrayList();
   private static final Border       DefaultButtonBorder     = (Border)UIManager.get("Button.border");
   private static final Color        DefaultButtonBackground = UIManager.getColor("Button.background");

   TAspectDriver          DesktopDriver     = null;    // Desktop header record
   TDesktopSplitPane      NavigatorSplitPane = null;   // Split desktop and ViewTree in MAINWIN_MDI mode
   TDesktopSplitPane      MessageLogSplitPane = null;  // Split desktop and desktop message log in MAINWIN_MDI mode
   private static boolean boolInRefreshPackages  = false;
   private int ActivityLogStartIndex = 0;

   public static boolean InShowGui = false;

   public TMainWin(String aspectCoreUrl)
   {
      super("Example Vendor");
      this.setIconImage(this.getLargeLogo());
      Application             = new TApplication(this);
      Application.AspectCoreUrl = aspectCoreUrl;
      this.addWindowListener(new ShutDown());
   }  // Constructor


   public TMainWin(String[] SCmdLine, String aspectCoreUrl)
/**
 *@param  SCmdLine   Command line arguments
 */
   {
      super("Example Vendor");
      Application             = new TApplication(this, SCmdLine);
      Application.AspectCoreUrl = aspectCoreUrl;
      addWindowListener(new ShutDown());
   }  // Constructor

   public void dispose() {
	   if (MultipleInstanceCheck!=null) {
		   MultipleInstanceCheck.dispose();
	   }
	   if (TaskScheduler!=null) {
		   TaskScheduler.dispose();
	   }
	   super.dispose();
  }
   
   
   public void listLookAndFeelKeys() {
      java.util.Enumeration keys;
      Object O;
      keys = UIManager.getDefaults().keys();
      while (keys.hasMoreElements()) {
        O = keys.nextElement();
        if ( O instanceof String ) {
          System.out.println("O=[" + O + "]");
        }
      }
   }
   
   public void customizeLookAndFeel() {
      UIManager.put ("ToolBar.border", BorderFactory.createEmptyBorder(0,0,0,0));
   }
   
   public void restoreDefaultButtons() {
      UIManager.put("Button.border", DefaultButtonBorder);
   }
   
   public int showConfirmDialog(Component c, Object obj, String title, int option) {
      int returnvalue;
      this.restoreDefaultButtons();
      returnvalue = JOptionPane.showConfirmDialog(c, obj, title, option);
      this.customizeLookAndFeel();
      return returnvalue;
   }
   
   public int showConfirmDialog(Component c, Object obj, String title, int option, int message) {
      int returnvalue;
      this.restoreDefaultButtons();
      returnvalue = JOptionPane.showConfirmDialog(c, obj, title, option, message);
      this.customizeLookAndFeel();
      return returnvalue;
   }

   public int showConfirmDialog(Component c, Object obj, String title, int option, int message, Icon icon) {
      int returnvalue;
      this.restoreDefaultButtons();
      returnvalue = JOptionPane.showConfirmDialog(c, obj, title, option, message, icon);
      this.customizeLookAndFeel();
      return returnvalue;
   }
   
   public void startMultipleInstanceChecker() {
	   MultipleInstanceCheck = new TMultipleInstanceCheck();
	   MultipleInstanceCheck.start();
	   while(!MultipleInstanceCheck.isInitialized())
		   Thread.yield();
   }

   public int isTaskSchedulerEnabled() {
	   if (TaskScheduler!=null && TaskScheduler.isEnabled() && MultipleInstanceCheck!=null)
		   return MultipleInstanceCheck.getListeningOnPort();
	   return -1;
   }
   
   public void updateTaskScheduler() {
	   if (TaskScheduler!=null)
		  TaskScheduler.loadTasks();
   }

   public void setExecDir(String AExecDirectory)
   /**
    * Sets the execDir attribute of the TMainWin object
    *@param  AExecDirectory  The new execDir value
    */
   {
      String S = "";        // Working variable

      Application.ExecDirectory = AExecDirectory;

      // Change the system property user.dir, discarding a leading path separator.
      S = AExecDirectory;
      if ( (S.startsWith("/") || S.startsWith("\\")) && S.indexOf(':') == 2 )
         S = S.substring(1, S.length());

      OriginalUserDir = System.getProperty("user.dir");
      System.setProperty("user.dir", S);
   }
   // setExecDir()


   public void setHomeDir(String AHomeDirectory)
/**
 *  Sets the homeDir attribute of the TMainWin object
 *
 *@param  AHomeDirectory  The new homeDir value
 */
   {
      Application.HomeDirectory = AHomeDirectory;
   }
   // setHomeDir()


   public int initializeHomeDirectory()
   {
      TLocalPrefs  LocalPrefs = new TLocalPrefs();
      String       S = "";
      boolean      ValidDirectory = true;
      Properties   Prop;

      S = LocalPrefs.getHomeDirectory();
      ValidDirectory = isHomeDirectoryValid(S);

      // If the home directory is not valid then reset it to the user home.
      if ( ! ValidDirectory )
      {
         JOptionPane.showMessageDialog(null, "The home directory \n\n" + S + "\n\nis not valid.", "Information", JOptionPane.INFORMATION_MESSAGE);
         Prop = System.getProperties();
         LocalPrefs.setHomeDirectory((String)Prop.get("user.home") + "/aspect/");
      }

      if ( !ValidDirectory || LocalPrefs.getPromptForHomeDirectory() )
      {
         do
         {
            LocalPrefs.dispose();
            if ( !executeDialog("EditLocalPreferences", 0).equalsIgnoreCase("ok") )
                return -1;
            LocalPrefs = new TLocalPrefs();
            S = LocalPrefs.getHomeDirectory();
            ValidDirectory = isHomeDirectoryValid(S);
            if ( !ValidDirectory )
            {
               JOptionPane.showMessageDialog(null, "The home directory \n\n" + S + "\n\nis not valid.", "Information", JOptionPane.INFORMATION_MESSAGE);
            }
         }
         while ( !ValidDirectory );
      }

      LocalPrefs.dispose();

      // Assign the home directory to the Application.
      Application.setHomeDirectory(S);

      // Write the Process ID (PID) to the local home directory
      try {
	      (new File(dosutil.addTrailingSlash(S) + "bin/service")).mkdirs();
	      RandomAccessFile raf = new RandomAccessFile(dosutil.addTrailingSlash(S) + "bin/service/pid.csv", "rwd");
	      raf.seek(raf.length());
	      String pid = dateutil.formatDate(new Date(), "MM-dd-yyyy HH:mm:ss") + "," + Integer.toString(dosutil.getWinPID());
	      raf.writeBytes(pid + "\n");
	      raf.close();
      } catch(Exception e) {
    	  System.out.println("Error writing PID");
      }
      // Create the temporary files directory.
      File Temporary_Files_Dir = new File( dosutil.addTrailingSlash(S) + "temporary_files" );
      if ( !Temporary_Files_Dir.exists() )
      {
         Temporary_Files_Dir.mkdir();
      }
      else
      if ( !Temporary_Files_Dir.isDirectory() )
      {
         Temporary_Files_Dir.delete();
         Temporary_Files_Dir.mkdir();
      }

      Application.AppMain.initializePackageHashtables();

      IsRestart = (new File(dosutil.addTrailingSlash(S) + "restart.txt")).exists();
      if (IsRestart) {
         final String sLatestPath = dosutil.addTrailingSlash(S) + "widget_library_metadata1.dta";
         final File   fLatest = new File(sLatestPath);
         if ( fLatest.exists() ) {
            fLatest.delete();
            if ( fLatest.exists() ) {
               System.gc();
               fLatest.delete();
            }
         }
         if ( fLatest.exists() )
         System.out.println("Could not delete " + sLatestPath + " after restart");
         else
         System.out.println("Deleted " + sLatestPath + " after restart");

      }
      return 0;
   }
   // initializeHomeDirectory()


   public boolean isHomeDirectoryValid(String S)
/**
 * Checks the home directory, creating it if it does not exist.
 *
 *@param  S       Home directory path
 *@return         true if the directory exists or was created
 */
   {
      File         Directory;    // Directory to validate

      // If the home directory is not specified then skip the rest.
      if ( S.length() == 0 )
         return false;

      // Verify that the specified directory is valid.
      Directory = new File(S);
      if ( !Directory.isDirectory() )
      {
         if ( Directory.isFile() )
         {
            return false;
         }
         else  // It's not a file and it's not a directory.
         {
            try {
               if ( !Directory.mkdir() )
                  return false;
            }
            catch ( Exception E )
            {
               appendToLog("TMainWin", "isHomeDirectoryValid", Thread.currentThread(), E, 4, "Invalid home directory - " + S);
               return false;
            }
         }
      }
      return true;
   }  // isHomeDirectoryValid();


   public void setExecutionMode(int AExecutionMode)
/**
 * Sets the executionMode attribute of the TMainWin object
 *
 *@param  AExecutionMode  The new executionMode value
 */
   {
      Application.setExecutionMode(AExecutionMode);
   }


   public boolean isEventDispatchingThread(Thread AThread)
/*
 *  Checks by thread name whether the thread is the AWT event dispatching thread.
 *
 *@param  AThread  Thread to check
 *@return         true if it is the event dispatching thread
 */
   {
      if ( AThread.getName().toUpperCase().startsWith("AWT-EVENTQUEUE") )
          return true;
      else
          return false;
   }
   // isEventDispatchingThread()


   public void extractSSLCertificate() 
/**    Copies the certificate file to the exec directory and sets the system
  *     properties so that it is used as the SSL trust and key store.
  */
 {
    String sourceUrl, targetPath;
   
    // Copy the certificate to the exec directory
    sourceUrl  = Application.AspectCoreUrl + "aspectsslcert";
    targetPath = Application.ExecDirectory  + "aspectsslcert";
    System.out.println("copy " + sourceUrl + " to " + targetPath);
    dosutil.copyFile(sourceUrl, targetPath, false);
    
    // Set system properties 
    System.setProperty("javax.net.ssl.trustStore",Application.ExecDirectory  + "aspectsslcert");
    System.setProperty("javax.net.ssl.keyStore", Application.ExecDirectory  + "aspectsslcert");
    System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
    System.setProperty("javax.net.ssl.keyStorePassword",   "KEYSTORE_PASSWORD");
 }

  
   public void cleanUp()
   {
      IsClosing = true;

      System.out.println("\n---------------------------------");
      System.out.println("* Shutting Down *");
      System.out.println("---------------------------------");

      // Dump the application state to the logs.
      System.out.println("Writing state...");
      dumpState("TMainWin", "Shut down");

      System.out.println("Shutting down open windows...");
      closeAllWindows();

      System.out.println("Shutting down desktop...");
      Desktop.dispose();

      System.out.println("Shutting down servers...");
      closeServers();

      // the task scheduler writes back what its tasks recorded
      if (TaskScheduler!=null)
         TaskScheduler.dispose();

      System.out.println("Shutting down toolbars...");
      disposeToolbars();
      
      System.out.println("Deleting temporary files...");
      dosutil.deleteTempFiles();
      
      if (TDnsServerSocket.getInstance() != null) {
         System.out.println("Closing dns server socket...");
         TDnsServerSocket.getInstance().closeSocket();
      }

      System.out.println("Appending to log...");

      System.out.println("Closing log file...");
      if (LogDriver != null )
         LogDriver.dispose();
      LogDriver = null;
   }  // cleanUp()

   public void disposeToolbars() {
	  Component[] compChildren = getContentPane().getComponents();
      for (int i=0; i<compChildren.length; i++) {
         if ( compChildren[i] instanceof TToolBar )
            ((TToolBar)compChildren[i]).dispose();
      }  // for
   }

   public void initializeSystemTokens()
   {
      Application.setTokenValue( "$EditClickCount", "2" );
      TNameServer.initializeTokens(Application);
      TDriverServer.initializeTokens(Application);
   }  // initializeSystemTokens


   public void addToPackageList(String PackageID) {
      for (int i=0; i<arPackageID.size(); i++)
         if ( ((String)arPackageID.get(i)).equalsIgnoreCase(PackageID) )
            return;
      arPackageID.add(PackageID);
   }
   
   public ArrayList getPackageIDs() {
	   return arPackageID;
   }
   
   public ArrayList getDefinedPackageIDs() {
	   return arDefinedPackageID;
   }
   
      public void updatePackageList(String SourceLocation, boolean boolMark)
   {
      int i;
      String[] P;
      String sKey,
             sKey2;

      String        sListName,
                    sLocalPackagePath,
                    S;
      TAspectDriver LocalPackage = null,        // List of local packages - may contain duplicates
                    DriverPackage;              // List of deduplicated packages
      TPackage      TempPkg,
                    DriverPkg;

      if ( SourceLocation == null ) return;
	  TAppDriversObject appDriverObj = Application.AppDrivers.getAppDriversObject("AlternatePackageList");
	  boolean OnlineDriverExists = false;
      // Does the online package list exist...?
	  try {
         URL url = new URL(dosutil.formatURL(SourceLocation));
		 if (url.openConnection().getContentLength()>0)
			 OnlineDriverExists = true;
	  } catch(Exception e) {
		  OnlineDriverExists = false;
	  }
	  if (OnlineDriverExists) {
		  // ...Yes. Create the online package list:
          LocalPackage = new TAspectDriver(Application, appDriverObj, 0, false, SourceLocation);
	  }
      if (LocalPackage==null || !LocalPackage.isValid() || LocalPackage.getRecordCount()==0) {
    	  // No. Fall back to the local copy of the package list.
    	  if ( LocalPackage != null )
	         LocalPackage.dispose();
		  sListName = charutil.replaceSubstring(dosutil.getFileName(SourceLocation), "_packages", "");
          sLocalPackagePath = Application.getTokenValue("packageurl_" + sListName) + "webfiles/" + sListName + "_packages.csv";

		  if ( sLocalPackagePath == null )
          {
             appendToLog("TMainWin", "updatePackageList", Thread.currentThread(),
                null, 4,
                "Cannot open package list from " + SourceLocation + " or " + sLocalPackagePath);
             return;
          }

		  if (dosutil.fileExists(sLocalPackagePath)) {
			  appendToLog("TMainWin", "updatePackageList", Thread.currentThread(),
	               null, 4, "Loading local package list"); 
			 LocalPackage = new TAspectDriver(Application, appDriverObj, 0, false, sLocalPackagePath);
	         if (!LocalPackage.isValid() || LocalPackage.getRecordCount()==0) {
	        	 LocalPackage.dispose();
		         appendToLog("TMainWin", "updatePackageList", Thread.currentThread(),
                         null, 4,
                         "Cannot open package list from " + SourceLocation + " or " + sLocalPackagePath);
			     return;
		     }
		  }
		  else {
		     appendToLog("TMainWin", "updatePackageList", Thread.currentThread(),
                     null, 4,
                     "Cannot open package list from " + SourceLocation + " or " + sLocalPackagePath);
		     return;
		  }
      }
	  
      TAppDriversObject PackageWrapperObj = Application.AppDrivers.getAppDriversObject("PackageWrapper");
      DriverPackage = new TAspectDriver(Application, PackageWrapperObj, 1, false, "");
      // Index the installed packages
      Hashtable htRead = new Hashtable();
      int iLastOrder = 0;
      for (i=0; i<DriverPackage.getRecordCount(); i++) {
    	  TempPkg = new TPackage(DriverPackage, i);
    	  htRead.put(TempPkg.getPackageID(), new Integer(i));
    	  iLastOrder = Math.max(iLastOrder, TempPkg.getVirtualIndex());
    	  if (boolMark)
    		  TempPkg.setEnabled(false);
      }
      int k1 = 0;
      TPackage LocalPkg =  null;
      for (i=0; i<LocalPackage.getRecordCount(); i++) {
	      LocalPkg = new TPackage(LocalPackage, i);
	      for (k1=0; k1<DriverPackage.getRecordCount(); k1++) {
	    	  DriverPkg = new TPackage(DriverPackage, k1);
	    	  // If a duplicate exists then disable the installed version.
	    	  // Ignore listing errors when listed location is identical to installed location
	    	  if ( LocalPkg.getPackageID().equalsIgnoreCase(DriverPkg.getPackageID()) && !LocalPkg.getSourceLocation().equalsIgnoreCase(DriverPkg.getSourceLocation()) )
			  {
	    		 DriverPkg.setEnabled(false);
	    	  }  // if
	      }  // for (k1)

    	 TempPkg = null;
    	 if ( !LocalPkg.isDeleted() )
    	 {
   			 if (!htRead.containsKey(LocalPkg.getPackageID()))
   			 {
   				// Record not found, so create it
   	     	    TempPkg = new TPackage(DriverPackage, DriverPackage.initializeNewRecord());

   	    	    TempPkg.setPackageID(LocalPkg.getPackageID());
   	    	    TempPkg.setEnabled(LocalPkg.getEnabled());
   	    	    // each added package loads in an order of its own, after those installed
   	    	    TempPkg.setVirtualIndex(++iLastOrder);
   				if ( Application.getDevelopmentMode() == 0 && LocalPkg.isCorePackage() )
   	    		{
   	    	       TempPkg.setLocalLocation(Application.getTokenValue("coredir"));
   	    	    }
   			 }
    		 else {
    			 Integer iPos = (Integer)htRead.get(LocalPkg.getPackageID());
    			 TempPkg = new TPackage(DriverPackage,iPos.intValue());
    			 if (LocalPkg.getEnabled())
					TempPkg.setEnabled(LocalPkg.getEnabled());
			  }  // else
    	  }  // if

		 if ( TempPkg!=null )
		 {
    	     TempPkg.setSourceLocation(LocalPkg.getSourceLocation());
             TempPkg.setNotes(LocalPkg.getNotes());
             TempPkg.setPackageName(LocalPkg.getPackageName());
			 TempPkg.setNavigatorDriverID( LocalPkg.getNavigatorDriverID() );

    	     S = TempPkg.getLocalLocation();
    	     if ((S==null) || (S.length()==0) ) {
				// Core Package?
				if ( LocalPkg.isCorePackage() ) {
					sKey = LocalPkg.getPackageID();
					sKey2 = sKey.substring(new String("vendor-pkgs.example/").length(), sKey.length());
	    			TempPkg.setLocalLocation("{coredir}" + sKey2);
				} else {
		    	   S = LocalPkg.getSourceLocation().trim();
				   if ( S.length() > 0 )
	     		   {
	    		      P = dosutil.splitPath(S);
	    		      TempPkg.setLocalLocation("{homedir}packages/" + P[2] + P[3]);
	    			}
				}
    		 }
    	 }  // if (TempPkg)
      }  // for (LocalPackage)

	  
	  LocalPackage.dispose();
	  DriverPackage.dispose();

      // Create the resource indexes for the drivers only.
      Application.AppMain.initializePackageHashtables();
   }

   public void oldupdatePackageList(String AListDriverID)
   {
      int i;
      String[] P;
      String sKey,
             sKey2;

      String        S;
      TAspectDriver LocalPackage,		// List of local packages - may contain duplicates
                    DriverPackage;		// List of deduplicated packages
      TPackage         TempPkg,
                    DriverPkg;
      boolean       boolMark = false;

	  if (AListDriverID.equalsIgnoreCase("AlternatePackageList")) {
		  String eval = Aspect.getArg("Exclusive");
		  if (eval!=null && eval.equalsIgnoreCase("true"))
			  boolMark = true;
	  }

      TAppDriversObject appDriverObj = Application.AppDrivers.getAppDriversObject(AListDriverID);
   	  LocalPackage = new TAspectDriver(Application, appDriverObj, 0, false, "");
      if ( !LocalPackage.isValid() )
      {
         appendToLog("TMainWin", "updatePackageList", Thread.currentThread(),
                     null, 4,
                     "Cannot open package list from " + LocalPackage.FileName);
      }
      else if (LocalPackage.getRecordCount()==0) {
		 appendToLog("TMainWin", "updatePackageList", Thread.currentThread(),
					 null, 4, "Package list does not contain any records."); 
	  }

      TAppDriversObject PackageWrapperObj = Application.AppDrivers.getAppDriversObject("PackageWrapper");
      DriverPackage = new TAspectDriver(Application, PackageWrapperObj, 1, false, "");
      // Index the installed packages
      Hashtable htRead = new Hashtable();
      for (i=0; i<DriverPackage.getRecordCount(); i++) {
    	  TempPkg = new TPackage(DriverPackage, i);
    	  htRead.put(TempPkg.getPackageID(), new Integer(i));
    	  if (boolMark)
    		  TempPkg.setEnabled(false);
      }
      int k1 = 0;
      for (i=0; i<LocalPackage.getRecordCount(); i++) {
    	 TPackage LocalPkg =  new TPackage(LocalPackage, i);
	      for (k1=0; k1<DriverPackage.getRecordCount(); k1++) {
	    	  DriverPkg = new TPackage(DriverPackage, k1);	    	  
	    	  // If a duplicate exists then disable the installed version.	    	  
	    	  // Ignore listing errors when listed location is identical to installed location
	    	  if ( LocalPkg.getPackageID().equalsIgnoreCase(DriverPkg.getPackageID()) && !LocalPkg.getSourceLocation().equalsIgnoreCase(DriverPkg.getSourceLocation()) )
			  {
	    		 DriverPkg.setEnabled(false);
	    	  }  // if
	      }  // for (k1)

		 TempPkg = null;
    	 if ( !LocalPkg.isDeleted() ) { 
   			 if ( !htRead.containsKey(LocalPkg.getPackageID()) ) 
   			 {
   				// Record not found, so create it
   	     	    TempPkg = new TPackage(DriverPackage, DriverPackage.initializeNewRecord());

   	    	    TempPkg.setPackageID(LocalPkg.getPackageID());
   	    	    TempPkg.setEnabled(LocalPkg.getEnabled());
   	    	    if ( Application.getDevelopmentMode() == 0 && LocalPkg.isCorePackage() )
   	    		{
   	    	       TempPkg.setLocalLocation(Application.getTokenValue("coredir"));
   	    	    }
   			 }
    		 else {
    			 Integer iPos = (Integer)htRead.get(LocalPkg.getPackageID());
    			 TempPkg = new TPackage(DriverPackage,iPos.intValue());
    			 if (AListDriverID.equalsIgnoreCase("AlternatePackageList") && LocalPkg.getEnabled()) 
					TempPkg.setEnabled(LocalPkg.getEnabled());            
			  }  //else             
    	  }  //if

		 if ( TempPkg!=null )
		 {
    	 TempPkg.setSourceLocation(        LocalPkg.getSourceLocation());
         TempPkg.setNotes(           LocalPkg.getNotes());
         TempPkg.setPackageName(           LocalPkg.getPackageName());
		 TempPkg.setNavigatorDriverID( LocalPkg.getNavigatorDriverID() );

    	     S = TempPkg.getLocalLocation();
    	     if ((S==null) || (S.length()==0) ) {
				//Core Package?
				if ( LocalPkg.isCorePackage() ) {
					sKey = LocalPkg.getPackageID();
					sKey2 = sKey.substring(new String("vendor-pkgs.example/").length(), sKey.length());
	    			TempPkg.setLocalLocation("{coredir}" + sKey2);
				} else {
		    	   S = LocalPkg.getSourceLocation().trim();
				   if ( S.length() > 0 )
	     		   {
	    		      P = dosutil.splitPath(S);
	    		      TempPkg.setLocalLocation("{homedir}packages/" + P[2] + P[3]);
	    			}
				}
    		 }
    	 }  //  if (TempPkg) 
      }  //  for (LocalPackage)
      
	  
	  LocalPackage.dispose();
	  DriverPackage.dispose();

      // Create the resource indexes for the drivers only.
      Application.AppMain.initializePackageHashtables();
   }

   public void addResource(String APackageID, int theType, String AFileName)
   {
      Application.addResource(APackageID, theType, AFileName);
   }  // addResource()


   public void reloadResource(int ResourceType, String APackageID)
   {
      Application.reloadResource(ResourceType, APackageID);
   }


   public void loadLocalPackage()
   {
      int     i;
      String  SPackage,
              S;
      boolean add = true;
      
      SPackage = "Local";
      S        = Application.getHomeDir() + "packages/local/";

      Application.addResource(SPackage, 0, S + "main.asp");
      Application.addResource(SPackage, 3, S + "tokens.asp");
      Application.addResource(SPackage, 1, S + "actions.asp");
      Application.addResource(SPackage, 2, S + "menu.asp");
      Application.addResource(SPackage, 4, S + "struct.asp");
      Application.addResource(SPackage, 5, S + "drivers.asp");
      Application.addResource(SPackage, 6, S + "collctn.asp");
      Application.addResource(SPackage, 7, S + "displays.asp");
      Application.addResource(SPackage, 8, S + "filters.asp");
      Application.addResource(SPackage, 9, S + "dialogs.asp");
      Application.addResource(SPackage, 13, S + "tables.asp");
      Application.addResource(SPackage, 15, S + "reports.asp");
      Application.addResource(SPackage, 10, S + "scripts.asp");
      Application.addResource(SPackage, 11, S + "toolbar.asp");
      Application.addResource(SPackage, 12, S + "function.asp");
      Application.addResource(SPackage, 14, S + "drarotia.asp");

      for (i=0; i<arPackageID.size(); i++) {
    	 if ( ((String)arPackageID.get(i)).equalsIgnoreCase("local") )
    		add = false;
      }
      if ( add )
    	 arPackageID.add("local");
      Application.AppMain.initializePackageHashtables();
   }  // loadLocalPackage

   public void loadPackage(TPackage AVirtualPackage, boolean forceUpdate)
   {
	  int exists = 0;
      StringBuilder	status = new StringBuilder();
      String  S;
      String LocalLocation   = AVirtualPackage.getLocalLocation(),
			 Name            = AVirtualPackage.getPackageName(),
			 PackageID       = AVirtualPackage.getPackageID();

      //Determine if there should be no loading
      if (LocalLocation.trim().length() == 0)
    	  return;
      
  	  if (new File(LocalLocation).exists())
  		  exists = 1;
  	  
  	  if (exists==1 && !forceUpdate)
		 status.append("Ok");
  	  else
		 AVirtualPackage.updatePackage(status, false);

	  if (!AVirtualPackage.verifyPackage() && AVirtualPackage.downloadFromServer()) {
		int updateResult = 3;
		status.setLength(0);
		status.append("Ok");
	  }
  	  
      S        = charutil.replaceChar( dosutil.addTrailingSlash(LocalLocation), '\\', '/' );
      
      if (VerboseMode)
    	  appendToLog("TMainWin", "loadPackage", Thread.currentThread(), null, 7, "\nLoading package: " + LocalLocation + " (" + status + ")");
      else
    	  appendToLog("TMainWin", "loadPackage", Thread.currentThread(), null, 7, "Loading " + Name + " (" + status + ")");
      
      Application.addResource(PackageID, 0, S + "main.asp");
      Application.addResource(PackageID, 3, S + "tokens.asp");
      Application.addResource(PackageID, 1, S + "actions.asp");
      Application.addResource(PackageID, 2, S + "menu.asp");
      Application.addResource(PackageID, 4, S + "struct.asp");
      Application.addResource(PackageID, 5, S + "drivers.asp");
      Application.addResource(PackageID, 6, S + "collctn.asp");
      Application.addResource(PackageID, 7, S + "displays.asp");
      Application.addResource(PackageID, 8, S + "filters.asp");
      Application.addResource(PackageID, 9, S + "dialogs.asp");
      Application.addResource(PackageID, 13, S + "tables.asp");
      Application.addResource(PackageID, 15, S + "reports.asp");
      Application.addResource(PackageID, 10, S + "scripts.asp");
      Application.addResource(PackageID, 11, S + "toolbar.asp");
      Application.addResource(PackageID, 12, S + "function.asp");
      Application.addResource(PackageID, 14, S + "drarotia.asp");
   }


   public void loadMainResource()
   {      
      String S = Application.AspectCoreUrl + "core/main.asp";
      System.out.println("\n--------------------------------------");
      System.out.println("Loading Main: " + S);
      System.out.println("--------------------------------------");
      Application.addResource("aspect_software_net_core", 0, S);
      initializeSystemTokens();
   }  // loadMainResource()


   public void loadAspectPackage(String APackage)
   {
      appendToLog("TMainWin", "loadPackage", Thread.currentThread(), null, 7, "Loading " + APackage + " resources...");
         Application.addResource("aspect_software_net_" + APackage, 3, Application.AspectCoreUrl + APackage + "/tokens.asp");
         Application.addResource("aspect_software_net_" + APackage, 1, Application.AspectCoreUrl + APackage + "/actions.asp");
         Application.addResource("aspect_software_net_" + APackage, 2, Application.AspectCoreUrl + APackage + "/menu.asp");
         Application.addResource("aspect_software_net_" + APackage, 4, Application.AspectCoreUrl + APackage + "/struct.asp");
         Application.addResource("aspect_software_net_" + APackage, 5, Application.AspectCoreUrl + APackage + "/drivers.asp");
         Application.addResource("aspect_software_net_" + APackage, 6, Application.AspectCoreUrl + APackage + "/collctn.asp");
         Application.addResource("aspect_software_net_" + APackage, 7, Application.AspectCoreUrl + APackage + "/displays.asp");
         Application.addResource("aspect_software_net_" + APackage, 8, Application.AspectCoreUrl + APackage + "/filters.asp");
         Application.addResource("aspect_software_net_" + APackage, 9, Application.AspectCoreUrl + APackage + "/dialogs.asp");
         Application.addResource("aspect_software_net_" + APackage, 13, Application.AspectCoreUrl + APackage + "/tables.asp");
         Application.addResource("aspect_software_net_" + APackage, 15, Application.AspectCoreUrl + APackage + "/reports.asp");
         Application.addResource("aspect_software_net_" + APackage, 10, Application.AspectCoreUrl + APackage + "/scripts.asp");
         Application.addResource("aspect_software_net_" + APackage, 11, Application.AspectCoreUrl + APackage + "/toolbar.asp");
         Application.addResource("aspect_software_net_" + APackage, 12, Application.AspectCoreUrl + APackage + "/function.asp");
         Application.addResource("aspect_software_net_" + APackage, 14, Application.AspectCoreUrl + APackage + "/drarotia.asp");
         if ( APackage.equalsIgnoreCase("core") )
         {
         }
   }


   public void loadOtherPackages(boolean forceUpdate)
   {
      ArrayList	theList = new ArrayList();
      TPackage		tp;
      TAspectDriver	PackageWrapper;
      TAppDriversObject  PackageWrapperObj;
      StringBuilder	status = new StringBuilder();

      PackageWrapperObj = Application.AppDrivers.getAppDriversObject("PackageWrapper");
      if (PackageWrapperObj == null) return;
      PackageWrapper = new TAspectDriver(Application, PackageWrapperObj, 0, false, "");

      arDefinedPackageID.clear();
      arDefinedPackageID.add("aspect_software_net");
       for (int k1=0; k1<PackageWrapper.getRecordCount(); k1++) {
          tp = new TPackage(PackageWrapper, k1);
      	  // If a duplicate exists then do not allow to load.
          if ( !arDefinedPackageID.contains(tp.getPackageID()) ) {
            if ( tp.getEnabled() && !tp.isDeleted() && !tp.isCorePackage() )
             theList.add(new Integer(tp.getVirtualIndex()));
            if ( !tp.isDeleted() )
             arDefinedPackageID.add(tp.getPackageID());
          }
          else
          appendToLog("TMainWin", "loadOtherPackages", Thread.currentThread(), null,
                          3, "Not loading duplicate package[" + k1 + "]: " + tp.getPackageID());
       }

      Collections.sort(theList);
      arPackageID.clear();

      arPackageID.add("aspect_software_net");
      for (int i=0; i<theList.size(); i++) {
         for (int j=0; j<PackageWrapper.getRecordCount(); j++) {
            tp = new TPackage(PackageWrapper, j);
            if (tp.getVirtualIndex()==((Integer)theList.get(i)).intValue()) {
               loadPackage(tp, forceUpdate);
               arPackageID.add(tp.getPackageID());
            }  // if
         }  // for j
      }  // for i
      if ( !arPackageID.contains("aspect_software_net_core") )
         arPackageID.add("aspect_software_net_core");
      PackageWrapper.dispose();
   }  // loadOtherPackages()

   public String enablePackage(String PackageID) {
      TPackage		tp;
      TAspectDriver	PackageWrapper;
      TAppDriversObject  PackageWrapperObj;
      String		results = "";

      PackageWrapperObj = Application.AppDrivers.getAppDriversObject("PackageWrapper");
      if (PackageWrapperObj == null) {
         results = "Cannot locate driver: PackageWrapper";
         return results;
      }
      PackageWrapper = new TAspectDriver(Application, PackageWrapperObj, 0, false, "");
      for (int k1=0; k1<PackageWrapper.getRecordCount(); k1++) {
         tp = new TPackage(PackageWrapper, k1);
          // If the enabled package is the one with the matching PackageID then...
          if ( tp.getEnabled() && !tp.isDeleted() && !tp.isCorePackage() ) {
             if ( tp.getPackageID().equalsIgnoreCase(PackageID) ) {
               // ...run Aspect_Core_reloadPackage, which also loads the package:
                TExecScript ExecScript = new TExecScript("Aspect_Core_reloadPackage", null, new TFormulaEvaluator(Application));
                String[] msg = new String[1];
                msg[0] = "PackageID=" + tp.getPackageID();
                ExecScript.setParameters(msg);
                ExecScript.start();
                return "ok";
             }
          }
      }
      return "Package not found: " + PackageID;
   }

   // Loads the resources of the package in place of those it had, and rebuilds the menus and toolbars
   public String reloadPackage(String PackageID) {
      String results = "Package not found: " + PackageID;
      TAspectDriver PackageWrapper = new TAspectDriver(Application, Application.AppDrivers.getAppDriversObject("PackageWrapper"), 0, false, "");
      for (int k1=0; k1<PackageWrapper.getRecordCount(); k1++) {
         TPackage tp = new TPackage(PackageWrapper, k1);
         if ( tp.getPackageID().equalsIgnoreCase(PackageID) ) {
            for (int i=0; i<16; i++)
               Application.removeResource(tp.getPackageID(), i);
            loadPackage(tp, false);
            addToPackageList(tp.getPackageID());
            results = "ok";
         }
      }
      PackageWrapper.dispose();
      Application.AppMain.initializePackageHashtables();
      SwingUtilities.invokeLater(new Runnable() { public void run() { refreshGUI(); validate(); repaint(); } });
      return results;
   }

   public String refreshPackages() {
      if ( boolInRefreshPackages ) return "Already refreshing packages";
      boolInRefreshPackages = true;
      Thread lowPriorityRefreshThread = new Thread() {
         public void run() {
             ArrayList    theList = new ArrayList();
             TPackage     tp;
             TAspectDriver PackageWrapper;
             TAppDriversObject  PackageWrapperObj;
             String       listOfPackages = "";
			 int          counter = 0;

             PackageWrapperObj = Application.AppDrivers.getAppDriversObject("PackageWrapper");
             if ( PackageWrapperObj != null )
             {
                PackageWrapper = new TAspectDriver(Application, PackageWrapperObj, 0, false, "");
                for (int k1=0; k1<PackageWrapper.getRecordCount(); k1++) {
                   tp = new TPackage(PackageWrapper, k1);
                    if ( tp.getEnabled() && !tp.isDeleted() && !tp.isCorePackage() )
                    {
                       theList.add(new Integer(tp.getVirtualIndex()));
                    }
                }
                Collections.sort(theList);

                for (int i=0; i<theList.size(); i++) {
                   for (int k1=0; k1<PackageWrapper.getRecordCount(); k1++) {
                      tp = new TPackage(PackageWrapper, k1);
                      if (tp.getVirtualIndex()==((Integer)theList.get(i)).intValue()) {
                         int updateResult = tp.updatePackage(new StringBuilder(), false);
						 boolean verified = false;
						 boolean downloaded = false;	//true if new files were downloaded from server
						 
						 verified = tp.verifyPackage();
						 if (!verified) {
							 downloaded = tp.downloadFromServer();
						 }
						 if (downloaded || updateResult == 3) {
							//Save tokens tagged as persistent
					    	Hashtable hsPersistentTokens = new Hashtable();
							for (int j1=0; j1<Application.AppToken.ResourceColl.size(); j1++)
							{
							   TAppTokenObject  AppTokenObj = (TAppTokenObject)Application.AppToken.ResourceColl.get(j1);
							   if (AppTokenObj.Persist)
								   hsPersistentTokens.put(AppTokenObj.TokenID, AppTokenObj.Value.toString());
							}

                            TExecScript ExecScript = new TExecScript("Aspect_Core_reloadPackage", null, new TFormulaEvaluator(Application));
                            String[] msg = new String[1];
                            msg[0] = "PackageID=" + tp.getPackageID();
                            ExecScript.setParameters(msg);
                            ExecScript.executeScript();
                            
                            //Restore the persistent tokens
							Enumeration enum1 = hsPersistentTokens.keys();
							String sKey = "";
							for (;enum1.hasMoreElements();) {
								sKey = (String)enum1.nextElement(); 
								Application.setTokenValue(sKey, (String)hsPersistentTokens.get(sKey));
							}
                            
                            if ( listOfPackages.length() > 0 )
                               listOfPackages += "|";
                            listOfPackages += tp.getPackageID();
							counter++;
                         }
                      }
                   }
                }
                PackageWrapper.dispose();
				if (counter>0) {
					TDriverStruct.clearHashedStructures();
			        // Include any supporting Drivers
			        TExecScript ExecScript = new TExecScript("Aspect_Common_Merge_Supporting_Drivers", null, new TFormulaEvaluator(Application));
			        ExecScript.start();
				}				
             }
             boolInRefreshPackages = false;
         }
      };
      lowPriorityRefreshThread.setPriority(Thread.MIN_PRIORITY);
      lowPriorityRefreshThread.start();
      return "ok";
   }

   public void oldloadOtherPackages(boolean forceUpdate)
   {
      TPackage		tp;
      TAspectDriver	PackageWrapper;
      TAppDriversObject  PackageWrapperObj;
      StringBuilder	status = new StringBuilder();

      PackageWrapperObj = Application.AppDrivers.getAppDriversObject("PackageWrapper");
      if (PackageWrapperObj == null) return;
      PackageWrapper = new TAspectDriver(Application, PackageWrapperObj, 0, false, "");
      for (int k1=0; k1<PackageWrapper.getRecordCount(); k1++) {
         tp = new TPackage(PackageWrapper, k1);
         if (tp.getEnabled() && !tp.isDeleted() && !tp.isCorePackage()) {
            loadPackage(tp, forceUpdate);
         }
      }
      PackageWrapper.dispose();
   }  // oldloadOtherPackages()

    public void updateLocalDisplays() {
        Application.updateLocalDisplays();
    }


   public String getActivityLogContents(int startIndex, String days) {
      return LogDriver.getActivityLogContents(startIndex, days);
   }
   
   public void showConsole(boolean show) {
		if (Console==null) {
			Console = new TConsole();
			Console.init();
			Console.pack();
			Console.setLocationRelativeTo(null);
			Console.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		}
		if (Console.isVisible()!=show) {
			if (show) {
				SwingUtilities.invokeLater(new Runnable() {
	       		   public void run() {
       			  	  Console.setVisible(true);
	              }
				});
			}
			else {
				Console.setVisible(false);
			}
			
		} else if (show)
			Console.toFront();
   }
   
   public void clearConsole() {
	   Console.clearText();
   }

   public void appendToConsole(String message) {
	   if (Console!=null) {
		   if (Console.isVisible())
			Console.appendText(message + "\n");
	   }
   }

	public static void httpRequest(String message) {
		TExecScript script = new TExecScript("Aspect_Core_HttpRequest", null, new TFormulaEvaluator(Application));
	    script.setParameters(new String[] {"Network=Aspect&ID=Aspect&Message="+message});
	    script.start();
	}

   public boolean _isAspectServer() {
	   if (IsAspectServer==null) {
	      IsAspectServer = Boolean.FALSE;
	      for (int i=0; i<arPackageID.size(); i++) {
	         if ( ((String)arPackageID.get(i)).equalsIgnoreCase("aspect_server") )
	            IsAspectServer = Boolean.TRUE;
	      }
	   }
	   return IsAspectServer;
   }

   public boolean isRunningOnServer() {
	   if (RunningOnServer==null) return false;
	   return RunningOnServer;
   }
	
   public boolean isDevelopmentMode() {
	  if (DevelopmentMode==null) return false;
      return DevelopmentMode;
   }

   public boolean isSupport() {
	   ArrayList packageIDs = getPackageIDs();
	   for (int i1=0; i1<packageIDs.size(); i1++)
		  if ( ((String)packageIDs.get(i1)).equalsIgnoreCase("aspect_support") )
			  return true;
		 return false;
   }

 	public String dumpState(String AClassName, String AMessage)
/**
 *@param  AClassName  Name of the calling class
 *@param  AMessage    Message written with the state
 */
	{
		String ActivityLogFile = "";

		if (LogDriver != null)
			ActivityLogFile = LogDriver.dumpState(AClassName, AMessage);

		return ActivityLogFile;
	}  //  dumpState()

	public TActivityLogWriter getLogDriver()
	{
		return LogDriver;
	}  // getLogDriver()

    public void openLogDriver()
    {
		Date date = new java.util.Date();
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		LogDriverDayOfYear = cal.get( Calendar.DAY_OF_YEAR );
		java.text.DateFormat formatter = java.text.DateFormat.getInstance();
		((java.text.SimpleDateFormat)formatter).applyPattern("yyyyMMdd");
		String strDate = formatter.format(date);
		Application.setTokenValue( "AspectCoreActivityLogDate", strDate );

		LogDriver = new TActivityLogWriter(date);
		appendToLog("TMainWin", "openLogDriver", Thread.currentThread(),
					null, 1, "Aspect started");
    }  // openLogDriver()

	public boolean clearActivityLog()
	{
		if (LogDriver == null)
			return false;

		return LogDriver.clear();
	}  // clearLog()

	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage)
	{
		return appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			"",
			"",
			0,
			false,
			0L,
			0L);
	}  // appendToLog



	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage,
		String ALaunchLocation,
		String ADBType,
		int ATableID,
		String ANewCRC,
		long ATimeStamp,
		long ARecordCount)
	{
		return appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			"",
			"",
			0,
			false,
			"",
			(int)ARecordCount,
			(int)ATimeStamp,
			ANewCRC,
			0,
			"",
			"",
			0,
			0,
			"",
			"",
			"",
			0,
			"",
			"",
			ALaunchLocation,
			ADBType,
			ATableID,
			"",
			"",
			"",
			"");
	}  // appendToLog

	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage,
		String AStateRestoreFileName,
		String AUserPassword,
		long AProcessID,
		long AResourceReference,
		String ASnapshotFileName,
		String AStorageType,
		String AFileType,
		String AURL)
	{
		return appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			"",
			"",
			0,
			false,
			"",
			(int)AResourceReference,
			(int)AProcessID,
			AUserPassword,
			0,
			"",
			"",
			0,
			0,
			"",
			"",
			"",
			0,
			"",
			AStateRestoreFileName,
			"",
			"",
			0,
			ASnapshotFileName,
			AStorageType,
			AFileType,
			AURL);
	}  // appendToLog

	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage,
		String AUserID,
		String AUserPassword,
		int ADeletedRecordCount,
		boolean ADeferredEvent,
		long ANewRecordCount,
		long AResourceReference)
	{
		return appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			AUserID,
			AUserPassword,
			ADeletedRecordCount,
			ADeferredEvent,
			"",
			(int)AResourceReference,
			(int)ANewRecordCount,
			"",
			0,
			"",
			"",
			0,
			0,
			"",
			"",
			"",
			0,
			"",
			"",
			"",
			"",
			0,
			"",
			"",
			"",
			"");
	}  // appendToLog

	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage,
		String AUserID,
		String AUserPassword,
		int ADeletedRecordCount,
		int ATableID,
		String ALaunchLocation,
		String ALastLocation,
		String ADownloadDateTime,
		long ARecordsDownloadCount,
		int ARecordsDeletedCount,
		String ANewCRC,
		long ARecordCount)
	{
		return appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			"",
			"",
			0,
			false,
			"",
			(int)ARecordCount,
			(int)ARecordsDownloadCount,
			"",
			0,
			AUserID,
			AUserPassword,
			ADeletedRecordCount,
			ATableID,
			ALaunchLocation,
			ALastLocation,
			ADownloadDateTime,
			ARecordsDeletedCount,
			ANewCRC,
			"",
			"",
			"",
			0,
			"",
			"",
			"",
			"");
	}  // appendToLog



	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage,
		String AUserID,
		String AUserPassword,
		int ADeletedRecordCount,
		boolean ADeferredEvent,
		String AStateRestoreFileName,
		int ANewRecordCount,
		int AResourceReference,
		String ASnapshotFileName,
		int ATableID)
	{
		return appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			"",
			"",
			0,
			false,
			AStateRestoreFileName,
			ANewRecordCount,
			AResourceReference,
			ASnapshotFileName,
			ATableID,
			"",
			"",
			0,
			0,
			"",
			"",
			"",
			0,
			"",
			"",
			"",
			"",
			0,
			"",
			"",
			"",
			"");
	}  // appendToLog


	public synchronized int appendToLog(String AClassName,
		String AMethodName,
		Thread AThread,
		Throwable ThrowableObj,
		int ASeverityLevel,
		String AMessage,
		String AUserID,
		String AUserPassword,
		int ADeletedRecordCount,
		boolean ADeferredEvent,
		String AStateRestoreFileName,
		int ANewRecordCount,
		int AResourceReference,
		String ASnapshotFileName,
		int ATableID,
		String AStorageType,
		String AFileType,
		int AProcessID,
		int AMillisecondTimeStamp,
		String AURL,
		String ALaunchLocation,
		String ADBType,
		int AProcessing2Count,
		String AProcessing1,
		String AProcessing2,
		String ALastLocation,
		String ADownloadDateTime,
		int ARecordsDownloadCount,
		String ANewCRC,
		String ALastDownloadDateTime,
		String ALastCRC,
		String ATenor)
	{
		StringBuilder SB = new StringBuilder();
		StringBuilder SB2 = new StringBuilder();


		if (AMessage.length() == 0)
		{
			if ( !IsClosing )
				SwingUtilities.invokeLater(new Runnable()
					{
					 public void run()
					 {
						 Application.setTokenValue( "$ActivityLogLastWrite", "" );
					 }
					});
			return -1;
		}
		
		if (Console!=null) 
			Console.appendText(AMessage + "\n");
		
		if ( LogDriver == null )
		{
			// Without a log file the message is written to standard output.
			if ( !IsClosing && ASeverityLevel != 11 )
			{
				SB.append(AMessage);
				while ( SB.length() > 0 && SB.charAt(0) == '\n' )
				{
					SB.deleteCharAt(0);
					System.out.println();
				}

				while ( SB.length() > 0 && SB.charAt(0) == '\t' )
					SB.deleteCharAt(0);

				if ( ThrowableObj != null )
					SB2.append(" [Exception: " + ThrowableObj.toString() + "] ");

				SB2.append(SB);
				System.out.println(SB2);
			}

			return -1;
		}

		Calendar cal = new GregorianCalendar();
		cal.setTime( new java.util.Date() );

		if ( cal.get( Calendar.DAY_OF_YEAR ) != LogDriverDayOfYear )
		{
			LogDriver.dispose();
			openLogDriver();
		}

		LogDriver.appendToLog(AClassName,
			AMethodName,
			AThread,
			ThrowableObj,
			ASeverityLevel,
			AMessage,
			AUserID,
			AUserPassword,
			ADeletedRecordCount,
			ADeferredEvent,
			AStateRestoreFileName,
			ANewRecordCount,
			AResourceReference,
			ASnapshotFileName,
			ATableID,
			AStorageType,
			AFileType,
			AProcessID,
			AMillisecondTimeStamp,
			AURL,
			ALaunchLocation,
			ADBType,
			AProcessing2Count,
			AProcessing1,
			AProcessing2,
			ALastLocation,
			ADownloadDateTime,
			ARecordsDownloadCount,
			ANewCRC,
			ALastDownloadDateTime,
			ALastCRC,
			ATenor);

		return 1;
	}  // appendToLog

	public void clearStatusMessage()
	{
		Application.setTokenValue( "$ActivityLogLastWrite", "" );
	}
	

	public void closeServers()
   {
      if ( DriverServer != null )
      {
         System.out.println( "  Closing Driver server" );
         DriverServer.endTask();
         while ( !TDriverServer.IsTerminated )
            dosutil.sleep(Thread.currentThread(),10);
         DriverServer = null;
      }

      if ( NameServer != null )
      {
         System.out.println( "  Closing DNS server" );
         NameServer.endTask();
         while ( !TNameServer.IsTerminated )
            dosutil.sleep(Thread.currentThread(),10);
         NameServer = null;
      }
   }

	public Image getLargeLogo()
	{
    if ( LargeLogo != null)
    	return LargeLogo;
    String path = null;
    path = Aspect.getArg("Logo32Url");
    if (path!=null)
    	path = Application.parse_tokens(path);
    if (path==null || path.length()==0 || !dosutil.fileExists(path)) {
      path = Aspect.getArg("Logo32UrlAlt");
      if (path==null || path.length()==0 || !dosutil.fileExists(path))
         path = "/images/pyramid32x32.gif";
    }
    LargeLogo = imageutil.getScaledImage(getClass(), path, -1, -1);
    return LargeLogo;
	}

	public Image getSmallLogo()
	{
    if ( SmallLogo != null) return SmallLogo;
    String path = null;
    path = Aspect.getArg("Logo16Url");
     if (path==null || path.length()==0 || !dosutil.fileExists(path)) {
      path = Aspect.getArg("Logo16UrlAlt");
      if (path==null || path.length()==0 || !dosutil.fileExists(path))
         path = "/images/pyramid16x16.gif";
    }
    SmallLogo = imageutil.getScaledImage(getClass(), path, -1, -1);
    return SmallLogo;
	}

   public void setTooltipLookAndFeel() {
      // customize the look and feel of the ToolTips
      WrappedToolTipUI tipUI = (WrappedToolTipUI)WrappedToolTipUI.createUI(null);
      tipUI.setMaxWidth(300);
      
      UIManager.put("ToolTipUI", "controls.ui.WrappedToolTipUI");
      UIManager.put("ToolTip.font", new Font("Arial", Font.PLAIN, 12));
      ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
      ToolTipManager.sharedInstance().setEnabled(true);
      UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 1),
              BorderFactory.createEmptyBorder(12, 12, 12, 12)));
   }
	
   public void setLookAndFeel() {
      StringBuilder theme = new StringBuilder();
      String        themes = "java|windows|gtk|motif|system";
      
      setTooltipLookAndFeel();
      
      try {
         if (Application.getTokenValue(theme, "LookAndFeel")>0) {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            switch (charutil.get_substring_index(theme, themes.toString(), '|')) {
            case 0:
               UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
               break;
            case 1:
               UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
               break;
            case 2:
               UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
               break;
            case 3:
               UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
               break;
            case 4:
               break;
            default:
               UIManager.setLookAndFeel(theme.toString());
            }
         }
         else {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         }
      }
      catch ( Exception ex )
      {
         System.out.println(ex);
      }
   }  // setLookAndFeel()


   public void refreshViewTree()
   /*
    *  Reinitialize and repopulate the view tree.
    */
   {
      Component[]        DesktopComponents,
                         comp;
      TScrollFilterTree  ViewTree;            // View tree displayed in the desktop.

	  if ( DesktopNavigator == null )
		 return;

	  if ( DesktopNavigator.getDesktopPanel() == null )
		 return;
		 
      DesktopComponents = DesktopNavigator.getDesktopPanel().getComponents();
      for (int i=0; i<DesktopComponents.length; i++)
         if ( DesktopComponents[i] instanceof JScrollPane )
         {
            comp = ((JScrollPane)DesktopComponents[i]).getViewport().getComponents();
            for (int y=0; y<comp.length; y++)
               if ( comp[y] instanceof TScrollFilterTree )
               {
				  ViewTree = (TScrollFilterTree)comp[y];
				  // its driver reads the file again, which holds the new view
				  TAspectDriver Old = ViewTree.AspectDriver;
				  ViewTree.AspectDriver = new TAspectDriver(Old.getDriverID(), 1, true, false, "");
				  Old.dispose();
                  ViewTree.initializeTree();
			   }
         }

      return;
   }  // refreshViewTree()


   public void showDesktopPane(boolean toggle)
/**
 * Show or hide the view tree pane of the desktop.
 *
 *@param  toggle  true to show the pane, false to hide it
 */
   {
      if ( NavigatorSplitPane == null )
         return;

      if ( toggle )
      {
         if ( NavigatorSplitPane.getDividerLocation() < 100 )
            NavigatorSplitPane.setDividerLocation(250);
      }
      else
         NavigatorSplitPane.setDividerLocation(0);
   }  // showDesktopPane()


   public void toggleDesktopPane()
   {
      if ( NavigatorSplitPane == null )
         return;

      if ( NavigatorSplitPane.getDividerLocation() <= 1 )
         showDesktopPane(true);
      else
         showDesktopPane(false);
   }  // toggleDesktopPane()


   public void showStatusPane(boolean toggle)
	{
		if ( MessageLogSplitPane == null )
			return;

		if ( toggle )
			MessageLogSplitPane.setDividerLocation(0);
		else
			MessageLogSplitPane.setDividerLocation(Desktop.getSize().height + DesktopMessageLog.getSize().height);
	}


	public void createAndShowGUI(boolean ARefreshOnly)
/**
 * Create and show the main user interface display.
 */
	{
		TLocalPrefs  LocalPrefs = new TLocalPrefs();
      StringBuilder SB = new StringBuilder();         // Accept token values.
		int x;
		boolean ViewTreeEnabled = true;

		if ( !this.Application.isValid() )
			return;

		Application.getTokenValue( SB, "MainWinType" );
		MainWinType = MAINWIN_MDI;
		if ( !charutil.nullstr(SB) )
		{
			x = charutil.get_substring_index( SB, "None|MDI|Dialog|Frame|Applet", '|' );
			if ( x >= 0 )
				MainWinType = x;
		}
		if (MainWinType == MAINWIN_NONE) return;
		
		setLookAndFeel();

      RunInSystemTray = LocalPrefs.getRunInSystemTray();
      if (Application.getDevelopmentMode()==0) {}
		if ( RunInSystemTray )
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		else
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

      int dlgWidth = 640,
		    dlgHeight = 480;
      if ( !ARefreshOnly )
      {
         java.awt.Dimension DefaultScreenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
         dlgWidth = (int)(DefaultScreenSize.width * 0.8);
         dlgHeight = (int)(DefaultScreenSize.height * 0.8);
         if ( Application.getTokenValue(SB, "MainWinWidth") > 0 )
            dlgWidth = Integer.parseInt(SB.toString());
         if ( Application.getTokenValue(SB, "MainWinHeight") > 0 )
            dlgHeight = Integer.parseInt(SB.toString());
         if ( dlgWidth > (DefaultScreenSize.width * 0.8) )
            dlgWidth = (int)(DefaultScreenSize.width * 0.8);
         if ( dlgHeight > (DefaultScreenSize.height * 0.8) )
            dlgHeight = (int)(DefaultScreenSize.height * 0.8);

         ViewTreeEnabled = true;
         if ( Application.getTokenValue("Aspect_Common_EnableViewTree").equalsIgnoreCase("false") )
            ViewTreeEnabled = false;

		 if ( Application.getDevelopmentMode() == 0 )
		 	ViewTreeEnabled = true;		 

         setSize(dlgWidth, dlgHeight);
         setPreferredSize(new Dimension(dlgWidth, dlgHeight));
      }
      java.awt.Dimension DesktopSize = new java.awt.Dimension(dlgWidth, dlgHeight);

      if (isRunningOnServer())
         setTitle("Example Vendor - Server v" + Application.getTokenValue("AspectCoreVersion") );
      else {
	      if ( Application.getTokenValue(SB, "MainWinTitle") > 0 )
	      {
				String AspectTitle = charutil.removeQuotes(SB.toString());

				if ( Application.getDevelopmentMode() == 0 ) AspectTitle += " (Development Mode)";

	         setTitle(AspectTitle);
	      }
      }

      // Load the window icon in a low priority thread.
      Thread iconThread = new Thread() {
          public void run() {
            TMainWin.this.setIconImage(TMainWin.this.getLargeLogo());
          }
      };
      iconThread.setPriority(Thread.MIN_PRIORITY);
      iconThread.start();

      if(!ARefreshOnly)
         getContentPane().setLayout(new AKDockLayout());

      Application.parse_tokens(SB, "{MainWinMenu}");
      MainMenu = Application.AppMenu.createMainMenu(SB.toString());

      setJMenuBar(MainMenu);

		Container pp = getContentPane();
      if ( NavigatorSplitPane != null )
	 	 pp = (Container) Desktop.getContentPanel();

      // Create the toolbars. There may be more than one.
      TAppToolbarObject ToolbarObj;
      TToolBar ToolBar;
      String LastToolbarID = "";
      Iterator iterator = Application.getIterator(11);
      while (iterator.hasNext()) {
         ToolbarObj = (TAppToolbarObject)iterator.next();
         if ( charutil.strcmpi(ToolbarObj.ToolbarID, LastToolbarID) != 0 )
         {
            if (ToolbarObj.IncludeInMain
                  && (ViewTreeEnabled || !ToolbarObj.ToolbarID.equalsIgnoreCase("Aspect_Common_Toolbar_Header"))) {
               // Make the toolbar as a component and place it in the desktop panel.
               ToolBar = Application.AppToolbar.makeToolbar(this, ToolbarObj.ToolbarID);

               switch ( ToolbarObj.Location )
               {
                  case 0: /* 0 Top */
                     pp.add( ToolBar, BorderLayout.NORTH );
                     break;

                  case 1: /* 1 Header */
                     pp.add( ToolBar, BorderLayout.NORTH );
                     break;

                  case 2: /* 2 Left */
                     ToolBar.setOrientation(SwingConstants.VERTICAL);
                     ToolBar.updateUI();
                     pp.add( ToolBar, BorderLayout.WEST );
                     break;

                  case 3: /* 3 Bottom */
                     pp.add( ToolBar, BorderLayout.SOUTH );
                     break;

                  case 4: /* 4 Right */
                     ToolBar.setOrientation(SwingConstants.VERTICAL);
                     ToolBar.updateUI();
                     pp.add( ToolBar, BorderLayout.EAST );
                     break;

                  case 5:
                     getContentPane().add(ToolBar, BorderLayout.NORTH);
                     break;

                  case 6:
                     getContentPane().add(ToolBar, BorderLayout.SOUTH);
                     break;

               }  // switch
            }
            LastToolbarID = ToolbarObj.ToolbarID.toString();
         }  // if
      }  // while

      if ( !ARefreshOnly )
      {
   appendToLog("TMainWin", "createAndShowGUI", Thread.currentThread(), null, 3, "Initializing desktop");
			Desktop = new TDesktopPane(this);
			Desktop.setPreferredSize(new Dimension(dlgWidth, dlgHeight));
			Desktop.setBackground(getBackground());

			Desktop.setDoubleBuffered(true);

			if ( ViewTreeEnabled )
			{
				// Create and initialize the desktop navigator.
				TAppDriversObject AppDriversObj = Application.AppDrivers.getAppDriversObject("Aspect_Common_Desktop");

				DesktopNavigator = new TDesktopNavigator(this);
				DesktopNavigator.setSize(DesktopSize);
				DesktopNavigator.setPreferredSize(new Dimension(dlgWidth, dlgHeight));
				DesktopNavigator.addBackgroundPanel(AppDriversObj.DriverID.toString());

				NavigatorSplitPane = new TDesktopSplitPane(JSplitPane.HORIZONTAL_SPLIT);
				NavigatorSplitPane.setUI(new TDesktopSplitPaneUI(JSplitPane.HORIZONTAL_SPLIT));

				NavigatorSplitPane.setDividerLocation(0);
				NavigatorSplitPane.setDividerSize(7);
				NavigatorSplitPane.setOneTouchExpandable(true);
				NavigatorSplitPane.setContinuousLayout(true);

				boolean ShowMessageLog = false;
				if ( ShowMessageLog )
				{
					MessageLogSplitPane = new TDesktopSplitPane(JSplitPane.VERTICAL_SPLIT);
					MessageLogSplitPane.setUI(new TDesktopSplitPaneUI(JSplitPane.VERTICAL_SPLIT));
					MessageLogSplitPane.setDividerLocation(DesktopSize.height);

					MessageLogSplitPane.setDividerSize(7);
					MessageLogSplitPane.setOneTouchExpandable(true);
					MessageLogSplitPane.setContinuousLayout(true);
				}

				NavigatorSplitPane.setTopComponent(DesktopNavigator);
				NavigatorSplitPane.setBottomComponent(Desktop);

				if ( ShowMessageLog )
				{
					MessageLogSplitPane.setTopComponent(NavigatorSplitPane);
					MessageLogSplitPane.setBottomComponent(DesktopMessageLog);
					getContentPane().add(MessageLogSplitPane, BorderLayout.CENTER);
				}
				else
					getContentPane().add(NavigatorSplitPane, BorderLayout.CENTER);
			}
			else
			{
				Desktop.setSize(DesktopSize);
				Desktop.setPreferredSize(new Dimension(dlgWidth, dlgHeight));
				getContentPane().add(Desktop, BorderLayout.CENTER);
			}
      }

      // Add the default desktop background to the desktop.
      Desktop.addBackgroundPanel(Application.getTokenValue("DefaultNavigator"));

      enableSelveliaCommands(false);
      enableMainWinToolbarDriverCommands(false, null);
   }  // createAndShowGUI()

   public void showGUI() {
      setLocationRelativeTo(null);
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
	    	  InShowGui = true;
	    	  pack();
	    	  
	    	  String homeDir   = Application.getHomeDir();
	    	  String restartFN = homeDir + "restart.txt";
	    	  File   restartFile = new File(restartFN);
	    	  if (restartFile.exists())
	    		 setState(Frame.ICONIFIED);
	    	  else
	    		 if (StartMinimized) setState(Frame.ICONIFIED);
	    	  
	    	  setVisible(true);
	    	  Application.setTokenValue("AspectGuiDisplayed", "yes");
	    	  InShowGui = false;
          }
      });
   }
   
   public void initializeSystemTray() {
      appendToLog("TMainWin", "initializeSystemTray", Thread.currentThread(), null, 3, "initializeSystemTray() started");
      try {
         if ( RunInSystemTray )
            SystemTrayIcon = new TSystemTrayIcon(this);
      } catch ( Exception E ) {
         appendToLog("TMainWin", "initializeSystemTray", Thread.currentThread(), E, 4, "Error in initializeSystemTray()");
      }
   }  // initializeSystemTray()


   public void filterTreeNodeChanged(TScrollFilterTreeNodeEvent AEvent)
   {
      TScrollFilterTreeNode Node = AEvent.getSource();
      String ScriptID = "TreeNodeSelected_" + Node.DriverID;
      if ( Application.AppScripts.isResourceDefined(ScriptID) )
      {
         TExecScript ExecScript = new TExecScript(ScriptID, null, null);
         ExecScript.setParameters(Integer.toString(Node.Record));
         ExecScript.start();
      }
      else
         System.out.println("Script not defined: " + ScriptID);
   }  // filterTreeNodeChanged()


   public TScrollToolbar getToolbar(String AToolbarID)
   {
      int Count = getContentPane().getComponentCount();
      for (int i=0; i<Count; i++) {
         Component comp = getContentPane().getComponent(i);
         if ( comp instanceof TScrollToolbar && ((TScrollToolbar)comp).ID.equalsIgnoreCase(AToolbarID) )
            return (TScrollToolbar)comp;
      }
      if ( Desktop != null )
         return Desktop.getToolbar(AToolbarID);
      return null;
   }  // getToolbar()


   public ArrayList getActiveToolbars()
   {
      ArrayList theList = null;
      int Count = getContentPane().getComponentCount();
      for (int i=0; i<Count; i++) {
         Component comp = getContentPane().getComponent(i);
         if ( comp instanceof TScrollToolbar ) {
            if ( theList == null )
               theList = new ArrayList();
            theList.add(comp);
         }
      }
      return theList;
   }  // getActiveToolbars()


   public String enableToolbar(String AToolbarID, boolean AEnable)
   {
      if ( AEnable )
      {
         if ( getToolbar(AToolbarID) != null )
            return "ok";

         ArrayList elements = Application.getResourceElements(11, AToolbarID);
         if ( elements == null || elements.size() == 0 )
         {
            String Msg = "Unrecognized or empty toolbar ID: " + AToolbarID;
            appendToLog("TMainWin", "enableToolbar", Thread.currentThread(), null, 4, Msg);
            return Msg;
         }

         Container pp = getContentPane();
         if ( NavigatorSplitPane != null )
            pp = Desktop.getContentPanel();

         TScrollToolbar ToolBar = Application.AppToolbar.makeToolbar(this, AToolbarID);
         switch ( ((TAppToolbarObject)elements.get(0)).Location )
         {
            case 0:
            case 1:
               pp.add( ToolBar, BorderLayout.NORTH );
               break;

            case 2:
               ToolBar.setOrientation(SwingConstants.VERTICAL);
               ToolBar.updateUI();
               pp.add( ToolBar, BorderLayout.WEST );
               break;

            case 3:
               pp.add( ToolBar, BorderLayout.SOUTH );
               break;

            case 4:
               ToolBar.setOrientation(SwingConstants.VERTICAL);
               ToolBar.updateUI();
               pp.add( ToolBar, BorderLayout.EAST );
               break;

            case 5:
               getContentPane().add(ToolBar, BorderLayout.NORTH);
               break;

            case 6:
               getContentPane().add(ToolBar, BorderLayout.SOUTH);
               break;

            default:
               System.out.println("Unrecognized toolbar layout");
               break;
         }  // switch
         ToolBar.setVisible(true);
         Desktop.resizeComponents();
         if ( DesktopNavigator != null )
            DesktopNavigator.resizeComponents();
         if ( DesktopMessageLog != null )
            DesktopMessageLog.resizeComponents();
      }
      else
      {
         if ( AToolbarID.equalsIgnoreCase("ActivityLogStatusBar") && Application.getDevelopmentMode() == 0 )
            return "ok";

         TScrollToolbar ToolBar = getToolbar(AToolbarID);
         if ( ToolBar != null )
         {
            ToolBar.setVisible(false);
            getContentPane().remove(ToolBar);
            Desktop.getContentPanel().remove(ToolBar);
            ToolBar.dispose();
            Desktop.resizeComponents();
            if ( DesktopNavigator != null )
               DesktopNavigator.resizeComponents();
            if ( DesktopMessageLog != null )
               DesktopMessageLog.resizeComponents();
         }
      }
      return "ok";
   }  // enableToolbar()


   public void refreshGUI()
   {
      ((AKDockLayout)getContentPane().getLayout()).clearAll();
      Component[] compChildren = getContentPane().getComponents();
      for (int i=0; i<compChildren.length; i++) {
         if ( compChildren[i] instanceof TToolBar ) {
            ((TToolBar)compChildren[i]).dispose();
            getContentPane().remove(compChildren[i]);
         }
         else if ( compChildren[i] instanceof JMenuBar )
            getContentPane().remove(compChildren[i]);
      }
      // toolbars that an earlier refresh placed on the desktop's panel
      compChildren = Desktop.getContentPanel().getComponents();
      for (int i=0; i<compChildren.length; i++) {
         if ( compChildren[i] instanceof TToolBar ) {
            ((TToolBar)compChildren[i]).dispose();
            Desktop.getContentPanel().remove(compChildren[i]);
         }
      }
      Desktop.removeBackgroundPanel();
      createAndShowGUI(true);
      enableSelveliaCommands(false);

      // Rebuild the window menu entries of the open windows.
      JInternalFrame[] Array = Desktop.getAllFrames();
      if ( Array.length > 0 )
      {
         enableSelveliaCommands(true);
         JMenu WindowsMenu = getWindowMenu();
         if ( WindowsMenu != null )
         {
            WindowsMenu.addSeparator();
            for (int i=0; i<Array.length; i++) {
               if ( Array[i] instanceof TSelveLia )
                  SelveLiaOpened((TSelveLia)Array[i], ((TSelveLia)Array[i]).WindowID);
            }
         }
         Desktop.setSelectedFrame(Desktop.getSelectedFrame());
      }
   }  // refreshGUI()


	public void reloadResources()
   {
      if (!IsReloading) {
         IsReloading = true;
         Thread myResourceLoadThread = new Thread() {
            public void run() {
               Aspect.reloadResources();
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
					  Component[] compChildren = getContentPane().getComponents();
						for (int i=0; i<compChildren.length; i++)
						   ((JComponent)compChildren[i]).updateUI();
                     getContentPane().invalidate();
                     validate();
                     repaint();
                     IsReloading = false;
                  }
               });
            }
         };
         myResourceLoadThread.setPriority(Thread.MIN_PRIORITY);
         myResourceLoadThread.start();
      }
   }


   public boolean isReloading() {
      return IsReloading;
   }

   public void startNetworkServers() {
      if ( StartNameServer )
         startNameServer();
      if ( StartDriverServer )
         startDriverServer();
      if ( Application.AppDrivers.isResourceDefined("TaskScheduler") ) {
         TaskScheduler = TFormulaEvaluator.enableTaskScheduler("TaskScheduler", false);
         TaskScheduler.setEnabled(EnableTaskScheduler);
      }
   }

	public void startNameServer()
	{
	   appendToLog("TMainWin", "startNameServer", Thread.currentThread(), null, 9, "Starting name server" );

	   StartNameServer = true;
		SwingUtilities.invokeLater(new Runnable()
		{
		   public void run()
		   {
		      NameServer = new TNameServer(Application, NetworkSettings);
		      NameServer.start();
		   }  // run()
		});
	}  // startNameServer()


   public void startDriverServer() {
      appendToLog("TMainWin", "startDriverServer", Thread.currentThread(), null, 9, "Starting driver server" );
      StartDriverServer = true;
      DriverServer = new TDriverServer(Application, NetworkSettings, DriverServerPort, Application.getTokenValue("DriverServerParams"));
      DriverServer.start();
    }


    public void refreshDesktop() {
        Desktop.refreshDesktop();
    }
	
	
	public void actionPerformed(ActionEvent AEvent)
   /*
    *  Prints the details of the action event.
    *
    *@param  AEvent  Event to print
    */
   {
      boolean	Debug = true;
      
      StringBuilder SB = new StringBuilder(AEvent.getActionCommand());        // Action to perform.
      
      if (Debug) {
            System.out.println("Command=" + AEvent.getActionCommand());
            System.out.println("Class=" + AEvent.getClass());
            System.out.println("ID=" + AEvent.getID());
            System.out.println("Modifier=" + AEvent.getModifiers());
            System.out.println("Source=" + AEvent.getSource());
      }
   }
   // actionPerformed()
	
   public Cursor setWaitCursor(Component AComponent, Cursor ACursor)
  /**
   * Sets the given cursor, or the wait cursor if none is given.
   *
   *@param  AComponent  Component whose cursor is set
   *@param  ACursor     Cursor to set, or null for the wait cursor
   *@return             The previous cursor
   */
   {
      Cursor Return = AComponent.getCursor();;
      if( ACursor == null )
         AComponent.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
      else
         AComponent.setCursor(ACursor);
         
      return Return;
   }
   

	public void executeDriverCommand(String ADriverCommand, String AParameters)
	{
      if ( !(Desktop.getSelectedFrame() instanceof TSelveLia) )
         return;
      TSelveLia SelveLia = (TSelveLia)Desktop.getSelectedFrame();

     //If the current selected frame is a dialog skip and do not show the user.
     if (SelveLia.isInDialog()) return;

      SelveLia.TablePanel.Table.executeDriverCommand(ADriverCommand, AParameters);
	}

	
	public boolean executeActionObject(AbstractAction AActionObject, TScrollTablePanel ATablePanel)
   /*
    *  Executes the given action object.
    *
    *:Returns:       false if the action was cancelled
    */
   {
      Object activeNode = null;

      TSelveLia SelveLia = null;
      TScrollTable Table = null;
      StringBuilder SB1 = new StringBuilder();
      boolean dialogOpen = false;
      boolean returnValue = true;
      int ActionType = ((Integer)AActionObject.getValue("ActionType")).intValue();
      String ActionDriverID = (String)AActionObject.getValue("ActionDriverID"),
             ActionDraroTia = (String)AActionObject.getValue("ActionDraroTia"),
             ActionParameters = (String)AActionObject.getValue("ActionParameters"),
             ActionScriptID = (String)AActionObject.getValue("ActionScriptID"),
             ActionReportID = (String)AActionObject.getValue("ActionReportID");

      if ( ActionParameters != null )
         ActionParameters = Application.parse_tokens(SB1, ActionParameters);
      SB1.setLength(0);
      SB1.append("Action: ").append(TAppAction.AppActionDescription[ActionType]);
      if ( (ActionDriverID != null) && (ActionDriverID.length() > 0) )
       SB1.append("  Driver: ").append(ActionDriverID);
      if ( (ActionParameters != null) && (ActionParameters.length() > 0) )
         SB1.append("  Parameters: ").append(ActionParameters);

      appendToLog("TMainWin", "executeActionObject", Thread.currentThread(), null, 12, SB1.toString());
      TInternalFrame selectedFrame = (TInternalFrame)Desktop.getSelectedFrame();
      if ((selectedFrame != null && selectedFrame instanceof TSelveLia)) {
    	  SelveLia = (TSelveLia)selectedFrame;
    	  if (SelveLia.isInDialog()) dialogOpen = true;
      }
      if  (ATablePanel==null) {
    	  if (SelveLia!=null)
    	    Table = SelveLia.TablePanel.Table;
      }
      else
         Table = ATablePanel.Table;

      TExecDialog  Dialog = TExecDialog.getCurrentDialog();
      switch ( ActionType )
      {
         case 2:
            execClassMethod(ActionParameters);
            break;

         case 3:
         	String[] arES = charutil.getSubStringArray(ActionParameters, '=', true);
            if (arES!=null && arES.length==2) {
            	Application.setTokenValue(arES[0], arES[1]);
            }
            break;

         case 5:
            executeSelveLia(ActionDriverID);
            break;

         case 11:
            if ( selectedFrame != null && (SelveLia==null || !dialogOpen) )
               selectedFrame.dispose();
            break;

         case 13:
            if ( selectedFrame != null && (SelveLia==null || !dialogOpen) )
               cascadeWindows();
            break;

         case 14:
            if ( selectedFrame != null && (SelveLia==null || !dialogOpen) )
               tileWindows();
            break;

         case 15:
            if ( selectedFrame != null && (SelveLia==null || !dialogOpen) )
               closeAllWindows();
            break;

         case 16:
            if (!dialogOpen) {
               reloadResources();
            }
            break;

         case 17:
            if (!dialogOpen && !executeDialog(ActionDriverID, charutil.ival(ActionParameters)).equalsIgnoreCase("ok"))
               returnValue = false;
            break;

         case 28:
            exec.launchViewer(ActionParameters);
            break;

         case 29:
            exec.playMedia(ActionParameters);
            break;

         case 30:
            activateWindowWithID( ((Integer)AActionObject.getValue("WindowID")).intValue() );
            break;

         case 31:
            if (Dialog != null) {
               Dialog.executeDriverCommand(ActionDraroTia, ActionParameters);
               break;
            }
            if (Table != null)
               Table.executeDriverCommand(ActionDraroTia, ActionParameters);
            break;

         case 38:
            exec.launchApplication(ActionParameters);
            break;

         case 39:
            if (Table!=null && !dialogOpen) {
               System.out.println("Send driver command message: " + ActionDraroTia + " Params=" + ActionParameters);
               Table.sendDraroTiaMsg(ActionDraroTia, ActionParameters);
            }
            break;

         case 40:
            executeScript(ActionScriptID);
            break;

         case 41:
            openTelmeVik(ActionReportID);
            break;

         case 42:
            setDesktop(ActionDriverID);
            break;

         default:
            break;
      }                // switch

      return returnValue;
   }                // executeActionObject()


   public void actionObjectSelected(final TActionObject AActionObject) {
      // Execute the action on the event dispatching thread.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            executeActionObject(AActionObject, null);
         }  //  run()
      });
   }

   public void listMainCommands() {
	   TAppMainObject MainObj;

	   StringBuilder S1 = new StringBuilder();
		for (int i=0; i<Application.AppMain.ResourceColl.size(); i++) {
			MainObj = (TAppMainObject)Application.AppMain.ResourceColl.get(i);
			S1.setLength(0);
			S1.append("Name: ").append(MainObj.TokenID);
			S1.append("\tValue: ").append(MainObj.Value.toString());
			System.out.println(S1.toString());
		}

   }

	public void execute_main_commands(String sSelectedCmd)
	{
		int i;

		TAppMainObject MainObj;
		TActionObject ActionObj;

		StringBuilder S1 = new StringBuilder();
		StringBuilder S2 = new StringBuilder();

		for (i=0; i<Application.AppMain.ResourceColl.size(); i++) {
			MainObj = (TAppMainObject)Application.AppMain.ResourceColl.get(i);

			if ( MainObj.TokenID.equalsIgnoreCase(sSelectedCmd) )
			{
				S1.setLength(0);
				S1.append(MainObj.Value.toString());
				Application.parse_tokens(S1, S1);
				ActionObj = Application.AppAction.getActionObject(S1.toString());
	
				// If an action is specified then execute it.
				if ( ActionObj != null )
					executeActionObject(ActionObj, null);
				else
					// Execute command as a class function.
					execClassMethod(S1.toString());
			}
		}
	}  // execute_main_commands()


	public void executeScript(String AScriptID)
   {
      TScrollTable Table = null;
      JInternalFrame selectedFrame = Desktop.getSelectedFrame();
      if(selectedFrame instanceof TSelveLia) {
        Table = ((TSelveLia)selectedFrame).TablePanel.Table;
        Table.stopEditing();
      }
      new TExecScript( AScriptID, Table, null).start();
   }  // executeScript()


   public void openTelmeVik(String AReportID)
	{
		TAppReportsObject AppReportsObj = Application.AppReports.getAppReportsObject(AReportID);

		if ( AppReportsObj == null )
		{
			appendToLog("MainWin", "openTelmeVik", Thread.currentThread(), null, 4, "Cannot locate report with ID '" + AReportID + "'");
			return;
		}

		final TTelmeVik TelmeVik = new TTelmeVik(AppReportsObj);
		TelmeVik.createAndShowGUI();
	}

	public void executeSelveLia(String[] AParameters)
	{
		executeSelveLia(AParameters[0]);
	}

	public void executeSelveLia(String ADriverID)
/**
 * Invoked by an action field in an action record.
 *
 *@param  ADriverID  ID of the driver to show
 */
   {
      Object AppActionObj = null;
      TExecSelveLiaThread ExecWinThread = null;
      StringBuilder SB1 = new StringBuilder();
      TSelveLia SelveLia = null;
      TAppDriversObject AppDriversObj = Application.AppDrivers.getAppDriversObject(ADriverID);
      
      if (AppDriversObj!=null) {
         Application.parse_tokens(SB1, AppDriversObj.TableID);
         TAppTablesObject AppTablesObj = (TAppTablesObject) Application.AppTables.getResourceElements(SB1.toString()).get(0);
         if (AppTablesObj.SingleInstance) {
            SelveLia = getSelveLiaWithDriverID(AppDriversObj
                .DriverID.toString());
            if (SelveLia != null) {
               try {
                  SelveLia.setSelected(true);
               }
               catch ( Exception E ) {
               }
               return;
            }
         }
         ExecWinThread = new TExecSelveLiaThread(AppDriversObj, ADriverID);
         ExecWinThread.start();

      } else
         JOptionPane.showMessageDialog(null, "Cannot locate driver resource: " + ADriverID, "Information", JOptionPane.INFORMATION_MESSAGE);
   }  // executeSelveLia()

     class TExecSelveLiaThread
         extends Thread
 {
     TAppDriversObject AppDriversObj = null;
     String DriverID = "";
     StringBuilder Str1 = new StringBuilder();
     boolean IsInitialized = false;
            
     public TExecSelveLiaThread(TAppDriversObject aAppDrivers, String ADriverID)
     {
         super("TExecSelveLiaThread-" + ADriverID);
         AppDriversObj = aAppDrivers;
         DriverID = ADriverID;
     }

     public void run(){
             Object RunOnOpenElement = null;
             String[] stringArray = null;
             int k;
             boolean returnFromONO = false;
             TAppActionObject AppActionObj;
             TAspectDriver driver;

      if (AppDriversObj.ExecuteOnOpenMethod.length() > 0) {
         Application.parse_tokens(Str1,  AppDriversObj.ExecuteOnOpenMethod);
         stringArray = charutil.
             getSubStringArray(Str1,
                               '|',
                               true);
         if (stringArray != null) {
            for (k = 0;
                 !returnFromONO &&
                 k < stringArray.length;
                 k++) {
               RunOnOpenElement = execClassMethod(stringArray[k]);
               if (RunOnOpenElement != null &&
                   RunOnOpenElement instanceof Boolean &&
                   !( (Boolean)
                     RunOnOpenElement).
                   booleanValue()) {
                  returnFromONO = true;
               }
            }
         }
      }
      if (!returnFromONO) {
         if (AppDriversObj.ExecuteOnOpenAction.length() >
             0) {
            Application.parse_tokens(Str1,  AppDriversObj.ExecuteOnOpenAction);
            stringArray = charutil.
                getSubStringArray(Str1,
                                  '|',
                                  true);
            if (stringArray != null) {
               for (k = 0;
                    !returnFromONO &&
                    k < stringArray.length;
                    k++) {
               	  AppActionObj = Application.AppAction.getAppActionObject(stringArray[k]);	                    
                  if (AppActionObj != null) {
                     if (!executeActionObject(AppActionObj.ActionObject, null))
                        returnFromONO = true;
                  }
               }
            }
         }
      }
      if (!returnFromONO) {
         if (AppDriversObj.ExecuteOnOpenScript.
             length() > 0) {
            TExecScript ScriptThread = new
                TExecScript(AppDriversObj.ExecuteOnOpenScript,
                            null, null);
                            ScriptThread.start();
            if (AppDriversObj.WaitForScript) {
               while (ScriptThread.isAlive()) {
                  Thread.yield();
                  if (Math.random() < 0.1) {
                     try {
                         Thread.sleep(1);
                     } catch (Exception e){}
                  }
               }
            }
         }
      }

      if (!returnFromONO) {
         Cursor WaitCursor = setWaitCursor(Aspect.MainWin, null);
         driver = new TAspectDriver(Application, AppDriversObj,
                            1, true, "");
         setWaitCursor(Aspect.MainWin, WaitCursor);
         if(driver != null && driver.isValid()){
           driver.initCollections();
           driver.createUndoManager();
           arSelveLiaDriversToShow.add(driver);
           showSelveLia();		//execute this on the event thread
         } else {
           driver.dispose();
           driver = null;
         }
      }
       IsInitialized = true;
     }
 }
 // TExecSelveLiaThread
 
 public void showSelveLia() {
	 SwingUtilities.invokeLater(new Runnable() {
		 public void run() {
			while (arSelveLiaDriversToShow.size()>0) {
				TAspectDriver driver = (TAspectDriver)arSelveLiaDriversToShow.get(0);
				showSelveLia(driver);
				arSelveLiaDriversToShow.remove(0);
			}
		 }
	 });
 }
 
 //This function must be called from the AWT-EventQueue thread.
 public void showSelveLia(TAspectDriver driver) {
       TAppDriversObject AppDriversObj = driver.AppDriverObj;
       String FrameTitle = makeUniqueWindowName(AppDriversObj.Description .toString());
       TSelveLia newSelveLia = new TSelveLia( this, FrameTitle, Desktop,
				 Application, AppDriversObj, driver, getNextWindowID() );
		SelveLiaOpened(newSelveLia, newSelveLia.WindowID);
		newSelveLia.createAndShowGUI();
       
}

   public void executeDriverPreActions(final TAppDriversObject AAppDriversObject)
	{
      boolean bReturn = false;  
      Object placholderObject = null;
      String[] StringArray;

		// Execute the on open method
      if ( AAppDriversObject.ExecuteOnOpenMethod.length() > 0 )
		{
        StringBuilder Str1 = new StringBuilder();
 		Application.parse_tokens(Str1, AAppDriversObject.ExecuteOnOpenMethod);
        StringArray = charutil.getSubStringArray(Str1, '|', true);

        // If any methods were specified then call each one. If any one of them returns
        // false then the rest will not be called.
         if ( StringArray != null )
         {
            for (int y=0; !bReturn && y<StringArray.length; y++ )
            {
                placholderObject = TMainWin.execClassMethod(StringArray[y]);
                if(placholderObject != null){
                 if((placholderObject instanceof Boolean) && (!((Boolean)placholderObject).booleanValue())) {
                    bReturn = true;
                  }
                }
            }
         }
		}  // if


		// Execute any on open actions that are specified
		if (!bReturn && (AAppDriversObject.ExecuteOnOpenAction.length() > 0))
		{
        StringBuilder Str1 = new StringBuilder();
        TAppActionObject AppActionObj;
		Application.parse_tokens(Str1, AAppDriversObject.ExecuteOnOpenAction);
        StringArray = charutil.getSubStringArray(Str1, '|', true);

         // If any actions were specified then execute each one.
         if (StringArray!=null) {
            for (int i=0; !bReturn && i<StringArray.length; i++)
            {
               // Get the action resource
			   AppActionObj = Application.AppAction.getAppActionObject(StringArray[i]);

               // Execute the action
               if ( AppActionObj != null )
               {
                  if ( !executeActionObject(AppActionObj.ActionObject, null) )
                     bReturn = true;
		 		}  // if
            }
         }
		}  // if

		if (!bReturn && (AAppDriversObject.ExecuteOnOpenScript.length() > 0))
		{
			// Allocate a thread for the script and launch it.
			TExecScript ScriptThread = new TExecScript(AAppDriversObject.ExecuteOnOpenScript, null,null);
			ScriptThread.start();
			if(AAppDriversObject.WaitForScript){

				while(ScriptThread.isAlive()) {

					 Thread.yield();
	                 if(Math.random() < 0.1){
	                    try  {
	                       Thread.currentThread().sleep(1);
	                    }  catch (Exception e) {

	                    }
	                 }
				}
			}
		}// if

	}  // executeDriverPreActions()
   
	 public static String executeDialog(String AResourceID)
	 {
		 return executeDialog(AResourceID, 0);
	 }
	 
	public static String executeDialog(final String AResourceID, int AMode)
      /*
       *  Open the specified dialog.
       *
       *@param  AResourceID  Driver resource ID of the dialog
       */
   {
      Object AppActionObj = null;
      Object RunOnOpen = null;
      String[] stringArray = null;
      StringBuilder Str1 = new StringBuilder();

		// Get the driver resource for the dialog.
      String ReturnValue = "";
		TAppDriversObject AppDriversObj = Application.AppDrivers.getAppDriversObject(AResourceID);
		if ( AppDriversObj != null )
		{
         Aspect.MainWin.getCursor();
         Aspect.MainWin.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         if (AppDriversObj.ExecuteOnOpenMethod.length() > 0) {
            Application.parse_tokens(Str1, AppDriversObj.ExecuteOnOpenMethod);
            stringArray = charutil.getSubStringArray(Str1,'|',true);
            if (stringArray != null) {
                for (int k = 0; k < stringArray.length; k++) {
                    RunOnOpen = TMainWin.execClassMethod(stringArray[k]);
                    if (RunOnOpen != null && RunOnOpen instanceof Boolean &&
                        !((Boolean) RunOnOpen).booleanValue()) {
                        return "Cancel";
                    }
                }
            }
 			}
 			if (AppDriversObj.ExecuteOnOpenAction.length() > 0) {
                Application.parse_tokens(Str1, AppDriversObj.ExecuteOnOpenAction);
                stringArray = charutil.getSubStringArray(Str1,'|',true);
                if (stringArray != null) {
                    for (int k = 0; k < stringArray.length; k++) {
                        TAppActionObject AppActionObject = Application.AppAction.getAppActionObject(stringArray[k]);
                        if (AppActionObject != null && !Aspect.MainWin.executeActionObject(AppActionObject.ActionObject, null)) {
                            return "Cancel";
                        }
                    }
                }
 			}
 			if (AppDriversObj.ExecuteOnOpenScript.length() > 0) {
                TExecScript Script = new TExecScript(AppDriversObj.ExecuteOnOpenScript, null,null);
                Script.start();
                if (AppDriversObj.WaitForScript) {
                    while (Script.isAlive()) {
                        Thread.yield();
                        if (Math.random() < 0.1) {
                            try {
                                Thread.sleep(1);
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
            } // if
            Aspect.MainWin.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            TExecDialog Dialog = new TExecDialog(AppDriversObj, AMode);
            ReturnValue = Dialog.executeDialog();
            if (AppDriversObj.ExecuteOnCloseMethod.length() > 0) {
                Application.parse_tokens(Str1, AppDriversObj.ExecuteOnCloseMethod);
				stringArray = charutil.getSubStringArray(Str1,'|',true);
                if (stringArray != null) {
                    for (int k = 0; k < stringArray.length; k++) {
                        RunOnOpen = TMainWin.execClassMethod(stringArray[k]);
                    }
                }
 			}
 			if (AppDriversObj.ExecuteOnCloseAction.length() > 0) {
                Application.parse_tokens(Str1, AppDriversObj.ExecuteOnCloseAction);
				stringArray = charutil.getSubStringArray(Str1,'|',true);
                if (stringArray != null) {
                    for (int k = 0; k < stringArray.length; k++) {
                        TAppActionObject AppActionObject = Application.AppAction.getAppActionObject(stringArray[k]);
                        if (AppActionObject != null) {
                            Aspect.MainWin.executeActionObject(AppActionObject.ActionObject, null);
                        }
                    }
                }
 			}
 			if (AppDriversObj.ExecuteOnCloseScript.length() > 0) {
                new TExecScript(AppDriversObj.ExecuteOnCloseScript, null, null).
                    start();
            }

            if (Desktop != null) {
                Desktop.updateComboBoxCollections();
            }
            // Run the follow-up command returned by the dialog.
            final String finalReturnValue = ReturnValue;
            Thread ReturnTransactionsThread = new Thread() {
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (finalReturnValue.toUpperCase().startsWith("ACTION.")) {
								String ac = finalReturnValue.substring(7);
								TAppActionObject AppActionObject = Application.AppAction.getAppActionObject(ac);
								if(AppActionObject != null){
						    	Aspect.MainWin.executeActionObject(AppActionObject.ActionObject, null);
								}
							}
							else if (finalReturnValue.toUpperCase().startsWith("SCRIPT.")) {
								String script = finalReturnValue.substring(7);
						    	Aspect.MainWin.executeScript(script);
							}
							else if (finalReturnValue.toUpperCase().startsWith("DIALOG.")) {
						        String[] msg = charutil.getSubStringArray(finalReturnValue.substring(7), '?', true);
						        if (msg != null && msg.length>0) {
									String dialog = msg[0];
									int mode = 0;
									if (msg.length>1)
										mode = charutil.ival(msg[1]);
								    	TMainWin.executeDialog(dialog, mode);
								}
							}
							else if (finalReturnValue.toUpperCase().startsWith("DRAROTIA.")) {
						        String[] msg = charutil.getSubStringArray(finalReturnValue.substring(10), ',', true);
                 				if (msg != null) {
                 					if(msg.length == 1){
										Aspect.MainWin.executeDriverCommand(msg[0],"");
                 					}
                 					else{
										Aspect.MainWin.executeDriverCommand(msg[0], msg[1]);
                 					}
			                 	}
							}
						}
                    });
                }
            };
            ReturnTransactionsThread.setPriority(Thread.MIN_PRIORITY);
         ReturnTransactionsThread.start();

         }
         else
         JOptionPane.showMessageDialog(null, "Cannot locate driver resource: " +   AResourceID, "Information", JOptionPane.INFORMATION_MESSAGE);
      
		return ReturnValue;
   }  // executeDialog()
	 

   public static Object execClassMethod(String AMethod)
	{
   	TFormulaEvaluator eval = new TFormulaEvaluator(aspect.TMainWin.Application);
      Object ret = null;
      StringBuilder SB = new StringBuilder();
      StringBuilder SClass = new StringBuilder();
		String[] arStrTmp2 = null;
		boolean bFound = true;
		StringBuilder S = new StringBuilder(AMethod);
		StringBuilder SB1 = new StringBuilder();
		// Collect the class name from the dotted prefix before the method call.
		while(bFound) {
			int leftPos = charutil.pos('.', S);
			int rightPos = charutil.pos('(', S);
			if (leftPos<0 || leftPos>=rightPos) {
				bFound = false;
				break;
			}
			charutil.getsubstring(SB1, S, 0, '.', true);
			if (!charutil.nullstr(SClass))
				SClass.append('.');
			SClass.append(SB1);
		}
		charutil.getsubstring(SB, S, 0, '(', true);
		if (S.charAt(S.length()-1)==')')
			charutil.left(S, S, S.length()-1);
			String[] arStrArguments = charutil.getSubStringArray(S, ',',false);
		
			int iTotal = 0;
			if (arStrArguments!=null)
				iTotal = arStrArguments.length;

			if (iTotal>0) {
				arStrTmp2 = new String[iTotal];
			}
			for (int i = 0; i < iTotal; i++) {
				arStrTmp2[i] = TFormulaEvaluator.convertToString(eval.getFormulaValue(arStrArguments[i],0,0));
			}

          TClassLoader ClassObj = new TClassLoader();
	      Class method = ClassObj.loadClass(SClass.toString());
          if (method!=null) {
            if(arStrTmp2 == null){
               ret = ClassObj.executeMethod(method, SB.toString());
            }else{
               ret = ClassObj.executeMethod(method, SB.toString(), arStrTmp2);
            }
          }
         return ret;
	}  // execClassMethod()


   public void setDesktop(String APath)
   {
	if (Desktop!=null && !SettingDesktop) {
		SettingDesktop = true;
		Desktop.addBackgroundPanel(APath);
		SettingDesktop = false;
	}
   }

   public void setDesktopNavigator(final String ADriverID)
	{
		if (DesktopNavigator == null)
			return;

		if ( SettingDesktopNavigator )
			return;

		if ( DesktopNavigator.getDriverID().equalsIgnoreCase(ADriverID) )
			return;

		SettingDesktopNavigator = true;

		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				DesktopNavigator.addBackgroundPanel(ADriverID);
				SettingDesktopNavigator = false;
			}  // run()
		});
	}


	public void setDesktopMessageLog(final String ADriverID)
	{
		if ( SettingDesktopMessageLog )
			return;

		if ( DesktopMessageLog == null )
			return;

		if ( DesktopMessageLog.getDriverID().equalsIgnoreCase(ADriverID) )
			return;

		SettingDesktopMessageLog = true;

		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				DesktopMessageLog.addBackgroundPanel(ADriverID);
				SettingDesktopMessageLog = false;
			}
		});
	}  // setDesktopMessageLog()


	public TDesktopPane getDesktop()
	{
		return Desktop;
	}  // getDesktop()


	private static boolean  SettingDesktop = false;
	private static boolean  SettingDesktopNavigator = false;
	private static boolean  SettingDesktopMessageLog = false;

	public TScrollTable getTablePanelWithDriverID(String ADriverID)
	{
		TScrollTable Table = null;

		// Check the scroll windows.
		TSelveLia TheWin = getSelveLiaWithDriverID(ADriverID);
		if ( TheWin != null )
			Table = TheWin.TablePanel.Table;
		else
		{
			// Check the dialog windows.
			if ( Table == null )
			{
				TExecDialog ExecDialog = TExecDialog.getCurrentDialog();
				if ( ExecDialog != null )
				{
					TScrollTablePanel TablePanel = ExecDialog.D.getScrollDialogPanel().getTablePanelWithDriverID(ADriverID);
					if ( TablePanel != null )
						Table = TablePanel.Table;
				}
			}
			if ( Table == null )
			{
				TScrollDialog ScrollDialog = TScrollDialog.getCurrentDialog();
				if ( ScrollDialog != null )
				{
					TScrollTablePanel TablePanel = ScrollDialog.getScrollDialogPanel().getTablePanelWithDriverID(ADriverID);
					if ( TablePanel != null )
						Table = TablePanel.Table;
				}
			}

			// Check the desktop
			if ( Table == null && Desktop != null )
			{
				TScrollTablePanel TablePanel = Desktop.getTablePanelWithDriverID(ADriverID);
				if ( TablePanel != null )
					Table = TablePanel.Table;
			}

			// Check the view tree.
			if ( Table == null && DesktopNavigator != null )
			{
				TScrollTablePanel TablePanel = DesktopNavigator.getTablePanelWithDriverID(ADriverID);
				if ( TablePanel != null )
					Table = TablePanel.Table;
			}

			// Check the message log window.
			if ( Table == null && DesktopMessageLog != null )
			{
				TScrollTablePanel TablePanel = DesktopMessageLog.getTablePanelWithDriverID(ADriverID);
				if ( TablePanel != null )
					Table = TablePanel.Table;
			}
		}

		return Table;
	}
	// getTablePanelWithDriverID()


	public int getNextWindowID()
	/*
	 *  Get the next application window identifier number.
	 *@return    Next unique window identifier
	 */
	{
		int Return = NextWindowID++;
		return Return;
	}  // getNextWindowID()


	public int getWindowCount()
	/*
	 *  How many windows are currently active.
	 *@return    Number of internal frames on the desktop
	 */
	{
		int Return = 0;
		Return = Desktop.getAllFrames().length;
		return Return;
	}
	// getWindowCount()


	public boolean isDriverWindowShowing(String ADriverID)
	/*
	 *  Check to see if the specified driver window is presently showing.
	 *@param  ADriverID  Unique name of the driver.
	 *@return            true - window exists and is showing, false - window does't exist or isn't showing.
	 */
	{
		TSelveLia SelveLia = getSelveLiaWithDriverID(ADriverID);
		if ( SelveLia == null )
			return false;

		if ( !SelveLia.TablePanel.Table.isShowing() )
			return false;

		return true;
	}
	// isDriverWindowShowing()


	public void activateWindowWithID(int AWindowID)
	/*
	 *  Locate the window with the specified window identifier number and activate it by selecting it.
	 *@param  AWindowID  Unique identifier for window.
	 */
	{
		JInternalFrame[] Array;

		Array = Desktop.getAllFrames();
		for (int i=Array.length-1; i>=0; i--)
		{
			if(Array[i] instanceof TSelveLia) {
	    		if ( ((TSelveLia)Array[i]).WindowID == AWindowID ) {
	    			try {
						Array[i].setSelected( true );
					} catch ( Exception E ) {

					}
	    		}
	    	}
		}
	}  // activateWindowWithID()


	public TSelveLia getSelveLiaWithID(int AWindowID)
	/*
	 *  Get the JSelveLia window with the specified window ID
	 *@param  AWindowID  The ID of the scroll win
	 *@return            The object if found otherwise null.
	 */
	{
		JInternalFrame[] array;

		// Scan the MDI window array for the object.
		array = Desktop.getAllFrames();
		for (int i=0; i<array.length; i++)
		{
			if ( array[i] instanceof TSelveLia && ((TSelveLia)array[i]).getID() == AWindowID )
			{
				return (TSelveLia)array[i];
			}
		}

		return null;
	}
	// getSelveLiaWithID()


	public TSelveLia getSelveLiaWithDriverID(String ADriverID)
	/*
	 *  Get the JSelveLia window with the specified driver ID
	 *  Scan through all active windows looking for the ID.
	 *@param  ADriverID  Unique driver ID to look for.
	 *@return            Window object or null otherwise
	 */
	{
		JInternalFrame[] Array;

		if(Desktop == null)
			return null;

		Array = Desktop.getAllFrames();
		for (int i=0; i<Array.length; i++)
		{
			if(Array[i] instanceof TSelveLia) {

    			if ( ((TSelveLia)Array[i]).getFileID().equalsIgnoreCase(ADriverID) )
    			{
    				return (TSelveLia)Array[i];
    			}
    		}
		}

		return null;
	}
	// getSelveLiaWithDriverID()


   public JInternalFrame getWindowWithName(String AWindowTitle)
   {
    JInternalFrame[] Array = Desktop.getAllFrames();
      for (int i=0; i<Array.length; i++) {
         if ( Array[i].getTitle().equalsIgnoreCase(AWindowTitle) )
         {
            return Array[i];
         }
      }

      return null;
   }
   // getWindowWithName()


   public synchronized TSelveLia getActiveSelveLia()
/*
 *  Return the selected desktop window if it is a scroll window, otherwise null.
 *@return    The activeSelveLia value
 */
   {
      TInternalFrame SelectedWin = (TInternalFrame)Desktop.getSelectedFrame();
      if ((SelectedWin != null) && (SelectedWin instanceof TSelveLia) )
      {
         return (TSelveLia)SelectedWin;
      }
      return null;
   }    // getActiveSelveLia()


   public String makeUniqueWindowName(String ATitle)
	/*
	 *  Given a basis title for a window, make a title unique from the currently active titles.
	 *@param  ATitle     Basis title for window.
	 *@return            New unique title.
	 */
	{
		String Return;                                  // String to return.
		int    i = 1;

		do
		{
			Return = ATitle;
			if ( i > 1 )
			Return = Return + " (" + Integer.toString(i) + ")";

			i++;
		}
		while ( getWindowWithName(Return) != null );

		return Return;
	}


	public void enableMainWinToolbarDriverCommands(boolean AEnable, ArrayList theList)
	{
		Component[] compChildren = getContentPane().getComponents();
		TScrollToolbarDraroTiaButton DrvCmdButton;
		for (int i=0; i<compChildren.length; i++) {
		   if ( compChildren[i] instanceof TToolBar ) {
			   Component[] compChildren2 = ((TToolBar)compChildren[i]).getComponents();
			   for (int y=0; y<compChildren2.length; y++) {
				  if ( compChildren2[y] instanceof TScrollToolbarDraroTiaButton )
				  {
					 DrvCmdButton = (TScrollToolbarDraroTiaButton)compChildren2[y];
					 DrvCmdButton.getAction().setEnabled(false);   		
					 if (AEnable && theList!=null) {
					       if (theList.contains(DrvCmdButton.getAppToolbarObject().DraroTia))
							  DrvCmdButton.getAction().setEnabled(AEnable);
				     }						     
				  }	  
			   }   
		   }  
			
		}
	}
	
	
	public void enableSelveliaCommands(boolean AEnable)
	{
		Application.AppAction.enableActionType(31 , true);
		Application.AppAction.enableActionType(11 , true);
		Application.AppAction.enableActionType(15 , true);
		Application.AppAction.enableActionType(13 , true);
		Application.AppAction.enableActionType(14 , true);
	}
	// enableSelveliaCommands()

	public JMenu getWindowMenu()
/*
 *  Find the Window menu among the root menus.
 *@return    JMenu for the Window menu or null if not found.
 */
	{
		JMenuItem Item;

		// Scan the root menus for the Window submenu.
		for (int i=0; i<MainMenu.getMenuCount(); i++)
		{
			Item = MainMenu.getMenu(i);
			if ( Item.getText().equalsIgnoreCase("Window") )
				return (JMenu)MainMenu.getMenu(i);
		}  // for

		return null;
	}  // getWindowMenu()


	public void SelveLiaOpened(TInternalFrame ASelveLia, int AWindowID)
	/*
	 *  Add a menu selection for the new window.
	 *@param  ASelveLia  Object for the associated table window.
	 *@param  AWindowID   Unique ID associated with the window. Used to activate the window.
	 */
	{
		JMenu WindowsMenu;         // Windows menu subtree.

		WindowsMenu = getWindowMenu();
		if ( WindowsMenu == null )
			return;

		// If this is the first active window then add a separator to the menu.
		if ( (WindowsMenu.getItemCount() > 0) && (getWindowCount() == 0) )
			((JMenu)WindowsMenu).addSeparator();

		// Add an action object for the new window.
		TActionObject actionObject = new TActionObject(this);
		String title = ASelveLia.getTitle();
		actionObject.putValue(TActionObject.NAME, title);
		actionObject.putValue(TActionObject.SHORT_DESCRIPTION, title);
		actionObject.putValue(TActionObject.LONG_DESCRIPTION, title);
		actionObject.putValue("ActionType", new Integer(30));
		actionObject.putValue("WindowID", new Integer(AWindowID));

		((JMenu)WindowsMenu).add(new JMenuItem(actionObject));
	}  // SelveLiaOpened()


	public void SelveLiaClosed(TInternalFrame ASelveLia, int AWindowID)
	/*
	 *  Remove the menu selection of the closed window.
	 *@param  ASelveLia  Object for the associated table window.
	 *@param  AWindowID   Unique ID associated with the window.
	 */
	{
		JMenu WindowsMenu;             // Windows menu subtree.
		JInternalFrame[] Array = Desktop.getAllFrames();

		int i, WindowCount = 0;
		WindowCount = getWindowCount();

		Runtime.getRuntime().gc();

		Desktop.updateComboBoxCollections();
		WindowsMenu = getWindowMenu();

		if ( WindowsMenu != null )
		{
			// Search the window menu for the closed window.
			// If there are no windows left open then also remove the preceding separator.
			for (i=0; i<WindowsMenu.getItemCount(); i++)
				if ( WindowsMenu.getItem(i) != null )
				{
					if ( WindowsMenu.getItem(i).getText().equalsIgnoreCase(ASelveLia.getTitle()) )
					{
						WindowsMenu.remove(i);
						if ( (WindowCount == 0) && (i > 1) )
							WindowsMenu.remove(i - 1);
					}
				}
		}  // if


		// If the last window was closed then disable all commands that must have an active window.
		if ( WindowCount == 0 )
		{
			enableSelveliaCommands(false);
			enableMainWinToolbarDriverCommands(false, null);
			
			TSelveLia.NewFrameLocation = 0;
			Application.setTokenValue("$SelveLiaID", "");
			Application.setTokenValue("$SelveLiaFileID", "");
			Application.setTokenValue("$SelveLiaDisplayName", "");
			Application.setTokenValue("$SelveLiaDisplayAutoResize", "");
			Application.setTokenValue("$SelveLiaDisplayAdvancedFilter", "");
			MainMenu.requestFocus();			
		}
		else  // There are one or more active windows.
		{
			try
			{
				Array[0].setSelected(true);
				((TSelveLia)Array[0]).TablePanel.Table.requestFocus();
			}
			catch ( Exception E )
			{
			}
		}

		// If there are no windows to cascade then disable the operation.
		if ( WindowCount == 1 )
		{
			Application.AppAction.enableActionType(13 , false);
			Application.AppAction.enableActionType(14 , false);
		}
	}
	// SelveLiaClosed()

	
	public void cascadeWindows()
/*
 *  Cascade the currently active windows.
 */
	{
		JInternalFrame[] Array;
		JInternalFrame ThisWindow = null;               // Current selected window.

		ThisWindow = Desktop.getSelectedFrame();
		Array = Desktop.getAllFrames();

		int x,
			 y,
			 w,
			 h,
			 windWidth,
			 windHeight;
		Rectangle DesktopBounds = Desktop.getBounds();	
		windWidth = (int)(DesktopBounds.width * .2);
		windHeight = (int)(DesktopBounds.height * .2);
		x = 0;
		y = 0;
		w = DesktopBounds.width - windWidth * 2;
		h = DesktopBounds.height - windHeight * 2;
		System.out.println("TMainWin.cascadeWindows()");
		// Make all of the windows non-maximized.
		for (int i=Array.length-1; i>=0; i--) {
			try { Array[i].setMaximum(false); } catch ( Exception E ) { }
		}
		for (int i=Array.length-1; i>=0; i--) {
			if( !Array[i].isIcon())
			{
				try
				{
	    			Array[i].setMaximum(false);
					Array[i].reshape( x, y, w, h );

					x += TSelveLia.FrameDistance;
					y += TSelveLia.FrameDistance;
					if (x + w > Desktop.getWidth()) {
					   x = 0;
					}
					if (y + h > Desktop.getHeight()) {
					   y = 0;
					}
					Array[i].setSelected( true );

				}
				catch ( Exception E ) { }
			}  // if
		}  // for (i)

		try { ThisWindow.setSelected( true ); } catch ( Exception E ) { }
	}  // cascadeWindows()
	
    public void tileWindows()
   /**
	*  Tile the currently active windows.
	*/
    {
      int   i, n = 0,
			row = 0, col = 0,
			x, y, z,
			xew, yew;
 
      JInternalFrame[] Array =  Desktop.getAllFrames();
      for (i=0; i< Array.length; i++) {
         if(!Array[i].isIcon())
         n ++;
      }

      // Two windows are stacked on top of each other.
      if (n==2) {
         for (i=0; i<Array.length; i++) {
       		if( !Array[i].isIcon()) {
	         	try {
					   Array[i].setMaximum(false);
					   Array[i].reshape(0, row * Desktop.getHeight() / 2, Desktop.getWidth(), Desktop.getHeight() / 2);
	         	}  catch ( Exception E ) {
	         		appendToLog("TMainWin", "tileWindows", Thread.currentThread(), E, 4, "Error tiling windows");
	         	}
	         	row++;
       		}
      	}
      	return;
      }

      if (n == 0)
          return;

      x = (int)Math.sqrt(n);     // rows
      y = (int)(n / x);          // columns
      z = (int)(n % x);

      xew = Desktop.getWidth() / y;
      yew = Desktop.getHeight() / x;

      for (i=0; i<Array.length; i++) {
   		if( !Array[i].isIcon())
   		{
	      	try {
					 Array[i].setMaximum(false);
				     Array[i].reshape(col * xew, row * yew, xew, yew);

					  // Fill a column first, then move to the next one.
					  if ( ++row == x )
					  {
							 row = 0;
							 col++;
							 if ( col == (y - z) )
							 {
									x++;
									yew = Desktop.getHeight() / x;
							 }
					  }
			}
			catch ( Exception E ) {
	     		appendToLog("TMainWin", "tileWindows", Thread.currentThread(), E, 4, "Error tiling windows");
			}
   		}
      }
    }  // tileWindows()


	public void closeAllWindows()
	/*
	 *  Close the currently active windows.
	 */
	{
		JInternalFrame[] Array = Desktop.getAllFrames();
		for (int i=0; i<Array.length; i++) {
			Array[i].dispose();
		}
	}  // closeAllWindows()
	
	

	public static void readLocalPrefs(boolean upgrade)
	/**
	 * Load the settings from the local preferences.
	 */
   {
      String sHashID = "";
      TLocalPrefs  LocalPrefs = new TLocalPrefs();

CloseConsoleAfterLoading = LocalPrefs.getCloseConsoleAfterLoading();
      VerboseMode 				 = LocalPrefs.getVerboseMode();
      AllowMultipleInstances = LocalPrefs.getAllowMultipleInstances();
      StartAutomatically = LocalPrefs.getStartAutomatically();
      StartMinimized = LocalPrefs.getStartMinimized();
      EnableTaskScheduler = LocalPrefs.getEnableTaskScheduler();
      StartNameServer = LocalPrefs.getStartNameServer();
      StartDriverServer = LocalPrefs.getStartDriverServer();
      DriverServerPort = LocalPrefs.getDriverServerPort();
      NetworkSettings = new TNetworkSettings();
      NetworkSettings.ComputerName = LocalPrefs.getComputerName().length() > 0 ? LocalPrefs.getComputerName() : netutil.getLocalHostName();
      NetworkSettings.NameServerPort = Application.getTokenValueAsInt("NameServerPort");
      NetworkSettings.NameServerFTPHost = Application.getTokenValue("NameServerFTPHost");
      NetworkSettings.NameServerFTPDirectory = Application.getTokenValue("NameServerFTPDirectory");
      NetworkSettings.NameServerFTPUserName = Application.getTokenValue("NameServerFTPUserName");
      NetworkSettings.NameServerFTPPassword = Application.getTokenValue("NameServerFTPPassword");
      Application.setTokenValue("DefaultTextEditor", LocalPrefs.getDefaultTextEditor());
    	Application.setTokenValue("DefaultHtmlEditor", LocalPrefs.getDefaultHtmlEditor());
    	Application.setTokenValue("DefaultNavigator", LocalPrefs.getDefaultNavigator());
	  
	  // Aspect Hash ID
	  sHashID = LocalPrefs.getHashID();
	  if (sHashID.trim().length()==0) {
		 sHashID = TLocalPrefs.generateHashID();
		 LocalPrefs.setHashID(sHashID);
	  }
	  Application.setTokenValue("AspectHashID", sHashID);
	  Application.setTokenValue("AspectOrganizationName", LocalPrefs.getOrganizationName());
	  
      RunningOnServer = (sHashID.equalsIgnoreCase("mt8mlhuwu") || sHashID.equalsIgnoreCase("v8k3ey5q1"));
      DevelopmentMode = Application.getTokenValue("ExecMode").equalsIgnoreCase("Development");
      if ( RunningOnServer ) {
    		Application.setTokenValue("AspectServerIP1", netutil.getExternalIP()+":4447");
    		Application.setTokenValue("AspectServerIP1a", netutil.getExternalIP());
    		Application.setTokenValue("AspectServerIP2", netutil.getExternalIP()+":4446");
    		Application.setTokenValue("AspectServerHashID", sHashID);
      }
      
	  //Instance counts
	  if (upgrade) LocalPrefs.incrementHashCount();
	  Application.setTokenValue("AspectHashCount", objectutil.convertToString(new Integer(LocalPrefs.getHashCount())));

	  // Home Directory
	  String homeDir = LocalPrefs.getHomeDirectory();
	  if (!Aspect.MainWin.isHomeDirectoryValid(homeDir)) {
         Properties Prop = System.getProperties();
         homeDir = (String)Prop.get("user.home") + "/aspect/";
	  }
      Application.setHomeDirectory(dosutil.addTrailingSlash(homeDir));
      if (TaskScheduler!=null)
    	  TaskScheduler.setEnabled(EnableTaskScheduler);
      
    new Thread()
    {
	   public void run() {
		  // Add the desktop link to the startup folder, or remove it.
	      File sourceFile = null;
	      Properties Prop = System.getProperties();
	      if (Prop==null) return;
	      String Host = dosutil.addTrailingSlash(Prop.getProperty("user.home"));
	      String StartupDir   = Host + "Start Menu/Programs/Startup/",
	      	        DesktopDir = Host + "Desktop/";
	      String DesktopLink = DesktopDir + "Aspect Linked.lnk",
	    	  		  StartupLink = StartupDir + "Aspect Linked.lnk";
	      
	      if (StartAutomatically) {
	    	  File d = new File(DesktopLink);
	    	  File s = new File(StartupLink);
	    	  if (d.exists())
	    		  if (!s.exists() ||
	    		       (d.length()!=s.length() || d.lastModified()!=s.lastModified())) {
		    		 dosutil.copyFile(DesktopLink, StartupLink, false );
		    		 s.setLastModified(d.lastModified());
	    		  }
	      }
	      else {
	    	 sourceFile = new File(StartupLink);
	    	 if (sourceFile.exists())
	    	    sourceFile.delete();
	      }
	   }
    }.start();
	  LocalPrefs.dispose();
   }  // readLocalPrefs()

	/**
	 * Determine if aspect was restarted.
	 */
	public static void checkForRestart()
   {
		String sFileName = Application.getHomeDir() + "restart.txt";
		File aFile = new File(sFileName);
		IsRestart = aFile.exists();
   }

	public static void getAspectServerIPAddress() {
	   String IPServerFilename = "www.vendor.example/Aspect7/AspectServer.IP";
      if (true) {
   	   AspectServerIP = Application.getTokenValue("AspectServerStaticIP");
   	   AspectServerPort = Application.getTokenValue("AspectServerStaticIPPort");
   	   AspectSSLServerPort = Application.getTokenValue("AspectServerStaticIPSSLPort");
   	   return;
      }
       TAsciiInput ASCIIInput = new TAsciiInput(IPServerFilename, (char)0);
       byte[] bytes = ASCIIInput.get_entire_file();
			 ASCIIInput.dispose();
       String IPServerFileContents = "";
       if (bytes!=null)
      	 IPServerFileContents = new String(bytes);
       String[] ServerIPs = charutil.getSubStringArray(IPServerFileContents, '|', true);
       if (ServerIPs!=null && ServerIPs.length>1) {
      	  String[] IPs = charutil.getSubStringArray(ServerIPs[0], ':', true);
          if (IPs!=null && IPs.length==2) {
             AspectServerIP = IPs[0];
             AspectServerPort = IPs[1];
          }
          IPs = charutil.getSubStringArray(ServerIPs[1], ':', true);
          if (IPs!=null && IPs.length==2) {
             AspectServerIP = IPs[0];
             AspectSSLServerPort = IPs[1];
          }
       }
	}

	public static void main(String[] args) {
      System.out.println("begin test");
      try {
         System.out.println("trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
         System.out.println("keyStore=" + System.getProperty("javax.net.ssl.keyStore"));
         System.out.println("trustStorePassword=" + (System.getProperty("javax.net.ssl.trustStorePassword") != null ? "****" : null));
         System.out.println("keyStorePassword=" + (System.getProperty("javax.net.ssl.keyStorePassword") != null ? "****" : null));
         System.setProperty("javax.net.ssl.trustStore","C:\\Example Vendor\\Development\\Java\\Aspect\\certificate\\2016 October changes for https\\codesignstore");
         System.setProperty("javax.net.ssl.keyStore", "C:\\Example Vendor\\Development\\Java\\Aspect\\certificate\\2016 October changes for https\\codesignstore");
         System.setProperty("javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD");
         System.setProperty("javax.net.ssl.keyStorePassword",   "KEYSTORE_PASSWORD");
         System.out.println("trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
         System.out.println("keyStore=" + System.getProperty("javax.net.ssl.keyStore"));
         System.out.println("trustStorePassword=" + (System.getProperty("javax.net.ssl.trustStorePassword") != null ? "****" : null));
         System.out.println("keyStorePassword=" + (System.getProperty("javax.net.ssl.keyStorePassword") != null ? "****" : null));
         ((SSLServerSocket)((SSLServerSocketFactory)SSLServerSocketFactory.getDefault()).createServerSocket(4447)).setSoTimeout(120);
      } catch (Exception telnetEx) {
         System.out.println(telnetEx.toString());
         telnetEx.printStackTrace();
      }
	}
	
	public class ShutDown extends WindowAdapter
   {
      public ShutDown() {
      }

       public void windowClosing(WindowEvent e)
       {
       }
   }
   
   private class TDesktopSplitPane extends JSplitPane {      
      public TDesktopSplitPane(int dir) {
         super(dir);
      }

      // Resize the desktop panels when the divider moves.
      public void setDividerLocation(int pos) {
         super.setDividerLocation(pos);
         Desktop.resizeComponents();
         if ( DesktopNavigator != null )
            DesktopNavigator.resizeComponents();
         if ( DesktopMessageLog != null )
            DesktopMessageLog.resizeComponents();
      }

   }


   private class TDesktopSplitPaneUI extends javax.swing.plaf.basic.BasicSplitPaneUI {	
      public TDesktopSplitPaneUI(int dir) {
      	super();
         setOrientation(dir);
      }

      protected void finishDraggingTo(int pos) {
         super.finishDraggingTo(pos);
         Desktop.resizeComponents();
         if ( DesktopNavigator != null )
            DesktopNavigator.resizeComponents();
         if ( DesktopMessageLog != null )
            DesktopMessageLog.resizeComponents();
      }
   }	

}  // TMainWin
