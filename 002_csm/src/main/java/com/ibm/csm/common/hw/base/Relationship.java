package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The state of a copy relationship (a pair) between a source and a target volume as the hardware
 * reports it: the pair state ("Defined", "DUPLEX", "PIT_ESTABLISHED" ...), the device states of
 * both sides, the reason of the last state change, the copy type and copy modes, and the amount
 * still out of sync against the total to copy (-1 while the total is not known).
 *
 * @param <S> the type of the source volume
 * @param <T> the type of the target volume
 */
public class Relationship<S extends VolumeIdentification, T extends VolumeIdentification> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final S source;

    private final T target;

    private String pairState;

    private int sourceState;

    private int targetState;

    private int stateChangeReasonCode;

    private int copyType;

    private final Set<Integer> copyModes = new LinkedHashSet<Integer>();

    private long numberOutOfSync;

    private long totalSyncCount = -1L;

    private boolean stateChangeGeneratedByPoller;

    public Relationship(S source, T target) {
        this(source, target, null);
    }

    public Relationship(S source, T target, String pairState) {
        this.source = source;
        this.target = target;
        this.pairState = pairState;
    }

    public S getSource() {
        return source;
    }

    public T getTarget() {
        return target;
    }

    public String getPairState() {
        return pairState;
    }

    public void setPairState(String pairState) {
        this.pairState = pairState;
    }

    /** Whether the pair is in the given state; a pair whose state is not known is in none. */
    public boolean isPairState(String state) {
        return pairState != null && pairState.equals(state);
    }

    public int getSourceState() {
        return sourceState;
    }

    public void setSourceState(int sourceState) {
        this.sourceState = sourceState;
    }

    public int getTargetState() {
        return targetState;
    }

    public void setTargetState(int targetState) {
        this.targetState = targetState;
    }

    public int getStateChangeReasonCode() {
        return stateChangeReasonCode;
    }

    public void setStateChangeReasonCode(int stateChangeReasonCode) {
        this.stateChangeReasonCode = stateChangeReasonCode;
    }

    public int getCopyType() {
        return copyType;
    }

    public void setCopyType(int copyType) {
        this.copyType = copyType;
    }

    public void addCopyMode(int copyMode) {
        copyModes.add(Integer.valueOf(copyMode));
    }

    public boolean hasCopyMode(int copyMode) {
        return copyModes.contains(Integer.valueOf(copyMode));
    }

    /** The copy modes of the pair, as text, in the order they were added. */
    public Collection<String> getAllCopyModes() {
        Collection<String> modes = new ArrayList<String>(copyModes.size());
        for (Integer mode : copyModes) {
            modes.add(mode.toString());
        }
        return modes;
    }

    public long getNumberOutOfSync() {
        return numberOutOfSync;
    }

    public void setNumberOutOfSync(long numberOutOfSync) {
        this.numberOutOfSync = numberOutOfSync;
    }

    public long getTotalSyncCount() {
        return totalSyncCount;
    }

    public void setTotalSyncCount(long totalSyncCount) {
        this.totalSyncCount = totalSyncCount;
    }

    /** Whether this state was found by a poller rather than reported by a hardware event. */
    public boolean wasStateChangeGeneratedByPoller() {
        return stateChangeGeneratedByPoller;
    }

    public void setStateChangeGeneratedByPoller(boolean stateChangeGeneratedByPoller) {
        this.stateChangeGeneratedByPoller = stateChangeGeneratedByPoller;
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName()).append('[').append(source).append(" -> ")
                .append(target).append(", ").append(pairState).append(", source state ").append(sourceState)
                .append(", target state ").append(targetState).append(", out of sync ").append(numberOutOfSync)
                .append('/').append(totalSyncCount).append(']').toString();
    }
}
