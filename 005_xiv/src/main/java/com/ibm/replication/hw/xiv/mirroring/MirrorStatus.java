/*
 * Holds one mirror or association status record read from an XML reply and turns its text fields
 * into typed values. fromNode is the entry point: it checks the element name, then reads each
 * child tag's value through ParseUtils and passes it to the matching setter. The setters for
 * designation, role, sync type and mirror object throw XIVCommandException on text they do not
 * recognise, which aborts the whole hydration. Sync state and mirror error fall back to an Unknown
 * constant with a logged warning. Numeric fields hold -1 when their text cannot be parsed.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.utils.ParseUtils;
import com.ibm.replication.hw.xiv.utils.XIVLogger;

import org.w3c.dom.Node;

public class MirrorStatus {

	/**
	 * fromNode accepts an element with either of these two names, and both are read with the same
	 * child tags.
	 */
	public static final String TAG_MIRROR = "mirror";
	public static final String TAG_ASSOC = "assoc";
	
	/**
	 * Names of the child tags that fromNode looks up under the mirror or assoc element.
	 */
	protected static final String TAG_ID = "id";
	protected static final String TAG_CREATOR = "creator";
	protected static final String TAG_CREATOR_CATEGORY = "creator_category";
	protected static final String TAG_LOCAL_PEER_ID = "local_peer_id";
	protected static final String TAG_LOCAL_PEER_NAME = "local_peer_name";
	protected static final String TAG_SCHEDULE_NAME = "schedule_name";
	protected static final String TAG_DESIGNATION = "designation";
	protected static final String TAG_CURRENT_ROLE = "current_role";
	protected static final String TAG_REMOTE_MIRROR_ID = "remote_mirror_id";
	protected static final String TAG_REMOTE_PEER_NAME = "remote_peer_name";
	protected static final String TAG_TARGET_ID = "target_id";
	protected static final String TAG_TARGET_NAME = "target_name";
	protected static final String TAG_SYNC_TYPE = "sync_type";
	protected static final String TAG_SYNC_STATE = "sync_state";
	protected static final String TAG_ACTIVE = "active";
	protected static final String TAG_CONNECTED = "connected";
	/**
	 * ha_connected and ha_object are used only as fallbacks, when connected or mirror_object comes
	 * back null.
	 */
	protected static final String TAG_HA_CONNECTED = "ha_connected";
	protected static final String TAG_OPERATIONAL = "operational";
	protected static final String TAG_SYNC_PROGRESS = "sync_progress";
	protected static final String TAG_SIZE_TO_SYNCHRONIZE = "size_to_synchronize";
	protected static final String TAG_ESTIMATED_SYNC_TIME = "estimated_sync_time";
	protected static final String TAG_MIRROR_ERROR = "mirror_error";
	protected static final String TAG_MIRROR_OBJECT = "mirror_object";
	protected static final String TAG_HA_OBJECT = "ha_object";
	protected static final String TAG_SPECIFIED_RPO = "specified_rpo";
	protected static final String TAG_REMOTE_RPO = "remote_rpo";
	protected static final String TAG_LAST_REPLICATED_SNAPSHOT_TIME = "last_replicated_snapshot_time";
	protected static final String TAG_INIT_TYPE = "init_type";

	/**
	 * Compared ignoring case, so "YES" and "Yes" also count as true.
	 */
	private static final String YES = "yes";
	
	
	protected String id = null;
	protected String creator = null;
	protected String creatorCategory = null;
	protected String localPeerId = null;
	protected String localPeerName = null;
	protected String scheduleName = null;
	protected Designation designation = null;
	protected Role currentRole = null;
	protected String remoteMirrorId = null;
	protected String remotePeerName = null;
	protected String targetId = null;
	protected String targetName = null;
	protected SyncType syncType = null;
	protected SyncState syncState = null;
	protected boolean active = false;
	protected boolean connected = false;
	protected String operational = null;
	/**
	 * -1 marks a value that was never set or could not be parsed as a number, so check for it
	 * before using these fields as counts or seconds.
	 */
	protected int syncProgress = -1;
	protected long sizeToSynchronize = -1;
	protected long estimatedSyncTime = -1;
	protected MirrorError mirrorError = null;
	protected MirrorObject mirrorObject = null;
	protected String specifiedRpo = null;
	protected String remoteRpo = null;
	protected String lastReplicatedSnapshotTime = null;
	protected String initType = null;
	/**
	 * Becomes true when setMirrorObject is given a null mirror_object; otherwise it stays false
	 * unless set directly.
	 */
	protected boolean haRelationship = false;
	
	
	/**
	 * Creates a new Mirror Status.
	 * 
	 * @param id  The id of the mirror.
	 */
	public MirrorStatus(String id) {
		this.id = id;
	}

	public String getId() { return id; }

	
	public String getTargetName() {
		return targetName;
	}

	
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	
	public boolean isActive() {
		return active;
	}


	/**
	 * Any text other than yes, in any case, gives false: "no" and "true" both leave the mirror
	 * inactive.
	 */
	public void setActive(String active) {
		this.active = active.equalsIgnoreCase(YES);
	}


	public SyncState getSyncState() {
		return syncState;
	}

	
	/**
	 * Each branch compares against a constant's toString() ignoring case, and the two RPO states
	 * also accept the spaced forms "RPO OK" and "RPO Lagging". Unmatched text is logged and stored
	 * as Unknown rather than thrown, so an unexpected state does not abort fromNode.
	 */
	public void setSyncState(String syncState) throws XIVCommandException {
		if (syncState.equalsIgnoreCase(SyncState.Initializing.toString())) {
			this.syncState = SyncState.Initializing;
		} else if (syncState.equalsIgnoreCase(SyncState.Synchronized.toString())) {
			this.syncState = SyncState.Synchronized;			
		} else if (syncState.equalsIgnoreCase(SyncState.Unsynchronized.toString())) {
			this.syncState = SyncState.Unsynchronized;
		} else if (syncState.equalsIgnoreCase(SyncState.Consistent.toString())) {
			this.syncState = SyncState.Consistent;			
		} else if (syncState.equalsIgnoreCase(SyncState.Inconsistent.toString())) {
			this.syncState = SyncState.Inconsistent;
		} else if (syncState.equalsIgnoreCase(SyncState.RPO_OK.toString())
				|| "RPO OK".equalsIgnoreCase(syncState)) 
		{
			this.syncState = SyncState.RPO_OK;
		} else if (syncState.equalsIgnoreCase(SyncState.RPO_Lagging.toString())
				|| "RPO Lagging".equalsIgnoreCase(syncState)) 
		{
			this.syncState = SyncState.RPO_Lagging;			
		} else if (syncState.equalsIgnoreCase(SyncState.Change_Tracking.toString())) {
			this.syncState = SyncState.Change_Tracking;			
		} else {
			XIVLogger.warning(this, "setSyncState", "Unknown sync state of: " 
					+ syncState);
			this.syncState = SyncState.Unknown;
		}
	}

	
	public boolean isConnected() {
		return connected;
	}

	
	/**
	 * The literal is the receiver, so null gives false instead of an exception.
	 */
	public void setConnected(String connected) {
		this.connected = "yes".equalsIgnoreCase(connected);
	}
	
	
	/**
	 * Uses ha_connected when connected is NULL.
	 * 
	 * @param connected
	 * @param ha_connected
	 */
	public void setConnected(final String connected, final String ha_connected) {
		// An explicit connected value wins even when it is not yes, and ha_connected is read only
		// when connected is null. For example, (null, "yes") gives true, but ("no", "yes") gives
		// false.
		if (connected != null) {
			this.connected = connected.equalsIgnoreCase("yes");
		} else {
			this.connected = "yes".equalsIgnoreCase(ha_connected);
		}
	}
	
	
	public String getRemoteMirrorId() {
		return remoteMirrorId;
	}

	
	public void setRemoteMirrorId(String remoteMirrorId) {
		this.remoteMirrorId = remoteMirrorId;
	}

	
	public long getEstimatedSyncTime() {
		return estimatedSyncTime;
	}

	
	/**
	 * Long.parseLong throws NumberFormatException for null, empty or non-numeric text, so each of
	 * these leaves -1. For example, "120" gives 120 and "" gives -1.
	 */
	public void setEstimatedSyncTime(String estimatedSyncTime) {
		try {
			this.estimatedSyncTime = Long.parseLong(estimatedSyncTime);
		} catch (NumberFormatException nfe) {
			this.estimatedSyncTime = -1;
		}
	}

	
	public long getSizeToSynchronize() {
		return sizeToSynchronize;
	}

	
	public void setSizeToSynchronize(String sizeToSynchronize) {
		try {
			this.sizeToSynchronize = Long.parseLong(sizeToSynchronize);
		} catch (NumberFormatException nfe) {
			this.sizeToSynchronize = -1;
		}
	}

	
	/**
	 * setOperational stores the raw text, and this test tolerates null and ignores case.
	 */
	public boolean isOperational() {
		return "yes".equalsIgnoreCase(operational);
	}
	
	public String getOperational() {
		return operational;
	}

	
	public void setOperational(String operational) {
		this.operational = operational;
	}

	
	public int getSyncProgress() {
		return syncProgress;
	}

	
	/**
	 * Uses the same -1 fallback as setEstimatedSyncTime but parses an int, so text beyond int
	 * range also becomes -1.
	 */
	public void setSyncProgress(String syncProgress) {
		try {
			this.syncProgress = Integer.parseInt(syncProgress);
		} catch (NumberFormatException nfe) {
			this.syncProgress = -1;
		}
	}

	
	public MirrorError getMirrorError() {
		return mirrorError;
	}

	
	/**
	 * Unmatched text is logged and mapped to Unknown instead of thrown, so a new error name
	 * reported by the system does not abort fromNode.
	 */
	public void setMirrorError(String mirrorError) {
		if (mirrorError.equalsIgnoreCase(MirrorError.Configuration_Error.toString())) {
			this.mirrorError = MirrorError.Configuration_Error;
		} else if (mirrorError.equalsIgnoreCase(MirrorError.Master_Pool_Exhausted.toString())) {
			this.mirrorError = MirrorError.Master_Pool_Exhausted;
		} else if (mirrorError.equalsIgnoreCase(MirrorError.Secondary_Pool_Exhausted.toString())) {
			this.mirrorError = MirrorError.Secondary_Pool_Exhausted;
		} else if (mirrorError.equalsIgnoreCase(MirrorError.No_Error.toString())) {
			this.mirrorError = MirrorError.No_Error;
		} else if (mirrorError.equalsIgnoreCase(MirrorError.No_Thin_Provisioning_Resources.toString())) {
			this.mirrorError = MirrorError.No_Thin_Provisioning_Resources;
		} else if (mirrorError.equalsIgnoreCase(MirrorError.Possible_Cons_Group_Membership_Mismatch.toString())) {
			this.mirrorError = MirrorError.Possible_Cons_Group_Membership_Mismatch;
		} else if (mirrorError.equalsIgnoreCase(MirrorError.Mirror_is_Standby.toString())) {
			this.mirrorError = MirrorError.Mirror_is_Standby;
		} else {
			XIVLogger.warning(this, "setMirrorError", "Unable to set mirror error '" + mirrorError 
					+ "' on Mirror object, will be unknown");
			this.mirrorError = MirrorError.Unknown;
		}
	}


	public SyncType getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) throws XIVCommandException {
		// Unlike the other enum setters, this one accepts null and treats it as sync_best_effort;
		// any other unrecognised text throws.
		if (syncType == null) {
			// No sync type given: default to best effort
			this.syncType = SyncType.sync_best_effort;
		} else if (syncType.equalsIgnoreCase(SyncType.sync_best_effort.toString())) {
			this.syncType = SyncType.sync_best_effort;
		} else if (syncType.equalsIgnoreCase(SyncType.async_interval.toString())) {
			this.syncType = SyncType.async_interval;
		} else {
			throw new XIVCommandException("Invalid Sync Type", "Unable to set sync type '" + syncType 
					+ "' on Mirror object.");
		}
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}


	public void setCreatorCategory(String creatorCategory) {
		this.creatorCategory = creatorCategory;
	}

	public String getCreatorCategory() {
		return creatorCategory;
	}


	public void setLocalPeerId(String localPeerId) {
		this.localPeerId = localPeerId;
	}

	public String getLocalPeerId() {
		return localPeerId;
	}


	public void setLocalPeerName(String localPeerName) {
		this.localPeerName = localPeerName;
	}

	public String getLocalPeerName() {
		return localPeerName;
	}


	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getScheduleName() {
		return scheduleName;
	}


	/**
	 * Only Primary and Secondary are accepted, ignoring case. Any other text throws, which makes
	 * fromNode abandon the whole record.
	 */
	public void setDesignation(String designation) throws XIVCommandException {
		if (designation.equalsIgnoreCase(Designation.Primary.toString())) {
			this.designation = Designation.Primary;
		} else if (designation.equalsIgnoreCase(Designation.Secondary.toString())) {
			this.designation = Designation.Secondary;
		} else {
			throw new XIVCommandException("Invalid Designation", "Unable to set designation '" + designation 
					+ "' on Mirror object.");
		}
	}

	public Designation getDesignation() {
		return designation;
	}


	/**
	 * Works like setDesignation: only Master and Slave are accepted, ignoring case, and any other
	 * text throws.
	 */
	public void setCurrentRole(String currentRole) throws XIVCommandException {
		if (currentRole.equalsIgnoreCase(Role.Master.toString())) {
			this.currentRole = Role.Master;
		} else if (currentRole.equalsIgnoreCase(Role.Slave.toString())) {
			this.currentRole = Role.Slave;
		} else {
			throw new XIVCommandException("Invalid Role", "Unable to set role '" + currentRole 
					+ "' on Mirror object.");
		}
	}

	public Role getCurrentRole() {
		return currentRole;
	}


	public void setRemotePeerName(String remotePeerName) {
		this.remotePeerName = remotePeerName;
	}

	public String getRemotePeerName() {
		return remotePeerName;
	}


	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setMirrorObject(String mirrorObject) throws XIVCommandException {
		setMirrorObject (mirrorObject, null);
	}
	
	/**
	 * Uses haObject, and marks this as an HA relationship, when
	 * mirrorObject is NULL.
	 * @param mirrorObject
	 * @param haObject
	 * @throws XIVCommandException
	 */
	public void setMirrorObject(final String mirrorObject, final String haObject) 
		throws XIVCommandException 
	{
		String object = mirrorObject;
		
		// With no mirror_object, the record is treated as HA: the flag is set first and
		// ha_object's text is matched instead.
		if (mirrorObject == null) {
			object = haObject;
			setHaRelationship (true);
		}
		
		// The constant's name is the receiver, so a null object reaches the else branch and throws
		// XIVCommandException rather than a NullPointerException. Only CG and Volume are mapped
		// here.
		if (MirrorObject.CG.toString().equalsIgnoreCase(object)) {
			this.mirrorObject = MirrorObject.CG;
		} else if (MirrorObject.Volume.toString().equalsIgnoreCase(object)) {
			this.mirrorObject = MirrorObject.Volume;
		} else {
			throw new XIVCommandException("Invalid Mirror object", "Unable to set mirror object '" 
					+ object + "' on Mirror.");
		} 
	}


	public MirrorObject getMirrorObject() {
		return mirrorObject;
	}


	public void setSpecifiedRpo(String specifiedRpo) {
		this.specifiedRpo = specifiedRpo;
	}

	public String getSpecifiedRpo() {
		return specifiedRpo;
	}


	public void setRemoteRpo(String remoteRpo) {
		this.remoteRpo = remoteRpo;
	}

	public String getRemoteRpo() {
		return remoteRpo;
	}


	public void setLastReplicatedSnapshotTime(String lastReplicatedSnapshotTime) {
		this.lastReplicatedSnapshotTime = lastReplicatedSnapshotTime;
	}

	public String getLastReplicatedSnapshotTime() {
		return lastReplicatedSnapshotTime;
	}


	public void setInitType(String initType) {		
		this.initType = initType;
	}
	
	public String getInitType() {
		return initType;
	}

	public boolean isHaRelationship() {
		return haRelationship;
	}


	public void setHaRelationship(boolean haRelationship) {
		this.haRelationship = haRelationship;
	}


	/**
	 * Will hydrate an instance of this object from the XML Node.
	 * 
	 * @param node  The XML Node that represents a mirror object. Method will throw an IllegalArgumentException 
	 *              if this is of the wrong type.
	 * @throws XIVCommandException 
	 * @returns an instance of MirrorStatus object. 
	 */
	public static MirrorStatus fromNode(Node node) throws XIVCommandException {
		// Any other element is reported as IllegalArgumentException rather than
		// XIVCommandException, so callers catching only the latter will not intercept it.
		if (!TAG_MIRROR.equals(node.getNodeName())
				&& !TAG_ASSOC.equals(node.getNodeName()))
		{	
			throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName() + 
					", expected: " + TAG_MIRROR);
		}
		
		ParseUtils pu = new ParseUtils();
		
		MirrorStatus mirrorStatus = new MirrorStatus (
				pu.getElementTagValue(node, TAG_ID, "value"));
		
		mirrorStatus.setCreator(pu.getElementTagValue(node, TAG_CREATOR, "value"));
		mirrorStatus.setCreatorCategory(pu.getElementTagValue(node, TAG_CREATOR_CATEGORY, "value"));
		mirrorStatus.setLocalPeerId(pu.getElementTagValue(node, TAG_LOCAL_PEER_ID, "value"));
		mirrorStatus.setLocalPeerName(pu.getElementTagValue(node, TAG_LOCAL_PEER_NAME, "value"));
		mirrorStatus.setScheduleName(pu.getElementTagValue(node, TAG_SCHEDULE_NAME, "value"));
		// Designation, role, sync type and mirror object can throw XIVCommandException. The
		// exception propagates, and the partly filled object is dropped without being returned.
		mirrorStatus.setDesignation(pu.getElementTagValue(node, TAG_DESIGNATION, "value"));
		mirrorStatus.setCurrentRole(pu.getElementTagValue(node, TAG_CURRENT_ROLE, "value"));
		mirrorStatus.setRemoteMirrorId(pu.getElementTagValue(node, TAG_REMOTE_MIRROR_ID, "value"));
		mirrorStatus.setRemotePeerName(pu.getElementTagValue(node, TAG_REMOTE_PEER_NAME, "value"));
		mirrorStatus.setTargetId(pu.getElementTagValue(node, TAG_TARGET_ID, "value"));
		mirrorStatus.setTargetName(pu.getElementTagValue(node, TAG_TARGET_NAME, "value"));
		mirrorStatus.setSyncType(pu.getElementTagValue(node, TAG_SYNC_TYPE, "value"));
		mirrorStatus.setSyncState(pu.getElementTagValue(node, TAG_SYNC_STATE, "value"));
		mirrorStatus.setActive(pu.getElementTagValue(node, TAG_ACTIVE, "value"));
		// Both tags are read and resolved by the two-argument setter, so a record that reports
		// only ha_connected still gets a connection flag.
		mirrorStatus.setConnected(pu.getElementTagValue(node, TAG_CONNECTED, "value"),
				pu.getElementTagValue(node, TAG_HA_CONNECTED, "value"));
		mirrorStatus.setOperational(pu.getElementTagValue(node, TAG_OPERATIONAL, "value"));
		mirrorStatus.setSyncProgress(pu.getElementTagValue(node, TAG_SYNC_PROGRESS, "value"));
		mirrorStatus.setSizeToSynchronize(pu.getElementTagValue(node, TAG_SIZE_TO_SYNCHRONIZE, "value"));
		mirrorStatus.setEstimatedSyncTime(pu.getElementTagValue(node, TAG_ESTIMATED_SYNC_TIME, "value"));
		mirrorStatus.setMirrorError(pu.getElementTagValue(node, TAG_MIRROR_ERROR, "value"));
		// Same fallback pairing for the object type; a null mirror_object also marks the record as
		// an HA relationship.
		mirrorStatus.setMirrorObject(
				pu.getElementTagValue(node, TAG_MIRROR_OBJECT, "value"),
				pu.getElementTagValue(node, TAG_HA_OBJECT, "value"));
		mirrorStatus.setSpecifiedRpo(pu.getElementTagValue(node, TAG_SPECIFIED_RPO, "value"));
		mirrorStatus.setRemoteRpo(pu.getElementTagValue(node, TAG_REMOTE_RPO, "value"));
		mirrorStatus.setLastReplicatedSnapshotTime(pu.getElementTagValue(node, TAG_LAST_REPLICATED_SNAPSHOT_TIME, "value"));
		mirrorStatus.setInitType(pu.getElementTagValue(node, TAG_INIT_TYPE, "value"));
		
		return mirrorStatus;
	}


	@Override
	public String toString() {
		// Gives local peer, remote peer and object type, such as "a:b (CG)"; any null part prints
		// as "null".
		return getLocalPeerName() + ":" 
				+ getRemotePeerName() + " (" + getMirrorObject() + ")"; 
	}
}
