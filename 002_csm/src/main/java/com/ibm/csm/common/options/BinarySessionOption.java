/*
 * Base class for options that are a single flag: a subclass passes its name, an optional role pair
 * and the flag, and putValues reports the flag under "set".
 */
package com.ibm.csm.common.options;

import java.util.Map;

/**
 * An option that is either set or not.
 */
public abstract class BinarySessionOption extends Options {

    private static final long serialVersionUID = 1L;

    private boolean set;

    protected BinarySessionOption(String optionsName, boolean set) {
        // A null sequence name applies the option to the whole session, so getKey returns the
        // options name alone.
        this(optionsName, null, set);
    }

    protected BinarySessionOption(String optionsName, String sequenceName, boolean set) {
        super(optionsName, sequenceName);
        this.set = set;
    }

    public boolean isSet() {
        return set;
    }

    public void setSet(boolean set) {
        this.set = set;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("set", set);
    }
}
