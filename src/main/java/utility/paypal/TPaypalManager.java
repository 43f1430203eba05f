/*
 * Appends one timestamped, pipe-delimited record per call to a per-day log file under the
 * application's home directory, escaping the supplied text so that each call writes exactly one
 * line. The result is reported both through the boolean return value and through the main window's
 * log.
 */
package utility.paypal;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.RandomAccessFile;
import java.util.Date;

import resources.TApplication;

import utility.TFile;
import utility.charutil;
import utility.dateutil;

public class TPaypalManager {

    private TApplication Application;
    private TMainWin MainWin = Aspect.MainWin;

    public TPaypalManager() {
        this.Application = TMainWin.Application;
    }

    /**
     * Synchronized so that concurrent calls on the same manager do not interleave their appends to
     * the shared daily file.
     */
    public synchronized boolean recordTransaction(String key) {

        boolean ok = true;

        Date d = new Date();

        // -- change pipes in values
        key = charutil.replaceAllSubstrings(key, "|", "~pipe~");
        key = charutil.replaceAllSubstrings(key, "\r", "~cr~");
        key = charutil.replaceAllSubstrings(key, "\n", "~lf~");
        key = charutil.replaceAllSubstrings(key, "\"", "~qt~");
        // Runs only after the pipe escape, so only ampersand separators become field separators;
        // for example a=1&b=x|y becomes a=1|b=x~pipe~y.
        key = charutil.replaceAllSubstrings(key, "&", "|");

        // -- build record
        String Record = dateutil.formatDate(d, "MM-dd-yyyy HH:mm:ss") + "|" + key + "\r\n";

        // -- append record to paypal ipn log file in home file
        String logfn = this.Application.getHomeDir() + "billing/paypal_" + dateutil.formatDate(d, "yyyy-MM-dd") + ".txt";
        try {
            new TFile(logfn).validatePathToFile(true);
            // The rwd mode writes content updates synchronously to the device, and seeking to the
            // current length turns the write into an append.
            RandomAccessFile raf = new RandomAccessFile(logfn, "rwd");
            raf.seek(raf.length());
            raf.writeBytes(Record);
            raf.close();
            this.MainWin.appendToLog("TPaypalManager", "recordTransaction", Thread.currentThread(), null, 3, "Ok: Recorded paypal transaction " + Record);
        }
        catch(Exception ei) {
            // A failure is logged at a higher level than success and returns false; the caller
            // never sees the exception.
            ok = false;
            this.MainWin.appendToLog("TPaypalManager", "recordTransaction", Thread.currentThread(), ei, 4, "ERROR: Paypal: " + ei.toString());
        }

        return ok;
    }
}
