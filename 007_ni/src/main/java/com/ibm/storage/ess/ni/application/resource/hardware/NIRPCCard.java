package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * A rack power control (RPC) card of a storage facility.
 */
public interface NIRPCCard extends NIHardwareResource {
}
