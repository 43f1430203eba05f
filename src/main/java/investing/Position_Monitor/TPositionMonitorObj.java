/*
 * Holds one order row for Position_Monitor, which reads its package-private fields directly. The
 * ordering compares OrderIndex alone, which is what lets Collections.binarySearch keep the
 * portfolio list sorted by index.
 */
package investing.Position_Monitor;

public class TPositionMonitorObj implements Comparable {
 String ID;
 int Account;
 String Symbol;
 int OrderIndex;
 int OrderType;
 int OrderQuantity;
 double OrderCost;

 public TPositionMonitorObj(String ID,int Account,String Symbol,int OrderIndex,int OrderType,int OrderQuantity,double OrderCost) {
  this.ID=ID;
  this.Account=Account;
  this.Symbol=Symbol;
  this.OrderIndex=OrderIndex;
  this.OrderType=OrderType;
  this.OrderQuantity=OrderQuantity;
  this.OrderCost=OrderCost;
 }
 public String toString() { return "ID: "+ID+" Account: "+Account+" Symbol: "+Symbol+" OrderIndex: "+OrderIndex+" OrderType: "+OrderType+" OrderQuantity: "+OrderQuantity+" OrderCost="+OrderCost; }
 /**
  * Rows with equal OrderIndex compare as 0, whatever their other fields hold.
  */
 public int compareTo(Object o) {
  if (OrderIndex < ((TPositionMonitorObj)o).OrderIndex) return -1;
  else if (OrderIndex > ((TPositionMonitorObj)o).OrderIndex) return 1;
  else return 0;
 }
}
