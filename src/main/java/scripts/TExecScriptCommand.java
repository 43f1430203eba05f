/*
 * Parses one script line into a command type, plus an optional variable name and expression, and
 * keeps run counts and times for profiling. The constructor first expands tokens through the
 * application. It then tests keywords in a fixed order and falls back to call or assignment
 * parsing. The command set reads the result through the getters and the is-methods to drive
 * control flow.
 */
package scripts;

import aspect.Aspect;
import aspect.TMainWin;

import java.util.Date;

import resources.TApplication;

public class TExecScriptCommand {
    /**
     * Instance initializers run in textual order, so Aspect.MainWin must already be set when a
     * command is built; otherwise reading MainWin.Application here and in the Application field
     * below throws a NullPointerException.
     */
    private TMainWin MainWin = Aspect.MainWin;
    private boolean Debug = MainWin.Application.getTokenValueAsBool("DebugTExecScript");    
    private TApplication Application = MainWin.Application;
    String strCommand="";
    private String strVariableName="", strExpression="";
    // 0 variable assignment, 1 call, 2 if, 3 else, 4 elseif, 5 endif, 6 while, 7 endwhile, 8 do, 9 loop, 10 exit
    private int CommandType;
    private int Index;
    //PROFILINGCODE
    private int ExecCount=0;
    private long ExecTime=0;
        
    public TExecScriptCommand(int Index, String strCommand) {
        
        StringBuilder sbVarName = new StringBuilder();
        int j;
        // All keyword tests and parsing work on the token-expanded text, and getCommand returns
        // this expanded form rather than the raw input.
        this.strCommand = Application.parse_tokens(strCommand);
        this.Index = Index;
        
        // EXIT is tested before any other keyword; the expression stays empty for EXIT, ELSE,
        // ENDIF, ENDWHILE and DO.
        if (startsWithKeyword("EXIT")) {
            CommandType = 10;            
        }
        else {
            if (startsWithKeyword("IF")) {
                // The keyword is cut off by its length and the trimmed rest becomes the condition,
                // so "IF (a > 1)" yields the expression "(a > 1)"; ELSEIF, WHILE and LOOP use the
                // same pattern.
                this.strExpression = this.strCommand.substring(2).trim();                
                CommandType = 2;            
            } 
            else {
                if (startsWithKeyword("ELSEIF")) {
                    this.strExpression = this.strCommand.substring(6).trim();                
                    CommandType = 4;            
                } 
                else {
                    if (startsWithKeyword("ELSE")) {
                        CommandType = 3;            
                    } 
                    else {
                        if (startsWithKeyword("ENDIF")) {
                            CommandType = 5;            
                        }
                        else { 
                            if (startsWithKeyword("WHILE")) {
                                this.strExpression = this.strCommand.substring(5).trim();                
                                CommandType = 6;            
                            } 
                            else {
                                if (startsWithKeyword("ENDWHILE")) {
                                    CommandType = 7;                                                                
                                }
                                else { 
                                    // Unlike the other keywords, DO must be the whole line,
                                    // compared ignoring case, so "DO x" falls through to call or
                                    // assignment parsing.
                                    if (this.strCommand.toUpperCase().equalsIgnoreCase("DO")) {
                                        CommandType = 8;                                                                
                                    }
                                    else { 
                                        if (startsWithKeyword("LOOP")) {
                                            this.strExpression = this.strCommand.substring(4).trim();                
                                            CommandType = 9;            
                                        } 
                                        else {
                                            // The default is a call; the scan below decides the
                                            // type by whichever of '(' or '=' appears first. "x =
                                            // a+1" gives type 0, name "x" and expression "a+1";
                                            // "f(a=1)" meets '(' first, so it stays a call and the
                                            // whole line becomes the expression.
                                            CommandType = 1;            
                                            boolean blnFound = false;
                                            //Strip out variable name if this is an assignment
                                            j=0;
                                            while ((j<this.strCommand.length()) && (!blnFound)) {
                                                char ch = this.strCommand.charAt(j);
                                                if (ch == '(') {
                                                    this.strVariableName = "";
                                                    this.strExpression = this.strCommand;                             
                                                    blnFound = true;
                                                } 
                                                else {
                                                    if (ch == '=') {
                                                        this.strVariableName = sbVarName.toString().trim();
                                                        this.strExpression = this.strCommand.substring(j+1).trim();                             
                                                        CommandType = 0;
                                                        blnFound = true;
                                                    } 
                                                    else {
                                                        sbVarName.append(ch);
                                                    }
                                                }
                                                j++;
                                            } 

                                            // A line with neither character keeps type 1 but has
                                            // an empty name and an empty expression.
                                            if (!blnFound) {
                                                this.strVariableName = "";
                                                this.strExpression = "";
                                            } 
                                        }                                
                                    }
                                }
                            }
                        }
                    }
                }
            }    
        }
    }
    
    /**
     * True when the upper-cased command starts with the keyword, and the keyword is either the
     * whole line or followed by a non-identifier character. Keywords must be passed in upper case,
     * because only the command is upper-cased. "IF(a)" matches IF, but "IFLAG=1" does not, because
     * L continues the identifier, so that line is parsed as an assignment.
     */
    private boolean startsWithKeyword(String strKeyword) {
        String strUpper = this.strCommand.toUpperCase();
        return strUpper.startsWith(strKeyword)
            && (strUpper.length() == strKeyword.length()
                || !Character.isJavaIdentifierPart(strUpper.charAt(strKeyword.length())));
    }

    public void updateProfile(Date StartDate, Date EndDate) {
        ExecCount++;
        ExecTime = ExecTime + (EndDate.getTime() - StartDate.getTime());
    }
    
    public int getExecCount() {
        return ExecCount;
    }
    
    public long getExecTime() {
        return ExecTime;
    }
    
    public String getCommand() {
        return strCommand;
    }
    
    public String getVariableName() {
        return strVariableName;
    }
    
    public String getExpression() {
        return strExpression;
    }
    
    public int getCommandType() {
        return CommandType;
    }
    
    public boolean isExit() {
        if (CommandType == 10)
            return true;
        else
            return false;
    }

    /**
     * Both explicit assignments (type 0) and plain calls (type 1) count here, so the command set
     * treats them alike as lines that just advance the cursor.
     */
    public boolean isAssignment() {
        if ((CommandType == 0) || (CommandType == 1))
            return true;
        else
            return false;
    }

    public boolean isIf() {
        if (CommandType == 2)
            return true;
        else
            return false;
    }

    public boolean isElse() {
        if (CommandType == 3)
            return true;
        else
            return false;
    }

    public boolean isElseIf() {
        if (CommandType == 4)
            return true;
        else
            return false;
    }

    public boolean isEndIf() {
        if (CommandType == 5)
            return true;
        else
            return false;
    }

    public boolean isWhile() {
        if (CommandType == 6)
            return true;
        else
            return false;
    }

    public boolean isEndWhile() {
        if (CommandType == 7)
            return true;
        else
            return false;
    }

    public boolean isDo() {
        if (CommandType == 8)
            return true;
        else
            return false;
    }

    public boolean isLoop() {
        if (CommandType == 9)
            return true;
        else
            return false;
    }

    /**
     * Compares the parsed expression, ignoring case. For an assignment this tests the right-hand
     * side, and for a call the whole line. Keyword lines without an expression give false.
     */
    public boolean isScriptInitializer() {
        if (strExpression.toUpperCase().startsWith("SCRIPTINITIALIZED"))
            return true;
        else
            return false;        
    }
}
