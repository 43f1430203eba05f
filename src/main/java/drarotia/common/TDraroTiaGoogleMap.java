/*
 * Opens a map for the current record in the operating system's viewer. run reads the record's
 * MapServerURL field and appends it to the GoogleMapUrl token value through getGoogleMapUrl. It
 * then hands the encoded URL to exec.launchViewer. Several instances may run at once.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TDriverStructRecord;

import pub.exec;

import utility.charutil;

public class TDraroTiaGoogleMap extends TAbstractDraroTia implements TDraroTiaInterface 
{
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;
	public TDraroTiaGoogleMap(String CommandLine, String DriverID)
	{
		super(CommandLine, "MapServerUrl", "", "", "", DriverID);
		Debug = MainWin.Application.getTokenValueAsBool("DebugTDraroTiaGoogleMap");
	}
	public String getDriverCommandName() { return(getClass().getName()); }
	public boolean getMultipleInstancesAllowed() { return(true);}
	public void initialize()
	{
		super.initialize();
	}
	public void run()
	{
		// A negative RecordNumber means no current record, so no viewer is launched.
		if (RecordNumber < 0)
			return;
		TDriverStructRecord DSRecMapServerUrl = DriverInterface.getDriverStructRecord("MapServerURL");
		String strGoogleUrl = getGoogleMapUrl((String)AspectDriver.getField(DSRecMapServerUrl, RecordNumber));
		if (Debug)
			MainWin.appendToLog("TAbstractDriver", "openGoogleMap", Thread.currentThread(), null, 10, "Google URL = " + strGoogleUrl);
		// Launch the viewer under the OS...
		exec.launchViewer(strGoogleUrl);
	}
	public boolean cancel() 
	{ 
		TerminateDraroTia = true;
		return(true); 
	}
	/**
	 * For the address "12 Main  St|Town", double spaces become single, spaces become %20 and the
	 * bar becomes the encoded comma %2c, giving "12%20Main%20St%2cTown" after the token prefix.
	 */
	public static String getGoogleMapUrl(String strAddress)
	{
		StringBuilder sb = new StringBuilder();
		TMainWin.Application.getTokenValue(sb, "GoogleMapUrl");
		sb.append(strAddress);
		// Double spaces are collapsed before encoding so that a gap turns into a single %20; the
		// passes apply to the token prefix as well as to the address.
		charutil.replaceAllSubstrings(sb, sb, "  ", " ");
		charutil.replaceAllSubstrings(sb, sb, " ", "%20");
		charutil.replaceAllSubstrings(sb, sb, "|", "%2c");
		return(sb.toString());
	}
}
