package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A sequence (role pair) of a session type, e.g. H1-H2: the roles it copies from and to, their
 * position in a copy set, its copy type by production role, its job in the session and the jobs of
 * the sequences related to it.
 */
public class Sequence implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The sequence shows in the session and its pairs are managed on the hardware. */
    public static final int VISIBLE = 0;
    /** The sequence is kept by the server only, e.g. the journal of a practice session. */
    public static final int HIDDEN = 1;

    public final String name;
    private final String sourceRole;
    private final String targetRole;
    private final int source;
    private final int target;
    public final String internalSeqType;
    private String sequenceJob = "";
    private int jobNumber;
    /** The sequences related to this one, by their job (e.g. GM_MASTER_RELATIONSHIP). */
    public final Hashtable<String, String> relatedSequences = new Hashtable<String, String>();
    private final Hashtable<String, SequenceOptions> sequenceOptions = new Hashtable<String, SequenceOptions>();
    private boolean sequenceDirection = true;
    private int visibility = VISIBLE;
    private int sequenceOrder;
    private int deleteSequenceOrder;
    private boolean hyperswapable;
    private boolean backupSupported;
    private boolean ignoreOOS;
    private boolean assimilateFirst;
    private boolean multiGMSequence;

    /**
     * @param source
     *            the position of the source role in a copy set
     * @param target
     *            the position of the target role in a copy set
     */
    public Sequence(String name, String sourceRole, int source, String targetRole, int target, String internalSeqType) {
        this.name = name;
        this.sourceRole = sourceRole;
        this.source = source;
        this.targetRole = targetRole;
        this.target = target;
        this.internalSeqType = internalSeqType;
        this.sequenceOptions.put("default", new SequenceOptions(internalSeqType, null, false));
    }

    public String getName() {
        return name;
    }

    public String getSourceRole() {
        return sourceRole;
    }

    public String getTargetRole() {
        return targetRole;
    }

    public int getSource() {
        return source;
    }

    public int getTarget() {
        return target;
    }

    /** @return the copy type: MM, GC, GM, GMTurbo, GMSVC, FC, HSIB, Backup... */
    public String getInternalSeqType() {
        return internalSeqType;
    }

    public String getSequenceJob() {
        return sequenceJob;
    }

    public Sequence job(String sequenceJob) {
        this.sequenceJob = sequenceJob;
        return this;
    }

    /** @return the number the checkers and the state manager find the sequence by, 0 for none */
    public int getJobNumber() {
        return jobNumber;
    }

    public Sequence jobNumber(int jobNumber) {
        this.jobNumber = jobNumber;
        return this;
    }

    public String getRelatedSequence(String job) {
        return relatedSequences.get(job);
    }

    public Sequence related(String job, String sequenceName) {
        relatedSequences.put(job, sequenceName);
        return this;
    }

    /** @return the options for the production role ("default" for any role), or null */
    public SequenceOptions getSequenceOption(String role) {
        return role == null ? null : sequenceOptions.get(role);
    }

    public Sequence options(String role, SequenceOptions options) {
        sequenceOptions.put(role, options);
        return this;
    }

    /** @return the direction a new session copies in: true for source to target */
    public boolean getSequenceDirection() {
        return sequenceDirection;
    }

    public int getVisibility() {
        return visibility;
    }

    public Sequence hidden() {
        this.visibility = HIDDEN;
        return this;
    }

    public int getSequenceOrder() {
        return sequenceOrder;
    }

    public int getDeleteSequenceOrder() {
        return deleteSequenceOrder;
    }

    public Sequence order(int sequenceOrder, int deleteSequenceOrder) {
        this.sequenceOrder = sequenceOrder;
        this.deleteSequenceOrder = deleteSequenceOrder;
        return this;
    }

    public boolean isHyperswapable() {
        return hyperswapable;
    }

    public Sequence hyperswapable() {
        this.hyperswapable = true;
        return this;
    }

    public boolean isBackupSupported() {
        return backupSupported;
    }

    public Sequence backupSupported() {
        this.backupSupported = true;
        return this;
    }

    /** @return whether out-of-sync tracks are not counted for the progress of the sequence */
    public boolean isIgnoreOOS() {
        return ignoreOOS;
    }

    public Sequence ignoreOOS() {
        this.ignoreOOS = true;
        return this;
    }

    /** @return whether existing pairs of the sequence are taken over before others are created */
    public boolean isAssimilateFirst() {
        return assimilateFirst;
    }

    public Sequence assimilateFirst() {
        this.assimilateFirst = true;
        return this;
    }

    public boolean isMultiGMSequece() {
        return multiGMSequence;
    }

    public Sequence multiGM() {
        this.multiGMSequence = true;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
