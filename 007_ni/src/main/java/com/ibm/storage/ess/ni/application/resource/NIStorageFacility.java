package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.option.config.NISFPowerControlMode;

/**
 * A storage facility as the NI services hand it out; its ID is an NIStorageFacilityID.
 */
public interface NIStorageFacility extends NIResource {
    String getModel();

    NISFPowerControlMode getPowerControlMode();
}
