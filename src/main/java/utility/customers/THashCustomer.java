package utility.customers;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.files.TBinaryFile;

import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

public class THashCustomer {
	private static TMainWin MainWin = Aspect.MainWin;
	private static TApplication Application = MainWin.Application;
	Hashtable hashCustomer = new Hashtable();
	public THashCustomer() {
		updateCollection();
	}

	public TBinaryFile openCustomerDriver() {
		TAppDriversObject ado = Application.AppDrivers.getAppDriversObject("Aspect_Support_Customer_Profile");
		TBinaryFile bf = new TBinaryFile( Application, ado, 0, false );
		try {
			bf.makeEditableFile();
		} catch( Exception e ) {
			// makeEditableFile throws checked exceptions; failures are ignored here.
		}
		return bf;
	}
	
	public TCustomerObj get( String UUID ) {
		// Lookup the customer by UUID
		TCustomerObj Customer = (TCustomerObj)hashCustomer.get(UUID.toUpperCase());
		if (Customer != null)
			return Customer;
		// Failing to find, it is probably new so open the customer profile driver instead 
		TBinaryFile bf = openCustomerDriver();
		int RecCount = bf.getRecordCount();
		for (int x = 0; x < RecCount; ++x) {
			String RecordUUID = (String)bf.getField("HashID", x);
			if (RecordUUID.equalsIgnoreCase(UUID)) {
				Customer = new TCustomerObj();
				hashCustomer.put(UUID.toUpperCase(), Customer);
				Customer.DiskIndex = x;
				readCustomerRecord( bf, Customer );
				bf.dispose();
				return Customer;
			}
		}
		bf.dispose();
		return null;
	}

	public void updateCollection() {
		hashCustomer.clear();
		// Open the customer profile driver
		TBinaryFile bf = openCustomerDriver();
		// Loop through all records in the customer profile driver: store each record in hashtable
		int RecCount = bf.getRecordCount();
		for (int x = 0; x < RecCount; ++x) {
			boolean RecordUsed = (Boolean)bf.getField("used", x);
			if (RecordUsed) {
				TCustomerObj Customer = new TCustomerObj();
				String UUID = (String)bf.getField("HashID", x);
				hashCustomer.put(UUID.toUpperCase(), Customer);
				Customer.DiskIndex = x;
				readCustomerRecord( bf, Customer );
			}
		}
		bf.dispose();
	}
	// Re-read the customer's record, adding it to the hash table if it is not there yet
	public boolean updateRecord( String UUID ) {
		TCustomerObj Customer;
		TBinaryFile bf = openCustomerDriver();
		// Lookup the customer by UUID
		Customer = (TCustomerObj)hashCustomer.get(UUID.toUpperCase());
		if (Customer != null) {
			readCustomerRecord( bf, Customer );
			bf.dispose();
			MainWin.appendToLog(
				"THashCustomer",
				"updateRecord",
				Thread.currentThread(),
				null,
				3,
				"Updated record for: " + UUID
			);
			return true;
		} else {
			// Failing to find, it is probably new so search the customer profile driver
			int RecCount = bf.getRecordCount();
			for (int x = 0; x < RecCount; ++x) {
				String RecordUUID = (String)bf.getField("HashID", x);
				if (RecordUUID.equalsIgnoreCase(UUID)) {
					Customer = new TCustomerObj();
					hashCustomer.put(RecordUUID.toUpperCase(), Customer);
					Customer.DiskIndex = x;
					readCustomerRecord( bf, Customer );
					bf.dispose();
					MainWin.appendToLog(
						"THashCustomer",
						"updateRecord",
						Thread.currentThread(),
						null,
						3,
						"Added new record for: " + UUID
					);
					return true;
				}
			}
			bf.dispose();
			MainWin.appendToLog(
				"THashCustomer",
				"updateRecord",
				Thread.currentThread(),
				null,
				3,
				"Unable to locate record for: " + UUID
			);
		}
		return false;
	}
	
	public void readCustomerRecord( TBinaryFile bf, TCustomerObj Customer) {
		Customer.HashID = (String)bf.getField("HashID", Customer.DiskIndex);
		Customer.CompanyID  = (String)bf.getField("Company_ID", Customer.DiskIndex);
		Customer.Organization = (String)bf.getField("Organization", Customer.DiskIndex);
		Customer.DateOfInstllation = ((java.util.Date)bf.getField("Date_Added", Customer.DiskIndex)).getTime();
		Customer.DateOfLastPayment = ((java.util.Date)bf.getField("Date_Of_Last_Payment", Customer.DiskIndex)).getTime();
		Customer.AmountOfLastPayment = (Double)(bf.getField("Amount_Of_Last_Payment", Customer.DiskIndex));
		Customer.AccessExceptionDate = ((java.util.Date)bf.getField("AccessExceptionDate", Customer.DiskIndex)).getTime();
		Customer.IsSupport = Customer.CompanyID.toUpperCase().startsWith("5GIAV");
	}
}
