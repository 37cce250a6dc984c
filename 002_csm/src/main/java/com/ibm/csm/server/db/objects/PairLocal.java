/*
 * A mutable in-memory record of one copy pair: source and target volume IDs and keys, the session,
 * sequence and driver it belongs to, its state, and flags read back from storage. Volume capacity
 * and space-efficient type are resolved lazily through a CapacityWrapper. The wrapper is filled
 * either on the caller's thread or by one shared background CapacityInitializer that drains a
 * queue of wrappers on the "CSMSEC" thread service. The class also keeps a three-slot out-of-sync
 * history, a set of copy modes guarded by the list's own monitor, cached CCA values parsed from
 * the volume IDs, and an update counter that callers use to claim a transaction before changing
 * the pair.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSHelper;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.StringUtil;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents a copy pair.
 *
 * A PairLocal consists of a source ID, source key, target ID target key and a
 * driver ID.
 *
 */
public class PairLocal implements Comparable<PairLocal> {

    /**
     * Values for the direction field. With AB_DIRECTION (true), the size and space-efficient
     * getters read the wrapper's source slot for the source. With BA_DIRECTION (false) they swap
     * slots, so the session's source is the stored target volume.
     */
    public static final boolean AB_DIRECTION = true;
    public static final boolean BA_DIRECTION = false;


    // holds the entry/exit debug tracing flag for this class...
    private static final boolean debug = CSMConfiguration.get("com.ibm.csm.server.pairlocal.debug", false);

    /**
     * Interned by every constructor and setter that assigns it. It is part of equals, hashCode and
     * the cached DriverIdentifier.
     */
    protected String driverID;

    /**
     * The first constructor sets this equal to the source ID. It takes part in equals and
     * hashCode.
     */
    protected String copysetID;

    protected String sourceID;
    protected String sourceKey;
    protected String targetID;
    protected String targetKey;

    /**
     * Nicknames start empty, but constructors that take nicknames store whatever they are given,
     * including null. The getters turn null into an empty string.
     */
    protected String sourceNickname = "";
    protected String targetNickname = "";

    protected String sequenceName;
    protected String sessionName;
    protected String state;
    /**
     * The two long constructors store an empty string here when given null. setPendingState stores
     * its argument unchanged.
     */
    protected String pendingState;
    protected boolean isNew;
    protected String timestamp;
    protected boolean isShadowing;
    protected boolean isConsistent;
    protected CmdResult lastResult;
    protected int pendingReasonCode;
    protected boolean isInHWConsistencyGroup;

    /**
     * AB_DIRECTION means that source to target is from the session's perspective
     * BA_DIRECTION means that the target is the perspecive of the session
     */
    protected boolean direction = AB_DIRECTION;
    /**
     * Defaults to true, and the copy constructor does not copy it. This class only stores and
     * returns it.
     */
    private boolean checkForMultiTargetFailover = true;


    /**
     * Holds the lazily resolved capacities and space-efficient types. The copy constructor reuses
     * the same instance, so a lookup done for one copy serves every copy made from it.
     */
    private final CapacityWrapper capacityWrapper;

    /**
     * -1 means not syncing or unknown. The copy constructor does not carry this value over.
     */
    protected int progress = -1;

    /**
     * Guards only driverIdentifier. It is separate from the copyModes and wrapper monitors, so
     * building the identifier never waits on them.
     */
    private final Object DRIVER_ID_LOCK = new Object();
    protected DriverIdentifier driverIdentifier = null;
    /**
     * Goes through the setters, so the names are interned and the identifier and CCA caches are
     * reset. The copyset ID is taken from the source ID. Keys, state and lastResult stay null, and
     * the capacity lookup is deferred until sizes are first requested. clearOutOfSyncCounts is not
     * called here, so the history arrays hold zeros rather than -1.
     */
    public PairLocal(final String sourceID, final String targetID, final String driver,
            final String session, final String sequence) {
        setSourceID(sourceID);
        setCopysetID(sourceID);
        setTargetID(targetID);
        setDriverID(driver);
        setSessionName(session);
        setSequenceName(sequence);

        capacityWrapper = new CapacityWrapper(sourceID, targetID);
        updateCounter = new AtomicLong();
    }

    /**
     * Builds a pair with keys and nicknames. pendingState and timestamp start empty, the flags
     * start false and isNew starts true.
     */
    public PairLocal(final String copysetID, final String sourceID, final String sourceKey, final String targetID, final String targetKey, final String state, final String driverID,
            final String sessionName, final String sequenceName, final CmdResult lastResult, final boolean direction, final String srcNickname, final String tgtNickname) {

        this.copysetID = copysetID;
        this.sourceID = sourceID;
        this.sourceKey = sourceKey;
        this.targetID = targetID;
        this.targetKey = targetKey;
        this.state = StringUtil.intern(state);
        this.driverID = StringUtil.intern(driverID);
        this.sessionName = StringUtil.intern(sessionName);
        this.sequenceName = StringUtil.intern(sequenceName);
        this.pendingState = "";
        this.isNew = true;
        this.timestamp = "";
        this.isShadowing = false;
        this.isConsistent = false;
        this.lastResult = lastResult;
        this.pendingReasonCode = 0;
        this.isInHWConsistencyGroup = false;
        this.direction = direction;
        this.sourceNickname = srcNickname;
        this.targetNickname = tgtNickname;
        clearOutOfSyncCounts();
        updateCounter = new AtomicLong();

        capacityWrapper = new CapacityWrapper(this.sourceID, this.targetID);
        // On a fresh wrapper compute returns false and queues the wrapper once with the shared
        // CapacityInitializer, so the database lookup runs off the constructing thread. The return
        // value is ignored here.
        capacityWrapper.compute();
    }

    /**
     * Creates a pair from the given source and target elements. The capacity and
     * space efficient type information is taken directly from the elements.
     */
    public PairLocal(final String copysetID,
            final Element source, final Element target, final String state, final String driverID,
            final String sessionName, final String sequenceName, final CmdResult lastResult,
            final boolean direction) {

        this.copysetID = copysetID;
        this.sourceID = source.getElementID();
        this.sourceKey = source.getInternalName();
        this.targetID = target.getElementID();
        this.targetKey = target.getInternalName();
        this.state = StringUtil.intern(state);
        this.driverID = StringUtil.intern(driverID);
        this.sessionName = StringUtil.intern(sessionName);
        this.sequenceName = StringUtil.intern(sequenceName);
        this.pendingState = "";
        this.isNew = true;
        this.timestamp = "";
        this.isShadowing = false;
        this.isConsistent = false;
        this.lastResult = lastResult;
        this.pendingReasonCode = 0;
        this.isInHWConsistencyGroup = false;
        this.direction = direction;
        this.sourceNickname = source.getNickname();
        this.targetNickname = target.getNickname();
        updateCounter = new AtomicLong();

        // A wrapper built from elements is already marked complete, so no background lookup is
        // queued for this pair.
        capacityWrapper = new CapacityWrapper(source, target);

        clearOutOfSyncCounts();
    }

    /**
     * Short form without keys or nicknames. It gets a fresh empty CmdResult and AB direction.
     */
    public PairLocal(final String copysetID, final String sourceID, final String targetID,
            final String state, final String driverID, final String sessionName, final String sequenceName) {

        this.copysetID = copysetID;
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.state = StringUtil.intern(state);
        this.driverID = StringUtil.intern(driverID);
        this.sessionName = StringUtil.intern(sessionName);
        this.sequenceName = StringUtil.intern(sequenceName);
        this.pendingState = "";
        this.isNew = true;
        this.timestamp = "";
        this.isShadowing = false;
        this.isConsistent = false;
        this.lastResult = new CmdResult();
        this.pendingReasonCode = 0;
        this.isInHWConsistencyGroup = false;
        this.direction = AB_DIRECTION;
        updateCounter = new AtomicLong();
        clearOutOfSyncCounts();
        
        capacityWrapper = new CapacityWrapper(sourceID, targetID);
        capacityWrapper.compute();
    }

    /**
     * Full form for a pair read back from storage, with keys but no nicknames. A null pendingState
     * becomes an empty string.
     */
    public PairLocal(final String copysetID, final String sourceID, final String sourceKey, final String targetID, final String targetKey, final String state, final String driverID,
            final String pendingState, final String sessionName, final String sequenceName, final boolean isNew, final String timestamp, final boolean isShadowing,
            final boolean isConsistent, final CmdResult lastResult, final int pendingReasonCode, final boolean isInHWConsistencyGroup, final boolean direction) {

        this.copysetID = copysetID;
        this.sourceID = sourceID;
        this.sourceKey = sourceKey;
        this.targetID = targetID;
        this.targetKey = targetKey;
        this.state = StringUtil.intern(state);
        this.driverID = StringUtil.intern(driverID);

        if (pendingState == null) {
            this.pendingState = "";
        }
        else {
            this.pendingState = StringUtil.intern(pendingState);
        }

        this.sessionName = StringUtil.intern(sessionName);
        this.sequenceName = StringUtil.intern(sequenceName);

        this.isNew = isNew;
        this.timestamp = timestamp;
        this.isShadowing = isShadowing;
        this.isConsistent = isConsistent;
        this.lastResult = lastResult;
        this.pendingReasonCode = pendingReasonCode;
        this.isInHWConsistencyGroup = isInHWConsistencyGroup;
        this.direction = direction;
        updateCounter = new AtomicLong();
        clearOutOfSyncCounts();
        
        capacityWrapper = new CapacityWrapper(sourceID, targetID);
        capacityWrapper.compute();
    }

    /**
     * Same as the form above but with nicknames instead of keys, so sourceKey and targetKey stay
     * null.
     */
    public PairLocal(final String copysetID, final String sourceID, final String targetID, final String state,
            final String driverID, final String pendingState, final String sessionName, final String sequenceName,
            final boolean isNew, final String timestamp, final boolean isShadowing, final boolean isConsistent,
            final CmdResult lastResult, final int pendingReasonCode, final boolean isInHWConsistencyGroup,
            final boolean direction, final String sourceNickname, final String targetNickname) {

        this.copysetID = copysetID;
        this.sourceID = sourceID;
        this.targetID = targetID;
        this.state = StringUtil.intern(state);
        this.driverID = StringUtil.intern(driverID);

        if (pendingState == null) {
            this.pendingState = "";
        }
        else {
            this.pendingState = StringUtil.intern(pendingState);
        }

        this.sessionName = StringUtil.intern(sessionName);
        this.sequenceName = StringUtil.intern(sequenceName);
        this.isNew = isNew;
        this.timestamp = timestamp;
        this.isShadowing = isShadowing;
        this.isConsistent = isConsistent;
        this.lastResult = lastResult;
        this.pendingReasonCode = pendingReasonCode;
        this.isInHWConsistencyGroup = isInHWConsistencyGroup;
        this.direction = direction;
        this.sourceNickname = sourceNickname;
        this.targetNickname = targetNickname;
        updateCounter = new AtomicLong();
        clearOutOfSyncCounts();

        capacityWrapper = new CapacityWrapper(sourceID, targetID);
        capacityWrapper.compute();
    }

    /*
     * Copy constructor; shares the update counter and capacity information of the given pair.
     */
    public PairLocal(final PairLocal pair) {
        this.sourceID = pair.getSourceID();
        this.sourceKey = pair.getSourceKey();
        this.targetID = pair.getTargetID();
        this.targetKey = pair.getTargetKey();

        this.state = StringUtil.intern(pair.getState());
        this.driverID = StringUtil.intern(pair.getDriverID());
        this.pendingState = StringUtil.intern(pair.getPendingState());
        this.sessionName = StringUtil.intern(pair.getSessionName());
        this.sequenceName = StringUtil.intern(pair.getSequenceName());

        this.isNew = pair.getIsNew();
        this.timestamp = pair.getTimestamp();
        this.isShadowing = pair.getIsShadowing();
        this.isConsistent = pair.getIsConsistent();
        this.lastResult = pair.getLastResult();
        this.pendingReasonCode = pair.getPendingReasonCode();
        this.isInHWConsistencyGroup = pair.getIsInHWConsistencyGroup();
        this.direction = pair.getDirection();

        this.copysetID = pair.getCopysetID();
        this.sourceNickname = pair.getSourceNickname();
        this.targetNickname = pair.getTargetNickname();
        
        // Because the counter is shared, a successful compareAndSetUpdateCount on the copy also
        // advances the original's count, so both see one update sequence.
        this.updateCounter = pair.updateCounter;
        // The out-of-sync history is reset rather than copied. Copy modes, progress and the CCA
        // caches also start from their field defaults.
        clearOutOfSyncCounts();

        capacityWrapper = pair.capacityWrapper;
    }

    /**
     * Built on first use from the current session, sequence and driver ID. It is reused until one
     * of those setters drops it.
     */
    public DriverIdentifier getDriverIdentifier() {
        synchronized(DRIVER_ID_LOCK) {
            if (driverIdentifier == null) {
                driverIdentifier = new DriverIdentifier(getSessionName(), getSequenceName(), getDriverID());
            }
            return driverIdentifier;
        }
    }

    public String getCopysetID() {
        return copysetID;
    }

    public boolean getDirection() {
        return direction;
    }

    public String getDriverID() {
        return driverID;
    }

    public boolean getIsConsistent() {
        return isConsistent;
    }

    public boolean getIsInHWConsistencyGroup() {
        return isInHWConsistencyGroup;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public boolean getIsShadowing() {
        return isShadowing;
    }

    public CmdResult getLastResult() {
        return lastResult;
    }

    public int getPendingReasonCode() {
        return pendingReasonCode;
    }

    public String getPendingState() {
        return pendingState;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSourceID() {
        return sourceID;
    }

    public String getState() {
        return state;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setLastResult(final CmdResult lastResult) {
        this.lastResult = lastResult;
    }

    public void setPendingState(final String pendingState) {
        this.pendingState = pendingState;
    }

    public String getSourceNickname() {
        if (sourceNickname == null) {
            return "";
        }

        return sourceNickname;
    }

    public String getTargetNickname() {
        if (targetNickname == null) {
            return "";
        }

        return targetNickname;
    }

    /**
     * Pair objects are equivalent if the following fields are identical: sourceID
     * targetID sessionName driverID copysetID sequenceName
     */
    @Override
    public boolean equals(final Object obj) {

        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof PairLocal)) {
            return false;
        }

        else {
            final PairLocal p = (PairLocal) obj;
            // Only these six identity fields count. Keys, nicknames, state and direction are
            // ignored, so two pairs differing only in state are equal.
            if (sourceID.equals(p.getSourceID()) && targetID.equals(p.getTargetID()) && sessionName.equals(p.getSessionName())
                    && driverID.equals(p.getDriverID()) && copysetID.equals(p.getCopysetID())
                    && sequenceName.equals(p.getSequenceName())) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Return a hash code for this object, ensuring that equivalent objects (See
     * equals()) return the same hash code.
     */
    @Override
    public int hashCode() {
        // Equal pairs concatenate to the same string and so hash alike. Different splits such as
        // "ab"+"c" and "a"+"bc" may collide, which the hashCode contract allows.
        return (sourceID + targetID + sessionName + driverID + copysetID + sequenceName).hashCode();
    }

    /**
     * Set the source ID of this PairLocal
     */
    public void setSourceID(final String sourceID) {
        this.sourceID = sourceID;

        // Drops the cached source CCA so the next getSrcCCA parses the new ID.
        srcCCA = CCA_NOT_SET;
    }

    /**
     * Set the source key of this PairLocal
     */
    public void setSourceKey(final String sourceKey) {
        this.sourceKey = sourceKey;
    }

    /**
     * Set the target ID of this PairLocal
     */
    public void setTargetID(final String targetID) {
        this.targetID = targetID;

        // Drops the cached target CCA so the next getTgtCCA parses the new ID.
        tgtCCA = CCA_NOT_SET;
    }

    /**
     * Set the target key of this PairLocal
     */
    public void setTargetKey(final String targetKey) {
        this.targetKey = targetKey;
    }

    public void setState(final String state) {
        this.state = state.intern();
        // A move back to "Defined" (in any letter case) wipes the out-of-sync history and all copy
        // modes.
        if ("Defined".equalsIgnoreCase(state)) {
            clearOutOfSyncCounts();
            clearCopyModes();
        }
    }

    public void setDriverID(final String driverID) {
        this.driverID = driverID.intern();
        // Drops the cached identifier so the next getDriverIdentifier rebuilds it. The cache is
        // built from session, sequence and driver ID, and each of their setters clears it.
        synchronized(DRIVER_ID_LOCK) {
            driverIdentifier = null;
        }
    }

    public void setSessionName(final String sessionName) {
        this.sessionName = sessionName.intern();
        synchronized(DRIVER_ID_LOCK) {
            driverIdentifier = null;
        }
    }

    public void setSequenceName(final String sequenceName) {
        this.sequenceName = sequenceName.intern();
        synchronized(DRIVER_ID_LOCK) {
            driverIdentifier = null;
        }
    }

    /**
     * Set whether or not this PairLocal is new
     */
    public void setNew(final boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Set the timestamp on this PairLocal
     */
    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Set whether or not this PairLocal is shadowing
     */
    public void setShadowing(final boolean isShadowing) {
        this.isShadowing = isShadowing;
    }

    /**
     * Set whether or not this PairLocal is consistent
     */
    public void setConsistent(final boolean isConsistent) {
        this.isConsistent = isConsistent;
    }

    /**
     * Set the pending reason code on this PairLocal
     */
    public void setPendingReasonCode(final int pendingReasonCode) {
        this.pendingReasonCode = pendingReasonCode;
    }

    /**
     * Set whether or not this PairLocal is in a hardware consistency group
     */
    public void setInHWConsistencyGroup(final boolean isInHWConsistencyGroup) {
        this.isInHWConsistencyGroup = isInHWConsistencyGroup;
    }

    /**
     * Set whether or not this pair is reversed
     */
    public void setDirection(final boolean direction) {
        this.direction = direction;
    }

    /**
     * Set the copySetID of this PairLocal
     */
    public void setCopysetID(final String copysetID) {
        this.copysetID = copysetID;
    }

    /**
     * Set the sourceNickname of this PairLocal
     */
    public void setSourceNickname(final String sourceNickname) {
        this.sourceNickname = sourceNickname;
    }

    /**
     * Set the targetNickname of this PairLocal
     */
    public void setTargetNickname(final String targetNickname) {
        this.targetNickname = targetNickname;
    }

    /**
     * A single worker shared by all pairs. Every wrapper that needs a background lookup goes
     * through this one queue.
     */
    protected static CapacityInitializer capIniter = new CapacityInitializer();
    protected static class CapacityInitializer implements Work {
        /**
         * A lock-free queue, so add can be called from any thread while work() drains it.
         */
        private ConcurrentLinkedQueue<CapacityWrapper> queue = new ConcurrentLinkedQueue<CapacityWrapper>();

        private ThreadService ts;
        /**
         * True while this worker is submitted to or running on the thread service. It keeps the
         * worker from being submitted twice at once.
         */
        private final AtomicBoolean inPool = new AtomicBoolean(false);

        /**
         * Looks up the "CSMSEC" service once and reuses it. If the service is not found, the
         * exception is logged and rethrown as a RuntimeException, which reaches the caller of add.
         */
        private synchronized ThreadService getThreadService() {
            if (ts == null) {
                try {
                    ts = ThreadService.getThreadService("CSMSEC");
                }
                catch (final ThreadServiceNotFoundException e) {
                    Log.exception(this, "<init>", e);
                    throw new RuntimeException(e);
                }
            }
            return ts;
        }

        public CapacityInitializer() {
        }

        /**
         * The wrapper is enqueued first, then the worker is submitted only if inPool flips from
         * false to true. For example, if three wrappers are added before the worker runs, only the
         * first add submits it and one run drains all three.
         */
        public void add(final CapacityWrapper cw) {
            final String METHOD = "add";
            if (debug) { Log.trace(this, METHOD, "source: " + cw.getSourceId() + " target: " + cw.getTargetId()); }

            queue.add(cw);
            if (inPool.compareAndSet(false, true)) {
                if (debug) { Log.trace(this, METHOD, "not yet in the pool so adding it"); }
                getThreadService().addWork(this);
            }
        }

        @Override
        public void work() {
            // Drains until the queue looks empty. The null check covers a poll that finds nothing.
            while (!queue.isEmpty()) {
                final CapacityWrapper cw = queue.poll();
                if (cw != null) {
                    // With force false, only sides whose capacity is still null are looked up.
                    cw.fillInInfo(false);
                }
            }

            // The flag is cleared before the queue is checked again. An add that enqueued after
            // the loop ended, but still saw inPool true, did not submit the worker, and without
            // this check its wrapper would wait for some later add.
            inPool.set(false);

            // The compareAndSet stops a double submission when that late add has already claimed
            // the flag and resubmitted the worker itself.
            if (!queue.isEmpty() && inPool.compareAndSet(false, true)) {
                getThreadService().addWork(this);
            }
        }

    }

    /**
     * Retrieves the Source Capacity, which may be from a different ESS depending on the
     * mirroring direction. Will return an unknown capacity of 0 until the actual Capacity is retrieved.
     * @return Source {@link Capacity}
     */
    public Capacity getSourceSize() {
        final String METHOD = "getSourceSize";

        // Non-blocking. If the wrapper is not complete, compute queues the background lookup and
        // the method returns an UNKNOWN capacity of 0. Callers must treat that as not yet known
        // and ask again later.
        if (direction) {
            if (!capacityWrapper.compute()) {
                return new Capacity(CapacityType.UNKNOWN, 0L);
            }
            return capacityWrapper.getSourceCapacity();
        } else {
            if (!capacityWrapper.compute()) {
                return new Capacity(CapacityType.UNKNOWN, 0L);
            }
            return capacityWrapper.getTargetCapacity();
        }
    }

    /**
     * Retrieves the Target Capacity, which may be from a different ESS depending on the
     * mirroring direction. Will return an unknown capacity of 0 until the actual Capacity is retrieved.
     * @return Target {@link Capacity}
     */
    public Capacity getTargetSize() {
        // Mirror of getSourceSize: in BA direction the pair's target is the wrapper's source slot.
        if (!direction) {
            if (!capacityWrapper.compute()) {
                return new Capacity(CapacityType.UNKNOWN, 0L);
            }
            return capacityWrapper.getSourceCapacity();
        } else {
            if (!capacityWrapper.compute()) {
                return new Capacity(CapacityType.UNKNOWN, 0L);
            }
            return capacityWrapper.getTargetCapacity();
        }
    }

    /**
     * If the source capacity is not yet populated this will look it up, or wait
     * for a lookup that is already in progress.
     *
     * @return Capacity of Source
     */
    public Capacity getSourceSizeWait() {
        // Blocking form. The wrapper getter fills the data on this thread when no lookup has been
        // claimed yet, or waits up to MAX_WAIT_TIME for the worker and then fills any side still
        // missing itself.
        if (direction) {
            return capacityWrapper.getSourceCapacity();
        } else {
            return capacityWrapper.getTargetCapacity();
        }
    }

    /**
     * If the target capacity is not yet populated this will look it up, or wait
     * for a lookup that is already in progress.
     *
     * @return Capacity of Target
     */
    public Capacity getTargetSizeWait() {
        if (!direction) {
            return capacityWrapper.getSourceCapacity();
        } else {
            return capacityWrapper.getTargetCapacity();
        }
    }

    /**
     * Retrieves the Source Space Efficient type based on the mirroring direction.
     *
     * @return Source {@link Element.SpaceEfficientType}
     */
    public Element.SpaceEfficientType getSourceSEtype() {
        // Resolved through the same blocking path as the Wait getters. The value stays UNK when
        // the element cannot be found.
        if (direction) {
            return capacityWrapper.getSourceSpaceEfficientType();
        } else {
            return capacityWrapper.getTargetSpaceEfficientType();
        }
    }

    /**
     * Retrieves the Target Space Efficient type based on the mirroring direction.
     *
     * @return Target {@link Element.SpaceEfficientType}
     */
    public Element.SpaceEfficientType getTargetSEtype() {
        // Mirror of getSourceSEtype based on direction.
        if (direction) {
            return capacityWrapper.getTargetSpaceEfficientType();
        } else {
            return capacityWrapper.getSourceSpaceEfficientType();
        }
    }

    /**
     * Retrieves a syncing pair's transition progress. Returns -1 when not
     * sync'ing or unknown.
     *
     * @return int representing the percentage-complete
     */
    public int getProgress() {
        final String METHOD = "getProgress";
        if (debug) { Log.entry(this, METHOD, Integer.valueOf(progress)); }
        return progress;
    }

    /**
     * Sets the transition progress for a syncing pair.
     *
     * @param progress
     */
    public void setProgress(final int progress) {
        this.progress = progress;
    }

    /**
     * Number of out-of-sync samples kept. Slot 0 is the newest.
     */
    private static final int OUT_OF_SYNC_HISTORY_SIZE = 3;

    /**
     * Set to -1 by clearOutOfSyncCounts to mark empty slots. addOutOfSyncCount replaces these
     * arrays rather than changing them.
     */
    protected long[] outOfSyncCounts = new long[OUT_OF_SYNC_HISTORY_SIZE];
    protected long[] outOfSyncTimestamps = new long[OUT_OF_SYNC_HISTORY_SIZE];

    /**
     * Shifts the history right and puts the new sample in slot 0. Once the last slot holds a
     * positive timestamp it is kept, so it pins the oldest sample. Example from cleared arrays:
     * adding (5,100), (7,200), (9,300) gives counts [9,7,5]. Adding (11,400) then gives [11,9,5]
     * with timestamps [400,300,100], not [11,9,7].
     */
    public void addOutOfSyncCount(final long outOfSyncCount, final long timestamp) {
        final long[] newOutOfSyncCounts = new long[outOfSyncCounts.length];
        final long[] newOutOfSyncTimestamps = new long[outOfSyncCounts.length];

        System.arraycopy(outOfSyncCounts, 0, newOutOfSyncCounts, 1, outOfSyncCounts.length - 1);
        newOutOfSyncCounts[0] = outOfSyncCount;

        System.arraycopy(outOfSyncTimestamps, 0, newOutOfSyncTimestamps, 1, outOfSyncTimestamps.length - 1);
        newOutOfSyncTimestamps[0] = timestamp;

        // Only a positive timestamp counts as filled. A -1 (cleared) or 0 last slot is overwritten
        // by the shifted value.
        if (outOfSyncTimestamps[outOfSyncTimestamps.length - 1] > 0) {
            newOutOfSyncCounts[outOfSyncCounts.length - 1] = outOfSyncCounts[outOfSyncCounts.length - 1];
            newOutOfSyncTimestamps[outOfSyncTimestamps.length - 1] = outOfSyncTimestamps[outOfSyncTimestamps.length - 1];
        }

        // The old arrays are swapped out rather than written, so an array a caller got earlier is
        // not changed by later adds. clearOutOfSyncCounts, by contrast, fills the current arrays
        // in place.
        this.outOfSyncCounts = newOutOfSyncCounts;
        this.outOfSyncTimestamps = newOutOfSyncTimestamps;
    }

    /**
     * Marks every slot as empty with -1 in the current arrays, which callers holding them will
     * see.
     */
    public void clearOutOfSyncCounts() {
        Arrays.fill(outOfSyncCounts, -1L);
        Arrays.fill(outOfSyncTimestamps, -1L);
    }

    public long[] getOutOfSyncCounts() {
        return outOfSyncCounts;
    }

    public long[] getOutOfSyncTimestamps() {
        return outOfSyncTimestamps;
    }

    /**
     * Copy modes are kept as decimal strings of their int values. The list doubles as the monitor
     * for every copy-mode method.
     */
    protected ArrayList<String> copyModes = new ArrayList<String>();

    /**
     * Adds the mode only if it is absent, then wakes any thread waiting on the list's monitor.
     */
    public void addCopyMode(final int copyMode) {
        synchronized (copyModes) {
            final String strForm = Integer.toString(copyMode);

            if (!copyModes.contains(strForm)) {
                copyModes.add(strForm);
            }
            copyModes.notifyAll();
        }
    }

    /**
     * Removes one matching string, if present, and wakes waiters on the list's monitor.
     */
    public void removeCopyMode(final int copyMode) {
        final String mode = Integer.toString(copyMode);
        synchronized (copyModes) {

            copyModes.remove(mode);
            copyModes.notifyAll();
        }
    }

    /**
     * Each mode is checked against the list as it grows, so repeats within the input are also
     * added only once.
     */
    public void addAllCopyModes(final int[] copyModes) {
        synchronized (this.copyModes) {
            for (final int copyMode : copyModes) {
                final String strForm = Integer.toString(copyMode);

                if (!this.copyModes.contains(strForm)) {
                    this.copyModes.add(strForm);
                }
            }
        }
    }

    /**
     * Replaces the whole set with the given strings as they are. They must be in Integer.toString
     * form to match the int-based checks, and duplicates in the input are kept.
     */
    public void setCopyModes(final Collection<String> copyModes) {
        synchronized (this.copyModes) {
            this.copyModes.clear();
            this.copyModes.addAll(copyModes);
        }
    }

    /**
     * Matches by the decimal string of the mode.
     */
    public boolean hasCopyMode(final int copyMode) {
        synchronized (copyModes) {
            return copyModes.contains(Integer.toString(copyMode));
        }
    }

    /**
     * A null or empty array returns true. For example, modes {1,3} against stored {"1","2"}
     * returns false when it reaches 3.
     */
    public boolean hasAllCopyModes(final int[] modes) {
        if (modes == null || modes.length == 0) {
            return true;
        }

        synchronized (copyModes) {
            for (int i = 0; i < modes.length; i++) {
                if (!copyModes.contains(Integer.toString(modes[i]))) {
                    return false;
                }
            }

            copyModes.notifyAll();
            return true;
        }
    }

    public void clearCopyModes() {
        synchronized (copyModes) {
            copyModes.clear();
            copyModes.notifyAll();
        }
    }

    /**
     * Decided from the source ID alone. The target ID is not examined.
     */
    public boolean isSVC() {
        return SVCUtils.isSVCEntity(getSourceID());
    }

    public boolean isESSDS() {
        final String sourceId = getSourceID();
        // A plain prefix match on the source ID.
        return (sourceId.startsWith("ESS") || sourceId.startsWith("DS6000") || sourceId.startsWith("DS8000"));
    }

    public boolean isXIV() {
        return XIVUtils.isXIVEntity(getSourceID());
    }

    /**
     * -1 marks a CCA that has not been parsed yet. The setSourceID and setTargetID setters reset
     * the caches to it.
     */
    private int CCA_NOT_SET = -1;
    private int srcCCA = CCA_NOT_SET;
    private int tgtCCA = CCA_NOT_SET;

    /**
     * Returns the source CCA
     * @return int
     */
    public int getSrcCCA() {
        // Parsed once and cached. If parsing yields -1, the value is parsed again on every call.
        if (srcCCA == CCA_NOT_SET) {
            srcCCA = getCCA(getSourceID());
        }

        return srcCCA;
    }

    /**
     * Returns the target CCA
     * @return int
     */
    public int getTgtCCA() {
        if (tgtCCA == CCA_NOT_SET) {
            tgtCCA = getCCA(getTargetID());
        }

        return tgtCCA;
    }

    /**
     * A VolumeBuildException from parsing is logged and rethrown as UnsupportedOperationException
     * with the original as its cause, so callers see an unchecked exception for volume IDs without
     * a CCA.
     */
    private int getCCA(final String volID) {
        int volCCA = CCA_NOT_SET;
        try {
            volCCA = ESSHelper.parseCCA(volID);
        }
        catch (final VolumeBuildException vbe) {
            RMLog.log.exception(this, "getVolCCA", vbe);
            throw new UnsupportedOperationException("Method unsupported for this volume type.", vbe);
        }

        return volCCA;
    }

    /**
     * Compares PairLocal objects based on src nickname
     */
    @Override
    public int compareTo(final PairLocal pair) {
        // Orders by source nickname only, with null nicknames read as empty. Pairs with the same
        // nickname compare as 0 even when equals is false.
        return getSourceNickname().compareTo(pair.getSourceNickname());
    }

    /**
     * Reloads all the capacity information on the calling thread and notifies
     * the session's state manager, if there is one.
     */
    public void resetCapacity() {
        // With force true, both sides are looked up again under the wrapper's lock even if they
        // were complete. The state manager is notified only after the new values are in place.
        capacityWrapper.fillInInfo(true);
        // No state manager for the session means no progress update or event is raised.
        final StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(getSessionName());
        if (sm != null) {
            sm.updateSequenceProgress(getSequenceName());
            sm.throwSessionInfoEvent(true);
        }
    }

    private static class CapacityWrapper {
        /**
         * Defaults to 0. With 0, computeWait's loop condition is false at once, so callers fill
         * the data themselves without waiting.
         */
        private static final long MAX_WAIT_TIME = CSMConfiguration.get("com.ibm.csm.server.pairlocal.capacity_max_wait_milliseconds", 0);
        private final String sourceId;
        private final String targetId;
        /**
         * Null means the side has not been looked up. fillInInfo with force false uses this to
         * pick which sides to fetch.
         */
        private Capacity sourceCapacity = null;
        private Capacity targetCapacity = null;

        private Element.SpaceEfficientType
                        sourceSpaceEfficientType = Element.SpaceEfficientType.UNK,
                        targetSpaceEfficientType = Element.SpaceEfficientType.UNK;

        /**
         * Volatile so compute and computeSameThread can check it without taking the wrapper's
         * lock.
         */
        private volatile boolean completed = false;
        /**
         * Claimed once by whichever path starts the first lookup, the background queue or a
         * caller's thread. Later callers see it set and take the waiting path.
         */
        private AtomicBoolean inQueue = new AtomicBoolean(false);

        private CapacityWrapper(final String sourceId, final String targetId) {
            this.sourceId = sourceId;
            this.targetId = targetId;
        }

        /**
         * Fills both sides directly from the elements and marks the wrapper complete, so no
         * database lookup is ever needed.
         */
        private CapacityWrapper(final Element source, final Element target) {
            if (source == null || target == null) {
                throw new IllegalArgumentException("Element is null");
            }
            this.sourceId = source.getElementID();
            this.targetId = target.getElementID();

            this.sourceCapacity = Capacity.fromElement(source);
            this.sourceSpaceEfficientType = source.getSpaceEfficientType();

            this.targetCapacity = Capacity.fromElement(target);
            this.targetSpaceEfficientType = target.getSpaceEfficientType();

            this.completed = true;
        }

        /**
         * Synchronized, so the worker, resetCapacity and the getters never fill at the same time.
         * A missing element yields UNKNOWN 0 and leaves that side's SE type unchanged. completed
         * is set even then, so it is not retried until a forced fill.
         */
        private synchronized void fillInInfo(final boolean force) {
            final String METHOD = "fillInInfo";
            if (debug) { Log.entry(this, METHOD, "source: " + getSourceId() + " target: " + getTargetId() + " force: " + force); }

            if (sourceCapacity == null || force) {
                final Element element = ECDBCmdHandler.findElementByElementID(this.sourceId);
                if (element != null) {
                    final Capacity capacity = Capacity.fromElement(element);
                    if (debug) { Log.trace(this, METHOD, "set source capacity to " + capacity); }
                    this.sourceCapacity = capacity;
                    this.sourceSpaceEfficientType = element.getSpaceEfficientType();
                } else {
                    this.sourceCapacity = new Capacity(CapacityType.UNKNOWN, 0L);
                }
            }

            if (targetCapacity == null || force) {
                final Element element = ECDBCmdHandler.findElementByElementID(this.targetId);
                if (element != null) {
                    final Capacity capacity = Capacity.fromElement(element);
                    if (debug) { Log.trace(this, METHOD, "set target capacity to " + capacity); }
                    this.targetCapacity = capacity;
                    this.targetSpaceEfficientType = element.getSpaceEfficientType();
                } else {
                    this.targetCapacity = new Capacity(CapacityType.UNKNOWN, 0L);
                }
            }
            this.completed = true;
        }

        /**
         * These getters hold the wrapper's lock while computing, so callers block until this
         * thread or the worker has filled the data.
         */
        private synchronized Element.SpaceEfficientType getSourceSpaceEfficientType() {
            computeSameThread(MAX_WAIT_TIME);
            return sourceSpaceEfficientType;
        }

        private synchronized Element.SpaceEfficientType getTargetSpaceEfficientType() {
            computeSameThread(MAX_WAIT_TIME);
            return targetSpaceEfficientType;
        }

        private synchronized Capacity getSourceCapacity() {
            computeSameThread(MAX_WAIT_TIME);
            return sourceCapacity;
        }

        private synchronized Capacity getTargetCapacity() {
            computeSameThread(MAX_WAIT_TIME);
            return targetCapacity;
        }

        /**
         * Non-blocking check. On the first incomplete call it queues this wrapper with the shared
         * worker, and later calls only return false.
         */
        private boolean compute() {
            if (completed) {
                return true;
            }
            if (inQueue.compareAndSet(false, true)) {
                capIniter.add(this);
            }
            return false;
        }

        /**
         * Repeats the check, waiting in slices until the data is complete or maxTime has passed
         * since the start. wait releases the monitor, so the worker's fillInInfo can run in
         * between.
         */
        private void computeWait(final long maxTime) throws InterruptedException {
            final String METHOD = "computeWait";
            if (!compute()) {
                synchronized (this) {
                    final long startTime = System.currentTimeMillis();
                    while (!compute() && System.currentTimeMillis() < startTime + maxTime) {
                        if (debug) { Log.trace(this, METHOD, "wait for " + maxTime); }
                        wait(maxTime);
                    }
                }
            }
        }

        private void computeSameThread(final long maxTime) {
            // Fast path once filled. The volatile read sees a completed value set by another
            // thread.
            if (completed) {
                return;
            }

            if (inQueue.compareAndSet(false, true)) {
                // not queued yet, so look the information up on this thread
                fillInInfo(false);
            } else {
                // Someone else has already claimed the lookup, so wait for it up to maxTime first.
                try {
                    computeWait(maxTime);
                } catch (final InterruptedException ie) {
                    RMLog.log.exception(this, "computeSameThread", ie);
                    // Restores the interrupt flag that wait cleared, so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                }

                // After a timeout this thread fills the data itself. Only sides still null are
                // fetched, so a side the worker already set is kept.
                if (!completed) {
                    fillInInfo(false);
                }
            }
        }
        public String getSourceId() {
            return sourceId;
        }
        public String getTargetId() {
            return targetId;
        }
        public void setCompleted(final boolean completed) {
            this.completed = completed;
        }

    }

    /**
     * Sets the source capacity and marks the capacity information as computed once both sides are known.
     * @param capacity
     */
    public void setSourceSize(final Capacity capacity) {
        // Writes the slot that getSourceSize reads for the current direction, under the wrapper's
        // lock. completed is set only when both sides are filled, so a missing side is still looked up.
        synchronized (capacityWrapper) {
            if (direction) {
                capacityWrapper.sourceCapacity = capacity;
            } else {
                capacityWrapper.targetCapacity = capacity;
            }
            capacityWrapper.completed = capacityWrapper.sourceCapacity != null && capacityWrapper.targetCapacity != null;
        }
    }

    /**
     * Returns a basic string representation of this PairLocal
     */
    @Override
    public String toString() {
        return "source:" + getSourceID() + " target:" + getTargetID() + " session:" + getSessionName() + " sequence:"
                + getSequenceName() + " copsetID:" + getCopysetID() + " driver:" + getDriverID() + " direction: "
                + getDirection();
    }

    /**
     * Only stored and returned by this class.
     */
    public void setCheckForMultiTargetFailover(final boolean value) {
        this.checkForMultiTargetFailover = value;
    }

    public boolean getCheckForMultiTargetFailover() {
        return this.checkForMultiTargetFailover;
    }

    /**
     * Shared between a pair and every copy made from it by the copy constructor.
     */
    private final AtomicLong updateCounter;

    /**
     * @return Returns the current value of the updateCounter.
     */
    public long getUpdateCount() {
        // Returns 0 if no counter is present.
        if (updateCounter != null)
            return updateCounter.get();
        else
            return 0;
    }

    /**
     * This will increment the updateCounter from transactionId to (transactionId + 1). If it successfully incremented
     * true is returned. If there is another series of updates going on, this method will return false.
     *
     * @param transactionId
     * @return boolean True if the updateCounter was successfully incremented from transactionId to (transactionId + 1)
     */
    public boolean compareAndSetUpdateCount(final long transactionId) {
        // Optimistic claim. If the count is 4, a caller that read 4 and calls this with 4 moves it
        // to 5 and gets true. Another caller that also read 4 then gets false and must read the
        // count again.
        return updateCounter.compareAndSet(transactionId, transactionId + 1);
    }
}
