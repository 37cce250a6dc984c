/*
 * Builds snap_group_list, unfiltered or narrowed by a search type and name, and parses each reply
 * node into a SnapGroup. The search type supplies the argument name and the name its value, so the
 * two travel together.
 */
package com.ibm.replication.hw.xiv.snapgroup;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * snap_group_list, for all snap groups or those of a search type and name.
 */
public class SnapGroupListCommand extends XIVBaseListCommand<SnapGroup> {

    private final SnapGroupListSearchType type;

    private final String name;

    public SnapGroupListCommand(SnapGroupListSearchType type, String name) {
        super("snap_group_list");
        // Both must be null or both set: (null, null) lists all snap groups, (CG, "cg1") sends
        // cg=cg1, and (CG, null) is refused.
        if ((type == null) != (name == null)) {
            throw new IllegalArgumentException("search type and name must be given together");
        }
        this.type = type;
        this.name = name;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // Testing type alone is enough because the constructor guarantees name is set whenever
        // type is.
        if (type != null) {
            parameters.add(new NameValueArgument(type.getTag(), name));
        }
        return parameters;
    }

    @Override
    protected SnapGroup parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        try {
            return SnapGroup.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
