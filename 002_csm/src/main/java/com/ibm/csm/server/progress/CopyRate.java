package com.ibm.csm.server.progress;

/**
 * How fast pairs copy: out-of-sync tracks made in sync per millisecond.
 */
public class CopyRate {

    private final double rate;

    public CopyRate(double rate) {
        this.rate = rate;
    }

    public double getRate() {
        return rate;
    }
}
