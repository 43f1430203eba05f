/*
 * Carries the node whose check box toggled, built in the node's stateChanged for each change.
 */
package selvelia.filtertree;

public class TScrollFilterTreeNodeEvent
{
	private TScrollFilterTreeNode FilterTreeNode = null;

	public TScrollFilterTreeNodeEvent( TScrollFilterTreeNode ftn )
	{
		FilterTreeNode = ftn;
	}
	public TScrollFilterTreeNode getSource()
	{
		return FilterTreeNode;
	}
}
