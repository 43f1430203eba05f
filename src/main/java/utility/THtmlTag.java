/*
 * Models one HTML element as a tag name plus a Properties map holding its attributes and, under
 * the key CONTENT, its inner text. Content accumulates through addContent, which can take nested
 * tags rendered with toString. getOpeningTag writes every other property as an attribute, and
 * toString wraps the content in the opening and closing tags.
 */
package utility;

import java.util.Enumeration;
import java.util.Properties;

public class THtmlTag
{
  String TagName = "";
  /**
   * Keys are stored upper-cased, so attribute names are case-insensitive and come out upper-case
   * in the tag.
   */
  Properties properties = new Properties();

  public THtmlTag(String acTagName)
  {
    TagName = acTagName;
  }


  public Object getProperty(String acKey)
  {
    return properties.getProperty(acKey.toUpperCase());
  }


  public void setProperty(String acKey, String acValue)
  {
    // A null key or value is ignored instead of being stored.
    if (acValue != null && acKey != null)
      properties.setProperty(acKey.toUpperCase(), acValue );
  }


  public void setProperty(String acKey, int aiValue)
  {
    properties.setProperty(acKey.toUpperCase(), Integer.toString(aiValue) );
  }


  /*****************************************************************************
  * TempsArrayOfStrings - name=value
  *****************************************************************************/
  public void setProperties(String[] TempsArrayOfStrings)
  {
    if (TempsArrayOfStrings != null)
    {
      int piLocation;
      for (int xx=0;xx<TempsArrayOfStrings.length;xx++)
      {
        piLocation = TempsArrayOfStrings[xx].indexOf("=");
        // Splits each entry at its first =, so a=b=c sets A to b=c; entries with no = or with = at
        // position 0 are skipped.
        if (piLocation > 0)
        {
          String strPropertyName = TempsArrayOfStrings[xx].substring(0,piLocation);
          String strValue = TempsArrayOfStrings[xx].substring(piLocation+1);
          properties.setProperty(strPropertyName.toUpperCase(), strValue );
        }
      }
    }
  }


  public void addContent(String TempsTagValue)
  {
    String strContent = "";
    Object oContent = getProperty("CONTENT");
    if (oContent != null) strContent = ((String) oContent);
    // Appends to any earlier content instead of replacing it, so repeated calls build up the
    // element body in call order.
    properties.setProperty("CONTENT", strContent + TempsTagValue);
  }


  public void addContent(THtmlTag Tag)
  {
    addContent(Tag.toString());
  }


  public void append(THtmlTag Tag)
  {
    addContent(Tag);
  }

  public String getCRC()
  {
    String strCRC = "";
    String strContent = "";

    strContent = getContent();
    strCRC = charutil.crc(strContent);

    // Keeps the CRC text only from its ninth character on.
    strCRC = strCRC.substring(8);

    return strCRC;

  } // getCRC


  public String toString()
  {
    String strString = "";

    // A tag named test renders only its content, with no surrounding markup.
    if (TagName.equalsIgnoreCase("test"))
    {
      strString = getContent();
    }
    else
      strString = getOpeningTag() + getContent() + getClosingTag();

    return strString;
  }


  public String getOpeningTag()
  {
    String strData = "<" + TagName;
    Enumeration enumarator = properties.propertyNames();
    String strKey;
    String strValue;
    // Attribute order follows Properties enumeration, which is hash order, not the order the
    // attributes were set.
    while (enumarator.hasMoreElements())
    {
      strKey = (String) enumarator.nextElement();
      if (strKey.equalsIgnoreCase("content") == false)
      {
        strValue = properties.getProperty(strKey);
        // Double quotes become &quot; so a value cannot end its own attribute early.
        if (strValue.indexOf('"') >= 0)  strValue = charutil.replaceAllSubstrings(strValue, "\"", "&quot;");
        strData += " " + strKey + "=\"" + strValue + "\"";
      }
    }

    strData += ">";
    return strData;
  }


  public String getClosingTag()
  {
    String strData = "";

    strData = "</" + TagName + ">";
    return strData;
  }


  public String getContent()
  {
    Object oValue = properties.get("CONTENT");
    if (oValue != null) return (String) oValue;
    return "";
  }

}
