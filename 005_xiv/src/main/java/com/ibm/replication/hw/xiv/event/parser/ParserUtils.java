package com.ibm.replication.hw.xiv.event.parser;

import org.w3c.dom.Node;

/**
 * Finds the object elements of an event entry.
 */
final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * @return the first element with one of the names, or null
     */
    static Node find(Node[] nodes, String... names) {
        for (Node node : nodes) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            for (String name : names) {
                if (name.equals(node.getNodeName())) {
                    return node;
                }
            }
        }
        return null;
    }
}
