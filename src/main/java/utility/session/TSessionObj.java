/*
 * Holds one session's data in memory; its fields are package-private, so TSession reads some of
 * them directly as well as through the setters. A DiskIndex of -1 marks a session with no record
 * in the session file yet. isValid decides whether the session may be used from a given IP
 * address, and toString renders all fields as pipe-separated text for logs.
 */
package utility.session;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Date;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.dateutil;
import utility.netutil;

public class TSessionObj
{
private static TMainWin MainWin = Aspect.MainWin;
private static TApplication Application = MainWin.Application;

/**
 * Replaced by a record number when TSession loads or first writes the session.
 */
int DiskIndex = -1;
String ID = "";
String BrowserID = "";
Date TimeOpened = null;
Date LastAccess = null;
int AccessCount = 0;
String CompanyID = "";
String HashID = "";
String UserAgent = "";
String Password = "";
String IPAddress = "";
boolean Closed = false;
/**
 * Defaults to the epoch, so toString has a date to format even for a session that was never
 * closed.
 */
Date Closed_Time = new Date(0);
int Closed_Reason = 0;

public TSessionObj(String sID)
{
  super();
  ID = sID;
}

public String getID()
{
  return(ID);
}

public void setBrowserID(String sBrowserID)
{
  BrowserID = sBrowserID;
}

public String getBrowserID()
{
  return(BrowserID);
}

public void setDiskIndex(int nDiskIndex)
{
  DiskIndex = nDiskIndex;
}

public int getDiskIndex()
{
  return(DiskIndex);
}
/**
 * Called by TSession.
 */
public void setTimeOpened(Date dTimeOpened)
{
  TimeOpened = dTimeOpened;
}

public void setLastAccess(Date dLastAccess)
{
  LastAccess = dLastAccess;
}

public Date getLastAccess()
{
  return(LastAccess);
}

public void setAccessCount(int nAccessCount)
{
  AccessCount = nAccessCount;
}

public int getAccessCount()
{
  return(AccessCount);
}

public void setCompanyID(String sCompanyID)
{
	CompanyID = sCompanyID;
}

public void setHashID(String sHashID)
{
  // This setter and the user agent, password and IP setters trim their input, so a null argument
  // throws and stored values carry no surrounding blanks for the comparisons in isValid.
  HashID = sHashID.trim();
}

public void setUserAgent(String sUserAgent)
{
  UserAgent = sUserAgent.trim();
}
/**
 * Store an encrypted password.
 */
public void setPassword(String sPassword)
{
  Password = sPassword.trim();
}

public String getPassword()
{
  return(Password);
}

public void setIPAddress(String sIPAddress)
{
  IPAddress = sIPAddress.trim();
}

public void setClosed(boolean bClosed)
{
  Closed = bClosed;
}

public void setClosedTime(Date dClosedTime)
{
  Closed_Time = dClosedTime;
}

public void setClosedReason(int nClosedReason)
{
  Closed_Reason = nClosedReason;
}

public String getClosedReasonText()
{
  if (!Closed)
  {
    return("Not closed");
  }
  TFormulaEvaluator fEval = new TFormulaEvaluator();
  // Example: a Closed_Reason of 2 builds the formula lookup("Aspect_Session_Closed_Reason",2).
  String sLookupFormula = "lookup(\"Aspect_Session_Closed_Reason\"," +
                          Closed_Reason + ")";
  return((String)fEval.getFormulaValue(sLookupFormula));
}

public boolean isValid(String sCurrentIPAddress)
{
  String sMsg = "";
  // A missing user agent, password or IP is only logged and never makes the session invalid by
  // itself.
  if ((UserAgent.length() == 0) && (!ID.equalsIgnoreCase("local")))
  {
    // Blank user agents are allowed; only logged.
    MainWin.appendToLog("TSessionObj", "isValid", Thread.currentThread(), null,
                        4, "TSessionObj isValid() Missing user-agent");
  }
  if (Password.length() == 0)
  {
    MainWin.appendToLog("TSessionObj", "isValid", Thread.currentThread(), null,
                        4, "TSessionObj isValid() Allowing blank password");
  }
  if (IPAddress.length() == 0)
  {
    MainWin.appendToLog("TSessionObj", "isValid", Thread.currentThread(), null,
                        4, "TSessionObj isValid() Missing IP Address");
  }

  if (HashID.length() == 0)
  {
    sMsg = "Missing Hash ID";
  }
  else if (Closed)
  {
    sMsg = "Session is closed: " + getClosedReasonText();
  }
  else if ((ID.equalsIgnoreCase("local")) && (!IPAddress.equals("127.0.0.1")))
  {
    sMsg = "Session ID is local but IP is not.  IP=" + IPAddress;
  }
  else if ((IPAddress.length() > 0) && (!IPAddress.equals(sCurrentIPAddress)))
  {
    // Returns true at once and skips the log below.
    if (netutil.getLocalIP().equals(sCurrentIPAddress))
    {
      // Different IP, but the current IP is the local IP.
      return(true);
    }
    else
    {
      if (sCurrentIPAddress.trim().length() == 0)
      {
        System.out.println("Current IP address is blank");
        // Prints the caller's stack for tracing; the session is still rejected.
        new Throwable().printStackTrace();
      }
      sMsg = "IP address changed.  Session IP=" + IPAddress +
             " Current IP=" + sCurrentIPAddress;
    }
  }

  if (sMsg.length() == 0)
  {
    return(true);
  }
  MainWin.appendToLog("TSessionObj", "isValid", Thread.currentThread(), null,
                      4, "Invalid session [" + ID + "]: " + sMsg);
  return(false);
}

@Override
public String toString()
{
  String sResult = "Record=" + Integer.toString(DiskIndex) + "|ID=" + ID;
  if (TimeOpened == null)
  {
    sResult += "|Time Opened=null";
  }
  else
  {
    sResult += "|Time Opened=" + dateutil.formatDate(TimeOpened, "yy-MM-dd HH:mm:ss");
  }
  if (LastAccess == null)
  {
    sResult += "|LastAccess=null";
  }
  else
  {
    sResult += "|LastAccess=" + dateutil.formatDate(LastAccess, "yy-MM-dd HH:mm:ss");
  }
  sResult += "|IP=" + IPAddress + "|Pass=" + Password + "|BrowserID=" + BrowserID;
  sResult += "|AccessCount=" + AccessCount + "|CompanyID=" + CompanyID + "|HashID=" + HashID +
             "|Closed=" + Closed;
  sResult += "|Closed_Time=" + dateutil.formatDate(Closed_Time, "yy-MM-dd HH:mm:ss") +
             "|Closed Reason=" + Closed_Reason + "|User-Agent=" + UserAgent;
  return(sResult);
}
}
