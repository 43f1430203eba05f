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
 * Logs all metric measurements into a file.
 */
public class TMetricMeasurementQueue implements ActionListener {

  private TMainWin MainWin = Aspect.MainWin;
  private TApplication Application =MainWin.Application;

  private String Filename=null;
  private long TimeLastFlush=0;
  private RandomAccessFile F = null;
  private java.text.DateFormat dateFormat = java.text.DateFormat.getInstance();
  private StringBuilder LogBuffer = new StringBuilder();
  private Timer CallbackTimer = null;

  /**
   * Constructor, which opens the log file and starts the flush timer.
   */
  public TMetricMeasurementQueue()
  {

      ((java.text.SimpleDateFormat)dateFormat).applyPattern("yyyyMMdd");
      Filename=getLogFilename(new Date());
      openLogFile();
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
    sName = Application.getHomeDir()+ "aspectlogs/metrics_"+sDate+".txt";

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
   * Tokenize the given string, e.g replace all quotes, commas and newlines with escaped values
   *
   * @param s The string to tokenize
   * @return The tokenized string
   */
  public String tokenize(String s)
  {
    String ret=null;
    ret=charutil.replaceAllSubstrings(s,"\"","%22");              //String token
    ret=charutil.replaceAllSubstrings(ret,",","%2c");              //Comma token
    ret=charutil.replaceAllSubstrings(ret,"\r","%13");            //Newline(13)
    ret=charutil.replaceAllSubstrings(ret,"\n","%10");            //Newline(10)
    return ret;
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
        F.seek(F.length());
        F.writeBytes(LogBuffer.toString()+"\r\n");
      }
      catch (Exception e)
      {
       System.out.println("Error writing to log file: " + e.toString());
      }
    LogBuffer.setLength(0);
  }


    public void recordMetricMeasurement(TMetricMeasurement metricMeasurement)
    {
        String sFilename = getLogFilename(metricMeasurement.Time);

        if (!sFilename.equals(Filename))          //Filenames are different
        {
            flushBuffer();
            Filename = sFilename;
            openLogFile();
        }


        String sRecord="";

        String unique=TPasswordService.generateSalt(8);

        sRecord=unique+",true";
        sRecord+=","+metricMeasurement.MetricID;
        sRecord+=","+metricMeasurement.DataType;
        sRecord+=","+Long.toString(metricMeasurement.Time.getTime());
        String res=tokenize(metricMeasurement.Result);
        sRecord+=","+res;

        if (LogBuffer.length()>0)
        {
            LogBuffer.append("\r\n");
        }

        LogBuffer.append(sRecord);

        if ((new Date().getTime()) - TimeLastFlush >60000){
            flushBuffer();
        }
    }


}
