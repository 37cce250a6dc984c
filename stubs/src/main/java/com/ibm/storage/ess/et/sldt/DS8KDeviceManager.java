/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;

import java.util.ArrayList;
import java.util.List;

/** Keeps the DS8000 boxes by device id; a box added again replaces the earlier entry. */
public class DS8KDeviceManager implements SLDTDaemonDeviceManager {
    private final List<DS8KDevice> devices = new ArrayList<DS8KDevice>();

    @Override
    public synchronized void addDeviceList(List<DS8KDevice> list) {
        for (DS8KDevice device : list) {
            removeDevice(device.getDeviceId());
            devices.add(device);
        }
    }

    @Override
    public synchronized void removeDevice(String deviceId) {
        devices.removeIf(d -> d.getDeviceId() != null && d.getDeviceId().equals(deviceId));
    }

    public synchronized List<DS8KDevice> getDeviceList() {
        return new ArrayList<DS8KDevice>(devices);
    }
}
