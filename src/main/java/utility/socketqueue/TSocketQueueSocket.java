/*
 * Holds one queued client socket with the script, name and evaluator needed to run it, plus its
 * enqueue time, which TSocketQueue uses for wait-time totals.
 */
package utility.socketqueue;

import aspect.Aspect;

import java.net.Socket;
import java.util.Date;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TSocketQueueSocket
  {
  Socket socket;
  TFormulaEvaluator FormulaEvaluator;
  String ScriptID;
  String SocketName;
  String RemoteIP;
  Date timeAdded;
  
  TSocketQueueSocket(Socket sckt, String scid, String sname, TFormulaEvaluator formeval)
    {
    socket = sckt;
    ScriptID = scid;
    SocketName = sname;
    FormulaEvaluator = formeval;
    timeAdded = new Date();
    try
      {
      RemoteIP = socket.getRemoteSocketAddress().toString();
      RemoteIP = charutil.removeChar(RemoteIP, '/');
      RemoteIP = RemoteIP.substring(0, RemoteIP.lastIndexOf(":"));
      socket.setSendBufferSize(32768);
      socket.setReceiveBufferSize(32768);
      }
    catch(Exception e)
      {
      Aspect.MainWin.appendToLog("TSocketQueueSocket", "init", Thread.currentThread(), null, 3,
              "Error creating TSocketQueueSocket");
      }
    }
  }
