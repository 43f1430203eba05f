package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class objectutilTest
{
    private static final Date TIME = new GregorianCalendar(2021, 2, 5, 14, 7, 9).getTime();

    @Test
    void longsAndDateTimesInTheDefaultPatternKeepTheirValue()
    {
        assertEquals(5000000000d, objectutil.convertToNumber(5000000000L));
        // field type 21 shows as getDefaultPattern(21), MM-dd-yyyy HH:mm:ss
        assertEquals(TIME, objectutil.convertStringToFieldType(21, "03-05-2021 14:07:09", 0));
    }

    @Test
    void aDatePatternWithDotsFormatsADate()
    {
        assertEquals("05.03.2021", objectutil.applyPattern(TIME, "dd.MM.yyyy"));
    }
}
