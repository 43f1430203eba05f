/*
 * Lays out one table as a two-by-two grid of scroll panes so it can be split like a spreadsheet:
 * the main table sits top left, and three views sharing its model and column model fill the other
 * cells. A horizontal split pane holds a left and a right vertical split pane, and scroll-bar
 * models are shared so each row of cells scrolls vertically together and each side scrolls
 * horizontally together. Every divider is a MyDivider that reports finished drags through
 * MySplitPaneUI to its SplitTablePane and registers this panel as its component listener; both
 * paths keep the two vertical dividers at one position. setOpaque pushes opacity down to every
 * pane and view once the constructor has built them.
 */
package selvelia.table;

import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TAspectDriver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import selvelia.TSelveLia;

import utility.charutil;

//
// TScrollTablePanel holds a scroll table and its three table views in four scroll panes.
// A horizontal split pane divides a left and a right vertical split pane; the dividers of
// the left and right panes are kept at the same location.
// It listens to the dividers' component events to keep the panes in step.
//
public class TScrollTablePanel extends JPanel implements ComponentListener {
	public TScrollTablePanel(TMainWin win, JComponent parent, TApplication app, TAppDriversObject ado, TAspectDriver ad) {
		super(new BorderLayout());
		Parent = parent;
		MainWin = win;
		Application = app;
		AppDriversObject = ado;
		AspectDriver = ad;		
		// Pane types: 0 = main pane, 1 = left pane, 2 = right pane.
		MainPane = new SplitTablePane(JSplitPane.HORIZONTAL_SPLIT, true, 0);
		// A weight of 1.0 gives all extra width to the left side when the panel grows.
		MainPane.setResizeWeight(1.0);
		this.add(MainPane, BorderLayout.CENTER);
		LeftPane = new SplitTablePane(JSplitPane.VERTICAL_SPLIT, true, 1);
		LeftPane.setResizeWeight(1.0);
		RightPane = new SplitTablePane(JSplitPane.VERTICAL_SPLIT, true, 2);			
		RightPane.setResizeWeight(1.0);
		// A zero minimum lets the main divider go fully right, and 300 is the width the right side
		// asks for before any drag.
		RightPane.setMinimumSize(new Dimension(0, 0));
		RightPane.setPreferredSize(new Dimension(300, 0));	
		MainPane.setLeftComponent(LeftPane);
		MainPane.setRightComponent(RightPane);
		MainPane.setOneTouchExpandable(true);
		LeftPane.setOneTouchExpandable(true);
		// Model and table point at each other: the model is set on the table and the table is
		// handed back to the model, and the aspect driver's formula evaluator is pointed at the
		// same model.
		ScrollTableModel = new TScrollTableModel(win, parent, Application, AppDriversObject, AspectDriver);
		Table = new TScrollTable(app, ado, AspectDriver, this);
		Table.setModel(ScrollTableModel);
		ScrollTableModel.setTable(Table);
		this.setOpaque(false);
		
		((TAbstractDriver) AspectDriver.F).FormulaEvaluator.setTableModel(ScrollTableModel);

		// The new header is built on the table's existing column model, so header and table keep
		// one set of columns.
		Table.setTableHeader(new TScrollTableHeader(Table.getTableHeader().getColumnModel(), Table));
		
		String cctt = "Click to sort; Ctrl-Click for secondary sorting";
		Table.getTableHeader().setToolTipText(charutil.wrapAsHtml(cctt));

		TAppTablesObject tbo = AspectDriver.getAppTablesObject();
				
		// Slot 3 holds the main table in the top-left cell; slots 0 to 2 hold the views and match
		// the location number each view is given.
		scrollPane[3] = new TableScrollPane(Table);
		scrollPane[3].getViewport().setBackground(new Color(tbo.TableBackground));
		scrollPane[3].setPreferredSize(new Dimension(100, 100));
		LeftPane.setTopComponent(scrollPane[3]);
		
		// Each view gets the main table and its own location, and is registered with the table
		// through addScrollTableView.
		ScrollTableView[0] = new TScrollTableView(Table, 0, win, this);
		scrollPane[0] = new TableScrollPane(ScrollTableView[0]);
		scrollPane[0].getViewport().setBackground(new Color(tbo.TableBackground));
		scrollPane[0].setMinimumSize(new Dimension(0, 0));
		scrollPane[0].setPreferredSize(new Dimension(100, 100));
		LeftPane.setBottomComponent(scrollPane[0]);
		Table.addScrollTableView(ScrollTableView[0]);
		
		ScrollTableView[1] = new TScrollTableView(Table, 1, win, this);
		scrollPane[1] = new TableScrollPane(ScrollTableView[1]);
		scrollPane[1].getViewport().setBackground(new Color(tbo.TableBackground));
		scrollPane[1].setPreferredSize(new Dimension(100, 100));
		RightPane.setTopComponent(scrollPane[1]);
		Table.addScrollTableView(ScrollTableView[1]);

		ScrollTableView[2] = new TScrollTableView(Table, 2, win, this);
		scrollPane[2] = new TableScrollPane(ScrollTableView[2]);
		scrollPane[2].getViewport().setBackground(new Color(tbo.TableBackground));
		scrollPane[2].setMinimumSize(new Dimension(0, 0));
		scrollPane[2].setPreferredSize(new Dimension(100, 100));
		RightPane.setBottomComponent(scrollPane[2]);
		Table.addScrollTableView(ScrollTableView[2]);
		
       //Synchronize the horizontal scrolling between the top and bottom panes on each side.
       scrollPane[0].getHorizontalScrollBar().setModel(scrollPane[3].getHorizontalScrollBar().getModel());
       // Bottom left now follows top left and bottom right follows top right, so the columns of
       // each side line up in both rows.
       scrollPane[2].getHorizontalScrollBar().setModel(scrollPane[1].getHorizontalScrollBar().getModel());

       //Synchronize the vertical scrolling between the left and right panes in each row.
       scrollPane[1].getVerticalScrollBar().setModel(scrollPane[3].getVerticalScrollBar().getModel());
       // Top right follows top left and bottom right follows bottom left, so both cells of a row
       // show the same vertical offset.
       scrollPane[2].getVerticalScrollBar().setModel(scrollPane[0].getVerticalScrollBar().getModel());

		scrollPane[3].setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane[1].setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane[3].setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane[0].setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		// Mouse events on any pane, including empty viewport space, reach the table's popup
		// listener.
		scrollPane[3].addMouseListener(Table.popupListener);
		scrollPane[1].addMouseListener(Table.popupListener);
		scrollPane[0].addMouseListener(Table.popupListener);
		scrollPane[2].addMouseListener(Table.popupListener);
		// Insert with no modifiers, fired on key press.
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0, false);		
		
		// WHEN_IN_FOCUSED_WINDOW sends the command Insert to the table whenever this window has
		// focus, whichever component holds it.
		scrollPane[3].registerKeyboardAction(Table, "Insert", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		scrollPane[1].registerKeyboardAction(Table, "Insert", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);	
		scrollPane[0].registerKeyboardAction(Table, "Insert", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
		scrollPane[2].registerKeyboardAction(Table, "Insert", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
       
        scrollPane[0].setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		scrollPanesInitialized = true; // Lets setOpaque know that the scroll panes exist
	}
	/**
	 * Disposes the parent only when it is a TSelveLia; a null or other parent is left alone.
	 */
	public void closeWindow() {
		if(Parent != null && ((Parent instanceof TSelveLia))) {
		 ((TSelveLia) Parent).dispose();
		}
	}
	/**
	 * Size hints go to MainPane, not this panel; BorderLayout computes the panel's preferred and
	 * minimum sizes from its centre child, so those hints still take effect.
	 */
	@Override
	public void setPreferredSize(Dimension d) {
		MainPane.setPreferredSize(d);
	}		
	@Override
	public void setMinimumSize(Dimension d) {
		MainPane.setMinimumSize(d);
	}
	@Override
	public void setMaximumSize(Dimension d) {
		MainPane.setMaximumSize(d);
	}
	
	public void initializeDividers() {
	}	
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
	}
	/**
	 * Can run before the panes exist, as in the constructor's own call, so opacity is pushed down
	 * only once scrollPanesInitialized is set; the JPanel itself is updated either way.
	 */
	@Override
	public void setOpaque(boolean isOpaque) {
		super.setOpaque(isOpaque);
		
		if(!scrollPanesInitialized) {
			return;
		}
		Table.setOpaque(isOpaque);
		MainPane.setOpaque(isOpaque);
		LeftPane.setOpaque(isOpaque);
		RightPane.setOpaque(isOpaque);
		// Each scroll pane, its viewport and any column header follow the panel, so a non-opaque
		// panel lets its background show through every cell.
		for(int s = 0; s < scrollPane.length; s++) {
			if(scrollPane[s] != null) {
				scrollPane[s].setOpaque(isOpaque);
				scrollPane[s].getViewport().setOpaque(isOpaque);
				if(scrollPane[s].getColumnHeader() != null) {
					scrollPane[s].getColumnHeader().setOpaque(isOpaque);
				}
			}
		}
		// Views are also reached through the model's arScrollTableView list; a null model or list
		// skips this step.
		TScrollTableModel stm = Table.getTableModel();
		if(stm != null) {
			if(stm.arScrollTableView != null) {
			for(int sct = 0; sct < stm.arScrollTableView.size(); sct++) {
				((TScrollTableView) stm.arScrollTableView.get(sct)).setOpaque(isOpaque);
			}
			}
		}
	}	
	/**
	 * Divider for every SplitTablePane: while lock is true drags do not move it, but the end of a
	 * drag is still reported to the owning UI. Its constructor adds the outer panel as component
	 * listener, so a move of any divider reaches componentMoved.
	 */
	public class MyDivider extends BasicSplitPaneDivider {
		MySplitPaneUI Parent;
		boolean lock = false;
		
		public MyDivider(MySplitPaneUI parent) {
			super(parent);
			Parent = parent;
			addComponentListener(TScrollTablePanel.this);
		}

		@Override
		protected void dragDividerTo(int location) {
			if (!lock)
				super.dragDividerTo(location);
		}

		@Override
		protected void finishDraggingTo(int location) {
			if (!lock)
				super.finishDraggingTo(location);
			Parent.doneDragging(location);
		}
	}
	/**
	 * BasicSplitPaneUI calls createDefaultDivider while the UI is installed, which gives each
	 * SplitTablePane a MyDivider and a route back to its own doneDragging.
	 */
	public class MySplitPaneUI extends BasicSplitPaneUI {
		SplitTablePane Parent;
		int location = 100;
				
		public MySplitPaneUI(SplitTablePane parent) {
			Parent = parent;
		}
		
		@Override
		public BasicSplitPaneDivider createDefaultDivider() {
			return new MyDivider(this);
		}
		protected void doneDragging(int location) {
			Parent.doneDragging(location);
		}
	}
	
	/**
	 * Split pane that mirrors divider changes onto its vertical sibling according to PaneType.
	 */
	public class SplitTablePane extends JSplitPane {
		BasicSplitPaneDivider Divider;
		MySplitPaneUI BasicUI;
		int PaneType;
		public SplitTablePane(int orientation, boolean continuousLayout, int paneType) {
			super(orientation, continuousLayout);
			PaneType = paneType;
			// The outer array already exists here, because field initializers run before the outer
			// constructor body.
			LastDividerLocation[PaneType] = -1;
			BasicUI = new MySplitPaneUI(SplitTablePane.this);
			setUI(BasicUI);
			// setUI has installed MySplitPaneUI, so the divider fetched here is a MyDivider.
			Divider = BasicUI.getDivider();	
			setDividerSize(7);
			// While LeftPane is built RightPane is still null, and when RightPane is built
			// LeftPane already holds 5000, so the override makes no sibling call in either case.
			setDividerLocation(5000);
		}
		/**
		 * Called once a drag ends; MainPane, type 0, only refreshes the scroll bars.
		 */
		public void doneDragging(int location) {
			// Keep the left and right pane dividers at the same location.
			switch(PaneType) {
			case 1:
				RightPane.setDividerLocation(LeftPane.getDividerLocation());							
				break;
			case 2:
				LeftPane.setDividerLocation(RightPane.getDividerLocation());							
				break;
			default:
				break;
			}
			updateScrollBars();
		}
		@Override
		public void setDividerLocation(int location) {
			int loc = location;
			super.setDividerLocation(loc);
			// The sibling is updated only if it differs. Example: LeftPane set to 250 sets
			// RightPane to 250; RightPane's override then finds LeftPane at 250 and stops, so the
			// mutual calls end after one hop. The null checks cover construction, before the
			// sibling field is assigned.
			switch(PaneType) {
			case 1:
				if(RightPane != null) {
					if(RightPane.getDividerLocation() != loc) {
						RightPane.setDividerLocation(LeftPane.getDividerLocation());
					}
				}
				break;
			case 2:
				if(LeftPane != null) {
					if(LeftPane.getDividerLocation() != loc) {
						LeftPane.setDividerLocation(RightPane.getDividerLocation());
					}
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
		}
	}
	
    public class TableScrollPane extends JScrollPane {    
    	public TableScrollPane(Component parent) {
    		super(parent);
    	}

	
	@Override
	public void paint(Graphics g) {
		// The column header viewport can appear after setOpaque last ran, so its opacity is
		// matched to the panel on every paint.
		if(getColumnHeader() != null) {
			getColumnHeader().setOpaque(TScrollTablePanel.this.isOpaque());
		}
		super.paint(g);
	}
	@Override
	public void update(Graphics g) {
		paint(g);
	}
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
	}
}
	public void updateScrollBars() {
	}
	 @Override
	 public void paint(Graphics pg) {
		 super.paint(pg);
	 }
	 @Override
	 public void update(Graphics g) { 
		 super.update(g); 
	 }

@Override
public void componentHidden(ComponentEvent arg0) {
}
@Override
// When either vertical split is at its maximum, move the left pane's divider past it.
public void componentResized(ComponentEvent e) {
		// Example: with a maximum of 400 and either divider at 400, LeftPane goes to 430, and its
		// setDividerLocation override moves RightPane to 430 too.
		if(LeftPane.getDividerLocation() == LeftPane.getMaximumDividerLocation() || 
			RightPane.getDividerLocation() == RightPane.getMaximumDividerLocation()) {
			LeftPane.setDividerLocation(LeftPane.getMaximumDividerLocation() + 30);
		}
}
@Override
public void componentShown(ComponentEvent arg0) {
}

@Override
// This function is called whenever the divider is moved
public void componentMoved(ComponentEvent e) {	
		// LastDividerLocation[1] holds the left divider from the previous call. If it was past the
		// maximum, the right divider follows only a move back, e.g. maximum 400, last 430, now 200
		// sets RightPane to 200; otherwise it follows only once the left divider passes the
		// maximum, e.g. last 300, now 430.
		if(LastDividerLocation[1] > LeftPane.getMaximumDividerLocation()) {
			if(LeftPane.getDividerLocation() < LastDividerLocation[1]) {
				RightPane.setDividerLocation(LeftPane.getDividerLocation());
			}
		}
		else {
			if(LeftPane.getDividerLocation() > LeftPane.getMaximumDividerLocation()) {
				RightPane.setDividerLocation(LeftPane.getDividerLocation());
			}
		}
		
		updateScrollBars();
		// All three positions are recorded for the comparison on the next divider event.
		LastDividerLocation[0] = MainPane.getDividerLocation();
		LastDividerLocation[1] = LeftPane.getDividerLocation();
		LastDividerLocation[2] = RightPane.getDividerLocation();
}

public JComponent Parent;

public SplitTablePane MainPane; // The horizontal splitpane dividing the left from the right.
public SplitTablePane LeftPane; 
public SplitTablePane RightPane;
private TMainWin MainWin;
private TApplication Application;
private TAppDriversObject AppDriversObject;
public TAspectDriver AspectDriver;
private TScrollTableModel ScrollTableModel;
public TScrollTable Table;
/**
 * Indexed by view location.
 */
public TScrollTableView[] ScrollTableView = new TScrollTableView[3];
/**
 * Indexed by pane type; -1 until componentMoved first records a location.
 */
private int[] LastDividerLocation = new int[3];
private boolean DividersInitialized = false;
/**
 * Filled by the constructor; setOpaque skips null slots.
 */
JScrollPane[] scrollPane = new JScrollPane[4];
boolean scrollPanesInitialized = false;
}
