/*
 * Splits container text into items and serves an item's content by id. It fills in __name__
 * property markers, decodes escape words, and expands $INCLUDE:name$ references to other items of
 * the same container. replaceIncludes drives the flow: each reference goes through getContent,
 * which finds the item with containsItem, and the result passes through replaceTokens before it
 * replaces the reference.
 */
package cache;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Enumeration;
import java.util.Hashtable;

import utility.charutil;

public class TWidgetContainer {
	private static TMainWin MainWin=Aspect.MainWin;
	StringBuilder sContent;
	String arContainerItem[]=null;
	
	public TWidgetContainer (String sContent){
		this.sContent=new StringBuilder (sContent);
		// Items are taken from the text with '^' between them, and each item holds '|'-separated
		// name=value fields.
		arContainerItem=charutil.getSubStringArray (this.sContent,'^',false);
	}
	
	public int containsItem (String id){
		int i,test_pos,vbar_pos;
		
		if (arContainerItem==null)return -1;
		for (i=0;i<arContainerItem.length;i++){
			// Only the first "ID=" in an item is checked, case-insensitively, and it must be
			// followed by '|'; an item "id=Header|content=..." matches the id "HEADER", and the
			// first matching index is returned.
			test_pos=arContainerItem[i].toUpperCase ().indexOf ("ID=");
			if (test_pos>=0){
				vbar_pos=arContainerItem[i].indexOf ('|',test_pos);
				if (vbar_pos>=0)
					if (arContainerItem[i].substring (test_pos+3,vbar_pos).equalsIgnoreCase (id))return i;
			}
		}
		return -1;
	}
	
	public String getContent (String item,Hashtable properties){
		StringBuilder sbuf;
		int j;
		String s;
		Enumeration vals;
		String key;
		
		j=containsItem (item);
		if (j<0){
			if (TCacheObj.DebugCache)MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,10,"TWidgetContainer:getContent could not locate item: "+item);
			return "";
		}
		sbuf=new StringBuilder (charutil.getParamValue (arContainerItem[j],"content",'|'));

		//Replace all properties marked __xxx__ where xxx is the property name with the values listed in the property object
		if (properties!=null){
			vals=properties.keys ();
			while (vals.hasMoreElements ()){
				key=(String)vals.nextElement ();
				s=(String)properties.get (key);
				//dont replace xxx with xxx... the values are considered part of the macro here
				if (s.toUpperCase ().indexOf (("__"+key+"__").toUpperCase ())<0)
					charutil.replaceAllSubstrings (sbuf,sbuf,"__"+key+"__",s);
			}
		}
		if (TCacheObj.DebugCache)MainWin.appendToLog ("TCacheWidget","update",Thread.currentThread (),null,10,"TWidgetContainer:getContent returns "+sbuf.length ()+" bytes for "+item);
		return sbuf.toString ();
	}
	
	public String replaceTokens (String s){
		StringBuilder sbuf;
		
		sbuf=new StringBuilder (s);
		
		// Each escape word has a slash form and a backslash form: "a//plus//b" and "a\\plus\\b"
		// (two backslashes each side) both become "a+b".
		charutil.replaceAllSubstrings (sbuf,sbuf,"//apos//","'");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//plus//","+");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//crlf//","\r\n");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//tab//","\t");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//quot//","\"");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//comma//",",");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//amp//","&");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//power//","^");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//pound//","#");
		charutil.replaceAllSubstrings (sbuf,sbuf,"//percent//","%");
		
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\apos\\\\","'");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\plus\\\\","+");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\crlf\\\\","\r\n");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\tab\\\\","\t");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\quot\\\\","\"");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\comma\\\\",",");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\amp\\\\","&");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\power\\\\","^");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\pound\\\\","#");
		charutil.replaceAllSubstrings (sbuf,sbuf,"\\\\percent\\\\","%");
		// The pipe escape uses tildes and is decoded last.
		charutil.replaceAllSubstrings (sbuf,sbuf,"~~pipe~~","|");
		
		return sbuf.toString ();
	}

	public String replaceIncludes (String content,Hashtable properties){
		StringBuilder code;
		int start,end,semi;
		String upper;
		
		code=new StringBuilder (content);
		upper=code.toString ().toUpperCase ();
		start=upper.indexOf ("$INCLUDE:");
		while (start>=0){
			// For "x$INCLUDE:Footer$y" the name is Footer, and the whole "$INCLUDE:Footer$" is
			// replaced by that item's content, or by nothing if no item has that id.
			end=upper.indexOf ("$",start+1);
			if (end>=0){
				semi=upper.indexOf (":",start+1);
				if (semi>=0 && semi<end){
					// Positions come from the upper-cased copy, but the name is cut from the
					// original text; getContent compares ids case-insensitively either way.
					code.replace (start,end+1,replaceTokens (getContent (code.substring (semi+1,end),properties)));
					upper=code.toString ().toUpperCase ();
					// The search restarts from the beginning, so references inside included
					// content are expanded as well.
					start=code.toString ().toUpperCase ().indexOf ("$INCLUDE:");
				}else{
					//Bad include - dont check for it again or this loops forever
					start=-1;
				}
			}else{
				//Bad include - dont check for it again or this loops forever
				start=-1;
			}
		}
		return code.toString ();
	}
}
