/*
 * Tests the performance store. Rank samples are written, then queried by rank and time range, and
 * expiry removes the old one. Pool migration samples are queried by pool. A separate test runs a
 * stat tool command whose error output is large. manager() points the database home property at a
 * new temporary directory only while the instance is fetched, then puts the earlier value back.
 */
package com.ibm.storage.ess.ni.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolMigrationSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIRankSampleData;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIMArrayID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.results.NIPoolMigrationSampleDataImpl;
import com.ibm.storage.ess.ni.results.NIRankSampleDataImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rank samples are kept per rank and read back by time range; samples past their retention expire. */
class NIPerformanceDatabaseManagerTest {
    private static final NIESSID BOX = new NIESSID("2107-75NR571");

    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    private static NIPerformanceDatabaseManager manager() throws Exception {
        String home = System.getProperty("db2j.system.home");
        // Set before getInstance so the instance is fetched with the temporary directory as its
        // home.
        System.setProperty("db2j.system.home", Files.createTempDirectory("perf").toString());
        NIPerformanceDatabaseManager manager = NIPerformanceDatabaseManager.getInstance();
        // Clears the property when none was set before, so no value is left behind for other
        // tests.
        if (home == null) {
            System.clearProperty("db2j.system.home");
        } else {
            System.setProperty("db2j.system.home", home);
        }
        return manager;
    }

    @Test
    void rankSamplesAreReadBackByRankAndTimeAndExpire() throws Exception {
        NIPerformanceDatabaseManager manager = manager();
        long now = System.currentTimeMillis();
        // Thirty days back: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which exceeds the int
        // range; the long first factor keeps the product from overflowing.
        long old = now - 30L * 24 * 60 * 60 * 1000;
        NIRankID rank1 = new NIRankID(BOX, 1);
        NIMArrayID marray = new NIMArrayID(BOX, 0);
        // Three samples: two for rank 1 (one 30 days old, one a second old) and one for rank 2; 0
        // is the expected result of the add.
        assertEquals(0, manager.addRankSamples(BOX, new NIRankSampleData[] {
                new NIRankSampleDataImpl(rank1, marray, old, 300), new NIRankSampleDataImpl(rank1, marray, now - 1000, 300),
                new NIRankSampleDataImpl(new NIRankID(BOX, 2), marray, now - 1000, 300) }));
        // From the epoch to now, both rank-1 samples are returned; the rank-2 sample is left out
        // by the rank filter.
        NIConfigQueryResult all = (NIConfigQueryResult) manager.queryRankPerformanceSamples(
                new NIResourceID[] { rank1 }, at(0), at(now))[0];
        assertEquals(2, all.getResourceList().size());
        // The last minute holds only the sample from a second ago.
        assertEquals(1, ((NIConfigQueryResult) manager.queryRankPerformanceSamples(
                new NIResourceID[] { rank1 }, at(now - 60000), at(now))[0]).getResourceList().size());
        manager.removeExpiredSamples(BOX);
        // After expiry only the recent sample remains, so the 30-day-old one was past its
        // retention.
        assertEquals(1, ((NIConfigQueryResult) manager.queryRankPerformanceSamples(
                new NIResourceID[] { rank1 }, at(0), at(now))[0]).getResourceList().size());
    }

    @Test
    void migrationSamplesAreReadBackByPool() throws Exception {
        NIPerformanceDatabaseManager manager = manager();
        long now = System.currentTimeMillis();
        for (int pool = 1; pool <= 2; pool++) {
            // Pools 1 and 2 get capacities of 10 * pool, which is 10 and 20.
            assertEquals(0, manager.addPoolMigrationSamples(BOX, "P" + pool, new NIPoolMigrationSampleData[] {
                    new NIPoolMigrationSampleDataImpl(new NIExtentPoolID(BOX, pool), 1, 10L * pool, now - 1000, 300) }));
        }
        List samples = manager.queryPoolMigrationSamples(new NIExtentPoolID(BOX, 2), at(0), at(now)).getResourceList();
        assertEquals(1, samples.size());
        // 20 shows that the one sample returned is from pool 2.
        assertEquals(20L, ((NIPoolMigrationSampleData) samples.get(0)).getCapacity());
    }

    @Test
    void aStatToolCommandThatWritesMuchToItsErrorStreamEnds() throws Exception {
        File script = Files.createTempFile("stattool", ".sh").toFile();
        script.deleteOnExit();
        // The script writes 200,000 zero bytes to standard error, then "done" to standard output;
        // it needs sh and /dev/zero.
        Files.write(script.toPath(), "head -c 200000 /dev/zero >&2\necho done\n".getBytes());
        StringBuffer out = new StringBuffer();
        // Expects exit status 0 and only the standard output in the buffer, despite the large
        // error output.
        assertEquals(0, NIStatToolProcessUtil.executeCommand("sh " + script, 10000, out));
        assertEquals("done\n", out.toString());
    }
}
