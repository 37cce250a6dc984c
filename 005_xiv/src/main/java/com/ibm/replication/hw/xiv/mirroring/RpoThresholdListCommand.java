/*
 * Lists the RPO thresholds of a device with rpo_thresholds_get, turning each reply node into an
 * RpoThreshold.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;

import org.w3c.dom.Node;

/**
 * rpo_thresholds_get.
 */
public class RpoThresholdListCommand extends XIVBaseListCommand<RpoThreshold> {

    public RpoThresholdListCommand() {
        super("rpo_thresholds_get");
    }

    @Override
    protected RpoThreshold parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        // A node that is not an rpo_threshold is rethrown wrapped in
        // XIVBaseListNodeIgnoredException.
        try {
            return RpoThreshold.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
