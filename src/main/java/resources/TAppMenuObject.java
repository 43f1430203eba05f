/*
 * Parses one 14-field menu row into public fields. IDs and names have their tokens resolved
 * through the application, and the names also lose their '&' mnemonic markers. Flags and font
 * values are converted with charutil, while the associated token is kept raw. compareTo puts rows
 * pushed to the right last, then orders by section counter and line number.
 */
package resources;

import utility.charutil;

/**
 *   Represents the row data within the App Menu.
 */

public class TAppMenuObject
	extends TAppBaseObject
	{

	/**
	 * Token-resolved menu ID; UnparsedID keeps the raw field text.
	 */
	public String MenuID = "";
	public String UnparsedID = "";

	public StringBuilder MenuName = new StringBuilder();

	public StringBuilder MenuItemName = new StringBuilder();
	public int MenuMnemonic = 0;
	public int MenuItemMnemonic = 0;

	public boolean Separator = false;

	/**
	 * Key of the action that an item runs. When it is empty, a row that does not open a sub menu
	 * is left out of built menus.
	 */
	public String Parameters;

	public boolean ShowIcon = true;

	public boolean IsCheckBox = false;
	public boolean Enabled;

	public boolean PushToRight = false;

	public String FontName = "Default";
	public int FontSize = 0;
	public int FontStyle = 0;  //0 = Standard (N), 1 = Bold (B), 2 = Italic(I), 3 = Bold and Italic(BI)
	/**
	 * Packed RGB value passed to java.awt.Color.
	 */
	public int FontColor = 0;

	/**
	 * Name of the application token that receives a checkbox item's state as "true" or "false";
	 * when it is empty, the state is not stored.
	 */
	public String AssociatedToken = "";

        public TAppMenuObject(String entry_name, TApplication master_app, int file_number, int line_number, long file_position, long data_length, StringBuilder table_id, String[] field_parts)
        {
            super(entry_name,file_number,line_number,file_position,data_length);

			/*
			0 Menu ID
			1 Menu Name
			2 Menu Item
			3 Separator
			4 Parameters
			5 Display Icon (T/F)
			6 Toggle Style Menu Item (T/F)
			7 Enabled (T/F)
			8 Push To Right (T/F)
			9 Font Name
			10 Font Size
			11 Font Style
			12 Font Color
			13 Associated Token
			 */

			this.MenuID = master_app.parse_tokens(field_parts[0]);
			this.UnparsedID = field_parts[0];

			master_app.parse_tokens(this.MenuName,field_parts[1]);
			// MenuName is both source and target, so it is rewritten without markers. The mnemonic
			// character comes back as an int, which is 0 when there is none.
			this.MenuMnemonic = this.get_mnemonic(this.MenuName,this.MenuName);

			master_app.parse_tokens(this.MenuItemName,field_parts[2]);
			this.MenuItemMnemonic = this.get_mnemonic(this.MenuItemName,this.MenuItemName);

			this.Separator = charutil.boolval(field_parts[3]);

			this.Parameters = master_app.parse_tokens(field_parts[4]);

			this.ShowIcon = charutil.boolval(field_parts[5]);

			this.IsCheckBox = charutil.boolval(field_parts[6]);

			this.Enabled = charutil.boolval(field_parts[7]);

			this.PushToRight = charutil.boolval(field_parts[8]);

			this.FontName = master_app.parse_tokens(field_parts[9]);
			this.FontSize = charutil.ival(field_parts[10]);
			this.FontStyle = charutil.ival(field_parts[11]);
			this.FontColor = charutil.ival(field_parts[12]);

			// Kept raw, without the token resolution that the name fields get.
			this.AssociatedToken = field_parts[13];

        }

		/**
		 * Copies string_value with each single '&' removed into mnemonic and returns the character
		 * after the last single '&', or 0. "&File" gives "File" and 'F'. "Save && Exit" gives
		 * "Save & Exit" and 0, because the index still advances after a deletion and skips the
		 * second '&'. A final '&' is never examined.
		 */
		public int get_mnemonic(StringBuilder mnemonic, StringBuilder string_value)
		{
			StringBuilder sbValue = new StringBuilder(string_value.toString());
			char mnemonic_value = 0;
			for (int i=0; i < charutil.strlen(sbValue) - 1; i++)
			{
				if (sbValue.charAt(i) == '&')
				{
					if (sbValue.charAt(i + 1) != '&')
						mnemonic_value = sbValue.charAt(i+1);
					sbValue.deleteCharAt(i);
				}
			}
			charutil.strcpy(mnemonic,sbValue);

			return mnemonic_value;

		}

		public String getMenuName() { return this.MenuName.toString(); }

		public String getMenuItemName() { return this.MenuItemName.toString(); }

		public boolean isSeparator() { return this.Separator; }


		/**
		 * Rows with PushToRight sort after all others. Within each group, rows order by
		 * SectionCntr, then LineNumber, and a tie on both returns 1.
		 */
		public int compareTo(Object arg0)
		{

			if (this.PushToRight && !((TAppMenuObject) arg0).PushToRight)
				return 1;

			else if (!this.PushToRight && ((TAppMenuObject) arg0).PushToRight)
				return -1;


			if (this.SectionCntr < ((TAppMenuObject) arg0).SectionCntr)
				return -1;

			else if (this.SectionCntr > ((TAppMenuObject) arg0).SectionCntr)
				return 1;

			if (this.LineNumber < ((TAppMenuObject) arg0).LineNumber)
				return -1;

			return 1;

		}

	}
