10,,,,0,Run the jobs script,Jobs_Run_Script,0,40,0,0,0,0,0,,,Jobs_Main
20,,,,0,Prices,Jobs_Open_Prices,0,5,Jobs_Prices,0,0,0,0
90000,,,,0,Items,Jobs_Open_Items,0,5,Jobs_Items,0,0,0,0
90010,,,,0,Write items,Jobs_Write_Items,0,40,0,0,0,0,0,,,Jobs_Write_Items
95100,,,,0,Load display,Jobs_Load_Display,0,31,0,0,0,0,0,,LoadDisplay
98000,,,,0,Who is,Jobs_WhoIs,0,31,0,0,0,0,0,,DriverWhoIsForRecord
98010,,,,0,Map,Jobs_Map,0,31,0,0,0,0,0,,/drarotia/common/TDraroTiaGoogleMap.class
98020,,,,0,Send mail,Jobs_Send_Mail,0,31,0,0,0,0,0,,/drarotia/common/TDraroTiaEmailSend.class
98030,,,,0,Places,Jobs_Open_Places,0,5,Jobs_Places,0,0,0,0,,
98040,,,,0,Append a place,Jobs_Append_Place,0,31,0,"Record=New,Mode=Append,Single=true",0,0,0,,/drarotia/core/TDraroTiaEditRecordWizard.class
98050,,,,0,Import MLS,Jobs_Import_Mls,0,2,0,pub.TParagon.importParagonDataThread(),0,0,0,,
96000,,,,0,Sums,Jobs_Open_Sums,0,5,Jobs_Sums,0,0,0,0
99100,,,,0,Transport queue,Jobs_Open_Transport_Queue,0,5,Aspect_Transport_Queue,0,0,0,0
