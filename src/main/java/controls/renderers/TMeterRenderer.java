/*
 * A progress bar that serves as its own table cell renderer. Each call sets the border and colours
 * from the selection state, converts a numeric cell value to int and shows it, then returns
 * itself. The percentage string is always painted.
 */
package controls.renderers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class TMeterRenderer extends JProgressBar implements TableCellRenderer 
{
	Border unselectedBorder = null;
	Border selectedBorder = null;
   boolean isBordered = true;


   public TMeterRenderer(boolean show_text, int min, int max)
   {
    // The range is fixed at construction, and JProgressBar's model clamps values to it: with
    // 0..100, a value of 150 shows as 100.
    super(min, max);
    setIndeterminate(false);
    // show_text only affects border painting; string painting is turned on whatever it is.
    if (show_text)
      setBorderPainted(true);
    setStringPainted(true);
  }


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
        // isBordered starts true and nothing in this class changes it, so this branch always runs.
        if (isBordered) 
        {
            if (isSelected && !hasFocus) 
            {
                if (selectedBorder == null)
                    selectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getSelectionBackground());
                setBorder(selectedBorder);
				setBackground(table.getSelectionBackground());
				// The foreground is blue whether or not the cell is selected; only the border and
				// background change.
				setForeground(Color.blue);
            } 
			else 
            {
                if (unselectedBorder == null)
                    unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getBackground());
                setBorder(unselectedBorder);
				setBackground(table.getBackground());
				setForeground(Color.blue);
            }
        }

		// Null or non-numeric values show as 0. Double is truncated toward zero (42.9 becomes 42),
		// and a Long outside the int range wraps through intValue.
		int v=0;
		if (value instanceof Double)
			v = ((Double)value).intValue();
		if (value instanceof Integer)
			v = ((Integer)value).intValue();
		if (value instanceof Short)
			v = ((Short)value).intValue();
		if (value instanceof Long)
			v = ((Long)value).intValue();
		if (value instanceof Byte)
			v = ((Byte)value).intValue();
		setValue(v);

	   return this;
	}

  @Override
	public void setBounds(int x, int y, int width, int height) 
	{
		super.setBounds(x, y, width, height);
	}
}
