/*
 * Starts the program either as a standalone application through main or as a Swing applet through
 * start and initialize. Both paths work out the core package location and working directory from
 * where the class was loaded, then drive one shared static TMainWin through resources, packages,
 * preferences, logging, the GUI and network servers. Command-line arguments are parsed once into a
 * static table that getArg reads during startup. In applet mode the applet hosts the toolbars,
 * menu and desktop built by createAndShowGUI. reloadResources rebuilds everything while keeping
 * persistent token values. A JVM shutdown hook sends exit through shutDownApplication.
 */
package aspect;

import controls.TDesktopPane;
import controls.TToolBar;
import controls.ui.WrappedToolTipUI;

import drivers.aspect.TDriverStruct;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import resources.TAppTokenObject;
import resources.TAppToolbarObject;

import scripts.TExecScript;

import selvelia.TSelveLia;

import utility.charutil;

/**
 * Listens to its own component events so the desktop background panel follows applet resizing.
 */
public class Aspect extends JApplet  implements ComponentListener {

	/**
	 * Shared by the static entry points and the applet methods; destroy sets it to null.
	 */
	public static TMainWin MainWin;
	public static boolean IsApplet = false;
	/**
	 * Set by initialize; reloadResources uses it to refresh the applet GUI when IsApplet is true.
	 */
	private static Aspect thisApplet = null;
	private static boolean AppletStarted = false;

	/**
	 * Keys are argument names in upper case; values are the text after '=', or an empty string for
	 * a bare flag.
	 */
	private static java.util.Hashtable hashArgs = new java.util.Hashtable();
	
	/**
	 * For example, "exclusive=yes" stores EXCLUSIVE -> "yes" and "-development" stores
	 * -DEVELOPMENT -> "". A repeated name overwrites the earlier value, and only the first two
	 * pieces of a split are kept.
	 */
	public static void getArguments(String[] args) {
		String[] strs;
		for (int ndx=0; ndx < args.length; ndx++) {
			strs = charutil.getSubStringArray(args[ndx], '=', true);
			if (strs != null && strs.length > 0) {
				if (strs.length == 1) {
					hashArgs.put(strs[0].toUpperCase(), "");
				} else {
					hashArgs.put(strs[0].toUpperCase(), strs[1]);
				}
			}
		}
	}

	/**
	 * The lookup ignores case. It returns null when the name is absent and "" for a bare flag, so
	 * callers test for null to check presence.
	 */
	public static String getArg(String name) {
		if (hashArgs.containsKey(name.toUpperCase())) {
			return (String)hashArgs.get(name.toUpperCase()); 
		} else {
			return null;
		}
	}

	/**
	 * Pairs are appended in Hashtable enumeration order, which is unspecified.
	 */
	public static String getHashedArguments() {
		StringBuilder sbDisp = new StringBuilder();
		java.util.Enumeration enumArgs = hashArgs.keys();
		String key;
		while (enumArgs.hasMoreElements()) {
			key = (String)enumArgs.nextElement();
			sbDisp.append(key + "=" + hashArgs.get(key));
		}
		return sbDisp.toString();
	}
	
    public static void main(String[] args) {

		StringBuilder sbValue = new StringBuilder();
		final int DEVELOPMENT_MODE = 0;
		
		String CLASSPATH = "classes/aspect/Aspect.class";
		String AspectCoreUrl;
		String ExecDir;
		
		Aspect.IsApplet = false;
		java.util.Date DateTime = new java.util.Date();
		
		getArguments(args);

		// Mode 1 is normal running; either "-development" or "development" switches to mode 0.
		int mode = 1;
		if (Aspect.getArg("-development") != null || Aspect.getArg("development") != null) {
			mode = DEVELOPMENT_MODE;
		} 
		
		JFrame.setDefaultLookAndFeelDecorated(false);
		
		// For a class inside a jar this gives a path like
		// "file:/opt/app/aspect.jar!/aspect/Aspect.class", where '!' separates the jar from the
		// entry.
		String Url = Thread.currentThread().getContextClassLoader().getResource("aspect/Aspect.class").getFile();
		System.out.println("Url = " + Url);
		
		if (mode == DEVELOPMENT_MODE) {
			System.out.println("************************************************");
			System.out.println("Running in development mode");
			System.out.println("************************************************");
			AspectCoreUrl = "c:\\Example Vendor\\Development\\Java\\Aspect\\src\\packages\\aspect\\";
			ExecDir = "c:\\Example Vendor\\Development\\Java\\Aspect\\classes\\";
		} else {
			// Outside development mode the path must contain '!'. With the example path this
			// yields "file:/opt/app/aspect.jar/packages/aspect/".
			AspectCoreUrl = Url.substring(0, Url.indexOf('!', 0)) + "/packages/aspect/";
			
			if (Url.toUpperCase().startsWith("HTTP")) {
				// A jar loaded over HTTP gets a per-user folder under the home directory; mkdir
				// creates only that last folder.
				ExecDir = System.getProperty("user.home") + "\\aspect\\";
				File file = new File(ExecDir);
				if (!file.exists()) {
					file.mkdir();
				}
			} else {
				// Skips the leading "file:" and then strips the jar's file name, so
				// "/opt/app/aspect.jar" becomes "/opt/app/".
				String tempStr = Url.substring(5, Url.indexOf('!', 0));
				File file = new File(tempStr);
				tempStr = tempStr.substring(0, tempStr.length() - file.getName().length());
				ExecDir = tempStr;
			}
		}

		// Restores encoded spaces so that, for example, "My%20Apps" becomes a real folder name; no
		// other escapes are decoded.
		AspectCoreUrl = charutil.replaceAllSubstrings(AspectCoreUrl, "%20", " ");
		ExecDir = charutil.replaceAllSubstrings(ExecDir, "%20", " ");
		System.out.println("AspectCoreUrl = " + AspectCoreUrl);
		System.out.println("ExecDir = " + ExecDir);
		
		java.util.Properties prop = System.getProperties();
		if (prop != null) {
			String propstr = prop.getProperty("java.class.path");
			if (propstr != null) {
				System.out.println("ClassPath=" + propstr);
			} else {
				System.out.println("ClassPath=" + (String)null);
			}
		}
		System.getProperties().put("javax.net.debug", "none");
		// Exec directory and mode are set before the look and feel and home directory, and the
		// main resource loads before the core package.
		MainWin = new TMainWin(args, AspectCoreUrl);
		MainWin.setExecDir(ExecDir);
		MainWin.setExecutionMode(mode);
		
		MainWin.customizeLookAndFeel();
		MainWin.setHomeDir(ExecDir);
		MainWin.extractSSLCertificate();
		MainWin.loadMainResource();
		MainWin.loadAspectPackage("core");

		// A negative result disposes the window and ends the process with -1 before the common
		// package is loaded.
		if (!(MainWin.initializeHomeDirectory() >= 0)) {
			MainWin.dispose();
			System.exit(-1);
		}
		MainWin.loadAspectPackage("common");

		// READ COMMON LOCAL PREFS
		TMainWin.readLocalPrefs(true);

		if (!TMainWin.StartMinimized) {
			MainWin.showConsole(true);
		}
		TMainWin.getAspectServerIPAddress();
		MainWin.startMultipleInstanceChecker();
		// Counted after the checker starts. If another instance runs and multiples are not
		// allowed, it is asked to show itself and this process exits with 0.
		int numinst = MainWin.MultipleInstanceCheck.countInstances();
		if (!TMainWin.AllowMultipleInstances && numinst > 1) {
			MainWin.MultipleInstanceCheck.sendLocalMessage("=setVisible()", false, 0, false);
			MainWin.appendToLog("Aspect", "main", Thread.currentThread(), null, 3, "Aspect is already open.");
			System.exit(0);
		}
		MainWin.openLogDriver();
		boolean SyncExclusive = false;
		// The Exclusive flag is read only when the argument was given; otherwise package syncing
		// is not exclusive.
		if (Aspect.getArg("Exclusive") != null) {
			SyncExclusive = charutil.boolval(Aspect.getArg("Exclusive"));
		}
		MainWin.updatePackageList(Aspect.getArg("packageurl"), SyncExclusive);
		MainWin.loadOtherPackages(false);
		TActivityLogWriter.getConsoleSettings();
		// Type 0 runs the startup commands and exits without a GUI. Otherwise the same commands
		// run before scripts are suspended.
		if (TMainWin.MainWinType == 0) {
			MainWin.execute_main_commands("!Action");
			System.exit(0);
		} else {
			MainWin.execute_main_commands("!Action");
			// SUSPEND SCRIPTS UNTIL THE GUI IS DISPLAYED
			TExecScript.suspendScript(null, true, 0);
			MainWin.createAndShowGUI(false);
			
		}

		MainWin.showGUI();

		if (TMainWin.CloseConsoleAfterLoading) {
			MainWin.showConsole(false);
		} else {
			MainWin.showConsole(true);
		}

		// shut down the application when the JVM exits
		Runtime.getRuntime().addShutdownHook( new Thread() {
			@Override
			public void run() {
				Aspect.shutDownApplication();
			}
		});

		// Polls once a second; the main thread stays here until a script or the GUI sets
		// AspectGuiDisplayed to "yes", compared without case.
		while (!TMainWin.Application.getTokenValue("AspectGuiDisplayed").equalsIgnoreCase("yes")) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {}
		}
		
		// RESUME SCRIPT
		TExecScript.suspendScript(null, false, 0);
		
		// The second stage runs only after the GUI is up: tray, "!!Action" commands, network
		// servers, then the initialized and start-time tokens.
		MainWin.initializeSystemTray();
		MainWin.execute_main_commands("!!Action");
		MainWin.startNetworkServers();
		
		TMainWin.Application.setTokenValue("Aspect_Initialized", "true");
		TMainWin.Application.setTokenValue("ProgramStartTime", Long.toString(TMainWin.ProgramStartTime.getTime()));
		MainWin.appendToLog("Aspect", "main", Thread.currentThread(), null, 3, "Aspect Initialized");
		
		MainWin.updateLocalDisplays();
		
		// A fixed 30-second pause comes before checking the import scripts. After it the loop
		// polls every 10 seconds while any script with that name is counted, and then packages are
		// refreshed.
		try {
			Thread.sleep(30000);
		} catch (Exception ex) {}

		// WAIT FOR IMPORT OF PACKAGES TO COMPLETE
		while (TExecScript.countScripts("Aspect_Common_Merge_Supporting_Drivers") > 0) {
			try {
				Thread.sleep(10000);
			} catch (Exception ex) {}
		}
		MainWin.refreshPackages();
    }

	/**
	 * Tears down and reloads all resources and packages, then rebuilds the GUI. Tokens marked
	 * Persist keep their values across the reload.
	 */
	public static void reloadResources() {
		
		MainWin.clearConsole();
		MainWin.showConsole(true);

		java.util.Hashtable hashPersistSave = new java.util.Hashtable();
		int recNdx;
		TAppTokenObject tokenRec;
		// save persistent tokens
		for (recNdx = 0; recNdx < TMainWin.Application.AppToken.ResourceColl.size(); recNdx++) {
			tokenRec = (TAppTokenObject)TMainWin.Application.AppToken.ResourceColl.get(recNdx);
			if (tokenRec.Persist) {
				// Values are kept as strings; a repeated TokenID keeps the last value seen.
				hashPersistSave.put(tokenRec.TokenID, tokenRec.Value.toString());
			}
		}
		
		TExecScript.terminateScript(null);
		
		// Disposal and clearing of driver tables happen after scripts are terminated and before
		// any package is reloaded.
		TMainWin.Application.disposeResources();
		// clear out the driver reference hashtables
		TDriverStruct.clearHashedStructures();
		System.gc();

		MainWin.loadMainResource();
		MainWin.loadAspectPackage("core");

		// Package tables are reset between loading core and common, a step main does not take.
		TMainWin.Application.AppMain.initializePackageHashtables();
		MainWin.loadAspectPackage("common");
		MainWin.loadOtherPackages(false);
		MainWin.updateLocalDisplays();
		
		// READ COMMON LOCAL PREFS
		TMainWin.readLocalPrefs(false);
		
		// Saved values are written after preferences are read, so they override whatever the
		// reloaded packages or preferences set.
		String tokID;
		java.util.Enumeration enumPersist = hashPersistSave.keys(); 
		while (enumPersist.hasMoreElements()) {
			tokID = (String)enumPersist.nextElement();
			TMainWin.Application.setTokenValue(tokID, (String)hashPersistSave.get(tokID));
		}
		
		// Startup commands run again, then the GUI is rebuilt on whichever host is active.
		MainWin.execute_main_commands("!Action");
		if (IsApplet) {
			thisApplet.refreshGUI();
		} else {
			MainWin.refreshGUI();
		}

		MainWin.showConsole(false);
	}

	public static void shutDownApplication() {
		if (MainWin != null) {
			// Cleanup is skipped when TMainWin reports it is already closing, so the shutdown hook
			// does not repeat it.
			if (!TMainWin.IsClosing) {
				MainWin.cleanUp();
			}
		} 
	}
	    
	/**
	 * With DefaultPkgUrl "/opt/app/", this checks "/opt/app/aspectcore.asp/", then
	 * "/opt/app/aspectcore.jar". If neither exists, it falls back to a fixed web location.
	 */
	public static String getCorePackageLocation(String DefaultPkgUrl) {
		
		String pkgurl;
		pkgurl = DefaultPkgUrl + "aspectcore.asp" + "/";
		File pkgfile = new File(pkgurl);
		if (!pkgfile.exists()) {
			pkgurl = DefaultPkgUrl + "aspectcore.jar";
			pkgfile = new File(pkgurl);
			if (!pkgfile.exists()) {
				pkgurl = "www.example-vendor.example/" + "Aspect7/" + "aspectcore.asp" + "/";
			}
		}

		System.out.println("Loading core resources from " + pkgurl);
		return pkgurl;
	}
	
	
	/**
	 * Lists every key in the system root preferences and writes two test keys. Any exception, such
	 * as lacking rights to the system store, is printed rather than thrown.
	 */
	public static void testSystemRegistry() {
		
		java.util.prefs.Preferences prefs;
		String[] strs;
		System.out.println("system root preferences");
		prefs = java.util.prefs.Preferences.systemRoot();
		try {
			strs = prefs.keys();
			String keyval;
			for (int prefndx=0; prefndx < strs.length; prefndx++) {
				keyval = prefs.get(strs[prefndx], "");
				System.out.println("Pref key=" + strs[prefndx] + " value=" + keyval);
			}
			
			prefs.put("Aspect1", "system pref1");
			prefs.put("Aspect2", "system pref2");
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.toString());
		}
	}	
	
	
	
	// APPLET OVERRIDES
	
	@Override
	public void init() {
		// Only logs; the applet's setup happens in start.
		System.out.println("Applet.init()");
	}

	/**
	 * initialize runs on the calling thread. GUI construction then runs on the event dispatch
	 * thread through invokeAndWait, and a failure there is only reported.
	 */
	@Override
	public void start() {
		System.out.println("Applet.start()");
		super.start();
		AppletStarted = true;
		initialize();
		
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					createAndShowGUI(false);
				}
			});
		} catch (Exception ex) {
			System.err.println("createGUI didn't successfully complete");
		}

	}    

	@Override
	public void stop() {
		System.out.println("Applet.stop()");
		// Calls cleanUp directly, without the IsClosing check used by shutDownApplication.
		MainWin.cleanUp();
	}    

	@Override
	public void destroy() {
		System.out.println("Applet.destroy()");
		MainWin = null;
		System.gc();
	}    
	
	/**
	 * This is the applet version of main's startup. Development mode comes from the DEVELOPMENT
	 * parameter equal to "true" in any case, and the home directory is user.dir. The common
	 * package loads before home directory setup. The instance check and look-and-feel customizing
	 * are left out.
	 */
	public void initialize() {
		
		StringBuilder sbValue = new StringBuilder();
		final int DEVELOPMENT_MODE = 0;
		
		String CLASSPATH = "classes/aspect/Aspect.class";
		String AspectCoreUrl;
		String ExecDir;
		
		Aspect.IsApplet = true;
		thisApplet = this;
		ComponentListener resizer = this;
		this.addComponentListener(resizer);

		int mode = 1;
		// A value other than "true" in any case, or a missing parameter, keeps mode 1.
		String tempStr = getParameter("DEVELOPMENT");
		if (tempStr != null && tempStr.equalsIgnoreCase("true")) {
			mode = DEVELOPMENT_MODE;
		} 
		
		JFrame.setDefaultLookAndFeelDecorated(false);
		
		String Url = getClass().getClassLoader().getResource("aspect/Aspect.class").getFile();
		System.out.println("Url = " + Url);

		if (mode == DEVELOPMENT_MODE) {
			System.out.println("************************************************");
			System.out.println("Running in development mode");
			System.out.println("************************************************");
			AspectCoreUrl = "\\Example Vendor\\Development\\Java\\Aspect\\src\\packages\\aspect\\";
			ExecDir = "\\Example Vendor\\Development\\Java\\Aspect\\classes\\";
		} else {
			AspectCoreUrl = Url.substring(0, Url.indexOf('!', 0)) + "/packages/aspect/";
			if (Url.toUpperCase().startsWith("HTTP")) {
				ExecDir = System.getProperty("user.home") + "\\aspect\\";
				File file = new File(ExecDir);
				if (!file.exists()) {
					file.mkdir();
				}
			} else {
				tempStr = Url.substring(5, Url.indexOf('!', 0));
				File file = new File(tempStr);
				tempStr = tempStr.substring(0, tempStr.length() - file.getName().length());
				ExecDir = tempStr;
			}
		}

		AspectCoreUrl = charutil.replaceAllSubstrings(AspectCoreUrl, "%20", " ");
		ExecDir = charutil.replaceAllSubstrings(ExecDir, "%20", " ");
		System.out.println("AspectCoreUrl = " + AspectCoreUrl);
		System.out.println("ExecDir = " + ExecDir);
		
		MainWin = new TMainWin(AspectCoreUrl);
		MainWin.setExecDir(ExecDir);
		MainWin.setExecutionMode(mode);
		MainWin.setHomeDir((String)System.getProperties().get("user.dir"));
		MainWin.extractSSLCertificate();
		MainWin.showConsole(true);
		MainWin.loadMainResource();
		MainWin.loadAspectPackage("core");
		MainWin.loadAspectPackage("common");
		if (!(MainWin.initializeHomeDirectory() >= 0)) {
			MainWin.dispose();
			System.exit(-1);
		}
		TMainWin.readLocalPrefs(true);
		MainWin.openLogDriver();
		boolean SyncExclusive = false;
		// This method does not fill hashArgs, so these lookups find values only if getArguments
		// ran earlier in the JVM.
		if (Aspect.getArg("Exclusive") != null) {
			SyncExclusive = charutil.boolval(Aspect.getArg("Exclusive"));
		}
		MainWin.updatePackageList(Aspect.getArg("packageurl"), SyncExclusive);
		MainWin.loadOtherPackages(true);
		MainWin.updateLocalDisplays();
		
		MainWin.execute_main_commands("!Action");
		
		// Type 0 ends the JVM after the startup commands, as in main.
		if (TMainWin.MainWinType == 0) {
			System.exit(0);
		}

		if (TMainWin.CloseConsoleAfterLoading) {
			MainWin.showConsole(false);
		} else {
			MainWin.showConsole(true);
		}

		MainWin.startNetworkServers();
		
		// shut down the application when the JVM exits
		Runtime.getRuntime().addShutdownHook( new Thread() {
			@Override
			public void run() {
				Aspect.shutDownApplication();
			}
		});
    }

	/**
	 * With Refresh false it installs the dock layout and creates the desktop. With Refresh true it
	 * reuses both and rebuilds only toolbars, menu and background. It does nothing if the
	 * application resource is not valid.
	 */
	public void createAndShowGUI(boolean Refresh) {

		new TLocalPrefs();
		int MainWinWidth = 640;
		int MainWinHeight = 480;

		
		StringBuilder tempVal = new StringBuilder();
		
		if (!TMainWin.Application.isValid()) {
			return;
		}
		
		TMainWin.MainWinType = 1;
		
		setLookAndFeel();

		TMainWin.RunInSystemTray = false;

		if (!Refresh) {
			getContentPane().setLayout(new AKDockLayout());
		} 

		// Records sharing a ToolbarID, compared without case, build only one toolbar when they are
		// adjacent. LastToolbarId advances even when a toolbar is not included.
		String LastToolbarId = "";
		TAppToolbarObject rec;
		java.util.Iterator iter = TMainWin.Application.getIterator(11);
		TToolBar jtoolbar;
		while (iter.hasNext()) {
			rec = (TAppToolbarObject)iter.next();
			if (charutil.strcmpi(rec.ToolbarID, LastToolbarId) != 0) {
				if (rec.IncludeInMain) {
					jtoolbar = TMainWin.Application.AppToolbar.makeToolbar(this, rec.ToolbarID);
					// Locations 0 and 1 go north, 2 goes west, 3 goes south and 4 goes east; 2 and
					// 4 are made vertical, and updateUI applies the new orientation. Any other
					// location adds nothing.
					switch (rec.Location) {
						case 0:
						case 1:
							getContentPane().add(jtoolbar, BorderLayout.NORTH);
							break;
						case 2:
							jtoolbar.setOrientation(jtoolbar.VERTICAL);
							jtoolbar.updateUI();
							getContentPane().add(jtoolbar, BorderLayout.WEST);
							break;
						case 3:
							getContentPane().add(jtoolbar, BorderLayout.SOUTH);
							break;
						case 4:
							jtoolbar.setOrientation(jtoolbar.VERTICAL);
							jtoolbar.updateUI();
							getContentPane().add(jtoolbar, BorderLayout.EAST);
							break;
						default:
							break;
					}
				}
				LastToolbarId = rec.ToolbarID.toString();
			}
		}

		// create menu
		TMainWin.Application.parse_tokens(tempVal, "{MainWinMenu}");
		TMainWin.MainMenu = TMainWin.Application.AppMenu.createMainMenu(tempVal.toString());
		setJMenuBar(TMainWin.MainMenu);  // sets the menu for the applet
		if (!Refresh) {
			MainWin.appendToLog("TMainWin", "createAndShowGUI", Thread.currentThread(), null, 3, "Initializing desktop");
			// A token with a value overrides the 640x480 default; for example, MainWinHeight "600"
			// gives 640x600. A non-numeric value makes parseInt throw.
			if (TMainWin.Application.getTokenValue(tempVal, "MainWinWidth") > 0) {
				MainWinWidth = Integer.parseInt(tempVal.toString());
			}
			if (TMainWin.Application.getTokenValue(tempVal, "MainWinHeight") > 0) {
				MainWinHeight = Integer.parseInt(tempVal.toString());
			}
			TMainWin.Desktop = new TDesktopPane(MainWin);
			TMainWin.Desktop.setPreferredSize(new Dimension(MainWinWidth, MainWinHeight));
			TMainWin.Desktop.setBackground(getBackground());
			TMainWin.Desktop.setDoubleBuffered(true);
			getContentPane().add(TMainWin.Desktop, BorderLayout.CENTER);
			setSize(MainWinWidth, MainWinHeight);
		}		
		// Added on every call, matching removeBackgroundPanel in refreshGUI.
		TMainWin.Desktop.addBackgroundPanel(TMainWin.Application.getTokenValue("DefaultNavigator"));
		MainWin.enableSelveliaCommands(false);
		MainWin.enableMainWinToolbarDriverCommands(false, null);
	} // createAndShowGUI

	@Override
    public void paint(Graphics g) {
		super.paint(g);
    }    	

	@Override
	public void setSize(int width, int height) {
		System.out.println("setSize(" + width + "," + height + ")");
		// Keeps the background panel the same size as the applet and pushes the content panel
		// behind it. Desktop must already exist when this runs.
		super.setSize(width, height);
		
		// make sure to resize and revalidate the background panel
		if (TMainWin.Desktop.DesktopPanel != null) {
			TMainWin.Desktop.DesktopPanel.setBounds(0, 0, width, height);
			TMainWin.Desktop.moveToBack(TMainWin.Desktop.getContentPanel());
			TMainWin.Desktop.revalidate();
		}
	}


	/**
	 * Tooltips wrap at 300 pixels, use 12-point Arial with a black one-pixel border and two pixels
	 * of padding, and stay until the pointer leaves.
	 */
	public void setTooltipLookAndFeel() {

		WrappedToolTipUI ui = (WrappedToolTipUI) WrappedToolTipUI.createUI(null);
		ui.setMaxWidth(300);
        UIManager.put("ToolTipUI", "controls.ui.WrappedToolTipUI");
		int fontSize = 12;
		UIManager.put("ToolTip.font",
			new Font("Arial", Font.PLAIN, fontSize));
		javax.swing.ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		javax.swing.ToolTipManager.sharedInstance().setEnabled(true);
		UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.BLACK, 1),
			BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		
	}
	
	/**
	 * The system look and feel is set first, so a failed later choice leaves it in place. The
	 * token is matched by position in the name list; for example, "gtk" gives index 2 and GTK.
	 * Text that matches no name is used as a look-and-feel class name.
	 */
	public void setLookAndFeel() {

		StringBuilder sbTemp = new StringBuilder();
		String LookAndFeels = "java|windows|gtk|motif|system";
		
		// tooltip look and feel
		setTooltipLookAndFeel();
		
		try {
			if (TMainWin.Application.getTokenValue(sbTemp, "LookAndFeel") > 0) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				switch (charutil.get_substring_index(sbTemp, LookAndFeels.toString(), '|')) {
					case 0: // col 1
						// javax.swing.plaf.metal.MetalLookAndFeel
						UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
						break;
					case 1: // col 2 
						// com.sun.java.swing.plaf.windows.WindowsLookAndFeel
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
						break;
					case 2: // col 3 
						// com.sun.java.swing.plaf.gtk.GTKLookAndFeel
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
						break;
					case 3: // col 4 
						// com.sun.java.swing.plaf.motif.MotifLookAndFeel
						UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
						break;
					case 4: // col 5 
						// system look and feel already set
						break;
					default: // a look and feel class name
						UIManager.setLookAndFeel(sbTemp.toString());
						break;
				} // switch
			} else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
			}
		} // try 
		catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * The old GUI is cleared first: dock layout, toolbars and menu bars are removed, then the
	 * background panel. After the rebuild, any internal frames that remain turn window commands
	 * back on and are listed again in the Window menu after a separator.
	 */
	public void refreshGUI() {
		
		// Finish destroying the old GUI's
		AKDockLayout akdock = (AKDockLayout)getContentPane().getLayout();
		akdock.clearAll();

		java.awt.Component[] comps = getContentPane().getComponents();
		int ndx;
		for (ndx=0; ndx < comps.length; ndx++) {
			if (comps[ndx] instanceof TToolBar) {
				((TToolBar)comps[ndx]).dispose();
				getContentPane().remove(comps[ndx]);
			} else if (comps[ndx] instanceof JMenuBar) {
				getContentPane().remove(comps[ndx]);
			} 
		}

		TMainWin.Desktop.removeBackgroundPanel();
		createAndShowGUI(true);
		MainWin.enableSelveliaCommands(false);

		JInternalFrame[] jfrs = TMainWin.Desktop.getAllFrames();
		if (jfrs.length > 0) {
			MainWin.enableSelveliaCommands(true);
			JMenu windowMenu = MainWin.getWindowMenu();
			if (windowMenu != null) {
				windowMenu.addSeparator();
				for (ndx=0; ndx < jfrs.length; ndx++) {
					if (jfrs[ndx] instanceof TSelveLia) {
						MainWin.SelveLiaOpened((TSelveLia)jfrs[ndx], ((TSelveLia)jfrs[ndx]).WindowID);
					}
				}
			}
			// Selecting the already selected frame again restores its state after the menu
			// rebuild.
			TMainWin.Desktop.setSelectedFrame(TMainWin.Desktop.getSelectedFrame());
		}
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
	}
	
	@Override
	public void componentMoved(ComponentEvent e) {
	}
	
	@Override
	public void componentResized(ComponentEvent e) {
		// resize and revalidate the background panel to the desktop bounds
		if (TMainWin.Desktop.DesktopPanel != null) {
			// Uses the desktop's bounds rather than the applet size, so toolbars are excluded from
			// the panel area.
			java.awt.Rectangle MainWinRec = TMainWin.Desktop.getBounds();

			TMainWin.Desktop.DesktopPanel.setBounds(0, 0, MainWinRec.width, MainWinRec.height - 0);
			TMainWin.Desktop.moveToBack(TMainWin.Desktop.getContentPanel());
			TMainWin.Desktop.revalidate();
		}	
	}
	
	@Override
	public void componentShown(ComponentEvent e) {
	}
	
	
}
