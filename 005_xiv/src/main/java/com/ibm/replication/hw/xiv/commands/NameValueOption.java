package com.ibm.replication.hw.xiv.commands;

/**
 * A session option of a command (user, password, print-header, confirmation), written as
 * {@code <name value="value"/>}.
 */
public class NameValueOption extends Option {

    private final String name;

    private final String value;

    public NameValueOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toXML() {
        return "<" + name + " value=\"" + escape(value == null ? "" : value) + "\"/>";
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
