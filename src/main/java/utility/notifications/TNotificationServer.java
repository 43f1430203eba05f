/*
 * Runs a background thread that polls a shared table of open client sockets, which is keyed by
 * hash ID. From each socket it reads length-prefixed gzip packets and turns them into
 * notifications, stores those in the one server-side notification store, and answers each with a
 * server receipt. On the same pass it delivers pending notifications from that store to any
 * recipient that is connected, and it expires old ones with a notice back to the sender. run()
 * first waits for the application to report that it is initialized, then creates the store, then
 * alternates serviceDirectSockets() and sendNotifications() about every 100 ms until terminate()
 * is called. Large reads and sends run on short-lived worker threads. Per-socket flags and the
 * hashSending table stop two threads from working the same socket or recipient at once. A private
 * log buffers lines in memory and appends them to an hourly file every ten seconds.
 */
package utility.notifications;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import resources.TApplication;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.TScriptSocket;
import utility.charutil;
import utility.counters.TEventCounter;
import utility.customers.TCustomer;
import utility.dosutil;
import utility.security.TPasswordService;
import utility.ziputil;

/**
 * The static fields are shared by every instance and by the worker threads this class starts, so
 * counters, the socket table and the store are process-wide; instance fields hold only per-thread
 * state such as the log and the current action.
 */
public class TNotificationServer extends Thread
{
   /**
    * Captured once at construction; used for the main application log, for reading application
    * tokens, and for the running-on-server check in run().
    */
   private TMainWin MainWin = Aspect.MainWin;
   private TApplication Application;
   /**
    * Values are TScriptSocket objects keyed by hash ID string. This class only reads entries and
    * removes them when it disposes a socket. A null table means no sockets, and every public
    * method checks for that before use.
    */
   public static Hashtable hashDirectSocket = null; // Hash table of open socket connections.

   /**
    * Pass counts and summed milliseconds for the two loop steps; the getAverage methods divide
    * these to report mean times.
    */
   public static long countServiceDirectSockets = 0;
   public static long countsendNotifications = 0;
   public static long durationServiceDirectSockets = 0;
   public static long durationsendNotifications = 0;

   /**
    * Upper bound in bytes for a received attachment. The packet-length check in
    * serviceDirectSockets also allows this value plus an 8192-byte margin.
    */
   public static int iMaxAttachmentSize = 15000000;
   public static boolean NotificationServerInitiated = false;
   public static Date tmNotificationServerInitialized = new Date();
   public static Date tmNotificationServerLastLoop = new Date();
   /**
    * Incremented on each construction only to give each server thread a distinct name suffix; it
    * is never decremented.
    */
   public static int cThreadCount = 0;
   /**
    * A socket whose last successful read is older than this (600,000 ms) is removed and disposed
    * when a length read on it fails.
    */
   private static long tmDirectSocketExpire = 10L * 60L * 1000L; // 10 minutes.
   /**
    * Stays null until run() sees the application initialized; sendNotifications and
    * archiveNotifications return early while it is null.
    */
   public static TNotification_ServerSide Notification_ServerSide = null; // The system should have one server-side notification database.
   /**
    * Set by run() before each step so that toString() shows which step the thread is inside.
    */
   public String CurrentAction;
   private TNotificationServerLog NotificationServerLog;
   private String HashID;
   private boolean IsAspectServer;
   private boolean IsDevelopment;
   /**
    * When true, serviceDirectSockets skips the per-customer access lookup and services every
    * socket.
    */
   public static boolean AllowAllAccess = false;
   /**
    * Counts Receive, Send and Expire events with type, sender and recipient. It is built with a
    * period of 3,600,000 ms and is registered in TFormulaEvaluator.hashCounter by the constructor.
    */
   public static TEventCounter EventCounter = new TEventCounter("Notification Server", (long) (60 * 60 * 1000));  // 60 minutes (milliseconds)
   /**
    * A socket key is matched with indexOf against this whole string after upper-casing, so a key
    * only needs to appear somewhere inside it; matching sockets are serviced on every pass
    * regardless of the 30-second wait.
    */
   public static String SupportHashID = "4CDJWSW7D|CKSBSSQH9|MT8MLHUWU|4IDCZSE67|4IDCZSE68|4IDCZSE69|Z6P4IZLYG|" +
                                         "C2DXGDRYB|V8K3EY5Q1";
   
   // Buffer for the 4-byte length that comes in front of all packages.
   private byte []lengthBuffer;
   
   /**
    * Send string for the reply to a one-byte ping, built on the first ping and reused afterwards.
    */
   private static String PingReceipt = null;
   
   /**
    * Time of the last forced commit of the customer table; serviceDirectSockets forces another
    * after 15 minutes.
    */
   Date dtLastCustomerCommit;
   /**
    * Volatile so that a terminate() call from another thread is seen by the run loop, which checks
    * it once per pass after the sleep.
    */
   volatile boolean Terminate;
   boolean bTerminateThread;
   /**
    * Upper-cased recipient hash ID mapped to the ID of the notification a worker thread is
    * currently sending to it; while an entry exists, sendNotifications skips every other pending
    * item for that recipient.
    */
   private static Hashtable hashSending = new Hashtable();

   /**
    * Sets up per-instance state only; the shared notification store is created later in run(), so
    * calls that use it before the thread runs will find it null.
    */
   public TNotificationServer()
   {
      super("TNotificationServer" + Integer.toString(cThreadCount ++));
      Application = MainWin.Application;
      dtLastCustomerCommit = new Date();
      Terminate = false;
      bTerminateThread = false;
      CurrentAction = "None";
      HashID = "";
      IsAspectServer = false;
      // Development mode is one of the two conditions under which the private log is actually
      // written to disk.
      IsDevelopment = Application.getTokenValue("ExecMode").equalsIgnoreCase("Development");
      lengthBuffer = new byte[4];
      // Starts at the lowest priority; run() raises it to the highest once it finds it is running
      // on the server.
      setPriority(Thread.MIN_PRIORITY);
      NotificationServerLog = new TNotificationServerLog();
      NotificationServerLog.appendToLog("NotificationServer initialized");
      // Hashtable.put replaces any earlier entry under the same key, so each new instance
      // registers the same static counter again.
      TFormulaEvaluator.hashCounter.put("Notification Server", EventCounter);
   } // constructor

   public void terminate()
   {
      Terminate = true;
   }

   /**
    * Walks every open socket and joins the keys whose IP address equals the argument, in Hashtable
    * enumeration order. For example, two sockets from one address keyed A and B give "A|B". Both
    * failure cases return text starting with "Error:", which a caller can test to tell them from a
    * result.
    */
   public String getHashIDFromIPAddress(String ipAddress)
   {
      // Returns the Hash IDs of all sockets with a matching IP address, separated by '|'.
      // Returns an error message if none found.
      if (hashDirectSocket == null)
      {
         return "Error: No sockets open";
      } // hashDirectSocket == null
      
      String sBuff = "";
      TScriptSocket socket;
      String hashID;

      for (Enumeration e = hashDirectSocket.keys() ; e.hasMoreElements() ;)
      {
         hashID = (String) e.nextElement();
         socket = (TScriptSocket) hashDirectSocket.get(hashID);
         if (socket.getIPAddress().equals(ipAddress))
         {
            if (sBuff.length() > 0)
            {
              sBuff += "|";
            } // sBuff.length() > 0
            sBuff += hashID;
         } // socket.getIPAddress().equals(ipAddress)
      } // for (Enumeration e = hashDirectSocket.keys() ; e.hasMoreElements() ;)

      if (sBuff.length() > 0)
      {
         return sBuff;
      }
      else
      {
         return "Error: Hash ID not found for " + ipAddress;
      } // Find Hash ID for IP address
   } // end getHashIDFromIPAddress(String ipAddress)

   /**
    * Delegates to the shared store, so it throws NullPointerException if called before run() has
    * created that store.
    */
   public int getCustomerRecord(String hashID)
   {
      return Notification_ServerSide.getCustomerRecord(hashID);
   } // end getCustomerRecord(String hashID)

   /**
    * Same delegation and the same precondition as getCustomerRecord.
    */
   public String getCustomerField(String field, String hashIDorSearchCriteria)
   {
      return Notification_ServerSide.getCustomerField(field, hashIDorSearchCriteria);
   } // end getCustomerField(String field, String hashIDorSearchCriteria)

   /**
    * The caller has already consumed the 4-byte length, so this reads exactly cDataSize bytes of
    * gzip data, decodes it into a TNotification, and then handles it as a ping, an attachment or a
    * plain notification. Stored notifications get a receipt. Every return path shown clears
    * socket.bServicing, which lets serviceDirectSockets pick the socket up again. bSilent only
    * suppresses the start and ping log lines.
    */
   private void serviceSocket(final TScriptSocket socket, final int cDataSize, final String sKey, boolean bSilent)
   {
      if (! bSilent)
      {
         NotificationServerLog.appendToLog("Service socket: " +  sKey + " Len=" + cDataSize);
      } // Not silent
      
      int cReceiveBufferSize = 0; 
      byte[] dataBuffer = null;
      // The whole packet is held in memory; the caller limits cDataSize to below
      // iMaxAttachmentSize plus 8192.
      dataBuffer = new byte[cDataSize];
      int cOffset = 0;

      int cTtlBytesRead = 0; 
      int cRead = -1;
      long tmStart = (new Date()).getTime();
      long tmStop = -1;
      boolean bSocketReadError = false;
      long tmWait;

      try 
      {
         // Fallback chunk size for the case where the calls below throw before the actual buffer
         // size can be read.
         cReceiveBufferSize = cDataSize; // Used if the size cannot be read back.
         // Asks for the packet size plus 4, capped at 131072: a 500-byte packet asks for 504, and
         // a 1,000,000-byte packet asks for 131072.
         socket.socket.setReceiveBufferSize(Math.min(131072, cDataSize + 4));
         cReceiveBufferSize = socket.socket.getReceiveBufferSize(); // Operating system may not allocate what was asked for.
         // Each blocking read waits up to 180,000 ms; a timeout is treated below as retryable and
         // not as a hard error.
         socket.socket.setSoTimeout(180000); // Wait up to 3 minutes.
      } // No error
      catch (Exception e2)
      {
      } 

      long tmLastRead = new Date().getTime();
      // The outer loop keeps retrying while there is no hard error, data is still missing, and
      // either less than 6 minutes have passed in total or a byte arrived within the last minute.
      // For example, a slow sender that pauses 40 s between chunks may go past 6 minutes, but once
      // it is past 6 minutes a 60-second silence ends the read.
      do
      {
         try
         {
            do
            {
               // Each read asks for no more than the bytes still missing and no more than the
               // receive buffer size, so it never writes past dataBuffer.
               cRead = socket.socketInputStream.read(dataBuffer, cOffset, Math.min(cDataSize - cOffset, cReceiveBufferSize));
               cOffset += cRead; // Number of bytes returned in read;
               cTtlBytesRead += cRead;
               // Only reads that return data move tmLastRead, and that value drives the one-minute
               // idle limit in the loop condition.
               if (cRead > 0) 
               {
                  tmLastRead = new Date().getTime();
               } // cRead > 0
            } while (cOffset < cDataSize);
          } 
          catch (Exception e)
          {
            tmStop = (new Date()).getTime();
            String sErr = "Error reading notification [" + sKey + "] Len=" + cDataSize + " TtlBytesRead=" +
                          cTtlBytesRead + " Ttl Elapsed=" + (tmStop - tmStart) + " ms since read=" + (tmStop - tmLastRead);
            MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                 4, "Notification Server+: " + sErr + " " + e.toString());
            NotificationServerLog.appendToLog("Service socket: " +  sKey + " Len=" + cDataSize + " TtlBytesRead=" +
                                               cTtlBytesRead + " Elapsed=" + ((new Date()).getTime() - tmStart));

            // A timeout is recognized by its class name in the exception text; timeouts leave
            // bSocketReadError false so the outer loop can try again, while any other exception
            // stops reading.
            if (e.toString().toUpperCase().indexOf("SOCKETTIMEOUTEXCEPTION") < 0)
            { // Not SocketTimeoutException

               MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                    4, "Service socket: " +  sKey + " Failed: " + e.toString());
               bSocketReadError = true;
            } // Not SocketTimeoutException
          } // Exception

         // Brief pause before the next read attempt while data is still missing.
         if ((cTtlBytesRead < cDataSize) && (! bSocketReadError))
         {
            try
            {
               Thread.sleep(100);
            } 
            catch (Exception e2)
            {
            } 
           } // Need more

            tmWait = (new Date()).getTime();
      } while ((! bSocketReadError) && (cTtlBytesRead < cDataSize) &&
               (((tmWait - tmStart) < (6 * 60 * 1000)) ||  // No more than 6 minutes (even if bytes not being received).
               ((tmWait - tmLastRead) <  (1 * 60 * 1000)))); // Or less than 1 minute since the last read.

      // An incomplete packet cannot be parsed, so the socket is removed from the shared table and
      // disposed instead of being left with a half-read stream.
      if (cTtlBytesRead < cDataSize)
      {
         NotificationServerLog.appendToLog("Service socket: " +  sKey + " Error reading data.");
         MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                              4, "Service socket: " +  sKey + " Removing socket. " + 
                                                          "Timed Out [" + sKey + "] Len=" + cDataSize + " TtlBytesRead=" +
                                                         cTtlBytesRead + " MS=" + ((new Date()).getTime() - tmStart));
         hashDirectSocket.remove(sKey);
         socket.bServicing = false;
         socket.dispose();
         return;
      } // cTtlRead < cDataSize
      else
      {
         NotificationServerLog.appendToLog("Service socket: " +  sKey + " Got " + cTtlBytesRead + " bytes");
      } // Read all data

      TNotification nReceived;
      String sDataBuff = null;

      // Convert buffer to string:
      try
      { // Unzip

         // Decompresses the entire buffer into a string; an empty result and any exception below
         // are both treated as a bad packet, and the socket is released but kept open.
         sDataBuff = ziputil.gunzipString(dataBuffer);

         if (sDataBuff.length() <= 0)
         {
            NotificationServerLog.appendToLog("Service socket: " +  sKey + " Invalid zip string");
            // User may not be authorized if we get here.
            // Log the error.
            MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                 4, "Service socket: " +  sKey + " Invalid zip string");
            socket.bServicing = false;
            return;
         } // buff.length() <= 0

         // The decompressed text is parsed into a notification; its IsValid flag is checked before
         // anything is stored.
         nReceived = new TNotification(sDataBuff);
         NotificationServerLog.appendToLog("Service socket: " +  sKey + " got " + nReceived.toString());
      } // Unzip
      catch (Exception e)
      {
         NotificationServerLog.appendToLog("Service socket: " +  sKey + " Invalid zip string(2)");
         // User may not be authorized if we get here.
         // Log the error.
         MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                              4, "Service socket: " +  sKey + " Invalid zip string(2)");
         socket.bServicing = false;
         return;
      } // Unzip and grab notification

      boolean bAuthorized = true;
      if (! bAuthorized) // bAuthorized
      {
         NotificationServerLog.appendToLog("serviceDirectSockets reading notification complete");
         System.out.println("Ignored direct socket data from: " + socket.getIPAddress() + " " + nReceived.From);

         GregorianCalendar calNow = new GregorianCalendar();
         calNow.setTime(new Date());
         calNow.add(Calendar.SECOND, 30); // Stop receiving data for 30 seconds.
         socket.tmLastService = calNow.getTime().getTime();

         NotificationServerLog.appendToLog("Service socket: " +  sKey + " complete.  Ignored");
      } // ! bAuthorized
      else
      { // Ok.  Authorized.

         // A notification that does not parse as valid closes the socket below, because the stream
         // position can no longer be trusted.
         if ((nReceived != null) && (nReceived.IsValid))
         {
            NotificationServerLog.appendToLog("Service socket: " +  sKey + " Notification ID=" + nReceived.ID);
            // Pings are only traced; they are not stored and get no receipt.
            if (nReceived.Type == TNotification.NOTIFICATION_PING)
            {
               if (! bSilent) 
               {
                  NotificationServerLog.appendToLog("Service socket: " +  sKey + " complete.  Ping.");
               } // Not silent

               if (TFormulaEvaluator.NotificationTrace != null)
               {
                  TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_PING, nReceived);
               } // NotificationTrace != null
            } // ping
            else
            {
               // Receipts are left out of the debug log, which keeps it from filling with
               // acknowledgements.
               if ((TNotification.DebugNotifications) && (nReceived.Type != TNotification.NOTIFICATION_RECEIPT))
               {
                  MainWin.appendToLog("TNotificationServer", "addNotification",  Thread.currentThread(), null, 
                                       3,"Notification Server: Received " + nReceived.toString());
               } // DebugNotifications
               if (nReceived.isDiagnostic())
               {
                  if (nReceived.Type == TNotification.NOTIFICATION_RECEIPT)
                  {
                     MainWin.appendToLog("TNotificationServer", "addNotification",  Thread.currentThread(), null, 
                                          3, "Notification Server+: Received " + nReceived.toString());
                  }
                  else
                  {
                     MainWin.appendToLog("TNotificationServer", "addNotification",  Thread.currentThread(), null, 
                                          3, "Notification Server+: Received " + nReceived.toString());
                  } // Single diagnostic request
               } // Is diagnostic

               if (TFormulaEvaluator.NotificationTrace != null)
               {
                  TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_RECV, nReceived);
               } // NotificationTrace != null

               // A non-empty filename means the sender streams a 4-byte size and then the file
               // bytes on the same socket right after the gzip packet.
               if (nReceived.AttachedFilename.trim().length() > 0)
               {
                  // nReceived.AttachedFilename is the sender's filename; it is replaced with a local one below.

                  if (TFormulaEvaluator.NotificationTrace != null)
                  {
                     TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_RECVATTACHSTART, nReceived);
                  } // NotificationTrace != null

                  NotificationServerLog.appendToLog("Service socket: " +  sKey + " Get attachment name=" + nReceived.AttachedFilename);

                  // Here's where we receive attached files:

                  String sFilename = Application.getHomeDir() + "greenlight/notifications/" +
                                      TPasswordService.generateSalt(16) + ".$$$";
                  // The sender's filename is replaced by a random local name under the
                  // application's notifications directory, so the stored notification points at
                  // the file written here.
                  nReceived.AttachedFilename = sFilename;

                  int cDataSizeFile = 0; 

                  try 
                  {

                     // readInt reads the next four bytes as a big-endian int and waits up to 2
                     // minutes; if it fails, the size is taken as 0, no file is written, and the
                     // notification is still stored below.
                     socket.socket.setSoTimeout(1000 * 60 * 2);  // 2 minutes.
                     cDataSizeFile = socket.socketInputStream.readInt();

                  }
                  catch (Exception e2)
                  {
                     cDataSizeFile = 0;
                  } // Exception getting size

                  NotificationServerLog.appendToLog("Service socket: " +  sKey + " Begin get attachment.  Size=" + cDataSizeFile + " bytes");

                  // Validate attachment size:
                  if (cDataSizeFile > iMaxAttachmentSize) 
                  {
                     MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                          3, "Notification Server: Ignored attachment over size limit.  Size=" + cDataSizeFile);

                     if (TFormulaEvaluator.NotificationTrace != null)
                     {
                        TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SIZEEXCEEDED, nReceived);
                     } // NotificationTrace != null

                     // This receipt is a copy of the received notification with its type changed
                     // and its data and attachment cleared; its From and To are left as they were.
                     TNotification nReceipt = new TNotification(nReceived);
                     // Send a receipt back, then close socket:
                     nReceipt.Type = TNotification.NOTIFICATION_SERVER_RECEIPT;
                     nReceipt.Data = "";
                     nReceipt.AttachedFilename = "";
                     socket.writeZipString(nReceipt.toSendString(), true);

                     hashDirectSocket.remove(sKey);
                     socket.dispose();

                     NotificationServerLog.appendToLog("Service socket: " +  sKey + " complete.  Attachment too large.");
                  } // cDataSizeFile > iMaxAttachmentSize
                  else
                  {
                     // Ok size.  Continue reading:
                     MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                          3, "Notification Server: Getting attached file for: " + nReceived.ID + " Size=" + cDataSizeFile);
                     // writeToFile returns the number of bytes it actually wrote; a short count is
                     // logged at level 4, and the notification is stored anyway with the partial
                     // file.
                     long lSizeReceived = 0;
                     if (cDataSizeFile > 0)
                     {
                        lSizeReceived = socket.writeToFile(sFilename, cDataSizeFile);
                        // The checksum appears only in the log lines, where it can be compared
                        // with the sender's side.
                        long lxCRC = dosutil.getChecksum(sFilename);
                        if (lSizeReceived == cDataSizeFile)
                        {
                           MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                                3, "Notification Server: Got attached file for: " + nReceived.ID + " Size=" + Integer.toString(cDataSizeFile) + 
                                                                             " Filename=" + sFilename + " CRC=" + lxCRC);
                           NotificationServerLog.appendToLog("Service socket: " +  sKey + " Got attached file for: " + nReceived.ID + " Size=" + Integer.toString(cDataSizeFile) + 
                                                                             " Filename=" + sFilename + " CRC=" + lxCRC);

                        }
                        else
                        {
                           MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                                4, "Notification Server: Got attached file for: " + nReceived.ID + " Size=" + lSizeReceived + " Reported Size=" + cDataSizeFile +
                                                                          " Filename=" + sFilename + " CRC=" + lxCRC);
                           NotificationServerLog.appendToLog("Service socket: " +  sKey + " Got attached file for: " + nReceived.ID + " Size=" + lSizeReceived + " Reported Size=" + cDataSizeFile +
                                                                          " Filename=" + sFilename + " CRC=" + lxCRC);
                        } // lSize == cDataSizeFile

                     } // cDataSizeFile > 0;

                     Notification_ServerSide.addNotification(nReceived);
                     if (nReceived != null)
                     {
                        EventCounter.addEvent("Receive", "Type=" + TNotification.getTypeName(nReceived.Type) + "&From=" + nReceived.From + "&To=" + nReceived.To);
                     } // nReceived != null

                     if (TFormulaEvaluator.NotificationTrace != null)
                     {
                        TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_RECVATTACHEND, nReceived);
                     } // NotificationTrace != null
                      
                     // Receipts themselves are never answered, so two ends cannot keep
                     // acknowledging each other's receipts.
                     if (nReceived.Type != TNotification.NOTIFICATION_RECEIPT)
                     {
                        TNotification nReceipt = new TNotification(nReceived);
                        // The receipt goes from this server's hash ID back to the original sender,
                        // with names and payload cleared and TimeToLive 5.
                        nReceipt.From = Application.getAspectHashID();
                        nReceipt.To = nReceived.From;
                        nReceipt.FromName ="";
                        nReceipt.ToName = "";
                        nReceipt.Type = TNotification.NOTIFICATION_SERVER_RECEIPT;
                        nReceipt.TimeToLive = 5; // Try a few times.

                        nReceipt.Data = "";
                        nReceipt.AttachedFilename = "";

                        if (TNotification.DebugNotifications)
                        {
                              MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                                   3, "Notification Server: Sending server receipt for: " + nReceipt.toString());
                        } // DebugNotifications
                        if (nReceived.isDiagnostic())
                        {
                              MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                                   3, "Notification Server+: Sending server receipt for: " + nReceipt.toString());
                        } // Is diagnostic

                        socket.writeZipString(nReceipt.toSendString(), true);
                        if (TFormulaEvaluator.NotificationTrace != null)
                        {
                           TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDRECEIPT, nReceipt);
                        } // NotificationTrace != null

                     } // nReceived.Type != NOTIFICATION_RECEIPT

                     // Zero makes (now - tmLastService) larger than 30 s, so the socket is
                     // eligible again on the very next pass.
                     socket.tmLastService = 0;
                     NotificationServerLog.appendToLog("Service socket: " +  sKey + " complete.  Ok.  Attachment Ok.");
                  } // Ok to receive file.

               } // AttachedFilename.length() > 0
               else
               { // Regular old non-attachment notification.
                  // A plain notification goes to the store and then gets the same receipt as an
                  // attachment does.
                  Notification_ServerSide.addNotification(nReceived);
                  if (nReceived != null)
                  {
                     EventCounter.addEvent("Receive", "Type=" + TNotification.getTypeName(nReceived.Type) + "&From=" + nReceived.From + "&To=" + nReceived.To);
                  } // nReceived != null

                  if (nReceived.Type != TNotification.NOTIFICATION_RECEIPT)
                  {
                     // Send a message back to sender to tell them we got their notification:
                     // Prepare a response notification:
                     TNotification nReceipt = new TNotification(nReceived);
                     nReceipt.From = Application.getAspectHashID();
                     nReceipt.To = nReceived.From;
                     nReceipt.FromName ="";
                     nReceipt.ToName = "";
                     nReceipt.Type = TNotification.NOTIFICATION_SERVER_RECEIPT;
                     nReceipt.TimeToLive = 5; // Try a few times.

                     nReceipt.Data = "";
                     nReceipt.AttachedFilename = "";

                     if (TNotification.DebugNotifications)
                     {
                        MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                             3, "Notification Server: Sending " + nReceipt.toString());
                     } // DebugNotifications
                     if (nReceived.isDiagnostic())
                     {
                        MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                             3, "Notification Server+: Sending " + nReceipt.toString());
                     } // Is diagnostic

                     socket.writeZipString(nReceipt.toSendString(), true);
                     if (TFormulaEvaluator.NotificationTrace != null)
                     {
                        TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDRECEIPT, nReceipt);
                     } // NotificationTrace != null

                  } // nReceived.Type != NOTIFICATION_RECEIPT
                  socket.tmLastService = 0;
                  NotificationServerLog.appendToLog("Service socket: " +  sKey + " complete.  Ok.");
               } // No attachment
            } // Not a ping

            // Any valid packet counts as activity, which keeps the socket clear of the 10-minute
            // expiry in serviceDirectSockets.
            socket.tmLastRead = new Date().getTime();
         } // nReceived.IsValid 
         else
         {
            // Log the error and close the socket.
            hashDirectSocket.remove(sKey);
            // The socket is disposed after it is removed from the table; the log call below still
            // reads its IP address from the object.
            socket.dispose();
            MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                 3, "Notification Server: Closed socket [" + sKey + "][" + socket.getIPAddress() + "] because data was invalid Len=" + cDataSize);
            NotificationServerLog.appendToLog("Service socket: " +  sKey + " complete.  Closed.  Invalid length.");
         } // ! nReceived.IsValid
      } // bAuthorized

      // Cleared last so that serviceDirectSockets does not start a second read while this packet
      // is still being handled.
      socket.bServicing = false;
      
   } // end serviceSocket(TScriptSocket socket, int iDataSize, String hashID, boolean bSilent)

   /**
    * Makes one pass over the socket table. For each socket whose customer is allowed access and
    * which is due, it tries a non-blocking read of the 4-byte length prefix. A length of 1 is
    * answered with a ping receipt. A length of 80 or 81 is serviced inline. Any other length in
    * range is handed to a worker thread, and an oversize length closes the socket. The pass stops
    * early once the JVM has 40 or more active threads.
    */
   public void serviceDirectSockets()
   {
      if (hashDirectSocket == null)
      {
         return;
      } // hashDirectSocket == null
      if (hashDirectSocket.size() == 0)
      {
         return;
      } // hashDirectSocket

      NotificationServerLog.appendToLog("serviceDirectSockets started " + 
                                        " Sockets: " + hashDirectSocket.size() +
                                        " Queued: " + TFormulaEvaluator.SocketQueue.getQueue().size() +
                                        " Scripts: " + TExecScript.countScripts(null) +
                                        " Threads: " + Thread.activeCount());

      // One timestamp is used for every readiness, priority and expiry test in this pass and for
      // the elapsed time at the end.
      long tmNow = (new Date()).getTime(); 

      countServiceDirectSockets++;
      int cServices = 0;
      int cPrioritySockets = 0;
      int cSleeping = 0;
      int cSocketsInWrite = 0;
      int cPings = 0;

      // Thread.activeCount counts every live thread in the current thread group, not only the
      // workers started here, so the cap also reacts to other activity.
      int cMaxThreads = 40;
      int cThreads = Thread.activeCount();
      if (cThreads >= cMaxThreads)
      {
         NotificationServerLog.appendToLog("Aborting serviceDirectSockets thread count=" + cThreads);
      } // cThreads >= cMaxThreads

      Enumeration e;
      int iDataSize;
      boolean bHighPriority;
      boolean bSmartClient; // Service extra quick.
      // Hashtable key enumerations are not fail-fast, so removals made during the loop by this
      // method or by worker threads do not throw here.
      e = hashDirectSocket.keys();
      while ((cThreads < cMaxThreads) && (e.hasMoreElements()))
      {
         final String sKey = (String) e.nextElement();

         // Access is checked unless AllowAllAccess is set or the customer's company ID starts with
         // the fixed prefix; a lookup that throws denies access. A denied socket is skipped whole,
         // so it is neither read nor expired on this pass.
         boolean bAllowAccess = true;
                  
         // Security
         if ((! AllowAllAccess) &&
             (! TCustomer.getCompanyID(sKey).toUpperCase().startsWith("5GIAV")))
         {
            try
            {
               bAllowAccess = TCustomer.getAllowAccess(sKey);
               if (! bAllowAccess)
               {
                  NotificationServerLog.appendToLog("Access Denied: " + sKey + " " + TCustomer.getOrganization(sKey) + " CompanyID: " + TCustomer.getCompanyID(sKey));
               } // Access denied customer.
            } // bAllowAccess
            catch (Exception e4)
            {
               MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), e4, 4, "Notification Server: " + e4.toString());
               bAllowAccess = false;
            } // Error checking access.
         } // AllowAllAccess = false 

         if (bAllowAccess)
         {
            final TScriptSocket socket = (TScriptSocket) hashDirectSocket.get(sKey);
            // A socket counts as high priority for 12 minutes (720,000 ms) after the server last
            // sent it a notification. For example, a socket sent something 5 minutes ago is read
            // on every pass.
            bHighPriority = (tmNow - socket.tmLastNotificationSentFromServer) < (1000 * 60 * 12); // Last 12 minutes.
            if (SupportHashID.indexOf(sKey.toUpperCase()) >= 0)
            {
               bSmartClient = true;
            } // Support station
            else
            {
               bSmartClient = false;
            } // else
 
            if (bHighPriority)
            { 
               cPrioritySockets++;
            } 
            // This and the two counts below only feed the summary log line at the end of the pass.
            if ((tmNow - socket.tmLastService) <= 30 * 1000) // Are we ready?
            {
               cSleeping++;
            } // (tmNow - socket.tmLastService) <= 30 * 1000
            if (socket.bInWriteToFile)
            {
               cSocketsInWrite++;
            } // socket.bInWriteToFile
            if (socket.bServicing)
            {
               NotificationServerLog.appendToLog("ServiceDirectSockets: already servicing " + sKey);
            } // Already servicing
            // A socket is read only when no worker is servicing it, it is not writing a file, and
            // it is a support key, is high priority, or was last serviced more than 30 s ago. For
            // example, an ordinary socket serviced 20 s ago is skipped, and at 31 s it is read.
            if ((! socket.bServicing) &&
                (! socket.bInWriteToFile) &&
                ((bSmartClient) || (bHighPriority) || ((tmNow - socket.tmLastService) > 30 * 1000))) // Are we ready?      
            {
               cServices++;
               // Stamped before the read so that the 30-second wait counts from this attempt even
               // when the read finds nothing.
               socket.tmLastService = tmNow; // Set this first because reading data can take awhile.
               iDataSize = 0;
               boolean bWasClosed = false;

               try 
               { 
                  if (bHighPriority)
                  {
                     // A 1 ms timeout makes readByte throw SocketTimeoutException, which is an
                     // IOException, when nothing is waiting, so an idle socket costs the pass
                     // almost no time.
                     socket.socket.setSoTimeout(1);
                  } // bHighPriority
                  else
                  {
                     socket.socket.setSoTimeout(1);
                  } // Normal

                  lengthBuffer[0] = (byte) 0;
                  lengthBuffer[1] = (byte) 0;
                  lengthBuffer[2] = (byte) 0;
                  lengthBuffer[3] = (byte) 0;

                  lengthBuffer[0] = (byte) socket.socketInputStream.readByte();
                  // Once the first byte has arrived, the other three are given up to one second.
                  socket.socket.setSoTimeout(1000);  // Wait up to 1 second for next 3 bytes.
                  lengthBuffer[1] = (byte) socket.socketInputStream.readByte();
                  lengthBuffer[2] = (byte) socket.socketInputStream.readByte();
                  lengthBuffer[3] = (byte) socket.socketInputStream.readByte();
                  // Assembles a big-endian length, with each byte masked to 0..255 so no sign is
                  // extended. For example, bytes 00 00 01 F4 give 500; without the mask, F4 would
                  // count as -12.
                  iDataSize = ((lengthBuffer[0] & 0xff) << 24) | ((lengthBuffer[1] & 0xff) << 16) |
                              ((lengthBuffer[2] & 0xff) << 8) | (lengthBuffer[3] & 0xff);

               } // Attempt to read the 4-byte length
               catch (IOException IOe)
               { 
                  // Any failed length read, including the usual 1 ms timeout, leaves iDataSize at
                  // 0; only sockets with no successful read for over 10 minutes are removed and
                  // disposed.
                  if ((tmNow - socket.tmLastRead) > tmDirectSocketExpire)
                  {
                     MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                          3, 
                                          "Notification Server: Removing inactive direct socket [" + sKey + "] [" + socket.getIPAddress() + "]");
                     hashDirectSocket.remove(sKey);
                     socket.dispose();
                     bWasClosed = true;
                  } // Socket expired   
               } // Exception

               if (iDataSize > 1)
               {
                  NotificationServerLog.appendToLog("ServiceDirectSockets: " +  sKey + " Len=" + iDataSize);
               } // iDataSize > 1

               if (! bWasClosed) 
               {
                  // A length value of 1 with no body is a keepalive: it refreshes tmLastRead and
                  // is answered at once with the cached ping notification.
                  if (iDataSize == 1)
                  {
                     socket.tmLastRead = new Date().getTime();
                     cPings++;

                     // Send a reply to ping:
                     NotificationServerLog.appendToLog("ServiceDirectSockets: " +  sKey + " Received 1-byte ping");

                     if (PingReceipt == null)
                     {
                        // The ping reply has empty addressing fields, type NOTIFICATION_PING and
                        // TimeToLive 5; the send string is built only once.
                        PingReceipt = new TNotification("", "", "", TNotification.NOTIFICATION_PING, "", 0, "", "", new Date(), "", 5).toSendString();
                     } // PingReceipt == null
                     try
                     {
                        socket.writeZipString(PingReceipt, true);
                        socket.flush();
                        NotificationServerLog.appendToLog("ServiceDirectSockets: " +  sKey + " Sent ping receipt");
                     } // No error
                     catch (Exception e2)
                     {
                        MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), e2, 
                                             4, "Notification Server: Error sending ping receipt to [" + sKey + "]" + " " + e2.toString());
                        NotificationServerLog.appendToLog("ServiceDirectSockets: " +  sKey + " Error sending ping receipt");
                     } // Exception.
                  } // iDataSize = 1
                  else
                  { 

                     // Accepted lengths are from 1 up to, but not including, iMaxAttachmentSize +
                     // 8192, which is 15,008,192 bytes with the default limit.
                     int iMaxBufferSize = 8192; 
                     if ((iDataSize < iMaxAttachmentSize + iMaxBufferSize) &&
                         (iDataSize > 0)) 
                     {

                        // Bodies of 80 or 81 bytes are treated as pings and read at once on this
                        // thread with logging silenced, so they never wait for a worker thread.
                        if ((iDataSize == 80) ||
                            (iDataSize == 81))
                        { // Ping

                           // Service a ping immediately.

                           serviceSocket(socket, iDataSize, sKey, true);
                           cPings++;

                        } // end iDataSize == 80
                        else
                        { // Other data.

                           // The flag is set before the worker starts, so later passes skip this
                           // socket until serviceSocket clears it; cDataSize is a final copy
                           // because the anonymous thread can only capture final locals.
                           socket.bServicing = true;
                           final int cDataSize = iDataSize;
                           Thread Thr = new Thread()
                           {
                              @Override
                              public void run()
                              {
                                 serviceSocket(socket, cDataSize, sKey, false);
                              } // run()
                           };                     
                           Thr.setName("TNotificationServer_" + Thr.getName());
                           Thr.setPriority(Thread.MIN_PRIORITY);
                           Thr.start();

                        } // Other data.

                     } // iDataSize < MaxSize
                     else
                     {
                        // Only positive lengths that are too large close the socket; zero and
                        // negative values, such as one whose top bit is set, are ignored.
                        if (iDataSize > 0)
                        {
                           // Invalid size.  Close socket:
                           hashDirectSocket.remove(sKey);
                           socket.dispose();
                           NotificationServerLog.appendToLog("Closed socket [" + sKey + "][" + socket.getIPAddress() + "] because length of data is invalid Len=" + iDataSize);
                           MainWin.appendToLog("TNotificationServer", "serviceDirectSockets",  Thread.currentThread(), null, 
                                                3, "Notification Server: Closed socket [" + sKey + "][" + socket.getIPAddress() + "] because length of data is invalid Len=" + iDataSize);
                        } // iDataSize > 0
                     } // Invalid size.                     


                  } // else is data

               } // ! bWasClosed
            } // ! bServicing   
            try
            { 
               // Gives worker threads a chance to run between sockets.
               Thread.yield();
            }
            catch (Exception e2)
            {
            } // catch exception

            // Rechecked after each allowed socket; reaching the cap ends the while loop and leaves
            // the remaining sockets for a later pass.
            cThreads = Thread.activeCount();
            if (cThreads >= cMaxThreads)
            {
               NotificationServerLog.appendToLog("Aborting serviceDirectSockets thread count=" + cThreads);
               System.out.println("Aborting serviceDirectSockets thread count=" + cThreads);
            } // cThreads >= cMaxThreads
         } // Access allowed
      } // while    

      // Do we need to commit the Customer table:

      if (tmNow - dtLastCustomerCommit.getTime() > (15 * 1000 * 60)) // 15 Minutes.
      {
         // At most every 15 minutes (900,000 ms), measured from this pass's start time, the store
         // is touched to force a commit of the customer table.
         Notification_ServerSide.updateDateLastModified(); // Forces a commit on the Customer table.
         dtLastCustomerCommit.setTime(tmNow);
      } // (tmNow - dtLastCustomerCommit.getTime() > (15 * 1000 * 60))

      long tmEnd = (new Date()).getTime();
      long tmElapsed = tmEnd - tmNow;

      NotificationServerLog.appendToLog("serviceDirectSockets complete (" + tmElapsed + "ms)" +
                                        " Serviced: " + cServices + 
                                        " Priority: " + cPrioritySockets + 
                                        " Sleeping: " + cSleeping + 
                                        " Busy: " + cSocketsInWrite +
                                        " Ping: " + cPings);

      // Added to the running total used by getAverageServiceTime().
      durationServiceDirectSockets += tmElapsed;

   } // end void serviceDirectSockets()  

   /**
    * Walks the store's pending list once. It expires old items with a notice back to the sender
    * and drops items that have no data. For every other item whose recipient is connected and due
    * for an attempt, it writes the notification: small data inline, and large data or an
    * attachment on a worker thread. Delivered items are not removed here; this method removes only
    * expired, cleared or data-less items.
    */
   public void sendNotifications()
   {
      // Without connected sockets nothing can be delivered; note that expiry is not processed in
      // that case either.
      if ((hashDirectSocket == null) || (hashDirectSocket.size() == 0))
      {
         return;
      } // Nothing to do.
      if (Notification_ServerSide == null)
      {
         return;
      } // Nothing to do.

      NotificationServerLog.appendToLog("sendNotifications started");
   
      long tmNow = (new Date()).getTime();
      countsendNotifications++;

      int cAttempts = 0;
      int cSleeping = 0;
      int cSocketsInWrite = 0;
      int cExpired = 0;
      
      // Too many pending notifications: remove them all.
      if (Notification_ServerSide.arPendingNotifications.size() > 50)
      {
         // More than 50 pending items clears the whole list; the cleared items get no expiry
         // notice and no Expire event.
         MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                 4, "Notification Server: Removing all pending notifications because count is " +
                                 Notification_ServerSide.arPendingNotifications.size());
      while (Notification_ServerSide.arPendingNotifications.size() > 0)
      {
         Notification_ServerSide.arPendingNotifications.remove(0);
      } // while (Notification_ServerSide.arPendingNotifications.size() > 0)
      } // Notification_ServerSide.arPendingNotifications.size() > 50

      TNotification nSend;

      int cEachNotification;

      // Process each pending notification:
      cEachNotification = 0;
      // A plain index loop over the live list: each removal steps the index back by one, so the
      // increment at the bottom lands on the item that moved into the freed slot. For example,
      // removing index 3 sets the index to 2, then 3, which now holds the old item 4.
      while (cEachNotification < Notification_ServerSide.arPendingNotifications.size())
      {
         nSend = (TNotification) Notification_ServerSide.arPendingNotifications.get(cEachNotification);
         // Recipients are compared upper-cased here; while a worker thread is sending to this
         // recipient, the item is skipped and neither expired nor sent.
         if (! hashSending.containsKey(nSend.To.toUpperCase()))
         { // Not already sending.
            if (nSend.isExpired()) 
            {
               // The item leaves the pending list before any notice is sent, so it is dropped even
               // if the notice cannot be delivered.
               Notification_ServerSide.arPendingNotifications.remove(cEachNotification);
               cEachNotification--; // Next notification moved into this slot.

               if (nSend != null)
               {
                  EventCounter.addEvent("Expire", "Type=" + TNotification.getTypeName(nSend.Type) + "&From=" + nSend.From + "&To=" + nSend.To);
               } // nSend != null

               // Don't send expired reply to our expired reply or communication to the Recipient List Server:
               if ((nSend.Type != TNotification.NOTIFICATION_EXPIRED) &&
                   (nSend.Type != TNotification.NOTIFICATION_GET_RECIPIENT_LIST) &&
                   (! nSend.isCompanyBreakout) &&
                   (! Notification_ServerSide.isCompany(nSend.ReplyTo)))
               {
                     // Notify sender that notification expired:

                  String sID = nSend.ID;
                  // Reached only for items that are not themselves expiry notices or
                  // recipient-list requests, not company breakouts, and whose ReplyTo is not a
                  // company. The notice carries the parent ID when there is one, so the sender can
                  // match it to its original request.
                  if (nSend.ParentID.length() > 0)
                  {
                     sID = nSend.ParentID; // Use ParentID if it exists.
                  } // nSend.ParentID.length() > 0

                  // Changing the type on the removed object affects only the log text below.
                  nSend.Type = TNotification.NOTIFICATION_EXPIRED;

                  NotificationServerLog.appendToLog("sendNotifications send expire notice ID=" + nSend.ID);
                  // The expiry notice goes out through the client-side sender to the ReplyTo
                  // address with TimeToLive 5; its result is used only for the trace.
                  TNotification nReturn = 
                               TNotification_ClientSide.sendNotification(nSend.ReplyTo, // Asked for a reply?
                                                                         TNotification.NOTIFICATION_EXPIRED, 
                                                                         "Notification expired without delivery", 
                                                                         sID, 
                                                                         5,  // Try five times -- then give up.
                                                                         "",
                                                                         ""); // Send back: notification unsuccessful.
                  NotificationServerLog.appendToLog("sendNotifications send expire notice complete ID=" + nSend.ID);

                  if (TFormulaEvaluator.NotificationTrace != null)
                  {
                     TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_EXPIRED, nReturn);
                  } // NotificationTrace != null

                  if ((TNotification.DebugNotifications) && (nSend != null))
                  {
                     MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                          3, 
                                          "Notification Server: Created and sent expire notice for: " + nSend.toString());
                  } // DebugNotifications
                  if (nSend.isDiagnostic())
                  {
                     MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                          3, 
                                          "Notification Server+: Created and sent expire notice for: " + nSend.toString());
                  } // Is diagnostic

               } // nSend.Type != NOTIFICATION_EXPIRED
               
               if ((TNotification.DebugNotifications) && (nSend != null))
               {
                  MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                       3, "Notification Server: Removed expired notification: " + nSend.toString());
               } // DebugNotifications
               if (nSend.isDiagnostic())
               {
                  MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                       3, "Notification Server+: Removed expired notification: " + nSend.toString());
               } // Is diagnostic

               // The log keeps at most the first 256 characters of the data.
               String sSnipet = nSend.Data;

               MainWin.appendToLog("TNotificationServer", "sendNotifications",  Thread.currentThread(), null, 23, 
                                    "Server notification expired:" + nSend.ID, 
                                    nSend.ID, 
                                    nSend.ParentID, 
                                    nSend.Type, 
                                    nSend.TimeToLive, 
                                    nSend.From, 
                                    nSend.To, 
                                    sSnipet.substring(0, Math.min(sSnipet.length(), 256)), 
                                    0, 
                                    nSend.Data.length(), 
                                    nSend.AttachedFilename,
                                    0);

               cExpired++;
            } // nSend.isExpired()
            else
            {
               // Only recipients whose exact key is in the socket table are tried; the others stay
               // pending until they connect or expire.
               if (hashDirectSocket.containsKey(nSend.To))
               { // connected?

                  long tmSinceLastAttempt = (new Date()).getTime() - nSend.dtLastAttempt.getTime();
                  if (tmSinceLastAttempt <= 60000)
                  {
                     cSleeping++;
                  } // Attempted within the last minute

                  // The first attempt happens at once, and retries at most once a minute. For
                  // example, an item tried 45 s ago is skipped and counted as sleeping, and at 61
                  // s it is tried again.
                  if ((nSend.Attempts == 0) || // Always try immediately.
                      (tmSinceLastAttempt > 60000)) // Try again after a minute.
                  {

                  TScriptSocket socket = (TScriptSocket) hashDirectSocket.get(nSend.To);

                  // A socket busy streaming a file is not written to; the item is counted as busy
                  // and retried on a later pass.
                  if (! socket.bInSendFile)
                  {

                     if (nSend.Data != null)
                     {
                        // The attempt count and time are set and recorded in the store before the
                        // write, so a failed write still counts toward the one-minute retry
                        // spacing.
                        cAttempts++;
                        nSend.Attempts++;
                        nSend.dtLastAttempt = new Date();

                        if (nSend != null)
                        {
                           EventCounter.addEvent("Send", "Type=" + TNotification.getTypeName(nSend.Type) + "&From=" + nSend.From + "&To=" + nSend.To);
                        } // nSend != null
                        
                        NotificationServerLog.appendToLog("sendNotifications sending notification " + nSend.toString());

                        Notification_ServerSide.recordLastAttempt(nSend);  // Must record change.

                        if (TNotification.DebugNotifications)
                        {
                           MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                                3, "Notification Server: Sending " + nSend.toString());
                        } // DebugNotifications
                        if (nSend.isDiagnostic())
                        {
                           MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                                3, "Notification Server+: Sending " + nSend.toString());
                        } // Is diagnostic

                        // A 1 ms timeout keeps the write from holding up this loop.
                        socket.setTimeout(1); // Don't wait.

                        // Large data or an attachment is sent on a separate thread so it won't tie up this thread.
                        if ((nSend.Data.length() <= 8192) && (nSend.AttachedFilename.trim().length() <= 0))
                        {
                           // The inline path is only for data of 8192 characters or fewer with no
                           // attachment. Success stamps tmLastNotificationSentFromServer, which
                           // makes the socket high priority in serviceDirectSockets. Failure
                           // removes and disposes the socket and leaves the item pending.
                           if (TFormulaEvaluator.NotificationTrace != null)
                           {
                              TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDSTART, nSend);
                           } // NotificationTrace != null

                           if (socket.writeZipString(nSend.toSendString(), true))
                           {
                              NotificationServerLog.appendToLog("sendNotifications sending notification complete ID=" + nSend.ID);
                              if (TFormulaEvaluator.NotificationTrace != null)
                              {
                                 TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDEND, nSend);
                              } // NotificationTrace != null
                              socket.tmLastNotificationSentFromServer = new Date().getTime();
                           } // Sent ok
                           else
                           {
                              NotificationServerLog.appendToLog("sendNotifications sending notification error ID=" + nSend.ID);
                              hashDirectSocket.remove(nSend.To);
                              socket.dispose();
                              MainWin.appendToLog("TNotificationServer", "sendNotifications",  Thread.currentThread(), null, 17, 
                                                   "Error sending notification", 
                                                   nSend.ID, 
                                                   nSend.ParentID, 
                                                   nSend.Type, 
                                                   nSend.TimeToLive, 
                                                   nSend.From, 
                                                   nSend.To, 
                                                   nSend.Data.substring(0, Math.min(nSend.Data.length(), 256)), 
                                                   0, 
                                                   nSend.Data.length(), 
                                                   nSend.AttachedFilename,
                                                   0); 

                              if (TFormulaEvaluator.NotificationTrace != null)
                              {
                                 TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDERROR, nSend);
                              } // NotificationTrace != null
                           } // ! sent ok
                        } // Data.length() <= 8192
                        else
                        { // Separate thread so this thread doesn't get tied up.

                           // Registered before the thread starts, so later items for the same
                           // recipient, in this pass and the next ones, are skipped until the
                           // thread removes the entry.
                           hashSending.put(nSend.To.toUpperCase(), nSend.ID);

                           // A missing attachment is logged and then dropped from the item, which
                           // is sent without it.
                           if ((nSend.AttachedFilename.trim().length() > 0) &&
                               (! (new File(nSend.AttachedFilename)).exists()))
                           {
                              NotificationServerLog.appendToLog("sendNotifications cannot find attachment for " + nSend.ID + ": " + nSend.AttachedFilename);
                              MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                                    3, "Notification Server: cannot find attachment for " + nSend.ID + ": " + nSend.AttachedFilename);
                              nSend.AttachedFilename = ""; // We know about the problem.  Go ahead and send.

                           } // Cannot find attachment.

                           // The worker thread gets its own copy, so changes made to the pending
                           // item by this loop, such as attempt counts, cannot race with the send.
                           TNotification nSend2 = new TNotification(nSend); // Don't risk worker thread modifying work thread data.

                           if (TFormulaEvaluator.NotificationTrace != null)
                           {
                              TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDSTART, nSend2);
                           } // NotificationTrace != null

                           // Writes the gzip packet first; if there is an attachment, it then
                           // writes a 4-byte size and the file bytes, which is the order
                           // serviceSocket reads them in.
                           Thread thr = new Thread()
                           {
                              @Override
                              public void run()
                              {
                                 if (socket.writeZipString(nSend2.toSendString(), true))
                                 {
                                    NotificationServerLog.appendToLog("sendNotifications sending notification complete ID=" + nSend2.ID);
                                    if (nSend2.AttachedFilename.trim().length() > 0)
                                    {
                                       NotificationServerLog.appendToLog("sendNotifications send attachment ID=" + nSend2.ID);

                                       File fSend = new File(nSend2.AttachedFilename);
                                       // The size is taken before the exists check; for a file
                                       // that no longer exists, File.length() returns 0.
                                       int iFileSize = (int) fSend.length();
                                       MainWin.appendToLog("TFormulaEvaluator", "sendNotifications",  Thread.currentThread(), null, 
                                                            3, "Notification Server: Sending attachment for " + 
                                                            nSend2.ID + " (" + Integer.toString(iFileSize) + " bytes)");
                                       socket.writeInt(iFileSize, false);
                                       if (fSend.exists())
                                       {
                                          String sSendAttachedFilename = nSend2.AttachedFilename; // If this notification is deleted we can still send attachment.
                                          String sID = nSend2.ID;
                                          try
                                          {
                                             // A file transfer gets a 20-second socket timeout in
                                             // place of the 1 ms one set before the thread
                                             // started.
                                             socket.socket.setSoTimeout(1000 * 20);  // 20 seconds.
                                          }
                                          catch (Exception e2)
                                          {
                                          } // Exception setting time out.
                                          socket.sendFile(sSendAttachedFilename);
                                          socket.flush();
                                          NotificationServerLog.appendToLog("sendNotifications send attachment complete ID=" + nSend2.ID + " FileSize=" + iFileSize);
                                       } // File exists to send
                                       else
                                       {
                                          NotificationServerLog.appendToLog("sendNotifications could not find attachment: " + nSend2.AttachedFilename);
                                       } // Didn't find attachment.
                                    } // AttachedFilename.trim().length() > 0
                                    if (TFormulaEvaluator.NotificationTrace != null)
                                    {
                                       TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDEND, nSend2);
                                    } // NotificationTrace != null
                                    // Marks the socket as recently sent to, which keeps it high
                                    // priority in serviceDirectSockets for 12 minutes.
                                    socket.tmLastNotificationSentFromServer = new Date().getTime();
                                 } // Sent ok
                                 else
                                 {
                                    NotificationServerLog.appendToLog("sendNotifications sending notification error ID=" + nSend2.ID);
                                    // On a failed write the socket is removed and disposed; the
                                    // pending item stays in the list for a later attempt or for
                                    // expiry.
                                    hashDirectSocket.remove(nSend2.To);
                                    socket.dispose();
                                    MainWin.appendToLog("TNotificationServer", "sendNotifications",  Thread.currentThread(), null, 17, 
                                                         "Error sending notification", 
                                                         nSend2.ID, 
                                                         nSend2.ParentID, 
                                                         nSend2.Type, 
                                                         nSend2.TimeToLive, 
                                                         nSend2.From, 
                                                         nSend2.To, 
                                                         nSend2.Data,
                                                         0, 
                                                         nSend2.Data.length(), 
                                                         nSend2.AttachedFilename,
                                                         0); 
                                    if (TFormulaEvaluator.NotificationTrace != null)
                                    {
                                       TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_SENDERROR, nSend2);
                                    } // NotificationTrace != null
                                 } // ! sent ok
                                 // Cleared after either outcome, which lets the next item for this
                                 // recipient be sent.
                                 hashSending.remove(nSend2.To.toUpperCase());
                              } // run()
                           }; // new Thread
                           // The thread name includes the notification's toString() and its
                           // recipient, to help identify it in thread dumps.
                           thr.setName("TNotificationServer_Sending_" + nSend + "_to_" + nSend.To);
                           thr.setPriority(Thread.MIN_PRIORITY);
                           thr.start(); // Do it.
                        } // Large data or attachment                  

                     } // Data != null
                     else
                     {
                        if (TFormulaEvaluator.NotificationTrace != null)
                        {
                           TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_SERVER_NODATA, nSend);
                        } // NotificationTrace != null

                        // Get rid of any broken notifications, don't let them continue to crop up here:
                        Notification_ServerSide.arPendingNotifications.remove(cEachNotification);
                        cEachNotification--; // Next notification moved into this slot.
                        MainWin.appendToLog("TNotificationServer", "sendNotifications",  Thread.currentThread(), null, 4, 
                                             "Null data value in notification: " + nSend.ID, 
                                                  nSend.ID, 
                                                  nSend.ParentID, 
                                                  nSend.Type, 
                                                  nSend.TimeToLive, 
                                                  nSend.From, 
                                                  nSend.To, 
                                                  "", 
                                                  0, 
                                                  0, 
                                                  nSend.AttachedFilename,
                                                  0); 
                     } // Data == null

                  } // ! bInSendFile
                  else
                  {
                     cSocketsInWrite++;
                  } // bInSendFile
                  } // Ready to attempt
               } // connected
            } // isExpired
         } // ! hashSending.containsKey(nSend.To)
         else
         {
            // The log names the ID already in flight to this recipient, taken from hashSending.
            NotificationServerLog.appendToLog("sendNotifications skipping notification " + nSend.ID + " because alredy sending " + hashSending.get(nSend.To.toUpperCase()) + " to " + nSend.To);
         } // hashSending.containsKey(nSend.To)
         cEachNotification++;
      } // While


      long tmEnd = (new Date()).getTime();
      long tmElapsed = tmEnd - tmNow;
      NotificationServerLog.appendToLog("sendNotifications complete (" + tmElapsed + "ms)" +
                                        " Expired: " + cExpired + 
                                        " Attempts: " + cAttempts + 
                                        " Sleeping: " + cSleeping + 
                                        " Busy: " + cSocketsInWrite);
      // Added to the running total used by getAverageSendTime().
      durationsendNotifications += tmElapsed;
   } // end sendNotifications()

   public int getEventCount(String eventType)
   {
      return EventCounter.getEventCount(eventType);
   } // end getEventCount(String eventType)

   /**
    * Returns -1 while the store has not been created; otherwise it returns whatever the store's
    * archive call returns.
    */
   public int archiveNotifications()
   {
      if (Notification_ServerSide == null)
      {
         return -1;
      } // Notification server hasn't run yet.
      return Notification_ServerSide.archiveNotifications();
   } // end archiveNotifications()

   /**
    * Integer mean over all passes, 0 before the first pass. For example, 12 passes taking 600 ms
    * in total give 50.
    */
   public int getAverageServiceTime()
   {
      if (countServiceDirectSockets == 0)
      {
         return 0;
      } 

      return (int) (durationServiceDirectSockets / countServiceDirectSockets);

   } // end getAverageServiceTime()

   public int getAverageSendTime()
   {
      if (countsendNotifications == 0)
      {
         return 0;
      } 

      return (int) (durationsendNotifications / countsendNotifications);

   } // end getAverageSendTime()

   /**
    * Wall time since the class was loaded, divided by the number of passes, so it includes the
    * sleeps and the wait for initialization. For example, 60,000 ms and 500 passes give 120.
    */
   public int getAverageLoopTime()
   {
      if (countServiceDirectSockets == 0)
      {
         return 0;
      } 

      return (int) ((new Date().getTime() - tmNotificationServerInitialized.getTime()) / countServiceDirectSockets);

   } // end getAverageLoopTime()

   /**
    * One tab-separated status line: thread name, pass counts with average times, current step,
    * average loop time, and milliseconds since the last loop started.
    */
   @Override
   public String toString()
   {
      String sBuff = getName() + "\t";
      sBuff += "\t Service: " + countServiceDirectSockets + " / " + getAverageServiceTime() + "ms"; 
      sBuff += "\t Send: " + countsendNotifications + " / " + getAverageSendTime() + "ms"; 
      sBuff += "\t Current Action: " + CurrentAction; 
      sBuff += "\t Loop Duration: " + getAverageLoopTime() + "ms"; 
      sBuff += "\t Last Call: " + ((new Date().getTime() - tmNotificationServerLastLoop.getTime())) + "ms ago"; 
      return sBuff;
   } // end toString()

   /**
    * Polls once a second until the application token reports initialization, then creates the
    * shared store unless it already exists. After that it loops until terminate(), and each step's
    * exceptions are caught separately so a failure in one step does not skip the other.
    */
   @Override
   public void run()
   {

      NotificationServerInitiated = true;
      while (Notification_ServerSide == null)
      {
         if (Application.getTokenValue("Aspect_Initialized").equalsIgnoreCase("true"))
         {

            Notification_ServerSide = new TNotification_ServerSide();

         } // true
         else
         {
            try
            {
               Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }

         } // false
      } // Notification_ServerSide == null
      while (true)
      { // Main thread loop.

        // Recorded at the start of each pass; toString() reports how long ago that was, which
        // shows whether the loop has stalled.
        tmNotificationServerLastLoop = new Date();

        try
        {
           CurrentAction = "serviceDirectSockets";
           serviceDirectSockets();
        } 
        catch (Exception e)
        {
           MainWin.appendToLog("TNotificationServer", "run",  Thread.currentThread(), null, 4, "Error in TNotificationServer1: " + e.toString());
        }

        try
        {
           CurrentAction = "sendNotifications";
           sendNotifications();
        } 
        catch (Exception e)
        {
           MainWin.appendToLog("TNotificationServer", "run",  Thread.currentThread(), null, 4, "Error in TNotificationServer2: " + e.toString());
        }
        try 
        {
           // The 100 ms sleep sets the basic pace of the loop, which makes about ten passes a
           // second when both steps are fast.
           Thread.sleep(100);
        }
        catch (Exception e)
        {
        }

        try 
        {
           Thread.yield();
        }
        catch (Exception e) 
        {
        }

        // The hash ID is fetched after the first pass and retried while it is still empty. On the
        // server, the thread raises its priority and sets IsAspectServer, which also turns on
        // writing the log to file.
        if (HashID.length() == 0)
        {
           HashID = Application.getAspectHashID().trim();
           if (MainWin.isRunningOnServer())
           {
              // Use high priority to respond faster to the world:
              this.setPriority(Thread.MAX_PRIORITY);
              IsAspectServer = true; 
           }
        } // HashID.length() == 0

        // Checked only after a full pass and the sleep, so a stop request waits for the current
        // pass to finish.
        if (Terminate)
        {
           break;
        } // Terminate

      } // while not terminated loop.
   } // end run()

      // Class to keep track of relay activities:
   private class TNotificationServerLog
   {
      /**
       * Holds formatted lines until the next flush, which happens at most about every ten seconds.
       */
      StringBuilder sLog;
      DateFormat dateFormat1;
      DateFormat dateFormat2;
      /**
       * Time of the last flush; it is set at construction, so the first flush comes at least ten
       * seconds after the log is created.
       */
      Long tmLastWrite;

      TNotificationServerLog()
      {
         sLog = new StringBuilder();
         // The cast relies on DateFormat.getInstance() returning a SimpleDateFormat; the first
         // pattern stamps each line and the second names an hourly file.
         dateFormat1 = DateFormat.getInstance();
         ((SimpleDateFormat) dateFormat1).applyPattern("MM-dd-yyyy HH:mm:ss:SSS");
         dateFormat2 = DateFormat.getInstance();
         ((SimpleDateFormat) dateFormat2).applyPattern("MMddyyyy_HH");
         tmLastWrite = (new Date()).getTime();
      } // Constructor
      
      /**
       * Synchronized because the server thread and its worker threads all log here, and because
       * DateFormat objects must not be used from several threads at once.
       */
      synchronized void appendToLog(String sMessage)
      {
         appendToLog(sMessage, "");
      } // end appendToLog(String sMessage)

      /**
       * Each entry is comma-separated: server thread name, timestamp, message, and the detail in
       * double quotes. CR, LF and quote characters are stripped from the detail so it stays one
       * quoted field on one line; the message is not stripped.
       */
      synchronized void appendToLog(String sMessage, String sDetail)
      {
         Date dtNow = new Date();
         // The outer thread's name is used even when a worker thread is logging, so every line is
         // tied to its server instance.
         sLog.append(TNotificationServer.this.getName() + ","); 
         sLog.append(dateFormat1.format(dtNow) + ",");
         sLog.append(sMessage + ",");
         if (sDetail.length() > 0)
         {
            sDetail = charutil.removeChar(sDetail, '\r');
            sDetail = charutil.removeChar(sDetail, '\n');
            sDetail = charutil.removeChar(sDetail, '\"');
         } // sDetail.length() > 0
         sLog.append("\"" + sDetail + "\"\r\n");
         // A flush happens only when an append arrives more than 10 s after the last one. The
         // buffer is cleared even when writing is disabled, which keeps memory bounded on clients
         // outside development mode.
         if (dtNow.getTime() - tmLastWrite > 10 * 1000)  // Ten seconds.
         {
            if ((IsAspectServer) || (IsDevelopment))
            {
               writeToFile(sLog.toString());
            } // Log enabled
            sLog.setLength(0);
            tmLastWrite = dtNow.getTime();
         } // 10 seconds elapsed since last write.
      } // end appendToLog(sMessage, sDetail)

      void writeToFile(String sStuffToWrite)
      {         

         // Uses the MMddyyyy_HH pattern, so a new file starts each hour in the application's
         // temporary-files directory.
         String sFilename = Application.getTemporaryFiles() + "notification_server_" + dateFormat2.format(new Date()) + ".$$$";

         RandomAccessFile file = null;
         try
         {
            // Open the file for random access.
            file = new RandomAccessFile(sFilename, "rwd");
            file.seek(file.length());  // Position to end of file.
            // RandomAccessFile.writeBytes keeps only the low eight bits of each character.
            file.writeBytes(sStuffToWrite);
            file.close();
         }
         catch (Exception e)
         {
            System.out.println("Error writing notification server log: " + e.toString());
         }
         finally
         {
            if (file != null)
            {
               try
               {
                  file.close();
               }
               catch (IOException e2)
               {
               } // Exception closing.
            } // file != null
         } 

      } // void writeToFile(String sStuffToWrite)

   } // TNotificationServerLog

} // end class TNotificationServer
