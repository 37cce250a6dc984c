package com.ibm.storage.ess.ni.application.resource;

import java.io.Serializable;

/**
 * A user logged in to the web user interface of an HMC.
 */
public interface NIWUIUser extends Serializable {
}
