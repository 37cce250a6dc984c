/*
 * Holds one past synchronization job row: mirror name, start time, duration and size. fromNode
 * accepts only a job element and reads each field's value through ParseUtils. It converts duration
 * and size with toLong, so an unparsable number becomes -1 instead of an error.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * A finished synchronization job of an asynchronous mirror. Numbers that are absent or not
 * numbers read as -1.
 */
public class PastSyncJob {

    public static final String TAG_JOB = "job";

    private final String mirrorName;
    private final String startTime;
    private final long duration;
    private final long size;

    public PastSyncJob(String mirrorName, String startTime, long duration, long size) {
        this.mirrorName = mirrorName;
        this.startTime = startTime;
        this.duration = duration;
        this.size = size;
    }

    public String getMirrorName() {
        return mirrorName;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public static PastSyncJob fromNode(Node node) {
        // Any other element name throws IllegalArgumentException, which the list command turns
        // into a skipped row.
        if (!TAG_JOB.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_JOB);
        }
        ParseUtils pu = new ParseUtils();
        return new PastSyncJob(pu.getElementTagValue(node, "name", "value"),
            pu.getElementTagValue(node, "start_time", "value"),
            toLong(pu.getElementTagValue(node, "duration", "value")),
            toLong(pu.getElementTagValue(node, "size", "value")));
    }

    private static long toLong(String value) {
        try {
            // Long.parseLong also throws NumberFormatException for null, so a missing value gives
            // -1 too; for example, "42" gives 42 and "n/a" gives -1.
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    @Override
    public String toString() {
        // The duration is printed with an s suffix; the size is printed without a unit.
        return mirrorName + " " + startTime + " " + duration + "s " + size;
    }
}
