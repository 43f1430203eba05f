/*
 * Lays out a scrolling table panel from left to right. When the table's driver reports tree nodes
 * or subtotals, the table goes on the right of a one-touch split pane, with a filter tree, a
 * subtotal tree, or both stacked on the left. setTablePanel disposes the old driver and removes
 * all children before addTablePanel builds the layout again. Table and AspectDriver come from the
 * panel passed in, so dispose needs a panel attached first. setOpaque passes opacity down to
 * whichever components were built.
 */
package selvelia.dialogpanel;

import drivers.aspect.TAspectDriver;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import resources.TAppTablesObject;

import selvelia.filtertree.TScrollFilterTree;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.table.TScrollTable;
import selvelia.table.TScrollTablePanel;

public class TDialogTablePanel extends JPanel
{
	public TScrollTablePanel TablePanel = null;
	public TScrollTable Table = null;
	public TAspectDriver AspectDriver = null;
	public TScrollFilterTree FilterTree = null;
	public TScrollSubtotalTree SubtotalTree = null;
	private JSplitPane SplitPane = null;
	private JSplitPane TreePane = null;
	private JScrollPane SubtotalScrollPane = null;
	private JScrollPane FilterScrollPane = null;

	public TDialogTablePanel()
	{
		setLayout( new BoxLayout( this, BoxLayout.LINE_AXIS ) );
	}
	public void dispose()
	{
		// Table is null until addTablePanel has run, so calling this first throws
		// NullPointerException.
		Table.shutDownTable();
	}
	public void setTablePanel( TScrollTablePanel apanel )
	{
		// On the first call AspectDriver is still null and nothing is disposed. Later calls
		// dispose the previous driver before the children are removed and the new panel is
		// attached.
		if ( AspectDriver != null ) AspectDriver.dispose();
		removeAll();
		addTablePanel( apanel );
	}
	public void addTablePanel( TScrollTablePanel apanel )
	{
		TablePanel = apanel;
		Table = TablePanel.Table;
		AspectDriver = Table.AspectDriver;
		// Resets every tree and pane field, so the branch tests below and setOpaque see only what
		// this call builds.
		FilterTree = null; SubtotalTree = null; FilterScrollPane = null; SubtotalScrollPane = null;
		TreePane = null; SplitPane = null;
		add( TablePanel );
		add( Box.createGlue() );
		if ( !AspectDriver.DriverStruct.HasTreeNodes && !AspectDriver.DriverStruct.HasSubtotals )
		{
			add( TablePanel, BorderLayout.CENTER );
		}
		else
		{
			// Tree background colors come from the driver's app-tables object. If there is none
			// yet, loadDisplay("") is called and the object is fetched again.
			TAppTablesObject atObj = AspectDriver.getAppTablesObject();
			if ( atObj == null )
			{
				AspectDriver.loadDisplay( "" );
				atObj = AspectDriver.getAppTablesObject();
			}
			SplitPane = new JSplitPane();
			SplitPane.setOneTouchExpandable( true );
			SplitPane.setDividerSize( 7 );
			add( SplitPane, BorderLayout.CENTER );
			// A Swing component has only one parent, so this moves TablePanel out of this panel,
			// where it was added above, into the split pane's right side.
			SplitPane.setRightComponent( TablePanel );
			if ( AspectDriver.DriverStruct.HasTreeNodes )
			{
				// The table builds the filter tree. The tree is expanded to show the root's
				// children and registered with the driver, then wrapped in a scroll pane with the
				// same background.
				FilterTree = Table.initializeFilterTree();
				FilterTree.setBackground( new Color( atObj.TreeBackground ) );
				FilterTree.expandRow( 0 );
				AspectDriver.setScrollFilterTree( FilterTree );
				FilterScrollPane = new JScrollPane( FilterTree );
				FilterScrollPane.setBackground( new Color( atObj.TreeBackground ) );
			}
			if ( AspectDriver.DriverStruct.HasSubtotals )
			{
				SubtotalTree = Table.initializeSubtotalTree();
				SubtotalTree.setBackground( new Color( atObj.TreeBackground ) );
				SubtotalTree.expandRow( 0 );
				AspectDriver.setScrollSubtotalTree( SubtotalTree );
				SubtotalScrollPane = new JScrollPane( SubtotalTree );
				SubtotalScrollPane.setBackground( new Color( atObj.TreeBackground ) );
			}
			// With both trees, a vertical split holds the filter tree on top and the subtotal tree
			// below, each starting at half the space (weight 0.5). With one tree, its scroll pane
			// goes straight on the left.
			if ( FilterTree != null && SubtotalTree != null )
			{
				TreePane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, true );
				TreePane.setResizeWeight( 0.5 );
				TreePane.setOneTouchExpandable( true );
				TreePane.setDividerSize( 7 );
				SplitPane.setLeftComponent( TreePane );
				TreePane.setTopComponent( FilterScrollPane );
				TreePane.setBottomComponent( SubtotalScrollPane );
			}
			else if ( FilterTree != null )
			{
				SplitPane.setLeftComponent( FilterScrollPane );
			}
			else if ( SubtotalTree != null )
			{
				SplitPane.setLeftComponent( SubtotalScrollPane );
			}
		}
	}
	/**
	 * Each field is null until addTablePanel builds it, hence the checks. A scroll pane's viewport
	 * paints its own background, so it needs setting too, or the area would stay filled.
	 */
	public void setOpaque( boolean isopaque )
	{
		super.setOpaque( isopaque );
		if ( TablePanel != null ) TablePanel.setOpaque( isopaque );
		if ( SplitPane != null ) SplitPane.setOpaque( isopaque );
		if ( TreePane != null ) TreePane.setOpaque( isopaque );
		if ( FilterScrollPane != null )
		{
			FilterScrollPane.setOpaque( isopaque );
			FilterScrollPane.getViewport().setOpaque( isopaque );
		}
		if ( SubtotalScrollPane != null )
		{
			SubtotalScrollPane.setOpaque( isopaque );
			SubtotalScrollPane.getViewport().setOpaque( isopaque );
		}
		if ( FilterTree != null ) FilterTree.setOpaque( isopaque );
		if ( SubtotalTree != null ) SubtotalTree.setOpaque( isopaque );
	}
}
