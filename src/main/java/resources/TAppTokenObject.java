/*
 * Represents one token entry: an ID, a mutable value and a persist flag. Entries are ordered by ID
 * ignoring case, so TAppToken can find them with a binary search.
 */
package resources;

import utility.charutil;

public class TAppTokenObject extends TAppBaseObject
{
    public String TokenID;
    public StringBuilder Value = new StringBuilder();
    public boolean Persist;

    public TAppTokenObject(String fileName, TApplication app, int LineNo, int idx, long LinePtr, long CurPtr, StringBuilder FileBuf, String[] FieldArray)
    {
        super(fileName, LineNo, idx, LinePtr, CurPtr);

        // IDs from resource files are upper-cased, but compareTo ignores case, so a mixed-case
        // search key still matches.
        TokenID = FieldArray[0].toUpperCase();
        Value.append(FieldArray[1]);
        Persist = (boolean) charutil.boolval(FieldArray[2]);
    }

    public TAppTokenObject(String token_id, String token_value)
    {
        super("", -1, -1, -1, -1);
        TokenID = token_id;
        Value.append(token_value);
        Persist = false;
    }

    public int compareTo(Object anotherObj)
    {
        return TokenID.compareToIgnoreCase(((TAppTokenObject)anotherObj).TokenID);
    }
}
