/*
 * Turns an event entry's target element into a TargetConnectivityEvent wrapping a Target built
 * from the element's name value; no change type is involved.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.connectivity.Target;
import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.TargetConnectivityEvent;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * Builds a target connectivity event from the target element of an event entry.
 */
public class TargetEventParser implements EventParser<TargetConnectivityEvent> {

    @Override
    public TargetConnectivityEvent parse(EventMetaData metaData, Node[] nodes) {
        Node target = ParserUtils.find(nodes, "target");
        // No target element means no event.
        if (target == null) {
            return null;
        }
        return new TargetConnectivityEvent(metaData,
            new Target(new ParseUtils().getElementTagValue(target, "name", "value")));
    }
}
