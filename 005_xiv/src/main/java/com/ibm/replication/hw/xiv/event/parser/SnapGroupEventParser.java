/*
 * Turns an event entry's snap_group element into a SnapGroupEvent. The event carries the change
 * type fixed at construction, the group's name and the value read from the element's cg child.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * Builds a snap group event from the snap_group element of an event entry.
 */
public class SnapGroupEventParser implements EventParser<SnapGroupEvent> {

    private final ChangeType changeType;

    public SnapGroupEventParser(ChangeType changeType) {
        this.changeType = changeType;
    }

    @Override
    public SnapGroupEvent parse(EventMetaData metaData, Node[] nodes) {
        Node sg = ParserUtils.find(nodes, "snap_group");
        // An entry without a snap_group element gives no event.
        if (sg == null) {
            return null;
        }
        ParseUtils pu = new ParseUtils();
        return new SnapGroupEvent(metaData, changeType, pu.getElementTagValue(sg, "name", "value"),
            pu.getElementTagValue(sg, "cg", "value"));
    }
}
