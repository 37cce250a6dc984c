package com.ibm.storage.ess.ni.util;

import com.ibm.storage.ess.ni.application.resource.hardware.NIHardwareResource;

import java.util.List;

/**
 * Combines the states of related hardware resources into one state, such as a node's state with
 * the states of its internal drives. State 0 is normal; any other state is a condition that the
 * combined state shows.
 */
public class NIHardwareStateCombineUtil {
    private static final int STATE_NORMAL = 0;

    private NIHardwareStateCombineUtil() {
    }

    /**
     * Adds to states the state (an Integer) of every resource below parent whose display ID
     * matches the regular expression.
     */
    public static void queryChildrenListByChildExp(List states, String displayIDExp, NIHardwareResource parent) {
        for (Object child : parent.getChildren()) {
            NIHardwareResource resource = (NIHardwareResource) child;
            if (resource.getDisplayID() != null && resource.getDisplayID().matches(displayIDExp)) {
                states.add(Integer.valueOf(resource.getState()));
            }
            queryChildrenListByChildExp(states, displayIDExp, resource);
        }
    }

    /** The first state in the list that is not normal, or normal when there is none. */
    public static int combineNodeDriveState(List states) {
        for (Object state : states) {
            if (((Integer) state).intValue() != STATE_NORMAL) {
                return ((Integer) state).intValue();
            }
        }
        return STATE_NORMAL;
    }

    /** The node's own state when it is not normal, else the state of its related resources. */
    public static int combineRelatedToNodeState(int nodeState, int relatedState) {
        return nodeState != STATE_NORMAL ? nodeState : relatedState;
    }
}
