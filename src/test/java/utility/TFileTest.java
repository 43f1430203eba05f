package utility;

import static org.junit.jupiter.api.Assertions.*;

import aspect.Aspect;
import aspect.TMainWin;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The main window needs a display (xvfb-run).
class TFileTest
{
	@TempDir
	File dir;

	/** a folder that cannot be made, here under a plain file, is reported as a failure; one that can is made, and a bare name needs none */
	@Test
	void aPathToAFileIsMadeOrItsFailureReported() throws Exception
	{
		if (Aspect.MainWin == null)
			Aspect.MainWin = new TMainWin(new String[0], "");
		File plain = new File(dir, "plain.txt");
		assertTrue(plain.createNewFile());
		assertFalse(new TFile(plain.getPath() + "/sub/x.dat").validatePathToFile(true));
		assertTrue(new TFile(dir.getPath() + "/a/b/x.dat").validatePathToFile(true));
		assertTrue(new File(dir, "a/b").isDirectory());
		assertTrue(new TFile("x.dat").validatePathToFile(true));
	}
}
