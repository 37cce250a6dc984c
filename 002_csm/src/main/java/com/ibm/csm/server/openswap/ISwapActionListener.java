package com.ibm.csm.server.openswap;

/**
 * Told when the actions of a HyperSwap engine on its session start and end.
 */
public interface ISwapActionListener {

    void loadStarted();

    void loadCompleted();

    void swapStarted();

    void swapCompleted();

    void purgeStarted();

    void purgeCompleted();
}
