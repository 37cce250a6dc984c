/*
 * Turns stored or received schedule JSON back into a TaskSchedule. The String overload deals with
 * blank input and parsing, then hands the parsed map to the Map overload, which picks the kind of
 * schedule from the "type" key.
 */
package com.ibm.csm.common.schedule;

import com.ibm.json.java.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds a {@link TaskSchedule} from its JSON form (see {@link TaskSchedule}).
 */
public class TaskScheduleFactory {

	private TaskScheduleFactory() {
	}

	/**
	 * @param json the JSON text; null or empty gives a {@link NoTaskSchedule}
	 */
	public static TaskSchedule buildFromJSON(String json) {
		if (json == null || json.trim().isEmpty()) {
			return new NoTaskSchedule();
		}
		try {
			return buildFromJSON(JSONObject.parse(json));
		} catch (Exception e) {
			// Any failure, from bad JSON to a missing timeOfDay object or an hour out of range,
			// comes out as IllegalArgumentException carrying the text.
			throw new IllegalArgumentException("Not a task schedule: " + json, e);
		}
	}

	public static TaskSchedule buildFromJSON(Map<?, ?> json) {
		Object type = json.get("type");
		if (TaskSchedule.TYPE_INTERVAL.equals(type)) {
			return new TaskSchedule(toInt(json.get("intervalHours")));
		}
		if (TaskSchedule.TYPE_DAILY.equals(type)) {
			Map<?, ?> time = (Map<?, ?>) json.get("timeOfDay");
			LocalTime timeOfDay = LocalTime.of(toInt(time.get("hour")), toInt(time.get("minute")),
				toInt(time.get("second")), time.get("nano") == null ? 0 : toInt(time.get("nano")));
			Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
			Object list = json.get("daysOfWeek");
			// A missing or non-list daysOfWeek leaves the set empty, which TaskSchedule treats as
			// every day; [1,5] gives Monday and Friday.
			if (list instanceof List) {
				for (Object d : (List<?>) list) {
					days.add(DayOfWeek.of(toInt(d)));
				}
			}
			return new TaskSchedule(timeOfDay, days);
		}
		return new NoTaskSchedule();
	}

	private static int toInt(Object o) {
		// Numbers are truncated with intValue and text such as "4" is parsed; a null value throws
		// NullPointerException.
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString());
	}
}
