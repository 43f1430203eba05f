/*
 * Formats numeric table cells into one shared JLabel, which is reset, filled and returned for
 * every cell painted. The format pattern and fraction digits are set through the setters before
 * painting, and zero values can be blanked. Alignment, an optional icon and the text-to-icon
 * placement come from the column's TDriverStructRecord, fetched from the aspect driver. The icon
 * name is evaluated as a per-row formula, token-parsed and scaled to the row height. Cell borders
 * are built from the table's colors on first use and then cached.
 */
package controls.renderers;

import aspect.TMainWin;

import drivers.aspect.TAspectDriver;
import drivers.aspect.TDriverStructRecord;

import java.awt.Component;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import selvelia.table.TScrollTable;

import utility.TFormulaEvaluator;
import utility.imageutil;

public class TNumberRenderer extends JFormattedTextField implements TableCellRenderer 
	{
	/**
	 * Shared by every cell, so every property a previous cell may have set is reset at the top of
	 * getTableCellRendererComponent.
	 */
	JLabel			 label			     = null;
	TAspectDriver   AspectDriver	    ;
	/**
	 * Starts as the default-locale format from NumberFormat.getInstance(), until the pattern or
	 * digit setters change it.
	 */
	NumberFormat	numberFormat	     = null;
	Border			unselectedBorder    = null;
	Border			selectedBorder      = null;
	boolean			isBordered		    = true;
	
	/**
	 * When true, a cell whose numeric value equals zero shows empty text instead of the formatted
	 * zero.
	 */
	boolean			SuppressZeros	    = false;
	
	/**
     * Creates a TNumberRenderer object.
     */
    public TNumberRenderer(boolean isBordered,TAspectDriver aspectdriver) 
		{
        super();
        this.isBordered=isBordered;
        this.AspectDriver=aspectdriver;
        label=new JLabel();
        label.setHorizontalAlignment(JLabel.RIGHT);
        label.setOpaque(true);
        numberFormat = NumberFormat.getInstance();
		}
    public void applyPattern(String p) 
		{
		// The pattern is applied only when the format is a DecimalFormat; for any other
		// NumberFormat subclass the call does nothing.
		if (numberFormat instanceof DecimalFormat) ((DecimalFormat)numberFormat).applyPattern(p);
		}
	public void setMinimumFractionDigits(int p) 
		{
		numberFormat.setMinimumFractionDigits(p);
		}
	public void setMaximumFractionDigits(int p) 
		{
		numberFormat.setMaximumFractionDigits(p);
		}
	public void setSuppressZeros(boolean newSuppressZeros) {SuppressZeros=newSuppressZeros;}
    /**
     * The table must be a TScrollTable, because its selection and background colors are read
     * through a cast. The column index passed in is used as given for the record lookup.
     */
    public java.awt.Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected, boolean hasFocus,int row,int column) 
		{
		boolean iszero=false;
		// reset label
		label.setText("");
		label.setHorizontalAlignment(JLabel.LEFT);
		label.setVerticalAlignment(JLabel.CENTER);
		label.setOpaque(true);
		if (isSelected) label.setBackground(((TScrollTable)table).colorSelectionBackground);
		else label.setBackground(((TScrollTable)table).colorTableBackground);
		label.setIcon(null);

		// get record
		TDriverStructRecord dsr = AspectDriver.getDriverStructRecord(column);
		// With no record for the column, the label stays blank, showing only its background and
		// the border.
		if (dsr!=null) 
			{
			TFormulaEvaluator fe = AspectDriver.getFormulaEvaluator();
			
			// Each boxed type is formatted and padded with two trailing spaces. In an English
			// locale, an Integer 1234 becomes "1,234  ". Byte and Short go through the long
			// overload. Any other value, including null or a String, leaves the text empty.
			if (value instanceof java.lang.Double) {label.setText(numberFormat.format(((Double)value).doubleValue())+"  ");iszero=((Double)value).doubleValue()==0; }
			else if (value instanceof java.lang.Float) {label.setText(numberFormat.format(((Float)value).doubleValue())+"  ");iszero=((Float)value).doubleValue()==0; }
			else if (value instanceof java.lang.Byte ) {label.setText(numberFormat.format(((Byte)value ).byteValue()) +"  ");iszero=((Byte)value ).byteValue()==0; }
			else if (value instanceof java.lang.Short) {label.setText(numberFormat.format(((Short)value).shortValue())+"  ");iszero=((Short)value).shortValue()==0; }
			else if (value instanceof java.lang.Integer) {label.setText(numberFormat.format(((Integer)value).intValue())+"  ");iszero=((Integer)value).intValue()==0; }
			else if (value instanceof java.lang.Long) {label.setText(numberFormat.format(((Long)value).longValue())+"  ");iszero=((Long)value).longValue()==0; }
			else 
				{
				label.setText("");
				}
			// Double -0.0 also compares equal to 0, so it is blanked as well when suppression is
			// on.
			if (iszero && SuppressZeros) 
				{
				label.setText("");
				}
			
			// horizontal label
			switch(dsr.RendererHorzLabelPosition) 
				{
				// Auto falls through to right alignment, so numbers line up on their last digit.
				case 0 : // Auto
				case 2 : label.setHorizontalAlignment(JLabel.RIGHT) ; break; // Right
				case 1 : label.setHorizontalAlignment(JLabel.LEFT) ; break; // Left
				case 3 : label.setHorizontalAlignment(JLabel.CENTER); break; // Center
				case 4 : label.setHorizontalAlignment(JLabel.LEADING); break; // Leading
				case 5 : label.setHorizontalAlignment(JLabel.TRAILING); break; // Tailing
				default: break;
				}
			// vertical label
			switch(dsr.RendererVertLabelPosition) 
				{
				// Auto falls through to vertical centering.
				case 0 : // Auto
				case 3 : label.setVerticalAlignment(JLabel.CENTER); break; // Center
				case 1 : label.setVerticalAlignment(JLabel.TOP); break; // Top
				case 2 : label.setVerticalAlignment(JLabel.BOTTOM); break; // Bottom
				default: break;
				}
			
			// Icon
			if (dsr.RendererIcon!=null && dsr.RendererIcon.length()>0) 
				{
				// get name of icon field
				Image img=null;
				// The icon formula is evaluated against the row's absolute disk index and the view
				// row.
				Object val=fe.getFormulaValue(dsr.RendererIcon,AspectDriver.getAbsoluteDiskIndex(row),row);
				if (val!=null) 
					{
					String filtered=TMainWin.Application.parse_tokens(TFormulaEvaluator.convertToString(val));
					// A width of -1 is passed with a height of 95% of the row height. For a
					// 20-pixel row, the image is 19 pixels high.
					img=imageutil.getScaledImage(getClass(),filtered,-1,(int)(table.getRowHeight()*0.95));
					}
				if (img!=null) 
					{
					ImageIcon ii=new ImageIcon(img);
					if (ii!=null) 
						{
						label.setIcon(ii);
						ii.setImageObserver(label);
						}
					}
				// Codes give the icon's side, so the text goes to the opposite side. Code 1 (icon
				// left) puts the text RIGHT, and code 4 (icon leading) puts the text TRAILING.
				switch(dsr.RendererHorzIconPosition) 
					{
					case 0 : // Auto
					case 1 : label.setHorizontalTextPosition(JLabel.RIGHT); break; // Left
					case 2 : label.setHorizontalTextPosition(JLabel.LEFT); break; // Right
					case 3 : label.setHorizontalTextPosition(JLabel.CENTER); break; // Center
					case 4 : label.setHorizontalTextPosition(JLabel.TRAILING); break; // Leading
					case 5 : label.setHorizontalTextPosition(JLabel.LEADING); break; // Tailing
					default : 
					}
				// vertical alignment
				switch(dsr.RendererVertIconPosition) 
					{
					case 0 : // Auto
					case 3 : label.setVerticalTextPosition(JLabel.CENTER); break; // Center
					// An icon at the top (1) means the text sits BOTTOM, below it; code 2 is the
					// reverse.
					case 1 : label.setVerticalTextPosition(JLabel.BOTTOM); break; // Top
					case 2 : label.setVerticalTextPosition(JLabel.TOP); break; // Bottom
					default : 
					}
				}
			
			} // if (dsr!=null) {
		
   	   	// Set border
    	if (isBordered) 
    		{
    		// Only selected cells without focus get the selection-colored border; focused or
    		// unselected cells get the background-colored one. Each border takes the table's
    		// colors from the first time it is created.
    		if (isSelected && !hasFocus) 
    			{
    			if (selectedBorder == null) 
    				{
    				selectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getSelectionBackground());
    				}
    			label.setBorder(selectedBorder);
    			} 
    		else 
    			{
    			if (unselectedBorder == null) 
    				{
    				unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1,table.getBackground());
    				}
    			label.setBorder(unselectedBorder);
    			}
    		}
        return label;
		}
	}
