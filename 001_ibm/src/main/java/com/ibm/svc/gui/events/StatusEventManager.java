/*
 * Combines the storage summary and connection status producers behind one instance, registered
 * with PollingManager when the class is initialised. produce gathers every producer's events into
 * one list, and produceAndNotify adds each of them to PollingManager; the two getters call one
 * producer each.
 */
package com.ibm.svc.gui.events;

import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.events.PollingManager;
import com.ibm.evo.events.ResourceEvent;
import com.ibm.evo.events.consumer.IEventConsumer;
import com.ibm.evo.events.producer.IEventProducer;
import com.ibm.svc.gui.events.producer.ConnectionStatusEventProducer;
import com.ibm.svc.gui.events.producer.StorageSummaryEventProducer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StatusEventManager implements IEventProducer, IEventConsumer
{
    /**
     * The order here sets the order of events in produce: storage summary first, then connection
     * status. Instance field initialisers run before the constructor body, so this array is filled
     * by the time subscribe is called.
     */
    private final IEventProducer[] producers = new IEventProducer[]
    {
            StorageSummaryEventProducer.instance(),
            ConnectionStatusEventProducer.instance()
    };

    private StatusEventManager()
    {
        PollingManager.subscribe(this);
    }

    private final static StatusEventManager THE_MANAGER = new StatusEventManager();

    public static StatusEventManager getTheManager()
    {
        return THE_MANAGER;
    }

    @Override
    public Collection<? extends ClientConsumableEvent> produce()
    {
        List<ClientConsumableEvent> list = new ArrayList<ClientConsumableEvent>();

        for (IEventProducer ep : producers)
        {
            list.addAll(ep.produce());
        }

        return list;
    }

    public void produceAndNotify()
    {
        Collection<? extends ClientConsumableEvent> events = THE_MANAGER.produce();
        for (ClientConsumableEvent event : events)
        {
            PollingManager.addEvent(event);
        }
    }

    /**
     * The connection status producer emits at most once per 20 seconds, so this list is empty when
     * called again within that window.
     */
    public List<ClientConsumableEvent> getConnectionStatus()
    {
        List<ClientConsumableEvent> list = new ArrayList<ClientConsumableEvent>();

        list.addAll(ConnectionStatusEventProducer.instance().produce());

        return list;
    }

    public List<ClientConsumableEvent> getStorageSummary()
    {
        List<ClientConsumableEvent> list = new ArrayList<ClientConsumableEvent>();

        list.addAll(StorageSummaryEventProducer.instance().produce());

        return list;
    }

    @Override
    public void consume(ClientConsumableEvent e)
    {
        if (e instanceof ResourceEvent)
        {
            ResourceEvent event = (ResourceEvent) e;
            /* if there is a need to consume events */
        }
    }
}
