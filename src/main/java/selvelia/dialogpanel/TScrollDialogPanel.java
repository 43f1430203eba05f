package selvelia.dialogpanel;

import aspect.Aspect;
import aspect.TMainWin;

import collections.TComboBoxColl;

import controls.TButton;
import controls.TCheckBox;
import controls.TComboBox;
import controls.TDateSpinner;
import controls.TPassword;
import controls.TSlider;
import controls.TTabbedPane;
import controls.TTextArea;
import controls.TTextField;
import controls.htmlviewer.THtmlEditorPane;
import controls.htmlviewer.THtmlViewer;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;
import drivers.aspect.TEditDialogsDriver;

import selvelia.filtertree.TScrollFilterTree;
import selvelia.filtertree.TScrollFilterTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.JTextComponent;

import resources.TActionObject;
import resources.TAppDialogsObject;
import resources.TAppDriversObject;
import resources.TAppToolbarObject;
import resources.TApplication;

import selvelia.table.TScrollTablePanel;
import selvelia.toolbar.TScrollToolbarControlInterface;

import utility.charutil;
import utility.objectutil;

/**
 * The controls of a dialog of dialogs.asp, laid out over one record of a driver.
 * Control types of the dialog rows:
 *   1 label, 2 text, 3 check box, 4 text area, 5 combo box, 6 password, 7 slider (Params "min|max"),
 *   8 html viewer, 9 table of the driver named in DriverID, 17 date, 18 whole number, 19 number,
 *   24 time, 25 date and time; buttons: 10 button, 11 first, 12 previous, 13 next, 14 last record,
 *   20 ok, 21 cancel; 29 begins a panel (PanelAlignment 6 lays it out as a row, 7 as a column, else at
 *   the rows' X and Y), 31 ends it, 33 fills space, 35 begins a tabbed pane, 44 makes the next
 *   component a tab titled by the border title, 43 ends the tabbed pane.
 * A control whose ID names a field of the driver shows and edits that field (transferValues).
 * A button returns its ActionID, or else its label, as the return value.
 */
public class TScrollDialogPanel extends JPanel implements TScrollToolbarControlInterface, HyperlinkListener
{
	private TMainWin MainWin = Aspect.MainWin;
	private TApplication Application;
	public String DialogID;
	public TAspectDriver AspectDriver = null;
	private TEditDialogsDriver EditDialogsDriver = null;
	public ArrayList arControls = new ArrayList();
	private ArrayList arResourceElements = null;
	private ArrayList arListeners = new ArrayList();
	private int RecordNumber = 0;
	private String ReturnValue = "";
	private TScrollDialogPanelControl DefaultButton = null;
	private boolean Transferring = false;

	public TScrollDialogPanel( TApplication application, TAspectDriver aspectDriver, String dialogID )
	{
		Application = application;
		AspectDriver = aspectDriver;
		DialogID = dialogID;
		arListeners.add( new TScriptDialogListener() );
	}
	public TScrollDialogPanel( TApplication application, TEditDialogsDriver editor, String dialogID )
	{
		this( application, (TAspectDriver) null, dialogID );
		EditDialogsDriver = editor;
	}
	public void setResourceElements( ArrayList resourceElements )
	{
		arResourceElements = resourceElements;
	}
	public void createPanel()
	{
		if ( arResourceElements == null )
		{
			if ( EditDialogsDriver != null )
				arResourceElements = EditDialogsDriver.getResourceElements( DialogID );
			else
				arResourceElements = Application.AppDialogs.getResourceElements( DialogID );
		}
		setLayout( null );
		ArrayList stack = new ArrayList();
		JComponent parent = this;
		String tabTitle = "";
		for ( int i = 0; i < arResourceElements.size(); i++ )
		{
			TAppDialogsObject row = (TAppDialogsObject) arResourceElements.get( i );
			JComponent comp;
			if ( row.ControlType == 31 || row.ControlType == 43 )
			{
				if ( stack.size() > 0 )
				{
					fitToChildren( parent );
					parent = (JComponent) stack.remove( stack.size() - 1 );
				}
				continue;
			}
			else if ( row.ControlType == 44 )
			{
				tabTitle = row.BorderTitleLabel[0];
				continue;
			}
			else if ( row.ControlType == 33 )
				comp = (JComponent) Box.createGlue();
			else if ( row.ControlType == 35 )
				comp = new TTabbedPane( JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT );
			else if ( row.ControlType == 29 )
				comp = createContainer( row );
			// a tree of the records of the driver named in the row, whose choice goes to the main window
			else if ( row.ControlType == 16 )
			{
				TScrollFilterTree tree = new TScrollFilterTree( new TScrollFilterTreeNode( row.ControlLabel.toString(), true ), MainWin,
						new TAspectDriver( Application.parse_tokens( row.DriverID.toString() ), 1, true, false, "" ) );
				tree.setCheckboxes( false );
				comp = new JScrollPane( tree );
			}
			else
			{
				comp = createControl( row );
				if ( comp == null )
					continue;
				TScrollDialogPanelControl control = new TScrollDialogPanelControl( arControls.size(), row, comp );
				arControls.add( control );
				listen( control );
				if ( row.ControlType == 20 && DefaultButton == null )
					DefaultButton = control;
			}
			setAppearance( comp, row );
			if ( parent instanceof JTabbedPane )
				( (JTabbedPane) parent ).addTab( tabTitle, comp );
			else
				parent.add( comp );
			place( comp, row, parent );
			if ( row.ControlType == 29 || row.ControlType == 35 )
			{
				stack.add( parent );
				parent = comp;
			}
		}
		for ( ; stack.size() > 0; parent = (JComponent) stack.remove( stack.size() - 1 ) )
			fitToChildren( parent );
		// a dialog made of one panel fills the space it is given
		if ( getComponentCount() == 1 && getComponent( 0 ) instanceof JPanel )
		{
			Component panel = getComponent( 0 );
			remove( panel );
			setLayout( new BorderLayout() );
			add( panel, BorderLayout.CENTER );
		}
		else
			fitToChildren( this );
	}
	private JComponent createContainer( TAppDialogsObject row )
	{
		JPanel panel = new JPanel();
		if ( row.PanelAlignment == 6 || row.PanelAlignment == 7 )
			panel.setLayout( new BoxLayout( panel, row.PanelAlignment == 6 ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS ) );
		else
			panel.setLayout( null );
		Border inner = createBorder( row, 0 );
		Border outer = createBorder( row, 1 );
		panel.setBorder( outer == null ? inner : inner == null ? outer : new CompoundBorder( outer, inner ) );
		return panel;
	}
	// border type 2 is space, 4 a line in the highlight colour with the border title
	private Border createBorder( TAppDialogsObject row, int i )
	{
		if ( row.BorderType[i] == 2 )
			return new EmptyBorder( row.BorderTopWidth[i], row.BorderLeftWidth[i], row.BorderBottomWidth[i], row.BorderRightWidth[i] );
		if ( row.BorderType[i] != 4 )
			return null;
		Border line = new MatteBorder( row.BorderTopWidth[i], row.BorderLeftWidth[i], row.BorderBottomWidth[i], row.BorderRightWidth[i],
									   new Color( row.BorderHighlight[i] ) );
		return row.BorderTitleLabel[i].length() > 0 ? new TitledBorder( line, row.BorderTitleLabel[i] ) : line;
	}
	private JComponent createControl( TAppDialogsObject row )
	{
		String id = row.ControlID.toString();
		TDriverStructRecord field = getField( id );
		int length = field != null && field.ArraySize > 1 ? field.ArraySize : Integer.MAX_VALUE;
		switch ( row.ControlType )
		{
			case 1:
				return new JLabel( row.ControlLabel.toString() );
			case 2:
			case 18:
			case 19:
				return new TTextField( id, length );
			case 3:
				return new TCheckBox( row.ControlID, row.ControlLabel );
			case 4:
				return new TTextArea( new JTextArea(), row.ControlID, 0, length );
			case 5:
				TComboBoxColl coll = null;
				if ( field != null && field.IsLookup )
					coll = AspectDriver.getComboBoxColl( field.FullID, field.Formula, AspectDriver.getFormulaEvaluator(), false, false, RecordNumber );
				return new TComboBox( row.ControlID, coll == null ? new TComboBoxColl( false, 0 ) : coll, field == null ? 11 : field.FieldType );
			case 6:
				return new TPassword( row.ControlID, 0, length );
			case 7:
				String[] range = charutil.getSubStringArray( row.Params, '|', true );
				if ( range != null && range.length > 1 )
					return new TSlider( id, charutil.ival( range[0] ), charutil.ival( range[1] ) );
				return new TSlider( id, 0, 100 );
			case 8:
				THtmlViewer viewer = new THtmlViewer( new THtmlEditorPane( "text/html", "" ) );
				viewer.addListener( this );
				if ( row.ControlLabel.length() > 0 )
					viewer.setText( row.ControlLabel.toString(), true, true );
				return viewer;
			case 9:
				TAppDriversObject driverObj = Application.AppDrivers.getAppDriversObject( Application.parse_tokens( row.DriverID.toString() ) );
				if ( driverObj == null )
					return null;
				TDialogTablePanel table = new TDialogTablePanel();
				table.addTablePanel( new TScrollTablePanel( MainWin, this, Application, driverObj, new TAspectDriver( Application, driverObj, 1, true, "" ) ) );
				return table;
			case 17:
				return new TDateSpinner( id, 0 );
			case 24:
				return new TDateSpinner( id, 1 );
			case 25:
				return new TDateSpinner( id, 2 );
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 20:
			case 21:
				TActionObject action = new TActionObject();
				action.setIcon( row.IconFile, "" );
				if ( row.ShowText || row.IconFile.length() == 0 )
					action.putValue( Action.NAME, row.ControlLabel.toString() );
				TButton button = new TButton( action );
				if ( row.Mnemonic != 0 )
					button.setMnemonic( row.Mnemonic );
				return button;
			default:
				return null;
		}
	}
	private void setAppearance( JComponent comp, TAppDialogsObject row )
	{
		if ( row.Tip.length() > 0 )
			comp.setToolTipText( row.Tip );
		if ( row.FontSize > 0 )
			comp.setFont( new Font( row.FontName.length() > 0 && !row.FontName.equals( "0" ) ? row.FontName : comp.getFont().getName(), row.FontStyle, row.FontSize ) );
		if ( row.FontColor != 0 )
			comp.setForeground( new Color( row.FontColor ) );
		if ( row.OverrideBackgroundColor )
			comp.setBackground( new Color( row.BackgroundColor ) );
		if ( row.Transparent )
			comp.setOpaque( false );
		if ( row.ReadOnly )
			comp.setEnabled( false );
	}
	private void place( JComponent comp, TAppDialogsObject row, JComponent parent )
	{
		Dimension size = comp.getPreferredSize();
		if ( row.ControlW > 0 || row.ControlH > 0 )
		{
			size = new Dimension( row.ControlW > 0 ? row.ControlW : size.width, row.ControlH > 0 ? row.ControlH : size.height );
			comp.setPreferredSize( size );
		}
		if ( row.MinimumWidth > 0 || row.MinimumHeight > 0 )
			comp.setMinimumSize( new Dimension( row.MinimumWidth, row.MinimumHeight ) );
		if ( row.MaximumWidth > 0 || row.MaximumHeight > 0 )
			comp.setMaximumSize( new Dimension( row.MaximumWidth > 0 ? row.MaximumWidth : Integer.MAX_VALUE,
												row.MaximumHeight > 0 ? row.MaximumHeight : Integer.MAX_VALUE ) );
		comp.setAlignmentX( Component.LEFT_ALIGNMENT );
		if ( parent.getLayout() == null )
			comp.setBounds( row.ControlX, row.ControlY, size.width, size.height );
	}
	// a container that places its children at their positions is as large as they reach
	private static void fitToChildren( JComponent c )
	{
		if ( c.getLayout() != null || c.isPreferredSizeSet() )
			return;
		int width = 0;
		int height = 0;
		for ( int i = 0; i < c.getComponentCount(); i++ )
		{
			width = Math.max( width, c.getComponent( i ).getX() + c.getComponent( i ).getWidth() );
			height = Math.max( height, c.getComponent( i ).getY() + c.getComponent( i ).getHeight() );
		}
		Insets insets = c.getInsets();
		c.setPreferredSize( new Dimension( width + insets.left + insets.right, height + insets.top + insets.bottom ) );
	}
	private void listen( TScrollDialogPanelControl control )
	{
		TControlListener listener = new TControlListener( control );
		JComponent c = control.ControlObj;
		c.addFocusListener( listener );
		if ( c instanceof AbstractButton )
		{
			( (AbstractButton) c ).addActionListener( listener );
			( (AbstractButton) c ).addItemListener( listener );
		}
		else if ( c instanceof JTextField )
			( (JTextField) c ).addActionListener( listener );
		else if ( c instanceof JComboBox )
		{
			( (JComboBox) c ).addActionListener( listener );
			( (JComboBox) c ).addItemListener( listener );
		}
		else if ( c instanceof JSlider )
			( (JSlider) c ).addChangeListener( listener );
		else if ( c instanceof JSpinner )
		{
			( (JSpinner) c ).addChangeListener( listener );
			( (TDateSpinner) c ).getTextField().addFocusListener( listener );
		}
		else if ( c instanceof TTextArea )
			( (TTextArea) c ).textArea.addFocusListener( listener );
		else if ( c instanceof TDialogTablePanel )
		{
			( (TDialogTablePanel) c ).Table.getModel().addTableModelListener( listener );
			( (TDialogTablePanel) c ).Table.getSelectionModel().addListSelectionListener( listener );
		}
	}
	private class TControlListener implements ActionListener, ItemListener, FocusListener, ChangeListener, TableModelListener, ListSelectionListener
	{
		private TScrollDialogPanelControl Control;

		TControlListener( TScrollDialogPanelControl control )
		{
			Control = control;
		}
		public void actionPerformed( ActionEvent e )
		{
			fireEvent( Control, 0, e );
			if ( Control.ControlObj instanceof TButton )
				buttonPressed( Control );
		}
		public void tableChanged( TableModelEvent e )
		{
			fireEvent( Control, 1, e );
		}
		public void focusGained( FocusEvent e )
		{
			fireEvent( Control, 2, e );
		}
		public void focusLost( FocusEvent e )
		{
			fireEvent( Control, 3, e );
		}
		public void stateChanged( ChangeEvent e )
		{
			fireEvent( Control, 4, e );
		}
		public void valueChanged( ListSelectionEvent e )
		{
			fireEvent( Control, 6, e );
		}
		public void itemStateChanged( ItemEvent e )
		{
			fireEvent( Control, 7, e );
		}
	}
	public void hyperlinkUpdate( HyperlinkEvent e )
	{
		for ( int i = 0; i < arControls.size(); i++ )
		{
			TScrollDialogPanelControl control = (TScrollDialogPanelControl) arControls.get( i );
			if ( control.ControlObj instanceof THtmlViewer && ( (THtmlViewer) control.ControlObj ).getEditorPane() == e.getSource() )
				fireEvent( control, 10, e );
		}
	}
	private void fireEvent( TScrollDialogPanelControl control, int eventType, EventObject e )
	{
		if ( Transferring )
			return;
		TScrollDialogPanelEvent event = new TScrollDialogPanelEvent( this, control, eventType, e );
		for ( int i = 0; i < arListeners.size(); i++ )
			( (TScrollDialogPanelListenerInterface) arListeners.get( i ) ).scrollDialogPanelEventOccurred( event );
	}
	private static boolean hasActionID( TAppDialogsObject row )
	{
		return row.ActionID.length() > 0 && !row.ActionID.equals( "0" );
	}
	private static String getButtonValue( TScrollDialogPanelControl control )
	{
		TAppDialogsObject row = control.AppDialogsObject;
		return hasActionID( row ) ? row.ActionID : row.ControlLabel.toString();
	}
	private void buttonPressed( TScrollDialogPanelControl control )
	{
		TAppDialogsObject row = control.AppDialogsObject;
		if ( AspectDriver != null && row.DraroTia.length() > 0 && !row.DraroTia.equals( "0" ) )
			AspectDriver.executeDriverCommand( this, row.DraroTia, row.DraroTiaParams );
		if ( row.ControlType == 20 )
			close( 8, control, getButtonValue( control ) );
		else if ( row.ControlType == 21 )
			close( 9, control, getButtonValue( control ) );
		else if ( row.ControlType == 10 && ( row.CloseOnAction || hasActionID( row ) ) )
			close( -1, control, getButtonValue( control ) );
		for ( int i = 0; i < arListeners.size() && row.ControlType >= 11 && row.ControlType <= 14; i++ )
		{
			TScrollDialogPanelListenerInterface listener = (TScrollDialogPanelListenerInterface) arListeners.get( i );
			if ( row.ControlType == 11 )
				listener.firstRecord();
			else if ( row.ControlType == 12 )
				listener.previousRecord();
			else if ( row.ControlType == 13 )
				listener.nextRecord();
			else
				listener.lastRecord();
		}
	}
	/** Ok (8) writes the controls to the record, Cancel (9) leaves it; the listeners then close or route the return value. */
	private void close( int eventType, TScrollDialogPanelControl control, String returnValue )
	{
		ReturnValue = returnValue;
		if ( eventType == 8 )
			transferValues( RecordNumber, 1 );
		if ( eventType >= 0 )
			fireEvent( control, eventType, null );
		for ( int i = 0; i < arListeners.size(); i++ )
		{
			TScrollDialogPanelListenerInterface listener = (TScrollDialogPanelListenerInterface) arListeners.get( i );
			if ( eventType == 8 )
				listener.ok();
			else if ( eventType == 9 )
				listener.cancel();
			else
				listener.close( returnValue );
		}
	}
	public void Ok()
	{
		close( 8, DefaultButton, DefaultButton == null ? "ok" : getButtonValue( DefaultButton ) );
	}
	public void Cancel()
	{
		close( 9, null, "cancel" );
	}
	private TDriverStructRecord getField( String id )
	{
		return AspectDriver == null ? null : AspectDriver.getDriverStruct().getField( id );
	}
	/** 0 puts the fields of the record into the controls, 1 puts the edited controls into the record */
	public void transferValues( int record, int direction )
	{
		RecordNumber = record;
		for ( int i = 0; i < arListeners.size(); i++ )
			( (TScrollDialogPanelListenerInterface) arListeners.get( i ) ).beginTransferValues( this, direction );
		Transferring = true;
		for ( int i = 0; i < arControls.size(); i++ )
		{
			TScrollDialogPanelControl control = (TScrollDialogPanelControl) arControls.get( i );
			TDriverStructRecord field = getField( control.ControlID );
			if ( field == null )
				continue;
			Object value = AspectDriver.getField( field, record );
			if ( direction == 0 )
				setControlValue( control.ControlObj, field, value );
			else if ( !control.AppDialogsObject.ReadOnly && !field.IsCalculated )
			{
				Object newValue = getControlValue( control.ControlObj, field );
				if ( newValue != null && !newValue.equals( value ) )
					AspectDriver.putField( field, record, newValue );
			}
		}
		Transferring = false;
		for ( int i = 0; i < arListeners.size(); i++ )
			( (TScrollDialogPanelListenerInterface) arListeners.get( i ) ).endTransferValues( this, direction );
	}
	private void setControlValue( JComponent c, TDriverStructRecord field, Object value )
	{
		String text = objectutil.convertFieldTypeToString( field.FieldType, value );
		if ( c instanceof TCheckBox )
			( (TCheckBox) c ).setSelected( value instanceof Boolean && ( (Boolean) value ).booleanValue() );
		else if ( c instanceof TComboBox )
			( (TComboBox) c ).setComboBoxSelection( value );
		else if ( c instanceof TDateSpinner )
		{
			if ( value instanceof Date )
				( (TDateSpinner) c ).setValue( value );
		}
		else if ( c instanceof TSlider )
			( (TSlider) c ).setValue( charutil.ival( text ) );
		else if ( c instanceof JTextComponent )
			( (JTextComponent) c ).setText( text );
		else if ( c instanceof TTextArea )
			( (TTextArea) c ).setText( text );
		else if ( c instanceof THtmlViewer )
			( (THtmlViewer) c ).setText( text, true, false );
	}
	private Object getControlValue( JComponent c, TDriverStructRecord field )
	{
		String text;
		if ( c instanceof TCheckBox )
			return Boolean.valueOf( ( (TCheckBox) c ).isChecked() );
		else if ( c instanceof TComboBox )
			return ( (TComboBox) c ).getSelectedKey();
		else if ( c instanceof TDateSpinner )
			return ( (TDateSpinner) c ).getValue();
		else if ( c instanceof TSlider )
			text = Integer.toString( ( (TSlider) c ).getValue() );
		else if ( c instanceof JPasswordField )
			text = new String( ( (JPasswordField) c ).getPassword() );
		else if ( c instanceof JTextComponent )
			text = ( (JTextComponent) c ).getText();
		else if ( c instanceof TTextArea )
			text = ( (TTextArea) c ).getText();
		else
			return null;
		return objectutil.convertStringToFieldType( field.FieldType, text, AspectDriver.getAbsoluteDiskIndex( RecordNumber ) );
	}
	public int getRecordNumber()
	{
		return RecordNumber;
	}
	public String getReturnValue()
	{
		return ReturnValue;
	}
	public String getTitleStr()
	{
		if ( arResourceElements == null || arResourceElements.size() == 0 )
			return "";
		return ( (TAppDialogsObject) arResourceElements.get( 0 ) ).Description.toString();
	}
	public TButton getDefaultButton()
	{
		return DefaultButton == null ? null : (TButton) DefaultButton.ControlObj;
	}
	/** the first control that takes input */
	public JComponent getDefaultFocus()
	{
		for ( int i = 0; i < arControls.size(); i++ )
		{
			JComponent c = ( (TScrollDialogPanelControl) arControls.get( i ) ).ControlObj;
			if ( !( c instanceof JLabel || c instanceof TButton || c instanceof THtmlViewer || c instanceof TDialogTablePanel ) )
				return c;
		}
		return null;
	}
	public TAspectDriver getAspectDriver()
	{
		return AspectDriver;
	}
	public TScrollDialogPanelControl getControlWithId( String id )
	{
		int i = getControlWithId( id, 0 );
		return i < 0 ? null : (TScrollDialogPanelControl) arControls.get( i );
	}
	/** the index in arControls of the next control with the ID, from the index on; -1 if none */
	public int getControlWithId( String id, int from )
	{
		for ( int i = from; i < arControls.size(); i++ )
			if ( ( (TScrollDialogPanelControl) arControls.get( i ) ).ControlID.equalsIgnoreCase( id ) )
				return i;
		return -1;
	}
	public TScrollTablePanel getTablePanelWithDriverID( String driverID )
	{
		for ( int i = 0; i < arControls.size(); i++ )
		{
			JComponent c = ( (TScrollDialogPanelControl) arControls.get( i ) ).ControlObj;
			if ( c instanceof TDialogTablePanel && ( (TDialogTablePanel) c ).AspectDriver.getDriverID().equalsIgnoreCase( driverID ) )
				return ( (TDialogTablePanel) c ).TablePanel;
		}
		return null;
	}
	public void addScrollDialogPanelListener( TScrollDialogPanelListenerInterface listener )
	{
		if ( !arListeners.contains( listener ) )
			arListeners.add( listener );
	}
	public void addScrollDialogPanelListener( String className )
	{
		try
		{
			addScrollDialogPanelListener( (TScrollDialogPanelListenerInterface) Class.forName( className ).newInstance() );
		}
		catch ( Exception e )
		{
			MainWin.appendToLog( "TScrollDialogPanel", "addScrollDialogPanelListener", Thread.currentThread(), e, 4, "Cannot create the dialog listener " + className );
		}
	}
	public void dispose()
	{
		for ( int i = 0; i < arControls.size(); i++ )
		{
			JComponent c = ( (TScrollDialogPanelControl) arControls.get( i ) ).ControlObj;
			if ( c instanceof TDialogTablePanel )
			{
				( (TDialogTablePanel) c ).dispose();
				( (TDialogTablePanel) c ).AspectDriver.dispose();
			}
		}
		arListeners.clear();
		removeAll();
	}

	// TScrollToolbarControlInterface: a dialog panel on a toolbar follows no token of its own
	public boolean isTokenControl()
	{
		return false;
	}
	public void update( String strTokenID, String strTokenValue )
	{
	}
	public String getTokenID()
	{
		return "";
	}
	public String getControlValue()
	{
		return "";
	}
	public TAppToolbarObject getAppToolbarObject()
	{
		return null;
	}
}
