package com.ibm.storage.ess.ni.converters;

/**
 * Turns the integer settings that the storage server reports into the values the NI resources
 * carry. The resources keep the server's own codes, so each setting passes unchanged.
 */
public class NIMiscConverter {
    private NIMiscConverter() {
    }

    public static int toNISmartTierMode(int value) {
        return value;
    }

    public static int toNISmartTierMonitoringMode(int value) {
        return value;
    }

    public static int toNiIoPriorityManagementMode(int value) {
        return value;
    }

    public static int toNiMirrorCoordinationMode(int value) {
        return value;
    }

    public static int toNiSSDRaid10SwitchStatus(int value) {
        return value;
    }

    public static int toNiNLRaid10SwitchStatus(int value) {
        return value;
    }

    public static int toNiSSDRaid6SwitchStatus(int value) {
        return value;
    }

    public static int toNiSpaceReservation(int value) {
        return value;
    }

    public static int toNIETAllocationOrder(int value) {
        return value;
    }

    public static int toNIRaid5ArrayLargeCapacity(int value) {
        return value;
    }

    public static int toNIEnterpriseRaid5Manufacturing(int value) {
        return value;
    }

    public static int toNIEnterpriseRaid5Rpq(int value) {
        return value;
    }

    /** The interface identifiers of a drive, as a copy of those reported. */
    public static int[] toInterfaceID(int[] ids) {
        return ids == null ? null : ids.clone();
    }
}
