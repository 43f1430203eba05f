package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// DOS wildcards, as dosutil.listMatchingFiles matches the names of a directory with them.
class tregexTest
{
    @TempDir
    File dir;

    @Test
    void aWildcardMatchesTheWholeNameOnly() throws Exception
    {
        new File(dir, "sales.csv").createNewFile();
        new File(dir, "sales.csv.bak").createNewFile();
        String path = dir.getPath().replace('\\', '/') + "/";
        assertEquals(path + "sales.csv", dosutil.listMatchingFiles(path + "*.csv", 1, false, false, 0, ""));
    }
}
