package utility.backoffice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class TLaborDetailTest
{
    static java.util.Date at(int hour)
    {
        return new GregorianCalendar(2026, 0, 5, hour, 0).getTime();
    }

    @Test
    void overtimeTakesItsFractionAndTheLastHoursOfTimeWorkedOutsideTheBreak()
    {
        // 8:00 to 18:00 with 1.5 overtime hours: the overtime begins at 16:30
        assertEquals(0.5, TLaborDetail.getHours(16, 0, at(8), at(18), at(0), at(0), 1.5, 0), 1e-9);
        assertEquals(0.5, TLaborDetail.getHours(16, 1, at(8), at(18), at(0), at(0), 1.5, 0), 1e-9);
        // a break from 12:00 to 13:00 is not worked: one overtime hour is the last hour, 17:00
        assertEquals(1, TLaborDetail.getHours(17, 1, at(8), at(18), at(12), at(13), 1, 0), 1e-9);
        // a table handed out earlier keeps its hours when the cache is emptied
        Hashtable first = TLaborDetail.getHourlyHours(at(1), at(2), at(0), at(0), 0, 0);
        for (int i = 0; i < 102; i++)
            TLaborDetail.getHourlyHours(at(1), at(2), at(0), at(0), i + 1, 0);
        assertEquals(1.0, first.get("Reg1"));
    }
}
