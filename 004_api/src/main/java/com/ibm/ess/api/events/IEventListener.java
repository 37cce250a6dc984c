package com.ibm.ess.api.events;

/**
 * Receives the events of a client.
 */
public interface IEventListener {

  void eventOccured(Event theEvent);
}
