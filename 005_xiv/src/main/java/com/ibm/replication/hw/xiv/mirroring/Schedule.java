/*
 * Holds a mirror synchronization schedule and reads it from a schedule XML node. fromNode checks
 * the node name, then takes the value of the name, interval and predefined children; the interval
 * text goes through Interval.getInterval, and the predefined flag is true only for yes in any
 * letter case.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * A schedule of asynchronous mirror synchronization: a name and an interval.
 */
public class Schedule {

    public static final String TAG_SCHEDULE = "schedule";

    private final String name;

    private final Interval interval;

    private final boolean predefined;

    public Schedule(String name, Interval interval, boolean predefined) {
        this.name = name;
        this.interval = interval;
        this.predefined = predefined;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the interval, or null when the device reports one this library does not know
     */
    public Interval getInterval() {
        return interval;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public static Schedule fromNode(Node node) {
        if (!TAG_SCHEDULE.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_SCHEDULE);
        }
        ParseUtils pu = new ParseUtils();
        return new Schedule(pu.getElementTagValue(node, "name", "value"),
            Interval.getInterval(pu.getElementTagValue(node, "interval", "value")),
            "yes".equalsIgnoreCase(pu.getElementTagValue(node, "predefined", "value")));
    }

    @Override
    public String toString() {
        // An interval that did not resolve prints as null, for example "daily (null)".
        return name + " (" + interval + ")";
    }
}
