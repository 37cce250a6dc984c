package com.ibm.storage.ess.ni.systemevent.agent;

import com.ibm.storage.ess.ni.identifiers.NIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * The text forms of resources in the parameters of system events. The storage unit is a
 * parameter of its own, so these leave it out: an LSS is two hex digits ("1A"), a volume four
 * ("1A05"), a host port "I" and four ("I0130").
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
}
