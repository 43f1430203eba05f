/*
 * Holds one observed web access, queued to TNetworkMonitorWebAddressWriter: address, packet size,
 * packet time and whether access was allowed.
 */
package drivers.network;

import java.util.Date;

public class TNetworkMonitorWebAddressWrapper {
	public String WebAddress;
	public int PacketSize;
	public Date PacketTime;
	public boolean AccessGranted;

	public TNetworkMonitorWebAddressWrapper(String WebAddressURL, int pPacketSize, Date packetTime, boolean AllowAccess) {
		WebAddress = WebAddressURL; PacketSize = pPacketSize; PacketTime = packetTime; AccessGranted = AllowAccess;
	}
}
