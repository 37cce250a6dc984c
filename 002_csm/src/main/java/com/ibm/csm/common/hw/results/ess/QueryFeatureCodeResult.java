/*
 * Wraps the feature code answer of an ESS family box in a command result. The constructor taking
 * the answer sets a fixed message key with no inserts; the key-and-inserts constructor leaves the
 * answer null.
 */
package com.ibm.csm.common.hw.results.ess;

import com.ibm.csm.common.hw.results.CommandResult;

/**
 * The feature codes of an ESS family box.
 */
public class QueryFeatureCodeResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by a constructor, since the class has no setter.
     */
    private IReadFeatureCodesQueryResult readFeatureCodesQueryResult;

    public QueryFeatureCodeResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public QueryFeatureCodeResult(IReadFeatureCodesQueryResult readFeatureCodesQueryResult) {
        super("IWNH1000I", new String[0]);
        this.readFeatureCodesQueryResult = readFeatureCodesQueryResult;
    }

    public IReadFeatureCodesQueryResult getReadFeatureCodesQueryResult() {
        return readFeatureCodesQueryResult;
    }
}
