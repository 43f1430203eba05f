/*
 * Table header for a TScrollTable that paints its cells with a TScrollTableHeaderRenderer and
 * turns single left clicks on a column into calls on the table's aspect driver. The constructor
 * takes the model and driver from the table, so the table must already hold a TScrollTableModel. A
 * click first asks the driver whether the column changed, rebuilding the table structure if so,
 * then adds a sort option when the active table settings allow sorting.
 */
package selvelia.table;

import drivers.aspect.TAspectDriver;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class TScrollTableHeader extends JTableHeader 
{
    TScrollTableModel ScrollTableModel;
    TScrollTable ScrollTable;
    TAspectDriver AspectDriver;
    
    public TScrollTableHeader(TableColumnModel TheColumnModel, TScrollTable sTable) 
    {
	    super(TheColumnModel);
	
		 		ScrollTableModel = (TScrollTableModel) sTable.getModel();
		 		ScrollTable = sTable;
		 		AspectDriver = ScrollTableModel.AspectDriver;
		  		setDefaultRenderer(new TScrollTableHeaderRenderer(sTable));
		
		 		addMouseListener(new MouseHandler());   
    }
    
    public void paint(Graphics TheGraphics)
    {
    	super.paint(TheGraphics);
    	
	}       


    private class MouseHandler extends MouseAdapter 
    {
    		    	
	    public void mouseClicked(MouseEvent TheMouseEvent) 
      	{
		    if (TheMouseEvent.getButton()==MouseEvent.BUTTON1 && TheMouseEvent.getClickCount() == 1) 
		    {
			    // Table Header has been clicked.
			    
			    TableColumnModel columnModel = ((JTableHeader)TheMouseEvent.getSource()).getColumnModel();
          		
	      		int viewColumn = columnModel.getColumnIndexAtX(TheMouseEvent.getX());
        		// A click right of the last column gives view index -1, which stays -1 so nothing
        		// happens; any other view index is mapped to its model column, so reordered
        		// columns still reach the right field.
        		int column = viewColumn >= 0 ? columnModel.getColumn(viewColumn).getModelIndex() : -1;
        			
        		if (column >= 0) 
        		{
        			if (AspectDriver.mouseClickedOnTableHeader(column, true) > 0)
        			{
	        			// A positive driver result means the columns changed, so editors are
	        			// rebuilt along with the structure.
	        			ScrollTable.InitializeEditors = true;
       	 	    		ScrollTableModel.fireTableStructureChanged();
            		}
        			

        			if (AspectDriver.getAppTablesObject().CanSort)
        				AspectDriver.addSortOption(column, !TheMouseEvent.isControlDown());
        		}	        	     	           	
	        }
	    }
	}        
}
