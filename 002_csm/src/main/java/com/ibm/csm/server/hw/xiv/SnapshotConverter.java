package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.replication.hw.xiv.snapshot.Snapshot;

/**
 * A snapshot is a volume on the box; it converts as one.
 */
public class SnapshotConverter {

  public XIVVolume convert(Snapshot snapshot) {
    if (snapshot == null)
      return null;
    return new VolumeConverter().convert(snapshot.getVolume());
  }
}
