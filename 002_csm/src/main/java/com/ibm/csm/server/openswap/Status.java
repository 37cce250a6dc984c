package com.ibm.csm.server.openswap;

/**
 * Whether HyperSwap is enabled for a session on its AIX hosts.
 */
public enum Status {
    Enabled, Disabled
}
