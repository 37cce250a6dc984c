package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * A DC uninterruptible power supply of a storage facility.
 */
public interface NIDCUPS extends NIHardwareResource {
}
