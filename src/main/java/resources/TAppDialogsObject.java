/*
 * Holds one dialog control record (geometry, label, font, sizing, panel and grid layout, two
 * border groups, and behaviour settings) in public fields. A record comes from one of two sources.
 * One is an array of parsed fields: some text goes through the application's parse_tokens, and a
 * few values are adjusted. The other is a single CSV line, split on commas, whose values are
 * stored as read. toString writes a quoted, comma-separated line whose column order matches the
 * CSV constructor. compareTo sorts records by file counter, then DialogID, then line number.
 */
package resources;

import utility.charutil;

/**
 * Receives the file path, file counter, line number and start/end offsets through super. compareTo
 * reads the FileCntr and LineNumber it inherits this way.
 */
public class TAppDialogsObject extends TAppBaseObject {
	public StringBuilder DialogID = new StringBuilder();
	/**
	 * In the parsed-field constructor, this is fields[1] exactly as given, before parse_tokens
	 * works on DialogID. Keeping both lets toString write the raw ID and the processed ID as
	 * separate columns.
	 */
	public String UnparsedID = "";
	public StringBuilder Description = new StringBuilder();
	public StringBuilder ControlID = new StringBuilder();
	public int ControlX;
	public int ControlY;
	public int ControlW;
	public int ControlH;
	public int ControlType;
	public StringBuilder DriverID = new StringBuilder();
	public StringBuilder ControlLabel = new StringBuilder();
	public char Mnemonic;
	public String IconFile;
	public boolean ShowText;
	public String Tip;
	public String FontName;
	public int FontSize;
	public int FontStyle;
	public int FontColor;
	public int MinimumWidth;
	public int MinimumHeight;
	public int MaximumWidth;
	public int MaximumHeight;
	public int PanelAlignment;
	public int PanelHorizontalGap;
	public int PanelVerticalGap;
	public int PanelControlPosition;
	public int GridX;
	public int GridY;
	public int GridFill;
	public int GridPadX;
	public int GridPadY;
	public int GridInsetTop;
	public int GridInsetLeft;
	public int GridInsetBottom;
	public int GridInsetRight;
	public float GridWeightX;
	public float GridWeightY;
	/**
	 * Each Border array has two slots. Slot 0 holds the panel 1 border and slot 1 holds the panel
	 * 2 border. Each constructor fills the two slots from separate groups of columns.
	 */
	public int[] BorderType = new int[2];
	public int[] BorderStyle = new int[2];
	public int[] BorderHighlight = new int[2];
	public int[] BorderShadow = new int[2];
	public int[] BorderTopWidth = new int[2];
	public int[] BorderLeftWidth = new int[2];
	public int[] BorderBottomWidth = new int[2];
	public int[] BorderRightWidth = new int[2];
	public String[] BorderTitleLabel = new String[2];
	public int[] BorderTitleJustification = new int[2];
	public int[] BorderTitlePosition = new int[2];
	public String Comment;
	public String SectionDescription1;
	public String SectionDescription2;
	public String SectionDescription3;
	public String SectionDescription4;
	public int ControlAlignX;
	public int ControlAlignY;
	public String Params;
	public String AssociatedStructure;
	public String ActionID;
	public String DraroTia;
	public String DraroTiaParams;
	public int HorzLabelPosition = 0;
	public int VertLabelPosition = 0;
	public int HorzIconPosition = 0;
	public int VertIconPosition = 0;
	public boolean ReadOnly = false;
	public boolean CloseOnAction = false;
	public boolean Transparent = false;
	public String BackgroundImage = "";
	public boolean ScaleBackgroundImage = false;
	public int BackgroundColor;
	public boolean OverrideBackgroundColor = false;
	public String ScriptID = "";
	public int CallbackTime = 0;
	public String FormatPattern = "";

	/*
		set up a dialog entry from parsed fields
	*/
	public TAppDialogsObject (String filepath, TApplication application,
			int filecntr, int linenumber, long start, long end, 
			StringBuilder section, String[] fields) {
		// fields must have at least 86 entries (indexes 0 to 85), or an
		// ArrayIndexOutOfBoundsException ends construction partway through. In this layout the
		// description comes first and the dialog ID second, the reverse of the CSV layout.
		super (filepath, filecntr, linenumber, start, end);
		// One scratch buffer is handed to every parse_tokens call below. The values stored are the
		// Strings those calls return, not the buffer itself.
		StringBuilder resultbuf = new StringBuilder();
		Description.append (fields[0]);
		DialogID.append (fields[1]);
		UnparsedID = fields[1];
		// DialogID is passed as both source and destination. Whatever parse_tokens writes
		// therefore lands in DialogID itself, while UnparsedID keeps the text from before this
		// call.
		application.parse_tokens (DialogID, DialogID);
		ControlID.append (fields[2]);
		charutil.toupper (ControlID, ControlID);
		ControlX = charutil.ival (fields[3]);
		ControlY = charutil.ival (fields[4]);
		ControlW = charutil.ival (fields[5]);
		ControlH = charutil.ival (fields[6]);
		ControlType = charutil.ival (fields[7]);
		ControlLabel.append (fields[8]);

		/* if mnemonic null, and control is an OK button, set to k */
		Mnemonic = 0;
		// A mnemonic column of "" or "0" means none. Otherwise only its first character is kept,
		// so "Save" gives 'S'. With no mnemonic, a type 20 control whose label is "ok" in any
		// letter case gets 'k'. Every other control keeps 0.
		if ((fields[9].length() > 0) && !fields[9].equals ("0"))
			Mnemonic = fields[9].charAt(0);
		else if (ControlType == 20) {
			if (ControlLabel.toString().equalsIgnoreCase ("ok"))
				Mnemonic = 'k';
		}

		DriverID.append (fields[11]);
		// The icon and the tip both pass through parse_tokens. A result of exactly "0" is stored
		// as an empty string, so "0" in the source means no icon or no tip.
		IconFile = application.parse_tokens (resultbuf, fields[12]);
		if (IconFile.equals ("0")) IconFile = "";
		ShowText = charutil.boolval (fields[13]);
		Tip = application.parse_tokens (resultbuf, fields[14]);
		if (Tip.equals ("0")) Tip = "";
		FontName = application.parse_tokens (resultbuf, fields[15]);
		FontSize = charutil.ival (fields[16]);
		FontStyle = charutil.ival (fields[17]);
		FontColor = charutil.ival (fields[18]);
		MinimumWidth = charutil.ival (fields[19]);
		MinimumHeight = charutil.ival (fields[20]);
		MaximumWidth = charutil.ival (fields[21]);
		// A positive maximum that is smaller than the control's own size is raised to that size.
		// For example, with ControlW 200, a MaximumWidth of 150 becomes 200. A maximum of 0 or
		// below is kept as is. The height check below follows the same rule with ControlH.
		if ((MaximumWidth > 0) && (MaximumWidth < ControlW))
			MaximumWidth = ControlW;
		MaximumHeight = charutil.ival (fields[22]);
		if ((MaximumHeight > 0) && (MaximumHeight < ControlH))
			MaximumHeight = ControlH;
		PanelAlignment = charutil.ival (fields[23]);
		PanelHorizontalGap = charutil.ival (fields[24]);
		PanelVerticalGap = charutil.ival (fields[25]);
		PanelControlPosition = charutil.ival (fields[26]);
		GridX = charutil.ival (fields[27]);
		GridY = charutil.ival (fields[28]);
		GridFill = charutil.ival (fields[29]);
		GridPadX = charutil.ival (fields[30]);
		GridPadY = charutil.ival (fields[31]);
		GridInsetTop = charutil.ival (fields[32]);
		GridInsetLeft = charutil.ival (fields[33]);
		GridInsetBottom = charutil.ival (fields[34]);
		GridInsetRight = charutil.ival (fields[35]);
		GridWeightX = charutil.fval (fields[36]);
		GridWeightY = charutil.fval (fields[37]);

		/* Panel 1 Border */
		BorderType[0] = charutil.ival (fields[38]);
		BorderStyle[0] = charutil.ival (fields[39]);
		BorderHighlight[0] = charutil.ival (fields[40]);
		BorderShadow[0] = charutil.ival (fields[41]);
		BorderTopWidth[0] = charutil.ival (fields[42]);
		BorderLeftWidth[0] = charutil.ival (fields[43]);
		BorderBottomWidth[0] = charutil.ival (fields[44]);
		BorderRightWidth[0] = charutil.ival (fields[45]);
		BorderTitleLabel[0] = application.parse_tokens (resultbuf, 
			fields[46]);
		BorderTitleJustification[0] = charutil.ival (fields[47]);
		BorderTitlePosition[0] = charutil.ival (fields[48]);
		// In this layout, the comment, the four section descriptions, the alignment, params and
		// associated structure (indexes 49 to 57) sit between the two border groups. The CSV
		// layout instead puts both border groups together (38 to 59) and these values after them
		// (60 to 68).
		Comment = fields[49];
		SectionDescription1 = fields[50];
		SectionDescription2 = fields[51];
		SectionDescription3 = fields[52];
		SectionDescription4 = fields[53];
		ControlAlignX = charutil.ival (fields[54]);
		ControlAlignY = charutil.ival (fields[55]);
		Params = fields[56];
		AssociatedStructure = fields[57];

		/* Panel 2 Border */
		BorderType[1] = charutil.ival (fields[58]);
		BorderStyle[1] = charutil.ival (fields[59]);
		BorderHighlight[1] = charutil.ival (fields[60]);
		BorderShadow[1] = charutil.ival (fields[61]);
		BorderTopWidth[1] = charutil.ival (fields[62]);
		BorderLeftWidth[1] = charutil.ival (fields[63]);
		BorderBottomWidth[1] = charutil.ival (fields[64]);
		BorderRightWidth[1] = charutil.ival (fields[65]);
		BorderTitleLabel[1] = application.parse_tokens (resultbuf, 
			fields[66]);
		BorderTitleJustification[1] = charutil.ival (fields[67]);
		BorderTitlePosition[1] = charutil.ival (fields[68]);
		// From index 69 through 85, this layout and the CSV layout place the same values at the
		// same positions.
		ActionID = fields[69];
		DraroTia = fields[70];
		DraroTiaParams = fields[71];
		HorzLabelPosition = charutil.ival (fields[72]);
		VertLabelPosition = charutil.ival (fields[73]);
		HorzIconPosition = charutil.ival (fields[74]);
		VertIconPosition = charutil.ival (fields[75]);
		ReadOnly = charutil.boolval (fields[76]);
		CloseOnAction = charutil.boolval (fields[77]);
		Transparent = charutil.boolval (fields[78]);
		BackgroundImage = fields[79];
		ScaleBackgroundImage = charutil.boolval (fields[80]);
		BackgroundColor = charutil.ival (fields[81]);
		OverrideBackgroundColor = charutil.boolval (fields[82]);
		ScriptID = fields[83];
		CallbackTime = charutil.ival (fields[84]);
		FormatPattern = fields[85];
	}

	/*
	 * set up a dialog entry from csv file entry
	 */
	public TAppDialogsObject(String filepath, long end, String section) {
		// Records built this way get file counter 0, line number 0 and start offset 0. As a
		// result, compareTo orders them among file-counter-0 records by DialogID, and breaks ties
		// only by its fixed rule for equal line numbers.
		super(filepath, 0, 0, 0L, end);
		// Needs at least 86 columns, laid out in the order toString writes them: DialogID,
		// UnparsedID, Description, ControlID, and so on. Unlike the parsed-field constructor,
		// values are stored as read. There is no parse_tokens step, no change to ControlID, no
		// mapping of "0" to empty, and no raising of the maximum sizes.
		String[] fields = charutil.getSubStringArray(section, ',', true);
		DialogID.setLength(0);
		DialogID.append(fields[0]);
		UnparsedID = fields[1];
		Description.setLength(0);
		Description.append(fields[2]);
		ControlID.setLength(0);
		ControlID.append(fields[3]);
		ControlX = charutil.ival(fields[4]);
		ControlY = charutil.ival(fields[5]);
		ControlW = charutil.ival(fields[6]);
		ControlH = charutil.ival(fields[7]);
		ControlType = charutil.ival(fields[8]);
		DriverID.setLength(0);
		DriverID.append(fields[9]);
		ControlLabel.setLength(0);
		ControlLabel.append(fields[10]);
		// An empty column leaves Mnemonic at its default of 0. Otherwise only the first character
		// of the column is kept.
		if (fields[11].length() > 0)
			Mnemonic = fields[11].charAt(0);
		IconFile = fields[12];
		ShowText = charutil.boolval(fields[13]);
		Tip = fields[14];
		FontName = fields[15];
		FontSize = charutil.ival(fields[16]);
		FontStyle = charutil.ival(fields[17]);
		FontColor = charutil.ival(fields[18]);
		MinimumWidth = charutil.ival(fields[19]);
		MinimumHeight = charutil.ival(fields[20]);
		// These maximums are taken as written. A value smaller than ControlW or ControlH is not
		// raised here, unlike in the parsed-field constructor.
		MaximumWidth = charutil.ival(fields[21]);
		MaximumHeight = charutil.ival(fields[22]);
		PanelAlignment = charutil.ival(fields[23]);
		PanelHorizontalGap = charutil.ival(fields[24]);
		PanelVerticalGap = charutil.ival(fields[25]);
		PanelControlPosition = charutil.ival(fields[26]);
		GridX = charutil.ival(fields[27]);
		GridY = charutil.ival(fields[28]);
		GridFill = charutil.ival(fields[29]);
		GridPadX = charutil.ival(fields[30]);
		GridPadY = charutil.ival(fields[31]);
		GridInsetTop = charutil.ival(fields[32]);
		GridInsetLeft = charutil.ival(fields[33]);
		GridInsetBottom = charutil.ival(fields[34]);
		GridInsetRight = charutil.ival(fields[35]);
		GridWeightX = charutil.fval(fields[36]);
		GridWeightY = charutil.fval(fields[37]);

		/* Panel 1 Border */
		BorderType[0] = charutil.ival(fields[38]);
		BorderStyle[0] = charutil.ival(fields[39]);
		BorderHighlight[0] = charutil.ival(fields[40]);
		BorderShadow[0] = charutil.ival(fields[41]);
		BorderTopWidth[0] = charutil.ival(fields[42]);
		BorderLeftWidth[0] = charutil.ival(fields[43]);
		BorderBottomWidth[0] = charutil.ival(fields[44]);
		BorderRightWidth[0] = charutil.ival(fields[45]);
		// The border titles are kept as plain text from the line, whereas the parsed-field
		// constructor runs them through parse_tokens.
		BorderTitleLabel[0] = fields[46];
		BorderTitleJustification[0] = charutil.ival(fields[47]);
		BorderTitlePosition[0] = charutil.ival(fields[48]);

		/* Panel 2 Border */
		BorderType[1] = charutil.ival(fields[49]);
		BorderStyle[1] = charutil.ival(fields[50]);
		BorderHighlight[1] = charutil.ival(fields[51]);
		BorderShadow[1] = charutil.ival(fields[52]);
		BorderTopWidth[1] = charutil.ival(fields[53]);
		BorderLeftWidth[1] = charutil.ival(fields[54]);
		BorderBottomWidth[1] = charutil.ival(fields[55]);
		BorderRightWidth[1] = charutil.ival(fields[56]);
		BorderTitleLabel[1] = fields[57];
		BorderTitleJustification[1] = charutil.ival(fields[58]);
		BorderTitlePosition[1] = charutil.ival(fields[59]);
		Comment = fields[60];
		SectionDescription1 = fields[61];
		SectionDescription2 = fields[62];
		SectionDescription3 = fields[63];
		SectionDescription4 = fields[64];
		ControlAlignX = charutil.ival(fields[65]);
		ControlAlignY = charutil.ival(fields[66]);
		Params = fields[67];
		AssociatedStructure = fields[68];
		ActionID = fields[69];
		DraroTia = fields[70];
		DraroTiaParams = fields[71];
		HorzLabelPosition = charutil.ival(fields[72]);
		VertLabelPosition = charutil.ival(fields[73]);
		HorzIconPosition = charutil.ival(fields[74]);
		VertIconPosition = charutil.ival(fields[75]);
		ReadOnly = charutil.boolval(fields[76]);
		CloseOnAction = charutil.boolval(fields[77]);
		Transparent = charutil.boolval(fields[78]);
		BackgroundImage = fields[79];
		ScaleBackgroundImage = charutil.boolval(fields[80]);
		BackgroundColor = charutil.ival(fields[81]);
		OverrideBackgroundColor = charutil.boolval(fields[82]);
		ScriptID = fields[83];
		CallbackTime = charutil.ival(fields[84]);
		FormatPattern = fields[85];
	}

	/*
	order by file counter, then DialogID, then line number
*/
	@Override
	public int compareTo (Object obj) {
		// FileCntr is the first sort key, ascending. The cast throws ClassCastException if obj is
		// not a TAppDialogsObject.
		if (this.FileCntr < ((TAppDialogsObject)obj).FileCntr)
			return -1;
		else if (this.FileCntr > ((TAppDialogsObject)obj).FileCntr)
			return 1;
		else {
			// DialogIDs are compared without regard to case. "MainDlg" and "maindlg" therefore tie
			// and fall through to the line-number step.
			int result = this.DialogID.toString().compareToIgnoreCase
				(((TAppDialogsObject)obj).DialogID.toString());
			if (result == 0) {
				result = 1;
				if (this.LineNumber < ((TAppDialogsObject)obj).LineNumber)
					result = -1;
			}	
			return result;
		}
	}

	/*
		write dialog information
	*/
	@Override
	public String toString() {
		// Builds a single line of 86 columns, each wrapped in double quotes and separated by
		// commas. The column order is exactly what the CSV constructor reads, so a line written
		// here has the positions that constructor expects.
		String resultstring;
		StringBuilder line = new StringBuilder();
		// Double quotes inside text are replaced by %22 so a value cannot close its quoted column
		// early. For example, a label He said "hi" is written as "He said %22hi%22". Only text
		// columns get this treatment, because numbers and booleans cannot contain quotes.
		line.append("\""+charutil.replaceAllSubstrings(DialogID.toString(),
			"\"","%22")+"\"");
		line.append(",\""+charutil.replaceAllSubstrings(UnparsedID,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(Description.toString(),
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(ControlID.toString(),
			"\"","%22")+"\"");
		// Integers are written in decimal with a leading minus sign for negatives, so -5 becomes
		// "-5".
		line.append(",\""+Integer.toString(ControlX)+"\"");
		line.append(",\""+Integer.toString(ControlY)+"\"");
		line.append(",\""+Integer.toString(ControlW)+"\"");
		line.append(",\""+Integer.toString(ControlH)+"\"");
		line.append(",\""+Integer.toString(ControlType)+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(DriverID.toString(),
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(ControlLabel.toString(),
			"\"","%22")+"\"");
		// Mnemonic is appended as a char, not as a number. An unset mnemonic (0) is therefore
		// written as the NUL character rather than the digit 0, and 'k' is written as k.
		line.append(",\""+Mnemonic+"\"");
		line.append(",\""+charutil.replaceAllSubstrings(IconFile,
			"\"","%22")+"\"");
		// Booleans are written as the words true or false.
		line.append(",\""+Boolean.toString(ShowText)+"\"");
		line.append(",\""+charutil.replaceAllSubstrings(Tip,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(FontName,
			"\"","%22")+"\"");
		line.append(",\""+Integer.toString(FontSize)+"\"");
		line.append(",\""+Integer.toString(FontStyle)+"\"");
		line.append(",\""+Integer.toString(FontColor)+"\"");
		line.append(",\""+Integer.toString(MinimumWidth)+"\"");
		line.append(",\""+Integer.toString(MinimumHeight)+"\"");
		line.append(",\""+Integer.toString(MaximumWidth)+"\"");
		line.append(",\""+Integer.toString(MaximumHeight)+"\"");
		line.append(",\""+Integer.toString(PanelAlignment)+"\"");
		line.append(",\""+Integer.toString(PanelHorizontalGap)+"\"");
		line.append(",\""+Integer.toString(PanelVerticalGap)+"\"");
		line.append(",\""+Integer.toString(PanelControlPosition)+"\"");
		line.append(",\""+Integer.toString(GridX)+"\"");
		line.append(",\""+Integer.toString(GridY)+"\"");
		line.append(",\""+Integer.toString(GridFill)+"\"");
		line.append(",\""+Integer.toString(GridPadX)+"\"");
		line.append(",\""+Integer.toString(GridPadY)+"\"");
		line.append(",\""+Integer.toString(GridInsetTop)+"\"");
		line.append(",\""+Integer.toString(GridInsetLeft)+"\"");
		line.append(",\""+Integer.toString(GridInsetBottom)+"\"");
		line.append(",\""+Integer.toString(GridInsetRight)+"\"");
		// Float.toString always shows a decimal point, so a weight of 1 is written as "1.0" and
		// 0.5 as "0.5".
		line.append(",\""+Float.toString(GridWeightX)+"\"");
		line.append(",\""+Float.toString(GridWeightY)+"\"");

		/* Panel 1 Border */
		line.append(",\""+Integer.toString(BorderType[0])+"\"");
		// The panel 1 border columns go here, between the grid weights and the panel 2 border.
		// This matches indexes 38 to 48 of the CSV layout.
		line.append(",\""+Integer.toString(BorderStyle[0])+"\"");
		line.append(",\""+Integer.toString(BorderHighlight[0])+"\"");
		line.append(",\""+Integer.toString(BorderShadow[0])+"\"");
		line.append(",\""+Integer.toString(BorderTopWidth[0])+"\"");
		line.append(",\""+Integer.toString(BorderLeftWidth[0])+"\"");
		line.append(",\""+Integer.toString(BorderBottomWidth[0])+"\"");
		line.append(",\""+Integer.toString(BorderRightWidth[0])+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(BorderTitleLabel[0],
			"\"","%22")+"\"");
		line.append(",\""+Integer.toString(BorderTitleJustification[0])+"\"");
		line.append(",\""+Integer.toString(BorderTitlePosition[0])+"\"");

		/* Panel 2 Border */
		line.append(",\""+Integer.toString(BorderType[1])+"\"");
		// The panel 2 border follows directly after panel 1 (CSV indexes 49 to 59). In the
		// parsed-field layout, by contrast, the comment and section descriptions come between the
		// two border groups.
		line.append(",\""+Integer.toString(BorderStyle[1])+"\"");
		line.append(",\""+Integer.toString(BorderHighlight[1])+"\"");
		line.append(",\""+Integer.toString(BorderShadow[1])+"\"");
		line.append(",\""+Integer.toString(BorderTopWidth[1])+"\"");
		line.append(",\""+Integer.toString(BorderLeftWidth[1])+"\"");
		line.append(",\""+Integer.toString(BorderBottomWidth[1])+"\"");
		line.append(",\""+Integer.toString(BorderRightWidth[1])+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(BorderTitleLabel[1],
			"\"","%22")+"\"");
		line.append(",\""+Integer.toString(BorderTitleJustification[1])+"\"");
		line.append(",\""+Integer.toString(BorderTitlePosition[1])+"\"");
		// From here on, the columns follow the CSV constructor's indexes 60 to 85: comment,
		// section descriptions, alignment, params, structure, action and display settings, ending
		// with FormatPattern.
		line.append(",\""+charutil.replaceAllSubstrings(Comment,"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(SectionDescription1,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(SectionDescription2,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(SectionDescription3,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(SectionDescription4,
			"\"","%22")+"\"");
		line.append(",\""+Integer.toString(ControlAlignX)+"\"");
		line.append(",\""+Integer.toString(ControlAlignY)+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(Params,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(AssociatedStructure,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(ActionID,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(DraroTia,
			"\"","%22")+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(DraroTiaParams,
			"\"","%22")+"\"");
		line.append(",\""+Integer.toString(HorzLabelPosition)+"\"");
		line.append(",\""+Integer.toString(VertLabelPosition)+"\"");
		line.append(",\""+Integer.toString(HorzIconPosition)+"\"");
		line.append(",\""+Integer.toString(VertIconPosition)+"\"");
		line.append(",\""+Boolean.toString(ReadOnly)+"\"");
		line.append(",\""+Boolean.toString(CloseOnAction)+"\"");
		line.append(",\""+Boolean.toString(Transparent)+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(BackgroundImage,
			"\"","%22")+"\"");
		line.append(",\""+Boolean.toString(ScaleBackgroundImage)+"\"");
		line.append(",\""+Integer.toString(BackgroundColor)+"\"");
		line.append(",\""+Boolean.toString(OverrideBackgroundColor)+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(ScriptID,
			"\"","%22")+"\"");
		line.append(",\""+Integer.toString(CallbackTime)+"\"");
		line.append(
			",\""+charutil.replaceAllSubstrings(FormatPattern,
			"\"","%22")+"\"");
		// The finished line has no trailing newline. Callers that write several records must add
		// their own line separators.
		resultstring = line.toString();
		return resultstring;
	}
}
