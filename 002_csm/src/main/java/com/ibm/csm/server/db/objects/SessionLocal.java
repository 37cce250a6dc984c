/*
 * Snapshot of one session row. Each of its ten fields is final and set once in the constructor, so
 * a change to the session means building a new instance rather than updating this one. It bundles
 * the session's copy rules object with its state, number of active drivers, in-use and in-generate
 * flags, the command being processed, the production role and the group name.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.policy.CopyRules;

/**
 * A row of REPMGR.SESSION1: a session with its copy rules, state and production role.
 */
public class SessionLocal {

    private final String sessionName;
    private final String description;
    private final CopyRules copyRules;
    private final String state;
    /**
     * Stored as given; the class checks no range, so nothing here prevents a negative count.
     */
    private final int numActiveDrivers;
    private final boolean inUse;
    private final boolean inGenerate;
    /**
     * Strings are copied unchanged; the class neither checks nor normalizes them, so a null in the
     * row reaches the getters as null.
     */
    private final String cmdBeingProcessed;
    private final String productionRole;
    private final String groupName;

    public SessionLocal(String sessionName, String description, CopyRules copyRules, String state, int numActiveDrivers,
            boolean inUse, boolean inGenerate, String cmdBeingProcessed, String productionRole, String groupName) {
        this.sessionName = sessionName;
        this.description = description;
        this.copyRules = copyRules;
        this.state = state;
        this.numActiveDrivers = numActiveDrivers;
        this.inUse = inUse;
        this.inGenerate = inGenerate;
        this.cmdBeingProcessed = cmdBeingProcessed;
        this.productionRole = productionRole;
        this.groupName = groupName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getDescription() {
        return description;
    }

    public CopyRules getCopyRules() {
        return copyRules;
    }

    public String getState() {
        return state;
    }

    public int getNumActiveDrivers() {
        return numActiveDrivers;
    }

    public boolean isInUse() {
        return inUse;
    }

    public boolean isInGenerate() {
        return inGenerate;
    }

    public String getCmdBeingProcessed() {
        return cmdBeingProcessed;
    }

    public String getProductionRole() {
        return productionRole;
    }

    public String getGroupName() {
        return groupName;
    }
}
