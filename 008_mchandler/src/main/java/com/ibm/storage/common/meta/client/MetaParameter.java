package com.ibm.storage.common.meta.client;

/**
 * One named parameter of a CLI command, with the value given on the command line (null when not
 * given).
 */
public class MetaParameter {

    private final String name;
    private String value;

    public MetaParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
