/*
 * Called by a filter tree node each time its check box selection actually toggles.
 */
package selvelia.filtertree;

public interface TScrollFilterTreeNodeListenerInterface
{
	public void filterTreeNodeChanged( TScrollFilterTreeNodeEvent evt );
}
