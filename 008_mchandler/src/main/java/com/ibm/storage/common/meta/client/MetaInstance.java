package com.ibm.storage.common.meta.client;

/**
 * One row of a command's output.
 */
public class MetaInstance {

    private final String[] values;

    public MetaInstance(String... values) {
        this.values = values;
    }

    public String[] getValues() {
        return values;
    }
}
