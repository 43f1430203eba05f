package aspect;

import java.io.File;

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
}
