/*
 * Wraps a serial port as a record-based driver: each input byte waiting to be read counts as a
 * record, and reading any field consumes and returns the next byte. Control arrives through
 * executeDriverCommand, which sends command names to private helpers that open, close and
 * configure the port, and hands every other command to the parent driver. Line settings live in
 * fields that persist across calls, so they can be set before opening and are applied when
 * openSerialPort succeeds, or at once by applySerialParams when a port is already open. A null
 * serial_port marks the closed state, and the readers and setters check it before touching the
 * port.
 */
package drivers.serial;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TSerialPort extends TAbstractDriver
{
  private TMainWin		MainWin = Aspect.MainWin;
  
  /**
   * Read once for each driver instance from the application token, so changing the token later
   * does not affect a driver that already exists.
   */
  private boolean		Debug = TMainWin.Application.getTokenValueAsBool("DebugTSerialPort");
  
  /**
   * Null whenever no port is open; closeSerialPort clears it together with both streams.
   */
  private SerialPort		serial_port=null;
  
  /**
   * Current line settings, defaulting to 9600 baud, 8 data bits, no parity and 1 stop bit; they
   * survive closing and reopening the port.
   */
  private int			BaudRate=9600;
  private int			DataBits=SerialPort.DATABITS_8;
  private int			Parity=SerialPort.PARITY_NONE;
  private int			StopBits=SerialPort.STOPBITS_1;
  private int			FlowControl=SerialPort.FLOWCONTROL_NONE;
  
  /**
   * Both streams belong to the open port; they are created only after the port has opened with its
   * parameters set, and are cleared on close.
   */
  private DataInputStream	inputstream=null;
  private PrintStream		outputstream=null;
  
  //***********************************************************************
  //***** Function:   TSerialPort
  //*****           (constructor)
  //***** Purpose:    Construct the serial port driver and its data structure
  //***** Parms:      Application = the current instance of the application
  //*****           DriverObj = the driver definition holding the structure index
  //***** Returns:    the new object
  //***********************************************************************          
 
  public TSerialPort(TApplication Application,
		     TAppDriversObject DriverObj,
		     int runMode,
		     boolean runtime)
  {
    super();

    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"Initializing serial port driver");
    }
    
    // Define the data structure
    DriverStruct = new TDriverStruct(Application,DriverObj.StructureIndex.toString());
   
    // DriverStruct and FormulaEvaluator are inherited fields; the evaluator is handed the
    // structure just built, so the structure must be created first.
    FormulaEvaluator = new TFormulaEvaluator(TMainWin.Application,DriverStruct,this);
    
  }
  
  
  
  //**************************************************************************
  //***** - Abstract methods that the driver must define
  //***** _________________________________________________________________________          
  public void dispose()
  {
    // Closing on dispose releases the port; when no port is open this does nothing.
    closeSerialPort();
  }

  public int getRecordCount()
  {
    // A closed port reports zero records, so callers see an empty table and the null stream is
    // never touched.
    if (serial_port==null) return(0);
    try
    {
      // The record count is the number of bytes already received and not yet read, so it shrinks
      // as getField consumes bytes.
      return(inputstream.available());
    }
    catch (Exception e)
    {
      // Any stream error is reported as no records.
      return(0);
    }
  }

  public boolean isDeleted(int RecNo,StringBuilder errmsg)
  {
    // Bytes from the port cannot be deleted, so every record is live.
    return(false);
  }
  
  public boolean isInFilter(int RecNo,StringBuilder errmsg)
  {
    // No filtering is done: every record passes.
    return(true);
  }
  
  public Object getField(String FieldName, int RecNo)
  {
    // Delegates to the structure-based overload, which returns null when the lookup yields no
    // field record.
    return(getField(DriverStruct.getField(FieldName),RecNo));
  }
  
    
  /**
   * Neither the field nor RecNo selects the data: each call made while a port is open and data is
   * waiting consumes one byte, so two calls for the same record return two successive bytes.
   */
  public Object getField(TDriverStructRecord FieldStruct, int RecNo)
  {
    if (FieldStruct==null) return(null);

    Integer inival = null;
    if (serial_port!=null)
    {
      try
      {
        // Checking available first keeps readByte from blocking when nothing has arrived; in that
        // case the result stays null.
        if (inputstream.available()>0)
        {
          // readByte gives a signed value, so it is converted with charutil.unsignedByteToInt
          // before boxing.
          inival = Integer.valueOf(charutil.unsignedByteToInt((byte)inputstream.readByte()));
        }
      }
      catch (Exception e)
      {
        // A read error is logged and yields null, the same result as an empty buffer.
        MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,4,"Error reading data from serial port");
      }
    }
    return(inival);
  }
  
  /**
   * Synchronized on the driver, so table reads through this path take bytes one caller at a time.
   */
  public synchronized Object getFieldForTable(TDriverStructRecord Field, int RecNo)
  {
    return(getField(Field,RecNo));
  }

  public int putField(String FieldName, int RecNo, Object value)
  {
    return(putField(DriverStruct.getField(FieldName),RecNo,value));    
  }
  
  /**
   * Writes are accepted and ignored; the return value is always 0.
   */
  public int putField(TDriverStructRecord Field, int RecNo, Object value)
  {
    return(0);
  }
  
  public ArrayList getSupportedDriverCommands()
  {
    // Extends the parent's command list; these names must match the strings tested in
    // executeDriverCommand.
    ArrayList commands = super.getSupportedDriverCommands();
    commands.add("openSerialPort");
    commands.add("closeSerialPort");
    commands.add("setSerialPortParams");
    commands.add("setSerialPortFlowControl");
    commands.add("setSerialPortRTS");
    commands.add("setSerialPortDTR");
    return(commands);
  }
   
  //**************************************************************************
  //***** - This function executes the serial port driver commands and
  //*****   passes any other command to the parent driver
  //***** _________________________________________________________________________          
  public String executeDriverCommand(JComponent sourceobj, String DriverCommand,String TokenListStr) 
  {
    String parms=TokenListStr;
    String retval="ok";
    
    if (this.Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"Driver command = " + DriverCommand);
    }

    // Command names match case-insensitively, and TokenListStr is handed unchanged to the chosen
    // helper.
    if (DriverCommand.equalsIgnoreCase("openSerialPort"))
    {
      retval = openSerialPort(parms);
    }
    else if (DriverCommand.equalsIgnoreCase("closeSerialPort"))
    {
      retval = closeSerialPort();
    }
    else if (DriverCommand.equalsIgnoreCase("setSerialPortParams"))
    {
      retval = setSerialParams(parms);
    }
    else if (DriverCommand.equalsIgnoreCase("setSerialPortFlowControl"))
    {
      retval = setFlowControl(parms);
    }
    else if (DriverCommand.equalsIgnoreCase("setSerialPortRTS"))
    {
      retval = setRTS(parms);
    }
    else if (DriverCommand.equalsIgnoreCase("setSerialPortDTR"))
    {
      retval = setDTR(parms);
    }
    else 
    {
      // Any other command goes to the parent driver, whose result is returned as is.
      retval = super.executeDriverCommand(sourceobj,DriverCommand,TokenListStr);
    }
    return(retval);
  }
  
  //**************************************************************************
  //***** - Set the state of the RTS output
  //***** _________________________________________________________________________          
  private String setRTS(String parms)
  {
    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"setRTS(" + parms + ")");
    }
    
    // With no open port the request is dropped; the level is not stored, so it is not set when a
    // port opens later.
    if (serial_port!=null)
    {
      // charutil.boolval turns the parameter text into the RTS level.
      serial_port.setRTS(charutil.boolval(parms));
    }
    return("ok");
  }
  
  //**************************************************************************
  //***** - Set the state of the DTR output
  //***** _________________________________________________________________________          
  private String setDTR(String parms)
  {
    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"setDTR(" + parms + ")");
    }

    // As with setRTS, the request is ignored while the port is closed and is not remembered for a
    // later open.
    if (serial_port!=null)
    {
      serial_port.setDTR(charutil.boolval(parms));
    }
    return("ok");
  }
  //**************************************************************************
  //***** - Set flow control of the serial port.  Specify multiple values
  //*****   by seperating them with seperators, e.g.
  //*****   NONE|RTSCTS_IN|RTSCTS_OUT|XONXOFF_IN|XONXOFF_OUT
  //***** _________________________________________________________________________          
  private String setFlowControl(String parms)
  {
    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"setSerialParams(" + parms + ")");
    }
    
    // Starts from NONE so only the modes listed in this call are used; earlier settings are
    // discarded.
    FlowControl = SerialPort.FLOWCONTROL_NONE;
    // For example "RTSCTS_IN|RTSCTS_OUT" gives two entries, and the loop ORs both flags into
    // FlowControl; entries match case-insensitively and unknown words are skipped.
    String [] entry = charutil.getSubStringArray(parms,'|',true);
    // A null result from splitting ends the command with a message, leaving FlowControl at NONE
    // and the port untouched.
    if (entry==null) return("No parameters specified ni setFlowControl");
    for (int i=0; i<entry.length; i++)
    {
      if (entry[i].equalsIgnoreCase("NONE"))
      {
        FlowControl |= SerialPort.FLOWCONTROL_NONE;
      }
      else if (entry[i].equalsIgnoreCase("RTSCTS_IN"))
      {
        FlowControl |= SerialPort.FLOWCONTROL_RTSCTS_IN;
      }
      else if (entry[i].equalsIgnoreCase("RTSCTS_OUT"))
      {
        FlowControl |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
      }
      else if (entry[i].equalsIgnoreCase("XONXOFF_IN"))
      {
        FlowControl |= SerialPort.FLOWCONTROL_XONXOFF_IN; 
      }
      else if (entry[i].equalsIgnoreCase("XONXOFF_OUT"))
      {
        FlowControl |= SerialPort.FLOWCONTROL_XONXOFF_OUT; 
      }
    }
    
    if (serial_port!=null)
    {
      try
      {
        serial_port.setFlowControlMode(FlowControl);
      }
      catch (Exception e)
      {
        // A failure to set flow control is only logged; the returned text comes from
        // applySerialParams.
        MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,4,"Error setting flow control");
      }
    }

    // Reapplies the line parameters, so the caller gets "ok" or that step's error message.
    return(applySerialParams());
  }
  
  //**************************************************************************
  //***** - Apply the baud rate, data bits, stop bits and parity to an open port
  //***** _________________________________________________________________________          
  private String applySerialParams()
  {
    String retval="ok";

    // With no open port nothing is sent and the result is "ok"; the stored fields are applied at
    // the next open.
    if (serial_port!=null)
    {
      try
      {
        serial_port.setSerialPortParams(BaudRate,DataBits,StopBits,Parity);
      } 
      catch (Exception e)
      {
        String msg = "Error setting serial port parameters";
        // The error text carries the exception so the command's caller can see why the port
        // rejected the settings.
        retval = msg + ": " + e.toString();
        MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),e,4,msg);
      }
    }
    return(retval);
  }
  
  //**************************************************************************
  //***** - Set serial port parameters
  //*****   the parms have the following optional structure
  //*****     BAUD|DATA_BITS|PARITY|STOP_BITS
  //*****     Default values are 9600,8,n,1
  //***** _________________________________________________________________________          
  private String setSerialParams(String Params)
  {
    
    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"setSerialParams(" + Params + ")");
    }
    
    // Entries are positional, and a missing trailing entry keeps the current value; for example
    // "19200|7|EVEN|1" sets 19200 baud, 7 data bits, even parity and 1 stop bit, while "4800"
    // changes only the baud rate.
    String [] entry = charutil.getSubStringArray(Params,'|',true);
    if (entry==null) return("No parameters given in setSerialParams");
    
    // Baud rate
    if (entry.length > 0)
    {
      // charutil.ival converts the text, and the number goes to the port as is, with no check
      // against a list of rates.
      BaudRate = charutil.ival(entry[0]);
    }
    
    // data bits
    if (entry.length > 1)
    {
      int v = charutil.ival(entry[1]);
      // Values outside 5 to 8 match no case and leave DataBits unchanged.
      switch(v)
      {
        case 5:
        {
          DataBits = SerialPort.DATABITS_5;
          break;
        }
        case 6:
        {
          DataBits = SerialPort.DATABITS_6;
          break;
        }
        case 7:
        {
          DataBits = SerialPort.DATABITS_7;
          break;
        }
        case 8:
        {
          DataBits = SerialPort.DATABITS_8;
          break;
        }
      }
    }
    
    // parity
    if (entry.length > 2)
    {
      // Names are compared case-insensitively; text matching none of the five names leaves Parity
      // unchanged.
      if (entry[2].equalsIgnoreCase("NONE"))
      {
        Parity = SerialPort.PARITY_NONE;
      }
      if (entry[2].equalsIgnoreCase("EVEN"))
      {
        Parity = SerialPort.PARITY_EVEN;
      }
      if (entry[2].equalsIgnoreCase("MARK"))
      {
        Parity = SerialPort.PARITY_MARK;
      }
      if (entry[2].equalsIgnoreCase("ODD"))
      {
        Parity = SerialPort.PARITY_ODD;
      }
      if (entry[2].equalsIgnoreCase("SPACE"))
      {
        Parity = SerialPort.PARITY_SPACE;
      }
    }
    
    // stop bits
    if (entry.length > 3)
    {
      // Only "1", "1.5" and "2" are recognised; anything else keeps the previous stop bits.
      if (entry[3].equalsIgnoreCase("1"))
      {
        StopBits = SerialPort.STOPBITS_1;
      }
      else if (entry[3].equalsIgnoreCase("1.5"))
      {
        StopBits = SerialPort.STOPBITS_1_5;
      }
      else if (entry[3].equalsIgnoreCase("2"))
      {
        StopBits = SerialPort.STOPBITS_2;
      }
    }

    // The return value is "ok" unless an open port rejects the combination.
    return(applySerialParams());
  }
  
  //**************************************************************************
  //***** - Open the serial port
  //***** _________________________________________________________________________          
  private String openSerialPort(String PortName)
  {
    String retval="ok";
    
    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"openSerialPort(" + PortName + ")");
    }

    // an open port is not listed, so it is closed first
    closeSerialPort();
    // Every known port identifier is scanned and its name compared with PortName, ignoring case.
    Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
    // Preset to the not-found message, so it is returned unless some identifier matches.
    retval = "Serial port not found: " + PortName;
     
    while (portEnum.hasMoreElements()) 
    {
      CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
      if (currPortId.getName().equalsIgnoreCase(PortName))
      {
        retval="ok";
        try
        {
          // The owner name "MyPort" is recorded with the port, and open waits up to 1000
          // milliseconds if another owner holds it; the cast throws for a port that is not serial,
          // which lands in the catch.
          serial_port = (SerialPort) currPortId.open("MyPort", 1000);

          // The stored settings are applied straight after opening, so values given by
          // setSerialPortParams before the open take effect here.
          serial_port.setSerialPortParams(BaudRate,DataBits,StopBits,Parity);

          inputstream = new DataInputStream(serial_port.getInputStream());
          // The PrintStream is created with automatic flushing.
          outputstream = new PrintStream(serial_port.getOutputStream(),true);            
        } 
        catch (Exception e) 
        {
          String msg = "Error opening serial port";
          // A failure while opening or setting up replaces the "ok" set on the match.
          retval = msg + ": " + e.toString();
          MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),e,4,msg);
        }            
      }
    }
    return(retval);
  }
  
 
  //**************************************************************************
  //***** - Close the serial port
  //***** _________________________________________________________________________          
  private String closeSerialPort()
  {
    String retval="ok";
    
    if (Debug)
    {
      MainWin.appendToLog("TSerialPort","executeDriverCommand",Thread.currentThread(),null,10,"closeSerialPort()");
    }
    
    // With no port open this does nothing and still returns "ok".
    if (serial_port!=null)
    {
      serial_port.close();
      // Clearing the reference and both streams marks the port closed for the null checks in the
      // other methods.
      serial_port = null;
      inputstream = null;
      outputstream = null;
    }
    return(retval);
  }
 }
