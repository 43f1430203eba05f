10,,,,0,Aspect_Core_Main_Menu,&Jobs,Run the jobs &script,false,Jobs_Run_Script,true,false,true,false,Default,0,0,0
20,,,,0,Aspect_Core_Main_Menu,&Jobs,&Prices,false,Jobs_Open_Prices,true,false,true,false,Default,0,0,0
90000,,,,0,Aspect_Core_Main_Menu,&Jobs,&Items,false,Jobs_Open_Items,true,false,true,false,Default,0,0,0
90010,,,,0,Aspect_Core_Main_Menu,&Jobs,&Write items,false,Jobs_Write_Items,true,false,true,false,Default,0,0,0
98000,,,,0,Aspect_Core_Main_Menu,&Jobs,Who is,false,Jobs_WhoIs,true,false,true,false,Default,0,0,0
98010,,,,0,Aspect_Core_Main_Menu,&Jobs,Map,false,Jobs_Map,true,false,true,false,Default,0,0,0
98020,,,,0,Aspect_Core_Main_Menu,&Jobs,Send mail,false,Jobs_Send_Mail,true,false,true,false,Default,0,0,0
98030,,,,0,Aspect_Core_Main_Menu,&Jobs,Places,false,Jobs_Open_Places,true,false,true,false,Default,0,0,0
98040,,,,0,Aspect_Core_Main_Menu,&Jobs,Append a place,false,Jobs_Append_Place,true,false,true,false,Default,0,0,0
98050,,,,0,Aspect_Core_Main_Menu,&Jobs,Import MLS,false,Jobs_Import_Mls,true,false,true,false,Default,0,0,0
96000,,,,0,Aspect_Core_Main_Menu,&Jobs,S&ums,false,Jobs_Open_Sums,true,false,true,false,Default,0,0,0
99100,,,,0,Aspect_Core_Main_Menu,&Jobs,Transport queue,false,Jobs_Open_Transport_Queue,true,false,true,false,Default,0,0,0
