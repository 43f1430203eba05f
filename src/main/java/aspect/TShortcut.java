/*
 * Creates a Windows shell link and saves it into a named subfolder of the Start menu programs
 * directory, onto the desktop, or both. One JShellLink object is used throughout: the name, target
 * and working directory are set once, and only the folder changes between the two saves.
 */
package aspect;

import java.io.File;

import net.jimmc.jshortcut.JShellLink;

import utility.dosutil;

public class TShortcut
{
    public TShortcut()
    {
    }

    public static void createShortcut(String shortcutname, String programsfolder, boolean desktop, String path, String workingDir)
    {
        JShellLink jsl = new JShellLink();
        jsl.setName(shortcutname);
        jsl.setPath(path);
        jsl.setWorkingDirectory(workingDir);
        // A blank or whitespace-only folder name skips the Start menu copy entirely.
        if (programsfolder.trim().length() > 0)
        {
            String topdir = JShellLink.getDirectory("programs");
            topdir=dosutil.addTrailingSlash(topdir);
            topdir+=programsfolder;
            File ff=new File(topdir);
            // mkdirs builds every missing level of a nested folder name and does nothing if the
            // folder already exists.
            ff.mkdirs();
            jsl.setFolder(topdir);
            jsl.save();
        }
        if (desktop)
        {
            jsl.setFolder(JShellLink.getDirectory("desktop"));
            jsl.save();
        }
    }

    public static void main(String[] args)
    {
        TShortcut.createShortcut("Aspect", "", true, "c:\\aspect\\endofday.exe", "c:\\aspect");
    }
}
