1,,,,0,; Scripts, one statement a row: ScriptName, ScriptID, Command
10,,,,0,Aspect_Core_Hello,Aspect_Core_Hello,tok = "Aspect_Core_Status"
20,,,,0,Aspect_Core_Hello,Aspect_Core_Hello,msg = "Set by a script"
30,,,,0,Aspect_Core_Hello,Aspect_Core_Hello,"SetTokenValue(tok,msg)"
