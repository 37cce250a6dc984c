package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.identifiers.NIDeviceAdapterPairID;

/**
 * A device adapter card and the device adapter pair it belongs to.
 */
public interface NIDACard extends NIHardwareResource {
    NIDeviceAdapterPairID getDAPair();
}
