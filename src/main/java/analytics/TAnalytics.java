/*
 * Buffers analytics events in memory and appends them once a minute to a text log file named after
 * the current date. recordEvent cleans a query-style input string, pulls out the remote IP and
 * user agent, and adds one comma-separated line per DATA parameter to the shared EventLog under
 * its lock. A Swing timer started in the constructor calls actionPerformed, which flushes the
 * buffer through writeToFile. writeToFile copies the buffer, appends the copy to the file, then
 * removes only that copied prefix, so events recorded meanwhile stay buffered.
 */
package analytics;

import aspect.Aspect;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Timer;

import utility.TFile;
import utility.charutil;
import utility.security.TPasswordService;

public class TAnalytics implements ActionListener
{
  StringBuilder EventLog = new StringBuilder();
  private Timer CallbackTimer = null;
  DateFormat timeFormat = DateFormat.getInstance();  
  DateFormat dateFormat = DateFormat.getInstance();  
  String LogFilename = "";
  int LastDay = -1;
  private boolean bInActionPerformed = false;

    public TAnalytics ()
    {
      // The timer fires every 60000 ms, so buffered events reach the file about once a minute.
      CallbackTimer = new Timer(60000, this);
      CallbackTimer.start();
      ((SimpleDateFormat) timeFormat).applyPattern("MM-dd-yyyy HH:mm:ss:SSS");
      ((SimpleDateFormat) dateFormat).applyPattern("yyyyMMdd");
    }


  public void recordEvent (String input)
  {
    // Commas are removed so fields cannot break the comma-separated line; CR and LF are removed so
    // each event stays on one line.
    input = charutil.removeChar(input, ',');
    input = charutil.removeChar(input, '"');
    input = charutil.removeChar(input, '\r');
    input = charutil.removeChar(input, '\n');

      // Extract remote IP address and user agent.
    int EndIndex, Match;
    String RemoteIP = "";
    String UserAgent = "";

    Match = input.toUpperCase().indexOf("REMOTEIP");

    if (Match >= 0)
    {
      EndIndex = input.indexOf('&', Match);

      if (EndIndex < 0)
        EndIndex = input.length();

      RemoteIP = input.substring(Match + 9, EndIndex);
    }

    Match = input.toUpperCase().indexOf("USER-AGENT");

    if (Match >= 0)
    {
      EndIndex = input.indexOf('&', Match);

      if (EndIndex < 0)
        EndIndex = input.length();

      // Match + 11 skips the ten letters of "USER-AGENT" plus one separator.
      UserAgent = input.substring(Match + 11, EndIndex);
    }

    String FormattedEventString = "", EventString;



    String list[] = charutil.getSubStringArray(input, '&', false);

    if (list != null)
    {
      for (int index = 0; index < list.length; index++)
      {
        if (list[index].toUpperCase().startsWith("DATA"))
        {
          int equaltoSignAt = list[index].indexOf('=');


          // A DATA parameter with no '=' after its name adds no line.
          if (equaltoSignAt > 0)
          {
            EventString = list[index].substring(equaltoSignAt + 1);

            // Line layout: generateSalt(8) value, timestamp, IP, user agent, event value.
            FormattedEventString = TPasswordService.generateSalt(8) + "," + 
            		timeFormat.format(new Date()) + "," + RemoteIP  + "," + UserAgent + "," +EventString + "\r\n";

              synchronized (EventLog)
              {
                EventLog.append(FormattedEventString);
              }
          }
        }
      }
    }
  }


  @Override
public synchronized void actionPerformed (ActionEvent ae)
  {
    // Skips the flush if one is already in progress.
    if (bInActionPerformed)
      return;

    bInActionPerformed = true;

    if (EventLog.length() > 0)
    {
      writeToFile();
    }

    bInActionPerformed = false;

  }


  public void writeToFile ()
  {
    Date rightnow = new Date();
    // The filename and its folder are rebuilt only when getDay differs from the last value seen.
    int currentDay = rightnow.getDay();

    if (currentDay != LastDay)
    {
      LogFilename = Aspect.MainWin.Application.getTokenValue("homedir")+ "analytics/analytics_" + dateFormat.format(rightnow) + ".txt";
      new TFile(LogFilename).validatePathToFile(true);
      LastDay = currentDay;
    }

    try
    {
        String pending;
        synchronized (EventLog)
        {
          pending = EventLog.toString();
        }
        // Mode "rwd" writes file content synchronously; seeking to the length makes each write an
        // append.
        RandomAccessFile out = new RandomAccessFile(LogFilename, "rwd");
        try
        {
          out.seek(out.length());
          out.writeBytes(pending);
        }
        finally
        {
          out.close();
        }
        synchronized (EventLog)
        {
          // Deletes only the written prefix because recordEvent may have appended while the file
          // was open.
          EventLog.delete(0, pending.length());
        }
    }

    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

}
