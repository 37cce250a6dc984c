/*
 * Reports a change of a FlashCopy relationship as event type 60. It carries the source and target
 * VolumeInfo, the sequence number and the out-of-sync track count. The flag bytes are handed to
 * Event as its event bytes and are also kept here, and each boolean getter reads one of their bits
 * through flag.
 */
package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * A change of a FlashCopy relationship (bulk entry 60). The two flag bytes hold, from bit 0 of
 * the first byte: source, target, persistent, background copy active, change recording enabled,
 * revertible, source write inhibited, target write inhibited.
 */
public class FlashCopyEvent extends Event {

  private static final long serialVersionUID = 1L;

  public static final int EVENT_TYPE = 60;

  private final int eventSubtype;
  private final VolumeInfo sourceVolume;
  private final VolumeInfo targetVolume;
  private final long fcSequenceNumber;
  private final long numOutOfSyncTracks;
  private final byte[] fcFlags;

  public FlashCopyEvent(int eventSubtype, VolumeInfo sourceVolume, VolumeInfo targetVolume,
      long fcSequenceNumber, long numOutOfSyncTracks, byte[] fcFlags) {
    super(EVENT_TYPE, fcFlags);
    this.eventSubtype = eventSubtype;
    this.sourceVolume = sourceVolume;
    this.targetVolume = targetVolume;
    this.fcSequenceNumber = fcSequenceNumber;
    this.numOutOfSyncTracks = numOutOfSyncTracks;
    this.fcFlags = fcFlags;
  }

  /**
   * Bit n is taken from byte n/8 at position n%8; for example, bit 5 reads byte 0 at position 5.
   * Each getter asks for bits 0 to 7, so only the first byte is read, and fcFlags must hold at
   * least one byte.
   */
  private boolean flag(int bit) {
    return ByteFunctions.checkBitValue(fcFlags[bit / 8], bit % 8);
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

  public long getFcSequenceNumber() {
    return fcSequenceNumber;
  }

  public long getNumOutOfSyncTracks() {
    return numOutOfSyncTracks;
  }

  public boolean isSource() {
    return flag(0);
  }

  public boolean isTarget() {
    return flag(1);
  }

  public boolean isPersistent() {
    return flag(2);
  }

  public boolean isBackGroundCopyActive() {
    return flag(3);
  }

  public boolean isChangeRecordingEnabled() {
    return flag(4);
  }

  public boolean isRevertible() {
    return flag(5);
  }

  public boolean isSrcWriteInhibited() {
    return flag(6);
  }

  /**
   * Bit 7 is the last bit of the first byte, and no getter reads the second flag byte.
   */
  public boolean isTargetWriteInhibited() {
    return flag(7);
  }

  public String toString() {
    return "FlashCopyEvent[subtype=" + eventSubtype + ", " + sourceVolume + " -> " + targetVolume + "]";
  }
}
