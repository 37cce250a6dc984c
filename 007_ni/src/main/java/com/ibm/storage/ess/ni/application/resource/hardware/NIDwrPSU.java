package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * A power supply of a storage facility.
 */
public interface NIDwrPSU extends NIHardwareResource {
}
