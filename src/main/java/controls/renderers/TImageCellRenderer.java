/*
 * Renders a cell's string value as an image path. Tokens in the path are resolved, the image is
 * looked up in HashedImages or loaded and scaled to 90% of the row height, and it is shown centred
 * in a label. When bordered, the label gets a thin border coloured by selection state.
 */
package controls.renderers;

import aspect.TMainWin;

import java.awt.Component;
import java.awt.Image;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import utility.imageutil;

public class TImageCellRenderer implements TableCellRenderer 
{
	Hashtable HashedImages = new Hashtable();
	boolean IsBordered;
	Border unselectedBorder = null;
	Border selectedBorder = null;
	int RowHeight;

	public TImageCellRenderer(boolean is_bordered, int rowheight) 
	{
		IsBordered = is_bordered;
		RowHeight = rowheight;
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
	   // A non-string or null value returns null instead of a component.
	   if (value instanceof String == false)
		  return null;

	   Image i = null;
       Image image = null;
       ImageIcon icon = null;

       String path = TMainWin.Application.parse_tokens((String)value);
       boolean is_bordered = true;
	   // Unlike the other renderers, this one builds a fresh label on each call, so no state
	   // carries over between cells.
	   JLabel imagelabel = new JLabel();
	   imagelabel.setOpaque(true);
	   imagelabel.setText("");

        // GIF images are never taken from the cache
        if (!path.toUpperCase().endsWith(".GIF"))
        {
		 // The cache is keyed by the path after token parsing, and GIF paths always skip it.
		 image = (Image)HashedImages.get(path);
		 is_bordered = false;
		}
	    if (image == null)
		  image = imageutil.getScaledImage(this.getClass(), path, -1, (int)((double)table.getRowHeight()*(double)0.9));


	    if (image != null)
	    {
	     icon = new ImageIcon(image);
		 // Registering the label as observer lets it repaint as the image loads or animates.
		 icon.setImageObserver(imagelabel);
		 imagelabel.setIcon(icon);
	    }

		imagelabel.setVerticalAlignment(SwingConstants.CENTER);
		imagelabel.setHorizontalAlignment(SwingConstants.CENTER);
		if (IsBordered)
		{
			if (isSelected && !hasFocus) 
			{
				if (selectedBorder == null)
					selectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getSelectionBackground());
				imagelabel.setBorder(selectedBorder);
			} 
			else 
			{
				if (unselectedBorder == null)
					unselectedBorder = BorderFactory.createMatteBorder(1,1,1,1, table.getBackground());
				imagelabel.setBorder(unselectedBorder);
			}
		}
		return imagelabel;
	}
}
