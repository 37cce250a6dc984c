package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Restores the availability of a high availability (HA) relation.
 */
public class HaRestoreAvailabilityCommand extends XIVCommand {
    private static final String NAME = "ha_restore_availability";
    
    private MirrorScope mirrorScope = null;
    
    /**
     * Construct a command
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     */
    public HaRestoreAvailabilityCommand(MirrorScope mirrorScope) {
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
