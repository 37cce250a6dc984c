/*
 * Carries one asynchronous PPRC session event: its type code, the session, the master's ESS ID,
 * the session state and the most recent CG failure info, all set at construction and read back
 * through getters. Its listener list puts NIAsyncPPRCEventListener ahead of whatever list the copy
 * services event reports, and the fatal, flash copy failed and subordinate term fail events each
 * add one more entry in front.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCEventListener;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;

import java.util.Date;

/**
 * A Global Mirror (asynchronous PPRC) session event, as its master reports it.
 */
public class NIAsyncPPRCEventImpl extends NICopyServicesEventImpl implements NIAsyncPPRCEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private int eventType;
    private NISessionID sessionID;
    private NIESSID masterESSID;
    private int asyncPPRCState;
    private NICGFailureInfo mostRecentCGFailureInfo;

    /**
     * Leaves every field at 0 or null; the fatal, flash copy failed and subordinate term fail
     * events declare no constructor, so a new instance of those gets these defaults.
     */
    public NIAsyncPPRCEventImpl() {
    }

    public NIAsyncPPRCEventImpl(Date time, int eventType, NISessionID sessionID, NIESSID masterESSID,
            int asyncPPRCState, NICGFailureInfo mostRecentCGFailureInfo) {
        // The time is handed to the parent constructor rather than kept in this class.
        super(time);
        this.eventType = eventType;
        this.sessionID = sessionID;
        this.masterESSID = masterESSID;
        this.asyncPPRCState = asyncPPRCState;
        this.mostRecentCGFailureInfo = mostRecentCGFailureInfo;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // The parent here is the copy services event, so its list, whatever it holds, follows this
        // kind's listener.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIAsyncPPRCEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public int getEventType() {
        return eventType;
    }

    public NISessionID getSessionID() {
        return sessionID;
    }

    public NIESSID getMasterESSID() {
        return masterESSID;
    }

    public int getAsyncPPRCState() {
        return asyncPPRCState;
    }

    public NICGFailureInfo getMostRecentCGFailureInfo() {
        return mostRecentCGFailureInfo;
    }
}
