/*
 * Renders each table header cell as a vertical list of one-line labels, splitting the column title
 * on newlines and padding it at the top so every header has the model's LinesInHeader lines.
 * Colours and font come from the driver's active table settings, read once in the constructor. Per
 * cell it sets a tooltip, picks the alignment from the column's value class, builds the labels and
 * puts any sort arrow on the bottom one; the inner list renderer then copies each label into one
 * shared JLabel when the list paints.
 */
package selvelia.table;

import drivers.aspect.TAspectDriver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import resources.TAppTablesObject;

import utility.charutil;
import utility.objectutil;

public class TScrollTableHeaderRenderer extends JList implements TableCellRenderer 
{
    private TableHeaderListRenderer renderer;
    private TScrollTable ScrollTable;
    private TScrollTableModel ScrollTableModel;
    private TableColumnModel ColumnModel;
    private TAspectDriver AspectDriver;
    private TAppTablesObject AppTablesObj;
    private Color ColorHeaderBackground;
    private Color ColorHeaderForeground;
    
    public TScrollTableHeaderRenderer(JTable Table) 
    {
        super();

        ScrollTable = (TScrollTable) Table;

        ScrollTableModel = (TScrollTableModel) Table.getModel(); 
        
        // The column model is taken from the table's current header, so the table must already
        // have one when this renderer is built.
        ColumnModel = ScrollTable.getTableHeader().getColumnModel();
    	
        AspectDriver = ScrollTableModel.AspectDriver;
		AppTablesObj = AspectDriver.AspectDriverFilter.ActiveAppTablesObj;

		// The settings hold colours as packed RGB integers, which Color(int) unpacks as fully
		// opaque.
		ColorHeaderBackground = new Color(AppTablesObj.TableHeaderBackground);
		ColorHeaderForeground = new Color(AppTablesObj.TableHeaderForeground);		

		setForeground(ColorHeaderForeground);
		setBackground(ColorHeaderBackground);
		setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
				        
        renderer = new TableHeaderListRenderer();
        renderer.setForeground(ColorHeaderForeground);
        renderer.setBackground(ColorHeaderBackground);

		objectutil.setFont(this, AppTablesObj.TableHeaderFontName, AppTablesObj.TableHeaderFontSize, AppTablesObj.TableHeaderFontStyle);

        setCellRenderer(renderer);
       
    }
    
    /**
     * Keeps the shared cell renderer's opacity in step with the list; renderer is null until the
     * constructor assigns it, so earlier calls reach only the list.
     */
    public synchronized void setOpaque(boolean Opaque)
    {
        super.setOpaque(Opaque);
 
        if (renderer != null)
                renderer.setOpaque(Opaque);
        
    }
 
    /**
     * A direction of 0 gives no icon, -1 a descending arrow and any other value an ascending one,
     * always at priority 1.
     */
    protected synchronized Icon getHeaderRendererIcon(int column, int size) 
    {
		int direction = AspectDriver.getSortDirection(column);
	
		// 0 = not sorted, -1 = descending
		if (direction == 0)
			return null;
		
        Arrow TmpValue = new TScrollTableHeaderRenderer.Arrow(direction == -1, size, 1);
			
        return TmpValue;
    }
    
    public synchronized Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int arg4, int column) 
    {
    	JLabel[] labelarray = new JLabel[ScrollTableModel.LinesInHeader];
        StringBuilder dummy = new StringBuilder();
        int RC;
        int LeadingLines = 0;
        int Lines2Tab = 0;
  		    	    	
    	// Notes are looked up by model column so the tooltip follows the field after columns are
    	// moved; blank notes fall back to the header text, which must then be a String.
    	String ToolTipText = AspectDriver.getFieldNotes(table.convertColumnIndexToModel(column));
    	
    	if (ToolTipText.trim().length() == 0)
    		ToolTipText = (String) value;
    	  	
    	setToolTipText(charutil.wrapAsHtml(ToolTipText));
    	
		Class ColumnClass = ScrollTableModel.getColumnClass(table.convertColumnIndexToModel(column));
		
		// String-valued columns get left-aligned headers; all others, including columns whose
		// class is null, are centred.
		if (ColumnClass != null && ColumnClass.getName().equals("java.lang.String"))  
			renderer.setHorizontalAlignment(SwingConstants.LEFT);		
		else
			renderer.setHorizontalAlignment(SwingConstants.CENTER);		

		if (value == null)
			dummy = new StringBuilder("");
		else
			dummy = new StringBuilder(value.toString());
		
        // If a title splits into two pieces under LinesInHeader 3, the loops below give labels "
        // ", first piece, second piece, so the text sits on the bottom lines.
        String[] TokenizedString = charutil.getSubStringArray(dummy, '\n',true);
        
    	if (TokenizedString == null)
    	{
    		TokenizedString = new String[1];
    		TokenizedString[0] = "Unlabelled";
    	}

        for (int i = 0;i<ScrollTableModel.LinesInHeader - TokenizedString.length;i++)
        	labelarray[i] = new JLabel(" ");
        
        RC = ScrollTableModel.LinesInHeader - TokenizedString.length;
 
        for(int j=0; j < TokenizedString.length;j++)
        {
        	if (TokenizedString[j].length() == 0)
        	{
        		labelarray[RC]= new JLabel(" ");
            }
        	else
        		labelarray[RC]= new JLabel(TokenizedString[j]);

        	// Labels copy the list's opacity, which the list renderer also reads for each line.
        	labelarray[RC].setOpaque(isOpaque());
        	   
        	RC = RC + 1;
        }

        if (column >= 0) 
        {
        	int CurrentIdx = table.convertColumnIndexToModel(column);
            // The arrow goes on the bottom line, sized to that label's font size.
            labelarray[ScrollTableModel.LinesInHeader - 1].setIcon(getHeaderRendererIcon(CurrentIdx, labelarray[ScrollTableModel.LinesInHeader - 1].getFont().getSize()));
        }
 
        // The list's data is replaced with this header's labels and the list itself is returned,
        // so one component serves every header cell.
        setListData(labelarray);
        
        return this;
        
    }
    
 
    private class Arrow implements Icon 
    {
        private boolean descending;
        private int size;
        private int priority;
 
        public Arrow(boolean descending, int size, int priority) 
        {
            this.descending = descending;
            this.size = size;
            this.priority = priority;
        }
 
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) 
        {
            // Colours come from the component being painted, or gray when there is none, giving a
            // bevelled look with darker and brighter edges.
            Color color = c == null ? Color.GRAY : c.getBackground();
            // In a compound sort, make each succesive triangle 20%
            // smaller than the previous one.
            int dx = (int)(size/2*Math.pow(0.8, priority));
            // With size 12 and priority 1, size/2 is 6, times 0.8 is 4.8, truncated to 4, so dy is
            // 4 when descending and -4 when ascending.
            int dy = descending ? dx : -dx;

            // Align icon (roughly) with font baseline.
            y = y + 5*size/6 + (descending ? -dy : 0);
            // The apex is drawn at (dx/2, dy) against a base from 0 to dx, so a positive dy points
            // the arrow down; each diagonal is drawn twice, one pixel apart in the direction of
            // shift, to thicken it.
            int shift = descending ? 1 : -1;
            g.translate(x, y);
 
            // Right diagonal.
            g.setColor(color.darker());
            g.drawLine(dx/2, dy, 0, 0);
            g.drawLine(dx/2, dy + shift, 0, shift);
 
            // Left diagonal.
            g.setColor(color.brighter());
            g.drawLine(dx/2, dy, dx, 0);
            g.drawLine(dx/2, dy + shift, dx, shift);
 
            // Horizontal line.
            if (descending) 
                g.setColor(color.darker().darker());
            else 
                g.setColor(color.brighter().brighter());
            
            g.drawLine(dx, 0, 0, 0);
 
            g.setColor(color);
            // Undoing the translate leaves the caller's Graphics origin unchanged.
            g.translate(-x, -y);
            
        }
 
        public synchronized int getIconWidth() 
        {
                return size;
        }
 
        public synchronized int getIconHeight() 
        {
                return size;
        }
    }   
    
    /**
     * List values are the JLabels built for the header; their text and icon are copied into this
     * one label, text left of the icon and in the list's font, and a null value paints a blank
     * line.
     */
    class TableHeaderListRenderer extends JLabel implements ListCellRenderer 
    {
        public synchronized Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
        	JLabel label = (JLabel) value;

        	if (label != null)
        	{
	        	setText(label.getText());
	        	
	        	setIcon(label.getIcon());
	        	
	        	setHorizontalTextPosition(LEFT);
	        	
	        	setFont(list.getFont());
            }
            
        	else
	        	setText(" ");
            
        	setOpaque(TScrollTableHeaderRenderer.this.isOpaque());

	        return this;     
        }
    }
}
