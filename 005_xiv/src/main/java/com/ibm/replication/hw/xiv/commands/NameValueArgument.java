/*
 * Renders one named command argument as an XML argument element, escaping both attributes through
 * Option.escape.
 */
package com.ibm.replication.hw.xiv.commands;

/**
 * An argument of a command, written as {@code <argument name="name" value="value"/>}.
 */
public class NameValueArgument extends Option {

    private final String name;

    private final String value;

    public NameValueArgument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Stores the number as its decimal text, so 5 becomes "5".
     */
    public NameValueArgument(String name, int value) {
        this(name, Integer.toString(value));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toXML() {
        // A null value is written as value="", but name must not be null because escape reads its
        // length. For example, ("vol", "a&b") gives <argument name="vol" value="a&amp;b"/>.
        return "<argument name=\"" + escape(name) + "\" value=\"" + escape(value == null ? "" : value) + "\"/>";
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
