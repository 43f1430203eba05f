package pub;

import networking.dnsserver.TDnsServerSocket;

public class TNetworkMonitorPub
{
  public TNetworkMonitorPub()
  {
  }
  
  /**
   * Start DNS Server
   */
  public static void startDNSServer()
  {
    TDnsServerSocket.startDNSServer();
  }
  
  /**
   * Stop DNS Server
   */
  public static void stopDNSServer()
  {
    TDnsServerSocket.stopDNSServer();
  }
  
  /**
   *
   *  Update blocked addresses list
   */
  public static void updateBlockedAddresses()
  {
    TDnsServerSocket.updateBlockedAddresses();
  }
}
