package com.ibm.csm.server.hw;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.server.log.HWLog;

/**
 * Abstract monitor bound to one BoxManager. The isRunning flag starts true and only shutDown
 * clears it, so a stopped monitor never refreshes or reinitializes again.
 */
public abstract class StateMonitor {

	private BoxManager boxManager;
	private volatile boolean isRunning;
	
	
	/**
	 * Constructor.
	 * 
	 * @param boxManager
	 */
	public StateMonitor(final BoxManager boxManager) {
		super();
		
		isRunning = true;
		
		this.boxManager = boxManager;
		// boxManager must be non-null. The monitor registers itself here, before any subclass
		// constructor body has run.
		this.boxManager.setStateMonitor(this);
	}

	
	/**
	 * @return the boxManager
	 */
	private BoxManager getBoxManager() {
		return boxManager;
	}

	
	/**
	 * @return the hardwareLayer
	 */
	public HardwareLayer getHardwareLayer() {
		return getBoxManager().getHardwareLayer();
	}

	
	/**
	 * @return the boxName
	 */
	public String getBoxName() {
		return getBoxManager().getBoxName();
	}


	/**
	 * Get the memory map of the specific device attached to this StateMonitor.
	 * 
	 * @param client
	 * @return the memory map
	 */
	public abstract DeviceMemoryMap getMemoryMap(HardwareClient client);
	
	
	/**
	 * Utility method to get the ElementCatalogPopulator associated
	 * with this StateMonitor.
	 * 
	 * @return getBoxManager().getElementCatalogPopulator()
	 */
	public synchronized ElementCatalogPopulator getECPopulator() {
		
		return getBoxManager().getElementCatalogPopulator();
	
	} // end method()


	/**
	 * Populate the Element Catalog (ECPopulator, DataGatherer, etc.)
	 * with data by asking the populator for a refresh.
	 */
	public void populateElementCatalog() {
		// After shutDown no refresh is issued, only a trace entry.
		if (!isRunning)
		{
			HWLog.log.trace(this, "populateElementCatalog()", "("+getBoxName()+") State Monitor is no longer running");
			return;
		}

		ElementCatalogPopulator populator = getECPopulator();
		if (populator == null) {
			
			HWLog.log.warning(this, "populateElementCatalog()", 
				"("+getBoxName()+") Element Catalog Populator is null");
			
			return;
			
		} else {
			
			/*
			 * A refresh is requested whether or not the populator
			 * is currently running.
			 */
			if (populator.isRunning()) {
					
				// Refresh
				HWLog.log.trace(this, "populateElementCatalog()", "("+getBoxName()+") Element Catalog Populator Refresh is Issued");
				populator.refresh();
				
			} else {
			
				// Refresh (We do not initialize here.)
				HWLog.log.trace(this, "populateElementCatalog()", "("+getBoxName()+") Element Catalog Populator Start is Issued");
				populator.refresh();
				
			}
			
		} // end if()
	
	} // end method()
	
	
	/**
	 * Re-initialize the Element Catalog (ECPopulator, DataGatherer, etc.)
	 * with data.
	 * 
	 * @return the population ID
	 */
	public synchronized ElementCatalogPopulationID resetInitialization() {
		
		ElementCatalogPopulationID populationID = null;
		
		ElementCatalogPopulator populator = getECPopulator();
		// Returns null when there is no populator or after shutDown, so callers must handle a null
		// population ID.
		if (populator == null || !isRunning) {
			
			HWLog.log.warning(this, "resetInitialization()",
					"("+getBoxName()+") Element Catalog Populator was null or "
			      + "was not currently running, so was unable to be "
			      + "reinitialized. isRunning="+isRunning );
			
		} else {
		
			// Reinitialize
			populationID = populator.reinitialize(true);
	
			HWLog.log.trace(this, "resetInitialization()", "("+getBoxName()+") "
				+ "Element Catalog Populator has been reinitialized.");
			
		} // end if()
		
		return populationID;
		
	} // end method()
	
	
	/**
	 * Send an event that has already been wrapped.
	 * @param theEvent
	 */
	public void sendEvent(final BaseEvent theEvent) {
		
		getHardwareLayer().sendEvent(theEvent);
	}
	
	
	/**
	 * Send the StateMonitor request to interface with the Hardware.
	 * @param event
	 */
	public void sendEvent(final CSMEvent event) {
		
		getHardwareLayer().sendEvent(event);
		
	} // end method()
	
	
	/**
	 * @param revalidateElementCatalog set revalidate Element Catalog option
	 */
	public void setRevalidateOption(final boolean revalidateElementCatalog) {
		
		// Needs an existing populator. Unlike populateElementCatalog, a null one here throws
		// NullPointerException.
		getECPopulator().setRevalidateOption(revalidateElementCatalog);
		
	} // end method()

	
	/**
	 * @return Get the revalidate Element Catalog option
	 */
	public boolean getRevalidateOption() {
		
		// Needs an existing populator. A null one throws NullPointerException.
		return getECPopulator().getRevalidateOption();
		
	} // end method()

	
	/**
	 * Issue the shutdown of the ECPopulator, etc.
	 */
	public void shutDown() {
		
		// The flag is cleared before the subclass shutdown runs, so populate or reset calls
		// arriving during or after shutDownSpecific return early.
		isRunning = false;
		
		shutDownSpecific();
		
	} // end method()
	
	
	/**
	 * Device type specific shutdown processing.
	 */
	protected abstract void shutDownSpecific();

	
	/**
	 * Instantiate the Element Catalog populator.
	 * 
	 * @return new ElementCatalogPopulator()
	 */
	protected abstract ElementCatalogPopulator createECPopulator(BoxManager boxManager);
	
	
	/**
	 * Utility method to create a zero filled string where we add the
	 * fill on the left hand side of the string until it is the desired
	 * length.
	 * 
	 * @param theString
	 * @param maxLength
	 * 
	 * @return the zero filled string
	 */
	public static String zeroFillString(String theString, final int maxLength) {
		
		// Pads on the left only and never truncates. For example, ("42", 5) gives "00042", while a
		// string already maxLength or longer comes back unchanged. A null string throws
		// NullPointerException.
		for (int i=theString.length(); i<maxLength; i++) {
			
			theString = "0" + theString;
			
		} // end for()
		
		return theString;
		
	} // end method()

	
	
	
} // end class()
