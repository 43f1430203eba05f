/*
 * Represents one notification passed between sites as a newline-delimited text record, and carries
 * out the work each incoming type asks for. The string constructor parses what toSendString
 * writes, with line breaks and double quotes inside Data escaped as %lf% and %q%; toReceiptString
 * builds a short record in the same layout. processNotification records the object in the static
 * hashProcessing table under its ID, dispatches on Type to one handler, then removes the entry,
 * and toHtmlTable reports whatever that table holds meanwhile. Most handlers first compare
 * EncryptedPassword with encryptPassword() or a support token, then answer through
 * TNotification_ClientSide.sendNotification addressed to ReplyTo. The file handlers form a chain:
 * a files request is answered with a zipped attachment and a manifest, the requesting side unpacks
 * it and replies with an acknowledgement, and the acknowledgement handler hands the result to a
 * formula.
 */
package utility.notifications;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCacheObj;
import cache.TCacheServerInfo;
import cache.TDataCollection;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverDisplay;
import drivers.aspect.TDriverStructRecord;
import drivers.other.THtmlDocumentDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.taskscheduler.TTaskScheduler;
import utility.ziputil;

public class TNotification
    {
    /**
     * Both statics are read once, when the class is initialised, so Aspect.MainWin and its
     * Application must already be set before TNotification is first used; later changes to
     * Aspect.MainWin are not seen here.
     */
    private static TMainWin MainWin = Aspect.MainWin;
    private static TApplication Application = MainWin.Application;

    /**
     * Static switch shared by every instance; when true, processNotification and the handlers
     * write extra level-3 log entries and the widget handler logs the received encrypted password.
     */
    public static boolean DebugNotifications = false;

    /**
     * Stamped when the object is built, on whichever side builds it. isExpired measures idle time
     * from this value, not from Time, and the copy constructor carries it over unchanged.
     */
    public Date Server_Time = new Date();
    /**
     * Sending time: the string constructor replaces it with the epoch milliseconds found at index
     * 9 of the record, and toSendString writes it back as Time.getTime().
     */
    public Date Time = new Date();
    /**
     * ID, From and To are the record's first addressing lines; handlers use ID as the parent of
     * their replies when ParentID is empty, and From becomes NotificationReplyTo in widget and
     * script parameters.
     */
    public String ID = null;
    public String From = null;
    public String To = null;
    /**
     * Payload. Most handlers read it as &-separated name=value pairs; the driver-data handlers
     * read it as newline-separated lines instead. In memory it holds real line breaks and quotes;
     * only toSendString escapes them.
     */
    public String Data = null;
    public int Type = 0;
    /**
     * Default of 24 * 60 = 1440; the string constructor puts a parsed value of zero or less back
     * to 1440, so that value is also the fallback for a bad record.
     */
    public int TimeToLive = 24 * 60;
    /**
     * Set only by the field-by-field constructor; -1 otherwise. It is not written by toSendString
     * and not copied by the copy constructor.
     */
    public int DiskIndex = -1;
    /**
     * Attempts is shown by toString; neither it nor dtLastAttempt is changed anywhere in this
     * class.
     */
    public int Attempts = 0;
    public java.util.Date dtLastAttempt = new java.util.Date();
    /**
     * Set to true only by the string constructor, and only when the record had at least six lines
     * to parse; the field-by-field constructor leaves it false and the copy constructor copies it.
     */
    public boolean IsValid = false;
    /**
     * Address replies go to. Both parsing paths start it as From, and a full record overrides it
     * from index 7 when that line exists, even when the line is empty; the field-by-field
     * constructor uses From when the given value is blank.
     */
    public String ReplyTo = null;
    /**
     * FromName and ToName are only filled by the string constructor; the bridge layout copies the
     * addresses into them.
     */
    public String FromName ="";
    public String ToName ="";
    public String ParentID ="";
    /**
     * Compared by the handlers with encryptPassword() or with the AspectSupportNotificationPass
     * token; an equal value lets the request through the password check.
     */
    public String EncryptedPassword = "";
    /**
     * When non-empty, processNotificationRequestFiles and processNotificationReceivedFiles read
     * their parameters from this file's content instead of from Data. Within this class only the
     * copy constructor assigns it.
     */
    public String ExternalFilename = "";
    /**
     * File carried with the notification; processNotificationReceivedFiles treats it as the zip to
     * unpack. setAttachedFilename also derives OriginalFilename from it, and both go out as the
     * last two lines of toSendString.
     */
    public String AttachedFilename = "";
    public String OriginalFilename = "";
    /**
     * Set only through setUserExternalDataFilename; it is not written by toSendString and not
     * copied by the copy constructor.
     */
    public String UserExternalDataFilename = "";             
    public boolean isCompanyBreakout = false;

    /**
     * Filled from the TaskSchedulerID, TaskName and Text parameters of Data by both parsing paths
     * of the string constructor; they stay empty for objects built by the other constructors.
     */
    public String TaskSchedulerID = "";
    public String TaskName = "";
    public String Text = "";

    /**
     * Each type code doubles as an index into arTypeDescription, so a new code needs a name at the
     * same position there, and processNotification needs a branch if the type should do work.
     */
    public static int NOTIFICATION_UNDEFINED = 0;
    public static int NOTIFICATION_RECEIPT = 1;
    public static int NOTIFICATION_DELIVERY_CONFIRMED = 2;
    public static int NOTIFICATION_GET_RECIPIENT_LIST = 3;
    public static int NOTIFICATION_TEXT = 4;
    public static int NOTIFICATION_PING = 5;
    public static int NOTIFICATION_EXECSCRIPT = 6;
    public static int NOTIFICATION_CRITICAL_ERROR = 7;
    public static int NOTIFICATION_ASPECT6_DOWNLOAD = 8;
    public static int NOTIFICATION_NEW_LICENSE = 9;
    public static int NOTIFICATION_NEW_CUSTOMER = 10;
    public static int NOTIFICATION_PAYMENT_PROCESSED = 11;
    public static int NOTIFICATION_SERVER_RECEIPT = 12;
    public static int NOTIFICATION_GET_WIDGET = 13;
    public static int NOTIFICATION_EXPIRED = 14;
    public static int NOTIFICATION_RECIPIENT_NOT_CONNECTED = 15;
    public static int NOTIFICATION_REQUESTFILES = 16;
    public static int NOTIFICATION_RECEIVEDFILES = 17;
    public static int NOTIFICATION_EXECTASK = 18;
    public static int NOTIFICATION_PROXY_WIDGET = 19;
    public static int NOTIFICATION_REQUESTDRIVERDATA = 20;
    public static int NOTIFICATION_UPDATEDRIVERDATA = 21;
    public static int NOTIFICATION_PROCESSITEM = 22;
    public static int NOTIFICATION_GETCOLLECTION = 23;
    public static int NOTIFICATION_ACKNOWLEDGEFILES = 24;

    /**
     * Display names by type code: 25 entries for codes 0 to 24, in the same order as the constants
     * above. getTypeName checks the index first; toString and toHtmlTable index the array
     * directly.
     */
    private static String [] arTypeDescription = 
        {"Undefined", "Receipt", "Delivery Confirmed", "Get Recipient List", "Text", "Ping",
            "ExecScript", "Critical Error", "Aspect6 Download", "New License", "New Customer",
            "Payment Processed", "Server Receipt" ,"Get Widget", "Expired without delivery",
            "Recipient Not Available", "Request Files", "Files Sent", "Exec Task", "Proxy Widget Request",
            "Driver Request", "Driver Update", "Process Item", "Get Collection", "Acknowledge File Transfer"};

    /**
     * Notifications currently inside processNotification, keyed by ID and shared by every thread
     * through the synchronised Hashtable. A second notification with an equal ID replaces the
     * first entry, and removing that ID drops whichever is there.
     */
    public static Hashtable hashProcessing = new Hashtable();
    /**
     * Set at the start of processNotification; toHtmlTable shows it in the Processing Started
     * column.
     */
    java.util.Date ProcessingStarted = null;

    //******************************************************
    public TNotification(String sz)
        //******************************************************
        {
        //Each line = Property, e.g. ID value, From value, ...
        String ar[] = charutil.getSubStringArray(sz, '\n', false);
        // Full record, seven or more lines in the order toSendString writes them: ID, From,
        // FromName, To, ToName, Type, Data, then the optional ReplyTo, ParentID, Time,
        // EncryptedPassword, TimeToLive, AttachedFilename and OriginalFilename. Each optional line
        // is read only when present, so a shorter record keeps the field defaults for the rest.
        if ((ar != null) && (ar.length > 6))
            {
            ID = ar[0].trim();
            From = ar[1].trim();
            FromName = ar[2].trim();
            To = ar[3].trim();
            ToName = ar[4].trim();
            Type = charutil.ival(ar[5].trim());
            Data = ar[6].trim();
            // Undo toSendString's escaping: %lf% back to a line break, then %q% back to a double
            // quote. Data is trimmed before this, so a line break escaped at either end of the
            // payload survives the trim.
            Data = charutil.replaceAllSubstrings(Data, "%lf%", "\n");
            Data = charutil.replaceAllSubstrings(Data, "%q%", "\"");
            ReplyTo = From;
            if (ar.length > 7)
                ReplyTo = ar[7].trim();
            ParentID ="";
            if (ar.length > 8)
                ParentID = ar[8].trim();

            if (ar.length > 9)
                {
                // Index 9 is epoch milliseconds, as written by toSendString from Time.getTime().
                Time = new Date(charutil.lval(ar[9].trim()));
                }
            if (ar.length > 10)
                EncryptedPassword = ar[10].trim();
            if (ar.length > 11)
                {
                // A TTL that parses to zero or less is reported with the record and a stack trace
                // on standard output and replaced with 1440; for example a line holding 0 yields
                // 1440, the same as the field default.
                TimeToLive = charutil.ival(ar[11]);
                if (TimeToLive <= 0)
                    {
                    System.out.println("Invalid TTL in notification: " + this.toString() );
                    System.out.println("Initialize with string: " + sz );
                    new Throwable().printStackTrace();
                    TimeToLive = 1440;
                    }
                }
            // The attached and original file names are taken exactly as sent, without trimming.
            if (ar.length > 12)
                AttachedFilename = ar[12];
            if (ar.length > 13)
                OriginalFilename = ar[13];

            //Strings in Data field...
            ar = charutil.getSubStringArray(Data, '&', true);
            // Data is split again on & so TaskSchedulerID, TaskName and Text can be read as named
            // parameters by the callers that use those fields.
            if (ar != null)
                {
                TaskSchedulerID = charutil.getParamValue(ar, "TaskSchedulerID");
                TaskName = charutil.getParamValue(ar, "TaskName");
                Text = charutil.getParamValue(ar, "Text");
                }

            IsValid = true;
            }
        else if ((ar != null) && (ar.length > 5))
            {
            //Try this as a Bridge notification
            ID = ar[0];
            // Bridge layout, reached only with exactly six lines, that is more than five but not
            // more than six: ID, From, To, Type, Data, and a sixth line that is not read. The
            // names default to the addresses and ReplyTo to From; only %lf% is turned back into a
            // line break here, and the first four lines are used without trimming.
            From = ar[1];
            FromName = From;
            To = ar[2];
            ToName = To;
            Type = charutil.ival(ar[3]);
            ReplyTo = From;
            Data = ar[4].trim();
            Data = charutil.replaceAllSubstrings(Data, "%lf%", "\n");

            ar = charutil.getSubStringArray(Data, '&', true);
            if (ar != null)
                {
                TaskSchedulerID = charutil.getParamValue(ar, "TaskSchedulerID");
                TaskName = charutil.getParamValue(ar, "TaskName");
                Text = charutil.getParamValue(ar, "Text");
                }


            IsValid = true;
            }
        else
            System.out.println("Invalid notification: " + charutil.replaceChar(sz, '\n', '\t'));
        }

    //******************************************************
    public TNotification(String ID, String From, String To, int Type, String Data, int DiskIndex, String ReplyTo, String ParentID, Date Time, String EncryptedPassword, int TimeToLive)
        //******************************************************
        {
        // Builds a notification from values already in hand and applies the same %lf% and %q%
        // unescaping to Data as the string constructor. Data and ReplyTo are both trimmed, so
        // neither may be null; a blank ReplyTo becomes From. FromName, ToName, IsValid and the
        // task fields keep their defaults.
        this.ID = ID;
        this.Time = Time;
        this.From = From;
        this.To = To;
        this.Type = Type;
        this.Data = charutil.replaceAllSubstrings(Data.trim().trim(), "%lf%", "\n");
        this.Data = charutil.replaceAllSubstrings(this.Data, "%q%", "\"");
        this.ReplyTo = ReplyTo;
        if (this.ReplyTo.trim().length() == 0)
            this.ReplyTo = From;
        this.ParentID = ParentID;
        this.EncryptedPassword = EncryptedPassword;
        this.TimeToLive = TimeToLive;
        this.DiskIndex = DiskIndex;
        }

    /**
     * Copies the addressing, payload, timing, password, TTL and file-name fields of old into a new
     * object, sharing the same Date and String references rather than cloning them. Attempts,
     * DiskIndex, dtLastAttempt, UserExternalDataFilename, ProcessingStarted and the task fields
     * read from Data are not copied and keep their defaults.
     */
    public TNotification(TNotification old)
        {
        this.Server_Time = old.Server_Time;
        this.Time = old.Time;
        this.ID = old.ID;
        this.From = old.From;
        this.FromName = old.FromName;
        this.To = old.To;
        this.ToName = old.ToName;
        this.Data = old.Data;
        this.Type = old.Type;
        this.ReplyTo = old.ReplyTo;
        this.IsValid = old.IsValid;
        this.ParentID = old.ParentID;
        this.Time = old.Time;
        this.EncryptedPassword = old.EncryptedPassword;
        this.TimeToLive = old.TimeToLive;
        this.ExternalFilename = old.ExternalFilename;
        this.AttachedFilename = old.AttachedFilename;
        this.OriginalFilename = old.OriginalFilename;
        }

    /**
     * True when ID or ParentID starts with DIAG in any letter case, e.g. an ID of diag-42 or a
     * reply whose ParentID is DIAG7. processNotification then adds level-3 log lines with the full
     * toString before and after handling. ID and ParentID must be non-null.
     */
    public boolean isDiagnostic()
        {
        //If could be used for diagnostics, e.g. CheckThreadResponse
        if ((ID.toUpperCase().startsWith("DIAG")) || (ParentID.toUpperCase().startsWith("DIAG")))
            return true;
        else
            return false;
        }

    //******************************************************
    public void setAttachedFilename(String AttachedFilename)
        //******************************************************
        {
        this.AttachedFilename = AttachedFilename;
        // OriginalFilename is rebuilt from elements 2 and 3 of dosutil.splitPath, the name and
        // extension, skipping a null part; a path with neither part leaves it empty.
        String ar[] = dosutil.splitPath(this.AttachedFilename);

        OriginalFilename = "";
        if (ar[2] != null)
            OriginalFilename = ar[2];
        if (ar[3] != null)
            OriginalFilename += ar[3];
        }

    //******************************************************
    public void setUserExternalDataFilename(String UserExternalDataFilename)
        //******************************************************
        {
        this.UserExternalDataFilename = UserExternalDataFilename;
        }


    //******************************************************
    public boolean isExpired()
        //******************************************************
        {
        java.util.Date dt = new java.util.Date();
        // Idle time runs from Server_Time, so it measures how long this object has existed on this
        // side. Worked: 360000 ms since construction is 360 seconds and 6 minutes, more than 5, so
        // expired; 359000 ms is 5 whole minutes and therefore not yet expired.
        int IdleSeconds = (int) (dt.getTime() - Server_Time.getTime()) / 1000;  //in seconds
        int IdleMinutes = IdleSeconds / 60;  //in minutes

        if (IdleMinutes > 5)
            return true;
        else
            return false;
        }

    //******************************************************
    public String getTypeName()
        //******************************************************
        {
        // Out-of-range codes get a readable fallback instead of an array index error, e.g. a Type
        // of 30 gives Undefined Type-30 and a Type of -1 gives Undefined Type--1.
        if ((Type >= 0) && (Type < arTypeDescription.length))
            return arTypeDescription[Type];
        else
            return "Undefined Type-" + Integer.toString(Type);
        }

    //******************************************************
    public static String getTypeName(int Type)
        //******************************************************
        {
        // Same lookup for a bare type code, usable without an instance, e.g. when logging a type
        // before a notification object exists.
        if ((Type >= 0) && (Type < arTypeDescription.length))
            return arTypeDescription[Type];
        else
            return "Undefined Type-" + Integer.toString(Type);
        }

    //******************************************************
    public String toString()
        //******************************************************
        {
        String sz = "";
        // Only the start of Data goes into the summary: a 100-character Data shows its first 64
        // characters followed by ... . Data must be non-null, since this happens before the try
        // block.
        String szData = Data;
        //Limit data to 64 characters max
        if (szData.length() > 64)
            szData = szData.substring(0, 64) + "...";

        try
            {
            // Receipts, server receipts, delivery confirmations and not-connected notices show
            // only addressing and the related ID; every other type shows the full detail line
            // built below.
            if (Type == NOTIFICATION_RECEIPT)
                sz = arTypeDescription[Type] + " From:" + From + " For " + ID;
            else if (Type == NOTIFICATION_SERVER_RECEIPT)
                sz = arTypeDescription[Type] + " To:" + To + " For " + ID;
            else if (Type == NOTIFICATION_DELIVERY_CONFIRMED)
                sz = arTypeDescription[Type] + " From:" + From + " To:" + To + " For " + ID + " Ttl=" + TimeToLive;
            else if (Type == NOTIFICATION_RECIPIENT_NOT_CONNECTED)
                sz = arTypeDescription[Type] + " To:" + To + " For " + ParentID + " using ID:" + ID;
            else
                {
                // The time part uses Time, formatted as HH:mm:ss, and the size is the length of
                // the full Data, not of the shortened copy.
                sz = arTypeDescription[Type] + " Attempt:" + this.Attempts + " From:" + From + " To:" + To + " ID:" + ID + " Parent ID:" + ParentID + "  TTL: " + this.TimeToLive + " Time: " + dateutil.formatDate(
                    Time, "HH:mm:ss") + " Size: " + Data.length() + " ReplyTo: " + ReplyTo + " Attached File=" + AttachedFilename;
                // The shortened data counts as text only if every character's low byte, read as a
                // signed byte, is non-negative; one character such as é (233, byte -23) switches
                // the output to (binary data).
                boolean IsText = true;
                for (int i = 0; i < szData.length(); i++)
                    {
                if ((((byte) szData.charAt(i)) < 0) || ((byte) szData.charAt(i) > 127))
                    IsText = false;
                    }
                if (IsText == true)
                    sz += " Data:" + szData;
                else
                    sz += " Data:(binary data)";
                }
            // Line breaks become spaces and carriage returns are removed so each summary occupies
            // a single log line.
            sz = charutil.replaceChar(sz, '\n', ' ');
            sz = charutil.removeChar(sz, '\r');
            }
        catch (Exception e)
            {
            // A failure while formatting is logged and whatever was built so far is returned,
            // which is an empty string if the failure came before the first assignment.
            MainWin.appendToLog("TNotification", "toString", Thread.currentThread(), null, 3, "Error in TNotification.toString(): " + e.toString());
            }
        return sz;
        }

    //******************************************************
    public String toSendString()
        //******************************************************
        {
        // Escapes Data so it stays on one line of the record: line breaks become %lf%, then quotes
        // become %q%, the reverse of the constructors. A null Data is logged with a stack trace
        // and sent as an empty line.
        String sz3 = "";
        if (Data != null)
            sz3 = charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(Data, "\n", "%lf%"),"\"", "%q%");
        else
            {
            MainWin.appendToLog("TNotification", "toSendString", Thread.currentThread(), null, 3, "Null data value in toSendString()");
            new Throwable().printStackTrace();
            }

        String szMessage = "";
        // Fourteen lines in the order the string constructor reads them; indexes 0 to 6 are
        // required there and 7 to 13 optional. Only Data is escaped, so every other field must be
        // free of line breaks or the positions shift.
        szMessage = ID + "\n" + From + "\n" + FromName + "\n" + To + "\n" + ToName + "\n" + Integer.toString(Type) + "\n" + sz3 + "\n" + ReplyTo + "\n" + ParentID;
        // Time goes out as epoch milliseconds and TimeToLive as a decimal number; a null String
        // field is written as the text null by string concatenation.
        szMessage += "\n" + Long.toString(Time.getTime()) + "\n" + EncryptedPassword + "\n" + Integer.toString(TimeToLive) + "\n" + AttachedFilename + "\n" + OriginalFilename;

        return szMessage;
        }

    //******************************************************
    public static String toHtmlTable()
        //******************************************************
        {
        // Builds an HTML status table of the notifications currently being processed. An empty
        // table returns a single sentence instead; otherwise one header row is followed by one row
        // per entry.
        if (hashProcessing.size() == 0)
            return "No notifications are currently being processed<br>";

        StringBuilder sb = new StringBuilder();

        sb.append("<table>\n");
        sb.append("<tr>");
        sb.append("<th align='left'>ID</th>\n");
        sb.append("<th align='left'>Parent ID</th>\n");
        sb.append("<th align='left'>From</th>\n");
        sb.append("<th align='left'>To</th>\n");
        sb.append("<th align='left'>Time</th>\n");
        sb.append("<th align='left'>Type</th>\n");
        sb.append("<th align='left'>Size</th>\n");
        sb.append("<th align='left'>Ttl</th>\n");
        sb.append("<th align='left'>Processing Started</th>\n");
        sb.append("<th align='left'>Data</th>\n");
        sb.append("<th align='left'>Attached File</th>\n");

        // The Hashtable's enumeration order is unspecified, so rows appear in no set order, and
        // entries added or removed by other threads during the loop may or may not be shown.
        Enumeration enumKeys = hashProcessing.keys();
        while (enumKeys.hasMoreElements())
            {
            String sKey = (String) enumKeys.nextElement();
            TNotification notification = (TNotification) hashProcessing.get(sKey);

            String szData = notification.Data;

            //Strip excluded parameters
            String[] arParams = charutil.getSubStringArray(szData, '&', true);
            if (arParams != null)
                {
                // The exclusion token holds |-separated prefixes, upper-cased here; any Data
                // parameter whose trimmed, upper-cased text starts with one of them is dropped.
                // Example: prefixes PIN and Data a=1&Pin=9&b=2 leave a=1& b=2, rejoined with & and
                // a space.
                String[] arExclude = charutil.getSubStringArray(Application.getTokenValue("Greenlight_Server_Stats_Exclude_Text").toUpperCase(), '|', false);
                szData = "";
                for (int i = 0; i < arParams.length; i++)
                    {
                    boolean bInclude = true;
                    if (arExclude != null)
                        {
                        for (int j = 0; j < arExclude.length; j++)
                            {
                            if (arParams[i].trim().toUpperCase().startsWith(arExclude[j]))
                                bInclude = false;
                            }
                        }


                    if (bInclude)
                        {
                        if (szData.length() > 0)
                            szData += "& ";
                        szData += arParams[i];
                        }


                    }
                }
            //Limit data to 512 characters max
            if (szData.length() > 512)
                szData = szData.substring(0, 512) + "...";

            // The filtered data is cut to 512 characters plus ... first, then < and > are replaced
            // by entities so it shows literally rather than as markup; the address and file
            // columns go through TDriverDisplay.encodeHtmlText instead.
            szData = charutil.replaceAllSubstrings(szData, "<", "&lt;");
            szData = charutil.replaceAllSubstrings(szData, ">", "&gt;");

            sb.append("<tr>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(notification.ID) + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(notification.ParentID) + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(notification.From) + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(notification.To) + "</td>");

            sb.append("<td>" + dateutil.formatDate(notification.Time, "HH:mm:ss") + "</td>");
            // The type column indexes arTypeDescription directly, so Type must lie between 0 and
            // 24 for each listed entry.
            sb.append("<td>" + arTypeDescription[notification.Type] + "</td>");
            // Size is the length of the full, unfiltered Data.
            sb.append("<td>" + notification.Data.length() + "</td>");
            sb.append("<td>" + notification.TimeToLive + "</td>");
            // ProcessingStarted is always set for entries in this table, since processNotification
            // assigns it before adding the object.
            sb.append("<td>" + dateutil.formatDate(notification.ProcessingStarted, "HH:mm:ss:") + "</td>");
            sb.append("<td>" + szData + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(notification.AttachedFilename) + "</td>");


            sb.append("</tr>\n");
            }
        sb.append("</table>\n");
        return sb.toString();
        }

    //******************************************************
    public String toReceiptString()
        //******************************************************
        {
        String s = "";
        // Twelve-line record in the toSendString layout: this notification's ID, this site's hash
        // ID as From, empty FromName, To and ToName, type 1 (NOTIFICATION_RECEIPT), empty Data and
        // ReplyTo, this ParentID, empty time and password lines, and a TTL of 5. Read by the
        // string constructor it takes the full-record branch, and the empty line at index 7 leaves
        // ReplyTo empty.
        s = ID + "\n" + Application.getAspectHashID() + "\n" + "" + "\n" + "" + "\n" + "" + "\n" + "1" + "\n" + "" + "\n" + "" + "\n" + ParentID + "\n" + "" + "\n" + "" + "\n" + "5";
        return s;
        }

    //******************************************************
    public static String encryptPassword(String sz)
        //******************************************************
        {
        String ciphertext = "";
        // Encrypts the text with TPasswordService and keeps at most the first 8 characters.
        // Handlers compare EncryptedPassword against this value, so both sides must derive it the
        // same way from the same password to accept each other's requests.
        ciphertext = TPasswordService.encrypt(sz,"abc",16);

        if (ciphertext.length() > 8)
            ciphertext = ciphertext.substring(0, 8);

        return ciphertext;
        }

    //******************************************************
    public static String encryptPassword()
        //******************************************************
        {
        // Uses the current Aspect_BackOffice_PollPasswd token, so the value changes as soon as
        // that token changes; every password check in this class calls this again rather than
        // caching it.
        return encryptPassword(Application.getTokenValue("Aspect_BackOffice_PollPasswd"));
        }



    //******************************************************
    public boolean processNotification()
    //Process a single bridge notification
    //One notification may contain a call to a script. There may be many lines of code interpreted by the script
    //Return true if successful
    //******************************************************
        {
        // The start time and the hashProcessing entry exist for the duration of the handler, which
        // is what toHtmlTable displays; the entry is removed after dispatch.
        ProcessingStarted = new Date();
        hashProcessing.put(ID, this);

        // After the optional debug line, the start is added to the notification trace when one
        // exists, and the current time is stored in the token tmLastNotificationProcessed_
        // followed by the type code, e.g. tmLastNotificationProcessed_16 for a files request. Data
        // mentioning CHECKTHREADRESPONSE in any case skips that token update. Data must be
        // non-null here.
        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotification", Thread.currentThread(), null, 3, "TNotification: Process notification: " + ID + " Type=" + Type);


        //Track this notification as part of notification trace
        if (TFormulaEvaluator.NotificationTrace != null)
            TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_PROCESSSTART, this);

        //Update last notification time (used for troubleshooting)
        if (Data.toUpperCase().indexOf("CHECKTHREADRESPONSE") < 0)
            Application.setTokenValue("tmLastNotificationProcessed_" + Type, Long.toString(new java.util.Date().getTime()));

        boolean bSuccess = true;
        long lScriptID = 0;
        boolean bRunsScript = false;
        // Only these ten types have handlers. Any other type, such as text, ping or receipt, is
        // traced and optionally logged as needing no processing, and the method returns true for
        // it.
        if ((Type == NOTIFICATION_EXECSCRIPT) || 
            (Type == NOTIFICATION_GET_WIDGET) || 
            (Type == NOTIFICATION_PROXY_WIDGET) || 
            (Type == NOTIFICATION_REQUESTFILES) || 
            (Type == NOTIFICATION_RECEIVEDFILES) ||
            (Type == NOTIFICATION_EXECTASK) ||
            (Type == NOTIFICATION_REQUESTDRIVERDATA)||
            (Type == NOTIFICATION_UPDATEDRIVERDATA) || 
            (Type == NOTIFICATION_PROCESSITEM)||
            (Type == NOTIFICATION_ACKNOWLEDGEFILES))
            {
            // A fresh script instance number is passed to both the start entry (level 21) and the
            // completion entry (level 22) so they share it; charutil.suppressMsg on Data can
            // silence both entries.
            lScriptID = TExecScript.getNewScriptInstance();
            bRunsScript = true;
            if (isDiagnostic())
                {
                MainWin.appendToLog("TNotification", "addNotification", Thread.currentThread(), null, 3, "TNotification+: Process " + toString());
                }

            // The start entry also records ParentID, type, TTL, addresses, payload size and
            // attached file name as separate values alongside the message text.
            if (!charutil.suppressMsg(Data))
                {
                MainWin.appendToLog("TNotification", "processNotification", Thread.currentThread(), null, 21, "TNotification: Process " + getTypeName() + " From:" + From + " ID:" + ID, 
                    ID, ParentID, Type, TimeToLive, From, To, "", 0L, Data.length(), AttachedFilename, lScriptID);
                }



            if (Data == null)//For debugging
                System.out.println("Notification.Data = null");
            }

        // Timing starts just before dispatch and the elapsed milliseconds go into the completion
        // entries. Each branch calls exactly one handler; GET_WIDGET and PROXY_WIDGET share one,
        // which checks Type itself to mark proxy requests.
        java.util.Date dtStart = new java.util.Date();
        if (Type == NOTIFICATION_EXECSCRIPT)
            {
            bSuccess = processNotificationScript();
            }
        else if ((Type == NOTIFICATION_GET_WIDGET)||(Type == NOTIFICATION_PROXY_WIDGET) )
            {
            bSuccess = processNotificationGetWidget();
            }
        else if (Type == NOTIFICATION_REQUESTFILES)
        {
            bSuccess = processNotificationRequestFiles();
            }
        else if (Type == NOTIFICATION_RECEIVEDFILES)
            {
            bSuccess = processNotificationReceivedFiles();
            }
        else if (Type == NOTIFICATION_ACKNOWLEDGEFILES)
            {
            bSuccess = processNotificationAcknowledgeFiles();
            }        
        else if (Type == NOTIFICATION_EXECTASK)
            {
            bSuccess = processNotificationExecTask();
            }
        else if (Type == NOTIFICATION_REQUESTDRIVERDATA)
            {
            bSuccess = processNotificationRequestDriverData();
            }
        else if (Type == NOTIFICATION_UPDATEDRIVERDATA)
            {
            bSuccess = processNotificationUpdateDriverData();
            }
        else if (Type == NOTIFICATION_PROCESSITEM)
            {
            bSuccess = processNotificationProcessItem();
            }


        //Track this notification as part of notification trace
        if (TFormulaEvaluator.NotificationTrace != null)
            TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_PROCESSEND, this);

        // The entry is removed by ID once the handler has returned, before the completion log
        // lines are written.
        hashProcessing.remove(ID);

        if (bRunsScript)
            {
            java.util.Date dtStop = new java.util.Date();
            int ElapsedMilliseconds = (int) (dtStop.getTime() - dtStart.getTime());

            if (isDiagnostic())
                {
                MainWin.appendToLog("TNotification", "addNotification", Thread.currentThread(), null, 3, "TNotification+: Process complete [" + Integer.toString(
                    ElapsedMilliseconds) + "ms] " + toString());
                }

            if (!charutil.suppressMsg(Data))
                {
                MainWin.appendToLog("TNotification", "processNotification", Thread.currentThread(), null, 22, "TNotification: Process complete [" 
            + Integer.toString(ElapsedMilliseconds) + "ms] " + getTypeName() + " From:" + From + " ID:" + ID, ID, ParentID, Type, TimeToLive, From, To, Data, ElapsedMilliseconds, Data.length(), AttachedFilename, lScriptID    );
                }


            }
        else
            {
            if (DebugNotifications)
                MainWin.appendToLog("TNotification", "processNotification", Thread.currentThread(), null, 3, "TNotification: No processing done: " + ID);

            if (isDiagnostic())
                {
                MainWin.appendToLog("TNotification", "addNotification", Thread.currentThread(), null, 3, "TNotification+: No Processing required for " + toString());
                }

            }

        // The handler's result, or true when the type had no handler.
        return bSuccess;
        }

    /**
     * Sending side of a file synchronisation: lists local files that match the requested specs,
     * drops those the requester already holds, zips and optionally encrypts the rest, and replies
     * with a RECEIVEDFILES notification carrying the zip and a manifest. Validation failures also
     * send a reply and return false.
     */
    public boolean processNotificationRequestFiles()
        //Return true if successful
        //******************************************************
        {
        // Three ways to pass: the poll password, the support token value, or, when this site's own
        // poll password equals the support token, an existing client notification record whose ID
        // equals ParentID. bSupportPass and bDriverPass later turn encryption of the zip off.
        boolean bPassword = false;
        boolean bDriverPass = false;
        boolean bSupportPass = false;
        if (EncryptedPassword.equals(encryptPassword()))
            bPassword = true;
        //Support password
        else if (EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
            {
            bPassword = true;
            bSupportPass = true;
            }


        //If a client notification record matches the ParentID, let the request run
        if (!bPassword)
            {
            if (encryptPassword().equals(Application.getTokenValue("AspectSupportNotificationPass")))
                {
                TFormulaEvaluator.getNotificationClient();
                // ParentID is placed inside a quoted filter expression, so a value containing a
                // double quote is refused before the lookup is made.
                if ((ParentID.indexOf('"') < 0) && (TNotification_ClientSide.drvClientNotification.getMatchingRecord("ID=\"" + ParentID + "\"", 0) >= 0))
                    {
                    bPassword = true;
                    bDriverPass = true;
                    }
                }
            }




        //Password failure
        if (!bPassword)
            {
            // The failure reply is a TEXT notification to ReplyTo with the numeric argument
            // NOTIFICATION_RECIPIENT_NOT_CONNECTED; the failure is also logged at level 4 and
            // nothing else runs.
            String sz = "Cannot process request for files because an invalid password was given.  Encrypted password: " + EncryptedPassword;
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sz, NOTIFICATION_RECIPIENT_NOT_CONNECTED);
                }
            MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 4, sz);

            return false;
            }




        // Parameters normally come from Data, but a non-empty ExternalFilename replaces them with
        // that file's content.
        String szParameters = Data;


        if (ExternalFilename.length() > 0)
            szParameters = TAsciiInput.getContent(ExternalFilename);

        // Replies name ParentID as their parent, or this notification's ID when ParentID is empty.
        String szRecipient = ParentID;
        if (szRecipient.length() == 0)
            szRecipient = ID;
        String szLocalFilespec = charutil.getParamValue(szParameters, "LocalFilespec", '&');


        MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "LocalFilespec1: " + szLocalFilespec);

        // \quote\ in the local spec stands for a double quote. A leading @ is dropped, and a spec
        // that then starts with = is a formula: @=x becomes =x, is evaluated by TFormulaEvaluator
        // and its result converted to the spec string.
        szLocalFilespec = charutil.replaceAllSubstrings(szLocalFilespec, "\\quote\\", "\"");
        //Use a formula to determine the value
        if (szLocalFilespec.startsWith("@"))
            szLocalFilespec = szLocalFilespec.substring(1);

        if (szLocalFilespec.startsWith("="))
            {
            Object t = TFormulaEvaluator.eval(szLocalFilespec);
            szLocalFilespec = TFormulaEvaluator.convertToString(t);
            }

        MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "LocalFilespec2: " + szLocalFilespec);



        // The remote spec is trimmed, unlike the local one, and both values are logged before and
        // after their transformation.
        String szRemoteFilespec = charutil.getParamValue(szParameters, "RemoteFilespec", '&').trim();

        MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "RemoteFilespec1: " + szRemoteFilespec);

        // The remote spec gets the same @ and = handling, except that the escape sequence searched
        // for has doubled backslashes, \\quote\\.
        szRemoteFilespec = charutil.replaceAllSubstrings(szRemoteFilespec, "\\\\quote\\\\", "\"");
        //Use a formula to determine the value
        if (szRemoteFilespec.startsWith("@"))
            szRemoteFilespec = szRemoteFilespec.substring(1);

        if (szRemoteFilespec.startsWith("="))
            {
            Object t = TFormulaEvaluator.eval(szRemoteFilespec);
            szRemoteFilespec = TFormulaEvaluator.convertToString(t);
            }

        MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "RemoteFilespec2: " + szRemoteFilespec);

        // recurse, DirLevel, ExcludeFilespec, replace and TimestampOnly all come from the
        // parameters; the options text below treats DirLevel 0 with recurse as every directory
        // level.
        boolean bRecurse = charutil.boolval(charutil.getParamValue(szParameters, "recurse", '&'));
        int iDirLevel = charutil.ival(charutil.getParamValue(szParameters, "DirLevel", '&'));

        String szExcludeFilespec = charutil.getParamValue(szParameters, "ExcludeFilespec", '&').trim();
        boolean bReplace = charutil.boolval(charutil.getParamValue(szParameters, "replace", '&'));
        boolean bTimestampOnly = charutil.boolval(charutil.getParamValue(szParameters, "TimestampOnly", '&'));

        String sTaskSchedulerID = charutil.getParamValue(szParameters, "TaskSchedulerID" ,'&');
        String sTaskSchedulerName = charutil.getParamValue(szParameters, "TaskName" ,'&');

        // ExistingFiles lists what the requester already holds as file^crc^timestamp entries,
        // optionally with a fourth locked flag, joined by |; //amp// stands for & inside names,
        // since a bare & would end the parameter.
        String sExistingFiles = charutil.getParamValue(szParameters, "ExistingFiles", '&'); //In format [file1^crc1^timestamp1|file2^crc2^timestamp2|...]
        sExistingFiles = charutil.replaceAllSubstrings(sExistingFiles, "//amp//", "&");

        // From is a cut-off date, and Fileset and FilesetCRC identify the file set; all three are
        // echoed in every reply so the requester can update its records.
        String sFrom = charutil.getParamValue(szParameters, "From", '&');
        String sFileset = charutil.getParamValue(szParameters, "Fileset", '&');
                String sFilesetCRC = charutil.getParamValue(szParameters, "FilesetCRC", '&');

        //Token processing for the recurse dir part
        if (szRemoteFilespec.indexOf('[') >= 0)
            {
            // Square brackets in the remote and exclude specs become braces before
            // Application.parse_tokens, e.g. [Store] becomes {Store}; a spec without [ is left
            // untouched.
            String sz1 = charutil.replaceChar(szRemoteFilespec,'[', '{');
            sz1 = charutil.replaceChar(sz1,']', '}');
            szRemoteFilespec = Application.parse_tokens(sz1);
            }
        if (szExcludeFilespec.indexOf('[') >= 0)
            {
            String sz1 = charutil.replaceChar(szExcludeFilespec,'[', '{');
            sz1 = charutil.replaceChar(sz1,']', '}');
            szExcludeFilespec = Application.parse_tokens(sz1);
            }


        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "Process request files started: " + szLocalFilespec);

        //Strip Subject= and text=
        String szPassThrough = "";
        // Every request parameter except Text and Subject is copied into szPassThrough and echoed
        // in the reply, which is how LocalFilespec, replace, Fileset and the rest reach
        // processNotificationReceivedFiles on the requesting side.
        String arParams[] = charutil.getSubStringArray(szParameters, '&', true);
        if (arParams != null)
            for (int i = 0; i < arParams.length; i++)
                {
                if ((arParams[i].toUpperCase().startsWith("TEXT=") == false) && (arParams[i].toUpperCase().startsWith("SUBJECT=") == false))
                    {
                    if (szPassThrough.length() > 0)
                        szPassThrough += "&";
                    szPassThrough += arParams[i];
                    }
                }

        StringBuilder sLog = new StringBuilder();
        StringBuilder sManifest = new StringBuilder();


        // LocalFilespec may hold several specs separated by ;. An empty list gets a RECEIVEDFILES
        // reply with files=0 and an explanation, and the method returns false.
        String arSpecs[] = charutil.getSubStringArray(szLocalFilespec, ';', false);


        if ((arSpecs == null) || (arSpecs.length == 0))
            {
            String s = szPassThrough;


            s += "&files=0&message=A filespec was not supplied";
            s += "&Subject=Unable to send files";
            s += "&text=A filespec was not supplied";
            s += "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC;

            TFormulaEvaluator.getNotificationClient();
            TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_RECEIVEDFILES, s, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");

            MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 4, "Invalid filespec: " + szLocalFilespec);
            return false;
            }


        //Parse remote filepec (corresponding to the remote directory where files on the local system are going to live)
        boolean bValidate = false;
        // A non-empty remote spec pairs each local spec with one remote spec by position. A single
        // local spec paired with several remote ones is repeated: local L with remote A;B;C
        // becomes L;L;L. Otherwise both counts must match, or an error reply is sent and the
        // method returns false.
        if (szRemoteFilespec.length() > 0)
            bValidate = true;
        String[] arValidateSpecs = null;
        if (bValidate)
            {
            arValidateSpecs = charutil.getSubStringArray(szRemoteFilespec, ';', false);
            if ((arValidateSpecs != null) && (arSpecs != null) && (arSpecs.length == 1) && (arValidateSpecs.length > 1))
                {
                String sPath = arSpecs[0];
                arSpecs = new String[arValidateSpecs.length];
                for (int i = 0; i < arSpecs.length; i++)
                    arSpecs[i] = sPath;
                }

            if ((arValidateSpecs == null) || (arValidateSpecs.length != arSpecs.length))
                {
                String s = szPassThrough;

                s += "&files=0&message=An invalid remote filespec was supplied";
                s += "&Subject=Unable to send files";
                s += "&text=";
                if (arValidateSpecs == null)
                    s+="An invalid (blank) filespec was supplied";
                else
                    s += "The number of entries in the remote and local filespecs must be the same.  Remote entries: " + arValidateSpecs.length + "Local entries: " + arSpecs.length ;

                s += "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC;
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_RECEIVEDFILES, s, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");

                MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "Invalid remote filespec: " + szRemoteFilespec);

                return false;
                }
            }


        // ExistingFiles is parsed into parallel arrays indexed like its entries. An entry with
        // fewer than three ^ fields leaves a null name there and never matches; names keep their
        // case, since matching below ignores case, and separators become backslashes to compare
        // with mapped names.
        String arExistingFiles[] = charutil.getSubStringArray(sExistingFiles, '|', false);
        String arExistingFilespecUpper[] = new String[0];
        long arExistingCRC[] = new long[0];
        long arExistingDates[] = new long[0];
        boolean arExistingFileLocked[] = new boolean[0]; 
        if ((arExistingFiles != null) && (arExistingFiles.length > 0))
            {
            arExistingFilespecUpper = new String[arExistingFiles.length];
            arExistingCRC = new long[arExistingFiles.length];
            arExistingDates = new long[arExistingFiles.length];
            arExistingFileLocked =  new boolean[arExistingFiles.length];
            //Parse the filename^crc^timestamp entries and set up the arrays
            for (int i = 0; i < arExistingFiles.length; i++)
                {
                String ar2[] = charutil.getSubStringArray(arExistingFiles[i], '^', false);
                if ((ar2 != null) && (ar2.length >= 3))
                    {
                    arExistingFilespecUpper[i] = charutil.replaceChar(ar2[0], '/', '\\');
                    arExistingCRC[i] = charutil.lval(ar2[1]);
                    arExistingDates[i] = charutil.lval(ar2[2]);
                    if (ar2.length > 3)
                        arExistingFileLocked[i] = charutil.boolval(ar2[3]);
                        else
                        arExistingFileLocked[i] = false;                    
                    }
                }
            }


        // From is read as MM-dd-yyyy; empty or 0 leaves the epoch, so no file is excluded by date.
        java.util.Date dtFrom = new java.util.Date(0);
        if ((sFrom.length() > 0) && (!sFrom.equals("0")))
            dtFrom = dateutil.parseDate(sFrom, "MM-dd-yyyy");


        // Paths already chosen, across all specs, so a file matched by two specs or listed twice
        // is packed only once.
        ArrayList arFilenames = new ArrayList();//Store filenames added as a check against duplicates

        //Loop: Through all filespecs in the list (there may be multiple)
        for (int iFilespec = 0; iFilespec < arSpecs.length; iFilespec++)
            {
            //After getting all filespecs to be sent, check against existing files on customer site and process overrides


            String szLocalFilepec = (arValidateSpecs == null) ? arSpecs[iFilespec] : arValidateSpecs[iFilespec];
            // With a remote spec present, that spec is the one listed on this machine and the
            // paired local spec supplies the folder the requester will store under.
            // listMatchingFiles returns a |-separated list and is given the recurse flag, level
            // limit and exclude spec.
            String szMatchingFiles = dosutil.listMatchingFiles(szLocalFilepec, 1, bRecurse, false, iDirLevel, szExcludeFilespec);
            String[] ar = charutil.getSubStringArray(szMatchingFiles, '|', false);


            // sLog builds one HTML table per spec with a row per matching file, whose last cell
            // says what was done with it; the whole log is later sent back as part of Text.
            sLog.append("<br>Adding Filespec: " + szLocalFilepec + "<br>");

            //List every file that matches the search, with all the parameters that were applied to omit files from the list
            sLog.append("<table><tr><th align='left'>Filename</th><th align='left'>Time</th><th align='left'>Size</th><th align='left'>Action</th></tr>");


            //Loop, throug all the matching files
            if ((ar != null) && (ar.length > 0))
                for (int i = 0; i < ar.length; i++)
                    {
                    java.io.File f = new java.io.File(ar[i]);
                    sLog.append("<tr><td>" + ar[i] + "</td>");
                    // Mapped names use backslashes throughout so they compare with the
                    // ExistingFiles entries and with the manifest the receiver reads.
                    String szAddFilename = charutil.replaceChar(ar[i], '/', '\\');

                    //Convert the filename from local to the remote path
                    String szRemoteFilename = szAddFilename;
                    // Maps each listed file into the requester's folder: the listed spec's
                    // directory part is swapped for the paired local spec's, element 0 of the
                    // local spec is placed in front, and the file's name and extension are kept.
                    // Example: directory parts \src\ (listed) and \dst\ (local) turn a file a.txt
                    // in \src\sub\ into the local spec's element 0 followed by \dst\sub\a.txt.
                    if (arValidateSpecs != null)
                        {
                        String[] arRemoteSpec = dosutil.splitPath(arValidateSpecs[iFilespec]);
                        String[] arLocalSpec = dosutil.splitPath(arSpecs[iFilespec]);
                        String[] arRemoteFilename = dosutil.splitPath(ar[i]);

                        //Normalize path separators to backslashes
                        if (arRemoteSpec[1] != null) arRemoteSpec[1] = charutil.replaceChar(arRemoteSpec[1], '/', '\\');
                        if (arLocalSpec[1] != null) arLocalSpec[1] = charutil.replaceChar(arLocalSpec[1], '/', '\\');
                        if (arRemoteFilename[1] != null) arRemoteFilename[1] = charutil.replaceChar(arRemoteFilename[1], '/', '\\');

                        // sz1 and sz2 start as the local spec's element 0 and its directory. If
                        // the file's directory exists but either spec lacks a directory part, the
                        // file's directory with every occurrence of the local directory removed is
                        // appended to sz2 instead.
                        String sz1 = (arLocalSpec[0] == null) ? "" : arLocalSpec[0];
                        String sz2 = (arLocalSpec[1] == null) ? "" : arLocalSpec[1];

                        //Example:
                        //Part1: ReplaceFilespec: C:\Aspect\Notifications\
                        //Part2: LocalFilespec: c:\research*
                        //Actual file: c:\research\alpha\file.abc

                        //arRemoteSpec:  C:\Aspect
                        //arLocalSpec: c:\research
                        //arRemoteFilename:  c:\research\alpha\file.abc
                        //Change [the arLocalSpec part of the file][  to  ][Notifications] in [c:\research\alpha\file.abc]
                        // [c:\research]  to [Notifications]
                        // [\alpha\file].abc
                        if (arRemoteFilename[1] != null)
                            if (arRemoteSpec[1] != null && arLocalSpec[1] != null)
                                {
                                // When the listed and local directories are equal, ignoring case,
                                // the file's own directory is kept unchanged.
                                if (arRemoteSpec[1].equalsIgnoreCase(arLocalSpec[1]) == false)
                                    {
                                    // The swap goes through a random 16-character placeholder: the
                                    // listed directory is first replaced by the placeholder
                                    // everywhere in the file's directory, then the placeholder by
                                    // the local directory.
                                    String sPossibleWildcardString = TPasswordService.generateSalt(16);

                                    sz2 = charutil.replaceAllSubstrings(arRemoteFilename[1], arRemoteSpec[1], sPossibleWildcardString);
                                    sz2 = charutil.replaceAllSubstrings(sz2, sPossibleWildcardString, arLocalSpec[1]);
                                    }
                                else
                                    sz2 = arRemoteFilename[1];

                                }
                            else
                                sz2 += charutil.replaceAllSubstrings(arRemoteFilename[1], sz2, "");

                        //Set up the remote path
                        szRemoteFilename = sz1 + sz2;




                        // Name and extension of the listed file complete the mapped name; without
                        // a remote spec the mapped name is simply the listed path with
                        // backslashes.
                        if (arRemoteFilename[2] != null)
                            szRemoteFilename += arRemoteFilename[2];
                        if (arRemoteFilename[3] != null)
                            szRemoteFilename += arRemoteFilename[3];
                        }//if (arValidateSpecs != null)

                    sLog.append("<td>" + dateutil.formatDate(new java.util.Date(f.lastModified()), "MM-dd-yyyy HH:mm:ss") + "</td>");
                    sLog.append("<td> " + Long.toString(f.length()) + " bytes</td>");

                    //Go through the list of existing files on the customer's system...  skip file if duplicate (filename + CRC)
                    //...  also skip if same name + timestamp more recent or equal to this file
                    int iMatch = -1;
                    // Only the first ExistingFiles entry whose name equals the mapped name,
                    // ignoring case, is considered. A match starts as skipped and is sent only if
                    // it is not locked, replace is on, and either the local file is newer by whole
                    // seconds (TimestampOnly) or its checksum differs from the one listed.
                    boolean bSkip = false;
                    String szLogMessage = "";
                    for (int k = 0; (arExistingFiles != null) && (iMatch < 0) && (k < arExistingFiles.length); k++)
                    {
                        if ((arExistingFilespecUpper[k] != null) && arExistingFilespecUpper[k].equalsIgnoreCase(szRemoteFilename))
                            {
                            bSkip = true;//No need to send, no matter what else

                            //Check for existing file override
                            if (arExistingFileLocked[k])
                            {
                                sLog.append("<td>File is read-only</td>");
                            }
                            else if (bReplace == false)
                            {
                                sLog.append("<td>File already exists</td>");
                            }
                            else if (bTimestampOnly)
                                {
                                //t1 is timestamp of the file to be added
                                //t2 is timestamp of the file on the customer's site
                                long t1 = new java.io.File(ar[i]).lastModified();
                                // The file is checked again by path here; t2 is the timestamp the
                                // requester reported for its copy.
                                long t2 = arExistingDates[k];

                                java.util.Date dt1 = new java.util.Date(t1);
                                java.util.Date dt2 = new java.util.Date(t2);


                                //Need rounded seconds
                                long t1rounded = (long) Math.floor(t1 / 1000);
                                // Times are compared in whole seconds: 1700000000999 and
                                // 1700000000000 both give 1700000000, so the file counts as equal
                                // and is skipped; only a strictly later second sends it, and both
                                // times then go into the log cell.
                                long t2rounded = (long) Math.floor(t2 / 1000);


                                if (t1rounded <= t2rounded)
                                    {
                                    sLog.append("<td>Timestamp is equal or earlier</td>");
                                    }
                                else
                                    {
                                    szLogMessage = "t1=" + dateutil.formatDate(dt1, "MM-dd-yyyy HH:mm:ss:SSS") + " t2=" + dateutil.formatDate(dt2, "MM-dd-yyyy HH:mm:ss:SSS") + " Local=" + szRemoteFilename + " Existing=" + arExistingFilespecUpper[k]; 
                                    bSkip = false;
                                    }
                                }
                            else
                                {
                                //Compare CRC
                                if (dosutil.getChecksum(ar[i]) == arExistingCRC[k])
                                    {
                                    // Reached when dosutil.getChecksum of the local file equals
                                    // the crc the requester listed, so the content is treated as
                                    // identical and the file is skipped.
                                    sLog.append("<td>None: Content is identical</td>");
                                    }
                                else
                                    bSkip = false;
                                }

                            // Storing the index ends the search after the first name match.
                            iMatch = k;
                            }
                        }//checking existing file list

                    //Make sure other file in same filespec is not also being sent 
                    if (bSkip == false)
                        if (arFilenames.contains(ar[i]))
                            {
                                // A path already picked for an earlier spec or row is logged as
                                // duplicated and not packed again.
                                sLog.append("<td>Duplicated in filespec</td>");
                                bSkip = true;
                            }
                    //If the file is older than the specified date, skip it...
                    if ((bSkip == false) && (f.lastModified() < dtFrom.getTime()))
                        {
                        // Files modified before the From date are skipped; with no From date
                        // dtFrom is the epoch and this test never skips a file.
                        sLog.append("<td>None: Timestamp is earlier than " + dateutil.formatDate(dtFrom, "MM-dd-yyyy") + "</td>");
                        bSkip = true;
                        }//Skip if timestamp older than specified date


                    //Post processing for sending attachment
                    if (bSkip == false)
                        {
                        if (sManifest.length() > 0)
                            sManifest.append("\n");
                        // Each manifest line is listed path|mapped path|last-modified
                        // milliseconds. The receiver matches the first field to zip entry names,
                        // writes to the second and stamps the file with the third.
                        sManifest.append(ar[i] + "|" + szRemoteFilename + "|" + Long.toString(f.lastModified()));

                        if (szLogMessage.length() == 0)
                            sLog.append("<td>Send</td>");
                        else
                            sLog.append("<td>" + szLogMessage + "</td>");
                        arFilenames.add(ar[i]);//list of added files in this Filespec (may be multiple filespecs

                        }

                    sLog.append("</tr>");
                    }//Loop. looking for matching files

            sLog.append("</table>");
            }//Loop: Through all filespecs in the list




        // The zip is encrypted with the poll password, except for support or driver passes or when
        // replying to the server's hash ID. The encryption flag goes into the pass-through so the
        // receiver knows whether to decrypt.
        String szPassword = Application.getTokenValue("Aspect_BackOffice_PollPasswd");
        //No encryption for support or driver passwords, or when replying to the server
        if ((bSupportPass) || (bDriverPass) || (ReplyTo.equals(Application.getTokenValue("AspectServerHashID")) == true))
            {
            szPassword = "";
            szPassThrough += "&encryption=false";
            }
        else
            szPassThrough += "&encryption=true";


        //Local filespec is going to be the filespec and options used for the files being sent
        StringBuilder sLocalFilespec = new StringBuilder("&Text=");
        // Human-readable summary of the options used, sent as the reply's Text and, when files
        // were packed, followed by the log tables.
        sLocalFilespec.append("<h2>Options</h2>");
        sLocalFilespec.append("Remote Filespec: " + szLocalFilespec + "<br>");
        sLocalFilespec.append("Local Filespec: " + szRemoteFilespec + "<br>");

        // With recursion the summary shows either every directory (DirLevel 0) or the given depth.
        if (bRecurse)
            {
            if (iDirLevel == 0)
                sLocalFilespec.append(" Recurse all directories<br>");
            else
                sLocalFilespec.append(" Recurse up to " + iDirLevel + " directories<br>");
            }
        else
            sLocalFilespec.append(" No recursion<br>");

        sLocalFilespec.append("Exclude: " + szExcludeFilespec + "<br>");
        sLocalFilespec.append("Exclude: files modified prior to " + sFrom + " [" + dateutil.formatDate(dtFrom, "MM-dd-yyyy") + "]<br>");
        sLocalFilespec.append("Replace existing files: " + bReplace + "<br>");
        if (bTimestampOnly)
            sLocalFilespec.append("Method: Compare timestamps<br>");
        else
            sLocalFilespec.append("Method: Compare content<br>");

        if (szPassword.length() == 0)
            sLocalFilespec.append("Encryption: no");
        else
            sLocalFilespec.append("Encryption: yes");


        //Zip the files to be sent and send them back, with the manifest
        int iNumberFiles = arFilenames.size();
        // Nothing is zipped when no file survived the checks; the else branch below sends a
        // files=0 reply with the log instead.
        if (iNumberFiles > 0)
            {
            String[] arZipFiles = new String[iNumberFiles];
            for (int i = 0; i < iNumberFiles; i++)
                {
                arZipFiles[i] = (String) arFilenames.get(i);
                }
            // Temporary names are unique per call from the time to the second plus 4 random
            // characters, i.e. synch_, a yyyyMMdd_HHmmss stamp, _ and the random suffix.
            String szSynchName = "synch_" + dateutil.formatDate(new java.util.Date(), "yyyyMMdd_HHmmss") + "_" + TPasswordService.generateSalt(4);
            String szZipFilename = Application.getTemporaryFiles() + szSynchName + ".$$$";
            // The chosen paths are zipped into a temporary file, and the zip listing is read back
            // only to log how many entries it holds.
            ziputil.addFileToZip(szZipFilename, arZipFiles, true, "");


            //VERIFY: Confirm that we are getting a list of all files
            String arEntries[] = ziputil.getZipContents(szZipFilename,false);
            if (arEntries == null)
                MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 4, "Got null content when verifying zip file");
            else
                MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "Confirm number of entries in zip file = " + arEntries.length);



            //Create a copy of the attached file, encrypting the copy if necessary
            String szEncryptedFilename = Application.getTemporaryFiles() + szSynchName + "_encrypted.$$$";
            // The zip is copied to a second temporary file with szPassword passed as the sixth
            // argument; the receiver passes the same password as the fifth argument to undo it.
            // Both checksums are logged, with the password masked, and then the plain zip is
            // deleted.
            dosutil.copyFile(szZipFilename, szEncryptedFilename, 0, false, "", szPassword, "");



            //Log the CRC of the original and the copy
            long lChecksum1 = dosutil.getChecksum(szZipFilename);
            long lChecksum2 = dosutil.getChecksum(szEncryptedFilename);
            MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "Process request files encrypted with pass=" + (szPassword.length() > 0 ? "*****" : "") + " crc1=" + lChecksum1 + " crc2=" + lChecksum2);


            //Cleanup the original (unencrypted file)
            dosutil.deleteFile(szZipFilename);
            // The encrypted copy is the one whose size is logged, checked against the attachment
            // limit and attached.
            java.io.File f = new java.io.File(szEncryptedFilename);

            sLog.append("Zipped " + Integer.toString(iNumberFiles) + " files.  (" + f.length() + " bytes)<br>");



            // The reply starts from the pass-through and adds the file count, a message, the
            // manifest, the file set values, then the options and log as Text.
            String szSuccessMessage = szPassThrough;
            szSuccessMessage += "&files=" + Integer.toString(iNumberFiles);
            szSuccessMessage += "&message=Sent " + Integer.toString(iNumberFiles) + " files";
            szSuccessMessage += "&Manifest=" + sManifest.toString();


            szSuccessMessage += "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC;

            //Details when looking at the log
            sLocalFilespec.append("<h2>Log</h2>");
            sLocalFilespec.append(sLog);
            szSuccessMessage += sLocalFilespec;
            // If the encrypted zip reaches TNotificationServer.iMaxAttachmentSize bytes, nothing
            // is attached: a TEXT notification with a size Subject and the log goes back instead,
            // so the requester receives no RECEIVEDFILES for this request.
            if (f.length() >= TNotificationServer.iMaxAttachmentSize)
                {
                szSuccessMessage = "&Subject=Cound not send files because size exceeds " + Integer.toString(TNotificationServer.iMaxAttachmentSize) + " bytes&" +
                    szSuccessMessage;
                szSuccessMessage += "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC;
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, szSuccessMessage, szRecipient, 60, "", "");
                }
            else
                {
                // Otherwise the Subject is put first and RECEIVEDFILES carries the encrypted zip,
                // with 60 as the numeric argument and a description built from the temporary name.
                szSuccessMessage = "Subject=Sent " + Integer.toString(iNumberFiles) + " Files&" + szSuccessMessage;
                szSuccessMessage += "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC;

                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_RECEIVEDFILES, szSuccessMessage, szRecipient, 60, szEncryptedFilename, szSynchName + "_encrypt.$$$");
                }
            }
        else
            {
            // No files to send: a RECEIVEDFILES reply with files=0 and the options and log is
            // still sent, so the requester can acknowledge the set.
            sLog.append("No files to send");
            sLocalFilespec.append("No files to send");
            String s = szPassThrough;
            s += "&files=0&message=No files to send";
            s += "&Subject=No files to send";
            s += sLocalFilespec + "<br>Log<br><hr>" + sLog.toString() + "<br><hr>";
            s += "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC;

            TFormulaEvaluator.getNotificationClient();
            TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_RECEIVEDFILES, s, szRecipient, 60, "", "");

            }


        MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "Process request files complete.  Sending " + iNumberFiles + " files");
        // Returns true whenever a reply was sent after validation, including the no-files and
        // oversize cases.
        return true;
        }

    /**
     * Requesting side of the transfer: unpacks the zip attached to a RECEIVEDFILES reply into the
     * paths the manifest gives, within the requested local filespec, updates the matching file-set
     * record and answers with ACKNOWLEDGEFILES. Each error path sends an acknowledgement with an
     * Error FilesetResult, stores that result on the record when one was found, and returns false.
     */
    public boolean processNotificationReceivedFiles()
    //Customer site
    //Process files attached to the notification
        //******************************************************
        {
        String szParameters = Data;


        if (ExternalFilename.length() > 0)
            szParameters = TAsciiInput.getContent(ExternalFilename);

        // Acknowledgements name ParentID as their parent; unlike the request side there is no
        // fallback to ID.
        String szRecipient = ParentID;

        String szLocalFilespec = charutil.getParamValue(szParameters, "LocalFilespec", '&');
        String szRemoteFilespec = charutil.getParamValue(szParameters, "RemoteFilespec", '&').trim();
        boolean bRecurse = charutil.boolval(charutil.getParamValue(szParameters, "recurse", '&'));
        int iDirLevel = charutil.ival(charutil.getParamValue(szParameters, "DirLevel", '&'));

        String szExcludeFilespec = charutil.getParamValue(szParameters, "ExcludeFilespec", '&').trim();
        boolean bReplace = charutil.boolval(charutil.getParamValue(szParameters, "replace", '&'));
        boolean bTimestampOnly = charutil.boolval(charutil.getParamValue(szParameters, "TimestampOnly", '&'));
        String sTaskSchedulerID = charutil.getParamValue(szParameters, "TaskSchedulerID" ,'&');
        String sTaskSchedulerName = charutil.getParamValue(szParameters, "TaskName" ,'&');


        String sExistingFiles = charutil.getParamValue(szParameters, "ExistingFiles", '&');
        String sAttachedFilename = AttachedFilename;
        // Files, Manifest and encryption are the values processNotificationRequestFiles added; the
        // other parameters are the original request's own, echoed back through its pass-through.
        int iNumberFiles = charutil.ival(charutil.getParamValue(szParameters, "Files", '&'));

        String sManifest = charutil.getParamValue(szParameters, "Manifest", '&');
        boolean bEncryption = charutil.boolval(charutil.getParamValue(szParameters, "encryption", '&'));

        String sFileset = charutil.getParamValue(szParameters, "Fileset", '&');
        String sFilesetCRC = charutil.getParamValue(szParameters, "FilesetCRC", '&');
        // The file set name and CRC are printed to standard output for every received reply.
        System.out.println("processNotificationReceivedFiles Fileset=" + sFileset + " CRC=" + sFilesetCRC);

        String sError = "";

        TAspectDriver drv = null;
        int iRecordPointer = -1;
        // When a Fileset is named, its record in the Aspect_File_Set_Synch driver is found by the
        // sender's hash ID and the set name. Both go inside quotes in the filter, so a double
        // quote in either skips the lookup; a missing record is logged and the driver released, so
        // no result is stored later.
        if ((sFileset.trim().length() > 0) && ((ReplyTo + sFileset).indexOf('"') < 0))
            {
            //Open the fileset driver and prepare to update return data
            drv = new TAspectDriver("Aspect_File_Set_Synch", 1, true, false, "");
            iRecordPointer = drv.getMatchingRecordAbsolute("(HashID=\"" + ReplyTo + "\") and (File_Set_Name=\"" + sFileset + "\")", 0);
            if (iRecordPointer < 0)
                {
                sError = "Unable to locate synch task for HashID=" + this.ReplyTo + " Fileset=" + sFileset;
                MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, sError);
                drv.dispose();
                drv = null;
                }
            else
                drv.putFieldAbsolute("Time_Last_Synchronized", iRecordPointer, new java.util.Date());

            }



        //Simpler format if returning values which are not being used
        String sReplyPassThrough = "";

        // Collects one line per zip entry describing whether it was extracted or skipped; the
        // final acknowledgement carries it as its log.
        StringBuilder sbLog = new StringBuilder("");

        MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 3, "Processing received files");


        // Zero files is acknowledged as Ok and the record gets that result and the CRC, yet the
        // method returns false. Each exit that touches the record disposes the driver before
        // running updateTaskScheduler through a formula.
        if (iNumberFiles == 0)
            {
            String sReplyMessage = sReplyPassThrough + "text=Acknowledge no files received&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + 
                "&FilesetResult=Ok: No files received";
            TFormulaEvaluator.getNotificationClient();
            TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sReplyMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
            MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 3, "Acknowledge no files received");

            if (drv != null)
                {
                drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Ok: Acknowledge no files received");
                drv.putFieldAbsolute("Last_Synchronized_CRC", iRecordPointer, sFilesetCRC);
                drv.dispose();
                TFormulaEvaluator f = new TFormulaEvaluator();
                f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
                }
            return false;
            }


        // Files were announced but no attachment arrived, for example when the sender's oversize
        // path sent text only; this is acknowledged as an error.
        if (AttachedFilename.trim().length() == 0)
            {
                String sReplyMessage = sReplyPassThrough + "text=No attachment received&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + 
                    "&FilesetResult=Error: No attachment received";
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sReplyMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
                MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, "No attachment received");

                if (drv != null)
                    {
                    drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Error: No attachment received" );
                    drv.dispose();
                    TFormulaEvaluator f = new TFormulaEvaluator();
                    f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
                    }
            return false;
            }



        //Create a copy of the attached file, decrypting the copy if necessary
        String szSynchName = "synch_" + dateutil.formatDate(new java.util.Date(), "yyyyMMdd_HHmmss") + "_" + TPasswordService.generateSalt(4);
        // The decrypted copy goes to a uniquely named temporary .zip under the application's
        // temporary folder and is deleted on every later exit.
        String szUnencryptedFilename = Application.getTemporaryFiles() + szSynchName + ".zip";

        String szPassword = Application.getTokenValue("Aspect_BackOffice_PollPasswd");
        // No password when the reply says encryption=false, or when this site's AspectServerHashID
        // equals its own AspectHashID; otherwise the local poll password, which has to match the
        // password the sender encrypted with.
        if ((bEncryption == false) ||
            (Application.getTokenValue("AspectServerHashID").equals(Application.getTokenValue("AspectHashID")) == true))
            {
            szPassword = "";
            }


        //Create a copy of the Zip file and (possibly) unencrypt it
        dosutil.copyFile(AttachedFilename, szUnencryptedFilename, 0, false, szPassword, "", "");


        //Compare CRC
        long lChecksum1 = dosutil.getChecksum(szUnencryptedFilename);
        // The attachment was copied just above with szPassword as the fifth argument, mirroring
        // the sixth-argument encryption on the sending side; checksums of both files are logged
        // for comparison.
        long lChecksum2 = dosutil.getChecksum(AttachedFilename);
        MainWin.appendToLog("TNotification", "processNotificationRequestFiles", Thread.currentThread(), null, 3, "Process request files unencrypted with pass=" + (szPassword.length() > 0 ? "*****" : "") + " crc1=" + lChecksum1 + " crc2=" + lChecksum2);
        // Each zip entry description is read below as three lines: name, size and time. A null
        // listing is treated as an empty zip, which then fails the manifest count check unless the
        // manifest is empty too.
        String arZipEntries[] = ziputil.getZipContents(szUnencryptedFilename,false);
        if (arZipEntries == null)
            arZipEntries = new String[0];





        //If the manifest is blank, then return an error and exit
        if (sManifest.length() == 0)
            {
                // An empty manifest means no entry could be matched to a destination, so nothing
                // is extracted.
                String sReplyMessage = sReplyPassThrough + "text=No manifest received&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + 
                    "&FilesetResult=Error: No manifest received";
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sReplyMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
                MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, "No manifest received");
                dosutil.deleteFile(szUnencryptedFilename);

                if (drv != null)
                    {
                    drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Error: No manifest received");
                    drv.dispose();
                    TFormulaEvaluator f = new TFormulaEvaluator();
                    f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
                    }
            return false;
            }

        //Get the manifest.  Each line is zip filename|local filename|timestamp
        String []arManifest = charutil.getSubStringArray(sManifest ,'\n', true);



        //If the manifest contains a different number of files than the zip file, return an error and exit
        if (arManifest.length != arZipEntries.length)
            {
                // Manifest lines and zip entries must be equal in number; for example 3 lines
                // against 2 entries is rejected before any file is written.
                String sErrorMessage = sReplyPassThrough + "text=Manifest contains " + Integer.toString(arManifest.length) + " entries but zip contains " + Integer.toString(arZipEntries.length) +
                                        "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + 
                                        "&FilesetResult=Error: Manifest does not match zip contents";
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sErrorMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
                MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, "Manifest does not match zip contents: " + sManifest);
                dosutil.deleteFile(szUnencryptedFilename);

                if (drv != null)
                    {
                    drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Error: Manifest does not match zip contents");
                    drv.dispose();
                    TFormulaEvaluator f = new TFormulaEvaluator();
                    f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
                    }
            return false;
            }

        //Create array of file information in the zip file
        String []arZipFilenames = new String[arZipEntries.length];
        long[] arZipSize = new long[arZipEntries.length];
        long[] arZipDate = new long[arZipEntries.length];
        // An entry that does not split into exactly three lines leaves a null name at its index;
        // that entry then matches no manifest line and is logged as skipped.
        for (int i = 0; i < arZipEntries.length; i++)
            {
            String[] ar1 = charutil.getSubStringArray(arZipEntries[i] ,'\n', true);
            if ((ar1 != null) && (ar1.length== 3))
                {
                arZipFilenames[i] = ar1[0];
                arZipSize[i] = charutil.lval(ar1[1]);
                arZipDate[i] = charutil.lval(ar1[2]);
                }
            }
        //Create array of file information in the manifest
        String[] arLocalFilenamesManifest = new String[arManifest.length];
        String[] arRemoteFilenamesManifest = new String[arManifest.length];
        long[] arRemoteFileTimestampManifest = new long[arManifest.length];
        for (int i = 0; i < arManifest.length; i++)
            {
            String ar1[] = null;
            // A manifest line needs a | after its first character and at least three fields,
            // listed|destination|timestamp; the first bad line aborts the whole transfer with an
            // Error in manifest result.
            if (arManifest[i].indexOf("|") > 0)
                {
                ar1 = charutil.getSubStringArray(arManifest[i] ,'|', true);
                if ((ar1 != null) && (ar1.length>= 3))
                    {//All firstnames in the manifest should be the filenames in the zip file
                    arRemoteFilenamesManifest[i] = ar1[0];
                    
                    arLocalFilenamesManifest[i] = ar1[1];
                    arRemoteFileTimestampManifest[i] = charutil.lval(ar1[2]);
                    }
                else
                    {
                    String sErrorMessage = sReplyPassThrough + "text=Error in manifest1: Line " + Integer.toString(i) + " value: " + arManifest[i] + 
                                            "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + 
                                            "&FilesetResult=Error: Error in manifest";
                    TFormulaEvaluator.getNotificationClient();
                    TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sErrorMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
                    MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, "Error in manifest1: " + sManifest);
                    dosutil.deleteFile(szUnencryptedFilename);

                    if (drv != null)
                        {
                        drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Error: Error in manifest");
                        drv.dispose();
                        TFormulaEvaluator f = new TFormulaEvaluator();
                        f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
                        }
                    return false;
                    }
                }
            else
                {
                String sErrorMessage = sReplyPassThrough + "text=Error in manifest2: Line " + Integer.toString(i) + " value: " + arManifest[i] + 
                                        "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + 
                                        "&FilesetResult=Error: Error in manifest";
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sErrorMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
                MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, "Error in manifest2: " + sManifest);
                dosutil.deleteFile(szUnencryptedFilename);

                if (drv != null)
                    {
                    drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Error: Error in manifest");
                    drv.dispose();
                    TFormulaEvaluator f = new TFormulaEvaluator();
                    f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
                    }
                return false;
                }
            }



            // Prints the parsed names to standard output, pairing zip and manifest rows by index
            // for display only; extraction matches them by name.
            System.out.println("Zip Filename\tRemote Filename\tLocal Filename");
            for (int i = 0; i < arManifest.length; i++)
                {
                System.out.println(arZipFilenames[i] + "\t" + arRemoteFilenamesManifest[i] + "\t" + arLocalFilenamesManifest[i] );
                }




        //Extract files
        for (int iFileCounter = 0; iFileCounter < arZipFilenames.length; iFileCounter++)
            {
            //Find the manifest entry for this zip entry
            int iMatchingManifest = -1;
            // Each zip entry is matched to the first manifest line whose first field equals its
            // name, ignoring case; an unmatched entry is logged and skipped.
            for (int i = 0; (iMatchingManifest < 0) && (i < arRemoteFilenamesManifest.length); i++)
                if (arRemoteFilenamesManifest[i].equalsIgnoreCase(arZipFilenames[iFileCounter]))
                    iMatchingManifest = i;

            if (iMatchingManifest >= 0)
                {
                File f = new File(arLocalFilenamesManifest[iMatchingManifest]);
                //If not replacing, skip files that already exist
                if (bReplace == false)
                    {
                    // Without replace, an existing destination is left untouched and logged.
                    if (f.exists())
                        {
                        String s = "Skipping " + arZipFilenames[iFileCounter] + " because the file already exists<br>";
                        sbLog.append(s);
                        MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 3, s);
                        iMatchingManifest = -1;//don't write
                        }
                    }

                //Write only inside the folder of the local filespec that the files were requested for
                if ((iMatchingManifest >= 0) && !isInsideFilespec(arLocalFilenamesManifest[iMatchingManifest], szLocalFilespec))
                    {
                    // Destinations outside the folders of the requested LocalFilespec are refused
                    // whatever the manifest says; see isInsideFilespec.
                    String s = "Skipping " + arZipFilenames[iFileCounter] + " because " + arLocalFilenamesManifest[iMatchingManifest] + " lies outside the local filespec<br>";
                    sbLog.append(s);
                    MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 4, s);
                    iMatchingManifest = -1;//don't write
                    }

                if (iMatchingManifest >= 0)
                    {
                    String s = "Extracting " + arZipFilenames[iFileCounter] + " to " + arLocalFilenamesManifest[iMatchingManifest] + " timestamp=" + dateutil.formatDate(new java.util.Date(arRemoteFileTimestampManifest[iMatchingManifest]), "MM-dd-yyyy HH:mm:ss") + "<br>";
                    sbLog.append(s);

                    MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 3, s);



                    // The source is the temporary zip path followed by / and the entry name,
                    // handed to dosutil.copyFile as given. The written file then takes the
                    // sender's modification time from the manifest, not the extraction time.
                    dosutil.copyFile(szUnencryptedFilename + "/" + arZipFilenames[iFileCounter], arLocalFilenamesManifest[iMatchingManifest], 0, false, "", "", "");
                    f = new File(arLocalFilenamesManifest[iMatchingManifest]);
                    f.setLastModified(arRemoteFileTimestampManifest[iMatchingManifest]);
                    }
                }
            else
                {
                String s = "Skipping " + arZipFilenames[iFileCounter] + " because cannot locate filename in the manifest<br>";
                sbLog.append(s);
                MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 3, s);
                }
            }

        //Cleanup the unencrypted copy
        dosutil.deleteFile(szUnencryptedFilename);

        // Success stores Ok and the CRC the sender echoed for the file set, then refreshes the
        // task scheduler.
        if (drv != null)
            {
            drv.putFieldAbsolute("Last_Synchronizer_Result", iRecordPointer, "Ok");
            drv.putFieldAbsolute("Last_Synchronized_CRC", iRecordPointer, sFilesetCRC);
            drv.dispose();
            TFormulaEvaluator f = new TFormulaEvaluator();
            f.getFormulaValue("updateTaskScheduler(\"Aspect_File_Set_Synch\")");
            }

        // The final acknowledgement echoes Fileset and FilesetCRC with FilesetResult Ok plus the
        // options and log; it is sent and true returned even when every entry was skipped.
        String sReplyMessage = sReplyPassThrough + "&subject=Acknowledge file transfer";
        sReplyMessage +=  "&Fileset=" + sFileset + "&FilesetCRC=" + sFilesetCRC + "&FilesetResult=Ok: Acknowledge file transfer";
        sReplyMessage += "&text=";
        sReplyMessage += "Remote Filespec: " + szRemoteFilespec + "<br>";
        sReplyMessage += "Local Filespec: " + szLocalFilespec + "<br>";
        sReplyMessage += "<br><b>Log</b><br>" + sbLog;

        TFormulaEvaluator.getNotificationClient();
        TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_ACKNOWLEDGEFILES, sReplyMessage, szRecipient, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");


        // The count in this log line is the number of zip entries, not the number of files
        // written.
        MainWin.appendToLog("TNotification", "processNotificationReceivedFiles", Thread.currentThread(), null, 3, "Receive files complete.  Received " + arZipEntries.length + " files");
        return true;
        }

    static boolean isInsideFilespec(String sFilename, String sFilespecs)
    //Return true if the file lies in the folder (or below) of one of the filespecs, separated by ;
    //******************************************************
        {
        String arSpecs[] = charutil.getSubStringArray(sFilespecs, ';', false);
        for (int i = 0; (arSpecs != null) && (i < arSpecs.length); i++)
            {
            String[] ar = dosutil.splitPath(arSpecs[i].startsWith("@") ? arSpecs[i].substring(1) : arSpecs[i]);
            String sDir = ((ar[0] == null) ? "" : ar[0]) + ((ar[1] == null) ? "" : ar[1]);
            if ((sDir.length() > 0) && THtmlDocumentDriver.isInsideFolder(charutil.replaceChar(sDir, '\\', '/'), charutil.replaceChar(sFilename, '\\', '/')))
                return true;
            }
        return false;
        }

    /**
     * Handles the acknowledgement on the sending side: when a Fileset is named, its CRC and
     * FilesetResult, with ReplyTo as CustomerID, are passed to an execAgent formula call. The
     * method returns true in every case, including when no Fileset is given.
     */
    public boolean processNotificationAcknowledgeFiles()
    //Process the acknowledgement for files received
    //Return true if successful
    //******************************************************
        {
        String szParameters = Data;

        String sFileset = charutil.getParamValue(szParameters, "Fileset", '&');
        if (sFileset.trim().length() > 0)
            {
            String sFilesetCRC = charutil.getParamValue(szParameters, "FilesetCRC", '&');
            String sFilesetResult = charutil.getParamValue(szParameters, "FilesetResult", '&');
            System.out.println("processNotificationAcknowledgeFiles Fileset=" + sFileset + " CRC=" + sFilesetCRC + " Result=" + sFilesetResult  );

            String sFormulaParameters = "CustomerID=" + ReplyTo + "&Fileset=" + sFileset + "&CRC=" + sFilesetCRC + "&FilesetResult=" + sFilesetResult;
            // Double quotes are removed because the parameter string is placed inside a quoted
            // argument of the formula text below.
            sFormulaParameters = charutil.removeChar(sFormulaParameters, '"');
            // The formula names a fixed document ID, the same one that appears in
            // isLoginException, and the listener widget named in the second argument.
            String sFormula = "execAgent(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Acknowledge File Set Listener Result\",\"" + sFormulaParameters + "\",\"\",false)";

            TFormulaEvaluator f = new TFormulaEvaluator();
            f.getFormulaValue(sFormula);
            }


        return true;
        }

    /**
     * Returns true for a fixed set of request shapes that processNotificationGetWidget accepts
     * without a password match: whole widgets by document ID and name, specific container items,
     * three view IDs, and three Notification Queries cases read from the request parameters in ar.
     * Every comparison ignores case, and once b is true the later tests are skipped. All four
     * strings must be non-null.
     */
    public static boolean isLoginException(String DocID, String Widget, String ContainerItemID, String ViewID, String[] ar)
        //Exception list:  Return true if one of these to ensure values get returned
        //******************************************************
        {
        boolean b = false;

        //Application start
        if ((b == false) && (DocID.equalsIgnoreCase("M2HDPGX49Sct3l6etItu5n1J") && Widget.equalsIgnoreCase("Support Home 2015")))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("h0BE4ziTlLytqKxtWLMy5CVY") && Widget.equalsIgnoreCase("BackOffice Home 2015")))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Registration 2017") && (ContainerItemID.equalsIgnoreCase("771930") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Registration 2017") && (ContainerItemID.equalsIgnoreCase("510954") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Registration 2017") && (ContainerItemID.equalsIgnoreCase("760502") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Registration 2017") && (ContainerItemID.equalsIgnoreCase("498428") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Registration 2017") && (ContainerItemID.equalsIgnoreCase("432137") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Registration 2017") && (ContainerItemID.equalsIgnoreCase("670903") == true)))
            b = true;

        //Request widgets (login used)
        if ((b == false) && (DocID.equalsIgnoreCase("M2HDPGX49Sct3l6etItu5n1J") && Widget.equalsIgnoreCase("Content Elements") && (ContainerItemID.equalsIgnoreCase("932435") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("M2HDPGX49Sct3l6etItu5n1J") && Widget.equalsIgnoreCase("Content Elements") && (ContainerItemID.equalsIgnoreCase("281281") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("M2HDPGX49Sct3l6etItu5n1J") && Widget.equalsIgnoreCase("Content Elements") && (ContainerItemID.equalsIgnoreCase("sensor_list") == true)))
            b = true;
        if ((b == false) && (DocID.equalsIgnoreCase("M2HDPGX49Sct3l6etItu5n1J") && Widget.equalsIgnoreCase("Content Elements") && (ContainerItemID.equalsIgnoreCase("action_list") == true)))
            b = true;
        // View IDs are accepted on their own, whatever the document or widget.
        if ((b == false) && (ViewID.equalsIgnoreCase("gCE0fPW7") == true))
            b = true;
        if ((b == false) && (ViewID.equalsIgnoreCase("3m1ZUQlv") == true))
            b = true;

        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("User Interface Setup")))
            b = true;

        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Login")))
            b = true;

        if ((b == false) &&  (ViewID.equalsIgnoreCase("r63bIXdW") == true))
            b = true;


        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && Widget.equalsIgnoreCase("Support Tasks")))
            b = true;


        // For the Notification Queries widget the result depends on the query, CollectionID and
        // SensorName parameters, e.g. query getHtmlSelectOptions with the named CollectionID
        // returns true.
        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && (Widget.equalsIgnoreCase("Notification Queries") == true)))
            {
            String sParam = charutil.getParamValue(ar, "query");
            if (sParam.trim().equalsIgnoreCase("getHtmlSelectOptions"))
                {
                String sCollectionID = charutil.getParamValue(ar, "CollectionID");
                if (sCollectionID.trim().equalsIgnoreCase("Aspect_Support_Task_Detail_Names_by_ID"))
                    b = true;


                }

            }


        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && (Widget.equalsIgnoreCase("Notification Queries") == true)))
            {
            String sCollectionID = charutil.getParamValue(ar, "CollectionID");

            if (sCollectionID.trim().equalsIgnoreCase("Aspect_Support_Question_by_ID") || (sCollectionID.trim().equalsIgnoreCase("Aspect_Support_Video_Filename_by_ID")))
                b = true;


            }

        if ((b == false) && (DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && (Widget.equalsIgnoreCase("Notification Queries") == true)))
            {
            String sQuery = charutil.getParamValue(ar, "query");
            String sSensorName = charutil.getParamValue(ar, "SensorName");

            if ((sQuery.trim().equalsIgnoreCase("getAgentSensorValue")) && (sSensorName.trim().equalsIgnoreCase("getSupportTaskInfo")))
                b = true;


            }


        return b;
        }


    /**
     * Answers a widget request by running it through the content cache and sending the content
     * back as TEXT to ReplyTo, with the request's ParentID, or its own ID, as parent. PROXY_WIDGET
     * requests arrive here too and are marked as proxy requests.
     */
    public boolean processNotificationGetWidget()
    //Process request for widget
    //If password checks out, get the widget content and send it back
    //Return true if successful
    //******************************************************
        {
        boolean bPassword = false;
        String szReplyMessage = "";

        String szParentID = ID;
        if (ParentID.length() > 0)
            szParentID = ParentID;


        // Acceptance can come from the poll password or support token, the LogIn widgets,
        // isLoginException, four cases checked only when running on the server, or, when this
        // site's poll password equals the support token, one named widget of a fixed document.
        if (EncryptedPassword.equals(encryptPassword()))
            bPassword = true;
        //Support password
        else if (EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
            bPassword = true;


        // The request parameters are read from Data split on &; the same array is handed to
        // isLoginException.
        String ar[] = charutil.getSubStringArray(Data, '&', false);
        String DocID = charutil.getParamValue(ar, "DocumentID");
        String Widget = charutil.getParamValue(ar, "Widget");
        String ContainerItemID = charutil.getParamValue(ar, "ContainerItemID");
        String Query = charutil.getParamValue(ar, "Query");
        String ViewID = charutil.getParamValue(ar, "ViewID");


        // The LogIn and LogIn - Mobile widgets are accepted without a password, in any letter
        // case.
        if (Widget.equalsIgnoreCase("LogIn"))
            {
            bPassword = true;
            }
        else if (Widget.equalsIgnoreCase("LogIn - Mobile"))
            {
            bPassword = true;
            }


        boolean b1 = isLoginException(DocID, Widget, ContainerItemID, ViewID, ar);
        if (b1)
            bPassword = true;

        // These container items, the recordAgentStatus query and the Computers In Company widget
        // are accepted only when MainWin reports it is running on the server.
        if (MainWin.isRunningOnServer())
            {
            if (ContainerItemID.equalsIgnoreCase("invmaint_getInvMaster") == true)
                bPassword = true;
            else if (ContainerItemID.equalsIgnoreCase("invmaint_setup") == true)
                bPassword = true;
            else if (Query.equalsIgnoreCase("recordAgentStatus") == true)
                {
                bPassword = true;
                }
            else if (Widget.equalsIgnoreCase("Computers In Company") == true)
                bPassword = true;
            }




        if ((bPassword == false) && encryptPassword().equals(Application.getTokenValue("AspectSupportNotificationPass")))
            {
            String szActionName = charutil.getParamValue(ar, "ActionName");


            if ((DocID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em")) && (Widget.equalsIgnoreCase("Process File Set Listener Notification")))
                bPassword = true;
            }

        //Password failure
        if (bPassword == false)
            {
            // On failure the document, widget, container item and view IDs are logged and sent
            // back as TEXT with 5 as the numeric argument.
            String sDisplayError = "Invalid password for " + DocID + ":" + Widget + ":" + ContainerItemID + ":" + ViewID;
            MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "TNotification: processNotificationGetWidget " + sDisplayError);

            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sDisplayError, szParentID, 5, "", "");
                }

            return false;
            }
        else if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "TNotification: processNotificationGetWidget Pass=" + EncryptedPassword);


        //PASSWORD IS OK:
        szReplyMessage = Data;


        String remoteIP = charutil.getParamValue(szReplyMessage, "remoteIP", '&');
        String userAgent = charutil.getParamValue(szReplyMessage, "user-agent", '&');


        // The request's own parameters are extended with ParentID, this site's hash as Recipient
        // and the sender as NotificationReplyTo before being handed to the cache.
        szReplyMessage += "&ParentID=" + szParentID + "&Recipient=" + Application.getTokenValue("AspectHashID");


        szReplyMessage += "&NotificationReplyTo=" + this.From;

        //Pass through information about the source server when a remote IP is given
        if (remoteIP.trim().length() > 0) 
            {
            // When remoteIP is given, the server details TCacheServerInfo derives from it are
            // passed along as the SourceServer parameters.
            TCacheServerInfo csi = new TCacheServerInfo(remoteIP);
            szReplyMessage += "&SourceServerID=" + csi.getServerID();
            szReplyMessage += "&SourceServer=" + csi.getServer();
            szReplyMessage += "&SourceServerProtocol=" + csi.getServerProtocol();
            szReplyMessage += "&SourceServerHost=" + csi.getServerHost();
            szReplyMessage += "&SourceServerHostName=" + csi.getServerHostName();
            szReplyMessage += "&SourceServerPort=" + csi.getServerPort();
            }


        // A random temporary path is offered as AttachFilename; if rendering writes that file, it
        // is sent back as an attachment with the request's FileDescription, or a default
        // description when that is blank.
        String szFilename = Application.getHomeDir() + "temporary_files/" + TPasswordService.generateSalt(16) + ".$$$";
        szReplyMessage += "&AttachFilename=" + szFilename;

        // Proxy requests are flagged so the cache can tell them from direct widget requests;
        // processNotificationProcessItem adds the same flag.
        if (Type == NOTIFICATION_PROXY_WIDGET)
            szReplyMessage += "&isProxyRequest=true";


        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "\tNotification: Processing widget request.  Args=" + szReplyMessage);
        String szContent = "";
        try
            {
            // Mode 0 here, mode 1 in processNotificationProcessItem. A failure is logged with the
            // arguments and the reply goes out with empty content.
            szContent = TFormulaEvaluator.getCache().getCachedContent(0, Application.getTokenValue("AspectHashID"), szReplyMessage, true, remoteIP, userAgent);
            }
        catch (Exception e)
            {
            MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 4, "\tNotification: Error in processNotificationGetWidget: " + e.toString());
            System.out.println("Args=" + szReplyMessage);
            }
        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "\tNotification: Processing widget request complete.  Args=" + szReplyMessage);




        // With no ReplyTo the rendered content is dropped, and only a debug line records it.
        if (ReplyTo.length() > 0)
            {
            //If the request produced the attach file, then send the attachment to the remote system



            if (dosutil.fileExists(szFilename))
                {
                String sFileDescription = charutil.getParamValue(Data, "FileDescription", '&');
                if (sFileDescription.trim().length() == 0)
                    sFileDescription = "No description of file given";

                if (DebugNotifications)
                    MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "\tNotification: Sending response to widget request with attachment.  ParentID=" + szParentID);
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, szContent, szParentID, 5, szFilename, sFileDescription);
                }
            else
                {
                //Forward the content to the remote system...
                if (DebugNotifications)
                    MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "\tNotification: Sending response to widget request.  ParentID=" + szParentID);
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, szContent, szParentID, 5, "", "");
                }

            }
        else if (DebugNotifications)
            {
            MainWin.appendToLog("TNotification", "processNotificationGetWidget", Thread.currentThread(), null, 3, "\tTNotification: Processed widget request but no ReplyTo specified in notification.");

            }


        // Returns true once the password checks pass, even if rendering failed.
        return true;

        }


    //******************************************************
    public boolean processNotificationScript()
        //Return true if successful
        //******************************************************
        {
        // Runs the script named by ScriptID with the other Data parameters plus
        // NotificationReplyTo and ParentID. ScriptWait true runs it on this thread and replies
        // with its result; otherwise the script starts on its own thread and no reply is sent.
        String szScriptID = charutil.getParamValue(Data, "ScriptID", '&');
        boolean bPassword = false;
        if (EncryptedPassword.equals(encryptPassword()))
            bPassword = true;
        //Support password
        else if (EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
            bPassword = true;



        //Password failure
        if (bPassword == false)
            {
            // Password failure and a missing ScriptID each answer with a TEXT notice using 5 as
            // the numeric argument, then return false.
            String sz = "Cannot process script [" + szScriptID + "] because an invalid password was given.  Encrypted password: " + EncryptedPassword;
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sz, 5);
                }
            return false;
            }

        //Script missing
        if (szScriptID.trim().length() == 0)
            {
            String sz = "Could not process notification because a scriptID was not found.";
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sz, 5);
                }
            return false;
            }


        MainWin.appendToLog("TNotification", "processNotification", Thread.currentThread(), null, 3, "\tTNotification: Executing Script: " + szScriptID);
        // Script parameters start with the sender and this ID, then every Data parameter except
        // ScriptID and ScriptWait, compared case-insensitively, joined with &.
        String szScriptReplyMessage = "NotificationReplyTo=" + From;
        szScriptReplyMessage += "&ParentID=" + ID;

        //Add the rest of the parameters, except ScriptID and ScriptWait
        String[] ar = charutil.getSubStringArray(Data, '&', false);
        if ((ar != null) && (ar.length > 0))
            {
            //Build the script parameters
            for (int i = 0; i < ar.length; i++)
                {
                //Skip certain parameters
                if ((ar[i].toUpperCase().startsWith("SCRIPTID=")) || (ar[i].toUpperCase().startsWith("SCRIPTWAIT=")))
                    {
                    }
                else
                    {
                    szScriptReplyMessage += "&" + ar[i];
                    }
                }

            TExecScript exec = new TExecScript(szScriptID, null, new TFormulaEvaluator());
            exec.setParameters(szScriptReplyMessage);

            //Pause for result, or run in its own thread?
            if (charutil.boolval(charutil.getParamValue(Data, "ScriptWait", '&')) == false)
                {
                // start() returns at once, so true here means only that the script was launched.
                exec.start();
                return true;
                }
            else
                {
                // executeScript runs to completion on this thread before the result is read; a
                // null result is replaced by a fixed message.
                exec.executeScript();
                String sReply= "";
                if (exec.getScriptResult() == null)
                    sReply = "The script did not return a result.";
                else
                    {
                    sReply = (String) exec.getScriptResult();
                    //Build a widget if the response is going to have it embedded
                    if (sReply.toUpperCase().indexOf("__WIDGETID__") >= 0)
                        {
                        // A result mentioning __WIDGETID__ in any case is wrapped in a div, and
                        // every exact __WidgetID__ is replaced by w plus 24 random characters;
                        // e.g. a span with id __WidgetID__ gets the same new ID as the wrapping
                        // div.
                        sReply = charutil.replaceAllSubstrings("<div ID='__WidgetID__'>" + sReply + "</div>", "__WidgetID__", "w" + TPasswordService.generateSalt(24));
                        }
                    }

                // The result goes back as TEXT with this ID as parent, only when ReplyTo is set;
                // true is returned either way.
                if (ReplyTo.length() > 0)
                    {
                    TFormulaEvaluator.getNotificationClient();
                    TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sReply, ID, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
                    }
                return true;
                }



            }//if ((ar != null) && (ar.length > 0))
        else
            return false;

        }

    /**
     * Runs the named task of a task scheduler and sends its result, converted to a string, as
     * Text= in a TEXT reply with this ID as parent. A bad password returns false without a reply.
     */
    public boolean processNotificationExecTask()
        //Process a scheduler command and return a notification containing the result
        //******************************************************
        {
        if (!EncryptedPassword.equals(encryptPassword()) && !EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
            {
            MainWin.appendToLog("TNotification", "processNotificationExecTask", Thread.currentThread(), null, 3, "\tTNotification: Received invalid password in request to execute task");
            return false;
            }
        String sDriverID = charutil.getParamValue(Data, "DriverID", '&');
        String sTaskName = charutil.getParamValue(Data, "TaskName", '&');
        // An empty DriverID means the scheduler named TaskScheduler.
        if (sDriverID.length() == 0)
            sDriverID = "TaskScheduler";

        String sReply = "";
        // A missing scheduler is reported in the same reply, and the method still returns true.
        TTaskScheduler ts = TFormulaEvaluator.getTaskScheduler(sDriverID);
        if (ts != null)
            {
            MainWin.appendToLog("TNotification", "processNotificationExecTask", Thread.currentThread(), null, 3, "Executing task for notification: " + sTaskName);
            sReply = objectutil.convertToString(ts.execTask(sTaskName));
            }
        //Task scheduler does not exist
        else
            {
            sReply = "Error processing notification.  Task scheduler named " + sDriverID + " does not exist";
            MainWin.appendToLog("TNotification", "processNotificationExecTask", Thread.currentThread(), null, 3, sReply);
            }


        String sData = "Text=" + sReply;
        TFormulaEvaluator.getNotificationClient();
        TNotification_ClientSide.sendNotification(this.ReplyTo, NOTIFICATION_TEXT, sData, this.ID, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");


        return true;
        }

    /**
     * Answers a driver-data request with only the records the requester lacks or holds with a
     * different checksum, plus delete defaults for records the requester holds that this side no
     * longer has.
     */
    public boolean processNotificationRequestDriverData()
        //Return true if successful
        //******************************************************
        {
        //Confirm password
        boolean bPassword = false;
        // The password failure is logged and answered as TEXT, then returns false; a request
        // without ReplyTo is refused after that, since the data has nowhere to go.
        if (EncryptedPassword.equals(encryptPassword()))
            bPassword = true;
        else if (EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
            bPassword = true;

        if (bPassword == false)
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Received invalid password in request for driver data");
            String sMessage = "Cannot process request for driver data because an invalid password was given.  Encrypted password: " + EncryptedPassword;
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sMessage, NOTIFICATION_RECIPIENT_NOT_CONNECTED);
                }
            return false;
            }

        //Confirm that we have a recipient to send the response to
        if (ReplyTo.length() == 0)
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: No ReplyTo in request for driver data");
            return false;
            }



        // Data here is newline-separated: server version, driver ID, key definition, driver
        // parameters, ^-separated field IDs, a select filter, then one key^checksum line per
        // record the requester holds. Fewer than six lines are refused, with the lines printed to
        // standard output.
        String[] arNotificationData = charutil.getSubStringArray(Data, '\n', true);

        if ((arNotificationData == null) || (arNotificationData.length < 6))
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Missing arguments in request for driver data");
            if (arNotificationData == null)
                System.out.println("arData is null");
            else
                for (int i = 0; i < arNotificationData.length; i++)
                    {
                    System.out.println("\tarData[" + i + "] = " + arNotificationData[i]);
                    }
            return false;
            }


        String sServerVersion = arNotificationData[0];
        String sDriverID = arNotificationData[1];
        String sKeyDefinition = arNotificationData[2];
        String sDriverParameters =  arNotificationData[3];
        String sFieldIDs = arNotificationData[4];
        String sSelectFilter = arNotificationData[5];
        // A blank filter is replaced by true, selecting every record.
        if (sSelectFilter.trim().length() == 0)
            sSelectFilter = "true";


        if (DebugNotifications)
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Process request for driver data:  DriverID=" + sDriverID + " KeyExpression=" + sKeyDefinition + " Params=" + sDriverParameters);
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Process request for driver data:  Fields=" + sFieldIDs);
            }

        //Put all the record checksums into a dictionary
        java.util.Hashtable ht = new java.util.Hashtable();
        // Keys are upper-cased to match the upper-cased driver keys below. A line with no ^ or
        // with ^ first is ignored, and a repeated key keeps its last checksum.
        for (int i = 6; i < arNotificationData.length; i++)
            {
            int iPos = arNotificationData[i].indexOf('^');
            if (iPos > 0)
                {
                String sKey = arNotificationData[i].substring(0, iPos);
                String sValue = arNotificationData[i].substring(iPos + 1);
                ht.put(sKey.toUpperCase(), sValue);
                }
            }




        // An unknown driver ID is answered with an error TEXT reply and false.
        TAppDriversObject ado = Application.AppDrivers.getAppDriversObject(sDriverID);
        if (ado == null)
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 4, "\tTNotification: Process request for driver data: Invalid driver ID: " + sDriverID);
            TFormulaEvaluator.getNotificationClient();
            TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, "Error - Invalid driver ID: " + sDriverID, ID, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");
            return false;
            }

        // executeDriverPreActions is called before the driver is opened with the requested
        // parameters, and the filter is applied before records are counted.
        TAspectDriver.executeDriverPreActions(ado);
        TAspectDriver drv = new TAspectDriver(Application, ado, 1, true, sDriverParameters);
        drv.setActiveFilter(sSelectFilter, true);
        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Process request for driver data: Records in driver = " + drv.getRecordCount() + " Filter=" + sSelectFilter + " Absolute count: " + drv.getAbsoluteRecordCount());

        //List of fields to be included
        ArrayList arFields = new ArrayList();
        // Unknown field IDs are dropped; an empty list means every field of the driver structure,
        // in structure order.
        if (sFieldIDs.trim().length() > 0)
            {
            String[] arFieldID = charutil.getSubStringArray(sFieldIDs, '^', true);
            for (int i = 0; i < arFieldID.length; i++)
                {
                TDriverStructRecord fr = drv.DriverStruct.getField(arFieldID[i]);
                if (fr != null)
                    arFields.add(fr);
                }
            }
        else
            for (int i = 0; i < drv.DriverStruct.FieldColl.size(); i++)
                arFields.add(drv.DriverStruct.FieldColl.get(i));


        //Create an array of the field IDs so we can pass to getCheckSum
        String[] arFieldIDs = new String[arFields.size()];
        // The same field IDs feed drv.getCheckSum so each checksum covers exactly the fields the
        // requester asked for.
        for (int i = 0; i < arFields.size(); i++)
            {
            arFieldIDs[i] = ((TDriverStructRecord) arFields.get(i)).ID;
            }


        //Add the data for all records found in the table, except matches
        int iAdded = 0;
        int iSkipped = 0;
        // Example: the requester sends A^123 and B^9, and this driver has A with checksum 123 and
        // C. A is skipped, C is sent with all chosen fields, and B is left in ht for the delete
        // step. Every matched key is removed from ht whether or not its checksum agreed.
        TDataCollection coll = new TDataCollection(sKeyDefinition);
        //Compare key to checksum
        for (int iRecord = 0; iRecord < drv.getRecordCount() ; iRecord++)
            {
            //Calculated key value
            String sKey = drv.getKeyValue(sKeyDefinition, iRecord).toUpperCase();
            // A blank key is logged at level 4 and the record is not sent.
            if (sKey.trim().length() > 0)
                {
                int iChecksum = drv.getCheckSum(iRecord, arFieldIDs);//iChecksum for all fields in arFields

                boolean bUpdateRecord = true;
                if (ht.containsKey(sKey))
                    {
                    // The requester's checksum arrives as text and is parsed with ival before
                    // comparing.
                    if (iChecksum == charutil.ival((String) ht.get(sKey)))
                        {
                        bUpdateRecord = false;
                        iSkipped++;
                        }
                    //Destructive, since remaining keys in the hash table may be deleted
                    ht.remove(sKey);
                    }

                // Each added record contributes one entry per chosen field, keyed by the
                // upper-cased key and tagged with the field's type.
                if (bUpdateRecord)
                    {
                    //Add a record for this key
                    for (int iField = 0; iField < arFields.size(); iField++)
                        {
                        TDriverStructRecord dsr = (TDriverStructRecord) arFields.get(iField);

                        Object obj = drv.getField(dsr, iRecord);
                        coll.addField(sKey, dsr.ID,dsr.FieldType, obj);
                        }
                    iAdded++;
                    }
                }
            else
                MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 4, "\tTNotification: Blank key value in driver " + sDriverID);
            }



        if (DebugNotifications)
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Added " + iAdded + " records to driver request");
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Skipped " + iSkipped + " records with matching checksums");
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: There are " + ht.size() + " records to be deleted");

            }
        //If there are keys in the hashtable, add the DefaultOnDelete values to the data collection for the record 
        if (ht.size() > 0)
            {
            //Generate a list of fields that have a delete default value
            //These lists match.  If you want to modify either, modify both.
            ArrayList arDeleteFields = new ArrayList();
            // Three parallel lists, one entry per driver field with a non-blank DefaultOnDelete:
            // its ID, that default and its type. For each key left in ht those defaults are added
            // to the collection; with no such fields nothing is sent for those keys and a level-4
            // line is logged.
            ArrayList arDeleteFieldDefault = new ArrayList();
            ArrayList arDeleteFieldType = new ArrayList();
            for (int i = 0; i < drv.DriverStruct.FieldColl.size(); i++)
                {
                TDriverStructRecord dsr = (TDriverStructRecord) drv.DriverStruct.FieldColl.get(i);
                if (dsr.DefaultOnDelete.trim().length() > 0)
                    {
                    arDeleteFields.add(dsr.ID);
                    arDeleteFieldDefault.add(dsr.DefaultOnDelete);
                    arDeleteFieldType.add(new Integer(dsr.FieldType));
                    }
                }

            if (arDeleteFields.size() > 0)
                {
                //For each key, add the field values
                Enumeration enumKeys = ht.keys();
                while (enumKeys.hasMoreElements())
                    {
                    String sKey = (String) enumKeys.nextElement();
                    //Go through deletefields, and add each value to the collection fields
                    for (int i = 0; i < arDeleteFields.size(); i++)
                        {
                        coll.addField( sKey,(String) arDeleteFields.get(i),   (Integer) arDeleteFieldType.get(i), (String) arDeleteFieldDefault.get(i));
                        }
                    if (DebugNotifications)
                        MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 3, "\tTNotification: Added fields for deleted record with key " + sKey);
                    }
                }
            else
                MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 4, "\tTNotification: No fields found with a DefaultOnDelete value.");
            }



        // The driver is released before the collection is turned into text, since coll holds the
        // values already read.
        drv.dispose();

        String sData = coll.toString();
        // With cache debugging on and development mode 0, the outgoing text is also written to a
        // time-stamped file under the cachedata folder.
        if (TCacheObj.DebugCache)
            {
            MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 10, "TNotification_ClientSize.processNotificationRequestDriverData sending driver data");
            //Write the driver data being sent to a file
            if (Application.getDevelopmentMode() == 0)
                {
                String szFilename = Application.getHomeDir() + "cachedata\\cachedriver_driverdata_"
                    + dateutil.formatDate(new java.util.Date(), "MMddyyyy_HHmmss") + ".txt";

                MainWin.appendToLog("TNotification", "processNotificationRequestDriverData", Thread.currentThread(), null, 10, "TNotification_ClientSize.processNotificationRequestDriverData driver data written to " + szFilename);

                TAsciiOutput.writeContent(szFilename, sData);
                }
            }


        TFormulaEvaluator.getNotificationClient();
        // The collection text goes back as TEXT with this ID as parent; true means only that a
        // reply was sent.
        TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sData, ID, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");

        return true;
        }

    /**
     * Writes records sent by another site into a local driver and replies with a short status
     * text: 1.0 then Ok on success, or 1.0, -1 and a message on failure.
     */
    public boolean processNotificationUpdateDriverData()
    //Process an update to a driver
    //Return true if successful
    //******************************************************
        {
        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "TNotification: Received notification containing updated driver data");
        // The token tmLastPutDriverDataRemote is stamped with the current milliseconds on every
        // arrival, before the password check.
        Application.setTokenValue("tmLastPutDriverDataRemote", Long.toString(new java.util.Date().getTime())); 
        System.out.println("FEval settoken: tmLastPutDriverDataRemote Value:"+new java.util.Date().getTime());


        //Confirm password
        boolean bPassword = false;
        if (EncryptedPassword.equals(encryptPassword()))
            bPassword = true;
        else if (EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
            bPassword = true;

        if (bPassword == false)
            {
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "\tTNotification: Received invalid password in request for driver data");
            // Error replies keep the three-line status layout and use 10 as the numeric argument.
            String sMessage = "1.0\n-1\nInvalid password in update driver data notification";
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sMessage, 10);
                }
            return false;
            }


        String[] arNotificationData = charutil.getSubStringArray(Data, '\n', true);

        // Data holds version, driver ID, driver parameters and then the record text; at least six
        // lines in all, so three or more record lines.
        if ((arNotificationData == null) || (arNotificationData.length < 6))
            {
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "\tTNotification: Missing arguments in request to put driver data");
            String sMessage = "1.0\n-1\nInvalid format in update driver data notification";
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sMessage, 10);
                }
            return false;
            }


        String sServerVersion = arNotificationData[0];
        String sDriverID = arNotificationData[1];
        String sDriverParameters =  arNotificationData[2];

        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "TNotification: DriverInfo DriverID=" + sDriverID + " Params=" + sDriverParameters);

        TAppDriversObject ado = Application.AppDrivers.getAppDriversObject(sDriverID);
        if (ado == null)
            {
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "TNotification: Invalid driver ID in update driver data: " + sDriverID);
            String sMessage = "1.0\n-1\nInvalid driver in update driver data notification: " + sDriverID;
            if (ReplyTo.length() > 0)
                {
                TFormulaEvaluator.getNotificationClient();
                TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sMessage, 10);
                }
            return false;
            }

        // The driver is opened with the sent parameters and its structure decides how the record
        // text is parsed.
        TAspectDriver drv = new TAspectDriver(Application, ado, 1, true, sDriverParameters);

        StringBuilder sb = new StringBuilder();
        //Add the rest of the content...
        for (int i = 3; i < arNotificationData.length; i++)
            {
            sb.append(arNotificationData[i]);
            // Lines from index 3 are joined back with line breaks, with none after the last,
            // giving the text TDataCollection parses against the driver's structure.
            if (i < arNotificationData.length - 1)
                sb.append("\n");
            }
        //Use the driver's structure to add the entries
        TDataCollection coll = new TDataCollection(drv.DriverStruct, sb.toString());
        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "TNotification: Data collection contains " + coll.getRecordCount() + " records");
        // writeToDriver receives the collection with true as its flag, and the driver is disposed
        // before the reply is built.
        coll.writeToDriver(drv, true);

        drv.dispose();

        sb = new StringBuilder();
        // Success reply: version 1.0 then Ok, sent as TEXT with this ID as parent.
        sb.append("1.0\n");
        sb.append("Ok\n");

        if (DebugNotifications)
            MainWin.appendToLog("TNotification", "processNotificationUpdateDriverData", Thread.currentThread(), null, 3, "TNotification: Sending response to driver data update notification");
        TFormulaEvaluator.getNotificationClient();
        TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, sb.toString(), this.ID, TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED, "", "");

        return true;
        }



/**
 * Renders a container item through the cache in mode 1 with isProxyRequest=true added, and sends
 * the content back as TEXT to ReplyTo with ParentID, or its own ID, as parent. A bad password
 * returns false without a reply.
 */
public boolean processNotificationProcessItem()
    //Process a container item and send the content back
    ////******************************************************
    {
    if (DebugNotifications)
        MainWin.appendToLog("TNotification", "processNotificationProcessItem", Thread.currentThread(), null, 3, "TNotification: processNotificationProcessItem Pass=" + EncryptedPassword);
    String szParentID = ID;
    if (ParentID.length() > 0)
        szParentID = ParentID;

    if (!EncryptedPassword.equals(encryptPassword()) && !EncryptedPassword.equals(Application.getTokenValue("AspectSupportNotificationPass")))
        {
        MainWin.appendToLog("TNotification", "processNotificationProcessItem", Thread.currentThread(), null, 3, "\tTNotification: Received invalid password in request to process item");
        return false;
        }

    String szReplyMessage = Data;


    //Add specific proxy server info
    szReplyMessage += "&isProxyRequest=true";
    String remoteIP = charutil.getParamValue(szReplyMessage, "remoteIP", '&');
    String userAgent = charutil.getParamValue(szReplyMessage, "user-agent", '&');



    if (DebugNotifications)
        MainWin.appendToLog("TNotification", "processNotificationProcessItem", Thread.currentThread(), null, 3, "\tTNotification: Processing container item.  Args=" + szReplyMessage);
    // remoteIP and user-agent are read from the same parameters and passed separately to the cache
    // along with this site's hash ID.
    String szContent = TFormulaEvaluator.getCache().getCachedContent(1, Application.getTokenValue("AspectHashID"), szReplyMessage, true, remoteIP, userAgent);


    // With no ReplyTo the content is dropped; the method returns true either way.
    if (ReplyTo.length() > 0)
        {
        //Forward the content to the remote system...
        TFormulaEvaluator.getNotificationClient();
        TNotification_ClientSide.sendNotification(ReplyTo, NOTIFICATION_TEXT, szContent, szParentID, 5, "", "");
        }



    return true;

    }


    }//End of class definition
