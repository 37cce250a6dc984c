package com.ibm.csm.common.policy.flags;

import java.io.Serializable;

/**
 * One option of a session command. Each option is a single constant of its subclass, so options
 * are compared by identity. An option that the hardware takes carries the option code of the
 * device's flag class; an option that only steers the drivers carries NO_HW_OPTION.
 */
public class CmdFlagOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The code of an option the hardware never sees. */
    public static final int NO_HW_OPTION = -1;

    private final String optionName;
    private final String text;
    private final int hwOption;

    protected CmdFlagOption(String optionName, String text, int hwOption) {
        this.optionName = optionName;
        this.text = text;
        this.hwOption = hwOption;
    }

    protected CmdFlagOption(String optionName, int hwOption) {
        this(optionName, optionName, hwOption);
    }

    protected CmdFlagOption(String optionName) {
        this(optionName, optionName, NO_HW_OPTION);
    }

    /** @return the name the option is known by, e.g. in options and the GUI */
    public String getOptionName() {
        return optionName;
    }

    /** @return the text shown for the option */
    public String getText() {
        return text;
    }

    /** @return the hardware option code, or NO_HW_OPTION */
    public int getHWOption() {
        return hwOption;
    }

    /** Keeps the constants unique when read from a stream: the constant of the class with the same name. */
    protected Object readResolve() {
        CmdFlagOption constant = constant(getClass(), optionName);
        return constant != null ? constant : this;
    }

    /** @return the constant of the option class that has the name, or null when there is none */
    public static <T extends CmdFlagOption> T constant(Class<T> type, String optionName) {
        try {
            Object constant = optionName == null ? null : type.getField(optionName).get(null);
            return type.isInstance(constant) ? type.cast(constant) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return optionName;
    }
}
