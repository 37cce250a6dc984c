package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIHost;
import com.ibm.storage.ess.ni.application.resource.NIHostCluster;
import com.ibm.storage.ess.ni.application.resource.NIHostPort;
import com.ibm.storage.ess.ni.application.resource.NIHostVolumeMap;
import com.ibm.storage.ess.ni.application.resource.NIPortMask;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIHostUserNamesResult;
import com.ibm.storage.ess.ni.application.results.NIPortProfilesResult;
import com.ibm.storage.ess.ni.application.results.NIQueryKnownWWPNResult;
import com.ibm.storage.ess.ni.application.results.NIQueryUnknownWWPNResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIHostClusterID;
import com.ibm.storage.ess.ni.identifiers.NIHostID;
import com.ibm.storage.ess.ni.identifiers.NIHostName;
import com.ibm.storage.ess.ni.identifiers.NIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NIHostPortWWPN;
import com.ibm.storage.ess.ni.identifiers.NISCSIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupOption;
import com.ibm.storage.ess.ni.security.common.NICustomRolesRequiredPermissions;

/**
 * The Interface for Network Interface for Host and Host Port Configuration.
 */
public interface NIHostConfigurationService {

    /**
     * This method is used for getting a list of hosts for specified ESS system.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return An object holding a list of hosts.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHosts(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of hosts with hostId specified.
     *
     * @param hostIds The list of host IDs.
     * @return An object holding a list of hosts.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHosts(final NIHostID[] hostIds) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Creates a new host connection.
     *
     * @param host
     *            The host to create.
     *
     * @return The object holding the new host id and message.
     *
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigCreatedResult createHost(final NIHost host) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for deleting the host with ID specified.
     *
     * @param hostId The host ID to indicate which host is to be deleted.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult deleteHost(final NIHostID hostId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deletes a host.
     *
     * @param host
     * The host to delete.
     *
     * @return Operation result.
     *
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult deleteHost(final NIHost host) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for modifying host configuration.
     *
     * @param newHost Information of modified host.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyHost(final NIHost newHost) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting list of host users.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return Object with a list of user names.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIHostUserNamesResult queryHostUserNames(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Queries port profiles.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return Object with a list of port profiles.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIPortProfilesResult queryPortProfiles(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting information about ports on a host.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @param destid Host connection destid.
     * @return An object holding a list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult queryHostPorts(final NIESSID essid, final String destid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of SCSI host ports on specified ESS system.
     *
     * @param essid The ESS system ID in the form "ESS_XXXXX".
     * @return An object holding a list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getSCSIHostPorts(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of SCSI host ports with SCSI hostport ID specified.
     * @param scsiHostPortIDs a list of SCSI host port IDs
     * @return An object holding a list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getSCSIHostPorts(final NISCSIHostPortID[] scsiHostPortIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports on specified ESS system.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return An object holding a list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPorts(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports with hostport ID specified.
     * @param hostPortIDs A list of host port IDs
     * @return An object holding a list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPorts(final NIHostPortID[] hostPortIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports with host ID specified.
     * @param hostID A host ID
     * @return An object holding a list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPorts(final NIHostID hostID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for creating a new host port.
     *
     * @param newHostPort the new host port to add
     * @return operation result including the new host port ID and the message.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigCreatedResult createHostPort(final NIHostPort newHostPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for deleting the host port with ID specified.
     *
     * @param hostPortId The host port ID that indicates which host port is to be deleted.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult deleteHostPort(final NIHostPortID hostPortId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for modifying the host port.
     *
     * @param newHostPort Information of the modified host port. It must contain host port id.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyHostPort(final NIHostPort newHostPort) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting host's volume mapping.
     *
     * @param hostID The host ID that indicates the host of which volume mapping to query.
     * @return An object holding a list of volumes assigned to the host.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult queryVolumeMap(final NIHostID hostID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for changing volume mapping of a host.
     *
     * @param hostid The ID that indicates which host to modify its volume map.
     * @param volumeMap The new volume map list.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyVolumeMap(final NIHostID hostid, final NIHostVolumeMap volumeMap) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for changing volume mapping of a host.
     *
     * @param hostid The ID that indicates which host to modify its volume map.
     * @param volumeMap The new volume map list.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyVolumeMap(final NIHostID hostid, final NIHostVolumeMap volumeMap, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host.
     *
     * @param hostid The ID that indicates the host to which to assign volumes.
     * @param volumeNumbers The numbers of the volumes to assign to the host.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumes(final NIHostID hostid, final NIVolumeID[] volumeNumbers) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host.
     *
     * @param hostid The ID that indicates the host to which to assign volumes.
     * @param volumeNumbers The numbers of the volumes to assign to the host.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumes(final NIHostID hostid, final NIVolumeID[] volumeNumbers, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host's port.
     *
     * @param hostPortid The ID of the host port to which to assign volumes.
     * @param volumeNumbers The numbers of the volumes to assign to the host.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumes(final NIHostPortID hostPortid, final NIVolumeID[] volumeNumbers) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host's port.
     *
     * @param hostPortid The ID of the host port to which to assign volumes.
     * @param volumeNumbers The numbers of the volumes to assign to the host.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumes(final NIHostPortID hostPortid, final NIVolumeID[] volumeNumbers, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host.
     *
     * @param hostid The ID that indicates the host from which volumes are to be removed.
     * @param volumeNumbers The numbers of the volumes to be removed.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumes(final NIHostID hostid, final NIVolumeID[] volumeNumbers) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host.
     *
     * @param hostid The ID that indicates the host from which volumes are to be removed.
     * @param volumeNumbers The numbers of the volumes to be removed.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumes(final NIHostID hostid, final NIVolumeID[] volumeNumbers, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host's port.
     *
     * @param hostPortid The ID of the host port from which volumes are to be removed.
     * @param volumeNumbers The volume IDs of the volumes to be removed.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumes(final NIHostPortID hostPortid, final NIVolumeID[] volumeNumbers) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host's port.
     *
     * @param hostPortid The ID of the host port from which volumes are to be removed.
     * @param volumeNumbers The volume IDs of the volumes to be removed.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumes(final NIHostPortID hostPortid, final NIVolumeID[] volumeNumbers, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting port-level I/O filtering by host.
     *
     * @param hostID The Host ID.
     * @return Object with a list of port mask.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult queryIOPortMask(final NIHostID hostID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for modifying the port mask.
     *
     * @param hostID The Host ID.
     * @param newPortMask Port Mask Object with Ports to be masked off according to host.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyIOPortMask(final NIHostID hostID, final NIPortMask newPortMask) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of unknown ports connected to the ESS system.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return An object holding a list of unknown ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIQueryUnknownWWPNResult queryUnknownWWPNs(final NIESSID essid, final int fromWWPN, final int toWWPN) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of known ports connected to the ESS system.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return An object holding a list of known ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIQueryKnownWWPNResult queryKnownWWPNs(final NIESSID essid, final int fromWWPN, final int toWWPN) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host clusters for specified ESS system.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return An object holding a list of host clusters.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getClusters(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of clusters with cluster id specified.
     *
     * @param clusterIDs The list of cluster IDs.
     * @return An object holding a list of clusters.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getClusters(final NIHostClusterID[] clusterIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host clusters for specified ESS system.
     *
     * @param essid The ESS system ID in the form ESS_XXXXX.
     * @return An object holding a list of host clusters.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getClustersSimplifiedInfo(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of clusters with cluster id specified.
     *
     * @param clusterIDs The list of cluster IDs.
     * @return An object holding a list of clusters.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getClustersSimplifiedInfo(final NIHostClusterID[] clusterIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for creating a new host cluster.
     *
     * @param newCluster the new host cluster to add.
     * @return operation result including the new host cluster id and the message.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigCreatedResult createCluster(final NIHostCluster newCluster) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for deleting the host cluster with ID specified.
     *
     * @param clusterID The host cluster ID to indicate which host cluster is to be deleted.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult deleteCluster(final NIHostClusterID clusterID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for modifying a host cluster configuration.
     *
     * @param newCluster The new host cluster to modify in the form of a HostCluster object. Its parameters must include a cluster ID.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyCluster(final NIHostCluster newCluster) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting host cluster's volume mapping.
     *
     * @param clusterID The host cluster ID that indicates the host cluster of which volume mapping to query.
     * @return An object holding a list of volumes assigned to the host.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult queryClusterVolumeMap(final NIHostClusterID clusterID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for changing volume mapping of a host cluster.
     *
     * @param clusterID The ID that indicates which host cluster to modify its volume map.
     * @param volumeMap The new volume map list.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyClusterVolumeMap(final NIHostClusterID clusterID, final NIHostVolumeMap volumeMap, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host cluster.
     *
     * @param clusterID The ID that indicates the host cluster to which to assign volumes.
     * @param volumeIDs The IDs of the volumes to assign to the host cluster.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumesToCluster(final NIHostClusterID clusterID, final NIVolumeID[] volumeIDs, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host cluster.
     *
     * @param clusterID The ID that indicates the host cluster from which volumes are to be removed.
     * @param volumeIDs The volume IDs of the volumes to be removed.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumesFromCluster(final NIHostClusterID clusterID, final NIVolumeID[] volumeIDs, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of hosts with host names specified.
     *
     * @param hostNames The list of host names.
     * @return An object holding a list of hosts.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if error is not related to CLI.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHosts(final NIHostName hostNames[]) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of hosts in a host cluster.
     *
     * @param clusterIDs The host cluster ID.
     * @return An object holding a list of hosts.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHosts(final NIHostClusterID clusterIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting simplified information about hosts.
     *
     * @return list of simplified information about hosts
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authourized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostsSimplifiedInfo(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting simplified information about hosts.
     *
     * @return list of simplified information about hosts
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostsSimplifiedInfo(final NIHostName[] hostNames) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting simplified information about hosts.
     *
     * @return List of simplified information about hosts.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostsSimplifiedInfo(final NIHostID[] hostIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting simplified information about hosts.
     *
     * @param clusterID The host cluster ID.
     * @return list of simplified information about hosts
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostsSimplifiedInfo(final NIHostClusterID clusterID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deletes a host.
     *
     * @param hostName
     *            The name of the host to delete.
     *
     * @return Operation result.
     *
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     *
     * @see NICustomRolesRequiredPermissions
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult deleteHost(final NIHostName hostName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports.
     *
     * @param wwpns The list of the host ports' WWPNs.
     * @return Object with the list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPorts(final NIHostPortWWPN[] wwpns) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports.
     *
     * @param hostName The host name.
     * @return Object with the list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPorts(final NIHostName hostName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports simplified information.
     *
     * @return Object with the list of host ports.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPortsSimplifiedInfo(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports simplified information.
     *
     * @param wwpns The list of the host ports' WWPNs.
     * @return Object with the list of host ports simplified information.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPortsSimplifiedInfo(final NIHostPortWWPN[] wwpns) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting a list of host ports simplified information.
     *
     * @param hostName The host name.
     * @return Object with the list of host ports simplified information.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult getHostPortsSimplifiedInfo(final NIHostName hostName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for deleting the host port with WWPN specified.
     *
     * @param wwpn The host port WWPN to indicate which host port is to be deleted.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult deleteHostPort(final NIHostPortWWPN wwpn) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting host's volume mapping.
     *
     * @param hostName The host name that indicates the host of which volume mapping to query.
     * @return Object with a list of volumes assigned to the host.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult queryHostVolumeMap(final NIHostName hostName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for changing volume mapping of a host.
     *
     * @param hostName The host name.
     * @param volumeMap The new volume map list.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if error is not related to CLI.
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyHostVolumeMap(final NIHostName hostName, final NIHostVolumeMap volumeMap, final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host.
     *
     * @param hostName The host name.
     * @param volumeNames The volume IDs of the volumes to assign to the host.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     *
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if error is not related to CLI.
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumesToHost(final NIHostName hostName, final NIVolumeID volumeNames[], final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for assigning the volumes to the host's port.
     *
     * @param wwpn The WWPN of the host port to which to assign volumes.
     * @param volumeNames The volume IDs of the volumes to assign to the host port.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     *
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if error is not related to CLI.
     */

    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult assignVolumesToHostPort(final NIHostPortWWPN wwpn, final NIVolumeID volumeNames[], final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host.
     *
     * @param hostName The host name.
     * @param volumeName The volume IDs of the volumes to be removed.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if error is not related to CLI.
     */
    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumesFromHost(final NIHostName hostName, final NIVolumeID volumeName[], final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for removing the volumes from the host's port.
     *
     * @param wwpn The WWPN of the host port from which volumes must be removed.
     * @param volumeName The volume IDs of the volumes to be removed.
     * @param options Additional options in the form of VolumeGroupOption array. It is optional.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if error is not related to CLI.
     */

    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult unassignVolumesFromHostPort(final NIHostPortWWPN wwpn, final NIVolumeID volumeName[], final NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting port-level I/O filtering by host.
     *
     * @param hostName The host name.
     * @return Object with the list of port mask.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIConfigQueryResult queryHostIOPortMask(final NIHostName hostName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for modifying the port mask.
     *
     * @param hostName The host name.
     * @param portMask Port Mask Object with Ports to be masked off according to host.
     * @return Operation result.
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     */

    @NICustomRolesRequiredPermissions(NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION)
    NIConfigResult modifyHostIOPortMask(final NIHostName hostName, final NIPortMask portMask) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method is used for getting all supported host type
     *
     * @param essid
     *            The ESS system ID in the form of ESS_xxxxx.
     * @return An object may containing the list of host type.
     *
     * @throws NIUnavailableServerException if server is not available.
     * @throws NIServerException if there is a communication error between server and CLI.
     * @throws NIUnauthorizedServerException if ESS system is not authorized.
     * @throws NIUnsupportedException if unsupported request.
     *
     */
    @NICustomRolesRequiredPermissions(isMandatory = true)
    NIResult supportGenericHostType(final NIESSID essid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
