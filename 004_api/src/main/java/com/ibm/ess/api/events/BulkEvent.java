/*
 * Wraps the events of one bulk packet under the fixed type 50 with empty event bytes, so
 * getLssBitmap returns null; toString counts a null list as zero events.
 */
package com.ibm.ess.api.events;

/**
 * The events of one bulk event packet (type 50).
 */
public class BulkEvent extends Event {

  private static final long serialVersionUID = 1L;

  public static final int EVENT_TYPE = 50;

  private final Event[] bulkEventList;

  public BulkEvent(Event[] bulkEventList) {
    super(EVENT_TYPE, new byte[0]);
    this.bulkEventList = bulkEventList;
  }

  public Event[] getBulkEventList() {
    return bulkEventList;
  }

  public String toString() {
    return "BulkEvent[" + (bulkEventList == null ? 0 : bulkEventList.length) + " events]";
  }
}
