/*
 * Keeps performance and Easy Tier samples as serialized objects in one Derby table, T_PERF_SAMPLE.
 * Each row holds the image's serial number, a kind string, an optional resource key, a time in
 * milliseconds and the sample bytes. Every insert method passes its kind constant to insert, and
 * every query method wraps the list from query in a result marked true with code 0. The export
 * methods write the query output to text files, and the two remove methods delete rows older than
 * the retention window. insert, query and remove are synchronized on this object and share the
 * inherited connection; while it is null, inserts give 1, queries give an empty list and removals
 * do nothing.
 */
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
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPoolSamplesResultImpl;
import com.ibm.storage.ess.ni.results.NIPortSamplesResultImpl;
import com.ibm.storage.ess.ni.results.NIRankSamplesResultImpl;
import com.ibm.storage.ess.ni.results.NISampleDataImpl;
import com.ibm.storage.ess.ni.results.NISystemSamplesResultImpl;
import com.ibm.storage.ess.ni.util.NIDerbyDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The performance and Easy Tier samples of the storage images in a Derby database: each sample is
 * kept as its serialized object with the image's serial number, its kind, the resource it was
 * taken of (where the sample names it: the rank, the pool of a migration sample, the facility of
 * a migration time) and its time. Samples older than RETENTION_DAYS expire.
 */
public class NIPerformanceDerbyObjectDatabase extends NIDerbyDatabase {
    /**
     * Storage, query and export failures are logged here and turned into return codes or empty
     * lists, never thrown to callers.
     */
    private static final Logger logger = NILoggerFactory.getLogger(NIPerformanceDerbyObjectDatabase.class);

    /**
     * The retention window works out to 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms before now.
     */
    static final int RETENTION_DAYS = 7;
    /**
     * These kind strings go into KIND, a VARCHAR(16) column, so each must fit in 16 characters;
     * the longest, VOLUME_CAPACITY, has 15.
     */
    static final String SYSTEM = "SYSTEM";
    static final String PORT = "PORT";
    static final String RANK = "RANK";
    static final String POOL = "POOL";
    static final String POOL_WORKLOAD = "POOL_WORKLOAD";
    static final String POOL_MIGRATION = "POOL_MIGRATION";
    static final String VOLUME_CAPACITY = "VOLUME_CAPACITY";
    static final String MIGRATION_TIME = "MIGRATION_TIME";
    /**
     * The export file name is this prefix, the file stem and the serial number joined with nothing
     * between them, so the trailing slash is required.
     */
    private static final String EXPORT_DIR = "/extra/var/essni/";

    /**
     * The path comes from the db2j.system.home system property, or /perf/db2j_system when it is
     * unset, with /NIPerformanceSamples appended.
     */
    protected String getDBFullName() {
        return System.getProperty("db2j.system.home", "/perf/db2j_system") + "/NIPerformanceSamples";
    }

    /**
     * The index covers ESS, KIND and TIMETAG, which are the columns that query and remove filter
     * on; RESOURCE is not indexed. If the table already exists, Derby rejects the CREATE and the
     * SQLException reaches the caller, and the finally block still closes the statement.
     */
    protected void setup() throws SQLException {
        Statement statement = connection.createStatement();
        try {
            statement.execute("CREATE TABLE T_PERF_SAMPLE(ESS VARCHAR(32), KIND VARCHAR(16), RESOURCE VARCHAR(64), "
                    + "TIMETAG BIGINT, DATA BLOB)");
            statement.execute("CREATE INDEX I_PERF_SAMPLE ON T_PERF_SAMPLE (ESS, KIND, TIMETAG)");
        } finally {
            statement.close();
        }
    }

    /** The serial number of the storage image, which names its export files. */
    public static String getSerialNumber(NIESSID ess) {
        // This value fills the ESS column on every insert, query and delete, and it is the suffix
        // of the export file names.
        return ess.getSequence();
    }

    /** The samples of every image are in the one table. */
    public boolean prepareTables(NIESSID ess) {
        // All images share one table, so nothing is created here; the result is true only while a
        // connection is open.
        return connection != null;
    }

    public boolean prepareEasyTierDataTables(NIESSID ess) {
        return connection != null;
    }

    public boolean prepareEasyTierDataMigrationTables(NIESSID ess, String poolName) {
        return connection != null;
    }

    /** The name under which the migration samples of the pool are kept. */
    public String getPoolDataMigrationTableName(NIESSID ess, String poolName) {
        // Builds a name only and creates no table; for a pool named P1 it gives
        // POOL_MIGRATION_<serial>_P1.
        return POOL_MIGRATION + "_" + getSerialNumber(ess) + "_" + poolName;
    }

    /**
     * A NISampleDataImpl supplies its own time. Any other object, such as the Long stored by
     * insertPoolMigrationTime, is stamped with the clock at the moment of insert.
     */
    private static long time(Object sample) {
        return sample instanceof NISampleDataImpl ? ((NISampleDataImpl) sample).getTime() : System.currentTimeMillis();
    }

    /** Stores the samples; gives 0, or 1 when they could not be stored. */
    private synchronized int insert(NIESSID ess, String kind, String resource, Object[] samples) {
        if (connection == null) {
            return 1;
        }
        try {
            // One prepared statement is reused for every sample. The commit comes only after the
            // whole loop, so an exception partway through skips the commit and returns 1.
            PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO T_PERF_SAMPLE(ESS, KIND, RESOURCE, TIMETAG, DATA) VALUES (?, ?, ?, ?, ?)");
            try {
                for (int i = 0; i < samples.length; i++) {
                    // Each sample gets its own stream, so each blob can be read back alone; close
                    // flushes the stream before toByteArray is called.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bytes);
                    out.writeObject(samples[i]);
                    out.close();
                    insert.setString(1, getSerialNumber(ess));
                    insert.setString(2, kind);
                    // An explicit resource takes precedence. Otherwise a rank sample is keyed by
                    // its rank number, so rank 5 is stored as "5", which is the key that
                    // queryRankPerformanceSamples filters on. All other samples get an empty
                    // string.
                    insert.setString(3, resource != null ? resource
                            : samples[i] instanceof NIRankSampleData ? Integer.toString(((NIRankSampleData) samples[i]).getRankNumber()) : "");
                    insert.setLong(4, time(samples[i]));
                    insert.setBytes(5, bytes.toByteArray());
                    insert.executeUpdate();
                }
            } finally {
                insert.close();
            }
            connection.commit();
            return 0;
        } catch (SQLException | IOException e) {
            logger.throwable(e);
            return 1;
        }
    }

    /** The samples of the kind (of the resource, unless null) in the time range, oldest first. */
    private synchronized List query(NIESSID ess, String kind, String resource, Calendar start, Calendar end) {
        // The method never returns null. On an error it logs and returns whatever rows were read
        // before the failure.
        List samples = new ArrayList();
        if (connection == null) {
            return samples;
        }
        try {
            // The RESOURCE clause and its fifth parameter are added together only when resource is
            // non-null. Both time bounds are inclusive.
            PreparedStatement query = connection.prepareStatement("SELECT DATA FROM T_PERF_SAMPLE WHERE ESS = ? AND KIND = ? "
                    + "AND TIMETAG >= ? AND TIMETAG <= ?" + (resource == null ? "" : " AND RESOURCE = ?") + " ORDER BY TIMETAG");
            try {
                query.setString(1, getSerialNumber(ess));
                query.setString(2, kind);
                // A null start becomes 0 and a null end becomes Long.MAX_VALUE, so a null bound
                // leaves that side of the range open.
                query.setLong(3, start == null ? 0 : start.getTimeInMillis());
                query.setLong(4, end == null ? Long.MAX_VALUE : end.getTimeInMillis());
                if (resource != null) {
                    query.setString(5, resource);
                }
                ResultSet rows = query.executeQuery();
                while (rows.next()) {
                    // Each blob is deserialized on its own. A class missing from the classpath
                    // raises ClassNotFoundException, which ends the read at that row.
                    samples.add(new ObjectInputStream(new ByteArrayInputStream(rows.getBytes(1))).readObject());
                }
            } finally {
                query.close();
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            logger.throwable(e);
        }
        return samples;
    }

    public int insertPoolSamples(NIESSID ess, NIPoolSampleData[] datas) {
        return insert(ess, POOL, null, datas);
    }

    public int insertPortSamples(NIESSID ess, NIPortSampleData[] datas) {
        return insert(ess, PORT, null, datas);
    }

    public int insertSystemSamples(NIESSID ess, NISystemSampleData[] datas) {
        return insert(ess, SYSTEM, null, datas);
    }

    public int insertRankSamples(NIESSID ess, NIRankSampleData[] datas) {
        return insert(ess, RANK, null, datas);
    }

    public int insertPoolWorkloadCategorySamples(NIESSID ess, NIPoolWorkloadCategorySampleData[] datas) {
        return insert(ess, POOL_WORKLOAD, null, datas);
    }

    /**
     * The pool ID is stored as RESOURCE, so queries that filter on it keep the migration samples
     * of different pools apart.
     */
    public int insertPoolMigrationSamples(NIESSID ess, String poolId, NIPoolMigrationSampleData[] datas) {
        return insert(ess, POOL_MIGRATION, poolId, datas);
    }

    public int insertVolumeCapAllocationSamples(NIESSID ess, NIBeaconExtentDistSampleData[] datas) {
        return insert(ess, VOLUME_CAPACITY, null, datas);
    }

    /**
     * The facility ID becomes the resource key. The migration time is stored as a boxed Long, and
     * since it is not a NISampleDataImpl, TIMETAG records the time of insert rather than
     * migrationTime.
     */
    public int insertPoolMigrationTime(NIESSID ess, long migrationTime, int poolFacilityId) {
        return insert(ess, MIGRATION_TIME, Integer.toString(poolFacilityId), new Object[] { Long.valueOf(migrationTime) });
    }

    public NISystemSamplesResult querySystemPerformanceSamples(NIESSID ess, Calendar start, Calendar end) {
        return new NISystemSamplesResultImpl(query(ess, SYSTEM, null, start, end), true, 0);
    }

    public NIPoolSamplesResult[] queryPoolPerformanceSamples(NIExtentPoolID[] ids, Calendar start, Calendar end) {
        // An empty ID array gives an empty result array. Otherwise the result is one element
        // holding every POOL sample of the first ID's image, whichever pools the IDs name.
        return ids.length == 0 ? new NIPoolSamplesResult[0]
                : new NIPoolSamplesResult[] { new NIPoolSamplesResultImpl(query(ids[0].getESS(), POOL, null, start, end), true, 0) };
    }

    public NIPortSamplesResult[] queryPortPerformanceSamples(NIIOPortID[] ids, Calendar start, Calendar end) {
        return ids.length == 0 ? new NIPortSamplesResult[0]
                : new NIPortSamplesResult[] { new NIPortSamplesResultImpl(query(ids[0].getESS(), PORT, null, start, end), true, 0) };
    }

    /** The samples of each rank, one result a rank. */
    public NIRankSamplesResult[] queryRankPerformanceSamples(NIResourceID[] ids, Calendar start, Calendar end) {
        NIRankSamplesResult[] results = new NIRankSamplesResult[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // The rank number as a string matches the key that insert writes for rank samples. An
            // ID that is not a NIRankID gives null, so that result holds the samples of every
            // rank.
            String rank = ids[i] instanceof NIRankID ? Integer.toString(((NIRankID) ids[i]).getRankNumber()) : null;
            results[i] = new NIRankSamplesResultImpl(query(ids[i].getESS(), RANK, rank, start, end), true, 0);
        }
        return results;
    }

    public NIConfigQueryResult queryPoolWorkLoadCategorySamples(NIExtentPoolID id, Calendar start, Calendar end) {
        return new NIConfigQueryResultImpl(query(id.getESS(), POOL_WORKLOAD, null, start, end), true, 0);
    }

    public NIConfigQueryResult queryPoolMigrationSamples(NIExtentPoolID id, Calendar start, Calendar end) {
        // The key is "P" followed by the pool number, so pool 3 gives "P3" and matches rows whose
        // pool ID was stored as "P3".
        return new NIConfigQueryResultImpl(query(id.getESS(), POOL_MIGRATION, "P" + id.getExtentPoolNumber(), start, end), true, 0);
    }

    public NIConfigQueryResult queryVolumeTierCapacitySamples(NIVolumeID[] ids, Calendar start, Calendar end) {
        // An empty ID array gives an empty list without touching the database; otherwise only the
        // first ID's image is queried.
        return new NIConfigQueryResultImpl(ids.length == 0 ? new ArrayList()
                : query(ids[0].getESS(), VOLUME_CAPACITY, null, start, end), true, 0);
    }

    public NIConfigQueryResult queryPoolMigrationTime(NIExtentPoolID id) {
        // Both bounds are null and no resource is given, so the result holds every MIGRATION_TIME
        // row of the image, of any facility and any time.
        return new NIConfigQueryResultImpl(query(id.getESS(), MIGRATION_TIME, null, null, null), true, 0);
    }

    /** Writes the samples of the kind, one line each, to the export file of the image; 0, or 1 on failure. */
    private int export(NIESSID ess, String kind, String file) {
        // For example, exportSystemPerformanceSamples writes EXPORT_DIR + F_SYSTEM_PERF_SAMPLES_ +
        // serial, and FileWriter replaces any earlier file of that name.
        try (PrintWriter out = new PrintWriter(new FileWriter(EXPORT_DIR + file + getSerialNumber(ess)))) {
            // Every stored sample of the kind is written, one toString line each. A query error
            // yields an empty list, which leaves an empty file that still returns 0.
            for (Object sample : query(ess, kind, null, null, null)) {
                out.println(sample);
            }
            // PrintWriter does not throw write errors; checkError flushes the writer and reports
            // whether any error occurred.
            return out.checkError() ? 1 : 0;
        } catch (IOException e) {
            logger.throwable(e);
            return 1;
        }
    }

    public int exportSystemPerformanceSamples(NIESSID ess) {
        return export(ess, SYSTEM, "F_SYSTEM_PERF_SAMPLES_");
    }

    public int exportPortPerformanceSamples(NIESSID ess) {
        return export(ess, PORT, "F_PORT_PERF_SAMPLES_");
    }

    public int exportRankPerformanceSamples(NIESSID ess) {
        return export(ess, RANK, "F_RANK_PERF_SAMPLES_");
    }

    public int exportPoolPerformanceSamples(NIESSID ess) {
        return export(ess, POOL, "F_POOL_PERF_SAMPLES_");
    }

    private synchronized void remove(NIESSID ess, String[] kinds) {
        if (connection == null) {
            return;
        }
        try {
            PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM T_PERF_SAMPLE WHERE ESS = ? AND KIND = ? AND TIMETAG < ?");
            try {
                for (int i = 0; i < kinds.length; i++) {
                    delete.setString(1, getSerialNumber(ess));
                    delete.setString(2, kinds[i]);
                    // The cutoff is recomputed for each kind. The 24L makes the product long: 7 *
                    // 24 * 60 * 60 * 1000 = 604,800,000 ms. Rows strictly older than the cutoff
                    // are deleted.
                    delete.setLong(3, System.currentTimeMillis() - RETENTION_DAYS * 24L * 60 * 60 * 1000);
                    delete.executeUpdate();
                }
            } finally {
                delete.close();
            }
            connection.commit();
        } catch (SQLException e) {
            logger.throwable(e);
        }
    }

    /**
     * Removes expired rows of the four performance kinds.
     */
    public void removeExpiredSamples(NIESSID ess) {
        remove(ess, new String[] { SYSTEM, PORT, RANK, POOL });
    }

    /**
     * Removes expired rows of the four Easy Tier kinds.
     */
    public void removeEasyTierExpiredSamples(NIESSID ess) {
        remove(ess, new String[] { POOL_WORKLOAD, POOL_MIGRATION, VOLUME_CAPACITY, MIGRATION_TIME });
    }
}
