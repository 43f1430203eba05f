/*
 * Holds one script command row, read either from a three-field file row or built in code for a
 * generated script, and orders rows by script name, then line number.
 */
package resources;

/**
 * Each Scripts record consists of:
 *  ScriptName
 *  ScriptID
 *  Command Element
 *
 * ScriptID is the reference which is used to access a series of Commands.
 *
 */

public class TAppScriptsObject
	extends TAppBaseObject
	{

	public String ScriptName = "";
	public String ScriptID = "";

	public String Command = "";

        public TAppScriptsObject(String filename, TApplication master_app, int section_counter,int line_number,long file_position,long data_length, StringBuilder table_id, String[] field_parts)
        {
            super(filename,section_counter,line_number,file_position,data_length);

			this.ScriptName = field_parts[0];
			this.ScriptID = field_parts[1];

			this.Command = field_parts[2];

        }

        /**
         * Used by addScript. Name and ID are both set to the generated script name, and the base
         * receives empty or zero file values with section_counter in the last position.
         */
        public TAppScriptsObject(String filename, long section_counter, String elm_data)
        {
            super("",0,0,0,section_counter);

			this.ScriptName = filename;
			this.ScriptID = filename;

			this.Command = elm_data;

        }

		/**
		 * Compares ScriptName ignoring case, then LineNumber; equal names with equal line numbers
		 * return 1.
		 */
		public int compareTo(Object arg0)
		{

			int cmp_value = 0;
			cmp_value = this.ScriptName.compareToIgnoreCase(((TAppScriptsObject) arg0).ScriptName);

			if (cmp_value == 0)
			{
				cmp_value = 1;

				if (this.LineNumber < ((TAppScriptsObject) arg0).LineNumber)
					cmp_value = -1;

			}

			return cmp_value;

		}

	}
