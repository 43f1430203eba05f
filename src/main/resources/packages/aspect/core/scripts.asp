1,,,,0,; Scripts, one statement a row: ScriptName, ScriptID, Command
10,,,,0,Aspect_Core_Hello,Aspect_Core_Hello,tok = "Aspect_Core_Status"
20,,,,0,Aspect_Core_Hello,Aspect_Core_Hello,msg = "Set by a script"
30,,,,0,Aspect_Core_Hello,Aspect_Core_Hello,"SetTokenValue(tok,msg)"
100,,,,0,GreenLight_Client_Listener_Start,GreenLight_Client_Listener_Start,while GetTokenValue("GreenLight_Listen_For_Clients") <> "false"
110,,,,0,GreenLight_Client_Listener_Start,GreenLight_Client_Listener_Start,"sslServerSocketOpen(4447,"GreenLight_Client_Listener_Socket","ls")"
120,,,,0,GreenLight_Client_Listener_Start,GreenLight_Client_Listener_Start,endwhile
200,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,request = ""
210,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"socketReadline("ls",request)"
220,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"strClientContent = getElement(getElement(request,1,"?"),0," ")"
230,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,header = "-"
240,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,while len(header) > 0
250,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"socketReadline("ls",header)"
260,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,endwhile
270,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"socketWriteLine("ls","HTTP/1.1 200 OK",false)"
280,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"socketWriteLine("ls","Content-Length: 2",false)"
290,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"socketWriteLine("ls","",false)"
300,,,,0,GreenLight_Client_Listener_Socket,GreenLight_Client_Listener_Socket,"socketWriteString("ls","ok",true)"
40000,,,,0,Packages_updateModifiedIndicator,Packages_updateModifiedIndicator,"SetTokenValue("Aspect_Core_Status",Arg1+" "+GetTokenValue("Packages_Desktop_Source_Modified"))"
20000,,,,0,Aspect_BackOffice_restart,Aspect_BackOffice_restart,"writeConsole("Back office restart of the notification client: " + Args)"
70000,,,,0,Aspect_Core_Http_Get,Aspect_Core_Http_Get,"return(httpGet(Arg1,Arg2,Arg3,Arg4,Arg5,true,Arg6))"
70100,,,,0,Aspect_Core_HttpRequest,Aspect_Core_HttpRequest,"return(httpGet(GetTokenValue("AspectServerIP1"),"/",Arg1,-1,60000,true,true))"
70200,,,,0,Aspect_Common_getCachedWidget,Aspect_Common_getCachedWidget,strName = Arg1
70210,,,,0,Aspect_Common_getCachedWidget,Aspect_Common_getCachedWidget,return(getWidget(strName))
95000,,,,0,GreenLight_Send_File,GreenLight_Send_File,content = fileGetContent(Arg2)
95010,,,,0,GreenLight_Send_File,GreenLight_Send_File,"opened = socketOpen(Arg1,extractPort(Arg1),"GreenLight_Send")"
95020,,,,0,GreenLight_Send_File,GreenLight_Send_File,"socketWriteLine("GreenLight_Send","PUT /aspectserver/" + Arg4 + "/" + Arg3 + " HTTP/1.0",false)"
95030,,,,0,GreenLight_Send_File,GreenLight_Send_File,"socketWriteLine("GreenLight_Send","Content-Length: " + len(content),false)"
95040,,,,0,GreenLight_Send_File,GreenLight_Send_File,"socketWriteLine("GreenLight_Send","",false)"
95050,,,,0,GreenLight_Send_File,GreenLight_Send_File,"socketWriteString("GreenLight_Send",content,true)"
95060,,,,0,GreenLight_Send_File,GreenLight_Send_File,status = ""
95070,,,,0,GreenLight_Send_File,GreenLight_Send_File,"socketReadline("GreenLight_Send",status)"
95080,,,,0,GreenLight_Send_File,GreenLight_Send_File,"socketClose("GreenLight_Send")"
95090,,,,0,GreenLight_Send_File,GreenLight_Send_File,"if getElement(status,1," ") = "200""
95100,,,,0,GreenLight_Send_File,GreenLight_Send_File,"return("ok " + Arg4 + "/" + Arg3)"
95110,,,,0,GreenLight_Send_File,GreenLight_Send_File,endif
95120,,,,0,GreenLight_Send_File,GreenLight_Send_File,"return("Not sent to " + Arg1 + ": " + opened + " " + status)"
95200,,,,0,GreenLight_Client_Receive_File,GreenLight_Client_Receive_File,"return(copyFile(Arg3,Arg2))"
95300,,,,0,Library_postToLibrary_Client,Library_postToLibrary_Client,"opendriver("Aspect_Transport_Queue","GreenLight_Library","read")"
95310,,,,0,Library_postToLibrary_Client,Library_postToLibrary_Client,"r = driverFindRecord("GreenLight_Library",0,"(Result=0) and (TransportMethod=15) and (Destination=" + chr(34) + Arg1 + chr(34) + ")")"
95320,,,,0,Library_postToLibrary_Client,Library_postToLibrary_Client,"file = parsetokens(driverGetField("GreenLight_Library","Source",r))"
95330,,,,0,Library_postToLibrary_Client,Library_postToLibrary_Client,"server = driverGetField("GreenLight_Library","Aspect_Server",r)"
95340,,,,0,Library_postToLibrary_Client,Library_postToLibrary_Client,"closedriver("GreenLight_Library")"
95350,,,,0,Library_postToLibrary_Client,Library_postToLibrary_Client,"return(execScript("GreenLight_Send_File",true,server,file,filename(file) + fileextension(file),"library/" + Arg1))"
93000,,,,0,Aspect_Core_reloadPackage,Aspect_Core_reloadPackage,"reloadPackage(getElement(Arg1,1,"="))"
93010,,,,0,; Aspect_Common_Merge_Supporting_Drivers: a package's drivers load with its resources, so none needs merging
93020,,,,0,Aspect_Common_Merge_Supporting_Drivers,Aspect_Common_Merge_Supporting_Drivers,exit
94000,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,sMail = Arg1 + "&Attachment="
94010,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sFrom = substring(sMail,5,instr("&To=",sMail,0,true))"
94020,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sTo = substring(sMail,instr("&To=",sMail,0,true)+4,instr("&Subject=",sMail,0,true))"
94030,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sSubject = substring(sMail,instr("&Subject=",sMail,0,true)+9,instr("&Body=",sMail,0,true))"
94040,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sBody = substring(sMail,instr("&Body=",sMail,0,true)+6,instr("&CC=",sMail,0,true))"
94050,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"if instr("&BodyFilename=",sBody,0,true) >= 0"
94060,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sBody = substring(sBody,0,instr("&BodyFilename=",sBody,0,true))"
94070,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,endif
94080,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sBody = replaceText(sBody,"//ampersand//","&")"
94090,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sCC = substring(sMail,instr("&CC=",sMail,0,true)+4,instr("&BCC=",sMail,0,true))"
94100,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sBCC = substring(sMail,instr("&BCC=",sMail,0,true)+5,instr("&Attachment=",sMail,0,true))"
94110,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"sAttachments = replaceText(substring(sMail,instr("&Attachment=",sMail,0,true)+12,len(sMail)-12),";","|")"
94120,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,sAccount = GetTokenValue("Aspect_Mail_Gateway_Account")
94130,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,if len(trim(sAccount)) = 0
94140,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,return("No mail account: set the token Aspect_Mail_Gateway_Account")
94150,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,endif
94160,,,,0,GreenLight_sendMail_Client,GreenLight_sendMail_Client,"return(sendmail(sAccount,sTo,sSubject,sBody,sAttachments,sCC,sBCC,true,sFrom))"
94300,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,if Arg6 = "true"
94310,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"sOpen = sslSocketOpen(Arg1,Arg4,"post",Arg5)"
94320,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,else
94330,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"sOpen = socketOpen(Arg1,Arg4,"post",Arg5)"
94340,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,endif
94350,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketWriteLine("post","POST " + Arg2 + " HTTP/1.0",false)"
94360,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketWriteLine("post","Host: " + Arg1,false)"
94370,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketWriteLine("post","Content-Type: application/x-www-form-urlencoded",false)"
94380,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketWriteLine("post","Content-Length: " + formatNumber(len(Arg3),"0"),false)"
94390,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketWriteLine("post","",false)"
94400,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketWriteString("post",Arg3,true)"
94410,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,nLength = 0
94420,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,sLine = ""
94430,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketReadline("post",sLine)"
94440,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,while len(sLine) > 0
94450,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketReadline("post",sLine)"
94460,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"if startswith(touppercase(sLine),"CONTENT-LENGTH:")"
94470,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"nLength = value(trim(substring(sLine,15)))"
94480,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,endif
94490,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,endwhile
94500,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,sContent = ""
94510,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,"socketReadString("post",sContent,nLength)"
94520,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,socketClose("post")
94530,,,,0,Aspect_Core_Http_Post,Aspect_Core_Http_Post,return(sContent)
94600,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,"sView = substring(Arg3,12)"
94610,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,"if instr("&",sView) >= 0"
94620,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,"sView = substring(sView,0,instr("&",sView))"
94630,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,endif
94640,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,"opendriver("Aspect_Common_Views","VIEWS")"
94650,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,"nView = driverFindRecord("VIEWS",0,"Description=" + chr(34) + sView + chr(34))"
94660,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,if nView >= 0
94670,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,"openWindow(driverGetField("VIEWS","Target",nView),driverGetField("VIEWS","Display_Name",nView))"
94680,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,endif
94690,,,,0,Aspect_Common_selectView,Aspect_Common_selectView,closedriver("VIEWS")
94800,,,,0,TreeNodeSelected_Aspect_Common_Views,TreeNodeSelected_Aspect_Common_Views,"opendriver("Aspect_Common_Views","VIEWS")"
94810,,,,0,TreeNodeSelected_Aspect_Common_Views,TreeNodeSelected_Aspect_Common_Views,if value(Arg1) >= 0
94820,,,,0,TreeNodeSelected_Aspect_Common_Views,TreeNodeSelected_Aspect_Common_Views,"openWindow(driverGetFieldAbsolute("VIEWS","Target",value(Arg1)),driverGetFieldAbsolute("VIEWS","Display_Name",value(Arg1)))"
94830,,,,0,TreeNodeSelected_Aspect_Common_Views,TreeNodeSelected_Aspect_Common_Views,endif
94840,,,,0,TreeNodeSelected_Aspect_Common_Views,TreeNodeSelected_Aspect_Common_Views,closedriver("VIEWS")
99300,,,,0,Library_appendHistory,Library_appendHistory,"opendriver("Library_History","h","write")"
99310,,,,0,Library_appendHistory,Library_appendHistory,"AddDriverRecord("h")"
99320,,,,0,Library_appendHistory,Library_appendHistory,"n = drivercount("h") - 1"
99330,,,,0,Library_appendHistory,Library_appendHistory,"drivePutField("h","HistoryType",n,Arg1)"
99340,,,,0,Library_appendHistory,Library_appendHistory,"drivePutField("h","DocumentID",n,Arg2)"
99350,,,,0,Library_appendHistory,Library_appendHistory,"drivePutField("h","Description",n,Arg6)"
99360,,,,0,Library_appendHistory,Library_appendHistory,"closedriver("h")"
