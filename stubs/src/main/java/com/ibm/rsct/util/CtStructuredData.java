package com.ibm.rsct.util;

import java.util.Arrays;

/*
 * Stand-in for the data types of the RMC (resource monitoring and control) library that the
 * storage system's LPARs run; no library serves them. A plain holder of one value.
 */
public class CtStructuredData extends CtDataType {
    private static final long serialVersionUID = 1L;

    private final CtDataType[] elements;

    public CtStructuredData(CtDataType[] elements) {
        this.elements = elements.clone();
    }

    public int getElementCount() {
        return elements.length;
    }

    public CtDataType getData(int index) {
        return elements[index];
    }

    public Object getValue() {
        return Arrays.asList(elements);
    }
}
