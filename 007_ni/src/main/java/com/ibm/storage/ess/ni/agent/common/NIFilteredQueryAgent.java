/*
 * Looks up the volume group first when one is given, then asks the agent for the volumes of each
 * LSS in turn and keeps those the group lists. The first unsuccessful lookup ends the whole query
 * with that lookup's code and a null list, discarding volumes already gathered.
 */
package com.ibm.storage.ess.ni.agent.common;

import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIFilter;
import com.ibm.storage.ess.ni.application.results.NIFilteredQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.agent.sfiserver.NILogicalConfigurationServiceAgent;
import com.ibm.storage.ess.ni.results.NIFilteredQueryResultImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Filtered volume queries: the volumes of the given LSSs, and with a volume group only those in
 * the group. The filter names no further criteria.
 */
public class NIFilteredQueryAgent {
    private NIFilteredQueryAgent() {
    }

    public static NIFilteredQueryResult filterQueryVolumes(NILogicalConfigurationServiceAgent agent, NILSSID[] lssIds,
            NIFilter filter, NIVolumeGroupID volumeGroupId) throws NIServerException {
        NIVolumeGroup group = null;
        if (volumeGroupId != null) {
            NIConfigQueryResult groups = agent.getVolumeGroups(new NIVolumeGroupID[] { volumeGroupId });
            // A group ID that matches nothing also ends the query, with that group query's own
            // code.
            if (!groups.isSuccessful() || groups.getResourceList().isEmpty()) {
                return new NIFilteredQueryResultImpl(null, false, groups.getCode());
            }
            // Only the first group returned is used.
            group = (NIVolumeGroup) groups.getResourceList().get(0);
        }
        List volumes = new ArrayList();
        for (int i = 0; i < lssIds.length; i++) {
            NIConfigQueryResult result = agent.getVolumes(lssIds[i]);
            if (!result.isSuccessful()) {
                return new NIFilteredQueryResultImpl(null, false, result.getCode());
            }
            for (Object o : result.getResourceList()) {
                NIVolume volume = (NIVolume) o;
                // Without a group every volume is kept, and a group with no volume list keeps
                // none; matching rests on the equality of the volume IDs.
                if (group == null || (group.getVolumeGroupList() != null
                        && group.getVolumeGroupList().contains((NIVolumeID) volume.getID()))) {
                    volumes.add(volume);
                }
            }
        }
        // Volumes are in the order of the LSS array, then in the agent's order within each LSS.
        return new NIFilteredQueryResultImpl(volumes, true, 0);
    }
}
