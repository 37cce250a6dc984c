package com.ibm.storage.ess.ni.agent.sfiserver.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The bytes of one request to the storage facility: a header (the order, the request ID and
 * whether the answers are to come one by one) and the CCWs, each with its place in the batch, its
 * length, the LSS and volume it addresses and a 16 byte tag that comes back with its answer.
 */
public class NIPabsByteOS {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public NIPabsByteOS(int order, int requestID) {
        this(order, requestID, false);
    }

    public NIPabsByteOS(int order, int requestID, boolean separateAnswers) {
        try {
            out.writeByte(order);
            out.writeInt(requestID);
            out.writeBoolean(separateAnswers);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addPabiArray(byte[] ccw, int remaining, int length, int lss, int volume) {
        addPabiArray(ccw, remaining, length, lss, volume, new byte[16]);
    }

    public void addPabiArray(byte[] ccw, int remaining, int length, int lss, int volume, byte[] tag) {
        try {
            out.writeShort(remaining);
            out.writeShort(length);
            out.writeByte(lss);
            out.writeByte(volume);
            out.write(tag, 0, 16);
            out.write(ccw, 0, length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void closeOS() {
        try {
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
