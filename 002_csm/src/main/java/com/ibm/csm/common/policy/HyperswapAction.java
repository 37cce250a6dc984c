package com.ibm.csm.common.policy;

/**
 * A HyperSwap action of a sequence: "hyperswap", "LOAD", "LOAD_ASYNC", "LOAD_TEST", "RELOAD",
 * "SUSPEND", "Purge Action", "CRITICAL_PURGE" or "Remove TA Inconsistent Pairs".
 */
public class HyperswapAction extends Action {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String sequenceName;
    private boolean force;
    private boolean ignoreErrors;

    public HyperswapAction(String name) {
        this.name = name;
    }

    public HyperswapAction(String name, String sequenceName) {
        this.name = name;
        this.sequenceName = sequenceName;
    }

    /** Sets the sequence the action is for. */
    public HyperswapAction on(String sequenceName) {
        this.sequenceName = sequenceName;
        return this;
    }

    public String getName() {
        return name;
    }

    /** @return the sequence, or null when the session's HyperSwap sequence is meant */
    public String getSequenceName() {
        return sequenceName;
    }

    public boolean isForce() {
        return force;
    }

    public HyperswapAction force() {
        this.force = true;
        return this;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public HyperswapAction ignoreErrors() {
        this.ignoreErrors = true;
        return this;
    }

    @Override
    public String toString() {
        return "HyperswapAction " + name + " " + sequenceName;
    }
}
