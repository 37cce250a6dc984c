package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * The IO group enclosure as the NI services hand it out; NIIOGroupEnclosureImpl implements it.
 */
public interface NIIOGroupEnclosure extends NIHardwareResource {
    String getConnectionType();

    int getLogicalBayOneNumber();

    int getLogicalBayTwoNumber();

    String getOwningRackMTMS();

    String getLocationInstalled();

    String getStorageFacilityMTMS();

    String getParentID();

    int getNumberIOModules();
}
