/*
 * Holds a remote copy relationship command's settings on top of its command and option codes. The
 * copy type comes from the constructors that take it or from setCopyType, and every other field is
 * filled only through its setter.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.CopyTypeFlags;

/**
 * Flags of the SVC remote copy relationship commands: the copy type (1 metro, 2 global), the
 * consistency group, the change volumes and the cycling mode and period.
 */
public class RemoteCopyFlags extends CopyTypeFlags {

    private static final long serialVersionUID = 1L;

    /** Cycling mode values of the SVC CLI. */
    public static final String CYCLE_MODE_MULTI = "multi";

    public static final String CYCLE_MODE_NONE = "none";

    private String cycle_mode;

    private int cycle_period;

    /**
     * Stays 0 unless a constructor taking copyType or setCopyType supplies a value.
     */
    private int copyType;

    private String consistencyGroup;

    /**
     * The setter stores the caller's array itself, so later changes to that array show through
     * getChangeNames.
     */
    private String[] changeNames;

    public RemoteCopyFlags(int command) {
        super(command);
    }

    public RemoteCopyFlags(int command, int[] options) {
        super(command, options);
    }

    public RemoteCopyFlags(int command, int copyType) {
        // Passes null options, so this gives the same object as new RemoteCopyFlags(command,
        // copyType, null); what null options mean is up to the base class.
        this(command, copyType, null);
    }

    public RemoteCopyFlags(int command, int copyType, int[] options) {
        super(command, options);
        this.copyType = copyType;
    }

    public int getCopyType() {
        return copyType;
    }

    public void setCopyType(int copyType) {
        this.copyType = copyType;
    }

    public String getConsistencyGroup() {
        return consistencyGroup;
    }

    public void setConsistencyGroup(String consistencyGroup) {
        this.consistencyGroup = consistencyGroup;
    }

    public String[] getChangeNames() {
        return changeNames;
    }

    public void setChangeNames(String[] changeNames) {
        this.changeNames = changeNames;
    }

    public String getCycle_mode() {
        return cycle_mode;
    }

    public void setCycle_mode(String cycle_mode) {
        this.cycle_mode = cycle_mode;
    }

    public int getCycle_period() {
        return cycle_period;
    }

    public void setCycle_period(int cycle_period) {
        this.cycle_period = cycle_period;
    }
}
