/*
 * Holds one DNS log entry while it waits in TNetworkMonitorDnsLogWriter's queue, which later
 * copies it field by field into the log table. Host_Name and Host_IPAddress have getters but no
 * setters, so other code must assign those public fields directly; otherwise they stay empty
 * strings.
 */
package drivers.network;

import java.util.Date;

public class TNetworkMonitorDnsLogWrapper {
	public Date time = null;
	public String Requestor_IPAddress = "";
	public String Host_Requested = "";
	public String Host_Name = "";
	public String Host_IPAddress = "";
	public boolean Access_Granted = false;

	public void setTime(Date TheTime) { time = TheTime; }

	public Date getTime() { return time; }

	public void setRequestorIPAddress(String RequestorIPAddress) { Requestor_IPAddress = RequestorIPAddress; }

	public String getRequestorIPAddress() { return Requestor_IPAddress; }

	public void setHostRequested(String HostRequested) { Host_Requested = HostRequested; }

	public String getHostRequested() { return Host_Requested; }

	public String getHostName() { return Host_Name; }

	public String getHostIPAddress() { return Host_IPAddress; }

	public void setAccessGranted(boolean AccessGranted) { Access_Granted = AccessGranted; }

	public boolean getAccessGranted() { return Access_Granted; }
}
