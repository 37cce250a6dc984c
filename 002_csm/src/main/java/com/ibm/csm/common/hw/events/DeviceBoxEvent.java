package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.SiteLocation;

/**
 * The state of a storage system (or of the HMC, host or cluster that reaches it) changed. The
 * event type is the new connection state (see ServerConfig); the reason code tells a timeout (1)
 * from other failures; the caller tells which part of the server raised the event.
 */
public class DeviceBoxEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    /** The part of the server that raised an event. */
    public enum Caller {
        UNKNOWN, TAKEOVER
    }

    private final String deviceType;

    private final String deviceName;

    private final String deviceKey;

    private final String hardwareLocation;

    private final int reasonCode;

    private final SiteLocation siteLocation;

    private final Caller caller;

    public DeviceBoxEvent(int deviceStatus, String deviceType, String deviceName, String deviceKey,
            String hardwareLocation) {
        this(deviceStatus, deviceType, deviceName, deviceKey, hardwareLocation, Caller.UNKNOWN);
    }

    public DeviceBoxEvent(int deviceStatus, String deviceType, String deviceName, String deviceKey,
            String hardwareLocation, Caller caller) {
        super(deviceStatus);
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceKey = deviceKey;
        this.hardwareLocation = hardwareLocation;
        this.reasonCode = 0;
        this.siteLocation = null;
        this.caller = caller;
    }

    public DeviceBoxEvent(int deviceStatus, String deviceType, String deviceName, int reasonCode,
            SiteLocation siteLocation, String deviceKey, String hardwareLocation) {
        super(deviceStatus);
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceKey = deviceKey;
        this.hardwareLocation = hardwareLocation;
        this.reasonCode = reasonCode;
        this.siteLocation = siteLocation;
        this.caller = Caller.UNKNOWN;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The new connection state of the device. */
    public int getDeviceStatus() {
        return getEventType();
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        return "DeviceBoxEvent[" + deviceType + " " + deviceName + " (" + deviceKey + ") at " + hardwareLocation
                + ", state " + getEventType() + ", reason " + reasonCode + ", site " + siteLocation + ", " + caller + "]";
    }
}
