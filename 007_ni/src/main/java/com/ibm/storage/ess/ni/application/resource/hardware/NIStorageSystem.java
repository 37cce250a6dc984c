/*
 * Hardware-tree node for a whole storage system: model, capacity, processors, memory, code levels,
 * power settings and install state. It adds only getters to NIHardwareResource.
 */
package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.identifiers.hardware.NIStorageSystemID;
import java.util.Calendar;

/**
 * The storage system as the NI services hand it out; NIStorageSystemImpl implements it.
 */
public interface NIStorageSystem extends NIHardwareResource {
    int getHardWare();

    String getModel();

    String getName();

    int getProcessorConfig();

    int getProcessorType();

    int getStorageCapacity();

    String getType();

    long getWWNN();

    Calendar getInstallTime();

    String getLICBundle();

    String getLICRelease();

    Calendar getLastPowerUpTime();

    /**
     * The peer is given only as an ID, not as a resource object.
     */
    NIStorageSystemID getPeer();

    int getPowerControlMode();

    int getTotalMemory();

    int getInputPowerPhase();

    int getSfiState();

    int getPowerState();

    String getPowerSwitch();

    int getInstallState();

    String getHarvestValue();
}
