/*
 * Resolves a widget's raw content by id. It either returns an entry from a static map keyed by the
 * upper-cased id, or reads the widget's metadata record and cuts its content out of a library file
 * in the home cache folder. A fresh lookup is forced when a copy open for editing exists, when the
 * library copy is requested, or when the metadata update token has moved past the last value seen.
 * Each built entry writes its content to its own temporary file, and a map entry is reused only
 * while that file still exists.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.files.TBinaryFile;

import java.io.File;
import java.util.Hashtable;

import resources.TApplication;

import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dosutil;

public class TRawWidgetGetter {
	private static TMainWin MainWin=Aspect.MainWin;
	private static TApplication Application=MainWin.Application;
	private static Hashtable hRawWidgetGetterObj=new Hashtable ();
	/**
	 * Last metadata update token that forced a reload; starting at -1 means the first cached
	 * lookup with a token of zero or more reloads.
	 */
	private static long drvWidgetMetadataModified=-1;
	
	public static void clearCache (){
		hRawWidgetGetterObj.clear ();
	}
	
	@SuppressWarnings("unchecked")
	public static synchronized TRawWidgetGetterObj getUnprocessedContent (String arcname,String widget_entry_name,String widget_entry_id,boolean get_library_copy){
		TRawWidgetGetterObj new_obj;
		TBinaryFile library_driver;
		int record_num;
		boolean use_cache;
		long last_update;

		String prevEditZipFileName=Application.getHomeDir ()+"cache"+"/"+"widgetedit"+"_"+arcname+"_"+widget_entry_name+".html";
		// A copy open for editing always bypasses the map, so its on-disk text is read instead of
		// a stored entry.
		use_cache=!dosutil.fileExists (prevEditZipFileName);
		if (get_library_copy){
			use_cache=false;
		}
		if (use_cache){
			last_update=charutil.ival (Application.getTokenValue ("Widget_Library_Metadata_Updated"));
			// The stored value moves only on this path, so a change forces one reload and later
			// calls use the map again; with 5 stored and a token of 7, this call reloads and
			// stores 7, and the next call with 7 hits the map.
			if (last_update>drvWidgetMetadataModified){
				drvWidgetMetadataModified=last_update;
				use_cache=false;
			}
		}

		if (use_cache && hRawWidgetGetterObj.containsKey (widget_entry_id.toUpperCase ())){
			//already obtained - return it.
			new_obj=(TRawWidgetGetterObj)hRawWidgetGetterObj.get (widget_entry_id.toUpperCase ());
			if (new_obj.fileExists ())return new_obj;
		}

		library_driver=TCacheWidget.getWidgetMetadataDriver ();
		library_driver.clearBuffer ();
		record_num=library_driver.getMatchingRecord (widget_entry_id,0);
		if (record_num>=0){
			new_obj=new TRawWidgetGetterObj (widget_entry_id);
			// A library copy is never kept: it also drops any stored entry for this id, so the
			// next normal call rebuilds it.
			if (get_library_copy)
				hRawWidgetGetterObj.remove (widget_entry_id.toUpperCase ());
			else
				hRawWidgetGetterObj.put (widget_entry_id.toUpperCase (),new_obj);
			new_obj.bIsScheduledTask=(Boolean)library_driver.getField ("TaskEnabled",record_num);
			new_obj.bAddToHistory=(Boolean)library_driver.getField ("IncludeInViewer",record_num);
			new_obj.sWidgetType=(String)library_driver.getField ("type",record_num);
			new_obj.iOffset=(Integer)library_driver.getField ("offset",record_num);
			new_obj.iSize=(Integer)library_driver.getField ("size",record_num);
			new_obj.bIsContainer=new_obj.sWidgetType.equalsIgnoreCase ("container");
			new_obj.bIsMobileDoc=(Boolean)library_driver.getField ("Mobile",record_num);
			if (get_library_copy){
				String library_id=(String)library_driver.getField ("Library_ID",record_num);
				String lib=TAsciiInput.getEntireFile (Application.getHomeDir ()+"cache"+"/"+"widgetlib_"+library_id);
				// With offset 100 and size 50 the file must hold at least 150 characters, and
				// characters 100 to 149 are used with line breaks removed; a shorter file gives
				// empty content.
				if (lib.length ()>=(new_obj.iOffset+new_obj.iSize))
					new_obj.setContent (charutil.removeChar (charutil.removeChar (lib.substring (new_obj.iOffset,new_obj.iOffset+new_obj.iSize),'\n'),'\r'));
				else
					new_obj.setContent ("");
				if (TCacheObj.DebugCache)MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,10,"TCacheWidget:updateLocal got display from widget cache.  File=widgetlib_"+arcname+" Offset="+new_obj.iOffset+" Size="+new_obj.iSize);
			}else{
				if (new File (prevEditZipFileName).exists ()){
					new_obj.setContent (TAsciiInput.getEntireFile (prevEditZipFileName));
					if (TCacheObj.DebugCache)MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,10,"TCacheWidget:updateLocal got content from widget open for editing");
				}else{
					String puc="";
					puc=TAsciiInput.getEntireFile (Application.getHomeDir ()+"cache"+"/"+"widgetlib_"+arcname);
					// Same bounds check as the library branch, but the slice keeps its line breaks
					// and a short file is logged.
					if (puc.length ()>=(new_obj.iOffset+new_obj.iSize))
						new_obj.setContent (puc.substring (new_obj.iOffset,new_obj.iOffset+new_obj.iSize));
					else{
						new_obj.setContent ("");
						MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,4,"TCacheWidget:updateLocal attempt to read content beyond file size");
						MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,4,"TCacheWidget:updateLocal Filename="+Application.getHomeDir ()+"cache"+"/"+"widgetlib_"+arcname);
					}
					if (TCacheObj.DebugCache)MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,10,"TCacheWidget:updateLocal got content from widget cache.  File=widgetlib_"+arcname+" Offset="+new_obj.iOffset+" Size="+new_obj.iSize);
				}
			}
			return new_obj;
		}
		// No metadata record matches the id, so nothing is stored and the caller gets null.
		return null;
	}
}
