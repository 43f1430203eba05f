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
930,,,,0,Network monitor DNS log,Network_Monitor_DNS_Log,NetMonitorDnsLog,{homedir}network_monitor_dns_log.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
940,,,,0,Network monitor,Network_Monitor,NetMonitorDnsLog,,0,0,,0,0,0,0,0,0,0,,31,0,false,,,,0,,0,0,0,0,0,false,,false
7000,,,,0,Driver dependency states,Aspect_Driver_Dependency,DriverDependency,{homedir}driver_dependency.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7010,,,,0,Default values by key,Aspect_Default_Values,DefaultValues,{homedir}default_values.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7020,,,,0,Preferences by name,Aspect_Preferences,Preferences,{homedir}preferences.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7030,,,,0,FRED time series,Investing_Fred_Time_Series_ID,TimeSeriesID,{homedir}fred_time_series.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
7040,,,,0,Alpha Vantage time series,Investing_Alpha_Vantage_Time_Series_ID,TimeSeriesID,{homedir}alpha_vantage_time_series.dta,0,0,,0,0,0,0,0,0,0,,1,0,false,,,,0,,0,0,0,0,0,false,,false
7050,,,,0,Edit record wizard options,EditRecordWizardOptions,EditRecordWizardOptions,,0,0,,EditRecordWizardOptions,0,0,0,0,0,0,,22,0,false,,,,0,,0,0,0,0,0,false,,false
7060,,,,0,Browser sessions,Aspect_Session,Session,{homedir}sessions.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
7070,,,,0,Stock sector and industry by symbol,Investing_Stock_Profile,StockProfile,{homedir}stock_profiles.csv,0,0,,0,0,0,0,0,0,0,,4,0,false,,,,0,,0,0,0,0,0,false,,false
