1,,,,0,; Drivers: Description, DriverID, StructureID, FileName (a formula, then tokens), Port, RemoteID, ContextMenu, DialogStart, DialogEnd,
2,,,,0,; DialogListener, InsertMode, DeleteMask, OnOpenMethod, OnCloseMethod, TableID, FileType (4 text file, 22 records in memory), VirtualIndex,
3,,,,0,; PackOnClose, Wraps1-3, Delimiter (0 comma), Notes, MaxRecords, OnOpen/OnClose Action, OnOpen/OnClose Script, WaitForScript, Info, ...
100,,,,0,Local preferences,ReadLocalPreferences,LocalPrefs,getProperty("user.home")+"/aspect/localprefs.csv",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
110,,,,0,Local preferences,EditLocalPreferences,LocalPrefs,getProperty("user.home")+"/aspect/localprefs.csv",0,0,,LocalPreferences,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
120,,,,0,Packages,PackageWrapper,Packages,{homedir}packages.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
200,,,,0,Console preferences,Aspect_Console_Preferences,ConsolePrefs,{homedir}consoleprefs.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
210,,,,0,Console filters,Aspect_Console_Filter,ConsoleFilter,{homedir}consolefilters.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
300,,,,0,Script variables,ExecScriptDriver,ExecScript,,0,0,,0,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
400,,,,0,Desktop,Aspect_Common_Desktop,Desktop,,0,0,,Aspect_Core_Desktop,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
410,,,,0,Desktop loading,Aspect_Common_Desktop_Navigator_Loading,Desktop,,0,0,,Aspect_Core_Loading,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
500,,,,0,Sample data,Aspect_Core_Sample,Sample,("{coredir}core/sample.csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
600,,,,0,Email accounts,EmailAccounts,EmailAccounts,{homedir}emailaccounts.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
610,,,,0,FTP accounts,FTPAccounts,FTPAccounts,{homedir}ftpaccounts.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
700,,,,0,Task scheduler,TaskScheduler,TaskScheduler,{homedir}taskscheduler.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
800,,,,0,Notifications sent and received (client),GreenLight_Notification_Client,Notification,{homedir}client_notifications.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
810,,,,0,Notifications relayed (server),GreenLight_Notification_Server,Notification,{homedir}server_notifications.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
820,,,,0,Archived notifications,GreenLight_Notification_By_Filename,Notification,{homedir}greenlight/notifications/notifications.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
830,,,,0,Support customers,Aspect_Support_Customer_Profile,SupportCustomer,{homedir}support/customers.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
840,,,,0,Support companies,Aspect_Support_Company_Profile,SupportCompany,{homedir}support/companies.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
850,,,,0,Support notes,Aspect_Support_Notes,SupportNotes,{homedir}support/notes.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
900,,,,0,Network monitor settings,Network_Monitor_Settings,NetMonitorSettings,{homedir}network_monitor_settings.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
910,,,,0,Network monitor web sites,NetMonitorWebsites,NetMonitorWebsites,{homedir}netmonitor_websites.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
920,,,,0,IP identities,IPIdentities,IPIdentities,{homedir}ipidentities.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
930,,,,0,Network monitor DNS log,Network_Monitor_DNS_Log,NetMonitorDnsLog,{homedir}network_monitor_dns_log.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
940,,,,0,Network monitor,Network_Monitor,NetMonitorDnsLog,,0,0,,0,0,0,0,0,0,0,,31,0,false,,,,0,,0,0,0,0,0,false,,false
7000,,,,0,Driver dependency states,Aspect_Driver_Dependency,DriverDependency,{homedir}driver_dependency.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7010,,,,0,Default values by key,Aspect_Default_Values,DefaultValues,{homedir}default_values.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7020,,,,0,Preferences by name,Aspect_Preferences,Preferences,{homedir}preferences.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7030,,,,0,FRED time series,Investing_Fred_Time_Series_ID,TimeSeriesID,{homedir}fred_time_series.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
7040,,,,0,Alpha Vantage time series,Investing_Alpha_Vantage_Time_Series_ID,TimeSeriesID,{homedir}alpha_vantage_time_series.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
7050,,,,0,Edit record wizard options,EditRecordWizardOptions,EditRecordWizardOptions,,0,0,,EditRecordWizardOptions,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
7060,,,,0,Browser sessions,Aspect_Session,Session,{homedir}sessions.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7070,,,,0,Stock sector and industry by symbol,Investing_Stock_Profile,StockProfile,{homedir}stock_profiles.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
30000,,,,0,; Investing. The refresh drivers fetch a series' observations (updateDependentDriver(<driver>,"SeriesID=<ID>")); the dates-added drivers write them with every calendar day
30010,,,,0,FRED series observations,Investing_Fred_Time_Series,Investing_Fred_Observation,("{homedir}Investing/observations/fred/"+#SeriesID+".txt"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,2,,0,0,0,0,0,false,,true,#SeriesID,GetTokenValue("NOW:yyyy-MM-dd")+text(fileModified(getSeriesFilename(#SeriesID))),,"copyFile(GetTokenValue("FredApiUrl")+"/series/observations?series_id="+#SeriesID+"&api_key="+GetTokenValue("FredApiKey")+"&file_type=txt",getSeriesFilename(#SeriesID))"
30020,,,,0,FRED series observations with every day,Investing_Fred_Time_Series_With_Dates_Added,Investing_Fred_Dates_Added,("{temporary_files}"+#SeriesID+"_dates_added.$$$"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,2,,0,0,0,0,0,false,,true,#SeriesID,#DateTo+text(fileModified("{temporary_files}"+#SeriesID+"_dates_added.$$$")),getSeriesFileModified(#SeriesID),"if(createSeriesWithAllDates(#SeriesID,false,0,true),"ok","Error: not a FRED or Alpha Vantage series: "+#SeriesID)"
30030,,,,0,Alpha Vantage daily quotes,Investing_Alpha_Vantage_Stock_Quote,Investing_Alpha_Vantage_Quote,("{homedir}Investing/observations/alphavantage/"+#SeriesID+".csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,true,#SeriesID,GetTokenValue("NOW:yyyy-MM-dd")+text(fileModified(getSeriesFilename(#SeriesID))),,"copyFile(GetTokenValue("AlphaVantageApiUrl")+"?function=TIME_SERIES_DAILY_ADJUSTED&symbol="+#SeriesID+"&apikey="+GetTokenValue("AlphaVantageApiKey")+"&datatype=csv",getSeriesFilename(#SeriesID))"
30040,,,,0,Alpha Vantage daily quotes with every day,Investing_Alpha_Vantage_Stock_Quote_With_Dates_Added,Investing_Alpha_Vantage_Dates_Added,("{temporary_files}"+#SeriesID+"_dates_added.$$$"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,true,#SeriesID,#DateTo+text(fileModified("{temporary_files}"+#SeriesID+"_dates_added.$$$")),getSeriesFileModified(#SeriesID),"if(createSeriesWithAllDates(#SeriesID,false,0,true),"ok","Error: not a FRED or Alpha Vantage series: "+#SeriesID)"
30050,,,,0,FRED series definitions,Investing_Fred_Series_Definition,Investing_Fred_Series_Definition,{homedir}fred_series_definitions.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
30060,,,,0,Series of a value comparison,Investing_Value_Comparison_Series,Investing_Value_Comparison_Series,("{homedir}Investing/value_comparisons/"+#CompareID+".csv"),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
30070,,,,0,Value comparison ratios (a file addValueComparison writes),Investing_Value_Comparison_Results,Investing_Value_Comparison_Result,(#Filename),0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
30100,,,,0,Drivers joined side by side (mashup),ConsDriverHorz,,,0,0,,0,0,0,0,0,0,0,,23,0,false,,,,0,,0,0,0,0,0,false,,false
30110,,,,0,Drivers joined one below another (mashup),ConsDriverVert,,,0,0,,0,0,0,0,0,0,0,,24,0,false,,,,0,,0,0,0,0,0,false,,false
40000,,,,0,Package list named by the start argument packageurl= (the URL is the driver params),AlternatePackageList,Packages,Params,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
40010,,,,0,Widget library metadata (where each widget lies in cache/widgetlib_<Library_ID>),Widget_Library_Metadata,WidgetLibraryMetadata,{homedir}widget_library_metadata.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
40020,,,,0,Widget cache objects and their task scheduler,GreenLight_Cache,GreenLightCache,{homedir}greenlight_cache.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
40030,,,,0,Resource files of each package,Packages_Files,PackagesFiles,{homedir}packages_files.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20000,,,,0,Back office stores,Aspect_BackOffice_Store,BackOffice_Store,{homedir}stores.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20010,,,,0,Back office items of a store,Aspect_BackOffice_Item,BackOffice_Item,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"items.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20020,,,,0,Back office size conversions of a store,Aspect_BackOffice_Size_Conversion,BackOffice_Size_Conversion,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"size_conversions.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20030,,,,0,Back office recipe ingredients of a store,Aspect_BackOffice_Recipe_Ingredient,BackOffice_Recipe_Ingredient,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"recipes.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20040,,,,0,Back office invoices of a store,Aspect_BackOffice_Invoice,BackOffice_Invoice,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"invoices.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20050,,,,0,Back office invoice lines of a store joined for pricing,Aspect_Back_Office_Invoice_Detail_Concatenated,BackOffice_Invoice_Detail,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"invoicedetail.$$$"",0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
20070,,,,0,Back office inventory metrics,Aspect_Back_Office_Inventory_Metric,BackOffice_Inventory_Metric,,0,0,,0,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
92000,,,,0,POS daily sales of a store (one row a date and field),POS_Generic_Daily_Sales,POS_Generic_Daily_Sales,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"daily_sales.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
92010,,,,0,POS daily sales of a store with the total of each field (DateFrom= DateTo= Selection=),POS_Generic_Daily_Sales_Field_Amount,POS_Generic_Daily_Sales_Field_Amount,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"daily_sales.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
92020,,,,0,Back office inventory count of a store (Date=yyyyMMdd),Aspect_BackOffice_Inventory_Count,BackOffice_Inventory_Count,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"inventory."+#Date+".bin"",0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
92030,,,,0,Back office invoice lines of a store entered on a date (DateEntered=),Aspect_BackOffice_Invoice_Detail,BackOffice_Invoice_Detail,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"invoice_detail."+#DateEntered+".bin"",0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
92040,,,,0,Back office perpetual inventory of a store (Date=yyyyMMdd),Aspect_BackOffice_Perpetual_Inventory,BackOffice_Perpetual_Inventory,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#StoreID)+"perpetual."+#Date+".csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
20080,,,,0,POS stores available for consolidation,POS_Generic_Available_Consolidated,POS_Generic_Consolidated_Store,{homedir}pos_consolidated_stores.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
70300,,,,0,File set synchronizations (TNotification),Aspect_File_Set_Synch,FileSetSynch,{homedir}file_set_synch.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
70400,,,,0,Data messages (LogDataMessage),Aspect_Support_DataMsg,SupportDataMsg,{homedir}support/DataMsg.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80000,,,,0,Aspect6 integer IDs (record index of each upper-cased string),Aspect6_Integer_ID,Aspect6IntegerID,{homedir}aspect6_integer_id.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80010,,,,0,Function profiler (calls and total ms by function index),Aspect_Function_Profiler,FunctionProfiler,{homedir}function_profiler.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80020,,,,0,Agent actions found in the widget libraries,Aspect_Agent_Action,AgentAction,("{homedir}agents/agent_actions1.dta"),0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80030,,,,0,Agent sensors found in the widget libraries,Aspect_Agent_Sensor,AgentSensor,("{homedir}agents/agent_sensors1.dta"),0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80040,,,,0,External field data (the file is the driver params Filename=),Aspect_External_Data,ExternalData,(#Filename),0,0,,0,0,0,0,0,0,0,,38,0,false,,,,0,,0,0,0,0,0,false,,false
80050,,,,0,Mashup recipes (rows of a mashup driver share its FileName as ID),Aspect_Mashup,Mashup,{homedir}mashups.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
80060,,,,0,MLS listings imported from the Paragon export,MLSListings,MLSListing,("{homedir}MontanaMagic/mls_listings.dta"),0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80070,,,,0,Target device of each widget (key DocumentID_WidgetName),Widget_Target_Device_List,WidgetTargetDevice,{homedir}widget_target_device.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
80080,,,,0,Network monitor DNS log (table window the DNS log writer refreshes),Network_Monitor_DNS_Log_Desktop,NetMonitorDnsLog,{homedir}network_monitor_dns_log.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
80090,,,,0,Ravalli CAMA shapefile attributes (the .dbf beside cadastral.shp),Ravalli_Cama_Shapefile_Dbf,RavalliCamaShapefileDbf,("{homedir}MontanaMagic/cama/gis/cadastral.dbf"),0,0,,0,0,0,0,0,0,0,,3,0,false,,,,0,,0,0,0,0,0,false,,false
80100,,,,0,Ravalli CAMA NAD83 parcel coordinates (importCamaCoordinates),Ravalli_Cama_NAD83_Coordinates,RavalliCamaNAD83,("{homedir}MontanaMagic/cama/gis/nad83_coordinates.dta"),0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
60000,,,,0,Search,SearchDialog,SearchDialog,,0,0,,SearchDialog,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
60100,,,,0,Select a file,CommonSelectFile,CommonSelectFile,,0,0,,CommonSelectFile,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
60200,,,,0,Create a default dialog,Create_Default_Dialog,Create_Default_Dialog,,0,0,,Create_Default_Dialog,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
60300,,,,0,Playlist - Add Files,Playlist - Add Files,Playlist - Add Files,,0,0,,Playlist - Add Files,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
60400,,,,0,Structure from a file,InitStructFromFile,InitStructFromFile,,0,0,,InitStructFromFile,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
60500,,,,0,Driver information,DriverInformationDialog,DriverInformationDialog,,0,0,,DriverInformationDialog,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
60800,,,,0,Views,Aspect_Common_Views,Aspect_Common_Views,{homedir}views.csv,0,0,,Aspect_Common_Views,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
60900,,,,0,GreenLight UI views,Greenlight_UI_View,Greenlight_UI_View,{homedir}greenlight_ui_views.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
90000,,,,0,Displays,Aspect_Displays_File,Aspect_Displays,{homedir}displays.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
90010,,,,0,Display record buffer,Binary_Displays_Buffer,Aspect_Displays,,0,0,,0,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
90020,,,,0,Display options,Aspect_Displays_Dialog,Aspect_Displays_Dialog,,0,0,,Aspect_Displays_Dialog,0,selvelia.TScrollDisplayDialog,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
90030,,,,0,Display columns,Driver_Displays_Columns,Aspect_Displays,,0,0,,0,0,0,0,0,0,0,,8,0,false,,,,0,,0,0,0,0,0,false,,false
90040,,,,0,Display subtotals,Driver_Displays_Subtotals,Aspect_Displays,,0,0,,0,0,0,0,0,0,0,,8,0,false,,,,0,,0,0,0,0,0,false,,false
90050,,,,0,Replace,ReplaceDialog,ReplaceDialog,,0,0,,ReplaceDialog,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
95000,,,,0,Save display as,Aspect_Displays_SaveAs,Aspect_Displays_SaveAs,,0,0,,Aspect_Displays_SaveAs,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
91000,,,,0,Transports,AspectTransport,AspectTransport,{homedir}aspecttransport.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
91010,,,,0,Transport queue,Aspect_Transport_Queue,Aspect_Transport_Queue,{homedir}aspect_transport_queue.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
93000,,,,0,Agent status: the last success and failure and other node of each agent,Aspect_Agent_Status,AgentStatus,{homedir}agent_status.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
93010,,,,0,Agent status reports (one row a report),Aspect_Agent_Status_Log,AgentStatusLog,{homedir}agent_status_log.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
93020,,,,0,POS daily sales of a store for its sales export value (CustomerID= DateFrom= DateTo= Selection=),POS_Generic_Sales_Export,POS_Generic_Sales_Export,"lookup("Aspect_BackOffice_Store_Directory_By_ID",#CustomerID)+"daily_sales.csv"",0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
94000,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail,,0,0,,Aspect_Common_Send_Mail,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
99300,,,,0,Library document history (one row a transport attempt),Library_History,Library_History,{homedir}library_history.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
