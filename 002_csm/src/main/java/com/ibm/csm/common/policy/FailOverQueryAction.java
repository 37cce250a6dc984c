package com.ibm.csm.common.policy;

/**
 * Has a multi-target session check whether a sequence is failed over. The sequence may be unknown,
 * in which case every sequence is checked; otherwise it is checked when another sequence is
 * active too, or when two sequences are being started.
 */
public class FailOverQueryAction extends QueryAction {

    private static final long serialVersionUID = 1L;

    private final String sequenceToQuery;
    private final String firstStartingSeq;
    private final boolean twoSequencesStarting;

    /** Checks every sequence. */
    public FailOverQueryAction() {
        this(null, null, false);
    }

    public FailOverQueryAction(String sequenceToQuery, String firstStartingSeq, boolean twoSequencesStarting) {
        this.sequenceToQuery = sequenceToQuery;
        this.firstStartingSeq = firstStartingSeq;
        this.twoSequencesStarting = twoSequencesStarting;
    }

    public boolean isSequenceToQueryUnknown() {
        return sequenceToQuery == null;
    }

    public String getSequenceToQuery() {
        return sequenceToQuery;
    }

    /** @return the sequence started first when two are started */
    public String getFirstStartingSeq() {
        return firstStartingSeq;
    }

    public boolean areTwoSequencesStarting() {
        return twoSequencesStarting;
    }
}
