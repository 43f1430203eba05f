package utility.customers;

import java.util.Date;

import utility.TScriptSocket;
import utility.notifications.TNotificationServer;

public class TCustomer {
	/**
	 * Built by whichever accessor runs first; the constructor loads every used record from the
	 * profile file at once.
	 */
	private static THashCustomer hashCustomer = null;
	
	// Fill the hash table on first use, otherwise re-read the record for this customer
	public static boolean updateRecord(String UUID) {
		// A fresh build has just read the whole file, so true is returned without checking that
		// this UUID was found.
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
			return true;
		}
		return hashCustomer.updateRecord( UUID );
	}
	public static String getOrganization(String UUID) {
		String cmd = "";
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		// Keys are upper-cased; on a miss, get scans the profile file and caches any matching
		// record.
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			// The error text comes back in place of an organization, so callers can only tell it
			// apart by its prefix.
			return "Error: Missing HashID: " + UUID;
		} else {
			cmd = co.Organization;
			return cmd;
		}
	}
	public static String getCompanyID(String UUID) {
		String cmd = "";
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			return "Error: Missing HashID: " + UUID;
		} else {
			cmd = co.CompanyID;
			return cmd;
		}
	}
	public static int getDiskIndex(String UUID) {
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			// -1 marks an unknown customer, since record indexes start at 0.
			return -1;
		} else {
			return co.DiskIndex;
		}
	}
	public static Date getDateOfInstallation(String UUID) {
		Date d;
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			// An unknown customer yields the epoch, which later date checks treat as long past.
			d = new Date(0);
		} else {
			d = new Date(co.DateOfInstllation);
		}
		return d;
	}
	public static Date getDateOfLastPayment(String UUID) {
		Date d;
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			d = new Date(0);
		} else {
			d = new Date(co.DateOfLastPayment);
		}
		return d;
	}
	public static double getAmountOfLastPayment(String UUID) {
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			return 0;
		} else {
			return co.AmountOfLastPayment;
		}
	}
	public static Date getAccessExceptionDate(String UUID) {
		Date d;
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			d = new Date(0);
		} else {
			d = new Date(co.AccessExceptionDate);
		}
		return d;
	}
	public static boolean getIsSocketConnected(String UUID) {
		// The key is checked as given, without the upper-casing that getSocketConnectTime applies.
		if (TNotificationServer.hashDirectSocket == null) {
			return false;
		} else {
			if (TNotificationServer.hashDirectSocket.containsKey(UUID)) {
				return true;
			} else {
				return false;
			}
		}
	}
	public static Date getSocketConnectTime(String UUID) {
		Date d;
		if (TNotificationServer.hashDirectSocket == null) {
			d = new Date(0);
		} else {
			UUID = UUID.toUpperCase();
			if (TNotificationServer.hashDirectSocket.containsKey(UUID)) {
				// tmOpened is read as epoch milliseconds by the Date constructor.
				TScriptSocket ss = (TScriptSocket) TNotificationServer.hashDirectSocket.get(UUID);
				d = new Date( ss.tmOpened );
			} else {
				d = new Date(0);
			}
		}
		return d;
	}
	public static boolean getIsSupport(String UUID) {
		boolean IsSupport = false;
		if (hashCustomer == null) {
			hashCustomer = new THashCustomer();
		}
		TCustomerObj co = hashCustomer.get(UUID.toUpperCase());
		if (co == null) {
			IsSupport = false;
		} else {
			IsSupport = co.IsSupport;
		}
		return IsSupport;
	}
	// Access is allowed for support customers, active access exceptions and recent payments
	public static boolean getAllowAccess( String UUID) {
		// Support customers skip every date and payment check.
		if (getIsSupport(UUID)) {
			return true;
		}

		Date DateOfLastPayment = getDateOfLastPayment(UUID);

		Date AccessExceptionDate = getAccessExceptionDate(UUID);

		Date Now = new Date();
		long LastPaymentMilliSeconds = Now.getTime() - DateOfLastPayment.getTime();
		// An exception date at or after now grants access; an unknown customer's epoch date never
		// does.
		if (AccessExceptionDate.getTime() >= Now.getTime()) {
			return true;
		} else {
			double PaymentAmount = getAmountOfLastPayment( UUID );
			// Integer division truncates, so 36 days and 23 hours counts as 36.
			long DaysSinceLastPayment = LastPaymentMilliSeconds/1000/60/60/24;
			// For example, 495 paid 369 days ago allows access, while 100 paid 40 days ago does
			// not; a payment of 0 or an unknown customer falls through to false.
			if (PaymentAmount >= 495) {
				if (DaysSinceLastPayment < 370) {
					return true;
				}
			} else if (PaymentAmount > 0) {
				if (DaysSinceLastPayment < 35) {
					return true;
				}
			}
		}
		return false;
	}
}
