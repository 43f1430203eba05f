/*
 * Buffers one comma-separated line per static page view and appends the lines to a per-day file
 * under the application home directory. recordStaticPageView switches files when the day stamp
 * changes, and flushes once 60 seconds have passed since the last flush. A Swing timer also
 * flushes every 60 seconds. All writes go through flushBuffer, which shares the buffer, file
 * handle and last-flush time with both callers.
 */
package metrics;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.util.Date;

import javax.swing.Timer;

import resources.TApplication;

import utility.TFile;
import utility.charutil;
import utility.security.TPasswordService;

/**
 * Logs static page views into a file.
 */
public class TStaticPageQueue implements ActionListener {

  /**
   * Read at construction, so Aspect.MainWin must already be set.
   */
  private TMainWin MainWin = Aspect.MainWin;
  private TApplication Application =MainWin.Application;

  private String Filename=null;
  /**
   * Milliseconds since the epoch; starting at 0 makes the first recorded view flush at once.
   */
  private long TimeLastFlush=0;
  /**
   * Stays null if opening fails; the write in flushBuffer then fails, the error is printed, and
   * the buffer is still cleared.
   */
  private RandomAccessFile F = null;
  private java.text.DateFormat dateFormat = java.text.DateFormat.getInstance();
  /**
   * Holds records joined by CRLF with no trailing separator; flushBuffer adds the final CRLF.
   */
  private StringBuilder LogBuffer = new StringBuilder();
  private Timer CallbackTimer = null;

  /**
   * Constructor, which opens the log file and starts the flush timer.
   */
  public TStaticPageQueue()
  {

      ((java.text.SimpleDateFormat)dateFormat).applyPattern("yyyyMMdd");
      Filename=getLogFilename(new Date());
      openLogFile();
    // Fires every 60000 ms, flushing pending records even when no new views arrive.
    CallbackTimer = new Timer(60000,this);
    CallbackTimer.start();

  }



  /**
   * Get the log filename for the given date
   *
   * @param d The date to obtain the filename for.
   */
  public String getLogFilename(Date d){
    String sName=null;

    String sDate=dateFormat.format(d);
    sName = Application.getHomeDir()+ "aspectlogs/staticpageview_"+sDate+".txt";

    return sName;
  };

    /**
    * Open the log file. Close the old file if necessary. If opening
    * fails, return false.
    */
  public boolean openLogFile()
  {
    if (F!=null)             //Close old file
    {
      try {
        F.close();
        F=null;
      }
      catch (Exception e)
      {
         System.out.println("Error closing log file: "+e.toString());
      }
    }

    if (Filename==null) {
        System.out.println("Error: Filename not initialized");
        return false;
    }
    try {
        (new TFile(Filename)).validatePathToFile(true);    //Make sure directory exists                 
        F=new RandomAccessFile(Filename, "rwd");
    }
    catch (Exception e)
    {
      System.out.println("Error opening log file: "+Filename);
      System.out.println(e.toString());
      return false;
    }
    return true;

  }




  /**
   * Called by timer.
   *
   * @param e The event object
   */
  public void actionPerformed(ActionEvent e) {
    if (LogBuffer.length()==0) return;
    flushBuffer();
  }


  /**
   * Flush whatever is in the buffer to disk.
   */
  public synchronized void flushBuffer()
  {
    TimeLastFlush=new Date().getTime();
    if (LogBuffer.length()==0) return;
      try {
        // The file opens at position 0, so seeking to its length makes each write an append.
        F.seek(F.length());
        // writeBytes keeps only the low byte of each char.
        F.writeBytes(LogBuffer.toString()+"\r\n");
      }
      catch (Exception e)
      {
       System.out.println("Error writing to log file: " + e.toString());
      }
    LogBuffer.setLength(0);
  }

  public synchronized void recordStaticPageView(String url,String ViewType,String referringUrl,String macAddress,String id)
    {
        Date d=new Date();

        String sFilename = getLogFilename(d);

        if (!sFilename.equals(Filename))          //Filenames are different
        {
            // Pending records belong to the previous day, so they are written before the file
            // switches.
            flushBuffer();
            Filename = sFilename;
            openLogFile();
        }

        // Carriage returns, newlines and commas are removed from the URL, MAC address and
        // referring URL so they cannot split a line or a field.
        url = charutil.replaceAllSubstrings(url,"\r","");
        url = charutil.replaceAllSubstrings(url,"\n","");
        url = charutil.replaceAllSubstrings(url,",","");


        macAddress = charutil.replaceAllSubstrings(macAddress,"\r","");
        macAddress = charutil.replaceAllSubstrings(macAddress,"\n","");
        macAddress = charutil.replaceAllSubstrings(macAddress,",","");


        referringUrl = charutil.replaceAllSubstrings(referringUrl,"\r","");
        referringUrl = charutil.replaceAllSubstrings(referringUrl,"\n","");
        referringUrl = charutil.replaceAllSubstrings(referringUrl,",","");

        String sRecord="";

        String unique=TPasswordService.generateSalt(8);

        // Fields: unique,true,epoch millis,url,ViewType,referringUrl,macAddress,id.
        sRecord=unique+",true";
        sRecord+=","+Long.toString(d.getTime());
        sRecord+=","+url;
        sRecord+=","+ViewType;

        sRecord+=","+referringUrl;
        sRecord+=","+macAddress;

        sRecord+=","+id;


        if (LogBuffer.length()>0)
        {
            LogBuffer.append("\r\n");
        }

        LogBuffer.append(sRecord);

        // Example: a record 30 s after the last flush stays buffered; one 61 s after is written
        // now.
        if (d.getTime() - TimeLastFlush >60000){
            flushBuffer();
        }
    }


}
