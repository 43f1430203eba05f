/*
 * Gathers static helpers for paths, URLs, file copying, directory listing and Windows console
 * commands. splitPath breaks a name into drive, directory, name and extension slots, and formatURL
 * turns bare paths, host names and IP addresses into URL strings that TAsciiInput and
 * getInputStream open, with a ".zip" or ".jar" segment read as an archive entry. Listings are
 * '|'-joined strings: listFiles reads one folder, listMatchingFiles(int, ...) adds patterns and
 * recursion, and listMatchingFilesWithWildcards subtracts exclusions, feeding xCopy and the
 * getFilespec methods. Most failures come back as strings, codes or null, and many paths log
 * through Aspect.MainWin.
 */
package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipFile;

import pub.TExecListenerThread;

import resources.TApplication;

import utility.asciifiles.TAsciiInput;
import utility.security.TEncryptedInputStream;
import utility.security.TEncryptedOutputStream;

public class dosutil
{

	/**
	 * Indices into the four-slot array that splitPath returns: drive, directory, name and
	 * extension, in that order.
	 */
	public final static int DRIVE = 0;
	public final static int DIR = 1;
	public final static int NAME = 2;
	public final static int EXT = 3;
	
	/**
	 * listtype values for listFiles; listMatchingFiles passes the literals 2 and 0, which stand
	 * for LIST_FILES_AND_DIRECTORIES and LIST_FILES.
	 */
	public final static int LIST_FILES = 0;
	public final static int LIST_DIRECTORIES = 1;
	public final static int LIST_FILES_AND_DIRECTORIES = 2;

	/**
	 * overwrite values for the seven-argument copyFile; only NEVER and OLDER are tested there, so
	 * any other value copies unconditionally.
	 */
	public final static int OVERWRITE_ALWAYS = 0;
	public final static int OVERWRITE_NEVER = 1;
	public final static int OVERWRITE_OLDER = 2;

	//-------------------------------------------------------------------------
	public static String get_current_dir(StringBuilder s0)
	{
		// Reads the JVM's user.dir property, the working directory the process started in, then
		// stores it in s0 (cleared first) and also returns it, so callers can use either form.
		String dir = System.getProperty("user.dir");
		
		s0.setLength(0);
		s0.append(dir);
		
		return dir;
	}

	public static boolean isDirectory(String s0)
	{
		// False both for plain files and for paths that do not exist, because File.isDirectory
		// also checks existence.
		File file = new File(s0);
		boolean isd = file.isDirectory();
		file = null;
		return isd;
	}

	////////////////////////////////////////////////////////////////////////////
	// splitPath()
	////////////////////////////////////////////////////////////////////////////
	public static String[] splitPath(String fname)
	{
		int i0, b1, e1, n1;

		// Any slot whose part is not found stays null, and a null or empty fname returns all four
		// slots null.
		String[] arr = new String[4];
		for (i0=0; i0 < arr.length; i0++)
		{
			arr[i0] = null;
		}

		if ((fname == null) || (fname.length() < 1))
		{
			return arr;
		}
		
		// Forward slashes become backslashes so each later search looks for one separator only;
		// the directory slot therefore uses backslashes even when the input used '/'.
		fname = fname.replace('/','\\');
		
		// With no separator there is no drive or directory; the name ends at the last dot and the
		// extension keeps the dot, e.g. "notes.tar.gz" gives name "notes.tar" and extension ".gz".
		if (fname.indexOf("\\") < 0)
		{
			arr[0] = null;
			arr[1] = null;
			if (fname.indexOf(".") < 0)
			{
				arr[2] = fname;
				arr[3] = null;
			}
			else
			{
				int lastdot = fname.lastIndexOf('.');
				arr[2] = fname.substring(0,lastdot);
				arr[3] = fname.substring(lastdot);
			}
			
			return arr;
		}

		// Prune out anything following a url suffix #
		i0 = fname.indexOf('#');
		if ((i0 >= 0) && (i0 < fname.length()-1) && ((fname.toUpperCase().startsWith("WWW.")) || (fname.toUpperCase().startsWith("HTTP:")) || (fname.toUpperCase().startsWith("HTTPS:"))))
		{
			fname = fname.substring(0,i0);
		}
		
		// Prune out anything following a url ?
		i0 = fname.indexOf('?');
		if ((i0 >= 0) && (i0 < fname.length()-1))
		{
			fname = fname.substring(0,i0);
		}

		// Drive
		i0 = fname.indexOf(':');
		
		// The drive is everything up to and including the first ':', e.g. "C:"; i0 then marks
		// where the directory begins, 0 when there is no drive.
		if (i0 >= 0)
		{
			i0 = i0 + 1;
			arr[0] = fname.substring(0,i0);
		}
		else
		{
			i0 = 0;
		}
		
		// Ext (e1 is the index of the last dot after the last separator)
		if ((e1 = fname.lastIndexOf('.')) > fname.lastIndexOf('\\'))
		{
			// A dot counts only when it lies after the last separator, so in "C:\v1.2\readme" the
			// dot belongs to a folder; e1 then falls back to the string length so the name runs to
			// the end.
			arr[3] = fname.substring(e1);
		}
		else
		{
			e1 = fname.length();
		}
		
		// Dir
		b1 = fname.indexOf('\\');
		n1 = fname.lastIndexOf('\\');
		
		// With two or more separators the directory runs from after the drive through the last
		// separator; "C:/data/report.txt" becomes "C:\data\report.txt" and yields drive "C:", dir
		// "\data\", name "report", ext ".txt".
		if (b1 != n1)
		{
		arr[1] = fname.substring(i0,n1+1);
		}
		else if ((i0 == 0) && (b1 > 0))
		{
			// With a single separator the directory is kept only when there is no drive and the
			// separator is not the first character: "dir\file" gives "dir\", while "\file" and
			// "C:\file" leave the directory null.
			arr[1] = fname.substring(i0,b1+1);
		}

		// Name
		if ((n1 >= 0) && (n1 < fname.length()-1))
		{
			// A name is taken only when something follows the last separator, so "C:\data\" has no
			// name; the name stops at e1, the extension dot or the string end.
			if (fname.indexOf(".") < 0)
			{
				arr[2] = fname.substring(n1+1);
			}
			else if (n1+1 <= e1)
			{
				arr[2] = fname.substring(n1+1,e1);
			}
		}
		
		return arr;
	}
	
	/**
	 * Each of these four accessors runs a full splitPath and returns one slot, null when that part
	 * is absent.
	 */
	public static String getFileDrive(String s01)
	{
		String[] arr = splitPath(s01);
		return arr[0];
	}
	public static String getFileDir(String s1)
	{
		String[] arr = splitPath(s1);
		return arr[1];
	}
	public static String getFileName(String s2)
	{
		String[] arr = splitPath(s2);
		return arr[2];
	}
	public static String getFileExt(String s3)
	{
		String[] arr = splitPath(s3);
		return arr[3];
	}
	//-------------------------------------------------------------------------


	//-------------------------------------------------------------------------
	public static String add_trailing_slash(StringBuilder s0, StringBuilder s1, String s2)
	{
		// s1 is read before s0 is cleared, so the same builder may be passed as both arguments, as
		// findFile and formatURL callers do.
		String s3 = dosutil.addTrailingSlash(s1.toString());
		s0.setLength(0);s0.append(s3);
		return s3;
	}

	public static String addTrailingSlash(String s1)
	{
		StringBuilder s2 = new StringBuilder(s1);
		// Backslashes are swapped for '/' first, so a path already ending in '\' gets no second
		// separator: "C:\tmp\" becomes "C:/tmp/". An empty string stays empty.
		charutil.replace_char(s2,s2,'\\','/');
		if ((s2.length() > 0) && (s2.charAt(s2.length()-1) != '/'))
		{
			s2.append("/");
		}
		return s2.toString();
	}


	public static String removeTrailingSlash(String filename)
	{
		// Only one trailing separator is removed, so "a//" becomes "a/"; a null argument throws
		// NullPointerException at the length check.
		if (filename.length() < 1)
		{
			return filename;
		}
		
		if ((filename.endsWith("\\")) || (filename.endsWith("/")))
		{
			filename = filename.substring(0,filename.length()-1);
		}
		return filename;
	}

	
	public static boolean isIPAddress(String ipaddr)
	{
		if (ipaddr == null)
		{
			return false;
		}
		
		if (ipaddr.length() < 8)
		{
			return false;
		}
		
		int n1;
		// A match needs exactly four dot-separated parts that each parse as an int; strings
		// shorter than eight characters are turned away before splitting.
		String[] arr = charutil.getSubStringArray(ipaddr,'.',false);
		
		if (arr.length != 4)
		{
			return false;
		}
		
		for (n1=0; n1 < arr.length; n1++)
		{
			try
			{
				Integer.parseInt(arr[n1]);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isArchiveEntry(String abspath)
	{
		// True only when text follows the archive extension, meaning the path names something
		// inside the archive: "lib.zip" (k1 3, length 7) fails 3 < 3, while "lib.zip/a.txt"
		// passes. Only the first ".ZIP" counts, ".JAR" is tried only when there is none, and an
		// extension at index 0 is ignored.
		int k1 = abspath.toUpperCase().indexOf(".ZIP");
		if (k1 < 0)
		{
		  k1 = abspath.toUpperCase().indexOf(".JAR");
		}
		if ((k1 > 0) && (k1 < abspath.length()-4))
			return true;
		else
			return false;
	}

	public static boolean fileExists(String fname)
	{
		if ((fname == null) || (fname.length() == 0))
		{
			return false;
		}
		
		boolean found = false;
		
		try
		{
			// A trailing separator is stripped before File.exists; when nothing is on disk the
			// name goes through formatURL to TAsciiInput, so a URL or archive entry counts as
			// existing when the reader reports it valid. Any exception leaves found false.
			File file = new File(removeTrailingSlash(fname));
			found = file.exists();
			file = null;
			
			if (!found)  // check for zip file
			{
				TAsciiInput reader = new TAsciiInput(formatURL(fname),',',true);
				if (reader.isValid())
				{
					found = true;
				}
				reader.dispose();
			}
		}
		catch (Exception e)
		{
		}
		
		return found;
	}
			
	public static Date fileModified(String fullpath)
	{
		Date d;
		File file = new File(fullpath);
		// A missing path gives null rather than the epoch date that File.lastModified would
		// produce from its 0 result.
		if (file.exists())
		{
		  d = new Date(file.lastModified());
		}
		else
		{
		  d = null;
		}
		return d;
	}
			
	public static int fileSize(String fullpath)
	{
		if ((fullpath == null) || (fullpath.length() == 0))
		{
			return 0;
		}
		
		boolean found=false;
		int fsize=0;
		
		// Sources are tried in order: archive entry, local file, URL. found is set for archive
		// entries even when the reader is invalid, so an unreadable entry reports 0 and the other
		// two routes are not tried.
		if (isArchiveEntry(fullpath))
		{
			TAsciiInput reader = new TAsciiInput(formatURL(fullpath),',',true);

			if (reader.isValid())
			{
				fsize = reader.getSize();
			}
			
			reader.dispose();
			found = true;
		}
		
		// Try sizing actual file
		if (!found)
		{
			File file = new File(fullpath);
			if (file.exists())
			{
			  // The long length is narrowed to int, so only sizes below 2^31 bytes come back
			  // unchanged.
			  fsize = (int)file.length();
			  found = true;
			}
		}
		
		// Try making a url connection to the file
		if (!found)
		{
			try
			{
				URL url = new URL(formatURL(fullpath));
				URLConnection con = url.openConnection();
				fsize = con.getContentLength();
				
				// getContentLength returns -1 when no length is sent; available() is then used,
				// which counts only bytes readable without blocking, not necessarily the whole
				// resource. Any exception leaves fsize at 0.
				if (fsize < 0)
				{
					InputStream reader = con.getInputStream();
					fsize = reader.available();
					reader.close();
				}
				
				url = null;
				con = null;
			}
			catch(Exception e)
			{
			}
		}
		
		return fsize;
	}
	
	////////////////////////////////////////////////////////////////////////////
	// formatURL()
	////////////////////////////////////////////////////////////////////////////
	public static String formatURL(String fname)
	{
		// A null fname throws from the StringBuilder constructor before the null check of the
		// two-argument form is reached.
		return formatURL(new StringBuilder(),new StringBuilder(fname));
	}
	
	////////////////////////////////////////////////////////////////////////////
	// formatURL()
	////////////////////////////////////////////////////////////////////////////
	public static String formatURL(StringBuilder s0, StringBuilder s1)
	{
		// Returns null when s1 is null or charutil.nullstr reports it empty; otherwise the result
		// is written into s0 and also returned. s1 is copied into s2 before s0 is cleared, so one
		// builder may serve as both.
		if ((s1==null) || (charutil.nullstr(s1)))
		{
			return null;
		}
		
		StringBuilder s2 = new StringBuilder();
		String str1;
		str1 = s1.toString().toUpperCase();
		s2.setLength(0);
		
		if (str1.startsWith("WWW."))
		{
			s2.append("HTTP://"); s2.append(s1);
		}
		else if (str1.startsWith("HTTP://"))
		{
			s2.append(s1);
		}
		else if (str1.startsWith("HTTPS://"))
		{
			s2.append(s1);
		}
		else if (str1.startsWith("FTP://"))
		{
			s2.append(s1);
		}
		else if (str1.startsWith("FTP."))
		{
			s2.append("FTP://"); s2.append(s1);
		}
		else if (str1.startsWith("FILE:"))
		{
			s2.append(s1);
		}
		else if (str1.startsWith("\\") || str1.startsWith("/"))
		{
			s2.append("FILE://"); s2.append(s1);
		}
		else if (isIPAddress(s1.toString()))
		{
		  s2.append("HTTP://"); s2.append(s1);
		}
		else
		{
			String s10 = charutil.removeQuotes(s1.toString());
			if ((s10.length() > 1) && (s10.charAt(1) == ':'))
			{
				s2.append("FILE:///");
			}
			else
		  {
		  	s2.append("FILE://");
		  }
		  s2.append(s10);
		  s10 = null;
		}
	  
		charutil.replace_char(s2,s2,'\\','/');
		
		if ((s2.toString().toUpperCase().startsWith("FILE://")) &&
		    (s2.length() > 8) && (s2.charAt(8) == ':'))
		{
		  s2.insert(7,'/');
		}
	  
	  s0.setLength(0); s0.append(s2);
	  return s0.toString();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// makeURL()
	////////////////////////////////////////////////////////////////////////////
	public static URL makeURL(String fname)
	{
		URL cl = null;
		try
		{
			// Returns null, after printing the exception, when formatURL yields null or a string
			// that java.net.URL rejects, such as one with an unknown protocol.
			cl = new URL(formatURL(fname));
		}
		catch (Exception e)
		{
			System.out.println("dosutil.makeURL("+fname+") exception :"+e.toString());
		}
		return cl;
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// getInputStream()
	////////////////////////////////////////////////////////////////////////////
	public static InputStream getInputStream(String fullpath)
	{
		InputStream stream=null;
		URL url=null;
		JarFile jarfile=null;
		ZipFile zipfile=null;
		// The formatted URL is opened only for non-archive paths; archive detection below works on
		// the raw fullpath, ignoring case, and ".JAR" is checked before ".ZIP".
		String filepath = formatURL(fullpath);
		String entryname=null;
		boolean isjarfile = false;
		boolean iszipfile = false;
		int k1;
		int k2;
		
		try
		{
			url = new URL(filepath);
			
			// See if it may be a jar file
			k2 = fullpath.toUpperCase().indexOf(".JAR");
			if (k2 >= 0)
			{
				isjarfile = true;
			}
			else
			{
				// See if it may be a zip file
				k2 = fullpath.toUpperCase().indexOf(".ZIP");
				if (k2 >= 0)
				{
					iszipfile = true;
				}
			}

			// The scan moves from the extension to the next separator, splitting
			// "C:/lib/app.jar/img/x.png" into archive "C:/lib/app.jar" and entry "img/x.png"; with
			// no separator after the extension it runs off the end and the exception is caught
			// below, returning null.
			if (isjarfile || iszipfile)
			{
				// Extract the jar or zip file name
				while ((fullpath.charAt(k2) != '/') && (fullpath.charAt(k2) != '\\'))
				{
					k2++;
				}
				filepath = fullpath.substring(0,k2);
				
				// Extract the entry name
				entryname = fullpath.substring(filepath.length()+1,fullpath.length());
				
				// Skip over the file://
				if (fullpath.toUpperCase().startsWith("FILE:"))
				{
					k1 = 5;
					charutil.replaceChar(fullpath,'\\','/');
					while (fullpath.charAt(k1) == '/')
					{
					  k1++;
					}
					filepath = filepath.substring(k1,filepath.length());
				}
			}
			
			if (isjarfile)
			{
				// A jar that is not on disk falls back to the classpath resource "/"+entryname,
				// looked up through the main window object's class, so entries packaged with the
				// application can still be read.
				if (new File(filepath).exists())
				{
					jarfile = new JarFile(filepath);
					stream  = jarfile.getInputStream(jarfile.getJarEntry(entryname));
				}
				else
				{
					stream = Aspect.MainWin.getClass().getResourceAsStream("/"+entryname);
				}
			}
			else if (iszipfile)
			{
				// Zip entries are read only from disk; getEntry returns null for an unknown name,
				// and ZipFile.getInputStream then throws NullPointerException, which ends in the
				// catch block.
				zipfile = new ZipFile(filepath);
				stream  = zipfile.getInputStream(zipfile.getEntry(entryname));
			}
			else  // Not an archive
			{
				// Plain paths and URLs are opened through URL.openStream and wrapped in a buffer.
				stream = new BufferedInputStream(url.openStream());
			}
		}
		catch (Exception e)
		{
			// Errors are logged and printed, and null is returned, so callers must check the
			// stream before reading.
			Aspect.MainWin.appendToLog("dosutil","parseFileName",
			                       Thread.currentThread(),e,
			                       4,
			                       "Error opening file: "+filepath);
			e.printStackTrace();
		}
	  
	  return stream;
	}
	


	//-------------------------------------------------------------------------
	// Return true if found, false if not found
	public static boolean findFile(StringBuilder s2, TApplication a0, String s1)
	{
		// Returns true at the first candidate found, writing its location into s2 as a formatURL
		// string: s1 on disk as given, then "c:\" plus the working directory plus s1, then through
		// TAsciiInput the formatted s1, the working directory plus s1, and each part of a0's
		// classpath.
		StringBuilder s0;
		StringBuilder s3;
		StringBuilder cp;
		TAsciiInput reader;
		
		boolean found;
		
		// Fixed at 1, so the classpath and every classpath candidate tried are printed to standard
		// output.
		int debuglev = 1;
		s0 = new StringBuilder();
		s3 = new StringBuilder();
		
		found = false;
		if (new File(s1).exists())
		{
			s2.setLength(0);s2.append(s1);
			// formatURL reads s2 before clearing it, so passing s2 as both source and target is
			// allowed here.
			formatURL(s2,s2);
			return true;
		}
		
		s0.setLength(0); s0.append("c:\\");
		get_current_dir(s3); s0.append(s3);
		s0.append(s1);
		// A backslash directly followed by '/' left by the join is collapsed to a single '/'
		// before testing the file.
		charutil.replaceAllSubstrings(s0,s0,"\\/","/");
		if (new File(s0.toString()).exists())
		{
			found = true;
			s2.setLength(0);
			s2.append(s0);
			dosutil.formatURL(s2,s2);
		}
		
		if (!found)
		{
			s2.setLength(0);
			
			reader = new TAsciiInput();
			cp = new StringBuilder();
			
			// FIRST ATTEMPT - Try loading from physical disk
			s0.setLength(0);
			charutil.strcpy(s0,s1);
			if (!charutil.nullstr(s0))
			{
				dosutil.formatURL(s0,s0);
				// reader.open plus isValid is the existence test in these attempts, so anything
				// TAsciiInput can open counts as found; the reader is closed only when it opened.
				reader.open(s0.toString());
				if (reader.isValid())
				{
					found = true;
					reader.close();
					charutil.strcpy(s2,s0);
				}
			}
			
			// SECOND ATTEMPT - Try the current directory
			if (!found)
			{
				dosutil.get_current_dir(s0);
				dosutil.add_trailing_slash(s0,s0,"/");
				// A leading separator on s1 is dropped because add_trailing_slash has already
				// ended s0 with '/'.
				if (s1.startsWith("/") || s1.startsWith("\\"))
				{
					charutil.strcat(s0,s1.substring(1));
				}
				else
				{
					charutil.strcat(s0,s1);
				}
				dosutil.formatURL(s0,s0);
				reader.open(s0.toString());
				if (reader.isValid())
				{
					found = true;
					reader.close();
					charutil.strcpy(s2,s0);
				}
			}
			
			// THIRD ATTEMPT - Try APPLICATION CLASSPATH
			if (!found && (a0 != null))
			{
				// The expanded {classpath} token is treated as a comma-separated list; nothing
				// else shortens cp, so the loop relies on getsubstring consuming one part per pass
				// and ends when a match is found or cp is empty.
				a0.parse_tokens(cp,"{classpath}");
				
				if (debuglev > 0)
				{
					System.out.println("Classpath = "+cp);
				}
				
				while (!found && (charutil.nullstr(cp) == false))
				{
					// Take the next part of the classpath
					charutil.getsubstring(s0,cp,0,',',true);
					
					// Try this part of classpath
					add_trailing_slash(s0,s0,"/");
					// Unlike the second attempt, s1 is appended as given, so a leading separator
					// in s1 stays after the added '/'.
					charutil.strcat(s0,s1);
					dosutil.formatURL(s0,s0);
					if (debuglev > 0)
					{
						System.out.println("Find file3: "+s0.toString());
					}
					reader.open(s0.toString());
					if (reader.isValid())
					{
						found = true;
						reader.close();
						charutil.strcpy(s2,s0);
					}
				}
			}
		}

		return found;
	}

  //-------------------------------------------------------------------------
  // Copies src to dest (or into dest when dest is a directory), reading with
  // the source password and writing with the encrypt password.
  // Returns "ok" or an error message.
  public static String copyFile(String src, String dest, int overwrite,
                                boolean append, String password,  // sourcepassword
                                 String encrypt, String signfilename)  // destpassword
  {
  	// Writing to an HTTP destination is refused at once; the printed Throwable stack trace shows
  	// which caller asked for it.
  	if (dest.toUpperCase().startsWith("HTTP:"))
  	{
  		System.out.println("Cannot copy ");
  		System.out.println("\t"+src);
  		System.out.println("\tto "+dest);
  		Throwable t = new Throwable();
  		t.printStackTrace();
  		return "Cannot copy file to "+dest;
  	}
  	
  	NumberFormat n0 = NumberFormat.getInstance();
  	
  	StringBuilder s0 = new StringBuilder();

  	// Both paths are normalised to '/' so they split and compare consistently; the source is
  	// opened through TAsciiInput, which also handles URLs and archive entries.
  	String srcpath = charutil.replaceChar(src,'\\','/');
  	String destpath = charutil.replaceChar(dest,'\\','/');
    
    File f1 = new File(destpath);
    
    long mtime_of_file_one=0, mtime_of_file_two=0,
         file_size_of_file_one=0, file_size_of_file_two=0;

    TAsciiInput reader = new TAsciiInput(srcpath,',');

    if (!reader.isValid())
    {
    	reader.dispose();
    	return "Invalid source file1: "+src;
    }

    String[] arr = splitPath(srcpath);
		if (arr == null)
		{
	    return "Invalid source file2: "+src;
		}
		
    // A destination ending in '/' or naming an existing directory receives the source's name and
    // extension: copying "C:/in/a.txt" to "D:/out/" writes "D:/out/a.txt".
    if (destpath.endsWith("/") || ((f1.exists() && f1.isDirectory())))
    {
      destpath = addTrailingSlash(destpath)+arr[2]+arr[3];
      f1 = new File(destpath);
    }
    
    // Case is ignored, so "C:/IN/A.TXT" and "c:/in/a.txt" are the same; the test follows the
    // directory expansion, so copying "C:/in/a.txt" into "C:/in/" is caught as well.
    if (srcpath.equalsIgnoreCase(destpath))
    {
      return "Source and destination are the same";
    }
    
    // For a missing destination File.lastModified and length return 0, which the OVERWRITE_OLDER
    // test relies on.
    mtime_of_file_two = f1.lastModified();
    file_size_of_file_two = f1.length();
    
    if (reader.getFilename().toUpperCase().startsWith("FILE://"))
    {
    	File fin = new File(reader.getFilename().substring(7));
        mtime_of_file_one = fin.lastModified();
        file_size_of_file_one = fin.length();
    }
    else
    {
	    try
	    {
	        URLConnection conn = reader.getURL().openConnection();
	        mtime_of_file_one      = conn.getDate();
	        file_size_of_file_one  = conn.getContentLength();
	    }
	    catch (Exception e)
	    {
	    }
    }
    
    // OVERWRITE_NEVER skips an existing destination; OVERWRITE_OLDER skips when the source time is
    // known and earlier, e.g. source 1000 against destination 2000 skips, while a missing
    // destination (time 0) copies. Skips still return "ok".
    if (overwrite == OVERWRITE_NEVER)
    {
      if (f1.exists())
      {
        return "ok";
      }
    }
    else if (overwrite == OVERWRITE_OLDER)
    {
      if ((mtime_of_file_one > 0) &&
          (mtime_of_file_one < mtime_of_file_two))
      {
        return "ok";
      }

    }
    
    /////////////////////////////////////////
    // Create destination directory
    /////////////////////////////////////////
    arr = splitPath(destpath);
    // The parent directory is rebuilt from the drive and directory slots, starting with "\" when
    // there is no drive.
    s0.setLength(0);
    if (arr[0] != null)
    {s0.append(arr[0]);} else {s0.append("\\");}
    if (arr[1] != null) {s0.append(arr[1]);}
    // The added "\" doubles a directory that already starts with a separator, so one is removed:
    // "/out/a.txt" gives "\\out\" then "\out\", and "//srv/share/a.txt" gives "\\\srv\share\" then
    // "\\srv\share\", keeping the UNC prefix.
    if (s0.toString().startsWith("\\\\\\"))
    {
    	s0 = new StringBuilder(s0.substring(1));
    }
    else if (s0.toString().startsWith("\\\\"))
    {
    	s0 = new StringBuilder(s0.substring(1));
    }
    // The trailing separator is removed and backslashes become '/' before mkdirs, which creates
    // every missing parent; if that fails the reader is disposed and a message is returned after
    // logging.
    File f2 = new File(charutil.replaceChar(removeTrailingSlash(s0.toString()),'\\','/'));
    if (!f2.exists())
    {
    	boolean mok = false;
    	try
    	{
    		mok = f2.mkdirs();
    		if (!mok)
      	{
      		Aspect.MainWin.appendToLog("dosutil","copyFile",Thread.currentThread(),null,4,"Util: Unable to create directory: "+s0.toString());
      		Aspect.MainWin.appendToLog("dosutil","copyFile",Thread.currentThread(),null,4,"Util: Error copying file:");
          Aspect.MainWin.appendToLog("dosutil","copyFile",Thread.currentThread(),null,4,"Util: Src:"+src);
          Aspect.MainWin.appendToLog("dosutil","copyFile",Thread.currentThread(),null,4,"Util: Dest:"+dest);
				  reader.dispose();
      		return "Cannot create directory named "+f2.getAbsolutePath();
      	}
    	}
    	catch (Exception x)
    	{
    		Aspect.MainWin.appendToLog("dosutil","copyFile",Thread.currentThread(),x,4,"Exception creating directory: "+f2.getAbsolutePath());	
				reader.dispose();
				return "Exception creating directory named "+f2.getAbsolutePath();
    	}
    }

    try
    {
      // The source is read with password and the destination written with encrypt through the
      // TEncrypted stream wrappers; append true adds to an existing file instead of replacing it.
      TEncryptedInputStream instream = new TEncryptedInputStream(new BufferedInputStream(reader.getInputStream()),password);
      
      TEncryptedOutputStream cos = new TEncryptedOutputStream(
      	new BufferedOutputStream(new FileOutputStream(destpath,append)),encrypt);
      
      long lreadlen=0;
      int ireadlen;
      byte[] buffer = new byte[1024];
      
      while (true)
      {
				// A read of 0 bytes writes nothing and loops again; only a negative count ends the
				// copy.
				ireadlen = instream.read(buffer);
				
				if (ireadlen < 0)
				{
					break;
				}
				
				if (ireadlen > 0)
				{
					cos.write(buffer,0,ireadlen);
					lreadlen += ireadlen;
				}
			}
      instream.close();
      cos.close();
    }
    catch(Exception e)
    {
      // Any stream error returns the exception text instead of "ok".
      reader.dispose();
      return e.toString();
    }
    
    reader.dispose();
    
    // The modification time is taken from src as a local path; for a URL source lastModified is 0,
    // so the step is skipped.
    File infile = new File(src);
    if (infile.lastModified() > 0)
    {
    	new File(dest).setLastModified(infile.lastModified());
    }

    return "ok";
  }
  
  
  public static int copyFile(String src, String dest, boolean continueExistingFile)
  {
    // Plain, unencrypted copy through TAsciiInput that always truncates dest because append is
    // false; returns 1 on success and 0 after printing an exception. The loop stops at the first
    // read that returns 0 or less.
    byte[] bytebuf = new byte[1024];
    int ireadlen;
    long ioutcnt=0;
    try
    {
      TAsciiInput reader = new TAsciiInput(src, ',');
      BufferedInputStream instream = new BufferedInputStream(reader.getInputStream());
      BufferedOutputStream writer =
            new BufferedOutputStream(new FileOutputStream(dest,false));
			while ((ireadlen = instream.read(bytebuf)) > 0)
			{
				writer.write(bytebuf, 0, ireadlen);
				ioutcnt+=ireadlen;
			}
      instream.close();
      instream=null;
      writer.close();
      writer=null;
      reader.dispose();
      reader=null;
      return 1;
    }
    catch(Exception e)
    {
    	System.out.println("Exception in copyFile(2): "+e.toString());
      return 0;
    }
  }
  
  public static int copyFile(String src, String dest, int bytes)
  {
    // Same plain copy, but it stops after bytes bytes; returns 1 on success and 0 after printing
    // an exception.
    byte[] bytebuf = new byte[1024];
    int ireadlen;
    long iwritelen;
    try
    {
    	TAsciiInput reader = new TAsciiInput(src, ',');
      BufferedInputStream instream = new BufferedInputStream(reader.getInputStream());
      BufferedOutputStream writer =
            new BufferedOutputStream(new FileOutputStream(dest,false));

      iwritelen = 0;
      
      while (true)
      {
				ireadlen = instream.read(bytebuf);

				if (ireadlen > 0)
				{
					// Math.min trims the last block: with bytes 1500 the first read writes 1024,
					// the second is cut to 476 and the loop stops at 1500. bytes 0 leaves an empty
					// file, and a shorter source simply ends early.
					ireadlen = (int)Math.min(ireadlen,bytes-iwritelen);
					writer.write(bytebuf,0,ireadlen);
					iwritelen += ireadlen;
				}
				else
				{
		  		break;
				}
				
				if (iwritelen >= bytes)
				{
		  		break;
				}
			}
      instream.close();
      instream=null;
      writer.close();
      writer=null;
      reader.dispose();
      reader=null;
      return 1;
    }
    catch(Exception e)
    {
    	System.out.println("Exception in copyFile(3): "+e.toString());
      return 0;
    }
  }
  
  //-------------------------------------------------------------------------
  ////////////////////////////////////////////////////////////////////////////
  // createTempFile()
  ////////////////////////////////////////////////////////////////////////////
  public static File createTempFile(String extension)
  {
    StringBuilder homedir = new StringBuilder();
    
    // The directory comes from the Temporary_Files token of the static TMainWin.Application, which
    // therefore has to exist before this is called.
    TMainWin.Application.getTokenValue(homedir, "Temporary_Files");
    add_trailing_slash(homedir,homedir, "/");
    File f = null;
    
    try
    {
      // File.createTempFile needs a prefix of at least three characters, which "$$$" just meets;
      // the suffix is "."+extension even when extension is empty, and any failure prints and
      // returns null.
      f=File.createTempFile("$$$", "." + extension,new File(homedir.toString()));
    }
    catch (Exception e03)
    {
      System.out.println(e03.toString());
      f=null;
    }
    
    return f;
  }
  //-------------------------------------------------------------------------


  //-------------------------------------------------------------------------
  ////////////////////////////////////////////////////////////////////////////
  // createTempFile()
  ////////////////////////////////////////////////////////////////////////////
  public static File createTempFile(String dirspec, String extension)
  {
    File f = null;
    try
    {
    	String suffix = "";
    	// An empty extension gives an empty suffix and a name with no extension; a null extension
    	// throws at length() and is caught, returning null.
    	if (extension.length() > 0)
    	{
    		suffix = "."+extension;
    	}
      f = File.createTempFile("$$$",suffix,new File(addTrailingSlash(dirspec)));
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      f = null;
    }
    return f;
  }
  //-------------------------------------------------------------------------

  //-------------------------------------------------------------------------
  ////////////////////////////////////////////////////////////////////////////
  // getTempFilename() - returns an unused random file name in tempdir
  //                     without writing the file.
  //                   - Use dosutil.createTempFile when you want to write
  //                     data immediately to the temp file.
  ////////////////////////////////////////////////////////////////////////////
  public static String getTempFilename(String tempdir, String prefix, String suffix)
  {
    Double d1;
    TFile file;
    
    // tempdir is made to end with '/' so generated names can be appended directly.
    tempdir = addTrailingSlash(tempdir);
    
    file = new TFile(tempdir);
    
    if (prefix == null)
    {
      prefix = "";
    }
    
    if (suffix == null)
    {
      suffix = "";
    }
    else if ((suffix.length()>0) && !suffix.startsWith("."))
    {
      // A suffix without a leading dot gets one: prefix "tmp" and suffix "dat" yield names like
      // "482913tmp.dat".
      suffix = "." + suffix;
    }
    
    do
    {
      // Make random number
      d1 = new Double(Math.random()*1000000);
      // Put the random number in front of the prefix and suffix
      String fname = Integer.toString(d1.intValue()) + prefix + suffix;
      // Math.random()*1000000 truncates to a number from 0 to 999999 placed before the prefix; the
      // loop draws again while a file with that name exists in tempdir.
      file = new TFile(tempdir + fname);
      // Create any parent directory leading up to the filename
      file.validatePathToFile(true);
      // Keep trying the above until name is unique
    }
    while (file.exists() == true);
    
    // Only the bare name is returned, without tempdir, so callers join it to the directory
    // themselves.
    return file.getName();
  }
  //-------------------------------------------------------------------------

		
		//-------------------------------------------------------------------------
		////////////////////////////////////////////////////////////////////////////
		// deleteTempFiles()
		////////////////////////////////////////////////////////////////////////////
		public static void deleteTempFiles()
		{
			StringBuilder homedir = new StringBuilder();
	    // Scans only the direct children of the directory named by the HomeDir token, without
	    // entering subdirectories.
	    TMainWin.Application.getTokenValue(homedir, "HomeDir");
	    add_trailing_slash(homedir,homedir, "/");
			File f1 = new File(homedir.toString());
			String[] arr = f1.list();
			// File.list returns null when the directory is missing or unreadable, which ends the
			// method.
			if (arr == null)
			{
				return;
			}
			
			for (int i0=0; i0 < arr.length; i0++)
			{
				// Only names starting "$$$" and ending ".tmp" are deleted, the form createTempFile
				// gives when extension is "tmp"; failed deletes are ignored.
				if (arr[i0].startsWith("$$$") && arr[i0].endsWith(".tmp"))
				{
					f1 = new File(homedir.toString(), arr[i0]);
					f1.delete();
				}
			}
		}

	//-------------------------------------------------------------------------
	public static void sleep(Thread c1, int millisecs)
	{
		try
		{
			// Pauses the calling thread; an interruption ends the pause early and the exception is
			// discarded.
			Thread.sleep((long)millisecs);
		}
		catch (Exception e)
		{
		}
	}

  ////////////////////////////////////////////////////////////////////////////
  // removeRelativeDirectories()
  ////////////////////////////////////////////////////////////////////////////
  public static String removeRelativeDirectories(String filename, char outdelim)
  {
  	// Resolves ".." segments as text, without touching the disk, and rebuilds the path with
  	// outdelim after every kept segment, so a split path ends in outdelim: with '/',
  	// "C:\a\b\..\c\file.txt" becomes "C:/a/c/file.txt/". A "." segment is kept as an ordinary
  	// name.
  	StringBuilder s1 = new StringBuilder(filename);
  	
  	String[] arr;
  	String filename2 = filename;
  	
  	charutil.replace_char(s1,s1,'\\','/');
  	// "//" is kept as a NUL, which no file name holds, while the path is split
  	charutil.replaceAllSubstrings(s1,s1,"//","\0");
  	arr = charutil.getSubStringArray(s1,'/',false);
  	
  	if (arr != null)
  	{
  		int n0, n1;
  	
  		// The loop starts at 1, so a ".." in slot 0 is never treated as a step up.
  		for (n0=1; n0 < arr.length; n0++)
  		{
			if (arr[n0].equals(".."))
			{
				arr[n0] = "";
				// the nearest folder that an earlier ".." has not removed
				for (n1=n0-1; n1 > 0 && arr[n1].length() == 0; n1--);
				// Earlier ".." steps leave empty slots, so the scan walks back past them; it stops
				// at slot 0, which is cleared even if already empty, so "a/../../b" empties slots
				// 0 to 2 and yields "/b/".
				arr[n1] = "";
			}
  		}
  		
	  	filename2 = "";
  		// An empty first slot, from a leading separator or from cleared segments, makes the result
  		// start with outdelim.
  		if (arr[0].length() > 0)
  		{
  			filename2 = arr[0];
  		}
  		
  		filename2 += outdelim;
  			
  		for (n0=1; n0 < arr.length; n0++)
  		{
				if (arr[n0].length() > 0)
				{
					filename2 += arr[n0] + outdelim;
				}
  		}
  	}
  	
  	// The NUL placeholders turn back into "//", so "\\srv\share\..\x" becomes "//srv/x/";
  	// splitting with "//" in place would have broken that prefix into empty parts.
  	return charutil.replaceAllSubstrings(filename2,"\0","//");
  }
  

  ////////////////////////////////////////////////////////////////////////////
  // listFiles()
  ////////////////////////////////////////////////////////////////////////////
  public static String listFiles(String dir, int listtype, boolean fullpath, boolean archive)
  {
  	int id1;

  	// Lists either the entries of a .zip or .jar named in dir, when archive is true, or the
  	// directory on disk; results are '|'-joined and empty when nothing is found or the directory
  	// cannot be read.
  	StringBuilder str = new StringBuilder();
		
  	String dirpath = addTrailingSlash(dir);
  	File[] iarr=null;
  	
  	// Look for archive inside of dir
  	String d1, d2, d3;
	  d1 = ".ZIP";
	  
	  // ".ZIP" is searched first and ".JAR" only when dir holds no ".ZIP", ignoring case.
	  id1 = dir.toUpperCase().indexOf(d1);
	  
	  if (id1 < 0)
	  {
	    d1 = ".JAR";
	    id1 = dir.toUpperCase().indexOf(d1);
	  }
  	
	  if (archive && (id1 >= 0))
	  {
	    // d2 is the archive path through its extension and d3 the upper-cased remainder without
	    // its leading '/', used as a name prefix: "C:/lib/a.jar/img" keeps only entries whose
	    // names start with "IMG" in any case.
	    d2 = dir.substring(0,id1+d1.length());
			d3 = "";
			if (dir.length() > id1+3)
			{
				d3 = dir.substring(id1+d1.length()).toUpperCase();
				if (d3.startsWith("/")) {d3=d3.substring(1);}
			}
			String[] iarr1 = ziputil.getZipContents(d2,false);
			if ((iarr1 != null) && (iarr1.length > 0))
			{
				for (int id4=0; id4 < iarr1.length; id4++)
				{
					// Each string from ziputil.getZipContents holds the entry name before its
					// first line feed, and only that name is kept; listtype and fullpath play no
					// part in this branch.
					boolean iel = true;
					// Entry name ends at the first line feed
					String id5 = iarr1[id4].substring(0, iarr1[id4].indexOf((char)10));
					
					if ((d3.length() > 0) && !id5.toUpperCase().startsWith(d3))
					{
						iel = false;
					}

					if (iel)
					{
						if (str.length() > 0)
						{
							str.append("|");
						}
						str.append(id5);
					}
				}
			}
			return str.toString();
	  }

	  //////////////////////////////////////
	  // Search from filesystem
	  //////////////////////////////////////
  	try
  	{
	  	// File.listFiles returns null for a missing or unreadable directory; the
	  	// NullPointerException at iarr.length is caught and an empty string returned.
	  	iarr = new File(dirpath).listFiles();
	  	for (id1=0; id1 < iarr.length; id1++)
	  	{
	  		boolean iel = false;
	  		// A listtype other than the three LIST_ constants selects nothing, giving an empty
	  		// result.
	  		switch (listtype)
	  		{
	  			case LIST_FILES:
	  				iel = !iarr[id1].isDirectory();
	  				break;
	  			case LIST_DIRECTORIES:
	  				iel = iarr[id1].isDirectory();
	  				break;
	  			case LIST_FILES_AND_DIRECTORIES:
	  				iel = true;
	  				break;
	  		}
	  		
	  		if (iel)
	  		{
		  		if (str.length() > 0)
		  		{
		  			str.append("|");
		  		}
	  			// With fullpath the entries carry dirpath, which uses '/' and ends with it, e.g.
	  			// "C:/data/a.txt".
	  			if (fullpath)
	  		  {
	  		    str.append(dirpath);
	  		  }
		  		str.append(iarr[id1].getName());
	  		}
	  	}
  	}
  	catch (Exception n2)
  	{
  	}
	  
		return str.toString();
  }
  

  ////////////////////////////////////////////////////////////////////////////
  // listRecursedFiles()
  ////////////////////////////////////////////////////////////////////////////
  public static String[] listRecursedFiles(String dir)
  {
  	// Walks dir depth first and returns bare file names, not paths, so equal names in different
  	// subdirectories appear as duplicates; directories themselves are not listed.
  	StringBuilder str = new StringBuilder();
  	
  	try
  	{
  		// A missing directory makes listFiles return null, and the exception is caught, so that
  		// level contributes nothing.
  		File[] iarr = new File(dir).listFiles();
  	for (int id1=0; id1 < iarr.length; id1++)
  	{
  		if (iarr[id1].isDirectory())
  		{
  			// Each subdirectory's array is rejoined with '|' and spliced in, so the combined
  			// string is split only once at the end.
  			String[] sub = listRecursedFiles(iarr[id1].getPath());
  			if ((sub != null) && (sub.length > 0))
  			{
  				if (str.length() > 0)
  				{
  					str.append("|");
  				}
  				str.append(charutil.makeDelimitedString(sub,'|',false));
  			}
  		}
  		else
  		{
    		if (str.length() > 0)
    		{
    			str.append("|");
    		}
	  		str.append(iarr[id1].getName());
  		}
  	}
  		
  	}
  	catch (Exception n1)
  	{
  	}
  	
  	return charutil.getSubStringArray(str,'|',true);
  }
  

  ////////////////////////////////////////////////////////////////////////////
  // listMatchingFiles()
  ////////////////////////////////////////////////////////////////////////////
  public static String listMatchingFiles(String pattern, int noptions,
                                   boolean recurse_on, boolean include_dirs,
                                   int recurse_depth, String exclude_pattern)
  {
  	boolean isdir = false;
  
  	// Only a single pattern, without ';', is checked for being a directory; isdir stays false for
  	// lists.
  	if (pattern.indexOf(';') < 0)
  	{
  		File idir = new File(pattern);
  		isdir = idir.isDirectory();
  		idir = null;
  	}
  
	  StringBuilder retlist = new StringBuilder();
	  // Fast path for no wildcards, exclusions, recursion or directory: each ';'-separated name is
	  // kept if it exists, in input order, joined by '|' with '\' turned into '/', so
	  // "a.txt;b.txt" with only a.txt present returns "a.txt". exclude_pattern must not be null,
	  // since its length is read.
	  if (!isdir && (pattern.indexOf('*')<0) && (pattern.indexOf('?') < 0) && (exclude_pattern.length() == 0) && (!recurse_on))
	  {
			String[] sarr2 = charutil.getSubStringArray(pattern,';',false);
			if (sarr2 != null)
			{
				for (int i1=0; i1 < sarr2.length; i1++)
				{
					File file2 = new File(sarr2[i1]);
					if (file2.exists())
					{
						retlist.append("|"+sarr2[i1]);
					}
				}
				if (retlist.length() > 0)
				{
					retlist.deleteCharAt(0);
				}
				charutil.replace_char(retlist,retlist,'\\','/');
			}
	  	
	  }
	  else
	  {
		  retlist.append(listMatchingFilesWithWildcards(pattern,noptions,recurse_on,include_dirs,recurse_depth,exclude_pattern));
	  }

	  return retlist.toString();
	}


	public static String listMatchingFilesWithWildcards(String pattern, int noptions,
                                   boolean recurse_on, boolean include_dirs,
                                   int recurse_depth, String exclude_pattern)
	{
		// Collects the matches of each ';'-separated spec in pattern, then the matches of
		// exclude_pattern, and returns the first set minus the second; dest holds the positives
		// and destisol the exclusions.
		StringBuilder dest=new StringBuilder();
		StringBuilder destisol=new StringBuilder();
		String s2;
		String base;
		String ex2;
		ArrayList bases = new ArrayList();
		String[] str2;
		
		// Do the positives
		String[] filespecs = charutil.getSubStringArray(pattern,';',false);
		if (filespecs != null)
		{
			for (int i1=0; i1 < filespecs.length; i1++)
			{
				s2 = charutil.replaceChar(filespecs[i1],'\\','/');
				File ifile = new File(addTrailingSlash(s2));
				// A spec naming a directory is widened to every entry in it through "*.*".
				if (ifile.isDirectory())
				{
					s2 = addTrailingSlash(s2) + "*.*";
				}
				str2 = splitPath(s2);
				// Specs without a directory part add no base, so relative exclusions are not
				// applied under them.
				if ((str2[1] != null) && (str2[1].length() > 0))
				{
					base = "";
					if (str2[0] != null) {base += str2[0];}
					base = (base + str2[1]).toUpperCase();
					if (!bases.contains(base))
					{
						bases.add(base);
					}
				}
				
				// Each positive spec is searched from depth 0 with the same options, and non-empty
				// results are appended with '|'.
				ex2 = listMatchingFiles(0,s2,noptions,recurse_on,include_dirs,recurse_depth);
				
				if (ex2.length() > 0)
				{
					if (dest.length() > 0) {dest.append("|");}
					dest.append(ex2);
				}
			}
		}
	  
		// Do the negatives
		if (exclude_pattern.trim().length()==0)
		{
			return dest.toString();
		}
		
		filespecs = charutil.getSubStringArray(exclude_pattern,';',false);
		
		if (filespecs != null)
		{
			for (int i2=0; i2 < filespecs.length; i2++)
			{
				s2 = charutil.replaceChar(filespecs[i2],'\\','/');
				File ifile = new File(addTrailingSlash(s2));
				if (ifile.isDirectory())
				{
					s2 = addTrailingSlash(s2) + "*.*";
				}
				str2 = splitPath(s2);
				if ((str2[1] != null) && (str2[1].length() != 0))
				{
					boolean hasdrive = false;
					base = "";
					if (str2[0] != null)
					{
						base += str2[0];
						hasdrive = true;
					}
					base = (base + str2[1]).toUpperCase();
					
					if (!hasdrive && !bases.contains(base))
					{
						// Relative exclude: apply it below each positive base directory
						for (int i2a=0; i2a < bases.size(); i2a++)
						{
							ex2 = bases.get(i2a).toString() + s2;
							ifile = new File(addTrailingSlash(ex2));
							if (ifile.isDirectory())
							{
								ex2 = addTrailingSlash(ex2) + "*.*";
							}
							ex2 = listMatchingFiles(0,ex2,noptions,recurse_on,include_dirs,recurse_depth);
							if (ex2.length() > 0)
							{
								if (destisol.length() > 0) {destisol.append("|");}
								destisol.append(ex2);
							}
						}
					}
					else
					{
						ex2 = listMatchingFiles(0,s2,noptions,recurse_on,include_dirs,recurse_depth);
						if (ex2.length() > 0)
						{
							if (destisol.length() > 0) {destisol.append("|");}
							destisol.append(ex2);
						}
					}
				}
				else
				{
					// No directory given: apply it below each positive base directory
					for (int i2a=0; i2a < bases.size(); i2a++)
					{
						// An exclusion with no directory, like "Test*.java", is searched under
						// every base, so base "C:\SRC\" gives "C:\SRC\Test*.java".
						ex2 = bases.get(i2a).toString() + s2;
						ifile = new File(addTrailingSlash(ex2));
						if (ifile.isDirectory())
						{
							ex2 = addTrailingSlash(ex2) + "*.*";
						}
						ex2 = listMatchingFiles(0,ex2,noptions,recurse_on,include_dirs,recurse_depth);
						if (ex2.length() > 0)
						{
							if (destisol.length() > 0) {destisol.append("|");}
							destisol.append(ex2);
						}
					}
				}
			}
		}
		
		// Subtract the negatives from the positives
		ex2 = destisol.toString().toUpperCase() + "|";
		// Both sides are upper-cased because bases were, so an excluded path may differ in case
		// from the same positive; the trailing '|' stops a name from matching the start of a
		// longer one, such as "A.TXT" inside "A.TXT.BAK".
		String[] posarr = charutil.getSubStringArray(dest,'|',false);
	  StringBuilder fin = new StringBuilder();
		if (posarr != null)
		{
			for (int i4=0; i4 < posarr.length; i4++)
			{
				if (ex2.indexOf(posarr[i4].toUpperCase() + "|") < 0)								
				{
					if (fin.length() > 0) {fin.append("|");}
					fin.append(posarr[i4]);
				}
			}
		}
		
		return fin.toString();
	}

	
	/////////////////////////////////////////////////////////////////////////////
	// listMatchingFiles()
	/////////////////////////////////////////////////////////////////////////////
	public static String listMatchingFiles(int recursedepth,
                                   String pattern, int noptions,
                                   boolean recurse_on, boolean include_dirs,
                                   int recurse_depth)
	{
		// recursedepth is the current level, starting at 0, and recurse_depth the limit, with 0
		// meaning none: a limit of 2 searches the start directory and two levels below it, and the
		// call at level 3 returns empty.
		if ((recurse_depth > 0) && (recursedepth > recurse_depth))
		{
			return (String)"";
		}
		
		tregex a0 = new tregex();
		StringBuilder files = new StringBuilder();
		
		String dirdrop = "";
		String pat = "";
	  // Attempt to make user's entry valid
	  String filespec = pattern;
	  // A wildcard-free spec naming a directory becomes that directory plus "*.*".
	  if ((pattern.indexOf('*') < 0) && (pattern.indexOf('?') < 0) && (new File(filespec).isDirectory()))
	  {
	  	filespec = addTrailingSlash(filespec) + "*.*";
	  }
		String[] strarr = charutil.getSubStringArray(charutil.replaceChar(filespec,'\\','/'),'/',false);
		
		if ((strarr == null) || (strarr.length == 0))
		{
			return (String)"";
		}
		
		for (int i0=0; i0 < strarr.length-1; i0++)
		{
			dirdrop += strarr[i0] + "/";
		}
		
		dirdrop = dosutil.addTrailingSlash(dirdrop);
		pat = strarr[strarr.length-1];
		// The pattern is upper-cased and given to setPattern with noptions; the candidates are
		// bare names in dirdrop, files only unless include_dirs selects listtype 2 instead of 0.
		a0.setPattern(pat.toUpperCase(),noptions);
		strarr = charutil.getSubStringArray(dosutil.listFiles((dirdrop),(include_dirs?2:0),false,false),'|',true);

		if ((strarr != null) && (strarr.length > 0))
		{
			strarr = a0.getMatch(strarr);
			if ((strarr != null) && (strarr.length > 0))
			{
				// Matches are bare names, so dirdrop is prefixed to return paths like
				// "C:/src/Main.java".
				for (int i6=0; i6 < strarr.length; i6++) strarr[i6] = dirdrop + strarr[i6];
				String ilist1 = charutil.makeDelimitedString(strarr,'|',false);
				if (ilist1.length() > 0)
				{
					if (files.length() > 0) files.append('|');
					files.append(ilist1);
				}
			}
		}
		
		// Now recurse
		if (recurse_on)
		{
			// Subdirectories come back as full paths, and pat, in its original case, is appended
			// to each for the next level down.
			strarr = charutil.getSubStringArray(dosutil.listFiles((dirdrop),dosutil.LIST_DIRECTORIES,true,false),'|',true);
			
			if ((strarr != null) && (strarr.length > 0))
			{
				for (int i1=0; i1 < strarr.length; i1++)
				{
					String gpfilespec = dosutil.addTrailingSlash(strarr[i1])+pat;
					String ilist2 = listMatchingFiles(recursedepth+1,gpfilespec,noptions,recurse_on,include_dirs,recurse_depth);
					if (ilist2.length() > 0)
					{
						if (files.length() > 0) files.append('|');
						files.append(ilist2);
					}
				}
			}
		}
		return files.toString();
	}

	
	public static int getWinPID()
	{
		int pid = 0;
		
                // The runtime name usually has the form "pid@host", so "4312@box" yields 4312;
                // without '@' the result is 0, and a non-numeric prefix makes parseInt throw to
                // the caller.
                String processname = ManagementFactory.getRuntimeMXBean().getName();
                int idx = processname.indexOf("@");
		
                if(idx >= 0)
                {
                        pid = Integer.parseInt( processname.substring(0, idx ) );
                }
		
		return pid;
	}

	public static String getPID()
	{
		String javahome = (String)System.getProperties().get("java.home");
		// The JDK folder comes from the aspect.jdk.dir system property, with a built-in default,
		// and jps is run from its bin folder.
		String binbin = System.getProperty("aspect.jdk.dir", "c:\\jdk1.6.0_11\\");
		File bin = new File(binbin+"bin");
		
		byte[] buf = new byte[100];
		
		try
		{
			String[] cstring = new String[1];
			cstring[0] = binbin+"bin/jps.exe";
			Process pb = Runtime.getRuntime().exec(cstring,null,bin);
			
			BufferedReader reader =
							new BufferedReader(new InputStreamReader(pb.getInputStream()));
			String line, pid="0";
			
			while ((line = reader.readLine()) != null)
			{
				System.out.println("Reading PID line: "+line);
				// jps prints one process per line as an id, a space and a name; the first line
				// naming the application's jar after position 0 supplies the text before its first
				// space. "0" comes back when nothing matches or the tool cannot run.
				if (line.indexOf("Aspect.jar")>0)
				{
					pid=line.substring(0,line.indexOf(" "));
					break;
				}
			}
			
			reader.close();
			
			return pid;
		}
		catch (Exception e)
		{
			System.out.println("exception in getPID: "+e.toString());
		}
		
		return "0";
	}


	////////////////////////////////////////////////////////////////////////////
	//  getJavaPIDs() -
	////////////////////////////////////////////////////////////////////////////
	public static ArrayList getJavaPIDs()
	{
     // Parses the CSV text from listProcesses; returns null when it is blank, has no lines or
     // lacks the "Image Name" and "PID" headers, otherwise a list of Integer PIDs, possibly empty.
     String tff = listProcesses();
     if (tff.trim().length() == 0)
     {
     	return null;
     }
     
     tff = charutil.removeChar(tff,'\r');
     String[] taskarr = charutil.getSubStringArray(tff,'\n',false);

     if ((taskarr == null) || (taskarr.length <= 0))
     {
     	return null;
     }

     // Get headers fields
     String str1 = taskarr[0].trim();
     String[] arr0;
     String[] arr1;
     int iimage=-1;
     int ipid=-1;
     int k0;
     if ((str1.length() == 0) && (taskarr.length > 1))
     {
     	str1=taskarr[1].trim();
     }
     arr0 = charutil.getSubStringArray(str1,',',true);
     for (k0=0; k0 < arr0.length; k0++)
     {
     	if (arr0[k0].equalsIgnoreCase("Image Name"))
     	{
     		iimage=k0;
     	}
     	if (arr0[k0].equalsIgnoreCase("PID"))
     	{
     		ipid=k0;
     	}
     }

     if ((iimage<0) || (ipid<0))
     {
     	Aspect.MainWin.appendToLog("dosutil","compareFiles",Thread.currentThread(),null,4,"getProcessPIDs cannot get index of Image Name and PID");
     	return null;
     }
           
     ArrayList items = new ArrayList();

     for (k0=1; k0 < taskarr.length; k0++)
     {
     	str1 = taskarr[k0];

     	arr1 = charutil.getSubStringArray(str1,',',true);

     	// Rows with no more fields than the larger header index are skipped, so both fields exist;
     	// only java.exe, javaw.exe and jp2launcher.exe rows count, compared without case.
     	if ((arr1 != null) && (arr1.length > Math.max(iimage,ipid)))
     	{
     		str1=arr1[iimage];
     		if (str1.equalsIgnoreCase("JAVA.EXE") ||
     		    str1.equalsIgnoreCase("JAVAW.EXE") ||
     		    str1.equalsIgnoreCase("JP2LAUNCHER.EXE"))
     		{
     			items.add(new Integer(charutil.ival(arr1[ipid])));
     		}
     	}
     }
		
		return items;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//  listProcesses()
	////////////////////////////////////////////////////////////////////////////
	public static String listProcesses()
	{
		StringBuilder retval = new StringBuilder();
		
		try
		{
			// tasklist /v /fo csv prints each process as verbose CSV with a header row, and the
			// lines are rejoined with CRLF. On failure the stack trace is printed and whatever was
			// read, possibly "", is returned.
			Process pb = Runtime.getRuntime().exec("tasklist.exe /v /fo csv");
			BufferedReader reader =
							new BufferedReader(new InputStreamReader(pb.getInputStream()));
			String line;
			
			while ((line = reader.readLine()) != null)
			{
				retval.append(line+"\r\n");
			}
			
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return retval.toString();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// listServices()
	////////////////////////////////////////////////////////////////////////////
	public static String listServices()
	{
		try
		{
			// net start lists running services by display name between a header and a footer;
			// blank lines and lines containing "THESE WINDOWS" or "THE COMMAND", in any case, are
			// dropped so only names remain. Returns null if the command cannot run.
			Process pb = Runtime.getRuntime().exec("net.exe start");
			BufferedReader reader =
							new BufferedReader(new InputStreamReader(pb.getInputStream()));
			String line;
			String line2;
			StringBuilder ret = new StringBuilder();
			
			while ((line = reader.readLine()) != null)
			{
				line2=line.trim();
				if (line2.length() > 0)
					if (line2.toUpperCase().indexOf("THESE WINDOWS") < 0)
						if (line2.toUpperCase().indexOf("THE COMMAND") < 0)
							ret.append(line2+"\r\n");
			}
			
			reader.close();
			return ret.toString();
		}
		catch (Exception e)
		{
			System.out.println("listServices: "+e.toString());
		}
		
		return null;
	}
  
  
  //---------------------------------------------------------------------------
  public static boolean deleteFile(String filename)
  {
  	File file = new File(filename);
  	// A file that is already absent counts as deleted.
  	if (!file.exists()) return true;
  	return deleteFile(file);
  }
  
  
  public static boolean deleteFile(File file)
  {
  	boolean b1 = true;
  	if (file.exists())
  	{
	  	b1 = file.delete();
	  	// If the first delete left the file in place, System.gc() gives unreachable streams a
	  	// chance to be collected and release their handles before one more attempt, whose result
	  	// is returned.
	  	if  (file.exists())
	  	{
	  		System.gc();
	  		b1 = file.delete();
	  	}
  	}
  	return b1;
  }
  
  public static long getChecksum(String fname)
  {
  	long checksum;
  	
  	checksum = -1;
  	
  	String s2 = fname;
  	
  	// Slashes become the platform separator and a "file:" prefix followed by one separator is cut,
  	// so on Windows "file:/C:/data/a.bin" becomes "C:\data\a.bin".
  	s2 = charutil.replaceChar(s2,'/',File.separatorChar);
  	if (s2.toUpperCase().startsWith("FILE:\\"))
  	{
  		s2=s2.substring(6);
  	}
  	
  	try
  	{
  		FileInputStream f = new FileInputStream(s2); 
  		CheckedInputStream check = new CheckedInputStream( f, new CRC32() ); 
      BufferedInputStream in = new BufferedInputStream(check); 
      
      byte[] buf = new byte[8192];
      
      while (in.read(buf) != -1)
      {
      	// Just read through the thing
      }
      
      // CRC32 values lie between 0 and 2^32-1, so the -1 left by any exception cannot be taken for
      // a checksum.
      checksum = check.getChecksum().getValue();
      in.close();
  	} 
  	catch (Exception e) 
  	{
  	} 
  	
  	return checksum;
  }
  
  public static int compareFiles(String fone, String ftwo)
  {
  	Date now = new Date();
  	
  	// Returns -1 when fone is missing, -2 when ftwo is missing, -3 when lengths differ, -4 at the
  	// first differing byte and 0 when all bytes match; an exception while reading is logged and
  	// also gives 0.
  	File file1 = new File(fone);
  	File file2 = new File(ftwo);
  	
  	// See if files exist
  	if (!file1.exists())
  	{
  		return -1;
  	}
  	if (!file2.exists())
  	{
  		return -2;
  	}
  	
  	// See if file sizes match
  	if (file1.length() != file2.length())
  	{
  		return -3;
  	}
  	
  	try 
  	{ 
  		BufferedInputStream in1 = new BufferedInputStream(file1.toURL().openStream()); 
  		BufferedInputStream in2 = new BufferedInputStream(file2.toURL().openStream()); 
			
      byte[] buf1 = new byte[8192];
      byte[] buf2 = new byte[8192];
      
      int n1;
      int n2;
      int i;
      long pos = 0;
      
      while (true)
      {
      	n1 = in1.read(buf1);
      	n2 = in2.read(buf2);
      	pos+=n1+n2;
      	
 	    	// Each pass reads up to 8192 bytes from both files; the loop goes on only while both
 	    	// reads return the same non-negative count and ends at end of file, when both return
 	    	// -1.
 	    	if ((n1 == n2) && (n1 >= 0) && (n2 >= 0))
 	    	{
	        // compare bytes from each file
 	    		for (i=0; i < n1; i++)
 	    		{
 	    			if (buf1[i] != buf2[i])
 	    			{
 	    				in1.close(); in2.close();
 	    				return -4;
 	    			}
 	    		}
 	    	}
 	    	else
 	    	{
 	    	  break;
 	    	}
	    }
      
	    in1.close();
	    in2.close();
  	} 
  	catch (Exception e) 
  	{
  		Aspect.MainWin.appendToLog("dosutil","compareFiles",Thread.currentThread(),e,4,"Error in fileCompare("+fone+","+ftwo+")");
  	} 
  	
  	return 0;
  }
  
  
  ////////////////////////////////////////////////////////////////////////////
  // xCopy()
  ////////////////////////////////////////////////////////////////////////////
  public static String xCopy(String srcspec, String destspec,
                             boolean recurse, int maxdepth,
                             String excludefilespecs, boolean overwrite,
                             boolean overwriteIfNewerOnly)
  {
  	// srcspec and destspec are ';'-lists paired by position, so they must split into the same
  	// number of parts; each source spec is expanded with listMatchingFiles (noptions 1, recursion
  	// and maxdepth as given, no directories, excludefilespecs) and copied under its paired
  	// destination.
  	String[] srcarr = charutil.getSubStringArray(srcspec,';',true);
  	String[] destarr = charutil.getSubStringArray(destspec,';',true);
  	
  	Hashtable baddest = null;
  	
  	if (srcarr == null)
  	{
  		String errmsg = "Error in xCopy.  Source filespec is invalid: "+srcspec;
  		Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,4,errmsg);
  		return errmsg;
  	}
  	
  	if (destarr == null)
  	{
  		String errmsg = "Error in xCopy.  Destination filespec is invalid: "+destspec;
  		Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,4,errmsg);
  		return errmsg;
  	}
  	
  	if (srcarr.length != destarr.length)
  	{
  		String errmsg = "Error in xCopy.  Filespecs contain different number of elements: Src="+srcspec;
  		Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,4,errmsg);
  		return errmsg;
  	}
  	
  	int totfiles=0;
  	
  	for (int i1=0; i1 < srcarr.length; i1++)
  	{
  		String fnlist = listMatchingFiles(srcarr[i1],1,recurse,false,maxdepth,excludefilespecs);
  		
  		if (fnlist.length() > 0)
  		{
  			String[] fnarr = charutil.getSubStringArray(fnlist,'|',true);
  			
  			String srcdrive = getFileDrive(srcarr[i1]);
  			String srcdir = getFileDir(srcarr[i1]);
  			// srcdir is the spec's drive plus directory in backslash form, e.g. "C:\in\" for
  			// "C:\in\*.txt"; it is the prefix later replaced by destdir.
  			srcdir = (srcdrive == null ? "" : srcdrive) + (srcdir == null ? "" : srcdir);
  			srcdir = charutil.replaceChar(srcdir,'/','\\');
  			
  			String destdir = charutil.replaceChar(destarr[i1],'/','\\');
  			
  			if ((destdir.length() > 0) && (destdir.charAt(destdir.length()-1) != '\\'))
  			{
  				destdir = destdir + "\\";
  			}
  			
  			// baddest caches upper-cased destinations that could not be created or are not
  			// directories, so later pairs naming the same one are skipped without another attempt.
  			boolean destok = true;
  			
  			// Check if this is a bad destination directory
  			if ((baddest != null) && baddest.containsKey(destdir.toUpperCase()))
  			{
  				destok = false;
  			}
  			else // Attempt to create the destination directory
  			{
		  		File destdirfile = new File(destdir);
		  		if (!destdirfile.exists())
		  		{
		  			destdirfile.mkdirs();
		  		}
		  		
		  		// If directory does not exist for some reason then set error
		  		if (!destdirfile.exists())
		  		{
		  			// Add this dest dir to bad directories
		  			if (baddest == null) baddest = new Hashtable();
		  			baddest.put(destdir.toUpperCase(),destdir.toUpperCase());
		  			
		  			String errmsg = "Error in xCopy.  Invalid destination: "+destdir;
		  			if (Aspect.MainWin != null)
		  			Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,4,errmsg);
		  			destok = false;
		  		}
		  		else if (!destdirfile.isDirectory())
		  		{
		  			// Add this dest dir to bad directories
		  			if (baddest == null) baddest = new Hashtable();
		  			baddest.put(destdir.toUpperCase(),destdir.toUpperCase());
		  			
		  			String errmsg = "Error in xCopy.  Destination is not a directory: "+destdir;
		  			if (Aspect.MainWin != null)
		  			Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,4,errmsg);
		  			destok = false;
		  		}
  			}
  			
  			// Copy all of the matching files in the filelist
  			if (destok)
  			{
		  		for (int i3=0; i3 < fnarr.length; i3++)
		  		{
		  			String srcfile = charutil.replaceChar(fnarr[i3],'/','\\');
		  			// Replacing srcdir with destdir keeps the layout of recursed matches:
		  			// "C:/in/sub/a.txt" becomes "C:\in\sub\a.txt" and then "D:\out\sub\a.txt" for
		  			// destination "D:\out".
		  			String destfile = charutil.replaceAllSubstrings(srcfile,srcdir,destdir);
		  			File srcfilefile = new File(srcfile);
		  			File destfllw = new File(destfile);
		  			
		  			// Make destination directory
		  			String destdir2 = getFileDrive(destfile);
		  			String destdir3 = getFileDir(destfile);
		  			destdir2 = (destdir2 == null ? "" : destdir2) + (destdir3 == null ? "" : destdir3);
		  			File f5 = new File(destdir2);
		  			// Each file's own parent is created too, for subdirectories below destdir.
		  			f5.mkdirs();
		  			
		  			// fcopyok 1 means copy; -1 skips an existing file when overwrite is false, -2
		  			// skips when overwriteIfNewerOnly and the source is not newer, and -3 skips
		  			// when size and CRC32 match, so identical content is not rewritten.
		  			int fcopyok = 1; // set to ok
		  			
		  			// If don't want to overwrite existing files then make sure file does not exist
		  			if (destfllw.exists() && !overwrite)
		  			{
		  				fcopyok = -1;
		  			}
		  			else if (destfllw.exists())
		  			{
		  				if (overwriteIfNewerOnly)
		  				{
		  					if (srcfilefile.lastModified() <= destfllw.lastModified())
		  					{
		  						fcopyok = -2;
		  					}
		  				}
		  				else
		  				{
		  					if ((srcfilefile.length() == destfllw.length()) && (getChecksum(srcfile) == getChecksum(destfile)))
		  					{
		  						fcopyok = -3;
		  					}
		  				}
		  			}
		  				
		  			if (fcopyok == 1)
		  			{
			  			// The copy is plain, without passwords, and the destination then takes the
			  			// source's modification time, so later overwriteIfNewerOnly runs compare
			  			// like with like.
			  			int cpstat = copyFile(srcfile,destfile,false);
			  			destfllw.setLastModified(srcfilefile.lastModified());
			  			
			  			if (cpstat == 1)
			  			{
				  			String errmsg = "xcopy "+srcfile+" -> "+destfile+" [ok]";
				  			if (Aspect.MainWin != null)
				  				Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,3,errmsg);
				  			else
				  				System.out.println(errmsg);
			  			}
			  			else
			  			{
				  			String errmsg = "xcopy Error copying "+srcfile+" -> "+destfile+" ["+cpstat+"]";
				  			if (Aspect.MainWin != null)
				  				Aspect.MainWin.appendToLog("dosutil","xCopy",Thread.currentThread(),null,4,errmsg);
				  			else
				  				System.out.println(errmsg);
			  			}
			  			// totfiles counts each attempted copy, including those where cpstat is 0.
			  			totfiles++;
		  			}
		  		}
  			}
  		}
  	}
  	
  	return "Ok.  "+Integer.toString(totfiles) + " files copied.";
  }
  
  
  public static boolean isServiceRunning(String lookforservice)
  {
  	// Matches a whole trimmed service display name, ignoring case; part of a name does not match.
  	String str = listServices();
  	str = charutil.removeChar(str,'\r');
  	
  	String[] arr = charutil.getSubStringArray(str,'\n',false);
  	boolean found = false;
  	
  	if ((arr != null) && (arr.length > 0))
  	{
  		for (int k1=0; (k1 < arr.length) && !found ; k1++)
  		{
  			if (arr[k1].equalsIgnoreCase(lookforservice))
  			{
  				found = true;
  			}
  		}
  	}
  	
  	return found;
  }
  
  
  ////////////////////////////////////////////////////////////////////////////
  // getOSName()
  ////////////////////////////////////////////////////////////////////////////
  public static String getOSName()
  {
  	return System.getProperty("os.name");
  }

  
  ////////////////////////////////////////////////////////////////////////////
  // execServiceCommand()
  ////////////////////////////////////////////////////////////////////////////
  public static boolean execServiceCommand(String cmd)
  {
  	// If trying to start the service when it is already running then just
  	// say OK and skip the service start (avoids a repeated UAC prompt)
  	if (cmd.equalsIgnoreCase("start") && isServiceRunning("AspectService"))
  	{
          return true;
  	}
  		
  	// Windows XP runs service.bat directly with cmd; other versions launch it through an elevate
  	// helper chosen by bitness.
  	String servicehome = "c:\\aspect7\\";

  	String[] cmdarr = null;
  	
  	if (getOSName().equalsIgnoreCase("Windows XP"))
   	{
  		// Windows XP
  		cmdarr = new String[2];
  		cmdarr[0] = servicehome + "bin\\service\\service.bat";
  		cmdarr[1] = cmd;
  	}
  	else
  	{
  		String chmodprogram;
  		
  		// ProgramFiles(X86) is defined only on 64-bit Windows, which selects elevate64.exe.
  		if (System.getenv("ProgramFiles(X86)") == null)
      {
        // 32-Bit Windows
  			chmodprogram = "elevate32.exe";
      }
      else 
      {
        // 64-Bit Windows
  			chmodprogram = "elevate64.exe";
      }
  			
  		cmdarr = new String[3];
			cmdarr[0] = servicehome + "bin\\service\\"+chmodprogram;
			cmdarr[1] = servicehome + "bin\\service\\service.bat";
			cmdarr[2] = cmd;
  	}
  	
  	try
  	{
  		// Execute the command
  		String chstr = "";
  		// The command is joined with spaces only for the printed message; exec receives the array,
  		// so arguments are not split again.
  		for (int k1=0; k1 < cmdarr.length; k1++)
  		{
  			chstr += cmdarr[k1] + " ";
  		}
  		System.out.println("Starting UAC prompt: "+chstr);
  		Process p = Runtime.getRuntime().exec(cmdarr,null,new File(servicehome));
        if (p != null)
  		{
  			// Read the console output until it ends
  			// or max timeout has been reached.
  			
  			BufferedReader reader;
  			String line=null;
  			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
  			long starttime = (new Date()).getTime();
  			long waittime;
  			waittime = 0;
  			
  			// waittime is updated only after a line arrives, so the 60000 ms limit is checked
  			// between lines; once reached the method returns false, while output that ends earlier
  			// returns true.
  			while ((waittime < 60000) && ((line = reader.readLine()) != null))
  			{
  				System.out.println("Output: "+line);
  				Thread.yield();
  				waittime = (new Date()).getTime() - starttime;
  			}
  			if (waittime >= 60000)
  			{
  				return false;
  			}
  			else
  			{
  				System.out.println("UAC prompt has terminated");
  			}
  		}
  		else
  		{
  			System.out.println("Unable to start process");
  			return false;
  		}
  	}
  	catch (Exception e)
  	{
  		System.out.println(e.toString());
  		return false;
  	}
  	
  	return true;
  }

  
  ////////////////////////////////////////////////////////////////////////////
  // mapDrive()
  ////////////////////////////////////////////////////////////////////////////
  public static String mapDrive(String drive, String unc, String username, String password)
  {
  	StringBuilder str = new StringBuilder();
  	String[] cmdarr;
  	
  	try
  	{
  		// Without a username, "net use drive unc" uses the current credentials; with one, the name
  		// is first qualified with the local host name and the password goes in as the sixth
  		// argument.
  		if (username.trim().length() == 0)
  		{
  			cmdarr = new String[4];
  			cmdarr[0] = "net";
  			cmdarr[1] = "use";
  			cmdarr[2] = drive;
  			cmdarr[3] = unc;
  		}
  		else
  		{
  			cmdarr = new String[6];
  			cmdarr[0] = "net";
  			cmdarr[1] = "use";
  			cmdarr[2] = drive;
  			cmdarr[3] = unc;
  			cmdarr[4] = "/user:"+netutil.getLocalHostName()+"\\"+username;
  			cmdarr[5] = password;
  		}
  		
  		String chstr="";

  		for (int k1=0; k1 < cmdarr.length; k1++)
  		{
  			// Keep the password out of the log
  			chstr+=(k1 == 5 ? "****" : cmdarr[k1]) + " ";
  		}
  		Aspect.MainWin.appendToLog("dosutil","mapDrive",Thread.currentThread(),null,3,"Execute: "+chstr);

  		// The command runs from the windir folder; stdout and stderr are drained by two listener
  		// threads, and the loop yields until both report termination, so the call blocks while net
  		// runs.
  		Process p = Runtime.getRuntime().exec(cmdarr,null,new File(System.getenv("windir")));
  		TExecListenerThread lout = new TExecListenerThread("ExecOutput",p.getInputStream());
  		lout.start();
  		TExecListenerThread lerr = new TExecListenerThread("ExecError",p.getErrorStream());
  		lerr.start();
  		while (!lout.terminated() || !lerr.terminated())
  		{
  			Thread.yield();
  		}
  			
  		str.append(lout.getOutput() + lerr.getOutput());

  		// When the output lacks "SUCCESS" the call is retried once with the bare username; the
  		// first attempt's output stays in str.
  		if ((str.toString().toUpperCase().indexOf("SUCCESS") < 0) &&
  		    (username.trim().length() > 0))
      {
  			// Try the user name without the machine name as qualifier
  			cmdarr = new String[6];
  			cmdarr[0] = "net";
  			cmdarr[1] = "use";
  			cmdarr[2] = drive;
  			cmdarr[3] = unc;
  			cmdarr[4] = "/user:" + username;
  			cmdarr[5] = password;

  			chstr="";
  			for (int k3=0; k3 < cmdarr.length; k3++)
  			{
  				// Keep the password out of the log
  				chstr+=(k3 == 5 ? "****" : cmdarr[k3]) + " ";
  			}
  			Aspect.MainWin.appendToLog("dosutil","mapDrive",Thread.currentThread(),null,3,"Execute: "+chstr);

  			p = Runtime.getRuntime().exec(cmdarr,null,new File(System.getenv("windir")));
  			lout = new TExecListenerThread("ExecOutput",p.getInputStream());
  			lout.start();
  			lerr = new TExecListenerThread("ExecError",p.getErrorStream());
  			lerr.start();
  			while (!lout.terminated() || !lerr.terminated())
  			{
  				Thread.yield();
  			}

  			str.append(lout.getOutput() + lerr.getOutput());
      }
  		
  		p=null;
  	}
  	catch (Exception e)
  	{
  		Aspect.MainWin.appendToLog("dosutil","mapDrive",Thread.currentThread(),e,4,e.toString());
  		str.append(e.toString());
  	}

  	String s1 = str.toString();
  	Aspect.MainWin.appendToLog("dosutil","mapDrive",Thread.currentThread(),null,3,"MapDrive: "+s1);
  	
  	// The final test scans the output of both attempts, so "SUCCESS" from either one yields "Ok:
  	// ".
  	if (s1.toUpperCase().indexOf("SUCCESS") >= 0)
  	{
  	  return "Ok: "+s1;
  	}
  	
  	return "Error: "+s1;
  }

  
  ////////////////////////////////////////////////////////////////////////////
  // unMapDrive()
  ////////////////////////////////////////////////////////////////////////////
  public static String unMapDrive(String drive)
  {
  	StringBuilder str = new StringBuilder();
  	
  	try
  	{
  		// /d deletes the mapping and /y answers yes to any prompt, so the call does not wait for
  		// input; only stdout is read, and "Ok: " is returned when it contains "SUCCESS".
  		String[] cmd = new String[] {"net.exe", "use", drive, "/d", "/y"};
  		Process ps = Runtime.getRuntime().exec(cmd);
  		BufferedReader r =
  		          new BufferedReader(new InputStreamReader(ps.getInputStream()));
  		String line;
  		while ((line=r.readLine()) != null)
  		{
  			line = line.trim();
  			str.append(line + "\r\n");
  		}
  		r.close();
  	}
  	catch (Exception e)
  	{
  	  str.append(e.toString());
  	}
  	
  	String s1;
  	
  	s1 = str.toString();
  	
  	if (s1.toUpperCase().indexOf("SUCCESS") >= 0)
  	{
  	  return "Ok: "+s1;
  	}
  	
  	return "Error: "+s1;
  }

  
  public static long getFilespecSize(String filespec, boolean recurse)
  {
  	// Uses listMatchingFiles with noptions 1, no directories, no depth limit and no exclusions;
  	// names no longer present when sized are skipped, and no matches give 0.
  	String[] arr = charutil.getSubStringArray(listMatchingFiles(filespec,1,recurse,false,0,""),'|',false);
  	long totsize;
  	File file;
  	
  	totsize = 0;
  	
  	if (arr != null)
  	{
  		for (int i1=0; i1 < arr.length; i1++)
  		{
  			file = new File(arr[i1]);
  			if (file.exists())
  			{
  				totsize+=file.length();
  			}
  			file=null;
  		}
  	}
  	
  	return totsize;
  }
  

  public static Date getFilespecModified(String filespec, boolean recurse)
  {
  	// Returns the latest modification time among the matches; with none, or only missing files, it
  	// is Date(0), the epoch.
  	String[] arr = charutil.getSubStringArray(listMatchingFiles(filespec,1,recurse,false,0,""),'|',false);
  	long totmod;
  	File file;
  	
  	totmod = 0;
  	
  	if (arr != null)
  	{
  		for (int i1=0; i1 < arr.length; i1++)
  		{
  			file = new File(arr[i1]);
  			if (file.exists())
  			{
  				totmod = Math.max(totmod,file.lastModified());
  			}
  			file = null;
  		}
  	}
  	
  	return new Date(totmod);
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // main()
  /////////////////////////////////////////////////////////////////////////////
  public static void main(String[] args)
  {
  	// Runs one non-recursive listMatchingFiles search from depth 0 on a fixed file name, prints
  	// the result and exits.
  	String s = listMatchingFiles(
  		0,
  		"c:\\aspect7\\temporary_files\\emailtaskKROD.eml",
  		1,
  		false,
  		false,
  		0);

  	System.out.println("String1="+s);
  	System.exit(0);
  }

}
