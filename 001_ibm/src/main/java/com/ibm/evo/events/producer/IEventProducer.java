package com.ibm.evo.events.producer;

import com.ibm.evo.events.ClientConsumableEvent;

import java.util.Collection;

/**
 * Makes the current events of one kind on request.
 */
public interface IEventProducer {

  Collection<? extends ClientConsumableEvent> produce();
}
