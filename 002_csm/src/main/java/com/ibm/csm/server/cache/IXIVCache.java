package com.ibm.csm.server.cache;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;

/**
 * What the server keeps in memory of XIV systems: the snap groups of each consistency group.
 */
public interface IXIVCache {

    /** Forgets the snap groups of the consistency group, so that the next query reads them again. */
    void expireSnapGroups(XIVConsistencyGroup consistencyGroup);
}
