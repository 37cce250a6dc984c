package com.ibm.rsct.util;

/*
 * Stand-in for the data types of the RMC (resource monitoring and control) library that the
 * storage system's LPARs run; no library serves them. A plain holder of one value.
 */
public class CtString extends CtDataType {
    private static final long serialVersionUID = 1L;

    private final String data;

    public CtString() {
        this("");
    }

    public CtString(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public Object getValue() {
        return data;
    }
}
