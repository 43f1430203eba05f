/*
 * Checks, on its own thread, each record of a socket connection test table: it tries a TCP
 * connection to the host named by the record's URL, then tries to open the URL itself. It writes
 * status codes, messages, connect time and resolved host details back into the record. The
 * constructor binds the thread to the test driver and its on-screen table and resets the shared
 * StopPolling flag. run looks up the driver's field descriptors once, then walks the non-deleted
 * records, testing only those whose Test flag is true and whose last attempt is old enough.
 * Setting StopPolling ends the loop and suppresses further writes, and each normal exit of run
 * clears IsPolling.
 */
package drivers.other;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverStructRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import networking.nameserver.TNameServerRegistrant;

import selvelia.table.TScrollTable;

import utility.dosutil;
import utility.objectutil;

public class TSocketPoll extends Thread {
	/**
	 * Indexed by host status code: 0 not tested or testing, 1 connected, 2 unknown host, 3 timed
	 * out, 4 other I/O failure, 5 no route, 6 refused.
	 */
	private static final String[] arHostStatusMsg =
		{"???", "Ok", "Unknown Host", "Timed Out", "IO Exception", "No route to host", "Connection refused"};
	/**
	 * Indexed by URL status code: 0 not tested, 1 opened, 2 malformed, 3 I/O failure or host test
	 * failed.
	 */
	private static final String[] arUrlStatusMsg =
		{"???", "Ok", "Malformed URL", "IO Exception"};

	private TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;



	public static volatile boolean IsPolling = false;	// True if polling is already taking place
	public static volatile boolean StopPolling = false;	// Can be set to true to stop polling


	TSocketConnectionTest SocketConnectionTest;
	TScrollTable ScrollTable;




public TSocketPoll(TSocketConnectionTest cSocketConnectionTest, TScrollTable cScrollTable) { 
	super("Socket Polling");
	Debug = TMainWin.Application.getTokenValueAsBool("DebugTSocketPoll");
	// Cleared here so that a stop request left over from an earlier poll does not end this one at
	// once.
	StopPolling = false;
	SocketConnectionTest = cSocketConnectionTest; 
	ScrollTable = cScrollTable;
	// The undo manager is told to disable by this thread's name, "Socket Polling", which is what
	// the field writes in run execute under.
	cSocketConnectionTest.getUndoManager().disableForThread(this.getName(), true);
	}


	

public void run () {
	TNameServerRegistrant NameServerRegistrant = null;
	InetAddress InetAddressObj = null;
	String Host, URLString;
	URL url;
	BufferedReader in;
	Date CurrDate, LastAttemptTime;
	Object Test;
	TDriverStructRecord DSRecURL = null, DSRecLastAttempt = null, DSRecHostStatus = null, DSRecUrlStatus = null;
	TDriverStructRecord DSRecTimeBetweenAttempts = null, DSRecLastSuccess = null;
	TDriverStructRecord DSRecHostMessage = null, DSRecUrlMessage = null, DSRecTimeout = null;
	TDriverStructRecord DSRecTest = null, DSRecPort = null, DSRecConnectTime = null;
	TDriverStructRecord DSRecHostName = null, DSRecHostAddress = null;
	int cc, HostStatus, UrlStatus, Port = 80, TimeoutValue;
	int TimeBetweenAttemptsValue;
	long TestTimeMS;


	// Each descriptor is null when the driver's structure has no field of that name, which is why
	// nearly every write below is guarded.
	DSRecURL = SocketConnectionTest.DriverStruct.getField("URL");
	DSRecPort = SocketConnectionTest.DriverStruct.getField("Port");
	DSRecTimeout = SocketConnectionTest.DriverStruct.getField("Timeout");
	DSRecTimeBetweenAttempts = SocketConnectionTest.DriverStruct.getField("TimeBetweenAttempts");
	DSRecLastAttempt = SocketConnectionTest.DriverStruct.getField("LastAttempt");
	DSRecLastSuccess = SocketConnectionTest.DriverStruct.getField("LastSuccess");
	DSRecConnectTime = SocketConnectionTest.DriverStruct.getField("ConnectTime");
	DSRecTest = SocketConnectionTest.DriverStruct.getField("Test");
	DSRecHostStatus = SocketConnectionTest.DriverStruct.getField("HostStatus");
	DSRecUrlStatus = SocketConnectionTest.DriverStruct.getField("UrlStatus");
	DSRecHostMessage = SocketConnectionTest.DriverStruct.getField("HostMessage");
	DSRecUrlMessage = SocketConnectionTest.DriverStruct.getField("UrlMessage");
	DSRecHostName = SocketConnectionTest.DriverStruct.getField("HostName");
	DSRecHostAddress = SocketConnectionTest.DriverStruct.getField("HostAddress");

	// With neither status field there is nothing to report, and without URL and LastAttempt no
	// record can be scheduled or tested.
	if ((DSRecHostStatus == null) && (DSRecUrlStatus == null)) { IsPolling = false; return; }

	if ((DSRecURL == null) || (DSRecLastAttempt == null)) { IsPolling = false; return; }


	// Loop through the records
	//
	for (cc=0; !StopPolling && (cc < SocketConnectionTest.getRecordCount()); cc++) {
		if (SocketConnectionTest.isDeleted(cc)) continue;


		CurrDate = new Date();
		// Compared with CurrDate below to decide whether this record is due for another test.
		LastAttemptTime = (Date)SocketConnectionTest.getField(DSRecLastAttempt, cc);


		// Get the port to connect to
		//
		Port = 80;
		// Port 80, a 20-second timeout and a 300-second interval are the defaults when the field
		// is absent; they are reset on every record so one record's values never carry into the
		// next.
		if (DSRecPort != null) Port = (int)objectutil.convertToNumber(SocketConnectionTest.getField(DSRecPort, cc));


		// Get the timeout value
		//
		TimeoutValue = 20;
		if (DSRecTimeout != null) TimeoutValue = (int)objectutil.convertToNumber(SocketConnectionTest.getField(DSRecTimeout, cc));


		// Get the time between attempts value
		//
		TimeBetweenAttemptsValue = 300;
		if (DSRecTimeBetweenAttempts != null) {
			TimeBetweenAttemptsValue =
				(int)objectutil.convertToNumber(SocketConnectionTest.getField(DSRecTimeBetweenAttempts, cc));
			}


		// Get the test flag.  Don't test this record if the test flag is set to false
		//
		Test = true;
		if (DSRecTest != null) Test = SocketConnectionTest.getField(DSRecTest, cc);


		// Elapsed time is cut to whole seconds and must strictly exceed the interval. For example,
		// with 300 seconds and a last attempt 300.9 seconds ago, 300 is not greater than 300, so
		// the record waits for a later pass.
		if (((Boolean)Test).booleanValue() && (((CurrDate.getTime() - LastAttemptTime.getTime())/1000) > TimeBetweenAttemptsValue)) {
			// Make the URL for this record
			URLString = SocketConnectionTest.Application.parse_tokens((String)SocketConnectionTest.getField(DSRecURL, cc));
			// Tokens in the stored URL are expanded first; a null result from makeURL is reported
			// as URL status 2, malformed.
			url = dosutil.makeURL(URLString);
	
	
			// The URL could not be made from the table entry; report it as malformed
			//
			if (url == null) {
				HostStatus = 0;
				UrlStatus = 2;
	
				if (!StopPolling) {
					if (DSRecHostStatus != null) SocketConnectionTest.putField(DSRecHostStatus, cc, new Integer(HostStatus));
					if (DSRecUrlStatus != null) SocketConnectionTest.putField(DSRecUrlStatus, cc, new Integer(UrlStatus));
					if (DSRecHostMessage != null) SocketConnectionTest.putField(DSRecHostMessage, cc, arHostStatusMsg[HostStatus]);
					if (DSRecUrlMessage != null) SocketConnectionTest.putField(DSRecUrlMessage, cc, arUrlStatusMsg[UrlStatus]);
					if (DSRecLastAttempt != null) SocketConnectionTest.putField(DSRecLastAttempt, cc, CurrDate);
					// Fires a full data change so the on-screen table redraws with the malformed
					// result.
					ScrollTable.getTableModel().fireTableDataChanged();
					}
				continue;
				}
	
	
			// Mark the record as being tested
			//
			Host = url.getHost().toUpperCase();
			// Interim "Testing..." text and zero codes stand in the record while the connect,
			// which may take up to the timeout, is in progress.
			if (!StopPolling) {
				if (DSRecHostMessage != null) SocketConnectionTest.putField(DSRecHostMessage, cc, "Testing...");
				if (DSRecHostStatus != null) SocketConnectionTest.putField(DSRecHostStatus, cc, new Integer(0));
				if (DSRecUrlStatus != null) SocketConnectionTest.putField(DSRecUrlStatus, cc, new Integer(0));
				}
	
	
	
			if (Debug) MainWin.appendToLog("TSocketPoll", "run", Thread.currentThread(),
						null, 10, "Testing socket: " + Host + " on port " + Port);
	
			UrlStatus = 0;
			NameServerRegistrant = null;
			InetAddressObj = null;
			// Every failure of the host test also forces URL status 3. The catches map the
			// exception type to a host code: unknown host 2, no route 5, refused 6, timeout 3, any
			// other I/O error 4.
			try {
				// If this is an Aspect client, see if we have a name server configuration.
				// If so, we will try to contact the host with SSL
				//
				if ((TMainWin.DriverServer != null) && (URLString.indexOf(".") < 0)) {
					NameServerRegistrant = TMainWin.DriverServer.getRegistrantFromNameServer(URLString);
					}
	
	
				if (NameServerRegistrant != null) {
					SSLSocketFactory fact = (SSLSocketFactory)SSLSocketFactory.getDefault();
					// The socket is connected on creation and closed at once; success of that
					// connect is the whole test, and the record's timeout is not applied on this
					// path.
					SSLSocket s = (SSLSocket)fact.createSocket(NameServerRegistrant.IPAddress, NameServerRegistrant.ConnectionPort);
					s.close();
					}
				else {
					InetAddressObj = InetAddress.getByName(Host);
					// Open a socket to the host on the correct port
					//
					InetSocketAddress inetSocketAddress = new InetSocketAddress(InetAddressObj, Port);
					Socket socket = new Socket();
					// The timeout is held in seconds and converted to milliseconds, so 20 becomes
					// 20000.
					socket.connect(inetSocketAddress, TimeoutValue*1000);
					socket.close();
					}
	
	
				// If we got this far, it looks like the host is connected.
				// See how long it took to connect
				//
				HostStatus = 1;
				// Measured from CurrDate, which was taken before the URL was built and the host
				// was resolved, so the figure includes lookup time as well as the connect.
				TestTimeMS = (new Date()).getTime() - CurrDate.getTime();
	
				if (!StopPolling) {
					// Update the last success field
					if (DSRecLastSuccess != null) SocketConnectionTest.putField(DSRecLastSuccess, cc, CurrDate);
					if (DSRecConnectTime != null) SocketConnectionTest.putField(DSRecConnectTime, cc, new Integer((int)TestTimeMS));
	
					// InetAddressObj is set only on the plain-socket path; on the SSL path the
					// registrant supplies the name and address.
					if (InetAddressObj != null) {
						if (DSRecHostName != null) SocketConnectionTest.putField(DSRecHostName, cc, InetAddressObj.getHostName());
						if (DSRecHostAddress != null) SocketConnectionTest.putField(DSRecHostAddress, cc, InetAddressObj.getHostAddress());
						}
					else {
						SocketConnectionTest.putField(DSRecHostName, cc, NameServerRegistrant.ComputerName);
						SocketConnectionTest.putField(DSRecHostAddress, cc, NameServerRegistrant.IPAddress);
						}
					}


				// The host answered, so try to read from the URL as well
				//
				if (DSRecUrlStatus != null) {
					if (!StopPolling && (DSRecUrlMessage != null)) SocketConnectionTest.putField(DSRecUrlMessage, cc, "Testing...");
	
					try {
						in = new BufferedReader(new InputStreamReader(url.openStream()));
						in.close();
						UrlStatus = 1;
						}
					catch(MalformedURLException e) { UrlStatus = 2; }
					catch(IOException e) { UrlStatus = 3; }
					}
				}
			catch(UnknownHostException e) { HostStatus = 2; UrlStatus = 3; }
			catch(NoRouteToHostException e) { HostStatus = 5; UrlStatus = 3; }
			catch(ConnectException e) { HostStatus = 6; UrlStatus = 3; }
			catch(SocketTimeoutException e) { HostStatus = 3; UrlStatus = 3; }
			catch(IOException e) {HostStatus = 4; UrlStatus = 3; }


			// Prints the host result message when debugging is on.
			if (Debug) System.out.println(" - " + arHostStatusMsg[HostStatus]);

	
			// If Status fields are listed, update them
			//
			if (!StopPolling) {
				// LastAttempt is set to CurrDate, the start of this test, so the next test waits
				// the interval measured from that moment.
				if (DSRecHostStatus != null) SocketConnectionTest.putField(DSRecHostStatus, cc, new Integer(HostStatus));
				if (DSRecUrlStatus != null) SocketConnectionTest.putField(DSRecUrlStatus, cc, new Integer(UrlStatus));
				if (DSRecHostMessage != null) SocketConnectionTest.putField(DSRecHostMessage, cc, arHostStatusMsg[HostStatus]);
				if (DSRecUrlMessage != null) SocketConnectionTest.putField(DSRecUrlMessage, cc, arUrlStatusMsg[UrlStatus]);
				if (DSRecLastAttempt != null) SocketConnectionTest.putField(DSRecLastAttempt, cc, CurrDate);
				}
			}
		}

	// Cleared once the loop finishes or StopPolling interrupts it.
	IsPolling = false;
	}
}
