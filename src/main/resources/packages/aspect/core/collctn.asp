1,,,,0,; Collections: Description, CollectionID, DriverID (0 none), ValueField, IndexField, IndexOffset, Sort, FilterMask, Elements ("key,value,..."), Notes, Host, ...
10,,,,0,Messages the activity log writes as numbers,Stringtable_For_Activity_Log,0,,,0,0,0,0
20,,,,0,Activity log message types,Activity_Log_Message_Type,0,,,0,0,0,"0,BLANK,1,PROGRAM_START,2,PROGRAM_TERMINATE,3,INFO,4,ERROR,5,SELVELIA_OPEN,6,SELVELIA_CLOSE,7,LOADING_PACKAGE,8,LOADING_RESOURCE,9,SOCKET_INFO,10,DEBUGGING,11,STACKTRACE,12,ACTION,13,TASKSTART,14,TASKEND,15,SCRIPTSTART,16,SCRIPTEND,17,SERVERNOTIFICATIONSENT,18,SERVERNOTIFICATIONRECEIVED,19,NOTIFICATIONSENT,20,NOTIFICATIONRECEIVED,21,PROCESSNOTIFICATIONSTART,22,PROCESSNOTIFICATIONEND,23,NOTIFICATIONEXPIRED,24,UPDATEDEPENDENTDRIVERSTARTED,25,UPDATEDEPENDENTDRIVERCOMPLETE,26,EXECUTEAGENTMETHODSTARTED,27,EXECUTEAGENTMETHODCOMPLETE"
7000,,,,0,Driver dependency states by dependency ID,Aspect_Driver_Dependency_by_Dependency_ID,Aspect_Driver_Dependency,Value_For_Collection,Dependency_ID,0,0,0,0
7010,,,,0,Default values by key,Aspect_Default_Values_by_Key,Aspect_Default_Values,value,key,0,0,0,0
7020,,,,0,Package ID by location,Package_ID_by_Location,PackageWrapper,PackageID,location,0,0,0,0
7030,,,,0,FRED series IDs,Investing_Fred_Time_Series_Observation_ID_No_Sort,Investing_Fred_Time_Series_ID,Series_ID,Series_ID,0,0,0,0
7040,,,,0,Alpha Vantage series IDs,Investing_Alpha_Vantage_Time_Series_Observation_ID,Investing_Alpha_Vantage_Time_Series_ID,Series_ID,Series_ID,0,3,0,0
7050,,,,0,Stock industries by symbol,Investing_Stock_Industries_by_Symol,Investing_Stock_Profile,Industry,Symbol,0,0,0,0
7060,,,,0,Stock industry CRC by symbol,Investing_Stock_IndustryCRC_by_Symbol,Investing_Stock_Profile,Industry_CRC,Symbol,0,0,0,0
7070,,,,0,Stock sectors by symbol,Investing_Stock_Sectors_by_Symbol,Investing_Stock_Profile,Sector,Symbol,0,0,0,0
7080,,,,0,SIC codes by symbol,Investing_Alpha_Vantage_SIC_Code_by_Symbol,Investing_Stock_Profile,SIC_Code,Symbol,0,0,0,0
30000,,,,0,FRED series IDs (the caller's criteria select),Investing_Fred_Time_Series_Observation_ID_No_Select,Investing_Fred_Time_Series_ID,Series_ID,Series_ID,0,0,0,0
30010,,,,0,Alpha Vantage series IDs (the caller's criteria select),Investing_Alpha_Vantage_Time_Series_Observation_ID_No_Select,Investing_Alpha_Vantage_Time_Series_ID,Series_ID,Series_ID,0,0,0,0
30020,,,,0,FRED series frequency by series ID,Investing_Fred_Series_Definition_Frequency_by_Series_ID,Investing_Fred_Series_Definition,Frequency,Series_ID,0,0,0,0
30030,,,,0,Adjusted close of a series (SeriesID=) by date number,Investing_Consolidated_Adjusted_Close_by_Date_Number,Investing_Alpha_Vantage_Stock_Quote,adjusted_close,Date_Number,0,0,0,0
30040,,,,0,Series IDs of a value comparison (CompareID=),Investing_Value_Comparison_Selected_Series_IDs_by_ID,Investing_Value_Comparison_Series,Series_ID,Series_ID,0,0,0,0
30050,,,,0,Value comparison ratio by date (Filename=),Investing_Value_Comparison_Results_Ratio,Investing_Value_Comparison_Results,Ratio,Date_Text,0,0,0,0
30060,,,,0,Value comparison ratio average by date (Filename=),Investing_Value_Comparison_Results_Ratio_Average,Investing_Value_Comparison_Results,Ratio_Average,Date_Text,0,0,0,0
30070,,,,0,Value comparison ratio standard deviation by date (Filename=),Investing_Value_Comparison_Results_Ratio_StdDev,Investing_Value_Comparison_Results,Ratio_StdDev,Date_Text,0,0,0,0
30080,,,,0,Value comparison standard deviations from the mean by date (Filename=),Investing_Value_Comparison_Results_Number_of_StdDev_From_Mean,Investing_Value_Comparison_Results,Number_of_StdDev_From_Mean,Date_Text,0,0,0,0
40000,,,,0,Function groups by function file,Packages_Function_Groups_By_Filename,Packages_Files,Function_Groups,Function_Filename,0,0,0,0
40010,,,,0,UI view state files by package ID,Packages_UI_Views_State_Filename_by_ID,Packages_Files,UI_Views_State,PackageID,0,0,0,0
40020,,,,0,UI view parameter state files by package ID,Packages_UI_Views_Params_State_Filename_by_ID,Packages_Files,UI_Views_Params_State,PackageID,0,0,0,0
40030,,,,0,UI view parameter definition files by package ID,Packages_UI_Views_Params_Definitions_State_Filename_by_ID,Packages_Files,UI_Views_Params_Definitions_State,PackageID,0,0,0,0
40040,,,,0,UI view category files by package ID,Packages_UI_Views_Category_Filename_by_ID,Packages_Files,UI_Views_Category,PackageID,0,0,0,0
40050,,,,0,Business process step files by package ID,Packages_Business_Process_Step_Filename_by_ID,Packages_Files,Business_Process_Step,PackageID,0,0,0,0
40060,,,,0,Business process category files by package ID,Packages_Business_Process_Category_Filename_by_ID,Packages_Files,Business_Process_Category,PackageID,0,0,0,0
40070,,,,0,Business process files by package ID,Packages_Business_Process_Filename_by_ID,Packages_Files,Business_Process,PackageID,0,0,0,0
40080,,,,0,Metric category files by package ID,Packages_Metric_Category_Filename_by_ID,Packages_Files,Metric_Category,PackageID,0,0,0,0
40090,,,,0,Metric definition files by package ID,Packages_Metric_Definition_Filename_by_ID,Packages_Files,Metric_Definition,PackageID,0,0,0,0
20000,,,,0,Store IDs,Aspect_BackOffice_Store_ID_By_ID,Aspect_BackOffice_Store,ID,ID,0,0,0,0
20010,,,,0,Store directory by store ID,Aspect_BackOffice_Store_Directory_By_ID,Aspect_BackOffice_Store,Directory,ID,0,0,0,0
20020,,,,0,Store ID by store directory,Aspect_BackOffice_Store_ID_By_Directory,Aspect_BackOffice_Store,ID,Directory,0,0,0,0
20030,,,,0,Store name by store ID,Aspect_BackOffice_Store_Name_By_ID,Aspect_BackOffice_Store,Name,ID,0,0,0,0
20040,,,,0,Pay period start day by store ID,Aspect_BackOffice_Pay_Period_Start_Day_by_Store_ID,Aspect_BackOffice_Store,Pay_Period_Start_Day,ID,0,0,0,0
20050,,,,0,Store groups by store ID,Aspect_BackOffice_Store_Group_Assignment_by_Store_ID,Aspect_BackOffice_Store,Store_Groups,ID,0,0,0,0
20060,,,,0,Item name by item ID (StoreID=),Aspect_BackOffice_Item_Name_By_ID,Aspect_BackOffice_Item,Name,ID,0,0,0,0
20070,,,,0,Inventory size by item ID (StoreID=),Aspect_BackOffice_Sizes_With_Select,Aspect_BackOffice_Item,Inventory_Size,ID,0,0,0,0
20080,,,,0,Recipe batch size by item ID (StoreID=),Aspect_BackOffice_Recipe_Yield_By_ID,Aspect_BackOffice_Item,Recipe_Yield,ID,0,0,0,0
20090,,,,0,Default price fields by item ID (StoreID=),Aspect_BackOffice_Lookup_Default_Price_Fields,Aspect_BackOffice_Item,Default_Price_Fields,ID,0,0,0,0
20100,,,,0,Size conversion factors by From|To (StoreID= and ItemID=),Aspect_BackOffice_Size_Conversions,Aspect_BackOffice_Size_Conversion,Factor,Sizes,0,0,(len(ItemID)=0)OR(ItemID=#ItemID),0
20110,,,,0,Recipe ingredient amounts by ingredient ID (StoreID= and ItemID= the recipe),Aspect_BackOffice_Recipe_Ingredients,Aspect_BackOffice_Recipe_Ingredient,Amount,IngredientID,0,0,RecipeID=#ItemID,0
20120,,,,0,Date entered by invoice date (StoreID=),Aspect_BackOffice_Lookup_Invoice_Date_Entered_By_Date,Aspect_BackOffice_Invoice,Date_Entered,Invoice_Date,0,0,0,0
20130,,,,0,HashID by store index of the POS stores available for consolidation,POS_Generic_Available_Consolidated_HashID_by_Store_Index,POS_Generic_Available_Consolidated,HashID,Store_Index,0,0,0,0
92000,,,,0,Daily sales amounts by field (StoreID= DateFrom= DateTo=),POS_Generic_Daily_Sales_Amount_by_Field,POS_Generic_Daily_Sales,Amount,FieldID,0,0,"(Date>=parsedate(#DateFrom,"MM-dd-yyyy"))AND(Date<=parsedate(#DateTo,"MM-dd-yyyy"))",0
92010,,,,0,Daily sales quantities by field (StoreID= DateFrom= DateTo=),POS_Generic_Daily_Sales_Quantity_by_Field,POS_Generic_Daily_Sales,Quantity,FieldID,0,0,"(Date>=parsedate(#DateFrom,"MM-dd-yyyy"))AND(Date<=parsedate(#DateTo,"MM-dd-yyyy"))",0
92020,,,,0,Daily sales total of the selection (Amount or Quantity) by field ID (StoreID= DateFrom= DateTo= Selection=),POS_Generic_Daily_Sales_Field_Amount_by_ID,POS_Generic_Daily_Sales_Field_Amount,Total,FieldID,0,0,"(Date>=parsedate(#DateFrom,"MM-dd-yyyy"))AND(Date<=parsedate(#DateTo,"MM-dd-yyyy"))",0
70500,,,,0,Why a session closed (TSession.CLOSED_REASON_*),Aspect_Session_Closed_Reason,0,,,0,0,0,"0,Undefined,1,Logged off,2,Timed out,3,IP address changed,4,Replaced"
80000,,,,0,Target device by DocumentID_WidgetName (Mobile... marks a mobile widget),Widget_Target_Device,Widget_Target_Device_List,Target_Device,Widget_ID,0,0,0,0
60900,,,,0,View parameters by view ID,Greenlight_UI_View_Params_by_ID,Greenlight_UI_View,Params,ID,0,0,0,0
60910,,,,0,View caching by view ID,Greenlight_UI_View_Enable_Caching_by_ID,Greenlight_UI_View,Enable_Caching,ID,0,0,0,0
60920,,,,0,View state expression by view ID,Greenlight_UI_View_State_Expression_by_ID,Greenlight_UI_View,State_Expression,ID,0,0,0,0
60930,,,,0,View cache state expression by view ID,Greenlight_UI_View_Cache_State_Expression_by_ID,Greenlight_UI_View,Cache_State_Expression,ID,0,0,0,0
60940,,,,0,Dimensional view by view ID,Greenlight_UI_Lookup_IsDimensionalView_by_View_ID,Greenlight_UI_View,IsDimensionalView,ID,0,0,0,0
90000,,,,0,Display subtotal types,Aspect_Display_Subtotal_Types,0,,,0,0,0,"0,sum,1,count,2,minimum,3,maximum,4,average,5,stddev"
90010,,,,0,Display names,Aspect_Display_Names,Aspect_Displays_File,Aspect_Displays_Resource_Description,Aspect_Displays_Resource_Description,0,1,0,0
93000,,,,0,Sales export value: total of the selection (Amount or Quantity) of a store over the dates by field ID (CustomerID= RecordType= DateFrom= DateTo= Selection=),POS_Generic_Lookup_Sales_Export_Value,POS_Generic_Sales_Export,Total,FieldID,0,0,"(Date>=parsedate(#DateFrom,"MM-dd-yyyy"))AND(Date<=parsedate(#DateTo,"MM-dd-yyyy"))",0
