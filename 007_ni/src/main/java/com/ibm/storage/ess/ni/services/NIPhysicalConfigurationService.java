/*
 * Declares the queries and updates of a storage system's physical configuration, most of them
 * keyed by an NIESSID and answered with a generic NIConfigQueryResult. Updates take a resource
 * object (a FRU, a port or CEC network ports) and return NIConfigResult, or an array of them when
 * several CEC ports go in at once. The hardware-tree methods work from a storage facility ID or a
 * hardware resource ID, and the event queries take that same resource ID. Every method declares
 * the same four checked exceptions: unavailable, server, unsupported and unauthorized.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.resource.NICECNetworkPort;
import com.ibm.storage.ess.ni.application.resource.NIFRU;
import com.ibm.storage.ess.ni.application.resource.NIIOPort;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIHMCNetworkAddressResult;
import com.ibm.storage.ess.ni.application.results.NIInternalHMCNetworkAddressResult;
import com.ibm.storage.ess.ni.application.results.NIZHyperLinkPortLinkStatisticResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIFRUID;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.NIStorageServerID;
import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;
import com.ibm.storage.ess.ni.identifiers.hardware.NIHardwareResourceID;

/**
 * The physical configuration of the storage system: facilities, servers, enclosures, ports,
 * field replaceable units and the hardware tree with its serviceable events.
 */
public interface NIPhysicalConfigurationService {
    /**
     * The enclosure queries from here to getProcessorComplexEnclosures share one shape: an NIESSID
     * goes in and a generic NIConfigQueryResult comes out, so the return type does not tell the
     * enclosure kinds apart.
     */
    NIConfigQueryResult getRackEnclosures(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getCECEnclosures(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getIOEnclosures(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Overload of getIOEnclosures keyed by an NIIOPort object instead of a storage image ID. Java
     * picks the overload from the argument's static type, so a bare null argument does not compile
     * here.
     */
    NIConfigQueryResult getIOEnclosures(NIIOPort port) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getStorageEnclosures(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Unlike the other enclosure queries, it takes no NIESSID, so the caller cannot narrow it to
     * one storage image.
     */
    NIConfigQueryResult getHMCEnclosures() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getProcessorComplexEnclosures(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The FRU queries from here through getRearOpPanelFRUs, plus getIRCCardFRUs further down, each
     * take one NIESSID and return NIConfigQueryResult. Adding another FRU kind in this style means
     * every implementation of the interface must add the method too.
     */
    NIConfigQueryResult getDeviceAdapterFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getHostAdapterFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getInterfaceCardFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getStorageDeviceFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getPrimaryPowerSupplyFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getRackPowerControlCardFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getFanSenseFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getFanFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getBatteryFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getNVCCardFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getSlotBaffleFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getPSFFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getStorageEnclosureMidplaneFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getSFPFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getFrontOpPanelFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getRearOpPanelFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The only FRU update. It takes the whole NIFRU object and returns NIConfigResult, not the
     * query result type that the FRU getters return.
     */
    NIConfigResult modifyFRU(NIFRU fru) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getDDMPacks(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getESCONPorts(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Two overloads: this one is limited by an NIESSID, and the one below takes no argument.
     */
    NIConfigQueryResult getNetworkPorts(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getNetworkPorts() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getFibreChannelPorts(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Looks ports up by an array of NIIOPortID rather than by storage image. getStorageServers,
     * getFRUs and getZHyperLinkPort follow the same ID-array pattern.
     */
    NIConfigQueryResult getPorts(NIIOPortID[] portids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Single-argument form of modifyPort. The overload below differs only by the applyToAll flag.
     */
    NIConfigResult modifyPort(NIIOPort port) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult modifyPort(NIIOPort port, boolean applyToAll) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Three overloads: no argument, one NIESSID, or an array of NIStorageServerID. As with
     * getIOEnclosures, a bare null argument does not compile, because two of the overloads take a
     * single reference type.
     */
    NIConfigQueryResult getStorageServers() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getStorageServers(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getStorageServers(NIStorageServerID[] servers) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Keyed by a single NIStorageServerID and answered with the same generic NIConfigQueryResult
     * as the configuration queries, not with a String.
     */
    NIConfigQueryResult getPassword(NIStorageServerID server) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getFRUs(NIFRUID[] fruids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getIRCCardFRUs(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * No port list is passed; the NIESSID is the only input, and an update result comes back.
     */
    NIConfigResult resetNetworkPorts(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getCECNetworkPorts(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes an array of NICECNetworkPort and returns an array of NIConfigResult rather than one
     * combined result, so callers must inspect each element.
     */
    NIConfigResult[] modifyCECNetworkPorts(NICECNetworkPort[] cecNetworkPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes no argument and returns a bare array. getPrivateHMCNetworkAddress below has the same
     * shape, with NIInternalHMCNetworkAddressResult as its element type.
     */
    NIHMCNetworkAddressResult[] getHMCNetworkAddress() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Two overloads: one scoped by an NIStorageFacilityID, and one with no argument.
     */
    NIConfigQueryResult getHardwareTree(NIStorageFacilityID sf) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getHardwareTree() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Single-argument form. The overload below adds only the suppressHardware flag.
     */
    NIConfigQueryResult getHardwareResourceByID(NIHardwareResourceID hardwareResourceID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getHardwareResourceByID(NIHardwareResourceID hardwareResourceID, boolean suppressHardware) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The event queries from here to getCustomerNotifyEvents take the same NIHardwareResourceID as
     * getHardwareResourceByID. The exception is getServiceableEventByNumber, which takes a plain
     * int event number.
     */
    NIConfigQueryResult getServiceableEvents(NIHardwareResourceID hardwareResourceID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getServiceableEventByNumber(int eventNumber) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getCallHomeEvents(NIHardwareResourceID hardwareResourceID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getCustomerNotifyEvents(NIHardwareResourceID hardwareResourceID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIInternalHMCNetworkAddressResult[] getPrivateHMCNetworkAddress() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes the full NIIOPort object, as modifyPort does, and returns NIConfigResult.
     */
    NIConfigResult refreshRDPData(NIIOPort port) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Two overloads, following the getPorts pattern: one NIESSID, or an array of
     * NIZHyperLinkPortID.
     */
    NIConfigQueryResult getZHyperLinkPort(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getZHyperLinkPort(NIZHyperLinkPortID[] portIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes a single port ID rather than an array, and has its own result type instead of
     * NIConfigQueryResult.
     */
    NIZHyperLinkPortLinkStatisticResult getZHyperLinkPortLinkStatistics(NIZHyperLinkPortID portID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
