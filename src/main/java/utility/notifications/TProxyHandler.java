/*
 * Relays requests through the notification system and returns the replies. Incoming HTTP sockets
 * and cache requests are each sent out as a notification under a fresh random ID. When a reply
 * notification arrives whose parent ID matches a pending entry, handleNotification answers that
 * socket with an HTTP response or fills that cache object. Three Hashtables hold the pending
 * state, all keyed by the uppercased ID. An add method must record an entry before its reply can
 * be matched, and each entry is removed once it has been answered.
 */
package utility.notifications;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCacheObj;
import cache.TCacheServerInfo;

import java.util.Date;
import java.util.Hashtable;

import resources.TApplication;

import utility.TScriptSocket;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.security.TPasswordService;
import utility.session.TSessionObj;
import utility.ziputil;

public class TProxyHandler {

	private TMainWin MainWin;
	private TApplication Application;
	/**
	 * Pending HTTP sockets, keyed by the uppercased notification ID and held as
	 * TProxyHandlerSocket values.
	 */
	private Hashtable hashSocket;
	/**
	 * Pending cache objects; hashRemoteIP uses the same keys, and entries are added to and removed
	 * from both tables together.
	 */
	private Hashtable hashRequest;
	private Hashtable hashRemoteIP;

	/**
	 * Takes the main window and application from static fields, so those must already be set when
	 * a handler is built.
	 */
	public TProxyHandler() {
		MainWin = Aspect.MainWin;
		Application = TMainWin.Application;
		hashSocket = new Hashtable();
		hashRequest = new Hashtable();
		hashRemoteIP = new Hashtable();
	}
	public void addSocketWidgetRequest(TScriptSocket socket,String URI,TSessionObj so) {
		if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","addSocketWidgetRequest",Thread.currentThread(),null,3,"TProxyHandler: addSocketWidgetRequest() started");
		String id = TPasswordService.generateSalt(16);
		// Requests for running scripts get a "DIAG_" prefix and a shorter salt in place of the
		// 16-character one.
		if (URI.toUpperCase().indexOf("GET_RUNNING_SCRIPTS")>=0) id = "DIAG_" + TPasswordService.generateSalt(4);
		// The optional Source parameter picks the target hash ID; a blank value falls back to this
		// application's own hash ID.
		String SourceHashID = charutil.getParamValue(charutil.getSubStringArray(URI,'&',false),"Source");
		if (SourceHashID.trim().length()==0) SourceHashID = Application.getAspectHashID();
		// The password comes from the session object, and the URI is sent with
		// "&SuppressDisplay=true" appended.
		TNotification n = new TNotification(id,Application.getAspectHashID(),SourceHashID,TNotification.NOTIFICATION_PROXY_WIDGET,URI+"&SuppressDisplay=true",-1,"","",new Date(),so.getPassword(),5);
		TNotification_ClientSide.sendNotification(n);
		// The key is uppercased because handleNotification looks entries up by the uppercased
		// ParentID of the reply.
		hashSocket.put(id.toUpperCase(),new TProxyHandlerSocket(id,socket));
	}
	public void addSocket(TScriptSocket socket,String key1,String key2) {
		if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","addSocket",Thread.currentThread(),null,3,"\tTProxyHandler: addSocket() started");
		String id = TPasswordService.generateSalt(16);
		String Parameters = socket.getRequestArguments();
		// Request arguments are split on '&'; HashID names the target, p is the password, and type
		// and data make up the notification body.
		String[] ps = charutil.getSubStringArray(Parameters,'&',false);
		String hashid = charutil.getParamValue(ps,"HashID");
		if (hashid.length()==0) {
			if (TNotification.DebugNotifications) System.out.println("TProxyHandler.addSocket: no customer ID specified");
			// With no target ID, the client gets a plain explanatory response, the socket is
			// disposed and nothing is recorded.
			sendResponse(socket,"No customer ID specified.");
			socket.dispose();
			return;
		}
		String password = charutil.getParamValue(ps,"p");
		if (password.length()==0) {
			if (TNotification.DebugNotifications) System.out.println("TProxyHandler.addSocket: no password specified");
			sendResponse(socket,"Missing password.");
			socket.dispose();
			return;
		}
		int type = charutil.ival(charutil.getParamValue(ps,"type"));
		String data = charutil.getParamValue(ps,"data");
		// Callers encode nested parameters with '|' inside the single data value; "a=1|b=2"
		// becomes "a=1&b=2".
		data = charutil.replaceChar(data,'|','&');
		// The plain password from the query is encrypted here, unlike the widget path, which
		// passes the session password as it is.
		TNotification n = new TNotification(id,Application.getAspectHashID(),hashid,type,data,-1,"","",new Date(),TNotification.encryptPassword(password),5);
		if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","getNotifications",Thread.currentThread(),null,3,"\tTProxyHandler: sending proxy notification through server: " + n.toString());
		TNotification_ClientSide.sendNotification(n);
		hashSocket.put(id.toUpperCase(),new TProxyHandlerSocket(id,socket));
	}
	/**
	 * Pairs the notification ID with the socket waiting for its reply.
	 */
	public class TProxyHandlerSocket {
		String ID;
		TScriptSocket socket;
		private TProxyHandlerSocket(String id,TScriptSocket s) {
			ID = id;
			socket = s;
		}
	}
	public void addRequest(TCacheObj o,TNotification n,String remoteip) {
		if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","addRequest",Thread.currentThread(),null,3,"TProxyHandler.addRequest: Sending notification");
		// Widget notifications get SuppressDisplay appended unless the data already mentions it in
		// any letter case.
		if ((n.Type==TNotification.NOTIFICATION_GET_WIDGET || n.Type==TNotification.NOTIFICATION_PROXY_WIDGET) && n.Data.toUpperCase().indexOf("SUPPRESSDISPLAY")<0) n.Data = n.Data + "&SuppressDisplay=true";
		TNotification_ClientSide.sendNotification(n);
		hashRequest.put(n.ID.toUpperCase(),o);
		hashRemoteIP.put(n.ID.toUpperCase(),remoteip);
	}
	
	/**
	 * Always answers 200 OK with text/html and a wildcard CORS origin, whatever the contents are.
	 */
	public void sendResponse(final TScriptSocket socket,String contents) {
		socket.setTimeout(1000);
		socket.setResponseHttpVersion("HTTP/1.1");
		socket.setResponseCode("200");
		socket.setResponseCodeText("OK");
		socket.setResponseHeaderValue("Content-type","text/html");
		socket.setResponseHeaderValue("Access-Control-Allow-Origin","*");
		// When the client accepts gzip, the compressed bytes are copied one char per byte, so the
		// string length matches the compressed byte count.
		if (socket.getRequestHeaderValue("accept-encoding").toUpperCase().indexOf("GZIP")>=0) {
			String c = contents;
			byte[] b = ziputil.gzipString(c);
			StringBuilder sb = new StringBuilder();
			for (int ii=0;ii<b.length;ii++) {
				sb.append((char) b[ii]);
			}
			contents = sb.toString();
			socket.setResponseHeaderValue("Content-Encoding","gzip");
		}
	
		// cache-control is read from the request arguments, not the headers; if it is empty, no
		// cache-control header is sent.
		String cacheControl = socket.getRequestArgumentValue("cache-control");
		if (cacheControl.length()>0) {
			if (cacheControl.toUpperCase().indexOf("NOCACHE")>=0) {
				// this allows the server response to be cached, but to allow caches to check with server
				socket.setResponseHeaderValue("cache-control","public, max-age=0");
			} else {
				socket.setResponseHeaderValue("cache-control",cacheControl);
			}
		}
		socket.setResponseHeaderValue("Server-name","Aspect Software");
		// Content-length is the char count of contents, which equals the byte count after the gzip
		// conversion above.
		socket.setResponseHeaderValue("Content-length",Integer.toString(contents.length()));
		socket.setResponseContent(contents);
		socket.sendResponse();
		socket.flush();
	}

	/**
	 * Routes a reply by its ParentID: the socket table is checked first, then the request table.
	 * Returns true only when a pending entry was found, answered and removed.
	 */
	public boolean handleNotification(final TNotification n) {
		if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: " + n.ID + "\t" + n.ParentID);
		String pid = n.ParentID.toUpperCase();
		if (pid.length()==0) {
			if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: No parent ID specified in notification with ID " + n.ID);
			return false;
		} else if (hashSocket.containsKey(pid)) {
			if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: found socket");
			if (n.isDiagnostic()) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: " + n.toString());
			TProxyHandlerSocket ts = (TProxyHandlerSocket) hashSocket.get(pid);
			String data = n.Data;
			// A file-content reply sends the attached file's text. If the attachment is missing,
			// only a console message is printed, but the socket is still disposed below without a
			// response.
			if (data.toUpperCase().indexOf("OK: GETFILECONTENT=")>=0) {
				if (n.AttachedFilename.length()>0) {
					if (dosutil.fileExists(n.AttachedFilename)) {
						String content = TAsciiInput.getEntireFile(n.AttachedFilename);
						sendResponse(ts.socket,content);
					} else {
						System.out.println("TProxyHandler attachment does not exist: " + n.AttachedFilename);
					}
				} else {
					System.out.println("TProxyHandler no attachment specified");
				}
			} else {
				// The placeholder is replaced with server information built from the client's
				// remote IP; a blank IP defaults to 127.0.0.1.
				if (data.toUpperCase().indexOf("__CONTAINERREQUESTSERVER__")>=0) {
					String address = ts.socket.getRemoteIP();
					if (address.trim().length()==0) {
						address = "127.0.0.1";
					}
					TCacheServerInfo si = new TCacheServerInfo(address);
					data = charutil.replaceAllSubstrings(data,"__CONTAINERREQUESTSERVER__",si.getServer());
				}
				sendResponse(ts.socket,data);
			}
			// Each socket is answered once: it is disposed and dropped from the table after any
			// reply.
			ts.socket.dispose();
			hashSocket.remove(pid);
			return true;
		} else if (hashRequest.containsKey(pid)) {
			if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: found request.  Setting content.");
			if (n.isDiagnostic()) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: " + n.toString());
			TCacheObj o = (TCacheObj) hashRequest.get(pid);
			String remoteip = (String) hashRemoteIP.get(pid);
			// File requests are also processed on a separate minimum-priority thread, while the
			// cache content below is set without waiting for it.
			if (n.Type==TNotification.NOTIFICATION_REQUESTFILES) {
				MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: Processing request for files");
				Thread tt = new Thread() {
					@Override
					public void run() {
						// special handling for this notification type: process on a separate low-priority thread
						n.processNotification();
					}
				};
				tt.setName("ProcessNotification3");
				tt.setPriority(Thread.MIN_PRIORITY);
				tt.start();
				
			}
			// For text objects, placeholders in the reply are filled in. For example, a reply at
			// 14:05:09 on 3 March 2021 gets "03-03-2021" and "14:05:09".
			if (!o.isBinary()) {
				String data = charutil.replaceSubstring(n.Data,"$NotificationID$",n.ID);
				data = charutil.replaceSubstring(data,"$NotificationParentID$",n.ParentID);
				Date d = new Date();
				data = charutil.replaceSubstring(data,"$NotificationDate$",dateutil.formatDate(d,"MM-dd-yyyy"));
				data = charutil.replaceSubstring(data,"$NotificationTime$",dateutil.formatDate(d,"HH:mm:ss"));
				data = charutil.replaceSubstring(data,"$CacheID$",o.ID);
				if (remoteip.trim().length()==0) {
					remoteip = "127.0.0.1";
				}
				TCacheServerInfo si = new TCacheServerInfo(remoteip);
				// The presence check ignores case, but the replacement call uses the mixed-case
				// token "__RequestServer__".
				if (data.toUpperCase().indexOf("__REQUESTSERVER__")>=0) {
					data = charutil.replaceAllSubstrings(data,"__RequestServer__",si.getServer());
				}
				// A successful file reply loads the attachment as content; a missing attachment, a
				// missing filename or an error reply leaves the content empty.
				if (data.toUpperCase().indexOf("OK: GETFILECONTENT=")>=0) {
					if (n.AttachedFilename.length()>0) {
						if (dosutil.fileExists(n.AttachedFilename)) {
							o.setContentFromFile(n.AttachedFilename);
							if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: got binary file: " + n.AttachedFilename);
						} else {
							MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,4,"TProxyHandler.handleNotification: could not find file attachment for binary file");
							data = "";
							o.setContent(data);
						}
					} else {
						MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,4,"TProxyHandler.handleNotification: no attachment specified for binary file transfer");
						data = "";
						o.setContent(data);
					}
				} else if (data.toUpperCase().indexOf("ERROR: GETFILECONTENT=")>=0) {
					MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,4,"TProxyHandler.handleNotification: Bad filename in request for binary file");
					data = "";
					o.setContent(data);
				} else {
					o.setContent(data);
				}
			} else {
				// Binary objects receive the reply data unchanged, with no placeholder
				// substitution.
				if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: calling setContent");
				o.setContent(n.Data);
				if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: calling setContent complete");
			}
			// The object is stamped with the update time and the reply's IDs before its entries
			// are removed from both tables.
			o.setUpdated(new Date());
			o.setNotificationID(n.ID);
			o.setNotificationParentID(n.ParentID);
			hashRequest.remove(pid);
			hashRemoteIP.remove(pid);

			if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification complete");
			return true;
		} else {
			if (TNotification.DebugNotifications) MainWin.appendToLog("TProxyHandler","handleNotification",Thread.currentThread(),null,3,"TProxyHandler.handleNotification: Did not find a socket or request for notification " + n.ParentID);
		}
		// Reached when the ParentID is empty or matches no pending socket or request.
		return false;
	}
}
