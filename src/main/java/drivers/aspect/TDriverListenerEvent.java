/*
 * Holds one data-change notice from a driver: the source driver, record number, field ID, and old
 * and new values, all set once in the constructor. The static integers number eight event kinds.
 */
package drivers.aspect;

public class TDriverListenerEvent
{
  public static int ACTION_PERFORMED=0;
  public static int TABLE_CHANGED=1;
  public static int FOCUS_GAINED=2;
  public static int FOCUS_LOST=3;
  public static int STATE_CHANGED=4;
  public static int VETOABLE_CHANGE=5;
  public static int VALUE_CHANGED=6;
  public static int ITEM_STATE_CHANGED=7;

  private TDriverInterface EventSource;
  private int RecordNumber;
  private String FieldId;
  private Object OldValue;
  private Object NewValue;

  public TDriverListenerEvent(TDriverInterface drv, int r_num, String f_name, 
    Object old_val, Object new_val)
  {
    EventSource=drv;
    RecordNumber=r_num;
    FieldId=f_name;
    OldValue=old_val;
    NewValue=new_val;
  }
}
