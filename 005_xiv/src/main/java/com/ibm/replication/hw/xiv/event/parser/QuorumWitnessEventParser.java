/*
 * Builds a QuorumWitnessEvent from the event metadata alone; parse ignores the node array, so no
 * node content reaches the event.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.QuorumWitnessEvent;

import org.w3c.dom.Node;

public class QuorumWitnessEventParser implements EventParser<QuorumWitnessEvent> {

	public QuorumWitnessEventParser() {
	}

	public QuorumWitnessEvent parse(final EventMetaData metaData, final Node[] nodes) {
		@SuppressWarnings("unused")
		final String METHOD = "parse";

		return new QuorumWitnessEvent(metaData);
	}
}
