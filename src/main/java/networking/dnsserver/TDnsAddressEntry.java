package networking.dnsserver;

import utility.charutil;
import utility.netutil;

/**
 * Represents a managed dns address entry.
 */
public class TDnsAddressEntry {
    public String UrlName = null;
    public long IPRangeStart = 0L;
    public long IPRangeEnd = 0L;
    public boolean Blocked=false;

    /**
     * Constructor
     * @param urlName The url name (left null when blank)
     * @param ipAddress The  ip address range in the syntax: start_ipaddr '-' [end_ipaddr]. End address is optional
     * @param blocked If true, url is blocked.
     */
    public TDnsAddressEntry(String urlName, String ipAddress,boolean blocked) {
        if (urlName.trim().length() > 0) UrlName =urlName.toUpperCase().trim();
        setIPAddress(ipAddress);
        Blocked=blocked;
    }

    /**
     * Set the address
     * @param ipAddress The address (e.g 192.168.2.1)
     */
    public void setIPAddress(String ipAddress) {

        if (ipAddress.indexOf("-") >= 0) {
            String[] sub = charutil.getSubStringArray(ipAddress, '-', false);
            if (sub != null) {
                if (sub.length > 0) {
                    IPRangeStart = netutil.ipaddrToLong(sub[0]);
                }
                if (sub.length > 1) {
                    IPRangeEnd = netutil.ipaddrToLong(sub[1]);
                }
            }
        }
        else {
            IPRangeStart = netutil.ipaddrToLong(ipAddress);
        }
    }
}
