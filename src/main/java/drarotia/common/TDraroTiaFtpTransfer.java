/*
 * Transfers files by FTP for the chosen records of the attached driver, in the direction given by
 * the Direction property. initialize opens the FTPAccounts driver, checks its account fields and
 * collects absolute record indexes from the Selection and Records properties. run groups the
 * records by their FTPAccount value and looks each account up by name. For each account found it
 * opens one TFtpClient with that account's host, credentials and passive flag, and transfers every
 * matching record's FileName to or from FtpRemoteFileName. The Direction property is re-read for
 * each record, and cancel stops the loops at their next check.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;

import utility.ftp.TFtpClient;

public class TDraroTiaFtpTransfer extends TAbstractDraroTia implements TDraroTiaInterface 
{
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;
	TAspectDriver driverFtpAccount;
	TDriverStructRecord DSRecFtpAccountName;
	TDriverStructRecord DSRecFtpAccountHostName;
	TDriverStructRecord DSRecFtpAccountUserName;
	TDriverStructRecord DSRecFtpAccountPassword;
	TDriverStructRecord DSRecFtpAccountPassive;
	/**
	 * Integer indexes into DriverInterface, built by initialize and read by run.
	 */
	ArrayList arRecsToTransfer;
	/**
	 * Stays true until initialize succeeds, so run exits at once after any initialization failure.
	 */
	boolean ErrorInInit;
	
	public TDraroTiaFtpTransfer(String CommandLine, String DriverID)
	{
		// Declares the record fields this command uses and the Direction, Selection and Records
		// option lists that initialize and run read with getPropertyValue.
		super(CommandLine, "FileName,FtpRemoteFileName,FTPAccount", "FtpTransferOptions", "Direction|Send|Receive,Selection|All|Selected|Focused,Records|All|Displayed", "", DriverID);
		Debug = MainWin.Application.getTokenValueAsBool("DebugTDraroTiaFtpTransfer");
		driverFtpAccount = null;
		DSRecFtpAccountName = null;
		DSRecFtpAccountHostName = null;
		DSRecFtpAccountUserName = null;
		DSRecFtpAccountPassword = null;
		DSRecFtpAccountPassive = null;
		arRecsToTransfer = new ArrayList();
		ErrorInInit = true;
	}
	public String getDriverCommandName() { return(getClass().getName()); }
	public boolean getMultipleInstancesAllowed() { return(false);}
	public void initialize()
	{
		TDriverStructRecord DSRecSelected = DriverInterface.getDriverStructRecord("Selected");
		String strRecords = getPropertyValue("Records");
		String strSelection = getPropertyValue("Selection");
		ErrorInInit = false;
        // The account list is opened under the ID "FTPAccounts"; every failure path below disposes
        // it.
        driverFtpAccount = new TAspectDriver("FTPAccounts", 0, false, true, "");
        if (!driverFtpAccount.isValid())
        {
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "Could not open driver of FTP accounts using the driver ID 'FtpAccounts'");
        	Application.setTokenValue("$FtpTransferStatus", "Count not open list of FTP accounts.");
        	driverFtpAccount.dispose();
        	ErrorInInit = true;
        	return;
        }
		// All five fields are checked before deciding, so every missing field is logged in a
		// single pass.
		DSRecFtpAccountName = driverFtpAccount.getDriverStructRecord("FTPName");
		if (DSRecFtpAccountName == null)
		{
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'FTPName' in ftp account driver.");
			ErrorInInit = true;
		}
		DSRecFtpAccountHostName = driverFtpAccount.getDriverStructRecord("FTPHost");
		if (DSRecFtpAccountHostName == null)
		{
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'FTPHost' in ftp account driver.");
			ErrorInInit = true;
		}
		DSRecFtpAccountUserName = driverFtpAccount.getDriverStructRecord("FTPUserName");
		if (DSRecFtpAccountUserName == null)
		{
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'FTPUserName' in ftp account driver.");
			ErrorInInit = true;
		}
		DSRecFtpAccountPassword = driverFtpAccount.getDriverStructRecord("FTPPassword");
		if (DSRecFtpAccountPassword == null)
		{
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'FTPPassword' in ftp account driver.");
			ErrorInInit = true;
		}
		DSRecFtpAccountPassive = driverFtpAccount.getDriverStructRecord("FTPPassive");
		if (DSRecFtpAccountPassive == null)
		{
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "Could not locate field 'FTPPassive' in ftp account driver.");
			ErrorInInit = true;
		}
		if (ErrorInInit)
		{
			driverFtpAccount.dispose();
			return;
		}
		// Selected table rows are converted from view positions to disk indexes so that run can
		// read them through DriverInterface.
		if (strSelection.equalsIgnoreCase("focused"))
		{
			int[] Rows = ScrollTable.getSelectedRows();
			for (int x=0; x<Rows.length; x++)
			{
				arRecsToTransfer.add(new Integer(AspectDriver.getAbsoluteDiskIndex(Rows[x])));
			}
		}
		else
		{
			// "all" scans the full driver and skips deleted records; "displayed" scans only the
			// rows the view currently holds.
			if (strRecords.equalsIgnoreCase("all"))
			{
				if (strSelection.equalsIgnoreCase("all"))
				{
					for (int x=0; x<DriverInterface.getRecordCount(); x++)
					{
						if (!DriverInterface.isDeleted(x))
							arRecsToTransfer.add(new Integer(x));
					}
				}
				else if (strSelection.equalsIgnoreCase("selected"))
				{
					for (int x=0; x<DriverInterface.getRecordCount(); x++)
					{
						if (!DriverInterface.isDeleted(x) && ((Boolean)DriverInterface.getField(DSRecSelected, x)).booleanValue())
							arRecsToTransfer.add(new Integer(x));
					}
				}
			}
			else if (strRecords.equalsIgnoreCase("displayed"))
			{
				if (strSelection.equalsIgnoreCase("all"))
				{
					for (int x=0; x<AspectDriver.getRecordCount(); x++)
					{
						arRecsToTransfer.add(new Integer(AspectDriver.getAbsoluteDiskIndex(x)));
					}
				}
				else if (strSelection.equalsIgnoreCase("selected"))
				{
					for (int x=0; x<AspectDriver.getRecordCount(); x++)
					{
						if (((Boolean)AspectDriver.getField(DSRecSelected, x)).booleanValue())
							arRecsToTransfer.add(new Integer(AspectDriver.getAbsoluteDiskIndex(x)));
					}
				}
			}
		}
		// Also covers Selection or Records values that no branch above recognises, since the list
		// then stays empty.
		if (arRecsToTransfer.size() == 0)
		{
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 3, "No records selected for FTP transfer.");
			driverFtpAccount.dispose();
			ErrorInInit = true;
			return;
		}
		if (Debug)
			MainWin.appendToLog("TDraroTiaFtpTransfer", "initialize", Thread.currentThread(), null, 10, "Records to transfer: " + arRecsToTransfer.size());
	}
	public void run()
	{
		if (ErrorInInit)
			return;
		TDriverStructRecord DSRecFtpAccount = DriverInterface.getDriverStructRecord("FTPAccount");
		ArrayList arAccountList = new ArrayList();
		String strCurrentAccount = "";
		String strFoundAccount = "";
		String strFtpHostName = "";
		String strFtpUserName = "";
		String strFtpPassword = "";
		String strFileName = "";
		String strRemoteFileName = "";
		String strRecord = "";
		int index = 0;
		boolean blnPassive = false;
		// Collects each distinct account name once, in first-seen order, so that only one FTP
		// client is opened per account.
		for (int x=0; x<arRecsToTransfer.size(); x++)
		{
			strCurrentAccount = (String)DriverInterface.getField(DSRecFtpAccount, ((Integer)arRecsToTransfer.get(x)).intValue());
			if (!arAccountList.contains(strCurrentAccount))
				arAccountList.add(strCurrentAccount);
		}
		for (int x=0; !TerminateDraroTia & x<arAccountList.size(); x++)
		{
			strFoundAccount = (String)arAccountList.get(x);
			if (Debug)
				MainWin.appendToLog("TDraroTiaFtpTransfer", "run", Thread.currentThread(), null, 10, "Transferring files for account: '" + strFoundAccount + "'.");
			boolean FoundAccount = false;
			// Finds the first account row whose FTPName matches, ignoring case; FTPPassive must
			// hold a Boolean because it is cast directly.
			for (int y=0; !FoundAccount && y < driverFtpAccount.getRecordCount(); y++)
			{
				strCurrentAccount = (String)driverFtpAccount.getField(DSRecFtpAccountName, y);
				if (strCurrentAccount.equalsIgnoreCase(strFoundAccount))
				{
					strFtpHostName = (String)driverFtpAccount.getField(DSRecFtpAccountHostName, y);
					strFtpUserName = (String)driverFtpAccount.getField(DSRecFtpAccountUserName, y);
					strFtpPassword = (String)driverFtpAccount.getField(DSRecFtpAccountPassword, y);
					blnPassive = ((Boolean)driverFtpAccount.getField(DSRecFtpAccountPassive, y)).booleanValue();
					FoundAccount = true;
				}
			}
			// An unknown account is logged and its records are skipped.
			if (FoundAccount)
			{
				Application.setTokenValue("$FtpTransferStatus", "Connecting to " + strFtpHostName);
				// One client serves all of this account's records and is disposed after the inner
				// loop.
				TFtpClient Client = new TFtpClient(strFtpHostName, strFtpUserName, strFtpPassword, blnPassive, 0);					
				// Goes over every collected record and transfers only those whose FTPAccount
				// matches the current account, ignoring case.
				for (int y=0; !TerminateDraroTia && y<arRecsToTransfer.size(); y++)
				{
					index = ((Integer)arRecsToTransfer.get(y)).intValue();
					strCurrentAccount = (String)DriverInterface.getField("FTPAccount", index);
					if (strCurrentAccount.equalsIgnoreCase(strFoundAccount))
					{
						// Both paths are token-expanded before use, so record values may contain
						// tokens.
						strFileName = Application.parse_tokens((String)DriverInterface.getField("FileName", index));
						strRemoteFileName = Application.parse_tokens((String)DriverInterface.getField("FtpRemoteFileName", index));
						boolean blnStatus = false;
						if (!blnStatus)
						{
							// "SEND" in any letter case passes 0 as the last argument; any other
							// Direction value passes 1.
							if (getPropertyValue("Direction").equalsIgnoreCase("SEND"))
								Client.transferFile(strFileName, strRemoteFileName, true, 0);
							else
								Client.transferFile(strFileName, strRemoteFileName, true, 1);
						}
					}
				}
				Client.dispose();
			}
			else
				MainWin.appendToLog("TDraroTiaFtpTransfer", "run", Thread.currentThread(), null, 4, "Could not locate account information for the account named '" + strFoundAccount + "'.");
		}
		// Releases the account driver after every account has been processed or the loop has been
		// cancelled.
		driverFtpAccount.dispose();
	}
	public boolean cancel() 
	{ 
		TerminateDraroTia = true;
		return(true); 
	}
}
