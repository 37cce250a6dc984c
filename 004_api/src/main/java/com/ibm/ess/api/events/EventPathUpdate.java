package com.ibm.ess.api.events;

/**
 * A change of the PPRC paths of the box.
 */
public class EventPathUpdate extends Event {

  private static final long serialVersionUID = 1L;

  public EventPathUpdate(int eventType, byte[] eventInfo) {
    super(eventType, eventInfo);
  }
}
