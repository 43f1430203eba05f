/*
 * Runs a name-server thread that keeps a file of registered computers, each record holding a name,
 * an address and a port. At startup it may upload this computer's name, its address from
 * netutil.getExternalIP and the name-server port as a small comma-separated file in an FTP
 * directory. It then opens the registrant file and accepts SSL connections on the name-server
 * port, starting one TNameServerSocket thread per connection. Those threads call back into the
 * synchronized registrant methods, which share the file and the field handles that openDnsFile
 * sets up. endTask sets the stop flag and closes the listening socket, so the blocked accept fails
 * and the loop ends.
 */
package networking.nameserver;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import networking.TNetworkSettings;

import resources.TAppDriversObject;
import resources.TAppToolbar;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.ftp.TFtpClient;
import utility.netutil;
import utility.objectutil;

public class TNameServer extends Thread {
	//variables
	public static boolean IsInitialized = false;
	/**
	 * Set after the accept loop has ended, for whatever reason it ended.
	 */
	public static boolean IsTerminated = false;
	private TApplication Application = null;
	private TMainWin MainWin = Aspect.MainWin;
	private TNetworkSettings NetworkSettings = null;
	private SSLServerSocketFactory sslserversocketfactory;
	private SSLServerSocket sslserverSocket = null;
	private TBinaryFile FDns;
	private String DnsFileName;
	private TDriverStructRecord DSRecUsed;
	private TDriverStructRecord DSRecComputerName;
	private TDriverStructRecord DSRecIPAddress;
	private TDriverStructRecord DSRecConnectionPort;
	/**
	 * Cleared when binding fails or accept throws; either one ends the accept loop.
	 */
	private boolean IsValid = true;
	/**
	 * Set from another thread by endTask; both the accept loop and uploadIP check it.
	 */
	private boolean EndTask = false;
	private boolean Debug = false;
	
	//Constructor
	public TNameServer(TApplication application, TNetworkSettings network_settings) {
		super("TNameServer");
		Application = application;
		NetworkSettings = network_settings;
		// parse_tokens replaces the {programdir} token, so the file sits in the program directory.
		DnsFileName = Application.parse_tokens("{programdir}dns.dta");
	}
	
	//methods
	public static void initializeTokens(TApplication application) {
		// Starts the icon in the waiting state (status 2).
		setToolbarIcon(application, 2);
	}
	/**
	 * Status codes are 0 inactive, 1 initializing, 2 waiting, 3 sending and 4 receiving; any other
	 * code, or a missing icon, changes nothing. The method is static and synchronized, so icon
	 * updates from the server thread and the socket threads take turns.
	 */
	public static synchronized void setToolbarIcon(TApplication application, int status) {
		if (TAppToolbar.NameServerStatusIcon != null) {
			switch (status) {
				case 0: //inactive
					TAppToolbar.NameServerStatusIcon.update("", "/images/NameServerInactive.gif");
					break;
				case 1: //initializing
					TAppToolbar.NameServerStatusIcon.update("", "/images/NameServerInitializing.gif");
					break;
				case 2: //waiting
					TAppToolbar.NameServerStatusIcon.update("", "/images/NameServerWaiting.gif");
					break;
				case 3: //sending
					TAppToolbar.NameServerStatusIcon.update("", "/images/NameServerSending.gif");
					break;
				case 4: //receiving
					TAppToolbar.NameServerStatusIcon.update("", "/images/NameServerReceiving.gif");
					break;
			}
		}		
	}
	public void uploadIP() {
		netutil.getExternalIP();
		// After upper-casing, a value starting with T or Y (e.g. "true" or "yes") selects passive
		// FTP; any other value selects active mode.
		String mode = Application.getTokenValue("FtpPassive").toUpperCase();

		StringBuilder log = new StringBuilder();
		String current_ip_address = netutil.getExternalIP();

		MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Uploading IP address to " + NetworkSettings.NameServerFTPHost);
		try {
			TFtpClient ftp_client = new TFtpClient();
			String result = ftp_client.connect(NetworkSettings.NameServerFTPHost, NetworkSettings.NameServerFTPUserName, NetworkSettings.NameServerFTPPassword);
			// The connect result is a status string; only "ok", ignoring case and surrounding
			// spaces, counts as connected.
			if (result.trim().equalsIgnoreCase("ok")) {
				MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Connected to " + NetworkSettings.NameServerFTPHost + "  " + ftp_client.getReplyString());
				MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Current Directory: " + ftp_client.printWorkingDirectory());
				try {
					if (mode.startsWith("T") || mode.startsWith("Y")) {
						ftp_client.setPassiveMode(true);
					}
					else {
						ftp_client.setPassiveMode(false);
					}
					// The local file and the remote copy share the name <ComputerName>.txt, so
					// each computer uploads to its own remote file.
					String local_file = Application.parse_tokens("{execdir}") + NetworkSettings.ComputerName + ".txt";
					// Writes three comma-separated values in a fixed order: name, address, then
					// port.
					TAsciiOutput tf = new TAsciiOutput(local_file, ',', false);
					tf.writeString(NetworkSettings.ComputerName, true);
					tf.writeString(current_ip_address, true);
					tf.writeInt(NetworkSettings.NameServerPort);
					// The writer is disposed before the upload reads the file.
					tf.dispose();
					ftp_client.binary();
					MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Changing directory to: " + NetworkSettings.NameServerFTPDirectory);
					// A stop request made while connecting skips the upload; that case is also
					// logged as "Invalid directory".
					if (EndTask || !ftp_client.changeWorkingDirectory(NetworkSettings.NameServerFTPDirectory)) {
						MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Invalid directory");
					}
					else if (!EndTask) {
						MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Uploading " + NetworkSettings.ComputerName + ", " + current_ip_address + ", " + NetworkSettings.NameServerPort);
						ftp_client.uploadFile(local_file, NetworkSettings.ComputerName + ".txt");
					}
				}
				catch (Exception e) {MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), e, 4, "");}
				finally {
					// Runs whether the upload succeeded or threw, so the FTP session is always
					// logged out and disconnected once connected.
					MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Disconnecting...");
					ftp_client.logout();
					ftp_client.disconnect();
					MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Complete.");
				}
			}
			else {
				MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), null, 9, "Connection failed");
			}
		}
		catch (Exception e) {MainWin.appendToLog("TNameServer", "uploadIP", Thread.currentThread(), e, 4, "");}
	}
	
	/**
	 * Returns true once the file is open and all four field handles are looked up; every
	 * registrant method reads and writes through these handles. On an exception it logs the error
	 * and returns false.
	 */
	public boolean openDnsFile() {
		try {
			TAppDriversObject app_driver_object = new TAppDriversObject(DnsFileName, "DnsRegistrants");
			FDns = new TBinaryFile(Application, app_driver_object, 1, false);
			FDns.makeEditableFile();
			DSRecUsed = FDns.DriverStruct.getField("Used");
			DSRecComputerName = FDns.DriverStruct.getField("ComputerName");
			DSRecIPAddress = FDns.DriverStruct.getField("IPAddress");
			DSRecConnectionPort = FDns.DriverStruct.getField("ConnectionPort");
			return true;
		}
		catch (Exception e) {
			MainWin.appendToLog("TNameServer", "openDnsFile", Thread.currentThread(), e, 4, "Error opening name server file.");
		}
		return false;
	}
	/**
	 * Works as an insert-or-update keyed on the name, compared without regard to case: registering
	 * "PC1" twice rewrites the address and port at the same index. A new name gets a reused or
	 * appended record from initializeNewRecord.
	 */
	public synchronized void addRegistrant(TNameServerRegistrant registrant) {
		int i = getRegistrantIndex(registrant.ComputerName);
		if (i < 0) //didn't find the registrant
			i = initializeNewRecord();
		FDns.putField(DSRecComputerName, i, registrant.ComputerName);
		FDns.putField(DSRecIPAddress, i, registrant.IPAddress);
		FDns.putField(DSRecConnectionPort, i, new Integer(registrant.ConnectionPort));
		MainWin.appendToLog("TNameServer", "addRegistrant", Thread.currentThread(), null, 9, "Adding registrant: " + registrant.ComputerName + ", " + registrant.IPAddress + ", " + registrant.ConnectionPort);
	}
	public synchronized int getRegistrantIndex(String computer_name) {
		// A linear scan of every record; records whose Used field is false are skipped, and the
		// first match wins.
		for (int i = 0; i < FDns.getRecordCount(); ++i) {
			if ((Boolean) FDns.getField(DSRecUsed, i)) {
				String cur_computer_name = (String) FDns.getField(DSRecComputerName, i);
				if (cur_computer_name.equalsIgnoreCase(computer_name)) {
					return i;
				}
			}
		}
		// Also returned for an empty file.
		return -1;
	}
	/**
	 * Returns null when the name is not registered. The result carries the name as it was asked
	 * for, not as it is stored, so a lookup of "pc1" that matches "PC1" returns "pc1".
	 */
	public synchronized TNameServerRegistrant getRegistrant(String computer_name) {
		TNameServerRegistrant registrant = null;
		int index = getRegistrantIndex(computer_name);
		if (index >= 0) {
			String IPAddress = (String) FDns.getField(DSRecIPAddress, index);
			int ConnectionPort = (Integer) FDns.getField(DSRecConnectionPort, index);
			registrant = new TNameServerRegistrant(computer_name, IPAddress, ConnectionPort);
		}
		return registrant;
	}
	/**
	 * Called from addRegistrant while that method holds the server's lock. It picks the first free
	 * record, or else a new one at the end, and fills every field with its insert default.
	 */
	public int initializeNewRecord() {
		StringBuilder sb = new StringBuilder();
		int position = 0;
		boolean found = false;
		int rec_count = FDns.getRecordCount();
		for (int i = 0; !found && i < rec_count; ++i) {
			//if it is deleted and used=false, then it is a free record we can use
			if (FDns.isDeleted(i, "Used=false")) {
				position = i;
				found = true;
			}
		}
		if (!found) {
			//no free record was found, so a new one is appended
			position = FDns.getRecordCount();
		}
		
	    TFormulaEvaluator eval = FDns.getFormulaEvaluator();
	    for (int i = 0; i < FDns.DriverStruct.FieldColl.size(); ++i) {
	    	TDriverStructRecord dr = (TDriverStructRecord) FDns.DriverStruct.FieldColl.get(i);
			// Reset for each field, so a field with no DefaultOnInsert formula, or no evaluator,
			// gets the empty string converted to its type.
			sb.setLength(0);
	    	if (eval != null && dr.DefaultOnInsert.length() > 0) {
	    		Object obj = eval.getFormulaValue(dr.DefaultOnInsert, position, 0);
	    		if (obj != null) {
    	    		sb.append(TFormulaEvaluator.convertToString(obj));
	    		}
	    	}
			Object obj_value = objectutil.convertStringToFieldType(dr.FieldType, sb.toString(), position);
			FDns.putField(dr, position, obj_value);
	    }
		return position;
	}
	public void run() {
		System.out.println("\n---------------------------------");
		System.out.println("* Starting Name Server *");
		System.out.println("---------------------------------");
		// Shows "initializing" during startup, then "waiting" once the upload step is done.
		setToolbarIcon(Application, 1);
		//upload the IP address before we get started
		if (!TMainWin.AllConnectionsLocal)
			uploadIP();
		setToolbarIcon(Application, 2);
		openDnsFile();
		try {
			// getDefault builds its factory from the JVM's standard SSL settings, such as the
			// javax.net.ssl keystore properties.
			sslserversocketfactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			sslserverSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(NetworkSettings.NameServerPort);
			MainWin.appendToLog("TNameServer", "run", Thread.currentThread(), null, 9, "Name server now listening on port " + NetworkSettings.NameServerPort);
			IsValid = true;
		}
		catch (Exception e) {
			MainWin.appendToLog("TNameServer", "run", Thread.currentThread(), e, 4, "Error initializing name server,");
			IsValid = false;
		}
		IsInitialized = true;
		while (IsValid && !EndTask) {
			try {
				SSLSocket socket = null;
				// Blocks until a client connects. Each connection is served on its own thread, so
				// a slow client does not hold up accepting the others.
				socket = (SSLSocket) sslserverSocket.accept();
				if (socket != null) {
					(new TNameServerSocket(Application, socket, this)).start();
				}
			}
			catch (Exception e) {
				// Any exception, including the one accept throws after endTask closes the socket,
				// ends the loop; there is no retry.
				IsValid = false;
			}
		}
		IsTerminated = true;
	}
	public void endTask() {
		// The flag is set before the socket is closed, so the failed accept ends the loop instead
		// of counting as an ordinary error.
		EndTask = true;
		if (FDns != null)
			FDns.dispose();
		if (sslserverSocket != null) {
			try {sslserverSocket.close();} catch (Exception e) {}
		}
	}
}
