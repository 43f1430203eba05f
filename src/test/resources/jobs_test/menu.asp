10,,,,0,Aspect_Core_Main_Menu,&Jobs,Run the jobs &script,false,Jobs_Run_Script,true,false,true,false,Default,0,0,0
20,,,,0,Aspect_Core_Main_Menu,&Jobs,&Prices,false,Jobs_Open_Prices,true,false,true,false,Default,0,0,0
90000,,,,0,Aspect_Core_Main_Menu,&Jobs,&Items,false,Jobs_Open_Items,true,false,true,false,Default,0,0,0
90010,,,,0,Aspect_Core_Main_Menu,&Jobs,&Write items,false,Jobs_Write_Items,true,false,true,false,Default,0,0,0
96000,,,,0,Aspect_Core_Main_Menu,&Jobs,S&ums,false,Jobs_Open_Sums,true,false,true,false,Default,0,0,0
