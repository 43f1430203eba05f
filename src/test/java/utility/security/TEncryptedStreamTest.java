package utility.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import utility.dosutil;

class TEncryptedStreamTest
{
    private static final byte[] DATA = "PK zip bytes \u0000\u00ff and more text".getBytes();

    @Test
    void copyFileEncryptsAndDecryptsWithThePassword(@TempDir Path dir) throws Exception
    {
        File plain = dir.resolve("a.zip").toFile(), enc = dir.resolve("a.enc").toFile(), back = dir.resolve("b.zip").toFile();
        Files.write(plain.toPath(), DATA);
        assertEquals("ok", dosutil.copyFile(plain.getPath(), enc.getPath(), 0, false, "", "pw1", ""));
        assertFalse(new String(Files.readAllBytes(enc.toPath())).contains("zip bytes"));
        assertEquals("ok", dosutil.copyFile(enc.getPath(), back.getPath(), 0, false, "pw1", "", ""));
        assertArrayEquals(DATA, Files.readAllBytes(back.toPath()));
    }

    @Test
    void emptyPasswordPassesThroughAndWrongPasswordDoesNotDecrypt() throws Exception
    {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        TEncryptedOutputStream out = new TEncryptedOutputStream(plain, "");
        out.write(DATA, 0, DATA.length);
        out.close();
        assertArrayEquals(DATA, plain.toByteArray());

        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        out = new TEncryptedOutputStream(enc, "right");
        out.write(DATA, 0, DATA.length);
        out.close();
        assertArrayEquals(DATA, readAll(new TEncryptedInputStream(new ByteArrayInputStream(enc.toByteArray()), "right")));
        assertFalse(java.util.Arrays.equals(DATA, readAll(new TEncryptedInputStream(new ByteArrayInputStream(enc.toByteArray()), "wrong"))));
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[7];
        for (int n; (n = in.read(buf)) >= 0; )
            b.write(buf, 0, n);
        return b.toByteArray();
    }
}
