package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * A change of a PPRC pair (bulk entry 61). The two flag bytes hold, from bit 0 of the first
 * byte: synchronous, extended distance, secondary read enabled, trusted primed for resync,
 * eligible for auto unsuspend, critical write state, PPRC consistency group, path active, primary
 * volume addressed, secondary allowed, secondary requests retransmission, suspend consistency
 * group, VPD set.
 */
public class PPRCEvent extends Event {

  private static final long serialVersionUID = 1L;

  public static final int EVENT_TYPE = 61;

  private final int eventSubtype;
  private final VolumeInfo sourceVolume;
  private final VolumeInfo targetVolume;
  private final int firstPassState;
  private final long outOfSyncTracks;
  private final int sourceCascadingEnabled;
  private final int targetCascadingEnabled;
  private final int pprcState;
  private final int suspendReasonCode;
  private final byte[] pprcFlags;

  public PPRCEvent(int eventSubtype, VolumeInfo sourceVolume, VolumeInfo targetVolume, int firstPassState,
      long outOfSyncTracks, int sourceCascadingEnabled, int targetCascadingEnabled, int pprcState,
      int suspendReasonCode, byte[] pprcFlags) {
    super(EVENT_TYPE, pprcFlags);
    this.eventSubtype = eventSubtype;
    this.sourceVolume = sourceVolume;
    this.targetVolume = targetVolume;
    this.firstPassState = firstPassState;
    this.outOfSyncTracks = outOfSyncTracks;
    this.sourceCascadingEnabled = sourceCascadingEnabled;
    this.targetCascadingEnabled = targetCascadingEnabled;
    this.pprcState = pprcState;
    this.suspendReasonCode = suspendReasonCode;
    this.pprcFlags = pprcFlags;
  }

  private boolean flag(int bit) {
    return ByteFunctions.checkBitValue(pprcFlags[bit / 8], bit % 8);
  }

  public int getEventSubtype() {
    return eventSubtype;
  }

  public VolumeInfo getSourceVolume() {
    return sourceVolume;
  }

  public VolumeInfo getTargetVolume() {
    return targetVolume;
  }

  public int getFirstPassState() {
    return firstPassState;
  }

  public long getOutOfSyncTracks() {
    return outOfSyncTracks;
  }

  /** @return 1 if cascading is enabled on the source */
  public int isSourceCascadingEnabled() {
    return sourceCascadingEnabled;
  }

  /** @return 1 if cascading is enabled on the target */
  public int isTargetCascadingEnabled() {
    return targetCascadingEnabled;
  }

  public int getPprcState() {
    return pprcState;
  }

  public int getSuspendReasonCode() {
    return suspendReasonCode;
  }

  public boolean isSynchronous() {
    return flag(0);
  }

  public boolean isExtendedDistance() {
    return flag(1);
  }

  public boolean isSecondaryReadEnabled() {
    return flag(2);
  }

  public boolean isTrustedPrimedForResync() {
    return flag(3);
  }

  public boolean isEligibleForAutoUnsuspend() {
    return flag(4);
  }

  public boolean isCriticalWriteState() {
    return flag(5);
  }

  public boolean isPPRCConsistencyGroup() {
    return flag(6);
  }

  public boolean isPPRCPathActive() {
    return flag(7);
  }

  public boolean isPrimaryVolAddressed() {
    return flag(8);
  }

  public boolean isSecondaryAllowed() {
    return flag(9);
  }

  public boolean isSecRequestRetransmission() {
    return flag(10);
  }

  public boolean isSuspendConsistencyGroup() {
    return flag(11);
  }

  public boolean isVPDSet() {
    return flag(12);
  }

  public String toString() {
    return "PPRCEvent[subtype=" + eventSubtype + ", " + sourceVolume + " -> " + targetVolume + ", state="
        + pprcState + "]";
  }
}
