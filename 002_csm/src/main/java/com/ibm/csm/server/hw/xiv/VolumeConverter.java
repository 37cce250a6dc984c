/*
 * Copies an XIV volume's attributes, one setter per field, between the XIV library's Volume and
 * the server's XIVVolume, in both directions. The instance method builds an XIVVolume from a
 * Volume read from the box, and SnapshotConverter sends snapshots through it. The static method
 * goes the other way, and the catalog populator and XIVElementCreator use it to get library
 * Volumes back from query results. Both copy the same 34 attributes, so a field added in one
 * direction must be added in the other or it is lost on a round trip. Neither keeps state, and
 * null in gives null out.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.replication.hw.xiv.volume.Volume;

public class VolumeConverter {

  public XIVVolume convert(Volume volume) {
    if (volume == null)
      return null;
    // The XIVVolume starts empty: every attribute, the id too, arrives through a setter, and any
    // attribute not listed below keeps XIVVolume's default.
    XIVVolume xivVolume = new XIVVolume();
    xivVolume.setVolume(volume.getVolume());
    xivVolume.setId(volume.getId());
    xivVolume.setName(volume.getName());
    xivVolume.setCreator(volume.getCreator());
    xivVolume.setCreatorCategory(volume.getCreatorCategory());
    xivVolume.setSize(volume.getSize());
    xivVolume.setSizeMiB(volume.getSizeMiB());
    xivVolume.setCapacity(volume.getCapacity());
    xivVolume.setSerial(volume.getSerial());
    xivVolume.setCgId(volume.getCgId());
    xivVolume.setCgName(volume.getCgName());
    // The master's id and name are what XIVElementCreator uses to build the element of the volume
    // a snapshot was taken of.
    xivVolume.setMasterId(volume.getMasterId());
    xivVolume.setMasterName(volume.getMasterName());
    xivVolume.setSgName(volume.getSgName());
    xivVolume.setSgSnapshotOf(volume.getSgSnapshotOf());
    xivVolume.setLocked(volume.getLocked());
    xivVolume.setModified(volume.getModified());
    xivVolume.setSnapshotTime(volume.getSnapshotTime());
    xivVolume.setSnapshotTimeOnMaster(volume.getSnapshotTimeOnMaster());
    xivVolume.setMsecMctime(volume.getMsecMctime());
    xivVolume.setSnapshotSerial(volume.getSnapshotSerial());
    // The pool id is what the populator groups volume elements under, while poolName only becomes
    // the pool element's nickname.
    xivVolume.setPool(volume.getPool());
    xivVolume.setPoolName(volume.getPoolName());
    xivVolume.setDeletePriority(volume.getDeletePriority());
    xivVolume.setInternal(volume.getInternal());
    xivVolume.setUsedCapacity(volume.getUsedCapacity());
    xivVolume.setUsedCapacityMiB(volume.getUsedCapacityMiB());
    xivVolume.setSnapshotOf(volume.getSnapshotOf());
    xivVolume.setSnapshotOfUid(volume.getSnapshotOfUid());
    xivVolume.setLockedByPool(volume.getLockedByPool());
    xivVolume.setWwn(volume.getWwn());
    xivVolume.setRemoteCopyUid(volume.getRemoteCopyUid());
    xivVolume.setMirrored(volume.getMirrored());
    xivVolume.setShortLivedIo(volume.getShortLivedIo());
    return xivVolume;
  }

  /** The volume back as the XIV library's type, as stored in the memory map. */
  public static Volume convert(XIVVolume xivVolume) {
    if (xivVolume == null)
      return null;
    // Volume is built from its id, so the id is the one attribute not set through a setter below.
    Volume volume = new Volume(xivVolume.getId());
    volume.setVolume(xivVolume.getVolume());
    volume.setCreator(xivVolume.getCreator());
    volume.setCreatorCategory(xivVolume.getCreatorCategory());
    volume.setName(xivVolume.getName());
    volume.setSize(xivVolume.getSize());
    volume.setSizeMiB(xivVolume.getSizeMiB());
    volume.setCapacity(xivVolume.getCapacity());
    volume.setSerial(xivVolume.getSerial());
    volume.setCgId(xivVolume.getCgId());
    volume.setMasterId(xivVolume.getMasterId());
    volume.setMasterName(xivVolume.getMasterName());
    volume.setCgName(xivVolume.getCgName());
    volume.setSgName(xivVolume.getSgName());
    volume.setSgSnapshotOf(xivVolume.getSgSnapshotOf());
    volume.setLocked(xivVolume.getLocked());
    volume.setModified(xivVolume.getModified());
    volume.setSnapshotTime(xivVolume.getSnapshotTime());
    volume.setSnapshotTimeOnMaster(xivVolume.getSnapshotTimeOnMaster());
    volume.setMsecMctime(xivVolume.getMsecMctime());
    volume.setSnapshotSerial(xivVolume.getSnapshotSerial());
    volume.setPool(xivVolume.getPool());
    volume.setPoolName(xivVolume.getPoolName());
    volume.setDeletePriority(xivVolume.getDeletePriority());
    volume.setInternal(xivVolume.getInternal());
    volume.setUsedCapacity(xivVolume.getUsedCapacity());
    volume.setUsedCapacityMiB(xivVolume.getUsedCapacityMiB());
    volume.setSnapshotOf(xivVolume.getSnapshotOf());
    volume.setSnapshotOfUid(xivVolume.getSnapshotOfUid());
    volume.setLockedByPool(xivVolume.getLockedByPool());
    volume.setWwn(xivVolume.getWwn());
    volume.setRemoteCopyUid(xivVolume.getRemoteCopyUid());
    volume.setMirrored(xivVolume.getMirrored());
    volume.setShortLivedIo(xivVolume.getShortLivedIo());
    return volume;
  }
}
