/*
 * A binary-file driver that adds the DriverImport command to those of TBinaryFile. Its constructor
 * reads two settings: a debug flag from the DebugTParagonDriver token and a delimiter character.
 * File handling itself stays with the base class.
 */
package drivers.other;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TDriverInterface;
import drivers.files.TBinaryFile;

import java.io.IOException;
import java.util.ArrayList;

import resources.TAppDriversObject;
import resources.TApplication;

////////////////////////////////////////////////////////////////////////////////
//
// TParagonDriver  -  Driver for the Aspect project
//
/////////////////////////////////////////////////////////////////////////////////

public class TParagonDriver extends TBinaryFile implements TDriverInterface {
	private TMainWin MainWin = Aspect.MainWin;

	// Properties
	private boolean Debug;
    private char Delimiter;
	
	
public TParagonDriver(TApplication NTApplication, TAppDriversObject NTAppDeiversObj, int runMode, boolean IsWrappedDriver) throws IOException {
	super(NTApplication, NTAppDeiversObj, runMode, IsWrappedDriver);
	Debug = MainWin.Application.getTokenValueAsBool("DebugTParagonDriver");
	
	// Translate the delimiter
	switch(AppDriversObject.Delimiter) {
		// Codes 0, 1 and 2 map to comma, pipe and tab; any other code leaves Delimiter at the char
		// default of zero.
		case 0:
	        Delimiter = ',';
	        break;
		case 1:
	        Delimiter = '|';
	        break;
		case 2:
	        Delimiter = '\t';
	        break;
	}
	

}

public int makeEditableFile() throws IOException {
	return super.makeEditableFile();
}

public ArrayList getSupportedDriverCommands() {
	ArrayList DriverCommandList = super.getSupportedDriverCommands();	
	DriverCommandList.add("DriverImport");
	return DriverCommandList;
}



}
