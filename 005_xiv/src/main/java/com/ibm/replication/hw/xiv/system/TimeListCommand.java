/*
 * Runs time_list through the list command base and turns each reply row into a Time with
 * Time.fromNode.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;

import org.w3c.dom.Node;

/**
 * time_list: one row {@code <time><date/><time/><timezone/><dst/></time>}.
 */
public class TimeListCommand extends XIVBaseListCommand<Time> {

    public TimeListCommand() {
        super("time_list");
    }

    @Override
    protected Time parseXMLNode(Node node) {
        return Time.fromNode(node);
    }
}
