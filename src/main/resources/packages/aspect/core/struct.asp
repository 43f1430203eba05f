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
