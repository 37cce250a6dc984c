package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Fills the element catalog with the elements of one box: started by the first refresh, it runs
 * at once and then every getSchedulingIntervalSecs() seconds on the CSMSEC scheduler. Each run
 * retrieves the box's elements, compares them with what the catalog holds and hands the changes
 * to the box's ElementCatalogCommunicator.
 */
public abstract class ElementCatalogPopulator implements Work {

	private static final String SCHEDULER = "CSMSEC";

	/** Registered for the populations' events before the first population runs. */
	private static final ElementCatalogPopulatorMonitor MONITOR = ElementCatalogPopulatorMonitor.getInstance();

	private final BoxManager boxManager;
	private final ElementChangeTracker changeTracker = new ElementChangeTracker();
	private volatile boolean running = false;
	private volatile boolean revalidate = false;
	private boolean trackerLoaded = false;
	/** Set by reinitialize: the id the next run reports under. */
	private ElementCatalogPopulationID requestedID = null;

	public ElementCatalogPopulator(BoxManager boxManager) {
		this.boxManager = boxManager;
	}

	protected abstract int getSchedulingIntervalSecs();

	/** @return every element the box has now */
	protected abstract List<Element> retrieveElements() throws PopulationException;

	public BoxManager getBoxManager() {
		return boxManager;
	}

	public String getBoxName() {
		return boxManager.getBoxName();
	}

	public boolean isRunning() {
		return running;
	}

	/** Whether the next configuration query is to revalidate the box's configuration. */
	public boolean getRevalidateOption() {
		return revalidate;
	}

	public void setRevalidateOption(boolean revalidate) {
		this.revalidate = revalidate;
	}

	/** Starts the periodic population, or runs one now when it is already started. */
	public synchronized void refresh() {
		SchedulerService scheduler = SchedulerService.getScheduler(SCHEDULER);
		if (!running) {
			running = true;
			scheduler.schedule(this, System.currentTimeMillis(), getSchedulingIntervalSecs() * 1000L);
		} else {
			scheduler.schedule(this);
		}
	}

	/**
	 * Forgets what is known of the catalog and populates again.
	 *
	 * @return the id under which the population's end is posted
	 */
	public synchronized ElementCatalogPopulationID reinitialize(boolean now) {
		trackerLoaded = false;
		requestedID = new ElementCatalogPopulationID(getBoxName(), true);
		ElementCatalogPopulationID id = requestedID;
		if (now) {
			refresh();
		}
		return id;
	}

	public synchronized void stopThread() {
		running = false;
		SchedulerService.getScheduler(SCHEDULER).cancel(this);
	}

	@Override
	public void work() {
		final String METHOD = "work";
		ElementCatalogPopulationID id;
		synchronized (this) {
			if (!running) {
				return;
			}
			id = requestedID;
			requestedID = null;
		}
		try {
			synchronized (this) {
				if (!trackerLoaded) {
					changeTracker.clear();
					loadElementsIntoChangeTrackerFromCatalog();
					trackerLoaded = true;
				}
			}
			List<Element> elements = retrieveElements();
			revalidate = false;
			applyChanges(id, changeTracker.update(elements));
		} catch (Exception e) {
			HWLog.log.exception(this, METHOD, e);
			if (id != null) {
				ElementCatalogPopulationID failed = new ElementCatalogPopulationID(getBoxName(), false);
				boxManager.getElementCatalogCommunicator().addToQueue(
						new ElementCatalogComUpdateBundle(null, null, null, failed));
				MONITOR.populationFinished(id);
			}
		}
	}

	/** Hands the changes to the box's communicator, which writes them and posts the id. */
	protected void applyChanges(ElementCatalogPopulationID populationID, ElementChangeTracker.ElementChangeSet changeSet) {
		boxManager.getElementCatalogCommunicator().addToQueue(new ElementCatalogComUpdateBundle(
				changeSet.getAddedElements(), changeSet.getChangedElements(), changeSet.getRemovedElements(), populationID));
	}

	/** Writes elements found outside the periodic run (added and changed ones) to the catalog. */
	public void updateElementCatalogCommunicator(List<Element> added, List<Element> changed) {
		changeTracker.track(added);
		changeTracker.track(changed);
		boxManager.getElementCatalogCommunicator().addToQueue(
				new ElementCatalogComUpdateBundle(added, changed, new ArrayList<Element>(), null));
	}

	/** Tracks the box's elements as the element catalog holds them now. */
	protected void loadElementsIntoChangeTrackerFromCatalog() throws CSMDBException {
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		attributes.put("superParentID", getBoxName());
		ElementCatalogResult result = CSM.getECMgr().getElement(attributes);
		List<Element> elements = new ArrayList<Element>();
		if (result != null && result.getEntities() != null) {
			for (Entity entity : result.getEntities()) {
				if (entity instanceof Element) {
					elements.add((Element) entity);
				}
			}
		}
		changeTracker.track(elements);
	}
}
