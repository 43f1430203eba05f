/*
 * Keeps a server-side queue of notifications between hash-identified customers. The queue is
 * backed by a binary notification file and checked against the customer, company and notes
 * drivers. The constructor opens those drivers and rebuilds the static pending list from
 * undelivered, unexpired rows. addNotification then routes each incoming notification as a
 * receipt, a company broadcast, a direct message or an unknown recipient, writing disk rows and
 * queueing in-memory copies whose DiskIndex points back at their row. Receipts mark rows delivered
 * and drop them from the queue, and archiveNotifications later copies delivered or expired rows
 * into per-date archive files. Field handles and the pending list are static and shared by all
 * instances; the customer and company-name caches belong to each instance.
 */
package utility.notifications;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverDisplay;
import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.transport.TTransport;
import utility.transport.TTransportRecord;

/**
 * Server side handling of notifications.  Primarily deals with the
 * server_notifications database file and the customer, company and notes drivers.
 */
public class TNotification_ServerSide {
/// Class variables
    private static TMainWin MainWin = Aspect.MainWin;
    /**
     * Both references are read once, when the class loads, so Aspect.MainWin must already be set
     * before any member of this class is first used. Every later log call, driver lookup and
     * home-directory path goes through these two values.
     */
    private static TApplication Application = MainWin.Application;
    
// Class Variables
        // Server_notifications.dta database
        private static TBinaryFile drvServerNotification = null;
        /**
         * Field handles for the notification file, bound by openServerNotificationDriver. All
         * later reads and writes pass these handles instead of field names, so each name is looked
         * up only once. Because they are static, constructing a second instance rebinds them to
         * the driver that instance opens.
         */
        private static TDriverStructRecord DSRecNotificationUsed = null;
        private static TDriverStructRecord DSRecNotificationTime = null;
        private static TDriverStructRecord DSRecNotificationID = null;
        private static TDriverStructRecord DSRecNotificationDelivered = null;
        private static TDriverStructRecord DSRecNotificationTo = null;
        private static TDriverStructRecord DSRecNotificationFrom = null;
        private static TDriverStructRecord DSRecNotificationToName = null;
        private static TDriverStructRecord DSRecNotificationFromName = null;
        private static TDriverStructRecord DSRecNotificationDiskIndex = null;
        private static TDriverStructRecord DSRecNotificationType = null;
        private static TDriverStructRecord DSRecNotificationData = null;
        private static TDriverStructRecord DSRecNotificationDeliveryConfirmed = null;
        private static TDriverStructRecord DSRecNotificationDeliveryTime = null;
        private static TDriverStructRecord DSRecNotificationDeliveryTimeLocal = null;
        private static TDriverStructRecord DSRecNotificationIsOutgoing = null;
        private static TDriverStructRecord DSRecNotificationReplyTo = null;
        private static TDriverStructRecord DSRecNotificationParentID = null;
        private static TDriverStructRecord DSRecNotificationEncryptedPassword = null;
        private static TDriverStructRecord DSRecNotificationTimeToLive = null;
        private static TDriverStructRecord DSRecNotificationExternalFilename = null;
        private static TDriverStructRecord DSRecNotificationAttachedFilename = null;
        private static TDriverStructRecord DSRecNotificationOriginalFilename = null;
        private static TDriverStructRecord DSRecNotificationIsCompanyBreakout = null;
        private static TDriverStructRecord DSRecNotificationBreakoutID = null;
        private static TDriverStructRecord DSRecNotificationServerTime = null;
        private static TDriverStructRecord DSRecNotificationServerDate = null;
        private static TDriverStructRecord DSRecNotificationIsExpired = null;        
        
        // Customer driver
        private static TBinaryFile drvCustomer = null;
        /**
         * Customer-profile handles, bound in openCustomerDriver. DSRecCustomerName and
         * DSRecCustomerOrganization are both bound to the "Organization" field, so the FromName,
         * ToName and recipient-list names built in addNotification are each customer's
         * organization value.
         */
        private static TDriverStructRecord DSRecCustomerUsed = null;
        private static TDriverStructRecord DSRecCustomerHashID = null;
        private static TDriverStructRecord DSRecCustomerHashIDIsValid = null;
        private static TDriverStructRecord DSRecCustomerCompanyID = null;
        private static TDriverStructRecord DSRecCustomerOrganization = null;
        private static TDriverStructRecord DSRecCustomerPolling_Location = null;
        private static TDriverStructRecord DSRecCustomerAspect7_Store_Directory = null;
        private static TDriverStructRecord DSRecCustomerAspect7_Store_Code = null;
        private static TDriverStructRecord DSRecCustomerAspect6_Store_Code = null;
        private static TDriverStructRecord DSRecCustomerName = null;
        private static TDriverStructRecord DSRecDate_Last_Modified = null;
        
        // Company driver
        private static TBinaryFile drvCompany = null;
        /**
         * Company-profile handles. The ID field is what isCompany, getCompanyInfo and the company
         * break-out in addNotification match against; Name supplies company names for lists and
         * for break-out ToName values.
         */
        private static TDriverStructRecord DSRecCompanyUsed = null;
        private static TDriverStructRecord DSRecCompanyID = null;
        private static TDriverStructRecord DSRecCompanyName = null;
        
        // Notes driver
        private static TBinaryFile drvNotes = null;
        /**
         * Notes-driver handles, bound in openNotesDriver; no method here reads or writes them
         * after binding.
         */
        private static TDriverStructRecord DSRecNoteTime = null;
        private static TDriverStructRecord DSRecNoteCustomerID = null;
        private static TDriverStructRecord DSRecNoteAddedBy = null;
        private static TDriverStructRecord DSRecNoteNoteType = null;
        private static TDriverStructRecord DSRecNoteNotes = null;        
        
        /**
         * Queue of notifications still awaiting delivery, shared by every instance. Entries come
         * from the reload in openServerNotificationDriver and from addNotification, and leave only
         * when a matching receipt arrives. Each entry's DiskIndex is the notification-file row it
         * was read from or written to, which is how receipts and recordLastAttempt find the row to
         * update.
         */
        public static ArrayList arPendingNotifications = new ArrayList();
        
        // CustomerName cache
        public Hashtable hashCustomer = new Hashtable();
        /**
         * Maps an upper-cased company ID to its name, filled lazily by getCompanyInfo. A company
         * with no record is stored as an empty string, so it is searched for only once.
         * hashCustomer above maps a customer hash ID to a TCustomerInfo holding that customer's
         * row index.
         */
        public Hashtable hashCompanyName = new Hashtable();        
        
// Constructors
    public TNotification_ServerSide() { 
        // The notification driver is opened and reloaded first; its reload loop reads only the
        // notification file. The customer and company drivers must be open before addNotification
        // or any lookup method runs, because those methods dereference drvCustomer and drvCompany
        // directly.
        openServerNotificationDriver();
        openCustomerDriver();
        openCompanyDriver();
        openNotesDriver();
    } 
    
// Private methods
    private void openCustomerDriver() {
        // Open the Customer driver
        // ------------------------------------------------------------------------
            TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("Aspect_Support_Customer_Profile");
            // When the driver definition is missing, drvCustomer stays as it was and the handles
            // stay unset, so later lookups through this class would fail rather than return empty
            // results. An exception while opening is only printed, which leaves whatever handles
            // were bound before the failure.
            if (ado != null) {
                drvCustomer = new TBinaryFile(Application, ado, 1, false);
                try {
                    drvCustomer.makeEditableFile();

                    // Get field handlers
                    DSRecCustomerUsed = drvCustomer.DriverStruct.getField("used");
                    DSRecCustomerHashID = drvCustomer.DriverStruct.getField("HashID");
                    DSRecCustomerHashIDIsValid = drvCustomer.DriverStruct.getField("HashID_Is_Valid");
                    DSRecCustomerCompanyID = drvCustomer.DriverStruct.getField("Company_ID");
                    DSRecCustomerOrganization = drvCustomer.DriverStruct.getField("Organization");
                    DSRecCustomerPolling_Location = drvCustomer.DriverStruct.getField("Polling_Location");
                    DSRecCustomerAspect7_Store_Directory = drvCustomer.DriverStruct.getField("Aspect7_Store_Directory");
                    DSRecCustomerAspect7_Store_Code = drvCustomer.DriverStruct.getField("Aspect7_Store_Code");
                    DSRecCustomerAspect6_Store_Code = drvCustomer.DriverStruct.getField("Aspect6_Store_Code");
                    DSRecCustomerName = drvCustomer.DriverStruct.getField("Organization");
                    DSRecDate_Last_Modified = drvCustomer.DriverStruct.getField("Date_Last_Modified");                
                }
                catch(Exception e) {
                    System.out.println("Error in TNotification_ServerSide opening customer driver: " + e.toString());
                }
            }
        // ------------------------------------------------------------------------             
    } // openCustomerDriver
    
    /**
     * Same pattern as openCustomerDriver, for the company profile. Only the used, ID and Name
     * handles are bound, and a failure is printed and otherwise ignored.
     */
    private void openCompanyDriver() {
        // Open the Company driver
        // ------------------------------------------------------------------------
            TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("Aspect_Support_Company_Profile");
            if (ado != null) {
                drvCompany = new TBinaryFile(Application, ado, 0, false);
                try {
                    drvCompany.makeEditableFile();

                    // Get field handlers
                    DSRecCompanyUsed = drvCompany.DriverStruct.getField("used");
                    DSRecCompanyID = drvCompany.DriverStruct.getField("ID");
                    DSRecCompanyName = drvCompany.DriverStruct.getField("Name");                    
                }
                catch(Exception e) {
                    System.out.println("Error in TNotification_ServerSide opening company driver: " + e.toString());
                }
            }
        // ------------------------------------------------------------------------             
    } // openCompanyDriver
    
    private void openNotesDriver() {
        // Open the Notes driver
        // ------------------------------------------------------------------------
            TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("Aspect_Support_Notes");
            // Opens the notes driver the same way: a missing definition skips it, and an exception
            // is printed and leaves the note handles unset.
            if (ado != null) {
                drvNotes = new TBinaryFile(Application, ado, 1, false);
                try {
                    drvNotes.makeEditableFile();

                    // Get field handlers
                    DSRecNoteTime = drvNotes.DriverStruct.getField("Time");
                    DSRecNoteCustomerID = drvNotes.DriverStruct.getField("Customer_ID");
                    DSRecNoteAddedBy = drvNotes.DriverStruct.getField("Added_By");
                    DSRecNoteNoteType = drvNotes.DriverStruct.getField("Note_Type");
                    DSRecNoteNotes = drvNotes.DriverStruct.getField("Notes");
                }
                catch(Exception e) {
                    System.out.println("Error in TNotification_ServerSide opening company driver: " + e.toString());
                }
            }
        // ------------------------------------------------------------------------             
    } // openNotesDriver    
    
    
    /**
     * Opens the notification file and rebuilds arPendingNotifications from its rows. It runs once
     * per instance, from the constructor, and appends to the shared list without clearing it
     * first.
     */
    private void openServerNotificationDriver() {
        // Open or create the GreenLight_Notification_Server driver
        // ----------------------------------------------------------------------------------------
        if (MainWin.isRunningOnServer() && MainWin.IsRestart) {
            // Rename the existing notification server file (server_notifications.dta)
            // to server_notifications_MMddyyyy_HHmmss.dta in the home directory's aspectlogs
            File fDriver = new File(Application.getHomeDir() + "server_notifications.dta");
            // Only on a server restart, the current server_notifications.dta in the home directory
            // is moved into aspectlogs. Its new name carries the current date and time in
            // MMddyyyy_HHmmss form, so that file no longer sits under its original name when the
            // driver is opened below. On an ordinary start, or when not running on the server, the
            // file is left in place.
            if (fDriver.exists()) {
                java.util.Date dt = new java.util.Date();
                fDriver.renameTo(new File(Application.getHomeDir() + "aspectlogs/server_notifications_" + dateutil.formatDate(dt, "MMddyyyy_HHmmss") + ".dta"));
            }
        }
        
        TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("GreenLight_Notification_Server");
        // makeEditableFile and all handle binding sit inside the try. Any failure there is printed
        // and leaves the pending list holding only what was loaded before the failure.
        drvServerNotification = new TBinaryFile(Application, ado, 1, false);
        try {
            drvServerNotification.makeEditableFile();
            
            // Get field handlers
            DSRecNotificationUsed = drvServerNotification.DriverStruct.getField("used");
            DSRecNotificationTime = drvServerNotification.DriverStruct.getField("time");
            DSRecNotificationID = drvServerNotification.DriverStruct.getField("ID");
            DSRecNotificationDelivered = drvServerNotification.DriverStruct.getField("delivered");
            DSRecNotificationTo = drvServerNotification.DriverStruct.getField("to");
            DSRecNotificationFrom = drvServerNotification.DriverStruct.getField("from");
            DSRecNotificationToName = drvServerNotification.DriverStruct.getField("to_name");
            DSRecNotificationFromName = drvServerNotification.DriverStruct.getField("from_name");
            DSRecNotificationDiskIndex = drvServerNotification.DriverStruct.getField("diskindex");
            DSRecNotificationType = drvServerNotification.DriverStruct.getField("type");
            DSRecNotificationData = drvServerNotification.DriverStruct.getField("data");
            DSRecNotificationDeliveryConfirmed = drvServerNotification.DriverStruct.getField("Delivery_Confirmed");
            DSRecNotificationDeliveryTime = drvServerNotification.DriverStruct.getField("Delivery_Time");
            DSRecNotificationDeliveryTimeLocal = drvServerNotification.DriverStruct.getField("Delivery_Time_Local");
            DSRecNotificationIsOutgoing = drvServerNotification.DriverStruct.getField("IsOutgoing");
            DSRecNotificationReplyTo = drvServerNotification.DriverStruct.getField("ReplyTo");
            DSRecNotificationParentID = drvServerNotification.DriverStruct.getField("ParentID");
            DSRecNotificationEncryptedPassword = drvServerNotification.DriverStruct.getField("Encrypted_Password");
            DSRecNotificationTimeToLive = drvServerNotification.DriverStruct.getField("Time_To_Live");
            DSRecNotificationExternalFilename = drvServerNotification.DriverStruct.getField("External_Filename");
            DSRecNotificationAttachedFilename = drvServerNotification.DriverStruct.getField("Attached_Filename");
            DSRecNotificationOriginalFilename = drvServerNotification.DriverStruct.getField("Original_Filename");
            DSRecNotificationIsCompanyBreakout = drvServerNotification.DriverStruct.getField("Is_Company_Breakout");
            DSRecNotificationBreakoutID = drvServerNotification.DriverStruct.getField("Breakout_ID");
            DSRecNotificationServerTime = drvServerNotification.DriverStruct.getField("Server_Time");
            DSRecNotificationServerDate = drvServerNotification.DriverStruct.getField("Server_Date");
            DSRecNotificationIsExpired = drvServerNotification.DriverStruct.getField("isExpired");                                
            
            // Add pending notifications to array
            int nNotifications = drvServerNotification.getRecordCount();
            for (int i = 0; i < nNotifications; i++) {
                // Are we used and is the Delivered flag not set?
                boolean isUsed = ((Boolean)drvServerNotification.getField(DSRecNotificationUsed, i)).booleanValue();
                boolean isDelivered = ((Boolean)drvServerNotification.getField(DSRecNotificationDelivered, i)).booleanValue();
                if (isUsed && !isDelivered) {
                    // If yes, add to pending notifications array
                    String ID = (String)drvServerNotification.getField(DSRecNotificationID, i);
                    java.util.Date Time = (java.util.Date)drvServerNotification.getField(DSRecNotificationTime, i);
                    String To = (String)drvServerNotification.getField(DSRecNotificationTo, i);
                    String From = (String)drvServerNotification.getField(DSRecNotificationFrom, i);
                    int Type = ((Integer)drvServerNotification.getField(DSRecNotificationType, i)).intValue();
                    String Data = (String)drvServerNotification.getField(DSRecNotificationData, i);
                    String ReplyTo = (String)drvServerNotification.getField(DSRecNotificationReplyTo, i);
                    String ParentID = (String)drvServerNotification.getField(DSRecNotificationParentID, i);
                    String EncryptedPassword = (String)drvServerNotification.getField(DSRecNotificationEncryptedPassword, i);
                    // TimeToLive and Server_Time are read before construction. Server_Time is
                    // assigned separately after the constructor runs, since the constructor takes
                    // no such argument.
                    int TimeToLive = ((Integer)drvServerNotification.getField(DSRecNotificationTimeToLive, i)).intValue();
                    java.util.Date Server_Time = (java.util.Date)drvServerNotification.getField(DSRecNotificationServerTime, i);
                    
                    TNotification notification = new TNotification(ID, From, To, Type, Data, i, ReplyTo, ParentID, Time, EncryptedPassword, TimeToLive);
                    notification.Server_Time = Server_Time;
                    
                    // Expired notifications are not queued, and their rows are left unchanged
                    // here.
                    if (!notification.isExpired()) {
                        // Check for external file and open if necessary
                        notification.ExternalFilename = (String)drvServerNotification.getField(DSRecNotificationExternalFilename, i);
                        // addNotification stores Data of 1024 characters or more in a separate
                        // file and puts its path in External_Filename. A non-empty path here means
                        // the in-memory Data is replaced by that file's content.
                        if (notification.ExternalFilename.length() > 0) {
                            notification.Data = TAsciiInput.getContent(notification.ExternalFilename);
                        }
                        
                        // Get attached file
                        String af = (String)drvServerNotification.getField(DSRecNotificationAttachedFilename, i);
                        // An attachment is taken only when the stored name is non-blank after
                        // trimming. Otherwise AttachedFilename and OriginalFilename keep the
                        // values the constructor gave them.
                        if (af.trim().length() > 0) {
                            notification.AttachedFilename = af;
                            notification.OriginalFilename = (String)drvServerNotification.getField(DSRecNotificationOriginalFilename, i);
                        }                        
                        
                        // Add pending notification to array
                        arPendingNotifications.add(notification);

                        if (TNotification.DebugNotifications) {
                            MainWin.appendToLog("TNofification_ServerSide", "openServerNotificationDriver", Thread.currentThread(), null, 3, "Notification Server: Read pending notification: " + notification.toString());
                        }                        
                    }
                }
            }
        }
        catch(Exception e) {
            System.out.println("Error in openServerNotificationDriver: " + e.toString());
        }
    } // openServerNotificationDriver
    
// Public methods
    
    public boolean addCustomerToHashtable(String customerid) {
        // Rejects blank IDs and IDs containing a double quote, because the ID is placed inside a
        // quoted HashID="..." match expression and a quote would end that literal early. Both
        // cases return false and cache nothing.
        if (customerid.trim().length() == 0) return false;
        if (customerid.indexOf('"') >= 0) return false;
        
        // Add a customer to the hashtable
        drvCustomer.clearBuffer();
        // The search starts at row 0, and a negative result means no customer has this HashID. The
        // miss is logged together with the customer file's row count.
        int index = drvCustomer.getMatchingRecord("HashID=\"" + customerid + "\"", 0);
        if (index < 0) {
            MainWin.appendToLog("TNofification_ServerSide", "recordPing", Thread.currentThread(), null, 3, "Notification Server: Invalid customer ID: " + customerid + " Record count=" + drvCustomer.getRecordCount());
            return false;
        }
        
        // Only the row index is cached, not field values, so later reads always go back to the
        // driver. A failed lookup is not cached, so the same unknown ID is searched again on every
        // call.
        hashCustomer.put(customerid, new TCustomerInfo(index));
        
        return true;
    } // addCustomerToHashtable
    
    /**
     * Returns the cached entry for a customer hash ID, adding it on first use. Returns null when
     * addCustomerToHashtable rejects the ID or finds no row.
     */
    public TCustomerInfo getCustomerInfo(String customerid) {
        // Find the specified customer in the internal cache and return it                
        if (!hashCustomer.containsKey(customerid)) {
            // The customer is not in our list, add it
            if (!addCustomerToHashtable(customerid)) return null;
        }
        
        // Return the customerinfo for our new entry
        return (TCustomerInfo)hashCustomer.get(customerid);
    }
    
    /**
     * Matches only the first 8 characters of companyid against the first 8 of each customer's
     * Company_ID, and returns the first matching customer's complete Company_ID. For example,
     * "5xyzxxxxQQ" is cut to "5xyzxxxx", and a customer whose Company_ID is "5xyzxxxxABC" yields
     * "5xyzxxxxABC". Input shorter than 8 characters, or no match, returns "" and writes a log
     * line.
     */
    public String getFullCompanyID(String companyid) {
        // Returns full company ID; blank if not found (i.e. "5xyzxxxx")
        if (companyid.length() < 8) {
            MainWin.appendToLog("TNofification_ServerSide", "getFullCompanyID", Thread.currentThread(), null, 4, "getFullCompanyID: Too few characters in company ID: " + companyid);
            
            return "";
        }        
        companyid = companyid.substring(0, 8);        
        if (companyid.indexOf('"') >= 0) return "";
        
        // The quote check runs after truncation, so a quote beyond the eighth character is dropped
        // rather than rejected.
        int index = drvCustomer.getMatchingRecord("(left(Company_ID,8)=\"" + companyid + "\")", 0);
        if (index >= 0) {
            // Matched, return the full company ID
            return (String)drvCustomer.getField("Company_ID", index);
        }
        else {
            // No match
            MainWin.appendToLog("TNofification_ServerSide", "validateLogin", Thread.currentThread(), null, 4, "getFullCompanyID: No match for CompanyID=" + companyid);
        }
        
        return "";
    } // getFullCompanyID
    
    /**
     * Both conditions are checked in one query. The first 8 characters of companyid must match the
     * first 8 of a customer's Company_ID, and that customer's Polling_Password must equal the
     * first 6 characters of the encrypted password. A companyid under 8 characters, a quote in
     * either value, or no matching row returns false.
     */
    public boolean validateLogin(String companyid, String password) {
        // Returns true if the specified company ID exist and the password
        // when encrypted matches our password.
        
        // Encrypt password
        password = TPasswordService.encrypt(password, "123", 768);
        // Only these 6 characters take part in the comparison, so encryption output beyond them
        // has no effect. substring requires encrypt to return at least 6 characters; fewer would
        // throw StringIndexOutOfBoundsException.
        password = password.substring(0, 6);
        
        // Trim companyid
        if (companyid.length() < 8) return false;        
        companyid = companyid.substring(0, 8);
        // The quote check runs on the truncated ID and the 6-character password, because both are
        // placed inside quoted literals in the match expression.
        if (companyid.indexOf('"') >= 0 || password.indexOf('"') >= 0) return false;
        
        // Find the customer record where CompanyID matches
        int index = -1;
        index = drvCustomer.getMatchingRecord("(left(Company_ID,8)=\"" + companyid + "\") and (Polling_Password=\"" + password + "\")", 0);
        if (index < 0) {
            // No match
            MainWin.appendToLog("TNofification_ServerSide", "validateLogin", Thread.currentThread(), null, 4, "validateLogin: No match for CompanyID=" + companyid);
            
            return false;
        }
        
        if (index >= 0) { 
            // Matched record, check the password
            String pw2 = (String)drvCustomer.getField("Polling_Password", index);

            // Reads the matched row's Polling_Password and compares it case-sensitively with the
            // 6-character value. Only an exact match returns true; a mismatch is logged and falls
            // through to false.
            if (password.equals(pw2)) return true;
            MainWin.appendToLog("TNofification_ServerSide", "validateLogin", Thread.currentThread(), null, 4, "validateLogin: Password mismatch");
        }

        // Couldn't find or password mismatch
        return false;
    } // validateLogin
    
    
    /**
     * Writes the in-memory attempt count and the current time into the notification's row by field
     * name, then flushes. Returns false without writing when DiskIndex is negative, meaning the
     * notification has no row.
     */
    public boolean recordLastAttempt(TNotification notification) {
        // Record the Delivery_Attempts and Last_Attempt fields in the specified row of server_notifications
        if (notification.DiskIndex < 0) return false;
        drvServerNotification.putField("Delivery_Attempts", notification.DiskIndex, new Integer(notification.Attempts));
        drvServerNotification.putField("Last_Attempt", notification.DiskIndex, new java.util.Date());
        drvServerNotification.clearWriteBuffer();
        return true;
    } // recordLastAttempt
    
    /**
     * Reads any customer-profile field by name for a hash ID and converts the stored object to
     * text according to that field's type. It shares the cache used by getCustomerInfo and returns
     * null for an unknown or rejected ID.
     */
    public String getCustomerField(String customerid, String field) {
        // Get the specified field from the Aspect_Support_Customer_Profile for the specified HashID value.
        // This is a cached query mechanism which keeps track of the record index for the specified hash id.
        // If the customer can't be found this will return null.
        if (!hashCustomer.containsKey(customerid)) {
            // The customer is not in our list, add it
            if (!addCustomerToHashtable(customerid)) return null;
        }
        
        // Get the index value
        int index = ((TCustomerInfo)hashCustomer.get(customerid)).RecordIndex;
        // The handle is looked up by name on every call, because the field varies with each
        // caller.
        TDriverStructRecord dsRec = drvCustomer.DriverStruct.getField(field);
        Object o = drvCustomer.getField(dsRec, index);
        return objectutil.convertFieldTypeToString(dsRec.FieldType, o);
    } // getCustomerField
    
    /**
     * Same cache path as getCustomerInfo, but returns -1 where that method would return null, and
     * otherwise the cached row index.
     */
    public int getCustomerRecord(String customerid) {
        // Returns the record index for the specified customer
        if (!hashCustomer.containsKey(customerid)) {
            // The customer is not in our list, add it
            if (!addCustomerToHashtable(customerid)) return -1;
        }
        
        // Get the index value
        int index = ((TCustomerInfo)hashCustomer.get(customerid)).RecordIndex;
        return index;
    }
    
    public String getCompanyInfo(String companyID, String password) {
        // Returns one line per customer with the specified companyID, or all customers if the
        // companyID starts with "5GIAV" and the password matches the AspectSupportNotificationPass token.
        //
        // Each line holds these pipe-delimited values:
        //   HashID
        //   Organization
        //   Polling_Location
        //   Aspect7_Store_Directory
        //   Aspect7_Store_Code
        //   Aspect6_Store_Code
        //   Company_ID
        //   Company name
        //   Days_Since_Active
        //   Status
        
        if (companyID.trim().length() == 0) return "";
        // A blank companyID returns "" before the password is looked at, so a blank ID can never
        // unlock the full listing.
        StringBuilder sb = new StringBuilder();
        
        // Are we requesting that we return all company data?
        password = TPasswordService.encrypt(password, "abc", 16);
        boolean returnAll = false;
        // returnAll needs two things. companyID must begin with the fixed prefix in any letter
        // case, and the first 6 characters of the encrypted password must equal, ignoring case,
        // the first 6 of the AspectSupportNotificationPass token. Otherwise only customers whose
        // Company_ID equals companyID ignoring case are listed. That is a whole-ID match, unlike
        // the 8-character prefix used by getFullCompanyID.
        if (companyID.toUpperCase().startsWith("5GIAV") && password.substring(0, 6).equalsIgnoreCase(Application.getTokenValue("AspectSupportNotificationPass").substring(0, 6))) 
            returnAll = true;
        
        // Every row is scanned, including rows whose used flag is clear. Besides the ID test, only
        // HashID_Is_Valid filters rows out.
        for (int i=0; i < drvCustomer.getRecordCount(); i++) {
            // Add company info fields if the companyID matches or we're asking for all
            String CompanyID = (String)drvCustomer.getField(DSRecCustomerCompanyID, i);
            if ((CompanyID.equalsIgnoreCase(companyID) || returnAll) && ((Boolean)drvCustomer.getField(DSRecCustomerHashIDIsValid, i)).booleanValue()) {
                // Add field values for the record
                // HashID
                sb.append("\n" + drvCustomer.getField(DSRecCustomerHashID, i) + "|");
                // Organization
                sb.append(drvCustomer.getField(DSRecCustomerOrganization, i) + "|");
                // Polling_Location
                sb.append(drvCustomer.getField(DSRecCustomerPolling_Location, i) + "|");                
                // Aspect7_Store_Directory
                sb.append(drvCustomer.getField(DSRecCustomerAspect7_Store_Directory, i) + "|");                
                // Aspect7_Store_Code
                sb.append(drvCustomer.getField(DSRecCustomerAspect7_Store_Code, i) + "|");
                // Aspect6_Store_Code
                sb.append(drvCustomer.getField(DSRecCustomerAspect6_Store_Code, i) + "|");
                // Company ID
                sb.append(CompanyID + "|");
                // Company name
                String companyName = (String)hashCompanyName.get(CompanyID.toUpperCase());
                // Company names are cached under the upper-cased ID. On a miss, the company file
                // is searched by exact ID, and a missing company is cached as "". The output line
                // still gets its empty company-name column, and that company is not searched
                // again.
                if (companyName == null) {
                    int index = drvCompany.getMatchingRecord("ID=\"" + CompanyID + "\"", 0);
                    if (index >= 0)
                        companyName = (String)drvCompany.getField(DSRecCompanyName, index);
                    else companyName = "";
                    hashCompanyName.put(CompanyID.toUpperCase(), companyName);
                }
                sb.append(companyName + "|");
                // Days since active
                sb.append(drvCustomer.getField("Days_Since_Active", i) + "|");
                // Status
                sb.append(drvCustomer.getField("Status", i));
            }
        }
        
        // Each line was prefixed with "\n", so deleting the first character leaves
        // newline-separated lines with no leading newline. With two matches the result is
        // "h1|...|status1\nh2|...|status2"; with no matches it is "".
        if (sb.length() > 0) sb.deleteCharAt(0);
        return sb.toString();
    } // getCompanyInfo
    
    public void updateDateLastModified() {
    } // updateDateLastModified
    
    /**
     * Exact match of the whole ID against the company file's ID field. IDs containing a double
     * quote return false, because they would break the quoted match expression.
     */
    public boolean isCompany(String companyid) {
        // Returns true if the specified companyid is in fact a company
        if (companyid.indexOf('"') >= 0) return false;
        int index = drvCompany.getMatchingRecord("ID=\"" + companyid + "\"", 0);
        if (index >= 0) return true;
        
        return false;
    } // isCompany
    
    
    /**
     * Entry point for every incoming notification; invalid ones are dropped silently. Receipts
     * close out a queued notification. Every other type is deduplicated by ID, given sender and
     * recipient names, moved to a file when large, and then routed to a company break-out, a known
     * recipient, or an invalid-recipient reply. That branch ends with one flush of the
     * notification file.
     */
    public void addNotification(TNotification notification) {
        // This function processes a new incoming notification and:
        //    1)  Records the notification to the GreenLight_Notification_Server database.
        //    2)  Adds the notification to the pending notifications list.
        
        if (!notification.IsValid) return;
        // A receipt matches a queued notification when the IDs are equal and the queued
        // notification's recipient is the receipt's sender, both compared ignoring case. Example:
        // a queued notification with ID "A1" goes from h1 to h2; h2 then sends a receipt with ID
        // "A1" and From h2, and the two match.
        if (notification.Type == TNotification.NOTIFICATION_RECEIPT) {
            // Mark existing notification as delivered and remove from internal ping list
            int index = 0;
            int nNotifications = arPendingNotifications.size();
            boolean found = false;
            // The loop stops at the first match, so removing n2 inside the loop never shifts an
            // index that is still in use. index advances only on a miss.
            while (!found && index < nNotifications) {
                TNotification n2 = (TNotification)arPendingNotifications.get(index);
                
                if (n2.ID.equalsIgnoreCase(notification.ID) && n2.To.equalsIgnoreCase(notification.From)) {
                    // Remove from our internal ping cache
                    if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: Removed from queue: " + n2.ID);
                    if (notification.isDiagnostic()) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server+: Removed from queue: " + n2.ID);

                    // Mark delivered in the notification server file
                     
                    drvServerNotification.putField(DSRecNotificationDelivered, n2.DiskIndex, Boolean.TRUE);
                    drvServerNotification.putField(DSRecNotificationDeliveryConfirmed, n2.DiskIndex, Boolean.TRUE);
                    drvServerNotification.putField(DSRecNotificationDeliveryTime, n2.DiskIndex, new java.util.Date());
                    drvServerNotification.putField(DSRecNotificationDeliveryTimeLocal, n2.DiskIndex, new java.util.Date());
                    // The delivered flag, the confirmed flag and both delivery times are written
                    // and flushed before removal. After that, a later reload by
                    // openServerNotificationDriver no longer treats the row as pending.
                    drvServerNotification.clearWriteBuffer();
                    // remove matches by equals on the list entries. If removal fails, only a log
                    // line records it, and the row on disk stays marked delivered.
                    if (!arPendingNotifications.remove(n2)) {
                        if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: Could not remove pending notification: " + n2.ID);
                        if (notification.isDiagnostic()) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server+: Could not remove pending notification: " + n2.ID);
                    }                                        
                    
                    found = true;
                    
                    // If the notification type is a ping or delivery confirmed, then we're done, otherwise add a delivery confirmed notification
                    
                    if (TNotification.DebugNotifications);
                    // Pings and delivery confirmations get no confirmation of their own, so
                    // confirming a confirmation does not start a chain of them. Every other
                    // matched type produces a DELIVERY_CONFIRMED notification sent back from the
                    // original recipient to the original sender.
                    if (n2.Type != TNotification.NOTIFICATION_DELIVERY_CONFIRMED && n2.Type != TNotification.NOTIFICATION_PING) {
                        // Add a delivery confirmed notification to the notification queue
                        TNotification n = new TNotification(n2);
                        n.To = n2.From;
                        n.From = n2.To;
                        n.Type = TNotification.NOTIFICATION_DELIVERY_CONFIRMED;
                        // The confirmation carries the current time as MMddyyyy HHmmss in its
                        // data, a time to live of 5, and no attachment. Only its routing fields
                        // are changed from the copy of n2.
                        n.Data = dateutil.formatDate(new java.util.Date(), "MMddyyyy HHmmss");
                        n.TimeToLive = 5;
                        n.AttachedFilename = "";
                        
                        // The confirmation's row gets ID, sender, recipient, type, time to live,
                        // outgoing flag and parent ID. Its index is kept as DiskIndex, so a later
                        // receipt from the original sender can mark it delivered.
                        int recordIndex = drvServerNotification.initializeNewRecord(true);
                        drvServerNotification.putField(DSRecNotificationID, recordIndex, n.ID);
                        drvServerNotification.putField(DSRecNotificationFrom, recordIndex, n.From);
                        drvServerNotification.putField(DSRecNotificationTo, recordIndex, n.To);
                        drvServerNotification.putField(DSRecNotificationType, recordIndex, new Integer(n.Type));
                        drvServerNotification.putField(DSRecNotificationTimeToLive, recordIndex, new Integer(n.TimeToLive));
                        drvServerNotification.putField(DSRecNotificationIsOutgoing, recordIndex, Boolean.TRUE);
                        drvServerNotification.putField(DSRecNotificationParentID, recordIndex, n.ParentID);
                        n.DiskIndex = recordIndex;
                        
                        if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: Creating " + n.toString());
                        if (n.isDiagnostic()) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server+: Creating " + n.toString());
                        
                        
                        arPendingNotifications.add(n);
                    }
                }
                else index++;
            }
            
            if (!found) {
                if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: Notification not found for receipt: " + notification.toString());
                if (notification.isDiagnostic()) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server+: Notification not found for receipt: " + notification.toString());
            }
        }
        else {
            // Process a regular notification
            // -----------------------------------------------------------------------------
                // Does a notification with the same ID already exist?
                if (notification.ID.indexOf('"') >= 0) return;
                // A notification is ignored when its ID already matches a row in the notification
                // file, or when the ID contains a quote, which would break the match expression.
                if (drvServerNotification.getMatchingRecord("ID=\"" + notification.ID + "\"", 0) >= 0) return;

                // Before processing this as normal, if "To" and "From" exists in Customer_ID then set the notification
                // FromName and ToName fields to organization names.
                TCustomerInfo fromInfo = null;
                // A sender of "proxy", in any letter case, is not looked up. It therefore gets no
                // FromName, and a GET_RECIPIENT_LIST request from it receives only the fixed first
                // entry.
                if (notification.From.equalsIgnoreCase("proxy")) { fromInfo = null; }
                else fromInfo = getCustomerInfo(notification.From);
                // toInfo also drives the routing below. A null toInfo leads to the
                // invalid-recipient reply unless To matches a company ID.
                TCustomerInfo toInfo = getCustomerInfo(notification.To);
                if (fromInfo != null) notification.FromName = (String)drvCustomer.getField(DSRecCustomerName, fromInfo.RecordIndex);
                if (toInfo != null) notification.ToName = (String)drvCustomer.getField(DSRecCustomerName, toInfo.RecordIndex);
                
                // After searching for and finding the Customers, if the notification type is 
                // GET_RECIPIENT_LIST then overwrite the data with data from the Customer_Profile driver.
                if (notification.Type == TNotification.NOTIFICATION_GET_RECIPIENT_LIST) {
                    // Find the recipients using Aspect_Support_Customer_Profile that has the same
                    // Company_ID as "from", and return that concatenated list as the Data body.
                    StringBuilder sb = new StringBuilder();
                    
                    // The list is a series of tab-terminated "hashid,name" entries. It starts with
                    // a fixed support entry, then the sender's company as "id,name (Company)" when
                    // that company exists, then every used customer sharing the sender's
                    // Company_ID ignoring case, the sender included. Example with one company and
                    // two stores: fixed entry, then "C1,North (Company)\t", then "h1,Store A\t",
                    // then "h2,Store B\t". The last entry also ends with a tab.
                    sb.append("5giaVJp4RHUYyuIZqOtT98Tc,Aspect Support\t");
                    if (fromInfo != null) {
                        // From was already found in Aspect_Support_Customer_Profile
                        String companyID = (String)drvCustomer.getField(DSRecCustomerCompanyID, fromInfo.RecordIndex);
                        // A blank Company_ID on the sender's profile adds nothing after the fixed
                        // entry.
                        if (companyID.length() > 0) {
                            // Find company with the specified CompanyID and add all customers for the matching companyID
                            // Add the company before the customers
                            int index = drvCompany.getMatchingRecord("ID=\"" + companyID + "\"", 0);
                            // When the company row is missing, the company entry is skipped but
                            // the matching customers are still listed.
                            if (index >= 0) {
                                String cname = (String)drvCompany.getField(DSRecCompanyName, index);
                                sb.append(companyID + "," + cname + " (Company)\t");
                            }                            
                            
                            for (int i=0; i < drvCustomer.getRecordCount(); i++) {
                                // Add record if the Used field is set and the companyid matches
                                boolean Used = ((Boolean)drvCustomer.getField(DSRecCustomerUsed, i)).booleanValue();
                                if (Used && ((String)drvCustomer.getField(DSRecCustomerCompanyID, i)).equalsIgnoreCase(companyID)) {
                                    // Add the name on this record
                                    sb.append(drvCustomer.getField(DSRecCustomerHashID, i) + "," + drvCustomer.getField(DSRecCustomerName, i) + "\t");
                                }                                
                            }                           
                        }
                    }
                    
                    // Replace data with recipient info
                    notification.Data = sb.toString();
                }
                
                // If our data is 1024 characters or larger, then save the text to a file and record its name in ExternalFilename
                // If the incoming data is less than 1024 characters, then the ExternalFilename value is left unchanged.
                if (notification.Data.length() >= 1024) {
                    // Save data to file and save the filename to the ExternalFilename field
                    notification.ExternalFilename = Application.getHomeDir() + "greenlight/notifications/" + TPasswordService.generateSalt(16) + ".$$$";
                    // A Data value of 1023 characters stays inline; 1024 or more is also written
                    // to a file in greenlight/notifications under the home directory, named from
                    // generateSalt(16) with a .$$$ extension. Data itself is not cleared, so the
                    // rows written below and the queued copies carry both the text and the
                    // filename.
                    TAsciiOutput.writeContent(notification.ExternalFilename, notification.Data);
                    if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: Saved notification to file: " + notification.ID + " Filename=" + notification.ExternalFilename);
                    if (notification.isDiagnostic()) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server+: Saved notification to file: " + notification.ID + " Filename=" + notification.ExternalFilename);
                }
            
                // Check whether the SendMail flag is set in "data".  If so, then use the "Text" value
                // from the content of the notification (charutil.getParamValue(...)) to build an email message.
                String emailBody = "", emailSubject = "";
                String emailBodyFileName = "";
                // Data is read as parameters separated by &. Mail is prepared only when the
                // SendMail value evaluates true through charutil.boolval; otherwise the subject,
                // body and body file name stay empty.
                boolean sendMail = charutil.boolval(charutil.getParamValue(notification.Data, "SendMail", '&'));
                if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: SendMail=" + sendMail);
                if (sendMail) {
                    // If EmailBody value is specified in the content, then retrieve it. 
                    emailBodyFileName = charutil.getParamValue(notification.Data, "EmailBody", '&');                                                            
                    // The body text comes from Text, falling back to AltText when Text is empty.
                    // tokenizeSpecialChars substitutes special characters before the text is
                    // wrapped in html and body tags. The EmailBody value is passed on unchanged as
                    // a body file name, and a missing Subject gets a fixed default.
                    String s = charutil.getParamValue(notification.Data, "Text", '&');
                    if (s.length() == 0) s = charutil.getParamValue(notification.Data, "AltText", '&');
                    
                    // Build the HTML <body></body> tag
                    // Allow special character substitutions before adding to the body text field
                    emailBody = "<html><body>" + charutil.tokenizeSpecialChars(s, false) + "</body></html>";

                    emailSubject = charutil.getParamValue(notification.Data, "Subject", '&');
                    if (emailSubject.length() == 0) emailSubject = "Aspect Notification";
                }

                // If the recipient (i.e. the "to" value) is a company ID, then 
                // we need to add notifications to all users with that company ID and add to the index file as well
                int companyIndex = (notification.To.indexOf('"') >= 0) ? -1 : drvCompany.getMatchingRecord("ID=\"" + notification.To + "\"", 0);
                // A To value equal to a company ID makes this a company break-out. A quote in To
                // skips the company lookup, and getCustomerInfo also rejects it, so such a
                // notification takes the invalid-recipient branch.
                if (companyIndex >= 0) {
                    // This is a company break-out.  ALL customers for the specified companyID need to 
                    // have a notification added to the notification queue.
                    // 
                    // Add a note regarding this broadcast
                    int newnoterecord = drvServerNotification.initializeNewRecord(true);
                    
                    // The parent row records the broadcast itself. It is marked delivered at once
                    // so it is never reloaded as pending, it is flagged as a company break-out
                    // with its own ID as Breakout_ID, its ReplyTo is the sender, and it is not
                    // added to arPendingNotifications.
                    drvServerNotification.putField(DSRecNotificationID, newnoterecord, notification.ID);
                    drvServerNotification.putField(DSRecNotificationTime, newnoterecord, notification.Time);
                    drvServerNotification.putField(DSRecNotificationServerTime, newnoterecord, notification.Server_Time);
                    drvServerNotification.putField(DSRecNotificationFrom, newnoterecord, notification.From);
                    drvServerNotification.putField(DSRecNotificationTo, newnoterecord, notification.To);
                    drvServerNotification.putField(DSRecNotificationType, newnoterecord, new Integer(notification.Type));
                    drvServerNotification.putField(DSRecNotificationTimeToLive, newnoterecord, new Integer(notification.TimeToLive));
                    drvServerNotification.putField(DSRecNotificationData, newnoterecord, notification.Data);
                    drvServerNotification.putField(DSRecNotificationReplyTo, newnoterecord, notification.From);
                    drvServerNotification.putField(DSRecNotificationParentID, newnoterecord, notification.ParentID);
                    drvServerNotification.putField(DSRecNotificationEncryptedPassword, newnoterecord, notification.EncryptedPassword);
                    drvServerNotification.putField(DSRecNotificationExternalFilename, newnoterecord, notification.ExternalFilename);                    
                    drvServerNotification.putField(DSRecNotificationAttachedFilename, newnoterecord, notification.AttachedFilename);                    
                    drvServerNotification.putField(DSRecNotificationOriginalFilename, newnoterecord, notification.OriginalFilename);
                    
                    // Add as delivered since we'll never be delivering to this ID
                    drvServerNotification.putField(DSRecNotificationDelivered, newnoterecord, new Boolean(true));

                    // Flag this as a company break-out message
                    drvServerNotification.putField(DSRecNotificationIsCompanyBreakout, newnoterecord, new Boolean(true));
                    
                    // Make sure "outgoing" is set to true
                    drvServerNotification.putField(DSRecNotificationIsOutgoing, newnoterecord, Boolean.TRUE);
                    
                    // Record the breakout ID
                    drvServerNotification.putField(DSRecNotificationBreakoutID, newnoterecord, notification.ID);
                    
                    // Add a notification to the internal notification cache for each
                    // customer that matches the companyID value                    
                    for (int i = 0; i < drvCustomer.getRecordCount(); i++) {
                        // Add note if the Used field is set and the companyid matches
                        boolean Used = ((Boolean)drvCustomer.getField(DSRecCustomerUsed, i)).booleanValue();
                        // Makes one copy for each used customer whose Company_ID equals To
                        // ignoring case. A company with no such customers leaves just the parent
                        // row and nothing queued.
                        if (Used && ((String)drvCustomer.getField(DSRecCustomerCompanyID, i)).equalsIgnoreCase(notification.To)) {
                            // Set the To ID to the customer ID; all else is the same
                            TNotification n = new TNotification(notification);
                            // Each copy gets a fresh ID from generateSalt(16), the customer's
                            // HashID as To and the company name as ToName. Time, Server_Time,
                            // data, password and file fields are taken from the original.
                            n.ID = TPasswordService.generateSalt(16);
                            n.To = (String)drvCustomer.getField(DSRecCustomerHashID, i);
                            n.ToName = (String)drvCompany.getField(DSRecCompanyName, companyIndex);
                            n.ReplyTo = notification.From;
                            
                            // Add a new record for this note
                            int newrecord = drvServerNotification.initializeNewRecord(true);
                            drvServerNotification.putField(DSRecNotificationID, newrecord, n.ID);
                            drvServerNotification.putField(DSRecNotificationTime, newrecord, notification.Time);
                            drvServerNotification.putField(DSRecNotificationServerTime, newrecord, notification.Server_Time);
                            drvServerNotification.putField(DSRecNotificationFrom, newrecord, n.From);
                            drvServerNotification.putField(DSRecNotificationTo, newrecord, n.To);
                            drvServerNotification.putField(DSRecNotificationType, newrecord, new Integer(n.Type));
                            drvServerNotification.putField(DSRecNotificationIsOutgoing, newrecord, Boolean.TRUE);
                            drvServerNotification.putField(DSRecNotificationTimeToLive, newrecord, new Integer(n.TimeToLive));
                            drvServerNotification.putField(DSRecNotificationData, newrecord, n.Data);
                            drvServerNotification.putField(DSRecNotificationReplyTo, newrecord, n.From);
                            drvServerNotification.putField(DSRecNotificationParentID, newrecord, n.ParentID);
                            drvServerNotification.putField(DSRecNotificationEncryptedPassword, newrecord, notification.EncryptedPassword);
                            drvServerNotification.putField(DSRecNotificationExternalFilename, newrecord, notification.ExternalFilename);                    
                            drvServerNotification.putField(DSRecNotificationAttachedFilename, newrecord, notification.AttachedFilename);                    
                            drvServerNotification.putField(DSRecNotificationOriginalFilename, newrecord, notification.OriginalFilename);                            
                            // The break-out flag is set only on the in-memory copy. This child row
                            // receives no Is_Company_Breakout or Breakout_ID value here.
                            n.DiskIndex = newrecord;
                            
                            // Flag this as a company break-out message
                            n.isCompanyBreakout = true;
                            
                            // Add this customer to the internal ping list
                            arPendingNotifications.add(n);                                                                                    
                            
                            // Mail is queued inside the loop, so one transport record is added for
                            // each matched customer. Each record carries the parent notification's
                            // ID along with the same subject, body and body file name.
                            if (sendMail) {
                                // Add a notification to the TTransport object with this info
                                TTransportRecord tr = new TTransportRecord(null, "");
                                tr.Description = "Aspect notification";
                                tr.ID = notification.ID;
                                tr.TransportMethod = 10;
                                tr.Destination = "recipient@mail.example";
                                tr.EmailSubject = emailSubject;
                                tr.EmailBody = emailBody;
                                tr.EmailBodyFileName = emailBodyFileName;
                                tr.Source = "notifications@sender.example";
                                TTransport.addTransport(tr);
                            }                            
                        }
                    }  
                } // isCompanyBreakout
                else if (toInfo != null) {
                    // Add the new record
                    int newrecord = drvServerNotification.initializeNewRecord(true);
                    // Known recipient: one row holds the notification as received, including its
                    // own ReplyTo. DiskIndex links the in-memory object to that row.
                    drvServerNotification.putField(DSRecNotificationID, newrecord, notification.ID);
                    drvServerNotification.putField(DSRecNotificationTime, newrecord, notification.Time);
                    drvServerNotification.putField(DSRecNotificationServerTime, newrecord, notification.Server_Time);
                    drvServerNotification.putField(DSRecNotificationFrom, newrecord, notification.From);
                    drvServerNotification.putField(DSRecNotificationTo, newrecord, notification.To);
                    drvServerNotification.putField(DSRecNotificationType, newrecord, new Integer(notification.Type));
                    drvServerNotification.putField(DSRecNotificationIsOutgoing, newrecord, Boolean.TRUE);
                    drvServerNotification.putField(DSRecNotificationTimeToLive, newrecord, new Integer(notification.TimeToLive));
                    drvServerNotification.putField(DSRecNotificationData, newrecord, notification.Data);
                    drvServerNotification.putField(DSRecNotificationReplyTo, newrecord, notification.ReplyTo);
                    drvServerNotification.putField(DSRecNotificationParentID, newrecord, notification.ParentID);
                    drvServerNotification.putField(DSRecNotificationEncryptedPassword, newrecord, notification.EncryptedPassword);
                    drvServerNotification.putField(DSRecNotificationExternalFilename, newrecord, notification.ExternalFilename);
                    drvServerNotification.putField(DSRecNotificationAttachedFilename, newrecord, notification.AttachedFilename);
                    drvServerNotification.putField(DSRecNotificationOriginalFilename, newrecord, notification.OriginalFilename);
                    notification.DiskIndex = newrecord;
                    
                    // Exactly one transport record is queued for a direct notification when
                    // SendMail is set, whether or not the recipient is connected.
                    if (sendMail) {
                        // Add a notification to the TTransport object
                        TTransportRecord tr = new TTransportRecord(null, "");
                        tr.Description = "Aspect notification";
                        tr.ID = notification.ID;
                        tr.TransportMethod = 10;
                        tr.Destination = "recipient@mail.example";
                        tr.EmailSubject = emailSubject;
                        tr.EmailBody = emailBody;
                        tr.EmailBodyFileName = emailBodyFileName;
                        tr.Source = "notifications@sender.example";
                        TTransport.addTransport(tr);
                    }
                    
                    // Is the recipient not on-line?  If not, then we'll add a "recipient not connected" notice.
                    if (!TFormulaEvaluator.isDirectSocketOpen(notification.To)) {
                        // User is not logged in, send a response to the poster
                        if (TNotification.DebugNotifications) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server: Creating 'Recipient not available' notification to " + notification.From + " for " + notification.ID);
                        if (notification.isDiagnostic()) MainWin.appendToLog("TNofification_ServerSide", "addNotification", Thread.currentThread(), null, 3, "Notification Server+: Creating 'Recipient not available' notification to " + notification.From + " for " + notification.ID);
                        // When no direct socket is open for the recipient, the sender gets a
                        // RECIPIENT_NOT_CONNECTED notice and only that notice is queued. The
                        // original row stays on disk, undelivered, but is not in
                        // arPendingNotifications. The notice comes from the application's own hash
                        // ID, with ID "NoCon-" plus generateSalt(10), a time to live of 5 and data
                        // "<ToName> [<To>] is not available."
                        TNotification n = new TNotification(notification);
                        n.ID = "NoCon-" + TPasswordService.generateSalt(10);
                        n.From = Application.getAspectHashID();
                        n.To = notification.From;
                        n.Type = TNotification.NOTIFICATION_RECIPIENT_NOT_CONNECTED;
                        n.Data = notification.ToName + " [" + notification.To + "] is not available.";
                        n.TimeToLive = 5;
                        n.AttachedFilename = "";
                        n.ParentID = notification.ID;
                        // The notice's ParentID is the original's ParentID when it has one, and
                        // otherwise the original's own ID. Example: an original with ID "B2" and
                        // ParentID "A1" gives "A1"; with a blank ParentID it gives "B2".
                        if (notification.ParentID.length() > 0) n.ParentID = notification.ParentID;
                        
                        // Create disk records for this new notification
                        int recordIndex = drvServerNotification.initializeNewRecord(true);
                        // The notice gets a full row, including the copied time, password and file
                        // fields, and its DiskIndex is set so a receipt from the sender can close
                        // it.
                        drvServerNotification.putField(DSRecNotificationID, recordIndex, n.ID);
                        drvServerNotification.putField(DSRecNotificationTimeToLive, recordIndex, new Integer(n.TimeToLive));
                        drvServerNotification.putField(DSRecNotificationTime, recordIndex, n.Time);
                        drvServerNotification.putField(DSRecNotificationServerTime, recordIndex, n.Server_Time);
                        drvServerNotification.putField(DSRecNotificationFrom, recordIndex, n.From);
                        drvServerNotification.putField(DSRecNotificationTo, recordIndex, n.To);
                        drvServerNotification.putField(DSRecNotificationType, recordIndex, new Integer(n.Type));
                        drvServerNotification.putField(DSRecNotificationData, recordIndex, n.Data);
                        drvServerNotification.putField(DSRecNotificationIsOutgoing, recordIndex, Boolean.TRUE);
                        drvServerNotification.putField(DSRecNotificationReplyTo, recordIndex, n.ReplyTo);
                        drvServerNotification.putField(DSRecNotificationParentID, recordIndex, n.ParentID);
                        drvServerNotification.putField(DSRecNotificationEncryptedPassword, recordIndex, n.EncryptedPassword);
                        drvServerNotification.putField(DSRecNotificationExternalFilename, recordIndex, n.ExternalFilename);
                        drvServerNotification.putField(DSRecNotificationAttachedFilename, recordIndex, n.AttachedFilename);
                        drvServerNotification.putField(DSRecNotificationOriginalFilename, recordIndex, n.OriginalFilename);
                        n.DiskIndex = recordIndex;
                        arPendingNotifications.add(n);                                                   
                    }
                    else {
                        // Recipient is connected, so the original itself is queued with DiskIndex
                        // already pointing at its new row.
                        arPendingNotifications.add(notification);
                    }
                }
                else {
                    // Recipient wasn't found
                    // Send a delivery failed response immediately in the form of a new text notification (TNotification.NOTIFICATION_TEXT)
                    int recordIndex = drvServerNotification.initializeNewRecord(true);
                    // Unknown recipient that is not a company: the original is never written.
                    // Instead, a NOTIFICATION_TEXT reply goes back to the sender from the
                    // application's hash ID, with a fresh ID and ParentID set to the original ID.
                    TNotification n = new TNotification(notification);        
                    n.ID = TPasswordService.generateSalt(16);
                    n.To = notification.From;
                    n.From = Application.getAspectHashID();
                    n.Type = TNotification.NOTIFICATION_TEXT;
                    // The reply data starts with "Text=", the same parameter addNotification reads
                    // for mail bodies, and names the rejected To value.
                    n.Data = "Text=Invalid recipient: " + notification.To + ".  Could not be delivered";
                    n.ReplyTo = notification.From;
                    n.ParentID = notification.ID;
                    drvServerNotification.putField(DSRecNotificationID, recordIndex, n.ID);
                    drvServerNotification.putField(DSRecNotificationTime, recordIndex, n.Time);
                    drvServerNotification.putField(DSRecNotificationServerTime, recordIndex, n.Server_Time);
                    drvServerNotification.putField(DSRecNotificationFrom, recordIndex, n.From);
                    drvServerNotification.putField(DSRecNotificationTo, recordIndex, n.To);
                    drvServerNotification.putField(DSRecNotificationType, recordIndex, new Integer(n.Type));
                    drvServerNotification.putField(DSRecNotificationIsOutgoing, recordIndex, Boolean.TRUE);
                    drvServerNotification.putField(DSRecNotificationData, recordIndex, n.Data);
                    drvServerNotification.putField(DSRecNotificationReplyTo, recordIndex, n.ReplyTo);
                    drvServerNotification.putField(DSRecNotificationParentID, recordIndex, n.ParentID);
                    drvServerNotification.putField(DSRecNotificationEncryptedPassword, recordIndex, n.EncryptedPassword);
                    // The reply is queued like any other outgoing notification, and the flush
                    // after this branch writes its row together with the others.
                    n.DiskIndex = recordIndex;
                    arPendingNotifications.add(n);                    
                }
                
                // Tell the disk to flush
                drvServerNotification.clearWriteBuffer();
        }
    } // addNotification
    
    /**
     * Groups archiving by Server_Date. Each distinct date among used rows gets its own file,
     * server_notifications_MMddyyyy.dta under Greenlight/notifications/archive/server in the home
     * directory. Returns the number of rows moved.
     */
    public int archiveNotifications() {
        // Move all notifications that are delivered or expired to archive
        // Returns number of notifications archived
        int nMoved = 0;
        java.util.Date now = new java.util.Date();
        long lNow = now.getTime();
        
        // Collect all server dates
        ArrayList arDates = new ArrayList();
        // nRecords is read once. Rows are only flagged unused, never removed, so the count and
        // every index stay valid for both passes.
        int nRecords = drvServerNotification.getRecordCount();
        for (int i=0; i < nRecords; i++) {
            if (((Boolean)drvServerNotification.getField(DSRecNotificationUsed, i)).booleanValue()) {
                java.util.Date d = (java.util.Date)drvServerNotification.getField(DSRecNotificationServerDate, i);
                // contains uses Date.equals, which compares millisecond values, matching the
                // getTime test in the copy loop. Dates that differ only in time of day form
                // separate groups that share one file name.
                if (!arDates.contains(d)) arDates.add(d);
            }
        }
        
        // Open notification file for each date and move it
        TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("GreenLight_Notification_By_Filename");
        for (int i=0; i < arDates.size(); i++) {
            java.util.Date d = (java.util.Date)arDates.get(i);
            // A new definition is built from the by-filename definition for each date, and only
            // its FileName is rewritten to that date's archive path.
            TAppDriversObject ado2 = new TAppDriversObject(ado);
            ado2.FileName.setLength(0);       
            ado2.FileName.append(Application.getHomeDir() + "Greenlight/notifications/archive/server/server_notifications_" + dateutil.formatDate(d, "MMddyyyy") + ".dta");
            TBinaryFile drvArchive = new TBinaryFile(Application, ado2, 1, false);
            try {
                drvArchive.makeEditableFile();
                
                // For each matching date & delivered or expired record
                // Add to the open drvArchive file and delete from the active server dataset
                for (int j=0; j < nRecords; j++) {
                    // Each date pass rescans every row, so the work grows as dates times rows. A
                    // row qualifies when it is used, its Server_Date equals this date, and it is
                    // delivered or has its isExpired field set. Rows that are neither stay in the
                    // active file.
                    boolean Used = ((Boolean)drvServerNotification.getField(DSRecNotificationUsed, j)).booleanValue();
                    if (Used && ((java.util.Date)drvServerNotification.getField(DSRecNotificationServerDate, j)).getTime() == d.getTime()) {
                        boolean isDelivered = ((Boolean)drvServerNotification.getField(DSRecNotificationDelivered, j)).booleanValue();
                        boolean isExpired = ((Boolean)drvServerNotification.getField(DSRecNotificationIsExpired, j)).booleanValue();
                        if ((isDelivered || isExpired)) {
                            // The raw record bytes are appended unchanged to a new archive row,
                            // then the active row's used flag is cleared. Later date passes, later
                            // calls and openServerNotificationDriver all skip it from then on.
                            byte[] rec = drvServerNotification.getRecord(j);
                            drvArchive.putRecord(drvArchive.initializeNewRecord(false), rec);
                            
                            // Mark the original as not used in the active server database
                            drvServerNotification.putField(DSRecNotificationUsed, j, Boolean.FALSE);
                            
                            // Update counter
                            nMoved++;
                        }
                    }
                }
                
                // Flush the driver file
                drvArchive.dispose();
                // dispose runs for each date inside the try, so a failure on one date is logged
                // and the remaining dates are still processed. Rows copied before the failure are
                // already flagged unused.
                drvArchive = null;
            }
            catch(Exception e) {
                MainWin.appendToLog("TNofification_ServerSide", "archiveNotifications", Thread.currentThread(), null, 3, "Notification Server: Error archiving notifications: " + e.toString());
            }
        }
        
        drvServerNotification.clearBuffer();            
        
        arDates.clear();        
        
        return nMoved;
    } // archiveNotifications
    
    /**
     * Renders arPendingNotifications as an HTML table, one row per queued entry in queue order.
     * Text fields pass through encodeHtmlText, while the type name, time to live and formatted
     * Server_Time are inserted directly.
     */
    public String dumpPendingNotifications() {
        // Dump pending notifications as an HTML table
        TNotification n;
        StringBuilder sb = new StringBuilder();
        
        sb.append("<table>");
        sb.append("<tr>");
        sb.append("<th align='left'>ID</th>");
        sb.append("<th align='left'>Parent ID</th>");
        sb.append("<th align='left'>Time (MST)</th>");
        sb.append("<th align='left'>Type</th>");
        sb.append("<th align='left'>From</th>");
        sb.append("<th align='left'>To</th>");
        sb.append("<th align='left'>TTL</th>");
        sb.append("<th align='left'>Reply To</th>");
        sb.append("<th align='left'>Attached Filename</th>");
        sb.append("<th align='left'>Data</th>");
        sb.append("</tr>");
        
        for (int i = 0; i < arPendingNotifications.size(); i++)
        {
            n = (TNotification)arPendingNotifications.get(i);
            
            sb.append("<tr>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(n.ID) + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(n.ParentID) + "</td>");
            sb.append("<td>" + dateutil.formatDate(n.Server_Time, "MM-dd-yyyy HH:mm:ss") + "</td>");            
            sb.append("<td>" + n.getTypeName() + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(n.From) + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(n.To) + "</td>");
            sb.append("<td>" + n.TimeToLive + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(n.ReplyTo) + "</td>");
            sb.append("<td>" + TDriverDisplay.encodeHtmlText(n.AttachedFilename) + "</td>");
            String s = n.Data;
            // Data longer than 64 characters is cut to its first 64 plus "...", so 100 characters
            // become 67. The readability test below then checks only that shortened text.
            if (s.length() > 64) s = s.substring(0, 64) + "...";
            boolean isReadable = true;
            for (int j=0; j < s.length(); j++) {
                if (s.charAt(j) > 127) isReadable = false;
            }
            // Any character above 127 in the shortened text shows the whole cell as "(Binary
            // data)" instead of the encoded text.
            if (isReadable) 
                sb.append("<td>" + TDriverDisplay.encodeHtmlText(s) + "</td>");
            else sb.append("<td>(Binary data)</td>");
            sb.append("</tr>");
        }
        
        sb.append("</table>");

        return sb.toString();
    } // dumpPendingNotifications
    
// Inner classes    
    private class TCustomerInfo {
        /**
         * Set when the cache entry is created; nothing here updates it afterwards.
         */
        Date dtLastPing = new Date();
        /**
         * Starts at -1 and is replaced by the constructor with the matched customer row, so every
         * cached entry holds a row index of zero or more.
         */
        int RecordIndex = -1;
        
        TCustomerInfo(int index) {
            RecordIndex = index;
        }
    } // TCustomerInfo
}
