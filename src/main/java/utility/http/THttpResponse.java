/*
 * Holds one HTTP response and moves it over a socket supplied at construction, either writing it
 * out with send or parsing it in with receive. The status fields, a header table keyed by
 * upper-cased names and a byte-array body are the shared state that both directions read and
 * write. Receive calls reset first, so a parsed response never carries over earlier values.
 * Reading goes line by line through readLine for the status line and headers, then takes the body
 * by Content-Length or by chunked transfer coding, and skips it for 302. Failures are returned as
 * text rather than thrown, and most are also logged through the main window.
 */
package utility.http;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import utility.charutil;

public class THttpResponse
{
	/**
	 * Read from Aspect.MainWin when the class is initialised; every log call in send and receive
	 * goes through this reference.
	 */
	private static TMainWin MainWin = Aspect.MainWin;
	
	/**
	 * When true, send and receive print the whole response through outputForDebugging, and receive
	 * also logs its progress, including each chunk size.
	 */
	private boolean Debug = false;
	
	/**
	 * Upper bound on the temporary read buffer in receive, so a 20000-byte body is read in pieces
	 * of at most 8192 bytes.
	 */
	private static final int READ_BUFFER_SIZE = 8192;
	
	private int			intResponseCode		= 0;
	private String		strResponseCodeText	= "";
	private String		strHttpVersion		= "HTTP/1.0";
	/**
	 * Keys are always header names upper-cased by setHeaderValue or receive, which is what lets
	 * getHeaderValue ignore case.
	 */
	private Hashtable   hashHeaders			= new Hashtable();
	private byte[]		arContent			= null;
	/**
	 * Owned by the caller; send and receive wrap its streams on each call but never close them, so
	 * the connection stays open afterwards.
	 */
	private Socket		socket				= null;
	
	public THttpResponse(Socket socketHttpParm)
	{
		socket = socketHttpParm;
	}
	
	//====================================
	//Sets http version without CRLF
	//====================================
	public void setHttpVersion(String strHttpVersionParm)	{strHttpVersion = strHttpVersionParm.trim();};
	
	//====================================
	//returns integer response code
	//====================================
	public int  getResponseCode() {return intResponseCode;}
	
	//====================================
	//sets integer response code
	//====================================
	public void setResponseCode(int intResponseCodeParm)   {this.intResponseCode = intResponseCodeParm;}
	
	//====================================
	//returns response code text
	//====================================
	public String getResponseCodeText() {return strResponseCodeText;}
	
	//====================================
	//sets response code text
	//====================================
	public void setResponseCodeText(String strResponseCodeTextParm) {this.strResponseCodeText = strResponseCodeTextParm;}
	
	//====================================
	//returns header value for a particular header name
	//====================================
	public String getHeaderValue(String strHeaderNameParm)
	{
		// The name is upper-cased to match how keys are stored, and a missing header gives an
		// empty string, never null.
		Object oValue  = hashHeaders.get(strHeaderNameParm.toUpperCase());
		if (oValue == null)
		{
			return "";
		}
		return (String) oValue;	
	}
	
	//====================================
	//Adds a header item to the response
	//====================================
	public void setHeaderValue(String strHeaderNameParm,String strHeaderValueParam)
	{
		
		Object oKey = hashHeaders.get("AHeaderName");
		if (oKey != null) hashHeaders.remove(oKey);
		// Putting under the upper-cased name replaces any earlier value for the same name in any
		// case, so 'Content-Type' and 'CONTENT-TYPE' share one entry.
		hashHeaders.put(strHeaderNameParm.toUpperCase(),strHeaderValueParam);
	}
	
	//====================================
	//Returns http headers as a | delimited string
	//====================================
	public String getHeaders()
	{
		StringBuilder sb = new StringBuilder();
		Object  oKey;  
		Object oValue;
		
		// Order follows the hashtable's enumeration, not insertion; two headers give for example
		// 'CONTENT-TYPE:text/html|CONTENT-LENGTH:12', with no space after the colon, unlike send.
		Enumeration e = hashHeaders.keys();
		
		while (e.hasMoreElements())
		{
			oKey   = e.nextElement();
			oValue = hashHeaders.get(oKey);
			if (sb.length() > 0)			sb.append("|");
			sb.append((String)oKey + ":"  + (String) oValue);
		}
		return sb.toString();
	}
	
	
	
	//=========================================
	//returns http response content as byte array
	//=========================================
	public byte[] getContent() {return arContent;}
	
	//=========================================
	//returns length of http response content
	//=========================================
	public int getContentLength()
	{
		// A response with no body, such as after reset or after a receive that found neither
		// Content-Length nor chunked coding, reports zero.
		if (arContent == null)
		{
			return 0;
		}
		return arContent.length;
	}
	
	//=========================================
	//sets http response content as a byte array
	//=========================================
	public void setContent(byte[] arContentParm) {this.arContent = arContentParm;}
	
	//=========================================
	//resets http response
	//=========================================
	public void reset()
	{
		strHttpVersion		= "HTTP/1.0";
		intResponseCode		=0;
		strResponseCodeText	="";
		arContent			=null;
		// The default version is restored as well, so a later send without setHttpVersion still
		// has a version; the socket is kept.
		hashHeaders.clear();
	}
	
	//=========================================
	//reads a line from input stream
	//=========================================
	public String readLine(DataInputStream inText)
	{
		char		cByte;
		StringBuilder   sb = new StringBuilder();
		
		try
		{
			// Reads one byte at a time and casts each to a char, so only single-byte text comes
			// through as written. Carriage returns are dropped wherever they occur and a line feed
			// ends the line, so 'OK\r\n' gives 'OK'.
			do
			{		 
				cByte = (char)inText.readByte();
				
				if  ((cByte != '\n') && (cByte != '\r'))  	sb.append(cByte);
				
				if  (cByte == '\n')	  {break;}
				
				//keep reading until the end of the line
				
			} while (cByte != '\n');
		}
		catch (Exception e)
		{
			// Any exception, including end of stream, returns an empty string and loses any part
			// of a line already read; an empty result also ends the header loop in receive.
			return "";
		}
		return sb.toString();
	}
	
	//===========================================
	//sends this http response to the socket
	//===========================================
	public String send()
	{
		String strError = "";
		
		
		if (Debug) outputForDebugging("Sending HTTP Response");
		
		// A version made empty by setHttpVersion with only spaces is refused here, before anything
		// is written to the socket.
		if (this.strHttpVersion.length() == 0)
		{
			String strText = "No HTTP version specified for http response";
			MainWin.appendToLog("THttpResponse", "send", Thread.currentThread(), null, 4, strText);
			return strText;
		}
		
		// Zero is the value after construction or reset, so a response whose code was never set is
		// refused.
		if (this.intResponseCode == 0)
		{
			String strText = "Invalid reponse code in http response";
			MainWin.appendToLog("THttpResponse", "send", Thread.currentThread(), null, 4, strText);
			return strText;
		}
		
		try
		{
			// The stream is buffered, so nothing reaches the socket until the flush below; it is
			// not closed, because closing it would close the socket.
			DataOutputStream outText = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			
			//Output Status-line
			outText.writeBytes(this.strHttpVersion + " " + Integer.toString(this.intResponseCode) + " " + this.strResponseCodeText +"\r\n");
			
			//Output headers + CRLF
			Object oKey; 
			Object oValue;
			
			// Each header goes out as 'NAME: value' with the stored upper-case name, and one blank
			// line then ends the header block.
			Enumeration e = hashHeaders.keys();
			
			while (e.hasMoreElements())
			{
				oKey   = e.nextElement();
				oValue = hashHeaders.get(oKey);
				outText.writeBytes((String)oKey + ": " + (String) oValue + "\r\n");
			}
			outText.writeBytes("\r\n");
			new Date().getTime();
			
			//Send content
			if (this.arContent != null)
			{
				// For a 20000-byte body and an 8192-byte send buffer, the pieces are 8188, 8188
				// and 3624 bytes. An empty array still runs the loop once, with a zero-length
				// write.
				int intMaxSendSize = socket.getSendBufferSize() - 4;  //write in pieces 4 bytes smaller than the send buffer
				int intSendLength = this.arContent.length;
				int intStart = 0;
				
				do
				{
					int intBytesToSend = Math.min(intSendLength - intStart, intMaxSendSize);
					outText.write(this.arContent,intStart, intBytesToSend);
					intStart += intBytesToSend;
				} while (intStart < intSendLength);
			}
			// Pushes the status line, headers and body out of the buffer. Any I/O failure here or
			// above is logged at level 3 and returned, while success returns an empty string.
			outText.flush();
			
		}
		catch (Exception e)
		{
			strError = "Error in THttpResponse.send: " + e.toString();
			MainWin.appendToLog("THttpResponse", "send", Thread.currentThread(), null, 3, strError);
		}
		return strError;
	}
	
	//===========================================
	//receives response from socket inputstream
	//===========================================
	public String receive()
	{
		String strError;
		
		// Clearing first means that headers, body and status text from a previous use cannot
		// appear in this result; it is needed because the status text is appended to below.
		reset();
		if (Debug) MainWin.appendToLog("THttpResponse", "receive", Thread.currentThread(), null, 3, "Reading http response...");
		try
		{
			DataInputStream inText = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			
			//receive status line  (eg. HTTP/1.1 200 OK)
			//wait for it to come through - empty line might be first
			String strStatusLine;
			// Blank lines before the status line are skipped only while more bytes are available;
			// otherwise an empty line falls through and fails the check below.
			do
			{
				strStatusLine = readLine(inText); 	
			} while ((strStatusLine.length()==0) && (inText.available() > 0));
			
			//parse status line
			String strStatusLineArray[] = charutil.getSubStringArray(strStatusLine, ' ', true);
			// Needs at least three space-separated parts: 'HTTP/1.1 404 Not Found' gives version
			// 'HTTP/1.1', code 404 and text 'Not Found', with the parts from the third on rejoined
			// by single spaces.
			if (! ((strStatusLineArray == null) || (strStatusLineArray.length < 3)))
			{
				this.strHttpVersion = strStatusLineArray[0];
				this.intResponseCode = charutil.ival(strStatusLineArray[1]);
				
				for (int intCount = 2; intCount < strStatusLineArray.length; intCount++)
				{
					this.strResponseCodeText = this.strResponseCodeText + (intCount > 2 ? " " : "") + strStatusLineArray[intCount];
				}
			}
			else
			{
				// This failure is returned without being logged, and headers and body stay as
				// reset cleared them.
				strError = "Error in THttpResponse.receive.  Status line is invalid: " + strStatusLine;
				return strError;
			}
			
			//receive headers
			String strHeaderName;
			String strHeaderValue;
			
			//receive 1 line at a time (until CRLF only)
			String strLine;
			
			// Reads header lines until an empty one, which is either the CRLF that ends the block
			// or a read error. Only the first colon splits, so 'Date: Mon, 10:00:00' keeps its
			// time intact. Lines without a colon, or starting with one, are ignored, and a
			// repeated name keeps the last value.
			do
			{
				strLine = readLine(inText); 
				int intColonIndex = strLine.indexOf(':');
				if (intColonIndex > 0)
				{
					strHeaderName  = strLine.substring(0,intColonIndex);
					strHeaderValue = strLine.substring(intColonIndex + 1);
					hashHeaders.put(strHeaderName.toUpperCase().trim(),strHeaderValue.trim());
				}
			} while (strLine.length() > 0);
			// A 302 body is never read, so its content stays null.
			if (getResponseCode() != 302)
			{
				Object oContentLength = hashHeaders.get("CONTENT-LENGTH");
				if (oContentLength != null)  //file length present - easy to read
				{
					int intStart				= 0;
					int intContentLength		= charutil.ival((String) oContentLength);
					int intTotalBytesRead		= 0;
					// A Content-Length of 0 gives a zero-length buffer; the first read then
					// returns 0 and the loop stops with an empty body.
					byte[] arBuffer				= new byte[Math.min(intContentLength, READ_BUFFER_SIZE)];
					arContent					= new byte[0];
					
					int intBytesRead;
					//read the number of bytes reported in file length, or until nothing left to read
					
					do 
					{
						// Each read asks for at most what is still owed, so nothing past the body
						// is consumed; for 20000 bytes the requests are 8192, 8192 and 3616,
						// though read may return fewer.
						intBytesRead		= inText.read(arBuffer,0,Math.min(intContentLength - intTotalBytesRead, arBuffer.length));
						// End of stream stops reading and leaves the body shorter than
						// Content-Length, with no error.
						if (intBytesRead < 0)	{break;}
						intTotalBytesRead   += intBytesRead;
						
						//add space for incoming bytes
						arContent = (byte[]) charutil.arrayGrow(arContent,arContent.length + intBytesRead);
						
						//figure out start position and add the bytes read
						System.arraycopy(arBuffer,0, this.arContent,intStart, intBytesRead);
						// intStart always equals the body length so far, so each copy lands just
						// after the bytes already stored.
						intStart += intBytesRead;
						
					} while ((intBytesRead > 0) && ( intTotalBytesRead < intContentLength ));
				}
				else  //try to read assuming chunked encoding
				{
					// With neither Content-Length nor a chunked Transfer-Encoding the body stays
					// null, and the response is still returned as Ok.
					String strTransferEncoding = (String) hashHeaders.get("TRANSFER-ENCODING");
					if ((strTransferEncoding != null) && (strTransferEncoding.toUpperCase().indexOf("CHUNKED") >= 0))
					{
						
						int intStart				= 0;
						int intTotalBytesRead		= 0;
						arContent					= new byte[0];
						
						int  intChunkSize;
						
						// A chunk size of zero, an empty size line or an unparsable one ends this
						// loop; the bytes of all chunks are appended in order into one body.
						do
						{
							//====Read chunk size====
							intChunkSize = 0;
							String strHexChunkSize = "";
							// Each chunk starts with a hex size line, and extensions after ';' are
							// dropped, so '1a;name=x' gives 26.
							strHexChunkSize = readLine(inText).trim();    //hex number on its own line with crlf
							
							if (strHexChunkSize.length() > 0) {
								try
								{
									int intExtIndex = strHexChunkSize.indexOf(';');
									intChunkSize = Integer.parseInt((intExtIndex >= 0 ? strHexChunkSize.substring(0, intExtIndex) : strHexChunkSize).trim().toUpperCase(), 16);
								}
								catch (Exception e)
								{
									// A size that won't parse is logged and treated as zero, which
									// ends the chunk loop with the body read so far.
									MainWin.appendToLog("THttpResponse", "receive", Thread.currentThread(), null, 3, "Error reading http response."
											+"  Invalid chunk size: " +strHexChunkSize );  
									intChunkSize = 0;
								} 
								
								if (Debug) MainWin.appendToLog("THttpResponse", "receive", Thread.currentThread(), null, 3, "Chunk size (hex)=[" 
										+ strHexChunkSize + "] = " + Integer.toString( intChunkSize));
								
								if ( intChunkSize > 0 )
								{
									//====Read chunk data====
									byte[] arBuffer				= new byte[Math.min(intChunkSize, READ_BUFFER_SIZE)];
									int    intBytesRead;
									int    intBytesReadFromChunk = 0;
									
									do 
									{
										// Reads are capped at the chunk's remaining bytes, so the
										// CRLF after the chunk is left for the readLine that
										// follows it.
										intBytesRead		= inText.read(arBuffer,0,Math.min(intChunkSize - intBytesReadFromChunk, arBuffer.length));
										if (intBytesRead < 0)	{break;}
										intBytesReadFromChunk   += intBytesRead;
										
										//add space for incoming bytes to content
										arContent = (byte[]) charutil.arrayGrow(arContent,arContent.length + intBytesRead);
										
										//figure out start position and add the bytes read
										System.arraycopy(arBuffer,0, this.arContent,intStart, intBytesRead);
										intStart += intBytesRead;
										
									} while ((intBytesRead > 0) && ( intBytesReadFromChunk < intChunkSize ));
									
									//Throw away CRLF after chunk
									strHexChunkSize = readLine(inText);
								}								
							}
						} while ( intChunkSize > 0 );

						//throw away whatever remains (crlf or lf)
						if (inText.available() > 0)		{readLine(inText);}
					}
				}
			}
			
			if (Debug) outputForDebugging("Http Response Received");
		}
		catch (Exception e)
		{
			// Any I/O or parsing exception is logged at level 4 with the exception and returned as
			// text; success returns 'Ok', not the empty string that send uses.
			strError = "Error in THttpResponse.receive:";
			MainWin.appendToLog("THttpResponse", "receive", Thread.currentThread(), e, 4, strError);
			strError = strError + " " + e.toString();
			return strError;
		}
		return "Ok";
	}
	/**
	 * Prints the version, code, text, every header and the body to standard output; a body under
	 * 256 bytes is printed as characters, and a longer one only as its length.
	 */
	public void outputForDebugging(String strTextParm)
	{
		
		System.out.println("========================================");
		System.out.println(strTextParm);
		System.out.println("========================================");
		System.out.println("HttpVersion  : " + this.strHttpVersion);
		System.out.println("ResponseCode : " + this.intResponseCode);
		System.out.println("ResponseText : " + this.strResponseCodeText);
		
		Object oKey;
		Object oValue;
		
		Enumeration e = hashHeaders.keys();
		
		while (e.hasMoreElements())
		{
			oKey   = e.nextElement();
			oValue = hashHeaders.get(oKey);
			System.out.println("Header       : " + (String)oKey + ": " + (String) oValue);
		}
		if (arContent == null) {System.out.println("Content      : " + "[No content]");}
		else
		{
			StringBuilder sb = new StringBuilder();
			for (int intCount = 0; intCount < arContent.length; intCount++)
			{
				sb.append((char) this.arContent[intCount]);
			}
			if (arContent.length < 256)
			{
				System.out.println("Content      : " + sb);
			}
			else
			{
				System.out.println("Content      : " + sb.length() + "bytes");
			}
		}
		System.out.println("========================================");
		
	}
}
