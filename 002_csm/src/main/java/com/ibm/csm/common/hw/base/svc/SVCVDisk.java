package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

/**
 * A virtual disk of an SVC cluster: id, name and status.
 */
public class SVCVDisk implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int id;

    private final String name;

    private final String status;

    public SVCVDisk(int id, String name, String status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    @Override
    public String toString() {
        return "SVCVDisk[" + id + ", " + name + ", " + status + "]";
    }
}
