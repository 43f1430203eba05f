/*
 * Keeps the application's login sessions in two places: an in-memory table keyed by session ID and
 * a binary record file with one record per session. openSessionDriver must run first, because it
 * opens the file, resolves the fourteen field descriptors by name into DSRec and loads every
 * record flagged Used into the table, noting each record's disk index. The table, file and
 * descriptors are static, so every TSession instance shares them. Later calls find sessions in the
 * table and write changed fields back to the record at the stored disk index, calling
 * clearWriteBuffer after each group of writes. The "local" session is kept apart in a static field
 * rather than in the table, and logins are checked either by the notification server or against
 * polling token values.
 */
package utility.session;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverStructRecord;
import drivers.files.TBinaryFile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.notifications.TNotification;
import utility.notifications.TNotificationServer;
import utility.security.TPasswordService;

public class TSession
{
/**
 * Both are read once when the class loads, so Aspect.MainWin and its Application must already be
 * set before TSession is first used.
 */
private static TMainWin MainWin = Aspect.MainWin;
private static TApplication Application = MainWin.Application;

/**
 * Assigned only by openSessionDriver; every method that reads or writes disk needs that call to
 * have happened first.
 */
private static TBinaryFile drvSession = null;
/**
 * The FIELD_* values index both FieldID and DSRec, so FIELD_COUNT must equal the number of names
 * in FieldID.
 */
private static int FIELD_COUNT = 14;
private static int FIELD_ID = 0;
private static int FIELD_USED = 1;
private static int FIELD_BROWSER_ID = 2;
private static int FIELD_TIME_OPENED = 3;
private static int FIELD_LAST_ACCESS = 4;
private static int FIELD_ACCESS_COUNT = 5;
private static int FIELD_HASHID = 6;
private static int FIELD_USER_AGENT = 7;
private static int FIELD_PASSWORD = 8;
private static int FIELD_IPADDRESS = 9;
private static int FIELD_CLOSED = 10;
private static int FIELD_CLOSED_TIME = 11;
private static int FIELD_CLOSED_REASON = 12;
private static int FIELD_COMPANYID = 13;

/**
 * Field names in FIELD_* order; openSessionDriver looks up each descriptor in the driver structure
 * by these names.
 */
private static String[] FieldID = { "ID", "Used", "Browser_ID", "Time_Opened", "Last_Access", "Access_Count", "HashID",
    "User_Agent", "Password", "IPAddress", "Closed", "Closed_Time", "Closed_Reason", "CompanyID" };

/**
 * Values kept in the Closed_Reason field; TSessionObj.getClosedReasonText turns them into text
 * through a lookup.
 */
public static int CLOSED_REASON_UNDEFINED = 0;
public static int CLOSED_REASON_LOGGEDOFF = 1;
public static int CLOSED_REASON_TIMEDOUT = 2;
public static int CLOSED_REASON_IPADDRCHANGED = 3;
public static int CLOSED_REASON_REPLACED = 4;

/**
 * Filled by openSessionDriver and then used by every getField and putField call in place of the
 * field names.
 */
private static TDriverStructRecord[] DSRec = new TDriverStructRecord[FIELD_COUNT];

/**
 * Maps session ID to TSessionObj; closed sessions stay here, with their Closed flag set.
 */
private static Hashtable hSession = new Hashtable();
private static String LoginPage = null;
private static String LoginPageMobile = null;
/**
 * Built lazily by getLocalSession and returned by getSession for the ID "local".
 */
private static TSessionObj StaticSession = null;

public TSession()
{
  super();
}
/**
 *	Open the binary driver for the Aspect_Session.
 *	Construct DriverStruct.
 *	Open file and read each driver record.
 *	Construct session objects and add to hashtable.
 */
public void openSessionDriver()
{
	TAppDriversObject obj = Application.AppDrivers.getAppDriversObject("Aspect_Session");
	TFormulaEvaluator fEval = new TFormulaEvaluator();

	TAppDriversObject ado = new TAppDriversObject(obj);

	// FileName holds a formula; it is evaluated, its tokens are parsed, and the result replaces
	// the buffer's contents in place.
	String sDrivername = fEval.convertToString(fEval.getFormulaValue(ado.FileName, 0, 0));
	ado.FileName.setLength(0);
	ado.FileName.append(MainWin.Application.parse_tokens(sDrivername));

	drvSession = new TBinaryFile(Application, ado, 1, false);
	// A failure here is only printed, and the code below still reads drvSession.DriverStruct and
	// the record count.
	try
	{
		drvSession.makeEditableFile();
		System.out.println("drvSession isValid=" + drvSession.isValid());
		System.out.println("drvSession Filename=" + drvSession.FileName);
	}
	catch (Exception ex)
	{
		System.out.println("Error in openSessionDriver: " + ex.toString());
	}

	// Descriptors are resolved once, so that later reads and writes go straight through
	// DSRec[FIELD_*].
	for (int i=0; i<FIELD_COUNT; i++)
	{
		DSRec[i] = drvSession.DriverStruct.getField(FieldID[i]);
	}
	int nRecords = drvSession.getRecordCount();

	for (int i=0; i<nRecords; i++)
  {
		// Only records whose Used flag is true become sessions; the casts below expect Boolean,
		// String, Date and Integer values as stored.
		if (((Boolean)drvSession.getField(DSRec[FIELD_USED], i)).booleanValue())
    {
			//ID
      String sID = (String)drvSession.getField(DSRec[FIELD_ID], i);
			//Browser ID
      String sBrowserID = (String)drvSession.getField(DSRec[FIELD_BROWSER_ID], i);
			//Time Opened
      Date dTimeOpened = (Date)drvSession.getField(DSRec[FIELD_TIME_OPENED], i);
			//Last Access
      Date dLastAccess = (Date)drvSession.getField(DSRec[FIELD_LAST_ACCESS], i);
			//Access Count
			int nAccessCount = ((Integer)drvSession.getField(DSRec[FIELD_ACCESS_COUNT], i)).intValue();
			//Company ID
			String sCompanyID = (String)drvSession.getField(DSRec[FIELD_COMPANYID], i);
			//Hash ID
      String sHashID = (String)drvSession.getField(DSRec[FIELD_HASHID], i);
			//User-Agent
      String sUserAgent = (String)drvSession.getField(DSRec[FIELD_USER_AGENT], i);
			//Password
      String sPassword = (String)drvSession.getField(DSRec[FIELD_PASSWORD], i);
			//IP Address
      String sIPAddress = (String)drvSession.getField(DSRec[FIELD_IPADDRESS], i);
			//Closed
      boolean bClosed = ((Boolean)drvSession.getField(DSRec[FIELD_CLOSED], i)).booleanValue();
			//Closed Time
      Date dClosedTime = (Date)drvSession.getField(DSRec[FIELD_CLOSED_TIME], i);
			//Closed Reason
			int nClosedReason = ((Integer)drvSession.getField(DSRec[FIELD_CLOSED_REASON], i)).intValue();

			TSessionObj sobj = new TSessionObj(sID);
			// The record number becomes the disk index, so later updates overwrite this same
			// record instead of adding a new one.
			sobj.setDiskIndex(i);
			sobj.setBrowserID(sBrowserID);
			sobj.setTimeOpened(dTimeOpened);
			sobj.setLastAccess(dLastAccess);
			sobj.setAccessCount(nAccessCount);
			sobj.setCompanyID(sCompanyID);
			sobj.setHashID(sHashID);
			sobj.setUserAgent(sUserAgent);
			sobj.setPassword(sPassword);
			sobj.setIPAddress(sIPAddress);
			sobj.setClosed(bClosed);
			sobj.setClosedTime(dClosedTime);
			sobj.setClosedReason(nClosedReason);

			// If two used records share an ID, the later one replaces the earlier in the table.
			hSession.put(sID, sobj);
		}
	}
}

/**
 * Creates the local session on the first call only, so only the first userAgent is kept; the
 * polling password is read and encrypted again on every call, so a changed token value takes
 * effect. The object is neither put in the table nor written to disk here.
 */
public static TSessionObj getLocalSession(String userAgent)
{
  if (StaticSession == null)
  {
    StaticSession = new TSessionObj("local");
    StaticSession.setTimeOpened(new Date());
    StaticSession.setHashID(Application.getAspectHashID());
    StaticSession.setUserAgent(userAgent);
    StaticSession.setPassword(TNotification.encryptPassword(
                                 Application.getTokenValue("Aspect_BackOffice_PollPasswd")));
    StaticSession.setIPAddress("127.0.0.1");
  }
  else
  {
    StaticSession.setPassword(TNotification.encryptPassword(
                                 Application.getTokenValue("Aspect_BackOffice_PollPasswd")));
  }
  return StaticSession;
}

/**
 * Hashtable rejects a null key with NullPointerException, so callers must pass a non-null ID.
 */
public boolean sessionExists(String sSessionID)
{
  return(hSession.containsKey(sSessionID));
}

/**
 * Blank IDs give null, "local" in any letter case gives the static session without counting an
 * access, and unknown IDs print every known key and give null. A found session is returned even if
 * closed; closing is checked separately through isSessionValid.
 */
public TSessionObj getSession(String sSessionID)
{
	if (sSessionID.trim().length() == 0)
  {
		return null;
	}
	if (sSessionID.equalsIgnoreCase("local"))
  {
		return StaticSession;
	}
  if (!sessionExists(sSessionID))
  {
		System.out.println("getSession returns null.  Available sessions are:");
		Enumeration enSessions = hSession.keys();
		while (enSessions.hasMoreElements())
    {
			System.out.println("\t" + (String)enSessions.nextElement());
		}
    return null;
	}

	TSessionObj sobj = (TSessionObj)hSession.get(sSessionID);
	sobj.setLastAccess(new Date());
	sobj.setAccessCount(sobj.getAccessCount() + 1);
	// Only the two changed fields are written, to the record at the session's disk index.
	drvSession.putField(DSRec[FIELD_LAST_ACCESS], sobj.getDiskIndex(),
                      sobj.getLastAccess());
	drvSession.putField(DSRec[FIELD_ACCESS_COUNT], sobj.getDiskIndex(),
                      Integer.valueOf(sobj.getAccessCount()));
	drvSession.clearWriteBuffer();

	return sobj;
}
/**
 * Clear all session data from memory and disk.
 */
public boolean clearSessions()
{
  // Sets the length of drvSession.F to zero and then empties the table; if that throws, the table
  // is left as it was and false is returned. StaticSession is not touched.
  try
  {
  	drvSession.F.setLength(0);
  	hSession.clear();
    return(true);
  }
  catch(Exception ex)
  {
    MainWin.appendToLog("TSession", "clearSessions",
                        Thread.currentThread(), ex,
                        4, "Error: " + ex.toString());
    return(false);
  }
}
/**
 * Return the open session with the same browser ID and IP address, or
 * create, store and return a new one.
 */
public TSessionObj addSession(String sHashID, String sPassword, String sUserAgent,
                        String sIPAddress, String sBrowserID)
{
  MainWin.appendToLog("TSession", "addSession",
                      Thread.currentThread(), null,
                      3, "TSession.addSession IP=" + sIPAddress +
                                         " Browser=" + sBrowserID);

  // Scans every session, skipping closed ones, and returns the first open one whose browser ID and
  // IP both match exactly. The hash ID, password and user agent passed in are then ignored, and
  // because Hashtable order is unspecified, any of several matches may be returned.
  Enumeration enKeys = hSession.keys();
  String sKey;
  while (enKeys.hasMoreElements())
  {
    sKey = (String)enKeys.nextElement();
    TSessionObj sObj = (TSessionObj)hSession.get(sKey);
    if (sObj.Closed)
    {
      continue;
    }
    if ((sObj.BrowserID.equals(sBrowserID)) &&
        (sObj.IPAddress.equals(sIPAddress)))
    {
      //Return the existing session obj if the browserID matches and the session
      //isn't closed.
      MainWin.appendToLog("TSession", "addSession",
                          Thread.currentThread(), null,
                          3, "TSession.addSession returning existing session: " + sObj.ID);
      return(sObj);
    }
  }

  TSessionObj obj = new TSessionObj(TPasswordService.generateSalt(8));
  MainWin.appendToLog("TSession", "addSession",
                      Thread.currentThread(), null,
                      3, "TSession.addSession added new session: " + obj.ID);
  obj.setTimeOpened(new Date());
  obj.setHashID(sHashID);
  obj.setUserAgent(sUserAgent);
  // Stored as given, unlike setPassword below, which encrypts before storing.
  obj.setPassword(sPassword);
  obj.setIPAddress(sIPAddress);
  obj.setBrowserID(sBrowserID);
	// DiskIndex starts at -1, so writeSessionObj allocates a new record for this session.
	hSession.put(obj.getID(), obj);
	writeSessionObj(obj);

  // Blank user agent or IP is only logged, after the session has already been stored.
  if (sUserAgent.trim().length() == 0)
  {
    MainWin.appendToLog("TSession", "addSession", Thread.currentThread(), null,
                        4, "TSession addSession() missing user-agent");
  }
  if (sIPAddress.trim().length() == 0)
  {
    MainWin.appendToLog("TSession", "addSession", Thread.currentThread(), null,
                        4, "TSession addSession() missing IP Address");
  }

	return(obj);
}
/**
 * Encrypt the given password and store it in the session.
 */
public boolean setPassword(TSessionObj obj, String sPassword)
{
  // A null session is logged and rejected; otherwise the password is encrypted and the whole
  // record is written.
  if (obj == null)
  {
    MainWin.appendToLog("TSession", "setSessionPassword",
                        Thread.currentThread(), null,
                        4, "Session is null in setSessionPassword");
    return(false);
  }

	obj.setPassword(TNotification.encryptPassword(sPassword));
	writeSessionObj(obj);

  return(true);
}

public boolean closeSession(String sSessionID, int nReason)
{
  // The session stays in the table, so it still exists for getSession, while addSession skips it
  // and isValid rejects it.
  if (!sessionExists(sSessionID))
  {
    MainWin.appendToLog("TSession", "closeSession", Thread.currentThread(), null,
                        4, "Error in CloseSession.  Cannot locate " +
                                        "session with ID: " + sSessionID);
    return(false);
  }
	TSessionObj sobj = (TSessionObj)hSession.get(sSessionID);
	sobj.setClosed(true);
	sobj.setClosedReason(nReason);
	sobj.setClosedTime(new Date());

	// Only the three closing fields are written to the session's record.
	drvSession.putField(DSRec[FIELD_CLOSED], sobj.getDiskIndex(),
                      new Boolean(sobj.Closed));
	drvSession.putField(DSRec[FIELD_CLOSED_TIME], sobj.getDiskIndex(),
                      sobj.Closed_Time);
	drvSession.putField(DSRec[FIELD_CLOSED_REASON], sobj.getDiskIndex(),
                      new Integer(sobj.Closed_Reason));

  MainWin.appendToLog("TSession", "closeSession",
                      Thread.currentThread(), null,
                      3, "CloseSession closed session with ID: " +
                                   sSessionID);

	drvSession.clearWriteBuffer();
  return(true);
}

public boolean isSessionValid(TSessionObj sobj, String sIPAddress)
{
  // A null session, such as one that getSession did not find, counts as invalid.
  if (sobj == null)
  {
    MainWin.appendToLog("TSession", "isSessionValid",
                        Thread.currentThread(), null,
                        4, "Session is null in isSessionValid");
    return(false);
  }
  return(sobj.isValid(sIPAddress));
}
/**
 * Write the session to disk, allocating a new record if it has none yet.
 */
public void writeSessionObj(TSessionObj sobj)
{
	// A negative index means there is no record yet; initializeNewRecord(true) supplies one and
	// the session keeps that index for later writes.
	int nDiskIndex = sobj.getDiskIndex();
	if (nDiskIndex < 0)
  {
		nDiskIndex = drvSession.initializeNewRecord(true);
		sobj.setDiskIndex(nDiskIndex);
	}
	drvSession.putField(DSRec[FIELD_ID], nDiskIndex, sobj.ID);
	drvSession.putField(DSRec[FIELD_BROWSER_ID], nDiskIndex, sobj.BrowserID);
	drvSession.putField(DSRec[FIELD_TIME_OPENED], nDiskIndex, sobj.TimeOpened);
	drvSession.putField(DSRec[FIELD_LAST_ACCESS], nDiskIndex, sobj.LastAccess);
	drvSession.putField(DSRec[FIELD_ACCESS_COUNT], nDiskIndex, Integer.valueOf(sobj.AccessCount));
	drvSession.putField(DSRec[FIELD_COMPANYID], nDiskIndex, sobj.CompanyID);
	drvSession.putField(DSRec[FIELD_HASHID], nDiskIndex, sobj.HashID);
	drvSession.putField(DSRec[FIELD_USER_AGENT], nDiskIndex, sobj.UserAgent);
	drvSession.putField(DSRec[FIELD_PASSWORD], nDiskIndex, sobj.Password);
	drvSession.putField(DSRec[FIELD_IPADDRESS], nDiskIndex, sobj.IPAddress);
	drvSession.putField(DSRec[FIELD_CLOSED], nDiskIndex, new Boolean(sobj.Closed));
	drvSession.putField(DSRec[FIELD_CLOSED_TIME], nDiskIndex, sobj.Closed_Time);
	drvSession.putField(DSRec[FIELD_CLOSED_REASON], nDiskIndex, new Integer(sobj.Closed_Reason));
	drvSession.clearWriteBuffer();
}

public TSessionObj processLogin(String sSessionID, String sCompanyID,
                                String sPassword)
{
  // The company ID must be at least 8 characters after trimming, because the client-side check
  // compares its first 8 characters. The lookup below goes through getSession, so a login attempt
  // also counts as an access.
  if (sSessionID.trim().length() == 0)
  {
    MainWin.appendToLog("TSession", "processLogin",
                        Thread.currentThread(), null,
                        4, "Error: TSession: Missing session ID during login");
    return(null);
  }
  if (sCompanyID.trim().length() < 8)
  {
    MainWin.appendToLog("TSession", "processLogin",
                        Thread.currentThread(), null,
                        4, "Error: Missing or invalid company ID during login: " +
                                           sCompanyID);
    return(null);
  }
  TSessionObj sobj = getSession(sSessionID);
  if (sobj == null)
  {
    MainWin.appendToLog("TSession", "processLogin",
                        Thread.currentThread(), null,
                        4, "Error: Invalid session ID during login: " +
                                     sSessionID);
    return(null);
  }

  if (MainWin.isRunningOnServer())
  {
    // Called before the static Notification_ServerSide is read; its return value is not used.
    TFormulaEvaluator.getNotificationServer();
    if (TNotificationServer.Notification_ServerSide.validateLogin(sCompanyID, sPassword))
    {
      // setPassword already writes the record, and writeSessionObj writes it again with the new
      // company ID. Closed and Closed_Reason are reset to reopen the session, but Closed_Time
      // keeps its old value.
      setPassword(sobj, sPassword);
      sobj.setCompanyID(sCompanyID);
      sobj.Closed = false;
      sobj.Closed_Reason = 0;
      writeSessionObj(sobj);
      MainWin.appendToLog("TCache", "TSession",
                          Thread.currentThread(), null,
                          3, "TSession: Login successful for session: " + sSessionID);
      return(sobj);
    }
  }
  else
  {
    String sPollingCompanyID =
           Application.getTokenValue("Aspect_BackOffice_Pref_CompanyPollingID");
    String sPollingPassword =
           Application.getTokenValue("Aspect_BackOffice_PollPasswd");

    // If the polling company ID is shorter than 8 characters, the prefix stays empty and no login
    // on this path can match.
    String sPrefix = "";
    if (sPollingCompanyID.length() >= 8)
    {
      sPrefix = sPollingCompanyID.substring(0, 8);
    }
    // Example: company ID "acme0001-7" with polling ID "ACME0001-2" matches on the prefix
    // "acme0001", ignoring case; the password must match exactly.
    if ((sCompanyID.substring(0, 8).equalsIgnoreCase(sPrefix)) &&
        (sPassword.equals(sPollingPassword)))
    {
      setPassword(sobj, sPassword);
      sobj.setCompanyID(sCompanyID);
      sobj.Closed = false;
      sobj.Closed_Reason = 0;
      writeSessionObj(sobj);
      MainWin.appendToLog("TCache", "TSession",
                          Thread.currentThread(), null,
                          3, "TSession: Login successful for session: " + sSessionID);
      return(sobj);
    }
    else
    {
      // Compares the full IDs, so in the example above "Bad company ID" is logged even when only
      // the password was wrong.
      if (!sCompanyID.equals(sPollingCompanyID))
      {
        MainWin.appendToLog("TCache", "TSession",
                            Thread.currentThread(), null,
                            3, "TSession: Login error: Bad company ID: " + sCompanyID);
      }
      if (!sPassword.equals(sPollingPassword))
      {
        MainWin.appendToLog("TCache", "TSession",
                            Thread.currentThread(), null,
                            3, "TSession: Login error: Bad password");
      }
    }
  }
  // Reached when either check fails, including a rejection by the notification server.
  MainWin.appendToLog("TCache", "getCachedContent",
                      Thread.currentThread(), null,
                      4, "TSession: Login failed for session: " + sSessionID);
  return null;
}

public String getSessionInfo(String sessionID)
{
	// An unknown ID returns the error text instead of null, so callers cannot tell failure apart
	// by a null result.
	if (!sessionExists(sessionID))
  {
    String s = "Error in getSessionInfo.  Cannot locate session with ID: " + sessionID;
    MainWin.appendToLog("TSession", "getSessionInfo", Thread.currentThread(),
                        null, 4, s);
    return(s);
  }
	TSessionObj sobj = (TSessionObj)hSession.get(sessionID);
  // The text holds every field of the session, and it is logged at level 3 before being returned.
  String sResponse = sobj.toString();
  MainWin.appendToLog("TSession", "getSessionInfo", Thread.currentThread(),
                      null, 3, sResponse);
  return(sResponse);
}
}
