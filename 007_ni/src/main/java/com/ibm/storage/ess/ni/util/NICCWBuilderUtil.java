package com.ibm.storage.ess.ni.util;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for building CCW requests.
 */
public class NICCWBuilderUtil {
    /** Volume numbers within an LSS run from 0 to this. */
    private static final int MAX_VOLUME_NUMBER = 0xFF;

    private NICCWBuilderUtil() {
    }

    /**
     * The volumes from first to last, both included, going through the LSSs between them; empty when last comes
     * before first or the two lie on different storage images.
     */
    public static NIVolumeID[] getArrayOfOwnedVolumesFromRange(Logger logger, NIVolumeID first, NIVolumeID last) {
        List volumes = new ArrayList();
        NILSSID firstLss = first.getLSS();
        NILSSID lastLss = last.getLSS();
        if (!firstLss.getESS().equals(lastLss.getESS())) {
            logger.error("Volume range " + first + " - " + last + " spans two storage images.");
            return new NIVolumeID[0];
        }
        for (int lss = firstLss.getLSSNumber(); lss <= lastLss.getLSSNumber(); lss++) {
            NILSSID lssID = lss == firstLss.getLSSNumber() ? firstLss : new NILSSID(firstLss.getESS(), lss);
            int from = lss == firstLss.getLSSNumber() ? first.getVolNumber() : 0;
            int to = lss == lastLss.getLSSNumber() ? last.getVolNumber() : MAX_VOLUME_NUMBER;
            for (int vol = from; vol <= to; vol++) {
                volumes.add(new NIVolumeID(lssID, vol));
            }
        }
        return (NIVolumeID[]) volumes.toArray(new NIVolumeID[volumes.size()]);
    }
}
