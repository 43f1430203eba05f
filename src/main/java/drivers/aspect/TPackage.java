/*
 * Wraps one record of the package store, reading and writing each field by name through the driver
 * at a fixed record index, and keeps that package's local archive current from a remote copy.
 * updatePackage tries up to three sources in turn. First, a .mod file holding the remote archive's
 * time and size can show that no download is needed. Second, it downloads from a mirror named by a
 * token, over HTTP and then HTTPS. Last, it downloads from the package's own source URL. Each
 * download lands in a randomly named temporary file under the home directory and must pass an
 * archive check before it is copied over the local location. downloadFromServer repeats the mirror
 * step alone, and verifyPackage accepts a local directory or a valid ZIP archive.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.Date;

import utility.TFile;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.security.TPasswordService;
import utility.ziputil;

/**
===============================================================================================================
TPackage is wrapper on a record in the driver store PACKAGES
===============================================================================================================
*/
public class TPackage
{
	/**
	 * Main window taken from the application's static entry point; used here for logging, console
	 * progress and, through its Application, token parsing and the home directory.
	 */
	TMainWin   MainWin        = Aspect.MainWin;
	/**
	 * Driver holding the package store; every accessor reads or writes a named field of it at
	 * Record.
	 */
	TAspectDriver PackageDriver = null;
	/**
	 * Index of the wrapped record within PackageDriver, set once by the constructor.
	 */
	int        Record         = 0;

/**
***************************************************************************************************************
*/
public TPackage(TAspectDriver packageDriver, int record)
{
// constructor
PackageDriver = packageDriver;
// Nothing is read here; the record is only touched when an accessor is called.
Record        = record;
}
//==============================================================================================================
public int getVirtualIndex( ) { return((Integer)PackageDriver.getField("VirtualIndex",Record)); }
/**
 * Stored boxed as an Integer, matching the cast in getVirtualIndex.
 */
public void setVirtualIndex(int order) { PackageDriver.putField("VirtualIndex",Record,new Integer(order)); }
//==============================================================================================================
public boolean isCorePackage()
{
// this routine returns true if the current package is one of the
// core packages of the application.

String packageID = (String)PackageDriver.getField("PackageID",Record);
// Case is ignored, so any capitalization of the two core IDs counts; a null PackageID field would
// throw a NullPointerException here.
if ( packageID.equalsIgnoreCase("aspect_software_net_common"  ) ||
		 packageID.equalsIgnoreCase("aspect_software_net_core"    ) )
	{ return(true); }
else
	{ return(false); }
}
//==============================================================================================================
/**
***************************************************************************************************************
Returns true if the package has the readOnly attribute.
***************************************************************************************************************
*/
public boolean isReadOnly()
{
// The answer comes from whether the whole driver is writable, not from a field of this record, so
// it is the same for every package in the store.
if (PackageDriver.isWriteable()) return false; else return true;
}
//==============================================================================================================
public String getPackageID() { return((String)PackageDriver.getField("PackageID",Record)); }
//==============================================================================================================
public void setPackageID(String packageID)
{ 
// Written as given, without token parsing.
PackageDriver.putField("PackageID",Record,packageID);
}

/**
***************************************************************************************************************
PackageName
***************************************************************************************************************
*/
public String getPackageName() { return((String)PackageDriver.getField("PackageName",Record)); }
//==============================================================================================================
/**
***************************************************************************************************************
PackageName
***************************************************************************************************************
*/
public void setPackageName(String packagename)
{
// Written as given; getPackageName also returns the raw value, without token parsing.
PackageDriver.putField("PackageName",Record,packagename);
}

/**
***************************************************************************************************************
*/
public boolean isDeleted()           { return((Boolean)PackageDriver.getField("Deleted",Record)); }
//==============================================================================================================
public boolean getEnabled()          { return((Boolean)PackageDriver.getField("selected",Record)); }
//==============================================================================================================
public void setEnabled(boolean tf)   { PackageDriver.putField("selected",Record,new Boolean(tf)); }
//==============================================================================================================
public boolean getAutoUpdate()       { return((Boolean)PackageDriver.getField("AutoUpdate",Record)); }
//==============================================================================================================
public String getLocalLocation()
{

/*****************************************************************************************************************
{LocalLocation} may be a single .zip file, or a subdirectory.
When obtaining {LocalLocation}, its tokens are parsed. 
******************************************************************************************************************
*/ 
return(MainWin.Application.parse_tokens((String)PackageDriver.getField("location",Record)));
}
//==============================================================================================================

public void setLocalLocation(String localLocation)
{ 
// The raw value is stored, so its tokens survive and are expanded by getLocalLocation on each
// read.
PackageDriver.putField("location",Record,localLocation); 
}

/**
***************************************************************************************************************
*/
public String getSourceLocation()  
{   
/* Tokens in this string must be parsed before using
*/
return(MainWin.Application.parse_tokens((String)PackageDriver.getField("source",Record))); 
}
//==============================================================================================================
public void setSourceLocation(String source)
{ 
// Stored with its tokens intact; getSourceLocation expands them on each read.
PackageDriver.putField("source",Record,source);
}
//==============================================================================================================
public String getNotes() 
{ 
// Tokens are expanded on every read, so the result follows the current token values.
return(MainWin.Application.parse_tokens((String)PackageDriver.getField("notes",Record)));
}
//==============================================================================================================

public void setNotes(String notes)
{ 
// Stored raw; getNotes expands the tokens.
PackageDriver.putField("notes",Record,notes); 
}
//==============================================================================================================
public String getNavigatorDriverID()  
{ 
// Tokens are expanded on every read, like the location getters.
return(MainWin.Application.parse_tokens((String)PackageDriver.getField("NavigatorDriverID",Record))); 
}
//==============================================================================================================

public void setNavigatorDriverID(String navigatorDriverID)
{ 
PackageDriver.putField("NavigatorDriverID",Record,navigatorDriverID); 
}
//==============================================================================================================

public int updatePackage(StringBuilder statusMessage, boolean forceUpdate)
{   

/* Update the package at localLocation from its server or source location.
Returns status:
	0 = auto-update disabled
	1 = package was a local directory
	2 = package was up-to-date
	3 = package was updated
	4, 5, 6 = error opening source, opening local file, or while updating
*/

BufferedInputStream remoteIS         = null;
BufferedOutputStream localOS         = null;
URL remoteURL                        = null;
URLConnection urlc                   = null;

String temporaryPackage              = "";
String formattedNum                  = "";

// Last-modified times in milliseconds and sizes in bytes for the local archive and the remote
// copy; comparing them decides whether a download is needed.
long tmLocal                         = 0;
long szLocal                         = 0;
long tmSource                        = 0;
long szSource                        = 0;
long fileCount                       = 0;

// Final status returned at the end of the source-URL path.
int result                           = 0;
// Set to 1 by the first failing step of the source-URL path so that every later step is skipped.
int rc                               = 0;

// The caller's builder is cleared, so afterwards it holds only this call's status text.
statusMessage.setLength(0);

// forceUpdate overrides a disabled AutoUpdate field.
if (!(getAutoUpdate()) && !(forceUpdate))
	{
	statusMessage.append("auto-update disabled");
	return(0);
	}

String packageName = getPackageName();
// Both locations come back with their tokens already expanded by the getters.
String sourceLoc   = getSourceLocation();
String localLoc    = getLocalLocation();

/* determine whether the package is an actual directory
*/
TFile localFile = new TFile(localLoc);
// A directory package is used in place and is never downloaded.
if (localFile.isDirectory())
	{
	statusMessage.append("Local package");
	return(1);
	}

/* verify that the archive path to the packgage exists
*/
localFile.validatePathToFile(true);

// These local values are compared with both the .mod values and the source URL's headers below.
tmLocal = localFile.getLastModified();
szLocal = localFile.getContentLength();

// On a server no download is tried; the local file's age alone decides. For example, a file
// modified 20 minutes ago gives a tDiff of 1,200,000 ms, under the 3,600,000 ms hour, and returns
// 3; anything older returns 2.
if (MainWin.isRunningOnServer()) 
	{
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] running on server.  Already updated");
	long tmNow = new Date().getTime();
	long tDiff = tmNow - tmLocal;
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] tDiff=" + Long.toString(tDiff));
	if (tDiff < (1000 * 60 * 60)) {
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] Returning UPDATED");
		return(3); 
		}
	else {
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] Returning UP_TO_DATE");
		return(2); 
		}
	}

/*
The first approach we will try is downloading a .mod (modified) file.  If this file matches the date and size
of the local file, then we do not need to download the package itself.
*/

String packagePath = charutil.replaceAllSubstrings(sourceLoc,".zip",".mod");
// The .mod path is the source location with every ".zip" replaced by ".mod".
MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] Filename=" + packagePath);

// =============================================  .mod =====================================================

String mod = TAsciiInput.getContent(packagePath);
// Empty .mod content skips this check and falls through to the mirror download.
if (mod.trim().length() > 0) {
	// The content is split on '|': the first field is the remote time in milliseconds and the
	// second the size in bytes.
	String[] parms = charutil.getSubStringArray(mod,'|',true);
	if (parms != null) {
		if (parms.length > 1) {
			tmSource = charutil.lval(parms[0]);
			// A zero or negative time is treated as unparsable and the check is abandoned.
			if (tmSource > 0) {
				szSource = charutil.ival(parms[1]);
				if (szSource > 0) {
					MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, 
						"Package time [" + packageName + "]: " + dateutil.formatDate(new Date(tmSource),"MM-dd-yyyy HH:mm:ss:SSS") + 
						" Local package: " + dateutil.formatDate(new Date(tmLocal),"MM-dd-yyyy HH:mm:ss:SSS"));
					
					MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, 
						"Package size [" + packageName + "]: " + szSource + " Local size: " + szLocal);
					
					// Counts as current when the remote time is less than a minute past the local
					// time and the sizes match exactly. For example, with local time T and equal
					// sizes, a remote time of T + 30000 returns 2, while T + 60000 goes on to
					// download.
					if (tmSource < (tmLocal + 60000) && szSource == szLocal) {
						MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] is up to date");
						return(2);
						}
					else {
						MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] is not up to date");
						}
					}
				else {
					MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 4, "Package size is not a number.");
					}
				}
			else {
				MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 4, "Package time modified is not a number.");
				}
			}
		}
	}

// =============================================  http =====================================================

// Try to load from AspectServer

String mirror = MainWin.Application.getTokenValue("AspectServerIP1a").trim();

// A fixed default mirror is used when the token is blank.
if (mirror.length() == 0) mirror = "203.0.113.10";

String md5File = MainWin.Application.getHomeDir();
// The temporary path is the home directory, a temporary_files folder, an eight-character random
// name from generateSalt, and a ".$$$" suffix.
md5File        = dosutil.addTrailingSlash(md5File)+"temporary_files/"+TPasswordService.generateSalt(8)+".$$$";
// The mirror URL is built from the package ID, not from the source location.
packagePath    = "http://"+mirror+"/Aspect7/packages/"+getPackageID()+".zip";
TAsciiInput mir_fid  = new TAsciiInput(packagePath, '\0');

// HTTPS is tried only when the HTTP handle is invalid, and that handle is disposed first.
if (!mir_fid.isValid()) {
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Unable to load package[1] [" + packageName + "] from " + mirror + " using http.  Trying https.");
	mir_fid.dispose();
	packagePath = "https://"+mirror+"/Aspect7/packages/"+getPackageID()+".zip";
	mir_fid = new TAsciiInput(packagePath, '\0');
	}

if ( mir_fid.isValid() ) 
	{
	// Download package ===========================================================================================
	byte[] packageBytes  = mir_fid.get_entire_file();
	// The whole archive is already in memory as packageBytes before anything is written.
	TFile temporaryFile = new TFile(md5File);
	try
		{
		temporaryFile.validatePathToFile(true);
		// A leftover file with the same name is removed before writing.
		if (temporaryFile.exists()) temporaryFile.delete();
		// Mode "rwd" makes each content write reach the storage device synchronously.
		RandomAccessFile temporaryArchive = new RandomAccessFile(md5File,"rwd");
		try { temporaryArchive.write(packageBytes); }
		finally { temporaryArchive.close(); }
		temporaryArchive = null;

	// Verify and copy package to its local location ============================================================================================

		packageBytes = null;
		String fileName = localLoc;
		// Only an archive that passes the ZIP check overwrites the local location; otherwise the
		// method falls through to the source URL.
		if (ziputil.verifyArchive(md5File))
			{
			dosutil.copyFile(md5File,fileName,0,false,"","","");
			temporaryFile.delete();
			MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + packageName + "] updated from " + mirror);
			mir_fid.dispose();
			return(3);
			}
		}
	catch (Exception e)
		{
		// Errors here go to standard output only, and the method moves on to the source URL.
		System.out.println(e.toString());
		}	
	}
else
	{
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package[1] [" + packageName + "] is not available from server");
	}
// Reached whenever the mirror did not deliver a verified archive; the handle is released before
// the next attempt.
mir_fid.dispose();

// =============================================  intranet =====================================================

// Open the source archive

try {
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Attempting to load package [" + packageName + "] from " + sourceLoc);
	// The source location passes through dosutil.formatURL before becoming a URL; any exception
	// here sets status 4 and blocks every later step.
	remoteURL = new URL(dosutil.formatURL(sourceLoc));
	urlc      = remoteURL.openConnection();
	}
catch (Exception e)
	{
	String source = "Error opening source package";
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), e, 4, source + ": " + sourceLoc);
	statusMessage.append(source);
	result = 4;
	rc     = 1;
	}
if (rc == 0)
	{ // Read the source's modified date/time
	// Only header values are read here: getLastModified gives 0 when the time is unknown and
	// getContentLength gives -1 when the size is unknown.
	tmSource  = urlc.getLastModified();
	szSource  = urlc.getContentLength();

	// A zero or unknown size is reported as status 2, not as an error, and the local file is left
	// as it is.
	if (szSource <= 0)
		{
		statusMessage.append("Not Available");
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package is not available: " + getPackageName());
		// The input stream is opened and closed only to release the connection; any failure is
		// ignored.
		try { urlc.getInputStream().close(); } catch (Exception e) {}
		return(2);
		}

	// Equal sizes and a local time no older than the remote time count as current, but only when
	// both times are known, that is, nonzero.
	if (szSource == szLocal && tmLocal >= tmSource && tmSource != 0 && tmLocal != 0)
		{
		statusMessage.append("Up to date");
		try { urlc.getInputStream().close(); } catch (Exception e) {}
		return(2);
		}
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Updating " + getPackageName()+"...");	
	String tmstrSource = "tmSource="+dateutil.formatDate(new Date(tmSource),"MM-dd-yyyy HH:mm:ss:SSS")+" tmLocal="+dateutil.formatDate(new Date(tmLocal),"MM-dd-yyyy HH:mm:ss:SSS");
	String szstrSource = "szSource="+szSource+" szLocal="+szLocal;

	// Open remote input stream ====================================================================
	try
		{
		remoteIS = new BufferedInputStream(urlc.getInputStream());
		}
	catch (Exception e)
		{
		String source = "Error opening source package";
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), e, 4, source + ": " + remoteURL.toString());
		statusMessage.append(source + " " + e.toString());
		result = 4;
		rc     = 1;
		}
	} // end of up-to-date if

// Create the destination stream for the downloaded package  ================================================================

File temporaryFile = new File(md5File);
// The download goes to the same temporary path as the mirror attempt, so it replaces any file left
// there.
if (rc == 0)
	{
	try
		{
		localOS = new BufferedOutputStream(new FileOutputStream(temporaryFile));
		}
	catch (Exception e)
		{
		String source = "Error opening local package";
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), e, 4, source + ": " + localFile.toString());
		statusMessage.append(source + " " + e.toString());
		result = 5;
		rc     = 1;
		}
	}

// Do the download, reporting progress on the console ===================================================================================

if (rc == 0)
	{
	// Progress is printed as the floored percent plus one. For example, 4,096 of 100,000 bytes
	// gives a pct of 4 and shows 5%; each value is printed once because it must exceed lastpct.
	NumberFormat nf = NumberFormat.getInstance();
	String msg = "Updating " + getPackageName();
	int pct = 0;
	int nread = 0;
	long totalbytes = 0;
	int percent = 0;
	int lastpct = 0;
	// The copy proceeds in 4 KB chunks.
	byte[] bytes = new byte[4*1024];
	
	try
		{
		for ( ; ; )
			{
			// Only positive counts are written; the loop runs until read returns -1.
			nread = remoteIS.read(bytes,0,bytes.length);
			if (nread > 0)
				{
				totalbytes = totalbytes + nread;
				localOS.write(bytes,0,nread);
				}
			if (szSource > 0)
				{
				pct = (int) Math.floor((double) totalbytes / szSource * 100);
				percent = pct + 1;
				if (percent > lastpct)
					{
					MainWin.appendToConsole(msg + " (" + nf.format(percent) + "%)");			
					lastpct = percent;
					}
				}
			// End of stream is tested after the progress step, so the final percentage is still
			// printed.
			if (nread < 0) break;
			nread = 0;
			}
		// Status 3 is set once the stream is fully copied, before the file is verified; a later
		// check can still turn it into 6.
		result = 3;
		statusMessage.append("updated");
		}

	catch (Exception e)
		{
		String source = "Error while updating package";
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), e, 4, source + ": " + localFile.toString());
		statusMessage.append(source + " " + e.toString());
		result = 6;
		rc     = 1;
		}
	}

// Close local and remote streams ==============================================================================================
try
	{
	// Both streams are closed whether or not the copy succeeded, and close errors are ignored.
	if (remoteIS != null) remoteIS.close();
	// Closing localOS flushes the buffered tail of the download, so it must happen before the
	// verification below.
	if (localOS  != null) localOS.close();
	}
catch(Exception e) {}

//  Verify downloaded package =========================================================================================

if (rc == 0) {
	if (temporaryFile.exists()) {
		// This path checks with verifyPackage, which needs the file to exist and to be a valid
		// archive.
		if (verifyPackage(md5File)) {
			dosutil.copyFile(md5File,localLoc,0,false,"","","");
			temporaryFile.delete();
			}
		else {
			// A failed check leaves the temporary file on disk and turns status 3 into 6.
			String source = " Package download was corrupt or blocked";
			MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 4, source + ": " + localFile.toString());
			statusMessage.append(source);
			result = 6;
			rc = 1;
			}
		}
	else
		{
		// Reached when the copy finished without error but the temporary file cannot be found.
		String source = "Cannot locate package download: " + md5File;
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 4, source + ": " + localFile.toString());
		statusMessage.append(source);
		result = 6;
		rc = 1;
		}
	}
// From the source-URL path this is 3 after a completed download, or 4, 5 or 6 naming the step that
// failed.
return(result);
}

//==============================================================================================================

public boolean verifyPackage() { return(verifyPackage(getLocalLocation())); }

/**
 * Static, so it can check any path, including a temporary download, and not only this record's
 * location.
 */
public static boolean verifyPackage(String localLocation)
{

/* verifyPackage() will verify that the local version of a package exists and is either
a directory, or a valid PKZIP archive.
*/

String localLoc = localLocation;
	
TFile localFile = new TFile(localLoc);
// A missing path is always invalid.
if (!localFile.exists())
	{
	Aspect.MainWin.appendToLog("TMainWin", "verifyPackage", Thread.currentThread(), null, 3, "Verify package: " + localLocation + " does not exist");
	return(false);
	}
// A directory is accepted without looking at its contents.
if (localFile.isDirectory())
	{
	Aspect.MainWin.appendToLog("TMainWin", "verifyPackage", Thread.currentThread(), null, 3, "Verify package: " + localLocation + " is a directory.  Ok");
	return(true);
	}

// Any other existing path is valid only if ziputil accepts it as an archive; every outcome is
// logged.
if (ziputil.verifyArchive(localLoc))
	{
	Aspect.MainWin.appendToLog("TMainWin", "verifyPackage", Thread.currentThread(), null, 3, "Verify package: " + localLocation + " Ok");
	return(true);
	}
else
	{
	Aspect.MainWin.appendToLog("TMainWin", "verifyPackage", Thread.currentThread(), null, 4, "Verify package: " + localLocation + " Not valid");
	return(false);
	}
}
//==============================================================================================================

public boolean downloadFromServer()
{

/* download a package archive from the Aspect server into its local location.
	the server name is obtained from the token AspectServerIP1a
	the archive name is the package ID plus .zip
	returns true if the package is a directory or was updated
*/
	
String localLoc = getLocalLocation();
	
/* determine whether the package is an actual directory
*/
TFile localFile = new TFile(localLoc);
// A directory package counts as success without any download.
if (localFile.isDirectory())
	{
	MainWin.appendToLog("TMainWin", "downloadFromServer", Thread.currentThread(), null, 3, "Update package from server: " + getPackageID() + " is a directory");
	return(true);
	}

String md5File = MainWin.Application.getHomeDir();
// The temporary name is built the same way as in updatePackage: home directory, temporary_files
// folder, a random eight-character name, and ".$$$".
md5File        = dosutil.addTrailingSlash(md5File)+"temporary_files/"+TPasswordService.generateSalt(8)+".$$$";
String mirror = MainWin.Application.getTokenValue("AspectServerIP1a").trim();

// A fixed default mirror is used when the token is blank, as in updatePackage.
if (mirror.length() == 0) mirror = "203.0.113.10";

// Same mirror URL scheme as updatePackage, built from the package ID, with HTTP tried first and
// HTTPS second.
String packagePath = "http://"+mirror+"/Aspect7/packages/"+getPackageID()+".zip";
TAsciiInput mir_fid  = new TAsciiInput(packagePath, '\0');

if (!mir_fid.isValid()) {
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Unable to load package[2] [" + getPackageID() + "] using http.  Trying https.");
	mir_fid.dispose();
	packagePath = "https://"+mirror+"/Aspect7/packages/"+getPackageID()+".zip";
	mir_fid = new TAsciiInput(packagePath, '\0');
	}

if ( mir_fid.isValid() ) {
	// Download package ===========================================================================================
	byte[] packageBytes  = mir_fid.get_entire_file();
	TFile temporaryFile = new TFile(md5File);
	try
		{
		temporaryFile.validatePathToFile(true);
		// A leftover file with the same name is removed before writing.
		if (temporaryFile.exists()) temporaryFile.delete();
		RandomAccessFile temporaryArchive = new RandomAccessFile(md5File,"rwd");
		try { temporaryArchive.write(packageBytes); }
		finally { temporaryArchive.close(); }
		temporaryArchive = null;

	// Verify and copy package to its local location ============================================================================================

		packageBytes = null;
		String fileName = localLoc;
		// Here verifyPackage checks the temporary file, so it must exist and be a valid archive
		// before it may overwrite the local location.
		if (verifyPackage(md5File))
			{
			dosutil.copyFile(md5File,fileName,0,false,"","","");
			temporaryFile.delete();
			MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package [" + getPackageID() + "] updated from server2");
			mir_fid.dispose();
			return(true);
			}
		}
	catch (Exception e)
		{
		// The exception is logged, and the method returns false after disposing the handle.
		MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), e, 4, "Error updating package [" + getPackageID() + "] from server");
		}
	}
else
	{
	MainWin.appendToLog("TMainWin", "updatePackage", Thread.currentThread(), null, 3, "Package[2] [" + getPackageID() + "] is not available from server");
	}
mir_fid.dispose();
// Every path that does not copy a verified archive ends here with false.
return(false);
}
//==============================================================================================================

}
