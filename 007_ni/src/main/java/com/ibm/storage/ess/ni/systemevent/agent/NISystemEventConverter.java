package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.option.config.NIExtentType;
import com.ibm.storage.ess.ni.option.config.NIFabricTopology;
import com.ibm.storage.ess.ni.option.config.NIRaidType;
import com.ibm.storage.ess.ni.option.config.NISFPowerControlMode;

/**
 * Text forms of the values that system events carry as parameters. The storage unit has no
 * message catalog for the numeric states and settings here, so they appear as their numbers; the
 * options appear as their values.
 */
public class NISystemEventConverter {

    /** A worldwide name as its 16 hex digits, the form in which the device reports it. */
    public static String fromWWPN(long wwpn) {
        return String.format("%016X", wwpn);
    }

    /** An array as "A" and its number. */
    public static String fromNIMArrayID(NIMArrayID arrayID) {
        return "A" + arrayID.getMArrayNumber();
    }

    public static String fromNIExtentType(NIExtentType extentType) {
        return extentType == null ? "" : extentType.getValue();
    }

    public static String fromNIRaidType(NIRaidType raidType) {
        return raidType == null ? "" : raidType.getValue();
    }

    public static String fromNIIOPortTopo(NIFabricTopology topology) {
        return topology == null ? "" : topology.getValue();
    }

    public static String fromNIPowerMode(NISFPowerControlMode mode) {
        return mode == null ? "" : mode.getValue();
    }

    public static String fromNIIOPMSetting(int setting) {
        return String.valueOf(setting);
    }

    public static String fromNIETAutoModeSetting(int setting) {
        return String.valueOf(setting);
    }

    public static String fromNIETMonitorSetting(int setting) {
        return String.valueOf(setting);
    }

    public static String fromPPRCState(Integer state) {
        return String.valueOf(state);
    }

    public static String fromAyncPPRCState(int state) {
        return String.valueOf(state);
    }

    public static String fromPPRCPathState(int state) {
        return String.valueOf(state);
    }

    public static String fromFlashCopyState(int state) {
        return String.valueOf(state);
    }

    public static String fromNIMArrayConfigStatus(int status) {
        return String.valueOf(status);
    }

    public static String fromNIMArrayDataStatus(int status) {
        return String.valueOf(status);
    }

    public static String fromNIMArrayPendingAction(int action) {
        return String.valueOf(action);
    }

    public static String fromNILICFeatureKeyType(int type) {
        return String.valueOf(type);
    }

    public static String fromNILICFeatureKeyAuthLevel(int status) {
        return String.valueOf(status);
    }

    public static String fromNILICFeatureKeyScope(int storageType) {
        return String.valueOf(storageType);
    }
}
