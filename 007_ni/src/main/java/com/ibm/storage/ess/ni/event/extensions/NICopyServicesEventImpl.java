package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NICopyServicesEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;

import java.util.Date;

/**
 * Base of the copy services events: FlashCopy, PPRC pairs and paths, sessions, Global Mirror.
 */
public class NICopyServicesEventImpl extends NIEventImpl {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    public NICopyServicesEventImpl() {
    }

    /** An event that happened at the given time. */
    public NICopyServicesEventImpl(Date time) {
        this.date = time;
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
        types[0] = NICopyServicesEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }
}
