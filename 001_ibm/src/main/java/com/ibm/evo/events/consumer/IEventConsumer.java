package com.ibm.evo.events.consumer;

import com.ibm.evo.events.ClientConsumableEvent;

/**
 * Sees each event added through PollingManager.addEvent (subscribe with PollingManager.subscribe).
 */
public interface IEventConsumer {

  void consume(ClientConsumableEvent e);
}
