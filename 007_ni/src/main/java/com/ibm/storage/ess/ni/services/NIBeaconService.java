package com.ibm.storage.ess.ni.services;

/**
 * The identify lights (beacons) of the hardware.
 */
public interface NIBeaconService {
}
