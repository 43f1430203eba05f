/*
 * Keeps a fixed set of 74 integer counters and accumulated timings for inventory conversion,
 * pricing and agent-action steps, all held in one int array. The public static ints give each
 * metric's array slot, and the constructor fills a name-to-slot Hashtable with the same numbers so
 * callers can work by index or by name. Callers add to a slot with either setMetric overload, read
 * one back with getMetric, and zero the whole array with clearMetrics. getMetricsDriver reads
 * every slot by name and writes one TAspectDriver record per reported metric, pairing each count
 * with its elapsed-time slot where one exists.
 */
package utility.backoffice;

import drivers.aspect.TAspectDriver;

import java.util.Hashtable;

//This class holds static variables used for storing timing metrics and tracking usage statistics.
//Each static value is the index of its metric in the value array; the constructor maps the metric names to these indices.

public class TInventoryMetrics {

	//Array element references
	public static int CCONVERTSIZE = 0;
	/**
	 * Slot 1 gets no record of its own in getMetricsDriver; it is written as the Count_Used_Cache
	 * field of the Convert Size record, beside slots 0 and 23.
	 */
	public static int CCONVERSIONUSEDCACHE = 1;
	/**
	 * Slots 0 to 7 are the utility call counters; getMetricsDriver reports all but slot 1 as the
	 * Count of a record whose Elapsed_Time comes from slots 23 to 29.
	 */
	public static int CCONVERTPRICE = 2;
	public static int CCALCLEGITIMATEUSAGE = 3;
	public static int CCALCPREPCOST = 4;
	public static int CCALCPRICE = 5;
	public static int CGETDEFAULTPURCHASEPRICE = 6;
	public static int CGETDEFAULTPURCHASESIZE = 7;
	/**
	 * Slots 8 through 22 are plain counters with no timing partner, so getMetricsDriver writes
	 * only a Count field for these records, under the Error category.
	 */
	public static int CMISSINGSTOREID = 8;
	/**
	 * Slots 23 to 29 hold timings that sum into the same int array as the counts, so they share
	 * its range; a total that passes the int maximum stays at that maximum (see setMetric).
	 */
	public static int CMISSINGPREFIX1 = 9;
	public static int CMISSINGSIZE1 = 10;
	public static int CMISSINGPREFIX2 = 11;
	public static int CMISSINGSIZE2 = 12;
	public static int CERRORCONVERSION1 = 13;
	public static int CERRORCONVERSION2 = 14;
	public static int CERRORCONVERSION3 = 15;
	/**
	 * From slot 30 to the end, the slots come in pairs: an even COUNT slot followed by the odd
	 * ELAPSED slot for the same step, e.g. 30 and 31.
	 */
	public static int CERRORCONVERSION4 = 16;
	public static int CERRORCONVERSION5 = 17;
	public static int CERRORCONVERSION6 = 18;
	public static int CERRORCONVERSION7 = 19;
	public static int CERRORCONVERSION8 = 20;
	public static int CERRORCONVERTSIZE1 = 21;
	public static int CERRORCONVERTSIZE2 = 22;
	public static int ELAPSECONVERTSIZE = 23;
	public static int ELAPSECONVERTPRICE = 24;
	public static int ELAPSECALCLEGITIMATEUSAGE = 25;
	public static int ELAPSECALCPREPCOST = 26;
	public static int ELAPSECALCPRICE = 27;
	public static int ELAPSEGETDEFAULTPURCHASEPRICE = 28;
	public static int ELAPSEGETDEFAULTPURCHASESIZE = 29;
	/**
	 * Slots 32 to 51 are the ten sub-steps of the daily-summary action in slot 30/31;
	 * getMetricsDriver reports them in slot order with prefixes 01 to 10.
	 */
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY = 30;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY = 31;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNT = 32;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNT = 33;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNTBATCHDETAIL = 34;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNTBATCHDETAIL = 35;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNT = 36;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNT = 37;
	/**
	 * A second top-level action starts here at 52/53, and its sub-steps fill slots 54 to 73.
	 */
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNTBATCHDETAIL = 38;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNTBATCHDETAIL = 39;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPREPCOUNT = 40;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPREPCOUNT = 41;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVOICEDETAILS = 42;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVOICEDETAILS = 43;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGELEGITIMATEUSAGE = 44;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGELEGITIMATEUSAGE = 45;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVENTORYITEMSTOADDCOUNTSIZE = 46;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVENTORYITEMSTOADDCOUNTSIZE = 47;
	/**
	 * getMetricsDriver reports this pair under the display name "07 Merge Period Inventory
	 * Summary", not under a name built from the constant.
	 */
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_CALCPRICES = 48;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_CALCPRICES = 49;
	public static int COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_UPDATETHEPERPETUAL = 50;
	public static int ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_UPDATETHEPERPETUAL = 51;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION = 52;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION = 53;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_INVENTORY = 54;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_INVENTORY = 55;
	/**
	 * Slots 70 to 73 are numbered 01 and 02 in the report names, yet they hold the highest slot
	 * numbers and their records are written after the ones labelled 03 to 10.
	 */
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_COUNT_BATCH_DETAIL = 56;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_COUNT_BATCH_DETAIL = 57;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_INVENTORY = 58;
	/**
	 * 73 is the highest slot, which is why cMetric below is 74; a new metric needs a constant
	 * here, a matching put in the constructor, a record in getMetricsDriver if it is to be
	 * reported, and a larger cMetric.
	 */
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_INVENTORY = 59;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_COUNT_BATCH_DETAIL = 60;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_COUNT_BATCH_DETAIL = 61;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST = 62;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST = 63;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVOICE_DETAILS = 64;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVOICE_DETAILS = 65;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_LEGITIMATE_USAGES = 66;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_LEGITIMATE_USAGES = 67;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVENTORY_ITEMS = 68;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVENTORY_ITEMS = 69;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_INITIALIZE_LEGITIMATE_USAGES = 70;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_INITIALIZE_LEGITIMATE_USAGES = 71;
	public static int COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_OPEN_DRIVER = 72;
	public static int ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_OPEN_DRIVER = 73;

	//Metric array
	private int cMetric = 74;
	/**
	 * Instance fields are set up in the order they are written, so cMetric must be declared above
	 * this line; if it came later, the array would be sized while cMetric was still 0.
	 */
	int[] arValues = new int[cMetric];
	/**
	 * The raw Hashtable maps each upper-case metric name to its slot as a boxed Integer; it is
	 * filled once in the constructor and is only read after that.
	 */
	private Hashtable hmIndex = new Hashtable<>();

	//Constructor will fill-in array index for association in lookup.
	public TInventoryMetrics() {
		// Each key must match the value of the static field of the same name, because index-based
		// and name-based callers must reach the same slot. Names are stored in upper case and
		// lookups upper-case their argument, so "elapseconvertsize" finds slot 23.
		this.hmIndex.put("CCONVERTSIZE",0);
		this.hmIndex.put("CCONVERSIONUSEDCACHE",1);
		this.hmIndex.put("CCONVERTPRICE",2);
		this.hmIndex.put("CCALCLEGITIMATEUSAGE",3);
		this.hmIndex.put("CCALCPREPCOST",4);
		this.hmIndex.put("CCALCPRICE",5);
		this.hmIndex.put("CGETDEFAULTPURCHASEPRICE",6);
		this.hmIndex.put("CGETDEFAULTPURCHASESIZE",7);
		this.hmIndex.put("CMISSINGSTOREID",8);
		this.hmIndex.put("CMISSINGPREFIX1",9);
		this.hmIndex.put("CMISSINGSIZE1",10);
		this.hmIndex.put("CMISSINGPREFIX2",11);
		this.hmIndex.put("CMISSINGSIZE2",12);
		this.hmIndex.put("CERRORCONVERSION1",13);
		this.hmIndex.put("CERRORCONVERSION2",14);
		this.hmIndex.put("CERRORCONVERSION3",15);
		this.hmIndex.put("CERRORCONVERSION4",16);
		this.hmIndex.put("CERRORCONVERSION5",17);
		this.hmIndex.put("CERRORCONVERSION6",18);
		this.hmIndex.put("CERRORCONVERSION7",19);
		this.hmIndex.put("CERRORCONVERSION8",20);
		this.hmIndex.put("CERRORCONVERTSIZE1",21);
		this.hmIndex.put("CERRORCONVERTSIZE2",22);
		// The timing keys use the ELAPSE prefix up to slot 29 and ELAPSED from slot 31 on, so a
		// name built from the wrong prefix will not be found.
		this.hmIndex.put("ELAPSECONVERTSIZE",23);
		this.hmIndex.put("ELAPSECONVERTPRICE",24);
		this.hmIndex.put("ELAPSECALCLEGITIMATEUSAGE",25);
		this.hmIndex.put("ELAPSECALCPREPCOST",26);
		this.hmIndex.put("ELAPSECALCPRICE",27);
		this.hmIndex.put("ELAPSEGETDEFAULTPURCHASEPRICE",28);
		this.hmIndex.put("ELAPSEGETDEFAULTPURCHASESIZE",29);
		// The agent-action keys follow the same even/odd COUNT/ELAPSED pairing as the static
		// fields they mirror.
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY",30);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY",31);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNT",32);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNT",33);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNTBATCHDETAIL",34);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNTBATCHDETAIL",35);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNT",36);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNT",37);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNTBATCHDETAIL",38);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNTBATCHDETAIL",39);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPREPCOUNT",40);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPREPCOUNT",41);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVOICEDETAILS",42);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVOICEDETAILS",43);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGELEGITIMATEUSAGE",44);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGELEGITIMATEUSAGE",45);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVENTORYITEMSTOADDCOUNTSIZE",46);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVENTORYITEMSTOADDCOUNTSIZE",47);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_CALCPRICES",48);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_CALCPRICES",49);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_UPDATETHEPERPETUAL",50);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_UPDATETHEPERPETUAL",51);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION",52);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION",53);
		// The extension keys keep their underscores; a name looked up without them does not match.
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_INVENTORY",54);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_INVENTORY",55);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_COUNT_BATCH_DETAIL",56);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_COUNT_BATCH_DETAIL",57);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_INVENTORY",58);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_INVENTORY",59);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_COUNT_BATCH_DETAIL",60);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_COUNT_BATCH_DETAIL",61);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST",62);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST",63);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVOICE_DETAILS",64);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVOICE_DETAILS",65);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_LEGITIMATE_USAGES",66);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_LEGITIMATE_USAGES",67);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVENTORY_ITEMS",68);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVENTORY_ITEMS",69);
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_INITIALIZE_LEGITIMATE_USAGES",70);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_INITIALIZE_LEGITIMATE_USAGES",71);
		// This is the last entry; a put with a number of 74 or more would make later lookups of
		// that name fail at the array access.
		this.hmIndex.put("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_OPEN_DRIVER",72);
		this.hmIndex.put("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_OPEN_DRIVER",73);
	}

	//Returns the value of the named metric, or -1 if the name is unknown.
	public Integer getMetric(String sMetricName) {
		// Holds the boxed slot number from the Hashtable, or null when the name is not a key.
		Object oIndex;

		//Retrieve element number
		oIndex = this.hmIndex.get(sMetricName.toUpperCase());

		//Unknown metric name
		if (oIndex == null) {
			// The unknown name is reported on standard output and the caller still gets a value
			// back, so nothing is thrown for a bad name.
			System.out.println("Error: Invalid metric name in getMetric: " + sMetricName);
			// -1 marks an unknown name. A stored value of -1, reachable through a negative
			// increment, reads back the same way.
			return new Integer(-1);
		} else {
			// The slot came from the constructor's table, so it lies in 0 to 73 and the array read
			// cannot go out of range. The int is boxed into a new Integer for the putFieldAbsolute
			// calls.
			return new Integer(this.arValues[((Integer)oIndex).intValue()]);
		}
	}


	//Function to collect the metrics and return in an aspect driver.  Metrics which have an elapsed time will be flagged as such.  E.g. the CCONVERTSIZE
	//metric is flagged as a count whereas ELAPSECONVERTSIZE is designated as an elapsed time associated with that count.
	public TAspectDriver getMetricsDriver() {
		// This driver collects one record per reported metric and is what the method returns.
		TAspectDriver adMetrics;
		// Holds the number that initializeNewRecord returns, so each group of putFieldAbsolute
		// calls below writes to the record just created.
		int iRecord = 0;

		// The driver is built fresh on each call, so the values reflect the array at the moment of
		// the call; a later setMetric does not change a driver already returned.
		adMetrics = new TAspectDriver("Aspect_Back_Office_Inventory_Metric",1,true,false,"Opening=true");

		//Add each metric in as a record.
		iRecord = adMetrics.initializeNewRecord();
		// A record is filled with Metric_Name, Notes, Category, Count and, for timed metrics,
		// Elapsed_Time. Every slot 0 to 73 is read exactly once across the method.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		// Each getMetric name here is a key from the constructor, so none of these reads gets the
		// -1 sentinel.
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CCONVERTSIZE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSECONVERTSIZE"));
		// This is the only record with a Count_Used_Cache field, fed from slot 1.
		adMetrics.putFieldAbsolute("Count_Used_Cache",iRecord,getMetric("CCONVERSIONUSEDCACHE"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Price");
		// The Notes field is free text, left empty on most records; here it records that this step
		// calls convertSize().
		adMetrics.putFieldAbsolute("Notes",iRecord,"Calls convertSize()");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CCONVERTPRICE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSECONVERTPRICE"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Calculate Legitimate Usage");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CCALCLEGITIMATEUSAGE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSECALCLEGITIMATEUSAGE"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Calculate Prep Cost");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CCALCPREPCOST"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSECALCPREPCOST"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Calculate Price");
		// As with the other Notes values, this text is written into the record as given and is not
		// used in any calculation.
		adMetrics.putFieldAbsolute("Notes",iRecord,"Calls TInvoiceDetail.calcPrice() which calls nvutil.convertSize()");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CCALCPRICE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSECALCPRICE"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Get Default Purchase Price");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CGETDEFAULTPURCHASEPRICE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSEGETDEFAULTPURCHASEPRICE"));

		// This is the last record in the Utility category; the records that follow switch to Error
		// and leave out Elapsed_Time.
		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Get Default Purchase Size");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Utility");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CGETDEFAULTPURCHASESIZE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSEGETDEFAULTPURCHASESIZE"));

		iRecord = adMetrics.initializeNewRecord();
		// The Error records each carry only a Count, from slots 8 to 22 in slot order, with every
		// name starting "Convert Size - ".
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Missing Store ID");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		// No Elapsed_Time is written for these records, so a reader of the driver should not
		// expect that field on Error rows.
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CMISSINGSTOREID"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Missing Prefix1");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CMISSINGPREFIX1"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Missing Size1");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CMISSINGSIZE1"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Missing Prefix2");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CMISSINGPREFIX2"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Missing Size2");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CMISSINGSIZE2"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion1");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		// The eight numbered conversion-error counters, slots 13 to 20, become eight separate
		// records, named by their number.
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION1"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion2");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION2"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion3");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION3"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion4");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION4"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion5");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION5"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion6");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION6"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion7");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION7"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Conversion8");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERSION8"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Convert Size1");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		// The two convert-size error counters, slots 21 and 22, close the Error group.
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERTSIZE1"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Convert Size - Error Convert Size2");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Error");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("CERRORCONVERTSIZE2"));


		//Agent Actions - Top level indicator
		iRecord = adMetrics.initializeNewRecord();
		// Top-level agent-action records use the Agent Action category; their sub-steps use Agent
		// Action Sub, which lets a reader tell the totals from their parts.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY"));

		//Agent Actions - Daily Summary Components
		iRecord = adMetrics.initializeNewRecord();
		// The two-digit prefix in the sub-step names gives a sort order; for this action the
		// records are written in that same order, 01 to 10.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 01 Merge Physical Count");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNT"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNT"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 02 Merge Physical Count Batch Detail");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNTBATCHDETAIL"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPHYSICALCOUNTBATCHDETAIL"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 03 Merge Waste Count");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNT"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNT"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 04 Merge Waste Count Batch Detail");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNTBATCHDETAIL"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEWASTECOUNTBATCHDETAIL"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 05 Merge Prep Count");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPREPCOUNT"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEPREPCOUNT"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 06 Merge Invoice Details");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVOICEDETAILS"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVOICEDETAILS"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 07 Merge Legitimate Usage");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGELEGITIMATEUSAGE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGELEGITIMATEUSAGE"));

		iRecord = adMetrics.initializeNewRecord();
		// The display name shortens the key's MERGEINVENTORYITEMSTOADDCOUNTSIZE to "Merge Items To
		// Add Count Size"; a report is read by display name and a counter by key.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 08 Merge Items To Add Count Size");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVENTORYITEMSTOADDCOUNTSIZE"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_MERGEINVENTORYITEMSTOADDCOUNTSIZE"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 09 Calculate Prices");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_CALCPRICES"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_CALCPRICES"));

		iRecord = adMetrics.initializeNewRecord();
		// This ends the daily-summary group, slots 30 to 51.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Daily Inventory Summary - 10 Update Perpetual");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_UPDATETHEPERPETUAL"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEDAILYINVENTORYSUMMARY_UPDATETHEPERPETUAL"));

		//Extension metrics
		iRecord = adMetrics.initializeNewRecord();
		// The second top-level action uses the same Agent Action category and reads slots 52 and
		// 53.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION"));

		//Extension sub/summary level metrics
		iRecord = adMetrics.initializeNewRecord();
		// The extension sub-steps are written starting at prefix 03, and the records for 01 and 02
		// are added at the end, so record order here differs from the numeric prefixes.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 03 Merge Beginning Inventory");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_INVENTORY"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_INVENTORY"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 04 Merge Beginning Batch Detail");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_COUNT_BATCH_DETAIL"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_BEGINNING_COUNT_BATCH_DETAIL"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 05 Merge Ending Inventory");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_INVENTORY"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_INVENTORY"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 06 Merge Ending Batch Detail");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_COUNT_BATCH_DETAIL"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_ENDING_COUNT_BATCH_DETAIL"));

		iRecord = adMetrics.initializeNewRecord();
		// The display name differs from the key it reads,
		// COUNT/ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST,
		// slots 62 and 63.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 07 Merge Period Inventory Summary");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_WASTE_COUNTS_PREP_COUNTS_AND_LEGITIMATE_COST"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 08 Merge Invoice Details");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVOICE_DETAILS"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVOICE_DETAILS"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 09 Merge Legitimate Usages");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_LEGITIMATE_USAGES"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_LEGITIMATE_USAGES"));

		iRecord = adMetrics.initializeNewRecord();
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 10 Merge Inventory Items");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVENTORY_ITEMS"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_MERGE_INVENTORY_ITEMS"));

		iRecord = adMetrics.initializeNewRecord();
		// The 01 record comes after the 10 record in the driver, although its prefix sorts first;
		// it reads slots 70 and 71.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 01 Initialize Legitimate Usages");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_INITIALIZE_LEGITIMATE_USAGES"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_INITIALIZE_LEGITIMATE_USAGES"));

		iRecord = adMetrics.initializeNewRecord();
		// The 02 record reads slots 72 and 73, the last pair, so at this point every slot in the
		// array has been written into some record.
		adMetrics.putFieldAbsolute("Metric_Name",iRecord,"Update Inventory Extensions - 02 Open Driver");
		adMetrics.putFieldAbsolute("Notes",iRecord,"");
		adMetrics.putFieldAbsolute("Category",iRecord,"Agent Action Sub");
		adMetrics.putFieldAbsolute("Count",iRecord,getMetric("COUNT_AGENTACTION_UPDATEINVENTORYEXTENSION_OPEN_DRIVER"));
		adMetrics.putFieldAbsolute("Elapsed_Time",iRecord,getMetric("ELAPSED_AGENTACTION_UPDATEINVENTORYEXTENSION_OPEN_DRIVER"));

		// The caller owns the returned driver; this object keeps no reference to it.
		return adMetrics;
	}

	//This function is used to clear the metric values.
	public void clearMetrics() {

		// Walks the array by position, so it clears all 74 slots without going through hmIndex.
		int iIndex;

		// The loop bound is the array's own length rather than cMetric, so it follows whatever
		// size the array was given.
		for (iIndex = 0; iIndex < this.arValues.length; iIndex++) {
			// Only the values are reset; the name table from the constructor is untouched, so
			// index and name access keep working after a clear.
			this.arValues[iIndex] = 0;
		}
	}


	//This method will set a metric value by incrementing a metric's value by an offset value.
	public boolean setMetric(int iMetricIndex,double dIncrement) {
		// The index is used as given, so it must be 0 to 73, or the array access throws
		// ArrayIndexOutOfBoundsException. The compound assignment adds in double and narrows back
		// to int: 5 plus 2.7 stores 7. A sum past the int range stores Integer.MAX_VALUE or
		// MIN_VALUE, and NaN stores 0. A negative increment lowers the value.
		this.arValues[iMetricIndex] += dIncrement;
		// This overload has no false path; only the name-based one reports a failed lookup through
		// its return value.
		return true;
	}


	//This method will set a metric value by incrementing a metric's value by an offset value.
	//The metric is looked up by its name instead of its index.
	public boolean setMetric(String sMetricName,double dIncrement) {

		// Holds the boxed slot number for the upper-cased name, or null when the name is unknown.
		// A null name throws NullPointerException at toUpperCase before the lookup.
		Object oIndex;

		//Retrieve element number
		oIndex = this.hmIndex.get(sMetricName.toUpperCase());

		//Unknown metric name
		if (oIndex == null) {
			// The error goes to standard output. No slot changes, so the call has no effect apart
			// from the message and the false result.
			System.out.println("Error: Invalid metric name: " + sMetricName);
			// false is the only sign of a bad name that the caller gets, as nothing is thrown; a
			// caller that ignores it loses the increment.
			return false;
		} else {
			// Same double-to-int narrowing as the index overload. For example,
			// setMetric("ccalcprice", 1) finds slot 5 and adds 1, and setMetric("ELAPSECALCPRICE",
			// 12.9) adds 12.9 to slot 27 and stores the integer part of the sum.
			this.arValues[((Integer)oIndex).intValue()] += dIncrement;
			// Reached only when the name was found and slot 5, 27 or whichever slot it names has
			// been updated.
			return true;
		}
	}

}
