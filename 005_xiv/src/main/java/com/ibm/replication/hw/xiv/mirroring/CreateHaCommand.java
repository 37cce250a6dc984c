package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds ha_create from a VolumeHaMirror or a ConsistencyGroupHaMirror. Fields the mirror does not
 * supply stay null and are left out. Any other Mirror type produces only the target argument.
 */
public class CreateHaCommand extends XIVCommand {

    private static final String NAME        = "ha_create";

    private static final String PARM_TARGET = "target";
    private static final String PARM_VOL    = "vol";
    private static final String PARM_CREATE_SLAVE = "create_slave";
    private static final String PARM_REMOTE_POOL = "remote_pool";
    private static final String PARM_CG = "cg";
    private static final String PARM_SLAVE_CG = "slave_cg";
    private static final String PARM_INIT_TYPE = "init_type";

    private static final String PARM_MULTISITE = "part_of_multisite";
    private static final String YES           = "yes";

    private String              targetName;
    private String              volumeName;
    private String              createSlave;
    private String              remotePoolName;
    private String              cgName;
    private String              slaveCgName;
    private String	            initType;
    private String              multisite;

    /**
     * Build the XCLI command
     *
     * @param haMirror
     */
    public CreateHaCommand(final Mirror haMirror) {
        // Every argument value is copied as a string at construction, so later changes to the
        // mirror are not reflected in the command.
        super(NAME);

        // verify that we have the mirror objects
        if (haMirror == null) {
            throw new IllegalArgumentException("mirror object must not be null");
        }

        // save the target name
        this.targetName = haMirror.getTargetName();

        // if we have a volume ha mirror object
        if (haMirror instanceof VolumeHaMirror) {

            // cast the object to the right type
            final VolumeHaMirror h1 = (VolumeHaMirror)haMirror;

            // save the interesting portions as strings
            this.volumeName = h1.getVolumeName();
            this.createSlave = h1.getCreateSlave();
            this.remotePoolName = h1.getRemotePoolName();
            this.initType = h1.getInitType();
            // The volume and consistency group branches are independent checks. An object of
            // either type fills only its own fields.
            this.multisite = h1.getMultisite();
        }

        // if we have a consistency group ha mirror object
        if (haMirror instanceof ConsistencyGroupHaMirror) {

            // cast the object to the right type
            final ConsistencyGroupHaMirror h2 = (ConsistencyGroupHaMirror)haMirror;

            // save the interesting portions as strings
            this.cgName = h2.getCgName();
            // A consistency group HA mirror sets no volume, create_slave, remote_pool or
            // init_type. Its command therefore carries only target, cg, slave_cg and possibly
            // part_of_multisite.
            this.slaveCgName = h2.getSlaveCgName();
            this.multisite = h2.getMultisite();
        }
    }

    /**
     *  Add the parameters and special processing for the Create command.
     */
    @Override
    public Collection<Option> getParameters() {

        // create the collection to return
        final Collection<Option> parameters = new ArrayList<Option>();

        // add the target parameter
        addParameter(parameters, PARM_TARGET, this.targetName);

        // add the volume parameter, if specified
        addParameter(parameters, PARM_VOL, this.volumeName);

        // add the create_slave parameter, if specified
        addParameter(parameters, PARM_CREATE_SLAVE, this.createSlave);

        // add the remote_pool parameter, if specified
        addParameter(parameters, PARM_REMOTE_POOL, this.remotePoolName);

        // add the cg parameter, if specified
        addParameter(parameters, PARM_CG, this.cgName);

        // add the slave cg parameter, if specified
        addParameter(parameters, PARM_SLAVE_CG, this.slaveCgName);

        // add the init_type parameter, if specified
        addParameter(parameters, PARM_INIT_TYPE, this.initType);

        // Only a "yes" value, in any case, adds part_of_multisite. "no" and null send nothing, so
        // a non-multisite mirror never carries the argument.
        if(YES.equalsIgnoreCase(multisite)) {
            addParameter(parameters, PARM_MULTISITE, multisite);
        }

        // return the parameters to the calling routine
        return parameters;
    }

    /**
     * Simple function to add the named parameter.
     *
     * @param parameters
     * @param key
     * @param value
     * @return
     */
    private Collection<Option> addParameter(final Collection<Option> parameters,
                                            final String key,
                                            final String value) {

        // if we have a value, add to the list
        if (value != null) {
            // Null means not specified and the argument is omitted. An empty string is still sent
            // as a value.
            parameters.add(new NameValueArgument(key, value));
        }

        // return the updated list
        return parameters;
    }
}
