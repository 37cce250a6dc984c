package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * An internal code service (fix) package on an HMC: its name, its install date and its state
 * ("Installed" or "Missing").
 */
public interface NIICS extends Serializable {
    String getDate();

    String getName();

    String getState();
}
