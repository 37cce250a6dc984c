/*
 * Wraps one cg row of a cg_list reply; fromNode checks that the element is named cg, then reads
 * the id, name, pool and mirrored children through ParseUtils, taking each child's value
 * attribute.
 */
package com.ibm.replication.hw.xiv.cg;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * A consistency group as listed by cg_list.
 */
public class ConsistencyGroup {

    /**
     * Element name that fromNode requires; other elements make it throw.
     */
    public static final String TAG_CG = "cg";

    private final String id;
    private final String name;
    private final String poolName;
    private final boolean mirrored;

    public ConsistencyGroup(String id, String name, String poolName, boolean mirrored) {
        this.id = id;
        this.name = name;
        this.poolName = poolName;
        this.mirrored = mirrored;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPoolName() {
        return poolName;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * Throws IllegalArgumentException for any element not named cg, which the list command turns
     * into its own exception. mirrored is true only when the value is "yes" in any case, so "YES"
     * gives true, while "no" or a null value gives false.
     */
    public static ConsistencyGroup fromNode(Node node) {
        if (!TAG_CG.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_CG);
        }
        ParseUtils pu = new ParseUtils();
        return new ConsistencyGroup(pu.getElementTagValue(node, "id", "value"),
            pu.getElementTagValue(node, "name", "value"),
            pu.getElementTagValue(node, "pool", "value"),
            "yes".equalsIgnoreCase(pu.getElementTagValue(node, "mirrored", "value")));
    }

    @Override
    public String toString() {
        // For example, a group named cg1 with id 12 prints as "cg1 (12)".
        return name + " (" + id + ")";
    }
}
