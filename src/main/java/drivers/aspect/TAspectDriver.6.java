package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import drivers.consolidated.TConsolidatedHorzDriver;
import drivers.consolidated.TConsolidatedVertDriver;
import drivers.files.TAsciiCsvFile;
import drivers.files.TBinaryBuffer;
import drivers.files.TBinaryFile;
import drivers.other.TOdbcDatabase;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JComponent;
import resources.TAppDriversObject;
import resources.TApplication;
import utility.TFormulaEvaluator;
import utility.asciifiles.TAsciiOutput;
import utility.charutil;
import utility.objectutil;
import utility.statistics;

public class TAspectDriver {

    private static TMainWin MainWin = Aspect.MainWin;

    public TApplication Application;
    public TDriverStruct DriverStruct;
    public TAspectDriverFilter AspectDriverFilter;
    public TAppDriversObject AppDriverObj;
    public TDriverInterface F;
    public TSubtotalsDriver SubtotalsDriver;
    private Hashtable hashDeleted;
    private Hashtable hashRangeTotals;
    private Hashtable hashCorrelation;

    /**
     *  Copies one record to another driver.  Fields whose ID doesn't exist in the
     *  target driver are skipped.
     */
    public int copyRecordToDriver(int SourceRecordIndex, TAspectDriver pTargetDriver,
            int TargetRecordIndex) {

      int CurrentIndex = TargetRecordIndex;
      if (TargetRecordIndex < 0) {    // If we are doing an add, initialize a record.
        CurrentIndex = pTargetDriver.initializeNewRecord();
      }

      if ( !(  (F instanceof TBinaryBuffer || F instanceof TBinaryFile) &&
              (pTargetDriver.F instanceof TBinaryBuffer || pTargetDriver.F instanceof TBinaryFile) )
          )
      {
        // Simple copy by field, used when either source or target are not binary driver types
        for ( int i = 0; i < DriverStruct.FieldColl.size(); i++) {
          TDriverStructRecord pSourceREcord = (TDriverStructRecord)
                  DriverStruct.FieldColl.get(i);
          TDriverStructRecord pTargetStructRecord =
                  pTargetDriver.DriverStruct.getField( pSourceREcord.ID );
          if (pTargetStructRecord != null  &&
                  !pTargetStructRecord.IsVirtual  &&
                  !pTargetStructRecord.IsCalculated  &&
                  !pTargetStructRecord.IsToken) {

            Object oSourceFieldvalue = F.getField( pSourceREcord, SourceRecordIndex );
            if (oSourceFieldvalue != null) {  // only copy if value isn't null
              if (pSourceREcord.FieldType != pTargetStructRecord.FieldType) {
                // Use conversion
                String sValue =
                  objectutil.convertFieldTypeToString(pSourceREcord.FieldType,
                                                      oSourceFieldvalue);
                Object oTargetFieldvalue =
                  objectutil.convertStringToFieldType(pTargetStructRecord.FieldType,
                                                      sValue,
                                                      CurrentIndex);

                pTargetDriver.F.putField(pTargetStructRecord,
                                         CurrentIndex,
                                         oTargetFieldvalue);

              }
              else {
                // No conversion
                pTargetDriver.F.putField(pTargetStructRecord, CurrentIndex, oSourceFieldvalue);
              }
            }
          }
        }
      }
      else {  // Copy the whole record between binary drivers
        if (F.getMode() == 1)
          F.clearWriteBuffer();

        pTargetDriver.F.putRecord( CurrentIndex, F.getRecord(SourceRecordIndex) );

      }

      return CurrentIndex;
    }


    /**
     * Initializes a new record using the application's insert mode
     * @return int The index of the new record
     */
    synchronized public int initializeNewRecord() {
      if (AppDriverObj == null)
        return initializeNewRecord(1, 0);
      return initializeNewRecord(AppDriverObj.InsertMode, 0);
    }

  /**
   * @param iInsertMode Insert mode of the new record (not used by this method)
   * @param RowNum int  Row number passed to the formula evaluator
   * @return int Return index of added record
   */
    synchronized public int initializeNewRecord(int iInsertMode, int RowNum) {

      if (F instanceof TTokenDriver)
        return 0;      // Token drivers always use record 0

      StringBuilder SBInformation = new StringBuilder();
      Object oNewFieldvalue;
      TDriverStructRecord pDriverStructRecord;

      int NewIndex = F.initializeNewRecord(false);

      // Process a four-gl formula calculation for every field in the driver
      TFormulaEvaluator FormulaEvaluator = F.getFormulaEvaluator();

      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        pDriverStructRecord = (TDriverStructRecord) DriverStruct.FieldColl.get(x);

        // If this is a data record (not a fake, computed emulation) AND
        // If there is a four-gl default value here, evaluate the default
        if ( !pDriverStructRecord.IsVirtual &&
             pDriverStructRecord.DefaultOnInsert.length() > 0  &&
             !( F instanceof TOdbcDatabase  && pDriverStructRecord.KeyField )
          ) {

          SBInformation.setLength(0);

          oNewFieldvalue = FormulaEvaluator.getFormulaValue(pDriverStructRecord.DefaultOnInsert,
                                                            NewIndex, RowNum);

          if (oNewFieldvalue != null)
            SBInformation.append(TFormulaEvaluator.convertToString(oNewFieldvalue));

          oNewFieldvalue = objectutil.convertStringToFieldType(pDriverStructRecord.FieldType,
              SBInformation.toString(), NewIndex);

          F.putField(pDriverStructRecord, NewIndex, oNewFieldvalue);
        }

      }

      return NewIndex;
    }


    /**
     * VisibleRecordIndex is an index in the filtered list.
     */
    public int deleteRecord(int VisibleRecordIndex) {
      return deleteRecordAbsolute(AspectDriverFilter.getAbsoluteDiskIndex(VisibleRecordIndex));
    }

    public int deleteRecordAbsolute(int AbsoluteRecordIndex) {

      TDriverStructRecord pDriverStructRecord;

      Object DefaultFieldvalue;

      for (int x = 0; x < DriverStruct.FieldColl.size(); x++) {
        pDriverStructRecord = (TDriverStructRecord)DriverStruct.FieldColl.get(x);

          if (F instanceof TOdbcDatabase) {
            // If the current field is not a KeyField, update to default.
            if (!pDriverStructRecord.KeyField) {

              DefaultFieldvalue = objectutil.convertStringToFieldType(pDriverStructRecord.FieldType,
                  pDriverStructRecord.DefaultOnDelete,
                  AbsoluteRecordIndex);

              // Update value in the file
              F.putField(pDriverStructRecord, AbsoluteRecordIndex, DefaultFieldvalue);
            }
          }  // end if ODBC Database
          else {
            if (pDriverStructRecord.External_Data_Is_External ) {
              System.out.println("TAspectDriver foundexternal data: " +
                  pDriverStructRecord.FullID);
              // Only delete external data that has no external file name
              if (pDriverStructRecord.External_Data_Filename.trim().length() == 0) {
                System.out.println("TAspectDriver deleting external data: " +
                    pDriverStructRecord.FullID);
                F.deleteExternalData(pDriverStructRecord, AbsoluteRecordIndex);
              }
            }
            else {
              DefaultFieldvalue = objectutil.convertStringToFieldType(pDriverStructRecord.FieldType,
                  pDriverStructRecord.DefaultOnDelete,
                  AbsoluteRecordIndex);

              // Update value in the file
              F.putField(pDriverStructRecord, AbsoluteRecordIndex, DefaultFieldvalue);
            }
          }  // End if/else if tag

      }

      // Forget any deleted mark kept for this record
      hashDeleted.remove(new Integer(AbsoluteRecordIndex));

      // Cached range totals are no longer valid
      hashRangeTotals.clear();

      F.notifyRecordDelete();
      return 1;
    }

    /**
     *  Deletes every record in the filtered list and returns the number processed.
     */
    public int deleteActiveRecords() {
      int RecordsProcessed = 0;
      int RecordCount = getRecordCount();
      for (int x=0; x < RecordCount; x++) {
        deleteRecord(x);
        RecordsProcessed++;
      }

      return RecordsProcessed;
    }



    /**
     * Swaps two records given by their indexes in the filtered list.
     */
    public void swapRecords( int TempIndex1, int TempIndex2 ) {

      int AbsoluteDiskIndex1 = AspectDriverFilter.getAbsoluteDiskIndex(TempIndex1);
      int AbsoluteDiskIndex2 = AspectDriverFilter.getAbsoluteDiskIndex(TempIndex2);
      F.swapRecords( AbsoluteDiskIndex1, AbsoluteDiskIndex2 );

    }


    /**
     * Perform a swap of the virtual indexed sort id fields in a recordset that has that field
     * element
     * @param AbsoluteDiskIndex int Filtered list index for first record to swap
     * @param Row2SwapWith int Filtered list index for second record
     */
    public void swapVirtualIndexField(int AbsoluteDiskIndex, int Row2SwapWith) {
      TDriverStructRecord vsr = getVirtualIndexField();
      if (vsr == null)
        return;

      int IndexOrder1 = AspectDriverFilter.getAbsoluteDiskIndex(AbsoluteDiskIndex);
      int IndexOrder2 = AspectDriverFilter.getAbsoluteDiskIndex(Row2SwapWith);

      // Do the swap:
      Integer IntTemp = (Integer)getFieldAbsolute(vsr, IndexOrder1);
      putFieldAbsolute( vsr,
          IndexOrder1,
          (Integer)getFieldAbsolute(vsr, IndexOrder2) );
      putFieldAbsolute(vsr ,
          IndexOrder2,
          IntTemp);
    }


    /**
     *  Execute an arbitrary driver command without conventional parsing.
     */
    public String executeDriverCommand(JComponent aspectComponent, String cmd, String args) {
      return F.executeDriverCommand(aspectComponent, cmd, args);
    }

    /**
     * Return true if the given command is already running
     * @param sCommand String
     */
    public boolean isDraroTiaRunning(String sCommand)
    {
      return F.isDraroTiaRunning(sCommand);
    }

    /**
     * Issue a message to driver
     * @param cmd String Command
     * @param args String that is passed as parameter info
     */
    public void sendDraroTiaMsg(String cmd, String args) {
      F.sendDraroTiaMsg(cmd, args);
    }


    public void beginNewUndoOperation(String ledgerentrytext) {
      F.beginNewUndoOperation(ledgerentrytext);
    }

    /**
     * Turns undo recording on or off.
     */
    public void setUndoRecording(boolean iNewVal) {
      F.setUndoRecording(iNewVal);
    }

    public void removeLastUndo() {
      F.removeLastUndo();
    }
    public void undo() {
      F.undo();
      initializeFilteredList();
    }

    public void redo() {
      F.redo();
      initializeFilteredList();
    }


    public double[] calcRangeTotals(String FieldID, boolean IsAbsoluteIndexes,
        String Filter, int RecordStart, int RecordEnd) {
      return calcRangeTotals( new StringBuilder(FieldID), IsAbsoluteIndexes, Filter, RecordStart, RecordEnd );
    }

    /**
     * For the given field, sum and count the fields between RecordStart and RecordEnd
     * returns 10 item array where:
     * 0-Count; 1-sum; 2-average; 3-standard deviation; 4-min; 5-max, 6-First, 7=Last,
     * 8-slope, 9-intercept
     *
     * If RecordStart or RecordEnd < 0 does whole file
     */
    public double[] calcRangeTotals(StringBuilder FieldID, boolean IsAbsoluteIndexes,
        String Filter, int RecordStart, int RecordEnd) {

      double dResults[] = new double[10];
      boolean IsFiltered = false,
          IsFirst = true;
      StringBuilder SBCriteria = new StringBuilder(Filter);
      Object oValue;
      double dValue;

      // Find hashed value (if any)
      String HashString = new StringBuilder().append(FieldID)
                                .append("|")
                                .append(IsAbsoluteIndexes)
                                .append("|")
                                .append(Filter)
                                .append("|")
                                .append( RecordStart )
                                .append("|")
                                .append(RecordEnd)
                                .toString();
      Object oHashResults = hashRangeTotals.get( HashString );
      if (oHashResults != null)
        return (double[])oHashResults;


      // In the case where there is a spcific filter--no filter=all recs
      if (Filter.trim().length() != 0)
        IsFiltered = true;

      // Determine RecordCount from either abolute or temp index
      TDriverStructRecord pDriverStructRecord = DriverStruct.getField(FieldID);
      if ( pDriverStructRecord != null ) {

        int RecordCount = getRecordCount();

        if (IsAbsoluteIndexes)
          RecordCount = F.getRecordCount();

        // Sums for the linear trend calculation
        int Count = 0;
        double SUMY = 0.0,
            SUMX = 0.0,
            SUMXX = 0.0,
            SUMXY = 0.0,
            Slope = 0.0d,
            intercept = 0.0d;

        double FieldValues[] = new double[ RecordCount ];

        // Default to whole file if RecordStart < 0 or RecordEnd < 0;
        // Convert from inclusive to exclusive index.
        RecordStart = (RecordStart < 0) ? 0 : RecordStart;
        RecordEnd = (RecordEnd < 0) ? RecordCount : RecordEnd + 1;

        int AbsoluteDiskIndex;

        for ( int x = RecordStart; x < RecordEnd; x++ ) {

          AbsoluteDiskIndex = x;

          if (!IsAbsoluteIndexes)
            AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(x);

          if ( (IsFiltered == false)  ||
              ( F.isInFilter( AbsoluteDiskIndex, SBCriteria ) &&
                 !isAbsoluteIndexDeleted(AbsoluteDiskIndex)
              )
             )  {

            oValue = getFieldAbsolute( pDriverStructRecord, AbsoluteDiskIndex );
            dValue = objectutil.convertToNumber( oValue );
            FieldValues[Count] = dValue;

            dResults[0] += 1;
            dResults[1] += dValue;

            // Get the value of the first and last record
            if (x == 0)
              dResults[6] = dValue;
            if (x == RecordCount - 1)
              dResults[7] = dValue;

            if (IsFirst) {
              IsFirst = false;
              dResults[4] = dValue;
              dResults[5] = dValue;
            }
            else {
              dResults[4] = Math.min( dResults[4], dValue );
              dResults[5] = Math.max( dResults[5], dValue );
            }

            Count++;
            SUMY += dValue;
            SUMX += Count;
            SUMXY += Count * dValue;
            SUMXX += Count * Count;

          }
        }

        Slope = Count * SUMXY - SUMX * SUMY;
        Slope /= ( Count * SUMXX - SUMX * SUMX );
        if ( (Count * SUMXX - SUMX * SUMX) == 0.0 )
          Slope = 0.0;
        if ( Count == 0.0 )
          intercept = 0;
        else
          intercept = ( SUMY - Slope * SUMX ) / Count;

        dResults[8] = Slope;
        dResults[9] = intercept;

        dResults[3] = statistics.stddev( FieldValues, Count );
      } // end if pDriverStructRecord found
      else
      {
        System.out.println( "Invalid field ID in calcRangeTotals: " + FieldID);
      }

      dResults[2] = charutil.divby( dResults[1], dResults[0] );

      // Cache the results
      hashRangeTotals.put( HashString, dResults );


      return dResults;
    }

    /**
     *  Calculates the correlation between two fields over a record range, optionally
     *  filtered, with the second field read Offset records further on.
     *  Results are cached.
     */
    public double calcCorrelaiton(String FieldID1, String FieldID2, boolean IsAbsolute,
                                  String Filter, int RecordRangeStart, int RecordRangeEnd,
                                  int Offset) {

      boolean IsFiltered = false;
      StringBuilder SBFilter = new StringBuilder(Filter);

      if (Filter.trim().length() != 0)
         IsFiltered = true;

      // Find hashed value (if any)
      String HashString = new StringBuilder().append(FieldID1)
                                .append("|")
                                .append(FieldID2)
                                .append("|")
                                .append(IsAbsolute)
                                .append("|")
                                .append(Filter)
                                .append("|")
                                .append(RecordRangeStart)
                                .append("|")
                                .append(RecordRangeEnd)
                                .append("|")
                                .append(Offset).toString();
      if (hashCorrelation != null) {
        Object oHashResults = hashCorrelation.get( HashString );
        if (oHashResults != null)
          return ( (Double) oHashResults).doubleValue();
      }

      TDriverStructRecord pDSR1 = DriverStruct.getField(FieldID1);
      TDriverStructRecord pDSR2 = DriverStruct.getField(FieldID2);

      if (pDSR1 == null || pDSR2 == null) {
        if (pDSR1 == null)
          System.out.println("Invalid field ID in calcCorrelaiton: " + FieldID1 );
        if (pDSR2 == null)
          System.out.println("Invalid field ID in calcCorrelaiton: " + FieldID2 );
        return -1f;
      }

      int RecordCount = (IsAbsolute) ? F.getRecordCount() : this.getRecordCount();

      Object oValue, oXfactor;
      double dValue, dXfactor;

      // Default to whole range if RecordRangeStart < 0 or RecordRangeEnd < 0
      RecordRangeStart = (RecordRangeStart < 0) ? 0 : RecordRangeStart;
      RecordRangeEnd = (RecordRangeEnd < 0) ? RecordCount : RecordRangeEnd + 1;

      int AbsoluteDiskIndex;
      int x;


      double array1[] = new double[RecordRangeEnd - RecordRangeStart + 1];
      double array2[] = new double[RecordRangeEnd - RecordRangeStart + 1];
      int CurrentRecord = 0;
      for ( x = RecordRangeStart; x < RecordRangeEnd; x++ ) {

        AbsoluteDiskIndex = x;
        if (!IsAbsolute)
          AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(x);

        // Offset forward by Offset records
        int AbsoluteDiskIndexX = AbsoluteDiskIndex;
        if (Offset != 0) {
          if (IsAbsolute)
            AbsoluteDiskIndexX += Offset;
          else
            AbsoluteDiskIndexX = AspectDriverFilter.getAbsoluteDiskIndex(x + Offset);
        }


        // If correct filter, include the record for X and Y value
        if ( (IsFiltered == false) ||
              (F.isInFilter(AbsoluteDiskIndex, SBFilter) &&
               !isAbsoluteIndexDeleted(AbsoluteDiskIndex)
              )
          ) {
            // Get the values of both fields
            oValue = getFieldAbsolute( pDSR1, AbsoluteDiskIndex );
            oXfactor = getFieldAbsolute( pDSR2, AbsoluteDiskIndexX );


            dValue = objectutil.convertToNumber( oValue );
            dXfactor = objectutil.convertToNumber( oXfactor );

            array1[CurrentRecord] = dValue;
            array2[CurrentRecord] = dXfactor;

            CurrentRecord++;
         }
      }

      // Print the values of small ranges
      if (RecordRangeEnd - RecordRangeStart < 5){
        System.out.println("calcCorrelaiton FieldID1=" + FieldID1 + " FiueldID2=" + FieldID2 +
                           " IsAbsolute=" + IsAbsolute + " AFilter=" + Filter +
                           " RecordStart=" + RecordRangeStart + " RecordEnd=" + RecordRangeEnd);
        for (x=0; x < CurrentRecord; x++) {
          System.out.print("\tv1[" + x + "]=" + array1[x]);
        }
        System.out.println();
        for (x=0; x < CurrentRecord; x++) {
          System.out.print("\tv2[" + x + "]=" + array2[x]);
        }
        System.out.println();
      }


      double dCorrelation = statistics.correlation( array1, array2, CurrentRecord );

      // Remember the results
      if (hashCorrelation == null) hashCorrelation = new Hashtable();
      hashCorrelation.put(HashString, new Double(dCorrelation));

      return dCorrelation;
    }

    /**
     * Calculate slope, intercept, or the value of a point on a trend line for a subtotal field
     * @param FieldID String the field id of the subtotaled field
     * @param level int	The subtotal level for the X axis on the trend line
     * @param lineindex int The index of the chart line
     * @param calctype char 'M': slope; 'B': intercept; otherwise: current lineindex value
     * @return double	The value
     * Depending on the cacl type, the function returns the Y value for the chart line on the trend line.
     */
    synchronized public double calculateLinearTrendForSubtotal(String FieldID, int level, int lineindex, char calctype) {
      if (SubtotalsDriver == null)
        return 0;

      TDriverStructRecord pDriverStructRecordOriginal = DriverStruct.getField( FieldID);
      if (pDriverStructRecordOriginal == null)
        return 0;

      // Initialize points in the calculation
      int NumDetailRecords = F.getRecordCount();
      int x = 0;
      double sumY = 0, sumX = 0, sumxx = 0.0, sumXY = 0;
      double slope = 0;
      double intercept = 0;
      int pointindex = 0;

      for (int traverse = 0; traverse < getRecordCount(); traverse++) {
        if (getSubtotalLevel(traverse) == level) {
          int AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(traverse);

          Object oValue = SubtotalsDriver.getField(pDriverStructRecordOriginal, AbsoluteDiskIndex - NumDetailRecords);
          if (oValue != null) {
            double dValue = objectutil.convertToNumber( oValue );
            x++;
            sumY += dValue;
            sumX += x;
            sumXY += x * dValue;
            sumxx += x * x;

            if (AbsoluteDiskIndex - NumDetailRecords == lineindex)
              pointindex = x;
          }
        } // end if subtotal level matches
      } // end for records record count

      slope = x*sumXY - sumX*sumY;
      slope /= (x*sumxx - sumX*sumX);
      if ((x*sumxx - sumX*sumX) == 0)
        slope = 0;
      if (x == 0)
        intercept = 0;
      else
        intercept = (sumY - slope*sumX)/x;

      // Return the appropriate value
      if (calctype == 'M')
        return slope;
      if (calctype == 'B')
        return intercept;
      return (intercept + ((double)pointindex)*slope);
    }

    public Hashtable getHashComboBoxColl() {
      return F.getHashComboBoxColl();
    }

    public void setHashComboBoxColl(Hashtable ComboBoxCollection) {
      F.setHashComboBoxColl(ComboBoxCollection);
    }

    public void initCollections() {
      F.initCollections();
    }

    public TComboBoxColl getComboBoxColl(String FieldID, String Filter,
        TFormulaEvaluator FormulaEvaluator, boolean UseExternalHashtable, boolean IgnorePopulated, int CurrentRecordRow) {

      int AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(CurrentRecordRow);
      return F.getComboBoxColl(FieldID, new StringBuilder(Filter),
          FormulaEvaluator, UseExternalHashtable, false, AbsoluteDiskIndex);
    }

    public TComboBoxColl getComboBoxColl(String FieldID, StringBuilder SBFilter,
        TFormulaEvaluator FormulaEvaluator, boolean UseExternalHashtable, boolean IgnorePopulated, int CurrentRecordRow) {

      int AbsoluteDiskIndex = AspectDriverFilter.getAbsoluteDiskIndex(CurrentRecordRow);
      return F.getComboBoxColl(FieldID, SBFilter,
          FormulaEvaluator, UseExternalHashtable, IgnorePopulated, AbsoluteDiskIndex);
    }

    public TComboBoxColl getComboBoxColl(String FieldID, String Filter,
        TFormulaEvaluator FormulaEvaluator, boolean UseExternalHashtable, int CurrentRecordRow) {

      return F.getComboBoxColl(FieldID, Filter,
        FormulaEvaluator, UseExternalHashtable, CurrentRecordRow);
    }

    /**
     * Adds a driver to a consolidated driver; logs an error if F is not a consolidated driver
     */
    public void addConsolidatedDriver(String DriverDescription, String DriverName, String DriverID, String DriverData, String VirtualCalcField) {
      if (F instanceof TConsolidatedHorzDriver) {
        ((TConsolidatedHorzDriver)F).addDriver(DriverDescription, DriverName, DriverID, DriverData, VirtualCalcField);
        DriverStruct = F.getDriverStruct();
      }
      else if (F instanceof TConsolidatedVertDriver) {
        ((TConsolidatedVertDriver)F).addDriver(DriverDescription, DriverName, DriverID, DriverData);
        DriverStruct = F.getDriverStruct();
      }
      else {
        MainWin.appendToLog("TAspectDriver",
                            "addConsolidatedDriver",
                            Thread.currentThread(),
                            null,
                            4,
                            "Attempting to add driver '" + DriverDescription + "' to a driver that is not a consolidated driver.");
      }

    }



    /**
     * Write either the filtered or all points out to an ASCII file using the driver id in a specified struct (can be empty) or the driver struct
     * @param AsciiFullFileName String
     * @param DriverStructDescription String Driver struct to use if not the default struct
     * @param WriteIDs boolean
     * @param WriteDescriptions boolean
     * @param WriteTypes boolean
     * @param WriteVirtualFields boolean
     * @param beDelimiter int Delimiter code, e.g. comma
     * @param FilterPoints boolean Filtered or all records
     * @param AlwaysDelimitStrings boolean
     * @return String Error message
     */
    public String exportToAscii(String AsciiFullFileName, String DriverStructDescription,
                                boolean WriteIDs, boolean WriteDescriptions, boolean WriteTypes,
                                boolean WriteVirtualFields, int beDelimiter, boolean FilterPoints,
                                boolean AlwaysDelimitStrings ) {

      if (FilterPoints) {
        return exportToAsciiFiltered(AsciiFullFileName, DriverStructDescription,
            WriteIDs, WriteDescriptions, WriteTypes,
            WriteVirtualFields, beDelimiter, AlwaysDelimitStrings);
      }

      TDriverStruct DStruct = null;
      if (DriverStructDescription.length() > 0)
        DStruct = new TDriverStruct(Application, DriverStructDescription);

      return TAsciiCsvFile.exportFile(F, AsciiFullFileName, DStruct, WriteDescriptions, WriteIDs,
                                      WriteTypes, WriteVirtualFields, beDelimiter);
    }

    /**
     * Doing the Ascii export on filter records
     */
    public String exportToAsciiFiltered(String AsciiFullFileName, String DriverStructDescription,
                                boolean WriteIDs, boolean WriteDescriptions, boolean WriteTypes,
                                boolean WriteVirtualFields, int beDelimiter,
                                boolean AlwaysDelimitStrings ) {
      StringBuilder  SBLogData = new StringBuilder();
      char ccDelimiter = ',';  // Default to comma
      String sReturn = "ok";

      TDriverStruct DStruct = null;
      if (DriverStructDescription.length() > 0)
        DStruct = new TDriverStruct(Application, DriverStructDescription);

      switch (beDelimiter) {
        case 0: ccDelimiter = ','; break;

        case 1: ccDelimiter = '|'; break;

        case 2: ccDelimiter = '\t'; break;

        case 3:
          ccDelimiter = '=';
          break;

        default:
          break;
      }

      TAsciiOutput pASCIIFile;
      if (AlwaysDelimitStrings)
        pASCIIFile = new TAsciiOutput(AsciiFullFileName, ccDelimiter, true);
      else
        pASCIIFile = new TAsciiOutput(AsciiFullFileName, ccDelimiter, false);

      TDriverStruct pOriginalDriverStruct = F.getDriverStruct();
      if (DStruct == null)
        DStruct = pOriginalDriverStruct;

      // Write descriptions, full Id's or types if specified
      if (WriteDescriptions) {
        for (int x=0; x<DStruct.FieldColl.size(); x++) {
          TDriverStructRecord pDSR = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDSR.IsVirtual) {
            pASCIIFile.writeString(pDSR.Description, true);
          }
        }
        pASCIIFile.write_crlf();
      }
      if (WriteIDs) {
        for (int x=0; x<DStruct.FieldColl.size(); x++) {
          TDriverStructRecord pDSR = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDSR.IsVirtual) {
            pASCIIFile.writeString(pDSR.FullID, true);
          }
        }
        pASCIIFile.write_crlf();
      }
      if (WriteTypes) {
        for (int x=0; x<DStruct.FieldColl.size(); x++) {
          TDriverStructRecord pDSR = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDSR.IsVirtual) {
            pASCIIFile.writeString(TAbstractDriver.getFieldTypeName(pDSR.FieldType), false);
          }
        }
        pASCIIFile.write_crlf();
      }

      ArrayList RecordPairs = DStruct.getAssociatedRecords(pOriginalDriverStruct);

      int RecordCount = getRecordCount();

      TDriverStructRecord pDriverStructRecord;
      String sFieldPattern;
      String sFieldValue;
      for (int CurrentRecord = 0; CurrentRecord < RecordCount; CurrentRecord++) {

        // Step through fields and pull in from unfiltered
        for (int x = 0; x < DStruct.FieldColl.size(); x++) {
          // Determine if output virtual fields
          pDriverStructRecord = (TDriverStructRecord) DStruct.FieldColl.get(x);

          if (WriteVirtualFields || !pDriverStructRecord.IsVirtual) {
            int IntFieldValue = ((Integer) RecordPairs.get(x)).intValue();
            if (IntFieldValue >= 0) {
              Object oValue = getField( (TDriverStructRecord) pOriginalDriverStruct.FieldColl.get(
                  IntFieldValue), CurrentRecord);
              sFieldPattern = pDriverStructRecord.FormatPattern;
              if (sFieldPattern.length() == 0)
                sFieldPattern = objectutil.getDefaultPattern(pDriverStructRecord.FieldType);
              sFieldValue = objectutil.applyPattern(oValue, sFieldPattern);
              pASCIIFile.writeString(sFieldValue, false);
            }
            else {
              pASCIIFile.writeString("", false);
            }
          }
        }

        pASCIIFile.write_crlf();
      }

      pASCIIFile.dispose();

      return sReturn;
    }




}
