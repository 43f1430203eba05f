10,,,,0,Aspect_Core_Main_Menu,&Jobs,Run the jobs &script,false,Jobs_Run_Script,true,false,true,false,Default,0,0,0
20,,,,0,Aspect_Core_Main_Menu,&Jobs,&Prices,false,Jobs_Open_Prices,true,false,true,false,Default,0,0,0
