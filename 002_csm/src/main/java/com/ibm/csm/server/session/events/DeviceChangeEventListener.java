/*
 * Takes bulk device box events and acts on each event that reports a box or subsystem as lost or
 * back. For such an event it finds the drivers that use the device and updates the state manager
 * of each of their sessions. A lost device is added to the session's disconnected boxes, and a
 * returning one is removed only if it is listed there. Drivers on returning devices are gathered
 * across the whole bulk event. They are handed to the state check runner in one call after the
 * loop.
 */
package com.ibm.csm.server.session.events;

import java.util.HashSet;
import java.util.Set;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * Follows the connection of storage systems and their subsystems: a session whose drivers use a
 * device that was lost shows the device as disconnected; when the device is back, the session no
 * longer does and the states of those drivers' pairs are checked against the hardware.
 */
public class DeviceChangeEventListener implements InternalEventListener {

    /** device statuses of the box events */
    private static final int BOX_DISCONNECTED = 1;

    private static final int BOX_CONNECTED = 2;

    private static final int SUBSYSTEM_DISCONNECTED = 3;

    private static final int SUBSYSTEM_CONNECTED = 4;

    /**
     * Registration happens in the constructor, so events arrive only once an instance has been
     * created.
     */
    public DeviceChangeEventListener() {
        RMLog.log.trace(this, "DeviceChangeEventListener", "registering for device box events");
        EventService.register(DeviceBoxBulkEvent.class, null, this);
    }

    @Override
    public void event(CSMEvent event) {
        final String METHOD = "event";
        if (!(event instanceof DeviceBoxBulkEvent)) {
            return;
        }
        DeviceBoxEvent[] events = ((DeviceBoxBulkEvent) event).getDeviceEvents();
        if (events == null) {
            return;
        }
        Set<DriverLocal> driversToCheck = new HashSet<DriverLocal>();
        for (DeviceBoxEvent deviceEvent : events) {
            if (deviceEvent == null) {
                continue;
            }
            try {
                int status = deviceEvent.getDeviceStatus();
                // Any status other than the four constants, for example 0 or 5, is skipped below.
                boolean lost = status == BOX_DISCONNECTED || status == SUBSYSTEM_DISCONNECTED;
                boolean back = status == BOX_CONNECTED || status == SUBSYSTEM_CONNECTED;
                if (!lost && !back) {
                    continue;
                }
                String device = deviceEvent.getDeviceName();
                Set<DriverLocal> drivers = DriverFinder.findDrivers(device);
                RMLog.log.trace(this, METHOD, device + " status " + status + ", " + drivers.size() + " drivers");
                // Several drivers can belong to one session, so the names are collected in a set
                // and each session's state manager is updated once per event.
                Set<String> sessions = new HashSet<String>();
                for (DriverLocal driver : drivers) {
                    sessions.add(driver.getSessionName());
                }
                for (String sessionName : sessions) {
                    StateMgr sm = getStateMgr(sessionName);
                    if (sm == null) {
                        continue;
                    }
                    if (lost) {
                        sm.addDisconnectedBox(device);
                    } else if (sm.getDisconnectedBoxes().contains(device)) {
                        sm.removeDisconnectedBox(device);
                    }
                }
                if (back) {
                    // a session with no state manager yet (at start) is left to its start-up state checks
                    drivers.removeIf(driver -> getStateMgr(driver.getSessionName()) == null);
                    driversToCheck.addAll(drivers);
                }
            } catch (RuntimeException e) {
                RMLog.log.exception(this, METHOD, e);
            }
        }
        // This runs even when the set is empty, for example when every event in the bulk reported
        // a lost device.
        StateCheckRunner.getInstance().runStateChecks(driversToCheck);
    }

    private static StateMgr getStateMgr(String sessionName) {
        SessionMgr sessionMgr = CSM.getSessionMgr();
        // This returns null while there is no session manager yet, or when the session manager
        // gives none for that session name.
        return sessionMgr == null ? null : sessionMgr.getSessionStateMgr(sessionName);
    }
}
