package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to the pair and driver repositories made in the database transaction of a handler: the
 * rows change in the handler's transaction and the repositories at once; rollback puts the
 * repositories back as they were, commit keeps the changes.
 */
public class RepositoryTransaction {

    private final SessionDBCmdHandler handler;

    private final IPairRepository pairs;

    private final IDriverRepository drivers;

    private final List<PairLocal> addedPairs = new ArrayList<PairLocal>();

    private final List<PairLocal> removedPairs = new ArrayList<PairLocal>();

    private final List<DriverLocal> removedDrivers = new ArrayList<DriverLocal>();

    public RepositoryTransaction(SessionDBCmdHandler handler, IPairRepository pairs, IDriverRepository drivers) {
        this.handler = handler;
        this.pairs = pairs;
        this.drivers = drivers;
    }

    public synchronized void addPair(PairLocal pair) throws CSMDBException {
        pairs.insertPair(pair, handler);
        addedPairs.add(pair);
    }

    public synchronized void removePair(PairLocal pair) throws CSMDBException {
        pairs.removePair(pair, handler);
        if (!addedPairs.remove(pair)) {
            removedPairs.add(pair);
        }
    }

    public synchronized void removeDriver(DriverLocal driver) throws CSMDBException {
        drivers.removeDriver(driver, handler);
        removedDrivers.add(driver);
    }

    /** Keeps the changes. */
    public synchronized void commit() {
        addedPairs.clear();
        removedPairs.clear();
        removedDrivers.clear();
    }

    /** Undoes the changes in the repositories; the handler's rollback undoes the rows. */
    public synchronized void rollback() {
        for (PairLocal pair : addedPairs) {
            pairs.removePairFromObjectModel(pair);
        }
        for (PairLocal pair : removedPairs) {
            pairs.insertPairIntoObjectModel(pair);
        }
        for (DriverLocal driver : removedDrivers) {
            drivers.insertDriverIntoObjectModel(driver);
        }
        commit();
    }
}
