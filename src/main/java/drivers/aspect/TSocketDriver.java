/*
 * Connects to a remote driver server over a wrapped SSL socket and serves field values, edits and
 * combo-box collections from it as if it were a local driver. The constructor opens the socket,
 * either to an address found through the name server or directly, in which case an HTTP-style
 * request is exchanged first. makeEditableFile then runs a fixed chain of handshake exchanges,
 * builds a temporary binary buffer and starts the TSocketManager thread, which reads server
 * messages into that buffer and into hashReceivedColl. getField and makeCollection send requests
 * through the manager and poll every 500 ms until the reader thread has stored the answer. Buffer
 * access from both threads is guarded by the manager's monitor, and TRecordStatus rows track what
 * has been requested and received per record.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.files.TBinaryBuffer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

import networking.nameserver.TNameServerRegistrant;

import resources.TAppDisplaysObject;
import resources.TAppDriversObject;
import resources.TApplication;

import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.dosutil;
import utility.http.THttpRequest;
import utility.http.THttpResponse;
import utility.objectutil;
import utility.sockets.TSSLSocketWrapper;

public class TSocketDriver extends TAbstractDriver
{
  /**
   * Taken from Aspect.MainWin when the class loads, so Aspect.MainWin must already be set by the
   * time any TSocketDriver is created.
   */
  private static TMainWin MainWin = Aspect.MainWin;
  /**
   * Field initialisers run after the super constructor call, so this flag is set before the
   * constructor body and its first log line.
   */
  private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTSocketDriver");
  /**
   * Handshake error codes are 1-based indexes into this array, so code n maps to ERRORMSG[n - 1];
   * for example, handshakeGetTableResource returns 11, which maps to "Error receiving table
   * resource".
   */
  public static final String[] ERRORMSG = {
    "Error sending driverID",
    "Error parsing filename",
    "Error requesting record count",
    "Error requesting driver structure",
    "Error sending field list",
    "Error receiving field list",
    "Error completing handshake",
    "Unrecognized request",
    "Invalid Driver ID",
    "Error receiving dialog resource",
    "Error receiving table resource",
    "Error receiving displays resource"
  };

  TSSLSocketWrapper socket = null;
  /**
   * Holds field IDs in the order the server returned them; a field's position here is the field
   * number used on the wire, in arDriverStructRecord and in every TRecordStatus array.
   */
  ArrayList arFieldID = new ArrayList();	// All of the fields supplied by the server in the handshake
  /**
   * Built in the same order as arFieldID, so arDriverStructRecord[n] is the local record for
   * server field n; an entry is null if the server names a field the local structure lacks.
   */
  TDriverStructRecord[] arDriverStructRecord;	// An array of field records to quickly identify a field with only an index
  /**
   * Created only at the end of makeEditableFile; its monitor also guards FBuffer and
   * arRecordStatus for both threads.
   */
  TSocketManager SocketManager = null;	// Thread to handle incoming and outgoing data

  /**
   * Indexed by record number and holds both values pushed by the server and local edits from
   * putField; unfilled records are padded with error values.
   */
  TBinaryBuffer FBuffer;	// A binary field buffer
  File BufferFile;	// File containing the record buffer data
  String ServerName;	// The TCP/IP address of the server to connect to
  String RemoteDriverID = null;	// The ID of the driver to request from the remote server
  int ConnectionPort;	// The TCP/IP port to connect to
  int RecordCount = 0;	// Number of records returned from server
  int ErrorNo = 0;	// If an error occurrs, this contains the error number
  /**
   * Set by the reader thread when command 8 arrives; it ends the polling loops in getField and
   * makeCollection.
   */
  boolean Disconnected = false; // Set to true when the server is disconnected
  boolean IsValid = false;	// True if handshake is successful
  /**
   * Cleared by primeFields on the first requestData call, so the displayed, sort and tree fields
   * are bulk-requested only once.
   */
  boolean PrimeFields = true;	// If true, then field data should be retrieved before other functions are performed.
  /**
   * Set only by the socket-based constructor; when true, the handshake swaps in a fresh
   * AppDriversObject and pulls structure, table, dialog and display resources from the server.
   */
  boolean UseRemoteResources = false;	// If true, remote resources are mapped locally

  /**
   * Written by the reader thread (case 13) and drained by makeCollection, which removes each entry
   * as it takes it, keyed by collection ID.
   */
  Hashtable hashReceivedColl = new Hashtable();	// Collections received from the server that have not been retrieved

  /**
   * Builds a client from the application's driver resource; the socket is opened here, but no
   * driver protocol is spoken until makeEditableFile is called.
   */
  public TSocketDriver(TApplication APPL, TAppDriversObject ADObject, int runMode, boolean edit)
  {
    super(APPL, ADObject, runMode, edit);
    if(Debug)MainWin.appendToLog("TSocketDriver", "init", Thread.currentThread(), null, 10, "TSocketDriver init Filename=" + AppDriversObject.FileName + " Params=" + AppDriversObject.DriverParams);
    // A colon after the first character means FileName carries server:port[:driverID]; for
    // example, "host:5000:Orders" gives ServerName "host", port 5000 and RemoteDriverID "Orders",
    // while "host:5000" takes the driver ID from the resource.
    if(ADObject.FileName.indexOf(":",0)>0)
    {
      String[] SubStrings = charutil.getSubStringArray(ADObject.FileName, ':', true);
      ServerName = SubStrings[0];
      ConnectionPort = charutil.ival(SubStrings[1]);
      if(SubStrings.length > 2)
      {
        RemoteDriverID = SubStrings[2];
      }
      else
      {
        RemoteDriverID = ADObject.RemoteDriverID;
      }
    }
    else
    {
      ServerName = ADObject.FileName.toString();
      ConnectionPort = ADObject.ConnectionPort;
      RemoteDriverID = ADObject.RemoteDriverID;
    }

    // A name-server registrant for ServerName overrides both the parsed server name and the port.
    TNameServerRegistrant ServerInfo = null;
    if(MainWin.DriverServer != null)
    {
	  // The lookup is attempted only when MainWin has a driver server; otherwise the direct branch
	  // below is always used.
	  ServerInfo = MainWin.DriverServer.getRegistrantFromNameServer(ServerName);
    }

    if(ServerInfo != null)
    {
      if(Debug) MainWin.appendToLog("TSocketDriver", "makeEditableFile", Thread.currentThread(), null, 9, "Client: Opening socket: " + ServerInfo.IPAddress + ", " + ServerInfo.ConnectionPort);
      // On this path, no HTTP preamble is sent and the driver protocol starts directly on the new
      // socket.
      socket = new TSSLSocketWrapper(Application, ServerInfo.IPAddress, ServerInfo.ConnectionPort);
    }
    else
    {
      if(Debug) MainWin.appendToLog("TSocketDriver", "makeEditableFile", Thread.currentThread(), null, 9, "Client: Opening socket: " + ServerName + ", " + ConnectionPort);
      socket = new TSSLSocketWrapper(Application, ServerName, ConnectionPort);

      // Request the remote driver view from the server
      THttpRequest httpRequest = new THttpRequest ( socket.getSocket() );
      httpRequest.setMethod ( 1 );
      httpRequest.setURI("/");
      httpRequest.setArguments("Network=GreenLight&ID=getView&Package_Name=GreenLight&View=Service+Remote+Driver");
      httpRequest.send ();

      THttpResponse  response = new THttpResponse ( socket.getSocket() );
      // The response is read only to consume it from the stream so the handshake starts on a clean
      // socket; its contents are not inspected.
      response.receive ();
    }
  }

  /**
   * Wraps a socket that is already connected, so no connection or HTTP exchange happens here;
   * ServerName and ConnectionPort stay unset.
   */
  public TSocketDriver(int runMode, Socket s, TAppDriversObject ObjectsMgr, String RemoteDriverID)
  {
    super(MainWin.Application, ObjectsMgr, runMode, false);
    if(Debug) MainWin.appendToLog("TSocketDriver", "init", Thread.currentThread(), null, 3, "Initializing socket driver from existing socket");
    socket = new TSSLSocketWrapper(MainWin.Application, s );
    this.RemoteDriverID = RemoteDriverID;
    System.out.println("TSocketDriver AppDriversObject.DriverID=" + AppDriversObject.DriverID);
    // A blank driver ID or the "Aspect_Common_Mashup" ID makes the handshake fetch and register
    // the server's resources locally.
    if(AppDriversObject.DriverID.toString().trim().length() == 0 || AppDriversObject.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup"))
      UseRemoteResources = true;
    System.out.println("TSocketDriver UseRemoteResources=" + UseRemoteResources);
  }

  @Override
  public void dispose()
  {
    if(Debug)System.out.println("\t\t\t\tTSocketDriver: sending disconnect command");
    socket.writeCommand(8, true);
    if(Debug)System.out.println("\t\t\t\tTSocketDriver: closing socket");
    socket.dispose();
    if(Debug)System.out.println("\t\t\t\tTSocketDriver: disposing temp file");
    FBuffer.dispose();
    File DeleteFile = BufferFile;
    DeleteFile.delete();
  }

  @Override
  public int getRecordCount() { return RecordCount;}

  @Override
  public int makeEditableFile() throws IOException
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "makeEditableFile", Thread.currentThread(), null, 3, "Client: Handshaking with server");
    ErrorNo = handshakeSendDriverID();
    if(ErrorNo == 0) ErrorNo=handshakeParseFilename();
    if(ErrorNo == 0) ErrorNo=handshakeGetRecordCount();
    if(ErrorNo == 0) ErrorNo=handshakeGetDriverStruct();
    if(ErrorNo == 0) ErrorNo=handshakeCoordinateFieldList();
    if(ErrorNo == 0) ErrorNo=handshakeGetTableResource();
    if(ErrorNo == 0) ErrorNo=handshakeGetDialogResource();
    if(ErrorNo == 0) ErrorNo=handshakeGetDisplayResources();
    if(ErrorNo == 0) ErrorNo=handshakeComplete();

    // IsValid stays false on any failure, which makes getField return null and putField return -1,
    // yet the buffer is still built and the manager started and 0 is returned.
    if(ErrorNo == 0)
      IsValid = true;
    else
      MainWin.appendToLog("TSocketDriver", "makeEditableFile", Thread.currentThread(), null, 9, "Socket Driver Handshake Failed.  Error: " + ERRORMSG[ErrorNo - 1]);

    // Create a temporary file to buffer data in
    BufferFile = dosutil.createTempFile("tmp");
    try
    {
      TAppDriversObject bufferObject = new TAppDriversObject(BufferFile.getPath(), AppDriversObject.StructureIndex.toString());
      FBuffer = new TBinaryBuffer(Application, bufferObject, 1, false);
      FBuffer.setDriverStruct(DriverStruct);
      FBuffer.makeEditableFile();
    }
    catch (Exception e) {MainWin.appendToLog("TSocketDriver", "makeEditableFile", Thread.currentThread(), e, 9, "Error opening buffer for socket.");}

    IsWriteable = true;
    // Started only after FBuffer exists, because the reader thread writes incoming field data
    // straight into it.
    SocketManager = new TSocketManager();
    SocketManager.start();
    return 0;
  }

  /**
   * Sends command 1 with RemoteDriverID and expects command 1 back with a subscription ID; reply 9
   * gives code 9 (invalid driver ID), and any other reply gives code 1.
   */
  private int handshakeSendDriverID()
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeSendDriverID", Thread.currentThread(), null, 3, "Client: Sending Driver ID: " + RemoteDriverID);
    socket.writeCommand(1, false);
    socket.writeString(RemoteDriverID, true);
    int command = socket.readCommand();
    if(command == 1)
    {
      String SubscriptionID = socket.readString();

      // Map the remote driver's resources locally
      if(UseRemoteResources)
      {
        // For the mashup ID, a copy of the resource is taken and its DriverID is replaced with the
        // value of the "Mashup" entry in the '|'-separated DriverParams.
        if(AppDriversObject.DriverID.toString().equalsIgnoreCase("Aspect_Common_Mashup"))
        {
          AppDriversObject = new TAppDriversObject(AppDriversObject);
          AppDriversObject.DriverID.setLength(0);
          AppDriversObject.DriverID.append(charutil.getParamValue(AppDriversObject.DriverParams, "Mashup", '|'));
          AppDriversObject.UnparsedID = AppDriversObject.DriverID.toString();
        }
        else
          AppDriversObject = Application.AppDrivers.addResourceElement("TSocketDriver", SubscriptionID);

        // Clearing these three IDs forces the later structure, table and dialog steps to fetch
        // from the server, since each step skips itself when its ID is non-empty.
        AppDriversObject.StructureIndex.setLength(0);
        AppDriversObject.DialogIDStart.setLength(0);
        AppDriversObject.TableID.setLength(0);
      }
      return 0;
    }
    else if(command == 9)
    {
      MainWin.appendToLog("TSocketDriver", "handshakeSendDriverID", Thread.currentThread(), null, 4, "Client: The server does not have a driver with the ID " + RemoteDriverID);
      return 9;
    }
    return 1;
  }

  private int handshakeParseFilename()
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeParseFilename", Thread.currentThread(), null, 3, "Client: Parsing Filename");
    socket.writeCommand(2, true);
    int command = socket.readCommand();
    if(command == 2)
    {
      String UnparsedFileName = socket.readString();
      String PreservedFileName = Application.preserveUserTokens(UnparsedFileName);
      String ParsedFileName = charutil.replaceAllSubstrings(Application.parse_tokens(PreservedFileName), "@_", "{");
      socket.writeString(ParsedFileName, false);	// Send back the parsed filename
      socket.writeString(AppDriversObject.DriverParams, true);	// Send any driver params
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeParseFilename", Thread.currentThread(), null, 3, "Client: Parsed Filename = " + ParsedFileName);
      if(socket.readCommand() == 2)
      {
        return 0;
      }
    }
    return 2;
  }

  /**
   * Reads the initial record count after command 4; the reader thread may later replace it through
   * command 11.
   */
  private int handshakeGetRecordCount()
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetRecordCount", Thread.currentThread(), null, 3, "Client: Requesting Record Count");
    socket.writeCommand(4, true);
    int command = socket.readCommand();
    if(command == 4)
    {
      RecordCount = socket.readInt();
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetRecordCount", Thread.currentThread(), null, 3, "Client: Record Count = " + Integer.toString(RecordCount));
      return 0;
    }
    return 3;
  }

  /**
   * Skipped when the resource already names a structure; otherwise it builds one from the server's
   * field definition strings under an ID formed from the peer IP address, an underscore and
   * RemoteDriverID.
   */
  private int handshakeGetDriverStruct()
  {
    if(AppDriversObject.StructureIndex.toString().trim().length()>0)return 0;
    String StructID = socket.getIPAddress() + "_" + RemoteDriverID;
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetDriverStruct", Thread.currentThread(), null, 3, "Client: Requesting Driver Structure");
    socket.writeCommand(5, true);
    int command = socket.readCommand();
    if(command == 5)
    {
      int NumRecords = socket.readInt();
      // A negative count is treated like a wrong reply and gives code 4.
      if(NumRecords < 0) return 4;
      ArrayList arStructRecords = new ArrayList();
      for(int i=0; i<NumRecords; i++)
      {
        arStructRecords.add(socket.readString());
      }
      String[] StructArray = (String[]) arStructRecords.toArray(new String[arStructRecords.size()]);
      TDriverStruct EmptyStruct = new TDriverStruct(Application, StructID);
      EmptyStruct.addFields(StructArray);
      setDriverStruct(EmptyStruct);
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetDriverStruct", Thread.currentThread(), null, 3, "Client: Driver Structure Contains " + NumRecords + " records");
      return 0;
    }
    return 4;
  }

  /**
   * Tells the server which non-virtual local fields are wanted and receives the subset it will
   * supply; the returned order fixes the field numbers used for the rest of the session.
   */
  private int handshakeCoordinateFieldList()
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeCoordinateFieldList", Thread.currentThread(), null, 3, "Client: Coordinating driver structure");
    int NumRequestedFields = 0;
    // The count is computed with the same non-virtual filter as the write loop below, so the
    // number sent matches the number of IDs that follow it.
    for(int i=0; i<DriverStruct.FieldColl.size(); i++) if(!((TDriverStructRecord) DriverStruct.FieldColl.get(i)).IsVirtual) NumRequestedFields++;
    socket.writeCommand(6, true);
    int command = socket.readCommand();
    if(command == 6)
    {
      socket.writeInt(NumRequestedFields, false);
      for(int i=0; i<DriverStruct.FieldColl.size(); i++)
      {
        TDriverStructRecord localField = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
        if(!localField.IsVirtual)
        {
          socket.writeString(localField.FullID, false);
        }
      }
      // The count and IDs are written without flushing, so this single flush sends them together
      // before the reply is awaited.
      socket.flush();
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeCoordinateFieldList", Thread.currentThread(), null, 3, "Client: Requested " + NumRequestedFields + " Fields");
      if(socket.readCommand() == 6)
      {
        int NumFetchedFields = socket.readInt();
        for(int i=0; i<NumFetchedFields; i++)
        {
          arFieldID.add(socket.readString());
        }
        if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeCoordinateFieldList", Thread.currentThread(), null, 3, "Client: Received " + NumFetchedFields + " Fields");

        // Hide local fields that the server does not supply
        for(int i=0; i<DriverStruct.FieldColl.size(); i++)
        {
          TDriverStructRecord localField = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
          if(!localField.IsVirtual)
          {
            if(!arFieldID.contains(localField.FullID)) localField.Visible = false;
          }
        }

        // Create array of record structures to reference the fields by index
        arDriverStructRecord = new TDriverStructRecord[arFieldID.size()];
        for(int i=0; i<arFieldID.size(); i++)
        {
          arDriverStructRecord[i] = DriverStruct.getField((String) arFieldID.get(i));
        }
        return 0;
      }
      // Code 6 means no reply arrived to the field list; code 5 below means the opening command 6
      // was not answered.
      return 6;
    }
    return 5;
  }

  /**
   * Skipped when the resource already has a table ID or a table is already defined under the
   * IP-plus-driver ID, so repeated connections to the same server fetch it only once.
   */
  private int handshakeGetTableResource()
  {
    if(AppDriversObject.TableID.toString().trim().length()>0)return 0;
    String TableID = socket.getIPAddress() + "_" + RemoteDriverID;
    if(MainWin.Application.AppTables.isResourceDefined(TableID)) return 0;
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetDriverStruct", Thread.currentThread(), null, 3, "Client: Requesting Table Resource");
    socket.writeCommand(15, true);
    int command = socket.readCommand();
    if(command == 15)
    {
      MainWin.Application.AppTables.addResourceElement("TSocketDriver", socket.readString(), TableID);
      AppDriversObject.TableID.setLength(0);
      AppDriversObject.TableID.append(TableID);
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetDriverStruct", Thread.currentThread(), null, 3, "Client: Table resource received");
      return 0;
    }
    return 11;
  }

  /**
   * Same skip rules as the table step, keyed on DialogIDStart and on existing dialog elements;
   * otherwise it reads a count and then that many dialog definition strings.
   */
  private int handshakeGetDialogResource()
  {
    if(AppDriversObject.DialogIDStart.toString().trim().length()>0)return 0;
    String DialogID = socket.getIPAddress() + "_" + RemoteDriverID;
    if(MainWin.Application.AppDialogs.getResourceElements(DialogID).size() > 0) return 0;
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetDriverStruct", Thread.currentThread(), null, 3, "Client: Requesting Dialog Resource");
    socket.writeCommand(14, true);
    int command = socket.readCommand();
    if(command == 14)
    {
      int NumRecords = socket.readInt();
      for(int i=0; i<NumRecords; i++)
      {
        MainWin.Application.AppDialogs.addResourceElement("TSocketDriver", socket.readString(), DialogID);
      }
      AppDriversObject.DialogIDStart.setLength(0);
      AppDriversObject.DialogIDStart.append(DialogID);
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeGetDriverStruct", Thread.currentThread(), null, 3, "Client: Dialog resource contains " + NumRecords + " records");
      return 0;
    }
    return 10;
  }

  /**
   * Runs only for remote-resource drivers; the server sends a display count, then for each display
   * a name, a record count and that many record strings.
   */
  private int handshakeGetDisplayResources()
  {
    if(!UseRemoteResources) return 0;

    socket.writeCommand(16, true);
    int command = socket.readCommand();
    if(command == 16)
    {
      int NumDisplays = socket.readInt();
      for(int i=0; i<NumDisplays; i++)
      {
        String DisplayName = socket.readString();
        int NumRecords = socket.readInt();
        ArrayList arDisplayRecords = new ArrayList();
        for(int j=0; j<NumRecords; j++)
        {
          // Each display record object is given its index j within its display.
          TAppDisplaysObject RecordObject = new TAppDisplaysObject("TSocketDriver", j, socket.readString());
          arDisplayRecords.add(RecordObject);
        }

        System.out.println("TSocketDriver saving display \"" + DisplayName + "\" with " + arDisplayRecords.size() + " records");
        // Displays are stored under the current DriverID, which handshakeSendDriverID may already
        // have replaced.
        Application.AppDisplays.writeDisplayRecords(DisplayName, AppDriversObject.DriverID.toString(), arDisplayRecords, false);
      }
      return 0;
    }

    return 12;
  }

  /**
   * Final acknowledgement: command 7 is sent and must be echoed back, otherwise the result is code
   * 7.
   */
  private int handshakeComplete()
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeComplete", Thread.currentThread(), null, 3, "Client: Handshake Complete");
    socket.writeCommand(7, true);

    int command = socket.readCommand();
    if(command == 7)
    {
      if(Debug) MainWin.appendToLog("TSocketDriver", "handshakeComplete", Thread.currentThread(), null, 3, "Bytes Sent: " + socket.getBytesWritten() + " Bytes Read: " + socket.getBytesRead() + " Flush: " + socket.getFlushCount());
      return 0;
    }
    return 7;
  }

  /**
   * Pads FBuffer from its current record count through RecordNumber inclusive, writing the error
   * value for every field type; for example, a 5-record buffer and RecordNumber 7 gets records 5,
   * 6 and 7.
   */
  public void initializeBufferRecords(int RecordNumber)
  {
    if(!IsValid) return;
    for(int i=FBuffer.getRecordCount(); i<=RecordNumber; i++)
    {
      for(int j=0; j<DriverStruct.FieldColl.size(); j++)
      {
        TDriverStructRecord Field = (TDriverStructRecord) DriverStruct.FieldColl.get(j);
        Object o = objectutil.getErrorValue(Field.FieldType);
        FBuffer.putField(Field, i, o);
      }
    }
  }

  /**
   * An interruption ends the pause early and is ignored.
   */
  public void sleep(int Milliseconds)
  {
    try{Thread.sleep(Milliseconds);}catch(Exception e){}
  }

  @Override
  public int executeTimerEvent(TScrollTable DBTable)
  {
    if(!IsValid) return 0;
    return 1;
  }

  @Override
  public synchronized Object getField(String Field, int RecordNum)
  {
    if(!IsValid) return null;

    TDriverStructRecord Record = DriverStruct.getField(Field);
    return getField(Record, RecordNum);
  }

  @Override
  public synchronized Object getField(TDriverStructRecord Record, int RecordNum)
  {
    if(!IsValid) return null;

    if(Record == null) return null;

    Object returnValue = null;
    if(Record.IsCalculated)
    {
      returnValue = calculateField(Record, RecordNum);
    }
    else
    {
      // Check if local buffer contains data, otherwise check to see if data has been requested
      if(SocketManager.isFieldReceived(RecordNum, Record))
      {
        // Locked on SocketManager because the reader thread writes FBuffer under that same
        // monitor.
        synchronized(SocketManager) { returnValue = FBuffer.getField(Record, RecordNum); }
      }
      else
      {
        boolean Requested = SocketManager.isFieldRequested(RecordNum, Record);
        if(!Requested) SocketManager.requestData(Record, RecordNum);
        while(!SocketManager.isFieldReceived(RecordNum, Record) && SocketManager.isFieldRequested(RecordNum, Record) && !Disconnected && SocketManager.isAlive()) sleep(500);
        if(SocketManager.isFieldReceived(RecordNum, Record))
          synchronized(SocketManager) { returnValue = FBuffer.getField(Record, RecordNum); }
      }
    }
    return returnValue;
  }

  @Override
  public synchronized Object getFieldForTable(TDriverStructRecord Record, int RecordNum)
  {
    if(!IsValid) return null;

    return getField(Record, RecordNum);
  }

  @Override
  public int putField(String Field, int RecordNum, Object o)
  {
    if(!IsValid) return -1;

    TDriverStructRecord Record = DriverStruct.getField(Field);
    return putField(Record, RecordNum, o);
  }

  @Override
  public int putField(TDriverStructRecord Record, int RecordNum, Object o)
  {
    if(Debug) MainWin.appendToLog("TSocketDriver", "putField", Thread.currentThread(), null, 3, "Client: Putting field ID=" + Record.FullID + " Record=" + RecordNum + " Obj=" + o);
    if(!IsValid) return -1;

    synchronized(SocketManager)
    {
      initializeBufferRecords(RecordNum);
      FBuffer.putField(Record, RecordNum, o);
    }
    int ServerFieldNumber = -1;
    // The server field number is the first case-insensitive match in arFieldID, whereas
    // getFieldIndex matches exactly.
    for(int i=0; (ServerFieldNumber<0) && (i< arFieldID.size()); i++)
    {
      if(((String) arFieldID.get(i)).compareToIgnoreCase(Record.FullID) == 0) ServerFieldNumber = i;
    }
    if(ServerFieldNumber>=0)
    {
      if(Debug) MainWin.appendToLog("TSocketDriver", "putField", Thread.currentThread(), null, 3, "Client: Sending data to server");
      SocketManager.sendData(RecordNum, ServerFieldNumber, Record, o);
    }
    else
    {
      if(Debug) MainWin.appendToLog("TSocketDriver", "putField", Thread.currentThread(), null, 3, "Client: Cannot locate field in list of fields supported by server");
    }
    return 0;
  }

// Returns the combo box collection for the given field
  @Override
  public TComboBoxColl getComboBoxColl(String FieldDisplayName, StringBuilder RecordFilter, TFormulaEvaluator Evaluator, boolean NoCache, boolean GLFilterOrBrowse, int SectionHandle)
  {
    TComboBoxColl ComboBoxColl = null;
    String CollectionID = "";
    String RetrievalID = "";    // CollectionID referenced in hashtable (may include additional info like record number)
    boolean HasRecordFilter = false;

    if(arComboBoxColl == null) arComboBoxColl = new Hashtable();				// Create the collection if it doesn't exist

    // 1.  Find the collection ID for the desired field and record number
    TDriverStructRecord Field = DriverStruct.getField(FieldDisplayName);
    if(Field != null)
    {
      RetrievalID = CollectionID = Field.CollectionID;			// Default collection ID

      // 2.  Check to see if the consolidated vert record is an embedded driver. If so, cache the hash table by record number.
      Object DriverNumberObj = getField("__ConsolidatedVertDriver__Embedded_Driver_Number", SectionHandle);
      if(DriverNumberObj != null) RetrievalID += "|DriverNumber=" + ((Integer) DriverNumberObj).toString();

      // 3.  Check to see if the desired field uses an alternate collection
      if(Evaluator != null)
      {
        if(Field.AlternateCollection.length()>0)
        {
          // The alternate collection formula is evaluated at the evaluator's alternate record; a
          // non-string result keeps the default ID, and an empty ID returns an empty collection
          // without asking the server.
          Object ParsedCollID = Evaluator.getFormulaValue(Field.AlternateCollection, Evaluator.getAltRecordNumber(), 0);
          if(ParsedCollID instanceof String) CollectionID = (String) ParsedCollID;
          if(CollectionID.length()==0)
             return new TComboBoxColl(false, 0);
        }
      }

      // 4.  Check to see if the collection ID contains a record filter (used in dependent combos)
      if(RecordFilter != null && !charutil.nullstr(RecordFilter))HasRecordFilter = true;

      // 5.  Check to see if the collection has been cached, unless the record has a GLFilter or a dynamic filter
      if(GLFilterOrBrowse || HasRecordFilter) ComboBoxColl = null;
       else ComboBoxColl = (TComboBoxColl) arComboBoxColl.get(RetrievalID);

      // 6.  If the collection wasn't cached, make a request for it from the driver, and cache it unless this collection has a GLFilter or comes from a Dependent Combo.
      if(ComboBoxColl == null)
      {
        ComboBoxColl = makeCollection(FieldDisplayName, CollectionID, RecordFilter == null ? "" : RecordFilter.toString(), getDriverParams(), SectionHandle);
        if((!GLFilterOrBrowse) && (!HasRecordFilter) && ComboBoxColl != null) arComboBoxColl.put(RetrievalID, ComboBoxColl);
      }
    }
    return ComboBoxColl;
  }


  // 1.  This function gets a collection from the server to support a specialized field combo box
  @Override
  public TComboBoxColl getComboBoxColl(String CollectionID, String RecordFilter, TFormulaEvaluator Evaluator, boolean NoCache, int SectionHandle)
  {
    TComboBoxColl ComboBoxColl = null;
    boolean HasRecordFilter = false;

    if(arComboBoxColl == null) arComboBoxColl = new Hashtable();				// Create the collection if it doesn't exist

    // 2.  Check to see if the collection ID contains a record filter (used in dependent combos)
    if(RecordFilter != null && !charutil.nullstr(RecordFilter))HasRecordFilter = true;

    String RetrievalID = CollectionID;
    // 3.  Check to see if the consolidated vert record is an embedded driver. If so, cache the hash table by record number.
    Object DriverNumberObj = getField("__ConsolidatedVertDriver__Embedded_Driver_Number", SectionHandle);
    if(DriverNumberObj != null) RetrievalID += "|DriverNumber=" + ((Integer) DriverNumberObj).toString();

    // 4.  Check to see if the collection has been cached
    if(HasRecordFilter || NoCache) ComboBoxColl = null;
     else ComboBoxColl = (TComboBoxColl) arComboBoxColl.get(RetrievalID);

    // 5.  If the collection wasn't cached, make a request for it from the driver
    if(ComboBoxColl == null)
    {
      ComboBoxColl = makeCollection("", CollectionID, RecordFilter == null ? "" : RecordFilter.toString(), getDriverParams(), SectionHandle);
      if((!NoCache) && (!HasRecordFilter) && ComboBoxColl != null) arComboBoxColl.put(RetrievalID, ComboBoxColl);
    }
    return ComboBoxColl;
  }

  /**
   * Sends the request and then polls hashReceivedColl every 500 ms until the reader thread stores
   * a collection under this ID; it returns null if the server disconnects or the thread dies
   * first.
   */
  public synchronized TComboBoxColl  makeCollection(String FieldName, String CollectionID, String RecordFilter, String DriverParams, int SectionHandle)
  {
    // A blank DriverParams argument falls back to this driver's own params.
    if(DriverParams.trim().length() == 0)
      SocketManager.requestCollection(FieldName, CollectionID, RecordFilter, getDriverParams(), SectionHandle);
    else
      SocketManager.requestCollection(FieldName, CollectionID, RecordFilter, DriverParams, SectionHandle);

    TComboBoxColl ComboBoxColl = null;
    while(ComboBoxColl == null && !Disconnected && SocketManager.isAlive())
    {
      if(hashReceivedColl.containsKey(CollectionID))
      {
        ComboBoxColl = (TComboBoxColl) hashReceivedColl.get(CollectionID);
        hashReceivedColl.remove(CollectionID);
      }
      else
        try{Thread.sleep(500);}catch(Exception e){}
    }
    return ComboBoxColl;
  }


//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
//--------------------Local non-static classes-------------------------------
//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
  private class TSocketManager extends Thread
  {
    /**
     * One TRecordStatus per record number, grown on demand; a record past its end counts as
     * neither requested nor received.
     */
    private ArrayList arRecordStatus = new ArrayList();

    public TSocketManager()
    {
      super("TSocketManager");
    }

    /**
     * Linear exact-match search over the negotiated fields; -1 means the server does not supply
     * the field.
     */
    public int getFieldIndex(String FieldID)
    {
      for(int i=0; i<arDriverStructRecord.length; i++)
      {
        if(arDriverStructRecord[i].FullID.equals(FieldID)) return i;
      }
      return -1;
    }

    public synchronized boolean isFieldRequested(int RecordNum, TDriverStructRecord Field)
    {
      boolean returnValue = false;
      if(RecordNum < arRecordStatus.size())
      {
        int i = getFieldIndex(Field.FullID);
        if(i>=0)
          returnValue = ((TRecordStatus) arRecordStatus.get(RecordNum)).arFieldRequested[i];
      }
      if(Debug) ;
      return returnValue;
    }

    public synchronized boolean isFieldRequested(int RecordNum, int FieldNumber)
    {
      if(RecordNum >= arRecordStatus.size()) return false;
      return ((TRecordStatus) arRecordStatus.get(RecordNum)).arFieldRequested[FieldNumber];
    }

    public synchronized boolean isFieldReceived(int RecordNum, TDriverStructRecord Field)
    {
      if(RecordNum >= arRecordStatus.size()) return false;
      int i = getFieldIndex(Field.FullID);
      if(i<0) System.out.println("FieldIndex out of bounds: " + Field.FullID);
      if(i<0) return false;
      return ((TRecordStatus) arRecordStatus.get(RecordNum)).arFieldReceived[i];
    }

    public synchronized boolean isFieldReceived(int RecordNum, int FieldNumber)
    {
      if(RecordNum >= arRecordStatus.size()) return false;
      return ((TRecordStatus) arRecordStatus.get(RecordNum)).arFieldReceived[FieldNumber];
    }

    /**
     * Requests, for every record, each distinct displayed, sort and filter-tree field known to the
     * server, then marks those fields as requested on every record so requestData skips them.
     */
    private synchronized void primeFields()
    {
      if(AspectDriver != null)
      {
        if(AspectDriver.AspectDriverFilter != null)
        {
          String[] VisibleColumns = AspectDriver.AspectDriverFilter.getDisplayedFields();
          String[] SortColumns = AspectDriver.AspectDriverFilter.getSortFields();
          String[] NodeColumns = AspectDriver.AspectDriverFilter.getFilterTreeFields();

          if(Debug)
          {
            System.out.println("Priming Fields:");
            System.out.print("Visible Fields: ");
            for(int j=0; j<VisibleColumns.length; j++) System.out.print(VisibleColumns[j] + " ");
            System.out.println();
            System.out.print("Sort Fields: ");
            for(int j=0; j<SortColumns.length; j++) System.out.print(SortColumns[j] + " ");
            System.out.println();
            System.out.print("Node Fields: ");
            for(int j=0; j<NodeColumns.length; j++) System.out.print(NodeColumns[j] + " ");
            System.out.println();
          }

          // Ensure that fields are not requested more than once
          ArrayList arFields = new ArrayList();
          for(int j=0; j<VisibleColumns.length; j++)
          {
            if(!arFields.contains(VisibleColumns[j])) arFields.add(VisibleColumns[j]);
          }
          for(int j=0; j<SortColumns.length; j++)
          {
            if(!arFields.contains(SortColumns[j])) arFields.add(SortColumns[j]);
          }
          for(int j=0; j<NodeColumns.length; j++)
          {
            if(!arFields.contains(NodeColumns[j])) arFields.add(NodeColumns[j]);
          }

          // Debug output for array of fields
          if(Debug)
          {
            StringBuilder sbOutput = new StringBuilder();
            for(int j=0; j<arFields.size(); j++) sbOutput.append((String) arFields.get(j) + " ");
            MainWin.appendToLog("TSocketDriver", "primeFields", Thread.currentThread(), null, 3, "Priming fields: " + sbOutput.toString());
          }

          for(int j=0; j<arFields.size(); j++)
          {
            int FieldIndex = getFieldIndex((String) arFields.get(j));
            if(FieldIndex >= 0)
            {
              // Each request is command 12 with start record 0, the field number and a count equal
              // to RecordCount; all requests are flushed together after the loop.
              socket.writeCommand(12, false);
              socket.writeInt(0, false);
              socket.writeInt(getFieldIndex((String) arFields.get(j)), false);
              socket.writeInt(RecordCount, false);
            }
          }
          socket.flush();

          // Make note of the request table for future reference
          while(arRecordStatus.size()<RecordCount)
            arRecordStatus.add(new TRecordStatus());

          for(int i=0; i<RecordCount; i++)
          {
            TRecordStatus RecordStatus = (TRecordStatus) arRecordStatus.get(i);
            for(int j=0; j<arFields.size(); j++)
            {
              int FieldNumber = getFieldIndex((String) arFields.get(j));
              if(FieldNumber>=0) RecordStatus.arFieldRequested[FieldNumber]=true;
            }
          }
        }
      }
      PrimeFields=false;
    }

    // Request associated driver data from remote driver object
    public synchronized void requestData(TDriverStructRecord Field, int RecordNum)
    {
      if(PrimeFields)primeFields();
      int FieldNumber = getFieldIndex(Field.FullID);
      if(FieldNumber < 0) return;

      int TtlRecordsReq = 0;
      int FirstRecordReq = RecordNum;
      for(int i = 0; (i+FirstRecordReq)<RecordCount; i++)
      {
        if(isFieldRequested(FirstRecordReq+i, FieldNumber)) ;
         else
         {
           if(!isFieldReceived(FirstRecordReq+i, FieldNumber))TtlRecordsReq++;
         }
      }
      // Make sure there is something to request
      if(TtlRecordsReq<1) return;

      socket.writeCommand(12, false);
      socket.writeInt(FirstRecordReq, false);
      socket.writeInt(FieldNumber, false);
      socket.writeInt(TtlRecordsReq, true);	// Flush socket
      socket.flush();
      if(Debug) MainWin.appendToLog("TSocketDriver", "TSocketManager.requestData", Thread.currentThread(), null, 3, "Client: Requesting " + TtlRecordsReq + " records (" + Integer.toString(FirstRecordReq) + " - " + Integer.toString(FirstRecordReq+(TtlRecordsReq-1)) + ") for field " + Field.FullID);

      // Make note of the request table for future reference
      while(FirstRecordReq+TtlRecordsReq>=arRecordStatus.size())
        arRecordStatus.add(new TRecordStatus());

      for(int i=FirstRecordReq; i<FirstRecordReq+TtlRecordsReq; i++)
        ((TRecordStatus) arRecordStatus.get(i)).arFieldRequested[FieldNumber] = true;
    }

    /**
     * Command 13 carries field name, collection ID, filter, params and section handle; the reply
     * arrives asynchronously through case 13 of run.
     */
    public synchronized void requestCollection(String FieldName, String CollectionID, String RecordFilter, String DriverParams, int SectionHandle)
    {
      if(Debug) MainWin.appendToLog("TSocketDriver", "getCollectionFromServer", Thread.currentThread(), null, 3, "Client: Requesting collection ID=" + CollectionID + " Filter=" + RecordFilter + " DriverParams=" + DriverParams + " Record=" + SectionHandle);
      socket.writeCommand(13, false);
      socket.writeString(FieldName, false);
      socket.writeString(CollectionID, false);
      socket.writeString(RecordFilter, false);
      socket.writeString(DriverParams, false);
      socket.writeInt(SectionHandle, true);
    }

    // Send data to associated driver object on server
    public synchronized void sendData(int RecordNum, int FieldNumber, TDriverStructRecord Field, Object ObjectToSend)
    {
      socket.writeCommand(9, false);
      socket.writeInt(1, false);
      socket.writeInt(RecordNum, false);
      socket.writeInt(FieldNumber, false);
      socket.writeData(Field.FieldType, ObjectToSend, true);	// true = flush stream
    }

    @Override
    public void run()
    {
      while(socket.isConnected())
      {
        if(socket.available())
        {
          int command = socket.readCommand();
          switch(command)
          {
            case 9:
            {
              // The first integer is used as the starting record number; the field's values follow
              // as one comma-separated string, so start 20 with three values fills records 20, 21
              // and 22.
              int NumRecords = socket.readInt();
              int FieldNumber = socket.readInt();
              String FieldContents = socket.readString();
              String[] FieldArray = charutil.getSubStringArray(FieldContents, ',', true);
              // Data for an unknown field number or a bad header is logged and discarded, and the
              // loop continues.
              if(NumRecords < 0 || FieldNumber < 0 || FieldNumber >= arDriverStructRecord.length || arDriverStructRecord[FieldNumber] == null || FieldArray == null)
              {
                MainWin.appendToLog("TSocketDriver", "TSocketManager.run", Thread.currentThread(), null, 4, "Client: Invalid field data received from server in driver " + AppDriversObject.DriverID);
                break;
              }
              TDriverStructRecord Field = arDriverStructRecord[FieldNumber];
              if(Debug) MainWin.appendToLog("TSocketDriver", "TSocketManager", Thread.currentThread(), null, 3, "Client: Ttl Bytes Recv:" + socket.getBytesRead() + " Sent:" + socket.getBytesWritten() + " Flushes:" + socket.getFlushCount() + " Receiving data (" + FieldArray.length + " fields) for field " + Field.FullID);
              // Parse field data
              for(int i=0; i<FieldArray.length; i++)
              {
                int RecordNumber = NumRecords + i;
                // "%22" is the percent-encoded double quote; it is decoded before the text is
                // converted to the field's type.
                String FixFieldArray = charutil.replaceAllSubstrings(FieldArray[i], "%22", "\"");
                Object RecordObj = objectutil.convertStringToFieldType(Field.FieldType, FixFieldArray, RecordNumber);

                // The buffer write and the received flag are set under the manager's monitor so
                // readers never see the flag before the value.
                synchronized(this)
                {
                  while(RecordNumber >= FBuffer.getRecordCount())
                    initializeBufferRecords(RecordNumber);

                  // Insert data into buffer and then update status table
                  FBuffer.putField(Field, RecordNumber, RecordObj);
                  while(RecordNumber>=arRecordStatus.size())
                    arRecordStatus.add(new TRecordStatus());
                  ((TRecordStatus) arRecordStatus.get(RecordNumber)).arFieldReceived[FieldNumber] = true;
                }
              }
              break;
            }
            // Command 10 carries no payload and is ignored.
            case 10:
            {
              break;
            }
            case 11:
            {
              // A new record count replaces the handshake value and affects later requestData
              // range limits.
              RecordCount = socket.readInt();
              if(Debug) MainWin.appendToLog("TSocketDriver", "TSocketManager", Thread.currentThread(), null, 3, "Client: Received record count (" + RecordCount + ")");
              break;
            }
            case 13:
            {
              TComboBoxColl ComboBoxColl = new TComboBoxColl(false, 0);
              String CollectionID = socket.readString();
              if(Debug) MainWin.appendToLog("TSocketDriver", "TSocketManager", Thread.currentThread(), null, 3, "Client: Ttl Bytes Recv:" + socket.getBytesRead() + " Sent:" + socket.getBytesWritten() + " Flushes:" + socket.getFlushCount() + " Receiving collection (" + CollectionID + ")");
              String TokenPairs = socket.readString();
              // The payload is '|'-separated pairs of comma-separated text; for example,
              // "1,Red|2,Blue" yields two entries, and any piece that does not split into exactly
              // two parts is skipped.
              String[] TokenSet = charutil.getSubStringArray(TokenPairs, '|', true);
              if(TokenSet != null)
              {
                for(int j=0; j< TokenSet.length; j++)
                {
                  String[] TokenPair = charutil.getSubStringArray(TokenSet[j], ',', true);
                  // Add token if it is valid
                  if((TokenPair != null) && (TokenPair.length == 2))
                  {
                    if(TokenPair[0].indexOf("%22")>=0) TokenPair[0] = charutil.replaceAllSubstrings(TokenPair[0], "%22", "\"");
                    if(TokenPair[1].indexOf("%22")>=0) TokenPair[1] = charutil.replaceAllSubstrings(TokenPair[1], "%22", "\"");
                    ComboBoxColl.add(TokenPair[0], TokenPair[1]);
                  }
                }
              }
              // A newer collection with the same ID overwrites one that makeCollection has not yet
              // taken.
              hashReceivedColl.put(CollectionID, ComboBoxColl);
              break;
            }
            case 8:
            {
              // The loop keeps running while the socket reports connected; the flag only ends
              // waiting callers.
              Disconnected = true;
              break;
            }
            default:
            {
              MainWin.appendToLog("TSocketDriver", "TSocketManager.run", Thread.currentThread(), null, 4, "Client: Unrecognized command received from server in driver " + AppDriversObject.DriverID);
              break;
            }
          }
  	  }
      }
    }
  }

  /**
   * Both arrays are sized from arFieldID when the row is created, so rows must only be made after
   * the field list has been negotiated.
   */
  private class TRecordStatus
  {
    boolean[] arFieldRequested;
    boolean[] arFieldReceived;

    public TRecordStatus()
    {
      int NumFields = arFieldID.size();
      arFieldRequested = new boolean[NumFields];
      arFieldReceived = new boolean[NumFields];
      for(int i=0; i<NumFields; i++)
      {
        arFieldRequested[i] = false;
        arFieldReceived[i] = false;
      }
    }
  }
}
