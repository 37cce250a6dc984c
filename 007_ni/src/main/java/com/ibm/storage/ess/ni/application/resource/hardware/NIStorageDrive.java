package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.identifiers.NIDeviceAdapterPairID;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import java.util.Calendar;

/**
 * The storage drive as the NI services hand it out; NIStorageDriveImpl implements it.
 */
public interface NIStorageDrive extends NIHardwareResource {
    NIMArrayID getArray();

    NIDeviceAdapterPairID getDAPair();

    int getDiskCapacity();

    int getDiskClass();

    String getFirmwareLevel();

    int getFormFactor();

    Calendar getInstallTime();

    int getInterfaceType();

    int getRPM();

    int getUsage();

    int getInterfaceRate();

    int getEnduranceValue();
}
