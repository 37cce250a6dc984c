package com.ibm.csm.common.options;

import java.util.Map;

/**
 * The schedule on which an XIV asynchronous mirror takes its sync jobs.
 */
public class ScheduleOption extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "SCHEDULE_TYPE";

    /**
     * A schedule: its name on the hardware and its interval in seconds. MIN_INTERVAL and NEVER are
     * schedules the hardware has built in; the others are created with their interval.
     */
    public enum Schedule {
        NEVER("never", 0),
        MIN_INTERVAL("min_interval", 20),
        THIRTY_SECONDS("00:00:30", 30),
        FORTY_SECONDS("00:00:40", 40),
        FIFTY_SECONDS("00:00:50", 50),
        ONE_MINUTE("00:01:00", 60),
        TWO_MINUTES("00:02:00", 120),
        FIVE_MINUTES("00:05:00", 300),
        TEN_MINUTES("00:10:00", 600),
        FIFTEEN_MINUTES("00:15:00", 900),
        THIRTY_MINUTES("00:30:00", 1800),
        ONE_HOUR("01:00:00", 3600),
        TWO_HOURS("02:00:00", 7200),
        THREE_HOURS("03:00:00", 10800),
        FOUR_HOURS("04:00:00", 14400),
        SIX_HOURS("06:00:00", 21600),
        EIGHT_HOURS("08:00:00", 28800),
        TWELVE_HOURS("12:00:00", 43200);

        private final String schedule;
        private final int seconds;

        private Schedule(String schedule, int seconds) {
            this.schedule = schedule;
            this.seconds = seconds;
        }

        public String getSchedule() {
            return schedule;
        }

        public int getSeconds() {
            return seconds;
        }

        public static Schedule getDefaultSchedule() {
            return MIN_INTERVAL;
        }

        /** @return the schedule of that name, case ignored, or null */
        public static Schedule fromSchedule(String name) {
            for (Schedule s : values()) {
                if (s.schedule.equalsIgnoreCase(name)) {
                    return s;
                }
            }
            return null;
        }

        /** @return the schedule of that interval, or null */
        public static Schedule fromSeconds(int seconds) {
            for (Schedule s : values()) {
                if (s.seconds == seconds) {
                    return s;
                }
            }
            return null;
        }
    }

    private Schedule schedule = Schedule.getDefaultSchedule();

    public ScheduleOption() {
        super(NAME);
    }

    public ScheduleOption(String sequenceName) {
        super(NAME, sequenceName);
        setUpdateDriverOnChange(true);
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public int getScheduleSeconds() {
        return schedule.getSeconds();
    }

    /** Sets the schedule by its name or its interval as the hardware writes it. */
    public void setSchedule(String name) {
        Schedule s = Schedule.fromSchedule(name);
        if (s == null) {
            throw new IllegalArgumentException("Unknown schedule " + name);
        }
        this.schedule = s;
    }

    /** Sets the schedule by its interval in seconds. */
    public void setSchedule(int seconds) {
        Schedule s = Schedule.fromSeconds(seconds);
        if (s == null) {
            throw new IllegalArgumentException("No schedule of " + seconds + " seconds");
        }
        this.schedule = s;
    }

    /**
     * @return whether the RPO is longer than the schedule interval; a missing option, or a schedule
     *         that never runs, is always valid
     */
    public static boolean isValidCombination(RPOOption rpo, ScheduleOption schedule) {
        if (rpo == null || schedule == null || schedule.getSchedule() == Schedule.NEVER) {
            return true;
        }
        return schedule.getScheduleSeconds() < rpo.getDesiredRPO();
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("schedule", schedule.getSchedule());
        values.put("seconds", schedule.getSeconds());
    }
}
