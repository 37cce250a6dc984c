package com.ibm.csm.server.openswap;

/**
 * A session whose pairs AIX hosts swap, with what its engine needs of it.
 */
public interface OpenSwapSession<P> extends Session<P> {

    ISwapActionListener getSwapActionListener();

    ConfigurationHandler<P> getConfigurationHandler();

    IMetroMirrorDriver getMetroMirrorDriver();
}
