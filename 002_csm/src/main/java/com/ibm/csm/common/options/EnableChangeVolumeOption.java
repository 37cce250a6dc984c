package com.ibm.csm.common.options;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Whether a Global Mirror role pair cycles through change volumes. It can change only while the
 * session is in one of the valid change states.
 */
public class EnableChangeVolumeOption extends BinarySessionOption {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Enable Change Volumes";

    public EnableChangeVolumeOption(boolean set) {
        super(NAME, set);
    }

    private static final List<String> VALID_CHANGE_STATES = Arrays.asList("Defined", "Suspended", "Target Available");

    {
        setUpdateDriverOnChange(true);
    }

    /** @return the session states the option may change in */
    public Collection<String> getValidChangeStates() {
        return VALID_CHANGE_STATES;
    }
}
