package com.ibm.csm.server.openswap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * A HyperSwap role pair of a session as the AIX hosts are given it by Open HyperSwap: its Metro
 * Mirror pairs, their direction, what is told to the session when the hosts load, swap and purge
 * the configuration, and the Metro Mirror drivers that a swap fails over and a suspend freezes.
 */
public class HSConfigSession implements OpenSwapSession<HSConfigPair> {

    private final String sessionName;

    private final String sequenceName;

    public HSConfigSession(String sessionName, String sequenceName) {
        this.sessionName = sessionName;
        this.sequenceName = sequenceName;
    }

    @Override
    public String getName() {
        return sessionName;
    }

    @Override
    public Collection<HSConfigPair> getPairs() {
        Collection<HSConfigPair> pairs = new ArrayList<HSConfigPair>();
        for (PairLocal pair : Repository.pair.findPairsBySequence(sequenceName, sessionName)) {
            pairs.add(new HSConfigPair(pair.getSourceID(), pair.getTargetID(), toDirection(pair.getDirection())));
        }
        return pairs;
    }

    @Override
    public HSConfigPair.Direction getDirection() {
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        SequenceInfo seq = sm == null ? null : sm.getSequenceInfo(sequenceName);
        return seq == null ? null : toDirection(seq.getSeqDirection());
    }

    private static HSConfigPair.Direction toDirection(boolean abDirection) {
        return abDirection ? HSConfigPair.Direction.PrimaryToSecondary : HSConfigPair.Direction.SecondaryToPrimary;
    }

    /** The session is shown again when the hosts are done with a load, swap or purge. */
    @Override
    public ISwapActionListener getSwapActionListener() {
        return new ISwapActionListener() {
            public void loadStarted() {
                Log.trace(HSConfigSession.this, "loadStarted", sessionName + " " + sequenceName);
            }

            public void loadCompleted() {
                refresh();
            }

            public void swapStarted() {
                Log.trace(HSConfigSession.this, "swapStarted", sessionName + " " + sequenceName);
            }

            public void swapCompleted() {
                refresh();
            }

            public void purgeStarted() {
                Log.trace(HSConfigSession.this, "purgeStarted", sessionName + " " + sequenceName);
            }

            public void purgeCompleted() {
                refresh();
            }
        };
    }

    private void refresh() {
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        if (sm != null) {
            sm.throwSessionInfoEvent(true);
            sm.throwSessionOverviewEvent(true);
        }
    }

    @Override
    public ConfigurationHandler<HSConfigPair> getConfigurationHandler() {
        return new ConfigurationHandler<HSConfigPair>() {

            public RMCmdResult configurationLoaded(OngoingConfiguration<HSConfigPair> configuration) {
                RMCmdResult result = new RMCmdResult("IWNR5502I", new String[] { sessionName });
                result.setSession(sessionName);
                return result;
            }

            /** One result per pair that a host reports in error. */
            public Collection<CmdResult> configurationLoadFailed(Configuration<?> configuration) {
                Collection<CmdResult> results = new ArrayList<CmdResult>();
                for (Connection connection : configuration.getResponseCodeMap().keySet()) {
                    for (HSConfigPair pair : pairsOnHost(configuration, connection)) {
                        if (pair.hasError()) {
                            results.add(new CmdResult("IWNR5522E", new String[] { sessionName, pair.getPrimary(),
                                    pair.getSecondary(), Connections.toString(connection.getDescriptor()),
                                    pair.getErrorCode().toString() }));
                        }
                    }
                }
                return results;
            }

            public void configurationLoadFailed(ConfigurationException exception) {
                Log.message(HSConfigSession.this, "configurationLoadFailed", exception.getCmdResult());
            }

            /** One result per host that still holds pairs of the session after a purge. */
            public Collection<CmdResult> configurationPurgeFailed(Configuration<?> configuration) {
                Collection<CmdResult> results = new ArrayList<CmdResult>();
                for (Map.Entry<Connection, ResponseCode> entry : configuration.getResponseCodeMap().entrySet()) {
                    if (entry.getValue() != ResponseCode.Success && !pairsOnHost(configuration, entry.getKey()).isEmpty()) {
                        results.add(new CmdResult("IWNR5548E", new String[] { sessionName,
                                Connections.toString(entry.getKey().getDescriptor()) }));
                    }
                }
                return results;
            }

            public void consoleMessage(String msgID, String... inserts) {
                Log.message(HSConfigSession.this, "consoleMessage", msgID, inserts);
            }
        };
    }

    private Collection<HSConfigPair> pairsOnHost(Configuration<?> configuration, Connection connection) {
        Collection<HSConfigPair> pairs = new ArrayList<HSConfigPair>();
        for (Session<?> session : configuration.getSessions(connection)) {
            if (sessionName.equals(session.getName())) {
                for (Object pair : session.getPairs()) {
                    if (pair instanceof HSConfigPair) {
                        pairs.add((HSConfigPair) pair);
                    }
                }
            }
        }
        return pairs;
    }

    /** The Metro Mirror drivers of the role pair: a swap fails them over, a suspend freezes them. */
    @Override
    public IMetroMirrorDriver getMetroMirrorDriver() {
        return new IMetroMirrorDriver() {
            public CmdResult swap() {
                return runOnDrivers(true, new Date());
            }

            public CmdResult suspend(Date cmdTime) {
                return runOnDrivers(false, cmdTime);
            }
        };
    }

    private CmdResult runOnDrivers(boolean failover, Date cmdTime) {
        final String METHOD = failover ? "swap" : "suspend";
        String timestamp = RMUtil.getFormattedDate(cmdTime);
        RMCmdResult result = new RMCmdResult("IWNR1026I", new String[] { METHOD, sessionName });
        result.setSession(sessionName);
        for (DriverLocal driver : Repository.driver.findDriversBySequence(sequenceName, sessionName)) {
            if (!(driver.getCgInfo() instanceof ESSMMDriver)) {
                continue;
            }
            ESSMMDriver mm = (ESSMMDriver) driver.getCgInfo();
            try {
                CmdResult[] results = failover ? mm.failover(ContinuousCmdOption.getCmdFlagsWithNoOptions(), timestamp)
                        : mm.freeze(ContinuousCmdOption.getCmdFlagsWithNoOptions(), timestamp);
                for (CmdResult r : results) {
                    if (r.isWarningOrError()) {
                        result.appendMsg(r);
                    }
                    if (r.isError() && result.isSuccessful()) {
                        result.setMsgKey(r.getMsgKey());
                        result.setInserts(r.getInserts());
                    }
                }
            } catch (ControlException e) {
                Log.exception(this, METHOD, e);
                result.setMsgKey(e.getMessageID());
                result.setInserts(e.getInserts());
            }
        }
        return result;
    }
}
