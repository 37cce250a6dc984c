/*
 * Translates an XIV mirror event into a bulk event for the server. convert takes the
 * consistency-group path or the volume path based on the mirror's object type, and each path wraps
 * exactly one event in its bulk event. Some cases yield null: no mirror status, an unknown object
 * type, an unmapped change type, no hardware client, or a failed relationship build. Callers must
 * check for null. The volume path relies on the global hardware manager having a client for the
 * reporting box's serial.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.events.BaseBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent.EventType;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

public class MirrorEventUtils {
	/**
	 * Class name used by the log calls in createVolumeEvent; convert logs with the fully qualified
	 * class name instead.
	 */
	private static final String CLASS = "MirrorEventUtils";

    public static BaseBulkEvent convert(MirrorEvent event){
    	MirrorStatus mirror = event.getMirror();
    	if(mirror == null)
    		return null;

    	// Only CG and Volume objects produce events; any other type is logged along with the whole
    	// mirror status and dropped as null.
    	switch(mirror.getMirrorObject()){
    		case CG:	return createConsistencyGroupEvent(event);
    		case Volume: 	return createVolumeEvent(event);
    		default: {
    			Log.warning(MirrorEventUtils.class.getName(), "convert", "Unknown mirror object type: "+event.getMirror());
    			return null;
    		}
    	}
    }

	protected static ConsistencyGroupBulkEvent createConsistencyGroupEvent(MirrorEvent event){
		// The group is identified by the reporting box's serial plus the mirror's local peer id
		// and name. It is built before the change type is checked, so an unmapped change type
		// discards it and returns null.
		XIVConsistencyGroup cg = new XIVConsistencyGroup(event.getEventMetaData().getBoxSerialNumber(), event.getMirror().getLocalPeerId(), event.getMirror().getLocalPeerName());
		

		EventType et = changeTypeToEventType(event.getChangeType());
		if(et == null)
			return null;
		
		ConsistencyGroupEvent cgEvent = new XIVConsistencyGroupEvent(et, cg);
		
		// A one-element array: each mirror event becomes exactly one group event.
		return new ConsistencyGroupBulkEvent(new ConsistencyGroupEvent[]{cgEvent});
	}
	
	/**
	 * Maps each listed change type to an event type, mostly by the same name. Three are renamed:
	 * ADD becomes MEMBER_ADDED, REMOVE becomes MEMBER_DELETED and DELETE becomes MIRROR_DELETED.
	 * Any change type not listed returns null, which makes createConsistencyGroupEvent return
	 * null.
	 */
	protected static EventType changeTypeToEventType(ChangeType changeType){
		switch(changeType){
			case ACTIVATED: 							return EventType.ACTIVATED;
			case ADD:		 							return EventType.MEMBER_ADDED;
			case CREATE: 								return EventType.CREATED;
			case DEACTIVATED: 							return EventType.DEACTIVATED;
			case DELETE: 								return EventType.MIRROR_DELETED;
			case REMOVE:								return EventType.MEMBER_DELETED;
			case SYNC_ENDED: 							return EventType.SYNC_ENDED;
			case SYNC_STARTED: 							return EventType.SYNC_STARTED;
			case RPO_OK:								return EventType.RPO_OK;
			case RPO_LAGGING:							return EventType.RPO_LAGGING;
			case ROLES_TO_SLAVE: 						return EventType.ROLES_TO_SLAVE;
			case ROLES_TO_MASTER: 						return EventType.ROLES_TO_MASTER;
			case MULTISITE_SWITCH_ROLES_TO_MASTER: 		return EventType.MULTISITE_SWITCH_ROLES_TO_MASTER;
			case REVERSE_ROLES_TO_MASTER:				return EventType.REVERSE_ROLES_TO_MASTER;
			case REVERSE_ROLES_TO_SLAVE:				return EventType.REVERSE_ROLES_TO_SLAVE;
			case FAILOVER: 								return EventType.FAILOVER;
			case CONVERT_TO_MIRROR:						return EventType.CONVERT_TO_MIRROR;
			case CONVERT_TO_HA_START: 					return EventType.CONVERT_TO_HA_START;
			case CONVERT_TO_HA_END: 					return EventType.CONVERT_TO_HA_END;
			case HA_ENABLED: 							return EventType.HA_ENABLED;
			case HA_DISABLED:							return EventType.HA_DISABLED;
			case QW_COMM_UP:							return EventType.QW_COMM_UP;
			case QW_COMM_DOWN:							return EventType.QW_COMM_DOWN;
			default: 									return null;
		}
	}
	
	protected static PairStateChangeBulkEvent createVolumeEvent(MirrorEvent event){
		final String METHOD = "createVolumeEvent";
		// Pair state change type, passed unchanged to PairStateChangeEvent.
		int eventType = 3;
		
		String eventBoxSerial = event.getEventMetaData().getBoxSerialNumber();
        // The client is looked up by the serial of the box that raised the event. Without one the
        // relationship can't be built, so the event is dropped with a warning.
        XIVHardwareClient client = (XIVHardwareClient)CSM.getXivHwMgr().findXIVHardwareClient(eventBoxSerial);
        if(null == client) {
        	Log.warning(CLASS, METHOD, "No Hardware Client found for serial: " + eventBoxSerial);
        	return null;
        }
        
        // The client resolves the peer box serial from the mirror's target name, and that serial
        // is then used with the mirror status to build the relationship.
        String targetBoxSerial = client.getTargetBoxSerial(event.getMirror().getTargetName());
        
        final XIVContinuousRelationship rel;
		try {
			rel = client.convertMirrorStatusToRelationship(targetBoxSerial, event.getMirror());
		} catch (VolumeBuildException e) {
        	Log.exception(CLASS, METHOD, e);
			return null;
		}
		PairStateChangeEvent pEvent = new PairStateChangeEvent(eventType, (Relationship) rel);
		// Wrapped in a one-element bulk event, as on the group path.
		PairStateChangeBulkEvent bulkEvt = new PairStateChangeBulkEvent(new PairStateChangeEvent[]{pEvent});


		return bulkEvt;
	}
}
