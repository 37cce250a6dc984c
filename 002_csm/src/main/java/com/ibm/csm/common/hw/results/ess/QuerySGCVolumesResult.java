/*
 * Holds the safeguarded copy state of one volume in a command result, or through the typed results
 * array one such result per volume when a query covers several. The state fields start as false,
 * zero and an empty group array, and setters fill them after construction. The volume comes from
 * its constructor or from setVolume. The copy constructor duplicates a result field by field,
 * including the return fields kept by the base class.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.base.ess.ESSSGCConsistencyGroup;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The safeguarded copy state of volumes: per volume, whether it is in a safeguarded copy
 * relationship, the state of the relationship, whether it or its recovery relationship failed, whether
 * the backup capacity is expanding, and its consistency groups (backups).
 */
public class QuerySGCVolumesResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument and key-and-inserts constructors until setVolume is called.
     */
    private ESSVolumeIdentification volume;

    private boolean sgcRelationship;

    /**
     * Kept as the raw integer the query supplies and zero until set; this class gives its values
     * no meaning.
     */
    private int sgcRelationshipState;

    private boolean sgcRelationshipFailedState;

    private boolean sgcRecoveryRelationshipFailedState;

    private boolean backupCapacityExpanding;

    /**
     * Empty rather than null by default, so callers can loop without a null check; the setter
     * stores null if given null.
     */
    private ESSSGCConsistencyGroup[] theConsistencyGroups = new ESSSGCConsistencyGroup[0];

    public QuerySGCVolumesResult() {
        // Leaves message key and inserts to the base class default.
        super();
    }

    public QuerySGCVolumesResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public QuerySGCVolumesResult(ESSVolumeIdentification volume) {
        super("IWNH1000I", new String[0]);
        this.volume = volume;
    }

    public QuerySGCVolumesResult(QuerySGCVolumesResult other) {
        // Copies the message key, inserts, result type and return codes through the base class
        // accessors first, then this class's own fields. The volume and the consistency group
        // array are assigned, not duplicated, so both results share them and an element changed
        // through one shows in the other. This constructor copies no per-volume results.
        super(other.getMsgKey(), other.getInserts());
        setResultType(other.getResultType());
        setCommandReturnCode(other.getCommandReturnCode());
        setStringReturnCode(other.getStringReturnCode());
        setByteArrayReturnInfo(other.getByteArrayReturnInfo());
        this.volume = other.volume;
        this.sgcRelationship = other.sgcRelationship;
        this.sgcRelationshipState = other.sgcRelationshipState;
        this.sgcRelationshipFailedState = other.sgcRelationshipFailedState;
        this.sgcRecoveryRelationshipFailedState = other.sgcRecoveryRelationshipFailedState;
        this.backupCapacityExpanding = other.backupCapacityExpanding;
        this.theConsistencyGroups = other.theConsistencyGroups;
    }

    public ESSVolumeIdentification getVolume() {
        return volume;
    }

    public void setVolume(ESSVolumeIdentification volume) {
        this.volume = volume;
    }

    public boolean isSgcRelationship() {
        return sgcRelationship;
    }

    public void setSgcRelationship(boolean sgcRelationship) {
        this.sgcRelationship = sgcRelationship;
    }

    public int getSgcRelationshipState() {
        return sgcRelationshipState;
    }

    public void setSgcRelationshipState(int sgcRelationshipState) {
        this.sgcRelationshipState = sgcRelationshipState;
    }

    public boolean isSgcRelationshipFailedState() {
        return sgcRelationshipFailedState;
    }

    public void setSgcRelationshipFailedState(boolean sgcRelationshipFailedState) {
        this.sgcRelationshipFailedState = sgcRelationshipFailedState;
    }

    public boolean isSgcRecoveryRelationshipFailedState() {
        return sgcRecoveryRelationshipFailedState;
    }

    public void setSgcRecoveryRelationshipFailedState(boolean sgcRecoveryRelationshipFailedState) {
        this.sgcRecoveryRelationshipFailedState = sgcRecoveryRelationshipFailedState;
    }

    public boolean isBackupCapacityExpanding() {
        return backupCapacityExpanding;
    }

    public void setBackupCapacityExpanding(boolean backupCapacityExpanding) {
        this.backupCapacityExpanding = backupCapacityExpanding;
    }

    public ESSSGCConsistencyGroup[] getTheConsistencyGroups() {
        return theConsistencyGroups;
    }

    public void setTheConsistencyGroups(ESSSGCConsistencyGroup[] theConsistencyGroups) {
        this.theConsistencyGroups = theConsistencyGroups;
    }

    /** The results per part; set with {@link #setTheResults(QuerySGCVolumesResult[])}. */
    @Override
    public QuerySGCVolumesResult[] getTheResults() {
        // The cast needs the stored array to have been created as a QuerySGCVolumesResult array;
        // an array of another component type stored through the base class would throw
        // ClassCastException here.
        return (QuerySGCVolumesResult[]) super.getTheResults();
    }

    /**
     * Narrows the base setter's parameter type, which keeps the cast in getTheResults valid for
     * arrays stored through it.
     */
    public void setTheResults(QuerySGCVolumesResult[] theResults) {
        super.setTheResults(theResults);
    }
}
