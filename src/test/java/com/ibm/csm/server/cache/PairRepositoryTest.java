/*
 * Runs PairRepository over a fresh embedded Derby database in a temporary directory. The schema is
 * created, DBService is pointed at it, and the secondary thread pool is created before
 * initialize(). The test inserts two pairs of one session and sequence and checks that state and
 * copy-mode changes show on the same object findPair returns. It then checks that deleting a pair
 * updates both the volume-to-session lookup and the sequence listing.
 */
package com.ibm.csm.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.schema.DatabaseManager;
import com.ibm.csm.util.thread.ThreadService;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PairRepositoryTest {

    @TempDir
    Path dir;

    /**
     * Builds a Defined pair in session S1 on sequence H1-H2, with an empty timestamp and a last
     * result, so the two test pairs differ only in their volumes.
     */
    private static PairLocal pair(String source, String target) {
        PairLocal pair = new PairLocal(source, target, "DRV1", "S1", "H1-H2");
        pair.setState("Defined");
        pair.setTimestamp("");
        pair.setLastResult(new CmdResult("IWNR2023I", new String[0]));
        return pair;
    }

    @Test
    void pairsAreWrittenThroughAndEachIsKeptAsOneObjectWithItsMemoryOnlyValues() throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(dir.resolve("csmdb").toString());
        ds.setCreateDatabase("create");
        try (Connection conn = ds.getConnection()) {
            DatabaseManager.upgradeSchema(conn);
        }
        // Must come before the repository is created and initialized, so that all its reads and
        // writes go to this database.
        DBService.overrideDatasource(ds);
        // the server's pool that reads the capacities of the volumes of pairs read
        ThreadService.createThreadService(CSM.CSM_SERVER_SECONDARY_THREAD_POOL_NAME, null);

        PairRepository repository = new PairRepository();
        repository.initialize();
        PairLocal added = pair("DS8000:BOX1:VOL:0001", "DS8000:BOX2:VOL:0001");
        repository.insertPair(added);
        repository.insertPair(pair("DS8000:BOX1:VOL:0002", "DS8000:BOX2:VOL:0002"));

        // a volume tells the sessions it is in; the state written is the state read back
        assertEquals(Arrays.asList("S1"), repository.getListOfSessionsForVolume("DS8000:BOX2:VOL:0001"));
        repository.updatePairState(added, "Preparing");
        repository.addCopyModeToPairs(Arrays.asList(added), 11);
        Collection<PairLocal> read = repository.findPairsBySequence("H1-H2", "S1");
        assertEquals(2, read.size());
        PairLocal again = repository.findPair("DS8000:BOX1:VOL:0001", "DS8000:BOX2:VOL:0001", "S1");
        // assertSame rather than assertEquals: the repository hands back the very instance it was
        // given, which is why the copy mode set on added is visible here.
        assertSame(added, again);
        assertEquals("Preparing", again.getState());
        assertTrue(again.hasCopyMode(11));
        // Only added was moved to Preparing, and index 0 of the per-state counts is expected to
        // hold that single pair.
        assertEquals(1, repository.findSequencePairStateCount("S1", "H1-H2")[0].getNumVolsInState());

        // removing a pair frees its volumes, in memory and in the database
        repository.deletePair("S1", "DS8000:BOX1:VOL:0001", "DS8000:BOX2:VOL:0001");
        // The deleted pair's target volume no longer lists S1, and the sequence keeps only the
        // second pair.
        assertTrue(repository.getListOfSessionsForVolume("DS8000:BOX2:VOL:0001").isEmpty());
        assertEquals(1, repository.findPairsBySequence("H1-H2", "S1").size());
    }
}
