/*
 * Adds no state or behaviour to MultisiteEvent; its constructor passes all three arguments
 * straight to the parent.
 */
package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

public class MultisiteSwitchEvent extends MultisiteEvent {

	public MultisiteSwitchEvent(EventMetaData metaData, ChangeType changeType,
			MirrorStatus mirror) {
		super(metaData, changeType, mirror);
	}

}
