/*
 * Holds one toolbar element parsed from a resource line. The constructor sets defaults, then fills
 * every field from the 31 positional fields. IDs, description, collection, driver and font name go
 * through the application's token parser, other text stays raw, and numbers and flags are
 * converted by charutil. TAppToolbar drops entries whose Enabled flag is false and builds controls
 * from ControlType, Location and the position values. compareTo groups elements by toolbar ID,
 * then orders them by section and line.
 */
package resources;

import utility.charutil;

//=============================================================================
//  Object: Used to hold a single toolbar element definition loaded from the
//          toolbar resource file.
//=============================================================================

public class TAppToolbarObject extends TAppBaseObject {
    public String ToolbarID;
    /**
     * Raw text of fields[1] before token substitution; ToolbarID holds the parsed form that
     * toolbar lookups match case-insensitively.
     */
    public String UnparsedID;
    public String Description;
    public String ActionID;
    /**
     * Chooses the component makeToolbar builds: 0 action button, 1 separator, 7 driver dialog
     * panel, 10 status icon, 11 progress bar; values with no matching branch add nothing.
     */
    public int ControlType;
    public boolean DisplayText;
    public boolean IncludeInMain;
    public boolean Enabled;
    public int Width;
    public int Height;
    public String CollectionID;
    public String AssociatedToken;
    public String LabelText;
    public String ToolTip;
    public String ImageName;
    public int LeftMargin;
    /**
     * Values 0, 1, 3, 5 and 6 give a horizontal toolbar and any other value a vertical one; only
     * the first matching entry of a toolbar decides.
     */
    public int Location;
    public String DriverID;
    /**
     * Read from the first matching entry only; a positive value makes makeToolbar start the
     * toolbar timer with it.
     */
    public int CallbackTime;
    public String Notes;
    public String DraroTia;
    public String DraroTiaParams;
    public String ScriptID;
    /**
     * When an action exists, zero leaves the shared action's stored position unchanged rather than
     * overwriting it.
     */
    public int HorzLabelPosition;
    public int VertLabelPosition;
    public int HorzIconPosition;
    public int VertIconPosition;
    public String FontName;
    public int FontSize;
    public int FontStyle;
    public int FontColor;
    public boolean IsFloatable;

    //=============================================================================
    //  Constructor. Fills the object from the parsed resource line fields.
    //=============================================================================
    
    public TAppToolbarObject(String fileName,TApplication app,int section_cntr,int line_num,
                             long byte_offset_in_file,long length_in_bytes,
                             StringBuilder new_line,String fields[]) {
        //----------------------------------------------------------------------------
        //  Clear initial variables.
        //----------------------------------------------------------------------------
       
        super(fileName,section_cntr,line_num,byte_offset_in_file,length_in_bytes);
        // Every default here is replaced below, because all indexes 0 to 30 are read
        // unconditionally; fields must hold at least 31 entries, the count required_fields
        // reports.
        ToolbarID = "";
        UnparsedID = "";
        Description = "";
        ActionID = "";
        ControlType = 0;
        DisplayText = true;
        IncludeInMain = true;
        Enabled = true;
        Width = 100;
        Height = 20;
        CollectionID = "";
        AssociatedToken = "";
        LabelText = "";
        ToolTip = "";
        ImageName = "";
        LeftMargin = 0;
        Location = 0;
        DriverID = "";
        CallbackTime = 0;
        Notes = "";
        DraroTia = "";
        DraroTiaParams = "";
        ScriptID = "";
        HorzLabelPosition = 0;
        VertLabelPosition = 0;
        HorzIconPosition = 0;
        VertIconPosition = 0;
        FontName = "Default";
        FontSize = 0;
        FontStyle = 0;
        FontColor = 0;
        IsFloatable = false;

        //----------------------------------------------------------------------------
        //  Assign information based on passed parameters.
        //----------------------------------------------------------------------------
                
        Description = app.parse_tokens(fields[0]);
        ToolbarID   = app.parse_tokens(fields[1]);
        // Kept as written so the untranslated ID stays available alongside the parsed one.
        UnparsedID  = fields[1];
        ActionID    = app.parse_tokens(fields[2]);
        ControlType = charutil.ival(fields[3]);
        DisplayText = charutil.boolval(fields[4]);
        IncludeInMain = charutil.boolval(fields[5]);
        Enabled = charutil.boolval(fields[6]);
        Width = charutil.ival(fields[7]);
        Height = charutil.ival(fields[8]);
        CollectionID = app.parse_tokens(fields[9]);
        // Not token-parsed, since makeToolbar compares it literally, ignoring case, with names
        // such as $DriverServerStatusIcon.
        AssociatedToken = fields[10];
        LabelText = fields[11];
        ToolTip = fields[12];
        ImageName = fields[13];
        LeftMargin = charutil.ival(fields[14]);
        Location = charutil.ival(fields[15]);
        DriverID = app.parse_tokens(fields[16]);
        CallbackTime = charutil.ival(fields[17]);
        Notes = fields[18];
        DraroTia = fields[19];
        DraroTiaParams = fields[20];
        ScriptID = fields[21];
        HorzLabelPosition = charutil.ival(fields[22]);
        VertLabelPosition = charutil.ival(fields[23]);
        HorzIconPosition = charutil.ival(fields[24]);
        VertIconPosition = charutil.ival(fields[25]);
        FontName = app.parse_tokens(fields[26]);
        FontSize = charutil.ival(fields[27]);
        FontStyle = charutil.ival(fields[28]);
        FontColor = charutil.ival(fields[29]);
        IsFloatable = charutil.boolval(fields[30]);
        }

    //=============================================================================
    //  Orders toolbar elements by toolbar ID, then section counter, then line
    //  number.
    //=============================================================================
        
    @Override
    public int compareTo(Object o1) {
        int ret = 0;

        // A nonzero ID comparison decides the order outright; section and line are consulted only
        // for the same toolbar.
        ret = charutil.strcmpi(ToolbarID,((TAppToolbarObject) o1).ToolbarID);
        if(ret == 0) {
            if(SectionCntr < ((TAppToolbarObject) o1).SectionCntr)
                ret = -1;
            else if(SectionCntr > ((TAppToolbarObject) o1).SectionCntr)
                ret = 1;
            if(ret == 0) {
                if(LineNumber < ((TAppToolbarObject) o1).LineNumber)
                    ret = -1;
                else
                    ret = 1;
            }
        }
        return(ret);
    }
}
