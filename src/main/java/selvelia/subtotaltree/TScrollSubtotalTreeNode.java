/*
 * A tree node that carries its own checkbox plus the group type, subtotal type, filtered flag and
 * key fields that the tree reads when matching subtotals. These values are set once in the
 * constructor. Checkbox change events are checked against the last known state, so listeners hear
 * only real toggles. dispose walks children first, then empties each node's listener list.
 */
package selvelia.subtotaltree;

import controls.TCheckBox;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

import utility.charutil;

/**
 * Tree node for a subtotal group, function or template, shown with a
 * CheckBox. When the checkbox's state is changed, the registered
 * listeners are notified.
 **/
public class TScrollSubtotalTreeNode extends DefaultMutableTreeNode implements Comparable, ChangeListener
{
   /**
    * Created on the first addListener; null listeners are never stored.
    */
   private ArrayList arListeners = null;
   /**
    * Lets stateChanged ignore change events that leave the selection as it was.
    */
   private boolean bLastSelected;
   public TCheckBox CheckBox;
   public String Description;
   public int GroupType;
   public int SubtotalType;
   public boolean IsFilteredTotal;
   public int [] arKeyFields = null;

   public TScrollSubtotalTreeNode(int grouptype, String description, int subtotaltype, boolean grandtotal, int[] keyfields, boolean enabled)
   {
      // Backslashes become spaces in both the user object and Description, so "A\B" shows as "A
      // B".
      super(description.replace('\\', ' '));
      GroupType = grouptype;
      SubtotalType = subtotaltype;
      Description = description.replace('\\', ' ');
      IsFilteredTotal = grandtotal;
      // The key fields are copied, so later edits to the caller's array do not reach this node.
      if (keyfields != null)
      {
         arKeyFields = new int[keyfields.length];
         for (int i = 0; i < keyfields.length; i++)
         {
            arKeyFields[i] = keyfields[i];
         }
      }
      CheckBox = new TCheckBox(Description);
      CheckBox.setToolTipText(charutil.wrapAsHtml(Description));
      CheckBox.setSelected(enabled);
      // Recorded before the change listener is attached, so the first later event compares against
      // the starting state.
      bLastSelected = CheckBox.isSelected();
      CheckBox.addChangeListener(this);
   }

   /**
    * Disposes the children and drops all listeners.
    */
   public void dispose()
   {
      // The nodes stay attached and the checkbox keeps its change listener; only listener lists
      // are emptied.
      TScrollSubtotalTreeNode node;
      Enumeration children = children();
      while (children.hasMoreElements())
      {
         node = (TScrollSubtotalTreeNode)children.nextElement();
         node.dispose();
      }
      if (arListeners != null)
      {
         while (arListeners.size() > 0)
         {
            arListeners.remove(0);
         }
      }
   }

   public void addListener(TScrollSubtotalTreeNodeListenerInterface listener)
   {
      if (listener != null)
      {
         if (arListeners == null)
            arListeners = new ArrayList();
         arListeners.add(listener);
      }
   }

   @Override
   public void stateChanged(ChangeEvent e)
   {
      TScrollSubtotalTreeNodeListenerInterface listener;
      boolean selected = CheckBox.isSelected();
      if (selected == bLastSelected)
         return;
      bLastSelected = selected;
      if (arListeners != null)
      {
         TScrollSubtotalTreeNodeEvent event = new TScrollSubtotalTreeNodeEvent(this);
         for (int i = 0; i < arListeners.size(); i++)
         {
            listener = (TScrollSubtotalTreeNodeListenerInterface) arListeners.get(i);
            listener.subtotalTreeNodeChanged(event);
         }
      }
   }

   public boolean isSelected()
   {
      return CheckBox.isSelected();
   }

   public int compareTo(Object o)
   {
      // Sorts by description ignoring case; the cast throws ClassCastException for any other type.
      return Description.compareToIgnoreCase(((TScrollSubtotalTreeNode)o).Description);
   } 

}
