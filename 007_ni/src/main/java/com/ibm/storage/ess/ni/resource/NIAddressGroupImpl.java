package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.identifiers.NIAddressGroupID;

/**
 * An address group, known by its number on its storage image.
 */
public class NIAddressGroupImpl extends NIResourceImpl {
    private static final long serialVersionUID = 1L;

    private final NIAddressGroupID id;

    public NIAddressGroupImpl(NIAddressGroupID id) {
        this.id = id;
    }

    public NIAddressGroupID getID() {
        return id;
    }
}
