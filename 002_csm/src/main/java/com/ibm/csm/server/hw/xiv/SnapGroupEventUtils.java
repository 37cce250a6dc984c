package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.SnapSessionStateMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.replication.hw.xiv.event.SnapGroupEvent;

/**
 * Turns an XIV snapshot group event into the info of the snapshot session whose consistency group
 * it is about: the snapshot groups the server holds of that group are dropped, and the session
 * info, read again, is posted. Null when no snapshot session has that group.
 */
public class SnapGroupEventUtils {

    private SnapGroupEventUtils() {
    }

    public static SessionInfoEvent convert(SnapGroupEvent event) {
        SessionMgr sessionMgr = CSM.getSessionMgr();
        if (sessionMgr == null || event.getCgName() == null) {
            return null;
        }
        String serial = event.getEventMetaData() == null ? null : event.getEventMetaData().getBoxSerialNumber();
        for (StateMgr sm : sessionMgr.getSessionStateMgrs()) {
            if (!(sm instanceof SnapSessionStateMgr)) {
                continue;
            }
            XIVConsistencyGroup cg = ((SnapSessionStateMgr) sm).getConsistencyGroup();
            if (cg != null && event.getCgName().equals(cg.getCGroupName())
                    && (serial == null || serial.equals(cg.getSystemName()))) {
                Log.trace(SnapGroupEventUtils.class.getName(), "convert", event + " for session " + sm.getSessionName());
                Repository.xiv.expireSnapGroups(cg);
                return new SessionInfoEvent(sm.getSessionInfo());
            }
        }
        return null;
    }
}
