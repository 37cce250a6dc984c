/*
 * Declares the volume operations of a device: listing all volumes or filtered ones, and formatting
 * or unlocking one volume by name.
 */
package com.ibm.replication.hw.xiv.volume;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * Volumes of a device.
 */
public interface VolumeService {

    Collection<Volume> getVolumes() throws XIVException;

    Collection<Volume> getVolumes(VolumeListSearchType type, String name) throws XIVException;

    String formatVolume(String volumeName) throws XIVException;

    String unlockVolume(String volumeName) throws XIVException;
}
