/*
 * Column model whose getColumn returns null instead of delegating for an index at or past the
 * column count, and which reports that count through getTableColumnCount.
 */
package selvelia.table;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class TScrollTableColumnModel extends DefaultTableColumnModel 
{
    public synchronized TableColumn getColumn(int columnIndex) 
    {

    	if(columnIndex < tableColumns.size())
    		return super.getColumn(columnIndex);
    	return null;
    
    }
     
    public synchronized int getTableColumnCount()
    {
    	return tableColumns.size();
    }   
}
