/*
 * Holds one HTTP request (method, URI, version, headers, arguments and body) and either writes it
 * to the socket given at construction (send) or reads and parses one from it (receive). Headers
 * are kept under uppercased keys, and arguments under keys matched without regard to case. Each
 * argument may carry a content type, which decides whether its value is a String or a
 * StringBuilder. receive calls reset first. It then fills the fields from the request line, the
 * GET query string, the header lines and a body read up to Content-Length, which is parsed as form
 * fields or multipart parts. Both send and receive report failure as a returned message string,
 * with "Ok" on success.
 */
package utility.http;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import utility.charutil;

/**
HTTP request that is sent over or received from a socket.
**/

//The Request object:
// Specify the following :
// * Method : GET, POST, HEAD
// * URI
// * HTTP Version (Optional, defaults to HTTP/1.0)
// * Arguments
// * Headers (Optional)

public class THttpRequest
{
   /**
    * Logger shared by all instances, read from Aspect.MainWin when the class is initialised; send
    * writes its error messages through it.
    */
   private static TMainWin   MainWin              = Aspect.MainWin;
   /**
    * When true, send and receive dump the request to standard output through outputForDebugging.
    */
   private              boolean Debug             = false;

   /**
    * Indexed by intMethod: 0 undefined, 1 GET, 2 POST, 3 HEAD; getMethodText guards the index
    * range.
    */
   private final static String[] arMethodText           = {"UNDEFINED","GET","POST","HEAD"};

   //Http request
   private String      strURI            = "";       //Without http version
   /**
    * Default version, also restored by reset; send refuses to run when this is empty.
    */
   private String      strHttpVersion    = "HTTP/1.0";
   /**
    * 0 means no method; send accepts only 1 to 3, and receive leaves it at 0 for an unrecognised
    * method word.
    */
   private int         intMethod         = 0;

   /**
    * Header names are stored uppercased, so lookups must uppercase their key, as getHeaderValue
    * and receive do.
    */
   private Hashtable   hashHeaders         = new Hashtable();
   /**
    * Values are String for form and text/plain arguments, and StringBuilder for multipart parts of
    * any other content type.
    */
   private Hashtable   hashArgs            = new Hashtable();
   /**
    * Keyed by the uppercased argument name; an argument with no entry here is treated as
    * text/plain by getArguments.
    */
   private Hashtable   hashArgContentType  = new Hashtable();
   /**
    * Raw body bytes; null means no body, and send replaces it with the encoded arguments for any
    * method other than GET.
    */
   private byte[]      arContent      = null;

   //Params
   public  Socket      socket;

   /**
    * The socket is used for both directions and is not closed by this class.
    */
   public THttpRequest(Socket socket)
   {
      this.socket = socket;
   }

   public int     getMethod  ()       {return intMethod;}
   public String getMethodText  ()
   {
      // Values outside 0..3 would index past arMethodText, so they yield "Invalid" instead; 0
      // yields "UNDEFINED".
      if(intMethod < 0 ||
         intMethod > 3)
         return "Invalid";
      else
         return arMethodText[intMethod];
   }
   public void   setMethod  (int intMethod)                  {this.intMethod = intMethod;}

   public String  getHeaderValue( String strKey )
   {
      // A missing header yields the empty string rather than null, so callers can test its length.
      Object o = hashHeaders.get(strKey.toUpperCase());
      if(o == null)
         return "";
      else
      {
         // Only the user-agent value is passed through charutil.replaceChar, once with the pair
         // double quote and single quote and once with comma and space.
         if ( strKey.equalsIgnoreCase("user-agent") )
         {
            o = charutil.replaceChar((String)o,'\"','\'');
            o = charutil.replaceChar((String)o,',',' ' );
         }

         return (String)o;
      }
   }

   public void   setHeaderValue( String strKey, String strValue )
   {
      Object o = hashHeaders.get(strKey);
      if(o != null) hashHeaders.remove(o);
      // Because the key is uppercased, setting "Host" after "HOST" overwrites the same entry.
      hashHeaders.put(strKey.toUpperCase(), strValue);
   }

   public String  getHeaders()
   {
      // Produces KEY:value pairs joined by "|", the shape setHeaders reads; the order follows
      // Hashtable enumeration, not insertion, and keys come out uppercased.
      String strHeaders = "";
      Enumeration enumHeaders = hashHeaders.keys();
      while (enumHeaders.hasMoreElements())
      {
         Object key = enumHeaders.nextElement();
         Object value = hashHeaders.get(key);
         if ( strHeaders.length() > 0 )
         {
            strHeaders += "|";
         }
         strHeaders += (String)key + ":" + (String)value;
      }
      return strHeaders;
   }

   public void   setHeaders( String strHeaders )
   {
      // Each "|"-separated entry is split at its first colon, so "Accept:text/html|Host:example"
      // gives two headers; an entry without a colon makes substring throw.
      String[] arHeaders = charutil.getSubStringArray( strHeaders,
                                                  '|', // Delimiter
                                                   true);
      if(arHeaders == null) return;

      for(int i=0; i<arHeaders.length; i++)
      {
         int iColon = arHeaders[i].indexOf(':');
         setHeaderValue( arHeaders[i].substring(0,iColon),
                         arHeaders[i].substring(iColon+1));
      }
   }

   public String  getArgumentValue(String mkey )
   {
      // A linear scan is needed because keys keep the caller's casing; the first key equal
      // ignoring case wins, and an absent key gives "".
      Enumeration enumArgs = hashArgs.keys();
      while (enumArgs.hasMoreElements())
      {
         String key = (String)enumArgs.nextElement();
         if ( key.equalsIgnoreCase(mkey) )
         {
            Object value = hashArgs.get(key);
            if ( value instanceof String )
            {
               // String values are passed through charutil.tokenizeForPost with false each time
               // they are read, so the stored value itself is left as it was set.
               return charutil.tokenizeForPost((String)value,false);
            }
            else //text/xml
            {
               // Any non-String value is taken to be the StringBuilder that receive stores for a
               // multipart part whose type is not text/plain.
               return ((StringBuilder)value).toString();
            }
         }
      }
      return "";
   }

   public void   setArgumentValue(String key, String value) //String version
   {
      // The cast picks the Object overload, so both paths share the case-insensitive replacement.
      setArgumentValue( key, (Object)value);
   }

   public void   setArgumentValue(String key, Object value)
   {
      // Every existing key equal ignoring case is dropped first, so after setting "id" and then
      // "ID" only "ID" remains, holding the newer value.
      Enumeration enumArgs = hashArgs.keys();
      while (enumArgs.hasMoreElements())
      {
         String existingkey = (String)enumArgs.nextElement();
         if ( existingkey.equalsIgnoreCase(key) )
         {
            hashArgs.remove(existingkey);
         }
      }
      hashArgs.put(key,value);
   }

   public void   setArgumentContentType(String strKey, String strContentType)
   {
      // The content type is stored under the uppercased name, which is how getArguments looks it
      // up.
      String strUCKey = strKey.toUpperCase();
      Object o = hashArgs.get(strUCKey);
      if(o != null)
         hashArgs.remove(o);
      hashArgContentType.put(strUCKey, strContentType);
   }

   public String  getArguments()
   {
      // Builds key=value pairs joined by "&" for arguments whose content type is absent or
      // text/plain and whose value is a String.
      String strArgs = "";
      Enumeration enumArgs = hashArgs.keys();
      while (enumArgs.hasMoreElements())
      {
         Object key = enumArgs.nextElement();

         //Only text/plain arguments are included
         Object oContentType = hashArgContentType.get(((String)key).toUpperCase());

         if(oContentType == null ||
            ((String)oContentType).equalsIgnoreCase("text/plain"))
         {
            Object value = hashArgs.get(key);
            if ( strArgs.length() > 0 )
            {
               strArgs += "&";
            }
            if(value instanceof String)
            {
               // An "&" inside a value would be read as a pair separator by setArguments, so it is
               // written as %26 after tokenizeForPost.
               String strValue = charutil.replaceAllSubstrings(
                              charutil.tokenizeForPost((String)value,false),
                              "&",
                              "%26");

               strArgs += (String)key + "=" + strValue;
            }
         }
      }
      return strArgs;
   }

   public void   setArguments( String strArgs )
   {
      // Parses a query string or form body such as "a=1&b=x=y" into arguments a and b.
      String[] arArgs = charutil.getSubStringArray( strArgs,
                                              '&', // Delimiter
                                               true);
      if(arArgs == null) return;

      for(int i=0; i<arArgs.length; i++)
      {
         String[] arArgKV = charutil.getSubStringArray( arArgs[i],
                                                                '=', // Delimiter
                                                                false);
         // Empty or missing pieces between separators add no argument.
         if( arArgKV == null ||
             arArgKV.length == 0 )
            continue;

         String strKey   = arArgKV[0];
         String strValue = "";

         // Pieces after the first "=" are joined back with "=", so "b=x=y" gives key b and value
         // "x=y", while "c" alone gives value "".
         if( arArgKV.length > 1 )
         {
            //The value may itself contain '=' characters
            for(int k=1; k<arArgKV.length; k++)
            {
               if(k>1) strValue += "=";
               strValue += arArgKV[k];
            }
         }
         // Goes through setArgumentValue, so a repeated name keeps only its last value.
         setArgumentValue(strKey,strValue);
      }
   }

   public void   setHttpVersion  (String ver)
   {
       strHttpVersion = ver.trim();
   }

   public String getURI()                        {return strURI;}
   public void   setURI(String str)              {strURI = str.trim();}
   public byte[] getContent()                    {return arContent;}
   /**
    * Counts the stored bytes, not the Content-Length header; 0 when there is no body.
    */
   public int     getContentLength()
   {
      if(arContent == null)
         return 0;
      else
         return arContent.length;
   }

   public void   setContent(byte[] arContent)    {this.arContent = arContent;}

   public void reset()
   {
      // Restores every field to its initial value so a reused instance carries nothing from the
      // previous request; receive depends on this.
      intMethod = 0;
      strURI = "";
      strHttpVersion = "HTTP/1.0";
      arContent = null;
      hashArgs.clear();
      hashArgContentType.clear();
      hashHeaders.clear();
   }

   // Reads one line of the request sent by the client
   public String readLine(DataInputStream dis)
   {
      // Reads one byte at a time, each byte becoming one char, until a line feed; CR and LF are
      // both dropped, so "GET / HTTP/1.0\r\n" yields "GET / HTTP/1.0".
      StringBuilder strBuf = new StringBuilder();
      char c;

      try
      {
         do
         {
            c = (char)dis.readByte();

            // Carriage returns and line feeds are not part of the line
            if(c != '\n' && c != '\r')
               strBuf.append(c);

         } while (c != '\n');
      }
      catch (Exception e)
      {
         // Any read failure, end of stream included, returns "" and drops what was collected,
         // which callers see as a blank line.
         return("");
      }

      return(strBuf.toString());
   }

   /**
   * HttpRequest: Send an http request from this protocol entity instance.
   **/
   public String send()
   {
      // Stays "Ok" unless writing to the socket throws.
      String strReturn = "Ok";

      String strPreLoc = "";
      String strPosLoc = "";

      // Checked before touching the socket, so an unset method sends nothing, and the message is
      // both logged and returned.
      if(intMethod < 1 || intMethod > 3)
      {
         String strMsg = "No method specified for http request";
         MainWin.appendToLog("THttpRequest","send",Thread.currentThread(),null,4,strMsg);
         return strMsg;
      }

      // An empty URI is sent as the root path.
      if(strURI.length() == 0)
         strURI = "/";

      if(strHttpVersion.length()==0)
      {
         String strMsg = "No HTTP version specified for http request";
         MainWin.appendToLog("THttpRequest","send",Thread.currentThread(),null,4,strMsg);
         return strMsg;
      }

      try
      {
         // Buffered so the whole request goes out in one flush; the stream is not closed, which
         // leaves the socket open for reading a response.
         DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         String strRequestLine = getMethodText() + " " + strURI;

        // Arguments are joined here without the content type filter or the %26 escaping that
        // getArguments applies.
        if(hashArgs.size() > 0)
        {

           String strArgs = "";
           Enumeration enumArgs = hashArgs.keys();
           while (enumArgs.hasMoreElements())
           {
              Object key = enumArgs.nextElement();
              Object value = hashArgs.get(key);
              if ( strArgs.length() > 0 )
              {
                 strArgs += "&";
              }
              strArgs += (String)key + "=" + (String)value;
           }

           // Only GET puts arguments in the request line; POST and HEAD send them as the body.
           if(getMethod() == 1) //GET
           {
              //Set arguments in the request
              strRequestLine += "?" +
              charutil.tokenizeForPost(strArgs,true);
           }
           else  //Post
           {
              // Each char is narrowed to its low byte, so "a=1&b=2" becomes a 7-byte body with
              // Content-Length 7; this overwrites any content set earlier with setContent.
              int datalength = strArgs.length();
              //Copy the arguments into a byte array
              arContent = new byte[datalength];
              for(int i = 0; i<strArgs.length(); i++)
               arContent[i] = (byte)strArgs.charAt(i);
              setHeaderValue("Content-Length",Integer.toString(arContent.length));
           }

        }
         if(Debug)
            outputForDebugging("Sending HTTP Request");

         //Write the request line to the socket
         dos.writeBytes(strRequestLine + " "
            + strHttpVersion + "\r\n");

         //Write the headers

         boolean bHost = false;
         // Each header goes out as "KEY: value" with the uppercased key; a HOST entry in any
         // casing suppresses the default Host line below.
         Enumeration enumHeaders = hashHeaders.keys();
         while (enumHeaders.hasMoreElements())
         {
            Object key = enumHeaders.nextElement();
            Object value = hashHeaders.get(key);
            if(((String)key).equalsIgnoreCase("host"))
               bHost = true;

            dos.writeBytes((String)key + ": " + (String) value + "\r\n");
         }
         if(bHost==false)
         {
            // Without a Host header, the host name of the socket's remote address is sent.
            dos.writeBytes( "Host:" +
                            socket.getInetAddress().getHostName() + "\r\n");
         }

         //Marks the end of headers
         dos.writeBytes("\r\n");

         //Write the arg data to the socket.
         if(arContent != null)
         {
            dos.write( arContent );
         }
         // Nothing reaches the network until this flush, because the output stream is buffered.
         dos.flush();
      }
      catch (Exception e)
      {
         // The message repeats the method, URI and every argument, each key and value passed
         // through tokenizeForPost, and is logged at level 3 before the exception text is appended
         // for the caller.
         String strMsg = "Error in THttpRequest.send ";
         strReturn = strMsg +  getMethodText() + " " + strURI;

         Enumeration enumArgs = hashArgs.keys();
         while (enumArgs.hasMoreElements())
         {
            Object key   = enumArgs.nextElement();

            String keyString   = charutil.tokenizeForPost((String)key,  false);
            String valueString = charutil.tokenizeForPost(String.valueOf(hashArgs.get(key)),false);

            strReturn += "&" +
               keyString + "=" +
               valueString;
         }
         MainWin.appendToLog("THttpRequest","send",Thread.currentThread(),e,3,strReturn);
         strReturn += " " + e.toString();
      }
      return strReturn;
   }

   /****************************************************************/
   // store the request sent from a client into the class members
   public String receive()
   {
      // Clears all fields first so headers or arguments from an earlier receive on this instance
      // cannot carry into this one.
      reset();
      DataInputStream dis;

      String strReturn = "Ok";

      try
      {
         dis = new DataInputStream(new BufferedInputStream(
                                         socket.getInputStream()));

         String strRequestLine = "";

         // Get the request line
         // Doing a do-while loop, because the first few request may be blank

         do
         {
            // Leading blank lines are skipped only while more bytes can be read without blocking;
            // otherwise the blank line is parsed and rejected below.
            strRequestLine = readLine(dis);
         }
         while(strRequestLine.trim().length() == 0 && dis.available() > 0);

         // Parse the request line for Method, URI and HttpVersion
         String[] arRequestLine = charutil.getSubStringArray(
                            strRequestLine,' ',true);

         // Process Request Line
         if(arRequestLine == null || arRequestLine.length < 2)
         {
            // A malformed request line is reported as a returned message rather than an exception,
            // and the header lines are left unread.
            String strError = "Error in THttpRequest.receive." +
                              "  Status line is invalid: [" +
                              strRequestLine + "] " +
                              "len=" + strRequestLine.length();

            return strError;
         }

         //Request is valid.

         if(arRequestLine[0].equalsIgnoreCase("GET"))
            intMethod = 1;
         if(arRequestLine[0].equalsIgnoreCase("POST"))
            intMethod = 2;
         if(arRequestLine[0].equalsIgnoreCase("HEAD"))
            intMethod = 3;

         // The second field is taken whole, query string included; for GET the part after '?' is
         // split off next.
         strURI = arRequestLine[1];

         //Look for arguments in a GET request
         int iQuestionMark = strURI.indexOf('?');
         // Only GET requests have their query string turned into arguments; for other methods it
         // stays part of strURI.
         if(intMethod  == 1 && iQuestionMark>=0)
         {
            //Set the arguments
            String strArgs = strURI.substring(iQuestionMark+1);
            strURI = strURI.substring(0,iQuestionMark);
            setArguments(strArgs);
         }

         strURI = charutil.tokenizeForPost(strURI,false);
         // &amp; is replaced first, so "&amp;lt;" becomes "&lt;" here and then "<" on the next
         // line.
         strURI = charutil.replaceAllSubstrings(strURI,"&amp;",  "&");
         strURI = charutil.replaceAllSubstrings(strURI,"&lt;",   "<");
         strURI = charutil.replaceAllSubstrings(strURI,"&gt;",   ">");
         strURI = charutil.replaceAllSubstrings(strURI,"&apos;", "\'");
         strURI = charutil.replaceAllSubstrings(strURI,"&quot;", "\"");

         //Look for the Http Version
         if(arRequestLine.length > 2)
            strHttpVersion = arRequestLine[2];

         // Read the header lines until a blank line is reached
         String headerline = "";
         // Lines are read until an empty one; because readLine also returns "" on a read failure,
         // a dropped connection simply ends the header block.
         do
         {
            headerline = readLine(dis);

            int iColon = headerline.indexOf(':');
            // Lines without a colon, or starting with one, are ignored; names are uppercased and
            // trimmed, and a repeated name keeps its last value.
            if(iColon>0)
            {
               String strHeaderKey   = headerline.substring(0,iColon);
               String strHeaderValue = headerline.substring(iColon+1);
               hashHeaders.put(strHeaderKey.toUpperCase().trim(),
                               strHeaderValue.trim());
            }
         }
         while (headerline.length()>0);

         // Get the Data Stream
         // Received data is stored in a byte array

         Object o = hashHeaders.get("CONTENT-LENGTH");
         // Without a Content-Length header no body is read, and no form or multipart arguments are
         // set.
         if(o != null)
         {
            // A negative length throws, which the catch below turns into the returned error
            // message.
            int ndata = charutil.ival((String)o);
            if(ndata < 0)
               throw new IOException("Invalid Content-Length: " + ndata);

            //The buffer grows with the data actually received
            ByteArrayOutputStream baoContent =
               new ByteArrayOutputStream(Math.min(ndata, 8192));
            // Buffer capacity and chunk size are capped at 8192 so a large declared length
            // allocates nothing up front; with 20000 the reads ask for at most 8192, 8192 and 3616
            // bytes, and with 0 the loop is skipped.
            byte[] arChunk = new byte[Math.min(ndata, 8192)];

            int k=0;
            while(k<ndata)
            {
               int n = dis.read(arChunk, 0, Math.min(arChunk.length, ndata-k));
               // The end of the stream before ndata bytes throws rather than leaving a short body.
               if(n < 0)
                  throw new EOFException("Content ended after " + k +
                                         " of " + ndata + " bytes");
               baoContent.write(arChunk, 0, n);
               k += n;

               //Switches to another thread.
               Thread.yield();

               //Occasionally sleep so that
               //other threads get a chance to run.
               if(Math.random()<.1)
               {
                  try{Thread.sleep(1);}catch(Exception sleepex){}
               }
            }

            arContent = baoContent.toByteArray();

            StringBuilder sbData = new StringBuilder();
            // One char per byte keeps sbData indices equal to byte offsets in arContent, which the
            // multipart slicing below relies on.
            for(int i = 0; i<arContent.length; i++)
               sbData.append((char)arContent[i]);

            //Arguments are parsed and stored

            Object oContentType = hashHeaders.get("CONTENT-TYPE");
            if(oContentType != null &&
               ((String)oContentType).toUpperCase().startsWith(
               "MULTIPART/FORM-DATA"))
            {
               String strBoundaryMarker = "";
               String strBoundaryValue  = "boundary=";
               // The marker is "--" plus everything after "boundary=" in the header, so
               // "multipart/form-data; boundary=XyZ" gives "--XyZ"; without "boundary=" no
               // arguments are parsed.
               int iBV = ((String)oContentType).indexOf(strBoundaryValue);
               if(iBV >= 0)
               {
                  strBoundaryMarker = "--" +
                     ((String)oContentType).substring(iBV+strBoundaryValue.length());

                  // These are parallel lists: each part with a name adds one entry to all three at
                  // the same index.
                  ArrayList alKey     = new ArrayList();
                  ArrayList alContent = new ArrayList();
                  ArrayList alType    = new ArrayList();

                  int iNext;
                  String strDataChunk = "";
                  int iStart=0, iEnd=0;
                  // Each pass starts at iEnd, the start of the marker found last time, so each
                  // marker opens one chunk running up to the next marker or the end of the data;
                  // the loop ends when no further marker exists.
                  for(iNext=0;iNext>=0;iEnd=iNext)
                  {
                     iNext = sbData.indexOf(strBoundaryMarker,iEnd);
                     if(iNext >= 0)
                     {
                        iStart = iNext;
                        int iAfterStart = iStart + 1;
                        iNext = sbData.indexOf(strBoundaryMarker,iAfterStart);

                        if(iNext >= 0)
                           strDataChunk = sbData.substring(iStart,iNext);
                        else
                           strDataChunk = sbData.substring(iStart);

                        //Lines:
                        //1: boundary
                        //2: Content-Disposition
                        //3: Content-Type (optional)
                        //4: blank
                        //5+: value

                        // Chunk doesn't always start with CRLF.  Looks for
                        // first and second occurrences of CRLF.

                        int iStart2 = strDataChunk.indexOf("\r\n");
                        // iStart2 ends the boundary line, iStart3 the Content-Disposition line,
                        // and iStart4 either the Content-Type line or the blank line; iStart5 is
                        // the first value offset within the chunk.
                        int iStart3 = strDataChunk.indexOf("\r\n",iStart2+1);
                        int iStart4 = strDataChunk.indexOf("\r\n",iStart3+1);
                        int iStart5 = strDataChunk.indexOf("\r\n\r\n") + 4;  //Value

                        // A chunk with no line after the boundary, such as a closing "--XyZ--",
                        // fails this test and adds nothing.
                        if(iStart3 > iStart2+2)
                        {
                           //Parse the content-disposition
                           String strContentDisposition =
                              strDataChunk.substring(iStart2+2,iStart3);
                           String[] strCDArray = charutil.getSubStringArray(
                              strContentDisposition,';',true);
                           for(int i3=0; i3<strCDArray.length; i3++)
                           {
                              // Splitting on "=" finds the name parameter, whose value is stored
                              // exactly as charutil.getSubStringArray returns it.
                              String[] strCDDetailArray = charutil.getSubStringArray(
                                 strCDArray[i3],'=',true);
                              if(strCDDetailArray.length>1 &&
                                 strCDDetailArray[0].trim().equalsIgnoreCase("name"))
                              {
                                 alKey.add(strCDDetailArray[1]);

                                 // When there is no Content-Type line, the next line is blank, so
                                 // iStart4 equals iStart3+2 and the type is "", which is later
                                 // turned into text/plain.
                                 if(iStart4 > iStart3+2)
                                 {
                                    //Parse the content-type
                                    String strContentType =
                                       strDataChunk.substring(iStart3+2,iStart4);
                                    String[] strCTArray = charutil.getSubStringArray(
                                       strContentType,':',true);
                                    if(strCTArray.length > 1)
                                    {
                                       alType.add(strCTArray[1]);
                                    }
                                    else
                                    {
                                       alType.add("");
                                    }
                                 }
                                 else
                                 {
                                    alType.add("");
                                 }

                                 //Add the value
                                 StringBuilder sb = new StringBuilder();
                                 // The value runs from just after the blank line to two chars
                                 // before the next marker, dropping the CRLF that precedes it;
                                 // iStart is added because iStart5 is relative to the chunk.
                                 for( int i2=iStart+iStart5;
                                      i2 < iNext-2; //2: CRLF
                                      i2++)
                                 {
                                    sb.append(sbData.charAt(i2));
                                 }
                                 alContent.add(sb);
                              }
                           }
                        }
                     }
                  }

                  //Set arguments
                  for(iStart=0; iStart < alKey.size();iStart++)
                  {
                     // Parts are applied in data order, so a name used twice keeps the later part.
                     String strType = ((String)alType.get(iStart)).trim();
                     String strKey =  (String)alKey.get(iStart);
                     if(strType.length()==0)
                        strType = "text/plain";

                     // Recording the type lets getArguments leave parts that are not text/plain
                     // out of its output.
                     setArgumentContentType(strKey,strType);

                     // text/plain parts are stored as String and all others as the StringBuilder
                     // itself, which getArgumentValue tells apart with instanceof.
                     if(strType.equalsIgnoreCase("text/plain"))
                        setArgumentValue(strKey,((StringBuilder)alContent.get(iStart)).toString());
                     else //text/xml
                        setArgumentValue(strKey,(StringBuilder)alContent.get(iStart));
                  }
               }
            }
            else
            {
               // Any other content type, or none at all, is parsed as an "&"-separated key=value
               // body.
               setArguments(sbData.toString());
            }

         }
         if(Debug)
            outputForDebugging("HTTP Request Received");

         strReturn = "Ok";
      }
      catch(Exception e)
      {
         // Any exception, including the length and end-of-stream checks above, ends up here, and
         // the fields read before the failure stay set.
         strReturn = "Error in THttpRequest.receive:" + " " + e.toString();
      }
      return strReturn;
   }

   public void outputForDebugging(String strTitle)
   {
      System.out.println("========================================");
      System.out.println(strTitle);
      System.out.println("========================================");
      System.out.println("Socket      : " + socket.getClass().getName());
      System.out.println("Host        : " + socket.getInetAddress());
      System.out.println("Method      : " + getMethodText());
      System.out.println("URI         : " + strURI);
      System.out.println("HttpVersion : " + strHttpVersion);
      Enumeration enumArgs = hashArgs.keys();
      while (enumArgs.hasMoreElements())
      {
         Object key = enumArgs.nextElement();
         Object value = hashArgs.get(key);
         System.out.println("Argument    : "  + (String)key +
                            "= "            + (String)value);
      }

      Enumeration enumHeaders = hashHeaders.keys();
      while (enumHeaders.hasMoreElements())
      {
         Object key = enumHeaders.nextElement();
         Object value = hashHeaders.get(key);
         System.out.println("Header      : "  + (String)key +
                            ": "            + (String)value);
      }

      if(arContent == null)
         System.out.println("Content     : [No content]");
      else
      {
         // Bytes are shown one char per byte, as in receive.
         StringBuilder strData = new StringBuilder();
         for(int i = 0; i<arContent.length; i++)
            strData.append((char)arContent[i]);

         System.out.println("Content     :"  + strData);
      }
      System.out.println("========================================");
   }
}
