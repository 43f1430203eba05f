/*
 * Resolves a series ID to its data source (FRED or Alpha Vantage), descriptive name, observation
 * file path and file modification time, and resolves a stock symbol to its industry, sector and
 * SIC code. The two source checks run first, and name lookup, filename, file time and driver
 * update all branch on their result. They share static caches: a source map keyed by the
 * upper-cased ID, a name cache, two pipe-delimited ID strings built on first use, and four
 * collections loaded on first use. Once an ID is cached under one source, the other source's check
 * returns false for it without searching.
 */
package investing.DataSeries;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.files.TBinaryFile;

import java.io.File;
import java.util.Hashtable;

import utility.TFormulaEvaluator;

/*******************************************************************************************************
 * Description: Provides information on the source, name and file of FRED and AlphaVantage
 * 							Dataseries, and on the industry, sector and SIC code of stocks
 *******************************************************************************************************/

public class DataSeriesInfo
{
/**
 * Read once when the class initializes; only getAlphaVantageFilename copes with it being null, and
 * every other method dereferences it.
 */
private static TMainWin MainWin = Aspect.MainWin;

//DataSeries hashes
private static Hashtable hashSeriesSource = new Hashtable();
/**
 * Empty until the first complete FRED check, then holds every key upper-cased and wrapped in
 * pipes, such as "|A|B|"; setting it back to "" makes the next check rebuild it.
 */
public static String FredSeriesID="";
public static String AlphaVantageSeriesID="";
/**
 * Maps upper-cased IDs to descriptions; only IDs whose record was found are stored.
 */
private static Hashtable hashDataSeriesName = new Hashtable();

//collections
private static TComboBoxColl collIndustry=null;
/**
 * Each collection stays null until its getter is first called, and is then reused for the life of
 * the class.
 */
private static TComboBoxColl collIndustryCRC=null;
private static TComboBoxColl collSector=null;
private static TComboBoxColl collSIC=null;


/*****************************************************************************************************
*  Get Descriptive Name of a DataSeries based on its ID
******************************************************************************************************/
public static String getDataSeriesName(String SeriesID, boolean bComplete)
{
    // The cache key is upper-cased, while the file searches below use SeriesID exactly as passed
    // in.
    String UpperID=SeriesID.toUpperCase();

    //Existing DataSeries summary
    if(hashDataSeriesName.containsKey(UpperID))
      return (String)hashDataSeriesName.get(UpperID);
    else if(hashDataSeriesName.size()>2500)
      hashDataSeriesName.clear();    //too big - clear

	//Check if we have a DataSeries with this ID
	String SeriesName="Unrecognized SeriesID";

	// With bComplete false, the FRED check reads the ID file instead of the observation key list.
	if(isFredDataSeries(SeriesID,bComplete))
	{
	TBinaryFile f=new TBinaryFile(MainWin.Application, MainWin.Application.AppDrivers.getAppDriversObject("Investing_Fred_Time_Series_ID"), 1, false);
   // Exceptions from makeEditableFile are ignored, and the search below runs anyway.
   try{f.makeEditableFile();} catch(Exception e){}

	// Searches from record 0 for a Series_ID equal to the ID; a negative index means no record
	// matched.
	int nIndex=f.getMatchingRecord("Series_ID=\"" + SeriesID + "\"", 0);
	if(nIndex>=0)
		{
		String FullName=((String)f.getField("Description", nIndex));
		hashDataSeriesName.put(UpperID,FullName);
		// The file is disposed on both the found and the not-found path before returning.
		f.dispose();
		return FullName;
		}
	else
		{
		f.dispose();
		// Misses are not cached, so asking again for the same ID reads the file again.
		return "Unrecognized Fred SeriesID";
		}
	}

	else if(isAlphaVantageDataSeries(SeriesID))
	{
	TBinaryFile f=new TBinaryFile(MainWin.Application,MainWin.Application.AppDrivers.getAppDriversObject("Investing_Alpha_Vantage_Time_Series_ID"), 1, false);
   try{f.makeEditableFile();} catch(Exception e){}

	int nIndex=f.getMatchingRecord("Series_ID=\"" + SeriesID + "\"", 0);
	if(nIndex>=0)
		{
		String FullName=((String)f.getField("Description", nIndex));
		hashDataSeriesName.put(UpperID,FullName);
		f.dispose();
		return FullName;
		}	
	else
		{
		f.dispose();
		return "Unrecognized AlphaVantage SeriesID";
		}
	}

	// Reached only when neither source check accepts the ID.
	return SeriesName;
}


/*****************************************************************************************************
*  Is this SeriesID a FRED dataseries?
******************************************************************************************************/
public static boolean isFredDataSeries(String SeriesID) {return isFredDataSeries(SeriesID, true);}

public static boolean isFredDataSeries(String SeriesID, boolean bComplete)
{
		// A cached source answers at once; an ID cached as ALPHAVANTAGE gives false here.
		Object s=hashSeriesSource.get(SeriesID.toUpperCase());
    	if(s!=null) return ((String)s).equals("FRED");

	// Only positive results go into the source cache, so an unknown ID is searched again on every
	// call.
	boolean result=false;
	if(bComplete)
	{
	// Wrapping each key in pipes lets indexOf match whole IDs only: "|AB|" is not found inside
	// "|ABC|".
	if(FredSeriesID.length()==0) FredSeriesID="|"+((String)TFormulaEvaluator.eval("getCollection(Investing_Fred_Time_Series_Observation_ID_No_Sort,true,\"\",\"\",\"|\",\"Keys\")")).toUpperCase()+"|";
	result= FredSeriesID.indexOf("|"+SeriesID.toUpperCase()+"|")>=0;
	}
	else
	{
    // Partial mode: checks the ID file for a record instead of the cached key string.
    TBinaryFile f=new TBinaryFile(MainWin.Application,MainWin.Application.AppDrivers.getAppDriversObject("Investing_Fred_Time_Series_ID"), 1, false);
    try{f.makeEditableFile();} catch(Exception e){}

    result= f.getMatchingRecord("Series_ID=\"" + SeriesID + "\"", 0) >=0;
    f.dispose();
	}

	//update hash so we don't have to search for known dataSeries
	if(result) hashSeriesSource.put(SeriesID.toUpperCase(),"FRED");

	return result;
}


/*****************************************************************************************************
*  Is this SeriesID a AlphaVantage_Time_Series dataseries?
******************************************************************************************************/
public static boolean isAlphaVantageDataSeries(String SeriesID)
{
    // GDP is rejected before the cache is consulted, so it is never recorded as an Alpha Vantage
    // series.
    if(SeriesID.equalsIgnoreCase("GDP")) return false;

	Object s=hashSeriesSource.get(SeriesID.toUpperCase());
    if(s!=null) return ((String)s).equals("ALPHAVANTAGE");

    // Built once from the key list, in the same pipe-wrapped form as FredSeriesID.
    if(AlphaVantageSeriesID.length()==0) AlphaVantageSeriesID="|"+((String)TFormulaEvaluator.eval("getCollection(Investing_Alpha_Vantage_Time_Series_Observation_ID,true,\"\",\"\",\"|\",\"Keys\")")).toUpperCase()+"|";
	boolean result= AlphaVantageSeriesID.indexOf("|"+SeriesID.toUpperCase()+"|")>=0;

	//set hash so we don't have to search for known dataSeries
	if(result) hashSeriesSource.put(SeriesID.toUpperCase(),"ALPHAVANTAGE");

    return result;
}


/*****************************************************************************************************
*  Returns Fred file name (with file path)
******************************************************************************************************/
public static String getFredFilename(String SeriesID)
{
    StringBuilder StrBldr=new StringBuilder();
	// For ID "X" this gives homedir + "Investing/observations/fred/X.txt".
	return StrBldr.append(MainWin.Application.getTokenValue("homedir")).append("Investing/observations/fred/").append(SeriesID).append(".txt").toString();
}


/*****************************************************************************************************
*  Returns AlphaVantage file name (with file path)
******************************************************************************************************/
public static String getAlphaVantageFilename(String SeriesID)
{
	// Without a main window there is no homedir token, so a fixed path is used.
	if(MainWin==null)	//no main window - use default path
    	return "c:\\aspect7\\Investing\\observations\\alphavantage\\" + SeriesID + ".csv";
	
	StringBuilder StrBldr=new StringBuilder();
	return StrBldr.append(MainWin.Application.getTokenValue("homedir")).append("Investing/observations/alphavantage/").append(SeriesID).append(".csv").toString();
}

/*****************************************************************************************************
*  Returns Series file name (with file path) for a AlphaVantage time Series or Fred series
******************************************************************************************************/
public static String getSeriesFilename(String SeriesID)
{
	// Alpha Vantage is checked first here, while getDataSeriesName checks FRED first; the FRED
	// check uses complete mode.
	if(isAlphaVantageDataSeries(SeriesID)) return getAlphaVantageFilename(SeriesID);
	else if(isFredDataSeries(SeriesID)) return getFredFilename(SeriesID);

    // An empty string means the ID matched neither source.
    return "";
}


/*****************************************************************************************************
*  Returns Series file modified time, or -1 if there is no file
******************************************************************************************************/
public static long getFileModified(String SeriesID)
{
	// Returns -1 when the ID is unrecognized or its file is absent; otherwise it returns the
	// last-modified time in milliseconds since the epoch.
	if(isAlphaVantageDataSeries(SeriesID))
	{
	String TempVar = getAlphaVantageFilename(SeriesID);
	File f=new File(TempVar);
    if(!f.exists()) return -1;
	return f.lastModified();
	}
	else if(isFredDataSeries(SeriesID))
	{
	String TempVar = getFredFilename(SeriesID);
	File f=new File(TempVar);
    if(!f.exists()) return -1;
	return f.lastModified();
	}

	return -1;
}


/*****************************************************************************************************
*	Updates the dependent driver of a Fred or AlphaVantage series
******************************************************************************************************/
public static String updateDependentDriver(String SeriesID)

{
	// FRED is checked first, so an ID that passes both checks updates the FRED driver.
	if(isFredDataSeries(SeriesID))
	{
	System.out.println("DataSeriesUtility updating dependent Fred driver: "+SeriesID);
    // Passes the driver, the options "NoDepend|SeriesID=" plus the ID, and false to the evaluator,
    // and returns its string result.
    return (String)TFormulaEvaluator.eval("updateDependentDriver(Investing_Fred_Time_Series,\"NoDepend|SeriesID="+SeriesID+"\",false)");
	}
	else if(isAlphaVantageDataSeries(SeriesID))
	{
	System.out.println("DataSeriesUtility updating dependent AlphaVantage driver: "+SeriesID);
    return (String)TFormulaEvaluator.eval("updateDependentDriver(Investing_Alpha_Vantage_Stock_Quote,\"NoDepend|SeriesID="+SeriesID+"\",false)");
	}

	// Failure is reported as a returned string rather than an exception.
	return "Error: Unreocgnized series";
}


/*****************************************************************************************************
*	Get Industry of Stock
******************************************************************************************************/
public static String getIndustry(String symbol)
{
    // Loaded on the first call and kept, so entries added to the collection later are not seen.
    if(collIndustry==null) collIndustry=MainWin.Application.AppCollections.getCollection("Investing_Stock_Industries_by_Symol",new StringBuilder(),null,false,"","");

    // A symbol that is not in the collection yields null, which is turned into "".
    String Industry=(String)collIndustry.getValueOfKey(symbol);
    if(Industry==null) Industry="";
	return Industry;
}


/*****************************************************************************************************
*	Get IndustryCRC of Stock
******************************************************************************************************/
public static String getIndustryCRC(String symbol)
{
    // Loaded on the first call and cached in the same way as collIndustry.
    if(collIndustryCRC==null) collIndustryCRC=MainWin.Application.AppCollections.getCollection("Investing_Stock_IndustryCRC_by_Symbol",new StringBuilder(),null,false,"","");

    String Industry=(String)collIndustryCRC.getValueOfKey(symbol);
    if(Industry==null) Industry="";
	return Industry;
}

/*****************************************************************************************************
*	Get Sector of Stock
******************************************************************************************************/
public static String getSector(String symbol)
{
    // Loaded on the first call; a missing symbol yields an empty sector.
    if(collSector==null) collSector=MainWin.Application.AppCollections.getCollection("Investing_Stock_Sectors_by_Symbol",new StringBuilder(),null,false,"","");

    String Sector=(String)collSector.getValueOfKey(symbol);
    if(Sector==null) Sector="";
	return Sector;
}

/*****************************************************************************************************
*	Get Standard Industrial Classification (SIC) Code of a stock, ie 1311 -vs- 2836
******************************************************************************************************/
public static String getSICCode(String symbol)
{
	// Uses the Alpha Vantage SIC collection; an unknown symbol returns "".
	if(collSIC==null) collSIC=MainWin.Application.AppCollections.getCollection("Investing_Alpha_Vantage_SIC_Code_by_Symbol",new StringBuilder(),null,false,"","");

    String SICCode=(String)collSIC.getValueOfKey(symbol);
    if(SICCode==null) SICCode="";
	return SICCode;
}

}    //end class DataSeriesInfo
