/*
 * Converts IPv4 addresses between dotted text and numbers, splits address ranges, finds classful
 * network and host parts, and classifies addresses as private, broadcast or multicast. It also
 * resolves host names and works out the machine's external address. Other helpers turn TCP flags
 * and DNS query payloads into English sentences, pull URLs out of HTML text and search terms out
 * of query strings, and spot mobile user agents. All methods are static. getExternalIP shares a
 * cached address, a not-connected flag and a last-check time across calls, and getHostName keeps a
 * per-address name cache. Settings come from the main window's application token values.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class netutil {
	/**
	 * Copied once when the class initializes, so a later change to Aspect.MainWin is not seen
	 * here.
	 */
	private static TMainWin MainWin = Aspect.MainWin;

	public static long ipaddrToLong(String str) {
		long longIP = 0;
		//big endian 1 * 16777216 + 1 * 65536 + 1 * 256 + 1 * 1 = 16843009 
		String subItem[] = charutil.getSubStringArray(str,'.',false);
		if (subItem==null) return -1;
		for (int loop=0;loop<subItem.length;loop++) {
			long lvalue = charutil.ival(subItem[loop]);
			switch (loop)
			{
			case 0:
				longIP += lvalue * 256*256*256;
				break;
			case 1:
				longIP += lvalue * 256*256;
				break;
			case 2:
				longIP += lvalue*256;
				break;
			case 3:
				longIP += lvalue;
				break;
			}
		}
		return longIP;	
	}		


	/**
	 * Reverses ipaddrToLong by dividing out one byte at a time and subtracting it. For 3232235778:
	 * /16777216 = 192, remainder 11010306; /65536 = 168, remainder 258; /256 = 1, remainder 2;
	 * giving 192.168.1.2.
	 */
	public static String longToIPAddr(long longIP) {
		String str = "";
		long base = longIP;
		int ip[] = new int[4];
		// The 256L keeps the subtraction in long arithmetic, because ip[0]*16777216 as an int
		// overflows for a first octet of 128 or more (192*16777216 is about 3.2 billion).
		ip[0] = (int) Math.floor(base / (256*256*256)) ; base = base - ip[0]*256L*256*256;
		ip[1] = (int) Math.floor(base / (256*256)  ); base = base - ip[1]*256*256;
		ip[2] = (int) Math.floor(base / 256        );  base = base - ip[2]*256;
		ip[3] = (int) Math.floor(base);
		

		for (int loop=0; loop<4; loop++) {
			int value = ip[loop];
			str = str + Integer.toString(value);
			if (loop<3) str = str + ".";
		}
		return str;
	}		


	public static String getNetRangeStart(String netRange) {
		String start = netRange;
		String isDash = "-";
		int pos = netRange.indexOf(isDash);
		if (pos>=0) {
			start = netRange.substring(0,pos);
		}
		
		return start;
	}

	public static String getNetRangeEnd(String netRange) {
		String end = netRange;
		String isDash = "-";
		int pos = netRange.indexOf(isDash);
		if (pos>=0) {
			end = netRange.substring(pos+1);
		}
		
		return end;
	}

	/**
	 * Time of the last external-IP attempt. Together with boolNotConnected it limits retries after
	 * a failure to one per 30 seconds.
	 */
	private static Date dtLastExternalIPCheck = new Date(); 

	/**
	 * Cached external address. Any non-blank value makes getExternalIP return it without a network
	 * call, and because the field is public and static any caller can set or clear it.
	 */
	public static StringBuilder ExternalIPAddress = null;
	/**
	 * Maps the exact input string to its resolved name. Failures are stored as "Unknown host", and
	 * nothing in this class removes entries.
	 */
	private static Hashtable<String, String> hashHostName = new Hashtable<String, String>();
	/**
	 * True only when the most recent lookup failed from both sources.
	 */
	private static boolean boolNotConnected = false;

	//========================================
	//getExternalIP
	//========================================
	public static String getExternalIP() {
		// On a server the configured token is returned without any network lookup. A blank token
		// is replaced with the fallback token's value, which is also written back so later calls
		// find it set.
		if (MainWin.isRunningOnServer()) {
			String ServerIP = MainWin.Application.getTokenValue("AspectServerIP1a").trim();
			MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP AspectServerIP1a=["+ServerIP+"]");
			if (ServerIP.length() ==0) {
				String defaultIP = MainWin.Application.getTokenValue("ExternalIPFallback", "203.0.113.10");
				ServerIP=defaultIP;
				MainWin.Application.setTokenValue("AspectServerIP1a",defaultIP);
				MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP set AspectServerIP1a=["+ServerIP+"]");
			}
			return ServerIP;
		}
		else {
			// After a failure, calls within 30000 ms of the last attempt return at once instead of
			// waiting out two more network timeouts.
			if (boolNotConnected) {
				if ((new Date().getTime() - dtLastExternalIPCheck.getTime()) < 30000) {
					
					if (MainWin.isRunningOnServer()) {
						MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Not connected.  Returning " + MainWin.Application.getTokenValue("ExternalIPFallback", "203.0.113.10"));
						return MainWin.Application.getTokenValue("ExternalIPFallback", "203.0.113.10");
					}
					else {
						MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Not connected.  Returning blank external IP");
						return "";
					}
				}
			}
			// Both are reset before the lookup starts, so the 30-second window is measured from
			// this attempt and a success clears the earlier failure.
			dtLastExternalIPCheck = new Date();
			boolNotConnected = false;   // the flag tells of the last check only


			// Returns the configured local address without reading or filling the cache.
			if (MainWin.AllConnectionsLocal) {
				System.out.println("!!! All connections are local !!!");
				return MainWin.Application.getTokenValue("LocalExternalIP", "203.0.113.20");
			}

			if (ExternalIPAddress!=null && ExternalIPAddress.toString().trim().length()>0) {
				return ExternalIPAddress.toString();
			}
			else {
				if (ExternalIPAddress!=null) {
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Last ExternalIPAddress was is blank");
				}
				else {
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Last ExternalIPAddress was is null");
				}
			}

			// With the -local argument and development mode 0, a fixed string is cached and
			// returned. Later calls then hit the cache check above.
			if (Aspect.getArg("-local") !=null) {
				if (MainWin.Application.getDevelopmentMode()==0) {
					System.out.println("============== External IP is fixed ==============");
					ExternalIPAddress = new StringBuilder("999.999.999.999");
					return ExternalIPAddress.toString();
				}
			}

			// sb collects the response body, and gotIt records whether the first source produced a
			// usable address.
			StringBuilder sb = new StringBuilder();
			int gotIt = 0;
			try {
				MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Getting external IP from earthlink");
				// The first source is the URL in the ExternalIPCheckUrl token, with 30-second
				// connect and read timeouts. Lines are joined with no separator, so the body must
				// contain nothing but the address.
				URLConnection yc = new URL( MainWin.Application.getTokenValue("ExternalIPCheckUrl", "http://ipcheck.example/Aspect7/getipaddress.shtml") ).openConnection();
				yc.setConnectTimeout(30000);
				yc.setReadTimeout(30000);
				try (BufferedReader in = new BufferedReader(new InputStreamReader( yc.getInputStream() ))) {
					String inputLine;
					while ( (inputLine = in.readLine()) != null ) {
						sb.append(inputLine);
					}
				}
				// Only a body that passes isValidIPAddress is cached. Otherwise sb keeps that
				// body, and the second source clears it before reusing it.
				if (isValidIPAddress(sb.toString())) {
					ExternalIPAddress = new StringBuilder(sb.toString());
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Got external IP from earthlink: "+ExternalIPAddress);
					gotIt = 1;
				}
				else {
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Got blank external IP from earthlink");
				}
			}
			catch (Exception e) {
				MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),e,4,"getExternalIP: Error: Could not get IP from earthlink: "+e.toString());
			}

			if (gotIt==0) {
				try {
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Getting external IP from Aspect server");
					// The second source is a /myip request to the AspectServerIP1 host, or to the
					// fallback address when that token is blank.
					String serverip = MainWin.Application.getTokenValue("AspectServerIP1");
					if (serverip.trim().length()==0) serverip = MainWin.Application.getTokenValue("ExternalIPFallback", "203.0.113.10");
					URLConnection yc = new URL( "http://"+serverip+"/myip" ).openConnection();
					yc.setConnectTimeout(30000);
					yc.setReadTimeout(30000);
					// Clears any rejected body from the first source so it cannot be mixed into
					// this response.
					sb.setLength(0);
					try (BufferedReader in = new BufferedReader(new InputStreamReader( yc.getInputStream() ))) {
						String inputLine;
						while ( (inputLine = in.readLine()) != null ) {
							sb.append(inputLine);
						}
					}
					if (isValidIPAddress(sb.toString())) {
						ExternalIPAddress = new StringBuilder(sb.toString());
						MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Got external IP from Aspect server: "+ExternalIPAddress);
					}
					else {
						MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,4,"getExternalIP: Could not determine external IP address[1].");
						sb.setLength(0);
						// Marks the failure so calls within the next 30 seconds skip both sources.
						boolNotConnected = true;
					}
				}
				catch (Exception e) {
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,4,"getExternalIP: Could not determine external IP address[2].");
					sb.setLength(0);
					boolNotConnected = true;
						
				}
			}
       	if (MainWin.isRunningOnServer()) {
       		if (sb.toString().trim().length() == 0) {
       			sb = new StringBuilder();
       			sb.append(MainWin.Application.getTokenValue("ExternalIPFallback", "203.0.113.10"));
					MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Forced external IP to "+sb);
       		}
       	}
			// The result is the address from whichever source succeeded, or an empty string when
			// both failed.
			MainWin.appendToLog("netutil","getExternalIP",Thread.currentThread(),null,3,"getExternalIP: Returns "+sb.toString());
			return sb.toString();
		}
	}


	//========================================
	//getInetAddress - can return InetAddress of IP address, host name, local name
	//handles null as throws nullpointerexception
	//========================================
	public static InetAddress getInetAddress(String ipAddress) {
		InetAddress inetAddress = null;
		// A null argument throws NullPointerException from trim. Otherwise the trimmed text goes
		// through charutil.removeQuotes, and blank input returns null.
		ipAddress = charutil.removeQuotes(ipAddress.trim());

		if (ipAddress.length() == 0) {
			return null;
		}

		try {
			// Numeric dotted text is packed into four bytes and passed to getByAddress, which does
			// no DNS lookup. Any other text goes to getByName, which may resolve it as a name. The
			// byte cast keeps the low eight bits, so 200 is stored as -56 but still encodes octet
			// 200.
			if ( (ipAddress.charAt(0) >= '0') && (ipAddress.charAt(0) <= '9') && isValidIPAddress(ipAddress) ) {
				String ipAddressArray[] = charutil.getSubStringArray(ipAddress,'.', false);
				byte[] ipAddr = new byte[4];
				ipAddr[0] = (byte) charutil.ival(ipAddressArray[0]);
				ipAddr[1] = (byte) charutil.ival(ipAddressArray[1]);
				ipAddr[2] = (byte) charutil.ival(ipAddressArray[2]);
				ipAddr[3] = (byte) charutil.ival(ipAddressArray[3]);
				inetAddress = InetAddress.getByAddress(ipAddr);
			}
			else {
				inetAddress = InetAddress.getByName(ipAddress);
			}
		}
		catch (Exception e) {
		}
		// Any exception, such as an unknown host, leaves inetAddress null.
		return inetAddress;
	}
	
	//========================================
	//getIPAddress - calls getInetAddress
	//========================================
	public static String getIPAddress(String ipAddress) {
		StringBuilder sb = new StringBuilder();
		InetAddress inetAddr = getInetAddress(ipAddress);
		if (inetAddr == null) {
			return "";
		}
		// unsignedByteToInt turns each signed byte back into the range 0 to 255, so -56 prints as
		// 200. An unresolvable input yields an empty string.
		byte addr[] = inetAddr.getAddress();
		for (int loop=0; loop<4; loop++) {
			sb.append(Integer.toString(charutil.unsignedByteToInt(addr[loop])));
			if (loop<3) sb.append(".");
		}
		return sb.toString();
	}

	//========================================
	//getHostName
	//========================================
	public static String getHostName(String ipAddress) {
		String hostName = null;
		if (ipAddress == null) {
			return "";
		}
		// A cached name is returned even if it is "Unknown host", so a failed lookup is never
		// retried for the same string.
		Object hostName1 = hashHostName.get(ipAddress);
		if (hostName1!=null) {
			return (String) hostName1;
		}
		
		
		InetAddress inetAddr = getInetAddress(ipAddress);
		if (inetAddr != null) {
			// InetAddress.getHostName may perform a reverse DNS lookup. When that fails it gives
			// back the address text.
			hostName = inetAddr.getHostName();
		}
		else {
			hostName = "Unknown host";
		}
		hashHostName.put(ipAddress, hostName);
		return hostName;
	}
	

	/**
	 * Resolves the name and returns its fully qualified form. Null, blank input or any resolution
	 * error yields an empty string, and errors are printed to standard output.
	 */
	public static String getCanonicalHostName(String hostName) {
		if (hostName==null) {
			return "";
		}
		if (hostName.trim().length()==0) {
			return "";
		}
		try {
			InetAddress inetAddress = InetAddress.getByName(hostName);
			if (inetAddress == null) {
				return "";
			}
			return inetAddress.getCanonicalHostName();
		}
		catch (Exception e) {
			System.out.println("getExternalHostName: " + e.toString());
			return "";
		}
	}


	/**
	 * Returns the textual address of the local host, or an empty string when it cannot be
	 * resolved.
	 */
	public static String getLocalIP() {
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			if (localAddress == null) {
				return "";
			}
			return localAddress.getHostAddress();
		}
		catch (Exception e) {
			System.out.println("getLocalIP: " + e.toString());
			return "";
		}
	}


	/**
	 * Returns the local host's name, or an empty string on any error.
	 */
	public static String getLocalHostName() {
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			if (localAddress == null) {
				return "";
			}
			return localAddress.getHostName();
		}
		catch (Exception e) {
			System.out.println("getLocalHostName: " + e.toString());
			return "";
		}
	}

	//======================================================
	//extractDNSRequest - extract the host name request from a DNS packet
	//======================================================
	public static String extractDnsRequest( String requestPacket) {
		// Each char of the string holds one packet byte. The 12-byte DNS header is skipped, and
		// the question name is read as length-prefixed labels: bytes 3 a b c 2 d e 0 give abc.de.
		StringBuilder url = new StringBuilder();
		int startDataPos = 12;
		int length = requestPacket.length();
		// A packet with nothing after the header returns an empty string.
		if (length < (startDataPos+1)) {
			return "";
		}

		int charCount = 0;
		for (int currentPos = startDataPos; ; ) {
			// Narrowing to byte and adding 256 when the result is negative maps length bytes 128
			// to 255 back to positive counts.
			byte b1 = (byte) requestPacket.charAt(currentPos);
			if (b1 >= 0) charCount = b1;
			else charCount = b1 + 256;
			if (charCount>0) {
				if (url.length()>0) url.append('.');
					for (int loop1=0; loop1<charCount; loop1++) {
						// A label longer than the remaining data is copied only up to the end of
						// the string.
						if ( (currentPos + loop1+1) < length) url.append(requestPacket.charAt(currentPos + loop1+1));
					}
				}
			currentPos += charCount;
			currentPos++;
			// A zero-length label ends the name. Running past the end of the data also stops the
			// loop.
			if (charCount==0) break;
			if (currentPos >= requestPacket.length()) break;
		}
		return url.toString();	
	}




	//========================================
	//Get the network class for an IP address or network range
	//========================================
	public static String getNetworkClass(String ipAddressOrRange) {
		// Private, loopback and configured local addresses return an empty class before the first
		// octet is looked at.
		if (isLocalNetworkIPAddress(ipAddressOrRange)) {
			return "";
		}

		String networkClass = ipAddressOrRange;
		String subItem[] = charutil.getSubStringArray(networkClass,'.', false);
		if (subItem==null || subItem.length==0) {
			return "";
		}
				
		int value = charutil.ival(subItem[0]);
		if (value>=0 && value<=127) {
			return "A"; //0xxxxxxx.h.h.h
		}
		else if (value>=128 && value<=191) {
			return "B"; //10xxxxxx.x.h.h
		}
		else if (value>=192 && value<=223) {
			return "C"; //110xxxxx.x.x.h
		}
		else if (value>=224 && value<=239) {
			return "D"; //1110xxxx.x.x.x (not valid as a host)
		}
		else if (value>=240 && value<=247) {
			return "E";
		}
		else {
			return "";
		}
	}
	
	//========================================
	//Get the host part of an IP address or network range
	//Handles ip address or range of ip addresses
	//========================================
	public static String getNetworkHostID(String ipAddressOrRange) {
		String networkHostID = "";
		String networkIPAddress = "";

		if (ipAddressOrRange.indexOf('-')>=0) {
			String subItem[] = charutil.getSubStringArray(ipAddressOrRange,'-', false);
			if (subItem==null) {
				return "";
			}
			networkIPAddress = subItem[0];
		}
		else {
			networkIPAddress = ipAddressOrRange;
		}

		String subItem[] = charutil.getSubStringArray(networkIPAddress,'.', false);
		if (subItem==null) {
			return "";
		}
		
		if (subItem.length<4) {
			return "";
		}
		
		String networkClass = getNetworkClass(networkIPAddress);
		if (networkClass.length() > 0) {
			switch(networkClass.charAt(0) )
			{
			case 'A':
				networkHostID = subItem[1]+"."+subItem[2]+"."+subItem[3];
				break;
			case 'B':
				networkHostID = subItem[2]+"."+subItem[3];
				break;
			case 'C':
				networkHostID = subItem[3];
				break;
			}
		}
		return networkHostID;
	}
	
	//========================================
	//Get the network part of an IP address or network range
	//Handles ip address or range of ip addresses
	//========================================
	public static String getNetworkNetworkID(String ipAddressOrRange) {
		String networkID = "";
		String networkIPAddress = "";

		if (ipAddressOrRange.indexOf('-')>=0) {
			String subItem[] = charutil.getSubStringArray(ipAddressOrRange,'-', false);
			if (subItem==null) {
				return "";
			}
			networkIPAddress = subItem[0];
		}
		else {
			networkIPAddress = ipAddressOrRange;
		}

		String subItem[] = charutil.getSubStringArray(networkIPAddress,'.', false);
		if (subItem==null) {
			return "";
		}
		
		if (subItem.length<4) {
			return "";
		}
		
		String networkClass = getNetworkClass(networkIPAddress);
		if (networkClass.length() > 0) {
			switch(networkClass.charAt(0) )
			{
			case 'A':
				networkID = subItem[0];
				break;
			case 'B':
				networkID = subItem[0]+"."+subItem[1];
				break;
			case 'C':
				networkID = subItem[0]+"."+subItem[1]+"."+subItem[2];
				break;
			}
		}
		return networkID;
	}
	
	//========================================
	//Tests if an IP address is a local, internal, or non-routeable address
	//========================================
	public static boolean isLocalNetworkIPAddress(String ipAddress) {
		// Exact matches with the configured internal and external address tokens count as local,
		// so the machine's own public address is treated as local too. After that, prefix checks
		// cover 10., 127. and 192.168.
		if (ipAddress.equals(MainWin.Application.getTokenValue("InternalIPAddress"))) {
			return true;
		}
		if (ipAddress.equals(MainWin.Application.getTokenValue("ExternalIPAddress"))) {
			return true;
		}
		if (ipAddress.startsWith("10.")) {
			return true;
		}
		if (ipAddress.startsWith("127.")) {
			return true;
		}
		if (ipAddress.startsWith("192.168.")) {
			return true;
		}
		if (ipAddress.startsWith("172.")) {
			String subItem[] = charutil.getSubStringArray(ipAddress,'.', false);
			if (subItem==null || subItem.length<=1) {
				return false;
			}
			int value = charutil.ival(subItem[1]);
			if (value>=16 && value <= 31) {
				return true;
			}
		}
		return false;
	}
	
	//========================================
	//Tests if an IP address is a Broadcast address
	//========================================
	public static boolean isBroadcastIPAddress(String ipAddress) {
		if (ipAddress.equals("0.0.0.0")) {
			return true;
		}
		if (ipAddress.equals("255.255.255.255")) {
			return true;
		}
		if (ipAddress.equals("192.168.1.255")) {
			return true;
		}
		return false;
	}
	
	//========================================
	//Tests if an IP address is a multicast address
	//========================================
	public static boolean isMulticastIPAddress(String ipAddress) {
		// True only for first octets 224 to 239, the range getNetworkClass labels D.
		if (getNetworkClass(ipAddress).equalsIgnoreCase("D")	) {
			return true;
		}
		return false;
	}

	//========================================
	//Test if something looks like an IP address
	//========================================
	public static boolean isValidIPAddress(String ipAddress) {
		if (ipAddress==null) {
			return false;
		}
		if (ipAddress.length()<7) {
			return false;
		}
		char firstChar = ipAddress.charAt(0);
		if (firstChar != '.'  && (firstChar<'0' || firstChar>'9') ) {
			return false;
		}
		
		String subItem[] = charutil.getSubStringArray(ipAddress,'.', false);
		if (subItem==null || subItem.length<4) {
			return false;
		}
		
		for (int loop=0; loop<4; loop++) {
			try {
				Integer.parseInt(subItem[loop]);
			}
			catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	//========================================
	//Outputs a description in English of the packet
	//========================================
	public static String getTCPPacketDescription(String	sourceComputer, String destComputer, int datalength, String flags, int sourcePort, int destPort) {
			// Flag letters are matched case-insensitively anywhere in the string. SYN wins over
			// FIN, FIN over RST, and RST over a bare ACK; anything else is treated as data. For
			// example, "sa" counts as SYN plus ACK and yields the acknowledgement sentence.
			String type = "";
			flags = flags.toUpperCase();
			boolean isAck = flags.indexOf("A")>=0;
			boolean isURG = flags.indexOf("U")>=0;
			boolean isPSH = flags.indexOf("P")>=0;
			boolean isRST = flags.indexOf("R")>=0;
			boolean isSYN = flags.indexOf("S")>=0;
			boolean isFIN = flags.indexOf("F")>=0;
			if (isSYN) {
				if (isAck) {
					type = sourceComputer + " acknowledges connection from " + destComputer + " using port " + destPort;
				}
				else {
					if (destPort==80) type = sourceComputer + " requests an http connection with " + destComputer + " using port " + sourcePort;
					else if (destPort==21) type = sourceComputer + " requests an ftp connection with " + destComputer + " listening on port " + sourcePort;
					else type = sourceComputer + " requests connection to " + destComputer + "'s port " + destPort + " listening on port " +sourcePort;
				}
			}
			else if (isFIN) {
				type = sourceComputer + " closes connection to " + destComputer + " using port " + destPort;
			}
			else if (isRST) {
				type = sourceComputer + " using port " + sourcePort + " resets connection with " + destComputer;
			}
			else if (isAck && datalength<=40) { //a naked ack
				type = "ok";
			}
			else {
				if (destPort==80) type = sourceComputer + " requests a web page from " + destComputer + " using port " + sourcePort;
				else if (destPort==21) type = sourceComputer + " requests FTP data from " + destComputer + " using port " + sourcePort;
				else type = sourceComputer + " sends data to " + destComputer + "'s port " + destPort;
			}
			return type;
	}	
	
	//========================================
	//Outputs a description in English of the packet
	//========================================
	public static String getDNSPacketDescription(String	sourceComputer, String destComputer, String data) {
		// The asked-for name comes from extractDnsRequest, so a packet of 12 chars or fewer ends
		// the sentence with an empty name.
		String s = sourceComputer + " asks " + destComputer + " where is " + extractDnsRequest(data);
		return s;
	}	
	
	//========================================
	//Extract one url from data
	//========================================
	public static String extractAUrl(String data, int startPos) {
		// Starting at startPos, the first loop skips quotes, equals signs and spaces, so from just
		// after <A HREF in <A HREF="x"> it lands on x. It then collects chars accepted by
		// charutil.isAlpha or isNumeric, or found in _./:-?, until any other char appears.
		StringBuilder sb = new StringBuilder();
		int currentPos = startPos;
		int dataLength = data.length();
		//skip quotes equal signs and spaces
		boolean endOfString=false;
		while ( (endOfString==false) && (currentPos < dataLength) )
		{
			char whatisit = data.charAt(currentPos);
			if (whatisit =='\"' ||whatisit =='=' ||whatisit ==' ') {
				currentPos++;
			}
			else {
				endOfString=true;
			}
		}
		
		sb.setLength(0);
		endOfString=false;
		String alphanum = "_./:-?";
		while( endOfString==false && currentPos < dataLength) {
			char whatisit = data.charAt(currentPos);
			if (charutil.isAlpha(whatisit) || charutil.isNumeric(whatisit) || alphanum.indexOf(whatisit)>=0 ) {
				sb.append(whatisit);
				currentPos ++;
			}
			else {
				endOfString=true;
			}
		}
		
		if (sb.length()>0 && sb.charAt(sb.length()-1)=='/') sb.setLength(sb.length()-1);
		return sb.toString();
	}	

	//========================================
	//Get all urls in the string
	//========================================
	public static String extractUrls(String baseURL, String data, char seperator) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> hs = new ArrayList<String>();
		URL url = null;
		try {
			if (baseURL.toUpperCase().startsWith("FILE:") == false && baseURL.toUpperCase().startsWith("HTTP:")==false && baseURL.toUpperCase().startsWith("HTTPS:")==false) {
				url = new URL("http://"+baseURL);
			}
			else {
				url = new URL(baseURL);
			}
		}
		catch (Exception e) {
			MainWin.appendToLog("netutil","getUrls",Thread.currentThread(),e,4,"Invalid url in getUrls - "+baseURL);
			return "";
		}
		String host = url.getHost();
		String path= url.getPath();
		String pathItems[] = charutil.getSubStringArray(path,'/', false);
		
		//get http: links
		sb.append(charutil.replaceChar(data.toUpperCase(),'\\','/'));
		int httpPos=0;
		// Each match moves the search on by one char, so every occurrence is visited. The list
		// check keeps only the first copy of each URL, preserving the order in which they were
		// found.
		do {
			httpPos = sb.indexOf("HTTP:",httpPos);
			if (httpPos>=0) {
				String url1 = extractAUrl(data,httpPos+0);
				if (hs.contains(url1)==false) {
					hs.add(url1);
				}
				httpPos++;
			}
		} while (httpPos>=0);	
		
		int httpsPos=0;
		do {
			httpsPos = sb.indexOf("HTTPS:",httpsPos);
			if (httpsPos>=0) {
				String url1 = extractAUrl(data,httpsPos+0);
				if (hs.contains(url1)==false) {
					hs.add(url1);
				}
				httpsPos++;
			}
		} while (httpsPos>=0);
		
		//get <A HREF= links
		int aPos=0;
		do {
			aPos = sb.indexOf("<A HREF",aPos);
			if (aPos>=0) {
				// The offset of 7 skips the <A HREF text itself. Links containing mailto are
				// dropped.
				String url1 = extractAUrl(data,aPos+7);
				if (url1.toUpperCase().indexOf("MAILTO")<0) {
					if (hs.contains(url1)==false) {
						hs.add(url1);
					}
				}
				aPos++;
			}
		} while (aPos>=0);
		
		//get <IMG SRC
		int imgPos=0;
		do {
			imgPos = sb.indexOf("<IMG SRC",imgPos);
			if (imgPos>=0) {
				// The offset of 8 skips <IMG SRC before the URL is read.
				String url1 = extractAUrl(data,imgPos+8);
				if (hs.contains(url1)==false) {
					hs.add(url1);
				}
				imgPos++;
			}
		} while (imgPos>=0);
			
		//prefix relative urls with the host and base path
		sb.setLength(0);
		for(int loop=0;loop<hs.size(); loop++) {
			String url1=hs.get(loop);
			url1 = charutil.replaceChar(url1,'\\','/');
			// A root-relative link becomes host followed by the link, with no scheme added.
			if (url1.startsWith("/")) {
				sb.append(host);
				sb.append(url1);
			}
			else if (url1.startsWith("../")==true) {
				int upLevel = 0;
				while( url1.startsWith("../") ) {
					upLevel++;
					url1 = url1.substring(3);
				}
				sb.append(host);
				if (pathItems!=null) {
					for (int loop1=0; loop1<pathItems.length-1-upLevel; loop1++) {
						sb.append(pathItems[loop1]);
						sb.append("/");
					}
				}
				sb.append(url1);
			}
			else {
				// Absolute http and https links are kept as found. Any other link is appended,
				// with a slash, to the host and the non-empty base path segments except the last
				// one.
				if (url1.toUpperCase().startsWith("HTTP://") || url1.toUpperCase().startsWith("HTTPS://") ) {
					sb.append(url1);
				}
				else {
					sb.append(host);
					if (sb.length()>0 && sb.charAt(sb.length()-1)!='/') sb.append("/");
					if (pathItems!=null) {
						for (int loop1=0; loop1<pathItems.length-1; loop1++) {
							if (pathItems[loop1].length()>0) {
								sb.append(pathItems[loop1]);
								sb.append("/");
							}
						}
					}
					sb.append(url1);
				}
			}
			// The separator goes between entries only, never after the last one.
			if (loop<hs.size()-1) sb.append(seperator);
		}
		return sb.toString();
	}	

	//============================================
	//Extract the search query from a url
	//============================================
	public static String getSearchQuery(String url) {
		// Markers are tried in listed order, and the first one found past position 0 is used. For
		// s?q=red+shoes&hl=en, ?q= matches, and the text red+shoes&hl=en is cut at &hl, then +
		// becomes space, giving red shoes.
		String queryStart[] = {"?query=", "&query=", "&q=", "?q=", "&string=", "web/", "searchfor=", "keyword--", "qq-", "?name_query=", "?qry="};
		String queryEnd[] = {"&ie", "&rls", "&client", "&sourceid", "&spell", "&btnG", "&hl", "&sch", "&submit", "&pg", "&invocation", "&st", "qsrc", "&where", "__", "&pr", "&channel", "&tpr", "&area", "?CMP", "/1", "--", "@message", "&sa", "&do"};
		StringBuilder query = new StringBuilder();
		StringBuilder hex = new StringBuilder();
		for (int loop1=0;loop1<queryStart.length; loop1++) {
			int start = url.indexOf(queryStart[loop1]);
			if (start>0) {
				query.append(url.substring(start+queryStart[loop1].length()));
				//convert first
				for (int loop=0; loop<query.length(); loop++) {
					char c = query.charAt(loop);
					// A % needs two chars after it. Those two chars go through charutil.ival with
					// a 0x prefix, and only a positive result replaces every occurrence of that
					// escape. Decoding happens before the end markers are searched, so a decoded
					// char can then complete an end marker.
					if (c == '%' && loop+2 < query.length()) {
						String hex1 = query.substring(loop+1,loop+3);
						int hex2 = charutil.ival("0x"+hex1);
						if (hex2>0) {
							hex.setLength(0);
							hex.append((char)hex2);
							charutil.replaceAllSubstrings(query,query,"%"+hex1,hex.toString());
						}
					}
				}
				for (int loop2 = 0; loop2<queryEnd.length; loop2++) {
					// Each end marker is matched case-insensitively and everything from it onward
					// is deleted. After all markers are checked, the query ends at the earliest
					// one present.
					start = query.toString().toUpperCase().indexOf(queryEnd[loop2].toUpperCase());
					if (start>=0) {
						query.delete(start, query.length());
					}
				}
				charutil.replaceAllSubstrings(query,query,"+"," ");
				return query.toString().trim();
			}
		}
		return "";
	}

	//============================================
	//Determine if a userAgent is a Mobile device
	//============================================
	public static boolean isMobileDevice(String userAgent) {
		// Matching is case-insensitive against two fixed substrings. A null user agent throws.
		userAgent = userAgent.toUpperCase();
		boolean value = userAgent.indexOf("MOBILE")>=0;
		value = value || userAgent.indexOf("GALAXY NEXUS")>=0;
		return value;
	}
	
}
