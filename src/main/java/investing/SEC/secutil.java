/*
 * Downloads filings from the EDGAR archive and caches them under the application home directory,
 * in one folder per CIK, so repeat calls read the local copy. getTextForm and getReport build both
 * the cache path and the remote path, and call fetch only when the file is absent. getForm4Data
 * reads the cached text form and flattens its transaction elements into key=value lines.
 */
package investing.SEC;

import aspect.Aspect;

import java.util.ArrayList;

import utility.asciifiles.TAsciiInput;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dosutil;
import utility.html.THtmlParser;
import utility.html.TParseHtmlTag;

public class secutil {
 /**
  * Returns either the cached file path or a message beginning "Error:", so callers must tell the
  * two apart. The archive base comes from the SecEdgarUrl token, which has a built-in default.
  */
 public static String getTextForm(String CIK,String ACC_base) {
  String Filename=Aspect.MainWin.Application.getHomeDir()+"investing/sec/cik/"+CIK+"/"+ACC_base+".txt";
  if (dosutil.fileExists(Filename)) return Filename;
  String content;
  String url=Aspect.MainWin.Application.getTokenValue("SecEdgarUrl", "https://www.sec.gov/Archives/edgar/data/")+CIK+"/"+ACC_base+".txt";
  try {
   System.out.println("Filename: "+ Filename);
   System.out.println("url: "+ url);
   System.out.println("secutil downloading "+ Filename);
   content=fetch(url);
   if (content==null) return "Error: no answer from "+url;
   TAsciiOutput.writeContent(Filename,content);
  } catch (Exception e) {
   Aspect.MainWin.appendToLog("TFormulaEvaluator","applyFunctionSub3",Thread.currentThread(),e,4,"Error in getHttpsContent");
   return "Error: "+e.toString();
  }
  return Filename;
 } 
 /**
  * The cache name includes r. The remote path drops the dashes from ACC_base and requests
  * R<r>.htm. Any failure yields "" rather than a message.
  */
 public static String getReport(String CIK,String ACC_base,int r) {
  String Filename=Aspect.MainWin.Application.getHomeDir()+"investing/sec/cik/"+CIK+"/"+CIK+"_"+ACC_base+"_"+Integer.toString(r)+".html";
  if (dosutil.fileExists(Filename)) return Filename;
  String url=Aspect.MainWin.Application.getTokenValue("SecEdgarUrl", "https://www.sec.gov/Archives/edgar/data/")+CIK+"/"+charutil.removeChar(ACC_base,'-')+"/R"+Integer.toString(r)+".htm";
  try {
   System.out.println("secutil downloading "+ Filename);
   String content=fetch(url);
   if (content==null) return "";
   TAsciiOutput.writeContent(Filename,content);
  } catch (Exception e) {
   return "";
  }
  return Filename;
 }
 // The answer of url, or null for an error answer (a 404 page), which stays out of the cache.
 private static String fetch(String url) throws Exception {
  TAsciiInput ai=new TAsciiInput(url,'\0');
  // ISO-8859-1 maps each byte to one char, so no byte fails to decode. dispose runs even when
  // reading throws.
  try { return ai.isValid()?new String(ai.get_entire_file(),"ISO-8859-1"):null; } finally { ai.dispose(); }
 }
 public static String getForm4Data(String CIK,String ACC_base) {
  String xml;
  StringBuilder sb=new StringBuilder();
  // Removing the value tags makes each wrapped value the direct content of its parent element for
  // getCellValue. Null content becomes "".
  xml=charutil.replaceAllSubstrings(charutil.replaceAllSubstrings(java.util.Objects.toString(TAsciiInput.getContent(getTextForm(CIK,ACC_base)),""),"<value>",""),"</value>","");
  THtmlParser parser=new THtmlParser();
  parser.setContent(xml);
  parser.parseDocument();
  
  String issuerCik="";
  String issuerName="";
  String issuerTradingSymbol="";
  String rptOwnerCik="";
  String rptOwnerName="";
  
  for (int i=0;i<parser.getTagCount();i++) {
   TParseHtmlTag tag=parser.getTag(i);
   if (tag.isClosingTag()) continue;
   // A later occurrence of a tag overwrites an earlier one.
   if (tag.TagType.equalsIgnoreCase("issuerCik")) issuerCik=parser.getCellValue(tag);
   else if (tag.TagType.equalsIgnoreCase("issuerName")) issuerName=parser.getCellValue(tag);
   else if (tag.TagType.equalsIgnoreCase("issuerTradingSymbol")) issuerTradingSymbol=parser.getCellValue(tag);
   else if (tag.TagType.equalsIgnoreCase("rptOwnerCik")) rptOwnerCik=parser.getCellValue(tag);
   else if (tag.TagType.equalsIgnoreCase("rptOwnerName")) rptOwnerName=parser.getCellValue(tag);
  }
  
  String Content="IssuerCIK="+issuerCik+"&IssuerName="+issuerName+"&IssuerTradingSymbol="+issuerTradingSymbol+"&RptOwnerCIK="+rptOwnerCik+"&RptOwnerName="+rptOwnerName;
  
  for (int i=0;i<parser.getTagCount();i++) {
   TParseHtmlTag tag=parser.getTag(i);
   // Each transaction becomes one line: the issuer and owner header, then TransactionType, then
   // each non-empty child as name=value. Line breaks are removed from the value, and
   // replaceSubstring strips "transaction" from the name.
   if (tag.TagType.equalsIgnoreCase("nonDerivativeTransaction") || tag.TagType.equalsIgnoreCase("DerivativeTransaction")) {
    StringBuilder sb2=new StringBuilder(Content);
    ArrayList blank_list=parser.getBlockElements(i);
    if (blank_list.size()<=1) continue;
    sb2.append("&TransactionType="+tag.TagType);
    for (int j=0;j<blank_list.size();j++) {
     TParseHtmlTag subtag=(TParseHtmlTag)blank_list.get(j);
     if (subtag.TagType.trim().length()==0) continue;
     String field=charutil.removeChar(charutil.removeChar(parser.getCellValue(subtag),'\n'),'\r').trim();
     if (field.length()==0) continue;
     if (sb2.length()>0) sb2.append("&");
     sb2.append(charutil.replaceSubstring(subtag.TagType,"transaction","")+"="+field);
    }
    // Derivative lines are inserted at the front, in reverse document order: D1, N1, D2 yields D2,
    // D1, N1.
    if (tag.TagType.equalsIgnoreCase("DerivativeTransaction")) {
     if (sb.length()>0) sb.insert(0,"\n");
     sb.insert(0,sb2);
    } else {
     if (sb.length()>0) sb.append("\n");
     sb.append(sb2);
    }
   }
  }
  return sb.toString();
 }
}
