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
