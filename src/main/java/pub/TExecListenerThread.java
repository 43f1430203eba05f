package pub;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TExecListenerThread extends Thread
{
  public static TMainWin MainWin = Aspect.MainWin;
  InputStream is = null;
  volatile boolean Terminated = false;
  StringBuilder Output = new StringBuilder();

  public TExecListenerThread(String AThreadName, InputStream Ais)
  {
    super(AThreadName);
    is = Ais;
  }

  public void run()
  {
    BufferedReader br;
    String inputLine;

    try
    {
      br = new BufferedReader(new InputStreamReader(is));

      while (((inputLine = br.readLine()) != null))
      {
        synchronized (Output)
        {
          Output.append(inputLine + "\r\n");
        }
        Thread.yield();
      }
    }
    catch (Exception e)
    {
      MainWin.appendToLog("ExecListenerThread", "TListenerThread", Thread.currentThread(), e, 4, "Exec error: " + e.toString());
    }
    try
    {
      is.close();
    }
    catch (Exception e)
    {
      MainWin.appendToLog("ExecListenerThread", "TListenerThread", Thread.currentThread(), e, 4, "Exec error: " + e.toString());
    }
    Terminated = true;
  }
  public boolean terminated()
  {
    return Terminated;
  }
  public String getOutput()
  {
    synchronized (Output)
    {
      return Output.toString();
    }
  }

}
