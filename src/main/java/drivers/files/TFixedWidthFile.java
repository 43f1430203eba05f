/*
 * Converts fixed-width text files to and from the typed record buffer described by DriverStruct.
 * makeEditableFile reads the file one line at a time. It cuts each line into columns using the
 * Fixed_Width_Length of each non-virtual field, in FieldColl order, converts each column to its
 * field type and stores it in record intStoreRecord at the field's Offset. exportFile does the
 * reverse through TDriverInterface: it reads each field of each record, turns it into text and
 * pads or cuts it with formatFixedWidthField, then writes one line per record. IsLocal and
 * IsWriteable are set during loading, and getSupportedDriverCommands reads them afterwards.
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

public class TFixedWidthFile extends TBinaryBuffer implements TDriverInterface
{

    private static TMainWin MainWin = Aspect.MainWin;

    private boolean Debug = false;
    /**
     * Structure index taken from the drivers object and kept as a string.
     */
    public String StructID;
    /**
     * Handed to TAsciiInput when reading. makeEditableFile splits each line into columns by fixed
     * widths, not by this character.
     */
    private char chDelimiter = ',';

    public TFixedWidthFile(TApplication objApp, TAppDriversObject objAppDriversObject, int runMode,
                           boolean isDebug) throws IOException
    {
        super(objApp, objAppDriversObject, runMode, isDebug);
        PerformanceMark.ClassName = "TFixedWidthFile";
        this.StructID = objAppDriversObject.StructureIndex.toString();
        if (Debug)
        {
            MainWin.appendToLog("TFixedWidthFile", "<init>", Thread.currentThread(), null, 10,
                    "Opening " + AppDriversObject.Description + " (" + AppDriversObject.FileName + ")");
        }
    }

    @Override
    public int makeEditableFile() throws IOException
    {
        int intStoreRecord = 0;
        int intLoc = 0;
        StringBuilder line = new StringBuilder();
        // formatURL turns FileName into URL text. tmp keeps that text for opening the file and for
        // the archive check below.
        dosutil.formatURL(line, new StringBuilder(FileName));
        String tmp = line.toString();
        URL url = new URL(line.toString());

        // Both flags are reset on every load. Only the file: protocol, compared without regard to
        // case, counts as local.
        IsLocal = false;
        IsWriteable = true;
        if (charutil.strcmpi(url.getProtocol(), "FILE") == 0)
        {
            IsLocal = true;
        }

        // Files inside archives cannot be written back
        String tmpUpper = tmp.toUpperCase();
        // The match is a substring test on the upper-cased URL, so a path such as
        // "/data/set.zip!/a.txt" is marked not writeable.
        if (tmpUpper.indexOf(".ZIP") >= 0 || tmpUpper.indexOf(".JAR") >= 0)
        {
            IsWriteable = false;
        }

        // One calendar is reused for every date conversion in the load.
        GregorianCalendar gcCurr = new GregorianCalendar();
        TAsciiInput infile = new TAsciiInput(tmp, this.chDelimiter, true);
        try
        {
        if (infile.isValid())
        {
            // Each line read becomes one record. Record indexes start at 0 and grow by one per
            // line.
            while (infile.get_string(line) > 0)
            {
                // intLoc is the column cursor within the current line and restarts at 0 for each
                // line.
                intLoc = 0;
                for (int i = 0; i < DriverStruct.FieldColl.size(); i++)
                {
                    TDriverStructRecord sr = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
                    // Virtual fields and fields with no width take up no columns and get no stored
                    // value.
                    if ((sr.IsVirtual == false) && (sr.Fixed_Width_Length > 0))
                    {
                        tmp = "";
                        // On a short line the field gets empty text. A width of 5 at intLoc 10
                        // needs a line of at least 15 characters.
                        if (line.length() >= intLoc + sr.Fixed_Width_Length)
                        {
                            // trim removes padding from both ends, whichever direction it was
                            // written in.
                            tmp = line.substring(intLoc, intLoc + sr.Fixed_Width_Length).trim();
                        }

                        // The cursor moves on even when the column was missing, so later fields
                        // keep their positions.
                        intLoc += sr.Fixed_Width_Length;

                        Object objValue;
                        String tmpPattern = sr.FormatPattern.trim();

                        if (tmp.length() > 0)
                        {
                            switch (sr.FieldType)
                            {
                                // Date field. It tries the given or default pattern first, then a
                                // general parse, and falls back to epoch Date(0) when neither
                                // works.
                                case 10:
                                    if (tmpPattern.length() == 0)
                                    {
                                        tmpPattern = "MM-dd-yyyy";
                                    }
                                    objValue = (tmp.length() == 0) ? new Date(0) : dateutil.parseDate(tmp, tmpPattern);
                                    if (objValue == null)
                                        objValue = dateutil.parseDate(tmp);
                                    if (objValue == null)
                                        objValue = new Date(0);
                                    break;
                                // Date-time field, with the same three-step fallback as plain
                                // dates.
                                case 13:
                                    if (tmpPattern.length() == 0)
                                    {
                                        tmpPattern = "MM-dd-yyyy HH:mm:ss";
                                    }
                                    objValue = (tmp.length() == 0) ? new Date(0) : dateutil.parseDate(tmp, tmpPattern);
                                    if (objValue == null)
                                        objValue = dateutil.parseDate(tmp);
                                    if (objValue == null)
                                        objValue = new Date(0);
                                    break;
                                // Date-time with fractional seconds. It is stored further down as
                                // epoch milliseconds, not through putDate.
                                case 21:
                                    if (tmpPattern.length() == 0)
                                    {
                                        tmpPattern = "MM-dd-yyyy HH:mm:ss:SS";
                                    }
                                    objValue = (tmp.length() == 0) ? new Date(0) : dateutil.parseDate(tmp, tmpPattern);
                                    if (objValue == null)
                                        objValue = dateutil.parseDate(tmp);
                                    if (objValue == null)
                                        objValue = new Date(0);
                                    break;
                                // Time-only field. Its second attempt uses parseTime instead of
                                // the general date parse.
                                case 18:
                                    if (tmpPattern.length() == 0)
                                    {
                                        tmpPattern = "HH:mm:ss";
                                    }
                                    objValue = (tmp.length() == 0) ? new Date(0) : dateutil.parseDate(tmp, tmpPattern);
                                    if (objValue == null)
                                        objValue = dateutil.parseTime(tmp);
                                    if (objValue == null)
                                        objValue = new Date(0);
                                    break;
                                // Every other type is converted by objectutil, which also receives
                                // the record index.
                                default:
                                    objValue = objectutil.convertStringToFieldType(sr.FieldType, tmp, intStoreRecord);
                            }
                        }
                        else
                        {
                            // A blank column is still passed through conversion, so each type
                            // decides its own empty value.
                            objValue = objectutil.convertStringToFieldType(sr.FieldType, "", intStoreRecord);
                        }

                        //Data fields
                        switch (sr.FieldType)
                        {
                            case 1:
                                putBool(intStoreRecord, sr.Offset, (Boolean) objValue);
                                break;
                            case 2:
                                // Narrowing keeps the low 8 bits, so 300 becomes 44.
                                putByte(intStoreRecord, sr.Offset, ((Integer) objValue).byteValue());
                                break;
                            case 4:
                            case 5:
                                // Narrowing keeps the low 16 bits of the converted Integer.
                                putShort(intStoreRecord, sr.Offset, ((Integer) objValue).shortValue());
                                break;
                            case 6:
                            case 7:
                                putInt(intStoreRecord, sr.Offset, ((Integer) objValue).intValue());
                                break;
                            case 8:
                                putFloat(intStoreRecord, sr.Offset, ((Float) objValue).floatValue());
                                break;
                            case 9:
                            case 12:
                                putDouble(intStoreRecord, sr.Offset, ((Double) objValue).doubleValue());
                                break;
                            case 25:
                                putBoolYN(intStoreRecord, sr.Offset, (Boolean) objValue);
                                break;
                            case 19:
                                putBoolean(intStoreRecord, sr.Offset, (Boolean) objValue);
                                break;
                            // Date, date-time and time are all stored through putDate from the
                            // shared calendar.
                            case 10:
                            case 13:
                            case 18:
                                gcCurr.setTime((Date) objValue);
                                putDate(intStoreRecord, sr.Offset, gcCurr);
                                break;
                            case 11:
                            case 15:
                                // ArraySize limits how much of the string the field can hold.
                                putPString(intStoreRecord, sr.Offset, (String) objValue, sr.ArraySize);
                                break;
                            case 3:
                            case 20:
                            case 24:
                            case 26:
                                // These character types share one fixed-length character store
                                // bounded by ArraySize.
                                putChars(intStoreRecord, sr.Offset, (String) objValue, sr.ArraySize);
                                break;
                            case 22:
                                putBinaryData(intStoreRecord, sr.Offset, (String) objValue, sr.ArraySize);
                                break;
                            // Date-time with fractional seconds is stored as a long holding epoch
                            // milliseconds.
                            case 21:
                                gcCurr.setTime((Date) objValue);
                                putLong(intStoreRecord, sr.Offset, gcCurr.getTimeInMillis());
                                break;
                            // This type always stores a zero byte, whatever the column text.
                            case 16:
                                putByte(intStoreRecord, sr.Offset, (byte) 0);
                                break;
                            // An unhandled type is reported on standard output and leaves that
                            // field unwritten.
                            default:
                                System.out.println("Error in makeEditableFile.  FieldType=" + sr.FieldType);
                                break;
                        }

                    }
                }
                // Yields between lines so other threads can run during a long load.
                Thread.yield();
                intStoreRecord++;
            }
        }
        }
        finally
        {
            // The input is released even when parsing throws.
            infile.dispose();
        }
        if (Debug)
        {
            MainWin.appendToLog("TFixedWidthFile", "makeEditableFile", Thread.currentThread(), null, 10,
                    "Buffer is initialized with " + getRecordCount() + " records");
        }
        return 0;
    }

    /**
     * Writes only when the buffer is marked Modified. It uses this driver's own struct, writes no
     * header rows and no virtual fields, and uses the configured delimiter code. It returns 0
     * whether or not anything was written.
     */
    @Override
    public int updateSourceFile()
    {
        if (this.Modified)
        {
            TFixedWidthFile.exportFile(this, getFileName(), DriverStruct, false, false, false, false,
                    AppDriversObject.Delimiter);
        }
        return 0;
    }

    /**
     * Returns true only for an explicit Yes. Closing the dialog counts as No.
     */
    @Override
    public boolean verifySaveChanges()
    {
        int intReplaceSettings = Aspect.MainWin.showConfirmDialog(null, "Save changes to "
                + AppDriversObject.Description + "?", "Confirm...", JOptionPane.YES_NO_OPTION);
        if (intReplaceSettings == JOptionPane.YES_OPTION)
        {
            return true;
        }
        return false;
    }

    /**
     * The save-now command is offered only for local, writeable files, so remote files and files
     * inside archives never get it.
     */
    @Override
    public ArrayList getSupportedDriverCommands()
    {
        ArrayList arr = super.getSupportedDriverCommands();
        if (this.isLocal() && this.isWriteable())
        {
            arr.add("/drarotia/core/TDraroTiaSaveChangesNow.class");
        }
        return arr;
    }

    /**
     * Fits a value to exactly Fixed_Width_Length characters. Padding code 1 selects '0', and every
     * other code selects a space. Direction 0 pads on the right and any other value pads on the
     * left. For example, "42" at width 5 with zero padding on the left becomes "00042".
     */
    public static String formatFixedWidthField(TDriverStructRecord sr, String str)
    {
        String retStr = str;
        int intPadding = ' ';
        switch (sr.Fixed_Width_Padding_Character)
        {
            case 0:
                intPadding = ' ';
                break;
            case 1:
                intPadding = '0';
                break;
        }

        // Too-long text is cut, keeping its left end: "abcdefg" at width 5 becomes "abcde".
        if (retStr.length() > sr.Fixed_Width_Length)
        {
            return retStr.substring(0, sr.Fixed_Width_Length);
        }
        if (sr.Fixed_Width_Padding_Direction == 0)
        {
            while (retStr.length() < sr.Fixed_Width_Length)
            {
                retStr += (char) intPadding;
            }
        }
        else
        {
            while (retStr.length() < sr.Fixed_Width_Length)
            {
                retStr = (char) intPadding + retStr;
            }
        }
        return retStr;
    }

    /**
     * Writes records of objTDriverInterface as fixed-width lines to strURL. Optional header rows
     * come first, then one line per record. The layout comes from objDriverStruct when it is
     * given, otherwise from the source struct, and values are fetched through the matching source
     * fields. It returns "ok" when it completes.
     */
    public static String exportFile(TDriverInterface objTDriverInterface, String strURL, TDriverStruct objDriverStruct,
                                    boolean isDumpcolnames, boolean isDumpnames, boolean isDumptypes,
                                    boolean isDumpvirtual, int iDelimiter)
    {
        TProgressBar pb = null;
        StringBuilder line = new StringBuilder();
        char chDelimiter = ',';
        switch (iDelimiter)
        {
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
        }

        String tmpInput = "ok";

        TAsciiOutput outfile = null;
        TDriverStruct Struct;

        outfile = new TAsciiOutput(strURL, '\0', false);
        try
        {

        // SourceStruct describes the data as stored. Struct describes the layout of the output
        // lines.
        TDriverStruct SourceStruct = objTDriverInterface.getDriverStruct();
        Struct = SourceStruct;
        if (objDriverStruct != null)
        {
            Struct = objDriverStruct;
        }

        // Header rows use the same virtual-field filter as the data rows, so header columns line
        // up with data columns.
        if (isDumpcolnames == true)
        {
            for (int i = 0; i < Struct.FieldColl.size(); i++)
            {
                TDriverStructRecord sr = (TDriverStructRecord) Struct.FieldColl.get(i);
                if (isDumpvirtual || sr.IsVirtual == false)
                {
                    outfile.writeString(sr.Description, true);
                }
            }
            outfile.write_crlf();
        }

        if (isDumpnames == true)
        {
            for (int i = 0; i < Struct.FieldColl.size(); i++)
            {
                TDriverStructRecord sr = (TDriverStructRecord) Struct.FieldColl.get(i);
                if (isDumpvirtual || sr.IsVirtual == false)
                {
                    outfile.writeString(sr.FullID, true);
                }
            }
            outfile.write_crlf();
        }

        if (isDumptypes == true)
        {
            for (int i = 0; i < Struct.FieldColl.size(); i++)
            {
                TDriverStructRecord sr = (TDriverStructRecord) Struct.FieldColl.get(i);
                if (isDumpvirtual || sr.IsVirtual == false)
                {
                    // Type names are written with false, unlike the description and ID rows.
                    outfile.writeString(TAbstractDriver.getFieldTypeName(sr.FieldType), false);
                }
            }
            outfile.write_crlf();
        }

        Object objField = null;

        String tmpPattern;
        // Load the list of associated records such that we can copy only
        // associated data to our merged data set
        ArrayList AssocIndexesColl = Struct.getAssociatedRecords(SourceStruct);
        int intDestCol;

        int intCurrRecord = 0;
        String tmpStr = "";
        int intRecCount;

        intRecCount = objTDriverInterface.getRecordCount();

        // No progress bar is shown while the main window is closing, which is why pb is checked
        // for null before each use.
        if (!TMainWin.IsClosing)
        {
            pb = new TProgressBar("Saving changes...", intRecCount, 750);
        }

        long lngTransferred = 0;

        // Each record becomes one output line, and fields are written in Struct order.
        for (intCurrRecord = 0; intCurrRecord < intRecCount; intCurrRecord++)
        {

            for (int i = 0; i < Struct.FieldColl.size(); i++)
            {
                TDriverStructRecord sr = (TDriverStructRecord) Struct.FieldColl.get(i);
                if (isDumpvirtual || sr.IsVirtual == false)
                {
                    // A field without a width is logged and skipped, so the line leaves that
                    // column out entirely.
                    if (sr.Fixed_Width_Length > 0)
                    {
                        intDestCol = ((Integer) AssocIndexesColl.get(i)).intValue();
                        // A field with no source counterpart is written as a blank column padded
                        // to its width.
                        if (intDestCol >= 0)
                        {
                            TDriverStructRecord srCurr = (TDriverStructRecord) SourceStruct.FieldColl.get(intDestCol);
                            // The value is read through the source field definition, but it is
                            // formatted with the output field's width and pattern.
                            objField = objTDriverInterface.getField(srCurr, intCurrRecord);
                            lngTransferred += srCurr.DataSize;
                            tmpPattern = sr.FormatPattern.trim();

                            if (objField != null)
                            {
                                tmpStr = "";
                                // The type is taken from the source field, because that decides
                                // the Java type of objField.
                                switch (srCurr.FieldType)
                                {

                                    // Integer types use the pattern when one is set, otherwise
                                    // plain toString.
                                    case 4:
                                    case 5:
                                    case 7:
                                    case 6:
                                        outfile.writeString(formatFixedWidthField(sr, (tmpPattern.length() > 0) ? objectutil
                                                .applyPattern(objField, tmpPattern) : ((Integer) objField).toString()));
                                        break;
                                    default:
                                        switch (srCurr.FieldType)
                                        {
                                            case 1:
                                            case 25:
                                            case 19:
                                                outfile.writeString(formatFixedWidthField(sr, (tmpPattern.length() > 0) ? objectutil
                                                        .applyPattern(objField, tmpPattern) : ((Boolean) objField)
                                                        .toString()));
                                                break;
                                            case 2:
                                                // Byte fields ignore any pattern.
                                                outfile.writeString(formatFixedWidthField(sr, ((Integer) objField).toString()));
                                                break;
                                            case 8:
                                                outfile.writeString(formatFixedWidthField(sr, (tmpPattern.length() > 0) ? objectutil
                                                        .applyPattern(objField, tmpPattern) : ((Float) objField)
                                                        .toString()));
                                                break;
                                            case 9:
                                            case 12:
                                                outfile.writeString(formatFixedWidthField(sr, (tmpPattern.length() > 0) ? objectutil
                                                        .applyPattern(objField, tmpPattern) : ((Double) objField)
                                                        .toString()));
                                                break;
                                            case 10:
                                                // The default patterns match those used when
                                                // loading, so a file written without patterns reads
                                                // back the same way.
                                                if (tmpPattern.length() == 0)
                                                    tmpPattern = "MM-dd-yyyy";
                                                outfile.writeString(formatFixedWidthField(sr, objectutil.applyPattern(
                                                        objField, tmpPattern)));
                                                break;
                                            case 13:
                                                if (tmpPattern.length() == 0)
                                                    tmpPattern = "MM-dd-yyyy HH:mm:ss";
                                                outfile.writeString(formatFixedWidthField(sr, objectutil.applyPattern(
                                                        objField, tmpPattern)));
                                                break;
                                            case 21:
                                                if (tmpPattern.length() == 0)
                                                    tmpPattern = "MM-dd-yyyy HH:mm:ss:SS";
                                                outfile.writeString(formatFixedWidthField(sr, objectutil.applyPattern(
                                                        objField, tmpPattern)));
                                                break;
                                            case 18:
                                                if (tmpPattern.length() == 0)
                                                    tmpPattern = "HH:mm:ss";
                                                outfile.writeString(formatFixedWidthField(sr, objectutil.applyPattern(
                                                        objField, tmpPattern)));
                                                break;
                                            case 3:
                                            case 11:
                                            case 15:
                                            case 20:
                                            case 24:
                                                outfile.writeString(formatFixedWidthField(sr,
                                                        ((tmpPattern.length() > 0) ? objectutil.applyPattern(objField, tmpPattern) : (String) objField)));
                                                break;
                                            case 22:
                                                outfile.writeString(formatFixedWidthField(sr, (String) objField));
                                                break;
                                            // Non-blank text is encrypted first, then the pattern
                                            // is applied, then the result is padded. As with every
                                            // field, text longer than Fixed_Width_Length is cut.
                                            case 26:
                                                // Encrypt, then add padding
                                                tmpStr = (String) objField;

                                                if (tmpStr.trim().length() > 0)
                                                {
                                                    tmpStr = charutil.encrypt(tmpStr, "");
                                                }
                                                if (tmpPattern.length() > 0)
                                                {
                                                    // is a pattern defined?
                                                    tmpStr = objectutil.applyPattern(tmpStr, tmpPattern);
                                                }
                                                outfile.writeString(formatFixedWidthField(sr, tmpStr));
                                                break;
                                            // A source type not listed here writes "Error" padded
                                            // to the field width, so the columns stay aligned.
                                            default:
                                                outfile.writeString(formatFixedWidthField(sr, "Error"));
                                                break;
                                        }
                                }
                            }
                            else
                            {
                                // A null value also writes a padded "Error".
                                outfile.writeString(formatFixedWidthField(sr, "Error"));
                            }
                        }
                        else
                        {
                            outfile.writeString(formatFixedWidthField(sr, ""));
                        }
                    }
                    else
                    {
                        MainWin.appendToLog("TFixedWidthFile", "exportFile", Thread.currentThread(),
                                null, 4, "Error: Missing fixed-field width in field: " + sr.FullID);
                    }
                }
            }

            // Ends the line for the current record.
            outfile.write_crlf();
            if (pb != null)
                pb.increment();
        }
        }
        finally
        {
            // The output and the progress bar are released even if writing throws.
            outfile.dispose();

            if (pb != null)
                pb.dispose();
        }

        return tmpInput;
    }
}
