package com.ibm.rsct.rmcjni;

import com.ibm.rsct.util.CtDataType;

import java.io.Serializable;

/*
 * Stand-in for an attribute of an RMC resource, as the RMC library of the storage system's LPARs
 * hands it: a name and a value.
 */
public class McAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final CtDataType value;

    public McAttribute(String name, CtDataType value) {
        this.name = name;
        this.value = value;
    }

    /** The form with the attribute's data type code, which the value's class already tells. */
    public McAttribute(String name, int type, CtDataType value) {
        this(name, value);
    }

    public String getName() {
        return name;
    }

    public CtDataType getValue() {
        return value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
