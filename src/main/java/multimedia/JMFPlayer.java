package multimedia;

import java.awt.Component;
import java.net.URL;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.swing.JFrame;

import utility.dosutil;

/**
 * Plays a media file.
 */
public class JMFPlayer extends Thread implements ControllerListener {

    Player player = null;
    JFrame ParentFrame = null;
    Component VisualComponent = null;
    Component ControlComponent = null;
    String MediaFileName = "";
    URL MediaURL = null;
    boolean Loop = false;
    static boolean Closed = false;

    /**
     * Constructor, that initializes the player.
     *
     * @param mediaFileName The media file(e.g help.mp4)
     * @param loop If true, loop media
     */
    public JMFPlayer(String mediaFileName, boolean loop) {
        super("JMFPlayer");
        ParentFrame = new JMFMediaFrame(mediaFileName);
        ParentFrame.setSize(400, 200);
        ParentFrame.setLocationRelativeTo(null);
        ParentFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Loop=loop;
        MediaFileName=mediaFileName;
        try
        {
            MediaURL=new URL(dosutil.formatURL(MediaFileName));
        }
        catch (Exception e)
        {
            System.out.println("JMFPlayer: "+e.toString());
        }
    }

    /**
     * Initialize the player. Called in the new thread.
     */
    public void run()
    {
       try
       {
            player=Manager.createPlayer(MediaURL);
            player.addControllerListener(this);
            player.start();
        }
        catch (Exception e)
        {
            System.out.println("JMFPlayer: "+e.toString());
        }
    }

    /**
     * Dispose player
     */
    public void dispose()
    {
        System.out.println("Closing player");
        Closed = true;
        player.close();
    }


  /**
   * This controllerUpdate function must be defined in order to implement a ControllerListener interface.
   * This ControllerListener will update specific information regarding the current state of Player.
   *
   * @param event The event object
   */
  public synchronized void controllerUpdate(ControllerEvent event) {
    if (event instanceof RealizeCompleteEvent) {
      if ((VisualComponent = player.getVisualComponent()) != null)              //Put the video in the center of the window
      {
         ParentFrame.getContentPane().add("Center", VisualComponent);
      }

      if ((ControlComponent = player.getControlPanelComponent()) != null)               //Bottom panel that has the play,rewind and time scrubber
      {
        ParentFrame.getContentPane().add("South", ControlComponent);
      }

      //Size the frame to fit the video and the control bar
      try {
        ParentFrame.pack();
      } catch (LinkageError e) {  // JMF's control bar calls Component.getPeer, which Java 9 and later no longer have
        ParentFrame.getContentPane().remove(ControlComponent);
        ParentFrame.pack();
      }
      ParentFrame.setLocationRelativeTo(null);

      ParentFrame.setVisible(true);
     }
     else if (event instanceof EndOfMediaEvent)       //End of movie has been reached
     {
         if (Loop)
         {
             try {
                 player.setMediaTime(new Time(0));  //Restart media
             }
             catch (Exception e){}
             player.start();
         }
         else {
             ParentFrame.setVisible(false);
             ParentFrame.dispose();
         }
     }
   }

/**
 * Simple JFrame that has an overriden dispose method. Used in conjunction with the above media player.
 */
    public class JMFMediaFrame extends JFrame
       {
          public JMFMediaFrame(String title)
          {
            super(title);
          }
          public void dispose()
          {
              JMFPlayer.this.dispose();
              super.dispose();
          }

        }
}
