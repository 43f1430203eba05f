package performance;

import aspect.Aspect;
import aspect.TMainWin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Timer;

import utility.TFile;

public class TPerformance implements ActionListener
{
  ArrayList arMark = new ArrayList();
  DateFormat df = DateFormat.getInstance();
  boolean InitRecordLog = true;
  boolean RecordLog = false;
  private static Timer CallbackTimer = null;

  public TPerformance()
  {
    ((SimpleDateFormat)df).applyPattern("MM-dd-yyyy");
    CallbackTimer = new Timer(30000, this); //milliseconds;
    CallbackTimer.start();
  }

  public synchronized void addMark(TPerformanceMarkInterface Mark)
  {
    arMark.add(Mark);
  }

  public void actionPerformed(ActionEvent e)
  {
    writeToFile();
  }

  public synchronized void writeToFile()
  {
    TPerformanceAbstractMark Mark;
    String FName;
    StringBuilder Buf = new StringBuilder();

    if (InitRecordLog)
    {
      ArrayList PackageIDs = Aspect.MainWin.getPackageIDs();
      for(int i=0; i<PackageIDs.size(); i++)
      {
        if (((String)PackageIDs.get(i)).equalsIgnoreCase("Aspect_Support")) RecordLog = true;
      }
      InitRecordLog = false;
      Aspect.MainWin.appendToLog("TPerformance", "writeToFile", Thread.currentThread(), null, 3, "TPerformance RecordLog=" + RecordLog);
    }
    if (!RecordLog)
    {
      arMark.clear();
      return;
    }

    FName = TMainWin.Application.getHomeDir()+"aspectlogs/"+df.format(new Date())+"_performance.txt";
    // destroyed marks are removed in place, so the index only advances past live ones
    for(int i=0; i<arMark.size(); )
    {
      Mark = (TPerformanceAbstractMark)arMark.get(i);
      if (Mark.destroy.getTime() > 0)
      {
        if (Buf.length()>0) Buf.append("\r\n");
        Buf.append(Mark.toString());
        arMark.remove(i);
      }
      else
      {
        i++;
      }
    }
    Buf.append("\r\n");
    if (Buf.length()>0)
    {
      try
      {
        TFile PerfFile = new TFile(FName);
        PerfFile.validatePathToFile(true);
        RandomAccessFile DataFile = new RandomAccessFile(FName, "rwd");
        try
        {
          DataFile.seek(DataFile.length());
          DataFile.writeBytes(Buf.toString());
        }
        finally
        {
          DataFile.close();
        }
      }
      catch (Exception e)
      {
        System.out.println("Error opening performance log: " + FName + " " + e.toString());
      }
    }
  }
}
