package com.ibm.csm.util;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class NetworkHelper {

    /**
     * @return the address of this host
     */
    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }

    /**
     * @return the address of this host on the interface that reaches the target host; the address
     *         of getLocalHost() when the target is not given or no interface is found; the target itself
     *         when it is an address of this host
     */
    public static InetAddress getLocalHost(String targetHostname) throws UnknownHostException {
        if (targetHostname == null || targetHostname.length() == 0) {
            return getLocalHost();
        }
        InetAddress target = InetAddress.getByName(targetHostname);
        // an address of this machine (any loopback address among them) is its own way to itself
        try {
            if (target.isLoopbackAddress() || NetworkInterface.getByInetAddress(target) != null) {
                return target;
            }
        }
        catch (SocketException e) {
            // look for the route below
        }
        // connecting a datagram socket sends nothing; it only picks the route to the target
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(target, 9);
            InetAddress local = socket.getLocalAddress();
            if (local != null && !local.isAnyLocalAddress()) {
                return local;
            }
        }
        catch (SocketException e) {
            // no route: fall back to the host address
        }
        return getLocalHost();
    }
}
