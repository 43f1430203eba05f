package networking.driverserver;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverListenerEvent;
import drivers.aspect.TDriverListenerInterface;
import drivers.aspect.TDriverStructRecord;

import java.net.Socket;
import java.util.ArrayList;

import resources.TAppDialogsObject;
import resources.TAppDisplaysObject;
import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import utility.charutil;
import utility.objectutil;
import utility.sockets.TSSLSocketWrapper;

public class TDriverServerSocket extends Thread implements TDriverListenerInterface
{
	static
	{ MainWin = Aspect.MainWin; }

	private static TMainWin MainWin;

	//mainwin debug token
	private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTDriverServerSocket");

	//constants for ErrorNo when there is an error in the driver server
	private static final int ERR_NONE                   = 0;
	private static final int ERR_COMMAND_NOT_RECOGNIZED = 8;

	//transport layer
	TSSLSocketWrapper socket;

	TApplication Application;
	TAspectDriver AspectDriver;            //AspectDriver requested
	TAppDriversObject AppDriversObj;       //the AppDriversObj requested by the client
	TAppDriversObject ParsedAppDriversObj; //The AppDriversObj with the filename returned by the client

	//local properties
	ArrayList arFieldID;

	//termination variables
	int ErrorNo;
	boolean CloseSocket;
	boolean IsValid;

	//driver params passed in on construction
	String DriverParams;

	//driver params supplied by the remote client
	String RemoteDriverParams;

	public TDriverServerSocket(TApplication mApplication, Socket getSocket, String sDriverParams)
	{
		super("TDriverServerSocket");
		socket = null;
		Application = null;
		AspectDriver = null;
		AppDriversObj = null;
		ParsedAppDriversObj = null;
		arFieldID = new ArrayList();
		ErrorNo = ERR_NONE;
		CloseSocket = false;
		IsValid = true;
		DriverParams = "";
		RemoteDriverParams = "";
		Application = mApplication;
		DriverParams = sDriverParams;

		socket = new TSSLSocketWrapper(Application,getSocket);
	} /* TDriverServerSocket.TDriverServerSocket */

	/*
	 * Runs the handshake, then handles data requests from the remote machine
	 */
	public void run()
	{
		Object FieldData = null;
		StringBuilder Data = new StringBuilder();
		Object Obj = null;
		int Command = 0;
		int RequestID = 0;

		try
		{
		do
		{
			Command = socket.readCommand();

			switch (Command)
			{
				case 1:
				{
					ErrorNo = handshakeGetDriverID();
					break;
				}

				case 2:
				{
					ErrorNo = handshakeParseFilename();
					break;
				}

				case 4:
				{
					ErrorNo = handshakeSendRecordCount();
					break;
				}

				case 5:
				{
					ErrorNo = handshakeSendDriverStruct();
					break;
				}

				case 6:
				{
					ErrorNo = handshakeCoordinateFieldList();
					break;
				}

				case 7:
				{
					ErrorNo = handshakeComplete();
					break;
				}

				case 14:
				{
					ErrorNo = handshakeSendDialogResource();
					break;
				}

				case 15:
				{
					ErrorNo = handshakeSendTableResource();
					break;
				}

				case 16:
				{
					ErrorNo = handshakeSendDisplaysResource();
					break;
				}

				default:
				{
					ErrorNo = ERR_COMMAND_NOT_RECOGNIZED;
					break;
				}
			} /* end switch */

		} while (ErrorNo == ERR_NONE && Command != 7);

		if (ErrorNo == ERR_NONE)
		{ manageRequests(); }
		else
		{ MainWin.appendToLog("TSocketDriver","makeEditableFile", Thread.currentThread(),null,9, "Socket Server Handshake failed Error: " + ErrorNo); }
		}
		finally
		{
		if (AspectDriver != null)
		{ AspectDriver.dispose(); }

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","run", Thread.currentThread(),null,3, "Closing driver server socket"); }

		arFieldID.clear();

		socket.dispose();
		}
	} /* TDriverServerSocket.run */

	//Looks up the requested AppDriversObj and sends it to the client
	private int handshakeGetDriverID()
	{
		String DriverFileName = "";

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeGetDriverID",Thread.currentThread(),null, 3, "Server: Get Driver ID"); }

		DriverFileName = socket.readString();

		AppDriversObj = Application.AppDrivers.getAppDriversObject(DriverFileName);

		if (AppDriversObj != null)
		{
			socket.writeCommand(1, false);
			socket.writeString(AppDriversObj.toString(),true);
		}
		else
		{
			MainWin.appendToLog("TDriverServerSocket","handshakeGetDriverID",Thread.currentThread(),null, 4, "Server: Client requested a driver that does not exist on the server: " + DriverFileName);
			socket.writeCommand(9, true);
			IsValid = false;
		} /* endif */

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeGetDriverID */

	/**
	 * Sends the filename to the client, reads back the parsed filename and the
	 * remote driver params, and creates the driver
	 */
	private int handshakeParseFilename()
	{
		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeParseFilename", Thread.currentThread(),null, 3, "Server: Parsing filename"); }

		//echo the command back
		socket.writeCommand(2, true);

		//server sends out the filename from the initial appdriversobj
		socket.writeString(AppDriversObj.FileName.toString(), true);

		//create a copy of the appdriversobj before replacing its filename
		ParsedAppDriversObj = new TAppDriversObject(AppDriversObj);
		ParsedAppDriversObj.FileName = new StringBuilder(socket.readString());

		//the driver evaluates the filename formula, then parses its tokens, as a local open does
		RemoteDriverParams = socket.readString();

		//separate the remote params from the local ones when both are present
		if (RemoteDriverParams.length() > 0)
		{
			if (RemoteDriverParams.startsWith("|") == false)
			{
				if (DriverParams.length() > 0)
				{ RemoteDriverParams = "|" + RemoteDriverParams; }
			} /* endif */
		} /* endif */

		//then create a driver with both sets of params
		AspectDriver = new TAspectDriver(Application,ParsedAppDriversObj, 1, false, DriverParams + RemoteDriverParams);
		AspectDriver.F.addDriverListener(this);
		socket.writeCommand(2, true);

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeParseFilename */

	private int handshakeSendRecordCount()
	{
		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeSendRecordCount", Thread.currentThread(),null, 3, "Server: Sending record count"); }

		socket.writeCommand(4,true);
		//write this to remote client
		socket.writeInt(AspectDriver.getAbsoluteRecordCount(), true);

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeSendRecordCount */

	private int handshakeSendDriverStruct()
	{
		int FieldCount = 0;

		socket.writeCommand(5,true);

		FieldCount = AspectDriver.DriverStruct.FieldColl.size();

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeSendDriverStruct", Thread.currentThread(),null, 3, "Server: Sending driver structure (" + FieldCount + " records)"); }

		//describe structure fields by traversal of the fieldcoll
		socket.writeInt(FieldCount, false);

		for (int I = 0; I < FieldCount; I++)
		{ socket.writeString(((TDriverStructRecord)AspectDriver.DriverStruct.FieldColl.get(I)).toString(), false); }

		socket.flush();

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeSendDriverStruct */

	/**
	 * Reads the field list of the remote client, keeps the fields found in the
	 * driver structure and sends the matches back
	 */
	private int handshakeCoordinateFieldList()
	{
		int FieldCount = 0;
		String FieldName = "";

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeCoordinateFieldList", Thread.currentThread(),null, 3, "Server: Coordinating driver structure"); }

		socket.writeCommand(6, true);

		//read field count then they are each read in as a string
		FieldCount = socket.readInt();

		for (int I = 0; I < FieldCount; I++)
		{
			FieldName = socket.readString();

			//if it fails, it isnt valid
			if (AspectDriver.DriverStruct.getField(FieldName) != null)
			{ arFieldID.add(FieldName); }
		} /* next */

		socket.writeCommand(6, false);

		//Send the subset back in a similar way
		socket.writeInt(arFieldID.size(), false);

		for (int I = 0; I < arFieldID.size(); I++)
		{ socket.writeString((String)arFieldID.get(I), false); }

		socket.flush();

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeCoordinateFieldList */

	private int handshakeSendDialogResource()
	{
		ArrayList AppDialogObjs;
		TAppDialogsObject AppDialogObj;

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeSendDialogResource", Thread.currentThread(),null, 3, "Server: Sending dialog resource"); }

		socket.writeCommand(14, true);

		AppDialogObjs = TMainWin.Application.AppDialogs.getResourceElements(AspectDriver.AppDriverObj.DialogIDStart.toString());

		socket.writeInt(AppDialogObjs.size(), false);

		for (int I = 0; I < AppDialogObjs.size(); I++)
		{
			AppDialogObj = (TAppDialogsObject)AppDialogObjs.get(I);

			socket.writeString(AppDialogObj.toString(), false);
		} /* next */

		socket.flush();

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeSendDialogResource */

	private int handshakeSendTableResource()
	{
		ArrayList AppTableObjs;
		TAppTablesObject AppTableObj;

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeSendTableResource", Thread.currentThread(),null, 3, "Server: Sending table resource"); }

		socket.writeCommand(15, true);

		AppTableObjs = TMainWin.Application.AppTables.getResourceElements(AspectDriver.AppDriverObj.TableID.toString());

		//write the tables resource for this application tto the socket
		AppTableObj = (TAppTablesObject)AppTableObjs.get(0);

		socket.writeString(AppTableObj.toString(), false);

		socket.flush();

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeSendTableResource */

	private int handshakeSendDisplaysResource()
	{
		ArrayList Names;
		ArrayList Recs;

		TAppDisplaysObject AppDisplaysObj;

		StringBuilder Params = new StringBuilder();

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeSendDisplaysResource", Thread.currentThread(),null, 3, "Server: Sending displays resource"); }

		socket.writeCommand(16, true);

		//display names for this driver, each followed by its display records
		Names = Application.AppDisplays.getDisplayNames(AspectDriver.AppDriverObj.DriverID.toString());

		//write the displays resources for this application tto the socket
		socket.writeInt(Names.size(),false);

		for (int I = 0; I < Names.size(); I++)
		{
			socket.writeString((String)Names.get(I),false);

			//write some records
			Recs = Application.AppDisplays.getDisplayRecords(Params, (String)Names.get(I),AspectDriver.AppDriverObj.DriverID.toString(),false);

			socket.writeInt(Recs.size(),false);

			for (int J = 0; J < Recs.size(); J++)
			{
				AppDisplaysObj = (TAppDisplaysObject)Recs.get(J);
				socket.writeString(AppDisplaysObj.toString(),false);
			} /* next */
		} /* next */

		socket.flush();

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeSendDisplaysResource */

	/**
	 * Send complete. Handshake Complete.
	 */
	private int handshakeComplete()
	{
		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","handshakeCoordinateFieldList", Thread.currentThread(),null, 3, "Server: Handshake complete."); }

		socket.writeCommand(7, true);

		if (Debug)
		{ MainWin.appendToLog("TSocketDriver","handshakeComplete", Thread.currentThread(),null, 3, "Bytes Sent: " + socket.getBytesWritten() + " Bytes Read: " + socket.getBytesRead() + " Flush: " + socket.getFlushCount()); }

		return ERR_NONE;
	} /* TDriverServerSocket.handshakeComplete */

	/**
	 * This is the request router
	 */
	public void manageRequests()
	{
		int Command = 0;
		int RecordIndex = 0;
		int SendRecords = 0;
		int FieldIndex = 0;
		int MaxRecords = 0;
		Object Data = null;
		TDriverStructRecord Field = null;

		if (Debug)
		{ System.out.println("TServerSocketDriver.manageRequests()"); }

		while (socket.isConnected() && CloseSocket == false)
		{
			if (socket.available())
			{
				Command = socket.readCommand();

				switch (Command)
				{
					case 8:
					{
						CloseSocket = true;
						break;
					}

					case 9:
					{
						SendRecords = socket.readInt();

						for (int I = 0; I < SendRecords; I++)
						{
							RecordIndex = socket.readInt();

							FieldIndex = socket.readInt();

							Data = socket.readData();

							//if record index is >= then recordcount, add new records until we get what we need
							for (int NewRecord = AspectDriver.getRecordCount(); NewRecord < RecordIndex + 1; NewRecord++)
							{
								if (Debug)
								{ MainWin.appendToLog("TDriverServerSocket","manageRequests", Thread.currentThread(),null, 3, "Server: Adding new record at index " + NewRecord); }

								for (int J = 0; J < AspectDriver.DriverStruct.FieldColl.size(); J++)
								{
									TDriverStructRecord StructRecord = (TDriverStructRecord)AspectDriver.DriverStruct.FieldColl.get(J);

									if (StructRecord.IsVirtual == false)
									{
										Object O = objectutil.convertStringToFieldType(StructRecord.FieldType, "",NewRecord);
										AspectDriver.putField(StructRecord, NewRecord, O);
									} /* endif */
								} /* next */
							} /* next */

							//store the value only if the field index was coordinated
							if (FieldIndex < arFieldID.size())
							{
								Field = AspectDriver.DriverStruct.getField((String)arFieldID.get(FieldIndex));
								AspectDriver.putField(Field, RecordIndex, Data);
							}
						} /* next */

						break;
					}

					case 12:
					{
						//send a range of records of one field
						RecordIndex = socket.readInt();

						FieldIndex = socket.readInt();

						MaxRecords = socket.readInt();

						sendData(RecordIndex, FieldIndex, MaxRecords);

						break;
					}

					case 13:
					{
						//send a collection to a remote process
						sendCollection();

						break;
					}
				} /* end switch */
			} /* endif */
		} /* end while */

		if (Debug)
		{
			if (CloseSocket)
			{ MainWin.appendToLog("TDriverServerSocket","manageRequests",Thread.currentThread(),null,3,"Driver server terminated at request of client"); }
			else
			{ MainWin.appendToLog("TDriverServerSocket","manageRequests",Thread.currentThread(),null,3,"Driver server terminated unexpectedly"); }
		} /* endif */
	} /* TDriverServerSocket.manageRequests */

	/**
	 *  get the client data request and send in the data
	 */
	public void sendData(int RecordIndex, int FieldIndex, int MaxRecords)
	{
		int Records = 0;  	//recordcount
		String Obj = null;
		TDriverStructRecord Field = null;

		Records = arFieldID.size();

		//coordinatefieldlist should always be done before any data requests (u wouldnt have a fieldindex otherwise)
		Records = AspectDriver.getRecordCount();

		int NumberAvailable = MaxRecords;
		int RecordsRemaining = Records - RecordIndex;

		if (NumberAvailable > RecordsRemaining)
		{ NumberAvailable = RecordsRemaining; }

		Field = AspectDriver.DriverStruct.getField((String)arFieldID.get(FieldIndex));

		if (NumberAvailable > 0)
		{
			//field values are sent as strings, each contained within quotes and separated by commas
			StringBuilder Elements = new StringBuilder();

			for (int I = 0; I < NumberAvailable; I++)
			{
				Elements.append("\"");
				Obj = objectutil.convertFieldTypeToString(Field.FieldType, AspectDriver.F.getField(Field, RecordIndex + I));
				Elements.append(charutil.replaceAllSubstrings(Obj, "\"", "%22"));
				Elements.append("\"");

				//terminate all but the last field
				if (I < NumberAvailable - 1)
				{ Elements.append(","); }
			} /* next */

			//Send in the data via stringbuilder
			socket.writeCommand(9, false);
			socket.writeInt(RecordIndex, false);
			socket.writeInt(FieldIndex, false);
			socket.writeString(Elements.toString(), true);

			if (Debug)
			{ MainWin.appendToLog("TDriverServerSocket","sendCollection", Thread.currentThread(),null, 3, "Server: Ttl Bytes Recv:" + socket.getBytesRead() + " Sent:" + socket.getBytesWritten()+ " Flushes:" + socket.getFlushCount() + " Send Data: (" + NumberAvailable + " records) for field " + Field.FullID); }
		} /* endif */
	} /* TDriverServerSocket.sendData */

	public int sendCollection()
	{
		Object Obj = null;
		String CollectionKey = "";
		String CollectionName = "";
		String ParentID = "";
		String ClusterDefs = "";
		int IndexCount = 0;
		StringBuilder Elements = new StringBuilder();

		TComboBoxColl Table = null;

		CollectionKey = socket.readString();

		CollectionName = socket.readString();

		ClusterDefs = socket.readString();

		//parent ID is read but not used
		ParentID = socket.readString();

		IndexCount = socket.readInt();

		socket.writeCommand(13, false);

		socket.writeString(CollectionName, false);

		if (CollectionKey.length() == 0)
		{
			//get the collection by name
			Table = AspectDriver.getComboBoxColl(CollectionName,"",null,false,IndexCount);
		}
		else
		{
			Table = AspectDriver.getComboBoxColl(CollectionKey,new StringBuilder(ClusterDefs),null,false,false,IndexCount);
		} /* endif */

		for (int I = 0; I < Table.size(); I++)
		{
			Obj = Table.getKeyOfIndex(I);

			if (((String)(Obj)).indexOf("\"") >= 0)
			{ Obj = charutil.replaceAllSubstrings((String)Obj, "\"", "%22"); }

			Elements.append("\"\"" + Obj + "\",");

			//Get the record for the second part of the string
			Obj = Table.getValueOfIndex(I);

			if (((String)(Obj)).indexOf("\"") >= 0)
			{ Obj = charutil.replaceAllSubstrings((String)Obj, "\"", "%22"); }

			Elements.append("\"" + Obj + "\"\"");

			//add a separator
			if (I < Table.size() - 1)
			{ Elements.append("|"); }
		} /* next */

		socket.writeString(Elements.toString(), true);

		if (Debug)
		{ MainWin.appendToLog("TDriverServerSocket","sendCollection", Thread.currentThread(),null, 3, "Server: Ttl Bytes Recv:" + socket.getBytesRead() + " Sent:" + socket.getBytesWritten()+ " Flushes:" + socket.getFlushCount() + " Send Collection: " + CollectionName + " (" + Table.size() + " elements)"); }

		return ERR_NONE;
	} /* TDriverServerSocket.sendCollection */

	public void dataChanged(TDriverListenerEvent DLE)
	{ ; }
}
