package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;

import java.util.ArrayList;
import java.util.List;

/**
 * One population pass's changes to the element catalog, written by the ElementCatalogCommunicator,
 * and the id of the population event posted when they are written.
 */
public class ElementCatalogComUpdateBundle {

	private final List<Element> elementsToAdd;
	private final List<Element> elementsToUpdate;
	private final List<Element> elementsToDestroy;
	private final ElementCatalogPopulationID eventID;
	private boolean successful = true;

	public ElementCatalogComUpdateBundle(List<Element> elementsToAdd, List<Element> elementsToUpdate,
			List<Element> elementsToDestroy, ElementCatalogPopulationID eventID) {
		this.elementsToAdd = elementsToAdd != null ? elementsToAdd : new ArrayList<Element>();
		this.elementsToUpdate = elementsToUpdate != null ? elementsToUpdate : new ArrayList<Element>();
		this.elementsToDestroy = elementsToDestroy != null ? elementsToDestroy : new ArrayList<Element>();
		this.eventID = eventID;
	}

	public List<Element> getElementsToAdd() { return elementsToAdd; }
	public List<Element> getElementsToUpdate() { return elementsToUpdate; }
	public List<Element> getElementsToDestroy() { return elementsToDestroy; }
	public ElementCatalogPopulationID getEventID() { return eventID; }

	/** Whether the population that produced the bundle completed. */
	public boolean wasSuccessful() { return successful; }
	public void setSuccessful(boolean successful) { this.successful = successful; }
}
