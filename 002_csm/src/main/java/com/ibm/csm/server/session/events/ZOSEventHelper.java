package com.ibm.csm.server.session.events;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.query.DriverFinder;
import com.ibm.ess.api.client.EventHandler;
import com.ibm.ess.api.client.zos.events.IZOSEventHelper;

/**
 * Handles the events that z/OS reports for the devices of a storage system reached through it:
 * a device whose state changed has the states of the pairs of the drivers on it checked against
 * the hardware. The devices are taken off a queue by the helper's own thread, one after another.
 */
public class ZOSEventHelper implements IZOSEventHelper {

    private final LinkedList<String> devices = new LinkedList<String>();

    private boolean running = true;

    public ZOSEventHelper() {
        Thread thread = new Thread(this, "ZOSEventHelper");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void handleEvent(EventHandler eventHandler, String essName, int lss, int cca) {
        String volume = new ESSVolumeIdentification(essName, lss, cca).getElementID();
        synchronized (devices) {
            if (!devices.contains(volume)) {
                devices.add(volume);
                devices.notifyAll();
            }
        }
    }

    @Override
    public void stopThread() {
        synchronized (devices) {
            running = false;
            devices.clear();
            devices.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            String volume;
            synchronized (devices) {
                while (running && devices.isEmpty()) {
                    try {
                        devices.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                volume = devices.removeFirst();
            }
            try {
                Set<DriverLocal> drivers = new HashSet<DriverLocal>(DriverFinder.findDrivers(volume));
                RMLog.log.trace(this, "run", "z/OS event for " + volume + ": " + drivers.size() + " drivers to check");
                StateCheckRunner.getInstance().runStateChecks(drivers);
            } catch (RuntimeException e) {
                RMLog.log.exception(this, "run", e);
            }
        }
    }
}
