package com.ibm.ess.api.events;

/**
 * An event of a type the client does not know.
 */
public class EventUnsupported extends Event {

  private static final long serialVersionUID = 1L;

  private final String info;

  public EventUnsupported(int eventType, byte[] eventInfo, String info) {
    super(eventType, eventInfo);
    this.info = info;
  }

  public String getInfo() {
    return info;
  }

  public String toString() {
    return super.toString() + " " + info;
  }
}
