/*
 * Reads, writes and repairs a fixed header at the start of files whose data follows as equal-size
 * records. The header is 290 bytes: 24 reserved bytes, whose first 18 hold the text aspect file
 * header, then a short record size, two version floats and 256 unused bytes. The static
 * getFileHeader and putFileHeader move a TAspectFileHeader to and from offset 0 of a
 * RandomAccessFile in that order. validateFileHeader uses them together with the file length to
 * classify a file and, when asked, repair it. The instance getFileHeader writes a header into an
 * empty writeable file and then records whether the file has one.
 */
package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.dosutil;

public class TAspectFile extends TBinaryFile implements TDriverInterface {

    private TMainWin MainWin = Aspect.MainWin;
    /**
     * Filled by the instance getFileHeader; it starts zeroed, so a new file's Program_Version is
     * written as 0.
     */
    private TAspectFileHeader FileHeaderRec = new TAspectFileHeader();

    /**
     * Creates a new instance of TAspectFile
     */
    public TAspectFile(TApplication APPL, TAppDriversObject ADO, int runMode, boolean ReadOnly) throws IOException {
        super(APPL, ADO, runMode, ReadOnly);
    }
// ******************************************************************

    public static int validateFileHeader(String FileName, int RecSize, boolean MakeCorrections) {
        long lvSize = 0;
        RandomAccessFile raf;
        try {
            // Mode rwd makes each content update go to the storage device synchronously.
            if (MakeCorrections) {
                raf = new RandomAccessFile(FileName, "rwd");
            } else {
                raf = new RandomAccessFile(FileName, "r");
            }
            lvSize = raf.length();

        } catch (Exception E) {
            System.out.println(E.toString());
            return -1;
        }

        // Worked example with RecSize 100: a 1290-byte file gives lvSize2 1000 and lModSize2 0,
        // which fits a header plus 10 records, while lModSize is 90. A zero-length file gives
        // lModSize 0 and no header text, so it takes return 3.
        long lvSize2 = lvSize - 290;
        long lModSize = (lvSize % RecSize);
        long lModSize2 = (lvSize2 % RecSize);
        // The header is read even from a file shorter than 290 bytes; unread reserved bytes stay
        // zero, getReservedString skips them, and the text test fails.
        TAspectFileHeader afh = getFileHeader(raf);
        System.out.println("Header Reserved=" + afh.getReservedString());
        //String OK
        if (afh.getReservedString().equalsIgnoreCase("aspect file header")) {
            // Return 0: the header text is valid and the file is exactly 290 bytes plus whole
            // records.
            if (lModSize2 == 0) {
                Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                        "TAspectFile[0] Filename=" + FileName + " File size and header are valid");
                try {
                    raf.close();
                } catch (Exception E) {
                }
                return 0;
            } else {
                //reset file header
                if (MakeCorrections) {
                    String s = "aspect file header";
                    for (int idx = 0; idx < s.length(); idx++) {
                        afh.Reserved[idx] = (byte) s.charAt(idx);
                    }
                    afh.RecSize = (short) RecSize;
                    afh.Aspect_Version = 2.00f;
                    afh.Program_Version = 0.00f;

                    putFileHeader(raf, afh);
                }

                // Return 1: the whole length, not the length minus 290, is a multiple of RecSize.
                // Example with RecSize 100: 1300 bytes gives lModSize2 10, and a repair cuts the
                // file to 290 + 10 × 100 = 1290 bytes, dropping the partial tail.
                if ((lModSize) == 0) {
                    Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                            "TAspectFile[1] Filename=" + FileName + " File has a header but filesize is a multiple of the record size.");
                    if (MakeCorrections) {  //File is a multiple of the RecSize, but the records are out of sync
                        // lTemp is the number of whole records after the header, and the file is
                        // cut to exactly that many.
                        long lTemp = (long) Math.floor(lvSize2 / RecSize);
                        lvSize = 290 + (lTemp * RecSize);
                        try {
                            raf.setLength(lvSize);
                            Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                    "TAspectFile[1] Filename=" + FileName + "  Corrected header and truncated file." + "to " + lTemp + " records");
                        } catch (Exception E) {
                            Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                    "TAspectFile[1] Filename=" + FileName + "  Unable to truncate file");
                        }
                    }
                    try {
                        raf.close();
                    } catch (Exception E) {
                    }
                    return 1;
                } else {
                    // Return 2: neither length is a multiple. Example with RecSize 100: 1350 bytes
                    // gives lTemp 10, and a repair cuts the file to 1290 bytes.
                    Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                            "TAspectFile[2] Filename=" + FileName + " File is an invalid size.");
                    if (MakeCorrections) {
                        long lTemp = (long) Math.floor(lvSize2 / RecSize);
                        lvSize = 290 + (lTemp * RecSize);
                        try {
                            raf.setLength(lvSize);
                            Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                    "TAspectFile[2] Filename=" + FileName + "  Corrected header and truncated file." + "to " + lTemp + " records");
                        } catch (Exception E) {
                            Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                    "TAspectFile[2] Filename=" + FileName + "  Unable to truncate file");
                        }
                    }
                    try {
                        raf.close();
                    } catch (Exception E) {
                    }
                    return 2;
                }
            }
        } else {
            // Return 3: there is no header text and the length is a whole number of records. When
            // RecSize divides 290, for example 10, both remainders are always equal, so a file
            // without the text always lands here and never in case 4. raf is closed first because
            // the repair renames the file and reopens its name.
            if ((lModSize) == 0) {
                Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                        "TAspectFile[4] Filename=" + FileName + " File does not have a header and the file size is a multiple of the record size");
                try {
                    raf.close();
                } catch (Exception E) {
                }
                if (MakeCorrections) {
                    //move current file to .$$$, write the header, then append the old contents
                    try {
                        // The temporary name is the original drive, directory and base name with a
                        // .$$$ extension; any file already there is deleted first so the rename
                        // does not collide with it.
                        String tmpFile = dosutil.getFileDrive(FileName) + dosutil.getFileDir(FileName) + dosutil.getFileName(FileName) + ".$$$";
                        File f = new File(tmpFile);
                        if (f.exists()) {
                            dosutil.deleteFile(f);
                        }
                        File f2 = new File(FileName);
                        if (!f2.renameTo(f)) {
                            throw new IOException("Unable to rename " + FileName + " to " + tmpFile);
                        }
                        // The new file under the original name gets the header first, so the
                        // header comes before the old records.
                        RandomAccessFile raf2 = new RandomAccessFile(FileName, "rwd");

                        String s = "aspect file header";
                        for (int idx = 0; idx < s.length(); idx++) {
                            afh.Reserved[idx] = (byte) s.charAt(idx);
                        }
                        afh.RecSize = (short) RecSize;
                        afh.Aspect_Version = 2.00f;
                        afh.Program_Version = 0.00f;
                        putFileHeader(raf2, afh);
                        try {
                            raf2.close();
                        } catch (Exception E) {
                        }

                        dosutil.copyFile(tmpFile, FileName, 0, true, "", "", "");

                        Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                "TAspectFile[4] Filename=" + FileName + " Added header to file");

                    } catch (Exception E) {
                        // Any failure in the rename, the header write or the copy is only printed,
                        // and the method still returns 3.
                        System.out.println(E.toString());
                    }
                }
                return 3;
            } else {  //has the header been put on the file already??
                // Return 4: the header text is not recognized, but the length is 290 plus whole
                // records, so the first 290 bytes are treated as a damaged header and rewritten in
                // place. Example with RecSize 100: a 1290-byte file.
                if (lModSize2 == 0) {  // yes
                    System.out.println("TAspectFile[4] Filename=" + FileName + " File does not have a valid header but the size indicates it does.");
                    if (MakeCorrections) {
                        //reset file header
                        String s = "aspect file header";
                        for (int idx = 0; idx < s.length(); idx++) {
                            afh.Reserved[idx] = (byte) s.charAt(idx);
                        }
                        afh.RecSize = (short) RecSize;
                        afh.Aspect_Version = 2.00f;
                        afh.Program_Version = 0.00f;
                        putFileHeader(raf, afh);
                        Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                "TAspectFile[4] Filename=" + FileName + " Corrected file header.");
                    }
                    try {
                        raf.close();
                    } catch (Exception E) {
                    }
                    return 4;
                } else {
                    // Return 5: there is no header text and no whole-record fit, so a repair drops
                    // the partial tail without adding a header. Example with RecSize 100: 1250
                    // bytes is cut to 1200.
                    System.out.println("TAspectFile[5] Filename=" + FileName + "  File does not have a header and is invalid size.");
                    if (MakeCorrections) {
                        long lTemp = (long) Math.floor(lvSize / RecSize);
                        lvSize = (lTemp * RecSize);
                        try {
                            raf.setLength(lvSize);
                            Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                    "TAspectFile[5] Filename=" + FileName + " Truncated file." + "to " + lTemp + " records");
                        } catch (Exception E) {
                            Aspect.MainWin.appendToLog("TAspectFile", "validateFileHeader", Thread.currentThread(), null, 3,
                                    "TAspectFile[5] Filename=" + FileName + "  Unable to truncate file");
                        }
                    }
                    try {
                        raf.close();
                    } catch (Exception E) {
                    }
                    return 5;
                }
            }
        }


    }

// ******************************************************************

    @Override
    public void getFileHeader() {
        // Reads the header of the open file F into FileHeaderRec and, when its text matches, marks
        // the file as having a 290-byte header. Read errors are only printed, and the text test
        // then decides on whatever bytes were read.
        byte[] b = new byte[290];
        try {
            if (F.length() == 0 && isWriteable()) { // a new file starts with its header
                // Only the 18 text bytes are copied; the other 6 reserved bytes stay zero.
                System.arraycopy("aspect file header".getBytes(), 0, FileHeaderRec.Reserved, 0, 18);
                FileHeaderRec.RecSize = (short) RecordSize;
                FileHeaderRec.Aspect_Version = 2.00f;
                putFileHeader(F, FileHeaderRec);
            }
            // The header is always read back from offset 0, including one that was just written.
            seek(0);
            read(FileHeaderRec.Reserved);
            FileHeaderRec.RecSize = getShort();
            FileHeaderRec.Aspect_Version = getFloat();
            FileHeaderRec.Program_Version = getFloat();
            read(FileHeaderRec.Unused);
        } catch (Exception E) {
            System.out.println(E.toString());
        }
        String s = new String(FileHeaderRec.Reserved, 0, FileHeaderRec.Reserved.length);
        // Without a match, neither the header flag nor the header size is set here.
        if (FileHeaderRec.getReservedString().equalsIgnoreCase("aspect file header")) {
            setHasHeader(true);
            setHeaderSize(290);
        }

    }

// ******************************************************************

    public static TAspectFileHeader getFileHeader(RandomAccessFile raf) {
        // Reads the fields in the same order putFileHeader writes them, but stops before the 256
        // unused bytes. A read failure is printed and the partly filled header is returned, with
        // unread fields left zero.
        TAspectFileHeader afh = new TAspectFileHeader();
        try {
            raf.seek(0);
            raf.read(afh.Reserved);

            afh.RecSize = TBinaryFile.getShort(raf);
            afh.Aspect_Version = TBinaryFile.getFloat(raf);
            afh.Program_Version = TBinaryFile.getFloat(raf);
        } catch (Exception E) {
            System.out.println(E.toString());
        }
        return afh;
    }

// ******************************************************************

    public static void putFileHeader(RandomAccessFile raf, TAspectFileHeader afh) {
        // Writes all 290 bytes from offset 0: 24 reserved, 2 for RecSize, 4 for each version and
        // 256 unused, overwriting what was there. Failures are only printed.
        try {
            raf.seek(0);
            raf.write(afh.Reserved);

            TBinaryFile.putShort(raf, afh.RecSize);
            TBinaryFile.putFloat(raf, afh.Aspect_Version);
            TBinaryFile.putFloat(raf, afh.Program_Version);
            TBinaryFile.write(raf, afh.Unused);
        } catch (Exception E) {
            System.out.println(E.toString());
        }

    }
}
