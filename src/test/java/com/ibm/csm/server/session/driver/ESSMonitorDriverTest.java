/*
 * Starts the server, stores one Defined pair whose volumes sit on a box the server does not know,
 * and starts the monitor driver on it. The start must report IWNR2122E and leave the stored pair
 * Defined. The pair is deleted in finally so other tests do not find it.
 */
package com.ibm.csm.server.session.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;

import org.junit.jupiter.api.Test;

class ESSMonitorDriverTest {

	@Test
	void aWriteMonitorThatTheBoxDoesNotStartLeavesThePairDefined() throws Exception {
		TestServer.start();
		// the server knows no box 2107.NOBOX01: the start of its volume's write monitor fails
		PairLocal pair = new PairLocal("DS8000:2107.NOBOX01:VOL:1000", "DS8000:2107.NOBOX01:VOL:1001", "DRV1", "monfail", "H1");
		pair.setState("Defined");
		pair.setTimestamp("");
		pair.setLastResult(new CmdResult("IWNR2023I", new String[0]));
		// The pair is stored before the driver is built, because the driver works on pairs it
		// finds in the repository.
		Repository.pair.insertPair(pair);
		try {
			CmdResult[] results = new ESSMonitorDriver("DRV1", "monfail", "H1").start(new CmdFlags(new CmdFlagOption[0]), "");

			assertEquals("IWNR2122E", results[0].getMsgKey());
			// The pair is read back by source, target and session, proving that the failed start
			// did not change its state.
			assertEquals("Defined", Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), "monfail").getState());
		} finally {
			Repository.pair.deletePair("monfail", pair.getSourceID(), pair.getTargetID());
		}
	}
}
