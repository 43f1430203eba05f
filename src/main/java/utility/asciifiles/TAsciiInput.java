/*
 * Opens a text source named by a file spec (a local path, a file, http, https or ftp URL, or an
 * entry inside a jar or zip archive) and reads it line by line or all at once. parseFileName
 * splits the spec into FileName, EntryName, the IsJar/IsZip flags and url, and open_stream then
 * uses those to set inputstream, Archive and TempFile, setting IsValid on success; the spec
 * constructors and open() run the two in that order. get_string reads the shared inputstream,
 * while get_entire_file reads it for network and archive sources and re-reads local files by path.
 * close() releases the stream, the archive and any temp file. Static helpers either wrap an
 * instance or read local files directly, and getContent falls back to a scripted HTTP get when
 * opening fails.
 */
package utility.asciifiles;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import scripts.TExecScript;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.ftp.TFtpClient;

public class TAsciiInput {
    /**
     * Captured from Aspect.MainWin when the object is built; parseFileName skips the server token
     * lookup when it is null, and get_entire_file logs through it.
     */
    public TMainWin MainWin = Aspect.MainWin;
    private String FileName;
    /**
     * Path of the entry inside the archive, set only when IsJar or IsZip is true and null
     * otherwise.
     */
    private String EntryName = null;
    private InputStream inputstream = null;
    private URL url = null;
    private long CurrentLine;
    private long CurrentField;
    private boolean IsValid;
    private boolean IsJar = false;
    private boolean IsZip = false;
    private boolean Debug = false;
    private boolean SuppressErrors = false;
    private char Delimiter = ',';
    /**
     * Local copy of a file fetched over FTP with credentials; close() deletes it.
     */
    private File TempFile = null;
    private boolean RespectQuotes = true;
    /**
     * Open jar or zip that backs inputstream; it must stay open while the entry stream is read and
     * is closed by close().
     */
    private ZipFile Archive = null;
    /**
     * Set when get_string ends a line on a CR, so that an LF arriving first on the next call is
     * swallowed and CR LF counts as one break; it carries across calls and is cleared by open().
     */
    private boolean SkipLF = false;


    /**
     * Builds an instance with no stream; isValid() stays false until open() is called.
     */
    public TAsciiInput() {
        FileName = "";
        CurrentLine = 0;
        CurrentField = 0;
        IsValid = false;
        Delimiter = ',';
    }

    /**
     * Uses '\0' as the delimiter and opens the source at once; check isValid() before reading.
     */
    public TAsciiInput(String filespec) {
        parseFileName(filespec);
        CurrentLine = 0;
        CurrentField = 0;
        IsValid = false;
        Delimiter = '\0';
        open_stream();
    }

    public TAsciiInput(String filespec, char delim) {
        parseFileName(filespec);
        CurrentLine = 0;
        CurrentField = 0;
        IsValid = false;
        Delimiter = delim;
        open_stream();
    }

    public TAsciiInput(String filespec, char delim, boolean suppressErrors) {
        parseFileName(filespec);
        CurrentLine = 0;
        CurrentField = 0;
        IsValid = false;
        Delimiter = delim;
        SuppressErrors = suppressErrors;
        open_stream();
    }

    /**
     * Sets FileName, EntryName, IsJar, IsZip and url from the spec but opens nothing; open_stream
     * depends on these fields.
     */
    public void parseFileName(String filespec) {
        int marker = -1;

        FileName = dosutil.formatURL(filespec);

        // Only HTTPS names get this rewrite: when the main window exists, an HTTPS URL aimed at
        // the AspectServerIP1 token is redirected to plain HTTP on the AspectServerIP2 token.
        if (!FileName.toUpperCase().startsWith("HTTPS")) {

        } else {
            if (MainWin != null) {
                String ServerIP1 = TMainWin.Application.getTokenValue("AspectServerIP1");
                String ServerIP2 = TMainWin.Application.getTokenValue("AspectServerIP2");
                if (FileName.toUpperCase().startsWith("HTTPS://" + ServerIP1)) {
                    FileName = charutil.replaceAllSubstrings(FileName, "HTTPS://" + ServerIP1, "HTTP://" + ServerIP2);
                }
            }
        }


        // Spaces are encoded only for network schemes; local paths keep their spaces.
        if (FileName.toUpperCase().startsWith("HTTP://") ||
                FileName.toUpperCase().startsWith("HTTPS://") ||
                FileName.toUpperCase().startsWith("FTP://")) {
            FileName = charutil.replaceAllSubstrings(FileName, " ", "%20");
        }

        // Archive state is reset first so a reused instance does not keep the flags from a
        // previous spec.
        EntryName = null;
        IsJar = false;
        IsZip = false;

        try {
            // A spec that does not form a URL throws here and is logged below, leaving both
            // archive flags false.
            url = new URL(FileName);

            // Detection runs on the original spec. A jar wins when ".JAR" comes before any ".ZIP",
            // and the spec counts as an archive entry only if the extension occurs again or the
            // spec does not end with it. For example, "c:/a/lib.jar/data/x.csv" sets IsJar, while
            // "c:/a/lib.jar" is read as a plain file. Zip entries are detected only for specs that
            // do not start with HTTP or FTP.
            int jarpos = filespec.toUpperCase().indexOf(".JAR");
            int zippos = filespec.toUpperCase().indexOf(".ZIP");
            marker = jarpos;
            if ((jarpos >= 0) && ((zippos < 0) || ((jarpos > -1) && (jarpos < zippos)))) {
                if ((filespec.toUpperCase().indexOf(".JAR", jarpos + 1) > 0) ||
                        (!(filespec.toUpperCase().endsWith(".JAR")))) {
                    IsJar = true;
                }
            } else if (!(filespec.toUpperCase().startsWith("HTTP")) &&
                    !(filespec.toUpperCase().startsWith("FTP"))) {
                marker = filespec.toUpperCase().indexOf(".ZIP");
                if (marker >= 0) if ((filespec.toUpperCase().indexOf(".ZIP", marker + 1) > 0) ||
                        (!(filespec.toUpperCase().endsWith(".ZIP")))) {
                    IsZip = true;
                }
            }

            if ((IsJar) || (IsZip)) {
                // the archive path ends at the first separator after the extension
                while ((filespec.charAt(marker) != '/') && (filespec.charAt(marker) != '\\')) {
                    marker++;
                }
                FileName = filespec.substring(0, marker);
                EntryName = filespec.substring(FileName.length() + 1, filespec.length());

                if (filespec.toUpperCase().startsWith("FILE:")) {
                    FileName = charutil.replaceChar(FileName, '\\', '/');
                    StringBuilder fn = new StringBuilder(FileName.substring(5, FileName.length()));
                    if (fn.toString().startsWith("////")) {
                        fn.deleteCharAt(0);
                        fn.deleteCharAt(0);
                    } else {
                        while ((fn.length() > 0) && (fn.charAt(0) == '/') && (File.separatorChar == '\\' || fn.indexOf("//") == 0)) {
                            fn.deleteCharAt(0);
                        }
                    }
                    FileName = fn.toString();
                    FileName = charutil.replaceChar(FileName, '/', File.separatorChar);
                }
            }

        } catch (Exception e) {
            Aspect.MainWin.appendToLog("TAsciiInput", "parseFileName", Thread.currentThread(), e, 4, "Error opening file [1]: " + FileName);
        }
    }

    /**
     * Closes any open source first, and clears SkipLF so a CR pending from the old source cannot
     * eat the first LF of the new one.
     */
    public void open(String filespec) {
        if (inputstream != null) {
            close();
        }
        parseFileName(filespec);
        SkipLF = false;
        open_stream();
    }

    /**
     * Each release step swallows its own exception so the later steps still run.
     */
    public void close() {
        if (inputstream != null) {
            try {
                inputstream.close();
                inputstream = null;
            } catch (Exception e) {
            }
        }
        if (Archive != null) {
            try {
                Archive.close();
            } catch (Exception e) {
            }
            Archive = null;
        }
        if (TempFile != null) {
            TempFile.delete();
        }
    }

    public void dispose() {
        close();
    }

    public String getFilename() {
        return FileName;
    }

    public URL getURL() {
        return url;
    }

    /**
     * Never throws: every failure leaves IsValid false and is at most logged, so callers have to
     * test isValid().
     */
    private void open_stream() {
        try {
            if (IsJar) {
                // When the jar is not on disk, the entry is loaded as a classpath resource from
                // the root, so a spec naming a jar can resolve to a resource bundled with the
                // running program.
                File f = new File(FileName);
                if (f.exists()) {
                    JarFile jarFile = new JarFile(FileName);
                    Archive = jarFile;
                    JarEntry jarEntry = jarFile.getJarEntry(EntryName);
                    if (jarEntry == null) {
                        // Entry names are retried with backslashes; if both lookups fail, the null
                        // entry makes getInputStream fail and the catch below handles it.
                        jarEntry = jarFile.getJarEntry(charutil.replaceChar(EntryName, '/', '\\'));
                    }
                    inputstream = jarFile.getInputStream(jarEntry);
                } else {
                    Class c = this.getClass();
                    inputstream = c.getResourceAsStream("/" + EntryName);
                }

                if (inputstream != null) {
                    IsValid = true;
                }
            } else if (IsZip) {
                File f = new File(FileName);
                // A zip that does not exist opens nothing and logs nothing; IsValid simply stays
                // false.
                if (f.exists()) {
                    ZipFile zipFile = new ZipFile(FileName);
                    Archive = zipFile;
                    // Three spellings are tried in turn: as given, with backslashes, then with
                    // forward slashes.
                    ZipEntry zipEntry = zipFile.getEntry(EntryName);

                    if (zipEntry == null) {
                        zipEntry = zipFile.getEntry(charutil.replaceChar(EntryName, '/', '\\'));
                    }
                    if (zipEntry == null) {
                        zipEntry = zipFile.getEntry(charutil.replaceChar(EntryName, '\\', '/'));
                    }
                    inputstream = zipFile.getInputStream(zipEntry);
                    if (inputstream != null) {
                        IsValid = true;
                    }
                }
            } else {
                File f = null;
                String fname = "";
                if (FileName.toUpperCase().startsWith("FILE://")) {
                    fname = FileName.substring(7);
                    f = new File(fname);
                    if (!(f.exists())) {
                        if (!(SuppressErrors)) {
                            Aspect.MainWin.appendToLog("TAsciiInput", "open_stream", Thread.currentThread(), null, 4, "Error opening file [2]: " + FileName);
                            System.out.println("Error opening: " + FileName);

                        }
                        return;
                    }
                }

                if ((FileName.toUpperCase().startsWith("FTP")) && (FileName.indexOf("@") > 0)) {
                    int at = FileName.indexOf("@");
                    String un_pw = FileName.substring(6, at);
                    String site_path = FileName.substring(at + 1);
                    String user = "";
                    String password = "";
                    String site = "";
                    String path = "";
                    int y = un_pw.indexOf(":");

                    if (y > 0) {
                        user = un_pw.substring(0, y);
                        password = un_pw.substring(y + 1);
                    }

                    y = site_path.indexOf("/");
                    if (y > 0) {
                        site = site_path.substring(0, y);
                        path = site_path.substring(y);
                    }
                    TempFile = dosutil.createTempFile("$$$");
                    TFtpClient.transferFile(site, user, password, false, TempFile.getAbsolutePath(), path, 1);

                    url = TempFile.toURI().toURL();
                }

                {
                    String user = "";
                    String password = "";
                    // Takes the user info between "//" and "@"; text with no colon is all user
                    // name. Without an "@", empty credentials are used.
                    if (FileName.indexOf("@") > 0) {
                        int i1 = FileName.indexOf("//");
                        int i2 = FileName.indexOf("@");
                        String userinfo = FileName.substring(i1 + 2, i2);
                        int i3 = userinfo.indexOf(":");
                        if (i3 >= 0) {
                            user = userinfo.substring(0, i3);
                            password = userinfo.substring(i3 + 1);
                        } else {
                            user = userinfo;
                        }
                    }

                    // This replaces the JVM-wide default authenticator, so it also answers
                    // authentication requests from other connections in the process.
                    Authenticator.setDefault(new MyAuthenticator(user, password));
                }

                URLConnection con = url.openConnection();
                // Both connect and read time out after 30 seconds; a timeout lands in the catch
                // below.
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                inputstream = new BufferedInputStream(con.getInputStream());
                IsValid = true;
            }

        } catch (Exception e) {
            IsValid = false;
            String fn = FileName;
            if ((IsJar) || (IsZip)) {
                fn = fn + " Archive entry:" + EntryName;
            }
            if (SuppressErrors) {
                // With SuppressErrors set, null-pointer and file-not-found failures (the usual
                // result of a missing entry or file) are not logged, but other failures still are.
                if ((e.toString().toUpperCase().indexOf("NULLPOINTER") < 0) && (e.toString().toUpperCase().indexOf("FILENOTFOUND") < 0)) {
                    Aspect.MainWin.appendToLog("TAsciiInput", "open_stream", Thread.currentThread(), e, 4, "Error opening file [3]: " + fn);
                }
            } else {
                if (Aspect.MainWin == null) {
                    System.out.println("Error in open_stream(): " + e.toString());
                } else if (e.toString().indexOf("No route to host") >= 0) {
                    Aspect.MainWin.appendToLog("TAsciiInput", "open_stream", Thread.currentThread(), null, 4, "Error opening file [4]: " + fn);
                } else if (e.toString().indexOf("Connection refused") >= 0) {
                    Aspect.MainWin.appendToLog("TAsciiInput", "open_stream", Thread.currentThread(), null, 4, "Error opening file [5]: " + fn);
                } else {
                    Aspect.MainWin.appendToLog("TAsciiInput", "open_stream", Thread.currentThread(), null, 4, "Error opening file [4]: " + fn);
                }
            }
        }
    }

    public InputStream getInputStream() {
        return inputstream;
    }

    public boolean isValid() {
        return IsValid;
    }

    /**
     * Returns what available() reports, which is the number of bytes readable without blocking and
     * can be less than the full size; returns -1 when the source is not valid or the call fails.
     */
    public int getSize() {
        int s = -1;
        if (IsValid) {
            try {
                s = inputstream.available();
            } catch (Exception e) {
            }
        }
        return s;
    }

    public void setRespectQuotes(boolean b) {
        RespectQuotes = b;
    }

    /**
     * Returns null only when the source is not valid; otherwise it returns an array, which may be
     * empty.
     */
    public byte[] get_entire_file() {
        byte[] b;
        byte[] temp = new byte[1024 * 64];
        int total = 0;
        int size = 0;
        String fn;
        File f;
        RandomAccessFile ra = null;

        if (!(IsValid)) {
            MainWin.appendToLog("TAsciiInput", "getEntireFile", Thread.currentThread(), null, 4, "TAsciiInput.get_entire_file(" + FileName + ") returns null because stream is not valid");
            return null;
        }

        fn = FileName.toUpperCase();

        // Network and archive sources are drained from inputstream in 64 KB chunks, so any bytes
        // get_string has already consumed are missing from the result.
        if ((fn.startsWith("HTTP://")) ||
                (fn.startsWith("HTTPS://")) ||
                (fn.startsWith("FTP://")) ||
                (IsJar) ||
                (IsZip)) {
            b = null;
            try {
                do {
                    size = inputstream.read(temp);
                    if (size >= 0) {
                        if (b == null) {
                            b = new byte[size];
                        } else {
                            // Grows b by each chunk and copies the chunk after the bytes already
                            // held. A read error ends the loop quietly and keeps what was read so
                            // far.
                            b = (byte[]) charutil.arrayGrow(b, b.length + size);
                        }
                        System.arraycopy(temp, 0, b, total, size);
                        total += size;
                    }
                } while (size >= 0);
            } catch (Exception e) {
            }

            if (b == null) {
                b = new byte[0];
            }

        } else {
            if (fn.startsWith("FILE://")) {
                fn = FileName.substring(7);
            } else if (fn.startsWith("FILE:")) {
                fn = FileName.substring(5);
            }
            f = new File(fn);
            if (f.exists()) {
                try {
                    ra = new RandomAccessFile(fn, "r");
                    ra.seek(0);
                    b = new byte[(int) (f.length())];
                    ra.read(b);
                    ra.close();
                } catch (Exception e) {
                    b = new byte[0];
                } finally {
                    if (ra != null) {
                        try {
                            ra.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                b = new byte[0];
            }
        }
        return b;
    }

    // Reads one line; line breaks inside quotes are kept.
    // returns: 1 if anything was read, -1 on error or end of file
    public int get_string(StringBuilder data) {
        int done = 0;
        int ret = 0;
        int size = 0;
        int b = 0;
        StringBuilder field = new StringBuilder();
        byte[] buf = new byte[1];
        boolean in_quotes = false;

        field.setLength(0);
        done = 0;
        ret = 0;
        in_quotes = false;
        b = 0;
        try {
            do {
                size = inputstream.read(buf);
                if ((size > 0) && (SkipLF)) {
                    SkipLF = false;
                    if (buf[0] == 10) {
                        // Inside a do-while, continue goes to the loop test, so reading simply
                        // goes on with the next byte.
                        continue;
                    }
                }
                if (size > 0) {
                    b = buf[0] & 0xFF;
                    ret = 1;
                    if ((RespectQuotes) && (b == 34)) {
                        in_quotes = !(in_quotes);
                    }
                    if (in_quotes == false) {
                        if ((b == 10) || (b == 13)) {
                            if (b == 13) {
                                SkipLF = true;
                            }
                            done = 1;
                        }
                    }
                    if (done == 0) {
                        field.append((char) b);
                    }
                }
            } while ((size > 0) && (done == 0));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // data is replaced even when -1 is returned; in that case it is left empty, or holds a
        // partial line if the read failed.
        data.setLength(0);
        data.append(field.toString());

        if (ret != 0) {
            return 1;
        }
        return -1;

    }

    /**
     * Splits the whole content into a list of Strings. Here quotes always toggle, whatever
     * RespectQuotes says, and CR, LF and CR LF each count as one break outside quotes. For
     * example, "a\r\nb\n\nc" gives "a", "b", "" and "c". Trailing text without a break is added,
     * but no empty entry follows a final break; an invalid or empty source gives an empty list.
     */
    public ArrayList getAllLines() {
        ArrayList list = new ArrayList();
        StringBuilder sb = new StringBuilder();

        int b = 0;
        boolean in_quotes = false;

        byte[] buf = get_entire_file();
        if ((buf == null) || (buf.length == 0)) {
            return list;
        }

        for(int i=0; i<buf.length; i++)
         {
            b = buf[i] & 0xFF;
            if (b == 34)
            {
                in_quotes = !(in_quotes);
                sb.append((char)b);
            }
            else if ((!(in_quotes)) && (b==10) && (i>0) && (buf[i-1]==13))
            {
                // the line feed of a CR LF pair is dropped
            }
            else if ((!(in_quotes)) && ((b==13) || (b==10)))
            {
                list.add(sb.toString());
                sb.setLength(0);
            }
            else
            {
                sb.append((char)b);
            }
        }
        if (sb.length() > 0)
            list.add(sb.toString());

        return list;
    }

    public static byte[] getBytes(String filespec) {
        RandomAccessFile ra;
        byte[] b;

        String fn = filespec;

        if (fn.toUpperCase().startsWith("FILE://")) {
            fn = fn.substring(7);
        }
        fn = charutil.replaceChar(charutil.removeChar(charutil.removeChar(fn, (char) 13), (char) 10), '/', File.separatorChar).trim();
        File f = new File(fn);
        if (f.exists()) {
            try {
                ra = new RandomAccessFile(fn, "r");
                ra.seek(0);
                b = new byte[(int) (f.length())];
                ra.read(b);
                ra.close();
            } catch (Exception e) {
                System.out.println("TAsciiInput.getBytes: " + e.toString());
                b = new byte[0];
            } catch (OutOfMemoryError e) {
                Aspect.MainWin.appendToLog("TAsciiInput", "getBytes", Thread.currentThread(), e, 4, "Error: OutofMemory in getBytes. Size=" + f.length() + " MemAvail=" + Runtime.getRuntime().freeMemory() + " " + filespec);
                Aspect.MainWin.appendToLog("TAsciiInput", "getBytes", Thread.currentThread(), e, 4, "Error: OutofMemory in getBytes. Filename=" + filespec);
                Aspect.MainWin.dumpState("TAsciiInput.getBytes()", "outOfMemory");
                b = new byte[0];
            }

        } else {
            System.out.println("TAsciiInput.getEntireFile: File not found: [" + fn + "]");
            b = new byte[0];
        }
        return b;
    }

    public static String getEntireFile(String filespec) {
        StringBuilder sb;
        TAsciiInput ai;
        String fn = filespec.toUpperCase();
        String ret = "";

        // Any ".ZIP" or ".JAR" anywhere in the spec, or a network scheme, sends it through an
        // instance; an instance that fails to open yields "".
        if ((fn.startsWith("HTTP://")) ||
                (fn.startsWith("HTTPS://")) ||
                (fn.startsWith("FTP://")) ||
                (fn.indexOf(".ZIP") >= 0) ||
                (fn.indexOf(".JAR") >= 0)) {
            sb = new StringBuilder();
            ai = new TAsciiInput(filespec, '\0');
            byte[] b = ai.get_entire_file();
            if (b != null) {
                sb = new StringBuilder();
                for (int i = 0; i < b.length; i++) {
                    sb.append((char) (b[i] & 0xFF));
                }
            }
            ai.dispose();
            return sb.toString();
        } else {
            fn = filespec;
            if (fn.toUpperCase().startsWith("FILE://")) {
                fn = fn.substring(7);
            }
            // Local paths are cleaned the same way as in getBytes, then read in 8 KB chunks and
            // mapped byte by byte to chars; any failure returns "".
            fn = charutil.replaceChar(charutil.removeChar(charutil.removeChar(fn, (char) 13), (char) 10), '/', File.separatorChar).trim();
            File f = new File(fn);
            if (f.exists()) {
                sb = new StringBuilder();
                InputStream fis = null;
                try {
                    fis = dosutil.getInputStream(fn);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    byte[] buf = new byte[1024 * 8];

                    int size = 0;

                    do {
                        size = bis.read(buf);
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                sb.append((char) (buf[i] & 0xFF));
                            }
                        }
                    } while (size > 0);
                    bis.close();
                    ret = sb.toString();
                } catch (Exception e) {
                    System.out.println("TAsciiInput.getEntireFile: " + e.toString());
                } catch (OutOfMemoryError e) {
                    sb.setLength(0);
                    Aspect.MainWin.appendToLog("TAsciiInput", "getEntireFile", Thread.currentThread(), e, 4, "Error: OutofMemory in getBytes. Size=" + f.length() + " MemAvail=" + Runtime.getRuntime().freeMemory() + " " + filespec);
                    System.out.println("Error: OutofMemory in getBytes. Size=" + f.length() + " MemAvail=" + Runtime.getRuntime().freeMemory() + " " + filespec);
                    Aspect.MainWin.dumpState("TAsciiInput.getEntireFile()", "outOfMemory");
                    ret = "";
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                        }
                    }
                }

            } else {
                System.out.println("TAsciiInput.getEntireFile: File not found: [" + fn + "]");
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Passes seven positional arguments to the script "Aspect_Core_Http_Get": host, path (default
     * "/"), query (default ""), port, timeout, SSL flag and user info. Returns the script result
     * as a String, or null if anything throws.
     */
    public static String getContentUsingHttp(String filespec)
    {
        try
        {
            URL u = new URL(filespec);
            String host = u.getHost();

            String path = u.getPath();
            if (path.length()==0)
            {
                path = "/";
            }

            String query = u.getQuery();
            if (query==null)
            {
                query = "";
            }

            int port = u.getPort();
            if ((port < 0) && (u.getProtocol().equalsIgnoreCase("https")))
            {
                port = u.getDefaultPort();
            }
            String sPort = "80";
            if (port>=0)
            {
                sPort = Integer.toString( port );
            }

            String timeout = "120000";
            String ssl = "false";
            if (u.getProtocol().toUpperCase().startsWith("HTTPS"))
            {
                ssl = "true";
            }

            String userandpass = "";

            int at = filespec.indexOf('@');
            if (at>0)
            {
                int x = filespec.indexOf("//");
                // User info is taken only when "@" comes after "//", so an "@" that appears only
                // in the path is ignored.
                if (x < at)
                {
                    userandpass = filespec.substring(x+2, at);
                }
            }

            String [] TArgs = new String[7];
            TArgs[0] = host;
            TArgs[1] = path;
            TArgs[2] = query;
            TArgs[3] = sPort;
            TArgs[4] = timeout;
            TArgs[5] = ssl;
            TArgs[6] = userandpass;


            TExecScript script = new TExecScript("Aspect_Core_Http_Get", null, null);
            script.setParameters( TArgs );
            script.executeScript();

            Object oResults = script.getScriptResult();
            String sResults = TFormulaEvaluator.convertToString( oResults );
            return sResults;
        }
        catch (Exception e)
        {
            System.out.println("Error in getContentUsingHttp: " + e.toString());
        }
        return null;
    }

    /**
     * Reads the source through an instance and, when it cannot be opened, retries through the HTTP
     * script; that fallback can return null.
     */
    public static String getContent ( String filespec )
    {
        String content = "";

        TAsciiInput ai;
        ai = new TAsciiInput(filespec, '\0');

        if (ai.isValid())
        {
            byte[] b = ai.get_entire_file();
            if (b!=null)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < b.length; i++) {
                    sb.append((char) (b[i] & 0xFF));
                }
                content = sb.toString();
            }
        }
        else
        {
            content = getContentUsingHttp( filespec );
        }
        ai.dispose();
        return content;
    }

    /**
     * Counts the fields of the first line only; returns -1 when the source cannot be opened or has
     * no line.
     */
    public static int getFieldCount ( String filespec, char delim )
    {
        String []fields;
        int x;
        StringBuilder buffer = new StringBuilder();
        TAsciiInput ai;

        int ret = -1;
        ai = new TAsciiInput(filespec, delim);
        if (ai.isValid())
        {
            x = ai.get_string(buffer);
            if (x == 1)
            {
                fields = charutil.getSubStringArray(buffer, delim, false);
                if (fields!=null)
                {
                    ret = fields.length;
                }
            }
        }
        ai.dispose();
        return ret;
    }

    /**
     * Gives the same user name and password for every request, whatever host or prompt asks.
     */
    class MyAuthenticator extends Authenticator
    {
        String strUser = "";
        String strPassword = "";

        private MyAuthenticator(String user, String password)
        {
            strUser = user;
            strPassword = password;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(strUser,strPassword.toCharArray());
        }

    }

}
