/*
 * Decodes the session list in a host's payload and encodes one session for a request. The wire
 * layout is a session count, then for each session its name as UTF, a pair count and each pair as
 * a UTF string made by HSConfigPair.encode and turned back by HSConfigPair.decode. Read is
 * therefore the inverse of a count followed by repeated writeSession calls.
 */
package com.ibm.csm.server.openswap.comm.msg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.Session;

/**
 * The sessions, with their pairs, that an AIX host reports.
 */
public class SessionList implements Iterable<Session<HSConfigPair>> {

    private final List<Session<HSConfigPair>> sessions = new ArrayList<Session<HSConfigPair>>();

    public Iterator<Session<HSConfigPair>> iterator() {
        return sessions.iterator();
    }

    public int size() {
        return sessions.size();
    }

    static SessionList read(DataInputStream in) throws IOException {
        SessionList list = new SessionList();
        // A zero or negative count yields an empty list, because the loop never runs; the same
        // holds for each pair count below.
        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            List<HSConfigPair> pairs = new ArrayList<HSConfigPair>();
            for (int p = in.readInt(); p > 0; p--) {
                pairs.add(HSConfigPair.decode(in.readUTF()));
            }
            // Sessions stay in the order the host sent them, and duplicate names are kept as
            // separate entries.
            list.sessions.add(new ReportedSession(name, pairs));
        }
        return list;
    }

    static void writeSession(DataOutputStream out, Session<HSConfigPair> session) throws IOException {
        out.writeUTF(session.getName());
        out.writeInt(session.getPairs().size());
        for (HSConfigPair pair : session.getPairs()) {
            out.writeUTF(pair.encode());
        }
    }

    /** A session as a host reports it; its direction is that of its first pair. */
    private static class ReportedSession implements Session<HSConfigPair> {
        private final String name;
        private final List<HSConfigPair> pairs;

        ReportedSession(String name, List<HSConfigPair> pairs) {
            this.name = name;
            this.pairs = pairs;
        }

        public String getName() {
            return name;
        }

        public Collection<HSConfigPair> getPairs() {
            return pairs;
        }

        public HSConfigPair.Direction getDirection() {
            // With no pairs the direction is null, not a default value.
            return pairs.isEmpty() ? null : pairs.get(0).getDirection();
        }
    }
}
