package com.ibm.csm.common.policy.lib;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The names of the session events that come from a HyperSwap manager.
 */
public class SessionEvents {

    private static final Set<String> HYPERSWAP_EVENTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "MODE_ACTIVATED", "DISABLE_HYPERSWAP", "ENABLE_HYPERSWAP", "IOS_DISCONNECTED", "IOS_RECONNECTED", "NOT_LOADED")));

    private SessionEvents() {
    }

    /** @return whether the name, case sensitive, is that of a HyperSwap event */
    public static boolean isValidHyperSwapEvent(String eventName) {
        return HYPERSWAP_EVENTS.contains(eventName);
    }
}
