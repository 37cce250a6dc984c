package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.exception.NIUnsupportedException;

/**
 * The ESSNI connection itself: its status and its clients.
 */
public interface NIESSNIService {
    /**
     * Status of the connection to the HMC with the given index (0 for the first, 1 for the
     * second): 0 while it is up, another value when it is not.
     */
    int getStatusOfConnectionToHMC(int hmcIndex) throws NIUnsupportedException;
}
