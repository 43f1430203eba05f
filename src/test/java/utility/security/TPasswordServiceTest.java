package utility.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TPasswordServiceTest
{
    @Test
    void saltIsLettersAndDigitsOfTheAskedLength()
    {
        // temp script IDs are "%" + salt(4) + "_..." and are told apart by charAt(5) == '_'
        String id = "%" + TPasswordService.generateSalt(4) + "_x";
        assertEquals('_', id.charAt(5));
        String salt = TPasswordService.generateSalt(24);
        assertTrue(salt.matches("[A-Za-z0-9]{24}"), salt);
        assertNotEquals(salt, TPasswordService.generateSalt(24));
    }

    @Test
    void hashIsDeterministicSaltedIteratedAndLongEnoughToCut()
    {
        String h = TPasswordService.encrypt("secret", "abc", 16);
        assertEquals(h, TPasswordService.encrypt("secret", "abc", 16));
        assertNotEquals(h, TPasswordService.encrypt("secret", "123", 16));
        assertNotEquals(h, TPasswordService.encrypt("secret", "abc", 15));
        assertNotEquals(h.substring(0, 8), TPasswordService.encrypt("secreT", "abc", 16).substring(0, 8));
        assertFalse(h.contains("secret"));
        // cache IDs keep the first 24 letters and digits
        assertTrue(TPasswordService.encrypt("1abc", "123", 11).replaceAll("[^A-Za-z0-9]", "").length() >= 24);
    }
}
