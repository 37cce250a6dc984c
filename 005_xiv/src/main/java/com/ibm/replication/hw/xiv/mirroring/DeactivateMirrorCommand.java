/*
 * Builds the mirror_deactivate command for one or more mirror links, optionally aimed at a remote
 * target system. The constructors store the scopes and the target. getParameters emits the scope
 * argument, then the target if it is set, then the confirmation option. One scope uses its own tag
 * and name, while several are merged into a single comma-separated vol argument.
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
public class DeactivateMirrorCommand extends XIVCommand {
    private static final String NAME = "mirror_deactivate";
    
    private static final String TAG_VOL = "vol";
    private static final String TAG_TARGET = "target";
    
    private ArrayList<MirrorScope> mirrors = new ArrayList<MirrorScope>();
    /**
     * Names the remote peer system; null means no target argument is sent.
     */
    private String target;
    
    /**
     * Construct command for deactivate links between these volumes.
     * 
     * @param volumeNames Names of volumes to disconnect.
     */
    public DeactivateMirrorCommand(Collection<VolumeScope> volumeNames, String target) {
        super(NAME);
        if (volumeNames == null || volumeNames.isEmpty()) {
            throw new IllegalArgumentException("Volume name list must not be null or empty");
        }
        
        mirrors.addAll(volumeNames);
        // The target is not checked, so null or any string is kept as given.
        this.target = target;
    }
    
    /**
     * Construct command for deactivate this link.
     * 
     * @param mirror Scope object for the single link to deactivate.
     * @param target The remote target system, or null.
     */
    public DeactivateMirrorCommand(MirrorScope mirror, String target) {
        super(NAME);
        if (mirror == null || "".equals(mirror.getName())) {
            throw new IllegalArgumentException("Mirror name must not be null or empty");
        }
        
        mirrors.add(mirror);
        this.target = target;
    }
    
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // Example: one volume named v1 gives its own tag with value v1. Two volumes v1 and v2 take
        // the else branch and give vol=v1,v2.
        if (mirrors.size() == 1) {
            MirrorScope mirror = mirrors.get(0);
            parameters.add(new NameValueArgument(mirror.getTag(), mirror.getName()));
        } else {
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
        
        // The target follows the volume argument and precedes the confirmation option, which
        // always comes last.
        if (target != null) {
            parameters.add(new NameValueArgument(TAG_TARGET, target));
        }
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
