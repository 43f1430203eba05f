/*
 * Prices a quantity of one inventory item for one store from its purchase history. calcPrice works
 * out a date window around the transaction date. openDriver then rebuilds one invoice table for
 * that window: concatenateFiles joins the per-period binary files, and a sorted driver is opened
 * over the result. calcPrice walks that item's invoice lines, sets stock on hand against them
 * first, then the quantity to price, and returns the weighted unit price. When no invoice line
 * covers the quantity, it falls back to a default price collection kept per store. openDriver
 * resets the open driver, its field handles and the per-item start indexes together.
 */
package utility.backoffice;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;

public class TInvoiceDetail {
  private static TMainWin MainWin = Aspect.MainWin;
  private static TApplication Application = MainWin.Application;
  String StoreID = "";
  String StoreDir = "";
  /**
   * Driver over the concatenated invoice table; null while closed, which is what driverIsOpen
   * tests.
   */
  TAspectDriver FInvoiceDetail = null;
  boolean Debug = false;
  /**
   * These field handles belong to the driver that is currently open; openDriver fetches them again
   * every time it replaces that driver.
   */
  TDriverStructRecord DSRecInvoiceID=null;
  TDriverStructRecord DSRecVendorID=null;
  TDriverStructRecord DSRecItemID=null;
  TDriverStructRecord DSRecQuantity=null;
  TDriverStructRecord DSRecSize_Prefix=null;
  TDriverStructRecord DSRecSize_Unit=null;
  TDriverStructRecord DSRecExtended_Price=null;
  TDriverStructRecord DSRecInvoice_Date=null;
  TDriverStructRecord DSRecInvoice_Number=null;
  /**
   * Wall-clock milliseconds of the previous calcPrice call, compared against Interval to choose
   * how calcPrice decides whether to reopen.
   */
  long LastAccess = 0;
  long LastDt = 0;
  /**
   * Millisecond bounds of the window the open driver was built for; used when calls arrive within
   * Interval of each other.
   */
  long LastDtRangeStart = 0;
  long LastDtRangeEnd = 0;
  /**
   * File state captured at the last open; a different value from getFilespecState means the
   * invoice files have changed since.
   */
  String LastState = "";
  String FilespecExpression = "";
  long Interval = 5000L;
  /**
   * Maps an upper-cased ItemID to the first record index where that item was found in the sorted
   * driver; the indexes are only valid for the current driver, so openDriver clears the map.
   */
  Hashtable hashStartRecord = new Hashtable();
  public TInvoiceDetail(String storeid) {
    StoreID = storeid.toUpperCase();
    // The store directory comes from a formula lookup on the ID as passed, while StoreID keeps the
    // upper-cased form used in collection filters.
    StoreDir = dosutil.addTrailingSlash((String)TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\"" + storeid + "\")"));
    FilespecExpression = "getFilespecState(\"" + StoreDir + "invoice_detail*.bin" + "\")";
  }
  public String getFilespecState() {
    // Evaluates the expression built in the constructor each time, so the returned string reflects
    // the invoice_detail*.bin files as they are now.
    return (String)(new TFormulaEvaluator().getFormulaValue(FilespecExpression));
  }
  public boolean driverIsOpen() {
    return FInvoiceDetail != null;
  }
  /**
   * Builds invoicedetail.$$$ in the store directory from scratch: truncates it, then appends each
   * dated invoice file whose entry date falls in the window. Any exception is printed and
   * swallowed, so the output may be left partly written.
   */
  public void concatenateFiles(Date dtStart,Date dtEnd) {
    String path = StoreDir + "invoicedetail.$$$";
    try {
      RandomAccessFile f2 = new RandomAccessFile(path,"rwd");
      f2.setLength(0);
      System.out.println("TInvoiceDetail contatenateFiles dtStart=" + dateutil.formatDate(dtStart,"MM-dd-yyyy") + " dtEnd=" + dateutil.formatDate(dtEnd,"MM-dd-yyyy"));
      ArrayList dt = new ArrayList();
      // Keys of this collection are dates in MM-dd-yyyy form; values are the part of the file name
      // between "invoice_detail." and ".bin".
      TComboBoxColl coll = (TComboBoxColl)Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Invoice_Date_Entered_By_Date","","StoreID=" + StoreID);
      for (int i=0;i<coll.size();i++) {
        Date d = dateutil.parseDate((String)coll.getKeyOfIndex(i),"MM-dd-yyyy");
        // Both ends of the window are inclusive.
        if (d.getTime() >= dtStart.getTime() && d.getTime() <= dtEnd.getTime()) {
          String s = (String)coll.getValueOfIndex(i);
          // Several entry dates can map to the same file; the check keeps each file from being
          // appended twice.
          if (!dt.contains(s))
            dt.add(s);
        }        
      }
      // open source file, append it to output file, then close source.
      for (int i=0;i<dt.size();i++) {
        String path1 = StoreDir + "invoice_detail." + (String)dt.get(i) + ".bin";
        // File names with no file on disk are skipped silently.
        if (dosutil.fileExists(path1)) {
          RandomAccessFile f = new RandomAccessFile(path1,"r");
          f.seek(0);
          // The whole source file is read into one array, so its length must fit in an int.
          byte b[] = new byte[(int)(f.length())];
      		f.read(b);
      		f.close();
      		f2.write(b);
	      }
      }
      f2.close();
    }
    catch (Exception e) {
      System.out.println("TInvoiceDetail: Error in concatenateFiles: " + e.toString());
    }
    
  }
  /**
   * Order matters here. The file state is captured before the files are concatenated, so a change
   * made during concatenation shows up on the next check. The filter and sort are applied before
   * the field handles and record indexes are used.
   */
  public void openDriver(Date dtStart,Date dtEnd) {
    System.out.println("TInvoiceDetail openDriver called dtStart=" + dateutil.formatDate(dtStart,"MM-dd-yyyy") + " dtEnd=" + dateutil.formatDate(dtEnd,"MM-dd-yyyy"));
    closeDriver();
    LastState = getFilespecState();
    LastDtRangeStart = dtStart.getTime();
    LastDtRangeEnd = dtEnd.getTime();
    // concatentenate files into one table..
    concatenateFiles(dtStart,dtEnd);
    // The concatenated table is opened through a named application driver, presumably defined over
    // invoicedetail.$$$, restricted to this store.
    TAppDriversObject appDriversObject = Application.AppDrivers.getAppDriversObject("Aspect_Back_Office_Invoice_Detail_Concatenated");
    FInvoiceDetail = new TAspectDriver(Application,appDriversObject,0,true,"StoreID=" + StoreID);
    filterDriver();
    // Record positions change with a new driver, so the cached start indexes must be discarded
    // here.
    hashStartRecord.clear();
    DSRecInvoiceID = FInvoiceDetail.getDriverStructRecord("InvoiceID");
    DSRecItemID = FInvoiceDetail.getDriverStructRecord("ItemID");
    DSRecVendorID = FInvoiceDetail.getDriverStructRecord("VendorID");
    DSRecQuantity = FInvoiceDetail.getDriverStructRecord("Quantity");
    DSRecSize_Prefix = FInvoiceDetail.getDriverStructRecord("Size_Prefix");
    DSRecSize_Unit = FInvoiceDetail.getDriverStructRecord("Size_Unit");
    DSRecExtended_Price = FInvoiceDetail.getDriverStructRecord("Extended_Price");
    DSRecInvoice_Date = FInvoiceDetail.getDriverStructRecord("Invoice_Date");
    DSRecInvoice_Number = FInvoiceDetail.getDriverStructRecord("Invoice_Number");
  }
  /**
   * A no-op when no driver is open, so it can always be called before reopening.
   */
  public void closeDriver() {
    if (driverIsOpen()) {
      FInvoiceDetail.dispose();
      FInvoiceDetail = null;
    }
  }
  /**
   * Returns false and does nothing when no driver is open.
   */
  public boolean filterDriver() {
    if (Debug)
      System.out.println("TInvoiceDetail: Filter driver");
    // if the invoice detail driver is open, filter it
    if (!driverIsOpen())
      return false;
    // turn filter on/off
    FInvoiceDetail.clearBuffer();
    // Sorting by ItemID first keeps each item's records together, which calcPrice's early break
    // and start-index cache rely on; within an item, records are ordered on Invoice_Date with the
    // "-" prefix.
    String [] arrSort = {"ItemID","-Invoice_Date"};
    if (FInvoiceDetail == null)
      return false;
    // A filter of "true" lets every record through; only the sort narrows how the data is read.
    FInvoiceDetail.setActiveFilter("true",false);
    FInvoiceDetail.setSortOptions(arrSort,true);
    return true;
  }  
  /**
   * Static and keyed by StoreID, so every instance for the same store shares one default price
   * collection and its last-refresh time.
   */
  private static Hashtable hDefaultPriceColl = new Hashtable();
  private static Hashtable hDefaultPriceCollLastUpdated = new Hashtable();
  private static TComboBoxColl DefaultPriceColl = null;
  /**
   * Returns a price per unit of Prefix/Size for Qty of the item as of dt, or 0 on any data error.
   * Example: qtyOnHand 10 and Qty 20, with invoice A of 15 at 30 (unit 2) followed by B of 20 at
   * 60 (unit 3). A gives 10 units to on-hand and prices 5, for a total of 10. B prices the
   * remaining 15 for 45, giving a total of 55. The result is 55 / 20 = 2.75.
   */
  synchronized public double calcPrice(String ItemID,Date dt,double Qty,double qtyOnHand,double Prefix,String Size,TAspectDriver ancillaryDriver) {
    // All dates should be set to 0;0:00am
    GregorianCalendar gcXact = new GregorianCalendar();
    gcXact.setTime(dt);
    gcXact.set(gcXact.HOUR_OF_DAY,0);
    gcXact.set(gcXact.MINUTE,0);
    gcXact.set(gcXact.SECOND,0);
    gcXact.set(gcXact.MILLISECOND,0);
    dt = gcXact.getTime();
    // Debug is reset on every call and is true only for one fixed ItemID, so trace output,
    // including filterDriver's, appears only while pricing that item.
    Debug = ItemID.equalsIgnoreCase("GXTgeCAY");

    if (Debug)
      System.out.println("calcPrice Item: " + invutil.getItemName(ItemID,StoreID) + " Dt: " + dateutil.formatDate(dt,"MM-dd-yyyy") + " Qty: " + invutil.formatQty(Qty,Prefix,Size,StoreID));

    // Start time of this call, used both for the Interval test and for the elapsed time shown in
    // debug output.
    long ms = new Date().getTime();
    //  If the last access is not within Interval, make sure we have the right drivers open...
    //    ...then continue.
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(dt);
    gc.set(gc.HOUR_OF_DAY,0);
    gc.set(gc.MINUTE,0);
    gc.set(gc.SECOND,0);
    gc.set(gc.MILLISECOND,0);
    
    gcXact.setTime(dt);
    // Window start: 90 days before the transaction, moved back to the 1st of that month. For a
    // transaction on the 15th, this lands about three months earlier, on the 1st.
    gcXact.add(gcXact.DATE,-90);
    // set to the first day of the month
    gcXact.set(gc.DATE,1);
    
    Date dtStart = gcXact.getTime();
    gcXact.setTime(dt);
    Date dtX = new Date();
    
    // note that if this falls right on the first of the month, it shouldn't add another month
    //  to the end..
    while (gcXact.getTime().getTime() < dtX.getTime() && gcXact.get(gcXact.DATE) != 1) {
      gcXact.add(gcXact.DATE,1);
    }
    Date dtEnd = gcXact.getTime();
    // reopen our driver if it is out of the range dtStart to dtEnd
    if (ms - LastAccess > Interval) {
      if (!driverIsOpen() || !getFilespecState().equals(LastState) || dtStart.getTime() < LastDtRangeStart || dtEnd.getTime() > LastDtRangeEnd) {
        openDriver(dtStart,dtEnd);
      }
    }
    else {
      if (dtStart.getTime() < LastDtRangeStart || dtEnd.getTime() > LastDtRangeEnd) {
        openDriver(dtStart,dtEnd);
      }
    }
    LastAccess = ms;
    double QtyOnHandAccountedFor = 0;
    double QtyAccountedFor = 0;
    double TotalExtPrice = 0;
    int recNo = 0;
    int RecordCount = FInvoiceDetail.getRecordCount();
    if (Debug)
      System.out.println("\tRecord Count=" + RecordCount);
    boolean appear = false;
    String key = ItemID.toUpperCase();
    int start = 0;
    
    // resume scanning at the first record previously found for this item
    if (hashStartRecord.containsKey(key)) {
      start = ((Integer)hashStartRecord.get(key)).intValue();
    }
    if (Debug)
      System.out.println("\tStart record=" + start);
    
    // The scan stops at the first non-matching record after the item appears, or once the quantity
    // is covered.
    for (int i=start;i<RecordCount;i++) {
      if (((String)FInvoiceDetail.getField(DSRecItemID,i)).equalsIgnoreCase(ItemID)) {
        if (!appear) {
          appear = true;
          // Only the first sighting is stored, so later calls start at the item's first record
          // even if this call began elsewhere.
          if (!hashStartRecord.containsKey(key))
            hashStartRecord.put(key,new Integer(i));          
        }
        Date InvoiceDate = (Date)FInvoiceDetail.getField(DSRecInvoice_Date,i);
        // A missing invoice date aborts the whole price with 0 rather than skipping the line.
        if (InvoiceDate == null) {
          MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"Error in calcPrice(" + ItemID + "," + dt + "," + Qty + "," + Prefix + "," + Size + ")");
          return 0;
        }
        GregorianCalendar gc1 = new GregorianCalendar();
        gc1.setTime(InvoiceDate);
        gc1.set(gc1.HOUR_OF_DAY,0);
        gc1.set(gc1.MINUTE,0);
        gc1.set(gc1.SECOND,0);
        gc1.set(gc1.MILLISECOND,0);
        // skip invoices dated after the transaction date
        if (gc1.getTime().getTime() <= gc.getTime().getTime()) {
          String InvoiceID = (String)FInvoiceDetail.getField(DSRecInvoiceID,i);
          double InvoiceQty = (double)((Double)FInvoiceDetail.getField(DSRecQuantity,i)).doubleValue();
          double InvoicePrefix = ((Double)FInvoiceDetail.getField(DSRecSize_Prefix,i)).doubleValue();
          String InvoiceSize = (String)FInvoiceDetail.getField(DSRecSize_Unit,i);
          double InvoiceExtPrice = ((Double)FInvoiceDetail.getField(DSRecExtended_Price,i)).doubleValue();
          // Lines with zero or negative quantity add nothing and do not count toward the quantity.
          if (InvoiceQty > 0) {
            double ConvertedQty;

            if (Debug)
              System.out.println("\tInvoice Detail Date: " + dateutil.formatDate(InvoiceDate,"MM-dd-yyyy") + " Qty: " + invutil.formatQty(InvoiceQty,InvoicePrefix,InvoiceSize,StoreID) + " ExtPrice: " + InvoiceExtPrice);
            ConvertedQty = invutil.convertSize(ItemID,StoreID,InvoiceQty,InvoicePrefix,InvoiceSize,Prefix,Size);

            double StdQty = ConvertedQty;
            if (Debug) {
              System.out.println("InvoiceQty: " + InvoiceQty);
              System.out.println("InvoicePrefix: " + InvoicePrefix);
              System.out.println("InvoiceSize: " + InvoiceSize);
              System.out.println("Prefix: " + Prefix);
              System.out.println("Size: " + Size);
              System.out.println("ConvertedQty: " + ConvertedQty);
            } 
            // A failed unit conversion aborts the whole price with 0; the log names the invoice so
            // the size mismatch can be corrected.
            if (ConvertedQty == 0) {
              // message includes invoice number, date and quantity
              String InvoiceNumber = (String)FInvoiceDetail.getField(DSRecInvoice_Number,i);
              // error includes: 1 case Ice Tea (12 7.5 Oz Bottles), should be 5 gallon keg
              MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"Error: calcPrice Could not convert " +   invutil.formatQty(InvoiceQty,InvoicePrefix,InvoiceSize,StoreID) + 
                          " to " + invutil.formatQty(Qty,Prefix,Size,StoreID) + " in invoice #" + InvoiceNumber + " on " + dateutil.formatDate(InvoiceDate,"MM-dd-yyyy"));
              return 0;
            }
            // StdQty keeps the full converted quantity, so the unit price covers the whole line
            // even after on-hand is subtracted below.
            double UnitPrice = InvoiceExtPrice / StdQty;
            // account for the quantity on hand first
            double OnHandQuantityChange = 0;
            // Stock on hand is matched to the earliest-scanned invoice lines first; only the
            // remainder of a line can price the requested quantity.
            if (QtyOnHandAccountedFor < qtyOnHand) {
              double OnHandQty = Math.min(ConvertedQty,qtyOnHand - QtyOnHandAccountedFor);
              if (Debug)
                System.out.println("d: " + OnHandQty + " QtyOnHand: " + qtyOnHand + " QtyOnHandAccountedFor: " + QtyOnHandAccountedFor);
              QtyOnHandAccountedFor += OnHandQty;
              ConvertedQty -= OnHandQty;
              OnHandQuantityChange = OnHandQty;
              if (Debug)
                System.out.println("\tQtyOnHandAccountedFor: " + QtyOnHandAccountedFor + " ConvertedQty: " + ConvertedQty + " OnHandQuantityChange: " + OnHandQuantityChange);
            }
            // Takes only what is still needed, so QtyAccountedFor never goes beyond Qty.
            double QtyToAdd = Math.min(ConvertedQty,Qty-QtyAccountedFor);
            QtyAccountedFor += QtyToAdd;
            TotalExtPrice += QtyToAdd * UnitPrice;
            
            // When an ancillary driver is supplied, each invoice line used gets one audit row
            // showing how it split between on-hand and priced quantity.
            if (ancillaryDriver != null) {
              recNo = ancillaryDriver.initializeNewRecord();
              ancillaryDriver.putFieldAbsolute("ItemID",recNo,ItemID);
              ancillaryDriver.putFieldAbsolute("InvoiceID",recNo,InvoiceID);
              ancillaryDriver.putFieldAbsolute("VendorID",recNo,FInvoiceDetail.getField(DSRecVendorID,i));
              ancillaryDriver.putFieldAbsolute("Invoice_Number",recNo,FInvoiceDetail.getField(DSRecInvoice_Number,i));
              ancillaryDriver.putFieldAbsolute("Date",recNo,InvoiceDate);
              ancillaryDriver.putFieldAbsolute("Purchased_Quantity",recNo,new Double(InvoiceQty));
              ancillaryDriver.putFieldAbsolute("Purchased_Size_Prefix",recNo,new Double(InvoicePrefix));
              ancillaryDriver.putFieldAbsolute("Purchased_Size_Unit",recNo,InvoiceSize);
              ancillaryDriver.putFieldAbsolute("Standardized_Quantity",recNo,new Double(StdQty));
              ancillaryDriver.putFieldAbsolute("Standardized_Size_Prefix",recNo,new Double(Prefix));
              ancillaryDriver.putFieldAbsolute("Standardized_Size_Unit",recNo,Size);

              ancillaryDriver.putFieldAbsolute("Extended_Price",recNo,new Double(InvoiceExtPrice));
              ancillaryDriver.putFieldAbsolute("On_Hand_Qty",recNo,new Double(qtyOnHand));
              ancillaryDriver.putFieldAbsolute("Add_To_On_Hand_Quantity",recNo,new Double(OnHandQuantityChange));
              ancillaryDriver.putFieldAbsolute("On_Hand_Accounted_For",recNo,new Double(QtyOnHandAccountedFor));
              ancillaryDriver.putFieldAbsolute("Quantity_To_Price",recNo,new Double(Qty));
              ancillaryDriver.putFieldAbsolute("Add_To_Quantity",recNo,new Double(QtyToAdd));
              ancillaryDriver.putFieldAbsolute("Quantity_Accounted_For",recNo,new Double(QtyAccountedFor));
              ancillaryDriver.putFieldAbsolute("Add_To_Extended_Price",recNo,new Double(QtyToAdd * UnitPrice));
              ancillaryDriver.putFieldAbsolute("Cumulative_Extended_Price",recNo,new Double(TotalExtPrice));
            }
            if (Debug)
              System.out.println("\tConverted Qty: " + ConvertedQty + " Unit Price: " + UnitPrice + " QtyToAdd: " + QtyToAdd + " QtyAccountedFor: " + QtyAccountedFor + " TotalExtPrice: " + TotalExtPrice);
            // stop once the quantity to price is fully accounted for
            if (QtyToAdd < ConvertedQty || QtyAccountedFor >= Qty)
              break;
          }
        }
      }
      // once we have found it and it disappears from our list we know we
      // are done...
      else if (appear) {
          break;
      }
    }
    // Elapsed milliseconds, shown only in debug output.
    long dif = new Date().getTime() - ms;
    // No invoice line supplied any quantity, so the item falls back to its store's default price.
    if (QtyAccountedFor == 0) {

      String s;
      synchronized (hDefaultPriceColl) {
      DefaultPriceColl = (TComboBoxColl)hDefaultPriceColl.get(StoreID);
      if (DefaultPriceColl == null) {
        DefaultPriceColl = (TComboBoxColl)Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Default_Price_Fields",null,null,false,"StoreID=" + StoreID,"");
        hDefaultPriceColl.put(StoreID,DefaultPriceColl);
        hDefaultPriceCollLastUpdated.put(StoreID,new Date());
      }
      else {
        // check to see if it should be updated
        Date lastupdated = (Date)hDefaultPriceCollLastUpdated.get(StoreID);
        if (lastupdated != null) {
          // At most once a minute, the cached collection is checked against the formula cache and
          // reloaded only if its state changed.
          if (new Date().getTime() - lastupdated.getTime() > 60000L) {
            if (TFormulaEvaluator.getCache().collectionStateChanged("Aspect_BackOffice_Lookup_Default_Price_Fields","true","StoreID=" + StoreID,Application.getAspectHashID())) {
              DefaultPriceColl.dispose();
              DefaultPriceColl = (TComboBoxColl)Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Default_Price_Fields",null,null,false,"StoreID=" + StoreID,"");
              hDefaultPriceColl.put(StoreID,DefaultPriceColl);
            }
            hDefaultPriceCollLastUpdated.put(StoreID,new Date());
          }
        }
        else {
          System.out.println("Error: Cannot determine time last updated DefaultPriceColl");
        }
      }
      // Expected value format is prefix|unit|price, exactly three parts. It describes one purchase
      // unit of that size at that price.
      s = (String)DefaultPriceColl.getValueOfKey(ItemID);
      }
      String arr[] = charutil.getSubStringArray(s,'|',false);
      if (arr == null) {
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"Invalid value for default price fields.  ItemID: " + ItemID + " Field: " + s);
        return 0;      
      }
      if (arr.length != 3) {
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"Invalid value for default price fields.  ItemID: " + ItemID + " Field: " + s);
        return 0;
      }

      double InvoiceQty = 1;
      double InvoicePrefix = charutil.dval(arr[0]);
      String InvoiceSize = (String)arr[1];
      double InvoiceExtPrice = (double)charutil.dval(arr[2]);
      // A zero prefix, an empty unit or a zero price is treated as having no default, and the
      // result is 0.
      if (InvoicePrefix == 0 || InvoiceSize.length() == 0 || InvoiceExtPrice == 0) {
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"Unable to get default price for item: " + ItemID + " s=" + s);
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"InvoicePrefix=" + charutil.formatNumber(InvoicePrefix,"#.####") + " for item: " + ItemID);
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"InvoiceSize=" + InvoiceSize + " for item: " + ItemID);
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"InvoiceExtPrice=" + charutil.formatNumber(InvoiceExtPrice,"#.####") + " for item: " + ItemID);
        return 0;
      }
      // modify quantity and extended price into different units of measure
      double ConvertedQty = invutil.convertSize(ItemID,StoreID,InvoiceQty,InvoicePrefix,InvoiceSize,Prefix,Size);
      if (ConvertedQty == 0) {
        MainWin.appendToLog("TInvoiceDetail","calcPrice",Thread.currentThread(),null,4,"Unable to convert size for default price from " + invutil.formatQty(InvoiceQty,InvoicePrefix,InvoiceSize,StoreID) + " to " + invutil.formatQty(Qty,Prefix,Size,StoreID) + " for item: " + ItemID);
        return 0;
      }
      // The audit row is marked "Default Price" with no invoice or vendor, and is dated the
      // transaction day.
      if (ancillaryDriver != null) {
        recNo = ancillaryDriver.initializeNewRecord();
        ancillaryDriver.putFieldAbsolute("ItemID",recNo,ItemID);
        ancillaryDriver.putFieldAbsolute("InvoiceID",recNo,"");
        ancillaryDriver.putFieldAbsolute("VendorID",recNo,"");
        ancillaryDriver.putFieldAbsolute("Invoice_Number",recNo,"Default Price");
        ancillaryDriver.putFieldAbsolute("Date",recNo,dt);
        ancillaryDriver.putFieldAbsolute("Purchased_Quantity",recNo,new Double(InvoiceQty));
        ancillaryDriver.putFieldAbsolute("Purchased_Size_Prefix",recNo,new Double(InvoicePrefix));
        ancillaryDriver.putFieldAbsolute("Purchased_Size_Unit",recNo,InvoiceSize);
        ancillaryDriver.putFieldAbsolute("Standardized_Quantity",recNo,new Double(ConvertedQty));
        ancillaryDriver.putFieldAbsolute("Standardized_Size_Prefix",recNo,new Double(Prefix));
        ancillaryDriver.putFieldAbsolute("Standardized_Size_Unit",recNo,Size);
        ancillaryDriver.putFieldAbsolute("Extended_Price",recNo,new Double(InvoiceExtPrice));
        ancillaryDriver.putFieldAbsolute("On_Hand_Qty",recNo,new Double(0));
        ancillaryDriver.putFieldAbsolute("Add_To_On_Hand_Quantity",recNo,new Double(0));
        ancillaryDriver.putFieldAbsolute("On_Hand_Accounted_For",recNo,new Double(0));
        ancillaryDriver.putFieldAbsolute("Quantity_To_Price",recNo,new Double(Qty));
        ancillaryDriver.putFieldAbsolute("Add_To_Quantity",recNo,new Double(ConvertedQty));
        ancillaryDriver.putFieldAbsolute("Quantity_Accounted_For",recNo,new Double(ConvertedQty));
        ancillaryDriver.putFieldAbsolute("Add_To_Extended_Price",recNo,new Double(InvoiceExtPrice));
        ancillaryDriver.putFieldAbsolute("Cumulative_Extended_Price",recNo,new Double(InvoiceExtPrice));
      }
      return InvoiceExtPrice / ConvertedQty;
    }
    else if (QtyAccountedFor > 0) {
      if (Debug)
        System.out.println("\tPrice=" + (TotalExtPrice / QtyAccountedFor) + " Elapsed: " + dif);
      // Weighted average: total extended price over the quantity actually priced, which can be
      // less than Qty when the history runs out.
      return TotalExtPrice / QtyAccountedFor;
    }
    // Reached only when QtyAccountedFor is negative, which a negative Qty produces.
    if (Debug)
      System.out.println("\tPrice=0 Elapsed: " + dif);
    return 0;
  }
}
