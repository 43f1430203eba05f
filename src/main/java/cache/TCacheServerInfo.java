/*
 * Chooses the base URL a client should use to reach this server, based on where a request came
 * from. Accessors then split that URL into protocol, host, host name and port.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import resources.TApplication;

import utility.netutil;

public class TCacheServerInfo 
  {
  //Object References
  private static TMainWin MainWin=Aspect.MainWin;
  private static TApplication Application=TMainWin.Application;
  String sHost="";
  
  public TCacheServerInfo(String sRemoteIP)
    {
    sHost="";
    // Branches are tested in order: loopback, then this server's own external IP, then
    // local-network addresses, all of which use an address other than the external one. Every
    // other caller gets the external IP.
    if (sRemoteIP.equalsIgnoreCase("127.0.0.1")) sHost="http://127.0.0.1:"+ Application.getTokenValue("GreenLight_Client_Http_Port");
    else
      {
      if (Application.getTokenValue("ExternalIPAddress").equalsIgnoreCase(sRemoteIP)) //Request from our own external IP address
        sHost="http://" + Application.getTokenValue("InternalIPAddress") + ":" + Application.getTokenValue("GreenLight_Client_Http_Port");
      else
        {
        if (netutil.isLocalNetworkIPAddress(sRemoteIP)) //Local network request?
          sHost="http://" + Application.getTokenValue("InternalIPAddress") + ":" + Application.getTokenValue("GreenLight_Client_Http_Port");
        else  //public network request
          sHost="http://" + Application.getTokenValue("ExternalIPAddress") + ":" + Application.getTokenValue("GreenLight_Client_Http_Port");
        }
      
      }
    }
  
  public String getServerID(){return Application.getAspectHashID();}
  
  public String getServer() {return sHost;}
  
  public String getServerProtocol() {return sHost.substring(0, sHost.indexOf(":"));}
  
  public String getServerHost() {return sHost.substring(sHost.indexOf("/")+2);}
  
  public String getServerHostName() {return sHost.substring(sHost.indexOf("/")+2,sHost.indexOf(":",sHost.indexOf("/")+2));}
  
  public String getServerPort() {return sHost.substring(sHost.indexOf(":",sHost.indexOf("/")+2)+1);}
  
  }
