package com.ibm.storage.ess.ni.application.results;

import java.net.InetAddress;

/**
 * The internal HMC network address result as the NI services hand it out; NIInternalHMCNetworkAddressResultImpl implements it.
 */
public interface NIInternalHMCNetworkAddressResult extends NIResult {
    int getHMCNum();

    InetAddress getPrimaryIP();

    InetAddress getSecondaryIP();

    boolean isEssOnline();

    boolean isSecondaryEssOnline();
}
