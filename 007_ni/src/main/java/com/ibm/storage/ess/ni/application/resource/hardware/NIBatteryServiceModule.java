package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * A battery service module of a storage facility.
 */
public interface NIBatteryServiceModule extends NIHardwareResource {
}
