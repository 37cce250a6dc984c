/*
 * Builds vol_list either unfiltered or narrowed by one search argument, and turns each reply row
 * into a Volume. The constructor requires type and name to be both given or both null.
 * getParameters turns a given pair into a single argument keyed by the type's tag. parseXMLNode
 * wraps a row that Volume.fromNode rejects with IllegalArgumentException.
 */
package com.ibm.replication.hw.xiv.volume;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * vol_list, for all volumes or those of a search type and name.
 */
public class VolumeListCommand extends XIVBaseListCommand<Volume> {

    private final VolumeListSearchType type;

    private final String name;

    public VolumeListCommand(VolumeListSearchType type, String name) {
        super("vol_list");
        // The test is true exactly when one of the two is null: POOL with a null name fails, while
        // null with null lists every volume.
        if ((type == null) != (name == null)) {
            throw new IllegalArgumentException("search type and name must be given together");
        }
        this.type = type;
        this.name = name;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        if (type != null) {
            parameters.add(new NameValueArgument(type.getTag(), name));
        }
        return parameters;
    }

    @Override
    protected Volume parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        // Only IllegalArgumentException is wrapped; any other exception from Volume.fromNode
        // passes through unchanged.
        try {
            return Volume.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
