package com.ibm.storage.ess.ni.application.event;

/**
 * Receives events from the event service. A listener gets the events of the kinds whose listener
 * interfaces it implements.
 */
public interface NIEventListener {
    void process(NIEvent event);
}
