/*
 * Holds the two lag limits of an asynchronous mirror, a percentage and an absolute number of
 * seconds, and reads them from an rpo_threshold XML node. fromNode checks the node name, reads the
 * value of the increase_percentage and increase_absolute children, and turns each into an int.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * When an asynchronous mirror counts as lagging: by how many percent, or by how many seconds,
 * it may exceed its RPO. A value of -1 is not set.
 */
public class RpoThreshold {

    public static final String TAG_RPO_THRESHOLD = "rpo_threshold";

    private final int increasePercentage;

    private final int increaseAbsolute;

    public RpoThreshold(int increasePercentage, int increaseAbsolute) {
        this.increasePercentage = increasePercentage;
        this.increaseAbsolute = increaseAbsolute;
    }

    public int getIncreasePercentage() {
        return increasePercentage;
    }

    public int getIncreaseAbsolute() {
        return increaseAbsolute;
    }

    public static RpoThreshold fromNode(Node node) {
        if (!TAG_RPO_THRESHOLD.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_RPO_THRESHOLD);
        }
        ParseUtils pu = new ParseUtils();
        return new RpoThreshold(toInt(pu.getElementTagValue(node, "increase_percentage", "value")),
            toInt(pu.getElementTagValue(node, "increase_absolute", "value")));
    }

    /**
     * Any text that is not a whole number, including null, becomes -1, the same marker used for an
     * unset limit; for example "abc" gives -1 while "25" gives 25.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    @Override
    public String toString() {
        // Formats 25 and 60 as "+25% / +60s"; an unset limit shows as "+-1".
        return "+" + increasePercentage + "% / +" + increaseAbsolute + "s";
    }
}
