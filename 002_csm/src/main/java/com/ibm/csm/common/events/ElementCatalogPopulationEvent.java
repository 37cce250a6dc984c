/*
 * Reports which storage system's element catalog was filled, the population id of that run, and
 * whether filling succeeded; the constructor sets the final fields once and the getters only
 * return them.
 */
package com.ibm.csm.common.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;

/**
 * The element catalog of a storage system was filled.
 */
public class ElementCatalogPopulationEvent extends CSMEvent {
	private static final long serialVersionUID = 1L;

	private final String boxName;
	private final ElementCatalogPopulationID populationID;
	/**
	 * False when the population run failed.
	 */
	private final boolean successful;

	public ElementCatalogPopulationEvent(String boxName, ElementCatalogPopulationID populationID, boolean successful) {
		this.boxName = boxName;
		this.populationID = populationID;
		this.successful = successful;
	}

	public String getBoxName() {
		return boxName;
	}

	public ElementCatalogPopulationID getPopulationID() {
		return populationID;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
