package com.ibm.ess.api.events;

/**
 * A reconfiguration of the box (LSS ownership may have changed).
 */
public class EventReconfig extends Event {

  private static final long serialVersionUID = 1L;

  public EventReconfig(int eventType, byte[] eventInfo) {
    super(eventType, eventInfo);
  }
}
