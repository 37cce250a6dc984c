package com.ibm.rsct.util;

/*
 * Stand-in for the data types of the RMC (resource monitoring and control) library that the
 * storage system's LPARs run; no library serves them. A plain holder of one value.
 */
public class CtUint32 extends CtDataType {
    private static final long serialVersionUID = 1L;

    private final long data;

    public CtUint32(long data) {
        this.data = data;
    }

    public long getData() {
        return data;
    }

    public Object getValue() {
        return Long.valueOf(data);
    }
}
