/*
 * Answers host queries through the local RMC session. Hosts (IBM.EssSCSIHost) and clusters
 * (IBM.EssSCSIHostCluster) are selected with an RMC selection string, and each resource comes back
 * as an array of McAttribute, read by name with value(). An McException becomes an unsuccessful
 * result that carries the exception's code. The logical configuration agent is used only to turn a
 * cluster's volume group into its volumes.
 */
package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McException;
import com.ibm.rsct.util.CtDataType;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.NItoMcConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.application.resource.NIHostVolumeMap;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIHostClusterID;
import com.ibm.storage.ess.ni.identifiers.NIHostID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.resource.NISCSIHostImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The host configuration of this LPAR, as far as the logical configuration agent asks for it
 * when a volume group is deleted: the SCSI hosts (IBM.EssSCSIHost) and host clusters
 * (IBM.EssSCSIHostCluster) that use a volume group, a cluster's volume map, and taking a volume
 * group from the hosts that are in no cluster.
 */
public class NIHostConfigurationServiceAgent extends NIConfigServiceAgent {
    static final String HOST_CLASS = "IBM.EssSCSIHost";
    static final String CLUSTER_CLASS = "IBM.EssSCSIHostCluster";
    static final String NAME = "name";
    static final String CLUSTER = "cluster";
    static final String VOLUME_GROUP = "volumeGroup";

    private final NILogicalConfigurationServiceAgent logicalAgent;

    public NIHostConfigurationServiceAgent(NILogicalConfigurationServiceAgent logicalAgent) {
        this.logicalAgent = logicalAgent;
    }

    /**
     * Searches the attributes by name and returns null both when the attribute is missing and when
     * it has no value.
     */
    private static String value(McAttribute[] attributes, String name) {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].getName().equals(name)) {
                CtDataType value = attributes[i].getValue();
                return value == null ? null : NIfromMcConverter.toString(value);
            }
        }
        return null;
    }

    /**
     * The group number is compared unquoted, so group 5 gives volumeGroup==5, while names below
     * are compared in quotes.
     */
    private static String usingGroup(NIVolumeGroupID group) {
        return VOLUME_GROUP + "==" + group.getVolumeGroupNumber();
    }

    /** The host clusters that use the volume group. */
    public NIConfigQueryResult getSCSIClustersBasicInfo(NIVolumeGroupID group) {
        try {
            McAttribute[][] clusters = NIMcSessionManager.localSession.queryResources(CLUSTER_CLASS, usingGroup(group));
            List list = new ArrayList();
            for (int i = 0; i < clusters.length; i++) {
                list.add(new NIHostClusterID(value(clusters[i], NAME)));
            }
            return new NIConfigQueryResultImpl(list, true, 0);
        } catch (McException e) {
            return new NIConfigQueryResultImpl(null, false, e.getCode());
        }
    }

    /** The SCSI hosts that use the volume group. */
    public NIConfigQueryResult getHosts(NIVolumeGroupID group) {
        try {
            McAttribute[][] hosts = NIMcSessionManager.localSession.queryResources(HOST_CLASS, usingGroup(group));
            List list = new ArrayList();
            for (int i = 0; i < hosts.length; i++) {
                // A host whose cluster attribute is null or empty counts as being in no cluster
                // and gets a null cluster ID.
                String cluster = value(hosts[i], CLUSTER);
                list.add(new NISCSIHostImpl(new NIHostID(value(hosts[i], NAME)),
                        cluster == null || cluster.isEmpty() ? null : new NIHostClusterID(cluster)));
            }
            return new NIConfigQueryResultImpl(list, true, 0);
        } catch (McException e) {
            return new NIConfigQueryResultImpl(null, false, e.getCode());
        }
    }

    /** The volume map of the host cluster: the volumes of the volume group it uses, none if none. */
    public NIConfigQueryResult queryClusterVolumeMap(NIHostClusterID cluster) throws NIServerException {
        try {
            McAttribute[][] clusters = NIMcSessionManager.localSession.queryResources(CLUSTER_CLASS,
                    NAME + "==\"" + cluster.getName() + "\"");
            List list = new ArrayList();
            // Only the first matching cluster is read, and no match leaves the list empty.
            String group = clusters.length == 0 ? null : value(clusters[0], VOLUME_GROUP);
            // A negative number means the cluster has no volume group, and this is the value
            // unmapVolgrpFromNomadicHost writes, -1. In both cases the map list stays empty.
            if (group != null && Integer.parseInt(group) >= 0) {
                NIConfigQueryResult groups = logicalAgent.getVolumeGroups(new NIVolumeGroupID[] {
                        new NIVolumeGroupID(null, Integer.parseInt(group)) });
                // A failed volume group query is handed back as it stands, with its own code.
                if (!groups.isSuccessful()) {
                    return groups;
                }
                for (Object o : groups.getResourceList()) {
                    list.add(new NIHostVolumeMap(((NIVolumeGroup) o).getVolumeGroupList()));
                }
            }
            return new NIConfigQueryResultImpl(list, true, 0);
        } catch (McException e) {
            return new NIConfigQueryResultImpl(null, false, e.getCode());
        }
    }

    /** Takes the volume group from the hosts that use it and are in no host cluster. */
    public NIConfigResult unmapVolgrpFromNomadicHost(NIVolumeGroupID group) {
        try {
            McAttribute[][] hosts = NIMcSessionManager.localSession.queryResources(HOST_CLASS, usingGroup(group));
            for (int i = 0; i < hosts.length; i++) {
                String cluster = value(hosts[i], CLUSTER);
                // Hosts in a cluster keep the group, and only the hosts in no cluster are changed.
                if (cluster == null || cluster.isEmpty()) {
                    // Each host is selected by its quoted name and its volumeGroup is set to -1.
                    // If an McException occurs partway through, the hosts already changed stay
                    // changed and the result reports failure.
                    NIMcSessionManager.localSession.setAttributes(HOST_CLASS,
                            NAME + "==\"" + value(hosts[i], NAME) + "\"",
                            new McAttribute[] { new McAttribute(VOLUME_GROUP, 0, NItoMcConverter.fromInt(-1)) });
                }
            }
            // The result is identified by the volume group that was taken from the hosts.
            return new NIConfigResultImpl(group, true, 0);
        } catch (McException e) {
            return new NIConfigResultImpl(group, false, e.getCode());
        }
    }
}
