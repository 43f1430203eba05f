/*
 * Mutable profile record; dates hold epoch milliseconds and DiskIndex the record's file position.
 */
package utility.customers;

public class TCustomerObj {
	public String HashID;
	public String Organization;
	public String CompanyID;
	public int DiskIndex;
	public long DateOfInstllation;
	public long DateOfLastPayment;
	public double AmountOfLastPayment;
	public long AccessExceptionDate;
	public boolean IsSupport;
}
