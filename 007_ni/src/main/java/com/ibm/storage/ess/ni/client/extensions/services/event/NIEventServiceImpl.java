package com.ibm.storage.ess.ni.client.extensions.services.event;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.services.NIEventService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The event service of a 2107 connection: each event, as the connection receives or raises it,
 * goes to the listeners of its kind.
 */
public class NIEventServiceImpl implements NIEventService, NIEventListener {
    private final List<NIEventListener> listeners = new CopyOnWriteArrayList<NIEventListener>();

    public void addListener(NIEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NIEventListener listener) {
        listeners.remove(listener);
    }

    public void process(NIEvent event) {
        for (NIEventListener listener : listeners) {
            if (!(event instanceof NIEventImpl) || ((NIEventImpl) event).isListenedToBy(listener)) {
                listener.process(event);
            }
        }
    }
}
