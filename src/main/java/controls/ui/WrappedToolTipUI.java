package controls.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.plaf.basic.BasicToolTipUI;
import javax.swing.text.View;

public class WrappedToolTipUI extends BasicToolTipUI implements Serializable{
    protected static WrappedToolTipUI sharedInstance_ = new WrappedToolTipUI();

    protected int maxWidth_ = 50;
    private int border_ = 10;


    /**
     *  ComponentUI interface implementation
     **/
    public static ComponentUI createUI(JComponent c) {
        return sharedInstance_;
    }

    public Dimension getPreferredSize(JComponent c) {

        Dimension prefSize  = new Dimension();
        String sTipText = ((JToolTip)c).getTipText();

	int kludge = 12;   // the HTML view comes out a little narrow; pad the width


        if (sTipText == null || sTipText.trim().length() == 0)
	   return new Dimension(0, 0);

        final int rightTrim  = 50;

        //Create HTML view and set its size if its HTML toolTip
        JLabel dummy = new JLabel();
        dummy.setFont(c.getFont());
        View v = BasicHTML.createHTMLView(dummy, sTipText);
        v.setSize(maxWidth_, 1000.0f);

        prefSize.width = (int)v.getPreferredSpan(View.X_AXIS) + kludge;
        prefSize.height = (int)v.getPreferredSpan(View.Y_AXIS) + rightTrim;

        Dimension defPrefSize = super.getPreferredSize(c);
        if (defPrefSize.width <= prefSize.width && defPrefSize.height <= prefSize.height) {
            return defPrefSize;
        }
        // widen the layout until it approaches the golden ratio
        int width = maxWidth_;
        while (width < 500 && prefSize.width < prefSize.height * 1.618) {
            width += 10;
            v.setSize(width, 1000.0f);
            prefSize.width = (int)v.getPreferredSpan(View.X_AXIS) + kludge;
            prefSize.height = (int)v.getPreferredSpan(View.Y_AXIS) + rightTrim;
        }
        if (prefSize.height > prefSize.width * 1.25) {
            long area = (int)v.getPreferredSpan(View.Y_AXIS) * (int)v.getPreferredSpan(View.X_AXIS);
            v.setSize(prefSize.height, prefSize.width);
            if ((int)v.getPreferredSpan(View.Y_AXIS) * (int)v.getPreferredSpan(View.X_AXIS) < area) {
                System.out.println("\tflipping orientation");
                prefSize = new Dimension(prefSize.height, prefSize.width);
            }
        }
        v.setSize(prefSize.width, prefSize.height);
        long area = (int)v.getPreferredSpan(View.Y_AXIS) * (int)v.getPreferredSpan(View.X_AXIS);
        v.setSize((int)(prefSize.width * 1.25), prefSize.height); // try a wider layout
        if ((int)v.getPreferredSpan(View.Y_AXIS) * (int)v.getPreferredSpan(View.X_AXIS) < area) {
            prefSize = new Dimension((int)(prefSize.width * 1.25), prefSize.height);
        }

        return prefSize;
    } // END OF getPreferredSize(JComponent)

    //  ComponentUI Implementation
    /**
     * Paints the specified component appropriately for the look and feel.
     *
     * @param g the <code>Graphics</code> context in which to paint
     * @param c the component being painted
     */
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
    }
    // END OF paint(Graphics, JComponent)

    public void setMaxWidth(int width) {
        maxWidth_ = width;
    }
}
