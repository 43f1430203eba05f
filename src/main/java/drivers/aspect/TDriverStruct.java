/*
 * Turns driver-structure metadata rows held by the application into an ordered list of field
 * records, each with an ID, a description, a byte offset and absolute and physical indices, and
 * keeps finished layouts in a static cache. Callers normally go through getDriverStruct, which
 * builds a key from the structure name and starting parameters and then returns a cached instance
 * or constructs one. The constructors call add_fields, which recurses through nested structures
 * and advances shared offset and index counters as it goes. Lookups use HashFields and
 * HashDescriptions, which map upper-cased keys to positions in FieldColl, with linear fallbacks on
 * the short ID. Per-record profiling counters are summed and written to files in the temporary
 * folder by the two profile writers, which only see structures held in the cache.
 */
package drivers.aspect;

import aspect.Aspect;

import java.io.RandomAccessFile;

import resources.TAppDriverStructObject;
import resources.TAppDriversObject;
import resources.TApplication;

import utility.TFile;
import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.dosutil;
import utility.objectutil;

/**
 * Holds one compiled layout. Instances returned from the cache are shared by every caller that
 * asks for the same key, so changes made to FieldColl or the lookup tables are seen by all of
 * them.
 */
public class TDriverStruct
{
    /**
     * Supplies AppDriverStruct.ResourceColl, the metadata rows that add_fields scans; the
     * constructors read it before returning, so it must already be loaded.
     */
    private TApplication Application;
    /**
     * Records in layout order. HashFields and HashDescriptions store positions in this list, so
     * inserting, removing or reordering entries leaves those maps pointing at the wrong records
     * unless they are rebuilt.
     */
    public  java.util.ArrayList   FieldColl;
    /**
     * Upper-cased IDs of root-node fields plus their child node names, in the order they were
     * added; isFilterTreeNode matches against it with case-sensitive equality.
     */
    public  java.util.ArrayList   arFilterTreeNodes;
    /**
     * Maps an upper-cased FullID to the Integer position of its record in FieldColl. When two
     * records share a FullID, the later put replaces the earlier position, though both records
     * stay in FieldColl.
     */
    public  java.util.Hashtable   HashFields;
    /**
     * Maps an upper-cased description, with backslashes turned to spaces, to an Integer position
     * in FieldColl; duplicate descriptions resolve to the last record added.
     */
    public  java.util.Hashtable   HashDescriptions;

    public  String               StructureID;
    /**
     * Total bytes taken by non-virtual fields. add_fields and addFields pack eight boolean
     * elements into one byte, while updateFieldIndices gives each boolean record a byte of its
     * own.
     */
    public  int                  RecordSize;
    /**
     * Shared by the recursive add_fields calls, so the fields of a nested structure continue the
     * parent's layout instead of restarting at zero.
     */
    private int                  Offset = 0;       //when compiling structure keep track of memory offsets
    /**
     * Set once any root-node record is added and never cleared afterwards; HasSubtotals behaves
     * the same for subtotal records.
     */
    public  boolean              HasTreeNodes = false;
    public  boolean              HasSubtotals = false;
    /**
     * Next AbsoluteIndex, given to every kept record, virtual or not, and carried across recursive
     * add_fields calls.
     */
    private int                  cAbsoluteIndex = 0;
    /**
     * Next PhysicalIndex, given only to non-virtual records that take storage.
     */
    private int                  cPhysicalIndex = 0;
    /**
     * Raw parameter string from the three-argument constructor. It is split on '|' and '=' to set
     * formula constants and is echoed, escaped, in the profile files.
     */
    private String               DriverParams = "";

    /**
     * Incremented each time getDriverStruct returns this instance after the special-name checks;
     * ProfileCountAsFile is incremented only when the caller passes bCountAsFile.
     */
    public  int                  ProfileCountCalls = 0;
    public  int                  ProfileCountAsFile = 0;
    /**
     * Cache of built structures keyed by the normalized name-plus-parameters string described at
     * getDriverStruct; it is emptied only by clearHashedStructures.
     */
    private static java.util.Hashtable       hashDriverStruct = new java.util.Hashtable();
    /**
     * Created lazily on the first field whose ID or description begins with '=', so the parameter
     * constants are loaded at most once per instance.
     */
    private TFormulaEvaluator    feval=null; //used to calculate field ID's and Descriptions

    /**
     * Shorthand with empty starting parameters and no file count. The resulting cache key is the
     * upper-cased name followed by a single underscore, for example "ORDERS_" for "Orders".
     */
    public static TDriverStruct getDriverStruct(String pDriverStruct)
    {
         return getDriverStruct(null,pDriverStruct,"",false);
    }

    /**
     * Four special structure names always get a fresh, uncached instance and return before the
     * profile counters are touched. For all other names the key is the upper-cased name, '_', and
     * the upper-cased parameters with each '|' and '=' replaced by '_': "Orders" with "a=1|b=2"
     * gives "ORDERS_A_1_B_2". Because of that replacement, parameter strings that differ only in
     * those separators share one cached instance.
     */
    public static TDriverStruct getDriverStruct(TAppDriversObject pAppDriverObject, String pDriverStruct, String pStartingParams, boolean bCountAsFile)
    {
        //check for the special driver structures we use in calls below:
        if (pDriverStruct.equalsIgnoreCase("ExecuteScriptInitializationStructure"))
        {
            // The name test ignores case, and a new instance is built on every call, so these
            // structures never enter the cache or the profile reports.
            return new TDriverStruct(Aspect.MainWin.Application,pDriverStruct);
        }
        if (pDriverStruct.equalsIgnoreCase("Aspect_Dimensional_Driver"))
        {
            return new TDriverStruct(Aspect.MainWin.Application,pDriverStruct);
        }
        if (pDriverStruct.equalsIgnoreCase("ConsolidatedHorzDriver"))
        {
            return new TDriverStruct(Aspect.MainWin.Application,pDriverStruct);
        }
        if (pDriverStruct.equalsIgnoreCase("ConsolidatedVertDriver"))
        {
            return new TDriverStruct(Aspect.MainWin.Application,pDriverStruct);
        }

        // Building the key from both name and parameters gives one structure separate cached
        // layouts per parameter set, since formula-driven IDs and descriptions are evaluated
        // against those parameters.
        StringBuilder sb = new StringBuilder(pDriverStruct.toUpperCase() + "_" + pStartingParams.toUpperCase());
        for (int i=0;i<sb.length();i++)
        {
            if ((sb.charAt(i)=='|') ||
                (sb.charAt(i)=='='))
            {
                sb.setCharAt(i, '_');
            }
        }

        TDriverStruct aStruct = null;
        // A cache hit returns the shared instance as it stands, including any changes earlier
        // callers made to it.
        if (hashDriverStruct.containsKey(sb.toString()))
        {
            aStruct = (TDriverStruct) hashDriverStruct.get(sb.toString());
        }
        else
        {
            // Blank or whitespace-only parameters use the two-argument constructor, so
            // DriverParams stays empty and no formula constants are set.
            if (pStartingParams.trim().length()>0)
                 aStruct = new TDriverStruct(Aspect.MainWin.Application,pDriverStruct,pStartingParams);
            else
                 aStruct = new TDriverStruct(Aspect.MainWin.Application,pDriverStruct);

            // The test is a plain case-insensitive substring search for CACHESTRUCT=FALSE, so it
            // must be written without spaces. An uncached instance is still returned and counted,
            // but later calls cannot reach it and the profile writers never see it.
            if (pStartingParams.toUpperCase().indexOf("CACHESTRUCT=FALSE")<0)
                hashDriverStruct.put(sb.toString(), aStruct);
            else
                System.out.println("not caching structure: " + pDriverStruct);
        }

        // For cached instances these counts build up across calls and feed writeProfileSummary.
        aStruct.ProfileCountCalls++;
        if (bCountAsFile) aStruct.ProfileCountAsFile++;
        return aStruct;
    }

    /**
     * Forgets every cached structure, so later getDriverStruct calls rebuild from metadata.
     * Instances that callers already hold stay usable but drop out of the profile reports.
     */
    public static void clearHashedStructures()
    {
        hashDriverStruct.clear();
    }

    /**
     * Resets all layout state and expands the named structure at once through add_fields, so the
     * instance is complete when the constructor returns.
     */
    public TDriverStruct(TApplication pApplication,
                         String pStructureID)
    {
        java.util.Date d = new java.util.Date();
        Application = pApplication;
        StructureID   = pStructureID.trim();
        FieldColl = new java.util.ArrayList();
        arFilterTreeNodes = new java.util.ArrayList();
        // Initial capacity 100 with load factor 0.75, so the table rehashes once it holds about 75
        // entries.
        HashFields = new java.util.Hashtable(100,(float) 0.75);
        HashDescriptions = new java.util.Hashtable(100,(float) 0.75);
        RecordSize = 0;
        Offset     = 0;
        cAbsoluteIndex = 0;
        cPhysicalIndex = 0;

        //2 = take visibility and editability from the metadata
        add_fields(StructureID,"","",2,2);
    }

    /**
     * Same as the two-argument constructor, but keeps the parameter string for formula evaluation.
     */
    public TDriverStruct(TApplication pApplication,
                         String pStructureID,
                         String pDriverParams)
    {
        java.util.Date d = new java.util.Date();
        Application = pApplication;
        StructureID   = pStructureID.trim();
        FieldColl = new java.util.ArrayList();
        arFilterTreeNodes = new java.util.ArrayList();
        HashFields = new java.util.Hashtable(100,(float) 0.75);
        HashDescriptions = new java.util.Hashtable(100,(float) 0.75);
        RecordSize = 0;
        // Must be set before add_fields runs, because the formula evaluator reads DriverParams
        // when it is first created inside that call.
        DriverParams = pDriverParams;
        Offset     = 0;
        cAbsoluteIndex = 0;
        cPhysicalIndex = 0;

        //2 = take visibility and editability from the metadata
        add_fields(StructureID,"","",2,2);
    }

    /**
     * Scans every metadata row, in ResourceColl order, whose StructureID matches pStructureID
     * ignoring case, skipping rows of type 23. Rows of type 17 recurse into the structure named by
     * their StructureIndex with an extended prefix; every other row becomes one or more records.
     * The force values set Visible and IsEditable: 0 forces false, 1 forces true, and anything
     * else uses the row's own metadata. Nested calls pass the parent row's Visible and IsEditable
     * as their force values. Returns the count of records added, including nested ones.
     */
    public int add_fields(String pStructureID,
                          String pFieldIDPrefix,
                          String pFieldDescriptionPrefix,
                          int pForceVisibility,
                          int pForceEditable)
    {
        int icount = 0;
        TDriverStructRecord aRecord;
        TAppDriverStructObject aDSORecord;

        // Reused buffer for building each description key.
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<Application.AppDriverStruct.ResourceColl.size();i++)
        {
            aDSORecord = (TAppDriverStructObject) Application.AppDriverStruct.ResourceColl.get(i);
            if (aDSORecord.StructureID.compareToIgnoreCase(pStructureID) == 0 && aDSORecord.FieldType != 23)
            {
                if (aDSORecord.FieldType == 17) //nested structure: expand its fields with a prefix
                {
                    // Per-element prompt strings taken from a comma-separated description, one for
                    // each array element when enough are given.
                    String[] arPromptStrings = charutil.getSubStringArray(aDSORecord.FieldDescription, ',', true);
                    // An ArraySize of 0 expands nothing. Each element recurses separately, so an
                    // array of nested structures repeats the whole child layout once per element.
                    for (int j=0;j<aDSORecord.ArraySize;j++)
                    {
                        String fieldID = aDSORecord.FieldID.toString();
                        // Example: FieldID "Addr" with ArraySize 2 gives "Addr[1]." and
                        // "Addr[2]."; under the prefix "Cust." the first becomes "Cust.Addr[1].".
                        if (aDSORecord.ArraySize > 1)                             //allow user to designate values of arrays
                        {
                            fieldID = fieldID + "[" + new Integer(j+1).toString() + "]";
                        }
                        fieldID = fieldID + ".";             //dot notation

                        if (charutil.nullstr(pFieldIDPrefix)==false) fieldID = pFieldIDPrefix + fieldID;

                        String fieldDescription = "";
                        // The prompt list is used only when it has at least ArraySize entries.
                        // Otherwise every element takes the row's description plus its number, so
                        // "Line" with ArraySize 3 yields "Line  1 ", "Line  2 " and "Line  3 ".
                        if ((arPromptStrings != null) && (arPromptStrings.length >= aDSORecord.ArraySize))
                        {
                            fieldDescription = arPromptStrings[j] + " ";
                        }
                        else
                        {
                            fieldDescription = aDSORecord.FieldDescription.toString() + " ";
                            if (aDSORecord.ArraySize > 1)                             //allow user to designate values of arrays
                            {
                                fieldDescription = fieldDescription + " " + new Integer(j+1).intValue() + " ";
                            }
                        }

                        // A parent description prefix is joined with one space, so prefixes build
                        // up from left to right through each nesting level.
                        if (charutil.nullstr(pFieldDescriptionPrefix)==false) fieldDescription = pFieldDescriptionPrefix + " " + fieldDescription;

                        // An empty FieldID with ArraySize 1 and no prefix leaves only the dot;
                        // resetting it stops the child fields being named with a leading ".".
                        if (fieldID.equalsIgnoreCase(".")) fieldID = "";
                        // The recursion shares Offset and the index counters, so nested records
                        // are laid out in place between the parent's neighbouring fields.
                        icount = icount + add_fields(aDSORecord.StructureIndex.toString(), fieldID,fieldDescription, aDSORecord.Visible, aDSORecord.IsEditable);
                    }
                }
                else
                {
                    // tsize becomes each record's ArraySize, and j becomes the number of records.
                    // A string row gives one record whose ArraySize is the string length, a type
                    // 16 row gives ArraySize*8 records, and other rows give ArraySize records,
                    // each with ArraySize 1. Example: a non-string row with ArraySize 3 yields
                    // records suffixed [1], [2] and [3], and a type 16 row with ArraySize 2 yields
                    // 16 records.
                    int tsize = 1;

                    int j = aDSORecord.ArraySize;
                    if (TAbstractDriver.isString(aDSORecord.FieldType))
                    {
                        tsize = aDSORecord.ArraySize;
                        j=1;
                    }
                    if (aDSORecord.FieldType == 16)
                    {
                        j = aDSORecord.ArraySize * 8;
                    }

                    for (int k=0;k<j;k++)
                    {
                        aRecord = new TDriverStructRecord();
                        String fieldID = aDSORecord.FieldID;
                        String fieldDescription = aDSORecord.FieldDescription;
                        // An ID or description beginning with '=' is a formula, evaluated against
                        // the structure's parameters.
                        if (fieldID.startsWith("=") ||
                            fieldDescription.startsWith("="))
                        {
                            // The constants come from DriverParams: "Params" gets the whole
                            // string, and each "name=value" piece split on '|' becomes the
                            // constant "#name". For "a=1|b=x=y" that gives #a = "1" and #b =
                            // "x=y". Pieces without '=' are skipped.
                            if (feval==null)
                            {
                                feval = new TFormulaEvaluator();
                                if (this.DriverParams.length()>0)
                                {
                                    feval.setConstant("Params",this.DriverParams);
                                    String[] params = charutil.getSubStringArray(this.DriverParams,'|',false);
                                    if (params != null)
                                    {
                                        for (int m = 0; m < params.length; m++)
                                        {
                                            String[] parts = charutil.getSubStringArray(params[m],'=',false);
                                            if ((parts != null) && (parts.length >= 2))
                                            {
                                                 // Joins back any text after the second '=', so
                                                 // values may themselves contain '='.
                                                 for (int n=2; n<parts.length;n++)
                                                 {
                                                     parts[1] = parts[1] + "=" + parts[n];
                                                 }
                                                 feval.setConstant("#" + parts[0], parts[1]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (fieldID.startsWith("="))
                        {
                            // Formulas are evaluated once for each element k, with the same
                            // evaluator and constants.
                            fieldID = objectutil.convertToString(feval.getFormulaValue(fieldID));
                        }
                        if (fieldDescription.startsWith("="))
                        {
                            fieldDescription = objectutil.convertToString(feval.getFormulaValue(fieldDescription));
                        }

                        // A blank ID, including one produced by a formula, drops the record
                        // entirely: it gets no offset, no index, no map entry and no count.
                        if (fieldID.trim().length()>0)
                        {
                            aRecord.ID = fieldID;
                            // ID keeps only this row's name, while FullID carries the parent
                            // prefixes; getField and containsField fall back to ID when a FullID
                            // lookup misses.
                            aRecord.FullID = pFieldIDPrefix + fieldID;
                            aRecord.Description = pFieldDescriptionPrefix + fieldDescription;
                            // Only rows that produce several records get an element suffix;
                            // strings, whose j is 1, do not. The description gets the number after
                            // a space, for example "Qty 2" for element [2].
                            if (j>1) //FIELD IS AN ARRAY
                            {
                                String sFieldIDSuffix = "[" + new Integer(k+1).toString() + "]";
                                aRecord.ID = aRecord.ID + sFieldIDSuffix;
                                aRecord.FullID = aRecord.FullID + sFieldIDSuffix;
                                aRecord.Description = aRecord.Description + " " + new Integer(k+1).intValue();
                            }
                            aRecord.FieldType   = aDSORecord.FieldType;
                            aRecord.CollectionID = aDSORecord.CollectionIndex;
                            aRecord.MinValue    = aDSORecord.MinValue;
                            aRecord.MaxValue    = aDSORecord.MaxValue;
                            aRecord.StepValue   = aDSORecord.StepValue;
                            aRecord.Decimals    = aDSORecord.Decimals;
                            aRecord.FormatPattern = aDSORecord.FormatPattern;
                            // For strings this is the length used in the size calculation below;
                            // for other rows it is 1.
                            aRecord.ArraySize   = tsize;
                            // Zero-based, while the ID suffix above is one-based.
                            aRecord.ArrayIndex  = k;

                            //Determine final visibility based on parent record and metadata
                            switch (pForceVisibility)
                            {
                                case 0:
                                    aRecord.Visible    = false;
                                    break;
                                case 1:
                                    aRecord.Visible    = true;
                                    break;
                                // Covers 2 and any other value not matched above.
                                default:
                                    aRecord.Visible    = false;
                                    if (aDSORecord.Visible > 0) aRecord.Visible = true; //inherit metadata
                                    break;
                            }

                            //Determine final editability based on parent record and metadata
                            switch (pForceEditable)
                            {
                                case 0:
                                    aRecord.IsEditable    = false;
                                    break;
                                case 1:
                                    aRecord.IsEditable    = true;
                                    break;
                                default:
                                    aRecord.IsEditable    = false;
                                    if (aDSORecord.IsEditable > 0) aRecord.IsEditable = true;  //inherit metadata
                                    break;
                            }

                            aRecord.IsLookup     = aDSORecord.IsLookup;
                            aRecord.IsToken      = aDSORecord.IsToken;
                            aRecord.IsCalculated = aDSORecord.IsCalculated;
                            aRecord.IsVirtual    = aDSORecord.IsVirtual;
                            if (aRecord.IsToken) aRecord.IsVirtual = true; //tokens are always virtual
                            aRecord.Formula      = aDSORecord.Formula.toString();
                            aRecord.DefaultOnInsert   = aDSORecord.DefaultOnInsert.toString();
                            aRecord.DefaultOnDelete   = aDSORecord.DefaultOnDelete.toString();
                            aRecord.IsUniqueBoolean   = aDSORecord.IsUniqueBoolean;
                            aRecord.EditorType   = aDSORecord.EditorType;
                            aRecord.RendererType = aDSORecord.RendererType;
                            aRecord.IsRootNode   = aDSORecord.IsRootNode;
                            aRecord.ChildNode    = aDSORecord.ChildNode;
                            aRecord.CalcSubtotal = aDSORecord.CalcSubtotal;
                            aRecord.EditorBackground = aDSORecord.EditorBackground;
                            aRecord.EditorForeground = aDSORecord.EditorForeground;
                            aRecord.EditorLabel = aDSORecord.EditorLabel;
                            aRecord.EditorIcon = aDSORecord.EditorIcon;
                            aRecord.EditorLabelPosition = aDSORecord.EditorLabelPosition;
                            aRecord.EditorActionID = aDSORecord.EditorActionID;
                            aRecord.EditorParams = aDSORecord.EditorParams;
                            aRecord.RendererBackground = aDSORecord.RendererBackground;
                            aRecord.RendererForeground = aDSORecord.RendererForeground;
                            aRecord.RendererLabel = aDSORecord.RendererLabel;
                            aRecord.RendererIcon = aDSORecord.RendererIcon;
                            aRecord.RendererHorzLabelPosition = aDSORecord.RendererHorzLabelPosition;
                            aRecord.RendererVertLabelPosition = aDSORecord.RendererVertLabelPosition;
                            aRecord.RendererHorzIconPosition = aDSORecord.RendererHorzIconPosition;
                            aRecord.RendererVertIconPosition = aDSORecord.RendererVertIconPosition;
                            aRecord.MinimumCellWidth = aDSORecord.MinimumCellWidth;
                            aRecord.MaximumCellWidth = aDSORecord.MaximumCellWidth;
                            aRecord.RendererParams = aDSORecord.RendererParams;
                            aRecord.Tooltip = aDSORecord.Tooltip;
                            aRecord.SubtotalAsFormula = aDSORecord.SubtotalAsFormula;
                            aRecord.SuppressZeros = aDSORecord.SuppressZeros;
                            aRecord.EditorDriverCommand = aDSORecord.EditorDriverCommand;
                            aRecord.WizardFrame = aDSORecord.WizardFrame;
                            aRecord.WizardExplanation = aDSORecord.WizardExplanation;
                            aRecord.WizardAltDialog = aDSORecord.WizardAltDialog;
                            aRecord.DoNotPaste = aDSORecord.DoNotPaste;
                            aRecord.WizardSkipFrame = aDSORecord.WizardSkipFrame;
                            aRecord.WizardSkipToFrame = aDSORecord.WizardSkipToFrame;
                            aRecord.WizardInitField = aDSORecord.WizardInitField;
                            aRecord.WizardValidateField = aDSORecord.WizardValidateField;
                            aRecord.AlternateCollection = aDSORecord.AlternateCollection;
                            aRecord.EditorScript = aDSORecord.EditorScript;
                            aRecord.DialogTab = aDSORecord.DialogTab;
                            aRecord.DialogGroup = aDSORecord.DialogGroup;
                            aRecord.Html = aDSORecord.Html;
                            aRecord.Html_Permit_Editing = aDSORecord.Html_Permit_Editing;
                            aRecord.HtmlSectionStart = aDSORecord.HtmlSectionStart;
                            aRecord.Html_Enable_Sections = aDSORecord.Html_Enable_Sections;
                            aRecord.KeyField = aDSORecord.KeyField;
                            aRecord.HtmlEditAttributes = aDSORecord.HtmlEditAttributes;
                            aRecord.HtmlCollapseSection = aDSORecord.HtmlCollapseSection;
                            aRecord.NoBuffer = aDSORecord.NoBuffer;
                            aRecord.TDClass = aDSORecord.TDClass;
                            aRecord.TDAttributes = aDSORecord.TDAttributes;
                            aRecord.External_Data_Filename = aDSORecord.External_Data_Filename;
                            aRecord.External_Data_Key = aDSORecord.External_Data_Key;
                            aRecord.External_Data_Is_External = aDSORecord.External_Data_Is_External;
                            aRecord.Fixed_Width_Length = aDSORecord.Fixed_Width_Length;
                            aRecord.Fixed_Width_Padding_Direction = aDSORecord.Fixed_Width_Padding_Direction;
                            aRecord.Fixed_Width_Padding_Character = aDSORecord.Fixed_Width_Padding_Character;
                            // Size of a single element for this field type; string rows multiply
                            // it by their ArraySize when the offset advances.
                            aRecord.DataSize = TAbstractDriver.getFieldSize(aDSORecord.FieldType);
                            // Virtual records keep offset 0 and the default PhysicalIndex.
                            aRecord.Offset   = 0;

                            if (aRecord.IsRootNode) HasTreeNodes = true;
                            if (aRecord.CalcSubtotal) HasSubtotals = true;

                            if (aRecord.IsVirtual == false)
                            {
                                aRecord.Offset = Offset;
                                // All eight elements of a byte get the same Offset. The offset and
                                // RecordSize advance, and a PhysicalIndex is given, only on every
                                // eighth element (k = 7, 15, ...). Because j is ArraySize*8 here,
                                // each type 16 row fills whole bytes.
                                if (aDSORecord.FieldType == 16) //keep 8 bools per byte
                                {
                                    if (((k+1) % 8)==0)              //keep 8 bools per byte
                                    {
                                        Offset++;
                                        RecordSize++;
                                        aRecord.PhysicalIndex = cPhysicalIndex++;
                                    }
                                }
                                else
                                {
                                    // Advances by element size times ArraySize, so a 20-character
                                    // string with element size d takes 20·d bytes and a plain
                                    // element takes d.
                                    Offset     = Offset + (aRecord.DataSize * aRecord.ArraySize);
                                    RecordSize = RecordSize + (aRecord.DataSize * aRecord.ArraySize);
                                    aRecord.PhysicalIndex = cPhysicalIndex++;
                                }
                            }
                            // Every kept record, virtual or not, gets the next absolute index.
                            aRecord.AbsoluteIndex = cAbsoluteIndex++;
                            FieldColl.add(aRecord);
                            // Stores the position of the record just added; a repeated FullID
                            // replaces the earlier entry.
                            HashFields.put(aRecord.FullID.toUpperCase(),new Integer(FieldColl.size()-1));
                            sb.setLength(0);
                            sb.append(aRecord.Description.toUpperCase());
                            charutil.replace_char(sb,sb,'\\',' '); //must convert invalid characters to space before placing into hash table
                            HashDescriptions.put(sb.toString(), new Integer(FieldColl.size()-1));
                            // A root node registers both its own ID and, when set, its child node
                            // name for isFilterTreeNode.
                            if (aRecord.IsRootNode)
                            {
                                arFilterTreeNodes.add(aRecord.ID.toUpperCase());
                                if (aRecord.ChildNode.length()>0) arFilterTreeNodes.add(aRecord.ChildNode.toUpperCase());
                            }
                            icount++;
                        }
                    }
                }
            }
        }
        // Count of the records kept at this level plus those from nested calls.
        return icount;
    }

    /**
     * Builds records from precompiled field strings, each parsed by the TDriverStructRecord
     * constructor, and appends them in order. Offsets come from a local counter that starts at 0
     * on each call rather than from the Offset field, while RecordSize and cPhysicalIndex continue
     * from the instance. AbsoluteIndex is not assigned here. Returns the number of strings
     * processed.
     */
    public int addFields(String[] pcompiledFields)
    {
        StringBuilder sb = new StringBuilder();
        int icount=0;
        int doffset = 0;
        // Counts consecutive boolean records so the offset advances after each eighth one; any
        // non-virtual record of another type resets it.
        int bcount = 0;

        for(String f : pcompiledFields)
        {
            TDriverStructRecord aRecord = new TDriverStructRecord(f);
            if (aRecord.IsVirtual==false)
            {
                aRecord.Offset = doffset;
                if (aRecord.FieldType == 16) //keep 8 bools per byte
                {
                    // Because of the pre-increment, the eighth boolean in a run is the one that
                    // closes the byte and gets a PhysicalIndex.
                    if ((++bcount % 8)==0)              //keep 8 bools per byte
                    {
                         doffset++;
                         RecordSize++;
                         aRecord.PhysicalIndex = cPhysicalIndex++;
                    }
                }
                else
                {
                    bcount = 0;
                    doffset = doffset + (aRecord.DataSize * aRecord.ArraySize);
                    RecordSize = RecordSize + (aRecord.DataSize * aRecord.ArraySize);
                    aRecord.PhysicalIndex = cPhysicalIndex++;
                }
            }

            // Unlike in add_fields, every record is kept here, even one with a blank ID.
            FieldColl.add(aRecord);
            if (aRecord.IsRootNode) HasTreeNodes = true;
            if (aRecord.CalcSubtotal) HasSubtotals = true;

            HashFields.put(aRecord.FullID.toUpperCase(), new Integer(FieldColl.size()-1));
            sb.setLength(0);
            sb.append(aRecord.Description.toUpperCase());
            charutil.replace_char(sb,sb,'\\',' '); //must convert invalid characters to space before placing into hash table
            HashDescriptions.put(sb.toString(), new Integer(FieldColl.size()-1));
            if (aRecord.IsRootNode)
            {
                arFilterTreeNodes.add(aRecord.ID.toUpperCase());
                if (aRecord.ChildNode.length()>0) arFilterTreeNodes.add(aRecord.ChildNode.toUpperCase());
            }

            icount++;
        }

        return icount;
    }

    /**
     * Recomputes AbsoluteIndex, Offset, PhysicalIndex and RecordSize from the current FieldColl
     * order and returns the new RecordSize. Here each type 16 record takes a byte of its own and
     * its own PhysicalIndex, so eight booleans that add_fields packed into 1 byte occupy 8 bytes
     * after this call. HashFields, HashDescriptions and the cAbsoluteIndex and cPhysicalIndex
     * counters are left as they are.
     */
    public int updateFieldIndices()
    {
        int abs_counter=0;
        int phys_counter=0;
        TDriverStructRecord lClsRec;
        // Both totals restart from zero because the whole layout is rebuilt.
        RecordSize = 0;
        Offset     = 0;

        for (int i=0;i<this.FieldColl.size();i++)
        {
            lClsRec = (TDriverStructRecord) this.FieldColl.get(i);
            lClsRec.AbsoluteIndex = abs_counter++;
            // Virtual records get an absolute index but keep their old Offset and PhysicalIndex.
            if (lClsRec.IsVirtual==false)
            {
                lClsRec.Offset = Offset;
                lClsRec.PhysicalIndex = phys_counter++;
                if (lClsRec.FieldType == 16) { Offset++; RecordSize++; }
                else { Offset     = Offset + (lClsRec.DataSize * lClsRec.ArraySize);
                       RecordSize = RecordSize + (lClsRec.DataSize * lClsRec.ArraySize);
                     }
            }
        }
        return RecordSize;
    }

    /**
     * Entries are stored upper-cased and contains uses equals, so callers must pass the name in
     * upper case.
     */
    public boolean isFilterTreeNode(String pfieldName)
    {
        return arFilterTreeNodes.contains(pfieldName);
    }

    public int getRecordSize()
    {
        return RecordSize;
    }

    public int getFieldCount()
    {
        return FieldColl.size();
    }

    /**
     * Returns null for a position outside FieldColl.
     */
    public TDriverStructRecord getDriverStructRecord(int col)
    {
        TDriverStructRecord aRecord = null;

        if ((col >= 0) && (col < this.FieldColl.size()))
            aRecord = (TDriverStructRecord) FieldColl.get(col);

        return aRecord;
    }

    /**
     * The position counts every record, virtual ones included; returns "" when it is out of range.
     */
    public String getFieldID(int col)
    {
        TDriverStructRecord aRecord = null;
        String FieldID = "";

        if ((col >= 0) && (col < FieldColl.size()))
        {
            aRecord = (TDriverStructRecord) FieldColl.get(col);
            FieldID = aRecord.FullID;
        }
        return FieldID;
    }

    /**
     * With bUseDescription set, this defers to getFieldDescription(col), which counts all records.
     * Otherwise col counts only non-virtual records: with records [V, A, B] where V is virtual,
     * col 0 returns A's FullID. A col at or past the number of non-virtual records returns "".
     */
    public String getFieldID(int col, boolean bUseDescription)
    {
        if (bUseDescription) return getFieldDescription(col);
        TDriverStructRecord aRecord = null;
        java.util.ArrayList arFieldIDs = new java.util.ArrayList();

        for (int i=0;i<FieldColl.size();i++)
        {
            aRecord = (TDriverStructRecord) FieldColl.get(i);
            if (aRecord.IsVirtual==false) arFieldIDs.add(aRecord.FullID);
            if (arFieldIDs.size()>col)
                 return (String) arFieldIDs.get(col);
        }
        return "";
    }

    public String getFieldDescription(int col)
    {
        TDriverStructRecord aRecord = null;
        String fDescription = "";

        if ((col >= 0) && (col < FieldColl.size()))
        {
            aRecord = (TDriverStructRecord) FieldColl.get(col);
            fDescription = aRecord.Description;
        }
        return fDescription;
    }

    /**
     * Mirrors getFieldID(int, boolean): with bUseID set it returns the FullID at absolute position
     * col. Otherwise it returns the description of the col-th non-virtual record, or "" when there
     * are too few.
     */
    public String getFieldDescription(int col, boolean bUseID)
    {
        if (bUseID) return getFieldID(col);
        TDriverStructRecord aRecord = null;
        java.util.ArrayList arFieldDescriptions = new java.util.ArrayList();

        for (int i=0;i<FieldColl.size();i++)
        {
            aRecord = (TDriverStructRecord) FieldColl.get(i);
            if (aRecord.IsVirtual==false) arFieldDescriptions.add(aRecord.Description);
            if (arFieldDescriptions.size()>col)
                return (String) arFieldDescriptions.get(col);
        }
        return "";
    }

    /**
     * Tooltip at an absolute position, or "" when the position is out of range.
     */
    public String getFieldTooltip(int col)
    {
        TDriverStructRecord aRecord = null;
        String fTooltip = "";

        if ((col >= 0) && (col < FieldColl.size()))
        {
            aRecord = (TDriverStructRecord) FieldColl.get(col);
            fTooltip = aRecord.Tooltip;
        }
        return fTooltip;
    }

    /**
     * Checks the FullID map first, then scans for a record whose short ID matches ignoring case.
     * Unlike getField, it does not try the text after a dot in the ID.
     */
    public boolean containsField(String pFieldID)
    {
        Integer iVal;
        boolean Result = false;

        iVal = (Integer) HashFields.get(pFieldID.toUpperCase());
        if (iVal != null) Result=true;

        if (!Result)
        {
            for (int i=0;i<FieldColl.size();i++)
            {
                TDriverStructRecord xRec = (TDriverStructRecord) FieldColl.get(i);
                if (xRec.ID.equalsIgnoreCase(pFieldID))
                {
                    Result = true;
                    break;
                }
            }
        }
        return Result;
    }

    /**
     * First tries the exact FullID through HashFields. Failing that, it scans FieldColl for a
     * record whose short ID equals the name ignoring case or, for IDs containing a dot, whose text
     * after the first dot does. The first matching record in FieldColl order wins, so a short name
     * shared by fields of several nested structures finds the earliest one. Returns null when
     * nothing matches.
     */
    public TDriverStructRecord getField(String pFieldID)
    {
        TDriverStructRecord aRecord = null;
        Integer iVal = null;
        iVal = (Integer) HashFields.get(pFieldID.toUpperCase());
        if (iVal != null)
        {
            aRecord = (TDriverStructRecord) FieldColl.get(iVal);
        }
        else //try accessing using just the ID and not the full field name
        {
            for (int i=0;i<FieldColl.size();i++)
            {
                aRecord = (TDriverStructRecord) FieldColl.get(i);
                if (aRecord.ID.equalsIgnoreCase(pFieldID)) return aRecord;
                int idx = aRecord.ID.indexOf('.');
                if (idx >= 0)
                {
                    // Example: a record whose ID is "hdr.total" is found by "TOTAL".
                    if (aRecord.ID.substring(idx+1).equalsIgnoreCase(pFieldID)) return aRecord;
                }
            }
            // The loop leaves the last record in aRecord, so it must be reset to report no match.
            aRecord = null;
        }
        return aRecord;
    }

    public TDriverStructRecord getField(StringBuilder pFieldID)
    {
        return this.getField(pFieldID.toString());
    }

    /**
     * Exact lookup on the normalized description only. There is no fallback scan, and a repeated
     * description finds the last record added.
     */
    public TDriverStructRecord getFieldFromDescription(String pFieldDescription)
    {
        TDriverStructRecord aRecord;
        Integer iVal = null;
        aRecord = null;
        StringBuilder sb = new StringBuilder(pFieldDescription.toUpperCase());
        charutil.replace_char(sb,sb,'\\',' '); //keys were stored with invalid characters converted to space
        iVal = (Integer) HashDescriptions.get(sb.toString());
        if (iVal != null) aRecord = (TDriverStructRecord) FieldColl.get(iVal);
        return aRecord;
    }

    /**
     * Returns -1 when the FullID is unknown; unlike getField, there is no fallback on the short
     * ID.
     */
    public int getFieldIndex(String pFieldID)
    {
        int Result = -1;
        Integer iVal;
        iVal = (Integer) HashFields.get(pFieldID.toUpperCase());
        if (iVal != null)
        {
            Result = iVal.intValue();
        }
        return Result;
    }

    /**
     * Quotes are stripped before the lookup; returns the FullID, or "" when no description
     * matches.
     */
    public String getFieldIDFromDescription(String pFieldDescription)
    {
        TDriverStructRecord aField;
        String Result = "";
        StringBuilder sb = new StringBuilder(pFieldDescription);
        charutil.remove_quotes(sb,sb);
        aField = getFieldFromDescription(sb.toString());
        if (aField != null) Result = aField.FullID;
        return Result;
    }

    /**
     * Returns a list aligned with this structure's FieldColl: for each record, the position in
     * pDriver.FieldColl of the first record whose FullID gives 0 from charutil.strcmpi, or -1 when
     * there is none. Example: this [A, B] against other [B, C] gives [-1, 0]. The search is a
     * nested loop, so its cost is the product of the two field counts.
     */
    public java.util.ArrayList getAssociatedRecords(TDriverStruct pDriver)
    {
        TDriverStructRecord aRecord, aOtherRecord;
        java.util.ArrayList arResult = new java.util.ArrayList();
        boolean bFound;

        for (int i=0; i<FieldColl.size(); i++)
        {
            aRecord = (TDriverStructRecord) FieldColl.get(i);
            bFound = false;
            // The bFound test stops the scan at the first match, so later duplicates in pDriver
            // are ignored.
            for (int j=0; (bFound==false) && (j<pDriver.FieldColl.size()); j++)
            {
                aOtherRecord = (TDriverStructRecord) pDriver.FieldColl.get(j);
                if (charutil.strcmpi(aRecord.FullID,aOtherRecord.FullID)==0)
                {
                    bFound = true;
                    arResult.add(new Integer(j));
                }
            }
            if (bFound==false)
                arResult.add(new Integer(-1));
        }
        return arResult;
    }

    /**
     * Prints a header, then each record's position and FullID, to standard output.
     */
    public void outputFieldsForDebugging()
    {
        System.out.println("==========================================================");
        System.out.println("DriverStruct: " + this.StructureID);
        System.out.println("==========================================================");
        for (int i=0;i<FieldColl.size();i++)
        {
            TDriverStructRecord xRec = (TDriverStructRecord) FieldColl.get(i);
            System.out.println("\t" + i + "\tFullID=" + xRec.FullID);
        }
    }

    /**
     * Replaces the file with a header line and one line per record, written through TAsciiOutput.
     * The writes in the loop must stay in the same order as the header names, so a new column has
     * to be added at the same place in both.
     */
    public void write_to_file(String pOutputFileName)
    {
        dosutil.deleteFile(pOutputFileName);
        TAsciiOutput   objOutput = new TAsciiOutput(pOutputFileName,'\t',false);

        StringBuilder sb = new StringBuilder();

        sb.setLength(0);
        sb.append("Offset,FieldID,FullID,FieldType,(FieldType),ArraySize,ArrayIndex,DataSize,");
        sb.append("Description,Visible,Min,Max,Step,Decimals,IsLookup,IsCalculated,IsVirtual,Formula,CollectionID,");
        sb.append("Abs_Index,Physical_Index,");
        sb.append("PivotTableValueField,PivotTableNameField,PivotTableName,IsPivotField,IsPivotOtherField,IsPivotNameField,IsPivotTotal,");
        sb.append("External_Data_Filename,External_Data_Key,Is_External,IsExternalStructField,Html,Calc Subtotal,Subtotal As Formula,");
        sb.append("HorzBaseFieldID,ControllablesDriverID,Measurement,DimensionalValues,Format Pattern");

        objOutput.writeString(sb,false);
        objOutput.write_crlf();

        TDriverStructRecord record;
        for (int j=0;j<FieldColl.size();j++)
        {
            record = (TDriverStructRecord) FieldColl.get(j);
            objOutput.writeInt(record.Offset);
            objOutput.writeString(record.ID,true);
            objOutput.writeString(record.FullID,true);
            objOutput.writeInt(record.FieldType);
            objOutput.writeString(TAbstractDriver.getFieldTypeName(record.FieldType),true);
            objOutput.writeInt(record.ArraySize);
            objOutput.writeInt(record.ArrayIndex);
            objOutput.writeInt(record.DataSize);
            objOutput.writeString(record.Description,true);
            objOutput.writeBool(record.Visible);
            objOutput.writeString(record.MinValue,true);
            objOutput.writeString(record.MaxValue,true);
            objOutput.writeString(record.StepValue,true);
            objOutput.writeInt(record.Decimals);
            objOutput.writeBool(record.IsLookup);
            objOutput.writeBool(record.IsCalculated);
            objOutput.writeBool(record.IsVirtual);

            // Double quotes in the formula become single quotes and a leading '=' is dropped, so
            // =SUM("x") is written as SUM('x'); the external data key below gets the same
            // treatment.
            String writeFormula = charutil.replaceChar(record.Formula, '"', '\'');
            if (writeFormula.startsWith("=")) writeFormula = writeFormula.substring(1);

            objOutput.writeString(writeFormula,true);
            objOutput.writeString(record.CollectionID, true);
            objOutput.writeInt(record.AbsoluteIndex);
            objOutput.writeInt(record.PhysicalIndex);
            objOutput.writeString(record.PivotTableValueField,true);
            objOutput.writeString(record.PivotTableNameField,true);
            objOutput.writeString(record.PivotTableName,true);
            objOutput.writeBool(record.IsPivotField);
            objOutput.writeBool(record.IsPivotOtherField);
            objOutput.writeBool(record.IsPivotNameField);
            objOutput.writeBool(record.IsPivotTotal);
            objOutput.writeString(record.External_Data_Filename,true);

            String writeExtKey = charutil.replaceChar(record.External_Data_Key, '"', '\'');
            if (writeExtKey.startsWith("=")) writeExtKey = writeExtKey.substring(1);

            objOutput.writeString(writeExtKey,true);
            objOutput.writeBool(record.External_Data_Is_External);
            objOutput.writeBool(record.IsExternalStructField);

            String writeHtml = record.Html;
            // Angle brackets and '=' in the HTML are replaced with character entities before
            // writing.
            writeHtml = charutil.replaceAllSubstrings(writeHtml, "<", "&lt;");
            writeHtml = charutil.replaceAllSubstrings(writeHtml, ">", "&gt;");
            writeHtml = charutil.replaceAllSubstrings(writeHtml, "=", "&#61;");
            objOutput.writeString(writeHtml,true);

            objOutput.writeBool(record.CalcSubtotal);
            objOutput.writeBool(record.SubtotalAsFormula);
            objOutput.writeString(record.HorzBaseFieldID, true);
            objOutput.writeString(record.ControllablesDriverID, true);
            objOutput.writeString(record.Measurement, true);
            objOutput.writeString(record.DimensionalValues, true);
            objOutput.writeString(record.FormatPattern, true);

            objOutput.write_crlf();
        }

        objOutput.dispose();
    }

    /**
     * Builds one comma-separated line per cached structure. Each line holds the cache key, the
     * StructureID, the escaped parameters and the two call counts, followed by the sums over all
     * records of the read, write, cache, timing, byte and HTML-format counters. The text goes to a
     * fixed file name in the temporary folder and replaces it on each call. The path is returned
     * even when writing fails, since errors are only printed. Structures that were never cached do
     * not appear.
     */
    public static String writeProfileSummary()
    {
        StringBuilder sb = new StringBuilder();
        int irec=0;
        String lDriverStructKey;
        TDriverStruct aStruct;
        java.util.Enumeration e = TDriverStruct.hashDriverStruct.keys();
        while (e.hasMoreElements())
        {
            lDriverStructKey = (String) e.nextElement();
            aStruct = (TDriverStruct) TDriverStruct.hashDriverStruct.get(lDriverStructKey);
            int lpReads, lpWrites, lpCached, lpReadsMs, lpWritesMs, lpReadBytes, lpWriteBytes, lpFormatHtmls, lpFormatHtmlMs;
            lpReads=0; lpWrites=0; lpCached=0; lpReadsMs=0; lpWritesMs=0; lpReadBytes=0; lpWriteBytes=0; lpFormatHtmls=0; lpFormatHtmlMs = 0;
            // Each counter is summed over every record of the structure, virtual ones included.
            for (int i=0;i<aStruct.FieldColl.size();i++)
            {
                lpReads += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cRead;
                lpWrites += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cWrite;
                lpCached += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cCached;
                lpReadsMs += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cReadMs;
                lpWritesMs += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cWriteMs;
                lpReadBytes += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cReadBytes;
                lpWriteBytes += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cWriteBytes;
                lpFormatHtmls += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cFormatHtml;
                lpFormatHtmlMs += ((TDriverStructRecord)(aStruct.FieldColl.get(i))).cFormatHtmlMs;
            }
            // Separators go only between lines, so the text has no trailing CRLF and an empty
            // cache produces an empty file.
            if (irec > 0) sb.append("\r\n");
            sb.append(lDriverStructKey + ",");
            sb.append(aStruct.StructureID + ",");
            //escape characters that would break the comma separated output
            String writeParams = charutil.replaceAllSubstrings(aStruct.DriverParams, ",", "&#44;");
            writeParams = charutil.replaceAllSubstrings(writeParams, "<", "&#60;");
            writeParams = charutil.replaceAllSubstrings(writeParams, ">", "&#62;");
            writeParams = charutil.replaceAllSubstrings(writeParams, "\"", "&#34;");
            writeParams = charutil.replaceAllSubstrings(writeParams, "=", "&#61;");
            sb.append(writeParams + ",");
            sb.append(Integer.toString(aStruct.ProfileCountCalls) + ",");
            sb.append(Integer.toString(aStruct.ProfileCountAsFile) + ",");
            sb.append(Integer.toString(lpReads) + ",");
            sb.append(Integer.toString(lpWrites) + ",");
            sb.append(Integer.toString(lpCached) + ",");
            sb.append(Integer.toString(lpReadsMs) + ",");
            sb.append(Integer.toString(lpWritesMs) + ",");
            sb.append(Integer.toString(lpReadBytes) + ",");
            sb.append(Integer.toString(lpWriteBytes) + ",");
            sb.append(Integer.toString(lpFormatHtmls) + ",");
            sb.append(Integer.toString(lpFormatHtmlMs));
            irec++;
        }

        String sFullPath = Aspect.MainWin.Application.getTemporaryFiles() + "Profile_DriverStruct_Totals.$$$";
        // Deleting any old file and then truncating with setLength(0) ensures no bytes from an
        // earlier, longer report remain.
        if (dosutil.fileExists(sFullPath)) dosutil.deleteFile(sFullPath);
        try
        {
            TFile f = new TFile(sFullPath);
            f.validatePathToFile(true);
            // Mode "rwd" writes file content through to the storage device on each update.
            RandomAccessFile raf = new RandomAccessFile(sFullPath,"rwd");
            raf.setLength(0);
            // writeBytes keeps only the low eight bits of each char, so characters outside that
            // range are altered in the file.
            raf.writeBytes(sb.toString());
            raf.close();
        }
        catch (Exception e1)
        {
            System.out.println("Error writing driverstruct profile summary " + sFullPath + " " + e1.toString());
        }

        return sFullPath;
    }

    /**
     * Writes one comma-separated line per record of the cached structure stored under pKey, which
     * must be a cache key such as those in the first column of the summary. Each line holds the
     * FullID, the structure's ID, its escaped parameters and its file count, then the record's own
     * counters, its type and its lookup and calculated flags, then the escaped formula and HTML.
     * An unknown key prints a message but still writes an empty file and returns its path.
     */
    public static String writeProfileDetail(String pKey)
    {
        TDriverStructRecord record;
        StringBuilder sb = new StringBuilder();
        String lDriverStructKey;
        TDriverStruct aStruct;

        if (TDriverStruct.hashDriverStruct.containsKey(pKey))
        {
            lDriverStructKey = pKey;
            aStruct = (TDriverStruct) TDriverStruct.hashDriverStruct.get(lDriverStructKey);
            for (int i=0;i<aStruct.FieldColl.size();i++)
            {
                // The parameters are escaped again for each line, so every line can be parsed on
                // its own.
                record = (TDriverStructRecord)(aStruct.FieldColl.get(i));
                if (i > 0) sb.append("\r\n");
                sb.append(record.FullID + ",");
                sb.append(aStruct.StructureID + ",");
                String writeParams = charutil.replaceAllSubstrings(aStruct.DriverParams, ",", "&#44;");
                writeParams = charutil.replaceAllSubstrings(writeParams, "<", "&#60;");
                writeParams = charutil.replaceAllSubstrings(writeParams, ">", "&#62;");
                writeParams = charutil.replaceAllSubstrings(writeParams, "\"", "&#34;");
                writeParams = charutil.replaceAllSubstrings(writeParams, "=", "&#61;");
                sb.append(writeParams + ",");
                sb.append(Integer.toString(aStruct.ProfileCountAsFile) + ",");
                sb.append(Integer.toString(record.cRead) + ",");
                sb.append(Integer.toString(record.cWrite) + ",");
                sb.append(Integer.toString(record.cCached) + ",");
                sb.append(Integer.toString(record.cReadMs) + ",");
                sb.append(Integer.toString(record.cWriteMs) + ",");
                sb.append(Integer.toString(record.cReadBytes) + ",");
                sb.append(Integer.toString(record.cWriteBytes) + ",");
                sb.append(Integer.toString(record.cFormatHtml) + ",");
                sb.append(Integer.toString(record.cFormatHtmlMs) + ",");
                sb.append(Integer.toString(record.FieldType) + ",");
                sb.append(Boolean.toString(record.IsLookup) + ",");
                sb.append(Boolean.toString(record.IsCalculated) + ",");
                // Commas, angle brackets, quotes and '=' become numeric entities, so the formula
                // cannot split the comma-separated fields.
                String writeFormula = charutil.replaceAllSubstrings(record.Formula, ",", "&#44;");
                writeFormula = charutil.replaceAllSubstrings(writeFormula, "<", "&#60;");
                writeFormula = charutil.replaceAllSubstrings(writeFormula, ">", "&#62;");
                writeFormula = charutil.replaceAllSubstrings(writeFormula, "\"", "&#34;");
                writeFormula = charutil.replaceAllSubstrings(writeFormula, "=", "&#61;");
                sb.append(writeFormula + ",");
                sb.append(Boolean.toString(record.Html_Permit_Editing) + ",");
                String writeHtml = charutil.replaceAllSubstrings(record.Html, ",", "&#44;");
                writeHtml = charutil.replaceAllSubstrings(writeHtml, "<", "&#60;");
                writeHtml = charutil.replaceAllSubstrings(writeHtml, ">", "&#62;");
                writeHtml = charutil.replaceAllSubstrings(writeHtml, "\"", "&#34;");
                writeHtml = charutil.replaceAllSubstrings(writeHtml, "=", "&#61;");
                sb.append(writeHtml);
            }
        }
        else
        {
            System.out.println("TDriverStruct.writeProfileDetail Key is not valid: " + pKey);
        }

        //path separators in the key must not end up in the file name
        String sWriteKey = charutil.replaceAllSubstrings(pKey, "\\", "_");
        // Together with the backslash replacement above, this keeps the key from naming
        // subfolders; cache keys already have '|' and '=' turned into '_' by getDriverStruct.
        sWriteKey        = charutil.replaceAllSubstrings(sWriteKey, "/", "_");
        // The file name is the sanitized key with a ".$$$" extension in the temporary folder, so
        // each structure's detail has its own file, replaced on each call.
        String sFullPath = Aspect.MainWin.Application.getTemporaryFiles() + sWriteKey + ".$$$";
        if (dosutil.fileExists(sFullPath)) dosutil.deleteFile(sFullPath);
        try
        {
            TFile f = new TFile(sFullPath);
            f.validatePathToFile(true);
            RandomAccessFile raf = new RandomAccessFile(sFullPath,"rwd");
            raf.setLength(0);
            raf.writeBytes(sb.toString());
            raf.close();
        }
        catch (Exception e1)
        {
            System.out.println("Error writing driverstruct profile detail " + sFullPath + " " + e1.toString());
        }

        return sFullPath;
    }
}
