/*
 * Holds the records of a headered record file as one in-memory byte array and leaves the 290-byte
 * header on disk. makeEditableFile loads everything after the header into arBuffer and counts the
 * whole records in it. updateSourceFile, which clearWriteBuffer also calls, writes the array back
 * starting at offset 290, so the header itself is never written.
 */
package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.IOException;
import java.io.RandomAccessFile;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.asciifiles.TAsciiInput;

public class TAspectFileBuffer extends TBinaryBuffer {
    private static TMainWin MainWin = Aspect.MainWin;

    /**
     * Creates a new instance of TAspectFileBuffer
     **/
    public TAspectFileBuffer(TApplication APPL, TAppDriversObject ADO, int runMode, boolean ReadOnly)
    {
        super(APPL, ADO, runMode, ReadOnly);
        PerformanceMark.ClassName = "TAspectFileBuffer";
    }
// *********************************************************

    @Override
    public synchronized void dispose()
    {
        super.dispose();
        clearBuffer();
    }
// *********************************************************

    @Override
    public synchronized int makeEditableFile()
        throws IOException
    {
        if (FileName != null && FileName.trim().length() != 0) {

            TAsciiInput ai = new TAsciiInput(FileName, (char)0);
            if (ai.isValid()) {
                byte[] b = ai.get_entire_file();
                // Example: a 1290-byte file with RecordSize 100 leaves 1000 bytes, giving 10
                // records; a file of 290 bytes or less gives an empty array and no records. A
                // partial tail still stays in the array but is not counted.
                arBuffer = new byte[Math.max(0, b.length - 290)];
                if (arBuffer.length > 0) {
                    System.arraycopy(b, 290, arBuffer, 0, arBuffer.length);
                }
            } else {
                MainWin.appendToLog("TAspectFileBuffer", "makeEditableFile", Thread.currentThread(), null, 4,
                        "Error occurred reading file:" + FileName + " ");
            }
            ai.dispose();

            cRecords = arBuffer.length / RecordSize;
        }
        return 0;
    }
// *********************************************************

    @Override
    public synchronized int updateSourceFile()
    {
        try {
            RandomAccessFile raf = new RandomAccessFile(FileName, "rwd");
            try {
                // Writing from offset 290 leaves the header alone, and the file is not truncated,
                // so any bytes beyond the array's end remain.
                raf.seek(290);
                raf.write(arBuffer);
            } finally {
                raf.close();
            }
        } catch (Exception E) {
            System.out.println(E.toString());
            MainWin.appendToLog("TAspectFileBuffer", "updateSourceFile", Thread.currentThread(), E, 4,
                    "Error writing file:" + FileName + " ");
        }
        return 0;
    }
// *********************************************************

    @Override
    public synchronized void clearBuffer()
    {
    }
// *********************************************************

    @Override
    public synchronized void clearWriteBuffer()
    {
        updateSourceFile();
    }

}
