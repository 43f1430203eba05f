package utility.security;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//----------------------------------------------------------------------------
// Writes bytes encrypted with a password, for TEncryptedInputStream to read
// back: a random 16-byte IV, then the bytes in AES/CTR under a key made from
// the password's SHA-256. An empty password writes the bytes as they are.
//----------------------------------------------------------------------------
public class TEncryptedOutputStream extends FilterOutputStream
{
    public TEncryptedOutputStream(OutputStream out, String password) throws IOException
    {
        super(password == null || password.length() == 0 ? out : encrypting(out, password));
    }

    private static OutputStream encrypting(OutputStream out, String password) throws IOException
    {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, password, iv));
    }

    static Cipher cipher(int mode, String password, byte[] iv) throws IOException
    {
        try
        {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            return c;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }
}
