/*
 * A background thread keeps a direct socket to a notification server open, writes pending outgoing
 * notifications to it, reads incoming ones, and routes each one either to a proxy handler or to
 * the client-side notification store. run() loops until terminate() sets the flag. Once the
 * "Aspect_Initialized" token is true, each pass starts an asynchronous open when DirectSocket is
 * null, calls sendNotifications, then getNotifications, then getLocalNotifications, and resets a
 * socket that has gone quiet. The socket, the pending list, the counters and the timestamps are
 * static and shared with other code. TFormulaEvaluator opens the socket and reports it through
 * bOpeningDirectSocket. Every socket error disposes DirectSocket and sets it to null, and the next
 * pass treats null as a request to reopen.
 */
package utility.notifications;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCacheObj;
import cache.TRawWidgetGetter;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStruct;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.TScriptSocket;
import utility.asciifiles.TAsciiOutput;
import utility.backoffice.invutil;
import utility.charutil;
import utility.counters.TEventCounter;
import utility.dosutil;
import utility.security.TPasswordService;
import utility.session.TSessionObj;
import utility.ziputil;

//TNotificationClient handles sending notifications to the notification server and receiving new notifications

public class TNotificationClient extends Thread {
    private TMainWin MainWin = Aspect.MainWin;
    private TApplication Application = TMainWin.Application;
    /**
     * Volatile, so that run() on this thread sees a terminate() call made from another thread and
     * leaves its loop after the current pass.
     */
    volatile boolean Terminate = false;
    /**
     * Set at the start of every post-startup pass of run(), so other code can read when the loop
     * last got that far.
     */
    public static Date tmNotificationClientLastLoop = new Date();


    //Notification counts
    public static long countsendClientNotifications = 0;
    /**
     * Together with the counters beside them, these hold call counts and total elapsed
     * milliseconds for sendNotifications and getNotifications; the duration is added on the normal
     * path and on the paths that drop the socket.
     */
    public static long durationsendClientNotifications = 0;
    public static long countgetNotifications = 0;
    public static long durationgetNotifications = 0;
    /**
     * Set to the step run() is in or about to enter, so a stalled loop shows where it stopped.
     */
    public static String Status = "Uninitialized";

    /**
     * Records "Send", "Expire" and "Receive" events with type, sender and recipient; the
     * constructor also registers it in TFormulaEvaluator.hashCounter under the same name.
     */
    public static TEventCounter EventCounter = new TEventCounter("Notification Client", 3600 * 1000);

    /**
     * Both start at class-load time, so the inactivity check in run() sees an age near zero at
     * startup instead of resetting the socket at once; the receive time is refreshed whenever an
     * incoming length is accepted, and that includes ping replies.
     */
    public static long tmNotificationLastReceived = new Date().getTime();
    public static long tmNotificationLastSent = new Date().getTime();
    /**
     * Created lazily by run(), getNotifications or getLocalNotifications; sendNotifications
     * dereferences it without a check and is only reached from run() after run() has created it.
     */
    public static TNotification_ClientSide Notification_ClientSide = null;
    /**
     * Null means "not connected". Each read or write failure disposes it and nulls it, and run()
     * then starts a reopen through TFormulaEvaluator.openDirectSocket.
     */
    public static TScriptSocket DirectSocket = null;
    private TProxyHandler ProxyHandler;
    /**
     * Both are in minutes. Const1 is the silence threshold for both the last receive and the last
     * successful open. Const2 is the minimum time since the last open attempt before run() resets
     * the socket. initializeConstants can override the default of 15.
     */
    long iTimeoutConst1;
    long iTimeoutConst2;

    public TNotificationClient()  {
        super("TNotificationClient");

        ProxyHandler = new TProxyHandler();
        iTimeoutConst1 = 15;
        iTimeoutConst2 = 15;

        // Priority 1 is Thread.MIN_PRIORITY, so this polling loop yields to the rest of the
        // application.
        setPriority(1);

        TFormulaEvaluator.hashCounter.put("Notification Client", EventCounter);
    }

    public void terminate() {
        Terminate = true;
    }

    /**
     * Only checks that a socket object exists and has not been closed locally; a peer that has
     * gone silent still counts as connected until a read or write fails.
     */
    public boolean isConnected() {
        if (DirectSocket == null)
            return false;

        return (!DirectSocket.isClosed());
    }

    public int getEventCount(String sType) {
        return EventCounter.getEventCount(sType);
    }

    /**
     * The socket is kept by ProxyHandler until a matching response reaches handleNotification from
     * getNotifications or getLocalNotifications.
     */
    public void addProxySocket(TScriptSocket socket, String sResponseID, String sKeepSocketOpen) {
        ProxyHandler.addSocket(socket, sResponseID, sKeepSocketOpen);
    }

    public void addSocketWidgetRequest(TScriptSocket socket, String sFormID, TSessionObj session) {
        ProxyHandler.addSocketWidgetRequest(socket, sFormID, session);
    }

    public TProxyHandler getProxyHandler() {
        return ProxyHandler;
    }

    /**
     * Logs the request when global debugging is on or the notification itself is marked
     * diagnostic, then queues it with the proxy handler, which later matches incoming responses
     * against it.
     */
    public void addProxyRequest(TCacheObj cacheObj, TNotification notif, String sProxyType) {
        if (TNotification.DebugNotifications)
            MainWin.appendToLog("TNotificationClient", "addProxyRequest", Thread.currentThread(), null, 3, "Notification Client: Adding request: " + notif.toString());

        if (notif.isDiagnostic())
            MainWin.appendToLog("TNotificationClient", "addProxyRequest", Thread.currentThread(), null, 3,"Notification Client+: Adding request: " + notif.toString());

        ProxyHandler.addRequest(cacheObj, notif, sProxyType);
    }

    /**
     * Walks the pending list once. Entries addressed to this instance are left for
     * getLocalNotifications. A ping is written as the single int 1 and then removed. Expired
     * entries are dropped. Any other entry is written as a zipped string, followed by its
     * attachment, at most once every 30 seconds. A sent entry is not removed here, so it stays
     * pending until something else removes it or it expires. Any write failure drops the socket
     * and returns, which leaves the rest of the list for a later pass.
     */
    public void sendNotifications() {
    	// While another thread is opening the socket, nothing is written and the call is not
    	// counted.
    	if (TFormulaEvaluator.bOpeningDirectSocket)
    		return;

        long tmBegin = new Date().getTime();
    	countsendClientNotifications++;

        TNotification nout;
        String sAspectID = Application.getAspectHashID();
        int i;
        // The size is read again on every pass, and each removal below is followed by i-- so that
        // the element shifted into slot i is not skipped.
        for (i = 0; i < Notification_ClientSide.arPendingNotifications.size(); i++) {
            nout = (TNotification) Notification_ClientSide.arPendingNotifications.get(i);

            // The continue also skips the ping removal and the last-sent update at the bottom, so
            // nothing changes in the list while disconnected.
            if (DirectSocket == null) {
                continue;
            }

            // Notifications to this instance never go over the socket; getLocalNotifications takes
            // them out of the same list.
            if (nout.To.equalsIgnoreCase(sAspectID)) {
                continue;
            }

            if (nout.Type == TNotification.NOTIFICATION_PING) {
                MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Sending ping notification");
                // Each write gets a 120000 ms (two minute) timeout before it starts.
                DirectSocket.setTimeout(120000);


                // A failed ping is treated like any send failure: the socket is dropped and the
                // pass ends, and the ping stays queued for the next connection.
                if (!DirectSocket.writeInt(1, true)) {
                    MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Error sending ping: " + DirectSocket.getLastMessage());

                    DirectSocket.dispose();
                    DirectSocket = null;

                    durationsendClientNotifications += (new Date().getTime() - tmBegin);

                    return;
                }
            }
            else {
                if (nout.isExpired()) {
                    // Removing and stepping i back keeps the loop on the element that slid into
                    // this slot; for example, removing index 2 of 5 makes the old index 3 the new
                    // index 2.
                    Notification_ClientSide.arPendingNotifications.remove(i);
                    i--;
                    if (nout != null)
                        EventCounter.addEvent("Expire", "Type=" + TNotification.getTypeName(nout.Type) + "&From=" + nout.From + "&To=" + nout.To);

                    MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 23,"Notification expired", nout.ID, nout.ParentID, nout.Type, nout.TimeToLive, nout.From, nout.To, "", 0L, nout.Data.length(), nout.AttachedFilename, 0L);

                    if (TFormulaEvaluator.NotificationTrace != null)
                        TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_EXPIRED, nout);

                    if (TNotification.DebugNotifications)
                        MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Removed expired notification: " + nout.toString());

                    if (nout.isDiagnostic())
                        MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client+: Removed expired notification: " + nout.toString());
                }
                else {
                    // Retry spacing: the first attempt goes out at once, and later ones only after
                    // more than 30000 ms since dtLastAttempt. For example, with the first attempt
                    // at t=0, a pass at t=20 s skips the entry and a pass at t=31 s sends it again
                    // with Attempts=2.
                    if (nout.Attempts == 0 || new Date().getTime() - nout.dtLastAttempt.getTime() > 1000 * 30) {
                        nout.Attempts++;

                        if (nout != null)
                            EventCounter.addEvent("Send", "Type=" + TNotification.getTypeName(nout.Type) + "&From=" + nout.From + "&To=" + nout.To);

                        MainWin.appendToLog("TNotificationClient", "sendClientNotifications", Thread.currentThread(), null, 3,"Notification Client: Sending Attempt:" + nout.Attempts + " " + nout.toString());

                        // Stamped before writing, so an entry whose write fails also waits 30
                        // seconds after the socket is reopened.
                        nout.dtLastAttempt = new Date();
                        String sNotificationXML = nout.toSendString();

                        if (TNotification.DebugNotifications)
                            MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: len of string to send=" + sNotificationXML.length());

                        if (TFormulaEvaluator.NotificationTrace != null)
                            TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_SENDSTART, nout);

                        DirectSocket.setTimeout(120000);

                        if (TNotification.DebugNotifications)
                            MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Beginning writeZipString");

                        // The write failing means the connection is unusable: the socket is
                        // disposed and nulled and the method returns, so the remaining entries
                        // wait for the next connection.
                        if (!DirectSocket.writeZipString(sNotificationXML, true)) {
                            if (TNotification.DebugNotifications)
                                MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Error in writeZipString: " + DirectSocket.getLastMessage() + "  Pending notifications=" + Notification_ClientSide.arPendingNotifications.size());

                            if (nout.isDiagnostic())
                                MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client+: Error in writeZipString: " + DirectSocket.getLastMessage() + "  Pending notifications=" + Notification_ClientSide.arPendingNotifications.size());

                            if (TFormulaEvaluator.NotificationTrace != null)
                                TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_SENDERROR, nout);

                            MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 4,"Error sending notification", nout.ID, nout.ParentID, nout.Type, nout.TimeToLive, nout.From, nout.To, "", 0L, nout.Data.length(), nout.AttachedFilename, 0L);
                            DirectSocket.dispose();
                            DirectSocket = null;

                            durationsendClientNotifications += (new Date().getTime() - tmBegin);

                            return;
                        }
                        else {
                            if (TNotification.DebugNotifications)
                                MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: writeZipString complete");
                        }

            			//Send any attachment
            			if (nout.AttachedFilename.trim().length() > 0) {
            				// An attachment follows the notification on the same stream as an int
            				// length and then the raw bytes. A missing path or a directory sends
            				// the length 0, so the receiver's length read in getNotifications
            				// still gets a value.
            				File fattach = new File(nout.AttachedFilename);

    		                if (!fattach.exists() || fattach.isDirectory()) {
    		                    DirectSocket.writeInt(0, true);

                                if (TNotification.DebugNotifications)
                                    MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: 0 bytes sent for " + nout.ID);

                                if (nout.isDiagnostic())
                                    MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client+: 0 bytes sent for " + nout.ID);
    		                }
    		                else {
    		                	long lchecksum = dosutil.getChecksum(nout.AttachedFilename);
    		                    MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Sending attachment for " + nout.ID + " Size=" + fattach.length() + " crc=" + lchecksum);

    		                    DirectSocket.writeInt((int) fattach.length(), false);

    		                    String sRet = DirectSocket.sendFile(nout.AttachedFilename);
    		                    DirectSocket.flush();
    		                    // Restamped after the transfer, so the 30-second resend window
    		                    // counts from the end of a long file upload rather than its start.
    		                    nout.dtLastAttempt = new Date();
    		                    MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client: Sending attachment for " + nout.ID + " complete: " + sRet);
    		                }
                        }

                        if (nout.Type != TNotification.NOTIFICATION_PING) {
                            // The send time is kept so that getNotifications can pair it with
                            // recordTimeResponseReceived when a proxy response with this ID as its
                            // parent arrives.
                            Notification_ClientSide.recordTimeSent(nout);

                            if (TNotification.DebugNotifications)
                                MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 19,"Notification Client: Sent " + nout.toString(), nout.ID, nout.ParentID, nout.Type, nout.TimeToLive, nout.From, nout.To, nout.Data.substring(0, Math.min(nout.Data.length(), 256)), 0L, nout.Data.length(), nout.AttachedFilename, 0L);


                            if (nout.isDiagnostic())
                                MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 19,"Notification Client+: Sent " + nout.toString(), nout.ID, nout.ParentID, nout.Type, nout.TimeToLive, nout.From, nout.To, nout.Data.substring(0, Math.min(nout.Data.length(), 256)), 0L, nout.Data.length(), nout.AttachedFilename, 0L);

                            if (TFormulaEvaluator.NotificationTrace != null)
                                TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_SENDEND, nout);
                        }
                        else {
                            if (TFormulaEvaluator.NotificationTrace != null)
                                TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_PING, nout);
                        }
                    }
                }
    		}
            // A ping is removed after its single write, so each queued ping goes out once. The
            // else branch refreshes the last-sent time for every non-ping entry reached here,
            // whether or not it was written in this pass.
            if (nout.Type == TNotification.NOTIFICATION_PING) {
                Notification_ClientSide.arPendingNotifications.remove(i);
                i--;
            }
            else {
                tmNotificationLastSent = new Date().getTime();
            }
        }

        durationsendClientNotifications += (new Date().getTime() - tmBegin);
    }

    /**
     * Polls for at most one incoming message per call. It waits up to one second for an int
     * length, and a timeout counts as "nothing to read". An accepted length is followed by that
     * many gzipped bytes, which are unzipped and parsed into a TNotification. A valid non-ping
     * message is acknowledged with a receipt, its attachment is read if it has one, and it is then
     * given to the proxy handler or stored. Framing errors drop the socket.
     */
    public void getNotifications() {
    	// While the socket is being opened, or while it or its input stream is missing, the call
    	// returns without reading or counting.
    	if (TFormulaEvaluator.bOpeningDirectSocket) {
            long lElapsed = (new Date().getTime() - MainWin.ProgramStartTime.getTime());
            if (lElapsed > 1000 * 60 * 3)
                ;

    		return;
    	}

        if (DirectSocket == null) {
            long lElapsed = (new Date().getTime() - MainWin.ProgramStartTime.getTime());
            if (lElapsed > 1000 * 60 * 3)
                ;


    		return;
        }

        if (DirectSocket.socketInputStream == null ) {
            long lElapsed = (new Date().getTime() - MainWin.ProgramStartTime.getTime());
            if (lElapsed > 1000 * 60 * 3)
                ;


    		return;
        }

		String sNotificationXML;
		//Receive notification
        long tmBegin = new Date().getTime();

    	countgetNotifications++;

        int iReadBytes;
		int len = 0;
        try {
	        // The one-second timeout for the length keeps run() cycling, so sending and local
	        // delivery continue when the server is idle.
	        DirectSocket.socket.setSoTimeout(1000);
	        iReadBytes = DirectSocket.socketInputStream.readInt();

	        DirectSocket.tmLastRead = new Date().getTime();
        }
        catch (SocketTimeoutException e) {
	        // No length arrived in time. len stays 0, which falls through to the final else and
	        // does nothing.
	        iReadBytes = 0;
        }
        catch (IOException e) {
            // Any other read error drops the socket so that run() reopens it.
            MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), e, 4,"\tNotification Client: Error reading notification length. Reopening socket." + e.toString());

            durationgetNotifications += (new Date().getTime() - tmBegin);

            DirectSocket.dispose();
            DirectSocket = null;

            return;
        }

		len = iReadBytes;
        // Only lengths from 1 to 5999999 bytes are read. A length of 0 or less means nothing to
        // handle. A length of 6000000 or more drops the socket at the final else.
        if (len < 6000000 && len > 0) {
	        if (TNotification.DebugNotifications)
	        	MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Reading notification - " + Integer.toString(len) + " bytes");

			// Any accepted length counts as activity, even before the body is read or parsed; this
			// is what keeps the inactivity reset in run() from firing.
			tmNotificationLastReceived = new Date().getTime();
			long tm1;
			long tm2;

			byte[] rawBytes = new byte[len];
			int bytesReadSoFar = 0;
	        tm1 = new Date().getTime();
	        tm2 = new Date().getTime();

            try {
            	// The body gets a longer 60-second timeout per read, because a large message can
            	// arrive over many reads.
            	DirectSocket.socket.setSoTimeout(1000 * 60);
            	int x = DirectSocket.socket.getReceiveBufferSize();
    			do {
    				// Each read asks for no more than the socket's receive buffer size. For
    				// example, with len 100000 and a 65536-byte buffer, the first read asks for
    				// 65536 and the next for the remaining 34464, and a read may return fewer
    				// bytes than requested.
    				int iReadCount = Math.min(len - bytesReadSoFar, x);
    				int iRead = DirectSocket.socketInputStream.read(rawBytes, bytesReadSoFar, iReadCount);
    				// read returns -1 at end of stream. Turning that into an IOException sends it
    				// to the same socket reset as any other read error.
    				if (iRead < 0)
    					throw new IOException("Connection closed while reading notification");
    				bytesReadSoFar += iRead;

                    try {
                        Thread.yield();
                    }
                    catch(Exception e) {}

                    long tm3 = new Date().getTime();

                    // Progress goes to the console at most once every three seconds for slow
                    // bodies; tm1 marks the start of the body and tm2 the last progress line.
                    if (tm3 - tm2 > 3000) {
                        System.out.println("TNotificationClient reading socket: " + bytesReadSoFar + " of " + len + " bytes.  Elapsed: " + (tm3 - tm1));
                        tm2 = tm3;
                    }
    			} while (bytesReadSoFar < len);
            }
    		catch (IOException e) {
                long tm3 = new Date().getTime();
                MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), e, 4,"\tNotification Client: Error reading notification: Elapsed: " + (tm3 - tm2) + " ms. Reopening socket." + e.toString());

				durationgetNotifications += (new Date().getTime() - tmBegin);

				DirectSocket.dispose();
				DirectSocket = null;

				return;
        	}

            if (Notification_ClientSide == null)
            	Notification_ClientSide = new TNotification_ClientSide();

        	TNotification noti = null;
			try {
				// Any unzip failure yields an empty string. That leads to the raw bytes being
				// dumped to a file below and then to the invalid-zip branch that drops the socket.
				sNotificationXML = ziputil.gunzipString(rawBytes);
			}
			catch (Exception e) {
				sNotificationXML = "";
			}

			if (sNotificationXML.trim().length() > 0) {
	            noti = new TNotification(sNotificationXML);
	            System.out.println("*** " + noti.toString());
	            // When the AspectHashID token equals either listed value, a notification is
	            // dropped if its upper-cased sender occurs anywhere in the listed string. The
	            // method then returns before any receipt, attachment read or storage.
	            if (Application.getTokenValue("AspectHashID").equalsIgnoreCase("4idczse69") || Application.getTokenValue("AspectHashID").equalsIgnoreCase("Z6P4IZLYG")) {
	            	if ("WMEGQ7KGH|C2DXGDRYB|UW1X8780H|LY3CJVOHX|KA7WTY00E".indexOf(noti.From.toUpperCase()) >= 0) {
	            		System.out.println("*** ignoring notification from " + noti.From);
	            		return;
	            	}
	            }

			}
			else {
                MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Error reading notification (" + Integer.toString(len) + " bytes read)");

                // The unreadable body is written to a temporary file with a random four-character
                // salt in its name, and the file name is printed for inspection.
                String sFilename = Application.getTemporaryFiles() + TPasswordService.generateSalt(4) + ".$$$";
                TAsciiOutput.writeContent(sFilename, new String(rawBytes));
                System.out.println("notificatoni content written to " + sFilename);
            }

            if (noti != null && !noti.IsValid) {
                MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Notification is not valid: " + noti.toString());
            }

            if (noti != null && noti.IsValid) {
            	// A per-type token such as "tmLastNotificationReceived_" plus the type number
            	// records the millisecond time of the last valid message of that type; pings are
            	// included.
            	Application.setTokenValue("tmLastNotificationReceived_" + noti.Type, Long.toString((new Date()).getTime()));

        		// A ping reply only produces a log line; it gets no receipt, is not given to the
        		// proxy handler and is not stored.
        		if (noti.Type != TNotification.NOTIFICATION_PING) {
                    if (noti.Type == TNotification.NOTIFICATION_DELIVERY_CONFIRMED)
                        MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Received " + noti.toString());
                    else if (noti.Type == TNotification.NOTIFICATION_SERVER_RECEIPT)
                        MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Received " + noti.toString());
                    else
                        MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Received " + noti.toString());

                    if (noti.isDiagnostic()) {
                        if (noti.Type == TNotification.NOTIFICATION_DELIVERY_CONFIRMED)
                            MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client+: Received " + noti.toString());
                        else if (noti.Type == TNotification.NOTIFICATION_SERVER_RECEIPT)
                            MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client+: Received " + noti.toString());
        				else
                            MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client+: Received " + noti.toString());
                    }

                    if (TFormulaEvaluator.NotificationTrace != null)
                        TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_RECV, noti);

                    //Send server receipt directly on socket
        			if (noti.Type != TNotification.NOTIFICATION_SERVER_RECEIPT) {
        				// Every valid non-ping message except a server receipt is acknowledged at
        				// once on this socket with its receipt string; receipts themselves get no
        				// reply.
        				if (TNotification.DebugNotifications)
        					MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Sending receipt for " + noti.getTypeName() + " ID:" + noti.ID);

        				if (noti.isDiagnostic())
        					MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client+: Sending receipt for " + noti.getTypeName() + " ID:" + noti.ID);

        				DirectSocket.writeZipString(noti.toReceiptString(), true);

                        if (TFormulaEvaluator.NotificationTrace != null) {
                            TNotification noti1 = new TNotification(noti);

                            if (noti.ParentID.length() > 0)
                                noti1.ParentID = noti.ParentID;
                            TFormulaEvaluator.NotificationTrace.addTrace(TNotificationTrace.TRACETYPE_CLIENT_SENDRECEIPT, noti1);
                        }
        			}

        			//Get any attached file
        			if (noti.AttachedFilename.trim().length() > 0) {
        				MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Getting attached file for: " + noti.ID);
        				if (noti.isDiagnostic())
        					MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client+: Getting attached file for: " + noti.ID);

                        // The local name is the sender, an underscore, the original base name and
                        // the original extension. Wrapping it in File and calling getName keeps
                        // only the last path component, so the file lands directly in the
                        // attachments folder.
                        String sAttachmentName = new File(noti.From + "_" + dosutil.getFileName(noti.OriginalFilename) + dosutil.getFileExt(noti.OriginalFilename)).getName();
                        // The notification is rewritten to point at the local copy, so later
                        // consumers open the received file rather than the sender's path.
                        noti.AttachedFilename = Application.getHomeDir() + "greenlight/notifications/attachments/" + sAttachmentName;

        				try {
        	    			DirectSocket.socket.setSoTimeout(1000 * 60);
        					// This mirrors the sender: an int length, then that many bytes written
        					// to the file. A negative result from writeToFile is turned into an
        					// IOException, which drops the socket.
        					len = DirectSocket.socketInputStream.readInt();
        					if (DirectSocket.writeToFile(noti.AttachedFilename, len) < 0)
        						throw new IOException(DirectSocket.getLastMessage());
        				}
        				catch (Exception e) {
        					MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Error getting attachment: " + e.toString());

        					durationgetNotifications += (new Date().getTime() - tmBegin);

        					DirectSocket.dispose();
        					DirectSocket = null;

        					return;
        				}
        				long lchecksum = dosutil.getChecksum(noti.AttachedFilename);

        				MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Got attached file for: " + noti.ID + " (" + len + " bytes) Filename=" + noti.AttachedFilename + " crc=" + lchecksum);
        			}

                    boolean bHandledByProxyHandler = false;
                    // Delivery confirmations and server receipts are never offered to the proxy
                    // handler; they go straight to the store.
                    if (noti.Type != TNotification.NOTIFICATION_DELIVERY_CONFIRMED && noti.Type != TNotification.NOTIFICATION_SERVER_RECEIPT)
                         bHandledByProxyHandler = ProxyHandler.handleNotification(noti);

                    if (bHandledByProxyHandler) {
                        // Pairs the response with the send time recorded by recordTimeSent, using
                        // the parent ID, which is the ID of the original request.
                        Notification_ClientSide.recordTimeResponseReceived(noti.ParentID);
                        if (TNotification.DebugNotifications)
                            Notification_ClientSide.outputProfileInfo(noti.ParentID);

                        if (noti.isDiagnostic())
                            Notification_ClientSide.outputProfileInfo(noti.ParentID);

            			// The proxy handler has consumed the payload, so only a short hidden text
            			// entry is stored. For example, 5000 bytes of Data become "Text=Proxy
            			// request received.  5000 bytes&suppressdisplay=true".
            			noti.Data = "Text=Proxy request received.  " + noti.Data.length() + " bytes&suppressdisplay=true";
                        noti.Type = TNotification.NOTIFICATION_TEXT;
                        noti.ExternalFilename = "";
                        Notification_ClientSide.addNotification(noti);

                        if (noti != null)
                            EventCounter.addEvent("Receive", "Type=" + TNotification.getTypeName(noti.Type) + "&From=" + noti.From + "&To=" + noti.To);

                        if (TNotification.DebugNotifications)
                            MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"Notification Client: Handled by proxyhandler: " + noti.toString());

                        if (noti.isDiagnostic())
                            MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"Notification Client+: Handled by proxyhandler: " + noti.toString());
                    }
                    else {
                        // noti is replaced by what addNotification returns; a null result records
                        // no "Receive" event.
                        noti = Notification_ClientSide.addNotification(noti);
                        if (noti != null)
                            EventCounter.addEvent("Receive", "Type=" + TNotification.getTypeName(noti.Type) + "&From=" + noti.From + "&To=" + noti.To);

                       if (TNotification.DebugNotifications)
                           MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"Notification NOT handled by proxyhandler");
                    }

			    }
                else {
                    MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"Notification Client:Received ping response from server");
                }
        	}
        	else {
        	    // Data that did not unzip or parse to a non-empty string drops the socket, because
        	    // the stream position can no longer be trusted.
        	    MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Invalid zip data in notification.  Len=" + Integer.toString(len) + " bytes.  Reopening socket");
	            DirectSocket.dispose();
	            DirectSocket = null;
        	}
        }
        else {
        	// A length of 0 or less leaves the socket open; only lengths of 6000000 or more reset
        	// it.
        	if (len > 0) {
        		MainWin.appendToLog("TNotificationClient", "getNotifications", Thread.currentThread(), null, 3,"\tNotification Client: Invalid length in notification. " + len + " Reopening socket");
        		DirectSocket.dispose();
        		DirectSocket = null;
        	}
        }

        durationgetNotifications += (new Date().getTime() - tmBegin);
	}

    /**
     * Delivers notifications that this instance addressed to itself. sendNotifications never
     * writes these to the socket. Here each one is removed from the pending list, marked valid,
     * and offered to the proxy handler. If the proxy handler does not take it, it goes back
     * through addNotification.
     */
    public void getLocalNotifications() {
        if (Notification_ClientSide == null)
            Notification_ClientSide = new TNotification_ClientSide();

        TNotification noti;
        String sAspectID = Application.getAspectHashID();
        int i;
        for (i = 0; i < Notification_ClientSide.arPendingNotifications.size(); i++) {
            noti = (TNotification) Notification_ClientSide.arPendingNotifications.get(i);
            if (noti.To.equalsIgnoreCase(sAspectID)) {
                if (noti.isDiagnostic())
                    MainWin.appendToLog("TNotificationClient", "getLocalNotifications", Thread.currentThread(), null, 3,"\tNotification Client+: Received local " + noti.toString());

                // The index is passed with the object. The i-- below then keeps the loop on the
                // element that moved into this slot.
                Notification_ClientSide.removeNotification(noti, i);

                noti.IsValid = true;
                if (noti.AttachedFilename.trim().length() > 0) {
                }

                if (!ProxyHandler.handleNotification(noti))
                    Notification_ClientSide.addNotification(noti);

                //The notification was removed, so stay on the same index
                i--;
            }
        }
    }

    /**
     * Returns -1 when no store exists yet; otherwise the store's own result is returned.
     */
    public int archiveNotifications() {
    	if (Notification_ClientSide == null)
    		return -1;
    	else
    		return Notification_ClientSide.archiveNotifications();
    }

    /**
     * Token values replace the 15-minute defaults only when they parse to a positive number.
     * Development mode then forces Const1 to 5 whatever the token says; Const2 is not forced.
     * run() calls this on its first post-startup pass and again before each socket reset, so token
     * changes take effect there.
     */
    private void initializeConstants() {
        long l;

        l = charutil.lval(Application.getTokenValue("NotificationClientConst1"));
        if (l > 0)
            iTimeoutConst1 = l;

        if (MainWin.isDevelopmentMode()) {
            iTimeoutConst1  = 5;
            System.out.println("TNotificationClient set iTimeoutConst1=" + iTimeoutConst1);
        }

        l = charutil.lval(Application.getTokenValue("NotificationClientConst2"));
        if (l > 0)
            iTimeoutConst2 = l;
    }

    /**
     * Used memory is total minus free, and the free fraction is (max - used) / max. For example,
     * with max 1024 MB and used 950 MB, about 0.072 is free. That is under 0.10, so a collection
     * runs and the fraction is recomputed. If it is still under 0.10, the shared caches are
     * cleared.
     */
    public void checkMemory() {
        double fPercentFree;
        long lUsed;

        lUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        long lMax = Runtime.getRuntime().maxMemory();
        long lAvailable = lMax - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        fPercentFree = (double)lAvailable / lMax;

        // Above 256 MB, a collection runs before the peak is recorded, so the peak and its date
        // reflect usage after garbage collection rather than uncollected garbage.
        if (lUsed > TFormulaEvaluator.MemPeak ) {
            if (lUsed > (256 * (1024 * 1024))) {
                long GCUsed = lUsed;
                System.gc();

                lUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            }

            if(lUsed > TFormulaEvaluator.MemPeak) {
                TFormulaEvaluator.MemPeak = lUsed;
                TFormulaEvaluator.DtMemPeak = new Date();
            }
        }

        if(fPercentFree < .10  ) {
            System.gc();

            long GCUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            lMax = Runtime.getRuntime().maxMemory();
            lAvailable = lMax - GCUsed;
            fPercentFree = (double)lAvailable / lMax;
        }

        // Only if the free fraction is still under 10% after a collection are the process-wide
        // driver, collection, widget, field-profile and price/size caches emptied.
        if(fPercentFree < .10  ) {
            long lFreeMemory = Runtime.getRuntime().freeMemory();
            TDriverStruct.clearHashedStructures();
            Application.AppCollections.clearCache();
            TRawWidgetGetter.clearCache();
            TAspectDriver.clearFieldProfileHashtable();
            invutil.hashConvertSize.clear();
            invutil.hashConvertPrice.clear();
            invutil.hashCalcPrice.clear();

            lFreeMemory = Runtime.getRuntime().freeMemory();
        }
    }

	public void run() {
        long tmLastCheckMemory;
        long tmCurrent;
        long lAge1;
        long lAge2;
        long lAge3;
        long lAge5;
        boolean bFirst = true;
        boolean bStartupComplete = false;

        tmLastCheckMemory = new Date().getTime();

        do {
            // Before startup completes, the loop only sleeps five seconds at a time and rechecks
            // the "Aspect_Initialized" token, ignoring case; the one-minute memory check still
            // runs.
            if (bStartupComplete) {
                Application.getAspectHashID().equals("4idczse69");

        		tmNotificationClientLastLoop = new Date();

                if (bFirst) {
                    // Deferred until startup is complete, so the timeout tokens are read only once
                    // the application reports it is initialized.
                    initializeConstants();
                    bFirst = false;
                }

        		if (Notification_ClientSide == null)
        			Notification_ClientSide = new TNotification_ClientSide();

                //Open direct socket if closed
                if (DirectSocket == null) {
					if (!TFormulaEvaluator.bOpeningDirectSocket) {
						Status = "Opening direct socket";
						int iTimeoutDefault = 30;
						int iTimeoutMax = 60;
						int iTimeoutCurrent;
		            	// Reopen backoff: fewer than 5 connection attempts allow a new open after
		            	// 30 seconds, and more allow one after 60. For example, with the last open
		            	// 45 s ago, 3 attempts reopen now, while 7 attempts wait until more than
		            	// 60 s have passed.
		            	iTimeoutCurrent = TScriptSocket.getConnectionAttempts() < 5 ? iTimeoutDefault : iTimeoutMax;

			            long lSinceLastAttempt = (TScriptSocket.dtLastOpenDirectSocket == null ? -1 : (new Date().getTime() - TScriptSocket.dtLastOpenDirectSocket.getTime()) / 1000);
                    	if (TScriptSocket.dtLastOpenDirectSocket == null || lSinceLastAttempt > iTimeoutCurrent) {
                            MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client+: Direct socket is not open in sendClientNotifications.  Opening socket now.");

					        // The open runs on its own minimum-priority thread so this loop keeps
					        // running; sendNotifications and getNotifications return early while
					        // TFormulaEvaluator.bOpeningDirectSocket is set.
					        Thread t = new Thread() {
					            public void run() {
							        TFormulaEvaluator FormulaEval = new TFormulaEvaluator();
							        FormulaEval.openDirectSocket();
					            }
					        };
					        t.setPriority(Thread.MIN_PRIORITY);
					        t.start();
                    	}
					}
					else {
						MainWin.appendToLog("TNotificationClient", "sendNotifications", Thread.currentThread(), null, 3,"Notification Client+: Direct socket is null.  Already opening socket");
					}
                }

                // With 100 or more entries in TFormulaEvaluator's socket queue, socket sending and
                // receiving are skipped for this pass, but local delivery below still runs.
                if (TFormulaEvaluator.SocketQueue != null && TFormulaEvaluator.SocketQueue.getQueueCount() >= 100) {
                    Status = "Socket queue full";
                }
                else {
			        // Send and receive share one handler, so an exception while sending also skips
			        // the receive for this pass.
			        try {
                        Status = "sendNotifications()";
	    				sendNotifications();

                        Status = "getNotifications()";
    	    			getNotifications();
    				}
    			    catch(Exception e) {
    					MainWin.appendToLog("TNotificationClient", "run", Thread.currentThread(), null, 4, "Error in TNotificationClient1: " + e.toString());
    				}
                }

				try {
                    Status = "getLocalNotifications()";
					getLocalNotifications();
    			}
    			catch(Exception e) {
    				MainWin.appendToLog("TNotificationClient", "run", Thread.currentThread(), null, 4, "Error in TNotificationClient2: " + e.toString());
    			}


        		//Reopen socket if inactive
			    tmCurrent = new Date().getTime();
		        // Ages in milliseconds since the last receive, the last counted send pass, and the
		        // last successful open. lAge, the smallest of the three, appears only in the reset
		        // log line and in the sleep test.
		        lAge1 = tmCurrent - tmNotificationLastReceived;
		        lAge2 = tmCurrent - tmNotificationLastSent;
		        lAge5 = tmCurrent - TScriptSocket.tLastOpenDirectSocketSuccess;
		        long lAge = Math.min(Math.min(lAge1, lAge2), lAge5);

				// Reset rule: a socket exists, nothing has been received for more than Const1
				// minutes, the last successful open is also older than Const1, and the last open
				// attempt is older than Const2. With the defaults 15/15, a receive 16 minutes ago
				// and an open 20 minutes ago trigger the reset. With no recorded attempt, lAge3 is
				// 0 and no reset happens.
				if (DirectSocket != null && lAge1 > iTimeoutConst1 * 60 * 1000 && lAge5 > iTimeoutConst1 * 60 * 1000) {
					lAge3 = TScriptSocket.dtLastOpenDirectSocket != null ? tmCurrent - TScriptSocket.dtLastOpenDirectSocket.getTime() : 0;
					if (lAge3 > iTimeoutConst2 * 1000 * 60) {
                        initializeConstants();
	                    MainWin.appendToLog("TNotificationClient", "run", Thread.currentThread(), null, 3,"TNotificationClient: Resetting direct socket.  Time since activity: " + lAge + " open attempt: " + lAge3 + " open success: " + lAge5 + " receive: " + lAge1);

					    try {
					        // Nulling the socket lets the next pass start a fresh open through the
					        // backoff above.
					        DirectSocket.dispose();
					        DirectSocket = null;
					    }
					    catch (Exception e) {}
	                }
			    }

			    if (lAge > 600000) {
                    try {
			            Thread.sleep(100);
			        }
			        catch (Exception e) {}
			    }
			    else {
                    try {
			            Thread.sleep(100);
			        }
			        catch (Exception e) {}
			    }
            }
            else {
                try {
                    Thread.sleep(5000);
                }
                catch(Exception e) {}

                bStartupComplete = Application.getTokenValue("Aspect_Initialized").equalsIgnoreCase("true");
            }

            tmCurrent = new Date().getTime();
            // Memory is checked about once a minute in both the startup wait and the normal loop.
            if (tmCurrent - tmLastCheckMemory > 60 * 1000) {
                checkMemory();
                tmLastCheckMemory = tmCurrent;
            }
        } while (!Terminate);   //End of main loop
	}

}
