package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.common.hw.results.CommandResult;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The volumes of an XIV box, found by their element ids.
 */
public class XIVQueryVolumeResult extends CommandResult {

    private static final long serialVersionUID = 1L;

    private String boxSerial;

    private Map<String, XIVVolume> volumes = new LinkedHashMap<String, XIVVolume>();

    public XIVQueryVolumeResult(String boxSerial) {
        super("IWNH1000I", new String[0]);
        this.boxSerial = boxSerial;
    }

    public XIVQueryVolumeResult(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    /** Sets the volumes, each known by its element id {@code <product id>:VOL:<serial>:<volume id>}. */
    public void setVolumes(List<XIVVolume> xivVolumes, String productID) {
        volumes.clear();
        for (XIVVolume volume : xivVolumes) {
            volumes.put(productID + StorageIdentification.SEPARATOR + XIVECConstants.volumeConstant()
                    + StorageIdentification.SEPARATOR + boxSerial + StorageIdentification.SEPARATOR + volume.getId(), volume);
        }
    }

    public Collection<XIVVolume> getVolumes() {
        return volumes.values();
    }

    /** The volume with the given element id, or null if the box has none. */
    public XIVVolume getVolumeByElementID(String elementID) {
        return volumes.get(elementID);
    }
}
