package drivers.network;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;
import drivers.files.TBinaryBuffer;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;

import networking.dnsserver.TDnsServerListenerInterface;

import resources.TApplicationListenerEvent;
import resources.TApplicationListenerInterface;

public class TNetworkMonitor extends TBinaryBuffer implements TDriverInterface, TApplicationListenerInterface, TDnsServerListenerInterface {


  private static TMainWin MainWin = Aspect.MainWin;

  public TNetworkMonitor(resources.TApplication autom, resources.TAppDriversObject DriversParams, int SystemStatus, boolean PropSubscribeTableLocks) {
    super(autom, DriversParams, SystemStatus, PropSubscribeTableLocks);
  }

  public void dispose() {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }

  public boolean verifySaveChanges() {
    throw new InternalError("badly shrinked - this shouldnt happen.");
  }
//...................................................................................
  public int updateSourceFile() {
       throw new InternalError("badly shrinked - this shouldnt happen.");
     }
//...................................................................................
  public synchronized int makeEditableFile() throws IOException {
      throw new InternalError("badly shrinked - this shouldnt happen.");
    }
//...................................................................................
  public ArrayList getSupportedDriverCommands() {
      throw new InternalError("badly shrinked - this shouldnt happen.");
    }
//...................................................................................
  public String executeDriverCommand(JComponent RequestingComponent, String DriverCommand, String CommandParameter) {
      throw new InternalError("badly shrinked - this shouldnt happen.");
    }

//...................................................................................
  public Object notifyApplicationEvent(TApplicationListenerEvent TheEvent) {
      throw new InternalError("badly shrinked - this shouldnt happen.");
    }

//...................................................................................
  public void dnsRequestReceived(String RequestorAddress, int RequestStatus, String HostNameRequested) {
      throw new InternalError("badly shrinked - this shouldnt happen.");
    }

}
