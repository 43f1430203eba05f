/*
 * Holds one computer's name, address and port as it passes between the socket handler and the
 * registry; the empty form starts with empty strings and port 0 and is filled field by field.
 */
package networking.nameserver;

import aspect.Aspect;
import aspect.TMainWin;

import resources.TApplication;

public class TNameServerRegistrant {
	TApplication Application = null;
	TMainWin MainWin = Aspect.MainWin;
	public String ComputerName = "";
	public String IPAddress = "";
	public int ConnectionPort = 0;

	public TNameServerRegistrant () {
	}
	public TNameServerRegistrant(String computer_name, String ip_address, int connection_port) {
		ComputerName = computer_name;
		IPAddress = ip_address;
		ConnectionPort = connection_port;
	}
}
