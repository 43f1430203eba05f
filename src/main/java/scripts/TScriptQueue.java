/*
 * Runs scripts one at a time through a single, lazily created instance: execScript builds a
 * TExecScript for the ID, applies any parameters, runs it and returns its result.
 */
package scripts;

public class TScriptQueue {
    private static TScriptQueue ScriptQueue=null;
    
    private TScriptQueue() {
    }
        
    public synchronized Object execScript(String ScriptID, String[] strParams) {
        TExecScript ExecScript = new TExecScript(ScriptID, null, null);
        if (strParams != null)
            ExecScript.setParameters(strParams);
        ExecScript.executeScript();
        return ExecScript.getScriptResult();
    }
    
    public static synchronized TScriptQueue getScriptQueue() {
        if (ScriptQueue == null) {
            ScriptQueue = new TScriptQueue();            
        }
        
        return ScriptQueue;
    }
}
