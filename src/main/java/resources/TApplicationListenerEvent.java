/*
 * Value object handed to listeners, holding the type code TApplication uses (0 token set, 1
 * element text, 2 element query) plus an ID and value.
 */
package resources;

public class TApplicationListenerEvent
{
	private int EventType = 0;
	private String TokenID = "";
	private String TokenValue = "";

	public TApplicationListenerEvent(int eventtype, String tokenid, String tokenval)
	{
		EventType = eventtype;
		TokenID = tokenid;
		TokenValue = tokenval;
	}

	public int getEventType()
	{
		return EventType;
	}

	public String getTokenID()
	{
		return TokenID;
	}

	public String getTokenValue()
	{
		return TokenValue;
	}
}
