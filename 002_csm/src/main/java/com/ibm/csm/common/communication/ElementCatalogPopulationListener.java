/*
 * Listener contract through which a client is told that element catalog population has completed.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.events.ElementCatalogPopulationEvent;

/**
 * Is told of {@link ElementCatalogPopulationEvent}s.
 */
public interface ElementCatalogPopulationListener extends CSMListener {
	void elementCatalogPopulationComplete(ElementCatalogPopulationEvent event);
}
