package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.option.config.NIDeviceType;

/**
 * A logical subsystem as the NI services hand it out; its ID is an NILSSID.
 */
public interface NILSS extends NIResource {
    NIDeviceType getDeviceType();
}
