/*
 * Serves one accepted name-server connection on its own thread. It reads a command code, then
 * either stores a registration sent by the client or answers a lookup by name. The socket is
 * disposed after that single command.
 */
package networking.nameserver;

import javax.net.ssl.SSLSocket;

import resources.TApplication;

import utility.sockets.TSSLSocketWrapper;

public class TNameServerSocket extends Thread {
	//variables
	TApplication Application;
	TSSLSocketWrapper socket = null;
	TNameServer NameServer;
	//constructor
	public TNameServerSocket(TApplication application, SSLSocket ssl_socket, TNameServer name_server) {
		super("TNameServerSocket");
		this.Application = application;
		this.socket = new TSSLSocketWrapper(Application, ssl_socket);
		NameServer = name_server;
	}
	
	//methods
	public void addRegistrant() {
		// The reads must follow the client's order: name, address, then port. The icon shows
		// "receiving" during the reads and goes back to "waiting" before the record is stored.
		TNameServerRegistrant reg = new TNameServerRegistrant();
		TNameServer.setToolbarIcon(Application, 4);
		reg.ComputerName = socket.readString();
		reg.IPAddress = socket.readString();
		reg.ConnectionPort = socket.readInt();
		TNameServer.setToolbarIcon(Application, 2);
		NameServer.addRegistrant(reg);
	}
	/**
	 * A reply always has three values; an unknown name is answered with "unknown", "unknown" and
	 * port 0, so the client reads the same shape either way.
	 */
	public synchronized void lookupRegistrant() {
		boolean debug = true;
		String computer_name = socket.readString();
		TNameServerRegistrant reg = NameServer.getRegistrant(computer_name);
		if (debug) System.out.println("TNameServerSocket.setting icon");
		if (reg != null) {
			if (debug) System.out.println("Registrant found: " + reg.ComputerName + ", " + reg.IPAddress + ", " + reg.ConnectionPort);
			socket.writeString(reg.ComputerName, false);
			socket.writeString(reg.IPAddress, false);
			socket.writeInt(reg.ConnectionPort, true);
		}
		else {
			if (debug) System.out.println("Registrant not found.");
			socket.writeString("unknown", false);
			socket.writeString("unknown", false);
			socket.writeInt(0, true);
		}
	}
	public void run() {
		// Code 100 is a lookup and 99 a registration; any other code is ignored and the connection
		// is just closed.
		switch (socket.readCommand()) {
		case 100: //looking for the IP address of a registered computer
			lookupRegistrant();
			break;
		case 99: //adding a new registrant 
			addRegistrant();
			break;
		}
		socket.dispose();
	}
}
