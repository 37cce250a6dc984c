/*
 * Carries the clock text from a query, plus an optional map from which a time zone id and name are
 * read. An error result can still hold clock text. Both accessors answer null when the map is
 * empty.
 */
package com.ibm.svc.cli.api.query.result;

import com.ibm.svc.cli.api.CliResult;

import java.util.HashMap;
import java.util.Map;

public class ClockQueryResult extends CliResult 
{
	/**
	 * Lookups use the lower-case keys "id" and "timezone", so the map must store them in that
	 * form.
	 */
	private static final String TIME_ZONE_ID = "id".toLowerCase();
	private static final String TIME_ZONE = "timezone".toLowerCase();
	private String clockString = null;
	/**
	 * This field starts empty. A null passed to setTimeZoneMap makes both getters throw on
	 * isEmpty.
	 */
	private Map<String, String> timeZoneMap = new HashMap<String, String>();
	
	public ClockQueryResult() {
		/*
		 * Intentionally left blank
		 */
	}
	
	public ClockQueryResult(String clock) {
		setClockString(clock);
	}
	public ClockQueryResult(String errorCode, String message, String clock) {
		super(errorCode, null, message);
		setClockString(clock);
	}
	
	public String getClockString() {
		return clockString;
	}
	
	public void setClockString(String clock) {
		this.clockString = clock;
	}
	
	public void setTimeZoneMap(Map<String, String> timeZone) {
		this.timeZoneMap = timeZone;
	}
	
	public Integer getTimeZoneID() {
		if(timeZoneMap.isEmpty())
			return null;
		try {
			// A missing or non-numeric id makes parseInt throw, and that gives null. For example,
			// "12" gives 12 and "abc" gives null.
			return Integer.parseInt(timeZoneMap.get(TIME_ZONE_ID));
		} catch(Throwable t) {
			return null;
		}
	}

	public String getTimeZone() {
		if(timeZoneMap.isEmpty())
			return null;
		return timeZoneMap.get(TIME_ZONE);
	}
	
}
