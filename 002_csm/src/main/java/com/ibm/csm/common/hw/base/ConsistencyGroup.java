package com.ibm.csm.common.hw.base;

import java.io.Serializable;

/**
 * A consistency group of copy relationships on a storage system: the system it is on, its name as
 * the session stores it, its copy type and its state on the hardware.
 */
public abstract class ConsistencyGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String systemName;

    private String cGroupName;

    private int copyType;

    private int groupState;

    protected ConsistencyGroup(String systemName, String cGroupName) {
        this.systemName = systemName;
        this.cGroupName = cGroupName;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getCGroupName() {
        return cGroupName;
    }

    public void setCGroupName(String cGroupName) {
        this.cGroupName = cGroupName;
    }

    public int getCopyType() {
        return copyType;
    }

    public void setCopyType(int copyType) {
        this.copyType = copyType;
    }

    public int getGroupState() {
        return groupState;
    }

    public void setGroupState(int groupState) {
        this.groupState = groupState;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + systemName + ", " + getCGroupName() + ", state " + groupState + "]";
    }
}
