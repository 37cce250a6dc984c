/*
 * Checks both outcomes of waiting on an escrow registered in the outstanding request table. In the
 * first, a deposit made by another thread is returned by issueIou. In the second, a request whose
 * timeout passes ends with NITimeoutServerException. Each test first stores its escrow under a
 * freshly generated request ID with its own timeout, then waits.
 */
package com.ibm.storage.ess.ni.iou;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.storage.ess.ni.agent.sfiserver.common.NIOutstandingRequestTable;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.exception.NITimeoutServerException;
import com.ibm.storage.ess.ni.results.NIResultImpl;

import org.junit.jupiter.api.Test;

/** A requester waits in the escrow of its outstanding request until the answer comes or its time is up. */
class NIEscrowTest {
    @Test
    void theAnswerDepositedByAnotherThreadReachesTheRequester() throws Exception {
        NIEscrow escrow = NIEscrowFactory.getRealIouEscrow(NIConfigResult.class);
        NIOutstandingRequestTable table = NIOutstandingRequestTable.getInstance();
        // A 5000 timeout leaves the depositing thread ample time.
        table.storeOutstandingRequest(table.getNIRequestID().generateRequestID(), escrow, null, 5000L);
        Object answer = new NIResultImpl(true, 0);
        // The deposit may land before or after issueIou begins waiting; either way the test
        // expects the very same object back.
        new Thread(() -> escrow.deposit(answer)).start();
        assertSame(answer, escrow.issueIou());
    }

    @Test
    void aRequestNotAnsweredInItsTimeFailsWithATimeout() {
        NIEscrow escrow = NIEscrowFactory.getRealIouEscrow(NIConfigResult.class);
        NIOutstandingRequestTable table = NIOutstandingRequestTable.getInstance();
        // A 50 timeout, and nothing is ever deposited.
        table.storeOutstandingRequest(table.getNIRequestID().generateRequestID(), escrow, null, 50L);
        assertThrows(NITimeoutServerException.class, escrow::issueIou);
    }
}
