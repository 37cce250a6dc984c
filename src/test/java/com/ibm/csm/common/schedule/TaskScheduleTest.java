/*
 * Checks when a TaskSchedule runs next, either every N hours at a minute offset or at a time of
 * day on chosen weekdays. It also checks that schedules and scheduled action options come back
 * unchanged from their JSON or database forms through the factories. Times are built in the JVM's
 * default zone, so the expectations hold in any zone.
 */
package com.ibm.csm.common.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class TaskScheduleTest {

    /**
     * Reads a local date-time text in the system zone, the same zone getNextDate is expected to
     * work in.
     */
    private static Date at(String localDateTime) {
        return Date.from(LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void intervalRunsAtTheOffsetMinuteAfterTheStartAndThenEveryIntervalHours() {
        TaskSchedule every4h = new TaskSchedule(4);

        // From 10:20 with offset 37 the run is 10:37 the same hour. From exactly 10:37 it moves 4
        // hours on to 14:37, so a start equal to a run time does not count as next.
        assertEquals(at("2026-03-02T10:37:00"), every4h.getNextDate(at("2026-03-02T10:20:00"), 37));
        assertEquals(at("2026-03-02T14:37:00"), every4h.getNextDate(at("2026-03-02T10:37:00"), 37));
        // From 21:30 with offset 5 the expected run is 01:05 the next day, not 22:05, so interval
        // runs do not simply fall at the next hour with that minute.
        assertEquals(at("2026-03-03T01:05:00"), every4h.getNextDate(at("2026-03-02T21:30:00"), 5));
    }

    @Test
    void dailyRunsAtTheTimeOfDayOnTheNextAllowedDay() {
        // 2026-03-02 is a Monday
        TaskSchedule monFri = new TaskSchedule(LocalTime.of(2, 30), EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY));
        // A null day set means the schedule may run on any day.
        TaskSchedule everyDay = new TaskSchedule(LocalTime.of(2, 30), null);

        // At 01:00 on the Monday, 02:30 is still ahead, so the run is that day. At exactly 02:30
        // it moves to the next allowed day, the Friday.
        assertEquals(at("2026-03-02T02:30:00"), monFri.getNextDate(at("2026-03-02T01:00:00"), 0));
        assertEquals(at("2026-03-06T02:30:00"), monFri.getNextDate(at("2026-03-02T02:30:00"), 0));
        // Once 02:30 has passed, the every-day schedule runs at 02:30 the following day.
        assertEquals(at("2026-03-03T02:30:00"), everyDay.getNextDate(at("2026-03-02T03:00:00"), 0));
    }

    @Test
    void theStoredJsonGivesTheSameScheduleBackAndNoScheduleNeverRuns() throws Exception {
        TaskSchedule daily = new TaskSchedule(LocalTime.of(23, 15, 10), EnumSet.of(DayOfWeek.SUNDAY));
        TaskSchedule copy = TaskScheduleFactory.buildFromJSON(daily.toJSON());

        assertEquals(daily, copy);
        // The copy keeps the seconds and the Sunday-only rule, so from a Monday midnight the run
        // is that week's Sunday at 23:15:10.
        assertEquals(at("2026-03-08T23:15:10"), copy.getNextDate(at("2026-03-02T00:00:00"), 0));
        assertEquals(new TaskSchedule(6), new TaskSchedule(6).createDuplicateTaskSchedule());
        // A null JSON text gives a NoTaskSchedule, whose getNextDate gives null, so it never runs.
        assertTrue(TaskScheduleFactory.buildFromJSON((String) null) instanceof NoTaskSchedule);
        assertNull(TaskScheduleFactory.buildFromJSON(new NoTaskSchedule().toJSON()).getNextDate(new Date(), 0));
    }

    @Test
    void actionOptionsKeepTheirValuesThroughTheDatabaseForm() {
        WaitForRolePairProgressActionOption wait = new WaitForRolePairProgressActionOption("S1", "H1-H2", 90, 60000);
        // The type name and the database text are all the factory needs to rebuild the same
        // subclass with its role pair, percentage and timeout.
        ScheduledActionOption read = ScheduledActionOptionFactory.createActionOption(wait.getType(), "S1",
            wait.getOptionsForDB());

        WaitForRolePairProgressActionOption copy = (WaitForRolePairProgressActionOption) read;
        assertEquals("H1-H2", copy.getRolePair());
        assertEquals(90, copy.getPercentageComplete());
        assertEquals(60000, copy.getTimeout());
        // A wait option stored without a timeout reads back with -1.
        assertEquals(-1, ((WaitForScheduledActionOption) ScheduledActionOptionFactory
            .createActionOption(WaitForScheduledActionOption.TYPE, "S1", "{\"state\":\"Prepared\"}")).getTimeout());
        // An unknown type name gives null rather than an exception.
        assertNull(ScheduledActionOptionFactory.createActionOption("No Such Action", "S1", "{}"));
    }
}
