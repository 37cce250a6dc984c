package com.ibm.csm.common.results.query;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The short state and health of a sequence (role pair) of a session: how many pairs it has and how
 * many are shadowing, recoverable or in error, its pair state counts, its copy type, direction,
 * HyperSwap (IOS) load state and progress.
 */
public class SequenceInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    /** the base copy types of a sequence */
    public enum CopyType {
        MM, GC, FC, HSIB
    }

    /**
     * The state of the HyperSwap (HS_...) or hardened freeze (HF_...) configuration of a sequence
     * on z/OS.
     */
    public enum IOSLoadState {
        HS_Not_Loaded, HS_Load_Issued, HS_Capable, HS_Cmd_Available, HS_Disabled, HF_Load_Issued, HF_Managed,
        HF_Partly_Managed, HF_Not_Loaded, TurnedOff;

        /**
         * @return the state of that name (case ignored), or null for null or no such state
         */
        public static IOSLoadState getLoadStateFromString(String name) {
            if (name != null) {
                for (IOSLoadState s : values()) {
                    if (s.name().equalsIgnoreCase(name.trim())) {
                        return s;
                    }
                }
            }
            return null;
        }

        public boolean isHyperSwapType() {
            return name().startsWith("HS_");
        }

        public boolean isHardenFreezeType() {
            return name().startsWith("HF_");
        }

        /**
         * @return whether HyperSwap is loaded and usable (HS_Capable or HS_Cmd_Available)
         */
        public boolean isHyperSwapLoaded() {
            return this == HS_Capable || this == HS_Cmd_Available;
        }

        /**
         * @return whether hardened freeze is loaded (HF_Managed or HF_Partly_Managed)
         */
        public boolean isHardenedFreezeLoaded() {
            return this == HF_Managed || this == HF_Partly_Managed;
        }

        public boolean isTurnedOff() {
            return this == TurnedOff;
        }

        /**
         * @return whether the host function is turned off or not loaded (TurnedOff, HS_Not_Loaded, HF_Not_Loaded)
         */
        public boolean isOffOrNotLoaded() {
            return this == TurnedOff || this == HS_Not_Loaded || this == HF_Not_Loaded;
        }
    }

    /** the states that are not hardened freeze states */
    public static final IOSLoadState[] NOT_HF_STATES = states(false);

    /** the states that are not HyperSwap states */
    public static final IOSLoadState[] NOT_HS_STATES = states(true);

    private static IOSLoadState[] states(boolean hardenFreeze) {
        List<IOSLoadState> list = new ArrayList<IOSLoadState>();
        for (IOSLoadState s : IOSLoadState.values()) {
            if (hardenFreeze ? !s.isHyperSwapType() : !s.isHardenFreezeType()) {
                list.add(s);
            }
        }
        return list.toArray(new IOSLoadState[list.size()]);
    }

    private final String sequenceName;

    private String sessionName;

    private String productionRole;

    private boolean isRecoverable;

    private boolean isShadowing;

    private String timestamp;

    private int exceptionNum;

    private int recoverableNum;

    private int numShadowing;

    private int totalNumPairs;

    private int numInHWCG;

    private int numWarning;

    private PairStateCount[] pairStateCount = new PairStateCount[0];

    private String baseCopyType = "";

    /** source to target (the session's A to B) until the sequence is reversed */
    private boolean seqDirection = true;

    private boolean activated;

    private int job;

    private IOSLoadState iosLoadState = IOSLoadState.TurnedOff;

    private boolean isIOSConnected;

    private boolean gcOnlyMode;

    private boolean gmLegSuspended;

    private boolean preventFlash;

    private boolean backupSupported;

    private String userDefinedCGName;

    private Progress progress;

    public SequenceInfo(String sequenceName, String sessionName) {
        this.sequenceName = sequenceName;
        this.sessionName = sessionName;
    }

    public SequenceInfo(Sequence sequence, String productionRole, String sessionName) {
        this(sequence.getName(), sessionName);
        this.productionRole = productionRole;
    }

    /**
     * An image of a sequence, as the command checkers build it.
     */
    public SequenceInfo(String sequenceName, boolean isRecoverable, boolean isShadowing, String timestamp,
            int exceptionNum, int recoverableNum, int numShadowing, int totalNumPairs, PairStateCount[] pairStateCount,
            String baseCopyType, boolean seqDirection) {
        this(sequenceName, null);
        this.isRecoverable = isRecoverable;
        this.isShadowing = isShadowing;
        this.timestamp = timestamp;
        this.exceptionNum = exceptionNum;
        this.recoverableNum = recoverableNum;
        this.numShadowing = numShadowing;
        this.totalNumPairs = totalNumPairs;
        setPairStateCount(pairStateCount);
        setBaseCopyType(baseCopyType);
        this.seqDirection = seqDirection;
    }

    /**
     * @param activated
     *          whether the sequence has been started
     */
    public SequenceInfo(String sequenceName, boolean isRecoverable, boolean isShadowing, String timestamp,
            int exceptionNum, int recoverableNum, int numShadowing, int totalNumPairs, PairStateCount[] pairStateCount,
            String baseCopyType, boolean seqDirection, boolean activated) {
        this(sequenceName, isRecoverable, isShadowing, timestamp, exceptionNum, recoverableNum, numShadowing,
                totalNumPairs, pairStateCount, baseCopyType, seqDirection);
        this.activated = activated;
    }

    /**
     * @param job
     *          the job number of the sequence in its copy rules
     */
    public SequenceInfo(String sequenceName, boolean isRecoverable, boolean isShadowing, String timestamp,
            int exceptionNum, int recoverableNum, int numShadowing, int totalNumPairs, PairStateCount[] pairStateCount,
            String baseCopyType, boolean seqDirection, int job) {
        this(sequenceName, isRecoverable, isShadowing, timestamp, exceptionNum, recoverableNum, numShadowing,
                totalNumPairs, pairStateCount, baseCopyType, seqDirection);
        this.job = job;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public boolean isRecoverable() {
        return isRecoverable;
    }

    public void setIsRecoverable(boolean isRecoverable) {
        this.isRecoverable = isRecoverable;
    }

    public boolean isShadowing() {
        return isShadowing;
    }

    public void setIsShadowing(boolean isShadowing) {
        this.isShadowing = isShadowing;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getExceptionNum() {
        return exceptionNum;
    }

    public void setExceptionNum(int exceptionNum) {
        this.exceptionNum = exceptionNum;
    }

    public int getRecoverableNum() {
        return recoverableNum;
    }

    public void setRecoverableNum(int recoverableNum) {
        this.recoverableNum = recoverableNum;
    }

    public int getNumShadowing() {
        return numShadowing;
    }

    public void setNumShadowing(int numShadowing) {
        this.numShadowing = numShadowing;
    }

    public int getTotalNumPairs() {
        return totalNumPairs;
    }

    public void setTotalNumPairs(int totalNumPairs) {
        this.totalNumPairs = totalNumPairs;
    }

    public int getNumInHWCG() {
        return numInHWCG;
    }

    public void setNumInHWCG(int numInHWCG) {
        this.numInHWCG = numInHWCG;
    }

    public int getNumWarning() {
        return numWarning;
    }

    public void setNumWarning(int numWarning) {
        this.numWarning = numWarning;
    }

    public PairStateCount[] getPairStateCount() {
        return pairStateCount;
    }

    public void setPairStateCount(PairStateCount[] pairStateCount) {
        this.pairStateCount = pairStateCount == null ? new PairStateCount[0] : pairStateCount;
    }

    /**
     * @return MM, GC, GM, FC, HSIB ... ; "" when not known
     */
    public String getBaseCopyType() {
        return baseCopyType;
    }

    public void setBaseCopyType(String baseCopyType) {
        this.baseCopyType = baseCopyType == null ? "" : baseCopyType;
    }

    /**
     * @return the base copy type; for a sequence running Global Copy only (GC-only mode) GC
     */
    public String getBaseCopyTypeTrue() {
        return gcOnlyMode ? CopyType.GC.toString() : baseCopyType;
    }

    /**
     * @return whether the copies are point in time (FlashCopy, backup) or snapshots
     */
    public boolean isBaseCopyTypePointInTimeOrSnapshot() {
        return CopyType.FC.toString().equals(baseCopyType) || "Snapshot".equalsIgnoreCase(baseCopyType)
                || "Backup".equalsIgnoreCase(baseCopyType);
    }

    public boolean getSeqDirection() {
        return seqDirection;
    }

    public void setSeqDirection(boolean seqDirection) {
        this.seqDirection = seqDirection;
    }

    public IOSLoadState getIOSLoadState() {
        return iosLoadState;
    }

    public void setIOSLoadState(IOSLoadState iosLoadState) {
        this.iosLoadState = iosLoadState;
    }

    /**
     * Sets the IOS load state of an image built by a command checker.
     *
     * @return this
     */
    public SequenceInfo setIOSLoadStateForCmdChecker(IOSLoadState iosLoadState) {
        this.iosLoadState = iosLoadState;
        return this;
    }

    public boolean isIOSConnected() {
        return isIOSConnected;
    }

    public void setIsIOSConnected(boolean isIOSConnected) {
        this.isIOSConnected = isIOSConnected;
    }

    public boolean isGcOnlyMode() {
        return gcOnlyMode;
    }

    public void setGcOnlyMode(boolean gcOnlyMode) {
        this.gcOnlyMode = gcOnlyMode;
    }

    /**
     * Sets the GC-only mode of an image built by a command checker.
     *
     * @return this
     */
    public SequenceInfo setGCOnlyModeForCmdChecker(boolean gcOnlyMode) {
        this.gcOnlyMode = gcOnlyMode;
        return this;
    }

    public boolean isGMLegSuspended() {
        return gmLegSuspended;
    }

    public void setGMLegSuspended(boolean gmLegSuspended) {
        this.gmLegSuspended = gmLegSuspended;
    }

    public boolean isPreventFlash() {
        return preventFlash;
    }

    public void setPreventFlash(boolean preventFlash) {
        this.preventFlash = preventFlash;
    }

    public void setBackupSupported(boolean backupSupported) {
        this.backupSupported = backupSupported;
    }

    public String getUserDefinedCGName() {
        return userDefinedCGName;
    }

    public void setUserDefinedCGName(String userDefinedCGName) {
        this.userDefinedCGName = userDefinedCGName;
    }

    public Progress getProgress() {
        return progress;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    private int count(String state) {
        for (PairStateCount c : pairStateCount) {
            if (c != null && state.equals(c.getStateName())) {
                return c.getNumVolsInState();
            }
        }
        return 0;
    }

    /**
     * @return whether every pair (at least one) is Prepared
     */
    public boolean isPrepared() {
        return totalNumPairs > 0 && count("Prepared") == totalNumPairs;
    }

    /**
     * @return whether a pair is Preparing
     */
    public boolean isPreparing() {
        return count("Preparing") > 0;
    }

    /**
     * @return whether every pair (at least one) is Target Available
     */
    public boolean isAllTargetAvailable() {
        return totalNumPairs > 0 && count("Target Available") == totalNumPairs;
    }

    /**
     * @return whether the sequence has been started: marked so, or with a pair past Defined
     */
    public boolean hasBeenActivated() {
        if (activated) {
            return true;
        }
        for (PairStateCount c : pairStateCount) {
            if (c != null && c.getNumVolsInState() > 0 && !"Defined".equals(c.getStateName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("sequenceName", sequenceName);
        map.put("sessionName", sessionName);
        map.put("isRecoverable", isRecoverable);
        map.put("isShadowing", isShadowing);
        map.put("timestamp", timestamp);
        map.put("exceptionNum", exceptionNum);
        map.put("recoverableNum", recoverableNum);
        map.put("numShadowing", numShadowing);
        map.put("totalNumPairs", totalNumPairs);
        map.put("numInHWCG", numInHWCG);
        map.put("numWarning", numWarning);
        map.put("pairStateCount", PairStateCount.toMap(pairStateCount));
        map.put("baseCopyType", baseCopyType);
        map.put("seqDirection", seqDirection);
        map.put("iosLoadState", iosLoadState == null ? null : iosLoadState.toString());
        map.put("gcOnlyMode", gcOnlyMode);
        map.put("userDefinedCGName", userDefinedCGName);
        map.put("backupSupported", backupSupported);
        return map;
    }

    /**
     * Two infos are equal when they give the same counts, states, copy type, direction, consistency
     * time, user-defined consistency group name and progress for the same sequence.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceInfo)) {
            return false;
        }
        SequenceInfo s = (SequenceInfo) o;
        return Objects.equals(sequenceName, s.sequenceName) && isRecoverable == s.isRecoverable
                && isShadowing == s.isShadowing && exceptionNum == s.exceptionNum
                && recoverableNum == s.recoverableNum && numShadowing == s.numShadowing
                && totalNumPairs == s.totalNumPairs && numInHWCG == s.numInHWCG && numWarning == s.numWarning
                && seqDirection == s.seqDirection && Objects.equals(timestamp, s.timestamp)
                && Objects.equals(baseCopyType, s.baseCopyType)
                && Objects.equals(userDefinedCGName, s.userDefinedCGName)
                && Arrays.equals(pairStateCount, s.pairStateCount) && Objects.equals(progress, s.progress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sequenceName, totalNumPairs, numShadowing, baseCopyType);
    }
}
