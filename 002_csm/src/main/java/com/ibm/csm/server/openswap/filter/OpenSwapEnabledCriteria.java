package com.ibm.csm.server.openswap.filter;

import com.ibm.csm.server.openswap.HSConfigPair;

/**
 * Passes the pairs that a host has loaded without error, so HyperSwap is enabled for them.
 */
public class OpenSwapEnabledCriteria implements Criteria<HSConfigPair> {

    public boolean matches(HSConfigPair pair) {
        return !pair.hasError();
    }
}
