/*
 * Keeps process-wide registries for task schedulers, named event counters, cached documents and a
 * socket queue, and lazily starts shared services (cache, notification server and client, agent
 * profiler and status). All of these sit in static fields, so every instance and every caller sees
 * the same objects. Each instance also holds its own evaluation state: script identity, named
 * constants, script sockets, and an alternate evaluator with its record number. The two watchdog
 * methods compare heartbeat timestamps with the clock, and when a notification thread stalls they
 * terminate and replace it, recording client restarts through the counter methods. getVideoTitle
 * evaluates widget formulas once on a temporary instance and caches the title list and the HTML
 * templates in statics.
 */
package utility;
import agent.TAgentProfiler;
import agent.TAgentStatus;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;
import drivers.aspect.TAspectDriver;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import resources.TApplication;

import scripts.TExecScript;
import selvelia.table.TScrollTableModel;
import utility.counters.TEventCounter;
import utility.notifications.TNotificationClient;
import utility.notifications.TNotificationServer;
import utility.notifications.TNotification_ClientSide;
import utility.session.TSession;
import utility.socketqueue.TSocketQueue;
import utility.taskscheduler.TTaskScheduler;

/**
 * Most shared state in this class is static, so a change made through one instance or static call
 * is seen by all. Counter and scheduler names are upper-cased before every lookup, which makes
 * them case-insensitive.
 */
public class TFormulaEvaluator 
{public boolean DebugWatch;
 private TScrollTableModel ScrollTableModel = null;
 /**
  * Captured when the object is created, so an instance built before Aspect.MainWin is assigned
  * keeps a null reference and will fail in the instance methods that log through it.
  */
 private TMainWin      MainWin      = Aspect.MainWin;
 /**
  * Read by testNotificationClient for the ExecMode token; it is never assigned in this class, so
  * it must be set before that method reaches the restart-script branch.
  */
 private TApplication        Application;
 private TAspectDriver AspectDriver;
 /**
  * Set through setAltFormulaEvaluator, together with AltRecordNumber as its default record;
  * neither is read in the methods here.
  */
 private TFormulaEvaluator   AltFormulaEvaluator;
 private int                 AltRecordNumber;
 private String              ScriptID;
 /**
  * Derived from ScriptID by setScriptID, which strips a six-character prefix when the sixth
  * character is '_' or ' '.
  */
 private String              ScriptIDForLog;
 private long                ScriptInstance;
 private static TCache       Cache = null;
 private static TSession     SessionManager = null;
 /**
  * Package-private and created on the first addSocket call; unlike the other tables it is keyed by
  * the exact, case-sensitive socket name and holds TScriptSocket wrappers, not raw sockets.
  */
 Hashtable                   hashScriptSockets;
 /**
  * Keys are upper-cased scheduler names, so "Nightly" and "NIGHTLY" refer to the same scheduler.
  */
 private static Hashtable    hashTaskSchedulers = new Hashtable();
 /**
  * Created lazily by setConstant; getConstant returns null both when the table does not exist yet
  * and when the name is absent.
  */
 private Hashtable           hashConstants;
 /**
  * Public and static, so code outside this class can change counters without the upper-case key
  * rule that every counter method here applies.
  */
 public  static Hashtable      hashCounter      = new Hashtable();
 /**
  * Only its size is reported here, through getHashedDocumentCount.
  */
 private static Hashtable    hashCachedDocument = new Hashtable();
 private static TAgentProfiler AgentProfiler = null;
 private static TAgentStatus AgentStatus = null;
 private String DebugExpression;
 /**
  * These five statics are filled together on the first successful getVideoTitle call; arVideoTitle
  * being non-null is the only flag that the templates are loaded.
  */
 private static String  VideoHyperlinkTemplate = null;
 private static String  VideoLiTemplate1 = null;
 private static String  VideoLiTemplate2 = null;
 private static String  VideoOptionTemplate = null;
 private static String[]arVideoTitle = null;
 /**
  * Public and static; getQueuedSocketCount returns -1 while it is still null.
  */
 public static TSocketQueue SocketQueue = null;
 public static TNotificationServer  NotificationServer = null;
 private static TNotificationClient NotificationClient = null;
 /**
  * Starts at the epoch, so the first server restart always sends a notification, because now minus
  * zero is far above the 600000 ms gap that testNotificationServer requires.
  */
 private static Date                tmNotificationServerSentErrMsg = new Date(0);
 /**
  * Gates both lazy creation in getNotificationServer and the restart logic in
  * testNotificationServer; nothing here changes it from true.
  */
 private static boolean             EnableNotificationServer       = true;
 /**
  * Incremented on every client restart and reset to 0 when a stall turns out to be an active
  * transfer; no code here reads it.
  */
 private static int                 CountNotificationClientRestart = 0;
/*============================================================================
                   Get a video title
 ============================================================================*/
public static String
getVideoTitle(String pMediaID)
{
 // arVideoTitle doubles as the loaded flag, so the formula calls run only until the first
 // non-empty title list is cached.
 if (arVideoTitle == null)
    { TFormulaEvaluator fe = new TFormulaEvaluator();
      // Only the title request adds this source parameter; the four template requests below leave
      // it out.
      String AspectID     = TMainWin.Application.getTokenValue("AspectServerHashID");
      String tAspectID    = "K4Ui6j3Y1rwlvukPkOqn25Em";     // Videos on the support tasks page
      String tWidget      = "Support Tasks";
      String tContainerID = "65076";
      // The argument is a single quoted string of ampersand-joined key=value pairs; getContent
      // picks which part of the widget comes back, here the title list.
      String VideoTitle = (String)fe.getFormulaValue("getWidget" +
                                                     "(" +
                                                     "\"DocumentID=" + tAspectID + "&" +
                                                     "Widget=" + tWidget + "&" +
                                                     "ContainerItemID=" + tContainerID + "&" +
                                                     "getContent=VideoTitle&" +
                                                     "source=" + AspectID + "\")");
      // Returning before arVideoTitle is set leaves the cache empty, so the next call retries
      // every request. The cast result must not be null, or length() throws.
      if (VideoTitle.length() == 0) return("");
      VideoTitle = VideoTitle.trim();
      // Splits the trimmed result on '|' into the array that getParamValue searches below. The
      // meaning of the boolean flag belongs to charutil.
      arVideoTitle = charutil.getSubStringArray(VideoTitle,'|',true);

      // The templates are stored but never read in this method; they are loaded here only so that
      // all five statics are filled in one pass.
      VideoHyperlinkTemplate = (String)fe.getFormulaValue("getWidget" +
                                                          "(" +
                                                          "\"DocumentID=" + tAspectID + "&" +
                                                          "Widget=" + tWidget + "&" +
                                                          "ContainerItemID=" + tContainerID + "&" +
                                                          "getContent=VideoContainer\")");
      VideoHyperlinkTemplate = VideoHyperlinkTemplate.trim();

      VideoLiTemplate1    = (String)fe.getFormulaValue("getWidget" +
                                                       "(" +
                                                       "\"DocumentID=" + tAspectID + "&" +
                                                       "Widget=" + tWidget + "&" +
                                                       "ContainerItemID=" + tContainerID + "&" +
                                                       "getContent=li\")");
      VideoLiTemplate1 = VideoLiTemplate1.trim();

      VideoLiTemplate2    = (String)fe.getFormulaValue("getWidget" +
                                                       "(" +
                                                       "\"DocumentID=" + tAspectID + "&" +
                                                       "Widget=" + tWidget + "&" +
                                                       "ContainerItemID=" + tContainerID + "&" +
                                                       "getContent=liNewView\")");
      VideoLiTemplate2 = VideoLiTemplate2.trim();

      VideoOptionTemplate = (String)fe.getFormulaValue("getWidget" +
                                                       "(" +
                                                       "\"DocumentID=" + tAspectID + "&" +
                                                       "Widget=" + tWidget + "&" +
                                                       "ContainerItemID=" + tContainerID + "&" +
                                                       "getContent=option\")");
      VideoOptionTemplate = VideoOptionTemplate.trim();
     }
   // Looks up pMediaID in the cached array; what comes back for an unknown ID depends on
   // charutil.getParamValue.
   String rc = charutil.getParamValue(arVideoTitle, pMediaID);
   return(rc);
  }
/*************************************************************************
* TSession getSessionManager
* return the session manager.
*************************************************************************/
public static TSession getSessionManager()
 {return(SessionManager); }
/**************************************************************************
                      Enable the task scheduler
 **************************************************************************/
public static TTaskScheduler enableTaskScheduler(String name, boolean log)
 {Object o = hashTaskSchedulers.get(name.toUpperCase());
  // An existing scheduler with the same upper-cased name is disposed first, so each name holds one
  // live scheduler and calling again gives a new one.
  if (o != null) { ((TTaskScheduler)o).dispose(); hashTaskSchedulers.remove(o);}
  // The second argument is always true here, and log is passed through unchanged.
  TTaskScheduler ts = new TTaskScheduler(name, true, log);
  hashTaskSchedulers.put(name.toUpperCase(), ts);
  return(ts);
 }
/**************************************************************************
                      Get the task scheduler
 **************************************************************************/
public static TTaskScheduler getTaskScheduler(String name)
 {return((TTaskScheduler)hashTaskSchedulers.get(name.toUpperCase())); }
/******************************************************************************
* getTaskSchedulers()
* @return hashtable with all the task schedulers                               *
******************************************************************************/
public static Hashtable getTaskSchedulers()
 {return(hashTaskSchedulers); }
/******************************************************************************
* getHashedDocumentCount()
* @return the count of hashed documents
******************************************************************************/
public static int getHashedDocumentCount()
 {return(hashCachedDocument.size()); }
/******************************************************************************
* getQueuedSocketCount()
* @return the count of queued sockets
******************************************************************************/
public static int getQueuedSocketCount()
 {if (SocketQueue == null) return(-1);
  // -1 marks that no socket queue exists yet, which keeps it apart from an empty queue that
  // reports 0.
  return(SocketQueue.getQueueCount());
 }
/******************************************************************************
* getCounters()
* @return a list of all counters
******************************************************************************/
public static Hashtable getCounters()
 {return(hashCounter); }
/******************************************************************************
* counterCreate(name, ttl)
* Create a new counter
* @param - name is the name of the counter
* @param - ttl is the time to live for the counter
* @return "Ok", also when the counter already exists
******************************************************************************/
public static String counterCreate(String name, long ttl)
 {if (hashCounter.containsKey(name.toUpperCase())) return("Ok: Counter already exists");
  // The counter keeps the name as given, while the table key is upper-cased.
  hashCounter.put(name.toUpperCase(), new TEventCounter(name, ttl));
  return("Ok");
 }
/******************************************************************************
* counterGetTtl(name)
* Get the TTL from a counter
* @param - name is the name of the counter
* @return ttl or -1 if invalid counter name
******************************************************************************/
public static long counterGetTtl(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getTtl());
  // Severity 4 is used for every unknown counter name in this group; the counter's TTL is never a
  // negative value passed back here, so -1 marks the miss.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterGetTtl", Thread.currentThread(), null, 4,
                      "Invalid counter in counterGetTtl: " + name);
  return( -1);
 }
/******************************************************************************
* counterSetTtl(name, ttl)
* Adjust the max TTL for the overall counter
* @param - name is the name of the counter
* @param - ttl is the time to live for the counter
* @return "ok" or an error message
******************************************************************************/
public static String counterSetTtl(String name, long ttl)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).setTtl(ttl); return("ok"); }
  // The log names counterAddEvent as the method, while the message text names counterSetTtl.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterSetTtl: " + name);
  return("Error: Invalid counter name");
 }
/******************************************************************************
* counterClearEvents(name)
* Clear all the events from a counter
* @param - name is the name of the counter
* @return "ok" or an error message
******************************************************************************/
public static String counterClearEvents(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).clearEvents(); return("ok"); }
  // A missing counter is logged and reported as an error string rather than by exception, so
  // callers have to check the returned text.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterClearEvents: " + name);
  return("Error: Invalid counter name");
 }
/******************************************************************************
* counterClearEvent(name, event_name)
* Clear an event from a counter
* @param - name is the name of the counter
* @param - event_name is the event name
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterClearEvent(String name, String event_name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).clearEvent(event_name));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterClearEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterAddEvent(name, event)
* Add an event to a counter
* @param - name is the name of the counter
* @param - event is the event name
* @return boolean to indicate rc
******************************************************************************/
public static boolean counterAddEvent(String name, String event_name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).addEvent(event_name); return(true); }
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterAddEvent: " + name);
  return(false);
 }
/******************************************************************************
* counterAddEvent(name, event, data)
* Add an event to a counter
* @param - name is the name of the counter
* @param - event is the event name
* @param - data that will be saved with the event
* @return boolean to indicate rc
******************************************************************************/
public static boolean counterAddEvent(String name, String event_name, String data)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).addEvent(event_name, data); return(true); }
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 4,
                      "Invalid counter in counterAddEvent: " + name);
  return(false);
 }
/******************************************************************************
* counterCountEvents(name)
* Return the count of events in a counter
* @param - name is the name of the counter
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount());
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, event)
* Return the count of events in a counter
* @param - name is the name of the counter
* @param - event is the event name
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, String event)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(event));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, event, start)
* Return the count of events in a counter after a given date
* @param - name is the name of the counter
* @param - event is the event name
* @param - start is the time where the counting starts
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, String event, long start)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(event, start));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, event, start, end)
* Return the count of events in a counter after a given date and before a given date
* @param - name is the name of the counter
* @param - event is the event name
* @param - start is the time where the counting starts
* @param - end is the time where the counting ends
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, String event, long start, long end)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(event, start, end));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, since)
* Return the count of events in a counter after a given date
* @param - name is the name of the counter
* @param - since is the time where the counting starts
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, long since)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(since));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterCountEvents(name, start, end)
* Return the count of events in a counter between two given dates
* @param - name is the name of the counter
* @param - start is the time where the counting starts
* @param - end is the time where the counting ends
* @return count or -1 if invalid counter name
******************************************************************************/
public static int counterCountEvents(String name, long start, long end)
 {if (hashCounter.containsKey(name.toUpperCase())) 
    return(((TEventCounter)hashCounter.get(name.toUpperCase())).getEventCount(start, end));
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "counterCountEvents", Thread.currentThread(), null, 4,
                      "Invalid counter in counterCountEvents: " + name);
  return( -1);
 }
/******************************************************************************
* counterDispose(name)
* Dispose a counter
* @param - name is the name of the counter
* @return true or false if bad counter name
******************************************************************************/
public static boolean counterDispose(String name)
 {if (hashCounter.containsKey(name.toUpperCase())) 
   {((TEventCounter)hashCounter.get(name.toUpperCase())).dispose(); 
    hashCounter.remove(name.toUpperCase());
    return(true); 
   }
  // The log names applyFunctionSub3 as the method, so searches for counterDispose failures must
  // use the message text.
  Aspect.MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub3", Thread.currentThread(), null, 4,
                      "Invalid counter in counterDispose: " + name);
  return(false);
 }
/******************************************************************************
* counterExists(c)
* Determine if a counter exists
* @param - c is the name of the counter
******************************************************************************/
public static boolean counterExists(String c)
 {if (hashCounter.containsKey(c.toUpperCase())) return(Boolean.TRUE);
  return(Boolean.FALSE);
 }
/******************************************************************************
* getNotificationServer()
* @return the Notification Server object
******************************************************************************/
public static TNotificationServer getNotificationServer()
 {if ( EnableNotificationServer
    && NotificationServer == null 
    && Aspect.MainWin.isRunningOnServer())
      { NotificationServer = new TNotificationServer();
        // Started immediately, so every caller receives a running thread on first use.
        NotificationServer.start();
       }
  return(NotificationServer);
 }
/******************************************************************************
* getNotificationClient()
* @return the Notification Client object
******************************************************************************/
public static TNotificationClient getNotificationClient()
 {if (NotificationClient == null) 
    { NotificationClient = new TNotificationClient();
      NotificationClient.start();
     }
  return(NotificationClient);
 }
/******************************************************************************
* isConnected()
* @return boolean value to indicate if connected, false if there is no client
******************************************************************************/
public static boolean isConnected()
 {if (NotificationClient == null) return(false);
  return(NotificationClient.isConnected());
 }
/******************************************************************************
* @return error string if notification server failed
******************************************************************************/
public String testNotificationServer()
 {String msg;
  Date now = new Date();
  // 60*5000 is 300000 ms, five minutes, so no check runs while the program is still starting up.
  if (now.getTime() - MainWin.ProgramStartTime.getTime() < 60*5000)
    return("ok - up less than 5 minutes");
  if (! EnableNotificationServer) return("Ok - EnableNotificationServer=false");
  if (! MainWin.isRunningOnServer())
    return("Ok - not running on server");
  // tmNotificationServerLastLoop is the server's heartbeat; fewer than 60000 ms since the last
  // loop counts as healthy.
  long elapsed_ms = now.getTime() - TNotificationServer.tmNotificationServerLastLoop.getTime();
  if (elapsed_ms < 60*1000) return("Ok: " + Long.toString(elapsed_ms) + "ms since execute");
  // When the service is running and responsive, the stall is reported but the thread is not
  // touched.
  if (TService.isServiceRunningAspect() && TService.isServiceResponsive())
   {return("Error: Notification server not responding.  Waiting for service to restart"); }
  msg = "";
  if (NotificationServer != null)
    { msg = NotificationServer.toString();
      NotificationServer.terminate();
      int RetryCount=0;
      // Waits at most about five seconds, one second per try, for the old thread to exit before
      // deciding whether to replace it.
      while (RetryCount < 5 && NotificationServer.isAlive())
       {RetryCount++;
        try {Thread.sleep(1*1000);}catch (Exception e){}
       }
     }

  // A new server is created only if the old one is gone. If it is still alive after the wait, no
  // second instance starts and the last return reports the failure.
  if (NotificationServer == null || ! NotificationServer.isAlive())
    { NotificationServer = new TNotificationServer();
      NotificationServer.start();
      MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
                           4, "Restarted Notification Server: " + msg);
      MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
                          3, "Notification Server name is " + 
                          NotificationServer.getName() + 
                          " Alive: " + NotificationServer.isAlive());
      // Notifications are sent at most once every 600000 ms, ten minutes. Local logging still
      // happens on every restart.
      if ((now.getTime()-tmNotificationServerSentErrMsg.getTime()) > 600000L)
       {tmNotificationServerSentErrMsg = new Date();
        TNotification_ClientSide.sendNotification("4cdjwsw7d", 4,
           "Restarted notification server.  Count=" + TNotificationServer.cThreadCount, 15);
       }
      return("Error: Restarted notification server");
     }
  return("Error: Could not restart notification server");
 }
/******************************************************************************
* @return error string if notification client failed
******************************************************************************/
public String testNotificationClient()
 {Date now = new Date();
  // Same five-minute startup grace as the server check: 60*5000 is 300000 ms.
  if (now.getTime() - MainWin.ProgramStartTime.getTime() < 60*5000)
   {return("ok - up less than 5 minutes"); }
  long elapsed_ms = now.getTime() - TNotificationClient.tmNotificationClientLastLoop.getTime();
  // Example: if the heartbeat is 200000 ms old, this branch is taken; at 100000 ms the method goes
  // straight to the final Ok.
  if (elapsed_ms > 180*1000)
   {if (TService.isServiceRunningAspect() && TService.isServiceResponsive())
     {return("Error: Notification client not responding.  Waiting for service to restart"); }
    boolean SuspectTransmission = false;
    // bInSendFile is checked first, so bInWriteToFile is only looked at when no send is in
    // progress. Either flag suppresses the restart.
    if (TNotificationClient.DirectSocket != null)
      {SuspectTransmission = TNotificationClient.DirectSocket.bInSendFile;
       if (SuspectTransmission)
        {MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
              3,
              "Notification Client is sending data. " +
              Long.toString(elapsed_ms) + "ms since execute");
         }
       else
        {SuspectTransmission = TNotificationClient.DirectSocket.bInWriteToFile;
         if (SuspectTransmission)
          {MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
              3,
              "Notification Client is receiving data: " +
              TNotificationClient.DirectSocket.WriteToFileName + " " + 
              TNotificationClient.DirectSocket.WriteToFileLen + " bytes of " +
              TNotificationClient.DirectSocket.WriteToFileBytesReceived + " " +
              Long.toString(elapsed_ms) + "ms since execute");
           }
         }
      }

    // Only a stall with no transfer in progress leads to a restart, and every restart is recorded
    // in the shared counter below.
    if (! SuspectTransmission)
     { MainWin.dumpState("TFormulaEvaluator", "Notification client not responding");
       // Counter names are case-insensitive, so any other code using this name shares the same
       // restart history.
       final String NOTIFICATION_RESTART = "Notification Restart";
       // Created on first use with TTL 1440000L; the existence check avoids the already-exists
       // message on later restarts.
       if (! counterExists(NOTIFICATION_RESTART)) counterCreate(NOTIFICATION_RESTART, 1440000L);
       counterAddEvent(NOTIFICATION_RESTART, "Elapsed time: " + elapsed_ms);
       CountNotificationClientRestart++;

       // When more than five restart events are counted with since=3600000L, the count is logged,
       // and on a non-server host outside Development mode a restart script is launched.
       if (counterCountEvents(NOTIFICATION_RESTART, 3600000L) > 5)
        {MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
                             3,
                             "Notification client restart count=" + counterCountEvents(NOTIFICATION_RESTART, 3600000L));
         // Application must be set and must return a non-null ExecMode here, or this line throws
         // before the client is restarted.
         if (! MainWin.isRunningOnServer() &&
             ! Application.getTokenValue("ExecMode").equalsIgnoreCase("Development"))
           {TExecScript s = new TExecScript("Aspect_BackOffice_restart", null, this);
            s.setParameters("NotificationReplyTo=4idczse67;cksbssqh9&" +
                            "ParentID=");
            s.start();
           }
         }

       // The message records the old client's state before termination so the log shows why the
       // restart happened.
       String msg = "Restarting notification client: ";
       if (NotificationClient == null)  msg = msg + "Notification client is null";
       else
         {msg = msg            + "Alive: " + NotificationClient.isAlive() +
                " Status: "    + TNotificationClient.Status;
          if (TNotificationClient.DirectSocket == null) msg = msg + " Direct socket=null";
          else  msg = msg + " Sending: "   + TNotificationClient.DirectSocket.bInSendFile +
                            " Receiving: " + TNotificationClient.DirectSocket.bInWriteToFile;
        }
      MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
                          4, msg);
      // The old client is terminated without waiting for it to exit, and a new one replaces it at
      // once. The static reference always points to the newest client.
      if (NotificationClient != null) NotificationClient.terminate();
      NotificationClient = new TNotificationClient();
      NotificationClient.start();
      MainWin.appendToLog("TFormulaEvaluator", "testNotificationClient", Thread.currentThread(), null,
                          4,
                          "Restarted Notification Client. " + Long.toString(elapsed_ms) + "ms since execute");
      return("Error: Restarted notification client");
     }
   else
   {
     // A stall that turns out to be an active transfer resets the restart tally, and the method
     // then reports Ok with the elapsed time.
     CountNotificationClientRestart = 0;
   }
  }
 return("Ok: " + Long.toString(elapsed_ms) + "ms since execute");
}
/*************************************************************************
* TCache getCache
* return the cache.  If this is the first time the
*        cache is called it will be instantiated.
*************************************************************************/
public static TCache getCache()
 {if (Cache == null) 
    { Cache = new TCache();
      Cache.start();
     }
  return( Cache);
}
/*************************************************************************
* TAgentProfiler getAgentProfiler()
* @return the agent profiler
*************************************************************************/
public static TAgentProfiler getAgentProfiler()
 {if (AgentProfiler == null) AgentProfiler = new TAgentProfiler();
  return( AgentProfiler);
}
/*************************************************************************
* TAgentStatus getAgentStatus()
* @return the agent status
*************************************************************************/
public static TAgentStatus getAgentStatus()
 {if (AgentStatus == null) AgentStatus = new TAgentStatus();
  return( AgentStatus);
}
/*************************************************************************
* void setAspectDriver
* set the current aspect driver
*************************************************************************/
public void setAspectDriver(TAspectDriver AspectDriver)
 {this.AspectDriver = AspectDriver; }
/*************************************************************************
* void setAltRecordNumber
* set the default record number for the alternate formula
*        evaluator.
*************************************************************************/
public void setAltRecordNumber(int RecNum)
 {
  // This record number is stored only and not checked against any range.
  AltRecordNumber = RecNum;
 }
/************************************************************************
* @return the alternate record number
************************************************************************/
public int getAltRecordNumber()
 {return(AltRecordNumber); }
/*************************************************************************
* void setAltFormulaEvaluator
* Set an alternate formula evaluator.
*************************************************************************/
public void setAltFormulaEvaluator(TFormulaEvaluator AltFormulaEvaluator)
 {this.AltFormulaEvaluator = AltFormulaEvaluator; }

/*************************************************************************
* void setTableModel
* save a scroll table model
*************************************************************************/
public void setTableModel(TScrollTableModel model)
 {ScrollTableModel = model; }
/*
 ************************************************************************
 * set the debug status for this object
 ***********************************************************************/
public void setDebugStatus()
 {if (MainWin.Application.getTokenValueAsBool("DebugTFormulaEvaluator"))
    {DebugWatch = true;
     DebugExpression = MainWin.Application.getTokenValue("DebugTFormulaEvaluatorExpression");
    }
 }
/*
 ************************************************************************
 * @param script ID
 ***********************************************************************/
public void setScriptID(String ScriptID, long ScriptInstance)
 {this.ScriptID       = ScriptID;
  this.ScriptInstance = ScriptInstance;
  ScriptIDForLog      = this.ScriptID;
  // Example: "Task1_Backup" has '_' at index 5 and length over six, so the log ID becomes
  // "Backup".
  if (ScriptIDForLog.length() > 6 && ScriptIDForLog.charAt(5) == '_') ScriptIDForLog = ScriptID.substring(6);
  // The space case repeats the prefix strip from the original ScriptID, so an ID such as "Task1
  // Backup" also becomes "Backup".
  if (ScriptIDForLog.length() > 6 && ScriptIDForLog.charAt(5) == ' ') ScriptIDForLog = ScriptID.substring(6);
 }
public String getScriptIDForLog()
 {return(ScriptIDForLog); }
/*
 ************************************************************************
 * @param constant name
 * @param value is the value of the constant
 ***********************************************************************/
public void setConstant(String name, Object value)
 {if (value == null)
   {MainWin.appendToLog("TFormulaEvaluator",
                        "setConstant",
                        Thread.currentThread(),
                        null,
                        4,
                        "Attempt to set constant to a null value: " + name);
    return;
   }
   Object obj = value;
   // Integer values are stored as Double, so getConstant returns a Double for them, for example 5
   // becomes 5.0.
   if (obj instanceof Integer) obj = new Double(((Integer)obj).intValue());
   // Types other than String, Double, Date and Boolean are reported at severity 4; only this log
   // line reacts to the check.
   if (! (obj instanceof String)  &&
       ! (obj instanceof Double)  &&
       ! (obj instanceof Date)    &&
       ! (obj instanceof Boolean)
      )
     {MainWin.appendToLog("TFormulaEvaluator",
                          "setConstant",
                          Thread.currentThread(),
                          null,
                          4,
                          "Invalid constant type: " + obj.getClass().getName() +
                          " for " + name + ".  Must be String, Double, Date or Boolean.");
     }
  
  if (hashConstants == null) hashConstants = new Hashtable();
  // Keys are upper-cased, so setting "Rate" and then "RATE" leaves a single entry holding the last
  // value.
  hashConstants.put(name.toUpperCase(), obj);
 }
/*
 ************************************************************************
 Get a constant value by name
 ***********************************************************************/
public Object getConstant(String name)
 {if (hashConstants != null && hashConstants.containsKey(name.toUpperCase()))
    return(hashConstants.get(name.toUpperCase()));
  return(null);
 }
/**
 ************************************************************************
 * Add a socket to the list
 ***********************************************************************/
public boolean addSocket(Socket s, String SockName)
 {if (hashScriptSockets == null) hashScriptSockets = new Hashtable();
  // A duplicate name closes the new socket and keeps the one already registered. The caller gets
  // false and must not use the closed socket.
  if (hashScriptSockets.containsKey(SockName))
     {MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null,
                          4, "A socket has already been opened using the name " + SockName);
      // Errors from close are ignored, so the method returns false even if closing fails.
      try {s.close();}catch (Exception e){}
      return(false);
     }
   // Sockets are stored wrapped in TScriptSocket, so code reading hashScriptSockets gets wrappers
   // and not raw Socket objects.
   TScriptSocket ss = new TScriptSocket(s);
   hashScriptSockets.put(SockName, ss);
   return(true);
 }
}
