package com.ibm.storage.ess.ni.agent.hmc;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the dump file names that an offload script prints by their file name, whatever directory
 * stands before it.
 */
class DumpfileComparator implements Comparator<Object> {

    public int compare(Object a, Object b) {
        return new File(a.toString()).getName().compareTo(new File(b.toString()).getName());
    }
}
