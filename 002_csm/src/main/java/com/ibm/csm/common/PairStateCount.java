/*
 * A pair of a state name and the number of volume pairs in it, equal by value. toMap turns an
 * array of these into an ordered map from state name to the count written as text.
 */
package com.ibm.csm.common;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How many volume pairs of a role pair are in a state.
 */
public class PairStateCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String stateName;

    private final int numVolsInState;

    public PairStateCount(String stateName, int numVolsInState) {
        this.stateName = stateName;
        this.numVolsInState = numVolsInState;
    }

    public String getStateName() {
        return stateName;
    }

    public int getNumVolsInState() {
        return numVolsInState;
    }

    /**
     * @return state name to count (as text), in the order given; empty for null
     */
    public static Map<String, String> toMap(PairStateCount[] counts) {
        // LinkedHashMap keeps the order of the array; the counts are written as text, so a count
        // of 3 is stored as "3".
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (counts != null) {
            for (PairStateCount c : counts) {
                if (c != null) {
                    // A duplicate state name overwrites the earlier count but keeps its first
                    // place: Prepared=3, Suspended=1, Prepared=2 gives {Prepared=2, Suspended=1}.
                    // Null entries are skipped.
                    map.put(c.stateName, String.valueOf(c.numVolsInState));
                }
            }
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PairStateCount)) {
            return false;
        }
        PairStateCount c = (PairStateCount) o;
        return numVolsInState == c.numVolsInState && (stateName == null ? c.stateName == null : stateName.equals(c.stateName));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal counts hash the same.
        return (stateName == null ? 0 : stateName.hashCode()) * 31 + numVolsInState;
    }

    @Override
    public String toString() {
        return stateName + "=" + numVolsInState;
    }
}
