/*
 * Gathers files found by a command, each under a name, together with a size per file. The name
 * order is the order of the addFile calls. The result type comes from the message key given to the
 * constructor, and the date is when the result was made.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.hw.base.Capacity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files found by a command, each under a name, with their sizes.
 */
public class FileMapResult extends CmdResult {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps the names in the order they were added. Adding a name that is already
     * there replaces its file but keeps its place.
     */
    private final Map<String, File> files = new LinkedHashMap<String, File>();

    private Map<File, Capacity> capacities = new HashMap<File, Capacity>();

    public FileMapResult(String msgKey) {
        super(msgKey);
    }

    public void addFile(String name, File file) {
        files.put(name, file);
    }

    public Map<String, File> getFiles() {
        return files;
    }

    public Map<File, Capacity> getCapacities() {
        return capacities;
    }

    public void setCapacities(Map<File, Capacity> capacities) {
        // A null argument becomes a new empty map, so getCapacities never returns null.
        this.capacities = capacities == null ? new HashMap<File, Capacity>() : capacities;
    }
}
