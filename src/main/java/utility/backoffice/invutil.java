/*
 * Inventory utilities of the back office: quantities in sizes, conversion between sizes, prices,
 * recipe costs and usage, default purchase sizes and prices, and the inventory metrics.
 * A quantity is Qty units of a size Prefix-Size, e.g. 2 of 12-OZ is 24 OZ. Conversions between
 * sizes come from the collection Aspect_BackOffice_Size_Conversions, opened with the driver
 * params StoreID=..|ItemID=..: each key "FROM|TO" has the number of TO in one FROM, and a size
 * converts to another through any chain of them, in either direction. Recipes come from
 * Aspect_BackOffice_Recipe_Ingredients (same params, the recipe item as ItemID): each key is an
 * ingredient item ID and its value "qty|prefix|size" the amount of it in one batch; the batch
 * size is the value "prefix|size" of the recipe item in Aspect_BackOffice_Recipe_Yield_By_ID.
 * Item names come from Aspect_BackOffice_Item_Name_By_ID. Results are cached in the public
 * tables until the *Modified methods report a change.
 */
package utility.backoffice;

import aspect.Aspect;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;

public class invutil {
  public static Hashtable hashConvertSize = new Hashtable();   // ItemID|StoreID|from|to -> Double
  public static Hashtable hashConvertPrice = new Hashtable();  // arguments of convertPrice -> Double
  public static Hashtable hashCalcPrice = new Hashtable();     // arguments of calcPrice -> Double
  private static Hashtable hashInvoiceDetail = new Hashtable(); // StoreID -> TInvoiceDetail
  private static TInventoryMetrics Metrics = new TInventoryMetrics();

  private static TComboBoxColl getCollection(String CollectionID, String StoreID, String ItemID) {
    return Aspect.MainWin.Application.AppCollections.getCollection(CollectionID, "", "StoreID=" + StoreID + "|ItemID=" + ItemID);
  }

  /**
   * Converts Qty of FromPrefix-FromSize of an item into ToPrefix-ToSize; 0 when no conversion
   * links the two sizes.
   */
  public static double convertSize(String ItemID, String StoreID, double Qty, double FromPrefix, String FromSize, double ToPrefix, String ToSize) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CCONVERTSIZE, 1);
    if (StoreID.length() == 0) Metrics.setMetric(TInventoryMetrics.CMISSINGSTOREID, 1);
    if (FromPrefix == 0) Metrics.setMetric(TInventoryMetrics.CMISSINGPREFIX1, 1);
    if (FromSize.length() == 0) Metrics.setMetric(TInventoryMetrics.CMISSINGSIZE1, 1);
    if (ToPrefix == 0) Metrics.setMetric(TInventoryMetrics.CMISSINGPREFIX2, 1);
    if (ToSize.length() == 0) Metrics.setMetric(TInventoryMetrics.CMISSINGSIZE2, 1);
    String key = (ItemID + "|" + StoreID + "|" + FromSize + "|" + ToSize).toUpperCase();
    Double Factor = (Double)hashConvertSize.get(key);
    if (Factor != null) {
      Metrics.setMetric(TInventoryMetrics.CCONVERSIONUSEDCACHE, 1);
    }
    else {
      Hashtable Factors = new Hashtable();
      if (!FromSize.equalsIgnoreCase(ToSize)) {
        TComboBoxColl coll = getCollection("Aspect_BackOffice_Size_Conversions", StoreID, ItemID);
        for (int i = 0; coll != null && i < coll.size(); i++)
          Factors.put(coll.getKeyOfIndex(i).toUpperCase(), new Double(charutil.dval(coll.getValueOfIndex(i))));
      }
      Factor = new Double(getFactor(Factors, FromSize, ToSize));
      if (Factor.doubleValue() == 0) Metrics.setMetric(TInventoryMetrics.CERRORCONVERTSIZE1, 1);
      else hashConvertSize.put(key, Factor);
    }
    Metrics.setMetric(TInventoryMetrics.ELAPSECONVERTSIZE, new Date().getTime() - ms);
    return Qty * FromPrefix * Factor.doubleValue() / ToPrefix;
  }

  /**
   * Number of ToSize in one FromSize through the chain of factors ("FROM|TO" -> TO in one FROM,
   * upper case), 0 when there is none.
   */
  static double getFactor(Hashtable Factors, String FromSize, String ToSize) {
    Hashtable Reached = new Hashtable();
    ArrayList Queue = new ArrayList();
    Reached.put(FromSize.toUpperCase(), new Double(1));
    Queue.add(FromSize.toUpperCase());
    while (Queue.size() > 0) {
      String Size = (String)Queue.remove(0);
      double Amount = ((Double)Reached.get(Size)).doubleValue();
      if (Size.equals(ToSize.toUpperCase())) return Amount;
      for (Enumeration e = Factors.keys(); e.hasMoreElements(); ) {
        String k = (String)e.nextElement();
        String[] ar = charutil.getSubStringArray(k, '|', false);
        double f = ((Double)Factors.get(k)).doubleValue();
        if (ar == null || ar.length != 2 || f == 0) continue;
        String Next = ar[0].equals(Size) ? ar[1] : (ar[1].equals(Size) ? ar[0] : null);
        if (Next != null && !Reached.containsKey(Next)) {
          Reached.put(Next, new Double(ar[0].equals(Size) ? Amount * f : Amount / f));
          Queue.add(Next);
        }
      }
    }
    return 0;
  }

  /**
   * A quantity as text, e.g. "2 12-OZ"; the prefix is left out when it is 1.
   */
  public static String formatQty(double Qty, double Prefix, String Size, String StoreID) {
    return charutil.formatNumber(Qty, "0.####") + " " + (Prefix != 1 ? charutil.formatNumber(Prefix, "0.####") + "-" : "") + Size;
  }

  public static String getItemName(String ItemID, String StoreID) {
    return objectutil.convertToString(TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Item_Name_By_ID\",\"" + ItemID + "\",0,\"StoreID=" + StoreID + "\")"));
  }

  /**
   * Price per Prefix-Size of Qty of an item bought by the date, from the store's invoices (see
   * TInvoiceDetail.calcPrice), with QtyOnHand set against the invoices first.
   */
  public static double calcPrice(String ItemID, String StoreID, Date dt, double Qty, double QtyOnHand, double Prefix, String Size, TAspectDriver Driver) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CCALCPRICE, 1);
    String key = ItemID + "|" + StoreID + "|" + dt.getTime() + "|" + Qty + "|" + QtyOnHand + "|" + Prefix + "|" + Size;
    Double Price = Driver == null ? (Double)hashCalcPrice.get(key) : null;
    if (Price == null) {
      TInvoiceDetail InvoiceDetail;
      synchronized (hashInvoiceDetail) {
        InvoiceDetail = (TInvoiceDetail)hashInvoiceDetail.get(StoreID.toUpperCase());
        if (InvoiceDetail == null) {
          InvoiceDetail = new TInvoiceDetail(StoreID);
          hashInvoiceDetail.put(StoreID.toUpperCase(), InvoiceDetail);
        }
      }
      Price = new Double(InvoiceDetail.calcPrice(ItemID, dt, Qty, QtyOnHand, Prefix, Size, Driver));
      hashCalcPrice.put(key, Price);
    }
    Metrics.setMetric(TInventoryMetrics.ELAPSECALCPRICE, new Date().getTime() - ms);
    return Price.doubleValue();
  }

  public static double calcPrice(String ItemID, String StoreID, Date dt, double Qty, double Prefix, String Size, TAspectDriver Driver) {
    return calcPrice(ItemID, StoreID, dt, Qty, 0, Prefix, Size, Driver);
  }

  /**
   * Price per ToSize of an item costing Price per Prefix-FromSize, times the volume price
   * factor when one is given; 0 when the sizes do not convert.
   */
  public static double convertPrice(String ItemID, String StoreID, double Price, double Prefix, String FromSize, double VolPriceFactor, String ToSize) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CCONVERTPRICE, 1);
    String key = ItemID + "|" + StoreID + "|" + Price + "|" + Prefix + "|" + FromSize + "|" + VolPriceFactor + "|" + ToSize;
    Double Result = (Double)hashConvertPrice.get(key);
    if (Result == null) {
      double ToQty = convertSize(ItemID, StoreID, 1, Prefix, FromSize, 1, ToSize);
      Result = new Double(ToQty == 0 ? 0 : Price * (VolPriceFactor != 0 ? VolPriceFactor : 1) / ToQty);
      if (ToQty != 0) hashConvertPrice.put(key, Result);
    }
    Metrics.setMetric(TInventoryMetrics.ELAPSECONVERTPRICE, new Date().getTime() - ms);
    return Result.doubleValue();
  }

  /**
   * Expands Qty of Prefix-Size of an item through its recipes, down to the items that have no
   * recipe, adding one TTopItemInfo per such item to TopItems; an item with a recipe whose
   * yield does not convert is kept as it is.
   */
  private static void explode(String ItemID, String StoreID, double Qty, double Prefix, String Size, ArrayList TopItems, int Depth) {
    TComboBoxColl Recipe = Depth < 20 ? getCollection("Aspect_BackOffice_Recipe_Ingredients", StoreID, ItemID) : null;
    String[] Yield = (Recipe == null || Recipe.size() == 0) ? null : charutil.getSubStringArray(objectutil.convertToString(
      TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Recipe_Yield_By_ID\",\"" + ItemID + "\",0,\"StoreID=" + StoreID + "\")")), '|', false);
    double Batches = (Yield == null || Yield.length != 2) ? 0 : convertSize(ItemID, StoreID, Qty, Prefix, Size, charutil.dval(Yield[0]), Yield[1]);
    if (Batches == 0) {
      TopItems.add(new TTopItemInfo(ItemID, Qty, Prefix, Size, Qty, Prefix, Size));
      return;
    }
    for (int i = 0; i < Recipe.size(); i++) {
      String[] ar = charutil.getSubStringArray(Recipe.getValueOfIndex(i), '|', false);
      if (ar == null || ar.length != 3) continue;
      explode(Recipe.getKeyOfIndex(i), StoreID, Batches * charutil.dval(ar[0]), charutil.dval(ar[1]), ar[2], TopItems, Depth + 1);
    }
  }

  /**
   * Usage of inventory items that selling Qty of Prefix-Size of a menu item legitimately
   * causes, following its recipes. Each item used is added to TopItems when given and written as
   * a record (ItemID, Original_Quantity, Original_Size_Prefix, Original_Size_Unit, Quantity,
   * Size_Prefix, Size_Unit) to Driver when given; the original amount is that of the menu item
   * when Parent is null, else that of Parent. Returns the number of items used.
   */
  public static Object calcLegitimateUsage(String ItemID, String StoreID, double Qty, double Prefix, String Size, TAspectDriver Driver, ArrayList TopItems, TTopItemInfo Parent) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CCALCLEGITIMATEUSAGE, 1);
    ArrayList Items = new ArrayList();
    explode(ItemID, StoreID, Qty, Prefix, Size, Items, 0);
    for (int i = 0; i < Items.size(); i++) {
      TTopItemInfo Item = (TTopItemInfo)Items.get(i);
      Item.OriginalQty = Parent == null ? Qty : Parent.OriginalQty;
      Item.OriginalPrefix = Parent == null ? Prefix : Parent.OriginalPrefix;
      Item.OriginalSizeID = Parent == null ? Size : Parent.OriginalSizeID;
      if (TopItems != null) TopItems.add(Item);
      if (Driver != null) {
        int r = Driver.initializeNewRecord();
        Driver.putFieldAbsolute("ItemID", r, Item.ItemID);
        Driver.putFieldAbsolute("Original_Quantity", r, new Double(Item.OriginalQty));
        Driver.putFieldAbsolute("Original_Size_Prefix", r, new Double(Item.OriginalPrefix));
        Driver.putFieldAbsolute("Original_Size_Unit", r, Item.OriginalSizeID);
        Driver.putFieldAbsolute("Quantity", r, new Double(Item.Qty));
        Driver.putFieldAbsolute("Size_Prefix", r, new Double(Item.Prefix));
        Driver.putFieldAbsolute("Size_Unit", r, Item.SizeID);
      }
    }
    Metrics.setMetric(TInventoryMetrics.ELAPSECALCLEGITIMATEUSAGE, new Date().getTime() - ms);
    return new Double(Items.size());
  }

  /**
   * Cost of preparing Qty of Prefix-Size of a prep item on the date: the price of each item its
   * recipes use (see calcPrice), times the amount used. Driver, when given, receives the
   * pricing records of calcPrice.
   */
  public static double calcPrepCost(String ItemID, String StoreID, Date dt, double Qty, double Prefix, String Size, TAspectDriver Driver) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CCALCPREPCOST, 1);
    ArrayList Items = new ArrayList();
    explode(ItemID, StoreID, Qty, Prefix, Size, Items, 0);
    double Cost = 0;
    for (int i = 0; i < Items.size(); i++) {
      TTopItemInfo Item = (TTopItemInfo)Items.get(i);
      Cost += Item.Qty * calcPrice(Item.ItemID, StoreID, dt, Item.Qty, 0, Item.Prefix, Item.SizeID, Driver);
    }
    Metrics.setMetric(TInventoryMetrics.ELAPSECALCPREPCOST, new Date().getTime() - ms);
    return Cost;
  }

  /**
   * Price per Size of a product costing the value of Formula per FromSize, with the SKU given to
   * the formula as the constant SKU, times the volume price factor when one is given.
   */
  public static double getDefaultPurchasePrice(String Formula, String SKU, String Size, double VolFactor, String FromSize) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CGETDEFAULTPURCHASEPRICE, 1);
    TFormulaEvaluator FormulaEvaluator = new TFormulaEvaluator();
    FormulaEvaluator.setConstant("SKU", SKU);
    double Price = objectutil.convertToNumber(FormulaEvaluator.getFormulaValue(Formula.startsWith("=") ? Formula.substring(1) : Formula));
    double Result = convertPrice("", "", Price, 1, FromSize, VolFactor, Size);
    Metrics.setMetric(TInventoryMetrics.ELAPSEGETDEFAULTPURCHASEPRICE, new Date().getTime() - ms);
    return Result;
  }

  /**
   * The default purchase size of an item as "prefix|size", from the store's default price
   * fields (prefix|unit|price); with a purchase unit, the prefix is expressed in that unit.
   * Empty when the item has no default.
   */
  public static Object getDefaultPurchaseSize(String ItemID, String StoreID, String PurchaseUnitID) {
    long ms = new Date().getTime();
    Metrics.setMetric(TInventoryMetrics.CGETDEFAULTPURCHASESIZE, 1);
    TComboBoxColl coll = Aspect.MainWin.Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Default_Price_Fields", "", "StoreID=" + StoreID);
    String[] ar = coll == null ? null : charutil.getSubStringArray(objectutil.convertToString(coll.getValueOfKey(ItemID)), '|', false);
    String Result = "";
    if (ar != null && ar.length == 3) {
      double Prefix = charutil.dval(ar[0]);
      String Size = ar[1];
      if (PurchaseUnitID.length() > 0 && !PurchaseUnitID.equalsIgnoreCase(Size)) {
        Prefix = convertSize(ItemID, StoreID, 1, Prefix, Size, 1, PurchaseUnitID);
        Size = PurchaseUnitID;
      }
      if (Prefix != 0) Result = charutil.formatNumber(Prefix, "0.####") + "|" + Size;
    }
    Metrics.setMetric(TInventoryMetrics.ELAPSEGETDEFAULTPURCHASESIZE, new Date().getTime() - ms);
    return Result;
  }

  /**
   * Writes the store's perpetual inventory for the date, perpetual.yyyyMMdd.csv in the store's
   * directory (driver Aspect_BackOffice_Perpetual_Inventory): each item of the store with its
   * quantity on hand in its inventory size. That is the last count on or before the date
   * (inventory.yyyyMMdd.bin, driver Aspect_BackOffice_Inventory_Count), plus the invoice lines
   * dated after the count up to the date, less the usage by recipes of the items that the daily
   * sales of those days show sold (a sales field that is an item ID, its Quantity).
   */
  public static Object updatePerpetual(String StoreID, Date dt) {
    String StoreDir = getStoreDir(StoreID);
    if (StoreDir.length() == 0) return "Error: no directory for store " + StoreID;
    String Day = dateutil.formatDate(dt, "yyyyMMdd");
    String CountDay = "";
    String[] Files = new File(StoreDir).list();
    for (int i = 0; Files != null && i < Files.length; i++)
      if (Files[i].matches("inventory\\.\\d{8}\\.bin") && Files[i].substring(10, 18).compareTo(Day) <= 0 && Files[i].substring(10, 18).compareTo(CountDay) > 0)
        CountDay = Files[i].substring(10, 18);
    Date From = CountDay.length() == 0 ? new Date(0) : dateutil.parseDate(CountDay, "yyyyMMdd");
    TComboBoxColl Sizes = getCollection("Aspect_BackOffice_Sizes_With_Select", StoreID, "");
    Hashtable OnHand = new Hashtable();
    if (CountDay.length() > 0)
      addQuantities(OnHand, Sizes, StoreID, "Aspect_BackOffice_Inventory_Count", "Date=" + CountDay, null, From, dt);
    TComboBoxColl Entered = getCollection("Aspect_BackOffice_Lookup_Invoice_Date_Entered_By_Date", StoreID, "");
    ArrayList Done = new ArrayList();
    for (int i = 0; i < Entered.size(); i++) {
      Date d = dateutil.parseDate(Entered.getKeyOfIndex(i), "MM-dd-yyyy");
      String Suffix = Entered.getValueOfIndex(i);
      if (d != null && d.after(From) && !d.after(dt) && !Done.contains(Suffix)) {
        Done.add(Suffix);
        addQuantities(OnHand, Sizes, StoreID, "Aspect_BackOffice_Invoice_Detail", "DateEntered=" + Suffix, "Invoice_Date", From, dt);
      }
    }
    ArrayList Used = new ArrayList();
    TAspectDriver Sales = new TAspectDriver("POS_Generic_Daily_Sales", 0, false, false, "StoreID=" + StoreID);
    for (int r = 0; Sales.isValid() && r < Sales.getRecordCount(); r++) {
      Date d = (Date)Sales.getField("Date", r);
      String ItemID = objectutil.convertToString(Sales.getField("FieldID", r));
      double Qty = objectutil.convertToNumber(Sales.getField("Quantity", r));
      if (d != null && d.after(From) && !d.after(dt) && Qty != 0 && Sizes.getValueOfKey(ItemID) != null)
        calcLegitimateUsage(ItemID, StoreID, Qty, 1, objectutil.convertToString(Sizes.getValueOfKey(ItemID)), null, Used, null);
    }
    Sales.dispose();
    for (int i = 0; i < Used.size(); i++) {
      TTopItemInfo Item = (TTopItemInfo)Used.get(i);
      addQuantity(OnHand, Sizes, StoreID, Item.ItemID, -Item.Qty, Item.Prefix, Item.SizeID);
    }
    new File(StoreDir + "perpetual." + Day + ".csv").delete();
    TAspectDriver Perpetual = new TAspectDriver("Aspect_BackOffice_Perpetual_Inventory", 1, false, false, "StoreID=" + StoreID + "|Date=" + Day);
    for (int i = 0; i < Sizes.size(); i++) {
      int r = Perpetual.initializeNewRecord();
      Double Qty = (Double)OnHand.get(Sizes.getKeyOfIndex(i).toUpperCase());
      Perpetual.putFieldAbsolute("ItemID", r, Sizes.getKeyOfIndex(i));
      Perpetual.putFieldAbsolute("Quantity", r, Qty == null ? new Double(0) : Qty);
      Perpetual.putFieldAbsolute("Size_Unit", r, Sizes.getValueOfIndex(i));
    }
    Perpetual.clearWriteBuffer();
    Perpetual.dispose();
    return "Ok";
  }

  /**
   * Adds the quantity of each record (ItemID, Quantity, Size_Prefix, Size_Unit) of a driver of the
   * store to OnHand; with a DateField, only the records dated after From up to To.
   */
  private static void addQuantities(Hashtable OnHand, TComboBoxColl Sizes, String StoreID, String DriverID, String Params, String DateField, Date From, Date To) {
    TAspectDriver Driver = new TAspectDriver(DriverID, 0, false, false, "StoreID=" + StoreID + "|" + Params);
    for (int r = 0; Driver.isValid() && r < Driver.getRecordCount(); r++) {
      Date d = DateField == null ? null : (Date)Driver.getField(DateField, r);
      if (DateField == null || (d != null && d.after(From) && !d.after(To)))
        addQuantity(OnHand, Sizes, StoreID, objectutil.convertToString(Driver.getField("ItemID", r)), objectutil.convertToNumber(Driver.getField("Quantity", r)),
          objectutil.convertToNumber(Driver.getField("Size_Prefix", r)), objectutil.convertToString(Driver.getField("Size_Unit", r)));
    }
    Driver.dispose();
  }

  /** Adds Qty of Prefix-Size of an item of the store to OnHand, in the item's inventory size. */
  private static void addQuantity(Hashtable OnHand, TComboBoxColl Sizes, String StoreID, String ItemID, double Qty, double Prefix, String Size) {
    Object InventorySize = Sizes.getValueOfKey(ItemID);
    if (InventorySize == null || Qty == 0) return;
    Double Sum = (Double)OnHand.get(ItemID.toUpperCase());
    double Converted = convertSize(ItemID, StoreID, Qty, Prefix, Size, 1, (String)InventorySize);
    if (Converted == 0) recordErrorInConvertSize(ItemID, "updatePerpetual cannot convert " + formatQty(Qty, Prefix, Size, StoreID) + " of " + ItemID + " to " + InventorySize);
    OnHand.put(ItemID.toUpperCase(), new Double((Sum == null ? 0 : Sum.doubleValue()) + Converted));
  }

  private static String getStoreDir(String StoreID) {
    String StoreDir = objectutil.convertToString(TFormulaEvaluator.eval("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\"" + StoreID + "\")"));
    return StoreDir.length() == 0 ? "" : dosutil.addTrailingSlash(StoreDir);
  }

  /**
   * True if the store's directory holds inventory data for the date (inventory.yyyyMMdd.bin).
   */
  public static Object inventoryDataExists(String StoreID, Date dt) {
    String StoreDir = getStoreDir(StoreID);
    if (StoreDir.length() == 0) return Boolean.FALSE;
    return Boolean.valueOf(dosutil.fileExists(StoreDir + "inventory." + dateutil.formatDate(dt, "yyyyMMdd") + ".bin"));
  }

  /** the sizes of an item changed */
  public static void sizesModified(String ItemID) {
    removeItem(ItemID);
  }

  /** conversions of an item type changed; they may reach any item of it */
  public static void conversionsModified(String ItemType) {
    hashConvertSize.clear();
    hashConvertPrice.clear();
    hashCalcPrice.clear();
  }

  /** conversions of one item changed */
  public static void itemConversionsModified(String ItemID) {
    removeItem(ItemID);
  }

  /** invoice details changed, so the prices from them may have changed */
  public static void invoiceDetailsModified() {
    hashCalcPrice.clear();
  }

  private static void removeItem(String ItemID) {
    Hashtable[] Tables = { hashConvertSize, hashConvertPrice, hashCalcPrice };
    for (int t = 0; t < Tables.length; t++)
      for (Enumeration e = Tables[t].keys(); e.hasMoreElements(); ) {
        String key = (String)e.nextElement();
        if (key.toUpperCase().startsWith(ItemID.toUpperCase() + "|")) Tables[t].remove(key);
      }
  }

  public static void recordErrorInConvertSize(String ItemID, String Message) {
    Metrics.setMetric(TInventoryMetrics.CERRORCONVERTSIZE2, 1);
    Aspect.MainWin.appendToLog("invutil", "convertSize", Thread.currentThread(), null, 4, Message);
  }

  public static void clearInventoryMetrics() {
    Metrics.clearMetrics();
  }

  public static Object setInventoryMetric(String MetricName, double Increment) {
    return Boolean.valueOf(Metrics.setMetric(MetricName, Increment));
  }

  public static TAspectDriver getInventoryMetricsDriver() {
    return Metrics.getMetricsDriver();
  }
}
