/*
 * Builds a bulk event holding a single XIV consistency group event from a replication-library
 * group event. The group is identified only by the box serial number and a name, with a null id.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.events.BaseBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent.EventType;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;

/**
 * Turns XIV consistency group events (create, delete, rename, volume added or removed) into the
 * server's consistency group events. Other change types give null: drop the event.
 */
public class ConsistencyGroupEventUtils {

	public static BaseBulkEvent convert(ConsistencyGroupEvent event) {
		String serial = event.getEventMetaData().getBoxSerialNumber();
		// The serial number stands in the system-name slot, and the id is null because only the
		// group name is read from the event.
		XIVConsistencyGroup cg = new XIVConsistencyGroup(serial, null, event.getCgName());
		XIVConsistencyGroupEvent cgEvent;
		switch (event.getChangeType()) {
		case CREATE:
			cgEvent = new XIVConsistencyGroupEvent(EventType.CREATED, cg);
			break;
		case DELETE:
			// A DELETE change is reported with EventType.MIRROR_DELETED.
			cgEvent = new XIVConsistencyGroupEvent(EventType.MIRROR_DELETED, cg);
			break;
		case ADD:
			cgEvent = new XIVConsistencyGroupEvent(EventType.MEMBER_ADDED, cg);
			break;
		case REMOVE:
			cgEvent = new XIVConsistencyGroupEvent(EventType.MEMBER_DELETED, cg);
			break;
		case RENAME:
			// The rename event gets two groups: one built from the old name and one built from the
			// current name (cg).
			cgEvent = new XIVConsistencyGroupRenameEvent(new XIVConsistencyGroup(serial, null, event.getOldCgName()), cg);
			break;
		// Other change types return null, and no bulk event is built for them.
		default:
			return null;
		}
		return new XIVConsistencyGroupBulkEvent(new XIVConsistencyGroupEvent[] { cgEvent });
	}
}
