package com.ibm.svc.gui.events.producer;

import com.ibm.evo.events.producer.IEventProducer;
import com.ibm.svc.gui.events.ConnectionStatusEvent;
import com.ibm.svc.gui.events.ConnectionStatusEvent.ConnectionStatus;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Emits at most one connection status event per 20-second window and remembers whether a call was
 * suppressed.
 */
public class ConnectionStatusEventProducer implements IEventProducer
{
    private static LogWriter log = LogWriterFactory.getDefaultLogger();

    private static ConnectionStatusEventProducer m_instance = null;

    private Long lastProductionTime = null;

    private static final long MAX_PRODUCTION_INTERVAL_MS = 20 * 1000; // 20 seconds

    private boolean hasSkippedProduction = false;

    /**
     * Lazily creates the single instance. The method is synchronized so concurrent first calls do
     * not make two.
     */
    public static synchronized ConnectionStatusEventProducer instance()
    {
        if (m_instance == null)
        {
            m_instance = new ConnectionStatusEventProducer();
        }
        return m_instance;
    }

    @Override
    public Collection<ConnectionStatusEvent> produce()
    {
        long currentTime = System.currentTimeMillis();
        Collection<ConnectionStatusEvent> output;

        // We don't want to fire this every poll, we are going to get it every 20 seconds. Only fire
        // if this is the first time we've run or it has been 20 seconds since last run.
        if (lastProductionTime != null
                && lastProductionTime + MAX_PRODUCTION_INTERVAL_MS >= currentTime
                && lastProductionTime <= currentTime)
        {
            // Don't fire the event
            output = new ArrayList<ConnectionStatusEvent>();
            // Lets produceIfSkippedProduction deliver the update that this call withheld.
            hasSkippedProduction = true;
        }
        else
        {
            // Make the event and store the time we produced this
            ConnectionStatus internal = getInternalStorageStatus();
            ConnectionStatus external = getExternalStorageStatus();
            ConnectionStatus partnerships = getPartnershipStatus();
            ConnectionStatusEvent event = new ConnectionStatusEvent(internal, external, partnerships);
            output = Collections.singletonList(event);
            // The time is read after the event is built, not taken from currentTime.
            lastProductionTime = System.currentTimeMillis();
            hasSkippedProduction = false;
        }
        return output;
    }

    /**
     * Produce the event if produce has been called but was skipped due to the min 20 seconds
     * 
     * @return the produced event, or null if nothing was produced
     */
    public ConnectionStatusEvent produceIfSkippedProduction()
    {
        ConnectionStatusEvent output = null;
        if (hasSkippedProduction)
        {
            Collection<ConnectionStatusEvent> collection = produce();
            if (collection.size() == 1)
            {
                output = collection.iterator().next();
            }
        }
        return output;
    }

    private ConnectionStatus getInternalStorageStatus()
    {
        int i = (int) Math.floor(Math.random() * 3);
        ConnectionStatus rVal = new ConnectionStatus[]
        { ConnectionStatus.Normal, ConnectionStatus.Degraded, ConnectionStatus.Error }[i];

        return rVal;
    }

    private ConnectionStatus getExternalStorageStatus()
    {
        int i = (int) Math.floor(Math.random() * 3);
        ConnectionStatus rVal = new ConnectionStatus[]
        { ConnectionStatus.Normal, ConnectionStatus.Degraded, ConnectionStatus.Error }[i];

        return rVal;
    }

    private ConnectionStatus getPartnershipStatus()
    {
        int i = (int) Math.floor(Math.random() * 3);
        ConnectionStatus rVal = new ConnectionStatus[]
        { ConnectionStatus.Normal, ConnectionStatus.Degraded, ConnectionStatus.Error }[i];

        return rVal;
    }
}
