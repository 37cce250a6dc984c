/*
 * Holds, unchanged after construction, the details that one HA server sends to its peer when a
 * connection is set up: its identifier, version, heartbeat identifier, HA and GUI HTTPS ports, the
 * dual-control flag, and whether the active server started the connection.
 */
package com.ibm.csm.server.ha;

final class HaConnEstParcel implements HaObject {

    /**
     * The fixed serial version lets Java serialization read parcels between servers; changing it
     * or the fields can make parcels from the other server unreadable.
     */
    private static final long serialVersionUID = 190827834760003L;
    private final String      serverUID;
    private final int         serverVersion;
    private final String      haHearbeatGUID;
    private final int         haPort;
    private final int         guiHTTPSPort;
    private final boolean     isDualControlEnabled;
    private final boolean     wasCalledFromActive;

    public HaConnEstParcel(String serverUID, int serverVersion, String haHeartbeatGUID, int haPort, int guiHTTPSPort, boolean isDualControlEnabled, boolean wasCalledFromActive) {
        this.serverUID = serverUID;
        this.serverVersion = serverVersion;
        this.haHearbeatGUID = haHeartbeatGUID;
        this.haPort = haPort;
        this.guiHTTPSPort = guiHTTPSPort;
        this.isDualControlEnabled = isDualControlEnabled;
        this.wasCalledFromActive = wasCalledFromActive;
    }

    public final String getServerUID() {
        return this.serverUID;
    }

    public final String getHAHeartbeatGUID() {
        return this.haHearbeatGUID;
    }

    public final int getServerVersion() {
        return this.serverVersion;
    }

    public final int getHaPort() {
        return this.haPort;
    }

    public final int getGuiHttpsPort() {
        return this.guiHTTPSPort;
    }

    public boolean isDualControlEnabled() {
        return isDualControlEnabled;
    }

    public boolean isWasCalledFromActive() {
        return wasCalledFromActive;
    }
}
