/*
 * Builds and displays a checkbox filter tree over the records of a TAspectDriver, then lets the
 * user tick nodes to choose which records count as included. The TFilterTreeBuilder walks every
 * non-deleted record that passes the active filter, groups the formatted field values under root
 * field nodes, and recurses level by level through each record's ChildNode chain. It then copies
 * ticked nodes over from the previous tree, swaps in the new root and expands the paths that hold
 * ticks. isInTree tests one record against the current ticks, and NodeSelectionListener keeps
 * parent, child and sibling ticks consistent on each click.
 */
package selvelia.filtertree;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TProgressBar;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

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

import resources.TAppTablesObject;

import utility.objectutil;

/**
 * A JTree whose root and model are replaced by each rebuild; TopNode always refers to the root
 * currently shown in the model.
 */
public class TScrollFilterTree extends JTree
{
	private TMainWin MainWin=Aspect.MainWin;
	/**
	 * Turns on console and log tracing of the build when the application token is true.
	 */
	private boolean Debug=TMainWin.Application.getTokenValueAsBool("DebugTScrollFilterTree");

	public TAspectDriver AspectDriver=null;
	private TAppTablesObject AppTablesObj;

	private DefaultTreeModel Model;
	public TScrollFilterTreeNode TopNode;

	private TTreeCellEditor treeCellEditor;
	private TTreeCellRenderer treeCellRenderer;

	private Color ColorTreeBackground;
	private Color ColorTreeForeground;
	private Color ColorTreeSelectedBackground;
	private Color ColorTreeSelectedForeground;

	private Font TreeRootFont=null;
	private Font TreeFont=null;

	public boolean InitializingTree=false;
	public boolean CheckboxesEnabled=true;

	private TFilterTreeBuilder CurrentBuilder=null;
	/**
	 * Static, so it is shared by every tree: the constructor raises it, the end of run() lowers
	 * it, and while it is above zero paint() draws nothing in any instance.
	 */
	public static int cFilterTreeBuilderInstance=0;

	private TScrollFilterTreeNodeListenerInterface TreeNodeListener;

	public TScrollFilterTree(TScrollFilterTreeNode top,TScrollFilterTreeNodeListenerInterface listener,TAspectDriver drv)
	{
		super(top);


		// Registration lets Swing ask this tree for cell tooltips.
		ToolTipManager.sharedInstance().registerComponent(this);

		Model=(DefaultTreeModel)getModel();
		TopNode=top;

		AspectDriver=drv;

		AppTablesObj=AspectDriver.AspectDriverFilter.ActiveAppTablesObj;


		TreeNodeListener=listener;


		ColorTreeBackground			=new Color(AppTablesObj.TreeBackground);
		ColorTreeForeground			=new Color(AppTablesObj.TreeForeground);
		ColorTreeSelectedBackground	=new Color(AppTablesObj.TreeSelectedBackground);
		ColorTreeSelectedForeground	=new Color(AppTablesObj.TreeSelectedForeground);

		TreeFont	=objectutil.makeFont(AppTablesObj.TreeFontName,AppTablesObj.TreeFontStyle,AppTablesObj.TreeFontSize);
		// The root font is the tree font made bold and italic and one point larger, so a 12 point
		// tree font gives a 13 point root.
		TreeRootFont=objectutil.makeFont(AppTablesObj.TreeFontName,Font.BOLD|Font.ITALIC,TreeFont.getSize()+1);

		// Only one path can be selected at a time, so a click always refers to a single node.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addMouseListener(new NodeSelectionListener(this));

		// Runs last because the build reads AspectDriver, AppTablesObj, the fonts and
		// TreeNodeListener set above.
		initializeTree();
	}

	public void setCheckboxes(boolean v)	{	CheckboxesEnabled=v;	}

	/**
	 * InitializingTree stays true for the whole rebuild so callers can tell that the tree is being
	 * rebuilt.
	 */
	public void initializeTree()
	{
		InitializingTree=true;

		// A builder that is still alive is told to stop, and this loop waits until it ends,
		// yielding and sleeping 1 ms on about one pass in ten, so two builders never edit the
		// model at once.
		if (CurrentBuilder!=null && CurrentBuilder.isAlive())
		{
			CurrentBuilder.Terminate=true;
			while (CurrentBuilder.isAlive())
			{
				Thread.yield();
				if (Math.random()<.1)	try	{	Thread.sleep(1);	}	catch (Exception e)	{}
			}
		}

		CurrentBuilder=new TFilterTreeBuilder();

		AspectDriver.clearBuffer();
		// run() is called directly rather than start(), so the whole build finishes on the calling
		// thread before InitializingTree is cleared.
		CurrentBuilder.run();
		InitializingTree=false;
	}

	/**
	 * Builds a complete new tree under NewTopNode and installs it only if Terminate was never set;
	 * each loop checks Terminate so a stop request ends the work early.
	 */
	class TFilterTreeBuilder extends Thread
	{
		TScrollFilterTreeNode NewTopNode;

		boolean Terminate=false;

		public TFilterTreeBuilder()
		{
			super("TFilterTreeBuilder");

			setPriority(Thread.MIN_PRIORITY);

			cFilterTreeBuilderInstance++;
		}

		/**
		 * Recreates the ticked nodes of an old subtree inside the new tree, so a rebuild keeps the
		 * user's choices; unticked nodes are only descended into.
		 */
		public void addNodesFromPreviousTree(TScrollFilterTreeNode top,TScrollFilterTreeNode parentnode)
		{
			Enumeration e;
			TScrollFilterTreeNode targetnode=null;
			TScrollFilterTreeNode childnode=null;
			TScrollFilterTreeNode node=null;
			TreeNode[] path;
			int i;
			boolean found;

			e=parentnode.children();
			while (!Terminate && e.hasMoreElements())
			{
				node=(TScrollFilterTreeNode)e.nextElement();
				if (node.isSelected())
				{
					path=node.getPath();
					targetnode=top;
					// Index 0 is the old root, so the walk starts at 1 and follows or creates one
					// new node per level, matching on Description without regard to case.
					for (i=1;i<path.length;i++)
					{
						Enumeration e1;

						found=false;
						e1=targetnode.children();
						while (!found && e1.hasMoreElements())
						{
							childnode=(TScrollFilterTreeNode)e1.nextElement();
							// An existing node keeps its place but takes the tick state of the old
							// node at the same level.
							if (childnode.Description.equalsIgnoreCase(((TScrollFilterTreeNode)path[i]).Description))
							{
								found=true;
								childnode.CheckBox.setSelected(((TScrollFilterTreeNode)path[i]).isSelected());
							}
						}
						if (!found)
						{
							// A value that is no longer in the data is still added as a copy of
							// the old node, so a tick survives even when no record carries that
							// value now.
							childnode=new TScrollFilterTreeNode((TScrollFilterTreeNode)path[i]);
							targetnode.add(childnode);
						}
						targetnode=childnode;
					}
				}
				else
				{
					// An unticked node may hold ticked nodes lower down, so the search goes
					// deeper.
					addNodesFromPreviousTree(top,node);
				}
			}
		}

		/**
		 * Adds one level of value nodes for the field childfield beneath the nodes in parent,
		 * which all sit at the same depth, then recurses with the new nodes and the next field; an
		 * empty ChildNode ends the recursion.
		 */
		public void addChildNodes(ArrayList parent,String childfield)
		{
			int i,j;

			ArrayList<String> coll=new ArrayList();
			ArrayList<TDriverStructRecord> childpath=new ArrayList();
			TScrollFilterTreeNode newchild;
			TDriverStructRecord dsrec;
			TDriverStructRecord pathrec;
			Object fvalue;
			Object pathvalue;
			String desc;
			String pathdesc;
			TreeNode[] path;
			Hashtable nodemap=new Hashtable();
			ArrayList editcoll=new ArrayList();
			TScrollFilterTreeNode parentnode;
			ArrayList<String> ppaths=new ArrayList();
			boolean found=false;
			StringBuilder newpath=new StringBuilder();

			if (Debug)
			{
				System.out.println("adding child nodes for childID = "+childfield);
				System.out.println("Parents are: ");
			}

			for (i=0;i<parent.size();i++)
			{
				parentnode=(TScrollFilterTreeNode)parent.get(i);

				if (Debug)
				{
					System.out.println("\t"+parentnode.Description);
				}
			}

			if (Debug)	System.out.println();

			dsrec=AspectDriver.getDriverStructRecord(childfield);
			int recct=AspectDriver.getAbsoluteRecordCount();
			for (i=0;!Terminate && i<recct;i++)
			{
				// Do not include deleted records in the tree.
				if (AspectDriver.isAbsoluteIndexDeleted(i))	continue;

				// Records outside the active filter are skipped here, as in run(), so both levels
				// are built from the same record set.
				if (!AspectDriver.isInFilterAbsolute(i,AspectDriver.AspectDriverFilter.ActiveFilter))	continue;

				fvalue=AspectDriver.getFieldAbsoluteWithLookup(dsrec,i);
				// Don't add empty descriptions.
				if (fvalue==null)	continue;

				desc=formatDescription(dsrec,fvalue);
				// Don't add empty descriptions.
				if (desc.length()<=0)	continue;

				if (Debug)	System.out.println("Adding child = "+desc);

				childpath.clear();
				// The path of the first parent is taken as the template: indexes 0 and 1 are the
				// root and the root field label, so from index 2 on each entry gives the field of
				// one value level above the new child.
				path=((TScrollFilterTreeNode)parent.get(0)).getPath();
				for (j=2;j<path.length;j++)
				{
					childpath.add(((TScrollFilterTreeNode)path[j]).DSRec);
				}

				ppaths.clear();
				newpath.setLength(0);

				// ppaths holds this record's formatted value for each of those levels, with ""
				// where the value is null, so ppaths[k-2] lines up with path[k] of any parent.
				for (j=0;j<childpath.size();j++)
				{
					pathrec=(TDriverStructRecord)childpath.get(j);
					pathvalue=AspectDriver.getFieldAbsoluteWithLookup(pathrec,i);

					if (pathvalue!=null)
					{
						pathdesc=formatDescription(pathrec,pathvalue);
						ppaths.add(pathdesc);
						newpath.append(pathdesc);
					}
					else
					{
						ppaths.add("");
					}
				}

				// For each parent node,check every node above it and see if the
				// criteria matches.  If so,then add it to the tree.
				for (j=0;j<parent.size();j++)
				{
					parentnode=(TScrollFilterTreeNode)parent.get(j);
					path=parentnode.getPath();

					found=true;
					// A parent matches when each of its value nodes equals this record's value at
					// that level; for example with path [root, Region, East], ppaths must be
					// ["East"] in any case.
					for (int k=2;k<path.length;k++)
					{
						if (!((TScrollFilterTreeNode)path[k]).Description.equalsIgnoreCase((String)ppaths.get(k-2)))
							found=false;
					}

					if (found)
					{
						newchild=new TScrollFilterTreeNode(AspectDriver.getDriverID(),desc,dsrec,i,fvalue,false,newpath.toString());
						nodemap.put(newchild,parentnode);
						// binarySearch uses the nodes' own ordering; a node that compares equal to
						// one already in editcoll is not added again, and a miss returns
						// -(insertion point)-1, so -3 inserts at index 2 and the list stays
						// sorted.
						int found2=Collections.binarySearch(editcoll,newchild);
						if (found2<0)
						{
							editcoll.add(Math.abs(found2+1),newchild);
						}
					}
				}

				coll.add(desc);
			}

			// Nodes are attached only after the record scan, so they enter each parent in sorted
			// order.
			if (editcoll.size()>0)
			{
				for (i=0;!Terminate && i<editcoll.size();i++)
				{
					newchild=(TScrollFilterTreeNode)editcoll.get(i);
					newchild.addListener(TreeNodeListener);
					parentnode=(TScrollFilterTreeNode)nodemap.get(newchild);
					parentnode.add(newchild);
				}

				// The sorted new nodes become the parent list for the next field, so the tree gets
				// one level deeper with each recursion.
				if (dsrec.ChildNode.length()>0)
				{
					addChildNodes(editcoll,dsrec.ChildNode);
				}
			}

			if (Debug)
			{
				System.out.println("Add child nodes for "+childfield+" Complete.");
			}
		}

		/**
		 * Creates a new root with one label node per root field, fills each label with the field's
		 * distinct values, merges the old ticks and swaps the new root into the model.
		 */
		public void run()
		{
			int i;
			TDriverStructRecord dsrec;
			TScrollFilterTreeNode newnode;
			TScrollFilterTreeNode treenode;
			TScrollFilterTreeNode cnode;
			TProgressBar progbar=null;
			Object fvalue;
			String desc;

			int x,y;
			Hashtable masterlist=new Hashtable();
			TScrollFilterTreeNode oldtreenode=TopNode;

			ArrayList coll=new ArrayList();

			ArrayList childcoll=new ArrayList();

			if (Debug)
			{
				MainWin.appendToLog("TScrollFilterTree","initializeTree",Thread.currentThread(),null,10,
							     "Initializing filter tree for "+AspectDriver.AppDriverObj.Description);
			}

			// The new root keeps the current root's description and is created ticked.
			NewTopNode=new TScrollFilterTreeNode(TopNode.Description,true);

			for (i=0;i<AspectDriver.DriverStruct.FieldColl.size();i++)
			{
				dsrec=(TDriverStructRecord)AspectDriver.DriverStruct.FieldColl.get(i);
				if (dsrec.IsRootNode)
				{
					if (Debug)	System.out.println("Adding root: "+dsrec.FullID);
					newnode=new TScrollFilterTreeNode(AspectDriver.getDriverID(),dsrec.Description,dsrec,true);

					// The same sorted insert is used for the root field labels, so they appear in
					// the ordering of the nodes and duplicates are dropped.
					int found2=Collections.binarySearch(coll,newnode);
					if (found2<0)
					{
						coll.add(Math.abs(found2+1),newnode);
					}
				}
			}

			int recct=AspectDriver.getAbsoluteRecordCount();
			for (y=0;!Terminate && y<coll.size();y++)
			{
				treenode=(TScrollFilterTreeNode)coll.get(y);
				dsrec=treenode.DSRec;
				masterlist.clear();
				childcoll.clear();

				for (i=0;!Terminate && i<recct;i++)
				{
					// Do not include deleted records in the tree.
					if (!AspectDriver.isAbsoluteIndexDeleted(i) && AspectDriver.isInFilterAbsolute(i,AspectDriver.AspectDriverFilter.ActiveFilter))
					{
						fvalue=AspectDriver.getFieldAbsoluteWithLookup(dsrec,i);
						if (fvalue!=null)
						{
							desc=formatDescription(dsrec,fvalue);
							// masterlist is keyed by the exact formatted text, so each distinct
							// value becomes one node no matter how many records carry it.
							if (desc.length()>0 && !masterlist.containsKey(desc))
							{
								if (Debug)	System.out.println("Adding child to "+dsrec.FullID+": "+objectutil.convertToString(fvalue));
								cnode=new TScrollFilterTreeNode(AspectDriver.getDriverID(),desc,dsrec,i,fvalue,false,"");

								int found2=Collections.binarySearch(childcoll,cnode);
								if (found2<0)
								{
									childcoll.add(Math.abs(found2+1),cnode);
								}

								masterlist.put(desc,fvalue);
							}
						}
					}

					Thread.yield();
					if (progbar!=null)	progbar.increment();
				}

				// A root field with no usable values is left out of the new tree entirely.
				if (!Terminate && childcoll.size()>0)
				{
					treenode.addListener(TreeNodeListener);

					NewTopNode.add(treenode);
					for (x=0;!Terminate && x<childcoll.size();x++)
					{
						cnode=(TScrollFilterTreeNode)childcoll.get(x);
						cnode.addListener(TreeNodeListener);
						treenode.add(cnode);
					}
					// The next level is built from childcoll, the full set of sorted value nodes
					// under this label.
					if (treenode.DSRec.ChildNode.length()>0)
					{
						addChildNodes(childcoll,treenode.DSRec.ChildNode);
					}
				}
			}

			coll.clear();
			masterlist.clear();
			childcoll.clear();

			if (progbar!=null)	progbar.dispose();

			// Only unticked top-level nodes are merged; a ticked label means every value of that
			// field, so it has no ticks below to keep.
			if (!Terminate)
			{
				Enumeration e=TopNode.children();
				while (e.hasMoreElements())
				{
					cnode=(TScrollFilterTreeNode)e.nextElement();
					if (!cnode.isSelected())	addNodesFromPreviousTree(NewTopNode,cnode);
				}
			}

			if (!Terminate)
			{
				// The old root is disposed only after the new one is in the model; on a stop
				// request the new root is disposed and the old tree stays shown.
				TopNode=NewTopNode;
				Model.setRoot(TopNode);
				Model.reload();

				oldtreenode.dispose();
			}
			else
			{
				NewTopNode.dispose();
			}

			if (!Terminate)
			{
				expandSelectedPaths(TopNode);

				// When there is a single root field, row 1 is that field's label, and expanding it
				// shows its values at once.
				if (TopNode.getChildCount()==1)
				{
					expandRow(1);
				}
			}

			// Lowered even after a stop request, so painting resumes once no builder is running.
			cFilterTreeBuilderInstance--;

			if (Debug)	System.out.println("TScrollFilterTree.run() Complete");
		}
	}

	/**
	 * Drawing is skipped during any rebuild so a half-built tree is never painted.
	 */
	public void paint(Graphics g)
	{
		if (cFilterTreeBuilderInstance>0)	return;

		super.paint(g);
	}

	public void updateUI()
	{
		super.updateUI();
	}

	/**
	 * Expands the tree so that each ticked node below the top level is visible; the recursion ends
	 * at a ticked node, since anything ticked below it is not reached.
	 */
	public void expandSelectedPaths(TScrollFilterTreeNode top)
	{
		Enumeration e;
		TScrollFilterTreeNode node;
		TreeNode[] path;
		TreePath tp;

		e=top.children();
		while (e.hasMoreElements())
		{
			node=(TScrollFilterTreeNode)e.nextElement();

			// Under the root only unticked labels are descended into; a ticked label is left
			// collapsed.
			if (top.equals(TopNode))
			{
				if (!node.isSelected())
				{
					expandSelectedPaths(node);
				}
			}
			else
			{
				// The parent path is expanded, not the node's own, which shows the ticked node
				// without opening its children.
				if (node.isSelected())
				{
					path=node.getPath();
	
					tp=new TreePath(path);
					expandPath(tp.getParentPath());
				}
				else
				{
					expandSelectedPaths(node);
				}
			}
		}
	}

	/**
	 * The editor is created once and reused; it is built around this tree's own renderer.
	 */
	public TreeCellEditor getCellEditor()
	{
		if (treeCellEditor==null)
		{
			treeCellEditor=new TTreeCellEditor();
		}

		return (treeCellEditor);    
	}

	/**
	 * The renderer is created once, but its opacity is copied from the tree on each call so a
	 * later setOpaque on the tree takes effect.
	 */
	public TreeCellRenderer getCellRenderer()
	{
		if (treeCellRenderer==null)
		{
			treeCellRenderer=new TTreeCellRenderer();
		}

		treeCellRenderer.setOpaque(isOpaque());
		return (treeCellRenderer);    
	}

	/**
	 * Gives the text used both for node descriptions and for matching records in isInTree. Field
	 * types 10, 13, 21 and 18 are cast to java.util.Date and formatted with the field's
	 * FormatPattern, or with the default pattern shown when that is empty; every other type goes
	 * through objectutil.
	 */
	public String formatDescription(TDriverStructRecord DSRec,Object val)
	{
		String desc="";
		SimpleDateFormat formatdf;

		// A null value gives "", which the builders treat as empty and skip.
		if (val==null)	return "";

		formatdf=new SimpleDateFormat();

		switch (DSRec.FieldType)
		{
			case 10:
				if (DSRec.FormatPattern.length()>0)	formatdf.applyPattern(DSRec.FormatPattern);
				else								formatdf.applyPattern("MM-dd-yyyy");
				desc=formatdf.format((java.util.Date)val);
				break;
			case 13:
			case 21:
				if (DSRec.FormatPattern.length()>0)	formatdf.applyPattern(DSRec.FormatPattern);
				else								formatdf.applyPattern("MM-dd-yyyy HH:mm:ss");
				desc=formatdf.format((java.util.Date)val);
				break;
			case 18:
				if (DSRec.FormatPattern.length()>0)formatdf.applyPattern(DSRec.FormatPattern);
				else								formatdf.applyPattern("HH:mm:ss");
				desc=formatdf.format((java.util.Date)val);
				break;
			default:
				desc=objectutil.convertFieldTypeToString(DSRec.FieldType,val);
				break;
		}
		return desc;
	}

	public boolean isInTree(TScrollFilterTreeNode node,int recindex)
	{
		int i;
		boolean fnd=false;
		Object fvalue;
		String desc;

		// The root requires every child subtree to accept the record, an unticked node requires at
		// least one child to accept it, and an unticked node with no children therefore rejects
		// it.
		if (node==TopNode || !node.CheckBox.isSelected())
		{
			if (node==TopNode)
			{
				fnd=true;
				for (i=0;fnd && i<node.getChildCount();i++)
				{
					if (!isInTree((TScrollFilterTreeNode)node.getChildAt(i),recindex))
						fnd=false;
				}
			}
			else
			{
				for (i=0;!fnd && i<node.getChildCount();i++)
				{
					fnd=isInTree((TScrollFilterTreeNode)node.getChildAt(i),recindex);
				}
			}

			if (fnd)
			{
				if (node.Record>=0)
				{
					fvalue=AspectDriver.getFieldAbsoluteWithLookup(node.DSRec,recindex);
					desc=formatDescription(node.DSRec,fvalue);
					// Compare the formatted description, not the raw value.
					if (!node.Description.equalsIgnoreCase(desc))	fnd=false;
				}
			}
		}
		else if (node.Record<0)
		{
			// A ticked node with a negative Record, such as a root field label, accepts every
			// record.
			fnd=true;
		}
		else
		{
			// A ticked value node accepts the record only when its field formats to the same text
			// without regard to case; for example a node "East" accepts "east".
			fvalue=AspectDriver.getFieldAbsoluteWithLookup(node.DSRec,recindex);
			desc=formatDescription(node.DSRec,fvalue);
			// Compare the formatted description, not the raw value.
			if (node.Description.equalsIgnoreCase(desc))
			{
				fnd=true;
			}
		}

		return fnd;
	}

	/**
	 * Editing goes through the stock DefaultTreeCellEditor built around this tree's renderer; the
	 * override passes the component straight through.
	 */
	public class TTreeCellEditor extends DefaultTreeCellEditor implements TreeCellEditor
	{
		public TTreeCellEditor()
		{
			super(TScrollFilterTree.this,(DefaultTreeCellRenderer)TScrollFilterTree.this.getCellRenderer());
		}

		public Component getTreeCellEditorComponent(JTree tree,Object value,boolean isSelected,boolean expanded, boolean leaf,int row)
		{
			Component cmp=super.getTreeCellEditorComponent(tree,value,isSelected,expanded,leaf,row);

			return cmp;
		}
	}

	/**
	 * Renders the root row, or every row when checkboxes are off, as a label, and all other rows
	 * as the node's own CheckBox component.
	 */
	public class TTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree,Object value,boolean isSelected,boolean expanded, boolean leaf,int row,boolean hf)
		{
			Component cmp;
			TScrollFilterTreeNode node=(TScrollFilterTreeNode)value;
			Font font;

			cmp=super.getTreeCellRendererComponent(tree,value,isSelected,expanded,leaf,row,hf);

			((DefaultTreeCellRenderer)cmp).setOpaque(TScrollFilterTree.this.isOpaque());
			// The checkbox takes the tree's opacity so it blends with the tree's background
			// whenever it is returned.
			node.CheckBox.setOpaque(TScrollFilterTree.this.isOpaque());

			// The root fonts set in the constructor are normally present; the null check builds a
			// bold one from the checkbox font only as a fallback.
			if (row==0 || !CheckboxesEnabled)
			{
				if (TreeRootFont==null)
				{
					font=node.CheckBox.getFont();
					TreeRootFont=new Font(font.getName(),Font.BOLD,font.getSize()+1);
				}

				// A selected label swaps the tree's foreground and background colors instead of
				// using the look and feel's selection colors.
				if (isSelected)
				{
					if (isOpaque())
					{
						((DefaultTreeCellRenderer)cmp).setBackground(ColorTreeForeground);
						((DefaultTreeCellRenderer)cmp).setBackgroundSelectionColor(ColorTreeForeground);
						((DefaultTreeCellRenderer)cmp).setBackgroundNonSelectionColor(ColorTreeForeground);
					}

					((DefaultTreeCellRenderer)cmp).setForeground(ColorTreeBackground);
					((DefaultTreeCellRenderer)cmp).setTextNonSelectionColor(ColorTreeBackground);
					((DefaultTreeCellRenderer)cmp).setTextSelectionColor(ColorTreeBackground);

				}
				else
				{
					if (isOpaque())
					{
						((DefaultTreeCellRenderer)cmp).setBackground(ColorTreeBackground);
						((DefaultTreeCellRenderer)cmp).setBackgroundSelectionColor(ColorTreeBackground);
						((DefaultTreeCellRenderer)cmp).setBackgroundNonSelectionColor(ColorTreeBackground);
					}
					((DefaultTreeCellRenderer)cmp).setForeground(ColorTreeForeground);
					((DefaultTreeCellRenderer)cmp).setTextNonSelectionColor(ColorTreeForeground);
					((DefaultTreeCellRenderer)cmp).setTextSelectionColor(ColorTreeForeground);
				}

				if (row==0)
					((DefaultTreeCellRenderer)cmp).setFont(TreeRootFont);
				else
				{
					if (TreeFont!=null)
						((DefaultTreeCellRenderer)cmp).setFont(TreeFont);
				}

				return cmp;
			}
			else if (CheckboxesEnabled)
			{
				// The node's CheckBox itself is returned as the cell, so its tick state is exactly
				// what the user sees.
				if (isOpaque())
					node.CheckBox.setBackground(ColorTreeBackground);

				node.CheckBox.setForeground(ColorTreeForeground);

				if (TreeFont!=null)
					node.CheckBox.setFont(TreeFont);

				return node.CheckBox;
			}

			return cmp;
		}
	}

	/**
	 * Turns mouse clicks into tick changes and then tells selection listeners that the filter has
	 * changed.
	 */
	class NodeSelectionListener extends MouseAdapter
	{
		JTree tree;

		NodeSelectionListener(JTree tree)
		{
			this.tree=tree;
		}

		/**
		 * A click outside any row gives a null path and does nothing.
		 */
		public void mouseClicked(MouseEvent e)
		{
			int x=e.getX();
			int y=e.getY();
			int row=tree.getRowForLocation(x,y);
			TreePath path=tree.getPathForRow(row);
			boolean leftbtn;

			leftbtn=(e.getButton()==MouseEvent.BUTTON1);

			if (path!=null)
			{
				TScrollFilterTreeNode node=(TScrollFilterTreeNode)(path.getLastPathComponent());
				// isSelected is the new tick state, the opposite of the current one.
				boolean isSelected=!node.CheckBox.isSelected();
				{
					if (CheckboxesEnabled)
					{
						// Ticking a node with the left button first clears its children and, below
						// the top level, its siblings, so only one value is ticked within a group.
						if (isSelected && leftbtn && !node.equals(TopNode))
						{
							node.selectAllChildren(false);
							if (node.getParent()!=null && !node.getParent().equals(TopNode))
								node.selectAllSiblings(false);
						}

						// The model is told of the change so the row is repainted with its new
						// tick.
						node.CheckBox.setSelected(isSelected);
						((DefaultTreeModel)tree.getModel()).nodeChanged(node);

						// After a tick, parents and children are cleared, so a tick never sits
						// above or below another in the same branch.
						if (isSelected)
						{
							if (node!=TopNode)
							{
								node.selectAllParents(false);
								node.selectAllChildren(false);
							}
						}
						else
						{
							// After an untick, any top-level node for which hasSelectedElement()
							// returns false is ticked again, so the branch reverts to that
							// top-level tick.
							for (int i=0;i<TopNode.getChildCount();i++)
							{
								node=(TScrollFilterTreeNode)TopNode.getChildAt(i);
								if (!node.hasSelectedElement())
								{
									node.CheckBox.setSelected(true);
								}
							}
						}

						updateUI();
						// Selection listeners are notified even when the selected path did not
						// change, since a tick change alters the filter.
						fireValueChanged(new TreeSelectionEvent(TScrollFilterTree.this,path,false,null,null));
					}
					else
					{
						// Without checkboxes, only leaf nodes toggle, and no parent, child or
						// sibling ticks are changed.
						if (leftbtn && !node.equals(TopNode) && node.isLeaf())
						{
							node.CheckBox.setSelected(!node.CheckBox.isSelected());
							((DefaultTreeModel)tree.getModel()).nodeChanged(node);
						}
					}
				}
			}
		}
	}
}
