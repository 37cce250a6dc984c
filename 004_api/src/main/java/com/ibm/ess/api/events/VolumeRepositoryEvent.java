/*
 * Carries one repository fill notice. The event type is fixed and Event gets an empty payload. The
 * subtype, box, extent pool and fill level given to the constructor are returned unchanged by the
 * getters and shown by toString.
 */
package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.EssInfo;

/**
 * The space-efficient volume repository of an extent pool is filling up (bulk entry 69).
 */
public class VolumeRepositoryEvent extends Event {

  private static final long serialVersionUID = 1L;

  public static final int EVENT_TYPE = 69;

  private final int eventSubtype;
  private final EssInfo ess;
  private final int extentPoolNumber;
  private final int percentFull;

  public VolumeRepositoryEvent(int eventSubtype, EssInfo ess, int extentPoolNumber, int percentFull) {
    // No volume bitmap comes with this event, so Event gets an empty array in place of one.
    super(EVENT_TYPE, new byte[0]);
    this.eventSubtype = eventSubtype;
    this.ess = ess;
    this.extentPoolNumber = extentPoolNumber;
    this.percentFull = percentFull;
  }

  public int getEventSubtype() {
    return eventSubtype;
  }

  public EssInfo getEss() {
    return ess;
  }

  public int getExtentPoolNumber() {
    return extentPoolNumber;
  }

  public int getPercentFull() {
    return percentFull;
  }

  public String toString() {
    return "VolumeRepositoryEvent[subtype=" + eventSubtype + ", " + ess + ", pool=" + extentPoolNumber + ", "
        + percentFull + "%]";
  }
}
