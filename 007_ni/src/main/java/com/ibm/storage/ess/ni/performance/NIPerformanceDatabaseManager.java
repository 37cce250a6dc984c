package com.ibm.storage.ess.ni.performance;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.performance.NIBeaconExtentDistSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolMigrationSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolWorkloadCategorySampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPortSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPortSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIRankSamplesResult;
import com.ibm.storage.ess.ni.application.results.performance.NISystemSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NISystemSamplesResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.io.File;
import java.util.Calendar;

/**
 * DatabaseManager interface to be used by processes. Hides all db manipulation, uses java function calls to perform
 * functions.
 *
 */
public class NIPerformanceDatabaseManager
{
    /**Logger.*/
    private static Logger                     logger         =
                                                                 NILoggerFactory
                                                                .getLogger(NIPerformanceDatabaseManager.class);
    /**Indicates if we are under dual HMC mode. */
    private boolean                           dualConfigured;
    /**Static instance of database manager.*/
    private static NIPerformanceDatabaseManager dbManager;
    /**Constant for ms in a day.*/
    private static final long                 ONE_DAY        = (24L) * (60L) * (60L) * (1000L);
    /** Database manager object. */
    private NIPerformanceDerbyObjectDatabase     dataBase;

    /** Constructor is private so that an external entity cannot access it.
     *  <br/>
     *  <b>Comments:</b><br/>
     *  <li/> Instantiates and opens the performance database.
     */
    private NIPerformanceDatabaseManager()
    {
        logger.debug_general("Starting performance database");
        // Read once, when the singleton is built. Later changes to the HMC configuration are not
        // seen by this instance.
        dualConfigured = NISecurityUtil.dualHMCsConfigured();
        this.dataBase = new NIPerformanceDerbyObjectDatabase();
        // The result of openDatabase is dropped, so getInstance returns a manager even when the
        // open failed.
        this.openDatabase();
    }
    /**
     * Returns the singleton instance of this class.
     * @return - singleton instance of NIPerformanceDatabaseManager
     */
    public static synchronized NIPerformanceDatabaseManager getInstance()
    {
        // Synchronized so only one manager is built even if the first calls race. Because
        // construction opens the database under the class lock, other callers block until the open
        // finishes.
        if (dbManager == null)
        {
            dbManager = new NIPerformanceDatabaseManager();
        }
        return dbManager;
    }

    /** Opens a connection to the databse.
     *
     * @return true if the open was successfull, false otherwise.
     */
    private boolean openDatabase()
    {
        // Migration runs on every open, before the connection is made, so open() sees the data
        // after any move between these two directories.
        this.dataBase.migrateDB("/extra/var/essni/db2j_system/", "/perf/db2j_system/");
        logger.debug_general("Opening performance samples database");
        boolean open;
        // The open status is only logged and returned. The caller in the constructor ignores it.
        open = this.dataBase.open();
        logger.debug_general("Performance samples database opened: " + open);
        return open;
    }

    /**
     * Closes connection to the databse.
     */
    public void closeDatabase()
    {
        logger.debug_general("Closing performance samples database");
        // dbManager is not cleared, so getInstance later returns this same closed manager rather
        // than a new one.
        this.dataBase.close();
    }

    /**
     * Prepares all tables for dataCollection for given ESSNI server.
     * @param niessid - the ESSNI server for the current server.
     * @return - true if sucessfull, false otherwise.
     */
    public boolean prepareTables(NIESSID niessid)
    {
       return this.dataBase.prepareTables(niessid);
    }

    /**
     * Prepare all tables for dataCollection exclusive to easyTier by the specified server.
     * @param niessid - server to prepare the tables.
     * @return - boolean indicating if the tables were created correctly.
     */
    public boolean prepareEasyTierDataTables(NIESSID niessid)
    {
        return this.dataBase.prepareEasyTierDataTables(niessid);
    }
    /**
     *
     * @param niessid - server to prepare tables
     * @param poolName - Id of the pool which the tables will be associated/prepared
     * @return - true if succesfully created.
     */
    public boolean prepareEasyTierDataMigrationTables(NIESSID niessid, String poolName)
    {
        // poolName picks one per-pool table set. The same niessid and poolName must be passed to
        // getPoolDataMigrationTableName and addPoolMigrationSamples to reach these tables.
        return this.dataBase.prepareEasyTierDataMigrationTables(niessid, poolName);
    }
    /**
     *
     * @param niessid - server to prepare tables
     * @param poolName - Id of the pool which the tables will be associated/prepared
     * @return - name of volume migration table
     */
    public String getPoolDataMigrationTableName(NIESSID niessid, String poolName)
    {
        return this.dataBase.getPoolDataMigrationTableName(niessid, poolName);
    }

    /**
     * Adds a set of pool samples to the appropriate DB tables.
     * @param niessid - the ESSNI server for the current server.
     * @param datas - the set of pool samples to be added.
     * @return - integer with DB response code.
     */
    public int addPoolSamples(NIESSID niessid, NIPoolSampleData[] datas)
    {
        // The database's response code is passed back unchanged. This manager adds no checks on
        // niessid or datas.
        return dataBase.insertPoolSamples(niessid, datas);
    }

    /**
     * Adds a set of port samples to the appropriate DB tables.
     * @param niessid - the ESSNI server for the current server.
     * @param datas - the set of port samples to be added.
     * @return - integer with DB response code.
     */
    public int addPortSamples(NIESSID niessid, NIPortSampleData[] datas)
    {
        return dataBase.insertPortSamples(niessid, datas);
    }

    /**
     * Adds a set of system samples to the appropriate DB tables.
     * @param niessid - the ESSNI server for the current server.
     * @param datas - the set of system samples to be added.
     * @return - integer with DB response code.
     */
    public int addSystemSamples(NIESSID niessid, NISystemSampleData[] datas)
    {
        return dataBase.insertSystemSamples(niessid, datas);
    }


    /**
     * Adds a set of Rank samples to the appropriate DB tables.
     * @param niessid - the ESSNI server for the current server.
     * @param datas - the set of rank samples to be added.
     * @return - integer with DB response code.
     */
    public int addRankSamples(NIESSID niessid, NIRankSampleData[] datas)
    {
        return dataBase.insertRankSamples(niessid, datas);
    }

    /**
     * @param niessid - ESSNI server for current server
     * @param datas - the set of pool workload categorization samples to be added.
     * @return the result of data insertion to DerbyDB
     */
    public int addPoolWorkloadCategorySamples(NIESSID niessid, NIPoolWorkloadCategorySampleData[] datas)
    {
        return dataBase.insertPoolWorkloadCategorySamples(niessid, datas);
    }

    /**
     * @param niessid - server which is located the tables.
     * @param poolId - ID of the pool where the samples are coming from.
     * @param datas - samples to be inserted into the database.
     * @return - result of inserting the samples into the database.
     */
    public int addPoolMigrationSamples(NIESSID niessid, String poolId, NIPoolMigrationSampleData[] datas)
    {
        return dataBase.insertPoolMigrationSamples(niessid, poolId, datas);
    }

    /**
     * @param niessid - server which performed the migration.
     * @param datas - collection of migration data to be added.
     * @return - result of inserting the samples into the database.
     */
    public int addVolumeCapAllocationSamples(NIESSID niessid, NIBeaconExtentDistSampleData[] datas)
    {
        return dataBase.insertVolumeCapAllocationSamples(niessid, datas);
    }

    /**
     * @param pEssid - server where data migration took place.
     * @param migrationTime - amount of time on milliseconds occur for the data migration.
     * @param poolFacilityId - Facility ID of the pool which migration took place.
     * @return result of inserting new value into the database.
     */
    public int addPoolMigrationTime(NIESSID pEssid, long migrationTime, int poolFacilityId)
    {
        return dataBase.insertPoolMigrationTime(pEssid, migrationTime, poolFacilityId);
    }
    /**
     * Queries the DB for system samples for a given time range.
     * @param niessid - the ESSNI server for the current server.
     * @param startTime - the start of the time range for the query.
     * @param endTime - the end of the time range for the query.
     * @return - the requested samples.
     */
    public NISystemSamplesResult querySystemPerformanceSamples(NIESSID niessid, Calendar startTime,
                                                             Calendar endTime)
    {
        return dataBase.querySystemPerformanceSamples(niessid, startTime, endTime);
    }
    /**
    * Queries the DB for Pool samples for the given pools and time range.
    * @param ids - the pools requested to show samples.
    * @param startTime - the start of the time range for the query.
    * @param endTime - the end of the time range for the query.
    * @return - the requested samples.
    */
    public NIPoolSamplesResult[] queryPoolPerformanceSamples(NIExtentPoolID[] ids, Calendar startTime,
                                                           Calendar endTime)
    {
        return dataBase.queryPoolPerformanceSamples(ids, startTime, endTime);
    }
    /**
     * Queries the DB for Port samples for the given ports and time range.
     * @param ids - the ports requested to show samples.
     * @param startTime - the start of the time range for the query.
     * @param endTime - the end of the time range for the query.
     * @return - the requested samples.
     */
    public NIPortSamplesResult[] queryPortPerformanceSamples(NIIOPortID[] ids, Calendar startTime,
                                                           Calendar endTime)
    {
        return dataBase.queryPortPerformanceSamples(ids, startTime, endTime);
    }

    /**
     * Method to invoke to export all performance data within the table structure to the default directory.
     * @param essni - Server which pe is running the instance
     * @return an <code>int</code> value with the result of the export, 0 on success.
     */
    public synchronized int exportPerformanceSamples(NIESSID essni)
    {
        // Stale export files are deleted first. If any of them cannot be deleted, nothing is
        // exported and 2 is returned. Synchronized so two exports on this manager cannot
        // interleave deleting and writing the same files.
        if (!removeExportedFiles(essni))
        {
            return 2;
        }
        // result starts at 0, so the first export always runs. Each later export runs only while
        // every earlier one returned 0, in the order system, port, rank, pool.
        int result = 0;
        if (result == 0)
        {
            result = this.dataBase.exportSystemPerformanceSamples(essni);
        }
        if (result == 0)
        {
            result = this.dataBase.exportPortPerformanceSamples(essni);
        }
        if (result == 0)
        {
            result = this.dataBase.exportRankPerformanceSamples(essni);
        }
        if (result == 0)
        {
            result = this.dataBase.exportPoolPerformanceSamples(essni);
        }
        // On the first non-zero code, all four files are deleted so no partial export is left. The
        // cleanup's own result is ignored, and the failing export's code is returned.
        if (result != 0)
        {
            removeExportedFiles(essni);
        }
        return result;
    }
    /**
     * Removes all exported files to the directory.
     * @param essni Server which is running the PerformanceDatabaseManagrr.
     * @return TRUE if remove all files, false otherwise.
     */
    private boolean removeExportedFiles(NIESSID essni)
    {
        // Stops at the first file that cannot be deleted, so the files after it stay on disk. Each
        // name is a fixed prefix under /extra/var/essni followed by the serial number that
        // getSerialNumber derives from essni.
        boolean success = true;
        if (success)
        {
            success = removeExportedFileByName("/extra/var/essni/F_SYSTEM_PERF_SAMPLES_"
                    + NIPerformanceDerbyObjectDatabase.getSerialNumber(essni));
        }
        if (success)
        {
            success = removeExportedFileByName("/extra/var/essni/F_PORT_PERF_SAMPLES_"
                    + NIPerformanceDerbyObjectDatabase.getSerialNumber(essni));
        }
        if (success)
        {
            success = removeExportedFileByName("/extra/var/essni/F_RANK_PERF_SAMPLES_"
                    + NIPerformanceDerbyObjectDatabase.getSerialNumber(essni));
        }
        if (success)
        {
            success = removeExportedFileByName("/extra/var/essni/F_POOL_PERF_SAMPLES_"
                    + NIPerformanceDerbyObjectDatabase.getSerialNumber(essni));
        }
        return success;
    }
    /**
     * Removes the file given by parameter.
     * @param fileName - String with the file name to be deleted.
     * @return true if file is removed, false otherwise.
     */
    private boolean removeExportedFileByName(String fileName)
    {
        // A file that does not exist counts as removed. Only a failed delete of an existing file
        // returns false and is logged.
        boolean removed = true;
        File file = new File(fileName);
        if (file.exists())
        {
            removed = file.delete();
        }
        if (!removed)
        {
            logger.error("Failed to remove exported file: " + fileName);
        }
        return removed;
    }

    /**
     * Queries the DB for Rank samples for the given ranks and time range.
     * @param ids - the ranks requested to show samples.
     * @param startTime - the start of the time range for the query.
     * @param endTime - the end of the time range for the query.
     * @return - the requested samples.
     */
    public NIRankSamplesResult[] queryRankPerformanceSamples(NIResourceID[] ids, Calendar startTime, Calendar endTime)
    {
        return dataBase.queryRankPerformanceSamples(ids, startTime, endTime);
    }
    /**
     * @param iD - pool ID
     * @param startTime - Calendar with the start time range of the samples.
     * @param endTime - Calendar with the end time range of the samples.
     * @return <code>NIConfigQueryResult</code> with the samples found.
     */
    public NIConfigQueryResult queryPoolWorkLoadCategorizationSamples(NIExtentPoolID iD,
            Calendar startTime, Calendar endTime)
    {
        return this.dataBase.queryPoolWorkLoadCategorySamples(iD, startTime, endTime);
    }
    /**
     * @param iD - pool ID
     * @param startTime - Calendar with the start time range of the samples.
     * @param endTime - Calendar with the end time range of the samples.
     * @return <code>NIConfigQueryResult</code> with the samples found.
     */
    public NIConfigQueryResult queryPoolMigrationSamples(NIExtentPoolID iD, Calendar startTime, Calendar endTime)
    {
        return this.dataBase.queryPoolMigrationSamples(iD, startTime, endTime);
    }
    /**
     * @param ids - volumes ID involved in the migration.
     * @param startTime - Calendar with the start time range of the samples.
     * @param endTime - Calendar with the end time range of the samples.
     * @return <code>NIConfigQueryResult</code> with the samples found.
     */
    public NIConfigQueryResult queryVolumeTierCapacitySamples(NIVolumeID[] ids, Calendar startTime, Calendar endTime)
    {
        return this.dataBase.queryVolumeTierCapacitySamples(ids, startTime, endTime);
    }
    /**
     * @param iD - pool ID involved in the migration.
     * @return <code>NIConfigQueryResult</code> with the amount of time in milliseconds for the migration.
     */
    public NIConfigQueryResult queryPoolMigrationTime(NIExtentPoolID iD)
    {
        return this.dataBase.queryPoolMigrationTime(iD);
    }
    /**
     * Removes the expired samples from the database.
     * @param pEssid - Server which runs the current database
     */
    public void removeExpiredSamples(NIESSID pEssid)
    {
        // Which samples count as expired is decided by the database object. This call only
        // forwards the server ID.
        this.dataBase.removeExpiredSamples(pEssid);
    }
    /**
     * Removes the expired Easy Tier samples from the database.
     * @param pEssid - Server which runs the current database
     */
    public void removeEasyTierExpiredSamples(NIESSID pEssid)
    {
        this.dataBase.removeEasyTierExpiredSamples(pEssid);
    }
}
