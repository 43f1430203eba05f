package utility.security;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

//----------------------------------------------------------------------------
// Reads back what TEncryptedOutputStream wrote with the same password. An
// empty password reads the bytes as they are.
//----------------------------------------------------------------------------
public class TEncryptedInputStream extends FilterInputStream
{
    public TEncryptedInputStream(InputStream in, String password) throws IOException
    {
        super(password == null || password.length() == 0 ? in : decrypting(in, password));
    }

    private static InputStream decrypting(InputStream in, String password) throws IOException
    {
        byte[] iv = new byte[16];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, TEncryptedOutputStream.cipher(Cipher.DECRYPT_MODE, password, iv));
    }
}
