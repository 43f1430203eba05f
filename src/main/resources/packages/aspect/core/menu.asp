1,,,,0,; Menus: MenuID, MenuName, ItemName (& marks the mnemonic), Separator, ActionID, ShowIcon, CheckBox, Enabled, PushRight, Font, Size, Style, Color, Token
2,,,,0,; The Window menu also lists the open windows.
100,,,,0,Aspect_Core_Main_Menu,&File,&Open sample data,false,Aspect_Core_Open_Sample,true,false,true,false,Default,0,0,0
110,,,,0,Aspect_Core_Main_Menu,&File,&Report,false,Aspect_Core_Report,true,false,true,false,Default,0,0,0
120,,,,0,Aspect_Core_Main_Menu,&File,&Desktop,false,Aspect_Core_Desktop,true,false,true,false,Default,0,0,0
130,,,,0,Aspect_Core_Main_Menu,&File,&Preferences...,true,Aspect_Core_Preferences,true,false,true,false,Default,0,0,0
140,,,,0,Aspect_Core_Main_Menu,&File,Run &script,true,Aspect_Core_Run_Script,true,false,true,false,Default,0,0,0
150,,,,0,Aspect_Core_Main_Menu,&File,Set &token,false,Aspect_Core_Set_Token,true,false,true,false,Default,0,0,0
160,,,,0,Aspect_Core_Main_Menu,&File,Show &console,false,Aspect_Core_Show_Console,true,false,true,false,Default,0,0,0
170,,,,0,Aspect_Core_Main_Menu,&File,&View home directory,false,Aspect_Core_Viewer,true,false,true,false,Default,0,0,0
180,,,,0,Aspect_Core_Main_Menu,&File,Play soun&d,false,Aspect_Core_Media,true,false,true,false,Default,0,0,0
190,,,,0,Aspect_Core_Main_Menu,&File,&Launch program,false,Aspect_Core_Launch,true,false,true,false,Default,0,0,0
200,,,,0,Aspect_Core_Main_Menu,&File,Reload reso&urces,true,Aspect_Core_Reload,true,false,true,false,Default,0,0,0
210,,,,0,Aspect_Core_Main_Menu,&File,E&xit,true,Aspect_Core_Exit,true,false,true,false,Default,0,0,0
300,,,,0,Aspect_Core_Main_Menu,&Window,&Cascade,false,Aspect_Core_Cascade,true,false,true,false,Default,0,0,0
310,,,,0,Aspect_Core_Main_Menu,&Window,&Tile,false,Aspect_Core_Tile,true,false,true,false,Default,0,0,0
320,,,,0,Aspect_Core_Main_Menu,&Window,C&lose,false,Aspect_Core_Close_Window,true,false,true,false,Default,0,0,0
330,,,,0,Aspect_Core_Main_Menu,&Window,Close &all,false,Aspect_Core_Close_All,true,false,true,false,Default,0,0,0
93000,,,,0,SystemTrayMenu,Tray,Show console,false,Aspect_Core_Show_Console,true,false,true,false,Default,0,0,0
93010,,,,0,SystemTrayMenu,Tray,_shutdown,true,Aspect_Core_Exit,true,false,true,false,Default,0,0,0
