package com.ibm.storage.ess.ni.event;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Base of the event implementations. An event names the listener interfaces it is for: its own
 * kind's and those of the kinds it belongs to, up to NIEventListener, which is for every event. A
 * listener gets the event when one of the listener interfaces its class declares is among them.
 */
public class NIEventImpl implements NIEvent {
    private static final long serialVersionUID = 1L;

    private static final Class[] LISTENER_TYPES = { NIEventListener.class };

    /** When the event happened; kinds that know it set it. */
    protected Date date;

    /** The listener interfaces the event is delivered to. */
    public Class[] getListenerTypes() {
        return LISTENER_TYPES;
    }

    public Date getDate() {
        return date;
    }

    /** Whether the listener declares one of the event's listener interfaces. */
    public boolean isListenedToBy(Object listener) {
        List types = Arrays.asList(getListenerTypes());
        for (Class c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Class declared : c.getInterfaces()) {
                if (types.contains(declared)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String toString() {
        return getClass().getSimpleName() + (date == null ? "" : " at " + date);
    }
}
