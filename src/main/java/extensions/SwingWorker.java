package extensions;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread and then finished() on the event dispatch thread.
 */
public abstract class SwingWorker
{
   /** The background work; runs off the event dispatch thread. */
   public abstract Object construct();

   /** Runs on the event dispatch thread once construct() has returned. */
   public void finished() {}

   /** Starts the background thread. */
   public void start()
   {
      Thread thread = new Thread()
      {
         public void run()
         {
            construct();
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  finished();
               }
            });
         }
      };
      thread.start();
   }
}
