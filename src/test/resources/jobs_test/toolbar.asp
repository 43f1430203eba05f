95100,,,,0,Header,Aspect_Common_Toolbar_Header,Jobs_Load_Display,12,true,true,true,200,22,,$SelveLiaDisplayName,,,,,1,,,,,,,,,,,Default,,,,false
