package com.ibm.rsct.rmcjni;

import com.ibm.rsct.util.CtStructuredData;

import java.io.Serializable;

/*
 * Stand-in for the answer of the RMC library to an action run on a resource (or on a resource
 * class) of the storage system's LPARs: the action's output records.
 */
public class McActionRsp implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CtStructuredData[] data;

    public McActionRsp(CtStructuredData[] data) {
        this.data = data.clone();
    }

    public CtStructuredData[] getData() {
        return data.clone();
    }
}
