package com.ibm.storage.ess.ni.application;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * The addresses of the NI servers (the HMCs) to connect to: the first and, with two HMCs, its
 * peer.
 */
public class NIServicesInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final InetAddress address;
    private InetAddress peerAddress;

    public NIServicesInfo(InetAddress address) {
        this.address = address;
    }

    public NIServicesInfo(InetAddress address, InetAddress peerAddress) {
        this.address = address;
        this.peerAddress = peerAddress;
    }

    /** The address with the given index: 0 for the first server, 1 for its peer (null if none). */
    public InetAddress getAddress(int index) {
        return index == 0 ? address : index == 1 ? peerAddress : null;
    }

    public void setPeerAddress(InetAddress peerAddress) {
        this.peerAddress = peerAddress;
    }

    /** The configured addresses, the first server first. */
    public InetAddress[] toArray() {
        return peerAddress == null ? new InetAddress[] { address } : new InetAddress[] { address, peerAddress };
    }

    public String toString() {
        return "NIServicesInfo[" + address + (peerAddress == null ? "" : ", " + peerAddress) + "]";
    }
}
