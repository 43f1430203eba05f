/*
 * Holds the action resources loaded from the action file, building each record into a
 * TAppActionObject inside the inherited ResourceColl. Lookups by ID and the enable routines all
 * scan that collection. Enabling toggles the Swing enabled state and swaps the small icon
 * ("SmallIcon", the value of Action.SMALL_ICON) between the "EnabledIcon" and "DisabledIcon"
 * entries stored by TActionObject.setIcon. Action type 31 marks driver-command actions, which can
 * be enabled by command name as well as by type.
 */
package resources;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.ImageIcon;

public class TAppAction extends TAppBase {

 public TAppAction(TApplication application) {
    super(application);
  }

  public Object create_resource_object(String FileName, TApplication application, int iRecordNo, int iLevel, long lOffset, long lTimestamp, StringBuilder Buffer, String[ ] Field) {
    // Each record built stamps this token with the current time in milliseconds, so the token
    // shows when the action set last changed.
    application.setTokenValue("TAppActions_Updated", Long.toString((new Date( )).getTime( )));          //if changing attributes then set value against token
    return new TAppActionObject(FileName, application, iRecordNo, iLevel, lOffset, lTimestamp, Buffer, Field);   //create resource object
  }

  public String getResourceDescription( ) {
    return "Actions";
  }

  public String getResourceName( ) {
    return "AppActionFile";
  }

  /**
   * Matches the indices Field[0] to Field[16] read by the TAppActionObject constructor.
   */
  public int required_fields( ) { return 17; }                                  //expected no. of fields

  /**
   * Linear case-insensitive scan where the first match wins, so a duplicate ID is shadowed by an
   * earlier record; returns null when no ID matches.
   */
  public TAppActionObject getAppActionObject(String AppActionID) {
    TAppActionObject retval = null;

    Iterator iter = ResourceColl.iterator( );
    while(iter.hasNext( )) {
      TAppActionObject appActionObj = (TAppActionObject)iter.next( );

      if (appActionObj.ActionID.equalsIgnoreCase(AppActionID)) {
        retval = appActionObj;
        break;
      }
    }

    return(retval);
  }

  /**
   * Returns the Swing action cached on the record, or null when the ID is unknown.
   */
  public TActionObject getActionObject(String AppActionID) {
    TActionObject actionObj = null;
    TAppActionObject appActionObj = getAppActionObject(AppActionID);
    if (appActionObj != null)
      actionObj = appActionObj.ActionObject;
    
    return(actionObj);
  }

  /**
   * Indexed by ActionType and holding 43 entries, 0 to 42; for example type 13 maps to "Cascade"
   * and 31 to "Execute Driver Command".
   */
  public static final String[ ] AppActionDescription = {                        //string descriptions (indexed by action type)
		"Undefined",                             //0
		"Execute Action",                        //1
		"Execute Method",                        //2
		"Set Token",                             //3
		"System Command",                        //4
		"Open Window",                           //5
		"Insert Record",                         //6
		"Delete Record",                         //7
		"Edit Record",                           //8
		"Edit Note",                             //9
		"Display Options",                       //10
		"Close Window",                          //11
		"Export",                                //12
		"Cascade",                               //13
		"Tile",                                  //14
		"Close All Windows",                     //15
		"Reload Resources",                      //16
		"Execute Dialog",                        //17
		"Load As Spreadsheet",                   //18
		"Move Up",                               //19
		"Move Down",                             //20
		"Cut Records",                           //21
		"Copy Records",                          //22
		"Paste Records",                         //23
		"Copy Cells",                            //24
		"Paste Cells",                           //25
		"Insert Copied Records",                 //26
		"Duplicate Records",                     //27
    "Launch External Viewer",                //28
    "Play Media",                            //29
    "Select Window",                         //30
    "Execute Driver Command",                //31
    "Append Record",                         //32
    "Undo",                                  //33
    "Redo",                                  //34
    "Search",                                //35
    "Replace",                               //36
    "Select All",                            //37
    "Launch External Application",           //38
    "Execute Driver Command",                //39
    "Execute Script",                        //40
    "Open Report Window",                    //41
    "Load Desktop"                           //42
    };

  /**
   * Every action of the given type is changed, not just the first. The icon is only swapped when
   * the stored enabled or disabled icon exists, so an action without an image keeps its current
   * small icon.
   */
  public synchronized void enableActionType(int actionType, boolean enable) {
    TAppActionObject appActionObj = null;
    TActionObject actionObj = null;
    ImageIcon icon = null;

    for (int c = 0; c < ResourceColl.size( ); c++) {
      appActionObj = (TAppActionObject)ResourceColl.get(c);
      if (appActionObj.ActionType == actionType) {
        actionObj = appActionObj.ActionObject;
        actionObj.setEnabled(enable);
        if (enable) {
          icon = (ImageIcon)actionObj.getValue("EnabledIcon");
          if (icon != null)
            actionObj.putValue("SmallIcon", icon);
        } else {
          icon = (ImageIcon)actionObj.getValue("DisabledIcon");
          if (icon != null)
            actionObj.putValue("SmallIcon", icon);
        }
      }
    }
  }

  /**
   * Each type-31 action is enabled exactly when its DraroTia is in the list, and every one is
   * disabled when the list is null. contains compares with equals, so matching here is
   * case-sensitive: a list holding "open" leaves an action with DraroTia "Open" disabled.
   */
  public synchronized void enableDriverCommands(ArrayList driverCommands) {
    TAppActionObject appActionObj = null;
    TActionObject actionObj = null;
    ImageIcon icon = null;

    for (int c = 0; c < ResourceColl.size( ); c++) {
      appActionObj = (TAppActionObject)ResourceColl.get(c);
      if (appActionObj.ActionType == 31) {                                      //execute driver command

        actionObj = appActionObj.ActionObject;
        if (driverCommands != null && driverCommands.contains(appActionObj.DraroTia)) {
          actionObj.setEnabled(true);
          icon = (ImageIcon)actionObj.getValue("EnabledIcon");
          if (icon != null)
            actionObj.putValue("SmallIcon", icon);
        } else {
          actionObj.setEnabled(false);
          icon = (ImageIcon)actionObj.getValue("DisabledIcon");
          if (icon != null)
            actionObj.putValue("SmallIcon", icon);
        }
      }
    }
  }

  /**
   * Case-insensitive and stops at the first matching type-31 action, so only one action changes
   * even if several share the command.
   */
  public synchronized void enableDriverCommand(String driverCommand, boolean bEnable) {
    TAppActionObject appActionObj = null;
    TActionObject actionObj = null;
    ImageIcon icon = null;

    for (int c = 0; c < ResourceColl.size( ); c++) {
      appActionObj = (TAppActionObject)ResourceColl.get(c);
      if (appActionObj.ActionType == 31)                                        //execute driver command
        if (appActionObj.DraroTia.equalsIgnoreCase(driverCommand)) {

          actionObj = appActionObj.ActionObject;
          actionObj.setEnabled(bEnable);
          if (bEnable) {
            icon = (ImageIcon)actionObj.getValue("EnabledIcon");
            if (icon != null)
              actionObj.putValue("SmallIcon", icon);
          } else {
            icon = (ImageIcon)actionObj.getValue("DisabledIcon");
            if (icon != null)
              actionObj.putValue("SmallIcon", icon);
          }
          break;
        }
    }
  }

}
