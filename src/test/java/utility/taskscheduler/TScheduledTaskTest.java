package utility.taskscheduler;

import static org.junit.jupiter.api.Assertions.*;

import aspect.TMainWin;

import drivers.aspect.TAbstractDriver;
import drivers.aspect.TDriverInterface;
import drivers.aspect.TDriverStructRecord;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resources.TApplication;

class TScheduledTaskTest
{
    @BeforeAll
    static void application()
    {
        // drivers read their debug settings from the application's tokens
        if (TMainWin.Application == null)
            TMainWin.Application = new TApplication(null);
    }

    /** a scheduler driver holding one task record; integer fields are type 6 */
    static TDriverInterface driver(Map<String, Object> record)
    {
        return new TAbstractDriver() {
            public boolean isFieldDefined(String id) { return record.containsKey(id); }
            public synchronized Object getField(String id, int i) { return record.get(id); }
            public TDriverStructRecord getDriverStructRecord(String id)
            {
                TDriverStructRecord r = new TDriverStructRecord();
                r.ID = id;
                r.FieldType = record.get(id) instanceof Integer ? 6 : 3;
                return r;
            }
            public synchronized int putField(TDriverStructRecord r, int i, Object v) { record.put(r.ID, v); return 1; }
        };
    }

    static Date at(int y, int m, int d, int h, int mi) { return new GregorianCalendar(y, m - 1, d, h, mi).getTime(); }

    static Map<String, Object> task(int type, Date start, Date last)
    {
        Map<String, Object> r = new HashMap<>();
        r.put("TaskName", "Nightly"); r.put("TaskEnabled", Boolean.TRUE); r.put("TaskIntervalType", type);
        r.put("TaskInitialStartTime", start); r.put("TaskResult", 0);
        for (String u : new String[] { "Years", "Months", "Days", "Hours", "Minutes", "Seconds" }) r.put("Task" + u + "BetweenExecution", 0);
        if (last != null) r.put("TaskLastExecuted", last);
        return r;
    }

    @Test
    void recurringTaskRunsAtFirstSlotAfterLastExecution()
    {
        Map<String, Object> r = task(1, at(2020, 1, 1, 2, 0), at(2020, 1, 5, 2, 0));
        r.put("TaskDaysBetweenExecution", 1); r.put("TaskHoursBetweenExecution", 6);
        TScheduledTask t = new TScheduledTask(driver(r), 0);
        // slots 1-1 02:00, 1-2 08:00, 1-3 14:00, 1-4 20:00, 1-6 02:00
        assertEquals(at(2020, 1, 6, 2, 0), t.getNextExecTime());
        assertTrue(t.shouldExecute());
        t.setNextExecTime();
        assertTrue(t.getNextExecTime().after(new Date()));
        assertFalse(t.shouldExecute());
    }

    @Test
    void monthlySlotsStayOnTheStartDayAndNeverRunTaskIsDueAtStart()
    {
        Map<String, Object> r = task(1, at(2020, 1, 31, 9, 0), null);
        r.put("TaskMonthsBetweenExecution", 1);
        TScheduledTask t = new TScheduledTask(driver(r), 0);
        assertEquals(at(2020, 1, 31, 9, 0), t.getNextExecTime());
        assertEquals(at(2020, 2, 29, 9, 0), t.getNextExecTime(at(2020, 2, 1, 0, 0)));
        assertEquals(at(2020, 3, 31, 9, 0), t.getNextExecTime(at(2020, 3, 1, 0, 0)));
    }

    @Test
    void onceSpecificDayAndEmptyIntervals()
    {
        assertNull(new TScheduledTask(driver(task(0, at(2020, 1, 1, 0, 0), at(2020, 1, 1, 0, 0))), 0).getNextExecTime());
        assertNull(new TScheduledTask(driver(task(1, at(2020, 1, 1, 0, 0), at(2020, 1, 1, 0, 0))), 0).getNextExecTime());
        Map<String, Object> r = task(2, at(2020, 1, 10, 7, 30), null);
        r.put("Specific_Day_Of_Month", 31); r.put("TaskMonthsBetweenExecution", 2);
        TScheduledTask t = new TScheduledTask(driver(r), 0);
        assertEquals(at(2020, 3, 31, 7, 30), t.getNextExecTime(at(2020, 2, 1, 0, 0)));
        assertEquals(at(2020, 5, 31, 7, 30), t.getNextExecTime(at(2020, 3, 31, 7, 30)));
    }

    @Test
    void resultsAreWrittenBackInTheFieldType()
    {
        Map<String, Object> r = task(1, at(2020, 1, 1, 0, 0), null);
        r.put("TaskMessage", "");
        r.put("TaskExpression", "=now()");
        TScheduledTask t = new TScheduledTask(driver(r), 0);
        t.setTaskResult(2);
        t.setTaskMessage("done");
        assertEquals(Integer.valueOf(2), r.get("TaskResult"));
        assertEquals("done", r.get("TaskMessage"));
        assertEquals("now()", t.getTaskExpression());
        assertNull(t.getField("TaskContent"));
    }
}
