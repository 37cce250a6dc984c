package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMPrincipal;

import java.util.HashMap;

/**
 * A map keyed by principals that, where the system's user names are case insensitive
 * ({@link CSMAccessController#systemIsCaseInsensitive()}), finds a principal under any case of its
 * name: two principals of the same type whose names differ in case only are one key.
 */
public class CSMPrincipalMap<K extends CSMPrincipal, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /** The key held in the map that stands for the given one, or the given one. */
    private Object find(Object key) {
        if (key instanceof CSMPrincipal && !super.containsKey(key) && CSMAccessController.systemIsCaseInsensitive()) {
            CSMPrincipal p = (CSMPrincipal) key;
            for (K k : keySet()) {
                if (k.getType() == p.getType() && k.getName() != null && k.getName().equalsIgnoreCase(p.getName())) {
                    return k;
                }
            }
        }
        return key;
    }

    @Override
    public V get(Object key) {
        return super.get(find(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(find(key));
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        return super.put((K) find(key), value);
    }

    @Override
    public V remove(Object key) {
        return super.remove(find(key));
    }
}
