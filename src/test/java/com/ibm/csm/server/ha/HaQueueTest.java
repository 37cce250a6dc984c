/*
 * Checks the order in which HaQueue hands out its three kinds of entries, whatever order they went
 * in: plain messages first, then sync messages, then update messages. It also checks that dequeue
 * returns null after shutdownQueue.
 */
package com.ibm.csm.server.ha;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.db.DbUpdateMsg;
import com.ibm.csm.server.ha.db.SqlStatement;
import com.ibm.csm.server.ha.msg.HaMessage;

class HaQueueTest {

    @Test
    void messagesGoBeforeSyncRowsAndSyncRowsBeforeUpdates() throws Exception {
        HaQueue queue = new HaQueue();
        DbUpdateMsg update = new DbUpdateMsg(new SqlStatement[] { new SqlStatement("DELETE FROM T", null) });
        DbSyncMsg sync = new DbSyncMsg("T", new SqlStatement[0]);
        HaMessage msg = new HaMessage(HaMessage.MESSAGE_CONNECTION_STATUS_PING);
        // The three entries go in from lowest to highest priority, so the dequeue order below can
        // only come from the queue's ranking and not from arrival order.
        queue.enqueueDbUpdateMsg(update);
        queue.enqueueDbSyncMsg(sync);
        queue.enqueueMsg(msg);
        assertSame(msg, queue.dequeue());
        assertSame(sync, queue.dequeue());
        assertSame(update, queue.dequeue());
    }

    @Test
    void shutdownWakesTheSenderWithNull() throws Exception {
        HaQueue queue = new HaQueue();
        // An update is still queued when shutdown is called, so the null from dequeue shows that
        // shutdown takes precedence over pending entries.
        queue.enqueueDbUpdateMsg(new DbUpdateMsg(null));
        queue.shutdownQueue();
        assertNull(queue.dequeue());
    }
}
