/*
 * Presents one sequence of a session to the HyperSwap engine, and this one object serves as the
 * session, its swap-action listener, its configuration handler and its Metro Mirror driver. Pairs
 * and direction are read from Repository again on every call; sessionName and sequenceName are the
 * only state it keeps. The listener callbacks only log key events. The configuration callbacks
 * turn each host's answer into a CmdResult and log it. swap and suspend run every driver of the
 * sequence through the session manager, and either return the first error or one summary result
 * that holds all driver results.
 */
package com.ibm.csm.server.openswap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.session.RMException;

/**
 * A Metro Mirror sequence of a session as its AIX hosts see it: its pairs (primary and secondary
 * volume by element ID), what its drivers do for a swap, and where the engine's results go.
 */
public class HSConfigSession implements OpenSwapSession<HSConfigPair>, ISwapActionListener, ConfigurationHandler<HSConfigPair>,
        IMetroMirrorDriver {

    /** A load reached the hosts: session, number of pairs, number of hosts */
    private static final String LOADED = "IWNR5500I";

    /** A host failed the load or purge: session, host, its answer */
    private static final String HOST_FAILED = "IWNR5501E";

    /** A host still holds the session after a purge: session, host */
    private static final String HOST_KEPT = "IWNR5502W";

    /** The drivers of the sequence failed over to the secondaries: session */
    private static final String SWAPPED = "IWNR5505I";

    /** The drivers of the sequence suspended the copy: session */
    private static final String SUSPENDED = "IWNR5506I";

    /**
     * Name of the session; used in repository lookups, log calls and every message insert.
     */
    private final String sessionName;

    /**
     * Together with sessionName, selects the pairs and drivers in Repository.
     */
    private final String sequenceName;

    public HSConfigSession(String sessionName, String sequenceName) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
    }

    public String getName() {
        return sessionName;
    }

    /**
     * Builds a new HSConfigPair for each repository pair on every call, with the source ID as
     * primary and the target ID as secondary. Each pair's error code starts as None. The list is
     * empty when the sequence has no pairs.
     */
    public Collection<HSConfigPair> getPairs() {
        List<HSConfigPair> pairs = new ArrayList<HSConfigPair>();
        for (PairLocal pair : Repository.pair.findPairsBySequence(sequenceName, sessionName)) {
            pairs.add(new HSConfigPair(pair.getSourceID(), pair.getTargetID(), direction(pair.getDirection())));
        }
        return pairs;
    }

    /** @return the direction of the sequence's pairs, null when it has none */
    public HSConfigPair.Direction getDirection() {
        // Only the first pair the repository returns is looked at, because the loop returns on its
        // first pass. Null comes back only when the sequence has no pairs.
        for (PairLocal pair : Repository.pair.findPairsBySequence(sequenceName, sessionName)) {
            return direction(pair.getDirection());
        }
        return null;
    }

    private static HSConfigPair.Direction direction(boolean direction) {
        // A flag equal to PairLocal.AB_DIRECTION maps to PrimaryToSecondary, and any other value
        // maps to SecondaryToPrimary.
        return direction == PairLocal.AB_DIRECTION ? HSConfigPair.Direction.PrimaryToSecondary
                : HSConfigPair.Direction.SecondaryToPrimary;
    }

    /**
     * This getter and the next two return this object, so the engine reaches every role through
     * the same instance.
     */
    public ISwapActionListener getSwapActionListener() {
        return this;
    }

    public ConfigurationHandler<HSConfigPair> getConfigurationHandler() {
        return this;
    }

    public IMetroMirrorDriver getMetroMirrorDriver() {
        return this;
    }

    // ----- what the engine does

    public void loadStarted() {
        Log.keyEvent(this, "loadStarted", "HyperSwap configuration load started for " + sequenceName, sessionName);
    }

    public void loadCompleted() {
        Log.keyEvent(this, "loadCompleted", "HyperSwap configuration load ended for " + sequenceName, sessionName);
    }

    public void swapStarted() {
        Log.keyEvent(this, "swapStarted", "HyperSwap started for " + sequenceName, sessionName);
    }

    public void swapCompleted() {
        Log.keyEvent(this, "swapCompleted", "HyperSwap ended for " + sequenceName, sessionName);
    }

    public void purgeStarted() {
        Log.keyEvent(this, "purgeStarted", "HyperSwap configuration purge started for " + sequenceName, sessionName);
    }

    public void purgeCompleted() {
        Log.keyEvent(this, "purgeCompleted", "HyperSwap configuration purge ended for " + sequenceName, sessionName);
    }

    // ----- the results of the hosts

    public RMCmdResult configurationLoaded(OngoingConfiguration<HSConfigPair> configuration) {
        // Inserts, in order: the session name, the number of server pairs that at least one host
        // reports, and the size of the active connections.
        RMCmdResult result = new RMCmdResult(LOADED, sessionName, String.valueOf(configuration.getConnectedPairs().size()),
                String.valueOf(configuration.getActiveConnections().size()));
        // Ties the result to the session, on top of the session name given as an insert.
        result.setSession(sessionName);
        Log.message(this, "configurationLoaded", result);
        return result;
    }

    public Collection<CmdResult> configurationLoadFailed(Configuration<?> configuration) {
        List<CmdResult> results = new ArrayList<CmdResult>();
        for (Map.Entry<Connection, ResponseCode> answer : configuration.getResponseCodeMap().entrySet()) {
            // Only hosts whose answer is not Success get a HOST_FAILED message. When every host
            // succeeded, the list comes back empty.
            if (answer.getValue() != ResponseCode.Success) {
                results.add(message(HOST_FAILED, answer.getKey(), answer.getValue().name()));
            }
        }
        return results;
    }

    public void configurationLoadFailed(ConfigurationException exception) {
        Log.message(this, "configurationLoadFailed", exception.getCmdResult());
    }

    public Collection<CmdResult> configurationPurgeFailed(Configuration<?> configuration) {
        List<CmdResult> results = new ArrayList<CmdResult>();
        for (Map.Entry<Connection, ResponseCode> answer : configuration.getResponseCodeMap().entrySet()) {
            // For a purge, SessionNotFound also counts as a good answer, since a host without the
            // session has nothing left to purge.
            if (answer.getValue() != ResponseCode.Success && answer.getValue() != ResponseCode.SessionNotFound) {
                results.add(message(HOST_FAILED, answer.getKey(), answer.getValue().name()));
            }
            // This check runs whatever the host answered, so one host can give both a HOST_FAILED
            // and a HOST_KEPT message. A session with the same name counts as kept only if it
            // still has pairs.
            for (Session<?> kept : configuration.getSessions(answer.getKey())) {
                if (sessionName.equals(kept.getName()) && !kept.getPairs().isEmpty()) {
                    results.add(message(HOST_KEPT, answer.getKey(), null));
                }
            }
        }
        return results;
    }

    /**
     * Builds the message with the session name and the host's descriptor as text. A null answer
     * drops the third insert, as HOST_KEPT needs. Each message is also logged.
     */
    private CmdResult message(String msgKey, Connection host, String answer) {
        String hostName = Connections.toString(host.getDescriptor());
        CmdResult result = answer == null ? new CmdResult(msgKey, sessionName, hostName) : new CmdResult(msgKey, sessionName, hostName, answer);
        Log.message(this, "configuration", result);
        return result;
    }

    public void consoleMessage(String msgID, String... inserts) {
        Log.message(this, "consoleMessage", msgID, inserts);
    }

    // ----- the Metro Mirror copy

    /** Fails the sequence's drivers over to the secondaries; the first error, if any, is the result. */
    public CmdResult swap() {
        // The current time is the command time, unlike suspend, which takes it from the caller.
        return runDrivers("failover", new Date(), SWAPPED);
    }

    /** Suspends the sequence's drivers. */
    public CmdResult suspend(Date cmdTime) {
        return runDrivers("freeze", cmdTime, SUSPENDED);
    }

    /**
     * Runs the command on every driver of the sequence and collects all their results. An
     * RMException becomes an error result built from its message ID and inserts, and the loop goes
     * on to the next driver.
     */
    private CmdResult runDrivers(String command, Date cmdTime, String doneKey) {
        List<CmdResult> results = new ArrayList<CmdResult>();
        for (DriverLocal driver : Repository.driver.findDriversBySequence(sequenceName, sessionName)) {
            try {
                for (CmdResult result : CSM.getSessionMgr().driverRun(driver, command, new CmdFlags(), cmdTime)) {
                    results.add(result);
                }
            } catch (RMException ex) {
                Log.exception(this, command, ex);
                results.add(new CmdResult(ex.getMessageID(), ex.getInserts()));
            }
        }
        // Returns the first error in driver order, and the other results are dropped. With no
        // error, or with no drivers at all, doneKey is returned, carrying every collected result
        // as a sub-result.
        for (CmdResult result : results) {
            if (result.isError()) {
                return result;
            }
        }
        return new RMCmdResult(doneKey, new String[] { sessionName },
                results.toArray(new CmdResult[results.size()]));
    }
}
