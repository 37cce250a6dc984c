/*
 * Session event that carries a byte bitmap alongside the time, session ID, LSS and state held by
 * the session base. Its listener list puts NISessionMemberEventListener ahead of the session
 * event's types, built lazily and cached per class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NISessionMemberEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionMemberEventListener;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NISessionID;

import java.util.Date;

/**
 * The sESSion member event.
 */
public class NISessionMemberEventImpl extends NISessionEventImpl implements NISessionMemberEvent {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    private byte[] bitmap;

    /**
     * The no-argument form leaves bitmap null, and the base fields keep whatever the base's
     * default constructor sets.
     */
    public NISessionMemberEventImpl() {
    }

    public NISessionMemberEventImpl(Date time, NISessionID sessionID, NILSSID lss, int state, byte[] bitmap) {
        super(time, sessionID, lss, state);
        // The array reference is stored without copying, so later changes by the caller show
        // through getBitmap.
        this.bitmap = bitmap;
    }

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NISessionMemberEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }

    public byte[] getBitmap() {
        // Returns the same array the constructor received, not a copy, and returns null after the
        // no-argument constructor.
        return bitmap;
    }
}
