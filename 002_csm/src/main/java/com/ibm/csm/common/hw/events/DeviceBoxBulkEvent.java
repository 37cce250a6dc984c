package com.ibm.csm.common.hw.events;

/**
 * Device box events posted together; a remote bulk event comes from the high availability
 * partner server.
 */
public class DeviceBoxBulkEvent extends BaseBulkEvent {

    private static final long serialVersionUID = 1L;

    private final DeviceBoxEvent[] deviceEvents;

    private final boolean remoteEvent;

    public DeviceBoxBulkEvent(DeviceBoxEvent[] deviceEvents) {
        this(deviceEvents, false);
    }

    public DeviceBoxBulkEvent(DeviceBoxEvent[] deviceEvents, boolean remoteEvent) {
        this.deviceEvents = deviceEvents;
        this.remoteEvent = remoteEvent;
    }

    public DeviceBoxEvent[] getDeviceEvents() {
        return deviceEvents;
    }

    public boolean isRemoteEvent() {
        return remoteEvent;
    }
}
