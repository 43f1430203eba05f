/*
 * Holds one main-resource entry: a token name and its value, parsed from a declaration line or
 * given directly. compareTo orders entries by file counter, then line number.
 */
package resources;

public class TAppMainObject extends TAppBaseObject
{
  // Public vars...
  public String TokenID = "";
  public StringBuilder Value = new StringBuilder();

  /**
   * Removes quotes, then drops the text from the first ";" on. The separator is "=" if the text
   * has one, otherwise ",", so "Title=Hello, World" splits at "=". The part before the separator
   * becomes TokenID and the trimmed rest becomes Value. Empty text or a lone ";" returns early
   * with an empty TokenID.
   */
  public TAppMainObject(String pTokenDeclaration, TApplication pApplication, int pFileCntr, int pLineNumber, long pPos, long pSize, StringBuilder pText)
  {
    super( pTokenDeclaration, pFileCntr, pLineNumber, pPos, pSize );

    StringBuilder TmpStr = new StringBuilder();
    StringBuilder TokenStr = new StringBuilder();

    TmpStr = new StringBuilder( pText.toString() );
    // Strip off quotes if present
    utility.charutil.remove_quotes( TmpStr, TmpStr );

    if ( utility.charutil.nullstr( TmpStr ) ) return;

    if ( utility.charutil.strcmpi( TmpStr, ";" ) == 0 ) return;

    // Strip off everything after semicolon
    int n = utility.charutil.pos( ";", TmpStr );
    if ( n >= 0 )
    {
      utility.charutil.left( TmpStr, TmpStr, n );
      utility.charutil.trimstr( TmpStr, TmpStr );
    }

    // n is reused to hold the separator character.
    n = ',';
    if ( utility.charutil.pos( "=", TmpStr ) >= 0 )
    {
      n = '=';
    }

    utility.charutil.getsubstring( TokenStr, TmpStr, 0, (char) n, true );
    TokenID = TokenStr.toString();
    Value.append( TmpStr );
    utility.charutil.trimstr( Value, Value );
  }

  public TAppMainObject( String pToken, String pValue )
  {
    super( "", -1, -1, -1, -1 );
    if ( pToken != null ) TokenID = pToken;
    Value.append( pValue );
  }

  /**
   * Identity equality, so two entries with the same token and value are still distinct objects.
   */
  public boolean equals( Object o ) {
    return( this == o );
  }

  public int compareTo( Object o ) {
    if( this.FileCntr < ((TAppBaseObject)o).FileCntr ) {
      return( -1 );
    }
    else if( this.FileCntr > ((TAppBaseObject)o).FileCntr ) {
      return( 1 );
    }
    else if( this.LineNumber < ((TAppMainObject)o).LineNumber ) {
      return( -1 );
    }
    else {
      return( 1 );
    }
  }

}
