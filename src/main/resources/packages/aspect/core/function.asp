1,,,,0,; Formula functions: FunctionID (the case number in TFormulaEvaluator.applyFunctionSub1 to 9),
2,,,,0,; Name, Usage, Description, three unused fields and OutsideScope (the result depends on more than the arguments).
10,,,,0,0,equals,equals(value),"Value of its argument; a bare parenthesis (x) is evaluated through it",0,0,0,false
20,,,,0,1,abs,abs(Number),Maths,0,0,0,false
30,,,,0,2,arccos,arccos(Number),Maths,0,0,0,false
40,,,,0,3,arcsin,arcsin(Number),Maths,0,0,0,false
50,,,,0,4,arctan,arctan(Number),Maths,0,0,0,false
60,,,,0,5,ceiling,ceiling(Number),Maths,0,0,0,false
70,,,,0,6,cos,cos(Number),Maths,0,0,0,false
80,,,,0,7,exp,exp(Number),Maths,0,0,0,false
90,,,,0,8,floor,floor(Number),Maths,0,0,0,false
100,,,,0,9,ln,ln(Number),Maths,0,0,0,false
110,,,,0,10,random,random(Number),Maths,0,0,0,true
120,,,,0,11,round,round(Number),Maths,0,0,0,false
130,,,,0,12,roundoff,roundoff(Number),Maths,0,0,0,false
140,,,,0,13,sin,sin(Number),Maths,0,0,0,false
150,,,,0,14,sqr,sqr(Number),Maths,0,0,0,false
160,,,,0,15,sqrt,sqrt(Number),Maths,0,0,0,false
170,,,,0,16,tan,tan(Number),Maths,0,0,0,false
180,,,,0,17,degrees,degrees(Number),Maths,0,0,0,false
190,,,,0,18,radians,radians(Number),Maths,0,0,0,false
200,,,,0,19,tan2,"tan2(Number,Number2)",Maths,0,0,0,false
210,,,,0,20,mod,"mod(Number,Number2)",Maths,0,0,0,false
220,,,,0,21,max,"max(Text,Number)",Maths,0,0,0,false
230,,,,0,22,min,"min(Text,Number)",Maths,0,0,0,false
240,,,,0,23,power,"power(Number,Number2)",Maths,0,0,0,false
250,,,,0,24,PI,"PI(Text,Text2)",Maths,0,0,0,false
260,,,,0,25,e,"e(Text,Text2)",Maths,0,0,0,false
270,,,,0,26,concat,"concat(Text,Text2)",Text,0,0,0,false
280,,,,0,27,left,"left(Text,Number)",Text,0,0,0,false
290,,,,0,28,right,"right(Text,Number)",Text,0,0,0,false
300,,,,0,29,mid,"mid(Text,Number,Number3)",Text,0,0,0,false
310,,,,0,30,value,value(Number),Maths,0,0,0,false
320,,,,0,31,text,text(Text),Text,0,0,0,false
330,,,,0,32,instr,"instr(Srch,Text,Start,CaseSensitive)",Text,0,0,0,false
340,,,,0,33,parsetokens,parsetokens(Text),System,0,0,0,true
350,,,,0,33,parse,parse(Text),System,0,0,0,true
360,,,,0,34,not,not(Flag),Text,0,0,0,false
370,,,,0,35,time,"time(Date,Date2)",Dates,0,0,0,false
380,,,,0,36,if,"if(Flag,Value,Value3)",Text,0,0,0,true
390,,,,0,37,subformula,subformula(Text),Text,0,0,0,true
400,,,,0,38,lookup,"lookup(CollectionID,Key,Method,DriverParams,SystemDriver,ResolveCalculations,Criteria,FormatString)",Collections and lists,0,0,0,true
410,,,,0,39,driveroffset,"driveroffset(Number,Text,AdjustResults)",Drivers,0,0,0,true
420,,,,0,40,driverRangeCount,"driverRangeCount(DriverName,FldName,ActiveOnly,FilterExpr,RangeStart,RangeEnd)",Drivers,0,0,0,true
430,,,,0,41,driverRangeSum,"driverRangeSum(DriverName,FldName,ActiveOnly,FilterExpr,RangeStart,RangeEnd)",Drivers,0,0,0,true
440,,,,0,42,driverRangeAverage,"driverRangeAverage(DriverName,FldName,ActiveOnly,FilterExpr,RangeStart,RangeEnd)",Drivers,0,0,0,true
450,,,,0,43,driverRangeStddev,"driverRangeStddev(DriverName,FldName,ActiveOnly,FilterExpr,RangeStart,RangeEnd)",Drivers,0,0,0,true
460,,,,0,44,driverRangeMin,"driverRangeMin(DriverName,FldName,ActiveOnly,FilterExpr,RangeStart,RangeEnd)",Drivers,0,0,0,true
470,,,,0,45,driverRangeMax,"driverRangeMax(DriverName,FldName,ActiveOnly,FilterExpr,RangeStart,RangeEnd)",Drivers,0,0,0,true
480,,,,0,46,fileDrive,"fileDrive(Text,Number)",Files,0,0,0,true
490,,,,0,47,filedirectory,"filedirectory(Text,Number)",Files,0,0,0,true
500,,,,0,48,filename,"filename(Text,Number)",Files,0,0,0,true
510,,,,0,49,fileextension,"fileextension(Text,Number)",Files,0,0,0,true
520,,,,0,50,fileSize,"fileSize(Text,Number)",Back office,0,0,0,true
530,,,,0,51,fileModified,"fileModified(Text,Number)",Files,0,0,0,true
540,,,,0,52,fileLocked,"fileLocked(Text,Number)",Files,0,0,0,true
550,,,,0,53,fileHidden,"fileHidden(Text,Number)",Files,0,0,0,true
560,,,,0,54,fileProtocol,"fileProtocol(Text,Number)",Files,0,0,0,true
570,,,,0,55,rgb,"rgb(Number,Number2,Number3)",Maths,0,0,0,false
580,,,,0,56,fileUrl,fileUrl(Text),Files,0,0,0,false
590,,,,0,57,extractHostName,extractHostName(Url),Network,0,0,0,false
600,,,,0,58,extractText,extractText(Text),Maths,0,0,0,false
610,,,,0,59,formatPath,formatPath(Text),Files,0,0,0,false
620,,,,0,59,addDirSlash,addDirSlash(Text),Files,0,0,0,false
630,,,,0,60,parsedate,"parsedate(Date,Format)",Dates,0,0,0,false
640,,,,0,61,dateserial,"dateserial(Flag,Flag2)",Dates,0,0,0,true
650,,,,0,62,hour,hour(Date),Dates,0,0,0,false
660,,,,0,63,minute,minute(Date),Dates,0,0,0,false
670,,,,0,64,second,second(Date),Investing,0,0,0,false
680,,,,0,65,msec,msec(Date),Dates,0,0,0,false
690,,,,0,66,year,year(Date),Dates,0,0,0,false
700,,,,0,67,month,month(Date),Dates,0,0,0,false
710,,,,0,68,day,day(Date),Dates,0,0,0,false
720,,,,0,69,weekday,weekday(Date),Dates,0,0,0,false
730,,,,0,70,yearday,yearday(Date),Dates,0,0,0,false
740,,,,0,71,formatday,formatday(Date),Dates,0,0,0,false
750,,,,0,72,date,"date(Number,Flag,Flag3)",Dates,0,0,0,true
760,,,,0,73,valuedays,"valuedays(Number,Flag)",Dates,0,0,0,false
770,,,,0,74,valuehours,"valuehours(Number,Flag,Flag3)",Dates,0,0,0,false
780,,,,0,75,valueminutes,"valueminutes(Number,Flag,Flag3)",Dates,0,0,0,false
790,,,,0,76,valueseconds,"valueseconds(Number,Flag,Flag3)",Dates,0,0,0,false
800,,,,0,77,valuemillis,"valuemillis(Number,Flag,Flag3)",Dates,0,0,0,false
810,,,,0,78,hostname,hostname(Text),Network,0,0,0,true
820,,,,0,79,canonicalname,canonicalname(Text),Network,0,0,0,true
830,,,,0,80,putfield,"putfield(FieldID,Value,...)",Drivers,0,0,0,true
840,,,,0,81,length,length(Text),Text,0,0,0,false
850,,,,0,81,len,len(Text),Text,0,0,0,false
860,,,,0,82,packtontonums,packtontonums(Text),Text,0,0,0,false
870,,,,0,83,packtotext,packtotext(Text),Text,0,0,0,false
880,,,,0,84,packtomixed,packtomixed(Text),Text,0,0,0,false
890,,,,0,85,extractDnsRequest,extractDnsRequest(Text),Network,0,0,0,false
900,,,,0,86,tcppacketdescription,"tcppacketdescription(Text,Text2,Number,Text4,Number5,Number6)",Scripts,0,0,0,false
910,,,,0,87,dnspacketdescription,"dnspacketdescription(Text,Text2,Text3)",Scripts,0,0,0,false
920,,,,0,88,ipnetworkclass,ipnetworkclass(Text),Network,0,0,0,false
930,,,,0,89,ipHostdID,ipHostdID(Text),Network,0,0,0,false
940,,,,0,90,ipnetworkID,ipnetworkID(Text),Network,0,0,0,false
950,,,,0,91,isdClass,isdClass(Param),Network,0,0,0,false
960,,,,0,92,longaddress,longaddress(Param),Network,0,0,0,false
970,,,,0,93,netranges,netranges(Param),Network,0,0,0,false
980,,,,0,94,netrangeend,netrangeend(Param),Network,0,0,0,false
990,,,,0,95,chr,chr(Number),Text,0,0,0,false
1000,,,,0,96,trimstring,trimstring(Text),Text,0,0,0,false
1010,,,,0,96,trim,trim(Text),Text,0,0,0,false
1020,,,,0,97,touppercase,touppercase(Text),Text,0,0,0,false
1030,,,,0,98,tolowercase,tolowercase(Text),Text,0,0,0,false
1040,,,,0,99,totitlecase,totitlecase(Text),Text,0,0,0,false
1050,,,,0,100,logMessage,"logMessage(Message,Error)",System,0,0,0,true
1060,,,,0,101,opendriver,"opendriver(DriverID,MappedName,Mode,SystemDriver,PostModifiedRecords,CloseWithWorkspace)",Drivers,0,0,0,true
1070,,,,0,102,closedriver,closedriver(MappedName),Drivers,0,0,0,true
1080,,,,0,103,driverGetField,"driverGetField(MappedName,FieldID,RecordNo)",Drivers,0,0,0,true
1090,,,,0,104,drivePutField,"drivePutField(MappedName,FieldID,RecordNo,Value)",Drivers,0,0,0,true
1100,,,,0,105,driverSetFilter,"driverSetFilter(MappedName,Filter,EnableFilter)",Drivers,0,0,0,true
1110,,,,0,106,sendmail,"sendmail(EmailFrom,EmailTo,EmailSubject,EmailMessage,FileNames,AsyncProc,EmailUsername,EmailSynchronous,EmailPassword)",Network,0,0,0,true
1120,,,,0,107,drivercount,"drivercount(MappedName,IgnoreFilter)",Drivers,0,0,0,true
1130,,,,0,108,ftpTransfer,"ftpTransfer(Src,LocalFiles,TargetFile,Direction,RequestValidation,UserName,Password,ForceValidation)",FTP,0,0,0,true
1140,,,,0,109,AddDriverRecord,AddDriverRecord(MappedName),Drivers,0,0,0,true
1150,,,,0,110,InitializeNewRecord,InitializeNewRecord(MappedName),Drivers,0,0,0,true
1160,,,,0,111,CopyRecordTo,"CopyRecordTo(MappedName,SrcRecNum,MappedName3,DestRecNum)",Drivers,0,0,0,true
1170,,,,0,112,driverFindRecord,"driverFindRecord(MappedName,StartRow,Filter)",Drivers,0,0,0,true
1180,,,,0,113,getTaskSchedule,"getTaskSchedule(TokenName,TokenValue)",Task scheduler,0,0,0,true
1190,,,,0,114,SetTokenValue,"SetTokenValue(TokenName,TokenValue)",System,0,0,0,true
1200,,,,0,115,GetTokenValue,"GetTokenValue(TokenName,ParseTokens)",System,0,0,0,true
1210,,,,0,116,mod2,"mod2(Number,Number2)",Maths,0,0,0,false
1220,,,,0,117,driverMerge,"driverMerge(Mode,DestDriver,SrcDriver,SrcCategoryID,LogDriverID,Sync)",Drivers,0,0,0,true
1230,,,,0,118,driverMergeCategory,"driverMergeCategory(Mode,DestDriver,SrcDriver,DestCategoryFieldID,SrcCategoryID,LogDriverID,Sync)",Merges a source driver into a destination driver by category (7 arguments),0,0,0,true
1240,,,,0,119,driverMergeFields,"driverMergeFields(Mode,DestDriver,Arg3,SrcDriver,Arg5,Arg6,Arg7,LogDriverID,Sync)",Merges a source driver into a destination driver by key fields (9 arguments),0,0,0,true
1250,,,,0,120,driverMergeFieldsCategory,"driverMergeFieldsCategory(Mode,DestDriver,Arg3,SrcDriver,Arg5,Arg6,Arg7,Arg8,LogDriverID,Sync)",Merges a source driver into a destination driver by key fields and category (10 arguments),0,0,0,true
1260,,,,0,121,getelementCount,"getelementCount(List,Delimiter)",Text,0,0,0,false
1270,,,,0,122,getElement,"getElement(List,Element,Delimiter)",Text,0,0,0,false
1280,,,,0,123,addElement,"addElement(List,Value,Delimiter)",Text,0,0,0,false
1290,,,,0,124,setElement,"setElement(List,Value,Position,Delimiter)",Text,0,0,0,false
1300,,,,0,125,removeElement,"removeElement(List,Value,Delimiter,RemoveFromAllElements)",Text,0,0,0,false
1310,,,,0,126,deleteElement,"deleteElement(List,Position,Delimiter)",Text,0,0,0,false
1320,,,,0,127,execScript,"execScript(ScriptID,Wait,Arg1,...)",Scripts,0,0,0,true
1330,,,,0,127,scriptExec,"scriptExec(ScriptID,Wait,Arg1,...)",Scripts,0,0,0,true
1340,,,,0,128,sslServerSocketOpen,"sslServerSocketOpen(PortNumber,ScriptNameOrURL,SocketName,SocketTimeout)",Text,0,0,0,true
1350,,,,0,129,socketClose,socketClose(SocketName),Socket,0,0,0,true
1360,,,,0,130,socketWriteNumber,"socketWriteNumber(SocketName,Num,Flush)",Socket,0,0,0,true
1370,,,,0,131,socketReadNumber,"socketReadNumber(SocketName,FieldID)",Socket,0,0,0,true
1380,,,,0,132,socketWriteString,"socketWriteString(SocketName,TheString,Flush)",Socket,0,0,0,true
1390,,,,0,133,socketReadString,"socketReadString(SocketName,FieldID,MaxWaitSeconds)",Socket,0,0,0,true
1400,,,,0,134,socketOpen,"socketOpen(ServerName,PortNumber,SocketName,SocketTimeout)",Socket,0,0,0,true
1410,,,,0,135,sslSocketOpen,"sslSocketOpen(ServerName,PortNumber,SocketName,SocketTimeout)",Text,0,0,0,true
1420,,,,0,136,putFieldAbsolute,"putFieldAbsolute(AppDriverID,FieldID,Number,TextValue,FillType)",Drivers,0,0,0,true
1430,,,,0,137,driverGetFieldAbsolute,"driverGetFieldAbsolute(MappedName,FieldID,RecordNo)",Drivers,0,0,0,true
1440,,,,0,138,socketReadline,"socketReadline(SocketName,FieldID)",Socket,0,0,0,true
1450,,,,0,139,socketWriteLine,"socketWriteLine(SocketName,TheString,Flush)",Socket,0,0,0,true
1460,,,,0,140,refreshDriver,refreshDriver(mappedName),Drivers,0,0,0,true
1470,,,,0,141,redrawTable,redrawTable(mappedName),Drivers,0,0,0,true
1480,,,,0,142,replaceText,"replaceText(source,ReplaceWhat,ReplaceWith)",Text,0,0,0,false
1490,,,,0,143,startswith,"startswith(Source,Pattern)",Text,0,0,0,false
1500,,,,0,144,endswith,"endswith(Source,Pattern)",Maths,0,0,0,false
1510,,,,0,145,enclose,"enclose(ParamToEnclose,enclosureChar)",Maths,0,0,0,false
1520,,,,0,146,substring,"substring(string,startPos,endPos)",Text,0,0,0,false
1530,,,,0,147,charAt,"charAt(string,position)",Text,0,0,0,false
1540,,,,0,148,char,char(Code),"Character of a decimal or 0x hex code, char(0x2C) gives a comma",0,0,0,false
1550,,,,0,149,extractUrls,"extractUrls(String,extensions,delimiter)",Network,0,0,0,false
1560,,,,0,150,driverFindRecordAbsolute,"driverFindRecordAbsolute(MappedName,StartRow,Filter)",Drivers,0,0,0,true
1570,,,,0,151,socketReadAvailable,socketReadAvailable(SocketName),Socket,0,0,0,true
1580,,,,0,152,ServerSocketOpen,"ServerSocketOpen(PortNumber,ScriptNameOrURL,SocketName,SocketTimeout)",Text,0,0,0,true
1590,,,,0,153,extractPort,extractPort(URL),Network,0,0,0,true
1600,,,,0,154,terminateScript,terminateScript(SourceID),Scripts,0,0,0,true
1610,,,,0,155,countScripts,"countScripts(SourceID,State)",Scripts,0,0,0,true
1620,,,,0,156,getRunningScripts,getRunningScripts(ActiveOnly),Scripts,0,0,0,true
1630,,,,0,157,yield,yield(ScriptID),Scripts,0,0,0,true
1640,,,,0,158,msgDialog,"msgDialog(Title,Prompt,MessageType,IconPath)",Dialogs,0,0,0,true
1650,,,,0,159,msgDialogYesNoCancel,"msgDialogYesNoCancel(Title,Prompt,MessageType,IconPath)",Dialogs,0,0,0,true
1660,,,,0,160,alertDialog,"alertDialog(Title,Prompt,MessageType,IconPath)",Dialogs,0,0,0,true
1670,,,,0,161,selectionDialog,"selectionDialog(Title,Prompt,MessageType,Choices,DefaultValue,IconPath)",Dialogs,0,0,0,true
1680,,,,0,162,suspendScripts,suspendScripts(SourceID),Scripts,0,0,0,true
1690,,,,0,163,unsuspendScripts,unsuspendScripts(SourceID),Scripts,0,0,0,true
1700,,,,0,164,isTerminated,isTerminated(),Scripts,0,0,0,true
1710,,,,0,165,padLeft,"padLeft(string,size,character)",Text,0,0,0,false
1720,,,,0,166,padRight,"padRight(string,size,character)",Text,0,0,0,false
1730,,,,0,167,driverDeleteRecord,"driverDeleteRecord(MappedName,RecordNo)",Drivers,0,0,0,true
1740,,,,0,168,driverDeleteAbsoluteRecord,"driverDeleteAbsoluteRecord(MappedName,RecordNo)",Drivers,0,0,0,true
1750,,,,0,169,driverClear,driverClear(MappedName),Drivers,0,0,0,true
1760,,,,0,170,setInitialized,setInitialized(),"Returns TRUE; scriptInitialized marks the script initialized",0,0,0,true
1770,,,,0,171,ScriptInstance,"ScriptInstance(SocketName,Timeout)",Scripts,0,0,0,true
1780,,,,0,172,socketTimeout,"socketTimeout(SocketName,Timeout)",Socket,0,0,0,true
1790,,,,0,173,refreshFilters,refreshFilters(mappedName),Drivers,0,0,0,true
1800,,,,0,174,driverGetFilter,driverGetFilter(MappedName),Drivers,0,0,0,true
1810,,,,0,175,executeDialog,executeDialog(DialogID),Dialogs,0,0,0,true
1820,,,,0,176,getSelectedRow,getSelectedRow(MappedName),Drivers,0,0,0,true
1830,,,,0,177,driverGetSelectedRows,"driverGetSelectedRows(AppDriverID,AbsoluteValue)",Drivers,0,0,0,true
1840,,,,0,178,getSelectedColumn,getSelectedColumn(MappedName),Drivers,0,0,0,true
1850,,,,0,179,getSelectedColumns,getSelectedColumns(MappedName),Drivers,0,0,0,true
1860,,,,0,180,setSelectedRows,"setSelectedRows(AppDriverID,Row,UseFilterRow)",Drivers,0,0,0,true
1870,,,,0,181,setSelectedColumn,"setSelectedColumn(AppDriverID,Col,UseFilterColumn)",Drivers,0,0,0,true
1880,,,,0,182,driverGetVirtualIndex,"driverGetVirtualIndex(driverID,recordNo)",Drivers,0,0,0,true
1890,,,,0,183,driverSetVirtualIndex,"driverSetVirtualIndex(driverID,recordNo,value)",Drivers,0,0,0,true
1900,,,,0,184,driverCreateVirtualIndex,"driverCreateVirtualIndex(driverID,recordNo)",Drivers,0,0,0,true
1910,,,,0,185,driverGetFilteredIndex,"driverGetFilteredIndex(driverID,recordNo)",Drivers,0,0,0,true
1920,,,,0,186,driverGetDiskRecord,"driverGetDiskRecord(driverID,recordNo)",Drivers,0,0,0,true
1930,,,,0,187,driverGetNextVirtualIndex,driverGetNextVirtualIndex(driverID),Drivers,0,0,0,true
1940,,,,0,188,writeConsole,writeConsole(text),System,0,0,0,true
1950,,,,0,189,fieldSize,"fieldSize(ControlID,DriverID)",Back office,0,0,0,true
1960,,,,0,190,ascii,ascii(Value),Text,0,0,0,false
1970,,,,0,192,listfiles,"listfiles(Text,Direction,SubFolders,List)",Files,0,0,0,true
1980,,,,0,193,isDirectory,isDirectory(SourceFile),Files,0,0,0,true
1990,,,,0,194,fileExists,fileExists(SourceFile),Files,0,0,0,true
2000,,,,0,195,copyFile,"copyFile(SrcFile,DestFile,Number,ActiveOnly,FieldValueTemplate,FilenameTemplate,MimeType)",Files,0,0,0,true
2010,,,,0,196,addFileToArchive,"addFileToArchive(Archive,FilePaths,Recurse,BaseFilePath)",Files,0,0,0,true
2020,,,,0,197,addFolderToArchive,"addFolderToArchive(Archive,FilePath,IncludeSubfolders,OverWriteAll,BaseFilePath,InclusionSpec)",Files,0,0,0,true
2030,,,,0,198,scriptInitialized,scriptInitialized(),Marks this script initialized so that a caller of execScript without wait goes on,0,0,0,true
2040,,,,0,199,sleep,sleep(millis),Scripts,0,0,0,true
2050,,,,0,200,formatNumber,"formatNumber(number,pattern)",Text,0,0,0,false
2060,,,,0,201,scriptSetResult,scriptSetResult(value),Scripts,0,0,0,true
2070,,,,0,202,isPackageLoaded,isPackageLoaded(PackageID),System,0,0,0,true
2080,,,,0,203,updateTaskScheduler,updateTaskScheduler(DriverID),Task scheduler,0,0,0,true
2090,,,,0,204,getCollection,"getCollection(CollectionID,Sort,DriverParams,Criteria,Delimiter,Keys)",Collections and lists,0,0,0,true
2100,,,,0,205,setElementValue,"setElementValue(List,Name,Value,Delimiter)",Text,0,0,0,false
2110,,,,0,206,fileGetContent,fileGetContent(Filespec),Files,0,0,0,true
2120,,,,0,207,getWidget,getWidget(Params),Widgets and cache,0,0,0,true
2130,,,,0,208,isTaskSchedulerEnabled,isTaskSchedulerEnabled(),Task scheduler,0,0,0,true
2140,,,,0,209,setVisible,setVisible(),Dialogs,0,0,0,true
2150,,,,0,210,profile,profile(Enabled),Scripts,0,0,0,true
2160,,,,0,211,dateNumber,dateNumber(Date),Dates,0,0,0,false
2170,,,,0,364,htmlSelect,"htmlSelect(CollectionID,FieldID,Selected,HtmlParams)",Collections and lists,0,0,0,true
2180,,,,0,465,quote,quote(Text),Text,0,0,0,false
2190,,,,0,533,ftpgetFileNames,"ftpgetFileNames(Session,Delim,Dir,Pattern,IncludeHidden)",FTP,0,0,0,true
2200,,,,0,534,ftpconnect,"ftpconnect(Session,Server,Username,Password,Passive,Timeout)",FTP,0,0,0,true
2210,,,,0,535,ftpdisconnect,ftpdisconnect(Session),FTP,0,0,0,true
2220,,,,0,536,ftpChangeDir,"ftpChangeDir(Session,Dirname)",FTP,0,0,0,true
2230,,,,0,537,ftpListFiles,ftpListFiles(Session),FTP,0,0,0,true
2240,,,,0,538,ftpStoreFile,"ftpStoreFile(Session,Source file,Remote file)",FTP,0,0,0,true
2250,,,,0,539,ftpRetrieveFile,"ftpRetrieveFile(Session,Source file,Remote file)",FTP,0,0,0,true
2260,,,,0,540,ftpDeleteFile,"ftpDeleteFile(Session,File)",FTP,0,0,0,true
2270,,,,0,541,ftpMkDir,"ftpMkDir(Session,Dir)",FTP,0,0,0,true
2280,,,,0,542,ftpListDir,ftpListDir(Session),FTP,0,0,0,true
2290,,,,0,543,ftpRmDir,"ftpRmDir(Session,SubDir)",FTP,0,0,0,true
2300,,,,0,544,ftpRename,"ftpRename(Session,SourceName,TargetName)",FTP,0,0,0,true
2310,,,,0,545,ftpGetWorkingDir,ftpGetWorkingDir(Session),FTP,0,0,0,true
2320,,,,0,546,ftpGetReplyCode,"ftpGetReplyCode(Session,ReturnString)",FTP,0,0,0,true
2330,,,,0,547,ftpCommand,"ftpCommand(Session,DoCommand,CommandArgs)",FTP,0,0,0,true
2340,,,,0,548,fileMove,"fileMove(SourceFile,DestFile,ReplaceIfExists)",Files,0,0,0,true
2350,,,,0,549,clearHashArray,clearHashArray(ArrayName),Collections and lists,0,0,0,true
2360,,,,0,550,clearHashTable,clearHashTable(TableName),Collections and lists,0,0,0,true
2370,,,,0,551,refresh,refresh(Flag),"Returns its boolean argument, TRUE without one",0,0,0,true
2380,,,,0,552,fileConcat,"fileConcat(TargetFile,SourceFiles,SkipBytes)",Files,0,0,0,true
2390,,,,0,553,driverWriteStruct,"driverWriteStruct(DriverID,FileName)",Writes the driver structure of a script driver to a file,0,0,0,true
2400,,,,0,554,getCompanyInfo,getCompanyInfo(Params),Text,0,0,0,true
2410,,,,0,555,countOccurrences,"countOccurrences(Source,Search)",Counts the occurrences of a substring ignoring case,0,0,0,true
2420,,,,0,556,taskLastExecuted,"taskLastExecuted(ID,taskName)",Task scheduler,0,0,0,true
2430,,,,0,557,taskLastResultMessage,"taskLastResultMessage(ID,taskName)",Task scheduler,0,0,0,true
2440,,,,0,558,taskNextExecTime,"taskNextExecTime(ID,taskName)",Task scheduler,0,0,0,true
2450,,,,0,559,taskConditionalExpression,"taskConditionalExpression(ID,taskName)",Task scheduler,0,0,0,true
2460,,,,0,560,taskStateFunction,"taskStateFunction(ID,taskName)",Task scheduler,0,0,0,true
2470,,,,0,561,taskDescription,"taskDescription(ID,taskName)",Task scheduler,0,0,0,true
2480,,,,0,562,taskGetField,"taskGetField(ID,taskName,Field)",Task scheduler,0,0,0,true
2490,,,,0,563,setSocketParams,setSocketParams(ParamString),Text,0,0,0,true
2500,,,,0,564,getTaskTooltip,"getTaskTooltip(ID,taskName)",Text,0,0,0,true
2510,,,,0,565,escapeForXML,escapeForXML(String),Maths,0,0,0,false
2520,,,,0,566,setHomeDirectory,setHomeDirectory(Directory),Files,0,0,0,true
2530,,,,0,567,getHotSpots,getHotSpots(Document),Text,0,0,0,true
2540,,,,0,568,LogDataMessage,LogDataMessage(DataMessage),System,0,0,0,true
2550,,,,0,569,initChangeLog,initChangeLog(),System,0,0,0,true
2560,,,,0,570,isComputerConnected,isComputerConnected(HashIDs),Network,0,0,0,true
2570,,,,0,571,driverExportStruct,"driverExportStruct(DriverID,FileName)",Exports the driver structure of a script driver,0,0,0,true
2580,,,,0,572,rewriteFile,"rewriteFile(FileName,CopyMode)",Rewrites a file through a temporary copy,0,0,0,true
2590,,,,0,573,isPublicName,isPublicName(Name),True unless the name starts with __,0,0,0,true
2600,,,,0,574,getUptime,getUptime(),Seconds since program start,0,0,0,true
2610,,,,0,575,getCpuTime,getCpuTime(),CPU time of this process in seconds,0,0,0,true
2620,,,,0,576,terminateNTVDM,terminateNTVDM(Force),Terminates NTVDM processes unless Aspect6 is running or Force is set,0,0,0,true
2630,,,,0,577,getMemPeakTime,getMemPeakTime(),Time of the memory peak,0,0,0,true
2640,,,,0,578,getMemPeak,getMemPeak(),Memory peak in thousands of bytes,0,0,0,true
2650,,,,0,579,clearActivityLog,clearActivityLog(),System,0,0,0,true
2660,,,,0,580,enumProperties,enumProperties(),System,0,0,0,true
2670,,,,0,581,getProperty,getProperty(PropName),System,0,0,0,true
2680,,,,0,582,NotificationServerConnected,NotificationServerConnected(),Notifications,0,0,0,true
2690,,,,0,583,aesDecrypt,"aesDecrypt(String,Key)",Text,0,0,0,true
2700,,,,0,584,aesEncrypt,"aesEncrypt(String,Key)",Text,0,0,0,true
2710,,,,0,585,sqlGetFields,"sqlGetFields(DriverType,Credentials,TableName)",Text,0,0,0,true
2720,,,,0,586,execScriptForEach,"execScriptForEach(ParamSets,ScriptLines,ParamSetDelimiter,ScriptDelimiter)",Runs script lines once for each parameter set,0,0,0,true
2730,,,,0,587,defineVariable,"defineVariable(VarName,DefaultValue,VarType)",Defines a script variable with a default value if it does not exist,0,0,0,true
2740,,,,0,588,getCurrentBusinessDay,getCurrentBusinessDay(RolloverTime),Dates,0,0,0,true
2750,,,,0,589,getLastBusinessDay,getLastBusinessDay(RolloverTime),Dates,0,0,0,true
2760,,,,0,590,getCurrentWeekStart,"getCurrentWeekStart(WeekStartDay,RolloverTime)",Dates,0,0,0,true
2770,,,,0,591,getLastWeekStart,"getLastWeekStart(WeekStartDay,RolloverTime)",Dates,0,0,0,true
2780,,,,0,592,getCurrentWeekEnd,"getCurrentWeekEnd(WeekStartDay,RolloverTime)",Dates,0,0,0,true
2790,,,,0,593,getLastWeekEnd,"getLastWeekEnd(WeekStartDay,RolloverTime)",Dates,0,0,0,true
2800,,,,0,594,flushLog,flushLog(),Flushes the log driver,0,0,0,true
2810,,,,0,595,sqlGetConnectMsg,"sqlGetConnectMsg(DriverType,ConnectParams)",Returns the connect message of a sql database,0,0,0,true
2820,,,,0,596,dumpState,dumpState(Params),System,0,0,0,true
2830,,,,0,597,writeNotificationTrace,writeNotificationTrace(Text),Writes to the notification trace,0,0,0,true
2840,,,,0,598,getCustomerField,"getCustomerField(CompanyID,FieldName)",Customers,0,0,0,true
2850,,,,0,599,ftpSetMode,"ftpSetMode(ID,Mode)",FTP,0,0,0,true
2860,,,,0,600,arrayToHTML,"arrayToHTML(Array,ElemDelimiter,RowDelimiter,ColHeader,Class,ColFormat,RowFormat)",Text,0,0,0,true
2870,,,,0,601,prefixString,"prefixString(String,Prefix,Suffix)",Text,0,0,0,false
2880,,,,0,602,decodeAllNotifications,decodeAllNotifications(),Notifications,0,0,0,true
2890,,,,0,603,initializeContainers,initializeContainers(),Text,0,0,0,true
2900,,,,0,604,gw,"gw(DocumentID,WidgetName,ContainerItemID,Params,Source)","Content of a widget given by document, widget and item; builds a getWidget request",0,0,0,true
2910,,,,0,605,getDictionary,getDictionary(),System,0,0,0,true
2920,,,,0,606,getDictionaryRecord,getDictionaryRecord(FileName),System,0,0,0,true
2930,,,,0,607,getSensorValue,"getSensorValue(Name,Params,Source)",Agents,0,0,0,true
2940,,,,0,608,getSensorDescription,"getSensorDescription(Name,Section,Html,Source)",Agents,0,0,0,true
2950,,,,0,609,execAgentAction,"execAgentAction(Name,Params,Source)",Agents,0,0,0,true
2960,,,,0,610,getAgentActionDescription,"getAgentActionDescription(Name,Section,Html,Source)",Agents,0,0,0,true
2970,,,,0,611,fileSetReadOnly,"fileSetReadOnly(Filename,Set)",Files,0,0,0,true
2980,,,,0,612,recordAgentStatus,recordAgentStatus(Client),Records the status of an agent,0,0,0,true
2990,,,,0,613,reportAgentStatus,"reportAgentStatus(Port,CanonicalName,Status,KioskName,OwnerID,AgentVersion,HasChanges,MinsUntilNextPoll,RequestParams)",Reports the status of an agent,0,0,0,true
3000,,,,0,614,execAgentScript,"execAgentScript(DocumentID,Widget,Params,Source,Wait)",Agents,0,0,0,true
3010,,,,0,614,execAgent,"execAgent(DocumentID,Widget,Params,Source,Wait)",Agents,0,0,0,true
3020,,,,0,615,dirCreate,"dirCreate(Directory,ForceCreate)",Files,0,0,0,true
3030,,,,0,616,refreshAspectAgentObjects,refreshAspectAgentObjects(),Agents,0,0,0,true
3040,,,,0,617,refreshAspectAgentSensors,refreshAspectAgentSensors(),Agents,0,0,0,true
3050,,,,0,618,distanceBetweenNumericCoords,"distanceBetweenNumericCoords(X1,X2)",Maths,0,0,0,false
3060,,,,0,619,distanceBetweenGeoCoords,"distanceBetweenGeoCoords(X1,X2,Latitude)",Maths,0,0,0,false
3070,,,,0,620,getImageTag,"getImageTag(ImageName,Attributes)",Image tag for an image on the image host,0,0,0,true
3080,,,,0,621,loadXmlDocument,"loadXmlDocument(Text,Text2)",Loads an XML document,0,0,0,true
3090,,,,0,622,getXmlElements,"getXmlElements(XmlID,ElementName,KeyName,KeyValue)",Matching elements of a loaded XML document delimited by |,0,0,0,true
3100,,,,0,623,addToPackageList,addToPackageList(PackageName),Adds to the package list,0,0,0,true
3110,,,,0,624,inSet,"inSet(List,List2,Delim,Delim4)",Tests whether the items of one list are in another,0,0,0,false
3120,,,,0,625,getTRS,"getTRS(Number,Number2,Text)",Township/range/section of a coordinate,0,0,0,true
3130,,,,0,626,driverIsValid,driverIsValid(ScriptDriver),Tests whether a script driver is valid,0,0,0,true
3140,,,,0,627,filesLastModified,"filesLastModified(FileSpec,Recurse,Option,Option4,Filter)",Most recent modification time of the matching files,0,0,0,true
3150,,,,0,628,filesModifiedSeconds,"filesModifiedSeconds(FileSpec,Recurse,Option,Option4,Filter)",Seconds since the most recent modification of the matching files,0,0,0,true
3160,,,,0,629,isPrivateName,isPrivateName(Name),True if the name starts with __ or #,0,0,0,true
3170,,,,0,630,isPublicField,isPublicField(Name),True unless the name starts with __ or #,0,0,0,true
3180,,,,0,631,getDefault,"getDefault(Name,DefaultValue)",Reads a value from Aspect_Preferences,0,0,0,true
3190,,,,0,632,putDefault,"putDefault(Name,Value)",Writes a value to Aspect_Preferences,0,0,0,true
3200,,,,0,633,getTileX,"getTileX(Number,Longitude,Zoom)",Map tile column of a longitude at a zoom level,0,0,0,false
3210,,,,0,634,getTileY,"getTileY(Latitude,Number,Zoom)",Map tile row of a latitude at a zoom level,0,0,0,false
3220,,,,0,635,validateFileHeader,"validateFileHeader(FileName,StructName,Option)",Validates the header of a data file,0,0,0,true
3230,,,,0,636,getStoreFilePath,"getStoreFilePath(FileName,StoreID,Suffix,DefaultFile)",Full path of a store data file,0,0,0,true
3240,,,,0,637,formatSize,"formatSize(Quantity,QtyFormat,Prefix,PrefixFormat,Description,PlainText)",Formats a size as text or as an html table,0,0,0,true
3250,,,,0,638,convertSize,"convertSize(ItemID,Param,Qty,FromPrefix,FromSizeID,ToPrefix,ToSizeID)",Back office,0,0,0,true
3260,,,,0,639,calcLegitimateUsage,"calcLegitimateUsage(MenuItemID,Param,Qty,Param,Param,Driver)",Back office,0,0,0,true
3270,,,,0,640,calcPrice,"calcPrice(Text,Text2,Date,Number,Number5,Text6,Text7)",Back office,0,0,0,true
3280,,,,0,641,crc,crc(String),Text,0,0,0,true
3290,,,,0,642,digitsOnly,digitsOnly(Source),Keeps only the digits of a string,0,0,0,false
3300,,,,0,643,dumpPendingNotifications,dumpPendingNotifications(),Notifications,0,0,0,true
3310,,,,0,644,s3ListBuckets,"s3ListBuckets(Bucket,ArKeys)",Lists the S3 buckets,0,0,0,true
3320,,,,0,645,s3ListKeys,"s3ListKeys(Bucket,ArKeys)",Lists the keys of an S3 bucket,0,0,0,true
3330,,,,0,646,awsWriteCredentials,"awsWriteCredentials(AccessKeyID,SecretKey)",Writes the AWS credentials file keeping a backup of the old one,0,0,0,true
3340,,,,0,647,awsReadCredentials,"awsReadCredentials(Bucket,Key,TargetFile)",Reads the AWS credentials file,0,0,0,true
3350,,,,0,648,s3Download,"s3Download(Bucket,Key,TargetFile)",Downloads an S3 object,0,0,0,true
3360,,,,0,649,s3LastModified,"s3LastModified(S3Object,Text)",Last modification time of an S3 object,0,0,0,true
3370,,,,0,650,s3Length,"s3Length(S3Object,Text)",Length of an S3 object,0,0,0,true
3380,,,,0,651,getAspect6IntID,getAspect6IntID(Text),Aspect6 integer ID of a string,0,0,0,true
3390,,,,0,652,counterCreate,"counterCreate(CounterName,Ttl)",Event counters,0,0,0,true
3400,,,,0,653,counterAddEvent,"counterAddEvent(CounterName,Description,Metadata)",Event counters,0,0,0,true
3410,,,,0,654,counterCountEvents,"counterCountEvents(CounterName,From,To)",Event counters,0,0,0,true
3420,,,,0,655,counterCountEventsFrom,"counterCountEventsFrom(CounterName,From)",Event counters,0,0,0,true
3430,,,,0,656,counterCountEventsRange,"counterCountEventsRange(CounterName,From,To)",Event counters,0,0,0,true
3440,,,,0,657,counterDispose,counterDispose(CounterName),Event counters,0,0,0,true
3450,,,,0,658,getCounterInfo,"getCounterInfo(CounterName,OutputFile)",Text,0,0,0,true
3460,,,,0,659,counterExists,counterExists(CounterName),Event counters,0,0,0,true
3470,,,,0,660,getExternalIP,getExternalIP(),Network,0,0,0,true
3480,,,,0,661,getLocalIP,getLocalIP(),Network,0,0,0,true
3490,,,,0,662,getLocalHostName,getLocalHostName(),Network,0,0,0,true
3500,,,,0,663,getNotificationServerStatus,getNotificationServerStatus(Source),Status of the notification server loop,0,0,0,true
3510,,,,0,664,getNotificationClientStatus,getNotificationClientStatus(Source),Status of the notification client loop,0,0,0,true
3520,,,,0,665,getUptimeMillis,getUptimeMillis(),Milliseconds since program start,0,0,0,true
3530,,,,0,666,formatQuotes,formatQuotes(Source),Replaces single quotes with double quotes and %1..%n with the parameters,0,0,0,false
3540,,,,0,667,getHomePage,getHomePage(Params),Widgets and cache,0,0,0,true
3550,,,,0,668,tokenize,"tokenize(String,Option)",System,0,0,0,true
3560,,,,0,669,getWidgetByProxy,"getWidgetByProxy(ServerIPAddress,RemoteIP,UserAgent,Cookie)",Widgets and cache,0,0,0,true
3570,,,,0,670,serviceExec,"serviceExec(ServiceName,Command)",Service,0,0,0,true
3580,,,,0,671,getPID,getPID(),Process ID of this JVM,0,0,0,true
3590,,,,0,672,listServices,listServices(ServiceName),Service,0,0,0,true
3600,,,,0,673,isServiceListed,isServiceListed(ServiceName),Whether a service is listed,0,0,0,true
3610,,,,0,674,getJavaPIDs,getJavaPIDs(),Service,0,0,0,true
3620,,,,0,675,serviceInstall,serviceInstall(ServiceName),Service,0,0,0,true
3630,,,,0,676,serviceStart,serviceStart(ServiceName),Service,0,0,0,true
3640,,,,0,677,serviceStop,serviceStop(ServiceName),Service,0,0,0,true
3650,,,,0,678,serviceDelete,serviceDelete(ServiceName),Service,0,0,0,true
3660,,,,0,679,serviceRestart,serviceRestart(ServiceName),Service,0,0,0,true
3670,,,,0,680,downloadAspectServiceMethodsUpdate,"downloadAspectServiceMethodsUpdate(Letter,Path,User,Passwd)",Service,0,0,0,true
3680,,,,0,681,downloadAspectServiceUpdate,"downloadAspectServiceUpdate(Letter,Path,User,Passwd)",Service,0,0,0,true
3690,,,,0,682,downloadAspect7Update,"downloadAspect7Update(Letter,Path,User,Passwd)",Service,0,0,0,true
3700,,,,0,683,serviceLocalRestart,"serviceLocalRestart(Letter,Path,User,Passwd)",Service,0,0,0,true
3710,,,,0,684,mapDrive,"mapDrive(Letter,Path,User,Passwd)",Service,0,0,0,true
3720,,,,0,685,unMapDrive,unMapDrive(Letter),Service,0,0,0,true
3730,,,,0,686,countEvents,"countEvents(CounterName,EventName,Interval,Ncount)",Event counters,0,0,0,true
3740,,,,0,687,getAverageOccurrences,"getAverageOccurrences(CounterName,EventName,Interval,Ncount)",Event counters,0,0,0,true
3750,,,,0,688,getTotalOccurrences,"getTotalOccurrences(CounterName,EventName,Interval,Ncount)",Event counters,0,0,0,true
3760,,,,0,689,getHashIDFromIPAddress,getHashIDFromIPAddress(IPAddress),Network,0,0,0,true
3770,,,,0,690,counterGetTtl,counterGetTtl(CounterName),Event counters,0,0,0,true
3780,,,,0,691,counterSetTtl,"counterSetTtl(CounterName,IntervalTtl)",Event counters,0,0,0,true
3790,,,,0,692,terminate_Process,terminate_Process(PID),Service,0,0,0,true
3800,,,,0,693,getFilespecSize,"getFilespecSize(Filespec,Recursive)",Back office,0,0,0,true
3810,,,,0,694,getFileModified,"getFileModified(Filespec,Recursive)",Files,0,0,0,true
3820,,,,0,695,counterClearEvents,"counterClearEvents(CounterName,EventName)",Event counters,0,0,0,true
3830,,,,0,696,isAspectServiceInstalled,isAspectServiceInstalled(EventName),Service,0,0,0,true
3840,,,,0,697,isServiceResponsive,isServiceResponsive(EventName),Service,0,0,0,true
3850,,,,0,698,isServiceRunningAspect,isServiceRunningAspect(EventName),Service,0,0,0,true
3860,,,,0,699,recordEvent,recordEvent(EventName),System,0,0,0,true
3870,,,,0,700,getIncludeTag,getIncludeTag(Type),Widgets and cache,0,0,0,true
3880,,,,0,701,startDnsServer,startDnsServer(Enable),Network,0,0,0,true
3890,,,,0,702,getDependencySourceState,"getDependencySourceState(Arg,Arg2)",Driver dependencies,0,0,0,true
3900,,,,0,703,checkDependencyDriver,"checkDependencyDriver(DependencyDriverID,DependencyKey,ForceExecute)",Driver dependencies,0,0,0,true
3910,,,,0,703,updateDependentDriver,"updateDependentDriver(DependencyDriverID,DependencyKey,ForceExecute)",Driver dependencies,0,0,0,true
3920,,,,0,704,setConstant,"setConstant(Constant,Value)",Scripts,0,0,0,true
3930,,,,0,705,getDependencyStates,"getDependencyStates(Arg,Arg2)",Driver dependencies,0,0,0,true
3940,,,,0,706,dependencyChanged,"dependencyChanged(Arg,Arg2)",Driver dependencies,0,0,0,true
3950,,,,0,707,bitOr,"bitOr(Arg,Arg2)",Bitwise or,0,0,0,false
3960,,,,0,708,bitXor,"bitXor(Arg,Arg2)",Bitwise exclusive or,0,0,0,false
3970,,,,0,709,bitAnd,"bitAnd(Arg,Arg2)",Bitwise and,0,0,0,false
3980,,,,0,710,shiftRight,"shiftRight(Arg,Arg2)",Arithmetic shift right,0,0,0,false
3990,,,,0,711,shiftLeft,"shiftLeft(Arg,Arg2)",Arithmetic shift left,0,0,0,false
4000,,,,0,712,getStoreID,getStoreID(Filespec),Back office,0,0,0,true
4010,,,,0,713,getLastDependencyState,"getLastDependencyState(DriverID,DriverParams)",Driver dependencies,0,0,0,true
4020,,,,0,714,getLastDependencySourceState,"getLastDependencySourceState(DriverID,DriverParams)",Driver dependencies,0,0,0,true
4030,,,,0,715,getPreviousDependencyState,"getPreviousDependencyState(DriverID,DriverParams)",Driver dependencies,0,0,0,true
4040,,,,0,716,getPreviousSourceDependencyState,"getPreviousSourceDependencyState(DriverID,DriverParams)",Driver dependencies,0,0,0,true
4050,,,,0,717,getScriptElapsed,"getScriptElapsed(Date,DayOfWeek)",Scripts,0,0,0,true
4060,,,,0,718,getPrevious,"getPrevious(Date,DayOfWeek)",Dates,0,0,0,false
4070,,,,0,718,firstDayOfWeek,"firstDayOfWeek(Date,DayOfWeek)",Dates,0,0,0,false
4080,,,,0,719,getNext,"getNext(Date,DayOfWeek)",Dates,0,0,0,false
4090,,,,0,720,firstDayOfMonth,firstDayOfMonth(Date),Dates,0,0,0,false
4100,,,,0,721,lastDayOfMonth,lastDayOfMonth(Date),Dates,0,0,0,false
4110,,,,0,722,firstDayOfYear,firstDayOfYear(Date),Dates,0,0,0,false
4120,,,,0,723,lastDayOfYear,lastDayOfYear(Date),Dates,0,0,0,false
4130,,,,0,724,getDriverStates,"getDriverStates(Arg,Arg2,DiagnosticCommandLineMatches)",Driver dependencies,0,0,0,true
4140,,,,0,725,convertPrice,"convertPrice(ItemID,StoreID,Price,Size,FromSize,VolPriceFactor,ToSize)",Back office,0,0,0,true
4150,,,,0,726,setDependencyStates,"setDependencyStates(DependencyDriverID,DependencyKey,DependencyStates,DependencySrcStates,Text)",Driver dependencies,0,0,0,true
4160,,,,0,727,updateCollectionState,"updateCollectionState(CollectionID,BatchMode,UserMsg,UserMsgID)",Dates,0,0,0,true
4170,,,,0,728,getFilespecState,"getFilespecState(Filespec,Filespecs,Recursive,Type,InternalHash)",Checksum of the files matching a file specification,0,0,0,true
4180,,,,0,729,updatePerpetual,"updatePerpetual(StoreID,Date)",Back office,0,0,0,true
4190,,,,0,730,inventory_dataExists,"inventory_dataExists(StoreID,Date)",Back office,0,0,0,true
4200,,,,0,731,ifZero,"ifZero(Value,Str)",Maths,0,0,0,false
4210,,,,0,732,calcPrice2,"calcPrice2(DriverID,DriverParams,PriceDate,Qty,Price,Count,Size,Driver)",Back office,0,0,0,true
4220,,,,0,733,getInventoryQtyUOM,"getInventoryQtyUOM(Quantity,ItemID,StoreID)",Back office,0,0,0,true
4230,,,,0,734,collectionStateChanged,"collectionStateChanged(CollectionID,TestDocumentID,TestWidget,TestContainerItemID)",Text,0,0,0,true
4240,,,,0,735,sizesModified,sizesModified(ItemID),Back office,0,0,0,true
4250,,,,0,736,conversionsModified,conversionsModified(ItemType),Text,0,0,0,true
4260,,,,0,737,itemConversionsModified,itemConversionsModified(ItemID),Back office,0,0,0,true
4270,,,,0,738,getPackagesUIViewsStateChecksum,"getPackagesUIViewsStateChecksum(RequestString,Value,Key)",System,0,0,0,true
4280,,,,0,739,getPackagesUIViewsParamsStateChecksum,"getPackagesUIViewsParamsStateChecksum(RequestString,Value,Key)",System,0,0,0,true
4290,,,,0,740,getPackagesUIViewsParamsDefinitionsStateChecksum,"getPackagesUIViewsParamsDefinitionsStateChecksum(RequestString,Value,Key)",System,0,0,0,true
4300,,,,0,741,setDefaultValue,"setDefaultValue(RequestString,Value,Key)",Collections and lists,0,0,0,true
4310,,,,0,742,getDefaultValue,"getDefaultValue(Key,DefaultValue)",Collections and lists,0,0,0,true
4320,,,,0,743,getPackagesUIViewsCategoryChecksum,getPackagesUIViewsCategoryChecksum(Key),System,0,0,0,true
4330,,,,0,744,clearSessions,"clearSessions(Stores,InCommaReplace,OutCommaReplace)",Sessions,0,0,0,true
4340,,,,0,745,expandStoreID,"expandStoreID(Stores,InCommaReplace,OutCommaReplace)",Back office,0,0,0,true
4350,,,,0,746,setScriptDriverParams,"setScriptDriverParams(Script,Params)",Scripts,0,0,0,true
4360,,,,0,747,getDistance,"getDistance(Latitude,Longitude,Latitude3,Longitude4)",Maths,0,0,0,false
4370,,,,0,748,getMapTile,"getMapTile(Latitude,Longitude,Zoom,OffsetY,OffsetX,Type)",Maths,0,0,0,true
4380,,,,0,749,putExternalData,"putExternalData(Filename,CustomerID,FieldID,Key,Data,AspectHashID)",Text,0,0,0,true
4390,,,,0,750,getExternalData,"getExternalData(Filename,CustomerID,FieldID,Key,AspectHashID)",Text,0,0,0,true
4400,,,,0,751,deleteExternalData,"deleteExternalData(Filename,CustomerID,FieldID,Key,AspectHashID)",Text,0,0,0,true
4410,,,,0,752,getAverage,"getAverage(Values,Index,Array,Number)",Statistics and finance,0,0,0,true
4420,,,,0,753,getMedian,"getMedian(Values,Index,Array,Number)",Statistics and finance,0,0,0,true
4430,,,,0,754,getSTDdev,"getSTDdev(Values,Index,Index3,Number)",Statistics and finance,0,0,0,true
4440,,,,0,755,getCorrelation,"getCorrelation(Values,Values2,Index,Index4)",Investing,0,0,0,true
4450,,,,0,756,compound,"compound(Value,Interest,Years,PaymentsPerYear)",Statistics and finance,0,0,0,true
4460,,,,0,757,getSetFor,getSetFor(Delim),Collections and lists,0,0,0,true
4470,,,,0,758,addExternalDriverStruct,"addExternalDriverStruct(DriverID,ExternalDriverID)",Drivers,0,0,0,true
4480,,,,0,759,isSubOf,"isSubOf(TagID,MatchID,CollectionID,DriverParams)",Collections and lists,0,0,0,true
4490,,,,0,760,isGreaterThan,"isGreaterThan(Arg,Arg2,Test)",Maths,0,0,0,false
4500,,,,0,761,isLessThan,"isLessThan(Arg,Arg2,Test)",Maths,0,0,0,false
4510,,,,0,762,isGreaterThanOrEqual,"isGreaterThanOrEqual(Arg,Arg2,Test)",Maths,0,0,0,false
4520,,,,0,763,isLessThanOrEqual,"isLessThanOrEqual(Arg,Arg2,Test)",Maths,0,0,0,false
4530,,,,0,764,getSKUListForDateRange,"getSKUListForDateRange(StoreID,List,From,To,Delim)",Back office,0,0,0,true
4540,,,,0,765,getPayPeriod,"getPayPeriod(StoreID,PayID)",Back office,0,0,0,true
4550,,,,0,766,getSectionHeader,getSectionHeader(Chapter),Widgets and cache,0,0,0,true
4560,,,,0,767,getReadMoreText,"getReadMoreText(Str,CutPos,CutMarker,MoreText)",Widgets and cache,0,0,0,true
4570,,,,0,768,getStorePath,getStorePath(StoreID),Back office,0,0,0,true
4580,,,,0,769,indexOfValue,"indexOfValue(VArray,Pos)",Collections and lists,0,0,0,true
4590,,,,0,770,removeHashArrayValue,"removeHashArrayValue(VArray,Index)",Collections and lists,0,0,0,true
4600,,,,0,771,removeHashTableKey,"removeHashTableKey(Hash,Key)",Collections and lists,0,0,0,true
4610,,,,0,772,getStructureFieldIDs,"getStructureFieldIDs(DriverID,Type,FullID,Delim,Description)",Drivers,0,0,0,true
4620,,,,0,773,getStoreName,getStoreName(StoreID),Back office,0,0,0,true
4630,,,,0,774,loadLocalPackage,loadLocalPackage(),System,0,0,0,true
4640,,,,0,775,calcPrepCost,"calcPrepCost(DriverID,DriverParams,PriceDate,Qty,VolumePriceFactor,Size,Driver)",Back office,0,0,0,true
4650,,,,0,776,openDimensionalView,"openDimensionalView(DimensionalViewID,DimDriverParams)",Drivers,0,0,0,true
4660,,,,0,777,getDependencyID,"getDependencyID(Arg,Arg2)",Driver dependencies,0,0,0,true
4670,,,,0,778,getTagChain,"getTagChain(TagID,CollectionID,DriverParams,Delim,ExcludeFirstTag,ValueCollectionID,ValueDriverParams)",Collections and lists,0,0,0,true
4680,,,,0,779,getDefaultPurchasePrice,"getDefaultPurchasePrice(sFormula,sSKU,sSize,nVolFactor,sFromSize)",Back office,0,0,0,true
4690,,,,0,780,getDefaultPurchaseSize,"getDefaultPurchaseSize(sItemID,sStoreID,sPurchaseUnit)",Back office,0,0,0,true
4700,,,,0,781,getContainersLastModified,getContainersLastModified(sArgs),Text,0,0,0,true
4710,,,,0,782,getPackagesBusinessProcessStepChecksum,getPackagesBusinessProcessStepChecksum(Key),Dates,0,0,0,true
4720,,,,0,783,getPackagesBusinessProcessCategoryChecksum,getPackagesBusinessProcessCategoryChecksum(Key),Dates,0,0,0,true
4730,,,,0,784,getPackagesBusinessProcessChecksum,getPackagesBusinessProcessChecksum(Key),Dates,0,0,0,true
4740,,,,0,785,getPackagesTargetMetricCategoryChecksum,getPackagesTargetMetricCategoryChecksum(Key),Back office,0,0,0,true
4750,,,,0,786,getPackagesTargetMetricChecksum,getPackagesTargetMetricChecksum(Key),Back office,0,0,0,true
4760,,,,0,787,recordMetric,"recordMetric(aMetricsID,sSensorID,Value)",Back office,0,0,0,true
4770,,,,0,788,setMetricValue,"setMetricValue(aMetricsID,sSensorID,dtCaptured,sValue)",Back office,0,0,0,true
4780,,,,0,789,getSessionID,"getSessionID(C,p,u,r,B)",Sessions,0,0,0,true
4790,,,,0,790,recordPaypalTransaction,recordPaypalTransaction(PaypalPostData),Text,0,0,0,true
4800,,,,0,791,incrementMonth,"incrementMonth(Date,Increment)",Dates,0,0,0,true
4810,,,,0,792,isSessionValid,"isSessionValid(SessionID,RemoteIP)",Sessions,0,0,0,true
4820,,,,0,793,recordStaticPageView,"recordStaticPageView(Arg,Arg2,Arg3,Arg4,Arg5)",Text,0,0,0,true
4830,,,,0,794,getVideoInclude,"getVideoInclude(VideoIDList,Style,AutoPlay,ShowInNewView,Width)",Widgets and cache,0,0,0,true
4840,,,,0,795,getSupportTaskList,"getSupportTaskList(ID,IDList,ListType)",Support task list,0,0,0,true
4850,,,,0,796,getSalesChecksum,"getSalesChecksum(sStoreID,dtDateFrom,dtDateTo)",Back office,0,0,0,true
4860,,,,0,797,gaEvent,"gaEvent(Category,Action,Label,Value)",Network,0,0,0,true
4870,,,,0,798,convertUsdaDatabase,"convertUsdaDatabase(sType,sNdbIn,sDbDest)",Text,0,0,0,true
4880,,,,0,799,driverWriteBufferToFile,"driverWriteBufferToFile(Driver,sFilespec)",Drivers,0,0,0,true
4890,,,,0,800,toBase36,toBase36(Input),Text,0,0,0,false
4900,,,,0,801,getInventoryMetricsDriverID,getInventoryMetricsDriverID(),Back office,0,0,0,true
4910,,,,0,802,insertMetricValues,insertMetricValues(Driver),Back office,0,0,0,true
4920,,,,0,803,getDailySalesValue,"getDailySalesValue(StoreID,FieldID,From,To,Selection)",Back office,0,0,0,true
4930,,,,0,804,TimeInterval,"TimeInterval(nPortionID,nLength,dtDate,nOffset,Position)",Dates,0,0,0,true
4940,,,,0,805,safe_divide,"safe_divide(Value,Value2)",Maths,0,0,0,false
4950,,,,0,806,writeGetFieldProfile,writeGetFieldProfile(),Drivers,0,0,0,true
4960,,,,0,807,cancelSocketRequest,cancelSocketRequest(HashID),Text,0,0,0,true
4970,,,,0,808,checkSocketRequest,checkSocketRequest(Verbose),Text,0,0,0,true
4980,,,,0,809,openDirectSocket,openDirectSocket(Force),Text,0,0,0,true
4990,,,,0,810,verifyPackage,verifyPackage(sPackageID),System,0,0,0,true
5000,,,,0,811,isDirectSocketConnected,isDirectSocketConnected(CustomerID),Text,0,0,0,true
5010,,,,0,812,getData,"getData(ProfileID,From,To,Dimensions,Metrics)",Text,0,0,0,true
5020,,,,0,813,sessionGetInfo,sessionGetInfo(SessionID),Sessions,0,0,0,true
5030,,,,0,814,cacheViewWidget,"cacheViewWidget(Text,WdgtParams)",Requests a cache view widget,0,0,0,true
5040,,,,0,815,setCacheViewState,"setCacheViewState(Key,Text)",Saves the state of the cache view selection,0,0,0,true
5050,,,,0,816,getCacheViewState,getCacheViewState(Key),State of the cache view selection,0,0,0,true
5060,,,,0,817,getSetCombinations,getSetCombinations(Text),All combinations of the values of the named sets,0,0,0,true
5070,,,,0,818,getFilespecAge,"getFilespecAge(Text,Timestamp,Recursive,MaxFiles)",Seconds since the most recent modification of the matching files,0,0,0,true
5080,,,,0,819,linearTrend,"linearTrend(Exp,OffsetString,ShowGrandTotal,DimValueNumber,Measure,ColStart,ColEnd)",Linear trend of an expression over a range,0,0,0,true
5090,,,,0,820,getCacheObjContent,"getCacheObjContent(Text,EncodeHTML,ContentType)",Content of a cache object,0,0,0,true
5100,,,,0,821,getCacheWidgetText,"getCacheWidgetText(DsDriverParams,WidgetDef,WidgetID)",Text of a cache widget or of one widget ID,0,0,0,true
5110,,,,0,822,getDefinedTokens,getDefinedTokens(),List of the defined tokens,0,0,0,true
5120,,,,0,823,getWeekEnd,"getWeekEnd(WeekOffset,BaseDate,WeekStartDay)",Week end,0,0,0,false
5130,,,,0,824,getWeekStart,"getWeekStart(WeekOffset,BaseDate,WeekStartDay)",Week start,0,0,0,false
5140,,,,0,825,getMonthEnd,"getMonthEnd(MonthOffset,BaseDate,MonthStartDay)",Month end,0,0,0,false
5150,,,,0,826,getMonthStart,"getMonthStart(MonthOffset,BaseDate,MonthStartDay)",Month start,0,0,0,false
5160,,,,0,827,clearFieldProfile,clearFieldProfile(),Clears the field profile table of all drivers,0,0,0,true
5170,,,,0,828,setInventoryMetric,"setInventoryMetric(Text,RetailCost)",Sets an inventory metric or clears them all,0,0,0,true
5180,,,,0,829,countQueuedTransports,countQueuedTransports(),Number of queued transports,0,0,0,true
5190,,,,0,830,invoiceDetailsModified,invoiceDetailsModified(),Signals that invoice details changed,0,0,0,true
5200,,,,0,831,setCacheDebug,"setCacheDebug(CacheType,CacheName,UseDebuggingCache)",Cache debugging options,0,0,0,true
5210,,,,0,832,normalize,"normalize(Exp,ShowAbsValue,ShowGrandTotal,OffsetString,DimValueNumber)",Position of a value within the range of an expression,0,0,0,true
5220,,,,0,833,keywordMatch,"keywordMatch(LinePattern,Keyword,Delim,ExactMatch,RemoveQuotes)",Keyword match,0,0,0,true
5230,,,,0,834,compoundGrowthRate,"compoundGrowthRate(Value,Value2,Count)",Compound growth rate,0,0,0,false
5240,,,,0,835,fxGain,"fxGain(CurrencyPairSymbol,EntryPrice,ExitPrice,Units,ReturnCurrency)",FX gain,0,0,0,true
5250,,,,0,836,fxPipValue,"fxPipValue(CurrencyPairSymbol,Amount,Price,ReturnCurrency)",FX pip value,0,0,0,true
5260,,,,0,837,fxConvert,"fxConvert(CurrencyPairSymbol,Amount,Price,TargetCurrency)",FX currency conversion,0,0,0,true
5270,,,,0,838,pv,"pv(Rate,Amount,Terms)",Present value,0,0,0,false
5280,,,,0,839,fv,"fv(Rate,Amount,Terms)",Future value,0,0,0,false
5290,,,,0,840,normDist,"normDist(Number,Mean,Number3)",Normal cumulative probability,0,0,0,false
5300,,,,0,841,normDensity,"normDensity(Number,Mean,Number3)",Normal density,0,0,0,false
5310,,,,0,842,normInv,"normInv(Number,Number2,Mean,Number4)",Inverse normal cumulative probability,0,0,0,false
5320,,,,0,843,normProbability,"normProbability(Number,Number2,Mean,Number4)",Normal probability between two values,0,0,0,false
5330,,,,0,844,normRandom,"normRandom(Mean,Number)",Random normal number,0,0,0,false
5340,,,,0,845,normInverse,"normInverse(Prob,Mean,Number)",Inverse normal cumulative probability,0,0,0,false
5350,,,,0,846,normCumulative,"normCumulative(Number,Mean,Number3)",Normal cumulative probability,0,0,0,false
5360,,,,0,847,normSumAnalysis,"normSumAnalysis(Mean,Number,Draws,Count,ResultFieldName,ResultFactor)",Distribution analysis of summed normal draws,0,0,0,true
5370,,,,0,848,getInspectLink,"getInspectLink(TopTopic,UsageID,DetailID,LinkText)",Hyperlink that opens an inspect window,0,0,0,true
5380,,,,0,849,getHttpsContent,getHttpsContent(Text),Content of an https request,0,0,0,true
5390,,,,0,850,weekInYear,weekInYear(Date),Week in year,0,0,0,false
5400,,,,0,851,getCrcFilename,"getCrcFilename(Value1,...)",CRC of the concatenated parameters,0,0,0,true
5410,,,,0,852,quarterInYear,quarterInYear(Date),Quarter in year,0,0,0,false
5420,,,,0,853,getQuarterStart,"getQuarterStart(QuarterOffset,BaseDate)",Quarter start,0,0,0,false
5430,,,,0,854,getQuarterEnd,"getQuarterEnd(QuarterOffset,BaseDate)",Quarter end,0,0,0,false
5440,,,,0,855,sma,"sma(Text,Value,FromCalc)",Simple moving average,0,0,0,true
5450,,,,0,856,ema,"ema(Text,Value,FromCalc)",Exponential moving average,0,0,0,true
5460,,,,0,857,mcClellan,"mcClellan(Text,Value,Value3,FromCalc)",McClellan oscillator,0,0,0,true
5470,,,,0,858,macd,"macd(Text,Value,Value3,FromCalc)",MACD,0,0,0,true
5480,,,,0,859,monteCarlo,"monteCarlo(Text,Value,Value3,FromCalc)","Monte Carlo simulation returning value1,value2",0,0,0,true
5490,,,,0,860,rana,"rana(Text,Value,FromCalc)",Indicators,0,0,0,true
5500,,,,0,861,getSalesExportPeriodTotal,"getSalesExportPeriodTotal(RecordType,POSID,Selection,Filter)",Back office,0,0,0,true
5510,,,,0,862,getDimFieldID,getDimFieldID(Dim),Drivers,0,0,0,true
5520,,,,0,863,getDimValue,getDimValue(Dim),Drivers,0,0,0,true
5530,,,,0,864,httpGet,"httpGet(Host,Page,Arguments,Port,Timeout,Wait,Https,AuthKey)",HTTP GET request,0,0,0,true
5540,,,,0,865,concatText,"concatText(ResultSoFar,MoreText,Concat)",Concatenates text,0,0,0,true
5550,,,,0,866,driverCorrelation,"driverCorrelation(Driver,XSeries,YSeries,FromCalc,StartDate,Freq,TimeLag,CorrelationWindow)",Correlation of two series,0,0,0,true
5560,,,,0,867,htmlToEmail,htmlToEmail(Text),HTML to e-mail HTML,0,0,0,true
5570,,,,0,868,getCorrelations,"getCorrelations(PercentChangeSeries,IncludeSeries,ExcludeSeries,StartDate,EndDate,Freq,TimeLag,Sector,Industry,Tags,ProviderID,IncludeSeasonal,MarketAdjMonths,AutoAddThreshold,ParentCategory,FredRecords)",Correlation data set,0,0,0,true
5580,,,,0,869,monteCarloSeries,"monteCarloSeries(Number,Number2,Number3,Number4)",Monte Carlo series,0,0,0,true
5590,,,,0,870,log10,log10(Dval),Maths,0,0,0,false
5600,,,,0,871,isFredDataSeries,isFredDataSeries(SeriesId),Investing,0,0,0,true
5610,,,,0,872,isAlphaVantageDataSeries,isAlphaVantageDataSeries(SeriesId),Investing,0,0,0,true
5620,,,,0,873,getDataSeriesProvider,getDataSeriesProvider(SeriesId),Data series provider,0,0,0,true
5630,,,,0,874,getSector,getSector(SeriesId),Sector of a symbol,0,0,0,true
5640,,,,0,875,getIndustry,getIndustry(SeriesId),Industry of a symbol,0,0,0,true
5650,,,,0,876,getLaborHours,"getLaborHours(Arg,Arg2,Date,Date4,Date5,Date6,NumArg,NumArg8)",Hours from TLaborDetail,0,0,0,true
5660,,,,0,877,driverOverrideFieldDescriptions,"driverOverrideFieldDescriptions(DriverID,Params)",Replaces keys in the field descriptions of a driver,0,0,0,true
5670,,,,0,878,getLastOccurrenceOfDay,"getLastOccurrenceOfDay(Date,Text)",Last occurrence of a weekday on or before a date,0,0,0,true
5680,,,,0,879,rotate,"rotate(Number,Number2,Rotation,Number4,Number5,Var)",Rotates a point around a centre and returns x or y,0,0,0,true
5690,,,,0,880,calcDegreesToRotate,"calcDegreesToRotate(Number,Number2,Number3,Number4)",Angle of a point relative to a centre,0,0,0,true
5700,,,,0,881,driverAddField,"driverAddField(DriverID,FieldName,FieldValue)",Adds a field to a driver,0,0,0,true
5710,,,,0,882,driverSetFieldAttributes,"driverSetFieldAttributes(DriverID,FieldName,Valstr)",Sets the attributes of a driver field,0,0,0,true
5720,,,,0,883,addValueComparison,"addValueComparison(InitialCompareID,SeriesID,CompareID)",Adds value ratios of a series to a comparison driver,0,0,0,true
5730,,,,0,884,getFredCategories,"getFredCategories(Text,Flag)",FRED categories as ID=name pairs,0,0,0,true
5740,,,,0,885,getFredSeriesInCategory,getFredSeriesInCategory(Text),FRED series of a category,0,0,0,true
5750,,,,0,886,getLastDateInSeries,"getLastDateInSeries(Lastdate,IncludeFutureSeries)",Last date of a series,0,0,0,true
5760,,,,0,887,getDataSeriesName,"getDataSeriesName(Seriesid,IncludeFutureSeries)",Name of a data series,0,0,0,true
5770,,,,0,888,createSeriesWithAllDates,"createSeriesWithAllDates(Seriesid,AllowOverWritingExisting,SkipDays,FutureDatesOnly)",Creates a series with all dates filled in,0,0,0,true
5780,,,,0,889,getFirstDateInSeries,"getFirstDateInSeries(Seriesid,FutureDatesOnly)",First date of a series,0,0,0,true
5790,,,,0,890,percentChange,"percentChange(Dval,Divisor)",Percentage change of a value relative to another,0,0,0,false
5800,,,,0,891,copyDriverStruct,"copyDriverStruct(SourceDriverName,TargetDriverName)",Copies the structure of one driver into another,0,0,0,true
5810,,,,0,892,replaceLiteral,"replaceLiteral(Str,Str2,Str3)",Replaces text in its unevaluated arguments,0,0,0,true
5820,,,,0,893,getSeriesFilename,getSeriesFilename(SeriesID),File name of a series,0,0,0,true
5830,,,,0,894,getSeriesFileModified,getSeriesFileModified(SeriesID),Modification time of a series file,0,0,0,true
5840,,,,0,895,getCAGRforAllYears,getCAGRforAllYears(SeriesID),Compound annual growth for every year of a series,0,0,0,true
5850,,,,0,896,getSeriesValue,"getSeriesValue(SeriesID,SeriesDate,FieldID)",Value of a series on a date,0,0,0,true
5860,,,,0,897,getBusinessCycleStartDate,getBusinessCycleStartDate(Cycle),Investing,0,0,0,true
5870,,,,0,898,getBusinessCycleEndDate,getBusinessCycleEndDate(Cycle),Investing,0,0,0,true
5880,,,,0,899,getBusinessCyclePeakDate,getBusinessCyclePeakDate(Cycle),Investing,0,0,0,true
5890,,,,0,900,growthRate,"growthRate(Amount,Amount2,NumberOfPeriods)",Compound growth per period,0,0,0,false
5900,,,,0,901,periodsToGrow,"periodsToGrow(Amount,Amount2,Number)",Periods needed to grow from one amount to another at a rate,0,0,0,false
5910,,,,0,902,getCustomerOrganization,getCustomerOrganization(CustomerPK),Customers,0,0,0,true
5920,,,,0,903,getCustomerCompanyID,getCustomerCompanyID(CustomerPK),Customers,0,0,0,true
5930,,,,0,904,getCustomerAccessExceptionDate,getCustomerAccessExceptionDate(CustomerPK),Customers,0,0,0,true
5940,,,,0,905,getCustomerDateOfLastPayment,getCustomerDateOfLastPayment(CustomerPK),Customers,0,0,0,true
5950,,,,0,906,getCustomerDiskIndex,getCustomerDiskIndex(CustomerPK),Customers,0,0,0,true
5960,,,,0,907,getAllowAllAccess,getAllowAllAccess(),Notification server flag allowing all access,0,0,0,true
5970,,,,0,908,setAllowAllAccess,setAllowAllAccess(AllowAllAccess),Sets the notification server flag allowing all access,0,0,0,true
5980,,,,0,909,getCustomerDateOfInstallation,getCustomerDateOfInstallation(CustomerPK),Customers,0,0,0,true
5990,,,,0,910,getCustomerAllowAccess,getCustomerAllowAccess(CustomerPK),Customers,0,0,0,true
6000,,,,0,911,getCustomerIsSupport,getCustomerIsSupport(CustomerPK),Customers,0,0,0,true
6010,,,,0,912,getCustomerAmountOfLastPayment,getCustomerAmountOfLastPayment(CustomerPK),Customers,0,0,0,true
6020,,,,0,913,getCustomerSocketConnectTime,getCustomerSocketConnectTime(CustomerPK),Customers,0,0,0,true
6030,,,,0,914,getCustomerIsSocketConnected,getCustomerIsSocketConnected(CustomerPK),Customers,0,0,0,true
6040,,,,0,915,updateCustomerRecord,updateCustomerRecord(CustomerPK),Customers,0,0,0,true
6050,,,,0,916,getSeriesMax,"getSeriesMax(SeriesID,FromDate,ToDate,FieldID)",Maximum of a series between two dates,0,0,0,true
6060,,,,0,917,getSeriesMin,"getSeriesMin(SeriesID,FromDate,ToDate,FieldID)",Minimum of a series between two dates,0,0,0,true
6070,,,,0,918,getSeriesStdDev,"getSeriesStdDev(SeriesID,FromDate,ToDate,FieldID)",Standard deviation of a series between two dates,0,0,0,true
6080,,,,0,919,getSeriesMean,"getSeriesMean(SeriesID,FromDate,ToDate,FieldID)",Mean of a series between two dates,0,0,0,true
6090,,,,0,920,htmlMeter,"htmlMeter(Number,Smin,Smax,Width,Height,Title,Units,Center)",HTML meter for a value,0,0,0,true
6100,,,,0,921,getSeriesSum,"getSeriesSum(SeriesID,FromDate,ToDate,FieldID)",Sum of a series between two dates,0,0,0,true
6110,,,,0,922,updateSeriesDriver,updateSeriesDriver(SeriesID),Updates the driver a data series depends on,0,0,0,true
6120,,,,0,923,assetPresentValue,"assetPresentValue(StartDate,EndDate,DiscountRate,FutureValue,Distributions)",Present value of an asset,0,0,0,true
6130,,,,0,924,assetFutureValue,"assetFutureValue(StartDate,EndDate,GrowthRate,PresentValue,Distributions)",Future value of an asset,0,0,0,true
6140,,,,0,925,assetCagr,"assetCagr(StartDate,EndDate,PresentValue,FutureValue,Distributions)",Growth rate of an asset,0,0,0,true
6150,,,,0,926,getReinvestedSeriesValues,"getReinvestedSeriesValues(SeriesName,FromDate,ToDate,ReInvestDistributions,FieldID,PrependBlankRow)",Series values with reinvested distributions,0,0,0,true
6160,,,,0,927,getDistributionString,"getDistributionString(StartDate,EndDate,IntervalType,PctQualifiedDividends,DividendRate)",Distribution description for a date range,0,0,0,true
6170,,,,0,928,htmlMultiMeter,"htmlMultiMeter(SeriesName,Smin,Smax,Width,Height,Title,Units,Center)",HTML multi-bar meter,0,0,0,true
6180,,,,0,929,getIntervalStdDev,"getIntervalStdDev(SeriesID,FromDate,ToDate,Interval,FieldID)",Standard deviation per interval of a series,0,0,0,true
6190,,,,0,930,getIntervalMean,"getIntervalMean(SeriesID,FromDate,ToDate,Interval,FieldID)",Mean per interval of a series,0,0,0,true
6200,,,,0,931,getIntervalMax,"getIntervalMax(SeriesID,FromDate,ToDate,Interval,FieldID)",Maximum per interval of a series,0,0,0,true
6210,,,,0,932,getIntervalMin,"getIntervalMin(SeriesID,FromDate,ToDate,Interval,FieldID)",Minimum per interval of a series,0,0,0,true
6220,,,,0,933,getIntervalSum,"getIntervalSum(SeriesID,FromDate,ToDate,Interval,FieldID)",Sum per interval of a series,0,0,0,true
6230,,,,0,934,getSeriesCorrelation,"getSeriesCorrelation(SeriesName,SeriesName2)",Correlation of two series,0,0,0,true
6240,,,,0,935,correlationPearson,"correlationPearson(DriverID,FieldID,SeriesName,FieldID4,Date,Date6,Text)",Investing,0,0,0,true
6250,,,,0,936,correlationSpearman,"correlationSpearman(DriverID,FieldID,SeriesName,FieldID4,Date,Date6,Text)",Investing,0,0,0,true
6260,,,,0,937,correlationCovariance,"correlationCovariance(DriverID,FieldID,SeriesName,FieldID4,Date,Date6,Text)",Investing,0,0,0,true
6270,,,,0,938,correlationKendall,"correlationKendall(DriverID,FieldID,SeriesName,FieldID4,Date,Date6,Text)",Investing,0,0,0,true
6280,,,,0,939,correlationPValue,"correlationPValue(DriverID,FieldID,SeriesName,FieldID4,Date,Date6,Text)",Investing,0,0,0,true
6290,,,,0,940,secGetReport,"secGetReport(CIK,Accession,ReportNumber)",SEC report page (R number) of a filing,0,0,0,true
6300,,,,0,941,htmlGetTableCell,"htmlGetTableCell(Html,TableID,Row,Col,Ypos,Show)",Cell of an HTML table,0,0,0,true
6310,,,,0,942,secGetTextForm,"secGetTextForm(CIK,Accession)",SEC text of a filing,0,0,0,true
6320,,,,0,943,secGetForm4Data,"secGetForm4Data(CIK,Accession)",SEC form 4 data of a filing,0,0,0,true
6330,,,,0,944,isSectorIndustry,"isSectorIndustry(Ticker,Sector,Industry)",Whether a ticker is in a sector and industry,0,0,0,true
6340,,,,0,945,createSeries,"createSeries(Minval,Maxval,Numpoints)",Points of a series as comma separated text,0,0,0,true
6350,,,,0,946,createRandomWalk,"createRandomWalk(Startpos,Amount,Numpoints,JumpPercent,ReturnLastOnly)",Random walk,0,0,0,true
6360,,,,0,947,httpsGet,"httpsGet(Host,File,Arg,AccessToken)",HTTPS GET request,0,0,0,true
6370,,,,0,948,httpsPost,"httpsPost(Host,File,Arg,AccessToken)",HTTPS POST request,0,0,0,true
6380,,,,0,949,std,"std(SeriesID,Period,NoFiltered)",Indicators,0,0,0,true
6390,,,,0,950,tdaGetQuotes,"tdaGetQuotes(Symbol,Field,ValuesOnly)",Investing,0,0,0,true
6400,,,,0,951,setCharAt,"setCharAt(Text,Number,TempStr)",Text,0,0,0,false
6410,,,,0,952,rsi,"rsi(SeriesID,Period,NoFiltered)",Indicators,0,0,0,true
6420,,,,0,953,removeChar,"removeChar(Text,Text2)",Text,0,0,0,false
6430,,,,0,954,getSeriesStats,"getSeriesStats(Text,Date,Date3,CompareTypes)",Investing,0,0,0,true
6440,,,,0,955,trimLeadingChar,"trimLeadingChar(Text,Char)",Removes leading occurrences of a character,0,0,0,false
6450,,,,0,956,ttsNumber,ttsNumber(Number),Number as text,0,0,0,false
6460,,,,0,957,ttsCurrency,ttsCurrency(Number),Currency as text,0,0,0,false
6470,,,,0,958,ttsPercent,ttsPercent(Number),Percent as text,0,0,0,false
6480,,,,0,959,ttsDate,ttsDate(Date),Date as text,0,0,0,false
6490,,,,0,960,ttsTime,ttsTime(Date),Time as text,0,0,0,false
6500,,,,0,961,getYearStart,"getYearStart(Offset,Date,StartWeek,WeekInYear)",Dates,0,0,0,false
6510,,,,0,962,getYearEnd,"getYearEnd(Offset,Date,StartWeek,WeekInYear)",Dates,0,0,0,false
6520,,,,0,963,createJWT,"createJWT(JWTClaime,Audience,Issuer,Subject,SecretKey)",Text,0,0,0,true
6530,,,,0,964,getWebToken,"getWebToken(Text,Text2)",System,0,0,0,true
6540,,,,0,965,getSeriesValuesSMA,"getSeriesValuesSMA(SeriesID,Start,Stop,Period,CompareType,DayInterval,LookBackDays)",Investing,0,0,0,true
6550,,,,0,966,sampleSin,"sampleSin(PeriodCount,CycleOffset,CycleFrequency,Slope,OutputScale,Max,Min)",Indicators,0,0,0,true
6560,,,,0,967,printStackTrace,printStackTrace(),Scripts,0,0,0,true
6570,,,,0,968,arcsine,"arcsine(Opposite,Hypotenuse,Degrees)",Maths,0,0,0,false
6580,,,,0,969,arccosine,"arccosine(Adjacent,Hypotenuse,Degrees)",Maths,0,0,0,false
6590,,,,0,970,arctangent,"arctangent(Opposite,Adjacent,Degrees)",Maths,0,0,0,false
6600,,,,0,971,getSin,"getSin(Mean,StdDev,Value,PeriodCount,CycleOffset,CycleFrequency,Slope)",Indicators,0,0,0,false
6610,,,,0,972,getSICCode,getSICCode(Text),Investing,0,0,0,true
6620,,,,0,973,log,"log(X,Base)",Logarithm to a base,0,0,0,false
6630,,,,0,974,driverGetFieldValues,"driverGetFieldValues(Key,Field,StartingRecord,MaxRecords,Absolute,CharDelim,Format)",Drivers,0,0,0,true
6640,,,,0,975,timeworksTimecardSummary,"timeworksTimecardSummary(Company,ServerName,PayrollDate,OnlyActive,IDS,IDType,PageSize,Page)",Timecard summary from the payroll API,0,0,0,true
6650,,,,0,976,timeworksTimecards,"timeworksTimecards(Company,ServerName,PayrollDate,IDS,IDType,IncludeAccrualBalances,IncludeMobilePunches)",Timecards from the payroll API,0,0,0,true
6660,,,,0,981,timeworksAddPunch,"timeworksAddPunch(Company,Text,Text3,Text4,Date,Date6,Number,Number8)",Payroll,0,0,0,true
6670,,,,0,982,timeworksEmployees,"timeworksEmployees(Company,ServerName)",Payroll,0,0,0,true
6680,,,,0,983,timeworksFormatPunch,"timeworksFormatPunch(CompanyName,EmployeeName,Date,Time,Hours,Dblhourlyrate)",Payroll,0,0,0,true
6690,,,,0,984,timeworksAPI,"timeworksAPI(CompanyName,ServerName,EndPoint,GetPost)",Payroll,0,0,0,true
6700,,,,0,985,getSalesExportValue,"getSalesExportValue(CompanyIdentifier,LoginName,Password,LookbackDate,LookbackDate5,ReqString)",Sales export value of a store,0,0,0,true
6710,,,,0,986,getIndustryCRC,getIndustryCRC(SIC),Investing,0,0,0,true
6720,,,,0,987,getSeriesLastModified,getSeriesLastModified(SeriesIDs),Investing,0,0,0,true
6730,,,,0,988,isWeekday,isWeekday(Date),Dates,0,0,0,false
6740,,,,0,989,isWeekend,isWeekend(Date),Dates,0,0,0,false
6750,,,,0,990,getFieldNameOrDefault,"getFieldNameOrDefault(Fieldname,DefaultValue)",Drivers,0,0,0,true
6760,,,,0,991,dateDiff,"dateDiff(Date,Date2,DateUnit)",Difference between two dates,0,0,0,false
6770,,,,0,992,unzip,"unzip(Text,Text2)",Files,0,0,0,true
6780,,,,0,993,getFieldType,getFieldType(Fieldname),Drivers,0,0,0,true
6790,,,,0,994,getFieldDescription,"getFieldDescription(Key,Fieldname)",Scripts,0,0,0,true
6800,,,,0,995,identifySubtotals,"identifySubtotals(Values,Threshold)",Drivers,0,0,0,true
6810,,,,0,996,reciprocal,"reciprocal(Nparam,Exponent)",Maths,0,0,0,false
6820,,,,0,997,calcStrikeProbabilitiesText,"calcStrikeProbabilitiesText(Strike,UnderlyingPrice,DefaultProbability,MaxTrials,Strike5,ReturnTXTValues,Probability)",Strike probabilities as text,0,0,0,true
6830,,,,0,998,calcStrikeProbability,"calcStrikeProbability(Strike,UnderlyingPrice,DefaultProbability,Factor,StartDaysOut,EndDaysOut,MaxTrials)",Options,0,0,0,true
6840,,,,0,999,sftpListFiles,"sftpListFiles(Host,LoginName,Password,FolderPath)",SFTP,0,0,0,true
6850,,,,0,1000,sftpDownloadFile,"sftpDownloadFile(Host,LoginName,Password,FolderPath,FileName,OutputPath)",Downloads a remote file,0,0,0,true
6860,,,,0,1002,calcEquitySalePrice,"calcEquitySalePrice(Key,FieldName)",Back office,0,0,0,true
6870,,,,0,1003,getExDividendDate,"getExDividendDate(SeriesID,GetAll)",Investing,0,0,0,true
6880,,,,0,1004,splitRatio,"splitRatio(SplitFactor,Ratio,Ratio3)",Options,0,0,0,false
6890,,,,0,1005,calculateTradeGain,"calculateTradeGain(DaysOfGain,MarketPrice,Dblralstrikeprice,CallorPut,AmerOrEur,ANNUALINTEREST_Free,Dividend,RatStart,RatStop,Dblratstartrate,Dblratstoprate,Rat2Start,Rat2Stop,Dblrat2startrate,Dblrat2StopRate,Rat3Start,Rat3Stop,Dblrat3startrate,Dblrat3stoprate)",Option trade gain or loss,0,0,0,true
6900,,,,0,1007,calculateTradeStats,"calculateTradeStats(SPOT,Strike,GainDays,LossDays,DaysToExp,InterestRate,CallorPut,AmerOrEur,Volatility,Dividend,SlippagePercentage,IterationCount,Oper2CallorPut,Oper2AmerOrEur,Oper2Volatility,Oper2Dividend,Oper2Slippage,Oper2IterationCount,Oper3CallorPut,Oper3AmerOrEur,Oper3Volatility,Oper3Dividend,Oper3Slippage,Oper3IterationCount,Oper4CallorPut,Oper4AmerOrEur,Oper4Volatility,Oper4Dividend,Oper4Slippage,Oper4IterationCount)",Options,0,0,0,true
6910,,,,0,1008,httpPost,"httpPost(Host,Page,Arguments,Xapikey)",HTTPS POST request,0,0,0,true
6920,,,,0,1009,calculateTradeStats2,"calculateTradeStats2(Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,UnderlyingShares,UnderlyingStartPrice,OptionSymbol,Positions,Volatility,Premium,OptionFees,Contracts,StartDate,EndDate,ProfitLimit,LossLimit,LossAllocationLimit,ExpirationDate,OptionSymbol19,Positions20,Volatility21,Premium22,OptionFees23,ExpirationDate24,OptionSymbol25,Positions26,Volatility27,Premium28,OptionFees29,ExpirationDate30,OptionSymbol31,CashRequired,ContractsAllocation)",calculateTradeStats2 with results cached by argument checksum,0,0,0,true
6930,,,,0,1010,driverGetPhysicalRecordSize,driverGetPhysicalRecordSize(Text),Physical record size of a script driver,0,0,0,true
6940,,,,0,1011,sftpDeleteFile,"sftpDeleteFile(Host,User,Password,Remotedir,Filename)",Deletes a remote file,0,0,0,true
6950,,,,0,1012,getDaysBetween,"getDaysBetween(Start,End)",Trading days between two dates,0,0,0,true
6960,,,,0,1013,getProtectivePut,getProtectivePut(Shares),Options,0,0,0,true
6970,,,,0,1014,inDaylightSavings,inDaylightSavings(Date),Dates,0,0,0,true
6980,,,,0,1015,getGMTOffset,getGMTOffset(Date),Dates,0,0,0,true
6990,,,,0,1016,standardizeSpread,"standardizeSpread(Text,Text2,Text3,Number,Number5,Number6,Number7,Number8,Number9,Text10,Text11,Text12,Number13,Number14,Number15,Number16,Number17,Number18,Text19,Text20,Text21,Number22,Number23,Number24,Number25,Number26,Number27,Text28,Text29,Text30,Number31,Number32,Number33,Number34,Number35,Number36)",Options,0,0,0,true
7000,,,,0,1017,describeSpread,"describeSpread(Text,Text2,Text3,Number,Number5,Number6,Number7,Number8,Number9,Text10,Text11,Text12,Number13,Number14,Number15,Number16,Number17,Number18,Text19,Text20,Text21,Number22,Number23,Number24,Number25,Number26,Number27,Text28,Text29,Text30,Number31,Number32,Number33,Number34,Number35,Number36)",Options,0,0,0,true
7010,,,,0,1018,linearRegression,"linearRegression(Jsonvarlist,Number,Number3)",Indicators,0,0,0,true
7020,,,,0,1019,simulateTrade,"simulateTrade(Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,UnderlyingShares,UnderlyingStartPrice,OptionSymbol,Positions,Volatility,Premium,Contracts,StartDate,EndDate,ProfitLimit,LossLimit,ExpirationDate,OptionSymbol17,Positions18,Volatility19,Premium20,ExpirationDate21,OptionSymbol22,Positions23,Volatility24,Premium25,ExpirationDate26,OptionSymbol27,ATMIV,ATMIV_INCREASE,DivDiscrete,DividendAmt,DivPerYear,DividendAmtisPercentage)",SimulateTrade with results cached by argument checksum,0,0,0,true
7030,,,,0,1020,getWalkEndpoint,"getWalkEndpoint(Var,Vol,NumSteps,DividendYield)",Indicators,0,0,0,true
7040,,,,0,1021,calculateTradeStats3,"calculateTradeStats3(Capital,TradeCapital,NumberOfInvestmentDays,NumberOfSteps,UnderlyingShares,UnderlyingStartPrice,OptionSymbol,Positions,Volatility,Premium,OptionFees,Contracts,StartDate,EndDate,ProfitLimit,LossLimit,LossAllocationLimit,ExpirationDate,OptionSymbol19,Positions20,Volatility21,Premium22,OptionFees23,ExpirationDate24,OptionSymbol25,Positions26,Volatility27,Premium28,OptionFees29,ExpirationDate30,OptionSymbol31,CashRequired,ContractsAllocation)",calculateTradeStats3 with results cached by argument checksum,0,0,0,true
7050,,,,0,1022,calculateNetPremium,"calculateNetPremium(Text,Number,Number3,Number4,Text5,Number6,Number7,Number8,Text9,Number10,Number11,Number12,Text13,Number14,Number15,Number16)",Options,0,0,0,true
7060,,,,0,1023,cashRequired,"cashRequired(Text,Text2,Text3,Number,Number5,Number6,Number7,Number8,Number9,Text10,Text11,Text12,Number13,Number14,Number15,Number16,Number17,Number18,Text19,Text20,Text21,Number22,Number23,Number24,Number25,Number26,Number27,Text28,Text29,Text30,Number31,Number32,Number33,Number34,Number35,Number36)",Options,0,0,0,true
7070,,,,0,1024,addWeekdays,"addWeekdays(Date,Days)",Moves a date by a number of weekdays skipping weekends,0,0,0,false
7080,,,,0,1025,breakeven,"breakeven(Number,Text,Text3,Text4,Number5,Number6,Number7,Number8,Number9,Number10,Text11,Text12,Text13,Number14,Number15,Number16,Number17,Number18,Number19,Text20,Text21,Text22,Number23,Number24,Number25,Number26,Number27,Number28,Text29,Text30,Text31,Number32,Number33,Number34,Number35,Number36,Number37)",Options,0,0,0,true
7090,,,,0,1026,calculateBondDuration,"calculateBondDuration(Number,Number2,Number3)",Options,0,0,0,true
7100,,,,0,1027,calculateOptionPrice1,"calculateOptionPrice1(Spot,Type,Expiration,Rate,Vol,Strike,AmericanVal,NumberOfSteps)",Back office,0,0,0,true
7110,,,,0,1028,probabilityOfOccurrence,"probabilityOfOccurrence(Days,Recovery,Probability,Iterations,Current,CurrentDate)",Options,0,0,0,true
7120,,,,0,1029,calcWeightedGain,"calcWeightedGain(Wager,NumberOfOutcomes)",Weighted gain over probability and gain pairs,0,0,0,true
7130,,,,0,1030,getSocketTimes,getSocketTimes(Socketnames),"Open, last write, last read and idle times of notification sockets",0,0,0,true
93000,,,,0,1031,reloadPackage,reloadPackage(PackageID),Loads the resources of a package into the running program,0,0,0,true
94000,,,,0,494,openWindow,"openWindow(DriverID,DisplayName)",Opens a driver in a table window with the display named,0,0,0,true
