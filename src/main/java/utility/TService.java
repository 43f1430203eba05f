/*
 * Fetches bytes from URLs, plain files and entries inside zip or jar archives, writes them to
 * disk, and uses these steps to check and refresh jar files in the application home directory.
 * Each update method downloads a "house" page, over HTTP with HTTPS as a fallback, passes its text
 * through charutil.tokenize, saves it as a .zip, and pulls named jars out of it through jar: URLs.
 * restart chains these steps: it makes sure the launcher jar and Aspect7.jar are present, stops
 * this instance's client listener, asks lingering launcher processes on local ports to terminate,
 * starts javaw on AspectLaunch.jar with this process's PID, and then ends the program. MainWin and
 * Application are shared by every method. Most failures come back as null or false with a printed
 * or logged message rather than as exceptions.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import pub.exec;

import resources.TApplication;

import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.notifications.TNotification_ClientSide;
import utility.security.TPasswordService;

public class TService {
    /**
     * Captured once when the class initialises, so later changes to Aspect.MainWin are not seen
     * here. isAspect7Installed reads Aspect.MainWin directly to choose between its two jar
     * locations.
     */
    private static TMainWin MainWin = Aspect.MainWin;
    private static TApplication Application = MainWin.Application;
    /**
     * File-name lists that updateFiles checks and extracts relative to a directory; restart passes
     * the launcher list and installAspect7 passes the beta or non-beta list, each holding one
     * name.
     */
    public static String[] arAspectLaunchFiles = new String[]{"AspectLaunch.jar"};
    public static String[] arAspect7BetaFiles =  new String[]{"Aspect7Beta.jar"};
    public static String[] arAspect7Files = new String[]{"Aspect7.jar"};

    /**
     * restart builds the javaw.exe path from this, so the new process runs on the same Java
     * installation as the current one.
     */
    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static byte[] readInputStream(InputStream istream) {
        // Reads the stream to its end in 64 KB chunks and enlarges bContent to the running total
        // for each chunk. A stream that ends before any byte arrives leaves bContent null, so
        // callers get null both for an empty stream and for a read error.
        byte[] bBuffer;

        try {
            bBuffer = new byte[65536];

            byte[] bContent = null;
            int nOffset = 0;
            int nTotal = 0;
            int nRead;

            do {
                nRead = istream.read(bBuffer);

                if(nRead >= 0) {
                    if(bContent == null) { bContent = new byte[nRead]; }
                    else { bContent = (byte[]) charutil.arrayGrow(bContent, bContent.length + nRead); }

                    // The chunk lands at nOffset, the count of bytes already held; after reads of
                    // 65536 and 100 bytes, bContent has length 65636 and the second chunk starts
                    // at index 65536.
                    System.arraycopy(bBuffer, 0, bContent, nOffset, nRead);
                    nOffset += nRead;
                    nTotal += nRead;
                }
            }
            while(nRead >= 0);

            return(bContent);
        }
        catch(Exception e) {
            System.out.println("readInputStream: " + e.toString());
            return(null);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static byte[] getURL(String sURL) {
        // Opens the URL through the platform's standard handlers, so http, https, file and jar
        // addresses all work. Any failure, such as a refused connection, is printed and becomes
        // null, and restart relies on that when it probes local ports.
        URL U;
        BufferedInputStream bufInputStream;
        byte[] bOutput;

        try {
            U = new URL(sURL);
            bufInputStream = new BufferedInputStream(U.openStream());
            bOutput = readInputStream(bufInputStream);
            bufInputStream.close();
            return(bOutput);
        }
        catch(Exception e) {
            System.out.println("getURL: " + e.toString());
            return(null);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static byte[] getFile(String sFilePath) {
        // Reads the whole file with one read call into an array sized from the file length; a
        // missing file or any I/O error gives null.
        RandomAccessFile AF;
        byte[] bOutput;

        try {
            AF = new RandomAccessFile(sFilePath, "r");
            bOutput = new byte[(int)AF.length()];
            AF.read(bOutput);
            AF.close();
            return(bOutput);
        }
        catch(Exception e) {
            System.out.println("getFile: " + e.toString());
            return(null);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static byte[] getJarEntry(String sJarPath, String sEntryPath) {
        URL U;
        InputStream inputStream;
        BufferedInputStream bufInputStream;
        byte[] bOutput;

        try {
            // Backslashes in the entry path become forward slashes because jar URLs separate
            // entries with '/'; jar "C:/tmp/h.zip" and entry "sub\x.jar" give
            // "jar:file:/C:/tmp/h.zip!/sub/x.jar".
            U = new URL("jar:file:/" + sJarPath + "!/" + charutil.replaceChar(sEntryPath, '\\', '/'));
            inputStream = U.openStream();

            // A null stream is reported separately from an exception, naming both the entry and
            // the archive in the message.
            if(inputStream == null) {
                System.out.println("getJarEntry: Cannot get inputstream: " + sEntryPath + " in jar " + sJarPath);
                return(null);
            }
            else {
                bufInputStream = new BufferedInputStream(inputStream);
                bOutput = readInputStream(bufInputStream);
                bufInputStream.close();
                return(bOutput);
            }
        }
        catch(Exception e) {
            System.out.println("getJarEntry: " + e.toString());
            return(null);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean writeFile(String sFilePath, byte[] bData) { return(writeFile(sFilePath, bData, false)); }
    /**
     * Creates the parent directories first, then either appends to the file or replaces its
     * contents. Any exception, including one thrown when bData is null, gives false.
     */
    public static boolean writeFile(String sFilePath, byte[] bData, boolean bAppend) {
        String[] arPathData;
        String sNewDirPath;
        File newDir;
        RandomAccessFile AF;

        try {
            //CREATE OUTPUT DIRECTORY
            arPathData = dosutil.splitPath(sFilePath);
            // The directory path is rebuilt from the first two parts returned by
            // dosutil.splitPath, with a missing first part replaced by a backslash. Before File
            // uses it, the trailing slash is removed and backslashes become forward slashes.
            sNewDirPath = arPathData[0] != null ? arPathData[0] : "\\";
            sNewDirPath += arPathData[1] != null ? arPathData[1] : "";
            newDir = new File(charutil.replaceChar(dosutil.removeTrailingSlash(sNewDirPath), '\\', '/'));

            // mkdirs creates every missing level. Its result is not checked, so a directory that
            // cannot be made shows up as an exception when the file is opened below.
            if(!newDir.exists()) { newDir.mkdirs(); }

            //WRITE OUT FILE
            AF = new RandomAccessFile(sFilePath, "rw");

            // Truncation matters because "rw" mode keeps existing content; writing 10 bytes over a
            // 100-byte file without setLength(0) would leave bytes 10 to 99 of the old data in
            // place.
            if(bAppend) { AF.seek(AF.length()); }
            else { AF.setLength(0); }

            AF.write(bData);
            AF.close();
            return(true);
        }
        catch(Exception e) {
            System.out.println("writeFile: " + e.toString());
            return(false);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static String byteToString(byte[] bInput) {
        // Maps each byte to one char through a signed cast, so byte values 128 to 255 become chars
        // 0xFF80 to 0xFFFF. A null input gives the empty string, which lets callers chain this
        // directly onto results from getURL or getJarEntry.
        StringBuilder sbOut;

        if(bInput == null) { return(""); }

        sbOut = new StringBuilder();

        for(int ii=0; ii<bInput.length; ii++) {
            sbOut.append((char)bInput[ii]);
        }

        return(sbOut.toString());
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static byte[] stringToByte(String sInput) {
        // Reverses byteToString: the (byte) cast keeps only the low 8 bits, so
        // stringToByte(byteToString(b)) reproduces b exactly. Characters above 255 lose their high
        // bits.
        byte[] bOut;

        bOut = new byte[sInput.length()];

        for(int ii=0; ii<sInput.length(); ii++) {
            bOut[ii] = (byte)sInput.charAt(ii);
        }

        return(bOut);
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean copyResource(String sSource, String sOutput) {
        // Chooses a reader from the form of sSource and writes whatever it returns to sOutput;
        // false means either the read or the write failed.
        int nPos;
        byte[] bContent;

        if(sSource.toUpperCase().startsWith("HTTP")) {
            bContent = getURL(sSource);
            if(bContent != null) { return(writeFile(sOutput, bContent)); }
        }
        else {
            // A ".zip" anywhere in the path takes priority over ".jar". The archive is everything
            // up to and including the extension, and the entry begins one character later,
            // skipping the separator; "C:/a/h.zip/AspectLaunch.jar" gives archive "C:/a/h.zip" and
            // entry "AspectLaunch.jar".
            nPos = sSource.toUpperCase().indexOf(".ZIP");
            if(nPos < 0) { nPos = sSource.toUpperCase().indexOf(".JAR"); }

            // The test is nPos > 0, so a path whose extension starts at index 0 is read as a plain
            // file.
            if(nPos > 0) {
                bContent = getJarEntry(sSource.substring(0, nPos + 4), sSource.substring(nPos + 5));
                if(bContent != null) { return(writeFile(sOutput, bContent)); }
            }
            else {
                bContent = getFile(sSource);
                if(bContent != null) { return(writeFile(sOutput, bContent)); }
            }
        }

        return(false);
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean validateFileSet(String sDir, String[] arFilenames) {
        // sDir is joined to each name with no separator added, so it must already end with one.
        // Every name is checked and logged even after an earlier failure, and a missing file or a
        // zero-length file makes the result false.
        String sAbsFilePath;
        boolean bOk = true;

        for(int ii=0; ii<arFilenames.length; ii++) {
            sAbsFilePath = sDir + arFilenames[ii];

            if(dosutil.fileExists(sAbsFilePath)) {
                if(dosutil.fileSize(sAbsFilePath) == 0) {
                    bOk = false;
                }

                MainWin.appendToLog("TService", "validateFileSet", Thread.currentThread(), null, 3,
                        "Validate: " + sAbsFilePath + "," + dosutil.fileSize(sAbsFilePath) + "," + dateutil.formatDate(dosutil.fileModified(sAbsFilePath), "MM-dd-yyyy HH:mm:ss"));
            }
            else {
                MainWin.appendToLog("TService", "validateFileSet", Thread.currentThread(), null, 3,
                        "Validate: " + sAbsFilePath + " not found");

                bOk = false;
            }
        }

        return(bOk);
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean updateFiles(String sDir, String[] arFiles, String sHouseURL, String sSecureHouseURL) {
        // Downloads only when the local set fails validation. When the set is already valid, the
        // first validation result is returned and no network access happens.
        String sPath;
        byte[] bHouse;
        boolean bOk;

        //VERIFY FILES
        bOk = validateFileSet(sDir, arFiles);

        if(!bOk) {
            //DOWNLOAD AN UPDATED HOUSE
            bHouse = getURL(sHouseURL);
            // HTTPS is tried only when the HTTP fetch returned null and a secure URL was supplied.
            // An empty but successful HTTP response skips HTTPS and then fails the length check
            // below, leaving bOk false.
            if(bHouse == null && sSecureHouseURL.length() > 0) { bHouse = getURL(sSecureHouseURL); }

            if(bHouse != null && bHouse.length > 0) {
                //UNTOKENIZE AND SAVE HOUSE
                bHouse = stringToByte(charutil.tokenize(byteToString(bHouse), false));
                // The house is saved in sDir itself, named from the house URL plus ".zip", and it
                // stays there after extraction.
                sPath = sDir + dosutil.getFileName(sHouseURL) + ".zip";
                writeFile(sPath, bHouse);

                //EXTRACT THE FILES FROM THE HOUSE
                for(int ii=0; ii<arFiles.length; ii++) {
                    // The "/"-joined path contains ".zip", so copyResource reads each name as an
                    // entry of the saved archive. The results of the write and the copies are
                    // ignored; only the second validation decides the return value.
                    copyResource(sPath + "/" + arFiles[ii], sDir + arFiles[ii]);
                }

                //VERIFY FILES AGAIN
                bOk = validateFileSet(sDir, arFiles);
            }
        }

        return(bOk);
    }

    //00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean isAspect7Installed() {
        // Counts the jar as installed only if it exists, is not empty, and holds
        // packages/aspect/core/main.asp with some non-blank content. If that entry is missing,
        // getJarEntry returns null, byteToString turns it into "", and the trimmed length 0
        // selects the corrupt branch.
        String sUpdaterPath = "";
        String sAspect7Jar;

        //DETERMINE THE LOCATION
        if(Aspect.MainWin == null) {
            // This fixed path is used when no main window exists, and in that case the corruption
            // message goes to standard output instead of the log.
            sAspect7Jar = "c:\\aspect7\\Aspect7.jar";
        }
        else {
            // addTrailingSlash ensures the home directory and the jar name are joined with a
            // separator.
            sAspect7Jar = dosutil.addTrailingSlash(Application.getHomeDir()) + "Aspect7.jar";
        }

        //CHECK THAT THE JAR EXISTS, IS NOT EMPTY AND CONTAINS THE CORE PACKAGE
        if(!dosutil.fileExists(sAspect7Jar)) { return(false); }
        else if(dosutil.fileSize(sAspect7Jar) == 0) { return(false); }
        else if(byteToString(getJarEntry(sAspect7Jar, "packages/aspect/core/main.asp")).trim().length() == 0) {
            if(Aspect.MainWin == null) { System.out.println("Aspect7.jar file appears to be corrupt"); }
            else {
                MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3,
                        "Aspect7.jar file appears to be corrupt");
            }

            return(false);
        }

        return(true);
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean installAspect7() {
        // Returns at once when isAspect7Installed succeeds. Otherwise it chooses the beta or the
        // normal house, depending on whether the support package is loaded or the program runs on
        // a server.
        String sHouseURL = "";
        String sSecureHouseURL = "";
        String sAspect7JarPath = "";
        String sAspectDir = "";
        boolean bGoodInstall;

        if(isAspect7Installed()) { return(true); }

        //DETERMINE THE LOCATION
        sAspectDir = dosutil.addTrailingSlash(Application.getHomeDir());
        // Both addresses use the same AspectServerIP1a token and differ only in scheme.
        sHouseURL = "http://" + Application.getTokenValue("AspectServerIP1a");
        sSecureHouseURL = "https://" + Application.getTokenValue("AspectServerIP1a");

        //DOWNLOAD ASPECT.JAR AND INSTALL
        if(isSupportPackageLoaded() || MainWin.isRunningOnServer()) {
            //BETA
            sHouseURL = sHouseURL + "/Aspect7/packages/aspect7beta.html";
            sSecureHouseURL = sSecureHouseURL + "/Aspect7/packages/aspect7beta.html";

            //DOWNLOAD
            bGoodInstall = updateFiles(sAspectDir, arAspect7BetaFiles, sHouseURL, sSecureHouseURL);

            //IF SUCCESSFUL DOWNLOAD, COPY ASPECT7BETA.JAR TO ASPECT7.JAR
            if(bGoodInstall) {
                // For beta installs, Aspect7.jar becomes a byte copy of the downloaded beta jar.
                // The method's return value reflects only updateFiles, not this copy.
                sAspect7JarPath = dosutil.addTrailingSlash(sAspectDir) + "Aspect7beta.jar";
                writeFile(dosutil.addTrailingSlash(sAspectDir) + "Aspect7.jar", getFile(sAspect7JarPath));
            }
        }
        else {
            //NON-BETA
            sHouseURL = sHouseURL + "/Aspect7/packages/aspect7.html";
            sSecureHouseURL = sSecureHouseURL + "/Aspect7/packages/aspect7.html";

            //REMOVE ANY CORRUPT JAR SO THE FILE SET CHECK FORCES A DOWNLOAD
            dosutil.deleteFile(sAspectDir + "Aspect7.jar");

            //DOWNLOAD
            bGoodInstall = updateFiles(sAspectDir, arAspect7Files, sHouseURL, sSecureHouseURL);
        }

        return(bGoodInstall);
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean downloadAspect7Update() {
        // Unlike installAspect7, this always downloads, never touches Aspect7.jar, and leaves the
        // new jar as Aspect7Update.jar in the home directory. bBeta is decided once at entry with
        // the same test installAspect7 uses.
        String sHouseURL = "";
        String sSecureHouseURL = "";
        String sAspectDir = "";
        String sHouseData;
        String sPath;
        String sJarName;
        boolean bOk;
        byte[] bHouse;
        boolean bBeta = isSupportPackageLoaded() || MainWin.isRunningOnServer();

        //DETERMINE THE LOCATION
        sAspectDir = dosutil.addTrailingSlash(Application.getHomeDir());
        sHouseURL = "http://" + Application.getTokenValue("AspectServerIP1a");
        sSecureHouseURL = "https://" + Application.getTokenValue("AspectServerIP1a");

        //DOWNLOAD AN UPDATED HOUSE
        sHouseURL = sHouseURL + (bBeta?"/Aspect7/packages/aspect7beta.html":"/Aspect7/packages/aspect7.html");
        sSecureHouseURL = sSecureHouseURL + (bBeta?"/Aspect7/packages/aspect7beta.html":"/Aspect7/packages/aspect7.html");
        bHouse = getURL(sHouseURL);
        // Falls back to HTTPS on an empty response as well as on null, which updateFiles does not
        // do.
        if(bHouse == null || bHouse.length == 0) { bHouse = getURL(sSecureHouseURL); }

        if(bHouse == null || bHouse.length == 0) {
            //FAILURE
            sHouseData = "Unable to download " + sHouseURL;
            // The log names only the HTTP address, even when the HTTPS attempt has failed too.
            MainWin.appendToLog("TService", "downloadAspect7Update", Thread.currentThread(), null, 3,
                    sHouseData);
            return(false);
        }
        else {
            //UNTOKENIZE AND SAVE HOUSE
            bHouse = stringToByte(charutil.tokenize(byteToString(bHouse), false));
            // Part of the temporary archive name comes from TPasswordService.generateSalt(4), so
            // each download gets its own file under the temporary-files directory. The archive is
            // deleted after the copy has been tried, whatever the copy's result.
            sPath = Application.getTemporaryFiles() + TPasswordService.generateSalt(4) + ".zip";
            writeFile(sPath, bHouse);

            //INSTALL UPDATED ASPECT.JAR FILE
            sJarName = bBeta?"Aspect7Beta.jar":"Aspect7.jar";
            // The archive path, "/" and the jar name are passed to dosutil.copyFile, and only a
            // result of exactly 1 counts as success. The entry name matches the house chosen by
            // bBeta.
            bOk = dosutil.copyFile(sPath + "/" + sJarName, sAspectDir + "Aspect7Update.jar", false) == 1;

            //DELETE HOUSE
            dosutil.deleteFile(sPath);

            return(bOk);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean downloadAspectServiceUpdate() {
        // Follows the same download, fallback and save steps as downloadAspect7Update, but fetches
        // service_classes.html. AspectService.jar is extracted through copyResource into
        // bin\service\AspectServiceUpdate.jar under the home directory.
        String sHouseURL = "";
        String sSecureHouseURL = "";
        String sAspectDir = "";
        String sHouseData;
        String sPath;
        boolean bOk;
        byte[] bHouse;

        //DETERMINE THE LOCATION
        sAspectDir = dosutil.addTrailingSlash(Application.getHomeDir());
        sHouseURL = "http://" + Application.getTokenValue("AspectServerIP1a");
        sSecureHouseURL = "https://" + Application.getTokenValue("AspectServerIP1a");

        //DOWNLOAD AN UPDATED HOUSE
        sHouseURL = sHouseURL + "/Aspect7/packages/service_classes.html";
        sSecureHouseURL = sSecureHouseURL + "/Aspect7/packages/service_classes.html";
        bHouse = getURL(sHouseURL);
        if(bHouse == null || bHouse.length == 0) { bHouse = getURL(sSecureHouseURL); }

        if(bHouse == null || bHouse.length == 0) {
            //FAILURE
            sHouseData = "Unable to download " + sHouseURL;
            MainWin.appendToLog("TService", "downloadAspect7Update", Thread.currentThread(), null, 3,
                    sHouseData);
            return(false);
        }
        else {
            //UNTOKENIZE AND SAVE HOUSE
            bHouse = stringToByte(charutil.tokenize(byteToString(bHouse), false));
            sPath = Application.getTemporaryFiles() + TPasswordService.generateSalt(4) + ".zip";
            writeFile(sPath, bHouse);

            //INSTALL UPDATED ASPECTSERVICE.JAR FILE
            bOk = copyResource(sPath + "/AspectService.jar", sAspectDir + "bin\\service\\AspectServiceUpdate.jar");

            //DELETE HOUSE
            dosutil.deleteFile(sPath);

            return(bOk);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean downloadAspectServiceMethodsUpdate() {
        // Fetches the same service_classes.html house as downloadAspectServiceUpdate but extracts
        // AspectServiceMethods.jar into bin\service\AspectServiceMethodsUpdate.jar. Its temporary
        // archive name carries an AspectServiceMethods prefix.
        String sHouseURL = "";
        String sSecureHouseURL = "";
        String sAspectDir = "";
        String sHouseData;
        String sPath;
        boolean bOk;
        byte[] bHouse;

        //DETERMINE THE LOCATION
        sAspectDir = dosutil.addTrailingSlash(Application.getHomeDir());
        sHouseURL = "http://" + Application.getTokenValue("AspectServerIP1a");
        sSecureHouseURL = "https://" + Application.getTokenValue("AspectServerIP1a");

        //DOWNLOAD AN UPDATED HOUSE
        sHouseURL = sHouseURL + "/Aspect7/packages/service_classes.html";
        sSecureHouseURL = sSecureHouseURL + "/Aspect7/packages/service_classes.html";
        bHouse = getURL(sHouseURL);
        if(bHouse == null || bHouse.length == 0) { bHouse = getURL(sSecureHouseURL); }

        if(bHouse == null || bHouse.length == 0) {
            //FAILURE
            sHouseData = "Unable to download " + sHouseURL;
            MainWin.appendToLog("TService", "downloadAspect7Update", Thread.currentThread(), null, 3,
                    sHouseData);
            return(false);
        }
        else {
            //UNTOKENIZE AND SAVE HOUSE
            bHouse = stringToByte(charutil.tokenize(byteToString(bHouse), false));
            sPath = Application.getTemporaryFiles() + "AspectServiceMethods" + TPasswordService.generateSalt(4) + ".zip";
            writeFile(sPath, bHouse);

            //INSTALL UPDATED ASPECTSERVICEMETHODS.JAR FILE
            bOk = copyResource(sPath + "/AspectServiceMethods.jar", sAspectDir + "bin\\service\\AspectServiceMethodsUpdate.jar");

            //DELETE HOUSE
            dosutil.deleteFile(sPath);

            return(bOk);
        }
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean isSupportPackageLoaded() {
        // Searches MainWin's package IDs for "aspect_support", ignoring case. The result selects
        // beta downloads in the install and update methods and adds the "support" argument in
        // restart.
        ArrayList<String> alPackageIDs = MainWin.getPackageIDs();

        for(int ii=0; ii<alPackageIDs.size(); ii++) {
            if(alPackageIDs.get(ii).equalsIgnoreCase("aspect_support")) { return(true); }
        }

        return(false);
    }

    //00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean restart(String sParams) {
        // Replaces the running program with a new one started through AspectLaunch.jar. ParentID
        // and ReplyTo are read from sParams with '&' separating the pairs, and an empty ReplyTo
        // means no notifications are sent. It returns false if the launcher or Aspect7.jar cannot
        // be made ready, the PID is unavailable, or the process fails to start; on success it ends
        // the program through exec.terminate().
        String[] arCmd;
        String sAspectDir;
        String sJavaPath;
        String sParentID;
        String sReplyTo;
        String sAspectServiceDir;
        String sHouseURL;
        String sSecureHouseURL;
        String sHouseData;
        int winPID;
        boolean bOk;
        ArrayList<String> alCmd;
        Process p;

        //REPLACE / WITH \
        sAspectDir = charutil.replaceChar(Application.getHomeDir(), '/', '\\');
        // The Java path is built from the running JVM's home plus bin\javaw.exe, with all slashes
        // turned into backslashes, as is done for sAspectDir.
        sJavaPath = charutil.replaceChar(dosutil.addTrailingSlash(getJavaHome()) + "bin\\javaw.exe", '/', '\\');
        sParentID = charutil.getParamValue(sParams, "ParentID", '&');
        sReplyTo = charutil.getParamValue(sParams, "ReplyTo", '&');
        sAspectServiceDir = dosutil.addTrailingSlash(sAspectDir) + "bin\\service\\";

        //DOWNLOAD AND INSTALL THE LAUNCH PROGRAM IF NEEDED
        sHouseURL = "http://" + Application.getTokenValue("AspectServerIP1a");
        sSecureHouseURL = "https://" + Application.getTokenValue("AspectServerIP1a");

        // The launcher jar is checked, and downloaded if needed, in bin\service, the same
        // directory later used as the new process's working directory.
        bOk = updateFiles(sAspectServiceDir, arAspectLaunchFiles, sHouseURL + "/Aspect7/packages/aspect_launch.html",
                sSecureHouseURL + "/Aspect7/packages/aspect_launch.html");

        //IF NO AVAILABLE LAUNCH PROGRAM, REPORT ERROR AND RETURN FALSE
        if(!bOk) {
            sHouseData = "Aborting restart because AspectLaunch.jar cannot be found";
            MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3, sHouseData);
            // Each abort logs its message and, when ReplyTo is set, sends the same text as a
            // notification before returning false.
            if(sReplyTo.length() > 0) { TNotification_ClientSide.sendNotification(sReplyTo, 4, sHouseData, 5); }
            return(false);
        }

        //IF ASPECT JAR NOT INSTALLED, REPORT ERROR AND RETURN FALSE
        if(!installAspect7()) {
            // installAspect7 returns true at once when the existing jar passes its checks, so this
            // step downloads only when needed.
            sHouseData = "Aborting restart because Aspect7.jar cannot be found";
            MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3, sHouseData);
            if(sReplyTo.length() > 0) { TNotification_ClientSide.sendNotification(sReplyTo, 4, sHouseData, 5); }
            return(false);
        }

        //GET WINDOWS PID
        winPID = dosutil.getWinPID();
        if(winPID <= 0) {
            sHouseData = "Aborting restart because cannot get PID of current process";
            MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3, sHouseData);
            if(sReplyTo.length() > 0) { TNotification_ClientSide.sendNotification(sReplyTo, 4, sHouseData, 5); }
            return(false);
        }

        //CREATE THE COMMAND LINE
        alCmd = new ArrayList<>();
        alCmd.add(sJavaPath);
        alCmd.add("-Xms32m");                   //32 MB Minimum heap
        alCmd.add("-Xmx128m");                  //128 MB Maximum heap
        alCmd.add("-Xss16m");                   //16 MB Thread stack
        alCmd.add("-jar");
        // The jar name is relative, so it resolves against the bin\service working directory given
        // to exec below. Optional flags follow in a fixed order; on a server with the support
        // package loaded, the tail is "-jar AspectLaunch.jar Restart PID=4242 server support".
        alCmd.add("AspectLaunch.jar");
        alCmd.add("Restart");
        alCmd.add("PID=" + Integer.toString(winPID));
        if(MainWin.isRunningOnServer()) { alCmd.add("server"); }

        // The execmode token is compared without regard to case.
        if(Application.getTokenValue("execmode").equalsIgnoreCase("development")) { alCmd.add("development"); }
        if(isSupportPackageLoaded()) { alCmd.add("support"); }

        //GATHER DATA AND PLACE INTO A STRINGARRAY THAT CAN BE SENT TO RUNTIME
        arCmd = new String[alCmd.size()];
        for(int ii=0; ii<alCmd.size(); ii++) {
            arCmd[ii] = alCmd.get(ii);
        }

        //EXIT SOCKETSERVER
        MainWin.MultipleInstanceCheck.dispose();
        // From this point on, the running instance is changed: the instance check is disposed and
        // the listen token cleared. Every earlier abort therefore leaves the program fully
        // working, and the 5-second sleep gives listener threads time to notice the token.
        Application.setTokenValue("GreenLight_Listen_For_Clients", "false");

        //DELAY A FEW SECONDS TO ATTEMPT TO LET LISTENER THREADS TERMINATE
        try { Thread.sleep(5000); } catch(Exception ex) {}

        //WRITE FILE HOLDING NOTIFICATION INFORMATION AND PROCESS IDENTIFIER
        if(sReplyTo.length() > 0) {
            // Records ReplyTo, ParentID and the current time as '&'-joined pairs in restart.txt in
            // the home directory. The launch failure paths below delete this file again.
            sHouseData = "ReplyTo=" + sReplyTo + "&ParentID=" + sParentID + "&Time=" + dateutil.formatDate(new Date(), "MM-dd-yyyy HH:mm:ss");
            TAsciiOutput.writeContent(Application.getHomeDir() + "restart.txt", sHouseData);
        }

        //KILL ANY LINGERING ASPECTLAUNCH PROCESSES
        for(int ii=6703; ii<6713; ii++) {
            // Probes the ten ports 6703 to 6712. Where nothing answers, getURL returns null and
            // byteToString turns it into "", so only ports that give a non-blank status reply are
            // sent ?terminate.
            sHouseData = byteToString(getURL("http://127.0.0.1:" + Integer.toString(ii) + "/?status")).trim();
            if(sHouseData.length() > 0) {
                MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3,
                        "Terminating AspectLaunch listening on port " + Integer.toString(ii));
                getURL("http://127.0.0.1:" + Integer.toString(ii) + "/?terminate");
            }
        }

        //START ASPECTLAUNCH CLIENT SYSTEM
        try {
            sHouseData = "Starting AspectLaunch:";

            for(int ii=0; ii<arCmd.length; ii++) {
                sHouseData += " " + arCmd[ii];
            }

            System.out.println(sHouseData);

            // A null environment hands this process's environment to the child, and the
            // bin\service working directory lets the relative jar path resolve.
            p = Runtime.getRuntime().exec(arCmd, null, new File(sAspectDir + "bin\\service"));
            if(p == null) {
                sHouseData = "Unable to start AspectLaunch process";
                MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3, sHouseData);
                if(sReplyTo.length() > 0) { TNotification_ClientSide.sendNotification(sReplyTo, 4, sHouseData, 5); }
                dosutil.deleteFile(Application.getHomeDir() + "restart.txt");
                return(false);
            }
            else {
                MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3, "Started AspectLaunch process");
            }

            //CREATE A LISTENER THREAD FOR THE OUTPUT STREAM
            Thread thread = new Thread() {
                // Reads and discards the child's standard output for about 10 seconds, pausing 100
                // ms after each line, so the child does not stall on a full output pipe while the
                // launcher starts. The time limit is checked before each readLine, so a blocked
                // read can outlast it, and the loop ends early when the stream closes.
                public void run() {
                    String sBuffer;
                    long lStart;

                    lStart = new Date().getTime();

                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        sBuffer = null;

                        while((new Date().getTime() - lStart) < 10000 && (sBuffer = reader.readLine()) != null) {
                            try { Thread.sleep(100); } catch(Exception ex) {}
                        }
                    }
                    catch(Exception e) {
                    }
                }
            };

            thread.setName("OutputListener");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            //CREATE A LISTENER THREAD FOR THE ERROR STREAM
            Thread thread1 = new Thread() {
                // Drains the child's error stream in the same way and under the same 10-second
                // limit as the output listener.
                public void run() {
                    String sBuffer;
                    long lStart;

                    lStart = new Date().getTime();

                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                        sBuffer = null;

                        while((new Date().getTime() - lStart) < 10000 && (sBuffer = reader.readLine()) != null) {
                            try { Thread.sleep(100); } catch(Exception ex) {}
                        }
                    }
                    catch(Exception e) {
                    }
                }
            };

            thread1.setName("ErrListener");
            thread1.setPriority(Thread.MIN_PRIORITY);
            thread1.start();
        }
        catch(Exception ex) {
            //REPLY WITH FAILED ERROR MESSAGE
            sHouseData = "Error starting AspectLaunch: " + ex.toString();
            MainWin.appendToLog("TService", "restart", Thread.currentThread(), null, 3, sHouseData);
            if(sReplyTo.length() > 0) { TNotification_ClientSide.sendNotification(sReplyTo, 4, sHouseData, 5); }
            dosutil.deleteFile(Application.getHomeDir() + "restart.txt");
            return(false);
        }

        //REPLY OK MESSAGE BEFORE PROCEEDING
        sHouseData = "Aspect has restarted";
        // The success notice is sent before shutdown, and the 10-second sleep gives it time to go
        // out before exec.terminate ends the program.
        if(sReplyTo.length() > 0) { TNotification_ClientSide.sendNotification(sReplyTo, 4, sHouseData, 5); }

        //DELAY A FEW SECONDS TO ATTEMPT TO LET REPLY TO THREAD TERMINATE
        try { Thread.sleep(10000); } catch(Exception ex) {}

        //EXIT ASPECT
        exec.terminate();
        return(true);
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static String getServiceStatus() {
        // Reads the local status page on port 6604 through TAsciiInput.getContent and trims it;
        // callers treat an empty result as no reachable service.
        String sStatus = TAsciiInput.getContent("http://127.0.0.1:6604");

        return(sStatus.trim());
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean isServiceRunningAspect() {
        // Splits the status on '|' and reads the ProcessRunning value through
        // charutil.getParamValue and charutil.boolval. An empty status gives false without any
        // parsing.
        String sStatus;

        //GET STATUS
        sStatus = getServiceStatus();
        if(sStatus.length() == 0) { return(false); }

        //GET VALUE
        return(charutil.boolval(charutil.getParamValue(charutil.getSubStringArray(sStatus, '|', false), "ProcessRunning")));
    }

    //000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
    //________________________________________________________________________________________________________________________
    public static boolean isServiceResponsive() {
        // Parses the status the same way as isServiceRunningAspect but reads the Processing value.
        String sStatus;

        //GET STATUS
        sStatus = getServiceStatus();
        if(sStatus.length() == 0) { return(false); }

        //GET VALUE
        return(charutil.boolval(charutil.getParamValue(charutil.getSubStringArray(sStatus, '|', false), "Processing")));
    }
}
