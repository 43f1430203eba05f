/*
 * Event passed to listeners, naming the tree node whose checkbox selection actually changed.
 */
package selvelia.subtotaltree;

public class TScrollSubtotalTreeNodeEvent
{
   private TScrollSubtotalTreeNode SubtotalTreeNode;

   public TScrollSubtotalTreeNodeEvent(TScrollSubtotalTreeNode source)
   {
      SubtotalTreeNode = source;
   }

   public TScrollSubtotalTreeNode getSource()
   {
      return SubtotalTreeNode;
   }
}
