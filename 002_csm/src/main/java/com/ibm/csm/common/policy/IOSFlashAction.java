package com.ibm.csm.common.policy;

import com.ibm.csm.common.policy.flags.CmdFlags;

/**
 * A flash of a sequence coordinated by z/OS: the volumes are frozen with the flash flags and then
 * thawed with the thaw flags. It may be skipped when the session has no sysplex association.
 */
public class IOSFlashAction extends Action {

    private static final long serialVersionUID = 1L;

    private final String sequenceName;
    private final CmdFlags flashFlags;
    private final CmdFlags thawFlags;
    private final boolean skipIfNoSysplexAssociation;

    public IOSFlashAction(String sequenceName, CmdFlags flashFlags, CmdFlags thawFlags, boolean skipIfNoSysplexAssociation) {
        this.sequenceName = sequenceName;
        this.flashFlags = flashFlags;
        this.thawFlags = thawFlags;
        this.skipIfNoSysplexAssociation = skipIfNoSysplexAssociation;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public CmdFlags getFlashFlags() {
        return flashFlags.clone();
    }

    public CmdFlags getThawFlags() {
        return thawFlags.clone();
    }

    public boolean isSkipIfNoSysplexAssociation() {
        return skipIfNoSysplexAssociation;
    }
}
