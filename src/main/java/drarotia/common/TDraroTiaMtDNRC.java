/*
 * Reads the Township, Range and Section fields of the current record and reduces each to digits.
 * Township and range also get a direction letter. The results are appended as tr and s query
 * parameters to the DNRCWaterRightsDetailsUrl token, and the viewer is launched. A missing field
 * structure record logs an error and stops run at once. Invalid values are reported only after all
 * three fields are parsed, and they are checked in the order township, range, section. Nothing is
 * launched unless all three checks pass.
 */
package drarotia.common;

import aspect.Aspect;
import aspect.TMainWin;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TDriverStructRecord;

public class TDraroTiaMtDNRC extends TAbstractDraroTia implements TDraroTiaInterface
{
	private static TMainWin MainWin = Aspect.MainWin;
	private boolean Debug;

	public TDraroTiaMtDNRC(String controlName, String abbrParameters)
	{
		super(controlName,"Township,Range,Section","","","",abbrParameters);
		Debug = MainWin.Application.getTokenValueAsBool("DebugTDraroTiaMtDNRC");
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
		if (RecordNumber<0)
			return;

		TDriverStructRecord DSRecField;
		StringBuilder		Township = new StringBuilder();
		StringBuilder		Range = new StringBuilder();
		StringBuilder		Section = new StringBuilder();
		boolean				TownshipDirectionValid = false;
		boolean				RangeDirectionValid = false;
		boolean				SectionValid = false;
		String				TownshipStr,RangeStr,SectionStr;

		DSRecField = DriverInterface.getDriverStructRecord("Township");
		if (DSRecField == null)
		{
			MainWin.appendToLog("TAbstractDriver","openCadastralDetails",Thread.currentThread(),null,4,"Cannot locate field <Township> in structure.");
			return;
		}
		
		// The field value is cast straight to String and scanned character by character below.
		TownshipStr = (String)AspectDriver.getField(DSRecField,RecordNumber);
		// Prints the raw value to standard output on every run, separately from the application
		// log.
		System.out.println("Township="+TownshipStr);
		// Keeps only ASCII digits, so "T07N" gives "07"; the direction letter is searched for
		// separately in the raw string.
		for (int i=0; i<TownshipStr.length(); i++)
		{
			if (TownshipStr.charAt(i)>='0' && TownshipStr.charAt(i)<='9')
				Township.append(TownshipStr.charAt(i));
		}
		// Strips leading zeros but keeps at least one digit, so "007" becomes "7" and "000"
		// becomes "0".
		while (Township.length()>1 && Township.charAt(0)=='0')
			Township.deleteCharAt(0);
		if (Township.length()>0)
		{
			// The direction may appear anywhere in the raw value, in either case, and N wins if
			// both N and S are present. "T07N" yields "7N". A value with no digits, or with
			// neither letter, leaves the flag false.
			if (TownshipStr.toUpperCase().indexOf('N')>=0)
			{
				Township.append('N');
				TownshipDirectionValid = true;
			}
			else
			if (TownshipStr.toUpperCase().indexOf('S')>=0)
			{
				Township.append('S');
				TownshipDirectionValid = true;
			}
		}

		DSRecField = DriverInterface.getDriverStructRecord("Range");
		if (DSRecField == null)
		{
			MainWin.appendToLog("TAbstractDriver","openDNRCWaterRights",Thread.currentThread(),null,4,"Cannot locate field <Range> in structure.");
			return;
		}
		RangeStr = (String)AspectDriver.getField(DSRecField,RecordNumber);
		System.out.println("Range="+RangeStr);
		for (int i=0; i<RangeStr.length(); i++)
		{
			if (RangeStr.charAt(i)>='0' && RangeStr.charAt(i)<='9')
				Range.append(RangeStr.charAt(i));
		}
		while (Range.length()>1 && Range.charAt(0)=='0')
			Range.deleteCharAt(0);
		if (Range.length()>0)
		{
			// Same rule as township, with E checked before W, so "R03W" yields "3W".
			if (RangeStr.toUpperCase().indexOf('E')>=0)
			{
				Range.append('E');
				RangeDirectionValid = true;
			}
			else
			if (RangeStr.toUpperCase().indexOf('W')>=0)
			{
				Range.append('W');
				RangeDirectionValid = true;
			}
		}

		DSRecField = DriverInterface.getDriverStructRecord("Section");
		if (DSRecField == null)
		{
			MainWin.appendToLog("TAbstractDriver","openDNRCWaterRights",Thread.currentThread(),null,4,"Cannot locate field <Section> in structure.");
			return;
		}
		SectionStr = (String)AspectDriver.getField(DSRecField,RecordNumber);
		System.out.println("Section="+SectionStr);
		// Section keeps leading zeros and needs no direction letter. "Sec 05" gives "05" and
		// counts as valid because at least one digit was found.
		for (int i=0; i<SectionStr.length(); i++)
		{
			if (SectionStr.charAt(i)>='0' && SectionStr.charAt(i)<='9')
				Section.append(SectionStr.charAt(i));
		}
		if (Section.length()>0)
			SectionValid = true;

		// The log shows the normalized value, digits plus any letter, rather than the raw field
		// text.
		if (!TownshipDirectionValid)
		{
			MainWin.appendToLog("TAbstractDriver","openDNRCWaterRights",Thread.currentThread(),null,4,"Invalid value for Township: "+Township);
			return;
		}
		if (!RangeDirectionValid)
		{
			MainWin.appendToLog("TAbstractDriver","openDNRCWaterRights",Thread.currentThread(),null,4,"Invalid value for Range: "+Range);
			return;
		}
		if (!SectionValid)
		{
			MainWin.appendToLog("TAbstractDriver","openDNRCWaterRights",Thread.currentThread(),null,4,"Invalid value for Section: "+Section);
			return;
		}

		StringBuilder Url = new StringBuilder(Application.getTokenValue("DNRCWaterRightsDetailsUrl"));
		// With township 7N, range 3W and section 05, this appends
		// "&tr=7N3W&s=05&trstype=Place%20of%20use" to the token value.
		Url.append("&tr="+Township+Range+"&s="+Section+"&trstype=Place%20of%20use");

		pub.exec.launchViewer(Url.toString());
	}

	public boolean cancel()
	{
		TerminateDraroTia = true;
		return true;
	}

}
