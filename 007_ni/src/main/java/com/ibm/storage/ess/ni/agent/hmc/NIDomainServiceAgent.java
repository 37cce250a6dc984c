/*
 * Answers the domain requests of the NI interface through a single live path: the parameterless
 * getESSs hands the call to the logical configuration agent and passes back its result and its
 * exceptions. The other requests throw NIUnsupportedException before reading any argument, except
 * the two handlePeerHMCRequest overloads, which return null. Each message names the agent and the
 * method, so null or bad arguments never change the outcome. One instance is shared through the
 * static field and the synchronized getInstance, and setParentAgent then records the command agent
 * that runs it.
 */
package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.sfiserver.NILogicalConfigurationServiceAgent;
import com.ibm.storage.ess.ni.application.resource.NIEKMServer;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroupType;
import com.ibm.storage.ess.ni.application.resource.NIEncyptionGroupCertificate;
import com.ibm.storage.ess.ni.application.resource.NIHMCAccess;
import com.ibm.storage.ess.ni.application.resource.NIIPSecConnection;
import com.ibm.storage.ess.ni.application.resource.NILoginPreference;
import com.ibm.storage.ess.ni.application.resource.NISoftware;
import com.ibm.storage.ess.ni.application.resource.NIStorageFacility;
import com.ibm.storage.ess.ni.application.resource.NIStoragePlex;
import com.ibm.storage.ess.ni.application.resource.NIVendor;
import com.ibm.storage.ess.ni.application.resource.NIVersion;
import com.ibm.storage.ess.ni.application.results.NICalendarResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIHMCAccessQueryResult;
import com.ibm.storage.ess.ni.application.results.NIHMCAccessResult;
import com.ibm.storage.ess.ni.application.results.NIHMCWUIUserResult;
import com.ibm.storage.ess.ni.application.results.NIHarvestProgressResult;
import com.ibm.storage.ess.ni.application.results.NIIPSecCertQueryResult;
import com.ibm.storage.ess.ni.application.results.NIIPSecConnQueryResult;
import com.ibm.storage.ess.ni.application.results.NIIPSecResult;
import com.ibm.storage.ess.ni.application.results.NIImportFileResult;
import com.ibm.storage.ess.ni.application.results.NIQueryEssAgentStatusResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRPQInstallResult;
import com.ibm.storage.ess.ni.application.results.NIQuerySecurityModeResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.application.results.NISoftwareInstallResult;
import com.ibm.storage.ess.ni.application.results.NIStoragePlexUserNameResult;
import com.ibm.storage.ess.ni.application.results.NIVPNQueryResult;
import com.ibm.storage.ess.ni.application.results.NIVPNResult;
import com.ibm.storage.ess.ni.commandagent.NICommandAgent;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIEKMServerID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.NIEKMOption;
import com.ibm.storage.ess.ni.option.NIIPSecCreate;
import com.ibm.storage.ess.ni.option.config.NISFPowerControlMode;
import com.ibm.storage.ess.ni.results.NIHMCDomainResult;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;
import java.net.InetAddress;
import java.util.Calendar;

/**
 * Domain service of the HMC's command agent (one per server, from getInstance()). The storage images
 * come from the logical configuration agent of this server; the domain-level changes that need the
 * HMC's own machinery (power, clocks, VPN, IPSec, EKM, peer HMC) answer NIUnsupportedException here,
 * and the two peer requests, which declare no exception, answer null.
 */
public class NIDomainServiceAgent implements NIDomainService
{
    private static final Logger logger = NILoggerFactory.getLogger(NIDomainServiceAgent.class);

    /**
     * The single shared instance, created lazily on the first getInstance call and kept for the
     * life of the class.
     */
    private static NIDomainServiceAgent instance = null;

    /** The command agent that runs this service; set by NIHMCCommandAgent.start(). */
    private NICommandAgent parentAgent = null;

    /**
     * Synchronized so that two threads making the first call cannot create two instances. Later
     * calls return the same object.
     */
    public static synchronized NIDomainServiceAgent getInstance()
    {
        if (instance == null) {
            instance = new NIDomainServiceAgent();
        }
        return instance;
    }

    /**
     * Replaces any earlier parent agent, so a later call wins, and null is stored as given.
     */
    public void setParentAgent(NICommandAgent parentAgent)
    {
        this.parentAgent = parentAgent;
    }

    /**
     * Storage plex queries fail whether or not an image ID is given, and nothing is read before
     * the throw.
     */
    public NIConfigQueryResult getStoragePlex() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getStoragePlex is not supported on this HMC");
    }

    /**
     * The image ID is not checked, so a null or unknown ID gets the same NIUnsupportedException.
     */
    public NIConfigQueryResult getStoragePlex(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getStoragePlex is not supported on this HMC");
    }

    /**
     * No plex attribute is written, and the caller's storage plex object is left untouched.
     */
    public NIConfigResult modifyStoragePlex(final NIStoragePlex storagePlex) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyStoragePlex is not supported on this HMC");
    }

    /**
     * Listing facilities is refused in every overload, with or without an ID array.
     */
    public NIConfigQueryResult getStorageFacilities() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getStorageFacilities is not supported on this HMC");
    }

    /**
     * A null or empty ID array gives the same result as any other array.
     */
    public NIConfigQueryResult getStorageFacilities(final NIStorageFacilityID[] storageFacilityIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getStorageFacilities is not supported on this HMC");
    }

    /**
     * Looking up a single facility fails the same way, whatever ID is passed.
     */
    public NIConfigQueryResult getStorageFacility(final NIStorageFacilityID storageFacilityID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getStorageFacility is not supported on this HMC");
    }

    /**
     * The facility object is not read, so no facility setting changes.
     */
    public NIConfigResult modifyStorageFacility(final NIStorageFacility storageFacility) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyStorageFacility is not supported on this HMC");
    }

    /**
     * Power-on is not attempted, and the storage facility stays in whatever power state it has.
     */
    public NIConfigResult manualPowerOn(final NIStorageFacility storageFacility) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: manualPowerOn is not supported on this HMC");
    }

    /**
     * No power-off takes place, and the facility is not read.
     */
    public NIConfigResult manualPowerOff(final NIStorageFacility storageFacility) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: manualPowerOff is not supported on this HMC");
    }

    /**
     * Energy Star mode is not enabled, and the facility ID is not read.
     */
    public NIConfigResult enableEnergyStar(final NIStorageFacilityID storageFacilityID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: enableEnergyStar is not supported on this HMC");
    }

    /**
     * Disabling Energy Star is refused just as enabling is, so this agent cannot switch the mode
     * in either direction.
     */
    public NIConfigResult disableEnergyStar(final NIStorageFacilityID storageFacilityID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: disableEnergyStar is not supported on this HMC");
    }

    /**
     * The requested power control mode is ignored, and the facility keeps its current mode.
     */
    public NIConfigResult requestPowerControlMode(final NIStorageFacilityID storageFacilityID, final NISFPowerControlMode powerControlMode) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: requestPowerControlMode is not supported on this HMC");
    }

    /**
     * Both forceOffline overloads, by facility and by image ID, throw, so neither takes anything
     * offline.
     */
    public NIConfigResult forceOffline(final NIStorageFacility storageFacility) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: forceOffline is not supported on this HMC");
    }

    public NIConfigQueryResult getESSs() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        // This is the only query that answers here. It calls the logical configuration agent's
        // getInstance() on each request and returns that agent's result unchanged, with its
        // exceptions passing straight through.
        return NILogicalConfigurationServiceAgent.getInstance().getESSs();
    }

    /**
     * Unlike the parameterless getESSs, this overload filtered by image IDs does not delegate, and
     * it throws whatever the array holds.
     */
    public NIConfigQueryResult getESSs(final NIESSID[] essIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getESSs is not supported on this HMC");
    }

    /**
     * Selecting images by storage facility is refused as well, so only getESSs() yields images,
     * and any filtering by facility has to be done on its result.
     */
    public NIConfigQueryResult getESSs(final NIStorageFacilityID storageFacilityID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getESSs is not supported on this HMC");
    }

    /**
     * The image object is not applied, so no image setting changes.
     */
    public NIConfigResult modifyESS(final NIESS ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyESS is not supported on this HMC");
    }

    /**
     * getAllESS does not fall back to getESSs(), and it throws even though that method answers.
     */
    public NIConfigQueryResult getAllESS() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getAllESS is not supported on this HMC");
    }

    /**
     * The image-ID form also throws before using the ID, so a null ID is not reported separately.
     */
    public NIConfigResult forceOffline(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: forceOffline is not supported on this HMC");
    }

    /**
     * The image clock is not read, and the ID is not checked.
     */
    public NICalendarResult getCalendar(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getCalendar is not supported on this HMC");
    }

    /**
     * The calendar is never read, so a null calendar is not reported as invalid, and the clock is
     * not changed.
     */
    public NICalendarResult setCalendar(final NIESSID essID, final Calendar calendar) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: setCalendar is not supported on this HMC");
    }

    /**
     * No management level is reported.
     */
    public NIVersion getManagementLevel() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getManagementLevel is not supported on this HMC");
    }

    /**
     * Harvest progress is not tracked for any image ID.
     */
    public NIHarvestProgressResult getHarvestProgress(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getHarvestProgress is not supported on this HMC");
    }

    /**
     * Starting a remote support VPN fails for every HMC ID, so no session is opened.
     */
    public NIVPNResult initiateRemoteSupportVPN(final int hmcID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: initiateRemoteSupportVPN is not supported on this HMC");
    }

    /**
     * Querying the VPN state fails just as starting it does, so the caller cannot learn whether a
     * session exists.
     */
    public NIVPNQueryResult queryRemoteSupportVPN(final int hmcID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: queryRemoteSupportVPN is not supported on this HMC");
    }

    /**
     * Terminating is refused as well, so this agent closes no VPN session.
     */
    public NIVPNResult terminateRemoteSupportVPN(final int hmcID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: terminateRemoteSupportVPN is not supported on this HMC");
    }

    /**
     * Declares only NIUnsupportedException, which it always throws, so callers never receive an
     * address array, not even an empty one.
     */
    public InetAddress[] getHMCsAddress() throws NIUnsupportedException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getHMCsAddress is not supported on this HMC");
    }

    /**
     * No key server is registered, and the server object is not read.
     */
    public NIConfigResult createEkmServer(final NIEKMServer ekmServer) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: createEkmServer is not supported on this HMC");
    }

    /**
     * The options array is not read, so a null array changes nothing.
     */
    public NIConfigResult createEkmServer(final NIEKMServer ekmServer, final NIEKMOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: createEkmServer is not supported on this HMC");
    }

    /**
     * The key server change is refused, and the server object is not read.
     */
    public NIConfigResult modifyEkmServer(final NIEKMServer ekmServer) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyEkmServer is not supported on this HMC");
    }

    /**
     * The encryption group type and index are not validated before the throw.
     */
    public NIConfigResult modifyEkmServer(final NIEKMServer ekmServer, final NIEKMOption[] options, final NIEncryptionGroupType encryptionGroupType, final int encryptionGroupIndex) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyEkmServer is not supported on this HMC");
    }

    /**
     * No key server is removed, and an unknown ID gets the same exception as a known one.
     */
    public NIConfigResult deleteEkmServer(final NIEKMServerID ekmServerID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: deleteEkmServer is not supported on this HMC");
    }

    /**
     * Each of the three getEkmServers overloads throws, whatever IDs or flag are passed.
     */
    public NIConfigQueryResult getEkmServers() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getEkmServers is not supported on this HMC");
    }

    /**
     * The flag is ignored along with the IDs.
     */
    public NIConfigQueryResult getEkmServers(final NIEKMServerID[] ekmServerIDs, final boolean flag) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getEkmServers is not supported on this HMC");
    }

    /**
     * An empty ID array is refused just like a full one.
     */
    public NIConfigQueryResult getEkmServers(final NIEKMServerID[] ekmServerIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getEkmServers is not supported on this HMC");
    }

    /**
     * The storage plex user name is not available, matching the refusal of the plex queries above.
     */
    public NIStoragePlexUserNameResult getStoragePlexName() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getStoragePlexName is not supported on this HMC");
    }

    /**
     * Access changes are refused, and the HMC ID is not checked against any known HMC.
     */
    public NIHMCAccessResult modifyHMCAccess(final int hmcID, final NIHMCAccess access) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyHMCAccess is not supported on this HMC");
    }

    /**
     * Access rules cannot be listed for any HMC ID.
     */
    public NIHMCAccessQueryResult[] getHMCAccesses(final int hmcID) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getHMCAccesses is not supported on this HMC");
    }

    /**
     * The certificate URL, alias and keystore password are not used, so no certificate is
     * imported.
     */
    public NIIPSecResult[] addIPSecCertificate(final int hmcID, final String certAlias, final String certURL, final String keystorePwd, final NIIPSecCreate[] ipSecAttrs) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: addIPSecCertificate is not supported on this HMC");
    }

    /**
     * No certificate alias is removed, so an empty or null alias array makes no difference.
     */
    public NIIPSecResult[] removeIPSecCertificates(final int hmcID, final String[] certAlias) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: removeIPSecCertificates is not supported on this HMC");
    }

    /**
     * No certificate list is produced, not even an empty array.
     */
    public NIIPSecCertQueryResult[] getIPSecCertificates(final int hmcID) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getIPSecCertificates is not supported on this HMC");
    }

    /**
     * No IPSec connection is created, and the connection name and local certificate are ignored.
     */
    public NIIPSecResult[] createIPSecConnections(final int hmcID, final String connName, final String localCertName, final NIIPSecCreate[] ipSecAttrs) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: createIPSecConnections is not supported on this HMC");
    }

    /**
     * Deleting connections by name is refused as a whole, and no name is looked up.
     */
    public NIIPSecResult[] deleteIPSecConnections(final int hmcID, final String[] connNames) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: deleteIPSecConnections is not supported on this HMC");
    }

    /**
     * The IPSec daemon is not started.
     */
    public NIIPSecResult[] startIPSecDaemon(final int hmcID) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: startIPSecDaemon is not supported on this HMC");
    }

    /**
     * Stopping the daemon fails the same way as starting it.
     */
    public NIIPSecResult[] stopIPSecDaemon(final int hmcID) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: stopIPSecDaemon is not supported on this HMC");
    }

    /**
     * Activation refuses the whole array at once. No connection is handled on its own, so no
     * partial result array comes back.
     */
    public NIIPSecResult[] activateIPSecConnections(final int hmcID, final NIIPSecConnection[] ipSecConns) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: activateIPSecConnections is not supported on this HMC");
    }

    /**
     * Deactivation refuses the whole array, just as activation does.
     */
    public NIIPSecResult[] deactivateIPSecConnections(final int hmcID, final NIIPSecConnection[] ipSecConns) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: deactivateIPSecConnections is not supported on this HMC");
    }

    /**
     * IPSec connections cannot be listed, which matches none being created here.
     */
    public NIIPSecConnQueryResult[] getIPSecConnections(final int hmcID) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getIPSecConnections is not supported on this HMC");
    }

    /**
     * The security mode is not changed, whatever value is passed.
     */
    public NIConfigResult modifySecurityMode(final int hmcID, final int securityMode) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifySecurityMode is not supported on this HMC");
    }

    /**
     * Peer HMC requests declare no exception, so instead of throwing they return null for any
     * method name and parameters, and callers must check for null before using the result.
     */
    public NIConfigResult handlePeerHMCRequest(final String methodName, final int[] parameters)
    {
        return null;
    }

    /**
     * The object-parameter form behaves the same way and returns null, whatever it is asked.
     */
    public NIResult handlePeerHMCRequest(final String methodName, final Object[] parameterObjs)
    {
        return null;
    }

    /**
     * Port 1750 is not enabled, for any HMC ID.
     */
    public NIHMCDomainResult[] enablePort1750(final int hmcId) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: enablePort1750 is not supported on this HMC");
    }

    /**
     * Disabling port 1750 is refused, just as enabling it is.
     */
    public NIHMCDomainResult[] disablePort1750(final int hmcId) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: disablePort1750 is not supported on this HMC");
    }

    /**
     * The security mode cannot be queried, for any HMC ID.
     */
    public NIQuerySecurityModeResult[] querySecurityMode(final int hmcId) throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: querySecurityMode is not supported on this HMC");
    }

    /**
     * getDSCLILevel answers no level, matching getManagementLevel.
     */
    public NIVersion getDSCLILevel() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getDSCLILevel is not supported on this HMC");
    }

    /**
     * No agent status is collected, so the result array is never produced.
     */
    public NIQueryEssAgentStatusResult[] queryEssAgentStatus() throws NIServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: queryEssAgentStatus is not supported on this HMC");
    }

    /**
     * Key server reachability is not tested, and the ID is not looked up.
     */
    public NIConfigResult[] testEkmAccessable(final NIEKMServerID ekmServerID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: testEkmAccessable is not supported on this HMC");
    }

    /**
     * The login message cannot be read.
     */
    public NIConfigQueryResult getLoginMessage() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getLoginMessage is not supported on this HMC");
    }

    /**
     * The login preference is not applied, so the login message stays as it is.
     */
    public NIConfigResult setLoginMessage(final NILoginPreference loginPreference) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: setLoginMessage is not supported on this HMC");
    }

    /**
     * No connection to the host and port is attempted, and the exception comes back without any
     * network access.
     */
    public NIResultImpl isServerAvailable(final String hostname, final int port) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: isServerAvailable is not supported on this HMC");
    }

    /**
     * Product switch status is not reported for any image.
     */
    public NIConfigQueryResult getProductSwitchStatus(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getProductSwitchStatus is not supported on this HMC");
    }

    /**
     * No software PID is installed, and the PID string is not validated.
     */
    public NIConfigResult installSoftwarePID(final NIESSID essID, final String pid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: installSoftwarePID is not supported on this HMC");
    }

    /**
     * Uninstalling a PID fails the same way, for any image and PID.
     */
    public NIConfigResult uninstallSoftwarePID(final NIESSID essID, final String pid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: uninstallSoftwarePID is not supported on this HMC");
    }

    /**
     * The PID list is not produced for any image ID.
     */
    public NIConfigQueryResult getSoftwarePIDs(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getSoftwarePIDs is not supported on this HMC");
    }

    /**
     * The CSM license key is not stored, whether or not it is marked as the active key.
     */
    public NISoftwareInstallResult[] modifyCSMLICKey(final NIESSID essID, final String key, final Boolean isActiveKey) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyCSMLICKey is not supported on this HMC");
    }

    /**
     * CSM installation fails, and the software object is not read.
     */
    public NISoftwareInstallResult[] installCSM(final NISoftware software) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: installCSM is not supported on this HMC");
    }

    /**
     * The CSM info type is not range-checked before the throw.
     */
    public NIConfigQueryResult getCSMInfo(final NIESSID essID, final int csmInfoType) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getCSMInfo is not supported on this HMC");
    }

    /**
     * No file leaves this HMC for a peer, and the file name is not opened.
     */
    public NIImportFileResult deliveryFileToPeerHMC(final NIESSID essID, String fileName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: deliveryFileToPeerHMC is not supported on this HMC");
    }

    /**
     * Declared to return a boolean, yet it never answers true or false. The capability question
     * ends in NIUnsupportedException, so callers must handle that rather than read it as false.
     */
    public boolean isPIDFunctionSupportedOnMachine(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: isPIDFunctionSupportedOnMachine is not supported on this HMC");
    }

    /**
     * The certificate is not imported into the encryption group.
     */
    public NIConfigResult importEncyptionCertificate(final NIEncryptionGroupID encyptionGroup, final NIEncyptionGroupCertificate certinfo) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: importEncyptionCertificate is not supported on this HMC");
    }

    /**
     * zHyperLink status is not queried, whatever the ID array holds.
     */
    public NIConfigQueryResult getZHyperLinkStatus(NIESSID[] essIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getZHyperLinkStatus is not supported on this HMC");
    }

    /**
     * The secure value is not range-checked, and read access stays unchanged.
     */
    public NIConfigResult modifyZHyperLinkRead(NIESSID essID, int secure) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyZHyperLinkRead is not supported on this HMC");
    }

    /**
     * Write access is refused in the same way as read access.
     */
    public NIConfigResult modifyZHyperLinkWrite(NIESSID essID, int secure) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: modifyZHyperLinkWrite is not supported on this HMC");
    }

    /**
     * No copy to a peer HMC runs, and the source file, destination folder, overwrite flag and
     * timeout are not read.
     */
    public NIResult copySmallFileToPeerHMC(String sourceFileName, String peerDestinationFolder, final boolean overwrite, final int timeout) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: copySmallFileToPeerHMC is not supported on this HMC");
    }

    /**
     * The RPQ install state for deferred DDM service is not queried.
     */
    public NIQueryRPQInstallResult queryDDMNoDeferredServiceRPQ(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: queryDDMNoDeferredServiceRPQ is not supported on this HMC");
    }

    /**
     * Vendor information is not reported.
     */
    public NIVendor getVendorInfo() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: getVendorInfo is not supported on this HMC");
    }

    /**
     * The HMC web user interface users are not listed.
     */
    public NIHMCWUIUserResult queryHMCWUIUsers() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException
    {
        throw new NIUnsupportedException("NIDomainServiceAgent: queryHMCWUIUsers is not supported on this HMC");
    }
}
