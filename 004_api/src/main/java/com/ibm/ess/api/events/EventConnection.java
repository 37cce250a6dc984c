package com.ibm.ess.api.events;

/**
 * A change of the client's connection: to a cluster (100 connected ... ), to an HMC, or of the
 * LSSs that can be reached (110 available, 111 unavailable, with the LSS numbers as data).
 */
public class EventConnection extends Event {

  private static final long serialVersionUID = 1L;

  public EventConnection(int eventType) {
    this(eventType, new byte[0]);
  }

  public EventConnection(int eventType, byte[] eventInfo) {
    super(eventType, eventInfo);
  }
}
