package com.ibm.csm.server.openswap.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message exchanged with an AIX host: a {@link Header} and a payload that the message classes
 * of openswap.comm.msg write and read.
 */
public class Packet {

    private final Header header;
    private final byte[] payload;

    public Packet(Header header, byte[] payload) {
        this.header = header;
        this.payload = payload == null ? new byte[0] : payload;
    }

    /** A request of the given type; its id is set by the connection that sends it. */
    public Packet(Header.MessageType type, byte[] payload) {
        this(new Header(type, 0, false, payload == null ? 0 : payload.length), payload);
    }

    public Header getHeader() {
        return header;
    }

    public Header.MessageType getMessageType() {
        return header.getType();
    }

    public byte[] getPayload() {
        return payload;
    }

    /** @return a reader over the payload */
    public DataInputStream getPayloadInput() {
        return new DataInputStream(new ByteArrayInputStream(payload));
    }

    /** @return this packet with the given id */
    public Packet withId(int id) {
        return new Packet(new Header(header.getType(), id, header.isResponse(), payload.length), payload);
    }

    /** @return the response to this packet, carrying the given payload */
    public Packet response(byte[] responsePayload) {
        int len = responsePayload == null ? 0 : responsePayload.length;
        return new Packet(new Header(header.getType(), header.getId(), true, len), responsePayload);
    }

    public void write(DataOutputStream out) throws IOException {
        header.write(out);
        out.write(payload);
        out.flush();
    }

    public static Packet read(DataInputStream in) throws IOException {
        Header header = Header.read(in);
        byte[] payload = new byte[header.getLength()];
        in.readFully(payload);
        return new Packet(header, payload);
    }

    /** Helps message classes build payloads. */
    public static abstract class PayloadWriter {
        public final byte[] toBytes() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                DataOutputStream out = new DataOutputStream(bytes);
                write(out);
                out.flush();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            return bytes.toByteArray();
        }

        protected abstract void write(DataOutputStream out) throws IOException;
    }

    public String toString() {
        return "Packet[" + header + "]";
    }
}
