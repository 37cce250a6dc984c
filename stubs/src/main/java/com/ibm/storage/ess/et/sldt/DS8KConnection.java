/*
 * Stand-in for the heat-map transfer library (com.ibm.storage.ess.et.sldt), which is not served by
 * any registry. Only the members the server calls.
 */
package com.ibm.storage.ess.et.sldt;

import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks that a DS8000 box is reachable through one of its HMCs: a TCP connection to the HMC's
 * network interface port (system property com.ibm.storage.ess.et.sldt.hmcPort, default 1750).
 */
public class DS8KConnection {
    private static final int TIMEOUT_MILLIS = 10000;
    private final DS8KDevice device;
    private Socket socket;

    public DS8KConnection(DS8KDevice device) {
        this.device = device;
    }

    public boolean triggerConnection() throws DeviceConnectionException {
        int port = Integer.getInteger("com.ibm.storage.ess.et.sldt.hmcPort", 1750);
        for (String hmc : new String[] { device.getPrimaryHmcIp(), device.getSecondaryHmcIp() }) {
            if (hmc == null || hmc.isEmpty()) continue;
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(hmc, port), TIMEOUT_MILLIS);
                socket = s;
                return true;
            } catch (IOException e) {
                try { s.close(); } catch (IOException ignored) { }
            }
        }
        throw new DeviceConnectionException(DeviceConnectionException.HMC_UNREACHABLE,
                "No HMC of " + device.getDeviceId() + " answers");
    }

    public void disconnect() {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) { }
            socket = null;
        }
    }
}
