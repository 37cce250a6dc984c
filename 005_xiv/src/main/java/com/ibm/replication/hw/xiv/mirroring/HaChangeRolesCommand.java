package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Change the role of a mirror relation.
 */
public class HaChangeRolesCommand extends XIVCommand {
    private static final String NAME = "ha_change_role";
    
    private static final String TAG_NEWROLE = "new_role";
    private static final String TAG_TARGET = "target";
    
    private MirrorScope mirrorScope = null;
    private Role role = null;
    private String target = null;
    
    /**
     * Construct a command to change the role of the mirror relation.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     */
    public HaChangeRolesCommand(MirrorScope mirrorScope) {
        // Role and target stay null, so only the scope argument and confirmation are sent.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        
        this.mirrorScope = mirrorScope;
    }
    
    /**
     * Construct a command to change the role of the mirror relation.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     * @param role The new role, or null.
     * @param target The target system, or null.
     */
    public HaChangeRolesCommand(MirrorScope mirrorScope, Role role, String target) {
        // A null role or target leaves that argument out.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        
        this.mirrorScope = mirrorScope;
        this.role = role;
        this.target = target;
    }
    
    /**
     * Order: scope argument, optional new_role, optional target, then confirmation.
     */
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        
        if (role != null) {
            // The role's toString value is sent as-is.
            parameters.add(new NameValueArgument(TAG_NEWROLE, role.toString()));
        }
        if (target != null) {
            parameters.add(new NameValueArgument(TAG_TARGET, target));
        }
        
        // The confirmation option is always appended last.
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
    
}
