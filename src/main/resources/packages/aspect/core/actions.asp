1,,,,0,; Actions: Description, ActionID, Accelerator, Type, DriverID, Params, Image, ToolTip, DisabledImage, Notes, DriverCmd, ScriptID,
2,,,,0,; four label and icon positions, ReportID. Types: 2 method, 3 token, 5 window, 11 close, 13 cascade, 14 tile, 15 close all,
3,,,,0,; 16 reload, 17 dialog, 28 viewer, 29 media, 38 program, 40 script, 41 report, 42 desktop
100,,,,0,Open sample data,Aspect_Core_Open_Sample,ctrl O,5,Aspect_Core_Sample,0,0,0,0
110,,,,0,Report,Aspect_Core_Report,0,41,0,0,0,0,0,,,,,,,,Aspect_Core_About
120,,,,0,Desktop,Aspect_Core_Desktop,0,42,Aspect_Common_Desktop,0,0,0,0
130,,,,0,Preferences,Aspect_Core_Preferences,0,17,EditLocalPreferences,0,0,0,0
140,,,,0,Run script,Aspect_Core_Run_Script,0,40,0,0,0,0,0,,,Aspect_Core_Hello
150,,,,0,Set token,Aspect_Core_Set_Token,0,3,0,Aspect_Core_Status=Token set from the menu,0,0,0
160,,,,0,Show console,Aspect_Core_Show_Console,0,2,0,pub.exec.showConsole("true"),0,0,0
170,,,,0,View home directory,Aspect_Core_Viewer,0,28,0,{homedir},0,0,0
180,,,,0,Play sound,Aspect_Core_Media,0,29,0,{homedir}sample.wav,0,0,0
190,,,,0,Launch program,Aspect_Core_Launch,0,38,0,"{JavaHome}/bin/java -version,,10",0,0,0
200,,,,0,Reload resources,Aspect_Core_Reload,0,16,0,0,0,0,0
210,,,,0,Exit,Aspect_Core_Exit,ctrl Q,2,0,pub.exec.closeMainWin(),0,0,0
300,,,,0,Close,Aspect_Core_Close_Window,ctrl F4,11,0,0,0,0,0
310,,,,0,Cascade,Aspect_Core_Cascade,0,13,0,0,0,0,0
320,,,,0,Tile,Aspect_Core_Tile,0,14,0,0,0,0,0
330,,,,0,Close all,Aspect_Core_Close_All,0,15,0,0,0,0,0
