package aspect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program from its jar with an empty home directory, as a new user does, and waits
 * for its log to say that the main window is shown and the program is initialized; the package
 * list named by the start argument packageurl= goes into the home's list of packages, and its enabled
 * package alone is loaded.
 */
public class AspectStartIT
{
	@TempDir
	File home;

	@Test
	public void startsFromItsJarWithAnEmptyHome() throws Exception
	{
		File jar = new File("target/Aspect.jar");
		assertTrue(jar.exists(), "mvn package makes target/Aspect.jar");
		File list = new File(home, "list.csv");
		Files.write(list.toPath(), ("\"pkgb\",\"Package B\",true,false,5,\"\",false,\"pkgb.zip\",\"from the list\",\"\"\r\n"
				+ "\"pkgc\",\"Package C\",false,false,5,\"\",false,\"pkgc.zip\",\"\",\"\"\r\n").getBytes("UTF-8"));
		Process p = new ProcessBuilder("java", "-Duser.home=" + home, "-jar", jar.getAbsolutePath(), "packageurl=file://" + list)
				.redirectErrorStream(true).redirectOutput(new File(home, "stdout.txt")).start();
		boolean initialized = false;
		try
		{
			for (int n = 0; n < 120 && !initialized && p.isAlive(); n++)
			{
				Thread.sleep(1000);
				initialized = logContains("Aspect Initialized");
			}
		}
		finally
		{
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		assertTrue(initialized, "log of the first start says Aspect Initialized; the program printed:\n"
				+ new String(Files.readAllBytes(new File(home, "stdout.txt").toPath()), "UTF-8"));
		assertTrue(new File(home, "aspect/localprefs.csv").exists(), "the local preferences are written");
		assertTrue(new String(Files.readAllBytes(new File(home, "aspect/packages.csv").toPath()), "UTF-8").startsWith("\"pkgb\",\"Package B\""));
		// each added package has a load order of its own, so the disabled one is not loaded with the other
		assertTrue(logContains("Loading Package B") && !logContains("Loading Package C"));
	}

	private boolean logContains(String text) throws Exception
	{
		File[] logs = new File(home, "aspect/aspectlogs").listFiles();
		if (logs == null) return false;
		for (File log : logs)
			if (log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text)) return true;
		return false;
	}
}
