/*
 * Builds a target_connectivity_list request and turns each reply row into a ConnectivityTarget,
 * with the base list command calling parseXMLNode for each node.
 */
package com.ibm.replication.hw.xiv.connectivity;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * target_connectivity_list, for all targets or one.
 */
public class ConnectivityTargetListCommand extends XIVBaseListCommand<ConnectivityTarget> {

    /**
     * Null lists the links of every target.
     */
    private final String targetName;

    public ConnectivityTargetListCommand(String targetName) {
        super("target_connectivity_list");
        this.targetName = targetName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // With a name, this sends an argument named target; otherwise the command has no
        // parameters.
        if (targetName != null) {
            parameters.add(new NameValueArgument("target", targetName));
        }
        return parameters;
    }

    @Override
    protected ConnectivityTarget parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        // Rows not named connectivity make fromNode throw; the cause is kept inside
        // XIVBaseListNodeIgnoredException.
        try {
            return ConnectivityTarget.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
