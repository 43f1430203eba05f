10,,,,0,Run the jobs script,Jobs_Run_Script,0,40,0,0,0,0,0,,,Jobs_Main
20,,,,0,Prices,Jobs_Open_Prices,0,5,Jobs_Prices,0,0,0,0
90000,,,,0,Items,Jobs_Open_Items,0,5,Jobs_Items,0,0,0,0
90010,,,,0,Write items,Jobs_Write_Items,0,40,0,0,0,0,0,,,Jobs_Write_Items
96000,,,,0,Sums,Jobs_Open_Sums,0,5,Jobs_Sums,0,0,0,0
