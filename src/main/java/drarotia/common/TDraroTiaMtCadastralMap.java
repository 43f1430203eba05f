/*
 * Reads the GeoCode field of the current record and builds a viewer URL from the MtCadastralMapUrl
 * token followed by that code. It then launches the URL. The URL building sits in the static
 * getMtCadastralUrl, which uses no instance state. run adds the record lookup, an optional debug
 * log line and the launch.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TDriverStructRecord;

import utility.charutil;

/******************************************************************************************
* This driver command opens a Montana Cadastral map.
*
*******************************************************************************************/


public class TDraroTiaMtCadastralMap extends TAbstractDraroTia implements TDraroTiaInterface
{
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;

	public TDraroTiaMtCadastralMap(String controlName, String abbrParameters)
	{
		super(controlName,"geocode","","","",abbrParameters);
		Debug = MainWin.Application.getTokenValueAsBool("DebugTDraroTiaMtCadastralMap");
	}

	public String getDriverCommandName()
	{
		return this.getClass().getName();
	}

	public boolean getMultipleInstancesAllowed()
	{
		return true;
	}

	public void initialize()
	{
		super.initialize();
	}

	public void run()
	{
		// A negative RecordNumber ends run before any field is read or any viewer is launched.
		if (RecordNumber<0)
			return;

		TDriverStructRecord DSRecField;
		String ParcelID;

		DSRecField = DriverInterface.getDriverStructRecord("GeoCode");
		ParcelID = (String)AspectDriver.getField(DSRecField,RecordNumber);

		String Url = getMtCadastralUrl(ParcelID);

		if (Debug)
			MainWin.appendToLog("TAbstractDriver","TDraroTiaMtCadastralMap",Thread.currentThread(),null,10,"Cadastral Map URL = "+Url);

		pub.exec.launchViewer(Url);
	}

	public boolean cancel()
	{
		TerminateDraroTia = true;
		return true;
	}
	
	public static String getMtCadastralUrl(String geocode)
	{
		StringBuilder Url = new StringBuilder();
		// The token value is written into the empty builder, and the geocode is appended directly
		// after it with no separator.
		Aspect.MainWin.Application.getTokenValue(Url,"MtCadastralMapUrl");
		Url.append(geocode);

		// Order matters: double spaces collapse first, then every space becomes %20 and every pipe
		// becomes %2c, an encoded comma. So "A  B|C" turns into "A%20B%2cC". The token prefix is
		// encoded along with the geocode.
		charutil.replaceAllSubstrings(Url,Url,"  "," ");
		charutil.replaceAllSubstrings(Url,Url," ","%20");
		charutil.replaceAllSubstrings(Url,Url,"|","%2c");

		return Url.toString();
	}

}
