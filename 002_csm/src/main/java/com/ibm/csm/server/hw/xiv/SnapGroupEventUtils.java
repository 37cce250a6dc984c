package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;

/**
 * Turns XIV snap group events into server events. The server keeps no state of snap groups: their
 * snapshots are read again with the box's volumes, so every snap group event gives null: drop the
 * event.
 */
public class SnapGroupEventUtils {

	public static CSMEvent convert(SnapGroupEvent event) {
		return null;
	}
}
