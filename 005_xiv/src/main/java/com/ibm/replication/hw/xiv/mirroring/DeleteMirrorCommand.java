package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Deletes a mirror with the specified name.
 */
public class DeleteMirrorCommand extends XIVCommand {
    private static final String NAME = "mirror_delete";
    
    private static final String TAG_FORCE_ON_SLAVE = "force_on_slave";
    private static final String TAG_TARGET = "target";
    
    private MirrorScope mirrorScope;
    private boolean forceOnSlave;
    private String target;
    
    /**
     * Construct a command to delete the link to the target <code>xiv</code> system.<br>
     * When <code>target</code> is null no target argument is sent.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     * @param forceOnSlave Whether to force delete from slave side.
     * @param target The target <code>xiv</code> system (remote peer system), or null.
     */
    public DeleteMirrorCommand(MirrorScope mirrorScope, boolean forceOnSlave, String target) {
        // Only the scope is checked. The target may be null.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
        this.forceOnSlave = forceOnSlave;
        this.target = target;
    }
    
    /**
     * Order: scope argument, optional force_on_slave, optional target, then confirmation.
     */
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        
        // When false, no force argument is sent, so the array uses its default.
        if (forceOnSlave) {
            parameters.add(new NameValueArgument(TAG_FORCE_ON_SLAVE, "Yes"));
        }
        // A null target leaves the target argument out.
        if (target != null) {
            parameters.add(new NameValueArgument(TAG_TARGET, target));
        }
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
