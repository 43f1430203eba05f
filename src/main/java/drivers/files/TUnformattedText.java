/*
 * Presents one file as a driver with exactly one record and two special fields. "filecontent"
 * reads or replaces the whole text of the file, and "filename" returns its path. Reads of any
 * other field go to the base driver, and writes to any other field are ignored. The record is
 * never deleted and is always in the filter.
 */
package drivers.files;

import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.io.File;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;

public class TUnformattedText extends TAbstractDriver
{

    public TUnformattedText(TApplication objApp, TAppDriversObject objAppDriversObject, int runMode, boolean Debug)
    {
        super(objApp, objAppDriversObject, runMode, Debug);
        // The struct is built from the structure index, and the formula evaluator is bound to that
        // struct and to this driver.
        DriverStruct = new TDriverStruct(objApp, objAppDriversObject.StructureIndex.toString());
        FormulaEvaluator = new TFormulaEvaluator(TMainWin.Application, DriverStruct, this);
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public int getRecordCount()
    {
        return 1;
    }

    @Override
    public boolean isDeleted(int index, StringBuilder sqliteFields)
    {
        return false;
    }

    @Override
    public boolean isInFilter(int index, StringBuilder sqliteFields)
    {
        return true;
    }

    @Override
    public Object getField(String strFieldID, int index)
    {
        return getField(DriverStruct.getField(strFieldID),index);
    }

    @Override
    public Object getField(TDriverStructRecord fieldRecord, int index)
    {
        // A lookup by an unknown ID yields a null record, which gives null here.
        if (fieldRecord == null) return null;

        if (fieldRecord.ID.equalsIgnoreCase("filecontent")) {
            // For a directory, a message string is returned in place of the content.
            if (new File(this.FileName).isDirectory()) return "File is a directory and cannot be edited: " + this.FileName;
            return TAsciiInput.getContent(this.FileName);
        }

        if (fieldRecord.ID.equalsIgnoreCase("filename")) {
            return this.FileName;
        }

        return super.getField(fieldRecord, index);
    }

    @Override
    public int putField(String strFieldID, int index, Object strValue)
    {
        return putField(DriverStruct.getField(strFieldID),index,strValue);
    }

    @Override
    public int putField(TDriverStructRecord fieldRecord, int index, Object strValue)
    {
        // Only filecontent is written, and directories are skipped. It returns 0 in every case.
        if (fieldRecord.ID.equalsIgnoreCase("filecontent")) {
            if (!new File(this.FileName).isDirectory())
                TAsciiOutput.writeContent(this.FileName,(String) strValue);
        }
        return 0;
    }


}
