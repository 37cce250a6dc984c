package com.ibm.csm.common.policy.status;

import java.util.HashSet;
import java.util.Set;

/**
 * Some LSS pairings of a role pair, from one source box, have fewer than two paths. The message is
 * kept under the role pair and source box.
 */
public class LessThanTwoPathsStatusMessage extends StatusMessage {

    private static final long serialVersionUID = 1L;

    public static final String MSG_KEY = "IWNR1335W";

    private final String sourceBox;
    private final HashSet<SourceAndTargetLSSPair> lssPairs;

    public LessThanTwoPathsStatusMessage(String sessionName, String rolePairName, String sourceBox,
            HashSet<SourceAndTargetLSSPair> lssPairs) {
        super(rolePairName + ":" + sourceBox, rolePairName, MSG_KEY,
                rolePairName, sessionName, sourceBox, lssPairs == null ? "" : lssPairs.toString());
        setSessionName(sessionName);
        this.sourceBox = sourceBox;
        this.lssPairs = lssPairs == null ? new HashSet<SourceAndTargetLSSPair>() : lssPairs;
    }

    public String getSourceBox() {
        return sourceBox;
    }

    public HashSet<SourceAndTargetLSSPair> getLssPairs() {
        return lssPairs;
    }

    /** @return whether the pairings with too few paths are the same as these */
    public boolean isSameLSSPairingList(Set<SourceAndTargetLSSPair> other) {
        return other != null && lssPairs.equals(other);
    }
}
