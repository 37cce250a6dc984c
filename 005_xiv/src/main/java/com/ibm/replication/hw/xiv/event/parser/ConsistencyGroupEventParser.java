/*
 * Turns the object elements of one event entry into a ConsistencyGroupEvent. The event carries the
 * change type fixed at construction, the group's name and old name, and the name of an
 * accompanying volume element when the entry has one.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;
import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * Builds a consistency group event from the cg element of an event entry (name, old_name) and
 * its volume element, if any.
 */
public class ConsistencyGroupEventParser implements EventParser<ConsistencyGroupEvent> {

    private final ChangeType changeType;

    public ConsistencyGroupEventParser(ChangeType changeType) {
        this.changeType = changeType;
    }

    @Override
    public ConsistencyGroupEvent parse(EventMetaData metaData, Node[] nodes) {
        Node cg = ParserUtils.find(nodes, "cg");
        // Without a cg element the entry yields no event, which the EventParser contract allows.
        if (cg == null) {
            return null;
        }
        ParseUtils pu = new ParseUtils();
        Node volume = ParserUtils.find(nodes, "volume");
        // When no volume element was found, the volume name passed on is null rather than a lookup
        // on a missing node.
        return new ConsistencyGroupEvent(metaData, changeType,
            pu.getElementTagValue(cg, "name", "value"),
            pu.getElementTagValue(cg, "old_name", "value"),
            volume == null ? null : pu.getElementTagValue(volume, "name", "value"));
    }
}
