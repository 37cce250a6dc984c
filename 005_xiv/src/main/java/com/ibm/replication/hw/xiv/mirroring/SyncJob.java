/*
 * Holds one synchronization job of a mirror as plain strings and reads it from a job XML node.
 * fromNode checks the node name and copies the value of the id, name, job_type, job_status and
 * schedule_time children unchanged, so no field is parsed or validated and a missing child yields
 * whatever ParseUtils returns for it.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * A synchronization job of an asynchronous mirror that is queued or running.
 */
public class SyncJob {

    public static final String TAG_JOB = "job";

    private final String id;
    private final String mirrorName;
    private final String jobType;
    private final String status;
    /**
     * Kept as the device's text; no date parsing is done here.
     */
    private final String scheduleTime;

    public SyncJob(String id, String mirrorName, String jobType, String status, String scheduleTime) {
        this.id = id;
        this.mirrorName = mirrorName;
        this.jobType = jobType;
        this.status = status;
        this.scheduleTime = scheduleTime;
    }

    public String getId() {
        return id;
    }

    public String getMirrorName() {
        return mirrorName;
    }

    public String getJobType() {
        return jobType;
    }

    public String getStatus() {
        return status;
    }

    public String getScheduleTime() {
        return scheduleTime;
    }

    public static SyncJob fromNode(Node node) {
        if (!TAG_JOB.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_JOB);
        }
        ParseUtils pu = new ParseUtils();
        // mirrorName is filled from the name child and status from job_status, so field names and
        // tag names differ.
        return new SyncJob(pu.getElementTagValue(node, "id", "value"),
            pu.getElementTagValue(node, "name", "value"),
            pu.getElementTagValue(node, "job_type", "value"),
            pu.getElementTagValue(node, "job_status", "value"),
            pu.getElementTagValue(node, "schedule_time", "value"));
    }

    @Override
    public String toString() {
        return mirrorName + " job " + id + " " + jobType + " " + status;
    }
}
