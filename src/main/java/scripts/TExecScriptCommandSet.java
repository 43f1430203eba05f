/*
 * Holds one script as an ordered list of parsed commands and steps through it with a single
 * cursor. IF, ELSEIF, WHILE and LOOP conditions are evaluated through the owning driver's formula
 * evaluator. The constructor rewrites shorthand lines into plain commands; nextCommand then hands
 * out one command per call, and the finder methods locate the matching ELSE, ENDIF, ENDWHILE,
 * WHILE or DO by counting nesting depth. CmdIndex is shared state between nextCommand and
 * gotoNextLine, so one set supports one walk through the script at a time. Profiling helpers sum
 * each command's timings and write them as comma-separated rows.
 */
package scripts;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import resources.TAppScriptsObject;

import utility.TFormulaEvaluator;
import utility.charutil;

public class TExecScriptCommandSet {
    private static TMainWin MainWin = Aspect.MainWin;
    private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTExecScript");    
    //ContainsInitializer is true if the expression of one of the commands in the set starts with SCRIPTINITIALIZED
    private boolean ContainsInitializer=false;
    private String ScriptID = "";
    TExecScriptDriver ExecScriptDriver;
    /**
     * Commands in script order; each command's constructor index equals its position in this list.
     */
    ArrayList arCommandSet = new ArrayList();
    /**
     * Cursor on the command that nextCommand returned most recently; -1 means nothing has been
     * returned yet.
     */
    int CmdIndex = -1;

    /**
     * Converts each non-empty script object into one or two commands, so positions here can differ
     * from the positions of the script objects. TotCounter keeps each command's index equal to its
     * list position.
     */
    public TExecScriptCommandSet(String ScriptID, TExecScriptDriver ExecScriptDriver, ArrayList arScriptObjects) {        
        this.ScriptID = ScriptID;
        this.ExecScriptDriver = ExecScriptDriver;
        TExecScriptCommand ExecScriptCommand;
        TAppScriptsObject ScriptObject;
        int TotCounter=0;
        
        for (int i = 0; i< arScriptObjects.size(); i++) {
            ScriptObject = (TAppScriptsObject) arScriptObjects.get(i);
            if (ScriptObject.Command.length()>0) {
                // "count++" becomes "count=count+1" and "count--" becomes "count=count-1", which
                // then parse as ordinary assignments.
                if (ScriptObject.Command.trim().endsWith("++")) {
                    String strSub = ScriptObject.Command.trim().substring(0,ScriptObject.Command.trim().length()-2);
                    String strExec = strSub + "=" + strSub + "+1";
                    ExecScriptCommand = new TExecScriptCommand(TotCounter,strExec);
                    arCommandSet.add(ExecScriptCommand);
                    TotCounter++;
                }
                else {
                    if (ScriptObject.Command.trim().endsWith("--")) {
                        String strSub = ScriptObject.Command.trim().substring(0,ScriptObject.Command.trim().length()-2);
                        String strExec = strSub + "=" + strSub + "-1";
                        ExecScriptCommand = new TExecScriptCommand(TotCounter,strExec);
                        arCommandSet.add(ExecScriptCommand);
                        TotCounter++;
                    }
                    else {
                        // "return(a+1)" loses its 7-character prefix and its last character,
                        // giving "scriptSetResult(a+1)". An EXIT is appended right after it, so
                        // execution stops once the result is set. The last character is removed
                        // whatever it is.
                        if (ScriptObject.Command.trim().toUpperCase().startsWith("RETURN(")) {
                            String strSub = ScriptObject.Command.trim().substring(7);
                            strSub = strSub.substring(0,strSub.length()-1);
                            String strExec = "scriptSetResult(" + strSub + ")";
                            ExecScriptCommand = new TExecScriptCommand(TotCounter,strExec);
                            arCommandSet.add(ExecScriptCommand);
                            TotCounter++;
                            String strExit = "exit";
                            ExecScriptCommand = new TExecScriptCommand(TotCounter,strExit);
                            arCommandSet.add(ExecScriptCommand);
                            TotCounter++;
                        }
                        else {
                            ExecScriptCommand = new TExecScriptCommand(TotCounter,ScriptObject.Command);
                            arCommandSet.add(ExecScriptCommand);
                            TotCounter++;
                            // Only lines kept unchanged are checked for SCRIPTINITIALIZED;
                            // rewritten ++, -- and RETURN lines never set the flag.
                            if (ExecScriptCommand.isScriptInitializer())
                                this.ContainsInitializer = true;
                        }
                    }
                }            
            }
        }
    }
    
    public void dispose() {
        arCommandSet.clear();
    }
    
    /**
     * Logs the error and the script ID at level 4, then the offending command's text when a
     * command is given.
     */
    public void errorMsg(TExecScriptCommand ExecScriptCommand, String strError) {
        MainWin.appendToLog(getClass().getName(), "errorMsg", Thread.currentThread(),null, 4, "Error in script: " + strError + " ID:" + this.ScriptID);
        if (ExecScriptCommand != null)
            MainWin.appendToLog(getClass().getName(), "errorMsg", Thread.currentThread(),null, 4, "\twhile executing: " + ExecScriptCommand.getCommand());            
    }
    
    public boolean getContainsInitializer()  {
        return this.ContainsInitializer;
    }

    /**
     * An out-of-range index returns null rather than throwing; the loops in the finders below only
     * pass in-range indexes.
     */
    public TExecScriptCommand getCommand(int Index) {
        if ((Index >= 0) && (Index < this.arCommandSet.size()))
            return (TExecScriptCommand) this.arCommandSet.get(Index);
        else
            return null;
    }
    
    /**
     * Starting after an IF or ELSEIF at Index, returns the next ELSE or ELSEIF of the same block,
     * or -1 once the block's own ENDIF is reached. EndIfCount starts at 1 for the block itself and
     * rises for each nested IF. With IF a, IF b, ELSE, ENDIF, ELSE, ENDIF at positions 0 to 5,
     * nextElse(0) passes the inner ELSE at depth 2 and returns 4.
     */
    public int nextElse(int Index) {
        int EndIfCount = 1, i=0;
        
        TExecScriptCommand ExecScriptCommand;
        for (i = Index+1; i < this.arCommandSet.size(); i++) {
            ExecScriptCommand = getCommand(i);
            if (ExecScriptCommand.getCommandType() == 2)
                EndIfCount++;
            else {
                if (ExecScriptCommand.getCommandType() == 5) {
                    EndIfCount--;
                    if (EndIfCount == 0)
                        return -1;
                }
                else {
                    if (((ExecScriptCommand.getCommandType() == 3) || (ExecScriptCommand.getCommandType() == 4))
                        && (EndIfCount == 1))
                            return i;
                }
            }
        }
        
        return -1;
    }

    /**
     * Returns the ENDIF that closes the block containing Index, skipping nested IF...ENDIF pairs;
     * it is called from an IF, ELSE or ELSEIF position. When nothing matches, it logs and returns
     * -1.
     */
    public int nextEndIf(int Index) {
        int EndIfsIgnored = 0, i = 0;
        TExecScriptCommand ExecScriptCommand;
        
        for (i = Index+1; i < this.arCommandSet.size(); i++) {
            ExecScriptCommand = getCommand(i);
            if (ExecScriptCommand.getCommandType() == 2)
                EndIfsIgnored++;
            else {
                if (ExecScriptCommand.getCommandType() == 5) {
                    if (EndIfsIgnored > 0)
                        EndIfsIgnored--;
                    else
                        return i;
                }
            }
        }
        
        errorMsg(getCommand(Index), "If without endif(1) in script " + this.ScriptID + " " + getCommand(Index).getCommand());
        return -1;
    }
    
    /**
     * Forward search from a WHILE for its matching ENDWHILE; each WHILE met on the way starts a
     * nested loop whose ENDWHILE is skipped.
     */
    public int endOfWhileLoop(int Index) {
        int WhileCount = 0, i = 0;
        TExecScriptCommand ExecScriptCommand;
        
        for (i = Index+1; i < this.arCommandSet.size(); i++) {
            ExecScriptCommand = getCommand(i);
            if (ExecScriptCommand.getCommandType() == 6)
                WhileCount++;
            else {
                if (ExecScriptCommand.getCommandType() == 7) {
                    if (WhileCount > 0)
                        WhileCount--;
                    else
                        return i;
                }
            }
        }
        
        errorMsg(getCommand(Index), "While without EndWhile");
        return -1;        
    }
    
    /**
     * Backward search from an ENDWHILE for its WHILE; each ENDWHILE met on the way closes a nested
     * loop, whose WHILE is then skipped.
     */
    public int startOfWhileLoop(int Index) {
        int WhileCount = 0, i = 0;
        TExecScriptCommand ExecScriptCommand;
        
        for (i = Index-1; i >= 0; i--) {
            ExecScriptCommand = getCommand(i);
            if (ExecScriptCommand.getCommandType() == 7)
                WhileCount++;
            else {
                if (ExecScriptCommand.getCommandType() == 6) {
                    if (WhileCount > 0)
                        WhileCount--;
                    else
                        return i;
                }
            }
        }
        
        errorMsg(getCommand(Index), "Loop without do");
        return -1;        
    }

    /**
     * Backward search from a LOOP for its DO; each LOOP met on the way belongs to a nested DO and
     * raises the count.
     */
    public int previousDo(int Index) {
        int DoCount = 0, i = 0;
        TExecScriptCommand ExecScriptCommand;
        
        for (i = Index-1; i >= 0; i--) {
            ExecScriptCommand = getCommand(i);
            if (ExecScriptCommand.getCommandType() == 9)
                DoCount++;
            else {
                if (ExecScriptCommand.getCommandType() == 8) {
                    if (DoCount > 0)
                        DoCount--;
                    else
                        return i;
                }
            }
        }
        
        errorMsg(getCommand(Index), "Loop without do");
        return -1;        
    }

    /**
     * Advances the cursor one line and returns the new command, or null past the end or on EXIT,
     * which ends the script. Landing on ELSE or ELSEIF means the branch just run is finished, so
     * the cursor jumps to that block's ENDIF, and the ENDIF is returned like any other line.
     */
    public TExecScriptCommand gotoNextLine() {
        TExecScriptCommand ExecScriptCommand;
        int EndPosition;

        CmdIndex++;
        if (CmdIndex >= this.arCommandSet.size()) {
            return null;
        }
        ExecScriptCommand = getCommand(CmdIndex);

        if (ExecScriptCommand.isExit())
            return null;
        else {
            if (ExecScriptCommand.isElse())  {
                // Searching from the ELSE position finds the ENDIF of the same block, because
                // inner IFs are counted from here on.
                EndPosition = nextEndIf(CmdIndex);
                if (EndPosition>=0) {
                    CmdIndex = EndPosition;
                    ExecScriptCommand = getCommand(CmdIndex);
                } else {
                    errorMsg(ExecScriptCommand, "If without endif in script(2) " + this.ScriptID + " Command:" + getCommand(CmdIndex).getCommand());
                    return null;
                }
            } else {
                if (ExecScriptCommand.isElseIf()) {
                    EndPosition = nextEndIf(CmdIndex);
                    if (EndPosition>=0) {
                        CmdIndex = EndPosition;
                        ExecScriptCommand = getCommand(CmdIndex);
                    } else {
                        errorMsg(ExecScriptCommand, "If without endif in script(2) " + this.ScriptID + " Command:" + getCommand(CmdIndex).getCommand());
                        return null;
                    }
                } else {
                    // The caller receives assignments, calls and control lines unchanged; a
                    // control line takes effect on the next nextCommand call.
                    if (ExecScriptCommand.isAssignment()) {
                        return ExecScriptCommand;
                    }
                    else {
                        //Control lines such as if, while, endif, do, loop
                        return ExecScriptCommand;
                    }
                }
            }
        }
        //Reached when an else or elseif line was skipped to the endif of its block.
        return ExecScriptCommand;
    }
  
    /**
     * Returns the next command to handle, or null when the script ends or a block has no match.
     * Each call first acts on the command at the cursor, the one returned last time, and only then
     * moves. So a condition line is first returned as it is, and its condition is evaluated on the
     * following call. The first call returns command 0 without acting on anything.
     */
    public TExecScriptCommand nextCommand() {
        TExecScriptCommand ExecScriptCommand = null;

        
        if (this.arCommandSet.size() == 0) {
            return null;
        }
        
        if (CmdIndex<0) {
            CmdIndex=0;
            return getCommand(CmdIndex);
        }
        
        ExecScriptCommand = getCommand(CmdIndex);
                
        // Assignments, calls and DO lines have no control effect at this point; they were already
        // returned on the previous call, so the cursor just moves on.
        if (ExecScriptCommand.isAssignment()) {
            return this.gotoNextLine();
        } else if (ExecScriptCommand.isDo()) {
            return this.gotoNextLine();
        } else if (ExecScriptCommand.isLoop()) {
            Object oResult = ExecScriptDriver.FormulaEvaluator.getFormulaValue(ExecScriptCommand.getExpression(), 0, 0);
            boolean blnRet = TFormulaEvaluator.convertToBoolean(oResult);
            if (blnRet) {
                int startWhile = previousDo(CmdIndex);    
                if (startWhile >=0) {
                    CmdIndex = startWhile;
                    return getCommand(CmdIndex);
                } else {
                    this.errorMsg(getCommand(CmdIndex), "Loop without do.");
                    return null;
                }                                
            } else {
                return this.gotoNextLine();                
            }
        } else if (ExecScriptCommand.isWhile()) {
            if (this.Debug) {
            }
            // A true WHILE enters its body; a false one jumps to the matching ENDWHILE and steps
            // past it.
            Object oResult = ExecScriptDriver.FormulaEvaluator.getFormulaValue(ExecScriptCommand.getExpression(), 0, 0);
            boolean blnRet = TFormulaEvaluator.convertToBoolean(oResult);
            if (this.Debug) {
                MainWin.appendToLog("TExecScriptCommandSet","nextCommand",Thread.currentThread(),null, 10, "[script] Evaluating [while]: " + ExecScriptCommand.getExpression() + " Result: " + blnRet);
            }
            if (blnRet) {
                return this.gotoNextLine();                
            } else {
                int endOfLoop = endOfWhileLoop(CmdIndex);    
                if (endOfLoop >=0) {
                    CmdIndex = endOfLoop;
                    return this.gotoNextLine();
                } else {
                    this.errorMsg(getCommand(CmdIndex), "While without EndWhile.");
                    return null;
                }                
            }                        
        } else if (ExecScriptCommand.isEndWhile()) {
            // ENDWHILE always jumps back to its WHILE and returns it, so the next call evaluates
            // the condition again before another pass.
            int startWhile = startOfWhileLoop(CmdIndex);    
            if (startWhile >=0) {
                CmdIndex = startWhile;
            } else {
                this.errorMsg(getCommand(CmdIndex), "Endwhile without while.");
                return null;
            }
            return getCommand(CmdIndex);
        } else if (ExecScriptCommand.isElse()) {
            // In a well-formed script, the cursor rests on an ELSE only after a false IF or ELSEIF
            // jumped to it, so a plain advance enters the else body.
            return this.gotoNextLine();
        }
        else if (ExecScriptCommand.isElseIf()) {
            // An ELSEIF reached by such a jump is tested like an IF. True enters its body. False
            // moves to the next ELSE or ELSEIF of the block, or else to its ENDIF, and returns
            // that line unevaluated for the next call to handle.
            Object oResult = ExecScriptDriver.FormulaEvaluator.getFormulaValue(ExecScriptCommand.getExpression(), 0, 0);
            boolean blnRet = TFormulaEvaluator.convertToBoolean(oResult);
            if (this.Debug) {
                MainWin.appendToLog("TExecScriptCommandSet","nextCommand",Thread.currentThread(),null, 10, "[script] Evaluating [elseif]: " + ExecScriptCommand.getExpression() + " Result: " + blnRet);
            }
            if (blnRet) {
                return this.gotoNextLine();                
            } else {
                int nextElseValue = nextElse(CmdIndex);
                if (nextElseValue>=0) {
                    CmdIndex = nextElseValue;
                    ExecScriptCommand = getCommand(CmdIndex);
                    return ExecScriptCommand;
                } else {
                    nextElseValue = nextEndIf(CmdIndex);
                    if (nextElseValue>=0) {
                        CmdIndex = nextElseValue;
                        ExecScriptCommand = getCommand(CmdIndex);
                        return ExecScriptCommand;
                    } else {
                        errorMsg(getCommand(CmdIndex), "If without endif(3) in script " + this.ScriptID);
                        return null;
                    }
                }
            }
        }
        else {
            // ENDIF only closes a block; with nothing to evaluate, the cursor moves on.
            if (ExecScriptCommand.isEndIf()) {
                return this.gotoNextLine();                
            } else if (ExecScriptCommand.isIf()) {
                Object oResult = ExecScriptDriver.FormulaEvaluator.getFormulaValue(ExecScriptCommand.getExpression(), 0, 0);
                boolean blnRet = TFormulaEvaluator.convertToBoolean(oResult);
                if (this.Debug) {
                    MainWin.appendToLog("TExecScriptCommandSet","nextCommand",Thread.currentThread(),null, 10, "[script] Evaluating [if]: " + ExecScriptCommand.getExpression() + " Result: " + blnRet);
                }
                // A true IF steps into its body directly instead of through gotoNextLine. If the
                // body is empty and the next line is ELSE or ELSEIF, the cursor jumps to the
                // ENDIF. An EXIT found here is returned as a command; the next call matches no
                // branch for it and reaches the final return null.
                if (blnRet) {
                    CmdIndex++;
                    if (CmdIndex >= this.arCommandSet.size()) {
                        return null;
                    }
                    ExecScriptCommand = getCommand(CmdIndex);
                    if (ExecScriptCommand.isElse() || ExecScriptCommand.isElseIf()) {
                        int endIfValue = nextEndIf(CmdIndex);
                        if (endIfValue < 0)
                            return null;
                        CmdIndex = endIfValue;
                        ExecScriptCommand = getCommand(CmdIndex);
                    }
                    return ExecScriptCommand;
                }
                else {
                    // A false IF goes to the first ELSE or ELSEIF of its own block, or else to its
                    // ENDIF, and that line is handled by the next call.
                    int nextElseValue = nextElse(CmdIndex);
                    if (nextElseValue>=0) {
                        CmdIndex = nextElseValue;
                        ExecScriptCommand = getCommand(CmdIndex);
                        return ExecScriptCommand;
                    } else {
                        nextElseValue = nextEndIf(CmdIndex);
                        if (nextElseValue>=0) {
                            CmdIndex = nextElseValue;
                            ExecScriptCommand = getCommand(CmdIndex);
                            return ExecScriptCommand;
                        } else {
                            errorMsg(getCommand(CmdIndex), "If without endif(4) in script " + this.ScriptID + " " + ExecScriptCommand.getCommand());
                            // Prints up to the first seven commands to standard output, to help
                            // locate the unmatched IF.
                            this.outputForDebugging(7);
                            return null;
                        }
                    }
                }
            }
        }
        // Reached when the cursor is on an EXIT, the only command type without a branch above.
        return null;
    }
    
    //PROFILINGCODE     
    public String getProfileCommand() {
        // Returns the first command whose text starts with "PROFILE(" in any case, or an empty
        // string when there is none.
        for (int i=0; i<arCommandSet.size(); i++) {
            if (getCommand(i).getCommand().toUpperCase().startsWith("PROFILE(")) {
                return getCommand(i).getCommand();
            }
        }
        return "";
    }
    
    //PROFILINGCODE     
    public void updateProfile(TExecScriptCommand ExecCommand, Date StartDate, Date EndDate) {
        // The command adds one execution and the milliseconds between the two dates.
        ExecCommand.updateProfile(StartDate,EndDate);
    }
    
    //PROFILINGCODE
    public void outputProfile(String strProfileOutput) {
        // The script-wide total is summed first, because every output row repeats it as its last
        // column.
        long statementTotExecTime = 0;
        
        for (int i=0; i < arCommandSet.size(); i++) {
            statementTotExecTime = statementTotExecTime + getCommand(i).getExecTime();
        }
        
        StringBuilder sbOutput = new StringBuilder();        
        for (int i=0; i<arCommandSet.size(); i++) {
            TExecScriptCommand ExecScriptCommand = getCommand(i);
                
            sbOutput.append(Integer.toString(i) + ",");
            String replaceString = ExecScriptCommand.getCommand();                                  

            // Quotes, commas, angle brackets, vertical bars and tildes in the command text are
            // replaced by entity-style escapes. This keeps each row at exactly five
            // comma-separated columns: index, command, count, time and total.
            replaceString = charutil.replaceAllSubstrings(replaceString,"\"", "&#34;");
            replaceString = charutil.replaceAllSubstrings(replaceString,",", "&#44; ");
            replaceString = charutil.replaceAllSubstrings(replaceString,"<", "&lt;");
            replaceString = charutil.replaceAllSubstrings(replaceString,">", "&gt;");                                                    
            replaceString = charutil.replaceAllSubstrings(replaceString,"|", "&#166; ");                                                    
            replaceString = charutil.replaceAllSubstrings(replaceString,"~", "&#126; ");                                                    
            sbOutput.append(replaceString + ",");
            sbOutput.append(Integer.toString(ExecScriptCommand.getExecCount()) + ",");
            sbOutput.append(Long.toString(ExecScriptCommand.getExecTime()) + ",");
            sbOutput.append(Long.toString(statementTotExecTime) + "\r\n");
        }
        
        try {
            // Mode "rwd" writes file content synchronously, and setLength(0) discards any earlier
            // profile before writing. writeBytes keeps only the low eight bits of each char.
            RandomAccessFile fpOutput = new RandomAccessFile(strProfileOutput, "rwd");
            fpOutput.setLength(0);            
            fpOutput.writeBytes(sbOutput.toString());
            fpOutput.close();            
        }
        catch (Exception e) {
            MainWin.appendToLog(getClass().getName(), "errorMsg", Thread.currentThread(),e,4, "Error writing profile");
            new Throwable().printStackTrace();
        }        
    }    
    
    /**
     * Prints at most MaxLines commands, fewer when the set is shorter, each on its own line after
     * a tab.
     */
    public void outputForDebugging(int MaxLines) {
        int j = MaxLines;
        if (this.arCommandSet.size() < j)
            j = this.arCommandSet.size();
        for (int i=0; i<j; i++) {
            System.out.println("\t" + getCommand(i).getCommand());
        }
    }    
}
