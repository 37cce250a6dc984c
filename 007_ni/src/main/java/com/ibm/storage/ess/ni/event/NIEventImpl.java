package com.ibm.storage.ess.ni.event;

import com.ibm.storage.ess.ni.application.event.NIEvent;

/**
 * Base of the event implementations. An event goes to the listeners that implement one of its
 * listener types; each kind of event adds its own listener interface to those of its base.
 */
public class NIEventImpl implements NIEvent {
    private static final long serialVersionUID = 1L;

    private static final Class[] NO_LISTENER_TYPES = new Class[0];

    /** The listener interfaces the event is delivered to. */
    public Class[] getListenerTypes() {
        return NO_LISTENER_TYPES;
    }

    /** Whether the listener takes this event. */
    public boolean isListenedToBy(Object listener) {
        for (Class type : getListenerTypes()) {
            if (type.isInstance(listener)) {
                return true;
            }
        }
        return false;
    }
}
