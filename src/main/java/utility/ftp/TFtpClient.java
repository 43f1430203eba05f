/*
 * Extends the Apache Commons Net FTPClient with a connect-and-login step, single-file upload and
 * download, and directory listings. Every step reports progress to the main window log and writes
 * the latest status text into the application token "$FtpTransferStatus". A client logs in from
 * its constructor, which also sets the Connected flag through connect; transferFile refuses to
 * work unless that flag is set. dispose then logs out and clears it. The static helpers either
 * take host details directly or look them up in an FTP account list by name. They open one client,
 * run every requested transfer through it, and dispose it, returning one status string per file.
 */
package utility.ftp;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import resources.TApplication;

import utility.charutil;
import utility.dosutil;

public class TFtpClient extends FTPClient
{

    /**
     * Captured once at class load from Aspect.MainWin, so a window assigned there later is not
     * seen here.
     */
    private static TMainWin MainWin   = Aspect.MainWin;
    /**
     * Static and shared by all instances; each constructor overwrites it from the "TFtpClient"
     * token, and the batch helpers read it to decide whether to log each file.
     */
    private static boolean Debug       = false;
    /**
     * Stays null until a constructor runs while MainWin is non-null; the status-writing calls
     * below dereference it.
     */
    private static TApplication Application = null;

    String  HostName          = null;
    String  UserName          = null;
    String  Password          = null;
    int     TimezoneOffset    = 0;
    /**
     * Re-applied before every upload, so it decides the data connection mode used for sends.
     */
    boolean Passive           = true;
    /**
     * Set only by a successful login in connect and cleared by disconnect, so it can differ from
     * the connection state tracked by the parent class.
     */
    boolean Connected         = false;
    /**
     * A negative value makes connect use the library's default port; only the port-taking
     * constructor changes it.
     */
    int     HostPort          = -1;

    public TFtpClient()
    {
        if (MainWin != null) 
        {
            Debug = MainWin.Application.getTokenValueAsBool("TFtpClient");
            Application = MainWin.Application;
        }
    }

    /**
     * Connects and logs in immediately; failure does not throw but leaves Connected false, logs
     * the error and writes "Could not connect to" plus the host into the status token.
     */
    public TFtpClient(String hostName, String userName, String password, boolean passive, int timezoneOffset)
    {
        if (MainWin != null)
        {
            Debug = MainWin.Application.getTokenValueAsBool("TFtpClient");
            Application = MainWin.Application;
        }

        HostName       = hostName;
        UserName       = userName;
        Password       = password;
        Passive        = passive;
        TimezoneOffset = timezoneOffset;

        try
        {
            System.out.println("connecting to " + HostName + " user:" + UserName);
            // The return string of connect is ignored; success is judged only by the Connected
            // flag it sets.
            connect(HostName, UserName, Password);
            if (Connected)
            {
                if (Passive)
                    setPassiveMode(true);
                else
                    setPassiveMode(false);
                // The Commons Net data timeout is in milliseconds, so a transfer socket may stay
                // silent for 180 seconds before failing.
                setDataTimeout(180000);
                MainWin.appendToLog("TFtpClient", "init", Thread.currentThread(), null, 3, 
                                  "Connected to " + HostName);
            }
            else
            {
                MainWin.appendToLog("TFtpClient", "init", Thread.currentThread(), null, 4, 
                                  "Error logging onto " + HostName);
                Application.setTokenValue("$FtpTransferStatus", "Could not connect to " + HostName);
            }
        }
        catch (Exception e)
        {
            if (MainWin == null)
                System.out.println("Error: TFtpClient1: " + e.toString());
            else
            {
                MainWin.appendToLog("TFtpClient", "init", Thread.currentThread(), e, 4, 
                                  "Error logging onto " + HostName);
                Application.setTokenValue("$FtpTransferStatus", "Could not connect to " + HostName);
            }
        }
    }
    /**
     * Same as the five-argument constructor but connects to an explicit port.
     */
    public TFtpClient(String hostName, String userName, String password, boolean passive, int timezoneOffset, int port)
    {
        if (MainWin != null)
        {
            Debug = MainWin.Application.getTokenValueAsBool("TFtpClient");
            Application = MainWin.Application;
        }

        HostName = hostName;
        UserName = userName;
        Password = password;
        Passive  = passive;
        TimezoneOffset = timezoneOffset;
        // Must be assigned before connect below, because connect reads HostPort to choose between
        // the default and the given port.
        HostPort = port;

        try
        {
            connect(HostName, UserName, Password);
            if (Connected)
            {
                if (Passive)
                    setPassiveMode(true);
                else
                    setPassiveMode(false);
                setDataTimeout(180000);
                MainWin.appendToLog("TFtpClient", "init", Thread.currentThread(), null, 3, 
                                  "Connected to " + HostName);
            }
            else
            {
                MainWin.appendToLog("TFtpClient", "init", Thread.currentThread(), null, 4, 
                                  "Error logging onto " + HostName);
                Application.setTokenValue("$FtpTransferStatus", "Could not connect to " + HostName);
            }
        }
        catch (Exception e)
        {
            MainWin.appendToLog("TFtpClient", "init", Thread.currentThread(), e, 4, 
                              "Error logging onto " + HostName);
            Application.setTokenValue("$FtpTransferStatus", "Could not connect to " + HostName);
        }
    }

    /**
     * Logout errors are logged but do not stop the disconnect that follows; calling it on an
     * unconnected client does nothing.
     */
    public void dispose()
    {
        if (Connected)
        {
            try
            {
                logout();
            }
            catch (Exception e)
            {
                MainWin.appendToLog("", "", Thread.currentThread(), e, 4, 
                                  "Error logging off ftp host.");
                Application.setTokenValue("$FtpTransferStatus", "Error logging off ftp host.");
            }
            disconnect();
            Connected = false;
        }
    }

    public boolean isConnected() { return Connected; }

    /**
     * Opens the socket, then logs in only if the server's greeting is a positive completion reply.
     * Any failure to log in, including a rejected greeting, closes the connection. Returns "ok" on
     * success and a "Could not connect to" message otherwise, writing the same text to the status
     * token.
     */
    public String connect(String host, String username, String password)
        throws IOException, UnknownHostException, FTPConnectionClosedException
    {
        String retval = "";
        boolean success = false;

        if (HostPort < 0)
        {
            MainWin.appendToLog("TFtpClient", "connect", Thread.currentThread(), null, 3, 
                               "Connecting to: " + host + " on default port");
            Application.setTokenValue("$FtpTransferStatus", 
                                 "Connecting to ftp host: " + host + " on default port");
            super.connect(host);
        }
        else
        {
            MainWin.appendToLog("TFtpClient", "connect", Thread.currentThread(), null, 3, 
                                 "Connecting to: " + host + " on port " + HostPort);
            Application.setTokenValue("$FtpTransferStatus", 
                                 "Connecting to ftp host: " + host + " on port " + HostPort);
            super.connect(host, HostPort);
        }
        try
        {
            int reply = super.getReplyCode();
            if (FTPReply.isPositiveCompletion(reply))
                success = super.login(username, password);
        }
        catch (IOException e)
        {
            // An I/O error during the greeting check or login closes the socket before the
            // exception is rethrown to the caller.
            disconnect();
            throw e;
        }

        if (success)
        {
            Connected = true;
            retval = "ok";
            MainWin.appendToLog("TFtpClient", "connect", Thread.currentThread(), null, 3, 
                               "Connected to " + host);
            Application.setTokenValue("$FtpTransferStatus", "Connected to " + host);
        }
        else
        {
            disconnect();
            retval = "Could not connect to " + host;
            MainWin.appendToLog("TFtpClient", "connect", Thread.currentThread(), null, 3, 
                               retval);
            Application.setTokenValue("$FtpTransferStatus", retval);
        }

        return retval;
    }

    /**
     * Errors are logged and swallowed, and Connected is cleared even when the parent disconnect
     * fails.
     */
    @Override
    public void disconnect()
    {
        try
        {
            super.disconnect();
        }
        catch(Exception e)
        {
            MainWin.appendToLog("TFtpClient", "disconnect", Thread.currentThread(), e, 3, 
                               "Error disconnecting from FTP host.");
            Application.setTokenValue("$FtpTransferStatus", "Error disconnecting from FTP host.");
        }
        Connected = false;
    }

    public void setPassiveMode(boolean passive)
    {
        if (passive)
            enterLocalPassiveMode();
        else
            enterLocalActiveMode();
    }

    /**
     * Returns the server's acceptance of the type change; a false result is not acted on by
     * transferFile.
     */
    public boolean ascii()
        throws IOException
    {
        return setFileType(ASCII_FILE_TYPE);
    }

    public boolean binary()
        throws IOException
    {
        return setFileType(BINARY_FILE_TYPE);
    }

    /**
     * Overwrites or creates the local file before the transfer starts, so a failed retrieval can
     * leave an empty or partial file behind. The stream is closed in the finally block even when
     * retrieveFile throws.
     */
    public boolean downloadFile(String remoteFileName, String localFileName)
        throws IOException, FTPConnectionClosedException
    {
        boolean retval = true;

        // 32 * 32 * 1024 = 1,048,576 bytes of transfer buffer, set for downloads only.
        super.setBufferSize(32 * 32 * 1024);
        FileOutputStream out = new FileOutputStream(localFileName);
        try
        {
            boolean success = super.retrieveFile(remoteFileName, out);
            if (!success) retval = false;
        }
        finally
        {
            out.close();
        }

        return retval;
    }

    /**
     * The local input stream is closed in the finally block whether storeFile succeeds, fails or
     * throws; the return value is storeFile's own result.
     */
    public boolean uploadFile(String inputFileName, String outputFileName)
        throws IOException, FTPConnectionClosedException
    {
        boolean retval = true;

        FileInputStream in = new FileInputStream(inputFileName);
        try
        {
            boolean success = super.storeFile(outputFileName, in);
            if (!success) retval = false;
        }
        finally
        {
            in.close();
        }

        return retval;
    }

    /**
     * Lists the current remote working directory and keeps only entries that are not directories;
     * an empty directory yields an empty Vector.
     */
    public Vector listFileNames()
        throws IOException, FTPConnectionClosedException
    {
        FTPFile[] files = listFiles();
        Vector retval = new Vector();

        for(int i = 0; i < files.length; i++)
            if (!files[i].isDirectory())
                retval.addElement(files[i].getName());

        return retval;
    }

    public String listFileNamesString()
        throws IOException, FTPConnectionClosedException
    {
        Vector v = listFileNames();
        return vectorToString(v, "\n");
    }

    /**
     * Mirror of listFileNames that keeps only directory entries.
     */
    public Vector listSubdirNames()
        throws IOException, FTPConnectionClosedException
    {
        FTPFile[] files = listFiles();
        Vector retval = new Vector();

        for(int i = 0; i < files.length; i++)
            if (files[i].isDirectory())
                retval.addElement(files[i].getName());

        return retval;
    }

    public String listSubdirNamesString()
        throws IOException, FTPConnectionClosedException
    {
        Vector v = listSubdirNames();
        return vectorToString(v, "\n");
    }

    /**
     * The separator is written only between elements, so ["a", "b"] gives "a\nb" and an empty
     * Vector gives "".
     */
    private String vectorToString(Vector v, String separator)
    {
        StringBuilder retval = new StringBuilder();

        String sep = "";
        for(int i = 0; i < v.size(); i++)
        {
            retval.append(sep).append((String)v.elementAt(i));
            sep = separator;
        }

        return retval.toString();
    }

    /**
     * Sends one message to both outputs that transferFile reports through: the log and the status
     * token.
     */
    private void outputMessage(String msg)
    {
        MainWin.appendToLog("TFtpClient", "transferFile", Thread.currentThread(), null, 3, 
                            msg);
        Application.setTokenValue("$FtpTransferStatus", msg);
    }

    /**
     * Direction 0 uploads the local sourceFileName to the remote destinationFileName; any other
     * value downloads the remote destinationFileName into the local sourceFileName. Returns "ok"
     * on success, otherwise a message that has also been logged and put in the status token.
     * Exceptions are caught and returned as their toString text.
     */
    public String transferFile(String sourceFileName, String destinationFileName, 
                               boolean isBinary, int direction)
    {
        String  retval       = "";
        String  cmd          = "";
        String  dirStr       = "";
        String  fileStr      = "";
        String  parms        = "";
        Vector files       = null;
        String  outputText   = null;
        int     hostPort     = 1;

        File    f = new File(sourceFileName);
        
        // Checked in this order, so an unconnected client reports "No connection" first. The
        // directory test applies to both directions.
        if (!isConnected()) retval = "No connection";
        else if ((direction == 0) && !f.exists()) retval = "Cannot find " + sourceFileName;
        else if (f.isDirectory()) retval = sourceFileName + " is a directory, not a file.";

        if (retval.length() > 0)
        {
            outputMessage(retval);
            return retval;
        }

        try
        {
            // split local and remote paths, and convert remote backslashes
            // to forward slashes
            String[] remoteFile = dosutil.splitPath(destinationFileName);
            // Element 1 of the split path is used as the remote directory and falls back to "/"
            // when absent.
            if (remoteFile[1] == null) remoteFile[1] = "/";
            dirStr = charutil.replaceChar(remoteFile[1], '\\', '/');
            // Forces an absolute remote path; for example a directory part of "data\\out" becomes
            // "/data/out".
            if (!dirStr.startsWith("/")) dirStr = "/" + dirStr;

            // The parent of the absolute local path, used on download as the directory to create
            // if missing.
            File locDir = new File(sourceFileName).getAbsoluteFile().getParentFile();
            String localDirName = locDir.getPath();

            if (direction == 0)
            {
                MainWin.appendToLog("TFtpClient", "transferFile", Thread.currentThread(), null, 3, 
                                    "Changing ftp directory to " + dirStr);
                Application.setTokenValue("$FtpTransferStatus", "Changing ftp directory to " + dirStr);

                // If changing into the directory fails, one makeDirectory attempt is made. A
                // failure there is only reported, and the second change below decides whether the
                // upload goes ahead.
                if (!changeWorkingDirectory(dirStr))
                {
                    if (!super.makeDirectory(dirStr))
                    {
                        retval = "Unable to create directory named " + dirStr;
                        MainWin.appendToLog("TFtpClient", "transferFile", Thread.currentThread(), null, 3, 
                                            retval);
                        Application.setTokenValue("$FtpTransferStatus", retval);
                    }
                }

                if (changeWorkingDirectory(dirStr))
                {
                    // The remote file name is element 2 of the split path with element 3 appended
                    // when present.
                    fileStr = remoteFile[2];
                    if (remoteFile[3] != null) fileStr += remoteFile[3];
                    outputMessage("Sending file: " + sourceFileName + " as " + fileStr);
                    // When isBinary is false the file type is left as the session already has it.
                    if (isBinary) binary();
                    // Passive mode is re-applied here, just before the upload.
                    setPassiveMode(Passive);
                    if (uploadFile(sourceFileName, fileStr))
                    {
                        outputMessage("Finished sending " + sourceFileName);
                        retval = "ok";
                    }
                    else
                    {
                        retval = "FTP upload failed for " + sourceFileName;
                        outputMessage(retval);
                    }
                }
                else
                {
                    retval = "Invalid directory: " + dirStr;
                    outputMessage(retval);
                }
            }
            else // receive file
            {
                // create local directory if it does not already exist
                boolean error = false;
                // An existing path that is a file blocks the download; a missing directory is
                // created with all its parents.
                if (locDir.exists())
                {
                    if (!locDir.isDirectory())
                    {
                        retval = "Invalid local directory: " + localDirName;
                        outputMessage(retval);
                        error = true;
                    }
                }
                else if (!locDir.mkdirs())
                {
                    retval = "Unable to create local directory" + localDirName;
                    outputMessage(retval);
                    error = true;
                }

                if (!error)
                {
                    outputMessage("Changing directory to: " + dirStr);
                    // Unlike upload, a missing remote directory is not created; the download
                    // simply reports it as invalid.
                    if (changeWorkingDirectory(dirStr))
                    {
                        fileStr = remoteFile[2];
                        if (remoteFile[3] != null) fileStr += remoteFile[3];
                        outputMessage("Receiving file: " + destinationFileName + " as " + sourceFileName);
                        if (isBinary) binary();
                        // Writes to sourceFileName, the local side, reading the name built from
                        // the remote path.
                        boolean success = downloadFile(fileStr, sourceFileName);
                        if (success)
                        {
                            outputMessage("Downloading " + sourceFileName + " Complete.");
                            retval = "ok";
                        }
                        else
                        {
                            retval = "FTP download failed for " + destinationFileName;
                            MainWin.appendToLog("TFtpClient", "transferFile", Thread.currentThread(), null, 3, 
                                                retval);
                            Application.setTokenValue("$FtpTransferStatus", retval);
                        }
                    }
                    else
                    {
                        retval = "Invalid directory: " + dirStr;
                        outputMessage(retval);
                    }
                }
            }
        }
        catch (Exception e)
        {
            retval = e.toString();
            outputMessage(retval);
        }

        return retval;
    }

    public String[] doCommandAsStrings(String commandType, String command)
    {
        String[] retval = null;

        return retval;
    }

    /**
     * Connects with timezone offset 0, always transfers in binary, and disposes the client even
     * when the transfer failed. If login failed, transferFile returns "No connection".
     */
    public static String transferFile(String hostName, String userName, String password, boolean passive,
                                      String sourceName, String destinationName, int direction)
    {
        TFtpClient client = new TFtpClient(hostName, userName, password, passive, 0);
        client.setPassiveMode(passive);
        String retval = client.transferFile(sourceName, destinationName, true, direction);
        client.dispose();

        return retval;
    }

    /**
     * Wraps the single pair into one-element arrays for transferFiles and returns its only result.
     * That result is "" when transferFiles stops before transferring, for example when the account
     * is not found.
     */
    public static String transferFile(String ftpName, String sourceName, 
                                      String destinationName, int direction)
    {
        String[] sources = new String[1];
        String[] destinations = new String[1];
        int[] directions = new int[1];

        sources[0] = sourceName;
        destinations[0] = destinationName;

        return transferFiles(ftpName, sources, destinations, direction)[0];
    }

    /**
     * Results line up by index with sourceNames. Every entry starts as "", so any early return
     * leaves blank results rather than nulls. Account details come from the "FTPAccounts" record
     * whose FTPName matches ftpName, and one connection is reused for every file.
     */
    public static String[] transferFiles(String ftpName, Object[] sourceNames, 
                                         Object[] destinationNames, int direction)
    {
        // A null sourceNames gives a zero-length result array instead of a NullPointerException.
        String[] retval = new String[sourceNames == null ? 0 : sourceNames.length];

        for(int i = 0; i < retval.length; i++)
            retval[i] = "";

        if ((sourceNames == null) || (sourceNames.length == 0))
        {
            MainWin.appendToLog("TFtpClient", "transferFiles", Thread.currentThread(), null, 3, 
                                "No local file names given.");
            Application.setTokenValue("$FtpTransferStatus", "No local file names given.");
            return retval;
        }
        if ((destinationNames == null) || (destinationNames.length == 0))
        {
            MainWin.appendToLog("TFtpClient", "transferFiles", Thread.currentThread(), null, 3, 
                                "No ftp file names given.");
            Application.setTokenValue("$FtpTransferStatus", "No ftp file names given.");
            return retval;
        }
        if (destinationNames.length != sourceNames.length)
        {
            MainWin.appendToLog("TFtpClient", "transferFiles", Thread.currentThread(), null, 3, 
                                "The number of local file names does not match the number of ftp file names.");
            Application.setTokenValue("$FtpTransferStatus", 
                                      "The number of local file names does not match the number of ftp file names.");
            return retval;
        }
        TAspectDriver driver = new TAspectDriver("FTPAccounts", 0, false, true, "");
        if (!driver.isValid())
        {
            MainWin.appendToLog("TAbstractDriver", "ftpSendFile", Thread.currentThread(), null, 4, 
                                "Count not open list of FTP accounts.");
            Application.setTokenValue("$FtpTransferStatus", "Count not open list of FTP accounts.");
            return retval;
        }
        // A negative record index means no account matched; the driver is disposed before
        // returning.
        int ftpRecord = driver.getMatchingRecord("FTPName=\"" + ftpName + '"');
        if (ftpRecord < 0)
        {
            MainWin.appendToLog("TAbstractDriver", "ftpSendFile", Thread.currentThread(), null, 4, 
                                "Could not locate Ftp account information for " + ftpName);
            Application.setTokenValue("$FtpTransferStatus", "Could not locate Ftp account information for " + ftpName);
            driver.dispose();
            return retval;
        }

        String  hostName = (String)driver.getField("FTPHost", ftpRecord);
        String  userName = (String)driver.getField("FTPUserName", ftpRecord);
        String  password = (String)driver.getField("FTPPassword", ftpRecord);
        // These casts unbox the fields, so a null timezone or passive value throws
        // NullPointerException here.
        int     timezone = (Integer)driver.getField("FTPTimeZoneOffset", ftpRecord);
        boolean passive  = (Boolean)driver.getField("FTPPassive", ftpRecord);
        // The driver is released before connecting, so the account list is not held open during
        // transfers.
        driver.dispose();

        TFtpClient client = new TFtpClient(hostName, userName, password, passive, timezone);

        for(int i = 0; i < sourceNames.length; i++)
        {
            if (Debug)
                MainWin.appendToLog("TAbstractDriver", "ftpSendFile", Thread.currentThread(), null, 3, 
                    "calling transferFile for " + (String)sourceNames[i]);
            // Each file goes through the instance transferFile in binary mode; a failure on one
            // file is stored in its slot and the loop continues with the next.
            retval[i] = client.transferFile((String)sourceNames[i], (String)destinationNames[i], true, direction);
        }
        client.dispose();

        return retval;
    }

    /**
     * Same validation and result rules as the account-name version, but it uses the given host
     * details with timezone offset 0.
     */
    public static String[] transferFiles(String hostName, String userName, String password, boolean passive,
                                          Object[] sourceNames, Object[] destinationNames, int direction)
    {
        String[] retval = new String[sourceNames == null ? 0 : sourceNames.length];

        for(int i = 0; i < retval.length; i++)
            retval[i] = "";

        if ((sourceNames == null) || (sourceNames.length == 0))
        {
            MainWin.appendToLog("TFtpClient", "transferFiles", Thread.currentThread(), null, 3, 
                "No local file names given.");
            Application.setTokenValue("$FtpTransferStatus", "No local file names given.");
            return retval;
        }
        if ((destinationNames == null) || (destinationNames.length == 0))
        {
            MainWin.appendToLog("TFtpClient", "transferFiles", Thread.currentThread(), null, 3, 
                                "No ftp file names given.");
            Application.setTokenValue("$FtpTransferStatus", "No ftp file names given.");
            return retval;
        }
        if (destinationNames.length != sourceNames.length)
        {
            MainWin.appendToLog("TFtpClient", "transferFiles", Thread.currentThread(), null, 3, 
                                "The number of local file names does not match the number of ftp file names.");
            Application.setTokenValue("$FtpTransferStatus", 
                                      "The number of local file names does not match the number of ftp file names.");
            return retval;
        }

        TFtpClient client = new TFtpClient(hostName, userName, password, passive, 0);

        for(int i = 0; i < sourceNames.length; i++)
        {
            if (Debug)
                MainWin.appendToLog("TAbstractDriver", "ftpSendFile", Thread.currentThread(), null, 3, 
                                    "calling transferFile for " + (String)sourceNames[i]);
            retval[i] = client.transferFile((String)sourceNames[i], (String)destinationNames[i], true, direction);
        }
        client.dispose();

        return retval;
    }

    /**
     * Returns the newline-separated non-directory names in remoteDirectory, or an error message.
     * When an exception occurs and MainWin is null, the result stays "". The client is disposed on
     * every path that reaches the end.
     */
    public static String getFileNames(String hostName, String userName, String password, boolean passive,
                                      String remoteDirectory)
    {
        String  retval = "";

        TFtpClient client = new TFtpClient(hostName, userName, password, passive, 0);
        if (client == null) System.out.println("Error: getFilenames: FtpClient is null");
        try
        {
            // A failed login leaves the client unconnected, so this call is expected to fail or
            // throw, which is then reported through the branches below.
            boolean success = client.changeWorkingDirectory(remoteDirectory);
            if (!success)
            {
                retval = "Error: Unable to set working directory: " + remoteDirectory;
                MainWin.appendToLog("TFtpClient", "getFileNames", Thread.currentThread(), null, 3, 
                                   retval);
            }
            else
                retval = client.listFileNamesString();
        }
        catch (Exception e)
        {
            if (MainWin == null)
                System.out.println("Error: getFileNames: " + e.toString());
            else
            {
                retval = "Error getting directory listing for " + remoteDirectory;
                MainWin.appendToLog("TFtpClient", "getFileNames", Thread.currentThread(), e, 3, 
                                   retval);
            }
        }
        client.dispose();

        return retval;
    }

}
