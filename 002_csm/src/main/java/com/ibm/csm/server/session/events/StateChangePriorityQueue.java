package com.ibm.csm.server.session.events;

import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Collection that sorts drivers into five category lists. Iteration, toArray and the priority
 * order all follow the category order set in setupLists; within a category, drivers keep insertion
 * order. Duplicates are not checked, so the same driver can be held more than once.
 */
public class StateChangePriorityQueue implements Collection<DriverLocal>
{
    /*
     *  The underlying lists containing the drivers in each category
     */
    private ArrayList<DriverLocal> inactiveDrivers               = new ArrayList<DriverLocal>();
    private ArrayList<DriverLocal> activeNonParticipatingDrivers = new ArrayList<DriverLocal>();
    private ArrayList<DriverLocal> activeParticipatingMMDrivers  = new ArrayList<DriverLocal>();
    private ArrayList<DriverLocal> activeParticipatingGMDrivers  = new ArrayList<DriverLocal>();
    private ArrayList<DriverLocal> activeParticipatingOtherDrivers  = new ArrayList<DriverLocal>();

    /**
     * Every category list must be registered here, because clear, contains, size, remove and
     * iteration only visit the lists in allLists.
     */
    private ArrayList<ArrayList<DriverLocal>> allLists = new ArrayList<ArrayList<DriverLocal>>(5);

    /**
     * Sets up the lists list priority order, highest priority first.
     */
    private void setupLists(){
        // This order is the priority order seen by callers: participating MM, participating GM,
        // other participating, active non-participating, then inactive. Reordering these lines
        // changes the order in which checks are queued.
        allLists.add(activeParticipatingMMDrivers);
        allLists.add(activeParticipatingGMDrivers);
        allLists.add(activeParticipatingOtherDrivers);
        allLists.add(activeNonParticipatingDrivers);
        allLists.add(inactiveDrivers);
    }

    /**
     * Creates a queue with default settings. Use {@link #addAll(Collection)} to
     * add items to the queue
     */
    public StateChangePriorityQueue() {
        setupLists();
    }

    /**
     * Creates the Queue and sorts the list of drivers into their respective
     * categories.
     *
     * @param drivers the drivers to place into the priority queue.
     */
    public StateChangePriorityQueue(Collection<DriverLocal> drivers) {
        setupLists();
        addAll(drivers);
    }

    /**
     * @param driver the driver to check
     * @return true if the driver has pairs that are shadowing
     */
    private boolean hasPairsShadowing(DriverLocal driver) {
        return Repository.pair.hasPairsInDriverByShadowing(driver.getSessionName(), driver.getDriverName(), driver.getSequenceName(), true);    
    }

    /**
     * @param driver the driver to check
     * @return true if the driver's sequence is participating in its session
     */
    private boolean isParticipating(DriverLocal driver) {
        StateMgr stMGr = CSM.getCSM().getSessionManager().getSessionStateMgr(driver.getSessionName());
        return stMGr.getParticipatingSequences().contains(driver.getSequenceName());    
    }
    
    /**
     * @param driver the driver to check
     * @return true if the base copy type of the driver's sequence is MM or HSIB
     */
    private boolean isMetroMirror(DriverLocal driver) {
        StateMgr stMgr = CSM.getCSM().getSessionManager().getSessionStateMgr(driver.getSessionName());
        SequenceInfo si = stMgr.getSequenceInfo(driver.getSequenceName());
        // The base copy type matches "MM" or "HSIB", ignoring case.
        return "MM".equalsIgnoreCase(si.getBaseCopyType()) || "HSIB".equalsIgnoreCase(si.getBaseCopyType());
    }
    
    /**
     * @param driver the driver to check
     * @return true if the driver is a Global Mirror driver
     */
    private boolean isGlobalMirror(DriverLocal driver) {
        return (driver.getCgInfo() instanceof ESSGMDriver);
    }
    /**
     * Adds the driver to the queue, placing it into its category.
     *
     * @param driver the driver to place into the priority queue.
     */
    @Override
    public boolean add(DriverLocal driver) {
        // The tests run in order and the first match wins. A driver with no shadowing pairs is
        // inactive whatever its copy type, and a participating driver that passes the MM test is
        // never tested for GM. If any lookup throws, the driver is logged, left out of every list,
        // and false is returned.
        String METHOD = "add";
        try {
            if(!hasPairsShadowing(driver)){
                inactiveDrivers.add(driver);
                return true;
            }else if(!isParticipating(driver)){
                activeNonParticipatingDrivers.add(driver);
                return true;
            }else if(isMetroMirror(driver)){
                activeParticipatingMMDrivers.add(driver);
                return true;
            }else if(isGlobalMirror(driver)){
                activeParticipatingGMDrivers.add(driver);
                return true;
            }else{
                activeParticipatingOtherDrivers.add(driver);
                return true;
            }
        }catch(Exception e) {
            Log.exception(this, METHOD, e);
            return false;
        }
    }

    /* (non-Javadoc)
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    @Override
    public boolean addAll(Collection<? extends DriverLocal> c) {
        // This always returns true, even when c is empty or some adds failed and returned false.
        for(DriverLocal d : c){
            add(d);
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#clear()
     */
    @Override
    public void clear() {
        for(ArrayList<DriverLocal> l : allLists){
            l.clear();
        }
    }

    /* (non-Javadoc)
     * @see java.util.Collection#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object o) {
        for(ArrayList<DriverLocal> l : allLists){
            if(l.contains(o)){
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        for(Object o : c){
            if(!contains(o)){
                return false;
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        for(ArrayList<DriverLocal> l : allLists){
            if(!l.isEmpty()){
                return false;
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#iterator()
     */
    @Override
    public Iterator<DriverLocal> iterator() {
        // The iterator walks a snapshot copy. Later changes to the queue are not seen, and
        // removing through the iterator does not change the queue.
        ArrayList<DriverLocal> all = new ArrayList<DriverLocal>();
        for(ArrayList<DriverLocal> l : allLists){
            all.addAll(l);
        }
        return all.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#remove(java.lang.Object)
     */
    @Override
    public boolean remove(Object o) {
        // Only the first matching occurrence in each list is removed, so a driver added twice to
        // the same category stays once.
        boolean changed = false;
        for(ArrayList<DriverLocal> l : allLists){
            if(l.remove(o)){
                changed = true;
            }
        }
        return changed;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for(ArrayList<DriverLocal> l : allLists){
            if(l.removeAll(c)){
                changed = true;
            }
        }
        return changed;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection<?> c) {
        // retainAll is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#size()
     */
    @Override
    public int size() {
        int size = 0;
        for(ArrayList<DriverLocal> l : allLists){
            size+=l.size();
        }
        return size;
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray()
     */
    @Override
    public Object[] toArray() {
        ArrayList<DriverLocal> all = new ArrayList<DriverLocal>();
        for(ArrayList<DriverLocal> l : allLists){
            all.addAll(l);
        }
        return all.toArray();
    }

    /* (non-Javadoc)
     * @see java.util.Collection#toArray(T[])
     */
    @Override
    public <T> T[] toArray(T[] a) {
        ArrayList<DriverLocal> all = new ArrayList<DriverLocal>();
        for(ArrayList<DriverLocal> l : allLists){
            all.addAll(l);
        }
        return all.toArray(a);
    }
}
