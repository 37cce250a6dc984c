/*
 * Lists files found by a command, with a size for each. The list and the map of sizes are
 * separate, so a file can be in one and not the other. Both start empty, and a setter given null
 * puts in a new empty collection instead.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.hw.base.Capacity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Files found by a command, with their sizes.
 */
public class FileListResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    private List<File> files = new ArrayList<File>();

    /**
     * Keyed by the File objects themselves, so a size is found only through a File equal to one in
     * the list.
     */
    private Map<File, Capacity> capacities = new HashMap<File, Capacity>();

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files == null ? new ArrayList<File>() : files;
    }

    public Map<File, Capacity> getCapacities() {
        return capacities;
    }

    public void setCapacities(Map<File, Capacity> capacities) {
        this.capacities = capacities == null ? new HashMap<File, Capacity>() : capacities;
    }
}
