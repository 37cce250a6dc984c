/*
 * Caches the rows of REPMGR.DRIVER in a map keyed by DriverIdentifier, filled by initialize from
 * SessionDBCmdHandler.findEveryDriverOnServer. Finders copy the values under the lock through
 * all() and then filter that copy without holding the lock. Each insert, update or delete calls
 * the database first and changes the map only after that call returns, so a database exception
 * leaves the map as it was. Until initialize runs, the map holds only drivers added through this
 * class.
 */
package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Keeps the drivers of REPMGR.DRIVER in memory: read once by initialize, then changed together
 * with the database through this repository.
 */
public class DriverRepository implements IDriverRepository {

    /**
     * LinkedHashMap keeps insertion order, so finders return drivers in the order read or
     * inserted; re-putting an existing key keeps its first place.
     */
    private final Map<DriverIdentifier, DriverLocal> drivers = new LinkedHashMap<DriverIdentifier, DriverLocal>();

    @Override
    public synchronized void initialize() {
        Log.entry(this, "initialize");
        // Clearing first makes a repeated initialize a full reload that drops drivers the query no
        // longer returns.
        drivers.clear();
        for (DriverLocal dl : SessionDBCmdHandler.findEveryDriverOnServer()) {
            // A later row with an equal identifier replaces the earlier one.
            drivers.put(new DriverIdentifier(dl), dl);
        }
        Log.exit(this, "initialize", drivers.size());
    }

    /**
     * A copy lets callers iterate without the lock and without ConcurrentModificationException
     * from writers running meanwhile.
     */
    private synchronized List<DriverLocal> all() {
        return new ArrayList<DriverLocal>(drivers.values());
    }

    @Override
    public synchronized DriverLocal findDriver(DriverIdentifier driver) {
        return drivers.get(driver);
    }

    @Override
    public Collection<DriverLocal> findDriversBySequence(String sequenceName, String sessionName) {
        List<DriverLocal> found = new ArrayList<DriverLocal>();
        for (DriverLocal dl : all()) {
            // Null arguments match no driver, since equals is called on the driver's own names.
            if (dl.getSequenceName().equals(sequenceName) && dl.getSessionName().equals(sessionName)) {
                found.add(dl);
            }
        }
        return found;
    }

    @Override
    public Collection<String> findDriverNamesBySequence(String sequenceName, String sessionName) {
        List<String> names = new ArrayList<String>();
        for (DriverLocal dl : findDriversBySequence(sequenceName, sessionName)) {
            names.add(dl.getDriverName());
        }
        return names;
    }

    @Override
    public Collection<DriverLocal> findDriverLocalsBySession(String sessionName) {
        List<DriverLocal> found = new ArrayList<DriverLocal>();
        for (DriverLocal dl : all()) {
            if (dl.getSessionName().equals(sessionName)) {
                found.add(dl);
            }
        }
        return found;
    }

    @Override
    public Collection<DriverLocal> findAllDriversByControlClass(String controlClass) {
        List<DriverLocal> found = new ArrayList<DriverLocal>();
        for (DriverLocal dl : all()) {
            if (dl.getControlClass().equals(controlClass)) {
                found.add(dl);
            }
        }
        return found;
    }

    @Override
    public Collection<DriverLocal> findAllDrivers(String namePattern1, String namePattern2) {
        // A null pattern becomes an empty regex that matches only an empty driver name.
        Pattern p1 = like(namePattern1);
        Pattern p2 = like(namePattern2);
        List<DriverLocal> found = new ArrayList<DriverLocal>();
        for (DriverLocal dl : all()) {
            // matches() requires the whole name to fit, as LIKE does: "H1%" matches "H1-H2" but
            // not "XH1-H2".
            if (p1.matcher(dl.getDriverName()).matches() || p2.matcher(dl.getDriverName()).matches()) {
                found.add(dl);
            }
        }
        return found;
    }

    /** The pattern of an SQL LIKE expression, in which % stands for any text and _ for one character. */
    private static Pattern like(String expression) {
        StringBuilder regex = new StringBuilder();
        for (char c : (expression == null ? "" : expression).toCharArray()) {
            // Every other character is quoted, so "." or "(" match literally; no LIKE escape is
            // handled, so % and _ are always wildcards. "A_%" becomes a quoted A, then ".", then
            // ".*".
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets "." and ".*" also match line breaks, as LIKE does for any character.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public Set<DriverLocal> findEveryDriverOnServer() {
        // The set keeps map order and drops drivers that DriverLocal.equals treats as duplicates.
        return new LinkedHashSet<DriverLocal>(all());
    }

    @Override
    public Collection<DriverLocal> findDriversByCG(String hwConsistencyGroupName) {
        List<DriverLocal> found = new ArrayList<DriverLocal>();
        for (DriverLocal dl : all()) {
            // Testing the argument first means a null group name finds no driver, even drivers
            // whose own group name is null.
            if (hwConsistencyGroupName != null && hwConsistencyGroupName.equals(dl.getHwConsistencyGroupName())) {
                found.add(dl);
            }
        }
        return found;
    }

    @Override
    public Collection<String> findDriverRolePairsByBox(Collection<String> boxes, String sessionName) {
        Set<String> rolePairs = new LinkedHashSet<String>();
        for (DriverLocal dl : findDriverLocalsBySession(sessionName)) {
            for (String box : boxes) {
                // A plain substring test, so box "DS1" also matches driver names containing
                // "DS10"; the set keeps each sequence name once, in first-seen order.
                if (dl.getDriverName().contains(box)) {
                    rolePairs.add(dl.getSequenceName());
                }
            }
        }
        return rolePairs;
    }

    @Override
    public String findDriverHWCGName(String driverName, String sessionName, String sequenceName) {
        // The identifier takes session, sequence, driver in that order, not this method's
        // parameter order.
        DriverLocal dl = findDriver(new DriverIdentifier(sessionName, sequenceName, driverName));
        return dl == null ? null : dl.getHwConsistencyGroupName();
    }

    @Override
    public String findDriverSecondaryCGName(String driverName, String sessionName, String sequenceName) {
        DriverLocal dl = findDriver(new DriverIdentifier(sessionName, sequenceName, driverName));
        return dl == null ? null : dl.getSecondaryCGName();
    }

    @Override
    public void updateDriverHWCGName(String driverName, String sessionName, String cgName, String sequenceName, DBCmdHandler db)
            throws CSMDBException {
        // Database first: if it throws, the cached group name stays as it was. A driver missing
        // from the cache is changed only in the database.
        SessionDBCmdHandler.updateDriverHWCGName(db, driverName, sessionName, cgName, sequenceName);
        DriverLocal dl = findDriver(new DriverIdentifier(sessionName, sequenceName, driverName));
        if (dl != null) {
            dl.setHwConsistencyGroupName(cgName);
        }
    }

    @Override
    public void updateDriverSecondaryCGName(String driverName, String sessionName, String cgName, String sequenceName, DBCmdHandler db)
            throws CSMDBException {
        SessionDBCmdHandler.updateDriverSecondaryCGName(db, driverName, sessionName, cgName, sequenceName);
        DriverLocal dl = findDriver(new DriverIdentifier(sessionName, sequenceName, driverName));
        if (dl != null) {
            dl.setSecondaryCGName(cgName);
        }
    }

    @Override
    public void updateDriverControl(DriverControl driver) {
        // Opens its own handler and closes it in finally even after a failure; database errors
        // here are logged and not thrown to the caller.
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            updateDriverControl(driver, db);
        } catch (CSMDBException e) {
            Log.exception(this, "updateDriverControl", e);
        } finally {
            try {
                db.close();
            } catch (CSMDBException e) {
                Log.exception(this, "updateDriverControl:close()", e);
            }
        }
    }

    /**
     * Writes the driver's control state, and holds the given control object as the driver's from
     * now on.
     */
    @Override
    public synchronized void updateDriverControl(DriverControl driver, SessionDBCmdHandler db) throws CSMDBException {
        // If the write throws, the cache is left untouched.
        db.updateDriverControl(driver);
        DriverIdentifier id = new DriverIdentifier(driver.getSessionName(), driver.getSequenceName(), driver.getDriverName());
        DriverLocal old = drivers.get(id);
        if (old != null) {
            // Builds a new DriverLocal with only the control replaced, so a DriverLocal taken from
            // an earlier snapshot keeps the previous control. A driver missing from the cache is
            // not added.
            drivers.put(id, new DriverLocal(old.getDriverName(), old.getType(), old.isShadowing(), old.getControlClass(),
                    old.getNumberOfPairs(), driver, old.getSequenceName(), old.getSessionName(), old.isDefined(),
                    old.getTimestamp(), old.isInUse(), old.getHwConsistencyGroupName(), old.getSecondaryCGName(), old.isNew()));
        }
    }

    @Override
    public void insertDriver(DriverLocal driver, SessionDBCmdHandler db) throws CSMDBException {
        // This method is not synchronized; the database insert runs outside the lock and only the
        // map put takes it.
        db.insertDriver(driver);
        insertDriverIntoObjectModel(driver);
    }

    @Override
    public synchronized void insertDriverIntoObjectModel(DriverLocal driver) {
        drivers.put(new DriverIdentifier(driver), driver);
    }

    @Override
    public synchronized void deleteAllDrivers(String sessionName, SessionDBCmdHandler db) throws CSMDBException {
        db.deleteAllDrivers(sessionName);
        // removeIf on the live values view also removes the matching map entries.
        drivers.values().removeIf(dl -> dl.getSessionName().equals(sessionName));
    }

    @Override
    public synchronized void removeDriver(DriverLocal driver, SessionDBCmdHandler db) throws CSMDBException {
        db.deleteDriver(driver.getDriverName(), driver.getSessionName(), driver.getSequenceName());
        // Removes the entry whose identifier equals the one built from the given driver, whichever
        // DriverLocal instance the cache holds.
        drivers.remove(new DriverIdentifier(driver));
    }
}
