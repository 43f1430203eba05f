package drivers.files;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import performance.TPerformanceFileMark;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

/**
 * The record layout (RecordSize, and DriverStruct with each field's Offset, FieldType and
 * ArraySize) is inherited, and this class supplies only the storage and the byte conversions.
 */
public class TBinaryBuffer extends TAbstractDriver implements TDriverInterface  {

    /**
     * The shared application window, used here only to log the failure in writeBufferToFile.
     */
    private static TMainWin MainWin=Aspect.MainWin;
    private boolean Debug;
    /**
     * Record n occupies bytes n*RecordSize up to (n+1)*RecordSize. Capacity can exceed
     * cRecords*RecordSize because growth adds room for RecsToAllocate records at a time.
     */
    public byte[] arBuffer;
    private GregorianCalendar calendar;
    /**
     * The logical record count. getWriteOffset raises it to cover any record written, packRecords
     * lowers it, and uncached getField reads at or past it return null.
     */
    public int cRecords;
    /**
     * Cached values keyed by record number, a bar, and the field's FullID. getField and putField
     * fill it only when BufferOn is set and the field's NoBuffer is false.
     */
    private Hashtable hashedFields;
    /**
     * Becomes false once an entry is put, which lets putField skip replacing a cache that is
     * already empty.
     */
    private boolean HashEmpty;
    /**
     * The number of records of headroom added whenever the array has to grow.
     */
    private int RecsToAllocate;

    public TBinaryBuffer(TApplication autom, TAppDriversObject DriversParams, int runMode, boolean
                          PropSubscribeTableLocks) {
        super(autom, DriversParams, runMode, PropSubscribeTableLocks);
        Debug= TMainWin.Application.getTokenValueAsBool("DebugTBinaryBuffer");
        arBuffer=null;
        // A scratch calendar that putField reuses to split a Date before putDate; the synchronized
        // methods keep two writes from using it at once.
        calendar=new GregorianCalendar();
        cRecords=0;
        hashedFields = new Hashtable();
        HashEmpty=true;
        RecsToAllocate=100;

        // Only modes 0 and 1 set IsWriteable; for any other runMode this constructor leaves it
        // unchanged.
        switch (runMode) {
            case 0: // read only
                IsWriteable=false;
                break;
            case 1: // read/write
                IsWriteable=true;
                break;
        } // switch

        // Registers a per-driver performance mark whose read and write counters and millisecond
        // totals are updated by getField and putField.
        PerformanceMark = new TPerformanceFileMark("TBinaryBuffer",AppDriversObject.DriverID.toString(),AppDriversObject.FileName.toString(),AppDriversObject.DriverParams);
        TFormulaEvaluator.Performance.addMark(PerformanceMark);

        // Starts with room for exactly one record; initializeNewRecord and later writes grow it.
        arBuffer= new byte[RecordSize];
    } // constructor

    // =======================================
    // TAbstractDriver implementation
    // =======================================
    public synchronized void dispose() {
        // Empties the field cache after the base disposal; arBuffer itself is not released here.
        super.dispose();
        clearBuffer();
    }
    /**
     * These return fixed answers: the buffer is always reported valid, and the three file hooks
     * below only return 0 or true.
     */
    public  synchronized boolean isValid() { return true; }

    public synchronized int makeEditableFile() throws IOException {  return 0; } // make file editable
    public  synchronized int updateSourceFile() {  return 0; }
    public synchronized boolean verifySaveChanges() { return true; }
    // =======================
    // Implemented interface:
    // =======================
    public synchronized void   f_create() {
        // Resets to a zero-length array rather than null, so initializeNewRecord (which rejects
        // only null) still works, and the first write grows the array from scratch to
        // (record+100)*RecordSize.
        arBuffer= new byte[0];
        cRecords=0;
        clearBuffer();
    }
    public synchronized int getRecordCount() { return cRecords;  }
    /**
     * Returns -1 when there is no array. Otherwise it makes room, lets the base class pick the new
     * record index, and raises cRecords to include that index.
     */
    public synchronized int initializeNewRecord(boolean PropAdding) {
        if (arBuffer==null) {  return(-1); }
        // With RecordSize 10, cRecords 99 and a 1000-byte array, the test gives 100*10 >= 1000, so
        // the array grows to (99+100)*10 = 1990 bytes.
        if (((cRecords+1)*RecordSize) >= arBuffer.length ) {
            // Expand array
            arBuffer =  (byte[])utility.charutil.arrayGrow(arBuffer,((cRecords+RecsToAllocate)*RecordSize));
        }

        int cRecOld=super.initializeNewRecord( PropAdding );
        // The base returns the index it set up; cRecords only rises here, so reinitializing an
        // existing index never shrinks the count.
        cRecords=Math.max(cRecords,cRecOld+1);
        return cRecOld;
    } // initializeNewRecord
    /**
     * Writes only the first getRecordCount()*RecordSize bytes, not the spare capacity. Returns 1
     * on success, or 0 after logging any exception.
     */
    public synchronized int writeBufferToFile(String filename, boolean append) {
        RandomAccessFile outf = null;
        try {
                // Mode "rwd" creates the file if it is absent and makes each write reach the
                // storage device before returning.
                outf = new RandomAccessFile(filename,"rwd");
                // Without append the data is written from offset 0, and any bytes of a longer
                // existing file that lie beyond it remain as they were.
                if (append) {
                    outf.seek(outf.length());
                }
                outf.write(arBuffer, 0, getRecordCount()*RecordSize);
                outf.close();
        } catch (Exception e) {
            MainWin.appendToLog("TBinaryBuffer", "writeBufferToFile", Thread.currentThread(),e,4,"Error writing file:"+filename);
            return 0;
        } finally {
            if (outf != null) {
                try { outf.close(); } catch (IOException e) { }
            }
        }
        return 1;
    }
    // ==========================
    // Implementation details:
    // ==========================
    public synchronized int getReadOffset(int iCurRecord, int iFieldOffset) {
        // Example: record 3, RecordSize 20 and field offset 4 give 3*20+4 = 64. There is no bounds
        // check here, so a read past the array end throws from the array or ByteBuffer access in
        // the typed getter.
        return iCurRecord*RecordSize+iFieldOffset;
    }   // return the buffer offset of a given field
    /**
     * Every put helper uses this before writing, so writing any field of a record both makes room
     * for that record and counts it.
     */
    public synchronized int getWriteOffset(int iCurRecord, int iFieldOffset) {
        int iOut=getReadOffset(iCurRecord, iFieldOffset);

        // Only the field's first byte is tested. For example, with RecordSize 16 and an empty
        // array, writing record 5 at offset 8 gives 88 >= 0, so the array is grown to (5+100)*16 =
        // 1680 bytes.
        if (iOut >= arBuffer.length) {
            // Expand array
           arBuffer =  (byte[])utility.charutil.arrayGrow(arBuffer,((iCurRecord+RecsToAllocate)*RecordSize));
       }

        // For example, writing record 5 while cRecords is 2 makes the count 6, so records 2 to 4
        // join the count with whatever bytes they already hold.
        if (iCurRecord>=cRecords)  {
            cRecords=iCurRecord+1;
        }

        return  iOut;
    }   // return the buffer offset of a given field, growing the buffer if needed
    /**
     * Only the cache is reset; arBuffer and cRecords are untouched.
     */
    public synchronized void clearBuffer() {
        hashedFields.clear();
        HashEmpty=true;
    } // clear the field cache
    /**
     * Looks the name up in DriverStruct; a null definition makes the overload below return null.
     */
    public synchronized Object getField(String fname, int iCurRecord) {
        return getField(DriverStruct.getField(fname), iCurRecord );
    }  // return a field value by name
    /**
     * Token fields are read from the application and converted, bypassing the cache and the
     * counters. Other fields come from the cache when possible; otherwise they are decoded from
     * arBuffer by FieldType or, if calculated, computed by calculateField, and then cached.
     */
    public synchronized Object getField(TDriverStructRecord fDef, int iCurRecord) {
        if (fDef==null) return null;
        Object oOut=null;
        String sBufIndex=null;
        // Tokens
        if (fDef.IsToken) {
            StringBuilder sb=new StringBuilder();
            TMainWin.Application.getTokenValue(sb,fDef.ID);
            return  objectutil.convertStringToFieldType( fDef.FieldType,sb.toString(),0);
        }
        // The counters are bumped before the cache lookup, so cache hits also count as reads;
        // calculated fields add no bytes.
        PerformanceMark.cRead++;
        if (!fDef.IsCalculated) {
            PerformanceMark.cReadBytes+=fDef.DataSize*fDef.ArraySize;
        }
        Date dNow=new Date();

        // Hash value, do not recalculate

        if (BufferOn) { // hashing on
            // This key format is shared with putField, so a value just written is found here
            // without decoding.
            sBufIndex=Integer.toString(iCurRecord)+"|"+fDef.FullID;
            oOut=hashedFields.get(sBufIndex);
            // The cache is consulted before the record-count test below, and a hit still adds its
            // elapsed time to cReadMs.
            if (oOut!=null) {
                PerformanceMark.cCached++;
                PerformanceMark.cReadMs+=(int)(new Date().getTime() - dNow.getTime());
                return oOut; // return hashed result
            } // if  oOut!==null ... hashed calculation found
        }

        // Check for past end of file, and return null if not found
        if (iCurRecord>=getRecordCount()) {
            return null;
        }

        // Return physical value
        if ((fDef.IsVirtual) || (fDef.IsCalculated) ) {
            // Virtual field - do not calculate
        } else {
            // Each case reads at fDef.Offset within the record. Virtual or calculated fields skip
            // this switch, and an unknown code yields the string "Error", which is then cached
            // like any other value.
            switch (fDef.FieldType) {
                case 1: // 2 byte short value 0=false/1=true
                    oOut=new Boolean(getBool(iCurRecord, fDef.Offset));
                    break;
                case 2: // unsigned 1 byte num
                    oOut = new Integer(charutil.unsignedByteToInt(getByte(iCurRecord, fDef.Offset)));
                    break;
                case 4: // signed 2 byte num
                    oOut = new Integer(getShort(iCurRecord, fDef.Offset));
                    break;
                case 6: // 4 byte num
                    oOut = new Integer(getInt(iCurRecord, fDef.Offset));
                    break;
                case 5: // unsigned 2 byte num
                    oOut = new Integer(charutil.unsignedShortToInt(getShort(iCurRecord, fDef.Offset)));
                    break;
                case 7: // 4 byte num
                    oOut = new Integer(getInt(iCurRecord, fDef.Offset));
                    break;
                case 8: // 4byte real
                    oOut = new Float(getFloat(iCurRecord, fDef.Offset));
                    break;
                case 9: // 8byte signed real
                    oOut = new Double(getDouble(iCurRecord, fDef.Offset));
                    break;
                case 12: // 6 byte base 2 real
                    oOut = new Double(getReal(iCurRecord, fDef.Offset));
                    break;
                case 10:
                case 13:
                case 18: // six shorts: year, month, day, hour, minute, second
                    // getDate never returns null. An invalid stored date comes back as a cleared
                    // calendar, so the Date built here is then the start of 1970 in the calendar's
                    // time zone.
                    GregorianCalendar calValue=getDate(iCurRecord, fDef.Offset);
                    oOut=new Date(calValue.getTimeInMillis());
                    break;
                case 11:
                case 15: // length prefixed string
                    StringBuilder sb=new StringBuilder();
                    // ArraySize is the whole field width including the length byte; getPString
                    // caps the length at ArraySize-1.
                    oOut =  new String(getPString(sb,iCurRecord, fDef.Offset,fDef.ArraySize));
                    break;
                case 22: // binary data
                    sb=new StringBuilder();
                    oOut =  new String(getBinaryData(sb,iCurRecord, fDef.Offset,fDef.ArraySize));
                    break;
                case 3:
                case 20:
                case 24: // fixed length string
                    sb=new StringBuilder();
                    // The read stops at the first NUL, so a zero-padded field reads back without
                    // its padding.
                    oOut =  new String(getChars(sb,iCurRecord, fDef.Offset,fDef.ArraySize));
                    break;
                case 26: // encrypted fixed length string
                    sb=new StringBuilder();
                    oOut =  new String(getChars(sb,iCurRecord, fDef.Offset,fDef.ArraySize));
                    // Blank values are returned as read, without decryption, matching putField,
                    // which does not encrypt blank input.
                    if (oOut!=null) if (((String) oOut).trim().length()>0) {
                            oOut=charutil.decrypt((String) oOut, "");
                    }
                    break;
                case 16: // single bit of a byte
                    byte btVal= getByte(iCurRecord, fDef.Offset);
                    // Rebuilds the unsigned value 0..255: byte -126 (0x82) gives 2 | 128 = 130.
                    int i = (btVal & 127);
                    if (btVal < 0) i |= 128;
                    // ArrayIndex modulo 8 picks the bit, so ArrayIndex 10 tests bit 2 (mask 4).
                    // For 130 that bit is clear, so the result is false.
                    if ( (i & (1<<(fDef.ArrayIndex % 8)) ) >0) {
                        oOut=new Boolean("true");
                    } else {
                        oOut=new Boolean("false");
                    }
                    break;
                case 19: // single byte value 0=false
                    oOut=new Boolean(getBoolean(iCurRecord, fDef.Offset));
                    break;
                case 21: // 8 byte milliseconds
                    oOut=new Date(getLong(iCurRecord, fDef.Offset));
                    break;
                case 25: // single character 'N'/'n'=false
                    oOut=new Boolean(getBoolYN(iCurRecord, fDef.Offset));
                    break;
                default:
                    oOut = new String("Error");
            }
        }

        // A calculated field is evaluated again on every read that misses the cache.
        if (fDef.IsCalculated) {
            oOut=calculateField(fDef,iCurRecord);
        }

        // Only non-null results are cached, and fields marked NoBuffer are always decoded again.
        if ((BufferOn) && (oOut!=null) ) {
            if (fDef.NoBuffer==false) {
                // The cache is bounded by emptying it entirely once it holds more than 40000
                // entries.
                if (hashedFields.size()>40000) {
                    hashedFields.clear();
                }
                hashedFields.put(sBufIndex,oOut);
                HashEmpty=false;
            }
        }
        PerformanceMark.cReadMs+=(int)(new Date().getTime() - dNow.getTime());

        return oOut;
    } // return a field value
    public synchronized Object getFieldForTable(TDriverStructRecord fDef, int iCurRecord) {
        return getField(fDef, iCurRecord );
    } // return a field value
    public synchronized int putField(String fname, int iCurRecord, Object oInData) {
        return putField(DriverStruct.getField(fname), iCurRecord, oInData);
    } // write a field value by name
    /**
     * Returns 1 for tokens and after a write, and 0 for virtual fields, null data or a type
     * rejected by an instanceof test. A non-token write records an undo event, sets Modified, and
     * replaces a non-empty cache so that it holds only the value just written.
     */
    public synchronized int putField(TDriverStructRecord fDef, int iCurRecord, Object oInData) { // write a field value returns 1/success
        // Write Token
        if (fDef.IsToken) {
            String sValue = objectutil.convertFieldTypeToString(fDef.FieldType, oInData);
            TMainWin.Application.setTokenValue(fDef.ID,sValue);
            return 1;
        }
        if (fDef.IsVirtual) {
            return 0;
        }
        if (oInData==null) {
            return 0;
        }
        PerformanceMark.cWrite++;
        PerformanceMark.cWriteBytes+=fDef.DataSize*fDef.ArraySize;

        Date dNow=new Date();
        // The old value is read through getField first so the undo event carries it; a record past
        // cRecords gives null as the old value. Whatever that read caches is discarded by the
        // cache replacement after the write.
        recordUndoEvent(fDef,iCurRecord, getField(fDef, iCurRecord), oInData);
        switch (fDef.FieldType) {
            case 1: // 2 byte short value 0=false/1=true
                putBool(iCurRecord,fDef.Offset,(Boolean) oInData);
                break;
            case 2: //  unsigned 1 byte num
                // Integer.byteValue keeps the low 8 bits, so 300 is stored as 44.
                putByte(iCurRecord, fDef.Offset, ((Integer ) oInData).byteValue());
                break;
            case 4: // signed 2 byte num
            case 5: // unsigned 2 byte num ( 0 - 65k )
                if (!(oInData instanceof Integer)) {
                    System.out.println("Class cast error writing field: " + fDef.FullID);
                    return 0;
                } else
                putShort(iCurRecord, fDef.Offset, ((Integer ) oInData).shortValue());
                break;
            case 6: // 4 byte num
            case 7: // 4 byte num
                // Auto-unboxing, so oInData must be an Integer here.
                putInt(iCurRecord, fDef.Offset, (Integer ) oInData);
                break;
            case 8: // 4byte real
                // A Double is narrowed to float precision; an Integer or a Short is widened to
                // float.
                if (oInData instanceof Double) {
                    putFloat(iCurRecord,fDef.Offset,((Double)oInData).floatValue());
                } else if (oInData instanceof Float) {
                    putFloat(iCurRecord, fDef.Offset, (Float) oInData);
                } else if (oInData instanceof Integer) {
                    putFloat(iCurRecord, fDef.Offset, ((Integer) oInData).floatValue());
                } else if (oInData instanceof Short) {
                    putFloat(iCurRecord, fDef.Offset, ((Short) oInData).floatValue());
                }
                break;
            case 9: // 8byte signed real
                putDouble(iCurRecord,fDef.Offset,(Double)oInData);
                break;
            case 12: // 6 byte base 2 real
                putReal(iCurRecord,fDef.Offset,(Double)oInData);
                break;
            case 10:
            case 13:
            case 18: // six shorts: year, month, day, hour, minute, second
                // putDate stores the month plus one and getDate subtracts it again, so months
                // appear as 1 to 12 in the buffer.
                calendar.setTime((Date) oInData);
                putDate(iCurRecord,fDef.Offset,calendar);
                break;
            case 11:
            case 15: // length prefixed string
                // A string longer than ArraySize-1 bytes is cut to fit after the length byte.
                putPString(iCurRecord,fDef.Offset,(String)oInData,fDef.ArraySize);
                break;
            case 3:
            case 24: // fixed length string
                if (!(oInData instanceof String)) {
                    System.out.println("Class cast error writing field: " + fDef.FullID);
                    return 0;
                } else
                putChars(iCurRecord,fDef.Offset,(String)oInData,fDef.ArraySize);
                break;
            case 20: // fixed length string
                putChars(iCurRecord,fDef.Offset,(String)oInData,fDef.ArraySize);
                break;
            case 22: // binary data
                putBinaryData(iCurRecord,fDef.Offset,(String)oInData,fDef.ArraySize);
                break;
            case 26: // encrypted fixed length string
                if (!(oInData instanceof String)) {
                    System.out.println("Class cast error writing field: " + fDef.FullID);
                    return 0;
                } else {
                    String val = (String) oInData;
                    if (val.trim().length() > 0) {
                        val = charutil.encrypt(val, "");
                    }
                    putChars(iCurRecord, fDef.Offset, val, fDef.ArraySize);
                }
                break;
            case 16: // single bit of a byte
                byte btVal= getByte(iCurRecord, fDef.Offset);
                int i = (btVal & 127);
                if (btVal < 0) i |= 128;
                // A read-modify-write of one shared byte that keeps the other seven bits. Stored
                // 0x82 with ArrayIndex 10 and true sets bit 2, giving 0x86.
                int bitNum=fDef.ArrayIndex % 8;
                if ( (Boolean) oInData) {
                    i |= (1<<bitNum); // turn on bit
                } else {
                    i &= ~(1<<bitNum);  // turn off bit
                }
                // Converts 0..255 back to a signed byte: 134 becomes 134 & 127 = 6 with the high
                // bit set, which is -122.
                btVal = (byte) (i & 127);
                if ((0x80 & i) > 0) { btVal |= 0x80; }
                putByte(iCurRecord, fDef.Offset,  btVal);
                break;
            case 19: // single byte value 0=false/1=true
                putBoolean(iCurRecord,fDef.Offset,(Boolean) oInData);
                break;
            case 21: // 8 byte milliseconds
                putLong(iCurRecord,fDef.Offset,((Date) oInData).getTime());
                break;
            case 25: // single character 'Y'/'N'
                putBoolYN(iCurRecord,fDef.Offset,(Boolean) oInData);
                break;
            default:
                System.out.println("Error in TBinaryBuffer.putField(" +  fDef.FullID + ")");
        }
        Modified=true;
        // calculated fields cached before may read the written value; a new table, since clear()
        // walks all the slots the cache has grown to, on every write
        if (!HashEmpty) {
            hashedFields = new Hashtable();
        }
        // put written value in the field cache
        if ((BufferOn) && (oInData!=null)) {
            if (fDef.NoBuffer==false) {
                if (hashedFields.size() > 20000) {
                    hashedFields.clear();
                }
                // Uses the same key as getField, so the next read of this record and field is
                // served from the cache.
                String sBufIndex = Integer.toString(iCurRecord) + "|" + fDef.FullID;
                hashedFields.put(sBufIndex, oInData);
                HashEmpty = false;
            }
        }
        PerformanceMark.cWriteMs+=(int)(new Date().getTime() - dNow.getTime());
        return 1;
    } // write a field value

    /**
     * Returns a fresh copy of RecordSize bytes; the record must lie inside arBuffer, since nothing
     * is grown here.
     */
    public synchronized byte[] getRecord(int iCurRecord) { // return a complete record for this buffer
        byte[] arBytes = new byte[RecordSize];
        System.arraycopy(arBuffer, iCurRecord*RecordSize, arBytes, 0, RecordSize);
        return arBytes;
    }
    /**
     * Copies arBytes.length bytes starting at the record's first byte. It does not grow arBuffer,
     * raise cRecords or update cached values for the record.
     */
    public synchronized void putRecord(int iCurRecord, byte[] arBytes) { // store a complete record in this buffer
        System.arraycopy(arBytes, 0 , arBuffer, iCurRecord*RecordSize,  arBytes.length);
    }
    /**
     * Any nonzero byte reads as true; putBoolean writes 1 or 0.
     */
    public synchronized boolean  getBoolean(int iRecordNum, int iFieldOffset) {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        if (arBuffer[iPos] == 0) {
            return false;
        } else {
            return true;
        }
    }
    public synchronized void  putBoolean(int iRecordNum, int iFieldOffset, boolean booVal)  {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        if (booVal) {
            arBuffer[iPos]=(byte) 1;
        } else {
            arBuffer[iPos]=(byte) 0;
        }
    }
    /**
     * Only 'N' and 'n' read as false; any other byte, including 0 or a space, reads as true.
     */
    public synchronized boolean  getBoolYN(int iRecordNum, int iFieldOffset) {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        int iCh = arBuffer[iPos];
        if ((char)iCh == 'N' || (char)iCh == 'n') {
            return false;
        } else {
            return true;
        }
    }
    public synchronized void  putBoolYN(int iRecordNum, int iFieldOffset, boolean booVal)  {
        int iCh;
        if (booVal) {
            iCh=(int) 'Y';
        } else {
            iCh=(int) 'N';
        }
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        arBuffer[iPos]=(byte) iCh;
    }
    /**
     * Reads a 2-byte little-endian short, where any nonzero value is true; the 0 that getShort
     * returns for an out-of-range position reads as false.
     */
    public synchronized boolean  getBool(int iRecordNum, int iFieldOffset) {
        short i=getShort(iRecordNum, iFieldOffset);
        if (i==0) {
            return false;
        } else {
            return true;
        }
    }
    public synchronized void putBool(int iRecordNum, int iFieldOffset, boolean b) {
        if (b) {
           putShort(iRecordNum,iFieldOffset,(short) 1);
        } else {
           putShort(iRecordNum,iFieldOffset,(short) 0);
        }
  }
    public synchronized byte getByte(int iRecordNum, int iFieldOffset)  {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        return arBuffer[iPos];
    }
    public synchronized void putByte(int iRecordNum, int iFieldOffset, byte iVal)  {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        arBuffer[iPos] = iVal;
    }
    public synchronized String getChars(StringBuilder sbOut, int iRecordNum, int iFieldOffset, int iArrayLen) {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        // Decodes iArrayLen bytes with the platform default charset.
        String sOut = new String(arBuffer, iPos, iArrayLen);
        // The first NUL ends the value, so the bytes 'A','B',0,'C' read as "AB".
        int iNull=sOut.indexOf(0);
        if (iNull>= 0) {
            sOut=sOut.substring(0,iNull);
        }
        return sOut;
    }
    /**
     * Writes the low 8 bits of each char, truncates at iArrayLen and NUL-pads the rest, so "AB" in
     * a 4-byte field becomes 'A','B',0,0.
     */
    public synchronized void putChars(int iRecordNum, int iFieldOffset, String strData, int iArrayLen) {
        if (strData==null) return;
        int iSize=strData.length();

        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        for (int i=0; i < iArrayLen; i++) {
            arBuffer[iPos+i]=0;
            if (i < iSize) {arBuffer[iPos+i]=(byte) strData.charAt(i);}
        }
    }
    public synchronized String getBinaryData(StringBuilder sbOut, int iRecordNum, int iFieldOffset, int iArrayLen) {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        sbOut.setLength(0);
        for (int i=0; i < iArrayLen; i++) {
            // Each byte is sign-extended, so bytes above 127 become chars 0xFF80 to 0xFFFF.
            // putBinaryData keeps only the low 8 bits of each char, so a value read here and
            // written back yields the same bytes, trailing zeros included.
            sbOut.append((char) arBuffer[iPos+i]);
        }
        return sbOut.toString();
    }
    /**
     * Uses the same layout as putChars: the low byte of each char, then zero padding up to
     * iArraySize.
     */
    public synchronized void putBinaryData(int iRecordNum, int iFieldOffset, String strData, int iArraySize) {
        if (strData==null) return;
        int iSize=strData.length();

        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        for (int i=0; i < iArraySize; i++) {
            arBuffer[iPos+i]=0;
            if (i<iSize) {
                arBuffer[iPos+i]=(byte) strData.charAt(i);
            } else {
                arBuffer[iPos+i]=0;
            }
        }
    }
    public synchronized String getPString(StringBuilder sbOut, int iRecordNum, int iFieldOffset, int iArrayLen) {
        String sOut;
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        // The first byte is the length, read unsigned, so byte -5 is taken as 251.
        int iSize = arBuffer[iPos];
        if (iSize<0) {
            iSize=iSize+256;
        }
        // The length is capped to the bytes after the prefix: a 21-byte field yields at most 20
        // characters, whatever the prefix says.
        if (iSize>iArrayLen-1) {
            iSize=iArrayLen-1;
        }

        sOut = new String(arBuffer, iPos + 1, iSize);
        charutil.strcpy(sbOut,sOut);
        return sOut;
    }
    /**
     * Builds the whole field image in ab and copies it in one step, so all iArrayLen bytes are
     * rewritten. For example, "Hello" in a 10-byte field gives 5, then 'H','e','l','l','o', then
     * four zero bytes.
     */
    public synchronized void putPString(int iRecordNum, int iFieldOffset,  String strData, int iArrayLen) {
        byte[] ab= new byte[iArrayLen];
        // Encodes with the platform default charset, so the length prefix counts bytes, not
        // characters.
        byte[] barr=strData.getBytes();
        int iSize=barr.length;
        // When the text does not fit, the prefix is iArrayLen itself and only iArrayLen-1 bytes
        // are stored: 12 bytes into a 10-byte field store prefix 10 and 9 bytes, which getPString
        // reads back as 9.
        ab[0] = (byte) iArrayLen;
        if (iSize<iArrayLen) {
          ab[0]=(byte) iSize;
        }
        for (int i=1; i < iArrayLen; i++) {
            ab[i]=0;
            if (i < iSize+1) {ab[i]=barr[i-1];}
        }
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        System.arraycopy(ab, 0, arBuffer, iPos, ab.length);
    }
    /**
     * Reads six little-endian shorts, clamps out-of-range parts, and builds a non-lenient
     * calendar; if the calendar still rejects the combination, it is cleared.
     */
    public synchronized GregorianCalendar getDate(int iRecordNum, int iFieldOffset){
        GregorianCalendar calOut = new GregorianCalendar();
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        short iYear=ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos);
        short iMonth=ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos + 2);
        short iDay=ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos + 4);
        short iHour=ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos + 6);
        short iMinute=ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos + 8);
        short iSecond=ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos + 10);

        // Check for legal range of integers
        if (iYear < 100 ) {
            if (iYear < 50 ) {
                iYear += 2000;
            } else {
                iYear += 1900;
            }
        }
        if (iYear < 0 ) { iYear = 0; }
        // Stored months are 1-based, so 1 becomes Calendar month 0 (January). A stored 13 becomes
        // 12 and is then reset to 0, and a stored 0 stays 0.
        if (iMonth > 0) iMonth--;
        if (iMonth > 11) { iMonth = 0; }
        if (iMonth < 0) { iMonth = 0; }
        // Days below 1 become 1; days beyond the month's length are left for the non-lenient check
        // below.
        if (iDay < 1) { iDay = 1; }

        // Out-of-range hours, minutes and seconds are reset to 0 rather than clamped to their
        // maximum.
        if (iHour > 23) { iHour = 0; }
        if (iHour < 0) { iHour = 0; }
        if (iMinute > 59) { iMinute = 0; }
        if (iMinute < 0) { iMinute = 0; }
        if (iSecond > 59) { iSecond = 0; }
        if (iSecond < 0) { iSecond = 0; }

        // Non-lenient mode makes the first get() throw for impossible combinations such as day 31
        // in a 30-day month, and the catch below turns that into a cleared calendar.
        calOut.setLenient(false);
        calOut.clear();
        calOut.set(iYear, iMonth, iDay, iHour, iMinute, iSecond);

        boolean fOK=true;
        try {
            // Each calendar field is compared with getMinimum and getMaximum; any miss clears the
            // result.
            if (calOut.get(Calendar.YEAR) > calOut.getMaximum(Calendar.YEAR)  || calOut.get(Calendar.YEAR) < calOut.getMinimum(Calendar.YEAR)) {
                fOK=false;
            }
            if (calOut.get(Calendar.MONTH) > calOut.getMaximum(Calendar.MONTH)  || calOut.get(Calendar.MONTH) < calOut.getMinimum(Calendar.MONTH)) {
                fOK=false;
            }
            if (calOut.get(Calendar.DAY_OF_MONTH) > calOut.getMaximum(Calendar.DAY_OF_MONTH)  || calOut.get(Calendar.DAY_OF_MONTH) < calOut.getMinimum(Calendar.DAY_OF_MONTH)) {
                fOK=false;
            }
            if (calOut.get(Calendar.HOUR_OF_DAY) > calOut.getMaximum(Calendar.HOUR_OF_DAY)  || calOut.get(Calendar.HOUR_OF_DAY) < calOut.getMinimum(Calendar.HOUR_OF_DAY)) {
                fOK=false;
            }
            if (calOut.get(Calendar.MINUTE) > calOut.getMaximum(Calendar.MINUTE)  || calOut.get(Calendar.MINUTE) < calOut.getMinimum(Calendar.MINUTE)) {
                fOK=false;
            }
            if (calOut.get(Calendar.SECOND) > calOut.getMaximum(Calendar.SECOND)  || calOut.get(Calendar.SECOND) < calOut.getMinimum(Calendar.SECOND)) {
                fOK=false;
            }
        } catch (Exception e) {
            calOut.clear();
        }
        if (!fOK) {
            // A cleared calendar has no fields set, so getTimeInMillis on it gives 1 January 1970
            // 00:00 in its time zone.
            calOut.clear();
        }
        return calOut;
    }
    /**
     * Writes year, month+1, day, hour, minute and second as six consecutive little-endian shorts
     * (12 bytes) at the field position.
     */
    public synchronized void putDate(int iRecordNum, int iFieldOffset, GregorianCalendar calInput) {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);

        try {
            ByteBuffer bb = ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN);
            bb.position(iPos);
            bb.putShort((short) calInput.get(Calendar.YEAR));
            bb.putShort((short) (calInput.get(Calendar.MONTH) + 1));
            bb.putShort((short) calInput.get(Calendar.DAY_OF_MONTH));
            bb.putShort((short) calInput.get(Calendar.HOUR_OF_DAY));
            bb.putShort((short) calInput.get(Calendar.MINUTE));
            bb.putShort((short) calInput.get(Calendar.SECOND));
        } catch (Exception e) {
            // If any put throws, 12 zero bytes are copied to the same position instead; getDate
            // reads that image as 1 January 2000 00:00:00.
            byte[] ab= new byte[12];
            for (int i=0; i < 12; i++) { ab[i]=0; }
            System.arraycopy(ab, 0, arBuffer, iPos, ab.length);
        }
    }
    /**
     * A fresh ByteBuffer wraps arBuffer on every call, so a growth that replaces the array never
     * leaves a stale view behind.
     */
    public synchronized int getInt(int iRecordNum, int iFieldOffset)  {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        return ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt(iPos);
    }
    public synchronized void putInt(int iRecordNum, int iFieldOffset, int i) {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        try {
            ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).putInt(iPos, i);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Returns 0 with a console message, instead of throwing, when fewer than two bytes remain at
     * the position.
     */
    public synchronized short getShort(int iRecordNum, int iFieldOffset)  {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        if (iPos >= arBuffer.length-1) {
            System.out.println("error in getShort()");
            return 0;
        }
        return ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getShort(iPos);
    }
    public synchronized void putShort(int iRecordNum, int iFieldOffset, short s) {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        try {
            ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).putShort(iPos, s);
        } catch (Exception e) {
            System.out.println("TBinaryFile.putShort: "+e.toString());
        }
    }
    public synchronized long getLong(int iRecordNum, int iFieldOffset)  {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        return ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getLong(iPos);
    }
    public synchronized void putLong(int iRecordNum, int iFieldOffset, long s) {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        try {
            ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).putLong(iPos, s);
        } catch (Exception e) {
            System.out.println("TBinaryFile.putLong: "+e.toString());
        }
    }

    public synchronized float getFloat(int iRecordNum, int iFieldOffset)  {
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        return ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getFloat(iPos);
    }
    public synchronized void putFloat(int iRecordNum, int iFieldOffset, float r) {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        try {
            ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).putFloat(iPos, r);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
    /**
     * Computes 2^iPower by repeated doubling, then inverts for negative powers: twoto(-2) = 1/4 =
     * 0.25, and twoto(0) = 1.
     */
    private synchronized double twoto(int iPower){
        double dOut=0;
        try {
            dOut=1;
            for (int i=1; i<=Math.abs(iPower);i++) {
                dOut=dOut*2;
            }
            if (iPower<0) {
                dOut=1/dOut;
            }
        } catch (Exception e) {
            dOut=0;
        }
        return dOut;
    }
    /**
     * Byte 0 is the exponent, with 129 meaning 2^0 and 0 meaning the value 0. Bytes 1 to 5 hold
     * the fraction from least to most significant, and the high bit of byte 5 is the sign.
     */
    public synchronized double getReal(int iRecordNum, int iFieldOffset)  {
        double dOut;
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        int[] iArray = new int[6];
        int i;
        double dFraction=1;

        for (i=0;i<=5;i++) {
            iArray[i]=arBuffer[iPos+i];
            // Makes each byte unsigned, so byte -127 (0x81) becomes 128 + 1 = 129.
            if (iArray[i]<0) iArray[i]=128+(arBuffer[iPos+i] & 127);
        }
        if (iArray[0]==0) { // zero exponent is always 0
            dOut=0;
        } else  {            // calculate fractional part
            // Horner's scheme in base 256, with 0.00390625 being 1/256: the fraction equals (b5 &
            // 127)/256 + b4/256^2 + b3/256^3 + b2/256^4 + b1/256^5.
            dFraction = (iArray[1])*0.00390625;
            dFraction = dFraction +  iArray[2];
            dFraction =  (dFraction) * 0.00390625;
            dFraction = dFraction +  iArray[3];
            dFraction =  (dFraction) * 0.00390625;
            dFraction = dFraction +  iArray[4];
            dFraction =  (dFraction) * 0.00390625;
            dFraction = dFraction + (iArray[5] & 127);
            dFraction =  (dFraction) * 0.00390625;
            // An implicit leading 1 plus twice the fraction: b5 = 0x40 gives 0.25, so the result
            // is 1 + 0.5 = 1.5.
            dFraction =  1 + 2*dFraction;
            if (iArray[5]>127) {
                dFraction = -dFraction;
            }
            // Bytes 129,0,0,0,0,0 give 1 * 2^0 = 1.0, and exponent 130 gives 2.0; with 0x80 in
            // byte 5 they give -1.0 and -2.0.
            dOut = dFraction*twoto( (short) iArray[0] - 129);
        }
        return dOut;
    }

    /**
     * Encodes r as six bytes that getReal can read by taking apart the little-endian IEEE 754
     * bytes of the double. Zero, and values whose exponent is out of range, are stored as six zero
     * bytes, which getReal reads as 0.
     */
    public synchronized void putReal(int iRecordNum, int iFieldOffset, double r) {
        short iExp=0;
        int indx=0;
        int iVal=0;
        short[] iArray=new short[6];

        byte[] arByte= new byte[8];
        int[] iArrayUnSigned= new int[8];
        short[] iHalfWord= new short[4];
        byte[] arBytesReal= new byte[6];

        // arByte holds the double little-endian, so iHalfWord[3] is its top 16 bits: the sign, the
        // 11 exponent bits and 4 mantissa bits.
        ByteBuffer.wrap(arByte).order(ByteOrder.LITTLE_ENDIAN).putDouble(0,r);
        ShortBuffer shBuf  = ByteBuffer.wrap(arByte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();

        iHalfWord[0]=shBuf.get(0);
        iHalfWord[1]=shBuf.get(1);
        iHalfWord[2]=shBuf.get(2);
        iHalfWord[3]=shBuf.get(3);

       for(indx=0;indx<8;indx++) {
           iArrayUnSigned[indx]=arByte[indx];
           if (iArrayUnSigned[indx]<0) iArrayUnSigned[indx]=128+(arByte[indx] & 127);
       }

        for (indx=0;indx<6;indx++) {
            iArray[indx]=0;
        }

        // zero or out of range values are written as all zero bytes
        if (0 != r ) {
            // Dividing by 16 and flooring shifts out the 4 mantissa bits, and & 0x7FF drops the
            // sign. For 1.0 the top half-word is 0x3FF0, giving 1023.
            iExp = (short) (( (int) Math.floor((int) iHalfWord[3] / 16.0) ) & 0x7FF);  // gets out the exponent
            // The stored exponent is iExp - 894, so only 894..1149 fit one byte; 1.0 gives 1023 -
            // 894 = 129, which getReal treats as 2^0.
            if ((iExp >= 894) && (iExp <= (894 + 255))) {

                iArray[0] = (short) (iExp - 894);

                // Bytes 5 down to 1 each take the low 5 bits of double byte indx+1 shifted up 3
                // and the top 3 bits of byte indx. This shifts the mantissa left by 3 and keeps
                // its top 39 bits, dropping the lowest 13.
                for (indx=5;indx>0;indx--) {
                // Temporary used to avoid bug where hight and low bits of accumulator are replaced.
                   iVal=iArrayUnSigned[indx + 1];
                   if (iVal<0) iVal=128+(iArrayUnSigned[indx + 1] & 127);
                   int iAdj=iArrayUnSigned[indx];
                   if (iVal<0) iAdj=128+(iArrayUnSigned[indx] & 127);
                   // For 1.0 every byte is 0 except byte 5, which takes 0xF0 from double byte 6:
                   // (8*240) & 248 = 128, the exponent's lowest bit, which is cleared just below.
                   iArray[indx]= (short) ( ((8*iVal) & 248) | ((iAdj / 32) & 7) );
                }
                // Bit 7 of byte 5 would otherwise carry the lowest exponent bit, so it is
                // overwritten with the sign.
                if (r<0) {
                   iArray[5] |= 128;  // setting high bit for negative numbers
                } else {
                   iArray[5] &= 127;  // clearing high bit for possitive numbers
                }
            }
        }

        for (indx=0;indx<6;indx++) {
          arBytesReal[indx]=(byte) iArray[indx];
        }

        try {
            int iPos = getWriteOffset(iRecordNum,iFieldOffset);
            System.arraycopy(arBytesReal, 0, arBuffer, iPos, arBytesReal.length);
        } catch (Exception e) {
            System.out.println("TBinaryFile.putReal: "+e.toString());
        }
    }

    public synchronized double getDouble(int iRecordNum, int iFieldOffset){
        int iPos = getReadOffset(iRecordNum,iFieldOffset);
        return ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).getDouble(iPos);
    }

    public synchronized void putDouble(int iRecordNum, int iFieldOffset, double d) {
        int iPos = getWriteOffset(iRecordNum,iFieldOffset);
        try {
            ByteBuffer.wrap(arBuffer).order(ByteOrder.LITTLE_ENDIAN).putDouble(iPos, d);
        } catch (Exception e) {
            System.out.println("TBinaryFile.putDouble: "+e.toString());
        }
    }
   /**
    * Swaps field by field through getField and putField, so non-virtual fields are exchanged with
    * undo events and cache updates. Virtual fields are skipped, and bytes outside the defined
    * fields are not moved.
    */
   public synchronized void swapRecords(int iRecord1, int iRecord2) {
        Object oTemp, oVal;
        TDriverStructRecord fd;
        for(int i=0; i<DriverStruct.FieldColl.size(); i++) {
            fd=(TDriverStructRecord) DriverStruct.FieldColl.get(i);
            if (!fd.IsVirtual) {
                oTemp = getField(fd, iRecord1);
                oVal = getField(fd, iRecord2);
                putField(fd, iRecord1, oVal);
                putField(fd, iRecord2, oTemp);
            }
        }
   }
    /**
     * Moves the records that are not deleted to the front in their original order and sets
     * cRecords to their count; deleted records end up past cRecords. Undo recording is switched
     * off and its history cleared for the duration, then the earlier recording state is restored.
     */
    public synchronized void packRecords(StringBuilder sbMessage) {
        int cWrite=0;
        int cRead=0;
        int cLastWritten=-1;
        boolean PropDone=false;
        boolean fUndoState=false;
        if (undoManager!=null) {
            fUndoState = undoManager.getUndoRecording();
            undoManager.setUndoRecording(false);
            undoManager.clear();
        }
        int cLastRecord = getRecordCount();
        // Example with x marking a deleted record: [A,x,B,x,C] becomes [A,B,x,x,C] and then
        // [A,B,C,x,x]. The scan then finds only deleted records after index 3 and stops, leaving
        // cRecords at 3.
        while ( (cRead < cLastRecord)  && (!PropDone)  ) {
            if (isDeleted(cRead,sbMessage) == true) {
               // cWrite only moves forward, so records already skipped as deleted are not scanned
               // again.
               if (cWrite<=cRead) cWrite=cRead+1;
               while ((cWrite<cLastRecord) && (isDeleted(cWrite,sbMessage) == true)) {
                    cWrite++;
               } // while
               // If no live record remains after cRead, everything from cRead on is deleted and
               // the loop ends.
               if (cWrite<cLastRecord) {
                   // swap cWrite and cRead records
                   swapRecords(cRead, cWrite);
                   cLastWritten=cRead;
                   cRead++;
               } else {
                   PropDone=true;
               }
             } else {
               cLastWritten=cRead;
               cRead++;
             }// delete of write
          } // while !propdone
        // cLastWritten is the last index holding a kept record; it stays -1 when every record is
        // deleted or there are none, giving a count of 0.
        cRecords=cLastWritten+1;
        if (undoManager!=null) {
            undoManager.setUndoRecording(fUndoState);
        }
    }
    /**
     * From another TBinaryBuffer it copies the whole byte array (spare capacity included) and the
     * record count, and empties the cache; any other source is handled by the base class.
     */
    public String copyDriver(TDriverInterface driversource, String[] params, String[] values) {
        if (driversource instanceof  TBinaryBuffer) {
            clearBuffer();
            int iSize = ((TBinaryBuffer) driversource).arBuffer.length;
            arBuffer = new byte[iSize];
            cRecords = ((TBinaryBuffer) driversource).cRecords;
            System.arraycopy(((TBinaryBuffer) driversource).arBuffer, 0, arBuffer, 0, iSize);
            return "Ok";
        } else {
            return super.copyDriver(driversource, params, values);
        }
    }
}
