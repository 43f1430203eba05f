package networking.dnsserver;

public interface TDnsServerListenerInterface
   {
   public void dnsRequestReceived(final String strRemoteClientIP, final int nRemoteClientPort, final String strRequestedName);
   // strRemoteClientIP   - IP Address of the client requesting a DNS lookup.
   // nRemoteClientPort   - Port of the client requesting a DNS lookup.
   // strRequestedName    - Domain name being translated.
   }
