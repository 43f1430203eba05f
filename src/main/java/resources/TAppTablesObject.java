/*
 * Holds every display and behaviour setting of one table window: its IDs, window geometry,
 * permission flags, colours stored as packed RGB ints, fonts for the body, subtotal rows, tree and
 * header, menu and toolbar references, a filter and notes. Four constructors fill it: defaults
 * from an ID, a copy of another object, a raw field array from a resource file whose IDs go
 * through TApplication.parse_tokens, and one comma-separated line in the layout that toString
 * writes. compareTo orders objects by TableID ignoring case, then by the inherited FileCntr and
 * LineNumber, so entries with the same ID still get a fixed order.
 */
package resources;

import java.awt.Color;

import utility.charutil;

public class TAppTablesObject extends TAppBaseObject
{
    /**
     * Sort key used by compareTo; in the resource-file constructor it holds the parse_tokens
     * result of the raw ID, not the raw text.
     */
    public String TableID;              // UNIQUE-KEY
    /**
     * Raw ID text as read from the resource field before parse_tokens; the ID and copy
     * constructors leave it empty.
     */
    public String UnparsedID;           // UNIQUE-KEY (BEFORE PARSING)
    public String Description;
    public int	  CallbackTime;
    public int    TableRowHeight;
    public int    WindowX;
    public int    WindowY;
    public int    WindowW;
    public int    WindowH;
    public boolean CanMaximize;
    public boolean CanResize;
    public boolean MaximizeOnOpen;
    public int    ListSelectionMode;
    public boolean AutoResize;
    public boolean CanInsert;
    public boolean CanDelete;
    public boolean CanEdit;
    public boolean CanSort;
    public boolean SingleInstance;
    /**
     * Colour fields here and below hold Color.getRGB() values, which pack alpha, red, green and
     * blue into one int; for example Color.white is stored as -1 (0xFFFFFFFF) and Color.black as
     * -16777216 (0xFF000000).
     */
    public int    TableBackground;
    public int    TableForeground;
    public int    SelectionBackground;
    public int    SelectionForeground;
    public boolean HorizontalGridLines;
    public boolean VerticalGridLines;
    public int    GridColor;
    public int    RowMargin;
    public int    ColumnMargin;
    public boolean SingleCellSelect;

    public String MenuID;
    /**
     * Always five slots, indices 0 to 4: every constructor allocates a new array of length 5, and
     * toString writes all five in index order.
     */
    public String[] ToolbarID;

    /**
     * The name, style and size triplet recurs for subtotal, tree and header fonts; defaults are
     * the name "Default" with style and size 0, and the resource-file constructor stores a name of
     * "0" as an empty string.
     */
    public String FontName;
    public int    FontStyle;
    public int    FontSize;

    public int    SubtotalBackground;
    public int    SubtotalForeground;
    public int    SubtotalSelectedBackground;
    public int    SubtotalSelectedForeground;

    public String SubtotalFontName;
    public int    SubtotalFontStyle;
    public int    SubtotalFontSize;

    public int    TreeBackground;
    public int    TreeForeground;
    public int    TreeSelectedBackground;
    public int    TreeSelectedForeground;

    public String TreeFontName;
    public int    TreeFontStyle;
    public int    TreeFontSize;

    public int    TableHeaderBackground;
    public int    TableHeaderForeground;

    public String TableHeaderFontName;
    public int    TableHeaderFontStyle;
    public int    TableHeaderFontSize;

    /**
     * The resource-file constructor stores a field value of "0" here as an empty string.
     */
    public String AdvancedFilter;

    /**
     * Only the line constructor reads this from input; the resource-file constructor always sets
     * it empty.
     */
    public String Developers_Notes;

    /**
     * Builds a table with defaults for everything but the ID: a resizable window that maximizes on
     * open with zero geometry, all insert, delete, edit and sort permissions on, row height 16,
     * black text on white with blue selection, and light gray grid lines.
     */
    public TAppTablesObject(String aTableID)
    {
        super("", -1, -1, -1, -1);
        Description = "";
        TableID = aTableID;
        UnparsedID = "";
        CallbackTime = 0;
        TableRowHeight = 16;
        WindowX = 0;
        WindowY = 0;
        WindowW = 0;
        WindowH = 0;
        CanMaximize = true;
        CanResize = true;
        MaximizeOnOpen = true;
        ListSelectionMode = 0;
        AutoResize = true;
        CanInsert = true;
        CanDelete = true;
        CanEdit = true;
        CanSort = true;
        SingleInstance = false;
        TableBackground = Color.white.getRGB();
        TableForeground = Color.black.getRGB();
        SelectionBackground = Color.blue.getRGB();
        SelectionForeground = Color.white.getRGB();
        HorizontalGridLines = true;
        VerticalGridLines = true;
        GridColor = Color.lightGray.getRGB();
        RowMargin = 1;
        ColumnMargin = 1;
        SingleCellSelect = false;
        MenuID = "";
        ToolbarID = new String[5]; ToolbarID[0] = ""; ToolbarID[1] = ""; ToolbarID[2] = ""; ToolbarID[3] = ""; ToolbarID[4] = "";
        FontName = "Default";
        FontStyle = 0;
        FontSize = 0;
        SubtotalBackground = Color.white.getRGB();
        SubtotalForeground = Color.black.getRGB();
        SubtotalSelectedBackground = Color.blue.getRGB();
        SubtotalSelectedForeground = Color.white.getRGB();
        SubtotalFontName = "Default";
        SubtotalFontStyle = 0;
        SubtotalFontSize = 0;
        TreeBackground = Color.white.getRGB();
        TreeForeground = Color.black.getRGB();
        // Unlike the table selection, the tree selection defaults to a white background with blue
        // text.
        TreeSelectedBackground = Color.white.getRGB();
        TreeSelectedForeground = Color.blue.getRGB();
        TreeFontName = "Default";
        TreeFontStyle = 0;
        TreeFontSize = 0;
        TableHeaderBackground = Color.lightGray.getRGB();
        TableHeaderForeground = Color.black.getRGB();
        TableHeaderFontName = "Default";
        TableHeaderFontStyle = 0;
        TableHeaderFontSize = 0;
        AdvancedFilter = "";
        Developers_Notes = "";
    }

    /**
     * Copies copyObj field by field, except that UnparsedID starts empty and the inherited base
     * fields are set as in the ID constructor rather than taken from copyObj.
     */
    public TAppTablesObject(TAppTablesObject copyObj)
    {
        super("", -1, -1, -1, -1);
        UnparsedID = "";
        // A fresh array, so changing the copy's toolbar slots leaves copyObj's array untouched;
        // the String elements themselves are shared, being immutable.
        ToolbarID = new String[5];
        TableID = copyObj.TableID;
        Description = copyObj.Description;
        CallbackTime = copyObj.CallbackTime;
        TableRowHeight = copyObj.TableRowHeight;
        WindowX = copyObj.WindowX;
        WindowY = copyObj.WindowY;
        WindowW = copyObj.WindowW;
        WindowH = copyObj.WindowH;
        CanMaximize = copyObj.CanMaximize;
        CanResize = copyObj.CanResize;
        MaximizeOnOpen = copyObj.MaximizeOnOpen;
        ListSelectionMode = copyObj.ListSelectionMode;
        AutoResize = copyObj.AutoResize;
        CanInsert = copyObj.CanInsert;
        CanDelete = copyObj.CanDelete;
        CanEdit = copyObj.CanEdit;
        CanSort = copyObj.CanSort;
        SingleInstance = copyObj.SingleInstance;
        TableBackground = copyObj.TableBackground;
        TableForeground = copyObj.TableForeground;
        SelectionBackground = copyObj.SelectionBackground;
        SelectionForeground = copyObj.SelectionForeground;
        HorizontalGridLines = copyObj.HorizontalGridLines;
        VerticalGridLines = copyObj.VerticalGridLines;
        GridColor = copyObj.GridColor;
        RowMargin = copyObj.RowMargin;
        ColumnMargin = copyObj.ColumnMargin;
        SingleCellSelect = copyObj.SingleCellSelect;
        MenuID = copyObj.MenuID;
        ToolbarID[0] = copyObj.ToolbarID[0];
        ToolbarID[1] = copyObj.ToolbarID[1];
        FontName = copyObj.FontName;
        FontStyle = copyObj.FontStyle;
        FontSize = copyObj.FontSize;
        SubtotalBackground = copyObj.SubtotalBackground;
        SubtotalForeground = copyObj.SubtotalForeground;
        SubtotalSelectedBackground = copyObj.SubtotalSelectedBackground;
        SubtotalSelectedForeground = copyObj.SubtotalSelectedForeground;
        SubtotalFontName = copyObj.SubtotalFontName;
        SubtotalFontStyle = copyObj.SubtotalFontStyle;
        SubtotalFontSize = copyObj.SubtotalFontSize;
        TreeBackground = copyObj.TreeBackground;
        TreeForeground = copyObj.TreeForeground;
        TreeSelectedBackground = copyObj.TreeSelectedBackground;
        TreeSelectedForeground = copyObj.TreeSelectedForeground;
        TreeFontName = copyObj.TreeFontName;
        TreeFontStyle = copyObj.TreeFontStyle;
        TreeFontSize = copyObj.TreeFontSize;
        TableHeaderBackground = copyObj.TableHeaderBackground;
        TableHeaderForeground = copyObj.TableHeaderForeground;
        TableHeaderFontName = copyObj.TableHeaderFontName;
        TableHeaderFontStyle = copyObj.TableHeaderFontStyle;
        TableHeaderFontSize = copyObj.TableHeaderFontSize;
        AdvancedFilter = copyObj.AdvancedFilter;
        // Toolbar slots are copied in the same scattered sequence the resource-file constructor
        // reads them; each slot is independent, so this order has no effect on the result.
        ToolbarID[2] = copyObj.ToolbarID[2];
        ToolbarID[3] = copyObj.ToolbarID[3];
        Developers_Notes = copyObj.Developers_Notes;
        ToolbarID[4] = copyObj.ToolbarID[4];
    }

    /**
     * Builds a table from a resource-file record already split into FieldArray; FileBuf is not
     * read here. This layout differs from toString's: Description is index 0 and the raw ID index
     * 1, and toolbar slots 2 to 4 come from indices 54, 55 and 57, so FieldArray needs at least 58
     * entries or an ArrayIndexOutOfBoundsException is thrown.
     */
    public TAppTablesObject(String fileName, TApplication tapp, int LineNo, int idx, long LinePtr, long CurPtr,
                          StringBuilder FileBuf, String[] FieldArray)
    {
        super(fileName, LineNo, idx, LinePtr, CurPtr);

        Description = FieldArray[0];
        // The table ID, MenuID and every toolbar reference pass through tapp.parse_tokens, while
        // UnparsedID keeps the raw field so toString can write both forms.
        TableID = tapp.parse_tokens(FieldArray[1]);
        UnparsedID = FieldArray[1];
        CallbackTime = charutil.ival( FieldArray[2] );
        TableRowHeight = charutil.ival( FieldArray[3] );
        WindowX = charutil.ival( FieldArray[4] );
        WindowY = charutil.ival( FieldArray[5] );
        WindowW = charutil.ival( FieldArray[6] );
        WindowH = charutil.ival( FieldArray[7] );
        CanMaximize = (boolean)(charutil.boolval(FieldArray[8] ));
        CanResize = (boolean)(charutil.boolval(FieldArray[9] ));
        MaximizeOnOpen = (boolean)(charutil.boolval(FieldArray[10]));
        ListSelectionMode = charutil.ival( FieldArray[11] );
        AutoResize = (boolean)(charutil.boolval(FieldArray[12]));
        CanInsert = (boolean)(charutil.boolval(FieldArray[13]));
        CanDelete = (boolean)(charutil.boolval(FieldArray[14]));
        CanEdit = (boolean)(charutil.boolval(FieldArray[15]));
        CanSort = (boolean)(charutil.boolval(FieldArray[16]));
        SingleInstance = (boolean)(charutil.boolval(FieldArray[17]));
        TableBackground = charutil.ival( FieldArray[18] );
        TableForeground = charutil.ival( FieldArray[19] );
        SelectionBackground = charutil.ival( FieldArray[20] );
        SelectionForeground = charutil.ival( FieldArray[21] );
        HorizontalGridLines = (boolean)(charutil.boolval(FieldArray[22]));
        VerticalGridLines = (boolean)(charutil.boolval(FieldArray[23]));
        GridColor = charutil.ival( FieldArray[24] );
        RowMargin = charutil.ival( FieldArray[25] );
        ColumnMargin = charutil.ival( FieldArray[26] );
        SingleCellSelect = (boolean)(charutil.boolval(FieldArray[27]));
        MenuID = tapp.parse_tokens(FieldArray[28]);
        ToolbarID = new String[5];
        ToolbarID[0] = tapp.parse_tokens(FieldArray[29]);
        ToolbarID[1] = tapp.parse_tokens(FieldArray[30]);
        FontName = FieldArray[31];
        // A font name of "0" in the file is stored as an empty string; the same rule is applied
        // below to the subtotal, tree and header font names and to AdvancedFilter.
        if (FontName.equals("0"))
            FontName = "";
        FontStyle = charutil.ival( FieldArray[32] );
        FontSize = charutil.ival( FieldArray[33] );
        SubtotalBackground = charutil.ival( FieldArray[34] );
        SubtotalForeground = charutil.ival( FieldArray[35] );
        SubtotalSelectedBackground = charutil.ival( FieldArray[36] );
        SubtotalSelectedForeground = charutil.ival( FieldArray[37] );
        SubtotalFontName = FieldArray[38];
        if (SubtotalFontName.equals("0"))
            SubtotalFontName = "";
        SubtotalFontStyle = charutil.ival( FieldArray[39] );
        SubtotalFontSize = charutil.ival( FieldArray[40] );
        TreeBackground = charutil.ival( FieldArray[41] );
        TreeForeground = charutil.ival( FieldArray[42] );
        TreeSelectedBackground = charutil.ival( FieldArray[43] );
        TreeSelectedForeground = charutil.ival( FieldArray[44] );
        TreeFontName = FieldArray[45];
        if (TreeFontName.equals("0"))
            TreeFontName = "";
        TreeFontStyle = charutil.ival( FieldArray[46] );
        TreeFontSize = charutil.ival( FieldArray[47] );
        TableHeaderBackground = charutil.ival( FieldArray[48] );
        TableHeaderForeground = charutil.ival( FieldArray[49] );
        TableHeaderFontName = FieldArray[50];
        if (TableHeaderFontName.equals("0"))
            TableHeaderFontName = "";
        TableHeaderFontStyle = charutil.ival( FieldArray[51] );
        TableHeaderFontSize = charutil.ival( FieldArray[52] );
        AdvancedFilter = FieldArray[53];
        if (AdvancedFilter.equals("0"))
            AdvancedFilter = "";
        ToolbarID[2] = tapp.parse_tokens(FieldArray[54]);
        ToolbarID[3] = tapp.parse_tokens(FieldArray[55]);
        // Field 56 is not read, and the notes always start empty for resource-file records.
        Developers_Notes = "";
        ToolbarID[4] = tapp.parse_tokens(FieldArray[57]);
    }

    /**
     * Rebuilds an object from one line in the format toString produces: FieldArray indices 0 to 58
     * follow toString's field order one for one, so adding or moving a field needs the same change
     * in both methods. Only the end-of-line offset reaches the base position; the other position
     * arguments are zero.
     */
    public TAppTablesObject(String fileName, long EndOfLine, String Line)
    {
        super(fileName, 0, 0, 0, EndOfLine);

        // Indices up to 58 are read, so the line must split into at least 59 fields.
        String[] FieldArray = charutil.getSubStringArray(Line, ',', true);
        // Values are used as split, with no parse_tokens call and no "0"-to-empty rule, so TableID
        // and UnparsedID are taken from the line rather than derived from each other.
        TableID = FieldArray[0];
        UnparsedID = FieldArray[1];
        Description = FieldArray[2];
        CallbackTime = charutil.ival( FieldArray[3] );
        TableRowHeight = charutil.ival( FieldArray[4] );
        WindowX = charutil.ival( FieldArray[5] );
        WindowY = charutil.ival( FieldArray[6] );
        WindowW = charutil.ival( FieldArray[7] );
        WindowH = charutil.ival( FieldArray[8] );
        CanMaximize = (boolean)(charutil.boolval(FieldArray[9] ));
        CanResize = (boolean)(charutil.boolval(FieldArray[10] ));
        MaximizeOnOpen = (boolean)(charutil.boolval(FieldArray[11] ));
        ListSelectionMode = charutil.ival( FieldArray[12] );
        AutoResize = (boolean)(charutil.boolval(FieldArray[13] ));
        CanInsert = (boolean)(charutil.boolval(FieldArray[14] ));
        CanDelete = (boolean)(charutil.boolval(FieldArray[15] ));
        CanEdit = (boolean)(charutil.boolval(FieldArray[16] ));
        CanSort = (boolean)(charutil.boolval(FieldArray[17] ));
        SingleInstance = (boolean)(charutil.boolval(FieldArray[18] ));
        TableBackground = charutil.ival( FieldArray[19] );
        TableForeground = charutil.ival( FieldArray[20] );
        SelectionBackground = charutil.ival( FieldArray[21] );
        SelectionForeground = charutil.ival( FieldArray[22] );
        HorizontalGridLines = (boolean)(charutil.boolval(FieldArray[23] ));
        VerticalGridLines = (boolean)(charutil.boolval(FieldArray[24] ));
        GridColor = charutil.ival( FieldArray[25] );
        RowMargin = charutil.ival( FieldArray[26] );
        ColumnMargin = charutil.ival( FieldArray[27] );
        SingleCellSelect = (boolean)(charutil.boolval(FieldArray[28] ));
        MenuID = FieldArray[29];
        ToolbarID = new String[5];
        ToolbarID[0] = FieldArray[30];
        ToolbarID[1] = FieldArray[31];
        ToolbarID[2] = FieldArray[32];
        ToolbarID[3] = FieldArray[33];
        ToolbarID[4] = FieldArray[34];
        FontName = FieldArray[35];
        FontStyle = charutil.ival( FieldArray[36] );
        FontSize = charutil.ival( FieldArray[37] );
        SubtotalBackground = charutil.ival( FieldArray[38] );
        SubtotalForeground = charutil.ival( FieldArray[39] );
        SubtotalSelectedBackground = charutil.ival( FieldArray[40] );
        SubtotalSelectedForeground = charutil.ival( FieldArray[41] );
        SubtotalFontName = FieldArray[42];
        SubtotalFontStyle = charutil.ival( FieldArray[43] );
        SubtotalFontSize = charutil.ival( FieldArray[44] );
        TreeBackground = charutil.ival( FieldArray[45] );
        TreeForeground = charutil.ival( FieldArray[46] );
        TreeSelectedBackground = charutil.ival( FieldArray[47] );
        TreeSelectedForeground = charutil.ival( FieldArray[48] );
        TreeFontName = FieldArray[49];
        TreeFontStyle = charutil.ival( FieldArray[50] );
        TreeFontSize = charutil.ival( FieldArray[51] );
        TableHeaderBackground = charutil.ival( FieldArray[52] );
        TableHeaderForeground = charutil.ival( FieldArray[53] );
        TableHeaderFontName = FieldArray[54];
        TableHeaderFontStyle = charutil.ival( FieldArray[55] );
        TableHeaderFontSize = charutil.ival( FieldArray[56] );
        AdvancedFilter = FieldArray[57];
        Developers_Notes = FieldArray[58];
    }

    /**
     * Orders by TableID ignoring case, then by the inherited FileCntr, then by LineNumber; for
     * example IDs "Orders" and "ORDERS" tie on the name, and with FileCntr 1 and 2 the first sorts
     * before the second. Returns 0 only when all three match, and anotherScreen must be a
     * TAppTablesObject or the cast throws ClassCastException.
     */
    public int compareTo(Object anotherScreen)
    {
        // Calling toString on a String returns that same string, so this compares the IDs
        // directly.
        int compValue = TableID.toString().compareToIgnoreCase(((TAppTablesObject)anotherScreen).TableID.toString());
        if (compValue == 0)
        {
            if (this.FileCntr < ((TAppBaseObject)anotherScreen).FileCntr)
                compValue = -1;
            else if (this.FileCntr > ((TAppBaseObject)anotherScreen).FileCntr)
                compValue = 1;
            else
            {
                // The two separate ifs leave compValue at 0 when the line numbers are equal.
                if (this.LineNumber < ((TAppTablesObject)anotherScreen).LineNumber)
                    compValue = -1;
                if (this.LineNumber > ((TAppTablesObject)anotherScreen).LineNumber)
                    compValue = 1;
            }
        }
        return compValue;
    }

    /**
     * Serialises all 59 fields in the order the line constructor reads them, each wrapped in
     * double quotes and separated by commas. String fields have every double quote replaced by %22
     * so it cannot end the quoted value early; for example a TableID of ab"c is written as
     * "ab%22c". Ints go through Integer.toString, and booleans are written as "true" or "false".
     */
    public String toString()
    {
        StringBuilder LineBuf = new StringBuilder();
        LineBuf.append("\"" + charutil.replaceAllSubstrings(TableID, "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(UnparsedID, "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(Description, "\"", "%22") + "\"");
        LineBuf.append(",\"" + Integer.toString(CallbackTime) + "\"");
        LineBuf.append(",\"" + Integer.toString(TableRowHeight) + "\"");
        LineBuf.append(",\"" + Integer.toString(WindowX) + "\"");
        LineBuf.append(",\"" + Integer.toString(WindowY) + "\"");
        LineBuf.append(",\"" + Integer.toString(WindowW) + "\"");
        LineBuf.append(",\"" + Integer.toString(WindowH) + "\"");
        LineBuf.append(",\"" + Boolean.toString(CanMaximize) + "\"");
        LineBuf.append(",\"" + Boolean.toString(CanResize) + "\"");
        LineBuf.append(",\"" + Boolean.toString(MaximizeOnOpen) + "\"");
        LineBuf.append(",\"" + Integer.toString(ListSelectionMode) + "\"");
        LineBuf.append(",\"" + Boolean.toString(AutoResize) + "\"");
        LineBuf.append(",\"" + Boolean.toString(CanInsert) + "\"");
        LineBuf.append(",\"" + Boolean.toString(CanDelete) + "\"");
        LineBuf.append(",\"" + Boolean.toString(CanEdit) + "\"");
        LineBuf.append(",\"" + Boolean.toString(CanSort) + "\"");
        LineBuf.append(",\"" + Boolean.toString(SingleInstance) + "\"");
        LineBuf.append(",\"" + Integer.toString(TableBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(TableForeground) + "\"");
        LineBuf.append(",\"" + Integer.toString(SelectionBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(SelectionForeground) + "\"");
        LineBuf.append(",\"" + Boolean.toString(HorizontalGridLines) + "\"");
        LineBuf.append(",\"" + Boolean.toString(VerticalGridLines) + "\"");
        LineBuf.append(",\"" + Integer.toString(GridColor) + "\"");
        LineBuf.append(",\"" + Integer.toString(RowMargin) + "\"");
        LineBuf.append(",\"" + Integer.toString(ColumnMargin) + "\"");
        LineBuf.append(",\"" + Boolean.toString(SingleCellSelect) + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(MenuID, "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(ToolbarID[0], "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(ToolbarID[1], "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(ToolbarID[2], "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(ToolbarID[3], "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(ToolbarID[4], "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(FontName, "\"", "%22") + "\"");
        LineBuf.append(",\"" + Integer.toString(FontStyle) + "\"");
        LineBuf.append(",\"" + Integer.toString(FontSize) + "\"");
        LineBuf.append(",\"" + Integer.toString(SubtotalBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(SubtotalForeground) + "\"");
        LineBuf.append(",\"" + Integer.toString(SubtotalSelectedBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(SubtotalSelectedForeground) + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(SubtotalFontName, "\"", "%22") + "\"");
        LineBuf.append(",\"" + Integer.toString(SubtotalFontStyle) + "\"");
        LineBuf.append(",\"" + Integer.toString(SubtotalFontSize) + "\"");
        LineBuf.append(",\"" + Integer.toString(TreeBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(TreeForeground) + "\"");
        LineBuf.append(",\"" + Integer.toString(TreeSelectedBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(TreeSelectedForeground) + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(TreeFontName, "\"", "%22") + "\"");
        LineBuf.append(",\"" + Integer.toString(TreeFontStyle) + "\"");
        LineBuf.append(",\"" + Integer.toString(TreeFontSize) + "\"");
        LineBuf.append(",\"" + Integer.toString(TableHeaderBackground) + "\"");
        LineBuf.append(",\"" + Integer.toString(TableHeaderForeground) + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(TableHeaderFontName, "\"", "%22") + "\"");
        LineBuf.append(",\"" + Integer.toString(TableHeaderFontStyle) + "\"");
        LineBuf.append(",\"" + Integer.toString(TableHeaderFontSize) + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(AdvancedFilter, "\"", "%22") + "\"");
        LineBuf.append(",\"" + charutil.replaceAllSubstrings(Developers_Notes, "\"", "%22") + "\"");
        return LineBuf.toString();
    }
}
