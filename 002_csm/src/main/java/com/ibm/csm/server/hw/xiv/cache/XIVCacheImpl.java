/*
 * Keeps snap groups per consistency group in a concurrent map, keyed by the XIVConsistencyGroup
 * object and so by its equals and hashCode. Expiring drops the group's entry, and a null group is
 * skipped because ConcurrentHashMap rejects null keys.
 */
package com.ibm.csm.server.hw.xiv.cache;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.cache.IXIVCache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The snap groups read from XIV systems, by consistency group.
 */
public class XIVCacheImpl implements IXIVCache {

    private final Map<XIVConsistencyGroup, Collection<XIVSnapGroup>> snapGroups =
            new ConcurrentHashMap<XIVConsistencyGroup, Collection<XIVSnapGroup>>();

    @Override
    public void expireSnapGroups(XIVConsistencyGroup consistencyGroup) {
        if (consistencyGroup != null) {
            snapGroups.remove(consistencyGroup);
        }
    }
}
