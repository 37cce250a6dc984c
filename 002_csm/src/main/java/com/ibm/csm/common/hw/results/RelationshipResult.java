package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * The result of a query of relationships: the relationships found (one per pair asked for, null for a
 * pair the query failed for) and the result per pair.
 */
public class RelationshipResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private Relationship[] theRelationships;

    /** A successful result (IWNH1000I), until a failed pair marks it otherwise. */
    public RelationshipResult() {
        this("IWNH1000I", new String[0]);
    }

    public RelationshipResult(String code) {
        super(code);
    }

    public RelationshipResult(int commandReturnCode) {
        super(commandReturnCode);
    }

    public RelationshipResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public Relationship[] getTheRelationships() {
        return theRelationships;
    }

    public void setTheRelationships(Relationship[] theRelationships) {
        this.theRelationships = theRelationships;
    }

    /** The results per pair; set with {@link #setTheResults(RelationshipResult[])}. */
    @Override
    public RelationshipResult[] getTheResults() {
        return (RelationshipResult[]) super.getTheResults();
    }

    public void setTheResults(RelationshipResult[] theResults) {
        super.setTheResults(theResults);
    }
}
