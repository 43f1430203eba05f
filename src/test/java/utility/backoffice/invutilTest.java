package utility.backoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class invutilTest
{
    @Test
    void sizesConvertThroughChainsInEitherDirection()
    {
        Hashtable f = new Hashtable();
        f.put("CASE|EACH", 24.0);
        f.put("EACH|OZ", 12.0);
        f.put("GAL|OZ", 128.0);
        assertEquals(288, invutil.getFactor(f, "case", "oz"), 1e-9);
        assertEquals(128.0 / 288, invutil.getFactor(f, "GAL", "CASE"), 1e-12);
        assertEquals(1, invutil.getFactor(f, "Lb", "LB"), 0);
        assertEquals(0, invutil.getFactor(f, "CASE", "LB"), 0);
    }

    @Test
    void quantitiesReadWithTheirPrefix()
    {
        assertEquals("2 12-OZ", invutil.formatQty(2, 12, "OZ", "S1"));
        assertEquals("1.5 GAL", invutil.formatQty(1.5, 1, "GAL", "S1"));
    }
}
