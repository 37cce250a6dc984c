package com.ibm.rsct.util;

/*
 * Stand-in for the data types of the RMC (resource monitoring and control) library that the
 * storage system's LPARs run; no library serves them. A plain holder of one value.
 */
public class CtInt32 extends CtDataType {
    private static final long serialVersionUID = 1L;

    private final int data;

    public CtInt32(int data) {
        this.data = data;
    }

    public int getData() {
        return data;
    }

    public Object getValue() {
        return Integer.valueOf(data);
    }
}
