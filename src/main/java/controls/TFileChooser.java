package controls;

import java.io.File;

import javax.swing.JFileChooser;

/** File chooser that returns the chosen file as a full path. */
public class TFileChooser extends JFileChooser
{
   /** @return the selected file's full path, or "" when nothing is selected */
   public String getFileName()
   {
      File file = getSelectedFile();
      if (file == null)
         return "";
      return file.getAbsolutePath();
   }
}
