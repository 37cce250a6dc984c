/*
 * Every getter and setter locks the object itself, and the copy constructor locks the source while
 * it reads, so a copy never mixes values from before and after a concurrent change. Each setter
 * compares the old and new value before storing: null-safe through same for objects, by element
 * for the hardware types. The hardware types are held as a private array that is cloned on the way
 * in and out, with null turned into an empty array.
 */
package com.ibm.csm.server.session.statesmgr;

import java.util.Arrays;

import com.ibm.csm.server.db.objects.SessionLocal;

/**
 * The values of a session that its overview shows: name, state, status, role and counts. Each
 * setter returns true when it changed the value.
 */
public class SessionData {

    /** The status of a session that has no copy sets. */
    public static final int STATUS_DEFINED = -1;

    private String name;

    private String description;

    private String productionRole;

    /**
     * A new session reads Defined until a state is set or a stored one is loaded.
     */
    private String state = "Defined";

    /**
     * Stays -1 until a status is set.
     */
    private int status = STATUS_DEFINED;

    private String hyperswapStatus;

    private boolean errorFound;

    private boolean warningFound;

    private boolean recoverable;

    private boolean shadowing;

    private int copySetCount;

    /**
     * Never null: it starts empty, setHardwareTypes turns null into an empty array, and copies
     * clone it.
     */
    private String[] hardwareTypes = new String[0];

    private String group;

    public SessionData(String name, String description, String productionRole) {
        this.name = name;
        this.description = description;
        this.productionRole = productionRole;
    }

    /** The session as it is stored. */
    public SessionData(SessionLocal session) {
        // The stored name, description and role go through the plain constructor; state and group
        // follow.
        this(session.getSessionName(), session.getDescription(), session.getProductionRole());
        // A stored null state leaves the initial Defined in place.
        if (session.getState() != null) {
            state = session.getState();
        }
        group = session.getGroupName();
    }

    /** A copy of the other session data. */
    public SessionData(SessionData other) {
        // Locking the source keeps all its fields from one moment. The new object needs no lock,
        // since no other thread can see it before the constructor ends.
        synchronized (other) {
            name = other.name;
            description = other.description;
            productionRole = other.productionRole;
            state = other.state;
            status = other.status;
            hyperswapStatus = other.hyperswapStatus;
            errorFound = other.errorFound;
            warningFound = other.warningFound;
            recoverable = other.recoverable;
            shadowing = other.shadowing;
            copySetCount = other.copySetCount;
            // Cloned so the copy and the original never share one array;
            // ChangeRecordingSessionData depends on this to keep its previous values apart from
            // the current ones.
            hardwareTypes = other.hardwareTypes.clone();
            group = other.group;
        }
    }

    /**
     * Two nulls count as the same, while null and an empty string differ. For example,
     * setState(null) on a new object returns true, because the state there is Defined.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized String getDescription() {
        return description;
    }

    public synchronized boolean setDescription(String description) {
        // The comparison has to come before the assignment. Storing an equal value again changes
        // nothing.
        boolean modified = !same(this.description, description);
        this.description = description;
        return modified;
    }

    public synchronized String getProductionRole() {
        return productionRole;
    }

    public synchronized boolean setProductionRole(String productionRole) {
        boolean modified = !same(this.productionRole, productionRole);
        this.productionRole = productionRole;
        return modified;
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized boolean setState(String state) {
        boolean modified = !same(this.state, state);
        this.state = state;
        return modified;
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized boolean setStatus(int status) {
        // Plain int comparison, so setting -1 again returns false.
        boolean modified = this.status != status;
        this.status = status;
        return modified;
    }

    public synchronized String getHyperswapStatus() {
        return hyperswapStatus;
    }

    public synchronized boolean setHyperswapStatus(String hyperswapStatus) {
        boolean modified = !same(this.hyperswapStatus, hyperswapStatus);
        this.hyperswapStatus = hyperswapStatus;
        return modified;
    }

    public synchronized boolean isErrorFound() {
        return errorFound;
    }

    public synchronized boolean setErrorFound(boolean errorFound) {
        boolean modified = this.errorFound != errorFound;
        this.errorFound = errorFound;
        return modified;
    }

    public synchronized boolean isWarningFound() {
        return warningFound;
    }

    public synchronized boolean setWarningFound(boolean warningFound) {
        boolean modified = this.warningFound != warningFound;
        this.warningFound = warningFound;
        return modified;
    }

    public synchronized boolean isRecoverable() {
        return recoverable;
    }

    public synchronized boolean setRecoverable(boolean recoverable) {
        boolean modified = this.recoverable != recoverable;
        this.recoverable = recoverable;
        return modified;
    }

    public synchronized boolean isShadowing() {
        return shadowing;
    }

    public synchronized boolean setShadowing(boolean shadowing) {
        boolean modified = this.shadowing != shadowing;
        this.shadowing = shadowing;
        return modified;
    }

    public synchronized int getCopySetCount() {
        return copySetCount;
    }

    public synchronized boolean setCopySetCount(int copySetCount) {
        boolean modified = this.copySetCount != copySetCount;
        this.copySetCount = copySetCount;
        return modified;
    }

    public synchronized String[] getHardwareTypes() {
        // Cloned so a caller cannot change the stored types without going through the setter.
        return hardwareTypes.clone();
    }

    public synchronized boolean setHardwareTypes(String[] hardwareTypes) {
        // Null is treated as empty, so setHardwareTypes(null) on a new object returns false. The
        // comparison is by position, so {"A","B"} replacing {"B","A"} counts as a change.
        String[] types = hardwareTypes == null ? new String[0] : hardwareTypes.clone();
        boolean modified = !Arrays.equals(this.hardwareTypes, types);
        this.hardwareTypes = types;
        return modified;
    }

    public synchronized String getGroup() {
        return group;
    }

    public synchronized boolean setGroup(String group) {
        boolean modified = !same(this.group, group);
        this.group = group;
        return modified;
    }
}
