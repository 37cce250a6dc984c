/*
 * Lets callers read a FlashCopy attribute and a Safeguarded Copy attribute from the ESS network
 * interface library through one set of methods. Each constructor stores one attribute, leaves the
 * other null and fixes the isSGC flag. Every accessor except isSGC() checks that flag and forwards
 * the call to the attribute actually held.
 */
package com.ibm.ess.api.client.essni;

import com.ibm.storage.ess.ni.application.results.NIFlashCopyAttribute;
import com.ibm.storage.ess.ni.application.results.NISafeguardedCopyAttribute;

public class NIFlashCopyAttributeWrapper {

  private final NIFlashCopyAttribute fcAttribute;

  private final NISafeguardedCopyAttribute sgcAttribute;

  /**
   * Package-private, so code in this package can read it directly; it is true exactly when
   * sgcAttribute is set and fcAttribute is null, and nothing changes it after construction.
   */
  final boolean isSGC;

  /**
   * The argument is stored without a null check, so a null one only shows up as a
   * NullPointerException when a getter is first called.
   */
  public NIFlashCopyAttributeWrapper(final NIFlashCopyAttribute fcAttribute) {
    this.fcAttribute = fcAttribute;
    this.sgcAttribute = null;
    isSGC = false;
  }

  public NIFlashCopyAttributeWrapper(final NISafeguardedCopyAttribute sgcAttribute) {
    this.sgcAttribute = sgcAttribute;
    this.fcAttribute = null;
    isSGC = true;
  }

  public long getFLCSequenceNumber() {
    if (!isSGC) {
      return fcAttribute.getFLCSequenceNumber();
    }
    return sgcAttribute.getFLCSequenceNumber();
  }

  public boolean isNumTracksRemainNotAvailable() {
    if (!isSGC) {
      return fcAttribute.isNumTracksRemainNotAvailable();
    }
    return sgcAttribute.isNumTracksRemainNotAvailable();
  }

  public boolean isTargetInFailedState() {
    if (!isSGC) {
      return fcAttribute.isTargetInFailedState();
    }
    return sgcAttribute.isTargetInFailedState();
  }

  public long getNumOutOfSyncTracks() {
    if (!isSGC) {
      return fcAttribute.getNumOutOfSyncTracks();
    }
    return sgcAttribute.getNumOutOfSyncTracks();
  }

  public boolean isRevertible() {
    if (!isSGC) {
      return fcAttribute.isRevertible();
    }
    return sgcAttribute.isRevertible();
  }

  public boolean isChangeRecordingEnabled() {
    if (!isSGC) {
      return fcAttribute.isChangeRecordingEnabled();
    }
    return sgcAttribute.isChangeRecordingEnabled();
  }

  public boolean isBackGroundCopyActive() {
    if (!isSGC) {
      return fcAttribute.isBackGroundCopyActive();
    }
    return sgcAttribute.isBackGroundCopyActive();
  }

  /**
   * Returns the wrapped attribute's own text, so the output does not show which of the two kinds
   * is wrapped.
   */
  @Override
  public String toString() {
    if (!isSGC) {
      return fcAttribute.toString();
    }
    return sgcAttribute.toString();
  }

  public boolean isSrcWriteInhibited() {
    if (!isSGC) {
      return fcAttribute.isSrcWriteInhibited();
    }
    return sgcAttribute.isSrcWriteInhibited();
  }

  public boolean isTargetWriteInhibited() {
    if (!isSGC) {
      return fcAttribute.isTargetWriteInhibited();
    }
    return sgcAttribute.isTargetWriteInhibited();
  }

  public boolean isPersistent() {
    if (!isSGC) {
      return fcAttribute.isPersistent();
    }
    return sgcAttribute.isPersistent();
  }

  public boolean isTheTargetSpaceEffecient() {
    if (!isSGC) {
      return fcAttribute.isTheTargetSpaceEffecient();
    }
    return sgcAttribute.isTheTargetSpaceEffecient();
  }

  public boolean isFailTargetIfOutOfSpaceEnabled() {
    if (!isSGC) {
      return fcAttribute.isFailTargetIfOutOfSpaceEnabled();
    }
    return sgcAttribute.isFailTargetIfOutOfSpaceEnabled();
  }

  public boolean isValid() {
    if (!isSGC) {
      return fcAttribute.isValid();
    }
    return sgcAttribute.isValid();
  }

  /**
   * Lets callers outside the package tell which kind is wrapped, for example before reading fields
   * that only one kind reports meaningfully.
   */
  public boolean isSGC() {
    return isSGC;
  }
}
