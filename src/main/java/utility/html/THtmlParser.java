/*
 * Splits an HTML string, either set directly or read through TAsciiInput from the URL, into a flat
 * list of TParseHtmlTag entries for tags, comments and the text between them. It then pairs each
 * closing tag with its opener, so every tag records which blocks contain it and which block is its
 * nearest parent. parseDocument must run before the lookup methods, since they all read the list
 * it builds, and setContent, if used, must come before it or the URL is read instead. The table
 * methods walk these blocks to fill TParsedTable rows and cells, and the cell lookups search those
 * tables in document order.
 */
package utility.html;

import java.util.ArrayList;

import utility.asciifiles.TAsciiInput;
import utility.charutil;

public class THtmlParser {

    /**
     * Passed to TAsciiInput.getContent when no content was set before parsing.
     */
    private String strUrl = null;
    /**
     * Raw document text; every start and end index held by the tags points into this string.
     */
    private String strContent = null;
    /**
     * Tags in document order; after parseDocument each entry's Index equals its position here, and
     * the memberOf numbers refer to these positions.
     */
    private ArrayList arParseHtmlTag = new ArrayList();
    private boolean Debug = false;

    public THtmlParser() {

    }

    public THtmlParser(String strUrl) {
        this.strUrl = strUrl;
    }

    public void setContent(String strContent) {
        this.strContent = strContent;
    }

    /**
     * Counts the newlines before position end, giving a zero-based line number: a tag starting
     * after two '\n' characters gets 2. end must not exceed the content length.
     */
    public int countLines(int end) {
        int result = 0;
        for (int i = 0; i < end; i++) {
            char ci = strContent.charAt(i);
            if (ci == '\n') {
                result++;
            }
        }
        return result;
    }

    public void parseDocument() {
        // Content given through setContent wins, so the URL is read only when none was set; a
        // failed read is parsed as an empty document.
        if (strContent == null) {
            strContent = TAsciiInput.getContent(strUrl);
        }
        if (strContent == null) {
            System.out.println("read failed in parseDocument: " + strUrl);
            strContent = "";
        }
        int indent = 0;
        int searchFrom = -1;    //position after which the next tag is searched
        TParseHtmlTag ParseHtmlTag = null;
        // tagEnd starts at -1 so that the first text run begins at index 0.
        int tagStart = 0, tagEnd = -1;
        arParseHtmlTag = new ArrayList();
        boolean fAbort = false;
        do {
            int prevTagEnd = tagEnd;
            int prevTagStart = tagStart;
            // After an opening script tag, searchFrom is that tag's '>', so the search jumps to
            // the closing script tag and the whole script body becomes one text entry, whatever
            // '<' it contains.
            if (ParseHtmlTag != null && ParseHtmlTag.getTagType().equalsIgnoreCase("script") && !ParseHtmlTag.isClosingTag()) {
                //inside a script block, skip ahead to the closing script tag
                tagStart = strContent.toUpperCase().indexOf("</SCRIPT", searchFrom);
            } else {
                // The +1 steps past the previous tag's '>', which searchFrom holds.
                tagStart = strContent.indexOf("<", searchFrom + 1);
            }
            //should we check here to verify that tagStart is not before prevTagEnd (i.e. strContent.substring(tagStart,tagEnd+1))
            //its not easy to make this check, because a comment change could easily result in the start
            //appearing to go backwards
            if (tagStart >= 0) {
                // Text between two tags becomes its own entry, with the indent of the tag that
                // follows; tags that touch create none.
                if (tagStart > prevTagEnd + 1) {
                    String text = strContent.substring(prevTagEnd + 1, tagStart);
                    ParseHtmlTag = new TParseHtmlTag(text, prevTagEnd + 1, tagStart - 1, true);
                    arParseHtmlTag.add(ParseHtmlTag);
                    ParseHtmlTag.setIndent(indent);
                    ParseHtmlTag.LineNumber = countLines(ParseHtmlTag.getStartIndex());
                }
                // At most seven characters are taken, so a '<' near the end of the content does
                // not run past it.
                String firstchars=strContent.substring(tagStart,Math.min(strContent.length(),tagStart+7));
                if(firstchars.startsWith("<!--")){
                    // tagEnd becomes the index of "-->" plus two, which lands on its '>'; an
                    // unterminated comment leaves -1 and ends the parse below.
                    tagEnd=strContent.indexOf("-->",tagStart);
                    if(tagEnd>=0){
                        tagEnd+=2;
                    }
                }else{
                    tagEnd = charutil.getNextOccurrence(strContent, '>', tagStart, true);   //if there are compound tags, the end of this tag may not be the first end-tag found
                    if (tagEnd < 0) {
                        // A tag with no '>' is taken to run to the end of the content.
                        tagEnd = strContent.length() - 1;
                    }

                    //code to handle nested tags.  If there are one or more tag embedded within the tag, then there must be an extra close to match each of the sub-opens                    
                    String tag0 = strContent.substring(tagStart, tagEnd + 1);
                    // Counts each '<' inside the candidate tag after its own first character,
                    // since the search starts at 1. Each one moves tagEnd on to the next '>' after
                    // it, so a tag holding one inner '<' ends at the second '>'. If no further '>'
                    // is found, tagEnd goes negative.
                    int opens = 0;
                    int nw = 0;
                    do {
                        nw = charutil.getNextOccurrence(tag0, '<', nw + 1, true);
                        if (nw >= 0) {
                            opens++;
                        }
                    } while (nw >= 0);
                    if (opens > 0) {
                        for (int i = 0; i < opens; i++) {
                            tagEnd = charutil.getNextOccurrence(strContent, '>', tagEnd + 1, true);
                        }
                    }
                }
                // Reached when a comment or an inner tag never closes; the remainder is printed
                // and no more entries are added.
                if (tagEnd < 0) {
                    String chk = strContent.substring(tagStart);
                    System.out.println("Orphaned text at end of document");
                    System.out.println(chk);
                    fAbort = true;
                } else {
                    ParseHtmlTag = new TParseHtmlTag(strContent.substring(tagStart, tagEnd + 1), tagStart, tagEnd);
                    ParseHtmlTag.LineNumber = countLines(ParseHtmlTag.getStartIndex());
                    arParseHtmlTag.add(ParseHtmlTag);                        //add tags encountered to arParseHtmlTag
                    ParseHtmlTag.setIndent(indent);
                    // A closing tag marks the nearest earlier unclosed tag of its type as closed
                    // and takes the lowered indent, so opener and closer share one level.
                    if (ParseHtmlTag.isClosingTag()) {
                        for (int i = arParseHtmlTag.size() - 2; i >= 0; i--) {
                            TParseHtmlTag prevParseHtmlTag = (TParseHtmlTag) arParseHtmlTag.get(i);
                            if (prevParseHtmlTag.isClosed() == false && prevParseHtmlTag.getTagType().equalsIgnoreCase(ParseHtmlTag.getTagType())) {
                                prevParseHtmlTag.setIsClosed(true);
                                break;
                            }
                        }
                        indent--;   //do this first, since the closing tag is one less indented than the opening tag
                        ParseHtmlTag.setIndent(indent);
                    } else if (ParseHtmlTag.isClosed() == false && ParseHtmlTag.isSimpleTag() == false) {
                        indent++;  //do this second, after adjusting the closing tag indent
                    }
                    // The next search starts after this tag; the loop ends when no further '<' is
                    // found or the content is used up.
                    searchFrom = tagEnd;
                }
            } else {
                fAbort = true;
            }
        } while (!fAbort && searchFrom < strContent.length());
        //we now have an array list of all the tags in the content, and we know if any are unpaired openings.
        //determine which tags are members of which
        for (int i = arParseHtmlTag.size() - 1; i > 0; i--) {   //work from end to start                        
            // Working backwards handles outer closers before inner ones, so an inner block later
            // overwrites ParentTag and each tag ends with its innermost enclosing opener.
            TParseHtmlTag ref = (TParseHtmlTag) arParseHtmlTag.get(i);  //current reference tag (working from end to top                        
            if (ref.isClosingTag()) {
                String refType = ref.getTagType();
                //first find the matching opening tag
                int j = i - 1;
                boolean abort = false;
                // Counts same-type closers met on the way back; each opener cancels one, and the
                // opener that drives the count below zero is the match. For <div>(0) <div>(1)
                // </div>(2) </div>(3), starting from 3: the closer at 2 gives 1, the opener at 1
                // gives 0, and the opener at 0 gives -1, so 3 pairs with 0.
                int unclosed = 0;
                do {
                    TParseHtmlTag tagj = (TParseHtmlTag) arParseHtmlTag.get(j);
                    if (tagj.getTagType().equalsIgnoreCase(refType)) {
                        if (tagj.isClosingTag()) {
                            unclosed++;                            //opening always comes before closing
                        }else if(--unclosed<0){
                            abort=true;
                            tagj.IsBlockStart=true;
                        }
                    }
                } while (j-- > 0 && abort == false);
                if (abort) {
                    // The loop test decrements j once more even after the match is found, so this
                    // restores the opener's index.
                    j++;
                    for (int k = i; k >= j; k--) {                 //put this tag and all tags between the two inclusive into the open tag's memberof field
                        TParseHtmlTag member = (TParseHtmlTag) arParseHtmlTag.get(k);
                        member.addMemberOf(j);
                        if (k != j) {
                            // The opener itself gets only the memberOf entry, not a ParentTag.
                            member.ParentTag = j;
                        }
                        // These flags go to every tag in the block, the opener and closer
                        // included.
                        if (refType.equalsIgnoreCase("table")) {
                            member.setIsTableElement(true);
                        }
                        if (refType.equalsIgnoreCase("head")) {
                            member.setIsHeadElement(true);
                        }
                        if (refType.equalsIgnoreCase("body")) {
                            member.setIsBodyElement(true);
                        }
                        if (refType.equalsIgnoreCase("script")) {
                            member.setIsScriptElement(true);
                        }
                    }
                    TParseHtmlTag trefbegin = (TParseHtmlTag) arParseHtmlTag.get(i);
                    TParseHtmlTag trefend = (TParseHtmlTag) arParseHtmlTag.get(j);
                    trefend.HasMembers = true;
                    // Flags the closer when its indent differs from its opener's, as happens when
                    // a tag between them was left open, e.g. <div><p></div>.
                    if (trefbegin.cIndent != trefend.cIndent) {
                        trefbegin.ErrWrongIndent = true;
                    }
                } else {
                    // No earlier opener of this type was left unmatched.
                    ref.setErrNoOpeningTag(true);
                }
            }
        }

        //now that the MemberOf fields are set, flag opening tags that were never closed
        for (int i = 0; i < arParseHtmlTag.size(); i++) {
            TParseHtmlTag ref0 = (TParseHtmlTag) arParseHtmlTag.get(i);
            // Relies on isClosed having been set during the first pass.
            if (!ref0.isSimpleTag() && !ref0.isClosed() && !ref0.isClosingTag() && !ref0.isText()) {
                ref0.ErrNotClosed = true;
            }
        }
        // Index lets getCellValue map a tag back to its position in the list.
        for (int i = 0; i < arParseHtmlTag.size(); i++) {
            ((TParseHtmlTag) arParseHtmlTag.get(i)).Index = i;
        }
    }

    public int getTagCount() {
        return arParseHtmlTag.size();
    }

    /**
     * Returns null for an index out of range instead of throwing.
     */
    public TParseHtmlTag getTag(int idx) {
        if (idx >= 0 && idx < arParseHtmlTag.size()) {
            return (TParseHtmlTag) arParseHtmlTag.get(idx);
        } else {
            return null;
        }
    }

    public String getUrl() {
        return this.strUrl;
    }

    /**
     * Collects the run of tags starting at idx that belong to block idx. The opener is included
     * because the second pass adds memberOf to it as well, and the run stops at the first tag
     * outside the block.
     */
    public ArrayList getBlockElements(int idx) {
        boolean done = false;
        ArrayList result=new ArrayList();
        int i = idx;
        while(i<getTagCount()&&!done){
            TParseHtmlTag ref=getTag(i);
            if(ref.isMemberOf(idx)){
                result.add(ref);
                i++;
            }else{
                done=true;
            }
        }
        return result;
    }
    /**
     * Runs from the opener's start to the end of the last tag listed as a member, normally its
     * closer.
     */
    public String getBlockContent(int idx){
        TParseHtmlTag ref=getTag(idx);
        int start=ref.getStartIndex();
        int end=ref.getEndIndex();
        for(int i=0;i<getTagCount();i++){
            TParseHtmlTag tag=getTag(i);
            String memberof=tag.getMemberOf();
            if(memberof.length()>0){
                // getMemberOf is treated as a '|'-separated list of indices; wrapping both sides
                // in '|' keeps idx 1 from matching an entry 12.
                if(("|"+memberof+"|").indexOf("|"+Integer.toString(idx)+"|")>=0){
                    end=tag.getEndIndex();
                }
            }
        }
        return strContent.substring(start,end+1);
    }
    /**
     * Returns the Text of the first text entry inside the cell's block, or "" when there is none.
     */
    public String getCellValue(TParseHtmlTag ref){
        ArrayList arBlock=getBlockElements(ref.Index);
        for(int i=0;i<arBlock.size();i++){
            TParseHtmlTag tag=(TParseHtmlTag)arBlock.get(i);
            if(tag.isText()){
                return tag.Text;
            }
        }
        return "";
    }
    public ArrayList getTables() {
        ArrayList arTables = new ArrayList();
        for (int i = 0; i < arParseHtmlTag.size(); i++) {
            TParseHtmlTag ref = (TParseHtmlTag) arParseHtmlTag.get(i);
            // Each opening table tag yields one TParsedTable, added in document order.
            if (ref.TagType.equalsIgnoreCase("table")) {
                if (ref.IsClosingTag == false) {
                    ArrayList arTableTags = this.getBlockElements(i);
                    TParsedTable table = new TParsedTable();
                    arTables.add(table);
                    for (int j = 0; j < arTableTags.size(); j++) {
                        TParseHtmlTag tref = (TParseHtmlTag) arTableTags.get(j);
                        if (tref.isClosingTag() == false) {
                            // An opening tr adds a row; th and td add their first text as a value,
                            // flagged as a header for th.
                            if (tref.TagType.equalsIgnoreCase("tr")) {
                                table.addRow();
                            } else if (tref.TagType.equalsIgnoreCase("th")) {
                                table.addValue(getCellValue(tref), true);
                            } else if (tref.TagType.equalsIgnoreCase("td")) {
                                table.addValue(getCellValue(tref), false);
                            }
                        }
                    }
                }
            }
        }

        return arTables;
    }
    public String getCellValue(TParsedTable tbl,String colheader,int headerrow,String valtofind,int searchcol,boolean exactmatch){
        return tbl.getCellValue(colheader,headerrow,valtofind,searchcol,exactmatch);
    }
    /**
     * Rebuilds the tables on every call and returns the first non-null match across them in
     * document order, or null if none matches.
     */
    public String getCellValue(String colheader,int headerrow,String valtofind,int searchcol,boolean exactmatch){
        ArrayList arTables=getTables();
        for(int i=0;i<arTables.size();i++){
            TParsedTable tbl=(TParsedTable)arTables.get(i);
            String tmp=getCellValue(tbl,colheader,headerrow,valtofind,searchcol,exactmatch);
            if(tmp!=null){
                return tmp;
            }
        }
        return null;
    }
    /**
     * Returns the index of the "</end" that matches the opening tag at startindex, compared
     * case-insensitively, or -1 if there is none.
     */
    public static int getClosingIndex(String content, String end, int startindex) {
        //advance opening and closing matches together until the next opening lies beyond the closing one
        content=content.toUpperCase();
        int startopen=startindex;
        int startclose=startindex;
        // For "<b><b></b></b>" from 0, the opens are at 3 and the closes at 6; after that there is
        // no further open, the close moves to 10, and 10 is returned.
        do{
            startopen=content.indexOf("<"+end.toUpperCase(), startopen+1);
            startclose=content.indexOf("</"+end.toUpperCase(),startclose+1);
        }while(startopen<startclose&&startopen>=0);
        return startclose;

    }
}
