/*
 * Holds one row of five text fields parsed from a resource line, and orders rows by ID ignoring
 * case.
 */
package resources;

public class TAppDraroTiaObject extends TAppBaseObject
{
	public String Description;
	public String ID;
	public String RequiredFields;
	public String Notes;
	public String Parameters;


	public TAppDraroTiaObject( String IN_ID, TApplication IN_EM, int IN_Type, int IN_Status, long IN_CTime, long IN_MTime, StringBuilder IN_SB_Header_Line, String[] IN_Field_Array_val )
	{
		super( IN_ID, IN_Type, IN_Status, IN_CTime, IN_MTime );

		Description = "";
		ID = "";
		RequiredFields = "";
		Notes = "";
		Parameters = "";

		// Values come from positions 0 to 4, so the array needs at least five entries; the empty
		// strings set above are replaced here.
		Description     = IN_Field_Array_val[ 0 ];
		ID              = IN_Field_Array_val[ 1 ];
		RequiredFields  = IN_Field_Array_val[ 2 ];
		Notes           = IN_Field_Array_val[ 3 ];
		Parameters      = IN_Field_Array_val[ 4 ];
	}


	public int compareTo( Object o )
	{
		return( ID.toString().compareToIgnoreCase( ((TAppDraroTiaObject)o).ID.toString() ) );
	}
}
