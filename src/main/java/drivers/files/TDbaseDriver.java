/*
 * Reads and writes dBase table files as a record/field driver, mapping the application's driver
 * fields to fixed-width text columns. makeEditableFile must be called before field access: it
 * opens the file, or a temp copy of a non-local source, and loads or builds the header. The inner
 * header class keeps the field layout by name and offset, and getField and putField both locate a
 * value at cHeaderBytes + RecordNo * cRecordBytes + field offset. Reads go through a per-record
 * cache keyed by record and field ID. Writes to adjacent byte ranges are merged in a pending
 * buffer that is flushed before any read, clear or dispose, and the flush empties the cache.
 */
package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JComponent;

import performance.TPerformanceFileMark;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFile;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;

public class TDbaseDriver extends TAbstractDriver implements TDriverInterface {

  /**
   * Shared by every instance; the Debug flag and all logging below go through this window's
   * application.
   */
  private static TMainWin MainWin=Aspect.MainWin; // static reference to main window to make code cleaner
  /**
   * Read once per driver from the application token DebugTDbaseDriver; when true, header reads and
   * writes are logged and the parsed header is printed.
   */
  private boolean Debug=MainWin.Application.getTokenValueAsBool("DebugTDbaseDriver");
  private RandomAccessFile F; //I/O handle
  /**
   * Set only on the non-local path of makeEditableFile, where the file is reached through a
   * read-only temp copy.
   */
  private String TempFileName; //Temp File name used when the file is copied from a non-local source
  /**
   * Passed to RandomAccessFile; set by the constructor from Mode, so it stays null for any Mode
   * other than 0 or 1.
   */
  private String AccessMode; // Read, Write, etc
  /**
   * Created by makeEditableFile for an empty local file or by getFileHeader; field access assumes
   * it is non-null.
   */
  private TDbaseHeader DbaseHeader=null; // Header object
  /**
   * Cache of decoded field values keyed "RecordNo|FullID"; commitWriteBuffer empties it whenever
   * pending bytes are flushed, so no stale value survives a write.
   */
  private Hashtable hashedFields; // buffered field values
  /**
   * 256 bytes covers the largest field, since a field length is stored in one unsigned byte
   * (0-255).
   */
  private byte[] arFieldBuffer; // String reading variable
  private StringBuilder  strFieldBuffer; // String reading variable
  /**
   * Pending bytes for one contiguous range of the file, built by putField and written by
   * commitWriteBuffer.
   */
  private StringBuilder  WriteBuffer; // Write buffer
  /**
   * Offset of the pending range relative to the start of record data, minus one; commitWriteBuffer
   * adds cHeaderBytes + 1 back when it seeks.
   */
  private int WriteBufferSeek; // physical seek position of write buffer

  /**
   * Mode 0 opens read-only, Mode 1 opens "rwd" so each content write goes to the storage device
   * synchronously; no file is opened here.
   */
  public TDbaseDriver(TApplication AppObj, TAppDriversObject AppDriversObject, int Mode, boolean bufferOn) {
    super(AppObj, AppDriversObject, Mode, bufferOn);
    F=null;
    DbaseHeader=null;
    hashedFields = new Hashtable();
    arFieldBuffer = new byte[256];
    strFieldBuffer = new StringBuilder ();
    WriteBuffer=new StringBuilder ();
    WriteBufferSeek=0;
    this.PerformanceMark = new TPerformanceFileMark("TBinaryBuffer", AppDriversObject.DriverID.toString(), AppDriversObject.FileName.toString(), AppDriversObject.DriverParams);

    switch (Mode) {
      case 0: // read only
        AccessMode="r";
        this.IsWriteable=false;
      break;
      case 1: // modify
        AccessMode="rwd";
        this.IsWriteable=true;
      break;
    }
  }

  /**
   * Pending writes are flushed before the base class is disposed and the cache is cleared; the
   * header's date and record count are rewritten only for a modified file opened in Mode 1, and
   * the file is closed last.
   */
  public void dispose() {

    commitWriteBuffer();

    //dispose all coll's and stuff
    super.dispose();
    clearBuffer();

    if (this.isModified()&& Mode==1) {
      this.DbaseHeader.updateHeader();
    }

    try {
      F.close();
    } catch (Exception e) {
      MainWin.appendToLog("TBinaryFile", "dispose", Thread.currentThread(), e, 3, "Error closing file: " + AppDriversObject.Description);
    }
  }

  /**
   * Derives the count from the file length, not from the header's cRecords. Example: a 129-byte
   * header, 51-byte records and a 283-byte file give 154 data bytes, so 3 records with 1 byte left
   * over, which is taken as the end-of-file marker and not logged. Returns 0 when there is no
   * header, the record size is zero, or the length cannot be read.
   */
  public int getRecordCount() {

    try {
      
      if (DbaseHeader==null || DbaseHeader.cRecordBytes==0) {
        return 0;
      }
      
      long cBytes=F.length() - DbaseHeader.cHeaderBytes;

      int v=(int)(cBytes/DbaseHeader.cRecordBytes);

      if (cBytes%DbaseHeader.cRecordBytes>1) { //a single byte over is the end-of-file marker
        MainWin.appendToLog("TDbaseDriver", "getRecordCount", Thread.currentThread(), null, 4, "File size is not a multiple of the record size in " + AppDriversObject.Description);
      }
      return v;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * A local file is one with a FILE URL whose name contains neither .ZIP nor .JAR; it is opened in
   * place and, in modify mode, its folder path is validated first. Any other source is copied in
   * 64 KB chunks to a temp file opened read-only, and the driver becomes non-writeable. An empty
   * local file gets a fresh header built from the driver structure before getFileHeader reads it
   * back.
   */
  public int makeEditableFile() throws IOException {
    StringBuilder  sb = new StringBuilder ();
    byte[]data=new byte[65536];


    //copy non-local file to temp file
    dosutil.formatURL(sb, new StringBuilder (FileName));

    URL u = new URL(sb.toString());

    if (u.getProtocol().toUpperCase().equals("FILE") && FileName.toUpperCase().indexOf(".ZIP")<0&&FileName.toUpperCase().indexOf(".JAR")<0) {

      IsLocal=true;
      if (this.getMode()==1) {
        TFile f=new TFile(FileName);
        f.validatePathToFile(true);
      }
      F=new RandomAccessFile(FileName, AccessMode);
      if (F.length()==0) {
        DbaseHeader=new TDbaseHeader(); //initialize header object
        DbaseHeader.initialize();  // initialize a new header for the file
      }
    } else {
      IsLocal=false;
      IsWriteable=false;
      File tempFile=dosutil.createTempFile("tmp");
      TempFileName=tempFile.getPath();

      BufferedInputStream in;
      BufferedOutputStream out=null;
      int r=0;

      in = new BufferedInputStream(dosutil.getInputStream(FileName));

      // Nested finally blocks close the input even if the output fails to open, and close the
      // output even if closing the input throws.
      try {
        out = new BufferedOutputStream(new FileOutputStream(tempFile));
        do {
          r = in.read(data);
          if (r >0) {
            out.write(data, 0, r);
          }
        } while (r>0);
      } finally {
        try {
          in.close();
        } finally {
          if (out!=null) {
            out.close();
          }
        }
      }
      F=new RandomAccessFile(TempFileName, "r");
    }

    getFileHeader();  // load header in object and update header
    return 0;
  }

  public ArrayList getSupportedDriverCommands() {
    ArrayList arCmd=super.getSupportedDriverCommands();
    arCmd.add("dbaseSetFieldLength");
    return arCmd;
  }

  /**
   * dbaseSetFieldLength takes comma-separated NAME=length pairs, for example "CODE=20,DESC=40",
   * and sets each named field in turn; a pair without '=' is skipped. Every other command goes to
   * the base class.
   */
  public String executeDriverCommand(JComponent parentContext, String CommandName, String CommandParam) {
    String Status  ="ok";

    //process commands here
    if (CommandName.equalsIgnoreCase("dbaseSetFieldLength")) {
      String[] arParams=charutil.getSubStringArray(CommandParam, ',', true);
      if (arParams!=null) {
        for (int i=0;i<arParams.length;i++) {
          String[] arFieldParam=charutil.getSubStringArray(arParams[i], '=', true);
           if (arFieldParam!=null && arFieldParam.length>1) {
              this.DbaseHeader.setFieldLength(arFieldParam[0], charutil.byteval(arFieldParam[1]));
           }
        }
      }
    } else {
      Status=super.executeDriverCommand(parentContext, CommandName, CommandParam);
    }

    return Status;
  }

  /**
   * Rereads the header from the file and passes its byte size to the base class so it knows where
   * records begin.
   */
  public void getFileHeader() {
    if (DbaseHeader==null) DbaseHeader=new TDbaseHeader();
    DbaseHeader.readHeader();
    this.setHeaderSize(DbaseHeader.cHeaderBytes);
    this.setHasHeader(true);
  }

  /**
   * Truncates the file to zero bytes and writes a fresh header from the current driver structure;
   * failures are only printed.
   */
  public void f_create() {
    try {
      F.setLength(0);
      this.DbaseHeader.initialize();
    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  /**
   * The flush comes before clearing, and the flush itself empties the cache when bytes were
   * pending.
   */
  public synchronized void clearBuffer() {
    this.commitWriteBuffer();
    hashedFields.clear();
  }

  /**
   * Pending writes are flushed after the base class has set up the new record.
   */
  public synchronized int initializeNewRecord(boolean ApplicationRecord) {
    int retVal = super.initializeNewRecord(ApplicationRecord);
    commitWriteBuffer();
    return retVal;
  }

  /**
   * In-memory copy of the 32-byte file header plus one entry per column descriptor. Entry 0 of
   * arField is always a 1-byte "Deleted" field at offset 0 for the flag byte that begins each
   * dBase record; it is never written as a descriptor. hashFieldNames maps each upper-cased,
   * trimmed name to its index in arField.
   */
  private class TDbaseHeader {
    // Int and char are in the right format, but shorts, longs (4 byte and above) need to swap bytes
    byte Version; // 0, Current Version (03=Dbase III PLUS, 83=Dbase III PLUS with memo)
    byte Year; // 1, Year-1900
    byte Month; // 2, month - 1
    byte Day; // 3, day
    int cRecords; // 4, Number of records in the file
    short cHeaderBytes; // 8; Number of bytes in the header
    short cRecordBytes; // 10; Number of bytes in a record
    byte Reserved1[]; //2 bytes [12-13]
    byte Transaction;  // 14; $00=not in transaction; $01=in transaction
    byte Encrypted;  // 15; $00=not encrypted; $01=encrypted
    byte MultiUser[]; // 12 bytes [16-27]; dBASE in a multi-user environment
    byte Production_Index; // 28; 0=no; 01=yes
    byte Language_Driver; // 29; language driver id
    byte Reserved2[];  // 2 bytes [30-31]


    ArrayList arField;
    Hashtable hashFieldNames;

    public TDbaseHeader() {
      Reserved1=new byte[2];
      MultiUser=new byte[12];
      Reserved2=new byte[2];
      arField=new ArrayList();
      hashFieldNames=new Hashtable();
    }

    /**
     * Debug dump of the header fields and each column's name, type and length to standard output.
     */
    public void outputHeader() {
      System.out.println("Version="+Version);
      System.out.println("Year="+Year);
      System.out.println("Month="+Month);
      System.out.println("Day="+Day);
      System.out.println("cRecords="+cRecords);
      System.out.println("cHeaderBytes="+cHeaderBytes);
      System.out.println("cRecordBytes="+cRecordBytes);
      System.out.println("Reserved1="+Reserved1[0] + " "+Reserved1[1]);
      System.out.println("Transaction="+Transaction);
      System.out.println("Encrypted="+Encrypted);
      System.out.print("MultiUser=");
      for (int i=0;i<12;i++) {
        System.out.print(MultiUser[i] + " ");
      }
      System.out.println();
      System.out.println("Production_Index="+Production_Index);
      System.out.println("Language_Driver="+Language_Driver);
      System.out.println("Reserved2="+Reserved2[0] + " "+Reserved2[1]);
      System.out.println();

      TDbaseField dbaseField;

      for (int i=0;i<arField.size();i++) {
        dbaseField=(TDbaseField)arField.get(i);
        System.out.print(i + "\t");
        System.out.print("Name:\t" + dbaseField.FieldName + "\t");
        System.out.print("Type:\t" + dbaseField.Type + "\t");
        System.out.print("Len:\t" + dbaseField.FieldLength + "\t");
      }

    }

    /**
     * Builds the layout from the driver structure, skipping token and virtual fields, then writes
     * it to the file. Names are cut to 11 characters. Text-like types become 'C' sized by the low
     * 8 bits of ArraySize (300 becomes 44), numeric types 'N' of 10 characters, dates 'D' of 8,
     * type 21 a 19-character 'C' and types 1 and 19 'L' of 1. Example: three fields of 10, 8 and 1
     * bytes give cHeaderBytes = 32 + 3*32 + 1 = 129 and cRecordBytes = 1 + 19 = 20.
     */
    public void initialize() {
      TDbaseField dbaseField;
      TDriverStructRecord driverRecord;
      GregorianCalendar gc;
      StringBuilder  sb;
      int Offset = 0;

      sb = new StringBuilder ();
      gc = new GregorianCalendar();
      gc.setTime(new Date());

      // Initialize header with default values
      Version=03;
      // writeHeader stamps the current date on its own, so these three values are not the ones
      // written to disk.
      Year=(byte)(gc.get(GregorianCalendar.YEAR) - 1900);
      Month=(byte)gc.get(GregorianCalendar.MONTH);
      Day=(byte)(gc.get(GregorianCalendar.DAY_OF_MONTH));
      cRecords=0;
      cHeaderBytes=32;
      cRecordBytes=0;
      Reserved1[0]=0;
      Reserved1[1]=0;
      Transaction=0;
      Encrypted=0;
      MultiUser=new byte[12];
      Production_Index=1;
      Language_Driver=0;
      Reserved2[0]=0;
      Reserved2[1]=0;

      arField.clear();
      hashFieldNames.clear();

      // Initialize dbase fields with a marker for the deleted field
      dbaseField=new TDbaseField();
      dbaseField.FieldName="Deleted";
      dbaseField.Type='C';
      dbaseField.Offset=Offset;
      dbaseField.FieldLength=1;
      arField.add(dbaseField);
      hashFieldNames.put(dbaseField.FieldName.toUpperCase().trim(), new Integer(arField.size()-1));
      Offset+=dbaseField.FieldLength;

      cHeaderBytes=32;
      // Counts the 1-byte deleted flag that starts every record.
      cRecordBytes=1;

      // Create a new field within the dbase file
      for (int i=0;i<DriverStruct.FieldColl.size();i++) {
        driverRecord=(TDriverStructRecord)DriverStruct.FieldColl.get(i);

        // skip tokens or virtual fields
        if (driverRecord.IsToken || driverRecord.IsVirtual) {
          continue;
        }
        dbaseField=new TDbaseField();

        if (driverRecord.ID.length()>11) {
          TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "DbaseHeader.Initialize", Thread.currentThread(), null, 4, "Field name '" + driverRecord.ID + "' in dBase file is more than 11 characters,"); 
        }

        sb.setLength(0); //length=0
        for (int j=0;j<11 && j < driverRecord.ID.length();j++) {
          sb.append(driverRecord.ID.charAt(j)); //char is in the right format, just truncate to 11 characters
        }
        dbaseField.FieldName=sb.toString();

        switch (driverRecord.FieldType) {
          case 3:
          case 11:
          case 15:
          case 16:
          case 20:
          case 22:
          case 24:
          case 25:
          case 26:
            dbaseField.Type='C';
            dbaseField.FieldLength=(0xff & (byte)driverRecord.ArraySize);
          break;
          case 2:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 12:
            dbaseField.Type='N';
            dbaseField.FieldLength=10;
            dbaseField.DecimalCount=(byte)driverRecord.Decimals;
          break;
          case 10:
          case 13:
          case 18:
            dbaseField.Type='D';
            dbaseField.FieldLength=8;
          break;          
          case 21:
            dbaseField.Type='C';
            dbaseField.FieldLength=19;
          break;          
          case 1:
          case 19:
            dbaseField.Type='L';
            dbaseField.FieldLength=1;
          break;
          default:
            dbaseField.Type='C';  // we will convert everything to a character field
            dbaseField.FieldLength=(0xff & (byte)driverRecord.ArraySize);
        }
      
        if (dbaseField.FieldLength==0) {
          System.out.println("!!!!!!!!!!!!!!!FieldLength of " + dbaseField.FieldName + " = 0");
        }

        if (dbaseField.FieldLength>127 || dbaseField.FieldLength<0 ) {
          System.out.println("!!!!!!!!!!!!!!!FieldLength of " + dbaseField.FieldName + " [" + dbaseField.FieldLength + "] is over 127");
        }

        dbaseField.Offset=Offset;
        Offset+=dbaseField.FieldLength;

        for (int j=0;j<4;j++) {
          dbaseField.MemAddr[j]=0;
        }
        for (int j=0;j<2;j++) {
          dbaseField.Reserved1[j]=0;
        }
        dbaseField.WorkArea=0;
        for (int j=0;j<2;j++) {
          dbaseField.MultiUser[j]=0;
        }
        dbaseField.SetFields=0;
        for (int j=0;j<7;j++) {
          dbaseField.Reserved2[j]=0;
        }
        dbaseField.MdxIndex=0;
        arField.add(dbaseField);
        hashFieldNames.put(dbaseField.FieldName.toUpperCase().trim(), new Integer(arField.size()-1));

        // Only real columns add a descriptor; the Deleted entry adds none.
        cHeaderBytes+=32; //each field descriptor adds 32 bytes to the header
        cRecordBytes+=dbaseField.FieldLength;
      }

      // Account for space for the field terminator 0x0d
      cHeaderBytes++;

      // These are the driver's own size fields, kept in step with the header values.
      HeaderSize=cHeaderBytes;
      RecordSize=cRecordBytes;

      // Commit the changes to the dbase header
      writeHeader();
    }

    /**
     * Reads the fixed 32-byte block, then reads 32-byte descriptors until one starts with 0x0D or
     * the data runs out. HeaderSize and RecordSize are rebuilt from the descriptors, 32 + 32 per
     * column + 1 and 1 + the sum of lengths, and compared with the stored cHeaderBytes and
     * cRecordBytes; a mismatch is only logged. Each column's Offset is the running sum of earlier
     * lengths after the leading flag byte.
     */
    public void readHeader() {
      int ArrayOffset=0;
      boolean EOH=false, NameEnded=false;
      TDbaseField dbaseField;
      StringBuilder  sb;
      byte[] buffer=new byte[32];

      sb = new StringBuilder ();

      if (Debug) {
         TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.readHeader", Thread.currentThread(), null, 3, "Reading dBase header");
      }      

      // Reset file information (rereading the header)
      HeaderSize=0;
      RecordSize=0;

      try {
        F.seek(0);
        F.read(buffer);
      } catch (Exception e) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), e, 3, "Error reading dbase file header.");
      }
      Version=buffer[0];
      Year=buffer[1];
      Month=buffer[2];
      Day=buffer[3];
      // Multi-byte counts in the header are little-endian, so they are decoded through a
      // ByteBuffer set to that order.
      cRecords=ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
      cHeaderBytes=ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(8);
      cRecordBytes=ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(10);
      ByteBuffer.wrap(buffer, 12, 2).get(Reserved1, 0, 2);
      Transaction=buffer[14];
      Encrypted=buffer[15];
      ByteBuffer.wrap(buffer, 16, 12).get(MultiUser, 0, 12);
      Production_Index=buffer[28];
      Language_Driver=buffer[29];
      ByteBuffer.wrap(buffer, 30, 2).get(Reserved2, 0, 2);

      if (Debug) {
        this.outputHeader();
      }
      
      
      arField.clear(); //Clear current field collection (reading from scratch)

      HeaderSize=32; //Formal header length

      // Initialize dbase fields with a marker for the deleted field
      dbaseField=new TDbaseField();
      dbaseField.FieldName="Deleted";
      dbaseField.Type='C';
      dbaseField.Offset=ArrayOffset;
      dbaseField.FieldLength=1;
      RecordSize++;
      arField.add(dbaseField);
      hashFieldNames.put(dbaseField.FieldName.toUpperCase().trim(), new Integer(arField.size()-1));
      ArrayOffset++;

      do {
        int cRead=-1;
        try {
          cRead=F.read(buffer);
        } catch (Exception e) {
          TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), e, 3, "Error reading dbase file header.");
        }

        // A short read ends the loop so a truncated header cannot loop forever.
        if (cRead<1) { //no more data before the header terminator
          TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), null, 3, "Unexpected end of dbase file header. Filename: " + FileName);
          EOH=true;
        } else if (buffer[0]==13) { //end of header
          EOH=true;
          HeaderSize++;
        } else {
          dbaseField=new TDbaseField();
          sb.setLength(0);
          NameEnded=false;
          // A name stops at the first zero or negative byte or after 11 bytes; with the
          // non-short-circuit &, both tests are evaluated each time.
          for (int i=0;NameEnded==false & i<11;i++) {
            if (buffer[i]>0) {
              sb.append((char)buffer[i]);
            } else {
              NameEnded=true;
            }
          }
          dbaseField.FieldName=sb.toString();
          dbaseField.Type=(char)buffer[11];
          ByteBuffer.wrap(buffer, 12, 4).get(dbaseField.MemAddr, 0, 4);
          // Masked to 0-255 because the length byte is unsigned in the file.
          dbaseField.FieldLength=(0xff & buffer[16]);
          dbaseField.DecimalCount=buffer[17];
          ByteBuffer.wrap(buffer, 18, 2).get(dbaseField.Reserved1,0, 2);
          dbaseField.WorkArea=buffer[20];
          ByteBuffer.wrap(buffer, 21, 2).get(dbaseField.MultiUser, 0, 2);
          dbaseField.SetFields=buffer[23];
          ByteBuffer.wrap(buffer, 24, 7).get(dbaseField.Reserved2, 0, 7);
          dbaseField.MdxIndex=buffer[31];
          dbaseField.Offset=ArrayOffset;
          ArrayOffset+=dbaseField.FieldLength;
          if (Debug) {
            TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), null, 3, "Dbase FieldName=" + dbaseField.FieldName + " Type=" + dbaseField.Type + " Length=" + dbaseField.FieldLength + " Decimals=" + dbaseField.DecimalCount);
          }
          arField.add(dbaseField);
          hashFieldNames.put(dbaseField.FieldName.toUpperCase().trim(), new Integer(arField.size()-1));
          HeaderSize+=32;
          RecordSize+=dbaseField.FieldLength;
        }
      } while (EOH==false);

      // Error checking
      if (HeaderSize!=cHeaderBytes) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), null, 3, "Error in dBase header size.  Physical size: " + HeaderSize + " Reported size: " + cHeaderBytes + " Filename: " + FileName);
      }
      if (RecordSize!=cRecordBytes) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), null, 3, "Error in dBase record size.  Physical size: " + RecordSize + " Reported size: " + cRecordBytes + " Filename: " + FileName);
      }
    }

    /**
     * Writes the 32-byte block at offset 0 with today's date, then one 32-byte descriptor for each
     * column from index 1 on, then the 0x0D terminator. Record data after the header is not
     * touched, so the header size must not change once records exist.
     */
    public void writeHeader() {
      byte[] buffer=new byte[32];

      if (Debug) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.readHeader", Thread.currentThread(), null, 3, "Writing dBase header");
      }      

      try {
        F.seek(0);
        
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        
        buffer[0]=Version;
        buffer[1]=(byte)(gc.get(GregorianCalendar.YEAR) - 1900);
        // Calendar months start at 0, so 1 is added to store the month as 1-12.
        buffer[2]=(byte)(gc.get(GregorianCalendar.MONTH) + 1);
        buffer[3]=(byte)(gc.get(GregorianCalendar.DAY_OF_MONTH));        
        ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(cRecords);
        ByteBuffer.wrap(buffer, 8, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(cHeaderBytes);
        ByteBuffer.wrap(buffer, 10, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(cRecordBytes);
        ByteBuffer.wrap(buffer, 12, 2).put(Reserved1, 0, 2);
        buffer[14]=Transaction;
        buffer[15]=Encrypted;
        ByteBuffer.wrap(buffer, 16, 12).put(MultiUser, 0, 12);
        buffer[28]=Production_Index;
        buffer[29]=Language_Driver;
        ByteBuffer.wrap(buffer, 30, 2).put(Reserved2, 0, 2);
        
        F.write(buffer);

        TDbaseField dbaseField;


        for (int i=1;i<arField.size();i++) {
          dbaseField=(TDbaseField)arField.get(i);
          // The buffer is zeroed first so names shorter than 11 bytes are padded with 0x00.
          for (int j=0; j < buffer.length; j++) {
            buffer[j]=0;
          }
          for (int j=0; j < 11 && j < dbaseField.FieldName.length(); j++) {
            buffer[j]=(byte)dbaseField.FieldName.charAt(j);
          }
          buffer[11]=(byte)dbaseField.Type;
          ByteBuffer.wrap(buffer, 12, 4).put(dbaseField.MemAddr, 0, 4);
          buffer[16]=(byte)dbaseField.FieldLength;
          buffer[17]=dbaseField.DecimalCount;
          ByteBuffer.wrap(buffer, 18, 2).put(dbaseField.Reserved1,0, 2);
          buffer[20]=dbaseField.WorkArea;
          ByteBuffer.wrap(buffer, 21, 2).put(dbaseField.MultiUser, 0, 2);
          buffer[23]=dbaseField.SetFields;
          ByteBuffer.wrap(buffer, 24, 7).put(dbaseField.Reserved2, 0, 7);
          buffer[31]=dbaseField.MdxIndex;
          F.write(buffer);
        }
        buffer[0]=(byte)13;
        F.write(buffer,0, 1);
      } catch (Exception e) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), e, 3, "Error initializing dBase file header.");
        new Throwable().printStackTrace();
      }
    }

    /**
     * Rewrites only bytes 1-7 (date and record count) and leaves the version byte alone; the count
     * comes from the file length through getRecordCount. If the file ends exactly at the last
     * record, a 0x1A end-of-file byte is added, which getRecordCount tolerates as a 1-byte
     * remainder.
     */
    public void updateHeader() {
      byte[] buffer=new byte[32];
      int DataBytesSize;
      GregorianCalendar gc;

      gc = new GregorianCalendar();


      if (Debug) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.readHeader", Thread.currentThread(), null, 3, "Updating dBase header");
      }      

      gc.setTime(new Date());

      try {
        F.seek(1);
        buffer[1]=(byte)(gc.get(GregorianCalendar.YEAR) - 1900);
        buffer[2]=(byte)(gc.get(GregorianCalendar.MONTH) + 1);
        buffer[3]=(byte)(gc.get(GregorianCalendar.DAY_OF_MONTH));        
        ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(getRecordCount());
        F.write(buffer, 1, 7);

        DataBytesSize=cHeaderBytes + getRecordCount() * cRecordBytes;
        if (F.length()==DataBytesSize) {  // if file has no end-of-file marker then add it
          F.seek(F.length());
          buffer[0]=(byte)26;
          F.write(buffer,0, 1);
        }    
      } catch (Exception e) {
        TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "TDbaseHeader.read", Thread.currentThread(), e, 3, "Error updating dbase file header.");
      }
    }

    /**
     * The lookup upper-cases the name but does not trim it; returns null for an unknown name.
     */
    public TDbaseField getDbaseField(String FieldName) {
      TDbaseField dbaseField=null;
      Object val = hashFieldNames.get(FieldName.toUpperCase());
      if (val == null) {
        return null;
      }
      dbaseField=(TDbaseField)arField.get((Integer)val);
      return dbaseField;
    }

    /**
     * Sets the length (masked to 0-255), recomputes every Offset and cRecordBytes starting from
     * the 1-byte Deleted entry, and rewrites the header. Record bytes already in the file keep
     * their positions. Returns false and logs when the name is unknown.
     */
    public boolean setFieldLength(String FieldName, byte FieldLength) {
      TDbaseField dbaseField=null;
      Object val = hashFieldNames.get(FieldName.toUpperCase());
      if (val!=null) {
        dbaseField=(TDbaseField)arField.get((Integer)val);
        dbaseField.FieldLength=0xff & FieldLength;
        if (Debug) {
          TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "setFieldLength", Thread.currentThread(), null, 3, "Set dbase Field length of " + FieldName + " to " + FieldLength);
        }
        
        //Reset Offset and RecordBytes
        cRecordBytes=0;
        for (int i=0;i<arField.size();i++) {
          dbaseField=(TDbaseField)arField.get(i);
          dbaseField.Offset=cRecordBytes;
          cRecordBytes+=dbaseField.FieldLength;
        }
        
        
        writeHeader();  // Commit header changes to file
        return true; // sucessful change
      }
      
      TDbaseDriver.MainWin.appendToLog("TDbaseDriver", "setFieldLength", Thread.currentThread(), null, 3, "Error setting dbase Field length: " + FieldName);
      
      return false; // failed
    }    
  }

  /**
   * One column descriptor; the byte positions in the comments are within its 32-byte block in the
   * header.
   */
  private class TDbaseField {
    String FieldName; // 0-10 [0-10] 7-bit ASCII with 0x00 byte padding, If the fieldname less than 10 characters, then it is padded with 0x00 chars.
    char Type; // 11 [11] Field type of the field in ASCII
    byte MemAddr[]; // 12-15; [12-15] not used
    int FieldLength; // 16 [16] Length of the field in binary (1-255)
    byte DecimalCount; // 17 [17]  Decimal count (when maximum nine:) not used
    byte Reserved1[]; // 18-19 [18-19]
    byte WorkArea; // 20 [20] Not used
    byte MultiUser[]; // 21-22 [21-22]
    byte SetFields; // 23 [23] SET FIELDS not used
    byte Reserved2[]; // 24-30 [24-30]
    byte MdxIndex; // 31 [31]

    /**
     * Byte position of the column inside a record, counting the leading flag byte at 0.
     */
    int Offset;

    public TDbaseField() {
      FieldName=null;  // No reason to pad the 0's
      Type=0;
      MemAddr=new byte[4];
      FieldLength=0;
      DecimalCount=0;
      Reserved1=new byte[2];
      WorkArea=0;
      MultiUser=new byte[2];
      SetFields=0;
      Reserved2=new byte[7];
      MdxIndex=0;
      Offset=0;
    }

    public String toString() {
      return "FieldName: " + FieldName + " Type: " + Type + " FieldLength; " + FieldLength;
    }
  }

  /**
   * Tokens are answered from application settings and never touch the file. Otherwise the cache is
   * checked first, then FieldLength bytes are read at cHeaderBytes + RecordNo * cRecordBytes +
   * Offset and decoded by FieldType. Calculated fields replace any file value with calculateField.
   * Returns null for an unknown column or a failed read.
   */
  public synchronized Object getField(TDriverStructRecord driverRecord, int RecordNo) {
    if (F==null) return null;
    if (driverRecord==null) return null;

    // Flushing first means the read sees any bytes putField is still holding.
    commitWriteBuffer(); //commit any buffered writes

    Object ret=null;
    Object val;
    String key = null;

    if (driverRecord.IsToken==true) { //Don't read fields that are tokens
      String s = TMainWin.Application.getTokenValue(driverRecord.ID); //Token name is the same as the byte array name).
      return objectutil.convertStringToFieldType(driverRecord.FieldType, s, 0);
    }

    Date dteStart = new Date(); //Start time

    this.PerformanceMark.cRead++;
    if (driverRecord.IsCalculated==false) { //don't count calculated fields as file reads.
      this.PerformanceMark.cReadBytes+=(driverRecord.DataSize * driverRecord.ArraySize); //add bytes read for performance monitor
    }

    //check for buffered value
    if (BufferOn==true) {
      // The key is built only when caching is on; otherwise it stays null and nothing is stored.
      key=Integer.toString(RecordNo) + "|" + driverRecord.FullID;
      val=hashedFields.get(key);
      if (val!=null) {
        this.PerformanceMark.cCached++;
        this.PerformanceMark.cReadMs+=(new Date().getTime() - dteStart.getTime()); //Record in ms since last mark

        return val;
      }
    }

    //get the Dbase Field.
    TDbaseField dbaseField;

    if (driverRecord.IsVirtual==false && driverRecord.IsCalculated==false) {
      dbaseField=DbaseHeader.getDbaseField(driverRecord.ID);

      if (dbaseField==null) {
        MainWin.appendToLog("TDbaseDriver", "getField", Thread.currentThread(), null, 4, "Error: dbase field: " + driverRecord.FullID + " not found in header");
        return null;
      }
        try {
          F.seek(DbaseHeader.cHeaderBytes + RecordNo * DbaseHeader.cRecordBytes + dbaseField.Offset);
          F.read(arFieldBuffer, 0, dbaseField.FieldLength);
        } catch (Exception e) {
          MainWin.appendToLog("TDbaseDriver", "getField", Thread.currentThread(), e, 4, "Error reading dbase field: " + driverRecord.FullID + " Record=" + RecordNo);
          return null;
        }

      strFieldBuffer.setLength(0);
      // Text ends at the first 0x00 byte or at the field length.
      for (int i=0;i<(dbaseField.FieldLength) && i<arFieldBuffer.length && arFieldBuffer[i]!=0;i++) {
        strFieldBuffer.append((char)arFieldBuffer[i]);
      }

      if (driverRecord.FieldType==10) {
        GregorianCalendar gc;
        //date field is stored as YYYYMMDD
        gc=new GregorianCalendar();
        // Type 10 is stored as YYYYMMDD: characters 0-3 are the year, 4-5 the month (1 is taken
        // off for the 0-based calendar month) and 6-7 the day, at midnight.
        gc.set(charutil.ival(new String(arFieldBuffer, 0, 4)), charutil.ival(new String(arFieldBuffer, 4, 2)) - 1, charutil.ival(new String(arFieldBuffer, 6, 2)), 0, 0, 0);
        ret=(Object)gc.getTime();
      } else if (driverRecord.FieldType==21) {
        //date/time field has format MM-dd-yyyy HH:mm:ss
        String strValue=strFieldBuffer.toString().trim();
        // Exactly 19 characters matches the pattern MM-dd-yyyy HH:mm:ss; "0" or blank becomes
        // Date(0), and any other value is printed and the result stays null.
        if (strValue.length()==19){
          ret=(Object)dateutil.parseDate(strValue, "MM-dd-yyyy HH:mm:ss");
        } else if (strValue.equalsIgnoreCase("0")==true || strValue.trim().length()==0) { //Sometimes we pick up field values of 0 or an empty string
          ret=new Date(0);
        } else {
          System.out.println("invalid date/time in field " + driverRecord.ID + " value: " + strValue);
          if (strValue.equalsIgnoreCase("114966")==true) { //for testing
            new Throwable().printStackTrace();
          }
        }
      } else if (driverRecord.FieldType==3) {
        ret=(Object)strFieldBuffer.toString().trim();
      } else {
        ret=objectutil.convertStringToFieldType(driverRecord.FieldType, strFieldBuffer.toString(), RecordNo);
      }
    }

    if (driverRecord.IsCalculated) {
      ret=this.calculateField(driverRecord, RecordNo);
    }

    if (BufferOn && ret!=null && driverRecord.NoBuffer==false) {
      // Past 20000 entries the whole cache is dropped, not trimmed, to limit memory.
      if (hashedFields.size() > 20000) { 
        hashedFields.clear(); //prevent memmory from increasing out of control.
      }
      
      hashedFields.put(key, ret);
    }

    this.PerformanceMark.cUpdated++;
    this.PerformanceMark.cReadMs+=(new Date().getTime() - dteStart.getTime()); //Record in ms since last mark
    return ret;
  }

  /**
   * Writes the pending bytes at cHeaderBytes + WriteBufferSeek + 1, casting each char to its low 8
   * bits. On an I/O error the buffer is kept and the method returns; putField checks for a
   * non-empty buffer to detect this. On success the buffer is emptied and WriteBufferSeek is reset
   * to 1.
   */
  public synchronized void commitWriteBuffer() {
    if (WriteBuffer.length()>0) {
      hashedFields.clear(); //buffer was dirty, cached values are stale
    }

    byte a[];
    a=new byte[WriteBuffer.length()];
    for (int i=0; i<WriteBuffer.length();i++) {
      a[i]=(byte)WriteBuffer.charAt(i);
    }
    //update the file
    try {
      F.seek(DbaseHeader.cHeaderBytes + WriteBufferSeek + 1);
      F.write(a,0, a.length);
    } catch (Exception e) {
      System.out.println("error in commitWriteBuffer: " + e.toString());
      return; //keep the buffer so the pending writes remain
    }
    //Start a new write buffer.
    WriteBufferSeek=1;
    WriteBuffer.setLength(0);
  }

  /**
   * Returns 1 on success and 0 when nothing was written. Tokens are stored as application
   * settings; virtual fields and null values are ignored. The value is turned into text sized to
   * exactly the field's length and queued in the write buffer rather than written at once.
   */
  public synchronized int putField(TDriverStructRecord driverRecord, int RecordNo, Object newValue) {
    if (F==null) return 0;

    if (driverRecord.IsToken==true) { //Don't write tokens
      String s=objectutil.convertFieldTypeToString(driverRecord.FieldType, newValue);
      TMainWin.Application.setTokenValue(driverRecord.ID, s); //Token name is the same as the byte array name).
      return 1; //simulate a successfull write
    }

    if (driverRecord.IsVirtual) {
      return 0;
    }
    if (newValue==null) {
      return 0;
    }

    TDbaseField dbaseField;
    GregorianCalendar gc;
    StringBuilder  sb;
    String s;

    PerformanceMark.cWrite++;
    this.PerformanceMark.cWriteBytes+=(driverRecord.DataSize * driverRecord.ArraySize); //add bytes written for performance monitor


    Date dteStart = new Date(); //Start time

    //record undo event
    if (undoManager!=null && undoManager.isRecording()==true) {
      // The old value is read before the new one is queued, so undo records what was there;
      // getField also flushes any pending writes.
      Object origValue=this.getField(driverRecord, RecordNo);
      this.recordUndoEvent(driverRecord, RecordNo, origValue, newValue);
    }



    dbaseField=DbaseHeader.getDbaseField(driverRecord.ID);
    if (dbaseField==null) {
      MainWin.appendToLog("TDbaseDriver", "putField", Thread.currentThread(), null, 4, "Dbase file does not contain field named " + driverRecord.ID);
      return 0;
    }

    // String or Date types requires conversion to a string array

    if (driverRecord.FieldType==10) {
      gc=new GregorianCalendar();
      sb=new StringBuilder();
      gc.setTime((Date)newValue);
      // Builds YYYYMMDD, padding month and day to two digits, to match the layout getField reads
      // back.
      sb.append(Integer.toString(gc.get(GregorianCalendar.YEAR)));
      s=Integer.toString(gc.get(GregorianCalendar.MONTH)+1);
      if (s.length() < 2) {
        sb.append("0"); //left pad with zero its not two chars long
      }
      sb.append(s);
      s=Integer.toString(gc.get(GregorianCalendar.DAY_OF_MONTH));
      if (s.length() < 2) {
        sb.append("0"); //left pad with zero its not two chars long
      }
      sb.append(s);
      s=sb.toString();
    } else if (driverRecord.FieldType==21) {
      gc=new GregorianCalendar();
      sb=new StringBuilder();
      s=dateutil.formatDate((Date)newValue, "MM-dd-yyyy HH:mm:ss");
    } else {
      s=objectutil.convertFieldTypeToString(driverRecord.FieldType, newValue);
      // Numbers are padded with leading spaces to the field width, so 42 in a 10-byte field
      // becomes eight spaces then "42".
      if (objectutil.isNumberField(driverRecord.FieldType)) { //numeric fields must be right justified
        while (s.length()<dbaseField.FieldLength) {
          s = " " + s;
        }
      }
    }

    //clip or pad to the field length
    sb = new StringBuilder ();
    sb.append(s);

    // Values longer than the field are cut off at the right; shorter ones get trailing spaces, so
    // exactly FieldLength bytes are written.
    if (dbaseField.FieldLength < sb.length()) { //clip off extra characters that can not be accepted
      sb.setLength(dbaseField.FieldLength);
    } else {
      while (sb.length()<dbaseField.FieldLength) { //left justify the character fields
        sb.append(" ");
      }
    }
    
    int cSeekPos=DbaseHeader.cHeaderBytes + RecordNo * DbaseHeader.cRecordBytes + dbaseField.Offset;

    // append to the write buffer if contiguous, otherwise flush and start a new buffer
    if (DbaseHeader.cHeaderBytes + WriteBufferSeek + WriteBuffer.length() + 1 == cSeekPos){
      WriteBuffer.append(sb);
    } else {
      commitWriteBuffer();
      // A buffer still holding bytes after the flush means the flush failed, so the new value is
      // dropped and 0 returned.
      if (WriteBuffer.length()>0) {
        return 0; //the pending writes could not be committed
      }
      WriteBuffer.append(sb);
      // Stored minus one to match the + 1 added in commitWriteBuffer: record 2 at offset 11 with
      // 51-byte records gives 102 + 11 - 1 = 112.
      WriteBufferSeek=RecordNo * DbaseHeader.cRecordBytes + dbaseField.Offset - 1;
    }

    this.setModified(true);
    this.PerformanceMark.cWriteMs+=(new Date().getTime() - dteStart.getTime()); //Record in ms since last mark

    return 1;
  }
}
