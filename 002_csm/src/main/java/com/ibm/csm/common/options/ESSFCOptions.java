package com.ibm.csm.common.options;

import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

import java.util.Arrays;
import java.util.Map;

/**
 * The flags a FlashCopy role pair is flashed and terminated with.
 */
public class ESSFCOptions extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "ESSFC";

    private CmdFlags flashFlags;
    private CmdFlags terminateFlags = ESSFCTerminateCmdOption.getCmdFlagsWithDefaultOptions();

    public ESSFCOptions() {
        super(NAME);
        flashFlags = ESSFCFlashCmdOption.getCmdFlagsWithDefaultOptions();
    }

    public ESSFCOptions(String sequenceName, CmdFlagOption[] flashOptions) {
        super(NAME, sequenceName);
        flashFlags = new CmdFlags(flashOptions);
    }

    /** @return the flash flags */
    public CmdFlags getFlags() {
        return flashFlags;
    }

    public void setFlashFlags(CmdFlags flashFlags) {
        this.flashFlags = flashFlags;
    }

    public CmdFlags getTerminateflags() {
        return terminateFlags;
    }

    /** Built from JSON, the flags know their options by name only: each becomes its constant, as from a stream. */
    private Object readResolve() {
        flashFlags.resolveOptions(ESSFCFlashCmdOption.class);
        terminateFlags.resolveOptions(ESSFCTerminateCmdOption.class);
        return this;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("flags", Arrays.toString(flashFlags.getCmdOptions()));
    }
}
