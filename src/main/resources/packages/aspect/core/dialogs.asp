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
60000,,,,0,Search,SearchDialog,$SearchLabel,10,10,150,24,1,Find,,,,,true
60001,,,,0,Search,SearchDialog,$Search,170,10,330,24,2,,,,,,true
60010,,,,0,Search,SearchDialog,Ok,230,50,85,26,20,OK,,,,,true
60020,,,,0,Search,SearchDialog,Cancel,325,50,85,26,21,Cancel,,,,,true
60100,,,,0,Select a file,CommonSelectFile,$CommonSelectFileNameLabel,10,10,150,24,1,File name,,,,,true
60101,,,,0,Select a file,CommonSelectFile,$CommonSelectFileName,170,10,330,24,2,,,,,,true
60110,,,,0,Select a file,CommonSelectFile,Ok,230,50,85,26,20,OK,,,,,true
60120,,,,0,Select a file,CommonSelectFile,Cancel,325,50,85,26,21,Cancel,,,,,true
60200,,,,0,Create a default dialog,Create_Default_Dialog,$CreateDefaultDialogStructureLabel,10,10,150,24,1,Structure ID,,,,,true
60201,,,,0,Create a default dialog,Create_Default_Dialog,$CreateDefaultDialogStructure,170,10,330,24,2,,,,,,true
60210,,,,0,Create a default dialog,Create_Default_Dialog,Ok,230,50,85,26,20,OK,,,,,true
60220,,,,0,Create a default dialog,Create_Default_Dialog,Cancel,325,50,85,26,21,Cancel,,,,,true
60300,,,,0,Playlist - Add Files,Playlist - Add Files,$PlaylistDirectoryLabel,10,10,150,24,1,Directory,,,,,true
60301,,,,0,Playlist - Add Files,Playlist - Add Files,$PlaylistDirectory,170,10,330,24,2,,,,,,true
60310,,,,0,Playlist - Add Files,Playlist - Add Files,$PlaylistExtensionsLabel,10,40,150,24,1,Extensions,,,,,true
60311,,,,0,Playlist - Add Files,Playlist - Add Files,$PlaylistExtensions,170,40,330,24,2,,,,,,true,File extensions split by commas (mp3 for one)
60320,,,,0,Playlist - Add Files,Playlist - Add Files,Ok,230,80,85,26,20,OK,,,,,true
60330,,,,0,Playlist - Add Files,Playlist - Add Files,Cancel,325,80,85,26,21,Cancel,,,,,true
60400,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_FileNameLabel,10,10,150,24,1,File or directory,,,,,true
60401,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_FileName,170,10,330,24,2,,,,,,true
60410,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_StructureNameLabel,10,40,150,24,1,Structure name,,,,,true
60411,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_StructureName,170,40,330,24,2,,,,,,true
60420,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_DelimiterLabel,10,70,150,24,1,Delimiter,,,,,true
60421,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_Delimiter,170,70,330,24,2,,,,,,true,0 comma; 1 bar; 2 tab; 3 equals; 4 space; 5 tilde; 6 caret; 7 backquote
60430,,,,0,Structure from a file,InitStructFromFile,$InitStructFromFile_CreateDriver,170,100,330,24,3,Add a driver to the package drivers,,,,,true
60440,,,,0,Structure from a file,InitStructFromFile,Ok,230,140,85,26,20,OK,,,,,true
60450,,,,0,Structure from a file,InitStructFromFile,Cancel,325,140,85,26,21,Cancel,,,,,true
60500,,,,0,Driver information,DriverInformationDialog,$DriverInformationTitle,10,10,480,24,2,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60510,,,,0,Driver information,DriverInformationDialog,$DriverInformation,10,40,480,200,4,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60520,,,,0,Driver information,DriverInformationDialog,Ok,405,250,85,26,20,OK,,,,,true
60600,,,,0,Edit record wizard,EditRecordWizardDialog,Explanation,10,10,400,80,1,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,Explanation
60610,,,,0,Edit record wizard,EditRecordWizardDialog,FieldName,10,95,400,24,1,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,FieldName
60620,,,,0,Edit record wizard,EditRecordWizardDialog,Input,10,125,400,24,2,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,Input
60630,,,,0,Edit record wizard,EditRecordWizardDialog,Back,130,170,85,26,10,Back,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60640,,,,0,Edit record wizard,EditRecordWizardDialog,Next,225,170,85,26,10,Next,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,Next,,,,,,,,,,,,,,,,,,,,,,,,,,true
60650,,,,0,Edit record wizard,EditRecordWizardDialog,Cancel,320,170,85,26,21,Cancel,,,,,true
60700,,,,0,Edit record wizard,EditRecordWizardDialogRepeat,Question,10,10,400,24,1,The record is added.,,,,,true
60710,,,,0,Edit record wizard,EditRecordWizardDialogRepeat,Another,10,50,150,26,10,Add another record,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60720,,,,0,Edit record wizard,EditRecordWizardDialogRepeat,Finish,170,50,85,26,10,Finish,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60800,,,,0,Views,Aspect_Common_Views,DescriptionLabel,10,10,100,24,1,Description,,,,,true
60810,,,,0,Views,Aspect_Common_Views,Description,120,10,380,24,2,,,,,,true
60820,,,,0,Views,Aspect_Common_Views,TargetLabel,10,40,100,24,1,Driver,,,,,true
60830,,,,0,Views,Aspect_Common_Views,Target,120,40,380,24,2,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60840,,,,0,Views,Aspect_Common_Views,Display_NameLabel,10,70,100,24,1,Display,,,,,true
60850,,,,0,Views,Aspect_Common_Views,Display_Name,120,70,380,24,2,,,,,,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true
60860,,,,0,Views,Aspect_Common_Views,Ok,320,110,85,26,20,OK,,,,,true
60870,,,,0,Views,Aspect_Common_Views,Cancel,415,110,85,26,21,Cancel,,,,,true
90000,,,,0,Display options,Aspect_Displays_Dialog,DisplayLabel,10,10,100,24,1,Display,,,,,true
90010,,,,0,Display options,Aspect_Displays_Dialog,$SelveLiaDisplayName,120,10,300,24,5,,,,,,true
90020,,,,0,Display options,Aspect_Displays_Dialog,Displays_ListBoxColumns,10,44,410,200,9,,,,Driver_Displays_Columns,,true
90030,,,,0,Display options,Aspect_Displays_Dialog,Displays_ListBoxSubtotals,10,254,410,100,9,,,,Driver_Displays_Subtotals,,true
90040,,,,0,Display options,Aspect_Displays_Dialog,IDOK,240,364,85,26,20,OK,,,,,true
90050,,,,0,Display options,Aspect_Displays_Dialog,Cancel,335,364,85,26,21,Cancel,,,,,true
95000,,,,0,Display options,Aspect_Displays_Dialog,Displays_Save,10,364,85,26,10,Save,,,,,true
95010,,,,0,Display options,Aspect_Displays_Dialog,Displays_SaveAs,105,364,110,26,10,Save as,,,,,true
95020,,,,0,Save display as,Aspect_Displays_SaveAs,$SaveDisplayAsLabel,10,10,100,24,1,Name,,,,,true
95030,,,,0,Save display as,Aspect_Displays_SaveAs,$SaveDisplayAs,120,10,300,24,2,,,,,,true
95040,,,,0,Save display as,Aspect_Displays_SaveAs,Ok,240,44,85,26,20,OK,,,,,true
95050,,,,0,Save display as,Aspect_Displays_SaveAs,Cancel,335,44,85,26,21,Cancel,,,,,true
90060,,,,0,Replace,ReplaceDialog,$SearchLabel,10,10,150,24,1,Find,,,,,true
90070,,,,0,Replace,ReplaceDialog,$Search,170,10,330,24,2,,,,,,true
90080,,,,0,Replace,ReplaceDialog,$ReplaceLabel,10,40,150,24,1,Replace with,,,,,true
90090,,,,0,Replace,ReplaceDialog,$Replace,170,40,330,24,2,,,,,,true
90100,,,,0,Replace,ReplaceDialog,Ok,320,80,85,26,20,OK,,,,,true
90110,,,,0,Replace,ReplaceDialog,Cancel,415,80,85,26,21,Cancel,,,,,true
94000,,,,0,Send mail,Aspect_Common_Send_Mail,AccountLabel,10,10,100,24,1,Account,,,,,true
94010,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_Account,120,10,380,24,2,,,,,,true
94020,,,,0,Send mail,Aspect_Common_Send_Mail,ToLabel,10,40,100,24,1,To,,,,,true
94030,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_To,120,40,380,24,2,,,,,,true
94040,,,,0,Send mail,Aspect_Common_Send_Mail,CCLabel,10,70,100,24,1,CC,,,,,true
94050,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_CC,120,70,380,24,2,,,,,,true
94060,,,,0,Send mail,Aspect_Common_Send_Mail,BCCLabel,10,100,100,24,1,BCC,,,,,true
94070,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_BCC,120,100,380,24,2,,,,,,true
94080,,,,0,Send mail,Aspect_Common_Send_Mail,SubjectLabel,10,130,100,24,1,Subject,,,,,true
94090,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_Subject,120,130,380,24,2,,,,,,true
94100,,,,0,Send mail,Aspect_Common_Send_Mail,BodyLabel,10,160,100,24,1,Message,,,,,true
94110,,,,0,Send mail,Aspect_Common_Send_Mail,Aspect_Common_Send_Mail_Body,120,160,380,120,4,,,,,,true
94120,,,,0,Send mail,Aspect_Common_Send_Mail,Ok,320,295,85,26,20,OK,,,,,true
94130,,,,0,Send mail,Aspect_Common_Send_Mail,Cancel,415,295,85,26,21,Cancel,,,,,true
94200,,,,0,Desktop,Aspect_Core_Desktop,Views,20,170,300,260,16,Views,,,Aspect_Common_Views,,true
