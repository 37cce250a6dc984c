package com.ibm.replication.hw.xiv;

/**
 * States of a connection to one node of a device.
 */
public enum ConnectionState {
    Uninitialized,
    Connecting,
    Authenticating,
    Connected,
    Disconnecting,
    Disconnected,
    NotConnected;
}
