package com.ibm.csm.common.hw.events;

/**
 * The paths of a storage system were updated.
 */
public class PathUpdateEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final String boxName;

    public PathUpdateEvent(String boxName) {
        super(0);
        this.boxName = boxName;
    }

    public String getBoxName() {
        return boxName;
    }
}
