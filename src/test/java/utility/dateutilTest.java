package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class dateutilTest
{
    private static Date d(int y, int m, int day) { return d(y, m, day, 0, 0, 0, 0); }

    private static Date d(int y, int m, int day, int h, int min, int s, int ms)
    {
        GregorianCalendar c = new GregorianCalendar(y, m - 1, day, h, min, s);
        c.set(GregorianCalendar.MILLISECOND, ms);
        return c.getTime();
    }

    @Test
    void readsBackTheProgramsOwnFormsAndWebForms()
    {
        Date t = d(2021, 3, 5, 14, 7, 9, 123);
        // what objectutil and TFormulaEvaluator.convertToString write for a date-time
        assertEquals(t, dateutil.parseDate("03-05-2021 14:07:09:123"));
        assertEquals("03-05-2021", dateutil.formatDate(t));
        assertEquals(d(2021, 3, 5), dateutil.parseDate("2021-03-05"));
        assertEquals(d(2021, 3, 5), dateutil.parseDate("3/5/2021"));
        assertEquals(d(2021, 3, 5, 14, 7, 0, 0), dateutil.parseDateTime("2021-03-05T14:07"));
        assertEquals(d(1970, 1, 1, 22, 30, 0, 0), dateutil.parseTime("10:30 pm"));
        assertEquals(d(2021, 3, 5), dateutil.parseDate("05032021", "ddMMyyyy"));
        assertEquals("", dateutil.formatDate((Date) null, "MM-dd-yyyy"));
    }

    @Test
    void textThatIsNoDateGivesNullOrEpoch()
    {
        assertNull(dateutil.parseDate("13-45-2021"));
        assertNull(dateutil.parseDate("03-05-2021 trailing"));
        assertNull(dateutil.parseDate("abc", "MM-dd-yyyy"));
        assertNull(dateutil.parseTime("noon"));
        assertEquals(0, dateutil.parseDateTime("not a date").getTime());
    }

    @Test
    void weekMonthAndQuarterBoundaries()
    {
        Date wed = d(2024, 1, 10, 15, 0, 0, 0);
        assertEquals(d(2024, 1, 7, 15, 0, 0, 0), dateutil.getWeekStart(0, wed, 1));   // Sunday
        assertEquals(d(2024, 1, 8, 15, 0, 0, 0), dateutil.getWeekStart(0, wed, 2));   // Monday
        assertEquals(d(2024, 1, 10, 15, 0, 0, 0), dateutil.getWeekStart(0, wed, 4));  // the day itself
        assertEquals(d(2024, 1, 6), dateutil.getWeekEnd(-1, d(2024, 1, 10), 1));
        assertEquals(d(2024, 2, 29), dateutil.getMonthEnd(1, d(2024, 1, 31)));
        assertEquals(d(2023, 12, 1), dateutil.getMonthStart(-1, d(2024, 1, 31)));
        assertEquals(d(2024, 10, 1), dateutil.getQuarterStart(0, d(2024, 11, 15)));
        assertEquals(d(2025, 3, 31), dateutil.getQuarterEnd(1, d(2024, 11, 15)));
    }

    @Test
    void yearsAreWholeWeeksFromTheWeekHoldingJanuaryFirst()
    {
        // 1 Jan 2024 is a Monday, 1 Jan 2025 a Wednesday
        assertEquals(d(2023, 12, 31), dateutil.getYearStart(0, d(2024, 6, 1), 1, 1));
        assertEquals(d(2024, 12, 28), dateutil.getYearEnd(0, d(2024, 6, 1), 1, 1));
        assertEquals(d(2024, 12, 29), dateutil.getYearStart(0, d(2024, 12, 30), 1, 1));
        assertEquals(d(2024, 1, 1), dateutil.getYearStart(0, d(2024, 6, 1), 2, 1));
    }

    @Test
    void daysAndBusinessDays()
    {
        assertEquals(0, dateutil.compDate(d(2024, 1, 10, 1, 0, 0, 0), d(2024, 1, 10, 23, 0, 0, 0)));
        assertTrue(dateutil.compDate(d(2024, 1, 9, 23, 0, 0, 0), d(2024, 1, 10)) < 0);
        assertEquals(d(2024, 2, 29), dateutil.incrementMonth(d(2024, 1, 31), 1));
        assertEquals(d(2024, 1, 8), dateutil.getLastOccurrenceOfDay(d(2024, 1, 10, 9, 0, 0, 0), "monday"));
        assertEquals(d(2024, 1, 10), dateutil.getLastOccurrenceOfDay(d(2024, 1, 10), "Wed"));
        assertNull(dateutil.getLastOccurrenceOfDay(d(2024, 1, 10), "someday"));
        Date today = dateutil.date(new Date());
        assertEquals(today, dateutil.getCurrentBusinessDay("00:00"));
        assertEquals(dateutil.getWeekStart(-1, today, 2), dateutil.getLastWeekStart("00:00", 2));
    }
}
