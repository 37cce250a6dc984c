package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Switches roles between local and remote peer systems.
 */
public class HaSwitchRolesCommand extends XIVCommand {
    private static final String NAME = "ha_switch_roles";
    
    private MirrorScope mirrorScope = null;
    
    /**
     * Construct a command to switch the roles of the two peer systems.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     */
    public HaSwitchRolesCommand(MirrorScope mirrorScope) {
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        
        this.mirrorScope = mirrorScope;
    }
    
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // Order: scope argument first, then confirmation.
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        // The confirmation option is always appended.
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
