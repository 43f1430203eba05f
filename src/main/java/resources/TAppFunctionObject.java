/*
 * Holds one function record parsed from tokens: the numeric ID, name, usage and description from
 * tokens 0 to 3, and OutsideScope from token 7. compareTo orders records by FunctionID and never
 * returns 0, so equal IDs compare as greater.
 */
package resources;

import utility.charutil;

public class TAppFunctionObject extends TAppBaseObject {

	public TAppFunctionObject(String resourceName, TApplication app, int index, int size, long version, long position, StringBuilder buffer, String[] tokens) {
		super(resourceName, index, size, version, position);

		FunctionID = charutil.ival(tokens[0]);
		FunctionName = tokens[1];
		Usage = tokens[2];
		Description = tokens[3];
		// The values 4,5,6 are not being used at present
		OutsideScope = charutil.boolval(tokens[7]);
	}

	public int compareTo(Object anObject) {

		
		if (FunctionID < ((TAppFunctionObject) anObject).FunctionID)
			return -1;
		else 
			return 1;
		
	}

	public int FunctionID;
	public String FunctionName;
	public String Usage;
	public String Description;
	public boolean OutsideScope;

}
