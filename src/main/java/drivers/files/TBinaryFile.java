/*
 * Reads and writes fixed-length records in a binary file that begins with a header, where a
 * value's byte position is HeaderSize + record × RecordSize + field offset and numbers are stored
 * little-endian. Reads go through getBufferOffset, which keeps a window of whole records in
 * FileBuffer, and getField also caches decoded values in hashedFields by record and field. Writes
 * go from putField to typed put methods, which either write straight to the RandomAccessFile or
 * queue bytes in the inner TWriteBuffer; commitWrites later sorts and merges the queued bytes into
 * few disk writes. makeEditableFile must run before any field access, because it opens or copies
 * the file, creates the write buffer and sizes the read window. A static table of last write times
 * per upper-cased path lets instances on the same file notice each other's writes and recount
 * records.
 */
package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import performance.TPerformanceFileMark;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFile;
import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;

//------------------------------------------------------------------------------------------
// The TBinaryFile does the following:
// 	Provides an cached interface to read/write a file.  The file access is similar to Object Pascal where a record is a
//	fixed length and values are addressed by offsets.
//------------------------------------------------------------------------------------------
public class TBinaryFile extends TAbstractDriver
{
  //Reusable conversion buffers
  private byte[] ARIntBuffer = new byte[4];
  /**
   * putShort and putDate encode into this shared array; TWriteBufferObj copies the bytes when they
   * are queued, so reusing the array on the next call leaves pending writes unchanged.
   */
  private byte[] ARShortBuffer = new byte[2];
  private byte[] ARLongBuffer = new byte[8];
  private byte[] ARFloatBuffer = new byte[4];
  private byte[] ARDoubleBuffer = new byte[8];
  /**
   * Holds only zero bytes and serves as the padding source for the direct string writes, so one
   * padded write can add at most 16384 zeros.
   */
  private byte[] arCharBuffer = new byte[16384];

  //Storage for this driver class
  private TMainWin MainWin;
  private boolean Debug;
  /**
   * RandomAccessFile mode chosen by the constructor from runMode: "r" for 0, "rwd" for 1, and left
   * null for any other mode.
   */
  public String AccessMode;
  /**
   * First record held in FileBuffer, or -1 when the window is invalid and the next read must
   * reload it from disk.
   */
  private int BufferStartRec;
  public RandomAccessFile F;
  /**
   * Path of the local copy made for a source that is not a plain local file; dispose deletes it.
   */
  public String TempFileName;
  private GregorianCalendar calendar;
  /**
   * Null when writes go straight to F, either because the #DisableWriteBuffer formula is "true" or
   * makeEditableFile has not run; otherwise every typed put method queues its bytes here.
   */
  private TWriteBuffer WriteBuffer;
  private int countPutField;
  private int countCommitWrite;
  private int countBufferedWrites;
  /**
   * Cleared by makeEditableFile when the name is blank or the file cannot be opened; read through
   * isValid.
   */
  private boolean IsValid;
  /**
   * Decoded field values keyed by "record|FullID"; emptied by every write path and whenever it
   * grows past 20000 entries.
   */
  private Hashtable hashedFields;
  private boolean HashEmpty;
  /**
   * Upper bound in bytes for the read window; the window holds as many whole records as fit, e.g.
   * 640 records of 100 bytes.
   */
  private int MaxReadBufferSize;
  /**
   * Number of whole records the read window holds, computed from MaxReadBufferSize and RecordSize.
   */
  private int RecsToBuffer;
  private byte[] FileBuffer;
  /**
   * Cached record count; raised by putField and putRecord and recomputed by initializeRecordCount.
   */
  private int RecordCount;
  /**
   * Time RecordCount was last computed or raised by a write; getRecordCount compares it with
   * hPutFieldTime to spot writes made by other instances.
   */
  Date RecordCountInitialized;
  private String FileNameUpperCase;
  /**
   * Shared by all instances: maps each upper-cased, slash-normalized path to the time of its
   * latest putField or putRecord.
   */
  private static Hashtable hPutFieldTime = new Hashtable();
  private String[] arRecordCountException;
  /**
   * When true, getRecordCount recounts from the file length on every call instead of trusting
   * RecordCount.
   */
  private boolean bGetRecordCountFromFilesize;

  /**
   * Static counter from which each instance takes its number for log messages.
   */
  private static long InstanceCount=0;
  private long Instance;
  /**
   * Last record-count warning printed, so the same message is not printed again until a different
   * one appears.
   */
  String LastRecordCountErrMsg;
  /**
   * Time and kind of the last initializeNewRecord; an append within the last 30 seconds makes the
   * next new record append too.
   */
  private long tLastInitializeNewRecord;
  private boolean bLastInitializeNewRecordAppend;
//------------------------------------------------------------------------------------------
// Constructor
//------------------------------------------------------------------------------------------
public TBinaryFile(TApplication sourceApplication, TAppDriversObject AppObj, int runMode, boolean isLocal)
{
  super(sourceApplication, AppObj, runMode, isLocal);

  MainWin = Aspect.MainWin;
  // Console tracing flag read from the application token DebugTBinaryFile.
  Debug = MainWin.Application.getTokenValueAsBool("DebugTBinaryFile");
  F = null;
  TempFileName = null;
  calendar = new GregorianCalendar();
  WriteBuffer = null;
  countPutField = 0;
  countCommitWrite = 0;
  countBufferedWrites = 0;
  IsValid = true;
  hashedFields = new Hashtable();
  HashEmpty = true;
  MaxReadBufferSize = 64000;
  RecsToBuffer = 0;
  RecordCount = 0;
  RecordCountInitialized = new Date();
  FileNameUpperCase = "";
  arRecordCountException = new String[]{"widget_library_metadata1.dta",  "DataMsg", "history", "Library_Documents_01.dta"};  //Files with this name pattern get the record count from the file size on every request
  bGetRecordCountFromFilesize = false;
  Instance = -1;
  LastRecordCountErrMsg = "";
  tLastInitializeNewRecord = 0;
  bLastInitializeNewRecordAppend = false;

  // Numbers instances in creation order; the number appears in getRecordCount log messages.
  Instance = InstanceCount++;

  // Upper-cased with backslashes turned into forward slashes, so the same file named with either
  // separator shares one hPutFieldTime entry.
  FileNameUpperCase = utility.charutil.replaceChar(this.FileName.toUpperCase(),'\\','/');

  // The test is a case-insensitive substring match, so any path containing one of the listed
  // patterns switches getRecordCount to recount from the file length on each call.
  for (int i=0;i<arRecordCountException.length;i++)
    {
    if (FileNameUpperCase.indexOf(arRecordCountException[i].toUpperCase())>=0)
      {
      bGetRecordCountFromFilesize = true;
      }
    }

  //Create the performance action for this add-in
  PerformanceMark = new TPerformanceFileMark("TBinaryFile", AppDriversObject.DriverID.toString(), AppDriversObject.FileName.toString(), AppDriversObject.DriverParams);
  // The mark collects read, write, cache and timing counters that the read and write methods below
  // increment.
  TFormulaEvaluator.Performance.addMark(PerformanceMark);

  // Only modes 0 and 1 are handled; mode 1 is the only one that marks the driver writeable here.
  switch (runMode)
    {
    case 0:
      {
      //Read only access to a file open read only
      AccessMode = "r";
      IsWriteable = false;
      break;
      }
    case 1:
      {
      //Full access to a file, content updates are written synchronously
      AccessMode = "rwd";
      IsWriteable = true;
      break;
      }
    // Other modes leave AccessMode null and IsWriteable as it was.
    default:
      {
      }
    }
  // No window is loaded yet; the first read fills FileBuffer.
  BufferStartRec = -1;

}

//------------------------------------------------------------------------------------------
//Close all open resources
//------------------------------------------------------------------------------------------
public synchronized void dispose()
{
  // Queued writes are flushed while F is still open; after the close below they could no longer
  // reach the file.
  if (WriteBuffer != null)
    {
    WriteBuffer.commitWrites();
    }

  super.dispose();
  hashedFields.clear();
  // clearBuffer calls commitWrites again, which returns at once because the list was just emptied.
  clearBuffer();

  if (F != null)
    {
    try
      {
      F.close();
      }
    catch (Exception e)
      {
      MainWin.appendToLog("TBinaryFile","dispose",Thread.currentThread(),e,3,"Error closing file: " + AppDriversObject.Description);
      }
    }

  // Removes the local copy made for a non-local source; the source itself is untouched.
  if (TempFileName != null)
    {
    File FF = new File(TempFileName);
    FF.delete();
    }

}

//------------------------------------------------------------------------------------------
//return true if this is a valid driver object or false if some error prevented successful  creation of this object
//------------------------------------------------------------------------------------------
public synchronized boolean isValid()
{
return IsValid;  
}

//------------------------------------------------------------------------------------------
// Custom methods implemented for this class
//------------------------------------------------------------------------------------------
public synchronized int makeEditableFile() throws IOException
{
int Result=0;

// Local flag that hides the Debug field, so the tracing below stays off regardless of the token.
boolean Debug = false;

// A blank name marks the driver invalid and returns 1; a return of 0 means the file is open and
// the buffers are sized.
if (FileName.trim().length()==0)
  {
  IsValid = false;
  return 1;
  }

StringBuilder Str1 = new StringBuilder();
byte[] Buffer = new byte[1024];
int BytesRead = 0;

  // When the formula #DisableWriteBuffer evaluates to "true" in any case, no TWriteBuffer is made
  // and every put writes to disk at once.
  if (((String)FormulaEvaluator.getFormulaValue("#DisableWriteBuffer",0,0)).equalsIgnoreCase("true"))
    {
    System.out.println("disabling write buffer for " + FileName);
    }
  else
    {
    WriteBuffer = new TWriteBuffer();
    }

// Puts the name in URL form into Str1 so its protocol can be tested below.
dosutil.formatURL(Str1, new StringBuilder(FileName));

    if (Debug)
      {
      System.out.println("Str1: " + Str1);
      }

URL FileURL = new URL(Str1.toString());
// Only a file: URL whose name contains neither .ZIP nor .JAR in any case is opened in place; every
// other source is copied to a temporary file.
if ((FileURL.getProtocol().toUpperCase().equals("FILE")) && (FileName.toUpperCase().indexOf(".ZIP")<0) && (FileName.toUpperCase().indexOf(".JAR")<0))
  {
  IsLocal = true;

  // In mode 1 TFile.validatePathToFile(true) is applied to the path before the file is opened for
  // writing.
  if (getMode()==1) //Write/read mode
    {
    TFile MyTMPFile = new TFile(FileName);
    MyTMPFile.validatePathToFile(true);
    }

  try
    {
    // Opens with AccessMode; a failure, such as a missing file in mode "r", is logged, marks the
    // driver invalid and returns 1.
    F = new RandomAccessFile(FileName, AccessMode);
    }
  catch(Exception E)
    {
    MainWin.appendToLog("TBinaryFile","makeEditableFile",Thread.currentThread(),null,4,"Error: File not found: " + FileName);
    IsValid = false;
    return 1;
    }
  }
else
  {
  //Files that are not plain local files are copied to a read only temporary file
  IsLocal = false;
  // Copies are marked not writeable, so commitWrites refuses to flush queued writes into them.
  IsWriteable = false;

  File TempFile = dosutil.createTempFile("tmp");
  TempFileName = TempFile.getPath();

  if (Debug)
    {
    System.out.println("TempFileName: " + TempFileName);
    }

  BufferedInputStream inStream = new BufferedInputStream(dosutil.getInputStream(FileName));
  BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(TempFile));

  try
    {
    // Copies the source in 1 KB chunks until read reports no more bytes.
    do
      {
      BytesRead = inStream.read(Buffer);
      if (BytesRead>0) outStream.write(Buffer,0,BytesRead);
      }
    while (BytesRead>0);
    }
  finally
    {
    // Both streams are closed even when copying fails; the IOException then leaves the method.
    inStream.close();
    outStream.close();
    }

  // The copy is opened with the same AccessMode, but IsWriteable stays false.
  F = new RandomAccessFile(TempFileName,AccessMode);
  }

// The sizing below divides by RecordSize and the record count uses HeaderSize, so it follows the
// header read.
getFileHeader();

// Integer division: with RecordSize 100, RecsToBuffer is 640 and FileBuffer is 64000 bytes; a
// record larger than 64000 bytes gives 0.
RecsToBuffer = (int)Math.floor(MaxReadBufferSize / RecordSize);
FileBuffer = new byte[(RecordSize * RecsToBuffer)];
RecordCount = initializeRecordCount();

return Result;
}

//---------------------------------------------------------------------------------------------------------------------------------
//Size the read buffer and calculate the record count
//---------------------------------------------------------------------------------------------------------------------------------
public void initializeBuffer()
{
// Repeats the sizing done at the end of makeEditableFile; the window arithmetic in getBufferOffset
// depends on RecsToBuffer matching the current RecordSize.
RecsToBuffer = (int)Math.floor(MaxReadBufferSize / RecordSize);
FileBuffer = new byte[(RecordSize * RecsToBuffer)];
RecordCount = initializeRecordCount();
}

//------------------------------------------------------------------------------------------
// After the file is created the application may ask to updateSourceFile
// This is the method that implements that operation
//------------------------------------------------------------------------------------------
public synchronized int updateSourceFile()
{
int Result=0;
long SavePointer;

try
{
// Reopens F on FileName with the same mode and restores the file pointer; for a copied source this
// moves F from the temporary copy to FileName itself. Errors are only printed and the result is
// always 0.
SavePointer=F.getFilePointer();
F.close();
F = new RandomAccessFile(FileName,AccessMode);
F.seek(SavePointer);
}
catch (Exception E)
{
System.out.println("TBinaryFile,updateSourceFile: " + FileName + " " + E.toString());
}
return Result;
}

//------------------------------------------------------------------------------------------
// After the file is created the application may ask to save a file
// The method returns true to indicate that there was an error and a save should not occur,
// otherwise the return value is false.
//------------------------------------------------------------------------------------------
public synchronized boolean verifySaveChanges()
{
return true;
}

//------------------------------------------------------------------------------------------
//Implementation of the public void create() method used to create an empty file
//------------------------------------------------------------------------------------------
public synchronized void f_create()
{
try
  {
  // Queued writes are flushed before the truncation, so none can be committed later and extend the
  // file again.
  clearBuffer();
  F.setLength(HeaderSize); // an aspect file keeps its header
  // Matches the truncated file, which now holds only the header.
  RecordCount=0;
  }
catch (Exception e)
  {
  System.out.println(e.toString());
  }
}

//---------------------------------------------------------------------------------------------------------------------------------
//Return the count of record in this driver's data
//---------------------------------------------------------------------------------------------------------------------------------
public synchronized int getRecordCount()
{
// If any instance on the same path wrote after this one last counted, the count is recomputed from
// the file and queued writes.
Object oWriteDate = hPutFieldTime.get(FileNameUpperCase);
if (oWriteDate != null)
  {
  Date WriteDate = (Date)oWriteDate;
  if (WriteDate.getTime()>RecordCountInitialized.getTime()) //Another driver has written to a file we are interested in, so force a recalculation
    {
    int OldRecCount = RecordCount;
    RecordCount = initializeRecordCount();
    }
  }

// Unless the name matched a file-size pattern, the cached count is returned.
if (MainWin.isRunningOnServer())
  {
  if (!bGetRecordCountFromFilesize)
    {
    return RecordCount;
    }
  }
else
  {
  if (!bGetRecordCountFromFilesize)
    {
    return RecordCount;
    }
  }

// File-size pattern files recount on every call; a differing cached count is logged with both
// values, r1 cached and r2 computed, and replaced.
int CalculatedRecordCount=initializeRecordCount();
if (CalculatedRecordCount!=RecordCount)
  {
  String ErrMsg = "TBinaryFile[" + Instance + "]: Error: " + FileName + " r1=" + RecordCount + " r2=" + CalculatedRecordCount;
  MainWin.appendToLog("TBinaryFile","getRecordCount",Thread.currentThread(),null,4,ErrMsg);
  RecordCount = CalculatedRecordCount;
  }

return CalculatedRecordCount;
}
//------------------------------------------------------------------------------------------
//Calculate the count of record in this driver's data
//------------------------------------------------------------------------------------------
public synchronized int initializeRecordCount()
{
boolean Debug = false;
// Stamped before counting, so getRecordCount does not recount again until a later write is
// recorded in hPutFieldTime.
RecordCountInitialized = new Date();
// A zero RecordSize returns 0 and avoids the division.
if (RecordSize==0) return 0;
// Without a write buffer the count comes from the file length alone.
if (WriteBuffer == null)
  {
  try
    {
    if (Debug) System.out.println("F.length: " + F.length() + ", HeaderSize: " + HeaderSize + ", RecordSize: " + RecordSize);
    if (Debug)
      {
      int RecordCount2 = (int)((F.length()-HeaderSize)/RecordSize);
      System.out.println("getRecordCount = " + RecordCount2);
      }
    // Divides in double to detect a partial trailing record: with HeaderSize 128, RecordSize 100
    // and length 1178 the result 10.5 prints a warning and 10 is returned.
    double dRecordCount = (double)(F.length()-HeaderSize)/(double)RecordSize;

    int iRecordCount = (int)dRecordCount;
    if (dRecordCount != iRecordCount)
      {
      String ErrMsg = "File size is not a multiple of the record size in " + FileName;
      // The same message is printed only once in a row.
      if (!ErrMsg.equalsIgnoreCase(LastRecordCountErrMsg))
        {
        System.out.println(ErrMsg);
        LastRecordCountErrMsg = ErrMsg;
        }
      }

    return iRecordCount;
    }
  catch (Exception E)
    {
    // Any I/O error counts as an empty file.
    return 0;
    }
  }
else
  {
  // With a write buffer, queued writes past the end of the file count too; Size1 is the largest
  // end offset among them, or -1 when nothing is queued.
  int Size1 = -1;
  TWriteBufferObj WB1;
  for (int i=0;i<WriteBuffer.arBufferedWrites.size();i++)
     {
     WB1 = (TWriteBufferObj)WriteBuffer.arBufferedWrites.get(i);
     Size1 = Math.max(Size1,WB1.getFileOffset() + WB1.getDataSize() );
     }

  int Size2;
  try
    {
    // Example: length 1128, header 128, record size 100 and a queued 100-byte write at record 10
    // give Size2 = 1228, i.e. 11 records.
    Size2 = (int)Math.max(Size1,F.length());
    }
  catch (Exception ex)
    {
    // Read errors are reported once per distinct message and count as an empty file.
    String ErrMsg = "Error in getRecordCount for " + FileName + ": " + ex.toString();
    if (!ErrMsg.equalsIgnoreCase(LastRecordCountErrMsg))
      {
      System.out.println(ErrMsg);
      LastRecordCountErrMsg = ErrMsg;
      }

    // Errors for files that begin with "log_" are not logged
    if (!FileName.toUpperCase().startsWith("LOG_"))
      {
      MainWin.appendToLog("TBinaryFile","getRecordCount",Thread.currentThread(),null,4,ErrMsg);
      }

    return 0;
    }


  // A partial record triggers a one-time console report with a stack trace, plus a log entry
  // unless FileName starts with LOG_ in any case; the rounded-down count is still returned.
  if (((int)(Size2-HeaderSize))%RecordSize != 0)
    {
    try
      {
      String ErrMsg = "Error: File size is not a multiple of the record size in " + FileName + " Size: "  + Size2 + " HeaderSz: " + HeaderSize + " RecordSz: " + RecordSize + " FileSz: " + F.length() + " Struct=" + AppDriversObject.DriverID;
      if (!ErrMsg.equalsIgnoreCase(LastRecordCountErrMsg))
        {
        System.out.println(ErrMsg);
        System.out.println("Size1=" +Size1+ " Size2="+Size2+ " File length=" + F.length());
        System.out.println("If this message is generated during creation of a collection, make sure the filename in the driver params of ");
        System.out.println("the original driver are not being passed to the driver used for the collection/");
        System.out.println("See the driver source of the Aspect6 nvsize.dta for an example of overriding the filename");
        (new Throwable()).printStackTrace();
        LastRecordCountErrMsg = ErrMsg;
        }
      // Errors for files that begin with "log_" are not logged
      if (!FileName.toUpperCase().startsWith("LOG_"))
        {
        MainWin.appendToLog("TBinaryFile","getRecordCount",Thread.currentThread(),null,4,ErrMsg);
        }
      }
  catch (Exception E)
    {
    }
  }
  // Integer division drops any partial trailing record.
  return (int)((Size2-HeaderSize)/RecordSize);
  }

}

//------------------------------------------------------------------------------------------
//Ensure that the buffer contains the record at the specified file offset
//------------------------------------------------------------------------------------------
public synchronized int getBufferOffset(int iRecord, int iOffset)
{
// Returns the index into FileBuffer of byte iOffset of record iRecord, reloading the window only
// when the record lies outside BufferStartRec up to BufferStartRec + RecsToBuffer - 1.
boolean bUpdateCache = true;
if (BufferStartRec>=0 && BufferStartRec <= iRecord && (BufferStartRec + RecsToBuffer) > iRecord)
  {
  bUpdateCache = false;
  }

if (bUpdateCache)
  {
  //Reset record currently in the buffer
  BufferStartRec = iRecord;
  // The window is pulled back so it ends at the last record, which makes the most of one read near
  // the end of the file.
  int MaxStartRec = (getRecordCount() - RecsToBuffer);

  if (BufferStartRec > MaxStartRec)
    {
    BufferStartRec = MaxStartRec;
    // Example with 1200 records of 100 bytes and 640 per window: record 1000 starts the window at
    // 560; record 1200, one past the end as when appending, gets 1200 - 640 + 1 = 561 so it still
    // falls inside.
    if (!(BufferStartRec + RecsToBuffer > iRecord))
      {
      BufferStartRec = iRecord - RecsToBuffer + 1;
      }
    }

  // Files smaller than one window start at 0; F.read then fills only the part that exists.
  if (BufferStartRec < 0)
    {
    BufferStartRec = 0;
    }

  try
    {
    F.seek((HeaderSize + BufferStartRec * RecordSize));
    // One read fills the window; array bytes beyond the end of the file are left as they were.
    F.read(FileBuffer);
    }
  catch(Exception d)
    {
    System.out.println(d.toString());
    // On failure the window is marked invalid so the next call retries, but this call still
    // returns an offset.
    BufferStartRec = -1;
    }
  PerformanceMark.cUpdated++;
  }
else
  {
  PerformanceMark.cCached++;
  }
// Example: window at 560, record 1000 and offset 12 give (1000 - 560) × 100 + 12 = 44012.
return ((iRecord - BufferStartRec)*RecordSize + iOffset);
}

//------------------------------------------------------------------------------------------
//Seek to the specified position
//------------------------------------------------------------------------------------------
public synchronized void setWriteOffset(int iRecord, int iOffset)
{
// A direct write may change bytes inside the read window, so the window is dropped before
// positioning.
BufferStartRec = -1;
if (F==null) return;

long iOffsetFile = (HeaderSize + iRecord * RecordSize + iOffset);
try
  {
  // Seeks only when the pointer is elsewhere, so consecutive writes to adjacent fields skip the
  // seek.
  if (F.getFilePointer() != iOffsetFile)
    {
    F.seek(iOffsetFile);
    }
  }
catch (Exception d)
  {
  System.out.println("TBinaryFile.setWriteOffset: " + d.toString() + " in file named " + FileName);
  (new Throwable()).printStackTrace();
  }
}

//------------------------------------------------------------------------------------------
//Seek to the specified position
//------------------------------------------------------------------------------------------
public synchronized void seek(long Loc)
{
// Moves the raw file pointer used by read, write, getShort() and getFloat(); F being null makes it
// a no-op.
if (F==null) return;
try
  {
  F.seek(Loc);
  }
catch (Exception E)
  {
  System.out.println(E.toString());
  }
}

//------------------------------------------------------------------------------------------
//Read the indicated number of bytes from the DataOutput
//------------------------------------------------------------------------------------------
public synchronized int read(byte[] Buffer)
{
// Reads at the current file pointer, outside the window and the write buffer; returns
// RandomAccessFile.read's byte count (-1 at end of file), or 0 when F is null or an error occurs.
if (F==null) return 0;
try
  {
  return F.read(Buffer);
  }
catch(Exception E)
  {
  System.out.println(E.toString());
  return 0;
  }
}

//------------------------------------------------------------------------------------------
//Write the indicated number of bytes to the DataOutput
//------------------------------------------------------------------------------------------
public synchronized void write(byte[] Buffer)
{
// Writes at the current file pointer without touching the window, the field cache or the write
// buffer.
if (F==null) return;
try
  {
  F.write(Buffer);
  }
catch(Exception E)
  {
  System.out.println(E.toString());
  }
}

//------------------------------------------------------------------------------------------
//Write the indicated number of bytes to the DataOutput
//------------------------------------------------------------------------------------------
public static void write(RandomAccessFile F2,byte[] Buffer)
{
// Static variant for another open file; errors are only printed.
try
  {
  F2.write(Buffer);
  }
catch(Exception E)
  {
  System.out.println(E.toString());
  }
}

//------------------------------------------------------------------------------------------
//Clear any cached data
//------------------------------------------------------------------------------------------
public synchronized void clearBuffer()
{
// Commits queued writes first, then drops the read window and the field cache, so the next read
// sees the file as written.
clearWriteBuffer();
BufferStartRec = -1;
hashedFields.clear();
HashEmpty = true;
}

//------------------------------------------------------------------------------------------
//Clear the write buffers and update the data file
//------------------------------------------------------------------------------------------
public synchronized void clearWriteBuffer()
{
// Safe to call with nothing queued: commitWrites returns at once on an empty list.
if (WriteBuffer != null)
  {
  WriteBuffer.commitWrites();
  }
}

//------------------------------------------------------------------------------------------
// Perform the implementation of dataDriver.initializeNewRecord(boolean setDefaults)
//------------------------------------------------------------------------------------------
public synchronized int initializeNewRecord(boolean setDefaults)
{
TDriverStructRecord DSR = null;
Object Default = null;
StringBuilder DefaultStr = new StringBuilder();
int iRecord = -1;
boolean bFoundAvailableRecord = false;
long tNow = (new Date()).getTime();
// Also refreshes the cached count if another instance wrote to the file.
int iRecordCount = getRecordCount();

if (AppDriversObject != null)
  {
  // In insert mode 0 a deleted record is reused unless the previous new record was appended within
  // the last 30 seconds; other modes always append.
  if (AppDriversObject.InsertMode==0)
    {
    //If the previous new record was appended less than 30 seconds ago, append again instead of
    //searching for a deleted record to reuse
    if (tNow-tLastInitializeNewRecord < 30*1000 && bLastInitializeNewRecordAppend)
      {
      iRecord = iRecordCount; //New records appended to the end of the file
      bFoundAvailableRecord = true;
      }
    else
      {
      // Linear scan from record 0 for the first record isDeleted reports; with records 0 to 4
      // where 2 and 4 are deleted, record 2 is reused.
      for (int i=0; (!bFoundAvailableRecord) && i<iRecordCount; i++)
        {
        if (isDeleted(i))
          {
          iRecord=i;
          bFoundAvailableRecord=true;
          }
        }
      // Window and field values cached during the scan are dropped before the new record is
      // written.
      clearBuffer();
      }
    }
  }

if (!bFoundAvailableRecord)
  iRecord = iRecordCount; //New records appended to the end of the file

tLastInitializeNewRecord = tNow;
// Example: a second call 20 seconds after an append appends again without scanning; a call 40
// seconds later scans again.
bLastInitializeNewRecordAppend = iRecord == iRecordCount;

// The chosen record number is stored in the inherited intNewRecordSeed before the record is
// written.
intNewRecordSeed=iRecord;

byte[] emptyRec = new byte[RecordSize];
// A zero-filled record of RecordSize bytes is written directly, which also extends the file and
// raises RecordCount when appending.
putRecord(iRecord, emptyRec);

// This loop fills in all default values for all fields which have default values set
if (setDefaults)
  {
  // Only non-virtual fields with a non-empty DefaultOnInsert get a value; the formula is evaluated
  // for the new record and its text converted to the field type.
  for (int i=0; i<DriverStruct.FieldColl.size(); i++)
    {
    DSR = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
    if (!DSR.IsVirtual && DSR.DefaultOnInsert.length()>0)
      {
      DefaultStr.setLength(0);

      if (FormulaEvaluator != null && DSR.DefaultOnInsert.length() > 0)
        {
        Default = FormulaEvaluator.getFormulaValue(DSR.DefaultOnInsert,iRecord,0);
        if (Default != null)
          {
          DefaultStr.append(TFormulaEvaluator.convertToString(Default));
          }
        }
        // When there is no evaluator or it returns null, DefaultStr stays empty and the empty text
        // is converted instead.
        Default = objectutil.convertStringToFieldType(DSR.FieldType,DefaultStr.toString(),iRecord);
        if (Default == null)
          {
          // A failed conversion is printed, and putField then ignores the null value, leaving the
          // zero bytes in place.
          System.out.println("Error converting " + DSR.FullID);
          }
        putField(DSR, iRecord, Default);
      }
    }
  }
// Returns the record number used, whether reused or appended.
return iRecord;
}

//------------------------------------------------------------------------------------------
// Return the value of the named field in record iRecord
//------------------------------------------------------------------------------------------
public synchronized Object getField(String FieldID, int iRecord)
{
if (F==null) return null;
// Looks up the field definition by ID and delegates; a null definition makes the overload below
// return null.
return getField(DriverStruct.getField(FieldID), iRecord);
}

//------------------------------------------------------------------------------------------
// Return the value of a field in record iRecord, using the field cache when possible
//------------------------------------------------------------------------------------------
public synchronized Object getField(TDriverStructRecord DSR, int iRecord)
{
if (F==null) return null;
if (DSR==null) return null;
StringBuilder Str1 = new StringBuilder();

Object Result = null;
Object cacheObject = null;

int ProfileCount=0;
int ProfileMs=0;
// When the profiling tables exist, the per-field read count is bumped here and the elapsed
// milliseconds are added on each return path.
if (hProfileFieldReadCount != null)
  {
  if (hProfileFieldReadCount.containsKey(DSR.FullID))
    {
    ProfileCount = ((Integer)hProfileFieldReadCount.get(DSR.FullID)).intValue();
    ProfileMs = ((Integer)hProfileFieldReadMs.get(DSR.FullID)).intValue();
    }
  hProfileFieldReadCount.put(DSR.FullID,new Integer(ProfileCount + 1));
  }

Date StartTime=new Date();
// Token fields are read from the application's token values and converted, with no caching and no
// disk access.
if (DSR.IsToken)
  {
  TMainWin.Application.getTokenValue(Str1,DSR.ID);
  Object obj1 = objectutil.convertStringToFieldType(DSR.FieldType, Str1.toString(),0);
  if (hProfileFieldReadMs != null)
    {
    hProfileFieldReadMs.put(DSR.FullID,new Integer(ProfileMs + (int)((new Date()).getTime()-StartTime.getTime())));
    }
  return obj1;
  }

//If there are any commited writes to be performed in the buffer, then  commit those writes now otherwise the buffered read
// may access old data when there should be read from the buffered writes
if (WriteBuffer != null)
  {
  WriteBuffer.commitWrites();
  }

PerformanceMark.cRead++;
if (!DSR.IsCalculated) PerformanceMark.cReadBytes += (DSR.DataSize*DSR.ArraySize);
DSR.cRead++;
if (!DSR.IsCalculated) DSR.cReadBytes += (DSR.DataSize*DSR.ArraySize);

// Cache key of record number, a bar and the field's FullID; record 15 of a field gives "15|"
// followed by its FullID.
String HashLoc = Integer.toString(iRecord) + "|" + DSR.FullID;

cacheObject = hashedFields.get(HashLoc);
// A cache hit returns without decoding and counts as cached in both the file and field counters.
if (cacheObject != null)
  {
  PerformanceMark.cCached++;
  PerformanceMark.cReadMs += ((new Date()).getTime()-StartTime.getTime());
  DSR.cCached++;
  DSR.cReadMs += ((new Date()).getTime()-StartTime.getTime());
  if (hProfileFieldReadMs != null)
    {
    hProfileFieldReadMs.put(DSR.FullID,new Integer(ProfileMs + (int)((new Date()).getTime()-StartTime.getTime())));
    }
  return cacheObject;
  }

// Decodes the stored bytes according to the field type code; calculated and virtual fields skip
// this.
if (!DSR.IsVirtual && !DSR.IsCalculated)
  {
  switch (DSR.FieldType)
    {
    // Type 1 is a 2-byte value, true when nonzero.
    case 1:
      {
      Result = new Boolean(getBool(iRecord, DSR.Offset));
      break;
      }
    case 2:
      {
      // Type 2 is one byte read as 0 to 255.
      Result = new Integer(utility.charutil.unsignedByteToInt(getByte(iRecord, DSR.Offset)));
      break;
      }
    // Types 3 and 24 read up to ArraySize bytes and stop at the first zero byte; they differ only
    // in how putField writes them.
    case 3:
    case 24:
      {
      Str1.setLength(0);
      Result = new String(getChars(Str1, iRecord, DSR.Offset, DSR.ArraySize));
      break;
      }
    // Type 4 is a signed 2-byte value, -32768 to 32767.
    case 4:
      {
      Result = new Integer((int)(getShort(iRecord, DSR.Offset)));
      break;
      }
    // Type 5 is the same 2 bytes read as 0 to 65535.
    case 5:
      {
      Result = new Integer(utility.charutil.unsignedShortToInt(getShort(iRecord, DSR.Offset)));
      break;
      }
    // Types 6 and 7 are both a 4-byte little-endian int.
    case 6:
      {
      Result = new Integer((int)(getInt(iRecord, DSR.Offset)));
      break;
      }
    case 7:
      {
      Result = new Integer((int)(getInt(iRecord, DSR.Offset)));
      break;
      }
    case 8:
      {
      Result = new Float(getFloat(iRecord, DSR.Offset));
      break;
      }
    case 9:
      {
      Result = new Double(getDouble(iRecord, DSR.Offset));
      break;
      }
    // Type 10 is the 12-byte date layout read by getDate.
    case 10:
      {
      GregorianCalendar MyCal = getDate(iRecord, DSR.Offset);
      Result = new Date(MyCal.getTimeInMillis());
      break;
      }
    // Types 11 and 15 are strings with a leading length byte.
    case 11:
      {
      Str1.setLength(0);
      Result = new String(getPString(Str1, iRecord, DSR.Offset, DSR.ArraySize));
      break;
      }
    // Type 12 is the 6-byte real decoded by getReal.
    case 12:
      {
      Result = new Double(getReal(iRecord, DSR.Offset));
      break;
      }
    case 15:
      {
      Str1.setLength(0);
      Result = new String(getPString(Str1, iRecord, DSR.Offset, DSR.ArraySize));
      break;
      }
    // Type 16 is one bit of a shared byte, chosen by ArrayIndex % 8; byte 0x90 with ArrayIndex 12
    // tests bit 4, and 0x90 & 0x10 is nonzero, so the value is true.
    case 16:
      {
      byte b1 = getByte(iRecord, DSR.Offset);
      int iB1 = (b1 & 0x7F);   //Clear the high bit because it will make the value negative
      if (b1<0) iB1 |= 0x80;   //Set the high bit because it was cleared in the prev statement
      if ((iB1  & (1 << (DSR.ArrayIndex % 8))) > 0)
        {
        Result = new Boolean("true");
        }
      else
        {
        Result = new Boolean("false");
        }
      break;
      }
    // Types 13 and 18 use the same 12-byte date layout as type 10.
    case 13:
    case 18:
      {
      GregorianCalendar MyCal = getDate(iRecord, DSR.Offset);
      Result = new Date(MyCal.getTimeInMillis());
      break;
      }
    // Type 19 is a single byte, true when nonzero.
    case 19:
      {
      Result = new Boolean(getBoolean(iRecord, DSR.Offset));
      break;
      }
    case 20:
      {
      Str1.setLength(0);
      Result = new String(getChars(Str1, iRecord, DSR.Offset, DSR.ArraySize));
      break;
      }
    // Type 21 is milliseconds since the epoch in 8 bytes.
    case 21:
      {
      Result = new Date(getLong(iRecord, DSR.Offset));
      break;
      }
    // Type 22 returns all ArraySize bytes, zero bytes included.
    case 22:
      {
      Str1.setLength(0);
      Result = new String(getBinaryData(Str1, iRecord, DSR.Offset, DSR.ArraySize));
      break;
      }
    // Type 25 is a single Y or N character.
    case 25:
      {
      Result = new Boolean(getBoolYN(iRecord, DSR.Offset));
      break;
      }
    // Type 26 is read like type 20, then passed through charutil.decrypt unless it is blank.
    case 26:
      {
      Str1.setLength(0);
      Result = new String(getChars(Str1, iRecord, DSR.Offset, DSR.ArraySize));
      String DecryptedResult;
      if (Result!=null && ((String)Result).trim().length()>0)
        {
        DecryptedResult = utility.charutil.decrypt(((String)Result), "");
        Result = DecryptedResult;
        }
        break;
      }
    // Unknown type codes read as the string "Error", which is cached like any other value.
    default:
      {
      Result = new String("Error");
      }
    }
  }

// Calculated fields take their value from calculateField instead of the file.
if (DSR.IsCalculated)
  {
  Result = calculateField(DSR, iRecord);
  }

// Only non-null values of fields not flagged NoBuffer are cached, and only while BufferOn is set;
// past 20000 entries the whole cache is emptied rather than trimmed.
if (BufferOn && Result!=null && !DSR.NoBuffer)
  {
  if (hashedFields.size() > 20000)
    {
    hashedFields.clear();
    }

  hashedFields.put(HashLoc,Result);
  HashEmpty = false;
  }
PerformanceMark.cReadMs += ((new Date()).getTime()-StartTime.getTime());
DSR.cReadMs += ((new Date()).getTime()-StartTime.getTime());
if (hProfileFieldReadMs != null)
  {
  hProfileFieldReadMs.put(DSR.FullID,new Integer(ProfileMs + (int)((new Date()).getTime()-StartTime.getTime())));
  }
return Result;
}

//------------------------------------------------------------------------------------------
//Return a field value for display in a table
//------------------------------------------------------------------------------------------
public synchronized Object getFieldForTable(TDriverStructRecord DSR, int iRecord)
{
// Same value and caching as getField.
return getField(DSR, iRecord);
}

//------------------------------------------------------------------------------------------
// Write a value to the named field of record iRecord
//------------------------------------------------------------------------------------------
public synchronized int putField(String FieldID, int iRecord, Object NewValue)
{
if (F==null) return 0;
TDriverStructRecord DSR = DriverStruct.getField(FieldID);
// An unknown field ID is logged with a stack trace and returns 0.
if (DSR==null)
  {
  MainWin.appendToLog("TBinaryFile","putField",Thread.currentThread(),new Throwable(),4,"Invalid field pointer writing value: " + objectutil.convertToString(NewValue) + " FieldID=" + FieldID);
  return 0;
  }
return putField(DSR, iRecord, NewValue);
}

//------------------------------------------------------------------------------------------
// Write a value to a field of record iRecord
//------------------------------------------------------------------------------------------
public synchronized int putField(TDriverStructRecord DSR, int iRecord, Object NewValue)
{
if (F==null) return 0;
if (DSR==null)
  {
  MainWin.appendToLog("TBinaryFile","putField",Thread.currentThread(),new Throwable(),4,"Invalid field pointer writing value: " + objectutil.convertToString(NewValue));
  return 0;
  }

// The record count and the shared write time are raised before any checks, so even token, virtual
// or null writes mark the path as written and may extend RecordCount.
RecordCount = Math.max(RecordCount,iRecord+1);
RecordCountInitialized = new Date();
// Other instances on the same path compare this time in getRecordCount and recount when it is
// newer.
hPutFieldTime.put(FileNameUpperCase,RecordCountInitialized);

countPutField++;

// Token fields store their text as an application token and return 1 without touching the file.
if (DSR.IsToken)
  {
  String NewValue2 = objectutil.convertFieldTypeToString(DSR.FieldType,NewValue);
  TMainWin.Application.setTokenValue(DSR.ID, NewValue2);
  return 1;
  }

// Virtual fields have no storage and return 0.
if (DSR.IsVirtual)
  {
  return 0;
  }

// A null value is not written
if (NewValue == null)
  {
  return 0;
  }

// The old value is read before anything changes so the undo event can restore it.
if (undoManager != null && undoManager.isRecording())
  {
  System.out.println("Recordundoevent");
  recordUndoEvent(DSR, iRecord, getField(DSR,iRecord), NewValue);
  }

PerformanceMark.cWrite++;
PerformanceMark.cWriteBytes += (DSR.DataSize*DSR.ArraySize);
DSR.cWrite++;
DSR.cWriteBytes += (DSR.DataSize*DSR.ArraySize);
Date StartTime = new Date();

// Flushes earlier queued writes and drops cached values before this write, so a cached old value
// of this field is never returned afterwards.
clearBuffer();

switch (DSR.FieldType)
  {
  case 1:
    {
    putBool(iRecord, DSR.Offset, ((Boolean)NewValue).booleanValue());
    break;
    }
  // Type 2 keeps the low 8 bits: 200 is stored as byte 0xC8 and read back as 200.
  case 2:
    {
    putByte(iRecord, DSR.Offset, (((Integer)NewValue).byteValue()));
    break;
    }
  case 3:
    {
    putChars(iRecord, DSR.Offset, (String)NewValue, DSR.ArraySize);
    break;
    }
  case 4:
    {
    putShort(iRecord, DSR.Offset, (((Integer)NewValue).shortValue()));
    break;
    }
  // Type 5 keeps the low 16 bits: 65535 becomes short -1, bytes FF FF, which getField reads back
  // as 65535.
  case 5:
    {
    putShort(iRecord, DSR.Offset, (((Integer)NewValue).shortValue()));
    break;
    }
  case 6:
    {
    putInt(iRecord, DSR.Offset, ((Integer)NewValue).intValue());
    break;
    }
  case 7:
    {
    putInt(iRecord, DSR.Offset, ((Integer)NewValue).intValue());
    break;
    }
  // Type 8 accepts Float or Double; a Double is narrowed to float.
  case 8:
    {
    if (NewValue instanceof java.lang.Float)
      {
      putFloat(iRecord, DSR.Offset, ((Float)NewValue).floatValue());
      }
    else
      {
      putFloat(iRecord, DSR.Offset, ((Double)NewValue).floatValue());
      }
    break;
    }
  // Type 9 accepts Double or Long; any other class is logged and nothing is written, though the
  // call still returns 1.
  case 9:
    {
    if (NewValue instanceof java.lang.Double)
      {
      putDouble(iRecord, DSR.Offset, ((Double)NewValue).doubleValue());
      }
    else
      {
      if (NewValue instanceof java.lang.Long)
        {
        double NewValueDouble = (double)((Long)NewValue).longValue();
        putDouble(iRecord, DSR.Offset, NewValueDouble);
        }
      else
        {
        MainWin.appendToLog("TBinaryFile","putField",Thread.currentThread(),null,4,"Value is of wrong type when writing field - " + DSR.FullID + "[" + NewValue.getClass().getName() + "]");
        }
      }
    break;
    }
  // Dates go through the shared calendar field into the 12-byte layout.
  case 10:
    {
    calendar.setTime((Date)NewValue);
    putDate(iRecord, DSR.Offset, calendar);
    break;
    }
  case 11:
    {
    putPString(iRecord, DSR.Offset, (String)NewValue, DSR.ArraySize);
    break;
    }
  case 12:
    {
    // Type 12 expects a Double and stores it as a 6-byte real.
    putReal(iRecord, DSR.Offset, ((Double)NewValue).doubleValue());
    break;
    }
  case 15:
    {
    putPString(iRecord, DSR.Offset, (String)NewValue, DSR.ArraySize);
    break;
    }
  // Type 16 is read-modify-write: the byte is read through the window so the other seven bits are
  // kept.
  case 16:
    {
    byte b1 = getByte(iRecord, DSR.Offset);
    int iB1 = (b1 & 0x7F);   //Clear the high bit because it will make the value negative
    if (b1<0) iB1 |= 0x80;   //Set the high bit because it was cleared in the prev statement

    int BitNumber = DSR.ArrayIndex % 8;

    boolean NewValueBool = false;
    if (NewValue instanceof Boolean) //Accept either Boolean or Integer values
      {
      NewValueBool = ((Boolean)NewValue).booleanValue();
      }
    else
      {
      if (NewValue instanceof Integer)
        {
        // Integers count as true only when greater than zero, so -1 clears the bit; values of any
        // other class also clear it.
        if(((Integer)NewValue).intValue()>0)
          {
          NewValueBool=true;
          }
        }
      }

    if (NewValueBool)
      {
      iB1 |= (1 << BitNumber);
      }
    else
      {
      int BitMask = (~(1 << BitNumber)); //Clears only this bit, e.g. for bit number 4: 11101111 (EF)
      iB1 &= BitMask;
      }

    // Rebuilds a signed byte from 0 to 255: 0xEF (239) becomes byte -17 with the same bits.
    byte b2 = (byte)(iB1 & 0x7F);
    if ((iB1&0x80)>0) b2 |= (byte)(0x80);
    putByte(iRecord, DSR.Offset, b2);
    break;
    }
  case 13:
  case 18:
    {
    calendar.setTime((Date)NewValue);
    putDate(iRecord, DSR.Offset, calendar);
    break;
    }
  case 19:
    {
    putBoolean(iRecord, DSR.Offset, ((Boolean)NewValue).booleanValue());
    break;
    }
  case 20:
    {
    // Type 20 is written like type 3: zero-padded, and cut without a terminator when too long.
    putChars(iRecord, DSR.Offset, (String)NewValue, DSR.ArraySize);
    break;
    }
  case 21:
    {
    putLong(iRecord, DSR.Offset, ((Date)NewValue).getTime());
    break;
    }
  case 22:
    {
    putBinaryData(iRecord, DSR.Offset,(String)NewValue, DSR.ArraySize);
    break;
    }
  // Type 24 always ends in a zero byte, unlike type 3.
  case 24:
    {
    putCharsNull(iRecord, DSR.Offset, (String)NewValue, DSR.ArraySize);
    break;
    }
  case 25:
    {
    putBoolYN(iRecord, DSR.Offset, ((Boolean)NewValue).booleanValue());
    break;
    }
  // Type 26 must be a String; non-blank text passes through charutil.encrypt before the
  // fixed-width write, blank text is written as is.
  case 26:
    {
    String EncryptedValue;
    if (!(NewValue instanceof String))
      {
      System.out.println("Class cast error writing field: " + DSR.FullID);
      break;
      }
    if (((String)NewValue).trim().length()>0)
      {
      EncryptedValue = utility.charutil.encrypt(((String)NewValue), "");
      NewValue = EncryptedValue;
      }
    putChars(iRecord, DSR.Offset, (String)NewValue, DSR.ArraySize);
    break;
    }
  default:
    {
      // Unknown type codes write nothing, yet the method still returns 1 and marks the driver
      // modified.
      System.out.println("Error in TBinaryFile.putField(" + DSR.FullID + ")");
      break;
    }
  }

// Set even when a case wrote nothing, such as a wrong-class type 9 value.
Modified=true;

PerformanceMark.cWriteMs += ((new Date()).getTime()-StartTime.getTime());
DSR.cWriteMs += ((new Date()).getTime()-StartTime.getTime());
return 1;
}

//------------------------------------------------------------------------------------------
//Return a single record from the data file
//------------------------------------------------------------------------------------------
public synchronized byte[] getRecord(int iRecord)
{
// Raw record bytes read straight from disk, bypassing the window and field cache; queued writes
// are not flushed first, so they are not in the result. On a read error the zero-filled array is
// returned after logging.
byte[] Buffer = new byte[RecordSize];
try
  {
  F.seek((HeaderSize + iRecord * RecordSize));
  F.read(Buffer);
  }
catch(Exception d)
  {
  String ErrMsg = "Error reading record " + iRecord;
  if (AppDriversObject != null) ErrMsg += " from " + AppDriversObject.Description;
  MainWin.appendToLog("TBinaryFile","getRecord",Thread.currentThread(),d,4,ErrMsg);
  }
return Buffer;
}

//------------------------------------------------------------------------------------------
//Put a single record into the data file
//------------------------------------------------------------------------------------------
public synchronized void putRecord(int iRecord, byte[] Data)
{
try
  {
  // Writes Data.length bytes at the record's start, which covers exactly one record when Data is
  // RecordSize long.
  F.seek((HeaderSize + iRecord * RecordSize));
  F.write(Data);
  // clearBuffer runs after the raw write, so any queued field writes are committed on top of it.
  clearBuffer();
  Modified = true;
  // Raises the count and the shared write time, as putField does.
  RecordCount = Math.max(RecordCount,iRecord+1);
  RecordCountInitialized = new Date();
  hPutFieldTime.put(FileNameUpperCase,RecordCountInitialized);
  }
catch(Exception d)
  {
  String ErrMsg = "Error writing record " + iRecord;
  if (AppDriversObject != null) ErrMsg += " from " + AppDriversObject.Description;
  MainWin.appendToLog("TBinaryFile","putRecord",Thread.currentThread(),d,4,ErrMsg);
  }
}

//------------------------------------------------------------------------------------------
//Return a bool value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized boolean getBoolean(int iRecord, int iOffset)
{
int iSeekLoc = getBufferOffset(iRecord, iOffset);
// Type 19 layout: one byte, false only when zero.
if (FileBuffer[iSeekLoc]==0)
  {
  return false;
  }
else
  {
  return true;
  }
}

//------------------------------------------------------------------------------------------
//Write a bool value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putBoolean(int iRecord, int iOffset, boolean pValue)
{
// Direct and queued paths both store true as 1 and false as 0 in one byte.
if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.writeBoolean(pValue);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putBoolean: " + d.toString());
    }
  }
else
  {
  byte[] arValue = new byte[1];
  if (pValue)
    {
    arValue[0] = (byte)1;
    }
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
//Return a bool value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized boolean getBool(int iRecord, int iOffset)
{
// Reads the field as a little-endian short and treats any nonzero value as true.
int Result=getShort(iRecord, iOffset);
if (Result==0)
  {
  return false;
  }
else
  {
  return true;
  }
}

//------------------------------------------------------------------------------------------
//Write a bool value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putBool(int iRecord, int iOffset, boolean pValue)
{
int Temp = 0;
if (pValue)
  {
  Temp = 1;
  }
// Both paths store true as bytes 00 01 (writeShort writes the high byte first); getBool only tests
// for nonzero, so the little-endian read of 256 is still true.
if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.writeShort(Temp);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putBool: " + d.toString());
    }
  }
else
  {
  byte[] arValue = new byte[2];
  if (pValue)
    {
    arValue[1] = (byte)1;
    }
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
//Return a bool value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized boolean getBoolYN(int iRecord, int iOffset)
{
int iSeekLoc = getBufferOffset(iRecord, iOffset);
char cValue=(char)FileBuffer[iSeekLoc];
// Only N or n read as false; any other byte, including the zero of a freshly initialized record,
// reads as true.
if (cValue=='N' || cValue=='n')
  {
  return false;
  }
else
  {
  return true;
  }
}

//------------------------------------------------------------------------------------------
//Write a boolYN value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putBoolYN(int iRecord, int iOffset, boolean pValue)
{
// Stored as a single ASCII Y or N byte.
char cValue = 'N';
if (pValue)
  {
  cValue = 'Y';
  }
if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.writeByte((byte)cValue);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putByte: " + d.toString());
    }
  }
else
  {
  byte[] arValue = new byte[1];
  arValue[0] = (byte)cValue;
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
//Return a byte from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized byte getByte(int iRecord, int iOffset)
{
byte Result=0;
int iSeekLoc = getBufferOffset(iRecord, iOffset);
// A negative buffer index returns 0 instead of reading.
if (iSeekLoc>=0)
   {
     Result=FileBuffer[iSeekLoc];
   }
return Result;
}

//------------------------------------------------------------------------------------------
// Write a byte value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putByte(int iRecord, int iOffset, byte pValue)
{
if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.writeByte(pValue);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putByte: " + d.toString());
    }
  }
else
  {
  byte[] arValue = new byte[1];
  arValue[0]=pValue;
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
// Get a String with iMaxSize bytes from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized String getChars(StringBuilder RVal, int iRecord, int iOffset, int iMaxSize)
{
String Result;
int iSeekLoc = getBufferOffset(iRecord, iOffset);
int i=0;

RVal.setLength(0);
i=iSeekLoc;
// Copies one byte per char until iMaxSize bytes or a zero byte; bytes 41 42 00 43 give "AB".
for (int k=0; k<iMaxSize; k++, i++)
   {
   if (FileBuffer[i] != 0)
      {
      RVal.append((char)FileBuffer[i]);
      }
   else
      {
      break;
      }
   }
Result = RVal.toString();
return Result;
}

//------------------------------------------------------------------------------------------
//Write a iMaxSize byte String to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putChars(int iRecord, int iOffset, String pValue, int iMaxSize)
{
// A null string writes nothing.
if (pValue==null) return;
if (WriteBuffer == null)
  {
  int Len1=pValue.length();
  try
    {
    setWriteOffset(iRecord, iOffset);
    // Example with iMaxSize 5: "AB" is written as 41 42 00 00 00, and "ABCDEFG" is cut to "ABCDE"
    // with no terminator.
    if (Len1<iMaxSize)
      {
      F.writeBytes(pValue);
      F.write(arCharBuffer, 0, (iMaxSize - Len1));
      }
     else
      {
      String Str2 = pValue.substring(0,iMaxSize);
      F.writeBytes(Str2);
      }
    }
  catch(Exception d)
    {
    MainWin.appendToLog("TBinaryFile","putChars",Thread.currentThread(),d,4,"Error writing record " + iRecord + " of " + getRecordCount() + " in " + AppDriversObject.DriverID + " value=" + pValue);
    }
  }
else
  {
  // Queued form: a zero-filled array of iMaxSize bytes takes the low byte of each char, giving the
  // same layout as the direct path.
  byte[] arValue = new byte[iMaxSize];
  for (int i=0; (i<pValue.length())&&(i<iMaxSize);i++)
    {
    arValue[i]=(byte)pValue.charAt(i);

    }
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
//Write a null terminated String of iMaxSize bytes to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putCharsNull(int iRecord, int iOffset, String pValue, int iMaxSize)
{
if (pValue==null) return;
if (WriteBuffer == null)
  {
  int Len1=pValue.length();
  try
    {
    setWriteOffset(iRecord, iOffset);
    // Strings of iMaxSize or more characters keep iMaxSize - 1 of them plus a zero byte: "ABCDE"
    // in 5 bytes becomes 41 42 43 44 00.
    if (Len1<iMaxSize)
      {
      F.writeBytes(pValue);
      F.write(arCharBuffer, 0, (iMaxSize - Len1));
      }
     else
      {
      String Str2 = pValue.substring(0,iMaxSize-1);
      F.writeBytes(Str2);
      F.write(arCharBuffer, 0, 1);
      }
    }
  catch(Exception d)
    {
    MainWin.appendToLog("TBinaryFile","putChars",Thread.currentThread(),d,4,"Error writing record " + iRecord + " of " + getRecordCount() + " in " + AppDriversObject.DriverID + " value=" + pValue);
    }
  }
else
  {
  byte[] arValue = new byte[iMaxSize];
  for (int i=0; (i<pValue.length())&&(i<iMaxSize);i++)
    {
    arValue[i]=(byte)pValue.charAt(i);

    }
  // The last byte is forced to zero even when the string fills the array.
  arValue[arValue.length-1]=(byte)0;
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
//Get a String with iMaxSize bytes from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized String getBinaryData(StringBuilder RVal, int iRecord, int iOffset, int iMaxSize)
{
int iSeekLoc = getBufferOffset(iRecord, iOffset);

int i=0;

RVal.setLength(0);
i=iSeekLoc;
// Unlike getChars, all iMaxSize bytes are copied, zeros included, so the result length always
// equals iMaxSize.
for (int k=0; k<iMaxSize; k++, i++)
   {
   RVal.append((char)FileBuffer[i]);
   }

return RVal.toString();
}

//------------------------------------------------------------------------------------------
//Write a iMaxSize byte String to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putBinaryData(int iRecord, int iOffset, String pValue, int iMaxSize)
{
if (pValue==null) return;
// Same fixed-width layout as putChars: zero-padded when short, cut to iMaxSize when long.
if (WriteBuffer == null)
  {
  int Len1=pValue.length();
  try
    {
    setWriteOffset(iRecord, iOffset);
    if (Len1<iMaxSize)
      {
      F.writeBytes(pValue);
      F.write(arCharBuffer, 0, (iMaxSize - Len1));
      }
     else
      {
      String Str2 = pValue.substring(0,iMaxSize);
      F.writeBytes(Str2);
      }
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putChars: " + d.toString());
    }
  }
else
  {
  byte[] arValue = new byte[iMaxSize];
  for (int i=0; (i<pValue.length())&&(i<iMaxSize);i++)
    {
    arValue[i]=(byte)pValue.charAt(i);

    }
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
//Return a String value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized String getPString(StringBuilder RVal, int iRecord, int iOffset, int iMaxSize)
{
int iSeekLoc = getBufferOffset(iRecord, iOffset);

// The first byte is the length, taken as 0 to 255: a stored 0xC8 is -56 in Java and becomes 200.
int Len=FileBuffer[iSeekLoc];
if(Len<0) 
  { // length byte above 127
  Len = Len + 256;
  }

if (Len>iMaxSize-1) //iMaxSize includes the byte for the length, so I subtract one
  {
  Len = iMaxSize-1;
  }

// Bytes after the length byte are decoded with the platform default charset; the value is both
// copied into RVal and returned.
String Value = new String(FileBuffer,iSeekLoc+1,Len);
charutil.strcpy(RVal,Value);

return Value;
}

//------------------------------------------------------------------------------------------
//Write a String value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putPString(int iRecord, int iOffset, String pValue, int iMaxSize)
{
int i=0;
int len=0;
byte[] arValue = new byte[iMaxSize];

// Encoded with the platform default charset, so the length byte counts bytes, not characters.
byte[] bytes = pValue.getBytes();
len=Array.getLength(bytes);
        
// The length byte is iMaxSize when the text does not fit, which getPString caps to iMaxSize - 1:
// "HELLO" with iMaxSize 4 stores 04 48 45 4C and reads back as "HEL".
arValue[0]=(byte)iMaxSize;
if (len<iMaxSize) arValue[0]=(byte)len;

// Bytes after the text are zeroed so the whole slot is overwritten.
for (i=1; (i<iMaxSize);i++)
   {
   arValue[i]=(byte)0;
   if (i<(len+1))
    {
    arValue[i]=bytes[i-1];
    }
   }
// The same iMaxSize-byte array goes either straight to disk or into the write buffer.
if (WriteBuffer == null)
    {
    setWriteOffset(iRecord, iOffset);
    try
      {
      F.write(arValue);
      }
    catch(Exception d)
      {
      System.out.println("TBinaryFile.putPString: " + d.toString());
      }
    }
  else
    {
    WriteBuffer.addData(iRecord, iOffset, arValue);
    }
}

//------------------------------------------------------------------------------------------
// Return a DateTime value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized GregorianCalendar getDate(int iRecord, int iOffset)
{
GregorianCalendar Result=new GregorianCalendar();
short Year;
short Month;
short Day;
short Hour;
short Minute;
short Second;

int iSeekLoc = getBufferOffset(iRecord, iOffset);

// Layout: six little-endian shorts at offsets 0, 2, 4, 6, 8 and 10 for year, month (1 to 12), day,
// hour, minute and second.
Year = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc);
Month = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc + 2);
Day = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc + 4);
Hour = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc + 6);
Minute = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc + 8);
Second = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc + 10);

// Some files have only two digits for years less than 100
if (Year < 100)
  {
  // Years 0 to 49 map to 2000 to 2049 and 50 to 99 to 1950 to 1999.
  if (Year < 50)
    {
    Year = (short)(Year + (short)2000);
    }
   else
    {
    Year = (short)(Year + (short)1900);
    }
  }

// Bound all values to legal ranges, prevent conversion error
// which would happen when corrupt or uninitialized values are encountered.
if (Year < 0) Year = 0;
// Stored months run 1 to 12 and Calendar months 0 to 11, so the value is decremented; a stored 0
// stays 0 and reads as January.
if (Month > 0) Month--;
if (Month > 11) Month = 0;
if (Month < 0) Month = 0;
if (Day < 1) Day = 1;
// Out-of-range times reset to 0 rather than to the nearest limit: minute 75 becomes 0.
if (Hour > 23) Hour = 0;
if (Hour < 0) Hour = 0;
if (Minute > 59) Minute = 0;
if (Minute < 0) Minute = 0;
if (Second > 59) Second = 0;
if (Second < 0) Second = 0;

// Non-lenient: an impossible date such as day 31 of April is not rolled over; get() throws and the
// catch clears the calendar.
Result.setLenient(false);
Result.clear();
Result.set(Year, Month, Day, Hour, Minute, Second);
// Local flag; it does not change the driver's IsValid field.
boolean IsValid = true;

try
  {
  if (Result.get(Calendar.YEAR) > Result.getMaximum(Calendar.YEAR) || Result.get(Calendar.YEAR) < Result.getMinimum(Calendar.YEAR)) IsValid = false;
  if (Result.get(Calendar.MONTH) > Result.getMaximum(Calendar.MONTH) || Result.get(Calendar.MONTH) < Result.getMinimum(Calendar.MONTH)) IsValid = false;
  if (Result.get(Calendar.DAY_OF_MONTH) > Result.getMaximum(Calendar.DAY_OF_MONTH) || Result.get(Calendar.DAY_OF_MONTH) < Result.getMinimum(Calendar.DAY_OF_MONTH)) IsValid = false;
  if (Result.get(Calendar.HOUR_OF_DAY) > Result.getMaximum(Calendar.HOUR_OF_DAY) || Result.get(Calendar.HOUR_OF_DAY) < Result.getMinimum(Calendar.HOUR_OF_DAY)) IsValid = false;
  if (Result.get(Calendar.MINUTE) > Result.getMaximum(Calendar.MINUTE) || Result.get(Calendar.MINUTE) < Result.getMinimum(Calendar.MINUTE)) IsValid = false;
  if (Result.get(Calendar.SECOND) > Result.getMaximum(Calendar.SECOND) || Result.get(Calendar.SECOND) < Result.getMinimum(Calendar.SECOND)) IsValid = false;
  }
catch (Exception d)
  {
  Result.clear();
  }

// A cleared calendar gives January 1, 1970, 00:00 local time, which getField turns into its Date.
if (!IsValid) Result.clear();

return Result;
}

//------------------------------------------------------------------------------------------
// Write a DateTime value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putDate(int iRecord, int iOffset, GregorianCalendar pValue)
{
  byte[] arValue = new byte[12];
  // Builds the same 12-byte layout getDate reads, writing month + 1 to turn Calendar's 0 to 11
  // into 1 to 12.
  ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort((short)pValue.get(Calendar.YEAR));
  System.arraycopy(ARShortBuffer, 0, arValue, 0, 2);

  ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort((short)(pValue.get(Calendar.MONTH) + 1));
  System.arraycopy(ARShortBuffer, 0, arValue, 2, 2);

  ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort((short)pValue.get(Calendar.DATE));
  System.arraycopy(ARShortBuffer, 0, arValue, 4, 2);

  ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort((short)pValue.get(Calendar.HOUR_OF_DAY));
  System.arraycopy(ARShortBuffer, 0, arValue, 6, 2);

  ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort((short)pValue.get(Calendar.MINUTE));
  System.arraycopy(ARShortBuffer, 0, arValue, 8, 2);

  ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort((short)pValue.get(Calendar.SECOND));
  System.arraycopy(ARShortBuffer, 0, arValue, 10, 2);

if (WriteBuffer == null)
  {
  try
    {
    setWriteOffset(iRecord, iOffset);
    F.write(arValue);
    }
  catch (Exception e)
    {
    //Put empty data when error occurs
    setWriteOffset(iRecord, iOffset);
    // After a failed write, 12 zero bytes are written at the same place, which getDate reads back
    // as January 1, 2000, since year 0 pivots to 2000 and day 0 is raised to 1.
    byte[] arEmptyValue = new byte[12];
    for (int i=0;i<12;i++) arEmptyValue[i]=0;
      try {write(arEmptyValue);} catch (Exception ee) {}
    }
  }
else //Add the modified data to the "cache" of data to write in one disk action later
  {
  WriteBuffer.addData(iRecord, iOffset, arValue);
  }
}

//------------------------------------------------------------------------------------------
// Return a long integer value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized int getInt(int iRecord, int iOffset)
{
int Result=0;
int iSeekLoc = getBufferOffset(iRecord, iOffset);
// Four little-endian bytes read from the window.
Result = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt(iSeekLoc);
return Result;
}

//------------------------------------------------------------------------------------------
//Write a long integer value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putInt(int iRecord, int iOffset, int pValue)
{
// Encodes into the shared ARIntBuffer; the queued entry copies it, so the next put may reuse the
// array.
ByteBuffer.wrap(ARIntBuffer).order(ByteOrder.LITTLE_ENDIAN).putInt(pValue);

if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.write(ARIntBuffer);
    }
  catch(Exception d)
    {
    System.out.println(d.toString());
    }
  }
else
  {
  WriteBuffer.addData(iRecord, iOffset, ARIntBuffer);
  }
}

//------------------------------------------------------------------------------------------
//Return a Java Short from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized short getShort(int iRecord, int iOffset)
{
int Result=0;

int iSeekLoc = getBufferOffset(iRecord, iOffset);
Result = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iSeekLoc);
return ((short)Result);
}

//------------------------------------------------------------------------------------------
// Return a Java Short read at the current file position
//------------------------------------------------------------------------------------------
public synchronized short getShort()
{
// Reads 2 bytes at the current file pointer, not through the window, and advances the pointer;
// errors give 0.
try
 {
 byte[] srBuffer = new byte[2];
    F.read(srBuffer);
    short Result = ByteBuffer.wrap(srBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    return Result;
  }
catch(Exception d)
  {
  return 0;
  }
}

//------------------------------------------------------------------------------------------
//Return a Java Short from the DataInput stream
//------------------------------------------------------------------------------------------
public static short getShort(RandomAccessFile F2)
{
// Static variant for another open file, positioned by the caller.
try
  {
byte[] Buffer = new byte[2];

F2.read(Buffer);
short Result = ByteBuffer.wrap(Buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
return Result;
  }
catch(Exception d)
  {
  return 0;
  }
}

//------------------------------------------------------------------------------------------
//Write a Java Short to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putShort(int iRecord, int iOffset, short pValue)
{
// Little-endian, matching getShort(int, int).
ByteBuffer.wrap(ARShortBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort(pValue);

if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.write(ARShortBuffer);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putShort: " + d.toString());
    }
  }
else
  {
  WriteBuffer.addData(iRecord, iOffset, ARShortBuffer);
  }
}

//------------------------------------------------------------------------------------------
//Write a Java Short to a DataOutput stream
//------------------------------------------------------------------------------------------
public static void putShort(RandomAccessFile F2, short pValue)
{
// Static variant for another open file at its current pointer.
try
  {
  byte[] Buffer = new byte[2];
  ByteBuffer.wrap(Buffer).order(ByteOrder.LITTLE_ENDIAN).putShort(pValue);
  F2.write(Buffer);
  }
catch(Exception d)
  {
  System.out.println(d.toString());
  }
}

//------------------------------------------------------------------------------------------
// Return a long integer value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized long getLong(int iRecord, int iOffset)
{
long Result=(long)0;
int iSeekLoc = getBufferOffset(iRecord, iOffset);
// Type 21 stores milliseconds since the epoch as 8 little-endian bytes.
Result = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getLong(iSeekLoc);
return Result;
}

//------------------------------------------------------------------------------------------
//Write a long integer value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putLong(int iRecord, int iOffset, long pValue)
{
ByteBuffer.wrap(ARLongBuffer).order(ByteOrder.LITTLE_ENDIAN).putLong(pValue);

if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.write(ARLongBuffer);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putLong: " + d.toString());
    }
  }
else
  {
  WriteBuffer.addData(iRecord, iOffset, ARLongBuffer);
  }
}

//------------------------------------------------------------------------------------------
//Return a single precision floating point value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized float getFloat(int iRecord, int iOffset)
{
float Result=0;

int iSeekLoc = getBufferOffset(iRecord, iOffset);
// Four little-endian bytes interpreted as an IEEE float.
Result = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getFloat(iSeekLoc);
return Result;
}

//------------------------------------------------------------------------------------------
// Return a single precision floating point value read at the current file position
//------------------------------------------------------------------------------------------
public synchronized float getFloat()
{
// Reads 4 bytes at the current file pointer and advances it; errors print a message and give 0.
try
  {

    byte[] srBuffer = new byte[4];
        F.read(srBuffer);
    float Result = ByteBuffer.wrap(srBuffer).order(ByteOrder.LITTLE_ENDIAN).getFloat(0);
    return Result;
  }
catch(Exception d)
  {
  System.out.println("TBinaryFile.putFloat: " + d.toString());
  return 0;
  }
}

//------------------------------------------------------------------------------------------
//Return a single precision floating point value from the DataInput stream
//------------------------------------------------------------------------------------------
public static float getFloat(RandomAccessFile F2)
{
// Static variant reading at the other file's current pointer.
try
  {
byte[] Buffer = new byte[4];

F2.read(Buffer);
float Result = ByteBuffer.wrap(Buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat(0);
return Result;
  }
catch(Exception d)
  {
  System.out.println(d.toString());
  return 0;
  }
}

//------------------------------------------------------------------------------------------
//Write a single precision floating point value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putFloat(int iRecord, int iOffset, float pValue)
{
// Encodes into the shared ARFloatBuffer, copied when queued.
ByteBuffer.wrap(ARFloatBuffer).order(ByteOrder.LITTLE_ENDIAN).putFloat(pValue);

if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.write(ARFloatBuffer);
    }
  catch(Exception d)
    {
    System.out.println(d.toString());
    }
  }
else
  {
  WriteBuffer.addData(iRecord, iOffset, ARFloatBuffer);
  }
}

//------------------------------------------------------------------------------------------
//Write a single precision floating point value to a DataOutput stream
//------------------------------------------------------------------------------------------
public static void putFloat(RandomAccessFile F2,float pValue)
{
// Static variant writing 4 little-endian bytes at the other file's current pointer.
try
  {
byte[] Buffer = new byte[4];

ByteBuffer.wrap(Buffer).order(ByteOrder.LITTLE_ENDIAN).putFloat(pValue);

F2.write(Buffer);
  }
catch(Exception d)
  {
  System.out.println(d.toString());
  }
}

/**
 * Computes 2 to the power exp by repeated doubling, taking the reciprocal for negative exponents:
 * twoto(-3) = 1/8 = 0.125.
 */
private synchronized double twoto(int exp)
{
  try
  {
    double result = 1;
    for (int i=1;i<=Math.abs(exp);i++)
    {
      result = result * 2;
    }

    if (exp<0) result = 1/result;
    return result;
  }
  catch (Exception E)
  {
    return 0.;
  }
}


//------------------------------------------------------------------------------------------
// Return a 6 byte Pascal real value from the DataInput stream
//------------------------------------------------------------------------------------------
public synchronized double getReal(int iRecord, int iOffset)
{
boolean Debug = false;

int iSeekLoc = getBufferOffset(iRecord, iOffset);

// Bytes are taken as 0 to 255: a negative Java byte b becomes 128 + (b & 0x7F), so -1 becomes 255.
int[] ar = new int[6];
for (int i=0;i<6;i++)
 {
 ar[i] = (int)FileBuffer[iSeekLoc+i];
 if (ar[i]<0)
   {
   ar[i] = 128 + (int)(FileBuffer[iSeekLoc+i]&0x7F);
   }
 if (Debug)
   {
   System.out.print("ar[" + i + "]=" + ar[i] + "  ");
   }
 }

if (Debug)
  {
  System.out.println();
  }

double c = (double)1/256;

if (Debug)
  {
  System.out.println("c=" + c);
  }

double f = 0.; 

// An exponent byte of 0 means the value 0 whatever the other bytes hold.
if (ar[0]==0)
  {
  f = 0.;
  }
else
  {
  // Mantissa is 1 plus a 39-bit fraction whose top 7 bits are the low bits of byte 5, followed by
  // bytes 4 down to 1; byte 5 = 0x40 with bytes 1 to 4 zero gives a fraction of 0.5 and f = 1.5.
  f=1+2*(((((((ar[1]*c)+ar[2])*c)+ar[3])*c)+ar[4])*c+(ar[5]&0x7F))*c;

  if (Debug)
    {
    System.out.println("x=" + f);
    }

  // The high bit of byte 5 is the sign.
  if (ar[5]>0x7F)
    {
    f=-f;
    }

  // Byte 0 is the exponent with bias 129: 129 scales by 1 and 130 by 2, so bytes 81 00 00 00 00 C0
  // give -1.5.
  f=f*twoto((short)ar[0]-129);
  }

if (Debug)
 {
 System.out.println("Num1=" + f);
 }
return f;
}

//------------------------------------------------------------------------------------------
// Write a 6 byte Pascal real value to a DataOutput stream
//------------------------------------------------------------------------------------------
public synchronized void putReal(int iRecord, int iOffset, double pValue)
{
boolean Debug=false;
short[] arReal = new short[6];
byte[] arX = new byte[8];
int[] arX2 = new int[8];
short[] arT4 = new short[4];
byte[] arByte = new byte[6];

// copy the valuebuffer to an array of 8 bytes
ByteBuffer.wrap(arX).order(ByteOrder.LITTLE_ENDIAN).putDouble(0,pValue);

// convert it to 4 shortents in array ArT4
ShortBuffer ShBuffer = ByteBuffer.wrap(arX).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
// arT4[3] is the top 16 bits of the double, from which the exponent is taken below.
arT4[0] = ShBuffer.get(0);
arT4[1] = ShBuffer.get(1);
arT4[2] = ShBuffer.get(2);
arT4[3] = ShBuffer.get(3);

// convert arX to integers
for (short i=0;i<8;i++)
  {
  arX2[i] = (int)arX[i];
  if (arX2[i]<0)
    {
    arX2[i] = 128 + (int)(arX[i]&0x7F);
    }
  }

if (Debug)
  {
  for (short i=0;i<8;i++) System.out.print("ArX[" + i + "]=" + arX[i] + ", ");
  System.out.println();
  for (short i=0;i<8;i++) System.out.print("ArX2[" + i + "]=" + arX2[i] + ", ");
  System.out.println();
  for (short i=0;i<4;i++) System.out.print("ArT4[" + i + "]=" + arT4[i] + ", ");
  System.out.println();
  }

for (short i=0;i<6;i++)
  {
  arReal[i]=0;
  }

// Zero, and any value whose exponent is out of range, stay as six zero bytes, which getReal reads
// as 0.
if (pValue!=0.)
  {
  // 894 is 1023 - 129, moving from the double's exponent bias to the real's; 1.0 has double
  // exponent 1023 and gets real exponent byte 129.
  int biasbase = 894;
  int BinaryExponent = (arT4[3]>>4)&0x7FF;
  // Double exponents 894 to 1149 map to real exponent bytes 0 to 255.
  if (BinaryExponent<biasbase || BinaryExponent>(biasbase + 255))
    {
    //Exponent out of range for a real, the value stays zero
    }
  else
    {
    arReal[0] = (short)((int)BinaryExponent-biasbase);

    // Each real byte takes the low 5 bits of double byte i+1 shifted up 3 and the top 3 bits of
    // byte i, i.e. the double fraction shifted left by 3; the lowest 13 fraction bits are dropped,
    // not rounded.
    for (short i=5;i>0;i--)
      {
      int FirstPart = arX2[i+1];
      if (FirstPart<0)
        {
        FirstPart = 128 + (int)(arX2[i+1]&0x7F);
        }

      int SecondPart = arX2[i];
      if (FirstPart<0)
        {
        SecondPart = 128 + (int)(arX2[i]&0x7F);
        } 

      arReal[i] = (short)((FirstPart * 8&248)|(SecondPart/32&7));
      }

    // Bit 7 of byte 5 receives the sign, replacing the exponent bit that the shift placed there.
    if (pValue<0.)
      {
      arReal[5]|=(1<<7);
      }
    else
      {
      arReal[5]&=(~(1<<7));
      }

    }
  }

// Narrowing keeps the low 8 bits of each short, giving the 6 stored bytes.
for (short i=0;i<6;i++) arByte[i]=(byte)arReal[i];

if (Debug)
  {
  for (short i=0;i<6;i++) System.out.print("arReal[" + i + "]=" + arReal[i] + ", ");
  for (short i=0;i<6;i++) System.out.print("arByte[" + i + "]=" + arByte[i] + ", ");
  System.out.println();
  }

if (WriteBuffer == null)
  {
  try
    {
    setWriteOffset(iRecord, iOffset);
    F.write(arByte);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putReal: " + d.toString());
    }
  }
else
  {
  WriteBuffer.addData(iRecord, iOffset, arByte);
  }
}

//---------------------------------------------------------------------------------------------------------------------------------
// Return a double precision floating point value from the DataInput stream
//---------------------------------------------------------------------------------------------------------------------------------
public synchronized double getDouble(int iRecord, int iOffset)
{
double Result=0;

int iSeekLoc = getBufferOffset(iRecord, iOffset);
// Eight little-endian bytes interpreted as an IEEE double.
Result = ByteBuffer.wrap(FileBuffer).order(ByteOrder.LITTLE_ENDIAN).getDouble(iSeekLoc);
return Result;
}

//---------------------------------------------------------------------------------------------------------------------------------
// Write a double precision floating point value to a DataOutput stream
//---------------------------------------------------------------------------------------------------------------------------------
public synchronized void putDouble(int iRecord, int iOffset, double pValue)
{
// Encodes into the shared ARDoubleBuffer, copied when queued.
ByteBuffer.wrap(ARDoubleBuffer).order(ByteOrder.LITTLE_ENDIAN).putDouble(pValue);

if (WriteBuffer == null)
  {
  setWriteOffset(iRecord, iOffset);
  try
    {
    F.write(ARDoubleBuffer);
    }
  catch(Exception d)
    {
    System.out.println("TBinaryFile.putDouble: " + d.toString());
    }
  }
else
  {
  WriteBuffer.addData(iRecord, iOffset, ARDoubleBuffer);
  }
}

//---------------------------------------------------------------------------------------------------------------------------------
//Swap the contents of the two records
//---------------------------------------------------------------------------------------------------------------------------------
public synchronized void swapRecords(int RecA, int RecB)
{
TDriverStructRecord DSR;
Object Obj1;
// Swaps value by value through getField and putField, skipping virtual fields; each putField
// flushes the write buffer and drops caches, and records undo events while recording is on.
for (int i=0; i < DriverStruct.FieldColl.size(); i++)
  {
  DSR = (TDriverStructRecord)DriverStruct.FieldColl.get(i);
 if (!DSR.IsVirtual)
  {
  Obj1 = getField(DSR,RecA);
  putField(DSR,RecA,getField(DSR,RecB));
  putField(DSR,RecB,Obj1);
  }
  }
}

//---------------------------------------------------------------------------------------------------------------------------------
//Move undeleted records over deleted ones and truncate the file
//---------------------------------------------------------------------------------------------------------------------------------
public synchronized void packRecords(StringBuilder StatusMessage)
{
int RecALoc = 0;
int RecBLoc = 0;
int TopDeletedRecALoc = -1;
boolean Done = false;

 // Pack delete records
boolean RecordingOff = false;
System.out.println("Packing records: " + this.FileName);
if(undoManager!=null)
  {
  RecordingOff = undoManager.getUndoRecording();
  undoManager.setUndoRecording(false);
  undoManager.clear();
  }
int NumberOfRecords = getRecordCount();
// RecALoc walks forward; at a deleted record, RecBLoc searches ahead for the next live record to
// swap in. TopDeletedRecALoc ends as the last index holding a live record after the moves.
while (RecALoc<NumberOfRecords && !Done)
  {
  if (isDeleted(RecALoc, StatusMessage))
    {
    // RecBLoc never moves backwards, so records already skipped as deleted are not tested again.
    if (RecBLoc<=RecALoc) RecBLoc=RecALoc+1;
    while (RecBLoc<NumberOfRecords && isDeleted(RecBLoc, StatusMessage))
      {
      RecBLoc++;
      }
    if (RecBLoc<NumberOfRecords)
      {
      swapRecords(RecALoc, RecBLoc);
      TopDeletedRecALoc=RecALoc;
      RecALoc++;
      }
    else
      {
      // No live record remains after RecALoc, so everything from RecALoc on is deleted.
      Done = true;
      }
    }
  else
    {
    TopDeletedRecALoc=RecALoc;
    RecALoc++;
    }
  // Yields on each step to let other threads run during a long pack.
  Thread.currentThread().yield();
  }

// Truncates only if the record count did not change while packing. Example: live, deleted, live,
// deleted: record 2 moves into 1, the last live index is 1, and the file is cut to HeaderSize + 2
// × RecordSize; with every record deleted the index stays -1 and only the header remains.
if(NumberOfRecords==getRecordCount())
  {
  try
    {
    clearBuffer();
    F.setLength(HeaderSize + (TopDeletedRecALoc + 1)*RecordSize);
    // Recounted after truncation so RecordCount matches the shorter file.
    RecordCount = initializeRecordCount();
    }
  catch (Exception e)
    {
    System.out.println("Exception in packRecords: " + e.toString());
    }
  }

if(undoManager!=null)
  {
  undoManager.setUndoRecording(RecordingOff);
  }
}

//------------------------------------------------------------------------------------------
// A single buffered write request, ordered by its position in the file
//------------------------------------------------------------------------------------------
private class TWriteBufferObj implements Comparable
{
/**
 * Record, offset within the record, and a private copy of the bytes to write there.
 */
int iRecord;
int iOffset;
byte[] arData;

TWriteBufferObj(int iRecord_In, int iOffset_In, byte[] arData_In)
{
  iRecord=iRecord_In;
  iOffset=iOffset_In;
  // Copying lets the caller's shared conversion arrays be reused right after addData.
  arData = new byte[arData_In.length];
  System.arraycopy(arData_In,0,arData,0,arData_In.length);
}

public int getDataSize()
{
return arData.length;
}

public int getFileOffset()
{
// Absolute byte position in the file, used for sorting, merging and the record count.
return HeaderSize + iRecord * RecordSize + iOffset;
}

/**
 * Orders entries by starting file offset only; two writes at the same start compare equal whatever
 * their lengths.
 */
public int compareTo(Object rhs)
{
int Loc1 = getFileOffset();
int Loc2 = ((TWriteBufferObj)rhs).getFileOffset();
if (Loc1<Loc2)
  {
  return -1;
  }
else
  {
  if (Loc1>Loc2)
    {
    return 1;
    }
  else
    {
    return 0;
    }
  }
}

public String toString()
{
String Result = "Record: " + iRecord + " Offset: " + iOffset + " Data len: " + arData.length;
return Result;
}
}

//------------------------------------------------------------------------------------------
// This class is used to buffer write requests.  When a value is written it is cached
// until commitWrites physically writes it to the file
//------------------------------------------------------------------------------------------
private class TWriteBuffer
{
/**
 * Kept sorted by file offset with at most one entry per start offset.
 */
ArrayList arBufferedWrites;

public TWriteBuffer()
{
arBufferedWrites = new ArrayList();
}

public void addData(int iRecord, int iOffset, byte[] arData)
{
TWriteBufferObj NewNode = new TWriteBufferObj(iRecord, iOffset, arData);
// binarySearch returns -(insertion point) - 1 when absent, so Math.abs(Position + 1) is the
// insertion point: -3 inserts at index 2.
int Position = Collections.binarySearch(arBufferedWrites, NewNode);
if (Position < 0)
  {
  arBufferedWrites.add( Math.abs(Position+1), NewNode);
  }
 else
   {
   // An entry with the same start offset is overwritten in place with the newer bytes; only the
   // new arData.length bytes are copied, so a shorter new write keeps the old entry's tail.
   System.arraycopy(arData,0,((TWriteBufferObj)arBufferedWrites.get(Position)).arData,0,arData.length);
   }
}

public void commitWrites()
{
boolean Debug = false;
boolean bWriteOccured = false;
if (arBufferedWrites.size()==0) return;
// Read-only drivers print a warning and return, leaving the queued entries in the list.
if (!IsWriteable)
  {
  if (arBufferedWrites.size()>0)
    {
    System.out.println("TBinaryFile commitWrites DriverID:" + AppDriversObject.DriverID + " is read-only count=" + arBufferedWrites.size());
    (new Throwable()).printStackTrace();
    }
  return;
  }

Date StartTime=new Date();
countCommitWrite++;
// Contiguous entries are merged into a 32 KB block so each run costs one seek and one write.
byte[] arData = new byte[32*1024];
// Starting at HeaderSize with size 0 means a first entry exactly at the header end joins the empty
// block; any other first entry starts a new block.
int StartOfBuffer = HeaderSize;
int SizeOfBuffer = 0;

if (Debug) System.out.println("commitWrites. Count=" + arBufferedWrites.size());

TWriteBufferObj WriteBufferObj;

boolean AbortCommit = false; //true when we get an error that prevents further writes from the commit
for (int i=0; (!AbortCommit) && i<arBufferedWrites.size();i++)
  {
  WriteBufferObj = (TWriteBufferObj)arBufferedWrites.get(i);

  int NewRecordLoc = WriteBufferObj.getFileOffset();
  // Example with header 128: entries at 128 (4 bytes), 132 (2 bytes) and 200 (8 bytes) produce a
  // 6-byte write at 128 and an 8-byte write at 200; entries that overlap rather than touch are
  // written separately in offset order.
  if ((StartOfBuffer + SizeOfBuffer) == NewRecordLoc && (SizeOfBuffer + WriteBufferObj.getDataSize()) < arData.length) //Look for a contiguous block of records and If adding them to the buffer does not overrun the buffer
    {
    System.arraycopy(WriteBufferObj.arData,0,arData,SizeOfBuffer,WriteBufferObj.arData.length);
    SizeOfBuffer += WriteBufferObj.arData.length;
    }
  else //Add the next block of records and write it to disk
    {
    //Write the previous Buffer since it will be replace in the next lines of code
    if (SizeOfBuffer>0)
      {
      try
        {
        if (Debug) System.out.println("Writing " + SizeOfBuffer + " bytes at " + StartOfBuffer);
        F.seek(StartOfBuffer);
        F.write(arData,0,SizeOfBuffer);
        countBufferedWrites++;
        bWriteOccured = true;
        }
      catch(Exception d)
        {
        if (Debug) System.out.println("Error in TBinaryFile commitWrites1: " + d.toString());
        // A failed write stops the loop; the current entry still becomes the final block written
        // below, and later entries are discarded when the list is cleared.
        AbortCommit = true;
        (new Throwable()).printStackTrace();
        }
      }

     //Start the new buffer
     System.arraycopy(WriteBufferObj.arData,0,arData,0,WriteBufferObj.arData.length);
     StartOfBuffer = NewRecordLoc;
     SizeOfBuffer = WriteBufferObj.arData.length;
    }
  }

  if (Debug) System.out.println("writing remaining data byte=" +  SizeOfBuffer);
  //Write the last buffer to disk
  if (SizeOfBuffer>0)
    {
    try
      {
      if (Debug) System.out.println("Writing " + SizeOfBuffer + " bytes at " + StartOfBuffer);
      F.seek(StartOfBuffer);
      F.write(arData,0,SizeOfBuffer);
  countBufferedWrites++;
      bWriteOccured = true;
      }
    catch(Exception d)
      {
      System.out.println("Error in TBinaryFile commitWrites2: " + d.toString() + " Filename=" + FileName);
      (new Throwable()).printStackTrace();
      }
    }
   // The list is emptied before clearBuffer runs, because clearBuffer calls back into
   // commitWrites, which then returns at once on the empty list.
   arBufferedWrites.clear();

   // Cached values and the read window are dropped only when something reached the disk.
   if (bWriteOccured)
     {
     hashedFields.clear();
     HashEmpty = true;
     clearBuffer();  //Any buffer FileField is caching is out of date now that values have been written to the disk
     }

  PerformanceMark.cWriteMs += ((new Date()).getTime()-StartTime.getTime());
}
}
}
