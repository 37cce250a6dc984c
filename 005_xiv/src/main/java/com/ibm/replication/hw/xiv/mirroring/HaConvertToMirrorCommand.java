package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Converts a high availability (HA) relation to a regular mirror relation.
 */
public class HaConvertToMirrorCommand extends XIVCommand {
    private static final String NAME = "ha_convert_into_mirror";
    
    private MirrorScope mirrorScope = null;
    
    /**
     * Construct a command to convert a high availability (HA) relation to a regular mirror relation.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     */
    public HaConvertToMirrorCommand(MirrorScope mirrorScope) {
        // The scope is the only argument this command sends.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }
    
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // No confirmation option is added for this command.
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        return parameters;
    }
}
