package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.MovedEvent;

import org.w3c.dom.Node;

/**
 * A move needs no details: the listener reads the configuration again.
 */
public class MovedEventParser implements EventParser<MovedEvent> {

    @Override
    public MovedEvent parse(EventMetaData metaData, Node[] nodes) {
        return new MovedEvent(metaData);
    }
}
