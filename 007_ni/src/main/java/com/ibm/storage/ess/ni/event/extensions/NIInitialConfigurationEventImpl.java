/*
 * Reports the listener interfaces for the initial configuration event: its own listener first,
 * then every type the parent class lists, computed once and cached per class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIInitialConfigurationEventListener;
import com.ibm.storage.ess.ni.event.NIEventImpl;

/**
 * The initial configuration event.
 */
public class NIInitialConfigurationEventImpl extends NIEventImpl {
    private static final long serialVersionUID = 1L;

    private static volatile Class[] listenerTypes = null;

    public Class[] getListenerTypes() {
        if (listenerTypes == null) {
            buildListenerTypes();
        }
        return listenerTypes;
    }

    private void buildListenerTypes() {
        // Calls the parent's version, so a chain of these classes stacks one listener per level.
        Class[] superListenerTypes = super.getListenerTypes();
        Class[] types = new Class[superListenerTypes.length + 1];
        types[0] = NIInitialConfigurationEventListener.class;
        System.arraycopy(superListenerTypes, 0, types, 1, superListenerTypes.length);
        listenerTypes = types;
    }
}
