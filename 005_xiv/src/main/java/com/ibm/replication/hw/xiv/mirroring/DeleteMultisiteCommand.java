package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Deletes a multi-site mirror.
 */
public class DeleteMultisiteCommand extends XIVCommand {
    private static final String NAME = "multisite_delete";
    
    private static final String TAG_FORCE = "force";
    
    private MirrorScope mirrorScope;
    private boolean force;
    
    /**
     * Construct a command to remove a multi-site mirror.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     * @param force Whether to force the deletion.
     */
    public DeleteMultisiteCommand(MirrorScope mirrorScope, boolean force) {
        // Only the scope is checked. The scope's name is not validated here.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
        this.force = force;
    }
    
    /**
     * Order: scope argument, optional force flag, then confirmation.
     */
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        
        // When false, the argument is omitted rather than sent as "No".
        if (force) {
            parameters.add(new NameValueArgument(TAG_FORCE, "Yes"));
        }
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
