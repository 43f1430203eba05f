/*
 * Reads a feed with THtmlParser and gathers titles, descriptions, links and publish times into
 * four separate lists. getDocuments walks the parsed tags in order, waits for the first item or
 * entry tag, then files each text node under the list chosen by the last opening tag it saw.
 * Entries within a list are joined with |, and the four lists are returned joined by the character
 * 0xff.
 */
package utility;

import java.util.Date;

import javax.swing.text.html.HTMLEditorKit;

import utility.html.THtmlParser;
import utility.html.TParseHtmlTag;

public class TRSSFeed extends HTMLEditorKit.ParserCallback
{
  String strUrl = "";
  StringBuilder arTitle = new StringBuilder();
  StringBuilder arDescription = new StringBuilder();
  StringBuilder arLink = new StringBuilder();
  StringBuilder arPubdate = new StringBuilder();

  String strLastTag = "";
  int    cTitle = 0;
  int    cDescription = 0;
  int    cLink = 0;
  boolean boolInItems = false;

  boolean Debug = false;

  public TRSSFeed(String acUrl)
  {
    // Spaces in the URL become + before it is handed to the parser.
    strUrl = charutil.replaceAllSubstrings(acUrl," ","+");
  }


  public String getDocuments()
  {
    String strResults = "";
    // Clears the results of any earlier call so the same feed object can be read more than once.
    arTitle.setLength(0);
    arDescription.setLength(0);
    arLink.setLength(0);
    arPubdate.setLength(0);
    boolInItems = false;
    THtmlParser HtmlParser = new THtmlParser(strUrl);
    HtmlParser.parseDocument();
    TParseHtmlTag Tag;

    String strLastTagType = "";
    for (int xx=0;xx<HtmlParser.getTagCount();xx++)
    {
      Tag = HtmlParser.getTag(xx);

      String strType = Tag.getTagType();
      // Once set this flag stays true, so channel-level text before the first item is skipped and
      // everything after it is collected.
      if (strType.equalsIgnoreCase("item") ||
          strType.equalsIgnoreCase("entry")
         ) boolInItems = true;

      if (boolInItems)
      {
        if (Tag.isText())
        {
          // Pipes in the text are escaped as &#124; because | separates entries within each list.
          String strText = charutil.replaceAllSubstrings(Tag.getText(),"|","&#124;");
          System.out.println("strLastTagType=" + strLastTagType);
          System.out.println("strText=" + strText);
          if (strLastTagType.equalsIgnoreCase("title"))
          {
            if (arTitle.length() > 0) arTitle.append( "|" );
            arTitle.append(charutil.toAscii(strText));
          } // if
          else
          if (strLastTagType.equalsIgnoreCase("description") ||
              strLastTagType.equalsIgnoreCase("summary") ||
              strLastTagType.equalsIgnoreCase("content")
             )
          {
            if (arDescription.length() > 0) arDescription.append("|");
            // Escaped markup is first turned back into tags so removeHtmlTags can strip it; the
            // remaining entities are decoded only afterwards.
            strText = charutil.replaceAllSubstrings(strText,"&lt;","<");
            strText = charutil.replaceAllSubstrings(strText,"&gt;",">");
            strText = charutil.removeHtmlTags(strText);
            strText = charutil.replaceAllSubstrings(strText,"&quot;","\"");
            strText = charutil.replaceAllSubstrings(strText,"&apos;","'");
            strText = charutil.replaceAllSubstrings(strText,"&nbsp;"," ");
            // A blank description is kept as one space, so the empty entry still takes its place
            // in the | list.
            if (strText.trim().length() == 0)  strText = " ";
            arDescription.append(strText);
          } // if
          else
          if (strLastTagType.equalsIgnoreCase("pubdate"))
          {
            if (arPubdate.length() > 0) arPubdate.append("|");
            strText = charutil.removeControlChars(strText);
            arPubdate.append(strText);
          } // if
          else
          if (strLastTagType.equalsIgnoreCase("link"))
          {
            // Blank link text, such as whitespace between tags, is skipped; links can also come
            // from an href attribute below.
            if (charutil.removeControlChars(strText).trim().length() > 0)
            {
              if (arLink.length() > 0) arLink.append("|");
              strText = charutil.removeControlChars(strText);
              arLink.append(strText);
            } // if
          } // if
          else
          if (strLastTagType.equalsIgnoreCase("modified"))
          {
            // timestamps like yyyy-MM-ddTHH:mm:ssZ are reformatted as EEE, dd MMM yyyy HH:mm:ss
            if (strText.indexOf('T') > 2)
            {
              strText = charutil.replaceAllSubstrings(strText,"T","");
              strText = charutil.replaceAllSubstrings(strText,"Z","");
              Date dateToFormat = dateutil.parseDate(strText,"yyyy-MM-ddHH:mm:ss");
              strText = dateutil.formatDate(dateToFormat, "EEE, dd MMM yyyy HH:mm:ss");
            }
            if (arPubdate.length() > 0) arPubdate.append("|");
            arPubdate.append(strText);
          } // if
          else
          if (strLastTagType.equalsIgnoreCase("updated"))
          {
            // timestamps like yyyy-MM-ddTHH:mm:ssZ are reformatted as EEE, dd MMM yyyy HH:mm:ss
            if (strText.indexOf('T') > 2)
            {
              strText = charutil.replaceAllSubstrings(strText,"T","");
              strText = charutil.replaceAllSubstrings(strText,"Z","");
              Date dateToFormat = dateutil.parseDate(strText,"yyyy-MM-ddHH:mm:ss");
              strText = dateutil.formatDate(dateToFormat, "EEE, dd MMM yyyy HH:mm:ss");
            }
            if (arPubdate.length() > 0) arPubdate.append("|");
            arPubdate.append(strText);
          } // if
        } // if
        else
        if (strType.equalsIgnoreCase("link"))
        {
          String strHref = Tag.getProperty("href");
          // Only a non-blank href adds an entry to the link list.
          if (strHref.trim().length() > 0)
          {
            if (arLink.length() > 0) arLink.append("|");
            // For one specific feed host, hrefs starting with / get http:/ put in front, and
            // spaces, > and quote characters are removed.
            if (strUrl.toUpperCase().indexOf("GMAIL.GOOGLE.COM") >= 0)
            {
              if (strHref.startsWith("/")) strHref = "http:/" + strHref;
              strHref = charutil.replaceAllSubstrings(strHref, " ", "");
              strHref = charutil.replaceAllSubstrings(strHref, ">", "");
              strHref = charutil.replaceAllSubstrings(strHref, "\"", "");
            }
            arLink.append(strHref);
          }
        }
        // Only opening tags change the current section, so text that follows a closing tag is
        // still filed under the last tag that was opened.
        if (Tag.isClosingTag() == false)  strLastTagType = Tag.getTagType();
      } // if
    }

    if (Debug)
    {
      System.out.println("Title:"       + arTitle + "\n");
      System.out.println("Description:" + arDescription  + "\n");
      System.out.println("Link:"        + arLink + "\n");
      System.out.println("Time:"        + arPubdate + "\n");
    } // if
    // The four lists are always returned in the order title, description, link, time.
    strResults = arTitle.toString() + (char) 0xff +
                 arDescription.toString() + (char) 0xff +
                 arLink.toString() + (char) 0xff +
                 arPubdate.toString() ;

    return strResults;
  } // getDocuments

} // TRSSFeed
