/*
 * Holds one widget's metadata fields and keeps its content in a temporary file named from a
 * checksum of the id, so content is written by setContent and read back by getContent rather than
 * held in memory.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.RandomAccessFile;

import utility.TFile;
import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;

public class TRawWidgetGetterObj {
	String Filter="",sWidgetType;
	boolean bIsScheduledTask,bAddToHistory,bIsMobileDoc;
	int iOffset,iSize;
	boolean bIsContainer;
	
	TRawWidgetGetterObj (String Filter){
		bIsMobileDoc=false;
		bIsScheduledTask=false;
		bAddToHistory=false;
		this.Filter=Filter;
		this.sWidgetType="";
		this.iOffset=0;
		this.iSize=0;
		this.bIsContainer=false;
	}
	
	public String getID (){
		StringBuilder stripped_id;
		char c;
		int i;

		stripped_id=new StringBuilder ();
		for (i=0;i<Filter.length ();i++){
			c=Filter.charAt (i);
			// Only ASCII letters, digits and spaces feed the checksum, so ids such as "ab-c" and
			// "abc" share one file.
			if ((c>='0' && c<='9') || (c>='A' && c<='Z') || (c>='a' && c<='z') || c==' ')stripped_id.append (c);
		}
		return charutil.crc (stripped_id.toString ());
	}

	public String getFilename (){
		StringBuilder sbuf;
		TMainWin win;
		
		win=Aspect.MainWin;
		sbuf=new StringBuilder ();
		sbuf.append (win.Application.getTemporaryFiles ());
		sbuf.append (getID ());
		sbuf.append (".$$$");
		return sbuf.toString ();
	}
	
	public boolean fileExists (){
		return dosutil.fileExists (getFilename ());
	}

	public void setContent (String sContent){
		byte bData[];
		TFile f;
		int i;
		String fname;
		RandomAccessFile obj;
		
		bData=new byte[sContent.length ()];
		// Each character is cast to a byte, keeping only its low eight bits, so characters above
		// 255 are not stored as they were.
		for (i=0;i<sContent.length ();i++)bData[i]=(byte)sContent.charAt (i);
		try{
			fname=getFilename ();
			f=new TFile (fname);
			f.validatePathToFile (true);
			// Deleting first keeps a shorter content from leaving old trailing bytes; "rwd" mode
			// writes content changes synchronously to storage.
			f.delete ();
			obj=new RandomAccessFile (fname,"rwd");
			obj.write (bData);
			obj.close ();
		}catch (Exception e){
			Aspect.MainWin.appendToLog ("TRawWidgetGetterObj","setContent",Thread.currentThread (),null,4,"setContent: widget content could not be written: "+Filter+" Filename="+getFilename ()+" Error="+e.toString ());
		}
	}
	public String getContent (){
		// A missing file is logged and returns an empty string, the same result as empty content.
		if (!fileExists ()){
			Aspect.MainWin.appendToLog ("TRawWidgetGetterObj","getContent",Thread.currentThread (),null,4,"getContent: widget content not found: "+Filter+" Filename="+getFilename ());
			return "";
		}
		return TAsciiInput.getEntireFile (getFilename ());
	}
}
