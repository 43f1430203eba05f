package utility;
import agent.TSensor;
import agent.TSensorList;

import analytics.TAnalytics;

import aspect.Aspect;
import aspect.TMainWin;

import cache.TCache;
import cache.TCacheWidget;

import collections.TComboBoxColl;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;
import drivers.aspect.TPackage;
import drivers.external_data.TExternalData;
import drivers.files.TBinaryBuffer;
import drivers.files.TBinaryFileBuffer;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import metrics.TMetricMeasurement;
import metrics.TMetricMeasurementQueue;
import metrics.TStaticPageQueue;

import networking.dnsserver.TDnsServerSocket;

import pub.exec;
import resources.TApplication;

import scripts.TExecScript;

import utility.asciifiles.TAsciiInput;
import utility.backoffice.invutil;
import utility.google.analytics_2;
import utility.notifications.TNotification;
import utility.notifications.TNotificationClient;
import utility.notifications.TNotificationServer;
import utility.paypal.TPaypalManager;
import utility.security.TPasswordService;
import utility.session.TSession;
import utility.session.TSessionObj;

public class TFormulaEvaluator {
    private TMainWin MainWin = Aspect.MainWin;
    private TApplication Application;
    private TDriverInterface F;
    private long ScriptInstance;
    private static TCache Cache = null;
    private static TSession SessionManager = null;
    Hashtable hashScriptSockets;
    private static Hashtable hashSystemDrivers = new Hashtable();
    private static TMetricMeasurementQueue MetricMeasurementQueue = new TMetricMeasurementQueue();
    private static TStaticPageQueue StaticPageQueue = new TStaticPageQueue();
    private static TAnalytics Analytics = null;
    private static TPaypalManager PaypalManager = null;
    private static String VideoHyperlinkTemplate = null;
    private static String VideoLiTemplate1 = null;
    private static String VideoLiTemplate2 = null;
    private static String VideoOptionTemplate = null;
    private static String[] arVideoTitle = null;
    private static String[] SupportTaskInfo = null;
    private static String SupportTaskContainer = null;
    private static String SupportTaskLI = null;
    public static TNotificationServer NotificationServer = null;
    private static TNotificationClient NotificationClient = null;
    private static Hashtable HashStoreID = null;
    private static String lastTagIsSubOfCollectionID = "";
    private static long lastTagIsSubOfCallTime = 0;
    private static TComboBoxColl lastsubTagIsSubOfColl = null;
    private static String lastTagChainCollectionID = "";
    private static String lastTagChainDriverParams = "";
    private static long lastTagChainCallTime = 0;
    private static TComboBoxColl lastTagChainColl = null;
    private static String lastTagChainValuesCollectionID = "";
    private static String lastTagChainValuesDriverParams = "";
    private static long lastTagChainValuesCallTime = 0;
    private static TComboBoxColl lastTagChainValuesColl = null;
    private static Hashtable hashGetDailySalesValue = new Hashtable();
    private static long lastGetDailySalesValue = 0;

    /**
     * Evaluates the built-in formula functions numbered 669 to 813.
     */
    public Object applyFunctionSub4(Hashtable hashtable, int FunctionID, ArrayList FormulaElements, int ArgIndex, int ArgCount, StringBuilder StringArg, TDriverStructRecord StructRecord) {
        Object Result = null;
        int i = FormulaElements.size();
        String[] subParams;
        String sArgs;
        switch (FunctionID) {
            case 669: //getWidgetByProxy
                Application.setTokenValue("getWidgetByProxy", Long.toString(new Date().getTime()));
                if (i > 3) {
                    String sServerIPAddress = convertToString(hashtable.get(FormulaElements.get(0)));
                    TScriptSocket Socket = getScriptSocket(sServerIPAddress, false);
                    if (Socket != null) {
                        hashScriptSockets.remove(sServerIPAddress);
                        String sRemoteIP = convertToString(hashtable.get(FormulaElements.get(1)));
                        String sUserAgent = convertToString(hashtable.get(FormulaElements.get(2)));
                        String sCookie = convertToString(hashtable.get(FormulaElements.get(3)));
                        sArgs = Socket.getRequestArguments();
                        if (!(("&" + sArgs).toUpperCase()).contains("&DOCUMENTID=") && sArgs.toUpperCase().contains("VIEWID")) {
                            String sSource = charutil.getElementValue(sArgs,"Source",'&');
                            if (!sSource.equalsIgnoreCase(TMainWin.Application.getAspectHashID())) {
                                String sViewID = charutil.getElementValue(sArgs,"ViewID",'&');
                                TComboBoxColl Coll = Application.AppCollections.getCollection("Greenlight_UI_View_Params_by_ID");
                                String sParams = (String) Coll.getValueOfKey(sViewID);
                                if (sParams != null) {
                                    sArgs = sParams + "&" + sArgs;
                                }
                            }
                        }
                        if (sArgs.toUpperCase().contains("GET_RUNNING_SCRIPTS")) {
                            MainWin.appendToLog("TNotification_ClientSide", "addNotification", Thread.currentThread(), null, 3, "Notification Client+: getWidgetByProxy " + sArgs);
                        }
                        String sDocumentID = "", sWidget = "", sContainerItemID = "", sViewID = "", sAction = "", sCompanyID = "", sPassword = "", sTargetPage = "";
                        String sSessionID = "", sWebID = "";
                        boolean bDevicePoll = false;
                        subParams = charutil.getSubStringArray(sArgs, '&', false);
                        sDocumentID = charutil.getParamValue(subParams, "DocumentID").trim();
                        sWidget = charutil.replaceChar(charutil.getParamValue(subParams, "Widget").trim(), '+', ' ');
                        sContainerItemID = charutil.getParamValue(subParams, "ContainerItemID").trim();
                        sViewID = charutil.getParamValue(subParams, "ViewID").trim();
                        sAction = charutil.getParamValue(subParams, "Action").trim();
                        sCompanyID = charutil.getParamValue(subParams, "c").trim();
                        sPassword = charutil.getParamValue(subParams, "p").trim();
                        if (sCookie.trim().length() == 0) {
                            sCookie = charutil.getParamValue(subParams, "cookie").trim();
                        }
                        bDevicePoll = (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Login")) || (sWidget.equalsIgnoreCase("Login - Mobile"));
                        boolean bIsMobile = charutil.boolval(charutil.getParamValue(subParams, "EditContainer").trim());
                        String sCloseSession = charutil.getParamValue(subParams, "CloseSession").trim();
                        boolean bCloseSession = sCloseSession.length() > 0;
                        if (bCloseSession) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Closing session: " + sCloseSession);
                            SessionManager.closeSession(sCloseSession, TSession.CLOSED_REASON_LOGGEDOFF);
                        }
                        TSessionObj SessionObj = null;
                        boolean bLocalSession = false;
                        if (sCookie.length() == 0 && (sRemoteIP.trim().equals("127.0.0.1") || sRemoteIP.trim().equals(netutil.getLocalIP()))) {
                            SessionObj = TSession.getLocalSession(sUserAgent);
                            bLocalSession = true;
                        } else {
                            boolean bRobotAccess = false;
                            if (Application.getTokenValue("Aspect_BackOffice_PollPasswd").trim().length() == 0) {
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            } else if (bRobotAccess && sRemoteIP.equals("127.0.0.1")) {
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            } else if (sCookie.length() > 0) {
                                String sCookieParams[] = charutil.getSubStringArray(sCookie, ';', false);
                                sSessionID = charutil.getParamValue(sCookieParams, "session").trim();
                                if (sSessionID.equalsIgnoreCase("local")) {
                                    sSessionID = "";
                                }
                                sWebID = charutil.getParamValue(sCookieParams, "WebID").trim();
                                SessionObj = SessionManager.getSession(sSessionID);
                            } else if (!charutil.suppressMsg(sArgs)) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Error: No session cookie");
                            }
                        }
                        boolean bRegPage = sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2012");
                        boolean bSubmitLoginException2 = TNotification.isLoginException(sDocumentID, sWidget, sContainerItemID, sViewID, subParams);
                        if (SessionObj == null || !SessionManager.isSessionValid(SessionObj, sRemoteIP)) {
                            if (bRegPage) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Processing registration page");
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            }
                            if (bSubmitLoginException2) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Using local session for exception");
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            }
                        }
                        boolean bSrsRegPage = false;
                        if (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2017")
                                && (sContainerItemID.equalsIgnoreCase("510954") || sContainerItemID.equalsIgnoreCase("760502") || sContainerItemID.equalsIgnoreCase("498428"))) {
                            bSrsRegPage = true;
                            if (SessionObj == null) {
                                SessionObj = TSession.getLocalSession(sUserAgent);
                            }
                        }

                        if (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2017") && sAction.equalsIgnoreCase("getSessionID")) {
                            TSessionObj NewSessionObj = SessionManager.addSession(Application.getAspectHashID(), "", sUserAgent, sRemoteIP, sWebID);
                            TSessionObj sessionObj = SessionManager.processLogin(NewSessionObj.getID(), sCompanyID, sPassword);
                            if (sessionObj == null) {
                                NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Invalid Session");
                            } else {
                                NotificationClient.getProxyHandler().sendResponse(Socket, sessionObj.getID());
                            }
                            Result = true;
                            break;
                        }
                        if (sDocumentID.equalsIgnoreCase("K4Ui6j3Y1rwlvukPkOqn25Em") && sWidget.equalsIgnoreCase("Registration 2017") && sAction.equalsIgnoreCase("closesession")) {
                            if (SessionObj != null) {
                                if (!SessionObj.getID().equalsIgnoreCase("local")) {
                                    if (SessionManager.closeSession(SessionObj.getID(), TSession.CLOSED_REASON_LOGGEDOFF)) {
                                        NotificationClient.getProxyHandler().sendResponse(Socket, "Ok: Closed session: " + SessionObj.getID());
                                    } else {
                                        NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Unable to close session: " + SessionObj.getID());
                                    }
                                } else {
                                    NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Not closing local session");
                                }
                            } else {
                                NotificationClient.getProxyHandler().sendResponse(Socket, "Error: Can't close invalid session");
                            }
                            Result = true;
                            break;
                        }
                        if (bDevicePoll && sContainerItemID.length() == 0 && !bIsMobile) {
                            sCompanyID = charutil.getParamValue(subParams, "CompanyID").trim();
                            sPassword = charutil.getParamValue(subParams, "Password").trim();
                            if (MainWin.isRunningOnServer()) {
                                this.getNotificationServer();
                                sCompanyID = TNotificationServer.Notification_ServerSide.getFullCompanyID(sCompanyID);
                            }
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Processing login.  Company=" + sCompanyID);
                            SessionObj = SessionManager.processLogin(sSessionID, sCompanyID, sPassword);
                            if (SessionObj != null) {
                                sTargetPage = charutil.getParamValue(subParams, "TargetPage").trim();
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Login successful");
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Original Target Page: " + sTargetPage);
                                if (sTargetPage.length() > 0) {
                                    sTargetPage = charutil.tokenize(sTargetPage, false) + "&RemoteIP=" + sRemoteIP + "&user-agent=" + sUserAgent;
                                } else {
                                    sArgs = "CompanyID=" + sCompanyID + "&RemoteIP=" + sRemoteIP + "&user-agent=" + sUserAgent + "&Mobile=" + TCacheWidget.isMobileWidget(sDocumentID, sWidget);
                                    sTargetPage = (String) new TFormulaEvaluator().getFormulaValue("getHomePage(\"" + sArgs + "\")");
                                }
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "New Target Page: " + sTargetPage);
                                NotificationClient.addSocketWidgetRequest(Socket, sTargetPage, SessionObj);
                                Result = true;
                                break;
                            } else {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Login unsuccessful");
                            }
                        }
                        if (!bSubmitLoginException2 && !bRegPage && !bLocalSession && !bSrsRegPage
                                && (SessionObj == null || !SessionManager.isSessionValid(SessionObj, sRemoteIP))) {
                            if (sContainerItemID.length() == 0 && sViewID.length() == 0) {
                                //No valid session: send the login page
                                TSessionObj NewSessionObj = SessionManager.addSession(Application.getAspectHashID(), "", sUserAgent, sRemoteIP, sWebID);
                                String sLoginArgs = "Network=Greenlight&ID=getWidget&DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em" + "&Widget=" + "LogIn";
                                sLoginArgs += "&Session1=" + NewSessionObj.getID();
                                sLoginArgs += "&RemoteIP=" + sRemoteIP;
                                if (bCloseSession) {
                                    sLoginArgs += "&TargetPage=";
                                } else if (sArgs.trim().length() > 0) {
                                    sLoginArgs += "&TargetPage=" + charutil.tokenize(sArgs, true);
                                } else {
                                    sLoginArgs += "&TargetPage=";
                                }
                                if (netutil.isLocalNetworkIPAddress(sRemoteIP)) {
                                    String sPollingID = Application.getTokenValue("Aspect_BackOffice_Pref_CompanyPollingID");
                                    if (sPollingID.length() >= 8) {
                                        sPollingID = sPollingID.substring(0, 8);
                                    }
                                    sLoginArgs += "&CompanyID=" + sPollingID;
                                }
                                NotificationClient.addSocketWidgetRequest(Socket, sLoginArgs, NewSessionObj);
                            } else {
                                if (SessionObj == null) {
                                    System.out.println("sRemoteIP=" + sRemoteIP);
                                    System.out.println("sUserAgent=" + sUserAgent);
                                    System.out.println("sCookie=" + (sCookie.length() > 0 ? "(set)" : ""));
                                    System.out.println("Args=" + sArgs);
                                } else {
                                    System.out.println("sRemoteIP=" + sRemoteIP);
                                    System.out.println("sUserAgent=" + sUserAgent);
                                    System.out.println("sCookie=" + (sCookie.length() > 0 ? "(set)" : ""));
                                    System.out.println("Args=" + sArgs);
                                }
                                NotificationClient.getProxyHandler().sendResponse(Socket, "Invalid session");
                            }
                            Result = true;
                            break;
                        }
                        String sAbsoluteURL = sArgs;
                        if (sDocumentID.trim().length() == 0 && sViewID.length() == 0) {
                            netutil.isMobileDevice(sUserAgent);
                            boolean bRequestDesktop = charutil.boolval(charutil.getParamValue(subParams, "RequestDesktop").trim());
                            boolean bRequestMobile = charutil.boolval(charutil.getParamValue(subParams, "RequestMobile").trim());
                            if (bRequestDesktop) {
                                bRequestMobile = false;
                            }
                            String sHomeArgs = "RemoteIP=" + sRemoteIP + "&user-agent=" + sUserAgent + "&Mobile=" + Boolean.toString(false);
                            sAbsoluteURL = (String) new TFormulaEvaluator().getFormulaValue("getHomePage(\"" + sHomeArgs + "\")");
                        } else {
                            if (sAbsoluteURL.toUpperCase().indexOf("REMOTEIP") < 0) {
                                sAbsoluteURL += "&RemoteIP=" + sRemoteIP;
                            }
                            if (sAbsoluteURL.toUpperCase().indexOf("USER-AGENT") < 0) {
                                sAbsoluteURL += "&user-agent=" + sUserAgent;
                            }
                        }
                        String sComputerID = charutil.getParamValue(subParams, "ComputerID").trim();
                        if (sComputerID.length() > 0) {
                            sAbsoluteURL += "&ComputerID=" + sComputerID;
                        }
                        sArgs = charutil.replaceChar(sAbsoluteURL, '+', ' ');
                        sArgs += "&Session1=" + SessionObj.getID() + "&Browser1=" + SessionObj.getBrowserID();
                        NotificationClient.addSocketWidgetRequest(Socket, sArgs, SessionObj);
                        Result = true;
                        break;
                    } else { //Socket == null
                        Result = false;
                        break;
                    }
                }
                break;
            case 670: //serviceExec
                if (i > 1) {
                    String sServiceName = charutil.removeChar(convertToString(hashtable.get(FormulaElements.get(0))).trim(), ' ');
                    if (sServiceName.length() > 0) {
                        String sCommand = convertToString(hashtable.get(FormulaElements.get(1))).trim().toUpperCase();
                        if ("TEST|INSTALL|DELETE|START|STOP".indexOf(sCommand) >= 0) {
                            sArgs = "DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Notification Queries&query=prepareService&ServiceName=" + sServiceName;
                            if (getCache().getCachedContent(0, Application.getAspectHashID(), sArgs, false, "", "").startsWith("ok")) {
                                try {
                                    String sServiceBatFilePath = Application.getHomeDir() + "bin\\service\\";
                                    boolean bIs64bit = System.getenv("ProgramFiles(X86)").trim().length() > 0;
                                    String sElevatedExe = bIs64bit ? "elevate64.exe" : "elevate32.exe";
                                    ProcessBuilder b = new ProcessBuilder(sServiceBatFilePath + sElevatedExe, sServiceBatFilePath + "service.bat", sCommand);
                                    b.directory(new File(sServiceBatFilePath));
                                    System.out.println("command=" + b.command().toString());
                                    b.start();
                                    Result = "ok";
                                } catch (Exception e) {
                                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), e, 4, "Error in serviceExec: " + e.toString());
                                    Result = "Error: " + e.toString();
                                }
                            }
                        } else {
                            Result = "Invalid or missing command";
                        }
                    } else {
                        Result = "Missing service name";
                    }
                }
                break;
            case 671: //process ID of this JVM
                if (i >= 0) {
                    String sProcessName = ManagementFactory.getRuntimeMXBean().getName();
                    int nTokenPos = sProcessName.indexOf("@");
                    if (nTokenPos >= 0) {
                        String sProcessID = sProcessName.substring(0, nTokenPos);
                        int nProcessID = Integer.parseInt(sProcessID);
                        Result = (nProcessID > 0) ? new Double(nProcessID) : new Double(-1);
                    } else {
                        Result = new Double(-1);
                    }
                }
                break;
            case 672: //listServices
                if (i >= 0) {
                    String sOutput = dosutil.listServices();
                    sOutput = charutil.removeChar(sOutput, (char) 13); //carriage-return
                    //Convert LF delimited to comma-delimited
                    String[] subArgs = charutil.getSubStringArray(sOutput, '\n', false);
                    StringBuilder sb = new StringBuilder();
                    if (subArgs != null && subArgs.length > 0) {
                        for (int j = 0; j < subArgs.length; j++) {
                            sb.append(subArgs[j] + ",");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                    }
                    Result = sb.toString();
                }
                break;
            case 673: //whether a service is listed
                if (i >= 0) {
                    String sServiceName = "AspectService";
                    if (i > 0) {
                        sServiceName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    }
                    String sOutput = dosutil.listServices();
                    sOutput = charutil.removeChar(sOutput, (char) 13); //carriage-return
                    String[] subArgs = charutil.getSubStringArray(sOutput, '\n', false);
                    Result = Boolean.FALSE;
                    if (subArgs != null && subArgs.length > 0) {
                        for (int j = 0; j < subArgs.length && !(Boolean) Result; j++) {
                            if (subArgs[j].equalsIgnoreCase(sServiceName)) {
                                Result = Boolean.TRUE;
                            }
                        }
                    }
                }
                break;
            case 674: //getJavaPIDs
                if (i >= 0) {
                    ArrayList vJavaIDs = dosutil.getJavaPIDs();
                    if (vJavaIDs == null) {
                        Result = "";
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < vJavaIDs.size(); j++) {
                            sb.append(((Integer) vJavaIDs.get(j)).toString() + ",");
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        Result = sb.toString();
                    }
                }
                break;
            case 675: //serviceInstall
                if (i >= 0) {
                    Result = new Boolean(dosutil.execServiceCommand("install"));
                }
                break;
            case 676: //serviceStart
                if (i >= 0) {
                    Result = new Boolean(dosutil.execServiceCommand("start"));
                }
                break;
            case 677: //serviceStop
                if (i >= 0) {
                    TAsciiInput.getEntireFile("http://127.0.0.1:6604/Stop");
                    Result = new Boolean(dosutil.execServiceCommand("stop"));
                }
                break;
            case 678: //serviceDelete
                if (i >= 0) {
                    TAsciiInput.getEntireFile("http://127.0.0.1:6604/Stop");
                    Result = new Boolean(dosutil.execServiceCommand("delete"));
                }
                break;
            case 679: //serviceRestart
                if (i >= 0) {
                    String sServiceName = i > 0 ? convertToString(hashtable.get(FormulaElements.get(0))).trim() : "";
                    Result = new Boolean(TService.restart(sServiceName));
                }
                break;
            case 680: //downloadAspectServiceMethodsUpdate
                if (i >= 0) {
                    return new Boolean(TService.downloadAspectServiceMethodsUpdate());
                }
                break;
            case 681: //downloadAspectServiceUpdate
                if (i >= 0) {
                    return new Boolean(TService.downloadAspectServiceUpdate());
                }
                break;
            case 682:
                if (i >= 0) {
                    return new Boolean(TService.downloadAspect7Update());
                }
                break;
            case 683: //serviceLocalRestart
                if (i >= 0) {
                    TAsciiInput.getEntireFile("http://127.0.0.1:6604/Stop");
                    Result = new Boolean(dosutil.execServiceCommand("restart"));
                }
                break;
            case 684: //mapDrive
                if (i > 1) {
                    String sLetter = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sPath = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sUser = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))).trim() : "";
                    String sPasswd = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))).trim() : "";
                    Result = dosutil.mapDrive(sLetter, sPath, sUser, sPasswd);
                }
                break;
            case 685: //unMapDrive
                if (i > 0) {
                    String sLetter = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    Result = dosutil.unMapDrive(sLetter);
                }
                break;
            case 686: //countEvents
            case 687: //getAverageOccurrences
            case 688: //getTotalOccurrences
                if (i > 0) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sEventName = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    if (i == 2) {
                        Result = new Double(counterCountEvents(sCounterName, sEventName));
                    } else if (i == 3) {
                        double interval = convertToNumber(hashtable.get(FormulaElements.get(2)));
                        Result = new Double(counterCountEvents(sCounterName, sEventName, (long) interval));
                    } else if (i == 4) {
                        double interval = convertToNumber(hashtable.get(FormulaElements.get(2)));
                        double ncount = convertToNumber(hashtable.get(FormulaElements.get(3)));
                        Result = new Double(counterCountEvents(sCounterName, sEventName, (long) interval, (long) ncount));
                    }
                }
                break;
            case 689: //getHashIDFromIPAddress
                if (i > 0) {
                    if (NotificationServer != null) {
                        String sIPAddress = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                        Result = NotificationServer.getHashIDFromIPAddress(sIPAddress);
                    } else {
                        Result = "Error: Notificaiton server not initialized";
                    }
                }
                break;
            case 690: //counterGetTtl
                if (i > 0) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    Result = new Double(counterGetTtl(sCounterName));
                }
                break;
            case 691: //counterSetTtl
                if (i > 1) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    long nIntervalTtl = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = counterSetTtl(sCounterName, Long.valueOf(nIntervalTtl));
                }
                break;
            case 692: //terminate_Process
                if (i > 0) {
                    String sPID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sExe = charutil.replaceChar(dosutil.addTrailingSlash(System.getenv("windir")), '/', '\\') + "system32\\taskkill.exe";
                    String sCommand = "/T /F /PID " + sPID;
                    sCommand = sExe + " " + sCommand + "," + dosutil.addTrailingSlash(System.getenv("windir")) + ",30";
                    Result = "Terminate process: " + sPID + " Result: " + exec.launchApplication(sCommand);
                }
                break;
            case 693: //getFilespecSize
                if (i > 0) {
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    boolean bRecursive = i > 1 ? convertToBoolean(hashtable.get(FormulaElements.get(1))) : false;
                    Result = new Double(dosutil.getFilespecSize(sFilespec, bRecursive));
                }
                break;
            case 694: //getFileModified
                if (i > 0) {
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    boolean bRecursive = i > 1 ? convertToBoolean(hashtable.get(FormulaElements.get(1))) : false;
                    Result = dosutil.getFilespecModified(sFilespec, bRecursive);
                }
                break;
            case 695: //counterClearEvents
                if (i > 0) {
                    String sCounterName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sEventName = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    if (sEventName.length() == 0) {
                        Result = counterClearEvents(sCounterName);
                    } else {
                        int rc = counterClearEvent(sCounterName, sEventName);
                        if (rc >= 0) {
                            Result = "Ok: Removed " + rc + " events for " + sEventName;
                        } else {
                            Result = "Error: Unable to remove events for " + sEventName;
                        }
                    }
                }
                break;
            case 696: //isAspectServiceInstalled
                Result = new Boolean(TService.isAspect7Installed());
                break;
            case 697: //isServiceResponsive
                Result = new Boolean(TService.isServiceResponsive());
                break;
            case 698: //isServiceRunningAspect
                Result = new Boolean(TService.isServiceRunningAspect());
                break;
            case 699: //recordEvent
                if (i > 0) {
                    if (Analytics == null && (MainWin.isRunningOnServer() || MainWin.isDevelopmentMode())) {
                        Analytics = new TAnalytics();
                    }
                    if (Analytics != null) {
                        String sEventName = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                        Analytics.recordEvent(sEventName);
                        Result = Boolean.TRUE;
                    } else {
                        Result = Boolean.FALSE;
                    }
                }
                break;
            case 700: //getIncludeTag
                if (i > 0) {
                    String sType = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sResult = "";
                    if (sType.equalsIgnoreCase("ExternalDriverFilter")) {
                        sArgs = "\t<!include type:ExternalDriverFilter;\r\n";
                        sArgs += "\t\tComment: \"InputType is Text, Number, Select, Checkbox, Date, Time, DateTime or Hidden\";\r\n";
                        sArgs += "\t\tComment: \"Use single quotes in condition and expression\";\r\n";
                        sArgs += "\t\tComment: \"Double quotes can be used in all fields.  E.g. onBlur=\"alert('test')\"\";\r\n";
                        sArgs += "\t\tComment: \"Driver params are pipe-delimited and do not contain quotes\";\r\n";
                        sArgs += "\t\tInputType:\"\";\r\n";
                        sArgs += "\t\tID:\"\";\r\n";
                        sArgs += "\t\tCondition:\"not(len(trim('$value$'))=0)\";\r\n";
                        sArgs += "\t\tExpression:\"\";\r\n";
                        sArgs += "\t\tTooltip:\"\";\r\n";
                        sArgs += "\t\tHtmlParams:\"\";\r\n";
                        sArgs += "\t\tCollectionID:\"\";\r\n";
                        sArgs += "\t\tDatalist:\"\";\r\n";
                        sArgs += "\t\tSelected:\"\";\r\n";
                        sArgs += "\t\tDriverParams:\"\";\r\n";
                        sArgs += "\t\tFilter:\"\";\r\n";
                        sArgs += "\t\tSystemDriverName:\"\";\r\n";
                        sArgs += "\t>\r\n";
                        sResult = sArgs;
                    } else if (sType.equalsIgnoreCase("ExternalDriverParam")) {
                        sArgs = "\t<!include type:ExternalDriverParam;\r\n";
                        sArgs += "\t\tComment: \"InputType is Text, Number, Select, Checkbox, Date, Time or Hidden\";\r\n";
                        sArgs += "\t\tComment: \"Use single quotes in condition and expression\";\r\n";
                        sArgs += "\t\tComment: \"Double quotes can be used in htmlparams.  E.g. onBlur=\"alert('test')\"\";\r\n";
                        sArgs += "\t\tComment: \"Driver params are pipe-delimited and do not contain quotes\";\r\n";
                        sArgs += "\t\tComment: \"Use ~0x3B~ for semicolon in htmlparams to separate multiple javascript commands\";\r\n";
                        sArgs += "\t\tInputType:\"\";\r\n";
                        sArgs += "\t\tID:\"\";\r\n";
                        sArgs += "\t\tParam:\"\";\r\n";
                        sArgs += "\t\tTooltip:\"\";\r\n";
                        sArgs += "\t\tHtmlParams:\"\";\r\n";
                        sArgs += "\t\tCollectionID:\"\";\r\n";
                        sArgs += "\t\tDatalist:\"\";\r\n";
                        sArgs += "\t\tSelected:\"\";\r\n";
                        sArgs += "\t\tDriverParams:\"\";\r\n";
                        sArgs += "\t\tFilter:\"\";\r\n";
                        sArgs += "\t\tSystemDriverName:\"\";\r\n";
                        sArgs += "\t>\r\n";
                        sResult = sArgs;
                    } else if (sType.equalsIgnoreCase("Collection")) {
                        sArgs = "\t<!include type:Collection;\r\n";
                        sArgs += "\t\tComment: \"Use ~0x3B~ for semicolon in htmlparams to separate multiple javascript commands\";\r\n";
                        sArgs += "\t\tComment: \"Single or double quotes are ok in filter.  If the filter is modified using javascript,\";\r\n";
                        sArgs += "\t\tComment: \"use single quotes in the javascript.  The getHtmlSelectOptions query in the notificaiton container\";\r\n";
                        sArgs += "\t\tComment: \"converts single quotes to double quotes before calling getCollection.\";\r\n";
                        sArgs += "\t\tID:\"\";\r\n";
                        sArgs += "\t\tName:\"\";\r\n";
                        sArgs += "\t\tCollectionID:\"\";\r\n";
                        sArgs += "\t\tDataList:\"true\";\r\n";
                        sArgs += "\t\tSubmitDialogCell:\"true\";\r\n";
                        sArgs += "\t\tSelected:\"\";\r\n";
                        sArgs += "\t\tHtmlParams:\"\";\r\n";
                        sArgs += "\t\tDriverParams:\"\";\r\n";
                        sArgs += "\t\tFilter:\"\";\r\n";
                        sArgs += "\t\tSystemDriverName:\"\";\r\n";
                        sArgs += "\t\tHideSingleSelection:\"\";\r\n";
                        sArgs += "\t>\r\n";
                        sResult = sArgs;
                    } else if (sType.equalsIgnoreCase("UIParam")) {
                        System.out.println("getIncludeTag: UIParam");
                        sArgs = "DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=User Interface Params&ContainerItemID=614979&Text=true";
                        sResult = Cache.getCachedContent(0, Application.getAspectHashID(), sArgs, false, "", "", TSession.getLocalSession(""), "", "", null);
                    } else if (sType.equalsIgnoreCase("Section")) {
                        System.out.println("getIncludeTag: Section");
                        sArgs = "<!include type:widget; server:{AspectHashID}; secure:true; documentID:\"K4Ui6j3Y1rwlvukPkOqn25Em\"; widget:\"Notification Container\"; containerItemID:\"601689\"; params:\"action=getheader&Chapter=__salt__&Section=Section Name\";>\r\n";
                        sArgs += "<!-- Add content here. Set the chapter and section in the include tag above -->\r\n";
                        sArgs += "<!include type:widget; server:{AspectHashID}; secure:true; documentID:\"K4Ui6j3Y1rwlvukPkOqn25Em\"; widget:\"Notification Container\"; containerItemID:\"601689\"; params:\"action=getfooter\";>\r\n";
                        sResult = sArgs;
                    } else {
                        sResult = "Error: unrecognized type: " + sType;
                    }
                    Result = sResult;
                }
                break;
            case 701: //startDnsServer
                if (i > 0) {
                    boolean bEnable = convertToBoolean(hashtable.get(FormulaElements.get(0)));
                    if (bEnable) {
                        TDnsServerSocket.startDNSServer();
                        Result = "Ok: DNS server started";
                    } else {
                        TDnsServerSocket.stopDNSServer();
                        Result = "Ok: DNS server stopped";
                    }
                }
                break;
            case 702: //getDependencySourceState
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();

                    Result = TDriverDependency.getCurrentDependencySourceState(sArg1, sArg2);
                }
                break;
            case 703: //checkDependencyDriver
                if (i > 0) {
                    String sDependencyDriverID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDependencyKey = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    boolean bForceExecute = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;

                    String GUID = TDriverDependency.getDependencyID(sDependencyDriverID, sDependencyKey);
                    String sLastStates = TDriverDependency.getLastDependencyState(GUID);
                    String sLastSrcStates = TDriverDependency.getLastDependencySourceState(GUID);
                    String sCurrentStates = TDriverDependency.getCurrentDependencyState(sDependencyDriverID, sDependencyKey);
                    String sCurrentSrcStates = TDriverDependency.getCurrentDependencySourceState(sDependencyDriverID, sDependencyKey);
                    boolean bExecuteUpdate = bForceExecute || !sLastStates.equals(sCurrentStates) || !sLastSrcStates.equals(sCurrentSrcStates);
                    if (!bExecuteUpdate) {
                        Result = "Ok: Driver is already up to date";
                    } else {
                        TDriverDependencyQueue Queue = TAspectDriver.getDependencyQueue();
                        String Identifier = Queue.addToQueue(GUID);
                        boolean bWaitedForPriorCalls = false;
                        while (Queue.countPriorRunningUpdates(Identifier) > 0) {
                            Thread.yield();
                            if (Math.random() < 0.1) {
                                try {
                                    Thread.sleep(1);
                                } catch (Exception e) {
                                }
                            }
                            bWaitedForPriorCalls = true;
                        }
                        if (bWaitedForPriorCalls) {
                            sLastStates = TDriverDependency.getLastDependencyState(GUID);
                            sLastSrcStates = TDriverDependency.getLastDependencySourceState(GUID);
                            sCurrentStates = TDriverDependency.getCurrentDependencyState(sDependencyDriverID, sDependencyKey);
                            //Skip the update if the source state did not change while waiting
                            bExecuteUpdate = !sCurrentSrcStates.equals(TDriverDependency.getCurrentDependencySourceState(sDependencyDriverID, sDependencyKey));
                            System.out.println("Waited for prior call.  ExecuteUpdate=" + bExecuteUpdate);
                        }
                        if (bExecuteUpdate) {
                            long nTimeExecStart = new Date().getTime();
                            String sError = TDriverDependency.updateDriver(sDependencyDriverID, sDependencyKey).trim();
                            TDriverDependency.recordDependencyStates(sDependencyDriverID, sDependencyKey, sError, new Date().getTime() - nTimeExecStart);

                            if (sError.length() > 0) {
                                Result = sError;
                            } else {
                                Result = "Ok: Updated driver: " + sDependencyDriverID;
                            }
                        }
                        Queue.removeFromQueue(Identifier);
                    }
                }
                break;
            case 704: //setConstant
                if (i > 1) {
                    String sConstant = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sValue = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    setConstant(sConstant, sValue);
                    Result = "";
                }
                break;
            case 705: //getDependencyStates
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();

                    Result = TDriverDependency.getCurrentDependencyState(sArg1, sArg2);
                }
                break;
            case 706: //dependencyChanged
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();

                    String GUID = TDriverDependency.getDependencyID(sArg1, sArg2);
                    String sLastStates = TDriverDependency.getLastDependencyState(GUID);
                    String sLastSrcStates = TDriverDependency.getLastDependencySourceState(GUID);
                    String sCurrentStates = TDriverDependency.getCurrentDependencyState(sArg1, sArg2);
                    String sCurrentSrcStates = TDriverDependency.getCurrentDependencySourceState(sArg1, sArg2);
                    boolean bChanged = !sLastStates.equals(sCurrentStates) || !sLastSrcStates.equals(sCurrentSrcStates);
                    if (bChanged) {
                        Result = Boolean.TRUE;
                    } else {
                        Result = Boolean.FALSE;
                    }
                }
                break;
            case 707: // | bit or
                if (i > 1) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = new Double(nArg1 | nArg2);
                }
                break;
            case 708: // ^ bit xor
                if (i > 1) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = new Double(nArg1 ^ nArg2);
                }
                break;
            case 709: //& bit and
                if (i > 1) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = (long) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = new Double(nArg1 & nArg2);
                }
                break;
            case 710: //>> shift right arithmetic
                if (i > 0) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = i > 1 ? (long) convertToNumber(hashtable.get(FormulaElements.get(1))) : 1L;
                    Result = new Double(nArg1 >> (int) nArg2.longValue());
                }
                break;
            case 711: //<< shift left arithmetic
                if (i > 0) {
                    Long nArg1 = (long) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    Long nArg2 = i > 1 ? (long) convertToNumber(hashtable.get(FormulaElements.get(1))) : 1L;
                    Result = new Double(nArg1 << (int) nArg2.longValue());
                }
                break;
            case 712: //getStoreID
                if (i > 0) {
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(0))).trim().toUpperCase();
                    if (HashStoreID == null) {
                        HashStoreID = new Hashtable();
                    }
                    Result = null;
                    if (HashStoreID.containsKey(sFilespec)) {
                        Result = HashStoreID.get(sFilespec);
                        if (Result != null && ((String) Result).trim().length() == 0) {
                            Result = null;
                        }
                    }
                    if (Result == null) {
                        String sDrive = dosutil.getFileDrive(sFilespec);
                        String sPath = dosutil.getFileDir(sFilespec);
                        String sDir = sDrive + sPath;
                        sDir = dosutil.addTrailingSlash(sDir);
                        sDir = charutil.replaceChar(sDir, '\\', '/');
                        Result = getFormulaValue("lookup(\"Aspect_BackOffice_Store_ID_By_Directory\",\"" + sDir + "\")");
                        if (((String) Result).length() == 0) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "getStoreID lookup [" + sDir + "]=" + Result);
                        }
                        if (((String) Result).length() > 0) {
                            HashStoreID.put(sFilespec, (String) Result);
                        }
                    }
                }
                break;
            case 713: //getLastDependencyState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getLastDependencyState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 714: //getLastDependencySourceState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getLastDependencySourceState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 715: //getPreviousDependencyState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getPreviousDependencyState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 716: //getPreviousSourceDependencyState
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    Result = TDriverDependency.getPreviousDependencySourceState(TDriverDependency.getDependencyID(sDriverID, sDriverParams));
                }
                break;
            case 717: //getScriptElapsed
                TExecScript script = TExecScript.getScript(this.ScriptInstance);
                if (script == null) {
                    Result = new Double(-1);
                } else {
                    long lExecInterval = new Date().getTime() - script.getTimeStart().getTime();
                    Result = new Double(lExecInterval);
                }
                break;
            case 718://getPrevious
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    int nDayOfWeek = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 1;
                    for (int nDaysRemaining = 0; nDaysRemaining < 10; nDaysRemaining++) {
                        if (dtGregorian.get(Calendar.DAY_OF_WEEK) == nDayOfWeek) {
                            break;
                        }
                        dtGregorian.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    Result = dtGregorian.getTime();
                }
                break;
            case 719: //getNext
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    int nDayOfWeek = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 7;
                    for (int nDaysRemaining = 0; nDaysRemaining < 10; nDaysRemaining++) {
                        if (dtGregorian.get(Calendar.DAY_OF_WEEK) == nDayOfWeek) {
                            break;
                        }
                        dtGregorian.add(Calendar.DAY_OF_MONTH, +1);
                    }
                    Result = dtGregorian.getTime();
                }
                break;
            case 720: //firstDayOfMonth
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), dtGregorian.get(Calendar.MONTH), 1);
                    Result = dtGregorian.getTime();
                }
                break;
            case 721: //lastDayOfMonth
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    int nAdd = 1;
                    int iMonth = dtGregorian.get(Calendar.MONTH) + nAdd;
                    if (iMonth > 12) {
                        iMonth = 1;
                    }
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), iMonth, 1);
                    dtGregorian.add(Calendar.DAY_OF_MONTH, -1);
                    Result = dtGregorian.getTime();
                }
                break;
            case 722: //firstDayOfYear
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), 0, 1);
                    Result = dtGregorian.getTime();
                }
                break;
            case 723: //lastDayOfYear
                if (i > 0) {
                    GregorianCalendar dtGregorian = new GregorianCalendar();
                    dtGregorian.setTime(convertToDate(hashtable.get(FormulaElements.get(0))));
                    dtGregorian.set(dtGregorian.get(Calendar.YEAR), 11, 31);
                    Result = dtGregorian.getTime();
                }
                break;
            case 724://getDriverStates
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    boolean bDiagnosticCommandLineMatches = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    if (bDiagnosticCommandLineMatches) {
                        System.out.println("getDependencyStates(" + sArg1 + "," + sArg2 + ")");
                    }
                    String sTemp = TDriverDependency.getCurrentDependencyState(sArg1, sArg2, bDiagnosticCommandLineMatches) + TDriverDependency.getCurrentDependencySourceState(sArg1, sArg2, bDiagnosticCommandLineMatches);
                    sTemp = charutil.crc(sTemp);
                    Result = sTemp;
                }
                break;
            case 725://convertPrice
                if (i > 6) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    double nPrice = convertToNumber(hashtable.get(FormulaElements.get(2)));
                    double nSize = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    String sFromSize = convertToString(hashtable.get(FormulaElements.get(4))).trim();
                    double nVolPriceFactor = convertToNumber(hashtable.get(FormulaElements.get(5)));
                    String sToSize = convertToString(hashtable.get(FormulaElements.get(6))).trim();
                    Result = invutil.convertPrice(sItemID, sStoreID, nPrice, nSize, sFromSize, nVolPriceFactor, sToSize);
                }
                break;
            case 726: //setDependencyStates
                if (i > 1) {
                    String sDependencyDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sDependencyKey = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sDependencyStates = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))) : "";
                    if (sDependencyStates.trim().length() == 0) {
                        sDependencyStates = TDriverDependency.getCurrentDependencyState(sDependencyDriverID, sDependencyKey);
                    }
                    String sDependencySrcStates = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    if (sDependencySrcStates.trim().length() == 0) {
                        sDependencySrcStates = TDriverDependency.getCurrentDependencySourceState(sDependencyDriverID, sDependencyKey);
                    }
                    TDriverDependency.recordDependencyState(sDependencyDriverID, sDependencyKey, sDependencyStates, sDependencySrcStates, i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : "setDependencyStates()", 0L);
                    Result = "ok";
                }
                break;
            case 727: //updateCollectionState
                if (i > 0) {
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sBatchMode = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    String sUserMsg = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))) : "";
                    String sUserMsgID = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    Result = getCache().updateCollectionState(sCollectionID, sBatchMode, sUserMsg, sUserMsgID);
                }
                break;
            case 728: //checksum of the matching files
                if (i > 0) {
                    //Normalize the filespec list: "*.*" becomes "*" and all delimiters become ';'
                    String sJSON = charutil.replaceChar(charutil.replaceChar(charutil.replaceAllSubstrings(convertToString(hashtable.get(FormulaElements.get(0))), "*.*", "*"), ',', ';'), '|', ';');
                    String sFilespecs = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    boolean bRecursive = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    int nType = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 0;
                    String sFiles = sFilespecs.length() > 0 ? dosutil.listMatchingFiles(sJSON, 1, bRecursive, false, nType, sFilespecs) : dosutil.listMatchingFiles(sJSON, 1, bRecursive, false, nType, "");
                    String sarFilespecs[] = charutil.getSubStringArray(sFiles, '|', false);
                    if (sarFilespecs == null || sarFilespecs.length == 0) {
                        boolean bInternalHash = i > 4 ? convertToBoolean(hashtable.get(FormulaElements.get(4))) : false;
                        if (bInternalHash) {
                            Result = TPasswordService.generateSalt(4);
                        } else {
                            Result = "";
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < sarFilespecs.length; j++) {
                            long nChecksum = (long) dosutil.getChecksum(sarFilespecs[j]);
                            sb.append(Long.toString(nChecksum));
                        }
                        sFiles = sb.toString();
                        sFiles = TPasswordService.encrypt(sFiles, "123", 11).substring(0, 24);
                        Result = sFiles;
                    }
                }
                break;
            case 729://updatePerpetual
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Result = invutil.updatePerpetual(sStoreID, dtDate);
                }
                break;
            case 730://inventory_dataExists
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Result = invutil.inventoryDataExists(sStoreID, dtDate);
                }
                break;
            case 731://ifZero
                if (i > 1) {
                    Double nValue = convertToNumber(hashtable.get(FormulaElements.get(0)));
                    if (nValue == 0) {
                        Result = Boolean.FALSE;
                    } else {
                        String sStr = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                        Result = (sStr.equals("0") || sStr.length() == 0) ? false : true;
                    }
                }
                break;
            case 732: //calcPrice
                if (i > 6) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDriverParams = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    Date dtPriceDate = convertToDate(hashtable.get(FormulaElements.get(2)));
                    double nQty = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    double nPrice = convertToNumber(hashtable.get(FormulaElements.get(4)));
                    double nCount = convertToNumber(hashtable.get(FormulaElements.get(5)));
                    String sSize = convertToString(hashtable.get(FormulaElements.get(6))).trim();
                    TAspectDriver Driver = i > 7 ? getScriptDriver(convertToString(hashtable.get(FormulaElements.get(7))).trim()) : null;
                    Result = invutil.calcPrice(sDriverID, sDriverParams, dtPriceDate, nQty, nPrice, nCount, sSize, Driver);
                }
                break;
            case 733: //getInventoryQtyUOM
                if (i > 2) {
                    double nQuantity = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(0))));
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sCollID = "Aspect_BackOffice_Sizes_With_Select";
                    String sFilter = "StoreID=" + sStoreID;
                    String sTest = "lookup(\"" + sCollID + "\",\"" + sItemID + "\",0,\"" + sFilter + "\")";
                    String sOut = convertToString(getFormulaValue(sTest));
                    String sResult;
                    if (nQuantity == 1) {
                        sResult = "";
                    } else {
                        sResult = charutil.formatNumber(nQuantity, "0.##");
                    }
                    sResult += " ";
                    sResult += sOut.length() > 0 ? sOut : "Error";
                    Result = sResult;
                }
                break;
            case 734: // collectionStateChanged
                if (i > 0) {
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sTestDocumentID = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))) : "";
                    String sTestWidget = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))) : "";
                    String sTestContainerItemID = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    Result = getCache().collectionStateChanged(sCollectionID, sTestDocumentID, sTestWidget, sTestContainerItemID);
                }
                break;
            case 735: //sizesModified
                if (i > 0) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0)));
                    invutil.sizesModified(sItemID);
                    Result = "ok";
                }
                break;
            case 736: //conversionsModified
                if (i > 0) {
                    String sItemType = convertToString(hashtable.get(FormulaElements.get(0)));
                    invutil.conversionsModified(sItemType);
                    Result = "ok";
                }
                break;
            case 737: //itemConversionsModified
                if (i > 0) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0)));
                    invutil.itemConversionsModified(sItemID);
                    Result = "ok";
                }
                break;
            case 738: //getPackagesUIViewsStateChecksum
            case 739: //getPackagesUIViewsParamsStateChecksum
            case 740: //getPackagesUIViewsParamsDefinitionsStateChecksum
            case 743: //getPackagesUIViewsCategoryChecksum
                if (i >= 0) {
                    TComboBoxColl coll = null;
                    switch (FunctionID) {
                        case 738:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_State_Filename_by_ID");
                            break;
                        case 739:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_Params_State_Filename_by_ID");
                            break;
                        case 740:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_Params_Definitions_State_Filename_by_ID");
                            break;
                        case 743:
                            coll = Application.AppCollections.getCollection("Packages_UI_Views_Category_Filename_by_ID");
                            break;
                    }
                    ArrayList keys = null;
                    if (i > 0) {
                        String sKey = convertToString(hashtable.get(FormulaElements.get(0)));
                        keys = new ArrayList();
                        keys.add(sKey);
                    } else {
                        keys = coll.getKeys();
                    }
                    String sFilespec, sFilespecs[], sFiles = "";
                    for (int j = 0; j < keys.size(); j++) {
                        String sKey = (String) keys.get(j);
                        String sFilenames = (String) coll.getValueOfKey(sKey);
                        sFilespecs = charutil.getSubStringArray(sFilenames, ';', false);
                        if (sFilespecs != null) {
                            for (int i2 = 0; i2 < sFilespecs.length; i2++) {
                                sFilespec = sFilespecs[i2];
                                sFilespec = charutil.replaceChar(sFilespec, '\\', '/');
                                if (sKey.toUpperCase().startsWith("ASPECT_SOFTWARE_NET")) {
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "common/", "");
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "core/", "");
                                }
                                if (sFilespec.length() > 0) {
                                    int nPos = sFilespec.toUpperCase().indexOf(".ZIP");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    nPos = sFilespec.toUpperCase().indexOf(".JAR");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    if (dosutil.fileExists(sFilespec)) {
                                        long nChecksum = (long) dosutil.getChecksum(sFilespec);
                                        sFiles += Long.toString(nChecksum);
                                    }
                                }
                            }
                        }
                    }
                    sFiles = charutil.crc(sFiles);
                    Result = sFiles;
                }
                break;
            case 741: //setDefaultValue
                if (i == 1) {
                    String sRequestString = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (sRequestString.length() > 0) {
                        subParams = charutil.getSubStringArray(sRequestString, '&', false);
                        String sValue = charutil.getParamValue(subParams, "Value").trim();
                        String sDefaultKeys[] = {charutil.getParamValue(subParams, "Key").trim(),
                            charutil.getParamValue(subParams, "AltKey1").trim(),
                            charutil.getParamValue(subParams, "AltKey2").trim()};
                        TAspectDriver Driver = new TAspectDriver("Aspect_Default_Values", 1, true, false, "");
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (sDefaultKeys[i2].length() > 0) {
                                int nRow = Driver.getMatchingRecordAbsolute("key=\"" + sDefaultKeys[i2] + "\"", 0);
                                if (nRow < 0) {
                                    nRow = Driver.initializeNewRecord();
                                }
                                Driver.putFieldAbsolute("key", nRow, sDefaultKeys[i2]);
                                Driver.putFieldAbsolute("value", nRow, sValue);
                            }
                        }
                        Driver.dispose();
                        Result = "ok";
                    }
                } else if (i > 1) {
                    String sKey = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (sKey.length() > 0) {
                        String sValue = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                        TAspectDriver Driver = new TAspectDriver("Aspect_Default_Values", 1, true, false, "");
                        int nRow = Driver.getMatchingRecordAbsolute("key=\"" + sKey + "\"", 0);
                        if (nRow < 0) {
                            nRow = Driver.initializeNewRecord();
                        }
                        Driver.putFieldAbsolute("key", nRow, sKey);
                        Driver.putFieldAbsolute("value", nRow, sValue);
                        if (i > 2) {
                            sKey = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                            if (sKey.length() > 0) {
                                nRow = Driver.getMatchingRecordAbsolute("key=\"" + sKey + "\"", 0);
                                if (nRow < 0) {
                                    nRow = Driver.initializeNewRecord();
                                }
                                Driver.putFieldAbsolute("key", nRow, sKey);
                                Driver.putFieldAbsolute("value", nRow, sValue);
                            }
                        }
                        Driver.dispose();
                        Result = "ok";
                    }
                }
                break;
            case 742: //getDefaultValue
                if (i > 0) {
                    String sKey = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDefaultValue = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    TComboBoxColl Coll = Application.AppCollections.getCollection("Aspect_Default_Values_by_Key");
                    Result = (String) Coll.getValueOfKey(sKey);
                    if (Result == null) {
                        Result = sDefaultValue;
                    }
                }
                break;
            case 744: //clearSessions
                Result = getSessionManager().clearSessions() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 745: //expandStoreID
                if (i > 0) {
                    String sStores = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    char sInCommaReplace = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).charAt(0) : ',';
                    char sOutCommaReplace = i > 2 ? convertToString(hashtable.get(FormulaElements.get(2))).charAt(0) : ',';
                    TComboBoxColl collStoreID = Application.AppCollections.getCollection("Aspect_BackOffice_Store_ID_By_ID");
                    TComboBoxColl collGroup = Application.AppCollections.getCollection("Aspect_BackOffice_Store_Group_Assignment_by_Store_ID");

                    //Process all stores.
                    String[] sarStores = charutil.getSubStringArray(sStores, sInCommaReplace, false);
                    if (sarStores != null) {
                        ArrayList<String> vStores = new ArrayList();
                        for (int n = 0; n < sarStores.length; n++) {
                            if (collStoreID.getArrayIndexOfKey(sarStores[n]) >= 0) {
                                if (!vStores.contains(sarStores[n])) {
                                    vStores.add(sarStores[n]);
                                }
                            } else { //Store group
                                for (int j = 0; j < collGroup.size(); j++) {
                                    TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) collGroup.get(j);
                                    if (obj.Value.indexOf(sarStores[n]) >= 0) {
                                        if (!vStores.contains(obj.KeyValue)) {
                                            vStores.add(obj.KeyValue);
                                        }
                                    }
                                }
                            }
                        }
                        String sResult = "";
                        for (int n = 0; n < vStores.size(); n++) {
                            if (sResult.length() > 0) {
                                sResult += sOutCommaReplace;
                            }
                            sResult += vStores.get(n);
                        }
                        Result = sResult;
                    }
                }
                break;
            case 746: //setScriptDriverParams
                if (i > 1) {
                    String sScript = convertToString(hashtable.get(FormulaElements.get(0))).toUpperCase();
                    String sParams = convertToString(hashtable.get(FormulaElements.get(1)));
                    TAspectDriver Driver = getScriptDriver(sScript);
                    if (Driver != null) {
                        Driver.setDriverParams(sParams);
                    }
                }
                break;
            case 747: //getDistance
                if (i > 3) {
                    double latitude1 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(0))));
                    double longitude1 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(1))));
                    double latitude2 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(2))));
                    double longitude2 = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(3))));
                    double nMinutes1 = 69.172 * Math.abs(latitude1 - latitude2);
                    double nDegreesLat = (latitude1 + latitude2) / 2.0;
                    nDegreesLat = Math.acos(Math.toRadians(nDegreesLat));
                    double nMinutes2 = nDegreesLat * 69.172 * Math.abs(longitude1 - longitude2);
                    double nMiles = Math.pow(nMinutes1 * nMinutes1 + nMinutes2 * nMinutes2, .5);
                    Result = new Double(nMiles);
                }
                break;
            case 748: //getMapTile
                if (i > 0) {
                    double nLatitude = 0, nLongitude = 0;
                    int nZoom = 0, nOffsetY = 0, nOffsetX = 0;
                    String sType = "Map_Server_Google_Satellite";
                    if (i == 1) {
                        sArgs = convertToString(hashtable.get(FormulaElements.get(0)));
                        subParams = charutil.getSubStringArray(sArgs, '&', false);
                        nLatitude = charutil.dval(charutil.getParamValue(subParams, "Latitude"));
                        nLongitude = charutil.dval(charutil.getParamValue(subParams, "Longitude"));
                        nZoom = charutil.ival(charutil.getParamValue(subParams, "Zoom"));
                        nOffsetY = charutil.ival(charutil.getParamValue(subParams, "OffsetY"));
                        nOffsetX = charutil.ival(charutil.getParamValue(subParams, "OffsetX"));
                        sType = charutil.getParamValue(subParams, "MapServer");
                    } else {
                        nLatitude = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        nLongitude = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        nZoom = (int) convertToNumber(hashtable.get(FormulaElements.get(2)));
                        nOffsetY = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 0;
                        nOffsetX = i > 4 ? (int) convertToNumber(hashtable.get(FormulaElements.get(4))) : 0;
                        sType = i > 5 ? convertToString(hashtable.get(FormulaElements.get(5))) : "";
                    }
                    if (sType.length() == 0) {
                        sType = "Map_Server_Google_Satellite";
                    }
                    if ((nLatitude * nLongitude) == 0) {
                        System.out.println("Invalid Latitude/Longifude in getMapTile");
                        return null;
                    }
                    //Tile coordinates in the Web Mercator projection
                    int xc = (int) Math.floor((256 * Math.pow(2, nZoom - 1) + nLongitude * (256 * Math.pow(2, nZoom) / 360)) / 256);

                    double siny = Math.pow(Math.min(Math.max(Math.sin(nLatitude * Math.PI / 180), -0.9999), 0.9999), 1);
                    int yc = (int) Math.floor((256 * Math.pow(2, nZoom - 1) + 0.5 * Math.log((1 + siny) / (1 - siny)) * (-256 * Math.pow(2, nZoom) / (2 * Math.PI))) / 256);

                    xc += nOffsetX;
                    yc += nOffsetY;

                    String sFilename = Application.getHomeDir() + "MapCache\\" + sType + "_" + xc + "_" + yc + "_" + nZoom;
                    if (dosutil.fileExists(sFilename)) {
                        sArgs = TAsciiInput.getEntireFile(sFilename);
                        Result = sArgs;
                        break;
                    }

                    String sPage = Application.getTokenValue(sType);
                    sPage = charutil.replaceAllSubstrings(sPage, "__x__", Integer.toString(xc));
                    sPage = charutil.replaceAllSubstrings(sPage, "__y__", Integer.toString(yc));
                    sPage = charutil.replaceAllSubstrings(sPage, "__z__", Integer.toString(nZoom));
                    String sResult = TAsciiInput.getContentUsingHttp(sPage);
                    String sTest = sResult.toUpperCase();
                    if (sResult.length() > 0 && sTest.indexOf("ERROR") < 0 && sTest.indexOf("HOST") < 0) {
                        try {
                            byte[] byArray = new byte[sResult.length()];
                            for (int i2 = 0; i2 < sResult.length(); i2++) {
                                byArray[i2] = (byte) sResult.charAt(i2);
                            }
                            TFile aFile = new TFile(sFilename);
                            aFile.validatePathToFile(true);
                            if (aFile.exists()) {
                                aFile.delete();
                            }
                            RandomAccessFile raf = new RandomAccessFile(sFilename, "rwd");
                            raf.write(byArray);
                            raf.close();
                        } catch (Exception e) {
                            System.out.println("getMapTile: " + e.toString());
                        }
                        Result = sResult;
                    }
                }
                break;
            case 749: //putExternalData
                if (i > 4) {
                    String sFilename = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCustomerID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sFieldID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sData = convertToString(hashtable.get(FormulaElements.get(4)));
                    String sAspectHashID = i > 5 ? convertToString(hashtable.get(FormulaElements.get(5))) : Application.getAspectHashID();
                    String sFilteredID = charutil.removeQuotes(sFieldID);
                    if (sAspectHashID.equalsIgnoreCase(Application.getAspectHashID())) {
                        Result = TExternalData.getInstance().putField(null, sFilename, sCustomerID, sFilteredID, sKey, sData);
                    } else { //request is sent to the other host
                        sArgs = "Action=putExternalData&Filename=" + sFilename + "&CustomerID=" + sCustomerID + "&FieldID=" + sFilteredID + "&Key=" + sKey + "&Data=" + sData;
                        String sCommand = "gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"143397\",\"" + sArgs + "\",\"" + sAspectHashID + "\")";
                        System.out.println("putExternalData eval: " + sCommand);
                        Result = getFormulaValue(sCommand);
                    }
                }
                break;
            case 750: //getExternalData
                if (i > 3) {
                    String sFilename = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCustomerID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sFieldID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sAspectHashID = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : Application.getAspectHashID();
                    String sFilteredID = charutil.removeQuotes(sFieldID);
                    if (sAspectHashID.equalsIgnoreCase(Application.getAspectHashID())) {
                        Result = TExternalData.getInstance().getField(null, sFilename, sCustomerID, sFilteredID, sKey);
                    } else { //request is sent to the other host
                        sArgs = "Action=getExternalData&Filename=" + sFilename + "&CustomerID=" + sCustomerID + "&FieldID=" + sFilteredID + "&Key=" + sKey;
                        String sCommand = "gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"143397\",\"" + sArgs + "\",\"" + sAspectHashID + "\")";
                        System.out.println("getExternalData eval: " + sCommand);
                        Result = getFormulaValue(sCommand);
                    }
                }
                break;
            case 751: //deleteExternalData
                if (i > 3) {
                    String sFilename = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCustomerID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sFieldID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sAspectHashID = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : Application.getAspectHashID();
                    if (sAspectHashID.equalsIgnoreCase(Application.getAspectHashID())) {
                        Result = TExternalData.getInstance().deleteField(null, sFilename, sCustomerID, sFieldID, sKey);
                    } else { //request is sent to the other host
                        sArgs = "Action=deleteExternalData&Filename=" + sFilename + "&CustomerID=" + sCustomerID + "&FieldID=" + sFieldID + "&Key=" + sKey;
                        String sCommand = "gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Notification Container\",\"143397\",\"" + sArgs + "\",\"" + sAspectHashID + "\")";
                        System.out.println("deleteExternalData eval: " + sCommand);
                        Result = getFormulaValue(sCommand);
                    }
                }
                break;
            case 752: //getAverage
                if (i > 0) {
                    String sValues = convertToString(hashtable.get(FormulaElements.get(0)));
                    int nIndex1 = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 0;
                    if (getHashArray(sValues, false) != null) {
                        ArrayList vArray = getHashArray(sValues, false);
                        double[] array = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : vArray.size() - 1) - nIndex1 + 1];
                        for (int j = 0; j < array.length; j++) {
                            array[j] = (double) (Double) vArray.get(nIndex1 + j);
                        }
                        Result = new Double(statistics.mean(array));
                    } else {
                        String args[] = charutil.getSubStringArray(sValues, ',', true);
                        if (args != null && args.length > 0) {
                            double array[] = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : args.length - 1) - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(args[j]);
                            }
                            Result = new Double(statistics.mean(array));
                        } else {
                            Result = new Double(0);
                        }
                    }
                }
                break;
            case 753: //getMedian
                if (i > 0) {
                    String sValues = convertToString(hashtable.get(FormulaElements.get(0)));
                    int nIndex1 = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 0;
                    if (getHashArray(sValues, false) != null) {
                        ArrayList vArray = getHashArray(sValues, false);
                        double[] array = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : vArray.size() - 1) - nIndex1 + 1];
                        for (int j = 0; j < array.length; j++) {
                            array[j] = (double) (Double) vArray.get(nIndex1 + j);
                        }
                        Result = new Double(statistics.median(array));
                    } else {
                        String args[] = charutil.getSubStringArray(sValues, ',', true);
                        if (args != null && args.length > 0) {
                            double array[] = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : args.length - 1) - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(args[j]);
                            }
                            Result = new Double(statistics.median(array));
                        } else {
                            Result = new Double(0);
                        }
                    }
                }
                break;
            case 754: //getSTDdev
                if (i > 0) {
                    String sValues = convertToString(hashtable.get(FormulaElements.get(0)));
                    int nIndex1 = i > 1 ? (int) convertToNumber(hashtable.get(FormulaElements.get(1))) : 0;
                    if (getHashArray(sValues, false, true) != null) {
                        ArrayList vArray = getHashArray(sValues, false);
                        int nIndex2 = i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : vArray.size() - 1;
                        if (nIndex2 - nIndex1 + 1 < 2) {
                            Result = new Double(0);
                        } else {
                            double array[] = new double[nIndex2 - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = (double) (Double) vArray.get(nIndex1 + j);
                            }
                            Result = new Double(statistics.stddev(array));
                        }
                    } else {
                        String args[] = charutil.getSubStringArray(sValues, ',', true);
                        if (args != null && args.length > 0) {
                            double array[] = new double[(i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : args.length - 1) - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(args[j]);
                            }
                            Result = new Double(statistics.stddev(array));
                        } else {
                            Result = new Double(0);
                        }
                    }
                }
                break;
            case 755: //getCorrelation
                if (i > 1) {
                    String sValues1 = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sValues2 = convertToString(hashtable.get(FormulaElements.get(1)));
                    int nIndex1 = i > 2 ? (int) convertToNumber(hashtable.get(FormulaElements.get(2))) : 0;
                    if (getHashArray(sValues1, false) != null) {
                        ArrayList vArray = getHashArray(sValues1, false);
                        ArrayList vArray2 = getHashArray(sValues2, false);
                        if (vArray2 != null) {
                            int nIndex2 = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : vArray.size() - 1;
                            double array[] = new double[nIndex2 - nIndex1 + 1], array2[] = new double[nIndex2 - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = (Double) vArray.get(nIndex1 + j);
                                array2[j] = (Double) vArray2.get(nIndex1 + j);
                            }
                            Result = new Double(statistics.correlation(array, array2));
                        }
                    } else {
                        String sArgs1[] = charutil.getSubStringArray(sValues1, ',', true);
                        String sArgs2[] = charutil.getSubStringArray(sValues2, ',', true);
                        if (sArgs1 != null && sArgs2 != null && sArgs1.length > 0
                                && sArgs2.length > 0 && sArgs1.length == sArgs2.length) {
                            int nIndex2 = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : sArgs1.length - 1;
                            double array[] = new double[nIndex2 - nIndex1 + 1], array2[] = new double[nIndex2 - nIndex1 + 1];
                            for (int j = 0; j < array.length; j++) {
                                array[j] = charutil.dval(sArgs1[nIndex1 + j]);
                                array2[j] = charutil.dval(sArgs2[nIndex1 + j]);
                            }
                            Result = new Double(statistics.correlation(array, array2));
                        }
                    }
                }
                break;
            case 756: //compound()
                if (i > 2) {
                    double nValue = convertToNumber(hashtable.get(FormulaElements.get(0)));
                    double nInterest = convertToNumber(hashtable.get(FormulaElements.get(1)));
                    double nYears = convertToNumber(hashtable.get(FormulaElements.get(2)));
                    int nPaymentsPerYear = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 1;
                    Result = new Double(financial.compound(nValue, nInterest, nYears, nPaymentsPerYear));
                }
                break;
            case 757: //getSetFor
                if (i > 1) {
                    String sDelim = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSets[] = new String[i - 1];
                    for (int j = 1; j < i; j++) {
                        sSets[j - 1] = convertToString(hashtable.get(FormulaElements.get(j)));
                    }
                    String[] sarElem = charutil.getSubStringArray(sSets[0], ',', true);
                    if (sarElem == null) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Empty set(0) in getSetFor");
                        new Throwable().printStackTrace();
                        Result = "";
                        break;
                    } else {
                        ArrayList vResult = new ArrayList();
                        for (int j = 0; j < sarElem.length; j++) {
                            vResult.add(sarElem[j]);
                        }
                        for (int j = 1; j < sSets.length; j++) {
                            sarElem = charutil.getSubStringArray(sSets[j], ',', true);
                            if (sarElem == null) {
                                MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "Empty set(n) in getSetFor3");
                                new Throwable().printStackTrace();
                            } else {
                                ArrayList vNew = new ArrayList();
                                for (int j1 = 0; j1 < vResult.size(); j1++) {
                                    for (int i4 = 0; i4 < sarElem.length; i4++) {
                                        vNew.add((String) vResult.get(j1) + sDelim + sarElem[i4]);
                                    }
                                }
                                vResult = vNew;
                            }
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < vResult.size(); j++) {
                            sb.append("," + (String) vResult.get(j));
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(0);
                        }
                        Result = sb.toString();
                    }
                }
                break;
            case 758: //addExternalDriverStruct
                if (i > 1) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sExternalDriverID = convertToString(hashtable.get(FormulaElements.get(1)));
                    TAspectDriver Driver = getScriptDriver(sDriverID);
                    if (Driver != null) {
                        TAspectDriver ExternalDriver = getScriptDriver(sExternalDriverID);
                        if (ExternalDriver != null) {
                            Driver.addExternalDriverStruct(ExternalDriver);
                        }
                    }
                }
                break;
            case 759: //isSubOf(TagID,MatchID,CollectionID,DriverParams)
                if (i > 2) {
                    String sTagID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sMatchID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sDriverParams = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "";
                    final long cacheInterval = 60000;
                    boolean bIsSubOf = false;
                    String sCurrentTagID = "";
                    TComboBoxColl subTags;
                    if (lastTagIsSubOfCollectionID.equalsIgnoreCase(sCollectionID)
                            && new Date().getTime() - lastTagIsSubOfCallTime < cacheInterval) {
                        subTags = lastsubTagIsSubOfColl;
                    } else {
                        subTags = Application.AppCollections.getCollection(sCollectionID, "", sDriverParams);
                        lastTagIsSubOfCollectionID = sCollectionID;
                        lastTagIsSubOfCallTime = new Date().getTime();
                        lastsubTagIsSubOfColl = subTags;
                    }
                    if (sTagID.equalsIgnoreCase(sMatchID)) {
                        Result = Boolean.TRUE;
                        break;
                    }
                    Result = Boolean.FALSE;
                    boolean bDone = false;
                    if (subTags != null) {
                        sCurrentTagID = sTagID;
                        //Follow the parent chain in a single pass over the collection
                        for (int j = 0; j < subTags.size() && !bDone; j++) {
                            TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) subTags.get(j);
                            if (obj.KeyValue.equalsIgnoreCase(sCurrentTagID)) {
                                if (obj.Value.equalsIgnoreCase(sMatchID)) {
                                    bIsSubOf = true;
                                    bDone = true;
                                } else {
                                    sCurrentTagID = obj.Value;
                                    if (sCurrentTagID.length() == 0 || sCurrentTagID.equals("0")) {
                                        bDone = true;
                                    }
                                }
                            }
                        }
                    }
                    if (bIsSubOf) {
                        Result = Boolean.TRUE;
                    } else {
                        Result = Boolean.FALSE;
                    }
                }
                break;
            case 760: //isGreaterThan
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 > nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() > d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) > 0);
                    }
                }
                break;
            case 761: //isLessThan
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 < nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() < d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) < 0);
                    }
                }
                break;
            case 762: //isGreaterThanOrEqual
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 >= nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() >= d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) >= 0);
                    }
                }
                break;
            case 763: //isLessThanOrEqual
                if (i > 2) {
                    String sTest = convertToString(hashtable.get(FormulaElements.get(2))).toUpperCase();
                    if (sTest.charAt(0) == 'N') {
                        double nArg1 = convertToNumber(hashtable.get(FormulaElements.get(0)));
                        double nArg2 = convertToNumber(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(nArg1 <= nArg2);
                    } else if (sTest.charAt(0) == 'D') {
                        Date d1 = convertToDate(hashtable.get(FormulaElements.get(0)));
                        Date d2 = convertToDate(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(d1.getTime() <= d2.getTime());
                    } else if (sTest.charAt(0) == 'T') {
                        String sStr1 = convertToString(hashtable.get(FormulaElements.get(0)));
                        String sStr2 = convertToString(hashtable.get(FormulaElements.get(1)));
                        Result = new Boolean(sStr1.compareTo(sStr2) <= 0);
                    }
                }
                break;
            case 764: //getSKUListForDateRange
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sList = convertToString(hashtable.get(FormulaElements.get(1))).toUpperCase();
                    Date dtFrom = i > 2 ? convertToDate(hashtable.get(FormulaElements.get(2))) : null;
                    Date dtTo = i > 3 ? convertToDate(hashtable.get(FormulaElements.get(3))) : null;
                    String sDelim = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : ",";
                    if (sDelim.length() == 0) {
                        sDelim = ",";
                    }
                    if (sStoreID.trim().length() == 0) {
                        sStoreID = convertToString(eval("getCollection(\"Aspect_BackOffice_Store_ID_By_ID\",\"\",\"\",\"\",\",\",\"Key\")"));
                    }
                    sStoreID = convertToString(eval("expandStoreID(\"" + sStoreID + "\")"));
                    String arCategories[] = charutil.getSubStringArray(sList, '|', true);
                    if (arCategories != null) {
                        String arStoreID[] = charutil.getSubStringArray(sStoreID, ',', true);
                        if (arStoreID != null) {
                            String sFiles = "";
                            String sDirectory = "";
                            for (int j = 0; j < arCategories.length; j++) {
                                for (int i2 = 0; i2 < arStoreID.length; i2++) {
                                    if (!arStoreID[i2].equals("0")) { //0 stands for none
                                        sDirectory = convertToString(eval("lookup(\"Aspect_BackOffice_Store_Directory_By_ID\",\"" + arStoreID[i2] + "\")"));
                                        if (sDirectory.length() > 0) {
                                            sDirectory = convertToString(eval("addDirSlash(\"" + sDirectory + "\")"));
                                            String sNewFiles = dosutil.listMatchingFiles(sDirectory + arCategories[j], 1, false, false, 0, "");
                                            if (sNewFiles.length() > 0) {
                                                sNewFiles = charutil.replaceAllSubstrings(sNewFiles, "|", ",");
                                                if (sFiles.length() > 0) {
                                                    sFiles += ",";
                                                }
                                                sFiles += sNewFiles;
                                            }
                                        }
                                    }
                                }
                            }
                            if (dtFrom == null || dtTo == null) {
                                //do nothing
                            } else {
                                String sarFiles[] = charutil.getSubStringArray(sFiles, ',', true);
                                if (sarFiles != null) {
                                    StringBuilder sb = new StringBuilder();
                                    for (int i2 = 0; i2 < sarFiles.length; i2++) {
                                        int nToken1 = sarFiles[i2].indexOf('.');
                                        if (nToken1 > 0) {
                                            int nToken2 = sarFiles[i2].indexOf('.', nToken1 + 1);
                                            if (nToken2 > 0) {
                                                String sTest = sarFiles[i2].substring(nToken1 + 1, nToken2);
                                                if (sTest.length() == 10) {
                                                    if (sTest.charAt(2) == '-' && sTest.charAt(5) == '-') {
                                                        Date dFile = dateutil.parseDate(sTest, "MM-dd-yyyy");
                                                        if (dFile.getTime() >= dtFrom.getTime() && dFile.getTime() <= dtTo.getTime()) {
                                                            sb.append("," + sarFiles[i2]);
                                                        }
                                                    }
                                                } else { //include filenames like Menu.7, Menu 12 and Menu.15 which are not dated.
                                                    sb.append("," + sarFiles[i2]);
                                                }
                                            } else { //include Menu.txt and similar
                                                sb.append("," + sarFiles[i2]);
                                            }
                                        } else { //include Menu and similar
                                            sb.append("," + sarFiles[i2]);
                                        }
                                    }
                                    if (sb.length() > 0) {
                                        sb.deleteCharAt(0);
                                    }
                                    sFiles = sb.toString();
                                }
                            }
                            if (sDelim.charAt(0) == ',') {
                                Result = sFiles;
                            } else {
                                sFiles = charutil.replaceAllSubstrings(sFiles, ",", sDelim.substring(0, 1));
                                Result = sFiles;
                            }
                        } else {
                            Result = "";
                        }
                    } else {
                        Result = "";
                    }
                }
                break;
            case 765: //getPayPeriod
                if (i > 1) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sPayID = convertToString(hashtable.get(FormulaElements.get(1)));
                    Long weekStart = Math.round(convertToNumber(eval("lookup(Aspect_BackOffice_Pay_Period_Start_Day_by_Store_ID,\"" + sStoreID + "\")")));
                    weekStart++;
                    Result = (Date) eval("firstDayOfWeek(\"" + sPayID + "\"," + Long.toString(weekStart) + ")");
                }
                break;
            case 766: //getSectionHeader
                if (i > 0) {
                    String sChapter = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (Aspect.MainWin.isDevelopmentMode()) {
                        sArgs = "<div class='sectionheader' style='clear:both;margin:5px 0px;padding:2px 0px 0px 0px;border:1px solid black;background-color:black;border-radius:8px;height:auto;min-height:23px;'><span class='sectionname' style='color:white;font-weight:bold;margin-left:5px'>" + sChapter + "</span></div>";
                    } else {
                        sArgs = "<div class='sectionheader' style='clear:both;margin:5px 0px;padding:2px 0px 0px 0px;border:1px solid black;background-color:#ebebeb;background:linear-gradient(to bottom left,#7bf6a1,#1e8c45);border-radius:8px;height:auto;min-height:23px;'><span class='sectionname' style='color:white;font-weight:bold;margin-left:5px'>" + sChapter + "</span></div>";
                    }
                    Result = sArgs;
                }
                break;
            case 767: //getReadMoreText()
                if (i > 0) {
                    String sStr = convertToString(hashtable.get(FormulaElements.get(0)));
                    boolean bCutMarker = false;
                    if (sStr.length() > 0) {
                        int nCutPos = i > 1 ? (int) Math.floor(convertToNumber(hashtable.get(FormulaElements.get(1)))) : 0;
                        if (nCutPos >= sStr.length()) {
                            Result = sStr;
                            break;
                        }
                        nCutPos = Math.min(nCutPos, sStr.length() - 1);
                        String sMoreText = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : "More";
                        bCutMarker = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                        if (nCutPos > 0) {
                            if (bCutMarker) {
                                while (nCutPos > 0 && sStr.charAt(nCutPos) != '.') {
                                    nCutPos--;
                                }
                            } else {
                                while (nCutPos > 0 && sStr.charAt(nCutPos) != ' ') {
                                    nCutPos--;
                                }
                            }
                        }
                        String sHashID1 = TPasswordService.generateSalt(4);
                        String sHashID2 = "_" + sHashID1;

                        String sFirst = "";
                        if (nCutPos > 0) {
                            sFirst = sStr.substring(0, nCutPos + 1);
                        }
                        String sSecond = "";
                        if (sFirst.length() > 0) {
                            sSecond = sStr.substring(sFirst.length());
                        } else {
                            sSecond = sStr;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(sFirst);
                        sb.append("<span class=\"more\" ID=\"" + sHashID1 + "\" onClick=\"setVisible('" + sHashID1 + "',false);setVisible('" + sHashID2 + "',true)\">" + sMoreText + "</span>");

                        sb.append("<span ID=\"" + sHashID2 + "\" style=\"display:none\" onClick=\"setVisible('" + sHashID2 + "',false);setVisible('" + sHashID1 + "',true)\">" + sSecond + "</span>");
                        Result = sb.toString();
                    } else {
                        Result = "";
                    }
                }
                break;
            case 768: //getStorePath
                if (i > 0) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Result = eval("lookup(Aspect_BackOffice_Store_Directory_By_ID,\"" + sStoreID + "\")");
                }
                break;
            case 769: //indexOfValue()
                if (i > 1) {
                    ArrayList vArray = getHashArray(convertToString(hashtable.get(FormulaElements.get(0))), true);
                    if (vArray != null) {
                        long nPos = vArray.indexOf(hashtable.get(FormulaElements.get(1)));
                        Result = new Double(nPos);
                    }
                }
                break;
            case 770: //removeHashArrayValue()
                if (i > 1) {
                    ArrayList vArray = getHashArray(convertToString(hashtable.get(FormulaElements.get(0))), true);
                    if (vArray != null) {
                        int nIndex = (int) convertToNumber(hashtable.get(FormulaElements.get(1)));
                        if (nIndex < vArray.size()) {
                            vArray.remove(nIndex);
                            Result = Boolean.TRUE;
                        }
                    }
                }
                break;
            case 771: //removeHashTableKey()
                if (i > 1) {
                    String sHash = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sKey = convertToString(hashtable.get(FormulaElements.get(1)));
                    Hashtable hashHash = getHashHashtable(sHash, false);
                    if (hashHash != null) {
                        if (hashHash.containsKey(sKey.toUpperCase())) {
                            hashHash.remove(sKey.toUpperCase());
                            Result = Boolean.TRUE;
                        } else {
                            Result = Boolean.FALSE;
                        }
                    }
                }
                break;
            case 772: //getStructureFieldIDs
                if (i > 0) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sType = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).toUpperCase() : "";
                    boolean bFullID = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    char cDelim = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))).charAt(0) : ',';
                    boolean bDescription = i > 4 ? convertToBoolean(hashtable.get(FormulaElements.get(4))) : false;
                    String sFieldIDs = "";
                    TAspectDriver Driver = getScriptDriver(sDriverID);
                    if (Driver != null) {
                        TDriverStruct DriverStruct = Driver.getDriverStruct();
                        for (int i2 = 0; i2 < DriverStruct.FieldColl.size(); i2++) {
                            TDriverStructRecord FieldRec = (TDriverStructRecord) DriverStruct.FieldColl.get(i2);
                            boolean bValid = true;
                            if (FieldRec.FieldType == 23) {
                                bValid = false;
                            } else if (sType.length() > 0) {
                                if (sType.indexOf("VISIBLE") >= 0) {
                                    if (sType.indexOf("-VISIBLE") >= 0) {
                                        if (FieldRec.Visible) {
                                            bValid = false;
                                        }
                                    } else {
                                        if (!FieldRec.Visible) {
                                            bValid = false;
                                        }
                                    }
                                }
                                if (sType.indexOf("CALCULATED") >= 0) {
                                    if (sType.indexOf("-CALCULATED") >= 0) {
                                        if (FieldRec.IsCalculated) {
                                            bValid = false;
                                        }
                                    } else {
                                        if (!FieldRec.IsCalculated) {
                                            bValid = false;
                                        }
                                    }
                                }
                                if (sType.indexOf("SUBTOTAL") >= 0) {
                                    if (sType.indexOf("-SUBTOTAL") >= 0) {
                                        if (FieldRec.CalcSubtotal) {
                                            bValid = false;
                                        }
                                    } else {
                                        if (!FieldRec.CalcSubtotal) {
                                            bValid = false;
                                        }
                                    }
                                }
                            }
                            if (bValid) {
                                if (bDescription) {
                                    sFieldIDs += FieldRec.Description + cDelim;
                                } else if (bFullID) {
                                    sFieldIDs += FieldRec.FullID + cDelim;
                                } else {
                                    sFieldIDs += FieldRec.ID + cDelim;
                                }
                            }
                        }
                        if (sFieldIDs.length() > 0 && sFieldIDs.charAt(sFieldIDs.length() - 1) == cDelim) {
                            sFieldIDs = sFieldIDs.substring(0, sFieldIDs.length() - 1);
                        }
                        Result = sFieldIDs;
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Invalid driver in getStructureFieldIDs: " + sDriverID);
                    }
                }
                break;
            case 773: //getStoreName
                if (i > 0) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Result = eval("lookup(Aspect_BackOffice_Store_Name_By_ID,\"" + sStoreID + "\")");
                }
                break;
            case 774: //loadLocalPackage()
                MainWin.loadLocalPackage();
                Result = "ok";
                break;
            case 775: //calcPrepCost
                if (i > 5) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDriverParams = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    Date dtPriceDate = convertToDate(hashtable.get(FormulaElements.get(2)));
                    double nQty = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    double nVolumePriceFactor = convertToNumber(hashtable.get(FormulaElements.get(4)));
                    String sSize = convertToString(hashtable.get(FormulaElements.get(5))).trim();
                    TAspectDriver Driver = i > 6 ? getScriptDriver(convertToString(hashtable.get(FormulaElements.get(6))).trim()) : null;
                    Result = invutil.calcPrepCost(sDriverID, sDriverParams, dtPriceDate, nQty, nVolumePriceFactor, sSize, Driver);
                }
                break;
            case 776: //openDimensionalView
                if (i > 0) {
                    String sDimensionalViewID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sDimDriverParams = i > 1 ? convertToString(hashtable.get(FormulaElements.get(1))).trim() : "";
                    sArgs = "DimensionalViewID=" + sDimensionalViewID;
                    sArgs += "&DimDriverParams=" + charutil.replaceChar(sDimDriverParams, '|', '^');
                    Result = (String) getFormulaValue("gw(\"K4Ui6j3Y1rwlvukPkOqn25Em\",\"Dimensional Views\",\"630543\",\"" + sArgs + "\")");
                }
                break;
            case 777://getDependencyID
                if (i > 1) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    Result = TDriverDependency.getDependencyID(sArg1, sArg2);
                }
                break;
            case 778://getTagChain
                if (i > 2) {
                    String sTagID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sCollectionID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sDriverParams = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sDelim = i > 3 ? convertToString(hashtable.get(FormulaElements.get(3))) : ",";
                    if (sDelim.length() == 0) {
                        sDelim = ",";
                    }
                    boolean bExcludeFirstTag = i > 4 ? convertToBoolean(hashtable.get(FormulaElements.get(4))) : false;
                    String sValueCollectionID = i > 5 ? convertToString(hashtable.get(FormulaElements.get(5))) : "";
                    String sValueDriverParams = i > 6 ? convertToString(hashtable.get(FormulaElements.get(6))) : "";

                    TComboBoxColl SubTags;
                    final long cacheInterval = 60000;
                    if (lastTagChainCollectionID.equalsIgnoreCase(sCollectionID) && sDriverParams.equalsIgnoreCase(lastTagChainDriverParams)
                            && new Date().getTime() - lastTagChainCallTime < cacheInterval) {
                        SubTags = lastTagChainColl;
                    } else {
                        SubTags = Application.AppCollections.getCollection(sCollectionID, "", sDriverParams);
                        lastTagChainCollectionID = sCollectionID;
                        lastTagChainDriverParams = sDriverParams;
                        lastTagChainCallTime = new Date().getTime();
                        lastTagChainColl = SubTags;
                    }

                    boolean bUseValueCollection = sValueCollectionID.length() > 0;
                    TComboBoxColl ValCollection = null;

                    if (bUseValueCollection) {
                        if (lastTagChainValuesCollectionID.equalsIgnoreCase(sValueCollectionID) && sValueDriverParams.equalsIgnoreCase(lastTagChainValuesDriverParams)
                                && new Date().getTime() - lastTagChainValuesCallTime < cacheInterval) {
                            ValCollection = lastTagChainValuesColl;
                        } else {
                            ValCollection = Application.AppCollections.getCollection(sValueCollectionID, "", sValueDriverParams);
                            lastTagChainValuesCollectionID = sValueCollectionID;
                            lastTagChainValuesDriverParams = sValueDriverParams;
                            lastTagChainValuesCallTime = new Date().getTime();
                            lastTagChainValuesColl = ValCollection;
                        }
                    }

                    //Follow the chain of parent tags
                    String sCurrentTagID = sTagID;
                    ArrayList vTags = new ArrayList();
                    boolean bFoundCircularRef = false;
                    while (!bFoundCircularRef && sCurrentTagID.length() > 0) {
                        if (!vTags.contains(sCurrentTagID)) {
                            vTags.add(sCurrentTagID);
                            boolean bFoundTag = false;
                            boolean bNextTag = false;
                            for (int i2 = 0; !bFoundTag && !bNextTag && i2 < SubTags.size(); i2++) {
                                TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) SubTags.get(i2);
                                if (obj.KeyValue.equalsIgnoreCase(sCurrentTagID)) {
                                    bFoundTag = true;
                                    if (!obj.Value.equalsIgnoreCase(sCurrentTagID)) {
                                        sCurrentTagID = obj.Value;
                                        bNextTag = true;
                                    }
                                }
                            }
                            if (!bNextTag) {
                                sCurrentTagID = "";
                            }
                        } else {
                            bFoundCircularRef = true;
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4, "Error: getTagChain: Circular reference: TagID=" + sTagID + " CollectionID=" + sCollectionID);
                        }
                    }
                    StringBuilder sb = new StringBuilder();
                    int nTagCount = vTags.size();
                    int nStartIndex = 0;
                    if (bExcludeFirstTag) {
                        nStartIndex = 1; //Omit the first tag in the chain (the entered tag)
                    }

                    for (int i2 = nTagCount - 1; i2 >= nStartIndex; i2--) {
                        String sTagID2 = (String) vTags.get(i2);
                        String sValue = sTagID2;
                        if (bUseValueCollection) {
                            sValue = objectutil.convertToString(ValCollection.getValueOfKey(sTagID2));
                        }
                        sb.append(sDelim + sValue);
                    }
                    //Remove empty token at start of string
                    while (sb.toString().startsWith(sDelim)) {
                        for (int i2 = 0; i2 < sDelim.length(); i2++) {
                            sb.deleteCharAt(0);
                        }
                    }
                    Result = sb.toString();
                }
                break;
            case 779: //getDefaultPurchasePrice(sFormula,sSKU,sSize,nVolFactor,sFromSize)
                if (i > 4) {
                    String sFormula = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSKU = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sSize = convertToString(hashtable.get(FormulaElements.get(2)));
                    double nVolFactor = convertToNumber(hashtable.get(FormulaElements.get(3)));
                    String sFromSize = convertToString(hashtable.get(FormulaElements.get(4)));
                    Result = new Double(invutil.getDefaultPurchasePrice(sFormula, sSKU, sSize, nVolFactor, sFromSize));
                }
                break;
            case 780: //getDefaultPurchaseSize(sItemID,sStoreID,sPurchaseUnit)
                if (i > 2) {
                    String sItemID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sPurchaseUnitID = convertToString(hashtable.get(FormulaElements.get(2)));
                    Result = invutil.getDefaultPurchaseSize(sItemID, sStoreID, sPurchaseUnitID);
                }
                break;
            case 781: //getContainersLastModified(sArgs)
                if (i > 0) {
                    sArgs = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    subParams = charutil.getSubStringArray(sArgs, '&', true);
                    String sContainerDocID = charutil.getParamValue(subParams, "ContainerDocID");
                    String sContainerName = charutil.getParamValue(subParams, "ContainerName");
                    String arItemIDs[] = charutil.getSubStringArray(charutil.getParamValue(subParams, "ItemID"), ',', true);
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < arItemIDs.length; j++) {
                        String sFilename = Application.getHomeDir();
                        sFilename += "cache/containers/";
                        sFilename += "WidgetEdit_";
                        sFilename += sContainerDocID + "_";
                        sFilename += sContainerName + "_";
                        sFilename += arItemIDs[j];
                        sFilename += ".html";
                        long nTime = 0;
                        if (dosutil.fileExists(sFilename)) {
                            nTime = dosutil.fileModified(sFilename).getTime();
                        }
                        sb.append("|" + arItemIDs[j] + "=" + Long.toString(nTime));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(0);
                    }
                    Result = sb.toString();
                }
                break;
            case 782: //getPackagesBusinessProcessStepChecksum
            case 783: //getPackagesBusinessProcessCategoryChecksum
            case 784: //getPackagesBusinessProcessChecksum
            case 785: //getPackagesTargetMetricCategoryChecksum
            case 786: //getPackagesTargetMetricChecksum
                if (i >= 0) {
                    TComboBoxColl coll = null;
                    switch (FunctionID) {
                        case 782:
                            coll = Application.AppCollections.getCollection("Packages_Business_Process_Step_Filename_by_ID");
                            break;
                        case 783:
                            coll = Application.AppCollections.getCollection("Packages_Business_Process_Category_Filename_by_ID");
                            break;
                        case 784:
                            coll = Application.AppCollections.getCollection("Packages_Business_Process_Filename_by_ID");
                            break;
                        case 785:
                            coll = Application.AppCollections.getCollection("Packages_Metric_Category_Filename_by_ID");
                            break;
                        case 786:
                            coll = Application.AppCollections.getCollection("Packages_Metric_Definition_Filename_by_ID");
                            break;
                    }
                    ArrayList keys = null;
                    if (i > 0) {
                        String sKey = convertToString(hashtable.get(FormulaElements.get(0)));
                        keys = new ArrayList();
                        keys.add(sKey);
                    } else {
                        keys = coll.getKeys();
                    }
                    String sFilespec, sFilespecs[], sFiles = "";
                    for (int j = 0; j < keys.size(); j++) {
                        String sKey = (String) keys.get(j);
                        String sFilenames = (String) coll.getValueOfKey(sKey);
                        sFilespecs = charutil.getSubStringArray(sFilenames, ';', false);
                        if (sFilespecs != null) {
                            for (int i2 = 0; i2 < sFilespecs.length; i2++) {
                                sFilespec = sFilespecs[i2];
                                sFilespec = charutil.replaceChar(sFilespec, '\\', '/');
                                if (sKey.toUpperCase().startsWith("ASPECT_SOFTWARE_NET")) {
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "common/", "");
                                    sFilespec = charutil.replaceAllSubstrings(sFilespec, "core/", "");
                                }
                                if (sFilespec.length() > 0) {
                                    int nPos = sFilespec.toUpperCase().indexOf(".ZIP");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    nPos = sFilespec.toUpperCase().indexOf(".JAR");
                                    if (nPos > 0) {
                                        sFilespec = sFilespec.substring(0, nPos + 4);
                                    }
                                    if (dosutil.fileExists(sFilespec)) {
                                        long nChecksum = (long) dosutil.getChecksum(sFilespec);
                                        sFiles += Long.toString(nChecksum);
                                    }
                                }
                            }
                        }
                    }
                    sFiles = charutil.crc(sFiles);
                    Result = sFiles;
                }
                break;
            case 787: //recordMetric(aMetricsID,sSensorID,"Value")
                if (i > 2) {
                    String sMetricsID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSensorName = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sValue = convertToString(hashtable.get(FormulaElements.get(2)));
                    TSensor sensor = TSensorList.getSensor(sSensorName);
                    if (sensor != null) {
                        sArgs = sensor.getValue(sValue);
                        TMetricMeasurement metric = new TMetricMeasurement(sMetricsID, new Date(), sensor.getDataType(), objectutil.convertToString(sArgs));
                        MetricMeasurementQueue.recordMetricMeasurement(metric);
                        Result = "ok";
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4, "Error: recordMetric: Invalid sensor: " + sSensorName);
                        Result = "Error: Invalid sensor in recordMetric: " + sSensorName;
                    }
                }
                break;
            case 788: //setMetricValue(aMetricsID,sSensorID,dtCaptured,sValue)
                if (i > 3) {
                    String sMetricsID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sSensorName = convertToString(hashtable.get(FormulaElements.get(1)));
                    Date dtCaptured = dateutil.parseDate(convertToString(hashtable.get(FormulaElements.get(2))), "MM-dd-yyyy HH:mm:ss");
                    String sValue = convertToString(hashtable.get(FormulaElements.get(3)));
                    TSensor sensor = TSensorList.getSensor(sSensorName);
                    if (sensor != null) {
                        TMetricMeasurement metric = new TMetricMeasurement(sMetricsID, dtCaptured, sensor.getDataType(), sValue);
                        MetricMeasurementQueue.recordMetricMeasurement(metric);
                        Result = "ok";
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunctionSub2", Thread.currentThread(), null, 4, "Error: setMetricValue: Invalid sensor: " + sSensorName);
                        Result = "Error: Invalid sensor in setMetricValue: " + sSensorName;
                    }
                }
                break;
            case 789: //getSessionID(C,p,u,r,B)
                if (i > 4) {
                    String sCompanyID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sPasswd = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sUserAgent = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sRemoteIP = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sBrowser = convertToString(hashtable.get(FormulaElements.get(4)));
                    System.out.println("getSessionID C=" + sCompanyID + " p=" + (sPasswd.length() > 0 ? "***" : "") + " u=" + sUserAgent + " r=" + sRemoteIP + " B=" + sBrowser);
                }
                break;
            case 790: //recordPaypalTransaction
                if (i > 0) {
                    String sPaypalPostData = convertToString(hashtable.get(FormulaElements.get(0)));
                    if (PaypalManager == null) {
                        PaypalManager = new TPaypalManager();
                    }
                    Result = new Boolean(PaypalManager.recordTransaction(sPaypalPostData));
                }
                break;
            case 791: //incrementMonth()
                if (i > 1) {
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(0)));
                    int nIncrement = (int) convertToNumber(hashtable.get(FormulaElements.get(1)));
                    Result = dateutil.incrementMonth(dtDate, nIncrement);
                }
                break;
            case 792: //isSessionValid(SessionID,RemoteIP)
                if (i > 1) {
                    String sSessionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sRemoteIP = convertToString(hashtable.get(FormulaElements.get(1)));
                    TSessionObj sessionObj = SessionManager.getSession(sSessionID);
                    Result = SessionManager.isSessionValid(sessionObj, sRemoteIP);
                    MainWin.appendToLog("TFormulaEvaluator", "counterAddEvent", Thread.currentThread(), null, 3, "isSessionValid SessionID=" + sSessionID + " RemoteIP=" + sRemoteIP + " result=" + Result);
                } else {
                    Result = Boolean.FALSE;
                }
                break;
            case 793: //recordStaticPageView
                if (i > 4) {
                    String sArg1 = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sArg2 = convertToString(hashtable.get(FormulaElements.get(1)));
                    String sArg3 = convertToString(hashtable.get(FormulaElements.get(2)));
                    String sArg4 = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sArg5 = convertToString(hashtable.get(FormulaElements.get(4)));
                    StaticPageQueue.recordStaticPageView(sArg1, sArg2, sArg3, sArg4, sArg5);
                    Result = "ok";
                }
                break;
            case 794: //getVideoInclude()
                if (i > 2) {
                    String sVideoIDList = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    if (sVideoIDList.length() == 0) {
                        Result = "";
                        break;
                    }
                    String sStyle = convertToString(hashtable.get(FormulaElements.get(1)));
                    boolean bAutoPlay = convertToBoolean(hashtable.get(FormulaElements.get(2)));
                    boolean bShowInNewView = i > 3 ? convertToBoolean(hashtable.get(FormulaElements.get(3))) : false;
                    String sWidth = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : "100%";
                    if (arVideoTitle == null) {
                        String sVideoTitle = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=VideoTitle&source=" + Application.getTokenValue("AspectServerHashID") + "\")");
                        if (sVideoTitle.length() == 0) {
                            Result = "";
                            break;
                        }
                        arVideoTitle = charutil.getSubStringArray(sVideoTitle.trim(), '|', true);

                        VideoHyperlinkTemplate = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=VideoContainer\")");
                        VideoHyperlinkTemplate = VideoHyperlinkTemplate.trim();
                        VideoLiTemplate1 = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=li\")");
                        VideoLiTemplate1 = VideoLiTemplate1.trim();
                        VideoLiTemplate2 = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=liNewView\")");
                        VideoLiTemplate2 = VideoLiTemplate2.trim();
                        VideoOptionTemplate = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=option\")");
                        VideoOptionTemplate = VideoOptionTemplate.trim();
                    }
                    String sHashID = TPasswordService.generateSalt(4);
                    String[] sVideoID;
                    if (sVideoIDList.indexOf('|') > 0) {
                        sVideoID = charutil.getSubStringArray(sVideoIDList, '|', true);
                    } else {
                        sVideoID = charutil.getSubStringArray(sVideoIDList, ',', true);
                    }
                    String sOptions = "";
                    if (!bAutoPlay) {
                        sOptions += "<option value='0'>-- Select --</option>\r\n";
                    }
                    String sLi = "";
                    String sURL = "http://media.example/videos/" + sVideoID[0] + ".mp4";
                    for (int j = 0; j < sVideoID.length; j++) {
                        String sTitle = charutil.getParamValue(arVideoTitle, sVideoID[j]);
                        String sTemp = VideoOptionTemplate;
                        sTemp = charutil.replaceAllSubstrings(sTemp, "$salt$", sHashID);
                        sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoID$", sVideoID[j]);
                        sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoTitle$", sTitle);
                        sOptions += sTemp;
                        sOptions += "\r\n";
                        if (!bShowInNewView) {
                            sTemp = VideoLiTemplate1;
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$salt$", sHashID);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoID$", sVideoID[j]);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoTitle$", sTitle);
                            sLi += sTemp;
                            sLi += "\r\n";
                        } else {
                            sTemp = VideoLiTemplate2;
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$salt$", sHashID);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoID$", sVideoID[j]);
                            sTemp = charutil.replaceAllSubstrings(sTemp, "$VideoTitle$", sTitle);
                            sLi += sTemp;
                            sLi += "\r\n";
                        }
                    }
                    sArgs = VideoHyperlinkTemplate;
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$salt$", sHashID);
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$width$", sWidth);
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$Options$", sOptions);
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$li$", sLi);

                    if (sStyle.equalsIgnoreCase("select")) {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowSelect$", "block");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowUL$", "none");
                    } else {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowSelect$", "none");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowUL$", "block");
                    }

                    if (bAutoPlay) {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$showPlayer$", "block");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$VideoSource$", sURL);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowCloseIcon$", "none");
                    } else {
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$showPlayer$", "none");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$VideoSource$", "");
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ShowCloseIcon$", "block");
                    }

                    Result = sArgs;
                }
                break;
            case 795: //support task list
                if (i > 2) {
                    String sID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sIDList = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sListType = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                    if (sIDList.length() == 0) {
                        Result = "";
                        break;
                    }
                    if (SupportTaskInfo == null) {
                        sArgs = (String) getFormulaValue("getSensorValue(\"getSupportTaskInfo\",\"\",\"" + Application.getTokenValue("AspectServerHashID") + "\")");
                        sArgs = sArgs.trim();
                        if (sArgs.length() == 0) {
                            Result = "";
                            break;
                        }
                        SupportTaskInfo = charutil.getSubStringArray(sArgs, '|', true);

                        SupportTaskContainer = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=SupportTaskContainer\")");
                        SupportTaskContainer = SupportTaskContainer.trim();
                        SupportTaskLI = (String) getFormulaValue("getWidget(\"DocumentID=K4Ui6j3Y1rwlvukPkOqn25Em&Widget=Support Tasks&ContainerItemID=65076&getContent=SupportTaskLI\")");
                        SupportTaskLI = SupportTaskLI.trim();
                    }
                    String sDir = Application.getHomeDir() + sID + "/";
                    String sName = sListType;
                    String sSource = Application.getAspectHashID();
                    if (sID.equalsIgnoreCase("Aspect_Support") || sID.equalsIgnoreCase("Aspect_BackOffice")) {
                        sSource = Application.getTokenValue("AspectServerHashID");
                    }
                    String[] sTaskID;
                    if (sIDList.indexOf('|') > 0) {
                        sTaskID = charutil.getSubStringArray(sIDList, '|', true);
                    } else {
                        sTaskID = charutil.getSubStringArray(sIDList, ',', true);
                    }
                    String sLi = "";
                    for (int j = 0; j < sTaskID.length; j++) {
                        String sTaskInfo = charutil.getParamValue(SupportTaskInfo, sTaskID[j]);
                        String sTaskName = charutil.getElement(sTaskInfo, 2, '^');
                        sArgs = SupportTaskLI;
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$TaskName$", sTaskName);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$Dir$", sDir);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$Name$", sName);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$ListType$", sListType);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$TaskID$", sTaskID[j]);
                        sArgs = charutil.replaceAllSubstrings(sArgs, "$Source$", sSource);
                        if (sListType.equalsIgnoreCase("Procedure")) {
                            sArgs = charutil.replaceAllSubstrings(sArgs, "$iconclass$", "subject");
                        } else if (sListType.equalsIgnoreCase("FAQ")) {
                            sArgs = charutil.replaceAllSubstrings(sArgs, "$iconclass$", "help_outline");
                        }
                        sLi += sArgs;
                    }
                    sArgs = SupportTaskContainer;
                    sArgs = charutil.replaceAllSubstrings(sArgs, "$li$", sLi);
                    Result = sArgs;
                }
                break;
            case 796: //getSalesChecksum(sStoreID,dtDateFrom,dtDateTo)
                if (i > 2) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    Date dtFrom = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Date dtTo = convertToDate(hashtable.get(FormulaElements.get(2)));

                    TComboBoxColl coll = Application.AppCollections.getCollection("Aspect_BackOffice_Lookup_Invoice_Date_Entered_By_Date", "true", "StoreID=" + sStoreID);
                    String sDir = (String) eval("lookup(Aspect_BackOffice_Store_Directory_By_ID,\"" + sStoreID + "\")");
                    StringBuilder sbFilenames = new StringBuilder();
                    StringBuilder sbChecksum = new StringBuilder();
                    for (int j = 0; j < coll.size(); j++) {
                        TComboBoxColl.TComboBoxCollObj obj = (TComboBoxColl.TComboBoxCollObj) coll.get(j);
                        Date dtFile = dateutil.parseDate(obj.KeyValue, "MM-dd-yyyy");
                        dateutil.parseDate(obj.Value, "MM-dd-yyyy");
                        if (dtFile.getTime() >= dtFrom.getTime() && dtFile.getTime() <= dtTo.getTime()) {
                            if (sbFilenames.indexOf(obj.Value) < 0) {
                                sbFilenames.append(obj.Value);
                                long nCRC = dosutil.getChecksum(sDir + "invoice_detail." + obj.Value + ".bin");
                                sbChecksum.append(Long.toString(nCRC));
                            }
                        }
                    }
                    String sCheck = sbChecksum.toString();
                    sCheck = TPasswordService.encrypt(sCheck, "123", 11).substring(0, 24);
                    Result = sCheck;
                }
                break;
            case 797://gaEvent(Category,Action,Label,Value)
                if (i > 2) {
                    String sCategory = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sAction = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sLabel = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                    int nValue = i > 3 ? (int) convertToNumber(hashtable.get(FormulaElements.get(3))) : 0;
                    String sPayload = "v=1&tid=UA-00000000-0&cid=555&t=event";
                    sPayload += "&ec=" + sCategory;
                    sPayload += "&ea=" + sAction;
                    sPayload += "&el=" + sLabel;
                    sPayload += "&ev=" + Integer.toString(nValue);
                    sPayload = charutil.replaceAllSubstrings(sPayload, ",", " ");
                    String sFormula2 = "httpPost(\"www.google-analytics.com\",\"/collect\",\"" + sPayload + "\")";
                    System.out.println("gaEvt eval: " + sFormula2);
                    if (convertToString(eval(sFormula2)).length() > 0) {
                        Result = "ok";
                    } else {
                        Result = "error";
                    }
                }
                break;
            case 798: //convertUsdaDatabase(sType,sNdbIn,sDbDest)
                if (i > 2) {
                    String sType = convertToString(hashtable.get(FormulaElements.get(0))).trim();
                    String sNdbIn = convertToString(hashtable.get(FormulaElements.get(1))).trim();
                    String sDbDest = convertToString(hashtable.get(FormulaElements.get(2))).trim();
                    if (sType.equalsIgnoreCase("USDA_Fd_Group")) {
                        TUsdaUtility.convertUsdaFd_Group(sNdbIn, sDbDest);
                        Result = "ok";
                    } else if (sType.equalsIgnoreCase("USDA_Food_Des")) {
                        TUsdaUtility.convertUsdaFood_Des(sNdbIn, sDbDest);
                        Result = "ok";
                    } else if (sType.equalsIgnoreCase("USDA_Nut_Data")) {
                        TUsdaUtility.convertUsdaNut_Data(sNdbIn, sDbDest);
                        Result = "ok";
                    } else if (sType.equalsIgnoreCase("USDA_Abbrev")) {
                        TUsdaUtility.convertUsdaAbbrev(sNdbIn, sDbDest);
                        Result = "ok";
                    }
                }
                break;
            case 799: //driverWriteBufferToFile(Driver,sFilespec)
                if (i > 1) {
                    String sDriverID = convertToString(hashtable.get(FormulaElements.get(0)));
                    String sFilespec = convertToString(hashtable.get(FormulaElements.get(1)));
                    boolean bDiagnostic = i > 2 ? convertToBoolean(hashtable.get(FormulaElements.get(2))) : false;
                    TAspectDriver Driver = getScriptDriver(sDriverID);
                    if (Driver != null) {
                        if (!(Driver.F instanceof TBinaryBuffer) && !(Driver.F instanceof TBinaryFileBuffer)) {
                            MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "Error: Driver is not a TBinaryBuffer or TBinaryFileBuffer in driverWriteBufferToFile()");
                        } else {
                            ((TBinaryBuffer) Driver.F).writeBufferToFile(sFilespec, bDiagnostic);
                            Result = "ok";
                        }
                    }
                }
                break;
            case 800: //toBase36()
                if (i > 0) {
                    int nInput = (int) convertToNumber(hashtable.get(FormulaElements.get(0)));
                    sArgs = charutil.base36(nInput);
                    Result = sArgs;
                }
                break;
            case 801: //getInventoryMetricsDriverID()
                if (i >= 0) {
                    TAspectDriver Driver = invutil.getInventoryMetricsDriver();
                    String sDriverID = TPasswordService.generateSalt(4).toUpperCase();
                    hashSystemDrivers.put(sDriverID, Driver);
                    Result = sDriverID;
                }
                break;
            case 802: //insertMetricValues(Driver)
                if (i > 0) {
                    String sDest = convertToString(hashtable.get(FormulaElements.get(0)));
                    TAspectDriver DestDriver = getScriptDriver(sDest);
                    if (DestDriver != null) {
                        Enumeration keys = hashSystemDrivers.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) keys.nextElement();
                            TAspectDriver SrcDriver = (TAspectDriver) hashSystemDrivers.get(key);
                            int nRow = DestDriver.initializeNewRecord();
                            DestDriver.putFieldAbsolute("Driver_ID", nRow, SrcDriver.getDriverID());
                            DestDriver.putFieldAbsolute("Time_Opened", nRow, SrcDriver.getTimeOpened());
                            DestDriver.putFieldAbsolute("Driver_Params", nRow, SrcDriver.getDriverParams());
                        }
                        Result = "ok.  System driver count=" + hashSystemDrivers.size();
                    } else {
                        Result = "Error: Driver not open: " + sDest;
                    }
                }
                break;
            case 803: //getDailySalesValue
                if (i > 2) {
                    String sStoreID = convertToString(hashtable.get(FormulaElements.get(0)));
                    if (sStoreID.length() == 0) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "getDailySalesValue missing StoreID");
                        Result = new Double(0);
                        break;
                    }
                    String sFieldID = charutil.removeQuotes(convertToString(hashtable.get(FormulaElements.get(1))));
                    Date dtFrom = convertToDate(hashtable.get(FormulaElements.get(2)));
                    Date dtTo = i > 3 ? convertToDate(hashtable.get(FormulaElements.get(3))) : dtFrom;
                    String sSelection = i > 4 ? convertToString(hashtable.get(FormulaElements.get(4))) : "Amount";

                    long now = new Date().getTime();
                    //Clear hash after 60 seconds
                    if (now - lastGetDailySalesValue > 60000) {
                        hashGetDailySalesValue.clear();
                    }
                    //Cache lookup values to avoid excess calls to collection
                    String sHashKey = sFieldID + Long.toString(dtFrom.getTime()) + Long.toString(dtTo.getTime()) + sSelection;
                    if (hashGetDailySalesValue.containsKey(sHashKey)) {
                        Double dValue = (Double) hashGetDailySalesValue.get(sHashKey);
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue got value from collection: " + dValue);
                        return dValue; //dValue is a Double - no conversion necessary
                    }

                    StringBuilder sbFilter = new StringBuilder("true");
                    String sDriverParams = "StoreID=" + sStoreID + "|DateFrom=" + dateutil.formatDate(dtFrom, "MM-dd-yyyy")
                            + "|DateTo=" + dateutil.formatDate(dtTo, "MM-dd-yyyy") + "|Selection=" + sSelection;
                    String sParams = "";
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue FieldID=" + sFieldID + " DateFrom=" + dateutil.formatDate(dtFrom, "MM-dd-yyyy") + " DateTo=" + dateutil.formatDate(dtTo, "MM-dd-yyyy"));
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue DriverParams=" + sDriverParams);
                    MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue Filter=" + sbFilter);
                    TComboBoxColl coll = Application.AppCollections.getCollection("POS_Generic_Daily_Sales_Field_Amount_by_ID", sbFilter, this, false, sDriverParams, sParams);
                    Object oValue = coll.getValueOfKey(sFieldID);
                    if (oValue == null) {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 4, "getDailySalesValue could not locate field: " + sFieldID);
                        Result = new Double(0);
                    } else {
                        MainWin.appendToLog("TFormulaEvaluator", "applyFunction", Thread.currentThread(), null, 3, "getDailySalesValue got value: " + oValue);
                        Result = new Double(charutil.dval((String) oValue));
                    }
                    hashGetDailySalesValue.put(sHashKey, Result);
                    lastGetDailySalesValue = now;
                }
                break;
            case 804: //TimeInterval(nPortionID,nLength,dtDate,nOffset,Position)
                if (i > 3) {
                    int nPortionID = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(0)))).intValue();
                    int nLength = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(1)))).intValue();
                    Date dtDate = convertToDate(hashtable.get(FormulaElements.get(2)));
                    int nOffset = Double.valueOf(convertToNumber(hashtable.get(FormulaElements.get(3)))).intValue();
                    String sPosition = convertToString(hashtable.get(FormulaElements.get(4)));
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(dtDate);
                    if (nPortionID >= 3000) {
                        nPortionID -= 3000;
                        cal.add(Calendar.YEAR, -1);
                    } else if (nPortionID >= 2000) {
                        nPortionID -= 2000;
                        cal.add(Calendar.MONTH, -1);
                    } else if (nPortionID >= 1000) {
                        nPortionID -= 1000;
                        cal.add(Calendar.DAY_OF_MONTH, -7);
                    }
                    for (int i2 = nOffset - 1; i2 > nPortionID; i2--) {
                        switch (nLength) {
                            case 1:
                                cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
                                break;
                            case 2:
                                cal.add(GregorianCalendar.DAY_OF_MONTH, -7);
                                break;
                            case 3:
                                cal.add(GregorianCalendar.MONTH, -1);
                                break;
                        }
                    }
                    if (sPosition.equalsIgnoreCase("end") || sPosition.equals("1")) {
                        //do nothing
                    } else {
                        switch (nLength) {
                            case 2:
                                //Start of the week
                                cal.add(Calendar.DAY_OF_MONTH, -6);
                                break;
                            case 3:
                                //Start of the month
                                cal.add(Calendar.MONTH, -1);
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                                break;
                        }
                    }
                    Result = cal.getTime();
                }
                break;
            case 805: //safe_divide()
                if (i > 1) {
                    double n1 = convertToNumber(hashtable.get((String) FormulaElements.get(0)));
                    double n2 = convertToNumber(hashtable.get((String) FormulaElements.get(1)));
                    if (n2 == 0) {
                        Result = new Double(0);
                    } else {
                        Result = new Double(n1 / n2);
                    }
                }
                break;
            case 806: //writeGetFieldProfile()
                TAspectDriver.writeGetFieldProfile();
                break;
            case 807: //cancelSocketRequest()
                if (i > 0) {
                    String sHashID = convertToString(hashtable.get(FormulaElements.get(0)));
                    TScriptSocket Socket = (TScriptSocket) TNotificationServer.hashDirectSocket.get(sHashID);
                    if (Socket == null) {
                        Result = "Error: Socket not open for " + sHashID;
                    } else {
                        Socket.bServicing = false;
                        Socket.dispose();
                        TNotificationServer.hashDirectSocket.remove(sHashID);
                        Result = "Ok: Removed socket for " + sHashID;
                    }
                }
                break;
            case 808: //checkSocketRequest()
                boolean bVerbose = i > 0 ? convertToBoolean(hashtable.get(FormulaElements.get(0))) : false;
                if (TNotificationServer.hashDirectSocket == null) {
                    Result = "";
                } else {
                    Enumeration e = TNotificationServer.hashDirectSocket.keys();
                    StringBuilder sb = new StringBuilder();
                    if (bVerbose) {
                        while (e.hasMoreElements()) {
                            String sHashID = (String) e.nextElement();
                            TScriptSocket Socket = (TScriptSocket) TNotificationServer.hashDirectSocket.get(sHashID);
                            if (sb.length() > 0) {
                                sb.append("\r\n");
                            }
                            sb.append(sHashID);
                            sb.append("," + Socket.tmLastWrite);
                            sb.append("," + Socket.tmLastRead);
                            sb.append("," + Socket.tmOpened);
                            sb.append("," + Socket.cGetResponse);
                            sb.append("," + Socket.cSendResponse);
                            sb.append("," + Socket.cSendRequest);
                        }
                        Result = sb.toString();
                    } else {
                        while (e.hasMoreElements()) {
                            String sHashID = (String) e.nextElement();
                            sb.append("," + sHashID);
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(0);
                        }
                        Result = sb.toString();
                    }
                }
                break;
            case 809: //openDirectSocket()
                boolean bForce = i > 0 ? convertToBoolean(hashtable.get(FormulaElements.get(0))) : false;
                if (bForce) {
                    openDirectSocket();
                    Result = "Ok: Closed and opened direct socket";
                } else {
                    if (TNotificationClient.DirectSocket != null) {
                        TNotificationClient.DirectSocket.dispose();
                        TNotificationClient.DirectSocket = null;
                        Result = "Ok: Closed socket";
                    }
                }
                break;
            case 810://verifyPackage(sPackageID)
                String sPackageID = convertToString(hashtable.get(FormulaElements.get(0)));
                Result = new Boolean(TPackage.verifyPackage(sPackageID));
                break;
            case 811://isDirectSocketConnected
                String sCustomerID = i > 0 ? convertToString(hashtable.get(FormulaElements.get(0))) : Application.getAspectHashID();
                sArgs = TAsciiInput.getEntireFile("http://" + Application.getTokenValue("AspectServerIP2") + "/?Network=Aspect_Support&ID=isDirectSocketConnected3&CustomerID=" + sCustomerID);
                if (sArgs.length() == 0) {
                    sArgs = "-1,-1,-1,-1";
                }
                Result = sArgs;
                break;
            case 812: //getData()
                if (i > 4) {
                    String sProfileID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Date dtFrom = convertToDate(hashtable.get(FormulaElements.get(1)));
                    Date dtTo = convertToDate(hashtable.get(FormulaElements.get(2)));
                    String sDimensions = convertToString(hashtable.get(FormulaElements.get(3)));
                    String sMetrics = convertToString(hashtable.get(FormulaElements.get(4)));

                    String sResult = analytics_2.getData(sProfileID, dtFrom, dtTo, sDimensions, sMetrics);
                    if (sResult == null) {
                        sResult = "Error: ProfileID=" + sProfileID + " dtFrom=" + dateutil.formatDate(dtFrom, "MM-dd-yyyy") + " dtTo=" + dateutil.formatDate(dtTo, "MM-dd-yyyy") + " Dimensions=" + sDimensions + " Metrics=" + sMetrics;
                        Result = sResult;
                    } else {
                        Result = sResult;
                    }
                }
                break;
            case 813: //sessionGetInfo(SessionID)
                if (i > 0) {
                    String sSessionID = convertToString(hashtable.get(FormulaElements.get(0)));
                    Result = SessionManager.getSessionInfo(sSessionID);
                }
                break;
        }
        return Result;
    }
}
