package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * A storage enclosure of a storage facility.
 */
public interface NIStorageEnclosure extends NIHardwareResource {
}
