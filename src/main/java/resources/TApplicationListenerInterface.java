/*
 * Callback TApplication calls for each event; the return value is used only by element-text
 * queries.
 */
package resources;

public interface TApplicationListenerInterface
{
	public Object notifyApplicationEvent(TApplicationListenerEvent ale);
}
