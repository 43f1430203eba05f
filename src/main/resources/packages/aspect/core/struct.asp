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
