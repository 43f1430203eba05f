1,,,,0,; Dialogs, one row a control: Desc (the first row's is the title), DialogID, ControlID (a field of the driver, or any name), X, Y, W, H,
2,,,,0,; ControlType (1 label, 2 text, 3 check box, 10 button, 20 ok, 21 cancel), Label, Mnemonic, -, DriverID, Icon, ShowText, Tip, ... ActionID (field 70)
100,,,,0,Local preferences,LocalPreferences,HomeDirectoryLabel,10,10,150,24,1,Home directory,,,,,true
110,,,,0,Local preferences,LocalPreferences,HomeDirectory,170,10,340,24,2,,,,,,true
120,,,,0,Local preferences,LocalPreferences,PromptForHomeDirectory,170,40,340,24,3,Ask for the home directory at start,,,,,true
130,,,,0,Local preferences,LocalPreferences,AutoUpdatePackageList,170,64,340,24,3,Update the package list automatically,,,,,true
140,,,,0,Local preferences,LocalPreferences,RunInSystemTray,170,88,340,24,3,Run in the system tray,,,,,true
150,,,,0,Local preferences,LocalPreferences,CloseConsoleAfterLoading,170,112,340,24,3,Close the console after loading,,,,,true
160,,,,0,Local preferences,LocalPreferences,VerboseMode,170,136,340,24,3,Verbose messages,,,,,true
170,,,,0,Local preferences,LocalPreferences,AllowMultipleInstances,170,160,340,24,3,Allow more than one instance,,,,,true
180,,,,0,Local preferences,LocalPreferences,Start_Automatically,170,184,340,24,3,Start automatically,,,,,true
190,,,,0,Local preferences,LocalPreferences,Start_Minimized,170,208,340,24,3,Start minimized,,,,,true
200,,,,0,Local preferences,LocalPreferences,DefaultTextEditorLabel,10,240,150,24,1,Text editor,,,,,true
210,,,,0,Local preferences,LocalPreferences,DefaultTextEditor,170,240,340,24,2,,,,,,true
220,,,,0,Local preferences,LocalPreferences,DefaultHtmlEditorLabel,10,270,150,24,1,HTML editor,,,,,true
230,,,,0,Local preferences,LocalPreferences,DefaultHtmlEditor,170,270,340,24,2,,,,,,true
240,,,,0,Local preferences,LocalPreferences,DefaultNavigatorLabel,10,300,150,24,1,Desktop driver,,,,,true
250,,,,0,Local preferences,LocalPreferences,DefaultNavigator,170,300,340,24,2,,,,,,true
260,,,,0,Local preferences,LocalPreferences,Organization_NameLabel,10,330,150,24,1,Organization,,,,,true
270,,,,0,Local preferences,LocalPreferences,Organization_Name,170,330,340,24,2,,,,,,true
280,,,,0,Local preferences,LocalPreferences,Ok,330,370,85,26,20,OK,,,,,true
290,,,,0,Local preferences,LocalPreferences,Cancel,425,370,85,26,21,Cancel,,,,,true
300,,,,0,Desktop,Aspect_Core_Desktop,Welcome,20,20,400,30,1,Welcome,,,,,true,,Default,18,1
310,,,,0,Desktop,Aspect_Core_Desktop,OpenSample,20,60,180,26,10,Open sample data,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,ACTION.Aspect_Core_Open_Sample
320,,,,0,Desktop,Aspect_Core_Desktop,ShowReport,20,92,180,26,10,Show report,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,ACTION.Aspect_Core_Report
330,,,,0,Desktop,Aspect_Core_Desktop,Preferences,20,124,180,26,10,Preferences,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,DIALOG.EditLocalPreferences
400,,,,0,Loading,Aspect_Core_Loading,Loading,20,20,200,24,1,Loading...,,,,,true
7000,,,,0,Edit record wizard,EditRecordWizardOptions,Insert,20,20,200,26,10,Insert before the selected record,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,insert
7010,,,,0,Edit record wizard,EditRecordWizardOptions,Append,20,52,200,26,10,Append a new record,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,append
7020,,,,0,Edit record wizard,EditRecordWizardOptions,Edit,20,84,200,26,10,Edit the selected record,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,edit
7030,,,,0,Edit record wizard,EditRecordWizardOptions,Cancel,20,124,200,26,21,Cancel,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,
