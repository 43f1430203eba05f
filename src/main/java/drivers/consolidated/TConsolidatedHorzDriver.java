/*
 * Presents several embedded drivers side by side as one record set whose rows are the combinations
 * held in a master key collection built from their shared key fields. Each addDriver call wraps a
 * driver as a numbered TEmbeddedDriver and merges its keys into that collection. It then appends
 * to the inherited DriverStruct the key fields once, a renamed copy of each included non-key
 * field, and a calculated total field per base ID for fields marked CalcSubtotal, and reindexes
 * the whole structure. The ID prefix of a field routes every later read and write.
 * CONSOLIDATEDHORZDRIVERFIELD<n>_ goes to embedded driver n at the record whose key matches the
 * master key, and CONSOLIDATEDHORZDRIVERTOTAL_ is calculated. Other fields are read from the
 * master key, apart from an internal record-number field. The number n is the driver's position in
 * arEmbeddedDrivers, so that list's order must stay fixed once fields refer to it.
 */
package drivers.consolidated;

import aspect.Aspect;
import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStruct;
import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;
import java.util.Hashtable;

import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFormulaEvaluator;
import utility.charutil;
import utility.objectutil;

public class  TConsolidatedHorzDriver extends TAbstractDriver
{
    /**
     * Main window captured once at class load from Aspect.MainWin and used only for log output, so
     * it holds whatever Aspect.MainWin was at that moment.
     */
    private static TMainWin MainWin = Aspect.MainWin;

    /**
     * When true, addDriver logs each embedded driver and each newly added key field.
     */
    private boolean Debug = false;

    // ===========================================================
    // List of embedded drivers
    private ArrayList arEmbeddedDrivers = new ArrayList();

    // List of key combinations
    private TKeyCollection arKeyCollection = null;

    // List of key fields for this driver (these are the "Peers")
    private ArrayList arKeyFields = new ArrayList();

    //Keep track of driver description for each embedded driver, to be displayed in views.
    private ArrayList arDriverDescriptions = new ArrayList();

    /**
     * Maps each base field ID (a key field ID, or a consolidated ID without its driver prefix) to
     * the description first seen for it; later drivers with the same ID never overwrite it.
     */
    public Hashtable hashUniqueFields = new Hashtable();


    // Standard operators for formulas
    static String sOperators = "()+-*/=<>,'\"";
    
// ===========================================================
    /**
     * The constructor accepts an APP connection and the files ID,
     * Extra parameters like key fields follow.
     */
    // -----------------------------------------------------------
    public TConsolidatedHorzDriver(TApplication P_Application,
            TAppDriversObject AppDriver,
            int runMode, boolean bCache)
    // ===========================================================
    {
        // The inherited DriverStruct is extended by each addDriver call; until an embedded driver
        // whose driver is non-null is added, arKeyCollection stays null and getRecordCount reports
        // 0.
        super(P_Application, AppDriver, 1, bCache);
    }
    
// ===========================================================
    public void dispose()
    //============================================================
    {
        int i;

        // Embedded drivers are disposed before the list is cleared, and the key collection only if
        // one was ever built; the superclass is disposed last.
        for (i = 0; i < arEmbeddedDrivers.size(); i++)
        {
            ((TEmbeddedDriver) arEmbeddedDrivers.get(i)).dispose();
        }
        arEmbeddedDrivers.clear();
        arKeyFields.clear();
        if (arKeyCollection != null)
        {
            arKeyCollection.dispose();
        }
        super.dispose();
    }


    // ===========================================================
    public ArrayList getKeyFields()
        //============================================================
    {
        // Returns the live list, not a copy; entries are upper-cased and unique because addDriver
        // normalises them before adding.
        return arKeyFields;
    }


    
    // ===========================================================
    public int makeEditableFile()
    //============================================================
    {
        // Returns 1 without building anything; writes instead reach the embedded drivers through
        // putField.
        return 1;
    }


    // ===========================================================
    public void addDriver(String sClassName, String sDriverParameters,
     String sDriverDescription, String sComments, String sKeyFields)
    //============================================================
    {
        TAspectDriver TAD;

        // Resolves the class name to a registered system driver and embeds its interface; an
        // unknown name is only logged at level 3 and nothing is added, so driver numbering is
        // unaffected.
        TAD = TFormulaEvaluator.getSystemDriver(sClassName);
        if (TAD != null)
        {
            addDriver(TAD.F, sDriverParameters, sDriverDescription, sComments, sKeyFields);
        }
        else
        {
            MainWin.appendToLog("TConsolidatedVertDriver", "addDriver",
                    Thread.currentThread(), null,
                    3,
                    "Invalid driver: "+sClassName);
        }
    }

    
// ===========================================================
    /**
    */
    // -----------------------------------------------------------
    public void addDriver(TDriverInterface F,
    String sDriverParameters, String sDriverDescription,
     String sComments, String sKeyFields)
    // ===========================================================
    {
        TEmbeddedDriver TED;
        
        String[] sKeyStruct;
        TDriverStructRecord Fld;
        TDriverStruct DS;
        int i;
        String s;
        
        String sConsControlsDriverID;
        StringBuilder sbTemp;

        if (Debug) MainWin.appendToLog("TConsolidatedVertDriver", "addDriver",
                Thread.currentThread(), null,
                3, "Embedding horizontal driver");
        

        // The new driver's number is the list size before adding, so numbers are 0-based list
        // positions; getField, putField and the other lookups index arEmbeddedDrivers with the
        // number stored in each field.
        TED = new TEmbeddedDriver(arEmbeddedDrivers.size(), F,
                sDriverParameters, sDriverDescription, sComments);

        // Added before the null check so that an entry without a driver still takes its number and
        // later numbers stay aligned with list positions.
        arEmbeddedDrivers.add(TED);
        
        // Such a placeholder adds no keys, fields or description.
        if (TED.driver == null)
        {
            return;
        }

        // Special case for Controllables Amount Field.
        // If the ControllablesDriverID parameter is set, then copy it into the controllables_amount field.
        sConsControlsDriverID = charutil.getParamValue(F.getDriverParams(), "ControllablesDriverID", '|');
                
        // Splits the pipe-separated key list, e.g. "Dept|Account" into {"Dept", "Account"}; the
        // same array feeds the embedded key collection, the peer list and the key field
        // descriptors below.
        sKeyStruct = charutil.getSubStringArray(sKeyFields, '|', true);
        
        // Add keys to the embedded driver's key collection
        TED.updateKeyCollection(sKeyStruct);
        
        // And copy the mutual key fields into the list of controlling key fields for the consolidated driver
        for (i = 0; i < sKeyStruct.length; i++)
        {
            // Peers are compared upper-cased, so "dept" from one driver and "DEPT" from another
            // become one key field; the field loop below relies on this when it skips key fields
            // by upper-cased ID.
            if (!arKeyFields.contains(sKeyStruct[i].toUpperCase()))
            {
                if (Debug) MainWin.appendToLog("TConsolidatedVertDriver", "addDriver",
                        Thread.currentThread(), null,
                        3, "Adding key field: "+
                        sKeyStruct[i].toUpperCase());
                arKeyFields.add(sKeyStruct[i].toUpperCase());
            }
        }
        
        // Next make sure that the consolidated driver's key collection has all the driver's
        // embedded keys
        if (arKeyCollection == null)
        {
            // The master key collection takes its structure from the first embedded driver's key
            // list; later drivers are merged into it through addKeys.
            arKeyCollection = new TKeyCollection(sKeyStruct);
        }
        // add the keys from the embedded driver.
        arKeyCollection.addKeys(TED.getKeyCollection());
        
        // Finally, add in all field descriptors for the embedded driver
        // Prefixing the driver's number to the non-key fields
        
        DS = TED.driver.getDriverStruct();
        // Scratch buffer reused to normalise each description before it is hashed.
        sbTemp = new StringBuilder();

        for (i = 0; i < sKeyStruct.length; i++)
        {
            // A key field is added to the consolidated structure only once, by the first driver
            // that names it; its descriptor comes from that driver's field found through
            // getEmbeddedFieldID, keeps the embedded ID in HorzBaseFieldID, and takes the key name
            // as given for FullID.
            Fld = DriverStruct.getField(sKeyStruct[i]);
            if (Fld == null)
            {
                s = TED.getEmbeddedFieldID(sKeyStruct[i]);
                Fld = new TDriverStructRecord(DS.getField(s));
                Fld.HorzBaseFieldID = s;
                Fld.FullID = sKeyStruct[i];
                DriverStruct.FieldColl.add(Fld);
                // HashFields maps the upper-cased FullID to the index of the record just appended,
                // which is the last position.
                DriverStruct.HashFields.put(Fld.FullID.toUpperCase(),
                  new Integer(DriverStruct.FieldColl.size() - 1));
                // Descriptions are upper-cased and backslashes turned into spaces before hashing;
                // the same normalisation is repeated for every record appended below, and a
                // repeated description replaces the earlier Hashtable entry.
                sbTemp.setLength(0); sbTemp.append(Fld.Description.toUpperCase());

                    charutil.replace_char(sbTemp, sbTemp, 
                                '\\', ' ');
                DriverStruct.HashDescriptions.put(sbTemp.toString(),
                                    new Integer(
                                    DriverStruct.FieldColl.size() - 1));

                // put this in the field hash in which all valid fields and their description get placed.
                if (hashUniqueFields.containsKey(Fld.FullID) == false)
                {
                    hashUniqueFields.put(Fld.FullID, Fld.Description);
                }
            }
        }

        String sDriverDescriptionPrefix = TED.getDriverDescription();
        
        // A blank driver description adds no prefix to field descriptions; a repeated one gets the
        // driver number appended, e.g. drivers 0 and 1 both described "Budget" give "Budget" and
        // "Budget 1".
        if (sDriverDescriptionPrefix.trim().length() > 0)
        {
            //Add this driver to the ArrayList, uniquely inserting the driver's number
            if (arDriverDescriptions.contains(sDriverDescriptionPrefix.toUpperCase()))
            { // Not unique. Add Driver Number to description
                sDriverDescriptionPrefix = sDriverDescriptionPrefix + " " + Integer.toString(TED.getDriverNumber());
            }
        }
        // Stored upper-cased, blank ones included, so the uniqueness test above is
        // case-insensitive.
        arDriverDescriptions.add(sDriverDescriptionPrefix.toUpperCase());

        // Copy in the fields...
        // and rebuild the record collection indicators...
        String sOriginalFormula;
        String sOriginalBaseID, sBID, sCalcSubtotalFieldID, sSubtotalDescription;
        TDriverStructRecord CalcSubtotalField, NewRec;

        // Carries every field of the embedded driver into the consolidated structure under a
        // driver-numbered ID, skipping excluded fields, key fields and IDs already present.
        for (i = 0; i < DS.FieldColl.size(); i++)
        {
            Fld = (TDriverStructRecord) DS.FieldColl.get(i);
            // The embedded FullID is kept before NewRec.FullID is rewritten; it becomes
            // HorzBaseFieldID and drives the controllables check.
            sOriginalBaseID = Fld.FullID;
            NewRec = new TDriverStructRecord(Fld);


            if (!TED.isIncludedField(NewRec.FullID))
            {
                continue; // skip the field
            }

            // don't clobber key fields
            sBID = TED.getConsolidatedFieldID(NewRec.FullID);
            
            // Key fields are not repeated per driver: they exist once in the consolidated
            // structure and their values come from the master key in getField.
            if (arKeyFields.contains(sBID.toUpperCase()))
            {
                continue;
            }
            
            // E.g. driver 2 with consolidated ID AMOUNT gives CONSOLIDATEDHORZDRIVERFIELD2_AMOUNT;
            // the prefix holds no underscore, so getField and putField recover AMOUNT as the text
            // after the first underscore.
            NewRec.FullID = "CONSOLIDATEDHORZDRIVERFIELD" + 
                            Integer.toString(TED.getDriverNumber()) + 
                            "_" + sBID;
            NewRec.ID = NewRec.FullID;
            // The driver number routes reads and writes to the embedded driver; HorzBaseFieldID
            // keeps the embedded field's own ID.
            NewRec.HorzConsolidateDriverNum = TED.getDriverNumber();
            NewRec.HorzBaseFieldID = sOriginalBaseID;

            if (sOriginalBaseID.equalsIgnoreCase("controllables_amount"))
            {
                // Only a non-empty ControllablesDriverID from the embedded driver's parameters
                // replaces the field's existing value.
                if (sConsControlsDriverID.length() > 0)
                {
                    NewRec.ControllablesDriverID = sConsControlsDriverID;
                }
            }

            // Saved before prefixing, so totals and hashUniqueFields get the plain field
            // description.
            sSubtotalDescription = NewRec.Description;

            // Saved before any rewriting; both the per-driver field and the total field rebuild
            // their formulas from this text.
            sOriginalFormula = NewRec.Formula;
            // Prefix the field description with the driver description
            if ((sDriverDescriptionPrefix.trim().length() == 0)) 
            {
              // The description is just the field description.
            }
            else
            {
              // E.g. prefix "Budget 1" and field "Amount" give "Budget 1<br>Amount", the driver
              // line above the field line.
              NewRec.Description = sDriverDescriptionPrefix + "<br>" + NewRec.Description;
            }

            if (NewRec.SubtotalAsFormula)
            {
                // Field references in the embedded formula are redirected to this driver's
                // consolidated fields, so the field computes from its own driver's values;
                // replaceFormulaVars shows a worked example.
                NewRec.Formula = replaceFormulaVars(sOriginalFormula, DS,
                    TED.getDriverNumber(), "CONSOLIDATEDHORZDRIVERFIELD");
            }

            // If this field is already in fieldcollection,
            // then skip it.
            if (DriverStruct.getField(NewRec.FullID) != null)
            {
                // Two embedded fields that map to the same consolidated ID within one driver keep
                // only the first, and the second is not added to any total either.
                continue;
            }

            if (Debug) System.out.println("TConsolidatedHorzDriver "+
                    "Adding field: "+NewRec.FullID+" "+NewRec.Description);

            DriverStruct.FieldColl.add(NewRec);
            DriverStruct.HashFields.put(NewRec.FullID.toUpperCase(),
                    new Integer(DriverStruct.FieldColl.size() - 1));
            sbTemp.setLength(0); sbTemp.append(NewRec.Description.toUpperCase());
                charutil.replace_char(sbTemp, sbTemp, '\\', ' ');
            DriverStruct.HashDescriptions.put(sbTemp.toString(),
                                       new Integer(DriverStruct.FieldColl.size() - 1));

            // The first driver to supply a base ID sets its unique-field description.
            if (hashUniqueFields.containsKey(sBID))
            {
            }
            else
            {
                hashUniqueFields.put(sBID, sSubtotalDescription);
            }

            // *** Handle SUBTOTALING of the field... ******************************
            if (NewRec.CalcSubtotal)
            {
                // This field needs to be part of a special "total" field in the
                // consolidated datastream
                sCalcSubtotalFieldID = "CONSOLIDATEDHORZDRIVERTOTAL_"+sBID;

                // One total field per consolidated ID is shared by all drivers; the first driver
                // to supply that ID creates it and later ones extend its formula.
                CalcSubtotalField = DriverStruct.getField(sCalcSubtotalFieldID);

                if (CalcSubtotalField == null)
                {
                    // CalcSubtotalField not yet defined!
                    // Create it on the tail of DriverStruct and fully initialize
                    CalcSubtotalField = new TDriverStructRecord(NewRec);

                    // The total is marked calculated and virtual with an empty formula, so it
                    // takes no physical index in the reindexing below and getField computes it
                    // instead of reading a driver.
                    CalcSubtotalField.ID = sCalcSubtotalFieldID;
                    CalcSubtotalField.FullID = CalcSubtotalField.ID;
                    // E.g. "Total<br>Amount", using the unprefixed description saved earlier.
                    CalcSubtotalField.Description = "Total<br>"+sSubtotalDescription;
                    CalcSubtotalField.IsCalculated = true;
                    CalcSubtotalField.IsVirtual = true;
                    CalcSubtotalField.Formula = "";
                    DriverStruct.FieldColl.add(CalcSubtotalField);
                    DriverStruct.HashFields.put(CalcSubtotalField.FullID.toUpperCase(),
                        new Integer(DriverStruct.FieldColl.size() - 1));
                    sbTemp.setLength(0); sbTemp.append(CalcSubtotalField.Description.toUpperCase());
                        charutil.replace_char(sbTemp, sbTemp, '\\', ' ');
                    DriverStruct.HashDescriptions.put(sbTemp.toString(),
                        new Integer(DriverStruct.FieldColl.size() - 1));
                }

                // Now that we have the Subtotal calculated field, let's append
                // on the end in +'s
                if (CalcSubtotalField.Formula.length() > 1)
                {
                    // Terms are joined with '+': after drivers 0 and 1 the formula reads
                    // CONSOLIDATEDHORZDRIVERFIELD0_AMOUNT+CONSOLIDATEDHORZDRIVERFIELD1_AMOUNT.
                    CalcSubtotalField.Formula = CalcSubtotalField.Formula + "+";
                }
                if (NewRec.SubtotalAsFormula)
                {
                    // For a formula field the total is set rather than appended to: it becomes the
                    // same formula over total fields, e.g. A/B, with A and B fields of the
                    // embedded driver, becomes
                    // CONSOLIDATEDHORZDRIVERTOTAL_A/CONSOLIDATEDHORZDRIVERTOTAL_B, with no driver
                    // number because -1 is passed.
                    CalcSubtotalField.Formula =
                       replaceFormulaVars(sOriginalFormula, DS,
                                           -1, "CONSOLIDATEDHORZDRIVERTOTAL");
                }
                else
                {
                    CalcSubtotalField.Formula = CalcSubtotalField.Formula +
                        NewRec.FullID;
                }
            }
        }

        TDriverStructRecord Field;
        int absidx = 0;
        int phyidx = 0;

        // Now update all the absolute, record, and physical indicators in the main
        // driver's driver structure...
        DriverStruct.RecordSize = 0;
        // The whole structure is reindexed after every addDriver, since appended fields change
        // positions. E.g. a key of size 10, FIELD0_AMOUNT of size 8 and a virtual total of size 8,
        // array size 1 each, get absolute indexes 0, 1, 2, physical indexes 0 and 1 only, and
        // RecordSize 26, because virtual fields still count towards the size.
        for (i = 0; i < DriverStruct.FieldColl.size(); i++)
        {
            Field = (TDriverStructRecord) DriverStruct.FieldColl.get(i);
            Field.AbsoluteIndex = absidx++;
            if (!Field.IsVirtual)
            {
                Field.PhysicalIndex = phyidx++;
            }

            // Type 16 fields count one unit of record size regardless of DataSize.
            if (Field.FieldType == 16)
            {
                DriverStruct.RecordSize += 1;
            }
            else
            {        
                DriverStruct.RecordSize += (Field.DataSize * Field.ArraySize);
            }
        }

        String sExecMode;
        
        // In Development execution mode the rebuilt structure is written to driverstruct.csv in
        // the application's temporary-files folder after each addDriver.
        sExecMode = TMainWin.Application.getTokenValue("ExecMode");
        if (sExecMode.equalsIgnoreCase("Development"))
        {
            System.out.println("Writing driverstruct to c:\\temp\\driverstruct.csv");
            DriverStruct.write_to_file(TMainWin.Application.getTemporaryFiles()+
                    "driverstruct.csv");
        }

    }

// ===========================================================
   /**
    */
   //------------------------------------------------------------
   private String replaceFormulaVars(String sFormula, TDriverStruct DS,
                                     int nDriverNum, String sPrefix)
   //============================================================
   {
       // Rewrites a formula by splitting it into tokens at the characters in sOperators. Each
       // token that matches, ignoring case, the ID or FullID of a field in DS becomes sPrefix, the
       // driver number when it is 0 or more, an underscore and that field's ID. Other tokens such
       // as numbers, and every operator, are copied unchanged; spaces are not operators, so they
       // stay part of a token. E.g. "(A+2)*B" with driver 1 and fields A and B gives
       // "(CONSOLIDATEDHORZDRIVERFIELD1_A+2)*CONSOLIDATEDHORZDRIVERFIELD1_B".
       int i, j;
       String sCalcToken;
       String sArg;

       int nFieldIndex;

       // An empty formula yields an empty result without scanning.
       if (sFormula.length() == 0)
       {
           return "";
       }
       else
       {

           StringBuilder sCalc = new StringBuilder();
           StringBuilder sTemp = new StringBuilder();

           String sPrefixedValue;
           String sTest;
           char c;

           i = 0;

           sCalcToken = sPrefix;
           
           // A negative number, as passed for totals, leaves the prefix without a driver number.
           if (nDriverNum >= 0)
           {
                sCalcToken += Integer.toString(nDriverNum);
           }

           while (i < sFormula.length())
           {
               c = sFormula.charAt(i);
               // An operator ends the pending token, which is resolved and emitted before the
               // operator itself.
               if (sOperators.indexOf((int) c) >= 0)
               {
                   // found an operator... lets append on the formula so
                   // I replaced variables and the variable...
                   if (sTemp.length() > 0)
                   {
                       // Now determine if the variable is a valid field ID... if so, then prefix it.
                       sArg = sTemp.toString();
                       sPrefixedValue = sTemp.toString();
                       nFieldIndex = 0;
                       // The nFieldIndex flag stops the search at the first matching field.
                       for (j = 0; (nFieldIndex == 0) && (j < DS.FieldColl.size()); j++)
                       {
                           sTest = ((TDriverStructRecord)
                             DS.FieldColl.get(j)).ID;
                           if (sTest.equalsIgnoreCase(sPrefixedValue) ||
                               ((TDriverStructRecord)
                           DS.FieldColl.get(j)).FullID.equalsIgnoreCase(sPrefixedValue))
                           {
                                // The field's own ID is used, not the token's spelling, so
                                // "amount" matching field AMOUNT yields a name ending in _AMOUNT.
                                sArg = sCalcToken+"_"+sTest;
                               nFieldIndex = 1;
                           }
                       }
                       sCalc.append(sArg);
                       sTemp.setLength(0);
                   }
                   sCalc.append(c);
               }
               else
               {
                  sTemp.append(c);
               }
               i++;
           }

           // A token after the last operator, or a formula with no operators at all, is resolved
           // the same way.
           if (sTemp.length() > 0)
           {
               // Now determine if the variable is a valid field ID... if so, then prefix it.
                sArg = sTemp.toString();
                sPrefixedValue = sTemp.toString();
                nFieldIndex = 0;
               for (j = 0; (nFieldIndex == 0) && (j < DS.FieldColl.size()); j++)
               {
                   sTest = ((TDriverStructRecord)
                   DS.FieldColl.get(j)).ID;
                   if (sTest.equalsIgnoreCase(sPrefixedValue) ||
                       ((TDriverStructRecord)
                       DS.FieldColl.get(j)).FullID.equalsIgnoreCase(sPrefixedValue))
                   {
                       sArg = sCalcToken+"_"+sTest;
                       nFieldIndex = 1;
                   }
               }
               sCalc.append(sArg);
           }
           return sCalc.toString();
       }
   }
   
   // ===========================================================
    public String[] expandFieldList(String[] sArrayOfFieldNames)
    //============================================================
    {
        // Loop through the driver structure trying to find fields that
        // match in the name after the first underscore
        // to all of the incoming fields...
        
        int i, j, k;
        // Expands each requested name into every consolidated field that carries it, either as the
        // exact FullID or as the text after the first underscore, comparing case-sensitively. For
        // each name the per-driver matches come first and then the totals, e.g. AMOUNT gives
        // CONSOLIDATEDHORZDRIVERFIELD0_AMOUNT, CONSOLIDATEDHORZDRIVERFIELD1_AMOUNT,
        // CONSOLIDATEDHORZDRIVERTOTAL_AMOUNT. A name with no match contributes nothing, and a name
        // given twice is expanded twice.
        String[] sMatchedFields;
        TDriverStructRecord SearchField;
        ArrayList arList;
        
        
        // defensive programming practice
        if (sArrayOfFieldNames == null)
        {
            // A null list yields an empty array rather than an error.
            return (new String[0]);
        }

        arList = new ArrayList();

        for (i = 0; i < sArrayOfFieldNames.length; i++)
        {
            // first find all non totals fields
            for (j = 0; j < DriverStruct.FieldColl.size(); j++)
            {
                SearchField = (TDriverStructRecord) DriverStruct.FieldColl.get(j);
                if (SearchField.FullID.startsWith("CONSOLIDATEDHORZDRIVERTOTAL")) continue;
                
                if (SearchField.FullID.equals(sArrayOfFieldNames[i]))
                {
                    arList.add(SearchField.FullID);
                }
                else
                {
                    // See if the search field we have passed in is a "partial field" 
                    // match to any of the fields.
                    k = SearchField.FullID.indexOf("_");
                    // Fields without an underscore can only match exactly; a key field containing
                    // one also matches on its tail, e.g. DEPT_CODE on CODE.
                    if (k >= 0)
                    {
                        if (SearchField.FullID.substring(k+1).equals(sArrayOfFieldNames[i]))
                        {
                            arList.add(SearchField.FullID);
                        }
                    }
                }
            }
            // second find all totals fields.
            for (j = 0; j < DriverStruct.FieldColl.size(); j++)
            {
                SearchField = (TDriverStructRecord) DriverStruct.FieldColl.get(j);
                if (SearchField.FullID.startsWith("CONSOLIDATEDHORZDRIVERTOTAL")) 
                {
                    if (SearchField.FullID.equals(sArrayOfFieldNames[i]))
                    {
                        arList.add(SearchField.FullID);
                    }
                    else
                    {
                        // See if the search field we have passed in is a "partial field" 
                        // match to any of the fields.
                        k = SearchField.FullID.indexOf("_");
                        if (k >= 0)
                        {
                            if (SearchField.FullID.substring(k+1).equals(sArrayOfFieldNames[i]))
                            {
                                arList.add(SearchField.FullID);
                            }
                        }
                    }
                }
            }
        }
        
        // Copied into a String array in the order found.
        sMatchedFields = new String[arList.size()];
        for (i = 0; i < arList.size(); i++)
        {
            sMatchedFields[i] = (String) arList.get(i);
        }

        return (sMatchedFields);
    }




   // =========================================================
   public int getRecordCount() 
   //=========================================================
   {
      // Before any driver is embedded there is no key collection and so no records; afterwards
      // each key combination is one record.
      if (arKeyCollection == null)
      {
          return 0;
      }
      
      return arKeyCollection.getKeyCollectionCount();
   }
      

//============================================================
public boolean isDeleted(int nIndex, StringBuilder sReason)
//=============================================================
   {
      // No consolidated record is ever reported deleted.
      return false;
   }
      

//============================================================
public boolean isInFilter(int nIndex, StringBuilder sReason)
//============================================================
{
    TKeyCollection.TKeyCombination key;
    key = arKeyCollection.getKeyAtIndex(nIndex);
    // The filter decision is left to the superclass for the same record index.
    return super.isInFilter(nIndex, sReason);
}



// ===========================================================
/** 
*/
//-----------------------------------------------------------
public int getEmbeddedDriverRecord(TDriverStructRecord Fld, int nRec)
//===========================================================
{
  // Maps a consolidated record number to the record number inside the embedded driver that owns
  // Fld, by finding that driver's key combination matching the master key at nRec. Returns -1 when
  // there is no master key, for internal, total and key fields, which belong to no single driver,
  // and when that driver has no record for the key.
  int nDriverNumber;
  TEmbeddedDriver TED;

  TKeyCollection.TKeyCombination MasterKey, EmbeddedKey;

  // Retrieve the MasterKey for this record.
  MasterKey = arKeyCollection.getKeyAtIndex(nRec);
  if (MasterKey == null)
  {
      return (-1);
  }
  
  // Internal field IDs are compared case-insensitively here; the total and per-driver prefixes are
  // case-sensitive.
  if (Fld.FullID.toUpperCase().startsWith("__CONSOLIDATEDHORZDRIVER__"))
  {
      return (-1);
  }
  else if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERTOTAL"))
  {
      return (-1);
  }
  else if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERFIELD"))
  {
      // Retrieve the record for the embedded driver
        nDriverNumber = Fld.HorzConsolidateDriverNum;

        TED = ((TEmbeddedDriver)
                        arEmbeddedDrivers.get(nDriverNumber));
        
        // E.g. a master key found as record 7 in driver 1's key collection makes the result 7.
        EmbeddedKey = TED.getKeyCollection().getKeyCombination(MasterKey);
        if (EmbeddedKey != null)
        {
            return (EmbeddedKey.Index);
        }
        else
        {
            return (-1);
        }
  }
  return (-1);
}

// ===========================================================
/** 
*/
//-----------------------------------------------------------
public TFormulaEvaluator getFormulaEvaluator(TDriverStructRecord Fld, int nRec)
//===========================================================
{
  // Supplies the evaluator for Fld: a per-driver field gets its embedded driver's evaluator, while
  // internal, total and key fields get null.
  int nDriverNumber;
  TEmbeddedDriver TED;

  if (Fld.FullID.toUpperCase().startsWith("__CONSOLIDATEDHORZDRIVER__"))
  {
      return (null);
  }
  else if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERTOTAL"))
  {
      // Formula Evaluator calls back to this driver to retrieve the fields.
      return (null);
  }
  else if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERFIELD"))
  {
       nDriverNumber = Fld.HorzConsolidateDriverNum;

       TED = ((TEmbeddedDriver)
                        arEmbeddedDrivers.get(nDriverNumber));
        if (TED != null)
        {
            return TED.getFormulaEvaluator();
        }
        else
        {
            return null;
        }

  }
  return (null);
}


   //============================================================
   public Object getField(TDriverStructRecord Fld, int nRec)
   //============================================================
   {
        // Reads one cell of the consolidated view. The master key at nRec identifies the row; the
        // field ID prefix then picks the source: the record number itself, a calculated total, the
        // matching record in one embedded driver, or, for any other field, the master key's own
        // value.
        TKeyCollection.TKeyCombination MasterKey, EmbeddedKey;
        int nDriverNumber;
        TEmbeddedDriver TED;

        String sFieldName;
        TDriverStructRecord EmbeddedField;

        // Local trace switch, separate from the Debug field; when set, each step is printed to
        // standard output.
        boolean debug = false;
        if (debug) System.out.println("----------------------------------------------------------");
        
        if (debug) System.out.println("getField ID="+Fld.FullID+" Record="+nRec);

        // Retrieve the MasterKey for this record.
        MasterKey = arKeyCollection.getKeyAtIndex(nRec);
        // Without a master key for nRec every field reads as null.
        if (MasterKey == null)
        {
            if (debug) System.out.print("Returning null because MasterKey is null");
            if (debug) System.out.println("----------------------------------------------------------");
            return (null);
        }

        // process the virtual internal fields of the consolidated driver.
        if (Fld.FullID.toUpperCase().startsWith("__CONSOLIDATEDHORZDRIVER__"))
        {
            // Only __ConsolidatedHorzDriver__Record is answered here, with the record number; any
            // other internal ID falls through to the master key lookup at the end.
            if (Fld.FullID.equalsIgnoreCase(
                    "__ConsolidatedHorzDriver__Record"))
            {
                if (debug) System.out.println("Returns "+nRec);
                if (debug) System.out.println("----------------------------------------------------------");
                return (new Integer(nRec));
            }           
        }
        else if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERTOTAL"))
        {
            // return subtotal
            Object O;
            if (debug) System.out.println("Getting calculated field: "+Fld.Formula+" Record="+nRec);
            // The value is computed from the formula that addDriver built for this total.
            O = calculateField(Fld, nRec);
            if (debug) System.out.println("Calculation returns "+O);
            if (debug) System.out.println("----------------------------------------------------------");
            return O; 
        }
        else if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERFIELD"))
        {
            // Retrieve the embedded field value from the appropriate consolidated driver...

            if (debug) System.out.println("MasterKey="+MasterKey.toString());

            // The stored driver number indexes arEmbeddedDrivers directly, which holds because
            // numbers are list positions.
            nDriverNumber = Fld.HorzConsolidateDriverNum;
            TED = ((TEmbeddedDriver)
                        arEmbeddedDrivers.get(nDriverNumber));

            // We have the driver, now retrieve the correct field name
                sFieldName = Fld.FullID.substring(Fld.FullID.indexOf("_")+1);
                // The embedded driver's key collection locates the row carrying the same key
                // values as the master key; its Index is the embedded record number.
                EmbeddedKey = TED.getKeyCollection().getKeyCombination(MasterKey);
                if (EmbeddedKey != null)
                {
                    if (debug) System.out.println("EmbeddedKey="+EmbeddedKey.toString());
                    // The suffix after the first underscore, e.g. AMOUNT from
                    // CONSOLIDATEDHORZDRIVERFIELD2_AMOUNT, is translated to the embedded driver's
                    // own field ID before lookup.
                    sFieldName = TED.getEmbeddedFieldID(sFieldName);
                    if (debug) System.out.println("EmbeddedFieldID="+sFieldName);
                    EmbeddedField = TED.driver.DriverStruct.getField(sFieldName);
                    if (EmbeddedField != null)
                    {
                        if (debug) System.out.println("EmbeddedDSRec.FullID="+EmbeddedField.FullID+" Index="+EmbeddedKey.Index);
                        if (debug) System.out.println("Returns "+TED.getField(EmbeddedField, EmbeddedKey.Index));
                        if (debug) System.out.println("----------------------------------------------------------");
                        return TED.getField(EmbeddedField, EmbeddedKey.Index);
                    }
                    else
                    {
                        if (debug) System.out.println("EmbeddedDSRec=null.  Returning null.");
                        if (debug) System.out.println("----------------------------------------------------------");
                        return (null);  
                    }
                }
                else
                {
                    if (debug) System.out.println("EmbeddedKey=null.  Returning 0.");
                    if (debug) System.out.println("----------------------------------------------------------");
                    // A driver with no row for this key shows numeric fields as 0.0 and others as
                    // null, e.g. a department present only in driver 0 reads 0.0 for driver 1's
                    // amount.
                    if (objectutil.isNumberField(Fld.FieldType))
                    {
                        return (new Double(0.0));
                    }
                    else
                    {
                        if (debug) System.out.println("Returning null.");
                        if (debug) System.out.println("----------------------------------------------------------");
                        return (null);
                    }
                }
        }
        if (debug) System.out.println("Returning key field value: "+MasterKey.getField(Fld.FullID));
        if (debug) System.out.println("----------------------------------------------------------");
        // Key fields, and any internal field other than the record number, are read from the
        // master key combination.
        return MasterKey.getField(Fld.FullID);
   }

// ===========================================================
public int putField(TDriverStructRecord Fld,
                    int                 nRec,
                    Object              obValue)
//===========================================================
{

    // Writes a value through to the embedded driver that owns a per-driver field, at the record
    // whose key matches the master key at nRec, and returns that driver's result. Total, key and
    // internal fields, a missing master key, a driver without a row for the key, or an unknown
    // embedded field all give 0 and store nothing.
    TKeyCollection.TKeyCombination MasterKey, EmbeddedKey;
    int nDriverNumber;
    TEmbeddedDriver TED;
    String sFieldName;

    // Retrieve the MasterKey for this record.
    MasterKey = arKeyCollection.getKeyAtIndex(nRec);
    if (MasterKey == null)
    {
      return 0;
    }


    // Store the field value into the appropriate embedded driver...

                System.out.println("ConsHorz putField ID="+Fld.FullID+" Record="+nRec+
                    " Value="+obValue);

    if (Fld.FullID.startsWith("CONSOLIDATEDHORZDRIVERFIELD"))
    {
        nDriverNumber = Fld.HorzConsolidateDriverNum;
                System.out.println("ConsHorz DriverNumber="+nDriverNumber);
        TED = ((TEmbeddedDriver)
                    arEmbeddedDrivers.get(nDriverNumber));
        // We have the driver, now retrieve the correct field name
        sFieldName = Fld.FullID.substring(Fld.FullID.indexOf("_")+1);   
                System.out.println("ConsHorz FieldID="+sFieldName);
        // Same key matching as getField; the value lands in the embedded driver's matching row.
        EmbeddedKey = TED.getKeyCollection().getKeyCombination(MasterKey);
        if (EmbeddedKey != null)
        {
            sFieldName = TED.getEmbeddedFieldID(sFieldName);
                System.out.println("ConsHorz EmbeddedFieldID="+sFieldName);
            // Fld is replaced by the embedded driver's record for that field, so the write is
            // addressed in the embedded driver's structure.
            Fld = TED.driver.DriverStruct.getField(sFieldName);
            if (Fld != null)
            {
                System.out.println("ConsHorz EmbeddedDSRec ID="+Fld.FullID+" Index="+EmbeddedKey.Index);
                return TED.putField(Fld, EmbeddedKey.Index, obValue);   
            }
            else
            {
                System.out.println("ConsHorz EmbeddedDSRec is null");
            }   
        }
        else
        {
                System.out.println("ConsHorz EmbeddedKey=null");
        }
    }
    return 0;
}



} // End class TConsolidatedHorzDriver
