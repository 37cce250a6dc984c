/*
 * Holds an HMC enclosure's values as given at construction; every field is final, so nothing
 * changes them afterwards.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIHMCEnclosure;
import com.ibm.storage.ess.ni.identifiers.NIEnclosureID;

/**
 * The enclosure of a management console with its host name, console number and LIC level.
 */
public class NIHMCEnclosureImpl extends NIResourceImpl implements NIHMCEnclosure {
    private static final long serialVersionUID = 1L;

    private final NIEnclosureID id;
    private final String locationCode;
    private final int rackNumber;
    private final String ecLevel;
    private final String firmwareLevel;
    /**
     * The constructor's array is kept by reference, so changes the caller makes to it later show
     * here.
     */
    private final int[] interfaceIDs;
    private final int state;
    private final String hostName;
    private final int hardwareManagementConsoleNumber;
    /**
     * Stored and returned as the given string; getLICLEVEL hands back this same reference.
     */
    private final String LICLEVEL;

    /**
     * All values are stored as given, nulls included; nothing is checked or copied.
     */
    public NIHMCEnclosureImpl(NIEnclosureID id, String locationCode, int rackNumber, String ecLevel, String firmwareLevel, int[] interfaceIDs, int state, String hostName, int hardwareManagementConsoleNumber, String LICLEVEL) {
        this.id = id;
        this.locationCode = locationCode;
        this.rackNumber = rackNumber;
        this.ecLevel = ecLevel;
        this.firmwareLevel = firmwareLevel;
        this.interfaceIDs = interfaceIDs;
        this.state = state;
        this.hostName = hostName;
        this.hardwareManagementConsoleNumber = hardwareManagementConsoleNumber;
        this.LICLEVEL = LICLEVEL;
    }

    public NIEnclosureID getID() {
        return id;
    }

    public String getHostName() {
        return hostName;
    }

    public int getHardwareManagementConsoleNumber() {
        return hardwareManagementConsoleNumber;
    }

    public String getLICLEVEL() {
        return LICLEVEL;
    }
}
