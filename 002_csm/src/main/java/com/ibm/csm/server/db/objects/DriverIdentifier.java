/*
 * Identifies a driver by three names (session, sequence and driver) and serves as a value key.
 * equals and hashCode both cover all three names, so instances built from a DriverLocal, a
 * DriverControl or plain strings match whenever the names match. getDriverControl goes the other
 * way: it looks this key up in the repository's driver store and returns the control object of the
 * row it finds.
 */
package com.ibm.csm.server.db.objects;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.session.driver.DriverControl;

/**
 * Names a driver of a session: session, sequence and driver name, the key of REPMGR.DRIVER.
 */
public class DriverIdentifier {

    private final String sessionName;

    private final String sequenceName;

    private final String driverName;

    public DriverIdentifier(String sessionName, String sequenceName, String driverName) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
        this.driverName = driverName;
    }

    public DriverIdentifier(DriverLocal driver) {
        this(driver.getSessionName(), driver.getSequenceName(), driver.getDriverName());
    }

    public DriverIdentifier(DriverControl driver) {
        this(driver.getSessionName(), driver.getSequenceName(), driver.getDriverName());
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * The driver's control object as the repository holds it now, or null when the driver is gone.
     */
    public DriverControl getDriverControl() {
        DriverLocal driver = Repository.driver.findDriver(this);
        // A null from the repository means the driver is no longer known; it is passed on as null
        // rather than thrown.
        return driver == null ? null : driver.getCgInfo();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DriverIdentifier)) {
            return false;
        }
        DriverIdentifier that = (DriverIdentifier) o;
        // Null names are allowed, because equal treats two nulls as equal; an identifier with a
        // null sequence therefore matches another one with a null sequence.
        return equal(sessionName, that.sessionName) && equal(sequenceName, that.sequenceName) && equal(driverName, that.driverName);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashing the joined string keeps hashCode consistent with equals, and null names become
        // the text null, so no exception is thrown. ("a/b","c","d") and ("a","b/c","d") hash
        // alike, which is harmless because equals still compares each name.
        return (sessionName + "/" + sequenceName + "/" + driverName).hashCode();
    }

    @Override
    public String toString() {
        return sessionName + "/" + sequenceName + "/" + driverName;
    }
}
