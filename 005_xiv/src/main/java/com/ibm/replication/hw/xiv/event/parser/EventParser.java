package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.event.Event;
import com.ibm.replication.hw.xiv.event.EventMetaData;

import org.w3c.dom.Node;

/**
 * Builds the event of one device event entry from the entry's object elements.
 */
public interface EventParser<T extends Event> {

    /**
     * @return the event, or null when the entry gives none
     */
    T parse(EventMetaData metaData, Node[] nodes);
}
