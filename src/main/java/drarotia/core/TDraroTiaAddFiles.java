/*
 * Scans the playlist directory recursively and adds a new record for each file whose extension is
 * in the configured list. Names already present are skipped. run shows the add-files dialog and
 * then sets the FileName field record, the normalized extension array and a hash of existing
 * names. addFilesInDirectory reads all three, so it needs run to set them first. Internet shortcut
 * files are added as their target URL instead. A progress bar advances for each directory entry
 * and is disposed even if the scan throws.
 */
package drarotia.core;

import controls.TProgressBar;

import drarotia.TAbstractDraroTia;
import drarotia.TDraroTiaInterface;

import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.util.Hashtable;

import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;

public class TDraroTiaAddFiles extends TAbstractDraroTia implements TDraroTiaInterface
{
	private TProgressBar ProgressBar;
	private TDriverStructRecord DSRecFileName;
	/**
	 * Maps each known file name to itself, covering names from existing records and those added
	 * during this scan.
	 */
	private Hashtable hashFileNames;
	/**
	 * Extensions, each beginning with a dot; the entry ".*" matches every file.
	 */
	private String[] arExtensions;

	public TDraroTiaAddFiles(String controlName, String abbrParameters)
	{
		super(controlName,"FileName","","","",abbrParameters);
	}

	public String getDriverCommandName()
	{
		return this.getClass().getName();
	}

	public boolean getMultipleInstancesAllowed()
	{
		return false;
	}

	public void addFilesInDirectory(File dir)
	{
		int i,found,ext;
		StringBuilder inbuf = new StringBuilder();
			File[] FileList = dir.listFiles();
		String FName,Extension;

		if (Debug)
			;

		// The loop stops once cancel sets TerminateDraroTia, and it skips everything when
		// listFiles returns null. Subdirectories are handled depth-first by recursion.
		for (i=0;!TerminateDraroTia && FileList!=null && i<FileList.length;i++)
		{
			if (FileList[i].isDirectory())
				addFilesInDirectory(FileList[i]);
			else
			{
				FName = FileList[i].getPath();

				Extension = "";
				// The extension runs from the last dot in the full path, so a dot in a folder name
				// such as "a.b\song" gives ".b\song". A file with no dot has an empty extension,
				// which only ".*" matches.
				int index = FName.lastIndexOf('.');
				if (index>=0)
					Extension = FName.substring(index);

				found = 0;
				for (ext=0; found==0 && ext<arExtensions.length; ext++)
				{
					if (Extension.equalsIgnoreCase(arExtensions[ext]) || arExtensions[ext].equals(".*"))
						found = 1;
				}

				if (found==1)
				{
					// Internet shortcuts: add the target URL instead of the shortcut file
					if (Extension.equalsIgnoreCase(".url"))
					{
						found = 0;
						String URL = dosutil.formatURL(FName);
						TAsciiInput in = new TAsciiInput(URL,',');
						if (in.isValid())
						{
							while (found==0 && in.get_string(inbuf)>0)
								if (inbuf.toString().equalsIgnoreCase("[InternetShortcut]") && in.get_string(inbuf)>0)
								{
									if (inbuf.length()>4)
									{
										FName = inbuf.substring(4);
										found = 1;
									}
								}
						}
						in.dispose();
					}
					if (found==1)
					{
						// Keys and values are identical, so this checks the name against every
						// existing and newly added name, the URL of a shortcut included.
						if (hashFileNames.containsValue(FName))
							found = 0;
					}
					if (found==1)
					{
						if (Debug)
							MainWin.appendToLog("TDraroTiaAddFiles","addFilesInDirectory",Thread.currentThread(),null,10,"Adding file: "+FileList[i].getPath());
						int NewRec = AspectDriver.initializeNewRecord(AspectDriver.AppDriverObj.InsertMode,0);
						AspectDriver.putFieldAbsolute(DSRecFileName,NewRec,FName);
						hashFileNames.put(FName,FName);
					}
				}
			}
			ProgressBar.increment();
		}
	}

	public void initialize()
	{
	}

	public void run()
	{
		// Any result other than "ok", compared case-insensitively, ends the command without
		// changes.
		String rc = MainWin.executeDialog("Playlist - Add Files");

		if (!rc.equalsIgnoreCase("ok"))
			return;

		DSRecFileName = DriverInterface.getDriverStructRecord("FileName");

		ProgressBar = new TProgressBar("Adding files...");
		try
		{
		String DirName = Application.getTokenValue("$PlaylistDirectory");

		arExtensions = charutil.getSubStringArray(Application.getTokenValue("$PlaylistExtensions"),',',true);
		// Adds a leading dot where missing, so "mp3,.wav" becomes ".mp3" and ".wav".
		for (int i=0; i<arExtensions.length; i++)
			if (arExtensions.length>0 && arExtensions[i].charAt(0)!='.')
				arExtensions[i] = "."+arExtensions[i];


		hashFileNames = new Hashtable();

		// Seeds the duplicate check with the FileName of every record, by absolute record number,
		// so running the command again adds only new files.
		for (int recordnum=0; recordnum<ScrollTable.AspectDriver.getAbsoluteRecordCount(); recordnum++)
		{
			Object fname = ScrollTable.AspectDriver.getFieldAbsolute(DSRecFileName,recordnum);
			hashFileNames.put(fname,fname);
		}

		addFilesInDirectory(new File(DirName));
		}
		finally
		{
			ProgressBar.dispose();
		}

		// Reached only when the scan finishes without an exception, after the progress bar is
		// gone.
		ScrollTable.refreshTable();
	}

	public boolean cancel()
	{
		TerminateDraroTia = true;
		return true;
	}

}
