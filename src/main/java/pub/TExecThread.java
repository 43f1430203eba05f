package pub;

import aspect.Aspect;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import utility.charutil;

/**
 *
 * Execute the process using the passed-in parameters
 *
 *
 */
public class TExecThread extends Thread
{
  Process process = null;
  String arArgs[];
  File WorkingDir;
  int cWaitSecs;
  String sResult = "";

  public TExecThread(String AarArgs[], File AWorkingDir, int AcWaitSecs)
  {
    super("execthread");
    arArgs = AarArgs;
    WorkingDir = AWorkingDir;
    cWaitSecs = AcWaitSecs;
  }

  public void destroyProcess()
  {
    if (process != null) process.destroy();
  }

  public void run()
  {
    String arArgs2[];

    try
    {
      for(int i=1; i<arArgs.length; i++)
      {
        if (!arArgs[i].startsWith("\""))
        {
          arArgs[i] = charutil.replaceAllSubstrings(arArgs[i], "\"", "%quote%");
          arArgs[i] = charutil.replaceAllSubstrings(arArgs[i], "%quote%", "\"\"");
        }
        arArgs[i] = charutil.replaceAllSubstrings(arArgs[i], "'", "\\\"");
      }
      ArrayList ar = new ArrayList();
      for(int i=0; i<arArgs.length; i++)
      {
        if (arArgs[i].indexOf("\"\"")>=0)
        {
          ar.add(arArgs[i]);
        }
        else
        {
          arArgs2 = charutil.getSubStringArray(charutil.replaceAllSubstrings(arArgs[i], "\"", "\t"), ' ', false);
          if (arArgs2 != null)
          {
            for(int j=0; j<arArgs2.length; j++)
            {
              if (arArgs2[j].trim().length()>0) ar.add(arArgs2[j]);
            }
          }

        }
      }
      StringBuilder sb = new StringBuilder();
      arArgs2 = new String[ar.size()];
      for(int j=0; j<ar.size(); j++)
      {
        arArgs2[j] = charutil.replaceAllSubstrings((String)ar.get(j),"\t", "\"");
        arArgs2[j] = charutil.replaceAllSubstrings(arArgs2[j], "\u00ff", " ");
        sb.append("arg2["+j+"]="+arArgs2[j]+" ");
      }
      if (WorkingDir == null) sb.append("Working Dir=null");
      else                    sb.append("Working Dir="+WorkingDir);
      if (WorkingDir == null) process = Runtime.getRuntime().exec(arArgs2, null);
      else                    process = Runtime.getRuntime().exec(arArgs2, null, WorkingDir);
    }

    catch (Exception e)
    {
      if (Aspect.MainWin != null) Aspect.MainWin.appendToLog("TExecThread", "run", Thread.currentThread(), e, 4, "Error creating process");
      return;
    }
    try
    {
      TExecListenerThread ExecListen;
      ExecListen = new TExecListenerThread("ExecOutput", process.getInputStream());
      ExecListen.start();
      TExecListenerThread ErrorListen;
      ErrorListen = new TExecListenerThread("ExecError", process.getErrorStream());
      ErrorListen.start();

      while (!ExecListen.terminated() || !ErrorListen.terminated()) Thread.yield();
      sResult = ExecListen.getOutput() + ErrorListen.getOutput();
      process.waitFor();
    }
    catch (Exception e)
    {
      if (Aspect.MainWin != null) Aspect.MainWin.appendToLog("TExecThread", "run", Thread.currentThread(), null, 4, "Error1: " + e.toString());
    }
  }
  public String getResult()
  {
    return sResult;
  }
  /**
   * Create and run task with a batch file
   */
  public static void testWindowsTaskScheduler()
  {
    String taskBatchFilename = "c:\\temp\\schtask2.bat";
    String createText;

    createText = "echo batch started\r\n" +
                 "schtasks.exe /delete /tn %1 /f\r\n";
    createText += "schtasks.exe /create /ru %2 /rp test /SC %3 /MO %4 /TN %1 /TR "+'"'+"\\%5 -Xnosplash %6"+'"'+"\r\n";
    try
    {
      File aFile = new File(taskBatchFilename);
      if (aFile.exists()) aFile.delete();
      RandomAccessFile configFile = new RandomAccessFile(taskBatchFilename, "rwd");
      configFile.seek(0);
      configFile.writeBytes(createText);
      configFile.close();
    }
    catch (Exception e)
    {
      System.out.println("Error creating batch file for scheduled task: " + e.toString());
    }
    String taskChangeFilename = "c:\\temp\\schtaskChange.bat";
    String changeText;
    
    changeText = "echo change task started\r\n";
    changeText += "schtasks.exe /change /ru %2 /rp test /tn %1 /tr "+'"'+"\\%5 -Xnosplash %6"+'"'+"\r\n";
    try
    {
      File aFile = new File(taskChangeFilename);
      if (aFile.exists()) aFile.delete();
      RandomAccessFile configFile = new RandomAccessFile(taskChangeFilename, "rwd");
      configFile.seek(0);
      configFile.writeBytes(changeText);
      configFile.close();
    }
    catch (Exception e)
    {
      System.out.println("Error creating batch file for scheduled task: " + e.toString());
    }

    String arArgs[] = new String[7];
    arArgs[0] = taskBatchFilename;
    arArgs[1] = "Aspect Startup";
    arArgs[2] = "user1";
    arArgs[3] = "minute";
    arArgs[4] = "1";
    arArgs[5] = "\"C:\\Program Files\\Java\\jre1.6.0_03\\bin\\javaws.exe\\\"";
    arArgs[6] = "http://www.software-vendor.example/Aspect7/packages/aspect_backoffice/BackOfficeLoader.jnlp";

    TExecThread ExecThread = new TExecThread(arArgs, null, 0);
    ExecThread.start();
    try
    {
      Date startTime = new Date();
      boolean timeCheck = false;
      while (!timeCheck)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (Exception e) {}
        if (!ExecThread.isAlive())
        {
          timeCheck = true;
        }
        else if ((new Date().getTime()-startTime.getTime())/1000 > 10)
        {
          timeCheck = true;
        }
      }
      ExecThread.destroyProcess();
    }
    catch (Exception e)
    {
      System.out.println("Error creating scheduled task: " + e.toString());
    }
    String JobFileName;
    JobFileName = System.getenv("windir");
    JobFileName += "\\tasks\\"+arArgs[1]+".job";
    try
    {
      RandomAccessFile JobFile = new RandomAccessFile(JobFileName, "rwd");
      JobFile.seek(49);
      JobFile.writeByte((int)' ');
      JobFile.close();
    }
    catch (Exception e)
    {
      System.out.println("Error creating scheduled task: " + e.toString());
    }
  }

  /**
   *
   * @param arArgs String[]
   */
  public static void main(String[] arArgs)
  {
    testWindowsTaskScheduler();
  }
}
