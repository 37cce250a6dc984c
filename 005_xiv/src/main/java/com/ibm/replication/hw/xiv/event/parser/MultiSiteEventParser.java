/*
 * Turns an event's DOM child nodes into a MirrorEvent, based on the change type fixed at
 * construction. parse reads any "multisite" element into a MultisiteStatus. It then builds a
 * MirrorSwitchEvent only for MULTISITE_SWITCH_ROLES_TO_MASTER, and returns null for every other
 * change type.
 */
package com.ibm.replication.hw.xiv.event.parser;

import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.EventMetaData;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.event.MirrorSwitchEvent;
import com.ibm.replication.hw.xiv.mirroring.MultisiteStatus;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MultiSiteEventParser implements EventParser<MirrorEvent> {

	private final ChangeType changeType;

	public MultiSiteEventParser(final ChangeType changeType) {
		this.changeType = changeType;
	}

	public MirrorEvent parse(final EventMetaData metaData, final Node[] nodes) {
		MultisiteStatus mirrorStatus = null;

		for (final Node node : nodes) {
			if (!(node instanceof Text)) {
				final String nodeName = node.getNodeName();
				if ("multisite".equals(nodeName)) {
					try {
						// If several multisite elements appear, the last one read successfully
						// wins.
						mirrorStatus = MultisiteStatus.fromNode(node);
					} catch (final XIVCommandException e) {
						// A read failure is logged, not thrown, so the event is still built with a
						// null or earlier status.
						XIVLogger.exception(this, "parse", e);
					}
				}
			}
		}

		MirrorEvent event = null;
		switch (this.changeType) {
		case MULTISITE_SWITCH_ROLES_TO_MASTER:
			event = new MirrorSwitchEvent(metaData, this.changeType, mirrorStatus);
			break;
		default:
			break;
		}

		return event;
	}
}
