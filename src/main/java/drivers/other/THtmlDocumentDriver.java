/*
 * Exposes an HTML file as a table in which each record is one tag found by THtmlParser, and lets
 * callers edit the file through that table. makeEditableFile parses the file named by FileName and
 * must run before any other call, because the parser field stays null until then. getField maps a
 * field ID onto an attribute of the tag at the record's position. putField takes a packed
 * submitProperties string, edits the raw file text at the character offsets the parser recorded,
 * writes the text back and can store a timestamped copy. Offsets come from the last parse, so they
 * describe the file as it was at that moment.
 */
package drivers.other;

import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.html.THtmlParser;
import utility.html.TParseHtmlTag;

public class THtmlDocumentDriver extends TAbstractDriver {

	/**
	 * Parser holding the tags of the last parse; it is null until makeEditableFile runs and is
	 * shared by getRecordCount, getField and putField for tag lookups and file offsets.
	 */
	private THtmlParser HtmlParser = null;

	public THtmlDocumentDriver(TApplication Application, TAppDriversObject AppDriversObj, int runMode, boolean IsWrappedDriver) {
		super(Application, AppDriversObj, runMode, IsWrappedDriver);
		
		// The structure is chosen by the driver object's StructureIndex, and the formula evaluator
		// built on it serves calculated fields in getField.
		DriverStruct = new TDriverStruct(Application, AppDriversObj.StructureIndex.toString());
		
		FormulaEvaluator = new TFormulaEvaluator(
				TMainWin.Application,
				DriverStruct,
				this);
	
	}	
		
	public void dispose() 
	{	
	}

	
	/**
	 * Reparses the whole file on each call, replacing the earlier parser and its tag list; it
	 * always returns 0, and any IOException raised while parsing reaches the caller.
	 */
	public int makeEditableFile() throws IOException {
		HtmlParser = new THtmlParser(this.FileName);
		HtmlParser.parseDocument();
		return 0;
    }
	
	/**
	 * One record per parsed tag, so this count also decides what putField treats as an existing
	 * tag: a record number at or past it means insert.
	 */
	public int getRecordCount() {
		return HtmlParser.getTagCount();
	}


    /**
     * Resolves the ID to a structure record first; an unknown ID gives a null record and therefore
     * a null result.
     */
    public Object getField(String ID, int Record) {
    	Object PhObj = null;
    	
        PhObj = getField(DriverStruct.getField(ID), Record);
    	    
    	return PhObj;
    }

    /**
     * Returns null for a null structure record or a record number with no tag. Calculated fields
     * go through the formula evaluator. Other IDs are matched case-insensitively to tag
     * attributes, and an ID that matches none yields null.
     */
    public Object getField(TDriverStructRecord rec, int Record) {
    	
        if (rec == null)  {
            return null;
        }
        
        Object obj = null;

        TParseHtmlTag Tag = HtmlParser.getTag(Record);
        
        if (Tag == null) {
        	return null;
        }

        if (rec.IsCalculated) {
            obj = calculateField(rec, Record);
        } else {

			if (rec.ID.equalsIgnoreCase("TagType")) {
				return Tag.getTagType();
	    	} else if (rec.ID.equalsIgnoreCase("Properties")) {
	    		return Tag.getProperties("");
	    	} else	if (rec.ID.equalsIgnoreCase("Properties_Html")) {
	    		return Tag.getPropertiesHtml();
			} else if (rec.ID.equalsIgnoreCase("Text")) {
	    		return Tag.getText();
			} else if (rec.ID.equalsIgnoreCase("IndexStart")) {
	    		// Start and end are character offsets into the file text; putField treats the end
	    		// offset as inclusive.
	    		return new Integer(Tag.getStartIndex());
			} else if (rec.ID.equalsIgnoreCase("IndexEnd")) {
	    		return new Integer(Tag.getEndIndex());
			} else if (rec.ID.equalsIgnoreCase("LineNumber")) {
	    		return new Integer(Tag.LineNumber);
			} else if (rec.ID.equalsIgnoreCase("Indent_Count")) {
	    		// Negative indents are reported as 0, so an indent of -1 reads as 0.
	    		return new Integer(Math.max(Tag.getIndent(), 0));
			} else if (rec.ID.equalsIgnoreCase("IsClosed")) {
	    		return new Boolean(Tag.isClosed());
			} else if (rec.ID.equalsIgnoreCase("IsClosingTag")) {
	    		return new Boolean(Tag.isClosingTag());
			} else if (rec.ID.equalsIgnoreCase("MemberOf")) {
	    		return Tag.getMemberOf();
			} else if (rec.ID.equalsIgnoreCase("ParentTag")) {
	    		return new Integer(Tag.ParentTag);
			} else if (rec.ID.equalsIgnoreCase("HasMembers")) {
	    		return new Boolean(Tag.HasMembers);
			} else if (rec.ID.equalsIgnoreCase("IsBlockStart")) {
	    		return Tag.IsBlockStart;
			} else if (rec.ID.equalsIgnoreCase("IsAspectTag")) {
	    		return new Boolean(Tag.isAspectTag());
			} else if (rec.ID.equalsIgnoreCase("IncludeType")) {
	    		return Tag.getIncludeType();
			} else if (rec.ID.equalsIgnoreCase("formatOutput")) {
	    		return Tag.getFormattedOutput();
			} else if (rec.ID.equalsIgnoreCase("BlockContent")) {
	    		return HtmlParser.getBlockContent(Record);
			} else if (rec.ID.equalsIgnoreCase("IsExpressionInclude")) {
	    		return new Boolean(Tag.isExpressionInclude());
			} else if (rec.ID.equalsIgnoreCase("IsFileInclude")) {
	    		return new Boolean(Tag.isFileInclude());
			} else if (rec.ID.equalsIgnoreCase("IsDriverInclude")) {
	    		return new Boolean(Tag.isDriverInclude());
			} else if (rec.ID.equalsIgnoreCase("IsScriptInclude")) {
	    		return new Boolean(Tag.isScriptInclude());
			} else if (rec.ID.equalsIgnoreCase("IsWidgetInclude")) {
	    		return new Boolean(Tag.isWidgetInclude());
			} else if (rec.ID.equalsIgnoreCase("IsConstantInclude")) {
	    		return new Boolean(Tag.isConstantInclude());
			} else if (rec.ID.equalsIgnoreCase("IsTableElement")) {
	    		return new Boolean(Tag.getIsTableElement());
			} else if (rec.ID.equalsIgnoreCase("IsHeadElement")) {
	    		return new Boolean(Tag.getIsHeadElement());
			} else if (rec.ID.equalsIgnoreCase("IsBodyElement")) {
	    		return new Boolean(Tag.getIsBodyElement());
			} else if (rec.ID.equalsIgnoreCase("IsScriptElement")) {
	    		return new Boolean(Tag.getIsScriptElement());
			} else if (rec.ID.equalsIgnoreCase("ErrNoOpeningTag")) {
	    		return new Boolean(Tag.getErrNoOpeningTag());
			} else if (rec.ID.equalsIgnoreCase("ErrWrongIndent")) {
	    		return new Boolean(Tag.ErrWrongIndent);
			} else if (rec.ID.equalsIgnoreCase("ErrNotClosed")) {
	    		return new Boolean(Tag.ErrNotClosed);
			} else if (rec.ID.equalsIgnoreCase("PropComment")) {
	    		return Tag.getProperty("comment");
			} else if (rec.ID.equalsIgnoreCase("propInterval")) {
	    		return Tag.getProperty("interval");
			} else if (rec.ID.equalsIgnoreCase("propURL")) {
	    		return Tag.getProperty("url");
			} else if (rec.ID.equalsIgnoreCase("propStyle")) {
	    		return Tag.getProperty("style");
			} else if (rec.ID.equalsIgnoreCase("propSrc")) {
	    		return Tag.getProperty("src");
			} else if (rec.ID.equalsIgnoreCase("propWidth")) {
	    		return Tag.getProperty("width");
			} else if (rec.ID.equalsIgnoreCase("propHeight")) {
	    		return Tag.getProperty("height");
			} else if (rec.ID.equalsIgnoreCase("propForSpan")) {
	    		// Fixed property sets pass a pipe-separated list of names to getProperties; span
	    		// and div use the same list.
	    		return Tag.getProperties("interval|url|style");
			} else if (rec.ID.equalsIgnoreCase("propForDiv")) {
	    		return Tag.getProperties("interval|url|style");
			} else if (rec.ID.equalsIgnoreCase("propForImg")) {
	    		return Tag.getProperties("src|width|height");
	
			} else if (rec.ID.toUpperCase().startsWith("PROPEXPRESSION")) {
	    		return Tag.getProperty(rec.ID.substring("propExpression".length()));
			} else if (rec.ID.toUpperCase().startsWith("PROPFILE")) {
	    		return Tag.getProperty(rec.ID.substring("propFile".length()));
			} else if (rec.ID.toUpperCase().startsWith("PROPDRIVER")) {
	    		return Tag.getProperty(rec.ID.substring("propDriver".length()));
			} else if (rec.ID.toUpperCase().startsWith("PROPSCRIPT")) {
	    		return Tag.getProperty(rec.ID.substring("propScript".length()));
			} else if (rec.ID.toUpperCase().startsWith("PROPWIDGET")) {
	    		return Tag.getProperty(rec.ID.substring("propWidget".length()));
			} else if (rec.ID.toUpperCase().startsWith("PROPCONSTANT")) {
	    		return Tag.getProperty(rec.ID.substring("propConstant".length()));
			}
       }

        // Reached only for calculated fields or unmatched IDs, and for unmatched IDs obj is still
        // null.
        return obj;
    }
    
    /**
     * Synchronized on this driver, so concurrent table reads run one at a time; otherwise it is
     * identical to getField.
     */
    public synchronized Object getFieldForTable(TDriverStructRecord rec, int Record) {
        return getField(rec, Record);
    }

    /**
     * Only the ID submitProperties does anything, and every path returns 0. obj is a
     * pipe-separated list of name=value items, such as InsertBefore=120|InsertTagType=div|style=x,
     * where keyword items steer the edit and the other items are tag properties.
     */
    public int putField(String ID, int Record, Object obj) {
		int Err = 0;
    	// A nonzero value turns on the console traces below.
    	int debug = 0;

		if (ID.equalsIgnoreCase("submitProperties")) {
			if (debug != 0)
				System.out.println("putField: ID=" + ID + " Record=" + Record + " Obj=" + obj);
			// Keywords are wrapped in pipes so the lookup below matches whole names only; INSERT
			// alone finds no |INSERT| entry.
			String KeyWords = "|INSERTBEFORE|INSERTTAGTYPE|INSERTTAGSUBTYPE|FORMSUBMISSION|BACKUPFILENAME|DELETETAG|";
			
			TParseHtmlTag Tag = HtmlParser.getTag(Record);

            // Parse the list into String_Value pairs:
			String [] arTemp = charutil.getSubStringArray((String) obj,'|',false);
			// An empty list leaves the file untouched.
			if (arTemp == null || arTemp.length == 0) {
				return 0;
			}
			
			String [] arProps;
			String Props = "";
			String BackupName = "";
			String InsertTagType ="";
			String InsertTagSubType ="";
			int InsertIndex = 0;
			boolean IsFormSubmission = false;
			boolean DeleteTag = false;
			
			for (int j = 0; j < arTemp.length; j++) {
				if (debug != 0)
					System.out.println("arTemp[" + j + "]=" + arTemp[j]);
				
				String [] arElem = charutil.getSubStringArray(arTemp[j], '=', false);
				if (arElem == null || arElem.length == 0) {
					continue;
				}
				
				// Keywords:
				if (KeyWords.indexOf("|" + arElem[0].toUpperCase() + "|") >= 0) {
					// InsertBefore gives the character offset used when inserting. InsertTagType
					// and InsertTagSubtype pass through removeQuotes, while BackupFilename is kept
					// exactly as given. FormSubmission and DeleteTag only need the name to be
					// present.
					if (arElem[0].equalsIgnoreCase("InsertBefore")) {
						InsertIndex = charutil.ival(charutil.removeQuotes(arElem[1]));
					} else if (arElem[0].equalsIgnoreCase("InsertTagType")) {
						InsertTagType = charutil.removeQuotes(arElem[1]);
					} else if (arElem[0].equalsIgnoreCase("InsertTagSubtype")) {
						InsertTagSubType = charutil.removeQuotes(arElem[1]);
					} else if (arElem[0].equalsIgnoreCase("BackupFilename")) {
						BackupName = arElem[1];
					} else if (arElem[0].equalsIgnoreCase("FormSubmission")) {
						IsFormSubmission = true;
					} else if (arElem[0].equalsIgnoreCase("DeleteTag")) {
						DeleteTag = true;
					}
						
				// IsProperty
				} else {
					// Non-keyword items are rejoined with '|' in their original order, so Props
					// ends up as, for example, style=x|class=y.
					if (Props.length() > 0) {
						Props += "|";
					}
					Props += arTemp[j];
				}
			}
			
			// A null split result becomes an empty array, so the loops below need no null check.
			arProps = charutil.getSubStringArray(Props, '|', false);
			if (arProps == null) {
				arProps = new String[0];
			}
			if (debug != 0) {
				System.out.println("Obj: " + obj);
				System.out.println("Props: " + Props);
				System.out.println("BackupName: " + BackupName);
				System.out.println("InsertTagType: " + InsertTagType);
				System.out.println("InsertTagSubType: " + InsertTagSubType);
				System.out.println("InsertIndex: " + InsertIndex);
				System.out.println("DeleteTag: " + DeleteTag);
				if (arProps == null || arProps.length == 0) {
					System.out.println("arProps is empty");
				} else {
					for (int j = 0; j < arProps.length; j++) {
						System.out.println("Prop[" + j + "]=" + arProps[j]);
					}
				}
			}

			// The edit works on the full file text read from the parser's URL, and the whole text
			// is written back afterwards.
			TAsciiInput AsciiInput = new TAsciiInput(HtmlParser.getUrl());
			
			StringBuilder Content = new StringBuilder(new String(AsciiInput.get_entire_file()));
			
			AsciiInput.dispose();
			
			// Any record number at or past the tag count selects insertion at InsertIndex instead
			// of editing an existing tag.
			if (Record >= HtmlParser.getTagCount()) {
				// INSERT CONTENT
				if (InsertTagType.length() == 0) {
					// INSERT TEXT
					StringBuilder ReplacementString = new StringBuilder();
					// Without a tag type, the property items are inserted as raw text and
					// concatenated with no separator, so items a and b become ab.
					for (int j = 0; j < arProps.length; j++) {
						ReplacementString.append(arProps[j]);
					}
					
					if (debug != 0) {
						System.out.println("Inserting at index: " + InsertIndex + " " + ReplacementString);
					}
					Content.insert(InsertIndex, ReplacementString.toString());
				} else {
					// INSERT TAG
					TParseHtmlTag TmpTag = new TParseHtmlTag(InsertTagType);
					
					// Subtype
					if (InsertTagSubType.trim().length() > 0 && InsertTagSubType.toUpperCase().indexOf("__NEWTAGSUBTYPE__") < 0) {
						// The subtype becomes the type property unless it is blank or contains the
						// placeholder __NEWTAGSUBTYPE__ in any letter case.
						TmpTag.setProperty("type", InsertTagSubType);
					}
				
					// A property with a non-empty value after removeQuotes is set with that value.
					// Otherwise only names accepted by isSimpleProperty are added, with an empty
					// value, and the rest are dropped.
					for (int j = 0; j < arProps.length; j++) {
						String [] arProp = charutil.getSubStringArray(arProps[j], '=', false);
						if (arProp != null && arProp.length > 1 && charutil.removeQuotes(arProp[1]).length() > 0) {
							TmpTag.setProperty(arProp[0], arProp[1]);
						} else if (TParseHtmlTag.isSimpleProperty(arProp[0])) {
							TmpTag.setProperty(arProp[0], "");							
						}
					}
					
					// get Content for new tag
					String ReplacementString = TmpTag.getFormattedOutput();
					
					// Append closing Tag, except for some tags like simple tags (input) and Aspect tags
					if (TmpTag.isAspectTag() || TmpTag.isSimpleTag()) {

					} else {
						// Aspect tags and simple tags get no closing tag; any other type, such as
						// div, gets </div> appended after the formatted tag.
						ReplacementString += "</" + TmpTag.getTagType() + ">";
					}
					
					if (debug != 0) {
						System.out.println("Inserting at index: " + InsertIndex + " " + ReplacementString);
					}
					Content.insert(InsertIndex, ReplacementString);
				}
			// Delete TAG
			} else if (DeleteTag) {
				// The deleted span starts at the tag's start offset and first ends at its
				// inclusive end offset.
				int PhysicalIndex = (Integer) getField("DiskIndex", Record);
				
				int s = Tag.getStartIndex();
				int e = Tag.getEndIndex();
				
				// Extend the deleted range over the tag's members
				for (int j = 0; j < HtmlParser.getTagCount(); j++) {
					TParseHtmlTag TmpTag = HtmlParser.getTag(j);
					// MemberOf is matched as a pipe-separated list, with both sides padded by '|'
					// so that index 1 does not match 12; the last matching tag in parser order
					// sets the end of the span.
					if (("|" + TmpTag.getMemberOf() + "|").indexOf("|" + Integer.toString(PhysicalIndex) + "|") >= 0) {
						e = TmpTag.getEndIndex();
					}
				}
				
				if (debug != 0) {
					System.out.println("Delete: " + Content.substring(s,e + 1));
				}
				// The end is increased by one because end offsets are inclusive; a start of 10 and
				// an end of 19 removes 10 characters.
				Content.replace(s, e + 1, "");
			} else {
				// A text record is replaced by the value part of Props, split on '=' with the true
				// option; with fewer than two parts the text stays as it was.
				if (Tag.isText()) {
					if (debug != 0) {
						System.out.println("Replacing:");
						System.out.println(Content.substring(
								Tag.getStartIndex(),
								Tag.getEndIndex() + 1));
						System.out.println(Props);
					}	
					
					String [] arProp = charutil.getSubStringArray(Props, '=', true);
					if (arProp != null && arProp.length > 1) {
						Content.replace(
								Tag.getStartIndex(),
								Tag.getEndIndex() + 1,
								arProp[1]);
					}
				} else {
					if (arProps != null) {
		                for (int j = 0; j < arProps.length; j++) {
							// Each item updates the in-memory tag: a bare name sets an empty
							// value, name=value sets that value, and an item with more parts, such
							// as a=b=c, only prints a message.
							String [] arProp = charutil.getSubStringArray(arProps[j], '=', false);
							if (arProp == null) {
								continue;
							} else if (arProp.length == 1) {
								Tag.setProperty(arProp[0], "");
							} else if (arProp.length == 2) {
								Tag.setProperty(arProp[0], arProp[1]);
							} else {
								System.out.println("Wrong number of property elements in tag: " + arProps[j]);
							}

							
							if (arProp == null || arProp.length != 2) {
								continue;
							}
		                }
					}
	                	
					// The tag is rebuilt from its updated properties and replaces its old span,
					// from the start offset through the end offset inclusive.
					String ReplacementString = Tag.getFormattedOutput();
					
					if (debug != 0) {
						System.out.println("Replacing:");
						System.out.println(Content.substring(
								Tag.getStartIndex(),
								Tag.getEndIndex() + 1));
						System.out.println(ReplacementString);
					}	
					Content.replace(
							Tag.getStartIndex(),
							Tag.getEndIndex() + 1,
							ReplacementString);
				}
    		}
	    		
	    	// Each submitProperties call that reaches this point rewrites the file. The parser is
	    	// not rerun, so offsets of later tags may no longer match the text until
	    	// makeEditableFile parses again.
	    	TAsciiOutput.writeContent(HtmlParser.getUrl(), Content.toString());
	    	
	    	if (BackupName.length() > 0) {
	    		// The copy goes to temporary_files under the home directory, named
	    		// BackupName_yyyyMMdd_HHmmss.bak, and it is taken after the write, so it holds the
	    		// new content.
	    		String BackupDir = TMainWin.Application.getHomeDir() + "temporary_files/";
	    		String BackupFileName = BackupDir + BackupName +
	    				"_" + dateutil.formatDate(new Date(), "yyyyMMdd_HHmmss") + ".bak";
	    		// The copy is made only if the resolved path stays inside the backup folder, so a
	    		// BackupFilename such as ../x is skipped.
	    		if (isInsideFolder(BackupDir, BackupFileName)) {
	    			if (debug != 0) {
	    				System.out.println("copying " + HtmlParser.getUrl() + " to " + BackupFileName);
	    			}
	    			dosutil.copyFile(HtmlParser.getUrl(), BackupFileName, false);
	    		}
	    	}
		}
    	
        return Err;
    }

    public int putField(TDriverStructRecord rec, int Record, Object any) {
    	return putField(rec.ID,Record,any);
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test, and the trailing
     * separator stops a sibling such as /data/tmp2 from passing for /data/tmp. Any IOException
     * while resolving returns false.
     */
    public static boolean isInsideFolder(String Folder, String FileName) {
    	try {
    		String Base = new File(Folder).getCanonicalPath() + File.separator;
    		return new File(FileName).getCanonicalPath().startsWith(Base);
    	} catch (IOException e) {
    		return false;
    	}
    }
	
	
	public void notifyRecordDelete() {
		super.notifyRecordDelete();
	}
	
	
}
