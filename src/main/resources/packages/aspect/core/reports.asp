1,,,,0,; Reports: ReportID, Description, Template (HTML; tokens are replaced), CallbackTime, X, Y, W, H, CanMaximize, CanResize, MaximizeOnOpen,
2,,,,0,; SingleInstance, MenuID, four ToolbarIDs, Notes
10,,,,0,Aspect_Core_About,Report,<html><body><constant name:[logs];value:aspectlogs><include type:file;name:{coredir}core/doc/about.html><h2>Home directory</h2><p>{homedir}</p><h2>Activity log</h2><p>{homedir}[logs]</p></body></html>,0,0,0,0,0,true,true,false,true
