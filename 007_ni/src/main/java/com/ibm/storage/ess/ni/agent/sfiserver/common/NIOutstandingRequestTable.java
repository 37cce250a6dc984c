package com.ibm.storage.ess.ni.agent.sfiserver.common;

import com.ibm.storage.ess.ni.iou.NIEscrow;

import java.util.Hashtable;

/**
 * The requests this LPAR has sent to the storage facility and not yet seen answered: under its
 * request ID each keeps the escrow its requester waits on and the builder that puts the answer
 * together. Request IDs are handed out here.
 */
public class NIOutstandingRequestTable {
    private static final NIOutstandingRequestTable INSTANCE = new NIOutstandingRequestTable();

    private final RequestID requestID = new RequestID();
    private final Hashtable<Integer, Object[]> requests = new Hashtable<Integer, Object[]>();

    private NIOutstandingRequestTable() {
    }

    public static NIOutstandingRequestTable getInstance() {
        return INSTANCE;
    }

    public RequestID getNIRequestID() {
        return requestID;
    }

    /** Keeps the escrow and builder of a request; its requester waits at most timeout ms. */
    public void storeOutstandingRequest(Integer id, NIEscrow escrow, Object builder, long timeout) {
        escrow.setTimeout(timeout);
        requests.put(id, new Object[] { escrow, builder });
    }

    /** The request IDs, one after the other, never 0. */
    public static class RequestID {
        private int last;

        public synchronized Integer generateRequestID() {
            last = last == Integer.MAX_VALUE ? 1 : last + 1;
            return Integer.valueOf(last);
        }
    }
}
