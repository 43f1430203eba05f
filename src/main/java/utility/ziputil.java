package utility;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip utilities: archive manipulation and compression of strings with zip and gzip.
 */
public class ziputil
{

   private static TMainWin MainWin = Aspect.MainWin;
   private static boolean Debug = false;

   /**
    * Method to add file(s) to a zip file. Entries of an existing archive
    * that are not replaced by the new files are carried over.
    *
    *@param archive The archive to which the file(s) will be added.
    *@param files   An array of file names to be added.
    *@param storeRelativeFileNames If true, the file path (less basePathToStrip)
    * is stored as the entry name; otherwise only the file name is stored.
    *@param basePathToStrip The leading path to remove from the stored entry names.
    *
    *@return "ok", or the error messages separated by newlines.
    *
    */
   public static String addFileToZip(String archive, String[] files, boolean storeRelativeFileNames, String basePathToStrip)
   {
      String errors = "";

      ZipOutputStream output = null;
      String[] parts = null;
      FileInputStream input = null;
      String[] fileNames = new String[ files.length];
      String temp1 = "";
      String buff = "";
      File src;
      String renamedArchivePath = "";

      //	Create a buffer for reading the files
      byte[] buf = new byte[ 1024];

      boolean renamed = false;

      if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "addFileToZip() started");

      if (basePathToStrip.length() > 0)
      {
         buff = charutil.replaceChar(basePathToStrip, '\\', '/');
         buff = buff.toUpperCase();
      }

      //	Create a file object for the archive so we can ascertain whether it exists
      parts = dosutil.splitPath(archive);
      File zipFile = new File(archive);
      String archivePath = zipFile.getAbsolutePath();
      //	If the archive exists, rename it temporarily
      if (zipFile.exists())
      {
         //	Rename the existing archive.  We have to do this because
         //	we can't just open the existing archive and update the contents.
         try
         {
            if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Renaming existing archive");
            temp1 = "";
            if (parts[ 0 ] != null)
            {
               temp1 = parts[ 0 ];
            }
            if (parts[ 1 ] != null)
            {
               temp1 += parts[ 1 ];
            }
            temp1 = dosutil.addTrailingSlash(temp1);

            File tempFile = File.createTempFile("$$$", ".tmp", new File(temp1));
            if (tempFile.exists())
            {
               tempFile.delete();
            }
            if (!zipFile.renameTo(tempFile))
            {
               MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Error renaming existing archive: " + archive);
               return "Unable to rename " + archive;
            }
            zipFile = new File(temp1 + tempFile.getName());
            renamed = true;
            renamedArchivePath=zipFile.getAbsolutePath();
         } catch (Exception ex)
         {
            MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Error renaming existing archive: " + ex.toString());
            return ex.toString();
         }
      }

      //	Create the archive file
      try
      {
         output = new ZipOutputStream(
                 new FileOutputStream(archive));
      } catch (FileNotFoundException fnfEx)
      {
         if (renamed) { zipFile.renameTo(new File(archive)); }
         return fnfEx.toString();
      } catch (IOException riEx)
      {
         if (renamed) { zipFile.renameTo(new File(archive)); }
         return riEx.toString();
      }

      //	iterate through the fileNames, adding them to the archive.
      for (int i = 0; i < files.length; i++)
      {

         //	Extract the original file name without the path for use
         //	when putting the file in the zip archive
         parts = dosutil.splitPath(files[ i ]);
         fileNames[ i ] = parts[ 2 ];
         if (parts[ 3 ] != null)
         {
            fileNames[ i ] += parts[ 3 ];
         }

         // Never add the archive itself or its renamed copy
         boolean processArchive = true;
         src=new File( files[ i ]);
         if (src.getAbsolutePath().equalsIgnoreCase(archivePath)) processArchive=false;
         if (src.getAbsolutePath().equalsIgnoreCase(renamedArchivePath)) processArchive=false;
         if ( processArchive ) {
            if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Adding file to archive: " + src.getAbsoluteFile() );
            try
            {
               //	Get a stream for the source file
               input = new FileInputStream(files[ i ]);
                   String zipPath = "";
               ZipEntry entry;
               if (storeRelativeFileNames)
               {
                  if (basePathToStrip.length() > 0)
                  {
                     temp1 = charutil.replaceChar(files[ i ], '\\', '/');
                     temp1 = temp1.toUpperCase();
                     if (temp1.startsWith(buff))
                     {
                        zipPath = files[ i ].substring(buff.length());
                     }
                     else
                     {
                        zipPath = files[ i ];
                     }
                  }
                  else
                  {
                     zipPath = files[ i ];
                  }
                  entry = new ZipEntry(zipPath);
               }
               else
               {
                  entry = new ZipEntry(fileNames[ i ]);
               }
               //	Put the stream in the archive
               output.putNextEntry(entry);

               //	Read the file and write the data to the archive
               
               int len;
               while ((len = input.read(buf)) > 0)
               {
                  output.write(buf, 0, len);

               }
               input.close();
               output.closeEntry();
            }
            catch (Exception ex)
            {
               if (input != null)
               {
                  try { input.close(); } catch (IOException closeEx) { }
               }
               if (errors.length() > 0)
               {
                  errors += "\n";
               }
               errors += ex.toString();
               if (Aspect.MainWin == null)
               {
                  System.out.println("Error updating archive1 " + archive
                          + " file=" + files[ i ]);
               }
               else
               {
                  Aspect.MainWin.appendToLog("ziputil", "addFileToZip",
                          Thread.currentThread(), ex, 4,
                          "Error updating archive1 " + archive + " file=" + files[ i ]);
               }
            }
         }
      }
      //	If we renamed the archive to make room for the new one,
      //	extract the contents of the renamed archive and 
      //	copy them into the new archive.
      if (renamed)
      {
         if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Adding files from original archive");
         //	Create an Zip object for the original archive
         ZipInputStream inArchive = null;
         try
         {

            //	Get all the entries in the old archive.  All that aren't 
            //	in the list of files to be added will be added to the new archive.
            inArchive = new ZipInputStream( new FileInputStream( zipFile ) );
            ZipEntry ent=inArchive.getNextEntry();

            while( ent != null ) {
               //	See if the old file is not in the files to add to archive
               String entryName = ent.getName();
               if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Evaluating entry: "  + ent.getName() );
               boolean add = true;
               for( int i=0; add && i < files.length; i++ ) {
                  if ( storeRelativeFileNames )
                  {
                     String zipPath = files[ i ];
                     if (basePathToStrip.length() > 0)
                     {
                        zipPath = charutil.replaceChar(files[ i ], '\\', '/');
                        zipPath = zipPath.toUpperCase();
                        if (zipPath.startsWith(buff))
                        {
                           zipPath = files[ i ].substring(buff.length());
                        }
                     }
                     if( entryName.equalsIgnoreCase( zipPath ) ) {
                        add = false;
                     }
                  }
                  else
                  {
                     if( entryName.equalsIgnoreCase( fileNames[ i ] ) ) {
                        add = false;
                     }
                  }
               }
               //	If the file is not in the files to be added to the archive,
               //	include it in the new archive.
               if( add )   {
                  if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "Adding file from original archive:" + entryName );
                  try {
                     ZipEntry entry = new ZipEntry(entryName );
                     output.putNextEntry( entry );
                     int len;
                     while( ( len = inArchive.read( buf ) ) > 0 )  {
                        output.write( buf, 0, len );
                     }
                     output.closeEntry();
                  } catch( Exception ex ) {
                        if( errors.length() > 0 ) {
                           errors += "\n";
                        }
                        errors += ex.toString();
                        Aspect.MainWin.appendToLog( "ziputil", "addFileToZip", Thread.currentThread(), ex, 4, "Error updating archive2 "  + archive );
                     } // try
                  } // add
                  else {
                  if (Debug) MainWin.appendToLog("zipuil", "addFileToZip", Thread.currentThread(), null, 10, "New archive already contains file from original archive:" + entryName );
                  }
               ent=inArchive.getNextEntry();
            }
         } catch ( Exception ex ) {
            if ( errors.length() > 0 ) {
               errors += "\n";
            }
            errors += ex.toString();
            Aspect.MainWin.appendToLog( "ziputil", "addFileToZip", Thread.currentThread(), ex, 4, "Error updating archive2 "  + archive );
         }
         if ( inArchive !=null) {
            try { inArchive.close(); } catch ( Exception ex ) {}
         }
         // Delete the original archive
         if( ! zipFile.delete() ) {
            System.out.println( "Unable to delete " + zipFile.getName() );
         }
      }  // renamed
      //	Close the new archive
      try  {
         output.close();
      } catch( Exception ex ) {
         if ( errors.length() > 0 ) {
            errors += "\n";
         }
         errors +=  ex.toString();
         Aspect.MainWin.appendToLog( "ziputil", "addFileToZip", Thread.currentThread(), ex, 4, "Error updating archive3 " + archive );
      }
      if ( errors.length() == 0 ) {
         errors = "ok";
      }
      return errors;
   }

   /**
    *    Paths in the addFilesToArchive() method always need to use '\' as the
    * file separator.
    * The basePath should look like 'C:\Program Files\Apache Group\Apache'
    *
    * @param archive - Path to zip archive
    * @param path - Path to files to be zipped using '\' as the file separator.
    * @param storeRelativeFileNames - if true, store the path (less basePath) with each entry
    * @param dive - if true, include files in subdirectories
    * @param basePath - leading path to remove from the stored entry names
    * @param filePattern - pattern of the files to add
    *
    * @return String - the result of addFileToZip(), or "Nothing to do." if no
    *                  files match
    */
   public static String addFilesToArchive( String archive,
                                           String path,
                                           boolean storeRelativeFileNames,
                                           boolean dive,
                                           String basePath,
                                           String filePattern )
   {
      String errorText = "";
      String fileList="";

      fileList=dosutil.listMatchingFiles( path,
                             1,
                             dive,
                             true,
                             0,
                             filePattern );

      String[] files = charutil.getSubStringArray( fileList, '|', false );

      if ( files != null && files.length > 0 ) { errorText=addFileToZip( archive, files, storeRelativeFileNames, basePath ); }
      else { errorText = "Nothing to do."; }

      return errorText;

   }

   /**
    * Get's the contents of a zip file.
    *
    * @param zipFileName - Name of file
    * @param dateFormat - if true, the entry time is formatted as a date,
    *                     otherwise it is given in milliseconds
    *
    * @return String[] - an array of the entry names located in the archive.
    *                    The entry name, size and time are separated
    *                    by newline characters.
    */
   public static String[] getZipContents( String zipFileName, boolean dateFormat ) {
      String result [] = null;
      String entry = null;
      ArrayList< String > files = new ArrayList<>();
      ZipInputStream zis=null;
      int i;

      File zipFile = new File( zipFileName );
      if ( !zipFile.exists() )
      {
         Aspect.MainWin.appendToLog( "ziputil", "getZipContents", Thread.currentThread(), null, 4, "Cannot locate zip file named: " + zipFileName  );
         return null;
      }

      try
      {
        zis=new ZipInputStream( new FileInputStream( zipFile ) );
         ZipEntry ent=zis.getNextEntry();
         while ( ent != null ) {
            String name = ent.getName();
            String size_ = Long.toString( ent.getSize() );
            long time_ = ent.getTime();
            String time = Long.toString( time_ );
            if ( dateFormat == true )
            {
               time = dateutil.formatDate( new Date( time_ ), "MM-dd-yyyy HH:mm:sszzz" );
            }
            entry = name + '\n' + size_ + '\n' + time;
            files.add( entry );
            ent=zis.getNextEntry();
         }

      }
      catch ( Exception e )
      {
         Aspect.MainWin.appendToLog( "ziputil", "getZipContents", Thread.currentThread(), e, 4, "Error getting archive contents: " + zipFileName );
         if ( zis != null )
         {
            try { zis.close(); } catch ( Exception ce ) { }
         }
         return null;
      }

      //	Close the zip file
      if ( zis != null )
      {
         try {
            zis.close();
         }
         catch ( Exception e) {
            ;
         }
      }
      result = new String[ files.size() ];

      for( i=0; i < files.size(); i++)
      {
         result[ i ] = ( String ) files.get( i );
      }

      return result;
   }

   /**
    * Take a passed in String and zip it (without a filesystem)
    */
   public static byte[] zipString(String s)
   {
      byte[] compressed = null;
      try
      {
         ByteArrayOutputStream input = new ByteArrayOutputStream();
         ZipOutputStream zout = new ZipOutputStream(input);
         zout.putNextEntry(new ZipEntry("String"));
         byte[] toCompress = new byte[ s.length() ];
         for (int i = 0; i < toCompress.length; i++)
         {
            toCompress[ i ] = (byte) s.charAt(i);
         }
         zout.write(toCompress);
         zout.close();
         compressed = input.toByteArray();
      }
      catch (Exception ex)
      {
         System.out.println(ex.toString());
         ex.printStackTrace();
         MainWin.appendToLog("ziputil", "zipString", Thread.currentThread(), ex, 3, "Error zipping string: " + s);
      }
      return compressed;
   }

   /**
    * Take the first entry of a zip held in a byte array and unzip it
    * into a String (without a filesystem)
    *
    */
   public static String unzipString(byte[] b)
   {
      StringBuilder uncompressedString = new StringBuilder();
      try {
         ByteArrayInputStream buf = new ByteArrayInputStream(b);
         ZipInputStream zin = new ZipInputStream(buf);
         byte[] x = new byte[2048];
         byte[] inBuf = new byte[0];
         int len;
         int start = 0;

         zin.getNextEntry();

         do
         {
            len = zin.read(x);
            if (len > 0)
            {
               inBuf = ( byte[] ) charutil.arrayGrow( inBuf, inBuf.length + len );
               System.arraycopy( x, 0, inBuf, start, len );
               start += len;
            }
         } while (len > 0);

         for (int i = 0; i < inBuf.length; i++)
         {
            uncompressedString.append((char) (inBuf[ i ] & 0xFF));
         }
      } catch (Exception ex)
      {
         System.out.println(ex.toString());
         ex.printStackTrace();
         if (MainWin != null)
         {
            MainWin.appendToLog("ziputil", "unzipString", Thread.currentThread(), ex, 3, "Error unzipping string.");
         }
         return null;
      }
      return uncompressedString.toString();
   }

   /**
    * Take a passed in String and gzip it (without a filesystem)
    */
   public static byte[] gzipString(String s)
   {
      return gzipString(s, "");
   }

   /**
    * Take a passed in String and gzip it (without a filesystem)
    * The encoding names the charset used; when empty, each char is
    * truncated to a byte.
    */
   public static byte[] gzipString(String s,
           String encoding)
   {
      byte[] compressed = null;

      try
      {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         GZIPOutputStream output = new GZIPOutputStream(byteOut);

         byte[] toCompress = null;
         if (encoding.length() > 0)
         {
            toCompress = s.getBytes(encoding);
         }
         else
         {
            toCompress = new byte[ s.length() ];
            for (int i = 0; i < toCompress.length; i++)
            {
               toCompress[ i ] = (byte) s.charAt(i);
            }
         }
         output.write(toCompress);
         output.close();
         compressed = byteOut.toByteArray();
      } catch (Exception ex)
      {
         System.out.println(ex.toString());
         ex.printStackTrace();
         MainWin.appendToLog("ziputil", "zipString", Thread.currentThread(), ex, 3, "Error zipping string: " + s);
      }

      return compressed;
   }

   /**
    * Take a passed in gzipped byte array and gunzip it into a String (without a filesystem)
    */
   public static String gunzipString(byte[] b)
           throws IOException
   {
      return gunzipString(b, "");
   }

   /**
    * Take a passed in gzipped byte array and gunzip it into a String (without a filesystem)
    */
   public static String gunzipString(byte[] b,
           String encoding)
           throws IOException
   {
      StringBuilder uncompressed = null;
      GZIPInputStream buf = null;
      ByteArrayInputStream in = null;
      byte[] x = null;
      byte[] inBuf = null;
      try
      {
         in = new ByteArrayInputStream(b);
         buf = new GZIPInputStream(in);
         x = new byte[ b.length *10 ];
         inBuf = new byte[ b.length *10 ];
         int len;
         int start = 0;
         do
         {
            len = buf.read(x, 0, x.length);
            if (len > 0)
            {
               if (inBuf.length <= start + len)
               {
                  inBuf = ( byte[] ) charutil.arrayGrow( inBuf, inBuf.length + len + b.length*10 );
               }
               System.arraycopy( x, 0, inBuf, start, len );
               start += len;
            }
         } while (len > 0);
         buf.close();
         in.close();
         if (encoding.length() > 0)
         {
            uncompressed = new StringBuilder(new String(inBuf, 0, start, encoding));
         }
         else
         {
            uncompressed = new StringBuilder( new String(inBuf, 0, start, "ISO-8859-1"));
         }
      } catch (Exception ex)
      {
         ex.printStackTrace();
         if (MainWin != null)
         {
            MainWin.appendToLog("ziputil", "unzipString", Thread.currentThread(), ex, 3, "Error unzipping string.");
         }
         if (ex instanceof IOException) throw (IOException) ex;
         throw new IOException(ex);
      }
      
      return uncompressed.toString();
   }

   /**
    * Uses a java.util.zip.ZipFile object to verify the integrity of an
    * archive by reading its entries.  Any corruption is logged and false
    * is returned. A return value of true indicates that the archive
    * is in good shape.
    *
    */
   public static boolean verifyArchive( String archiveName )
   {

      long size;

      File zipFile = new File( archiveName );
      if ( !zipFile.exists() )
      {
         Aspect.MainWin.appendToLog( "ziputil", "verifyArchive", Thread.currentThread(), null, 4, "Cannot locate zip file named: " + archiveName  );
         return false;
      }

      ZipFile zFle=null;
      ZipInputStream zis=null;
      ZipEntry ent = null;
      String name;
      int problems=0;
      
      try {
         zFle=new ZipFile( archiveName );
         zis=new ZipInputStream( new FileInputStream( zipFile ) );
         ent=zis.getNextEntry();
         while ( ent != null ) {
            name=ent.getName();
            size=ent.getSize();
            zFle.getInputStream( ent ).close();
            ent=zis.getNextEntry();
         }
      } catch ( Exception e ) {
         System.out.println( e.toString() );
         Aspect.MainWin.appendToLog( "ziputil", "verifyArchive", Thread.currentThread(), e, 4, "Error getting archive contents: " + archiveName );
         problems++;
      }

      //	Close the resources
      if ( zis != null )
      {
         try {
            zis.close();
         }
         catch ( Exception e) {
            ;
         }
      }
      if ( zFle != null )
      {
         try {
            zFle.close();
         }
         catch ( Exception e) {
            ;
         }
      }

      if ( problems == 0 ) {
         return true;
      }
      else {
         Aspect.MainWin.appendToLog( "ziputil", "verifyArchive", Thread.currentThread(), null, 4, "Error in archive : " + archiveName );
         return false;
      }


   }

   public static String unzip( String zipFilePath, String _destDir ) {
      zipFilePath = charutil.replaceChar( zipFilePath, '/', File.separatorChar );
      String destDir = charutil.replaceChar( dosutil.removeTrailingSlash( _destDir ), '/', File.separatorChar );
      System.out.println( "zipFilePath=" + zipFilePath );
      System.out.println( "destDir=" + destDir );
      System.out.println( "_destDir=" + _destDir );
      File destDirFile = new File(destDir);
      if (!destDirFile.exists()) {
         destDirFile.mkdirs();
      }
      FileInputStream fis = null;
      byte[] buffer = new byte[1024];
      int n=0;
      try {
         fis = new FileInputStream(zipFilePath);
         ZipInputStream zis = new ZipInputStream(fis);
         ZipEntry ze = zis.getNextEntry();
         while(ze != null){
           String fileName = ze.getName();
           File newFile = new File( destDir + File.separator + fileName);
           System.out.println("Unzipping to "+newFile.getAbsolutePath());
           //skip entries that would be written outside the destination directory
           if (!newFile.getCanonicalPath().startsWith(destDirFile.getCanonicalPath() + File.separator)) {
              System.out.println("Skipping entry outside destination: " + fileName);
           } else if (ze.isDirectory()) {
              newFile.mkdirs();
           } else {
              //create directories for sub directories in zip
              new File(newFile.getParent()).mkdirs();
              FileOutputStream fos = new FileOutputStream(newFile);
              try {
                 int len;
                 while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                 }
              } finally {
                 fos.close();
              }
           }
           //close this ZipEntry
           zis.closeEntry();
           ze = zis.getNextEntry();
           n++;
         }
         //close last ZipEntry
         zis.closeEntry();
         zis.close();
         fis.close();
      } catch (IOException e) {
         e.printStackTrace();
         if (fis != null) {
            try { fis.close(); } catch (IOException closeEx) { }
         }
         return "Error: " + e.toString();
      }
      
      return "Ok: Unzipped " + n + " files";
   }
}
