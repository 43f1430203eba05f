/*
 * Records each DNS request that the DNS server socket reports as a new row in this driver's
 * buffer. If a table backed by this same driver is open, it also shows the row there. The
 * constructor registers this object with the application and with the static TDnsServerSocket
 * listener list, and dispose removes both registrations before the base class releases the buffer.
 * Three extra driver commands are handed on to TNetworkMonitorPub; every other command goes to the
 * base driver.
 */
package drivers.network;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;
import drivers.files.TBinaryBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import networking.dnsserver.TDnsServerListenerInterface;
import networking.dnsserver.TDnsServerSocket;

import pub.TNetworkMonitorPub;

import resources.TApplicationListenerEvent;
import resources.TApplicationListenerInterface;

import selvelia.table.TScrollTable;

public class TNetworkMonitor extends TBinaryBuffer implements TDriverInterface, TApplicationListenerInterface, TDnsServerListenerInterface {


  /**
   * Copied from Aspect.MainWin once, when the class is initialised, and used to find the open
   * table panel for this driver.
   */
  private static TMainWin MainWin = Aspect.MainWin;

  public TNetworkMonitor(resources.TApplication autom, resources.TAppDriversObject DriversParams, int runMode, boolean PropSubscribeTableLocks) {
    super(autom, DriversParams, runMode, PropSubscribeTableLocks);
    // Listen to the application and to the DNS requests the DNS server reports
    autom.addListener(this);
    // The listener list is static, so this registration lasts until dispose removes it, even after
    // the driver is no longer in use.
    TDnsServerSocket.addListener(this);
  }

  public void dispose() {
    // Unregistering comes before super.dispose, so the socket does not call dnsRequestReceived
    // once the base has released the buffer.
    TDnsServerSocket.removeListener(this);
    Application.removeListener(this);
    super.dispose();
  }

  public boolean verifySaveChanges() {
    return super.verifySaveChanges();
  }
//...................................................................................
  public int updateSourceFile() {
       return super.updateSourceFile();
     }
//...................................................................................
  public synchronized int makeEditableFile() throws IOException {
      return super.makeEditableFile();
    }
//...................................................................................
  public ArrayList getSupportedDriverCommands() {
      // Adds its own command names to the base list, and these are the names executeDriverCommand
      // matches, ignoring case.
      ArrayList arCmd = super.getSupportedDriverCommands();
      arCmd.add("startDNSServer");
      arCmd.add("stopDNSServer");
      arCmd.add("updateBlockedAddresses");
      return arCmd;
    }
//...................................................................................
  public String executeDriverCommand(JComponent RequestingComponent, String DriverCommand, String CommandParameter) {
      // Stays "ok" for the three monitor commands whatever TNetworkMonitorPub does.
      // CommandParameter is only passed on to the base class.
      String Status = "ok";

      // Matching ignores case, so "STARTDNSSERVER" also starts the server.
      if (DriverCommand.equalsIgnoreCase("startDNSServer")) {
        TNetworkMonitorPub.startDNSServer();
      } else if (DriverCommand.equalsIgnoreCase("stopDNSServer")) {
        TNetworkMonitorPub.stopDNSServer();
      } else if (DriverCommand.equalsIgnoreCase("updateBlockedAddresses")) {
        TNetworkMonitorPub.updateBlockedAddresses();
      } else {
        Status = super.executeDriverCommand(RequestingComponent, DriverCommand, CommandParameter);
      }
      return Status;
    }

//...................................................................................
  public Object notifyApplicationEvent(TApplicationListenerEvent TheEvent) {
      // The driver is registered as an application listener but does nothing with the event and
      // returns null.
      return null;
    }

//...................................................................................
  public void dnsRequestReceived(String RequestorAddress, int RequestStatus, String HostNameRequested) {
      // Add the request to the buffer
      int RecordIndex = initializeNewRecord(false);
      // Time is taken when this callback runs, not from the request itself.
      putField(getDriverStructRecord("Time"), RecordIndex, new Date());
      putField(getDriverStructRecord("Requestor_IPAddress"), RecordIndex, RequestorAddress);
      putField(getDriverStructRecord("Host_Requested"), RecordIndex, HostNameRequested);

      // and to the rows of the table driver it belongs to
      AspectDriver.clearBuffer();
      // SetFilterIndex is the row position returned for the new record in the table driver. It is
      // final so the Runnable below can use it for both the selection and the insert event.
      final int SetFilterIndex = AspectDriver.addToFilterList(RecordIndex);

      // Show it in the table of this monitor if one is open
      final TScrollTable ScrollTable = MainWin.getTablePanelWithDriverID(AppDriversObject.DriverID.toString());
      // The reference comparison makes sure the panel found by driver ID is backed by this exact
      // driver instance before its rows are touched.
      if (ScrollTable != null && ScrollTable.AspectDriver == AspectDriver) {
        // Selection and the model event are queued on the Swing event thread instead of being run
        // from the listener callback.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ScrollTable.setSelectedRow(SetFilterIndex, true);
            // Fires an insert of exactly one row, from SetFilterIndex to SetFilterIndex, so the
            // view adds the new line without a full refresh.
            ScrollTable.getTableModel().fireTableRowsInserted(SetFilterIndex, SetFilterIndex);
          }
        });
      }
    }

}
