/*
 * Adds to the command and options handed to CopyTypeFlags a release-space switch that starts true
 * and a sequence number that starts at 0; both are plain mutable properties that accept any value.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the ESS FlashCopy commands.
 */
public class FCFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    /** Whether a withdraw releases the space of space-efficient targets. */
    private boolean releaseSpace = true;

    /**
     * Stays 0 until setSequenceNumber is called.
     */
    private int sequenceNumber;


    public FCFlags(int command) {
        super(command);
    }

    public FCFlags(int command, int[] options) {
        super(command, options);
    }

    public boolean isReleaseSpace() {
        return releaseSpace;
    }

    public void setReleaseSpace(boolean releaseSpace) {
        this.releaseSpace = releaseSpace;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
