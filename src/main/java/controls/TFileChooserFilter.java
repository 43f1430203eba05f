package controls;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/** File chooser filter that shows directories and files with one of the added extensions. */
public class TFileChooserFilter extends FileFilter
{
   private ArrayList Extensions = new ArrayList();
   private String Description = null;

   /** Adds an extension, given as "txt", ".txt" or "*.txt". */
   public void addExtension(String extension)
   {
      String ext = extension.trim().toLowerCase();
      if (ext.startsWith("*"))
         ext = ext.substring(1);
      if (ext.startsWith("."))
         ext = ext.substring(1);
      Extensions.add(ext);
   }

   public void setDescription(String description)
   {
      Description = description;
   }

   public boolean accept(File file)
   {
      if (file.isDirectory())
         return true;
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      return dot >= 0 && Extensions.contains(name.substring(dot + 1).toLowerCase());
   }

   public String getDescription()
   {
      if (Description != null)
         return Description;
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < Extensions.size(); i++)
         sb.append(i > 0 ? ", *." : "*.").append(Extensions.get(i));
      return sb.toString();
   }
}
