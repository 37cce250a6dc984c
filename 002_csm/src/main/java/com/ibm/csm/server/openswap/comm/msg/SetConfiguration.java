package com.ibm.csm.server.openswap.comm.msg;

import java.io.DataOutputStream;
import java.io.IOException;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.openswap.comm.Header;
import com.ibm.csm.server.openswap.comm.Packet;

/**
 * Sets the pairs of a session on a host; a session without pairs purges it there.
 */
public class SetConfiguration {

    private final Session<HSConfigPair> session;
    private int loadedPairCount = -1;
    private boolean force = false;

    public SetConfiguration(Session<HSConfigPair> session) {
        this.session = session;
    }

    public Session<HSConfigPair> getSession() {
        return session;
    }

    /** @param count the number of pairs the previous load left on the hosts */
    public void setLoadedPairCount(int count) {
        this.loadedPairCount = count;
    }

    /** @param force true to set the configuration even if a host has I/O in flight */
    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public Packet toPacket() {
        return new Packet(Header.MessageType.SET_CONFIG, new Packet.PayloadWriter() {
            protected void write(DataOutputStream out) throws IOException {
                out.writeInt(loadedPairCount);
                out.writeBoolean(force);
                SessionList.writeSession(out, session);
            }
        }.toBytes());
    }
}
