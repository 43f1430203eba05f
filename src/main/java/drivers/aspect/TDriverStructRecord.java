/*
 * Carries the settings of one structure field: identity, storage shape, value limits, editor and
 * renderer options, wizard and HTML options, and pivot and external-data links. A record is built
 * empty, copied from another record, or parsed from a comma-separated line. toString writes the 81
 * persisted attributes as quoted, comma-separated values in the same column order that the line
 * constructor reads, and that shared order is what lets a written line be read back. Pivot,
 * consolidation, ExternalDataKey, ExternalDataHashID, dimension, Measurement and
 * ControllablesDriverID values, the caching counters and IsExternalStructField are outside the
 * line format, so a parsed record keeps their declared defaults.
 */
package drivers.aspect;

import utility.charutil;

/**
 * Every attribute is a public field with a declared default that callers read and write directly;
 * the class has no accessors and checks no value it stores.
 */
public class TDriverStructRecord 
{
	public String ID="";
	public String FullID="";  
	public int FieldType; // DRIVER_STRUCT_FLDTYPE_STR, DRIVER_STRUCT_FLDTYPE_INT, DRIVER_STRUCT_FLDTYPE_DATETIME, etc 
	public int ArraySize; // if > 1, fields are arrayed as <fieldname>_1, <fieldname>_2, etc
	public int ArrayIndex; // position in array (1,2,3,...)
	public int DataSize;
	public String Description="";
	public boolean Visible;
	public boolean IsEditable;
	public String MinValue ="";
	public String MaxValue ="";
	public String StepValue ="";
	public int  Decimals;
	public String FormatPattern =""; 
	public String CollectionID =""; // if non-null, lookup in this table, and use the select description as the return value
	public int  Offset;
	public boolean IsToken;
	public boolean IsLookup;
	public boolean IsCalculated;
	public boolean IsVirtual; // if true, field is not stored in a file, but can be formulated (cannot co-exist with IsToken)
		public String Formula=""; // if IsVirtual, and IsToken, the formula string
		public boolean CalcSubtotal; // true if the calculated field should subtotal 
	public String DefaultOnInsert =""; // on insert, seed the field with some value
	public String DefaultOnDelete =""; // on delete, seed the field with some value
	public boolean IsUniqueBoolean; // support for the UI - used for child object fields, indicates that only one child obj of this type can have it set to true
	public int AbsoluteIndex; // absolute array index
	public int PhysicalIndex; // physical index position
	
	// ui support
	public int EditorType;
	public int RendererType;
	public boolean IsRootNode;
	public String ChildNode =""; 
	public int EditorBackground;
	public int EditorForeground;
	public String EditorLabel =""; 
	public String EditorIcon =""; 
	public int EditorLabelPosition;
	public String EditorActionID =""; 
	public String EditorParams =""; 

	public int RendererBackground;
	public int RendererForeground;	
	public String RendererLabel =""; 
	public String RendererIcon =""; 
	public int RendererHorzLabelPosition=0;
	public int RendererVertLabelPosition=0;
	public int RendererHorzIconPosition=0;
	public int RendererVertIconPosition=0;
	public int MinimumCellWidth=0;
	public int MaximumCellWidth=0;
	public String RendererParams =""; 

	public String Tooltip = "";

	public boolean SubtotalAsFormula=false;
	
	
	public boolean SuppressZeros = false;
	
	public String EditorDriverCommand = "";

	public int WizardFrame = 0;
	public String WizardExplanation = "";

	public String WizardAltDialog = "";

	public boolean DoNotPaste = false;

	public String WizardSkipFrame = "";

	public String WizardSkipToFrame = "";
	
	public String WizardInitField = "";
	
	public String WizardValidateField = "";

	public String AlternateCollection = "";
	
	public String EditorScript ="";
	
	public String DialogTab = "";
	public String DialogGroup = "";
	
	public String Html = "";
	public boolean Html_Permit_Editing = false;
	public String HtmlSectionStart = "";
	public boolean Html_Enable_Sections = false;
	public boolean KeyField = false;

	public String HtmlEditAttributes = "";
	public boolean HtmlCollapseSection = false;

	public boolean NoBuffer = false;

	
	public String TDClass  = "";
	public String TDAttributes = "";

	
	public String External_Data_Filename = "";
	public String External_Data_Key = "";
	public boolean External_Data_Is_External = false;


	/**
	 * These three ints are the last columns of the line format, at indices 78, 79 and 80, so any
	 * new persisted attribute has to be appended after them in both the line constructor and
	 * toString.
	 */
	public int Fixed_Width_Length = 0;;
	public int Fixed_Width_Padding_Direction = 0;;
	public int Fixed_Width_Padding_Character = 0;;
	
	
	/**
	 * This is the only numeric field that defaults to -1 rather than 0. It is not part of the line
	 * format, so a record parsed from a line keeps -1; only the copy constructor carries another
	 * value over.
	 */
	public int HorzConsolidateDriverNum= -1;
	/**
	 * From here to ControllablesDriverID, the fields are moved by the copy constructor but are
	 * neither written by toString nor read by the line constructor.
	 */
	public String  HorzBaseFieldID= "";
	public String  PivotTableValueField = "";
	public String  PivotTableNameField = "";
	public String  PivotTableName = "";
	public boolean IsPivotField = false;
	public boolean IsPivotOtherField = false;
	public boolean IsPivotNameField = false;
	public boolean IsPivotTotal = false;
	public String  ExternalDataKey="";
	public String  ExternalDataHashID="";
	/**
	 * Declared as a plain Object, so the copy constructor assigns the reference and both records
	 * then point at the same object; a change made through one is visible through the other.
	 */
	public Object DimensionValues=null;
	public String Measurement = "";
	
	
	public String DimensionalValues = "";
	public String ControllablesDriverID = "";
	
	
	//caching stats, for performance tuning
	public int cRead=0;
	public int cWrite=0;
	public int cCached=0;
	public int cReadMs=0;
	public int cWriteMs=0;
	public int cReadBytes=0;
	public int cWriteBytes=0;
	public int cFormatHtml=0;
	public int cFormatHtmlMs=0;
	
	
	/**
	 * Left out of the copy constructor, the line constructor and toString alike, so it stays false
	 * unless a caller sets it after construction.
	 */
	public boolean IsExternalStructField=false;
	
	/**
	 * Leaves every field at its declared initializer: empty strings, zero numbers, false flags,
	 * null DimensionValues and -1 for HorzConsolidateDriverNum.
	 */
	public TDriverStructRecord()
	{

	}
	/**
	 * Copies field by field from obj, which must not be null or the first read throws
	 * NullPointerException. Strings are immutable in Java, so sharing them cannot couple the two
	 * records, but DimensionValues is shared by reference. The caching counters and
	 * IsExternalStructField are not assigned here and start at their defaults.
	 */
	public TDriverStructRecord(TDriverStructRecord obj)
	{
		ID = obj.ID;
		FullID =obj.FullID;  
		FieldType =obj.FieldType; // DRIVER_STRUCT_FLDTYPE_STR, DRIVER_STRUCT_FLDTYPE_INT, DRIVER_STRUCT_FLDTYPE_DATETIME, etc 
		ArraySize =obj.ArraySize; // if > 1, fields are arrayed as <fieldname>_1, <fieldname>_2, etc
		ArrayIndex =obj.ArrayIndex; // position in array (1,2,3,...)
		DataSize =obj.DataSize;
		Description =obj.Description;
		Visible =obj.Visible; 
		IsEditable =obj.IsEditable;
		MinValue =obj.MinValue;
		MaxValue =obj.MaxValue;
		StepValue =obj.StepValue;
		Decimals =obj.Decimals;
		FormatPattern =obj.FormatPattern;
		CollectionID =obj.CollectionID; // if non-null, lookup in this table, and use the select description as the return value
		Offset =obj.Offset;
		IsToken =obj.IsToken;
		IsLookup =obj.IsLookup;
		IsCalculated =obj.IsCalculated;
		IsVirtual =obj.IsVirtual; // if true, field is not stored in a file, but can be formulated (cannot co-exist with IsToken)
		Formula=obj.Formula; // if IsVirtual, and IsToken, the formula string
		CalcSubtotal =obj.CalcSubtotal;; // true if the calculated field should subtotal 
		DefaultOnInsert =obj.DefaultOnInsert; // on insert, seed the field with some value
		DefaultOnDelete =obj.DefaultOnDelete; // on delete, seed the field with some value
		IsUniqueBoolean =obj.IsUniqueBoolean; // support for the UI - used for child object fields, indicates that only one child obj of this type can have it set to true
		AbsoluteIndex =obj.AbsoluteIndex; // absolute array index
		PhysicalIndex =obj.PhysicalIndex; // physical index position

		EditorType =obj.EditorType;
		RendererType =obj.RendererType;
		IsRootNode =obj.IsRootNode;
		ChildNode =obj.ChildNode; 
		
		EditorBackground =obj.EditorBackground;
		EditorForeground =obj.EditorForeground;
		EditorLabel =obj.EditorLabel; 
		EditorIcon =obj.EditorIcon; 
		EditorLabelPosition =obj.EditorLabelPosition;
		EditorActionID =obj.EditorActionID;
		EditorParams =obj.EditorParams;

		RendererBackground =obj.RendererBackground;
		RendererForeground =obj.RendererForeground;

		RendererLabel =obj.RendererLabel; 
		RendererIcon =obj.RendererIcon; 	

		RendererHorzLabelPosition=obj.RendererHorzLabelPosition;
		RendererVertLabelPosition=obj.RendererVertLabelPosition;
		RendererHorzIconPosition=obj.RendererHorzIconPosition;
		RendererVertIconPosition=obj.RendererVertIconPosition;
		MinimumCellWidth=obj.MinimumCellWidth;
		MaximumCellWidth=obj.MaximumCellWidth;
		RendererParams=obj.RendererParams; 

		
		
		Tooltip = obj.Tooltip;
		
		SubtotalAsFormula=obj.SubtotalAsFormula;

		SuppressZeros = obj.SuppressZeros;
		
		EditorDriverCommand = obj.EditorDriverCommand;
		
		WizardFrame = obj.WizardFrame ;
		WizardExplanation = obj.WizardExplanation;

		WizardAltDialog = obj.WizardAltDialog;

		DoNotPaste = obj.DoNotPaste;

		WizardSkipFrame = obj.WizardSkipFrame;

		WizardSkipToFrame = obj.WizardSkipToFrame;

		WizardInitField = obj.WizardInitField;
		
		WizardValidateField = obj.WizardValidateField;

		AlternateCollection = obj.AlternateCollection;

		EditorScript = obj.EditorScript;
		
		DialogTab = obj.DialogTab;
		DialogGroup = obj.DialogGroup;
		
		Html = obj.Html;
		Html_Permit_Editing = obj.Html_Permit_Editing;
		HtmlSectionStart = obj.HtmlSectionStart;
		Html_Enable_Sections  = obj.Html_Enable_Sections;
		KeyField = obj.KeyField;
		
		HtmlEditAttributes = obj.HtmlEditAttributes;
		
		NoBuffer = obj.NoBuffer;

		TDClass = obj.TDClass;
		TDAttributes = obj.TDAttributes;

		
		External_Data_Filename  = obj.External_Data_Filename;
		External_Data_Key = obj.External_Data_Key;
		External_Data_Is_External = obj.External_Data_Is_External ;

		Fixed_Width_Length = obj.Fixed_Width_Length;
		Fixed_Width_Padding_Direction = obj.Fixed_Width_Padding_Direction;;
		Fixed_Width_Padding_Character = obj.Fixed_Width_Padding_Character;;
		
		// Assigned out of declaration order, which has no effect because each assignment is
		// independent. When checking that every field is copied, look here as well as beside
		// HtmlEditAttributes.
		HtmlCollapseSection  = obj.HtmlCollapseSection;
		
		
		// These values are carried only by copying, because they have no column in the line
		// format.
		PivotTableValueField = obj.PivotTableValueField;
		PivotTableNameField = obj.PivotTableNameField;
		PivotTableName = obj.PivotTableName;
		IsPivotField = obj.IsPivotField;
		IsPivotOtherField = obj.IsPivotOtherField ;
		IsPivotNameField = obj.IsPivotNameField;
		IsPivotTotal = obj.IsPivotTotal;
		ExternalDataKey = obj.ExternalDataKey;
		ExternalDataHashID = obj.ExternalDataHashID;
		DimensionValues = obj.DimensionValues;
	Measurement	 = obj.Measurement;
		HorzConsolidateDriverNum = obj.HorzConsolidateDriverNum;
		HorzBaseFieldID = obj.HorzBaseFieldID;
		DimensionalValues = obj.DimensionalValues;
		ControllablesDriverID = obj.ControllablesDriverID;

		
		
	}
	
	
	
	/**
	 * Splits the line on commas with charutil and assigns 81 columns strictly by position,
	 * converting numeric columns with ival and flag columns with boolval. The column order must
	 * match toString exactly, or values land in the wrong fields without any error. A line with
	 * fewer than 81 columns throws ArrayIndexOutOfBoundsException partway through and leaves the
	 * object unfinished; columns past the 81st are ignored.
	 */
	public TDriverStructRecord(String line)
	{
		String[] params = charutil.getSubStringArray(line,',', true);
		// The cursor starts at column 0 and every assignment is followed by i++, so i always
		// equals the index of the next unread column.
		int i=0;
		
		
		// Text columns such as ID and FullID are stored as charutil returns them, with no
		// conversion or trimming here.
		ID = params[i];
		i++;
		FullID = params[i];
		i++;
		// Numeric columns go through charutil.ival, and flag columns go through charutil.boolval
		// further down; toString writes the text that these calls read back.
		FieldType = charutil.ival(params[i]);
		i++;
		ArraySize = charutil.ival(params[i]);
		i++;
		ArrayIndex = charutil.ival(params[i]);
		i++;
		DataSize = charutil.ival(params[i]);
		i++;
		Description = params[i];
		i++;
		Visible = charutil.boolval(params[i]);
		i++;
		IsEditable = charutil.boolval(params[i]);
		i++;
		MinValue = params[i];
		i++;
		MaxValue = params[i];
		i++;
		StepValue = params[i];
		i++;
		Decimals = charutil.ival(params[i]);
		i++;
		FormatPattern = params[i];
		i++;
		CollectionID = params[i];
		i++;
		Offset = charutil.ival(params[i]);
		i++;
		IsToken = charutil.boolval(params[i]);
		i++;
		IsLookup = charutil.boolval(params[i]);
		i++;
		IsCalculated = charutil.boolval(params[i]);
		i++;
		IsVirtual = charutil.boolval(params[i]);
		i++;
		Formula = params[i];
		i++;
		CalcSubtotal = charutil.boolval(params[i]);
		i++;
		DefaultOnInsert = params[i];
		i++;
		DefaultOnDelete = params[i];
		i++;
		IsUniqueBoolean = charutil.boolval(params[i]);
		i++;
		AbsoluteIndex = charutil.ival(params[i]);
		i++;
		PhysicalIndex = charutil.ival(params[i]);
		i++;
		// EditorType is column index 27, the first of the UI settings; the editor group runs
		// through EditorParams at index 37.
		EditorType = charutil.ival(params[i]);
		i++;
		RendererType = charutil.ival(params[i]);
		i++;
		IsRootNode = charutil.boolval(params[i]);
		i++;
		ChildNode = params[i];
		i++;
		EditorBackground = charutil.ival(params[i]);
		i++;
		EditorForeground = charutil.ival(params[i]);
		i++;
		EditorLabel = params[i];
		i++;
		EditorIcon = params[i];
		i++;
		EditorLabelPosition = charutil.ival(params[i]);
		i++;
		EditorActionID = params[i];
		i++;
		EditorParams = params[i];
		i++;
		RendererBackground = charutil.ival(params[i]);
		i++;
		RendererForeground = charutil.ival(params[i]);
		i++;
		RendererLabel = params[i];
		i++;
		RendererIcon = params[i];
		i++;
		RendererHorzLabelPosition = charutil.ival(params[i]);
		i++;
		RendererVertLabelPosition = charutil.ival(params[i]);
		i++;
		RendererHorzIconPosition = charutil.ival(params[i]);
		i++;
		RendererVertIconPosition = charutil.ival(params[i]);
		i++;
		MinimumCellWidth = charutil.ival(params[i]);
		i++;
		MaximumCellWidth = charutil.ival(params[i]);
		i++;
		RendererParams = params[i];
		i++;

		// Tooltip is at index 49. It follows the 49 columns from ID through RendererParams
		// (indices 0 to 48), which is useful as a checkpoint when counting columns.
		Tooltip = params[i];
		i++;

		SubtotalAsFormula = charutil.boolval(params[i]);
		i++;

		SuppressZeros = charutil.boolval(params[i]);
		i++;

		EditorDriverCommand =  params[i];
		i++;
		
		// WizardFrame, at index 53, is the only numeric column among the wizard settings, so it
		// goes through ival while its neighbours are kept as raw text.
		WizardFrame =  charutil.ival(params[i]);
		i++;
		
		WizardExplanation = params[i];
		i++;

		WizardAltDialog = params[i];
		i++;

		DoNotPaste = charutil.boolval(params[i]);
		i++;

		WizardSkipFrame = params[i];
		i++;

		WizardSkipToFrame = params[i];
		i++;

		WizardInitField = params[i];
		i++;

		WizardValidateField = params[i];
		i++;

		AlternateCollection = params[i];
		i++;

		EditorScript = params[i];
		i++;
		
		DialogTab = params[i];
		i++;

		DialogGroup = params[i];
		i++;
		
		// The HTML group runs from Html at index 65 through HtmlCollapseSection at index 71, with
		// the KeyField flag placed inside it at index 69.
		Html = params[i];
		i++;

		Html_Permit_Editing = charutil.boolval(params[i]);
		i++;

		HtmlSectionStart = params[i];
		i++;
		
		Html_Enable_Sections = charutil.boolval(params[i]);
		
		i++;
		
		KeyField = charutil.boolval(params[i]);
		
		i++;
		
		HtmlEditAttributes = params[i];
		i++;
		
		HtmlCollapseSection = charutil.boolval(params[i]);
		i++;
		
		NoBuffer = charutil.boolval(params[i]);
		i++;
		
		TDClass = params[i];
		i++;
		TDAttributes = params[i];
		i++;

		// The external data filename, key and flag occupy indices 75 to 77. They are separate
		// fields from ExternalDataKey and ExternalDataHashID, which are not read here.
		External_Data_Filename  = params[i];
		i++;		
		External_Data_Key = params[i];
		i++;
		External_Data_Is_External = charutil.boolval(params[i]);
		i++;

		Fixed_Width_Length = charutil.ival(params[i]);
		i++;
		
		Fixed_Width_Padding_Direction = charutil.ival(params[i]);
		i++;
		
		Fixed_Width_Padding_Character = charutil.ival(params[i]);
		// After this step i is 81, equal to the number of columns consumed; nothing reads it
		// afterwards.
		i++;

		
	}
	

	
	/**

	   *  Return a record as a csv string.
	   *  
	   */
	@Override
	public String toString()
	{
		// Builds a single line with no trailing delimiter or newline. For example, ID "Qty",
		// FullID "Ord.Qty" and FieldType 2 begin the output as "Qty","Ord.Qty","2", and the
		// remaining 78 values follow in the same style.
		StringBuilder builder = new StringBuilder();

		// The delimiter goes before each value except the first, so 81 values give exactly 80
		// separators.
		String dlim=",";

		//-HEADER-----------------------------------------------
		builder.append("\"" + ID + "\"");
		// ID is appended without a delimiter and every later column is prefixed with dlim; this
		// keeps the first column free of a leading comma.
		builder.append(dlim+"\"" + FullID + "\"");
		
		// Integer.toString writes decimal digits and Boolean.toString writes true or false. Each
		// is wrapped in quotes like the text columns, so all 81 values share one shape.
		builder.append(dlim+"\"" + Integer.toString(FieldType) + "\"");
		builder.append(dlim+"\"" + Integer.toString(ArraySize) + "\"");
		builder.append(dlim+"\"" + Integer.toString(ArrayIndex) + "\"");
		builder.append(dlim+"\"" + Integer.toString(DataSize) + "\"");
		builder.append(dlim+"\"" + Description + "\"");
		builder.append(dlim+"\"" + Boolean.toString(Visible) + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsEditable) + "\"");
		builder.append(dlim+"\"" + MinValue + "\"");
		builder.append(dlim+"\"" + MaxValue + "\"");
		builder.append(dlim+"\"" + StepValue + "\"");
		builder.append(dlim+"\"" + Integer.toString(Decimals) + "\"");
		builder.append(dlim+"\"" + FormatPattern + "\"");
		builder.append(dlim+"\"" + CollectionID + "\"");
		builder.append(dlim+"\"" + Integer.toString(Offset) + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsToken) + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsLookup) + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsCalculated) + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsVirtual) + "\"");
		// Text values are placed between the quotes exactly as stored, so a value that itself
		// contains a comma or a quote is passed on unchanged to the split done by the line
		// constructor.
		builder.append(dlim+"\"" +Formula + "\"");
		
		builder.append(dlim+"\"" + Boolean.toString(CalcSubtotal) + "\"");
		builder.append(dlim+"\"" + DefaultOnInsert + "\"");
		builder.append(dlim+"\"" + DefaultOnDelete + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsUniqueBoolean) + "\"");
		builder.append(dlim+"\"" + Integer.toString(AbsoluteIndex) + "\"");
		builder.append(dlim+"\"" + Integer.toString(PhysicalIndex) + "\"");
		builder.append(dlim+"\"" + Integer.toString(EditorType) + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererType) + "\"");
		builder.append(dlim+"\"" + Boolean.toString(IsRootNode) + "\"");
		builder.append(dlim+"\"" + ChildNode + "\"");
		builder.append(dlim+"\"" + Integer.toString(EditorBackground) + "\"");
		builder.append(dlim+"\"" + Integer.toString(EditorForeground) + "\"");
		builder.append(dlim+"\"" + EditorLabel + "\"");
		builder.append(dlim+"\"" + EditorIcon + "\"");
		builder.append(dlim+"\"" + Integer.toString(EditorLabelPosition) + "\"");
		builder.append(dlim+"\"" + EditorActionID + "\"");
		builder.append(dlim+"\"" + EditorParams + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererBackground) + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererForeground) + "\"");
		
		builder.append(dlim+"\"" + RendererLabel + "\"");
		builder.append(dlim+"\"" + RendererIcon + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererHorzLabelPosition) + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererVertLabelPosition) + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererHorzIconPosition) + "\"");
		builder.append(dlim+"\"" + Integer.toString(RendererVertIconPosition) + "\"");
		builder.append(dlim+"\"" + Integer.toString(MinimumCellWidth) + "\"");
		builder.append(dlim+"\"" + Integer.toString(MaximumCellWidth) + "\"");
		builder.append(dlim+"\"" + RendererParams + "\"");

		builder.append(dlim+"\"" + Tooltip + "\"");
		
		// From here the column order must follow the line constructor step for step: Tooltip,
		// SubtotalAsFormula, SuppressZeros, EditorDriverCommand, then the wizard group.
		builder.append(dlim+"\"" + Boolean.toString(SubtotalAsFormula) + "\"");

		builder.append(dlim+"\"" + Boolean.toString(SuppressZeros) + "\"");

		builder.append(dlim+"\"" + EditorDriverCommand + "\"");

		builder.append(dlim+"\"" + Integer.toString(WizardFrame) + "\"");
		builder.append(dlim+"\"" +  WizardExplanation + "\"");
		
		builder.append(dlim+"\"" +  WizardAltDialog + "\"");
		
		builder.append(dlim+"\"" + Boolean.toString(DoNotPaste) + "\"");
		
		builder.append(dlim+"\"" +  WizardSkipFrame + "\"");

		builder.append(dlim+"\"" +  WizardSkipToFrame + "\"");

		builder.append(dlim+"\"" +  WizardInitField + "\"");

		builder.append(dlim+"\"" +  WizardValidateField + "\"");
		
		builder.append(dlim+"\"" +  AlternateCollection + "\"");

		builder.append(dlim+"\"" +  EditorScript + "\"");
		
		builder.append(dlim+"\"" +  DialogTab + "\"");
		builder.append(dlim+"\"" +  DialogGroup + "\"");
		
		builder.append(dlim+"\"" +  Html + "\"");
		builder.append(dlim+"\"" +  Boolean.toString(Html_Permit_Editing) + "\"");
		builder.append(dlim+"\"" +  HtmlSectionStart + "\"");
		builder.append(dlim+"\"" +  Boolean.toString(Html_Enable_Sections) + "\"");
		builder.append(dlim+"\"" +  Boolean.toString(KeyField) + "\"");

		builder.append(dlim+"\"" +  HtmlEditAttributes + "\"");
		builder.append(dlim+"\"" +  Boolean.toString(HtmlCollapseSection) + "\"");
		
		builder.append(dlim+"\"" +  Boolean.toString(NoBuffer) + "\"");
		
		builder.append(dlim+"\"" +  TDClass + "\"");
		builder.append(dlim+"\"" +  TDAttributes + "\"");

		// The external-data trio is written in the same order the line constructor reads it:
		// filename, key, then the flag.
		builder.append(dlim+"\"" +  External_Data_Filename  + "\"");
		builder.append(dlim+"\"" + External_Data_Key + "\"");
		builder.append(dlim+"\"" +  Boolean.toString(External_Data_Is_External)  + "\"");
		
		// These are the final three columns. Pivot, consolidation, dimension and caching fields
		// are not written at all, so reading the line back restores their defaults.
		builder.append(dlim+"\"" +  Integer.toString(Fixed_Width_Length) + "\"");
		builder.append(dlim+"\"" +  Integer.toString(Fixed_Width_Padding_Direction) + "\"");
		builder.append(dlim+"\"" +  Integer.toString(Fixed_Width_Padding_Character) + "\"");
		
		
		return(builder.toString());
	}
	
	
	
}
