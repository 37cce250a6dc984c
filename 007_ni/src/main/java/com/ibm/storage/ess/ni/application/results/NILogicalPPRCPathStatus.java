package com.ibm.storage.ess.ni.application.results;

import java.io.Serializable;

/**
 * State of a PPRC path and, when it is not established, the reason.
 */
public interface NILogicalPPRCPathStatus extends Serializable {
    int getPathState();

    int getReasonCode();
}
