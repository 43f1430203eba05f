/*
 * Turns one 17-field action record into typed fields, then builds the cached TActionObject that
 * TAppAction hands out. Tokens are expanded in the ID, driver, image, tooltip and disabled-icon
 * fields. A value of "0" counts as empty for several text fields, and a blank tooltip falls back
 * to the description. makeActionObject copies the fields into the Swing action's key/value store
 * and loads its icons.
 */
package resources;

import java.awt.Image;

import javax.swing.Action;

import utility.charutil;

public class TAppActionObject extends TAppBaseObject {

  public String                ActionID = "";
  /**
   * Raw Field[1], kept before token expansion turns it into ActionID.
   */
  public String                UnparsedID = "";
  public String                Description = "";
  public String                Accelerator = "";
  public int                   ActionType;
  public String                DriverID = "";
  public String                Params = "";
  public String                ImageName = "";
  public String                ToolTip = "";
  public String                DisabledIconName = "";
  public String                Notes = "";
  public String                DraroTia = "";
  public String                ScriptID = "";
	public int                   HorzLabelPosition = 0;
	public int                   VertLabelPosition = 0;
	public int                   HorzIconPosition = 0;
	public int                   VertIconPosition = 0;
  /**
   * Built once at the end of construction; later edits to the fields above are not copied into it.
   */
  public TActionObject         ActionObject = null;                             //cached ready for action
  public String                ReportID = "";                                   //report id if used as a telmeVik menu


  public TAppActionObject(String FileName, TApplication application, int iRecordNo, int iLevel, long lOffset, long lTimestamp, StringBuilder Buffer, String[ ] Field) {
    super(FileName, iRecordNo, iLevel, lOffset, lTimestamp);

    int c;
    StringBuilder         strBuild1 = new StringBuilder( );
    StringBuilder         myBuffer = new StringBuilder( );

    Description = Field[0];
    UnparsedID = Field[ 1 ];
    ActionID = application.parse_tokens(Field[1]);
    
    // The whole accelerator is lower-cased, then everything from the last space on is upper-cased.
    // For example "Ctrl Shift S" becomes "ctrl shift s", the last space is at 10, and the tail "
    // s" becomes " S", giving "ctrl shift S". With no space, or only a leading one, the whole
    // string is upper-cased: "f5" gives "F5". An empty value or "0" gives no accelerator.
    myBuffer.setLength(0);
    myBuffer.append(Field[2].toLowerCase( ));
    if (myBuffer.length( ) == 0 || myBuffer.toString( ).equals("0"))
      Accelerator = "";
    else {
      int pos = myBuffer.lastIndexOf(" ");
      if (pos > 0) {
        strBuild1.setLength(0);
        for (c = pos; c < myBuffer.length( ); c++)
          strBuild1.append(myBuffer.charAt(c));

        myBuffer.setLength(pos);
        myBuffer.append(strBuild1.toString( ).toUpperCase( ));
        Accelerator = myBuffer.toString( );
      } else
        Accelerator = myBuffer.toString( ).toUpperCase( );
    }

    ActionType = charutil.ival(Field[3]);
    DriverID = application.parse_tokens(Field[4]);
    if (DriverID.equals("0"))
      DriverID = "";
    
    Params = Field[5];
    if (Params.equals("0"))
      Params = "";

    ImageName = application.parse_tokens(Field[6]);
    if (ImageName.equals("0"))
      ImageName = "";

    ToolTip = application.parse_tokens(Field[7]);
    // A blank or "0" tooltip is replaced by the description, so the tooltip text is never left
    // empty unless the description is.
    if (ToolTip.trim( ).length( ) == 0 || ToolTip.equals("0"))
      ToolTip = Description;

    DisabledIconName = application.parse_tokens(Field[8]);
    if (DisabledIconName.equals("0"))
      DisabledIconName = "";

    Notes = Field[9];
    DraroTia = Field[10];
    ScriptID = Field[11];
    HorzLabelPosition = charutil.ival(Field[12]);
    VertLabelPosition = charutil.ival(Field[13]);
    HorzIconPosition = charutil.ival(Field[14]);
    VertIconPosition = charutil.ival(Field[15]);
    ReportID = Field[16];

    // Called last because makeActionObject reads every field assigned above.
    ActionObject = makeActionObject(application);
  }

  /**
   * Orders by ActionID ignoring case; any argument that is not a TAppActionObject throws
   * ClassCastException at the cast.
   */
  public int compareTo(Object obj) {
    TAppActionObject appActionObj = (TAppActionObject)obj;
    return(ActionID.compareToIgnoreCase(appActionObj.ActionID));
  }

  /**
   * The action gets application.MainWin so that firing it reaches the main window. The accelerator
   * key is only stored when charutil.nullstr(Accelerator) is false, and the tooltip is wrapped as
   * HTML for both descriptions.
   */
  public TActionObject makeActionObject(TApplication application) {
    TActionObject actionObject = null;
    @SuppressWarnings( "unused" )
	Image         enabledImage = null, disabledImage = null;
    StringBuilder myBuffer = new StringBuilder( );

    actionObject = new TActionObject(application.MainWin);

    actionObject.putValue(Action.NAME, Description);                            //description
    actionObject.putValue(Action.SHORT_DESCRIPTION, charutil.wrapAsHtml(ToolTip));
    actionObject.putValue(Action.LONG_DESCRIPTION, charutil.wrapAsHtml(ToolTip));
    if(!charutil.nullstr(Accelerator)) {
      actionObject.putValue("ActionAccelerator", Accelerator);
    }

    actionObject.putValue("ActionID", ActionID.toString( ));                    //action id
    actionObject.putValue("ActionType", new Integer(ActionType));               //action type
    actionObject.putValue("ActionDriverID", DriverID);                          //action driver
    actionObject.putValue("ActionDraroTia", DraroTia);                        //action driver command
    actionObject.putValue("ActionParameters", Params.toString( ));              //action parameters
    actionObject.putValue("ActionScriptID", ScriptID);                          //action script
		actionObject.putValue("HorzLabelPosition", new Integer(HorzLabelPosition)); //horizontal label position button relative to it icon
		actionObject.putValue("VertLabelPosition", new Integer(VertLabelPosition)); //vertical label position button relative to it icon
		actionObject.putValue("HorzIconPosition", new Integer(HorzIconPosition));   //horizontal icon position button relative to it label
		actionObject.putValue("VertIconPosition", new Integer(VertIconPosition));   //vertical icon position button relative to it label
    actionObject.putValue("ActionReportID", ReportID);                          //action telmeVik
    // An ImageName that was "0" or empty leaves the action with no icons, since setIcon skips an
    // empty name.
    actionObject.setIcon(ImageName, DisabledIconName);

    return(actionObject);
  }

  }
