/*
 * Turns replication-layer mirror status objects into XIVMirror values for the server: convert
 * handles ordinary mirrors and convertHa handles HA relationships. Each returns null for null
 * input and otherwise copies fields one by one into a new XIVMirror keyed by the source id.
 * Enum-like values are stored as their toString text, with an empty string used when the source
 * value is null. Callers therefore get "" rather than null for role, designation, error, object,
 * operational state and sync state. The two methods share nothing beyond the YES constant.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.mirroring.HaStatus;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

public class MirrorConverter {
  /**
   * Text stored for the active and connected flags when they are true; a false flag leaves the
   * setter uncalled, so the field keeps whatever a new XIVMirror starts with.
   */
  private static final String YES = "yes";
  
  public XIVMirror convert(MirrorStatus mirror) {
    // Entry is logged before the null check, so a null input is still logged before null is
    // returned.
    Log.entry(this, "convert");
    if (mirror == null) 
      return null;
    
    // The source id goes through the constructor; every other value is set through a setter below.
    XIVMirror xivMirror = new XIVMirror(mirror.getId());
    // Booleans are written only when true, and hyperswap is enabled only for an HA relationship,
    // so an ordinary mirror leaves it at its initial value.
    if (mirror.isActive())
      xivMirror.setActive(YES);
    if (mirror.isConnected())
      xivMirror.setConnected(YES);
    if (mirror.isHaRelationship())
      xivMirror.setHyperswapEnabled(true);

    xivMirror.setCreator(mirror.getCreator());
    xivMirror.setCreatorCategory(mirror.getCreatorCategory());
    // Null-safe text conversion: for example, a null current role becomes "", not the text "null".
    xivMirror.setCurrentRole(mirror.getCurrentRole() != null ? mirror.getCurrentRole().toString() : "");
    xivMirror.setDesignation(mirror.getDesignation() != null ? mirror.getDesignation().toString() : "");
    xivMirror.setEstimatedSyncTime(mirror.getEstimatedSyncTime());
    xivMirror.setInitType(mirror.getInitType());
    xivMirror.setLastReplicatedSnapshotTime(mirror.getLastReplicatedSnapshotTime());
    xivMirror.setLocalPeerId(mirror.getLocalPeerId());
    xivMirror.setLocalPeerName(mirror.getLocalPeerName());
    xivMirror.setMirrorError(mirror.getMirrorError() != null ? mirror.getMirrorError().toString() : "");
    xivMirror.setMirrorObject(mirror.getMirrorObject() != null ? mirror.getMirrorObject().toString() : "");
    xivMirror.setOperational(mirror.getOperational() != null ? mirror.getOperational().toString() : "");
    xivMirror.setRemoteMirrorId(mirror.getRemoteMirrorId());
    xivMirror.setRemotePeerName(mirror.getRemotePeerName());
    xivMirror.setRemoteRpo(mirror.getRemoteRpo());
    xivMirror.setScheduleName(mirror.getScheduleName());
    xivMirror.setSizeToSynchronize(mirror.getSizeToSynchronize());
    xivMirror.setSpecifiedRpo(mirror.getSpecifiedRpo());
    xivMirror.setSyncProgress(mirror.getSyncProgress());
    xivMirror.setSyncState(mirror.getSyncState() != null ? mirror.getSyncState().toString() : "");
    xivMirror.setSyncType(mirror.getSyncType() != null ? mirror.getSyncType().toString() : "");
    xivMirror.setTargetId(mirror.getTargetId()); 
    xivMirror.setTargetName(mirror.getTargetName());
    return xivMirror;    
  }
  
  
  /**
   * Builds the same XIVMirror shape from an HA status. Hyperswap is enabled unconditionally
   * because the input is an HA relationship by type. The snapshot-time, RPO, schedule and
   * sync-type setters are not called here; only convert sets them.
   */
  public XIVMirror convertHa(HaStatus ha) {
    Log.entry(this, "convertHa");
    if (ha == null) 
      return null;
    
    XIVMirror xivMirror = new XIVMirror(ha.getId());
    xivMirror.setHyperswapEnabled(true);
    if (ha.isActive())
      xivMirror.setActive(YES);
    if (ha.isConnected())
      xivMirror.setConnected(YES);

    xivMirror.setCreator(ha.getCreator());
    xivMirror.setCreatorCategory(ha.getCreatorCategory());
    xivMirror.setCurrentRole(ha.getCurrentRole() != null ? ha.getCurrentRole().toString() : "");
    xivMirror.setDesignation(ha.getDesignation() != null ? ha.getDesignation().toString() : "");
    xivMirror.setEstimatedSyncTime(ha.getEstimatedSyncTime());
    xivMirror.setInitType(ha.getInitType());
    xivMirror.setLocalPeerId(ha.getLocalPeerId());
    xivMirror.setLocalPeerName(ha.getLocalPeerName());
    xivMirror.setMirrorError(ha.getMirrorError() != null ? ha.getMirrorError().toString() : "");
    xivMirror.setMirrorObject(ha.getMirrorObject() != null ? ha.getMirrorObject().toString() : "");
    xivMirror.setOperational(ha.getOperational() != null ? ha.getOperational().toString() : "");
    xivMirror.setRemoteMirrorId(ha.getRemoteMirrorId());
    xivMirror.setRemotePeerName(ha.getRemotePeerName());
    xivMirror.setSizeToSynchronize(ha.getSizeToSynchronize());
    xivMirror.setSyncProgress(ha.getSyncProgress());
    xivMirror.setSyncState(ha.getSyncState() != null ? ha.getSyncState().toString() : "");
    xivMirror.setTargetId(ha.getTargetId()); 
    xivMirror.setTargetName(ha.getTargetName());
    // Auto-failover state becomes the failover status text, again "" when absent; only this method
    // sets it.
    xivMirror.setFailoverStatus(ha.getAutoFailover() != null ? ha.getAutoFailover().toString() : "");
    return xivMirror;    
  }
}
