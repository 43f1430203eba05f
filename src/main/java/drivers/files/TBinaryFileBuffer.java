/*
 * Keeps the records of a binary buffer in one local file. makeEditableFile reads the whole file
 * into arBuffer and derives the record count from it, and updateSourceFile writes the buffer back
 * to FileName.
 */
package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.IOException;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.asciifiles.TAsciiInput;
import utility.dosutil;

public class TBinaryFileBuffer extends TBinaryBuffer
{

    private static TMainWin MainWin = Aspect.MainWin;

    public TBinaryFileBuffer(TApplication objApp, TAppDriversObject objAppDriversObject,
                             int runMode, boolean Debug)
    {
        super(objApp, objAppDriversObject, runMode, Debug);

        PerformanceMark.ClassName = "TAspectFileBuffer";
    }

    @Override
    public synchronized void dispose()
    {
        super.dispose();
        clearBuffer();
    }

    @Override
    public synchronized int makeEditableFile() throws IOException
    {
        // A missing file gives an empty buffer, so cRecords comes out 0 and nothing fails.
        arBuffer = (dosutil.fileExists(FileName)) ? TAsciiInput.getBytes(FileName) : new byte[0];
        // Integer division drops a trailing partial record: 100 bytes with RecordSize 30 gives 3
        // records and leaves 10 bytes uncounted.
        cRecords = arBuffer.length / RecordSize;
        return 0;
    }

    @Override
    public synchronized int updateSourceFile()
    {
        return writeBufferToFile(FileName, false);
    }


    @Override
    public synchronized void clearBuffer()
    {
    }

    @Override
    public synchronized void clearWriteBuffer()
    {
        // Flushing here rewrites the whole file from the buffer.
        updateSourceFile();
    }
}
