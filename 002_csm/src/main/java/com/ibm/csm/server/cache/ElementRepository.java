package com.ibm.csm.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the SSIDs that the element catalog population found, by box and logical subsystem.
 */
public class ElementRepository implements IElementRepository {

    private final Map<String, Integer> ssids = new ConcurrentHashMap<String, Integer>();

    private static String key(String boxName, int lss) {
        return boxName + ":" + lss;
    }

    @Override
    public void addOrUpdateSSID(String boxName, int lss, int ssid) {
        ssids.put(key(boxName, lss), ssid);
    }

    @Override
    public Integer findSSIDByBoxAndLSS(String boxName, int lss) {
        return ssids.get(key(boxName, lss));
    }
}
