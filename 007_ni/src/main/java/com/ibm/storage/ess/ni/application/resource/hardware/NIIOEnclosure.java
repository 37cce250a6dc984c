package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * An I/O enclosure of a storage facility.
 */
public interface NIIOEnclosure extends NIHardwareResource {
}
