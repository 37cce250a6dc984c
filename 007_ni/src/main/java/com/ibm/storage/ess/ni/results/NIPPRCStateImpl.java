package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIPPRCState;

/**
 * The copy state of a PPRC relationship: 0 none, 1 full duplex, 2 copy pending, 11 volume not
 * present, any other a suspended state.
 */
public class NIPPRCStateImpl implements NIPPRCState {
    private static final long serialVersionUID = 1L;

    private final int stateValue;

    public NIPPRCStateImpl(int stateValue) {
        this.stateValue = stateValue;
    }

    public int getStateValue() {
        return stateValue;
    }

    public String toString() {
        return Integer.toString(stateValue);
    }
}
