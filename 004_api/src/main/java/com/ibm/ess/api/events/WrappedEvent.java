package com.ibm.ess.api.events;

/**
 * Carries an object of the program's own through the event path; type 1 carries an event the
 * listener hands on as it is.
 */
public class WrappedEvent extends Event {

  private static final long serialVersionUID = 1L;

  private final int wrappedType;
  private final Object wrappedObject;

  public WrappedEvent(int wrappedType, Object wrappedObject) {
    super(0, new byte[0]);
    this.wrappedType = wrappedType;
    this.wrappedObject = wrappedObject;
  }

  public int getWrappedType() {
    return wrappedType;
  }

  public Object getWrappedObject() {
    return wrappedObject;
  }
}
