package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NISoftwarePID;

/**
 * A software product ID installed on a storage image, and its type.
 */
public class NISoftwarePIDImpl implements NISoftwarePID {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;

    public NISoftwarePIDImpl(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }
}
