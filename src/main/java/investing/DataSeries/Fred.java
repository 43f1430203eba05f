/*
 * Browses FRED categories and series through the FRED web API. The base address of the API
 * (its "fred" root, e.g. http://host:port/fred) comes from the token FredApiUrl and the key
 * sent with each request from FredApiKey. Answers are read in the API's XML form: category
 * requests answer <categories><category id=".." name=".." parent_id=".."/>...</categories> and
 * series requests answer <seriess count=".." offset=".." limit=".."><series id=".." title=".."/>...
 * </seriess>, served a page at a time.
 */
package investing.DataSeries;

import aspect.Aspect;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.asciifiles.TAsciiInput;

public class Fred
{
     /**
      * Returns the categories under ParentID ("0" is the root) as ID to name; with Recursive the
      * categories below them are included too.
      */
     public static Hashtable getFredCategories(String ParentID, boolean Recursive)
     {
          Hashtable Categories = new Hashtable();
          addCategories(Categories, ParentID, Recursive);
          return Categories;
     }

     private static void addCategories(Hashtable Categories, String ParentID, boolean Recursive)
     {
          Element Root = request("category/children", ParentID, 0);
          if (Root == null)
               return;
          NodeList Nodes = Root.getElementsByTagName("category");
          for (int i = 0; i < Nodes.getLength(); i++)
          {
               Element Category = (Element) Nodes.item(i);
               String ID = Category.getAttribute("id");
               // a category already listed is not descended again
               if (ID.length() > 0 && Categories.put(ID, Category.getAttribute("name")) == null && Recursive)
                    addCategories(Categories, ID, true);
          }
     }

     /**
      * Returns the series in a category as series ID to title.
      */
     public static Hashtable getFredSeriesInCategory(String CategoryID)
     {
          Hashtable Series = new Hashtable();
          int Offset = 0;
          while (true)
          {
               Element Root = request("category/series", CategoryID, Offset);
               if (Root == null)
                    break;
               NodeList Nodes = Root.getElementsByTagName("series");
               for (int i = 0; i < Nodes.getLength(); i++)
               {
                    Element Item = (Element) Nodes.item(i);
                    Series.put(Item.getAttribute("id"), Item.getAttribute("title"));
               }
               Offset += Nodes.getLength();
               if (Nodes.getLength() == 0 || Offset >= parseInt(Root.getAttribute("count")))
                    break;
          }
          return Series;
     }

     private static int parseInt(String s)
     {
          try
          {
               return Integer.parseInt(s.trim());
          }
          catch (NumberFormatException e)
          {
               return 0;
          }
     }

     /**
      * Requests Path for a category and returns the root element of the answer, null on error.
      */
     private static Element request(String Path, String CategoryID, int Offset)
     {
          String Base = Aspect.MainWin.Application.getTokenValue("FredApiUrl").trim();
          if (Base.length() == 0)
          {
               Aspect.MainWin.appendToLog("Fred", "request", Thread.currentThread(), null, 4, "Error: token FredApiUrl is not defined");
               return null;
          }
          if (!Base.endsWith("/"))
               Base = Base + "/";
          try
          {
               String Url = Base + Path + "?category_id=" + URLEncoder.encode(CategoryID.trim(), "UTF-8")
                    + "&api_key=" + URLEncoder.encode(Aspect.MainWin.Application.getTokenValue("FredApiKey").trim(), "UTF-8")
                    + "&file_type=xml" + (Offset > 0 ? "&offset=" + Offset : "");
               String Content = TAsciiInput.getContent(Url);
               if (Content == null || Content.trim().length() == 0)
                    return null;
               Element Root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(Content.trim()))).getDocumentElement();
               if (Root.getTagName().equals("error"))
               {
                    Aspect.MainWin.appendToLog("Fred", "request", Thread.currentThread(), null, 4, "Error from FRED " + Path + ": " + Root.getAttribute("message"));
                    return null;
               }
               return Root;
          }
          catch (Exception e)
          {
               Aspect.MainWin.appendToLog("Fred", "request", Thread.currentThread(), e, 4, "Error reading FRED " + Path + " for category " + CategoryID);
               return null;
          }
     }
}
