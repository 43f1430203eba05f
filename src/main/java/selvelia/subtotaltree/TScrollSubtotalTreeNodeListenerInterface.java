/*
 * Callback each node invokes once for every real checkbox toggle.
 */
package selvelia.subtotaltree;

public interface TScrollSubtotalTreeNodeListenerInterface
{
   public void subtotalTreeNodeChanged(TScrollSubtotalTreeNodeEvent event);
}
