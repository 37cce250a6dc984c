package com.ibm.csm.server.session;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.cache.RepositoryTransaction;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * What the steps of adding copy sets to a session share: the session, the time of the command,
 * the database transaction with the repository changes made in it, and the results of each copy
 * set.
 */
public class CreateCopysetContext {

    /** Builds a context. */
    public static class Builder {

        private final SessionLocal session;

        private final Date cmdDate;

        private CommandStatusListener listener;

        private SessionDBCmdHandler db;

        public Builder(SessionLocal session, Date cmdDate) {
            this.session = session;
            this.cmdDate = cmdDate;
        }

        public Builder listener(CommandStatusListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder database(SessionDBCmdHandler db) {
            this.db = db;
            return this;
        }

        public CreateCopysetContext build() {
            return new CreateCopysetContext(this);
        }
    }

    private final SessionLocal session;

    private final Date cmdDate;

    private final CommandStatusListener listener;

    private final SessionDBCmdHandler db;

    private final RepositoryTransaction repositoryTransaction;

    private final Map<CopySet, AddResults> results = new LinkedHashMap<CopySet, AddResults>();

    private CreateCopysetContext(Builder builder) {
        session = builder.session;
        cmdDate = builder.cmdDate;
        listener = builder.listener;
        db = builder.db;
        repositoryTransaction = new RepositoryTransaction(db, Repository.pair, Repository.driver);
    }

    public String getSessionName() {
        return session.getSessionName();
    }

    public Date getCmdDate() {
        return cmdDate;
    }

    /** @return who is told of the progress of the command, or null */
    public CommandStatusListener getListener() {
        return listener;
    }

    public SessionDBCmdHandler getDB() {
        return db;
    }

    public RepositoryTransaction getRepositoryTransaction() {
        return repositoryTransaction;
    }

    public StateMgr getStateManager() {
        return StateMgr.getStateMgr(getSessionName());
    }

    /** @return the session's sequences in the order their pairs are created */
    public ArrayList<Sequence> getOrderedSequences() {
        return ProcessorHelper.orderSequences(getStateManager());
    }

    /** Keeps the database rows and repository changes made since the last commit or rollback. */
    public void commitTransactions() throws CSMDBException {
        db.commit();
        repositoryTransaction.commit();
    }

    /** Undoes the database rows and repository changes made since the last commit or rollback. */
    public void rollbackTransactions() throws CSMDBException {
        try {
            db.rollback();
        } finally {
            repositoryTransaction.rollback();
        }
    }

    public synchronized void setAddResults(CopySet copySet, AddResults addResults) {
        results.put(copySet, addResults);
    }

    /** @return the results of each copy set, in the order they were added */
    public synchronized Map<CopySet, AddResults> getResults() {
        return results;
    }

    public synchronized AddResults getResultsByCopySet(CopySet copySet) {
        return results.get(copySet);
    }

    /** @return the results of the copy set of that id, or null */
    public synchronized AddResults getResultsByCopySetID(String copySetID) {
        for (Map.Entry<CopySet, AddResults> entry : results.entrySet()) {
            if (entry.getKey().getCopySetID().equals(copySetID)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
