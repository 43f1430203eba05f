package controls;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/** Panel that can paint an image as its background. */
public class TPanel extends JPanel
{
   private Image BackgroundImage = null;
   private boolean ScaleImage = false;

   /**
    * Sets the background image.
    *@param path  URL or file path of the image
    *@param scale true to stretch the image over the whole panel, false to draw it at its own size
    */
   public void setImage(String path, boolean scale)
   {
      ScaleImage = scale;
      try
      {
         BackgroundImage = ImageIO.read(new URL(path));
      }
      catch (Exception e)
      {
         try
         {
            BackgroundImage = ImageIO.read(new File(path));
         }
         catch (Exception e2)
         {
            BackgroundImage = null;
         }
      }
      repaint();
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      if (BackgroundImage == null)
         return;
      if (ScaleImage)
         g.drawImage(BackgroundImage, 0, 0, getWidth(), getHeight(), this);
      else
         g.drawImage(BackgroundImage, 0, 0, this);
   }
}
