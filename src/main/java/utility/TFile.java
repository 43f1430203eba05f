/*
 * Extends File with helpers for the parent path text, the modification time and size read through
 * a URL connection, and creation of missing parent directories. Failures are logged, and the
 * methods fall back to 0 or false.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;
import java.io.IOException;

/***********************************************************************************
 *
 * TFile - Class for manipulating files
 ***********************************************************************************
 */
 
public class TFile extends File
{
    /**
     * Taken from Aspect.MainWin when the object is built and used for logging in
     * validatePathToFile.
     */
    private TMainWin MainWin;  

    public TFile(String path)
    {
        super(path);
        MainWin = Aspect.MainWin;
    }
    
    /**
     * Cuts the file name off the end of the path and keeps the trailing separator, so "data/x.bin"
     * gives "data/" and a bare "x.bin" gives an empty string.
     */
    public String getPathName()
    {
        String filename = this.getName();
        String fullName = this.getPath();
        String pathName = fullName.substring(0, fullName.length() - filename.length());
        return pathName;
    }
    
    /**
     * Returns the connection's last-modified value, or 0 when an exception is caught.
     */
    public long getLastModified()
    {
        long dtLastModified = 0;
        try
        {        
            dtLastModified = toURL().openConnection().getLastModified();
        } catch (Exception e)
        {
            Aspect.MainWin.appendToLog("TFile", "getLastModified", 
            Thread.currentThread(), e, 4, "Error getting file date.");
        }
        return dtLastModified;
    }
    
    /**
     * The connection reports an int length, widened to long here; 0 is returned when an exception
     * is caught.
     */
    public long getContentLength()
    {
        long dtLastModified = 0;
        try
        {        
            dtLastModified = toURL().openConnection().getContentLength();
        } catch (Exception e)
        {
            Aspect.MainWin.appendToLog("TFile", "getContentLength", 
            Thread.currentThread(), e, 4, "Error getting file size.");
        }
        return dtLastModified;
    }
    
    /**
     * Returns true when the parent directory exists or could be made, and false when that path is
     * a file or creation fails. An empty parent path also passes, because its absolute form is the
     * working directory.
     */
    public boolean validatePathToFile(boolean createPath)
    {
        String pathName = getPathName();
        File fileDir = new File(pathName);
        if (fileDir.exists())
        {
            if (fileDir.isFile())
            {
                MainWin.appendToLog("TBinaryFile", "getRecord", Thread.currentThread(), null, 
                4, "Error creating directory because " + pathName + " already exists as a file.");                                
                return false;
            } 
        } else
        {
            try
            {
                // A failed mkdirs still counts as success when the directory exists afterwards,
                // for example when it appeared in the meantime.
                if (!fileDir.mkdirs() && !fileDir.getAbsoluteFile().isDirectory())
                    throw new IOException("The directory could not be made.");
            } catch (Exception e)
            {                    
                MainWin.appendToLog("TBinaryFile", "getRecord", 
                Thread.currentThread(), e, 4, "Error creating directory. " + pathName);                                  
                return false;
            } 
        }  
        return true;
    }
    
}
