package com.ibm.csm.server.openswap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import com.ibm.csm.server.connections.Connection;

/**
 * A configuration being set on the hosts, compared with the server's session: which of its pairs
 * the hosts report, which they lack, and which they have besides.
 */
public class OngoingConfiguration<P> extends Configuration<P> {

    private final Session<P> serverSession;

    public OngoingConfiguration(Session<P> serverSession) {
        this.serverSession = serverSession;
    }

    public Session<P> getServerSession() {
        return serverSession;
    }

    /** @return the pair as each host that has it reports it */
    public Collection<HostPair<P>> getHostPairs(P pair) {
        Collection<HostPair<P>> hostPairs = new ArrayList<HostPair<P>>();
        for (Connection c : getResponseCodeMap().keySet()) {
            for (P p : pairsOf(c)) {
                if (p.equals(pair)) {
                    hostPairs.add(new HostPair<P>(c, p));
                }
            }
        }
        return hostPairs;
    }

    /** @return the server's pairs that at least one host reports */
    public Collection<P> getConnectedPairs() {
        Collection<P> connected = new ArrayList<P>();
        for (P pair : serverSession.getPairs()) {
            if (!getHostPairs(pair).isEmpty()) {
                connected.add(pair);
            }
        }
        return connected;
    }

    /** @return the server's pairs that no host reports */
    public Collection<P> getOrphanPairs() {
        Collection<P> orphans = new ArrayList<P>();
        for (P pair : serverSession.getPairs()) {
            if (getHostPairs(pair).isEmpty()) {
                orphans.add(pair);
            }
        }
        return orphans;
    }

    /** @return the pairs of this session that hosts report and the server does not have */
    public Collection<P> getUnexpectedPairs() {
        Collection<P> unexpected = new LinkedHashSet<P>();
        for (Connection c : getResponseCodeMap().keySet()) {
            for (P p : pairsOf(c)) {
                if (!serverSession.getPairs().contains(p)) {
                    unexpected.add(p);
                }
            }
        }
        return unexpected;
    }

    /** @return the pairs a host reports for this session */
    private Collection<P> pairsOf(Connection c) {
        Collection<P> pairs = new ArrayList<P>();
        for (Session<P> s : getSessions(c)) {
            if (serverSession.getName().equals(s.getName())) {
                pairs.addAll(s.getPairs());
            }
        }
        return pairs;
    }
}
