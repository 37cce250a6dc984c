package com.ibm.rsct.util;

/*
 * Stand-in for the data types of the RMC (resource monitoring and control) library that the
 * storage system's LPARs run; no library serves them. A plain holder of one value.
 */
public class CtBinary extends CtDataType {
    private static final long serialVersionUID = 1L;

    private final byte[] data;

    public CtBinary(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }

    public Object getValue() {
        StringBuilder hex = new StringBuilder("0x");
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
