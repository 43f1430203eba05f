/*
 * Holds one node's profile record: identity and comment set by the constructor, plus the counters,
 * parent link and path numbering that TAgentProfiler updates, saves and reloads.
 */
package agent;

public class TAgentProfilerObj {
	
	String       Name , NodeType , ID , Comment;
	
	String       ParentNode = "";
	long         Count        = 0;
	long         ElapsedTime  = 0;
	/**
	 * Zero until the node runs after being created or loaded; TAgentProfiler skips charging
	 * elapsed time to a parent whose value is zero.
	 */
	long         LastUpdate   = 0;
	int          TermType , Step = 0;
	String       Path = "";
	boolean      PathRecorded = false;
	
	public TAgentProfilerObj( String sName, String sNodeType, String sID, int  iTermtype, String sNodeComment ) {
		Name      = sName;
		NodeType  = sNodeType;
		ID        = sID;
		TermType  = iTermtype;
		Comment   = sNodeComment;
	}
	
	public String toString() {
		String  sRet = "Name: " + Name + " Type: " + NodeType + " ID: " + ID +
		           " Count: " + Count + " Time: " + ElapsedTime +
		           " Comment: " + Comment;
		sRet = sRet + "Step: " + Step + " Path: " + Path +
				" Path Recorded: " + PathRecorded;
		if ( NodeType.equalsIgnoreCase( "AgentTerminate" ) ) {
			sRet = sRet + "TermType: " + TermType;
		}
		return sRet;
	}
}
