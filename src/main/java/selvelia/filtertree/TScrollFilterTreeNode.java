/*
 * Models a check-box filter tree node that carries a label, an optional driver record, a record
 * number and a value. The node listens to its own check box and sends real selection changes to
 * registered listeners as TScrollFilterTreeNodeEvent objects. Helpers set the check boxes of
 * ancestors, siblings or the whole subtree, each firing those nodes' listeners in turn.
 * hasSelectedElement searches the subtree for any checked node. Nodes sort by parent description,
 * then description, ignoring case.
 */
package selvelia.filtertree;

import controls.TCheckBox;

import drivers.aspect.TDriverStructRecord;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

import utility.charutil;

public class TScrollFilterTreeNode extends DefaultMutableTreeNode implements Comparable, ChangeListener
{
	public String DriverID = "";
	/**
	 * Created on the first addListener; null means no listeners.
	 */
	private ArrayList arListeners = null;
	public String Description = "";
	public TDriverStructRecord DSRec = null;
	public int Record = 0;
	public Object Value = null;
	public TCheckBox CheckBox = null;
	public String ParentDescription = "";
	/**
	 * Selection state last seen, so that ChangeEvents that leave the selection unchanged are
	 * ignored.
	 */
	private boolean lastSelected = false;

	public TScrollFilterTreeNode( String desc, boolean isselected )
	{
		// Backslashes become spaces in both the tree label and the check box text; "A\B" becomes
		// "A B".
		super( desc.replace( '\\', ' ' ) );
		Description = desc.replace( '\\', ' ' );
		DSRec = null;
		// -1 marks a node with no record.
		Record = -1;
		Value = null;
		CheckBox = new TCheckBox( Description );
		CheckBox.setToolTipText( charutil.wrapAsHtml( Description ) );
		CheckBox.setSelected( isselected );
		lastSelected = isselected;
		// Added after setSelected, so the initial state fires nothing.
		CheckBox.addChangeListener( this );
	}

	public TScrollFilterTreeNode( String driverid, String desc, TDriverStructRecord dsrec, boolean isselected )
	{
		super( desc.replace( '\\', ' ' ) );
		DriverID = driverid;
		Description = desc.replace( '\\', ' ' );
		DSRec = dsrec;
		Record = -1;
		Value = null;
		CheckBox = new TCheckBox( Description );
		CheckBox.setToolTipText( charutil.wrapAsHtml( Description ) );
		CheckBox.setSelected( isselected );
		lastSelected = isselected;
		CheckBox.addChangeListener( this );
	}

	/**
	 * Only this constructor sets ParentDescription, which compareTo sorts on first; nodes made
	 * otherwise keep "".
	 */
	public TScrollFilterTreeNode( String driverid, String desc, TDriverStructRecord dsrec, int record, Object value, boolean isselected, String parentdescription )
	{
		super( desc.replace( '\\', ' ' ) );
		DriverID = driverid;
		Description = desc.replace( '\\', ' ' );
		DSRec = dsrec;
		Record = record;
		Value = value;
		ParentDescription = parentdescription;
		CheckBox = new TCheckBox( Description );
		CheckBox.setToolTipText( charutil.wrapAsHtml( Description ) );
		CheckBox.setSelected( isselected );
		lastSelected = isselected;
		CheckBox.addChangeListener( this );
	}

	/**
	 * Copy constructor.
	 *
	 */
	public TScrollFilterTreeNode( TScrollFilterTreeNode fromtn )
	{
		// The implicit super() leaves the tree node's user object null, and no parent or children
		// are copied, only the fields below.
		DriverID = fromtn.DriverID;
		Description = fromtn.Description;
		// The driver record is copied through its copy constructor, while Value refers to the same
		// object.
		if ( fromtn.DSRec != null ) DSRec = new TDriverStructRecord( fromtn.DSRec );
		Record = fromtn.Record;
		Value = fromtn.Value;
		ParentDescription = fromtn.ParentDescription;
		CheckBox = new TCheckBox( Description );
		CheckBox.setToolTipText( charutil.wrapAsHtml( Description ) );
		CheckBox.setSelected( fromtn.isSelected() );
		lastSelected = fromtn.isSelected();
		CheckBox.addChangeListener( this );
		// The copy gets its own list holding the same listener objects. Toggles on the copy reach
		// the original's listeners, but later addListener calls on either node leave the other
		// alone.
		if ( fromtn.arListeners != null )
		{
			arListeners = new ArrayList();
			for ( int i = 0; i < fromtn.arListeners.size(); i++ )
			{
				arListeners.add( fromtn.arListeners.get( i ) );
			}
		}
	}
	/**
	 * Disposes children first, depth-first, then empties this node's listener list. Every child
	 * must be a TScrollFilterTreeNode or the cast throws ClassCastException. The node stays in the
	 * tree.
	 */
	public void dispose()
	{
		Enumeration children = children();
		TScrollFilterTreeNode childnode = null;
		while ( children.hasMoreElements() )
		{
			childnode = ( TScrollFilterTreeNode )children.nextElement();
			childnode.dispose();
		}
		if ( arListeners != null )
		{
			while ( arListeners.size() > 0 )
			{
				arListeners.remove( 0 );
			}
		}
	}
	public void addListener( TScrollFilterTreeNodeListenerInterface alistener )
	{
		if ( arListeners == null )
		{
			arListeners = new ArrayList();
		}
		arListeners.add( alistener );
	}
	public void stateChanged( ChangeEvent e )
	{
		// A ChangeEvent can arrive while the selected state stays the same; comparing with
		// lastSelected passes on only real toggles.
		if ( CheckBox.isSelected() == lastSelected ) return;
		lastSelected = CheckBox.isSelected();
		if ( arListeners != null )
		{
			// One event object is shared by all listeners, called in the order they were added.
			TScrollFilterTreeNodeEvent sde = new TScrollFilterTreeNodeEvent( this );
			for ( int i = 0; i < arListeners.size(); i++ )
			{
				TScrollFilterTreeNodeListenerInterface sdl = ( TScrollFilterTreeNodeListenerInterface )arListeners.get( i );
				sdl.filterTreeNodeChanged( sde );
			}
		}
	}
	public boolean isSelected()
	{
		return CheckBox.isSelected();
	}
	/**
	 * obj2 must be a TScrollFilterTreeNode or the cast throws. For example, parents "Fruit" and
	 * "fruit" compare equal, so "apple" against "Banana" decides, giving a negative result.
	 */
	public int compareTo( Object obj2 )
	{
		int res = ParentDescription.compareToIgnoreCase( ( ( TScrollFilterTreeNode )obj2 ).ParentDescription );
		if ( res == 0 )
		{
			res = Description.compareToIgnoreCase( ( ( TScrollFilterTreeNode )obj2 ).Description );
		}
		return res;
	}
	/**
	 * Walks from the parent up to the root, setting each check box. This node's own box is left as
	 * it is.
	 */
	public void selectAllParents( boolean select )
	{
		TScrollFilterTreeNode tn = this;
		do
		{
			tn = ( TScrollFilterTreeNode )tn.getParent();
			if ( tn != null )
			{
				tn.CheckBox.setSelected( select );
			}
		}
		while ( tn != null );
	}
	/**
	 * Sets every other child of the parent. equals is the identity test inherited from Object. A
	 * node with no parent changes nothing.
	 */
	public void selectAllSiblings( boolean select )
	{
		TScrollFilterTreeNode tn = ( TScrollFilterTreeNode )getParent();
		if ( tn != null )
		{
			Enumeration kids = tn.children();
			TScrollFilterTreeNode tn2 = null;
			while ( kids.hasMoreElements() )
			{
				tn2 = ( TScrollFilterTreeNode )kids.nextElement();
				if ( !tn2.equals( this ) )
				{
					tn2.CheckBox.setSelected( select );
				}
			}
		}
	}
	/**
	 * Sets each child, then recurses into it, covering every descendant but not this node.
	 */
	public void selectAllChildren( boolean select )
	{
		Enumeration kids = children();
		TScrollFilterTreeNode tn = null;
		while ( kids.hasMoreElements() )
		{
			tn = ( TScrollFilterTreeNode )kids.nextElement();
			tn.CheckBox.setSelected( select );
			tn.selectAllChildren( select );
		}
	}
	/**
	 * Depth-first search that stops at the first checked descendant, since the loop also tests
	 * !res. This node's own box is not counted, and a leaf returns false.
	 */
	public boolean hasSelectedElement()
	{
		TScrollFilterTreeNode ftn = null;
		boolean res = false;
		for ( int i = 0; !res && i < getChildCount(); i++ )
		{
			ftn = ( TScrollFilterTreeNode )getChildAt( i );
			if ( ftn.CheckBox.isSelected() )
			{
				res = true;
			}
			else
			{
				res = ftn.hasSelectedElement();
			}
		}
		return res;
	}
}
