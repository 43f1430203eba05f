/*
 * A borderless start-up frame that shows a background image behind an HTML page, with a one-line
 * status label underneath. The constructor only sets the title and removes decoration, so init
 * must run before the frame is shown. Init resolves the image and page locations from launch
 * arguments, falling back to defaults, then builds the layout and packs. appendText posts status
 * updates to the Swing event thread, and prints them to standard output until init has created the
 * label. actionPerformed hides the frame on a "Close" command.
 */
package controls;

import aspect.Aspect;
import aspect.TMainWin;

import controls.htmlviewer.THtmlEditorPane;
import controls.htmlviewer.THtmlViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import resources.TApplication;

import utility.charutil;
import utility.dosutil;

/**
 * Splash screen for displaying interactive information as the script is run.
 */
public class TConsole extends JFrame implements ActionListener
{
    /**
     * Root content pane, laid out as a column: the HTML viewer above the status row, painted over
     * the splash image.
     */
    private TPanel ContentPanel;
    /**
     * Stays null until init runs; appendText tests it to decide between the label and standard
     * output.
     */
    private JLabel StatusLabel = null;
	

    public TConsole()
    {
        super("Loading...");
        // Swing allows this only before the frame becomes displayable, which pack in init causes.
        setUndecorated(true);
    }
    
    
    public void init()
    {
        TApplication Application = TMainWin.Application; //Application Base
        Color InfoColor = Color.LIGHT_GRAY;         // Background color for info panel
        // The defaults are replaced by SplashWidth and SplashHeight when those are positive.
        // infoHeight is taken from the viewer for the status row, so the default viewer is 400 by
        // 110 (130 - 20).
        int panelWidth = 400;
        int panelHeight = 130;
        int infoHeight = 20;                    // Height of the status area below splash

        // Fetch splash image url
        String SplashUrl = Aspect.getArg("SplashImageUrl");
        // Tokens are expanded before the existence check. The order is SplashImageUrl, then
        // SplashImageUrlAlt, then the bundled core image.
        SplashUrl = Application.parse_tokens(SplashUrl);

        // If unsuccessful, try alternate
        if (SplashUrl==null || !dosutil.fileExists(SplashUrl))
        {
            SplashUrl = Aspect.getArg("SplashImageUrlAlt");
            SplashUrl = Application.parse_tokens(SplashUrl);
            // If both unsuccessful, go with default
            if (SplashUrl==null || !dosutil.fileExists(SplashUrl))
                SplashUrl = Aspect.MainWin.Application.getTokenValue("packageurl_aspect_software_net_core")
                        + "core/doc/images/splash_background.jpg";
        }

        // -----------------------------
        // Create the main console panel
        // -----------------------------
        ContentPanel = new TPanel();
        
        // column layout
        ContentPanel.setLayout(new BoxLayout(ContentPanel, 3)); 
        
        
        ContentPanel.setOpaque(true);

        // Set the image for the panel, then set opaque so it doesn't try to paint its background
        ContentPanel.setImage( SplashUrl,true);
        ContentPanel.setOpaque(false);
        
        // create line border for top
        ContentPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));

        // ----------------------
        // Create the HTML viewer
        // ----------------------

        // Fetch Splash html url
        String splashUrl = Application.parse_tokens(Aspect.getArg("SplashUrl"));
        // The HTML page falls back in the same order: SplashUrl, then SplashUrlAlt, then
        // splash.html under the core location.
        if((splashUrl==null || !dosutil.fileExists(splashUrl)))
        {
            splashUrl = Application.parse_tokens(Aspect.getArg("SplashUrlAlt"));
            // If both unsuccessful, go with default
            if((splashUrl==null || !dosutil.fileExists(splashUrl)))
            {
                String aSplashUrl = Aspect.MainWin.Application.AspectCoreUrl;
                if (aSplashUrl.toUpperCase().startsWith("FILE:"))
                    aSplashUrl = aSplashUrl.substring(5); //keep two slashes for now
                splashUrl = "file://" + aSplashUrl + "core/doc/splash.html";
            }
        }

        String s = Aspect.getArg("SplashWidth");
        if(s!=null)
        {
            // A value that parses to zero or less leaves the default size in place.
            int temp = charutil.ival(s);
            if(temp>0)
                panelWidth = temp;
        }
        s = Aspect.getArg("SplashHeight");
        if(s!=null)
        {
            int temp = charutil.ival(s);
            if(temp>0)
                panelHeight = temp;
        }

        // Create html viewer
        THtmlViewer htmlViewer = new THtmlViewer(new THtmlEditorPane("text/html", ""));
        htmlViewer.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Giving the same preferred, minimum and maximum size stops BoxLayout from stretching or
        // shrinking the viewer.
        htmlViewer.setPreferredSize(new Dimension(panelWidth, panelHeight-infoHeight));
        htmlViewer.setMinimumSize(new Dimension(panelWidth, panelHeight-infoHeight));
        htmlViewer.setMaximumSize(new Dimension(panelWidth, panelHeight-infoHeight));
        htmlViewer.setText(splashUrl, false, false);
        htmlViewer.setBorder(null);
        // The viewer, its editor pane and its viewport are all made non-opaque so the panel's
        // image shows through the page.
        htmlViewer.setOpaque(false);
        htmlViewer.getEditorPane().setOpaque(false);
        htmlViewer.getViewport().setOpaque(false);
        ContentPanel.add(htmlViewer);
        
        // Laid out as a row (axis 2), with a 20-pixel spacer before the label.
        JPanel infoPanel = new JPanel();
        infoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // row layout
        infoPanel.setLayout(new BoxLayout(infoPanel, 2));
        // Left spacing before the status label
        infoPanel.add(Box.createRigidArea(new Dimension(20, 0)));

        infoPanel.setBackground(Color.white);

        infoPanel.setBorder(null);

        // While non-opaque, the white background set above is not painted.
        infoPanel.setOpaque(false);

        // ---------------------------
        // Create some status messages
        // ---------------------------
        StatusLabel = new JLabel("Initializing...");
        StatusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        StatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // The label is pinned to the full panel width and infoHeight, so the row never grows.
        StatusLabel.setPreferredSize(new Dimension(panelWidth, infoHeight));
        StatusLabel.setMinimumSize(new Dimension(panelWidth, infoHeight));
        StatusLabel.setMaximumSize(new Dimension(panelWidth, infoHeight));

        StatusLabel.setBackground(Color.white);
        StatusLabel.setOpaque(false);
        
        infoPanel.add(StatusLabel);

        // Add info panel to ContentPanel
        ContentPanel.add(infoPanel);

        // This bevel border replaces the line border set earlier; only this one is shown.
        ContentPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.gray, Color.darkGray));
        setContentPane(ContentPanel);

        // The extra 5 pixels of height pad the frame, so pack gives 400 by 135 with the default
        // size.
        ContentPanel.setPreferredSize(new Dimension(panelWidth + 0, panelHeight + 5));

        // Closing hides the frame rather than disposing it, so the same instance can be shown
        // again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // Size the frame to its contents
        pack();
    }
            
    @Override
    public void actionPerformed(ActionEvent e)
    {
          // The command is compared without regard to case; any other command is only logged.
          String arg = e.getActionCommand();
          System.out.println("TSplash.actionPerformed: " + arg);
          if (arg.equalsIgnoreCase("Close"))
          {
              setVisible(false);
          }
    }
        
    //===========================================================================
    // Reset spash status text
    //===========================================================================
    public synchronized void clearText()
    {
        // Runs on the calling thread, unlike appendText, and expects init to have created the
        // label.
        StatusLabel.setText("");
    }
        
    //===========================================================================
    // Show text in the splash status label
    //===========================================================================
    public synchronized void appendText(final String AText)
    {
        // Messages sent before init go to standard output instead.
        if(StatusLabel==null)
        {
            System.out.println(AText);
            return;
        }
        
        //invoke later will allow the displaycomponent to catch up
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // An exception during the update is printed rather than passed to the event
                    // thread.
                    StatusLabel.setText(AText);
                }
                catch (Exception ex)
                {
                    System.out.println(ex.toString());
                }
            }
        });
    }
}
