1,,,,0,; Core package settings read at start: Name=Value
10,,,,0,MainWinType=MDI
20,,,,0,MainWinTitle=Example Vendor
30,,,,0,MainWinWidth=1024
40,,,,0,MainWinHeight=768
50,,,,0,MainWinMenu=Aspect_Core_Main_Menu
