/*
 * Refreshes one cached content item, either in this process or by asking the process that owns it.
 * update compares the item's HashID with this application's aspect hash ID and picks one of two
 * paths. On the remote path, updateByNotification queues a proxy notification and then polls the
 * item's Updated timestamp once a second until it changes or the cache timeout runs out. On the
 * local path, updateLocal evaluates an optional state tag to decide whether the content needs
 * rebuilding. It then renders the content with request and source-server parameters and stores it
 * together with the new state value.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import controls.htmlviewer.THtmlContent;

import java.util.Date;

import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.notifications.TNotification;
import utility.security.TPasswordService;
import utility.session.TSessionObj;

public class TCacheProcessItem
  {
  
  //Object References
  private static TMainWin MainWin=Aspect.MainWin;
  private static TApplication Application=TMainWin.Application;
  /**
   * The cache entry this instance refreshes; both paths read its Params, and they read or change
   * its Updated timestamp or its State.
   */
  TCacheObj CacheObj;
  
  public TCacheProcessItem(TCacheObj cacheObj)
    {
    CacheObj=cacheObj;
    }
  
  /**
   * Returns true when new content was produced or a remote response arrived, and false when
   * nothing changed or the wait timed out.
   */
  public boolean update(TSessionObj session, String sourceRemoteIP, String sourceUserAgent)
    {
    if (CacheObj.HashID.equalsIgnoreCase(TCacheProcessItem.Application.getAspectHashID())) return updateLocal(session,sourceRemoteIP,sourceUserAgent);
    else return updateByNotification(session,sourceRemoteIP,sourceUserAgent);
    }
  
  
  public boolean updateByNotification(TSessionObj session, String sourceRemoteIP, String sourceUserAgent)
    {
    if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","updateByNotification",Thread.currentThread(),null,10,"TCacheProcessItem:updateByNotification Updating by notification");
    
    //Send a proxy request to the source item.  When the CacheObj is updated, we know we were successful.  Else we timeout.
    String facID=TPasswordService.generateSalt(16);
    String params=CacheObj.Params;
    // The caller's user agent and IP travel inside the params string, so the owning process can
    // render as if it had been asked directly.
    params=params+"&user-agent="+sourceUserAgent+"&remoteIP="+sourceRemoteIP;
    // The notification gets a fresh random 16-character ID, names this process as sender and the
    // item's HashID as target, and carries the session password.
    TNotification NotificationObj = new TNotification(facID,TCacheProcessItem.Application.getAspectHashID(),CacheObj.HashID,TNotification.NOTIFICATION_PROCESSITEM,params,-1,"","",new Date(),session.getPassword(),5);
    TFormulaEvaluator.getNotificationClient().addProxyRequest(CacheObj,NotificationObj,sourceRemoteIP);
    
    //Wait for response, up to the timeout limit
    if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem: Waiting for response");
    
    //Get the current update date
    Date dUpdated=CacheObj.Updated;
    
    // Success means only that CacheObj.Updated differs from the value read before the loop; the
    // payload of the response is never inspected here.
    boolean bGotResponse=false;
    int iTries=0;
    // Each pass that sees no change sleeps one second, so the wait lasts about
    // TCache.CacheTimeoutSeconds seconds; with a value of 30, up to 30 checks are made.
    while (iTries<TCache.CacheTimeoutSeconds && bGotResponse==false) 
      {
      if (CacheObj.Updated.getTime()==dUpdated.getTime())
        {
        // An interrupt restores the thread's interrupt flag and stops waiting, so the method
        // returns false. Any other exception is ignored, and that pass still counts as a try.
        try {Thread.sleep(1000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); break;} catch (Exception e) {}
        iTries=iTries+1;
        }
      else bGotResponse=true;   
      } 
    
    if (TCacheObj.DebugCache==true)
      {
      if (bGotResponse==true) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem:update got response");
      else TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem:update timed out");
      }
    
    return bGotResponse;
    }
 
  
  /**
   * Renders the item in this process. It returns false when the state tag shows no change and
   * content already exists; otherwise it writes new content and returns true.
   */
  public boolean updateLocal(TSessionObj session, String sourceRemoteIP, String sourceUserAgent)
    {
    if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update RemoteIP=" + sourceRemoteIP + " UserAgent=" + sourceUserAgent);
    boolean DontProxy;
    // Params is an '&'-separated list of name=value pairs, and every setting below is looked up in
    // it by name.
    String paramsArray[] = charutil.getSubStringArray(CacheObj.Params,'&',true);
    String content = charutil.getParamValue(paramsArray,"content");
    boolean NoWrap = charutil.boolval(charutil.getParamValue(paramsArray,"nowrap"));
    // Marks a request that arrived by proxy; for such requests the __RequestServer__ token below
    // is left unreplaced.
    DontProxy = charutil.boolval(charutil.getParamValue(paramsArray,"isProxyRequest"));
    String WidgetID=charutil.getParamValue(paramsArray,"WidgetID");
    if (WidgetID.trim().length() == 0) WidgetID = "w" + TPasswordService.generateSalt(8);

    String sContent = TCacheWidget.replaceTokens(content);
    String State="Undefined";
    String StateValue="";
    // The search runs on an upper-cased copy so that <state>, <STATE> and mixed forms all match.
    int iStateTagStart=sContent.toUpperCase().indexOf("<STATE>");
    if (iStateTagStart>=0)
      {
      int iStateTagEnd=sContent.toUpperCase().indexOf("</STATE>");
      // If the closing tag is missing or comes before the opening tag, the tag is treated as
      // invalid. The whole content is then rendered, and StateValue stays empty.
      if (iStateTagEnd>iStateTagStart)
        {
        //Get the content inside the state tag, get a unique ID string from it and compare to previous value.
        if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update evaluating state tag");
        // The offset 7 is the length of "<STATE>"; for "<STATE>abc</STATE>" the start is 0, the
        // end is 10, and State becomes "abc".
        State=sContent.substring(iStateTagStart+7, iStateTagEnd);
        THtmlContent htmlContent = new THtmlContent(State,false);
        // The state expression is rendered with the item's params plus LastState, so it can refer
        // to the state stored last time.
        String sStateContent=htmlContent.getProcessedContent(CacheObj.Params+"&user-agent="+sourceUserAgent+"&LastState=" + CacheObj.State,true).trim();
        sStateContent = charutil.removeControlChars(sStateContent);
        // The processed state text is reduced to an int hash, and its decimal string is what gets
        // stored as the item's State.
        int i = charutil.getHashCode(sStateContent,false);
        StateValue = Integer.toString(i);
        if (State.toUpperCase().indexOf("DEBUG=TRUE")>=0)
          {
          System.out.println("Debug State: TCacheProcessItem");
          System.out.println("TCacheObj.ID: " + CacheObj.ID);
          System.out.println("State=" + State);
          System.out.println("sStateContent=" + sStateContent);
          System.out.println("StateValue=" + StateValue);
          System.out.println("Previous State=" +  CacheObj.State);
          if (StateValue.equalsIgnoreCase(CacheObj.State)) System.out.println("state has not changed");
          else System.out.println("state has changed");
          }
        // The item counts as unchanged if either the raw state text or its hash matches the stored
        // State. The check also needs existing content, so a missing content file forces a rebuild
        // even when the state is the same.
        if ((sStateContent.equalsIgnoreCase(CacheObj.State) || StateValue.equalsIgnoreCase(CacheObj.State)) && CacheObj.contentExists()==true)
          {
            //Content has not changed
          if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update state has not changed");
          return false;
          }
        if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update Previous state: " + CacheObj.State);
        if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update Current state: " + StateValue);
        }
      else
        {
        if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update: invalid state tag");
        }
      }
    else
      {
      if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update: no state tag found");
      }

    if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update processing content");
    // The full render gets the item's params plus the source server's ID, URL, protocol, host,
    // host name and port, the user agent and the remote IP.
    StringBuilder argBuffer=new StringBuilder(CacheObj.Params);
    TCacheServerInfo cacheServer = new TCacheServerInfo(sourceRemoteIP);
    argBuffer.append("&SourceServerID=" + cacheServer.getServerID());
    argBuffer.append("&SourceServer=" + cacheServer.getServer());
    argBuffer.append("&SourceServerProtocol=" + cacheServer.getServerProtocol());
    argBuffer.append("&SourceServerHost=" + cacheServer.getServerHost());
    argBuffer.append("&SourceServerHostName=" + cacheServer.getServerHostName());
    argBuffer.append("&SourceServerPort=" + cacheServer.getServerPort());
    argBuffer.append("&user-agent="+sourceUserAgent);
    argBuffer.append("&remoteIP="+sourceRemoteIP);
        
    THtmlContent htmlContent = new THtmlContent(sContent,false);
    sContent = htmlContent.getProcessedContent(argBuffer.toString(),true).trim();
    // __RequestServer__ becomes the base URL chosen by TCacheServerInfo, but only for direct
    // requests that have a non-empty remote IP.
    if (DontProxy==false && sourceRemoteIP.length() > 0) 
      {
      sContent=charutil.replaceAllSubstrings(sContent,"__RequestServer__",cacheServer.getServer());
      }
    sContent=charutil.replaceAllSubstrings(sContent,"__ProcessItemHashID__",TCacheProcessItem.Application.getAspectHashID());
    
    if (TCacheObj.DebugCache) TCacheProcessItem.MainWin.appendToLog("TCacheProcessItem","update",Thread.currentThread(),null,10,"TCacheProcessItem.update got processed content: " + sContent.length() + " bytes.  Writing to " + CacheObj.getContentFilename());
    // Content and state are saved together. Without a valid state tag StateValue is empty, and
    // since the comparison above is never reached, such items are rebuilt on every update.
    CacheObj.setContent(sContent, StateValue);
    
    return true;
    }
  }
