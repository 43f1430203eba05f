package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ziputilTest
{
	@TempDir
	File dir;

	// The notification sockets send text with gzipString and read it back with gunzipString.
	@Test
	void gzippedTextComesBackWithItsAccentsAndBadDataIsAnError() throws Exception
	{
		assertEquals("Café über", ziputil.gunzipString(ziputil.gzipString("Café über")));
		assertThrows(IOException.class, () -> ziputil.gunzipString("not gzip".getBytes("UTF-8")));
	}

	// Formula function unzip() returns what ziputil.unzip reports.
	@Test
	void unzipExtractsAnArchiveAndReportsACutOffOneAsAnError() throws Exception
	{
		File zip = new File(dir, "a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("sub/a.txt"));
			out.write("pen 5 ".repeat(200).getBytes("UTF-8"));
		}
		assertEquals("Ok: Unzipped 1 files", ziputil.unzip(zip.getPath(), dir + "/out"));
		assertEquals("pen 5 ".repeat(200), new String(Files.readAllBytes(new File(dir, "out/sub/a.txt").toPath()), "UTF-8"));
		byte[] bytes = Files.readAllBytes(zip.toPath());
		Files.write(zip.toPath(), Arrays.copyOf(bytes, 45));
		assertTrue(ziputil.unzip(zip.getPath(), dir + "/cut").startsWith("Error: "));
	}
}
