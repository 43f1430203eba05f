/*
 * Presents the files that match a pattern in the driver parameters as read-only records with one
 * filename per record. makeEditableFile first refreshes the list through updateFiles, and
 * updateFiles parses the filespec, exclude, recurse and directories parameters and stores the
 * '|'-separated search result in arFiles. getRecordCount and getField read that list by index.
 * Adding records and writing fields have no effect.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.charutil;
import utility.dosutil;
import utility.objectutil;

// special driver to read a filespec
public class TFilespecDriver extends TAbstractDriver implements TDriverInterface 
{
  private static TMainWin MainWin = Aspect.MainWin;
  private static TApplication Application = TMainWin.Application;
  /**
   * One path per record, where the list index is the record index; it is refilled on each
   * updateFiles call.
   */
  ArrayList arFiles = new ArrayList();
  
  public TFilespecDriver(TApplication AApplication, TAppDriversObject AAppDriversObj, int runMode, boolean ABuildOnlyDriverInfo) throws IOException
  {
    // The base class always receives run mode 1, whatever runMode is passed in.
    super(AApplication, AAppDriversObj, 1, ABuildOnlyDriverInfo);
  }  
  public void dispose()
  {
    super.dispose();  
  }  
  /**
   * Refreshing first means the base class works from the current directory listing.
   */
  public synchronized int makeEditableFile() throws IOException
  {
    updateFiles();
    super.makeEditableFile();
    return 0;
  }
  /**
   * Parameters are name/value pairs separated by '|'. This always returns true.
   */
  public boolean updateFiles()
  {
    String fileparam = "filespec";
    String excludeparam = "exclude";
    String dirparam = "directories";
    String recurseparam = "recurse";
    String filespec;
    String exclude;
    boolean lookinsub;
    int recursedepth;
    boolean listdirectories;
    String ret;
    String[] FileList;

    String params = getDriverParams();
    
    filespec = charutil.getParamValue(params, fileparam, '|');
    File Dir = new File(filespec);
    // if they just give a Directory then we assume they mean all files in this directory
    if (Dir.isDirectory()) 
    {
      filespec = dosutil.addTrailingSlash(filespec);
      filespec += "*";
    }

    // convert the *.* to *
    filespec = charutil.replaceAllSubstrings(filespec, "*.*", "*");

    // get the exclude parameter
    exclude = charutil.getParamValue(params, excludeparam, '|');
    
    // see if we are recursing for files
    recursedepth = charutil.ival(charutil.getParamValue(params, recurseparam, '|'));
    // A depth of zero or less disables searching subdirectories.
    lookinsub = recursedepth > 0;

    listdirectories = charutil.boolval(charutil.getParamValue(params, dirparam, '|'));
    
    // perform the search
    if (exclude.trim().length() == 0) 
      ret = dosutil.listMatchingFiles(0, filespec, 1, lookinsub, listdirectories, recursedepth);
    else 
      ret = dosutil.listMatchingFiles(filespec, 1, lookinsub, listdirectories, recursedepth, exclude);

    // fill up the array holding the file names     
    FileList = charutil.getSubStringArray(ret, '|', false);
    // A null result leaves the list empty, so the driver then reports zero records.
    arFiles.clear();
    if (FileList != null)
    {
      for(int i=0; i<FileList.length; i++)
      {
        arFiles.add(FileList[i]);
      }
    }
    return true;
  }
  public synchronized int getRecordCount()
  {
    return arFiles.size();    
  }
  /**
   * Returns -1 because no record can be added, and putField discards its data and returns 0.
   */
  public synchronized int initializeNewRecord(boolean InsertFlag) 
  { 
    return -1; 
  }
  public synchronized int putField(TDriverStructRecord ADriverStructRecord, int RecIndex, Object Data)
  {
    return 0;
  }
  /**
   * Token fields are resolved from the application's token value and converted to the field's
   * type. Calculated fields are computed. The "filename" field returns the path at an in-range
   * index, and every other case returns null.
   */
  public synchronized Object getField(TDriverStructRecord aField, int ARecordIndex) 
  { 
    if (aField == null) return null;

    if (aField.IsToken) 
    {
       StringBuilder somebuf = new StringBuilder();
       TMainWin.Application.getTokenValue(somebuf, aField.ID);
       return objectutil.convertStringToFieldType(aField.FieldType, somebuf.toString(), 0);
    }
    
    if (aField.IsCalculated) return calculateField(aField, ARecordIndex);

    if  ((aField.ID.equalsIgnoreCase("filename")) &&
        (ARecordIndex >= 0) && (ARecordIndex < arFiles.size() ))
    {
      return (String)arFiles.get(ARecordIndex);
    }
    
    return null; 
  }
  
}
