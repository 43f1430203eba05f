/*
 * Carries a typed, length-framed protocol over a TCP or SSL socket through buffered data streams.
 * Commands travel as raw ints, strings as gzipped bytes prefixed by their length, and values
 * behind a leading int tag that selects the payload encoding. init must succeed before any
 * transfer. Any I/O failure clears IsValid, after which isConnected is false and every reader and
 * writer except readData returns 0, an empty string or nothing. Running byte and flush counters
 * record traffic in each direction.
 */
package utility.sockets;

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
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import resources.TApplication;

import utility.ziputil;

/**
 * Wraps an SSL socket with buffered data streams.
 * Strings are sent gzipped.
 **/

public class TSSLSocketWrapper
  {
  private TMainWin MainWin = Aspect.MainWin;
  /**
   * Read once when the object is built; it only enables the log entry written after a successful
   * connect.
   */
  private boolean Debug = MainWin.Application.getTokenValueAsBool("TSSLSocketWrapper");

  private TApplication Application = null;
  private Socket socket = null;
  private DataOutputStream dataOutputStream = null;
  private DataInputStream dataInputStream = null;

  private String IconTokenID = null;

  private String SendingIcon = null;
  private String ReceivingIcon = null;
  private String InactiveIcon = null;

  private boolean IsValid = false;

  private long TtlBytesWritten = 0l;
  private long TtlBytesRead = 0l;
  private long FlushCount = 0l;

  private int szSendBuffer = 0; //if these are zero then the socket wasn't initialized successfully
  private int szRecvBuffer = 0;

  public TSSLSocketWrapper(TApplication app, Socket sckt)
    {
    Application = app;
    socket = sckt;
    init();
    }

  /**
   * Opens the socket through the JVM default SSL factory; if the host lookup or connect fails, the
   * failure is logged and socket stays null, so the wrapper reports not connected.
   */
  public TSSLSocketWrapper(TApplication app, String serverName, int serverPort)
    {
    Application = app;
    try
      {
      SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      socket = (SSLSocket)factory.createSocket(serverName, serverPort);
      init();
      if (Debug) MainWin.appendToLog("TSSLSocketWrapper", "<init>", Thread.currentThread(), null, 10,
              "Opened socket: " + serverName + ", " + serverPort);
      }
    catch (UnknownHostException e)
      {
      MainWin.appendToLog("TSSLSocketWrapper", "<init>", Thread.currentThread(), null, 4,
              "Could not open socket(" + serverName + "," + serverPort + ") : " + e.toString());
      }
    catch (IOException e)
      {
      MainWin.appendToLog("TSSLSocketWrapper", "<init>", Thread.currentThread(), null, 4,
              "Could not open socket(" + serverName + "," + serverPort + ") : " + e.toString());
      }
    }  
  
  /**
   * The actual buffer sizes are read back after the requests because read and write chunk sizes
   * derive from them; IsValid becomes true only if both streams were created.
   */
  public void init()
    {
    if(socket == null) return;  
    try
      {
      socket.setTcpNoDelay(true);
      socket.setReceiveBufferSize(16384);
      socket.setSendBufferSize(16384);
      socket.setTrafficClass(24);

      szSendBuffer = socket.getSendBufferSize();
      szRecvBuffer = socket.getReceiveBufferSize();

      dataOutputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      dataInputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

      IsValid = true;
      }
    catch (Exception e)
      {
      System.out.println("TSSLSocketWrapper.init: " + e.toString());
      }
    }

  public void dispose()
    {
    IsValid = false;
    close();
    }

  public Socket getSocket()
    {
    return socket;
    }
    
  public String getIPAddress()
    {
    return socket.getInetAddress().getHostAddress();
    }

  /**
   * The counters include the 4-byte length and type prefixes.
   */
  public long getBytesWritten()
    {
    return TtlBytesWritten;
    }

  public long getBytesRead()
    {
    return TtlBytesRead;
    }

  public long getFlushCount()
    {
    return FlushCount;
    }

  /**
   * Returns false once any transfer has failed or after dispose, even if the underlying socket is
   * still open.
   */
  public boolean isConnected()
    {
    if(socket == null) return false;
    if(IsValid)
      {
      try
        {
        return (socket.isConnected());
        }
      catch (Exception e)
        {
        System.out.println("TSSLSocketWrapper.isConnected: " + e.toString());
        }
      }
    return false;
    }

  public void close()
    {
    if(socket == null) return;
    try
      {
      socket.close();
      }
    catch (Exception e)
      {
      System.out.println("TSSLSocketWrapper.close: " + e.toString());
      }
    }

  /**
   * Probes for pending input by reading one byte under a 2 ms timeout and rewinding to the mark,
   * so the byte stays unread; a timeout or other error returns false, and the timeout is set back
   * to 0, meaning blocking, either way.
   */
  public boolean available()
    {
    boolean rc = false;

    try
      {
      socket.setSoTimeout(2);
      dataInputStream.mark(1);
      dataInputStream.read();
      rc = true;

      dataInputStream.reset();
      socket.setSoTimeout(0);
      return true;
      }
    catch (Exception e)
      {
      try { socket.setSoTimeout(0); } catch (Exception e2) {}
      return rc;
      }
    }


  /**
   * Returns 0 both on failure and when disconnected, so callers cannot tell these apart from a
   * real 0 without checking isConnected.
   */
  public int readInt()
    {
    if(!isConnected()) return 0;

    int iValue = 0;
    try
      {
      iValue = dataInputStream.readInt();
      TtlBytesRead += 4;
      }
    catch (Exception e)
      {
      System.out.println("TSSLSocketWrapper.readInt: " + e.toString());
      e.printStackTrace();
      IsValid = false;
      }
    return iValue;
    }


  public void writeInt(int iValue, boolean bFlush)
    {
    if(!isConnected()) return;
    try
      {
      dataOutputStream.writeInt(iValue);
      if(bFlush) flush();
      TtlBytesWritten += 4;
      }
    catch (Exception e)
      {
      IsValid = false;
      System.out.println("TSSLSocketWrapper.writeInt: " + e.toString());
      }
    }

  public String readString() // length-prefixed gzipped string
    {
    if(!isConnected()) return "";
    try
      {
      // A failed readInt yields 0 and clears IsValid, so the loop below reads nothing; a negative
      // length goes to the catch and returns an empty string.
      int iSz = readInt();
      if (iSz < 0) throw new IOException("Invalid string length: " + iSz);

      // grow the buffer only as data actually arrives
      ByteArrayOutputStream btStream = new ByteArrayOutputStream(Math.min(iSz, Math.max(szRecvBuffer, 32)));
      // Chunks are the receive buffer size less 4, but at least 1 byte. With a 16384-byte buffer,
      // a 40000-byte payload arrives in reads of at most 16380 bytes, and short reads simply loop
      // until the declared length is reached.
      byte btChunk[] = new byte[Math.max(szRecvBuffer - 4, 1)];
      int iRead = 0;
      do
        {
        int iToRead = Math.min(iSz - iRead, btChunk.length);
        int iThisRead = dataInputStream.read(btChunk, 0, iToRead);
        // End of stream before the full length means a truncated frame, which is handled like any
        // other read failure.
        if (iThisRead < 0) throw new EOFException();
        btStream.write(btChunk, 0, iThisRead);
        TtlBytesRead += iThisRead;
        iRead += iThisRead;
        }
      while (iRead < iSz);

      return ziputil.gunzipString(btStream.toByteArray());
      }
    catch (Exception e)
      {
      System.out.println("TSSLSocketWrapper.readString: " + e.toString());
      IsValid = false;
      }
    return "";
    }

  /**
   * Compresses first, then writes the compressed length unflushed, followed by the bytes in chunks
   * of the send buffer size less 4, e.g. 16380, 16380 and 7240 for 40000 bytes.
   */
  public void writeString(String sCmd, boolean bFlush)
    {
    if(!isConnected()) return;
    byte btArray[] = ziputil.gzipString(sCmd);
    int iSz = btArray.length;
    try
      {
      writeInt(iSz, false);
      if (iSz > 0)
        {
        int iSent = 0;
        do
          {
          int iToWrite = Math.min(iSz - iSent, szSendBuffer - 4);
          dataOutputStream.write(btArray, iSent, iToWrite);
          TtlBytesWritten += iToWrite;
          iSent += iToWrite;
          }
        while (iSent < iSz);
        }
      }
    catch (Exception e)
      {
      IsValid = false;
      System.out.println("TSSLSocketWrapper.writeString: " + e.toString());
      }

    // Runs even after a write error; flush itself returns at once when isConnected is false.
    if(bFlush) flush();
    }

  public void flush()
    {
    if(!isConnected()) return;
    try
      {
      dataOutputStream.flush();
      FlushCount++;
      }
    catch (Exception e)
      {
      IsValid = false;
      System.out.println("TSSLSocketWrapper.flush: " + e.toString());
      }
    }

  /**
   * Commands are bare ints in the same stream, so both ends must agree on where commands and data
   * alternate.
   */
  public void writeCommand(int iCommand, boolean bFlush)
    {
    writeInt(iCommand, bFlush);
    }

  public int readCommand()
    {
    int icmd = readInt();
    return icmd;
    }


  /**
   * Maps a value to the int tag that writeData sends before it; null and any unlisted class give
   * 0, so such values are sent as a bare 0 tag with no payload.
   */
  public int getNativeDataType(Object val)
    {
    int iDataType = 0; // null
    if (val instanceof Boolean)
      {
      iDataType = 1;
      }
    else
      if (val instanceof Byte)
      {
      iDataType = 2;
      }
    else
      if (val instanceof String)
      {
      iDataType = 3;
      } // will zip in writeString routine
    else
      if (val instanceof Short)
      {
      iDataType = 8;
      }
    else
      if (val instanceof Integer)
      {
      iDataType = 6;
      }
    else
      if (val instanceof Float)
      {
      iDataType = 5;
      }
    else
      if (val instanceof Double)
      {
      iDataType = 4;
      }
    else
      if (val instanceof Long)
      {
      iDataType = 7;
      }
    else
      if (val instanceof Date)
      {
      iDataType = 11;
      }
    return iDataType;
    }

  public void writeData(int iSerial, Object val, boolean bFlush)
    {
    if(!isConnected()) return;

    int iDataType = 0;
    try
      {
      iDataType = getNativeDataType(val);
      // The tag and payloads are written directly to the stream so that any exception lands in the
      // catch below; strings go through writeString, which counts its own bytes and does not flush
      // here.
      dataOutputStream.writeInt(iDataType);
      TtlBytesWritten += 4;

      switch (iDataType)
        {
        case 1: // Boolean
          dataOutputStream.writeBoolean(((Boolean) val).booleanValue());
          TtlBytesWritten += 1;
          break;

        case 2: // Byte
          dataOutputStream.writeByte(((Byte) val).byteValue());
          TtlBytesWritten += 1;
          break;

        case 3: // String
          writeString((String) val, false);
          break;

        case 8: // Short
          dataOutputStream.writeShort(((Short) val).shortValue());
          TtlBytesWritten += 2;
          break;

        case 6: // Integer
          dataOutputStream.writeInt(((Integer) val).intValue());
          TtlBytesWritten += 4;
          break;

        case 5: // Float
          dataOutputStream.writeFloat(((Float) val).floatValue());
          TtlBytesWritten += 4;
          break;

        case 4: // Double
          dataOutputStream.writeDouble(((Double) val).doubleValue());
          TtlBytesWritten += 8;
          break;

        case 7: // Long
          dataOutputStream.writeLong(((Long) val).longValue());
          TtlBytesWritten += 8;
          break;

        case 11: // Date
          dataOutputStream.writeLong(((Date) val).getTime());
          TtlBytesWritten += 8;
          break;

        case 0: // null
        default:
          break;
        }
      if(bFlush) flush();
      }
    catch (Exception e)
      {
      IsValid = false;
      System.out.println("TSSLSocketWrapper.writeData: " + e.toString());
      System.out.println("Value class: " + (val == null ? "null" : val.getClass().getName()) + " Native Type " + iDataType);
      }
    }

  /**
   * Unlike the other readers, this does not check isConnected first; the tag decides how many
   * payload bytes follow, and a Date is rebuilt from its millisecond value.
   */
  public Object readData()
    {
    Object val = null;
    int iDataType = 0;
    try
      {
      iDataType = dataInputStream.readInt();
      TtlBytesRead += 4;

      switch (iDataType)
        {
        case 1: // Boolean
          val = new Boolean(dataInputStream.readBoolean());
          TtlBytesRead += 1;
          break;

        case 2: // Byte
          val = new Byte(dataInputStream.readByte());
          TtlBytesRead += 1;
          break;

        case 3: // String
          val = readString();
          break;

        case 8: // Short
          val = new Short(dataInputStream.readShort());
          TtlBytesRead += 2;
          break;

        case 6: // Integer
          val = new Integer(dataInputStream.readInt());
          TtlBytesRead += 4;
          break;

        case 5: // Float
          val = new Float(dataInputStream.readFloat());
          TtlBytesRead += 4;
          break;

        case 4: // Double
          val = new Double(dataInputStream.readDouble());
          TtlBytesRead += 8;
          break;

        case 7: // Long
          val = new Long(dataInputStream.readLong());
          TtlBytesRead += 8;
          break;

        case 11: // Date
          val = new Date(dataInputStream.readLong());
          TtlBytesRead += 8;
          break;

        // getNativeDataType never produces tags 9 or 10; both are read as a 4-byte Integer.
        case 9:
          val = new Integer(dataInputStream.readInt());
          TtlBytesRead += 4;
          break;

        case 10:
          int iIndex = dataInputStream.readInt();
          val = new Integer(iIndex);
          TtlBytesRead += 4;
          break;

        case 0: // null
          val = null;
          break;

        // An unknown tag returns null, consumes no payload bytes and leaves IsValid set.
        default:
          System.out.println("TSSLSocketWrapper.readData: Unrecognized data type: " + iDataType);
          break;
        }
      }
    catch (Exception e)
      {
      IsValid = false;
      System.out.println("TSSLSocketWrapper.readData: " + e.toString());
      System.out.println("Obj class: " + (val == null ? "null" : val.getClass().getName()) + " Native Type " + iDataType);
      }
    return val;
    }
  }
