/*
 * Loads a delimited text file into the fixed-size record buffer inherited from TBinaryBuffer and
 * writes it back as delimited text. makeEditableFile reads the source one line per record, splits
 * each line on the delimiter chosen by the driver's Delimiter code, converts each piece to its
 * field's type and stores it at the field's offset. updateSourceFile later calls the static
 * exportFile to rewrite the file from the buffer, but only when it has been modified. getDelimiter
 * maps the same code in both directions, and makeEditableFile also sets IsLocal and IsWriteable
 * from the file's URL.
 */
package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TProgressBar;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;

public class TAsciiCsvFile extends TBinaryBuffer implements TDriverInterface {

    /**
     * Taken from Aspect.MainWin once, when the class is initialized; the static exportFile reads
     * its IsClosing flag.
     */
    private static TMainWin MainWin = Aspect.MainWin;
    private boolean Debug = false;

    public String StructID;
    /**
     * Comma until the constructor replaces it with the character for the driver's Delimiter code;
     * every line read is split on it.
     */
    private char chDelimiter = ',';

    /** Creates a new instance of TAsciiCsvFile */
    public TAsciiCsvFile(TApplication APPL, TAppDriversObject ADO, int runMode, boolean ReadOnly) throws IOException {
        super(APPL, ADO, runMode, ReadOnly);
        PerformanceMark.ClassName = "TAsciiCSVFile";

        StructID = ADO.StructureIndex.toString();

        chDelimiter = getDelimiter(AppDriversObject.Delimiter);

        if (Debug) {
            MainWin.appendToLog("TAsciiCsvFile", "<init>", Thread.currentThread(), null, 10,
                    "Opening " + AppDriversObject.Description + " (" + AppDriversObject.FileName + ")");
        }
    }
    // ********************************************************

    @Override
    public int makeEditableFile() throws IOException {
        TProgressBar ProgressBar = null;
        GregorianCalendar tmpCalendar = new GregorianCalendar();
        StringBuilder sbURL = new StringBuilder();
        StringBuilder sbBuffer = new StringBuilder();
        String[] arPieces;

        byte[] Buffer = new byte[1024];
        int iWriteIndex = 0;
        int lineNo = 0;
        int totalCount = 0;
        long TotalBytes = 0;

        // FileName is turned into a URL string, and that URL's protocol then decides IsLocal.
        dosutil.formatURL(sbURL, new StringBuilder(FileName));

        String URL = sbURL.toString();

        URL url = new URL(sbURL.toString());
        // Defaults are remote and writeable; only a file URL, with the protocol compared
        // case-insensitively, counts as local.
        IsLocal = false;
        IsWriteable = true;
        if (charutil.strcmpi(url.getProtocol(), "FILE") == 0)
            IsLocal = true;

        // The test runs on the whole upper-cased URL, so .zip or .jar anywhere in it, in any case,
        // marks the source read-only.
        String Temp = URL.toUpperCase();
        if ((Temp.indexOf(".ZIP") >= 0) || (Temp.indexOf(".JAR") >= 0)) {
            IsWriteable = false;
        }

        TAsciiInput ai = new TAsciiInput(URL, chDelimiter, true);
        // The finally block releases the reader even if a conversion below throws, for example a
        // ClassCastException when a converter returns a type the store step does not expect.
        try {
        if (ai.isValid()) {
            String TempFILO = "Reading text file: " + FileName;
            if (!Thread.currentThread().getName().equals("TDriverServerSocket")) {
            }

            TotalBytes = 0;
            // lines are read into the same builder that held the URL
            while (ai.get_string(sbURL) > 0) {
                TotalBytes += sbURL.length();
                Thread.yield();

                // lineNo counts from 1 and is used only in the date-parse message.
                lineNo += 1;

                // With a space delimiter, the line is trimmed and double spaces are replaced by
                // one before splitting, which reduces the padding between aligned columns.
                if (chDelimiter == ' ') {
                    charutil.trimstr(sbURL, sbURL);
                    charutil.replaceAllSubstrings(sbURL, sbURL, "  ", " ");
                }

                // This one driver ID takes the whole line as a single piece, so only the first
                // non-virtual field gets data and the rest get their empty-string defaults.
                if (AppDriversObject.DriverID.toString().equalsIgnoreCase("INVESTING_GENERIC_ASCII_FILE")) {
                    arPieces = new String[1];
                    arPieces[0] = sbURL.toString();
                } else {
                    arPieces = charutil.getSubStringArray(sbURL, chDelimiter, true);
                }

                // iPieceNo advances only for non-virtual fields, so pieces map to non-virtual
                // fields in structure order. Example: fields A (virtual), B and C with the line
                // x,y,z give B = x and C = y, and z is ignored.
                int iPieceNo = 0;
                Object Obj;
                for (int iFldIdx = 0; iFldIdx < DriverStruct.FieldColl.size(); iFldIdx++) {
                    TDriverStructRecord tDSR = (TDriverStructRecord) DriverStruct.FieldColl.get(iFldIdx);

                    // Virtual fields neither consume a piece nor are written into the buffer.
                    if (!tDSR.IsVirtual) {
                        if (arPieces != null && iPieceNo < arPieces.length) {
                            switch (tDSR.FieldType) {
                                // Types 10, 13 and 18 are parsed by dateutil as date, date-time
                                // and time; every other type goes through
                                // objectutil.convertStringToFieldType.
                                case 10:
                                    Obj = dateutil.parseDate(arPieces[iPieceNo]);
                                    break;
                                case 13:
                                    Obj = dateutil.parseDateTime(arPieces[iPieceNo]);
                                    break;
                                case 18:
                                    Obj = dateutil.parseTime(arPieces[iPieceNo]);
                                    break;
                                case 21:
                                    Obj = dateutil.parseDateTime(arPieces[iPieceNo]);
                                    // A result of time zero is reported as unparsed unless the
                                    // text itself contains 1969; the zero date is still stored
                                    // either way.
                                    if (arPieces[iPieceNo].indexOf("1969")<0 && ((Date) Obj).getTime() == 0)
                                       System.out.println("Cannot parse date for fieldID: "+tDSR.ID+" Line="+lineNo+" Obj=["+arPieces[iPieceNo]+"]");
                                    break;
                                default:
                                    Obj = objectutil.convertStringToFieldType(tDSR.FieldType, arPieces[iPieceNo], iWriteIndex);
                            }
                            iPieceNo += 1;
                        } else {
                            // A line with fewer pieces than non-virtual fields fills the remaining
                            // fields with whatever the converter returns for an empty string.
                            Obj = objectutil.convertStringToFieldType(tDSR.FieldType, "", iWriteIndex);
                        }

                        // Each cast below assumes the object matches the field type, for example
                        // Integer for types 2 and 4 to 7 and Date for 10, 13, 18 and 21; a
                        // mismatch throws ClassCastException out of the method.
                        switch (tDSR.FieldType) {
                            case 1:
                                putBool(iWriteIndex, tDSR.Offset, ((Boolean) Obj).booleanValue());
                                break;
                            case 2:
                                putByte(iWriteIndex, tDSR.Offset, ((Integer) Obj).byteValue());
                                break;
                            case 11:
                            case 15:
                                // Types 11 and 15 go through putPString and types 3, 20, 24 and 26
                                // through putChars, each given the field's ArraySize.
                                putPString(iWriteIndex, tDSR.Offset, (String) Obj, tDSR.ArraySize);
                                break;
                            case 3:
                            case 20:
                            case 24:
                            case 26:
                                putChars(iWriteIndex, tDSR.Offset, (String) Obj, tDSR.ArraySize);
                                break;
                            case 4:
                            case 5:
                                putShort(iWriteIndex, tDSR.Offset, ((Integer) Obj).shortValue());
                                break;
                            case 6:
                            case 7:
                                putInt(iWriteIndex, tDSR.Offset, ((Integer) Obj).intValue());
                                break;
                            case 8:
                                putFloat(iWriteIndex, tDSR.Offset, ((Float) Obj).floatValue());
                                break;
                            case 9:
                            case 12:
                                putDouble(iWriteIndex, tDSR.Offset, ((Double) Obj).doubleValue());
                                break;
                            case 10:
                            case 13:
                            case 18:
                                // The shared tmpCalendar is set from each Date right before
                                // storing, so no value carries over between fields or lines.
                                tmpCalendar.setTime((Date) Obj);
                                putDate(iWriteIndex, tDSR.Offset, tmpCalendar);
                                break;
                            case 16:
                                // Type 16 ignores the parsed value and always stores a zero byte.
                                putByte(iWriteIndex, tDSR.Offset, (byte) 0);
                                break;
                            case 19:
                                putBoolean(iWriteIndex, tDSR.Offset, (Boolean) Obj);
                                break;
                            case 21:
                                // Type 21 is stored as a long count of milliseconds since the
                                // epoch instead of going through putDate.
                                tmpCalendar.setTime((Date) Obj);
                                putLong(iWriteIndex, tDSR.Offset, tmpCalendar.getTimeInMillis());
                                break;
                            case 22:
                                putBinaryData(iWriteIndex, tDSR.Offset, (String) Obj, tDSR.ArraySize);
                                break;
                            case 25:
                                putBoolYN(iWriteIndex, tDSR.Offset, (Boolean) Obj);
                                break;
                            default:
                                // An unknown type is only reported, and nothing is written at that
                                // offset.
                                System.out.println("Error in makeEditableFile.  FieldType=" + tDSR.FieldType);
                        }
                    }
                }
                if (ProgressBar != null) {
                    ProgressBar.increment();
                }

                // Each line read becomes one record: the record index advances once, after every
                // field of the line is stored.
                iWriteIndex += 1;
            } //end while

            if (ProgressBar != null) {
                ProgressBar.dispose();
            }

        }
        } finally {
            ai.dispose();
        }

        if (Debug) {
            MainWin.appendToLog("TAsciiCsvFile", "makeEditableFile", Thread.currentThread(), null, 10,
                    "Buffer is initialized with " + getRecordCount() + " records");
        }

        // Returns 0 whether or not the input was valid; an invalid source simply skips the read
        // loop.
        return 0;
    }
    // ********************************************************

    @Override
    public int updateSourceFile() {
        // Only a modified buffer is rewritten. The export goes to getFileName() with the driver's
        // own structure, no description, ID or type rows, non-virtual fields only and the same
        // Delimiter code, which is the shape makeEditableFile reads.
        if (Modified) {
            exportFile(this, getFileName(), DriverStruct, false, false, false, false, AppDriversObject.Delimiter);
        }
        return 0;
    }
    // ********************************************************

    @Override
    public boolean verifySaveChanges() {
        int iAnswer = Aspect.MainWin.showConfirmDialog(null,
                "Save changes to " + AppDriversObject.Description + "?", "Confirm...",
                JOptionPane.YES_NO_OPTION);
        // Only a Yes answer asks for a save; No or any other dialog result returns false.
        if (iAnswer == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }

    }

    // ********************************************************
    @Override
    public ArrayList getSupportedDriverCommands() {
        ArrayList supportedCmds = super.getSupportedDriverCommands();

        // The save-now command is added to the inherited list only when the source is both local
        // and writeable.
        if (isLocal() && isWriteable()) {
            supportedCmds.add("/drarotia/core/TDraroTiaSaveChangesNow.class");
        }

        return supportedCmds;
    }

    // The character of a Delimiter code (0-7) of a driver definition, for reading and writing
    public static char getDelimiter(int delimiterType) {
        char chDelimiter = ',';
        // Any code outside 0 to 7 keeps the comma default. Example: code 2 gives a tab, and code 4
        // gives a single space, which makeEditableFile trims and collapses before splitting.
        switch (delimiterType) {
            case 0:
                chDelimiter = ',';
                break;
            case 1:
                chDelimiter = '|';
                break;
            case 2:
                chDelimiter = '\t';
                break;
            case 3:
                chDelimiter = '=';
                break;
            case 4:
                chDelimiter = ' ';     //space
                break;
            case 5:
                chDelimiter = '~';
                break;
            case 6:
                chDelimiter = '^';
                break;
            case 7:
                chDelimiter = '`';
                break;
        }
        return chDelimiter;
    }

    /**
     * Writes every record of DriverInterface as one delimited line, in the field order of
     * driverStruct, with optional header rows before the records. It returns ok when it completes;
     * an exception passes out after the finally block disposes the output and the progress bar.
     */
    public static String exportFile(TDriverInterface DriverInterface, String FileName, TDriverStruct driverStruct, boolean IncludeDesc, boolean IncludeFullIDs, boolean IncludeDataTypes, boolean IncludeVirtualFields, int delimiterType) {
        String strResult = "ok";
        TProgressBar ProgressBar = null;
        StringBuilder sbOutput = new StringBuilder();

        TAsciiOutput ao = new TAsciiOutput(FileName, getDelimiter(delimiterType), false);
        try {

        TDriverStruct dSrc = DriverInterface.getDriverStruct();
        // A null target structure means the export uses the source's own layout.
        if (driverStruct == null) {
            driverStruct = dSrc;
        }

        // Up to three header rows come first, in this order: descriptions, full IDs and type
        // names. Each ends with write_crlf and uses the same virtual-field filter as the data
        // rows, so the columns line up.
        if (IncludeDesc) {
            for (int i = 0; i < driverStruct.FieldColl.size(); i++) {
                TDriverStructRecord tDSR = (TDriverStructRecord) driverStruct.FieldColl.get(i);
                if (IncludeVirtualFields || !tDSR.IsVirtual) {
                    ao.writeString(tDSR.Description, true);
                }
            }
            ao.write_crlf();
        }
        if (IncludeFullIDs) {
            for (int i = 0; i < driverStruct.FieldColl.size(); i++) {
                TDriverStructRecord tDSR = (TDriverStructRecord) driverStruct.FieldColl.get(i);
                if (IncludeVirtualFields || !tDSR.IsVirtual) {
                    ao.writeString(tDSR.FullID, true);
                }
            }
            ao.write_crlf();
        }
        if (IncludeDataTypes) {
            for (int i = 0; i < driverStruct.FieldColl.size(); i++) {
                TDriverStructRecord tDSR = (TDriverStructRecord) driverStruct.FieldColl.get(i);
                if (IncludeVirtualFields || !tDSR.IsVirtual) {
                    ao.writeString(TAbstractDriver.getFieldTypeName(tDSR.FieldType), false);
                }
            }
            ao.write_crlf();
        }

        // FieldIndexes is read by position i in driverStruct.FieldColl and gives the index of the
        // matching source field; it needs an entry for every target field, and a negative entry
        // leaves that column empty.
        ArrayList FieldIndexes = driverStruct.getAssociatedRecords(dSrc);
        int recCount = DriverInterface.getRecordCount();
        // No progress bar is created while the main window is closing, and every use below checks
        // for null.
        if (!MainWin.IsClosing) {
            ProgressBar = new TProgressBar("Saving changes...", recCount, 750);
        }

        long TotalBytes = 0;
        for (int recIdx = 0; recIdx < recCount; recIdx++) {
            for (int i = 0; i < driverStruct.FieldColl.size(); i++) {
                TDriverStructRecord tDSR = (TDriverStructRecord) driverStruct.FieldColl.get(i);
                if (IncludeVirtualFields || !tDSR.IsVirtual) {
                    int iDestIdx = ((Integer) FieldIndexes.get(i)).intValue();
                    if (iDestIdx >= 0) {
                        // The value is read through the source field and formatted by the source
                        // field's type, not by the target's.
                        TDriverStructRecord tDSR2 = (TDriverStructRecord) dSrc.FieldColl.get(iDestIdx);
                        Object Obj = DriverInterface.getField(tDSR2, recIdx);
                        TotalBytes += tDSR2.DataSize;

                        // A null value writes the text Error, so the line keeps its column count.
                        if (Obj != null) {
                            switch (tDSR2.FieldType) {
                                case 1:
                                case 19:
                                case 25:
                                    ao.writeString(((Boolean) Obj).toString(), false);
                                    break;
                                case 2:
                                    ao.writeString(((Integer) Obj).toString(), false);
                                    break;
                                case 3:
                                case 11:
                                case 15:
                                case 20:
                                case 24:
                                    ao.writeString((String) Obj, true);
                                    break;
                                case 4:
                                case 5:
                                    ao.writeString(((Integer) Obj).toString(), false);
                                    break;
                                case 6:
                                case 7:
                                    ao.writeString(((Integer) Obj).toString(), false);
                                    break;
                                case 8:
                                    ao.writeString(((Float) Obj).toString(), false);
                                    break;
                                case 9:
                                case 12:
                                    ao.writeString(((Double) Obj).toString(), false);
                                    break;
                                case 10:
                                    // Dates use fixed SimpleDateFormat patterns in the default
                                    // time zone: MM-dd-yyyy for type 10, the same with HH:mm:ss
                                    // for 13, HH:mm:ss alone for 18, and a trailing :SS for 21.
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
                                    ao.writeString(sdf.format((Date) Obj), false);
                                    break;
                                case 13:
                                    SimpleDateFormat sdf3 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                                    ao.writeString(sdf3.format((Date) Obj), false);
                                    break;
                                case 18:
                                    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                                    ao.writeString(sdf2.format((Date) Obj), false);
                                    break;
                                case 21:
                                    SimpleDateFormat sdf8 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SS");
                                    ao.writeString(sdf8.format((Date) Obj), false);
                                    break;
                                case 22:
                                    ao.writeString((String) Obj, true);
                                    break;
                                case 26:
                                    // Type 26 text goes through charutil.encrypt only when it is
                                    // not blank; blank values are written unchanged.
                                    String EncryptedString = (String) Obj;
                                    if (EncryptedString.trim().length() > 0) {
                                        EncryptedString = charutil.encrypt((String) Obj, "");
                                    }
                                    ao.writeString(EncryptedString, true);
                                    break;
                                default:
                                    // Unknown source types also write Error instead of skipping
                                    // the column.
                                    ao.writeString("Error", false);
                                    break;
                            }
                        } else {
                            ao.writeString("Error", false);
                        }
                    } else {
                        // A target field with no source match still gets a column, left empty.
                        ao.writeString("", false);
                    }
                }
            }
            // Each record's line ends here, after all included fields.
            ao.write_crlf();
            if (ProgressBar != null) {
                ProgressBar.increment();
            }
        }
        } finally {
            ao.dispose();
            if (ProgressBar != null) {
                ProgressBar.dispose();
            }
        }
        return strResult;
    }
    // *********************************************************

}
