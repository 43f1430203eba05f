/*
 * Keeps the row list a table shows for one aspect driver: which disk records and subtotal rows
 * appear, and in what order. applyDisplay, loadDisplay and setActiveFilter turn per-column display
 * settings into a filter expression, a list of up to four sort directives and display-wide table
 * settings. initializeFilteredList then rebuilds FilteredList by scanning disk records against the
 * filter tree, deletion state and ActiveFilter, and inserting subtotal rows from the subtotal
 * tree. Rows are ordered by TAspectDriverObj.compareTo, which reads field values through the
 * driver and caches them in two shared hashtables. When ApplyFilter is false, most index lookups
 * pass row and column numbers straight through to the driver.
 */
package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TProgressBar;

import drivers.consolidated.TConsolidatedVertDriver;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import resources.TAppDisplaysObject;
import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import selvelia.filtertree.TScrollFilterTree;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.subtotaltree.TScrollSubtotalTreeNode;

import utility.TProfiler;

/**
 * Each instance serves one TAspectDriver and works through the structure, drivers object and
 * subtotals driver references copied from it in the constructor.
 */
public class TAspectDriverFilter
{
  private static int cDebugCntr = 0;
  private static TProgressBar SortProgressBar = null;

  private TMainWin          MainWin = Aspect.MainWin;
  /**
   * Read once at construction from an application token; when true, applyDisplay and
   * initializeFilteredList write their filter text to the log.
   */
  private boolean           Debug = TMainWin.Application.getTokenValueAsBool("DebugTAspectDriverFilter");
  private TAspectDriver     AspectDriver;
  private TDriverStruct     DriverStruct;
  private TApplication      Application;
  public TAppDriversObject  FileListObj;

  /**
   * When false, getRecordCount, getFieldCount, getAbsoluteDiskIndex, getFilteredIndex and
   * getAbsoluteFieldIndex pass their arguments or the driver's counts through unchanged, and
   * initializeFilteredList does nothing.
   */
  public boolean            ApplyFilter;   //Filter and sort
  public TSubtotalsDriver   SubtotalsDriver;
  public TScrollFilterTree  FilterTree = null;
  public TScrollSubtotalTree SubtotalTree = null;
  public StringBuilder      DisplayName = new StringBuilder();
  /**
   * Only whether this is null is read here: in addDetailsToFilteredList, a non-null value makes
   * each record's deleted state get checked.
   */
  public StringBuilder      DeleteFilter = null; //Built from the driver's DeleteMask
  /**
   * Expression text handed to AspectDriver.isInFilterAbsolute for each record; after construction
   * it is never null.
   */
  public StringBuilder      ActiveFilter = null;
  /**
   * One TAppDisplaysObject per column, in display order. The first entry also carries display-wide
   * settings: AutoResize, AdvancedFilter and the subtotal show flags.
   */
  public ArrayList          ColumnList = null;
  /**
   * Position in this list is the table row; each entry holds a record type and a disk index, and
   * the order follows compareTo wherever rows are added by sorted insertion.
   */
  public ArrayList          FilteredList = new ArrayList();
  /**
   * Ordered sort keys, highest priority first; applyDisplay and setSortOptions build at most four,
   * while addSortOption adds without a limit.
   */
  public ArrayList          arSortDirectives = null;
  public TAppTablesObject   ActiveAppTablesObj = null;
  /**
   * Set the first time the record cap is hit so the message is shown once; nothing in this class
   * resets it.
   */
  public boolean            MaxRecordsMsgDisplayed = false;

  /**
   * Created only for drivers whose ID contains ACTIVITY in any case, so every profiling call below
   * is guarded by a null check.
   */
  private TProfiler         Profiler = null;

  /**
   * Caches field values read during compareTo, keyed by sort field and disk index, so each value
   * is fetched from the driver only once per fill.
   */
  private Hashtable         HashForSort = new Hashtable();
  /**
   * Holds the keys whose field value came back null, so a null is not fetched again just because
   * it cannot be stored in HashForSort.
   */
  private Hashtable         HashForSortNull = new Hashtable();
  private boolean           ForceFilterEvaluation = false;
  /**
   * Guards initializeFilteredList against being entered again while a rebuild is running.
   */
  public  boolean           isInitializingFilteredList = false;

  /**
   * Fills in the shared references first because the rest of the constructor and every other
   * method read them.
   */
  public TAspectDriverFilter(TAspectDriver aspectDriver)
  {
    AspectDriver = aspectDriver;
    DriverStruct = AspectDriver.DriverStruct;
    Application = AspectDriver.Application;
    FileListObj = AspectDriver.AppDriverObj;
    ApplyFilter = AspectDriver.ApplyFilter;
    SubtotalsDriver = AspectDriver.SubtotalsDriver;
    if (ApplyFilter)
    {
      if (aspectDriver.F != null)
      {
        TAppDriversObject fileListObj;

        fileListObj = aspectDriver.F.getAppDriversObject();
        if (fileListObj != null)
        {
          // The mask is read from F's drivers object rather than from AppDriverObj. A blank or
          // whitespace-only mask leaves DeleteFilter null.
          if (fileListObj.DeleteMask.toString().trim().length() > 0)
          {
            //Build the delete filter from the delete mask
            DeleteFilter = new StringBuilder(fileListObj.DeleteMask.toString());
          }
        }
      }
    }
    ActiveFilter = new StringBuilder();
    // Matching is case-insensitive on a substring, so an ID such as userActivityLog, upper-cased
    // to USERACTIVITYLOG, turns profiling on.
    if (AspectDriver.AppDriverObj.DriverID.toString().toUpperCase().indexOf("ACTIVITY") >= 0)
    {
      Profiler = new TProfiler("TAspectDriverFilter");
      Profiler.addMark("TAspectDriverFilter initialized - " + AspectDriver.AppDriverObj.DriverID.toString());
    }
  }
  /**
   * Empties the lists but keeps them allocated, so later calls that read them find empty lists.
   */
  public void dispose()
  {
    FilteredList.clear();
    if (ColumnList != null)
      ColumnList.clear();
  }

  public void setForceFilterEvaluation(boolean state)
  {
    ForceFilterEvaluation = state;
  }
  /**
   * With filtering on, the count includes subtotal rows as well as detail rows, because both live
   * in FilteredList.
   */
  public int getRecordCount()
  {
    int  result;

    if (!ApplyFilter)
      result = AspectDriver.F.getRecordCount();
    else
      result = FilteredList.size();

    return result;
  }
  /**
   * A filtered driver that has not loaded a display yet reports every structure field.
   */
  public int getFieldCount()
  {
    if (!ApplyFilter)
      return DriverStruct.FieldColl.size();

    if (ColumnList == null)
      return DriverStruct.FieldColl.size();
    else
      return ColumnList.size();
  }
  /**
   * Turns ColumnList into the active table settings, sort directives and ActiveFilter text.
   * FilteredList is rebuilt only when forceFilterReevaluation is true; otherwise the new filter
   * waits for a later rebuild. With filtering on, ColumnList must be non-null.
   */
  public void applyDisplay(boolean forceFilterReevaluation)
  {
    // FilterOperator values are 1-based into this array: 1 picks "<" and 6 picks "<>", while 0
    // means the column has no condition.
    final String[]        arObjectFilterOps = {"<", "<=", "=", ">", ">=", "<>"};
    // FilterComparator is a 0-based index into this array and joins a column's two conditions.
    final String[]        arComparatorOps = {"and", "or", "xor", "nor"};
    boolean[]             arSortDone = new boolean[4];

/** @todo Why is this not an error */
    if (AspectDriver.DefaultAppTablesObj == null)
      return;

    if (Debug) MainWin.appendToLog("TAspectDriverFilter", "applyDisplay", Thread.currentThread(), null, 10, "Applying display: " + DisplayName);

    // A new tables object is built from the driver defaults on every call, then overridden from
    // the first column's display-wide settings.
    ActiveAppTablesObj = new TAppTablesObject(AspectDriver.DefaultAppTablesObj);
    if (ApplyFilter)
    {
      if (ColumnList.size() > 0)
      {
        TAppDisplaysObject dispObj;

        dispObj = (TAppDisplaysObject) ColumnList.get(0);

        ActiveAppTablesObj.AutoResize     = dispObj.AutoResize;
        ActiveAppTablesObj.AdvancedFilter = dispObj.AdvancedFilter;

        // Published as application tokens so code outside this class can read the current
        // display's advanced filter and auto-resize state.
        Application.setTokenValue("$SelveLiaDisplayAdvancedFilter", ActiveAppTablesObj.AdvancedFilter);
        Application.setTokenValue("$SelveLiaDisplayAutoResize", Boolean.toString(ActiveAppTablesObj.AutoResize));

        // A display-options file always turns sorting off and resizing on, overriding the values
        // just taken from the first column.
        if (AspectDriver.isDisplayOptionsFile())
        {
          ActiveAppTablesObj.CanSort = false;
          ActiveAppTablesObj.AutoResize = true;
        }
      }

      if (ActiveAppTablesObj.CanSort)
      {
        int            jJ = 0;

        if (arSortDirectives == null)
          arSortDirectives = new ArrayList();
        else
          arSortDirectives.clear();

        // Each of the four priority slots goes to the first column, in ColumnList order, whose
        // Sort flag for that slot is set. For example, if column A has Sort[0] and column B has
        // Sort[1], the result is [A, B]. A slot that no column claims is skipped, so fewer than
        // four directives can result. A nonzero SortOrder makes the directive descending.
        for (int ii = 0; ii < 4; ii++)
        {
          arSortDone[ii] = false;
          for (jJ = 0; !arSortDone[ii] && (jJ < ColumnList.size()); jJ++)
          {
            TAppDisplaysObject                tAppDisplaysObj;

            tAppDisplaysObj = (TAppDisplaysObject) ColumnList.get(jJ);

            if (tAppDisplaysObj.Sort[ii])
            {
              int        direction;

              direction = 1;
              if (tAppDisplaysObj.SortOrder != 0)
                direction = -1;
              arSortDirectives.add(new TSortDirective(tAppDisplaysObj.AbsoluteFieldIndex, direction));
              arSortDone[ii] = true;
            }
          }
        }
      }

      // Rebuilt from scratch on every call, so conditions from a previously loaded display cannot
      // remain.
      ActiveFilter.setLength(0);
      for (int ii = 0; ii < ColumnList.size(); ii++)
      {
        TAppDisplaysObject                tAppDisplaysObj;

        tAppDisplaysObj = (TAppDisplaysObject) ColumnList.get(ii);

        // Only operator codes 1 to 6 produce a condition; any other value leaves the column out of
        // the filter.
        if ((tAppDisplaysObj.FilterOperator[0] > 0) && (tAppDisplaysObj.FilterOperator[0] - 1) < arObjectFilterOps.length)
        {
          if (ActiveFilter.length() > 0)
            ActiveFilter.append(" and ");
          // This extra parenthesis wraps both conditions of a two-part column and is closed by the
          // final append of the second part.
          if (tAppDisplaysObj.FilterOperator[1] > 0)
            ActiveFilter.append("(");

          ActiveFilter.append("(");
          TDriverStructRecord driverStructRecord;
          String fullFieldID;

          driverStructRecord = AspectDriver.getDriverStructRecord(tAppDisplaysObj.StructureFieldID.toString());
          // Lookup fields are referenced as lookup(collection,fullID), using AlternateCollection
          // when it is non-empty. Other fields are referenced by their quoted Description.
          if (driverStructRecord.IsLookup)
          {
            if (driverStructRecord.AlternateCollection.length() > 0)
              fullFieldID = "lookup(" + driverStructRecord.AlternateCollection + "," + driverStructRecord.FullID + ")";
            else
              fullFieldID = "lookup(" + driverStructRecord.CollectionID + "," + driverStructRecord.FullID + ")";
          }
          else
          {
            fullFieldID = '"' + driverStructRecord.Description + '"';
          }

          ActiveFilter.append(fullFieldID);

          // Example: a non-lookup field described as Amount, with operator 4 and value 100, yields
          // ("Amount">100) followed by a space.
          ActiveFilter.append(arObjectFilterOps[tAppDisplaysObj.FilterOperator[0] - 1]);

          // Lookup values and values of field types 3 and 24 are wrapped in double quotes; all
          // other values go in as typed.
          if ((driverStructRecord.IsLookup) ||
               (driverStructRecord.FieldType == 3) ||
               (driverStructRecord.FieldType == 24)
             )
            ActiveFilter.append('"' + tAppDisplaysObj.FilterValue[0] + '"');
          else
            ActiveFilter.append(tAppDisplaysObj.FilterValue[0]);
          ActiveFilter.append(") ");

          //Second part of the filter
          if (tAppDisplaysObj.FilterOperator[1] > 0)
          {
            // Example: adding operator 2, value 500 and comparator 0 to the single condition above
            // gives (("Amount">100) and ("Amount"<=500)) followed by a space.
            ActiveFilter.append(arComparatorOps[tAppDisplaysObj.FilterComparator]);
            ActiveFilter.append(" (");

            TDriverStructRecord tdsr;

            tdsr = AspectDriver.getDriverStructRecord(tAppDisplaysObj.StructureFieldID.toString());
            if (tdsr.IsLookup)
            {
              if (tdsr.AlternateCollection.length() > 0)
                fullFieldID = "lookup(" + tdsr.AlternateCollection + "," + tdsr.FullID + ")";
              else
                fullFieldID = "lookup(" + tdsr.CollectionID + "," + tdsr.FullID + ")";
            }
            else
            {
              fullFieldID = '"' + tdsr.Description + '"';
            }
            ActiveFilter.append(fullFieldID);

            ActiveFilter.append(arObjectFilterOps[tAppDisplaysObj.FilterOperator[1] - 1]);

            // In the second condition, field type 26 is also quoted, along with the types quoted
            // in the first.
            if ((tdsr.IsLookup) ||
                (tdsr.FieldType == 3) ||
                (tdsr.FieldType == 24) ||
                (tdsr.FieldType == 26)
               )
              ActiveFilter.append('"' + tAppDisplaysObj.FilterValue[1] + '"');
            else
              ActiveFilter.append(tAppDisplaysObj.FilterValue[1]);

            ActiveFilter.append(")");

            ActiveFilter.append(") ");
          }
        }
      }

      // The first column's advanced filter is ANDed onto the column conditions unless it is blank
      // or exactly 0. On its own, it becomes the whole filter inside parentheses.
      if (ColumnList.size() > 0)
      {
        TAppDisplaysObject dispObj;

        dispObj = (TAppDisplaysObject) ColumnList.get(0);
        String advancedFilter = dispObj.AdvancedFilter.toString().trim();
        if (advancedFilter.length() > 0)
        {
          if (!advancedFilter.equals("0"))
          {
            if (ActiveFilter.length() > 0)
              ActiveFilter.append(" AND ");
            ActiveFilter.append("(");
            ActiveFilter.append(dispObj.AdvancedFilter);
            ActiveFilter.append(")");
          }
        }
      }
      if (Debug) MainWin.appendToLog("TAspectDriverFilter", "applyDisplay", Thread.currentThread(), null, 10, "Active Filter: " + ActiveFilter);

      // Subtotal templates are updated from the new columns before the subtotal tree is
      // reinitialized, so the tree is built against the current templates.
      if (SubtotalsDriver != null)
      {
        SubtotalsDriver.updateSubtotalTemplates(ColumnList);
      }

      if (SubtotalTree != null)
      {
        SubtotalTree.initializeTree();
      }

      if ( forceFilterReevaluation )
      {
        // initializeFilteredList clears the list itself; the filter tree is refreshed only after
        // the rows exist.
        initializeFilteredList();  //update records in list and sort
        if (FilterTree != null)
        {
          FilterTree.initializeTree(); //update filter tree if it has been instantiated
        }
      }
    }
  }
  ///////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////
  public String[] getDisplayedFields()
  {
    TAppDisplaysObject adro;
    ArrayList          a = new ArrayList();
    String[]           sa;

    for (int ii = 0; ii < ColumnList.size(); ii++)
    {
      adro = (TAppDisplaysObject) ColumnList.get(ii);
      a.add(((TDriverStructRecord) DriverStruct.FieldColl.get(adro.AbsoluteFieldIndex)).FullID);
    }
    sa = new String[a.size()];
    for (int jJ = 0; jJ < a.size(); jJ++)
    {
      sa[jJ] = (String) a.get(jJ);
    }
    return sa;
  }
  /**
   * For every root field, walks its ChildNode chain and adds each FullID. Example: root R with
   * child C, whose child is G, contributes R, C and G in that order. A chain ends when ChildNode
   * is empty or the named field is not found.
   */
  public String[] getFilterTreeFields()
  {
    ArrayList          a = new ArrayList();
    String[]           sa;

    for (int ii = 0; ii < DriverStruct.FieldColl.size(); ii++)
    {
      TDriverStructRecord dsr;

      dsr = (TDriverStructRecord) DriverStruct.FieldColl.get(ii);
      if (dsr.IsRootNode)
      {
        while (dsr != null)
        {
          a.add(dsr.FullID);
          if (dsr.ChildNode.length() > 0)
            dsr = DriverStruct.getField(dsr.ChildNode);
          else
            dsr = null;
        }
      }
    }
    sa = new String[a.size()];
    for (int jJ = 0; jJ < a.size(); jJ++)
    {
      sa[jJ] = (String) a.get(jJ);
    }
    return sa;
  }
  /**
   * Returns one FullID per directive in priority order, or an empty array when no directives
   * exist.
   */
  public String[] getSortFields()
  {
    ArrayList          a = new ArrayList();
    String[]           sa;

    if (arSortDirectives != null)
    {
      for (int ii = 0; ii < arSortDirectives.size(); ii++)
      {
        TSortDirective sd;

        sd = (TSortDirective) arSortDirectives.get(ii);
        a.add(sd.DSRec.FullID);
      }
    }
    sa = new String[a.size()];
    for (int jJ = 0; jJ < a.size(); jJ++)
    {
      sa[jJ] = (String) a.get(jJ);
    }
    return sa;
  }
  /**
   * Builds text such as +A|-B: a sign for the direction, then FullID, with directives separated by
   * a bar. setSortOptions accepts each piece of this text once it is split on the bar.
   */
  public String getSortOptions()
  {
    String        result = "";

    if (arSortDirectives != null)
    {
      for (int ii = 0; ii < arSortDirectives.size(); ii++)
      {
        TSortDirective sd;

        sd = (TSortDirective) arSortDirectives.get(ii);
        if (ii > 0)
          result = result + "|";
        if (sd.Direction == 1)
          result = result + "+";
        else
          result = result + "-";

        result = result + sd.DSRec.FullID;
      }
    }
    return result;
  }
  /**
   * Replaces the directives with up to the first four entries of sa. An entry without a sign is
   * ascending. The placeholders 0, +0 and -0 are skipped, and unknown field IDs are logged and
   * skipped. When applySort is true the list is rebuilt.
   */
  public void setSortOptions(String[] sa, boolean applySort)
  {
    if (arSortDirectives == null)
      arSortDirectives = new ArrayList();
    arSortDirectives.clear();
    TDriverStructRecord  dsr = null;

    for (int jJ = 0; (jJ < sa.length) && (jJ < 4); jJ++)
    {
      int  direction = 1;
      String  fieldID = sa[jJ];

      if (!fieldID.equalsIgnoreCase("0") &&
          !fieldID.equalsIgnoreCase("+0") &&
          !fieldID.equalsIgnoreCase("-0"))
      {
        if (fieldID.startsWith("+"))
        {
          fieldID = fieldID.substring(1);
          direction = 1;
        }
        else if (fieldID.startsWith("-"))
        {
          fieldID = fieldID.substring(1);
          direction = -1;
        }

        dsr = DriverStruct.getField(fieldID);
        if (dsr != null)
        {
          arSortDirectives.add(new TSortDirective(dsr.AbsoluteIndex, direction));
        }
        else
        {
          String driverID;

          driverID = AspectDriver.AppDriverObj == null ? "Undefine dAppDriverObj" : AspectDriver.AppDriverObj.DriverID.toString();
          MainWin.appendToLog("TAspectDriverFilter", "SetSortOptions", Thread.currentThread(), null, 4, "Invalid sort key: " + fieldID + " in driver " + driverID);
        }
      }
    }
    if (applySort)
    {
      for (int jJ = 0; jJ < arSortDirectives.size(); jJ++)
      {
        TSortDirective sd = (TSortDirective) arSortDirectives.get(jJ);

      }
      // If ApplyFilter is false, initializeFilteredList returns at once and the list stays empty;
      // getRecordCount then uses the disk count anyway.
      clearFilteredList();
      initializeFilteredList();  //update records in list and sort
    }
  }

  /**
   * Refills ColumnList with one display object per field ID, in the given order. Unknown IDs are
   * logged and left out. Each object copies window and row settings from the driver defaults when
   * those exist.
   */
  public void setDisplayColumns(String[] columns)
  {
    if (ColumnList == null)
      ColumnList = new ArrayList();
    ColumnList.clear();

    for (int jJ = 0; jJ < columns.length; jJ++)
    {
      TAppDisplaysObject tdso;
      TDriverStructRecord  dsr;

      dsr = (TDriverStructRecord) DriverStruct.getField(columns[jJ]);

      if (dsr != null)
      {
        tdso = new TAppDisplaysObject(dsr);
        tdso.AbsoluteFieldIndex = dsr.AbsoluteIndex;
        tdso.AutoResize = false;

        // FileListObj was taken from AppDriverObj in the constructor, so this check guards the
        // object whose UnparsedID is appended.
        if (FileListObj != null)
        {
          tdso.DriverID.append(AspectDriver.AppDriverObj.UnparsedID);
        }
        if (AspectDriver.DefaultAppTablesObj != null)
        {
          tdso.CallbackTime       = AspectDriver.DefaultAppTablesObj.CallbackTime;
          tdso.TableRowHeight     = AspectDriver.DefaultAppTablesObj.TableRowHeight;
          tdso.WindowX            = AspectDriver.DefaultAppTablesObj.WindowX;
          tdso.WindowY            = AspectDriver.DefaultAppTablesObj.WindowY;
          tdso.WindowW            = AspectDriver.DefaultAppTablesObj.WindowW;
          tdso.WindowH            = AspectDriver.DefaultAppTablesObj.WindowH;
          tdso.CanMaximize        = AspectDriver.DefaultAppTablesObj.CanMaximize;
          tdso.CanResize          = AspectDriver.DefaultAppTablesObj.CanResize;
          tdso.MaximizeOnOpen     = AspectDriver.DefaultAppTablesObj.MaximizeOnOpen;
        }
        ColumnList.add(tdso);
      }
      else
      {
        MainWin.appendToLog("TAspectDriverFilter", "setDisplayColumns", Thread.currentThread(), null, 4, "Unrecognized field ID: " + columns[jJ] + " while setting display columns." +
            "in driver " + AspectDriver.getDriverID());
      }
    }
  }
  /**
   * Appends one display object per qualifying structure field without clearing ColumnList first.
   * AbsoluteFieldIndex is the field's position in FieldColl.
   */
  public void initializeDisplayFromStructure()
  {
    TDriverStructRecord  dsr;

    if (ColumnList == null)
      ColumnList = new ArrayList();

    for (int jJ = 0; jJ < DriverStruct.FieldColl.size(); jJ++)
    {
      TAppDisplaysObject tdso;

      dsr = (TDriverStructRecord) DriverStruct.FieldColl.get(jJ);
      // Without filtering every field becomes a column; with filtering only fields marked Visible
      // do.
      if (!ApplyFilter || dsr.Visible)
      {
        tdso = new TAppDisplaysObject(dsr);
        tdso.AbsoluteFieldIndex = jJ;
        tdso.AutoResize = false;

        if (FileListObj != null)
        {
          tdso.DriverID.append(AspectDriver.AppDriverObj.UnparsedID);
        }
        if (AspectDriver.DefaultAppTablesObj != null)
        {
          tdso.CallbackTime       = AspectDriver.DefaultAppTablesObj.CallbackTime;
          tdso.TableRowHeight     = AspectDriver.DefaultAppTablesObj.TableRowHeight;
          tdso.WindowX            = AspectDriver.DefaultAppTablesObj.WindowX;
          tdso.WindowY            = AspectDriver.DefaultAppTablesObj.WindowY;
          tdso.WindowW            = AspectDriver.DefaultAppTablesObj.WindowW;
          tdso.WindowH            = AspectDriver.DefaultAppTablesObj.WindowH;
          tdso.CanMaximize        = AspectDriver.DefaultAppTablesObj.CanMaximize;
          tdso.CanResize          = AspectDriver.DefaultAppTablesObj.CanResize;
          tdso.MaximizeOnOpen     = AspectDriver.DefaultAppTablesObj.MaximizeOnOpen;
        }
        ColumnList.add(tdso);
      }
    }
  }
  ///////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////
  public void setActiveFilter(String filter, boolean applySort)
  {
    ActiveFilter.setLength(0);
    ActiveFilter.append(filter);
    if (applySort)
    {
      clearFilteredList();
      initializeFilteredList();  //update records in list and sort
    }
  }
  /**
   * Returns the live list rather than a copy, so a caller's changes alter the rows shown.
   */
  public ArrayList getFilteredList()
  {
    return this.FilteredList;
  }

  /**
   * Copies the element references from list into this instance's own list; a null argument just
   * empties it.
   */
  public void setFilteredList(ArrayList list)
  {
    clearFilteredList();
    if (list != null)
    {
      for (int ii = 0; ii < list.size(); ii++)
      {
        FilteredList.add(list.get(ii));
      }
    }
  }

  /**
   * Turns filtering on for the rest of this instance's life, rebuilds the rows and refreshes the
   * filter tree when one exists.
   */
  public void applySortAndFilter()
  {
    ApplyFilter = true;
    if (Profiler != null) Profiler.addMark("applySortAndFilter - clearFilteredList");
    clearFilteredList();
    if (Profiler != null) Profiler.addMark("applySortAndFilter - initializeFilteredList");
    initializeFilteredList();
    if (Profiler != null) Profiler.addMark("applySortAndFilter - initializeTree");
    if (FilterTree != null)
    {
      Date thisDate;
      thisDate = new Date();
      FilterTree.initializeTree(); //update filter tree if it has been instantiated
    }
    if (Profiler != null) Profiler.addMark("applySortAndFilter - complete");
  }

  public String getActiveFilter()
  {
    return this.ActiveFilter.toString();
  }
  /**
   * Loads the named display's columns, falling back to a structure-based default display, then
   * hands off to applyDisplay. applySort is passed on as the flag that forces the rows to be
   * rebuilt.
   */
  public void loadDisplay(String displayName, boolean applySort)
  {
    TAppDisplaysObject                tAppDisplaysObj;
    TDriverStructRecord               dsr;
    StringBuilder                     activeFilter;

    // The comparison ignores case. For this driver, ColumnList, the filter and the sort stay as
    // they were.
    if ((AspectDriver.AppDriverObj != null) && AspectDriver.AppDriverObj.DriverID.toString().equalsIgnoreCase("ExecScriptDriver"))
    {
      //No display is loaded for ExecScriptDrivers
      return;
    }

    activeFilter = new StringBuilder();
    if (!ApplyFilter)
    {
      initializeDisplayFromStructure();
      DisplayName.setLength(0);
      DisplayName.append("Default Display");
    }
    else
    {
      if (AspectDriver.AppDriverObj != null)
      {
        // Replaces ColumnList with the stored display records for this driver's UnparsedID.
        ColumnList = Application.AppDisplays.getDisplayRecords(DisplayName, displayName, AspectDriver.AppDriverObj.UnparsedID, false);
      }

      // When no stored display exists, a default display is built from the structure and written
      // back, so the next load finds it under that name.
      if ((ColumnList == null) || (ColumnList.size() == 0))
      {
        initializeDisplayFromStructure();
        DisplayName.setLength(0);
        DisplayName.append("Default Display");
        if (AspectDriver.AppDriverObj != null)
        {
          Application.AppDisplays.writeDisplayRecords(DisplayName.toString(), AspectDriver.AppDriverObj.UnparsedID, ColumnList, true);
        }
      }
      else
      {
        // clean up ColumnList
        // remove any field indexes that cannot be found
        for (int ii = 0; ii < ColumnList.size();)
        {
          tAppDisplaysObj = (TAppDisplaysObject) ColumnList.get(ii);
          if (DriverStruct != null)
          {
            dsr = (TDriverStructRecord) DriverStruct.getField(tAppDisplaysObj.StructureFieldID);
            if (dsr == null)
              ColumnList.remove(ii);
            else
            {
              tAppDisplaysObj.AbsoluteFieldIndex = dsr.AbsoluteIndex;
              ii++;
            }
          }
        }
      }
    }
    applyDisplay(applySort);
  }

  //Reorders ColumnList to match the column order of the table
  public void updateColumnOrderFromTable(TableColumnModel theColMod)
  {
    ArrayList columnList = new ArrayList();
    TableColumn col;
    for( int x=0; x<theColMod.getColumnCount(); x++ )
    {
      col = theColMod.getColumn( x );
      columnList.add( ColumnList.get( col.getModelIndex() ) );
    }

    //add back fields that are not currently displayed and therefore not in
    // theColModel
    for (int x=0;x<ColumnList.size();x++)
    {
      if (!columnList.contains(ColumnList.get(x)))
        columnList.add(ColumnList.get(x));
    }

    ColumnList = columnList;
  }

  /**
   * Writes the directives back into the columns: all Sort flags and SortOrder values are cleared,
   * then Sort[y] is set on the column whose StructureFieldID matches directive y, ignoring case.
   * SortOrder 1 marks descending, matching how applyDisplay reads it. Only the first four
   * directives are written.
   */
  public void updateSortOptionsFromTable()
  {
    if((arSortDirectives == null) || (ColumnList == null))
    {
      return;
    }
    for(int x=0; x<ColumnList.size(); x++)
    {
      TAppDisplaysObject columnObj = (TAppDisplaysObject) ColumnList.get(x);

      columnObj.SortOrder = 0;
      for(int i=0; i<4; i++)
      {
        columnObj.Sort[i] = false;
      }

      //loop through to find columns that have a sort on them
      for(int y=0; y<4 && y<arSortDirectives.size(); y++)
      {
        TSortDirective tSortDir = (TSortDirective) arSortDirectives.get(y);
        if(tSortDir.DSRec.FullID.equalsIgnoreCase( columnObj.StructureFieldID.toString() ))
        {
          columnObj.Sort[y] = true;
          columnObj.SortOrder = 0;
          if (tSortDir.Direction < 0)
            columnObj.SortOrder = 1;
        }
      }
    }
  }

  /**
   * Clears the detail and summary flags on every column, then sets them on the first column only,
   * from the selected nodes of the subtotal tree. Both the subtotals driver and the subtotal tree
   * must exist.
   */
  public void updateSubtotalSelectionsFromTable()
  {
    TScrollSubtotalTreeNode treeNode;
    TAppDisplaysObject      columnObj;

    if (SubtotalsDriver == null)
      return;

    if (SubtotalTree == null)
      return;

    for (int x=0; x<ColumnList.size(); x++)
    {
      columnObj = (TAppDisplaysObject) ColumnList.get(x);

      columnObj.ShowDetails = false;

      columnObj.ShowDisplayedSum       = false;
      columnObj.ShowDisplayedCount     = false;
      columnObj.ShowDisplayedMinimum   = false;
      columnObj.ShowDisplayedMaximum   = false;
      columnObj.ShowDisplayedAverage   = false;
      columnObj.ShowDisplayedStdDev    = false;
      columnObj.ShowDisplayedUnused1   = false;
      columnObj.ShowDisplayedUnused2   = false;
      columnObj.ShowDisplayedUnused3   = false;
      columnObj.ShowDisplayedUnused4   = false;
      columnObj.ShowGrandSum           = false;
      columnObj.ShowGrandCount         = false;
      columnObj.ShowGrandMinimum       = false;
      columnObj.ShowGrandMaximum       = false;
      columnObj.ShowGrandAverage       = false;
      columnObj.ShowGrandStdDev        = false;
      columnObj.ShowGrandUnused1       = false;
      columnObj.ShowGrandUnused2       = false;
      columnObj.ShowGrandUnused3       = false;
      columnObj.ShowGrandUnused4       = false;
    }

    if (ColumnList.size() < 1)
      return;

    columnObj = (TAppDisplaysObject) ColumnList.get(0);

    // The position of a selected child under its group decides the flag: 0 to 5 map to sum, count,
    // minimum, maximum, average and standard deviation. Children past position 5 set nothing.
    for (int x=0; x<SubtotalTree.TopNode.getChildCount(); x++)
    {
      treeNode = (TScrollSubtotalTreeNode) SubtotalTree.TopNode.getChildAt(x);
      //Group type 0 = details, 1 = grand summary, 2 = displayed summary
      if (treeNode.GroupType == 0)
      {
        if (treeNode.isSelected())
          columnObj.ShowDetails = true;
      }
      else if ((treeNode.GroupType == 1) ||
               (treeNode.GroupType == 2))
      {
        for (int jJ = 0; jJ < treeNode.getChildCount(); jJ++)
        {
          TScrollSubtotalTreeNode childNode;

          childNode = (TScrollSubtotalTreeNode) treeNode.getChildAt(jJ);
          if (childNode.isSelected())
          {
            if (treeNode.GroupType == 1)
            {
              switch (jJ)
              {
                case 0: columnObj.ShowGrandSum       = true; break;
                case 1: columnObj.ShowGrandCount     = true; break;
                case 2: columnObj.ShowGrandMinimum   = true; break;
                case 3: columnObj.ShowGrandMaximum   = true; break;
                case 4: columnObj.ShowGrandAverage   = true; break;
                case 5: columnObj.ShowGrandStdDev    = true; break;
              }
            }
            else
            {
              switch (jJ)
              {
                case 0: columnObj.ShowDisplayedSum       = true; break;
                case 1: columnObj.ShowDisplayedCount     = true; break;
                case 2: columnObj.ShowDisplayedMinimum   = true; break;
                case 3: columnObj.ShowDisplayedMaximum   = true; break;
                case 4: columnObj.ShowDisplayedAverage   = true; break;
                case 5: columnObj.ShowDisplayedStdDev    = true; break;
              }
            }
          }
        }
      }
    }
  }
  /**
   * Saves under the current DisplayName; AppDriverObj must be non-null here because its UnparsedID
   * is read directly.
   */
  public void saveCurrentDisplay(boolean applySort)
  {
    Application.AppDisplays.writeDisplayRecords(this.DisplayName.toString(), AspectDriver.AppDriverObj.UnparsedID, ColumnList, applySort);
  }

  /*********************************************************
  Maps an index in the filtered list to the disk index
  ***********************************************************/
  public int getAbsoluteDiskIndex(int filteredIndex)
  {
    // With filtering on, an index past the end of the list comes back unchanged: for a list of 10
    // rows, index 12 returns 12.
    int        result = -1;

    if (!ApplyFilter)
      result = filteredIndex;
    else
    {
      if (filteredIndex < FilteredList.size())
      {
        TAspectDriverObj        ado;

        ado = (TAspectDriverObj) FilteredList.get(filteredIndex);
        result = ado.AbsoluteDiskIndex;
      }
      else
      {
        result = filteredIndex;
      }
    }
    return result;
  }
  /**
   * Skips hidden columns when counting. Example: with [A visible, B hidden, C visible], table
   * column 1 maps to C's AbsoluteFieldIndex. When no visible column matches, the argument is
   * returned as it was.
   */
  public int getAbsoluteFieldIndex(int column)
  {
    int        result = column;
    int        tableIndex;

    tableIndex = -1;
    if (ApplyFilter)
    {
      for (int ii = 0; ii < ColumnList.size(); ii++)
      {
        if (((TAppDisplaysObject)ColumnList.get(ii)).IsVisible)
          if (++tableIndex == column)
            return(((TAppDisplaysObject)ColumnList.get(ii)).AbsoluteFieldIndex);
      }
    }
    return result;
  }
  /**
   * Removes in place; the index advances only past kept entries, so adjacent matches are not
   * skipped.
   */
  public synchronized void removeFromFilteredList(int recordType)
  {
    int          idx = 0;

    while (idx < FilteredList.size())
    {
      if (((TAspectDriverObj) FilteredList.get(idx)).RecordType == recordType)
        FilteredList.remove(idx);
      else
        idx++;
    }
  }

  /**
   * Scans disk records from 0 up to the record count, capped by maxRecords unless that is 0. A
   * record is added as a detail row when it is in the filter tree or no tree exists, passes the
   * deletion test and passes ActiveFilter. With a drivers object, rows are inserted in compareTo
   * order.
   */
  public synchronized void addDetailsToFilteredList()
  {
    int        ct1;
    int        diskRecordCount = AspectDriver.F.getRecordCount();
    int        maxRecords      = AspectDriver.F.getMaxRecords();

    new Date().getTime();
    // Only old detail rows are removed; any subtotal rows already in the list stay.
    removeFromFilteredList(0);
    // An empty filter, or one that is true or (true) in any case, would accept every record, so
    // evaluating it per record can be skipped.
    boolean skipFilter = ((ActiveFilter.length() == 0) || ActiveFilter.toString().equalsIgnoreCase("true") || ActiveFilter.toString().equalsIgnoreCase("(true)"));
    if (skipFilter)
    {
      //A base filter or a consolidated driver still requires the filter to be evaluated
      if (AspectDriver.AppDriverObj.BaseFilter.trim().length() > 0)
        skipFilter = false;

      if (AspectDriver.F instanceof TConsolidatedVertDriver)
        skipFilter = false;
    }
    for (ct1=0; ((maxRecords == 0) || (ct1 < maxRecords)) && (ct1 < diskRecordCount); ct1++)
    {
      // The deleted check is skipped only when there is no delete filter and the driver is not
      // consolidated. The cheaper tree and deletion tests come first, so the filter is evaluated
      // only for records that pass them.
      if (((FilterTree == null) || FilterTree.isInTree(FilterTree.TopNode, ct1)) &&
          ( (DeleteFilter == null && !(AspectDriver.F instanceof TConsolidatedVertDriver)) || !AspectDriver.isAbsoluteIndexDeleted(ct1)) &&
          (skipFilter || AspectDriver.isInFilterAbsolute(ct1, ActiveFilter))
         )
      {
        TAspectDriverObj        ado;
        int                     index, insPoint = 0;

        //Record type 0 = details
        ado = new TAspectDriverObj(0, ct1);
        // With no drivers object, rows keep disk order and no comparisons are made.
        if (FileListObj == null)
        {
          FilteredList.add(ado);
        }
        else
        {
          // compareTo never returns 0, so binarySearch always returns a negative value and
          // abs(index + 1) equals its insertion point. For example, -3 becomes 2. This keeps the
          // list ordered as long as it already was.
          index = Collections.binarySearch(FilteredList, ado);
          insPoint = Math.abs(index + 1);

          FilteredList.add(insPoint, ado);
        }
      }
      // Example: with maxRecords 500 and 800 records on disk, reaching record 499 while 499 is
      // less than 799 shows the message once.
      if ((maxRecords > 0) && (ct1 == maxRecords - 1)) //Last displayed record
      {
        if ( (ct1 < diskRecordCount - 1) && !this.MaxRecordsMsgDisplayed)
        {
          this.MaxRecordsMsgDisplayed = true;
          AspectDriver.showMaxRecordsReachedMessage();
        }
      }
    }
    // Values cached by comparisons during the sorted inserts are dropped here; sortList uses the
    // cache until the next time this runs.
    HashForSort.clear();
    HashForSortNull.clear();
  }

  /**
   * Adds each subtotal that the subtotal tree includes as a type 1 row. Subtotal n gets disk index
   * record count plus n: with 800 records, subtotal 3 becomes 803. A row is added when its total
   * is a visible filtered total, no filter tree exists, or the filter tree contains that index.
   */
  public synchronized void addSubtotalsToFilteredList()
  {
    int        ct1, subtotalCount;

    if (SubtotalsDriver == null)
      return;

    if (SubtotalTree == null)
      return;
    int diskRecordCount = AspectDriver.F.getRecordCount();
    subtotalCount = SubtotalsDriver.getRecordCount();

    if (Debug) MainWin.appendToLog("TAspectDriverFilter", "addSubtotalsToFilteredList", Thread.currentThread(), null, 3, "Adding subtotals to table...");
    //Record type 1 = totals
    removeFromFilteredList(1);
    for (ct1 = 0; ct1 < subtotalCount; ct1++)
    {
      if ((SubtotalTree != null) && SubtotalTree.isInTree(ct1))
      {
        boolean        showFilteredTotal;

        showFilteredTotal = false;
        if ((SubtotalTree != null) && SubtotalTree.isVisibleFilteredTotal(ct1))
          showFilteredTotal = true;
        else if (FilterTree == null)
          showFilteredTotal = true;
        else
        {
          if (FilterTree.isInTree(FilterTree.TopNode, (ct1 + diskRecordCount)))
            showFilteredTotal = true;
        }

        if (showFilteredTotal)
        {
          TAspectDriverObj        ado;
          int                     insPoint = 0, index;

          ado = new TAspectDriverObj(1, (diskRecordCount + ct1));

          if (FileListObj == null)
          {
            FilteredList.add(ado);
          }
          else
          {
            index = Collections.binarySearch(FilteredList, ado);
            insPoint = Math.abs(index + 1);
            FilteredList.add(insPoint, ado);
          }
        }
      }
    }
  }

  public synchronized void clearFilteredList()
  {
    FilteredList.clear();
  }

  /**
   * Returns true when filtering is off or the rebuild finishes, and false when a rebuild is
   * already running. The method is synchronized, so another thread waits instead; the flag
   * therefore catches re-entry on the same thread during the rebuild.
   */
  public synchronized boolean initializeFilteredList()
  {
    Cursor saveCursor;

    if (!ApplyFilter)
      return(true);

    if (this.isInitializingFilteredList)
      return(false);

    this.isInitializingFilteredList = true;
    if (Profiler != null) Profiler.addMark("initializeFilteredList - started");

    saveCursor = MainWin.setWaitCursor(MainWin, null);

    clearFilteredList();

    if (Debug) MainWin.appendToLog("TAspectDriverFilter", "applyDisplay", Thread.currentThread(), null, 10, "initializeFilteredList: Active Filter: " + ActiveFilter);

    addDetailsToFilteredList();
    if (Profiler != null) Profiler.addMark("initializeFilteredList - addDetailsToFilteredList complete");

    if (Profiler != null) Profiler.addMark("initializeFilteredList - calculateSubtotals started");
    // Subtotals are calculated after detail rows are in place and before subtotal rows are
    // inserted.
    if (SubtotalsDriver != null)
      SubtotalsDriver.calculateSubtotals();
    if (Profiler != null) Profiler.addMark("initializeFilteredList - calculateSubtotals complete");

    // When the subtotal tree hides details, the detail rows are dropped only after
    // calculateSubtotals has run, so the list ends up holding only subtotal rows.
    if ( (SubtotalTree != null) && !SubtotalTree.showDetails())
      FilteredList.clear();

    if (SubtotalTree != null)
      addSubtotalsToFilteredList();
    if (Profiler != null) Profiler.addMark("initializeFilteredList - addSubtotalsToFilteredList complete");

    AspectDriver.clearBuffer();

    MainWin.setWaitCursor(MainWin, saveCursor);
    this.isInitializingFilteredList = false;
    return(true);
  }
  /**
   * Inserts a detail row at its compareTo position and returns that row index; a null list is
   * created first.
   */
  public synchronized int addToFilterList(int rowID)
  {
    int                  result;
    int                  index, insRow;

    if (FilteredList == null)
      FilteredList = new ArrayList(1);

    result = -1;
    TAspectDriverObj obj = new TAspectDriverObj(0, rowID);

    index = Collections.binarySearch(FilteredList, obj);
    insRow = Math.abs(index + 1);
    FilteredList.add(insRow, obj);
    result = insRow;

    return result;
  }
  /**
   * Inserts at the given position without sorting. An index out of range appends: with 5 rows,
   * index 7 puts the row at 5, and index 5 is also allowed.
   */
  public synchronized int addToFilterList(int rowID, int index)
  {
    int                  result, insRow;

    insRow = -1;
    if (FilteredList == null)
      FilteredList = new ArrayList(1);

    if ((index >= 0) && (index <= FilteredList.size()))
    {
      insRow = index;
      FilteredList.add(insRow, new TAspectDriverObj(0, rowID));
    }
    else
    {
      insRow = FilteredList.size();
      FilteredList.add(new TAspectDriverObj(0, rowID));
    }
    result = insRow;
    return result;
  }
  /**
   * Returns the row index that was removed, or -1 when the record is not listed. With filtering
   * off, getFilteredIndex returns rowID itself, which is then used as the position.
   */
  public synchronized int removeFromFilterList(int rowID)
  {
    int                  index;

    if (FilteredList == null)
      return -1;

    index = getFilteredIndex(rowID);
    if ((index >= 0) && (index < FilteredList.size()))
    {
      FilteredList.remove(index);
      return index;
    }
    else
      return -1;
  }
  /**
   * Linear scan that returns the first row holding this disk index, or -1.
   */
  public synchronized int getFilteredIndex(int rowID)
  {
    int                  result;

    result = -1;
    if (!ApplyFilter)
      result = rowID;
    else
    {
      for (int ii = 0; (result < 0) && (ii < FilteredList.size()); ii++)
      {
        if (((TAspectDriverObj) FilteredList.get(ii)).AbsoluteDiskIndex == rowID)
        {
          result = ii;
        }
      }
    }
    return result;
  }
  /**
   * Maps the table column to its field and returns that field's direction: 1 for ascending, -1 for
   * descending, 0 when no directive uses it.
   */
  public int getSortDirection(int field)
  {
    int                  result, absoluteFieldIndex;

    absoluteFieldIndex = getAbsoluteFieldIndex(field);
    result = 0;
    if (arSortDirectives != null)
    {
      for (int ii = 0; ii < arSortDirectives.size(); ii++)
      {
        TSortDirective sd;

        sd = (TSortDirective) arSortDirectives.get(ii);
        if (sd.FieldIndex == absoluteFieldIndex)
        {
          result = sd.Direction;
          break;
        }
      }
    }
    return result;
  }
  /**
   * Cycles a column through ascending, descending and unsorted, then resorts. With
   * eliminateAllOthers, a column that already leads is cycled, and any other column replaces every
   * directive as ascending. Without it, an existing directive is cycled in place or a new one is
   * appended last. Example: [A+, B+] clicked on B gives [A+, B-], then [A+], then [A+, B+].
   * ActiveAppTablesObj must already be set by applyDisplay.
   */
  public void addSortOption(int column, boolean eliminateAllOthers)
  {
    int         absoluteFieldIndex;

    if (!ActiveAppTablesObj.CanSort)
      return;

    if (arSortDirectives == null)
      arSortDirectives = new ArrayList();
    absoluteFieldIndex = getAbsoluteFieldIndex(column);
    if (eliminateAllOthers && (arSortDirectives.size() > 0))
    {
      TSortDirective        sd;

      sd = (TSortDirective) arSortDirectives.get(0);
      if (sd.FieldIndex == absoluteFieldIndex)
      {
        if (sd.Direction == 1)
        {
          sd.Direction = -1;
        }
        else
        {
          arSortDirectives.clear();
        }
        sortList();
        return;
      }
      arSortDirectives.clear();
    }
    for (int ii = 0; ii < arSortDirectives.size(); ii++)
    {
      TSortDirective sd;

      sd = (TSortDirective) arSortDirectives.get(ii);
      if (sd.FieldIndex == absoluteFieldIndex)
      {
        if (sd.Direction == 1)
        {
          sd.Direction = -1;
        }
        else
        {
          arSortDirectives.remove(ii);
        }
        sortList();
        return;
      }
    }
    arSortDirectives.add(new TSortDirective(absoluteFieldIndex));
    sortList();
  }
  /**
   * Resorts the whole list with compareTo, reading values from HashForSort where they are cached.
   */
  public void sortList()
  {
    if (ApplyFilter)
      Collections.sort(FilteredList);
  }

  /**
   * One sort key: the field's structure index, its direction (1 or -1), its structure record and
   * whether the driver treats its type as a string.
   */
  public class TSortDirective
  {
    int                                     FieldIndex, Direction;
    boolean                                 IsString;
    TDriverStructRecord                     DSRec;

    public TSortDirective(int fieldIndex)
    {
      super();
      FieldIndex = fieldIndex;
      Direction = 1;
      DSRec = (TDriverStructRecord) DriverStruct.FieldColl.get(FieldIndex);
      IsString = TAbstractDriver.isString(DSRec.FieldType);
    }
    /**
     * An index past the end of FieldColl is logged with a stack trace and replaced by field 0, so
     * DSRec always refers to an existing record.
     */
    public TSortDirective(int fieldIndex, int direction)
    {
      super();
      FieldIndex = fieldIndex;
      Direction = direction;
      if (FieldIndex >= DriverStruct.FieldColl.size())
      {
        System.out.println("TAspectDriverFilter TSortDirective FieldColl size=" + DriverStruct.FieldColl.size() + " FieldIndex=" + FieldIndex);
        System.out.println("TAspectDriverFilter TSortDirective setting FieldIndex to 0");
        new Throwable().printStackTrace();
        FieldIndex = 0;
      }
      DSRec = (TDriverStructRecord) DriverStruct.FieldColl.get(FieldIndex);
      IsString = TAbstractDriver.isString(DSRec.FieldType);
    }
  }
  /**
   * References one table row by record type and disk index; compareTo defines the order of the
   * rows.
   */
  public class TAspectDriverObj implements Comparable
  {
    int           RecordType;                             //0 = details, 1 = totals
    /**
     * Detail rows hold real record numbers; subtotal rows hold the record count plus the subtotal
     * number.
     */
    int           AbsoluteDiskIndex;

    public TAspectDriverObj(int recordType, int rowID)
    {
      super();
      RecordType = recordType;
      AbsoluteDiskIndex = rowID;
    }

    /**
     * Puts grand totals last, then applies each directive in turn until one decides: nulls,
     * type-specific comparison, direction with subtotal-level rules, forced placement of empty
     * values, then detail-versus-total placement on the last directive. Disk index breaks any
     * remaining tie, so the result is never 0, and an object compared with itself returns 1.
     */
    public int compareTo(Object aspectDriverObj)
    {
      int        result;
      // A local constant, so every debug print below stays switched off unless it is changed here.
      boolean    debug = false;

      if (debug) System.out.println("----------------------------------------------------------------");

      //Make sure that grand totals are at the bottom of list
      if (AspectDriver.isGrandTotalAbsolute(this.AbsoluteDiskIndex))
      {
        if (!AspectDriver.isGrandTotalAbsolute(((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex))
          return(1);
      }
      else if (AspectDriver.isGrandTotalAbsolute(((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex))
        return(-1);

      result = 0;
      String ff = "";
      if (TAspectDriverFilter.this.arSortDirectives != null)
      {
        for (int ii = 0; (result == 0) && (ii < TAspectDriverFilter.this.arSortDirectives.size()); ii++)
        {
          Object                  obj1, obj2;
          TSortDirective          sd;
          String                  objKey1, objKey2;

          int  tempResult = result;

          sd = (TSortDirective) TAspectDriverFilter.this.arSortDirectives.get(ii);
          // The key joins DSRec's string form with the disk index, so each value is read from the
          // driver once and reused across comparisons.
          objKey1 = sd.DSRec + Long.toString(this.AbsoluteDiskIndex);
          if (HashForSort.containsKey(objKey1))
            obj1 = TAspectDriverFilter.this.HashForSort.get(objKey1);
          else if (HashForSortNull.containsKey(objKey1))
            obj1 = null;
          else
          {
            obj1 = AspectDriver.getFieldAbsolute(sd.DSRec, this.AbsoluteDiskIndex);
            if (obj1 != null)
              HashForSort.put(objKey1, obj1);
            else
              HashForSortNull.put(objKey1, "");
          }
          objKey2 = sd.DSRec + Long.toString(((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex);
          if (HashForSort.containsKey(objKey2))
            obj2 = TAspectDriverFilter.this.HashForSort.get(objKey2);
          else if (HashForSortNull.containsKey(objKey2))
            obj2 = null;
          else
          {
            obj2 = AspectDriver.getFieldAbsolute(sd.DSRec, ((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex);
            if (obj2 != null)
              HashForSort.put(objKey2, obj2);
            else
              HashForSortNull.put(objKey2, "");
          }
          // Subtotal levels decide below whether the direction is applied; negative and
          // non-negative levels are treated as separate cases.
          int  level1 = AspectDriver.getSubtotalLevelAbsolute(this.AbsoluteDiskIndex);
          int  level2 = AspectDriver.getSubtotalLevelAbsolute(((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex);

          if (debug)
          {
            System.out.print(ff + "SortDirective=" + ii + " Int1=" + result);
            if (obj1 == null)
              System.out.print(" Obj1=null");
            else
              System.out.print(" Obj1=" + obj1.toString());
            if (obj2 == null)
              System.out.print(" Obj2=null");
            else
              System.out.print(" Obj2=" + obj2.toString());
            System.out.println(" level1=" + level1 + " level2=" + level2);
          }

          //null fields sort after non-null fields
          if ((obj1 == null) && (obj2 != null))
          {
            // This value still passes through the direction step below: for two rows with negative
            // levels and a descending directive, 1 becomes -1.
            result = 1;
          }
          else if ((obj2 == null) && (obj1 != null))
            result = -1;
          else if ((ii == (TAspectDriverFilter.this.arSortDirectives.size() - 1)) &&
                   (obj1 == null) && (obj2 == null))
          {
            int        tempInt1;

            tempInt1 = 1;
            if (this.AbsoluteDiskIndex < ((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex)
              tempInt1 = -1;
            if (debug) System.out.println(ff + "both are null.  Int1=" + tempInt1);
            return(tempInt1);
          }

          if (result == 0)
          {
            // String fields compare without case. Non-string values are compared through toString,
            // with null treated as an empty string.
            if (sd.IsString)
            {
              if(obj1 instanceof String && obj2 instanceof String)
              {
                result = ((String) obj1).compareToIgnoreCase((String) obj2);
              }
              else
              {
                //Non-string values compared as strings
                String str1;
                String str2;

                str1 = obj1 == null ? "" : obj1.toString();
                str2 = obj2 == null ? "" : obj2.toString();
                result = str1.compareToIgnoreCase(str2);
                if (debug)
                {
                  if (obj1 == null)
                    System.out.println(ff + "Obj1 is null");
                  if (obj2 == null)
                    System.out.println(ff + "Obj2 is null");
                }
              }
            }
            else if (obj1 instanceof Boolean)
            {
              boolean b1, b2;

              b1 = ((Boolean) obj1).booleanValue();
              b2 = ((Boolean) obj2).booleanValue();
              if (b1 && !b2)
                result = -1;
              else if (!b1 && b2)
                result = 1;
            }
            else
            {
              // Values that cannot be compared, such as two different types, are logged and
              // treated as equal, leaving the later directives and the index tie-break to decide.
              try {
                Comparable c1, c2;

                c1 = (Comparable) obj1;
                c2 = (Comparable) obj2;
                result = c1.compareTo(c2);
              }
              catch (Exception e) {
                String msg;

                msg = "Error in compare: Comparing ";
                if (obj1 == null)
                  msg = msg + "Obj1=null";
                else
                  msg = msg + "Obj1=" + obj1.getClass().getName();

                msg += " with ";
                if (obj2 == null)
                  msg = msg + "Obj2=null";
                else
                  msg = msg + "Obj2=" + obj2.getClass().getName();

                msg += " in driver " + AspectDriver.AppDriverObj.DriverID + " " + e.toString();
                MainWin.appendToLog("TAspectDriverFilter", "applyDisplay", Thread.currentThread(), null, 4, msg);

                result = 0;
              }
            }
          }
          //End evaluate on object data type
          //Begin reevaluate for subtotals
          if (debug)
            System.out.println(" Int1=" + result + " after sort by data type");
          // The direction is applied when both levels are negative, when the levels are equal, or
          // when only the first is negative. It is never applied when only the second is negative.
          // When both levels are non-negative and differ, it is applied only if level1 is greater
          // and obj1 is non-null. Example: levels 2 and 1 with Direction -1 flip the sign, while
          // levels 1 and 2 keep the natural order.
          if (result != 0)
          {
            if ((level1 < 0) && (level2 < 0))
            {
              result = result * sd.Direction;
              if (debug)
                System.out.println(ff + "Int1=" + result + " after set sort direction[1]");
            }
            else if (level1 == level2)
            {
              result = result * sd.Direction;
              if (debug)
                System.out.println(ff + "Int1=" + result + " after set sort direction[2]");
            }
            else if ((level1 < 0) && (level2 >= 0))
            {
              result = result * sd.Direction;
              if (debug)
                System.out.println(ff + "Int1=" + result + " after set sort direction[3]");
            }
            else if ((level1 >= 0) && (level2 < 0))
            {
              if (debug)
                System.out.println(ff + "Int1=" + result + " after set sort direction[4]");
            }
            else if ((level1 >= 0) && (level2 >= 0))
            {
              if ((level1 > level2) && (obj1 != null))
              {
                result = result * sd.Direction;
                if (debug)
                  System.out.println(ff + "Int1=" + result + " after set sort direction[5]");
              }
            }
          }

          //empty fields on a higher subtotal level are forced into place
          boolean IsEmptyField1, IsEmptyField2;

          IsEmptyField1 = false;
          IsEmptyField2 = false;
          // A Date at or before time 0, or a value whose text is empty, counts as empty.
          if (obj1 != null)
          {
            if (obj1 instanceof Date)
            {
              IsEmptyField1 = ((Date)obj1).getTime() <= 0 ? true : false;
              if (debug)
                System.out.println(ff + "t1=" + ((Date)obj1).getTime() + " IsEmptyField1=" + IsEmptyField1);
            }
            else if (obj1.toString().length() == 0)
              IsEmptyField1 = true;
          }
          if (obj2 != null)
          {
            if (obj2 instanceof Date)
            {
              IsEmptyField2 = ((Date)obj2).getTime() <= 0 ? true : false;
              if (debug)
                System.out.println(ff + "t2=" + ((Date)obj2).getTime() + " IsEmptyField2=" + IsEmptyField2);
            }
            else if (obj2.toString().length() == 0)
              IsEmptyField2 = true;
          }

          // An empty value on the row with the higher subtotal level forces that row after the
          // other. Only the first row's check runs when both values are empty.
          if ((obj1 != null) && IsEmptyField1)
          {
            if (level1 > level2)
              result = 1;
            if (debug)
              System.out.println(ff + "Int1=" + result + " after emptyfield1");
          }
          else if ((obj2 != null) && IsEmptyField2)
          {
            if (level2 > level1)
              result = -1;
            if (debug)
              System.out.println(ff + "Int1=" + result + " after emptyfield2");
          }

          //if result is still zero and this is the last sort directive
          //then force adjustment for subtotals
          if ((ii == (TAspectDriverFilter.this.arSortDirectives.size() - 1)) && (result == 0))
          {
            boolean this1IsTotal, this2IsTotal;

            // A disk index at or beyond the record count marks a subtotal row.
            this1IsTotal = (this.AbsoluteDiskIndex >= TAspectDriverFilter.this.AspectDriver.F.getRecordCount());
            this2IsTotal = (((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex >= TAspectDriverFilter.this.AspectDriver.F.getRecordCount());

            // Detail rows go before totals. Between two totals the lower level goes first, and
            // equal levels are left for the index tie-break.
            if (this1IsTotal && !this2IsTotal)
            {
              result = 1;
              if (debug)
                System.out.println(ff + "Int1=" + result + " after adjust for subtotal[1]");
            }
            else if (!this1IsTotal && this2IsTotal)
            {
              result = -1;
              if (debug)
                System.out.println(ff + "Int1=" + result + " after adjust for subtotal[2]");
            }
            else if (this1IsTotal && this2IsTotal)
            {
              int level3, level4;

              level3 = AspectDriver.getSubtotalLevelAbsolute(this.AbsoluteDiskIndex);
              level4 = AspectDriver.getSubtotalLevelAbsolute(((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex);
              if (level3 < level4)
              {
                result = -1;
                if (debug)
                  System.out.println(ff + "Int1=" + result + " after adjust for subtotal[3]");
              }
              else if (level3 > level4)
              {
                result = 1;
                if (debug)
                  System.out.println(ff + "Int1=" + result + " after adjust for subtotal[4]");
              }
            }
          }
          // Only indents the debug output for each further directive.
          ff = ff + "\t";
        }
      }
      // The final tie-break orders rows by disk index and returns -1 or 1, never 0.
      if (result == 0)
      {
        if (this.AbsoluteDiskIndex < ((TAspectDriverObj) aspectDriverObj).AbsoluteDiskIndex)
          result = -1;
        else
          result = 1;
        if (debug)
          System.out.println(ff + " Int1d=" + result);
      }
      if (debug)
        System.out.println(ff + " Final Int1=" + result);

      return(result);
    }
  }
}
