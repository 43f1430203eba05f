/*
 * Holds one filter record: description, ID, structure ID and formula taken from tokens 0 to 3,
 * with the raw ID text kept in UnparsedID. The ID and structure buffers go through
 * app.parse_tokens, and compareTo orders filters by ID text ignoring case.
 */
package resources;

public class TAppFiltersObject extends TAppBaseObject 
{
	public StringBuilder Description = new StringBuilder(); 
	public StringBuilder ID = new StringBuilder();
	public String UnparsedID = "";
	public StringBuilder StructureID = new StringBuilder();
	public StringBuilder FilterFormula = new StringBuilder();
	
	public TAppFiltersObject(String resourceName, TApplication app, int index, int size, long version, long position, StringBuilder b, String[] tokens)
	{
		super(resourceName, index, size, version, position);

		// Load required data from tokens
		Description.append(tokens[0]);
		ID.append(tokens[1]);
		app.parse_tokens(ID, StructureID);
		UnparsedID = tokens[1];
		StructureID.append(tokens[2]);
		app.parse_tokens(StructureID, StructureID);
		FilterFormula.append(tokens[3]);
	}
	
	public int compareTo(Object anObject) {

		return this.ID.toString().compareToIgnoreCase(((TAppFiltersObject) anObject).ID.toString());

	}

}
