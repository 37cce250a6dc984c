package com.ibm.ess.api.events;

import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.Serializable;

/**
 * An event a box (or the client itself) reports to the IEventListener: its type and the bytes
 * that came with it. For LSS events the bytes are the LSS numbers, one 4-byte int each.
 */
public abstract class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int eventType;
  private final byte[] eventBitmap;

  protected Event(int eventType, byte[] eventBitmap) {
    this.eventType = eventType;
    this.eventBitmap = eventBitmap != null ? eventBitmap : new byte[0];
  }

  public int getEventType() {
    return eventType;
  }

  public byte[] getEventBitmap() {
    return eventBitmap;
  }

  /**
   * @return the event bytes read as 4-byte ints (the LSS numbers of an LSS event), or null when
   *         the event carries none (a device-level event)
   */
  public int[] getLssBitmap() {
    return eventBitmap.length == 0 ? null : ByteArrayConverter.buildIntArrayFromByteArray(eventBitmap);
  }

  public String toString() {
    return getClass().getSimpleName() + "[type=" + eventType + ", data="
        + ByteArrayConverter.buildStringFromArray(eventBitmap) + "]";
  }
}
