package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteFunctions;

/**
 * The result of a copy services bitmap query: byte 0 holds the flags (bit 0 the bitmap could not
 * be read, bit 1 there is no such bitmap, bit 2 the bitmap is not available now), bytes 8-15 the
 * number of tracks of the volume and from byte 16 the bitmap of the cylinder group.
 */
public class ReadCSBitmapQueryResult extends ReadSubSystemDataResult {

  private static final long serialVersionUID = 1L;

  /** Where the bitmap starts. */
  public static final int BITMAP_START = 16;

  public ReadCSBitmapQueryResult(int returnCode, byte[] responseData) {
    super(returnCode, responseData);
  }

  private boolean flag(int bit) {
    return getResponseData().length > 0 && ByteFunctions.checkBitValue(getResponseData()[0], bit);
  }

  public boolean wasFailureRetrievingBitmap() {
    return flag(0);
  }

  public boolean wasNoBitmapFound() {
    return flag(1);
  }

  public boolean wasBitmapUnAvailable() {
    return flag(2);
  }

  public long getTotalNumberTracksForVolume() {
    long tracks = 0;
    for (int i = 8; i < 16 && i < getResponseData().length; i++) {
      tracks = (tracks << 8) | (getResponseData()[i] & 0xFF);
    }
    return tracks;
  }
}
