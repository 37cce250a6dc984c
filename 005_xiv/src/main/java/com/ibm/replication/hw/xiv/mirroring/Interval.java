/*
 * Maps mirror sync intervals between their colon-separated hours:minutes:seconds text and a count
 * of seconds. NEVER sits at zero, and EMPTY stands for absent or negative input. Both static
 * lookups scan the constants in declaration order: one matches the text ignoring case, the other
 * matches seconds exactly. Both return null when nothing matches.
 */
package com.ibm.replication.hw.xiv.mirroring;

public enum Interval {

	NEVER ("never", 0),
	MIN_INTERVAL ("00:00:20", 20),
	THIRTY_SECONDS ("00:00:30", 30),
	FORTY_SECONDS("00:00:40", 40),
	FIFTY_SECONDS("00:00:50", 50),
	ONE_MINUTE("00:01:00", 60),
	ONE_MIN_10_SEC("00:01:10", 70),
	ONE_MIN_20_SEC("00:01:20", 80),
	ONE_MIN_30_SEC("00:01:30", 90),
	ONE_MIN_40_SEC("00:01:40", 100),
	ONE_MIN_50_SEC("00:01:50", 110),
	TWO_MINUTES("00:02:00", 120),
	FIVE_MINUTES("00:05:00", 300),
	TEN_MINUTES("00:10:00", 600),
	FIFTEEN_MINUTES("00:15:00", 900),
	THIRTY_MINUTES("00:30:00", 1800),
	ONE_HOUR("01:00:00", 3600),
	TWO_HOURS("02:00:00", 7200),
	THREE_HOURS ("03:00:00", 10800),
	FOUR_HOURS ("04:00:00", 14400),
	SIX_HOURS ("06:00:00", 21600),
	EIGHT_HOURS("08:00:00", 28800),
	TWELVE_HOURS("12:00:00", 43200),
	/**
	 * EMPTY carries -1, so no non-negative lookup ever reaches it. getInterval(int) returns it
	 * directly for any negative argument, and getInterval(String) returns it for null or for the
	 * empty string.
	 */
	EMPTY("", -1);
	
	private final String interval; 	// Interval as represented in XCLI syntax
	private final int time; 		// Time in seconds
	
	private Interval(String interval, int time) {
		this.interval = interval;
		this.time = time;
	}
	
	public String getInterval() {
		return interval;
	}
	
	/**
	 * Example: "00:01:00" gives ONE_MINUTE and "NEVER" gives NEVER because case is ignored, while
	 * "00:01:05" matches no constant and falls through to null.
	 */
	public static Interval getInterval(String interval) {
		if (interval == null) {
			return EMPTY;
		} else {
			Interval value;
			Interval[] values = Interval.values();
			
			for (int i = 0; i < values.length; i++) {
				value = values[i];
				if (interval.equalsIgnoreCase(value.getInterval())) {
					// Found the syncInterval
					return value;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only the exact counts listed above match: 60 gives ONE_MINUTE, 0 gives NEVER, 45 gives null
	 * and -5 gives EMPTY.
	 */
	public static Interval getInterval(int seconds) {
		if (seconds < 0) {
			return EMPTY;		// -1
		} else {
			Interval value;
			Interval[] values = Interval.values();
			
			for (int i = 0; i < values.length; i++) {
				value = values[i];
				if (value.time == seconds) {
					// Found the syncInterval
					return value;
				}
			}
		}
		
		return null;
	}
}
