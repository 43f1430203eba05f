/*
 * Buffers accepted client sockets in a shared list and starts a listener script for each one from
 * a low-priority background thread. Callers hand sockets in through processSocketRequest, which
 * turns them away once 21 or more are already waiting. The run thread repeatedly takes the list
 * head, starts a TExecScript bound to that socket and removes it. It does this only while fewer
 * than 12 listener scripts and fewer than a capped number of JVM threads are active. The static
 * last-loop stamp lets isFunctioning detect a stalled loop, and dispose stops the loop after its
 * current pass.
 */
package utility.socketqueue;

import aspect.Aspect;
import aspect.TMainWin;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.http.THttpRequest;

public class TSocketQueue extends Thread
  {
  /**
   * Caller threads append in processSocketRequest while run reads and removes at index 0; run
   * casts each element to TSocketQueueSocket.
   */
  private List arSockets = Collections.synchronizedList(new ArrayList());
  private boolean Terminate = false;
  private String sDebugMsg = "";
  private Date dtDebug = new Date();

  /**
   * Static and shared by every instance; run stamps it on each pass and isFunctioning compares it
   * with the current time.
   */
  private static Date tmSocketQueueLastLoop = new Date();
  private static Date tmSocketQueueSentErrMsg = new Date(0l);
  private static long durationprocessSocketRequest = 0l;
  
  private boolean bAspect_Initialized = false;
  
  public TSocketQueue()
    {
    super("TSocketQueue");
    setPriority(Thread.MIN_PRIORITY);
    }

  /**
   * Terminate makes run exit at the end of its current pass and stops it from removing heads in
   * the meantime.
   */
  public void dispose()
    {
    arSockets.clear();
    Terminate = true;
    }

  public int getQueueCount()
    {
    return arSockets.size();
    }
    
  public List getQueue()
    {
    return arSockets;
    }    
    
  public void setQueue(List loadqueue)
    {
    for(int i=0; i < loadqueue.size(); i++)
      {
      arSockets.add(loadqueue.get(i));
      }
    }    
    
  public Date getLastLoopTime()
    {
    return tmSocketQueueLastLoop;
    }
  
  /**
   * Healthy only if run finished a pass within the last 60 seconds and the thread is alive; before
   * start this returns false.
   */
  public boolean isFunctioning()
    {
    Date dtActive = new Date();
    if (dtActive.getTime() - tmSocketQueueLastLoop.getTime() > 60000l)
      {
      return false; // inactive
      }
    if (!isAlive())
      {
      return false; // not running
      }    
    return true;
    }
  
  public long getDurationProcessSocketRequestDuration()
    {
    return durationprocessSocketRequest;
    }
  
  
  public void processSocketRequest(Socket socket, String ScriptID,
          String SocketName, TFormulaEvaluator FormulaEvaluator)
    {
    // The token is re-read on every call until it is true, then cached; sockets that arrive
    // earlier are returned without being queued, closed or counted.
    if(!bAspect_Initialized)
      {
      bAspect_Initialized = TMainWin.Application.getTokenValue("Aspect_Initialized").equalsIgnoreCase("true");
      if(!bAspect_Initialized) return;
      }    
    
    TFormulaEvaluator.intSocketRequests++;
        
    // From 21 queued onward, the socket is passed to THttpRequest, closed and counted as ignored.
    if(arSockets.size() > 20)
      {
      System.out.println("Error: processSocketRequest: too many sockets queues");
      TFormulaEvaluator.intSocketIgnored++;

      new THttpRequest(socket);
      try
        {
        socket.close();
        }
      catch (Exception e) {}
        
      return;
      }
    
    String SocketAddr = charutil.removeChar(socket.getRemoteSocketAddress().toString(), '/');
    String SocketIP = SocketAddr.substring(0, SocketAddr.lastIndexOf(":"));
    if(SocketIP.indexOf("127.0.0.1") < 0 && TMainWin.Application.getTokenValue("SupportIPAddresses").indexOf(SocketIP) < 0 &&
       !SocketIP.equals(TMainWin.Application.getTokenValue("ExternalIPAddress")))
      arSockets.add(new TSocketQueueSocket(socket, ScriptID, SocketName, FormulaEvaluator));      
    else
      {
      arSockets.add(new TSocketQueueSocket(socket, ScriptID, SocketName, FormulaEvaluator));
      }
    
    TFormulaEvaluator.intSocketProcessed++;
    }

  public void run()
    {
    // The limits are 12 concurrent listener scripts and 35 JVM threads, or 45 threads when not
    // running on the server.
    int iRunningMax = 12; // max running listener scripts

    int iMaxThreads = 35; // max active threads
    if(!Aspect.MainWin.isRunningOnServer())
      iMaxThreads += 10;

    int iQueued, iExecCount;
    Date tmLastLongQueue = new Date();
    Date tmSendLongQueueWarning = new Date();
    while (true)
      {
      iQueued = arSockets.size();
      iExecCount = TExecScript.countScripts("GreenLight_Client_Listener_Socket");
      if(iQueued > 0 && iExecCount < iRunningMax && Thread.activeCount() < iMaxThreads)
        {
        long tm1 = new Date().getTime();
        TFormulaEvaluator.countprocessSocketRequest++;
        
        sDebugMsg = "a_queued: " + Integer.toString(iQueued) + " scripts: " + Integer.toString(iExecCount);
        dtDebug = new Date();      
        
        // Script count and queue size are re-read after each socket, so both limits are checked
        // before every start.
        while(iQueued > 0 && iExecCount < iRunningMax && Thread.activeCount() < iMaxThreads)
          {
          TSocketQueueSocket socket = (TSocketQueueSocket) arSockets.get(0);

          if(socket != null)
            {
            int WaitTimeMS = (int) (new Date().getTime() - socket.timeAdded.getTime());
            TFormulaEvaluator.intSocketQueueTime += WaitTimeMS;

            try
              {
              // A closed socket, or one whose getInputStream throws, is dropped without starting a
              // script.
              if(socket.socket.isClosed() || socket.socket.getInputStream() == null)
                {
                System.out.println("removing closed socket from queue");
                }
              else
                {
                sDebugMsg = "process: " + socket.RemoteIP;
                dtDebug = new Date();                
                TExecScript execScript = new TExecScript(socket.ScriptID, null, socket.FormulaEvaluator);
                execScript.setSocket(socket.socket, socket.SocketName);

                execScript.start();
                }
              }
            catch(Exception e)
              {
              System.out.println("socket inputstream is null");
              }
            }

          // The head is removed whether or not a script started, so a dead socket cannot stall the
          // queue; while terminating, nothing is removed.
          if (!Terminate && arSockets.size() > 0)
            arSockets.remove(0);
          
          iQueued = arSockets.size();
          iExecCount = TExecScript.countScripts("GreenLight_Client_Listener_Socket");
          }
        tmLastLongQueue = new Date();
        
        sDebugMsg = "b_queued: " + Integer.toString(iQueued) + " scripts: " + Integer.toString(iExecCount);
        dtDebug = new Date();        
        
        durationprocessSocketRequest += (tmLastLongQueue.getTime() - tm1);
        }
      else
        {
        // With more than 10 waiting and no room to start, a state dump fires on every 100 ms pass,
        // but only once the program has run for over five minutes.
        if(iQueued > 10)
          {
          long tminelapsed = (new Date().getTime() - Aspect.MainWin.ProgramStartTime.getTime());
          
          if (tminelapsed > 5*60*1000l ) // 5 minutes
            {
            Aspect.MainWin.dumpState("TSocketQueue", "Too many threads");
            }
          }
        
        try
          {
          Thread.sleep(100); // let others have a chance
          }
        catch(Exception e) {}

        if(iQueued > 0)
          {
          // tmLastLongQueue is set when a drain pass ends or when run starts; if sockets have
          // waited 5 seconds past that, a log line is written at most once every 10 seconds.
          if (new Date().getTime() - tmLastLongQueue.getTime() > 5000)
            {
            sDebugMsg = "c_queued: " + Integer.toString(iQueued) + " scripts: " + Integer.toString(iExecCount);
            dtDebug = new Date();                  

            if (new Date().getTime() - tmSendLongQueueWarning.getTime() > 10000)
              {
              Aspect.MainWin.appendToLog("TSocketQueue", "run", Thread.currentThread(), null, 3,
                      "Queued sockets: " + arSockets.size() + " scriptCount: " + iExecCount + " Threads:" + Thread.activeCount());


              tmSendLongQueueWarning = new Date();
              }
            }
          }
        }
      
      sDebugMsg = "d_queued: " + Integer.toString(iQueued) + " scripts: " + Integer.toString(iExecCount);
      dtDebug = new Date();        
      
      // Stamped on idle passes too, so isFunctioning sees activity even when the queue is empty.
      tmSocketQueueLastLoop = new Date();
      if (Terminate) break;
      }
    }
  }
