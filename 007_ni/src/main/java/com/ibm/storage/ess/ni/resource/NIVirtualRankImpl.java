package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.identifiers.NIVirtualRankID;

/**
 * A virtual rank, known by its number on its storage image.
 */
public class NIVirtualRankImpl extends NIResourceImpl {
    private static final long serialVersionUID = 1L;

    private final NIVirtualRankID id;

    public NIVirtualRankImpl(NIVirtualRankID id) {
        this.id = id;
    }

    public NIVirtualRankID getID() {
        return id;
    }
}
