/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;

import java.util.List;

/** The boxes the daemon works with. */
public interface SLDTDaemonDeviceManager {

    void addDeviceList(List<DS8KDevice> devices);

    void removeDevice(String deviceId);
}
