package com.ibm.ess.api.events;

/**
 * A change of the LSSs of the box.
 */
public class EventLssUpdate extends Event {

  private static final long serialVersionUID = 1L;

  public EventLssUpdate(int eventType, byte[] eventInfo) {
    super(eventType, eventInfo);
  }
}
