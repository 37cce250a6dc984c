/*
 * Describes one volume's part in copy relationships. Its ID and nickname are fixed at
 * construction, while the sessions it is in, four flags for point-in-time and remote copy source
 * or target, and its capacity are filled by setters. Only toString reads them back, and
 * VolumeRelationshipSummary appends that text for each volume when asked for details.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.base.Capacity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How a volume takes part in copy relationships: the sessions it is in, and whether it is the source
 * or target of a point-in-time or a remote copy.
 */
public class VolumeRelationshipCharacteristics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String volumeID;

    private final String volumeNickname;

    /**
     * Starts empty, and the setter turns null into an empty list, so toString prints [] rather
     * than null.
     */
    private List<String> listOfSessions = new ArrayList<String>();

    private boolean pointInTimeCopySource;

    private boolean pointInTimeCopyTarget;

    private boolean remoteCopySource;

    private boolean remoteCopyTarget;

    /**
     * Null until setCapacity runs, which toString prints as capacity=null.
     */
    private Capacity capacity;

    public VolumeRelationshipCharacteristics(String volumeID, String volumeNickname) {
        this.volumeID = volumeID;
        this.volumeNickname = volumeNickname;
    }

    public void setListOfSessions(List<String> listOfSessions) {
        this.listOfSessions = listOfSessions == null ? new ArrayList<String>() : listOfSessions;
    }

    public void setPointInTimeCopySource(boolean pointInTimeCopySource) {
        this.pointInTimeCopySource = pointInTimeCopySource;
    }

    public void setPointInTimeCopyTarget(boolean pointInTimeCopyTarget) {
        this.pointInTimeCopyTarget = pointInTimeCopyTarget;
    }

    public void setRemoteCopySource(boolean remoteCopySource) {
        this.remoteCopySource = remoteCopySource;
    }

    public void setRemoteCopyTarget(boolean remoteCopyTarget) {
        this.remoteCopyTarget = remoteCopyTarget;
    }

    public void setCapacity(Capacity capacity) {
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        // E.g. ID V1, nickname db, one session S1, only remoteCopySource set and no capacity
        // gives: V1 (db) sessions=[S1] pitSource=false pitTarget=false rcSource=true
        // rcTarget=false capacity=null.
        return volumeID + " (" + volumeNickname + ") sessions=" + listOfSessions + " pitSource=" + pointInTimeCopySource
                + " pitTarget=" + pointInTimeCopyTarget + " rcSource=" + remoteCopySource + " rcTarget="
                + remoteCopyTarget + " capacity=" + capacity;
    }
}
