package com.ibm.csm.common.options;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSBackupCmdFlagOption;

import java.util.Arrays;
import java.util.Map;

/**
 * The flags a Safeguarded Copy backup is recovered with.
 */
public class BackupRecoveryOptions extends Options {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "Backup Recovery";

    private CmdFlags flags;

    public BackupRecoveryOptions() {
        this(new CmdFlags());
    }

    public BackupRecoveryOptions(CmdFlags flags) {
        super(NAME);
        this.flags = flags;
    }

    public CmdFlags getFlags() {
        return flags;
    }

    /** @return whether the recovery makes no background copy */
    public boolean isNoCopySet() {
        return !flags.isOptionSet(ESSBackupCmdFlagOption.SGC_BACKGROUND_COPY);
    }

    public boolean isPersistentSet() {
        return flags.isOptionSet(ESSBackupCmdFlagOption.SGC_RECOVER_PERSISTENT);
    }

    /** Built from JSON, the flags know their options by name only: each becomes its constant, as from a stream. */
    private Object readResolve() {
        flags.resolveOptions(ESSBackupCmdFlagOption.class);
        return this;
    }

    @Override
    protected void putValues(Map<String, Object> values) {
        values.put("flags", Arrays.toString(flags.getCmdOptions()));
    }
}
