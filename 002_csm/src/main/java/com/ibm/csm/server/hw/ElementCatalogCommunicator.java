package com.ibm.csm.server.hw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.events.ElementCatalogPopulationEvent;
import com.ibm.csm.common.hw.events.ElementCatalogPopulationID;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ECResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A class used to asynchronously add and remove elements from the element
 * catalog. Each BoxManager will have an ElementCatalogCommunicator which will
 * wait to add elements or remove elements from the element catalog and then
 * post an update to the EventService. By using this class, the BoxManager's
 * thread will be returned immediately after an update, with the assumption that
 * the event service will inform the caller once the EC was updated.
 * 
 */

public class ElementCatalogCommunicator implements Work
{

	/**
	 * Serializes this communicator's createElement and destroyElement calls to the element catalog
	 * manager. It does not guard the update queue, which has its own lock.
	 */
	private final Object EC_COMMUNICATION_LOCK = new Object();
	final private String deviceName;
	private BoxManager boxManager;
	private final ECMgr eProvider;

	/**
	 * Creates a new ElementCatalogCommunicator object.
	 * 
	 * @param boxManager the box manager that uses the communicator
	 */
	public ElementCatalogCommunicator(BoxManager boxManager)
	{
		this.deviceName = boxManager.getBoxName();
		this.boxManager = boxManager;
		eProvider = CSM.getECMgr();
		// The synchronized list makes each single call atomic. addToQueue and the end of work()
		// also lock on the list itself, so that adding a bundle and checking inThreadPool happen
		// as one step.
		updateBundleList = Collections.synchronizedList(new  LinkedList<ElementCatalogComUpdateBundle>());
	}
	
	// Used for subclasses.
	protected BoxManager getBoxManager() {
	    return boxManager;
	}

	/**
	 * Shutdown this communicator. A shutdown communicator will not permit
	 * additional adds, and queued work items are no longer processed.
	 */
	public void shutdown()
	{
		// Stops new bundles in addToQueue, and the loop in work() stops at its next check. Bundles
		// still queued stay in the list unprocessed, and no events are posted for them.
		isShutdown = true;
	}

	// Track whether we're currently in the ThreadService.
	private boolean inThreadPool = false;
	// Set once this communicator has been shut down.
	private volatile boolean isShutdown = false;

	/**
	 * Adds elements to the element catalog synchronously. The caller should post
	 * the event that the EC was updated.
	 * 
	 * @param theElements the elements to add to the EC
	 */
	protected boolean addElementsToEC(List<Element> theElements) {
		
        // theElements must not be null; size() is called on it before anything else.
        Log.trace(this, "addElementToEC", "(" + deviceName + ") ADD ELEMENTS (size=" + theElements.size() + "): ",  getElementStrings(theElements));

        final long timestamp1 = System.currentTimeMillis();
        
        ElementCatalogResult ecResult = null;
        
        try {
            synchronized(EC_COMMUNICATION_LOCK) {
                ecResult = eProvider.createElement(theElements);
            }
        } catch (Exception ex) {
            Log.error(this, "addElementToEC", "(" + deviceName + ") EC FAILED: Failed to add elements to the EC: " + ex.getMessage(),  getElementStrings(theElements));
            Log.exception(this, "addElementToEC(Element)", ex);
            return false;
        }
        
        final long timestamp2 = System.currentTimeMillis();

        // The outcome of the result check is only logged. This method still returns true, so true
        // means the catalog call did not throw, not that every element was accepted.
        handleECResult("Failed to add element to the EC", ecResult);
        
        Log.exit(this, "addElementToEC", "(" + deviceName + ") Exiting with " + ecResult.toString() + ": runtime=" + (timestamp2 - timestamp1) );
        
        
        return true;

	}

	
	protected boolean updateElementsInEC(List<Element> theElements) {
        
        final String METHOD = "updateElementsInEC(" + deviceName + ")";
        
        Log.entry(this, METHOD);
        
        // The catalog update runs before the pair cache check. The pair cache check runs even when
        // the catalog call failed, and the return value reflects only the catalog call.
        boolean rv = addElementsToEC(theElements);
        
        updateElementsInPairCache(theElements);
        
        Log.exit(this, METHOD);
        
        return rv;
	    
	}
	
	
	/**
	 * Special handling for updating elements in the pair cache.
	 *   -- resets the capacity of pairs whose source volume capacity has changed
	 */
	protected void updateElementsInPairCache(List<Element> theElements) {
        
        final String METHOD = "updateElementsInPairCache(" + deviceName + ")";
        
        Log.entry(this, METHOD);
        
	    try {
	        
    	    // A failure in the pair lookup leaves the outer catch and skips the remaining
    	    // elements. A failure on one pair is caught inside and does not stop the rest.
    	    for(Element e : theElements) {
    	        // query by the volume id to collect all possible pairs based on the ID regardless of source vs target side
    	        // we care whether this is a source volume so we can confirm the capcity and if necessary reset the capacity of
    	        // the source and target volumes within the pair.
    	        
    	        Collection<PairLocal> pairs = Repository.pair.findPairsByVolumeId(e.getElementID());
    	        
    	        for(PairLocal pair : pairs) {
    	            // only update capacity of the pair when this is a source volume
    	            try {
    	                // The volume ID query returns pairs where the volume is either source or
    	                // target. Only pairs where it is the source are reset; matches on the
    	                // target side are left alone.
    	                if (pair.getSourceID().equals(e.getElementID())) {
    	                    // The comparison is exact. Any difference between the stored source
    	                    // size and the element's capacity triggers a reset of the whole pair.
    	                    if (pair.getSourceSize().getValue() != e.getCapacity()) {
    	                        Log.trace (this, METHOD, "reset pair capacity on source "+pair.getSourceID()+" and target "+pair.getTargetID()+" to capacity "+e.getCapacity());
    	                        pair.resetCapacity();
    	                    }
    	                }
    	            } catch (Exception e1) {
    	                Log.exception(this, METHOD, e1);
    	            }
    	        }
    	    }
	    }
	    catch (Exception e) {
	        Log.exception(this, METHOD, e);
	    }
	}
	
	
    /**
     * Destroy elements from the element catalog synchronously. The caller should post
     * an event for the elements having been removed from the EC.
     * 
     * @param theElements the elements to remove from the element catalog
     */
	protected boolean destroyElementsInEC(List<Element> theElements) {
        
        Log.trace(this, "destroyElementsInEC", "(" + deviceName + ") DESTROY ELEMENTS (size= " +  theElements.size() + "): ",  getElementStrings(theElements));

        final long timestamp1 = System.currentTimeMillis();

        ElementCatalogResult ecResult = null;
        
        try {
            synchronized(EC_COMMUNICATION_LOCK) {
                // The catalog destroy call takes element IDs, not elements. A null entry in the
                // list becomes a null ID in the same position.
                ecResult = eProvider.destroyElement(getElementIDStrings(theElements));
            }
        } catch (Exception ex) {
            Log.error(this, "destroyElementsInEC", "(" + deviceName + ") EC FAILED: Failed to destroy the elements in the EC: " + ex.getMessage(), getElementStrings(theElements));
            Log.exception(this, "destroyElementsInEC", ex);
            return false;
        }
        
        final long timestamp2 = System.currentTimeMillis();

        handleECResult("Failed to remove elements from the EC", ecResult);
        
        Log.exit(this, "destroyElementsInEC", "(" + deviceName + ") Exiting with " + ecResult.toString() + ": runtime=" + (timestamp2 - timestamp1) );

        
        return true;
	    
	}

	
    
    

	/** Generate the list of elements supplied to this method for use in logging. */
	private static final String[] getElementStrings(List<Element> theElements) {
	    
	    // A null list gives null. Null entries are kept as null so that positions match the input
	    // list.
	    if (null == theElements) {
	        return null;
	    }
	    
	    ArrayList<String> elementStrings = new ArrayList<>();
	    
	    for(Element e : theElements) {
	        if (null == e) {
	            elementStrings.add(null);
	            continue;
	        }
	        elementStrings.add(e.toString());
	    }
	    
	    return elementStrings.toArray(new String[]{});
	    
	}
	

    /** Returns a list of the element IDs string supplied from the list of elements supplied to this method. */
    private static final String[] getElementIDStrings(List<Element> theElements) {
        
        if (null == theElements) {
            return null;
        }
        
        ArrayList<String> elementStrings = new ArrayList<>();
        
        for(Element e : theElements) {
            if (null == e) {
                elementStrings.add(null);
                continue;
            }
            elementStrings.add(e.getElementID());
        }
        
        return elementStrings.toArray(new String[]{});
        
    }
    

	/**
	 * Logs an error if the result is not successful.
	 * 
	 * @param errorMessage the description of the attempted operation (not logged)
	 * @param ecResult the result to check to verify success
	 * 
	 * @return true if successful, else false
	 */
	final protected boolean handleECResult(String errorMessage, ElementCatalogResult ecResult)
	{

		// A missing result counts as failure. A result type of 0 counts as success and logs
		// nothing.
		if(ecResult == null) {
			return false;
		}

		if(ecResult.getResultType() == CmdResult.INFO) {
			return true;
		}

		ECResult[] results = ecResult.getECresults();
		String[] resultMsgs = new String[results.length];

		for(int i = 0; i < results.length; i++) {
			resultMsgs[i] = results[i].toString();
		}

		Log.error(this, "handleECResult", "(" + deviceName + ") EC RESULT: " + ecResult.toString() + ": ", resultMsgs);

		return false;
	}
	
	
	private boolean haInactive() {
        HaManager ha = CSM.getHaManager();
        // With no HA manager, updates are allowed. Updates are refused only when a manager exists
        // and reports that the local process cannot handle them.
        if (ha !=  null && !ha.canLocalProcessUpdates()) {
            Log.warning(this, "elementUpdate()", "(" + deviceName + ") Unable to run EC updates since updates are disabled due to HA");
            return true;
        }
		return false;
	}


    /**
     * The queue of pending element catalog update bundles.
     */
    protected final List<ElementCatalogComUpdateBundle> updateBundleList;
	
	/**
	 * Queues an update bundle for processing against the element catalog.
	 * 
	 * @param updateBundle the bundle of elements to add, update and destroy
	 */
	synchronized public void addToQueue(ElementCatalogComUpdateBundle updateBundle) {
	    
	    // A bundle with any null list is dropped, with only a trace message. This is what lets
	    // work() call isEmpty() on all three lists without null checks.
	    if(updateBundle == null 
	            || updateBundle.getElementsToAdd() == null 
	            || updateBundle.getElementsToUpdate() == null
	            || updateBundle.getElementsToDestroy() == null) {
	        Log.trace(this, "addToQueue", "Got null bundle or other null element list");
	        return;
	    }
	    
        if (isShutdown) {
            // this is shutdown, do not do anything here; the element catalog communicator is shutdown.
            Log.trace(this, "addToQueue", "ElementCatalogCommunicator is shutdown, cannot add updateBundle");
            return;                                 
        }
	    
        // The add and the inThreadPool check happen under the same lock that work() takes for its
        // final check. A new bundle is therefore either seen by the running pass or causes a new
        // scheduling, and only one instance is ever queued.
        synchronized (updateBundleList) {
            updateBundleList.add(updateBundle);
            // If this is already in threadPool, we'll take care of it in
            // work. Otherwise, we need to add it here.
            if (!inThreadPool) {
                Log.trace(this, "addToQueue", "Ecc was NOT already working so adding it to the thread service queue");
                // The flag is set before the work is handed over, so a second caller arriving
                // meanwhile does not schedule this communicator again.
                inThreadPool = true;
                getThreadService().addWork(this);
            }
        }
	}
	
	
	/**
	 * Returns the ThreadService to use for each work item in the ECC.
	 * 
	 * @return ThreadService to use for processing
	 */
	protected ThreadService getThreadService() {
	    // Subclasses may override this to run the communicator on a different pool.
	    return ThreadService.getThreadService("CSMSEC", HWLog.log);
	}

    /**
     * Go through the queue of updateBundles, of which is grouped by an
     * event id, and these calls add and remove elements. Post events to
     * the event service once all added and removed elements have been processed.
     */
    @Override
    public void work()
    {
        Log.trace(this, "work()", "Size of bundle list: "+ updateBundleList.size());
        
        ElementCatalogPopulationID eventID = null;
        
        // Each pass drains the queue one bundle at a time. Bundles added during the pass are
        // picked up by the same loop.
        while (!updateBundleList.isEmpty() && !isShutdown) {

            // Process as many updates as possible, breaking out when done.
            Log.trace(this, "work()", "updateBundleList: " + updateBundleList.size());
            
            ElementCatalogComUpdateBundle updateBundle = updateBundleList.remove(0);
            
            // While HA refuses updates, the bundle has already been removed from the queue. It is
            // discarded, not re-queued, and no event is posted for it.
            if(haInactive()) {
                // unable to update when HA is not good.
                continue;
            }
                        
            // after the following three actions, all of the adds, deletes, and changes will be complete
            
            if(!updateBundle.getElementsToUpdate().isEmpty()) {
                // Order within a bundle is fixed: updates, then adds, then destroys. A destroy in
                // the same bundle is applied after any add or update of that element. Return
                // values are ignored, so a failed step does not stop the later ones.
                updateElementsInEC(updateBundle.getElementsToUpdate());
            }

            if(!updateBundle.getElementsToAdd().isEmpty()) {
                addElementsToEC(updateBundle.getElementsToAdd());
            }
            
            if(!updateBundle.getElementsToDestroy().isEmpty()) {
                destroyElementsInEC(updateBundle.getElementsToDestroy());
            }

            eventID = updateBundle.getEventID();

            // Post event for this ID.
            Log.info(this, "work()", "Posting event with id " + eventID);
            
            // A bundle without an event ID is still applied but produces no event. The success
            // flag sent comes from the bundle itself, not from the catalog results above.
            if(null != eventID) {
                postEvent(updateBundle);
            }
        }

        // This repeats the loop check under the list lock, so a bundle added after the loop ended
        // is not stranded.
        synchronized(updateBundleList)
        {
            // If more added between our check and sync, then run again.
            // If shutting down, then do not run again.
            if (!updateBundleList.isEmpty() && !isShutdown)
            {
                Log.trace(this, "work()", "Adding the communicator back to the thread service to be run again");
                // The communicator stays marked as scheduled and is queued again rather than
                // looping here.
                getThreadService().addWork(this);
            }
            else {
                // Clearing the flag lets the next addToQueue schedule the communicator again.
                inThreadPool = false;
            }
        }
    }
    
    
    /**
     * Posts the update bundle event to the event service.
     * 
     * @param updateBundle the update bundle to use to watch the update
     */
    protected void postEvent(ElementCatalogComUpdateBundle updateBundle) {
        // The box name comes from the box manager at posting time, not from the name captured at
        // construction.
        EventService.postEvent(new ElementCatalogPopulationEvent(getBoxManager().getBoxName(), updateBundle.getEventID(), updateBundle.wasSuccessful()));
    }
    
    
    @Override
	public String toString()
	{
		return deviceName;
	}

}
