package utility;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The main window needs a display (xvfb-run).
class dosutilTest
{
	@TempDir
	File dir;

	@Test
	void relativeDirectoriesGoAndDoubleSlashesAndDollarSignsStay()
	{
		assertEquals("//srv/$$$x/", dosutil.removeRelativeDirectories("//srv/a/../$$$x/", '/'));
		assertEquals("/a/d/", dosutil.removeRelativeDirectories("/a/b/c/../../d", '/'));
	}

	@Test
	void theTempFilesOfTheHomeDirectoryAreDeleted() throws Exception
	{
		if (Aspect.MainWin == null)
			Aspect.MainWin = new TMainWin(new String[0], "");
		String home = TMainWin.Application.HomeDirectory;
		Aspect.MainWin.setHomeDir(dir.getPath());
		File temp = new File(dir, "$$$1.tmp"), kept = new File(dir, "kept.tmp");
		assertTrue(temp.createNewFile() && kept.createNewFile());
		dosutil.deleteTempFiles();
		Aspect.MainWin.setHomeDir(home);
		assertFalse(temp.exists());
		assertTrue(kept.exists());
	}
}
