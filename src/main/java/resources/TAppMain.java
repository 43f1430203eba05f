/*
 * Resolves named tokens to text for the application. create_resource_object keeps the token/value
 * pairs declared in main.asp, whose location get_file_names builds. getTokenValue asks
 * parse_application_defined_values for built-in tokens first, then falls back to the stored
 * entries, and expands any tokens nested in the text it finds. Package-related tokens read three
 * tables, and only initializePackageHashtables fills them, so it must run before those tokens can
 * resolve. setTokenValue edits or adds entries at runtime; it, getTokenValue and isTokenDefined
 * are synchronized on the instance.
 */
package resources;

import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TPackage;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import utility.TFormulaEvaluator;

public class TAppMain extends TAppBase
{
  /**
   * Keyed by upper-cased package ID with slash-terminated values; filled by
   * initializePackageHashtables and read by PACKAGEURL_ tokens, as the two tables below are by
   * PACKAGESOURCEURL_ and PACKAGENAME_.
   */
  Hashtable hashPackageLocalUrl = new Hashtable();
  Hashtable hashPackageSourceUrl = new Hashtable();
  Hashtable hashPackageName = new Hashtable();
  /**
   * Null until the first "workingdir" token, then computed once and reused, so later changes of
   * the process's current directory are not reflected.
   */
  StringBuilder WorkingDir = null;



  public TAppMain( TApplication p_Application )
  {
    super( p_Application );
  }

  /**
   * Builds ExecDirectory, adds a "/" if it lacks one, appends main.asp and formats the result as a
   * URL; AltFileName gets the same path, so there is no separate fallback location.
   */
  public void get_file_names()
  {
    // The main resource file is "main.asp" in the exec directory
    StringBuilder lTmpStr = new StringBuilder( Application.ExecDirectory );
    utility.dosutil.add_trailing_slash( lTmpStr, lTmpStr, "/" );
    lTmpStr.append( "main.asp" );
    utility.dosutil.formatURL( lTmpStr, lTmpStr );
    FileName = lTmpStr.toString();
    AltFileName = FileName;
  }

  public int required_fields()
  {
    return 0;
  }

  /**
   * Turns one declaration into an entry, returning null both for text with no token and for a
   * token already stored. In the duplicate case the earlier entry's value is overwritten in place,
   * so the last declaration wins but keeps the first one's position: "Title=A" then "title=B"
   * leaves one entry with value B. !Action and !!Action are exempt from the check, so each
   * declaration of them is returned as its own entry.
   */
  public Object create_resource_object( String id, TApplication pApplication, int pFileCntr,
                                        int pLineNumber, long pPos, long pSize,
                                        StringBuilder pText, String[] errorData )
  {
    TAppMainObject lAppMainObject = new TAppMainObject( id, pApplication, pFileCntr, pLineNumber, pPos, pSize, pText );
    // An empty TokenID comes from blank text or a lone ";" in the TAppMainObject constructor.
    if ( lAppMainObject.TokenID.length() == 0 ) return null;
    // See if this token already exists...
    for ( int i = 0; i < ResourceColl.size(); i++ )
    {
      TAppMainObject ThisMainObject = (TAppMainObject)ResourceColl.get(i);
      if ( ! ( lAppMainObject.TokenID.equalsIgnoreCase( "!Action" ) || lAppMainObject.TokenID.equalsIgnoreCase( "!!Action" ) ) && lAppMainObject.TokenID.equalsIgnoreCase( ThisMainObject.TokenID ) )
      {
        // The existing buffer is cleared and refilled rather than replaced, so code holding a
        // reference to it sees the new value.
        ThisMainObject.Value.setLength( 0 );
        ThisMainObject.Value.append( lAppMainObject.Value );
        return null;
      }
    }
    return lAppMainObject;
  }

  public String getResourceName()
  {
    return "Main";
  }

  public String getResourceDescription()
  {
    return "Main";
  }


  /**
   * Clears and rebuilds the three package tables. Every PackageWrapper record that is neither
   * deleted nor disabled adds its slash-terminated local and source locations and its name, keyed
   * by its upper-cased ID. The core and common IDs are skipped in that loop and are then both set
   * from Application.AspectCoreUrl, so their locations never come from the package table.
   */
  public void initializePackageHashtables()
  {
    StringBuilder st = new StringBuilder();
    String packageID; String packageLocalLocation; String packageSourceLocation;
    hashPackageLocalUrl.clear();
    hashPackageSourceUrl.clear();
    hashPackageName.clear();

    // Set install/source locations for Aspect Package... read from PackageWrapper
    TAspectDriver packageTable = new TAspectDriver("PackageWrapper",0,false,true,"");
    // When the table is not valid the loop is skipped, but dispose still runs and the core entries
    // are still added.
    if (packageTable.isValid())
    {
      for (int i = 0; i < packageTable.getRecordCount(); i++)
      {
        TPackage tPackage = new TPackage(packageTable, i);
        if (((!tPackage.isDeleted()) && tPackage.getEnabled()))
        {
          packageID = tPackage.getPackageID().toUpperCase();
          if ((!packageID.equalsIgnoreCase("aspect_software_net_core")) && (!packageID.equalsIgnoreCase("aspect_software_net_common")))
          {
            packageLocalLocation = tPackage.getLocalLocation();
            packageSourceLocation = tPackage.getSourceLocation();
            hashPackageLocalUrl.put(packageID,utility.dosutil.addTrailingSlash( packageLocalLocation ));
            hashPackageSourceUrl.put(packageID,utility.dosutil.addTrailingSlash( packageSourceLocation ));
            hashPackageName.put(packageID,tPackage.getPackageName());
          }
        }
      }
    }
    packageTable.dispose();

    // Set install/source locations for Aspect CORE (core and common behave the same in this case)
    String aspectCoreUrl = Application.AspectCoreUrl;
    // Drops a leading "file:" in any case, e.g. "FILE:/opt/core" becomes "/opt/core", so the
    // tables hold a plain path.
    if (aspectCoreUrl.toUpperCase().startsWith("FILE:"))
    {
      aspectCoreUrl = aspectCoreUrl.substring(5);
    }
    packageLocalLocation = aspectCoreUrl;
    packageSourceLocation = aspectCoreUrl;

    hashPackageLocalUrl.put("ASPECT_SOFTWARE_NET_CORE",utility.dosutil.addTrailingSlash( packageLocalLocation ));
    hashPackageLocalUrl.put("ASPECT_SOFTWARE_NET_COMMON",utility.dosutil.addTrailingSlash( packageLocalLocation ));
    hashPackageSourceUrl.put("ASPECT_SOFTWARE_NET_CORE",utility.dosutil.addTrailingSlash( packageSourceLocation ));
    hashPackageSourceUrl.put("ASPECT_SOFTWARE_NET_COMMON",utility.dosutil.addTrailingSlash( packageSourceLocation ));
    hashPackageName.put("ASPECT_SOFTWARE_NET_CORE",utility.dosutil.addTrailingSlash("Aspect Core"));
    hashPackageName.put("ASPECT_SOFTWARE_NET_COMMON",utility.dosutil.addTrailingSlash("Aspect Common"));
  }


  /**
   * Writes the value of a built-in token into pRetStr and returns 1, or returns 0 when the token
   * is not one. Names are compared case-insensitively and the first branch that matches wins. An
   * empty token returns 0 before pRetStr is cleared, so its old content stays. A branch that
   * matches but finds nothing, such as a missing system property or an unknown package ID, falls
   * through to return 0 with pRetStr empty.
   */
  public int parse_application_defined_values( StringBuilder pRetStr, String pToken )
  {
    if ( pToken.length() == 0 ) return 0;

    pRetStr.setLength( 0 );

    // Special processing for embedded eval formulas...
    if( pToken.startsWith( "@" ) ) {
      TFormulaEvaluator tmpFormulaEvaluator = new TFormulaEvaluator();
      pRetStr.append( TFormulaEvaluator.convertToString( tmpFormulaEvaluator.getFormulaValue( pToken.substring( 1 ), -1, -1 ) ) );
      return 1;
    }

    if ( pToken.equalsIgnoreCase( "br" ) )
    {
      pRetStr.append( "<br>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "h1" ) )
    {
      pRetStr.append( "<h1>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/h1" ) )
    {
      pRetStr.append( "</h1>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "h2" ) )
    {
      pRetStr.append( "<h2>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/h2" ) )
    {
      pRetStr.append( "</h2>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "h3" ) )
    {
      pRetStr.append( "<h3>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/h3" ) )
    {
      pRetStr.append( "</h3>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "table" ) )
    {
      pRetStr.append( "<table>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/table" ) )
    {
      pRetStr.append( "</table>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "tr" ) )
    {
      pRetStr.append( "<tr>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/tr" ) )
    {
      pRetStr.append( "</tr>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "td" ) )
    {
      pRetStr.append( "<td>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/td" ) )
    {
      pRetStr.append( "</td>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "th" ) )
    {
      pRetStr.append( "<th>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "/th" ) )
    {
      pRetStr.append( "</th>" );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_enabled" ) )
    {
      // The feval_ tokens report the evaluator's static result-cache settings and counters, shared
      // by every evaluator in the process.
      pRetStr.append( Boolean.toString( TFormulaEvaluator.EnableResultCaching ) );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_debug" ) )
    {
      pRetStr.append( Boolean.toString( TFormulaEvaluator.ResultCachingDebug ) );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_attempted" ) )
    {
      pRetStr.append( Integer.toString( TFormulaEvaluator.cCachedResultsAttempted ) );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_retrieved" ) )
    {
      pRetStr.append( Integer.toString( TFormulaEvaluator.cCachedResultsRetrieved ) );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_error" ) )
    {
      pRetStr.append( Integer.toString( TFormulaEvaluator.cCachedResultsError ) );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_put" ) )
    {
      pRetStr.append( Integer.toString( TFormulaEvaluator.cCachedResultsPut ) );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "feval_resultcache_ms" ) )
    {
      pRetStr.append( Long.toString( TFormulaEvaluator.cEvalFuncMilliseconds ) );
      return 1;
    }

    // Return a pipe delimited list of the functions...
    else if( pToken.equalsIgnoreCase( "functions" ) ) {
      // Names come in the hashtable's own key order, not sorted; each is followed by "|", and the
      // last pipe is cut off below.
      for( Enumeration e = Application.AppFunction.getFunctionNames().keys(); e.hasMoreElements(); ) {
        pRetStr.append( ((String)e.nextElement()) + "|" );
      }
      pRetStr.setLength( pRetStr.length() - 1 );
      return 1;
    }

    else if( pToken.equalsIgnoreCase( "HashedDocumentCount" ) ) {
      pRetStr.append( TFormulaEvaluator.getHashedDocumentCount() );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "GreenLightSocketRequests" ) )
    {
      pRetStr.append( TFormulaEvaluator.intSocketRequests );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "GreenLightSocketRequestsProcessed" ) )
    {
      pRetStr.append( TFormulaEvaluator.intSocketProcessed );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "GreenLightSocketRequestsIgnored" ) )
    {
      pRetStr.append( TFormulaEvaluator.intSocketIgnored );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "GreenLightSocketQueueTime" ) )
    {
      pRetStr.append( TFormulaEvaluator.intSocketQueueTime );
      return 1;
    }

    else if( pToken.equalsIgnoreCase( "PID" ) ) {
      pRetStr.append( utility.dosutil.getPID() );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "AspectServerIP" ) )
    {
      pRetStr.append( TMainWin.AspectServerIP );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "AspectServerPort" ) )
    {
      pRetStr.append( TMainWin.AspectServerPort );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "AspectSSLServerPort" ) )
    {
      pRetStr.append( TMainWin.AspectSSLServerPort );
      return 1;
    }

    // Built In Token
    else if( pToken.equalsIgnoreCase( " " ) ) {
      pRetStr.append( new StringBuilder().append( TMainWin.AspectServerIP ).append( ":" ).append( TMainWin.AspectServerPort ).toString() );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "AspectSSLServer" ) )
    {
      pRetStr.append( new StringBuilder().append( TMainWin.AspectServerIP ).append( ":" ).append( TMainWin.AspectSSLServerPort ).toString() );
      return 1;
    }

    else if ( pToken.equalsIgnoreCase( "JavaVersion" ) )
    {
      // If the property is absent there is no return here, so control reaches return 0; the same
      // holds for the property branches below.
      java.util.Properties p = System.getProperties();
      if ( p != null )
      {
        String st = p.getProperty( "java.version" );
        if ( st != null )
        {
          pRetStr.append( st );
          return 1;
        }
      }
    }

    else if ( pToken.equalsIgnoreCase( "OSVersion" ) )
    {
      java.util.Properties p = System.getProperties();
      if ( p != null )
      {
        String st = p.getProperty( "os.version" );
        if ( st != null )
        {
          pRetStr.append( st );
          return 1;
        }
      }
    }

    else if ( pToken.equalsIgnoreCase( "OSName" ) )
    {
      java.util.Properties p = System.getProperties();
      if ( p != null )
      {
        String st = p.getProperty( "os.name" );
        if ( st != null )
        {
          pRetStr.append( st );
          return 1;
        }
      }
    }

    else if ( pToken.equalsIgnoreCase( "TimeZone" ) )
    {
      java.util.Properties p = System.getProperties();
      if ( p != null )
      {
        String st = p.getProperty( "user.timezone" );
        if ( st != null )
        {
          pRetStr.append( st );
          return 1;
        }
      }
    }

    else if ( pToken.equalsIgnoreCase( "UserName" ) )
    {
      java.util.Properties p = System.getProperties();
      if ( p != null )
      {
        String st = p.getProperty( "user.name" );
        if ( st != null )
        {
          pRetStr.append( st );
          return 1;
        }
      }
    }

    else if ( pToken.equalsIgnoreCase( "JavaHome" ) )
    {
      java.util.Properties p = System.getProperties();
      if ( p != null )
      {
        String st = p.getProperty( "java.home" );
        if ( st != null )
        {
          pRetStr.append( st );
          return 1;
        }
      }
    }

    else if( pToken.toUpperCase().startsWith( "NOW" ) ) {
      String locFormat = "MM-dd-yyyy HH:mm:ss";
      int locColonPos = pToken.indexOf( ":" );
      if( locColonPos >= 0 )
        locFormat = pToken.substring( locColonPos + 1 );
      // Get the current date, in the format given after the colon if any...
      SimpleDateFormat lNowDate = new SimpleDateFormat( locFormat );
      java.util.Date lDate = new java.util.Date();
      pRetStr.append( lNowDate.format( lDate ) );
      return 1;
    }
    else if ( pToken.toUpperCase().startsWith( "PACKAGEURL_" ) )
    {
      // 11 is the length of "PACKAGEURL_"; the rest is upper-cased to match the table keys, e.g.
      // "packageurl_myPkg" looks up "MYPKG".
      String packageID = pToken.substring( 11 ).toUpperCase();
      Object packageURL = hashPackageLocalUrl.get( packageID );
      if ( packageURL != null )
      {
        pRetStr.append( (String)packageURL );
        return 1;
      }
    }

    else if ( pToken.toUpperCase().startsWith( "PACKAGESOURCEURL_" ) )
    {
      // 17 is the length of "PACKAGESOURCEURL_".
      String packageID = pToken.substring( 17 ).toUpperCase();
      Object packageURL = hashPackageSourceUrl.get( packageID );
      if ( packageURL != null )
      {
        pRetStr.append( (String)packageURL );
        return 1;
      }
    }

    else if ( pToken.toUpperCase().startsWith( "PACKAGENAME_" ) )
    {
      // 12 is the length of "PACKAGENAME_".
      String packageID = pToken.substring( 12 ).toUpperCase();
      Object packageName = hashPackageName.get( packageID );
      if ( packageName != null )
      {
        pRetStr.append( (String)packageName );
        return 1;
      }
    }

    // Special characters
    else if( pToken.equalsIgnoreCase( "\\r" ) ) {
      pRetStr.append( '\r' );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "\\n" ) ) {
      pRetStr.append( '\n' );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "\\r\\n" ) ) {
      pRetStr.append( '\r' );
      pRetStr.append( '\n' );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "tab" ) ) {
      pRetStr.append( '\t' );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "comma" ) || pToken.equalsIgnoreCase( "," ) ) {
      pRetStr.append( ',' );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "quote" ) || ( pToken.charAt( 0 ) == '"' ) ) {
      pRetStr.append( '"' );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "MaxMemory" ) ) {
      // Memory figures are divided by 1000, not 1024, e.g. 2,048,000,000 bytes gives 2048000.
      pRetStr.append( Long.toString( java.lang.Runtime.getRuntime().maxMemory() / 1000L ) );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "AllocatedMemory" ) ) {
      pRetStr.append( Long.toString( java.lang.Runtime.getRuntime().totalMemory() / 1000L ) );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "UsedMemory" ) ) {
      java.lang.Runtime rt = java.lang.Runtime.getRuntime();
      pRetStr.append( Long.toString( ( rt.totalMemory() - rt.freeMemory() ) / 1000L ) );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "AvailableMemory" ) ) {
      java.lang.Runtime rt = java.lang.Runtime.getRuntime();
      // Available is the maximum heap minus the used part (allocated minus free), not just the
      // free part of what is allocated.
      pRetStr.append( Long.toString( ( rt.maxMemory() - ( rt.totalMemory() - rt.freeMemory() ) ) / 1000L ) );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "LocalHostName" ) ) {
      pRetStr.append( utility.netutil.getLocalHostName() );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "InternalIPAddress" ) ) {
      pRetStr.append( utility.netutil.getLocalIP() );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "ExternalIPAddress" ) ) {
      pRetStr.append( utility.netutil.getExternalIP() );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "ExternalHostName" ) ) {
      pRetStr.append( utility.netutil.getHostName( utility.netutil.getExternalIP() ) );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "execdir" ) ) {
      pRetStr.setLength( 0 );
      pRetStr.append( Application.ExecDirectory );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "workingdir" ) ) {
      // Computed only on first use and cached in WorkingDir.
      if ( WorkingDir == null )
      {
      WorkingDir = new StringBuilder();
      utility.dosutil.get_current_dir( WorkingDir );
      utility.dosutil.add_trailing_slash( WorkingDir, WorkingDir, "/" );
      }
      pRetStr.setLength( 0 );
      pRetStr.append( WorkingDir );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "homedir" ) || pToken.equalsIgnoreCase( "programdir" ) ) {
      pRetStr.setLength( 0 );
      pRetStr.append( Application.HomeDirectory );
      utility.dosutil.add_trailing_slash( pRetStr, pRetStr, "/" );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "temporary_files" ) ) {
      pRetStr.setLength( 0 );
      pRetStr.append( Application.HomeDirectory );
      utility.dosutil.add_trailing_slash( pRetStr, pRetStr, "/" );
      pRetStr.append( "temporary_files/" );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "coredir" ) ) {
      pRetStr.setLength( 0 );
      pRetStr.append( Application.AspectCoreUrl );
      utility.dosutil.add_trailing_slash( pRetStr, pRetStr, "/" );
      return 1;
    }
    else if( pToken.equalsIgnoreCase( "execmode" ) ) {
      pRetStr.setLength( 0 );
      // A development mode of 0 reports Development; any other value reports Deployed.
      if ( Application.getDevelopmentMode() == 0 )
      pRetStr.append( "Development" );
      else
      pRetStr.append( "Deployed" );
        return 1;
      }
      else if ( ( pToken.length() >= 5 ) && ( pToken.substring(0,5).equalsIgnoreCase( "args[" ) ) )
      {
        StringBuilder lStr, lNum;
        lStr = new StringBuilder( pToken );
        lNum = new StringBuilder();
        int n;

        // Keep the index after '[' and drop the closing ']'
        utility.charutil.getsubstring( lNum, lStr, 0, '[', true );

        if ( !utility.charutil.nullstr( lStr ) )
        {
          if ( lStr.charAt( lStr.length() - 1) == ']' )
          {
            // Drops the closing bracket so only the index digits are left for ival.
            utility.charutil.left( lStr, lStr, lStr.length() - 1 );
          }
        }

        n = utility.charutil.ival( lStr );
        // lNum now serves as the result; clearing it means a null argument array or an index past
        // the end yields empty text, while the method still returns 1.
        lNum.setLength( 0 );

        if ( Application.CommandLineArgs != null )
        {
          if ( n < Application.CommandLineArgs.length )
          {
            lNum = new StringBuilder( Application.CommandLineArgs[ n ] );
          }
        }

        pRetStr.setLength( 0 );
        pRetStr.append( lNum );

        return 1;
      }
      return 0;
    }

    /**
     * Resolves a token to its fully expanded text and returns 1, or returns 0 with pRetVal empty.
     * Built-ins are tried first, so a stored entry with a built-in's name is never reached, and
     * among stored entries the first match in collection order wins. The found text is then
     * scanned repeatedly for inner tokens. Each inner token has its {} braces removed, is resolved
     * by a recursive call and is replaced by its result. Java monitors are reentrant, so the
     * recursion does not block on this method's own lock. With Title set to "Hi {UserName}", the
     * inner token resolves to the system user name and replaces "{UserName}".
     */
    public synchronized int getTokenValue( StringBuilder pRetVal, String pTokenID )
    {
      TAppMainObject TheObj = null;
      StringBuilder st = new StringBuilder();
      StringBuilder st2 = new StringBuilder();
      boolean ValidToken = false;
      StringBuilder lInnerToken = new StringBuilder();

      // Clearing first means a failed lookup leaves the caller's buffer empty.
      pRetVal.setLength( 0 );
      // First try for Built-In tokens...
      if ( parse_application_defined_values( st, pTokenID ) > 0 )
      {
        ValidToken = true;
      }

      else
      {
        Iterator it = ResourceColl.iterator();
        while( !ValidToken && it.hasNext() )
        {
          TheObj = (TAppMainObject)it.next();
          if ( TheObj.TokenID.compareToIgnoreCase( pTokenID ) == 0 )
          {
            st = new StringBuilder( TheObj.Value.toString() );
            ValidToken = true;
          }
        }
      }

      // Found Main so parse out any tokens within the main resource...
      if ( ValidToken )
      {
        while ( utility.charutil.get_token_string( lInnerToken, st, 0 ) >= 0 )
        {
        // An inner token that resolves to nothing leaves st2 empty, and that empty text goes into
        // the replacement.
        getTokenValue( st2, utility.charutil.remove_braces( lInnerToken, "{}" ) );
        utility.charutil.replace_sub_string( st, st, lInnerToken, st2 );
        }

        pRetVal.append( st );
        return 1;
      }
      return 0;
  }

  /**
   * A token starting with "@" counts as defined without its formula being evaluated. Other
   * built-ins are tested by computing their value in full, so network tokens do their lookups here
   * too, and any "args[" token counts as defined whatever its index. A package token with an
   * unknown ID reports false unless a stored entry has that name.
   */
  public synchronized boolean isTokenDefined( String pToken )
  {
    StringBuilder st = new StringBuilder();

    if ( pToken.startsWith( "@" ) ) return true;
    // First try for Built-In tokens...
    if ( parse_application_defined_values( st, pToken ) > 0 )
    {
      return true;
    }

    else
    {
      Iterator it = ResourceColl.iterator();
      boolean ValidToken = false;
      while( !ValidToken && it.hasNext() )
      {
        TAppMainObject TheObj = (TAppMainObject)it.next();
        if ( TheObj.TokenID.compareToIgnoreCase( pToken ) == 0 )
        {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Updates the first entry whose TokenID matches under strcmpi and returns 1. With pAddIfNotFound
   * it otherwise appends a new entry and returns 1; without it, it returns 0. The matched entry
   * gets a new builder instead of being refilled, so a reference to its old Value keeps the old
   * text. An added entry with a built-in's name is still shadowed in getTokenValue.
   */
  public synchronized int setTokenValue( String pTokenID, String pNewValue, boolean pAddIfNotFound )
  {
    TAppMainObject TheObj = null;
    TAppMainObject TmpObject = null;

    Iterator it = ResourceColl.iterator();
    while ( it.hasNext() )
    {
      TheObj = (TAppMainObject)it.next();
        if ( utility.charutil.strcmpi( TheObj.TokenID, pTokenID ) == 0 )
        {
          TheObj.Value = new StringBuilder( pNewValue );
          return 1;
        }
      }
      if ( pAddIfNotFound )
      {
        // Add a Resource of type Main
        TmpObject = new TAppMainObject( pTokenID, pNewValue );
        ResourceColl.add( TmpObject );
        return 1;
      }
    return 0;
  }

}
