package com.ibm.storage.ess.ni.event;

import com.ibm.storage.ess.ni.application.event.NIEventLostEventListener;

/**
 * Events were lost on the way to the client, so a listener's picture of the storage system may be
 * out of date.
 */
public class NIEventLostEventImpl extends NIEventImpl {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIEventLostEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }
}
