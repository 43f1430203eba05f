/*
 * Holds the settings of one display: sorting, a two-part filter, subtotals, window geometry, edit
 * permissions, colors, fonts and summary-row flags. The constructors fill it from a parsed values
 * array, from a binary record (through readFromFile), from a structure field, or from a
 * comma-separated token string. writeToFile and readFromFile move the settings through a single
 * static one-record TBinaryBuffer, matching each setting to a field by its PhysicalIndex, from 6
 * to 108. toString emits the quoted comma-separated layout that the token constructor reads back.
 * compareTo orders displays by FileCntr, then by Description ignoring case, then by line number.
 */
package resources;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryBuffer;
import drivers.files.TBinaryFile;

import java.awt.Color;

import utility.charutil;

/**
 * Extends TAppBaseObject, whose FileCntr and LineNumber drive compareTo. Every setting is a public
 * field with no accessor in this class. Each of the three external formats (values array, binary
 * record, token string) lists these fields in its own fixed order, so adding or moving a setting
 * means changing every constructor, both switch statements and toString together.
 */
public class TAppDisplaysObject extends TAppBaseObject
{
  /**
   * Name of the display and the key compareTo uses after FileCntr, compared without regard to
   * case. It is kept in a StringBuilder, but readFromFile replaces the builder with a new instance
   * rather than editing it in place.
   */
  public StringBuilder Description = new StringBuilder();
  /**
   * Visible by default. The values-array constructor and the binary record place this flag before
   * Description, while the token string places it after Description.
   */
  public boolean IsVisible = true;
  public boolean IsDefault;
  /**
   * These identifiers are StringBuilders like Description. The structure-field constructor appends
   * sFld.FullID to StructureFieldID. The token constructor clears each one with setLength(0)
   * before appending, so it holds only the parsed text.
   */
  public StringBuilder DriverID = new StringBuilder();
  public StringBuilder FilterID = new StringBuilder();
  public StringBuilder StructureFieldID = new StringBuilder();
  /**
   * Four sort flags, kept in binary fields 12 to 15 and listed in index order by every format.
   */
  public boolean Sort[] = new boolean[4];
  public int SortOrder;
  public int Align;
  public int Decimals;
  /**
   * Two filter conditions share one FilterComparator: condition 0 is FilterOperator[0] with
   * FilterValue[0], and condition 1 is the pair at index 1. The binary record and the values array
   * order them operator 0, value 0, comparator, operator 1, value 1. The token string lists both
   * operators, then both values, then the comparator.
   */
  public int FilterOperator[] = new int[2];
  /**
   * Both entries start as empty strings, so neither is null before a source sets them; toString
   * passes them to the quote-escaping helper.
   */
  public String FilterValue[] = { "", "" };
  public int FilterComparator;
  /**
   * Six subtotal flags, each paired by index with an integer in SubtotalType. Binary fields 24 to
   * 29 hold the flags and fields 30 to 35 hold the types, in index order.
   */
  public boolean Subtotal[] = new boolean[6];
  public int SubtotalType[] = new int[6];
  /**
   * Text sources turn integer settings like this one into ints with charutil.ival. The binary
   * record stores them as integer fields that readFromFile unboxes from Integer.
   */
  public int CallbackTime = 0;
  /**
   * Stays 16 only when a constructor does not overwrite it: the structure-field constructor, or
   * the driver constructor when readFromFile finds no record at the requested index.
   */
  public int TableRowHeight = 16;
  /**
   * Window position and size all default to 0. The binary record keeps them in fields 38 to 41, in
   * X, Y, W, H order.
   */
  public int WindowX = 0;
  public int WindowY = 0;
  public int WindowW = 0;
  public int WindowH = 0;
  public boolean CanMaximize = true;
  public boolean CanResize = true;
  public boolean MaximizeOnOpen = true;
  public int ListSelectionMode = 0;
  public boolean AutoResize = true;
  public boolean CanInsert = true;
  public boolean CanDelete = true;
  public boolean CanEdit = true;
  public boolean CanSort = true;
  public boolean SingleInstance = false;
  /**
   * Colors are packed ARGB ints taken from Color.getRGB, so opaque white is stored as -1 and
   * opaque black as -16777216. toString writes these signed decimal values unchanged.
   */
  public int TableBackground = Color.white.getRGB();
  public int TableForeground = Color.black.getRGB();
  public int SelectionBackground = Color.blue.getRGB();
  public int SelectionForeground = Color.white.getRGB();
  public boolean HorizontalGridLines = true;
  public boolean VerticalGridLines = true;
  public int GridColor = Color.lightGray.getRGB();
  public int RowMargin = 1;
  public int ColumnMargin = 1;
  public boolean SingleCellSelect = false;
  public String MenuID = "";
  public String TopToolbarID = "";
  public String BottomToolbarID = "";
  /**
   * Every font name defaults to "Default". The values-array constructor maps an entry of "0" to an
   * empty string. The token constructor and readFromFile keep the text exactly as read.
   */
  public String FontName = "Default";
  public int FontStyle = 0;
  public int FontSize = 0;
  public int SubtotalBackground = Color.white.getRGB();
  public int SubtotalForeground = Color.black.getRGB();
  public int SubtotalSelectedBackground = Color.blue.getRGB();
  public int SubtotalSelectedForeground = Color.white.getRGB();
  public String SubtotalFontName = "Default";
  public int SubtotalFontStyle = 0;
  public int SubtotalFontSize = 0;
  public int TreeBackground = Color.white.getRGB();
  public int TreeForeground = Color.black.getRGB();
  /**
   * The tree's default selection colors are the table's reversed: a white background with a blue
   * foreground.
   */
  public int TreeSelectedBackground = Color.white.getRGB();
  public int TreeSelectedForeground = Color.blue.getRGB();
  public String TreeFontName = "Default";
  public int TreeFontStyle = 0;
  public int TreeFontSize = 0;
  public int TableHeaderBackground = Color.lightGray.getRGB();
  public int TableHeaderForeground = Color.black.getRGB();
  public String TableHeaderFontName = "Default";
  public int TableHeaderFontStyle = 0;
  public int TableHeaderFontSize = 0;
  /**
   * Free-text filter stored as one string. toString escapes any double quote in it to %22.
   */
  public String AdvancedFilter = "";
  /**
   * The structure-field constructor turns this on; it is false by default otherwise. It sits just
   * before the twenty summary flags in every format.
   */
  public boolean ShowDetails = false;
  /**
   * Ten flags for the displayed-rows summary and ten for the grand summary, each group in the
   * order Sum, Count, Minimum, Maximum, Average, StdDev, then Unused1 to Unused4. Binary fields 89
   * to 98 hold the displayed group and fields 99 to 108 the grand group. All twenty pass through
   * every format like any other setting.
   */
  public boolean ShowDisplayedSum = false;
  public boolean ShowDisplayedCount = false;
  public boolean ShowDisplayedMinimum = false;
  public boolean ShowDisplayedMaximum = false;
  public boolean ShowDisplayedAverage = false;
  public boolean ShowDisplayedStdDev = false;
  public boolean ShowDisplayedUnused1 = false;
  public boolean ShowDisplayedUnused2 = false;
  public boolean ShowDisplayedUnused3 = false;
  public boolean ShowDisplayedUnused4 = false;
  public boolean ShowGrandSum = false;
  public boolean ShowGrandCount = false;
  public boolean ShowGrandMinimum = false;
  public boolean ShowGrandMaximum = false;
  public boolean ShowGrandAverage = false;
  public boolean ShowGrandStdDev = false;
  public boolean ShowGrandUnused1 = false;
  public boolean ShowGrandUnused2 = false;
  public boolean ShowGrandUnused3 = false;
  public boolean ShowGrandUnused4 = false;
  /**
   * Captured from the static Aspect.MainWin when the instance is initialized, which happens before
   * any constructor body runs. Each constructor reads the Debug token through it and both file
   * methods log through it, so Aspect.MainWin must already be set when a display is created.
   */
  private TMainWin MainWin = Aspect.MainWin;
  /**
   * Read from the application token "DebugTAppDisplaysObject" in every constructor. When it is
   * true, each writeToFile and readFromFile call appends one log entry before doing its work.
   */
  private boolean Debug;
  /**
   * A driver and record buffer shared by every instance. The first writeToFile or readFromFile
   * call creates it, whichever runs first. Because it is static and works on a single record 0,
   * each call from any instance overwrites that same record.
   */
  private static TAspectDriver FDisplaysBuffer = null;
  /**
   * The TBinaryBuffer behind FDisplaysBuffer.F. Both fields are assigned together and stay null
   * until first use.
   */
  private static TBinaryBuffer FBuffer = null;
  /**
   * Every constructor sets this to 0, and no method in this class changes it.
   */
  public int AbsoluteFieldIndex;

  /**
   * Builds a display from a line already split into strings; values[0] is skipped and the settings
   * start at values[1]. Values are consumed strictly in sequence, so values[k] holds the setting
   * that the binary record keeps at PhysicalIndex k+5: values[1] is IsVisible (field 6) and
   * values[103] is ShowGrandUnused4 (field 108). The array therefore needs at least 104 entries,
   * or an ArrayIndexOutOfBoundsException stops construction partway through. The superclass
   * receives the path, file line, line number, id and file position.
   */
  public TAppDisplaysObject( String filePath, TApplication app, int fileLine, int lineNum,
                             long id, long filePos, StringBuilder iface, String[] values )
  {
    //
    // Initialize superclass
    //
    super( filePath, fileLine, lineNum, id, filePos );

    //
    // Initialize displays-specific fields
    //
    Debug = MainWin.Application.getTokenValueAsBool( "DebugTAppDisplaysObject" );
    AbsoluteFieldIndex = 0;

    int fldCount;
    StringBuilder token = new StringBuilder();

    //
    // The display values start at values[ 1 ]
    //
    fldCount = 1;
    // IsVisible is read before Description here, the same order as the binary record and the
    // opposite of the token string.
    IsVisible = charutil.boolval( values[ fldCount++ ] );
    Description.append( values[ fldCount++ ] );
    IsDefault = charutil.boolval( values[ fldCount++ ] );
    DriverID.append( values[ fldCount++ ] );
    FilterID.append( values[ fldCount++ ] );
    StructureFieldID.append( values[ fldCount++ ] );
    // The loop reads values[7] to values[10] into Sort[0] to Sort[3].
    for(int i = 0; i < 4; i++ )
    {
      Sort[ i ] = charutil.boolval( values[ fldCount++ ] );
    }
    // SortOrder, Align and Decimals come from values[11], values[12] and values[13].
    SortOrder = charutil.ival( values[ fldCount++ ] );
    Align = charutil.ival( values[ fldCount++ ] );
    Decimals = charutil.ival( values[ fldCount++ ] );
    // The filter is read interleaved: operator 0 at values[14], value 0 at values[15], the
    // comparator at values[16], operator 1 at values[17] and value 1 at values[18]. This matches
    // binary fields 19 to 23.
    FilterOperator[ 0 ] = charutil.ival( values[ fldCount++ ] );
    FilterValue[ 0 ] = values[ fldCount++ ];
    FilterComparator = charutil.ival( values[ fldCount++ ] );
    FilterOperator[ 1 ] = charutil.ival( values[ fldCount++ ] );
    FilterValue[ 1 ] = values[ fldCount++ ];
    // The subtotal flags take values[19] to values[24], and the following loop reads their types
    // from values[25] to values[30].
    for(int i = 0; i < 6; i++ )
    {
      Subtotal[ i ] = charutil.boolval( values[ fldCount++ ] );
    }
    for(int i = 0; i < 6; i++ )
    {
      SubtotalType[ i ] = charutil.ival( values[ fldCount++ ] );
    }
    // From here the scalar settings resume at values[31]; for example, the window rectangle is
    // values[33] to values[36].
    CallbackTime = charutil.ival( values[ fldCount++ ] );
    TableRowHeight = charutil.ival( values[ fldCount++ ] );
    WindowX = charutil.ival( values[ fldCount++ ] );
    WindowY = charutil.ival( values[ fldCount++ ] );
    WindowW = charutil.ival( values[ fldCount++ ] );
    WindowH = charutil.ival( values[ fldCount++ ] );
    CanMaximize = charutil.boolval( values[ fldCount++ ] );
    CanResize = charutil.boolval( values[ fldCount++ ] );
    MaximizeOnOpen = charutil.boolval( values[ fldCount++ ] );
    ListSelectionMode = charutil.ival( values[ fldCount++ ] );
    AutoResize = charutil.boolval( values[ fldCount++ ] );
    CanInsert = charutil.boolval( values[ fldCount++ ] );
    CanDelete = charutil.boolval( values[ fldCount++ ] );
    CanEdit = charutil.boolval( values[ fldCount++ ] );
    CanSort = charutil.boolval( values[ fldCount++ ] );
    SingleInstance = charutil.boolval( values[ fldCount++ ] );
    // Colors arrive as the signed integer form of the packed RGB value, the same form toString
    // writes.
    TableBackground = charutil.ival( values[ fldCount++ ] );
    TableForeground = charutil.ival( values[ fldCount++ ] );
    SelectionBackground = charutil.ival( values[ fldCount++ ] );
    SelectionForeground = charutil.ival( values[ fldCount++ ] );
    HorizontalGridLines = charutil.boolval( values[ fldCount++ ] );
    VerticalGridLines = charutil.boolval( values[ fldCount++ ] );
    GridColor = charutil.ival( values[ fldCount++ ] );
    RowMargin = charutil.ival( values[ fldCount++ ] );
    ColumnMargin = charutil.ival( values[ fldCount++ ] );
    SingleCellSelect = charutil.boolval( values[ fldCount++ ] );
    // The menu and toolbar identifiers at values[57] to values[59] are stored as raw strings, with
    // no parsing.
    MenuID = values[ fldCount++ ];
    TopToolbarID = values[ fldCount++ ];
    BottomToolbarID = values[ fldCount++ ];
    // A font name of "0" becomes an empty string. The same mapping is repeated below for the
    // subtotal, tree and table-header font names.
    FontName = values[ fldCount++ ];
    if( FontName.equals( "0" ) )
    {
      FontName = "";
    }
    FontStyle = charutil.ival( values[ fldCount++ ] );
    FontSize = charutil.ival( values[ fldCount++ ] );
    SubtotalBackground = charutil.ival( values[ fldCount++ ] );
    SubtotalForeground = charutil.ival( values[ fldCount++ ] );
    SubtotalSelectedBackground = charutil.ival( values[ fldCount++ ] );
    SubtotalSelectedForeground = charutil.ival( values[ fldCount++ ] );
    SubtotalFontName = values[ fldCount++ ];
    if( SubtotalFontName.equals( "0" ) )
    {
      SubtotalFontName = "";
    }
    SubtotalFontStyle = charutil.ival( values[ fldCount++ ] );
    SubtotalFontSize = charutil.ival( values[ fldCount++ ] );
    TreeBackground = charutil.ival( values[ fldCount++ ] );
    TreeForeground = charutil.ival( values[ fldCount++ ] );
    TreeSelectedBackground = charutil.ival( values[ fldCount++ ] );
    TreeSelectedForeground = charutil.ival( values[ fldCount++ ] );
    TreeFontName = values[ fldCount++ ];
    if( TreeFontName.equals( "0" ) )
    {
      TreeFontName = "";
    }
    TreeFontStyle = charutil.ival( values[ fldCount++ ] );
    TreeFontSize = charutil.ival( values[ fldCount++ ] );
    TableHeaderBackground = charutil.ival( values[ fldCount++ ] );
    TableHeaderForeground = charutil.ival( values[ fldCount++ ] );
    TableHeaderFontName = values[ fldCount++ ];
    if( TableHeaderFontName.equals( "0" ) )
    {
      TableHeaderFontName = "";
    }
    TableHeaderFontStyle = charutil.ival( values[ fldCount++ ] );
    TableHeaderFontSize = charutil.ival( values[ fldCount++ ] );
    // AdvancedFilter is values[82] and is stored as given.
    AdvancedFilter = values[ fldCount++ ];
    // The remaining 21 entries, values[83] to values[103], are ShowDetails followed by the ten
    // displayed-summary and ten grand-summary flags.
    ShowDetails = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedSum = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedCount = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedMinimum = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedMaximum = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedAverage = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedStdDev = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedUnused1 = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedUnused2 = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedUnused3 = charutil.boolval( values[ fldCount++ ] );
    ShowDisplayedUnused4 = charutil.boolval( values[ fldCount++ ] );
    ShowGrandSum = charutil.boolval( values[ fldCount++ ] );
    ShowGrandCount = charutil.boolval( values[ fldCount++ ] );
    ShowGrandMinimum = charutil.boolval( values[ fldCount++ ] );
    ShowGrandMaximum = charutil.boolval( values[ fldCount++ ] );
    ShowGrandAverage = charutil.boolval( values[ fldCount++ ] );
    ShowGrandStdDev = charutil.boolval( values[ fldCount++ ] );
    ShowGrandUnused1 = charutil.boolval( values[ fldCount++ ] );
    ShowGrandUnused2 = charutil.boolval( values[ fldCount++ ] );
    ShowGrandUnused3 = charutil.boolval( values[ fldCount++ ] );
    ShowGrandUnused4 = charutil.boolval( values[ fldCount++ ] );
  }

  /**
   * Builds a display from record idx of driver d by handing that record to readFromFile. The
   * superclass gets an empty path and -1 for every line and position value. If idx is not below
   * d's record count, readFromFile returns at once and every setting keeps its field default.
   */
  public TAppDisplaysObject( TDriverInterface d, int idx)
  {
    //
    // Initialize superclass
    //
    super( "", -1, -1, -1, -1 );

    //
    // Initialize displays-specific fields
    //
    Debug = MainWin.Application.getTokenValueAsBool( "DebugTAppDisplaysObject" );
    AbsoluteFieldIndex = 0;
    // readFromFile runs after Debug is set so that its optional log entry respects the token.
    readFromFile( d, idx );
  }

  /**
   * Builds a display for one structure field. StructureFieldID becomes the field's FullID,
   * Decimals is copied from it and ShowDetails is turned on. Every other setting keeps its field
   * default: visible, white table background, "Default" fonts and row height 16.
   */
  public TAppDisplaysObject( TDriverStructRecord sFld )
  {
    //
    // Initialize superclass
    //
    super( "", -1, -1, -1, -1 );

    //
    // Initialize displays-specific fields
    //
    Debug = MainWin.Application.getTokenValueAsBool( "DebugTAppDisplaysObject" );
    AbsoluteFieldIndex = 0;

    //
    // Initialize structured field-specific values
    //
    StructureFieldID.append( sFld.FullID );
    Decimals = sFld.Decimals;
    ShowDetails = true;
  }

  /**
   * Builds a display from a token in the layout toString produces, where values[0] is Description.
   * The layout has 103 entries (indexes 0 to 102), and a shorter array throws
   * ArrayIndexOutOfBoundsException. The superclass receives oName as the path and oSize as the
   * file position, with zeros for the line and id values.
   */
  public TAppDisplaysObject( String oName, long oSize, String token )
  {
    //
    // Initialize superclass
    //
    super( oName, 0, 0, 0, oSize );

    //
    // Initialize displays-specific fields
    //
    Debug = MainWin.Application.getTokenValueAsBool( "DebugTAppDisplaysObject" );
    AbsoluteFieldIndex = 0;

    // The token is split on commas by charutil.getSubStringArray; the order of the pieces must
    // match the append order in toString.
    String[] values = charutil.getSubStringArray( token, ',', true );
    int fld = 0;
    // Each builder is emptied before appending, so it ends up holding just the parsed text.
    Description.setLength( 0 );
    Description.append( values[ fld++ ] );
    IsVisible = charutil.boolval( values[ fld++ ] );
    IsDefault = charutil.boolval( values[ fld++ ] );
    DriverID.setLength( 0 );
    DriverID.append( values[ fld++ ] );
    FilterID.setLength( 0 );
    FilterID.append( values[ fld++ ] );
    StructureFieldID.setLength( 0 );
    StructureFieldID.append( values[ fld++ ] );
    // The sort flags are values[6] to values[9].
    Sort[ 0 ] = charutil.boolval( values[ fld++ ] );
    Sort[ 1 ] = charutil.boolval( values[ fld++ ] );
    Sort[ 2 ] = charutil.boolval( values[ fld++ ] );
    Sort[ 3 ] = charutil.boolval( values[ fld++ ] );
    SortOrder = charutil.ival( values[ fld++ ] );
    Align = charutil.ival( values[ fld++ ] );
    Decimals = charutil.ival( values[ fld++ ] );
    // Both operators come first (values[13] and values[14]), then both filter values (values[15]
    // and values[16]), then the comparator at values[17]. This follows toString, not the binary or
    // values-array order.
    FilterOperator[ 0 ] = charutil.ival( values[ fld++ ] );
    FilterOperator[ 1 ] = charutil.ival( values[ fld++ ] );
    FilterValue[ 0 ] = values[ fld++ ];
    FilterValue[ 1 ] = values[ fld++ ];
    FilterComparator = charutil.ival( values[ fld++ ] );
    Subtotal[ 0 ] = charutil.boolval( values[ fld++ ] );
    Subtotal[ 1 ] = charutil.boolval( values[ fld++ ] );
    Subtotal[ 2 ] = charutil.boolval( values[ fld++ ] );
    Subtotal[ 3 ] = charutil.boolval( values[ fld++ ] );
    Subtotal[ 4 ] = charutil.boolval( values[ fld++ ] );
    Subtotal[ 5 ] = charutil.boolval( values[ fld++ ] );
    SubtotalType[ 0 ] = charutil.ival( values[ fld++ ] );
    SubtotalType[ 1 ] = charutil.ival( values[ fld++ ] );
    SubtotalType[ 2 ] = charutil.ival( values[ fld++ ] );
    SubtotalType[ 3 ] = charutil.ival( values[ fld++ ] );
    SubtotalType[ 4 ] = charutil.ival( values[ fld++ ] );
    SubtotalType[ 5 ] = charutil.ival( values[ fld++ ] );
    CallbackTime = charutil.ival( values[ fld++ ] );
    TableRowHeight = charutil.ival( values[ fld++ ] );
    WindowX = charutil.ival( values[ fld++ ] );
    WindowY = charutil.ival( values[ fld++ ] );
    WindowW = charutil.ival( values[ fld++ ] );
    WindowH = charutil.ival( values[ fld++ ] );
    CanMaximize = charutil.boolval( values[ fld++ ] );
    CanResize = charutil.boolval( values[ fld++ ] );
    MaximizeOnOpen = charutil.boolval( values[ fld++ ] );
    ListSelectionMode = charutil.ival( values[ fld++ ] );
    AutoResize = charutil.boolval( values[ fld++ ] );
    CanInsert = charutil.boolval( values[ fld++ ] );
    CanDelete = charutil.boolval( values[ fld++ ] );
    CanEdit = charutil.boolval( values[ fld++ ] );
    CanSort = charutil.boolval( values[ fld++ ] );
    SingleInstance = charutil.boolval( values[ fld++ ] );
    TableBackground = charutil.ival( values[ fld++ ] );
    TableForeground = charutil.ival( values[ fld++ ] );
    SelectionBackground = charutil.ival( values[ fld++ ] );
    SelectionForeground = charutil.ival( values[ fld++ ] );
    HorizontalGridLines = charutil.boolval( values[ fld++ ] );
    VerticalGridLines = charutil.boolval( values[ fld++ ] );
    GridColor = charutil.ival( values[ fld++ ] );
    RowMargin = charutil.ival( values[ fld++ ] );
    ColumnMargin = charutil.ival( values[ fld++ ] );
    SingleCellSelect = charutil.boolval( values[ fld++ ] );
    MenuID = values[ fld++ ];
    TopToolbarID = values[ fld++ ];
    BottomToolbarID = values[ fld++ ];
    // Font names here are stored exactly as read, with no "0" to empty-string mapping.
    FontName = values[ fld++ ];
    FontStyle = charutil.ival( values[ fld++ ] );
    FontSize = charutil.ival( values[ fld++ ] );
    SubtotalBackground = charutil.ival( values[ fld++ ] );
    SubtotalForeground = charutil.ival( values[ fld++ ] );
    SubtotalSelectedBackground = charutil.ival( values[ fld++ ] );
    SubtotalSelectedForeground = charutil.ival( values[ fld++ ] );
    SubtotalFontName = values[ fld++ ];
    SubtotalFontStyle = charutil.ival( values[ fld++ ] );
    SubtotalFontSize = charutil.ival( values[ fld++ ] );
    TreeBackground = charutil.ival( values[ fld++ ] );
    TreeForeground = charutil.ival( values[ fld++ ] );
    TreeSelectedBackground = charutil.ival( values[ fld++ ] );
    TreeSelectedForeground = charutil.ival( values[ fld++ ] );
    TreeFontName = values[ fld++ ];
    TreeFontStyle = charutil.ival( values[ fld++ ] );
    TreeFontSize = charutil.ival( values[ fld++ ] );
    TableHeaderBackground = charutil.ival( values[ fld++ ] );
    TableHeaderForeground = charutil.ival( values[ fld++ ] );
    TableHeaderFontName = values[ fld++ ];
    TableHeaderFontStyle = charutil.ival( values[ fld++ ] );
    TableHeaderFontSize = charutil.ival( values[ fld++ ] );
    AdvancedFilter = values[ fld++ ];
    // ShowDetails is values[82]. The ten displayed flags and the ten grand flags follow it, ending
    // at values[102].
    ShowDetails = charutil.boolval( values[ fld++ ] );
    ShowDisplayedSum = charutil.boolval( values[ fld++ ] );
    ShowDisplayedCount = charutil.boolval( values[ fld++ ] );
    ShowDisplayedMinimum = charutil.boolval( values[ fld++ ] );
    ShowDisplayedMaximum = charutil.boolval( values[ fld++ ] );
    ShowDisplayedAverage = charutil.boolval( values[ fld++ ] );
    ShowDisplayedStdDev = charutil.boolval( values[ fld++ ] );
    ShowDisplayedUnused1 = charutil.boolval( values[ fld++ ] );
    ShowDisplayedUnused2 = charutil.boolval( values[ fld++ ] );
    ShowDisplayedUnused3 = charutil.boolval( values[ fld++ ] );
    ShowDisplayedUnused4 = charutil.boolval( values[ fld++ ] );
    ShowGrandSum = charutil.boolval( values[ fld++ ] );
    ShowGrandCount = charutil.boolval( values[ fld++ ] );
    ShowGrandMinimum = charutil.boolval( values[ fld++ ] );
    ShowGrandMaximum = charutil.boolval( values[ fld++ ] );
    ShowGrandAverage = charutil.boolval( values[ fld++ ] );
    ShowGrandStdDev = charutil.boolval( values[ fld++ ] );
    ShowGrandUnused1 = charutil.boolval( values[ fld++ ] );
    ShowGrandUnused2 = charutil.boolval( values[ fld++ ] );
    ShowGrandUnused3 = charutil.boolval( values[ fld++ ] );
    ShowGrandUnused4 = charutil.boolval( values[ fld++ ] );
  }

  @Override
  public int compareTo( Object obj )
  {
    // FileCntr is compared through a TAppBaseObject cast, so this first step works for any base
    // object.
    if( FileCntr < ( (TAppBaseObject) obj ).FileCntr )
    {
      return -1;
    }
    if( FileCntr > ( (TAppBaseObject) obj ).FileCntr )
    {
      return 1;
    }
    //
    // Compare key value:
    //
    int c = Description.toString().compareToIgnoreCase( ( (TAppDisplaysObject) obj ).Description.toString() );
    // On a description tie the method never returns 0: c starts at 1 and becomes -1 only when this
    // LineNumber is lower, so equal line numbers also give 1.
    if( c == 0 )
    {
      //
      // Use line number
      //
      c = 1;
      if( LineNumber < ( (TAppDisplaysObject) obj ).LineNumber )
      {
        c = -1;
      }
    }
    return c;
  }

  /**
   * Encodes every setting into record 0 of the shared buffer, field by field, and then copies that
   * record to position idx of d. d must be a TBinaryFile or a TBinaryBuffer, because each branch
   * casts to one of them.
   */
  public void writeToFile( TDriverInterface d, int idx )
  {
    if( Debug )
    {
      MainWin.appendToLog( "TAppDisplaysObject", "writeToFile", Thread.currentThread(), null, 10,
                           "Write display record to file" );
    }
    //
    // The record buffer is shared by all display objects and created on first use
    //
    if( FDisplaysBuffer == null )
    {
      // The buffer is built by TAspectDriver. FBuffer is taken from its F member and given a fresh
      // record, and that record (index 0) is the only working record for every read and write.
      FDisplaysBuffer = new TAspectDriver( "Binary_Displays_Buffer", 1, false, false, "" );
      FBuffer = (TBinaryBuffer) FDisplaysBuffer.F;
      FBuffer.initializeNewRecord( true );
      FBuffer.setBufferOn( false );
    }

    // The loop walks the buffer's field descriptors, and the switch maps each descriptor's
    // PhysicalIndex to a setting. Virtual fields are skipped and receive no value. A descriptor
    // with a PhysicalIndex outside 0 to 108 is not written and keeps whatever the shared record
    // last held.
    for( int fieldNum = 0; fieldNum < FBuffer.getFieldCount(); fieldNum++ )
    {
      TDriverStructRecord currStrc = FBuffer.getDriverStructRecord( fieldNum );
      if( currStrc.IsVirtual )
      {
        continue;
      }
      switch( currStrc.PhysicalIndex )
      {
      // Indices 0 to 5 carry no setting. Each write fills them with constants (0, three empty
      // strings, false, true), and readFromFile ignores them.
      case 0:
        FBuffer.putField( currStrc, 0, 0 );
        break;
      case 1:
        FBuffer.putField( currStrc, 0, "" );
        break;
      case 2:
        FBuffer.putField( currStrc, 0, "" );
        break;
      case 3:
        FBuffer.putField( currStrc, 0, "" );
        break;
      case 4:
        FBuffer.putField( currStrc, 0, false );
        break;
      case 5:
        FBuffer.putField( currStrc, 0, true );
        break;
      case 6:
        // From index 6 on, each index maps to one setting in the values-array order, so
        // PhysicalIndex k matches values[k-5] in the first constructor; for example, 7 is
        // Description and matches values[2].
        FBuffer.putField( currStrc, 0, IsVisible );
        break;
      case 7:
        FBuffer.putField( currStrc, 0, Description.toString() );
        break;
      case 8:
        FBuffer.putField( currStrc, 0, IsDefault );
        break;
      case 9:
        FBuffer.putField( currStrc, 0, DriverID.toString() );
        break;
      case 10:
        FBuffer.putField( currStrc, 0, FilterID.toString() );
        break;
      case 11:
        FBuffer.putField( currStrc, 0, StructureFieldID.toString() );
        break;
      case 12:
        FBuffer.putField( currStrc, 0, Sort[ 0 ] );
        break;
      case 13:
        FBuffer.putField( currStrc, 0, Sort[ 1 ] );
        break;
      case 14:
        FBuffer.putField( currStrc, 0, Sort[ 2 ] );
        break;
      case 15:
        FBuffer.putField( currStrc, 0, Sort[ 3 ] );
        break;
      case 16:
        FBuffer.putField( currStrc, 0, SortOrder );
        break;
      case 17:
        FBuffer.putField( currStrc, 0, Align );
        break;
      case 18:
        FBuffer.putField( currStrc, 0, Decimals );
        break;
      case 19:
        // Fields 19 to 23 hold operator 0, value 0, the comparator, operator 1 and value 1, in
        // that order.
        FBuffer.putField( currStrc, 0, FilterOperator[ 0 ] );
        break;
      case 20:
        FBuffer.putField( currStrc, 0, FilterValue[ 0 ] );
        break;
      case 21:
        FBuffer.putField( currStrc, 0, FilterComparator );
        break;
      case 22:
        FBuffer.putField( currStrc, 0, FilterOperator[ 1 ] );
        break;
      case 23:
        FBuffer.putField( currStrc, 0, FilterValue[ 1 ] );
        break;
      case 24:
        // Fields 24 to 29 are the six subtotal flags and fields 30 to 35 their types, with array
        // index equal to field number minus 24 or minus 30.
        FBuffer.putField( currStrc, 0, Subtotal[ 0 ] );
        break;
      case 25:
        FBuffer.putField( currStrc, 0, Subtotal[ 1 ] );
        break;
      case 26:
        FBuffer.putField( currStrc, 0, Subtotal[ 2 ] );
        break;
      case 27:
        FBuffer.putField( currStrc, 0, Subtotal[ 3 ] );
        break;
      case 28:
        FBuffer.putField( currStrc, 0, Subtotal[ 4 ] );
        break;
      case 29:
        FBuffer.putField( currStrc, 0, Subtotal[ 5 ] );
        break;
      case 30:
        FBuffer.putField( currStrc, 0, SubtotalType[ 0 ] );
        break;
      case 31:
        FBuffer.putField( currStrc, 0, SubtotalType[ 1 ] );
        break;
      case 32:
        FBuffer.putField( currStrc, 0, SubtotalType[ 2 ] );
        break;
      case 33:
        FBuffer.putField( currStrc, 0, SubtotalType[ 3 ] );
        break;
      case 34:
        FBuffer.putField( currStrc, 0, SubtotalType[ 4 ] );
        break;
      case 35:
        FBuffer.putField( currStrc, 0, SubtotalType[ 5 ] );
        break;
      case 36:
        FBuffer.putField( currStrc, 0, CallbackTime );
        break;
      case 37:
        FBuffer.putField( currStrc, 0, TableRowHeight );
        break;
      case 38:
        FBuffer.putField( currStrc, 0, WindowX );
        break;
      case 39:
        FBuffer.putField( currStrc, 0, WindowY );
        break;
      case 40:
        FBuffer.putField( currStrc, 0, WindowW );
        break;
      case 41:
        FBuffer.putField( currStrc, 0, WindowH );
        break;
      case 42:
        FBuffer.putField( currStrc, 0, CanMaximize );
        break;
      case 43:
        FBuffer.putField( currStrc, 0, CanResize );
        break;
      case 44:
        FBuffer.putField( currStrc, 0, MaximizeOnOpen );
        break;
      case 45:
        FBuffer.putField( currStrc, 0, ListSelectionMode );
        break;
      case 46:
        FBuffer.putField( currStrc, 0, AutoResize );
        break;
      case 47:
        FBuffer.putField( currStrc, 0, CanInsert );
        break;
      case 48:
        FBuffer.putField( currStrc, 0, CanDelete );
        break;
      case 49:
        FBuffer.putField( currStrc, 0, CanEdit );
        break;
      case 50:
        FBuffer.putField( currStrc, 0, CanSort );
        break;
      case 51:
        FBuffer.putField( currStrc, 0, SingleInstance );
        break;
      case 52:
        // Colors are written as plain ints in their packed signed form, so white goes in as -1.
        FBuffer.putField( currStrc, 0, TableBackground );
        break;
      case 53:
        FBuffer.putField( currStrc, 0, TableForeground );
        break;
      case 54:
        FBuffer.putField( currStrc, 0, SelectionBackground );
        break;
      case 55:
        FBuffer.putField( currStrc, 0, SelectionForeground );
        break;
      case 56:
        FBuffer.putField( currStrc, 0, HorizontalGridLines );
        break;
      case 57:
        FBuffer.putField( currStrc, 0, VerticalGridLines );
        break;
      case 58:
        FBuffer.putField( currStrc, 0, GridColor );
        break;
      case 59:
        FBuffer.putField( currStrc, 0, RowMargin );
        break;
      case 60:
        FBuffer.putField( currStrc, 0, ColumnMargin );
        break;
      case 61:
        FBuffer.putField( currStrc, 0, SingleCellSelect );
        break;
      case 62:
        FBuffer.putField( currStrc, 0, MenuID );
        break;
      case 63:
        FBuffer.putField( currStrc, 0, TopToolbarID );
        break;
      case 64:
        FBuffer.putField( currStrc, 0, BottomToolbarID );
        break;
      case 65:
        FBuffer.putField( currStrc, 0, FontName );
        break;
      case 66:
        FBuffer.putField( currStrc, 0, FontStyle );
        break;
      case 67:
        FBuffer.putField( currStrc, 0, FontSize );
        break;
      case 68:
        FBuffer.putField( currStrc, 0, SubtotalBackground );
        break;
      case 69:
        FBuffer.putField( currStrc, 0, SubtotalForeground );
        break;
      case 70:
        FBuffer.putField( currStrc, 0, SubtotalSelectedBackground );
        break;
      case 71:
        FBuffer.putField( currStrc, 0, SubtotalSelectedForeground );
        break;
      case 72:
        FBuffer.putField( currStrc, 0, SubtotalFontName );
        break;
      case 73:
        FBuffer.putField( currStrc, 0, SubtotalFontStyle );
        break;
      case 74:
        FBuffer.putField( currStrc, 0, SubtotalFontSize );
        break;
      case 75:
        FBuffer.putField( currStrc, 0, TreeBackground );
        break;
      case 76:
        FBuffer.putField( currStrc, 0, TreeForeground );
        break;
      case 77:
        FBuffer.putField( currStrc, 0, TreeSelectedBackground );
        break;
      case 78:
        FBuffer.putField( currStrc, 0, TreeSelectedForeground );
        break;
      case 79:
        FBuffer.putField( currStrc, 0, TreeFontName );
        break;
      case 80:
        FBuffer.putField( currStrc, 0, TreeFontStyle );
        break;
      case 81:
        FBuffer.putField( currStrc, 0, TreeFontSize );
        break;
      case 82:
        FBuffer.putField( currStrc, 0, TableHeaderBackground );
        break;
      case 83:
        FBuffer.putField( currStrc, 0, TableHeaderForeground );
        break;
      case 84:
        FBuffer.putField( currStrc, 0, TableHeaderFontName );
        break;
      case 85:
        FBuffer.putField( currStrc, 0, TableHeaderFontStyle );
        break;
      case 86:
        FBuffer.putField( currStrc, 0, TableHeaderFontSize );
        break;
      case 87:
        FBuffer.putField( currStrc, 0, AdvancedFilter );
        break;
      case 88:
        FBuffer.putField( currStrc, 0, ShowDetails );
        break;
      case 89:
        // Fields 89 to 98 are the displayed-summary flags and fields 99 to 108 the grand-summary
        // flags, in the same Sum to Unused4 order.
        FBuffer.putField( currStrc, 0, ShowDisplayedSum );
        break;
      case 90:
        FBuffer.putField( currStrc, 0, ShowDisplayedCount );
        break;
      case 91:
        FBuffer.putField( currStrc, 0, ShowDisplayedMinimum );
        break;
      case 92:
        FBuffer.putField( currStrc, 0, ShowDisplayedMaximum );
        break;
      case 93:
        FBuffer.putField( currStrc, 0, ShowDisplayedAverage );
        break;
      case 94:
        FBuffer.putField( currStrc, 0, ShowDisplayedStdDev );
        break;
      case 95:
        FBuffer.putField( currStrc, 0, ShowDisplayedUnused1 );
        break;
      case 96:
        FBuffer.putField( currStrc, 0, ShowDisplayedUnused2 );
        break;
      case 97:
        FBuffer.putField( currStrc, 0, ShowDisplayedUnused3 );
        break;
      case 98:
        FBuffer.putField( currStrc, 0, ShowDisplayedUnused4 );
        break;
      case 99:
        FBuffer.putField( currStrc, 0, ShowGrandSum );
        break;
      case 100:
        FBuffer.putField( currStrc, 0, ShowGrandCount );
        break;
      case 101:
        FBuffer.putField( currStrc, 0, ShowGrandMinimum );
        break;
      case 102:
        FBuffer.putField( currStrc, 0, ShowGrandMaximum );
        break;
      case 103:
        FBuffer.putField( currStrc, 0, ShowGrandAverage );
        break;
      case 104:
        FBuffer.putField( currStrc, 0, ShowGrandStdDev );
        break;
      case 105:
        FBuffer.putField( currStrc, 0, ShowGrandUnused1 );
        break;
      case 106:
        FBuffer.putField( currStrc, 0, ShowGrandUnused2 );
        break;
      case 107:
        FBuffer.putField( currStrc, 0, ShowGrandUnused3 );
        break;
      case 108:
        FBuffer.putField( currStrc, 0, ShowGrandUnused4 );
        break;
      }
    }

    // A TBinaryFile receives the finished record directly at idx.
    if( d instanceof TBinaryFile )
    {
      ( (TBinaryFile) d ).putRecord( idx, FBuffer.getRecord( 0 ) );
    }
    else
    {
      // A buffer driver is first grown until it has a record at idx. With 3 records and idx 5, the
      // loop keeps calling initializeNewRecord until getRecordCount() exceeds 5. A driver of any
      // other type fails the TBinaryBuffer cast.
      while( d.getRecordCount() <= idx )
      {
        d.initializeNewRecord( true );
      }
      ( (TBinaryBuffer) d ).putRecord( idx, FBuffer.getRecord( 0 ) );
    }
  }

  /**
   * Copies record idx of d into the shared record 0 and decodes fields 6 to 108 back into this
   * object. Decoding relies on getField returning a Boolean, Integer or String that matches each
   * setting, because every case casts to one of those types.
   */
  public void readFromFile( TDriverInterface d, int idx )
  {
    if( Debug )
    {
      MainWin.appendToLog( "TAppDisplaysObject", "readFromFile", Thread.currentThread(), null, 10,
                           "Read display record from file" );
    }
    // An idx at or beyond the record count returns with no changes. For example, idx 3 with 3
    // records reads nothing, and every setting keeps its current value.
    if( d.getRecordCount() <= idx )
    {
      //
      // Invalid record index
      //
      return;
    }
    // The same one-time creation as in writeToFile, because either method may be the first to
    // touch the shared buffer.
    if( FDisplaysBuffer == null )
    {
      FDisplaysBuffer = new TAspectDriver( "Binary_Displays_Buffer", 1, false, false, "" );
      FBuffer = (TBinaryBuffer) FDisplaysBuffer.F;
      FBuffer.initializeNewRecord( true );
      FBuffer.setBufferOn( false );
    }

    // The source record is copied into record 0 before any field is decoded, so the switch below
    // reads only from the shared buffer.
    if( d instanceof TBinaryFile )
    {
      FBuffer.putRecord( 0, ( (TBinaryFile) d ).getRecord( idx ) );
    }
    else
    {
      // For a buffer driver the record bytes are fetched and then copied into the shared record.
      // Any driver that is neither a TBinaryFile nor a TBinaryBuffer fails this cast.
      byte recToMove[] = ( (TBinaryBuffer) d ).getRecord( idx );
      FBuffer.putRecord( 0, recToMove );
    }

    // Unlike writeToFile, this loop does not skip virtual fields. A descriptor whose PhysicalIndex
    // lies outside 6 to 108 matches no case and is ignored, so the constant fields 0 to 5 are
    // never read back.
    for( int fieldNum = 0; fieldNum < FBuffer.getFieldCount(); fieldNum++ )
    {
      TDriverStructRecord currStrc = FBuffer.getDriverStructRecord( fieldNum );
      switch( currStrc.PhysicalIndex )
      {
      case 6:
        IsVisible = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 7:
        // String settings held in StringBuilders are replaced by new instances, so a StringBuilder
        // reference taken before the read keeps the old text.
        Description = new StringBuilder( (String) FBuffer.getField( currStrc, 0 ) );
        break;
      case 8:
        IsDefault = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 9:
        DriverID = new StringBuilder( (String) FBuffer.getField( currStrc, 0 ) );
        break;
      case 10:
        FilterID = new StringBuilder( (String) FBuffer.getField( currStrc, 0 ) );
        break;
      case 11:
        StructureFieldID = new StringBuilder( (String) FBuffer.getField( currStrc, 0 ) );
        break;
      case 12:
        Sort[ 0 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 13:
        Sort[ 1 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 14:
        Sort[ 2 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 15:
        Sort[ 3 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 16:
        // Integer settings are unboxed from Integer, so a field stored with a different type would
        // throw ClassCastException at its case.
        SortOrder = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 17:
        Align = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 18:
        Decimals = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 19:
        FilterOperator[ 0 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 20:
        FilterValue[ 0 ] = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 21:
        FilterComparator = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 22:
        FilterOperator[ 1 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 23:
        FilterValue[ 1 ] = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 24:
        Subtotal[ 0 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 25:
        Subtotal[ 1 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 26:
        Subtotal[ 2 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 27:
        Subtotal[ 3 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 28:
        Subtotal[ 4 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 29:
        Subtotal[ 5 ] = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 30:
        SubtotalType[ 0 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 31:
        SubtotalType[ 1 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 32:
        SubtotalType[ 2 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 33:
        SubtotalType[ 3 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 34:
        SubtotalType[ 4 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 35:
        SubtotalType[ 5 ] = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 36:
        CallbackTime = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 37:
        TableRowHeight = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 38:
        WindowX = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 39:
        WindowY = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 40:
        WindowW = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 41:
        WindowH = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 42:
        CanMaximize = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 43:
        CanResize = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 44:
        MaximizeOnOpen = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 45:
        ListSelectionMode = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 46:
        AutoResize = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 47:
        CanInsert = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 48:
        CanDelete = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 49:
        CanEdit = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 50:
        CanSort = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 51:
        SingleInstance = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 52:
        TableBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 53:
        TableForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 54:
        SelectionBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 55:
        SelectionForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 56:
        HorizontalGridLines = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 57:
        VerticalGridLines = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 58:
        GridColor = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 59:
        RowMargin = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 60:
        ColumnMargin = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 61:
        SingleCellSelect = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 62:
        MenuID = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 63:
        TopToolbarID = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 64:
        BottomToolbarID = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 65:
        // Font names come back exactly as stored, so a stored "0" stays "0" here.
        FontName = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 66:
        FontStyle = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 67:
        FontSize = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 68:
        SubtotalBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 69:
        SubtotalForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 70:
        SubtotalSelectedBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 71:
        SubtotalSelectedForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 72:
        SubtotalFontName = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 73:
        SubtotalFontStyle = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 74:
        SubtotalFontSize = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 75:
        TreeBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 76:
        TreeForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 77:
        TreeSelectedBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 78:
        TreeSelectedForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 79:
        TreeFontName = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 80:
        TreeFontStyle = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 81:
        TreeFontSize = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 82:
        TableHeaderBackground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 83:
        TableHeaderForeground = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 84:
        TableHeaderFontName = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 85:
        TableHeaderFontStyle = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 86:
        TableHeaderFontSize = ( (Integer) FBuffer.getField( currStrc, 0 ) ).intValue();
        break;
      case 87:
        AdvancedFilter = (String) FBuffer.getField( currStrc, 0 );
        break;
      case 88:
        ShowDetails = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 89:
        ShowDisplayedSum = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 90:
        ShowDisplayedCount = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 91:
        ShowDisplayedMinimum = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 92:
        ShowDisplayedMaximum = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 93:
        ShowDisplayedAverage = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 94:
        ShowDisplayedStdDev = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 95:
        ShowDisplayedUnused1 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 96:
        ShowDisplayedUnused2 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 97:
        ShowDisplayedUnused3 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 98:
        ShowDisplayedUnused4 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 99:
        ShowGrandSum = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 100:
        ShowGrandCount = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 101:
        ShowGrandMinimum = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 102:
        ShowGrandMaximum = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 103:
        ShowGrandAverage = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 104:
        ShowGrandStdDev = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 105:
        ShowGrandUnused1 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 106:
        ShowGrandUnused2 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 107:
        ShowGrandUnused3 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      case 108:
        ShowGrandUnused4 = ( (Boolean) FBuffer.getField( currStrc, 0 ) ).booleanValue();
        break;
      }
    }
  }

  /**
   * Produces one line of 103 double-quoted values separated by commas, in the order the token
   * constructor reads them. Booleans become "true" or "false" and ints their signed decimal form;
   * for example, a black TableForeground is written as "-16777216". Any double quote inside a
   * string setting becomes %22, so the description He said "hi" is written as "He said %22hi%22".
   */
  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    // Description is the first value and is written with no leading comma; every later value
    // starts with a comma.
    s.append( "\"" + charutil.replaceAllSubstrings( Description.toString(), "\"", "%22" ) + "\"" ); // Description
    s.append( ",\"" + Boolean.toString( IsVisible ) + "\"" ); // IsVisible
    s.append( ",\"" + Boolean.toString( IsDefault ) + "\"" ); // IsDefault
    s.append( ",\"" + charutil.replaceAllSubstrings( DriverID.toString(), "\"", "%22" ) + "\"" ); // DriverID
    s.append( ",\"" + charutil.replaceAllSubstrings( FilterID.toString(), "\"", "%22" ) + "\"" ); // FilterID
    s.append( ",\"" + charutil.replaceAllSubstrings( StructureFieldID.toString(), "\"", "%22" ) + "\"" ); // StructureFieldID
    s.append( ",\"" + Boolean.toString( Sort[ 0 ] ) + "\"" ); // Sort[ 0 ]
    s.append( ",\"" + Boolean.toString( Sort[ 1 ] ) + "\"" ); // Sort[ 1 ]
    s.append( ",\"" + Boolean.toString( Sort[ 2 ] ) + "\"" ); // Sort[ 2 ]
    s.append( ",\"" + Boolean.toString( Sort[ 3 ] ) + "\"" ); // Sort[ 3 ]
    s.append( ",\"" + Integer.toString( SortOrder ) + "\"" ); // SortOrder
    s.append( ",\"" + Integer.toString( Align ) + "\"" ); // Align
    s.append( ",\"" + Integer.toString( Decimals ) + "\"" ); // Decimals
    // Both filter operators precede both filter values, and the comparator follows them; the token
    // constructor expects exactly this order.
    s.append( ",\"" + Integer.toString( FilterOperator[ 0 ] ) + "\"" ); // FilterOperator[ 0 ]
    s.append( ",\"" + Integer.toString( FilterOperator[ 1 ] ) + "\"" ); // FilterOperator[ 1 ]
    s.append( ",\"" + charutil.replaceAllSubstrings( FilterValue[ 0 ], "\"", "%22" ) + "\"" ); // FilterValue[ 0 ]
    s.append( ",\"" + charutil.replaceAllSubstrings( FilterValue[ 1 ], "\"", "%22" ) + "\"" ); // FilterValue[ 1 ]
    s.append( ",\"" + Integer.toString( FilterComparator ) + "\"" ); // FilterComparator
    s.append( ",\"" + Boolean.toString( Subtotal[ 0 ] ) + "\"" ); // Subtotal[ 0 ]
    s.append( ",\"" + Boolean.toString( Subtotal[ 1 ] ) + "\"" ); // Subtotal[ 1 ]
    s.append( ",\"" + Boolean.toString( Subtotal[ 2 ] ) + "\"" ); // Subtotal[ 2 ]
    s.append( ",\"" + Boolean.toString( Subtotal[ 3 ] ) + "\"" ); // Subtotal[ 3 ]
    s.append( ",\"" + Boolean.toString( Subtotal[ 4 ] ) + "\"" ); // Subtotal[ 4 ]
    s.append( ",\"" + Boolean.toString( Subtotal[ 5 ] ) + "\"" ); // Subtotal[ 5 ]
    s.append( ",\"" + Integer.toString( SubtotalType[ 0 ] ) + "\"" ); // SubtotalType[ 0 ]
    s.append( ",\"" + Integer.toString( SubtotalType[ 1 ] ) + "\"" ); // SubtotalType[ 1 ]
    s.append( ",\"" + Integer.toString( SubtotalType[ 2 ] ) + "\"" ); // SubtotalType[ 2 ]
    s.append( ",\"" + Integer.toString( SubtotalType[ 3 ] ) + "\"" ); // SubtotalType[ 3 ]
    s.append( ",\"" + Integer.toString( SubtotalType[ 4 ] ) + "\"" ); // SubtotalType[ 4 ]
    s.append( ",\"" + Integer.toString( SubtotalType[ 5 ] ) + "\"" ); // SubtotalType[ 5 ]
    s.append( ",\"" + Integer.toString( CallbackTime ) + "\"" ); // CallbackTime
    s.append( ",\"" + Integer.toString( TableRowHeight ) + "\"" ); // TableRowHeight
    s.append( ",\"" + Integer.toString( WindowX ) + "\"" ); // WindowX
    s.append( ",\"" + Integer.toString( WindowY ) + "\"" ); // WindowY
    s.append( ",\"" + Integer.toString( WindowW ) + "\"" ); // WindowW
    s.append( ",\"" + Integer.toString( WindowH ) + "\"" ); // WindowH
    s.append( ",\"" + Boolean.toString( CanMaximize ) + "\"" ); // CanMaximize
    s.append( ",\"" + Boolean.toString( CanResize ) + "\"" ); // CanResize
    s.append( ",\"" + Boolean.toString( MaximizeOnOpen ) + "\"" ); // MaximizeOnOpen
    s.append( ",\"" + Integer.toString( ListSelectionMode ) + "\"" ); // ListSelectionMode
    s.append( ",\"" + Boolean.toString( AutoResize ) + "\"" ); // AutoResize
    s.append( ",\"" + Boolean.toString( CanInsert ) + "\"" ); // CanInsert
    s.append( ",\"" + Boolean.toString( CanDelete ) + "\"" ); // CanDelete
    s.append( ",\"" + Boolean.toString( CanEdit ) + "\"" ); // CanEdit
    s.append( ",\"" + Boolean.toString( CanSort ) + "\"" ); // CanSort
    s.append( ",\"" + Boolean.toString( SingleInstance ) + "\"" ); // SingleInstance
    s.append( ",\"" + Integer.toString( TableBackground ) + "\"" ); // TableBackground
    s.append( ",\"" + Integer.toString( TableForeground ) + "\"" ); // TableForeground
    s.append( ",\"" + Integer.toString( SelectionBackground ) + "\"" ); // SelectionBackground
    s.append( ",\"" + Integer.toString( SelectionForeground ) + "\"" ); // SelectionForeground
    s.append( ",\"" + Boolean.toString( HorizontalGridLines ) + "\"" ); // HorizontalGridLines
    s.append( ",\"" + Boolean.toString( VerticalGridLines ) + "\"" ); // VerticalGridLines
    s.append( ",\"" + Integer.toString( GridColor ) + "\"" ); // GridColor
    s.append( ",\"" + Integer.toString( RowMargin ) + "\"" ); // RowMargin
    s.append( ",\"" + Integer.toString( ColumnMargin ) + "\"" ); // ColumnMargin
    s.append( ",\"" + Boolean.toString( SingleCellSelect ) + "\"" ); // SingleCellSelect
    s.append( ",\"" + charutil.replaceAllSubstrings( MenuID, "\"", "%22" ) + "\"" ); // MenuID
    s.append( ",\"" + charutil.replaceAllSubstrings( TopToolbarID, "\"", "%22" ) + "\"" ); // TopToolbarID
    s.append( ",\"" + charutil.replaceAllSubstrings( BottomToolbarID, "\"", "%22" ) + "\"" ); // BottomToolbarID
    s.append( ",\"" + charutil.replaceAllSubstrings( FontName, "\"", "%22" ) + "\"" ); // FontName
    s.append( ",\"" + Integer.toString( FontStyle ) + "\"" ); // FontStyle
    s.append( ",\"" + Integer.toString( FontSize ) + "\"" ); // FontSize
    s.append( ",\"" + Integer.toString( SubtotalBackground ) + "\"" ); // SubtotalBackground
    s.append( ",\"" + Integer.toString( SubtotalForeground ) + "\"" ); // SubtotalForeground
    s.append( ",\"" + Integer.toString( SubtotalSelectedBackground ) + "\"" ); // SubtotalSelectedBackground
    s.append( ",\"" + Integer.toString( SubtotalSelectedForeground ) + "\"" ); // SubtotalSelectedForeground
    s.append( ",\"" + charutil.replaceAllSubstrings( SubtotalFontName, "\"", "%22" ) + "\"" ); // SubtotalFontName
    s.append( ",\"" + Integer.toString( SubtotalFontStyle ) + "\"" ); // SubtotalFontStyle
    s.append( ",\"" + Integer.toString( SubtotalFontSize ) + "\"" ); // SubtotalFontSize
    s.append( ",\"" + Integer.toString( TreeBackground ) + "\"" ); // TreeBackground
    s.append( ",\"" + Integer.toString( TreeForeground ) + "\"" ); // TreeForeground
    s.append( ",\"" + Integer.toString( TreeSelectedBackground ) + "\"" ); // TreeSelectedBackground
    s.append( ",\"" + Integer.toString( TreeSelectedForeground ) + "\"" ); // TreeSelectedForeground
    s.append( ",\"" + charutil.replaceAllSubstrings( TreeFontName, "\"", "%22" ) + "\"" ); // TreeFontName
    s.append( ",\"" + Integer.toString( TreeFontStyle ) + "\"" ); // TreeFontStyle
    s.append( ",\"" + Integer.toString( TreeFontSize ) + "\"" ); // TreeFontSize
    s.append( ",\"" + Integer.toString( TableHeaderBackground ) + "\"" ); // TableHeaderBackground
    s.append( ",\"" + Integer.toString( TableHeaderForeground ) + "\"" ); // TableHeaderForeground
    s.append( ",\"" + charutil.replaceAllSubstrings( TableHeaderFontName, "\"", "%22" ) + "\"" ); // TableHeaderFontName
    s.append( ",\"" + Integer.toString( TableHeaderFontStyle ) + "\"" ); // TableHeaderFontStyle
    s.append( ",\"" + Integer.toString( TableHeaderFontSize ) + "\"" ); // TableHeaderFontSize
    s.append( ",\"" + charutil.replaceAllSubstrings( AdvancedFilter, "\"", "%22" ) + "\"" ); // AdvancedFilter
    // The last 21 values are ShowDetails and then the twenty summary flags, ending at
    // ShowGrandUnused4, which is value 103 of the line.
    s.append( ",\"" + Boolean.toString( ShowDetails ) + "\"" ); // ShowDetails
    s.append( ",\"" + Boolean.toString( ShowDisplayedSum ) + "\"" ); // ShowDisplayedSum
    s.append( ",\"" + Boolean.toString( ShowDisplayedCount ) + "\"" ); // ShowDisplayedCount
    s.append( ",\"" + Boolean.toString( ShowDisplayedMinimum ) + "\"" ); // ShowDisplayedMinimum
    s.append( ",\"" + Boolean.toString( ShowDisplayedMaximum ) + "\"" ); // ShowDisplayedMaximum
    s.append( ",\"" + Boolean.toString( ShowDisplayedAverage ) + "\"" ); // ShowDisplayedAverage
    s.append( ",\"" + Boolean.toString( ShowDisplayedStdDev ) + "\"" ); // ShowDisplayedStdDev
    s.append( ",\"" + Boolean.toString( ShowDisplayedUnused1 ) + "\"" ); // ShowDisplayedUnused1
    s.append( ",\"" + Boolean.toString( ShowDisplayedUnused2 ) + "\"" ); // ShowDisplayedUnused2
    s.append( ",\"" + Boolean.toString( ShowDisplayedUnused3 ) + "\"" ); // ShowDisplayedUnused3
    s.append( ",\"" + Boolean.toString( ShowDisplayedUnused4 ) + "\"" ); // ShowDisplayedUnused4
    s.append( ",\"" + Boolean.toString( ShowGrandSum ) + "\"" ); // ShowGrandSum
    s.append( ",\"" + Boolean.toString( ShowGrandCount ) + "\"" ); // ShowGrandCount
    s.append( ",\"" + Boolean.toString( ShowGrandMinimum ) + "\"" ); // ShowGrandMinimum
    s.append( ",\"" + Boolean.toString( ShowGrandMaximum ) + "\"" ); // ShowGrandMaximum
    s.append( ",\"" + Boolean.toString( ShowGrandAverage ) + "\"" ); // ShowGrandAverage
    s.append( ",\"" + Boolean.toString( ShowGrandStdDev ) + "\"" ); // ShowGrandStdDev
    s.append( ",\"" + Boolean.toString( ShowGrandUnused1 ) + "\"" ); // ShowGrandUnused1
    s.append( ",\"" + Boolean.toString( ShowGrandUnused2 ) + "\"" ); // ShowGrandUnused2
    s.append( ",\"" + Boolean.toString( ShowGrandUnused3 ) + "\"" ); // ShowGrandUnused3
    s.append( ",\"" + Boolean.toString( ShowGrandUnused4 ) + "\"" ); // ShowGrandUnused4
    return s.toString();
  }
}
