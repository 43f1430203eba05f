package telmevik;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TPanel;
import controls.htmlviewer.THtmlEditorPane;
import controls.htmlviewer.THtmlViewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.InternalFrameEvent;

import resources.TAppActionObject;
import resources.TAppReportsObject;
import resources.TApplication;

import selvelia.TSelveLia;
import selvelia.toolbar.TScrollToolbar;

import utility.charutil;

public class TTelmeVik extends controls.TInternalFrame implements HyperlinkListener {

  /**
   * Read from the static Aspect.MainWin when the object is created, before the constructor body
   * runs, so that field must already be set or the constructor fails when it reads Application.
   */
  private TMainWin           MainWin = Aspect.MainWin;
  private TApplication       Application;
  private boolean            Debug;
  private TAppReportsObject  AppReportsObj = null;
  private String             strContent = "";
    
  public TTelmeVik(TAppReportsObject reportObj) {
    super(reportObj.Description);
    
    Application = MainWin.Application;
    Debug = MainWin.Application.getTokenValueAsBool("DebugTTelmeVik");

    AppReportsObj = reportObj;
    setFrameIcon(new ImageIcon(MainWin.getSmallLogo( )));

    // Quotes are removed and tokens expanded only here, so later token changes do not reach the
    // displayed content.
    strContent = Application.parse_tokens(charutil.removeQuotes(reportObj.Template));

  }

  /**
   * Stores the report ID under "$TelmeVikID" and enables close (11) and close-all (15). Cascade
   * (13) and tile (14) are enabled only when more than one window exists; with a window count of 1
   * both are disabled.
   */
  public void internalFrameActivated(InternalFrameEvent e) {
    Application.setTokenValue("$TelmeVikID", AppReportsObj.ReportID);
    Application.AppAction.enableActionType(11, true);                          //close window
    Application.AppAction.enableActionType(15, true);                          //close all windows

    boolean bEnable = true;
    if (MainWin.getWindowCount() == 1)
      bEnable = false;

    Application.AppAction.enableActionType(13, bEnable);                       //cascade windows
    Application.AppAction.enableActionType(14, bEnable);                       //tile windows

  }

  public void internalFrameClosed(InternalFrameEvent e) {
  }

  public void internalFrameClosing(InternalFrameEvent e) {
  }

  public void internalFrameDeactivated(InternalFrameEvent e) {
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }

  /**
   * Only acts when the desktop has a DesktopPanel.
   */
  public void internalFrameIconified(InternalFrameEvent e) {
    if (MainWin.Desktop.DesktopPanel != null)
      MainWin.Desktop.moveToBack(MainWin.Desktop.getContentPanel( ));       //put content panel to back
  }

  public void internalFrameOpened(InternalFrameEvent e) {
  }

  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
  }

  /**
   * Toolbar slot 0 goes north, 1 south, 2 west and 3 east, and the side slots are turned vertical.
   * A null or empty ID, or a null toolbar from makeToolbar, leaves that side empty.
   */
  public void createAndShowGUI( ) {
    this.getContentPane( ).setLayout(new BorderLayout( ));

    //Create menu
    if (AppReportsObj.MenuID.length( ) > 0)
      this.setJMenuBar(Application.AppMenu.createMainMenu(Application.parse_tokens(AppReportsObj.MenuID)));

    //Create toolbars
    for (int c = 0; c < 4; c++) {
      if (AppReportsObj.ToolbarID[ c ] != null && AppReportsObj.ToolbarID[ c ].length( ) > 0) {
        TScrollToolbar toolBar = Application.AppToolbar.makeToolbar(this, AppReportsObj.ToolbarID[ c ]);
        if (toolBar != null) {
          toolBar.setFloatable(false);

          switch (c) {
            case 0 : this.getContentPane( ).add(toolBar, BorderLayout.NORTH);
                      break;
            case 1 : this.getContentPane( ).add(toolBar, BorderLayout.SOUTH);
                      break;
            case 2 : toolBar.setOrientation(SwingConstants.VERTICAL);
                     this.getContentPane( ).add(toolBar, BorderLayout.WEST);
                      break;
            case 3 : toolBar.setOrientation(SwingConstants.VERTICAL);
                     this.getContentPane( ).add(toolBar, BorderLayout.EAST);
                      break;
          }
        }
      }
    }

    //Placard panel
    TPanel panel = new TPanel( );
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));                 //create vertical box layout

    THtmlViewer viewer = new THtmlViewer(new THtmlEditorPane("text/html", ""));
    // Registering this frame is what routes link clicks to hyperlinkUpdate below.
    viewer.addListener(this);                                                   //add this as listener
    viewer.setText(strContent, false, true);                                    //set with no border, and show scroll bars
    // This preferred size only affects pack; the bounds set further down replace it.
    viewer.setPreferredSize(new Dimension(500, 500));
    panel.add(viewer);
    
    this.getContentPane( ).add(panel, BorderLayout.CENTER);

    pack( );

    MainWin.Desktop.add(this);                                                  //add to desktop (but not as a window)

    //set initial position of window
    try {
      Rectangle rect = MainWin.Desktop.getBounds( );
      // The frame takes the desktop size minus a 10% margin on each side and starts at the shared
      // offset NewFrameLocation. If that overflows the desktop it restarts at 0,0, and the next
      // frame starts FrameDistance further on. For a 1000x800 desktop and offset 150, the frame is
      // 800x640 at 150,150 (950 ≤ 1000 and 790 ≤ 800). At offset 250, 250+800 exceeds 1000, so it
      // moves to 0,0.
      int xFill = (int)(rect.width * .1), yFill = (int)(rect.height * .1);
      rect.x = TSelveLia.NewFrameLocation; rect.width -= xFill * 2;
      rect.y = TSelveLia.NewFrameLocation; rect.height -= yFill * 2;
      if (rect.x + rect.width > MainWin.Desktop.getWidth( ) || rect.y + rect.height > MainWin.Desktop.getHeight( ))
        rect.x = rect.y = 0;
      TSelveLia.NewFrameLocation = rect.x + TSelveLia.FrameDistance;
      setBounds(rect);                                                            //set both location and size
      setSize(rect.width, rect.height);                                         //and re-set size
      // If setSelected or setMaximum is vetoed, the remaining steps in this block are skipped, but
      // the frame is still made visible below.
      setSelected(true);
      setMaximizable(AppReportsObj.Can_Maximize);
      setResizable(AppReportsObj.Can_Resize);
      if (isMaximizable( ) && AppReportsObj.MaximizeOnOpen)
        setMaximum(true);
    } catch (PropertyVetoException vex) {
    }

    setVisible(true);
  }

  public void hyperlinkUpdate(HyperlinkEvent evt) {
    HyperlinkEvent.EventType et = evt.getEventType( );
    if (et != HyperlinkEvent.EventType.ACTIVATED)
      return;

    if (evt.getURL( ) == null) {
        MainWin.appendToLog("THtmlViewer",                                      //getClassName()
                           "getLinkContent",                                    //Method
                           Thread.currentThread( ),                             //Thread
                           null,                                                //Throwable
                           3,                                                   //iLevel
                           "Invalid hyperlink");

        return;
    }

    String strURL = evt.getURL( ).toString( );                                  //get the actual URL as a string
    if (!strURL.toUpperCase( ).startsWith("HTTP://"))
      return;

    final String strHyperLink = strURL.substring(7);                            //remove the http prefix

    // The helper thread only posts the work with invokeLater, so every command runs on the Swing
    // event thread.
    Thread clickThread = new Thread( ) {
      public void run( ) {
        SwingUtilities.invokeLater(new Runnable( ) {
          public void run( ) {
            if (strHyperLink.toUpperCase( ).startsWith("ACTION.")) {            //is it an action
              String strActionID = strHyperLink.substring(7);                   //remove the action. spec

              // An unknown action ID is ignored without logging.
              TAppActionObject actionObj = Application.AppAction.getAppActionObject(strActionID);
              if (actionObj != null)                                            //if found
                Aspect.MainWin.executeActionObject(actionObj.ActionObject, null);                 //then do the action

            } else if (strHyperLink.toUpperCase( ).startsWith("SCRIPT.")) {     //is it script
              String strScript = strHyperLink.substring(7);                     //remove the script. spec
              Aspect.MainWin.executeScript(strScript);

            } else if (strHyperLink.toUpperCase( ).startsWith("DIALOG.")) {     //is it a dialog
              // The text after "dialog." is split at '?': "dialog.D1?3" gives dialog "D1" with
              // parameter 3, and with no '?' part the parameter stays 0.
              String strDialogData[] = charutil.getSubStringArray(strHyperLink.substring(7), '?', true);
              if (strDialogData != null && strDialogData.length > 0) {
                String strDialogID = strDialogData[0];
                int dialogParams = 0;
                if (strDialogData.length > 1)
                  dialogParams = charutil.ival(strDialogData[1]);
                Aspect.MainWin.executeDialog(strDialogID, dialogParams);
              }

            } else if (strHyperLink.toUpperCase( ).startsWith("DRAROTIA.")) { //is it executing a driver command
              // Split at commas: the first part is the driver command and the second its argument,
              // with an empty argument when only one part is present.
              String strCmdDetails[] = charutil.getSubStringArray(strHyperLink.substring(10), ',', true);
              if (strCmdDetails != null) {
                if (strCmdDetails.length == 1)
                  Aspect.MainWin.executeDriverCommand(strCmdDetails[ 0 ], "");
                else
                  Aspect.MainWin.executeDriverCommand(strCmdDetails[ 0 ], strCmdDetails[ 1 ]);
              }
            }
          }
        });
      }
    };

    clickThread.setPriority(Thread.MIN_PRIORITY);                               //low priority
    clickThread.start( );                                                       //execute
  }

}
