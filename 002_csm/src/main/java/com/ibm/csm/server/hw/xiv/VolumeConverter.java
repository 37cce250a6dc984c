package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.replication.hw.xiv.volume.Volume;

public class VolumeConverter {

  public XIVVolume convert(Volume volume) {
    if (volume == null)
      return null;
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
}
