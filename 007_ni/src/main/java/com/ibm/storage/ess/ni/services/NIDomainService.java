/*
 * Declares the contract for domain-level management of a storage system: reading and changing the
 * storage plex, storage facilities and ESS units, power and energy settings, clocks,
 * remote-support VPN, HMC access, IPSec certificates and connections, EKM servers, login messages,
 * software PIDs and CSM licences, ZHyperLink settings and file copies to a peer HMC. Callers pick
 * targets by typed identifiers such as NIESSID, NIStorageFacilityID and NIEKMServerID, or, for
 * HMC-level calls, by an int hmcID that the constants at the top give a range for. Most methods
 * carry an NICustomRolesRequiredPermissions annotation that names custom-role permissions, or sets
 * isMandatory = true on nearly every query; a few mutating calls carry none. Results come back as
 * NI result objects or arrays of them, and failures surface through the declared NI exceptions. No
 * state is held here; the constants are shared between implementations and callers.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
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
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIEKMServerID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.option.NIEKMOption;
import com.ibm.storage.ess.ni.option.NIIPSecCreate;
import com.ibm.storage.ess.ni.option.config.NISFPowerControlMode;
import com.ibm.storage.ess.ni.results.NIHMCDomainResult;
import com.ibm.storage.ess.ni.results.NIResultImpl;
import com.ibm.storage.ess.ni.security.common.NICustomRolesRequiredPermissions;

import java.net.InetAddress;
import java.util.Calendar;

/**
 * All members are implicitly public, and fields implicitly static and final, so the explicit
 * modifiers below change nothing.
 */
public interface NIDomainService {
  /**
   * At -1 this lies below MIN_VALID_HMC_ID, so an inclusive 0-to-2 range check rejects it.
   */
  public static final int INVALID_HMC = -1;
  /**
   * Together with HMC_ALL the two console ids fill the range 0 to 2 exactly, so a bounds check
   * alone cannot tell "all" from a single HMC.
   */
  public static final int HMC1 = 1;
  public static final int HMC2 = 2;
  /**
   * Zero still counts as valid, because MIN_VALID_HMC_ID is also 0.
   */
  public static final int HMC_ALL = 0;
  /**
   * Inclusive bounds for an int hmcID: any v with 0 <= v <= 2 passes, while -1 (INVALID_HMC) or 3
   * fails.
   */
  public static final int MIN_VALID_HMC_ID = 0;
  public static final int MAX_VALID_HMC_ID = 2;
  
  /**
   * Component ids run 1 to 4 with no gap, so 0 falls outside the valid set.
   */
  public static final int COMPONENT_DSGUI = 1;
  public static final int COMPONENT_DSCIM = 2;
  public static final int COMPONENT_ESSNI = 3;
  public static final int COMPONENT_DSWUI = 4;
  /**
   * Inclusive bounds; a fifth component needs MAX_VALID_COMPONENT_ID raised along with the new
   * constant, or range checks will reject it.
   */
  public static final int MIN_VALID_COMPONENT_ID = 1;
  public static final int MAX_VALID_COMPONENT_ID = 4;
  
  /**
   * Declared in descending numeric order: compliance 2, legacy 1, unknown 0.
   */
  public static final int SECURITY_MODE_COMPLIANCE = 2;
  public static final int SECURITY_MODE_LEGACY = 1;
  public static final int SECURITY_MODE_UNKNOWN = 0;
  /**
   * The valid range 1 to 2 leaves out SECURITY_MODE_UNKNOWN, so 0 fails a bounds check, just as 3
   * does.
   */
  public static final int MIN_VALID_SECURITY_ID = 1;
  public static final int MAX_VALID_SECURITY_ID = 2;
  
  /**
   * Two string states for a CSM licence key; modifyCSMLICKey itself takes a Boolean isActiveKey,
   * so any mapping between these strings and that flag lies outside this declaration.
   */
  public static final String CSM_LIC_KEY_ACTIVE = "active";
  public static final String CSM_LIC_KEY_DEACTIVE = "deactive";
  /**
   * Its text equals the modifyCSMLICKey method name, character for character.
   */
  public static final String MODIFY_CSM_LIC_KEY = "modifyCSMLICKey";
  
  /**
   * Fixed endpoint on the local host over HTTPS. Its trailing slash lets a task path be appended
   * directly, and because port and path are constants, moving the service means changing this
   * value.
   */
  public static final String Z_HYPER_LINK_RAS_API_URL = "https://localhost:13443/svcapi/svctasks/sfi/";
  /**
   * Each string key's text equals its own constant name.
   */
  public static final String CONTROL_SWITCH="ControlSwitch";
  public static final String NEED_QR="NeedQR";
  public static final int Z_HYPER_LINK_PORT_BAY_TYPE = 2;
  
  /**
   * Fixed positions 0 to 3, one per named field. They must stay distinct, and indexing by them
   * needs at least four elements: WUI_AUTH_POS 3 requires length 4.
   */
  public static final int WUI_USER_ID_POS = 0;
  public static final int WUI_ROLE_POS = 1;
  public static final int WUI_DESC_POS = 2;
  public static final int WUI_AUTH_POS = 3;
  /**
   * Both separators are single characters and neither is a regex metacharacter, so passing them to
   * String.split treats them literally.
   */
  public static final String WUI_LINE_SEPARATOR = ",";
  public static final String WUI_PROPERTY_SEPARATOR = "=";
  
  /**
   * The parameterless overload reads the plex without narrowing to an ESS. Here isMandatory = true
   * takes the place of a named permission, as on most queries.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getStoragePlex() 
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Scopes the same plex query to one ESS through its NIESSID.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getStoragePlex(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * The annotation lists two permissions in one array, SNMP trap notifications and system
   * settings, where most setters name a single one.
   */
  @NICustomRolesRequiredPermissions({ NICustomRolesPermissions.MANAGE_SNMP_TRAP_NOTIFICATIONS,
      NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS })
  public NIConfigResult modifyStoragePlex(final NIStoragePlex storagePlex)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Facilities can be read three ways: all, an id array, or one id through getStorageFacility. All
   * three return NIConfigQueryResult, so callers handle them alike.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getStorageFacilities() 
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * An id array selects a subset; what an empty or null array yields is not fixed by this
   * signature.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getStorageFacilities(final NIStorageFacilityID[] storageFacilityIDs)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getStorageFacility(final NIStorageFacilityID storageFacilityID) 
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Takes a whole NIStorageFacility resource rather than an id, so the caller carries the changed
   * values inside the resource.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CHANGE_HMC_ACCESS_SETTINGS)
    /** Change HMC Access Settings. */
  public NIConfigResult modifyStorageFacility(final NIStorageFacility storageFacility)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Power on and power off both take the full facility resource and share the same permission
   * constant.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.POWER_OFF_SYSTEM) /** Power Off System. */
  public NIConfigResult manualPowerOn(final NIStorageFacility storageFacility)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.POWER_OFF_SYSTEM) /** Power Off System. */
  public NIConfigResult manualPowerOff(final NIStorageFacility storageFacility)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Energy Star is switched by two separate calls keyed by facility id, rather than one call with
   * a flag.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS) /** Manage System Settings. */
  public NIConfigResult enableEnergyStar(final NIStorageFacilityID storageFacilityID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS) /** Manage System Settings. */
  public NIConfigResult disableEnergyStar(final NIStorageFacilityID storageFacilityID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * The mode travels as an NISFPowerControlMode option. Unlike manualPowerOn and manualPowerOff,
   * this call needs only the facility id.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS) /** Manage System Settings. */
  public NIConfigResult requestPowerControlMode(final NIStorageFacilityID storageFacilityID, final NISFPowerControlMode powerControlMode)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Facility-level forceOffline; a later overload takes an NIESSID to act on a single ESS instead.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.TROUBLESHOOTING) /** Troubleshooting. */
  public NIConfigResult forceOffline(final NIStorageFacility storageFacility)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * ESS queries come in three scopes: all, an id array, or every ESS under one storage facility.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getESSs()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getESSs(final NIESSID[] essIDs)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getESSs(final NIStorageFacilityID storageFacilityID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Lists four permissions, covering system settings, volume and LSS management, and open-systems
   * configuration. No other method here names as many.
   */
  @NICustomRolesRequiredPermissions({ NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS,
      NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
      NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
      NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION})
  public NIConfigResult modifyESS(final NIESS ess)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Like getESSs() it takes no arguments and returns NIConfigQueryResult; the signatures show no
   * difference between the two.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getAllESS()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Shares its name and permission with the facility overload. Java picks between them at compile
   * time by the static parameter type.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.TROUBLESHOOTING) /** Troubleshooting. */
  public NIConfigResult forceOffline(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Reads one ESS clock as an NICalendarResult. setCalendar writes a java.util.Calendar and
   * returns the same result type.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NICalendarResult getCalendar(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS)
  public NICalendarResult setCalendar(final NIESSID essID, final Calendar calendar)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Returns NIVersion directly, with no result wrapper, so there is no status field to inspect.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIVersion getManagementLevel()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Queried per ESS through its NIESSID.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIHarvestProgressResult getHarvestProgress(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * VPN start, query and stop all take an int hmcID rather than a typed id. Start and stop share
   * the HMC-access permission, while the query is marked isMandatory.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CHANGE_HMC_ACCESS_SETTINGS) /**  Change HMC Access Settings. */
  public NIVPNResult initiateRemoteSupportVPN(final int hmcID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIVPNQueryResult queryRemoteSupportVPN(final int hmcID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CHANGE_HMC_ACCESS_SETTINGS) /**  Change HMC Access Settings. */
  public NIVPNResult terminateRemoteSupportVPN(final int hmcID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Declares only NIUnsupportedException, so callers need not handle the server, availability or
   * authorization exceptions the neighbouring methods declare.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public InetAddress[] getHMCsAddress()
    throws NIUnsupportedException;

  /**
   * add an EKM server with the specified EKM definition
   */
  @NICustomRolesRequiredPermissions({NICustomRolesPermissions.MANAGE_DATA_AT_REST_ENCRYPTION,
                                      NICustomRolesPermissions.MANAGE_DATA_IN_FLIGHT_ENCRYPTION}) /** Manage Data-at-Rest or Data-in-Flight Encryption. */
  public NIConfigResult createEkmServer(final NIEKMServer ekmServer)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  /**
   * add an EKM server with the specified EKM definition and options
   */
  @NICustomRolesRequiredPermissions({NICustomRolesPermissions.MANAGE_DATA_AT_REST_ENCRYPTION,
                                      NICustomRolesPermissions.MANAGE_DATA_IN_FLIGHT_ENCRYPTION}) /** Manage Data-at-Rest or Data-in-Flight Encryption. */
  public NIConfigResult createEkmServer(final NIEKMServer ekmServer, final NIEKMOption[] options)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * modify an EKM server with the specified EKM definition
   */
  @NICustomRolesRequiredPermissions({NICustomRolesPermissions.MANAGE_DATA_AT_REST_ENCRYPTION,
                                      NICustomRolesPermissions.MANAGE_DATA_IN_FLIGHT_ENCRYPTION}) /** Manage Data-at-Rest or Data-in-Flight Encryption. */
  public NIConfigResult modifyEkmServer(final NIEKMServer ekmServer)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * modify an EKM server with the specified EKM definition and other option parameters
   */
  @NICustomRolesRequiredPermissions({NICustomRolesPermissions.MANAGE_DATA_AT_REST_ENCRYPTION,
                                      NICustomRolesPermissions.MANAGE_DATA_IN_FLIGHT_ENCRYPTION}) /** Manage Data-at-Rest or Data-in-Flight Encryption. */
  public NIConfigResult modifyEkmServer(final NIEKMServer ekmServer, final NIEKMOption[] options, 
        final NIEncryptionGroupType encryptionGroupType, final int encryptionGroupIndex)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;  

  /**
   * delete an EKM server with the given ID
   */
  @NICustomRolesRequiredPermissions({NICustomRolesPermissions.MANAGE_DATA_AT_REST_ENCRYPTION,
                                      NICustomRolesPermissions.MANAGE_DATA_IN_FLIGHT_ENCRYPTION}) /** Manage Data-at-Rest or Data-in-Flight Encryption. */
  public NIConfigResult deleteEkmServer(final NIEKMServerID ekmServerID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * get all EKM servers
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getEkmServers()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * get the given EKM servers
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getEkmServers(final NIEKMServerID[] ekmServerIDs, final boolean flag)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * get the given EKM servers
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getEkmServers(final NIEKMServerID[] ekmServerIDs)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Returns the plex name in a result type of its own, apart from the full getStoragePlex query.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIStoragePlexUserNameResult getStoragePlexName()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Lists three permissions, remote support center, assist on-site and HMC access settings. Like
   * the other HMC access and IPSec calls, it declares only NIServerException.
   */
  @NICustomRolesRequiredPermissions({ NICustomRolesPermissions.MANAGE_REMOTE_SUPPORT_CENTER_RSC_CONNECTION,
	  NICustomRolesPermissions.MANAGE_ASSIST_ONSITE_AoS_CONNECTION,
      NICustomRolesPermissions.CHANGE_HMC_ACCESS_SETTINGS })
  public NIHMCAccessResult modifyHMCAccess(final int hmcID, final NIHMCAccess access)
    throws NIServerException;
  
  /**
   * Returns an array of query results even though it takes a single hmcID.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIHMCAccessQueryResult[] getHMCAccesses(final int hmcID)
    throws NIServerException;
  
  /**
   * The IPSec mutating calls carry no NICustomRolesRequiredPermissions annotation, while the IPSec
   * queries are marked isMandatory.
   */
  public NIIPSecResult[] addIPSecCertificate(final int hmcID, final String certAlias, final String certURL, final String keystorePwd, final NIIPSecCreate[] ipSecAttrs)
    throws NIServerException;
  
  /**
   * Removes certificates by an array of aliases, the same kind of string given as certAlias to
   * addIPSecCertificate.
   */
  public NIIPSecResult[] removeIPSecCertificates(final int hmcID, final String[] certAlias)
    throws NIServerException;
  
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIIPSecCertQueryResult[] getIPSecCertificates(final int hmcID)
    throws NIServerException;
  
  /**
   * Each connection is named by connName; deleteIPSecConnections later takes such names as a
   * String array.
   */
  public NIIPSecResult[] createIPSecConnections(final int hmcID, final String connName, final String localCertName, final NIIPSecCreate[] ipSecAttrs)
    throws NIServerException;
  
  public NIIPSecResult[] deleteIPSecConnections(final int hmcID, final String[] connNames)
    throws NIServerException;
  
  /**
   * Daemon start and stop take only the hmcID and return result arrays, like the other IPSec
   * calls.
   */
  public NIIPSecResult[] startIPSecDaemon(final int hmcID)
    throws NIServerException;

  public NIIPSecResult[] stopIPSecDaemon(final int hmcID)
    throws NIServerException;
  
  /**
   * Activation and deactivation take NIIPSecConnection resources, whereas deletion takes bare
   * names.
   */
  public NIIPSecResult[] activateIPSecConnections(final int hmcID, final NIIPSecConnection[] ipSecConns)
    throws NIServerException;
  
  public NIIPSecResult[] deactivateIPSecConnections(final int hmcID, final NIIPSecConnection[] ipSecConns)
    throws NIServerException;
  
  /**
   * Together with getIPSecCertificates, this is one of only two IPSec members that carry an
   * annotation.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIIPSecConnQueryResult[] getIPSecConnections(final int hmcID)
    throws NIServerException;

  /**
   * securityMode is a bare int. MIN_VALID_SECURITY_ID 1 and MAX_VALID_SECURITY_ID 2 bracket legacy
   * and compliance, which leaves SECURITY_MODE_UNKNOWN 0 outside.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.TROUBLESHOOTING)
  public NIConfigResult modifySecurityMode(final int hmcID, final int securityMode)
    throws NIServerException;

  /**
   * Declares no checked exceptions, so failures can only come back in the result or as unchecked
   * exceptions. The operation is named by a String, not by a typed reference.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigResult handlePeerHMCRequest(final String methodName, final int[] parameters);

  /**
   * An int[] argument binds to the overload above, since int[] is not an Object[]. A bare null
   * literal matches both overloads, so the call fails to compile without a cast.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIResult handlePeerHMCRequest(final String methodName, final Object[] parameterObjs);

  /**
   * Port enable and disable carry no permission annotation and return NIHMCDomainResult arrays.
   */
  public NIHMCDomainResult[] enablePort1750(final int hmcId)
    throws NIServerException;

  public NIHMCDomainResult[] disablePort1750(final int hmcId)
    throws NIServerException;

  /**
   * Query counterpart of modifySecurityMode; like it, it declares only NIServerException.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIQuerySecurityModeResult[] querySecurityMode(final int hmcId)
    throws NIServerException;
  
  /**
   * Returns an unwrapped NIVersion, like getManagementLevel, here for the command-line level.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIVersion getDSCLILevel()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Takes no HMC or ESS scope and declares only NIServerException.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIQueryEssAgentStatusResult[] queryEssAgentStatus()
    throws NIServerException;

  /**
   * Returns an array even for a single EKM server id. Its permission pair matches the EKM create,
   * modify and delete calls.
   */
  @NICustomRolesRequiredPermissions({NICustomRolesPermissions.MANAGE_DATA_AT_REST_ENCRYPTION,
                                      NICustomRolesPermissions.MANAGE_DATA_IN_FLIGHT_ENCRYPTION}) /** Manage Data-at-Rest or Data-in-Flight Encryption. */
  public NIConfigResult[] testEkmAccessable(final NIEKMServerID ekmServerID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  // Login preference
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getLoginMessage()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * The setter takes a whole NILoginPreference, while the getter takes nothing and returns the
   * generic query result.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS)
  public NIConfigResult setLoginMessage(final NILoginPreference loginPreference)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Returns the concrete NIResultImpl rather than the NIResult interface that other methods use.
   * Host name and port come from the caller.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIResultImpl isServerAvailable(final String hostname, final int port)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  // CSM & license
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getProductSwitchStatus(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Install and uninstall share one permission, and both pass the PID as a String scoped to one
   * ESS.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS) /** Manage System Settings. */
  public NIConfigResult installSoftwarePID(final NIESSID essID, final String pid)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS) /** Manage System Settings. */
  public NIConfigResult uninstallSoftwarePID(final NIESSID essID, final String pid)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;  
  
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getSoftwarePIDs(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * isActiveKey is a boxed Boolean, so null is a possible third value besides true and false. The
   * call returns an array of install results.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.INSTALL_SOFTWARE)
  public NISoftwareInstallResult[] modifyCSMLICKey(final NIESSID essID, final String key, final Boolean isActiveKey)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Takes an NISoftware resource with no ESS id, unlike modifyCSMLICKey.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.INSTALL_SOFTWARE)
  public NISoftwareInstallResult[] installCSM(final NISoftware software)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * csmInfoType is a bare int whose accepted values are not named here.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getCSMInfo(final NIESSID essID, final int csmInfoType)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Scoped by an ESS id and answered with an import-file result.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS)
  public NIImportFileResult deliveryFileToPeerHMC(final NIESSID essID, String fileName)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Returns a primitive boolean, so no null can stand for "unknown"; the answer is true, false or
   * a thrown exception.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public boolean isPIDFunctionSupportedOnMachine(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Carries no permission annotation. The encryption group id and the certificate info arrive as
   * separate arguments.
   */
  public NIConfigResult importEncyptionCertificate(final NIEncryptionGroupID encyptionGroup, final NIEncyptionGroupCertificate certinfo)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Status is read for an array of ESS ids at once, while the read and write settings are changed
   * one ESS at a time.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIConfigQueryResult getZHyperLinkStatus(NIESSID[] essIDs)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * secure is a bare int flag whose values are not named here. Read and write are separate calls
   * under the same permission.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MODIFY_ZHYPERLINK_SETTINGS)
  public NIConfigResult modifyZHyperLinkRead(NIESSID essID, int secure)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MODIFY_ZHYPERLINK_SETTINGS)
  public NIConfigResult modifyZHyperLinkWrite(NIESSID essID, int secure)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * The timeout is a bare int whose unit is not given by this signature.
   */
  @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_SYSTEM_SETTINGS)
  public NIResult copySmallFileToPeerHMC(String sourceFileName, String peerDestinationFolder, final boolean overwrite, final int timeout)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

  /**
   * Per-ESS query that returns a dedicated RPQ install result.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIQueryRPQInstallResult queryDDMNoDeferredServiceRPQ(final NIESSID essID)
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Returns NIVendor directly, with no ESS scope.
   */
  @NICustomRolesRequiredPermissions(isMandatory = true)
  public NIVendor getVendorInfo()
    throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
  
  /**
   * Carries no annotation and, like importEncyptionCertificate, declares all four exceptions.
   */
  public NIHMCWUIUserResult queryHMCWUIUsers() 
	throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
