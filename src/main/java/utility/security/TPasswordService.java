package utility.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

//----------------------------------------------------------------------------
// Random tokens and one-way password hashes.
//----------------------------------------------------------------------------
public class TPasswordService
{
    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    // n random letters and digits; used for IDs and names, so no separators
    public static String generateSalt(int n)
    {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++)
            sb.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        return sb.toString();
    }

    // SHA-256 of the salt and text, hashed again for each further round, in
    // base64 (44 characters). The same arguments always give the same text.
    public static String encrypt(String text, String salt, int rounds)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes("UTF-8"));
            byte[] hash = md.digest(text.getBytes("UTF-8"));
            for (int i = 1; i < rounds; i++)
                hash = md.digest(hash);
            return Base64.getEncoder().encodeToString(hash);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
