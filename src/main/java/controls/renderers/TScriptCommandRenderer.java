/*
 * Shows one script line per cell as an HTML label. Lines starting with "//" are shown as styled
 * comments. Any other line is cut into tokens by getWord, and each token is escaped and colored:
 * quoted strings blue, flow-control keywords green bold, and names found in the application
 * function table black bold. The colored result is then checked for balanced quotes and
 * parentheses and for commas inside quotes. If the check fails, the coloring is stripped and the
 * whole line turns red. Alignment, an "Indent" renderer parameter and an optional icon come from
 * the column's TDriverStructRecord. The icon name is evaluated as a per-row formula.
 */
package controls.renderers;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.imageutil;

/**
 Renderer for a Table cell that contains a String

*/

public class TScriptCommandRenderer implements TableCellRenderer 
	{
    private TMainWin   MainWin		= Aspect.MainWin;
    private boolean      Debug	      = TMainWin.Application.getTokenValueAsBool("DebugTScriptCommandRenderer");
    JLabel				label;
	TAspectDriver		AspectDriver;
	boolean				isBordered;
	Border				unselectedBorder		= null;
	Border				selectedBorder			= null;
	/**
	 * Looked up with the upper-cased token, so only keys stored in upper case can match.
	 */
	Hashtable			hashFunctions			= null;
	/**
	 * Keywords are held in upper case and compared against the upper-cased token.
	 */
	ArrayList			arFlowControl			= null;
	static int			cPaints					= 0;
    boolean				IsHtml					= false;
	
	public TScriptCommandRenderer(boolean ib, TAspectDriver aspectdriver, boolean isHtml) {
		super();
		isBordered=ib;
		AspectDriver=aspectdriver;
		IsHtml=isHtml;
		label=new JLabel();
		hashFunctions=TMainWin.Application.AppFunction.getFunctionNames();
		arFlowControl=new ArrayList();
		arFlowControl.add("IF");
		arFlowControl.add("ELSE");
		arFlowControl.add("ENDIF");
		arFlowControl.add("ELSEIF");
		arFlowControl.add("DO");
		arFlowControl.add("LOOP");
		arFlowControl.add("WHILE");
		arFlowControl.add("ENDWHILE");
		arFlowControl.add("EXIT");
	}
	/**
	 * Copies the next token from the front of sbSrc into sbResults without removing it; the caller
	 * deletes the consumed characters. A token is a run of letters and digits, plus everything
	 * between double quotes. Returns false only when sbSrc is empty. Example: "IF x>1" yields
	 * "IF", " ", "x", ">", "1" on successive calls. The input "\"a b\",c" yields "\"a b\"" first,
	 * because the space inside the quotes is kept.
	 */
	public boolean getWord(StringBuilder sbResults,StringBuilder sbSrc) {
		char ch;
		boolean finished=false,inquote=false;
		sbResults.setLength(0);
		if (sbSrc.length()==0) return false;
		for (int x=0;!finished && x<sbSrc.length();x++) {
			ch=sbSrc.charAt(x);
			// The loop condition then stops the scan, so the delimiter itself is not appended.
			if (!inquote && !charutil.isAlpha(ch) && !charutil.isNumeric(ch) && ch!='"') {finished=true;continue;}
			if (ch=='"') inquote=!inquote;
			sbResults.append(ch);
		}
		// When the first character is a delimiter, it becomes a one-character token, so the caller
		// always advances and the loop ends.
		if (sbResults.length()==0) sbResults.append(sbSrc.charAt(0));
		return true;
	} // public boolean getWord(StringBuilder sbResults,StringBuilder sbSrc) {
	public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Border border=null;
		StringBuilder	sbWork=new StringBuilder();
		// reset the renderer
		label.setText("");
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setOpaque(true);
		if (isSelected) label.setBackground(((TScrollTable)table).colorSelectionBackground);
		else label.setBackground(((TScrollTable)table).colorTableBackground);
		label.setIcon(null);

		// get record
		TDriverStructRecord dsr = AspectDriver.getDriverStructRecord(table.convertColumnIndexToModel(column));
		if (dsr!=null) {
			TFormulaEvaluator fe = AspectDriver.getFormulaEvaluator();
			if (value instanceof String) {
				String val=(String)value;
				sbWork.setLength(0);
				sbWork.append(val);
				// "&", "<" and ">" are replaced by entity text padded with spaces, so the comment
				// text cannot be read as HTML markup.
				if (val.startsWith("//")) { // comment
					charutil.replaceAllSubstrings(sbWork,sbWork,"&"," &amp ");
					charutil.replaceAllSubstrings(sbWork,sbWork,"<"," &lt ");
					charutil.replaceAllSubstrings(sbWork,sbWork,">"," &gt ");
					// "///" is tested first because such lines also start with "//".
					if (val.startsWith("///")) label.setText("<html><font color=purple><b>"+sbWork.toString()+"</b></html>");
					else label.setText("<html><font color=navy><b><i>"+sbWork.toString()+"</i></b></html>");
				} else { // regular line, parse, color code and serve
					String word;
					int x;
					StringBuilder sbOutput=new StringBuilder(),sbWord=new StringBuilder();
					while (getWord(sbWord,sbWork)) {
						// The raw token length is saved before escaping, because escaping makes
						// sbWord longer. Only the consumed source characters may be deleted at the
						// end.
						x=sbWord.length();
						// escape & < and >
						charutil.replaceAllSubstrings(sbWord,sbWord,"&"," &amp ");
						charutil.replaceAllSubstrings(sbWord,sbWord,"<"," &lt ");
						charutil.replaceAllSubstrings(sbWord,sbWord,">"," &gt ");
						// don't change the case of word, color it
						word=sbWord.toString().toUpperCase();
						if (word.length()>0 && word.charAt(0)=='"' && word.charAt(word.length()-1)=='"') { // quoted word
							sbOutput.append("<font color=blue>"+sbWord.toString()+"</font>");
						} else if (arFlowControl.contains(word)) { // flow control
							sbOutput.append("<b><font color=green>"+sbWord.toString()+"</b>");
						} else if (hashFunctions.containsKey(word)) {
							sbOutput.append("<b><font color=black>"+sbWord.toString()+"</b>");
						} else {
							sbOutput.append(sbWord.toString());
						}
						sbWork.delete(0,x);
					} // while (getWord(sbWord,sbWork)) {
					// analyze sbOutput
					String colorPrefix="";
					int a,b,c;
					boolean b1=false,b2=false;
					a=0;b=0;c=0;
					// Scans the generated HTML: it counts quotes and both kinds of parenthesis,
					// and toggles b2 to track whether the scan is inside a quoted string.
					for (x=0;x<sbOutput.length();x++) switch(sbOutput.charAt(x)) {
						case '"':	a++;b2=!b2;break;
						case ',' :	if (b2) b1=true;break; // comma within a quoted string
						case '(' :	b++;break; // parentheses left
						case ')' :	c++;break; // parentheses right
					} // switch(sbOutput.charAt(x)) {
					// Fails on any comma inside quotes, on an unequal count of "(" and ")", or on
					// an odd quote count. Example: CALL(x has one "(" and no ")", so it turns red.
					// PRINT("a,b") balances, but its quoted comma turns it red too.
					if (b1 || b!=c || a/2.0!=Math.floor(a/2.0)) {
						// The color and bold tags are removed, so the single red font prefix
						// colors the whole line.
						colorPrefix="<font color='red'>";
						charutil.replaceAllSubstrings(sbOutput,sbOutput,"<font color=blue>","");
						charutil.replaceAllSubstrings(sbOutput,sbOutput,"<font color=green>","");
						charutil.replaceAllSubstrings(sbOutput,sbOutput,"<font color=black>","");
						charutil.replaceAllSubstrings(sbOutput,sbOutput,"</font>","");
						charutil.replaceAllSubstrings(sbOutput,sbOutput,"<b>","");
						charutil.replaceAllSubstrings(sbOutput,sbOutput,"</b>","");
					}
					label.setText("<html>"+colorPrefix+sbOutput.toString()+"</html>");
				} // if... else
			}
			
			// horizontal
			switch(dsr.RendererHorzLabelPosition) {
				// Unlike the numeric renderer, Auto falls through to left alignment here.
				case 0 : // Auto
				case 1 : // Left
					label.setHorizontalAlignment(JLabel.LEFT); break; 
				case 2 : label.setHorizontalAlignment(JLabel.RIGHT) ; break; // Right
				case 3 : label.setHorizontalAlignment(JLabel.CENTER); break; // Center
				case 4 : label.setHorizontalAlignment(JLabel.LEADING); break; // Leading
				case 5 : label.setHorizontalAlignment(JLabel.TRAILING); break; // Tailing
				}
			// vertical
			switch(dsr.RendererVertLabelPosition) {
				case 0 : // Auto
				case 3 : label.setVerticalAlignment(JLabel.CENTER); break; // Center
				case 1 : label.setVerticalAlignment(JLabel.TOP); break; // Top
				case 2 : label.setVerticalAlignment(JLabel.BOTTOM); break; // Bottom
				}
			
			// get params
			if (dsr!=null && dsr.RendererParams.length()>0) {
				// Quotes are removed from the parameters, which are then split on "|", and each
				// piece on "=". For example, "Indent=16" gives the name "Indent" and the value
				// "16".
				String[] params=charutil.getSubStringArray(charutil.removeQuotes(dsr.RendererParams),'|',true),sa;
				int z;
				for (int x=0;x<params.length;x++) {
					sa=charutil.getSubStringArray(params[x],'=',true);
					if (sa.length>1) { // legit parm
						if (sa[0].equalsIgnoreCase("Indent")) {
							// The indent value is a formula evaluated per row, and its numeric
							// result is used as a left padding in pixels. If several Indent
							// entries appear, the last one wins.
							z=(int)TFormulaEvaluator.convertToNumber(fe.getFormulaValue(sa[1],AspectDriver.getAbsoluteDiskIndex(row),row));
							if (z<0) z=0; // disallow negative indents
							border=BorderFactory.createEmptyBorder(0,z,0,0);
						}
					}
				}
			} // if (dsr!=null && dsr.RendererParams.length()>0) {
			
			// Icon
			if (dsr.RendererIcon!=null && dsr.RendererIcon.length()>0) {
				// get name of icon field
				Image img=null;
				// The icon formula is evaluated against the row's absolute disk index and the view
				// row. The scaled image is 95% of the row height.
				Object val=fe.getFormulaValue(dsr.RendererIcon,AspectDriver.getAbsoluteDiskIndex(row),row);
				if (val!=null) {
					String filtered=TMainWin.Application.parse_tokens(TFormulaEvaluator.convertToString(val));
					img=imageutil.getScaledImage(getClass(),filtered,-1,(int)(table.getRowHeight()*0.95));
				}
				if (img!=null) {
					ImageIcon ii=new ImageIcon(img);
					if (ii!=null) {
						label.setIcon(ii);
						ii.setImageObserver(label);
					}
				}
				// Codes give the icon's side, so the text is placed on the opposite side.
				switch(dsr.RendererHorzIconPosition) {
					case 0 : // Auto
					case 1 : label.setHorizontalTextPosition(JLabel.RIGHT); break; // Left
					case 2 : label.setHorizontalTextPosition(JLabel.LEFT); break; // Right
					case 3 : label.setHorizontalTextPosition(JLabel.CENTER); break; // Center
					case 4 : label.setHorizontalTextPosition(JLabel.TRAILING); break; // Leading
					case 5 : label.setHorizontalTextPosition(JLabel.LEADING); break; // Tailing
				}
				// vertical alignment
				switch(dsr.RendererVertIconPosition) {
					case 0 : // Auto
					case 3 : label.setVerticalTextPosition(JLabel.CENTER); break; // Center
					case 1 : label.setVerticalTextPosition(JLabel.BOTTOM); break; // Top
					case 2 : label.setVerticalTextPosition(JLabel.TOP); break; // Bottom
				}
			}
		}
    	// Clearing the border when unbordered matters because the label is shared: a compound
    	// indent border from an earlier cell would otherwise remain.
    	if (isBordered) {
    		if (isSelected && !hasFocus) {
    			if (selectedBorder == null) {
    				selectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getSelectionBackground());
    			}
    			label.setBorder(selectedBorder);
    		} else {
    			if (unselectedBorder == null) {
    				unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getBackground());
    			}
    			label.setBorder(unselectedBorder);
    		}
    	} else label.setBorder(null);
    	// add the indent border
    	if (border!=null) label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(),border));
        return label;
	} // public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
} // public class TScriptCommandRenderer implements TableCellRenderer {
