package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Deletes a high availability relation with the specified name.
 */
public class DeleteHaCommand extends XIVCommand {
    private static final String NAME = "ha_delete";
    
    private static final String TAG_FORCE_ON_SLAVE = "force_on_slave";
    
    private MirrorScope mirrorScope;
    private boolean forceOnSlave;
    
    /**
     * Construct a command to delete a link.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     * @param forceOnSlave Whether to force delete from slave side.
     */
    public DeleteHaCommand(MirrorScope mirrorScope, boolean forceOnSlave) {
        // Only the scope is checked. The scope's name is not validated here.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
        this.forceOnSlave = forceOnSlave;
    }
    
    /**
     * Order: scope argument, then the optional force flag, then confirmation.
     */
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        
        // When false, the argument is left out entirely rather than sent with a "No" value.
        if (forceOnSlave) {
            parameters.add(new NameValueArgument(TAG_FORCE_ON_SLAVE, "Yes"));
        }
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
