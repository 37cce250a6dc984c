package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnapGroupConverter {
  /** The form in which the box gives a snapshot time. */
  private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * @param group the consistency group the snap group was taken of
   */
  public XIVSnapGroup convert(SnapGroup snapGroup, XIVConsistencyGroup group) {
    if (snapGroup == null)
      return null;
    Date timestamp = null;
    if (snapGroup.getSnapshotTime() != null) {
      try {
        timestamp = new SimpleDateFormat(TIME_FORMAT).parse(snapGroup.getSnapshotTime());
      } catch (ParseException e) {
        timestamp = null;
      }
    }
    return new XIVSnapGroup(snapGroup.getName(), group, XIVDeletionPriority.fromString(snapGroup.getDeletePriority()),
        timestamp, 0, snapGroup.isLocked(), snapGroup.isModified());
  }
}
