/*
 * Represents one cache entry: its identity, request parameters, timing counters and stored
 * content. The content lives on disk under the application home's cachedata folder, in one of two
 * files. One is a plain file named after the ID; the other is gzip data under the same name plus a
 * '+' suffix. setContent deletes the other file after writing one. readFromDriver and
 * writeToDriver move metadata to and from the TBinaryFile row chosen by Index, and setState also
 * pushes State to TCache.drvCache. getID derives a 24-character ID from the type, the hash ID and
 * the normalized parameters, so equivalent requests resolve to the same entry.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.files.TBinaryFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import resources.TAppCollectionsObject;
import resources.TApplication;

import utility.TFile;
import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;
import utility.security.TPasswordService;
import utility.ziputil;

public class TCacheObj
{
	/**
	 * Read once, when the class is initialized, so Aspect.MainWin and its Application must already
	 * be set before TCacheObj is first used.
	 */
	private static TMainWin 	MainWin					= Aspect.MainWin;
	private static TApplication Application				= MainWin.Application;
	/**
	 * Global debug switches. When DebugCache is on, extra log lines are written and setContent
	 * stores content uncompressed. debugCache() matches entries against DebugCacheType and
	 * DebugCacheName.
	 */
	public static boolean 		DebugCache 				= false;
	public static int 			DebugCacheType 			= 5;
	public static String 		DebugCacheName 			= "";
	
	/**
	 * Cache key produced by getID, at most 24 characters of letters, digits and spaces. It also
	 * becomes the content file name.
	 */
	public String 	ID						= "";
	/**
	 * One of the Type constants below, used as an index into TypeName; -1 means not yet known.
	 */
	int				Type					= -1;
	String			HashID					= "";
	/**
	 * Row number of this entry in the cache driver; every putField and getField call addresses
	 * this row.
	 */
	int				Index					= -1;
	
	/**
	 * Stored and compared case-insensitively; stateChanged only looks at the first 24 characters
	 * of the value it is given.
	 */
	String			State					= "";
	Date			Updated					= new Date(0);		// Date the data was updated
	double			Processing_Time			= 0.0;
	int				Update_Count			= 0;
	int				Update_Called_Count		= 0;
	Date			Last_Access				= new Date();		// Date of last access
	int				Access_Count			= 0;
	int				TimeToLive				= 0;				// Seconds to keep in cache
																// 0=always expired
																// <- Set from the "CacheTtl" parameter
	int				iMaxParamLen			= 8192;
	
	String			ParamsFilename			= "";
	String			NotificationID			= "";
	String			NotificationParentID	= "";
    Date	        LastSend     			= new Date(0);
	
	/**
	 * Raw '&'-separated name=value string; arParams holds its pieces, split lazily and cached by
	 * the getParameter family.
	 */
	String			Params					= "";
	String[]		arParams				= null;
	
	// Cache object types; each value is the index of its name in TypeName
	public static final int		TypeWidget				= 0;
	public static final int		TypeDataProcess			= 1;
	public static final int		TypeAppWidget			= 2;
	public static final int		TypeDriver				= 3;
	public static final int		TypeCollection			= 5;
	
	/**
	 * Indexed by Type. Entries 4 (Display) and 6 (Container-Item) have no constant here, but
	 * writeToDriver handles Type 4.
	 */
	public static final String TypeName[] =
		{
		"Widget",
		"ProcessItem",
		"WidgetItem",
		"Driver",
		"Display",
		"Collection",
		"Container-Item"
		};

	
	/**
	 * ID is computed from the raw arguments first; for example, a Params of
	 * "Widget=X&CacheTtl=300" gives a TimeToLive of 300 seconds. When CacheTtl is missing, the
	 * value charutil.ival makes of the empty lookup result is what is stored.
	 */
	public TCacheObj( int Type_, String HashID_, String Params_, int iIndex_ )
		{
		ID		= getID( Type_, HashID_, Params_ );
		Type	= Type_;
		HashID	= HashID_;
		Params	= Params_;
		Index	= iIndex_;
		
		// Check for timeout parameter
		
		TimeToLive = charutil.ival( charutil.getParamValue( Params, "CacheTtl", '&' ) );
		}

	
	/**
	 * Builds an entry from an existing ID and row only; Type stays -1 and Params empty until
	 * readFromDriver fills them from the driver row.
	 */
	public TCacheObj( String id, int iIndex_ )
		{
		ID		= id;
		Index	= iIndex_;
		}
	
	
	// DebugCache()
	
	public boolean debugCache()
		{
		// Matches only when Type equals DebugCacheType. Widgets compare their Widget parameter and
		// collections their CollectionID, both ignoring case. Any other type searches the
		// upper-cased Params, so DebugCacheName must be upper case to match there.
		boolean b = false;
		if ( Type == DebugCacheType )
			switch ( Type )
				{
				case 0 :
					b = getWidget().equalsIgnoreCase( DebugCacheName );
					break;
					
				case 5 :
					b = getCollection().equalsIgnoreCase( DebugCacheName );
					break;
					
				default :
					b = Params.toUpperCase().indexOf( DebugCacheName ) >= 0;
				}
		return b;
		}
	
	
	// setUpdated()
	
	public void setUpdated( Date date )
		{
		if ( DebugCache )
			MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setUpdated to " + dateutil.formatDate( date, "MM-dd-yyyy HH:mm:ss" ) );
		Updated	= date;
		}
		
	// getParameter()
	
	public String getParameter( String sName )
		{
		// Split once and reused on later calls, so changes to Params after the first call are not
		// seen here.
		if ( arParams == null )
			arParams = charutil.getSubStringArray( Params, '&', true );
		return charutil.getParamValue( arParams, sName );
		}
	
	
	// isBinary()
	
	public boolean isBinary()
		{
		// Absent or empty "binary" means text; otherwise charutil.boolval decides. Binary content
		// is stored one byte per char and never gzip-compressed.
		boolean b = false;
		String s =  getParameter( "binary" );
		if ( s.length() > 0 )
			b = charutil.boolval( s );
		return b;
		}
	
	
	// getParamString()
	
	public String getParamString( char cDelimiter )
		{
		// Rejoins the pieces with the given delimiter; for example, "a=1&b=2" with '|' gives
		// "a=1|b=2". No delimiter follows the last piece.
		if ( arParams == null )
			arParams = charutil.getSubStringArray( Params, '&', true );
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < arParams.length; i++ )
			{
			sb.append( arParams[i] );
			if ( i < (arParams.length-1) )
				sb.append( cDelimiter );
			}
		return sb.toString();
		}
	
	
	// getParameters()
	
	public Hashtable getParameters()
		{
		if ( arParams == null )
			arParams = charutil.getSubStringArray( Params, '&', true );
		Hashtable htParam = new Hashtable();
		String[] param = arParams;
		for ( int i = 0; i < param.length; i++ )
			{
			// Pieces without '=' or starting with '=' are dropped; a repeated name keeps the value
			// that appears last, since put overwrites.
			int iPos = param[i].indexOf( '=' );
			if ( iPos > 0 )
				htParam.put( param[i].substring( 0, iPos ), param[i].substring( iPos +1 ) );
			}
		return htParam;
		}
	
	
	// getContentFilename()
	
	public String getContentFilename()
		{
		// Backslash, slash and plus become '_' so the ID stays a single file name and a trailing
		// '+' always means the compressed copy. For example, ID "ab/c+d" maps to
		// <home>/cachedata/ab_c_d.
		String sID = charutil.replaceChar( ID, '\\', '_' );
		sID = charutil.replaceChar( sID, '/', '_' );
		sID = charutil.replaceChar( sID, '+', '_' );
		StringBuilder sb = new StringBuilder();
		return sb.append( dosutil.addTrailingSlash( Aspect.MainWin.Application.getHomeDir() ) ).append( "cachedata/" ).append( sID ).toString();
		}
	
	
	// contentExists()
	
	public boolean contentExists()
		{
		// Content counts as present only if the plain or the '+' file exists with at least one
		// byte; an empty file is treated as no content.
		File f = new File( getContentFilename() );
		if ( f.exists() && f.length() > 0 )
			return true;
		f = new File( getContentFilename() + "+" );
		if ( f.exists() && f.length() > 0 )
			return true;
		return false;
		}
	
	
	// expires()
	
	public long expires()
		{
		// Last update time plus TimeToLive seconds, in milliseconds; for example, Updated at T
		// with TimeToLive 60 expires at T + 60000.
		return Updated.getTime() + ( TimeToLive * 1000L );
		}
	
	
	// isExpired()
	
	public boolean isExpired()
		{
		// With content on disk and a positive TimeToLive, the entry is fresh until expires()
		// passes. A missing plain and '+' file always counts as expired, whatever the age.
		if ( TimeToLive == 0 )
			return true;						// If time to live is zero, cache object is always expired
		File f = new File( getContentFilename() );
		if ( ! f.exists() )
			{
			f = new File( getContentFilename() + "+" );
			if ( ! f.exists() )
				return true;
			}
		if ( TimeToLive > 0 )					// If TTL>0, it is in seconds.
			;
		return expires() < new Date().getTime();
		}
		
	
	// stateChanged()
	
	public boolean stateChanged( String sState )
		{
		// Only the first 24 characters of the new state are compared; a 30-character state equal
		// to State in its first 24 characters counts as unchanged.
		if ( sState.length() > 24 )
			return ! State.equalsIgnoreCase( sState.substring( 0, 24 ) );
		else
			return ! State.equalsIgnoreCase( sState );
		}
	
	
	// getContent()
	
	public synchronized String getContent()
		{
		String sFile	= "";
		String sValue	= "";
		
		// The plain file wins when both exist. If neither exists the result is the empty string,
		// and read errors return a fixed error text instead of throwing.
		sFile = getContentFilename();
		
		File f = new File( sFile );
		if ( f.exists() )
			{
			try
				{
				RandomAccessFile ra = new RandomAccessFile( sFile, "r" );
				ra.seek( 0 );
				byte[] b = new byte[ (int) f.length() ];
				ra.read( b );
				ra.close();
				// Builds a one-char-per-byte string for binary entries, mirroring how setContent
				// writes binary content; text is decoded as UTF-8.
				StringBuilder sb = new StringBuilder();
				for ( int i = 0; i < b.length; i++ )
					sb.append( (char) b[i] );
				sValue = isBinary() ? sb.toString() : new String( b, "utf-8" );
				}
			catch( Exception e )
				{
				Aspect.MainWin.appendToLog( "TCache", "getContent", Thread.currentThread(), null, 4, "TCacheObj.getContent: " + e.toString() );
				sValue = "TCacheObj: Error getting uncompressed content";
				}
			}
		else
			{
			// Compressed copy, written by setContent under the content name plus '+'.
			File fz = new File( sFile + "+" );
			if ( fz.exists() )
				{
				try
					{
					RandomAccessFile ra = new RandomAccessFile( sFile + "+", "r" );
					ra.seek( 0 );
					byte b[] = new byte[ (int) ra.length() ];
					ra.read( b );
					ra.close();
					sValue = ziputil.gunzipString( b, "utf-8" );
					if ( DebugCache )
						MainWin.appendToLog( "TCacheObj", "getContent", Thread.currentThread(), null, 10, "TCacheObj:getContent returning " + sValue.length() + " bytes from " + getContentFilename() );
					}
				catch( Exception e )
					{
					Aspect.MainWin.appendToLog( "TCache", "getContent", Thread.currentThread(), null, 4, "TCacheObj.getContent: " + e.toString() );
					sValue = "TCacheObj: Error getting compressed content";
					new Throwable().printStackTrace();
					}
				}
			}
		return sValue;
		}
	
	
	// setNotificationID()
	
	public void setNotificationID( String sID )
		{
		this.NotificationID = sID;
		}
	
	
	// setNotificationParentID()
	
	public void setNotificationParentID( String sID )
		{
		this.NotificationParentID = sID;
		}
	
	
	// setState()
	
	public synchronized boolean setState( String sState )
		{
		// Updates the field and, when the shared cache driver exists, the State column of this
		// entry's row.
		State = sState;	
		if ( TCache.drvCache != null )
			TCache.drvCache.putField( "State", Index, sState );
		return true;
		}
	
	
	// setContent()
	
	public synchronized boolean setContent( String sValue, String sState )
		{
		// State is recorded only after the content write succeeds, so a failed write leaves the
		// old State in memory and in the driver.
		if ( setContent( sValue ) )
			{
			State = sState;
			if ( TCache.drvCache != null )
				{
				if ( DebugCache )
					MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "Recording state=" + sState + " in cachobj ID=" + ID + " Params=" + Params );
				TCache.drvCache.putField( "State", Index, sState );
				}
			return true;
			}
		else
			return false;
		}
	
	
	// setContentFromFile()
	
	public synchronized boolean setContentFromFile( String sFilename )
		{
		// Copies straight into the plain content file; Updated and State are left as they are.
		dosutil.copyFile( sFilename, getContentFilename(), 0, false, "", "", "" );
		return true;
		}

	
	// setContent()
	
	public synchronized boolean setContent( String sValue )
		{
		byte b[] = null;
	
		String sFile = getContentFilename();
		
		boolean bZip = false;
		
		// Compression is tried only off-server, with debugging off, for non-binary and non-empty
		// text. The gzip output is unzipped again and must equal the input before the '+' file is
		// chosen.
		if ( ! MainWin.isRunningOnServer() && ! DebugCache )
			{
			if ( ! isBinary() )
				{
				if ( sValue.length() > 0 )
					{
					b = ziputil.gzipString( sValue, "utf-8" );		// Test the zip algorithm
					String sTest = "";
					try
						{
						sTest = ziputil.gunzipString( b, "utf-8" );
						}
					catch( Exception exTest )
						{
						MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setContent error testing zip for " + toString() );
						}
					if ( sTest.compareTo( sValue ) == 0 )
						{
						bZip = true;
						sFile += '+';
						}
					else
						{
						// Round-trip mismatch: content is stored uncompressed instead. The
						// differing characters are printed when the lengths match, and both
						// versions are dumped to the temporary files folder for inspection.
						bZip = false;
						int iLen1 = sValue.length();
						int iLen2 = sTest.length();
						MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setContent error zipping content " + Params );
						MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setContent Originzl bytes="+iLen1 + " Confirm bytes=" + iLen2  );
						if ( iLen1 == iLen2 )
							for ( int i = 0; i < iLen1; i++ )
								{
								if ( sValue.charAt(i) != sTest.charAt(i) )
									System.out.println( Integer.toString(i) + "\t" + sValue.charAt(i) + " [ "+ (byte) sValue.charAt(i)+ "]" + "\t" + sTest.charAt(i) + " [" + (byte) sTest.charAt(i)+"]" );
								}
						System.out.println( "Output files written to temporary_files/zip_error..." );
						String sErrFile = "";									
						try
							{
							sErrFile = Application.getTemporaryFiles() + "zip_error_original_content.txt";
							new TFile( sErrFile ).validatePathToFile( true );
							RandomAccessFile of = null;
							of = new RandomAccessFile( sErrFile, "rwd" );
							of.setLength( 0 );
							of.writeBytes( sValue );
							of.close();
							}
						catch ( Exception e3 )
							{ System.out.println( "Error writing " + sErrFile ); }
						try
							{
							sErrFile = Application.getTemporaryFiles() + "zip_error_zipped_content.txt";
							new TFile( sErrFile ).validatePathToFile( true );
							RandomAccessFile of = null;
							of = new RandomAccessFile( sErrFile, "rwd" );
							of.setLength( 0 );
							of.writeBytes( sTest );
							of.close();
							}
						catch ( Exception e3 )
							{ System.out.println( "Error writing " + sErrFile ); }
						}
					}
				}
			}
		
		// The compressed branch writes the '+' file, then removes the plain file so getContent,
		// which prefers the plain file, cannot return stale data.
		if ( bZip )
			{
			try
				{
				if ( DebugCache )
					MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setContent writing " + sValue.length() + " bytes to " + sFile + " as zip content" );
				new TFile( sFile ).validatePathToFile( true );
				RandomAccessFile ra = new RandomAccessFile( sFile, "rwd" );
				ra.setLength(0);
				ra.write( b );
				ra.close();
				String sPlainFile = sFile.substring( 0, sFile.length()-1 );
				File fPlain = new TFile( sPlainFile );
				if ( fPlain.exists() )
					dosutil.deleteFile( fPlain );
				// Updated is set on this path and also when the write fails; the uncompressed path
				// below leaves Updated unchanged.
				Updated = new Date();
				}
			catch( Exception e )
				{
				Aspect.MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 4, "TCacheObj.setContent2: " + e.toString() );
				Aspect.MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 4, "TCacheObj.setContent2: Params=" + Params );
				Updated = new Date();
				return false;
				}
			}
		else
			{
			if ( DebugCache )
				MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setContent writing " + sValue.length() + " bytes to " + sFile + " with no compression" );
			try
				{
				// Binary content keeps only the low 8 bits of each char; text is encoded as UTF-8.
				if ( isBinary() )
					{
					b = new byte[sValue.length()];
					for ( int i = 0; i < sValue.length(); i++ )
						b[i] = (byte) sValue.charAt(i);
					}
				else
					b = sValue.getBytes( "utf-8" );
				
				TFile fPlain = new TFile( sFile );
				fPlain.validatePathToFile( true );
				// The old plain file is deleted first and a failed delete is only logged; the
				// write below still truncates the file to zero before writing.
				dosutil.deleteFile( fPlain );
				if ( fPlain.exists() )
					MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 4, "TCacheObj:setContent cannot delete file: " + sFile );
				RandomAccessFile ra = new RandomAccessFile( sFile, "rwd" );
				ra.setLength(0);
				ra.write( b );
				ra.close();

				// A leftover compressed copy is removed so it cannot outlive the new plain
				// content.
				File fZip = new File( sFile + "+" );
				if ( fZip.exists() )
					dosutil.deleteFile( fZip );
				if ( DebugCache )
					MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 10, "TCacheObj:setContent writing " + sValue.length() + " bytes to " + sFile + " with no compression complete" );
				}
			catch( Exception e )
				{
				Aspect.MainWin.appendToLog( "TCacheObj", "setContent", Thread.currentThread(), null, 4, "TCacheObj.setContent3: " + e.toString() );
				return false;
				}
			}
		
		return true;
		}
	

	// readFromDriver()
	
	public void readFromDriver( TBinaryFile drv )
		{
		// Fields are cast directly to the types writeToDriver stores, so a column holding another
		// type fails here with a ClassCastException.
		Type = (Integer) drv.getField( "Type", Index );
		HashID = (String) drv.getField( "HashID", Index );
		ParamsFilename = (String) drv.getField( "ParamsFilename", Index );
		// Long parameter strings are loaded from their side file, one char per byte; a read
		// failure is logged and Params keeps its previous value.
		if ( ParamsFilename.trim().length() > 0 )
			{
			try
				{
				RandomAccessFile ra = new RandomAccessFile( ParamsFilename, "r" );
				ra.seek( 0 );
				byte[] b = new byte[ (int) ra.length() ];
				ra.read( b );
				ra.close();
				StringBuilder sb = new StringBuilder();
				for ( int i = 0; i < b.length; i++ )
					sb.append( (char) b[i] );
				Params = sb.toString();
				}
			catch( Exception e )
				{ 
				Aspect.MainWin.appendToLog( "TCache", "getContent", Thread.currentThread(), null, 4, "TCacheObj.readFromDriver: " + e.toString() ); 
				}
			}
		else
			Params = (String) drv.getField( "Params", Index );
		State = (String) drv.getField( "State", Index );
		Updated = (Date) drv.getField( "Updated", Index );
		Last_Access = (Date) drv.getField( "Last_Access", Index );
		Access_Count = (Integer) drv.getField( "Access_Count", Index );
		TimeToLive = (Integer) drv.getField( "TimeToLive", Index );
		Processing_Time = (Double) drv.getField( "Processing_Time", Index );
		Update_Count = (Integer) drv.getField( "Update_Count", Index );
		Update_Called_Count = (Integer) drv.getField( "Update_Called_Count", Index );
		NotificationID = (String) drv.getField( "NotificationID", Index );
		NotificationParentID = (String) drv.getField( "NotificationParentID", Index );
		}
	
	
	// writeToDriver()
	
 	public void writeToDriver( TBinaryFile drv, boolean bUpdateOnly )
		{
		// Update-only mode rewrites just the mutable state, timing and notification columns and
		// leaves the identity columns alone.
		if ( bUpdateOnly )
			{
			drv.putField( "State", Index, State );
			drv.putField( "Updated", Index, Updated );
			drv.putField( "Last_Access", Index, Last_Access );
			drv.putField( "Access_Count", Index, new Integer( Access_Count ) );
			drv.putField( "TimeToLive", Index, new Integer( TimeToLive ) );
			drv.putField( "Processing_Time", Index, new Double( Processing_Time ) );
			drv.putField( "Update_Count", Index, new Integer( Update_Count ) );
			drv.putField( "Update_Called_Count", Index, new Integer( Update_Called_Count ) );
			drv.putField( "NotificationID", Index, NotificationID );
			drv.putField( "NotificationParentID", Index, NotificationParentID );
			return;
			}
		
		drv.putField( "ID", Index, ID );
		drv.putField( "Type", Index, new Integer(Type) );
		drv.putField( "HashID", Index, HashID );
		drv.putField( "Params", Index, Params );
		drv.putField( "Last_Access", Index, Last_Access );
		drv.putField( "Access_Count", Index, new Integer( Access_Count ) );
		// At iMaxParamLen (8192) characters or more, Params is also saved to
		// <home>/cachedata/<ID>_param.txt, reusing an existing ParamsFilename. readFromDriver then
		// reloads Params from that file.
		if ( Params.length() >= iMaxParamLen )
			{
			if ( ParamsFilename.length() == 0 )
				{
				String sID = charutil.replaceChar( ID, '\\', '_' );
				sID = charutil.replaceChar( sID, '/', '_' );
				StringBuilder sb = new StringBuilder();
				ParamsFilename = sb.append( dosutil.addTrailingSlash( Aspect.MainWin.Application.getHomeDir() ) ).append( "cachedata/" ).append( sID ).append( "_param.txt" ).toString();
				}
			TAsciiOutput.writeContent( ParamsFilename, Params );
			drv.putField( "Params", Index, Params );
			drv.putField( "ParamsFilename", Index, ParamsFilename );
			}
		else
			drv.putField( "Params", Index, Params );
		
		// Descriptions depend on the type. Collections use their CollectionID, drivers their
		// DriverID, and type 4 uses "DriverID:DisplayName". Type 1 uses the first 256 characters
		// of Params, and every other type builds "DocumentID:Widget:Item:QueryAction". The local
		// ID variables shadow the field, which is left unchanged.
		if ( Type == 5 )
			{
			String ID = getParameter( "CollectionID" );
			drv.putField( "CollectionID", Index, ID );
			drv.putField( "Description", Index, ID );
			}
		else
			if ( Type == 3 )
				{
				String ID = getParameter( "DriverID" );
				drv.putField( "DriverID", Index, ID );
				drv.putField( "Description", Index, ID );
				}
			else
				if ( Type == 4 )
					{
					String ID = getParameter( "DriverID" );
					String DisplayName = getParameter( "DisplayName" );
					drv.putField( "DriverID", Index, ID );
					drv.putField( "Description", Index, ID + ":" + DisplayName );
					}
				else
					if ( Type == 1 )
						{
						String s = Params.substring( 0, Math.min( 256, Params.length() ) );
						drv.putField( "Description", Index, s );
						}
					else
						{
						String DocumentID	= getParameter( "DocumentID" );
						String WidgetName	= getParameter( "Widget" );
						String WidgetItem	= getParameter( "ContainerItemID" );
						// ContainerItemID falls back to ProcessedItemID, and when both Query and
						// Action are empty they are looked up inside the '|'-separated Params
						// parameter.
						if ( WidgetItem.trim().length() == 0 )
							WidgetItem	= getParameter( "ProcessedItemID" );
						String Query		= getParameter( "Query" ); 
						String Action		= getParameter( "Action" );
						if ( Query.length() + Action.length() == 0 )
							{
							String sParams = getParameter( "Params" );
							Query	= charutil.getParamValue( sParams, "Query", '|' );
							Action	= charutil.getParamValue( sParams, "Action", '|' );
							}
						drv.putField( "DocumentID", Index, DocumentID );
						drv.putField( "WidgetName", Index, WidgetName );
						drv.putField( "WidgetItem", Index, WidgetItem );
						drv.putField( "Query", Index, Query + Action );
						drv.putField( "Description", Index, DocumentID + ":" + WidgetName + ":" + WidgetItem + ":" + Query + Action );
						}
		}
		
	// getWidget()
	
	public String getWidget()
		{
		return charutil.getElementValue( Params, "Widget", '&' );
		}
	
	
	// getCollection()
	
	public String getCollection()
		{
		return charutil.getElementValue( Params, "CollectionID", '&' );
		}
	
	
	// toString()
	
	public String toString()
		{
		StringBuilder sb = new StringBuilder();
		// Out-of-range types print as Invalid; any CONTENT= piece is cut to 128 characters plus
		// "..." to keep log lines short.
		if ( Type >= 0 && Type < TypeName.length )
			sb.append( "Type=" + TypeName[Type] );
		else
			sb.append( "Type=Invalid" );
		sb.append( " ID=" + ID + " HashID=" + HashID + " Index=" + Index );
		int iMaxContent = 128;
		String sArStrings[] = charutil.getSubStringArray( Params, '&', false );
		for ( int i = 0; i < sArStrings.length; i++ )
			{
			if ( sArStrings[i].toUpperCase().startsWith( "CONTENT=" ) )
				{
				if ( sArStrings[i].length() > iMaxContent )
					sb.append( " " + sArStrings[i].substring( 0, iMaxContent ) + "..." );
				else
					sb.append( " " + sArStrings[i] );
				}
			else
				sb.append( " " + sArStrings[i] );
			}
		return sb.toString();
		}
	
	
	// toString()
	
	public static String toString( int Type, String HashID, String Params )
		{
		StringBuilder sb = new StringBuilder();
		// Type must be a valid index into TypeName here, since this overload does not check the
		// range.
		sb.append( "Type=" + TypeName[Type] + " HashID=" + HashID );
		int iMaxContent = 128;
		String sArStrings[] = charutil.getSubStringArray( Params, '&', false );
		if ( sArStrings != null )
			for ( int i = 0; i < sArStrings.length; i++ )
				{
				if ( sArStrings[i].toUpperCase().startsWith( "CONTENT=" ) )
					{
					if ( sArStrings[i].length() > iMaxContent )
						sb.append( " " + sArStrings[i].substring( 0, iMaxContent ) + "..." );
					else
						sb.append( " " + sArStrings[i] );
					}
				else
					sb.append( " " + sArStrings[i] );
				}
		return sb.toString();
		}
	
	/**
	 * Normalizes parameters for ID building. It upper-cases, treats '|' like '&', sorts, and drops
	 * empty pieces, exact duplicates and pieces whose key is in the exclusion list. For example,
	 * "b=2|a=1&Random=5" becomes "A=1&B=2". A DIMDRIVERPARAMS value is filtered the same way
	 * recursively, with '^' standing in for '&'.
	 */
	public static StringBuilder getFilteredParams(String sParams)
	{
		// This method is used to clean up the parameters used to identify a unique cache entry
		sParams=sParams.toUpperCase();
		sParams=charutil.replaceChar(sParams,'|','&');
		String arParams[]=null;
		arParams=charutil.getSubStringArray(sParams,'&',true);
		Arrays.sort(arParams);
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder sNewParams = new StringBuilder();
		String ExclusionPattern = "DEBUGCACHEVIEW|CUSTOMERID|SOURCE|ISSUPPORT|BROWSER1|RANDOM|ATTACHFILENAME|COOKIE|SESSION1|PARENTID|USER-AGENT|CHAPTER|DEPLOYEDVIEWSONLY|HASHID|NOTIFICATIONREPLYTO|RECIPIENT|REMOTEIP|SOURCESERVER|SOURCESERVERHOST|SOURCESERVERHOSTNAME|SOURCESERVERID|SOURCESERVERPORT|SOURCESERVERPROTOCOL|SUPPRESSDISPLAY|USERPROFILEID|ISPROXYREQUEST";
		for ( int i = 0; i < arParams.length; i++ )
		{
			if(arParams[i].length()==0) continue;
			int iPos=arParams[i].indexOf("=");
			String sKey=null;
			if(iPos>0) sKey=arParams[i].substring(0,iPos);
			else sKey=arParams[i];
			if(list.contains(arParams[i])) continue;
			if(("|"+ExclusionPattern+"|").indexOf("|"+sKey.toUpperCase()+"|")>=0) continue;
			if(arParams[i].toUpperCase().startsWith("DIMDRIVERPARAMS"))
			{
				// Skips the 16 characters of "DIMDRIVERPARAMS=" to get the nested value.
				String sDimDriverParams=arParams[i].substring(16);
				sDimDriverParams=charutil.replaceChar(sDimDriverParams,'^','&');
				StringBuilder out=getFilteredParams(sDimDriverParams);
				out=new StringBuilder("DimDriverParams=" + charutil.replaceChar(out.toString(), '&', '^'));
				arParams[i]=out.toString();
			}
			list.add(arParams[i]);
			if(sNewParams.length()==0) sNewParams.append(arParams[i]);
			else sNewParams.append("&"+arParams[i]);
		}
		
		return sNewParams;
	}
	
	// toAscii()
	
	private static String toAscii( String sValue )
		{
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < sValue.length(); i++ )
			{
			char c = sValue.charAt( i );
			if ( ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) || c == ' ' )
				sb.append( c );
			}
		return sb.toString();
		}
	
	// getID()
	
	public static String getID( int type, String hashid, String params )
		{
		// Three ways to build the ID, and each ends the same way. The key string goes through
		// TPasswordService.encrypt and toAscii and is cut to 24 characters. Empty params use type
		// plus hash ID; collections with a registered CollectionID use the collection rules below;
		// everything else uses type, hash ID and getFilteredParams.
		String sID = "";
		String sTmp = "";
		
		if ( params.trim().length() == 0 )
			{
			sTmp = Integer.toString( type ) + hashid;
			sTmp = toAscii( TPasswordService.encrypt( sTmp, "123", 11 ) );
			return sTmp.substring( 0, Math.min(sTmp.length(), 24) );	// IDs are limited to 24 characters
			}
		
		if ( type == 5 )
			{
			String s = charutil.getParamValue( params, "CollectionID", '&' ).trim();
			if ( s.length() > 0 )
				{
				TAppCollectionsObject aaco = Application.AppCollections.getAppCollectionsObject( s );
				if ( aaco != null )
					{
					// The key defaults to the CollectionID followed by the raw params. A
					// CacheIDExpression replaces it with a formula result, where #CollectionID and
					// each DriverParams name=value pair are available as # constants.
					sID = s + params;
					if ( aaco.CacheIDExpression.trim().length() > 0 )
						{
						String sFormula = "#CollectionID+" + aaco.CacheIDExpression.trim();
						TFormulaEvaluator fe = new TFormulaEvaluator();
						fe.setConstant( "#CollectionID", s );
							
						String sDriverParams = charutil.getParamValue( params, "DriverParams", '&' ).trim();
						if ( sDriverParams.length() > 0 )
							{
							String sArParams[] = charutil.getSubStringArray( sDriverParams, '|', false );
							if ( sArParams != null )
								for ( int i = 0; i < sArParams.length; i++ )
									{
									String sArParam[] = charutil.getSubStringArray( sArParams[i], '=', false );
									if ( sArParam != null )
										if ( sArParam.length > 1 )
											fe.setConstant( "#" + sArParam[0], sArParam[1] );
									}
							}
						sID = objectutil.convertToString( fe.getFormulaValue( sFormula ) );
						}
					
					// A blank hash ID falls back to the application's own hash ID, and a Filter of
					// "true" is left out. The SystemDriverName value is appended last.
					String sHashID = hashid;
					if ( sHashID.trim().length() == 0 )
						sHashID = Application.getAspectHashID();
					sID = sID + sHashID;
					
					String sFilter = charutil.getParamValue( params, "Filter", '&' ).trim();
					if ( sFilter.equalsIgnoreCase( "true" ) )	// A Filter of "true" is left out of the ID
						sFilter = "";
					sID = sID + sFilter;
					s = charutil.getParamValue( params, "SystemDriverName", '&' ).trim();
					sID = sID + s;
					sTmp = toAscii( TPasswordService.encrypt( sID, "123", 11 ) );
					return sTmp.substring( 0, Math.min(sTmp.length(), 24) );	// IDs are limited to 24 characters
					}
				}
			}
		
		// Because the parameters are sorted and excluded keys are dropped, requests differing only
		// in order, case, '|' versus '&', or volatile values such as session or random keys share
		// one ID.
		StringBuilder sbFilteredParams = getFilteredParams(params);
		sTmp = Integer.toString( type ) + hashid + sbFilteredParams.toString();
		sTmp = toAscii( TPasswordService.encrypt( sTmp, "123", 11 ) );
		sID = sTmp.substring( 0, Math.min(sTmp.length(), 24) );	// IDs are limited to 24 characters
		if ( DebugCache )
			MainWin.appendToLog( "TCacheObj", "getID", Thread.currentThread(), null, 3, "TCacheObj ID=" + sID + " for " + Integer.toString( type ) + hashid + sbFilteredParams.toString() );
		
		return sID;
		}	
	
	
	}
