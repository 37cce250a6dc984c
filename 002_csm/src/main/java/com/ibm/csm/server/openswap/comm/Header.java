package com.ibm.csm.server.openswap.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The fixed part of each packet exchanged with an AIX host: protocol version, message type, the
 * id that pairs a response with its request, and the payload length.
 */
public class Header {

    /** The protocol version this server speaks. */
    public static final int PROTOCOL_VERSION = 1;

    /** The kinds of packets. The last three are events that the host sends on its own. */
    public enum MessageType {
        HEARTBEAT, GET_SESSIONS, REMOVE_SESSION, GET_CONFIG, SET_CONFIG, RESUME_IO,
        CHK_HS_ACTION, REQ_CHG_HS_STATE, HS_CONFIG_CHG_EVT
    }

    private final int version;
    private final MessageType type;
    private final int id;
    private final boolean response;
    private final int length;

    public Header(MessageType type, int id, boolean response, int length) {
        this(PROTOCOL_VERSION, type, id, response, length);
    }

    private Header(int version, MessageType type, int id, boolean response, int length) {
        this.version = version;
        this.type = type;
        this.id = id;
        this.response = response;
        this.length = length;
    }

    public int getVersion() {
        return version;
    }

    public MessageType getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public boolean isResponse() {
        return response;
    }

    public int getLength() {
        return length;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeInt(type.ordinal());
        out.writeInt(id);
        out.writeBoolean(response);
        out.writeInt(length);
    }

    public static Header read(DataInputStream in) throws IOException {
        int version = in.readInt();
        int type = in.readInt();
        if (type < 0 || type >= MessageType.values().length) {
            throw new IOException("Unknown message type " + type);
        }
        return new Header(version, MessageType.values()[type], in.readInt(), in.readBoolean(), in.readInt());
    }

    public String toString() {
        return type + (response ? " response" : "") + " #" + id + " (v" + version + ", " + length + " bytes)";
    }
}
