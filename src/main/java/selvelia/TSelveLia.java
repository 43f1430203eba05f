/*
 * Builds and runs an internal desktop frame that shows one driver's data table, optionally beside
 * a filter tree and a subtotal tree, with up to five toolbars and a menu taken from the driver's
 * table settings. The constructor only stores its collaborators, so createAndShowGUI must be
 * called afterwards to build the layout, add the frame to the desktop, size it and select the
 * first row. Internal-frame events publish the active window's tokens, enable commands and shut
 * the table down on close. Printing creates a fresh TPagePrinter for each page request; it scales
 * the font to the page width and draws the title, the column headers and that page's rows, while
 * the page count is kept in the outer frame between calls.
 */
package selvelia;

import aspect.TMainWin;

import controls.TInternalFrame;
import controls.TToolBar;

import drivers.aspect.TAspectDriver;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import resources.TAppDriversObject;
import resources.TAppTablesObject;
import resources.TApplication;

import selvelia.filtertree.TScrollFilterTree;
import selvelia.subtotaltree.TScrollSubtotalTree;
import selvelia.table.TScrollTable;
import selvelia.table.TScrollTableModel;
import selvelia.table.TScrollTablePanel;
import selvelia.toolbar.TScrollToolbar;

import utility.charutil;
import utility.objectutil;

//##############################################################################
//### 															     		    ##
//### TSelveLia		Internal frame showing a driver's table with trees   ##
//###					 									            	##
//##############################################################################

public class TSelveLia extends TInternalFrame implements Printable {

	/**
	 * Static and shared by every frame: NewFrameLocation is the x and y offset given to the next
	 * frame, and each createAndShowGUI advances it by FrameDistance, so frames open at 0, 20, 40
	 * and so on.
	 */
	public static int NewFrameLocation = 0, FrameDistance = 20;
	public static boolean EnableSelveLiaPaint = true;		//when false, paint() draws nothing

	private TMainWin MainWin;
	private boolean Debug;
	public int WindowID;
	private JDesktopPane Desktop;
	/**
	 * Both trees stay null unless the driver structure asks for them, and later code tests for
	 * null to decide the layout.
	 */
	private TScrollFilterTree FilterTree = null;
	private TScrollSubtotalTree SubtotalTree = null;

	private TApplication Application;
	public TScrollTablePanel TablePanel;
	private TScrollTable Table;
	private TAppDriversObject AppDriversObject;
	private TAspectDriver AspectDriver;
	/**
	 * Persists across print calls because each page gets a new TPagePrinter; it starts at 1, so
	 * page 0 always passes the page check, and printColums recomputes it.
	 */
	private int NumberOfPages = 1;

//=============================================================== TSelveLia ===
	public TSelveLia(TMainWin mainwin, String Title, JDesktopPane desktop,
		TApplication app, TAppDriversObject appDriversObject, TAspectDriver aspectDriver,
		int windowid) {
		// The title may be rewritten below with a read-only suffix when the driver is not
		// writeable.
		super(Title);

		//Check if the driver is readonly
		if (!aspectDriver.isWriteable())
			super.setTitle(Title + " (Read-Only)");

		MainWin = mainwin;
		setFrameIcon(new ImageIcon(MainWin.getSmallLogo()));
		// The debug flag is read from the application token DebugTSelveLia, not from the app
		// passed in.
		Debug = TMainWin.Application.getTokenValueAsBool("DebugTSelveLia");
		WindowID = windowid;
		Desktop = desktop;
		Application = app;
		AppDriversObject = appDriversObject;
		AspectDriver = aspectDriver;
		setOpaque(false);

		MainWin.appendToLog("TSelveLia", "init", Thread.currentThread(), null, 5,
			"Open " + AppDriversObject.Description.toString());
	}

//===========================================================================
	public void createAndShowGUI() {
		int i;
		JSplitPane split = null, tree_split = null;
		TScrollToolbar toolbar;
		JScrollPane subtotalscroll = null, filterscroll = null;
		TAppTablesObject AppTablesObject = null;

		// If the driver has no tables object yet, a display is loaded with an empty name and the
		// object is fetched again; the code below assumes it is non-null after that.
		AppTablesObject = AspectDriver.getAppTablesObject();
		if (AppTablesObject == null) {
			AspectDriver.loadDisplay("");
			AppTablesObject = AspectDriver.getAppTablesObject();
		}

		//Create the main menu
		if (AppTablesObject.MenuID.length() > 0)
			setJMenuBar(Application.AppMenu.createMainMenu(Application.parse_tokens(AppTablesObject.MenuID)));

		// The table panel must exist before the toolbars are built, because toolbar slot 4 is
		// added inside it.
		TablePanel = new TScrollTablePanel(MainWin, this, Application, AppDriversObject, AspectDriver);
		Table = TablePanel.Table;

		//Create and place the toolbars
		for (i = 0; i < 5; i++) {
			// Five toolbar slots map to positions: 0 north, 1 south, 2 west (vertical), 3 east
			// (vertical), 4 on the west side of the table panel. A null or empty ID, or a null
			// result from makeToolbar, leaves that slot empty.
			if ((AppTablesObject.ToolbarID[i] != null) && (AppTablesObject.ToolbarID[i].length() > 0)) {
				toolbar = Application.AppToolbar.makeToolbar(this, AppTablesObject.ToolbarID[i]);
				if (toolbar != null) {
					toolbar.setFloatable(false);
					switch (i) {
						case 0:
							getContentPane().add(toolbar, BorderLayout.NORTH);
							break;
						case 1:
							getContentPane().add(toolbar, BorderLayout.SOUTH);
							break;
						case 2:
							toolbar.setOrientation(JToolBar.VERTICAL);
							getContentPane().add(toolbar, BorderLayout.WEST);
							break;
						case 3:
							toolbar.setOrientation(JToolBar.VERTICAL);
							getContentPane().add(toolbar, BorderLayout.EAST);
							break;
						case 4:
							//toolbar inside the table panel
							toolbar.setOrientation(JToolBar.VERTICAL);
							TablePanel.add(toolbar, BorderLayout.WEST);
							break;
					} //switch
				} //if
			}
		}

		// A split pane is created only when a tree will exist, so split stays null otherwise. The
		// tree placement below only uses split under the same two flags.
		if (AspectDriver.DriverStruct.HasTreeNodes || AspectDriver.DriverStruct.HasSubtotals) {
			//Create a split pane for the detail view
			split = new JSplitPane();
			split.setOneTouchExpandable(true);
			split.setDividerSize(7);
			getContentPane().add(split, BorderLayout.CENTER);

			//Set the right component
			split.setRightComponent(TablePanel);
		} else {
			getContentPane().add(TablePanel, BorderLayout.CENTER);
		}

		//Create the FilterTree if necessary
		if (AspectDriver.DriverStruct.HasTreeNodes) {
			// The tree comes from the table, its root row is expanded, and the driver is given the
			// same instance so both work on one tree.
			FilterTree = Table.initializeFilterTree();
			FilterTree.setBackground(new Color(AppTablesObject.TreeBackground));
			FilterTree.addTreeSelectionListener(new FilterTreeListener());
			FilterTree.expandRow(0);
			AspectDriver.setScrollFilterTree(FilterTree);

			//Add the tree to its own JScrollPane
			filterscroll = new JScrollPane(FilterTree);
			filterscroll.setBackground(new Color(AppTablesObject.TreeBackground));
		}

		//Create the SubtotalTree if necessary
		if (AspectDriver.DriverStruct.HasSubtotals) {
			SubtotalTree = Table.initializeSubtotalTree();
			SubtotalTree.setBackground(new Color(AppTablesObject.TreeBackground));
			SubtotalTree.addTreeSelectionListener(new SubtotalTreeListener());
			SubtotalTree.expandRow(0);
			AspectDriver.setScrollSubtotalTree(SubtotalTree);

			//Add the tree to its own JScrollPane
			subtotalscroll = new JScrollPane(SubtotalTree);
			subtotalscroll.setBackground(new Color(AppTablesObject.TreeBackground));
		}

		//Add trees if necessary
		if (FilterTree != null && SubtotalTree != null) {
			// When both trees exist they share a vertical split whose resize weight of 0.5 gives
			// extra height to each equally.
			tree_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
			tree_split.setResizeWeight(0.5);
			tree_split.setOneTouchExpandable(true);
			tree_split.setDividerSize(7);
			split.setLeftComponent(tree_split);
			tree_split.setTopComponent(filterscroll);
			tree_split.setBottomComponent(subtotalscroll);
		} else if (FilterTree != null) {
			split.setLeftComponent(filterscroll);
		} else if (SubtotalTree != null) {
			split.setLeftComponent(subtotalscroll);
		}

		//Let the driver filter reflect the subtotal tree
		if (SubtotalTree != null) {
			// The driver filter is synced with the subtotal tree: entry 0 is removed from the
			// filtered list when the tree hides details, and then the subtotal entries are added.
			if (!SubtotalTree.showDetails())
				AspectDriver.AspectDriverFilter.removeFromFilteredList(0);
			AspectDriver.AspectDriverFilter.addSubtotalsToFilteredList();
		}

		//Show it
		Desktop.add(this);
		// Default bounds are 80% of the desktop. For example, a 1000x800 desktop gives x=100 and
		// y=80, so the width is 800 and the height is 640, placed at (NewFrameLocation,
		// NewFrameLocation).
		try {
			//Set default bounds in case none are found
			Rectangle desktopbounds = Desktop.getBounds();
			int x = (int) (desktopbounds.width * .1);
			int y = (int) (desktopbounds.height * .1);
			desktopbounds.x = NewFrameLocation;
			desktopbounds.width -= (x * 2);
			desktopbounds.y = NewFrameLocation;
			desktopbounds.height -= (y * 2);

			//If the bounds explode the desktop, fall back to using a 0,0 origin
			if ((desktopbounds.x + desktopbounds.width > TMainWin.Desktop.getWidth())
				|| (desktopbounds.y + desktopbounds.height > TMainWin.Desktop.getHeight())) {
				// If the cascaded frame would run past the desktop, it is moved to 0,0. Because
				// the next location is derived from this x, the cascade then restarts at
				// FrameDistance.
				desktopbounds.x = 0;
				desktopbounds.y = 0;
			}

			//Increase the pixels between frames to create a cascading effect
			NewFrameLocation = desktopbounds.x + FrameDistance;

			// A stored width or height replaces the defaults on that axis only; a zero means
			// nothing is stored for that axis, so the cascaded value is kept.
			if (AppTablesObject.WindowW != 0) {
				desktopbounds.x = AppTablesObject.WindowX;
				desktopbounds.width = AppTablesObject.WindowW;
			}
			if (AppTablesObject.WindowH != 0) {
				desktopbounds.y = AppTablesObject.WindowY;
				desktopbounds.height = AppTablesObject.WindowH;
			}
			setBounds(desktopbounds);
			setSize(desktopbounds.width, desktopbounds.height);
			// If setSelected throws PropertyVetoException, the catch below swallows it and the
			// maximize, resize and background settings after it are skipped.
			setSelected(true);

			setMaximizable(AppTablesObject.CanMaximize);
			setResizable(AppTablesObject.CanResize);

			setBackground(new Color(AppTablesObject.TableBackground));
		} catch (PropertyVetoException e) {
		}

		// Proportional divider locations are set only after the frame has its size, because
		// JSplitPane applies the proportion to its current size. The tree split gives 70% to the
		// filter tree.
		if (split != null) split.setDividerLocation(0.25);
		if (tree_split != null) tree_split.setDividerLocation(.7);
		setVisible(true);


		// Maximizing on open is done only when the frame was made maximizable above.
		if (isMaximizable() && AppTablesObject.MaximizeOnOpen)
			setMaximum(true);

		// The table panel's dividers are set up after the frame is visible.
		TablePanel.initializeDividers();

		// The first row is selected only when rows exist, because setRowSelectionInterval(0, 0)
		// throws on an empty table.
		if (Table.getRowCount() > 0)
			Table.setRowSelectionInterval(0, 0);

		Table.requestFocusInWindow();
	}

//=============================================================== dispose() ===
	public void dispose() {

		// Logs the close with the driver's description before anything is torn down.
		MainWin.appendToLog("TSelveLia", "dispose", Thread.currentThread(), null, 6,
			"Close " + AppDriversObject.Description.toString());

		// During a normal close, each TToolBar in the content pane is disposed and removed, and
		// any JMenuBar there is removed. The loop walks a snapshot array, so removing components
		// does not skip any.
		if (!TMainWin.IsClosing) {
			Component cmenu[] = getContentPane().getComponents();
			for (int i = 0; i < cmenu.length; i++)
				if (cmenu[i] instanceof TToolBar) {
					((TToolBar) cmenu[i]).dispose();
					getContentPane().remove(cmenu[i]);
				} else if (cmenu[i] instanceof JMenuBar)
					getContentPane().remove(cmenu[i]);
		}

		// internalFrameClosing also calls shutDownTable, so on a user close it can run on both
		// paths.
		Table.shutDownTable();
		super.dispose();
	}

//================================================= internalFrameActivated ===
	public void internalFrameActivated(InternalFrameEvent e) {
		boolean actionstate;

		//Publish the active window's id, file and display settings as tokens
		Application.setTokenValue("$SelveLiaID", Integer.toString(WindowID));
		// The file token is written only when its value differs from this frame's driver ID.
		if (!Application.getTokenValue("$SelveLiaFileID").equals(AppDriversObject.DriverID.toString()))
			Application.setTokenValue("$SelveLiaFileID", AppDriversObject.DriverID.toString());
		Application.setTokenValue("$SelveLiaDisplayName", AspectDriver.AspectDriverFilter.DisplayName.toString());
		Application.setTokenValue("$SelveLiaDisplayAutoResize", Boolean.toString(AspectDriver.AspectDriverFilter.ActiveAppTablesObj.AutoResize));
		Application.setTokenValue("$SelveLiaDisplayAdvancedFilter", AspectDriver.AspectDriverFilter.ActiveAppTablesObj.AdvancedFilter);

		//Enable the commands
		Application.AppAction.enableDriverCommands(Table.getSupportedDriverCommands());
		MainWin.enableMainWinToolbarDriverCommands(true, Table.getSupportedDriverCommands());

		// Action types 11 and 15 are always enabled on activation. Types 13 and 14 are enabled
		// only when the main window holds more than one window, so a count of 1 gives false.
		Application.AppAction.enableActionType(11, true);
		Application.AppAction.enableActionType(15, true);
		actionstate = (MainWin.getWindowCount() == 1 ? false : true);
		Application.AppAction.enableActionType(13, actionstate);
		Application.AppAction.enableActionType(14, actionstate);

	} //internalframeActivated


//=================================================== internalFrameClosed ===
	public void internalFrameClosed(InternalFrameEvent e) {
		// Tells the main window which frame and ID closed so it can update its records.
		MainWin.SelveLiaClosed(this, WindowID);
	} //windowclosed


//================================================= internalFrameClosing ===
	public void internalFrameClosing(InternalFrameEvent e) {
		Table.shutDownTable();
	} //internalFrameClosing


//=============================================== internalFrameDeactivated ===
	public void internalFrameDeactivated(InternalFrameEvent e) {
	}


//========================================== internalFrameDeiconified ===
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}


//============================================= internalFrameIconified ===
	public void internalFrameIconified(InternalFrameEvent e) {
		// When an icon is made and the desktop has a DesktopPanel, the content panel is moved
		// behind the frames.
		if (TMainWin.Desktop.DesktopPanel != null)
			TMainWin.Desktop.moveToBack(TMainWin.Desktop.getContentPanel());
	}


//================================== internalFrameOpened ===
	public void internalFrameOpened(InternalFrameEvent e) {
	}


//=============== setBounds ===================================================
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
	}


//=============== isInDialog ==================================================
	public boolean isInDialog() {
		// Returns false when the model's D is null, so a model without one never counts as in a
		// dialog.
		TScrollTableModel model = Table.getTableModel();

		return (model.D != null && model.D.isVisible());
	}


//=============== getID ===============
	public int getID() {
		return WindowID;
	}


//================ getFileID
	public String getFileID() {
		// Returns the same driver ID string that activation publishes as $SelveLiaFileID.
		return AppDriversObject.DriverID.toString();
	}


//=================================================================== paint ===
	public void paint(Graphics g) {
		// The static flag turns off painting for every frame at once.
		if (EnableSelveLiaPaint)
			super.paint(g);
		else
			return;
	}


//
//=============================================================== update ===
	public void update(Graphics g) {
		super.update(g);
	}


////////////////////////////////////////////////////////////////////////////////
//                            Printing functions                              //
////////////////////////////////////////////////////////////////////////////////
//
//================================================================= print ===
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {

		// A new printer per page means font fitting is redone on every call, while NumberOfPages
		// lives in the outer frame.
		return (new TPagePrinter(g, pageFormat, pageIndex)).print();

	} //print



//============================================== TPagePrinter ===
public class TPagePrinter {

		TScrollTable table;
		TableModel tablemodel;
		TableColumnModel ColumnModel;
		Graphics g;
		PageFormat pageFormat;
		double FontRatio;
		float PrintFontSize;
		/**
		 * x holds each column's left edge on the page. printColumnHeaders fills it and printColums
		 * reuses it for placing and clipping cells.
		 */
		int x[], PageWidth, PageHeight, NumColumns, pageIndex;

		//=============================================== Constructor ===
		public TPagePrinter(Graphics graphics, PageFormat pgFormat, int pgIndex) {

			g = graphics;
			pageFormat = pgFormat;
			pageIndex = pgIndex;

			table = TablePanel.Table;
			tablemodel = table.getModel();
			ColumnModel = table.getColumnModel();
			NumColumns = ColumnModel.getColumnCount();
			x = new int[NumColumns];

			// Moves the origin to the top-left of the imageable area so all drawing starts at 0,0,
			// then clips to the page size.
			g.translate((int) pageFormat.getImageableX(), (int) pageFormat.getImageableY());

			if (pageFormat.getOrientation() == PageFormat.PORTRAIT) {
				PageWidth = (int) pageFormat.getImageableWidth();
				PageHeight = (int) pageFormat.getImageableHeight();
			} else {
				PageWidth = (int) pageFormat.getImageableWidth();
				PageHeight = (int) pageFormat.getImageableHeight();
			}
			g.setClip(0, 0, PageWidth, PageHeight);

		}

		//=============================================== getFontToFit ===
		public void getFontToFit() {

			// Estimates columns width
			int o = 0, TableWidth = 0;
			// Sums the on-screen column widths. If the sum is 0, the double division below gives
			// Infinity and no scaling happens.
			for (int col = 0; col < NumColumns; col++) {
				o = ColumnModel.getColumn(col).getWidth();
				TableWidth += o;
			}

			// Gives table font a scaling factor
			double ScaleRatio = (double) PageWidth / TableWidth;
			// No scaling is needed
			if (ScaleRatio > 1.0) {
				// The table fits when ScaleRatio is above 1, so the screen font size and unscaled
				// widths are kept; a ratio of exactly 1.0 still enters the loop.
				Font currentfont = table.getFont();
				PrintFontSize = currentfont.getSize();
				FontRatio = 1.0;
				return ;
			}

			// In table font
			Font tableFont = table.getFont();
			// TableWidth is reused here as the pixel width of an alphabet sample in the table's
			// screen font, which serves as the reference for comparing print fonts.
			TableWidth = table.getGraphics().getFontMetrics().stringWidth("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

			// Print font
			PrintFontSize = tableFont.getSize();
			boolean Fitted = false;
			Font PrintFont = null;
			// Shrinks a bold copy of the font by 0.25 points until the sample's width ratio is no
			// more than ScaleRatio, or until the size reaches 1. For example, a 12-point font with
			// ScaleRatio 0.5 steps down to about 6 points. The last tried font stays set on g.
			do {
				PrintFont = tableFont.deriveFont(Font.BOLD, PrintFontSize);
				g.setFont(PrintFont);

				// Gives different scaling factor for the font
				FontRatio = (double) g.getFontMetrics().stringWidth("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ") / TableWidth;

				// If font is too big
				if (FontRatio > ScaleRatio * 1.0) {
					PrintFontSize -= 0.25;
				} else
					Fitted = true;
			} while (!Fitted && PrintFontSize > 1.0f);

		} //getFontToFit


		//================================================== printTitle ===
		public int printTitle(int currentY) {

			// Draws the title in bold two points larger than the table font. y moves by the ascent
			// to the baseline, and then by one line height so the headers start below it.
			int y = currentY;
			Font tablefont = table.getFont();

			// Sets the font for the title
			g.setFont(tablefont.deriveFont(Font.BOLD, tablefont.getSize() + 2));
			g.setColor(Color.black);

			FontMetrics metrics = g.getFontMetrics();
			int lineHeight = metrics.getHeight();
			y += g.getFontMetrics().getAscent();

			// Prints the title going to the next line
			String title = TSelveLia.this.getTitle();
			g.drawString(title, 0, y);
			y += lineHeight * 1;

			return y;
		} //printTitle


		//=============================================== printColumnHeaders ===
		public int printColumnHeaders(int currentY) {

			// The first pass finds the largest number of newline-separated lines in any header, so
			// every header uses the same block height.
			int y = currentY, j, k, maxUsedHeaderLines = 1;
			boolean overflow = false;
			TableColumn column = null;
			String headerlabel[];
			String drawthis[];

			//Prepare an array of Strings for printing, convert the headers to subStringArrays
			for (int col = 0; col < NumColumns; col++) {
				headerlabel = charutil.getSubStringArray((String) ColumnModel.getColumn(col).getHeaderValue(), '\n', true);
				if (headerlabel != null)
					maxUsedHeaderLines = Math.max(maxUsedHeaderLines, headerlabel.length);
			}
			drawthis = new String[maxUsedHeaderLines];

			// Sets the column font to print the headers
			g.setFont(table.getFont().deriveFont(Font.BOLD, PrintFontSize));
			FontMetrics metrics = g.getFontMetrics();
			int lineHeight = metrics.getHeight();
			y += metrics.getAscent();

			// Prints the row headers
			x[0] = 0;

			int col = 0;
			do {
				column = ColumnModel.getColumn(col);
				int w = (int) (column.getWidth() * FontRatio);
				// Each column is scaled by FontRatio. A column that would pass PageWidth sets
				// overflow, which stops the loop, so later headers are not drawn.
				if (x[col] + w <= PageWidth) {
					// Increases to the next column position
					if (col + 1 < NumColumns)
						x[col + 1] = x[col] + w;

					//using a subStringArray, draw multiline column headers
					//get a subStringArray of the headerlabel - if it exists
					headerlabel = charutil.getSubStringArray((String) column.getHeaderValue(), '\n', true);
					if (headerlabel != null) {

						//reverse the lines and skip empty lines on the top when drawn
						j = 0;
						// Fills the shared drawthis array so the header lines end at the bottom of
						// the block. With three lines and header "A\nB", the slots become "", "B",
						// "A" from top to bottom.
						for (k = (maxUsedHeaderLines - 1); k >= 0; k--) {
							if (j < headerlabel.length) {
								drawthis[k] = headerlabel[j];
								j++;
							} else
								drawthis[k] = "";
						}

						//draw the label
						for (k = 0; k < maxUsedHeaderLines; k++)
							g.drawString(drawthis[k], x[col], y + k * lineHeight);
					}
				} else
					overflow = true;

				col++;
				if (col < NumColumns)
					x[col] = x[col - 1] + w;

			} while (col < NumColumns && (!overflow));

			// y was the first header baseline; adding all header lines leaves it at the baseline
			// of the first data row.
			y += maxUsedHeaderLines * lineHeight;

			return y;
		} //printColumnHeaders


		//=================================================== printColums ===
		public int printColums(int currentY) {

			String PrintData;

			int y = currentY, MaxObjectsPerPage, LastObject;

			// Gives the column font to print data
			g.setFont(table.getFont().deriveFont(PrintFontSize));
			int lineHeight = g.getFontMetrics().getHeight();

			// Gets max boundaries to print
			MaxObjectsPerPage = (PageHeight - y) / (int) (lineHeight * 1.0);
			NumberOfPages = Math.max((int) Math.ceil((double) table.getRowCount() / (double) MaxObjectsPerPage), 1);
			int beginRow = pageIndex * MaxObjectsPerPage;
			LastObject = Math.min(table.getRowCount(), beginRow + MaxObjectsPerPage);

			// Prints the columns cells
			Rectangle subClip = g.getClipBounds();
			for (int i = beginRow; i < LastObject; i++) {

				//Print each row
				for (int j = 0; j < NumColumns; j++) {
					// Converts the view column to its model index, because the model is read
					// directly.
					int modelColumnIndex = table.getColumnModel().getColumn(j).getModelIndex();

					PrintData = objectutil.convertToString(tablemodel.getValueAt(i, modelColumnIndex));

					if (j < NumColumns - 1) {
						// Each cell is clipped to end 10 px before the next column's left edge so
						// long text does not overrun it. The last column uses the full clip width.
						g.setClip(0, subClip.y, x[j + 1] - 10, subClip.height);
					} else {
						g.setClip(0, subClip.y, subClip.width, subClip.height);
					}
					g.setColor(Color.black);
					g.drawString(PrintData, x[j], y);

				} //next column

				y += lineHeight;

			} //next row

			// Restores the clip saved before the rows, so the page clip set in the constructor is
			// intact afterwards.
			g.setClip(subClip);

			return y;
		} //printColums


		//=============================================== print ===
		public int print() {

			// getFontToFit must run first because the headers and rows use PrintFontSize and
			// FontRatio. The page check reads NumberOfPages as set by an earlier call's
			// printColums, and each section returns the y at which the next section starts.
			int y = 0;
			getFontToFit();

			if (pageIndex >= NumberOfPages) return Printable.NO_SUCH_PAGE;

			y = printColums(printColumnHeaders(printTitle(y)));

			return Printable.PAGE_EXISTS;
		}

	}


	////////////////////////////////////////////////////////////////////////////////
	//                            Listeners                                 //
	////////////////////////////////////////////////////////////////////////////////
	//=============================================== FilterTreeListener ===
	public class FilterTreeListener implements TreeSelectionListener {
		/**
		 * Registered on the filter tree, but the body is empty, so selections there trigger
		 * nothing from this class.
		 */
		public void valueChanged(TreeSelectionEvent e) {
		}
	}

	//=============================================== SubtotalTreeListener ===
	public class SubtotalTreeListener implements TreeSelectionListener {
		/**
		 * Registered on the subtotal tree, but the body is empty, so selections there trigger
		 * nothing from this class.
		 */
		public void valueChanged(TreeSelectionEvent e) {
		}
	}

} // TSelveLia
