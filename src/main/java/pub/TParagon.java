package pub;

import controls.TProgressBar;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import utility.asciifiles.TAsciiInput;
import utility.charutil;
import utility.dateutil;
import utility.dosutil;
import utility.objectutil;

public class TParagon extends Thread
{
	private static aspect.TMainWin MainWin = aspect.Aspect.MainWin;
	private static boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTParagon");

	// Construct the reference names for the features
	String[][] arREFeatureName = new String[][] {
	{"A", "Feature_To_Show"},
	{"B", "Feature_Heat_Source_1"},
	{"C", "Feature_Heat_Source_2"},
	{"E", "Feature_Main_Floor_Room"},
	{"F", "Feature_Lower_Level_Rooms"},
	{"G", "Feature_Upper_Level_Rooms"},
	{"H", "Feature_Bedrooms"},
	{"I", "Feature_Dining_Area"},
	{"J", "Feature_Bathrooms"},
	{"K", "Feature_Water_Header"},
	{"L", "Feature_Fireplace"},
	{"M", "Feature_Basement/Crawl"},
	{"N", "Feature_Foundation"},
	{"O", "Feature_Construction"},
	{"P", "Feature_Siding"},
	{"P", "Feature_Q"},
	{"R", "Feature_Style"},
	{"S", "Feature_Garage"},
	{"T", "Feature_Outbuilding"},
	{"U", "Feature_Terrain"},
	{"V", "Feature_Handicap"},
	{"W", "Feature_Water/Sewer"},
	{"X", "Feature_Appliance/Equip"},
	{"Y", "Feature_Extras"},
	{"Z", "Feature_Sid(s)"},
	{"ZA", "Feature_Cov/Res/Ease"},
	{"ZB", "Feature_Road_Frontage"},
	{"ZC", "Feature_Road_Surface"},
	{"ZD", "Feature_Trees"},
	{"ZE", "Feature_Surface_Water"},
	{"ZF", "Feature_Irrigation"},
	{"ZG", "Feature_Fencing"},
	{"ZH", "Feature_Adjacent_Owners"},
	{"ZI", "Feature_Sign_Property"},
	{"ZJ", "Feature_Age"},
	{"ZK", "Feature_Insulation"},
	{"ZL", "Feature_View"},
	{"ZM", "Feature_Documents"},
	};


	public TParagon()
	{
		super("TParagon");
	}


	public String getImportFilename()
	{
	String strFilename="";
	controls.TFileChooser fc = new controls.TFileChooser();
	java.io.File f;
	int result;
	String strDefault;

		strDefault = MainWin.Application.parse_tokens("{homedir}MontanaMagic\\paragon.txt");
		f = new java.io.File(strDefault);

		fc.setSelectedFile(f);

		result = fc.showOpenDialog(null);
		switch (result)
		{
			case 0:	// approved
				strFilename = fc.getFileName();
				break;
		}	// end switch

		return (strFilename);
	}



	/**
		Recursively add the paths of all files in the specified directory into the collection passed in
	*/
	private void addPicturesInDirectory(File dir, ArrayList imageCollection)
	{
	File[] files = dir.listFiles();


		if (files != null)
		{
			for (int cFiles=0; cFiles < files.length; cFiles++)
			{
				if (files[cFiles].isDirectory())
					addPicturesInDirectory(files[cFiles], imageCollection);
				else
					imageCollection.add(files[cFiles].getPath());
			}	// end for
		}	// end if
	}	// end method addPicturesInDirectory()


	private ArrayList makePictureCollection()
	{
	ArrayList imgCollection = new ArrayList();
	File dir;

		dir = new File(MainWin.Application.getTokenValue("ParagonDirectory") + "pictures/");
		MainWin.appendToLog("TParagonDriver", "makePictureCollection", Thread.currentThread(), null, 3, "Adding pictures from " + dir);

		if (dir != null)
			addPicturesInDirectory(dir, imgCollection);

		return imgCollection;
	}



	/**
		Clean up the geocode
	*/
	private String cleanupGeoCode(String strInput)
	{
	StringBuilder strNewValue = new StringBuilder();
	int ix;

		strNewValue.setLength(0);
		strNewValue.append(strInput);

		// remove any dashes
		charutil.remove_char(strNewValue, strNewValue, '-');

		// if the string contains a "/" or "," or "&" chop off the string before that
		ix = strNewValue.indexOf("/");
		if (ix <= 0)
			ix = strNewValue.indexOf(",");
		if (ix <= 0)
			ix = strNewValue.indexOf("&");
		if (ix <= 0)
			ix = strNewValue.indexOf(" ");
		if (ix <= 0)
			ix = strNewValue.indexOf("+");

		if (ix > 0)
			strNewValue.setLength(ix);

		if (strNewValue.length() > 17)
			strNewValue.setLength(17);	// truncate extra stuff that could be geocodes on the list

		// pad the string with zeros to the right
		while (strNewValue.length() < 17)
			strNewValue.append("0");

		// Failsafe... no wierd junk
		for (int cx=0; cx<strNewValue.length(); cx++)
			if ((strNewValue.charAt(cx) < '0') || (strNewValue.charAt(cx) > '9'))
				strNewValue.setLength(0);

		strInput = strNewValue.toString();
		if (strInput.equals("00000000000000000"))	// looks good but really not valid
			strInput = "";
		return (strInput);
	}	// end method cleanupGeoCode()



	/**
		Create the html code for the list of features, split into columns.
		Each category code is followed by its feature codes, e.g. {$$RED}{$RED2}{$RED31}
	*/
	public String cleanupFeatures(String strInput, String strPropertyClass, String mlsNo)
	{
	StringBuilder strNewValue = new StringBuilder();
	TFeatureCodeColl featureList;
	TFeatureCode fc;
	int jx;
	int cFeatureCount=0, cColumns=0;
	boolean boolWarnOverflow = true;
	final String FeatureClass_Primary = "RE";
	final String FeatureClass_Land    = "LD";
	final String FeatureClass_Commercial   = "CI";
	final String FeatureClass_MobileHome   = "MF";
	final String TrailerBlock = "</ul></td></tr></table>";
	final int MaxFeaturesLength = 1200;

	int MaxColumns	= MainWin.Application.getTokenValueAsInt("MontanaMagic_Features_MaxColumns");

		// the property class is compared and used in upper case
		strPropertyClass = strPropertyClass.toUpperCase();

		// initialize the building block of our result
		strNewValue.setLength(0);

		// Make sure we can interpret the feature string correctly
		if ( (strPropertyClass.equals(FeatureClass_Land) == false) && (strPropertyClass.equals(FeatureClass_Primary) == false) &&
			  (strPropertyClass.equals(FeatureClass_Commercial) == false) && (strPropertyClass.equals(FeatureClass_MobileHome) == false))
		{
			MainWin.appendToLog("TParagon", "cleanupFeatures", Thread.currentThread(), null, 4, "The features for MLS #" + mlsNo + " cannot be read because the property class is invalid.");
			return (strNewValue.toString());
		}	// end if(invalid)


		// normalize the input
		strInput = strInput.trim();

		// split the features into an array
		String arFeatureCodes[] = charutil.getSubStringArray(strInput, ' ', true);


		// if there really are feature codes, construct the response string
		if (arFeatureCodes != null)
		{
			// clear previously collected features, if any
			strNewValue.setLength(0);
			strNewValue.append("<table width=100%><tr valign='top'><td>");

			featureList = new TFeatureCodeColl();

			// Add the CodeS one at a time to the list of codes...
			for (jx=0; jx < arFeatureCodes.length; jx++) {
				if (arFeatureCodes[jx].startsWith("{") && arFeatureCodes[jx].endsWith("}")) {	// only looking for code... not organizers/catagories
					if (arFeatureCodes[jx].startsWith("{A") == false) {	// reserved code for "You Should Know"
						featureList.add(new TFeatureCode(arFeatureCodes[jx], strPropertyClass));
					}
				}
			}	// for(jx)

			// figure out the approximate number of lines per column
			int linesPerColumn = Math.max(10, featureList.countLines() /  MaxColumns);

			// add codes... splitting columns as appropriate
			int lineCount = 0;
			for (jx=0; jx < featureList.size(); jx++)
			{
				// may have to bark... too many feature characters to fit
				if (strNewValue.length() < MaxFeaturesLength - "</ul></td></tr></table>".length() - 1)
				{
					// fetch the code
					fc = (TFeatureCode) featureList.get(jx);

					if (fc.StartsNewCategory == true)
					{
						lineCount += 2;	// room for the category heading

						if (cColumns < MaxColumns)
						{
							if (lineCount >= linesPerColumn)
							{
								strNewValue.append("</td><td>");
								cColumns++;
								lineCount = 0;
							}
						}

						if (lineCount > 2)
							strNewValue.append("<br>");

						strNewValue.append(fc.getCategory());
					}	// end if(first item in a category)

					strNewValue.append(fc.getCode());

					cFeatureCount++;
					lineCount++;
				}
				else if (boolWarnOverflow == true)
				{
					System.out.println("Features overflowed in " + mlsNo);
					boolWarnOverflow = false;
				}
			}	// end for(jx)
			featureList.clear();
		}	// end if

		// add the trailing thoughts
		strNewValue.append(TrailerBlock);

		String strFeatureListing = strNewValue.toString();
		if (cFeatureCount == 0)	// do this for the report so nobody gets confused
			strFeatureListing = "<h2>No features have been listed for this property</h2>";

		return (strFeatureListing);
	}	// end method cleanupFeatures()



	public void run()
	{
	TAsciiInput infile;
	TAspectDriver driver;
	TDriverStructRecord fieldMLS;
	TDriverStructRecord [] fieldPictures = new TDriverStructRecord[8];
	ArrayList arListPictureNames;
	Hashtable htMatchMLSs;
	int delimiter;
	Object tempobj=null;
	ArrayList arList = null;
	int fieldNo;
	TDriverStructRecord rec;
	int cx, lineno;
	int qx = -1;
	int cPictures;
	int ix=-1;
	int recNo;
	String oldstr;
	String mlsNo;
	int cRecordsUpdated=0, cRecordsInserted=0;
	GregorianCalendar calCurrDate = new GregorianCalendar();
	StringBuilder strbld = new StringBuilder();
	Date dt;
	GregorianCalendar calValue;

		// open up the file containing the data (tab delimited)
		delimiter = 9;
		oldstr = MainWin.Application.parse_tokens("{homedir}MontanaMagic\\paragon.txt");

		// open up the Driver
		driver = new TAspectDriver("MLSListings", 1, false, true, "");
		driver.setUndoRecording(false);

		// ... log the fact that we're importing the file
		MainWin.appendToLog("TParagon", "importParagonData", Thread.currentThread(), null, 3, "Importing " + oldstr);

		calCurrDate.setTime(new Date());		// force the time to be something we can compare it to

		// locate the MLS# and picture fields in the field collection
		fieldMLS = driver.DriverStruct.getField("MLS_No");
		fieldPictures[0] = driver.DriverStruct.getField("Picture1");
		fieldPictures[1] = driver.DriverStruct.getField("Picture2");
		fieldPictures[2] = driver.DriverStruct.getField("Picture3");
		fieldPictures[3] = driver.DriverStruct.getField("Picture4");
		fieldPictures[4] = driver.DriverStruct.getField("Picture5");
		fieldPictures[5] = driver.DriverStruct.getField("Picture6");
		fieldPictures[6] = driver.DriverStruct.getField("Picture7");
		fieldPictures[7] = driver.DriverStruct.getField("Picture8");

		// make a list of the picture files
		arListPictureNames = makePictureCollection();


		htMatchMLSs = new Hashtable();	// used to match mls numbers with record numbers in the driver

		for (int rec2 = 0; rec2 < driver.getRecordCount(); rec2++)
		{
			tempobj = driver.getField(fieldMLS, rec2);
			htMatchMLSs.put(((Integer) tempobj).toString(), new Integer(rec2));
		}	// end for
		tempobj = null;


		infile = new TAsciiInput( dosutil.formatURL(oldstr), (char) delimiter);
		infile.setRespectQuotes(false);

		String[] fieldValues;
		TProgressBar pt = new TProgressBar("Importing...", infile.getSize());

		try
		{
		lineno = 0;
		while (infile.get_string(strbld) > 0)
		{
			if ((Debug == true) && (lineno > 100))
			{
				if (strbld.length() > 50)
				{
					System.out.print("Line " + lineno + " len= " + strbld.length() + " String=" + strbld.substring(0, 50));
					System.out.println(" end of string: " + strbld.substring(strbld.length() - 50));
				}
			}

			charutil.replace_char(strbld, strbld, '"', '\'');

			// normalize the string to the delimiter of choice
			fieldValues = charutil.getSubStringArray(strbld, (char) delimiter, true);
			lineno++;
			if ((lineno % 100) == 0)
				MainWin.appendToLog("TParagon", "importParagonData", Thread.currentThread(), null, 3, "Importing record #" + lineno);

			if ((fieldValues != null) && (fieldValues.length > 0))
			{
				//==================================================================
				// is there a header line? (check if 1st column header = "COMPANY CODE")
				//==================================================================
				if (fieldValues[0].equalsIgnoreCase("COMPANY CODE") == true)	// if this column header starts with "COMPANY CODE" then it's a header
				{
				final String FieldClassID = "Class";
				final String FieldMLS = "MLS #";

					// clean up anything from the prior pass
					if (arList != null)
						arList.clear();
					else
						arList = new ArrayList();

					ix = -1;
					qx = -1;

					// map each column header onto a driver field
					for (cx = 0; cx < fieldValues.length; cx++)
					{
						strbld.setLength(0);

						// Tidy up exceptions
						if (fieldValues[cx].equalsIgnoreCase("ORIG $"))
							strbld.append("ORIG$");
						else if (fieldValues[cx].equalsIgnoreCase("Parcel #"))
							strbld.append("Parcel#");
						else if (fieldValues[cx].equalsIgnoreCase("Point Pd"))
							strbld.append("Points_PD");
						else if (fieldValues[cx].equalsIgnoreCase("Possess"))
							strbld.append("Posession");
						else if (fieldValues[cx].equalsIgnoreCase("TypeLstAgr"))
							strbld.append("TypLstAgr");
						else
							strbld.append(fieldValues[cx]);

						// replace anything that naturally occur on the paragon list which creates havoc with fieldNames
						charutil.replace_char(strbld, strbld, ' ', '_');
						charutil.replace_char(strbld, strbld, '-', '_');
						charutil.remove_char(strbld, strbld, '/');	// 99% of the time, these are just noise characters
						charutil.remove_char(strbld, strbld, ':');	// 99% of the time, these are just noise characters
						charutil.remove_char(strbld, strbld, '\'');	// 99% of the time, these are just noise characters
						charutil.remove_char(strbld, strbld, '(');
						charutil.remove_char(strbld, strbld, ')');
						charutil.remove_char(strbld, strbld, '?');
						charutil.remove_char(strbld, strbld, '$');
						charutil.replaceAllSubstrings(strbld, strbld, "#", "No");

						fieldNo = driver.DriverStruct.getFieldIndex(strbld.toString());
						arList.add(new Integer(fieldNo));

						if (fieldNo < 0)
							MainWin.appendToLog("TParagonDriver", "importParagonData", Thread.currentThread(), null, 4, "Cannot locate field named >" + strbld + "<");

						// Locate the MLS# field
						if (fieldValues[cx].equalsIgnoreCase(FieldMLS) == true)
							ix = cx;

						// Locate the field with the classification code
						else if (fieldValues[cx].equalsIgnoreCase(FieldClassID) == true)
							qx = cx;
					}	// end for

					if (qx < 0)
						MainWin.appendToLog("TParagon", "importParagonData", Thread.currentThread(), null, 4 , "Features will not be imported because the property class field was not found in the Paragon file.");
				}
				//==================================================================
				// add the record
				//==================================================================
				else if ((ix >= 0) && (fieldValues.length > ix))
				{
					mlsNo = fieldValues[ix];		// must be able to find the MLS number or else we can't import this listing... so must be first..

					if (charutil.ival(mlsNo) > 0)
					{
						// see if we already have it... if so, put the info onto it
						tempobj = htMatchMLSs.get(mlsNo);
						if (tempobj != null)
						{
							recNo = ((Integer) tempobj).intValue();
							cRecordsUpdated++;
						}
						else
						{
							// insert the new record into the driver
							recNo = driver.initializeNewRecord();

							// remember the record number
							htMatchMLSs.put(mlsNo, new Integer( recNo));
							cRecordsInserted++;
						}

						// check for errors
						if (fieldValues.length > arList.size())
							MainWin.appendToLog("TParagonDriver", "importParagonData", Thread.currentThread(), null, 4 , "Too many fields on line " + lineno);

						for (cx = 0; cx<fieldValues.length ; cx++)
						{
							if ( (cx < arList.size()) && (arList.get(cx) != null) )
							{
								fieldNo = ((Integer) arList.get(cx)).intValue();
								if (fieldNo >= 0)
								{
									rec = (TDriverStructRecord) driver.DriverStruct.FieldColl.get(fieldNo);

									if (rec.FullID.equalsIgnoreCase("Geo_Code") == true)
										fieldValues[cx] = cleanupGeoCode(fieldValues[cx]);

									else if (rec.FullID.equalsIgnoreCase("Features") == true)	// handle and clean up the features... convert them into HTML.
									{
										if ((qx >= 0) && (qx < fieldValues.length))
											fieldValues[cx] = cleanupFeatures(fieldValues[cx],fieldValues[qx], mlsNo);	// cleanup featurce data.  formatting code, etc.
									}
									else if (rec.FullID.equalsIgnoreCase("Lst_Date") == true)	// make sure that no list date is allowed to be in a future year
									{
										dt = dateutil.parseDate(fieldValues[cx]);
										if (dt != null)
										{
											calValue = new GregorianCalendar();
											calValue.setTime(dt);
											if (calValue.get(Calendar.YEAR) > calCurrDate.get(Calendar.YEAR))	// only if the value is past the current year
											{
												calValue.set(Calendar.YEAR, calCurrDate.get(Calendar.YEAR));
												fieldValues[cx] = dateutil.formatDate(calValue, "MM/dd/yyyy");
											}
										}	// end if
									}	// end else if

									driver.putField(rec, recNo, objectutil.convertStringToFieldType(rec.FieldType, fieldValues[cx], recNo));

								}	// end if(got field index)
							}	// end if(attention field is okay to process)
						}	// end for(cx)

						// Get the pictures collected
						cPictures = 0;
						for (cx=0; (cPictures<8) && (cx < arListPictureNames.size()); cx++)
						{
							if (((String) arListPictureNames.get(cx)).indexOf(fieldValues[ix]) > 0)
							{
								if (fieldPictures[cPictures] != null)
								{
									// add the picture's file path to the record
									driver.putField(fieldPictures[cPictures], recNo, arListPictureNames.get(cx) );
								}

								// go to the next picture field
								cPictures++;
							}	// end if
						}	// end for
					}
				}	// end if
			}	// end if

			pt.increment();
		}	// end while
		}
		finally
		{

		pt.dispose();

		// get rid of temp variables
		oldstr = null;
		if (arList != null)
			arList.clear();
		arList = null;
		tempobj = null;

		htMatchMLSs.clear();
		htMatchMLSs = null;

		arListPictureNames.clear();
		arListPictureNames = null;

		infile.dispose();
		driver.dispose();
		}

		MainWin.appendToLog("TParagonDriver", "importParagonData", Thread.currentThread(), null, 3, "Updated " + cRecordsUpdated + " records");
		MainWin.appendToLog("TParagonDriver", "importParagonData", Thread.currentThread(), null, 3, "Imported " + cRecordsInserted + " records");
	}


	/**
		Import data from some location in the file system
	*/
	public static void importParagonData()
	{
	TParagon paragon = new TParagon();

		paragon.start();
		while (paragon.isAlive() == true)
		{
			Thread.yield();
		}
	}	// end method

	public static void importParagonDataThread()
	{
	TParagon paragon = new TParagon();

		paragon.start();
	}


	/**
		Keep track of FEATURE CODES... also track how many categories have been encountered
	*/
	private class TFeatureCodeColl extends ArrayList
	{
		int cCategories = 0;

		public TFeatureCodeColl()
		{
		}

		public boolean add(TFeatureCode fc)
		{
		TFeatureCode fc1;

			if (size() == 0)
			{
				fc.StartsNewCategory = true;
				cCategories++;
			}
			else
			{
				fc1 = (TFeatureCode) get(size()-1);
				if (fc.getCategory().equals(fc1.getCategory()) == false)
				{
					fc.StartsNewCategory = true;
					cCategories++;
				}
			}

			return super.add(fc);
		}	// end method add(FC)


		public void clear()
		{
			super.clear();
			cCategories = 0;
		}	// end method clear()

		public int countLines()
		{
			return super.size() + 2 * cCategories;	// add height for all the column headers
		}	// end method countLines()

	}	// end class TFeatureCodesColl()


	private class TFeatureCode
	{
		String strCode="";
		StringBuilder strCategory;
		String strPropertyClass="";
		boolean StartsNewCategory;

		public TFeatureCode(String strCode, String strPropertyClass)
		{
			this.strCategory = new StringBuilder();			// {$$LDC} "C" is the category -- "LD" is the class name
			this.StartsNewCategory = false;
			this.strPropertyClass = strPropertyClass;
			this.strCode = strCode.substring(1, strCode.length() - 1);	// strip the braces: {D12} ==> "D12"
			this.strCode = this.strCode.toUpperCase();

			// create the text for the category - the first character
			this.strCategory.setLength(0);
			this.strCategory.append(this.strCode.charAt(0));

			// trap for two-letter category names
			if (this.strCode.length() > 1)
			{
				// if the next character is not a digit then append it to the category name
				if (this.strCode.charAt(1) > '9')
					this.strCategory.append(this.strCode.charAt(1));
			}
		}


		// returns {$LD2} human readable text
		public String getCode()
		{
			StringBuilder strTemp = new StringBuilder();

			strTemp.setLength(0);
			strTemp.append("{$");
			strTemp.append(strPropertyClass);
			strTemp.append(strCode);
			strTemp.append("}");

			return strTemp.toString();
		}

		// returns {$$LDC} "human readable text"
		public String getCategory()
		{
			StringBuilder strTemp = new StringBuilder();

			strTemp.setLength(0);
			strTemp.append("{$$");
			strTemp.append(strPropertyClass);
			strTemp.append(strCategory);
			strTemp.append("}");

			return strTemp.toString();
		}
	}	// end class TFeatureCode

}	// end class TParagon
