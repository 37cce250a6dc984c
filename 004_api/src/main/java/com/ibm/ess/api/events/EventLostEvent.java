package com.ibm.ess.api.events;

/**
 * Events were lost (type 80); the state of the box must be read again.
 */
public class EventLostEvent extends Event {

  private static final long serialVersionUID = 1L;

  public static final int EVENT_TYPE = 80;

  private final short eventLostReason;

  public EventLostEvent(byte[] eventInfo, short eventLostReason) {
    super(EVENT_TYPE, eventInfo);
    this.eventLostReason = eventLostReason;
  }

  public short getEventLostReason() {
    return eventLostReason;
  }

  public String toString() {
    return "EventLostEvent[reason=" + eventLostReason + "]";
  }
}
