/*
 * Builds snapshot_list for one named volume and parses each reply node into a Snapshot. The volume
 * name is checked once at construction and always sent as the vol argument.
 */
package com.ibm.replication.hw.xiv.snapshot;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * snapshot_list of one volume.
 */
public class SnapshotListCommand extends XIVBaseListCommand<Snapshot> {

    private final String volumeName;

    public SnapshotListCommand(String volumeName) {
        super("snapshot_list");
        // Unlike the optional filters of the other list commands, a name is required here: null
        // and empty are both refused.
        if (volumeName == null || volumeName.isEmpty()) {
            throw new IllegalArgumentException("volume name must not be null or empty");
        }
        this.volumeName = volumeName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument("vol", volumeName));
        return parameters;
    }

    @Override
    protected Snapshot parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        try {
            // Snapshot.fromNode delegates to Volume.fromNode, so an IllegalArgumentException from
            // that parse is what gets wrapped here.
            return Snapshot.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
