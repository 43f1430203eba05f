package drivers.aspect;

import aspect.Aspect;
import aspect.TMainWin;
import drivers.consolidated.TConsolidatedVertDriver;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import resources.TAppDriversObject;
import utility.TFile;
import utility.charutil;
import utility.objectutil;

public class TAspectDriver
{
    //pointer to the main application object
    private static TMainWin MainWin = Aspect.MainWin;
    public TDriverStruct DriverStruct;
    public TAspectDriverFilter AspectDriverFilter;

    public TAppDriversObject AppDriverObj;
    public TDriverInterface F;

    public TSubtotalsDriver SubtotalsDriver;
    public boolean ApplyFilter;

    //Private Cache definitions and logic
    private Hashtable hashDeleted;
    
    private Hashtable hashRangeTotals;

    private Hashtable HashDriverStruct;
    
    private static Hashtable hashProfileGetField = new Hashtable();
    
    private static boolean bProfileGetField = true;
    
    
    public class TProfilegetFieldObj 
    {
        String DriverID = "";
        String FieldID = "";
        String Method = "";
        boolean IsSubtotal = false;
        int Count = 0;
        int Duration = 0;
        
        TProfilegetFieldObj(String ADriverID, String AMethod, boolean ASubtotal, String AFieldID)
        {
            DriverID = ADriverID;
            FieldID = AFieldID;
            Method = AMethod;
            IsSubtotal = ASubtotal;            
        }
        
        public String toString()
        {
           return DriverID  + "," +
                  Method    + "," +
                  IsSubtotal + "," +              
                  FieldID    + "," +
                  Integer.toString(Count)  + "," + 
                  Integer.toString(Duration);
        }      
    }

    
    

    
    public int mouseClickedOnTableHeader(int AFieldIndex, boolean ATotal)
    {
        AFieldIndex = AspectDriverFilter.getAbsoluteFieldIndex(AFieldIndex);

        return F.mouseClickedOnTableHeader(AFieldIndex, ATotal, DriverStruct);
    }

    public int getSortDirection(int AFieldIndex)
    {
        return AspectDriverFilter.getSortDirection(AFieldIndex);
    }


    public void addSortOption(int AFieldIndex, boolean AOperator)
    {
        AspectDriverFilter.addSortOption(AFieldIndex, AOperator);
    }

    public String getSortOptions()
    {
        return AspectDriverFilter.getSortOptions();
    }

    public void setSortOptions(String[] AFieldNames, boolean AOperator)
    {
        AspectDriverFilter.setSortOptions(AFieldNames, AOperator);
    }

    public void applySortAndFilter()
    {
        AspectDriverFilter.applySortAndFilter();
    }

    public void setDisplayColumns(String[] AFieldsToDisplay)
    {
        AspectDriverFilter.setDisplayColumns(AFieldsToDisplay);
    }


    public void loadDisplay(String ADisplayName)
    {
        AspectDriverFilter.loadDisplay(ADisplayName, true);
    }


    public void initializeFilteredList()
    {
        AspectDriverFilter.initializeFilteredList();
    }

    public synchronized boolean isDeleted(int AFilteredRecordNum)
    {
        return isAbsoluteIndexDeleted(getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    public synchronized boolean isAbsoluteIndexDeleted(int AAbsoluteRecordNum)
    {
        TAppDriversObject AppDriverObj = F.getAppDriversObject();

        if ((!(F instanceof TConsolidatedVertDriver))
                && (AppDriverObj.DeleteMask.length()==0))
        {
            return false;
        }

        Integer IRecord = new Integer(AAbsoluteRecordNum);
        Boolean Result;

        if (hashDeleted.containsKey(IRecord))
        {
            Result = (Boolean)hashDeleted.get(IRecord);
            return Result.booleanValue();
        }
        else
        {
            boolean bResult = F.isDeleted(AAbsoluteRecordNum, AppDriverObj.DeleteMask);
            Result = new Boolean(bResult);
            hashDeleted.put(IRecord, Result);
           return Result.booleanValue() ;
        }
    }

    public String getKeyValue(int AFilteredRecordNum)
    {
        return F.getKeyValue(this.getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    public String getKeyValue(String AHeaderKey, int AFilteredRecordNum)
    {
        return F.getKeyValue(AHeaderKey, this.getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    public String getKeyExpression()
    {
        return F.getKeyExpression();
    }


    public int getCheckSum(int AFilteredRecordNum)
    {
        return F.getCheckSum(this.getAbsoluteDiskIndex(AFilteredRecordNum));
    }

    
    public int getCheckSum(int AFilteredRecordNum, String ACalcFields[])
    {
        return F.getCheckSum(this.getAbsoluteDiskIndex(AFilteredRecordNum), ACalcFields);
    }

    public void setActiveFilter(String AFilterID, boolean ARunQuery)
    {
        if (AspectDriverFilter==null)
        {
        	MainWin.appendToLog("TAspectDriver", "setActiveFilter",Thread.currentThread(), null, 4, "AspectDriverFilter;is null in setActiveFilter for "+AppDriverObj.DriverID);
            return;
        }

        if (AFilterID==null)
        {
            MainWin.appendToLog("TAspectDriver", "setActiveFilter",Thread.currentThread(), null, 4, "AFilter;is null in setActiveFilter for "+AppDriverObj.DriverID);
            return;
        }

        if (!ApplyFilter)
        {
            MainWin.appendToLog("TAspectDriver", "setActiveFilter",Thread.currentThread(), null, 4, "ApplyFilter is false in setActiveFilter for "+AppDriverObj.DriverID);
            return;
        }

        AspectDriverFilter.setActiveFilter(AFilterID, ARunQuery);
    }

    public String getActiveFilter()
    {
        return AspectDriverFilter.getActiveFilter();
    }


    public synchronized boolean isInFilter(int AFilteredRecordNum, StringBuilder AFilterToApply)
    {
        if (AFilterToApply.toString().equalsIgnoreCase("true"))
        {
            return true;
        }

        int AAbsoluteRecordNum  = getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {
            if (AppDriverObj.BaseFilter.trim().length() == 0)
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else if (F.isInFilter(AAbsoluteRecordNum, AppDriverObj.BaseFilter))
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else
            {
                return false;
            }
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            return SubtotalsDriver.isInFilter(AAbsoluteRecordNum, AFilterToApply);
        }
        else
        {
            return false;
        }
    }
    
    public synchronized boolean isInFilter(int AFilteredRecordNum, String AFilterToApply)
    {
    	return isInFilter(AFilteredRecordNum, new StringBuilder(AFilterToApply));
    }
    

    public synchronized boolean isInFilterAbsolute(int AAbsoluteRecordNum, StringBuilder AFilterToApply)
    {
        int ARawRecordCount = F.getRecordCount();
       
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {
            if (AppDriverObj.BaseFilter.trim().length() == 0)
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else if (F.isInFilter(AAbsoluteRecordNum, AppDriverObj.BaseFilter))
            {
                return F.isInFilter(AAbsoluteRecordNum, AFilterToApply);
            }
            else
            {
                return false;
            }
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            return SubtotalsDriver.isInFilter(AAbsoluteRecordNum, AFilterToApply);
        }
        else
        {
            return false;
        }       
    }

    public synchronized int getMatchingRecordAbsolute(String AFilterToApply, int AOffset)
    {   
        return F.getMatchingRecord(AFilterToApply, AOffset);
    }

    public int getMatchingRecord(String AFilterToApply)
    {
        return getMatchingRecord(AFilterToApply, 0);
    }

    public int getMatchingRecord(String AFilterToApply, int AOffset)
    {
        StringBuilder filterAppender = new StringBuilder(AFilterToApply);
        int i=((AOffset > 0) ? AOffset : 0 );
        while(i < this.getRecordCount())
        {
            if (!isDeleted(i) && this.isInFilter(i, filterAppender))
            {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int addToFilterList(int AFilteredRecordNum1, int AFilteredRecordNum2)
    {
        return AspectDriverFilter.addToFilterList(AFilteredRecordNum1, AFilteredRecordNum2);
    }

    public int addToFilterList(int AAbsoluteRecordNum)
    {
        return AspectDriverFilter.addToFilterList(AAbsoluteRecordNum);
    }

    public int removeFromFilterList(int AFilteredRecordNum)
    {
        return AspectDriverFilter.removeFromFilterList(AFilteredRecordNum);
    }



    public int getFilteredIndex(int AAbsoluteRecordNum)
    {
        return AspectDriverFilter.getFilteredIndex(AAbsoluteRecordNum);
    }

    public int getAbsoluteDiskIndex(int AFilterRecordNum)
    {
        return AspectDriverFilter.getAbsoluteDiskIndex(AFilterRecordNum);
    }

    public int getAbsoluteFieldIndex(int AFilterFieldIndex)
    {
        return AspectDriverFilter.getAbsoluteFieldIndex(AFilterFieldIndex);
    }


    public boolean isFilterTreeNode(String AFilterID)
    {
        return DriverStruct.isFilterTreeNode(AFilterID);
    }

    public synchronized TDriverStructRecord getDriverStructRecord(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return DriverStruct.getDriverStructRecord(AFieldIndex);
    }

    public synchronized TDriverStructRecord getDriverStructRecord(String AFieldID)
    {
        TDriverStructRecord Result = (TDriverStructRecord) HashDriverStruct.get(AFieldID);

        if (Result != null)
        {
            return Result;
        }
        else
        {
            Result = DriverStruct.getField(AFieldID);
            if (Result==null)
            {
                (new Throwable()).printStackTrace();
                MainWin.appendToLog("TAspectDriver", "getDriverStructRecord",Thread.currentThread(), null, 3, "Cannot locate field with ID=" + AFieldID + " in driver " + AppDriverObj.DriverID);
                System.out.println("Available fields are:");
                       for(int i=0;i<DriverStruct.FieldColl.size();i++)                    
                       {
                           TDriverStructRecord R = (TDriverStructRecord) DriverStruct.FieldColl.get(i);                                       
                           System.out.println("Field " + i + ": [" + R.ID + "]\t[" + R.FullID + "]");
                       }
                
            }
            
            HashDriverStruct.put(AFieldID, Result);
            return Result;
        }
    }

    public synchronized TDriverStructRecord getDriverStructRecordFromDescription(String AFieldDescr)
    {
         return DriverStruct.getFieldFromDescription(AFieldDescr);
    }


    public String getFieldID(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return DriverStruct.getFieldID(AFieldIndex);
    }



    public String getFieldDescription(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return F.getFieldDescription(AFieldIndex, DriverStruct.getFieldDescription(AFieldIndex));
    }

    public String getFieldNotes(int AFieldIndex)
    {
        AFieldIndex = getAbsoluteFieldIndex(AFieldIndex);

        return F.getFieldTooltip(AFieldIndex, DriverStruct.getFieldTooltip(AFieldIndex));
    }



    public int getRecordCount()
    {
        return AspectDriverFilter.getRecordCount();
    }
    
    public synchronized int getAbsoluteRecordCount()
    {
        return F.getRecordCount();
    }

    public void clearBuffer()
    {
        F.clearBuffer();
        hashDeleted.clear();
        hashRangeTotals.clear();
    }

    public void clearWriteBuffer()
    {
        F.clearWriteBuffer();
    }


    public Integer getMinValue(TDriverStructRecord AFieldStructRecord, int ARecordIndex)
    {
        return F.getMinValue(AFieldStructRecord, AspectDriverFilter.getAbsoluteDiskIndex(ARecordIndex));
    }

    public Integer getMaxValue(TDriverStructRecord AFieldStructRecord, int ARecordIndex)
    {
        return F.getMaxValue(AFieldStructRecord, AspectDriverFilter.getAbsoluteDiskIndex(ARecordIndex));
    }

    public ArrayList makeCollectionOfValues(TDriverStructRecord AFieldStructRecord)
    {
        ArrayList NewArrayList = new ArrayList();
        int ACount = F.getRecordCount();
        Object AElement;

        for (int z = 0; z < ACount; z++)
        {
            if (AspectDriverFilter.DeleteFilter != null && this.isAbsoluteIndexDeleted(z))
            {
                //Do nothing
            }
            else
            {
                AElement = getFieldAbsolute(AFieldStructRecord, z);
               
                String AElementStr = objectutil.convertFieldTypeToString(AFieldStructRecord.FieldType, AElement);
                if (AElementStr.length() > 0)
                {
                    int NdxValue = Collections.binarySearch(NewArrayList, AElementStr);

                    if (NdxValue < 0)
                    {
                        NewArrayList.add(Math.abs(NdxValue + 1), AElementStr);
                    }
                }
            }
        }
        return NewArrayList;
    }

    public boolean isSubtotalKeyDefined(TDriverStructRecord AFieldStructRecord, int AFilteredRecordNum)
    {

        if (AFilteredRecordNum < F.getRecordCount())
        {

            return true;
        }
        else if (SubtotalsDriver == null)
        {
            return true;
        }
        else
        {
            return SubtotalsDriver.isSubtotalKeyDefined(AFieldStructRecord, (AFilteredRecordNum-F.getRecordCount() ) );
        }
    }


    public boolean isDetail(int AFilteredRecordNum)
    {
        if (AFilteredRecordNum < F.getRecordCount())
        {

            return true;
        }
        else
        {
		return false;
        }
    }

    public boolean isSubtotal(int AFilteredRecordNum)
    {
        int ARawRecordCount = F.getRecordCount();
        
        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        if (AAbsoluteRecordNum < ARawRecordCount)
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    public int getSubtotalLevel(int AFilteredRecordNum)
    {
        if (SubtotalsDriver==null)
        {
            return -1;
        }
        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum < ARawRecordCount)
        {
            return -1;
        }
        else
        {
            return SubtotalsDriver.getSubtotalLevel(AAbsoluteRecordNum - ARawRecordCount);
        }
    }

     public int getSubtotalLevelAbsolute(int AAbsoluteRecordNum)
    {
        if (SubtotalsDriver==null)
        {
            return -1;
        }
        
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum < ARawRecordCount)
        {
            return -1;
        }
        else
        {
            return SubtotalsDriver.getSubtotalLevel(AAbsoluteRecordNum - ARawRecordCount);
        }
    }

     public boolean isGrandTotalAbsolute(int AAbsoluteRecordNum)
     {
         if (SubtotalsDriver==null)
         {
             return false;
         }

         int ARawRecordCount = F.getRecordCount();
         if (AAbsoluteRecordNum < ARawRecordCount)
         {
             return false;
         }
         else
         {
             return SubtotalsDriver.isGrandTotal(AAbsoluteRecordNum - ARawRecordCount);
         }
     }
     
    public boolean isFieldDefined(String AFieldID)
    {
        return F.isFieldDefined(AFieldID);
    }

    public synchronized Object getField(String AFieldID, int AFilteredRecordNum)
    {
        TDriverStructRecord AFieldStructRecord = DriverStruct.getField(AFieldID);

        if (AFieldStructRecord==null)
        {
            return null;
        }

        return getField(AFieldStructRecord, AFilteredRecordNum);
    }

    public static void clearFieldProfileHashtable()
    {
       TAspectDriver.hashProfileGetField.clear();
    }
    
    
    public static void writeGetFieldProfile() 
    {
    	
    	String FileName = TMainWin.Application.getTemporaryFiles() + "getFieldProfile.$$$";
        StringBuilder buffer = new StringBuilder();
      
                      
        Enumeration keyenum =  hashProfileGetField.keys();    
        
        while (keyenum.hasMoreElements())
        {
            String key = (String)keyenum.nextElement();
            TProfilegetFieldObj Obj = (TProfilegetFieldObj)hashProfileGetField.get(key);
            buffer.append(Obj.toString() + "\r\n");
        }                            
        
        
        byte byteArray[] = new byte[buffer.length()];
        
        for(int i=0;i<buffer.length();i++)
        {
            byteArray[i] = (byte)buffer.charAt(i);
        }
        
        try
        {            
            TFile F=new TFile(FileName);
            F.validatePathToFile(true);
                    
            if (F.exists() )
            {
                    F.delete();
            }
            
            RandomAccessFile randFile = new RandomAccessFile(FileName, "rwd");
            randFile.write(byteArray);
            randFile.close();
        }
        catch(Exception error)
        {
            System.out.println("TAspectDriver.writeGetFieldProfile: " + error);
        }
    }
    
    
    
    public synchronized void recordFieldProfile(String FieldID, String MethodName, boolean IsSubTotal, long Duration)
    {
               if (!bProfileGetField)
               {
                   return;                                      
               }

               if (this.F.getAppDriversObject()==null)
               {
                  return;                                     
               }
               
               String Signature = F.getAppDriversObject().DriverID.toString().toUpperCase() + "|" +
                                  MethodName +  "|" +
                                  IsSubTotal + "|" +
                                  FieldID.toUpperCase()  ;

               TProfilegetFieldObj Obj=null;
               
               if (hashProfileGetField.containsKey(Signature))
               {
                 Obj =  (TProfilegetFieldObj) hashProfileGetField.get(Signature);
               }
               else
               {
                  Obj = new TProfilegetFieldObj(this.F.getAppDriversObject().DriverID.toString(), MethodName, IsSubTotal, FieldID);
                  hashProfileGetField.put(Signature, Obj);                
               }
               
               Obj.Count++;
               Obj.Duration += Duration;                     
               return;    
    }
    
    public synchronized Object getField(TDriverStructRecord DriverStructRecord, int AFilteredRecordNum)
    {
        Object Result = null;
        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();

        long startTime=0;
        
        if (bProfileGetField)
        {        
            Date StartDate = new Date();
            startTime = StartDate.getTime();
        }
        
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {            
            if (DriverStructRecord.External_Data_Is_External)
            {
                Result = F.getExternalData(DriverStructRecord, AAbsoluteRecordNum);
            }
            else
            {
                Result = F.getField(DriverStructRecord, AAbsoluteRecordNum);
            }
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            Result = SubtotalsDriver.getField(DriverStructRecord, AAbsoluteRecordNum - ARawRecordCount);

            if (!DriverStructRecord.CalcSubtotal)
            {
                if (Result instanceof String)
                {                
                }
            }
        }

        if ((Result instanceof String) && (DriverStructRecord.FormatPattern.length() > 0))
        {
            if (DriverStructRecord.FormatPattern.equalsIgnoreCase("lowercase"))
            {
                Result = ((String)Result).toLowerCase();                
            }
            else if (DriverStructRecord.FormatPattern.equalsIgnoreCase("uppercase"))
            {
                Result = ((String)Result).toUpperCase();
            }
            else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("titlecase") )
            {
                Result = charutil.toTitleCase((String)Result);                                
            }
            else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("sentencecase"))
            {
                Result = charutil.toSentenceCase((String)Result);
            }
        }

        if (bProfileGetField)
        {
            Date StartDate = new Date();
            long endTime = StartDate.getTime();
            long Duration = endTime-startTime;
            recordFieldProfile(DriverStructRecord.FullID, "getField", false,Duration);
        }

        return Result;
    }


    public synchronized Object getField(int AFilteredRecordNum, int AFilterFieldIndex)
    {

        Object Result = null;

        int AFieldIndex = AspectDriverFilter.getAbsoluteFieldIndex(AFilterFieldIndex);


        if (AFieldIndex < 0 || AFieldIndex >= DriverStruct.FieldColl.size())
        {
            System.out.println("FieldIndex=" + AFieldIndex + " ARecordIndex=" + AFilteredRecordNum + " AFieldIndex=" + AFilterFieldIndex + " Driverstruct size=" + DriverStruct.FieldColl.size());

        }

        TDriverStructRecord DriverStructRecord = (TDriverStructRecord) DriverStruct.FieldColl.get(AFieldIndex);



        int AAbsoluteRecordNum = AspectDriverFilter.getAbsoluteDiskIndex(AFilteredRecordNum);
        int ARawRecordCount = F.getRecordCount();
        if (AAbsoluteRecordNum >= 0 && AAbsoluteRecordNum < ARawRecordCount)
        {
            Result = F.getFieldForTable(DriverStructRecord, AAbsoluteRecordNum);

            if (Result==null)
            {
                Result = objectutil.getErrorValue(DriverStructRecord.FieldType);
                return Result;
            }
            
        }
        else if ((SubtotalsDriver != null) && (AAbsoluteRecordNum >= ARawRecordCount))
        {
            Result = SubtotalsDriver.getField(DriverStructRecord, AAbsoluteRecordNum - ARawRecordCount);
            if (!DriverStructRecord.CalcSubtotal)
            {
                if (Result instanceof String)
                {
                    Result = SubtotalsDriver.formatDisplayString(AAbsoluteRecordNum - ARawRecordCount, (String) Result);
                }
            }
        }
            
        if (DriverStructRecord.IsLookup)
        {
          if (getFormulaEvaluator()!=null)
          {
            getFormulaEvaluator().setAltRecordNumber(AAbsoluteRecordNum);
          }

          Object ResultStr = Result;
          Result = this.convertFieldValueToComboboxString(DriverStructRecord, Result, AFilteredRecordNum);

          if (Result == null)
          {
              if (ResultStr == null)
              {
                  Result = new String("");
              }
              else
              {
                  Result = ResultStr.toString();
              }
          }
        }

        if ((Result instanceof String) && (DriverStructRecord.FormatPattern.length() > 0))
        {
		if (DriverStructRecord.FormatPattern.equalsIgnoreCase("lowercase"))
		{
		    Result = ((String)Result).toLowerCase();                
                }
                else if (DriverStructRecord.FormatPattern.equalsIgnoreCase("uppercase"))
                {
                    Result = ((String)Result).toUpperCase();
                }
		else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("titlecase") )
		{
		    Result = charutil.toTitleCase((String)Result);                                
                }
		else if ( DriverStructRecord.FormatPattern.equalsIgnoreCase("sentencecase"))
                {
                    Result = charutil.toSentenceCase((String)Result);
                }           
         }        

        return Result;
    }
    
    public synchronized Object getFieldAbsoluteWithLookup(TDriverStructRecord DriverStructRecord, int AAbsoluteRecordIndex)
    {
        return getFieldAbsolute(DriverStructRecord, AAbsoluteRecordIndex);
    }
    
    

    public synchronized Object getFieldForHtml(TDriverStructRecord DriverStructRecord, int AFilteredRecordNum)
    {
        return getFieldForHtml(DriverStructRecord, AFilteredRecordNum, false);
    }
    
    
}
