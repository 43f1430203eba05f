/*
 * Keeps the application's tokens as TAppTokenObject entries in the inherited ResourceColl, sorted
 * by TokenID ignoring case, so each lookup is a Collections.binarySearch and new tokens are
 * inserted at their sorted position. getTokenValue first asks the application for a built-in
 * value, then falls back to the stored token and expands any brace references inside it. The
 * constructor creates the two static $CollectionKey and $CollectionValue objects, and
 * setTokenValue afterwards updates them in place.
 */
package resources;

import java.util.Collections;

import utility.charutil;

public class TAppToken extends TAppBase
{
    /**
     * Search key reused by setTokenValue; its TokenID is overwritten on every call.
     */
    public static TAppTokenObject DummyObject = new TAppTokenObject("", "");
    /**
     * These stay null until a TAppToken is constructed; while null, setTokenValue handles these
     * names like any other token, which is how the constructor inserts them.
     */
    public static TAppTokenObject CollectionKeyObj = null;
    public static TAppTokenObject CollectionValueObj = null;

    public TAppToken(TApplication app)
    {
        super(app);
        CollectionKeyObj = setTokenValue("$CollectionKey", "", true);
        CollectionValueObj = setTokenValue("$CollectionValue", "", true);
    }

    public Object create_resource_object(String fileName, TApplication app, int LineNo, int idx, long LinePtr, long CurPtr, StringBuilder FileBuf, String[] FieldArray)
    {
        return new TAppTokenObject(fileName, app, LineNo, idx, LinePtr, CurPtr, FileBuf, FieldArray);
    }

    /**
     * Resource-file records need three fields, which TAppTokenObject reads as the ID, the value
     * and the persist flag.
     */
    public int required_fields() { return 3; }
    public String getResourceName() { return "AppTokensFile"; }
    public String getResourceDescription() { return "Tokens"; }

    public String getToken(String token_id)
    {
        int idx = -1;
        if ((idx = Collections.binarySearch(ResourceColl, new TAppTokenObject(token_id, ""))) >= 0)
            return ((TAppTokenObject) ResourceColl.get(idx)).Value.toString();
        else
            return "";
    }

    /**
     * Clears StdOut, writes the value into it, and returns 1 if a value was found or 0 otherwise.
     * An application-defined value takes precedence over a stored token. A stored value containing
     * { is expanded by repeatedly taking a token with charutil.get_token_string, resolving it with
     * parse_tokens and replacing it in tmp until no token remains.
     */
    public int getTokenValue(StringBuilder StdOut, String token_id)
    {
        StdOut.setLength(0);
        if (token_id == null)
            return 0;
        StringBuilder tmp = new StringBuilder();
        boolean DEBUG = false;
        if (DEBUG)
            System.out.print("TAppToken.getTokenValue(" + token_id + ") = ");
        if (Application.AppMain.parse_application_defined_values(tmp, token_id) > 0)
        {
            Application.parse_tokens(tmp, tmp);
            StdOut.append(tmp);
            if (DEBUG)
                System.out.println(StdOut);
            return 1;
        }
        if ((ResourceColl != null) && (token_id != null))
        {
            int idx = -1;
            if ((idx = Collections.binarySearch(ResourceColl, new TAppTokenObject(token_id, ""))) >= 0)
            {
                TAppTokenObject TokenObj = (TAppTokenObject) ResourceColl.get(idx);
                if (TokenObj.Value.indexOf("{") >= 0)
                {
                    StringBuilder rtval = new StringBuilder();
                    StringBuilder key = new StringBuilder();
                    tmp.setLength(0);
                    tmp.append(TokenObj.Value);
                    while (charutil.get_token_string(key, tmp, 0) >= 0)
                    {
                        Application.parse_tokens(rtval, key);
                        charutil.replace_sub_string(tmp, tmp, key, rtval);
                    }
                    StdOut.append(tmp);
                    if (DEBUG)
                        System.out.println(StdOut);
                    return 1;
                }
                else
                {
                    StdOut.append(TokenObj.Value);
                    if (DEBUG)
                        System.out.println(StdOut);
                    return 1;
                }
            }
            if (DEBUG)
                System.out.println(StdOut);
            return 0;
        }
        else
            return 0;
    }

    /**
     * Replaces the value inside the existing StringBuilder, so any holder of Value sees the
     * change. Returns null when the token is missing and create is false. The $Collection prefixes
     * are matched case-sensitively with startsWith, unlike the case-insensitive search.
     */
    public TAppTokenObject setTokenValue(String token_id, String token_value, boolean create)
    {
        TAppTokenObject retObj = null;
        if ((CollectionKeyObj != null) && token_id.startsWith("$CollectionKey"))
        {
            CollectionKeyObj.Value.replace(0, CollectionKeyObj.Value.length(), token_value);
            return CollectionKeyObj;
        }
        if ((CollectionValueObj != null) && token_id.startsWith("$CollectionValue"))
        {
            CollectionValueObj.Value.replace(0, CollectionValueObj.Value.length(), token_value);
            return CollectionValueObj;
        }
        int idx = -1;
        DummyObject.TokenID = token_id;
        if ((idx = Collections.binarySearch(ResourceColl, DummyObject)) >= 0)
        {
            TAppTokenObject tobj = (TAppTokenObject) ResourceColl.get(idx);
            tobj.Value.replace(0, tobj.Value.length(), token_value);
            return tobj;
        }
        else
        {
            if (create)
            {
                TAppTokenObject tobj = new TAppTokenObject(token_id, token_value);
                // A miss from binarySearch returns -(insertion point) - 1, so Math.abs(idx + 1) is
                // the insertion point; for example idx -3 gives 2, which keeps the list sorted.
                ResourceColl.add(Math.abs(idx + 1), tobj);
                return tobj;
            }
            else
                System.out.println("TAppTokenObject.setTokenValue failed Key=" + token_id + " Value=" + token_value);
        }
        return retObj;
    }

    public boolean isTokenDefined(String token_id)
    {
        if ((ResourceColl != null) && (token_id != null))
        {
            if (Collections.binarySearch(ResourceColl, new TAppTokenObject(token_id, "")) >= 0)
                return true;
            else
                return false;
        }
        else
            return false;
    }
}
