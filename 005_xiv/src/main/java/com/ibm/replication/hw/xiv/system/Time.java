/*
 * Holds a device's clock as four strings read from one time_list row. fromNode takes each from the
 * value attribute of the row's date, time, timezone and dst children, with no parsing or
 * conversion.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * The clock of a device (time_list): date, time, time zone and whether daylight saving is on.
 */
public class Time {

    private final String date;

    private final String time;

    private final String timeZone;

    private final String daylightSavingsTime;

    public Time(String date, String time, String timeZone, String daylightSavingsTime) {
        this.date = date;
        this.time = time;
        this.timeZone = timeZone;
        this.daylightSavingsTime = daylightSavingsTime;
    }

    /**
     * A missing child or value attribute leaves that field null rather than failing, so a partial
     * row still builds a Time.
     */
    public static Time fromNode(Node node) {
        ParseUtils pu = new ParseUtils();
        return new Time(pu.getElementTagValue(node, "date", "value"),
            pu.getElementTagValue(node, "time", "value"),
            pu.getElementTagValue(node, "timezone", "value"),
            pu.getElementTagValue(node, "dst", "value"));
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getDaylightSavingsTime() {
        return daylightSavingsTime;
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. a row without dst ends in "dst=null".
        return date + " " + time + " " + timeZone + " dst=" + daylightSavingsTime;
    }
}
