/*
 * Keeps a client-side queue of notifications in a binary driver file, plus an in-memory list of
 * outgoing notifications that the server has not yet receipted. openClientNotificationDriver must
 * run first: it opens the file, resolves the field descriptors that every other method reads and
 * writes through, and reloads unreceipted outgoing records into the pending list. sendNotification
 * writes outgoing records and queues them. addNotification routes each incoming packet: server
 * receipts clear pending entries, delivery confirmations update the original record, and other
 * notifications are stored once by ID and processed on background threads. archiveNotifications
 * later moves finished records into per-day archive files and marks them unused.
 */
package utility.notifications;

import aspect.Aspect;
import aspect.TMainWin;
import aspect.TSystemTrayIcon;

import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFile;
import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.security.TPasswordService;

/**
 * Almost all state is static, so every instance and the static send methods share one driver, one
 * set of field descriptors and one pending list.
 */
public class TNotification_ClientSide
{
	/**
	 * Both initializers run when the class loads and dereference Aspect.MainWin, so the main
	 * window must exist before this class is first touched.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = MainWin.Application;
	/**
	 * Stays null until openClientNotificationDriver runs. Only sendNotification opens it lazily;
	 * the instance methods assume it is already open.
	 */
	public static TBinaryFile drvClientNotification  = null;
	/**
	 * Always true here; it gates the log line written when an incoming notification's data is
	 * moved to an external file.
	 */
	private static boolean LogNotifications = true;

	/**
	 * Field descriptors resolved by name in openClientNotificationDriver. They are null before
	 * that call, so any read or write that happens earlier has no descriptor to use.
	 */
	private static TDriverStructRecord DSRecNotificationUsed = null;
	private static TDriverStructRecord DSRecNotificationID = null;
	private static TDriverStructRecord DSRecNotificationTime = null;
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
	private static TDriverStructRecord DSRecNotificationOutgoing = null;
	private static TDriverStructRecord DSRecNotificationReplyTo = null;
	private static TDriverStructRecord DSRecNotificationPostedToServer = null;
	private static TDriverStructRecord DSRecNotificationParentID = null;
	private static TDriverStructRecord DSRecNotificationParentTime = null;
	private static TDriverStructRecord DSRecNotificationEncryptedPassword = null;
	private static TDriverStructRecord DSRecNotificationTimeToLive = null;
	private static TDriverStructRecord DSRecNotificationExternalFilename = null;
	private static TDriverStructRecord DSRecNotificationAttachedFilename = null;
	private static TDriverStructRecord DSRecNotificationOriginalFilename = null;
	private static TDriverStructRecord DSRecNotificationUserExternalDataFilename = null;
	private static TDriverStructRecord DSRecNotificationServerTime = null;
	private static TDriverStructRecord DSRecNotificationServerDate = null;
	private static TDriverStructRecord DSRecNotificationIsExpired = null;
	private static TDriverStructRecord DSRecNotificationprofile_Created = null;
	private static TDriverStructRecord DSRecNotificationprofile_QueuedForSend = null;
	private static TDriverStructRecord DSRecNotificationprofile_Sent = null;
	private static TDriverStructRecord DSRecNotificationprofile_ReceiptReceived = null;
	private static TDriverStructRecord DSRecNotificationprofile_DeliveryConfirmed = null;
	private static TDriverStructRecord DSRecNotificationprofile_ResponseReceived = null;
	private static TDriverStructRecord DSRecNotificationClient_Processed = null;
	private static TDriverStructRecord DSRecNotificationLast_Attempt = null;
	private static TDriverStructRecord DSRecNotificationDelivery_Attempts = null;

	/**
	 * Holds outgoing TNotification objects in send order. removeNotification takes a position in
	 * this list, so callers must pass the index that matches the notification.
	 */
	public static ArrayList arPendingNotifications = new ArrayList(); //list of notifications that haven't been posted to the server yet.

	/**
	 * Opening is done per construction, and it replaces the shared static driver and descriptors
	 * for every instance.
	 */
	public TNotification_ClientSide() { openClientNotificationDriver(); }

	/**
	 * Disposes the shared static driver, which the static send methods also use.
	 */
	public void dispose() { drvClientNotification.dispose(); }

	public static void openClientNotificationDriver()
	{
		// Only a restart on the server moves the old file aside, into the aspectlogs folder under
		// a timestamped name, so the driver opened below starts from a new file. The result of
		// renameTo is not checked.
		if(MainWin.isRunningOnServer() && MainWin.IsRestart)
		{
			//if this is a restart, back up the client notification driver file
			File OldFile = new File(Application.getHomeDir() + "client_notifications.dta");
			if(OldFile.exists()) OldFile.renameTo(new File(Application.getHomeDir() + "aspectlogs/client_notifications_"+dateutil.formatDate(new Date(),"MMddyyyy_HHmmss")+".dta"));
		}

		// makeEditableFile failures are only printed to the console, and descriptor resolution
		// below still runs against whatever the driver holds.
		TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("GreenLight_Notification_Client");
		drvClientNotification = new TBinaryFile(Application, ado, 1, false);
		try { drvClientNotification.makeEditableFile(); } catch (Exception ex) { System.out.println("Error in openClientNotificationDriver: " + ex.toString()); }
		// Each name must match a field in the driver's structure definition. These descriptors are
		// the only way the rest of the class addresses record fields.
		DSRecNotificationUsed = drvClientNotification.DriverStruct.getField("used");
		DSRecNotificationID = drvClientNotification.DriverStruct.getField("ID");
		DSRecNotificationTime = drvClientNotification.DriverStruct.getField("Time");
		DSRecNotificationDelivered = drvClientNotification.DriverStruct.getField("delivered");
		DSRecNotificationTo = drvClientNotification.DriverStruct.getField("to");
		DSRecNotificationFrom = drvClientNotification.DriverStruct.getField("from");
		DSRecNotificationToName = drvClientNotification.DriverStruct.getField("to_name");
		DSRecNotificationFromName = drvClientNotification.DriverStruct.getField("from_name");
		DSRecNotificationDiskIndex = drvClientNotification.DriverStruct.getField("diskindex");
		DSRecNotificationType = drvClientNotification.DriverStruct.getField("type");
		DSRecNotificationData = drvClientNotification.DriverStruct.getField("data");
		DSRecNotificationDeliveryConfirmed = drvClientNotification.DriverStruct.getField("Delivery_Confirmed");
		DSRecNotificationDeliveryTime = drvClientNotification.DriverStruct.getField("Delivery_Time");
		DSRecNotificationDeliveryTimeLocal = drvClientNotification.DriverStruct.getField("Delivery_Time_Local");
		DSRecNotificationOutgoing = drvClientNotification.DriverStruct.getField("IsOutgoing");
		DSRecNotificationReplyTo = drvClientNotification.DriverStruct.getField("ReplyTo");
		DSRecNotificationPostedToServer = drvClientNotification.DriverStruct.getField("Posted_To_Server");
		DSRecNotificationParentID = drvClientNotification.DriverStruct.getField("ParentID");
		DSRecNotificationParentTime = drvClientNotification.DriverStruct.getField("ParentTime");
		DSRecNotificationEncryptedPassword = drvClientNotification.DriverStruct.getField("Encrypted_Password");
		DSRecNotificationTimeToLive = drvClientNotification.DriverStruct.getField("Time_To_Live");
		DSRecNotificationExternalFilename = drvClientNotification.DriverStruct.getField("External_Filename");
		DSRecNotificationAttachedFilename = drvClientNotification.DriverStruct.getField("Attached_Filename");
		DSRecNotificationOriginalFilename = drvClientNotification.DriverStruct.getField("Original_Filename");
		DSRecNotificationUserExternalDataFilename = drvClientNotification.DriverStruct.getField("User_External_DataFilename");
		DSRecNotificationServerTime = drvClientNotification.DriverStruct.getField("Server_Time");
		DSRecNotificationServerDate = drvClientNotification.DriverStruct.getField("Server_Date");
		DSRecNotificationIsExpired = drvClientNotification.DriverStruct.getField("isExpired");
		DSRecNotificationprofile_Created = drvClientNotification.DriverStruct.getField("profile_Created");
		DSRecNotificationprofile_QueuedForSend = drvClientNotification.DriverStruct.getField("profile_QueuedForSend");
		DSRecNotificationprofile_Sent = drvClientNotification.DriverStruct.getField("profile_Sent");
		DSRecNotificationprofile_ReceiptReceived = drvClientNotification.DriverStruct.getField("profile_ReceiptReceived");
		DSRecNotificationprofile_DeliveryConfirmed = drvClientNotification.DriverStruct.getField("profile_DeliveryConfirmed");
		DSRecNotificationprofile_ResponseReceived = drvClientNotification.DriverStruct.getField("profile_ResponseReceived");
		DSRecNotificationClient_Processed = drvClientNotification.DriverStruct.getField("Client_Processed");
		DSRecNotificationLast_Attempt = drvClientNotification.DriverStruct.getField("Last_Attempt");
		DSRecNotificationDelivery_Attempts = drvClientNotification.DriverStruct.getField("Delivery_Attempts");

		//Populate the TNotification array with pending notifications from the client notification queue
		int maxrec = drvClientNotification.getRecordCount();
		// Scans every record slot, including unused ones; the Used flag filters those out.
		for(int i = 0; i < maxrec; i++)
		{
			boolean Used   = ((Boolean)drvClientNotification.getField(DSRecNotificationUsed, i)).booleanValue();
			boolean PostedToServer   = ((Boolean)drvClientNotification.getField(DSRecNotificationPostedToServer, i)).booleanValue();
			boolean Outgoing = ((Boolean)drvClientNotification.getField(DSRecNotificationOutgoing, i)).booleanValue();
			// Only live outgoing records without a server receipt are reloaded. Incoming records,
			// and outgoing ones already marked Posted_To_Server, stay on disk only.
			if(Used && Outgoing && !PostedToServer)
			{
				String ID   = (String)drvClientNotification.getField(DSRecNotificationID, i);
				Date aTime = (Date)drvClientNotification.getField(DSRecNotificationTime, i);
				String To   = (String)drvClientNotification.getField(DSRecNotificationTo, i);
				String From = (String)drvClientNotification.getField(DSRecNotificationFrom, i);
				int Type    = ((Integer)drvClientNotification.getField(DSRecNotificationType, i)).intValue();
				String Data = (String)drvClientNotification.getField(DSRecNotificationData, i);
				String ReplyTo = (String)drvClientNotification.getField(DSRecNotificationReplyTo, i);
				String ParentID = (String)drvClientNotification.getField(DSRecNotificationParentID, i);
				String encryptedPW = (String)drvClientNotification.getField(DSRecNotificationEncryptedPassword, i);
				int timeToLive = ((Integer)drvClientNotification.getField(DSRecNotificationTimeToLive, i)).intValue();
				Date serverTime = (Date)drvClientNotification.getField(DSRecNotificationServerTime, i);

				// The record index i goes in the argument position where sendNotification passes
				// -1 before it later assigns DiskIndex. This lets a later receipt flag this exact
				// record.
				TNotification n = new TNotification(ID, From, To, Type, Data, i, ReplyTo, ParentID, aTime, encryptedPW, timeToLive);
				n.Server_Time = serverTime;

				// Expired records are skipped here but not flagged on disk. They keep Used,
				// Outgoing and unposted, so every later open examines them again.
				if(!n.isExpired())
				{
					n.ExternalFilename = (String)drvClientNotification.getField(DSRecNotificationExternalFilename, i);
					String AttachedFilename = (String)drvClientNotification.getField(DSRecNotificationAttachedFilename, i);
					// The attachment and original filename are taken only when the stored
					// attachment name is non-blank; otherwise both keep the values the constructor
					// gave.
					if(AttachedFilename.trim().length() > 0)
					{
						n.AttachedFilename = AttachedFilename;
						n.OriginalFilename = (String)drvClientNotification.getField(DSRecNotificationOriginalFilename, i);
					}
					n.UserExternalDataFilename = (String)drvClientNotification.getField(DSRecNotificationUserExternalDataFilename, i);
					arPendingNotifications.add(n);
					MainWin.appendToLog("TNotification_ClientSide", "openClientNotificationDriver", Thread.currentThread(), null, 3, "Notification Client: Read pending notification: " + n.toString());
				}
			}
		}
	}

	/**
	 * Shortest form: no parent, no attachment and no user external data file.
	 */
	public static TNotification sendNotification(String To, int Type, String Data, int TimeToLive)
	{
		return sendNotification(To, Type, Data, "", TimeToLive, "", "");
	}
	/**
	 * Delegates with an empty user external data filename.
	 */
	public static TNotification sendNotification(String To, int Type, String Data, String ParentID, int TimeToLive, String AttachedFilename, String OriginalFilename)
	{
		return sendNotification(To, Type, Data, ParentID, TimeToLive, AttachedFilename, OriginalFilename, "");

	}
	/**
	 * Builds a new outgoing notification. The ID is a fresh 16-character salt and the sender is
	 * the application's hash ID. It carries the current time and an encrypted password, and its
	 * disk index is -1 until sendNotification(n) stores it.
	 */
	public static TNotification sendNotification(String To, int Type, String Data, String ParentID, int TimeToLive, String AttachedFilename, String OriginalFilename, String UserExternalDataFilename)
	{
		//if To is "Development", retrieve the Notification ID from the token manager
		String dest = To;
		if(To.equalsIgnoreCase("Development")) dest = Application.getTokenValue("AspectDevelopmentNotificationID");

		TNotification n = new TNotification(TPasswordService.generateSalt(16), Application.getAspectHashID(), dest, Type, Data, -1, "", ParentID, new Date(), TNotification.encryptPassword(), TimeToLive);
		n.setUserExternalDataFilename(UserExternalDataFilename);
		// A blank AttachedFilename leaves both attachment fields at their constructor values. When
		// it is set, the name goes through setAttachedFilename while OriginalFilename is assigned
		// directly.
		if(AttachedFilename.trim().length() > 0)
		{
			n.setAttachedFilename(AttachedFilename);
			n.OriginalFilename = OriginalFilename;
		}
		return sendNotification(n);
	}
	/**
	 * Pings skip the whole file block, so they are only held in the pending list and keep whatever
	 * DiskIndex they arrived with. All other types get a disk record before being queued.
	 */
	public static TNotification sendNotification(TNotification n)
	{
		if(drvClientNotification == null) openClientNotificationDriver();
		if(n.Type != TNotification.NOTIFICATION_PING)
		{
			//If the notification data is over 1 KB, save the contents to a file and save the reference to the file in the notification
			if(n.Data.length() >= 1024)
			{
				// A random 16-character name under the home notifications folder holds the full
				// data. Unlike addNotification, the record below still stores the full Data as
				// well.
				n.ExternalFilename = Application.getHomeDir() + "greenlight/notifications/" + TPasswordService.generateSalt(16) + ".$$$";
				TAsciiOutput.writeContent(n.ExternalFilename, n.Data);
			}
			// rec is the slot index that every putField below writes into, and it becomes
			// n.DiskIndex at the end.
			int rec = drvClientNotification.initializeNewRecord(true);
			drvClientNotification.putField(DSRecNotificationTime, rec, n.Time);
			drvClientNotification.putField(DSRecNotificationID, rec, n.ID);
			drvClientNotification.putField(DSRecNotificationFrom, rec, n.From);
			drvClientNotification.putField(DSRecNotificationTo, rec, n.To);
			drvClientNotification.putField(DSRecNotificationFromName, rec, n.FromName);
			drvClientNotification.putField(DSRecNotificationToName, rec, n.ToName);
			drvClientNotification.putField(DSRecNotificationType, rec, new Integer(n.Type));
			drvClientNotification.putField(DSRecNotificationData, rec, n.Data.toString());
			drvClientNotification.putField(DSRecNotificationParentID, rec, n.ParentID);
			drvClientNotification.putField(DSRecNotificationOutgoing, rec, Boolean.TRUE);
			drvClientNotification.putField(DSRecNotificationTimeToLive, rec, new Integer(n.TimeToLive));
			drvClientNotification.putField(DSRecNotificationExternalFilename, rec, n.ExternalFilename);
			drvClientNotification.putField(DSRecNotificationAttachedFilename, rec, n.AttachedFilename);
			// Only the name and extension that dosutil extracts are stored, so the directory part
			// of the original path is dropped.
			drvClientNotification.putField(DSRecNotificationOriginalFilename, rec, dosutil.getFileName(n.OriginalFilename) + dosutil.getFileExt(n.OriginalFilename));
			drvClientNotification.putField(DSRecNotificationUserExternalDataFilename, rec, n.UserExternalDataFilename);
			drvClientNotification.putField(DSRecNotificationprofile_QueuedForSend, rec, new Date());
			//Check to see if we have a parent ID
			if(n.ParentID.length() > 0)
			{
				//Check to see if we can find a corresponding parent in the client queue
				int prec = drvClientNotification.getMatchingRecord("ID=\"" + n.ParentID + "\"", 0);
				// If the parent ID is not found in the client file, ParentTime is left as
				// initializeNewRecord set it.
				if(prec >= 0) drvClientNotification.putField(DSRecNotificationParentTime, rec, drvClientNotification.getField(DSRecNotificationTime, prec));
			}
			else
			{
				//Set the parent time the same as notification (i.e. we are doing a lookup on parent time).
				drvClientNotification.putField(DSRecNotificationParentTime, rec, n.Time);
			}
			// When sender and recipient are the same (case-insensitive), the record is marked
			// delivered at once with identical server and local delivery times.
			if(n.From.equalsIgnoreCase(n.To))
			{
				//Delivery is automatic, so "confirm" delivery immediately
				drvClientNotification.putField(DSRecNotificationDeliveryConfirmed, rec, Boolean.TRUE);
				Date dt = new Date();
				drvClientNotification.putField(DSRecNotificationDeliveryTime, rec, dt);
				drvClientNotification.putField(DSRecNotificationDeliveryTimeLocal, rec, dt);
			}
			// Flushes the record's writes, then stamps ClientNotificationModified with the current
			// time.
			drvClientNotification.clearWriteBuffer();
			setModifiedToken();
			// DiskIndex is set only after the record is complete. A receipt matched through the
			// pending list uses it to flag this slot.
			n.DiskIndex = rec;
		}
		// Every type is queued here, including pings that were not written to disk.
		arPendingNotifications.add(n);
		return n;
	}
	/**
	 * Finds the record by ID rather than DiskIndex. The ID sits inside double quotes in the match
	 * expression, so it must not itself contain a quote. A miss is only logged.
	 */
	public void recordTimeSent(TNotification n)
	{
		int rec = drvClientNotification.getMatchingRecord("ID=\"" + n.ID + "\"", 0);
		if(rec >= 0)
		{
			drvClientNotification.putField(DSRecNotificationprofile_Sent, rec, new Date());
			// dtLastAttempt and Attempts come from the in-memory object, so the caller updates
			// them before calling this.
			drvClientNotification.putField(DSRecNotificationLast_Attempt, rec, n.dtLastAttempt);
			drvClientNotification.putField(DSRecNotificationDelivery_Attempts, rec, new Integer(n.Attempts));
		}
		else
		{
			MainWin.appendToLog("TNotification_ClientSide", "recordTimeSent", Thread.currentThread(), null, 3, "Notification Client: Could not locate notification to record time sent: " + n.ID);
		}
	}
	/**
	 * NotificationParentID names the original outgoing notification whose record gets the response
	 * timestamp.
	 */
	public void recordTimeResponseReceived(String NotificationParentID)
	{
		int rec = drvClientNotification.getMatchingRecord("ID=\"" + NotificationParentID + "\"", 0);
		if(rec >= 0)
		{
			drvClientNotification.putField(DSRecNotificationprofile_ResponseReceived, rec, new Date());
		}
		else
		{
			MainWin.appendToLog("TNotification_ClientSide", "recordTimeResponseReceived", Thread.currentThread(), null, 3, "Notification Client: Could not locate notification to record time response received: " + NotificationParentID);
		}
	}
	/**
	 * index must be n's position in arPendingNotifications; it is removed by position even when n
	 * has no disk record (DiskIndex < 0).
	 */
	public void removeNotification(TNotification n, int index)
	{
		if(n.DiskIndex >= 0)
		{
			drvClientNotification.putField(DSRecNotificationPostedToServer, n.DiskIndex, Boolean.TRUE);
			drvClientNotification.putField(DSRecNotificationprofile_ReceiptReceived, n.DiskIndex, new Date());
			drvClientNotification.clearWriteBuffer();
			if(n.isDiagnostic()) { MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client+: Removed from queue: " + n.ID); }
		}
		arPendingNotifications.remove(index);
	}
	/**
	 * The constructor parses the raw Data string into a notification, which then takes the normal
	 * dispatch path.
	 */
	public TNotification addNotification(String Data)
	{
		TNotification n = new TNotification(Data);
		return addNotification(n);
	}
	/**
	 * Dispatches by type. Receipts and invalid packets return null; recipient lists, restart
	 * messages, delivery confirmations and stored notifications return n.
	 */
	public TNotification addNotification(TNotification n)
	{
		// The receipt's ID is compared case-insensitively with each pending entry. Only the first
		// match is handled, and returning at once means the removal cannot disturb the loop, whose
		// bound was read beforehand.
		if(n.Type == TNotification.NOTIFICATION_SERVER_RECEIPT)
		{
			//This is just a message from the server receipting that it has received the packet. Remove it from the unsent list.
			int maxrec = arPendingNotifications.size();
			for(int i=0; i < maxrec; i++)
			{
				TNotification nc = (TNotification)arPendingNotifications.get(i);
				if(nc.ID.equalsIgnoreCase(n.ID))
				{
					// Entries without a disk record, such as pings sent from this class, are
					// dropped from the list with no file update.
					if(nc.DiskIndex >= 0)
					{
						drvClientNotification.putField(DSRecNotificationPostedToServer, nc.DiskIndex, Boolean.TRUE);
						drvClientNotification.putField(DSRecNotificationprofile_ReceiptReceived, nc.DiskIndex, new Date());
						drvClientNotification.clearWriteBuffer();
						if(LogNotifications) {}
						if(n.isDiagnostic()) {MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client+: Removed from queue: " + nc.ID); }
					}
					arPendingNotifications.remove(i);
					return null; //this will simply remove the notification and not add it as an incoming notification
				}
			}
			// When no pending entry matches, the modified token is still stamped before the miss
			// is logged.
			setModifiedToken();
			MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Could not find object to record server receipt: " + n.toString());
			return null;
		}
		else
		{
			// Notifications that fail validation skip all handling, reach the log in the trailing
			// else, and return null.
			if(n.IsValid)
			{
				// A recipient list overwrites the data of the matching record and marks it posted,
				// then writes the list to a CSV file. It is never stored as a new incoming record.
				if(n.Type == TNotification.NOTIFICATION_GET_RECIPIENT_LIST)
				{
					MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Recipient list. " + n.Data);
					int rec = drvClientNotification.getMatchingRecord("ID=\"" + n.ID + "\"", 0);
					if(rec >= 0)
					{
						drvClientNotification.putField(DSRecNotificationData, rec, n.Data);
						drvClientNotification.putField(DSRecNotificationPostedToServer, rec, new Boolean(true));
					}
					String recipientListPath = Application.getHomeDir() + "recipient_list.csv";
					try
					{
						TFile aFile = new TFile(recipientListPath);
						aFile.validatePathToFile(true);
						// The old file is deleted first so a shorter list leaves no trailing
						// bytes. writeBytes keeps only the low byte of each char, and the
						// tab-to-CRLF replacement turns "a\tb" into the two lines "a" and "b".
						if(aFile.exists()) aFile.delete();
						RandomAccessFile rafRecipientList = new RandomAccessFile(recipientListPath, "rwd");
						rafRecipientList.writeBytes(charutil.replaceAllSubstrings(n.Data, "\t", "\r\n"));
						rafRecipientList.close();
					}
					catch(Exception ex) { System.out.println("Error writing recipient list to " + recipientListPath + " " + ex.toString()); }
					return n;
				}

				//Handle post to client queue
				if((n.Data.toUpperCase().indexOf("RESTARTED NOTIFICATION SERVER") >= 0) || (n.Data.toUpperCase().indexOf("RESTARTED SOCKET QUEUE") >= 0))
				{
					//"restarted notification server" and "restarted socket queue" notifications are not queued
					return n;
				}
				else
				{
					// A confirmation carries the original notification's ID, and its Data is the
					// server delivery time in MMddyyyy HHmmss form, parsed into Delivery_Time.
					if(n.Type == TNotification.NOTIFICATION_DELIVERY_CONFIRMED)
					{
						int rec = drvClientNotification.getMatchingRecord("ID=\"" + n.ID + "\"", 0);
						if(rec >= 0)
						{
							//This notification may be removed from the client notification queue
							drvClientNotification.putField(DSRecNotificationDeliveryConfirmed, rec, Boolean.TRUE);
							Date DeliveryTime = dateutil.parseDate(n.Data, "MMddyyyy HHmmss");
							drvClientNotification.putField(DSRecNotificationDeliveryTime, rec, DeliveryTime);
							drvClientNotification.putField(DSRecNotificationDeliveryTimeLocal, rec, new Date());
							drvClientNotification.putField(DSRecNotificationprofile_DeliveryConfirmed, rec, new Date());
							// For a reply (non-empty ParentID) the confirmation also counts as the
							// response, so profile_ResponseReceived is stamped too.
							if(n.ParentID.length() > 0)
							{
								drvClientNotification.putField(DSRecNotificationprofile_ResponseReceived, rec, new Date());
							}
							drvClientNotification.putField(DSRecNotificationPostedToServer, rec, Boolean.TRUE);
							// The parent's time is copied only when the parent is a different
							// record, which avoids looking the record up as its own parent.
							if(n.ParentID.length() > 0 && !n.ParentID.equalsIgnoreCase(n.ID))
							{
								//Check to see if we can find a corresponding parent in the client queue
								int prec = drvClientNotification.getMatchingRecord("ID=\"" + n.ParentID + "\"", 0);
								if(prec >= 0) drvClientNotification.putField(DSRecNotificationParentTime, rec, drvClientNotification.getField(DSRecNotificationTime, prec));
							}
							drvClientNotification.clearWriteBuffer();
						}
						// Stamped whether or not the record was found.
						setModifiedToken();

						//We no longer need to keep the notification in the local pending object queue
						for(int i=0; i < arPendingNotifications.size(); i++)
						{
							TNotification nc = (TNotification)arPendingNotifications.get(i);
							if(nc.ID.equalsIgnoreCase(n.ID) && nc.DiskIndex >= 0)
							{
								//Remove the object from the pending objects list
								arPendingNotifications.remove(i--);
							}
						}
					}
					else
					{
						//Save the notification to the client queue
						int rec = drvClientNotification.getMatchingRecord("ID=\"" + n.ID + "\"", 0);
						if(rec < 0)
						{
							rec = drvClientNotification.initializeNewRecord(true);
							String sNotification = n.Data;
							// Large data goes to a file, and the record keeps only a summary. For
							// Data "Subject=Hello&body=..." the record stores "Subject=Hello";
							// without a Subject parameter it stores the first 128 characters.
							// n.Data itself stays whole for processing.
							if(n.Data.length() >= 1024)
							{
								//If the notification data is over 1 KB, save the contents to a file and save the reference to the file in the notification
								n.ExternalFilename = Application.getHomeDir() + "greenlight/notifications/" + TPasswordService.generateSalt(16) + ".$$$";
								TAsciiOutput.writeContent(n.ExternalFilename, n.Data);
								String sSubject = charutil.getParamValue(n.Data, "Subject", '&');
								if(sSubject.length() > 0) sNotification = "Subject=" + sSubject;
								else sNotification = n.Data.substring(0, Math.min(128, n.Data.length()));
								if(LogNotifications) { MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Saved notification to file: " + n.ID + " Filename=" + n.ExternalFilename); }
							}
							drvClientNotification.putField(DSRecNotificationID, rec, n.ID);
							drvClientNotification.putField(DSRecNotificationTime, rec, n.Time);
							drvClientNotification.putField(DSRecNotificationServerTime, rec, n.Server_Time);
							drvClientNotification.putField(DSRecNotificationFrom, rec, n.From);
							drvClientNotification.putField(DSRecNotificationTo, rec, n.To);
							drvClientNotification.putField(DSRecNotificationFromName, rec, n.FromName);
							drvClientNotification.putField(DSRecNotificationToName, rec, n.ToName);
							drvClientNotification.putField(DSRecNotificationType, rec, new Integer(n.Type));
							drvClientNotification.putField(DSRecNotificationData, rec, sNotification);
							// Marked incoming, so openClientNotificationDriver never reloads it
							// into the pending list.
							drvClientNotification.putField(DSRecNotificationOutgoing, rec, Boolean.FALSE);
							drvClientNotification.putField(DSRecNotificationReplyTo, rec, n.ReplyTo);
							drvClientNotification.putField(DSRecNotificationParentID, rec, n.ParentID);
							// ParentTime defaults to the notification's own time and is replaced
							// below when a parent record is found.
							drvClientNotification.putField(DSRecNotificationParentTime, rec, n.Time);

							drvClientNotification.putField(DSRecNotificationExternalFilename, rec, n.ExternalFilename);
							drvClientNotification.putField(DSRecNotificationAttachedFilename, rec, n.AttachedFilename);
							drvClientNotification.putField(DSRecNotificationOriginalFilename, rec, n.OriginalFilename);
							if(TNotification.DebugNotifications) MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Saved notification to file: " + n.ID);

							TNotification np = n; //set a pointer to the notification object so we can reference it in the thread
							// Processing runs on a minimum-priority thread so this caller is not
							// held up. waitForThreadCount runs before start and may block here,
							// and a failed start is only logged.
							Thread t1 = new Thread()
							{
								public void run()
								{
									if(TNotification.DebugNotifications) MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Calling processNotification() for ID=" + np.ID);
									n.processNotification();
								}
							};
							t1.setName("ProcessNotification1");
							t1.setPriority(Thread.MIN_PRIORITY);
							try
							{
								TFormulaEvaluator.waitForThreadCount();
								t1.start();
							} catch(Exception ex) { MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), ex, 4, "Notification Client: Could not start thread to process notification."); }
						}
						else
						{
							// On a repeat arrival only the attachment names are refreshed; the
							// stored data and times are kept.
							drvClientNotification.putField(DSRecNotificationAttachedFilename, rec, n.AttachedFilename);
							drvClientNotification.putField(DSRecNotificationOriginalFilename, rec, n.OriginalFilename);
							//Already processed the notification, let's make sure it has been run.
							boolean Processed = ((Boolean)drvClientNotification.getField(DSRecNotificationClient_Processed, rec)).booleanValue();
							// Client_Processed is set before the thread starts, so a later repeat
							// with the same ID does not start a second run while this one may
							// still be working.
							if(!Processed)
							{
								//The notification hasn't been processed yet
								drvClientNotification.putField(DSRecNotificationClient_Processed, rec, new Boolean(true));

								TNotification np = n; //set a pointer to the notification object so we can reference it in the thread
								if(TNotification.DebugNotifications) MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Creating thread to process notification for ID=" + np.ID);
								Thread t2 = new Thread()
								{
									public void run()
									{
										if(TNotification.DebugNotifications) MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Calling processNotification for ID=" + np.ID);
										np.processNotification();
										if(TNotification.DebugNotifications) MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Finished processNotification for ID=" + np.ID);
									}
								};
								t2.setName("ProcessNotification2");
								t2.setPriority(Thread.MIN_PRIORITY);
								try
								{
									t2.start();
								} catch(Exception ex) { MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), ex, 4, "Notification Client: Could not start thread to process notification."); }
							}
						}

						//Check to see if we have a parent ID
						if(n.ParentID.length() > 0 && n.ParentID.indexOf('"') < 0)
						{
							//Check to see if we can find a corresponding parent in the client queue
							int prec = drvClientNotification.getMatchingRecord("ID=\"" + n.ParentID + "\"", 0);
							if(prec >= 0)
							{
								drvClientNotification.putField(DSRecNotificationParentTime, rec, drvClientNotification.getField(DSRecNotificationTime, prec));
								drvClientNotification.putField(DSRecNotificationParentTime, rec, drvClientNotification.getField(DSRecNotificationTime, prec));

								// If the parent named a user external data file, the reply's
								// content is delivered there. It is copied from this
								// notification's external file when one exists, or written from
								// Data otherwise.
								String sUserExternalDataFilename = (String)drvClientNotification.getField(DSRecNotificationUserExternalDataFilename, prec);
								if(sUserExternalDataFilename.trim().length() > 0)
								{
									//The parent notification had an external data filename specified. If we have an external filename, copy it, otherwise save the notification contents
									if(n.ExternalFilename.trim().length() > 0)
									{
										dosutil.copyFile(n.ExternalFilename, sUserExternalDataFilename, false);
									}
									else
									{
										//Save the contents to the external data filename
										TAsciiOutput.writeContent(sUserExternalDataFilename, n.Data);
									}
								}
							}
						}
						// Runs for both new and repeated notifications, after all record writes
						// including the parent-time update.
						drvClientNotification.clearWriteBuffer();
						setModifiedToken();

						// A truthy "balloon" parameter in the &-separated data shows a tray
						// balloon with the "text" parameter. This also happens on repeat arrivals.
						if(charutil.boolval(charutil.getParamValue(n.Data, "balloon", '&')))
						{
							TSystemTrayIcon.showBalloon("", charutil.getParamValue(n.Data, "text", '&'), "");
						}
					}

					return n;
				}
			}
			else MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client: Ignored invalid notification.");
		}
		// Reached only by notifications that failed validation.
		return null;
	}

	/**
	 * Each stage time is a millisecond difference cast to int, and its share is taken of the total
	 * from Created to ResponseReceived. For example, with Created at 0 ms, Queued at 500 ms and
	 * Response at 2000 ms, the Queued line shows 500 and 25%. The report goes to standard output.
	 */
	public void outputProfileInfo(String notificationID)
	{
		// A missing ID is only logged; nothing is printed.
		int prec = drvClientNotification.getMatchingRecord("ID=\"" + notificationID + "\"", 0);
		if(prec >= 0)
		{
			//Print the profiling timestamps and the time spent between each stage
			Date aCreated = (Date)drvClientNotification.getField(DSRecNotificationprofile_Created, prec);
			Date aQueuedForSend = (Date)drvClientNotification.getField(DSRecNotificationprofile_QueuedForSend, prec);
			Date aSent = (Date)drvClientNotification.getField(DSRecNotificationprofile_Sent, prec);
			Date aReceiptReceived = (Date)drvClientNotification.getField(DSRecNotificationprofile_ReceiptReceived, prec);
			Date aDeliveryConfirmed = (Date)drvClientNotification.getField(DSRecNotificationprofile_DeliveryConfirmed, prec);
			Date aResponseReceived = (Date)drvClientNotification.getField(DSRecNotificationprofile_ResponseReceived, prec);
			DateFormat df = DateFormat.getInstance();
			((SimpleDateFormat)df).applyPattern("HH:mm:ss:SSS");
			int timeTotal = (int)(aResponseReceived.getTime() - aCreated.getTime());
			int timeCreated2QueuedForSend = (int)(aQueuedForSend.getTime() - aCreated.getTime());
			int timeQueuedForSend2Sent = (int)(aSent.getTime() - aQueuedForSend.getTime());
			int timeSent2ReceiptReceived  = (int)(aReceiptReceived.getTime() - aSent.getTime());
			int timeReceiptReceived2DeliveryConfirmed = (int)(aDeliveryConfirmed.getTime() - aReceiptReceived.getTime());
			int timeDeliveryConfirmed2ResponseReceived = (int)(aResponseReceived.getTime() - aDeliveryConfirmed.getTime());
			String sMsg = "============================================================\n";
			sMsg = sMsg + "Profile Notification ID: " + notificationID + "\n";
			sMsg = sMsg + "============================================================\n";
			sMsg = sMsg + "Created \t" + df.format(aCreated) + "\n";
			sMsg = sMsg + "Queued  \t" + df.format(aQueuedForSend) + "\t" + timeCreated2QueuedForSend + "\t" + charutil.formatNumber((float)timeCreated2QueuedForSend/timeTotal, "#.##%") + "\n";
			sMsg = sMsg + "Sent    \t" + df.format(aSent) + "\t" + timeQueuedForSend2Sent + "\t" + charutil.formatNumber((float)timeQueuedForSend2Sent/timeTotal, "#.##%") + "\n";
			sMsg = sMsg + "Receipt \t" + df.format(aReceiptReceived) + "\t" + timeSent2ReceiptReceived + "\t" + charutil.formatNumber((float)timeSent2ReceiptReceived/timeTotal, "#.##%") + "\n";
			sMsg = sMsg + "Delivery\t" + df.format(aDeliveryConfirmed) + "\t" + timeReceiptReceived2DeliveryConfirmed + "\t"  + charutil.formatNumber((float)timeReceiptReceived2DeliveryConfirmed/timeTotal, "#.##%") + "\n";
			sMsg = sMsg + "Response\t" + df.format(aResponseReceived) + "\t" + timeDeliveryConfirmed2ResponseReceived + "\t"  + charutil.formatNumber((float)timeDeliveryConfirmed2ResponseReceived/timeTotal, "#.##%") + "\n";
			sMsg = sMsg + "        \t            \t" + timeTotal;
			System.out.println(sMsg);
		}
		else MainWin.appendToLog("TNotification_ClientSide", "outputProfileInfo", Thread.currentThread(), null, 3, "Notification Client: Cannot locate notification to output profile info: " + notificationID);
	}

	/**
	 * Matches on ParentID, not ID, so it returns the first reply to the given notification,
	 * without checking Used. The result comes from the external file when one is named, otherwise
	 * from the stored data, and is null when no reply exists.
	 */
	public String getNotificationContent(String notificationID)
	{
		int maxrec = drvClientNotification.getRecordCount();
		for(int i = 0; i < maxrec; i++)
		{
			String ParentID = (String)drvClientNotification.getField(DSRecNotificationParentID, i);
			if(ParentID.equalsIgnoreCase(notificationID))
			{
				String content = (String)drvClientNotification.getField(DSRecNotificationExternalFilename, i);
				if(content.length() > 0) { return TAsciiInput.getContent(content); }
				else { return (String)drvClientNotification.getField(DSRecNotificationData, i); }
			}
		}
		return null;
	}

	/**
	 * The token holds the current time as HH:mm:ss:SSS, so readers of ClientNotificationModified
	 * see a new value each time the queue is changed.
	 */
	public static void setModifiedToken() { Application.setTokenValue("ClientNotificationModified", dateutil.formatDate(new Date(), "HH:mm:ss:SSS")); }

	/**
	 * Marks the notification and all its direct replies (matched by ParentID) unused, rather than
	 * removing slots, and returns how many records were marked. The pending-list loop advances i
	 * only when nothing was removed at that position.
	 */
	public int deleteNotification(String anID)
	{
		int iRemoved = 0;
		int maxrec = drvClientNotification.getRecordCount();
		for(int i = 0; i < maxrec; i++)
		{
			String sID = (String)drvClientNotification.getField(DSRecNotificationID, i);
			String sParentID = (String)drvClientNotification.getField(DSRecNotificationParentID, i);
			if(sID.equalsIgnoreCase(anID) || sParentID.equalsIgnoreCase(anID))
			{
				drvClientNotification.putField(DSRecNotificationUsed, i, new Boolean(false));
				iRemoved++;
			}
		}
		drvClientNotification.clearWriteBuffer();
		setModifiedToken();

		//Remove the object from the pending objects list
		for(int i=0; i < arPendingNotifications.size();)
		{
			TNotification nc = (TNotification)arPendingNotifications.get(i);
			if(nc.ID.equalsIgnoreCase(anID) || nc.ParentID.equalsIgnoreCase(anID)) arPendingNotifications.remove(i);
			else i++;
		}
		return iRemoved;
	}

	/**
	 * First collects the distinct ServerDate values of used records; contains relies on
	 * Date.equals, which compares exact millisecond values. Then one archive file per date
	 * receives the qualifying raw records, and each copied record is marked unused in the client
	 * file.
	 */
	public int archiveNotifications()
	{
		int iArchived = 0;
		long lThresholdDate;
		lThresholdDate = new Date().getTime();

		ArrayList arDates = new ArrayList();
		int maxrec = drvClientNotification.getRecordCount();
		for(int i = 0; i < maxrec; i++)
		{
			boolean Used = ((Boolean)drvClientNotification.getField(DSRecNotificationUsed, i)).booleanValue();
			if(Used)
			{
				Date recDate = (Date)drvClientNotification.getField(DSRecNotificationServerDate, i);
				if(!arDates.contains(recDate)) arDates.add(recDate);
			}
		}

		//Now that we have all the unique notification dates, archive the notifications to a different file
		TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("GreenLight_Notification_By_Filename");
		for(int j = 0; j < arDates.size(); j++)
		{
			Date theDate = (Date)arDates.get(j);
			// Each date gets a new driver object built from the archive template, with its
			// FileName buffer emptied and set to a file named by the date in MMddyyyy form.
			TAppDriversObject aDriversObject = new TAppDriversObject(ado);
			aDriversObject.FileName.setLength(0);
			aDriversObject.FileName.append(Application.getHomeDir() + "Greenlight/notifications/archive/client/client_notifications_" + dateutil.formatDate(theDate,"MMddyyyy") + ".dta");
			TBinaryFile drvArchive = new TBinaryFile(Application, aDriversObject, 1, false);
			try
			{
				// If the archive cannot be opened or written, the exception is logged and the
				// records for that date stay in the client file. dispose is skipped for that
				// archive.
				drvArchive.makeEditableFile();

				for(int i = 0; i < maxrec; i++)
				{
					boolean Used = ((Boolean)drvClientNotification.getField(DSRecNotificationUsed, i)).booleanValue();
					if(Used)
					{
						Date ServerDate = (Date)drvClientNotification.getField(DSRecNotificationServerDate, i);
						// Exact millisecond equality, matching how the dates were collected above.
						if(ServerDate.getTime() == theDate.getTime())
						{
							boolean isDelivered = ((Boolean)drvClientNotification.getField(DSRecNotificationDelivered, i)).booleanValue();
							boolean isExpired = ((Boolean)drvClientNotification.getField(DSRecNotificationIsExpired, i)).booleanValue();
							boolean isOutgoing = ((Boolean)drvClientNotification.getField(DSRecNotificationOutgoing, i)).booleanValue();
							// Incoming records are always archived. Outgoing ones are archived
							// only once delivered or expired, so unfinished sends stay in the
							// client queue.
							if(isDelivered || isExpired || !isOutgoing)
							{
								// The record is copied as raw bytes, so the archive file must
								// share the client file's record layout.
								byte byteNotificationRecord[] = drvClientNotification.getRecord(i);
								int RecCopy = drvArchive.initializeNewRecord(false);
								drvArchive.putRecord(RecCopy, byteNotificationRecord);
								// Used is cleared only after the copy has been written, so a
								// failure during the copy leaves the record in place.
								drvClientNotification.putField(DSRecNotificationUsed, i, new Boolean(false));
								iArchived++;
							}
						}
					}
				}
				drvArchive.dispose();
			}
			catch(Exception ex) { MainWin.appendToLog("TNofification_ClientSide", "archiveNotifications", Thread.currentThread(), null, 3, "Notification Client: Error archiving notifications: " + ex.toString()); }
		}
		drvClientNotification.clearBuffer();
		arDates.clear();
		return iArchived;
	}
}
