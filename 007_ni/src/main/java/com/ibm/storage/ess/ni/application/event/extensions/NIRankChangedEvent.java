/*
 * Event carrying a rank resource as it was before and after a change; it extends NIEvent directly.
 */
package com.ibm.storage.ess.ni.application.event.extensions;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.resource.NIRank;

/**
 * The rank changed event.
 */
public interface NIRankChangedEvent extends NIEvent {
    NIRank getOldResource();

    NIRank getNewResource();
}
