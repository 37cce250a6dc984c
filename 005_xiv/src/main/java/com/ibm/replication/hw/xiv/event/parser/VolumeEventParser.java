/*
 * Turns an event entry's volume element into a VolumeEvent carrying the change type fixed at
 * construction and the volume's name value.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.VolumeEvent;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * Builds a volume event from the volume element of an event entry.
 */
public class VolumeEventParser implements EventParser<VolumeEvent> {

    private final ChangeType changeType;

    public VolumeEventParser(ChangeType changeType) {
        this.changeType = changeType;
    }

    @Override
    public VolumeEvent parse(EventMetaData metaData, Node[] nodes) {
        Node volume = ParserUtils.find(nodes, "volume");
        // An entry without a volume element gives no event.
        if (volume == null) {
            return null;
        }
        return new VolumeEvent(metaData, changeType, new ParseUtils().getElementTagValue(volume, "name", "value"));
    }
}
