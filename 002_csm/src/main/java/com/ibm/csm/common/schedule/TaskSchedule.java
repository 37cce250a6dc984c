package com.ibm.csm.common.schedule;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * When a scheduled task runs. Either every <code>intervalHours</code> hours, at the minute given
 * by the task's offset, or once a day at <code>timeOfDay</code> (server time zone) on the
 * <code>daysOfWeek</code> (every day when none are given).
 * The JSON form (see {@link TaskScheduleFactory}) is stored in REPMGR.SCHEDULEDTASK.SCHEDULE:
 * <pre>{"type":"interval","intervalHours":4}
 * {"type":"daily","timeOfDay":{"hour":2,"minute":30,"second":0,"nano":0},"daysOfWeek":[1,5]}</pre>
 */
public class TaskSchedule implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_INTERVAL = "interval";
	public static final String TYPE_DAILY = "daily";

	private final int intervalHours;
	private final LocalTime timeOfDay;
	private final Set<DayOfWeek> daysOfWeek;

	/** A schedule that runs every <code>intervalHours</code> hours. */
	public TaskSchedule(int intervalHours) {
		if (intervalHours <= 0) {
			throw new IllegalArgumentException("intervalHours must be positive: " + intervalHours);
		}
		this.intervalHours = intervalHours;
		this.timeOfDay = null;
		this.daysOfWeek = EnumSet.noneOf(DayOfWeek.class);
	}

	/** A schedule that runs at the time of day on the given days (every day if none). */
	public TaskSchedule(LocalTime timeOfDay, Set<DayOfWeek> daysOfWeek) {
		this.intervalHours = 0;
		this.timeOfDay = timeOfDay;
		this.daysOfWeek = daysOfWeek == null || daysOfWeek.isEmpty()
			? EnumSet.noneOf(DayOfWeek.class) : EnumSet.copyOf(daysOfWeek);
	}

	/** For subclasses that never run. */
	protected TaskSchedule() {
		this.intervalHours = 0;
		this.timeOfDay = null;
		this.daysOfWeek = EnumSet.noneOf(DayOfWeek.class);
	}

	/**
	 * The first run date strictly after <code>from</code>.
	 * @param from the date to start from
	 * @param offset minute of the hour at which interval schedules run
	 * @return the next date, or null when this schedule never runs
	 */
	public Date getNextDate(Date from, int offset) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime start = LocalDateTime.ofInstant(from.toInstant(), zone);
		LocalDateTime next;
		if (intervalHours > 0) {
			next = start.truncatedTo(ChronoUnit.HOURS).withMinute(Math.floorMod(offset, 60));
			while (!next.isAfter(start)) {
				next = next.plusHours(intervalHours);
			}
		} else if (timeOfDay != null) {
			LocalDate day = start.toLocalDate();
			next = day.atTime(timeOfDay);
			while (!next.isAfter(start)
				|| (!daysOfWeek.isEmpty() && !daysOfWeek.contains(next.getDayOfWeek()))) {
				day = day.plusDays(1);
				next = day.atTime(timeOfDay);
			}
		} else {
			return null;
		}
		return Date.from(next.atZone(zone).toInstant());
	}

	public TaskSchedule createDuplicateTaskSchedule() {
		return TaskScheduleFactory.buildFromJSON(toJSONObject().toString());
	}

	public int getIntervalHours() {
		return intervalHours;
	}

	public LocalTime getTimeOfDay() {
		return timeOfDay;
	}

	/** The JSON text of this schedule, as read by {@link TaskScheduleFactory#buildFromJSON(String)}. */
	public String toJSON() throws IOException {
		return toJSONObject().serialize();
	}

	protected JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		if (intervalHours > 0) {
			json.put("type", TYPE_INTERVAL);
			json.put("intervalHours", Long.valueOf(intervalHours));
		} else {
			json.put("type", TYPE_DAILY);
			JSONObject time = new JSONObject();
			time.put("hour", Long.valueOf(timeOfDay.getHour()));
			time.put("minute", Long.valueOf(timeOfDay.getMinute()));
			time.put("second", Long.valueOf(timeOfDay.getSecond()));
			time.put("nano", Long.valueOf(timeOfDay.getNano()));
			json.put("timeOfDay", time);
			JSONArray days = new JSONArray();
			for (DayOfWeek d : daysOfWeek) {
				days.add(Long.valueOf(d.getValue()));
			}
			json.put("daysOfWeek", days);
		}
		return json;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}
}
