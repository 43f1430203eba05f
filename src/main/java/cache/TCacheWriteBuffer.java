/*
 * Collects field values destined for cache drivers, one TDataCollection per cache object, and
 * ships them as update-driver-data notifications. addData merges values into the collection whose
 * cache object has a matching ID, and it also writes them straight to the driver when the object
 * belongs to this process. sendData builds one request per non-empty collection, stamps LastSend
 * and then polls for up to about 180 seconds. When an object's Updated time advances, the records
 * added before that send are pruned. The object's monitor guards hDataCollection, while the
 * addingData flag makes sendData skip a pass during an add instead of waiting for it.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.notifications.TNotification;
import utility.security.TPasswordService;

public class TCacheWriteBuffer
  {
  private static TMainWin MainWin=Aspect.MainWin;
  private static TApplication Application=TMainWin.Application;
  /**
   * Set for the duration of addData and cleared in its finally block; sendData reads it without
   * the lock and returns early when it is set.
   */
  private boolean addingData=false;
  
  /**
   * Maps TCacheObj to TDataCollection. Lookups scan for an equal ID instead of using get, so two
   * objects with the same ID share one collection.
   */
  private Hashtable hDataCollection=new Hashtable();
  
  public TCacheWriteBuffer()
    {
    
    }
  
  /**
   * Keys, FieldIDs, FieldTypes and Values are parallel arrays indexed by the length of Keys, so
   * each of the others must be at least that long.
   */
  public synchronized boolean addData(TCacheObj cacheObj, String Area, String Keys[],String FieldIDs[],int FieldTypes[],Object Values[])
    {
    addingData=true;
    try
      {
    if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","addData",Thread.currentThread(),null,3,"\tTCacheWriteBuffer addData Keys=" + charutil.arrayToString(Keys));
    if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","addData",Thread.currentThread(),null,3,"\tTCacheWriteBuffer addData FieldIDs=" + charutil.arrayToString(FieldIDs));
    if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","addData",Thread.currentThread(),null,3,"\tTCacheWriteBuffer addData Values=" + charutil.arrayToString(Values));
    
    TCacheObj findCacheObj=null;
    Enumeration objects=hDataCollection.keys();
    while (findCacheObj==null && objects.hasMoreElements())
      {
        TCacheObj co1=(TCacheObj)objects.nextElement();
        if (co1.ID.equals(cacheObj.ID)) findCacheObj=co1;
      }
    if (findCacheObj==null) 
      {
        if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","addData",Thread.currentThread(),null,3,"\tTCacheWriteBuffer addData adding new driver to hashtable");
        // A new collection takes its KeyExpression from the object's Params and uses the given
        // Area; the first object seen for an ID becomes the key for all later adds.
        String keyExpression=charutil.getParamValue(cacheObj.Params,"KeyExpression",'&');
        findCacheObj=cacheObj;
        hDataCollection.put(findCacheObj,new TDataCollection(keyExpression,Area));
      }
    else 
      {
        if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","addData",Thread.currentThread(),null,3,"\tTCacheWriteBuffer addData found existing driver in hashtable");
      }
    
    TDataCollection DataCollection=(TDataCollection)hDataCollection.get(findCacheObj);
    for (int i=0; i<Keys.length; i++) 
      {
      DataCollection.addField(Keys[i], FieldIDs[i], FieldTypes[i],Values[i]);
      }
    // For a driver owned by this process the data is also written at once; the records stay
    // buffered either way until a send is acknowledged.
    if (findCacheObj.HashID.equalsIgnoreCase(Application.getAspectHashID()))
      {
      String params[]=charutil.getSubStringArray(findCacheObj.Params, '&',true);
      String driverID=charutil.getParamValue(params,"DriverID");
      StringBuilder argsBuffer=new StringBuilder();
      // Params are re-joined with '|' and the leading bar is removed, so ["DriverID=5","A=1"]
      // becomes "DriverID=5|A=1".
      for (int i=0; i<params.length; i++) argsBuffer.append("|"+ params[i]);
      if (argsBuffer.length()>0) argsBuffer.deleteCharAt(0);
      
      //Write the data directly to the local driver.
      if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","addData",Thread.currentThread(),null,3,"\tTCacheWriteBuffer addData calling DataCollection.writeToDriver for local driver");
      DataCollection.writeToDriver(driverID,argsBuffer.toString(),true);
      }
    return true;
      }
    finally
      {
      addingData=false;
      }
    }
  
  /**
   * Returns the collection whose key has the same ID as cacheObj, or null if there is none.
   */
  public TDataCollection getDataCollection(TCacheObj cacheObj)
    {
    TDataCollection returnVal=null;
    TCacheObj findCacheObj=null;
    Enumeration objects=hDataCollection.keys();
    while (findCacheObj==null && objects.hasMoreElements())
      {
        TCacheObj co1=(TCacheObj)objects.nextElement();
        if (co1.ID.equals(cacheObj.ID)) 
          {
            findCacheObj=co1;
            returnVal=(TDataCollection)hDataCollection.get(co1);
            break;
          }
      }
    
    return returnVal;
    }
  
  /**
   * True as soon as any collection holds at least one record; false when the map is empty.
   */
  public boolean containsData()
    {
    Enumeration objects=hDataCollection.keys();
    while (objects.hasMoreElements())
      {
      TCacheObj co1=(TCacheObj)objects.nextElement();
      TDataCollection DataCollection=(TDataCollection)hDataCollection.get(co1);
      if (DataCollection.getRecordCount()>0) return true;
      }
    return false;
    }
  
  /**
   * The send phase runs under the lock, the wait phase takes the lock once per pass and sleeps
   * outside it, so addData can add records while responses are awaited.
   */
  public void sendData()
    {
    if (addingData)return;
    if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData started");
    Hashtable hWaitingFor=new Hashtable();
    synchronized (this)
    {
    Enumeration coOBJ=hDataCollection.keys();
    while (coOBJ.hasMoreElements())
      {
      TCacheObj cacheObj=(TCacheObj)coOBJ.nextElement();
      TDataCollection DataCollection=(TDataCollection)hDataCollection.get(cacheObj);
      if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData got CacheObj ID=" + cacheObj.ID);
      if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData got DataCollection Records=" + DataCollection.getRecordCount());
      if (DataCollection.getRecordCount()>0)
        {
        // The request body is the version line "1.0", the DriverID, the params joined by '|', and
        // then the collection's text, each header on its own line.
        StringBuilder sbRequest=new StringBuilder();
        sbRequest.append("1.0" + "\n");
        sbRequest.append(cacheObj.getParameter("DriverID") + "\n");
        sbRequest.append(cacheObj.getParamString('|') + "\n");
        sbRequest.append(DataCollection.toString());
        
        // LastSend marks which records this request covered; anything added later survives the
        // pruning below.
        cacheObj.LastSend=new Date();
        
        String s2=TPasswordService.generateSalt(16);
        TNotification NotificationObj = new TNotification(s2,TCacheWriteBuffer.Application.getAspectHashID(),cacheObj.HashID,TNotification.NOTIFICATION_UPDATEDRIVERDATA,sbRequest.toString(),-1,"","",new Date(),TNotification.encryptPassword(),5);
        TFormulaEvaluator.getNotificationClient().addProxyRequest(cacheObj,NotificationObj,"");
        // Records the Updated value at send time, so a response is recognized when Updated later
        // moves past it.
        hWaitingFor.put(cacheObj, cacheObj.Updated);
        if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData sent notification to " + cacheObj.HashID);
        
        // When development mode is 0, a timestamped copy of each request is written under the home
        // directory's cachedata folder.
        if (Application.getDevelopmentMode()==0)
          {
          String s3=Application.getHomeDir() + "cachedata\\cachedriver_senddata" + dateutil.formatDate(new Date(), "MM-dd-yyyy HHmmss") + ".txt";  
          TCacheWriteBuffer.MainWin.appendToLog("TCacheDriver","updateCache",Thread.currentThread(),null,10,"TCacheDriver:sendData notification request written to " + s3);
          TAsciiOutput.writeContent(s3,sbRequest.toString());
        }
        }
      
      }
    
    }
    if (hWaitingFor.size()>0)
      {
      if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData waiting for response");
      int Tries=0;
      // Each pass costs one second of sleep, so the wait is capped at 180 passes, about three
      // minutes; unacknowledged records stay in the buffer for a later send.
      while (hWaitingFor.size()>0 && Tries<180)
        {
        synchronized (this)
        {
        Enumeration awaitingResponse=hWaitingFor.keys();
        while (awaitingResponse.hasMoreElements())
          {
          TCacheObj cacheObj=(TCacheObj)awaitingResponse.nextElement();
          Date dUpdated=(Date)hWaitingFor.get(cacheObj);
          // Any later Updated time counts as the response; the entry is then dropped from the wait
          // set, and its acknowledged records are pruned.
          if (cacheObj.Updated.getTime()>dUpdated.getTime())
            {
            if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData got response");
            hWaitingFor.remove(cacheObj);
            TDataCollection DataCollection=(TDataCollection)hDataCollection.get(cacheObj);
            Hashtable DriverData=DataCollection.getRecords();
            Enumeration enumKey=DriverData.keys();
            while (enumKey.hasMoreElements())
              {
              String sKey=(String)enumKey.nextElement();
              ArrayList DataList=(ArrayList)DriverData.get(sKey);
              int i=0;
              // i advances only when nothing is removed, because removal shifts the next element
              // into slot i.
              while (i<DataList.size())
                {
                TDataObject DataObject=(TDataObject)DataList.get(i);
                if (DataObject.Added.getTime()<cacheObj.LastSend.getTime())
                  {
                  if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData removed data: " + DataObject.toString());
                  DataList.remove(DataObject);
                  }
                else 
                  {
                  if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData did not remove data: " + DataObject.toString());
                  i=i+1;
                  }
                } 
              // Keys whose lists are emptied are removed, so getRecordCount and containsData stop
              // counting them.
              if (DataList.size()==0) 
                {
                if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData removing record that no longer contains data");
                DriverData.remove(sKey);
                }
              }
            }
          }
        }
        Tries=Tries+1;
        // An interrupt restores the thread's interrupt flag and ends the wait early.
        try {Thread.sleep(1000);} catch (InterruptedException d) {Thread.currentThread().interrupt(); break;}
        }
      if (TCacheObj.DebugCache)
        {
        if (hWaitingFor.size()==0) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData received response for all notifications");
        else MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData did not receive response for " + hWaitingFor.size() + " notifications");
        }
      hWaitingFor.clear();
      }
    else
      {
      if (TCacheObj.DebugCache) MainWin.appendToLog("TCacheWriteBuffer","sendData",Thread.currentThread(),null,3,"TCacheWriteBuffer sendData no notfications were sent");
      }
    
    }
  }
