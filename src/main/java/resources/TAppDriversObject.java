/*
 * Holds one driver resource record as public fields and converts it between three forms: the token
 * array of the resource file, a quoted comma-separated line, and another instance. The token
 * constructor maps tokens 0 to 36 by position, treats "0" as empty for several optional fields,
 * and runs identifier buffers through app.parse_tokens. The line constructor reads 39 tokens in
 * exactly the order toString writes them, with no "0" mapping and no parsing. The copy constructor
 * gives the copy its own buffers, and compareTo orders drivers by DriverID ignoring case.
 */
package resources;

import utility.charutil;

public class TAppDriversObject extends TAppBaseObject
{

	/**
	 * Leaves every field at its initializer and passes an empty name and zeros to the base.
	 */
	public TAppDriversObject() {
		super("",0,0,0,0);
	}

	/**
	 * tokens must hold at least 37 entries, or indexing past the end throws
	 * ArrayIndexOutOfBoundsException; buf is not read. Numbers go through charutil.ival and flags
	 * through charutil.boolval.
	 */
	public TAppDriversObject(String resourceName, TApplication app, int index, int size, long version, long position, StringBuilder buf, String[] tokens) {
		super(resourceName, index, size, version, position);

		Description.append(tokens[0]);
		// UnparsedID keeps the raw token text, while the copy in DriverID is passed to
		// app.parse_tokens as both source and target; UnparsedStructId and StructureIndex follow
		// the same pattern.
		UnparsedID = tokens[1];
		DriverID.append(UnparsedID);
		app.parse_tokens(DriverID,DriverID);
		UnparsedStructId = tokens[2];
		StructureIndex.append(UnparsedStructId);
		app.parse_tokens(StructureIndex,StructureIndex);
		FileName.append(tokens[3]);
		ConnectionPort = charutil.ival(tokens[4]);
		RemoteDriverID = tokens[5];
		// A "0" token means no remote driver and becomes the empty string; the same mapping is
		// applied later to VirtualIndexField and to the four open and close actions and scripts.
		if (RemoteDriverID.equals("0")) RemoteDriverID = "";
		ContextMenu.append(tokens[6]);
		app.parse_tokens(ContextMenu,ContextMenu);
		// For the three dialog fields a "0" token leaves the buffer empty and skips parse_tokens,
		// so tokens[7] = "0" gives an empty DialogIDStart.
		if (!tokens[7].equals("0")) {
			DialogIDStart.append(tokens[7]);
			app.parse_tokens(DialogIDStart,DialogIDStart);
		}
		if (!tokens[8].equals("0")) {
			DialogIDEnd.append(tokens[8]);
			app.parse_tokens(DialogIDEnd,DialogIDEnd);
		}
		if (!tokens[9].equals("0")) {
			DialogListener.append(tokens[9]);
			app.parse_tokens(DialogListener,DialogListener);
		}
		InsertMode = charutil.ival(tokens[10]);
		// Here a "0" leaves DeleteMask and the two method names at their empty defaults.
		if (!tokens[11].equals("0")) DeleteMask.append(tokens[11]);
		if (!tokens[12].equals("0")) ExecuteOnOpenMethod = tokens[12];
		if (!tokens[13].equals("0")) ExecuteOnCloseMethod = tokens[13];
		TableID.append(tokens[14]);
		app.parse_tokens(TableID,TableID);
		FileType = charutil.ival(tokens[15]);
		VirtualIndexField = tokens[16];
		if (VirtualIndexField.equals("0")) VirtualIndexField = "";
		PackOnClose = charutil.boolval(tokens[17]);
		// These fields, like Notes, DriverInformation and the dependency strings, take their
		// tokens unchanged, so a "0" stays the literal text "0".
		WrapsDriverID1 = tokens[18];
		WrapsDriverID2 = tokens[19];
		WrapsDriverID3 = tokens[20];
		Delimiter = charutil.ival(tokens[21]);
		Notes = tokens[22];
		MaxRecords = charutil.ival(tokens[23]);
		ExecuteOnOpenAction = tokens[24];
		if (ExecuteOnOpenAction.equals("0")) ExecuteOnOpenAction = "";
		ExecuteOnCloseAction = tokens[25];
		if (ExecuteOnCloseAction.equals("0")) ExecuteOnCloseAction = "";
		ExecuteOnOpenScript = tokens[26];
		if (ExecuteOnOpenScript.equals("0")) ExecuteOnOpenScript = "";
		ExecuteOnCloseScript = tokens[27];
		if (ExecuteOnCloseScript.equals("0")) ExecuteOnCloseScript = "";
		WaitForScript = charutil.boolval(tokens[28]);
		DriverInformation = tokens[29];
		Check_Dependencies = charutil.boolval(tokens[30]);
		Dependency_ID = tokens[31];
		State_Expression = tokens[32];
		Source_State_Expression = tokens[33];
		Update_Expression = tokens[34];		
		BaseFilter = tokens[35];
		ExternalDriverstruct = tokens[36];

	}

	/**
	 * Builds a temporary driver for a file and structure name. The base receives -1 values,
	 * DriverID stays empty, Description gets the prefix <Temporary>, and the structure name is
	 * stored without calling parse_tokens.
	 */
	public TAppDriversObject(String fileName,String structureName) {
		super("",-1,-1,-1,-1);

		FileName.append(fileName);
		Description.append("<Temporary> " + structureName);
		StructureIndex.append(structureName);
	}

	/**
	 * Copies every field of D. Each StringBuilder field gets its own buffer filled from D, so
	 * later edits to one object's buffers do not show in the other. The String fields share D's
	 * immutable values. The base receives -1 values, and ResourceIndex is then set from D.
	 */
	public TAppDriversObject(TAppDriversObject D) {
		super("",-1,-1,-1,-1);

		ResourceIndex			= D.ResourceIndex;
		UnparsedID				= D.UnparsedID;
		DriverID.append(D.DriverID);
		Description.append(D.Description);
		StructureIndex.append(D.StructureIndex);
		FileName.append(D.FileName);
		UnparsedStructId 		= D.UnparsedStructId;

		ConnectionPort			= D.ConnectionPort;
		RemoteDriverID			= D.RemoteDriverID;
		ContextMenu.append(D.ContextMenu);
		DialogIDStart.append(D.DialogIDStart);
		DialogIDEnd.append(D.DialogIDEnd);
		DialogListener.append(D.DialogListener);
		InsertMode				= D.InsertMode;
		DeleteMask.append(D.DeleteMask);
		ExecuteOnOpenMethod		= D.ExecuteOnOpenMethod;
		ExecuteOnCloseMethod	= D.ExecuteOnCloseMethod;
		TableID.append(D.TableID);
		FileType				= D.FileType;
		VirtualIndexField		= D.VirtualIndexField;
		PackOnClose				= D.PackOnClose;
		WrapsDriverID1			= D.WrapsDriverID1;
		WrapsDriverID2			= D.WrapsDriverID2;
		WrapsDriverID3			= D.WrapsDriverID3;
		Delimiter				= D.Delimiter;
		Notes					= D.Notes;
		MaxRecords				= D.MaxRecords;
		ExecuteOnOpenAction		= D.ExecuteOnOpenAction;
		ExecuteOnCloseAction	= D.ExecuteOnCloseAction;
		ExecuteOnOpenScript		= D.ExecuteOnOpenScript;
		ExecuteOnCloseScript	= D.ExecuteOnCloseScript;
		WaitForScript			= D.WaitForScript;
		DriverInformation		= D.DriverInformation;
		DriverParams			= D.DriverParams;
		Check_Dependencies		= D.Check_Dependencies;
		Dependency_ID			= D.Dependency_ID;
		State_Expression		= D.State_Expression;
		Source_State_Expression	= D.Source_State_Expression;
		Update_Expression		= D.Update_Expression;		
		BaseFilter				= D.BaseFilter;
		ExternalDriverstruct	= D.ExternalDriverstruct;

	}

	/**
	 * Rebuilds a driver from one line in the form that toString produces, splitting Input on
	 * commas with charutil.getSubStringArray. fileName becomes the resource name and length is
	 * passed in the base position slot.
	 */
	public TAppDriversObject(String fileName, long length, String Input) {
		super(fileName, 0, 0, 0, length);

		String tokens[] = charutil.getSubStringArray(Input, ',', true);

		// Each buffer is cleared before its token is appended, so it holds exactly that token.
		// Unlike the token constructor, no parse_tokens call or "0" mapping is applied here.
		DriverID.setLength(0); DriverID.append(tokens[0]);
		UnparsedID 				= tokens[1];
		Description.setLength(0); Description.append(tokens[2]);
		StructureIndex.setLength(0); StructureIndex.append(tokens[3]);
		UnparsedStructId 		= tokens[4];
		FileName.setLength(0); FileName.append(tokens[5]);
		ConnectionPort			= charutil.ival(tokens[6]);
		RemoteDriverID			= tokens[7];
		ContextMenu.setLength(0); ContextMenu.append(tokens[8]);
		DialogIDStart.setLength(0); DialogIDStart.append(tokens[9]);
		DialogIDEnd.setLength(0); DialogIDEnd.append(tokens[10]);
		DialogListener.setLength(0); DialogListener.append(tokens[11]);
		InsertMode				= charutil.ival(tokens[12]);
		DeleteMask.setLength(0); DeleteMask.append(tokens[13]);
		ExecuteOnOpenMethod		= tokens[14];
		ExecuteOnCloseMethod	= tokens[15];
		TableID.setLength(0); TableID.append(tokens[16]);
		FileType				= charutil.ival(tokens[17]);
		VirtualIndexField		= tokens[18];
		// Flags come back through charutil.boolval; toString writes them with Boolean.toString.
		PackOnClose				= charutil.boolval(tokens[19]);
		WrapsDriverID1			= tokens[20];
		WrapsDriverID2			= tokens[21];
		WrapsDriverID3			= tokens[22];
		Delimiter				= charutil.ival(tokens[23]);
		Notes					= tokens[24];			
		MaxRecords				= charutil.ival(tokens[25]);
		ExecuteOnOpenAction		= tokens[26];				
		ExecuteOnCloseAction	= tokens[27];			
		ExecuteOnOpenScript		= tokens[28];			
		ExecuteOnCloseScript	= tokens[29];	
		WaitForScript			= charutil.boolval(tokens[30]);		
		DriverInformation		= tokens[31];
		Check_Dependencies		= charutil.boolval(tokens[32]);
		Dependency_ID			= tokens[33];
		State_Expression		= tokens[34];
		Source_State_Expression	= tokens[35];
		Update_Expression		= tokens[36];		
		BaseFilter				= tokens[37];
		ExternalDriverstruct	= tokens[38];
	}

	/**
	 * Casts anObject, so an argument of another type throws ClassCastException. Because DriverID
	 * text is compared ignoring case, "ab" and "AB" compare as 0 and "abc" sorts before "ABD".
	 */
	public int compareTo(Object anObject) {

		return this.DriverID.toString().compareToIgnoreCase(((TAppDriversObject) anObject).DriverID.toString());
	}

	// Quoted, comma separated list of the fields; embedded quotes are written as %22.
	public String toString() {
		// Every value is wrapped in quotes, numbers and flags included, so a ConnectionPort of 80
		// is written as "80" and PackOnClose as "true" or "false". The 39 fields appear in the
		// order the line constructor reads them.
		StringBuilder buf = new StringBuilder();

		buf.append("\"" + charutil.replaceAllSubstrings(DriverID.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(UnparsedID, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(Description.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(StructureIndex.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(UnparsedStructId, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(FileName.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + Integer.toString(ConnectionPort) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(RemoteDriverID, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ContextMenu.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(DialogIDStart.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(DialogIDEnd.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(DialogListener.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + Integer.toString(InsertMode) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(DeleteMask.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExecuteOnOpenMethod, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExecuteOnCloseMethod, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(TableID.toString(), "\"", "%22") + "\"");
		buf.append(",\"" + Integer.toString(FileType) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(VirtualIndexField, "\"", "%22") + "\"");
		buf.append(",\"" + Boolean.toString(PackOnClose) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(WrapsDriverID1, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(WrapsDriverID2, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(WrapsDriverID3, "\"", "%22") + "\"");
		buf.append(",\"" + Integer.toString(Delimiter) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(Notes, "\"", "%22") + "\"");
		buf.append(",\"" + Integer.toString(MaxRecords) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExecuteOnOpenAction, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExecuteOnCloseAction, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExecuteOnOpenScript, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExecuteOnCloseScript, "\"", "%22") + "\"");
		buf.append(",\"" + Boolean.toString(WaitForScript) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(DriverInformation, "\"", "%22") + "\"");
		buf.append(",\"" + Boolean.toString(Check_Dependencies) + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(Dependency_ID, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(State_Expression, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(Source_State_Expression, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(Update_Expression, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(BaseFilter, "\"", "%22") + "\"");
		buf.append(",\"" + charutil.replaceAllSubstrings(ExternalDriverstruct, "\"", "%22") + "\"");

		return buf.toString();
	}

	/**
	 * This buffer is passed through parse_tokens in the token constructor, and its text is the
	 * sort key for compareTo.
	 */
	public StringBuilder DriverID				= new StringBuilder();
	/**
	 * Has no initializer, so it is null in objects built by the default and temporary
	 * constructors.
	 */
	public String UnparsedID;
	public StringBuilder Description			= new StringBuilder();
	public StringBuilder StructureIndex			= new StringBuilder();
	public String UnparsedStructId			 	= "";
	public StringBuilder FileName				= new StringBuilder();
	public int ConnectionPort					= 0;
	public String RemoteDriverID				= "";
	/**
	 * The StringBuilder fields are public and mutable and are handed to app.parse_tokens in place,
	 * so any caller that changes them changes this record.
	 */
	public StringBuilder ContextMenu			= new StringBuilder();
	public StringBuilder DialogIDStart			= new StringBuilder();
	public StringBuilder DialogIDEnd			= new StringBuilder();
	public StringBuilder DialogListener			= new StringBuilder();
	public int InsertMode						= 0;
	public StringBuilder DeleteMask				= new StringBuilder();
	public String ExecuteOnOpenMethod			= "";
	public String ExecuteOnCloseMethod			= "";
	public StringBuilder TableID				= new StringBuilder();
	public int FileType							= 0;
	public String VirtualIndexField				= "";
	public boolean PackOnClose					= false;
	public String WrapsDriverID1 				= "";
	public String WrapsDriverID2 				= "";
	public String WrapsDriverID3 				= "";
	public int Delimiter						= 0;
	public String Notes							= "";
	public int MaxRecords						= 0;
	public String ExecuteOnOpenAction			= "";	// Action Name or action execution string.
	public String ExecuteOnCloseAction			= "";
	public String ExecuteOnOpenScript			= "";
	public String ExecuteOnCloseScript			= "";
	public boolean WaitForScript				= false;
	public String DriverInformation				= "";

	public boolean Check_Dependencies			= false;	// Used to validate if dependencies must be considered when
															// building a record set.
	public String Dependency_ID					= "";		// The id of the driver that this record set depends upon.
	public String State_Expression				= "";		// When the target driver manages dependencies, this expression must be satisfied in order
															// to record each record in this record set.
	public String Source_State_Expression		= "";		// When the source driver manages dependencies, this expression must be satisfied in order
															// to include each record of this record set in the recordset.
	public String Update_Expression				= "";		// When the target driver manages dependencies, expressions that will be executed automatically
															// after inserting/updating each record. This may include expressions like: ...|Cust::State='1'
															// In the target record set. This because when a dependency is null for a prior record set,
															// it is signalling the system that it is looking for changes. This is used mainly combined with
															// other expressions just like the source_state_expression of another record set (logistic reg.)
	
	
	public String BaseFilter = "";
	
	/**
	 * This is the last token in both token forms: index 36 in the resource tokens and index 38 in
	 * the line form.
	 */
	public String ExternalDriverstruct = "";
	
	/**
	 * Neither token form reads this field and toString does not write it; only the copy
	 * constructor sets it.
	 */
	public String DriverParams = "";													
}
