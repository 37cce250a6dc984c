package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * The access settings of an HMC (web user interface, command line, modem).
 */
public interface NIHMCAccess extends Serializable {
}
