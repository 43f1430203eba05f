/*
 * Runs a thread that accepts SSL connections from socket drivers on a fixed port and starts a
 * separate TDriverServerSocket thread for each one, passing it the shared DriverParams. Before
 * listening, run waits for this instance's name server if it is being started, then registers the
 * computer name, local IP and port with it. The toolbar status icon follows the lifecycle from
 * initializing to waiting to inactive. endTask stops the thread from outside by setting EndTask
 * and closing the listening socket, and IsTerminated reports when shutdown has finished.
 */
package networking.driverserver;

import aspect.Aspect;
import aspect.TMainWin;

import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import networking.TNetworkSettings;
import networking.nameserver.TNameServer;
import networking.nameserver.TNameServerRegistrant;

import resources.TAppToolbar;
import resources.TApplication;

import utility.dosutil;
import utility.netutil;
import utility.sockets.TSSLSocketWrapper;

public class TDriverServer extends Thread
{
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application;
	private TNetworkSettings NetworkSettings;
	private int ConnectionPort;                  //port the driver server listens on
	private String DriverParams;                 //params handed to each TDriverServerSocket
	private SSLServerSocket ServerSocket = null;
	/**
	 * Volatile because endTask sets it from another thread while run reads it in its accept loop.
	 */
	private volatile boolean EndTask = false;

	public TDriverServer(TApplication application, TNetworkSettings network_settings, int connection_port, String driver_params)
	{
		super("TDriverServer");
		Application = application;
		NetworkSettings = network_settings;
		ConnectionPort = connection_port;
		DriverParams = driver_params;
	} /* TDriverServer.TDriverServer */

	public static void initializeTokens(TApplication Application)
	{
		setToolbarIcon(Application,0);
	} /* TDriverServer.initializeTokens */

	/**
	 * The codes are 0 inactive, 1 initializing, 2 waiting, 3 sending and 4 receiving; any other
	 * code, or a toolbar without this icon, leaves the icon unchanged.
	 */
	public static void setToolbarIcon(TApplication Application, int type)
	{
		if (TAppToolbar.DriverServerStatusIcon != null)
		{
			if (type == 0)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerInactive.gif"); }
			else if (type == 1)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerInitializing.gif"); }
			else if (type == 2)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerWaiting.gif"); }
			else if (type == 3)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerSending.gif"); }
			else if (type == 4)
			{ TAppToolbar.DriverServerStatusIcon.update("","/images/DriverServerReceiving.gif"); }
		}
	} /* TDriverServer.setToolbarIcon */

	//opens a socket to the name server, found at the token NameServerAddress (this machine when not given)
	private TSSLSocketWrapper openNameServerSocket()
	{
		String Address = Application.getTokenValue("NameServerAddress").trim();
		// A token that is blank after trimming, for example "  ", falls back to the local IP.
		return new TSSLSocketWrapper(Application, Address.length() > 0 ? Address : netutil.getLocalIP(), NetworkSettings.NameServerPort);
	} /* TDriverServer.openNameServerSocket */

	//registers this driver server with the name server (command 99)
	private void registerWithNameServer()
	{
		TSSLSocketWrapper socket = openNameServerSocket();
		if (socket.isConnected())
		{
			// The registration record is the command, the name, the IP and the port, in that
			// order.
			socket.writeCommand(99, false);
			socket.writeString(NetworkSettings.ComputerName, false);
			socket.writeString(netutil.getLocalIP(), false);
			socket.writeInt(ConnectionPort, true);
		}
		else
		{ MainWin.appendToLog("TDriverServer","registerWithNameServer",Thread.currentThread(),null,4,"Could not reach the name server to register " + NetworkSettings.ComputerName); }
		// The wrapper is disposed whether or not the connection succeeded.
		socket.dispose();
	} /* TDriverServer.registerWithNameServer */

	//looks up a computer on the name server (command 100); null when it is not registered
	public TNameServerRegistrant getRegistrantFromNameServer(String ClientMachineID) {
		TSSLSocketWrapper socket = openNameServerSocket();
		TNameServerRegistrant Registrant = null;
		if (socket.isConnected())
		{
			socket.writeCommand(100, false);
			socket.writeString(ClientMachineID, true);
			// The reply is read as two strings then an int; a port of zero or below marks an
			// unknown machine.
			Registrant = new TNameServerRegistrant(socket.readString(), socket.readString(), socket.readInt());
			if (Registrant.ConnectionPort <= 0)
			{ Registrant = null; }
		}
		socket.dispose();
		return Registrant;
	} /* TDriverServer.getRegistrantFromNameServer */

	//listens for socket drivers and hands each connection to a TDriverServerSocket
	public void run()
	{
		setToolbarIcon(Application,1);
		//the name server of this instance must be listening before we register
		while (TMainWin.StartNameServer && !TNameServer.IsInitialized)
		{ dosutil.sleep(Thread.currentThread(),100); }
		try
		{
			// If binding fails, the catch logs it and ServerSocket stays null, so no close is
			// attempted.
			ServerSocket = (SSLServerSocket)SSLServerSocketFactory.getDefault().createServerSocket(ConnectionPort);
			MainWin.appendToLog("TDriverServer","run",Thread.currentThread(),null,9,"Driver server now listening on port " + ConnectionPort);
			registerWithNameServer();
			setToolbarIcon(Application,2);
			while (!EndTask)
			{
				// Blocks until a client connects; closing the socket in endTask makes this throw
				// and ends the loop.
				Socket socket = ServerSocket.accept();
				(new TDriverServerSocket(Application, socket, DriverParams)).start();
			}
		}
		catch (Exception e)
		{
			// An exception caused by endTask closing the socket is expected and is not logged.
			if (!EndTask)
			{ MainWin.appendToLog("TDriverServer","run",Thread.currentThread(),e,4,"Error in driver server"); }
		}
		if (ServerSocket != null)
		{
			try { ServerSocket.close(); } catch (Exception e) {}
		}
		setToolbarIcon(Application,0);
		// Static, so it is shared by every instance rather than kept per server.
		IsTerminated = true;
	} /* TDriverServer.run */

	public void endTask() {
		EndTask = true;
		// When run has not yet opened a socket there is nothing to unblock, so termination is
		// flagged here directly.
		if (ServerSocket != null)
		{
			try { ServerSocket.close(); } catch (Exception e) {}
		}
		else
		{ IsTerminated = true; }
	} /* TDriverServer.endTask */

	public static boolean IsTerminated = false;
} /* class networking.driverserver.TDriverServer */
