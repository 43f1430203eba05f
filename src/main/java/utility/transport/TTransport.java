/*
 * Runs queued transfer jobs ("transports") whose definitions and queue entries live in two
 * driver-backed tables, "AspectTransport" and "Aspect_Transport_Queue". execTransport copies the
 * enabled definitions for one ID into the queue, cancelling matching pending entries, then calls
 * processTransport for that ID. processTransports does the same work for every pending ID on a
 * low-priority background thread. processTransport walks the pending records, honours retry
 * intervals, runs optional pre- and post-scripts and dispatches on the method number to one
 * transport* method. Each transport* method returns a string, and a leading "ok" (any case) marks
 * success. Progress is reported through application tokens, with IsProcessing and one cached queue
 * driver as the shared static state.
 */
package utility.transport;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.files.TAsciiCsvFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import resources.TApplication;

import scripts.TExecScript;

import selvelia.table.TScrollTable;

import utility.TDriverMerge;
import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.email.TSendMail;
import utility.ftp.TFtpClient;
import utility.objectutil;
import utility.ziputil;

/**
 * Every member used here is static, so the public constructor is not needed to call them. Callers
 * use TTransport.method(...) directly.
 */
public class TTransport {

/**
 * Resolved when the class is initialised, so Aspect.MainWin must already be set before TTransport
 * is first touched. Otherwise this and the next two fields fail during class loading.
 */
private static TMainWin MainWin = Aspect.MainWin;
private static TApplication Application = MainWin.Application;

/**
 * Read once at class load. Changing the "DebugTTransport" token afterwards does not switch the
 * diagnostic logging and console output on or off.
 */
private static boolean Debug = MainWin.Application.getTokenValueAsBool ("DebugTTransport");

/**
 * Set and tested inside a block synchronized on TTransport.class by the background thread of
 * processTransports. Only one queue sweep starts at a time, and a second request returns without
 * doing anything. The thread clears the flag when it finds nothing to do and after it has
 * processed every ID.
 */
public static boolean IsProcessing = false;
/**
 * Created lazily and then kept for the life of the class. countQueuedTransports and the
 * processTransports thread share it, and each re-applies its own filter before reading a record
 * count.
 */
private static TAspectDriver drvTransports = null;
	
public TTransport () {}

/**
 * The token "AspectTransportUtilityStatus" holds the latest progress or result text. The transport
 * methods set it before long operations, and processTransport overwrites it with each record's
 * final result.
 */
public static void setStatusMessage (String strMessage) {
    Application.setTokenValue ("AspectTransportUtilityStatus", strMessage);
}

/**
 * Returns the directory portion of a source name that may be a wildcard pattern. This prefix is
 * later stripped from individual source paths to get their relative location.
 */
private static String getBaseDirectory (String strFilename)  {
    String[] arFilename;
    StringBuilder strFilenameSB;
    StringBuilder strBaseDirectoryFilenameSB;
    
    // An existing directory is returned exactly as given, with no separator added or removed.
    if (dosutil.isDirectory (strFilename)) {
        return strFilename;
    } else {
        strFilenameSB = new StringBuilder (strFilename);
        strBaseDirectoryFilenameSB = new StringBuilder ();
        // Both wildcard characters are turned into a plain letter before splitting. A pattern such
        // as C:\data\*.txt is therefore split as if it were C:\data\x.txt, so the wildcard
        // characters themselves never reach splitPath.
        charutil.replace_char (strFilenameSB, strFilenameSB, '*', 'x');
        charutil.replace_char (strFilenameSB, strFilenameSB, '?', 'x');
        arFilename = dosutil.splitPath (strFilenameSB.toString());
        // Only the first two elements of the split, the parts ahead of the file name and
        // extension, are joined. Null elements are skipped, so a bare pattern with no directory
        // yields an empty string.
        if (arFilename [0] != null) {
            strBaseDirectoryFilenameSB.append (arFilename[0]);
        }
        if (arFilename [1] != null) {
            strBaseDirectoryFilenameSB.append (arFilename[1]);
        }
        return strBaseDirectoryFilenameSB.toString();
    }
}

// Copies files from source to destination
// returns an "Ok" message upon success
// or an error message
//
public static String transportCopy (TTransportRecord atransport) {
    String   strDestinationFilename, strDestinationFilenameRoot;
    String[] arSourceFilenames;
    StringBuilder strError = new StringBuilder ();
    StringBuilder strSourceRelativePath = new StringBuilder ();
    String   strSourceFilenameRoot, strSourceFilename;
    String   strOSCopyResult;
    boolean  blnMove, blnAppend;
    String   strSourcePassword, strDestinationPassword, strDataString;
    int      intOverwriteOptions;
    String[] arPathFilename;
    boolean  blnDestinationDirectory;

    // The source list is the record's expanded list of files. The destination is one name that is
    // either an existing directory or a single target file.
    arSourceFilenames = atransport.getSourceFilename ();
    
    strDestinationFilename = atransport.getDestinationFilename ();
    strDestinationFilenameRoot = strDestinationFilename;
   
    // Overwrite options, append flag and the two passwords are passed unchanged to
    // dosutil.copyFile for every file. strDataString stays empty for this caller.
    intOverwriteOptions = atransport.getOverwriteOptions();
    strSourcePassword = atransport.getSourcePassword();
    strDestinationPassword = atransport.getDestinationPassword();
    strDataString = "";
    blnAppend = atransport.getAppend();
    blnMove = atransport.getMove();

    // Tested once before the loop. The relative-path mapping below only applies when the
    // destination already exists as a directory at the moment the copy starts.
    blnDestinationDirectory = blnDestinationDirectory = dosutil.isDirectory (strDestinationFilename);
    
    // A null or empty expansion produces "Source not found". No copy or delete is attempted.
    if ((arSourceFilenames == null) || (arSourceFilenames.length == 0)) {
       strError.append ("Source not found");
    } else {
        // Upper-cased so the prefix test at the loop's path comparison is case-insensitive. Its
        // length is then the number of characters cut from each source directory.
        strSourceFilenameRoot = getBaseDirectory (atransport.getSourceBaseFilename()).toUpperCase();
        for (int intIndex = 0; intIndex < arSourceFilenames.length; intIndex ++)  {
            // Reset on every pass because the recursive branch rebuilds the destination name from
            // this root.
            strDestinationFilename = strDestinationFilenameRoot;
            strSourceFilename = arSourceFilenames [intIndex];
            // With recursion on and a directory destination, each file's sub-folder under the
            // source base is recreated below the destination. Example: if the source directory
            // left after removing the root is \sub\, the leading slash is dropped and the target
            // becomes the destination with a trailing slash, then sub\, then the file's name and
            // extension.
            if (atransport.getRecurseDirectories() && blnDestinationDirectory) {  
                arPathFilename = dosutil.splitPath (strSourceFilename);

                strSourceRelativePath.setLength (0);
                if (arPathFilename[0] != null) {
                    strSourceRelativePath.append (arPathFilename[0]);
                }
                if (arPathFilename[1] != null) {
                    strSourceRelativePath.append (arPathFilename[1]);
                }
                
                // When a source directory does not start with the root, nothing is cut. Its whole
                // directory part is then appended beneath the destination folder.
                if (strSourceRelativePath.toString().toUpperCase().startsWith (strSourceFilenameRoot)) {
                    strSourceRelativePath.delete (0, strSourceFilenameRoot.length());
                }
                if (strSourceRelativePath.length() > 0) {
                    // remove leading slash
                    if ((strSourceRelativePath.charAt(0) == '/') || (strSourceRelativePath.charAt(0) == '\\')) {
                        strSourceRelativePath.deleteCharAt (0);
                    }
                }
                // addTrailingSlash keeps the relative part from being glued onto the last folder
                // name of the destination root.
                strDestinationFilename = dosutil.addTrailingSlash (strDestinationFilenameRoot) + strSourceRelativePath.toString();
                if (arPathFilename[2] != null) {
                    strDestinationFilename += arPathFilename[2];
                }
                if (arPathFilename[3] != null) {
                    strDestinationFilename+= arPathFilename[3];
                }
             }
            
            // Each file is copied independently. A failed copy does not stop the loop, and its
            // message is added to a "; "-separated error list.
            strOSCopyResult = dosutil.copyFile (strSourceFilename, strDestinationFilename, intOverwriteOptions, blnAppend, strSourcePassword, strDestinationPassword, strDataString);
            if (! strOSCopyResult.equalsIgnoreCase ("ok")) {
                if (strError.length() > 0) {
		            strError.append ("; ");
                }
                strError.append (strOSCopyResult);
            }
        }
        // there were not any errors and the source is to be deleted
        if ((strError.length() == 0) && blnMove) {
            for (int intIndex = 0; intIndex < arSourceFilenames.length; intIndex ++) {
                // Only sources whose formatURL form starts with FILE are deleted. Any other kind
                // of source adds a "Cannot delete file" message, which makes the whole transport
                // report failure.
                if (dosutil.formatURL(arSourceFilenames [intIndex]).toUpperCase().startsWith ("FILE")) {
                    dosutil.deleteFile (new File (arSourceFilenames [intIndex]));
                } else {
                    if (strError.length() > 0) {
                        strError.append ("; ");
                    }
                    strError.append ("Cannot delete file '" + arSourceFilenames [intIndex] + "'");
                }
            }
        }
        // The interim "Ok" is replaced below by a message naming the destination root. The
        // returned text still starts with "Ok", which processTransport reads as success.
        if (strError.length() == 0) {
            strError.append ("Ok");
        }
    }
    if (strError.toString().toUpperCase().startsWith ("OK")) {
        return "Ok.  Copied to " + strDestinationFilenameRoot + ".";
    } else {
        return strError.toString();
    }
}

/**
 * Merges records from the source table into the destination table through TDriverMerge. The
 * record's merge filters, key fields, fields-to-merge, alias fields and append flag are passed
 * through in TDriverMerge's argument order.
 */
public static String transportMerge (TTransportRecord atransport) {
    String strDestinationFilename, strSourceFilename;
    String strSourceFilterExpression, strDestinationFilterExpression, strSourceKeyField, strDestinationKeyField, strAliasFields;
    
    boolean blnAppend;

    strSourceFilename = atransport.getSource();
    strDestinationFilename = atransport.getDestination();
    
    strSourceFilterExpression = atransport.getMergeSourceFilter();
    strDestinationFilterExpression = atransport.getMergeDestFilter();
    
    strSourceKeyField = atransport.getMergeKeyFields();
    strDestinationKeyField = atransport.getMergeFieldsToMerge();
    strAliasFields = atransport.getMergeAliasFields();
    
    blnAppend = atransport.getAppend();
    
    // The source is opened with 0 and the destination with 1 as the second driver argument, the
    // same value the queue tables are opened with elsewhere in this class.
    TAspectDriver drvSource = new TAspectDriver (strSourceFilename, 0, false, true, "");
    TAspectDriver drvDestination = new TAspectDriver (strDestinationFilename, 1, false, true, "");

    setStatusMessage ("Merging files...");
    
    // merge() runs to completion on the caller's thread before both drivers are disposed.
    new TDriverMerge (blnAppend, drvDestination, strDestinationFilterExpression, 
                      drvSource, strSourceFilterExpression,
                      strSourceKeyField, strDestinationKeyField, strAliasFields, false).merge();   

    drvSource.dispose ();
    drvDestination.dispose ();

    // "ok" is returned whatever merge did. processTransport therefore marks this transport
    // successful unless an exception escapes.
    return "ok";
}

/**
 * Adds every expanded source file to one zip archive named by the destination. The zip base
 * directory and include-paths flag control how entry names are formed.
 */
public static String transportZipAdd (TTransportRecord atransport) {
    String[] arSourceFilenames;
    String strDestinationFilename;
	String strBaseDirectory;
    StringBuilder strErrorSB = new StringBuilder ();
    boolean blnAddDirectoryStructure;
    
    arSourceFilenames = atransport.getSourceFilename ();
    strDestinationFilename = atransport.getDestinationFilename ();
    strBaseDirectory = atransport.getZipBaseDirectory ();
    blnAddDirectoryStructure = atransport.getZipIncludePaths ();
    
    if ((arSourceFilenames == null) || (arSourceFilenames.length == 0)) {
        strErrorSB.append ("Source not found");
    } else {
        setStatusMessage ("Adding files to archive...");
        // The text returned by ziputil.addFileToZip becomes the transport result unchanged. It
        // must begin with "ok" for processTransport to count the transport as successful.
        strErrorSB.append (ziputil.addFileToZip (strDestinationFilename, arSourceFilenames, blnAddDirectoryStructure, strBaseDirectory));
    }
    
    return strErrorSB.toString();
}

public static String transportZipExtract (TTransportRecord atransport) {
    return "Extracting from an archive is not yet implemented.";
}

/**
 * Uploads each expanded source file by FTP, one transfer per file. The remote name is built from
 * the destination, and files over a fixed size are refused.
 */
public static String transportFtpSend (TTransportRecord atransport) {
    String strFTPAccount, strDestinationFilename;
    String[] arSourceFilenames;
    String[] arDestinationPathFilename;

    StringBuilder stbDestinatiomFilename = new StringBuilder ();
    StringBuilder strBaseDirectory = new StringBuilder();
    
    Date dtCurrentDateTime, dtStartTime;
    
    // The start time is taken before any transfer, so the recorded duration covers every file in
    // the list.
    dtStartTime = new Date ();
    
    arSourceFilenames = atransport.getSourceFilename ();
    if ((arSourceFilenames == null) || (arSourceFilenames.length == 0)) {
        return "Source not found";
    }
    strFTPAccount = atransport.getFTPAccount();
    strDestinationFilename = atransport.getDestinationFilename();
    
    // The directory part of the source base name is measured only by its length. That many leading
    // characters are cut from each source path to get its relative part.
    String[] arBaseDirectory = dosutil.splitPath (atransport.getSourceBaseFilename());
    if (arBaseDirectory[0] != null) {
        strBaseDirectory.append (arBaseDirectory[0]);
    }
    if (arBaseDirectory[1] != null)  {
        strBaseDirectory.append (arBaseDirectory [1]);
    }
    
    String strResult = "";
    int intErrorCount = 0;
    
    for (int intIndex = 0; intIndex < arSourceFilenames.length; intIndex++) {
        // determine the destination file name
        arDestinationPathFilename = dosutil.splitPath (arSourceFilenames [intIndex].substring (strBaseDirectory.length()));
        stbDestinatiomFilename.setLength (0);
        stbDestinatiomFilename.append (strDestinationFilename);
        // Backslashes become forward slashes so the remote name uses FTP-style separators.
        charutil.replace_char (stbDestinatiomFilename, stbDestinatiomFilename, '\\', '/');

        // A destination ending in '/' is treated as a remote folder, and the file's name and
        // extension are appended. Any other destination is used as the full remote name for every
        // file in the list.
        if (stbDestinatiomFilename.charAt (stbDestinatiomFilename.length() - 1) == '/') {
            stbDestinatiomFilename.append (arDestinationPathFilename [2]);
            stbDestinatiomFilename.append (arDestinationPathFilename [3]);
            charutil.replace_char (stbDestinatiomFilename, stbDestinatiomFilename, '\\', '/');
        }
        
        // files larger than the maximum are not sent
        int intMaximumFilesize = 10000000;
        // File.length() gives 0 for a path that does not exist, so a missing file passes the size
        // check and fails in the transfer instead.
        long lngFilesize = new File (arSourceFilenames [intIndex]).length();

        String strMessage = "Sending " + arSourceFilenames [intIndex] + " as " + stbDestinatiomFilename + " (" + lngFilesize + " bytes)";
        if (Debug) {
            MainWin.appendToLog ("TTransport", "transportFtpSend", Thread.currentThread(), null, 10, strMessage);
        }
        setStatusMessage (strMessage);
        
        strResult = "";
        
        // An oversized file is not sent. The record's result is set to 2 at once and the file
        // counts as an error. Example: a file of 12,000,000 bytes exceeds the 10,000,000 byte
        // limit.
        if (lngFilesize > intMaximumFilesize) {
            strResult = "Error: Size of " + arSourceFilenames [intIndex] + " exceeds maximum of " + intMaximumFilesize;
            atransport.appendMessage(strMessage + " Result: " + strResult);
            atransport.setResult (2);
        } else {
            // A named FTP account takes precedence. Only when the account text is empty are host,
            // user name, password and passive mode read from the record itself.
            if (strFTPAccount.length() > 0) {
                strResult = TFtpClient.transferFile (strFTPAccount, arSourceFilenames [intIndex],
                                                     stbDestinatiomFilename.toString(), 
                                                     0);
            } else {
                strResult = TFtpClient.transferFile (atransport.getFTPHost(), atransport.getFTPUserName(),
                                                     atransport.getFTPPassword(), atransport.getFTPPassive(),
                                                     arSourceFilenames [intIndex], 
                                                     stbDestinatiomFilename.toString(), 
                                                     0);
            }
            atransport.appendMessage (strMessage + " Result: " + strResult);
        }
        // Any reply not starting with "OK" counts as one error. The loop still tries the remaining
        // files.
        if (! strResult.toUpperCase().startsWith ("OK")) {
	        intErrorCount ++;
        }
    }
    // With errors the result is "N errors", for example "2 errors". That does not start with "ok",
    // so processTransport treats the transport as failed and does not record a duration.
    if (intErrorCount > 0)  {
        return Integer.toString (intErrorCount) + " errors";
    }
    dtCurrentDateTime = new Date ();
    // Elapsed milliseconds divided by 1000 gives whole seconds. For example, 12,345 ms is stored
    // as 12.
    atransport.setFtpTransferDuration ((int) (dtCurrentDateTime.getTime() - dtStartTime.getTime()) / 1000);
    return "Ok";
}

/**
 * Downloads a single file through a named FTP account. Only the first entry of the source list is
 * used, and the destination names the local file.
 */
public static String transportFtpReceive (TTransportRecord atransport) {
    String strFTPAccount;
    String strDestinationFilename;
    String strSourceFilename;
    String strResult = "ok";

    strFTPAccount = atransport.getFTPAccount();
    strDestinationFilename = atransport.getDestinationFilename();
    strSourceFilename = atransport.getSourceFilename()[0];
     
    File fleFile = new File (strDestinationFilename);
    
    // set the status message so that it may appear in an statue panel
    setStatusMessage ("Receiving file by ftp...");
    
    // perform the file transfer
    strResult = TFtpClient.transferFile (strFTPAccount,
                                                 strDestinationFilename,
                                                 strSourceFilename,
                                                 1);
        
    return strResult;
}

public static String transportPrint (TTransportRecord atransport) {
    return "Print is not yet implemented";
}

public static String transportConvertToPDF (TTransportRecord atransport) {
    return "Convert to pdf is not yet implemented";
}

public static String transportConvertToHTML (TTransportRecord atransport) {
    return "Convert to html is not yet implemented";
}

public static String transportConvertToXML (TTransportRecord atransport) {
    return "Convert to xml is not yet implemented";
}

/**
 * Exports the source table to a delimited text file, with flags selecting field tags,
 * descriptions, data types and virtual fields in the header.
 */
public static String transportConvertToAscii (TTransportRecord atransport) {
    String strSource, strDestination;
    String strExportStructure;
    boolean blnExportFieldDescriptions, blnExportFieldTags, blnExportFieldDataTypes, blnExportVirtualFields;
    int intDelimiter;

    strSource = atransport.getSource();
    strDestination = atransport.getDestination();
    
    strExportStructure = atransport.getExportStructure();
    blnExportFieldDescriptions = atransport.getExportFieldDescriptions();
    blnExportFieldTags = atransport.getExportFieldIDs();
    blnExportFieldDataTypes = atransport.getExportFieldDataTypes();
    blnExportVirtualFields = atransport.getExportVirtualFields();
    
    intDelimiter = atransport.getDelimiter();

    TAspectDriver drvSource = new TAspectDriver (strSource, 0, false, true, "");

    // set the status message so that it may appear in an statue panel
    setStatusMessage ("Exporting to ascii...");
    
    // An export structure of "0" means the source driver's own current structure index is used.
    if (strExportStructure.equals ("0")) {
        strExportStructure = drvSource.AppDriverObj.StructureIndex.toString();
    }
    
    drvSource.exportToAscii (strDestination, strExportStructure,
                              blnExportFieldTags, blnExportFieldDescriptions, blnExportFieldDataTypes, blnExportVirtualFields,
                              intDelimiter, false, false);
    drvSource.dispose ();

    // "ok" is returned whatever the export did, so processTransport marks the transport successful
    // unless an exception escapes.
    return "ok";
}

/**
 * Sends an email whose body is the record's body text plus the contents of an optional body file.
 * The expanded source file list is used as attachments.
 */
public static String transportSendEmail (TTransportRecord atransport) {
    String strTo, strCC, strBCC, strSubject, strBody;
    String[] arAttachmentFilenames;
    String strBodyFilename;
    String strDestination;
    String strResult;
    String strBodyEncoded = "";
    TAsciiInput astfleEmailBody;
    byte[]  arbyData;
    
    // The email account selects the delivery path below. Blank, "Aspect Mail Server" or "0" uses
    // the mail script, and any other value is handed to TSendMail as the account.
    strDestination = atransport.getEmailAccount();

    strTo = atransport.getEmailToAddress();
    strCC = "";
    strBCC = "";
    strSubject = atransport.getEmailSubject();
    strBody = atransport.getEmailBody();
    arAttachmentFilenames = atransport.getSourceFilename();
    strBodyFilename = atransport.getEmailBodyFileName();
    if (strBodyFilename.length() > 0) {
        astfleEmailBody = new TAsciiInput (strBodyFilename, (char) 0);
        arbyData = astfleEmailBody.get_entire_file();
        if (arbyData != null) {
            StringBuilder sbEmailBodyFile = new StringBuilder ();
            for (int intIndex = 0; intIndex < arbyData.length; intIndex ++) {
                // Each byte becomes the character with the same 0-255 value, with no character-set
                // decoding. A UTF-8 file's multi-byte characters therefore arrive as several
                // separate characters.
                sbEmailBodyFile.append ( (char) (arbyData[intIndex] & 0xFF));
            }
            // A newline separates the record's own body from the file's text only when the record
            // already had body text.
            if (strBody.length() > 0) {
	            strBody += "\n";
            }
            strBody += sbEmailBodyFile.toString();
        }
    }
    
    // The script's parameter string below uses '&' to separate its named fields, so every '&' in
    // the body is replaced by a marker first. The same encoded body also goes to TSendMail.
    strBodyEncoded = charutil.replaceAllSubstrings (strBody, "&", "//ampersand//");

    if ((strDestination.trim().length() == 0) || 
        strDestination.equalsIgnoreCase ("Aspect Mail Server") ||
        strDestination.equals ("0")) {
            
        TExecScript mailScript = new TExecScript ("GreenLight_sendMail_Client", null, new TFormulaEvaluator());
        String strParameters = "From=mailer@sender.example&To=" + strTo + 
                                "&Subject=" + strSubject + 
                                "&Body=" + strBodyEncoded + "&BodyFilename=" + strBodyFilename;
        // CC and BCC are always empty for transports.
        strParameters += "&CC=" + strCC + "&BCC=" + strBCC;
        
        if (arAttachmentFilenames != null) {
            System.out.println ("TTransport adding " + arAttachmentFilenames.length + " attachments");
            // All attachment paths are joined with ';' into one Attachment field. Example: two
            // files give "Attachment=a.pdf;b.pdf".
            strParameters += "&Attachment=";
            for (int intIndex = 0; intIndex < arAttachmentFilenames.length; intIndex ++) {
                if (intIndex > 0) {
	                strParameters += ";";
                }
                strParameters += arAttachmentFilenames[intIndex];
                System.out.println ("TTransport added attachment: " + arAttachmentFilenames[intIndex]);
            }
        } else {
            System.out.println ("TTransport no attachments");
        }
        
        mailScript.setParameters (strParameters);
        mailScript.executeScript();
        strResult = objectutil.convertToString (mailScript.getScriptResult());
    } else {
	    strResult = TSendMail.sendMail (strDestination, strTo, strSubject, strBodyEncoded, arAttachmentFilenames, "", "");
    }
    // Only a successful reply is rewritten. Up to 10 ';'-separated recipients are listed by name,
    // more are reported as a count. For example, 12 addresses give "Ok. Mail sent to: 12
    // recipients." Failure text passes through unchanged.
    if (strResult.toUpperCase().startsWith ("OK")) {
        String[] arTo = charutil.getSubStringArray (strTo, ';', true);
        if ((arTo == null) || (arTo.length <= 10)) {
	        strResult = "Ok. Mail sent to: " + strTo;
        } else {
	        strResult = "Ok. Mail sent to: " + arTo.length + " recipients.";
        }
    }

    return strResult;
}

/**
 * Sends each expanded source file to the configured server by running one script per file. The
 * four parameters are server, full local path, bare file name and destination.
 */
public static String transportToAspectServer (TTransportRecord atransport) {
    String[] arSourceFilename;
    String[] arPathFilename;
    String strFilename;
    String strDestination;
    StringBuilder strResultSB = new StringBuilder ();

    System.out.println ("Transport to Aspect Server");
    
    arSourceFilename = atransport.getSourceFilename ();
    if ((arSourceFilename == null) || (arSourceFilename.length == 0)) {
        return "Source not found";
    }
        
    strDestination = atransport.getDestination();

    for (int intIndex = 0; intIndex < arSourceFilename.length; intIndex ++) {
        // Only the name and extension elements are kept. A source whose split yields neither is
        // skipped without producing any result text.
        arPathFilename = dosutil.splitPath (arSourceFilename [intIndex]);
        StringBuilder sbFilename = new StringBuilder ();
        if (arPathFilename[2] != null) {
	        sbFilename.append (arPathFilename[2]);
        }
        if (arPathFilename[3] != null) {
	        sbFilename.append (arPathFilename[3]);
        }
        strFilename = sbFilename.toString();
        
        if (strFilename.length() > 0) {
            TExecScript sendScript = new TExecScript ("GreenLight_Send_File", null, new TFormulaEvaluator());
            
            String[] arParameters = new String[4];
            arParameters [0] = atransport.getAspectServer();
            arParameters [1] = arSourceFilename[intIndex];
            arParameters [2] = strFilename;
            arParameters [3] = strDestination;
            
            sendScript.setParameters (arParameters);
            sendScript.executeScript();
            // Results of the several scripts are joined with "<br>". processTransport only
            // inspects the start of the text, so only the first file's result decides success.
            if (strResultSB.length() > 0) {
	            strResultSB.append ("<br>");
            }
            strResultSB.append (sendScript.getScriptResult());
        }
    }
    
    return strResultSB.toString();
}

/**
 * Fetches one file from the configured server with a script. The script is given the server, the
 * local destination and the first source name.
 */
public static String transportFromAspectServer (TTransportRecord atransport) {
    String strResult = "ok";
    
    TExecScript receiveScript = new TExecScript ("GreenLight_Client_Receive_File", null, new TFormulaEvaluator());
    
    String[] arParameters = new String[3];
    arParameters [0] = atransport.getAspectServer();
    arParameters [1] = atransport.getDestinationFilename();
    arParameters [2] = atransport.getSourceFilename()[0];
    receiveScript.setParameters (arParameters);
    // The script runs on its own thread via start(), and this method spins with Thread.yield until
    // it finishes. The caller is blocked for the whole transfer while the CPU stays busy.
    receiveScript.start();
    while (! receiveScript.isFinished()) {
        Thread.yield();
    }
    // The script result is cast directly to String, so a script that returns some other type
    // raises ClassCastException here.
    strResult = (String) receiveScript.getScriptResult();
    
    return strResult;
}

/**
 * Posts to a library by running a script whose name carries the destination as a query-style
 * suffix. No parameters are set.
 */
public static String transportLibrarySend (TTransportRecord atransport) {
    String strLibraryID = atransport.getDestination ();
    
    TExecScript librarySendScript = new TExecScript ("Library_postToLibrary_Client" + "/?" + strLibraryID, null, new TFormulaEvaluator());

    librarySendScript.executeScript();
    
    return (String) librarySendScript.getScriptResult();
}
public static String transportLibraryReceive (TTransportRecord atransport) {
    return "Library receive transport is not functional";
}
/**
 * Runs a named script and returns its raw result. An empty name or "0" means no script and returns
 * null without running anything.
 */
public static Object executeScript (String strScript, String strParameters) {
    if ((strScript.length() == 0) || (strScript.equals ("0"))) {
        return null;
    } else {
        TExecScript transportScript = new TExecScript (strScript, null, new TFormulaEvaluator());
        if ((strParameters != null) && (strParameters.length() > 0)) {
            // The parameter string is split on '|', so "a|b|c" becomes three script parameters.
            transportScript.setParameters (charutil.getSubStringArray (strParameters, '|', true));
        }
        transportScript.executeScript();
        return transportScript.getScriptResult();
    }
}
/**
 * Appends an entry to a library document's history, with a type code chosen from the transport
 * method.
 */
public static void recordLibraryHistory (String strDocumentID, int intTransportType, String strDescription) {

    String[] arHistoryArgs = new String[6];
    // map the transport method to the library history type
    switch (intTransportType) {
        case 1:
            arHistoryArgs[0] = "10";
            break;
        case 5:
            arHistoryArgs[0] = "8";
            break;
        case 10:
            arHistoryArgs[0] = "7";
            break;
        case 15:
            arHistoryArgs[0] = "9";
            break;
        default:
        	MainWin.appendToLog ("TTransport", "recordLibraryHistory", Thread.currentThread(), null, 4, "Cannot record document history for method = " + intTransportType);
            return;
    }

    // Argument positions 2 to 4 are sent empty. Only the type, the document ID and the description
    // carry data.
    arHistoryArgs[1] = strDocumentID;
    arHistoryArgs[2] = "";
    arHistoryArgs[3] = "";
    arHistoryArgs[4] = "";
    arHistoryArgs[5] = strDescription;

    TExecScript scriptDocumentHisory = new TExecScript ("Library_appendHistory", null, new TFormulaEvaluator ());
    scriptDocumentHisory.setParameters (arHistoryArgs);
    // Started asynchronously and not awaited, so processTransport continues before the history
    // entry is written.
    scriptDocumentHisory.start();
}
// this executes all pending records for the transport with the indicated id

public static String processTransport (String strID) {
    if (Debug) {
        MainWin.appendToLog ("TTransport", "execTransport", Thread.currentThread(), null, 10, "processTransport(" + strID + ")");
    }
    
    int intRecordCount;
    int intAttemptsMade, intMaximumAttempts;
    int intIndex;
    boolean blnSkip;
    Date dtmTimeOfLastAttempt;
    int intBetweenAttempts;
    long intElapsed;
    String strTransportResult;
    TScrollTable astblTransportQueue;
    Object pstScriptResult;
    
    // One record wrapper is bound to this queue driver. setRecord positions it on a row of the
    // driver's current filter, so each re-filter changes what the same index refers to.
    TAspectDriver drvTransportQueue = new TAspectDriver ("Aspect_Transport_Queue", 1, true, true, "");
    TTransportRecord atransport = new TTransportRecord (drvTransportQueue, "");
    
    // delete the temporary files of cancelled transports
    
    drvTransportQueue.setActiveFilter ("(result=4) and (ID=\"" + strID + "\")", true);
    // Cancelled entries (result 4) of this ID have their queue copies of source files and email
    // body files removed when marked for deletion. This cleanup runs again on every call.
    intRecordCount = drvTransportQueue.getRecordCount();
    for (int intRecord = 0; intRecord < intRecordCount; intRecord ++) {
        atransport.setRecord (intRecord);
        if (atransport.getDeleteSourceAfterExecute()) {
            String[] arStrings = atransport.getSourceFilename();
            if (arStrings != null) {
                for (intIndex = 0; intIndex <  arStrings.length; intIndex ++) {
                    // Only paths whose upper-cased text contains "LIBRARY/QUEUE" after the first
                    // character qualify. Paths written with backslashes do not match.
                    if (arStrings [intIndex].toUpperCase().indexOf ("LIBRARY/QUEUE") > 0) {
                        dosutil.deleteFile (new File (arStrings[intIndex]));
                    }
                }
            }
            String strEmailBodyFileName = atransport.getEmailBodyFileName();
            if ((strEmailBodyFileName.length() > 0) && (strEmailBodyFileName.toUpperCase().indexOf ("LIBRARY/QUEUE") > 0)) {
                dosutil.deleteFile (new File (strEmailBodyFileName));
            }
        }
    }

    drvTransportQueue.setSortOptions (new String [] {"Time_Queued"}, false);
    drvTransportQueue.setActiveFilter ("(result=0) and (ID=\"" + strID + "\")", true);
    // Pending entries (result 0) of this ID, sorted on Time_Queued, are what the main loop walks.
    intRecordCount = drvTransportQueue.getRecordCount();
    // With nothing pending, a timestamped message goes to the common transport token and is
    // returned, and the driver is released.
    if (intRecordCount == 0) {
        String strMessage = "There are no transports to process for " + strID + " at " + dateutil.formatDate(new Date(), "MM-dd-yyyy HH:mm:ss"); 
        Application.setTokenValue ("Aspect_Common_Transport_Msg", strMessage);
        drvTransportQueue.dispose ();
        return strMessage;
    }
    
    // obtain reference to table panel - this may be used for updating the table after execution
    astblTransportQueue = MainWin.getTablePanelWithDriverID ("Aspect_Transport_Queue");
    for (int intRecord = 0; intRecord < intRecordCount; intRecord ++) {
        atransport.setRecord (intRecord);
        
        // The attempt number is computed first but stored only when the record is actually tried
        // in this pass.
        intAttemptsMade = atransport.getAttemptsMade() + 1;
        intMaximumAttempts = atransport.getMaximumAttempts();
        
        blnSkip = false;
        
        if (intAttemptsMade > 0) {
            dtmTimeOfLastAttempt = atransport.getTimeOfLastAttempt();
            // The retry interval in minutes is hours times 60 plus minutes, compared against whole
            // minutes since the last attempt. Example: 1 h 30 min gives 90. If the last try was 45
            // minutes ago the record is skipped and stays pending for a later pass.
            intBetweenAttempts = (atransport.getHoursBetweenAttempts() * 60) + (atransport.getMinutesBetweenAttempts());
            intElapsed = (new Date().getTime() - dtmTimeOfLastAttempt.getTime()) / 1000 / 60;
            if (intElapsed < intBetweenAttempts) {
	            blnSkip = true;
                if (Debug) {
                    System.out.println ("minutes between: " + intBetweenAttempts + " minutes elapsed: " + intElapsed);
                }
            }
        }
        if (! blnSkip) {
            Application.setTokenValue ("Aspect_Common_Transport_Msg", " Processing: " + atransport.getDescription() + 
                                                                      " at " + dateutil.formatDate (new Date(), "MM-dd-yyyy HH:mm:ss"));
            // The raised attempt count is stored before any script or transfer runs, so an aborted
            // or failed attempt still counts toward the maximum.
            atransport.setAttemptsMade (intAttemptsMade);
            String strScript = atransport.getExecScriptBefore();
            strTransportResult = "";
            if ((strScript.length() > 0) && ! strScript.equalsIgnoreCase ("0")) {
                pstScriptResult = executeScript (strScript, atransport.getExecScriptBeforeArgs());
                // A numeric pre-script result between 0 and MaxResult is read as a result code and
                // logged with its text. Code 2 stops this whole call at once, so this and any
                // later records for the ID stay pending.
                if (pstScriptResult instanceof Double) {
                    intIndex = ((Double) pstScriptResult).intValue();
                    if ((intIndex >= 0) && (intIndex <= TTransportRecord.MaxResult)) {
                        strTransportResult = "Pre-script returned " + TTransportRecord.arResultString [intIndex];
                        atransport.appendMessage (strTransportResult);
                        if (intIndex == 2) {
                            MainWin.appendToLog ("TTransport", "transportRecord", Thread.currentThread(), null, 4, strTransportResult);
                            drvTransportQueue.dispose ();
                            return strTransportResult; // do not proceed
                        }
                    } else {
                        atransport.appendMessage ("Pre-script returned " + objectutil.convertToString (pstScriptResult));
                    }
                } else {
                    atransport.appendMessage ("Pre-script returned " + objectutil.convertToString (pstScriptResult));
                }
            }
            strTransportResult = "";
                
            // The method number selects the handler. Numbers outside 0 to 16 leave an empty
            // result, which does not start with "ok" and so counts as a failed attempt.
            switch (atransport.getTransportMethod()) {
                case 0:
                strTransportResult = "No transport defined";
                    break;
                case 1:
                    strTransportResult = transportCopy (atransport);
                    break;
                case 2:
                    strTransportResult = transportMerge (atransport);
                    break;
                case 3:
                    strTransportResult = transportZipAdd (atransport);
                    break;
                case 4:
                    strTransportResult = transportZipExtract (atransport);
                    break;
                case 5:
                    strTransportResult = transportFtpSend (atransport);
                    break;
                case 6:
                    strTransportResult = transportFtpReceive (atransport);
                    break;
                case 7:
                    strTransportResult = transportPrint (atransport);
                    break;
                case 8:
                    strTransportResult = transportConvertToPDF (atransport);
                    break;
                case 9:
                    strTransportResult = transportConvertToHTML (atransport);
                    break;
                case 10:
                    strTransportResult = transportSendEmail (atransport);
                    break;
                case 11:
                    strTransportResult = transportConvertToXML (atransport);
                    break;
                case 12:
                    strTransportResult = transportConvertToAscii (atransport);
                    break;
                case 13:
                    strTransportResult = transportToAspectServer (atransport);
                    break;
                case 14:
                    strTransportResult = transportFromAspectServer (atransport);
                    break;
                case 15:
                    strTransportResult = transportLibrarySend (atransport);
                    break;
                case 16:
                    strTransportResult = transportLibraryReceive (atransport);
                    break;
            }
            strScript = atransport.getExecScriptAfter();
            // The post-script always runs once a record was attempted, whatever the transport
            // returned. Its result is not used.
            if ((strScript != null) && ! strScript.equalsIgnoreCase ("0")) {
                pstScriptResult = executeScript (strScript, atransport.getExecScriptAfterArgs());
            }
            setStatusMessage (strTransportResult);
            atransport.appendMessage (strTransportResult);
            Application.setTokenValue ("Aspect_Common_Transport_Msg", 
                                            " Processing complete: " + atransport.getDescription() + ": " + strTransportResult + 
                                            " at " + dateutil.formatDate (new Date(), "MM-dd-yyyy HH:mm:ss"));
            // Library documents get a history entry for every attempt, failed ones included,
            // through the method-to-type mapping in recordLibraryHistory.
            if (atransport.getisLibraryDocument()) {
                recordLibraryHistory (atransport.getID(), atransport.getTransportMethod(), atransport.getDescription() + ": " + strTransportResult);
            }
            
            atransport.setTimeOfLastAttempt (new Date());
            // Method 0 never changes the result. Success sets 1. A failure on the last allowed
            // attempt sets 2, for example the third failure when the maximum is 3. Any other
            // failure leaves the record pending for retry.
            if (atransport.getTransportMethod() == 0) {
                // the transport cannot succeed if it is not defined
            } else if (strTransportResult.toUpperCase().startsWith ("OK")) {
                atransport.setResult (1);
            } else if (intAttemptsMade >= intMaximumAttempts) {
                atransport.setResult (2);
            }
            
            // Temporary files are removed only once the record has a final result. FTP send may
            // already have set 2 for an oversized file even with attempts left.
            if ((atransport.getResult() > 0) && atransport.getDeleteSourceAfterExecute()) {
	            // deletes all source files that are referenced by the database and 
                // are located in this AspectServer's queue for transports
                String[] arStrings = atransport.getSourceFilename();
                if (arStrings != null) {
                    for (intIndex = 0; intIndex <  arStrings.length; intIndex ++) {
                        // This check looks for "QUEUE" anywhere after the first character, which
                        // is broader than the "LIBRARY/QUEUE" test used for cancelled entries.
                        if (arStrings [intIndex].toUpperCase().indexOf ("QUEUE") > 0) {
                            dosutil.deleteFile (new File (arStrings[intIndex]));
			            }
                    }
                }
                String strEmailBodyFileName = atransport.getEmailBodyFileName();
                if ((strEmailBodyFileName.length() > 0) && (strEmailBodyFileName.toUpperCase().indexOf ("QUEUE") > 0)) {
                    dosutil.deleteFile (new File (strEmailBodyFileName));
                }
            }
            // The table's buffer is cleared so the redraw shows the updated result, attempt count
            // and messages of the row.
            if (astblTransportQueue != null) {
                astblTransportQueue.AspectDriver.clearBuffer();
	            astblTransportQueue.redrawTable();
            }
        }
    }
    drvTransportQueue.dispose ();
    return "ok";
}
// returns the number of transports waiting in the queue
public static int countQueuedTransports () {
    if (drvTransports == null) {
        drvTransports = new TAspectDriver ("Aspect_Transport_Queue", 1, true, true, "");
    }
    drvTransports.setActiveFilter ("(result=0)", true);
    return drvTransports.getRecordCount();
}
// if the inbound parameter is specified, only transports with the matching id are 
// processed.
public static String processTransports (String strTransportID) {
   
    Thread aspect_transport_thread = new Thread() {
        public void run() {
            String strAlreadyProcessingMsg;
        
            // The start time of each sweep is stored as epoch milliseconds, set even when the
            // sweep then finds another one already running.
            Application.setTokenValue ("Aspect_Common_Transport_Last_Processed", Long.toString (new Date().getTime()));
            
            ArrayList<String> strIDList;
            String strFilter;
            String strID;
            String strMessage;
            
            if (Debug) {
                MainWin.appendToLog ("TTransport", "execTransport", Thread.currentThread(), null, 10, "processTransports(" + strTransportID + ")");
            }
            
            // Test and set happen under one lock, so two threads started close together cannot
            // both pass the check.
            synchronized (TTransport.class) {
            if (IsProcessing) {
                strAlreadyProcessingMsg = "Transports are already being processed.";
                if (Debug) {
                    MainWin.appendToLog ("TTransport", "processTransports", Thread.currentThread(), null, 3, strAlreadyProcessingMsg);
                }
                return;
            }
            IsProcessing = true;
            }
            
            if (drvTransports == null) {
	            drvTransports = new TAspectDriver ("Aspect_Transport_Queue", 1, true, true, "");
            }
            
            // obtain query records for the transport in a fifo manner
            int intRecordCount;
            // An empty ID sweeps every pending entry. Otherwise the filter is narrowed to that ID.
            strFilter = "(result=0)";
            if (strTransportID.length() > 0) {
	            strFilter += " and (ID=\"" + strTransportID + "\")";
            }
            String[] strSortBy = new String[1];
            strSortBy[0] = "Time_Queued";
            drvTransports.setSortOptions (strSortBy, false);
            drvTransports.setActiveFilter (strFilter, true);
        
            intRecordCount = drvTransports.getRecordCount();
            if (intRecordCount == 0) {
                if (strTransportID.length() == 0) {
                    strMessage = "There are no transports to process";
                } else {
                    strMessage = "There are no transports pending for the transport with the ID "+ strTransportID;
                }
                if (Debug) {
                    MainWin.appendToLog ("TTransport", "processTransports", Thread.currentThread(), null, 3, strMessage);
                }
                Application.setTokenValue ("Aspect_Common_Transport_Msg", strMessage + " at " + dateutil.formatDate (new Date(), "MM-dd-yyyy HH:mm:ss"));
                IsProcessing = false;
                return;
            }
            
            strIDList = new ArrayList<String> ();
            strID = "";
            // IDs are upper-cased before de-duplication, so entries differing only in case are
            // treated as one ID, and each ID appears once in queue order.
            for (int intIndex = 0; intIndex < intRecordCount; intIndex ++) {
                strID = ((String) drvTransports.getField ("ID", intIndex)).toUpperCase();
                if (! strIDList.contains (strID)) {
                    strIDList.add (strID);
                }
            }
            
            // Each ID is handled by processTransport, which opens its own queue driver and
            // re-queries. The shared driver serves only to collect the ID list.
            for (int intIndex = 0; intIndex < strIDList.size(); intIndex ++) {
                processTransport (strIDList.get (intIndex));
            }
            drvTransports.clearWriteBuffer();
            IsProcessing = false;
        }
    };
    
    aspect_transport_thread.setName ("TransportQueue");
    aspect_transport_thread.setPriority (Thread.MIN_PRIORITY);
    aspect_transport_thread.start();    
    return "ok";
}

/**
 * Queues every enabled definition for one ID, in VirtualIndex order, and then runs that ID's
 * pending queue on the calling thread. IsProcessing is neither checked nor set here.
 */
public static String execTransport (String inID, String inParameters) {

    TScrollTable       astblTransportQueue;
    
    if (Debug) {
        MainWin.appendToLog ("TTransport", "execTransport", Thread.currentThread(), null, 10, "execTransport(" + inID + "," + inParameters + ")");
    }

    // open a database object for the transport definition
    TAspectDriver drvTransportDefinition = new TAspectDriver ("AspectTransport", 1, true, true, "");
 
    String[] strSortBy = new String[1];
    strSortBy[0] = "VirtualIndex";
    drvTransportDefinition.setSortOptions (strSortBy, false);

    String strSearch = "(Enabled) and (ID=\"" + inID + "\")";
    drvTransportDefinition.setActiveFilter (strSearch, true);
    
    // Without any enabled definition the reason is logged and returned, and nothing is queued or
    // run.
    int intCount = drvTransportDefinition.getRecordCount();
    
    // verify there are some records to process
    if (intCount == 0) {
        String strDebug = "No transport records are defined or enabled for the transport with the ID " + inID;
        MainWin.appendToLog ("TTransport", "execTransport", Thread.currentThread(), null, 4, strDebug);
        drvTransportDefinition.dispose ();
        return strDebug;
    }
    
    if (Debug) {
        MainWin.appendToLog ("TTransport", "execTransport", Thread.currentThread(), null, 10, "Adding " + intCount + " records for transport " + inID);
    }

    // open a database handle to the queue
    TAspectDriver drvQueue = new TAspectDriver ("Aspect_Transport_Queue", 1, true, true, "");
 
    // assign a database record object to work with some of the transport properties
    TTransportRecord atransport = new TTransportRecord (drvTransportDefinition, inParameters);
    
    String strQueueFilter;
    int intTransportQueue_Index;
    int intRemoveRecord;
    int intRecord;
    
    // obtain a reference to the table used for displaying the transport queue, so that it may be redrawn or updated if required
    astblTransportQueue = MainWin.getTablePanelWithDriverID ("Aspect_Transport_Queue");

    // append the records to the queue
    int intTransportID;
    for (intRecord = 0; intRecord < intCount; intRecord ++) {
        atransport.setRecord (intRecord);                
        // Pending queue entries with the same ID, source and destination as this definition are
        // matched.
        strQueueFilter = "(ID=\"" + atransport.getID() + "\") and (Result=0) ";
        strQueueFilter += "and (Source=\"" + atransport.getSource() + "\") ";
        strQueueFilter += "and (Destination=\"" + atransport.getDestination() + "\") ";
        drvQueue.setActiveFilter (strQueueFilter, true);
        // mark as cancelled all transports that are queued that have the same source and destination
        intRemoveRecord = drvQueue.getRecordCount();
        // Each matching entry is set to 4 (cancelled) instead of being deleted, so the next
        // processTransport call can still clean up its files.
        if (intRemoveRecord > 0) {
            for (int intIndex = 0; intIndex < intRemoveRecord; intIndex ++) {
                drvQueue.putField ("Result", intIndex, new Integer (4));
            }
        }
        
        // copy the records to the queue as a new record
        intTransportID = drvTransportDefinition.copyRecordToDriver (drvTransportDefinition.getAbsoluteDiskIndex (intRecord), drvQueue, -1);
        
        if (astblTransportQueue != null) {
            // the window's driver holds the file as it was read: write the new row and read the file again
            drvQueue.F.updateSourceFile();
            try {
                if (astblTransportQueue.AspectDriver.F instanceof TAsciiCsvFile) astblTransportQueue.AspectDriver.F.makeEditableFile();
            } catch (Exception e) {
                MainWin.appendToLog ("TTransport", "execTransport", Thread.currentThread(), e, 4, "Error reading the transport queue again");
            }
	        astblTransportQueue.AspectDriver.clearBuffer();
            // The new row is added to the window's filter, selected and announced as inserted so
            // the table shows it without a full reload.
            intTransportQueue_Index = astblTransportQueue.AspectDriver.addToFilterList (intTransportID);
            astblTransportQueue.setSelectedRow (intTransportQueue_Index, true);
            astblTransportQueue.getTableModel().fireTableRowsInserted (intTransportQueue_Index, intTransportQueue_Index);
        }
    }
 
    drvTransportDefinition.dispose ();
    drvQueue.dispose();
    
    // Both drivers are released before the queue for this ID is processed synchronously. Entries
    // queued moments earlier with older Time_Queued values run first.
    processTransport (inID);
    
    return "ok";
}
/**
 * Cancels or deletes queue entries by their TransportID. A negative inResult deletes the rows, and
 * any other value is stored as their result code.
 */
public static String cancelTransportQueueRecord (String[] arTransportID, int inResult) {
    String strTransportID;
    String strFilter;
    int    intRecord;
    String[] arFilename;
    File   fleFile;
    
    TAspectDriver drvTransportQueue = new TAspectDriver ("Aspect_Transport_Queue", 1, true, true, "");
    TTransportRecord atransport = new TTransportRecord (drvTransportQueue, "");

    for (int intIndex = 0; intIndex < arTransportID.length; intIndex ++) {
        strTransportID = arTransportID [intIndex];
        
        strFilter = "TransportID=" + strTransportID;
        // The exact TransportID is matched. A negative record index means no entry was found,
        // which is only printed and skipped.
        intRecord = drvTransportQueue.getMatchingRecord (strFilter);
        System.out.println ("TTransport cancelTranspotrQueueRecord strTransportID=" + strTransportID + " intRecord=" + intRecord);
        if (intRecord >= 0) {
            atransport.setRecord (intRecord);
            // if the transport record that is being deleted is encapsulated by the  
            // Aspect_Transport_Queue, then delete the temporary files
            if ((atransport.getResult() == 0) && atransport.getDeleteSourceAfterExecute()) {
                arFilename = atransport.getSourceFilename();
                if (arFilename != null) {
                    for (int intFilename = 0; intFilename <  arFilename.length; intFilename ++) {
                        if (arFilename [intFilename].toUpperCase().indexOf ("QUEUE") > 0) {
                            fleFile = new File (arFilename [intFilename]);
                            if (fleFile.exists ()) {
                                if (Debug) {
	                                System.out.println ("Deleting " + arFilename [intFilename]);
                                }
                                dosutil.deleteFile (fleFile);
                            }
                        }
                    }
                }
                String strEmailBodyFileName = atransport.getEmailBodyFileName();
                if ((strEmailBodyFileName.length() > 0) && (strEmailBodyFileName.toUpperCase().indexOf ("QUEUE") > 0)) {
                    dosutil.deleteFile (new File (strEmailBodyFileName));
                }
            }
            
            // delete or cancel the transport
            if (inResult < 0) {
	            drvTransportQueue.deleteRecord (intRecord);
            } else {
	            atransport.setResult (inResult);
            }
        } else {
	        System.out.println ("cancelTransportQueueRecord cannot locate transport with ID=" + strTransportID + " records=" + arTransportID.length);
        }
    }
    
    drvTransportQueue.dispose();
    drvTransportQueue = null;
    
    return "ok";
}

/**
 * Adds one transport to the queue from the public fields of the given record, after cancelling
 * pending entries it would duplicate. It always returns true.
 */
public static boolean addTransport (TTransportRecord atransport) {
    int intRecords;
    TTransportRecord existing;
    
    TAspectDriver drvTransportQueue = new TAspectDriver ("Aspect_Transport_Queue", 1, true, true, "");
    existing = new TTransportRecord (drvTransportQueue, "");

    // cancel the same transport if it is already queued
    int intRecord;
    // The "(true)" filter exposes every queue row, whatever its result, so the loop can inspect
    // all of them.
    drvTransportQueue.setActiveFilter ("(true)", true);
    intRecords = drvTransportQueue.getRecordCount();
    for (int intIndex = 0; intIndex < intRecords; intIndex ++) {
        existing.setRecord (intIndex);
        // A duplicate has the same ID, ignoring case, the same method, exactly the same
        // destination and is still pending. Source and other fields are not compared.
        if (existing.getID().equalsIgnoreCase (atransport.ID) &&
            (existing.getTransportMethod() == atransport.TransportMethod) &&
            existing.getDestination().equals (atransport.Destination) &&
            (existing.getResult() == 0)) {
            
            String[] arID = new String[1];
            arID [0] = existing.getTransportID();
            // Cancelling goes through cancelTransportQueueRecord with code 4. That opens a second
            // driver on the same queue, removes the duplicate's temporary files and marks it
            // cancelled.
            cancelTransportQueueRecord (arID, 4);
        }
    }

    // Only the fields written below are set from the given record. Every other queue column keeps
    // whatever initializeNewRecord gives it.
    intRecord = drvTransportQueue.initializeNewRecord();

    drvTransportQueue.putFieldAbsolute ("Description", intRecord, atransport.Description);
    drvTransportQueue.putFieldAbsolute ("ID", intRecord, atransport.ID);
    drvTransportQueue.putFieldAbsolute ("TransportMethod", intRecord, new Integer (atransport.TransportMethod));
    drvTransportQueue.putFieldAbsolute ("Destination", intRecord, atransport.Destination);
    
    drvTransportQueue.putFieldAbsolute ("EmailSubject", intRecord, atransport.EmailSubject);
    drvTransportQueue.putFieldAbsolute ("EmailBody", intRecord, atransport.EmailBody);
    drvTransportQueue.putFieldAbsolute ("EmailBodyFileName", intRecord, atransport.EmailBodyFileName);
    
    drvTransportQueue.putFieldAbsolute ("Source", intRecord, atransport.Source);
    
    // transport attempts
    drvTransportQueue.putFieldAbsolute ("Maximum_Attempts", intRecord, new Integer (atransport.Maximum_Attempts));
    drvTransportQueue.putFieldAbsolute ("Minutes_Between_Attempts", intRecord, new Integer (atransport.Minutes_Between_Attempts));
    
    // post transport processing
    drvTransportQueue.putFieldAbsolute ("Delete_Source_After_Execute", intRecord, new Boolean (atransport.Delete_Source_After_Execute));
    
    // library related fields
    drvTransportQueue.putFieldAbsolute ("isLibraryDocument", intRecord, new Boolean (atransport.isLibraryDocument));
    drvTransportQueue.putFieldAbsolute ("Library_Client_ID", intRecord, atransport.Library_Client_ID);
    
    // ftp related fields
    drvTransportQueue.putFieldAbsolute ("FTPAccount", intRecord, atransport.FTPAccount);
    drvTransportQueue.putFieldAbsolute ("FTPHost", intRecord, atransport.FTPHost);
    drvTransportQueue.putFieldAbsolute ("FTPUserName", intRecord, atransport.FTPUserName);
    drvTransportQueue.putFieldAbsolute ("FTPPassword", intRecord, atransport.FTPPassword);
    drvTransportQueue.putFieldAbsolute ("FTPPassive", intRecord, new Boolean (atransport.FTPPassive));
    
    drvTransportQueue.putFieldAbsolute ("TransportOverwriteOptions", intRecord, new Integer (atransport.OverwriteOption));
    
    // Disposing the driver ends the insertion. Nothing here starts processing, so the new entry
    // waits for the next processTransport or processTransports call.
    drvTransportQueue.dispose();
    
    return true;
}
}
