package com.ibm.storage.ess.ni.systemevent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;

import java.sql.SQLException;

/**
 * The numbers of the system events: each new event takes the next one after the highest number
 * stored; a grouped event also keeps the numbers of its sub events free.
 */
public class NISystemEventIDSequence {
    private static final Logger logger = NILoggerFactory.getLogger(NISystemEventIDSequence.class);

    private static final NISystemEventIDSequence INSTANCE = new NISystemEventIDSequence();

    private int next = 1;
    /** Set while the highest stored number could not be read. */
    private boolean unknown;

    public static NISystemEventIDSequence getInstance() {
        return INSTANCE;
    }

    /** Continues after the highest number in the database. */
    public synchronized void init(NISystemEventDatabaseManager databaseManager) {
        try {
            NISystemEventImpl last = databaseManager.getSystemEventWithMaxEventId();
            next = last == null || last.getID() == null ? 1 : last.getID().getEventNumber() + 1;
            unknown = false;
        } catch (SQLException e) {
            logger.throwable(e);
            // Until the next init reads it, each event gets -1, which the database refuses to
            // store, so no stored number is given again.
            unknown = true;
        }
    }

    public synchronized int getNextNumber() {
        return unknown ? -1 : next++;
    }

    /** The next number; the following ones, as many as skipped, stay for the sub events. */
    public synchronized int getNextNumberAndSkip(int skipped) {
        if (unknown) {
            return -1;
        }
        int number = next;
        next += 1 + skipped;
        return number;
    }
}
