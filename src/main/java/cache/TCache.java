/*
 * Keeps a persistent cache of widget, driver, data-process and collection content, each entry
 * stored as a record in a binary file driver and indexed in memory by a cache ID built from type,
 * hash ID and parameters. The constructor rebuilds that index from used records, and getCacheObj
 * and addCacheObj look up or allocate records through it. getCachedContent decides between
 * returning stored content and refreshing it through updateContent, then dispatches on type to
 * produce the result. Driver-type entries are opened through openCacheDriver, which points a
 * driver definition at the cached content file. addData queues writes in a static write buffer
 * that the run loop flushes every 100 ms until Terminate is set, and purgeExpiredObjects frees
 * records not accessed for 30 days.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.files.TBinaryFile;

import java.util.Date;
import java.util.Hashtable;

import javax.swing.Timer;

import performance.TPerformanceCacheMark;

import resources.TAppCollectionsObject;
import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;
import utility.session.TSession;
import utility.session.TSessionObj;
import utility.taskscheduler.TTaskScheduler;

/**
 * Runs as a thread so that the write-buffer flush in run happens in the background; the
 * constructor must complete before any method is used, because it assigns the static drvCache.
 */
public class TCache extends Thread
{
/**
 * Both statics are read when the class loads, so Aspect.MainWin and its Application must already
 * exist before TCache is first touched.
 */
private static TMainWin MainWin=Aspect.MainWin;
private static TApplication Application=MainWin.Application;
private static Timer CallbackTimer=null;
/**
 * Maps each cache ID string to the Integer record index in drvCache. It holds only used records:
 * entries are added by the constructor and addCacheObj and removed by purgeExpiredObjects.
 */
Hashtable hashObjects=new Hashtable();
private TTaskScheduler CacheTaskScheduler=null;
/**
 * Static but assigned in the constructor, so it is null until the first TCache is built, and each
 * new instance reassigns it.
 */
public static TBinaryFile drvCache=null;
/**
 * Checked by run once per 100 ms cycle; setting it true ends the loop and the thread.
 */
boolean Terminate=false;
public static int CacheTimeoutSeconds=300;
/**
 * Shared by all instances: addData queues into it and run drains it.
 */
private static TCacheWriteBuffer CacheWriteBuffer=new TCacheWriteBuffer();
public static Hashtable hashCachedViewState=new Hashtable();
private static Hashtable hWidgetType=new Hashtable();
static private long DebugCacheInstance=0;
/**
 * Milliseconds since the epoch and driver ID of the latest addData call; they stay 0 and empty
 * until the first submission.
 */
public static long tLastDataSubmission=0;
public static String LastDataSubmissionDriverID="";
//---------------------------------------------------------------------++-----------
public TCache()
 {
 super("TCache");
 // Lowest priority so that this thread does not compete with the more time consuming activities.
 this.setPriority(MIN_PRIORITY);
 // The scheduler's driver holds the cache records and is cast to TBinaryFile, so every later
 // record read and write goes through drvCache.
 CacheTaskScheduler=TFormulaEvaluator.enableTaskScheduler("GreenLight_Cache",false);
 drvCache=(TBinaryFile)CacheTaskScheduler.AspectDriver.F;
 int i;
 int iRecordCount = drvCache.getRecordCount();
 // Rebuilds the index from persisted records. Unused records are skipped, so their IDs miss in
 // getCacheObj. If two used records share an ID, the later index wins because Hashtable.put
 // replaces the earlier value.
 for (i=0; i < iRecordCount; i++)
  {
  boolean bUsed=((Boolean)drvCache.getField("used", i)).booleanValue();
  if (bUsed)
   {
   String sID=(String)drvCache.getField("ID",i);
   hashObjects.put(sID,new Integer(i));
   }
  }
 }
//---------------------------------------------------------------------++-----------
public TCacheObj getCacheObj(int iType, String sHashID, String sParams)
 {
 // The same type, hash ID and params always produce the same key, so every caller must build
 // params in an identical order to hit the same record.
 String sID=TCacheObj.getID(iType,sHashID,sParams);
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCacheObj looking for ID="+sID);
 if (this.hashObjects.containsKey(sID))
  {
  int i=((Integer)this.hashObjects.get(sID)).intValue();
  // Each hit builds a new TCacheObj loaded from record i. Changes to it persist only through a
  // later writeToDriver.
  TCacheObj o=new TCacheObj(sID,i);
  o.readFromDriver(drvCache);
  // Overrides whatever Params value was read from the record with the caller's string.
  o.Params=sParams;
  if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCacheObj returns  " + o.toString());
  return o;
  }
 else
  {
  if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache: getCacheObj returns null for " + TCacheObj.toString(iType, sHashID, sParams));
  // A null result means no used record exists for that ID; callers such as openCacheDriver and
  // addData then allocate one with addCacheObj.
  return null;
  }
 }
//---------------------------------------------------------------------++-----------
public TCacheObj addCacheObj(int iType, String sHashID, String sParams)
 {
 // Always allocates a new record. Calling this for an ID that is already indexed leaves the old
 // record in place and repoints hashObjects to the new index.
 int index=drvCache.initializeNewRecord(true);
 TCacheObj o=new TCacheObj(iType,sHashID,sParams,index);
 o.Last_Access=new Date();
 o.writeToDriver(drvCache,false);
 this.hashObjects.put(o.ID,new Integer(index));
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:addCacheObj returns " + o.toString());
 return o;
 }
//---------------------------------------------------------------------++-----------
public String[] getNotificationIDs(int iType, String sHashID, String sParams)
 {
 TCacheObj o=getCacheObj(iType,sHashID,sParams);
 // Both elements stay null when there is no cache object; otherwise they hold the notification ID
 // and the parent ID.
 String[] s= new String[2];
 if (o!=null) {s[0]=o.NotificationID; s[1]=o.NotificationParentID;}
 return s;
 }
//---------------------------------------------------------------------++-----------
public boolean collectionStateChanged(String sCollectionID, String sFilter, String sDriverParams, String sHashID)
 {
 // Must match the string built in updateCollectionState so both derive the same cache ID. For
 // example, collection C1 with an empty filter and driver params X gives
 // "CollectionID=C1&Filter=&DriverParams=X".
 String sParams="CollectionID="+sCollectionID+"&Filter="+sFilter +"&DriverParams="+sDriverParams;;
 String sCacheID=TCacheObj.getID(TCacheObj.TypeCollection,sHashID,sParams);

 // A true result means "treat as changed". It is returned when there is no cached entry, no
 // collection definition, or no state expression; the expression is evaluated only when all three
 // exist.
 if (!this.hashObjects.containsKey(sCacheID)) return true;
 TAppCollectionsObject eCollection=Application.AppCollections.getAppCollectionsObject(sCollectionID);

 if (eCollection == null)
  {
  return true;
  }

 String sExpression=eCollection.StateExpression;
 if (sExpression.length()>0)
  {
  TCacheObj o=getCacheObj(TCacheObj.TypeCollection, sHashID, sParams);

  TCacheCollection oCacheCollection = new TCacheCollection(o);

  return oCacheCollection.collectionStateChanged(sExpression,sDriverParams);
  }
 else return true;
 }
//---------------------------------------------------------------------++-----------
public String updateCollectionState(String sCollectionID, String sFilter, String sDriverParams, String sHashID)
 {
 String sMessage;
 String sParams="CollectionID="+sCollectionID+"&Filter="+sFilter +"&DriverParams="+sDriverParams;;
 String sCacheID=TCacheObj.getID(TCacheObj.TypeCollection,sHashID,sParams);

 if (this.hashObjects.containsKey(sCacheID))
  {
  int i=((Integer)this.hashObjects.get(sCacheID)).intValue();
  // This object is built from the ID and index alone, and setState below records the state that
  // TCacheCollection computes for it.
  TCacheObj o=new TCacheObj(sCacheID,i);
  TAppCollectionsObject eCollection=Application.AppCollections.getAppCollectionsObject(sCollectionID);
  if (eCollection != null)
   {
   String sExpression=eCollection.StateExpression;
   if (sExpression.trim().length()>0)
    {
    TCacheCollection oCacheCollection = new TCacheCollection(o);
    // Evaluates the collection's state expression with the driver params and stores the result on
    // the cache object.
    String sState=oCacheCollection.getState(sExpression,sDriverParams);
    o.setState(sState);
    sMessage="Ok";
    MainWin.appendToLog("TCache", "updateCollectionState", Thread.currentThread(), null, 3, "TCache: updateCollectionState" +" CollectionID: "+ sCollectionID + " DriverParams: "+sDriverParams+ " Filter: "+sFilter);
    }
   else
    {
    sMessage="Error: No state expression defined for collection: "+sCollectionID;
    MainWin.appendToLog("TCache", "updateCollectionState", Thread.currentThread(), null, 4, sMessage);
    }
   }
  else
   {
   sMessage="Error: Invalid collectionID: "+sCollectionID;
   MainWin.appendToLog("TCache", "updateCollectionState", Thread.currentThread(), null, 4, sMessage);
   }
  }
 else
  {
  sMessage="Warning: Could not locate cached collection: "+sCollectionID+" Filter="+sFilter +" DriverParams="+sDriverParams+" CacheID=" +sCacheID;
  MainWin.appendToLog("TCache", "updateCollectionState", Thread.currentThread(), null, 4, sMessage);
  }
 // Returns "Ok" on success, or a string starting with "Error:" or "Warning:" otherwise. Success is
 // logged at level 3 and the other outcomes at level 4.
 return sMessage;
 }
//---------------------------------------------------------------------++-----------
public String getCachedContent(int iType, String sHashID, String sParams, boolean bForceUpdate, String sRemoteIP, String sUserAgent)
 {
 // Convenience overload that uses the local session for the user agent, empty start-view and
 // change-field strings, and no evaluator.
 TSessionObj oSession=TSession.getLocalSession(sUserAgent);
 return getCachedContent(iType,sHashID,sParams,bForceUpdate,sRemoteIP,sUserAgent,oSession,"","",null);
 }
//---------------------------------------------------------------------++-----------
public String getCachedContent(int iType, String sHashID, String sParams, boolean bForceUpdate, String sRemoteIP, String sUserAgent, TSessionObj oSession, String sStartViewIndex, String sChangeFieldExpr, TFormulaEvaluator evaluator)
 {
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[No ID Yet] RemoteIP=" +sRemoteIP+" Obj="+TCacheObj.toString(iType,sHashID,sParams));

 // performance instrumentation
 TPerformanceCacheMark oMark=new TPerformanceCacheMark(iType,sParams);
 // The mark is registered for each call and cRead is always counted. Exactly one of cCached or
 // cUpdated is counted before destroy, depending on which return path is taken.
 TFormulaEvaluator.Performance.addMark(oMark);

 oMark.cRead++;

 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[No ID Yet] RemoteIP=" + sRemoteIP+" Obj="+TCacheObj.toString(iType,sHashID,sParams));
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[No ID Yet] UserAgent="+sUserAgent);

 Date t=new Date();

 // When only a ViewID is given, prepend the stored parameters of that view.
 String sParamsNew = sParams;
 // The search is upper-cased and prefixed with '&' so that a parameter at the very start also
 // matches and the match ignores case. For example, "documentid=5" becomes "&DOCUMENTID=5", which
 // matches.
 String sStringToFind = "&DOCUMENTID=";
 boolean bFoundParam = ("&" + sParamsNew.toUpperCase()).indexOf(sStringToFind) >= 0;
 String sViewID = "";
 // A DocumentID takes precedence; the ViewID expansion happens only when no DocumentID is present.
 if (!bFoundParam)
  {
  sStringToFind = "&VIEWID=";
  bFoundParam = ("&" + sParamsNew.toUpperCase()).indexOf(sStringToFind) >= 0;
  if (bFoundParam)
   {
   sViewID = charutil.getElementValue(sParamsNew, "ViewID", '&');
   // The stored view parameters are placed in front of the caller's parameters. For example,
   // "ViewID=7" with stored "Widget=W1" becomes "Widget=W1&ViewID=7". With no stored entry the
   // params are unchanged, and the cache ID below is built from the expanded string.
   String sTempParams = (String)Application.AppCollections.getCollection("Greenlight_UI_View_Params_by_ID").getValueOfKey(sViewID);
   if (sTempParams != null) sParamsNew = sTempParams + "&" + sParamsNew;
  }
 }
 // make sure that the correct object is returned for the document id or view id referenced
 TCacheObj oCacheItem =getCacheObj(iType,sHashID,sParamsNew);
 // A record whose type falls outside TypeName is treated as missing, so a fresh record is
 // allocated below.
 if (oCacheItem != null && (oCacheItem.Type < 0 || oCacheItem.Type >= TCacheObj.TypeName.length)) oCacheItem=null;

 // Stored content is returned untouched only when the entry exists, is not expired, is not forced,
 // the back-office polling token is non-blank, and the session is valid. If any check fails, the
 // code continues below.
 boolean bServerBased = TMainWin.Application.getTokenValue("Aspect_BackOffice_Pref_CompanyPollingID").trim().length() > 0;
 boolean bExpired = true;
 if (oCacheItem != null) bExpired=oCacheItem.isExpired();
 if (bForceUpdate) bExpired=true;
 if ((oCacheItem != null) && (!bExpired) && (bServerBased) && (TFormulaEvaluator.getSessionManager().isSessionValid(oSession, sRemoteIP)) )
  {
  if( oCacheItem.debugCache() ) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[" + oCacheItem.ID + "] returning current content without updating");
  oCacheItem.Access_Count++;
  oCacheItem.Last_Access=new Date();
  // The true flag matches every other write of an existing record; this write persists the new
  // access count and access time.
  oCacheItem.writeToDriver(drvCache,true);

  oMark.cCached++;
  oMark.destroy();

  return oCacheItem.getContent();
  }

 if (oCacheItem==null)
  {
  // bExpired is still true here because it was initialised true, so a newly added entry is always
  // refreshed before its first use.
  oCacheItem=addCacheObj(iType, sHashID, sParamsNew);
  if (oCacheItem.debugCache()) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[" + oCacheItem.ID+ "] adding new object");
  }
 String[] a=charutil.getSubStringArray(oCacheItem.Params,'&',true);
 String sDocumentID = charutil.getParamValue(a, "DocumentID");
 String sWidgetID = charutil.getParamValue(a, "Widget");
 String sContainerItemID = charutil.getParamValue(a, "ContainerItemID");

 // Update_Called_Count counts every attempt, while Processing_Time, Update_Count and Updated
 // change only when updateContent reports success. The record is written in either case.
 if (bExpired)
  {
  if (oCacheItem.debugCache()) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[" + oCacheItem.ID + "] updating content");
  t=new Date();
  oCacheItem.Access_Count++;
  oCacheItem.Last_Access=new Date();
  oCacheItem.Update_Called_Count++;
  if (updateContent(oCacheItem, sRemoteIP, sUserAgent, oSession, evaluator))
   {
   oCacheItem.Processing_Time+=new Date().getTime()-t.getTime();
   oCacheItem.Update_Count++;
   oCacheItem.Updated=new Date();
   }
  oCacheItem.writeToDriver(drvCache,true);
  }
 else
  {
  oCacheItem.Access_Count++;
  oCacheItem.Last_Access=new Date();
  oCacheItem.writeToDriver(drvCache,true);
  if (oCacheItem.debugCache()) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[" + oCacheItem.ID+ "] content is up to date");
  }
 String sContent;
 if (oCacheItem.debugCache())
  {
  MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getCachedContent[" + oCacheItem.ID+ "] getting content");
  }
 // Widget types are rendered through TCacheWidget for this session; the other types return the
 // stored content. The length call in the next log line requires a non-null result.
 sContent=getContent(oCacheItem,oSession,sRemoteIP,sUserAgent);
 if (oCacheItem.debugCache()) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache: getCachedContent[" + oCacheItem.ID + "] returning " + sContent.length() + " bytes");

 oMark.cUpdated++;
 oMark.destroy();

 return sContent;
 }
//---------------------------------------------------------------------++-----------
private String getContent(TCacheObj oCacheObj, TSessionObj oSession, String sRemoteIP, String sUserAgent)
 {
 String sContent;
 if (oCacheObj.debugCache()) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:getContent[" + oCacheObj.ID + "] UserAgent="+sUserAgent);
 // The only difference between the two widget cases is the final flag: true for TypeAppWidget and
 // false for TypeWidget.
 switch (oCacheObj.Type)
  {
  case TCacheObj.TypeWidget:
   sContent=TCacheWidget.getContent(oCacheObj, oSession, sRemoteIP, sUserAgent,false);
   break;
  case TCacheObj.TypeAppWidget:
   sContent=TCacheWidget.getContent(oCacheObj, oSession, sRemoteIP, sUserAgent,true);
   break;
  default:
   sContent=oCacheObj.getContent();
  }
 return sContent;
 }
//---------------------------------------------------------------------++-----------
public TAspectDriver openCacheDriver(String sHashID, String sDriverID, int iMode, String sExtraParams)
 {
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","openCacheDriver",Thread.currentThread(),null,10,"TCache:openCacheDriver HashID="+sHashID+" DriverID="+sDriverID+" Mode="+iMode+" Params="+sExtraParams);
 // When the hash ID is the application's own (compared ignoring case), the real driver is opened
 // directly after its pre-actions, and no cache record is used.
 if (sHashID.equalsIgnoreCase(Application.getAspectHashID()))
  {
  TAppDriversObject eDriverDef=Application.AppDrivers.getAppDriversObject(sDriverID);
  TAspectDriver.executeDriverPreActions(eDriverDef);
  return new TAspectDriver(sDriverID, iMode, true, false, sExtraParams);
  }

 // HashID is appended unless it is already present. The '|' prefix lets a first parameter match,
 // and the check ignores case. For example, "Mode=1" with hash abc becomes "Mode=1|HashID=abc".
 if (("|"+sExtraParams.toUpperCase()).indexOf("|HASHID") < 0 )
      {sExtraParams+="|HashID="+sHashID;}

 String sParams="DriverID="+sDriverID;
 // Pipes become ampersands so the cache params use the same separator as other IDs. For example,
 // driver D1 gives "DriverID=D1&Mode=1&HashID=abc".
 if (sExtraParams.trim().length()>0) sParams+="&"+charutil.replaceChar(sExtraParams,'|','&');
 TCacheObj o=getCacheObj(TCacheObj.TypeDriver,sHashID,sParams);
 if (o==null) o=addCacheObj(TCacheObj.TypeDriver,sHashID,sParams);

 // The TTL comes from the pipe-separated extra params, and the record is rewritten only when it
 // differs from the stored TimeToLive.
 int iTTL = charutil.ival(charutil.getParamValue(sExtraParams,"CacheTtl",'|'));
 if (o.TimeToLive!=iTTL)
  {
  if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:openCacheDriver set TTL = "+ iTTL);
  o.TimeToLive=iTTL;
  o.writeToDriver(drvCache,true);
  }
 else
  {
  if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:openCacheDriver TTL = "+ iTTL);
  }
 return openCacheDriver(o);
 }
//---------------------------------------------------------------------++-----------
public TAspectDriver openCacheDriver(TCacheObj oCacheObj)
 {
 // if the cache did not exist or is expired, the content will be updated first
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","openCacheDriver",Thread.currentThread(),null,10,"TCache:openCacheDriver CacheObj Filename="+oCacheObj.getContentFilename() + " CacheObj.Params="+oCacheObj.Params);
 TAppDriversObject eDriverDef=null;
 String sDriverID = "";
 int iMode=0;
 // Reads DriverID back from the cached Params, so the parameter string in the record alone
 // determines which driver definition is used.
 String[] a=charutil.getSubStringArray(oCacheObj.Params,'&',true);
 sDriverID=charutil.getParamValue(a,"DriverID");
 iMode=charutil.ival(charutil.getParamValue(a,"Mode"));
 eDriverDef=Application.AppDrivers.getAppDriversObject(sDriverID);

 // Returns null for an unknown driver ID; callers such as updateContent check for this.
 if (eDriverDef==null)
  {
  MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,4,"TCache:openCacheDriver Invalid DriverID: "+sDriverID);
  return null;
  }
 // A new definition is built from eDriverDef and then changed, so its file type and file name
 // point at the quoted content filename with ".dta".
 TAppDriversObject eCacheDef=new TAppDriversObject(eDriverDef);
 eCacheDef.FileType=33;
 eCacheDef.FileName.setLength(0);
 eCacheDef.FileName.append("\""+oCacheObj.getContentFilename()+".dta\"");
 // Rebuilds the params in pipe form. Each '&' part gets a leading '|', then HashID is appended and
 // the first '|' is removed. For example, "DriverID=D1&Mode=1" with hash abc gives
 // "DriverID=D1|Mode=1|HashID=abc".
 StringBuilder b=new StringBuilder();
 for (int i=0; i<a.length; i++)
  {
  b.append("|"+a[i]);
  }
 b.append("|HashID="+oCacheObj.HashID);
 if (b.length()>0)
  {
  b.deleteCharAt(0);
  }
 TAspectDriver dDriver=new TAspectDriver(Application,eCacheDef,1,true,b.toString());
 // The cache object is attached before updateCache so the refresh knows which record it serves. An
 // invalid driver is still returned, so a non-null result does not mean the driver opened.
 if (dDriver.isValid())
  {
  ((TCacheDriver)dDriver.F).CacheObj=oCacheObj;
  // An expired entry is refreshed here and its timing, access count and update time are persisted.
  // A current entry only has its access count incremented.
  if (oCacheObj.isExpired())
   {
   if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:openCacheDriver updating content");
   Date t=new Date();
   ((TCacheDriver)dDriver.F).updateCache();
   oCacheObj.Processing_Time+=new Date().getTime()-t.getTime();
   oCacheObj.Access_Count++;
   oCacheObj.Updated=new Date();
   oCacheObj.writeToDriver(drvCache,true);
   }
  else
   {
   if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,10,"TCache:openCacheDriver content is up to date");
   oCacheObj.Access_Count++;
   oCacheObj.writeToDriver(drvCache,true);
   }
  }
 else
  {
  MainWin.appendToLog("TCache","getCachedContent",Thread.currentThread(),null,4,"TCache:openCacheDriver Could not open driver: "+sDriverID);
  }
 return dDriver;
 }
//---------------------------------------------------------------------++-----------
public boolean updateContent(TCacheObj oCacheObj, String sRemoteIP, String sUserAgent, TSessionObj oSession, TFormulaEvaluator evaluator)
 {
 boolean bReturnValue=false;
 TCacheCollection oCacheCollection;
 // Each type hands the refresh to its own helper and returns that helper's success flag. For
 // driver entries, the driver opened for the update is disposed afterwards.
 switch (oCacheObj.Type)
  {
  case TCacheObj.TypeWidget:
   TCacheWidget oCacheItem=new TCacheWidget(oCacheObj);
   bReturnValue=oCacheItem.update(oSession, sRemoteIP,sUserAgent,false);
   break;
  case TCacheObj.TypeAppWidget:
   oCacheItem=new TCacheWidget(oCacheObj);
   bReturnValue=oCacheItem.update(oSession,sRemoteIP,sUserAgent,true);
   break;
  case TCacheObj.TypeDriver:
   bReturnValue=false;
   TAspectDriver oDriver=openCacheDriver(oCacheObj);
   if (oDriver!=null)
    {
    TAspectDriver dDriver=oDriver;
    if (dDriver.F instanceof TCacheDriver)
     {
     bReturnValue=((TCacheDriver)dDriver.F).updateCache();
     dDriver.dispose();
     }
    }
   break;
  case TCacheObj.TypeDataProcess:
   TCacheProcessItem oCacheProcItem=new TCacheProcessItem(oCacheObj);
   bReturnValue=oCacheProcItem.update(oSession, sRemoteIP, sUserAgent);
   break;
  case TCacheObj.TypeCollection:
   oCacheCollection=new TCacheCollection(oCacheObj);
   bReturnValue=oCacheCollection.update(oSession,evaluator);
   break;
  default:
   // Unknown types print a stack trace and return false, so the caller skips the success
   // bookkeeping.
   System.out.println("Unknown type in TCache.updateContent.  o="+oCacheObj.toString());
   new Throwable().printStackTrace();
  }
 // On success only the State field is written to the record here; the caller's writeToDriver
 // persists the remaining fields.
 if (bReturnValue)
  {
  drvCache.putField("State",oCacheObj.Index,oCacheObj.State);
  }
 return bReturnValue;
 }
//-------------------------------------------------------------------------------
public boolean addData(String sHashID,String sTableID,String sDriverID,String sParams,String fieldType, String fieldName, int fieldIndex, Object objValue)
 {
 // Wraps the single field into one-element arrays and delegates to the array form.
 String[] strFieldType = new String[1];
 String[] strFieldName = new String[1];
 int[] intFieldIndex = new int[1];
 Object[] objValues = new Object[1];

 strFieldType[0] = fieldType;
 strFieldName[0] = fieldName;
 intFieldIndex[0] = fieldIndex;
 objValues[0] = objValue;

 return addData(sHashID,  sTableID, sDriverID, sParams, strFieldType, strFieldName, intFieldIndex , objValues);
 }
/**
 * The arrays are parallel. fieldName's length drives both loops, so the other arrays must be at
 * least that long.
 */
public boolean addData(String sHashID,String sTableID,String sDriverID,String sParams,String[] fieldType, String[] fieldName, int[] fieldIndex, Object[] objValues)
 {
 // record the time and driver of the last data submission
 tLastDataSubmission = new Date().getTime();
 LastDataSubmissionDriverID = sDriverID;

 int i=0;
 boolean success;
 // Must match the key built in getDataCollection so both reach the same record. For example, D1,
 // T1 and "A=1|B=2" give "DriverID=D1&TableID=T1&A=1&B=2".
 String sNewParams="DriverID="+sDriverID+"&TableID="+sTableID;
 if (sParams.trim().length()>0) sNewParams+="&"+charutil.replaceChar(sParams,'|','&');
 TCacheObj o=getCacheObj(TCacheObj.TypeDriver,sHashID,sNewParams);
 if (o==null) o=addCacheObj(TCacheObj.TypeDriver,sHashID,sNewParams);
 boolean bDebug=o.debugCache();
 if (bDebug)
  {
  MainWin.appendToLog("TCache", "addData", Thread.currentThread(), null, 3, "TCache:addData HashID=" + sHashID + " DriverID="+sDriverID+ " Params="+sParams);
  String sDebugString="";
  for (int j=0;j<fieldName.length; j++)
   {
   System.out.println("ArValue["+j+"]="+objValues[j]);
   sDebugString+=fieldType[j]+":"+fieldName[j]+"="+objectutil.convertToString(objValues[j]+" " ); }
  MainWin.appendToLog("TCache", "addData", Thread.currentThread(), null, 3, "TCache:addData Fields="+sDebugString);
  }
 // Field values are appended after the lookup, so they only label the performance mark and do not
 // change the cache ID.
 for (i=0; i<fieldName.length; i++)
  {
  sNewParams+="&"+fieldName[i]+"="+objValues[i];
  }
 // cache performance collection
 TPerformanceCacheMark oMark = new TPerformanceCacheMark(TCacheObj.TypeDriver,sNewParams);
 TFormulaEvaluator.Performance.addMark(oMark);
 // This only queues the data against the cache object and returns the buffer's result; sending
 // happens later in run.
 success= CacheWriteBuffer.addData(o, sTableID,fieldType,fieldName,fieldIndex,objValues);
 oMark.destroy();
 return success;
 }
//----------------------------------------------------------------------------
public TDataCollection getDataCollection(String sHashID,String sTableID,String sDriverID,String sParams)
 {
 // Unlike addData, a missing record here is logged and null is returned instead of a new record
 // being allocated.
 String sNewParams="DriverID="+sDriverID+"&TableID="+sTableID;
 if (sParams.trim().length()>0) sNewParams+="&"+charutil.replaceChar(sParams,'|','&');
 TCacheObj o=getCacheObj(TCacheObj.TypeDriver,sHashID,sNewParams);
 if (o==null)
  {
  MainWin.appendToLog("TCache", "getPendingDataSubmissions", Thread.currentThread(), null, 4, "TCache:getPendingDataSubmissions could not find CacheObj for Driver="+sDriverID+ " Params="+sParams);
  return null;
  }
 // Fetches the data still pending in the write buffer for this object, and logs when none is
 // found.
 TDataCollection r=CacheWriteBuffer.getDataCollection(o);
 if (r==null)
  {
  MainWin.appendToLog("TCache", "getPendingDataSubmissions", Thread.currentThread(), null, 4, "TCache:getPendingDataSubmissions could not find data collection for Driver="+sDriverID+ " Params="+sParams);
  }
 return r;
 }
//---------------------------------------------------------------------++-----------
public void purgeExpiredObjects(boolean pbForce)
 {
 if (TCacheObj.DebugCache) MainWin.appendToLog("TCache","purgeExpiredObjects",Thread.currentThread(),null,10,"TCache:purgeExpiredObjects started.  "+hashObjects.size()+" objects in collection");
 int i;
 int iPurgeCount=0;
 // objects not accessed within the last 30 days are expired
 Date tExpired=new Date(new Date().getTime()-1000L*60*60*24*30);
 long t=tExpired.getTime();

 int iRecordCount = drvCache.getRecordCount();
 for (i=0; i < iRecordCount; i++)
  {
  // Only used records whose task is disabled are candidates, so records with an enabled task are
  // never purged. pbForce purges every candidate regardless of its last access.
  if ( (Boolean)drvCache.getField("Used", i) )
   {
   Boolean lTaskEnabled = (Boolean)drvCache.getField("Task.TaskEnabled", i);
   if ( !lTaskEnabled)
    {
    Date dLastAccess=(Date)drvCache.getField("Last_Access",i);
    boolean bExpired=(pbForce || dLastAccess.getTime()<t);
    if (bExpired)
     {
     // Deletes the content file and its ".txt", "+" and "_param.txt" companions, marks the record
     // unused and drops it from the index. A later lookup then misses, and addCacheObj allocates a
     // new record.
     String sID=(String)drvCache.getField("ID",i);
     TCacheObj o= new TCacheObj(sID, i);
     String sFilename = o.getContentFilename();
     dosutil.deleteFile(sFilename);
     dosutil.deleteFile(sFilename + ".txt");
     dosutil.deleteFile(sFilename + "+");
     dosutil.deleteFile(sFilename + "_param.txt");
     drvCache.putField("Used",i,new Boolean(false));
     hashObjects.remove(sID);
     iPurgeCount++;
     }
    }
   }
  }
 drvCache.clearBuffer();
 MainWin.appendToLog("TCache","purgeExpiredObjects",Thread.currentThread(),null,10,"TCache:purgeExpiredObjects removed "+iPurgeCount+" objects");
 }
//----------------------------------------------------------------------------
public void run()
 {
 // Polls the write buffer every 100 ms and sends whenever it holds data. Exceptions from sleep are
 // ignored, so only Terminate stops the loop.
 while (!Terminate)
  {
  if (CacheWriteBuffer.containsData())
   {
   if (TCacheObj.DebugCache) MainWin.appendToLog("TCache", "run", Thread.currentThread(), null, 3, "TCache:run sending data");
   CacheWriteBuffer.sendData();
   }
  try {Thread.sleep(100);}
  catch (Exception e) {;}
  }
 }
}
