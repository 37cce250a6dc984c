/*
 * Builds a cg_list request and turns each row of its reply into a ConsistencyGroup, with the base
 * list command calling parseXMLNode once for each node.
 */
package com.ibm.replication.hw.xiv.cg;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * cg_list, for all groups or one by name.
 */
public class ConsistencyGroupListCommand extends XIVBaseListCommand<ConsistencyGroup> {

    /**
     * Null means no cg argument, so every group is listed.
     */
    private final String cgName;

    public ConsistencyGroupListCommand(String cgName) {
        super("cg_list");
        this.cgName = cgName;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // With a name, this adds an argument named cg; with null, the list stays empty.
        if (cgName != null) {
            parameters.add(new NameValueArgument("cg", cgName));
        }
        return parameters;
    }

    @Override
    protected ConsistencyGroup parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        // Converts the tag mismatch from fromNode into XIVBaseListNodeIgnoredException and keeps
        // it as the cause.
        try {
            return ConsistencyGroup.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
