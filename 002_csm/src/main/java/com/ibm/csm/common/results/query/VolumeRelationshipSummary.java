package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The copy relationships of a set of volumes, one entry per volume.
 */
public class VolumeRelationshipSummary extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final List<VolumeRelationshipCharacteristics> volumes = new ArrayList<VolumeRelationshipCharacteristics>();

    public void addVolume(VolumeRelationshipCharacteristics volume) {
        volumes.add(volume);
    }

    /**
     * @param details
     *          whether each volume is listed, else only how many there are
     */
    @Override
    public String toString(boolean details) {
        StringBuilder sb = new StringBuilder("Volumes in relationships: ").append(volumes.size());
        if (details) {
            for (VolumeRelationshipCharacteristics v : volumes) {
                sb.append(System.lineSeparator()).append(v);
            }
        }
        return sb.toString();
    }
}
