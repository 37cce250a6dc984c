package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.services.NIDomainService;

/**
 * The text forms of resources in the parameters of system events. The storage unit is a
 * parameter of its own, so these leave it out: an LSS is two hex digits ("1A"), a volume four
 * ("1A05"), a host port "I" and four ("I0130"), an extent pool "P" and its number, a volume group
 * "V" and its number.
 */
public class NISystemEventUtil {

    public static String getLSSIDStr(NILSSID lss) {
        return String.format("%02X", lss.getLSSNumber());
    }

    public static String getVolIDStr(NIVolumeID volume) {
        return String.format("%02X%02X", volume.getLSS().getLSSNumber(), volume.getVolNumber());
    }

    public static String getHostPortIDStr(NIHostPortID port) {
        return "I" + intTo4DigitHex(port.getPortID());
    }

    public static String intTo4DigitHex(int value) {
        return String.format("%04X", value);
    }

    public static String getPoolNameFromID(NISystemEventAgent agent, NIExtentPoolID pool) {
        return pool == null ? "" : "P" + pool.getExtentPoolNumber();
    }

    public static String getVolumeGroupNameFromID(NISystemEventAgent agent, NIVolumeGroupID group) {
        return group == null ? "" : "V" + group.getVolumeGroupNumber();
    }

    /**
     * The storage image of this server as events name it: its user name and its ID, or "" when the
     * domain service does not tell.
     */
    public static String getEssName(NISystemEventAgent agent) {
        NIDomainService domain = agent.getDomainService();
        if (domain == null) {
            return "";
        }
        try {
            NIConfigQueryResult result = domain.getESSs();
            if (result.isSuccessful() && !result.getResourceList().isEmpty()) {
                NIESS ess = (NIESS) result.getResourceList().get(0);
                String name = ess.getUserName();
                return name == null || name.isEmpty() ? String.valueOf(ess.getID()) : name + " (" + ess.getID() + ")";
            }
        } catch (Exception e) {
            // the name stays unknown
        }
        return "";
    }
}
