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
