/*
 * Shows a print preview inside an internal frame of the desktop. createAndShowGui builds a
 * toolbar, asks the user for a printer, renders each page of the Printable into an off-screen
 * image and lays the pages out in a scrollable grid. The toolbar listeners share the frame's
 * PrinterJob, PageFormat, page size and PreviewPanel. Setup re-renders every page with a new
 * format, the scale box rescales the existing images, Print sends the same Printable to the
 * printer and Close disposes the frame. Scaling and re-rendering run on the calling (event)
 * thread.
 */
package utility.print;

import aspect.Aspect;
import aspect.TMainWin;

import controls.TDesktopPane;
import controls.TInternalFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.MatteBorder;
import javax.swing.event.InternalFrameEvent;

import resources.TApplication;

import selvelia.TSelveLia;

import utility.charutil;

public class TPrintPreview extends TInternalFrame {

    private static TMainWin MainWin = Aspect.MainWin;
    private boolean Debug = TMainWin.Application.getTokenValueAsBool("DebugTPrintPreview");
    private static TApplication Application = TMainWin.Application;
    
    private TDesktopPane Desktop = null;
    /**
     * Stays null until createAndShowGui reaches its rendering step; the scale listener checks for
     * that.
     */
    protected TPreviewPanel PreviewPanel = null;
    protected PrinterJob prnJob = null;
    protected Printable PrintableObj = null;
    protected PageFormat pageFormat = null;
    protected JComboBox cbxScale = null;
    /**
     * Unscaled page size in PageFormat units (1/72 inch), taken from the current pageFormat and
     * used for every rendered image.
     */
    protected int PageWidth = 0;
    protected int PageHeight = 0;
    /**
     * Passed back to the main window when the frame closes, so it can identify which window went
     * away.
     */
    public int WindowID = 0;

    public TPrintPreview(TDesktopPane desktop, Printable printobj, String winTitle, int winID) {
        super(winTitle);
        this.Desktop = desktop;
        this.WindowID = winID;
        this.PrintableObj = printobj;
    }

    /**
     * Must be called once after construction. If the user cancels the print dialog, or the page
     * size is zero, it returns before the frame is added to the desktop, so nothing is shown.
     */
    public void createAndShowGui() {
        JToolBar tb = new JToolBar();
        
        JButton b1 = new JButton("Print", new ImageIcon("/images/print.gif"));
        b1.addActionListener(new TPrintButtonListener());
        b1.setAlignmentY(0.5f);
        b1.setMargin(new Insets(4, 6, 4, 6));
        tb.add(b1);

        b1 = new JButton("Close");
        b1.addActionListener(new TCloseButtonListener());
        b1.setAlignmentY(0.5f);
        b1.setMargin(new Insets(2, 6, 2, 6));
        tb.add(b1);

        b1 = new JButton("Setup");
        b1.addActionListener(new TSetupButtonListener());
        b1.setAlignmentY(0.5f);
        b1.setMargin(new Insets(2, 6, 2, 6));
        tb.add(b1);

        String[] scales = new String[]{"10%", "25%", "50%", "75%", "100%", "150%", "200%", "300%"};
        cbxScale = new JComboBox(scales);
        cbxScale.addActionListener(new TCbxScaleListener());
        cbxScale.setMaximumSize(cbxScale.getPreferredSize());
        cbxScale.setEditable(true);
        // Selecting an item fires TCbxScaleListener here; it finds PreviewPanel still null and
        // returns without doing anything.
        cbxScale.setSelectedItem("100%");
        tb.addSeparator();
        tb.add(cbxScale);

        this.getContentPane().add(tb, BorderLayout.NORTH);

        // --
        this.PreviewPanel = new TPreviewPanel();
        this.prnJob = PrinterJob.getPrinterJob();

        // The PrinterJob chosen here is kept in prnJob and reused later by Setup and Print.
        if (!prnJob.printDialog()) {
            return;
        }

        this.pageFormat = prnJob.defaultPage();

        if (Debug) {
            String text = "Orientation=";
            if (this.pageFormat.getOrientation() == PageFormat.PORTRAIT) {
                text += "Portrait";
            }
            else if(this.pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
                text += "Landscape";
            }
            else {
                text += "Reverse Landscape";
            }
            text += " Page width=" + this.pageFormat.getWidth() + " Page height=" + pageFormat.getHeight();
            
            MainWin.appendToLog("TPrintPreview", "createAndShowGui", Thread.currentThread(), null, 3, text);
        }

        if (pageFormat.getHeight() == 0 || pageFormat.getWidth() == 0) {
            System.err.println("Unable to determine default page size");
            return;
        }

        this.PageWidth = (int) pageFormat.getWidth();
        this.PageHeight = (int) pageFormat.getHeight();

        // Starts at 100 to match the initial combo selection; a Letter page of 612x792 therefore
        // yields 612x792 thumbnails.
        int scale = 100;
        int scaledWidth = (PageWidth * scale) / 100;
        int scaledHeight = (PageHeight * scale) / 100;

        int pageIndex = 0;
        try {

            boolean done = false;

            // Each pass renders page pageIndex at full page size on a white background. The loop
            // ends at the first index the Printable reports as not existing, so a Printable with
            // no pages leaves the panel empty.
            while (!done) {
                if (Debug) MainWin.appendToLog("TPrintPreview", "createAndShowGui", Thread.currentThread(), null, 3, "Printing page " + pageIndex);

                BufferedImage img = new BufferedImage(PageWidth, PageHeight, BufferedImage.TYPE_INT_RGB);
                Graphics g = img.getGraphics();

                g.setColor(Color.white);
                g.fillRect(0, 0, PageWidth, PageHeight);

                if (PrintableObj.print(g, pageFormat, pageIndex) != Printable.PAGE_EXISTS) {
                    done = true;
                    break;
                }

                // The full-size image is kept inside the page, so later zooms rescale from it
                // without calling the Printable again.
                final TPreviewPage tpage = new TPreviewPage(scaledWidth, scaledHeight, img);
                this.PreviewPanel.add(tpage);

                pageIndex++;
            }

        } catch (PrinterException e) {
            e.printStackTrace();
            System.err.println("Printing error: " + e.toString());
        }

        final JScrollPane ps = new JScrollPane(PreviewPanel);
        getContentPane().add(ps, BorderLayout.CENTER);

        Desktop.add(this);
        try {
            // -- place the frame inset from the desktop, cascading from the last frame
            Rectangle rect = Desktop.getBounds();
            int w = (int) (rect.width * 0.1);
            int h = (int) (rect.height * 0.1);
            rect.x = TSelveLia.NewFrameLocation;
            rect.width -= 2 * w;
            rect.y = TSelveLia.NewFrameLocation;
            rect.height -= 2 * h;
            if (rect.x + rect.width > Desktop.getWidth() || rect.y + rect.height > TMainWin.Desktop.getHeight()) {
                rect.x = 0;
                rect.y = 0;
            }
            // Advances the static offset shared with other scroll windows, so the next new frame
            // opens further down and to the right.
            TSelveLia.NewFrameLocation = rect.x + TSelveLia.FrameDistance;
            setBounds(rect);
            setSize(rect.width, rect.height);
            setSelected(true);
            setMaximizable(true);
            setResizable(true);

            setBackground(Color.white);
        } catch (PropertyVetoException ex) {
        }

        setVisible(true);
        // The computed bounds become the restored size; the frame first appears maximized.
        setMaximum(true);
        
    }

    // -- on active internal frame
    public void internalFrameActivated(InternalFrameEvent e) {
        // --
        Application.AppAction.enableDriverCommands(null);

        // -- disable main win toolbar commands standard to driver
        MainWin.enableMainWinToolbarDriverCommands(false, null);

        // --
        Application.AppAction.enableActionType(11, true);
        Application.AppAction.enableActionType(15, true);

        // -- window switching only makes sense with more than one window
        boolean bEnable = true;

        if (MainWin.getWindowCount() == 1) {
            bEnable = false;
        }

        Application.AppAction.enableActionType(13, bEnable);
        Application.AppAction.enableActionType(14, bEnable);
    }

    // -- close internal frame
    public void internalFrameClosed(InternalFrameEvent e) {
        // -- notify main window
        MainWin.SelveLiaClosed(this, this.WindowID);
    }

    //
    // -- printer setup button listener
    class TSetupButtonListener implements ActionListener {
        /**
         * Lets the user change paper or orientation, takes the new page size, discards all
         * existing thumbnails and re-renders every page with the new format at the currently
         * selected scale.
         */
        public void actionPerformed(ActionEvent e) {

            pageFormat = prnJob.pageDialog(pageFormat);

            PageWidth = (int) pageFormat.getWidth();
            PageHeight = (int) pageFormat.getHeight();

            Component[] comps = PreviewPanel.getComponents();
            for (int k = 0; k < comps.length; k++) {
                if (comps[k] instanceof TPreviewPage) {
                    PreviewPanel.remove(comps[k]);
                }
            }

            // -- thread
            Thread runner = new Thread() {
                @Override
                public void run() {
                    // The combo box is editable, so the text may be typed by the user; both 80%
                    // and 80 parse to 80. At 150, a 612x792 page gives 918x1188.
                    String text = cbxScale.getSelectedItem().toString();
                    if (text.endsWith("%")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    int scale = charutil.ival(text.trim());

                    int scaledWidth = (PageWidth * scale) / 100;
                    int scaledHeight = (PageHeight * scale) / 100;

                    int pageIndex = 0;
                    try {

                        boolean done = false;

                        while (!done) {
                            System.out.println("printing page " + pageIndex);

                            BufferedImage img = new BufferedImage(PageWidth, PageHeight, BufferedImage.TYPE_INT_RGB);
                            Graphics g = img.getGraphics();

                            g.setColor(Color.white);
                            g.fillRect(0, 0, PageWidth, PageHeight);

                            if (PrintableObj.print(g, pageFormat, pageIndex) != Printable.PAGE_EXISTS) {
                                done = true;
                                break;
                            }

                            TPreviewPage tpage = new TPreviewPage(scaledWidth, scaledHeight, img);
                            PreviewPanel.add(tpage);

                            pageIndex++;
                        }
                    } catch (PrinterException e) {
                        e.printStackTrace();
                        System.err.println("Printing error: " + e.toString());
                    }

                    // Re-lays out the grid and validates the scroll pane, the panel's grandparent
                    // through its viewport, so the scrollbars match the new content size.
                    PreviewPanel.doLayout();
                    PreviewPanel.getParent().getParent().validate();
                }
            };

            runner.run();
        }
    }

    //
    // -- scaler listener
    class TCbxScaleListener implements ActionListener {
        /**
         * Rescales the pages already rendered instead of rendering them again, so a zoom is cheap
         * and does not call the Printable.
         */
        public void actionPerformed(ActionEvent e) {

            // -- thread
            Thread runner = new Thread() {
                @Override
                public void run() {
                    String text = cbxScale.getSelectedItem().toString();
                    if (text.endsWith("%")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    int scale = charutil.ival(text.trim());

                    int scaledWidth = (PageWidth * scale) / 100;
                    int scaledHeight = (PageHeight * scale) / 100;

                    // Guards the call made during toolbar setup, before any panel exists. The size
                    // is computed first, but nothing uses it in that case.
                    if (PreviewPanel == null) {
                        return;
                    }
                    if (scaledWidth == 0 || scaledHeight == 0) {
                        return;
                    }

                    Component[] comps = PreviewPanel.getComponents();
                    for (int k = 0; k < comps.length; k++) {
                        if (comps[k] instanceof TPreviewPage) {
                            TPreviewPage page = (TPreviewPage) comps[k];
                            page.setScaledSize(scaledWidth, scaledHeight);
                        }
                    }

                    PreviewPanel.doLayout();
                    // The parent chain exists only once the panel is in the scroll pane, which is
                    // another reason the guard is needed.
                    if (PreviewPanel.getParent() != null && PreviewPanel.getParent().getParent() != null) {
                        PreviewPanel.getParent().getParent().validate();
                    }
                }
            };

            runner.run();
        }
    }

    //
    // -- close button listener
    class TCloseButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    //
    // -- print button listener
    class TPrintButtonListener implements ActionListener {
        /**
         * Prints with the same job and printer chosen in the preview dialog and closes the preview
         * only after print returns normally.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                prnJob.setPrintable(PrintableObj);
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                prnJob.print();

                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                dispose();

            } catch (PrinterException e2) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                JOptionPane.showMessageDialog(TPrintPreview.this, "Printing error: " + e2.toString());
                e2.printStackTrace();
                System.err.println("Printing error: " + e2.toString());
            }
        }
    }

    //
    // -- panel that handles preview pages
    class TPreviewPanel extends JPanel {

        protected int H_GAP = 16;
        protected int V_GAP = 10;

        @Override
        public Dimension getPreferredSize() {
            int n = this.getComponentCount();
            if (n == 0) {
                return new Dimension(H_GAP, V_GAP);
            }

            Component comp = this.getComponent(0);

            Dimension dm = comp.getPreferredSize();
            int w = dm.width;
            int h = dm.height;
            int nCols = Math.max((this.getParent().getSize().width - H_GAP) / (w + H_GAP), 1);
            int nRows = n / nCols;

            if (nRows * nCols < n) {
                nRows++;
            }
            int ww = nCols * (w + H_GAP) + H_GAP;
            int hh = nRows * (h + V_GAP) + V_GAP;
            Insets ins = this.getInsets();

            return new Dimension(ww + ins.left + ins.right, hh + ins.top + ins.bottom);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public void doLayout() {
            Insets ins = this.getInsets();
            int x = ins.left + H_GAP;
            int y = ins.top + V_GAP;

            int n = this.getComponentCount();
            if (n == 0) {
                return;
            }

            Component comp = this.getComponent(0);

            Dimension dm = comp.getPreferredSize();
            int w = dm.width;
            int h = dm.height;
            int nCols = Math.max((this.getParent().getSize().width - H_GAP) / (w + H_GAP), 1);
            int nRows = n / nCols;

            if (nRows * nCols < n) {
                nRows++;
            }
            int index = 0;

            for (int k = 0; k < nRows; k++) {
                for (int m = 0; m < nCols; m++) {
                    if (index >= n) {
                        return;
                    }

                    comp = this.getComponent(index++);
                    comp.setBounds(x, y, w, h);
                    x += w + H_GAP;
                }

                y += h + V_GAP;
                x = ins.left + H_GAP;
            }
        }
    }

    //
    // -- preview page
    class TPreviewPage extends JPanel {
        protected int m_w;
        protected int m_h;
        protected Image m_source;
        protected Image m_img;

        public TPreviewPage(int w, int h, Image source) {
            m_w = w;
            m_h = h;
            m_source = source;
            m_img = m_source.getScaledInstance(m_w, m_h, Image.SCALE_SMOOTH);
            m_img.flush();
            this.setBackground(Color.white);
            // The matte border adds insets of 1,1,2,2, so each page is 3 larger than its image on
            // both axes, giving a drop-shadow edge.
            this.setBorder(new MatteBorder(1, 1, 2, 2, Color.black));
        }

        /**
         * Always rescales from the original source, so repeated zooms do not lose quality by
         * scaling an already scaled copy.
         */
        public void setScaledSize(int w, int h) {
            m_w = w;
            m_h = h;
            m_img = m_source.getScaledInstance(m_w, m_h, Image.SCALE_SMOOTH);
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            Insets ins = getInsets();
            return new Dimension(m_w + ins.left + ins.right, m_h + ins.top + ins.bottom);
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public void paint(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(m_img, getInsets().left, getInsets().top, this);
            paintBorder(g);
        }
    }
}
