package com.ibm.csm.server.cache;

/**
 * The server's in-memory knowledge of storage elements: the SSID of each logical subsystem.
 */
public interface IElementRepository {

    void addOrUpdateSSID(String boxName, int lss, int ssid);

    /** The SSID of the box's logical subsystem, or null when it is not known. */
    Integer findSSIDByBoxAndLSS(String boxName, int lss);
}
