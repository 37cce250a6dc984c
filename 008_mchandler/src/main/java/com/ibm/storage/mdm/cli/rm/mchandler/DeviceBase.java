package com.ibm.storage.mdm.cli.rm.mchandler;

import com.ibm.storage.mdm.cli.rm.RmMetaClassHandler;

/**
 * Base of the handlers of commands on one storage system, named by a device ID of the form
 * TYPE:BOX:NAME (such as ESS:BOX:2105.12345).
 */
public class DeviceBase extends RmMetaClassHandler {

    public DeviceBase(String metaClassName) {
        super(metaClassName);
    }

    private static String type(String deviceID) {
        int i = deviceID.indexOf(':');
        return i < 0 ? "" : deviceID.substring(0, i).toUpperCase();
    }

    protected boolean isEssType(String deviceID) {
        String type = type(deviceID);
        return type.equals("ESS") || type.equals("DS") || type.equals("DS8000") || type.equals("DS6000");
    }

    protected boolean isXIVType(String deviceID) {
        return type(deviceID).equals("XIV");
    }

    protected boolean isSVCType(String deviceID) {
        String type = type(deviceID);
        return type.equals("SVC") || type.equals("STORWIZE") || type.equals("FLASHSYSTEM");
    }

    /** @return the storage system's name as the server knows it: the ID's part after BOX: */
    protected String getDeviceName(String deviceID) {
        return deviceID.substring(deviceID.lastIndexOf(':') + 1);
    }
}
