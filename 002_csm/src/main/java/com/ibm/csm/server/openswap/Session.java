package com.ibm.csm.server.openswap;

import java.util.Collection;

/**
 * A named set of HyperSwap pairs.
 */
public interface Session<P> {

    String getName();

    Collection<P> getPairs();

    /** @return the direction of the session's copy, null if it has none */
    HSConfigPair.Direction getDirection();
}
