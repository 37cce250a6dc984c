/*
 * Requests the device's event log entries and returns the event elements as raw DOM nodes;
 * EventServiceImpl reads index, code, timestamp and severity from them and parses the rest.
 */
package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * event_list: the entries of the device's event log after an index (all entries when the index
 * is below 0). Each row is {@code <event><index/><code/><timestamp/><severity/>objects</event>}.
 */
public class EventListCommand extends XIVBaseListCommand<Node> {

    public static final String TAG_EVENT = "event";

    /**
     * A negative value means no after_index argument; EventServiceImpl passes -1 before its first
     * poll.
     */
    private final long afterIndex;

    public EventListCommand(long afterIndex) {
        super("event_list");
        this.afterIndex = afterIndex;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // For example, 41 sends after_index="41" and -1 sends nothing, so the whole log is asked
        // for. Zero is still sent, as after_index="0".
        if (afterIndex >= 0) {
            parameters.add(new NameValueArgument("after_index", Long.toString(afterIndex)));
        }
        return parameters;
    }

    @Override
    protected Node parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        // Nodes not named event are wrapped in XIVBaseListNodeIgnoredException; event nodes are
        // returned unparsed.
        if (!TAG_EVENT.equals(node.getNodeName())) {
            throw new XIVBaseListNodeIgnoredException(
                new IllegalArgumentException("Unexpected node type: " + node.getNodeName()));
        }
        return node;
    }
}
