package aspect;

import java.io.File;
import java.nio.file.Files;

// For unit tests: the main window, the core package's drivers, structures, displays, tables,
// functions and scripts, and a home in the given folder. Needs a display.
public class CorePackage
{
    public static void load(File home)
    {
        if (Aspect.MainWin == null)
            Aspect.MainWin = new TMainWin(new String[0], "");
        String core = "file://" + CorePackage.class.getResource("/packages/aspect/core/").getPath();
        if (Aspect.MainWin.Application.AppMain == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 0, core + "main.asp");
        if (Aspect.MainWin.Application.AppDrivers == null || Aspect.MainWin.Application.AppDrivers.getAppDriversObject("Aspect_Session") == null)
        {
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 5, core + "drivers.asp");
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 4, core + "struct.asp");
        }
        // the evaluator that opens a driver starts the cache, whose scheduler opens a table
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 7, core + "displays.asp");
        Aspect.MainWin.Application.addResource("aspect_software_net_core", 13, core + "tables.asp");
        if (Aspect.MainWin.Application.AppFunction == null)
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 12, core + "function.asp");
        if (Aspect.MainWin.Application.AppScripts == null || Aspect.MainWin.Application.AppScripts.getResourceElements("Aspect_Core_Hello").isEmpty())
            Aspect.MainWin.Application.addResource("aspect_software_net_core", 10, core + "scripts.asp");
        Aspect.MainWin.setHomeDir(home.getPath() + "/");
    }

    // Adds a test resource file of the given type (see TApplication.addResource) in the folder, CRLF line ends.
    public static void resource(File dir, int type, String name, String rows) throws Exception
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), rows.replace("\n", "\r\n").getBytes("UTF-8"));
        Aspect.MainWin.Application.addResource("test", type, "file://" + f.getPath());
    }
}
