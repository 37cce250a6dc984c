package com.ibm.storage.ess.ni.application.results;

import java.io.Serializable;

/**
 * The copy state of a PPRC relationship as the code the device reports.
 */
public interface NIPPRCState extends Serializable {
    int getStateValue();
}
