/*
 * Builds a checkbox tree of subtotal choices and answers which subtotals are checked. The
 * constructor reads colors and fonts from the active tables object and then calls initializeTree.
 * initializeTree builds a fresh root whose children are the subtotal driver's groups, each holding
 * function or template leaves checked from the first display column's settings, then swaps that
 * root into the model. A mouse click toggles the checkbox of the row under the pointer and fires a
 * tree selection event. The query and setter methods walk the root's direct children as groups,
 * and the inner renderer draws the leaves and the details group as their own checkboxes.
 */
package selvelia.subtotaltree;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TSubtotalsDriver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import resources.TAppDisplaysObject;
import resources.TAppTablesObject;

import utility.objectutil;

public class TScrollSubtotalTree extends JTree
{
   /**
    * The tree's own model, cast once in the constructor; initializeTree replaces its root.
    */
   private DefaultTreeModel Model;
   /**
    * Current root. Every query treats its direct children as groups and their children as leaves.
    */
   public TScrollSubtotalTreeNode TopNode;
   private TTreeCellEditor treeCellEditor;
   private TTreeCellRenderer treeCellRenderer;
   private TAspectDriver AspectDriver;
   private TAppTablesObject AppTablesObj;
   private TSubtotalsDriver SubtotalsDriver;
   /**
    * The four colors and both fonts are set here only when an active tables object exists.
    */
   private Color ColorTreeBackground;
   private Color ColorTreeForeground;
   private Color ColorTreeSelectedBackground;
   private Color ColorTreeSelectedForeground;
   /**
    * When still null at paint time, the renderer derives these fonts from its own font.
    */
   private Font TreeRootFont = null;
   private Font TreeFont = null;
   /**
    * Read by showDetails only when the tree has no details group.
    */
   boolean bEnableDetails = true;
   public static int cSubtotalTreeBuilderInstance = 0;
   private TScrollSubtotalTreeNodeListenerInterface TreeNodeListener;

   public TScrollSubtotalTree(TScrollSubtotalTreeNode top,
                              TScrollSubtotalTreeNodeListenerInterface listener,
                              TAspectDriver aspectdriver)
   {
   // JTree(TreeNode) wraps the root in a DefaultTreeModel, which is why the cast below holds.
   super(top); 			// pass rootnode to parent
   // A JTree shows cell tooltips only after it is registered with the tooltip manager; this is
   // what lets the checkbox tooltips appear.
   ToolTipManager.sharedInstance().registerComponent(this);
   Model = (DefaultTreeModel)getModel();
   TopNode = top;
   AspectDriver = aspectdriver;
   // The aspect driver and its filter must be non-null; both are dereferenced here and again
   // below.
   AppTablesObj = AspectDriver.AspectDriverFilter.ActiveAppTablesObj;
   TreeNodeListener = listener;
   
   if (AppTablesObj != null)
     {
     ColorTreeBackground = new Color(AppTablesObj.TreeBackground);
     ColorTreeForeground = new Color(AppTablesObj.TreeForeground);
     ColorTreeSelectedBackground = new Color(AppTablesObj.TreeSelectedBackground);
     ColorTreeSelectedForeground = new Color(AppTablesObj.TreeSelectedForeground);
     TreeFont = objectutil.makeFont(AppTablesObj.TreeFontName,
                                   AppTablesObj.TreeFontStyle,
                                  AppTablesObj.TreeFontSize);
     // The root font is bold italic and one point larger, so a size 12 tree font gives a 13 point
     // root font.
     TreeRootFont = objectutil.makeFont(AppTablesObj.TreeFontName,
                                  Font.BOLD + Font.ITALIC,
                                  AppTablesObj.TreeFontSize + 1);
     }
   setShowsRootHandles(true); 		// allow to expand the tree's root
   SubtotalsDriver = AspectDriver.AspectDriverFilter.SubtotalsDriver;
   getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
   addMouseListener(new NodeSelectionListener(this));
   // Must come last because initializeTree needs SubtotalsDriver, Model and the listener set
   // above.
   initializeTree();
   }

   /**
    * Returns without change when the column list is null or empty. Otherwise group type 0 becomes
    * the details node with no leaves. Types 1 and 2 get one leaf per function name, and types 3
    * and above get one leaf per template. Only the details node and the leaves receive
    * TreeNodeListener, not the other group nodes or the root.
    */
   public void initializeTree()
   {
   TAppDisplaysObject dispobj;
   TScrollSubtotalTreeNode OldRoot;
   TScrollSubtotalTreeNode node;
   TSubtotalsDriver.TSubtotalGroup grpobj;
   TScrollSubtotalTreeNode functionsroot;
   TScrollSubtotalTreeNode functionnode;
   TSubtotalsDriver.TSubtotalTemplate templobj;
   TScrollSubtotalTreeNode templatenode;
   boolean b;

   if (AspectDriver.AspectDriverFilter.ColumnList == null)
   return;
   if (AspectDriver.AspectDriverFilter.ColumnList.size() == 0)
      return;

   // Default check states for every group come from the first column's display object only.
   dispobj = (TAppDisplaysObject) AspectDriver.AspectDriverFilter.ColumnList.get(0);
   OldRoot = TopNode;
   StringBuilder text = new StringBuilder();
   text.append("Totals by...");
   // the new root replaces TopNode only after it has been filled
   functionsroot = new TScrollSubtotalTreeNode(-1, text.toString(), -1, false, null, true);
   for (int i = 0; i < SubtotalsDriver.getGroupCount(); i++)
      {
      grpobj = SubtotalsDriver.getSubtotalGroup(i);
      // A group node's SubtotalType is -1, so the groups are told apart only by GroupType.
      node = new TScrollSubtotalTreeNode(grpobj.GroupType, grpobj.getDescription(), -1, false, null, false);
      if (node.GroupType == 0)
         { // details group
         if (dispobj.ShowDetails)
            node.CheckBox.setSelected(true);
         node.addListener(TreeNodeListener);
         }
      functionsroot.add(node);
      if (grpobj.GroupType < 3)
         { // no templates, functions instead
         if (grpobj.GroupType != 0)
            {
            // create the functions
            for (int j = 0; j < TSubtotalsDriver.arSubtotalFunctionNames.length; j++)
               {
               // subtotal functions
               b = false;
               // b becomes the leaf's IsFilteredTotal, true only under group type 2; isInTree and
               // isVisibleFilteredTotal compare it.
               if (grpobj.GroupType == 2)
                  b = true;
               // A function leaf's SubtotalType is its index j. The switch below maps indexes 0 to
               // 5 to the sum, count, maximum, minimum, average and standard deviation flags, and
               // any higher index stays unchecked.
               functionnode = new TScrollSubtotalTreeNode(-1, TSubtotalsDriver.arSubtotalFunctionNames[j], j, b, null, false);
               functionnode.addListener(TreeNodeListener);
               node.add(functionnode);
               // set default selections
               switch (grpobj.GroupType)
                  {
                  case 1:
                     switch (j)
                        {
                        case 0:
                           if (dispobj.ShowGrandSum)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 1:
                           if (dispobj.ShowGrandCount)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 2:
                           if (dispobj.ShowGrandMaximum)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 3:
                           if (dispobj.ShowGrandMinimum)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 4:
                           if (dispobj.ShowGrandAverage)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 5:
                           if (dispobj.ShowGrandStdDev)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        default:
                           {
                           break;
                           }
                        }
                     break;
                  case 2:
                     switch (j)
                        {
                        case 0:
                           if (dispobj.ShowDisplayedSum)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 1:
                           if (dispobj.ShowDisplayedCount)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 2:
                           if (dispobj.ShowDisplayedMaximum)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 3:
                           if (dispobj.ShowDisplayedMinimum)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 4:
                           if (dispobj.ShowDisplayedAverage)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        case 5:
                           if (dispobj.ShowDisplayedStdDev)
                              functionnode.CheckBox.setSelected(true);
                           break;
                        default:
                           {
                           break;
                           }
                        }
                     break;
                  default:
                     {
                     break;
                     }
                  }
               }
            }
         }
      else
         { // no functions, templates instead
         // create the templates
         for (int j = 0; j < grpobj.arTemplates.size(); j++)
            {
            templobj = grpobj.getTemplate(j);
            // Every template leaf in a group shares the group's SubtotalType and differs only in
            // its key fields. Since all start unchecked, exactly one (the last) ends checked, and
            // a group with no templates gets no leaves.
            templatenode = new TScrollSubtotalTreeNode(-1, grpobj.getTemplateDescription(j), grpobj.SubtotalType, false, templobj.arKeyFields, false);
            templatenode.addListener(TreeNodeListener);
            node.add(templatenode);
            // select the last template
            if (j == grpobj.arTemplates.size() - 1)
               templatenode.CheckBox.setSelected(true);
            }
         }
      }
   // The new root goes into the model before the old one is disposed. Disposing clears the old
   // nodes' listener lists, so their later checkbox changes no longer reach TreeNodeListener.
   TopNode = functionsroot;
   Model.setRoot(TopNode);
   OldRoot.dispose();
   // Runs after setRoot because expandPath works on paths within the current model.
   expandSelectedPaths(TopNode);
   // Reinstalls the look-and-feel delegate so the rebuilt tree is laid out afresh.
   updateUI();
   }

   /**
    * Records b for showDetails, then sets the checkbox of the first GroupType 0 child only; with
    * no details group, only the flag changes.
    */
   public void enableDetails(boolean b)
   {
   TScrollSubtotalTreeNode node;
   bEnableDetails = b;
   for (int i = 0; i < TopNode.getChildCount(); i++)
      {
      node = (TScrollSubtotalTreeNode) TopNode.getChildAt(i);
      if (node.GroupType == 0)
         { // set showdetails in tree
         node.CheckBox.setSelected(b);
         return;
         }
      }
   }

   /**
    * Field names become indexes through DriverStruct.getFieldIndex. The first leaf with the given
    * SubtotalType, inside a group of the given type, that also passes the key test gets checked,
    * and the method stops. With null names any leaf of that type passes; otherwise the key indexes
    * must match in the same order, so names giving {4,7} match a leaf with {4,7} but not {7,4}.
    * Nothing is ever unchecked here.
    */
   public void enableSubtotal(int grouptype, int subtotaltype, String fieldnames[])
   {
   TScrollSubtotalTreeNode group;
   TScrollSubtotalTreeNode subtotal;
   int arKeyFields[] = null;
   // process keyfield names
   if (fieldnames != null)
      {
      arKeyFields = new int[fieldnames.length];
      for (int i = 0; i < fieldnames.length; i++)
         {
         arKeyFields[i] = AspectDriver.DriverStruct.getFieldIndex(fieldnames[i]);
         }
      }

   for (int i = 0; i < TopNode.getChildCount(); i++)
      {
      group = (TScrollSubtotalTreeNode) TopNode.getChildAt(i);
      if (group.GroupType == grouptype)
         {
         for (int j = 0; j < group.getChildCount(); j++)
            {
            subtotal = (TScrollSubtotalTreeNode) group.getChildAt(j);
            if (subtotal.SubtotalType == subtotaltype)
               { // match or not based on fieldname
               if (fieldnames == null)
                  {
                  subtotal.CheckBox.setSelected(true);
                  return;
                  }
               // find matching key fields
               if (arKeyFields.length == subtotal.arKeyFields.length)
                  {
                  boolean match = true;
                  for (int k = 0; k < arKeyFields.length; k++)
                     {
                     if (arKeyFields[k] != subtotal.arKeyFields[k])
                        match = false;
                     }
                  if (match)
                     {
                     subtotal.CheckBox.setSelected(true);
                     return;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Recursively expands all the paths for selected checkboxes in tree. Invoked
    * from initializeTree.
    */
   public void expandSelectedPaths(TScrollSubtotalTreeNode node)
   {
   Enumeration children;
   TScrollSubtotalTreeNode child = null;
   TreePath treepath;
   TreeNode[] nodepath;
   children = node.children();

   while (children.hasMoreElements())
      {
      child = (TScrollSubtotalTreeNode) children.nextElement();
      // Recursion happens only from the root, so exactly two levels are walked: the root's groups,
      // then each group's leaves.
      if (node.equals(TopNode))
         {
         expandSelectedPaths(child);
         }
      else if (child.isSelected())
         {
         nodepath = child.getPath();
         treepath = new TreePath(nodepath);
         // Expanding the parent path opens the group so the checked leaf shows; a checked group
         // node does not cause expansion by itself.
         expandPath(treepath.getParentPath());
         }
      }
   }

   /**
    * Returns the checkbox state of the first details group. bEnableDetails decides only when no
    * such group exists.
    */
   public boolean showDetails()
   {
   TScrollSubtotalTreeNode node;
   for (int i = 0; i < TopNode.getChildCount(); i++)
      {
      node = (TScrollSubtotalTreeNode) TopNode.getChildAt(i);
      if (node.GroupType == 0)
         { // details group
         return node.CheckBox.isSelected();
         }
      }
   if (bEnableDetails == false)
      return false;
   return true;
   }

   /**
    * Is an array subtotals entry selected?
    */
   public boolean isInTree(int isub)
   {
   TScrollSubtotalTreeNode group;
   TScrollSubtotalTreeNode child;
   TSubtotalsDriver.TSubtotal subtotalentry;
   int j;
   boolean b = false;
   // fetch the subtotal entry
   subtotalentry = (TSubtotalsDriver.TSubtotal) SubtotalsDriver.arSubtotals.get(isub);
   // first level is always a group
   for (int i = 0; !b && (i < TopNode.getChildCount()); i++)
      {
      group = (TScrollSubtotalTreeNode) TopNode.getChildAt(i);
      // Only groups of type 1, 2 and 3 are searched; type 0 and types above 3 are skipped. The !b
      // guards end both loops at the first match.
      switch (group.GroupType)
         {
         case 1:
         case 2:
         case 3:
            // next are subtotals entries to check
            for (j = 0; !b && (j < group.getChildCount()); j++)
               {
               child = (TScrollSubtotalTreeNode) group.getChildAt(j);
               if (child.CheckBox.isSelected())
                  {
                  // A function leaf matches only an entry with no key fields, the same
                  // SubtotalType and the same filtered flag. For example, a checked leaf of type 2
                  // under group 1 matches an unfiltered type 2 entry with an empty key array.
                  if (child.arKeyFields == null)
                     { // subtotaldefinition entries don't have a keyfields array
                     if (subtotalentry.arKeyFields.length == 0)
                        {
                        if ((child.SubtotalType == subtotalentry.SubtotalType) &&
                            (child.IsFilteredTotal == subtotalentry.IsFilteredTotal))
                           b = true;
                        }
                     }
                  else
                     {
                     // A template leaf matches on type and an identical key array in the same
                     // order; the filtered flag is not compared.
                     if ((child.SubtotalType == subtotalentry.SubtotalType) &&
                         (child.arKeyFields.length == subtotalentry.arKeyFields.length))
                        {
                        b = true;
                        for (int n = 0; n < child.arKeyFields.length; n++)
                           {
                           if (child.arKeyFields[n] != subtotalentry.arKeyFields[n])
                              b = false;
                           }
                        }
                     }
                  }
               }
         }
      }
   return b;
   }

   /*
    * Is a filtered subtotal entry selected in the filtered totals group?
    */
   public boolean isVisibleFilteredTotal(int isub)
   {
   TScrollSubtotalTreeNode group;
   TScrollSubtotalTreeNode child;
   TSubtotalsDriver.TSubtotal subtotalentry;
   boolean b = false;
   boolean exit = false;
   // fetch the subtotal entry
   subtotalentry = (TSubtotalsDriver.TSubtotal) SubtotalsDriver.arSubtotals.get(isub);
   // Unfiltered entries are rejected before any tree walk.
   if (subtotalentry.IsFilteredTotal == false) // can't be visible!
      {
      return false;
      }

   // first level is always a group
   for (int i = 0; !exit && (i < TopNode.getChildCount()); i++)
      {
      group = (TScrollSubtotalTreeNode) TopNode.getChildAt(i);
      // Only the first group of type 2 is examined, and exit ends the search after it. Leaves
      // match on SubtotalType alone, without key fields.
      if (group.GroupType == 2)
         {
         for (int j = 0; j < group.getChildCount(); j++)
            {
            child = (TScrollSubtotalTreeNode) group.getChildAt(j);
            if (child.CheckBox.isSelected() &&
                (child.SubtotalType == subtotalentry.SubtotalType))
               b = true;
            }
         exit = true;
         }
      }
   return b;
   }

   // -----------------------------------------------------------------------------------------------------------

   class NodeSelectionListener extends MouseAdapter
   {
   JTree tree;

   NodeSelectionListener(JTree tree)
   {
   this.tree = tree;
   }

   /**
    * Toggles the checkbox under the pointer regardless of JTree selection. A click off any row
    * gives row -1 and a null path, so it is ignored. After toggling, the node is marked changed
    * for repaint and a selection event with isNew false is fired, so selection listeners hear
    * every toggle even though the selection model is unchanged.
    */
   public void mouseClicked(MouseEvent e)
   {
   int x = e.getX();
   int y = e.getY();
   int row = tree.getRowForLocation(x, y);
   TreePath path = tree.getPathForRow(row);
   TScrollSubtotalTreeNode node;
   if (path != null)
      {
      node = (TScrollSubtotalTreeNode) path.getLastPathComponent();
      boolean isSelected = !(node.CheckBox.isSelected());
      node.CheckBox.setSelected(isSelected);
      ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
      // revalidate when the root node is toggled
      if (row == 0)
         {
         tree.revalidate();
         tree.repaint();
         }
      // create and fire the value changed event
      TScrollSubtotalTree.this.fireValueChanged(new TreeSelectionEvent(TScrollSubtotalTree.this, path, false, null, null));
      }
   }
   }

   // -----------------------------------------------------------------------------------------------------------

   @Override
   public TreeCellEditor getCellEditor()
   {
   // Created on first use. Its constructor calls getCellRenderer, so the renderer always exists
   // before the editor.
   if (treeCellEditor == null)
      {
      treeCellEditor = new TTreeCellEditor();
      }
   return treeCellEditor;
   }

   /**
    * @return a tree cell renderer
    */
   @Override
   public TreeCellRenderer getCellRenderer()
   {
   // This override ignores JTree's own renderer property, so setCellRenderer does not change what
   // is returned here.
   if (treeCellRenderer == null)
      {
      treeCellRenderer = new TTreeCellRenderer();
      }
   return treeCellRenderer;
   }

   // -----------------------------------------------------------------------------------------------------------

   public class TTreeCellEditor extends DefaultTreeCellEditor implements TreeCellEditor
   {
   public TTreeCellEditor()
   {
   // The cast holds because TTreeCellRenderer extends DefaultTreeCellRenderer, so editing draws
   // with the same renderer.
   super(TScrollSubtotalTree.this, (DefaultTreeCellRenderer) TScrollSubtotalTree.this.getCellRenderer());
   }

   @Override
   public Component getTreeCellEditorComponent(JTree tree,
                                               Object value,
                                               boolean isSelected,
                                               boolean expanded,
                                               boolean leaf,
                                               int row)
   {
   return super.getTreeCellEditorComponent(tree, value, isSelected,
                                           expanded, leaf, row);
   }
   }

   // -----------------------------------------------------------------------------------------------------------

   public class TTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer
   {
   /**
    * With no configured fonts, TreeFont becomes a plain copy of the default font and the root font
    * a bold copy one point larger, so 12 becomes 13. The selected and unselected colors are set
    * alike, so selection shows no highlight.
    */
   public Component getTreeCellRendererComponent(JTree tree,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean expanded,
                                                 boolean leaf,
                                                 int row,
                                                 boolean cellHasFocus)
   {
   TScrollSubtotalTreeNode node = (TScrollSubtotalTreeNode) value;
   DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, cellHasFocus);
   // Opacity follows the tree so the label and checkbox backgrounds match it.
   renderer.setOpaque(TScrollSubtotalTree.this.isOpaque());
   renderer.setOpaque(TScrollSubtotalTree.this.isOpaque());
   node.CheckBox.setOpaque(TScrollSubtotalTree.this.isOpaque());
   if (TreeFont == null)
      {
      Font oldFont = renderer.getFont();
      TreeFont = new Font(oldFont.getName(), Font.PLAIN, oldFont.getSize());
      }
   if (TreeRootFont == null)
      {
      TreeRootFont = new Font(TreeFont.getName(), Font.BOLD, TreeFont.getSize() + 1);
      }
   // Row 0 is excluded, so the root is drawn as a label even when it has no children and is a
   // leaf. Other leaves and the details group are drawn as the node's checkbox.
   if ((row != 0) && ((node.GroupType == 0) || leaf))
      {
      node.CheckBox.setBackground(ColorTreeBackground);
      node.CheckBox.setForeground(ColorTreeForeground);
      node.CheckBox.setFont(TreeFont);
      return node.CheckBox;
      }
   else
      {
      renderer.setBackground(ColorTreeBackground);
      renderer.setBackgroundSelectionColor(ColorTreeBackground);
      renderer.setBackgroundNonSelectionColor(ColorTreeBackground);
      renderer.setForeground(ColorTreeForeground);
      renderer.setTextNonSelectionColor(ColorTreeForeground);
      renderer.setTextSelectionColor(ColorTreeForeground);
      if (row == 0)
         renderer.setFont(TreeRootFont);
      else
         renderer.setFont(TreeFont);
      return renderer;
      }
   }

   }

}
