/*
 * Reads a delimited text file as a read-only record source. makeEditableFile opens the file and
 * fills arRecordIndex with the byte offset where each record starts. getField then seeks to a
 * record, splits it on the configured delimiter and converts the requested column. The split row
 * is kept in arFields for reuse, converted values can be cached in hashedFields, and writes and
 * new records are refused.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.charutil;
import utility.objectutil;

public class TAsciiFileReader extends TAbstractDriver implements TDriverInterface {
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application;
	private RandomAccessFile FLog;
	ArrayList arRecordIndex;
	// Buffer
	private Hashtable hashedFields;
	private boolean HashEmpty;
	int LastRecordRead;
	String[] arFields;
/*---------------------
Public Methods
---------------------*/
	// Base Methods
		// Constructors
		public TAsciiFileReader(TApplication objApplication, TAppDriversObject objAppDriversObject, int driverOpenMode, boolean isBufferOn) throws IOException {
			// Always opens in mode 1, whatever driverOpenMode is passed.
			super(objApplication, objAppDriversObject, 1, isBufferOn);
			Application = MainWin.Application;
			FLog = null;
			arRecordIndex = new ArrayList<Integer>();
			hashedFields = new Hashtable();
			HashEmpty = true;
			LastRecordRead = -1;
			arFields = null;
		}
	// File Maintenance Methods
		public void dispose() {
			try {
				// Any failure here, including FLog still being null, is ignored, so the index is
				// still cleared and the superclass is still disposed.
				FLog.close();
			} catch (Exception e) {}
			arRecordIndex.clear();
			super.dispose();
		}
	// Driver Routines
		public int makeEditableFile() {
			getDriverParams();
			
			// Check that the source file exists
			File nFile = new File(FileName);
			boolean fileExists = nFile.exists();
			// A missing file or a failed open returns 0 and leaves FLog null; otherwise the result
			// is 1, even if indexing throws.
			if (!fileExists) return 0;
			
			try {
				FLog = new RandomAccessFile(FileName, "r");
			} catch(Exception e){
				System.out.println("Error in TAsciiFileReader.makeEditableFile: " + e.toString());
				return 0;
			}
			
			// Create Index: record start offsets, ignoring line breaks inside quotes
			int pos = 0;
			arRecordIndex.add(new Integer(0));
			try {
				FLog.seek(0);

				int byteReadCount = 0;
				int bytesInBuffer = 0;
				byte[] buffer = new byte[131072];
				// The quote state carries across buffer chunks, and each double quote flips it, so
				// a newline inside a quoted field does not start a record.
				boolean insideQuotes = false;
				do {
					byteReadCount = FLog.read(buffer, 0, buffer.length);
					for (int i = 0; i < byteReadCount; i++) {
						if (buffer[i] == (byte) '\"')
							insideQuotes = !insideQuotes;
						if (!insideQuotes && buffer[i] == '\n') {
							// This is the offset of the byte after the newline; for the eight-byte
							// text a,b newline c,d newline the offsets are 0, 4 and 8.
							arRecordIndex.add(new Integer(pos + i + 1));
						}
					}
					pos += byteReadCount;
				} while (byteReadCount > 0);
				// An offset equal to the file length comes from a trailing newline and is dropped,
				// so the example gives two records; an empty file keeps its single 0 entry and
				// counts as one record.
				if (arRecordIndex.size() > 1 && ((Integer) arRecordIndex.get(arRecordIndex.size() - 1)).intValue() == FLog.length())
					arRecordIndex.remove(arRecordIndex.size() - 1);
			} catch (Exception e) {
				System.out.println("Error in log getRecordCount: " + e.toString());
			}
			
			return 1;
		}
	// Driver Methods
		public int getRecordCount() {
			if (FLog == null)
				return 0;
			else
				return arRecordIndex.size();
		}
		// Record Methods
		public synchronized int initializeNewRecord(boolean putOnStack) {
			return -1;
		}
	// Buffer Methods
		public synchronized void clearBuffer() {
			hashedFields.clear();
		}

	// Field Methods
		public Object getField(TDriverStructRecord DSRec, int recNo) {
			Object cFld = null;
			if (FLog == null) return null;
			if (recNo >= arRecordIndex.size()) return null;
			// Check Buffer
			String checkString = Integer.toString(recNo) + "|" + DSRec.FullID;
			if (BufferOn) {
				cFld = hashedFields.get(checkString);
				if (cFld != null) return cFld;
			}
			if (DSRec.IsToken) {
				cFld = objectutil.convertStringToFieldType(DSRec.FieldType, Application.getTokenValue(DSRec.ID), 0);
			} else if (!DSRec.IsVirtual && !DSRec.IsCalculated) {
				try {
					// The file is read and split again only when a different record is requested,
					// so successive columns of one row reuse arFields.
					if (recNo != LastRecordRead) {
						int startPos = ((Integer) arRecordIndex.get(recNo)).intValue();
						int endPos = (int) FLog.length();
						if (recNo + 1 < arRecordIndex.size())
							endPos = ((Integer) arRecordIndex.get(recNo + 1)).intValue();
						int lineLength = endPos - startPos;
						FLog.seek(startPos);
						byte[] lineBytes = new byte[lineLength];
						int bytesRead = FLog.read(lineBytes, 0, lineBytes.length);
						StringBuilder lineSB = new StringBuilder();
						for (int z = 0; z < bytesRead; z++)
							lineSB.append((char) (lineBytes[z] & 0xFF));
						int delChar = ',';
						switch (AppDriversObject.Delimiter) {
							// Codes 0 to 4 select comma, bar, tab, equals sign and space; any
							// other code falls back to comma.
							default:
							case 0:
								delChar = ',';
								break;
							case 1:
								delChar = '|';
								break;
							case 2:
								delChar = '\t';
								break;
							case 3:
								delChar = '=';
								break;
							case 4:
								delChar = ' ';
								break;
						}
						// The newline is stripped before the carriage return, so both LF and CRLF
						// endings are removed.
						if (lineSB.length() > 0 && lineSB.charAt(lineSB.length() - 1) == '\n')
							lineSB.setLength(lineSB.length() - 1);
						if (lineSB.length() > 0 && lineSB.charAt(lineSB.length() - 1) == '\r')
							lineSB.setLength(lineSB.length() - 1);
						
						arFields = charutil.getSubStringArray(lineSB, (char) delChar, true);
						LastRecordRead = recNo;
					}
					// A column index past the end of a short row gives null.
					if (arFields != null && DSRec.PhysicalIndex < arFields.length)
						cFld = objectutil.convertStringToFieldType(DSRec.FieldType, arFields[DSRec.PhysicalIndex], recNo);
				} catch (Exception e) {
					System.out.println("Error in log getField: " + e.toString());
					return null;
				}
			} else if (DSRec.IsCalculated) {
				cFld = calculateField(DSRec, recNo);
			}
			if (BufferOn && cFld != null && !DSRec.NoBuffer) {
				// The whole cache is cleared once it holds more than 20000 entries; null results
				// and NoBuffer fields are never stored.
				if (hashedFields.size() > 20000)
					hashedFields.clear();
				hashedFields.put(checkString, cFld);
			}
			return cFld;
		}
		public synchronized Object getFieldForTable(TDriverStructRecord DSRec, int recNo) {
			return getField(DSRec, recNo);
		}
		public int putField(TDriverStructRecord DSRec, int recNo, Object newFieldValue) {
			return 0;
		}
}
