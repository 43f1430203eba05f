/*
 * Moves queued DNS log entries into the "Network_Monitor_DNS_Log" table driver on a low-priority
 * background thread. Producers queue entries with updateList(item, 0). The thread reads the head
 * without removing it, writes a new record from it, and only then removes that entry, so an entry
 * stays queued until it has been written. List access and each record write both hold this
 * object's monitor, which dispose also takes. Because of that, dispose waits for a record in
 * progress to finish, and no record is started after dispose has returned. start launches at most
 * one thread while IsRunning is set.
 */
package drivers.network;

import aspect.Aspect;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import selvelia.table.TScrollTable;

public class TNetworkMonitorDnsLogWriter {
	private TAspectDriver drvDNSLog = null;
	private TDriverStructRecord DSRecTime = null;
	private TDriverStructRecord DSRecRequestor_IPAddress = null;
	private TDriverStructRecord DSRecHost_Requested = null;
	private TDriverStructRecord DSRecHost_Name = null;
	private TDriverStructRecord DSRecHost_IPAddress = null;
	private TDriverStructRecord DSRecAccess_Granted = null;
	private ArrayList arDnsEntriesToWrite = new ArrayList();
	private volatile boolean Terminate = false;
	private volatile boolean IsRunning = false;

	//.............................................................................................
	public TNetworkMonitorDnsLogWriter() {
		// The field records are looked up once here and reused for every record the thread writes.
		drvDNSLog = new TAspectDriver("Network_Monitor_DNS_Log", 1, false, true, "");
		DSRecTime = drvDNSLog.getDriverStruct().getField("Time");
		DSRecRequestor_IPAddress = drvDNSLog.getDriverStruct().getField("Requestor_IPAddress");
		DSRecHost_Requested = drvDNSLog.getDriverStruct().getField("Host_Requested");
		DSRecHost_Name = drvDNSLog.getDriverStruct().getField("Host_Name");
		DSRecHost_IPAddress = drvDNSLog.getDriverStruct().getField("Host_IPAddress");
		DSRecAccess_Granted = drvDNSLog.getDriverStruct().getField("Access_Granted");
	}

	//.............................................................................................
	public synchronized void dispose() {
		// Terminate is set while holding the lock, and the thread checks it again after taking the
		// same lock, so it stops before writing into the disposed driver.
		Terminate = true;
		drvDNSLog.dispose();
		arDnsEntriesToWrite.clear();
		}

	//.............................................................................................
	public synchronized void start() {
		// IsRunning is cleared only when the thread leaves its loop, so after that start can
		// launch a new thread.
		if (!IsRunning) {
			IsRunning = true;
			Terminate = false;
			new TWriteDnsRequests().start();
		}
	}

	//.............................................................................................
	public void terminate() { Terminate = true; }

	// mode 0 adds the item, 1 removes it (or the first entry when null), 2 returns the first entry
	//...........................................................................................................
	public synchronized TNetworkMonitorDnsLogWrapper updateList(TNetworkMonitorDnsLogWrapper TheItem, int mode) {
		if (mode == 0) {
			arDnsEntriesToWrite.add(TheItem);
		} else if (mode == 1) {
			if (TheItem == null) {
				if (arDnsEntriesToWrite.size() > 0) {arDnsEntriesToWrite.remove(0);}
			} else {
				int Index = arDnsEntriesToWrite.indexOf(TheItem);
				if (Index >= 0) {arDnsEntriesToWrite.remove(Index);}
			}
		} else if (mode == 2) {
			if (arDnsEntriesToWrite.size() > 0) {return (TNetworkMonitorDnsLogWrapper) arDnsEntriesToWrite.get(0);}
		}
		return null;
	}

	//.............................................................................................
	private class TWriteDnsRequests extends Thread {

		//...........................................................................................................
		public TWriteDnsRequests() { this.setPriority(MIN_PRIORITY); }

		//...........................................................................................................
		public void run() {
			// Set here as well as in start, so the flag is true for as long as the loop runs.
			IsRunning = true;
			int WrapperRecordIndex;
			TNetworkMonitorDnsLogWrapper DnsLogWrapper = null;

			Terminate = false;
			while (!Terminate) {
				// Reads the head without removing it; the entry is removed only after its record
				// has been written.
				DnsLogWrapper = updateList(null, 2);
				if (DnsLogWrapper != null) {
					synchronized (TNetworkMonitorDnsLogWriter.this) {
					// Terminate may have been set while this thread waited for the lock held by
					// dispose, so it is checked again before the driver is used.
					if (Terminate) {break;}
					WrapperRecordIndex = drvDNSLog.initializeNewRecord(1, 0);
					drvDNSLog.putField(DSRecTime, WrapperRecordIndex, DnsLogWrapper.getTime());
					drvDNSLog.putField(DSRecRequestor_IPAddress, WrapperRecordIndex, DnsLogWrapper.getRequestorIPAddress());
					drvDNSLog.putField(DSRecHost_Requested, WrapperRecordIndex, DnsLogWrapper.getHostRequested());
					drvDNSLog.putField(DSRecHost_Name, WrapperRecordIndex, DnsLogWrapper.getHostName());
					drvDNSLog.putField(DSRecHost_IPAddress, WrapperRecordIndex, DnsLogWrapper.getHostIPAddress());
					drvDNSLog.putField(DSRecAccess_Granted, WrapperRecordIndex, new Boolean(DnsLogWrapper.getAccessGranted()));
					// Removing the entry by reference takes out the one just written, even if
					// producers have added more entries meanwhile.
					updateList(DnsLogWrapper, 1);
					}

					// The desktop table is updated outside the lock. WrapperRecordIndex is always
					// assigned inside the block before it is read here.
					final TScrollTable ScrollTable = Aspect.MainWin.getTablePanelWithDriverID("Network_Monitor_DNS_Log_Desktop");
					if (ScrollTable != null) {
						ScrollTable.AspectDriver.clearBuffer();
						final int SetFilterIndex = ScrollTable.AspectDriver.addToFilterList(WrapperRecordIndex);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								ScrollTable.setSelectedRow(SetFilterIndex, true);
								ScrollTable.getTableModel().fireTableRowsInserted(SetFilterIndex, SetFilterIndex);
							}
						});
					}
					// The loop checks the queue again right away without sleeping and only gives
					// up the processor between checks.
					Thread.yield();
				} else {
					Thread.yield();
				}
			}
			System.out.println("WebAddressWriter finished");
			IsRunning = false;
		}
	}

}
