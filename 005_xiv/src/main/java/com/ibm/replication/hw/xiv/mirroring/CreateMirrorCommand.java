package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds mirror_create from a VolumeMirror or a ConsistencyGroupMirror. Each field is stored as a
 * string and becomes a name=value argument in a fixed order. Null fields are omitted, and any
 * other Mirror type produces only the target argument.
 */
public class CreateMirrorCommand extends XIVCommand {

	private static final String NAME = "mirror_create";

	private static final String PARM_TARGET = "target";
	private static final String PARM_VOL = "vol";
	private static final String PARM_SLAVE_VOL = "slave_vol";
	private static final String PARM_CREATE_SLAVE = "create_slave";
	private static final String PARM_REMOTE_POOL = "remote_pool";
	private static final String PARM_CG = "cg";
	private static final String PARM_SLAVE_CG = "slave_cg";
	private static final String PARM_TYPE = "type";
	private static final String PARM_RPO = "rpo";
	private static final String PARM_REMOTE_RPO = "remote_rpo";
	private static final String PARM_SCHEDULE = "schedule";
	private static final String PARM_REMOTE_SCHEDULE = "remote_schedule";
	private static final String PARM_INIT_TYPE = "init_type";
    private static final String PARM_MULTISITE = "part_of_multisite";

	private static final String YES = "yes";

	private String targetName;
	private String volumeName;
	private String slaveVolumeName;
	private String createSlave;
	private String remotePoolName;
	private String cgName;
	private String slaveCgName;
	private String syncType;
	private String rpo;
	private String remoteRpo;
	private String scheduleName;
	private String remoteScheduleName;
	private String multisite;
	private String initType;

	/**
	 * Build the XCLI command
	 * 
	 * @param mirror
	 */
	public CreateMirrorCommand(final Mirror mirror) {
		// Values are read from the mirror once here, so the command reflects the mirror's state at
		// construction time.
		super(NAME);

		// verify that we have the mirror objects
		if (mirror == null) {
			throw new IllegalArgumentException("mirror object must not be null");
		}

		// save the target name
		this.targetName = mirror.getTargetName();

		// if we have a volume mirror object
		if (mirror instanceof VolumeMirror) {

			// temporarily save with the correct type
			VolumeMirror m = (VolumeMirror) mirror;

			// save the interesting portions as strings
			this.volumeName = m.getVolumeName();
			this.slaveVolumeName = m.getSlaveVolumeName();
			this.createSlave = m.getCreateSlave();
			this.remotePoolName = m.getRemotePoolName();
			// The mirror's getters return null for unset values, for example an RPO of 0. Those
			// values are then skipped by addParameter.
			this.syncType = m.getSyncType();
			this.rpo = m.getRpo();
			this.remoteRpo = m.getRemoteRpo();
			this.scheduleName = m.getScheduleName();
			this.remoteScheduleName = m.getRemoteScheduleName();
			this.multisite = m.getMultisite();
			this.initType = m.getInitType();
		}

		// if we have a consistency group mirror object
		if (mirror instanceof ConsistencyGroupMirror) {

			// temporarily save with the correct type
			ConsistencyGroupMirror m = (ConsistencyGroupMirror) mirror;

			// save the interesting portions as strings
			this.cgName = m.getCgName();
			// A consistency group mirror sets no slave_vol, create_slave, remote_pool or
			// init_type, so those arguments never appear for it.
			this.slaveCgName = m.getSlaveCgName();
			this.syncType = m.getSyncType();
			// getRpo returns null for 0, so an unset RPO sends no rpo argument. An RPO of 30 sends
			// rpo=30.
			this.rpo = m.getRpo();
			this.remoteRpo = m.getRemoteRpo();
			this.scheduleName = m.getScheduleName();
			this.remoteScheduleName = m.getRemoteScheduleName();
			// The consistency group mirror returns "yes" or "no", and only "yes" leads to
			// part_of_multisite being sent.
			this.multisite = m.getMultisite();
		}
	}

	/**
	 * Add the parameters and special processing for the Create command.
	 */
	public Collection<Option> getParameters() {

		// create the collection to return
		Collection<Option> parameters = new ArrayList<Option>();

		// add the target parameter
		addParameter(parameters, PARM_TARGET, this.targetName);

		// add the volume parameter, if specified
		addParameter(parameters, PARM_VOL, this.volumeName);

		// add the slave_vol parameter, if specified
		addParameter(parameters, PARM_SLAVE_VOL, this.slaveVolumeName);

		// add the create_slave parameter, if specified
		addParameter(parameters, PARM_CREATE_SLAVE, this.createSlave);

		// add the remote_pool parameter, if specified
		addParameter(parameters, PARM_REMOTE_POOL, this.remotePoolName);

		// add the cg parameter, if specified
		addParameter(parameters, PARM_CG, this.cgName);

		// add the slave cg parameter, if specified
		addParameter(parameters, PARM_SLAVE_CG, this.slaveCgName);

		// add the type parameter, if specified
		addParameter(parameters, PARM_TYPE, this.syncType);

		// add the rpo parameter, if specified
		addParameter(parameters, PARM_RPO, this.rpo);

		// add the remote_rpo parameter, if specified
		addParameter(parameters, PARM_REMOTE_RPO, this.remoteRpo);

		// add the schedule parameter
		addParameter(parameters, PARM_SCHEDULE, this.scheduleName);

		// add the remote_schedule parameter
		addParameter(parameters, PARM_REMOTE_SCHEDULE, this.remoteScheduleName);		

		// add the init_type parameter
		if (this.initType != null) {
		    addParameter(parameters, PARM_INIT_TYPE, this.initType);
		}

		// add the multisite parameter
		if (YES.equals(this.multisite)) {
			// The comparison is case-sensitive, so only the exact "yes" from the mirror getters
			// adds part_of_multisite. "no" and null send nothing.
			addParameter(parameters, PARM_MULTISITE, this.multisite);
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
	private Collection<Option> addParameter(final Collection<Option> parameters, final String key,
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
