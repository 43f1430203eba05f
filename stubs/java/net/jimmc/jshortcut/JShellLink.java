/*
 * Stand-in for JShellLink of the JShortcut library, which makes Windows shell links (.lnk) through a
 * Windows-only native library. It has only the members that aspect.TShortcut calls, so the code runs
 * here: it writes nothing Windows-specific and makes no link. getDirectory names a folder under the
 * temporary directory, and save() only reports the link it would have made.
 */
package net.jimmc.jshortcut;

import java.io.File;

public class JShellLink
{
    private String name = "";
    private String path = "";
    private String workingDirectory = "";
    private String folder = "";

    public void setName(String name) { this.name = name; }

    public void setPath(String path) { this.path = path; }

    public void setWorkingDirectory(String dir) { this.workingDirectory = dir; }

    public void setFolder(String folder) { this.folder = folder; }

    public static String getDirectory(String which)
    {
        return new File(System.getProperty("java.io.tmpdir"), "jshortcut" + File.separator + which).getPath();
    }

    public void save()
    {
        System.out.println("JShellLink stand-in: no link made for " + name + " -> " + path
            + " (dir " + workingDirectory + ") in " + folder);
    }
}
