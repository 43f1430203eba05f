package performance;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import utility.charutil;

public class TPerformanceAbstractMark implements TPerformanceMarkInterface
{
  DateFormat df = DateFormat.getInstance();

  public int MarkType = -1;
  public String ClassName = "";
  public String CollectionID = "";
  public String ScriptID = "";
  public String DriverID = "";
  public String Filename = "";
  public String Params = "";

  public String SocketRequestNetwork = "";
  public String SocketRequestID = "";
  public String SocketIPAddress = "";


  public Date create = new Date();
  public Date destroy = new Date(0);

  public int CacheType;
  public int cWrite = 0;
  public int cRead = 0;
  public int cReadMs = 0;
  public int cWriteMs = 0;
  public int cReadBytes = 0;
  public int cWriteBytes = 0;
  public int cCached = 0;
  public int cUpdated = 0;

  public TPerformanceAbstractMark()
  {
    ((SimpleDateFormat)df).applyPattern("MM-dd-yyyy HH:mm:ss:SSS");
  }

  public void destroy()
  {
    destroy = new Date();
  }

  public String getMarkType()
  {
    return Integer.toString(MarkType);
  }

  public String getClassName()
  {
    return ClassName;
  }

  public String getCollectionID()
  {
    return CollectionID;
  }

  public String getDriverID()
  {
    return DriverID;
  }

  public String getFilename()
  {
    return Filename;
  }

  public String getParams()
  {
    return charutil.replaceChar(charutil.replaceChar(Params, ',', '.'), '"', '\'');
  }

  public String getParams(int len)
  {
    String Result;

    Result = getParams();
    Result = charutil.replaceAllSubstrings(Result, "==", "=");
    Result = charutil.replaceAllSubstrings(Result, ",", "%2c");
    Result = Result.substring(0, Math.min(Result.length(), len));

    return Result;
  }

  public String getCacheType()
  {
    return Integer.toString(CacheType);
  }

  public String getCreate()
  {
    return df.format(create);
  }

  public String getDestroy()
  {
    return df.format(destroy);
  }

  public String getWrite()
  {
    return Integer.toString(cWrite);
  }

  public String getRead()
  {
    return Integer.toString(cRead);
  }

  public String getReadMs()
  {
    return Integer.toString(cReadMs);
  }

  public String getWriteMs()
  {
    return Integer.toString(cWriteMs);
  }

  public String getReadBytes()
  {
    return Integer.toString(cReadBytes);
  }

  public String getWriteBytes()
  {
    return Integer.toString(cWriteBytes);
  }

  public String getCached()
  {
    return Integer.toString(cCached);
  }

  public String getUpdated()
  {
    return Integer.toString(cUpdated);
  }

  public String getScriptID()
  {
    return ScriptID;
  }

  public String getSocketRequestNetwork()
  {
    return SocketRequestNetwork;
  }

  public String getSocketRequestID()
  {
    return SocketRequestID;
  }

  public String getSocketIPAddress()
  {
    return SocketIPAddress;
  }


  @Override
  public String toString()
  {
    String Filter = "";
    String DocumentID = "";
    String Widget = "";
    String ContainerItemID = "";
    String ParamsValue = "";
    String Action = "";
    String DriverID = "";
    String Metadata = "";
    String Displayname = "";
    String Query = "";
    String QueryData[];
    String Name;
    String Value;
    int iEqual;
    StringBuilder Buf = new StringBuilder();

    if (Params.length() > 0)
    {
      QueryData = charutil.getSubStringArray(Params, '&', true);
      for(int i=0; i<QueryData.length; i++)
      {
        iEqual = QueryData[i].indexOf('=');
        if (iEqual >= 0)
        {
          Name = QueryData[i].substring(0, iEqual);
          Value = QueryData[i].substring(iEqual+1);
          if (Name.equalsIgnoreCase("Filter")) Filter = Value;
          if (Name.equalsIgnoreCase("DocumentID")) DocumentID = Value;
          if (Name.equalsIgnoreCase("Widget")) Widget = Value;
          if (Name.equalsIgnoreCase("ContainerItemID")) ContainerItemID = Value;
          if (Name.equalsIgnoreCase("Params")) ParamsValue = Value;
          if (Name.equalsIgnoreCase("Action")) Action = Value;
          if (Name.equalsIgnoreCase("DriverID")) DriverID = Value;
          if (Name.equalsIgnoreCase("Driver_ID")) DriverID = Value;
          if (Name.equalsIgnoreCase("metadata")) Metadata = Value;
          if (Name.equalsIgnoreCase("displayname")) Displayname = Value;
          if (Name.equalsIgnoreCase("query")) Query = Value;
        }
      }
    }
    if (ParamsValue.length() > 0)
    {
      if (Query.length() == 0) Query = charutil.getParamValue(ParamsValue, "query", '|');
      if (Query.length() == 0) Query = charutil.getParamValue(ParamsValue, "action", '|');
    }
    Buf.append(getMarkType()+",");
    Buf.append(getClassName()+",");
    Buf.append(getCollectionID()+",");
    Buf.append(getDriverID()+",");
    Buf.append(getFilename()+",");
    Buf.append(getParams(256)+",");
    Buf.append(getCacheType()+",");
    Buf.append(getCreate()+",");
    Buf.append(getDestroy()+",");
    Buf.append(getWrite()+",");
    Buf.append(getRead()+",");
    Buf.append(getCached()+",");
    Buf.append(getUpdated()+",");
    Buf.append(getReadMs()+",");
    Buf.append(getWriteMs()+",");
    Buf.append(getReadBytes()+",");
    Buf.append(getWriteBytes()+",");
    Buf.append(getScriptID()+",");

    Buf.append(getSocketRequestNetwork()+",");
    Buf.append(getSocketRequestID()+",");
    Buf.append(getSocketIPAddress()+",");

    Buf.append(Filter+",");
    Buf.append(DocumentID+",");
    Buf.append(Widget+",");
    Buf.append(ContainerItemID+",");
    Buf.append(ParamsValue+",");
    Buf.append(Action+",");
    Buf.append(DriverID+",");
    Buf.append("Driver Data,");
    Buf.append(Metadata+",");
    Buf.append(Displayname+",");
    Buf.append("Process Content,");
    Buf.append(Query);
    charutil.replace_char(Buf, Buf, '\\', '/');
    charutil.replaceAllSubstrings(Buf, Buf, "\r", "/r");
    charutil.replaceAllSubstrings(Buf, Buf, "\n", "/n");

    return Buf.toString();
  }
}
