/*
 * Builds the ha_deactivate command for one or more HA links. The constructors collect MirrorScope
 * objects into one list, and getParameters turns that list into command arguments. A single scope
 * is sent under its own tag and name. Several scopes are joined into one comma-separated vol
 * argument. The confirmation option is always appended last.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Disconnects link(s) and retains the consistency groups.
 */
public class DeactivateHaCommand extends XIVCommand {
    private static final String NAME = "ha_deactivate";
    
    private static final String TAG_VOL = "vol";
    
    /**
     * Holds at least one scope once a constructor returns. VolumeScope elements can be added here
     * because VolumeScope is a MirrorScope subtype.
     */
    private ArrayList<MirrorScope> mirrors = new ArrayList<MirrorScope>();
    
    /**
     * Construct command for deactivate links between these volumes.
     * 
     * @param volumeNames Names of volumes to disconnect.
     */
    public DeactivateHaCommand(Collection<VolumeScope> volumeNames) {
        super(NAME);
        if (volumeNames == null || volumeNames.isEmpty()) {
            throw new IllegalArgumentException("Volume name list must not be null or empty");
        }
        
        // Copies the elements into this list, so later changes to the caller's collection do not
        // affect the command.
        mirrors.addAll(volumeNames);
    }
    
    /**
     * Construct command for deactivate this link.
     * 
     * @param mirror Scope object for the single link to deactivate.
     */
    public DeactivateHaCommand(MirrorScope mirror) {
        super(NAME);
        if (mirror == null || "".equals(mirror.getName())) {
            throw new IllegalArgumentException("Mirror name must not be null or empty");
        }
        
        mirrors.add(mirror);
    }
    
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // A one-element volume collection also takes this branch, so that volume is sent with its
        // own tag rather than vol.
        if (mirrors.size() == 1) {
            MirrorScope mirror = mirrors.get(0);
            parameters.add(new NameValueArgument(mirror.getTag(), mirror.getName()));
        } else {
            // Example: volumes v1, v2 and v3 give vol=v1,v2,v3. The first flag puts a comma before
            // every name except the first.
            StringBuilder volList = new StringBuilder();
            boolean first = true;
            for (MirrorScope mirror : mirrors) {
                if (first) {
                    first = false;
                } else {
                    volList.append(",");
                }
                volList.append(mirror.getName());
            }
            parameters.add(new NameValueArgument(TAG_VOL, volList.toString()));
        }
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
