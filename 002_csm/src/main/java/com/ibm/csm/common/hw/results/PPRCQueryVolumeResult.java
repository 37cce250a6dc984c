/*
 * Pairs two RelationshipResult objects, one from querying the volumes as sources and one from
 * querying them as targets, under a single message key.
 */
package com.ibm.csm.common.hw.results;

/**
 * The PPRC relationships of volumes, queried with the volumes as sources and as targets.
 */
public class PPRCQueryVolumeResult extends HWCmdResult {

    private static final long serialVersionUID = 1L;

    private RelationshipResult resultOfQueryAsSource;

    private RelationshipResult resultOfQueryAsTarget;

    /**
     * Both query results stay null here, so readers of the getters must handle null.
     */
    public PPRCQueryVolumeResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /**
     * Fixes the key to IWNH1000I without looking at either result, so each result carries its own
     * outcome.
     */
    public PPRCQueryVolumeResult(RelationshipResult resultOfQueryAsSource, RelationshipResult resultOfQueryAsTarget) {
        super("IWNH1000I", new String[0]);
        this.resultOfQueryAsSource = resultOfQueryAsSource;
        this.resultOfQueryAsTarget = resultOfQueryAsTarget;
    }

    public RelationshipResult getResultOfQueryAsSource() {
        return resultOfQueryAsSource;
    }

    public RelationshipResult getResultOfQueryAsTarget() {
        return resultOfQueryAsTarget;
    }
}
