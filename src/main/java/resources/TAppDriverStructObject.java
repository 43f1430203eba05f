/*
 * Turns one positional row of text values into a typed field definition of a driver structure, and
 * also orders such definitions and writes them back out as quoted text. The constructor reads the
 * values array strictly in order, converting entries into strings, booleans and ints, and applies
 * defaults such as a format pattern derived from FieldType. compareTo sorts by file counter, then
 * StructureID ignoring case, then line number. toString writes a quoted, comma-separated line from
 * StructureID through Html_Permit_Editing.
 */
package resources;

import utility.charutil;
import utility.objectutil;

/**
 * One field definition of a driver structure
 */
public class TAppDriverStructObject extends TAppBaseObject
{

/**
 * Token-resolved structure identifier from openapp.parse_tokens; UnparsedID keeps the raw text of
 * the same input entry.
 */
public String StructureID;
public String UnparsedID;
public String StructureDescription;
public String FieldID;
public int FieldType;
public int ArraySize;
public String StructureIndex;
public String CollectionIndex;
public String FieldDescription;
public boolean IsLookup;
public boolean IsToken;
public boolean IsCalculated;
public boolean IsVirtual;
public String Formula;
public int Visible;
public int IsEditable;
public String MinValue;
public String MaxValue;
public int Decimals;
public String FormatPattern;
public boolean CalcSubtotal;
public String DefaultOnInsert;
public String DefaultOnDelete;
public boolean IsUniqueBoolean;
public int EditorType;
public int RendererType;
public boolean IsRootNode;
public String ChildNode;
public int EditorBackground;
public int EditorForeground;
public String EditorLabel;
public String EditorIcon;
public int EditorLabelPosition;
public String EditorActionID;
public String EditorParams;
public int RendererBackground;
public int RendererForeground;
public String RendererLabel;
public String RendererIcon;
public int RendererHorzLabelPosition;
public String StepValue;
public int RendererVertLabelPosition ;
public int RendererHorzIconPosition ;
public int RendererVertIconPosition ;
public int MinimumCellWidth ;
public int MaximumCellWidth ;
public String RendererParams;
public String Tooltip;
public boolean SubtotalAsFormula;
public boolean SuppressZeros ;
public String EditorDriverCommand;
public String DeveloperNotes = "";
public int WizardFrame;
public String WizardExplanation;
public String WizardAltDialog;
public boolean DoNotPaste;
public String WizardSkipFrame;
public String WizardSkipToFrame;
public String WizardInitField;
public String WizardValidateField;
public String AlternateCollection;
public String EditorScript;
public String DialogTab;
public String DialogGroup;
public String Html;
public boolean Html_Permit_Editing;
public String HtmlSectionStart;
public boolean Html_Enable_Sections;
public boolean KeyField;
public String HtmlEditAttributes;
public boolean HtmlCollapseSection;
public boolean NoBuffer;
public String TDClass;
public String TDAttributes;
public String External_Data_Filename;
public String External_Data_Key;
public boolean External_Data_Is_External;
public int Fixed_Width_Length;
public int Fixed_Width_Padding_Direction;
public int Fixed_Width_Padding_Character;

/**
 * oname, filecntr, LineNumber, byteoffset and filesize go to the base object before any field is
 * read. The values array is consumed from index 0 onward, one entry per field. Inserting or
 * reordering a column therefore shifts every later field. An array shorter than the number of
 * reads throws ArrayIndexOutOfBoundsException partway through.
 */
public TAppDriverStructObject(String oname,TApplication openapp,int filecntr,int LineNumber,long byteoffset,long filesize,StringBuilder buf,String[] values)
	{
	super(oname,filecntr,LineNumber,byteoffset,filesize);
	StringBuilder tempStr = new StringBuilder();
	StructureID = "";
	UnparsedID = "";
	StructureDescription = "";
	FieldID = "";
	FieldType = 0;
	ArraySize = 1;
	StructureIndex = "";
	CollectionIndex = "";
	FieldDescription = "";
	IsLookup = false;
	IsToken = false;
	IsCalculated = false;
	IsVirtual = false;
	Formula = "";
	Visible = 1;
	IsEditable = 0;
	MinValue = "";
	MaxValue = "";
	Decimals = 0;
	FormatPattern = "";
	CalcSubtotal = false;
	DefaultOnInsert = "";
	DefaultOnDelete = "";
	IsUniqueBoolean = false;
	EditorType = 0;
	RendererType = 0;
	IsRootNode = false;
	ChildNode = "";
	EditorBackground = 0;
	EditorForeground = 0;
	EditorLabel = "";
	EditorIcon = "";
	EditorLabelPosition = 0;
	EditorActionID = "";
	EditorParams = "";
	RendererBackground = 0;
	RendererForeground = 0;
	RendererLabel = "";
	RendererIcon = "";
	RendererHorzLabelPosition = 0;
	StepValue = "";
	RendererVertLabelPosition = 0;
	RendererHorzIconPosition = 0;
	RendererVertIconPosition = 0;
	MinimumCellWidth = 0;
	MaximumCellWidth = 0;
	RendererParams = "";
	Tooltip = "";
	SubtotalAsFormula = false;
	SuppressZeros = false;
	EditorDriverCommand = "";
	WizardFrame = 0;
	WizardExplanation = "";
	WizardAltDialog = "";
	DoNotPaste = false;
	WizardSkipFrame = "";
	WizardSkipToFrame = "";
	WizardInitField = "";
	WizardValidateField = "";
	AlternateCollection = "";
	EditorScript = "";
	DialogTab = "";
	DialogGroup = "";
	Html = "";
	Html_Permit_Editing = false;
	HtmlSectionStart = "";
	Html_Enable_Sections = false;
	KeyField = false;
	HtmlEditAttributes = "";
	HtmlCollapseSection = false;
	NoBuffer = false;
	TDClass = "";
	TDAttributes = "";
	External_Data_Filename = "";
	External_Data_Key = "";
	External_Data_Is_External = false;
	Fixed_Width_Length = 0;
	Fixed_Width_Padding_Direction = 0;
	Fixed_Width_Padding_Character = 0;
	
	// Read cursor into values: each count++ reads the current entry and then advances.
	int count = 0;
	StructureDescription = values[count++];
	StructureID = openapp.parse_tokens(values[count++]);
	// count has already moved past the identifier, so count-1 re-reads the same raw entry before
	// token parsing.
	UnparsedID = values[count-1];
	FieldID = values[count++];
	// Text conversion is left to charutil.boolval and charutil.ival, so whatever they return for
	// unexpected text ends up in these fields.
	IsLookup = charutil.boolval(values[count++]);
	IsToken = charutil.boolval(values[count++]);
	FieldType = charutil.ival(values[count++]);
	ArraySize = charutil.ival(values[count++]);
	StructureIndex = openapp.parse_tokens(values[count++]);
	CollectionIndex = openapp.parse_tokens(values[count++]);
	FieldDescription = values[count++];
	IsCalculated = charutil.boolval(values[count++]);
	IsVirtual = charutil.boolval(values[count++]);
	Formula  = values[count++];
	Visible = charutil.ival(values[count++]);
	IsEditable = charutil.ival(values[count++]);
	MinValue  = values[count++];
	MaxValue  = values[count++];
	Decimals = charutil.ival(values[count++]);
	// Checks the raw Decimals entry rather than the parsed int, so an empty column and an explicit
	// value can be told apart. For example, "" gives Decimals 2, while "0" keeps whatever ival
	// returned.
	if (values[count-1].length() == 0)
		{
		Decimals = 2;
		}
	// Pipe characters in the stored pattern become commas, so "#|##0.00" becomes "#,##0.00".
	FormatPattern = charutil.replaceChar(values[count++], '|', ',');
	// A pattern of "0" counts as no pattern, so it falls into the default branch below.
	if (FormatPattern.equals("0"))
		{
		FormatPattern = "";
		}
		
	// The default depends on FieldType, which must already be parsed; it is read earlier in this
	// sequence.
	if (FormatPattern.length() == 0)
		{
		FormatPattern = objectutil.getDefaultPattern(FieldType);
		}
		
	CalcSubtotal = charutil.boolval(values[count++]);
	DefaultOnInsert  = values[count++];
	// The same "0 means empty" rule is applied to DefaultOnInsert, DefaultOnDelete and ChildNode.
	if (DefaultOnInsert.equals("0"))
		{
		DefaultOnInsert = "";
		}
		
	DefaultOnDelete  = values[count++];
	if (DefaultOnDelete.equals("0"))
		{
		DefaultOnDelete = "";
		}
		
	IsUniqueBoolean = charutil.boolval(values[count++]);
	EditorType = charutil.ival(values[count++]);
	RendererType = charutil.ival(values[count++]);
	IsRootNode = charutil.boolval(values[count++]);
	ChildNode  = values[count++];
	if (ChildNode.equals("0"))
		{
		ChildNode = "";
		}
		
	EditorBackground = charutil.ival(values[count++]);
	EditorForeground = charutil.ival(values[count++]);
	EditorLabel  = values[count++];
	EditorIcon  = values[count++];
	EditorLabelPosition = charutil.ival(values[count++]);
	EditorActionID  = values[count++];
	EditorParams  = values[count++];
	RendererBackground = charutil.ival(values[count++]);
	RendererForeground = charutil.ival(values[count++]);
	RendererLabel = values[count++];
	RendererIcon = values[count++];
	RendererHorzLabelPosition = charutil.ival(values[count++]);
	// StepValue sits between the horizontal and vertical label positions in the input. This read
	// order follows the input columns, not the field grouping.
	StepValue = values[count++];
	RendererVertLabelPosition = charutil.ival(values[count++]);
	RendererHorzIconPosition = charutil.ival(values[count++]);
	RendererVertIconPosition = charutil.ival(values[count++]);
	MinimumCellWidth = charutil.ival(values[count++]);
	MaximumCellWidth = charutil.ival(values[count++]);
	RendererParams = values[count++];
	Tooltip = values[count++];
	SubtotalAsFormula = charutil.boolval(values[count++]);
	SuppressZeros  = charutil.boolval(values[count++]);
	EditorDriverCommand  = values[count++];
	DeveloperNotes = values[count++];
	WizardFrame = charutil.ival(values[count++]);
	WizardExplanation  = values[count++];
	WizardAltDialog = values[count++];
	DoNotPaste = charutil.boolval(values[count++]);
	WizardSkipFrame  = values[count++];
	WizardSkipToFrame  = values[count++];
	WizardInitField = values[count++];
	WizardValidateField = values[count++];
	AlternateCollection = values[count++];
	EditorScript = values[count++];
	DialogTab = values[count++];
	DialogGroup = values[count++];
	Html = values[count++];
	// Both line feeds and carriage returns are stripped, so the Html text ends up on a single
	// line; HtmlSectionStart gets the same treatment.
	Html = charutil.removeChar(Html, '\n');
	Html = charutil.removeChar(Html, '\r');
	Html_Permit_Editing = charutil.boolval(values[count++]);
	HtmlSectionStart = values[count++];
	HtmlSectionStart = charutil.removeChar(HtmlSectionStart, '\n');
	HtmlSectionStart = charutil.removeChar(HtmlSectionStart, '\r');
	Html_Enable_Sections = charutil.boolval(values[count++]);
	KeyField = charutil.boolval(values[count++]);
	HtmlEditAttributes = values[count++];
	HtmlCollapseSection = charutil.boolval(values[count++]);
	NoBuffer = charutil.boolval(values[count++]);
	TDClass  = values[count++];
	TDAttributes  = values[count++];
	External_Data_Filename = values[count++];
	External_Data_Key = values[count++];
	External_Data_Is_External = charutil.boolval(values[count++]);
	// When the field is external, DefaultOnDelete is overwritten with the text ="" whatever its
	// column held. That is why this check comes after DefaultOnDelete was read and normalized.
	if (External_Data_Is_External)
		{
		DefaultOnDelete = "=\"\"";
		}
		
	Fixed_Width_Length = charutil.ival(values[count++]);
	Fixed_Width_Padding_Direction = charutil.ival(values[count++]);
	// Last entry consumed; any entries after this index are ignored.
	Fixed_Width_Padding_Character = charutil.ival(values[count++]);
	
	}

public int compareTo(Object o)
	{
	int result = 0;
	if (FileCntr < ((TAppBaseObject) o).FileCntr)
		{
		return -1;
		}
		
	if (FileCntr > ((TAppBaseObject) o).FileCntr)
		{
		return 1;
		}
		
	// Same file
	result = this.StructureID.compareToIgnoreCase(((TAppDriverStructObject) o).StructureID);
	// With equal IDs, only a strictly smaller LineNumber gives -1; equal line numbers give 1, so
	// this branch never returns 0.
	if (result == 0)
		{
		// Sort by line number
		if (this.LineNumber < ((TAppDriverStructObject) o).LineNumber)
			{
			result = -1;
			}
		else
			{
			result = 1;
			}
		}
		
	return (result);
	}

/**
 * Each value is wrapped in double quotes and joined with commas, with embedded double quotes
 * written as %22. For example, FieldID say"x" becomes "say%22x%22". Booleans appear as "true" or
 * "false". The column order differs from the constructor's input order: StructureID comes before
 * UnparsedID and StructureDescription here, while the input starts with the description.
 */
public String toString()
	{
	StringBuilder buf = new StringBuilder();
	buf.append(
		"\"" + charutil.replaceAllSubstrings(StructureID,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(UnparsedID,"\"","%22" ) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(StructureDescription,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(FieldID,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(FieldType) + "\"");
	buf.append(
		",\"" + Integer.toString(ArraySize) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(StructureIndex,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(CollectionIndex,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(FieldDescription,"\"","%22") + "\"");
	buf.append(
		",\"" + Boolean.toString(IsLookup) + "\"");
	buf.append(
		",\"" + Boolean.toString(IsToken) + "\"");
	buf.append(
		",\"" + Boolean.toString(IsCalculated) + "\"");
	buf.append(
		",\"" + Boolean.toString(IsVirtual) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(Formula,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(Visible) + "\"");
	buf.append(
		",\"" + Integer.toString(IsEditable) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(MinValue,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(MaxValue,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(Decimals) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(FormatPattern,"\"","%22") + "\"");
	buf.append(
		",\"" + Boolean.toString(CalcSubtotal) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(DefaultOnInsert,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(DefaultOnDelete,"\"","%22") + "\"");
	buf.append(
		",\"" + Boolean.toString(IsUniqueBoolean) + "\"");
	buf.append(
		",\"" + Integer.toString(EditorType) + "\"");
	buf.append(
		",\"" + Integer.toString(RendererType) + "\"");
	buf.append(
		",\"" + Boolean.toString(IsRootNode) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(ChildNode,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(EditorBackground) + "\"");
	buf.append(
		",\"" + Integer.toString(EditorForeground) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(EditorLabel,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(EditorIcon,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(EditorLabelPosition) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(EditorActionID,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(EditorParams,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(RendererBackground) + "\"");
	buf.append(
		",\"" + Integer.toString(RendererForeground) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(RendererLabel,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(RendererIcon,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(RendererHorzLabelPosition) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(StepValue,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(RendererVertLabelPosition) + "\"");
	buf.append(
		",\"" + Integer.toString(RendererHorzIconPosition) + "\"");
	buf.append(
		",\"" + Integer.toString(RendererVertIconPosition) + "\"");
	buf.append(
		",\"" + Integer.toString(MinimumCellWidth) + "\"");
	buf.append(
		",\"" + Integer.toString(MaximumCellWidth) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(RendererParams,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(Tooltip,"\"","%22") + "\"");
	buf.append(
		",\"" + Boolean.toString(SubtotalAsFormula) + "\"");
	buf.append(
		",\"" + Boolean.toString(SuppressZeros) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(EditorDriverCommand,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(DeveloperNotes,"\"","%22") + "\"");
	buf.append(
		",\"" + Integer.toString(WizardFrame) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(WizardExplanation,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(WizardAltDialog,"\"","%22") + "\"");
	buf.append(
		",\"" + Boolean.toString(DoNotPaste) + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(WizardSkipFrame,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(WizardSkipToFrame,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(WizardInitField,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(WizardValidateField,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(AlternateCollection,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(EditorScript,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(DialogTab,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(DialogGroup,"\"","%22") + "\"");
	buf.append(
		",\"" + charutil.replaceAllSubstrings(Html,"\"","%22") + "\"");
	buf.append(
		",\"" + Boolean.toString(Html_Permit_Editing) + "\"");
	// The line ends at Html_Permit_Editing, so the fields read after it in the constructor do not
	// appear in this text.
	return(buf.toString());
	}

} // TAppDriverStructObject
