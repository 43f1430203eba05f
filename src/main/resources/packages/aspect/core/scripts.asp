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
93000,,,,0,Aspect_Core_reloadPackage,Aspect_Core_reloadPackage,"reloadPackage(getElement(Arg1,1,"="))"
93010,,,,0,; Aspect_Common_Merge_Supporting_Drivers: a package's drivers load with its resources, so none needs merging
93020,,,,0,Aspect_Common_Merge_Supporting_Drivers,Aspect_Common_Merge_Supporting_Drivers,exit
