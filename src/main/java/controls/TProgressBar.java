/*
 * Drives the shared toolbar progress bar and the "$ActivityLogLastWrite" status token for one long
 * task. init saves the bar's maximum, value and indeterminate state and the token's text, then
 * shows the new message and range. Callers then call increment or setValue once per item, and
 * dispose runs the remaining items and restores everything saved. The bar only moves after
 * checkTime estimates that the remaining work will take longer than ShowOnMillisecs, so quick
 * tasks leave it still.
 */
package controls;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.Rectangle;
import java.util.Date;

import javax.swing.JProgressBar;

import resources.TAppMainObject;
import resources.TAppToolbar;
import resources.TApplication;
import resources.TApplicationListenerEvent;

public class TProgressBar {

  private TMainWin MainWin = Aspect.MainWin;
  private TApplication Application;
  // -------------------------------------------------------------------
  private JProgressBar ToolbarProgressBar;
  private String MsgText;
  private Date tmStart; // Time of the first timing check
  /**
   * Threshold for the estimated remaining time; every constructor starts it at 500, and the third
   * overrides it after init.
   */
  private int ShowOnMillisecs; // After this time, open progress bar

  // -------------------------------------------------------------------

  private int TokenIndex;
  private int MaxItems;
  private int Counter;
  /**
   * Number of items between progress checks; init sets it to about one twenty-fifth of MaxItems.
   */
  private int Step;
  private int SaveMax;
  private int SaveValue;
  private String SaveMsg;
  private boolean SaveIndeterminate;
  private boolean ShowProgress;
  /**
   * The bar's bounds moved to the origin, cached on the first repaint.
   */
  private Rectangle bounds;

  // -------------------------------------------------------------------
  public TProgressBar(String toMsgText) {
    Application = TMainWin.Application;

    ToolbarProgressBar = null;
    tmStart = null; //was not constructed
    ShowOnMillisecs = 500;
    TokenIndex = -1;
    Step = 1;
    SaveMax = 0;
    SaveValue = 0;
    SaveMsg = "";
    SaveIndeterminate = false;
    ShowProgress = false;
    bounds = null;

    init(toMsgText, 0);
  }

  // -------------------------------------------------------------------
  public TProgressBar(String toMsgText, int toMaxItems) {
    Application = TMainWin.Application;

    ToolbarProgressBar = null;
    tmStart = null; //was not constructed
    ShowOnMillisecs = 500;
    TokenIndex = -1;
    Step = 1;
    SaveMax = 0;
    SaveValue = 0;
    SaveMsg = "";
    SaveIndeterminate = false;
    ShowProgress = false;
    bounds = null;

    init(toMsgText, toMaxItems);
  }

  // -------------------------------------------------------------------
  public TProgressBar(String toMsgText, int toMaxItems, int toShowOnMillisecs) {
    Application = TMainWin.Application;

    ToolbarProgressBar = null;
    tmStart = null; //was not constructed
    ShowOnMillisecs = 500;
    TokenIndex = -1;
    Step = 1;
    SaveMax = 0;
    SaveValue = 0;
    SaveMsg = "";
    SaveIndeterminate = false;
    ShowProgress = false;
    bounds = null;

    init(toMsgText, toMaxItems);
    ShowOnMillisecs = toShowOnMillisecs;
  }

  //-------------------------------------------------------
  public void init(String toMsgText, int toMaxItems){
    ToolbarProgressBar = TAppToolbar.ScrollToolbarProgressBar;
    Counter = 0;
    MaxItems = toMaxItems;
    MsgText = toMsgText;

    // Remembers the status text shown before this task so dispose can put it back.
    SaveMsg = Aspect.MainWin.Application.getTokenValue(
            "$ActivityLogLastWrite");

    //Save current progress bar
    if (ToolbarProgressBar != null) {
      SaveMax = ToolbarProgressBar.getMaximum();
      SaveValue = ToolbarProgressBar.getValue();
      SaveIndeterminate = ToolbarProgressBar.isIndeterminate();
    }

    //Set message
    if (MsgText.length() > 0) {
      setStatusBarToken(MsgText);
    }

    //Set progress properties
    if (ToolbarProgressBar != null) {
      ToolbarProgressBar.setMinimum(0);
      ToolbarProgressBar.setMaximum(MaxItems);
      ToolbarProgressBar.setValue(0);
      // With no known item count the bar only shows activity, not a fraction.
      if (MaxItems <= 0) {
        ToolbarProgressBar.setIndeterminate(true);
      }
    }

    // Example: 100 items give a step of 4, so the bar is checked about 25 times; fewer than 25
    // items give 0, which is raised to 1.
    Step = MaxItems / 25;
    if (Step < 1){
      Step = 1;
    }
  }

  // -------------------------------------------------------------------
  public void dispose() {
    if (ToolbarProgressBar != null) {
      // Runs the remaining items through increment so the bar can reach its full value before the
      // saved range is restored.
      while (Counter < MaxItems) {
        increment();
      }
      ToolbarProgressBar.setIndeterminate(SaveIndeterminate);
      ToolbarProgressBar.setMaximum(SaveMax);
      ToolbarProgressBar.setValue(SaveValue);
      // The immediate repaint happens only when MainWin reports the current thread as the event
      // dispatching thread.
      if (MainWin.isEventDispatchingThread(Thread.currentThread())) {
        ToolbarProgressBar.paintImmediately(ToolbarProgressBar.getBounds());
      }
      setStatusBarToken(SaveMsg);
    }
  }

  //-------------------------------------------------------
  /**
   * Updates the status bar Jlabel by locating or
   * adding the token and firing a token changed update.
   *
   * @param text The text will be replaced with the currently selected
   * token on the status bar
   */
  public void setStatusBarToken(String text) {
    TAppMainObject tamo = null;
    boolean bTokenFound = false;
    int ix;

    //try and solicit from the last ix location
    if (TokenIndex >= 0 && TokenIndex < Application.AppMain.ResourceColl.size()) {
      tamo
              = (TAppMainObject) Application.AppMain.ResourceColl.get(TokenIndex);
      if (tamo.TokenID.equalsIgnoreCase("$ActivityLogLastWrite")) {
        tamo.Value.setLength(0);
        tamo.Value.append(text);
        bTokenFound = true;
      }
    }
    //locate token index at loaded file
    if (!bTokenFound) {
      // The scan does not stop at a match: every entry with this ID gets the text, and TokenIndex
      // ends at the last one.
      for (ix = 0; ix < Application.AppMain.ResourceColl.size(); ix += 1) {
        tamo
                = (TAppMainObject) Application.AppMain.ResourceColl.get(ix);
        if (tamo.TokenID.equalsIgnoreCase("$ActivityLogLastWrite")) {
          tamo.Value.setLength(0);
          tamo.Value.append(text);
          bTokenFound = true;
          TokenIndex = ix;
        }
      }
    }
    //add additional app token
    if (!bTokenFound) {
      tamo = new TAppMainObject("$ActivityLogLastWrite",
              "AMsg");
      tamo.Value.setLength(0);
      tamo.Value.append(text);
      Application.AppMain.ResourceColl.add(tamo);
      TokenIndex = Application.AppMain.ResourceColl.size() - 1;
    }
    //notify listeners of the change to token
    Application.notifyListeners(new TApplicationListenerEvent(0,
            tamo.TokenID, tamo.Value.toString()));
  }

  // -------------------------------------------------------------------
  public void checkTime(){
      if (!ShowProgress){
          // Timing starts at the first check with at least one item done; the next check estimates
          // the rest.
          if (Counter < 1) return;
          if (MaxItems <= 0){
              ShowProgress = true;
          } else{
              if (tmStart == null){
                  tmStart = new Date(); //start timing
              } else{
                  // Example: Counter 10 and 200 ms elapsed give 20 ms per item; with MaxItems 100,
                  // the remaining 90 items take about 1800 ms, which is over the 500 ms default,
                  // so the bar is shown. Once ShowProgress is true it stays true.
                  double dMillisecsPerItem = (double) (new Date().getTime() - tmStart.getTime()) / Counter;
                  double dRemMillisecs = dMillisecsPerItem * (MaxItems - Counter);
                  if (dRemMillisecs > ShowOnMillisecs){
                      ShowProgress = true;
                  }
              }
          }
      }
  }

  // -------------------------------------------------------------------
  public void setValue(int toValue) {
    // Counter is set one short so that increment brings it to toValue and applies the same wrap
    // and step checks.
    Counter
            = toValue - 1;
    increment();
  }

  // -------------------------------------------------------------------
  public void increment() {
    Counter++;
    // Going past MaxItems wraps Counter back to 0.
    if (Counter > MaxItems) {
      Counter = 0;
    }
    if ((Counter % Step) == 0){
      checkTime();
      if (ShowProgress && ToolbarProgressBar != null && MaxItems > 0) {
        ToolbarProgressBar.setValue(Counter);
        if (bounds == null){
            bounds = ToolbarProgressBar.getBounds();
            // paintImmediately takes coordinates in the bar's own space, so the parent-relative
            // position from getBounds is zeroed.
            bounds.x = 0;
            bounds.y = 0;
        }
        if (MainWin.isEventDispatchingThread(Thread.currentThread())) {
          ToolbarProgressBar.paintImmediately(bounds);
        }
      }
    }
  }

}
