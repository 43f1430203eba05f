/*
 * Estimates the average price at which the shares of one order were later sold, for the record
 * whose ID is given. It gathers every used record of asset type 1 with the same account and
 * symbol, sorts them by order index, and nets earlier orders into a running share total. Each
 * later sale of type 2 or 4 uses up that earlier total first, and only its excess is charged
 * against the chosen order's quantity, at that sale's cost per share.
 */
package investing.Position_Monitor;

import aspect.TMainWin;
import drivers.aspect.TAspectDriver;

import java.util.ArrayList;
import java.util.Collections;

import utility.asciifiles.TAsciiOutput;

public class Position_Monitor {
 public static double calcEquitySalePrice(TAspectDriver D,String ID_pk) {
  double val;
  boolean Enabled=false;
  String log;
  String ID;
  int Account;
  String Symbol;
  int OrderIndex;
  int OrderType;
  int OrderQuantity;
  double OrderCost;
  int RecordIndex;
  String FullLogFilename;
  
  log="";

  // A missing ID returns -1, which differs from the 0 returned when none of the order's shares
  // were sold.
  RecordIndex=D.getMatchingRecordAbsolute("ID="+ID_pk,0);
  if (RecordIndex < 0) {
   System.out.println("Cannot locate record with ID="+ID_pk);
   return -1;
  }
  // The log file is named per ID and is written only when logging is on, just before either
  // return.
  FullLogFilename=TMainWin.Application.getTokenValue("temporary_files")+"position_monitor_log"+ID_pk+".txt";
  Account=(Integer)D.getFieldAbsolute("account",RecordIndex);
  Symbol=(String)D.getFieldAbsolute("Underlying_Symbol",RecordIndex);
  OrderIndex=(Integer)D.getFieldAbsolute("Order_Index",RecordIndex);
  OrderType=(Integer)D.getFieldAbsolute("Order_Type",RecordIndex);
  OrderQuantity=(Integer)D.getFieldAbsolute("Order_Quantity",RecordIndex);

 // logging is only switched on for the symbol "X"
 if (Symbol.equalsIgnoreCase("X")) Enabled=true;
//build portfolio of orders, kept sorted by order index
 ArrayList lt=new ArrayList();
 int n=D.getAbsoluteRecordCount();
 for (int i=0;i<n;i++) {
  if (!((Boolean)D.getFieldAbsolute("Used",i)).booleanValue()) continue;
  if (((Integer)D.getFieldAbsolute("Asset_Type",i)).intValue()!=1) continue;
  if ((Integer)D.getFieldAbsolute("account",i)!=Account) continue;
  String RecSymbol=(String)D.getFieldAbsolute("Underlying_Symbol",i);
  if (!RecSymbol.equalsIgnoreCase(Symbol)) continue;
  ID=(String)D.getFieldAbsolute("ID",i);
  int RecOrderIndex=(Integer)D.getFieldAbsolute("Order_Index",i);
  int RecOrderType=(Integer)D.getFieldAbsolute("Order_Type",i);
  int RecOrderQuantity=(Integer)D.getFieldAbsolute("Order_Quantity",i);
  OrderCost=((Double)D.getFieldAbsolute("Order_Cost",i)).doubleValue();

  TPositionMonitorObj porec=new TPositionMonitorObj(ID,Account,RecSymbol,RecOrderIndex,RecOrderType,RecOrderQuantity,OrderCost);
  if (Enabled) { log+="\r\n"+"Added: "+porec.toString(); }
  // For a new index, binarySearch gives -(insertion point)-1, so abs(result+1) is that point: for
  // indices [1,3,5] and 4 it returns -3, which gives 2 and the list [1,3,4,5]. An equal index goes
  // just after the match that was found.
  val=Math.abs(Collections.binarySearch(lt,porec)+1);
  lt.add((int)val,porec);
 }
 if (Enabled) { log+="\r\n==================================="; }

 if (Enabled) { log+="\r\n"+"Calculate share price for ID="+ID_pk; }
 int RunningShareTotal=0;
 int OrderSharesSold=0;
 double OrderSharesCashIn=0;
 for (int i=0;i<lt.size();i++) {
  TPositionMonitorObj porec=(TPositionMonitorObj)lt.get(i);
  if (Enabled) { log+="\r\n"+i+"\t"+((TPositionMonitorObj)lt.get(i)).toString(); }
  // The chosen order, and any other record with the same index, count neither in the running total
  // nor as a sale.
  if (porec.OrderIndex<OrderIndex) {
   // order types 2 and 4 reduce the position, all others add to it
   RunningShareTotal=RunningShareTotal+(porec.OrderType!=2 && porec.OrderType!=4?porec.OrderQuantity:-porec.OrderQuantity);
   if (Enabled) { log+="\r\n\tRunningShareTotal="+RunningShareTotal; }
  } else if (porec.OrderIndex==OrderIndex) {
//skip it
   if (Enabled) { log+="\r\n\tSkipping OrderIndex"; }
  } else if (porec.OrderType==2 || porec.OrderType==4) {
   int q,p,r;
   double x;
   x=porec.OrderCost/porec.OrderQuantity;
   // Example: 100 shares are held earlier and the chosen order is 50. A sale of 120 costing 1200
   // gives x=10, q=100, r=20, p=20. A later sale of 40 costing 480 gives x=12, q=0, p=30. The
   // result is 560/50=11.2.
   q=Math.min(porec.OrderQuantity,RunningShareTotal);
   r=porec.OrderQuantity-q;
   RunningShareTotal=RunningShareTotal-q;
   if (Enabled) { log+="\r\n\tq="+q+" Remainder="+r+" RunningShareTotal="+RunningShareTotal; }
   p=Math.min(r,OrderQuantity);
   if (p>0) {
    OrderQuantity=OrderQuantity-p;
    OrderSharesSold=OrderSharesSold+p;
    OrderSharesCashIn=OrderSharesCashIn+p*x;
    if (Enabled) { log+="\r\n\tq="+p+" OrderQuantity="+OrderQuantity+" OrderSharesSold="+OrderSharesSold+" OrderSharesCashIn="+OrderSharesCashIn; }
   } else {
    if (Enabled) { log+="\r\n\tq="+p; }
   }
  }
 }
 // The result is the average cash per share credited to the chosen order.
 if (OrderSharesSold>0) {
  val=OrderSharesCashIn/OrderSharesSold;
  if (Enabled) { log+="\r\nresult="+val+" OrderSharesCashIn="+OrderSharesCashIn+" OrderSharesSold="+OrderSharesSold; }
  if (Enabled) { log+="\r\n==================================="; }
  if (Enabled) { TAsciiOutput.writeContent(FullLogFilename,log); }
  return val;
 } else {
  if (Enabled) { log+="\r\nresult=0"; }
  if (Enabled) { log+="\r\n==================================="; }
  if (Enabled) { TAsciiOutput.writeContent(FullLogFilename,log); }
  return 0;
 }
 }
}
