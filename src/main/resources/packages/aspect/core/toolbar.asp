1,,,,0,; Toolbars, one row a control: Description, ToolbarID, ActionID, ControlType (0 action button, 1 separator, 8 token label), DisplayText,
2,,,,0,; IncludeInMain, Enabled, W, H, CollectionID, AssocToken, Label, ToolTip, Image, LeftMargin, Location (1 header), DriverID, ...
100,,,,0,Header,Aspect_Common_Toolbar_Header,Aspect_Core_Open_Sample,0,true,true,true,0,0,,,,,,,1,,,,,,,,,,,Default,,,,false
110,,,,0,Header,Aspect_Common_Toolbar_Header,Aspect_Core_Report,0,true,true,true,0,0,,,,,,,1,,,,,,,,,,,Default,,,,false
120,,,,0,Header,Aspect_Common_Toolbar_Header,Aspect_Core_Preferences,0,true,true,true,0,0,,,,,,,1,,,,,,,,,,,Default,,,,false
130,,,,0,Header,Aspect_Common_Toolbar_Header,,1,true,true,true,0,0,,,,,,,1,,,,,,,,,,,Default,,,,false
140,,,,0,Header,Aspect_Common_Toolbar_Header,,8,true,true,true,300,22,,Aspect_Core_Status,,,,,1,,,,,,,,,,,Default,,,,false
