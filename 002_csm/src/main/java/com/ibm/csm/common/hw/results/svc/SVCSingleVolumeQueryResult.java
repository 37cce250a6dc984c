/*
 * Carries one SVC virtual disk in a command result. The constructor taking the disk sets a fixed
 * message key with no inserts; the key-and-inserts constructor leaves the disk null.
 */
package com.ibm.csm.common.hw.results.svc;

import com.ibm.csm.common.hw.base.svc.SVCVDisk;
import com.ibm.csm.common.hw.results.CommandResult;

/**
 * A virtual disk of an SVC cluster found by name or id.
 */
public class SVCSingleVolumeQueryResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private SVCVDisk vDisk;

    public SVCSingleVolumeQueryResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public SVCSingleVolumeQueryResult(SVCVDisk vDisk) {
        super("IWNH1000I", new String[0]);
        this.vDisk = vDisk;
    }

    /**
     * Returns null for a result built from a message key and inserts, because only the disk
     * constructor sets the field.
     */
    public SVCVDisk getVDisk() {
        return vDisk;
    }
}
