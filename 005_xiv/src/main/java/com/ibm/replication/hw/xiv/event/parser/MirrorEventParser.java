/*
 * Turns an event entry into a MirrorEvent by locating its mirror-like element and letting HaStatus
 * or MirrorStatus read it, depending on the element's name. A missing element or a status read
 * failure is logged and yields null instead of propagating.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.mirroring.HaStatus;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import org.w3c.dom.Node;

/**
 * Builds a mirror event from the mirror (or ha) element of an event entry.
 */
public class MirrorEventParser implements EventParser<MirrorEvent> {

    private final ChangeType changeType;

    public MirrorEventParser(ChangeType changeType) {
        this.changeType = changeType;
    }

    @Override
    public MirrorEvent parse(EventMetaData metaData, Node[] nodes) {
        // ParserUtils.find returns the first element in node order that matches any of the three
        // tags, so the order of the tags here does not set precedence.
        Node node = ParserUtils.find(nodes, MirrorStatus.TAG_MIRROR, MirrorStatus.TAG_ASSOC, HaStatus.TAG_HA);
        if (node == null) {
            XIVLogger.warning(this, "parse", "No mirror in event " + metaData);
            return null;
        }
        try {
            // Only an element named HaStatus.TAG_HA goes to HaStatus.fromNode; TAG_MIRROR and
            // TAG_ASSOC elements both go to MirrorStatus.fromNode.
            MirrorStatus mirror = HaStatus.TAG_HA.equals(node.getNodeName())
                ? HaStatus.fromNode(node) : MirrorStatus.fromNode(node);
            return new MirrorEvent(metaData, changeType, mirror);
        } catch (XIVCommandException e) {
            XIVLogger.exception(this, "parse", e);
            return null;
        }
    }
}
