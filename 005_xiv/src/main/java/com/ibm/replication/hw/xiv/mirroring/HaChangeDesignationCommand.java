package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Change designation of a mirror relation, only available to high availability (HA) mirror relations.
 */
public class HaChangeDesignationCommand extends XIVCommand {
    private static final String NAME = "ha_change_designation";
    
    private static final String TAG_NEWDESIGNATION = "new_designation";
    
    private MirrorScope mirrorScope = null;
    private Designation designation = null;
    
    /**
     * Construct a command to switch designation of the mirror relation.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     */
    public HaChangeDesignationCommand(MirrorScope mirrorScope) {
        // The designation stays null, so no new_designation is sent. Per the class contract, this
        // switches the current designation.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        
        this.mirrorScope = mirrorScope;
    }
    
    /**
     * Construct a command to set designation of the mirror relation. <br>
     * Leave the second parameter null to switch the current designation of this link.
     * 
     * @param mirrorScope Mirror scope object. Must not be null.
     * @param designation The new designation, or null.
     */
    public HaChangeDesignationCommand(MirrorScope mirrorScope, Designation designation) {
        // A null designation behaves exactly like the single-argument constructor.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        
        this.mirrorScope = mirrorScope;
        this.designation = designation;
    }
    
    /**
     * No confirmation option is appended for this command.
     */
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        
        if (designation != null) {
            // The enum's toString gives the constant name, e.g. SMaster is sent as "SMaster".
            parameters.add(new NameValueArgument(TAG_NEWDESIGNATION, designation.toString()));
        }
        return parameters;
    }
}
