/*
 * Copies one 18-field report row into public fields, converting numbers and flags with charutil,
 * and orders rows by report ID.
 */
package resources;

import utility.charutil;

/**
 * Represents the Reports record objects housed within the AppReports resource.
 */


public class TAppReportsObject
	extends TAppBaseObject
	{


	public String ReportID = "";
	public String Description = "";

	public String Template = "";
	public int CallbackTime = 0;

	public int WindowX = 0;
	public int WindowY = 0;
	public int WindowW = 0;
	public int WindowH = 0;


	public boolean Can_Maximize = true;
	public boolean Can_Resize = true;
	public boolean MaximizeOnOpen = true;

	public boolean SingleInstance = true;

	public String MenuID = "";
	/**
	 * Up to four toolbar IDs, read from fields 13 to 16. Each has its tokens resolved, and a value
	 * of "0" is stored as an empty string, so "0" and an empty field end up the same.
	 */
	public String[] ToolbarID = new String[4];

	public String Developers_Notes = "";

        public TAppReportsObject(String filename, TApplication master_app, int section_counter,int line_number,long file_position,long data_length, StringBuilder table_id, String[] field_parts)
        {
            super(filename,section_counter,line_number,file_position,data_length);

			this.ReportID = field_parts[0];
			this.Description = field_parts[1];

			this.Template = field_parts[2];
			this.CallbackTime = charutil.ival(field_parts[3]);

			this.WindowX = charutil.ival(field_parts[4]);
			this.WindowY = charutil.ival(field_parts[5]);
			this.WindowW = charutil.ival(field_parts[6]);
			this.WindowH = charutil.ival(field_parts[7]);

			this.Can_Maximize = charutil.boolval(field_parts[8]);
			this.Can_Resize = charutil.boolval(field_parts[9]);

			this.MaximizeOnOpen = charutil.boolval(field_parts[10]);

			this.SingleInstance = charutil.boolval(field_parts[11]);

			// Kept raw, without the token resolution that the toolbar IDs get.
			this.MenuID = field_parts[12];

			this.ToolbarID[0] = master_app.parse_tokens(field_parts[13]);
			if (this.ToolbarID[0].equals("0"))
				this.ToolbarID[0] = "";

			this.ToolbarID[1] = master_app.parse_tokens(field_parts[14]);
			if (this.ToolbarID[1].equals("0"))
				this.ToolbarID[1] = "";

			this.ToolbarID[2] = master_app.parse_tokens(field_parts[15]);
			if (this.ToolbarID[2].equals("0"))
				this.ToolbarID[2] = "";

			this.ToolbarID[3] = master_app.parse_tokens(field_parts[16]);
			if (this.ToolbarID[3].equals("0"))
				this.ToolbarID[3] = "";

			this.Developers_Notes = field_parts[17];

        }

		/**
		 * Orders by ReportID ignoring case; equal IDs return 1, so this method never returns 0.
		 */
		public int compareTo(Object arg0)
		{

			if (this.ReportID.compareToIgnoreCase(((TAppReportsObject) arg0).ReportID) < 0)
				return -1;

			else
				return 1;

		}

	}
