/*
 * Builds one storage summary event per call from randomly drawn figures that stay consistent:
 * allocated plus free equals total, and virtual is either total or six fifths of it.
 */
package com.ibm.svc.gui.events.producer;

import com.ibm.evo.events.producer.IEventProducer;
import com.ibm.svc.gui.events.StorageSummaryEvent;
import com.ibm.svc.util.log.LogWriter;
import com.ibm.svc.util.log.LogWriterFactory;

import java.util.Collection;
import java.util.Collections;

public class StorageSummaryEventProducer implements IEventProducer
{
    private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();

    private static StorageSummaryEventProducer m_instance = null;

    public static synchronized StorageSummaryEventProducer instance()
    {
        if (m_instance == null)
        {
            m_instance = new StorageSummaryEventProducer();
        }
        return m_instance;
    }

    /**
     * Gives a value from 0 up to below max for a positive max; a max of 0 gives 0.
     */
    private long random (long max)
    {
        return (long) Math.floor((Math.random() * max));
    }

    @Override
    public Collection<StorageSummaryEvent> produce()
    {
        long allocatedCapacityBytes = 0;
        long freeCapacityBytes = 0;
        long totalCapacityBytes = 0;
        long virtualCapacityBytes = 0;
        long overAllocatedPercentage = 0;

        totalCapacityBytes = random(75l * 1024l * 1024l * 1024l);
        freeCapacityBytes = random(totalCapacityBytes);
        // Integer arithmetic: a total of 1000 gives virtual 1200 in about half the calls and 1000
        // otherwise.
        virtualCapacityBytes = Math.random() > .5 ? ((totalCapacityBytes * 6l) / 5l)
                                                  : totalCapacityBytes;
        allocatedCapacityBytes = totalCapacityBytes - freeCapacityBytes;
        // Total can be drawn as 0, and then the percentage stays 0 instead of dividing by zero;
        // otherwise total 1000 with virtual 1200 gives (200*100)/1000 = 20.
        if (totalCapacityBytes > 0)
        {
            overAllocatedPercentage = ((virtualCapacityBytes - totalCapacityBytes) * 100l) / totalCapacityBytes;
        }

        StorageSummaryEvent event = new StorageSummaryEvent(allocatedCapacityBytes,
                freeCapacityBytes,
                totalCapacityBytes,
                virtualCapacityBytes,
                overAllocatedPercentage);
        return Collections.singletonList(event);
    }
}
