package com.ibm.csm.server.cache;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.driver.DriverControl;

import java.util.Collection;
import java.util.Set;

/**
 * The drivers (consistency groups of pairs) of all sessions, kept in memory in step with the
 * REPMGR.DRIVER table.
 */
public interface IDriverRepository {

    /** Loads every driver of the database. */
    void initialize();

    DriverLocal findDriver(DriverIdentifier driver);

    Collection<DriverLocal> findDriversBySequence(String sequenceName, String sessionName);

    Collection<String> findDriverNamesBySequence(String sequenceName, String sessionName);

    Collection<DriverLocal> findDriverLocalsBySession(String sessionName);

    Collection<DriverLocal> findAllDriversByControlClass(String controlClass);

    /** The drivers whose names match either pattern (% stands for any text). */
    Collection<DriverLocal> findAllDrivers(String namePattern1, String namePattern2);

    Set<DriverLocal> findEveryDriverOnServer();

    Collection<DriverLocal> findDriversByCG(String hwConsistencyGroupName);

    /** The role pairs (sequences) of the session's drivers whose names name one of the boxes. */
    Collection<String> findDriverRolePairsByBox(Collection<String> boxes, String sessionName);

    String findDriverHWCGName(String driverName, String sessionName, String sequenceName);

    String findDriverSecondaryCGName(String driverName, String sessionName, String sequenceName);

    void updateDriverHWCGName(String driverName, String sessionName, String cgName, String sequenceName, DBCmdHandler db)
            throws CSMDBException;

    void updateDriverSecondaryCGName(String driverName, String sessionName, String cgName, String sequenceName, DBCmdHandler db)
            throws CSMDBException;

    void updateDriverControl(DriverControl driver);

    void updateDriverControl(DriverControl driver, SessionDBCmdHandler db) throws CSMDBException;

    void insertDriver(DriverLocal driver, SessionDBCmdHandler db) throws CSMDBException;

    void deleteAllDrivers(String sessionName, SessionDBCmdHandler db) throws CSMDBException;

    /** Deletes the driver's row in the handler's transaction and forgets it. */
    void removeDriver(DriverLocal driver, SessionDBCmdHandler db) throws CSMDBException;

    /** Puts the driver (back) into memory only. */
    void insertDriverIntoObjectModel(DriverLocal driver);
}
