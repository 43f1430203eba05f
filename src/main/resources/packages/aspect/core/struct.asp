1,,,,0,; Structures, one row a field: StructDesc, StructureID, FieldID, IsLookup, IsToken, FieldType (1 bool, 6 int, 9 double, 11 text, 13 date and time),
2,,,,0,; ArraySize (length of a text), SubStructure, Collection, FieldDesc, IsCalculated, IsVirtual, Formula, Visible, Editable, Min, Max, Decimals, Pattern, CalcSubtotal, DefaultOnInsert
100,,,,0,Local preferences,LocalPrefs,HomeDirectory,false,false,11,255,,,Home directory,false,false,,1,1
110,,,,0,Local preferences,LocalPrefs,PromptForHomeDirectory,false,false,1,1,,,Ask for the home directory at start,false,false,,1,1
120,,,,0,Local preferences,LocalPrefs,AutoUpdatePackageList,false,false,1,1,,,Update the package list automatically,false,false,,1,1
130,,,,0,Local preferences,LocalPrefs,RunInSystemTray,false,false,1,1,,,Run in the system tray,false,false,,1,1
140,,,,0,Local preferences,LocalPrefs,CloseConsoleAfterLoading,false,false,1,1,,,Close the console after loading,false,false,,1,1,,,,,false,true
150,,,,0,Local preferences,LocalPrefs,VerboseMode,false,false,1,1,,,Verbose messages,false,false,,1,1
160,,,,0,Local preferences,LocalPrefs,AllowMultipleInstances,false,false,1,1,,,Allow more than one instance,false,false,,1,1
170,,,,0,Local preferences,LocalPrefs,Start_Automatically,false,false,1,1,,,Start automatically,false,false,,1,1
180,,,,0,Local preferences,LocalPrefs,Start_Minimized,false,false,1,1,,,Start minimized,false,false,,1,1
190,,,,0,Local preferences,LocalPrefs,DefaultTextEditor,false,false,11,255,,,Text editor,false,false,,1,1
200,,,,0,Local preferences,LocalPrefs,DefaultHtmlEditor,false,false,11,255,,,HTML editor,false,false,,1,1
210,,,,0,Local preferences,LocalPrefs,DefaultNavigator,false,false,11,64,,,Desktop driver,false,false,,1,1,,,,,false,""Aspect_Common_Desktop""
220,,,,0,Local preferences,LocalPrefs,HashID,false,false,11,16,,,Installation ID,false,false,,1,0
230,,,,0,Local preferences,LocalPrefs,Organization_Name,false,false,11,64,,,Organization,false,false,,1,1
240,,,,0,Local preferences,LocalPrefs,HashCount,false,false,6,1,,,Starts,false,false,,1,0
250,,,,0,Local preferences,LocalPrefs,StartNameServer,false,false,1,1,,,Start the name server,false,false,,1,1
260,,,,0,Local preferences,LocalPrefs,StartDriverServer,false,false,1,1,,,Start the driver server,false,false,,1,1
270,,,,0,Local preferences,LocalPrefs,DriverServerPort,false,false,6,1,,,Driver server port,false,false,,1,1
280,,,,0,Local preferences,LocalPrefs,ComputerName,false,false,11,64,,,Computer name on the name server,false,false,,1,1
300,,,,0,Console preferences,ConsolePrefs,FilterID,false,false,11,16,,,Filter (0 shows everything),false,false,,1,1,,,,,false,""0""
310,,,,0,Console preferences,ConsolePrefs,Always_Show_Errors,false,false,1,1,,,Always show errors,false,false,,1,1,,,,,false,true
400,,,,0,Console filters,ConsoleFilter,ID,false,false,11,16,,,Filter ID,false,false,,1,1
410,,,,0,Console filters,ConsoleFilter,Class,false,false,11,255,,,Classes,false,false,,1,1
420,,,,0,Console filters,ConsoleFilter,Thread,false,false,11,255,,,Threads,false,false,,1,1
430,,,,0,Console filters,ConsoleFilter,Type,false,false,11,255,,,Message types,false,false,,1,1
440,,,,0,Console filters,ConsoleFilter,Task,false,false,11,255,,,Tasks,false,false,,1,1
450,,,,0,Console filters,ConsoleFilter,Message,false,false,11,255,,,Message text,false,false,,1,1
500,,,,0,Script variables,ExecScript,InitializeDouble,false,false,9,1,,,Number variable,false,false,,1,1
510,,,,0,Script variables,ExecScript,InitializeDate,false,false,13,1,,,Date variable,false,false,,1,1
520,,,,0,Script variables,ExecScript,InitializeString,false,false,11,255,,,Text variable,false,false,,1,1
530,,,,0,Script variables,ExecScript,InitializeBool,false,false,1,1,,,True or false variable,false,false,,1,1
600,,,,0,Desktop,Desktop,Title,false,false,11,64,,,Title,false,false,,1,0
700,,,,0,Sample data,Sample,Name,false,false,11,40,,,Name,false,false,,1,1
710,,,,0,Sample data,Sample,City,false,false,11,30,,,City,false,false,,1,1
720,,,,0,Sample data,Sample,Amount,false,false,9,1,,,Amount,false,false,,1,1,,,2
1100,,,,0,Packages,Packages,PackageID,false,false,11,64,,,Package ID,false,false,,1,1
1110,,,,0,Packages,Packages,PackageName,false,false,11,64,,,Name,false,false,,1,1
1120,,,,0,Packages,Packages,selected,false,false,1,1,,,Enabled,false,false,,1,1
1130,,,,0,Packages,Packages,Deleted,false,false,1,1,,,Deleted,false,false,,1,1
1140,,,,0,Packages,Packages,VirtualIndex,false,false,6,1,,,Load order,false,false,,1,1
1150,,,,0,Packages,Packages,location,false,false,11,255,,,Local location,false,false,,1,1
1160,,,,0,Packages,Packages,AutoUpdate,false,false,1,1,,,Update automatically,false,false,,1,1
1170,,,,0,Packages,Packages,source,false,false,11,255,,,Source location,false,false,,1,1
1180,,,,0,Packages,Packages,notes,false,false,11,255,,,Notes,false,false,,1,1
1190,,,,0,Packages,Packages,NavigatorDriverID,false,false,11,64,,,Desktop driver,false,false,,1,1
800,,,,0,Email accounts,EmailAccounts,AccountName,false,false,11,40,,,Account,false,false,,1,1
810,,,,0,Email accounts,EmailAccounts,SMTPHostName,false,false,11,80,,,SMTP host,false,false,,1,1
820,,,,0,Email accounts,EmailAccounts,SMTPUserName,false,false,11,80,,,SMTP user,false,false,,1,1
830,,,,0,Email accounts,EmailAccounts,SMTPPassword,false,false,11,80,,,SMTP password,false,false,,1,1
840,,,,0,Email accounts,EmailAccounts,ReplyToAddress,false,false,11,80,,,Reply-to address,false,false,,1,1
850,,,,0,Email accounts,EmailAccounts,SmtpPort,false,false,6,1,,,SMTP port (SSL),false,false,,1,1
860,,,,0,Email accounts,EmailAccounts,SmtpSSL,false,false,1,1,,,SMTP over SSL,false,false,,1,1
870,,,,0,Email accounts,EmailAccounts,POPHostName,false,false,11,80,,,POP3 host,false,false,,1,1
880,,,,0,Email accounts,EmailAccounts,POPUserName,false,false,11,80,,,POP3 user,false,false,,1,1
890,,,,0,Email accounts,EmailAccounts,POPPassword,false,false,11,80,,,POP3 password,false,false,,1,1
900,,,,0,Email accounts,EmailAccounts,POPLeaveMail,false,false,1,1,,,Leave mail on the server,false,false,,1,1
950,,,,0,FTP accounts,FTPAccounts,FTPName,false,false,11,40,,,Account,false,false,,1,1
960,,,,0,FTP accounts,FTPAccounts,FTPHost,false,false,11,80,,,Host,false,false,,1,1
970,,,,0,FTP accounts,FTPAccounts,FTPUserName,false,false,11,80,,,User,false,false,,1,1
980,,,,0,FTP accounts,FTPAccounts,FTPPassword,false,false,11,80,,,Password,false,false,,1,1
990,,,,0,FTP accounts,FTPAccounts,FTPPassive,false,false,1,1,,,Passive mode,false,false,,1,1,,,,,false,true
1000,,,,0,FTP accounts,FTPAccounts,FTPTimeZoneOffset,false,false,6,1,,,Time zone offset (hours),false,false,,1,1
2000,,,,0,Name server registrants,DnsRegistrants,Used,false,false,1,1,,,Used,false,false,,1,1,,,,,false,true
2010,,,,0,Name server registrants,DnsRegistrants,ComputerName,false,false,11,64,,,Computer name,false,false,,1,1
2020,,,,0,Name server registrants,DnsRegistrants,IPAddress,false,false,11,64,,,IP address,false,false,,1,1
2030,,,,0,Name server registrants,DnsRegistrants,ConnectionPort,false,false,6,1,,,Port,false,false,,1,1
2100,,,,0,Task scheduler,TaskScheduler,used,false,false,1,1,,,Used,false,false,,1,1,,,,,false,true
2110,,,,0,Task scheduler,TaskScheduler,TaskName,false,false,11,64,,,Task,false,false,,1,1
2120,,,,0,Task scheduler,TaskScheduler,TaskAltName,false,false,11,64,,,Alternate name,false,false,,1,1
2130,,,,0,Task scheduler,TaskScheduler,Category1,false,false,11,64,,,Category 1,false,false,,1,1
2140,,,,0,Task scheduler,TaskScheduler,Category2,false,false,11,64,,,Category 2,false,false,,1,1
2150,,,,0,Task scheduler,TaskScheduler,TaskDescription,false,false,11,255,,,Description,false,false,,1,1
2160,,,,0,Task scheduler,TaskScheduler,TaskEnabled,false,false,1,1,,,Enabled,false,false,,1,1
2170,,,,0,Task scheduler,TaskScheduler,TaskEventType,false,false,6,1,,,Event type (0 action, 1 script, 2 transport, 3 formula),false,false,,1,1
2180,,,,0,Task scheduler,TaskScheduler,TaskTarget,false,false,11,255,,,Action, script or transport,false,false,,1,1
2190,,,,0,Task scheduler,TaskScheduler,TaskParams,false,false,11,255,,,Parameters,false,false,,1,1
2200,,,,0,Task scheduler,TaskScheduler,TaskExpression,false,false,11,255,,,Formula,false,false,,1,1
2210,,,,0,Task scheduler,TaskScheduler,TaskConditional_Expression,false,false,11,255,,,Run only when,false,false,,1,1
2220,,,,0,Task scheduler,TaskScheduler,TaskState_Function,false,false,11,255,,,State formula,false,false,,1,1
2230,,,,0,Task scheduler,TaskScheduler,TaskInitialStartTime,false,false,13,1,,,First run,false,false,,1,1
2240,,,,0,Task scheduler,TaskScheduler,TaskIntervalType,false,false,6,1,,,Interval type (0 once, 2 day of month, else repeat),false,false,,1,1
2250,,,,0,Task scheduler,TaskScheduler,TaskYearsBetweenExecution,false,false,6,1,,,Years between runs,false,false,,1,1
2260,,,,0,Task scheduler,TaskScheduler,TaskMonthsBetweenExecution,false,false,6,1,,,Months between runs,false,false,,1,1
2270,,,,0,Task scheduler,TaskScheduler,TaskDaysBetweenExecution,false,false,6,1,,,Days between runs,false,false,,1,1
2280,,,,0,Task scheduler,TaskScheduler,TaskHoursBetweenExecution,false,false,6,1,,,Hours between runs,false,false,,1,1
2290,,,,0,Task scheduler,TaskScheduler,TaskMinutesBetweenExecution,false,false,6,1,,,Minutes between runs,false,false,,1,1
2300,,,,0,Task scheduler,TaskScheduler,TaskSecondsBetweenExecution,false,false,6,1,,,Seconds between runs,false,false,,1,1
2310,,,,0,Task scheduler,TaskScheduler,Specific_Day_Of_Month,false,false,6,1,,,Day of month,false,false,,1,1
2320,,,,0,Task scheduler,TaskScheduler,TaskLastExecuted,false,false,13,1,,,Last run,false,false,,1,1
2330,,,,0,Task scheduler,TaskScheduler,TaskResult,false,false,6,1,,,Result,false,false,,1,1
2340,,,,0,Task scheduler,TaskScheduler,TaskFinish_Time,false,false,13,1,,,Finished,false,false,,1,1
2350,,,,0,Task scheduler,TaskScheduler,TaskMessage,false,false,11,255,,,Message,false,false,,1,1
2360,,,,0,Task scheduler,TaskScheduler,TaskLastResultMessage,false,false,11,255,,,Last result,false,false,,1,1
2370,,,,0,Task scheduler,TaskScheduler,TaskLast_State,false,false,11,255,,,Last state,false,false,,1,1
2380,,,,0,Task scheduler,TaskScheduler,TaskLast_State_Check,false,false,13,1,,,State checked,false,false,,1,1
2390,,,,0,Task scheduler,TaskScheduler,TaskContent,false,false,11,255,,,Content,false,false,,1,1
2400,,,,0,Task scheduler,TaskScheduler,TaskLast_Content_Update,false,false,13,1,,,Content updated,false,false,,1,1
2410,,,,0,Task scheduler,TaskScheduler,TaskContent_Is_External,false,false,1,1,,,Content is external,false,false,,1,1
2420,,,,0,Task scheduler,TaskScheduler,Elapse_Time_Eval_Condition,false,false,6,1,,,Condition time (ms),false,false,,1,1
2430,,,,0,Task scheduler,TaskScheduler,Elapse_Time_Eval_State,false,false,6,1,,,State time (ms),false,false,,1,1
2440,,,,0,Task scheduler,TaskScheduler,Post_To_File_Enabled,false,false,1,1,,,Post to a file,false,false,,1,1
2450,,,,0,Task scheduler,TaskScheduler,Post_To_File_Filename,false,false,11,255,,,File,false,false,,1,1
2460,,,,0,Task scheduler,TaskScheduler,Post_To_File_Overwrite,false,false,1,1,,,Overwrite the file,false,false,,1,1
2470,,,,0,Task scheduler,TaskScheduler,Post_To_Ftp_Enabled,false,false,1,1,,,Post by FTP,false,false,,1,1
2480,,,,0,Task scheduler,TaskScheduler,Post_To_Ftp_Host,false,false,11,80,,,FTP account,false,false,,1,1
2490,,,,0,Task scheduler,TaskScheduler,Post_To_Ftp_Filename,false,false,11,255,,,FTP file,false,false,,1,1
2500,,,,0,Task scheduler,TaskScheduler,Post_To_Email_Enabled,false,false,1,1,,,Post by e-mail,false,false,,1,1
2510,,,,0,Task scheduler,TaskScheduler,Post_To_Email_AddressTo,false,false,11,255,,,E-mail to,false,false,,1,1
2520,,,,0,Task scheduler,TaskScheduler,Post_To_Email_Subject,false,false,11,255,,,E-mail subject,false,false,,1,1
2530,,,,0,Task scheduler,TaskScheduler,Post_To_Email_Body,false,false,11,255,,,E-mail text,false,false,,1,1
2540,,,,0,Task scheduler,TaskScheduler,Post_To_Email_AsAttachment,false,false,1,1,,,Content as an attachment,false,false,,1,1
2550,,,,0,Task scheduler,TaskScheduler,TaskPost_To_Email_FileExt,false,false,11,16,,,Attachment extension,false,false,,1,1
2600,,,,0,Notifications,Notification,used,false,false,1,1,,,used,false,false,,1,1
2610,,,,0,Notifications,Notification,ID,false,false,11,32,,,ID,false,false,,1,1
2620,,,,0,Notifications,Notification,Time,false,false,13,1,,,Time,false,false,,1,1
2630,,,,0,Notifications,Notification,delivered,false,false,1,1,,,delivered,false,false,,1,1
2640,,,,0,Notifications,Notification,to,false,false,11,32,,,to,false,false,,1,1
2650,,,,0,Notifications,Notification,from,false,false,11,32,,,from,false,false,,1,1
2660,,,,0,Notifications,Notification,to_name,false,false,11,64,,,to name,false,false,,1,1
2670,,,,0,Notifications,Notification,from_name,false,false,11,64,,,from name,false,false,,1,1
2680,,,,0,Notifications,Notification,diskindex,false,false,6,1,,,diskindex,false,false,,1,1
2690,,,,0,Notifications,Notification,type,false,false,6,1,,,type,false,false,,1,1
2700,,,,0,Notifications,Notification,data,false,false,20,1024,,,data,false,false,,1,1
2710,,,,0,Notifications,Notification,Delivery_Confirmed,false,false,1,1,,,Delivery Confirmed,false,false,,1,1
2720,,,,0,Notifications,Notification,Delivery_Time,false,false,13,1,,,Delivery Time,false,false,,1,1
2730,,,,0,Notifications,Notification,Delivery_Time_Local,false,false,13,1,,,Delivery Time Local,false,false,,1,1
2740,,,,0,Notifications,Notification,IsOutgoing,false,false,1,1,,,IsOutgoing,false,false,,1,1
2750,,,,0,Notifications,Notification,ReplyTo,false,false,11,64,,,ReplyTo,false,false,,1,1
2760,,,,0,Notifications,Notification,Posted_To_Server,false,false,1,1,,,Posted To Server,false,false,,1,1
2770,,,,0,Notifications,Notification,ParentID,false,false,11,32,,,ParentID,false,false,,1,1
2780,,,,0,Notifications,Notification,ParentTime,false,false,13,1,,,ParentTime,false,false,,1,1
2790,,,,0,Notifications,Notification,Encrypted_Password,false,false,11,32,,,Encrypted Password,false,false,,1,1
2800,,,,0,Notifications,Notification,Time_To_Live,false,false,6,1,,,Time To Live,false,false,,1,1
2810,,,,0,Notifications,Notification,External_Filename,false,false,11,255,,,External Filename,false,false,,1,1
2820,,,,0,Notifications,Notification,Attached_Filename,false,false,11,255,,,Attached Filename,false,false,,1,1
2830,,,,0,Notifications,Notification,Original_Filename,false,false,11,255,,,Original Filename,false,false,,1,1
2840,,,,0,Notifications,Notification,User_External_DataFilename,false,false,11,255,,,User External DataFilename,false,false,,1,1
2850,,,,0,Notifications,Notification,Server_Time,false,false,13,1,,,Server Time,false,false,,1,1
2860,,,,0,Notifications,Notification,Server_Date,false,false,13,1,,,Server Date,false,false,,1,1
2870,,,,0,Notifications,Notification,isExpired,false,false,1,1,,,isExpired,false,false,,1,1
2880,,,,0,Notifications,Notification,Is_Company_Breakout,false,false,1,1,,,Is Company Breakout,false,false,,1,1
2890,,,,0,Notifications,Notification,Breakout_ID,false,false,11,32,,,Breakout ID,false,false,,1,1
2900,,,,0,Notifications,Notification,profile_Created,false,false,13,1,,,profile Created,false,false,,1,1
2910,,,,0,Notifications,Notification,profile_QueuedForSend,false,false,13,1,,,profile QueuedForSend,false,false,,1,1
2920,,,,0,Notifications,Notification,profile_Sent,false,false,13,1,,,profile Sent,false,false,,1,1
2930,,,,0,Notifications,Notification,profile_ReceiptReceived,false,false,13,1,,,profile ReceiptReceived,false,false,,1,1
2940,,,,0,Notifications,Notification,profile_DeliveryConfirmed,false,false,13,1,,,profile DeliveryConfirmed,false,false,,1,1
2950,,,,0,Notifications,Notification,profile_ResponseReceived,false,false,13,1,,,profile ResponseReceived,false,false,,1,1
2960,,,,0,Notifications,Notification,Client_Processed,false,false,1,1,,,Client Processed,false,false,,1,1
2970,,,,0,Notifications,Notification,Last_Attempt,false,false,13,1,,,Last Attempt,false,false,,1,1
2980,,,,0,Notifications,Notification,Delivery_Attempts,false,false,6,1,,,Delivery Attempts,false,false,,1,1
3100,,,,0,Support customers,SupportCustomer,used,false,false,1,1,,,used,false,false,,1,1
3110,,,,0,Support customers,SupportCustomer,HashID,false,false,11,16,,,HashID,false,false,,1,1
3120,,,,0,Support customers,SupportCustomer,HashID_Is_Valid,false,false,1,1,,,HashID Is Valid,false,false,,1,1
3130,,,,0,Support customers,SupportCustomer,Company_ID,false,false,11,32,,,Company ID,false,false,,1,1
3140,,,,0,Support customers,SupportCustomer,Organization,false,false,11,64,,,Organization,false,false,,1,1
3150,,,,0,Support customers,SupportCustomer,Polling_Password,false,false,11,16,,,Polling Password,false,false,,1,1
3160,,,,0,Support customers,SupportCustomer,Polling_Location,false,false,11,64,,,Polling Location,false,false,,1,1
3170,,,,0,Support customers,SupportCustomer,Aspect7_Store_Directory,false,false,11,255,,,Aspect7 Store Directory,false,false,,1,1
3180,,,,0,Support customers,SupportCustomer,Aspect7_Store_Code,false,false,11,16,,,Aspect7 Store Code,false,false,,1,1
3190,,,,0,Support customers,SupportCustomer,Aspect6_Store_Code,false,false,11,16,,,Aspect6 Store Code,false,false,,1,1
3200,,,,0,Support customers,SupportCustomer,Date_Added,false,false,13,1,,,Date Added,false,false,,1,1
3210,,,,0,Support customers,SupportCustomer,Date_Of_Last_Payment,false,false,13,1,,,Date Of Last Payment,false,false,,1,1
3220,,,,0,Support customers,SupportCustomer,Amount_Of_Last_Payment,false,false,9,1,,,Amount Of Last Payment,false,false,,1,1
3230,,,,0,Support customers,SupportCustomer,AccessExceptionDate,false,false,13,1,,,AccessExceptionDate,false,false,,1,1
3240,,,,0,Support customers,SupportCustomer,Date_Last_Modified,false,false,13,1,,,Date Last Modified,false,false,,1,1
3250,,,,0,Support customers,SupportCustomer,Days_Since_Active,false,false,6,1,,,Days Since Active,false,false,,1,1
3260,,,,0,Support customers,SupportCustomer,Status,false,false,11,32,,,Status,false,false,,1,1
3300,,,,0,Support companies,SupportCompany,used,false,false,1,1,,,used,false,false,,1,1
3310,,,,0,Support companies,SupportCompany,ID,false,false,11,32,,,ID,false,false,,1,1
3320,,,,0,Support companies,SupportCompany,Name,false,false,11,64,,,Name,false,false,,1,1
3400,,,,0,Support notes,SupportNotes,Time,false,false,13,1,,,Time,false,false,,1,1
3410,,,,0,Support notes,SupportNotes,Customer_ID,false,false,11,16,,,Customer ID,false,false,,1,1
3420,,,,0,Support notes,SupportNotes,Added_By,false,false,11,32,,,Added By,false,false,,1,1
3430,,,,0,Support notes,SupportNotes,Note_Type,false,false,11,32,,,Note Type,false,false,,1,1
3440,,,,0,Support notes,SupportNotes,Notes,false,false,11,255,,,Notes,false,false,,1,1
3500,,,,0,Network monitor settings,NetMonitorSettings,Domain_Name_Server,false,false,11,64,,,Domain name server (forwarder),false,false,,1,1
3600,,,,0,Network monitor web sites,NetMonitorWebsites,url,false,false,11,255,,,Web address,false,false,,1,1
3610,,,,0,Network monitor web sites,NetMonitorWebsites,HostName,false,false,11,255,,,Host name,false,false,,1,1
3620,,,,0,Network monitor web sites,NetMonitorWebsites,IPAddress,false,false,11,64,,,IP address,false,false,,1,1
3630,,,,0,Network monitor web sites,NetMonitorWebsites,LastAccess,false,false,13,1,,,Last access,false,false,,1,1
3640,,,,0,Network monitor web sites,NetMonitorWebsites,AccessCount,false,false,6,1,,,Accesses,false,false,,1,1
3650,,,,0,Network monitor web sites,NetMonitorWebsites,BlockedAccessCount,false,false,6,1,,,Blocked accesses,false,false,,1,1
3660,,,,0,Network monitor web sites,NetMonitorWebsites,KiloBytes,false,false,9,1,,,Kilobytes,false,false,,1,1
3670,,,,0,Network monitor web sites,NetMonitorWebsites,BlockConnection,false,false,1,1,,,Blocked,false,false,,1,1
98000,,,,0,Network monitor web sites,NetMonitorWebsites,WhoIsLookupName,false,false,11,255,,,WhoIs lookup name,true,true,url,1,0
98010,,,,0,Network monitor web sites,NetMonitorWebsites,WhoIsOrgName,false,false,11,255,,,Organization,false,false,,1,1
98020,,,,0,Network monitor web sites,NetMonitorWebsites,WhoIsOrgId,false,false,11,64,,,Organization ID,false,false,,1,1
98030,,,,0,Network monitor web sites,NetMonitorWebsites,WhoIsNetRange,false,false,11,64,,,Net range,false,false,,1,1
98040,,,,0,Network monitor web sites,NetMonitorWebsites,WhoIsCountry,false,false,11,64,,,Country,false,false,,1,1
3700,,,,0,IP identities,IPIdentities,IPAddress,false,false,11,64,,,IP address,false,false,,1,1
3710,,,,0,IP identities,IPIdentities,WhoIsNetRange,false,false,11,64,,,Net range,false,false,,1,1
3720,,,,0,IP identities,IPIdentities,BlockConnection,false,false,1,1,,,Blocked,false,false,,1,1
3800,,,,0,Network monitor DNS log,NetMonitorDnsLog,Time,false,false,13,1,,,Time,false,false,,1,1
3810,,,,0,Network monitor DNS log,NetMonitorDnsLog,Requestor_IPAddress,false,false,11,64,,,Requested by,false,false,,1,1
3820,,,,0,Network monitor DNS log,NetMonitorDnsLog,Host_Requested,false,false,11,255,,,Host requested,false,false,,1,1
3830,,,,0,Network monitor DNS log,NetMonitorDnsLog,Host_Name,false,false,11,255,,,Host name,false,false,,1,1
3840,,,,0,Network monitor DNS log,NetMonitorDnsLog,Host_IPAddress,false,false,11,64,,,Host IP address,false,false,,1,1
3850,,,,0,Network monitor DNS log,NetMonitorDnsLog,Access_Granted,false,false,1,1,,,Granted,false,false,,1,1
7000,,,,0,Driver dependency states,DriverDependency,Dependency_ID,false,false,11,255,,,Dependency ID,false,false,,1,1
7010,,,,0,Driver dependency states,DriverDependency,Last_State,false,false,11,255,,,Last state,false,false,,1,1
7020,,,,0,Driver dependency states,DriverDependency,Last_Source_State,false,false,11,255,,,Last source state,false,false,,1,1
7030,,,,0,Driver dependency states,DriverDependency,Previous_State,false,false,11,255,,,Previous state,false,false,,1,1
7040,,,,0,Driver dependency states,DriverDependency,Previous_Source_State,false,false,11,255,,,Previous source state,false,false,,1,1
7050,,,,0,Driver dependency states,DriverDependency,Last_Updated,false,false,13,1,,,Last updated,false,false,,1,1
7060,,,,0,Driver dependency states,DriverDependency,Last_Message,false,false,11,255,,,Last message,false,false,,1,1
7070,,,,0,Driver dependency states,DriverDependency,Elapsed_Time,false,false,6,1,,,Elapsed time (ms),false,false,,1,1
7080,,,,0,Driver dependency states,DriverDependency,Ttl_Elapsed_Time,false,false,6,1,,,Total elapsed time (ms),false,false,,1,1
7090,,,,0,Driver dependency states,DriverDependency,Count,false,false,6,1,,,Count,false,false,,1,1
7100,,,,0,Driver dependency states,DriverDependency,used,false,false,1,1,,,Used,false,false,,1,1
7110,,,,0,Driver dependency states,DriverDependency,Value_For_Collection,false,false,11,1024,,,Value for collection (record^ID^state^source^updated^message^used^previous^previous source),false,false,,1,1
7120,,,,0,Default values,DefaultValues,key,false,false,11,255,,,Key,false,false,,1,1
7130,,,,0,Default values,DefaultValues,value,false,false,11,1024,,,Value,false,false,,1,1
7140,,,,0,Preferences,Preferences,Name,false,false,11,255,,,Name,false,false,,1,1
7150,,,,0,Preferences,Preferences,Value,false,false,11,1024,,,Value,false,false,,1,1
7160,,,,0,Time series,TimeSeriesID,Series_ID,false,false,11,64,,,Series ID,false,false,,1,1
7170,,,,0,Time series,TimeSeriesID,Description,false,false,11,255,,,Description,false,false,,1,1
7180,,,,0,Edit record wizard options,EditRecordWizardOptions,Choice,false,false,11,16,,,Choice,false,false,,1,0
7190,,,,0,Browser sessions,Session,ID,false,false,11,64,,,ID,false,false,,1,1
7200,,,,0,Browser sessions,Session,Used,false,false,1,1,,,Used,false,false,,1,1,,,,,false,true
7210,,,,0,Browser sessions,Session,Browser_ID,false,false,11,64,,,Browser_ID,false,false,,1,1
7220,,,,0,Browser sessions,Session,Time_Opened,false,false,13,1,,,Time_Opened,false,false,,1,1
7230,,,,0,Browser sessions,Session,Last_Access,false,false,13,1,,,Last_Access,false,false,,1,1
7240,,,,0,Browser sessions,Session,Access_Count,false,false,6,1,,,Access_Count,false,false,,1,1
7250,,,,0,Browser sessions,Session,HashID,false,false,11,64,,,HashID,false,false,,1,1
7260,,,,0,Browser sessions,Session,User_Agent,false,false,11,255,,,User_Agent,false,false,,1,1
7270,,,,0,Browser sessions,Session,Password,false,false,11,64,,,Password,false,false,,1,1
7280,,,,0,Browser sessions,Session,IPAddress,false,false,11,64,,,IPAddress,false,false,,1,1
7290,,,,0,Browser sessions,Session,Closed,false,false,1,1,,,Closed,false,false,,1,1
7300,,,,0,Browser sessions,Session,Closed_Time,false,false,13,1,,,Closed_Time,false,false,,1,1
7310,,,,0,Browser sessions,Session,Closed_Reason,false,false,6,1,,,Closed_Reason,false,false,,1,1
7320,,,,0,Browser sessions,Session,CompanyID,false,false,11,64,,,CompanyID,false,false,,1,1
7330,,,,0,Stock profile,StockProfile,Symbol,false,false,11,16,,,Symbol,false,false,,1,1
7340,,,,0,Stock profile,StockProfile,Sector,false,false,11,128,,,Sector,false,false,,1,1
7350,,,,0,Stock profile,StockProfile,Industry,false,false,11,128,,,Industry,false,false,,1,1
7360,,,,0,Stock profile,StockProfile,Industry_CRC,false,false,11,32,,,Industry_CRC,false,false,,1,1
7370,,,,0,Stock profile,StockProfile,SIC_Code,false,false,11,16,,,SIC_Code,false,false,,1,1
30000,,,,0,FRED observation,Investing_Fred_Observation,DATE,false,false,13,1,,,Date,false,false,,1,1
30010,,,,0,FRED observation,Investing_Fred_Observation,VALUE,false,false,9,1,,,Value,false,false,,1,1
30020,,,,0,FRED observation,Investing_Fred_Observation,REALTIME,false,false,13,1,,,Real time,false,false,,1,1
30030,,,,0,FRED observation with every day,Investing_Fred_Dates_Added,date,false,false,13,1,,,Date,false,false,,1,1
30040,,,,0,FRED observation with every day,Investing_Fred_Dates_Added,adjusted_close,false,false,9,1,,,Value,false,false,,1,1
30050,,,,0,FRED observation with every day,Investing_Fred_Dates_Added,is_added_date,false,false,1,1,,,Added date,false,false,,1,1
30060,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,timestamp,false,false,13,1,,,Date,false,false,,1,1
30070,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,open,false,false,9,1,,,Open,false,false,,1,1
30080,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,high,false,false,9,1,,,High,false,false,,1,1
30090,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,low,false,false,9,1,,,Low,false,false,,1,1
30100,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,close,false,false,9,1,,,Close,false,false,,1,1
30110,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,adjusted_close,false,false,9,1,,,Adjusted close,false,false,,1,1
30120,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,volume,false,false,9,1,,,Volume,false,false,,1,1
30130,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,dividend_amount,false,false,9,1,,,Dividend,false,false,,1,1
30140,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,split_coefficient,false,false,9,1,,,Split coefficient,false,false,,1,1
30150,,,,0,Alpha Vantage daily quote,Investing_Alpha_Vantage_Quote,Date_Number,false,false,6,1,,,Date number,true,true,dateNumber(timestamp),1,0
30160,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,date,false,false,13,1,,,Date,false,false,,1,1
30170,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,open,false,false,9,1,,,Open,false,false,,1,1
30180,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,high,false,false,9,1,,,High,false,false,,1,1
30190,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,low,false,false,9,1,,,Low,false,false,,1,1
30200,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,close,false,false,9,1,,,Close,false,false,,1,1
30210,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,adjusted_close,false,false,9,1,,,Adjusted close,false,false,,1,1
30220,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,volume,false,false,9,1,,,Volume,false,false,,1,1
30230,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,dividend_amount,false,false,9,1,,,Dividend,false,false,,1,1
30240,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,split_coefficient,false,false,9,1,,,Split coefficient,false,false,,1,1
30250,,,,0,Alpha Vantage daily quote with every day,Investing_Alpha_Vantage_Dates_Added,is_added_date,false,false,1,1,,,Added date,false,false,,1,1
30260,,,,0,FRED series definition,Investing_Fred_Series_Definition,Series_ID,false,false,11,64,,,Series ID,false,false,,1,1
30270,,,,0,FRED series definition,Investing_Fred_Series_Definition,Title,false,false,11,255,,,Title,false,false,,1,1
30280,,,,0,FRED series definition,Investing_Fred_Series_Definition,Frequency,false,false,11,64,,,Frequency,false,false,,1,1
30290,,,,0,Value comparison series,Investing_Value_Comparison_Series,Series_ID,false,false,11,64,,,Series ID,false,false,,1,1
30300,,,,0,Value comparison ratio,Investing_Value_Comparison_Result,Date_Text,false,false,11,16,,,Date,false,false,,1,1
30310,,,,0,Value comparison ratio,Investing_Value_Comparison_Result,Ratio,false,false,9,1,,,Ratio,false,false,,1,1
30320,,,,0,Value comparison ratio,Investing_Value_Comparison_Result,Ratio_Average,false,false,9,1,,,Ratio average,false,false,,1,1
30330,,,,0,Value comparison ratio,Investing_Value_Comparison_Result,Ratio_StdDev,false,false,9,1,,,Ratio standard deviation,false,false,,1,1
30340,,,,0,Value comparison ratio,Investing_Value_Comparison_Result,Number_of_StdDev_From_Mean,false,false,9,1,,,Standard deviations from the mean,true,true,"if(Ratio_StdDev=0,0,(Ratio-Ratio_Average)/Ratio_StdDev)",1,0
40000,,,,0,Widget library metadata,WidgetLibraryMetadata,used,false,false,1,1,,,Used,false,false,,1,1,,,,,false,true
40010,,,,0,Widget library metadata,WidgetLibraryMetadata,ID,false,false,11,64,,,Widget ID,false,false,,1,1
40020,,,,0,Widget library metadata,WidgetLibraryMetadata,Library_ID,false,false,11,64,,,Library (document) ID,false,false,,1,1
40030,,,,0,Widget library metadata,WidgetLibraryMetadata,Name,false,false,11,255,,,Widget name,false,false,,1,1
40040,,,,0,Widget library metadata,WidgetLibraryMetadata,MetaData,false,false,11,255,,,Metadata key,false,false,,1,1
40050,,,,0,Widget library metadata,WidgetLibraryMetadata,PublicName,false,false,11,255,,,Public name,false,false,,1,1
40060,,,,0,Widget library metadata,WidgetLibraryMetadata,NameForReportFilters,false,false,11,255,,,Name in report filters,false,false,,1,1
40070,,,,0,Widget library metadata,WidgetLibraryMetadata,type,false,false,11,32,,,Type (container or other),false,false,,1,1
40080,,,,0,Widget library metadata,WidgetLibraryMetadata,offset,false,false,6,1,,,Offset in the library file,false,false,,1,1
40090,,,,0,Widget library metadata,WidgetLibraryMetadata,size,false,false,6,1,,,Size in the library file,false,false,,1,1
40100,,,,0,Widget library metadata,WidgetLibraryMetadata,Mobile,false,false,1,1,,,Mobile document,false,false,,1,1
40110,,,,0,Widget library metadata,WidgetLibraryMetadata,TaskEnabled,false,false,1,1,,,Scheduled task,false,false,,1,1
40120,,,,0,Widget library metadata,WidgetLibraryMetadata,IncludeInViewer,false,false,1,1,,,Add to the viewer history,false,false,,1,1
40130,,,,0,Widget library metadata,WidgetLibraryMetadata,ContainsAgentSensors,false,false,1,1,,,Holds agent sensors,false,false,,1,1
40140,,,,0,Widget library metadata,WidgetLibraryMetadata,ContainsAgenTActions,false,false,1,1,,,Holds agent actions,false,false,,1,1
41000,,,,0,Widget cache,GreenLightCache,Task,false,false,17,1,TaskScheduler,,Task,false,false,,1,1
41010,,,,0,Widget cache,GreenLightCache,ID,false,false,11,64,,,Cache ID,false,false,,1,1
41020,,,,0,Widget cache,GreenLightCache,Type,false,false,6,1,,,Type (0 widget 1 process 2 display 3 driver 5 collection),false,false,,1,1
41030,,,,0,Widget cache,GreenLightCache,HashID,false,false,11,64,,,Agent hash ID,false,false,,1,1
41040,,,,0,Widget cache,GreenLightCache,Params,false,false,11,8192,,,Parameters,false,false,,1,1
41050,,,,0,Widget cache,GreenLightCache,ParamsFilename,false,false,11,255,,,File of long parameters,false,false,,1,1
41060,,,,0,Widget cache,GreenLightCache,State,false,false,11,255,,,State,false,false,,1,1
41070,,,,0,Widget cache,GreenLightCache,Updated,false,false,13,1,,,Updated,false,false,,1,1
41080,,,,0,Widget cache,GreenLightCache,Last_Access,false,false,13,1,,,Last access,false,false,,1,1
41090,,,,0,Widget cache,GreenLightCache,Access_Count,false,false,6,1,,,Accesses,false,false,,1,1
41100,,,,0,Widget cache,GreenLightCache,TimeToLive,false,false,6,1,,,Time to live (s),false,false,,1,1
41110,,,,0,Widget cache,GreenLightCache,Processing_Time,false,false,9,1,,,Processing time (ms),false,false,,1,1
41120,,,,0,Widget cache,GreenLightCache,Update_Count,false,false,6,1,,,Updates,false,false,,1,1
41130,,,,0,Widget cache,GreenLightCache,Update_Called_Count,false,false,6,1,,,Update requests,false,false,,1,1
41140,,,,0,Widget cache,GreenLightCache,NotificationID,false,false,11,64,,,Notification ID,false,false,,1,1
41150,,,,0,Widget cache,GreenLightCache,NotificationParentID,false,false,11,64,,,Parent notification ID,false,false,,1,1
41160,,,,0,Widget cache,GreenLightCache,Description,false,false,11,255,,,Description,false,false,,1,1
41170,,,,0,Widget cache,GreenLightCache,CollectionID,false,false,11,64,,,Collection,false,false,,1,1
41180,,,,0,Widget cache,GreenLightCache,DriverID,false,false,11,64,,,Driver,false,false,,1,1
41190,,,,0,Widget cache,GreenLightCache,DocumentID,false,false,11,64,,,Document,false,false,,1,1
41200,,,,0,Widget cache,GreenLightCache,WidgetName,false,false,11,255,,,Widget,false,false,,1,1
41210,,,,0,Widget cache,GreenLightCache,WidgetItem,false,false,11,64,,,Container item,false,false,,1,1
41220,,,,0,Widget cache,GreenLightCache,Query,false,false,11,255,,,Query and action,false,false,,1,1
42000,,,,0,Package resource files,PackagesFiles,PackageID,false,false,11,64,,,Package ID,false,false,,1,1
42010,,,,0,Package resource files,PackagesFiles,Function_Filename,false,false,11,255,,,Function file,false,false,,1,1
42020,,,,0,Package resource files,PackagesFiles,Function_Groups,false,false,11,255,,,Function groups,false,false,,1,1
42030,,,,0,Package resource files,PackagesFiles,UI_Views_State,false,false,11,255,,,UI view state files,false,false,,1,1
42040,,,,0,Package resource files,PackagesFiles,UI_Views_Params_State,false,false,11,255,,,UI view parameter state files,false,false,,1,1
42050,,,,0,Package resource files,PackagesFiles,UI_Views_Params_Definitions_State,false,false,11,255,,,UI view parameter definition files,false,false,,1,1
42060,,,,0,Package resource files,PackagesFiles,UI_Views_Category,false,false,11,255,,,UI view category files,false,false,,1,1
42070,,,,0,Package resource files,PackagesFiles,Business_Process_Step,false,false,11,255,,,Business process step files,false,false,,1,1
42080,,,,0,Package resource files,PackagesFiles,Business_Process_Category,false,false,11,255,,,Business process category files,false,false,,1,1
42090,,,,0,Package resource files,PackagesFiles,Business_Process,false,false,11,255,,,Business process files,false,false,,1,1
42100,,,,0,Package resource files,PackagesFiles,Metric_Category,false,false,11,255,,,Metric category files,false,false,,1,1
42110,,,,0,Package resource files,PackagesFiles,Metric_Definition,false,false,11,255,,,Metric definition files,false,false,,1,1
20000,,,,0,Back office stores,BackOffice_Store,ID,false,false,11,20,,,Store ID,false,false,,1,1
20010,,,,0,Back office stores,BackOffice_Store,Name,false,false,11,60,,,Name,false,false,,1,1
20020,,,,0,Back office stores,BackOffice_Store,Directory,false,false,11,255,,,Directory of the store's data (ends with /),false,false,,1,1
20030,,,,0,Back office stores,BackOffice_Store,Pay_Period_Start_Day,false,false,6,1,,,First day of the pay week (0 Sunday),false,false,,1,1
20040,,,,0,Back office stores,BackOffice_Store,Store_Groups,false,false,11,255,,,Store groups of the store,false,false,,1,1
20100,,,,0,Back office items,BackOffice_Item,ID,false,false,11,20,,,Item ID,false,false,,1,1
20110,,,,0,Back office items,BackOffice_Item,Name,false,false,11,60,,,Name,false,false,,1,1
20120,,,,0,Back office items,BackOffice_Item,Inventory_Size,false,false,11,20,,,Inventory size,false,false,,1,1
20130,,,,0,Back office items,BackOffice_Item,Recipe_Yield,false,false,11,40,,,Batch size of its recipe (prefix|size),false,false,,1,1
20140,,,,0,Back office items,BackOffice_Item,Default_Price_Fields,false,false,11,60,,,Default price (prefix|size|price),false,false,,1,1
20200,,,,0,Back office size conversions,BackOffice_Size_Conversion,ItemID,false,false,11,20,,,Item ID (empty for every item),false,false,,1,1
20210,,,,0,Back office size conversions,BackOffice_Size_Conversion,From_Size,false,false,11,20,,,From size,false,false,,1,1
20220,,,,0,Back office size conversions,BackOffice_Size_Conversion,To_Size,false,false,11,20,,,To size,false,false,,1,1
20230,,,,0,Back office size conversions,BackOffice_Size_Conversion,Factor,false,false,9,1,,,Number of To size in one From size,false,false,,1,1
20240,,,,0,Back office size conversions,BackOffice_Size_Conversion,Sizes,false,false,11,41,,,From|To,true,true,"From_Size+"|"+To_Size",1,0
20300,,,,0,Back office recipe ingredients,BackOffice_Recipe_Ingredient,RecipeID,false,false,11,20,,,Recipe item ID,false,false,,1,1
20310,,,,0,Back office recipe ingredients,BackOffice_Recipe_Ingredient,IngredientID,false,false,11,20,,,Ingredient item ID,false,false,,1,1
20320,,,,0,Back office recipe ingredients,BackOffice_Recipe_Ingredient,Amount,false,false,11,40,,,Amount in one batch (qty|prefix|size),false,false,,1,1
20400,,,,0,Back office invoices,BackOffice_Invoice,InvoiceID,false,false,11,20,,,Invoice ID,false,false,,1,1
20410,,,,0,Back office invoices,BackOffice_Invoice,Invoice_Date,false,false,11,12,,,Invoice date (MM-dd-yyyy),false,false,,1,1
20420,,,,0,Back office invoices,BackOffice_Invoice,Date_Entered,false,false,11,12,,,Date entered (MM-dd-yyyy): its lines are in invoice_detail.<date>.bin,false,false,,1,1
20500,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,InvoiceID,false,false,11,20,,,Invoice ID,false,false,,1,1
20510,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,VendorID,false,false,11,20,,,Vendor ID,false,false,,1,1
20520,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,Invoice_Number,false,false,11,20,,,Invoice number,false,false,,1,1
20530,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,Invoice_Date,false,false,10,1,,,Invoice date,false,false,,1,1
20540,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,ItemID,false,false,11,20,,,Item ID,false,false,,1,1
20550,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,Quantity,false,false,9,1,,,Quantity,false,false,,1,1
20560,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,Size_Prefix,false,false,9,1,,,Size prefix,false,false,,1,1
20570,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,Size_Unit,false,false,11,20,,,Size,false,false,,1,1
20580,,,,0,Back office invoice lines,BackOffice_Invoice_Detail,Extended_Price,false,false,9,1,,,Extended price,false,false,,1,1
20700,,,,0,Back office inventory metrics,BackOffice_Inventory_Metric,Metric_Name,false,false,11,80,,,Metric,false,false,,1,1
20710,,,,0,Back office inventory metrics,BackOffice_Inventory_Metric,Category,false,false,11,20,,,Category,false,false,,1,1
20720,,,,0,Back office inventory metrics,BackOffice_Inventory_Metric,Count,false,false,6,1,,,Count,false,false,,1,1
20730,,,,0,Back office inventory metrics,BackOffice_Inventory_Metric,Elapsed_Time,false,false,6,1,,,Elapsed ms,false,false,,1,1
20740,,,,0,Back office inventory metrics,BackOffice_Inventory_Metric,Count_Used_Cache,false,false,6,1,,,Count from the cache,false,false,,1,1
20750,,,,0,Back office inventory metrics,BackOffice_Inventory_Metric,Notes,false,false,11,120,,,Notes,false,false,,1,1
92000,,,,0,POS daily sales,POS_Generic_Daily_Sales,Date,false,false,10,1,,,Date,false,false,,1,1
92010,,,,0,POS daily sales,POS_Generic_Daily_Sales,FieldID,false,false,11,40,,,Sales field (an item ID: that item sold),false,false,,1,1
92020,,,,0,POS daily sales,POS_Generic_Daily_Sales,Amount,false,false,9,1,,,Amount,false,false,,1,1
92030,,,,0,POS daily sales,POS_Generic_Daily_Sales,Quantity,false,false,9,1,,,Quantity (of an item: in its inventory size),false,false,,1,1
92040,,,,0,POS daily sales totals,POS_Generic_Daily_Sales_Field_Amount,Date,false,false,10,1,,,Date,false,false,,1,1
92050,,,,0,POS daily sales totals,POS_Generic_Daily_Sales_Field_Amount,FieldID,false,false,11,40,,,Sales field (an item ID: that item sold),false,false,,1,1
92060,,,,0,POS daily sales totals,POS_Generic_Daily_Sales_Field_Amount,Amount,false,false,9,1,,,Amount,false,false,,1,1
92070,,,,0,POS daily sales totals,POS_Generic_Daily_Sales_Field_Amount,Quantity,false,false,9,1,,,Quantity (of an item: in its inventory size),false,false,,1,1
92080,,,,0,POS daily sales totals,POS_Generic_Daily_Sales_Field_Amount,Total,false,false,9,1,,,Total of the selection over the dates,true,true,"lookup("POS_Generic_Daily_Sales_"+#Selection+"_by_Field",FieldID,16,"StoreID="+#StoreID+"|DateFrom="+#DateFrom+"|DateTo="+#DateTo)",1,0
92090,,,,0,Back office inventory counts,BackOffice_Inventory_Count,ItemID,false,false,11,20,,,Item ID,false,false,,1,1
92100,,,,0,Back office inventory counts,BackOffice_Inventory_Count,Quantity,false,false,9,1,,,Quantity counted,false,false,,1,1
92110,,,,0,Back office inventory counts,BackOffice_Inventory_Count,Size_Prefix,false,false,9,1,,,Size prefix,false,false,,1,1
92120,,,,0,Back office inventory counts,BackOffice_Inventory_Count,Size_Unit,false,false,11,20,,,Size,false,false,,1,1
92130,,,,0,Back office perpetual inventory,BackOffice_Perpetual_Inventory,ItemID,false,false,11,20,,,Item ID,false,false,,1,1
92140,,,,0,Back office perpetual inventory,BackOffice_Perpetual_Inventory,Quantity,false,false,9,1,,,Quantity on hand,false,false,,1,1
92150,,,,0,Back office perpetual inventory,BackOffice_Perpetual_Inventory,Size_Unit,false,false,11,20,,,Inventory size,false,false,,1,1
20800,,,,0,POS stores available for consolidation,POS_Generic_Consolidated_Store,Store_Index,false,false,6,1,,,Store index,false,false,,1,1
20810,,,,0,POS stores available for consolidation,POS_Generic_Consolidated_Store,HashID,false,false,11,40,,,HashID of the store's program,false,false,,1,1
20820,,,,0,POS stores available for consolidation,POS_Generic_Consolidated_Store,Name,false,false,11,60,,,Name,false,false,,1,1
70300,,,,0,File set synchronizations,FileSetSynch,HashID,false,false,11,40,,,Hash ID,false,false,,1,1
70310,,,,0,File set synchronizations,FileSetSynch,File_Set_Name,false,false,11,64,,,File set,false,false,,1,1
70320,,,,0,File set synchronizations,FileSetSynch,Time_Last_Synchronized,false,false,13,1,,,Last synchronized,false,false,,1,1
70330,,,,0,File set synchronizations,FileSetSynch,Last_Synchronizer_Result,false,false,11,255,,,Last result,false,false,,1,1
70340,,,,0,File set synchronizations,FileSetSynch,Last_Synchronized_CRC,false,false,11,40,,,Last CRC,false,false,,1,1
70400,,,,0,Data messages,SupportDataMsg,Hash_ID,false,false,11,40,,,Hash ID,false,false,,1,1
70410,,,,0,Data messages,SupportDataMsg,IP_Address,false,false,11,40,,,IP address,false,false,,1,1
70420,,,,0,Data messages,SupportDataMsg,Organization,false,false,11,64,,,Organization,false,false,,1,1
70430,,,,0,Data messages,SupportDataMsg,DataType,false,false,6,1,,,Data type,false,false,,1,1
70440,,,,0,Data messages,SupportDataMsg,Data,false,false,11,255,,,Data,false,false,,1,1
80000,,,,0,Aspect6 integer IDs,Aspect6IntegerID,Value,false,false,11,128,,,Upper-cased string,false,false,,1,1
80010,,,,0,Function profiler,FunctionProfiler,Function_Index,false,false,6,1,,,Function index,false,false,,1,1
80020,,,,0,Function profiler,FunctionProfiler,Count,false,false,6,1,,,Calls,false,false,,1,1
80030,,,,0,Function profiler,FunctionProfiler,Duration,false,false,6,1,,,Total duration (ms),false,false,,1,1
80040,,,,0,Agent Actions,AgentAction,Deleted,false,false,1,1,,,Deleted,false,false,,1,1
80050,,,,0,Agent Actions,AgentAction,Group,false,false,11,64,,,Group,false,false,,1,1
80060,,,,0,Agent Actions,AgentAction,Name,false,false,11,128,,,Name,false,false,,1,1
80070,,,,0,Agent Actions,AgentAction,Document_ID,false,false,11,64,,,Widget library (document) ID,false,false,,1,1
80080,,,,0,Agent Actions,AgentAction,Widget_Name,false,false,11,255,,,Widget name,false,false,,1,1
80090,,,,0,Agent Actions,AgentAction,Container_Item_ID,false,false,11,64,,,Container item ID,false,false,,1,1
80100,,,,0,Agent Actions,AgentAction,Params,false,false,11,255,,,Parameters,false,false,,1,1
80110,,,,0,Agent Actions,AgentAction,Visibility,false,false,11,32,,,Visibility,false,false,,1,1
80120,,,,0,Agent Sensors,AgentSensor,Deleted,false,false,1,1,,,Deleted,false,false,,1,1
80130,,,,0,Agent Sensors,AgentSensor,Group,false,false,11,64,,,Group,false,false,,1,1
80140,,,,0,Agent Sensors,AgentSensor,Name,false,false,11,128,,,Name,false,false,,1,1
80150,,,,0,Agent Sensors,AgentSensor,Document_ID,false,false,11,64,,,Widget library (document) ID,false,false,,1,1
80160,,,,0,Agent Sensors,AgentSensor,Widget_Name,false,false,11,255,,,Widget name,false,false,,1,1
80170,,,,0,Agent Sensors,AgentSensor,Container_Item_ID,false,false,11,64,,,Container item ID,false,false,,1,1
80180,,,,0,Agent Sensors,AgentSensor,Params,false,false,11,255,,,Parameters,false,false,,1,1
80190,,,,0,Agent Sensors,AgentSensor,Visibility,false,false,11,32,,,Visibility,false,false,,1,1
80200,,,,0,Agent Sensors,AgentSensor,DataType,false,false,11,32,,,Data type,false,false,,1,1
80210,,,,0,External data,ExternalData,DataID,false,false,11,255,,,DataID,false,false,,1,1
80220,,,,0,External data,ExternalData,Index,false,false,6,1,,,Index,false,false,,1,1
80230,,,,0,External data,ExternalData,Offset,false,false,6,1,,,Offset,false,false,,1,1
80240,,,,0,External data,ExternalData,HashID,false,false,11,9,,,HashID,false,false,,1,1
80250,,,,0,External data,ExternalData,FieldID_Length,false,false,6,1,,,FieldID Length,false,false,,1,1
80260,,,,0,External data,ExternalData,FieldID,false,false,11,255,,,FieldID,false,false,,1,1
80270,,,,0,External data,ExternalData,Key_Length,false,false,6,1,,,Key Length,false,false,,1,1
80280,,,,0,External data,ExternalData,Key,false,false,11,255,,,Key,false,false,,1,1
80290,,,,0,External data,ExternalData,Data_Length,false,false,6,1,,,Data Length,false,false,,1,1
80300,,,,0,External data,ExternalData,Data,false,false,11,255,,,Data,false,false,,1,1
80310,,,,0,Mashup recipes,Mashup,ID,false,false,11,64,,,ID,false,false,,1,1
80320,,,,0,Mashup recipes,Mashup,Virtual_Index,false,false,6,1,,,Virtual Index,false,false,,1,1
80330,,,,0,Mashup recipes,Mashup,Enabled,false,false,1,1,,,Enabled,false,false,,1,1
80340,,,,0,Mashup recipes,Mashup,Mashup_Type,false,false,6,1,,,Mashup Type,false,false,,1,1
80350,,,,0,Mashup recipes,Mashup,Driver,false,false,11,64,,,Driver,false,false,,1,1
80360,,,,0,Mashup recipes,Mashup,Driver_Params,false,false,11,255,,,Driver Params,false,false,,1,1
80370,,,,0,Mashup recipes,Mashup,Orientation,false,false,6,1,,,Orientation,false,false,,1,1
80380,,,,0,Mashup recipes,Mashup,Key_Fields,false,false,11,255,,,Key Fields,false,false,,1,1
80390,,,,0,Mashup recipes,Mashup,Include_Fields,false,false,11,255,,,Include Fields,false,false,,1,1
80400,,,,0,Mashup recipes,Mashup,Alias_Fields,false,false,11,255,,,Alias Fields,false,false,,1,1
80410,,,,0,Mashup recipes,Mashup,Source_Filter,false,false,11,255,,,Source Filter,false,false,,1,1
80420,,,,0,Mashup recipes,Mashup,Merge_New_Records,false,false,1,1,,,Merge New Records,false,false,,1,1
80430,,,,0,Mashup recipes,Mashup,Merge_New_Records_Only,false,false,1,1,,,Merge New Records Only,false,false,,1,1
80440,,,,0,Mashup recipes,Mashup,Merge_Destination_Filter,false,false,11,255,,,Merge Destination Filter,false,false,,1,1
80450,,,,0,Mashup recipes,Mashup,Set_Type,false,false,6,1,,,Set Type,false,false,,1,1
80460,,,,0,Mashup recipes,Mashup,Set_Name,false,false,11,64,,,Set Name,false,false,,1,1
80470,,,,0,Mashup recipes,Mashup,Set_Start,false,false,11,255,,,Set Start,false,false,,1,1
80480,,,,0,Mashup recipes,Mashup,Set_End,false,false,11,255,,,Set End,false,false,,1,1
80490,,,,0,Mashup recipes,Mashup,Set_Increment,false,false,11,255,,,Set Increment,false,false,,1,1
80500,,,,0,Mashup recipes,Mashup,Set_Pattern,false,false,11,64,,,Set Pattern,false,false,,1,1
80510,,,,0,Mashup recipes,Mashup,Set_Collection,false,false,11,64,,,Set Collection,false,false,,1,1
80520,,,,0,Mashup recipes,Mashup,Set_Collection_Option,false,false,6,1,,,Set Collection Option,false,false,,1,1
80530,,,,0,Mashup recipes,Mashup,Set_Filter,false,false,11,255,,,Set Filter,false,false,,1,1
80540,,,,0,MLS listings,MLSListing,MLS_No,false,false,6,1,,,MLS No,false,false,,1,1
80550,,,,0,MLS listings,MLSListing,Class,false,false,11,32,,,Class,false,false,,1,1
80560,,,,0,MLS listings,MLSListing,Geo_Code,false,false,11,18,,,Geo Code,false,false,,1,1
80570,,,,0,MLS listings,MLSListing,Lst_Date,false,false,13,1,,,Lst Date,false,false,,1,1
80580,,,,0,MLS listings,MLSListing,Features,false,false,11,4096,,,Features,false,false,,1,1
80590,,,,0,MLS listings,MLSListing,Picture1,false,false,11,255,,,Picture 1,false,false,,1,1
80600,,,,0,MLS listings,MLSListing,Picture2,false,false,11,255,,,Picture 2,false,false,,1,1
80610,,,,0,MLS listings,MLSListing,Picture3,false,false,11,255,,,Picture 3,false,false,,1,1
80620,,,,0,MLS listings,MLSListing,Picture4,false,false,11,255,,,Picture 4,false,false,,1,1
80630,,,,0,MLS listings,MLSListing,Picture5,false,false,11,255,,,Picture 5,false,false,,1,1
80640,,,,0,MLS listings,MLSListing,Picture6,false,false,11,255,,,Picture 6,false,false,,1,1
80650,,,,0,MLS listings,MLSListing,Picture7,false,false,11,255,,,Picture 7,false,false,,1,1
80660,,,,0,MLS listings,MLSListing,Picture8,false,false,11,255,,,Picture 8,false,false,,1,1
80670,,,,0,Widget target device,WidgetTargetDevice,Widget_ID,false,false,11,255,,,DocumentID_WidgetName,false,false,,1,1
80680,,,,0,Widget target device,WidgetTargetDevice,Target_Device,false,false,11,32,,,Target device (Mobile or Desktop),false,false,,1,1
80690,,,,0,Ravalli CAMA shapefile attributes,RavalliCamaShapefileDbf,GeoCode,false,false,11,18,,,Geocode,false,false,,1,1
80700,,,,0,Ravalli CAMA NAD83 coordinates,RavalliCamaNAD83,GeoCode,false,false,11,18,,,Geocode,false,false,,1,1
80710,,,,0,Ravalli CAMA NAD83 coordinates,RavalliCamaNAD83,Cama_NAD83_NumPoints,false,false,6,1,,,Points,false,false,,1,1
80720,,,,0,Ravalli CAMA NAD83 coordinates,RavalliCamaNAD83,Cama_NAD83_Center_Latitude,false,false,9,1,,,Center latitude,false,false,,1,1
80730,,,,0,Ravalli CAMA NAD83 coordinates,RavalliCamaNAD83,Cama_NAD83_Center_Longitude,false,false,9,1,,,Center longitude,false,false,,1,1
80740,,,,0,Ravalli CAMA NAD83 coordinates,RavalliCamaNAD83,Cama_NAD83_Latitude,false,false,8,40,,,Latitude,false,false,,1,1
80750,,,,0,Ravalli CAMA NAD83 coordinates,RavalliCamaNAD83,Cama_NAD83_Longitude,false,false,8,40,,,Longitude,false,false,,1,1
60000,,,,0,Search,SearchDialog,$Search,false,true,11,255,,,Find,false,false,,1,1
60100,,,,0,Select a file,CommonSelectFile,$CommonSelectFileName,false,true,11,1024,,,File name,false,false,,1,1
60200,,,,0,Create a default dialog,Create_Default_Dialog,$CreateDefaultDialogStructure,false,true,11,255,,,Structure ID,false,false,,1,1
60300,,,,0,Playlist - Add Files,Playlist - Add Files,$PlaylistDirectory,false,true,11,1024,,,Directory,false,false,,1,1
60310,,,,0,Playlist - Add Files,Playlist - Add Files,$PlaylistExtensions,false,true,11,255,,,Extensions,false,false,,1,1
60400,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_FileName,false,true,11,1024,,,File or directory,false,false,,1,1
60410,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_StructureName,false,true,11,255,,,Structure name,false,false,,1,1
60420,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_Delimiter,false,true,11,2,,,Delimiter,false,false,,1,1
60430,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_CreateDriver,false,true,1,1,,,Add a driver to the package drivers,false,false,,1,1
60500,,,,0,Driver information,DriverInformationDialog,$DriverInformationTitle,false,true,11,255,,,Driver,false,false,,1,1
60510,,,,0,Driver information,DriverInformationDialog,$DriverInformation,false,true,11,4096,,,Information,false,false,,1,1
60800,,,,0,Views,Aspect_Common_Views,View_Type,false,false,11,4,,,View type (3 a table display),false,false,,1,1
60810,,,,0,Views,Aspect_Common_Views,Target,false,false,11,255,,,Driver,false,false,,1,1
60820,,,,0,Views,Aspect_Common_Views,Display_Name,false,false,11,255,,,Display,false,false,,1,1
60830,,,,0,Views,Aspect_Common_Views,Description,false,false,11,255,,,Description,false,false,,1,1,,,,,false,,,false,0,0,true
60900,,,,0,GreenLight UI views,Greenlight_UI_View,ID,false,false,11,255,,,View ID,false,false,,1,1
60910,,,,0,GreenLight UI views,Greenlight_UI_View,Description,false,false,11,255,,,Description,false,false,,1,1
60920,,,,0,GreenLight UI views,Greenlight_UI_View,Params,false,false,11,1024,,,Parameters,false,false,,1,1
60930,,,,0,GreenLight UI views,Greenlight_UI_View,Enable_Caching,false,false,1,1,,,Enable caching,false,false,,1,1
60940,,,,0,GreenLight UI views,Greenlight_UI_View,State_Expression,false,false,11,1024,,,State expression,false,false,,1,1
60950,,,,0,GreenLight UI views,Greenlight_UI_View,Cache_State_Expression,false,false,11,1024,,,Cache state expression,false,false,,1,1
60960,,,,0,GreenLight UI views,Greenlight_UI_View,IsDimensionalView,false,false,1,1,,,Dimensional view,false,false,,1,1
90000,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_Number,false,false,6,1,,,Resource Number,false,false,,0,0
90010,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_Package,false,false,11,20,,,Resource Package,false,false,,0,0
90020,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_File,false,false,11,20,,,Resource File,false,false,,0,0
90030,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_Line,false,false,11,20,,,Resource Line,false,false,,0,0
90040,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_Disabled,false,false,1,1,,,Resource Disabled,false,false,,0,0
90050,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_Used,false,false,1,1,,,Resource Used,false,false,,0,0
90060,,,,0,Displays,Aspect_Displays,Aspect_Displays_Columns_Visible,false,false,1,1,,,Show,false,false,,1,1
90070,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_Description,false,false,11,60,,,Resource Description,false,false,,0,0
90080,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_IsDefault,false,false,1,1,,,Resource IsDefault,false,false,,0,0
90090,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_DriverID,false,false,11,60,,,Resource DriverID,false,false,,0,0
90100,,,,0,Displays,Aspect_Displays,Aspect_Displays_Resource_FilterID,false,false,11,60,,,Resource FilterID,false,false,,0,0
90110,,,,0,Displays,Aspect_Displays,Aspect_Displays_Columns_Structure_FieldID,false,false,11,80,,,Field,false,false,,1,0
90120,,,,0,Displays,Aspect_Displays,Aspect_Displays_Columns_Sort,false,false,1,4,,,Columns Sort,false,false,,0,0
90130,,,,0,Displays,Aspect_Displays,Aspect_Displays_Columns_Sort_Order,false,false,6,1,,,Columns Sort Order,false,false,,0,0
90140,,,,0,Displays,Aspect_Displays,Aspect_Displays_Columns_Align,false,false,6,1,,,Columns Align,false,false,,0,0
90150,,,,0,Displays,Aspect_Displays,Aspect_Displays_Columns_Decimals,false,false,6,1,,,Columns Decimals,false,false,,0,0
90160,,,,0,Displays,Aspect_Displays,Aspect_Displays_Filter_Operator_1,false,false,6,1,,,Filter Operator 1,false,false,,0,0
90170,,,,0,Displays,Aspect_Displays,Aspect_Displays_Filter_Value_1,false,false,11,60,,,Filter Value 1,false,false,,0,0
90180,,,,0,Displays,Aspect_Displays,Aspect_Displays_Filter_Comparator,false,false,6,1,,,Filter Comparator,false,false,,0,0
90190,,,,0,Displays,Aspect_Displays,Aspect_Displays_Filter_Operator_2,false,false,6,1,,,Filter Operator 2,false,false,,0,0
90200,,,,0,Displays,Aspect_Displays,Aspect_Displays_Filter_Value_2,false,false,11,60,,,Filter Value 2,false,false,,0,0
90210,,,,0,Displays,Aspect_Displays,Aspect_Displays_Subtotals_Subtotal,false,false,1,6,,,Subtotals Subtotal,false,false,,0,0
90220,,,,0,Displays,Aspect_Displays,Aspect_Displays_Subtotals_Type,false,false,6,6,,,Subtotals Type,false,false,,0,0
90230,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Window,false,false,6,6,,,Table Window,false,false,,0,0
90240,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Window_Options,false,false,1,3,,,Table Window Options,false,false,,0,0
90250,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Selection_Mode,false,false,6,1,,,Table Selection Mode,false,false,,0,0
90260,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Options,false,false,1,6,,,Table Options,false,false,,0,0
90270,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Colors,false,false,6,4,,,Table Colors,false,false,,0,0
90280,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Grid_Lines,false,false,1,2,,,Table Grid Lines,false,false,,0,0
90290,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Grid,false,false,6,3,,,Table Grid,false,false,,0,0
90300,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Single_Cell_Select,false,false,1,1,,,Table Single Cell Select,false,false,,0,0
90310,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_MenuID,false,false,11,60,,,Table MenuID,false,false,,0,0
90320,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Top_ToolbarID,false,false,11,60,,,Table Top ToolbarID,false,false,,0,0
90330,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Bottom_ToolbarID,false,false,11,60,,,Table Bottom ToolbarID,false,false,,0,0
90340,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Font_Name,false,false,11,40,,,Table Font Name,false,false,,0,0
90350,,,,0,Displays,Aspect_Displays,Aspect_Displays_Table_Font_And_Subtotal_Colors,false,false,6,6,,,Table Font And Subtotal Colors,false,false,,0,0
90360,,,,0,Displays,Aspect_Displays,Aspect_Displays_Subtotal_Font_Name,false,false,11,40,,,Subtotal Font Name,false,false,,0,0
90370,,,,0,Displays,Aspect_Displays,Aspect_Displays_Subtotal_Font_And_Tree_Colors,false,false,6,6,,,Subtotal Font And Tree Colors,false,false,,0,0
90380,,,,0,Displays,Aspect_Displays,Aspect_Displays_Tree_Font_Name,false,false,11,40,,,Tree Font Name,false,false,,0,0
90390,,,,0,Displays,Aspect_Displays,Aspect_Displays_Tree_Font_And_Header_Colors,false,false,6,4,,,Tree Font And Header Colors,false,false,,0,0
90400,,,,0,Displays,Aspect_Displays,Aspect_Displays_Header_Font_Name,false,false,11,40,,,Header Font Name,false,false,,0,0
90410,,,,0,Displays,Aspect_Displays,Aspect_Displays_Header_Font,false,false,6,2,,,Header Font,false,false,,0,0
90420,,,,0,Displays,Aspect_Displays,Aspect_Displays_Advanced_Filter,false,false,11,255,,,Advanced Filter,false,false,,0,0
90430,,,,0,Displays,Aspect_Displays,Aspect_Displays_Show_Totals,false,false,1,21,,,Show Totals,false,false,,0,0
90440,,,,0,Display options,Aspect_Displays_Dialog,$SelveLiaDisplayName,true,true,11,60,,Aspect_Display_Names,Display,false,false,"(Aspect_Displays_Resource_Used) and (Aspect_Displays_Resource_DriverID=GetTokenValue("$SelveLiaFileID"))",1,1
90450,,,,0,Replace,ReplaceDialog,$Search,false,true,11,255,,,Find,false,false,,1,1
90460,,,,0,Replace,ReplaceDialog,$Replace,false,true,11,255,,,Replace with,false,false,,1,1
95000,,,,0,Save display as,Aspect_Displays_SaveAs,$SaveDisplayAs,false,true,11,60,,,Name,false,false,,1,1
91000,,,,0,Transports,AspectTransport,used,false,false,1,1,,,Used,false,false,,1,1,,,,,false,true
91010,,,,0,Transports,AspectTransport,Enabled,false,false,1,1,,,Enabled,false,false,,1,1,,,,,false,true
91020,,,,0,Transports,AspectTransport,ID,false,false,11,64,,,Transport,false,false,,1,1
91030,,,,0,Transports,AspectTransport,Description,false,false,11,255,,,Description,false,false,,1,1
91040,,,,0,Transports,AspectTransport,TransportMethod,false,false,6,1,,,Method (1 copy; 2 merge; 3 zip; 5 FTP send; 6 FTP receive; 10 e-mail; 12 text export; 13 send to the Aspect server; 14 receive from the Aspect server; 15 send to the document library),false,false,,1,1
91050,,,,0,Transports,AspectTransport,Source,false,false,11,255,,,Source files (; between them),false,false,,1,1
91060,,,,0,Transports,AspectTransport,Exclude,false,false,11,255,,,Files left out,false,false,,1,1
91070,,,,0,Transports,AspectTransport,Destination,false,false,11,255,,,Destination (file; folder; FTP file or e-mail addresses),false,false,,1,1
91080,,,,0,Transports,AspectTransport,RecurseDirectories,false,false,1,1,,,Include subfolders,false,false,,1,1
91090,,,,0,Transports,AspectTransport,Move,false,false,1,1,,,Delete the source after copying,false,false,,1,1
91100,,,,0,Transports,AspectTransport,Append,false,false,1,1,,,Append,false,false,,1,1
91110,,,,0,Transports,AspectTransport,TransportOverwriteOptions,false,false,6,1,,,Overwrite options,false,false,,1,1
91120,,,,0,Transports,AspectTransport,SrcPassword,false,false,11,64,,,Source password,false,false,,1,1
91130,,,,0,Transports,AspectTransport,DestPassword,false,false,11,64,,,Destination password,false,false,,1,1
91140,,,,0,Transports,AspectTransport,ZipIncludePaths,false,false,1,1,,,Keep paths in the archive,false,false,,1,1
91150,,,,0,Transports,AspectTransport,ZipBaseDirectory,false,false,11,255,,,Archive base folder,false,false,,1,1
91160,,,,0,Transports,AspectTransport,FTPAccount,false,false,11,80,,,FTP account,false,false,,1,1
91170,,,,0,Transports,AspectTransport,FTPHost,false,false,11,80,,,FTP host,false,false,,1,1
91180,,,,0,Transports,AspectTransport,FTPUserName,false,false,11,64,,,FTP user,false,false,,1,1
91190,,,,0,Transports,AspectTransport,FTPPassword,false,false,11,64,,,FTP password,false,false,,1,1
91200,,,,0,Transports,AspectTransport,FTPPassive,false,false,1,1,,,FTP passive mode,false,false,,1,1
91210,,,,0,Transports,AspectTransport,EmailAccount,false,false,11,80,,,E-mail account,false,false,,1,1
91220,,,,0,Transports,AspectTransport,EmailSubject,false,false,11,255,,,E-mail subject,false,false,,1,1
91230,,,,0,Transports,AspectTransport,EmailBody,false,false,11,255,,,E-mail text,false,false,,1,1
91240,,,,0,Transports,AspectTransport,EmailBodyFileName,false,false,11,255,,,E-mail text file,false,false,,1,1
91250,,,,0,Transports,AspectTransport,ExecScriptBefore,false,false,11,64,,,Script before,false,false,,1,1
91260,,,,0,Transports,AspectTransport,ExecScriptBeforeArgs,false,false,11,255,,,Script before arguments (| between them),false,false,,1,1
91270,,,,0,Transports,AspectTransport,ExecScriptAfter,false,false,11,64,,,Script after,false,false,,1,1
91280,,,,0,Transports,AspectTransport,ExecScriptAfterArgs,false,false,11,255,,,Script after arguments (| between them),false,false,,1,1
91290,,,,0,Transports,AspectTransport,MergeSourceFilter,false,false,11,255,,,Merge source filter,false,false,,1,1
91300,,,,0,Transports,AspectTransport,MergeDestFilter,false,false,11,255,,,Merge destination filter,false,false,,1,1
91310,,,,0,Transports,AspectTransport,MergeKeyFields,false,false,11,255,,,Merge key fields,false,false,,1,1
91320,,,,0,Transports,AspectTransport,MergeFieldsToMerge,false,false,11,255,,,Fields to merge,false,false,,1,1
91330,,,,0,Transports,AspectTransport,MergeAliasFields,false,false,11,255,,,Merge alias fields,false,false,,1,1
91340,,,,0,Transports,AspectTransport,AsciiDelimiter,false,false,6,1,,,Export delimiter,false,false,,1,1
91350,,,,0,Transports,AspectTransport,ExportStructure,false,false,11,64,,,Export structure,false,false,,1,1
91360,,,,0,Transports,AspectTransport,ExportFieldDescriptions,false,false,1,1,,,Export field descriptions,false,false,,1,1
91370,,,,0,Transports,AspectTransport,ExportFieldIDs,false,false,1,1,,,Export field IDs,false,false,,1,1
91380,,,,0,Transports,AspectTransport,ExportFieldDataTypes,false,false,1,1,,,Export field types,false,false,,1,1
91390,,,,0,Transports,AspectTransport,ExportVirtualFields,false,false,1,1,,,Export virtual fields,false,false,,1,1
91400,,,,0,Transports,AspectTransport,Maximum_Attempts,false,false,6,1,,,Attempts at most,false,false,,1,1,,,,,false,1
91410,,,,0,Transports,AspectTransport,Hours_Between_Attempts,false,false,6,1,,,Hours between attempts,false,false,,1,1
91420,,,,0,Transports,AspectTransport,Minutes_Between_Attempts,false,false,6,1,,,Minutes between attempts,false,false,,1,1
91430,,,,0,Transports,AspectTransport,Delete_Source_After_Execute,false,false,1,1,,,Delete queued files after the transport,false,false,,1,1
91440,,,,0,Transports,AspectTransport,isLibraryDocument,false,false,1,1,,,Library document,false,false,,1,1
91450,,,,0,Transports,AspectTransport,Library_Client_ID,false,false,11,64,,,Library client,false,false,,1,1
91460,,,,0,Transports,AspectTransport,Aspect_Server,false,false,11,80,,,Server,false,false,,1,1
91470,,,,0,Transport queue,Aspect_Transport_Queue,.,false,false,17,1,AspectTransport,,Transport,false,false,,1,1
91480,,,,0,Transport queue,Aspect_Transport_Queue,TransportID,false,false,11,24,,,Queue ID,false,false,,1,1,,,,,false,round(random(0)*1000000000)
91490,,,,0,Transport queue,Aspect_Transport_Queue,Time_Queued,false,false,13,1,,,Queued,false,false,,1,1,,,,,false,dateserial(false)
91500,,,,0,Transport queue,Aspect_Transport_Queue,Attempts_Made,false,false,6,1,,,Attempts made,false,false,,1,1
91510,,,,0,Transport queue,Aspect_Transport_Queue,Time_Of_Last_Attempt,false,false,13,1,,,Last attempt,false,false,,1,1
91520,,,,0,Transport queue,Aspect_Transport_Queue,Result,false,false,6,1,,,Result (0 pending; 1 success; 2 fail; 3 expired; 4 cancelled),false,false,,1,1
91530,,,,0,Transport queue,Aspect_Transport_Queue,FtpTransferDuration,false,false,6,1,,,FTP transfer seconds,false,false,,1,1
91540,,,,0,Transport queue,Aspect_Transport_Queue,Message,false,false,11,255,,,Messages,false,false,,1,1
91550,,,,0,Transports,AspectTransport,VirtualIndex,false,false,6,1,,,Order,false,false,,1,1
93000,,,,0,Agent status,AgentStatus,Deleted,false,false,1,1,,,Deleted,false,false,,1,1
93010,,,,0,Agent status,AgentStatus,HashID,false,false,11,64,,,Customer hash ID,false,false,,1,1
93020,,,,0,Agent status,AgentStatus,DocumentID,false,false,11,64,,,Widget library (document) ID,false,false,,1,1
93030,,,,0,Agent status,AgentStatus,Widget,false,false,11,128,,,Widget,false,false,,1,1
93040,,,,0,Agent status,AgentStatus,ElapsedTime,false,false,6,1,,,Elapsed time,false,false,,1,1
93050,,,,0,Agent status,AgentStatus,PageArgs,false,false,11,255,,,Page arguments,false,false,,1,1
93060,,,,0,Agent status,AgentStatus,Success_Node_ID,false,false,11,64,,,Success node,false,false,,1,1
93070,,,,0,Agent status,AgentStatus,Success_Node_Comment,false,false,11,255,,,Success node comment,false,false,,1,1
93080,,,,0,Agent status,AgentStatus,Success_Node_Time,false,false,13,1,,,Success node time,false,false,,1,1
93090,,,,0,Agent status,AgentStatus,Success_Node_Data,false,false,11,255,,,Success node data,false,false,,1,1
93100,,,,0,Agent status,AgentStatus,Fail_Node_ID,false,false,11,64,,,Fail node,false,false,,1,1
93110,,,,0,Agent status,AgentStatus,Fail_Node_Comment,false,false,11,255,,,Fail node comment,false,false,,1,1
93120,,,,0,Agent status,AgentStatus,Fail_Node_Time,false,false,13,1,,,Fail node time,false,false,,1,1
93130,,,,0,Agent status,AgentStatus,Fail_Node_Data,false,false,11,255,,,Fail node data,false,false,,1,1
93140,,,,0,Agent status,AgentStatus,Other_Node_ID,false,false,11,64,,,Other node,false,false,,1,1
93150,,,,0,Agent status,AgentStatus,Other_Node_Comment,false,false,11,255,,,Other node comment,false,false,,1,1
93160,,,,0,Agent status,AgentStatus,Other_Node_Time,false,false,13,1,,,Other node time,false,false,,1,1
93170,,,,0,Agent status,AgentStatus,Other_Node_Data,false,false,11,255,,,Other node data,false,false,,1,1
93180,,,,0,Agent status,AgentStatus,ID,false,false,11,255,,,Customer + document + widget,true,true,HashID+DocumentID+Widget,1,0
93190,,,,0,Agent status reports,AgentStatusLog,HashID,false,false,11,64,,,Customer hash ID,false,false,,1,1
93200,,,,0,Agent status reports,AgentStatusLog,DocumentID,false,false,11,64,,,Widget library (document) ID,false,false,,1,1
93210,,,,0,Agent status reports,AgentStatusLog,Widget,false,false,11,128,,,Widget,false,false,,1,1
93220,,,,0,Agent status reports,AgentStatusLog,Time,false,false,13,1,,,Time,false,false,,1,1
93230,,,,0,Agent status reports,AgentStatusLog,NodeID,false,false,11,64,,,Node,false,false,,1,1
93240,,,,0,Agent status reports,AgentStatusLog,Terminate_Type,false,false,6,1,,,Termination (0 success 1 failure else other),false,false,,1,1
93250,,,,0,Agent status reports,AgentStatusLog,Node_Comment,false,false,11,255,,,Node comment,false,false,,1,1
93260,,,,0,Agent status reports,AgentStatusLog,Node_Data,false,false,11,255,,,Node data,false,false,,1,1
93270,,,,0,Agent status reports,AgentStatusLog,ElapsedTime,false,false,6,1,,,Elapsed time,false,false,,1,1
93280,,,,0,Agent status reports,AgentStatusLog,PageArgs,false,false,11,255,,,Page arguments,false,false,,1,1
93290,,,,0,Agent status reports,AgentStatusLog,Report_To_Server,false,false,1,1,,,Report to the server,false,false,,1,1
93300,,,,0,Agent status reports,AgentStatusLog,Report_To_Server_Attempts,false,false,6,1,,,Attempts to report,false,false,,1,1
93310,,,,0,Agent status reports,AgentStatusLog,Time_Reported_To_Server,false,false,13,1,,,Time reported to the server (1970 until reported),false,false,,1,1,,,,,false,"parsedate("01-01-1970","MM-dd-yyyy")"
93320,,,,0,Agent status reports,AgentStatusLog,Do_Report_To_Server,false,false,1,1,,,Still to report,true,true,Report_To_Server and year(Time_Reported_To_Server)<1971,1,0
93330,,,,0,Agent status reports,AgentStatusLog,Data_for_Report_To_Server,false,false,11,1024,,,Report arguments,true,true,""CustomerID="+HashID+"&AgentDocID="+DocumentID+"&AgentName="+tokenize(Widget,true)+"&NodeID="+NodeID+"&TermType="+Terminate_Type+"&Comment="+tokenize(Node_Comment,true)+"&ElapsedTime="+ElapsedTime+"&PArgs="+tokenize(replaceText(PageArgs,"&","~"),true)+"&NodeData="+tokenize(Node_Data,true)",1,0
93340,,,,0,POS sales export,POS_Generic_Sales_Export,Date,false,false,10,1,,,Date,false,false,,1,1
93350,,,,0,POS sales export,POS_Generic_Sales_Export,FieldID,false,false,11,40,,,Sales field (an item ID: that item sold),false,false,,1,1
93360,,,,0,POS sales export,POS_Generic_Sales_Export,Total,false,false,9,1,,,Total of the selection over the dates,true,true,"lookup("POS_Generic_Daily_Sales_"+#Selection+"_by_Field",FieldID,16,"StoreID="+#CustomerID+"|DateFrom="+#DateFrom+"|DateTo="+#DateTo)",1,0
94000,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_Account,false,true,11,255,,,Account (none: the token Aspect_Mail_Gateway_Account),false,false,,1,1
94010,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_To,false,true,11,1024,,,To,false,false,,1,1
94020,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_CC,false,true,11,1024,,,CC,false,false,,1,1
94030,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_BCC,false,true,11,1024,,,BCC,false,false,,1,1
94040,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_Subject,false,true,11,255,,,Subject,false,false,,1,1
94050,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_Body,false,true,11,4096,,,Message,false,false,,1,1
99300,,,,0,Library history,Library_History,Time,false,false,13,1,,,Time,false,false,,1,1,,,,,false,dateserial(false)
99310,,,,0,Library history,Library_History,HistoryType,false,false,6,1,,,Type (10 copy; 8 FTP send; 7 e-mail; 9 library),false,false,,1,1
99320,,,,0,Library history,Library_History,DocumentID,false,false,11,64,,,Document (transport) ID,false,false,,1,1
99330,,,,0,Library history,Library_History,Description,false,false,11,255,,,Description and result,false,false,,1,1
