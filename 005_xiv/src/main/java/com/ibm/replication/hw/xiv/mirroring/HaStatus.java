/*
 * Holds the state of one high availability relation read from an XML list reply. It reuses the
 * MirrorStatus fields and adds the automatic failover setting. fromNode checks the node name,
 * creates the object from the id element and marks it as an HA relation. It then fills each field
 * through the base setters, using HA-specific element names where they differ. HaListCommand calls
 * fromNode for each node and treats the IllegalArgumentException from a wrong node name as a node
 * to skip.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * Domain object to hold information about a high availability relation.<br>
 * Includes only those attributes specific to high availability relations. Where an attribute is not specific to HA
 * relations it has its base class.<br>
 * See {@link MirrorStatus}
 */
public class HaStatus extends MirrorStatus {
    /**
     * Element name expected for an HA entry; fromNode also accepts assoc.
     */
    public static final String TAG_HA = "ha";
    
    private static final String TAG_REMOTE_HA_ID = "remote_ha_id";
    private static final String TAG_HA_SYNC_STATE = "ha_sync_state";
    private static final String TAG_AUTOMATIC_FAILOVER = "automatic_failover";
    private static final String TAG_AUTOMATIC_FAILOVER_RSN = "automatic_failover_reason";
    private static final String TAG_HIGH_AVIALABILITY_STATE = "ha_high_availability_state";
    private static final String TAG_UNAVAIL_RSN = "ha_unavailable+reason";
    private static final String TAG_OBJECT_STATE = "ha_object_state";
    private static final String TAG_IO_SERVICE = "io_service";
    
    // Private strings
    private static final String YES = "yes";
    
    private SyncState haSyncState = null;
    /**
     * Stays null until setAutoFailover runs, which fromNode always calls.
     */
    private AutoFailover autoFailover = null;
    
    public HaStatus(String id) {
        super(id);
        
    }
    
    /**
     * Set auto_failover attribute.
     * 
     * @param autoFailover 'active' or 'inactive' (case ignored); any other value is stored as
     *            {@link AutoFailover#NA}
     * @throws XIVCommandException Declared for callers; not thrown here.
     */
    public void setAutoFailover(String autoFailover) throws XIVCommandException {
        // The argument must not be null, because equalsIgnoreCase is called on it. Matching
        // ignores case against the toString values of the enum constants, so upper-case and
        // lower-case replies map to the same constant. Empty or unrecognised text maps to NA.
        if (autoFailover.equalsIgnoreCase(AutoFailover.Active.toString())) {
            this.autoFailover = AutoFailover.Active;
        } else if (autoFailover.equalsIgnoreCase(AutoFailover.Inactive.toString())) {
            this.autoFailover = AutoFailover.Inactive;
        } else {
            this.autoFailover = AutoFailover.NA;
        }
    }
    
    /**
     * Get auto_failover attribute.
     * 
     * @return {@link AutoFailover#Active}, {@link AutoFailover#Inactive} or {@link AutoFailover#NA}
     */
    public AutoFailover getAutoFailover() {
        return autoFailover;
    }
    
    public static HaStatus fromNode(Node node) throws XIVCommandException {
        // Any other element name is rejected with IllegalArgumentException rather than
        // XIVCommandException, so a list parser can skip that node.
        if (!TAG_HA.equals(node.getNodeName()) && !"assoc".equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName() + ", expected: " + TAG_HA);
        }
        ParseUtils pu = new ParseUtils();
        // The id is read first because the constructor needs it. Every other field is read through
        // ParseUtils with its element name and the value key.
        HaStatus mirrorStatus = new HaStatus(pu.getElementTagValue(node, "id", "value"));
        mirrorStatus.setHaRelationship(true);
        
        mirrorStatus.setCreator(pu.getElementTagValue(node, "creator", "value"));
        mirrorStatus.setCreatorCategory(pu.getElementTagValue(node, "creator_category", "value"));
        mirrorStatus.setLocalPeerId(pu.getElementTagValue(node, "local_peer_id", "value"));
        mirrorStatus.setLocalPeerName(pu.getElementTagValue(node, "local_peer_name", "value"));
        mirrorStatus.setDesignation(pu.getElementTagValue(node, "designation", "value"));
        mirrorStatus.setCurrentRole(pu.getElementTagValue(node, "current_role", "value"));
        // The remote id comes from remote_ha_id, and further down the connection and object fields
        // come from ha_connected and ha_object. HA replies use these names for fields the base
        // class shares with mirrors.
        mirrorStatus.setRemoteMirrorId(pu.getElementTagValue(node, TAG_REMOTE_HA_ID, "value"));
        mirrorStatus.setRemotePeerName(pu.getElementTagValue(node, "remote_peer_name", "value"));
        mirrorStatus.setTargetId(pu.getElementTagValue(node, "target_id", "value"));
        mirrorStatus.setTargetName(pu.getElementTagValue(node, "target_name", "value"));
        // HA relations are always reported with the sync_best_effort sync type
        mirrorStatus.setSyncType(SyncType.sync_best_effort.toString());
        mirrorStatus.setSyncState(pu.getElementTagValue(node, "sync_state", "value"));
        mirrorStatus.setActive(pu.getElementTagValue(node, "active", "value"));
        mirrorStatus.setConnected(pu.getElementTagValue(node, "ha_connected", "value"));
        mirrorStatus.setOperational(pu.getElementTagValue(node, "operational", "value"));
        mirrorStatus.setSyncProgress(pu.getElementTagValue(node, "sync_progress", "value"));
        mirrorStatus.setSizeToSynchronize(pu.getElementTagValue(node, "size_to_synchronize", "value"));
        mirrorStatus.setEstimatedSyncTime(pu.getElementTagValue(node, "estimated_sync_time", "value"));
        mirrorStatus.setMirrorError(pu.getElementTagValue(node, "mirror_error", "value"));
        mirrorStatus.setMirrorObject(pu.getElementTagValue(node, "ha_object", "value"));
        mirrorStatus.setInitType(pu.getElementTagValue(node, "init_type", "value"));
        
        // Parsed into the AutoFailover enum rather than kept as text; setAutoFailover holds the
        // mapping.
        mirrorStatus.setAutoFailover(pu.getElementTagValue(node, TAG_AUTOMATIC_FAILOVER, "value"));
        
        return mirrorStatus;
    }
    
    public String toString() {
        // Example: local peer A, remote peer B and mirror object Volume give A:B (Volume).
        return getLocalPeerName() + ":" + getRemotePeerName() + " (" + getMirrorObject() + ")";
    }
}
