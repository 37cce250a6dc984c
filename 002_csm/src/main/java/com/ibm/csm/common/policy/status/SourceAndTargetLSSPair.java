/*
 * A pair of LSS names compared by content, so that sets of pairings can be compared, as
 * LessThanTwoPathsStatusMessage does.
 */
package com.ibm.csm.common.policy.status;

import java.io.Serializable;

/**
 * A source LSS and the target LSS it has paths to.
 */
public class SourceAndTargetLSSPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sourceLSS;
    private final String targetLSS;

    public SourceAndTargetLSSPair(String sourceLSS, String targetLSS) {
        this.sourceLSS = sourceLSS;
        this.targetLSS = targetLSS;
    }

    public String getSourceLSS() {
        return sourceLSS;
    }

    public String getTargetLSS() {
        return targetLSS;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SourceAndTargetLSSPair)) {
            return false;
        }
        SourceAndTargetLSSPair p = (SourceAndTargetLSSPair) o;
        // String.valueOf lets null fields compare without a NullPointerException, and two pairs
        // with null in the same field are equal.
        return String.valueOf(sourceLSS).equals(String.valueOf(p.sourceLSS))
                && String.valueOf(targetLSS).equals(String.valueOf(p.targetLSS));
    }

    @Override
    public int hashCode() {
        // Hashes through String.valueOf just as equals compares, so equal pairs always hash alike.
        return String.valueOf(sourceLSS).hashCode() * 31 + String.valueOf(targetLSS).hashCode();
    }

    @Override
    public String toString() {
        // A pair of 10 and 20 prints as 10->20.
        return sourceLSS + "->" + targetLSS;
    }
}
